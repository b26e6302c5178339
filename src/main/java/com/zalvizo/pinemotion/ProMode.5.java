package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * Dialogs and helpers work through the static context and views, so these must be set before any
 * static method is called.
 */
public class ProMode extends Activity {

	/* DEFINE VARIABLES*/
	public static Activity context;
    public static HorizontalScrollView horizontalScrollView;

    static float width;
    static float gapOneSecond;

    /* DIALOGS */

    static void showSetTimemarkerDialog() {
        // The dialog opens only while mode_status is 0. Otherwise the call does nothing.
        if (ProModeObject.mode_status != 0) {
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.time_marker));

        LinearLayout layout = new LinearLayout(context);
        final LinearLayout.LayoutParams lparamsFull = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparamsFull.gravity = Gravity.CENTER;

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(lparamsFull);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        final TextView textView1 = new TextView(context);
        textView1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) textView1.getLayoutParams()).topMargin = Utils.pxFromDp(ProMode.context, 20);
        textView1.setTextSize(14);
        textView1.setGravity(Gravity.CENTER);
        if (ProModeObject.recordingMode) {
            textView1.setText(context.getResources().getString(R.string.set_time_marker_to_frame) + ":");
        } else {
            textView1.setText(context.getResources().getString(R.string.set_time_marker_to_time) + " [s]:");
        }
        layout.addView(textView1);

        LinearLayout timeLayout = new LinearLayout(context);
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        timeLayout.setLayoutParams(lparamsFull);
        timeLayout.setGravity(Gravity.CENTER_VERTICAL);

        final NumberPicker n1 = new NumberPicker(context);
        final NumberPicker n2 = new NumberPicker(context);
        final NumberPicker n3 = new NumberPicker(context);
        final NumberPicker n4 = new NumberPicker(context);
        final NumberPicker n5 = new NumberPicker(context);
        final NumberPicker n6 = new NumberPicker(context);

        int pickerWidth = Utils.pxFromDp(ProMode.context, 44);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(pickerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        double time = ProModeObject.timeMarkerTime;

        // in recording mode the marker is shown as a frame number
        if (ProModeObject.recordingMode) {
            // Example: at fps 25, a stored marker of 8 shows as frame 20. The OK handler reverses
            // this with set * 10 / fps.
            time = time / 10.0 * ProModeObject.fps;
        }
        // n1
        n1.setMaxValue(9);
        n1.setMinValue(0);
        n1.setWrapSelectorWheel(false);
        // Each picker holds one decimal digit: n1 to n5 are ten-thousands down to units and n6 is
        // tenths, so 12345.6 shows as 1 2 3 4 5 6. n1 has no % 10, so it only fits values below
        // 100000.
        n1.setValue((int) (time / 10000.0));
        n1.setLayoutParams(lparams);
        timeLayout.addView(n1);
        // n2
        n2.setMaxValue(9);
        n2.setMinValue(0);
        n2.setWrapSelectorWheel(false);
        n2.setValue((int) ((time / 1000.0) % 10));
        n2.setLayoutParams(lparams);
        timeLayout.addView(n2);
        // n3
        n3.setMaxValue(9);
        n3.setMinValue(0);
        n3.setWrapSelectorWheel(false);
        n3.setValue((int) ((time / 100.0) % 10));
        n3.setLayoutParams(lparams);
        timeLayout.addView(n3);
        // n4
        n4.setMaxValue(9);
        n4.setMinValue(0);
        n4.setWrapSelectorWheel(false);
        n4.setValue((int) ((time / 10.0) % 10));
        n4.setLayoutParams(lparams);
        timeLayout.addView(n4);
        // n5
        n5.setMaxValue(9);
        n5.setMinValue(0);
        n5.setWrapSelectorWheel(false);
        n5.setValue((int) ((time / 1.0) % 10));
        n5.setLayoutParams(lparams);
        timeLayout.addView(n5);
        // .
        final TextView textView2 = new TextView(context);
        textView2.setTextSize(20);
        textView2.setGravity(Gravity.CENTER_VERTICAL);
        textView2.setText(".");
        textView2.setPadding(20, 0, 20, 0);
        final LinearLayout.LayoutParams lparamsWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparamsWrap.gravity = Gravity.CENTER_VERTICAL;
        textView2.setLayoutParams(lparamsWrap);
        // In recording mode the decimal point is left out, but n6 is still added and still read as
        // tenths.
        if (!ProModeObject.recordingMode) {
            timeLayout.addView(textView2);
        }
        // n6
        n6.setMaxValue(9);
        n6.setMinValue(0);
        n6.setWrapSelectorWheel(false);
        n6.setValue((int) ((time * 10.0) % 10));
        n6.setLayoutParams(lparams);
        timeLayout.addView(n6);


        layout.addView(timeLayout);
        alertDialogBuilder.setView(layout);

        // setting OK Button
        alertDialogBuilder.setPositiveButton(R.string.set_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        double set = (int) (n1.getValue()) * 10000 + (int) (n2.getValue()) * 1000 + (int) (n3.getValue()) * 100 + (int) (n4.getValue()) * 10 + (int) (n5.getValue()) + (n6.getValue()) / 10.0;

                        if (ProModeObject.recordingMode) {
                            set = set * 10.0 / ProModeObject.fps;
                        } else {
                            set = set * 10.0 / 10.0;
                        }
                        if (set > ProModeObject.maxGraphTime) {
                            // Extends the graph to 20 past the marker, rounded up. For example,
                            // 103.2 gives 124.
                            ProModeObject.maxGraphTime = (int) Math.ceil(set) + 20;
                        }
                        ProModeObject.timeMarkerTime = set;
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        ProMode.context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // The marker's x position in pixels is time × gapOneSecond × 2.
                        ProModeObject.timeMakerLocation = (int) (ProModeObject.timeMarkerTime * gapOneSecond * 2);
                        ProMode.updateScreen(0);
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // Posted to the main looper so the scroll runs after this click handler
                        // and updateScreen have finished.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // center the time marker on screen
                                ProMode.horizontalScrollView.scrollTo((int) (ProModeObject.timeMakerLocation - (width / 2.0f)), 0);
                            }
                        });

                    }
                });
        //Setting Cancel Button
        alertDialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Making Alert Dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Get maximum keyframe time and derive frame count, minimum motor time and interval from it
     */
    public static void getMaxMotorTime() {
        ProModeObject.maxKeyframeTime = 0;
        int numMaxFrame = 0;

        // Motors are looked up by the keys "1" to size. A missing key returns null and fails here.
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
            MotorObject.Motor curMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            for (int k = 0; k < curMotor.keyframesList[ProModeObject.multilapseSlotActive].size(); k++) {

                // The frame count is the largest keyframe time times fps, truncated toward zero.
                if (curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time * ProModeObject.fps > numMaxFrame) {
                    numMaxFrame = (int) (curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time * ProModeObject.fps);
                }

                if (curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time > ProModeObject.maxKeyframeTime) {
                    ProModeObject.maxKeyframeTime = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time;
                }
            }

        }

        int resolution = 50;
        // Each segment is sampled every 1/50 of the longest keyframe time, in ms. For example, a
        // time of 10 gives a step of 200 ms.
        double step = ProModeObject.maxKeyframeTime * 1000 / (double) resolution;

        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
            MotorObject.Motor curMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            // A motor needs two keyframes to form a segment. With fewer, it does not affect
            // t_motor.
            if (curMotor.keyframesList[ProModeObject.multilapseSlotActive].size() > 1) {

                // If every sampled slope is zero, maxTime stays 0 and segment 0 is used.
                double maxSpeed = 0;
                double maxTime = 0;
                int maxSpeedIndex = 0;

                for (int k = 0; k < curMotor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1; k++) {

                    double start = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time;
                    double end = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).time;
                    double range = (end - start);

                    // sample the segment to find the time of the highest slope
                    for (int z = 0; z <= range * 1000; z = z + Math.max(1, (int) step)) {
                        double time = z / 1000.0 + curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time;

                        double curSpeed = ProModeCanvasVelocity.getSlopeAtTime(time,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).position,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointFwX,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointFwY,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).controlPointBwX,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).controlPointBwY,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).time,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).position);

                        // The absolute value is used so that moves in either direction count.
                        if (Math.abs(curSpeed) > maxSpeed) {
                            maxSpeed = Math.abs(curSpeed);
                            maxTime = time;
                            maxSpeedIndex = k;
                        }

                    }
                }
                Log.d("1", "Max Speed at: " + maxTime);

                double positionA = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex).time;
                double positionB = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex).position;
                double positionC = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex).controlPointFwX;
                double positionD = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex).controlPointFwY;

                double positionWgACurrent = ProModeCanvasVelocity.getPositionAtTime(maxTime, positionA, positionB, positionC, positionD,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).controlPointBwX,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).controlPointBwY,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).time,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).position);

                // Position one frame before the fastest sample, so positionOffset is how far the
                // motor moves between two consecutive frames at its steepest point.
                double positionWgACurrentPrev = ProModeCanvasVelocity.getPositionAtTime(((int) (maxTime * ProModeObject.fps) - 1) / ProModeObject.fps, positionA, positionB, positionC, positionD,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).controlPointBwX,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).controlPointBwY,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).time,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).position);

                double positionOffset = Math.abs(positionWgACurrent - positionWgACurrentPrev);
                Log.d("1", "Max Step: " + step);

                double maxAllowedPositionOffset = 40;
                Log.d("1", "Max Speed: " + MotorObject.getMaxMotorSpeed(curMotor) * 0.5);
                Log.d("1", "Current Speed: " + ProModeCanvasVelocity.getMaxMotorSpeed(positionOffset, ProModeObject.t_motor / 10.0, (int) maxAllowedPositionOffset));
                // Uses half of the motor's maximum speed. The result is multiplied by 10 because
                // the t_ values are in tenths of a second, as t_motor / 10.0 above shows.
                ProModeObject.t_motor_min = (int) (ProModeCanvasVelocity.getMaxMoveTime(positionOffset, (MotorObject.getMaxMotorSpeed(curMotor) * 0.5), (int) maxAllowedPositionOffset) * 10);
                // t_motor_min is overwritten for each motor, but t_motor only ever grows, so after
                // the loop t_motor covers the slowest-limited motor.
                if (ProModeObject.t_motor_min > ProModeObject.t_motor) {
                    ProModeObject.t_motor = ProModeObject.t_motor_min;
                }
            }
        }

        if (ProModeObject.multilapseActive) {
            // Multilapse assumes 10 slots, so every keyframesList must have at least 10 entries.
            boolean slotActive[] = new boolean[10];
            int slotsActive = 0;
            for (int i = 0; i < 10; i++) {
                for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
                    MotorObject.Motor curMotor = MotorObject.MOTORS_MAP.get(Integer.toString(m));
                    // A slot counts as active when any motor has two or more keyframes in it. The
                    // break ensures each slot is counted only once.
                    if (curMotor.keyframesList[i].size() >= 2) {
                        slotActive[i] = true;
                        slotsActive++;
                        break;
                    }
                }
            }
            if (slotsActive > 1) {
                // The result is in seconds and is stored in tenths.
                double minSlotInterval = calculateMultilapseMinInterval();
                ProModeObject.t_min_interval = (int) (minSlotInterval * 10);
            } else {
                ProModeObject.t_min_interval = ProModeObject.t_focus + ProModeObject.t_shutter + ProModeObject.t_delay + ProModeObject.t_motor + ProModeObject.t_static;
            }
        } else {
            // Without multilapse, t_static is not part of the minimum interval.
            ProModeObject.t_min_interval = ProModeObject.t_focus + ProModeObject.t_shutter + ProModeObject.t_delay + ProModeObject.t_motor;
        }

        // The interval is never below the minimum, so t_buffer is never negative.
        if (ProModeObject.t_min_interval > ProModeObject.t_interval) {
            ProModeObject.t_interval = ProModeObject.t_min_interval;
        }
        ProModeObject.t_buffer = ProModeObject.t_interval - ProModeObject.t_min_interval;
        ProModeObject.num_frames = numMaxFrame;
        ProModeObject.t_length = ProModeObject.num_frames / ProModeObject.fps;
        // The result is in seconds. For example, t_interval 20 (2.0 s) over 250 frames gives 500.
        ProModeObject.t_recording = (ProModeObject.t_interval / 10.0) * ProModeObject.num_frames;

    }
}
