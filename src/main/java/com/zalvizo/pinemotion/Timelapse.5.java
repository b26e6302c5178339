package com.zalvizo.pinemotion;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Timelapse extends FragmentActivity {

    /**
     * This must be set before the Toasts or dialogs here are shown.
     */
    public static Activity context;
    /**
     * This must be non-null before showIntervalGraph is called.
     */
    public static Handler mHandler;
    public static PieChart interval_graph;
    public static boolean show_piechart = false;
    public static ArrayList<ILineDataSet> dataSets;

    /* INTERVAL TIMELAPSE FUNCTIONS */

    public static void setKeyframePercentages() {
        // This runs only once the first two keyframes are set. The first keyframe is pinned to
        // frame 0 and the last to num_frames.
        if (TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
            TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
            TimelapseObject.TLKeyFrames_LIST.get(0).time = TimelapseObject.TLKeyFrames_LIST.get(0).frame / TimelapseObject.fps;
            TimelapseObject.TLKeyFrames_LIST.get(0).percentage = 0.0;


            TimelapseObject.TLKeyFrames_LIST.get(
                    TimelapseObject.TLKeyFrames_LIST.size() - 1).frame = TimelapseObject.num_frames;
            TimelapseObject.TLKeyFrames_LIST.get(
                    TimelapseObject.TLKeyFrames_LIST.size() - 1).time = TimelapseObject.TLKeyFrames_LIST.get(
                            TimelapseObject.TLKeyFrames_LIST.size() - 1).frame / TimelapseObject.fps;
            TimelapseObject.TLKeyFrames_LIST.get(
                    TimelapseObject.TLKeyFrames_LIST.size() - 1).percentage = 100.0;

            // With only two keyframes the endpoints are already 0 and 100. Otherwise each
            // percentage is frame / num_frames, so frame 150 of 600 gives 25.0, and the last
            // keyframe again gives 100.
            if (TimelapseObject.TLKeyFrames_LIST.size() > 2) {
                for (int i = 1; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                    TimelapseObject.TLKeyFrames_LIST.get(i).percentage = ((double)TimelapseObject.TLKeyFrames_LIST.get(i).frame / (double)TimelapseObject.num_frames) * 100.0;
                }
            }
        }
    }

    /**
     * Derives the time and frame of every keyframe after the first from a reference motor. Returns
     * false if any keyframe could not be timed.
     */
    public static boolean getKeyFrameTimes() {

        boolean result = true;

        // The flags from a previous call are cleared so that stale anchors and results do not
        // carry over.
        for (int i = 1; i <= TimelapseObject.TLKeyFrames_LIST.size(); i++) {
            TimelapseObject.TLKeyFrames_LIST.get(i-1).is_calculated = false;
            TimelapseObject.TLKeyFrames_LIST.get(i-1).used_for_reference = false;
        }

        try {
            for (int i = 2; i <= TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                String ref_motor_number = "";
                String ref_motor_id = "";
                int longest_static_range = 0;
                Iterator it = MotorObject.MOTORS_MAP.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    MotorObject.Motor motor = (MotorObject.Motor)pair.getValue();

                    if (i == TimelapseObject.TLKeyFrames_LIST.size() && TimelapseObject.TLKeyFrames_LIST.get(i-1).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber())) { // last keyframe: keep this motor marked as static
                        TimelapseObject.TLKeyFrames_LIST.get(i-1).is_static.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), true);
                    }

                    motor.tl_keyframe_static_count = 0;
                    // The run starts at keyframe i and stops at the first keyframe where this
                    // motor is static. The motor with the longest run becomes the reference.
                    for (int k = i; k <= TimelapseObject.TLKeyFrames_LIST.size(); k++) { // count following keyframes that are not static for this motor
                        if (TimelapseObject.TLKeyFrames_LIST.get(k - 1).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber())) {
                            break;
                        }
                        motor.tl_keyframe_static_count++;
                        if (motor.tl_keyframe_static_count > longest_static_range) {
                            longest_static_range = motor.tl_keyframe_static_count;
                            ref_motor_number = motor.getBoxNumber() + "." + motor.getMotorNumber();
                            ref_motor_id = motor.getMotorId();
                        }
                    }
                }

                // If no motor moves at keyframe i, its time is left unchanged.
                if (!ref_motor_number.equals("")) {
                    // The anchors are the keyframe before i and the first keyframe after the
                    // moving run, at index i-1+longest_static_range.
                    TimelapseObject.TLKeyFrames_LIST.get(i-2).used_for_reference = true;
                    TimelapseObject.TLKeyFrames_LIST.get(i-1+longest_static_range).used_for_reference = true;

                    // calculate time of this keyframe from the reference motor
                    if (!TimelapseObject.TLKeyFrames_LIST.get(i-1).used_for_reference) {
                        // The time is the anchor's time plus the offset at which the reference
                        // motor reaches this keyframe's position. The curve runs between the two
                        // anchor positions over the anchor span, shaped by that motor's ease in
                        // and ease out.
                        double new_time = TimelapseObject.TLKeyFrames_LIST.get(i - 2).time
                                + Utils.getTimeFromRefPos(TimelapseObject.TLKeyFrames_LIST.get(i-2).positions.get(ref_motor_number),
                                TimelapseObject.TLKeyFrames_LIST.get(i-1+longest_static_range).positions.get(ref_motor_number),
                                TimelapseObject.TLKeyFrames_LIST.get(i-1+longest_static_range).time - TimelapseObject.TLKeyFrames_LIST.get(i-2).time,
                                MotorObject.MOTORS_MAP.get(ref_motor_id).getTimelapseEaseIn(),
                                MotorObject.MOTORS_MAP.get(ref_motor_id).getTimelapseEaseOut(),
                                TimelapseObject.TLKeyFrames_LIST.get(i-1).positions.get(ref_motor_number));
                        // A non-positive time is rejected. Marking the reference motor static at
                        // this keyframe keeps it from being chosen for this keyframe on the next
                        // call.
                        if (new_time > 0.0) {
                            TimelapseObject.TLKeyFrames_LIST.get(i-1).time = new_time;
                            // The frame is the time times fps, truncated toward zero, so 2.5 s at
                            // 25 fps gives frame 62.
                            TimelapseObject.TLKeyFrames_LIST.get(i-1).frame = (int)(new_time * TimelapseObject.fps);
                            TimelapseObject.TLKeyFrames_LIST.get(i-1).is_calculated = true;
                        } else {
                            TimelapseObject.TLKeyFrames_LIST.get(i-1).is_static.put(ref_motor_number, true);
                            Toast.makeText(context, R.string.keyframe_nonstatic_error, Toast.LENGTH_LONG).show();
                            result = false;
                        }
                    } else {
                        TimelapseObject.TLKeyFrames_LIST.get(i-1).is_static.put(ref_motor_number, true);
                        Toast.makeText(context, R.string.keyframe_nonstatic_error, Toast.LENGTH_LONG).show();
                        result = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /* BUTTONS & LISTENERS */

    public static void showIntervalGraph() {   // dialog showing preview of one interval

        AlertDialog.Builder dialog_report = new AlertDialog.Builder(context);
        // A non-cancelable dialog closes only through BACK, which is the only place show_piechart
        // is cleared.
        dialog_report.setCancelable(false);
        dialog_report.setTitle("Interval Graph");

        final LinearLayout dialog_layout = new LinearLayout(context);
        LinearLayout.LayoutParams dialog_layout_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog_layout.setWeightSum(6f);
        dialog_layout.setOrientation(LinearLayout.VERTICAL);
        dialog_layout.setLayoutParams(dialog_layout_params);
        dialog_layout.setPadding(0, 0, 0, Utils.pxFromDp(context, 16));

        LinearLayout.LayoutParams chart_layout_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        interval_graph = new PieChart(context);
        interval_graph.setLayoutParams(chart_layout_params);
        interval_graph.requestLayout();
        // The height is changed on the params assigned just above, which makes it a fixed 400 dp.
        interval_graph.getLayoutParams().height = Utils.pxFromDp(context, 400);
        interval_graph.setPadding(0, 0, Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
        dialog_layout.addView(interval_graph);

        // The chart is configured before its data is set.
        initIntervalGraph(interval_graph);
        setDataIntervalGraph(interval_graph);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000);

        dialog_report.setView(dialog_layout);

        dialog_report.setNegativeButton("BACK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                show_piechart = false;
                dialog.cancel();
            }
        });

        AlertDialog alert = dialog_report.create();
        alert.show();
        // show_piechart is set only after the dialog is showing.
        show_piechart = true;
    }

    /* INIT GRAPH FUNCTIONS */

    public static void initMotionGraph(com.github.mikephil.charting.charts.LineChart motion_graph) {
        motion_graph.getDescription().setEnabled(false);

        // enable touch gestures
        motion_graph.setTouchEnabled(true);

        // enable scaling and dragging
        motion_graph.setDragEnabled(true);
        motion_graph.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        motion_graph.setPinchZoom(true);

        motion_graph.setBackgroundColor(Color.TRANSPARENT);

        XAxis xAxis = motion_graph.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(true);

        YAxis leftAxis = motion_graph.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawLabels(true);
        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);

        motion_graph.getAxisRight().setEnabled(false);
        motion_graph.getLegend().setTextColor(Color.WHITE);
        motion_graph.getLegend().setWordWrapEnabled(true);
        motion_graph.setHighlightPerDragEnabled(false);
        motion_graph.setHighlightPerTapEnabled(false);

        // Each init replaces the shared list, so series from the previous graph are dropped.
        dataSets = new ArrayList<ILineDataSet>();
    }

    public static void initIntervalGraph(PieChart interval_graph) {
        interval_graph.setUsePercentValues(false);
        interval_graph.getDescription().setEnabled(false);
        interval_graph.setExtraOffsets(5, 10, 5, 5);

        interval_graph.setDragDecelerationFrictionCoef(0.95f); // if != 0.0f, the chart will slowly come to a halt after the user stopped dragging it

        interval_graph.setDrawHoleEnabled(true);
        interval_graph.setHoleColor(Color.TRANSPARENT);
        interval_graph.setTransparentCircleColor(Color.TRANSPARENT);
        interval_graph.setTransparentCircleAlpha(110);
        interval_graph.setHoleRadius(50f);
        // The transparent circle matches the hole radius and colour, so no ring shows around the
        // hole.
        interval_graph.setTransparentCircleRadius(50f);

        interval_graph.setDrawCenterText(true);
        // At 270 degrees the first slice starts at the top.
        interval_graph.setRotationAngle(270f);
        interval_graph.setRotationEnabled(true); // enable / disable rotating of the chart by touch
        interval_graph.setHighlightPerTapEnabled(true);

        Legend l = interval_graph.getLegend();
        l.setEnabled(false);
    }

}
