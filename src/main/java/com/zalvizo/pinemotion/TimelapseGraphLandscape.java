package com.zalvizo.pinemotion;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The Timelapse graph on its own screen, in landscape (set in the manifest). Opened and closed by the
 * graph's full-screen button; the back key closes it too.
 */
public class TimelapseGraphLandscape extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new TimelapseGraphFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The started fragment only checks its radio button again, which draws nothing when it
        // is checked already.
        TimelapseGraphFragment.invalidateGraph();
    }

    @Override
    public void onBackPressed() {
        // The next tap on the portrait graph's button opens this screen again.
        TimelapseGraphFragment.fullscreenView = false;
        super.onBackPressed();
    }
}
