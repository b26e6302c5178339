/*
 * Supplies the Virtualshot screen's two pages to its pager: the interval page first, then the
 * controls page. getItem builds a new fragment on every call.
 */
package com.zalvizo.pinemotion;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the Virtualshot screen, in the order of its page indicators.
 */
public class SimpleFragmentPagerAdapterVirtualshot extends FragmentPagerAdapter {

    public SimpleFragmentPagerAdapterVirtualshot(FragmentManager fm) {
        // Only the visible page is resumed; the page off screen stays at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new VirtualShotIntervalFragment();
            // Position 1, the only other index that getCount allows, gives the controls page.
            default:
                return new VirtualShotControlsFragment();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
