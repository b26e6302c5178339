/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.mikephil.charting), which no registry here serves:
 * a plain stand-in written from this app's callers. What every chart reads from a data set.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<E extends Entry> {

    int getEntryCount();

    E getEntryForIndex(int index);

    String getLabel();

    /** The colour at index, the colours repeating. */
    int getColor(int index);

    boolean isDrawValuesEnabled();

    boolean isHighlightEnabled();

    void setValueTextColor(int color);

    int getValueTextColor();

    /** In sp. */
    void setValueTextSize(float size);

    float getValueTextSize();
}
