/*
 * Runs the timelapse setup and progress screen for a set of motors. Keyframes live in
 * TimelapseObject.TLKeyFrames_LIST, commands go out as bracketed text over the Bluetooth
 * characteristic Bluetooth.mDataMDLP, and keyframe and interval settings are mirrored into the
 * "TLData" SharedPreferences. onCreate restores saved values, seeds or restores the start and end
 * keyframes, binds every view into a static field and wires the listeners. Nearly every listener
 * changes the keyframe list or TimelapseObject fields and then calls updateScreen, which
 * recomputes keyframe percentages and times, saves preferences and rebuilds the motor and keyframe
 * panels. Before each command a group of static flags is reset to record which kind of request is
 * pending. Because all of this state is static, each new activity instance takes over the views
 * and context that every static method uses.
 */
package com.zalvizo.pinemotion;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Timelapse activity. Holds the shared views, timelapse state flags and counters.
 * All fields are static, so each onCreate overwrites the views, handler and context left by any
 * earlier instance.
 * purpose: manage all timelapse related interactions primarily via Bluetooth
 * The timelapse screen. updateScreen and every dialog here work only through the static fields
 * below, so they are shared by all callers.
 * This file holds part of the Timelapse activity: the static state it shares,
 * the dialog and background request for motor positions, the routines that
 * save and restore preferences, and the activity lifecycle and menu handling.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Timelapse extends FragmentActivity {

    //Debugging
    private static final String TAG = Timelapse.class.getSimpleName();

    /*SharedPreferences*/
    public static SharedPreferences sharedPref;
    // The single editor obtained from sharedPref in onCreate. saveSharedPrefs keeps putting values
    // into it and commits at the end, so onCreate must have run before anything saves. Values put
    // before a save that fails stay pending in this same editor and are written by the next
    // successful commit.
    public static SharedPreferences.Editor editor;
    /*end SharedPreferences*/


    /**
     * This holds the most recently created Timelapse activity, and all dialogs and toasts here use
     * it.
     * This must be set before the Toasts or dialogs here are shown.
     */
    public static Activity context; // activity context

    // Created in onCreate, so it is bound to the main thread on which onCreate runs;
    // showIntervalGraph posts to it.
    public static Handler mHandler;

    //Components
    public static HorizontalScrollView motorsScroll;
    // Like the other view fields, bound with findViewById in onCreate from the timelapse_screen_2
    // layout, and overwritten by every later onCreate.
    public static LinearLayout motorsContainer;
    Dot dot;

    TimelapseCanvas canvas;
    public static LinearLayout canvasContainer;
    public static LinearLayout controlsContainer;

    // Replaced by a new PieChart each time showIntervalGraph builds its dialog, so it refers only
    // to the most recent interval dialog.
    public static PieChart interval_graph;
    public static ImageView piechart;
    // Set to true once the interval graph dialog is shown and back to false when its BACK button
    // closes it.
    public static boolean show_piechart;

    public static ImageView chart;
    public static boolean show_chart;
    // True from the moment a motor jog slider starts being dragged outside demo mode until that
    // drag ends.
    private static boolean moving_command_given = false;
    public static LineChart motion_graph;
    // Emptied by initMotionGraph and appended to by setDataMotionGraph. initMotionGraph therefore
    // has to run before each fill, or the series from the previous fill stay in the chart next to
    // the new ones.
    public static ArrayList<ILineDataSet> dataSets;
    public static LineData data;


    public static Spinner spinner_motor;
    public static int motor_selected;
    public static LinearLayout keyframesContainer;
    public static LinearLayout tests;
    public static LinearLayout open_freerun;
    /**
     * This is the keyframe index passed to setKeyframe: 0 for the first, 1 for the second, and the
     * current list size for an appended keyframe.
     * The list index of the tile last clicked, read later by the overwrite dialog.
     */
    public static int nextKeyframeToSet;

    public static LinearLayout loop_button;
    public static LinearLayout keep_active_button;

    public static LinearLayout frameContainer;
    public static TextView info;
    public static TextView tl_time_value;
    public static NumberPicker picker_frame;
    public static EditText interval_time;
    public static LinearLayout goToFrame;
    public static LinearLayout startKeyframeButton, endKeyframeButton;
    public static LinearLayout deleteKeyframes;
    public static LinearLayout keyframesAdvanced, keyframesAdvancedContainer;
    public static LinearLayout addKeyframeButton;

    public static ViewPager viewpager;
    public static TextView advancedText;

    public static TextView startText, endText, swipeLeftText, swipeRightText;

    public static LinearLayout progress_container;

    //Other values
    public static MotorObject.Motor motorItem;
    // Set by the current-position button of the keyframe position dialog. While it is true, Cancel
    // restores position_temp into the keyframe, and the reopened dialog skips requesting the motor
    // position again. Update and Cancel both clear it.
    public static boolean position_current_flag;
    public static double time_count_variable;
    public static int frame_count_variable;
    // Chooses the x unit of the motion graph in setDataMotionGraph: frames when true, seconds when
    // false.
    public static boolean show_frames = true;
    public static boolean show_stop_motion;

    //PopUps
    public static ProgressDialog progress; // progress dialog around TL
    public static TextView text;
    public static ImageView frames_times;
    public static TextView frames_times_text;
    public static TextView rec_time_value;
    public static TextView time_rem_value;
    public static TextView frames_value;
    public static EditText buffer_time;
    public static CheckBox slave;
    public static EditText static_time, shutter_time;
    public static EditText number_frames;
    public static EditText fps;
    public static EditText delay_time;
    public static EditText rec_time;
    public static EditText focus_time;

    public static ImageView start_tl_icon;
    public static TextView start_tl_text;
    public static TextView progress_text, progress_video, progress_pictures, progress_pictures_rem, progress_rec_rem;
    public static DonutProgress donut_progress;

    public static LinearLayout start_tl, keyframes_container_tl, add_keyframe_tl, delete_all_keyframes_tl;
    public static ImageView img_loop, img_keep_active;
    public static TextView txt_loop, txt_keep_active;
    public static LinearLayout reverseKeyframes;
    public static LinearLayout additionalKeyframesContainer;
    public static TextView frameSettings;
    public static ScrollView mainScroll;


    // When true, the start, end and extra keyframe tiles delete keyframes instead of setting them,
    // and updateScreen shows the per-keyframe column panel. It is static, so onCreate clears it
    // for each new instance.
    public static boolean showKeyframesAdvanced = false;

    public static LinearLayout mainLayout;
    // TIMELAPSE
    public static LinearLayout controls_keyframe_container;

    public static ImageView startKeyframeCheck, endKeyframeCheck;
    public static LinearLayout addKeyframe;
    public static ImageView page_indicator_1, page_indicator_2, page_indicator_3;

    //Data for timelapse
    public static boolean wait_for_position_tl = false; // indicates that TL waits for position
    public static boolean request_positions_tl = false; // indicates that TL requests positions
    /**
     * Starts at zero and, being static, is not reset when a new activity instance is created.
     * This is reset to 0 before motor positions are requested for a new keyframe.
     */
    public static int position_ready_count_tl = 0; // position ready counter of TL
    // Holds the keyframe position saved just before the current-position button overwrites it, so
    // that Cancel can put it back.
    public static double position_temp; //Speicher für Positionsanfrage
    public static boolean wait_for_start_position_tl = false; // indicates that TL waits for start position
    public static int wait_for_start_position_count_tl = 0;
    public static boolean wait_for_finished_tl = false; // indicates the TL end
    public static EditText tl_time;
    public static EditText ramp_in_tl, ramp_out_tl;
    public static boolean wait_for_position_tl_for_keyframe = false;
    // Set to true when the go-to-frame dialog sends a target frame. The dialog's stop button
    // clears it and sets gotoframe_canceled instead.
    public static boolean going_to_frame = false;
    // Set when a running go-to-frame move is stopped. While it stays true, leaving the go-to-frame
    // dialog with Back reopens the dialog instead of refreshing the screen. Only a new start
    // clears it.
    public static boolean gotoframe_canceled = false;
    public static boolean timelapse_move_test_active = false;

    public static boolean timelapse_timeStamp_request = false; // indicates that a timelapse timestamp request is pending


    //Timing Timer
    public static Timer timer;
    public static TimerTask timerTask;

    // True from onCreate and onResume until onPause; onDestroy does not change it.
    public static boolean activity_active;

	// The steps run in a fixed order. The context and the preferences editor are set before
	// loadSharedPrefs and before any dialog. The keyframe list is settled next: fresh, restored,
	// marked set, or replaced by demo data. Views are bound after that, and updateScreen runs last
	// because it reads both the list and the bound views.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timelapse_screen_2);
		Utils.sendAnalyticsEvent(Timelapse.this, "ActivityCreated", "Time-Lapse");

		// The display stays on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A new Handler per instance, tied to the main thread because onCreate runs there; the
		// static field then points to the latest one.
		mHandler = new Handler();
		ActionBar actionBar;
		
		getActionBar().setTitle(R.string.home_timelapse);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Must be assigned before the preferences are opened and before loadSharedPrefs or any
		// dialog below, because all of them go through this static context.
		context = this;
		// All timelapse settings live in the private "TLData" file. The editor created here is the
		// one saveSharedPrefs reuses for every later save.
		sharedPref = context.getSharedPreferences("TLData", MODE_PRIVATE);
		editor = sharedPref.edit();
		
		// loadSharedPrefs fills the keyframe list only while TimelapseObject.getCount() is 0, so
		// reopening the screen keeps the keyframes already in memory. A failure inside it is only
		// logged, and whatever was loaded up to that point stays.
		try {
			loadSharedPrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}			
		
		// The flag is static, so it is cleared here; every new instance opens in normal keyframe
		// mode, not the delete-and-edit mode.
		showKeyframesAdvanced = false;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Taken only when no timelapse is running, demo mode is off and initial_open is still
		// true. Clearing initial_open first means this branch, with its restore dialog, runs once
		// until other code sets the flag again.
		if(TimelapseObject.timelapse_status == 0 && !Bluetooth.demo_mode && TimelapseObject.initial_open) {		// first opening, not started, no demo mode
			TimelapseObject.initial_open = false;
			// Reads indices 0 and 1, so the list must already hold two entries; loadSharedPrefs
			// adds at least two when it fills an empty list. With neither end set there is nothing
			// to offer for restoring, so the list is rebuilt without asking.
			if(!TimelapseObject.TLKeyFrames_LIST.get(0).is_set && !TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
				// no stored keyframes: start with empty start and end keyframes
				TimelapseObject.TLKeyFrames_LIST.clear();
				// The count is reset together with the list because elsewhere in this file
				// getCount()-1 is used as the index of the last keyframe and the count is set from
				// the list size; the two must stay in step.
				TimelapseObject.setCount(0);
		    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(0));
		    	// The start is at frame 0 and the end at the current num_frames. Both are left
		    	// unset, so their check marks stay hidden.
		    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
		    	TimelapseObject.TLKeyFrames_LIST.get(0).is_set = false;
		    	TimelapseObject.TLKeyFrames_LIST.get(1).is_set = false;
		    	
		    	// Every known motor gets the key "boxNumber.motorNumber" in both keyframes, with
		    	// position 0 and the static flag true. This key form is the one every other method
		    	// here reads. A motor without it makes later unboxing of positions or flags fail.
		    	for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
	    			MotorObject.Motor temp_m  = entry.getValue();
	    			TimelapseObject.TLKeyFrames_LIST.get(0).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), 0.0d);	
	    			TimelapseObject.TLKeyFrames_LIST.get(1).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(),  0.0d);
	    			TimelapseObject.TLKeyFrames_LIST.get(0).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
	    			TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
	    			TimelapseObject.TLKeyFrames_LIST.get(0).is_calculated = false;
	    			TimelapseObject.TLKeyFrames_LIST.get(1).is_calculated = false;
	    		}
			    // Both timestamp fields return to the same default string that loadSharedPrefs
			    // uses when none is saved.
			    TimelapseObject.time_stamp = "00000000";
			    BoxObject.time_stamp_tl = "00000000";
			} else {
				// The dialog cannot be dismissed without a choice. Its negative button sends the
				// stored keyframes to the controller and its positive button discards them.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(R.string.keyframe_load_previous);
				builder.setMessage(R.string.keyframe_load_previous_restore);
				builder.setNegativeButton(R.string.load_text, new DialogInterface.OnClickListener() {						// send stored keyframes to the controller
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	try {
					    	// Walks keyframes 1..size (list index i-1) and sends one TUP command
					    	// per motor, carrying box, motor, zero-based keyframe index and the
					    	// position cast to int; a stored 1234.7 goes out as 1234. If a
					    	// keyframe lacks a motor's key, the unboxing throws, the outer catch
					    	// takes over and everything is reset.
					    	for (int i=1;i<=TimelapseObject.TLKeyFrames_LIST.size();i++) {
					    		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
					    			MotorObject.Motor temp_m  = entry.getValue();
					    			int pos = (int)( (double) TimelapseObject.TLKeyFrames_LIST.get(i-1).positions.get(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber()));
					    			
					    	    	try {        	
					        			// Each write waits 200 ms on the thread running the click.
					        			// With 3 keyframes and 4 motors that is 12 writes and
					        			// about 2.4 s before the dialog's handler returns.
					        			Thread.sleep(200);
					                } catch(InterruptedException ex) {
					                	ex.printStackTrace();
					                }
									try {
										Bluetooth.mDataMDLP.setValue("<"+temp_m.getBoxNumber()+",TUP,3,"+temp_m.getMotorNumber()+","+(i-1)+","+pos+">\r\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									} catch (Exception e) {		
										e.printStackTrace();
									}
					    	    	
					    		}
					    	}			    	
				    	} 
				    	catch(Exception ex) {
				    		// On any failure while sending, a toast reports it. The list is then
				    		// rebuilt to the same empty start and end keyframes as a fresh start,
				    		// saved, and the screen refreshed.
				    		ex.printStackTrace();
				    		Toast.makeText(context, getResources().getString(R.string.error_loading_keyframes), Toast.LENGTH_LONG).show();
				    		
				    		TimelapseObject.TLKeyFrames_LIST.clear();
					    	TimelapseObject.setCount(0);
					    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(0));
					    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
					    	TimelapseObject.TLKeyFrames_LIST.get(0).is_set = false;
					    	TimelapseObject.TLKeyFrames_LIST.get(1).is_set = false;
					    	for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
				    			MotorObject.Motor temp_m  = entry.getValue();
				    			TimelapseObject.TLKeyFrames_LIST.get(0).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), 0.0d);	
				    			TimelapseObject.TLKeyFrames_LIST.get(1).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(),  0.0d);	
				    			TimelapseObject.TLKeyFrames_LIST.get(0).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
				    			TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);	
				    			TimelapseObject.TLKeyFrames_LIST.get(0).is_calculated = false;
				    			TimelapseObject.TLKeyFrames_LIST.get(1).is_calculated = false;		
				    	
				    		}
				    		// Saved before updateScreen so the rebuilt defaults overwrite the
				    		// stored keyframes even if the refresh fails.
				    		saveSharedPrefs();
						    TimelapseObject.time_stamp = "00000000";
						    BoxObject.time_stamp_tl = "00000000";
				    		updateScreen();
				    	}				    			    
					}
				});
				// Discards the stored keyframes with the same reset as the fresh-start path. The
				// empty pair is then saved over the stored values.
				builder.setPositiveButton(R.string.start_new_text, new DialogInterface.OnClickListener() {				// discard stored keyframes
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TimelapseObject.TLKeyFrames_LIST.clear();
						TimelapseObject.setCount(0);
				    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(0));
				    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
				    	TimelapseObject.TLKeyFrames_LIST.get(0).is_set = false;
				    	TimelapseObject.TLKeyFrames_LIST.get(1).is_set = false;
				    	
				    	for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
			    			MotorObject.Motor temp_m  = entry.getValue();
			    			TimelapseObject.TLKeyFrames_LIST.get(0).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), 0.0d);	
			    			TimelapseObject.TLKeyFrames_LIST.get(1).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(),  0.0d);
			    			TimelapseObject.TLKeyFrames_LIST.get(0).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
			    			TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
			    			TimelapseObject.TLKeyFrames_LIST.get(0).is_calculated = false;
			    			TimelapseObject.TLKeyFrames_LIST.get(1).is_calculated = false;
			    		}
				    	saveSharedPrefs();
					    TimelapseObject.time_stamp = "00000000";
					    BoxObject.time_stamp_tl = "00000000";
						updateScreen();
					}
				});
				AlertDialog alert11 = builder.create();
				alert11.show();
			}
						
		} else { // otherwise mark all keyframes as set
			// Reached while a timelapse exists, in demo mode, or on any open after the first.
			// Every keyframe already in memory is treated as set, so check marks, tiles and graphs
			// include it.
			for(int n=0; n<TimelapseObject.TLKeyFrames_LIST.size(); n++) {
				TimelapseObject.TLKeyFrames_LIST.get(n).is_set = true;
			}
			// A status of 3 restarts TimelapseObject's timer for the reopened screen; onResume
			// applies the same check.
			if(TimelapseObject.timelapse_status == 3)
				TimelapseObject.startTimer();
		}			
		// DEMO MODE SETTINGS
		if(Bluetooth.demo_mode) {			
			// Demo data replaces whatever the branches above produced: two set keyframes with
			// fixed positions for motors 1 to 4 of box 1. updateScreen's setKeyframePercentages
			// forces the last keyframe to num_frames, so the 200 given here is replaced by
			// num_frames on the first refresh.
			TimelapseObject.TLKeyFrames_LIST.clear();
	    	TimelapseObject.setCount(0);
	    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(0));
	    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(200));
	    	TimelapseObject.TLKeyFrames_LIST.get(0).is_set = true;
	    	TimelapseObject.TLKeyFrames_LIST.get(1).is_set = true;
	    	
	    	//STARTPOSITION
	    	TimelapseObject.TLKeyFrames_LIST.get(0).positions.put("1.1",  0.0d);					    			
	    	TimelapseObject.TLKeyFrames_LIST.get(0).is_static.put("1.1", true);
	    	TimelapseObject.TLKeyFrames_LIST.get(0).positions.put("1.2",  50.0d);					    			
	    	TimelapseObject.TLKeyFrames_LIST.get(0).is_static.put("1.2", true);
	    	TimelapseObject.TLKeyFrames_LIST.get(0).positions.put("1.3",  20.0d);					    			
	    	TimelapseObject.TLKeyFrames_LIST.get(0).is_static.put("1.3", true);
	    	TimelapseObject.TLKeyFrames_LIST.get(0).positions.put("1.4",  100.0d);					    			
	    	TimelapseObject.TLKeyFrames_LIST.get(0).is_static.put("1.4", true);
	    	//ENDPOSITION
	    	TimelapseObject.TLKeyFrames_LIST.get(1).positions.put("1.1",  100.0d);					    			
	    	TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put("1.1", true);
	    	TimelapseObject.TLKeyFrames_LIST.get(1).positions.put("1.2",  100.0d);					    			
	    	TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put("1.2", true);
	    	TimelapseObject.TLKeyFrames_LIST.get(1).positions.put("1.3",  60.0d);					    			
	    	TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put("1.3", true);
	    	TimelapseObject.TLKeyFrames_LIST.get(1).positions.put("1.4",  10.0d);					    			
	    	TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put("1.4", true);
		}

		/** --------Keyframe section--------- */
		controls_keyframe_container = (LinearLayout) findViewById(R.id.timelapse_controls_keyframes);
		// Every view is bound into a static field so that static methods such as updateScreen
		// reach this instance's views. All of them must be bound before the updateScreen call at
		// the end of onCreate.
		progress_container = (LinearLayout) findViewById(R.id.timelapse_progress_container);
		controlsContainer = (LinearLayout) findViewById(R.id.timelapse_controls);
		keyframesContainer = (LinearLayout) findViewById(R.id.timelapse_keyframes_container);
		additionalKeyframesContainer = (LinearLayout) findViewById(R.id.timelapse_keyframes);
		startKeyframeButton = (LinearLayout) findViewById(R.id.timelapse_keyframe_start);
		endKeyframeButton = (LinearLayout) findViewById(R.id.timelapse_keyframe_end);
		addKeyframeButton = (LinearLayout) findViewById(R.id.timelapse_keyframe_add);
		keyframesAdvanced = (LinearLayout) findViewById(R.id.timelapse_keyframe_advanced);
		keyframesAdvancedContainer = (LinearLayout) findViewById(R.id.timelapse_keyframes_advanced_container);
		reverseKeyframes = (LinearLayout) findViewById(R.id.timelapse_keyframe_reverse);


		endText = (TextView) findViewById(R.id.timelapse_end_text);
		startText = (TextView) findViewById(R.id.timelapse_start_text);
		advancedText = (TextView) findViewById(R.id.timelapse_keyframe_advanced_text);

		startKeyframeCheck = (ImageView) findViewById(R.id.timelapse_keyframe_start_check);
		endKeyframeCheck = (ImageView) findViewById(R.id.timelapse_keyframe_end_check);
		
		page_indicator_1 = (ImageView) findViewById(R.id.page_indicator_1);
		page_indicator_2 = (ImageView) findViewById(R.id.page_indicator_2);
		page_indicator_3 = (ImageView) findViewById(R.id.page_indicator_3);
		
		swipeLeftText = (TextView) findViewById(R.id.tl_swipe_info_left);
		swipeRightText = (TextView) findViewById(R.id.tl_swipe_info_right);
		info = (TextView) findViewById(R.id.info_text_tl);
		
		progress_text = (TextView) findViewById(R.id.timelapse_progress_text);
		donut_progress = (DonutProgress) findViewById(R.id.timelapse_donut_progress);
		progress_pictures = (TextView) findViewById(R.id.timelapse_pictures);
		progress_pictures_rem = (TextView) findViewById(R.id.timelapse_pictures_remaining);
		progress_rec_rem = (TextView) findViewById(R.id.timelapse_rec_remaining);
		progress_video = (TextView) findViewById(R.id.timelapse_video_length);
		
		keep_active_button = (LinearLayout) findViewById(R.id.timelapse_keep_active);
		img_keep_active = (ImageView) findViewById(R.id.img_keep_aktive);
		txt_keep_active = (TextView) findViewById(R.id.txt_keep_active);
		
		loop_button = (LinearLayout) findViewById(R.id.timelapse_loop);
		img_loop = (ImageView) findViewById(R.id.timelapse_img_loop);
		txt_loop = (TextView) findViewById(R.id.timelapse_txt_loop);

		picker_frame = (NumberPicker) findViewById(R.id.pickerFrame);
		frameSettings = (TextView) findViewById(R.id.frame_settings);
		addKeyframe = (LinearLayout) findViewById(R.id.add_keyframe);
		deleteKeyframes = (LinearLayout) findViewById(R.id.delete_keyframes);
		motorsContainer = (LinearLayout) findViewById(R.id.timelapse_motors_container);
		motorsScroll = (HorizontalScrollView) findViewById(R.id.timelapse_motor_scrollview);
		mainScroll = (ScrollView) findViewById(R.id.timelapse_main_scroll);
		frameContainer = (LinearLayout) findViewById(R.id.timelapse_frame_container);
		goToFrame = (LinearLayout) findViewById(R.id.timelapse_gotoframe);

        viewpager = (ViewPager) findViewById(R.id.timelapse_viewpager);

        // viewpager takes a third of the screen height
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Sizes the view pager to a third of the screen height; a display 1920 pixels tall gives
        // 640 pixels.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight / 3);

        viewpager.setLayoutParams(params);
        // The adapter supplies the pages; the listener below handles positions 0, 1 and 2.
        viewpager.setAdapter(new SimpleFragmentPagerAdapterTimelapse(getSupportFragmentManager()));

        viewpager.invalidate();

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Each page shows its own indicator in blue and the other two in grey. It also shows
            // only the swipe hints that lead to a neighbouring page, and refreshes its fragment:
            // the interval page, the controls page, or the graph page. A failure while redrawing
            // the graph is caught and only logged.
            @Override
            public void onPageSelected(int position) {

                if(position == 0) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF1E90FF"));
					page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_3.setColorFilter(Color.parseColor("#FF6A6A6A"));

					swipeLeftText.setVisibility(View.INVISIBLE);
					swipeRightText.setVisibility(View.VISIBLE);

					swipeRightText.setText(context.getResources().getString(R.string.swipe_left_start_stop));

					TimelapseIntervalFragment.updateScreen();
                }
                if(position == 1) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_2.setColorFilter(Color.parseColor("#FF1E90FF"));
					page_indicator_3.setColorFilter(Color.parseColor("#FF6A6A6A"));

					swipeLeftText.setVisibility(View.VISIBLE);
					swipeRightText.setVisibility(View.VISIBLE);

					swipeLeftText.setText(context.getResources().getString(R.string.swipe_right_setting));
					swipeRightText.setText(context.getResources().getString(R.string.swipe_left_show_graphs));

					TimelapseControlsFragment.updateScreen();
                }
                if(position == 2) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_3.setColorFilter(Color.parseColor("#FF1E90FF"));

					swipeLeftText.setVisibility(View.VISIBLE);
					swipeRightText.setVisibility(View.INVISIBLE);

					swipeLeftText.setText(context.getResources().getString(R.string.swipe_right_start_stop));
					try {
						TimelapseGraphFragment.invalidateGraph();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
		
		// onPageSelected is not called for the page shown first, so the swipe hints for the
		// current page are set once here with the same texts.
		if(viewpager.getCurrentItem() == 0) {
			swipeLeftText.setVisibility(View.INVISIBLE);
			swipeRightText.setVisibility(View.VISIBLE);
		
			swipeRightText.setText(context.getResources().getString(R.string.swipe_left_start_stop));
		} else if(viewpager.getCurrentItem() == 1) {
			swipeLeftText.setVisibility(View.VISIBLE);
			swipeRightText.setVisibility(View.VISIBLE);
			
			swipeLeftText.setText(context.getResources().getString(R.string.swipe_right_setting));
			swipeRightText.setText(context.getResources().getString(R.string.swipe_left_show_graphs));
		} else if(viewpager.getCurrentItem() == 2) {
			swipeLeftText.setVisibility(View.VISIBLE);
			swipeRightText.setVisibility(View.INVISIBLE);
			
			swipeLeftText.setText(context.getResources().getString(R.string.swipe_right_start_stop));
		}
		
		// In normal mode this button sets keyframe 0 from the motors' current positions. In
		// advanced mode the same button deletes keyframe 0 after confirmation.
		startKeyframeButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// normal mode: set keyframe 1, advanced mode: delete keyframe 1
				if(!showKeyframesAdvanced) {
					// Demo mode has no controller, so the keyframe is only marked set locally. Its
					// time becomes 100/fps, which is 4.0 at 25 fps. Once both ends are set,
					// updateScreen's setKeyframePercentages resets the start to frame 0 and time
					// 0.
					if(Bluetooth.demo_mode) {
						if(TimelapseObject.TLKeyFrames_LIST.size() == 0) TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
						TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
						TimelapseObject.TLKeyFrames_LIST.get(0).time = 100.0 / TimelapseObject.fps;
						TimelapseObject.TLKeyFrames_LIST.get(0).is_set = true;
						updateScreen();
					}
					else {
						// Overwriting a start keyframe that is already set needs confirmation; an
						// unset one is set right away. Both paths store index 0 in
						// nextKeyframeToSet before calling setKeyframe.
						if(TimelapseObject.TLKeyFrames_LIST.get(0).is_set) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setCancelable(false);
							builder.setTitle(R.string.keyframe_overwrite);
							builder.setMessage(R.string.keyframe_new_pos);
							builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									nextKeyframeToSet = 0;
									if(TimelapseObject.TLKeyFrames_LIST.size() == 0) TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
									TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
									TimelapseObject.TLKeyFrames_LIST.get(0).time = 100.0 / TimelapseObject.fps;
									setKeyframe(nextKeyframeToSet);
								}
							});
							builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							AlertDialog alert11 = builder.create();
							alert11.show();
						}		
						else {
							nextKeyframeToSet = 0;
							if(TimelapseObject.TLKeyFrames_LIST.size() == 0) TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
							TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
							TimelapseObject.TLKeyFrames_LIST.get(0).time = 100.0 / TimelapseObject.fps;
							setKeyframe(nextKeyframeToSet);												
						}
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle(R.string.keyframe_delete);
					builder.setMessage(getResources().getString(R.string.keyframe_delete_ask) + " 1?");
					builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {														
							// Removing index 0 makes the former index 1 the new start. If only one
							// keyframe is left, it becomes the start at frame 0, and a new end
							// keyframe at num_frames, static at 0 for every motor, is appended so
							// the list keeps two entries. Example: frames 0, 200, 500 become 200,
							// 500, and updateScreen later moves the new start to frame 0.
							TimelapseObject.TLKeyFrames_LIST.remove(0);	
							TimelapseObject.setCount(TimelapseObject.TLKeyFrames_LIST.size());
							if(TimelapseObject.TLKeyFrames_LIST.size() < 2){
								TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
								TimelapseObject.TLKeyFrames_LIST.get(0).time = 100.0 / TimelapseObject.fps;
								TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
								for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
					    			MotorObject.Motor temp_m  = entry.getValue();
					    			TimelapseObject.TLKeyFrames_LIST.get(1).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), 0.0d);	
					    			TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
					    		}	
							}
							// After a deletion, num_frames follows the last keyframe's frame, so
							// the recording length shrinks when the end is removed.
							TimelapseObject.num_frames = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).frame;
													
							try {
								// A TDK command tells the controller which zero-based index was
								// removed. A send failure is only logged, and the local deletion
								// stands.
								Bluetooth.mDataMDLP.setValue("<0,TDK,1,0>\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// With neither end set there is nothing left to edit, so advanced mode
							// is switched off.
							if(!(TimelapseObject.TLKeyFrames_LIST.get(0).is_set) && !(TimelapseObject.TLKeyFrames_LIST.get(1).is_set)) showKeyframesAdvanced = false;
							
							TimelapseIntervalFragment.updateScreen();
							updateScreen();
							
							// The graph is redrawn only while its page, index 2, is shown.
							if(viewpager.getCurrentItem() == 2) TimelapseGraphFragment.invalidateGraph();									
							}
					});
					builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog alert11 = builder.create();
					alert11.show();												
				}					
				
			}
		});

		// A long press moves the motors to the stored start keyframe, but only when it is set. The
		// flags mark a pending position reply and the receive buffer is cleared. After 200 ms the
		// TMM command is sent with the one-based keyframe number 1; the end button uses 2 and the
		// extra tiles use index+1.
		startKeyframeButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(TimelapseObject.TLKeyFrames_LIST.get(0).is_set) {
					Toast.makeText(context, getResources().getString(R.string.moving_to_keyframe)+": 1", Toast.LENGTH_LONG).show();
					
					wait_for_position_tl = true;
					request_positions_tl = false;
					wait_for_finished_tl = false;
					wait_for_start_position_tl = false;
					Bluetooth.data_received = "";
					try {        	
            			Thread.sleep(200);
                    } catch(InterruptedException ex) {
                    	ex.printStackTrace();
                    }
					try {
						Bluetooth.mDataMDLP.setValue("<0,TMM,2,0,1>\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		// Mirrors the start button for index 1: sets it from the current positions in normal mode
		// and deletes it in advanced mode.
		endKeyframeButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				// normal mode: set keyframe 2, advanced mode: delete keyframe 2
				if(!showKeyframesAdvanced) {
					if(Bluetooth.demo_mode) {
						// In demo mode a second entry is added when the list has exactly one. The
						// end is placed at num_frames with time frame/fps; 500 frames at 25 fps
						// give 20.0.
						if(TimelapseObject.TLKeyFrames_LIST.size() == 1) TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
						TimelapseObject.TLKeyFrames_LIST.get(1).frame = TimelapseObject.num_frames;
						TimelapseObject.TLKeyFrames_LIST.get(1).time = TimelapseObject.TLKeyFrames_LIST.get(1).frame / TimelapseObject.fps;
						TimelapseObject.TLKeyFrames_LIST.get(1).is_set = true;
						updateScreen();
					}
					else {
						if(TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setCancelable(false);
							builder.setTitle(R.string.keyframe_overwrite);
							builder.setMessage(R.string.keyframe_new_pos);
							builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									nextKeyframeToSet = 1;
									if(TimelapseObject.TLKeyFrames_LIST.size() == 1) TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
									// Overwriting keeps the end's current frame and only
									// recomputes its time as frame / fps. The unset path below
									// places the end at num_frames instead.
									TimelapseObject.TLKeyFrames_LIST.get(1).frame = TimelapseObject.TLKeyFrames_LIST.get(1).frame;
									TimelapseObject.TLKeyFrames_LIST.get(1).time = TimelapseObject.TLKeyFrames_LIST.get(1).frame / TimelapseObject.fps;
									setKeyframe(nextKeyframeToSet);
								}
							});
							builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							AlertDialog alert11 = builder.create();
							alert11.show();
						}		
						else {
							nextKeyframeToSet = 1;
							if(TimelapseObject.TLKeyFrames_LIST.size() == 1) TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
							TimelapseObject.TLKeyFrames_LIST.get(1).frame = TimelapseObject.num_frames;
							TimelapseObject.TLKeyFrames_LIST.get(1).time = TimelapseObject.TLKeyFrames_LIST.get(1).frame / TimelapseObject.fps;
							setKeyframe(nextKeyframeToSet);
						}
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle(R.string.keyframe_delete);
					builder.setMessage(getResources().getString(R.string.keyframe_delete_ask) + " 2?");
					builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {														
							// Same deletion rules as for the start keyframe, applied to index 1;
							// the next keyframe, if any, moves into index 1.
							TimelapseObject.TLKeyFrames_LIST.remove(1);
							TimelapseObject.setCount(TimelapseObject.TLKeyFrames_LIST.size());
							if(TimelapseObject.TLKeyFrames_LIST.size() < 2){
								TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
								TimelapseObject.TLKeyFrames_LIST.get(0).time = 100.0 / TimelapseObject.fps;
								TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
								for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
					    			MotorObject.Motor temp_m  = entry.getValue();
					    			TimelapseObject.TLKeyFrames_LIST.get(1).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), 0.0d);	
					    			TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
					    		}	
							}
							TimelapseObject.num_frames = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).frame;
													
							try {
								Bluetooth.mDataMDLP.setValue("<0,TDK,1,1>\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if(!(TimelapseObject.TLKeyFrames_LIST.get(0).is_set) && !(TimelapseObject.TLKeyFrames_LIST.get(1).is_set)) showKeyframesAdvanced = false;
							
							TimelapseIntervalFragment.updateScreen();
							updateScreen();
							
							if(viewpager.getCurrentItem() == 2) TimelapseGraphFragment.invalidateGraph();									
							}
					});
					builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog alert11 = builder.create();
					alert11.show();												
				}	
			}
		});
		// Same move-to-keyframe sequence as the start button's long press, with keyframe number 2
		// in the TMM command.
		endKeyframeButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
					Toast.makeText(context, getResources().getString(R.string.moving_to_keyframe)+": 2", Toast.LENGTH_LONG).show();
					
					wait_for_position_tl = true;
					request_positions_tl = false;
					wait_for_finished_tl = false;
					wait_for_start_position_tl = false;
					Bluetooth.data_received = "";
					try {        	
            			Thread.sleep(200);
                    } catch(InterruptedException ex) {
                    	ex.printStackTrace();
                    }
					try {
						Bluetooth.mDataMDLP.setValue("<0,TMM,2,0,2>\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		// Appends a keyframe beyond the current end. This is not available in demo mode, and both
		// end keyframes must already be set.
		addKeyframeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Bluetooth.demo_mode) Utils.showDialogBox(Timelapse.this, getResources().getString(R.string.keyframe_adding_demo), getResources().getString(R.string.keyframe_not_in_demo), false);
				else {
					if(TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						builder.setTitle(R.string.keyframe_set_pictures);


						LinearLayout layout = new LinearLayout(context);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER;
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.setLayoutParams(layoutParams);
						layout.setGravity(Gravity.CENTER_VERTICAL);

						LinearLayout pickerLayout = new LinearLayout(context);
						pickerLayout.setOrientation(LinearLayout.HORIZONTAL);
						pickerLayout.setLayoutParams(layoutParams);
						pickerLayout.setGravity(Gravity.CENTER_VERTICAL);

						// NUMBER PICKER
						final NumberPicker nomPicker1 = new NumberPicker(context);
						final NumberPicker nomPicker2 = new NumberPicker(context);
						final NumberPicker nomPicker3 = new NumberPicker(context);
						final NumberPicker nomPicker4 = new NumberPicker(context);
						final NumberPicker nomPicker5 = new NumberPicker(context);
						final NumberPicker nomPicker6 = new NumberPicker(context);

						LinearLayout.LayoutParams numPickerLayoutParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);

						// Six single-digit pickers show num_frames digit by digit, most
						// significant first; 1250 appears as 0 0 1 2 5 0. Together they can
						// express 0 to 999999.
						nomPicker1.setMaxValue(9);
						nomPicker1.setMinValue(0);
						nomPicker1.setValue(TimelapseObject.num_frames / 100000);
						nomPicker1.setScaleX(0.9f);
						nomPicker1.setScaleY(0.9f);

						nomPicker1.setLayoutParams(numPickerLayoutParams);
						pickerLayout.addView(nomPicker1);


						nomPicker2.setMaxValue(9);
						nomPicker2.setMinValue(0);
						nomPicker2.setValue((TimelapseObject.num_frames / 10000) % 10);
						nomPicker2.setScaleX(0.9f);
						nomPicker2.setScaleY(0.9f);
						nomPicker2.setLayoutParams(numPickerLayoutParams);
						pickerLayout.addView(nomPicker2);

						nomPicker3.setMaxValue(9);
						nomPicker3.setMinValue(0);
						nomPicker3.setValue((TimelapseObject.num_frames / 1000) % 10);
						nomPicker3.setScaleX(0.9f);
						nomPicker3.setScaleY(0.9f);
						nomPicker3.setLayoutParams(numPickerLayoutParams);
						pickerLayout.addView(nomPicker3);

						nomPicker4.setMaxValue(9);
						nomPicker4.setMinValue(0);
						nomPicker4.setValue((TimelapseObject.num_frames / 100) % 10);
						nomPicker4.setScaleX(0.9f);
						nomPicker4.setScaleY(0.9f);
						nomPicker4.setLayoutParams(numPickerLayoutParams);
						pickerLayout.addView(nomPicker4);

						nomPicker5.setMaxValue(9);
						nomPicker5.setMinValue(0);
						nomPicker5.setValue((TimelapseObject.num_frames / 10) % 10);
						nomPicker5.setScaleX(0.9f);
						nomPicker5.setScaleY(0.9f);
						nomPicker5.setLayoutParams(numPickerLayoutParams);
						pickerLayout.addView(nomPicker5);

						nomPicker6.setMaxValue(9);
						nomPicker6.setMinValue(0);
						nomPicker6.setValue(TimelapseObject.num_frames % 10);
						nomPicker6.setScaleX(0.9f);
						nomPicker6.setScaleY(0.9f);
						nomPicker6.setLayoutParams(numPickerLayoutParams);
						pickerLayout.addView(nomPicker6);

						layout.addView(pickerLayout);
						builder.setView(layout);


						builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The new keyframe goes at the current list size, which means it
								// is appended as the last entry.
								nextKeyframeToSet = TimelapseObject.TLKeyFrames_LIST.size();
								// The digits recombine into one number; 0 0 1 5 0 0 gives 1500.
								int temp = (nomPicker1.getValue() * 100000) + (nomPicker2.getValue() * 10000) + (nomPicker3.getValue()* 1000) + (nomPicker4.getValue() * 100) + (nomPicker5.getValue() * 10) + (nomPicker6.getValue() * 1);
								// A new keyframe must lie after the current end. The entry is
								// appended, num_frames takes the new value, and the derived
								// lengths follow. With t_interval 30 and 1500 frames, t_recording
								// is 1500 × 3.0 = 4500.0, and at 25 fps t_length is 60.0.
								if(TimelapseObject.num_frames < temp) {
									TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
									TimelapseObject.num_frames = temp;
									TimelapseObject.t_recording = TimelapseObject.num_frames * ((double) TimelapseObject.t_interval / 10);
									TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;
									// When the count exceeds 1, the entry at getCount()-1 gets the
									// new end time and frame before its motor positions are
									// requested.
									if(TimelapseObject.getCount() > 1) {
										TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).time = TimelapseObject.t_length;																			
										TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).frame = TimelapseObject.num_frames;
									}
									// If Cancel is pressed, setKeyframe removes the last entry
									// again, but only because the target index is above 1 and that
									// entry is not yet marked set.
									setKeyframe(nextKeyframeToSet);
								} else {
									// A value at or below the current end is refused, and the
									// dialog reopens through performClick with the unchanged
									// num_frames digits.
									Toast.makeText(Timelapse.context, R.string.keyframe_pictures_larger_previous, Toast.LENGTH_LONG).show();
									addKeyframeButton.performClick();
								}
							}

						});
						builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.create().show();
						
					} else {
						Toast.makeText(Timelapse.context, R.string.keyframe_set_first_2, Toast.LENGTH_LONG).show();
					}
				}				
			}
		});
		// Toggles advanced mode, in which keyframes can be deleted and edited. At least one end
		// keyframe must be set.
		keyframesAdvanced.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!TimelapseObject.TLKeyFrames_LIST.get(0).is_set && !TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
					Toast.makeText(Timelapse.context, R.string.keyframe_set_keyframe_first, Toast.LENGTH_LONG).show();
				} else {
					if(showKeyframesAdvanced) showKeyframesAdvanced = false;
					else {
						showKeyframesAdvanced = true;
						// On entering advanced mode, a TNP command gives the controller the number
						// of set keyframes: the list size minus each unset end. For example, 4
						// entries with one unset end give 3.
						int temp = TimelapseObject.TLKeyFrames_LIST.size();
						if(!TimelapseObject.TLKeyFrames_LIST.get(0).is_set) temp --;
						if(!TimelapseObject.TLKeyFrames_LIST.get(1).is_set) temp --;
						try {
							Bluetooth.mDataMDLP.setValue("<0,TNP,1,"+temp+">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					updateScreen();
				}	
			}
		});
		// Reverses the keyframe sequence in place. Positions and static flags are swapped in pairs
		// from the outside in, index i with size-1-i, over the first half only; with 5 keyframes,
		// 0↔4 and 1↔3 swap and 2 stays. Motors are looked up under keys "1" to MOTORS_MAP.size(),
		// so the map must be keyed by consecutive numbers as strings.
		reverseKeyframes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if(!TimelapseObject.TLKeyFrames_LIST.get(0).is_set || !TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
						Toast.makeText(Timelapse.context, R.string.keyframe_set_first_2, Toast.LENGTH_LONG).show();
						return;
					}

					double temp;

					for (int i=0; i<(TimelapseObject.TLKeyFrames_LIST.size()/2); i++) {
						for(int ii = 1; ii<=MotorObject.MOTORS_MAP.size(); ii++) {
							MotorObject.Motor temp_m = MotorObject.MOTORS_MAP.get(Integer.toString(ii));
							temp = (double) TimelapseObject.TLKeyFrames_LIST.get(i).positions.get(temp_m.getBoxNumber() + "." + temp_m.getMotorNumber());
							TimelapseObject.TLKeyFrames_LIST.get(i).positions.put(temp_m.getBoxNumber() + "." + temp_m.getMotorNumber(), TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - i - 1).positions.get(temp_m.getBoxNumber() + "." + temp_m.getMotorNumber()));
							TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - i - 1).positions.put(temp_m.getBoxNumber() + "." + temp_m.getMotorNumber(), temp);

							boolean tempStatic = (boolean) TimelapseObject.TLKeyFrames_LIST.get(i).is_static.get(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber());
							TimelapseObject.TLKeyFrames_LIST.get(i).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-i-1).is_static.get(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber()));
							TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-i-1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), tempStatic);
						}
					}

					// Times are copied first because the mirroring below reads old values from
					// entries that the loop overwrites.
					double[] times = new double[TimelapseObject.TLKeyFrames_LIST.size()];
					for(int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
						times[i] = TimelapseObject.TLKeyFrames_LIST.get(i).time;
					}

					// mirror the inner keyframe times around the total duration
					double total = times[TimelapseObject.TLKeyFrames_LIST.size() - 1];
					// Inner keyframe i gets the total minus the old time of its mirror. With times
					// 0, 10, 40 the middle one becomes 40 - 10 = 30, and its frame becomes 30 ×
					// fps, which is 750 at 25 fps. Start and end keep their time and frame.
					for(int i = 1; i < TimelapseObject.TLKeyFrames_LIST.size() - 1; i++) {
						TimelapseObject.TLKeyFrames_LIST.get(i).time = total - times[TimelapseObject.TLKeyFrames_LIST.size() - 1 - i];
						TimelapseObject.TLKeyFrames_LIST.get(i).frame = (int) (TimelapseObject.TLKeyFrames_LIST.get(i).time * TimelapseObject.fps);
					}

					try {
						// A TRK command with the keyframe count tells the controller to reverse
						// its copy. A send failure is only logged, and the local list stays
						// reversed.
						Bluetooth.mDataMDLP.setValue("<0,TRK,1," + TimelapseObject.TLKeyFrames_LIST.size() + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					updateScreen();

					if(viewpager.getCurrentItem() == 2)
						TimelapseGraphFragment.invalidateGraph();

					Toast.makeText(Timelapse.context, R.string.keyframe_reversed, Toast.LENGTH_LONG).show();
				}
				catch (Exception e) {
					// Any failure, such as a motor key missing from a keyframe, is logged here.
					// The list may then be partly swapped, and no toast is shown.
					e.printStackTrace();
				}
			}
		});
		
		// The frame picker covers 0 to 99999 without wrapping around at either end.
		picker_frame.setMinValue(0);		
		picker_frame.setMaxValue(99999);
		picker_frame.setWrapSelectorWheel(false);
		// Each scroll moves the picker by frameNumberPickerStep from the old value, in the
		// scroll's direction; with step 10, scrolling 40 up to 41 lands on 50.
		// NumberPicker.setValue does not call the change listener again. Without wrapping it
		// clamps to the range, so 5 moved down by 10 gives 0. A step of 0 keeps the old value.
		picker_frame.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
					if(newVal < oldVal) numberPicker.setValue(oldVal - TimelapseObject.frameNumberPickerStep);
					else numberPicker.setValue(oldVal + TimelapseObject.frameNumberPickerStep);
			}
		});
		
		activity_active = true;

		// Opens a three-digit dialog for the picker step; 0 2 5 sets frameNumberPickerStep to 25,
		// so the step can range from 0 to 999. The negative button leaves the step unchanged.
		frameSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Frame Settings");

				LinearLayout layout = new LinearLayout(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, Utils.pxFromDp(context, 16));
				layoutParams.gravity = Gravity.CENTER;
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(layoutParams);
				layout.setGravity(Gravity.CENTER_VERTICAL);

				LinearLayout pickerLayout = new LinearLayout(context);
				pickerLayout.setOrientation(LinearLayout.HORIZONTAL);
				pickerLayout.setLayoutParams(layoutParams);
				pickerLayout.setGravity(Gravity.CENTER_VERTICAL);

				// NUMBER PICKER
				final NumberPicker nomPicker1 = new NumberPicker(context);
				final NumberPicker nomPicker2 = new NumberPicker(context);
				final NumberPicker nomPicker3 = new NumberPicker(context);

				TextView txt = new TextView(context);
				txt.setText("Frame Selection Step: ");
				pickerLayout.addView(txt);

				LinearLayout.LayoutParams pickerLayoutParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);

				nomPicker1.setMaxValue(9);
				nomPicker1.setMinValue(0);
				nomPicker1.setValue(TimelapseObject.frameNumberPickerStep / 100);
				nomPicker1.setScaleX(0.9f);
				nomPicker1.setScaleY(0.9f);
				nomPicker1.setLayoutParams(pickerLayoutParams);
				pickerLayout.addView(nomPicker1);

				nomPicker2.setMaxValue(9);
				nomPicker2.setMinValue(0);
				nomPicker2.setValue((TimelapseObject.frameNumberPickerStep / 10) % 10);
				nomPicker2.setScaleX(0.9f);
				nomPicker2.setScaleY(0.9f);
				nomPicker2.setLayoutParams(pickerLayoutParams);
				pickerLayout.addView(nomPicker2);

				nomPicker3.setMaxValue(9);
				nomPicker3.setMinValue(0);
				nomPicker3.setValue(TimelapseObject.frameNumberPickerStep % 10);
				nomPicker3.setScaleX(0.9f);
				nomPicker3.setScaleY(0.9f);
				nomPicker3.setLayoutParams(pickerLayoutParams);
				pickerLayout.addView(nomPicker3);

				layout.addView(pickerLayout);
				builder.setView(layout);

				builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TimelapseObject.frameNumberPickerStep = (nomPicker1.getValue() * 100) + (nomPicker2.getValue() * 10) + nomPicker3.getValue();
					}
				});
				builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog alert11 = builder.create();
				alert11.show();
			}
		});
		// Adds a keyframe at the frame chosen in picker_frame. The new entry is appended at the
		// end of the list whatever its frame value.
		addKeyframe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!Bluetooth.demo_mode) {
					// Every keyframe's frame is compared with the picker value, so this button
					// never adds a second keyframe at a frame already in use.
					boolean exists = false;
					for (int i=1;i<=TimelapseObject.TLKeyFrames_LIST.size();i++) {
						if(TimelapseObject.TLKeyFrames_LIST.get(i-1).frame ==picker_frame.getValue()) exists = true;
					}
					if (exists) {
						Utils.showDialogBox(Timelapse.this, "Keyframes exists", "You already have a keyframe at this frame, select a different frame value.", false);
					}else {

						TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(picker_frame.getValue()));
						// When more than one keyframe is counted, num_frames, t_recording and
						// t_length are taken from the entry at getCount()-1, using the same
						// formulas as the add-keyframe dialog.
						if(TimelapseObject.getCount() > 1) {
							TimelapseObject.num_frames = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).frame;
							TimelapseObject.t_recording = TimelapseObject.num_frames * ((double) TimelapseObject.t_interval / 10);
							TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;
						}

						// The flags mark a pending position request, and position_ready_count_tl
						// starts from 0, before getMotorPositions asks every motor for its
						// position for the new keyframe.
						request_positions_tl = true;
						wait_for_finished_tl = false;
						wait_for_position_tl = false;
						wait_for_start_position_tl = false;
						position_ready_count_tl = 0;
						getMotorPositions();
					}
				}
				else Utils.showDialogBox(Timelapse.this, "Adding Keyframes", "Not supported in Demo Mode. When connected to a Pine Controller, you will be able to set the current position of all motors as a keyframe. A keyframe is a location/direction of interest e.g. start, end, or reference position. Each keyframe is associated with a frame number at which the systems' motors should be at this specific keyframe. Add unlimited number of keyframesList.", false);
			}
		});


		// Outside demo mode a confirmation dialog clears every keyframe; in demo mode only a toast
		// appears.
		deleteKeyframes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!Bluetooth.demo_mode) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Timelapse.this);
					alertDialogBuilder.setMessage("Are you sure you want to delete all keyframesList?");
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle("Warning");
					alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

					alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each keyframe's maps are cleared before the list itself. Afterwards
							// the list holds empty start and end keyframes, the picker and the
							// pager are back at 0, and this state is saved.
							for (TimelapseObject tempObject: TimelapseObject.TLKeyFrames_LIST) {
								tempObject.positions.clear();
								tempObject.is_static.clear();
							}
							TimelapseObject.time_stamp = "00000000";
							BoxObject.time_stamp_tl = "00000000";
							TimelapseObject.TLKeyFrames_LIST.clear();
							TimelapseObject.setCount(0);
							TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(0));
							TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
							TimelapseObject.TLKeyFrames_LIST.get(0).is_set = false;
							TimelapseObject.TLKeyFrames_LIST.get(1).is_set = false;
							for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
								MotorObject.Motor temp_m  = entry.getValue();
								TimelapseObject.TLKeyFrames_LIST.get(0).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), 0.0d);
								TimelapseObject.TLKeyFrames_LIST.get(1).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(),  0.0d);
								TimelapseObject.TLKeyFrames_LIST.get(0).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
								TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
								TimelapseObject.TLKeyFrames_LIST.get(0).is_calculated = false;
								TimelapseObject.TLKeyFrames_LIST.get(1).is_calculated = false;
							}
							picker_frame.setValue(0);
							viewpager.setCurrentItem(0);
							viewpager.invalidate();
							saveSharedPrefs();
							updateScreen();
						}
					});

					alertDialogBuilder.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// if this button is clicked, just close
							// the dialog box and do nothing
							dialog.cancel();
						}
					});
					AlertDialog dialog = alertDialogBuilder.create();
					dialog.show();
				}
				else Toast.makeText(Timelapse.this, "Not supported in DEMO Mode.", Toast.LENGTH_LONG).show();
			}
		});

		// The go-to-frame dialog has six digit pickers that start at the current
		// frame_count_variable. Below them are stop and start buttons, then Back.
		goToFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(R.string.keyframe_go_to_frame);

				LinearLayout layout = new LinearLayout(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, Utils.pxFromDp(context, 16));
				layoutParams.gravity = Gravity.CENTER;
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(layoutParams);
				layout.setGravity(Gravity.CENTER_VERTICAL);

				LinearLayout pickerLayout = new LinearLayout(context);
				pickerLayout.setOrientation(LinearLayout.HORIZONTAL);
				pickerLayout.setLayoutParams(layoutParams);
				pickerLayout.setGravity(Gravity.CENTER_VERTICAL);

				// NUMBER PICKER
				final NumberPicker nomPicker1 = new NumberPicker(context);
				final NumberPicker nomPicker2 = new NumberPicker(context);
				final NumberPicker nomPicker3 = new NumberPicker(context);
				final NumberPicker nomPicker4 = new NumberPicker(context);
				final NumberPicker nomPicker5 = new NumberPicker(context);
				final NumberPicker nomPicker6 = new NumberPicker(context);

				LinearLayout.LayoutParams pickerLayoutParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);

				nomPicker1.setMaxValue(9);
				nomPicker1.setMinValue(0);
				nomPicker1.setValue(TimelapseObject.frame_count_variable / 100000);
				nomPicker1.setScaleX(0.9f);
				nomPicker1.setScaleY(0.9f);
				nomPicker1.setLayoutParams(pickerLayoutParams);
				pickerLayout.addView(nomPicker1);

				nomPicker2.setMaxValue(9);
				nomPicker2.setMinValue(0);
				nomPicker2.setValue((TimelapseObject.frame_count_variable / 10000) % 10);
				nomPicker2.setScaleX(0.9f);
				nomPicker2.setScaleY(0.9f);
				nomPicker2.setLayoutParams(pickerLayoutParams);
				pickerLayout.addView(nomPicker2);

				nomPicker3.setMaxValue(9);
				nomPicker3.setMinValue(0);
				nomPicker3.setValue((TimelapseObject.frame_count_variable / 1000) % 10);
				nomPicker3.setScaleX(0.9f);
				nomPicker3.setScaleY(0.9f);
				nomPicker3.setLayoutParams(pickerLayoutParams);
				pickerLayout.addView(nomPicker3);

				nomPicker4.setMaxValue(9);
				nomPicker4.setMinValue(0);
				nomPicker4.setValue((TimelapseObject.frame_count_variable / 100) % 10);
				nomPicker4.setScaleX(0.9f);
				nomPicker4.setScaleY(0.9f);
				nomPicker4.setLayoutParams(pickerLayoutParams);
				pickerLayout.addView(nomPicker4);

				nomPicker5.setMaxValue(9);
				nomPicker5.setMinValue(0);
				nomPicker5.setValue((TimelapseObject.frame_count_variable / 10) % 10);
				nomPicker5.setScaleX(0.9f);
				nomPicker5.setScaleY(0.9f);
				nomPicker5.setLayoutParams(pickerLayoutParams);
				pickerLayout.addView(nomPicker5);

				nomPicker6.setMaxValue(9);
				nomPicker6.setMinValue(0);
				nomPicker6.setValue(TimelapseObject.frame_count_variable % 10);
				nomPicker6.setScaleX(0.9f);
				nomPicker6.setScaleY(0.9f);
				nomPicker6.setLayoutParams(pickerLayoutParams);
				pickerLayout.addView(nomPicker6);

				LinearLayout goToFrameControls = new LinearLayout(context);
				goToFrameControls.setOrientation(LinearLayout.HORIZONTAL);
				goToFrameControls.setLayoutParams(layoutParams);
				goToFrameControls.setGravity(Gravity.CENTER_VERTICAL);
				goToFrameControls.setPadding(Utils.pxFromDp(context, 43), 0, Utils.pxFromDp(context, 43), 0);

				ImageView buttonStart = new ImageView(context);
				buttonStart.setImageResource(R.drawable.icon_play_big);
				buttonStart.setColorFilter(Color.parseColor("#FF0DB30D"));
				// Start and stop share these layout params, each taking equal weight in the row.
				// Stop is added first, so it sits on the left.
				LinearLayout.LayoutParams tempL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, 60));
				tempL.gravity = Gravity.CENTER;
				tempL.weight = 1;
				buttonStart.setLayoutParams(tempL);
				buttonStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Target frames above num_frames are refused. Otherwise the jump is added
						// to frames_skipped, which is negative when going back; going from 120 to
						// 300 adds 180. After 300 ms the TGF command carries the target.
						int temp = (nomPicker1.getValue() * 100000) + (nomPicker2.getValue() * 10000) + (nomPicker3.getValue() * 1000) + (nomPicker4.getValue() * 100) + (nomPicker5.getValue() * 10) + (nomPicker6.getValue() * 1);

						if (temp <= TimelapseObject.num_frames) {
							going_to_frame = true;
							gotoframe_canceled = false;

							TimelapseObject.frames_skipped += temp - TimelapseObject.frame_count_variable;
							TimelapseObject.frame_count_variable = temp;

							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							try {
								Bluetooth.mDataMDLP.setValue("<0,TGF,1," + temp + ">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(Timelapse.context, R.string.keyframe_frame_not_exists, Toast.LENGTH_LONG).show();
						}
					}
				});
				ImageView buttonStop = new ImageView(context);
				buttonStop.setImageResource(R.drawable.icon_stop_big);
				buttonStop.setColorFilter(Color.parseColor("#FFDC143C"));
				buttonStop.setLayoutParams(tempL);
				buttonStop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stopping marks an active move as cancelled, so Back then reopens this
						// dialog. After 300 ms MEC is sent with 0 and 300, whether or not a move
						// was started.
						if (going_to_frame) {
							going_to_frame = false;
							gotoframe_canceled = true;
						}

						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							Bluetooth.mDataMDLP.setValue("<0,MEC,2,0,300>\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				goToFrameControls.addView(buttonStop);
				goToFrameControls.addView(buttonStart);

				layout.addView(pickerLayout);
				layout.addView(goToFrameControls);
				builder.setView(layout);

				builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After a cancelled move, the dialog comes back with a hint that the
						// motors need to move. Otherwise the screen refreshes.
						if (gotoframe_canceled) {
							goToFrame.performClick();
							Toast.makeText(context, R.string.keyframe_need_to_move, Toast.LENGTH_LONG).show();
						} else {
							updateScreen();

                            try {
                                if (TimelapseGraphFragment.isActive) {
                                    // The current frame is highlighted on data set 0 of the graph,
                                    // but only while the graph fragment is active. The int frame
                                    // becomes a float x value, so 240 becomes 240.0f.
                                    TimelapseGraphFragment.chart.highlightValue(Float.valueOf(Double.toString(TimelapseObject.frame_count_variable)), 0, false);
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
						}
					}
				});
				AlertDialog alert11 = builder.create();
				alert11.show();
			}
		});
		
		// Keep-active and looping exclude each other. Switching keep-active on turns looping off
		// and records the frame at which it was switched on.
		keep_active_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TimelapseObject.keep_active) TimelapseObject.keep_active = false;
				 else {
					 TimelapseObject.keep_active = true;
					 TimelapseObject.looping_status = false;
					 TimelapseObject.frame_count_keep_active_on = TimelapseObject.frame_count_variable;
				}
				
				// Both states are sent on every tap, TKA then TLO with 250 ms between them, so the
				// controller receives the current value of each flag.
				try {
					Bluetooth.mDataMDLP.setValue("<0,TKA,1,"+(TimelapseObject.keep_active ? 1 : 0)+">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {        	
        			Thread.sleep(250);
                } catch(InterruptedException ex) {
                	ex.printStackTrace();
                }
				
				try {
					Bluetooth.mDataMDLP.setValue("<0,TLO,1,"+(TimelapseObject.looping_status ? 1 : 0)+">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				updateScreen();
			}
		});
		
		loop_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only while the recording has not reached num_frames, or while keep-active
				// is off. Once past the end with keep-active on, a tap does nothing.
				if(TimelapseObject.frame_count_variable < TimelapseObject.num_frames || !TimelapseObject.keep_active) { // RECORDING NOT COMPLETE !
					
					// Looping needs box "1" to report a version number of at least 31 unless demo
					// mode is on; loadSharedPrefs applies the same limit.
					if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 31 && !Bluetooth.demo_mode)	Toast.makeText(context, R.string.needs_firmware_3_1, Toast.LENGTH_LONG).show();
					else {
						// Turning looping off past the end stores the current frame in
						// frame_count_loop_mode_off. Turning it on clears keep-active; if
						// keep-active was on past the end, the frame is stored in
						// frame_count_loop_mode_on first.
						if(TimelapseObject.looping_status) {
							TimelapseObject.looping_status = false;
							if(TimelapseObject.timelapse_status > 0) {
								if(TimelapseObject.frame_count_variable >= TimelapseObject.num_frames) TimelapseObject.frame_count_loop_mode_off = TimelapseObject.frame_count_variable;
							}
						} else {
							TimelapseObject.looping_status = true;
							if(TimelapseObject.timelapse_status > 0) {
								if(TimelapseObject.frame_count_variable >= TimelapseObject.num_frames) {
									if(TimelapseObject.keep_active) TimelapseObject.frame_count_loop_mode_on = TimelapseObject.frame_count_variable;
								}
							}
							TimelapseObject.keep_active = false;
						}

						// Same sequence as the keep-active button: TKA, a 250 ms pause, then TLO.
						try {
							Bluetooth.mDataMDLP.setValue("<0,TKA,1," + (TimelapseObject.keep_active ? 1 : 0) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(250);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}

						try {
							Bluetooth.mDataMDLP.setValue("<0,TLO,1," + (TimelapseObject.looping_status ? 1 : 0) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						updateScreen();
					}
				}
			}
		});
		// First full build of the panels, after all views and listeners exist.
		updateScreen();								

	}

    /**
     * requests the timelapse timestamp per bluetooth
     */
    public static void getTimeStamp() {
        // Waits 200 ms before touching the shared receive buffer and flags, the same spacing used
        // before the other commands here.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        Bluetooth.data_received = ""; // reset data received string
        wait_for_position_tl = false; // indicate that we do not wait for the position of a motor
        timelapse_timeStamp_request = true; // indicate that a timestamp is requested
        try {
            // The request always goes to box 1 and carries no further arguments.
            Bluetooth.mDataMDLP.setValue("<" + 1 + "," + "TGZ" + "," + 1 + ">\r\n"); // build the command string
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);  // send the command per bluetooth
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * set the next keyframe per bluetooth
     * @param keyframe keyframe number to be set
     */
    static void setKeyframe(final int keyframe) {
        // Every flag is reset before the dialog opens and the background sends start, so a reply
        // to this request is read as a keyframe position. The request flag is set again before
        // each motor's command.
        request_positions_tl = true;
        wait_for_finished_tl = false; // TL no longer waiting for the end
        wait_for_position_tl = false; // no longer waiting for positions
        wait_for_start_position_tl = false; // no longer waiting for start positions
        position_ready_count_tl = 0; // counter for position completions of all motors
        // Decided before anything is sent: true only for an index beyond the two ends whose
        // keyframe is not set yet. The list must already hold an entry at that index, or get
        // throws.
        final boolean newly_added = keyframe > 1 && !TimelapseObject.TLKeyFrames_LIST.get(keyframe).is_set;
        // Initialize progress dialog
        progress = new ProgressDialog(context);
        progress.setTitle(R.string.keyframe_setting);
        progress.setMessage(context.getResources().getString(R.string.keyframe_wait));

        // Touching outside does not close the dialog; within this method only Cancel dismisses it.
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a keyframe newly appended for this call is rolled back on cancel.
                if (newly_added) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Removes the entry at getCount()-1, so the keyframe being set must be the
                        // last one, as it is when the add-keyframe dialog appends it. A failed
                        // removal is only logged.
                        TimelapseObject.TLKeyFrames_LIST.remove(TimelapseObject.getCount() - 1); // remove element from keyframe list
                        TimelapseObject.setCount(TimelapseObject.getCount() - 1); // update keyframe counter
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                dialog.dismiss();
            }
        });
        // The dialog is shown before the background sends start, so it is on screen while the
        // commands go out.
        progress.show();
        // thread to write the motor positions
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // iterate over all motors

                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    // Motors are addressed under keys "1" to MOTORS_MAP.size(). Each gets a TPO
                    // command naming its box, motor and the keyframe index after a 300 ms pause,
                    // so four motors take about 1.2 s in the background.
                    MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    request_positions_tl = true;
                    // All three receive strings are cleared before each command, so each motor's
                    // reply starts from empty buffers.
                    Bluetooth.data_received = "";
                    Bluetooth.data_received_final = "";
                    Bluetooth.data_received_last = "";
                    // send the keyframe position command for this motor
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + "," + "TPO" + "," + 2 + "," + motor.getMotorNumber()
                                + "," + String.valueOf(keyframe) + ">\r\n"); // build command string
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * request the current position of all active motors
     */
    public static void getCurrentPositionsAllMotors() {
        // Runs off the main thread. Nothing is requested while a timelapse is running (status
        // other than 0), but Homescreen.progress is dismissed either way, so the caller must have
        // created it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (TimelapseObject.timelapse_status == 0) { // Timelapse not running
                    for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                        MotorObject.Motor motor = entry.getValue();
                        // Only active motors are asked. Each request waits 300 ms, then resets the
                        // flags and the ready counter to mark a pending position reply, and sends
                        // MGP with the motor number to the motor's box.
                        if (motor.getState()) { // only active motors
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            Bluetooth.data_received = ""; // reset the data received variable
                            wait_for_position_tl = true; // wait for a position callback
                            request_positions_tl = false; // reset flag
                            wait_for_finished_tl = false; // reset flag
                            wait_for_start_position_tl = false; // reset flag
                            position_ready_count_tl = 0; // reset counter
                            // request current position per bluetooth LE
                            try {
                                Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + "," + "MGP" + "," + 1 + "," + motor.getMotorNumber() + ">\r\n"); // build command
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Homescreen.progress.dismiss();
            }
        });
    }

    // Refreshes the derived keyframe data, then the views. Percentages run before times because
    // setKeyframePercentages fixes the start and end frames and times that getKeyFrameTimes
    // measures from. Each step that can fail is caught, so the views still refresh. The static
    // views must have been bound by onCreate.
    public static void updateScreen() {
        MotorObject.checkMotorsCalibrationStatus(context);
        try {
            setKeyframePercentages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getKeyFrameTimes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TimelapseObject.TLKeyFrames_LIST.get(0).is_set && TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
            // The maximum motor time depends on both ends, so it is skipped until both are set.
            TimelapseIntervalFragment.getMaxMotorTime();
        }
        try {
            // Saving on every refresh keeps the preferences in step with every edit that passes
            // through this method.
            saveSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In advanced mode the green checks become red crosses with 20-pixel padding, matching the
        // buttons' delete behaviour.
        if (showKeyframesAdvanced) {
            startKeyframeCheck.setImageResource(R.drawable.icon_delete_cross);
            startKeyframeCheck.setColorFilter(Color.parseColor("#FFDC143C"));
            startKeyframeCheck.setPadding(20, 20, 20, 20);
            endKeyframeCheck.setImageResource(R.drawable.icon_delete_cross);
            endKeyframeCheck.setColorFilter(Color.parseColor("#FFDC143C"));
            endKeyframeCheck.setPadding(20, 20, 20, 20);
        } else {
            startKeyframeCheck.setImageResource(R.drawable.icon_check);
            startKeyframeCheck.setColorFilter(Color.parseColor("#FF0DB30D"));
            startKeyframeCheck.setPadding(0, 0, 0, 0);
            endKeyframeCheck.setImageResource(R.drawable.icon_check);
            endKeyframeCheck.setColorFilter(Color.parseColor("#FF0DB30D"));
            endKeyframeCheck.setPadding(0, 0, 0, 0);
        }
        if (TimelapseObject.TLKeyFrames_LIST.get(0).is_set) {
            startKeyframeCheck.setVisibility(View.VISIBLE);
        } else {
            startKeyframeCheck.setVisibility(View.INVISIBLE);
        }
        if (TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
            endKeyframeCheck.setVisibility(View.VISIBLE);
        } else {
            endKeyframeCheck.setVisibility(View.INVISIBLE);
        }
        // A set end shows its frame: grey when its time was calculated from a reference motor,
        // yellow otherwise. An unset end shows the "end" label, which replaces the number set just
        // before it.
        if (TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
            endText.setText(Integer.toString(TimelapseObject.TLKeyFrames_LIST.get(1).frame));
            if (TimelapseObject.TLKeyFrames_LIST.get(1).is_calculated) {
                endText.setTextColor(Color.parseColor("#FF999999"));
            } else {
                endText.setTextColor(Color.parseColor("#FFFFD600"));
            }
        } else {
            endText.setText(Integer.toString(TimelapseObject.num_frames));
            endText.setTextColor(Color.parseColor("#FFFFD600"));
            endText.setText(R.string.end_text);
        }

        if (showKeyframesAdvanced) {
            endText.setVisibility(View.INVISIBLE);
            startText.setVisibility(View.INVISIBLE);
        } else {
            endText.setVisibility(View.VISIBLE);
            startText.setVisibility(View.VISIBLE);
        }

        // Status 0 means setup: the keyframe controls, info text and motor sliders are shown and
        // the progress panel is hidden. Any other status shows only the progress panel.
        if (TimelapseObject.timelapse_status == 0) {
            controls_keyframe_container.setVisibility(View.VISIBLE);
            progress_container.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            controlsContainer.setVisibility(View.VISIBLE);
            keyframesContainer.setVisibility(View.VISIBLE);

            /** Build control panel
             *
             */

            controlsContainer.removeAllViews();

            // The rows were removed just above and are rebuilt from scratch on every refresh, so
            // listeners attached to earlier rows go away with them.
            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                final MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                // A row is built only for motors that are active, not in turntable or astro mode,
                // and not linked by another motor. The row's id is the motor id parsed as a
                // number.
                if (motor.getState() && !motor.getTurntableIsActive() && !motor.getAstroIsActive() && !motor.isLinkedByOther) {
                    LinearLayout motorNameContainer = new LinearLayout(context);
                    LinearLayout.LayoutParams container_params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    container_params.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
                    motorNameContainer.setOrientation(LinearLayout.HORIZONTAL);
                    motorNameContainer.setId(Integer.parseInt(motor.getMotorId()));
                    motorNameContainer.setLayoutParams(container_params);

                    // Motor Name
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 80), LinearLayout.LayoutParams.MATCH_PARENT);
                    nameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    TextView name = new TextView(context);
                    name.setText(motor.getName());
                    name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                    name.setLines(1);
                    name.setLayoutParams(nameParams);
                    name.setTypeface(null, Typeface.BOLD);
                    name.setBackgroundResource(R.drawable.button_setting);

                    // Tapping the name opens a dialog with ease in, ease out and speed sliders for
                    // this motor. Nothing changes on the motor until Set is pressed.
                    name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setTitle(motor.getName() + " " + context.getResources().getString(R.string.motor_settings));
                            builder.setIcon(android.R.drawable.ic_menu_manage);
                            LinearLayout layout = new LinearLayout(context);
                            LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearparams.gravity = Gravity.CENTER;
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setLayoutParams(linearparams);

                            // Ease in
                            final TextView value_in = new TextView(context);
                            value_in.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            value_in.setGravity(Gravity.CENTER_VERTICAL);
                            value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(motor.getTimelapseEaseIn()) + "%");
                            value_in.setPadding(0, 40, 0, 0);
                            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            valueParams.gravity = Gravity.CENTER_HORIZONTAL;
                            value_in.setLayoutParams(valueParams);
                            layout.addView(value_in);

                            final SeekBar seekbar_in = new SeekBar(context);
                            seekbar_in.setProgress(motor.getTimelapseEaseIn());
                            seekbar_in.setPadding(70, 30, 70, 50);
                            layout.addView(seekbar_in);

                            // Ease out
                            final TextView value_out = new TextView(context);
                            value_out.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            value_out.setGravity(Gravity.CENTER_VERTICAL);
                            value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(motor.getTimelapseEaseOut()) + "%");
                            value_out.setPadding(0, 40, 0, 0);
                            valueParams.gravity = Gravity.CENTER_HORIZONTAL;
                            value_out.setLayoutParams(valueParams);
                            layout.addView(value_out);

                            final SeekBar seekbar_out = new SeekBar(context);
                            seekbar_out.setProgress(motor.getTimelapseEaseOut());
                            seekbar_out.setPadding(70, 30, 70, 50);
                            layout.addView(seekbar_out);

                            // While dragging, ease in and ease out together never exceed 100:
                            // raising one past 100 minus the other lowers the other. With ease out
                            // at 40, moving ease in to 70 sets ease out to 30. The values shown
                            // when the dialog opens are not checked.
                            seekbar_in.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean isUserRequest) {
                                    value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(i) + "%");

                                    if (i > 100 - seekbar_out.getProgress()) {
                                        seekbar_out.setProgress(100-i);
                                        value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(100-i) + "%");
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });

                            seekbar_out.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean isUserRequest) {
                                    value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(i) + "%");

                                    if (i > 100 - seekbar_in.getProgress()) {
                                        seekbar_in.setProgress(100-i);
                                        value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(100-i) + "%");
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });

                            // Speed
                            final TextView value_speed = new TextView(context);
                            value_speed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            value_speed.setGravity(Gravity.CENTER_VERTICAL);
                            value_speed.setText(context.getResources().getString(R.string.move_speed) + ": " + Integer.toString(motor.getTimelapseSpeed()) + "%");
                            value_speed.setPadding(0, 40, 0, 0);
                            valueParams.gravity = Gravity.CENTER_HORIZONTAL;
                            value_speed.setLayoutParams(valueParams);
                            layout.addView(value_speed);

                            final SeekBar seekbar_speed = new SeekBar(context);
                            seekbar_speed.setProgress(motor.getTimelapseSpeed());
                            seekbar_speed.setPadding(70, 30, 70, 50);
                            layout.addView(seekbar_speed);

                            // Speed cannot go below 1; dragging to 0 snaps back to 1. The second
                            // callback that follows, with 1, ends there.
                            seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int i, boolean isUserRequest) {
                                    if (i < 1) {
                                        i = 1;
                                    }
                                    value_speed.setText(context.getResources().getString(R.string.move_speed) + ": " + Integer.toString(i) + "%");
                                    seekbar_speed.setProgress(i);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });

                            builder.setView(layout);

                            // Apply the chosen settings
                            builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                // Set stores all three values on the motor. It redraws the graph
                                // when the graph is active and there is more than one keyframe,
                                // then refreshes both screens and saves.
                                public void onClick(DialogInterface dialog, int id) {
                                    motor.setTimelapseEaseIn(seekbar_in.getProgress());
                                    motor.setTimelapseEaseOut(seekbar_out.getProgress());
                                    motor.setTimelapseSpeed(seekbar_speed.getProgress());
                                    try {
                                        if (TimelapseObject.TLKeyFrames_LIST.size() > 1 && TimelapseGraphFragment.isActive) {
                                            TimelapseGraphFragment.invalidateGraph();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    TimelapseIntervalFragment.updateScreen();
                                    Timelapse.updateScreen();
                                    saveSharedPrefs();
                                }
                            });

                            // User cancelled the dialog
                            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    // set color
                    if (Integer.parseInt(motor.getMotorId()) % 5 == 1) {
                        // The motor id modulo 5 chooses one of five text colours. The keyframe
                        // position cells use the same mapping, so each motor keeps its colour
                        // across both panels.
                        name.setTextColor(Color.parseColor("#FFFF0000"));
                    } else if (Integer.parseInt(motor.getMotorId()) % 5 == 2) {
                        name.setTextColor(Color.parseColor("#FFF77D02"));
                    } else if (Integer.parseInt(motor.getMotorId()) % 5 == 3) {
                        name.setTextColor(Color.parseColor("#FFFA01D5"));
                    } else if (Integer.parseInt(motor.getMotorId()) % 5 == 4) {
                        name.setTextColor(Color.parseColor("#FF07F44A"));
                    } else {
                        name.setTextColor(Color.parseColor("#FF07F6F6"));
                    }
                    motorNameContainer.addView(name);


                    // Positions Seekbar
                    final SeekBar seekbar = (SeekBar) context.getLayoutInflater().inflate(R.layout.seekbar, null);
                    LinearLayout.LayoutParams seekbarnParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    seekbar.setLayoutParams(seekbarnParams);
                    seekbar.setThumb(context.getResources().getDrawable(R.drawable.custom_thumb));
                    // A spring-back jog slider that rests in the middle: 500 of 1000 when box "1"
                    // reports version 45 or higher, 50 of 100 otherwise.
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                        seekbar.setMax(1000);
                        seekbar.setProgress(500);
                    } else {
                        seekbar.setMax(100);
                        seekbar.setProgress(50);
                    }

                    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean isUserRequest) {
                            // Stops the surrounding scroll view from taking the touch while the
                            // slider moves; releasing the slider allows it again.
                            mainScroll.requestDisallowInterceptTouchEvent(true);
                            try {
                                // On the finer slider, the offset from 500 is raised to the power
                                // slideBarCurve+1 and scaled so the ends reach ±100 ×
                                // maxSpeedPercent. With curve 1 and maxSpeedPercent 50, progress
                                // 750 gives 250² × 50 × 100 / 500² = 1250, and 250 gives -1250.
                                // The coarse slider is linear in integer arithmetic: (75 - 50) ×
                                // 50 / 50 = 25.
                                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                    // Offset from the centre, shaped by the slide bar curve, gives a signed speed
                                    Bluetooth.mDataMDLP.setValue(
                                            "<" + String.valueOf(motor.getBoxNumber()) + ",MFP,2,"
                                                    + motor.getMotorNumber() + ","
                                                    + Integer.toString(
                                                    (int)(Math.abs(Math.pow((i - 500), MotorObject.slideBarCurve+1)) * motor.getMaxSpeedPercent() * (i<500 ? -100:100)
                                                            / Math.pow(500.0, MotorObject.slideBarCurve+1))
                                            )
                                                    + ">\r\n"
                                    );
                                } else {
                                    Bluetooth.mDataMDLP.setValue(
                                            "<" + String.valueOf(motor.getBoxNumber()) + ",MFP,2,"
                                                    + motor.getMotorNumber() + ","
                                                    + Integer.toString((i - 50) * motor.getMaxSpeedPercent() / 50)
                                                    + ">\r\n"
                                    );
                                }
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // When a drag starts outside demo mode, MCI is sent with slideBarResponse
                        // × 10 after a 200 ms pause. In demo mode nothing is sent, and the scroll
                        // view keeps intercepting until the first progress change.
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            if (!Bluetooth.demo_mode) {
                                mainScroll.requestDisallowInterceptTouchEvent(true);
                                Bluetooth.data_received = "";
                                moving_command_given = true;
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue(
                                            "<" + String.valueOf(motor.getBoxNumber()) + ",MCI,2,"
                                                    + motor.getMotorNumber() + ","
                                                    + (MotorObject.slideBarResponse * 10)
                                                    + ">\r\n"
                                    );
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Releasing lets the scroll view take touches again and recentres the
                        // slider. Recentring fires onProgressChanged with the middle value, which
                        // sends a speed of 0. MEC with slideBarResponse × 10 then follows twice,
                        // each after a 200 ms pause.
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            mainScroll.requestDisallowInterceptTouchEvent(false);
                            if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                seekbar.setProgress(500);
                            } else {
                                seekbar.setProgress(50);
                            }
                            Bluetooth.data_received = "";
                            moving_command_given = false;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue(
                                        "<" + String.valueOf(motor.getBoxNumber()) + ",MEC,2,"
                                                + motor.getMotorNumber()
                                                + "," + (MotorObject.slideBarResponse * 10) + ">\r\n"
                                );
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue(
                                        "<" + String.valueOf(motor.getBoxNumber()) + ",MEC,2,"
                                                + motor.getMotorNumber()
                                                + "," + (MotorObject.slideBarResponse * 10) + ">\r\n"
                                );
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    motorNameContainer.addView(seekbar);
                    controlsContainer.addView(motorNameContainer);
                }
            }

            /** Build keyframe panel
             *
             */

            additionalKeyframesContainer.removeAllViews();
            // Start and end, at indices 0 and 1, have fixed buttons. Every index from 2 gets a
            // tile whose view id is its list index, and the listeners read the index back from
            // that id.
            for (int i = 2; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                final View keyframe = context.getLayoutInflater().inflate(R.layout.keyframe_layout, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        Utils.pxFromDp(context, 90),
                        Utils.pxFromDp(context, 90));

                keyframe.setLayoutParams(params);
                keyframe.setId(i);
                final TextView keyframeText = (TextView) keyframe.findViewById(R.id.keyframe_text);
                keyframeText.setText(Integer.toString(TimelapseObject.TLKeyFrames_LIST.get(i).frame));
                final ImageView endCheck = (ImageView) keyframe.findViewById(R.id.timelapse_keyframe_end_check);
                if (showKeyframesAdvanced) {
                    endCheck.setImageResource(R.drawable.icon_delete_cross);
                    endCheck.setColorFilter(Color.parseColor("#FFDC143C"));
                    endCheck.setPadding(20, 20, 20, 20);
                    keyframeText.setVisibility(View.INVISIBLE);
                } else {
                    endCheck.setImageResource(R.drawable.icon_check);
                    endCheck.setColorFilter(Color.parseColor("#FF0DB30D"));
                    endCheck.setPadding(0, 0, 0, 0);
                    keyframeText.setVisibility(View.VISIBLE);
                }

                keyframe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked index is stored in the static field so the overwrite
                        // confirmation can read it later.
                        nextKeyframeToSet = keyframe.getId();
                        if (!showKeyframesAdvanced) {
                            if (TimelapseObject.TLKeyFrames_LIST.get(nextKeyframeToSet).is_set) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setCancelable(false);
                                builder.setTitle(R.string.keyframe_overwrite);
                                builder.setMessage(R.string.keyframe_new_pos);
                                builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        setKeyframe(nextKeyframeToSet);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                setKeyframe(nextKeyframeToSet);
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.keyframe_delete);
                            // The message shows the one-based number, index+1.
                            builder.setMessage(context.getResources().getString(R.string.keyframe_delete_ask) + " " + (nextKeyframeToSet + 1) + "?");
                            builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // If the keyframe before the one being deleted (index id-1)
                                    // had a calculated time, all of its motors are set back to
                                    // static and its calculated flag is cleared before the
                                    // removal.
                                    if (TimelapseObject.TLKeyFrames_LIST.get(keyframe.getId()-1).is_calculated) {
                                        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                            final MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                            TimelapseObject.TLKeyFrames_LIST.get(keyframe.getId()-1).is_static.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), true);
                                            TimelapseObject.TLKeyFrames_LIST.get(keyframe.getId()-1).is_calculated = false;
                                        }
                                    }
                                    // The removal is followed by the count taking the list size,
                                    // num_frames taking the last frame, and TDK sending the
                                    // removed index.
                                    TimelapseObject.TLKeyFrames_LIST.remove(keyframe.getId());
                                    TimelapseObject.setCount(TimelapseObject.TLKeyFrames_LIST.size());
                                    TimelapseObject.num_frames = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).frame;
                                    try {
                                        Bluetooth.mDataMDLP.setValue(
                                                "<0,TDK,1,"
                                                        + keyframe.getId()
                                                        + ">\r\n"
                                        );
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    TimelapseIntervalFragment.updateScreen();
                                    Timelapse.updateScreen();
                                    if (viewpager.getCurrentItem() == 2) {
                                        TimelapseGraphFragment.invalidateGraph();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });

                // Same move sequence as the end button's long press; TMM gets the one-based number
                // index+1.
                keyframe.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Toast.makeText(context, context.getResources().getString(R.string.moving_to_keyframe) + " " + (keyframe.getId() + 1), Toast.LENGTH_LONG).show();
                        wait_for_position_tl = true;
                        request_positions_tl = false;
                        wait_for_finished_tl = false;
                        wait_for_start_position_tl = false;
                        Bluetooth.data_received = "";
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            Bluetooth.mDataMDLP.setValue(
                                    "<0,TMM,2,0,"
                                            + (keyframe.getId() + 1)
                                            + ">\r\n"
                            );
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

                additionalKeyframesContainer.addView(keyframe);
            }

            // The advanced panel shows one column per keyframe, for i from 1 to size. The column,
            // its header and its cells share id i, one more than the list index, so their
            // listeners subtract 1.
            if (showKeyframesAdvanced) {
                keyframesAdvancedContainer.setVisibility(View.VISIBLE);
                keyframesAdvancedContainer.removeAllViews();
                advancedText.setText(R.string.done_text);
                try {
                    for (int i = 1; i <= TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                        LinearLayout keyframe = new LinearLayout(context);
                        LinearLayout.LayoutParams container_params = new LinearLayout.LayoutParams(
                                Utils.pxFromDp(context, 90),
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        container_params.setMargins(0, 0, Utils.pxFromDp(context, 8), 0);
                        keyframe.setOrientation(LinearLayout.VERTICAL);
                        keyframe.setId(i);
                        keyframe.setLayoutParams(container_params);

                        TextView frame = new TextView(context);
                        frame.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                        LinearLayout.LayoutParams kf_txt_param = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        kf_txt_param.gravity = Gravity.CENTER;
                        frame.setLayoutParams(kf_txt_param);
                        frame.setId(i);
                        frame.setTextColor(Color.parseColor("#FFFFD700"));
                        frame.setGravity(Gravity.CENTER);
                        frame.setBackgroundResource(R.drawable.button_setting);
                        frame.setPadding(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));

                        // The first column's header reads "Start" and the others show their frame.
                        // Header and cells are added only for set keyframes, so an unset keyframe
                        // leaves an empty column.
                        if (i == 1) {
                            frame.setText("Start");
                        } else {
                            frame.setText(Integer.toString(TimelapseObject.TLKeyFrames_LIST.get(i - 1).frame));
                        }
                        if (TimelapseObject.TLKeyFrames_LIST.get(i - 1).is_set) {
                            keyframe.addView(frame);
                        }

                        // Update keyframe frames value
                        frame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The start (id 1) cannot be edited here. A calculated keyframe
                                // only gets a toast, since its frame comes from getKeyFrameTimes.
                                if (frame.getId() > 1) {
                                    if (!TimelapseObject.TLKeyFrames_LIST.get(frame.getId()-1).is_calculated) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setCancelable(false);
                                        builder.setTitle(R.string.keyframe_update);

                                        LinearLayout updateKeyframe = new LinearLayout(context);
                                        LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        linearparams.gravity = Gravity.CENTER;
                                        updateKeyframe.setOrientation(LinearLayout.VERTICAL);
                                        updateKeyframe.setLayoutParams(linearparams);
                                        updateKeyframe.setGravity(Gravity.CENTER_VERTICAL);

                                        LinearLayout numbers = new LinearLayout(context);
                                        numbers.setOrientation(LinearLayout.HORIZONTAL);
                                        numbers.setLayoutParams(linearparams);
                                        numbers.setGravity(Gravity.CENTER_VERTICAL);

                                        final NumberPicker nomPicker1 = new NumberPicker(context);
                                        final NumberPicker nomPicker2 = new NumberPicker(context);
                                        final NumberPicker nomPicker3 = new NumberPicker(context);
                                        final NumberPicker nomPicker4 = new NumberPicker(context);
                                        final NumberPicker nomPicker5 = new NumberPicker(context);
                                        final NumberPicker nomPicker6 = new NumberPicker(context);
                                        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);

                                        nomPicker1.setMaxValue(9);
                                        nomPicker1.setMinValue(0);
                                        nomPicker1.setValue(TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 100000);
                                        nomPicker1.setLayoutParams(lps);
                                        numbers.addView(nomPicker1);

                                        nomPicker2.setMaxValue(9);
                                        nomPicker2.setMinValue(0);
                                        nomPicker2.setValue((TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 10000 % 10));
                                        nomPicker2.setLayoutParams(lps);
                                        numbers.addView(nomPicker2);

                                        nomPicker3.setMaxValue(9);
                                        nomPicker3.setMinValue(0);
                                        nomPicker3.setValue(((TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 1000) % 10));
                                        nomPicker3.setLayoutParams(lps);
                                        numbers.addView(nomPicker3);

                                        nomPicker4.setMaxValue(9);
                                        nomPicker4.setMinValue(0);
                                        nomPicker4.setValue((TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 100) % 10);
                                        nomPicker4.setLayoutParams(lps);
                                        numbers.addView(nomPicker4);

                                        nomPicker5.setMaxValue(9);
                                        nomPicker5.setMinValue(0);
                                        nomPicker5.setValue(((TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / 10) % 10));
                                        nomPicker5.setLayoutParams(lps);
                                        numbers.addView(nomPicker5);

                                        nomPicker6.setMaxValue(9);
                                        nomPicker6.setMinValue(0);
                                        nomPicker6.setValue(TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame % 10);
                                        nomPicker6.setLayoutParams(lps);
                                        numbers.addView(nomPicker6);

                                        updateKeyframe.addView(numbers);

                                        builder.setView(updateKeyframe);

                                        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The new frame must be above the previous
                                                // keyframe's frame and, when a next one exists, not
                                                // above the next frame. With neighbours at 100 and
                                                // 400, 250 is taken, while 450 and 100 are refused
                                                // and the dialog reopens. An accepted value updates
                                                // time = frame / fps, and num_frames, t_recording
                                                // and t_length from the last keyframe.
                                                int newValue = nomPicker1.getValue() * 100000 + nomPicker2.getValue() * 10000 + nomPicker3.getValue() * 1000 + nomPicker4.getValue() * 100 + nomPicker5.getValue() * 10 + nomPicker6.getValue() * 1;
                                                if (newValue > TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1 - 1).frame) {
                                                    // frame.getId() - 1 + 1 is the list index of the
                                                    // following keyframe. A size above it means a next
                                                    // keyframe exists; otherwise this is the last
                                                    // column, and the value becomes the new end.
                                                    if (TimelapseObject.TLKeyFrames_LIST.size() > frame.getId() - 1 + 1) {
                                                        if (newValue > TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1 + 1).frame) {
                                                            Toast.makeText(context, R.string.keyframe_pictures_smaller_next, Toast.LENGTH_LONG).show();
                                                            frame.performClick();
                                                        } else {
                                                            TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame = newValue;
                                                            TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).time = TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / TimelapseObject.fps;
                                                            TimelapseObject.num_frames = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - 1).frame;
                                                            TimelapseObject.t_recording = TimelapseObject.num_frames * (TimelapseObject.t_interval / 10.0);
                                                            TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;
                                                        }
                                                    } else {
                                                        TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame = newValue;
                                                        TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).time = TimelapseObject.TLKeyFrames_LIST.get(frame.getId() - 1).frame / TimelapseObject.fps;
                                                        TimelapseObject.num_frames = TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - 1).frame;
                                                        TimelapseObject.t_recording = TimelapseObject.num_frames * (TimelapseObject.t_interval / 10.0);
                                                        TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;
                                                    }
                                                } else {
                                                    Toast.makeText(context, R.string.keyframe_pictures_larger_previous, Toast.LENGTH_LONG).show();
                                                    frame.performClick();
                                                }
                                                // The screens refresh even after a refused value,
                                                // while the reopened dialog waits for a new one.
                                                TimelapseIntervalFragment.updateScreen();
                                                Timelapse.updateScreen();
                                                if (viewpager.getCurrentItem() == 2) {
                                                    TimelapseGraphFragment.invalidateGraph();
                                                }
                                            }
                                        });

                                        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        Toast.makeText(context, R.string.keyframe_pictures_nonstatic_update, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });

                        // One cell per motor that is active and not in turntable or astro mode.
                        // Unlike the slider rows, this includes linked motors.
                        for (int ii = 1; ii <= MotorObject.MOTORS_MAP.size(); ii++) {
                            final MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(ii));

                            // Create TextView for each active motor
                            if (motor.getState() && !motor.getTurntableIsActive() && !motor.getAstroIsActive()) {
                                final TextView position = new TextView(context);
                                position.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                kf_txt_param.gravity = Gravity.CENTER;
                                position.setLayoutParams(kf_txt_param);
                                position.setId(i);
                                position.setGravity(Gravity.CENTER);
                                position.setBackgroundResource(R.drawable.button_setting);
                                position.setPadding(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));

                                // Units 0 shows whole steps; units 1 shows tenths with one
                                // decimal, so 1234 appears as "123.4". Any other unit value leaves
                                // the cell text empty. A non-static motor shows a grey "-"
                                // instead.
                                double positionValue = TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber());
                                if (motor.getUnits() == 0) {
                                    position.setText(String.format("%.0f", positionValue));
                                } else if (motor.getUnits() == 1) {
                                    position.setText(String.format("%.1f", positionValue / 10.0));
                                }

                                // Set color
                                if (Integer.parseInt(motor.getMotorId()) % 5 == 1) {
                                    position.setTextColor(Color.parseColor("#FFFF0000"));
                                } else if (Integer.parseInt(motor.getMotorId()) % 5 == 2) {
                                    position.setTextColor(Color.parseColor("#FFF77D02"));
                                } else if (Integer.parseInt(motor.getMotorId()) % 5 == 3) {
                                    position.setTextColor(Color.parseColor("#FFFA01D5"));
                                } else if (Integer.parseInt(motor.getMotorId()) % 5 == 4) {
                                    position.setTextColor(Color.parseColor("#FF07F44A"));
                                } else {
                                    position.setTextColor(Color.parseColor("#FF07F6F6"));
                                }

                                // Set to grey, if the position is not static
                                if (!TimelapseObject.TLKeyFrames_LIST.get(i - 1).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber())) {
                                    position.setTextColor(Color.parseColor("#FFA9A9A9"));
                                    position.setText("-");
                                }

                                // Add each value to keyframe group
                                if (TimelapseObject.TLKeyFrames_LIST.get(i - 1).is_set) {
                                    keyframe.addView(position);
                                }

                                // Open dialog for adjusting values
                                position.setOnClickListener(new View.OnClickListener() {
                                    // Opens the position editor for this motor at this keyframe.
                                    // The column id gives the keyframe.
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setCancelable(false);
                                        builder.setTitle(motor.getName() + " - KeyFrame @ " + context.getResources().getString(R.string.timelapse_frame) + " " + TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).frame);

                                        LinearLayout pos = new LinearLayout(context);
                                        LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        linearparams.gravity = Gravity.CENTER;
                                        linearparams.setMargins(0, Utils.pxFromDp(context, 4), 0, 0);
                                        pos.setOrientation(LinearLayout.VERTICAL);
                                        pos.setLayoutParams(linearparams);
                                        pos.setGravity(Gravity.CENTER_VERTICAL);

                                        LinearLayout setFrameStatic = new LinearLayout(context);
                                        setFrameStatic.setOrientation(LinearLayout.VERTICAL);
                                        setFrameStatic.setLayoutParams(linearparams);
                                        setFrameStatic.setGravity(Gravity.CENTER_VERTICAL);

                                        final CheckBox staticCheckbox = new CheckBox(context);
                                        // Checked means the position is not static. The first and
                                        // last columns cannot change this.
                                        staticCheckbox.setChecked(!TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber()));
                                        staticCheckbox.setText(R.string.keyframe_reference_pos);
                                        staticCheckbox.setLayoutParams(linearparams);
                                        staticCheckbox.setGravity(Gravity.CENTER);

                                        if (position.getId() == 1 || position.getId() == TimelapseObject.TLKeyFrames_LIST.size()) {
                                            staticCheckbox.setEnabled(false);
                                        }

                                        setFrameStatic.addView(staticCheckbox);
                                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        linearLayoutParams.gravity = Gravity.CENTER;
                                        linearLayoutParams.setMargins(0, Utils.pxFromDp(context, 12), 0, 0);

                                        final TextView moveCam = new TextView(context);
                                        moveCam.setText(R.string.move_to_keyframe);
                                        moveCam.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                        moveCam.setTextColor(Color.parseColor("#FF1E90FF"));
                                        moveCam.setGravity(Gravity.CENTER);
                                        moveCam.setLayoutParams(linearLayoutParams);

                                        // Moves only this motor to this keyframe: TMM goes to the
                                        // motor's own box with the motor number and the one-based
                                        // column id.
                                        moveCam.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Toast.makeText(context, context.getResources().getString(R.string.moving_to_keyframe) + " " + position.getId(), Toast.LENGTH_LONG).show();
                                                wait_for_position_tl = true;
                                                request_positions_tl = false;
                                                wait_for_finished_tl = false;
                                                wait_for_start_position_tl = false;
                                                Bluetooth.data_received = "";
                                                try {
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    Bluetooth.mDataMDLP.setValue(
                                                            "<" + String.valueOf(motor.getBoxNumber()) + ",TMM,2,"
                                                                    + motor.getMotorNumber() + ","
                                                                    + position.getId()
                                                                    + ">\r\n"
                                                    );
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        setFrameStatic.addView(moveCam);

                                        TextView postext = new TextView(context);
                                        postext.setText(context.getResources().getString(R.string.position_text) + " [" + motor.getUnitsName() + "]");
                                        postext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                        postext.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
                                        postext.setGravity(Gravity.CENTER);
                                        postext.setLayoutParams(linearLayoutParams);

                                        setFrameStatic.addView(postext);

                                        LinearLayout numbers = new LinearLayout(context);
                                        numbers.setOrientation(LinearLayout.HORIZONTAL);
                                        numbers.setLayoutParams(linearparams);
                                        numbers.setGravity(Gravity.CENTER_VERTICAL);

                                        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);

                                        final NumberPicker nomPickerMinus = new NumberPicker(context);
                                        final NumberPicker nomPicker10000s = new NumberPicker(context);
                                        final NumberPicker nomPicker1000s = new NumberPicker(context);
                                        final NumberPicker nomPicker100s = new NumberPicker(context);
                                        final NumberPicker nomPicker10s = new NumberPicker(context);
                                        final NumberPicker nomPicker1s = new NumberPicker(context);

                                        // The sign has its own picker and the magnitude is split
                                        // into five digits, so values from -99999 to 99999 fit and
                                        // any fraction is dropped; -1234.7 shows as - 0 1 2 3 4.
                                        double currentPos = TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber());

                                        nomPickerMinus.setMaxValue(1);
                                        nomPickerMinus.setMinValue(0);
                                        nomPickerMinus.setDisplayedValues(new String[]{"+", "-"});
                                        nomPickerMinus.setValue(currentPos < 0 ? 1 : 0);
                                        nomPickerMinus.setLayoutParams(lps);
                                        numbers.addView(nomPickerMinus);

                                        if (currentPos < 0) {
                                            currentPos = currentPos * (-1);
                                        }

                                        nomPicker10000s.setMaxValue(9);
                                        nomPicker10000s.setMinValue(0);
                                        nomPicker10000s.setLayoutParams(lps);
                                        nomPicker10000s.setValue((int) ((currentPos / 10000) % 10));

                                        numbers.addView(nomPicker10000s);

                                        nomPicker1000s.setMaxValue(9);
                                        nomPicker1000s.setMinValue(0);
                                        nomPicker1000s.setLayoutParams(lps);
                                        nomPicker1000s.setValue((int) ((currentPos / 1000) % 10));

                                        numbers.addView(nomPicker1000s);

                                        nomPicker100s.setMaxValue(9);
                                        nomPicker100s.setMinValue(0);
                                        nomPicker100s.setLayoutParams(lps);
                                        nomPicker100s.setValue((int) ((currentPos / 100) % 10));

                                        numbers.addView(nomPicker100s);

                                        nomPicker10s.setMaxValue(9);
                                        nomPicker10s.setMinValue(0);
                                        nomPicker10s.setLayoutParams(lps);
                                        nomPicker10s.setValue((int) ((currentPos / 10) % 10));

                                        numbers.addView(nomPicker10s);

                                        // For units 1 a decimal point is drawn before the last
                                        // digit, so the same digits read 0123.4, matching the
                                        // tenths shown in the cell.
                                        if (motor.getUnits() == 1) {
                                            TextView point = new TextView(context);
                                            point.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                                            point.setGravity(Gravity.CENTER_VERTICAL);
                                            point.setText(".");
                                            point.setPadding(20, 0, 20, 0);
                                            LinearLayout.LayoutParams linearpar = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                            linearpar.gravity = Gravity.CENTER_VERTICAL;
                                            point.setLayoutParams(linearpar);
                                            numbers.addView(point);
                                        }

                                        nomPicker1s.setMaxValue(9);
                                        nomPicker1s.setMinValue(0);
                                        nomPicker1s.setLayoutParams(lps);
                                        nomPicker1s.setValue(((int) (currentPos % 10)));

                                        numbers.addView(nomPicker1s);

                                        pos.addView(setFrameStatic);
                                        pos.addView(numbers);

                                        builder.setView(pos);

                                        // Update rebuilds the signed value and stores it along
                                        // with the static flag; unchecked means static. It then
                                        // sends TUP with the zero-based index and the value as an
                                        // int. After 200 ms it sends TSS, with 1 when checked and
                                        // 0 otherwise. Graph, interval fragment and screen refresh
                                        // afterwards.
                                        builder.setPositiveButton(R.string.update_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                position_current_flag = false;
                                                // Digits combine as they are displayed: 0 1 2 3 4
                                                // with "-" gives -1234, which for units 1 reads
                                                // -123.4.
                                                double newValue = nomPicker10000s.getValue() * 10000 + nomPicker1000s.getValue() * 1000 + nomPicker100s.getValue() * 100 + nomPicker10s.getValue() * 10 + nomPicker1s.getValue();
                                                if (nomPickerMinus.getValue() != 0) {
                                                    newValue = newValue * (-1);
                                                }
                                                TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), newValue);
                                                TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).is_static.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), !staticCheckbox.isChecked());
                                                try {
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    Bluetooth.mDataMDLP.setValue(
                                                            "<" + String.valueOf(motor.getBoxNumber()) + ",TUP,3,"
                                                                    + motor.getMotorNumber() + ","
                                                                    + (position.getId() - 1) + ","
                                                                    + (int) newValue
                                                                    + ">\r\n"
                                                    );
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    Bluetooth.mDataMDLP.setValue(
                                                            "<" + String.valueOf(motor.getBoxNumber()) + ",TSS,3,"
                                                                    + motor.getMotorNumber() + ","
                                                                    + (position.getId() - 1) + ","
                                                                    + (staticCheckbox.isChecked() ? "1" : "0")
                                                                    + ">\r\n"
                                                    );
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    if (TimelapseObject.TLKeyFrames_LIST.size() > 1 && TimelapseGraphFragment.isActive) {
                                                        TimelapseGraphFragment.invalidateGraph();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    TimelapseIntervalFragment.updateScreen();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                Timelapse.updateScreen();
                                            }
                                        });

                                        // Cancel undoes a loaded current position by restoring
                                        // position_temp. It always clears the flag and refreshes.
                                        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                if (position_current_flag) {
                                                    TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), position_temp);
                                                }
                                                position_current_flag = false;
                                                Timelapse.updateScreen();
                                            }
                                        });

                                        // Saves the old value in position_temp, loads the motor's
                                        // current position into the keyframe, and reopens the
                                        // editor by clicking the cell again. With the flag set,
                                        // the reopened editor shows the new value without
                                        // requesting the position again.
                                        builder.setNeutralButton(R.string.current_position_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                position_current_flag = true;
                                                position_temp = TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber());
                                                TimelapseObject.TLKeyFrames_LIST.get(position.getId() - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), motor.getCurrentPosition());
                                                position.performClick();
                                            }
                                        });

                                        AlertDialog dialog = builder.create();
                                        dialog.show();


                                        // When the editor opens normally, the motor's position is
                                        // requested. After 300 ms the flags mark a pending
                                        // position reply and MGP goes to the motor's box.
                                        if (!position_current_flag) {
                                            try {
                                                Thread.sleep(300);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            Bluetooth.data_received = "";
                                            wait_for_position_tl = true;
                                            request_positions_tl = false;
                                            wait_for_finished_tl = false;
                                            wait_for_start_position_tl = false;
                                            position_ready_count_tl = 0;
                                            try {
                                                Bluetooth.mDataMDLP.setValue(
                                                        "<" + String.valueOf(motor.getBoxNumber()) + ",MGP,1,"
                                                                + motor.getMotorNumber()
                                                                + ">\r\n"
                                                );
                                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        keyframesAdvancedContainer.addView(keyframe);
                    }
                } catch (Exception e) {
                    // Any failure while building the columns, such as a motor key missing from a
                    // keyframe, stops the build and is only logged; the columns already added
                    // stay.
                    e.printStackTrace();
                }
            } else {
                keyframesAdvancedContainer.setVisibility(View.GONE);
                advancedText.setText(R.string.edit_text);
            }
        }
        else {
            // While running, the setup panels are hidden and the progress panel with loop and
            // keep-active controls is shown.
            controls_keyframe_container.setVisibility(View.GONE);
            progress_container.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            controlsContainer.setVisibility(View.GONE);
            keyframesContainer.setVisibility(View.GONE);
            // Go-to-frame is offered during a run unless the status is 3 or a scheduled start is
            // pending.
            if (TimelapseObject.timelapse_status != 3 && (!TimelapseObject.schedule_start || TimelapseObject.start_delay_minutes <= 0)) {
                goToFrame.setVisibility(View.VISIBLE);
            } else {
                goToFrame.setVisibility(View.GONE);
            }

            if (TimelapseObject.looping_status) {
                img_loop.setColorFilter(Color.parseColor("#FF1E90FF"));
                txt_loop.setText(R.string.video_loop_on);
            } else {
                img_loop.setColorFilter(Color.parseColor("#FF6A6A6A"));
                txt_loop.setText(R.string.video_loop_off);
            }
            if (TimelapseObject.keep_active) {
                img_keep_active.setColorFilter(Color.parseColor("#FF1E90FF"));
                txt_keep_active.setText(R.string.timelapse_keep_active_on);
            } else {
                img_keep_active.setColorFilter(Color.parseColor("#FF6A6A6A"));
                txt_keep_active.setText(R.string.timelapse_keep_active_off);
            }

            // Schedule start
            if (TimelapseObject.schedule_start && TimelapseObject.start_delay_minutes > 0) {
                // millis_start is compared with the current time in whole seconds, and the
                // difference is shown as minutes and seconds; 125 gives 2 minutes and 5 seconds.
                int movetime_left = (int) (TimelapseObject.millis_start - System.currentTimeMillis() / 1000);
                // Delay type 0 shows only the countdown. Any other type also shows the start's
                // clock time, taken from start_time with minutes padded to two digits.
                if (TimelapseObject.start_delay_type == 0) {
                    progress_text.setText(
                            context.getResources().getString(R.string.schedule_start_active) + "\n"
                                    + context.getResources().getString(R.string.schedule_start_in) + " " + movetime_left / 60 + " " + context.getResources().getString(R.string.minutes) + " " + context.getResources().getString(R.string.and) + " " + movetime_left % 60 + " " + context.getResources().getString(R.string.seconds)
                                    + "\n" + context.getResources().getString(R.string.schedule_start_press_play)
                    );
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(TimelapseObject.start_time);
                    int hours = cal.get(Calendar.HOUR_OF_DAY);
                    int minutes = cal.get(Calendar.MINUTE);
                    progress_text.setText(
                            context.getResources().getString(R.string.schedule_start_active_for) + " " + hours + ":" + String.format("%02d", minutes) + "\n"
                                    + context.getResources().getString(R.string.schedule_start_in) + " " + movetime_left / 60 + " " + context.getResources().getString(R.string.minutes) + " " + context.getResources().getString(R.string.and) + " " + movetime_left % 60 + " " + context.getResources().getString(R.string.seconds)
                                    + "\n" + context.getResources().getString(R.string.schedule_start_press_play)
                    );
                }
                // The donut fills as the wait elapses. With a 10-minute delay and 150 s left it
                // shows 100 - 150 / 600 × 100 = 75, capped at 100.
                int progress = (int) (100.0 - (TimelapseObject.millis_start - System.currentTimeMillis() / 1000) / (TimelapseObject.start_delay_minutes * 60) * 100.0);
                if (progress < 100) {
                    donut_progress.setDonut_progress(Integer.toString(progress));
                } else {
                    donut_progress.setDonut_progress("100");
                }
                // A pending scheduled start has no frame data yet, so the four progress lines are
                // blanked.
                progress_pictures.setText("");
                progress_pictures_rem.setText("");
                progress_rec_rem.setText("");
                progress_video.setText("");
            } else {
                progress_text.setText(R.string.timelapse_progress);

                // Integer percentage of frames taken, capped at 100; 123 of 500 gives 24.
                // num_frames must be nonzero here because integer division by zero throws.
                if ((TimelapseObject.frame_count_variable*100 / TimelapseObject.num_frames) < 100) {
                    donut_progress.setDonut_progress(Integer.toString(TimelapseObject.frame_count_variable * 100 / TimelapseObject.num_frames));
                } else {
                    donut_progress.setDonut_progress("100");
                }

                // Progress frames
                progress_pictures.setText(context.getResources().getString(R.string.pictures_text) + "\n~" + TimelapseObject.frame_count_variable + " / " + TimelapseObject.num_frames);

                // Progress frames remaining
                progress_pictures_rem.setText("~" + (TimelapseObject.num_frames - TimelapseObject.frame_count_variable) + " " + context.getResources().getString(R.string.pictures_text) + "\n" + context.getResources().getString(R.string.remaining_text));

                // Progress Recording time remaining
                if (!TimelapseObject.slave_status) {
                    // Remaining minutes are the remaining frames × t_interval / 10 / 60; 377
                    // frames at interval 30 give 1131 s, shown as 18. The total is t_recording /
                    // 60 in whole minutes. In slave mode the line is blank.
                    progress_rec_rem.setText((int) ((TimelapseObject.num_frames - TimelapseObject.frame_count_variable) * TimelapseObject.t_interval / 10.0 / 60.0)
                            + " / " + (int) TimelapseObject.t_recording / 60 + " "
                            + context.getResources().getString(R.string.minutes_text) + "\n" + context.getResources().getString(R.string.remaining_text));
                } else {
                    progress_rec_rem.setText("");
                }

                // Progress Video length
                double progressVideoTime = TimelapseObject.frame_count_variable / TimelapseObject.fps;
                // Video length so far is frames / fps (250 frames at 25 fps give 10.0 s), shown
                // against t_length with one decimal.
                progress_video.setText(context.getResources().getString(R.string.video_length_text) + "\n" + String.format("%.1f", progressVideoTime) + " / " + String.format("%.1f", TimelapseObject.t_length) + " s");
            }
        }

    }

    /* INTERVAL TIMELAPSE FUNCTIONS */

    public static void setKeyframePercentages() {
        // Runs only with both ends set. The first keyframe is pinned to frame 0, time 0 and 0 %,
        // and the last to num_frames, num_frames / fps and 100 %. With more than two keyframes,
        // every other one gets frame / num_frames × 100, so frame 125 of 500 gives 25 %. The last
        // is recomputed as well and stays at 100.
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

            if (TimelapseObject.TLKeyFrames_LIST.size() > 2) {
                for (int i = 1; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                    TimelapseObject.TLKeyFrames_LIST.get(i).percentage = ((double)TimelapseObject.TLKeyFrames_LIST.get(i).frame / (double)TimelapseObject.num_frames) * 100.0;
                }
            }
        }
    }

    // Derives times for keyframes whose motor positions are not static, after clearing both flags
    // on every keyframe. From index 1 on, each motor's run of consecutive non-static keyframes is
    // counted, and the motor with the longest run (first found on ties) becomes the reference. The
    // keyframe before the run and the static one after it become anchors, and keyframes that are
    // not anchors are timed between them by Utils.getTimeFromRefPos. If the time is not above
    // zero, or the keyframe is itself an anchor, the reference motor is forced static there, a
    // toast appears and the result is false.
    public static boolean getKeyFrameTimes() {

        boolean result = true;

        for (int i = 1; i <= TimelapseObject.TLKeyFrames_LIST.size(); i++) {
            TimelapseObject.TLKeyFrames_LIST.get(i-1).is_calculated = false;
            TimelapseObject.TLKeyFrames_LIST.get(i-1).used_for_reference = false;
        }

        try {
            // Example with keyframes 0 to 3 where one motor is non-static at 1 and 2. At index 1
            // its run is 2, so 0 and 3 are anchors and keyframe 1 is timed between them. At index
            // 2 the run is 1, the anchors are 1 and 3, and keyframe 2 is timed between those.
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
                    // The run is kept on the motor in tl_keyframe_static_count. A missing static
                    // flag makes the unboxing throw, which the outer catch turns into an early end
                    // with the result still true.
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

                if (!ref_motor_number.equals("")) {
                    TimelapseObject.TLKeyFrames_LIST.get(i-2).used_for_reference = true;
                    // The anchor after the run is at index i-1+run, so the last keyframe must be
                    // static for the reference motor. A run reaching past the end makes this get
                    // throw, which ends the pass through the catch.
                    TimelapseObject.TLKeyFrames_LIST.get(i-1+longest_static_range).used_for_reference = true;

                    // calculate time of this keyframe from the reference motor
                    if (!TimelapseObject.TLKeyFrames_LIST.get(i-1).used_for_reference) {
                        double new_time = TimelapseObject.TLKeyFrames_LIST.get(i - 2).time
                                + Utils.getTimeFromRefPos(TimelapseObject.TLKeyFrames_LIST.get(i-2).positions.get(ref_motor_number),
                                TimelapseObject.TLKeyFrames_LIST.get(i-1+longest_static_range).positions.get(ref_motor_number),
                                TimelapseObject.TLKeyFrames_LIST.get(i-1+longest_static_range).time - TimelapseObject.TLKeyFrames_LIST.get(i-2).time,
                                MotorObject.MOTORS_MAP.get(ref_motor_id).getTimelapseEaseIn(),
                                MotorObject.MOTORS_MAP.get(ref_motor_id).getTimelapseEaseOut(),
                                TimelapseObject.TLKeyFrames_LIST.get(i-1).positions.get(ref_motor_number));
                        // The time is the previous anchor's time plus the offset
                        // Utils.getTimeFromRefPos finds from the anchor positions, span, ease
                        // values and this keyframe's position. The frame is that time × fps,
                        // truncated, so 10.5 s at 25 fps gives frame 262.
                        if (new_time > 0.0) {
                            TimelapseObject.TLKeyFrames_LIST.get(i-1).time = new_time;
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

        // Shows the interval breakdown as a pie chart in a dialog that cannot be cancelled. Only
        // BACK closes it, which also clears show_piechart.
        AlertDialog.Builder dialog_report = new AlertDialog.Builder(context);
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
        // The height is forced to 400 dp after the match-parent params are set, so the chart does
        // not collapse inside the dialog.
        interval_graph.getLayoutParams().height = Utils.pxFromDp(context, 400);
        interval_graph.setPadding(0, 0, Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
        dialog_layout.addView(interval_graph);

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
        // Set after show(), so show_piechart is true for as long as the dialog is up.
        show_piechart = true;
    }

    /* INIT GRAPH FUNCTIONS */

    public static void initMotionGraph(com.github.mikephil.charting.charts.LineChart motion_graph) {
        // Configures a line chart for the motion preview: touch, drag and pinch zoom on, dashed
        // grid lines, white text, only a left axis, and highlighting by tap or drag off.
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

        // Resetting dataSets here means the next setDataMotionGraph starts from an empty list.
        dataSets = new ArrayList<ILineDataSet>();
    }

    public static void initIntervalGraph(PieChart interval_graph) {
        // A pie with a transparent hole at half the radius, starting at 270° and rotatable by
        // touch. The legend is off, so slices are identified only by their labels.
        interval_graph.setUsePercentValues(false);
        interval_graph.getDescription().setEnabled(false);
        interval_graph.setExtraOffsets(5, 10, 5, 5);

        interval_graph.setDragDecelerationFrictionCoef(0.95f); // if != 0.0f, the chart will slowly come to a halt after the user stopped dragging it

        interval_graph.setDrawHoleEnabled(true);
        interval_graph.setHoleColor(Color.TRANSPARENT);
        interval_graph.setTransparentCircleColor(Color.TRANSPARENT);
        interval_graph.setTransparentCircleAlpha(110);
        interval_graph.setHoleRadius(50f);
        interval_graph.setTransparentCircleRadius(50f);

        interval_graph.setDrawCenterText(true);
        interval_graph.setRotationAngle(270f);
        interval_graph.setRotationEnabled(true); // enable / disable rotating of the chart by touch
        interval_graph.setHighlightPerTapEnabled(true);

        Legend l = interval_graph.getLegend();
        l.setEnabled(false);
    }

  // Adds one line per motor that is active and flagged draw_graph, sampled every 0.1 s from each
  // static keyframe to the next static one, passing over non-static keyframes. posneg 1 plots
  // position, 2 its rate of change, and any other value the rate of change of that. Each segment
  // has ease-in, constant-speed and ease-out phases. getCount() must equal the list size, and
  // initMotionGraph must have run beforehand.
  public static void setDataMotionGraph(LineChart mChart, int posneg){

            for (int key = 0; key < MotorObject.MOTORS_MAP.size(); key++) {

                if (MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).draw_graph && MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getState()) {
                    ArrayList<Entry> MotorValues = new ArrayList<Entry>();

                    int easein_p1 = MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getTimelapseEaseIn();
                    int easeout_p2 = MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getTimelapseEaseOut();

                    String mNumber = MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getBoxNumber() + "." + MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getMotorNumber();

                    // each segment runs from the previous static keyframe to the current one
                    int lastStatic = 0;

                    //get entries from all mk/sj objects
                    for (int i = 2; i <= TimelapseObject.getCount(); i++) {

                            if (TimelapseObject.TLKeyFrames_LIST.get(i - 1).is_static.get(mNumber)) {
                                double steps = TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(mNumber) - TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber);
                                double time = TimelapseObject.TLKeyFrames_LIST.get(i - 1).time - TimelapseObject.TLKeyFrames_LIST.get(lastStatic).time;
                                // Ease in and ease out take their percentages of the distance, and
                                // the rest is covered at constant speed. Each ramp's distance
                                // counts double in the time budget. Example: 1000 steps over 10 s
                                // with 20 % each gives v = (400 + 400 + 600) / 10 = 140 and ramps
                                // of 400 / 140 ≈ 2.86 s.
                                double steps_p1 = steps * easein_p1 / 100;
                                double steps_p2 = steps * easeout_p2 / 100;
                                double steps_p3 = steps - steps_p1 - steps_p2;
                                double time_p1 = 2 * steps_p1;
                                double time_p2 = 2 * steps_p2;
                                double time_p3 = steps_p3;
                                double v = (time_p1 + time_p2 + time_p3) / time;
                                double v_end = 0;
                                double t_p1 = 0;
                                double t_p2 = 0;
                                // Zero distance leaves v at 0: both ramps get no time and the
                                // segment is a flat line at the start position.
                                if (v != 0) {
                                    t_p1 = time_p1 / v;
                                    t_p2 = time_p2 / v;
                                    v_end = v;
                                    time_p3 = time - t_p1 - t_p2;
                                } else {
                                    time_p3 = time;
                                }

                                // d counts hundredths of a second in steps of 10, so samples fall
                                // every 0.1 s from the segment start up to its duration.
                                for (int d = 0; d <= ((TimelapseObject.TLKeyFrames_LIST.get(i - 1).time - TimelapseObject.TLKeyFrames_LIST.get(lastStatic).time) * 100); d = d + 10) {

                                    float x;
                                    // With show_frames the x value is (offset + segment start
                                    // time) × fps; 1.5 s into a segment starting at 4 s at 25 fps
                                    // gives 137.5.
                                    if(show_frames) {
                                        x = Float.valueOf(Double.toString((d / 100.d * TimelapseObject.fps + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).time * TimelapseObject.fps)));
                                    }else{
                                        x = Float.valueOf(Double.toString((d / 100.d + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).time)));
                                    }

                                    float y = 0;
                                    if (posneg == 1) {


                                        // Ease type 0 position: grows with the square of time
                                        // during the ramp-in, approaches the end position the same
                                        // way during the ramp-out, and in between grows linearly
                                        // at v_end from the ramp-in distance.
                                        if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 0) {
                                            //beschleunigen
                                            if (d < t_p1 * 100) {
                                                y = Float.valueOf(Double.toString(v_end / t_p1 * Math.pow(d / 100.d, 2) / 2 + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber)));
                                            } else if (d > (time - t_p2) * 100) {
                                                y = Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(mNumber) - v_end / t_p2 * Math.pow(time - d / 100.d, 2) / 2));
                                            } else {
                                                y = Float.valueOf(Double.toString(steps_p1 + (d / 100.d - t_p1) * v_end + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber)));
                                            }
                                        }else if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 1){
                                            //schlitten / trapez
                                            if (d < t_p1 / 2 * 100) {
                                                // Ease type 1 splits each ramp at its midpoint into
                                                // two cubic pieces, so speed rises with the square
                                                // of time and then levels off at v_end.
                                                y = Float.valueOf(Double.toString(v_end * 2 * Math.pow(d / 100.d, 3) / (3 * Math.pow(t_p1, 2)) + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber)));
                                            } else if (d < t_p1*100) {
                                                y = Float.valueOf(Double.toString(v_end * (d / 100.d) - v_end * 2 * Math.pow(d / 100.d - t_p1, 3) / (3 * Math.pow(t_p1, 2)) - steps_p1 + (TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber))));
                                            } else if (d > (time - t_p2)*100 && d < (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString(v_end * (d / 100.d) - v_end * 2 * Math.pow(d / 100.d - t_p1 - time_p3, 3) / (3 * Math.pow(t_p2, 2)) + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber) - steps_p2));
                                            } else if (d >= (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString((TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(mNumber) - v_end * 2 * Math.pow(time - d / 100.d, 3) / (3 * Math.pow(t_p2, 2)))));
                                            } else {
                                                y = Float.valueOf(Double.toString((steps_p1 + (d / 100.d - t_p1) * v_end + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber))));
                                            }
                                        }else {
                                            //smooth compute easeINOUT
                                            if (d < t_p1 * 100) {
                                                // Other ease types blend powers 3 and 4 of the ramp
                                                // fraction time_t during the ramps, with the same
                                                // linear middle section.
                                                double time_t = (d / 100.d / t_p1);
                                                y = Float.valueOf(Double.toString((Math.pow(time_t, 4) * (-0.5) + Math.pow(time_t, 3)) * (v_end * (d / 100.d)) + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber)));
                                            } else if (d > (time - t_p2) * 100) {
                                                double time_t = ((time - d / 100.d) / t_p2);
                                                y = Float.valueOf(Double.toString(TimelapseObject.TLKeyFrames_LIST.get(i - 1).positions.get(mNumber) - (Math.pow(time_t, 4) * (-0.5) + Math.pow(time_t, 3) * (1)) * (v_end * (time - d / 100.d))));
                                            } else {
                                                y = Float.valueOf(Double.toString((steps_p1 + (d / 100.d - t_p1) * v_end + TimelapseObject.TLKeyFrames_LIST.get(lastStatic).positions.get(mNumber))));
                                            }
                                        }
                                    } else if (posneg == 2) {

                                        // posneg 2 plots speed: for ease type 0 it rises linearly
                                        // to v_end, holds, and falls linearly to 0 at the segment
                                        // end.
                                        if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 0) {
                                            //beschleunigen
                                            if (d < t_p1 * 100) {
                                                y = Float.valueOf(Double.toString(v_end / t_p1 * (d / 100.d)));
                                            } else if (d > (time - t_p2) * 100) {
                                                y = Float.valueOf(Double.toString(v_end / t_p2 * (time - d / 100.d)));
                                            } else {
                                                y = Float.valueOf(Double.toString(v_end));
                                            }
                                        }else if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 1){
                                            //schlitten / trapez
                                            if (d < t_p1 / 2 * 100) {
                                                y = Float.valueOf(Double.toString(v_end * 2 * Math.pow(d / 100.d, 2) / (Math.pow(t_p1, 2))));
                                            } else if (d < t_p1*100) {
                                                y = Float.valueOf(Double.toString((v_end - v_end * 2 * Math.pow(d / 100.d - t_p1, 2) / (Math.pow(t_p1, 2)))));
                                            } else if (d > (time - t_p2)*100 && d <= (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString((v_end - v_end * 2 * Math.pow(d / 100.d - t_p1 - time_p3, 2) / (Math.pow(t_p2, 2)))));
                                            } else if (d > (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString((v_end * 2 * Math.pow(time - d / 100.d, 2) / (Math.pow(t_p2, 2)))));
                                            } else {
                                                y = Float.valueOf(Double.toString((v_end)));
                                            }
                                        }else{
                                            //smooth compute easeINOUT
                                            if (d < t_p1 * 100) {
                                                y = Float.valueOf(Double.toString(( -2 * Math.pow(d / 100.d / t_p1, 3) + Math.pow(d / 100.d / t_p1, 2)*3) * v_end));
                                            } else if (d > (time - t_p2) * 100) {
                                                y = Float.valueOf(Double.toString((v_end - (-2 * Math.pow((d / 100.d - time_p3 - t_p1) / t_p2, 3) + Math.pow((d / 100.d - time_p3 - t_p1) / t_p2, 2)*3) * v_end)));
                                            } else {
                                                y = Float.valueOf(Double.toString((v_end)));
                                            }
                                        }
                                    } else {
                                        // Any other posneg plots the change of speed: for ease
                                        // type 0 it is constant at v_end / t_p1 while ramping in,
                                        // at -v_end / t_p2 while ramping out, and 0 in between.
                                        if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 0) {
                                            //beschleunigen
                                            if (d < t_p1 * 100) {
                                                y = Float.valueOf(Double.toString(v_end / t_p1));
                                            } else if (d > (time - t_p2) * 100) {
                                                y = Float.valueOf(Double.toString((-v_end / t_p2)));
                                            } else {
                                                y = Float.valueOf(Double.toString((0)));
                                            }
                                        }else if(MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getEase() == 1){
                                            //schlitten / trapez
                                            if (d < t_p1 / 2 * 100) {
                                                y = Float.valueOf(Double.toString((v_end * 4 * Math.pow(d / 100.d, 1) / (Math.pow(t_p1, 2)))));
                                            } else if (d < t_p1*100) {
                                                y = Float.valueOf(Double.toString((-4 * v_end * Math.pow(d / 100.d - t_p1, 1) / (Math.pow(t_p1, 2)))));
                                            } else if (d > (time - t_p2)*100 && d < (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString(-4 * v_end * Math.pow(d / 100.d - t_p1 - time_p3, 1) / (Math.pow(t_p2, 2))));
                                            } else if (d >= (time - t_p2 / 2)*100) {
                                                y = Float.valueOf(Double.toString(((-4 * v_end * Math.pow(time - d / 100.d, 1) - t_p1 - time_p3) / Math.pow(t_p2, 2))));
                                            } else {
                                                y = Float.valueOf(Double.toString((0)));
                                            }
                                        }else{
                                            //smooth compute easeINOUT
                                            if (d < t_p1 * 100) {
                                                y = Float.valueOf(Double.toString(( -6 * Math.pow(d / 100.d / t_p1, 2) + 6 * Math.pow(d / 100.d / t_p1, 1)) * v_end));
                                            } else if (d > (time - t_p2) * 100) {
                                                y = Float.valueOf(Double.toString(-(( -6 * Math.pow((d / 100.d - time_p3 - t_p1) / t_p2, 2) + 6 * Math.pow((d / 100.d - time_p3 - t_p1) / t_p2, 1)) * v_end)));
                                            } else {
                                                y = Float.valueOf(Double.toString((0)));
                                            }
                                        }
                                    }

                                    MotorValues.add(new Entry(x, y));

                                }
                                // Only a static keyframe becomes the start of the next segment.
                                lastStatic = i - 1;
                            }

                    }

                    // The line is labelled with the motor's name, and its colour comes from (motor
                    // index + 1) modulo 5.
                    LineDataSet set1 = new LineDataSet(MotorValues, MotorObject.MOTORS_MAP.get(Integer.toString(key + 1)).getName());
                    switch ((key + 1) % 5) {
                        case 1:
                            set1.setColor(Color.parseColor("#FF0D37F3"));
                            break;
                        case 2:
                            set1.setColor(Color.parseColor("#FFF77D02"));
                            break;
                        case 3:
                            set1.setColor(Color.parseColor("#FFFA01D5"));
                            break;
                        case 4:
                            set1.setColor(Color.parseColor("#FF07F44A"));
                            break;
                        case 0:
                            set1.setColor(Color.parseColor("#FF07F6F6"));
                    }
                    // Lines are 2 px wide with no point circles or value labels. A highlight set
                    // in code, such as the go-to-frame one, draws a yellow vertical line without a
                    // horizontal one.
                    set1.setDrawCircles(false);
                    set1.setDrawValues(false);
                    set1.setLineWidth(2);
                    set1.setHighlightEnabled(false);
                    dataSets.add(set1);
                    set1.setHighlightEnabled(true);
                    set1.setHighLightColor(Color.YELLOW); // color for highlight indicator
                    set1.setDrawHorizontalHighlightIndicator(false);


                }
            }

            LineData data = new LineData(dataSets);
            mChart.setData(data);
    }

    // Builds pie slices from TimelapseObject's focus, shutter, delay, motor, static and buffer
    // times (the last labelled "Excess"), skipping any component that is not above zero, so no
    // empty slices appear. Colours come from the chart library's colourful template plus holo
    // blue. Existing highlights are cleared and the chart redrawn once the data is set.
    public static void setDataIntervalGraph(PieChart mChart){

        ArrayList<PieEntry> entries = new ArrayList<>();

        if (TimelapseObject.t_focus>0)
            entries.add(new PieEntry(TimelapseObject.t_focus, "Focus"));
        if (TimelapseObject.t_shutter>0)
            entries.add(new PieEntry(TimelapseObject.t_shutter, "Shutter"));
        if (TimelapseObject.t_delay>0)
            entries.add(new PieEntry(TimelapseObject.t_delay, "Delay"));
        if (TimelapseObject.t_motor>0)
            entries.add(new PieEntry(TimelapseObject.t_motor, "Motor"));
        if (TimelapseObject.t_static>0)
            entries.add(new PieEntry(TimelapseObject.t_static, "Static"));
        if (TimelapseObject.t_buffer>0)
            entries.add(new PieEntry(TimelapseObject.t_buffer, "Excess"));

        PieDataSet dataSet = new PieDataSet(entries, "Interval");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors

        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);
        PieData data = new PieData(dataSet);
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        mChart.invalidate();
    }

    // Requests every motor's position for the keyframe just appended, whose index getCount()-1 is
    // captured first, so the caller must append before calling. Cancel sets an AtomicBoolean that
    // the background loop reads, removes the last keyframe and closes the dialog. The loop waits
    // 300 ms per motor, stops at the first check after a cancel, clears the receive buffer, marks
    // a position request and sends TPO with box, motor and index. It walks MOTORS_MAP in entry
    // order.
    public static void getMotorPositions(){
        final int keyframeIndex = TimelapseObject.getCount()-1;
        final AtomicBoolean canceled = new AtomicBoolean(false);
        progress = new ProgressDialog(context);
        progress.setTitle("Loading...");
        progress.setMessage("Adding KeyFrame");
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                canceled.set(true);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try{
                    TimelapseObject.TLKeyFrames_LIST.remove(TimelapseObject.getCount()-1);
                    TimelapseObject.setCount(TimelapseObject.getCount()-1);
                }catch (Exception e){
                    e.printStackTrace();
                }
                dialogInterface.dismiss();
            }
        });
        progress.show();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                    MotorObject.Motor test_motor = entry.getValue();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (canceled.get()) {
                        break;
                    }
                    Bluetooth.data_received="";
                    request_positions_tl=true;
                    try {
                        Bluetooth.mDataMDLP.setValue("<"+test_motor.getBoxNumber()+",TPO,3,"+test_motor.getMotorNumber()+ "," + Integer.toString(keyframeIndex)+">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // Writes all timelapse state through the shared editor and commits synchronously. Per motor it
    // stores ease in, ease out and speed, plus each keyframe's position as a string and static
    // flag as 1/0. Per keyframe it stores the frame under tl_time_N, the percentage as a string
    // and the set flag. Interval, fps, lengths, modes and schedule fields follow. Keys for
    // keyframes beyond the current count stay stored. Any exception skips the commit and is only
    // logged.
    public static void saveSharedPrefs(){
        try {
            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor selected_motor=entry.getValue();
                // Per-motor settings are saved for every motor in the map, active or not;
                // loadSharedPrefs reads them back only for active motors.
                editor.putInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber()+ "_tl_rampin", selected_motor.getTimelapseEaseIn());
                editor.putInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber()+ "_tl_rampout", selected_motor.getTimelapseEaseOut());
                editor.putInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber()+ "_tl_speed", selected_motor.getTimelapseSpeed());


                    for (int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                        // Per-motor keys use the box MAC and motor number, with keyframes numbered
                        // from 1. The position maps are keyed by "boxNumber.motorNumber" instead.
                        // A keyframe without an entry for this motor leaves its stored keys as they are.
                        String posKey = selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_pos_" + (i + 1);
                        String staticKey = selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_static_" + (i + 1);
                        Double posValue = TimelapseObject.TLKeyFrames_LIST.get(i).positions.get(selected_motor.getBoxNumber()+"."+selected_motor.getMotorNumber());
                        Boolean staticValue = TimelapseObject.TLKeyFrames_LIST.get(i).is_static.get(selected_motor.getBoxNumber()+"."+selected_motor.getMotorNumber());
                        if (posValue != null) editor.putString(posKey, Double.toString(posValue));
                        if (staticValue != null) editor.putInt(staticKey, staticValue ? 1 : 0);
                    }

            }
            // This count is what loadSharedPrefs uses to size the list, so keys stored for higher
            // keyframe numbers are ignored on the next load.
            editor.putInt("tl_num_keyframes", TimelapseObject.TLKeyFrames_LIST.size());
            for (int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                editor.putInt("tl_time_" + (i + 1), TimelapseObject.TLKeyFrames_LIST.get(i).frame);
                editor.putString("tl_percentage_"+(i+1), Double.toString(TimelapseObject.TLKeyFrames_LIST.get(i).percentage));
                editor.putInt("tl_keyframe_set_" + (i + 1), TimelapseObject.TLKeyFrames_LIST.get(i).is_set ? 1 : 0);
            }
            editor.putInt("tl_focus", TimelapseObject.t_focus);
            editor.putInt("tl_shutter", TimelapseObject.t_shutter);
            editor.putInt("tl_delay", TimelapseObject.t_delay);
            editor.putInt("tl_static", TimelapseObject.t_static);
            editor.putInt("tl_interval", TimelapseObject.t_interval);
            editor.putBoolean("tl_slave", TimelapseObject.slave_status);
            editor.putString("tl_fps", Double.toString(TimelapseObject.fps));
            editor.putString("tl_length", Double.toString(TimelapseObject.t_length));
            editor.putString("tl_recording", Double.toString(TimelapseObject.t_recording));
            editor.putInt("tl_pictures", TimelapseObject.num_frames);
            editor.putInt("tl_keep_active", TimelapseObject.keep_active  ? 1 : 0);
            editor.putInt("tl_loop", TimelapseObject.looping_status  ? 1 : 0);
            editor.putInt("tl_shedule_start", TimelapseObject.schedule_start  ? 1 : 0);
            editor.putInt("tl_delay_minutes", TimelapseObject.start_delay_minutes);
            editor.putInt("tl_delay_type", TimelapseObject.start_delay_type);
            editor.putInt("tl_frames_keep_active_on", TimelapseObject.frame_count_keep_active_on);
            editor.putInt("tl_frames_loop_off", TimelapseObject.frame_count_loop_mode_off);
            editor.putLong("tl_start_time", TimelapseObject.start_time_seconds);
            editor.putString("tl_timestamp", TimelapseObject.time_stamp);
            editor.putInt("tl_numpickerstep", TimelapseObject.frameNumberPickerStep);
            editor.putString("tl_seconds_start", Double.toString(TimelapseObject.millis_start));
            editor.putString("tl_seconds_end", Double.toString(TimelapseObject.millis_end));
            editor.putString("tl_seconds_pause", Double.toString(TimelapseObject.millis_pause));
            editor.putString("tl_seconds_pause_delta", Double.toString(TimelapseObject.millis_delta_pause));
            // commit writes synchronously and returns only after the write has finished, on
            // whatever thread called this.
            editor.commit();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    // Fills the keyframe list from preferences only when TimelapseObject.getCount() is 0;
    // otherwise nothing changes. At least two blank keyframes are appended, even if fewer were
    // saved. Positions, static flags (static by default) and ease and speed values are read only
    // for active motors. fps is read before the keyframe loop because each time is frame / fps;
    // frame 250 at 25 fps gives 10.0. A failing keyframe stops the loop and leaves the remaining
    // keyframes at their defaults.
    public static void loadSharedPrefs(){
        if (TimelapseObject.getCount() == 0) {
            int number_of_keyframes = sharedPref.getInt("tl_num_keyframes", 2);
            if (number_of_keyframes < 2)
                number_of_keyframes = 2;
            // Blank keyframes are appended, so the list is expected to be empty when the count is
            // 0.
            for (int i=0;i<number_of_keyframes;i++)
                TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor selected_motor=entry.getValue();
                if(selected_motor.getState()){
                    selected_motor.setTimelapseEaseIn(sharedPref.getInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_rampin", 0));
                    selected_motor.setTimelapseEaseOut(sharedPref.getInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_rampout", 0));
                    selected_motor.setTimelapseSpeed(sharedPref.getInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_speed", 60));
                    try {

                        for (int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                                TimelapseObject.TLKeyFrames_LIST.get(i).positions.put(selected_motor.getBoxNumber() + "." + selected_motor.getMotorNumber(), Double.valueOf((sharedPref.getString(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_pos_" + (i + 1), "0"))));
                                TimelapseObject.TLKeyFrames_LIST.get(i).is_static.put(selected_motor.getBoxNumber() + "." + selected_motor.getMotorNumber(), ((sharedPref.getInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_static_" + (i + 1), 1)) == 1));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            TimelapseObject.t_focus = sharedPref.getInt("tl_focus", 0);
            TimelapseObject.t_shutter = sharedPref.getInt("tl_shutter", 3);
            TimelapseObject.t_delay = sharedPref.getInt("tl_delay", 5);
            TimelapseObject.t_static = sharedPref.getInt("tl_static", 0);
            TimelapseObject.t_interval = sharedPref.getInt("tl_interval", 30);
            TimelapseObject.slave_status = sharedPref.getBoolean("tl_slave", false);
            TimelapseObject.fps = Double.valueOf((sharedPref.getString("tl_fps", "25")));
            TimelapseObject.t_length = Double.valueOf((sharedPref.getString("tl_length", "20")));
            TimelapseObject.t_recording = Double.valueOf((sharedPref.getString("tl_recording", "650")));
            TimelapseObject.num_frames = sharedPref.getInt("tl_pictures", 500);
            TimelapseObject.keep_active = sharedPref.getInt("tl_keep_active", 0) != 0;
            TimelapseObject.looping_status = sharedPref.getInt("tl_loop", 0) != 0;
            // Looping is forced off when box "1" reports a version below 31, matching the check on
            // the loop button.
            if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 31){
                TimelapseObject.looping_status = false;
            }
            TimelapseObject.schedule_start = sharedPref.getInt("tl_shedule_start", 0) != 0;
            TimelapseObject.start_delay_minutes = sharedPref.getInt("tl_delay_minutes", 0);
            TimelapseObject.start_delay_type = sharedPref.getInt("tl_delay_type", 0);
            TimelapseObject.start_time_seconds = sharedPref.getLong("tl_start_time", 0);
            TimelapseObject.start_time=new Date(TimelapseObject.start_time_seconds);
            TimelapseObject.frame_count_keep_active_on = sharedPref.getInt("tl_frames_keep_active_on", 0);
            TimelapseObject.frame_count_loop_mode_off = sharedPref.getInt("tl_frames_loop_off", 0);
            TimelapseObject.time_stamp = sharedPref.getString("tl_timestamp", "00000000");
            TimelapseObject.frameNumberPickerStep = sharedPref.getInt("tl_numpickerstep", 1);
            TimelapseObject.millis_start = Double.valueOf((sharedPref.getString("tl_seconds_start", "0")));
            TimelapseObject.millis_end = Double.valueOf((sharedPref.getString("tl_seconds_end", "0")));
            TimelapseObject.millis_pause = Double.valueOf((sharedPref.getString("tl_seconds_pause", "0")));
            TimelapseObject.millis_delta_pause = Double.valueOf((sharedPref.getString("tl_seconds_pause_delta", "0")));
            // Runs after fps has been loaded; percentages and set flags come from their own keys,
            // and time is derived rather than stored.
            for (int i = 0; i < number_of_keyframes; i++) {
                try {
                    TimelapseObject.TLKeyFrames_LIST.get(i).frame = sharedPref.getInt("tl_time_" + (i + 1), 0);
                    TimelapseObject.TLKeyFrames_LIST.get(i).percentage = Double.valueOf(sharedPref.getString("tl_percentage_" + (i + 1), "0"));
                    TimelapseObject.TLKeyFrames_LIST.get(i).time = TimelapseObject.TLKeyFrames_LIST.get(i).frame / TimelapseObject.fps;
                    TimelapseObject.TLKeyFrames_LIST.get(i).is_set = sharedPref.getInt("tl_keyframe_set_" + (i + 1), 0) == 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            TimelapseIntervalFragment.getMaxMotorTime();
        }
    }

    // Marks the screen active again and recreates the demo controller when demo mode has no
    // motors. onPause always stops the timer, so it is restarted here for status 3, or for status
    // 1 with a scheduled start pending.
    @Override
    protected void onResume() {
        super.onResume();
        activity_active=true;
        if(Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()){
            com.zalvizo.pinemotion.Utils.addDemoController();
        }
        if(TimelapseObject.timelapse_status==3 || (TimelapseObject.timelapse_status==1 && TimelapseObject.schedule_start && TimelapseObject.start_delay_minutes >0))
            TimelapseObject.startTimer();
    }

    // Saves timelapse and mode state and stops the timer every time the screen leaves the
    // foreground.
    @Override
    protected void onPause() {
        super.onPause();
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        TimelapseObject.stopTimer();
        activity_active=false;
    }

    // Records the moment of destruction in millis_pause before saving, so the saved state includes
    // it.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Whole seconds: milliseconds divided by 1000, the same scale updateScreen uses when
        // comparing with millis_start.
        TimelapseObject.millis_pause= System.currentTimeMillis()/1000;
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        TimelapseObject.stopTimer();
    }

    // Uses the shared menu, but hides its quick setup entry on this screen.
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.quick_setup).setVisible(false);
        return true;
    }

    // Cameras opens camera selection through the static context, the up arrow acts as Back, and
    // info starts Info with the extra "1" set to "4". Other items fall through to the default
    // handling.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.cameras:{
                BoxObject.showCamerasSelection(context);
                return true;
            }
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
            case R.id.action_info: {
                Intent switchActivityIntent = new Intent(this, Info.class);
                switchActivityIntent.putExtra("1", "4");  // optional parameters
                startActivity(switchActivityIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
