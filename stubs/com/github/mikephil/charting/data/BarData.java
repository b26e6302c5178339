/*
 * Stand-in for MPAndroidChart 3.1.0's BarData (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Arrays;

public class BarData extends ChartData<IBarDataSet> {

    public BarData(IBarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}
