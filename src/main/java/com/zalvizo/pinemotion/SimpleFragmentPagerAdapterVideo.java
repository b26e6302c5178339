/*
 * Supplies the Video screen's two pages to its pager. getItem builds a new fragment each time the
 * pager asks for a page.
 */
package com.zalvizo.pinemotion;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the Video screen, in the order of its page indicators.
 */
public class SimpleFragmentPagerAdapterVideo extends FragmentPagerAdapter {

    public SimpleFragmentPagerAdapterVideo(FragmentManager fm) {
        // Only the page on screen is moved to RESUMED; the other page is held at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new VideoControlsFragment();
            // getCount allows only 0 and 1, so this branch is the graph page at position 1.
            default:
                return new VideoGraphFragment();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
