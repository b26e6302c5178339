/*
 * Holds keyframe data and app-wide timing state for a macro run, and drives a once-per-second
 * timer that estimates how many frames have elapsed. startTimer schedules a task on one background
 * thread that posts its work to the main looper. While macro_status is above zero, it maps the
 * seconds elapsed since millis_start onto num_frames, adds frames_skipped, and refreshes the Macro
 * screen. When the estimate reaches num_frames, it resets macro_status, calls stopTimer and hides
 * the active icon.
 */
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

public class MacroObject {
	
	public int frame;
	public boolean is_set;
	public Map<String,Double> positions = new LinkedHashMap<String,Double>();
	
	/**
	 * Each constructor increments this; nothing here decrements it, so only setCount can lower it.
	 */
	private static int count = 0;
	
	public static int getCount() {
		return count;
	}

	public static void setCount(int count) {
		MacroObject.count = count;
	}

	
	public static ArrayList<MacroObject> MacroKeyFrames_LIST = new ArrayList<MacroObject>();

	public MacroObject() {
		count++;
		this.is_set = false;
	}
	
	/**
	 * The frame number is stored as given, and is_set starts false, as in the no-argument
	 * constructor.
	 */
	public MacroObject(int frame) {
		count++;
		this.frame = frame;
		this.is_set = false;
	}

	public static int t_focus = 0;
	
	public static int t_shutter = 1;
	
	public static int t_delay = 5;
	
	public static int t_static = 0;
	
	public static int t_buffer = 0;
	
	public static int t_interval = 20;
	
	public static int t_min_interval = 6;
	
	public static int t_motor = 0;
	
	public static double t_recording = 650.0;
	
	public static int num_frames = 500;
	
	public static double step = 0.1;
	
	public static int frame_count_variable = 0;
	
	public static double millis_start = 0;
	
	public static double millis_end = 0;
	
	public static double millis_pause = 0;
	
	public static double millis_resume = 0;
	
	public static double millis_delta_pause = 0; // subtracted from the current time so paused time is not counted
	
	public static int frames_skipped = 0;
	
	public static boolean initial_open = false;
	
	public static int macro_status = 0; // a value above 0 means a macro is running
	
	public static boolean slave_status = false;
	
	public static ScheduledExecutorService execService;
	
	public static boolean motor_icon_tapped = false;

	public static boolean dontShowMotorSelect = false;
	
	public static void startTimer() {
		
		// Each call makes a new executor and replaces the old reference. The first tick comes
		// after one second, then one every second.
		execService = Executors.newScheduledThreadPool(1);
		 execService.scheduleAtFixedRate(new Runnable() {
			 
		    public void run() {
		    	// The background thread only hands work to the main looper, so every field read
		    	// and UI update below runs on the main thread.
		    	Handler handler = new Handler(Looper.getMainLooper());
		            
					handler.post(new Runnable(){
				         
						public void run(){
							if(macro_status>0) {
								// Calculate the Real Time in frames as a constantly updating variable
								double current_time = System.currentTimeMillis()/1000 - millis_delta_pause;
								
								Log.w("TIME", "Current millis: "+current_time);
								Log.w("TIME", "Start millis: "+millis_start);
								Log.w("TIME", "End millis: "+millis_end);
								Log.w("TIME", "Frames "+num_frames);
								
								// current_time is in whole seconds because
								// currentTimeMillis()/1000 is long division, so millis_start and
								// millis_end must hold seconds too.
								double delta = millis_end - millis_start;
								
								double current_frame = current_time - millis_start;
										
								try {
									// Example: start 100, end 150, 500 frames, current 110 gives
									// 10 × (500/50) = 100 frames. If delta is zero the double
									// division does not throw; casting Infinity gives
									// Integer.MAX_VALUE, which ends the run.
									frame_count_variable = (int) (current_frame * (num_frames/delta));
									frame_count_variable += frames_skipped;
								} catch (Exception e) {
									e.printStackTrace();
								}
										
								
								Log.w("TIME", "Current Frames "+frame_count_variable);
								
								if(frame_count_variable >= num_frames) {
									macro_status = 0;
									
									// Shuts down the executor from inside its own task, so no
									// further ticks run after this one.
									stopTimer();
									
									Handler handler2 = new Handler(Looper.getMainLooper());
									handler2.post(new Runnable(){
								         
										public void run(){
											Macro.updateScreen();				
										}
									});
									// The icon is hidden only when ApplicationScreen reports
									// itself active.
									if(ApplicationScreen.activity_active) {
										handler2 = new Handler(Looper.getMainLooper());
										handler2.post(new Runnable(){
									         
											public void run(){
												ApplicationScreen.macro_active_icon.setVisibility(View.INVISIBLE);			
											}
										});
									}
								} else {
									// We haven't finished the macro
									
									// Special case if the Macro Activity is active - should update
									if(Macro.activity_active) {
										Handler handler2 = new Handler(Looper.getMainLooper());
										handler2.post(new Runnable(){
									         
											public void run(){
												Macro.updateScreen();			
											}
										});
									}
								}
							}
						}
						
					});
		    	
		    }
		 }, 1, 1, TimeUnit.SECONDS);
		
	}
	
	public static void stopTimer() {
		try {
			// If startTimer was never called, execService is null and the resulting exception is
			// caught and printed.
			execService.shutdownNow();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
