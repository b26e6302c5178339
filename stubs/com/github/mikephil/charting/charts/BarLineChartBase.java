/*
 * Stand-in for MPAndroidChart 3.1.0's base of line and bar charts (com.github.mikephil.charting),
 * which no registry here serves: a plain stand-in written from this app's callers. Maps the data's
 * whole range onto the plot and draws the axes: five labels each, grid lines, axis lines and the
 * zero line, as each axis asks. It neither pans nor zooms.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private float[] viewPortOffsets;
    private boolean drawGridBackground;
    /** The value range shown, worked out at each draw. */
    protected float xMin, xMax, yMin, yMax;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** The left axis; its minimum and direction set the y range of both axes. */
    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** This stand-in does not pan. */
    public void setDragEnabled(boolean enabled) {
    }

    /** This stand-in does not zoom. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** This stand-in does not zoom. */
    public void setPinchZoom(boolean enabled) {
    }

    /** This stand-in does not zoom, so a double tap only goes to the gesture listener. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /** This stand-in highlights only through highlightValue, never on a drag. */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** This stand-in always shows the whole range, so this only redraws. */
    public void fitScreen() {
        postInvalidate();
    }

    /** Fixes the plot area at these distances from the view's edges, in pixels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        viewPortOffsets = new float[]{left, top, right, bottom};
        postInvalidate();
    }

    /** Fills the plot area with light grey. */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        postInvalidate();
    }

    protected abstract void drawData(Canvas canvas);

    protected float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float py(float y) {
        float offset = (y - yMin) / (yMax - yMin) * content.height();
        return axisLeft.isInverted() ? content.top + offset : content.bottom - offset;
    }

    /** Finds the range of all finite entries, then widens it with adjustRange. */
    private void computeRange() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (IDataSet<?> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (!Float.isFinite(e.getX()) || !Float.isFinite(e.getY())) continue;
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            xMin = yMin = 0;
            xMax = yMax = 1;
        }
        adjustRange();
    }

    /** Gives an empty range some width and leaves a little room above and below the data. */
    protected void adjustRange() {
        if (xMax == xMin) {
            xMin -= 1;
            xMax += 1;
        }
        float pad = yMax > yMin ? (yMax - yMin) * 0.05f : 1;
        yMax += pad;
        yMin = Float.isNaN(axisLeft.getAxisMinimum()) ? yMin - pad : axisLeft.getAxisMinimum();
    }

    @Override
    protected void computeContent() {
        computeRange();
        super.computeContent();
        if (viewPortOffsets != null) {
            content.set(viewPortOffsets[0], viewPortOffsets[1], getWidth() - viewPortOffsets[2],
                    getHeight() - viewPortOffsets[3]);
            return;
        }
        paint.setTextSize(sp(10));
        float textHeight = paint.getFontSpacing();
        if (labelsShown(xAxis) && xAxis.getPosition() == XAxis.XAxisPosition.TOP) content.top += textHeight;
        if (labelsShown(xAxis) && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) content.bottom -= textHeight;
        float labelWidth = Math.max(paint.measureText(format(yMin)), paint.measureText(format(yMax))) + dp(6);
        if (labelsShown(axisLeft) && axisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) content.left += labelWidth;
        if (labelsShown(axisRight) && axisRight.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) content.right -= labelWidth;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(dp(1));
        for (int i = 0; i <= 4; i++) {
            float x = content.left + content.width() * i / 4;
            float y = content.top + content.height() * i / 4;
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) gridLine(canvas, xAxis, x, content.top, x, content.bottom);
            YAxis yAxis = axisLeft.isEnabled() ? axisLeft : axisRight;
            if (yAxis.isEnabled() && yAxis.isDrawGridLinesEnabled()) gridLine(canvas, yAxis, content.left, y, content.right, y);
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        if (axisLeft.isDrawZeroLineEnabled() && yMin <= 0 && yMax >= 0) canvas.drawLine(content.left, py(0), content.right, py(0), paint);

        drawData(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(sp(10));
        float gap = dp(3);
        if (labelsShown(xAxis)) {
            XAxis.XAxisPosition position = xAxis.getPosition();
            float y = position == XAxis.XAxisPosition.TOP ? content.top - gap
                    : position == XAxis.XAxisPosition.BOTTOM ? content.bottom + paint.getTextSize() : content.top + paint.getTextSize();
            paint.setColor(xAxis.getTextColor());
            for (int i = 0; i <= 4; i++) {
                paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == 4 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(format(xMin + (xMax - xMin) * i / 4), content.left + content.width() * i / 4, y, paint);
            }
        }
        for (YAxis yAxis : new YAxis[]{axisLeft, axisRight}) {
            if (!labelsShown(yAxis)) continue;
            boolean inside = yAxis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
            boolean left = yAxis == axisLeft;
            paint.setColor(yAxis.getTextColor());
            paint.setTextAlign(left == inside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = left ? content.left + (inside ? gap : -gap) : content.right + (inside ? -gap : gap);
            for (int i = 0; i <= 4; i++) {
                float value = yMin + (yMax - yMin) * i / 4;
                canvas.drawText(format(value), x, py(value) - gap, paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private static boolean labelsShown(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private void gridLine(Canvas canvas, AxisBase axis, float x1, float y1, float x2, float y2) {
        float[] dash = axis.getGridDash();
        if (dash != null) paint.setPathEffect(new DashPathEffect(new float[]{dp(dash[0]), dp(dash[1])}, dp(axis.getGridDashPhase())));
        canvas.drawLine(x1, y1, x2, y2, paint);
        paint.setPathEffect(null);
    }
}
