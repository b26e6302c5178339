/*
 * Draws a motion graph for a timelapse keyframe sequence, one line per enabled motor, and lets the
 * user switch between position, velocity and acceleration views. At onStart the fragment finds the
 * chart and a radio group in the host activity. The radio group stores the chosen view in
 * Timelapse360Object.chart_type and then rebuilds the graph through invalidateGraph. All state
 * sits in static fields, so initMotionGraph must run before setDataMotionGraph: it styles the
 * chart and creates a fresh dataSets list, which setDataMotionGraph then fills. Each keyframe
 * segment is sampled every 0.1 s from a three-phase profile (ease-in, constant velocity, ease-out)
 * whose shape depends on the motor's ease type.
 */
package com.zalvizo.pinemotion;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

public class Timelapse360GraphFragment extends Fragment {

    // initialize variables
    static boolean isActive = false;
    /**
     * Static, so invalidateGraph can reach the chart without an instance; it is null until the
     * first onStart.
     */
    public static LineChart chart;
    public static RadioGroup radioGroup;
    public static LineData data;
    /**
     * Lines collected for the chart. initMotionGraph replaces it with an empty list, and
     * setDataMotionGraph only appends to it, so skipping initMotionGraph would stack old lines
     * under new ones.
     */
    public static ArrayList<ILineDataSet> dataSets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.timelapse_graph_fragment, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // isActive is true only between onStart and onStop of this fragment.
        isActive = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;

        // initialize chart
        chart = (LineChart) getActivity().findViewById(R.id.graph_timelapse);

        // Both views are looked up through the activity, which works here because the fragment's
        // inflated view is already part of the activity hierarchy by onStart.
        radioGroup = (RadioGroup) getActivity().findViewById(R.id.graph_radiogroup);

        // Listener for switching chart type
        radioGroup.setOnCheckedChangeListener(null);
        // The listener is detached before this check so that resetting the selection does not
        // trigger a redraw.
        radioGroup.check(R.id.position);
        
        // The view switcher is shown only when there are at least two keyframes, since with fewer
        // there is no segment to plot.
        if (Timelapse360Object.TLKeyFrames_LIST.size() < 2)
            radioGroup.setVisibility(RadioGroup.GONE);
        else
            radioGroup.setVisibility(RadioGroup.VISIBLE);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int option) {
                // The size check keeps a selection change from drawing when there are fewer than
                // two keyframes. Types 1, 2 and 3 mean position, velocity and acceleration,
                // matching the branches in setDataMotionGraph.
                if (Timelapse360Object.TLKeyFrames_LIST.size() >1) {
                switch (option) {
                    case R.id.position:
                        Timelapse360Object.chart_type = 1;
                        break;
                    case R.id.velocity:
                        Timelapse360Object.chart_type = 2;
                        break;
                    case R.id.acceleration:
                        Timelapse360Object.chart_type = 3;
                        break;
                }
                invalidateGraph();
            }}
        });

        // This draws the graph directly on start; exceptions while building the data are printed,
        // and the chart still animates with whatever data it holds.
        if (Timelapse360Object.TLKeyFrames_LIST.size() > 1) {
            initMotionGraph(chart);
            try {
                setDataMotionGraph(chart, Timelapse360Object.chart_type);
            } catch (Exception e) {
                e.printStackTrace();
            }
            chart.animateY(200);
            chart.animateX(200);

            // Checking a button other than the current one fires the listener installed above,
            // which stores the same type again and rebuilds the graph through invalidateGraph.
            if (Timelapse360Object.chart_type == 1) radioGroup.check(R.id.position);
            else if (Timelapse360Object.chart_type == 2) radioGroup.check(R.id.velocity);
            else radioGroup.check(R.id.acceleration);
        }
    }

    /**
     * Resets chart styling and clears dataSets. It must be called before setDataMotionGraph on
     * every redraw.
     */
    public static void initMotionGraph(LineChart chart) {
        // General settings
        chart.getDescription().setEnabled(false);
        // With touch off, the chart takes no gestures, whatever the drag, scale and zoom settings
        // below say.
        chart.setTouchEnabled(false);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setBackgroundColor(Color.TRANSPARENT);

        // setup x-axis settings
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawAxisLine(false);

        // setup y-axis settings
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);

        leftAxis.removeAllLimitLines();
        // With labels and axis lines hidden, the zero line is the only reference drawn, which
        // makes direction changes in velocity and acceleration visible.
        leftAxis.setDrawZeroLine(true);
        leftAxis.setDrawLimitLinesBehindData(true);

        chart.getAxisRight().setEnabled(false);

        chart.getLegend().setEnabled(false);
        chart.getLegend().setTextColor(Color.WHITE);
        chart.getLegend().setWordWrapEnabled(true);

        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        // Creates the fresh list that setDataMotionGraph appends into; without it, the first call
        // would hit a null list.
        dataSets = new ArrayList<>();
    }

    /**
     * Builds one sampled line per motor whose state is on. The x values are frame numbers (seconds
     * times fps). The y values are position, velocity per second or acceleration per second
     * squared, chosen by chart_type. The method reads keyframe 0 and the last keyframe without
     * checks, so it needs at least one keyframe, plus an entry for every motor key in each
     * keyframe's positions and is_static maps.
     */
    public static void setDataMotionGraph(LineChart chart, int chart_type) {
        ArrayList<Entry> values;

        float x1, y1;

        // This is the lead-in step in hundredths of a second, equal to the whole seconds between
        // the first and last keyframe and at least 1. Example: a first keyframe at 0.5 s and a last at 12.84 s
        // give (int)1234.0 / 100 = 12.
        int step_size = Math.max(1, (int) ((Timelapse360Object.TLKeyFrames_LIST.get(Timelapse360Object.TLKeyFrames_LIST.size() - 1).time - Timelapse360Object.TLKeyFrames_LIST.get(0).time) * 100.0) / 100);
        // Motors are looked up by the string keys "1" to "n", where n is the map size; a gap in
        // those keys would make the lookup return null.
        for (int count_motors = 0; count_motors < MotorObject.MOTORS_MAP.size(); count_motors++) {
            if (MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getState()) {
                // Calculate and add graph per motor
                values = new ArrayList<>();
                int ease_in = MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getTimelapseEaseIn();
                int ease_out = MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getTimelapseEaseOut();

                // Keyframe positions and flags are keyed by "box.motor", for example box 2 motor 1
                // gives "2.1".
                String motor_number = MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getBoxNumber() + "." + MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getMotorNumber();

                // If the first keyframe starts after time zero, a flat lead-in is drawn from frame
                // 0. It holds the first position on the position chart and 0 on the other two,
                // since the motor is still.
                if (Timelapse360Object.TLKeyFrames_LIST.get(0).time > (0)) {
                    // The loop counter is in hundredths of a second and advances by step_size.
                    // Example: a first keyframe at 3 s with step_size 12 gives samples at 0, 0.12,
                    // … up to 2.88 s.
                    for (int i = 0; i < Timelapse360Object.TLKeyFrames_LIST.get(0).time * 100; i = i + step_size) {
                        // Converts time to a frame number; Double.toString followed by
                        // Float.valueOf narrows the double to a float.
                        x1 = Float.valueOf(Double.toString((((double) i / 100.0) * Timelapse360Object.fps)));

                        if (chart_type == 1)
                            y1 = (float) Float.valueOf(Double.toString((Timelapse360Object.TLKeyFrames_LIST.get(0).positions.get(motor_number).doubleValue())));
                        else
                         y1 = 0;
                        values.add(new Entry(x1, y1));
                    }
                }
                // each segment starts at the last keyframe that was drawn
                int previous_keyframe = 0;
                // Only keyframes flagged static for this motor end a segment; unflagged keyframes
                // are skipped, so one segment can span several keyframes.
                for (int i_keyframe = 1; i_keyframe < Timelapse360Object.getCount(); i_keyframe++) {
                    if (Timelapse360Object.TLKeyFrames_LIST.get(i_keyframe).is_static.get(motor_number))  {

                        // d is signed, so a move back gives a negative vel_const. time_in and
                        // time_out then stay positive, because the ease factors share the sign of
                        // d.
                        double d = Timelapse360Object.TLKeyFrames_LIST.get(i_keyframe).positions.get(motor_number) - Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).positions.get(motor_number);
                        double duration = Timelapse360Object.TLKeyFrames_LIST.get(i_keyframe).time - Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).time;

                        // Ease values are percentages of the travel covered during each ramp.
                        // Example: d = 100, ease_in 20, ease_out 10 gives ramp distances of 20 and
                        // 10.
                        double ease_type_in_factor_temp = ease_in * d / 100.0;
                        double ease_type_out_factor_temp = ease_out * d / 100.0;

                        double ease_type_in_factor = 2 * ease_type_in_factor_temp;
                        double ease_type_out_factor = 2 * ease_type_out_factor_temp;

                        // A ramp that reaches vel_const over time t covers vel_const*t/2. So each
                        // ramp takes twice its distance divided by vel_const, and
                        // vel_const*duration = d + ramp_in + ramp_out. Example, with duration 10
                        // s: vel_const = (40+20+70)/10 = 13, time_in ≈ 3.08 s, time_out ≈ 1.54 s,
                        // time_const ≈ 5.38 s, and 20 + 13·5.38 + 10 ≈ 100.
                        double distance_constant_velocity = d - ease_type_in_factor_temp - ease_type_out_factor_temp;

                        // top triangle
                        double vel_const = (ease_type_in_factor + ease_type_out_factor + distance_constant_velocity) / duration;

                        double time_in;
                        double time_out;
                        double time_const;

                        // vel_const is 0 only when d + ramp_in + ramp_out is 0, for example when
                        // there is no travel. The segment is then all constant phase, and every
                        // branch below yields a flat line at the start position or 0.
                        if (vel_const != 0) {
                            time_in = ease_type_in_factor / vel_const;
                            time_out = ease_type_out_factor / vel_const;
                            time_const = duration - time_in - time_out;
                        } else {
                            time_in = 0.0;
                            time_out = 0.0;
                            time_const = duration;
                        }

                        // Samples every 10 hundredths, i.e. 0.1 s, including the end point when
                        // duration*100 is a multiple of 10. A zero-length segment still adds one
                        // point.
                        for (int i = 0; i<= (duration * 100.0); i = i + 10) {
                            // The sample is offset by the segment's start keyframe time, so
                            // segments join end to end on the frame axis.
                            x1 = Float.valueOf(Double.toString(((double) i / 100.0) * Timelapse360Object.fps + (Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).time * Timelapse360Object.fps)));

                            if (chart_type == 1) {
                                // Ease 0 uses a constant acceleration in each ramp (a trapezoid
                                // velocity). The ramp starts at v·t²/(2·time_in) and reaches
                                // ramp_in at t = time_in, where the linear middle phase picks up.
                                if (MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getEase() == 0) {
                                    // When time_in is 0, no i is below it, so there is no division
                                    // by zero; the same holds for time_out in the else branches.
                                    if (i < (time_in * 100)) {
                                        y1 = (float) Float.valueOf(Double.toString(((vel_const / time_in) * Math.pow(((double) i / 100.0), 2.00) / 2 + Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).positions.get(motor_number))));
                                    } else {
                                        if (i > ((duration - time_out) * 100)) {
                                            y1 = (float) Float.valueOf(Double.toString((Timelapse360Object.TLKeyFrames_LIST.get(i_keyframe).positions.get(motor_number) - (vel_const / time_out) * Math.pow((duration - ((double) i / 100.0)), 2.00) / 2)));
                                        } else {
                                            // The constant phase starts at the start position plus
                                            // the ease-in distance and advances at vel_const.
                                            y1 = (float) Float.valueOf(Double.toString((ease_type_in_factor_temp + ((((double) i / 100.0) - time_in) * vel_const) + Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).positions.get(motor_number))));
                                        }
                                    }
                                } else if (MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getEase() == 1) {
                                    // Ease 1 is an S-curve: each ramp is split at its midpoint,
                                    // with acceleration rising linearly and then falling. Velocity
                                    // reaches vel_const/2 at time_in/2.
                                    if (i < ((time_in / 2) * 100)) {
                                        y1 = (float) Float.valueOf(Double.toString((2 * vel_const * Math.pow(((double) i / 100.0), 3.00) / (3 * Math.pow(time_in, 2.00)) + Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).positions.get(motor_number))));
                                    } else {
                                        if (i < (time_in * 100)) {
                                            // The second half mirrors the first about (time_in,
                                            // vel_const). At t = time_in it gives
                                            // vel_const·time_in − ramp_in = ramp_in, which matches
                                            // the constant phase.
                                            y1 = (float) Float.valueOf(Double.toString(((vel_const) * ((double) i / 100.0) - 2 * vel_const * Math.pow(((double) i / 100.0 - (time_in)), 3.00) / (3 * Math.pow(time_in, 2.00)) - ease_type_in_factor_temp + Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).positions.get(motor_number))));
                                        } else {
                                            // The ease-out is split at duration − time_out/2 in
                                            // the same way as the ease-in.
                                            if ((i > ((duration - time_out) * 100)) && (i <= ((duration - (time_out / 2)) * 100))) {
                                                y1 = (float) Float.valueOf(Double.toString((vel_const * ((double) i / 100.0) - 2 * vel_const * Math.pow((((double) i / 100.0) - time_in - time_const), 3.00) / (3 * Math.pow(time_out, 2.00)) + Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).positions.get(motor_number) - ease_type_in_factor_temp)));
                                            } else {
                                                // The final half approaches the end keyframe's
                                                // position backwards in time, so the segment ends
                                                // exactly on it.
                                                if ((i > ((duration - (time_out / 2)) * 100))) {
                                                    y1 = (float) Float.valueOf(Double.toString((Timelapse360Object.TLKeyFrames_LIST.get(i_keyframe).positions.get(motor_number).doubleValue() - (2 * vel_const * Math.pow((duration - ((double) i / 100.0)), 3.00)) / (3 * Math.pow(time_out, 2.00)))));
                                                } else {
                                                    y1 = (float) Float.valueOf(Double.toString((ease_type_in_factor_temp + ((((double) i / 100.0) - time_in) * vel_const) + Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).positions.get(motor_number))));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Other ease values use a smoothstep velocity v·(3u² − 2u³),
                                    // with u = t/time_in. Its integral (u³ − u⁴/2)·time_in·v gives
                                    // time_in·v/2 = ramp_in at u = 1.
                                    if (i < (time_in * 100)) {
                                        y1 = (float) Float.valueOf(Double.toString((Math.pow((((double) i / 100.0) / time_in), 3.00) - 0.5 * Math.pow((((double) i / 100.0) / time_in), 4.00)) * (time_in * vel_const) + Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).positions.get(motor_number)));
                                    } else {
                                        if (i > ((duration - time_out) * 100)) {
                                            // The ease-out mirrors the ease-in, measured back from
                                            // the end keyframe with s = (duration − t)/time_out.
                                            y1 = (float) Float.valueOf(Double.toString((Timelapse360Object.TLKeyFrames_LIST.get(i_keyframe).positions.get(motor_number) - (Math.pow(((duration - ((double) i / 100.0)) / time_out), 3.00) - 0.5 * Math.pow(((duration - ((double) i / 100.0)) / time_out), 4.00)) * (time_out * vel_const))));
                                        } else {
                                            y1 = (float) Float.valueOf(Double.toString((ease_type_in_factor_temp + ((((double) i / 100.0) - time_in) * vel_const) + Timelapse360Object.TLKeyFrames_LIST.get(previous_keyframe).positions.get(motor_number))));
                                        }
                                    }
                                }
                            } else if (chart_type == 2) {
                                // The velocity chart plots the time derivatives of the position
                                // formulas above, in position units per second.
                                if (MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getEase() == 0) {
                                    if (i < (time_in * 100)) {
                                        // Ease 0 ramps linearly from 0 to vel_const over time_in.
                                        y1 = (float) Float.valueOf(Double.toString((vel_const / time_in) * ((double) i / 100.0)));
                                    } else {
                                        if (i > ((duration - time_out) * 100)) {
                                            y1 = (float) Float.valueOf(Double.toString((vel_const / time_out) * (duration - ((double) i / 100.0))));
                                        } else {
                                            y1 = (float) Float.valueOf(Double.toString(vel_const));
                                        }
                                    }
                                } else if (MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getEase() == 1) {
                                    if (i < ((time_in / 2) * 100)) {
                                        // The S-curve velocity is 2v·t²/time_in², which gives v/2
                                        // at the midpoint of the ramp.
                                        y1 = (float) Float.valueOf(Double.toString((2 * vel_const * Math.pow(((double) i / 100.0), 2.00) / Math.pow(time_in, 2.00))));
                                    } else {
                                        if (i < (time_in * 100)) {
                                            y1 = (float) Float.valueOf(Double.toString((vel_const - 2 * vel_const * Math.pow(((double) i / 100.0 - (time_in)), 2.00) / Math.pow(time_in, 2.00))));
                                        } else {
                                            if ((i > ((duration - time_out) * 100)) && (i <= ((duration - (time_out / 2)) * 100))) {
                                                y1 = (float) Float.valueOf(Double.toString((vel_const - 2 * vel_const * Math.pow((((double) i / 100.0) - time_in - time_const), 2.00) / Math.pow(time_out, 2.00))));
                                            } else {
                                                if ((i > ((duration - (time_out / 2)) * 100))) {
                                                    y1 = (float) Float.valueOf(Double.toString((2 * vel_const * Math.pow((duration - ((double) i / 100.0)), 2.00)) / Math.pow(time_out, 2.00)));
                                                } else {
                                                    y1 = (float) Float.valueOf(Double.toString(vel_const));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (i < (time_in * 100)) {
                                        // Smoothstep velocity: 0 at the start of the ramp and
                                        // vel_const at time_in, with zero slope at both ends.
                                        y1 = (float) Float.valueOf(Double.toString((3 * Math.pow((((double) i / 100.0) / time_in), 2.00) - 2 * Math.pow((((double) i / 100.0) / time_in), 3.00)) * vel_const));
                                    } else {
                                        if (i > ((duration - time_out) * 100)) {
                                            // The ease-out argument is measured from the start of
                                            // the ease-out phase (time_in + time_const), so
                                            // velocity falls from vel_const to 0.
                                            y1 = (float) Float.valueOf(Double.toString((vel_const - (3 * Math.pow(((((double) i / 100.0) - time_const - time_in) / time_out), 2.00) - 2 * Math.pow(((((double) i / 100.0) - time_const - time_in) / time_out), 3.00)) * vel_const)));
                                        } else {
                                            y1 = (float) Float.valueOf(Double.toString(vel_const));
                                        }
                                    }
                                }
                            } else {
                                // The acceleration chart plots the derivatives of the velocity
                                // formulas above; every constant-velocity branch gives 0.
                                if (MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getEase() == 0) {
                                    if (i < (time_in * 100)) {
                                        y1 = (float) Float.valueOf(Double.toString((vel_const / time_in)));
                                    } else {
                                        if (i > ((duration - time_out) * 100)) {
                                            y1 = (float) Float.valueOf(Double.toString((-(vel_const / time_out))));
                                        } else {
                                            y1 = (float) Float.valueOf(Double.toString(0.00));
                                        }
                                    }
                                } else if (MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getEase() == 1) {
                                    if (i < ((time_in / 2) * 100)) {
                                        // The S-curve acceleration rises linearly to a peak of
                                        // 2v/time_in at the ramp midpoint, then falls back to 0 at
                                        // time_in.
                                        y1 = (float) Float.valueOf(Double.toString((4 * vel_const * Math.pow(((double) i / 100.0), 1.00) / Math.pow(time_in, 2.00))));
                                    } else {
                                        if (i < (time_in * 100)) {
                                            y1 = (float) Float.valueOf(Double.toString((-4 * vel_const * Math.pow(((double) i / 100.0 - (time_in)), 1.00) / Math.pow(time_in, 2.00))));
                                        } else {
                                            if ((i > ((duration - time_out) * 100)) && (i <= ((duration - (time_out / 2)) * 100))) {
                                                y1 = (float) Float.valueOf(Double.toString((-4 * vel_const * Math.pow((((double) i / 100.0) - time_in - time_const), 1.00) / Math.pow(time_out, 2.00))));
                                            } else {
                                                if ((i > ((duration - (time_out / 2)) * 100))) {
                                                    y1 = (float) Float.valueOf(Double.toString((-4 * vel_const * Math.pow((duration - ((double) i / 100.0)), 1.00)) / Math.pow(time_out, 2.00)));
                                                } else {
                                                    y1 = (float) Float.valueOf(Double.toString(0.00));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (i < (time_in * 100)) {
                                        // The smoothstep acceleration 6u(1 − u)·v/time_in is zero
                                        // at both ends of the ramp and peaks at the midpoint.
                                        y1 = (float) Float.valueOf(Double.toString((6 * Math.pow((((double) i / 100.0) / time_in), 1.00) - 6 * Math.pow((((double) i / 100.0) / time_in), 2.00)) * vel_const / time_in));
                                    } else {
                                        if (i > ((duration - time_out) * 100)) {
                                            y1 = (float) Float.valueOf(Double.toString(-((6 * Math.pow(((((double) i / 100.0) - time_const - time_in) / time_out), 1.00) - 6 * Math.pow(((((double) i / 100.0) - time_const - time_in) / time_out), 2.00)) * vel_const / time_out)));
                                        } else {
                                            y1 = (float) Float.valueOf(Double.toString(0.00));
                                        }
                                    }
                                }
                            }
                            values.add(new Entry(x1, y1));
                        }
                        // Moves the segment start only after a segment has been drawn, so skipped
                        // keyframes never become start points.
                        previous_keyframe = i_keyframe;
                    }
                }

                // The line is labelled with the motor's name, though the legend is disabled in
                // initMotionGraph.
                LineDataSet d1 = new LineDataSet(values, MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getName());
                // The color is chosen by motor id modulo 5 from five fixed colors, so ids 1 and 6
                // share a color. A remainder of 0 uses the last color. A non-numeric id throws
                // NumberFormatException.
                int temp = Integer.parseInt(MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getMotorId()) % 5;
                if (temp == 1) {
                    d1.setColor(Color.parseColor("#FF0D37F3"));
                } else if (temp == 2) {
                    d1.setColor(Color.parseColor("#FFF77D02"));
                } else if (temp == 3) {
                    d1.setColor(Color.parseColor("#FFFA01D5"));
                } else if (temp == 4) {
                    d1.setColor(Color.parseColor("#FF07F44A"));
                } else {
                    d1.setColor(Color.parseColor("#FF07F6F6"));
                }
                d1.setDrawCircles(false);
                d1.setDrawValues(false);
                d1.setLineWidth(3);
                d1.setHighlightEnabled(false);
                // A line is plotted only when getUseTimelapse360() is 0; otherwise the computed
                // values are dropped.
                if (MotorObject.MOTORS_MAP.get(Integer.toString(count_motors + 1)).getUseTimelapse360() == 0)
                    dataSets.add(d1);
                // These settings still apply to a line already added, because the list holds the
                // same object. Highlighting ends up enabled on the line, but the chart's tap and
                // drag highlighting stay off.
                d1.setHighlightEnabled(true);
                d1.setHighLightColor(Color.WHITE);
                d1.setHighlightLineWidth(2);
                d1.setDrawHorizontalHighlightIndicator(false);
            }
        }
        // The chart gets a new LineData built from the shared list, replacing whatever it showed
        // before.
        chart.setData(new LineData(dataSets));
    }

    /**
     * Redraws the graph from the current chart_type. Data is built only when the first two
     * keyframes are set. With fewer than two keyframes, get(1) throws IndexOutOfBoundsException,
     * which is caught and printed, leaving the chart's previous data in place.
     */
    public static void invalidateGraph() {
        initMotionGraph(chart);
        try {
            if ((Timelapse360Object.TLKeyFrames_LIST.get(0).is_set) && (Timelapse360Object.TLKeyFrames_LIST.get(1).is_set))
                setDataMotionGraph(chart, Timelapse360Object.chart_type);
        } catch (Exception e) {
            // Exceptions from missing map entries while building the data also end up here, so no
            // partial data is set.
            e.printStackTrace();
        }
        // The same 200 ms animation as in onStart runs on each redraw, so switching views animates
        // as well.
        chart.animateY(200);
        chart.animateX(200);
    }
}
