/*
 * Draws a velocity graph for each motor that has its advanced graph shown and is not linked by
 * another motor. Each pair of neighbouring keyframes in the active multilapse slot forms a cubic
 * Bezier of position over time, with the first keyframe's forward control point and the next
 * keyframe's backward control point between them. Drawing makes two passes: the first samples
 * slopes to find the vertical scale, and the second draws the slope curves. Samples faster than
 * the motor's maximum speed mark the keyframe, dash its segment and show the auto-fix container.
 * The static helpers find the Bezier parameter for a time and return slope or position, and also
 * size moves for an ease percentage.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;

public class ProModeCanvasVelocity
        extends View {

    /**
     * Recomputed on every draw as the usable width divided by the seconds shown per screen width.
     */
    float scaleOneTimeUnit = 1;             //pixels per unit (s)
    /**
     * Keeps its value from the previous draw when the sampled slopes have no spread (max equals
     * min).
     */
    float scaleOneDistanceUnit = 1;         //pixels per unit (mm/s)
    float height = 100;                     //height in pixels
    /**
     * Field initializers run after super(context) returns, so getContext() is already set here.
     */
    float offsetHorizontal = Utils.pxFromDp(getContext(), 15); //left space
    float offsetVertical = Utils.pxFromDp(getContext(), 15); //top & bottom space

    public ProModeCanvasVelocity(Context context) {
        super(context);
    }

    /**
     * Bernstein form of a cubic Bezier coordinate; e.g. t=0.5 with points 0,0,1,1 gives
     * 0.375+0.125=0.5.
     */
    public static double cubicBezierX(double t, double p0, double p1, double p2, double p3) {
        //y(t) = (1-t)3p0 + 3(1-t)2tp1 + 3(1-t)t2p2 + t3p3
        return (Math.pow((1 - t), 3) * p0) + (Math.pow((1 - t), 2) * 3 * t * p1) + ((1 - t) * 3 * t * t * p2) + (t * t * t * p3);
    }

    /**
     * Same formula as cubicBezierX; callers pass the y values (positions) instead of the x values
     * (times).
     */
    public static double cubicBezierY(double t, double p0, double p1, double p2, double p3) {
        //y(t) = (1-t)3p0 + 3(1-t)2tp1 + 3(1-t)t2p2 + t3p3
        return (Math.pow((1 - t), 3) * p0) + (Math.pow((1 - t), 2) * 3 * t * p1) + ((1 - t) * 3 * t * t * p2) + (t * t * t * p3);
    }

    /**
     * dt and dy are dx/dt and dy/dt, so their ratio is the slope dy/dx. Example: at t=0.5 the
     * points (0,0),(1,0),(1,10),(2,10) give dt=1.5, dy=15 and a slope of 10. A zero dx/dt returns
     * 0 instead of dividing.
     */
    public static double cubicBezierDerivative(double t, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {

        double dt=0;
        double dy=0;

        dt = (3 * Math.pow((1 - t), 2) * (x2 - x1) + 6 * (1 - t) * t * (x3 - x2) + 3 * t * t * (x4 - x3));

        dy = (3 * Math.pow((1 - t), 2) * (y2 - y1) + 6 * (1 - t) * t * (y3 - y2) + 3 * t * t * (y4 - y3));

        if(dt!=0) {
            return dy / dt;
        } else{
            return 0;
        }
    }

    public static double getBezierTfromX(double x, double p0, double p1, double p2, double p3) {

        double t = 0;
        double step = 1.0;

        //resolution depends on lenght of bezier path
        step = (p3-p0)*100f;

        for (int i = 0; i <= step; i++) {
            t = (i) / step;

            // Finds the first coarse sample whose x lies beyond the requested x.
            if (x < cubicBezierX(t, p0, p1, p2, p3)) {

                // When x lies before the curve's start, the refined pass starts at a=0 and returns
                // t=0 at once.
                if(i==0){
                    i=1;
                }

                //search again at ten times the resolution to find a more precise value
                for (int a = (i-1)*10; a <= i*10; a++) {
                    // Sample a=i*10 gives the same t as coarse sample i, which already exceeded x,
                    // so this pass always returns.
                    t = (a) / (step*10);

                    if (x < cubicBezierX(t, p0, p1, p2, p3)) {
                        if(a==0){
                            return 0;
                        } else {
                            // Returns the sample just before the first one that passes x, so the
                            // result can fall short by up to 1/(step*10) in t.
                            return (a-1) / (step*10);
                        }
                    }
                }
            }
        }

        // Reached when x is at or beyond every sample, e.g. x equal to p3.
        return 1;
    }

    /**
     * Point 1 is the start keyframe (time, position), points 2 and 3 are the control points, and
     * point 4 is the next keyframe. The result is position change per second at that time.
     */
    public static double getSlopeAtTime(double time, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {

        //the bezier curve is defined in one period, not a function y(x)
        //first convert time to a bezier specific t, then create a tangent at position t

        double t = getBezierTfromX(time, x1, x2, x3, x4);
        
        return cubicBezierDerivative(t, x1, y1, x2, y2, x3, y3, x4, y4);
    }

    public static double getPositionAtTime(double time, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {

        // Same time-to-t lookup as getSlopeAtTime, but returns the curve's position instead of its
        // slope.
        double t = getBezierTfromX(time, x1, x2, x3, x4);

        return cubicBezierY(t, y1, y2, y3, y4);
    }

    public static double cubicBezierTangent(double t, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        
        // Measures a secant across t plus and minus 0.001, clamped to [0,1] so that points near
        // the ends stay on the curve.
        double t1 = t - 0.001;
        double t2 = t + 0.001;
        t1 = t1 < 0 ? 0 : t1;
        t2 = t2 > 1 ? 1 : t2;

        double x_1 = (Math.pow((1 - t1), 3) * x1) + (Math.pow((1 - t1), 2) * 3 * t1 * x2) + ((1 - t1) * 3 * t1 * t1 * x3) + (t1 * t1 * t1 * x4);
        double y_1 = (Math.pow((1 - t1), 3) * y1) + (Math.pow((1 - t1), 2) * 3 * t1 * y2) + ((1 - t1) * 3 * t1 * t1 * y3) + (t1 * t1 * t1 * y4);

        double x_2 = (Math.pow((1 - t2), 3) * x1) + (Math.pow((1 - t2), 2) * 3 * t2 * x2) + ((1 - t2) * 3 * t2 * t2 * x3) + (t2 * t2 * t2 * x4);
        double y_2 = (Math.pow((1 - t2), 3) * y1) + (Math.pow((1 - t2), 2) * 3 * t2 * y2) + ((1 - t2) * 3 * t2 * t2 * y3) + (t2 * t2 * t2 * y4);

        // When both points share an x value this double division gives infinity or NaN rather than
        // throwing.
        return (y_2 - y_1) / (x_2 - x_1);
    }

    //find the shortest move time (s) for which the speed at the middle of the move stays below the allowed speed
    public static double getMaxMoveTime(double endPosition, double allowedSpeed, int easeFrom) {

            // Tries move times i/10 from 0.5 s to 60 s in 0.1 s steps. Example: easeFrom 25 and
            // endPosition 100 give a midpoint speed of about 133.3/T; with allowedSpeed 50, 2.6 s
            // gives 51.3 and 2.7 s gives 49.4, so the method returns 2.7.
            for (int i = 5; i <= 600; i++) {
                    
                // The control x values are easeFrom percent and (100-easeFrom) percent of the
                // trial time i/10. Because they sum to the full time, t=0.5 falls exactly at half
                // the move time.
                double speed = cubicBezierDerivative(0.5, 0, 0, i * easeFrom / 1000.0, 0, ((100 - easeFrom) * i / 1000.0), endPosition, i / 10.0, endPosition);

            if (Math.abs(speed) < allowedSpeed) {
                return i / 10.0;
            }
        }

        // Returned when even 60 s keeps the midpoint speed at or above allowedSpeed.
        return 0;
    }

    /**
     * Uses the same symmetric ease curve as getMaxMoveTime, for a fixed time. Example: easeFrom
     * 25, maxTime 10 and endPosition 100 give dx/dt=11.25 and dy/dt=150, so the result is about
     * 13.33.
     */
    public static double getMaxMotorSpeed(double endPosition, double maxTime, int easeFrom) {

        double speed = cubicBezierDerivative(0.5, 0, 0, easeFrom * maxTime / 100.0, 0, ((100 - easeFrom) * maxTime / 100.0), endPosition, maxTime, endPosition);

        return Math.abs(speed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //set paddings
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;

        // Takes its width from the display, not from this view's own width.
        float width = displayWidth - Utils.pxFromDp(getContext(), 32) - offsetHorizontal;
        // Leaves offsetVertical free above and below the graph.
        height = (float) canvas.getHeight() - (offsetVertical*2);

        //horizontal scaling
        scaleOneTimeUnit = width / ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex];

        //////////////////////////////////////////////////////////////////////////////////////////////////
        //draw lines
        //////////////////////////////////////////////////////////////////////////////////////////////////

        double min = 0;
        double max = 0;

        //calculate only 50 times (low resolution for fast result)
        int steps = 50;
        // Sampling interval in milliseconds, fixed at 50 steps over the longest keyframe time;
        // e.g. 10 s gives 200 ms.
        double stepDistance = ProModeObject.maxKeyframeTime*1000/steps;

        //find the maximun and minimun in all motions (for vertical scaling)
        //calculate min and max for every speed line
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
            // Motors are looked up by the string keys "1" up to the map's size, so the map must
            // hold exactly those keys.
            MotorObject.Motor m = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            if(m.showAdvancedGraph && !m.isLinkedByOther) {

                // Clears the speed flags of every graphed motor before the second pass sets them
                // again.
                for (int k = 0; k < m.keyframesList[ProModeObject.multilapseSlotActive].size(); k++) {
                    m.keyframesList[ProModeObject.multilapseSlotActive].get(k).speedLimitReached = false;
                }

                //calculate the line for every keyframe (except last one)
                for (int k = 0; k < m.keyframesList[ProModeObject.multilapseSlotActive].size() - 1; k++) {

                    //calculate each move in detail
                    double timeBetweenKeyframes = m.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).time - m.keyframesList[ProModeObject.multilapseSlotActive].get(k).time;

                    // Samples include the end time (<=), e.g. 0, 200 ... 10000 ms for a 10 s gap
                    // with a 200 ms step, so the segment's end slope counts toward max.
                    for (int a = 0; a <= timeBetweenKeyframes * 1000; a += (int)(stepDistance*1f)) {

                        double time = m.keyframesList[ProModeObject.multilapseSlotActive].get(k).time + (a / 1000.0);

                        double y = getSlopeAtTime(time, m.keyframesList[ProModeObject.multilapseSlotActive].get(k).time, m.keyframesList[ProModeObject.multilapseSlotActive].get(k).position, m.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointFwX, m.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointFwY, m.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).controlPointBwX, m.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).controlPointBwY, m.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).time, m.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).position);

                        // Because min and max start at 0, the range always contains zero and the
                        // zero line stays inside the graph.
                        if (y > max) {
                            max = y;
                        }

                        if (y < min) {
                            min = y;
                        }
                    }
                }
            }
        }
        
        //calculate vertical scaling
        if (max > min) {
            // Example: height 400 with max 30 and min -10 gives 10 pixels per velocity unit.
            scaleOneDistanceUnit = (float)(height / ((max-min) * 1f));
        }

        //calculate the vertical position of 0mm/s line on the screen
        int yAxis = (int)(height+offsetVertical - (Math.abs(min) * scaleOneDistanceUnit));
        
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.GRAY);
        // This line starts at x 0, while the curves are shifted right by offsetHorizontal.
        canvas.drawLine(0, yAxis, ProModeObject.maxGraphTime * scaleOneTimeUnit, yAxis, paint);

        //////////////////////////////////////////////////////////////////////////////////////////////////
        //draw the bezier curves
        //////////////////////////////////////////////////////////////////////////////////////////////////

        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
            MotorObject.Motor m = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            if(m.showAdvancedGraph && !m.isLinkedByOther){

                double startX = offsetHorizontal;
                double startY = yAxis;

                //start line from zero until first keyframe
                if(m.keyframesList[ProModeObject.multilapseSlotActive].size() > 0 && m.keyframesList[ProModeObject.multilapseSlotActive].get(0).time > 0) {
                    double TimeToFirstKeyframe = m.keyframesList[ProModeObject.multilapseSlotActive].get(0).time;

                    Paint keyframeLinePaint = new Paint();
                    keyframeLinePaint.setStyle(Paint.Style.STROKE);
                    keyframeLinePaint.setStrokeWidth(Utils.pxFromDp((Activity) getContext(), 1));
                    keyframeLinePaint.setColor(m.color);

                    Path keyframeLinePath = new Path();
                    keyframeLinePath.moveTo((float) startX, (float) startY);
                    startX += TimeToFirstKeyframe * scaleOneTimeUnit;
                    keyframeLinePath.lineTo((float) startX, (float) startY);
                    canvas.drawPath(keyframeLinePath, keyframeLinePaint);
                }

                //calculate the move for every keyframe (except last one) one line at a time
                for (int a = 0; a < m.keyframesList[ProModeObject.multilapseSlotActive].size() - 1; a++) {

                    //draw line
                    Paint keyframeLinePaint = new Paint();
                    // Once set, this stays true for the rest of the segment.
                    boolean isDashed = false; //use a dashed line style
                    keyframeLinePaint.setStyle(Paint.Style.STROKE);
                    keyframeLinePaint.setStrokeWidth(Utils.pxFromDp((Activity) getContext(), 1));
                    keyframeLinePaint.setColor(m.color);

                    Path keyframeLinePath = new Path();
                    keyframeLinePath.moveTo((float) startX, (float) startY);
                    double startT = 0;

                    //variable holding the next end position
                    double endX = (int)(m.keyframesList[ProModeObject.multilapseSlotActive].get(a).time * scaleOneTimeUnit) + (int) offsetHorizontal;
                    // For non-negative keyframe times, time 0 is at or before the segment's start,
                    // so the t search gives t=0 and this point uses the slope where the segment
                    // begins.
                    keyframeLinePath.lineTo((int) endX, yAxis - (float) getSlopeAtTime(startT, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).time, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).position, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwY, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwX, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwY, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).time, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).position) * scaleOneDistanceUnit);

                    // Reset here so that the values below reflect only this draw's samples.
                    m.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReached = false;
                    m.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReachedAt = 0;
                    double maxSpeed = 0;

                    //calculate the bezier in detail
                    double timeBetweenKeyframes = m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).time - m.keyframesList[ProModeObject.multilapseSlotActive].get(a).time;

                    // The end time is excluded here (<), and the end slope is added after the loop
                    // at the next keyframe's time.
                    for (int c = 0; c < timeBetweenKeyframes * 1000; c+=(int)stepDistance) {
                        startT = m.keyframesList[ProModeObject.multilapseSlotActive].get(a).time + (c / 1000.0);
                        double firstDerivative = (getSlopeAtTime(startT, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).time, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).position, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwY, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwX, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwY, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).time, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).position));
                        double endY = yAxis - (firstDerivative * scaleOneDistanceUnit);


                        //velocity above the motor's maximum speed & not in recording mode
                        if (Math.abs(firstDerivative) > MotorObject.getMaxMotorSpeed(m) && !ProModeObject.recordingMode) {
                            isDashed = true;
                            m.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReached = true;
                            if (Math.abs(firstDerivative) > maxSpeed) {
                                maxSpeed = Math.abs(firstDerivative);
                                // Records the time of the fastest over-limit sample, not the first
                                // one.
                                m.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReachedAt = startT;
                            }
                        }

                        //calculate and draw line from start position to end position of keyframe (movement duration)
                        float positionX = (float)(offsetHorizontal+startT * scaleOneTimeUnit);

                        // A path effect applies to the whole path when it is drawn, so a single
                        // over-limit sample dashes the entire segment.
                        if(isDashed) {
                            keyframeLinePaint.setPathEffect(new DashPathEffect(new float[]{Utils.pxFromDp(getContext(), 3), Utils.pxFromDp(getContext(), 3), Utils.pxFromDp(getContext(), 3), Utils.pxFromDp(getContext(), 3)}, 0));
                        }

                        //draw line
                        keyframeLinePath.lineTo(positionX, (float) endY);
                    }

                    startX = m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).time * scaleOneTimeUnit + offsetHorizontal;
                    // Passing the next keyframe's own time makes the t search return 1, the
                    // segment's end slope. This point also becomes the start of the next segment,
                    // so consecutive paths join.
                    startY = yAxis - (getSlopeAtTime(m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).time, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).time, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).position, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX, m.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwY, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwX, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwY, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).time, m.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).position) * scaleOneDistanceUnit);

                    keyframeLinePath.lineTo((float) startX, (float) startY);

                    //draw a line from each bezier to zero if followed by a stop
                    if(a == m.keyframesList[ProModeObject.multilapseSlotActive].size()-2) {
                        keyframeLinePath.lineTo((float) startX, yAxis);
                    }

                    canvas.drawPath(keyframeLinePath, keyframeLinePaint);
                }
            }
        }

        //show the fix button
        boolean showButton = false;
        // Every motor is checked, including ones skipped above, whose flags keep their last
        // values. The break only leaves the inner loop.
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
            MotorObject.Motor m = MotorObject.MOTORS_MAP.get(Integer.toString(i));
            for(int k=0; k<m.keyframesList[ProModeObject.multilapseSlotActive].size(); k++) {
                if (m.keyframesList[ProModeObject.multilapseSlotActive].get(k).speedLimitReached) {
                    showButton = true;
                    break;
                }
            }
        }
        // The container is shown when at least one keyframe was flagged, and hidden otherwise.
        if(showButton){
            ProMode.autoFixKeyframesContainer.setVisibility(View.VISIBLE);
        } else {
            ProMode.autoFixKeyframesContainer.setVisibility(View.GONE);
        }
    }
}
