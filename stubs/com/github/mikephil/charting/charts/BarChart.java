/*
 * Stand-in for MPAndroidChart 3.1.0's BarChart (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. Draws each entry as a bar of
 * stacked segments from zero, one colour of its set per segment; no shadows, no selection.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    /** A bar's width, in x units. */
    private static final float BAR_WIDTH = 0.85f;

    public BarChart(Context context) {
        super(context, null);
    }

    /** This stand-in draws no bar shadows. */
    public void setDrawBarShadow(boolean enabled) {
    }

    /** This stand-in always writes values just past the end of the bar. */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    /** This stand-in highlights no bars. */
    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    /** Half a unit of room either side for the bars, and zero always in the range. */
    @Override
    protected void adjustRange() {
        xMin -= 0.5f;
        xMax += 0.5f;
        yMin = Math.min(yMin, 0);
        yMax = Math.max(yMax, 0);
        super.adjustRange();
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = px(e.getX() - BAR_WIDTH / 2);
                float right = px(e.getX() + BAR_WIDTH / 2);
                float base = 0;
                float[] values = e.getYVals();
                paint.setStyle(Paint.Style.FILL);
                for (int k = 0; k < values.length; k++) {
                    paint.setColor(set.getColor(k));
                    float top = base + values[k];
                    canvas.drawRect(left, Math.min(py(base), py(top)), right, Math.max(py(base), py(top)), paint);
                    base = top;
                }
                if (set.isDrawValuesEnabled()) {
                    float y = getAxisLeft().isInverted() ? py(e.getY()) + sp(set.getValueTextSize()) + dp(2) : py(e.getY()) - dp(4);
                    drawValue(canvas, set, format(e.getY()), (left + right) / 2, y);
                }
            }
        }
    }
}
