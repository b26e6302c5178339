package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import java.util.Calendar;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProMode extends Activity {

	public static boolean request_positions_video = false;
	public static int wait_for_start_position_count_video = 0;
	public static boolean wait_for_start_position_video = false;

	public static ProgressDialog progress;
	public static boolean wait_for_position_video;
	public static Activity context;

	public static ImageView autoFixKeyframes;
	public static HorizontalScrollView horizontalScrollView;
	public static View dialogView;

	public static AsyncTask mTask;

	public static boolean noPine2Connected = false;



	/**
	 * Works out the shortest interval between multi-lapse shots. Each frame time is sampled, and
	 * for each motor the travel times between consecutive slots are summed. The largest sum over
	 * all motors and frames, plus a per-slot allowance, is the result.
	 */
	static double calculateMultilapseMinInterval() {
        boolean slotsInUse[] = new boolean [10];

		//check how many slots are in use
		int slotsUsedCounter = 0;
		for (int t = 0; t < 10; t++) {
			for (int a = 1; a <= MotorObject.MOTORS_MAP.size(); a++) {
				// A slot counts as in use only when some motor has at least two keyframes in it,
				// since a single keyframe gives no segment to move along. Motors are looked up by
				// the keys "1" to the map size.
				if (MotorObject.MOTORS_MAP.get(Integer.toString(a)).keyframesList[t].size() >= 2) {
					slotsInUse[t] = true;
					slotsUsedCounter++;
					break;
				}
			}
		}

		// With zero or one slot in use there is nothing to move between, so no minimum applies.
		if (slotsUsedCounter <= 1 )
			return 0;

		//check what is the maximum time to set as limit
		for (int a = 1; a <= MotorObject.MOTORS_MAP.size(); a++)
			for (int t = 0; t < slotsUsedCounter; t++)
				for (int b = 1; b <= MotorObject.MOTORS_MAP.get(Integer.toString(a)).keyframesList[t].size(); b++)
					if (MotorObject.MOTORS_MAP.get(Integer.toString(a)).keyframesList[t].get(b - 1).time > ProModeObject.maxKeyframeTime)
						ProModeObject.maxKeyframeTime = MotorObject.MOTORS_MAP.get(Integer.toString(a)).keyframesList[t].get(b - 1).time;

		double max_time_this_frame[] = new double[10];
		int max_time_motor_number = 0;
		int max_time_frame_number = 0;
		double max_time = 0;
		for (int frame = 0; frame < ProModeObject.maxKeyframeTime * ProModeObject.fps; frame++) {

			double this_time = ((double) frame / ProModeObject.fps);

			double max_time_this_motor = 0;
			for (int motor = 1; motor <= MotorObject.MOTORS_MAP.size(); motor++) {
				MotorObject.Motor motor_object = MotorObject.MOTORS_MAP.get(Integer.toString(motor));

				for (int t = 0; t < slotsUsedCounter; t++) {

					double position_before = 0;

					double position_after = 0;
					//get position before
					for (int b = 0; b < (motor_object.keyframesList[t].size() - 1); b++) {
						// The match is half-open, so at exactly the last keyframe time no segment
						// matches and the position stays 0.
						if (this_time >= motor_object.keyframesList[t].get(b).time && this_time < motor_object.keyframesList[t].get(b + 1).time) {

							position_before = ProModeCanvasVelocity.getPositionAtTime(this_time, motor_object.keyframesList[t].get(b).time, motor_object.keyframesList[t].get(b).position,
                                    motor_object.keyframesList[t].get(b).controlPointFwX, motor_object.keyframesList[t].get(b).controlPointFwY, motor_object.keyframesList[t].get(b + 1).controlPointBwX,
                                    motor_object.keyframesList[t].get(b + 1).controlPointBwY, motor_object.keyframesList[t].get(b + 1).time, motor_object.keyframesList[t].get(b + 1).position);
						}
					}

					//get position after
					int slot_next = t+1;
					// The last slot wraps to slot 0, so the move back from the last slot to the
					// first is also counted.
					if (t == slotsUsedCounter-1)
						slot_next = 0;

					for (int b = 0; b < (motor_object.keyframesList[slot_next].size() - 1); b++) {
						if (this_time >= motor_object.keyframesList[slot_next].get(b).time && this_time < motor_object.keyframesList[slot_next].get(b + 1).time) {

							position_after = ProModeCanvasVelocity.getPositionAtTime(this_time, motor_object.keyframesList[slot_next].get(b).time, motor_object.keyframesList[slot_next].get(b).position,
                                    motor_object.keyframesList[slot_next].get(b).controlPointFwX, motor_object.keyframesList[slot_next].get(b).controlPointFwY, motor_object.keyframesList[slot_next].get(b + 1).controlPointBwX,
                                    motor_object.keyframesList[slot_next].get(b + 1).controlPointBwY, motor_object.keyframesList[slot_next].get(b + 1).time, motor_object.keyframesList[slot_next].get(b + 1).position);
						}
					}

					//check time
					double timeTaken = Math.abs(position_before - position_after) / MotorObject.getMaxMotorSpeed(motor_object);

                    // The raw travel time is scaled up, e.g. 100 units at a speed of 50 gives 2 s,
                    // and 2.858 s after scaling.
                    timeTaken = 1.429 * timeTaken;

					//minimum 1 second
					if (timeTaken < 1)
						timeTaken = 1;

					// Each slot-to-slot move costs at least 1 s, even when the positions are
					// equal.
					max_time_this_frame[t] = timeTaken;
				}

				double max_time_this_frame_all = 0;

				for (int t = 0; t < slotsUsedCounter; t++)
					max_time_this_frame_all += max_time_this_frame[t];

				if (max_time_this_frame_all > max_time_this_motor) {
					max_time_this_motor = max_time_this_frame_all;
					max_time_motor_number = motor;
				}
			}

			if (max_time_this_motor > max_time) {
				max_time = max_time_this_motor;
				max_time_frame_number = frame;
			}
		}

		Log.i("1", "Max Time at Frame " + max_time_frame_number + " of " + max_time + "s. from motor " + max_time_motor_number);

		// Worked example: max_time 5 s, 3 slots, and t_shutter + t_delay + t_static = 20 give 5 +
		// 3 * 20 / 10 = 11.
		double minimum_interval_to_shoot = max_time + slotsUsedCounter * (ProModeObject.t_shutter + ProModeObject.t_delay + ProModeObject.t_static) / (double) 10;

		Log.i("1", "Min. Multi-Lapse Interval is " + minimum_interval_to_shoot + " seconds");

		return minimum_interval_to_shoot;
    }



    /**
     * Stretches the active slot so that every segment flagged as over the speed limit comes back
     * under the motor's maximum speed. Every motor is scaled by one common factor, which keeps
     * their timing relative to each other. Each new keyframe time is then sent to the device.
     */
    static void autoFixKeyframes() {
        double longest_time_needed = 0;

		for (int motorNum = 1; motorNum <= MotorObject.MOTORS_MAP.size(); motorNum++) {
			MotorObject.Motor motor_object = MotorObject.MOTORS_MAP.get(Integer.toString(motorNum));

			for (int a = 0; a < (motor_object.keyframesList[ProModeObject.multilapseSlotActive].size() - 1); a++) {
				if (motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReached) {
					Log.i("1", "Speed limit reached at " + motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReachedAt);

					// Tries stretch amounts in steps of 0.01 up to 60. If none of them brings the
					// speed under the limit, the segment adds nothing to the factor.
					for (double scaleLengthBy = 0; scaleLengthBy < 60; scaleLengthBy += 0.01) {
						double controlLineX = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX;
						controlLineX *= (1 + scaleLengthBy);
                        double controlPointFwX = controlLineX;
						double controlPointBwX = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwX;
						controlPointBwX *= (1 + scaleLengthBy);

						double tExact = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a+1).time;
						double tExactExpand = tExact;
						tExactExpand *= (1 + scaleLengthBy);

						double controlLineYa = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwY;
						double controlLineYb = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwY;

						//check if needed time is working

						double speedAtTime = ProModeCanvasVelocity.getSlopeAtTime(motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReachedAt * (1 + scaleLengthBy),
                                motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time,
                                motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).position,
                                controlPointFwX,
								controlLineYa,
								controlPointBwX,
								controlLineYb,
								tExactExpand,
                                motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).position);

                        // The first stretch that passes is taken, and the largest across all
                        // segments and motors wins, so the slowest segment sets the factor.
                        if (Math.abs(speedAtTime) <= MotorObject.getMaxMotorSpeed(motor_object)) {

                            Log.i("1", "Speed ok at " + scaleLengthBy);
                            Log.i("1", "Speed: " + speedAtTime);

                            if (scaleLengthBy > longest_time_needed)
                                longest_time_needed = scaleLengthBy;

							break;
						}
					}
				}
			}
		}
		// Turns the stretch into a multiplier with a small margin, e.g. 0.5 becomes 1.52. When no
		// segment hit the limit, everything is still scaled by 1.02.
		longest_time_needed += 1.02;
		//autofix

		for (int motorNum = 1; motorNum <= MotorObject.MOTORS_MAP.size(); motorNum++) {

			MotorObject.Motor motor_object = MotorObject.MOTORS_MAP.get(Integer.toString(motorNum));

			//scale every keyframe and send its new time to the device
			for (int a = 0; a < (motor_object.keyframesList[ProModeObject.multilapseSlotActive].size()); a++) {
				String data;

				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time *= longest_time_needed;
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointBwX *= longest_time_needed;
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX *= longest_time_needed;

				// Rounds up to one decimal, e.g. 3.14 becomes 3.2, so rounding never shortens a
				// segment.
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time = ((int) (Math.ceil(motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time * (double) 10)) / (double) 10);
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointBwX = ((int) (Math.ceil(motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointBwX * (double) 10)) / (double) 10);
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX = ((int) (Math.ceil(motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX * (double) 10)) / (double) 10);

				//build the time command for this keyframe
				try {
					// The id packs motor * 1000 + (keyframe index + 1) * 10 + slot. For example,
					// motor 2, index 3, slot 1 gives 2041. The value is the time in whole frames,
					// e.g. 3.2 s at 25 fps is 80.
					data = "<" + motor_object.getBoxNumber() + ",XTI,2," + (Integer.parseInt(motor_object.getMotorNumber()) * 1000 + ((a + 1) * 10) + ProModeObject.multilapseSlotActive) +
                            "," + (int) ((motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time * ProModeObject.fps)) + ">";
					//write to device
					Bluetooth.mDataMDLP.setValue(data);
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Spaces the writes 250 ms apart. With N keyframes per motor, the calling
					// thread blocks for about N * 0.25 s per motor.
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    }


	/**
	 * mode 0 starts the current move from the beginning, mode 1 from the time marker, and mode 2
	 * plays all moves from the beginning.
	 */
	void startRecording(int mode) {
		String dialogText = getResources().getString(R.string.getting_ready_text);

		if (mode != 0 && mode != 2)
			dialogText = ProMode.context.getResources().getString(R.string.pro_getting_ready_to_marker);

		progress = new ProgressDialog(context);
		progress.setTitle(R.string.getting_ready);
		progress.setMessage(dialogText);
		progress.setCancelable(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					mTask.cancel(true);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Gives the cancelled task 200 ms before the stop command is written.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					Bluetooth.mDataMDLP.setValue("<0,XST,4,0,0,0,0>\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				ProModeObject.mode_status = 0;
				dialog.dismiss();
				updateScreen(0);
				dialog.dismiss();
			}
		});

		progress.show();

		// Without a connected device, the start is only simulated. The post runs after the dialog
		// is shown, and the 1 s sleep then holds the main thread.
		if (Bluetooth.demo_mode || noPine2Connected) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					progress.dismiss();
					ProModeObject.mode_status = 1;
					updateScreen(0);
				}
			});
		} else {
			ProModeObject.mode_status = 2;
		}

		if (ProModeObject.recordingMode) {
			ProModeObject.looping_status = false;
			ProModeObject.keep_active = false;
		}
		if (mode != 0 && mode != 2) {
			// The start frame is truncated, e.g. a marker at 4.5 s at 25 fps starts at frame 112.
			ProModeObject.start_at_frame = (int) (ProModeObject.timeMarkerTime * ProModeObject.fps);
			ProModeObject.frame_count_variable = ProModeObject.start_at_frame;
		}
		else {
			ProModeObject.start_at_frame = 0;
			ProModeObject.timeMarkerTime = 0;
			ProModeObject.frame_count_variable = ProModeObject.start_at_frame;
			horizontalScrollView.scrollTo(0,0);
		}
		if (mode == 2) {
			//disable slots
			ProModeObject.multilapseSlotActive = 0;
			// 0 is used for "all moves". Other modes store the active slot plus one.
			ProModeObject.multilapseOnlyPlaySlot = 0;
		}
		else
			ProModeObject.multilapseOnlyPlaySlot = ProModeObject.multilapseSlotActive+1;



		if (!Bluetooth.demo_mode && !noPine2Connected) {

			// report the recording start in the background
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() {
					HttpClient httpclient;
					try {
						String number_of_frames = Integer.toString(ProModeObject.num_frames);
						String number_of_motors = Integer.toString(MotorObject.MOTORS_MAP.size());

						String recordingMode = "video";

						if (ProModeObject.recordingMode == true)
							recordingMode = "tl";

						String slaveMode = "reg";
						if (ProModeObject.slave_status == true)
							slaveMode = "slave";


						Calendar c = Calendar.getInstance();
						String dateData = "" + Integer.toString(c.get(Calendar.YEAR)) + "_" + Integer.toString((c.get(Calendar.MONTH) + 1)) + "_" + Integer.toString(c.get(Calendar.DATE));
						String timeData = "" + Integer.toString(c.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(c.get(Calendar.MINUTE)) + ":" + Integer.toString(c.get(Calendar.SECOND));

						String macAdd = "";
						// Boxes are looked up by the keys "1" to the map size.
						for (int a = 1; a <= BoxObject.BOX_MAP.size(); a++) {
							macAdd += BoxObject.BOX_MAP.get(Integer.toString(a)).getMacAddress();
							if (a > 1)
								macAdd += "/";
						}

						String data = "A," + dateData + "," + timeData + "," + macAdd + "," + number_of_frames + "," + number_of_motors + "," + recordingMode + "," + slaveMode;
						httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost("https://tracking.example/data/app/AppProTracking.php?value=" + data);
						// Runs off the main thread. Any failure is only logged, and recording
						// starts regardless.
						httpclient.execute(httppost);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});


			// Kept so the cancel button can stop it. In demo mode it is not reassigned, and the
			// cancel path catches the resulting exception.
			mTask = new TaskStart().execute();
		}
		// Clears playback counters and received data so that nothing from a previous run is read
		// as a response to this one.
		ProModeObject.time_count_variable = 0;
		ProModeObject.looping_direction = 0;
		Bluetooth.data_received = "";
		Bluetooth.data_received_final = "";
		Bluetooth.data_received_last = "";
		wait_for_position_video = false;
		wait_for_start_position_video = true;
		wait_for_start_position_count_video = 0;
		request_positions_video = false;
	}



	AlertDialog alertDialog;

	void showStartOptionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.pro_start_options);
		builder.setMessage(R.string.pro_start_options_info);
		dialogView = ProMode.context.getLayoutInflater().inflate(R.layout.pro_mode_starting_options, null);
		builder.setView(dialogView);


		Button pro_mode_current_from_beginning = (Button) dialogView.findViewById(R.id. pro_mode_current_from_beginning);
		Button pro_mode_current_from_marker = (Button) dialogView.findViewById(R.id. pro_mode_current_from_marker);
		Button pro_mode_all_moves_from_beginning = (Button) dialogView.findViewById(R.id. pro_mode_all_moves_from_beginning);

		// Starting from the marker is offered only when recordingMode is set, which is reported as
		// "tl" above.
		if (ProModeObject.recordingMode)
			pro_mode_current_from_marker.setVisibility(View.VISIBLE);
		else
			pro_mode_current_from_marker.setVisibility(View.GONE);


		// The all-moves option exists only when multi-lapse is active.
		if (ProModeObject.multilapseActive)
			pro_mode_all_moves_from_beginning.setVisibility(View.VISIBLE);
		else
			pro_mode_all_moves_from_beginning.setVisibility(View.GONE);


		pro_mode_current_from_beginning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Closes the options dialog before the progress dialog opens.
				alertDialog.dismiss();
				startRecording(0);
			}
		});

		pro_mode_current_from_marker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
				startRecording(1);
			}
		});

		pro_mode_all_moves_from_beginning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
				startRecording(2);
			}
		});

		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling returns to screen state 0 without starting anything.
				updateScreen(0);
			}
		});

		alertDialog = builder.create();
		alertDialog.show();
	}
}
