/*
 * Shows a line chart of how each enabled motor moves across the video key frames, as position,
 * velocity or acceleration depending on VideoObject.chart_type (1, 2, or any other value for
 * acceleration). onStart binds the chart and its controls from the host activity into static
 * fields, wires the radio group, the detail toggle and the fullscreen toggle, and draws the graph
 * when the first two key frames are set. Every rebuild calls initMotionGraph before
 * setDataMotionGraph, because initMotionGraph restores the compact styling and allocates the fresh
 * dataSets list that setDataMotionGraph appends one sampled line per motor to. invalidateGraph and
 * the gesture handler work through the same static chart, so they depend on onStart having
 * assigned it.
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
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.ArrayList;

public class VideoGraphFragment extends Fragment implements OnChartGestureListener {
    /**
     * Assigned in onStart; invalidateGraph and the click and gesture handlers all use this static
     * reference, so none of them can run before onStart has set it.
     */
    public static LineChart chart;
    public static RadioGroup radioGroup;
    public static ImageView detailButton;
    public static ImageView fullscreenButton;
    /**
     * True while the zoomable styling with grid and labels is shown. The detail button and double
     * tap both toggle it, and a radio change resets it to false.
     */
    public static boolean detailView = false;
    /**
     * True after the landscape screen has been opened from here, so the next click on the
     * fullscreen button goes back instead of opening another.
     */
    public static boolean fullscreenView = false;
    public static LineData data;
    /**
     * Replaced by initMotionGraph with an empty list and filled by setDataMotionGraph, one dataset
     * per plotted motor.
     */
    public static ArrayList<ILineDataSet> dataSets;
    /**
     * True from onStart until onStop.
     */
    static  boolean isActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.video_graph_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
        // The ids are resolved against the activity's whole view hierarchy, which by onStart
        // contains this fragment's inflated layout.
        chart = getActivity().findViewById(R.id.graph_video);
        fullscreenButton = getActivity().findViewById(R.id.graph_video_fullscreen_button);
        detailButton = getActivity().findViewById(R.id.graph_video_detail_button);
        radioGroup = getActivity().findViewById(R.id.graph_video_radiogroup);


        // Init Radio Buttons
        radioGroup.check(R.id.position_video);
        // With fewer than two key frames there is no segment to plot, so the type selector is
        // hidden.
        if (VideoObject.VideoKeyFrames_LIST.size()<2)
        {radioGroup.setVisibility(View.GONE);}
        else
        {radioGroup.setVisibility(View.VISIBLE);}
        // The listener is installed after the default check above, so that check does not trigger
        // a rebuild. The checks made after the graph is drawn below do fire it whenever they
        // change the selection.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedRadioButton) {
                if (VideoObject.VideoKeyFrames_LIST.size()>1)
                {
                    // An id not listed here leaves chart_type unchanged, but the graph is still
                    // rebuilt.
                    switch (checkedRadioButton) {
                        case R.id.position_video:
                            VideoObject.chart_type = 1;
                            break;
                        case R.id.velocity_video:
                            VideoObject.chart_type = 2;
                            break;
                        case R.id.acceleration_video:
                            VideoObject.chart_type = 3;
                            break;
                    }
                    // The rebuild restores the compact styling, so the flag goes back to false and
                    // fitScreen drops any zoom left from detail mode.
                    detailView = false;
                    chart.fitScreen();
                    invalidateGraph();
                }
            }
        });
        // Init Detail Graph Button
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Switches to the detail styling: drag and pinch zoom are enabled and grid lines
                // and labels are drawn. The double-tap handler applies the same settings, except
                // that it places the x labels at TOP instead of TOP_INSIDE.
                if (!detailView) {

                    // chart
                    chart.setDragEnabled(true);
                    chart.setScaleEnabled(true);
                    chart.setPinchZoom(true);
                    // With double-tap zoom off, a double tap only toggles the view through
                    // onChartDoubleTapped instead of also zooming in.
                    chart.setDoubleTapToZoomEnabled(false);

                    // X-Axis
                    XAxis xAxis = chart.getXAxis();
                    xAxis.setDrawGridLines(true);
                    xAxis.setDrawAxisLine(false);
                    // Dashes are 10 long with gaps of 10 and no phase offset.
                    xAxis.enableGridDashedLine(10, 10, 0);
                    xAxis.setTextColor(Color.WHITE);
                    xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
                    xAxis.setDrawLabels(true);

                    //Y-Axis
                    YAxis yAxis = chart.getAxisLeft();
                    yAxis.setDrawGridLines(true);
                    yAxis.setDrawAxisLine(true);
                    yAxis.removeAllLimitLines();  // reset all limit lines
                    yAxis.enableGridDashedLine(10, 10, 0);
                    yAxis.setDrawZeroLine(true);
                    yAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
                    yAxis.setTextColor(Color.WHITE);
                    yAxis.setDrawLabels(true);

                    chart.invalidate(); // refresh
                    detailView = true;
                }

                else {
                    // Going back to compact mode rebuilds everything. initMotionGraph replaces
                    // dataSets, so the data has to be set again, and that only happens when there
                    // are at least two key frames.
                    initMotionGraph(chart);
                    if (VideoObject.getCount() > 1)
                    {
                        setDataMotionGraph(chart,VideoObject.chart_type);
                    }
                    chart.fitScreen();
                    chart.invalidate(); // refresh
                    detailView = false;
                }
            }
        });

        // Init Fullscreen Button
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The landscape activity is started with Video.context rather than this fragment's
                // activity.
                if (!fullscreenView)
                {
                    fullscreenView = true;
                    Intent intent = new Intent(Video.context, VideoGraphLandscape.class);
                    startActivity(intent);
                    }
                else
                {
                    fullscreenView = false;
                    // Leaving fullscreen is done by simulating a back press on the host activity.
                    getActivity().onBackPressed();
                }
            }
        });

        // Only the double-tap callback does anything, toggling detail mode.
        chart.setOnChartGestureListener(this);

        // Init Graph with Data
        if (VideoObject.VideoKeyFrames_LIST.size() > 1 && VideoObject.VideoKeyFrames_LIST.get(0).is_set && VideoObject.VideoKeyFrames_LIST.get(1).is_set)
        {
            // Exceptions thrown while sampling are printed and swallowed, so the view still opens
            // and animates even when the data could not be built.
            initMotionGraph(chart);
            try {
                setDataMotionGraph(chart, VideoObject.chart_type);
            }
            catch (Exception ex){ex.printStackTrace();}
            chart.animateY(200);
            chart.animateX(200);
            // Brings the radio selection in line with the stored chart type. Any value other than
            // 1 or 2 selects acceleration, matching how setDataMotionGraph treats it.
            if (VideoObject.chart_type == 1){
                radioGroup.check(R.id.position_video);
            }else if (VideoObject.chart_type == 2){
                radioGroup.check(R.id.velocity_video);
            }else radioGroup.check(R.id.acceleration_video);
        }
    }//onStart

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * Applies the compact look: no axes, labels, grid or legend, and no drag or zoom, though touch
     * stays on so gestures are still reported. It also replaces dataSets with a new empty list, so
     * it must run before each setDataMotionGraph call. Otherwise the lines would pile up, or on
     * the very first call the list would be null.
     */
    public static void initMotionGraph(LineChart chart){
        chart.getDescription().setEnabled(false);
        // Fixed offsets of 40 at the top and 0 on the other sides replace the chart's
        // automatically computed margins.
        chart.setViewPortOffsets(0f, 40f, 0f, 0f);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setBackgroundColor(Color.TRANSPARENT);

        //X-Axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawAxisLine(false);

        //Y-Axis
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        yAxis.setDrawLabels(false);
        yAxis.setDrawAxisLine(false);
        yAxis.removeAllLimitLines();  // reset all limit lines
        // Although the axis itself is hidden, the zero line is still drawn as a reference.
        yAxis.setDrawZeroLine(true);
        yAxis.setDrawLimitLinesBehindData(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // Legend
        chart.getLegend().setEnabled(false);
        // These legend settings only take effect if the legend is enabled again later.
        chart.getLegend().setTextColor(Color.WHITE);
        chart.getLegend().setWordWrapEnabled(true);

        // disable highlighting by gestures
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);

        // DataSet
        dataSets = new ArrayList<>();
    }

    /**
     * Samples each eligible motor's motion over every key-frame segment and sets one line per
     * motor on the chart. x is time and y is position, velocity or acceleration according to
     * chart_type. A segment is built from its distance, its duration and the motor's ease-in and
     * ease-out percentages, and the motor's ease setting picks the ramp profile. It appends to
     * dataSets, so initMotionGraph must have run first.
     */
    public static void setDataMotionGraph(LineChart chart, int chart_type)
    {
        // This is the span from the first to the last key frame. When it is not positive, nothing
        // is built and the chart keeps whatever data it already had.
        double end_time = Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size()-1).time) -  Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(0).time);

        if (end_time >0)
        {
            // sampling step: a tenth of the total duration
            double interval_time = end_time / 10.0;
            // Motors are looked up by the keys "1" to size, so MOTORS_MAP has to be keyed by
            // consecutive 1-based numbers. Only a motor whose state is on and whose astro and
            // turntable modes are both inactive gets a line.
            for(int i = 0; i < MotorObject.MOTORS_MAP.size(); i++) {
                if (MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getState() && !MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getAstroIsActive() && !MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getTurntableIsActive()) {


                    ArrayList<Entry> dataMotor = new ArrayList<>();
                    double cruise_time;

                    //motor values
                    int motor_ease_in = MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getVideoEaseIn();
                    int motor_ease_out = MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getVideoEaseOut();
                    // The "box.motor" label is the key into each key frame's positions and
                    // is_static maps.
                    String name_motor = "" + MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getBoxNumber() + "." + MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getMotorNumber();

                    // values before the first key frame: first position for the position chart, zero otherwise
                    if (Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(0).time) >0.0)
                    {
                        // Loop counters run in hundredths of a second, and the step is a tenth of
                        // the total span. For example, a 20 s span gives a step of 2, which is
                        // 0.02 s. A 20 s segment therefore yields 1001 points, and a 3 s lead-in
                        // before the first key frame yields 150. The lead-in stops short of the
                        // first frame's time because the segment loop adds that point.
                        for(double time = 0.0; time < Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(0).time)*100; time += interval_time) {
                            float x = Float.valueOf(Double.toString(time/100));
                            float y = 0.0f;
                            if (chart_type == 1)
                            {
                                // For position the line holds at the first key frame's value
                                // before motion starts. Velocity and acceleration stay 0 there.
                                y = Float.valueOf(Double.toString(VideoObject.VideoKeyFrames_LIST.get(0).positions.get(name_motor)));
                            }
                            dataMotor.add(new Entry(x, y));
                        }
                    }

                    //loop over key frames
                    int i_frame = 1;
                    for (int i_count = 2; i_count <= VideoObject.getCount(); i_count++) {
                        double speed;
                        double abstand_nachste_pos = 0.0;
                        double zeit_gesamt = 0.0;
                        double accel_time = 0.0;
                        double deccel_time = 0.0;
                        if (VideoObject.VideoKeyFrames_LIST.get(i_count - 1).is_static.get(name_motor)) {
                            //real values
                            abstand_nachste_pos = Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_count - 1).positions.get(name_motor)) - Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).positions.get(name_motor));
                            zeit_gesamt = Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_count - 1).time) - Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).time);

                            //warmup and cooldown motions
                            double ease_in = motor_ease_in * abstand_nachste_pos / 100.0;
                            double ease_out = motor_ease_out * abstand_nachste_pos / 100.0;
                            double cruise_motion = abstand_nachste_pos - ease_in - ease_out;

                            // This is the cruise speed. Each ramp covers its distance at half the
                            // speed on average, so it takes twice its distance divided by speed.
                            // That makes the total time (2·in + 2·out + cruise)/speed equal the
                            // duration. Continuing the example with 10 s: speed = (400+200+700)/10
                            // = 130, accel ≈ 3.08 s, decel ≈ 1.54 s and cruise ≈ 5.38 s, and
                            // 5.38·130 ≈ 700 checks.
                            speed = (ease_in * 2 + ease_out * 2 + cruise_motion) / zeit_gesamt;

                            // Speed is zero when the motor does not move in this segment. The ramp
                            // times are then set to zero instead of dividing by zero, and the
                            // whole segment counts as cruise, giving a flat line.
                            if (speed != 0) {
                                accel_time = (ease_in * 2) / speed;
                                deccel_time = (ease_out * 2) / speed;
                                cruise_time = zeit_gesamt - accel_time - deccel_time;
                            } else {
                                accel_time = 0.0;
                                deccel_time = 0.0;
                                cruise_time = zeit_gesamt;
                            }



                            double changeable_time;

                            // The bound is inclusive, so the sample at the segment's end time is
                            // included.
                            for (double i_time = 0.0; i_time <= zeit_gesamt*100; i_time += interval_time) {
                                changeable_time = i_time/100.0;
                                // x is absolute time: the segment start plus the elapsed seconds.
                                // The trip through Double.toString only narrows the value to
                                // float.
                                float x = Float.valueOf(Double.toString(Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).time) + changeable_time));
                                float y;
                                // Phases are chosen by elapsed time: accelerating before
                                // accel_time, decelerating after duration − deccel_time, cruising
                                // in between. Ease 0 uses constant-acceleration ramps, giving
                                // parabolic position. Ease 1 raises acceleration linearly to
                                // 2·speed/accel_time at half the ramp and back to 0, giving cubic
                                // position. Any other value uses the quartic f³ − 0.5·f⁴. Each
                                // ramp ends exactly at ease_in or ease_out. For example, ease 0 at
                                // t = accel_time gives speed·accel_time/2, which equals ease_in.
                                if (chart_type == 1)
                                    if (MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getEase() == 0) {
                                        if (i_time < accel_time * 100.0) {
                                            y = Float.valueOf(Double.toString(speed / accel_time * Math.pow(changeable_time, 2.0) / 2.0 + Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).positions.get(name_motor))));
                                        } else if (i_time > ((zeit_gesamt - deccel_time) * 100)) {
                                            y = Float.valueOf(Double.toString(Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_count - 1).positions.get(name_motor)) - (speed / deccel_time * Math.pow((zeit_gesamt - changeable_time), 2.0) / 2.0)));
                                        } else {
                                            y = Float.valueOf(Double.toString(ease_in + (changeable_time - accel_time) * speed + Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).positions.get(name_motor))));
                                        }
                                    } else if (MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getEase() == 1) {
                                        if (i_time < (accel_time / 2) * 100.0) {
                                            y = Float.valueOf(Double.toString(speed * 2 * Math.pow(changeable_time, 3.0) / (Math.pow(accel_time, 2.0) * 3)  + Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).positions.get(name_motor))));
                                        } else if (i_time < accel_time * 100.0) {
                                            y = Float.valueOf(Double.toString(speed * changeable_time - speed * 2 * Math.pow((changeable_time - accel_time), 3.0) / (Math.pow(accel_time, 2.0) * 3) - ease_in + Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).positions.get(name_motor))));
                                        } else if (i_time > ((zeit_gesamt - deccel_time) * 100) && i_time <= ((zeit_gesamt - (deccel_time / 2)) * 100)) {
                                            y = Float.valueOf(Double.toString(speed * changeable_time - speed * 2 * Math.pow((changeable_time - accel_time - cruise_time), 3.0) / (Math.pow(deccel_time, 2.0) * 3) + Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).positions.get(name_motor)) - ease_in));
                                        } else if (i_time > ((zeit_gesamt - (deccel_time / 2)) * 100)) {
                                            y = Float.valueOf(Double.toString(Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_count - 1).positions.get(name_motor)) - ((speed * 2 * Math.pow((zeit_gesamt - changeable_time), 3.0)) / (Math.pow(deccel_time, 2.0) * 3))));
                                        } else {
                                            y = Float.valueOf(Double.toString(ease_in + (changeable_time - accel_time) * speed + Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).positions.get(name_motor))));
                                        }
                                    } else {
                                        if (i_time < accel_time * 100.0) {
                                            double faktor = changeable_time / accel_time;
                                            y = Float.valueOf(Double.toString((((Math.pow(faktor, 4.0) * -0.5) + (Math.pow(faktor, 3.0) * 1.0)) * (accel_time * speed)) + Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).positions.get(name_motor))));
                                        } else if (i_time > ((zeit_gesamt - deccel_time) * 100)) {
                                            double faktor = (zeit_gesamt - changeable_time) / deccel_time;
                                            y = Float.valueOf(Double.toString(Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_count - 1).positions.get(name_motor)) - ((Math.pow(faktor, 4.0) * -0.5) + (Math.pow(faktor, 3.0) * 1.0)) * (deccel_time * speed)));
                                        } else {
                                            y = Float.valueOf(Double.toString(ease_in + (changeable_time - accel_time) * speed + Double.valueOf(VideoObject.VideoKeyFrames_LIST.get(i_frame - 1).positions.get(name_motor))));
                                        }
                                    }
                                else if (chart_type == 2) {
                                    if (MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getEase() == 0) {
                                        if (i_time < accel_time * 100.0) {
                                            y = Float.valueOf(Double.toString((speed / accel_time) * changeable_time));
                                        } else if (i_time > ((zeit_gesamt - deccel_time) * 100)) {
                                            y = Float.valueOf(Double.toString((speed / deccel_time) * (zeit_gesamt - changeable_time)));
                                        } else {
                                            y = Float.valueOf(Double.toString(speed));
                                        }
                                    } else if (MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getEase() == 1) {
                                        if (i_time < (accel_time / 2) * 100.0) {
                                            y = Float.valueOf(Double.toString(speed * 2 * Math.pow(changeable_time, 2.0) / Math.pow(accel_time, 2.0)));
                                        } else if (i_time < accel_time * 100.0) {
                                            y = Float.valueOf(Double.toString(speed - speed * 2 * (Math.pow((changeable_time - accel_time), 2.0)) / Math.pow(accel_time, 2.0)));
                                        } else if (i_time > ((zeit_gesamt - deccel_time) * 100) && i_time <= ((zeit_gesamt - (deccel_time / 2)) * 100)) {
                                            y = Float.valueOf(Double.toString(speed - speed * 2 * (Math.pow((changeable_time - accel_time - cruise_time), 2.0)) / Math.pow(deccel_time, 2.0)));
                                        } else if (i_time > ((zeit_gesamt - (deccel_time / 2)) * 100)) {
                                            y = Float.valueOf(Double.toString(((speed * 2 * (Math.pow((zeit_gesamt - changeable_time), 2.0)))) / Math.pow(deccel_time, 2.0)));
                                        } else {
                                            y = Float.valueOf(Double.toString(speed));
                                        }
                                    } else {
                                        if (i_time < accel_time * 100.0) {
                                            double faktor = changeable_time / accel_time;
                                            y = Float.valueOf(Double.toString(((Math.pow(faktor, 3.0) * -2) + (Math.pow(faktor, 2.0) * 3)) * (speed)));
                                        } else if (i_time > ((zeit_gesamt - deccel_time) * 100)) {
                                            // The factor runs from 0 to 1 across the deceleration
                                            // phase, so velocity eases from speed down to 0 along
                                            // a smoothstep curve.
                                            double faktor = ((changeable_time - cruise_time - accel_time) / deccel_time);
                                            y = Float.valueOf(Double.toString((speed - ((Math.pow(faktor, 3.0) * -2) + (Math.pow(faktor, 2.0) * 3)) * (speed))));
                                        } else {
                                            y = Float.valueOf(Double.toString(speed));
                                        }
                                    }
                                } else  {
                                    if (MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getEase() == 0) {
                                        if (i_time < accel_time * 100.0) {
                                            // With ease 0, acceleration is a constant
                                            // speed/accel_time while speeding up and
                                            // −speed/deccel_time while slowing down, and 0 while
                                            // cruising.
                                            y = Float.valueOf(Double.toString(speed / accel_time));
                                        } else if (i_time > ((zeit_gesamt - deccel_time) * 100)) {
                                            y = Float.valueOf(Double.toString(-((speed / (deccel_time)))));
                                        } else {
                                            y = Float.valueOf(Double.toString(0.0));
                                        }
                                    } else if (MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getEase() == 1) {
                                        if (i_time < (accel_time / 2) * 100.0) {
                                            y = Float.valueOf(Double.toString(4.0 * speed * Math.pow(changeable_time, 1.0) / Math.pow(accel_time, 2.0)));
                                        } else if (i_time < accel_time * 100.0) {
                                            y = Float.valueOf(Double.toString(-4.0 * speed * Math.pow((changeable_time - accel_time), 1.0) / Math.pow(accel_time, 2.0)));
                                        } else if (i_time > ((zeit_gesamt - deccel_time) * 100) && i_time <= ((zeit_gesamt - (deccel_time / 2)) * 100)) {
                                            y = Float.valueOf(Double.toString(-4.0 * speed * Math.pow((changeable_time - accel_time - cruise_time), 1.0) / Math.pow(deccel_time, 2.0)));
                                        } else if (i_time > ((zeit_gesamt - (deccel_time / 2)) * 100)) {
                                            y = Float.valueOf(Double.toString(((-4.0 * speed * Math.pow((zeit_gesamt - changeable_time), 1.0))) / (Math.pow(deccel_time, 2.0))));
                                        } else {
                                            y = Float.valueOf(Double.toString(0.0));
                                        }
                                    } else{
                                        if (i_time < accel_time * 100.0) {
                                            double faktor = changeable_time / accel_time;
                                            y = Float.valueOf(Double.toString(((Math.pow(faktor, 2.0) * -6) + (Math.pow(faktor, 1.0) * 6)) * (speed) / accel_time));
                                        } else if (i_time > ((zeit_gesamt - deccel_time) * 100)) {
                                            double faktor = ((changeable_time - cruise_time - accel_time) / deccel_time);
                                            y = Float.valueOf(Double.toString(-(((Math.pow(faktor, 2.0) * -6) + (Math.pow(faktor, 1.0) * 6)) * (speed) / deccel_time)));
                                        } else {
                                            y = Float.valueOf(Double.toString(0.0));
                                        }
                                    }
                                }
                                dataMotor.add(new Entry(x, y));
                            }
                            // The next segment starts at the frame that just ended.
                            i_frame = i_count;
                        }
                    }


                    // init dataset
                    LineDataSet dataSetMotor = new LineDataSet(dataMotor, MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getName());

                    //set dataset color
                    switch (Integer.parseInt(MotorObject.MOTORS_MAP.get(Integer.toString(i + 1)).getMotorId()) % 5) {
                        case 1:
                            dataSetMotor.setColor(Color.parseColor("#FFFF0000"));
                            break;
                        case 2:
                            dataSetMotor.setColor(Color.parseColor("#FFF77D02"));
                            break;
                        case 3:
                            dataSetMotor.setColor(Color.parseColor("#FFFA01D5"));
                            break;
                        case 4:
                            dataSetMotor.setColor(Color.parseColor("#FF07F44A"));
                            break;
                        default:
                            dataSetMotor.setColor(Color.parseColor("#FF07F6F6"));
                            break;
                    }

                    dataSetMotor.setDrawCircles(false);
                    dataSetMotor.setDrawValues(false);
                    dataSetMotor.setLineWidth(3f);
                    dataSets.add(dataSetMotor);

                    // allow highlighting
                    dataSetMotor.setHighlightEnabled(true);
                    dataSetMotor.setHighLightColor(Color.WHITE);
                    dataSetMotor.setHighlightLineWidth(2);
                    dataSetMotor.setDrawHorizontalHighlightIndicator(false);
                }
            }

            // This replaces the chart's data even when no motor qualified, in which case the
            // LineData is empty.
            chart.setData(new LineData(dataSets));
        } //if end_time >0
    }


    /**
     * Rebuilds the graph from scratch with the current chart_type. It reads key frames 0 and 1
     * directly, so the list must hold at least two entries. If those two frames are not both set,
     * the chart data is cleared instead. Sampling exceptions are printed and swallowed as in
     * onStart.
     */
    static public void invalidateGraph(){
        initMotionGraph(chart);
        if (VideoObject.VideoKeyFrames_LIST.get(0).is_set && VideoObject.VideoKeyFrames_LIST.get(1).is_set)
        {
            try {
                setDataMotionGraph(chart, VideoObject.chart_type);
            }
            catch (Exception ex){ex.printStackTrace();}
        }
        else
        {
            chart.setData(null);
        }
        // Animating both axes also redraws the chart after its data has been replaced.
        chart.animateY(200);
        chart.animateX(200);
    }

    /** Gesture Listener **/

    @Override
    public void onChartGestureStart(MotionEvent motionEvent, ChartTouchListener.ChartGesture chartGesture) {
    }

    /**
     * The remaining gesture callbacks are required by OnChartGestureListener and do nothing.
     */
    @Override
    public void onChartGestureEnd(MotionEvent motionEvent, ChartTouchListener.ChartGesture chartGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent motionEvent) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent motionEvent) {
        // Uses the same static detailView flag as the detail button, so a double tap and a button
        // press each undo the other's mode.
        if (!detailView){

            // chart
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.setPinchZoom(true);
            chart.setDoubleTapToZoomEnabled(false);

            // X-Axis
            XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(true);
            xAxis.setDrawAxisLine(false);
            xAxis.enableGridDashedLine(10, 10, 0);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setPosition(XAxis.XAxisPosition.TOP);
            xAxis.setDrawLabels(true);

            //Y-Axis
            YAxis yAxis = chart.getAxisLeft();
            yAxis.setDrawGridLines(true);
            yAxis.setDrawAxisLine(true);
            yAxis.removeAllLimitLines();  // reset all limit lines
            yAxis.enableGridDashedLine(10, 10, 0);
            yAxis.setDrawZeroLine(true);
            yAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
            yAxis.setTextColor(Color.WHITE);
            yAxis.setDrawLabels(true);

            chart.invalidate(); // refresh
            detailView = true;
        }

        else {
            // As with the button, returning to compact mode rebuilds the data, because
            // initMotionGraph has emptied dataSets.
            initMotionGraph(chart);
            if (VideoObject.getCount() > 1)
            {
                setDataMotionGraph(chart,VideoObject.chart_type);
            }
            chart.fitScreen();
            chart.invalidate(); // refresh
            detailView = false;
        }
    }

    @Override
    public void onChartSingleTapped(MotionEvent motionEvent) {

    }

    @Override
    public void onChartFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {

    }

    @Override
    public void onChartScale(MotionEvent motionEvent, float v, float v1) {

    }

    @Override
    public void onChartTranslate(MotionEvent motionEvent, float v, float v1) {

    }
}
