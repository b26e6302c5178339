/*
 * Stand-in for MPAndroidChart 3.1.0's BarDataSet (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. The stacked values of a bar take
 * the set's colours in turn.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }
}
