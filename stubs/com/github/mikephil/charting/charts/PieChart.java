/*
 * Stand-in for MPAndroidChart 3.1.0's PieChart (com.github.mikephil.charting), which no registry
 * here serves: a plain stand-in written from this app's callers. Draws the one data set as slices
 * clockwise from the rotation angle, around a hole if asked, each slice with its label and value.
 * It does not rotate or select slices.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {

    private float rotationAngle = 270f;
    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;

    public PieChart(Context context) {
        super(context, null);
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
        postInvalidate();
    }

    /** This stand-in does not rotate by touch. */
    public void setRotationEnabled(boolean enabled) {
    }

    /** Shows each slice's share of the whole, in percent, instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** The hole's radius, in percent of the pie's. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** This stand-in draws no ring around the hole. */
    public void setTransparentCircleColor(int color) {
    }

    /** This stand-in draws no ring around the hole. */
    public void setTransparentCircleAlpha(int alpha) {
    }

    /** This stand-in draws no ring around the hole. */
    public void setTransparentCircleRadius(float percent) {
    }

    /** The app sets no centre text, so there is none to draw. */
    public void setDrawCenterText(boolean enabled) {
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSetByIndex(0);
        int count = set.getEntryCount();
        float total = 0;
        for (int i = 0; i < count; i++) total += set.getEntryForIndex(i).getValue();
        if (total <= 0) return;
        float radius = Math.min(content.width(), content.height()) / 2;
        float cx = content.centerX();
        float cy = content.centerY();
        float inner = drawHole ? radius * holeRadius / 100 : 0;
        RectF outerOval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        RectF innerOval = new RectF(cx - inner, cy - inner, cx + inner, cy + inner);
        float gap = count > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0;
        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            float sweep = set.getEntryForIndex(i).getValue() / total * 360;
            float drawn = sweep > gap ? sweep - gap : sweep;
            Path slice = new Path();
            if (drawn >= 359.9f) {
                slice.setFillType(Path.FillType.EVEN_ODD);
                slice.addCircle(cx, cy, radius, Path.Direction.CW);
                if (inner > 0) slice.addCircle(cx, cy, inner, Path.Direction.CW);
            } else if (inner > 0) {
                slice.arcTo(outerOval, angle + gap / 2, drawn);
                slice.arcTo(innerOval, angle + gap / 2 + drawn, -drawn);
                slice.close();
            } else {
                slice.moveTo(cx, cy);
                slice.arcTo(outerOval, angle + gap / 2, drawn);
                slice.close();
            }
            paint.setColor(set.getColor(i));
            canvas.drawPath(slice, paint);
            angle += sweep;
        }
        if (inner > 0 && Color.alpha(holeColor) > 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, inner, paint);
        }
        if (!set.isDrawValuesEnabled()) return;
        angle = rotationAngle;
        float textRadius = inner > 0 ? (radius + inner) / 2 : radius * 0.65f;
        for (int i = 0; i < count; i++) {
            float value = set.getEntryForIndex(i).getValue();
            double middle = Math.toRadians(angle + value / total * 180);
            float x = cx + (float) (textRadius * Math.cos(middle));
            float y = cy + (float) (textRadius * Math.sin(middle));
            String text = usePercentValues ? format(value / total * 100) + " %" : format(value);
            String label = set.getEntryForIndex(i).getLabel();
            if (label != null) drawValue(canvas, set, label, x, y);
            drawValue(canvas, set, text, x, y + sp(set.getValueTextSize()) * 1.2f);
            angle += value / total * 360;
        }
    }
}
