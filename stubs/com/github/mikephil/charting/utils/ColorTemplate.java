/*
 * Stand-in for MPAndroidChart 3.1.0's ColorTemplate (com.github.mikephil.charting), which no
 * registry here serves: a plain stand-in written from this app's callers. A palette of clearly
 * different colours for slices, and Android's holo blue.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {
            Color.rgb(229, 83, 83), Color.rgb(245, 166, 35), Color.rgb(241, 224, 70),
            Color.rgb(92, 184, 92), Color.rgb(155, 109, 205)
    };

    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
