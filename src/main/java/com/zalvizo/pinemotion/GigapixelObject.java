package com.zalvizo.pinemotion;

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

/**
 * Corner position with per-motor positions keyed "box.motor": index 0 is the upper left corner,
 * index 1 the lower right one. The static fields hold the gigapixel settings and the run state
 * shared by the screens.
 */
public class GigapixelObject {

	public static ArrayList<GigapixelObject> GigapixelPositions_LIST = new ArrayList<GigapixelObject>();

	/**
	 * Every constructor increments this, whether or not the object is added to
	 * GigapixelPositions_LIST.
	 */
	private static int count = 0;

	public Map<String, Double> positions = new LinkedHashMap<String, Double>();

	public GigapixelObject() {
		count++;
	}

	public static int getCount() {
		return count;
	}

	public static void setCount(int newCount) {
		count = newCount;
	}

	public static int gigapixel_status = 0; // 0 idle, 1 armed, 2 paused, 3 recording
	public static int gigapixel_test_mode_status = 0;
	public static boolean gigapixel_secret_mode_status = false;
	public static String time_stamp = "00000000";

	public static boolean slave_status = false;
	public static boolean autoGenerateXML = false;

	public static boolean has_pan = false;
	public static boolean has_tilt = false;

	public static boolean motor_icon_tapped = false, dontShowMotorSelect = false;

	public static boolean set_manually = false;
	public static boolean orientation = true; // true = landscape

	public static int delay_minutes = 0;
	public static boolean delay_active = false;

	/**
	 * The t_ values are tenths of a second: 13 means 1.3 s. t_recording is in seconds.
	 */
	public static int t_focus = 0;
	public static int t_shutter = 3;
	public static int t_delay = 5;
	public static int t_static = 5;
	public static int t_buffer = 0;
	public static int t_interval = 13;
	public static int t_min_interval = 13;
	public static int t_motor = 0;
	public static double t_recording = 390;

	public static int num_frames = 200;
	public static int num_columns = 20;
	public static int num_rows = 10;
	public static int traversal_type = 0; // 0 rows, 1 diagonal, 2 continuous

	public static int focal_lenght = 200;
	public static int sensor_size = 0;
	public static int overlap = 30;
	public static int shutter_speed = 10;
	public static int max_speed = 20;

	// Continuous pan speeds in tenths of a degree per second.
	public static int min_continuous_pan_movement = 20;
	public static int max_continuous_pan_movement = 200;
	public static int continuous_pan_movement = 0;

	public static double millis_start = 0, millis_end = 0;
	public static double millis_pause = 0, millis_resume = 0, millis_delta_pause = 0;

	public static int frame_count_variable = 0;
	public static int frames_skipped = 0;

	public static ScheduledExecutorService execService = null;

	/**
	 * Ticks once per second after a one-second delay. The work is posted to the main looper
	 * because it updates views. The millis_ fields hold whole seconds.
	 */
	public static void startTimer() {
		execService = Executors.newScheduledThreadPool(1);

		Runnable taskWrapper = new Runnable() {
			@Override
			public void run() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {

						// A delayed start begins recording on the first tick at or after
						// millis_start.
						if(System.currentTimeMillis() / 1000 >= millis_start && delay_active) {
							gigapixel_status = 3;
							millis_pause = System.currentTimeMillis() / 1000;
							millis_resume = millis_pause;
							millis_delta_pause = 0;
							frames_skipped = 0;
							delay_active = false;
							if(Gigapixel.activity_active) GigapixelControlsFragment.updateScreen();
						}

						if(delay_active && Gigapixel.activity_active) {
							Gigapixel.updateScreen();
						}

						// Only the non-slave device counts frames and ends the run.
						if(gigapixel_status == 3 && !delay_active && !slave_status) {

							// Paused time is subtracted so that progress covers only running time.
							double millis_actual = System.currentTimeMillis() / 1000 - millis_delta_pause;
							Log.w("TIME", "Current millis: " + millis_actual);
							Log.w("TIME", "Start millis: " + millis_start);
							Log.w("TIME", "End millis: " + millis_end);
							Log.w("TIME", "Frames " + num_frames);

							double difference = millis_end - millis_start;
							double difference2 = millis_actual - millis_start;
							try {
								// Example: 390 s for 200 pictures and 39 s elapsed give 20.
								frame_count_variable = (int)(difference2 * (num_frames / difference));
								frame_count_variable += frames_skipped;
							} catch(Exception e) {
								e.printStackTrace();
							}
							Log.w("TIME", "Current Frames " + frame_count_variable);

							if(frame_count_variable >= num_frames) {
								gigapixel_status = 0;
								stopTimer();
								if(Gigapixel.activity_active) {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											Gigapixel.updateScreen();
											GigapixelControlsFragment.updateScreen();
											try {
												GigapixelGraphFragment.drawGraph();
											} catch(Exception e) {
												e.printStackTrace();
											}
										}
									});
								} else if(ApplicationScreen.activity_active) {
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											ApplicationScreen.gigapixel_active_icon.setVisibility(View.INVISIBLE);
										}
									});
								}
								Homescreen.saveSharedPrefsModeStatus();
							} else if(Gigapixel.activity_active) {
								Gigapixel.updateScreen();
								try {
									if(GigapixelGraphFragment.isActive) GigapixelGraphFragment.drawGraph();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
			}
		};
		execService.scheduleAtFixedRate(taskWrapper, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * If startTimer never ran, execService is null and the catch absorbs the exception.
	 */
	public static void stopTimer() {
		try {
			execService.shutdownNow();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
