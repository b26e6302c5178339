/*
 * Stand-in for MPAndroidChart 3.1.0's PieData (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. A pie holds one data set.
 */
package com.github.mikephil.charting.data;

import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(Collections.singletonList(dataSet));
    }
}
