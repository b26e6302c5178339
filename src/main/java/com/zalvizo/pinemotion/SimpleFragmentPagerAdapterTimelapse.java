/*
 * Builds the three Timelapse pages on demand: interval at 0, controls at 1 and graph at 2. Each
 * getItem call creates a new fragment, which the pager then keeps and reuses.
 */
package com.zalvizo.pinemotion;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the Timelapse screen, in the order of its page indicators.
 */
public class SimpleFragmentPagerAdapterTimelapse extends FragmentPagerAdapter {

    public SimpleFragmentPagerAdapterTimelapse(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TimelapseIntervalFragment();
            case 1:
                return new TimelapseControlsFragment();
            // Only position 2 reaches this branch, because getCount caps the positions.
            default:
                return new TimelapseGraphFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
