/*
 * Stand-in for MPAndroidChart 3.1.0's Chart (com.github.mikephil.charting), which no registry here
 * serves: a plain stand-in written from this app's callers. A View that keeps the data it is given
 * and draws it at once (no animation, zoom or pan); without data it shows a no-data text. With touch
 * enabled and data present, its gestures go to the OnChartGestureListener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.Locale;

public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    protected Highlight[] highlights;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The plot area, worked out at each draw. */
    protected final RectF content = new RectF();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final float[] extraOffsets = new float[4];
    private float legendTop;
    private boolean touchEnabled = true;
    private int noDataTextColor = Color.GRAY;
    private OnChartGestureListener gestureListener;
    private ChartTouchListener touchListener;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the data and clears the highlights; null shows the no-data text. */
    public void setData(T data) {
        mData = data;
        highlights = null;
        postInvalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** This stand-in highlights only through highlightValue, never on a tap. */
    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
        postInvalidate();
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
        if (touchListener != null) touchListener.setListener(listener);
    }

    /** This stand-in draws its data at once: this only redraws. */
    public void animateX(int durationMillis) {
        postInvalidate();
    }

    /** This stand-in draws its data at once: this only redraws. */
    public void animateY(int durationMillis) {
        postInvalidate();
    }

    /**
     * Marks x on the data set at dataSetIndex (a vertical line where the chart draws highlights); an
     * index outside the data (such as -1) clears the mark. No value-selected listener exists here, so
     * callListener has no one to call.
     */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        if (mData == null || dataSetIndex < 0 || dataSetIndex >= mData.getDataSetCount()) {
            highlights = null;
        } else {
            highlights = new Highlight[]{new Highlight(x, dataSetIndex)};
        }
        postInvalidate();
    }

    /** Replaces the marks; null clears them. */
    public void highlightValues(Highlight[] highs) {
        highlights = highs;
        postInvalidate();
    }

    /** Extra room around the plot, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
        postInvalidate();
    }

    /** This stand-in does not pan, so there is no drag to slow down. */
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || mData == null) return super.onTouchEvent(event);
        if (touchListener == null) {
            touchListener = new ChartTouchListener(this);
            touchListener.setListener(gestureListener);
        }
        return touchListener.onTouch(this, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(noDataTextColor);
            paint.setTextSize(sp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        computeContent();
        drawChart(canvas);
        if (legend.isEnabled()) drawLegend(canvas);
    }

    /** Works out the plot area: the view less its padding, the extra offsets and the legend. */
    protected void computeContent() {
        content.set(getPaddingLeft() + dp(extraOffsets[0]), getPaddingTop() + dp(extraOffsets[1]),
                getWidth() - getPaddingRight() - dp(extraOffsets[2]),
                getHeight() - getPaddingBottom() - dp(extraOffsets[3]));
        if (legend.isEnabled()) {
            legendTop = content.bottom - drawLegend(null);
            content.bottom = legendTop;
        }
    }

    protected abstract void drawChart(Canvas canvas);

    /** Draws (or, without a canvas, only measures) one colour box and label per labelled set. */
    private float drawLegend(Canvas canvas) {
        float size = sp(10);
        float gap = dp(6);
        float left = getPaddingLeft() + dp(extraOffsets[0]);
        float right = getWidth() - getPaddingRight() - dp(extraOffsets[2]);
        float x = left;
        float y = legendTop + gap;
        boolean any = false;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size);
        for (IDataSet<?> set : mData.getDataSets()) {
            String label = set.getLabel();
            if (label == null || label.isEmpty()) continue;
            float width = size + gap / 2 + paint.measureText(label) + gap * 2;
            if (any && x + width > right && legend.isWordWrapEnabled()) {
                x = left;
                y += size + gap;
            }
            if (canvas != null) {
                paint.setColor(set.getColor(0));
                canvas.drawRect(x, y, x + size, y + size, paint);
                paint.setColor(legend.getTextColor());
                canvas.drawText(label, x + size + gap / 2, y + size * 0.85f, paint);
            }
            x += width;
            any = true;
        }
        return any ? y - legendTop + size + gap : 0;
    }

    /** Draws a value text of set, centred on x with its baseline at y. */
    protected void drawValue(Canvas canvas, IDataSet<?> set, String text, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(sp(set.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    protected static String format(float value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e9f) return Long.toString((long) value);
        return String.format(Locale.US, "%.1f", value);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
