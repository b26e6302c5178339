/*
 * Draws timelapse motion curves for each enabled motor on one shared static chart. The user can
 * switch between position, velocity and acceleration views, a zoomable detail style and a
 * landscape screen. onStart looks up the views through the host activity, wires the radio group,
 * both buttons and the chart's gesture callbacks, then re-checks the radio button for the stored
 * chart type. invalidateGraph calls initMotionGraph before setDataMotionGraph, because the first
 * resets the compact style and replaces the static dataSets list that the second appends to.
 * Keyframes, chart type and motor settings come from the static TimelapseObject and MotorObject
 * state, so each redraw reflects their current values.
 */
package com.zalvizo.pinemotion;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.ArrayList;

import static com.zalvizo.pinemotion.MotorObject.MOTORS_MAP;

/**
 * Keeps its chart, buttons and mode flags in static fields, so invalidateGraph and the graph
 * builders can be called without an instance, and all instances share one set of values.
 */
public class TimelapseGraphFragment extends Fragment implements OnChartGestureListener {

    /**
     * Line sets appended by setDataMotionGraph; initMotionGraph swaps in a new empty list before
     * each rebuild.
     */
    public static ArrayList<ILineDataSet> dataSets;
    public static LineChart chart;
    public static LineData data;
    public static ImageView detailButton;
    public static ImageView fullscreenButton;
    /**
     * True while the chart is in the zoomable, gridded detail style. The detail button and the
     * double-tap callback share it, so either one toggles the same mode.
     */
    public static boolean detailView = false;
    /**
     * Static, so it survives the switch to the landscape screen; when true, the fullscreen button
     * goes back instead of opening another landscape screen.
     */
    public static boolean fullscreenView = false;
    public static RadioGroup radioGroup;
    /**
     * True only between onStart and onStop of an instance.
     */
    static boolean isActive = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No views are looked up here; onStart finds them through the host activity.
        return inflater.inflate(R.layout.timelapse_graph_fragment, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        isActive = true;

        //Graph
        chart = getActivity().findViewById(R.id.graph_timelapse);
        // These views are found through the activity rather than this fragment's view, so their
        // ids must be in the activity's hierarchy by the time onStart runs.
        fullscreenButton = getActivity().findViewById(R.id.graph_timelapse_fullscreen_button);
        detailButton = getActivity().findViewById(R.id.graph_timelapse_detail_button);
        radioGroup = getActivity().findViewById(R.id.graph_radiogroup);
        // Detached first so the check below cannot fire a listener left from an earlier onStart
        // and redraw too early.
        radioGroup.setOnCheckedChangeListener(null);
        // Resetting to position makes the later re-check of velocity or acceleration a real
        // change, so the new listener fires and redraws.
        radioGroup.check(R.id.position);

        // A chart type needs at least one segment, so the selector is hidden when there are fewer
        // than two keyframes.
        if (TimelapseObject.TLKeyFrames_LIST.size() < 2) {
            radioGroup.setVisibility(View.GONE);
        } else {
            radioGroup.setVisibility(View.VISIBLE);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Guarded again because programmatic check calls reach this listener even while
                // the group is hidden.
                if (TimelapseObject.TLKeyFrames_LIST.size() > 1) {
                    // The values 1, 2 and 3 select the position, velocity and acceleration
                    // formulas in setDataMotionGraph.
                    switch (checkedId) {
                        case R.id.position:
                            TimelapseObject.chart_type = 1;
                            break;
                        case R.id.velocity:
                            TimelapseObject.chart_type = 2;
                            break;
                        case R.id.acceleration:
                            TimelapseObject.chart_type = 3;
                            break;
                    }
                    // The redraw restores the compact style and fitScreen drops any zoom, so the
                    // detail flag is cleared to match; otherwise the next detail toggle would take
                    // the reset path first.
                    detailView = false;
                    chart.fitScreen();
                    invalidateGraph();
                }
            }
        });

        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press enables drag, scale and pinch and shows dashed grids with white
                // labels; the second press rebuilds the compact chart.
                if (!detailView) {
                    chart.setDragEnabled(true);
                    chart.setScaleEnabled(true);
                    chart.setPinchZoom(true);
                    // Double tap must not zoom, because onChartDoubleTapped uses it to toggle this
                    // same mode.
                    chart.setDoubleTapToZoomEnabled(false);

                    //X axis
                    XAxis xAxis = chart.getXAxis();
                    xAxis.setDrawGridLines(true);
                    xAxis.setDrawAxisLine(false);
                    xAxis.enableGridDashedLine(10f, 10f, 0f);
                    xAxis.setTextColor(Color.WHITE);
                    // Labels sit inside the top edge here, while the double-tap path places them
                    // at TOP.
                    xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
                    xAxis.setDrawLabels(true);

                    //Y axis
                    YAxis leftAxis = chart.getAxisLeft();
                    leftAxis.setDrawGridLines(true);
                    leftAxis.setDrawAxisLine(true);
                    leftAxis.removeAllLimitLines();
                    leftAxis.enableGridDashedLine(10f, 10f, 0f);
                    leftAxis.setDrawZeroLine(true);
                    leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
                    leftAxis.setTextColor(Color.WHITE);
                    leftAxis.setDrawLabels(true);

                    // Only the styling changes; the plotted data stays as it is.
                    chart.invalidate();
                    detailView = true;
                } else {
                    // initMotionGraph removes interaction and labels and replaces dataSets, so the
                    // data is rebuilt afterwards. With one keyframe or none, only the style is
                    // reset and the chart keeps its previous data.
                    initMotionGraph(chart);
                    if (TimelapseObject.getCount() > 1) setDataMotionGraph(chart, TimelapseObject.chart_type);
                    // Clears any zoom or pan left over from detail mode.
                    chart.fitScreen();
                    chart.invalidate();
                    detailView = false;
                }
            }
        });

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fullscreenView) {
                    fullscreenView = true;
                    // The intent is built from the Timelapse activity's static context, not from
                    // this fragment's activity.
                    Intent intent = new Intent(Timelapse.context, TimelapseGraphLandscape.class);
                    startActivity(intent);
                } else {
                    fullscreenView = false;
                    // Closes the current screen through the host activity's back handling.
                    getActivity().onBackPressed();
                }
            }
        });
        // Routes chart gestures to the callbacks below, of which only double tap does anything.
        chart.setOnChartGestureListener(this);

        //Select appropriate radio button
        if (TimelapseObject.TLKeyFrames_LIST.size() > 1 && TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
            // Checking velocity or acceleration changes the selection away from position, so the
            // listener redraws. Checking position again does not fire the listener, since that
            // button is already checked.
            if (TimelapseObject.chart_type == 1) {
                radioGroup.check(R.id.position);
            } else if (TimelapseObject.chart_type == 2) {
                radioGroup.check(R.id.velocity);
            } else {
                radioGroup.check(R.id.acceleration);
            }
        }

    }

    /**
     * Puts the chart in its compact style: no description, gestures, grid, labels, axis lines,
     * right axis, legend or highlighting, keeping only the left axis zero line. It also gives
     * dataSets a new empty list, so the next setDataMotionGraph starts from no sets. The chart's
     * current data object is left alone.
     */
    public static void initMotionGraph(LineChart chart) {

        chart.getDescription().setEnabled(false);

        //Gesture settings
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setNoDataTextColor(Color.WHITE);
        chart.setPinchZoom(false);
        chart.setBackgroundColor(Color.TRANSPARENT);

        //X axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawAxisLine(false);

        //Left axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.removeAllLimitLines();
        leftAxis.setDrawZeroLine(true);
        leftAxis.setDrawLimitLinesBehindData(true);

        //Right axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        dataSets = new ArrayList<>();

    }

    /**
     * Sets one LineData holding a curve set and a keypoint set for each enabled motor. type 1
     * plots position, 2 velocity and any other value acceleration. Each segment is sampled using
     * the motor's ease mode and its ease-in and ease-out percentages. Expects at least two
     * keyframes, and initMotionGraph must run first because sets are appended to the static
     * dataSets list.
     */
    public static void setDataMotionGraph(LineChart chart, int type) {

        //setup stepping
        double timeTotal = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - 1).time - TimelapseObject.TLKeyFrames_LIST.get(0).time;
        // Frames spanned by the whole timeline. It is used as the sample step in hundredths of a
        // frame, so each segment gets samples in proportion to its share. A 200-frame timeline
        // gives a step of 200, which is 2 frames, or about 100 samples overall.
        double framesTotal = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - 1).frame - TimelapseObject.TLKeyFrames_LIST.get(0).frame;
        double step = framesTotal / 1;

        //Loop through twice, once for data, once for keypoints
        for (int motorCounter = 0; motorCounter < MOTORS_MAP.size() * 2; motorCounter++) {

            // Passes 0 to N-1 build the curve sets and passes N to 2N-1 build the keypoint sets. m
            // maps both back to the same motor, whose key in MOTORS_MAP is m + 1 as a string.
            int m = motorCounter % MOTORS_MAP.size();

            // A disabled motor gets neither a curve nor a keypoint set.
            if (MOTORS_MAP.get(Integer.toString(m + 1)).getState()) {

                //Initialize new entry
                ArrayList<Entry> entries = new ArrayList<>();

                //Get calculation variables
                int easeIn = MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getTimelapseEaseIn();
                // Ease-in and ease-out are percentages of each segment's distance spent speeding
                // up and slowing down.
                int easeOut = MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getTimelapseEaseOut();
                // Key of this motor in each keyframe's positions and is_static maps: box number, a
                // dot, then motor number.
                String currentPos = MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getBoxNumber() + "." + MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getMotorNumber();
                // 1-based index of the keyframe where the current segment starts. Keyframes
                // skipped by the is_static check leave it unchanged, so the next segment spans
                // across them.
                int prevKF = 1;

                // Keyframe numbers are 1-based, hence the - 1 on every list index.
                for (int keyFrame = 2; keyFrame <= TimelapseObject.getCount(); keyFrame = keyFrame + 1) {

                    //Only calculate on - SEGMENT
                    if (TimelapseObject.TLKeyFrames_LIST.get(keyFrame - 1).is_static.get(currentPos)) {
                        // A segment runs from prevKF to this keyframe.
                        int currentKF = keyFrame;

                        //Setup calculations
                        double totalDistance = TimelapseObject.TLKeyFrames_LIST.get(currentKF - 1).positions.get(currentPos) -
                                TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos);

                        // Duration is counted in frames, so velocity comes out per frame and
                        // acceleration per frame squared.
                        double totalTime = TimelapseObject.TLKeyFrames_LIST.get(currentKF - 1).frame -
                                TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).frame;

                        // These carry the sign of totalDistance, so a backward move gives negative
                        // distances and a negative vMax.
                        double easeInDist = totalDistance * easeIn / 100;
                        double easeOutDist = totalDistance * easeOut / 100;

                        // Each ease phase covers its distance at an average of vMax/2, so it takes
                        // twice as long as at full speed. Example: distance 1000, ease 20 and 20,
                        // 100 frames gives easeInDist 200 and vMax (400 + 400 + 600) / 100 = 14.
                        // Then tIn = tOut ≈ 28.57 and tSteady ≈ 42.86.
                        double vMax = (2 * easeInDist + 2 * easeOutDist + (totalDistance - easeInDist - easeOutDist)) / totalTime;

                        double tIn;
                        double tOut;
                        double tSteady;

                        if (vMax != 0) {
                            // Time for an ease phase is its distance divided by its average speed
                            // of vMax/2.
                            tIn = 2 * easeInDist / vMax;
                            tOut = 2 * easeOutDist / vMax;
                            tSteady = totalTime - tIn - tOut;
                        } else {
                            // vMax is zero when totalDistance is zero; the curve is then flat and
                            // the whole segment counts as steady.
                            tIn = 0;
                            tOut = 0;
                            tSteady = totalTime;
                        }

                        // stepCounter counts hundredths of a frame from the segment start up to
                        // and including its end. With a step of 200, a 50-frame segment is sampled
                        // at 0, 200, …, 5000, which is 26 points.
                        for (double stepCounter = 0; stepCounter <= (TimelapseObject.TLKeyFrames_LIST.get(currentKF - 1).frame - TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).frame) * 100; stepCounter = stepCounter + step) {
                            //Setup x value
                            double timeCurrent = stepCounter / 100;
                            // X is the absolute frame number; the double goes through its string
                            // form to become a float.
                            float xValue = Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).frame + timeCurrent));
                            float yValue;

                            //Y value for POSITION chart
                            if (type == 1) {
                                // Ramp uses constant acceleration vMax/tIn during ease-in, so
                                // position grows as a·t²/2 and reaches easeInDist exactly at tIn,
                                // where the steady branch takes over.
                                if (MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getEase() == 0) { //Ramp
                                    if (stepCounter < tIn * 100) {
                                        yValue = Float.valueOf(Double.toString((vMax / tIn * Math.pow(timeCurrent, 2) / 2) + TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos)));
                                    } else if (stepCounter > (totalTime - tOut) * 100) {
                                        // Slowing down mirrors ease-in, measured back from the end
                                        // keyframe's position so the curve lands on that position.
                                        yValue = Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(currentKF - 1).positions.get(currentPos) - (vMax / tOut * Math.pow(totalTime - timeCurrent, 2) / 2)));
                                    } else {
                                        // Cruising at vMax after the ease-in distance has been
                                        // covered.
                                        yValue = Float.valueOf(Double.toString(easeInDist + (timeCurrent - tIn) * vMax + TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos)));
                                    }
                                } else if (MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getEase() == 1) { //S curve
                                    // S curve splits each ease phase in half: acceleration rises
                                    // linearly, then falls. Velocity is vMax/2 at tIn/2 and vMax
                                    // at tIn, and the cubic position pieces meet at each boundary;
                                    // at tIn the second piece gives vMax·tIn − easeInDist =
                                    // easeInDist.
                                    if (stepCounter < tIn / 2 * 100) {
                                        yValue = Float.valueOf(Double.toString(vMax * 2 * Math.pow(timeCurrent, 3) / (3 * Math.pow(tIn, 2)) + TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos))).floatValue();
                                    } else if (stepCounter < tIn * 100) {
                                        yValue = Float.valueOf(Double.toString(vMax * timeCurrent - vMax * 2 * Math.pow((timeCurrent - tIn), 3) / (3 * Math.pow(tIn, 2)) - easeInDist + TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos))).floatValue();
                                    } else if (stepCounter > (totalTime - tOut) * 100 && stepCounter <= (totalTime - tOut / 2) * 100) {
                                        // Time is measured from the end of cruising, tIn +
                                        // tSteady, mirroring the ease-in pieces.
                                        yValue = Float.valueOf(Double.toString(vMax * timeCurrent - vMax * 2 * Math.pow((timeCurrent - tIn - tSteady), 3) / (3 * Math.pow(tOut, 2)) + TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos) - easeInDist)).floatValue();
                                    } else if (stepCounter > (totalTime - tOut / 2) * 100) {
                                        yValue = Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(currentKF - 1).positions.get(currentPos) - (2 * vMax * Math.pow((totalTime - timeCurrent), 3) / (3 * Math.pow(tOut, 2))))).floatValue();
                                    } else {
                                        yValue = Float.valueOf(Double.toString(easeInDist + (timeCurrent - tIn) * vMax + TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos))).floatValue();
                                    }
                                } else { //Sine curve
                                    // Any ease value other than 0 or 1 uses this curve. Velocity
                                    // follows (3t² − 2t³)·vMax with t normalised to the phase, and
                                    // position is its integral (t³ − t⁴/2)·vMax·tIn, which equals
                                    // easeInDist at t = 1.
                                    if (stepCounter < tIn * 100) {
                                        double t = timeCurrent / tIn;
                                        yValue = Float.valueOf(Double.toString((-0.5 * Math.pow(t, 4) + Math.pow(t, 3)) * (vMax * tIn) + TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos)));
                                    } else if (stepCounter > (totalTime - tOut) * 100) {
                                        double a = TimelapseObject.TLKeyFrames_LIST.get(currentKF - 1).positions.get(currentPos);
                                        double t = (totalTime - timeCurrent) / tOut;
                                        yValue = Float.valueOf(Double.toString(a - (-0.5 * Math.pow(t, 4) + 1 * Math.pow(t, 3)) * (vMax * tOut)));
                                    } else {
                                        yValue = Float.valueOf(Double.toString(easeInDist + (timeCurrent - tIn) * vMax + TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos)));
                                    }
                                }
                            }
                            //Y value for VELOCITY chart
                            else if (type == 2) {
                                // Ramp velocity rises linearly to vMax over tIn, stays there, then
                                // falls linearly to zero at the segment end.
                                if (MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getEase() == 0) { //Ramp
                                    if (stepCounter < tIn * 100) {
                                        yValue = Float.valueOf(Double.toString(vMax / tIn * timeCurrent)).floatValue();
                                    } else if (stepCounter > (totalTime - tOut) * 100) {
                                        yValue = Float.valueOf(Double.toString(vMax / tOut * (totalTime - timeCurrent))).floatValue();
                                    } else {
                                        yValue = Float.valueOf(Double.toString(vMax)).floatValue();
                                    }
                                } else if (MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getEase() == 1) { //S curve
                                    if (stepCounter < tIn / 2 * 100) {
                                        yValue = Float.valueOf(Double.toString(vMax * 2 * Math.pow(timeCurrent, 2) / Math.pow(tIn, 2)));
                                    } else if (stepCounter < tIn * 100) {
                                        // Mirror of the first half: velocity closes in on vMax as
                                        // time approaches tIn.
                                        yValue = Float.valueOf(Double.toString(vMax - vMax * 2 * Math.pow((timeCurrent - tIn), 2) / Math.pow(tIn, 2))).floatValue();
                                    } else if (stepCounter > (totalTime - tOut) * 100 && stepCounter <= (totalTime - tOut / 2) * 100) {
                                        yValue = Float.valueOf(Double.toString(vMax - vMax * 2 * Math.pow((timeCurrent - tIn - tSteady), 2) / Math.pow(tOut, 2))).floatValue();
                                    } else if (stepCounter > (totalTime - tOut / 2) * 100) {
                                        yValue = Float.valueOf(Double.toString(2 * vMax * Math.pow((totalTime - timeCurrent), 2) / Math.pow(tOut, 2))).floatValue();
                                    } else {
                                        yValue = Float.valueOf(Double.toString(vMax)).floatValue();
                                    }
                                } else { //Sine curve
                                    if (stepCounter < tIn * 100) {
                                        double t = timeCurrent / tIn;
                                        yValue = Float.valueOf(Double.toString((-2 * Math.pow(t, 3) + 3 * Math.pow(t, 2)) * vMax));
                                    } else if (stepCounter > (totalTime - tOut) * 100) {
                                        // t is the time into the ease-out phase scaled to run 0 to
                                        // 1, so the smoothstep term takes velocity from vMax down
                                        // to zero.
                                        double t = (timeCurrent - tSteady - tIn) / tOut;
                                        yValue = Float.valueOf(Double.toString(vMax - (-2 * Math.pow(t, 3) + 3 * Math.pow(t, 2)) * vMax));
                                    } else {
                                        yValue = Float.valueOf(Double.toString(vMax));
                                    }
                                }
                            }
                            //Y value for ACCELERATION chart
                            else {
                                // Ramp acceleration is constant at +vMax/tIn while easing in,
                                // −vMax/tOut while easing out, and zero while cruising.
                                if (MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getEase() == 0) { //Ramp
                                    if (stepCounter < tIn * 100) {
                                        yValue = Float.valueOf(Double.toString(vMax / tIn)).floatValue();
                                    } else if (stepCounter > (totalTime - tOut) * 100) {
                                        yValue = Float.valueOf(Double.toString(-(vMax / tOut))).floatValue();
                                    } else {
                                        yValue = Float.valueOf(Double.toString(0)).floatValue();
                                    }
                                } else if (MotorObject.MOTORS_MAP.get(Integer.toString(m + 1)).getEase() == 1) { //S curve
                                    if (stepCounter < tIn / 2 * 100) {
                                        // S curve acceleration peaks at 4·vMax·(tIn/2)/tIn² =
                                        // 2·vMax/tIn halfway through ease-in.
                                        yValue = Float.valueOf(Double.toString(4 * vMax * Math.pow(timeCurrent, 1) / Math.pow(tIn, 2))).floatValue();
                                    } else if (stepCounter < tIn * 100) {
                                        yValue = Float.valueOf(Double.toString(-4 * vMax * Math.pow((timeCurrent - tIn), 1) / Math.pow(tIn, 2))).floatValue();
                                    } else if (stepCounter > (totalTime - tOut) * 100 && stepCounter <= (totalTime - tOut / 2) * 100) {
                                        yValue = Float.valueOf(Double.toString(-4 * vMax * Math.pow((timeCurrent - tIn - tSteady), 1) / Math.pow(tOut, 2))).floatValue();
                                    } else if (stepCounter > (totalTime - tOut / 2) * 100) {
                                        yValue = Float.valueOf(Double.toString(-4 * vMax * Math.pow((totalTime - timeCurrent), 1) / Math.pow(tOut, 2))).floatValue();
                                    } else {
                                        yValue = Float.valueOf(Double.toString(0)).floatValue();
                                    }
                                } else { //Sine curve
                                    if (stepCounter < tIn * 100) {
                                        double t = timeCurrent / tIn;
                                        // Derivative of the smoothstep velocity, 6t(1 −
                                        // t)·vMax/tIn, which peaks at 1.5·vMax/tIn when t = 0.5.
                                        yValue = Float.valueOf(Double.toString((-6 * Math.pow(t, 2) + 6 * Math.pow(t, 1)) * vMax / tIn));
                                    } else if (stepCounter > (totalTime - tOut) * 100) {
                                        double t = (timeCurrent - tSteady - tIn) / tOut;
                                        yValue = Float.valueOf(Double.toString((-((-6 * Math.pow(t, 2) + 6 * Math.pow(t, 1)) * vMax / tOut))));
                                    } else {
                                        yValue = Float.valueOf(Double.toString(0));
                                    }
                                }
                            }

                            // Samples are computed on both passes but kept only on the curve pass.
                            if (motorCounter < MOTORS_MAP.size())
                                entries.add(new Entry(xValue, yValue));
                        }

                        // On the keypoint pass of a position chart, each computed segment adds its
                        // start keyframe's frame and position as a point.
                        if (motorCounter >= MOTORS_MAP.size() && type == 1) {
                            entries.add(new Entry(Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).frame)).floatValue(), Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(prevKF - 1).positions.get(currentPos))).floatValue()));
                        }

                        // The next segment starts where this one ended.
                        prevKF = currentKF;
                    }
                }
                // Adds the last keyframe, which no segment start covers. On velocity and
                // acceleration charts the keypoint sets stay empty.
                if (motorCounter >= MOTORS_MAP.size() && type == 1) {
                    entries.add(new Entry(Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount() - 1).frame)).floatValue(), Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount() - 1).positions.get(currentPos))).floatValue()));
                }


                //Lines
                LineDataSet set = new LineDataSet(entries, Integer.toString(motorCounter));
                // Curve sets draw only a thick line. The label is the pass index and is not shown,
                // because initMotionGraph turns the legend off.
                if (motorCounter < MOTORS_MAP.size()) {
                    set.setDrawCircles(false);
                    set.setDrawValues(false);
                    set.setDrawFilled(false);
                    set.setLineWidth(3f);
                    set.setHighlightEnabled(true);
                    set.setHighLightColor(Color.WHITE);
                    set.setHighlightLineWidth(2f);
                    set.setDrawHorizontalHighlightIndicator(false);

                    //Colors
                    switch (Integer.parseInt(MOTORS_MAP.get(Integer.toString(m + 1)).getMotorId()) % 5) {
                        // The motor id modulo 5 picks one of five colors, and any remainder other
                        // than 1 to 4 falls to the default. The keypoint set uses the same
                        // mapping, so its points match the motor's line.
                        case 1:
                            set.setColor(Color.parseColor("#" + "FFFF0000"));
                            break;
                        case 2:
                            set.setColor(Color.parseColor("#" + "FFF77D02"));
                            break;
                        case 3:
                            set.setColor(Color.parseColor("#" + "FFFA01D5"));
                            break;
                        case 4:
                            set.setColor(Color.parseColor("#" + "FF07F44A"));
                            break;
                        default:
                            set.setColor(Color.parseColor("#" + "FF07F6F6"));
                            break;
                    }
                }
                //Keypoints
                else {
                    set.setDrawCircles(true);
                    set.setCircleRadius(4f);
                    set.setDrawValues(false);
                    set.setDrawFilled(false);
                    set.setDrawCircleHole(false);
                    // Zero width and a transparent line color leave only the circles visible.
                    set.setLineWidth(0f);
                    set.setHighlightEnabled(true);
                    set.setHighLightColor(Color.WHITE);
                    set.setHighlightLineWidth(2f);
                    set.setDrawHorizontalHighlightIndicator(false);
                    set.setValueTextSize(12f);
                    set.setColor(Color.TRANSPARENT);

                    // Circle and value text colors follow the same five-way mapping as the curve
                    // above.
                    switch (Integer.parseInt(MOTORS_MAP.get(Integer.toString(m + 1)).getMotorId()) % 5) {
                        case 1:
                            set.setCircleColor(Color.parseColor("#" + "FFFF0000"));
                            set.setValueTextColor(Color.parseColor("#" + "FFFF0000"));
                            break;
                        case 2:
                            set.setCircleColor(Color.parseColor("#" + "FFF77D02"));
                            set.setValueTextColor(Color.parseColor("#" + "FFF77D02"));
                            break;
                        case 3:
                            set.setCircleColor(Color.parseColor("#" + "FFFA01D5"));
                            set.setValueTextColor(Color.parseColor("#" + "FFFA01D5"));
                            break;
                        case 4:
                            set.setCircleColor(Color.parseColor("#" + "FF07F44A"));
                            set.setValueTextColor(Color.parseColor("#" + "FF07F44A"));
                            break;
                        default:
                            set.setCircleColor(Color.parseColor("#" + "FF07F6F6"));
                            set.setValueTextColor(Color.parseColor("#" + "FF07F6F6"));
                            break;
                    }
                }
                // The set is added even when it has no entries.
                dataSets.add(set);
            }
        }
        // A single LineData holds all curve and keypoint sets in pass order.
        chart.setData(new LineData(dataSets));

        // The animation runs on the static chart field rather than the chart parameter; within
        // this class both are the same object.
        TimelapseGraphFragment.chart.animateY(200);
        TimelapseGraphFragment.chart.animateX(200);

    }

    /**
     * Rebuilds the shared chart from the current state. It resets the style and dataSets, then
     * plots when the first two keyframes are set, and removes the data otherwise.
     */
    public static void invalidateGraph() {
        initMotionGraph(chart);

        try {
            if (TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
                setDataMotionGraph(chart, TimelapseObject.chart_type);
            } else {
                chart.setData(null);
            }
        } catch (Exception e) {
            // An exception, such as from get(1) with fewer than two keyframes, is only printed.
            // The chart then keeps its previous data under the compact style.
            e.printStackTrace();
        }
    }

    /**
     * This and the other empty gesture callbacks are required by OnChartGestureListener and do
     * nothing.
     */
    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    /**
     * Mirrors the detail button's toggle and shares its detailView flag, so a double tap and a
     * button press switch the same mode.
     */
    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        //Call detail mode on double tap
        if (!detailView) {
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.setPinchZoom(true);
            chart.setDoubleTapToZoomEnabled(false);

            //X axis
            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(true);
            xAxis.setDrawAxisLine(false);
            xAxis.enableGridDashedLine(10f, 10f, 0f);
            xAxis.setTextColor(Color.WHITE);
            // Unlike the detail button, this path puts the X labels outside the top edge.
            xAxis.setPosition(XAxis.XAxisPosition.TOP);
            xAxis.setDrawLabels(true);

            //Y axis
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawGridLines(true);
            leftAxis.setDrawAxisLine(true);
            leftAxis.removeAllLimitLines();
            leftAxis.enableGridDashedLine(10f, 10f, 0f);
            leftAxis.setDrawZeroLine(true);
            leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            leftAxis.setTextColor(Color.WHITE);
            leftAxis.setDrawLabels(true);

            chart.invalidate();
            detailView = true;
        } else {
            initMotionGraph(chart);
            // As with the button, the data is rebuilt only when there are at least two keyframes.
            if (TimelapseObject.getCount() > 1) setDataMotionGraph(chart, TimelapseObject.chart_type);
            chart.fitScreen();
            chart.invalidate();
            detailView = false;
        }
    }

    /**
     * Single taps do nothing, and initMotionGraph also disables tap highlighting.
     */
    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }
}
