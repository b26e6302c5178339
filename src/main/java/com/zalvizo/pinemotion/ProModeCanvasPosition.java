/*
 * Draws each motor's keyframe positions over time for the active multilapse slot and turns touches
 * on that graph into keyframe and Bezier-handle edits. onDraw first scans all shown motors to fit
 * the vertical scale. It then draws a zero line, cubic curves between keyframes, optional handles,
 * a live position line and keyframe markers, storing each keyframe's and handle's pixel position
 * on the keyframe objects. onTouchEvent hit-tests against those stored pixels, so it depends on an
 * earlier draw, and chooses its behaviour from the ProModeObject mode flags. Edits change the
 * shared MotorObject keyframe data, are sent as Bluetooth text messages, are saved through
 * ProMode.backupRestoreKeyframes and are followed by redraws of this view and the velocity graph.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A View placed inside a HorizontalScrollView. It stops that scroll view from intercepting touches
 * while a point is being picked or dragged. Whenever keyframes change here it also invalidates the
 * ProModeCanvasVelocity view, so both graphs show the same shared data.
 */
public class ProModeCanvasPosition extends View {

    /**
     * Half-width in pixels of the square hit box around a keyframe or handle. A touch counts when
     * both |dx| and |dy| are below 40, which gives an 80 x 80 px area whatever the screen density.
     */
    int controlPointsTouchThreshold = 40;
    /**
     * Pixels per second on the time axis, recomputed in every onDraw. The touch handlers divide by
     * it to turn an x pixel back into seconds, so they always use the scale of the last drawn
     * frame.
     */
    float scaleOneTimeUnit = 1;
    /**
     * Pixels per position unit, recomputed in every onDraw from the fitted value range. The touch
     * handlers divide by it to turn a y pixel back into a position.
     */
    float scaleOneDistanceUnit = 1;
    /**
     * Drawable graph height in pixels: the canvas height minus the top and bottom margins. The
     * starting value of 100 only holds until the first draw.
     */
    float height = 100;
    /**
     * Left margin in pixels before time zero. Field initializers run after the View super
     * constructor, so getContext() already returns the constructor's context here.
     */
    float offsetHorizontal = Utils.pxFromDp(getContext(),15);
    /**
     * Margin in pixels kept free above the highest plotted value and below the lowest.
     */
    float offsetVertical = Utils.pxFromDp(getContext(),15);
    /**
     * Pixel row of position 0. A value v is drawn at zeroLineLocation - v * scaleOneDistanceUnit,
     * so larger positions appear higher on screen.
     */
    int zeroLineLocation = 0;
    /**
     * Offsets of the forward and backward handles from the picked keyframe, in position units and
     * seconds. They are captured when a keyframe is picked, so that dragging it or setting it in
     * the dialog moves both handles by the same amount. All keyframes share them, and they only
     * describe the last keyframe picked.
     */
    double offsetYFw = 0;
    double offsetYBw = 0;
    double offsetXFw = 0;
    double offsetXBw = 0;
    /**
     * Companion graph that is invalidated after every keyframe change made here.
     */
    ProModeCanvasVelocity velocityGraph;
    /**
     * Parent scroller. requestDisallowInterceptTouchEvent is switched on for it while a point is
     * being handled, so that gesture is not taken over as a scroll.
     */
    HorizontalScrollView scrollView;
    /**
     * Runs the one-second long-press check for a tapped keyframe marker. Pending checks are
     * cleared on each new tap.
     */
    private Handler mHandler;

    /**
     * The context must be an Activity, because drawing casts it to Activity to reach the window
     * manager and the dialogs cast it to build their views.
     */
    public ProModeCanvasPosition(Context context, HorizontalScrollView scrollView, ProModeCanvasVelocity velocityGraph) {
        super(context);
        this.scrollView = scrollView;
        this.velocityGraph = velocityGraph;
        // new Handler() binds to the looper of the thread running the constructor, and the
        // long-press runnable later runs on that thread.
        mHandler = new Handler();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The time scale comes from the display width, not the canvas width. One screen width,
        // minus 32 dp and the left margin, spans
        // secondsPerScreenWidthArray[secondsPerScreenWidthIndex] seconds.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float viewWidth = (displayMetrics.widthPixels - Utils.pxFromDp(getContext(),32) - offsetHorizontal);
        height = (float) (canvas.getHeight()) - 2 * offsetVertical;

        // Example: a usable width of 1000 px with 20 seconds per screen gives 50 px per second, so
        // a keyframe at t = 4 s is drawn at x = 200 + offsetHorizontal.
        scaleOneTimeUnit = viewWidth / ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex];


        // Find highest position value & lowest position value

        double highestValue = 200;
        double lowestValue = 0;

        // The range starts at 0..200. This keeps the zero line on screen and gives a span of at
        // least 200 units, so a graph with no keyframes never divides by zero below. Each shown
        // motor that is not linked by another widens the range with its keyframe positions, its
        // current position and its handle Y values.
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

            // Motors are looked up by the string keys "1" to "n", so the map is expected to hold
            // consecutive numeric keys from 1 up to its size.
            MotorObject.Motor feedback1 = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            if (feedback1.showAdvancedGraph && !feedback1.isLinkedByOther) {

                // Only the active multilapse slot is scanned; keyframesList holds one keyframe
                // list per slot index.
                for (int j = 0; j < feedback1.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                    if (feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).position > highestValue) {
                        highestValue = feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).position;
                    }
                    if (feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).position < lowestValue) {
                        lowestValue = feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).position;
                    }
                }

                if (feedback1.currentPosition > highestValue) {
                    highestValue = feedback1.currentPosition;
                }
                if (feedback1.currentPosition < lowestValue) {
                    lowestValue = feedback1.currentPosition;
                }

                // Handles count toward the range only where onDraw can show them. Backward handles
                // count from the second keyframe on, and forward handles up to the second-to-last,
                // so an unused handle on an end keyframe cannot stretch the scale.
                for (int j = 0; j < feedback1.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                    if (j > 0) { // no bw handle for first keyframe
                        if (feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY > highestValue) {
                            highestValue = feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY;
                        }
                        if (feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY < lowestValue) {
                            lowestValue = feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY;
                        }
                    }
                }
                for (int j = 0; j < feedback1.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                    if (j < feedback1.keyframesList[ProModeObject.multilapseSlotActive].size() - 1) { // no fw handle for last keyframe
                        if (feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY > highestValue) {
                            highestValue = feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY;
                        }
                        if (feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY < lowestValue) {
                            lowestValue = feedback1.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY;
                        }
                    }
                }
            }
        }

        // Example: with height 400 px and values from -100 to 300, the scale is 1 px per unit. The
        // zero line then sits at offsetVertical + 300, so 300 lands on the top margin and -100 on
        // the bottom margin.
        scaleOneDistanceUnit = (float) (height / (highestValue - lowestValue));
        // Math.abs(lowestValue) equals -lowestValue here, because lowestValue starts at 0 and can
        // only decrease.
        zeroLineLocation = (int) (offsetVertical + height - (Math.abs(lowestValue) * scaleOneDistanceUnit));

        // Zero line
        Paint paintPosition = new Paint();
        paintPosition.setStyle(Paint.Style.STROKE);
        paintPosition.setStrokeWidth(2);
        paintPosition.setColor(Color.GRAY);
        // The zero line spans the full graph length of maxGraphTime seconds and starts at x = 0,
        // not at the left margin.
        canvas.drawLine(0, zeroLineLocation, ProModeObject.maxGraphTime * scaleOneTimeUnit, zeroLineLocation, paintPosition);

        // Draw Keyframes and curves
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

            MotorObject.Motor feedback = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            if (feedback.showAdvancedGraph && !feedback.isLinkedByOther) {

                // Draw first line if necessary
                if (feedback.keyframesList[ProModeObject.multilapseSlotActive].size() > 0) {
                    // When the first keyframe lies after t = 0, a flat line from the left margin
                    // to it shows the motor holding that keyframe's position until then.
                    if (feedback.keyframesList[ProModeObject.multilapseSlotActive].get(0).time > 0) {

                        // Every plotted point uses the same mapping. y is the zero line minus
                        // value times pixels per unit, and x is time times pixels per second plus
                        // the left margin.
                        double yPos = zeroLineLocation - feedback.keyframesList[ProModeObject.multilapseSlotActive].get(0).position * scaleOneDistanceUnit;
                        double xPos = feedback.keyframesList[ProModeObject.multilapseSlotActive].get(0).time * scaleOneTimeUnit + offsetHorizontal;
                        Paint paint4 = new Paint();
                        paint4.setStyle(Paint.Style.STROKE);
                        paint4.setStrokeWidth(Utils.pxFromDp((Activity) getContext(),2));
                        paint4.setColor(feedback.color);

                        Path path = new Path();
                        path.moveTo(offsetHorizontal, (float) yPos);
                        path.lineTo((float) xPos, (float) yPos);
                        canvas.drawPath(path, paint4);
                    }
                }

                // Draw between keyframes
                for (int j = 0; j < feedback.keyframesList[ProModeObject.multilapseSlotActive].size() - 1; j++) {

                    // Each segment joins keyframe j to keyframe j + 1 with a cubic Bezier. Its
                    // control points are keyframe j's forward handle and keyframe j + 1's backward
                    // handle. Handle X values are seconds and Y values are positions, mapped like
                    // the keyframes. A list with fewer than two keyframes draws no segment.
                    Paint paint4 = new Paint();
                    paint4.setStyle(Paint.Style.STROKE);
                    paint4.setStrokeWidth(Utils.pxFromDp((Activity) getContext(),2));
                    paint4.setColor(feedback.color);
                    
                    double yPosKF1 = zeroLineLocation - feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).position * scaleOneDistanceUnit;
                    double xPosKF1 = feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).time * scaleOneTimeUnit + offsetHorizontal;
                    double yPosBWH = zeroLineLocation - feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY * scaleOneDistanceUnit;
                    double xPosBWH = feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX * scaleOneTimeUnit + offsetHorizontal;
                    // Keyframe j's backward handle is computed here only to draw its knob and line
                    // when j > 0. It shaped the previous segment, not this one.
                    double yPosFWH = zeroLineLocation - feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY * scaleOneDistanceUnit;
                    double xPosFWH = feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX * scaleOneTimeUnit + offsetHorizontal;

                    double yPosKF2 = zeroLineLocation - feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j + 1).position * scaleOneDistanceUnit;
                    double xPosKF2 = feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j + 1).time * scaleOneTimeUnit + offsetHorizontal;
                    double yPosBWH2 = zeroLineLocation - feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j + 1).controlPointBwY * scaleOneDistanceUnit;
                    double xPosBWH2 = feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j + 1).controlPointBwX * scaleOneTimeUnit + offsetHorizontal;

                    Path path = new Path();
                    path.moveTo((float) xPosKF1, (float) yPosKF1);
                    path.cubicTo((float) xPosBWH, (float) yPosBWH, (float) xPosBWH2, (float) yPosBWH2, (float) xPosKF2, (float) yPosKF2);

                    // A segment whose starting keyframe has speedLimitReached set is drawn dashed,
                    // 3 dp on and 3 dp off, except in recording mode.
                    if (feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).speedLimitReached && !ProModeObject.recordingMode) {
                        paint4.setPathEffect(new DashPathEffect(new float[]{Utils.pxFromDp(getContext(),3), Utils.pxFromDp(getContext(),3), Utils.pxFromDp(getContext(),3), Utils.pxFromDp(getContext(),3)}, 0));
                    }

                    canvas.drawPath(path, paint4);

                    // draw bezier handles
                    if (ProModeObject.editBezierActive) {

                        // With Bezier editing on, grey lines run from each keyframe to its
                        // handles, and each handle gets a white ring with a motor-coloured centre.
                        Paint paint3 = new Paint();
                        paint3.setStyle(Paint.Style.STROKE);
                        paint3.setColor(Color.GRAY);
                        paint3.setStrokeWidth(3);
                        canvas.drawLine((float) xPosKF1, (float) yPosKF1, (float) xPosBWH, (float) yPosBWH, paint3);
                        if (j > 0) { // no bw handle for first keyframe
                            canvas.drawLine((float) xPosKF1, (float) yPosKF1, (float) xPosFWH, (float) yPosFWH, paint3);
                        }
                        canvas.drawLine((float) xPosKF2, (float) yPosKF2, (float) xPosBWH2, (float) yPosBWH2, paint3);


                        paint3.setStyle(Paint.Style.FILL);
                        paint3.setColor(Color.WHITE);
                        paint3.setStrokeWidth(7);
                        // Knob sizes are given in dp and converted to pixels: a 10 dp white ring
                        // around a 6 dp coloured centre.
                        int radius = 10;
                        int radiusCenter = 6;
                        radius = Utils.pxFromDp(getContext(),radius);
                        radiusCenter = Utils.pxFromDp(getContext(),radiusCenter);

                        Paint paintCenter = new Paint();
                        paintCenter.setStrokeWidth(2);
                        paintCenter.setStyle(Paint.Style.FILL);
                        paintCenter.setColor(feedback.color);

                        // fw

                        canvas.drawCircle((float) xPosBWH, (float) yPosBWH, radius, paint3);
                        canvas.drawCircle((float) xPosBWH, (float) yPosBWH, radiusCenter, paintCenter);
                        // The knob's screen position is stored with isDrawn = true, so the Bezier
                        // branch of onTouchEvent hit-tests exactly what was drawn. Keyframe j +
                        // 1's backward handle is written in this segment and again in the next
                        // one, with the same values.
                        feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFw.x = xPosBWH;
                        feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFw.y = yPosBWH;
                        feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFw.isDrawn = true;


                        // bw
                        if (j > 0) { // no bw handle for first keyframe

                            canvas.drawCircle((float) xPosFWH, (float) yPosFWH, radius, paint3);
                            canvas.drawCircle((float) xPosFWH, (float) yPosFWH, radiusCenter, paintCenter);
                            feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBw.x = xPosFWH;
                            feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBw.y = yPosFWH;
                            feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBw.isDrawn = true;
                        }

                        // next kf
                        canvas.drawCircle((float) xPosBWH2, (float) yPosBWH2, radius, paint3);
                        canvas.drawCircle((float) xPosBWH2, (float) yPosBWH2, radiusCenter, paintCenter);
                        // Keyframe j + 1's backward handle is drawn from this segment, so the last
                        // keyframe gets its only handle from the final segment.
                        feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j + 1).controlPointBw.x = xPosBWH2;
                        feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j + 1).controlPointBw.y = yPosBWH2;
                        feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j + 1).controlPointBw.isDrawn = true;



                    } else {

                        // set all bezier handles to not drawn
                        feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFw.isDrawn = false;
                        // Outside Bezier editing the drawn flags are cleared, so a touch cannot
                        // hit a hidden handle. The j + 1 statement below also clears the backward
                        // flag of keyframe j + 1, and over the loop that covers every keyframe
                        // from index 1 on.
                        if (j > 1) {
                            feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBw.isDrawn = false;
                        }
                        feedback.keyframesList[ProModeObject.multilapseSlotActive].get(j + 1).controlPointBw.isDrawn = false;
                    }
                }
            }
        }

        // draw position indicator
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

            MotorObject.Motor feedback = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            // The live position line appears only in mode_status 0 with Bezier, keyframe edit and
            // delete modes all off. A motor linked by another is skipped, as in every other
            // drawing loop.
            if (feedback.showAdvancedGraph && ProModeObject.showPositionLine && ProModeObject.mode_status == 0 && !ProModeObject.editBezierActive && !ProModeObject.editKeyframesActive && !ProModeObject.deleteKeyframesActive && !feedback.isLinkedByOther) {

                Paint paintPositionLine = new Paint();
                paintPositionLine.setStyle(Paint.Style.STROKE);
                paintPositionLine.setStrokeWidth(Utils.pxFromDp((Activity) getContext(),1));
                paintPositionLine.setColor(feedback.color);

                // A horizontal line at the motor's currentPosition, using the same value mapping
                // and full graph length as the zero line.
                canvas.drawLine(0, (float) (zeroLineLocation - feedback.currentPosition * scaleOneDistanceUnit), ProModeObject.maxGraphTime * scaleOneTimeUnit, (float) (zeroLineLocation - feedback.currentPosition * scaleOneDistanceUnit), paintPositionLine);

                // draw position value in window
                if (ProModeObject.showPositionValues && ProModeObject.mode_status == 0) {

                    paintPositionLine.setStyle(Paint.Style.FILL);
                    // The same paint is reused for the label text, switched to fill with an 11 dp
                    // text size.
                    paintPositionLine.setTextSize(Utils.pxFromDp(getContext(),11));
                    paintPositionLine.setStrokeWidth(3);

                    Paint paintRect = new Paint();
                    paintRect.setStyle(Paint.Style.FILL);
                    paintRect.setColor(Color.parseColor("#CE000000"));
                    paintRect.setStrokeWidth(3);

                    // The label box width in dp grows with the number's digits: 60 for |pos| < 10,
                    // 65 below 100 and 70 from 100. A minus sign adds 5 and units 1 subtracts 10.
                    // Example: position -250 in mm gives 75 dp, so the box runs from 20 to 75 dp
                    // right of the time marker.
                    int padding = 60;
                    if (Math.abs(feedback.currentPosition) >= 100) {
                        padding = 70;
                    } else if (Math.abs(feedback.currentPosition) >= 10) {
                        padding = 65;
                    }
                    if (feedback.currentPosition < 0) {
                        padding += 5;
                    }
                    if (feedback.getUnits() == 1) {
                        padding = padding - 10;
                    }

                    // Each motor's label moves 40 dp further right per motor id. Motor 1 sits at
                    // the marker and motor 3 at 80 dp, so labels of lines that are close together
                    // do not overlap.
                    float movedX = Utils.pxFromDp(getContext(),40) * (Integer.parseInt(feedback.getMotorId()) - 1);

                    // The box hangs from 2 dp to 20 dp below the position line and starts 20 dp
                    // right of the time marker, which is at timeMarkerTime seconds. The text
                    // baseline is 15 dp under the line and 25 dp right of the marker.
                    canvas.drawRect((float) (ProModeObject.timeMarkerTime * scaleOneTimeUnit + Utils.pxFromDp(getContext(),20) + movedX), (float) (zeroLineLocation - feedback.currentPosition * scaleOneDistanceUnit + Utils.pxFromDp(getContext(),2)), (float) (ProModeObject.timeMarkerTime * scaleOneTimeUnit + Utils.pxFromDp(getContext(),padding) + movedX), (float) (zeroLineLocation - feedback.currentPosition * scaleOneDistanceUnit + Utils.pxFromDp(getContext(),20)), paintRect);

                    String measure = "mm";
                    String positionStr = Integer.toString((int) feedback.currentPosition) + measure;
                    // For units 1 the stored value is shown divided by ten with one decimal and a
                    // degree sign, so 453 becomes "45.3°". Otherwise the value is cut to an
                    // integer followed by mm.
                    if (feedback.getUnits() == 1) {
                        measure = "°";
                        positionStr = String.format("%.1f", feedback.currentPosition / 10) + measure;
                    }


                    canvas.drawText(positionStr, (float) (ProModeObject.timeMarkerTime * scaleOneTimeUnit + Utils.pxFromDp(getContext(),25) + movedX), (float) (zeroLineLocation - feedback.currentPosition * scaleOneDistanceUnit + Utils.pxFromDp(getContext(),15)), paintPositionLine);
                }
            }

        }


        // Draw keyframe markers
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

            MotorObject.Motor feedback2 = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            int multiplier = Integer.parseInt(feedback2.getMotorId()) % 5;

            if (feedback2.showAdvancedGraph && !feedback2.isLinkedByOther) {

                for (int j = 0; j < feedback2.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                    Paint paint2 = new Paint();
                    paint2.setStyle(Paint.Style.STROKE);
                    // Each keyframe gets its own paint, because its colour depends on whether that
                    // keyframe shows details.
                    paint2.setStrokeWidth(Utils.pxFromDp(getContext(),5));


                    // keyframe pixel coordinates
                    double yPos = zeroLineLocation - feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).position * scaleOneDistanceUnit;
                    double xPos = feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).time * scaleOneTimeUnit + offsetHorizontal;

                    // Every keyframe's pixel position is stored even when markers are hidden. All
                    // keyframe hit tests in onTouchEvent read positionPixel and timePixel instead
                    // of computing them again.
                    feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel = yPos;
                    feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).timePixel = xPos;

                    // Markers appear when enabled or in keyframe edit or delete mode. A keyframe
                    // that shows details is filled white instead of its motor colour.
                    if (ProModeObject.showKeyframeMarkers || ProModeObject.editKeyframesActive || ProModeObject.deleteKeyframesActive) {

                        paint2.setStyle(Paint.Style.FILL);
                        if (feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).showDetails) {
                            paint2.setColor(Color.WHITE);
                        } else {
                            paint2.setColor(feedback2.color);
                        }

                        int squareSize = Utils.pxFromDp(getContext(),12) / 2;

                        // In delete mode each marker becomes a red cross 18 dp wide, drawn with
                        // the 5 dp stroke. Otherwise it is a 12 dp filled square centred on the
                        // keyframe.
                        if (ProModeObject.deleteKeyframesActive) {

                            squareSize = Utils.pxFromDp(getContext(),18) / 2;

                            paint2.setColor(Color.parseColor("#FFDC143C"));
                            canvas.drawLine((float) xPos - squareSize, (float) yPos + squareSize, (float) xPos + squareSize, (float) yPos - squareSize, paint2);
                            canvas.drawLine((float) xPos - squareSize, (float) yPos - squareSize, (float) xPos + squareSize, (float) yPos + squareSize, paint2);
                        } else {
                            canvas.drawRect((float) xPos - squareSize, (float) yPos + squareSize, (float) xPos + squareSize, (float) yPos - squareSize, paint2);
                        }
                    }


                    // paint text

                    if (feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).showDetails) {

                        // The details box sits left of its keyframe, except for the first
                        // keyframe, where negated offsets put it on the right. For j > 0 it spans
                        // timePixel - 120 dp to timePixel - 50 dp with text at -115 dp. For j = 0
                        // it spans +60 dp to +130 dp with text at +70 dp.
                        paint2.setColor(feedback2.color);

                        Paint paintRect = new Paint();
                        paintRect.setStyle(Paint.Style.FILL);
                        paintRect.setColor(Color.parseColor("#CE000000"));
                        paintRect.setStrokeWidth(3);


                        // define rectangle
                        float upperLeftX = Utils.pxFromDp(getContext(),120);
                        float upperLeftY = Utils.pxFromDp(getContext(),50);
                        float lowerRightX = Utils.pxFromDp(getContext(),115);
                        if (j == 0) {
                            upperLeftX = -Utils.pxFromDp(getContext(),60);
                            upperLeftY = -Utils.pxFromDp(getContext(),130);
                            lowerRightX = -Utils.pxFromDp(getContext(),70);
                        }

                        // level is the keyframe's pixel row as a fraction of the graph height.
                        // movedY lifts the 30 dp box by up to 30 dp as the keyframe sits lower.
                        // Example: at positionPixel = height the box spans positionPixel - 30 dp
                        // to positionPixel; near the top it hangs just below the point.
                        float level = (float) (feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel / height);
                        float movedY = -Utils.pxFromDp(getContext(),30) * level;


                        canvas.drawRect((float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).timePixel - upperLeftX, (float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel + movedY, (float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).timePixel - upperLeftY, (float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel + Utils.pxFromDp(getContext(),30) + movedY, paintRect);

                        paint2.setStyle(Paint.Style.FILL);
                        paint2.setTextSize(Utils.pxFromDp(getContext(),12));
                        paint2.setStrokeWidth(3);

                        // The details show the position, divided by ten with one decimal for units
                        // 1. Below it comes the time in seconds with one decimal or, in recording
                        // mode, the frame number time * fps cut to an integer; for example 2.5 s
                        // at 24 fps gives "f: 60".
                        String positionStr = Integer.toString((int) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).position);
                        if (feedback2.getUnits() == 1) {
                            positionStr = String.format("%.1f", feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).position / 10);
                        }


                        canvas.drawText("Pos: " + positionStr, (float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).timePixel - lowerRightX, (float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel + Utils.pxFromDp(getContext(),12) + movedY, paint2);
                        if (!ProModeObject.recordingMode) {
                            canvas.drawText("t: " + String.format("%.1f", feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).time), (float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).timePixel - lowerRightX, (float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel + Utils.pxFromDp(getContext(),25) + movedY, paint2);
                        } else {
                            canvas.drawText("f: " + Integer.toString((int) (feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).time * ProModeObject.fps)), (float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).timePixel - lowerRightX, (float) feedback2.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel + Utils.pxFromDp(getContext(),25) + movedY, paint2);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles touches by mode in a fixed priority: delete mode, then keyframe edit, then marker
     * taps when Bezier editing is off and markers are shown, and last Bezier handle editing. Every
     * hit test compares the touch with pixel positions stored by the last onDraw, inside the 40 px
     * box of controlPointsTouchThreshold.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // handle touch events
        float x = event.getX();
        // Clamping x to the left margin keeps any time derived from it at 0 s or later, because (x
        // - offsetHorizontal) / scaleOneTimeUnit then cannot be negative.
        if (x < offsetHorizontal) {
            x = offsetHorizontal;
        }
        float y = event.getY();

        // Delete mode: a press inside the hit box of a shown keyframe opens the delete
        // confirmation. The first match, in motor order and then keyframe order, is the one
        // chosen.
        if (ProModeObject.deleteKeyframesActive) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                        MotorObject.Motor feedbackM = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                        if (feedbackM.showAdvancedGraph && !feedbackM.isLinkedByOther) {

                            for (int j = 0; j < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {


                                double px = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).timePixel;
                                double py = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel;

                                if (Math.abs(x - px) < controlPointsTouchThreshold && Math.abs(y - py) < controlPointsTouchThreshold) { // is contact close enough to control point?

                                    // Disallowing intercept keeps the scroll view from treating
                                    // this press as the start of a scroll.
                                    scrollView.requestDisallowInterceptTouchEvent(true);

                                    showDeleteKeyframeDialog(feedbackM, j);

                                    return true;
                                }
                            }
                        }
                    }
                }
                // The ACTION_DOWN block has no break, so a press that hits nothing falls through
                // to here. Every other action also lands here, which lets the scroll view
                // intercept again.
                default:
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    return true;

            }

        } else if (ProModeObject.editKeyframesActive) {

            // Keyframe edit mode: a press picks a keyframe, a move drags it, and a release sends
            // its new values to the device.
            double px = 0, py = 0;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // check for Contact with keyframe control points

                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                        MotorObject.Motor feedbackM = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                        if (feedbackM.showAdvancedGraph && !feedbackM.isLinkedByOther) {

                            for (int j = 0; j < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {


                                px = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).timePixel;
                                py = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel;

                                // Only the first keyframe under the touch is marked isTouched and
                                // shows its details. Its handle offsets are saved so the move step
                                // can carry both handles along with it.
                                if (Math.abs(x - px) < controlPointsTouchThreshold && Math.abs(y - py) < controlPointsTouchThreshold) { // is contact close enough to control point?

                                    // keep the scroll view from intercepting the drag
                                    scrollView.requestDisallowInterceptTouchEvent(true);

                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).isTouched = true;
                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).showDetails = true;


                                    // Backward offsets are read only from the second keyframe on,
                                    // matching which handles onDraw shows.
                                    if (j > 0) { // no bw handle for first keyframe
                                        offsetYBw = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position;
                                        offsetXBw = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time;
                                    }

                                    if (j < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size()) {
                                        offsetYFw = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position;
                                        offsetXFw = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time;
                                    }

                                    return true;
                                }
                            }
                        }
                    }
                    // A press that misses every keyframe still returns true, so the later move and
                    // up events of the gesture still reach this view even though nothing is
                    // touched.
                    return true;
                case MotionEvent.ACTION_MOVE:

                    // Each move recomputes the touched keyframe from the finger, unless that axis
                    // is locked: position = (zeroLineLocation - y) / scaleOneDistanceUnit and time
                    // = (x - offsetHorizontal) / scaleOneTimeUnit. The handles are placed at the
                    // stored offsets. Example: with 1 px per unit and zero at row 300, y = 250
                    // gives position 50.
                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                        MotorObject.Motor feedbackM = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                        for (int j = 0; j < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                            if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).isTouched) {

                                if (!ProModeObject.lockKeyframesVertical) {

                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position = (zeroLineLocation - y) / scaleOneDistanceUnit;
                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position + offsetYFw;
                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position + offsetYBw;

                                }

                                if (!ProModeObject.lockKeyframesHorizontal) {

                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time = (x - offsetHorizontal) / scaleOneTimeUnit;
                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time + offsetXBw;
                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time + offsetXFw;

                                }
                            }
                        }
                    }

                    // Both graphs redraw from the updated shared keyframe data; the device is only
                    // told on release.
                    this.postInvalidate();
                    velocityGraph.postInvalidate();
                    return true;
                case MotionEvent.ACTION_UP:

                    // On release each touched keyframe is sent as two messages: the position cut
                    // to an integer, and the time as a frame count (time * fps, cut). Each message
                    // is followed by a 300 ms pause on the calling thread. Afterwards isTouched
                    // and showDetails are cleared on every keyframe.
                    scrollView.requestDisallowInterceptTouchEvent(false);

                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                        MotorObject.Motor feedbackM = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                        for (int j = 0; j < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                            if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).isTouched) {

                                try {
                                    // The numeric id packs motor number * 1000 + one-based
                                    // keyframe * 10 + active slot. Motor 2, keyframe index 3 and
                                    // slot 1 give 2000 + 40 + 1 = 2041. The three fields only stay
                                    // apart while keyframe numbers are below 100 and slots below
                                    // 10.
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(feedbackM.getBoxNumber()) + ",XUP,2," + ((Integer.parseInt(feedbackM.getMotorNumber()) * 1000 + (j + 1) * 10 + ProModeObject.multilapseSlotActive)) + "," + (int) feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position + ">");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    // Any exception from building or writing a message is printed,
                                    // and the release carries on with the next message.
                                    e.printStackTrace();
                                }

                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(feedbackM.getBoxNumber()) + ",XTI,2," + ((Integer.parseInt(feedbackM.getMotorNumber()) * 1000 + (j + 1) * 10 + ProModeObject.multilapseSlotActive)) + "," + (int) (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time * ProModeObject.fps) + ">");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).isTouched = false;
                            feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).showDetails = false;
                        }
                    }

                    // The changed keyframes are saved only here on release; the move steps change
                    // the shared data without saving.
                    ProMode.backupRestoreKeyframes(true, true);

                    this.postInvalidate();
                    velocityGraph.postInvalidate();

                    return true;
                // Cancel and other actions give control back to the scroll view and report the
                // event as not handled.
                default:
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    return false;
            }

        } else if (!ProModeObject.editBezierActive && ProModeObject.showKeyframeMarkers) {

            // Marker tap mode, used when Bezier editing is off and markers are shown. A first tap
            // on a keyframe shows its details and starts a one-second long-press timer. A tap on a
            // keyframe that already shows details opens the edit dialog. Any press that does not
            // return early ends by hiding every details box.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // check for Contact with keyframe control points

                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                        MotorObject.Motor feedbackM = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                        if (feedbackM.showAdvancedGraph && !feedbackM.isLinkedByOther) {

                            for (int j = 0; j < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                                double px = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).timePixel;
                                double py = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).positionPixel;


                                if (Math.abs(x - px) < controlPointsTouchThreshold && Math.abs(y - py) < controlPointsTouchThreshold) { // is contact close enough to control point?

                                    scrollView.requestDisallowInterceptTouchEvent(true);

                                    final MotorObject.Motor element = feedbackM;
                                    final int selectedKeyframe = j;


                                    // Picking a new keyframe first hides details on every keyframe
                                    // of every motor, so at most one details box is shown.
                                    if (!feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).showDetails) {

                                        // hide details of all other keyframes
                                        for (int i2 = 1; i2 <= MotorObject.MOTORS_MAP.size(); i2++) {

                                            MotorObject.Motor feedback90 = MotorObject.MOTORS_MAP.get(Integer.toString(i2));

                                            for (int j2 = 0; j2 < feedback90.keyframesList[ProModeObject.multilapseSlotActive].size(); j2++) {
                                                feedback90.keyframesList[ProModeObject.multilapseSlotActive].get(j2).showDetails = false;
                                            }
                                        }

                                        feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).showDetails = true;


                                        // long press 1 sec
                                        feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).timeKeyframeLastTouched = System.currentTimeMillis();
                                        feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).timeKeyframeLastReleased = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).timeKeyframeLastTouched;
                                        // removeCallbacksAndMessages(null) drops any earlier
                                        // pending check, so only the newest tap can fire.
                                        mHandler.removeCallbacksAndMessages(null);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On a long press the runnable pauses 200 ms and
                                                // sends the keyframe's position, but only when
                                                // backupRestoreUsed is set. It then pauses another
                                                // 200 ms and sends motor number, one-based keyframe
                                                // and slot. The slot is read when the runnable runs,
                                                // and the pauses block the handler's thread.
                                                if (element.keyframesList[ProModeObject.multilapseSlotActive].get(selectedKeyframe).timeKeyframeLastReleased == element.keyframesList[ProModeObject.multilapseSlotActive].get(selectedKeyframe).timeKeyframeLastTouched) {

                                                    if (ProModeObject.backupRestoreUsed) {

                                                        try {
                                                            Thread.sleep(200);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }

                                                        try {
                                                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",XUP,2," + ((Integer.parseInt(element.getMotorNumber()) * 1000 + (selectedKeyframe + 1) * 10 + ProModeObject.multilapseSlotActive)) + "," + (int) element.keyframesList[ProModeObject.multilapseSlotActive].get(selectedKeyframe).position + ">");
                                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    try {
                                                        Thread.sleep(200);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",XMM,3," + element.getMotorNumber() + "," + (selectedKeyframe + 1) + "," + ProModeObject.multilapseSlotActive + ">\n");
                                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }, 1000);

                                        // Returning here skips the hide-all step below, so the new
                                        // details box stays visible.
                                        this.postInvalidate();
                                        velocityGraph.postInvalidate();

                                        return true;
                                    }


                                    // Second tap on a keyframe that already shows details: the
                                    // handle offsets are captured for the edit dialog's Set
                                    // button, which rebuilds the handles from them.
                                    if (j > 0) { // no bw handle for first keyframe
                                        offsetYBw = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position;
                                        offsetXBw = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time;
                                    }

                                    if (j < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size()) {
                                        offsetYFw = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position;
                                        offsetXFw = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time;
                                    }

                                    // No return follows, so the scan goes on and the hide-all step
                                    // below then clears the details box while the dialog is open.
                                    showEditKeyframeDialog(feedbackM, j);
                                }
                            }
                        }
                    }
                    // hide details of all keyframes
                    for (int i2 = 1; i2 <= MotorObject.MOTORS_MAP.size(); i2++) {

                        MotorObject.Motor feedback90 = MotorObject.MOTORS_MAP.get(Integer.toString(i2));

                        for (int j2 = 0; j2 < feedback90.keyframesList[ProModeObject.multilapseSlotActive].size(); j2++) {
                            feedback90.keyframesList[ProModeObject.multilapseSlotActive].get(j2).showDetails = false;
                        }
                    }
                    this.postInvalidate();
                    velocityGraph.postInvalidate();
                    return true;
                // Stamps the release time on the keyframe showing details, so a pending long-press
                // check finds touched and released times unequal and sends nothing. With no break,
                // release falls into default and gives control back to the scroll view.
                case MotionEvent.ACTION_UP:
                    for (int i2 = 1; i2 <= MotorObject.MOTORS_MAP.size(); i2++) {

                        MotorObject.Motor feedback90 = MotorObject.MOTORS_MAP.get(Integer.toString(i2));

                        for (int j2 = 0; j2 < feedback90.keyframesList[ProModeObject.multilapseSlotActive].size(); j2++) {
                            if (feedback90.keyframesList[ProModeObject.multilapseSlotActive].get(j2).showDetails) {
                                feedback90.keyframesList[ProModeObject.multilapseSlotActive].get(j2).timeKeyframeLastReleased = System.currentTimeMillis();
                            }
                        }
                    }
                default:
                    scrollView.requestDisallowInterceptTouchEvent(false);
            }
        }


        // Bezier editing is a separate if, reached when no earlier branch returned. With delete
        // and keyframe edit off, it handles press, drag and release of the handle knobs.
        if (ProModeObject.editBezierActive) {

            double px = 0, py = 0;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // check for contact with bezier handles

                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                        MotorObject.Motor feedbackM = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                        if (feedbackM.showAdvancedGraph && !feedbackM.isLinkedByOther) {


                            for (int j = 0; j < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                                // Only handles flagged isDrawn by the last onDraw are tested, at
                                // their stored pixel positions. Forward handles are tried before
                                // backward ones, and the first hit is marked isTouched.
                                if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFw.isDrawn) {

                                    px = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFw.x;
                                    py = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFw.y;

                                    if (Math.abs(x - px) < controlPointsTouchThreshold && Math.abs(y - py) < controlPointsTouchThreshold) { // is contact close enough to control point?

                                        // keep the scroll view from intercepting the drag
                                        scrollView.requestDisallowInterceptTouchEvent(true);

                                        feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFw.isTouched = true;

                                        return true;
                                    }
                                }

                                if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBw.isDrawn) {

                                    px = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBw.x;
                                    py = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBw.y;

                                    if (Math.abs(x - px) < controlPointsTouchThreshold && Math.abs(y - py) < controlPointsTouchThreshold) { // is contact close enough to control point?

                                        // keep the scroll view from intercepting the drag
                                        scrollView.requestDisallowInterceptTouchEvent(true);

                                        feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBw.isTouched = true;

                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    // A press that misses breaks out of the switch and still returns true at the
                    // end of the method.
                    break;
                case MotionEvent.ACTION_MOVE:

                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                        MotorObject.Motor feedbackM = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                        for (int j = 0; j < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                            if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFw.isTouched) {

                                // A dragged forward handle takes its time from x but is never
                                // earlier than its keyframe's time. With linkBezierHandles, the
                                // same keyframe's backward handle, unless this is the first
                                // keyframe, is mirrored through the keyframe: a keyframe at 5 s
                                // with the forward handle at 7 s puts the backward handle at 3 s.
                                // Y follows the finger unless vertically locked, mirrored the same
                                // way.
                                feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX = (x - offsetHorizontal) / scaleOneTimeUnit;

                                if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX < feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time) {
                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time;
                                }

                                if (ProModeObject.linkBezierHandles) {

                                    float fwDifference = (float) (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time);

                                    if (j > 0) {// exclude first keyframe
                                        feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time - fwDifference;
                                    }
                                }

                                if (!ProModeObject.lockBezierHandlesVertical) {

                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY = (zeroLineLocation - y) / scaleOneDistanceUnit;

                                    if (ProModeObject.linkBezierHandles) {

                                        float fwDifference = (float) (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position);

                                        if (j > 0) {// exclude first keyframe
                                            feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position - fwDifference;
                                        }
                                    }
                                }

                            } else if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBw.isTouched) {

                                // A backward handle works the other way round. Its time is capped
                                // at its keyframe's time and, when linked, the forward handle is
                                // mirrored; a backward handle at 3 s on a keyframe at 5 s puts the
                                // forward one at 7 s.
                                feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX = (x - offsetHorizontal) / scaleOneTimeUnit;

                                if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX > feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time) {
                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time;
                                }

                                if (ProModeObject.linkBezierHandles) {

                                    float bwDifference = (float) (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time);

                                    if (j > 0) { // exclude first point
                                        feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).time - bwDifference;
                                    }
                                }


                                if (!ProModeObject.lockBezierHandlesVertical) {

                                    feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY = (zeroLineLocation - y) / scaleOneDistanceUnit;

                                    if (ProModeObject.linkBezierHandles) {

                                        float bwDifference = (float) (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY - feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position);

                                        if (j > 0) { // exclude first key frame
                                            feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY = feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j).position - bwDifference;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    this.postInvalidate();
                    velocityGraph.postInvalidate();
                    return true;
                case MotionEvent.ACTION_UP:

                    // Release sends, for each keyframe with a touched handle, the forward handle's
                    // time as a frame count (X * fps) and its Y, then the backward handle's time
                    // and Y, with 200 ms pauses between writes. With linked handles, a touch on
                    // either handle of a keyframe after the first sends both, because the
                    // mirroring changed both.
                    scrollView.requestDisallowInterceptTouchEvent(false);

                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                        MotorObject.Motor feedbackM = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                        // j is one-based in this loop, so the packed id uses j * 10 directly and
                        // the list is read at index j - 1.
                        for (int j = 1; j <= feedbackM.keyframesList[ProModeObject.multilapseSlotActive].size(); j++) {

                            if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointFw.isTouched || (ProModeObject.linkBezierHandles && j > 1 && feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointBw.isTouched)) {

                                try {
                                    // These handle messages always carry 0 as their first field,
                                    // where the keyframe messages carry getBoxNumber().
                                    Bluetooth.mDataMDLP.setValue("<0,XFX,2," + (Integer.parseInt(feedbackM.getMotorNumber()) * 1000 + j * 10 + ProModeObject.multilapseSlotActive) + "," + (int) (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointFwX * ProModeObject.fps) + ">");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,XFY,2," + (Integer.parseInt(feedbackM.getMotorNumber()) * 1000 + j * 10 + ProModeObject.multilapseSlotActive) + "," + (int) feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointFwY + ">");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (ProModeObject.linkBezierHandles && j > 1) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointBw.isTouched || (ProModeObject.linkBezierHandles && j > 1 && feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointFw.isTouched)) {

                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,XBX,2," + (Integer.parseInt(feedbackM.getMotorNumber()) * 1000 + j * 10 + ProModeObject.multilapseSlotActive) + "," + (int) (feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointBwX * ProModeObject.fps) + ">");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,XBY,2," + (Integer.parseInt(feedbackM.getMotorNumber()) * 1000 + j * 10 + ProModeObject.multilapseSlotActive) + "," + (int) feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointBwY + ">");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Both touched flags are cleared on every keyframe before saving,
                            // which ends the drag.
                            feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointFw.isTouched = false;
                            feedbackM.keyframesList[ProModeObject.multilapseSlotActive].get(j - 1).controlPointBw.isTouched = false;
                        }
                    }
                    // Unlike the keyframe edit release, this path saves without invalidating
                    // either graph here.
                    ProMode.backupRestoreKeyframes(true, true);
                    return true;

                default:
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    return false;
            }
        }
        // Reached by marker-tap releases and other actions, by Bezier presses that miss, and when
        // no mode matches; the event is reported as handled.
        return true;
    }


    /**
     * Builds a dialog with digit pickers for the keyframe's position and time. Set writes the
     * values back, rebuilds the handles from the offset fields, sends position and time to the
     * device and saves. The caller must have captured those offsets for this keyframe. Delete
     * opens the confirmation, and Cancel closes.
     */
    void showEditKeyframeDialog(final MotorObject.Motor element, final int keyframe) {

        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) getContext());
        // setCancelable(false) means only the three buttons can close the dialog.
        builder.setCancelable(false);
        builder.setTitle(getContext().getResources().getString(R.string.keyframe_update) + " " + (keyframe + 1) + " - " + element.getName());

        LinearLayout LLParamsFull = new LinearLayout((Activity) getContext());
        LinearLayout.LayoutParams LParamsFull = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LParamsFull.gravity = Gravity.CENTER;

        LLParamsFull.setOrientation(LinearLayout.VERTICAL);
        LLParamsFull.setLayoutParams(LParamsFull);
        LLParamsFull.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView((Activity) getContext());
        LinearLayout.LayoutParams LParamsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LParamsText.topMargin = Utils.pxFromDp((Activity) getContext(),20);
        textView.setLayoutParams(LParamsText);
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);

        // Any units value other than 0 gets the degree label, while the dot between digits below
        // is added only for units 1.
        String motorXPosition = "Position [mm]";
        if (element.getUnits() != 0) {
            motorXPosition = "Position " + getContext().getResources().getString(R.string.units_degrees_brackets);
        }
        textView.setText(motorXPosition);

        LLParamsFull.addView(textView);

        LinearLayout LLParamsNumbers1 = new LinearLayout((Activity) getContext());

        LLParamsNumbers1.setOrientation(LinearLayout.HORIZONTAL);
        LLParamsNumbers1.setLayoutParams(LParamsFull);
        LLParamsNumbers1.setGravity(Gravity.CENTER_VERTICAL);

        // Every picker gets a fixed 44 dp width so the digit columns line up.
        LinearLayout.LayoutParams numberPickerParams = new LinearLayout.LayoutParams(Utils.pxFromDp((Activity) getContext(),44), ViewGroup.LayoutParams.WRAP_CONTENT);

        // origin position picker
        final NumberPicker motorPosition = new NumberPicker((Activity) getContext());
        final NumberPicker motorPosition2 = new NumberPicker((Activity) getContext());
        final NumberPicker motorPosition3 = new NumberPicker((Activity) getContext());
        final NumberPicker motorPosition4 = new NumberPicker((Activity) getContext());
        final NumberPicker motorPosition5 = new NumberPicker((Activity) getContext());
        final NumberPicker motorPosition6 = new NumberPicker((Activity) getContext());

        // The position is split into a sign picker (0 for "+", 1 for "-") and five digit pickers
        // of its absolute value, from ten-thousands down to ones, cut to whole units. Example:
        // -1234 gives "-", 0, 1, 2, 3, 4. For units 1 a dot before the last digit shows it as
        // 123.4, matching the graph's tenths display.
        double motorPositionXValue = element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).position;

        //position sign slider

        motorPosition.setMaxValue(1);
        motorPosition.setMinValue(0);

        String[] listArray = {"+", "-"};
        motorPosition.setDisplayedValues(listArray);
        if (motorPositionXValue < 0) {
            motorPosition.setValue(1);
        } else {
            motorPosition.setValue(0);
        }

        motorPosition.setLayoutParams(numberPickerParams);
        LLParamsNumbers1.addView(motorPosition);

        //position number pickers
        if (motorPositionXValue < 0) {
            motorPositionXValue = motorPositionXValue * -1;
        }

        motorPosition2.setMaxValue(9);
        motorPosition2.setMinValue(0);
        motorPosition2.setLayoutParams(numberPickerParams);
        // Only the lowest five digits are shown, so a value of 100000 or more would appear
        // wrapped.
        motorPosition2.setValue((int) ((motorPositionXValue / 10000) % 10));
        LLParamsNumbers1.addView(motorPosition2);

        motorPosition3.setMaxValue(9);
        motorPosition3.setMinValue(0);
        motorPosition3.setLayoutParams(numberPickerParams);
        motorPosition3.setValue((int) ((motorPositionXValue / 1000) % 10));
        LLParamsNumbers1.addView(motorPosition3);

        motorPosition4.setMaxValue(9);
        motorPosition4.setMinValue(0);
        motorPosition4.setLayoutParams(numberPickerParams);
        motorPosition4.setValue((int) ((motorPositionXValue / 100) % 10));
        LLParamsNumbers1.addView(motorPosition4);

        motorPosition5.setMaxValue(9);
        motorPosition5.setMinValue(0);
        motorPosition5.setLayoutParams(numberPickerParams);
        motorPosition5.setValue((int) ((motorPositionXValue / 10) % 10));
        LLParamsNumbers1.addView(motorPosition5);

        if (element.getUnits() == 1) {

            TextView dot = new TextView((Activity) getContext());
            dot.setTextSize(20);
            dot.setGravity(Gravity.CENTER_VERTICAL);
            dot.setText(".");
            dot.setPadding(20, 0, 20, 0);
            LinearLayout.LayoutParams LParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LParams.gravity = Gravity.CENTER_VERTICAL;
            dot.setLayoutParams(LParams);
            LLParamsNumbers1.addView(dot);


        }

        motorPosition6.setMaxValue(9);
        motorPosition6.setMinValue(0);
        motorPosition6.setLayoutParams(numberPickerParams);
        motorPosition6.setValue((int) (motorPositionXValue % 10));
        LLParamsNumbers1.addView(motorPosition6);

        LLParamsFull.addView(LLParamsNumbers1);


        // Time

        TextView textView3 = new TextView((Activity) getContext());
        LinearLayout.LayoutParams LParamsText2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LParamsText2.topMargin = Utils.pxFromDp((Activity) getContext(),20);
        textView3.setLayoutParams(LParamsText2);
        textView3.setTextSize(14);
        textView3.setGravity(Gravity.CENTER);
        // In recording mode the time label switches to frames, matching how the pickers are filled
        // below.
        if (ProModeObject.recordingMode) {
            textView3.setText(getContext().getResources().getString(R.string.frames));
        } else {
            textView3.setText(getContext().getResources().getString(R.string.time_s));
        }


        LLParamsFull.addView(textView3);


        LinearLayout LLParamsNumbers3 = new LinearLayout((Activity) getContext());
        LLParamsNumbers3.setOrientation(LinearLayout.HORIZONTAL);
        LLParamsNumbers3.setLayoutParams(LParamsFull);
        LLParamsNumbers3.setGravity(Gravity.CENTER_VERTICAL);


        // time picker

        final NumberPicker keyframeTimeSelect = new NumberPicker((Activity) getContext());
        final NumberPicker keyframeTimeSelect2 = new NumberPicker((Activity) getContext());
        final NumberPicker keyframeTimeSelect3 = new NumberPicker((Activity) getContext());
        final NumberPicker keyframeTimeSelect4 = new NumberPicker((Activity) getContext());
        final NumberPicker keyframeTimeSelect5 = new NumberPicker((Activity) getContext());
        final NumberPicker keyframeTimeSelect6 = new NumberPicker((Activity) getContext());


        // The time pickers hold five whole digits and one tenths digit of timeValue. Normally
        // timeValue is seconds: 12.5 s gives 0, 0, 0, 1, 2 and tenths 5, read as 00012.5. In
        // recording mode timeValue is time * fps / 10 and the dot is left out, so all six digits
        // read as a frame count: 4 s at 25 fps gives 10, shown as 000100.
        double timeValue = element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).time;
        if (ProModeObject.recordingMode) {
            timeValue = (element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).time / 10.0) * ProModeObject.fps;
        }

        // Number pickers
        keyframeTimeSelect.setMaxValue(9);
        keyframeTimeSelect.setMinValue(0);
        // The cast applies before the division, so each whole digit comes from integer division of
        // the cut value. Only the tenths picker uses timeValue * 10.
        keyframeTimeSelect.setValue((int) timeValue / (10000));
        keyframeTimeSelect.setLayoutParams(numberPickerParams);

        LLParamsNumbers3.addView(keyframeTimeSelect);

        keyframeTimeSelect2.setMaxValue(9);
        keyframeTimeSelect2.setMinValue(0);
        keyframeTimeSelect2.setValue((int) timeValue / (1000) % 10);
        keyframeTimeSelect2.setLayoutParams(numberPickerParams);

        LLParamsNumbers3.addView(keyframeTimeSelect2);


        keyframeTimeSelect3.setMaxValue(9);
        keyframeTimeSelect3.setMinValue(0);
        keyframeTimeSelect3.setValue((int) timeValue / (100) % 10);
        keyframeTimeSelect3.setLayoutParams(numberPickerParams);
        LLParamsNumbers3.addView(keyframeTimeSelect3);


        keyframeTimeSelect4.setMaxValue(9);
        keyframeTimeSelect4.setMinValue(0);
        keyframeTimeSelect4.setValue((int) timeValue / (10) % 10);
        keyframeTimeSelect4.setLayoutParams(numberPickerParams);

        LLParamsNumbers3.addView(keyframeTimeSelect4);

        keyframeTimeSelect5.setMaxValue(9);
        keyframeTimeSelect5.setMinValue(0);
        keyframeTimeSelect5.setValue((int) timeValue / (1) % 10);
        keyframeTimeSelect5.setLayoutParams(numberPickerParams);
        LLParamsNumbers3.addView(keyframeTimeSelect5);

        TextView dot2 = new TextView((Activity) getContext());
        dot2.setTextSize(20);
        dot2.setGravity(Gravity.CENTER_VERTICAL);
        dot2.setText(".");
        dot2.setPadding(20, 0, 20, 0);
        LinearLayout.LayoutParams LParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LParams2.gravity = Gravity.CENTER_VERTICAL;
        dot2.setLayoutParams(LParams2);
        // The dot is shown only outside recording mode, where the last picker holds tenths of a
        // second.
        if (!ProModeObject.recordingMode) {
            LLParamsNumbers3.addView(dot2);
        }

        keyframeTimeSelect6.setMaxValue(9);
        keyframeTimeSelect6.setMinValue(0);
        keyframeTimeSelect6.setValue((int) (timeValue * 10) % 10);
        keyframeTimeSelect6.setLayoutParams(numberPickerParams);

        LLParamsNumbers3.addView(keyframeTimeSelect6);


        LLParamsFull.addView(LLParamsNumbers3);

        builder.setView(LLParamsFull);

        // apply the new position and time
        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener()

        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Rebuilds the position from the digits and applies the sign. -1234 comes back
                // exactly, but any fraction in the original position is lost.
                double selectedPosition = motorPosition2.getValue() * 10000 + motorPosition3.getValue() * 1000 + motorPosition4.getValue() * 100 + motorPosition5.getValue() * 10 + motorPosition6.getValue();
                if (motorPosition.getValue() != 0) {
                    selectedPosition = selectedPosition * -1;
                }

                element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).position = selectedPosition;

                // Puts timeValue back together from the pickers. In recording mode, 10 * value /
                // fps turns it back into seconds (10 at 25 fps gives 4 s); otherwise multiplying
                // and dividing by ten leaves the seconds unchanged.
                double selectedTime = keyframeTimeSelect.getValue() * 10000 + keyframeTimeSelect2.getValue() * 1000 + keyframeTimeSelect3.getValue() * 100 + keyframeTimeSelect4.getValue() * 10 + keyframeTimeSelect5.getValue() + (double) keyframeTimeSelect6.getValue() / 10;
                if (ProModeObject.recordingMode) {
                    selectedTime = (10.0 * selectedTime) / ProModeObject.fps;
                } else {
                    selectedTime = (10.0 * selectedTime) / 10.0;
                }

                element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).time = selectedTime;

                // The handles move with the keyframe by adding back the offset fields captured
                // when it was picked. Those fields are shared, so they must belong to this
                // keyframe.
                element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).controlPointFwY = element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).position + offsetYFw;
                element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).controlPointBwY = element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).position + offsetYBw;

                element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).controlPointBwX = element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).time + offsetXBw;
                element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).controlPointFwX = element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).time + offsetXFw;


                // Sends the new position, and the time as a frame count, with the same packed id
                // as the drag release. The 300 ms pauses run on the UI thread that calls onClick.
                try {
                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",XUP,2," + ((Integer.parseInt(element.getMotorNumber()) * 1000 + (keyframe + 1) * 10 + ProModeObject.multilapseSlotActive)) + "," + (int) element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).position + ">");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                try {
                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",XTI,2," + ((Integer.parseInt(element.getMotorNumber()) * 1000 + (keyframe + 1) * 10 + ProModeObject.multilapseSlotActive)) + "," + (int) (element.keyframesList[ProModeObject.multilapseSlotActive].get(keyframe).time * ProModeObject.fps) + ">");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // Saves, then redraws both graphs once the device messages are sent.
                ProMode.backupRestoreKeyframes(true, true);

                postInvalidate();
                velocityGraph.postInvalidate();
            }
        });

        // open the delete dialog
        builder.setNeutralButton(R.string.delete_text, new DialogInterface.OnClickListener()

        {
            // Delete hands over to the confirmation dialog. Its Cancel reopens a fresh edit dialog
            // for the same keyframe unless delete mode is active.
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showDeleteKeyframeDialog(element, keyframe);
            }
        });


        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener()

        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Shows a keyframe delete confirmation with the same title, message and buttons as
     * showDeleteKeyframeDialog, and its Delete button removes the keyframe the same way.
     */
    void showResetCotrolpointDialog(final MotorObject.Motor element, final int keyframe) {

        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) getContext());
        builder.setCancelable(false);
        builder.setTitle(getContext().getResources().getString(R.string.keyframe_delete_2) + ": " + "KF " + (keyframe + 1) + " - " + element.getName());

        String message = getContext().getResources().getString(R.string.keyframe_delete_ask) + " " + (keyframe + 1) + " " + getContext().getResources().getString(R.string.keyframe_delete_ask_of_motor) + " " + element.getName() + " ?";
        builder.setMessage(message);

        // delete the keyframe
        builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener()

        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Removing by index shifts later keyframes down by one, so their one-based numbers
                // in later device messages also drop by one.
                element.keyframesList[ProModeObject.multilapseSlotActive].remove(keyframe);
                try {
                    // The delete message carries motor number, one-based keyframe and slot + 1,
                    // unlike the packed ids, which add the slot unchanged.
                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",XDK,3," + element.getMotorNumber() + "," + (keyframe + 1) + "," + (ProModeObject.multilapseSlotActive + 1) + ">");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ProMode.backupRestoreKeyframes(true, true);
                Toast.makeText((Activity) getContext(), getContext().getResources().getString(R.string.keyframe_deleted_text), Toast.LENGTH_SHORT).show();
                ProMode.updateScreen(0);
            }
        });

        // back to the edit dialog unless in delete mode
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener()

        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                // Cancel reopens the edit dialog this confirmation came from. In delete mode,
                // where the dialog opens straight from a tap, it just closes.
                if (!ProModeObject.deleteKeyframesActive) {
                    showEditKeyframeDialog(element, keyframe);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks before removing the keyframe at index keyframe in the active slot. It is opened from a
     * tap in delete mode or from the edit dialog's Delete button.
     */
    void showDeleteKeyframeDialog(final MotorObject.Motor element, final int keyframe) {

        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) getContext());
        builder.setCancelable(false);
        builder.setTitle(getContext().getResources().getString(R.string.keyframe_delete_2) + ": " + "KF " + (keyframe + 1) + " - " + element.getName());

        String message = getContext().getResources().getString(R.string.keyframe_delete_ask) + " " + (keyframe + 1) + " " + getContext().getResources().getString(R.string.keyframe_delete_ask_of_motor) + " " + element.getName() + " ?";
        builder.setMessage(message);

        // delete the keyframe
        builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener()

        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The index is fixed when the dialog opens and is used as it stands, so the list
                // must not change between showing and confirming, or a different keyframe is
                // removed.
                element.keyframesList[ProModeObject.multilapseSlotActive].remove(keyframe);
                try {
                    // Same message layout as the other delete dialog: box number, motor number,
                    // one-based keyframe, then the slot plus one.
                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",XDK,3," + element.getMotorNumber() + "," + (keyframe + 1) + "," + (ProModeObject.multilapseSlotActive + 1) + ">");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Saves after the removal, then shows a short toast and asks ProMode to update the
                // screen.
                ProMode.backupRestoreKeyframes(true, true);
                Toast.makeText((Activity) getContext(), getContext().getResources().getString(R.string.keyframe_deleted_text), Toast.LENGTH_SHORT).show();
                ProMode.updateScreen(0);
            }
        });

        // back to the edit dialog unless in delete mode
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener()

        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                if (!ProModeObject.deleteKeyframesActive) {
                    showEditKeyframeDialog(element, keyframe);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
