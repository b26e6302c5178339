/*
 * Stand-in for MPAndroidChart 3.1.0's IBarDataSet (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. A bar data set; BarChart needs
 * nothing beyond what every data set gives.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
