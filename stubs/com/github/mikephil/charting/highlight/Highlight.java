/*
 * Stand-in for MPAndroidChart 3.1.0's Highlight (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. A marked x value of one data set.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
