/*
 * Stand-in for MPAndroidChart 3.1.0's PieEntry (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. One labelled slice.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(0, value);
        this.label = label;
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return label;
    }
}
