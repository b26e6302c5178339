/*
 * Gives the view pager four Timelapse360 pages in order: sub-interval, interval, controls and
 * graph. Each getItem call creates a new fragment, and the pager calls it once for each page it
 * still lacks.
 */
package com.zalvizo.pinemotion;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the Timelapse360 screen, in the order of its page indicators.
 */
public class SimpleFragmentPagerAdapterTimelapse360 extends FragmentPagerAdapter {

    public SimpleFragmentPagerAdapterTimelapse360(FragmentManager fm) {
        // Pages off screen stay started, and only the current page reaches the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new Timelapse360SubIntervalFragment();
            case 1:
                return new Timelapse360IntervalFragment();
            case 2:
                return new Timelapse360ControlsFragment();
            default:
                return new Timelapse360GraphFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
