/*
 * Stand-in for MPAndroidChart 3.1.0's YAxis (com.github.mikephil.charting), which no registry here
 * serves: a plain stand-in written from this app's callers. Both y axes of a chart show the same
 * range; the left one's minimum and direction decide it.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float axisMinimum = Float.NaN;
    private boolean inverted;
    private boolean drawZeroLine;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return position;
    }

    /** The lowest value shown; unset (NaN), the data decide. */
    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /** Inverted, the lowest value sits at the top of the plot. */
    public void setInverted(boolean enabled) {
        inverted = enabled;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    /** This stand-in holds no limit lines (the app adds none), so there is nothing to remove. */
    public void removeAllLimitLines() {
    }

    /** This stand-in holds no limit lines (the app adds none), so their order does not arise. */
    public void setDrawLimitLinesBehindData(boolean enabled) {
    }
}
