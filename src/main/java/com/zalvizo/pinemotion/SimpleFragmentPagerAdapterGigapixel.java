/*
 * Supplies the view pager with three pages by position: settings, controls and graph. Each getItem
 * call creates a new fragment. The pager calls getItem only for a page it has not built yet, and
 * getCount limits positions to 0 through 2.
 */
package com.zalvizo.pinemotion;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the Gigapixel screen, in the order of its page indicators.
 */
public class SimpleFragmentPagerAdapterGigapixel extends FragmentPagerAdapter {

    public SimpleFragmentPagerAdapterGigapixel(FragmentManager fm) {
        // Only the page on screen is resumed; the pages beside it stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new GigapixelSettingsFragment();
            case 1:
                return new GigapixelControlsFragment();
            default:
                return new GigapixelGraphFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
