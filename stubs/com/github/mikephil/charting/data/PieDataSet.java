/*
 * Stand-in for MPAndroidChart 3.1.0's PieDataSet (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. The slices take the set's colours
 * in turn, with a gap between them.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    private float sliceSpace;

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    /** The gap between slices, in dp. */
    public void setSliceSpace(float space) {
        sliceSpace = space;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /** This stand-in does not select slices, so there is no selected slice to move out. */
    public void setSelectionShift(float shift) {
    }
}
