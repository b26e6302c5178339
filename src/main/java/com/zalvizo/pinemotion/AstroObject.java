/*
 * Runs the astro intervalometer's progress clock. Once a second, a single-thread scheduler posts
 * work to the main thread that recomputes elapsed seconds and the current frame count from the
 * shared static timing fields. When the target picture count is reached and keep-active is off, it
 * clears the status, saves the mode status, shuts the scheduler down and refreshes the Astro and
 * application screens if they are in front. The millis_* fields are set elsewhere and are
 * subtracted from a clock in whole seconds, so they must hold seconds too.
 */
package com.zalvizo.pinemotion;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AstroObject {

	public static ScheduledExecutorService execService;
	
	public static int astro_intervalometer_status, astro_intervalometer_interval = 2, astro_intervalometer_trigger = 1, astro_intervalometer_pictures = 50, 
	current_seconds, frame_count_variable, change_fps, change_remaining;

	public static double millis_delta_pause, millis_pause, millis_resume, millis_start, millis_end;

	public static boolean astro_intervalometer_keep_active;
	
	public static void startTimer() {
		execService = Executors.newScheduledThreadPool(1);
		execService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (astro_intervalometer_status > 0) {
							// Example: start 1000, now 1030, no pause gives 30 s elapsed; with
							// pictures 0 and interval 2 that is 15 frames, and with 50 pictures
							// over a 100 s range it is also 15.
							final double millisNow = ((System.currentTimeMillis()) / 1000) - millis_delta_pause;
							final double millis_picturepoint = millisNow - millis_start;
							final double millis_range = millis_end - millis_start;
							current_seconds = (int) millis_picturepoint; 
							if (astro_intervalometer_pictures == 0) {
								try {
									frame_count_variable = (int)  ((double) current_seconds / astro_intervalometer_interval);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								try {
									frame_count_variable = (int)  (millis_picturepoint * (astro_intervalometer_pictures / millis_range));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// With the picture count set to zero, the run never ends on its own.
							if (frame_count_variable >= astro_intervalometer_pictures && astro_intervalometer_pictures > 0 && !astro_intervalometer_keep_active) {
								astro_intervalometer_status = 0;
								Homescreen.saveSharedPrefsModeStatus();								
								stopTimer();
								if (Astro.activity_active) {new Handler(Looper.getMainLooper()).post(new Runnable() {@Override public void run() {Astro.updateScreen();}});}
								if (ApplicationScreen.activity_active) {new Handler(Looper.getMainLooper()).post(new Runnable() {@Override public void run() {ApplicationScreen.astro_active_icon.setVisibility(View.INVISIBLE);}});}
							} else {
								if (Astro.activity_active) {new Handler(Looper.getMainLooper()).post(new Runnable() {@Override public void run() {Astro.updateScreen();}});}
							}
						}
					}
				});
			}
		}, 1, 1, TimeUnit.SECONDS);
	}
	
	public static void stopTimer() {
		try {
			execService.shutdownNow();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
