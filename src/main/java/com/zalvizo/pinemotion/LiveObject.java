/*
 * Holds one scene's settings (speed, image, description and an ordered map of named positions)
 * plus static state shared app-wide: the scene list, live flag, column and compression settings,
 * and a start/end time window. start1sTimer runs a task every second on the main thread that
 * computes progress across that window and fills or refreshes the grid adapter. In demo mode,
 * reaching 100 percent records the target scene as reached, stops the timer and redraws the
 * screen.
 */
package com.zalvizo.pinemotion;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LiveObject  {

	public static ArrayList<LiveObject> LiveSzenes_LIST = new ArrayList<LiveObject>();
	
	public static String time_stamp = "00000000";
	
	public  int speed = 60;
	public  boolean is_set = false;
	public  String image;
	public  String description;

	/**
	 * LinkedHashMap keeps positions in insertion order.
	 */
	public Map<String, Double> positions = new LinkedHashMap<String, Double>();
	
	private static int count = 0;
		
	public static int live_status = 0; // = 0 --> kein Live, 1 = Live
	
	public static boolean hide_controls = false;
	public static int maxColumns = 3;
	public static int currentColumns = 3;
	public static int imageCompression = 1;
	
	public static double millis_start = 0;
	public static double millis_end = 0;

	public static int progress_percent = 0;
	
	public static boolean initial_open = false;
		
	public LiveObject() {
		
		// Both constructors increment the shared count; setCount can reset it.
		++count;

	}
	
	public LiveObject(int speed) {
		
		++count;
		
		this.speed = speed;
		this.image = "";
		
	}
	
	// getter und setter
	public static int getCount() {
		return count;
	}
	
	public static void setCount(int count) {
		LiveObject.count = count;
	}

	public static ScheduledExecutorService execService1s;
	
	public static void start1sTimer() {
		
		// Each call creates a new pool and replaces the stored reference, which stop1sTimer shuts
		// down.
		execService1s = Executors.newScheduledThreadPool(2);
		execService1s.scheduleAtFixedRate(new Runnable() {
		    @Override
		      public void run() {
		        // Posted to the main looper because the body updates the grid view.
		        new Handler(Looper.getMainLooper()).post(new Runnable() {
		          @Override
		          public void run() {
		      		
		      		// Progress uses seconds since the epoch, e.g. start 100, end 110, now 105
		      		// gives (105-100)/10*100 = 50.
		      		progress_percent = (int) ( ( (System.currentTimeMillis()/1000) - millis_start)/(millis_end - millis_start) *100 ); 

		      		if (Live.gridview.getAdapter() == null) {
		      			Live.gridview.setAdapter(new GridViewAdapter(Live.context));      			
		      		}else{
		      			((GridViewAdapter)Live.gridview.getAdapter()).refill() ;
		      			
		      		}		 
		      		
		      		// If CF Bluetooth Demo_Mode
		      		if (Bluetooth.demo_mode){
		      			if (progress_percent >= 100){
		      				Live.is_at_scene = Live.moving_to_scene;
		      				Live.moving_to_scene = 0;
		      				// shutdown prevents further scheduled runs after this one.
		      				LiveObject.stop1sTimer();
		      				Live.updateScreen();
		      			}
		      		}
		      		
		      		return;
		          }
		        });

		      }
		    }, 1000, 1000, TimeUnit.MILLISECONDS); //run every second
	}	
	
	public static void stop1sTimer() {
		
		try {
			execService1s.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
