/*
 * Stand-in for MPAndroidChart 3.1.0's LineChart (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. Draws each data set as a line
 * (straight or smooth), with its fill, circles and values if asked, and a highlighted x as a
 * vertical line.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws each line set as a path with optional fill, circles and values, then highlight lines.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) continue;
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX());
                float y = py(e.getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    Entry previous = set.getEntryForIndex(i - 1);
                    float middle = (px(previous.getX()) + x) / 2;
                    // Both control points sit at the x midpoint, not at the library's
                    // intensity-based points taken from neighbouring entries.
                    path.cubicTo(middle, py(previous.getY()), middle, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                float base = py(Math.max(yMin, Math.min(yMax, 0)));
                fill.lineTo(px(set.getEntryForIndex(count - 1).getX()), base);
                fill.lineTo(px(set.getEntryForIndex(0).getX()), base);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(0));
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
            if (set.getLineWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(set.getColor(0));
                paint.setStrokeWidth(dp(set.getLineWidth()));
                canvas.drawPath(path, paint);
            }
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                if (set.isDrawCirclesEnabled()) {
                    // A hole here is a stroked ring; the library fills the circle and paints the
                    // hole in its hole colour.
                    paint.setStyle(set.isDrawCircleHoleEnabled() ? Paint.Style.STROKE : Paint.Style.FILL);
                    paint.setStrokeWidth(dp(1.5f));
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(px(e.getX()), py(e.getY()), dp(set.getCircleRadius()), paint);
                }
                if (set.isDrawValuesEnabled()) drawValue(canvas, set, format(e.getY()), px(e.getX()), py(e.getY()) - dp(6));
            }
        }
        Highlight[] marks = highlights;
        if (marks == null) return;
        canvas.save();
        canvas.clipRect(content);
        for (Highlight h : marks) {
            if (h.getDataSetIndex() >= mData.getDataSetCount()) continue;
            ILineDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
            if (!set.isHighlightEnabled()) continue;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getHighLightColor());
            paint.setStrokeWidth(dp(set.getHighlightLineWidth()));
            // Drawn at the raw highlight x; the library draws it at the nearest entry's x.
            float x = px(h.getX());
            canvas.drawLine(x, content.top, x, content.bottom, paint);
            if (set.isHorizontalHighlightIndicatorEnabled() && set.getEntryCount() > 0) {
                Entry nearest = set.getEntryForIndex(0);
                for (int i = 1; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (Math.abs(e.getX() - h.getX()) < Math.abs(nearest.getX() - h.getX())) nearest = e;
                }
                canvas.drawLine(content.left, py(nearest.getY()), content.right, py(nearest.getY()), paint);
            }
        }
        canvas.restore();
    }
}
