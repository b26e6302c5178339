/*
 * Holds the shared state of a keyframe-driven motion recording in static fields: timing values,
 * counters, status flags and the keyframe list. Each instance is one keyframe with a time or frame
 * and per-motor positions. startTimer runs a one-second tick on a single background thread and
 * posts each tick to the main looper. The tick updates percentage_done, and once the end time is
 * reached it stops the timer, refreshes screens and may play a sound. For box version 11 or higher
 * it then offers a reverse run, which mirrors the keyframes and sends Bluetooth commands.
 * stopTimer shuts down the executor that startTimer stored, so startTimer must have run first.
 */
package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VirtualShotObject {

	/**
	 * Keyframes in list order; the reverse run treats the last entry's frame as the largest and
	 * mirrors the others against it.
	 */
	public  static ArrayList<VirtualShotObject>				VSKeyFrames_LIST = new ArrayList<VirtualShotObject>();
	/**
	 * Incremented by every constructor, so it counts instances created since the last setCount,
	 * not entries in VSKeyFrames_LIST.
	 */
	private static int 										count = 0;
	public 	 static String									time_stamp = "00000000";
	public 	 static int										virtualshot_status = 0;
	public	 static int										virtualshot_test_mode_status = 0;
	public	 static boolean									virtualshot_advanced_rows = false;
	public	 static boolean									slave_status = false;
	public	 static boolean									turntable_return = false;
	public	 static boolean									play_finish_sound = false;
	public	 static int										t_focus = 0;
	public	 static int										t_shutter = 3;
	public 	 static int										t_delay = 5;
	public 	 static int										t_static = 5;
	public 	 static int										t_buffer = 0;
	public	 static int										t_interval = 13;
	public 	 static int										t_min_interval = 13;
	public 	 static int										t_motor = 0;
	/**
	 * Divisor for percentage_done, in the same whole-second units as the tick's time value; for
	 * example, 325 elapsed seconds out of 650 gives 50.
	 */
	public	 static double										t_recording = 650;
	public	 static int										num_frames = 144;
	public 	 static int										turntable_frames = 36;
	public 	 static int										num_rows = 4;
	public 	 static int										focus_pictures = 3;
	public static boolean									has_focus = false;
	public static boolean									has_slider = false;
	public static boolean									has_tilt = false;
	public static boolean									focus_setting_keyframes = false;
	public static boolean									focus_start_keyframe_is_set = false;
	public static boolean									focus_end_keyframe_is_set = false;
	public static boolean									motor_icon_tapped = false;

	public static boolean									dontShowMotorSelect = false;
	public static int										numberMotorsUsed = 0;

	/**
	 * Despite the names, these are compared with the tick's whole-second clock value, not
	 * milliseconds.
	 */
	public static double									millis_start = 0;
	public static double									millis_end = 0;
	public static double									millis_pause = 0;
	public static double									millis_resume = 0;
	/**
	 * Subtracted from the current time on every tick, so paused seconds do not count toward
	 * progress or the end check.
	 */
	public static double									millis_delta_pause = 0;
	public static int										frames_skipped = 0;
	public static int 										percentage_done = 0;
	public static int 										frame_count_variable = 0;

	/**
	 * Replaced by each startTimer call; stopTimer acts only on the executor referenced here.
	 */
	public static ScheduledExecutorService execService;

	public 	 double 										time = 0;
	public 	 int 											frame = 0;
	public 	 boolean 										is_set = false;
	
	/**
	 * Keyed by "boxNumber.motorNumber", the same string the reverse run builds when swapping
	 * positions.
	 */
	public Map<String, Double> positions = new LinkedHashMap<String, Double>();
	public Map<String, Double> positionsHome = new LinkedHashMap<String, Double>();
	
	public VirtualShotObject() {
		count++;
	}
	public VirtualShotObject(double time) {
		count++;
		this.time = time;
	}
	public VirtualShotObject(int frame) {
		count++;
		this.frame = frame;
	}

	public static int getCount() {
		return count;
	}

	/**
	 * Overwrites the instance counter directly; later constructors count on from this value.
	 */
	public static void setCount(int c_count) {
		count = c_count;
	}
	
	public static void sortKeyFrames() {

	}

	public static void startTimer() {
		// A new single-thread executor on every call; the first tick runs one second after
		// scheduling, then once per second.
		execService = Executors.newScheduledThreadPool(1);
		execService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Views and dialogs must be touched on the main thread, so the background tick
				// only posts this runnable.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						// Integer division truncates the clock to whole seconds before the paused
						// seconds are subtracted.
						double millis = ((System.currentTimeMillis() / 1000)) - VirtualShotObject.millis_delta_pause;
						Log.w("TIME", "Current millis: "+millis);
						Log.w("TIME", "Start millis: "+VirtualShotObject.millis_start);
						Log.w("TIME", "End millis: "+VirtualShotObject.millis_end);
						Log.w("TIME", "Frames "+num_frames);
						percentage_done = (int) (((millis - VirtualShotObject.millis_start)/t_recording)*100);
						if (millis >= VirtualShotObject.millis_end) {
							// shutdown stops future ticks, but the rest of this runnable still
							// runs.
							stopTimer();

							if (VirtualShot.activity_active) {
								VirtualShot.updateScreen();
								VirtualShotControlsFragment.updateScreen();
							} else if (ApplicationScreen.activity_active) {
								Handler mainHandler = new Handler(Looper.getMainLooper());
								Runnable myRunnable = new Runnable() {
									@Override
									public void run() {
										ApplicationScreen.virtualshot_active_icon.setVisibility(View.INVISIBLE);
									}
								};
								mainHandler.post(myRunnable);

								}

							// The sound resource is looked up by name at run time; the player
							// releases itself on completion, and any failure is only logged.
							if (play_finish_sound) {
								try {
									Resources resources = Homescreen.context.getResources();
									final int resource = resources.getIdentifier("ring01", "raw", Homescreen.context.getPackageName());
									MediaPlayer player = MediaPlayer.create(Homescreen.context, resource);
									player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											mp.release();
										}
									});
									player.start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Only boxes whose version in box "1" parses to 11 or more get the
							// reverse-run dialog; others just reset the status below.
							if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 11) {
								// Not cancelable, so the user must pick start or cancel.
								AlertDialog.Builder builder2 = new AlertDialog.Builder(VirtualShot.context);
								builder2.setCancelable(false);
								builder2.setTitle(R.string.scan_recording_finished);
								builder2.setMessage(R.string.scan_start_reverse);
								builder2.setPositiveButton(R.string.start_new_scan,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												try {
												VirtualShotControlsFragment.progress = new ProgressDialog(VirtualShot.context);
												VirtualShotControlsFragment.progress.setTitle(R.string.getting_ready);
												VirtualShotControlsFragment.progress.setMessage(VirtualShot.context.getResources().getString(R.string.getting_ready_text));
												VirtualShotControlsFragment.progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
												VirtualShotControlsFragment.progress.setButton(DialogInterface.BUTTON_NEGATIVE, VirtualShot.context.getResources().getString(R.string.cancel_text),
														new DialogInterface.OnClickListener() {
															// Cancel waits 200 ms, sends the SST command with
															// mode field 0 plus the slave and return flags as 1
															// or 0, then resets status and screens.
															public void onClick(DialogInterface dialog, int which) {
																try {
																	Thread.sleep(200);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
																try {
																	Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "SST" + "," + "3" + "," + "0" + "," + (slave_status == true ? "1" : "0") + "," + (turntable_return == false ? "0" : "1") + ">\r\n");
																	Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
																} catch (Exception e) {
																	e.printStackTrace();
																}
																VirtualShotObject.virtualshot_status = 0;
																VirtualShot.updateScreen();
																VirtualShotControlsFragment.updateScreen();
																stopTimer();
																dialog.dismiss();

															}
														});
												VirtualShotControlsFragment.progress.show();

												VirtualShotObject.virtualshot_status = 0;

												// Reverse the key frame positions for the return run
												for (int i = 0; i < VSKeyFrames_LIST.size() / 2; i++) {
													// Swaps each motor's position between entry i and
													// its mirror entry; with 4 keyframes, i runs 0 and
													// 1, swapping 0↔3 and 1↔2. With an odd count, the
													// middle entry stays put. A motor missing from a
													// keyframe's map fails on unboxing and ends the
													// sequence in the outer catch.
													for (int ab = 1; ab <= MotorObject.MOTORS_MAP.size(); ab++) {
														MotorObject.Motor m = MotorObject.MOTORS_MAP.get(Integer.toString(ab));
														double row1_pos = VSKeyFrames_LIST.get(i).positions.get(m.getBoxNumber() + "." + m.getMotorNumber());
														VSKeyFrames_LIST.get(i).positions.put(m.getBoxNumber() + "." + m.getMotorNumber(), (VSKeyFrames_LIST.get(VSKeyFrames_LIST.size() - i - 1).positions.get(m.getBoxNumber() + "." + m.getMotorNumber())));
														VSKeyFrames_LIST.get(VSKeyFrames_LIST.size() - i - 1).positions.put(m.getBoxNumber() + "." + m.getMotorNumber(), (row1_pos));
													}
												}
												//Here is the swap
												int[] frames = new int[VSKeyFrames_LIST.size()];
												// The frames are copied first so the mirroring below
												// reads the original values rather than ones already
												// rewritten.
												for (int ixa = 0; ixa < VSKeyFrames_LIST.size(); ixa++) {
													frames[ixa] = VSKeyFrames_LIST.get(ixa).frame;
												}

												// The first and last frames stay as they are. With
												// frames 0, 40, 100, 144, index 1 becomes 144−100=44
												// and index 2 becomes 144−40=104, so the gaps
												// between keyframes are reversed.
												int max_frame = frames[VSKeyFrames_LIST.size() - 1];
												for (int ixb = 1; ixb < VSKeyFrames_LIST.size() - 1; ixb++) {
													int frame_flipped = frames[VSKeyFrames_LIST.size() - 1 - ixb];
													VSKeyFrames_LIST.get(ixb).frame = max_frame - frame_flipped;
												}

												try {
													// Announces the keyframe count: 1 when num_rows is
													// 1, otherwise the list size.
													Bluetooth.mDataMDLP.setValue("<0" + "," + "SRK" + "," + "1" + "," + (num_rows == 1 ? num_rows : VSKeyFrames_LIST.size()) + ">" + "\r\n");
													Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
												} catch (Exception e) {
													e.printStackTrace();
												}
												// Status 1 is set and the pager moves to page 2
												// before the start command is sent.
												VirtualShotObject.virtualshot_status = 1;
												VirtualShot.viewpager.setCurrentItem(2);

												try {
													// Pauses 200 ms between the two Bluetooth writes;
													// this click handler runs on the main thread.
													Thread.sleep(200);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												try {
													// The same SST command as the cancel path, but with
													// mode field 2; status then becomes 2.
													Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "SST" + "," + "3" + "," + "2" + "," + (slave_status == true ? "1" : "0") + "," + (turntable_return == false ? "0" : "1") + ">\r\n");
													Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
												} catch (Exception e) {
													e.printStackTrace();
												}
												virtualshot_status = 2;

											} catch (Exception e) {
													// Any failure in the sequence above ends the handler
													// here, so the counters and wait flags below are not
													// reset.
													e.printStackTrace();
													return;
												}

												try {
												// Clears progress and received data, and arms the
												// start-position waits, including the reverse one,
												// for the new run; the result is then persisted.
												frame_count_variable = 0;
												virtualshot_test_mode_status = 0;
												percentage_done = 0;

												VirtualShot.move_test_active = false;
												Bluetooth.data_received = "";
												Bluetooth.data_received_final = "";
												VirtualShot.wait_for_position_vs = false;
												VirtualShot.wait_for_finished_vs = false;
												VirtualShot.wait_for_start_position_vs = true;
												VirtualShot.wait_for_start_position_vs_reverse = true;
												VirtualShot.wait_for_start_position_count_vs = 0;
												VirtualShot.request_positions_vs = false;

												VirtualShot.saveSharedPrefs();
												} catch (Exception e) {
													e.printStackTrace();
												}

												}
										});
								builder2.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

										// Declining the reverse run only resets the status and
										// refreshes both screens.
										VirtualShotObject.virtualshot_status = 0;
										VirtualShot.updateScreen();
										VirtualShotControlsFragment.updateScreen();


									}
								});
								AlertDialog alert11 = builder2.create();
								alert11.show();

							} else {
								// Older boxes get no dialog; the run simply ends.
								VirtualShotObject.virtualshot_status = 0;
								VirtualShot.updateScreen();
								VirtualShotControlsFragment.updateScreen();
							}
						} else {
							// While recording is still in progress, only the VirtualShot screen is
							// refreshed, and only when that activity is active.
							if (VirtualShot.activity_active) {
								VirtualShot.updateScreen();

							}
						}
					}
				};
				mainHandler.post(myRunnable);
			}
		}, 1, 1, TimeUnit.SECONDS);
	}
	
	/**
	 * shutdown lets a tick that is already running finish; an exception here, such as startTimer
	 * never having run, is only logged.
	 */
	public static void stopTimer() {
		try {
			execService.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
