package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.util.Map;

/**
 * Pro mode screen; its static helpers share state through these static fields.
 */
public class ProMode extends Activity {

	/**
	 * Must be set before showScaleTimeDialog runs; editor must be set before saveSharedPrefs.
	 */
	public static Activity context = null;
	public static SharedPreferences.Editor editor = null;
	public static int position_ready_count_video = 0;
	public static boolean request_positions_video = false;
	public static boolean wait_for_position_video = false;
	public static boolean wait_for_start_position_video = false;
	public static boolean wait_for_finished_video = false;
	public static ProgressDialog progress = null;

	/**
	 * Shows a dialog that rescales all keyframes of the active multilapse slot so the latest one
	 * lands on the entered duration, in seconds or in frames depending on recordingMode.
	 */
	static void showScaleTimeDialog() {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setCancelable(false);
		if (!ProModeObject.recordingMode) {
			dialog.setTitle(R.string.scale_keyframes_time);
		} else {
			dialog.setTitle(R.string.scale_keyframes_frames);
		}

		LinearLayout ll = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(lp);
		ll.setGravity(Gravity.CENTER_VERTICAL);

		double maxTimeInSeconds = 0.0;
		MotorObject.Motor tmp_motor = null;

		// Find longest available lane from all keyframe lists
		for (int iterator = 1; iterator <= MotorObject.MOTORS_MAP.size(); iterator++) {

			tmp_motor = MotorObject.MOTORS_MAP.get(Integer.toString(iterator));

			for (int i = 0; i < tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
					.size(); i++) {

				if (tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
						.get(i).time > maxTimeInSeconds) {

					maxTimeInSeconds = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
							.get(i).time;
				}
			}
		}

		// Truncates to one decimal rather than rounding, e.g. 12.37 s becomes 12.3 s; every
		// keyframe is later scaled against this value.
		final double maxTimeRounded = ((int) (maxTimeInSeconds * 10)) / 10.0;
		double currentValue = 0;

		if (!ProModeObject.recordingMode) {
			currentValue = maxTimeRounded;
		} else {
			// In recording mode the pickers hold frames divided by 10, e.g. 12.3 s at 25 fps gives
			// 30.75, shown as the digits 0 3 0 7 with no dot, which reads as 307 frames.
			currentValue = ((double) maxTimeRounded * (double) ProModeObject.fps) / 10.0;
		}

		// create TextView
		TextView tv1 = new TextView(context);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.topMargin = Utils.pxFromDp(context, 20);
		lp1.leftMargin = Utils.pxFromDp(context, 20);
		lp1.rightMargin = Utils.pxFromDp(context, 20);
		tv1.setLayoutParams(lp1);
		tv1.setTextSize(16);
		tv1.setGravity(Gravity.CENTER);

		if (ProModeObject.recordingMode) {
			tv1.setText(context.getResources().getString(
					R.string.scale_keyframes_frames_info_1)
					+ " "
					+ Integer.toString((int) (maxTimeRounded * ProModeObject.fps))
					+ " "
					+ context.getResources().getString(
							R.string.scale_keyframes_frames_info_2));
		} else {
			tv1.setText(context.getResources().getString(
					R.string.scale_keyframes_time_info_1)
					+ " "
					+ String.format("%.1f", maxTimeRounded)
					+ " "
					+ context.getResources().getString(
							R.string.scale_keyframes_time_info_2));
		}
		ll.addView(tv1);

		LinearLayout ll1 = new LinearLayout(context);
		ll1.setOrientation(LinearLayout.HORIZONTAL);
		ll1.setLayoutParams(lp);
		ll1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker10 = new NumberPicker(context);
		final NumberPicker nomPicker20 = new NumberPicker(context);
		final NumberPicker nomPicker30 = new NumberPicker(context);
		final NumberPicker nomPicker40 = new NumberPicker(context);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				Utils.pxFromDp(context, 44),
				LinearLayout.LayoutParams.WRAP_CONTENT);

		nomPicker10.setMaxValue(9);
		nomPicker10.setMinValue(0);
		nomPicker10.setWrapSelectorWheel(false);
		// Four digit pickers (hundreds, tens, ones, tenths) cover 0 to 999.9 only.
		nomPicker10.setValue((int) (currentValue / 100));
		nomPicker10.setLayoutParams(layoutParams1);
		ll1.addView(nomPicker10);

		nomPicker20.setMaxValue(9);
		nomPicker20.setMinValue(0);
		nomPicker20.setWrapSelectorWheel(false);
		nomPicker20.setValue((int) (currentValue / 10 % 10));
		nomPicker20.setLayoutParams(layoutParams1);
		ll1.addView(nomPicker20);

		nomPicker30.setMaxValue(9);
		nomPicker30.setMinValue(0);
		nomPicker30.setWrapSelectorWheel(false);
		nomPicker30.setValue((int) (currentValue / 1 % 10));
		nomPicker30.setLayoutParams(layoutParams1);
		ll1.addView(nomPicker30);

		TextView tv2 = new TextView(context);
		tv2.setTextSize(20);
		tv2.setGravity(Gravity.CENTER_VERTICAL);
		tv2.setText(".");
		tv2.setPadding(20, 0, 20, 0);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.CENTER_VERTICAL;
		tv2.setLayoutParams(lp2);

		if (!ProModeObject.recordingMode) {
			ll1.addView(tv2);
		}

		nomPicker40.setMaxValue(9);
		nomPicker40.setMinValue(0);
		nomPicker40.setWrapSelectorWheel(false);
		nomPicker40.setValue((int) (currentValue * 10 % 10));
		nomPicker40.setLayoutParams(layoutParams1);
		ll1.addView(nomPicker40);

		ll.addView(ll1);

		dialog.setView(ll);

		dialog.setPositiveButton(R.string.set_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

						// Rebuilds the value from the four digits, e.g. 0, 1, 2 and 5 give 12.5.
						double new_total_duration = ((nomPicker10.getValue()) * 100)
								+ ((nomPicker20.getValue()) * 10)
								+ ((nomPicker30.getValue())
										* 1)
								+ ((nomPicker40.getValue()) / 10.0);

						if (ProModeObject.recordingMode) {
							// Converts the frame count back to seconds, e.g. digits 0 3 0 7 give
							// 30.7 * 10 / 25 = 12.28 s.
							new_total_duration = new_total_duration * 10.0
									/ ProModeObject.fps;
						}

						// Minimum 1 second
						if (new_total_duration < 1.0) {
							new_total_duration = 1.0;
						}

						MotorObject.Motor tmp_motor = null;

						// Run through all available motors
						for (int iterator = 1; iterator <= MotorObject.MOTORS_MAP
								.size(); iterator++) {

							tmp_motor = MotorObject.MOTORS_MAP
									.get(Integer.toString(iterator));

							// Run through all available keyframes
							for (int iterator_keyframes = 0; iterator_keyframes < tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
									.size(); iterator_keyframes++) {

								// Offsets must be taken before time is overwritten below, because
								// control point X values are stored as absolute times and are
								// rebuilt from the new time.
								double cp_backward_offset = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).controlPointBwX
										- tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
												.get(iterator_keyframes).time;

								double cp_forward_offset = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).controlPointFwX
										- tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
												.get(iterator_keyframes).time;

								// Update TIME axis
								// Calculate scale factor between current
								// and new max duration and update all
								// keyframes including backward and forward
								// control points
								tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).time = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).time
										* (new_total_duration / maxTimeRounded);

								// Calculate Control Point X
								// position as an offset from TIME moved towards
								// new duration
								// CP position Y will be left untouched
								tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).controlPointBwX = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).time
										+ (cp_backward_offset * (new_total_duration / maxTimeRounded));

								tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).controlPointFwX = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).time
										+ (cp_forward_offset * (new_total_duration / maxTimeRounded));

								// Transfer updated keyframe to MDLP,
								// the keyframe time gets converted to frames
								try {
									// Keyframe id is motor * 1000 + (index + 1) * 10 + slot, e.g.
									// motor 2, third keyframe, slot 4 gives 2034; ids stay
									// distinct only while a slot has fewer than 100 keyframes. The
									// time is sent as whole frames.
									Bluetooth.mDataMDLP
											.setValue("<"
													+ String.valueOf(tmp_motor
															.getBoxNumber())
													+ ",XTI,2,"
													+ (((Integer.parseInt(tmp_motor
															.getMotorNumber())) * 1000)
															+ ((iterator_keyframes + 1) * 10) + ProModeObject.multilapseSlotActive)
													+ ","
													+ ((int) (tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
															.get(iterator_keyframes)
															.time * (double) ProModeObject.fps))
													+ ">");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									// Runs inside the click handler on the UI thread, so the
									// dialog blocks 300 ms per keyframe, e.g. 3 motors with 5
									// keyframes each block about 4.5 s.
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}

						}

						// backup keyframe buffer
						backupRestoreKeyframes(true, true);
						updateScreen(0);
					}
				}); // end of dialog.setPositiveButton

		dialog.setNegativeButton(R.string.cancel_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		final AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Asks each active motor for its position on a background thread, and only while mode_status
	 * is 0.
	 */
	public static void getCurrentPositionsAllMotors() {

		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {

				if (ProModeObject.mode_status == 0) {
					MotorObject.Motor tmp_motor = null;

					// Runs thru all active motors and asks controller for
					// current position
					for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP
							.entrySet()) {

						tmp_motor = entry.getValue();

						if (tmp_motor.getState() == true) {
							try {
								// Waits 500 ms before each request, so replies to consecutive
								// motors come in one at a time.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Clears the receive buffers and resets the video flags so the next
							// reply is read as a position answer for this motor.
							Bluetooth.data_received = "";
							Bluetooth.data_received_final = "";

							wait_for_position_video = true;
							request_positions_video = false;
							wait_for_finished_video = false;
							wait_for_start_position_video = false;
							position_ready_count_video = 0;

							try {
								Bluetooth.mDataMDLP
										.setValue("<"
												+ String.valueOf(tmp_motor
														.getBoxNumber())
												+ ",MGP,1,"
												+ tmp_motor.getMotorNumber()
												+ ">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Runs even when mode_status is not 0, so the progress dialog is always closed.
				Homescreen.progress.dismiss();
			}
		});
	}

	/**
	 * Writes all pro mode settings and every keyframe of all 10 slots to the shared preferences;
	 * an exception before commit means nothing is written in this call.
	 */
	public static void saveSharedPrefs() {

		try {

			// Generic
			editor.putBoolean("pro_recording_mode", ProModeObject.recordingMode);
			editor.putBoolean("pro_show_keyframe_markers",
					ProModeObject.showKeyframeMarkers);
			editor.putBoolean("pro_show_position_line",
					ProModeObject.showPositionLine);
			editor.putBoolean("pro_show_position_values",
					ProModeObject.showPositionValues);
			editor.putBoolean("pro_multilapse_active",
					ProModeObject.multilapseActive);
			editor.putInt("pro_multilapse_slot_active",
					ProModeObject.multilapseSlotActive);
			editor.putString("pro_multilapse_name_1",
					ProModeObject.multilapseSlotNames[0]);
			editor.putString("pro_multilapse_name_2",
					ProModeObject.multilapseSlotNames[1]);
			editor.putString("pro_multilapse_name_3",
					ProModeObject.multilapseSlotNames[2]);
			editor.putString("pro_multilapse_name_4",
					ProModeObject.multilapseSlotNames[3]);
			editor.putString("pro_multilapse_name_5",
					ProModeObject.multilapseSlotNames[4]);
			editor.putString("pro_multilapse_name_6",
					ProModeObject.multilapseSlotNames[5]);
			editor.putString("pro_multilapse_name_7",
					ProModeObject.multilapseSlotNames[6]);
			editor.putString("pro_multilapse_name_8",
					ProModeObject.multilapseSlotNames[7]);
			editor.putString("pro_multilapse_name_9",
					ProModeObject.multilapseSlotNames[8]);
			editor.putString("pro_multilapse_name_10",
					ProModeObject.multilapseSlotNames[9]);
			editor.putInt("pro_default_ease",
					ProModeObject.defaultBezierControlPointRatio);
			editor.putBoolean("pro_inbetween_smooth",
					ProModeObject.inBetweenKeyframesSooth);
			editor.putInt("pro_focus", ProModeObject.t_focus);
			editor.putInt("pro_shutter", ProModeObject.t_shutter);
			editor.putInt("pro_delay", ProModeObject.t_delay);
			editor.putInt("pro_static", ProModeObject.t_static);
			editor.putInt("pro_motor", ProModeObject.t_motor);
			editor.putInt("pro_interval", ProModeObject.t_interval);
			editor.putBoolean("pro_slave", ProModeObject.slave_status);
			// Doubles are stored as strings because SharedPreferences has no double type; reading
			// them back needs Double.parseDouble.
			editor.putString("pro_fps", Double.toString(ProModeObject.fps));
			editor.putBoolean("pro_keep_active", ProModeObject.keep_active);
			editor.putBoolean("pro_loop", ProModeObject.looping_status);
			editor.putBoolean("pro_shedule_start", ProModeObject.schedule_start);
			editor.putInt("pro_delay_minutes", ProModeObject.start_delay_minutes);
			editor.putInt("pro_delay_type", ProModeObject.start_delay_type);
			editor.putInt("pro_frames_keep_active_on",
					ProModeObject.frame_count_keep_active_on);
			editor.putInt("pro_frames_loop_off",
					ProModeObject.frame_count_loop_mode_off);
			editor.putLong("pro_start_time", ProModeObject.start_time_seconds);

			editor.putString("pro_seconds_start",
					Double.toString(ProModeObject.millis_start));
			editor.putString("pro_seconds_end",
					Double.toString(ProModeObject.millis_end));
			editor.putString("pro_seconds_pause",
					Double.toString(ProModeObject.millis_pause));
			editor.putString("pro_seconds_pause_delta",
					Double.toString(ProModeObject.millis_delta_pause));

			editor.putString("pro_max_time",
					Double.toString(ProModeObject.maxKeyframeTime));

			// Video Trigger

			editor.putInt("pro_video_trigger_signal",
					ProModeObject.triggerFunction);

			// Motor specific

			MotorObject.Motor tmp_motor = null;

			for (int iterator = 1; iterator <= MotorObject.MOTORS_MAP.size(); iterator++) {

				tmp_motor = MotorObject.MOTORS_MAP.get(Integer.toString(iterator));

				// Always writes 10 slots, so each keyframesList must have at least 10 entries.
				for (int i = 0; i < 10; i++) {

					// The count per slot bounds later reads; keys left over from keyframes that no
					// longer exist are not removed, but lie beyond this count.
					editor.putInt(tmp_motor.getBoxMac() + "_"
							+ tmp_motor.getMotorNumber() + "_num_kf_slot_" + i,
							tmp_motor.keyframesList[i].size());

					// Transfer all keyframes
					for (int i2 = 1; i2 <= tmp_motor.keyframesList[i].size(); i2++) {
						// Keyframe numbers in keys start at 1, and values are narrowed to float,
						// so some double precision is lost.
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_time",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).time);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_pos",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).position);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_cpfx",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).controlPointFwX);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_cpfy",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).controlPointFwY);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_cpbx",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).controlPointBwX);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_cpby",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).controlPointBwY);
					}
				}
			}

			// commit writes synchronously on the calling thread.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
