/*
 * Stand-in for MPAndroidChart 3.1.0's BarEntry (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. A stacked bar at x; its y is the sum
 * of the stacked values.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float[] yVals) {
        super(x, sum(yVals));
        this.yVals = yVals;
    }

    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] values) {
        float sum = 0;
        for (float v : values) sum += v;
        return sum;
    }
}
