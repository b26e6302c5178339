/*
 * Stand-in for MPAndroidChart 3.1.0's ChartTouchListener (com.github.mikephil.charting), which no
 * registry here serves: a plain stand-in written from this app's callers. Turns a chart's touch
 * events into taps, double taps, long presses and flings for its OnChartGestureListener.
 */
package com.github.mikephil.charting.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Feeds touches to a GestureDetector and reports taps, double taps, long presses and flings;
 * unlike MPAndroidChart's chart touch listeners, it never highlights, drags or zooms.
 */
public class ChartTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * The library's DRAG, zoom and ROTATE values are absent here.
     */
    public enum ChartGesture { NONE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }

    private final GestureDetector detector;
    private OnChartGestureListener listener;
    private ChartGesture lastGesture = ChartGesture.NONE;

    public ChartTouchListener(View chart) {
        detector = new GestureDetector(chart.getContext(), this);
    }

    public void setListener(OnChartGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (listener != null) listener.onChartGestureStart(event, lastGesture);
        }
        detector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        lastGesture = ChartGesture.SINGLE_TAP;
        if (listener != null) listener.onChartSingleTapped(e);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        lastGesture = ChartGesture.DOUBLE_TAP;
        if (listener != null) listener.onChartDoubleTapped(e);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        lastGesture = ChartGesture.LONG_PRESS;
        if (listener != null) listener.onChartLongPressed(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        lastGesture = ChartGesture.FLING;
        if (listener != null) listener.onChartFling(e1, e2, velocityX, velocityY);
        return true;
    }
}
