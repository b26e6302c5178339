package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class ProMode extends Activity {

    public static ProgressDialog progress;
    public static AsyncTask mTask;
    public static Activity context;

	public static boolean request_positions_video=false;
	public static boolean wait_for_finished_video=false;
	public static boolean wait_for_position_video=false;
	public static boolean wait_for_start_position_video=false;
	public static boolean noPine2Connected;

	public static int position_ready_count_video;
	public static int noKeyframesSetCount = 0;

	/**
	 * Does nothing while deleting, Bezier editing or keyframe editing is active. The dialog
	 * appears only when noKeyframesSetCount, as checkKeyframeStatus() leaves it, equals the motor
	 * count.
	 */
	static void moveAllToMarker() {

		if(ProModeObject.deleteKeyframesActive==false&&ProModeObject.editBezierActive==false&&ProModeObject.editKeyframesActive==false) {

            checkKeyframeStatus();

			if(noKeyframesSetCount==MotorObject.MOTORS_MAP.size()){

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(context.getResources().getString(R.string.no_keyframes_set));
				builder.setMessage(context.getResources().getString(R.string.please_set_keyframes_for_feature));
				builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				AlertDialog alert11 = builder.create();
				alert11.show();
				alert11.getWindow().getAttributes();
				// Looked up after show(), when the dialog's message view exists.
				TextView textView = (TextView) alert11.findViewById(android.R.id.message);
				textView.setTextSize(16);
			}else {

                // Posted so the dialog is built on the main thread. TaskStart is started below
                // without waiting for this runnable.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        progress = new ProgressDialog(context);
                        progress.show();
                        progress.getWindow().setBackgroundDrawable(
                                new ColorDrawable(0));
                        progress.setContentView(R.layout.progressdialog);
                        progress.setCancelable(false);
                    }
                });

                // multilapseSlotActive indexes keyframesList from zero, while
                // multilapseOnlyPlaySlot counts from one, so slot 0 becomes 1.
                ProModeObject.multilapseOnlyPlaySlot = ProModeObject.multilapseSlotActive + 1;

                mTask = new TaskStart().execute();
            }
		}
	}

	/**
	 * Recomputes Bezier handles for the active slot. A selected_motor of 0 means all motors, and
	 * range is the number of smoothing passes.
	 */
	static void adjustKeyframes(int selected_motor, int changed_keyframe, int range) {

		// The pass counter does not enter the formula. Each pass reads the next keyframe's handles
		// as the previous pass left them, so extra passes can move the result further.
		for (int curve=1;curve<=range;curve++) {
			int firstMotor = selected_motor;
			int lastMotor = selected_motor;
			int motor_count = MotorObject.MOTORS_MAP.size();
			// Motor 0 means: adjust all motors
			if (firstMotor == 0) {
				firstMotor = 1;
				lastMotor = motor_count;
			}
			for (int i = firstMotor; i <= lastMotor; i++) {
				MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
				for (int to_be_changed_keyframe = 0; to_be_changed_keyframe < motor.keyframesList[ProModeObject.multilapseSlotActive].size(); to_be_changed_keyframe++) {
					// Every keyframe first gets flat handles at its own position. Only interior
					// keyframes that pass the test below get sloped ones, so the first and last
					// keyframes always stay flat.
					motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwY = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position;
					motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointBwY = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position;
					if (ProModeObject.inBetweenKeyframesSooth && (to_be_changed_keyframe == changed_keyframe || motor.settingInBetweenKeyframe == false) && to_be_changed_keyframe > 0 && to_be_changed_keyframe < motor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1) {
						double curve_start_position_x = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position;
						double curve_start_position_y = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe + 1).position;
						double curve_start_position_x_earlier = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe - 1).position;
						double control_point_x = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time;
						double control_point_x_range_later = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe + 1).time;
						double control_point_x_range_earlier = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe - 1).time;
						// Slope between the previous keyframe's forward handle and the next
						// keyframe's backward handle. If both handles share an X, the double
						// division gives Infinity or NaN instead of throwing.
						double range_slope = (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe + 1).controlPointBwY - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe - 1).controlPointFwY) / (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe + 1).controlPointBwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe - 1).controlPointFwX);
						// The handle length is a third of the shorter time gap, mirrored on both
						// sides, so neither handle passes a neighbour. With times 0, 4 and 10 the
						// earlier gap of 4 is used, giving FwX of about 5.33 and BwX of about
						// 2.67.
						if ((control_point_x_range_later - control_point_x) < (control_point_x - control_point_x_range_earlier)) {
							motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX = control_point_x + (control_point_x_range_later - control_point_x) / 3;
							motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time - (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time);
						} else {
							motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX = control_point_x + (control_point_x - control_point_x_range_earlier) / 3;
							motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time - (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time);
						}
						// FwY lies on the neighbour slope and BwY mirrors it through the position,
						// which keeps the tangent continuous. For example, position 100, slope 5
						// and FwX 1.33 past the keyframe give 106.67 and 93.33.
						motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwY = (curve_start_position_x + (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX - control_point_x) * range_slope);
						motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointBwY = (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position) - (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwY - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position);
					}
				}
			}
		}
	}

	static void addKeyframeAll() {

        // Works only when mode_status is 0. Any other value shows the not_while_recording toast.
        if(ProModeObject.mode_status==0) {

            if (ProModeObject.deleteKeyframesActive == false && ProModeObject.editBezierActive == false && ProModeObject.editKeyframesActive == false) {

                request_positions_video = true;
                wait_for_finished_video = false;
                wait_for_position_video = false;
                wait_for_start_position_video = false;
                position_ready_count_video = 0;

                ProModeObject.updateSingleKeyframe = false;

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        progress = new ProgressDialog(context);
                        progress.setTitle(R.string.keyframe_setting);
                        progress.setMessage(context.getResources().getString(R.string.keyframe_wait));
                        progress.setCancelable(false);
                        // Cancel only dismisses the dialog, and the keyframe work already queued
                        // keeps running.
                        progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        progress.show();
                    }
                });

                // AsyncTask.execute(Runnable) uses the shared serial executor, so this work waits
                // behind any other queued AsyncTask work.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Motors are looked up by the keys "1" to size(). A gap in the keys yields
                        // null and then a NullPointerException.
                        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                            MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                            motor.keyframeToSet = 0;
                            boolean keyframeExists = false;
                            for (int k = 0; k < motor.keyframesList[ProModeObject.multilapseSlotActive].size(); k++) {
                                // The first keyframe later than the marker becomes the insertion
                                // index. A keyframe at the marker or up to 0.2 after it is reused
                                // instead. With times 0, 5 and 10, a marker of 4.9 reuses index 1
                                // while 5.1 inserts at index 2, because a keyframe before the
                                // marker never counts as existing.
                                if (ProModeObject.timeMarkerTime > motor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time) {
                                    motor.keyframeToSet = k + 1;
                                } else if (Math.abs(ProModeObject.timeMarkerTime - motor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time) < 0.2) {
                                    motor.keyframeToSet = k;
                                    keyframeExists = true;
                                }
                            }
                            // Decided on the list size before any insert, and read by
                            // adjustKeyframes to choose which keyframes it smooths.
                            if (motor.keyframeToSet > 0 && motor.keyframeToSet < motor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1) {
                                motor.settingInBetweenKeyframe = true;
                            } else {
                                motor.settingInBetweenKeyframe = false;
                            }
                            if (!keyframeExists) {

                                // A motor that already holds 20 keyframes is skipped entirely,
                                // including its command and the moveWhileDragging reset at the end
                                // of the loop.
                                if(motor.keyframesList[ProModeObject.multilapseSlotActive].size()==20){
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ProMode.context, R.string.max_20_keyframes, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    continue;
                                }

                                // Inserted with position 0 and all handles collapsed onto the
                                // marker time. Only the demo or no-Pine2 branch below fills in the
                                // position here.
                                motor.keyframesList[ProModeObject.multilapseSlotActive].add(motor.keyframeToSet, new MotorObject.BezierKeyframe(ProModeObject.timeMarkerTime, 0, ProModeObject.timeMarkerTime, 0, ProModeObject.timeMarkerTime, 0));
                                if (motor.keyframeToSet > 0) {
                                    // Each handle takes defaultBezierControlPointRatio percent of
                                    // its gap. With neighbours at 0 and 6 and a ratio of 33, the
                                    // earlier keyframe's FwX is 1.98 and the new keyframe's BwX is
                                    // 4.02.
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet - 1).controlPointFwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet - 1).time + ((motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time - motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet - 1).time) * ProModeObject.defaultBezierControlPointRatio) / 100;
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time - ((motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time - motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet - 1).time) * ProModeObject.defaultBezierControlPointRatio) / 100;
                                }
                                // Tested on the size after the insert, so this holds only when a
                                // later keyframe exists.
                                if (motor.keyframeToSet < motor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1) {
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).controlPointFwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time + ((motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet + 1).time - motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time) * ProModeObject.defaultBezierControlPointRatio) / 100;
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet + 1).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet + 1).time - ((motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet + 1).time - motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time) * ProModeObject.defaultBezierControlPointRatio) / 100;
                                }
                                Bluetooth.data_received = "";
                                Bluetooth.data_received_final = "";
                                Bluetooth.data_received_last = "";
                                if (Bluetooth.demo_mode == false && ProMode.noPine2Connected == false) {
                                    try {
                                        // Runs on the AsyncTask executor, not the UI thread, and
                                        // spaces the per-motor writes at least 300 ms apart.
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // The keyframe id packs three values as motorNumber*1000 +
                                        // (keyframeToSet+1)*10 + slot; for example motor 2, index
                                        // 3 and slot 1 give 2041. The last field is the marker in
                                        // frames, so 2.5 s at 25 fps gives 62. The ones digit
                                        // holds the slot, so the id stays unambiguous only for
                                        // slots 0 to 9, and the 20-keyframe cap keeps (index+1)*10
                                        // at 200 or less.
                                        Bluetooth.mDataMDLP.setValue("<".concat(String.valueOf(motor.getBoxNumber())).concat(",XPO,2,").concat(String.valueOf(Integer.parseInt(motor.getMotorNumber()) * 1000 + (motor.keyframeToSet + 1) * 10 + ProModeObject.multilapseSlotActive)).concat(",").concat(String.valueOf((int) (ProModeObject.timeMarkerTime * ProModeObject.fps))).concat(">"));
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Demo mode or no Pine2 connected: take the current position directly
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).position = motor.currentPosition;
                                    // Ten smoothing passes, on this motor only.
                                    adjustKeyframes(i, motor.keyframeToSet, 10);
                                }
                            } else {
                                Bluetooth.data_received = "";
                                Bluetooth.data_received_final = "";
                                Bluetooth.data_received_last = "";
                                if (Bluetooth.demo_mode == false && ProMode.noPine2Connected == false) {
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Uses the same id layout as the insert command but sends
                                        // no frame value; this path runs when the marker hits an
                                        // existing keyframe.
                                        Bluetooth.mDataMDLP.setValue("<".concat(String.valueOf(motor.getBoxNumber())).concat(",XOV,1,").concat(String.valueOf(Integer.parseInt(motor.getMotorNumber()) * 1000 + (motor.keyframeToSet + 1) * 10 + ProModeObject.multilapseSlotActive)).concat(">"));
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Demo mode or no Pine2 connected: take the current position directly
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).position = motor.currentPosition;
                                    adjustKeyframes(i, motor.keyframeToSet, 10);
                                }
                            }
                            ProModeObject.moveWhileDragging = false;
                        }
                    }
                });

                if (Bluetooth.demo_mode || noPine2Connected) {
                    // Posted after the runnable that creates progress, so on the same main looper
                    // it runs once the dialog exists. Only in this mode does the method dismiss
                    // the dialog and store a snapshot.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            progress.dismiss();
                            updateScreen(0);

                            backupRestoreKeyframes(true, true);
                        }
                    });
                }
            }
        }
        else{
            Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
        }
	}

    /**
     * With add=true, stores a deep copy of every motor's active-slot keyframes as a new snapshot
     * and ignores forward. With add=false, steps the snapshot index forward or back and copies
     * that snapshot into the live list.
     */
    static void backupRestoreKeyframes(boolean forward, boolean add){

        if(add){

            for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                ArrayList<MotorObject.BezierKeyframe> keyframeList = new ArrayList<>();

                for(int j=0; j<motor.keyframesList[ProModeObject.multilapseSlotActive].size();j++){
                    double time = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).time;
                    double position = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).position;
                    double controlPointFwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX;
                    double controlPointFwY = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY;
                    double controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX;
                    double controlPointBwY = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY;
                    keyframeList.add(new MotorObject.BezierKeyframe(time, position, controlPointFwX, controlPointFwY, controlPointBwX, controlPointBwY));
                }

                // A new snapshot first drops every snapshot after the current index. With 5
                // snapshots and index 2, three remain; the append then makes 4 with index 3.
                while(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]<motor.keyframesListBackup[ProModeObject.multilapseSlotActive].size()-1) {
                    motor.keyframesListBackup[ProModeObject.multilapseSlotActive].remove(motor.keyframesListBackup[ProModeObject.multilapseSlotActive].size() - 1);
                }

                motor.keyframesListBackup[ProModeObject.multilapseSlotActive].add(keyframeList);
                motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]++;
            }
        }else{

            if(forward){

                ProModeObject.backupRestoreUsed = true;

                for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]++;
                    if(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]>=motor.keyframesListBackup[ProModeObject.multilapseSlotActive].size()){
                        motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]=motor.keyframesListBackup[ProModeObject.multilapseSlotActive].size()-1;
                    }
                }
            }else{

                ProModeObject.backupRestoreUsed = true;

                for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]--;
                    if(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]<0){
                        motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]=0;
                    }
                }
            }

            // Copies into new BezierKeyframe objects, so later edits to the live list leave the
            // snapshot unchanged. At least one snapshot must exist for the slot, or get throws
            // IndexOutOfBoundsException.
            for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                motor.keyframesList[ProModeObject.multilapseSlotActive].clear();
                for(int j=0; j<motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).size();j++){
                    double time = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).time;
                    double position = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).position;
                    double controlPointFwX = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).controlPointFwX;
                    double controlPointFwY = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).controlPointFwY;
                    double controlPointBwX = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).controlPointBwX;
                    double controlPointBwY = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).controlPointBwY;
                    motor.keyframesList[ProModeObject.multilapseSlotActive].add(new MotorObject.BezierKeyframe(time, position, controlPointFwX, controlPointFwY, controlPointBwX, controlPointBwY));
                }
            }
        }
    }
}
