/*
 * Runs the live mode screen. The user records scenes, each a map of motor positions held in
 * LiveObject.LiveSzenes_LIST, then plays them back by tapping cells of a grid. In setup mode the
 * screen builds a jog slider per motor, buttons for scenes 1, 2 and any added scenes, and an
 * optional table of stored positions; recording mode swaps all of that for a GridView of scenes.
 * Every action is a text command set on Bluetooth.mDataMDLP and written with
 * Bluetooth.writeCharacteristic, with pauses of 200 to 500 ms between writes. updateScreen
 * rebuilds the views from static state, and it first saves that state into the "LiveData"
 * preferences, so each change a caller makes is stored as soon as the screen is redrawn.
 */
package com.zalvizo.pinemotion;

import static com.zalvizo.pinemotion.BoxObject.BOX_MAP;
import static com.zalvizo.pinemotion.LiveObject.currentColumns;
import static com.zalvizo.pinemotion.LiveObject.hide_controls;
import static com.zalvizo.pinemotion.LiveObject.imageCompression;
import static com.zalvizo.pinemotion.LiveObject.live_status;
import static com.zalvizo.pinemotion.LiveObject.maxColumns;
import static com.zalvizo.pinemotion.LiveObject.stop1sTimer;
import static com.zalvizo.pinemotion.MotorObject.MOTORS_MAP;
import static com.zalvizo.pinemotion.MotorObject.slideBarCurve;
import static com.zalvizo.pinemotion.MotorObject.slideBarResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalvizo.pinemotion.MotorObject.Motor;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Nearly all state is static: views, dialogs and the request flags. This lets the static helpers
 * such as updateScreen, setKeyframe and getMotorPositions work without an instance, and it lets
 * other classes reach them. The view fields always point at the layout of the instance created
 * last, because onCreate overwrites them.
 */
public class Live extends Activity {
	
	private static final String TAG = Live.class.getSimpleName();
	
	/**
	 * Both are null until onCreate assigns them. saveSharedPrefs and loadSharedPrefs use them
	 * directly, so neither may run before an onCreate has set them.
	 */
	private static SharedPreferences sharedPref;
	private static SharedPreferences.Editor editor;
	
	/**
	 * True while the user holds a jog slider: onStartTrackingTouch sets it and onStopTrackingTouch
	 * clears it. While it is true, updateScreen builds the motor rows without their slider.
	 */
	private static boolean moving_command_given = false;
	public static boolean activity_active;
	/**
	 * Request codes that onActivityResult checks: 0 for a camera capture, 1 for a gallery pick.
	 */
	protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0;
	private static final int SELECT_PICTURE = 1;
	public static int count = 0;
	/**
	 * Set to the 1-based scene number each time a grid cell is long-clicked.
	 */
	public static int grid_view_long_clicked = 0;
	public static ImageView gridMatrixSizeButton, live_hide_controls, startKeyframeCheck, endKeyframeCheck,
	imgSetupMode, imgRecordingMode;
	public static LinearLayout controlsContainer, additionalKeyframesContainer, szenesContainer, addKeyframeButton, startKeyframeButton,
	endKeyframeButton, controls_keyframe_container, recording_container, addSzene, deleteSzenes, setupMode, recordingMode,
	keyframesContainer, controls_container, motorsContainer, keyframesAdvanced, keyframesAdvancedContainer;
	public static TextView info, advancedText, txtSzeneNumber, endText;
	public static ProgressDialog progress;
	/**
	 * When true, the scene buttons delete scenes instead of recording them, and updateScreen adds
	 * one column of stored motor positions per scene. It is switched off again once neither of the
	 * first two scenes is set.
	 */
	public static boolean showKeyframesAdvanced = false;
	public static GridView gridview;
	public static HorizontalScrollView motorsScroll;
	public static ScrollView mainScroll;
	/**
	 * The instance created last. Static code uses it for dialogs, toasts, resources, layout
	 * inflation and the image directory under getExternalFilesDir.
	 */
	public static Activity context;
	/**
	 * No code in this class reads these flags. Each command sender sets a fixed combination of
	 * them just before writing, such as request_positions_live for recording a scene or
	 * wait_for_position_live for a plain position query.
	 */
	public static boolean wait_for_position_live = false;
	public static boolean request_positions_live = false;
	public static boolean wait_for_finished_live = false;
	public static int position_ready_count_live = 0;
	public static boolean wait_for_start_position_live = false;
	public static int wait_for_start_position_count_live = 0;
	public static Handler mHandler;
	/**
	 * Index of the scene that the pending setKeyframe call targets. It is static so that nested
	 * dialog callbacks can share it.
	 */
	public static int nextKeyframeToSet;
	/**
	 * The current-position button of the motor-position dialog sets both fields. position_temp
	 * keeps the value it replaced, and while the flag is true, Cancel puts that value back.
	 */
	public static boolean position_current_flag;
	public static double position_temp;
	/**
	 * 0-based scene index of the grid cell last long-clicked. The gallery, camera and delete
	 * callbacks and onActivityResult all use it as the image file name, for example 2.jpg for the
	 * third scene.
	 */
	public static int position_temp_grid;
	public static int updateEntireScene = 0;
	/**
	 * moving_to_scene and is_at_scene are 1-based scene numbers, with 0 meaning none. A grid tap
	 * sets moving_to_scene, and getSceneMovementTime picks its start point from is_at_scene.
	 */
	public static boolean wait_for_scene_reached = false;
	public static int moving_to_scene = 0;
	public static int is_at_scene = 0;
	/**
	 * Set by getTimeStamp just before it sends LGZ.
	 */
	public static boolean live_timeStamp_request = false;

	/**
	 * Fills the scene list from preferences and, on the first non-demo open, lets the user restore
	 * the saved scenes to the controller or start fresh. In demo mode it replaces the list with
	 * six fixed scenes. It then looks up every view, wires all the listeners, and ends with
	 * updateScreen.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.live_screen);
		Utils.sendAnalyticsEvent(this, "ActivityCreated", "Live");
		// Keeps the display on for as long as this window is shown, including during jogging and
		// playback.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Created on the main thread, so anything posted to mHandler runs there.
		mHandler = new Handler();
		
		getActionBar().setTitle(R.string.home_live);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		context = this;
		
		// Private preference file for scene positions, speeds, descriptions, images, set flags,
		// per-motor ease values and the timestamp.
		sharedPref = getSharedPreferences("LiveData", Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		
		// loadSharedPrefs only fills the list while LiveObject.getCount() is 0, so coming back to
		// this screen keeps the scenes already in memory.
		try {
	        loadSharedPrefs();
	    } catch (Exception e) {
			e.printStackTrace();
	    }
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //hide keyboard on activity load
		
		//inital open
		if(!Bluetooth.demo_mode && LiveObject.initial_open) {
			// Cleared before the dialog is shown, so the restore-or-new choice comes up once while
			// the static flag lives. Later onCreate calls skip this block.
			LiveObject.initial_open = false;
			
			// Saved work counts as present when scene 1 or scene 2 is marked set. When
			// loadSharedPrefs starts from an empty list it creates at least two scenes, so both
			// indices exist here.
			if(LiveObject.LiveSzenes_LIST.get(0).is_set || LiveObject.LiveSzenes_LIST.get(1).is_set) {
				
				//scenes saved
				//ask to restore or start new
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Not cancelable, so the user has to choose load or start new. The negative button
				// is the load choice and the positive button starts new.
				builder.setCancelable(false);
				builder.setTitle(R.string.keyframe_load_previous);
				builder.setMessage(R.string.keyframe_load_previous_restore);
				
				builder.setNegativeButton(R.string.load_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// Resends every stored position so the controller holds the restored
						// scenes. There is one LUP per scene and motor, each after a 200 ms pause
						// on a background thread, so 4 scenes × 3 motors take about 2.4 s.
						AsyncTask.execute(new Runnable()
						{
							@Override
							public void run()
							{
						// i runs over scenes from 1 and the command carries i-1, so the controller
						// gets 0-based scene slots. A motor with no stored position in a scene is
						// skipped, and no pause is taken for it.
						for(int i = 1; i <= LiveObject.LiveSzenes_LIST.size(); i++)
						{
							for(Map.Entry<String,Motor> entry : MOTORS_MAP.entrySet())						
							{
								Motor motor = entry.getValue();						
								
								Double pos = LiveObject.LiveSzenes_LIST.get(i-1).positions.get(motor.getBoxNumber()+"."+motor.getMotorNumber());			
								if(pos == null)
								{
									continue;
								}
								
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								//write to Bluetooth LUP command
								try {
									// Field order is box, LUP, 3, motor, scene index, position.
									// The position is cut to an int, so 12.7 is sent as 12.
									Bluetooth.mDataMDLP.setValue("<"+motor.getBoxNumber()+",LUP,3,"+motor.getMotorNumber()+","+(i-1)+","+pos.intValue()+">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}					
						}
							}
						});
						
						// Runs on the main thread right after the background task is queued. The
						// preferences are saved and the screen redrawn while the LUP writes are
						// still going on.
						saveSharedPrefs();
						updateScreen();
					}
				});
				
				// Start new: the list becomes two unset scenes named Scene 1 and Scene 2, with
				// every known motor at 0.0 in both, and both timestamps are reset. The branch for
				// no saved data below builds the same state without asking.
				builder.setPositiveButton(R.string.start_new_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						//create default 2 Szenes
						LiveObject.LiveSzenes_LIST.clear();
						// The count is reset together with the list, because other code in this
						// class picks scenes through getCount().
						LiveObject.setCount(0);
						LiveObject.LiveSzenes_LIST.add(new LiveObject());
						LiveObject.LiveSzenes_LIST.add(new LiveObject());
						LiveObject.LiveSzenes_LIST.get(0).is_set = false;
						LiveObject.LiveSzenes_LIST.get(1).is_set = false;
						LiveObject.LiveSzenes_LIST.get(0).description = "Scene 1";
						LiveObject.LiveSzenes_LIST.get(1).description = "Scene 2";
						
						for(Map.Entry<String,Motor> entry : MOTORS_MAP.entrySet())
						{
							Motor motor = entry.getValue();						
							
							// Position keys are the box number, a dot and the motor number, so
							// motor 2 on box 1 is "1.2". Every lookup of a scene position in this
							// class builds the same key.
							LiveObject.LiveSzenes_LIST.get(0).positions.put(motor.getBoxNumber()+"."+motor.getMotorNumber(), 0.0);
							LiveObject.LiveSzenes_LIST.get(1).positions.put(motor.getBoxNumber()+"."+motor.getMotorNumber(), 0.0);							
						}
						
						// LiveObject's timestamp is what saveSharedPrefs stores under
						// live_timestamp. BoxObject's copy is reset alongside it.
						LiveObject.time_stamp = "00000000";
						BoxObject.time_stamp_live = "00000000";
						saveSharedPrefs();
						updateScreen();
					}
				});			
				
				builder.create().show();
				
			} else {
				
				//no shared prefs
				LiveObject.LiveSzenes_LIST.clear();
				// Same reset as start new, used when neither of the first two saved scenes is set.
				// It saves but does not redraw, because onCreate calls updateScreen at its end.
				LiveObject.setCount(0);
				LiveObject.LiveSzenes_LIST.add(new LiveObject());
				LiveObject.LiveSzenes_LIST.add(new LiveObject());
				LiveObject.LiveSzenes_LIST.get(0).is_set = false;
				LiveObject.LiveSzenes_LIST.get(1).is_set = false;
				LiveObject.LiveSzenes_LIST.get(0).description = "Scene 1";
				LiveObject.LiveSzenes_LIST.get(1).description = "Scene 2";
				
				for(Map.Entry<String,Motor> entry : MOTORS_MAP.entrySet())
				{
					Motor motor = entry.getValue();						
					
					LiveObject.LiveSzenes_LIST.get(0).positions.put(motor.getBoxNumber()+"."+motor.getMotorNumber(), 0.0);
					LiveObject.LiveSzenes_LIST.get(1).positions.put(motor.getBoxNumber()+"."+motor.getMotorNumber(), 0.0);							
				}
				
				LiveObject.time_stamp = "00000000";
				BoxObject.time_stamp_live = "00000000";
				saveSharedPrefs();
			}
		}
		
		// Demo mode always throws away the loaded scenes. It builds six set scenes for motors
		// "1.1" to "1.4", so the screen and the grid have content without a controller.
		if(Bluetooth.demo_mode) {
			//custom keyframes for demo
			LiveObject.LiveSzenes_LIST.clear();
			LiveObject.setCount(0);
			LiveObject.LiveSzenes_LIST.add(new LiveObject());
			// Each name comes from getCount() right after the add, while the positions are written
			// by fixed index 0 to 5.
			LiveObject.LiveSzenes_LIST.get(LiveObject.getCount()-1).description = "Scene " + LiveObject.getCount();
			LiveObject.LiveSzenes_LIST.get(0).positions.put("1.1", 20.0);
			LiveObject.LiveSzenes_LIST.get(0).positions.put("1.2", 100.0);
			LiveObject.LiveSzenes_LIST.get(0).positions.put("1.3", 50.0);
			LiveObject.LiveSzenes_LIST.get(0).positions.put("1.4", 40.0);
			LiveObject.LiveSzenes_LIST.get(0).is_set = true;
			
			LiveObject.LiveSzenes_LIST.add(new LiveObject());
			LiveObject.LiveSzenes_LIST.get(LiveObject.getCount()-1).description = "Scene " + LiveObject.getCount();
			LiveObject.LiveSzenes_LIST.get(1).positions.put("1.1", 30.0);
			LiveObject.LiveSzenes_LIST.get(1).positions.put("1.2", 50.0);
			LiveObject.LiveSzenes_LIST.get(1).positions.put("1.3", 100.0);
			LiveObject.LiveSzenes_LIST.get(1).positions.put("1.4", 20.0);
			LiveObject.LiveSzenes_LIST.get(1).is_set = true;
			
			LiveObject.LiveSzenes_LIST.add(new LiveObject());
			LiveObject.LiveSzenes_LIST.get(LiveObject.getCount()-1).description = "Scene " + LiveObject.getCount();
			LiveObject.LiveSzenes_LIST.get(2).positions.put("1.1", 100.0);
			LiveObject.LiveSzenes_LIST.get(2).positions.put("1.2", 80.0);
			LiveObject.LiveSzenes_LIST.get(2).positions.put("1.3", 60.0);
			LiveObject.LiveSzenes_LIST.get(2).positions.put("1.4", 55.0);
			LiveObject.LiveSzenes_LIST.get(2).is_set = true;
			
			LiveObject.LiveSzenes_LIST.add(new LiveObject());
			LiveObject.LiveSzenes_LIST.get(LiveObject.getCount()-1).description = "Scene " + LiveObject.getCount();
			LiveObject.LiveSzenes_LIST.get(3).positions.put("1.1", 90.0);
			LiveObject.LiveSzenes_LIST.get(3).positions.put("1.2", 100.0);
			LiveObject.LiveSzenes_LIST.get(3).positions.put("1.3", 10.0);
			LiveObject.LiveSzenes_LIST.get(3).positions.put("1.4", 30.0);
			LiveObject.LiveSzenes_LIST.get(3).is_set = true;
			
			LiveObject.LiveSzenes_LIST.add(new LiveObject());
			LiveObject.LiveSzenes_LIST.get(LiveObject.getCount()-1).description = "Scene " + LiveObject.getCount();
			LiveObject.LiveSzenes_LIST.get(4).positions.put("1.1", 45.0);
			LiveObject.LiveSzenes_LIST.get(4).positions.put("1.2", 55.0);
			LiveObject.LiveSzenes_LIST.get(4).positions.put("1.3", 20.0);
			LiveObject.LiveSzenes_LIST.get(4).positions.put("1.4", 15.0);
			LiveObject.LiveSzenes_LIST.get(4).is_set = true;
			
			LiveObject.LiveSzenes_LIST.add(new LiveObject());
			LiveObject.LiveSzenes_LIST.get(LiveObject.getCount()-1).description = "Scene " + LiveObject.getCount();
			LiveObject.LiveSzenes_LIST.get(5).positions.put("1.1", 93.0);
			LiveObject.LiveSzenes_LIST.get(5).positions.put("1.2", 15.0);
			LiveObject.LiveSzenes_LIST.get(5).positions.put("1.3", 65.0);
			LiveObject.LiveSzenes_LIST.get(5).positions.put("1.4", 75.0);
			LiveObject.LiveSzenes_LIST.get(5).is_set = true;
		}
		
		//get references to resources
		controls_keyframe_container = (LinearLayout) findViewById(R.id.live_controls_szenes);
		// Every lookup goes into a static field so that static methods such as updateScreen can
		// change these views.
		recording_container = (LinearLayout) findViewById(R.id.live_recording_container);
		controlsContainer = (LinearLayout) findViewById(R.id.live_controls);
		keyframesContainer = (LinearLayout) findViewById(R.id.live_keyframes_container);
		additionalKeyframesContainer = (LinearLayout) findViewById(R.id.live_keyframes);
		keyframesAdvanced = (LinearLayout) findViewById(R.id.live_keyframe_advanced);
		keyframesAdvancedContainer = (LinearLayout) findViewById(R.id.live_keyframes_advanced_container);
		startKeyframeButton = (LinearLayout) findViewById(R.id.live_keyframe_1);
		endKeyframeButton = (LinearLayout) findViewById(R.id.live_keyframe_2);
		addKeyframeButton = (LinearLayout) findViewById(R.id.live_keyframe_add);
		advancedText = (TextView) findViewById(R.id.live_keyframe_advanced_text);
		startKeyframeCheck = (ImageView) findViewById(R.id.live_keyframe_1_check);
		endKeyframeCheck = (ImageView) findViewById(R.id.live_keyframe_2_check);
		txtSzeneNumber = (TextView) findViewById(R.id.live_txt_szene_number);
		controls_container = (LinearLayout) findViewById(R.id.live_controls_container);
		gridMatrixSizeButton = (ImageView) findViewById(R.id.grid_matrix_size_button);
		live_hide_controls = (ImageView) findViewById(R.id.live_hide_controls);
		info = (TextView) findViewById(R.id.info_text_live);
		addSzene = (LinearLayout) findViewById(R.id.live_add_szene);
		deleteSzenes = (LinearLayout) findViewById(R.id.live_delete_szenes);
		motorsContainer = (LinearLayout) findViewById(R.id.live_motors_container);        
		motorsScroll = (HorizontalScrollView) findViewById(R.id.live_motor_scrollview);
		mainScroll = (ScrollView) findViewById(R.id.live_main_scroll);
		szenesContainer = (LinearLayout) findViewById(R.id.live_szene_container);
		setupMode = (LinearLayout) findViewById(R.id.live_setup_mode);
		recordingMode = (LinearLayout) findViewById(R.id.live_record_mode);
		imgSetupMode = (ImageView) findViewById(R.id.img_setup_live);
		imgRecordingMode = (ImageView) findViewById(R.id.img_rec_live);
		gridview = (GridView) findViewById(R.id.live_gridview);
		
		// onPause sets this to false and onResume sets it back to true.
		activity_active = true;
		
		// Scene 1 button. In normal mode it records scene index 0, and asks first if that scene is
		// already set. In advanced mode it asks to delete scene 1.
		startKeyframeButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(!showKeyframesAdvanced)
				{
					//not in advanced mode
					//set new keyframe
					if(Bluetooth.demo_mode)
					{						
						// Demo mode only marks the scene as set; it sends nothing to the
						// controller.
						if(LiveObject.LiveSzenes_LIST.size() == 0)
						{
							LiveObject.LiveSzenes_LIST.add(new LiveObject());
						}
						
						LiveObject.LiveSzenes_LIST.get(0).is_set = true;
						
						updateScreen();
					}
					else if(LiveObject.LiveSzenes_LIST.get(0).is_set)
					{
						//keyframe already set
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						builder.setTitle(R.string.keyframe_overwrite);
						builder.setMessage(R.string.keyframe_new_pos);
						
						builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{							
								//change position of the keyframe
								nextKeyframeToSet = 0;
								// Makes sure index 0 exists before the description and setKeyframe
								// use it.
								if(LiveObject.LiveSzenes_LIST.size() == 0)
								{
									LiveObject.LiveSzenes_LIST.add(new LiveObject());
								}
								
								//set description
								LiveObject.LiveSzenes_LIST.get(0).description = "Scene " + (nextKeyframeToSet+1);
								// Starts the per-motor recording of index 0 behind a progress
								// dialog. The scene's is_set flag is not changed here.
								setKeyframe(nextKeyframeToSet);							
							}
						});
						
						builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{	                
								//do absolutely nothing
							}
						});				
						
						builder.create().show();
					}
					else
					{
						//set new keyframe
						nextKeyframeToSet = 0;
						if(LiveObject.LiveSzenes_LIST.size() == 0)
						{
							LiveObject.LiveSzenes_LIST.add(new LiveObject());
						}
						
						// First recording of scene 1. Unlike the overwrite path, this path leaves
						// the description as it is.
						setKeyframe(nextKeyframeToSet);
					}
				}
				else
				{
					// Advanced mode: this button deletes scene 1 after the user confirms.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle(R.string.keyframe_delete);
					builder.setMessage(getResources().getString(R.string.keyframe_delete_ask)+" 1?");
					
					builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							//delete 1st keyframe, move all forward
							//if less than 2 keyframes remain, add a new one
							
							LiveObject.LiveSzenes_LIST.remove(0);
							// Removing index 0 moves every later scene down one place. The count
							// is taken again from the list, and a blank scene is appended if fewer
							// than two remain, because updateScreen reads indices 0 and 1
							// directly.
							LiveObject.setCount(LiveObject.LiveSzenes_LIST.size());
							
							// Example: with scenes 1 and 2 only, deleting scene 1 leaves one
							// entry, so an empty one is added and it becomes scene 2.
							if(LiveObject.LiveSzenes_LIST.size() < 2)
							{
								LiveObject.LiveSzenes_LIST.add(new LiveObject());
							}									
							
							try
							{
								// Sends LDK for slot 0 to box 0, as the other commands here that
								// address a whole scene do.
								Bluetooth.mDataMDLP.setValue("<0,LDK,1,0>\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);					
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							// Leaves advanced mode once neither of the first two scenes is set.
							// The advanced toggle refuses to open in that state too.
							if(!LiveObject.LiveSzenes_LIST.get(0).is_set && !LiveObject.LiveSzenes_LIST.get(1).is_set)
							{
								showKeyframesAdvanced = false;
							}
							
							updateScreen();
						}
					});
									
					builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{	                
							//do absolutely nothing
						}
					});				
					
					builder.create().show();
				}
			}
		});
		
		// Options for scene 1: a move-all link and a speed slider, with OK sending LSS. It only
		// opens when scene 1 is set, but it always returns true, so a short click never follows
		// the long press.
		startKeyframeButton.setOnLongClickListener(new OnLongClickListener() 
		{			
			public boolean onLongClick(View v) 
			{
				// The dialog is built only for a recorded scene; otherwise the long press has no
				// effect.
				if(LiveObject.LiveSzenes_LIST.get(0).is_set)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);					
					builder.setTitle("Scene #1");
					
					LinearLayout dialogContainer = new LinearLayout(context);
					final LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					dialogParams.gravity = Gravity.CENTER;
		    		dialogParams.setMargins(0,Utils.pxFromDp(context, 4),0,0);
		    		dialogContainer.setOrientation(LinearLayout.VERTICAL);
		    		dialogContainer.setLayoutParams(dialogParams);
		    		dialogContainer.setGravity(Gravity.CENTER_VERTICAL);
		    		
		    		LinearLayout leftContainerContainer = new LinearLayout(context);		    		
		    		leftContainerContainer.setOrientation(LinearLayout.VERTICAL);
		    		leftContainerContainer.setLayoutParams(dialogParams);
		    		leftContainerContainer.setGravity(Gravity.CENTER_VERTICAL);
		    		final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    		buttonParams.gravity = Gravity.CENTER;
		    		buttonParams.setMargins(0,Utils.pxFromDp(context, 12),0,0);
		    		
					//move all to keyframe
					TextView moveAll = new TextView(context);
					moveAll.setText(R.string.move_all_to_keyframe);
					moveAll.setTextSize(18);
					moveAll.setTextColor(Color.parseColor("#FF1E90FF"));				
					moveAll.setGravity(Gravity.CENTER);
					moveAll.setLayoutParams(buttonParams);		                
					moveAll.setOnClickListener(new View.OnClickListener()
					{	                
						public void onClick(View v)
						{
							// The toast appears at once, but the command goes out only after the
							// 200 ms pause below.
							Toast.makeText(context, getResources().getString(R.string.moving_to_keyframe) + " 1", Toast.LENGTH_LONG).show();
							
							try {
								// The 200 ms pauses before Bluetooth writes run on the calling
								// thread. In click handlers such as this one that is the main
								// thread, so the UI stops for that time.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							//send move all command
							try
							{
								// LMM to box 0 with motor field 0 and scene index 0.
								Bluetooth.mDataMDLP.setValue("<0,LMM,2,0,0>\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					});
					
					leftContainerContainer.addView(moveAll);
					
					final TextView value = new TextView(context);
		            value.setTextSize(20);
		            value.setGravity(Gravity.CENTER_VERTICAL);
		            value.setText(context.getResources().getString(R.string.move_speed)+": "+LiveObject.LiveSzenes_LIST.get(0).speed+"%");
		            value.setPadding(0, 40, 0, 0);
		            final LinearLayout.LayoutParams rampParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		            		LinearLayout.LayoutParams.WRAP_CONTENT);
		            rampParams.gravity = Gravity.CENTER_HORIZONTAL;
		            value.setLayoutParams(rampParams);
		            leftContainerContainer.addView(value);
		        		
		    		final SeekBar seekbar = new SeekBar(context);
		    		// A SeekBar made this way runs from 0 to 100, so the scene speed is a percent.
		    		seekbar.setProgress(LiveObject.LiveSzenes_LIST.get(0).speed);
		    		seekbar.setPadding(70, 20, 70, 50);		    			
		    			
	    			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		    		{			        
	    				public void onStopTrackingTouch(SeekBar seekBar)
		    			{
		    				//nothing to do
		    			}
		    			
		    			public void onStartTrackingTouch(SeekBar seekBar)
		    			{
		    				//nothing to do
		    			}
		    			
		    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		    			{		
		    				// Holds the slider at 5 or more, so this dialog cannot set a scene
		    				// speed below 5%. getSceneMovementTime divides by the scene speed.
		    				if(progress < 5)
		    				{
		    					seekBar.setProgress(5);
		    					progress = 5;
		    				}
		    				value.setText(context.getResources().getString(R.string.move_speed)+": "+Integer.toString(progress)+"%");
		    			}
		    		});
		    		leftContainerContainer.addView(seekbar);
		    		
		    		//continue creating dialog
		    		dialogContainer.addView(leftContainerContainer);
		    		builder.setView(dialogContainer);					
		    		
		    		// OK stores the slider value and sends it with LSS. The move-all link works on
		    		// its own, without closing the dialog.
		    		builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id)
						{
							//set scene speed
		            		LiveObject.LiveSzenes_LIST.get(0).speed = seekbar.getProgress();
	            
		            		try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		            		
							try
							{								
								// LSS to box 0 carries the 0-based scene index and the speed, for
								// example <0,LSS,2,0,75> for scene 1 at 75%.
								Bluetooth.mDataMDLP.setValue("<0,LSS,2,0,"+LiveObject.LiveSzenes_LIST.get(0).speed+">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							updateScreen();
						}
					});
					
					// Cancel still calls updateScreen, which also saves preferences.
					builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
					{
				        public void onClick(DialogInterface dialog, int id) 
				        {
				        	updateScreen();
				        }
				    });				
					
					builder.create().show();	
				}
				return true;
			}
		});
		
		// Scene 2 button. It mirrors the scene 1 button for index 1: record, or overwrite after
		// asking, in normal mode, and delete in advanced mode.
		endKeyframeButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(!showKeyframesAdvanced)
				{
					//not in advanced mode
					//set new keyframe
					if(Bluetooth.demo_mode)
					{
						
						// In demo mode, a second entry is appended when only one exists, before
						// index 1 is marked as set.
						if(LiveObject.LiveSzenes_LIST.size() == 1)
						{
							LiveObject.LiveSzenes_LIST.add(new LiveObject());
						}
						
						LiveObject.LiveSzenes_LIST.get(1).is_set = true;
						
						updateScreen();
					}
					else if(LiveObject.LiveSzenes_LIST.get(1).is_set)
					{
						//keyframe already set
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						builder.setTitle(R.string.keyframe_overwrite);
						builder.setMessage(R.string.keyframe_new_pos);
						
						builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{							
								//change position of the keyframe
								nextKeyframeToSet = 1;
								// Appends an entry if the list holds only scene 1, so that index 1
								// exists for setKeyframe.
								if(LiveObject.LiveSzenes_LIST.size() == 1)
								{
									LiveObject.LiveSzenes_LIST.add(new LiveObject());
								}								
								setKeyframe(nextKeyframeToSet);							
							}
						});
						
						builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{	                
								//do absolutely nothing
							}
						});				
						
						builder.create().show();
					}
					else
					{
						// Scene 2 can only be recorded once scene 1 is set; otherwise a toast asks
						// for scene 1 first.
						if(LiveObject.LiveSzenes_LIST.get(0).is_set)
						{
							//set new keyframe
							nextKeyframeToSet = 1;
							if(LiveObject.LiveSzenes_LIST.size() == 1)
							{
								LiveObject.LiveSzenes_LIST.add(new LiveObject());
							}
							setKeyframe(nextKeyframeToSet);
						}
						else
						{
							//keyframes before
							Toast.makeText(context, R.string.keyframe_set_first, Toast.LENGTH_LONG).show();	
						}
					}
				}
				else
				{
					// Advanced mode: confirms, then removes index 1, sends LDK for slot 1, and
					// tops the list back up to two entries.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle(R.string.keyframe_delete);
					builder.setMessage(getResources().getString(R.string.keyframe_delete_ask)+" 2?");
					
					builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							//delete 2nd keyframe
							//if less than 2 keyframes remain, add a new one
							
							LiveObject.LiveSzenes_LIST.remove(1);
							// After remove(1), scene 3, if present, becomes the new scene 2.
							LiveObject.setCount(LiveObject.LiveSzenes_LIST.size());
							
							if(LiveObject.LiveSzenes_LIST.size() < 2)
							{
								LiveObject.LiveSzenes_LIST.add(new LiveObject());
							}									
							
							try
							{
								// LDK for slot 1, matching the local removal of index 1.
								Bluetooth.mDataMDLP.setValue("<0,LDK,1,1>\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);							
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							if(!LiveObject.LiveSzenes_LIST.get(0).is_set && !LiveObject.LiveSzenes_LIST.get(1).is_set)
							{
								showKeyframesAdvanced = false;
							}
							
							updateScreen();
						}
					});
									
					builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{	                
							//do absolutely nothing
						}
					});				
					
					builder.create().show();
				}
			}
		});
		
		endKeyframeButton.setOnLongClickListener(new OnLongClickListener() 
		{			
			public boolean onLongClick(View v) 
			{
				// Options for scene 2: the same move-all link and speed dialog as for scene 1,
				// working on index 1.
				if(LiveObject.LiveSzenes_LIST.get(1).is_set)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);					
					builder.setTitle(getResources().getString(R.string.keyframe_text) + " 2");
					
					LinearLayout dialogContainer = new LinearLayout(context);
					final LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					dialogParams.gravity = Gravity.CENTER;
		    		dialogParams.setMargins(0,Utils.pxFromDp(context, 4),0,0);
		    		dialogContainer.setOrientation(LinearLayout.VERTICAL);
		    		dialogContainer.setLayoutParams(dialogParams);
		    		dialogContainer.setGravity(Gravity.CENTER_VERTICAL);
		    		
		    		LinearLayout leftContainerContainer = new LinearLayout(context);		    		
		    		leftContainerContainer.setOrientation(LinearLayout.VERTICAL);
		    		leftContainerContainer.setLayoutParams(dialogParams);
		    		leftContainerContainer.setGravity(Gravity.CENTER_VERTICAL);
		    		final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    		buttonParams.gravity = Gravity.CENTER;
		    		buttonParams.setMargins(0,Utils.pxFromDp(context, 12),0,0);
		    		
					//move all to keyframe
					TextView moveAll = new TextView(context);
					moveAll.setText(R.string.move_all_to_keyframe);
					moveAll.setTextSize(18);
					moveAll.setTextColor(Color.parseColor("#FF1E90FF"));				
					moveAll.setGravity(Gravity.CENTER);
					moveAll.setLayoutParams(buttonParams);		                
					moveAll.setOnClickListener(new View.OnClickListener()
					{	                
						public void onClick(View v)
						{
							Toast.makeText(context, getResources().getString(R.string.moving_to_keyframe) + " 2", Toast.LENGTH_LONG).show();
							
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							//send move all command
							try
							{
								// LMM to box 0 for scene index 1.
								Bluetooth.mDataMDLP.setValue("<0,LMM,2,0,1>\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					});
					
					leftContainerContainer.addView(moveAll);
					
					final TextView value = new TextView(context);
		            value.setTextSize(20);
		            value.setGravity(Gravity.CENTER_VERTICAL);
		            value.setText(context.getResources().getString(R.string.move_speed)+": "+LiveObject.LiveSzenes_LIST.get(1).speed+"%");
		            value.setPadding(0, 40, 0, 0);
		            final LinearLayout.LayoutParams rampParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		            		LinearLayout.LayoutParams.WRAP_CONTENT);
		            rampParams.gravity = Gravity.CENTER_HORIZONTAL;
		            value.setLayoutParams(rampParams);
		            leftContainerContainer.addView(value);
		        		
		    		final SeekBar seekbar = new SeekBar(context);
		    		seekbar.setProgress(LiveObject.LiveSzenes_LIST.get(1).speed);
		    		seekbar.setPadding(70, 20, 70, 50);		    			
		    			
	    			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		    		{			        
	    				public void onStopTrackingTouch(SeekBar seekBar)
		    			{
		    				//nothing to do
		    			}
		    			
		    			public void onStartTrackingTouch(SeekBar seekBar)
		    			{
		    				//nothing to do
		    			}
		    			
		    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		    			{	
		    				if(progress < 5)
		    				{
		    					seekBar.setProgress(5);
		    					progress = 5;
		    				}
		    				value.setText(context.getResources().getString(R.string.move_speed)+": "+Integer.toString(progress)+"%");
		    			}
		    		});
		    		leftContainerContainer.addView(seekbar);
		    		
		    		//continue creating dialog
		    		dialogContainer.addView(leftContainerContainer);
		    		builder.setView(dialogContainer);					
		    		
		    		builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id)
						{
							//set scene speed
		            		LiveObject.LiveSzenes_LIST.get(1).speed = seekbar.getProgress();
	            
		            		try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		            		
							try
							{								
								// LSS to box 0 for scene index 1 with the chosen speed.
								Bluetooth.mDataMDLP.setValue("<0,LSS,2,1,"+LiveObject.LiveSzenes_LIST.get(1).speed+">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							updateScreen();
						}
					});
					
					builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
					{
				        public void onClick(DialogInterface dialog, int id) 
				        {
				        	updateScreen();
				        }
				    });				
					
					builder.create().show();	
				}
				return true;
			}
		});
		
		// Adds a scene at the end of the list and records it at once. This is allowed only when
		// scenes 1 and 2 are both set, and never in demo mode.
		addKeyframeButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Demo mode shows an explanation instead of adding a scene.
				if(Bluetooth.demo_mode)
				{
					//demo mode not possible
					Utils.showDialogBox(Live.this, getResources().getString(R.string.keyframe_adding_demo), getResources().getString(R.string.keyframe_not_in_demo), false);					
				}
				else if(LiveObject.LiveSzenes_LIST.get(0).is_set && LiveObject.LiveSzenes_LIST.get(1).is_set)
				{	
					//both keyframes set, add a new scene
					nextKeyframeToSet = LiveObject.LiveSzenes_LIST.size();
					// nextKeyframeToSet is the size before the add, so it is the new scene's
					// index. With four scenes the new index is 4 and the new scene is named "Scene
					// 5".
					LiveObject.LiveSzenes_LIST.add(new LiveObject());	
					LiveObject.LiveSzenes_LIST.get(nextKeyframeToSet).description = "Scene " + (nextKeyframeToSet+1);
					setKeyframe(nextKeyframeToSet);
				}
				else
				{
					//first 2 keyframes not set
					Toast.makeText(context, R.string.keyframe_set_first_2, Toast.LENGTH_LONG).show();					
				}
			}
		});
		
		// Switches advanced mode on or off. The switch is refused while neither of the first two
		// scenes is set.
		keyframesAdvanced.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				//advanced view needs at least one of the first two keyframes set
				if(!LiveObject.LiveSzenes_LIST.get(0).is_set && !LiveObject.LiveSzenes_LIST.get(1).is_set)
				{				
					Toast.makeText(context, R.string.keyframe_set_keyframe_first, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Flips the mode; updateScreen then swaps the check icons for delete crosses
					// and adds or hides the position columns.
					if(showKeyframesAdvanced)
					{
						showKeyframesAdvanced = false;		
					}
					else
					{
						showKeyframesAdvanced = true;
					}
					
					updateScreen();
				}
			}
		});	
		
		// Appends an empty scene and has every motor record its position into it through
		// getMotorPositions. That method takes getCount()-1 as the new index, so it must run after
		// the add.
		addSzene.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(!Bluetooth.demo_mode)
				{
					// The new entry is expected at index getCount()-1; the next line reads it
					// there to name it.
					LiveObject.LiveSzenes_LIST.add(new LiveObject());	
					LiveObject.LiveSzenes_LIST.get(LiveObject.getCount()-1).description = "Scene "+LiveObject.getCount();				
					
					request_positions_live = true;
					// Same flag setup as setKeyframe, marking this as a request to record
					// positions.
					wait_for_finished_live = false;
					wait_for_position_live = false;
					wait_for_start_position_live = false;
					position_ready_count_live = 0;
					
					// Shows the cancelable progress dialog and starts the per-motor LPO requests.
					getMotorPositions();
				}
				else
				{
					//demo mode not possible
					Utils.showDialogBox(Live.this, getResources().getString(R.string.keyframe_adding_demo), getResources().getString(R.string.keyframe_not_in_demo), false);					
				}
			}
		});
		
		// After the user confirms, wipes every scene and its image file and rebuilds the two
		// default scenes. This is not available in demo mode.
		deleteSzenes.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(!Bluetooth.demo_mode)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.delete_all_scenes);
					builder.setCancelable(false);					
					builder.setTitle(R.string.warning_text);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
			
					builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							//delete all Szenes
							for(LiveObject szene_item : LiveObject.LiveSzenes_LIST)
							{
								// Positions are cleared before the list itself is cleared below.
								szene_item.positions.clear();
							}
							// Both timestamps are reset together, as in the start-new path.
							LiveObject.time_stamp = "00000000";	
							BoxObject.time_stamp_live = "00000000";
							
							//delete all images
							String path = context.getExternalFilesDir(null).toString() + "/PINE/Live/";
							
							// Image files are named by 0-based index, so each index that existed
							// before the wipe is tried. Indices with no file are skipped.
							for(int i = 0; i < LiveObject.LiveSzenes_LIST.size(); i++)
							{
								File file = new File(path, ""+i+".jpg");
								if(file.exists())
								{
									file.delete();
								}
							}
							
							LiveObject.LiveSzenes_LIST.clear();
							// From here on the list holds only the two rebuilt default scenes.
							LiveObject.setCount(0);
							// The two unset scenes of "start new", every motor at 0.
							for(int i = 1; i <= 2; i++)
							{
								LiveObject.LiveSzenes_LIST.add(new LiveObject());
								LiveObject.LiveSzenes_LIST.get(i - 1).description = "Scene " + i;
								for(Motor motor : MOTORS_MAP.values())
								{
									LiveObject.LiveSzenes_LIST.get(i - 1).positions.put(motor.getBoxNumber()+"."+motor.getMotorNumber(), 0.0);
								}
							}
							
							// Saving the two-scene state replaces live_num_szenes. Keys for higher
							// scene numbers stay in the file but are no longer read.
							saveSharedPrefs();
							updateScreen();
						}
					});
							
					builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					});
			
					builder.create().show();
				}
				else
				{
					Toast.makeText(Live.this, context.getResources().getString(R.string.demo_not_supported), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Returns from recording to setup mode. Outside demo mode it first queues MGP requests for
		// every motor, and it clears any scene in motion. Pressing it while already in setup does
		// nothing.
		setupMode.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				//set mode
				if(live_status == 1)
				{
					//recording
					if(!Bluetooth.demo_mode)
					{
						// Queues the position requests on a background thread; the mode switch
						// below happens without waiting for them.
						getCurrentPositionsAllMotors();
					}
					// Setting live_status to 0 makes updateScreen build the setup layout again.
					live_status = 0;
					moving_to_scene = 0;
					updateScreen();
				}				
			}
		});
		
		// Switches to recording mode, which needs scene 1 or 2 set. Outside demo mode it posts a
		// usage record and, behind a progress dialog, sends the scene count, the scene speeds and
		// the ease values. The mode flag and the redraw change at once.
		recordingMode.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				//set mode
				if(!LiveObject.LiveSzenes_LIST.get(0).is_set && !LiveObject.LiveSzenes_LIST.get(1).is_set)
				{				
					Toast.makeText(context, R.string.keyframe_set_keyframe_first, Toast.LENGTH_LONG).show();
				}
				else
				{
					if(!Bluetooth.demo_mode)
					{
						// Runs on AsyncTask's pool executor, so the HTTP post does not wait behind
						// the serial queue that the command thread below uses.
						AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
						{				
			                @Override
			                public void run()
			                {
			                	try
			                	{		                	
				            		//send count of Szenes as well as motors				            		
									String sc = Integer.toString(LiveObject.LiveSzenes_LIST.size());
									// Counts sent: motors known in MOTORS_MAP, and entries in the
									// scene list.
									String mc = Integer.toString(MOTORS_MAP.size());				            		
									
									String date_time = "";
									Calendar cal = Calendar.getInstance();						
									// Calendar months count from 0, hence the +1. No field is
									// zero-padded, so month 3 appears as "3", not "03", and the
									// time is built the same way.
									date_time = date_time.concat(Integer.toString(cal.get(Calendar.YEAR))+"_"+Integer.toString(cal.get(Calendar.MONTH)+1)+"_"+Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
									String time = "";
									time = time.concat(Integer.toString(cal.get(Calendar.HOUR_OF_DAY))+":"+Integer.toString(cal.get(Calendar.MINUTE))+":"+Integer.toString(cal.get(Calendar.SECOND)));
									
									String ml = "";
									
									for(int i = 1; i <= BOX_MAP.size(); i++)
									{
										// BOX_MAP is read by the keys "1" to "n". The separator is
										// appended after every address but the last, so boxes
										// A, B and C give "A/B/C".
										ml = ml.concat(BOX_MAP.get(Integer.toString(i)).getMacAddress());
										
										if(i < BOX_MAP.size())
										{
											ml = ml.concat("/");
										}
									}	
									
									// The record is "A", the date, the time, the box addresses
									// joined by "/", the motor count and the scene count, all
									// separated by commas and sent as the value query parameter.
									String app_data = "A,"+date_time+","+time+","+ml+","+mc+","+sc;
				            		
				            		//send usage data
									HttpClient client = new DefaultHttpClient();
									HttpPost post = new HttpPost("https://www.tracking.example/data/app/LiveTracking.php?value=" + app_data);
			                       
			                       try
			                       {
			                           // Any failure, including a network error, is caught below
			                           // and only printed.
			                           client.execute(post);
			                       }
			                       finally
			                       {
			                           // Shuts the client's connections in finally, so each call
			                           // builds and closes its own client.
			                           client.getConnectionManager().shutdown();
			                       }
								}
								catch (Exception e) 
								{
									e.printStackTrace();
								}
			                }
			            });
						
						// Shows a custom progress layout on a transparent background.
						progress = new ProgressDialog(context);
			    		progress.show();
			    	    progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			    	    progress.setContentView(R.layout.progressdialog);
			    		// Cancelable, so the user can close it while the background commands keep
			    		// going.
			    		progress.setCancelable(true);		    
			    		
			    		// Runs on AsyncTask's default serial executor.
			    		// getCurrentPositionsAllMotors only queues a further task there, so its
			    		// MGP requests start after this runnable ends, once the LNP, LSS and LRP
			    		// writes are sent.
			    		AsyncTask.execute(new Runnable()
						{				
			                @Override
			                public void run()
			                {
							//get current position of all motors
			                	getCurrentPositionsAllMotors();						
							
			                	//send out speed values of all keyframes to motors
			                	sendSceneSpeeds();
							
			                	//send ease in/ease out of motors
			                	sendMotorEase();	
			                	
			                	// The playback state is reset only after the writes finish, so no
			                	// scene is counted as reached or in motion.
			                	moving_to_scene = 0;
			                	is_at_scene = 0;
			                	
			                	// Closes the dialog from the background thread once sendMotorEase
			                	// returns.
			                	progress.dismiss();
			                }
			            });		    		
					}
					
					// Set before the background work ends, so the grid appears right away.
					live_status = 1;
					updateScreen();
				}
			}
		});
		
		// Dialog for the grid: 1 to 5 columns and an image compression value from 0 to 10. Set
		// stores both in LiveObject and works out currentColumns the same way updateScreen does.
		gridMatrixSizeButton.setOnClickListener(new OnClickListener() 
		{	
			public void onClick(View v) 
			{
				//open dialog to set grid max columns and compression
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(R.string.grid_options);
			
				LinearLayout motorSettings = new LinearLayout(context);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.setMargins(Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
				motorSettings.setOrientation(LinearLayout.VERTICAL);
				motorSettings.setLayoutParams(params);
				
				//set layout for TextView, seekbars and spacing		
				final TextView position = new TextView(context);
				position.setTextSize(20);
				position.setGravity(Gravity.CENTER_VERTICAL);
				position.setText(R.string.max_columns);
				position.setPadding(0, 40, 0, 0);
				final LinearLayout.LayoutParams rampParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			    		LinearLayout.LayoutParams.WRAP_CONTENT);
			    rampParams.gravity = Gravity.CENTER_HORIZONTAL;
			    position.setLayoutParams(rampParams);
				motorSettings.addView(position);
				
				//add column number picker
				final NumberPicker nomPicker1 = new NumberPicker(context);
				// The picker allows 1 to 5 columns.
				nomPicker1.setMaxValue(5);
			    nomPicker1.setMinValue(1);
			    nomPicker1.setValue(maxColumns);
			    nomPicker1.setLayoutParams(rampParams);		   
			    motorSettings.addView(nomPicker1);			    
			    
			    final SeekBar seekbar_compression = new SeekBar(context);
	    		// The progress is set before the max drops from 100 to 10. SeekBar clamps a stored
	    		// value above 10 down to 10 when setMax runs.
	    		seekbar_compression.setProgress(imageCompression);
	    		// The label adds "%" to the raw 0 to 10 value.
	    		seekbar_compression.setMax(10);
	    		seekbar_compression.setPadding(70, 30, 70, 50);		    			
	    			
	    		final TextView text_compression = new TextView(context);
	    		text_compression.setTextSize(20);
	    		text_compression.setGravity(Gravity.CENTER_VERTICAL);
	    		text_compression.setText(getResources().getString(R.string.image_compression)+": "+imageCompression+"%");
	    		text_compression.setPadding(0, 40, 0, 0);
	    		text_compression.setLayoutParams(rampParams);
	    		
	    		seekbar_compression.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	    		{			        
    				public void onStopTrackingTouch(SeekBar seekBar)
	    			{
	    				//nothing to do
	    			}
	    			
	    			public void onStartTrackingTouch(SeekBar seekBar)
	    			{
	    				//nothing to do
	    			}
	    			
	    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	    			{		
	    				text_compression.setText(getResources().getString(R.string.image_compression)+": "+progress+"%");
	    			}
	    		});	    		
	    		
	    		motorSettings.addView(text_compression);
	    		motorSettings.addView(seekbar_compression);
				builder.setView(motorSettings);
				
				builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id)
					{
						//update values
						maxColumns = nomPicker1.getValue();
						// currentColumns is the scene count capped at maxColumns: 7 scenes with a
						// maximum of 3 give 3 columns, and 2 scenes with a maximum of 5 give 2.
						// The checks below then drop 2 to 1 when only scene 1 is set, and to 0
						// when neither is set.
						imageCompression = seekbar_compression.getProgress();		
						
						//column count limited by max columns
						currentColumns = LiveObject.LiveSzenes_LIST.size() > maxColumns ? maxColumns : LiveObject.LiveSzenes_LIST.size();
						
						//check exceptions
						if(currentColumns == 2 && !LiveObject.LiveSzenes_LIST.get(1).is_set && LiveObject.LiveSzenes_LIST.get(0).is_set)
						{
							//only first scene set
							currentColumns = 1;
						}
						
						// updateScreen works out currentColumns again in recording mode; this
						// result matters only until that redraw.
						if(currentColumns == 2 && !LiveObject.LiveSzenes_LIST.get(1).is_set && !LiveObject.LiveSzenes_LIST.get(0).is_set)
						{
							//no scenes set
							currentColumns = 0;
						}
						
						updateScreen();
					}
				});				
			
				builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
				{
			        public void onClick(DialogInterface dialog, int id) 
			        {	                
			        	updateScreen();
			        }
			    });

				builder.create().show();
			}
		});
		
		// Shows or hides the control panel; updateScreen applies the choice.
		live_hide_controls.setOnClickListener(new OnClickListener() 
		{	
			public void onClick(View v) 
			{
				// Flips the static hide_controls flag in LiveObject, so the choice outlasts a
				// single redraw.
				if(hide_controls)
				{
					hide_controls = false;
				}
				else
				{
					hide_controls = true;
				}
				updateScreen();
			}
		});
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            // Grid cell p plays scene p+1. Tapping the scene already in motion stops all motors
            // and re-reads their positions. Tapping the scene already reached does nothing.
            // Tapping any other cell sends LGP for it and marks that cell.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
               	
              	//set requested position of selected keyframe
               	int keyframe = position + 1;
               	
               	//check if already moving to scene
               	//halt motion
               	//set position as current position
               	//allow move to another scene from here
               	//update everything
               	if(keyframe == moving_to_scene)
               	{
               		//set position as rest position (current)
               		is_at_scene = 0;
               		// Both numbers are zeroed, so getSceneMovementTime starts from the motors'
               		// current positions next time.
               		moving_to_scene = 0;
               		
               		// Stops LiveObject's one-second timer before the motors are stopped.
               		stop1sTimer();
               		
               		//stop movement
               		try
    				{
    					// 400 ms pause on the main thread before the stop command.
    					Thread.sleep(400);
    				}
    				catch (InterruptedException e1)
    				{
    					e1.printStackTrace();
    				}
    				try
    				{
    					// MEC sent to box 0, motor 0; the jog sliders below send the same command
    					// to a single motor.
    					Bluetooth.mDataMDLP.setValue("<0,MEC,2,0,300>\r\n");
    					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
    				}
    				catch (Exception e)
    				{
    					e.printStackTrace();
    				}
               		
               		//set rest positions as current
               		getCurrentPositionsAllMotors();
               		
               		// Runs right after the position requests are queued, before their replies come
               		// in.
               		updateScreen();
               	}
               	else if(is_at_scene == keyframe)
               	{
               		//do nothing	               		
               	}
               	else
               	{
               		//not at requested scene yet
					//mark scene as moving
					TextView gridItem = (TextView) v.findViewById(R.id.grid_item_number);
					// Only this cell's number is recolored; the updateScreen call below then
					// creates a new grid adapter.
					gridItem.setTextColor(Color.parseColor("#FFFF8C00"));
					moving_to_scene = keyframe;	 
					is_at_scene = 0;
					
					//sleep for 250ms
					try {
						// 250 ms pause on the main thread before the write.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					//write to Bluetooth LGP command
					try
					{
						// LGP carries the 1-based scene number and that scene's speed. Tapping the
						// third cell of a scene at speed 60 sends <0,LGP,2,3,60>.
						Bluetooth.mDataMDLP.setValue("<0,LGP,2,"+moving_to_scene+","+LiveObject.LiveSzenes_LIST.get(moving_to_scene-1).speed+">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);					
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}				
					
					//set flag so data gets received
					Bluetooth.data_received_final = "";
					// The reply buffers are emptied after the command is written.
					Bluetooth.data_received = "";
					Bluetooth.data_received_last = "";
					// wait_for_scene_reached is raised and the two position-request flags are
					// lowered.
					wait_for_scene_reached = true;
					
					wait_for_position_live = false;
					request_positions_live = false;
	            	
	            	updateScreen();
               }
            }
        });
		
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
            // Edit dialog for scene position+1: a description field, a speed slider, and buttons
            // to pick an image from the gallery, take one with the camera, or delete it. Set sends
            // LSS and stores the description.
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) 
            { 
            	// Keeps the soft keyboard from opening on its own when the dialog's text field
            	// appears.
            	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //hide keyboard
            	
            	//open dialog with options
        		//description, speed of this scene, and change image
        		//description at top in text box, slider below for speed
        		
            	position_temp_grid = position;
            	// position_temp_grid is static and is read later by the image callbacks and
            	// onActivityResult, so a later long click on another cell changes which file they
            	// use.
            	grid_view_long_clicked = position_temp_grid + 1;
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);					
				builder.setTitle("Scene #"+(position_temp_grid + 1));
				
				final LinearLayout dialogContainer = new LinearLayout(context);
				final LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				dialogParams.gravity = Gravity.CENTER;
	    		dialogParams.setMargins(Utils.pxFromDp(context, 8),Utils.pxFromDp(context, 16),Utils.pxFromDp(context, 8),Utils.pxFromDp(context, 16));
	    		dialogContainer.setOrientation(LinearLayout.VERTICAL);
	    		dialogContainer.setLayoutParams(dialogParams);
	    		
	    		final TextView editDescriptionLabel = new TextView(context);
	    		editDescriptionLabel.setTextSize(20);
	    		editDescriptionLabel.setGravity(Gravity.CENTER_VERTICAL);
	    		editDescriptionLabel.setText(R.string.description_text);
	    		editDescriptionLabel.setPadding(0, 40, 0, 0);
	    		final LinearLayout.LayoutParams rampParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    		rampParams1.gravity = Gravity.CENTER_HORIZONTAL;
	    		rampParams1.setMargins(Utils.pxFromDp(context, 8),Utils.pxFromDp(context, 8),Utils.pxFromDp(context, 8),Utils.pxFromDp(context, 8));
	    		editDescriptionLabel.setLayoutParams(rampParams1);
	    		dialogContainer.addView(editDescriptionLabel);			
				
				final EditText editDescription = new EditText(context);
				editDescription.setTextSize(20);
				editDescription.setGravity(Gravity.CENTER_VERTICAL);
				editDescription.setHint(R.string.description_text);
				editDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_NORMAL);
				// Starts from the stored description, so pressing Set without editing keeps it.
				editDescription.setText(LiveObject.LiveSzenes_LIST.get(position_temp_grid).description);
				// rampParams1 is a single shared object, so this gravity change applies to every
				// view that uses it, the label included.
				rampParams1.gravity = Gravity.CENTER;
				
				editDescription.setLayoutParams(rampParams1);
				dialogContainer.addView(editDescription);	
				
				// Hides the keyboard while the dialog is being built.
				Utils.hideKeyboard(context);
				builder.setView(dialogContainer);					
				
				final TextView value = new TextView(context);
		        value.setTextSize(20);
		        value.setGravity(Gravity.CENTER_VERTICAL);
		        value.setText(context.getResources().getString(R.string.move_speed)+": "+LiveObject.LiveSzenes_LIST.get(position_temp_grid).speed+"%");
		        value.setPadding(0, 40, 0, 0);
		        final LinearLayout.LayoutParams rampParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		        		LinearLayout.LayoutParams.WRAP_CONTENT);
		        rampParams.gravity = Gravity.CENTER_HORIZONTAL;
		        value.setLayoutParams(rampParams);
		        dialogContainer.addView(value);
		        
		        //add seekbar
				final SeekBar seekbar = new SeekBar(context);
				seekbar.setProgress(LiveObject.LiveSzenes_LIST.get(position_temp_grid).speed);
				seekbar.setPadding(70, 20, 70, 0);
				
				seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		    	{			        
					public void onStopTrackingTouch(SeekBar seekBar)
		    		{
		    			//nothing to do
		    		}
		    			
		    		public void onStartTrackingTouch(SeekBar seekBar)
		    		{
		    			//nothing to do
		    		}
		    			
		    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		    		{		
		    			// Keeps the speed at 5% or more, as in the other speed dialogs.
		    			if(progress < 5)
		    			{
		    				seekBar.setProgress(5);
		    				progress = 5;
		    			}
		    			value.setText(context.getResources().getString(R.string.move_speed)+": "+Integer.toString(progress)+"%");
		    		}
		    	});				
	    		
				dialogContainer.addView(seekbar);
				builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id)
					{		//set scene speed
						// The speed is stored before the description check, so an empty
						// description still saves and sends the new speed.
						LiveObject.LiveSzenes_LIST.get(position_temp_grid).speed = seekbar.getProgress();
	            
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						//write to Bluetooth LSS command
						try
						{
							// The index sent is the 0-based position_temp_grid, for example
							// <0,LSS,2,2,40> for the third cell at 40%.
							Bluetooth.mDataMDLP.setValue("<0,LSS,2,"+position_temp_grid+","+LiveObject.LiveSzenes_LIST.get(position_temp_grid).speed+">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);					
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}						
						
						//save description
						if(!editDescription.getText().toString().equals(""))
						{
							// Only a non-empty text replaces the description. An empty field keeps
							// the old one and shows the toast below.
							LiveObject.LiveSzenes_LIST.get(position_temp_grid).description = editDescription.getText().toString();						
						}
						else
						{
							Toast.makeText(context, R.string.enter_description_text, Toast.LENGTH_LONG).show();
						}
						Utils.hideKeyboard(context);
						updateScreen();
					}
				});
				
				final TextView buttonTitle = new TextView(context);
                buttonTitle.setTextSize(20);
                buttonTitle.setGravity(Gravity.CENTER);                                    
	    		buttonTitle.setText(R.string.pictures_text_3);
	    		buttonTitle.setPadding(0, 30, 0, 0);
	    		rampParams1.gravity = Gravity.CENTER;
		    	dialogContainer.addView(buttonTitle);
	            
	            final LinearLayout buttonContainer = new LinearLayout(context);
	    		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
	    		buttonContainer.setLayoutParams(rampParams1);
	    		buttonContainer.setGravity(Gravity.CENTER_VERTICAL);
	    		
	    		ImageView gallery = new ImageView(context);
	    		gallery.setImageResource(android.R.drawable.ic_menu_gallery);		
				gallery.setLayoutParams(rampParams1);						
				gallery.setBackgroundResource(R.drawable.button_setting);
				buttonContainer.addView(gallery);
				
				// Opens a chooser for any image. The picked image returns to onActivityResult with
				// SELECT_PICTURE and is stored as <index>.jpg under PINE/Live; the FileProvider
				// URI is sent as EXTRA_OUTPUT as well.
				gallery.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						String path = context.getExternalFilesDir(null) + "/PINE/Live/";
						
						File dir = new File(path, ""+position_temp_grid+".jpg");
	                    // FileProvider authority "com.zalvizo.pinemotion.provider"; the file must
	                    // lie under a path that provider exposes.
	                    Uri bitmapUri = FileProvider.getUriForFile(context, "com.zalvizo.pinemotion.provider", dir);
						
						intent.putExtra(MediaStore.EXTRA_OUTPUT, bitmapUri);
						startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
					}
				});
				
				ImageView capture = new ImageView(context);
				capture.setImageResource(android.R.drawable.ic_menu_camera); 
				capture.setLayoutParams(rampParams1);
				capture.setBackgroundResource(R.drawable.button_setting);
				buttonContainer.addView(capture);
				
				// Removes the old image and its cache entry, then starts the camera with
				// EXTRA_OUTPUT pointing at the same file, so the camera app writes the new picture
				// straight to <index>.jpg.
				capture.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						//clear old image path
						String path = context.getExternalFilesDir(null) + "/PINE/Live/";
						
						File file = new File(path, ""+position_temp_grid+".jpg");
						if(file.exists())
						{
							file.delete();
						}
						
						// Picasso keeps images in memory by path. Invalidating the path makes the
						// grid load the new file instead of the cached one.
						Picasso.with(context).invalidate(file);
						
						Uri bitmapUri = FileProvider.getUriForFile(context, "com.zalvizo.pinemotion.provider", file);
						
						final Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, bitmapUri);
		                // onActivityResult treats a RESULT_OK for this request as a saved image
		                // and only redraws.
		                startActivityForResult(takePicture, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
					}
				});
				
				ImageView delete = new ImageView(context);
				delete.setImageResource(android.R.drawable.ic_delete);
				delete.setLayoutParams(rampParams1);
				delete.setBackgroundResource(R.drawable.button_setting);	
				buttonContainer.addView(delete);
				
				delete.setOnClickListener(new View.OnClickListener() 
				{
					// Deletes <index>.jpg and clears its Picasso cache entry. The toast is shown
					// whether or not a file was there.
					public void onClick(View v)
					{
						//delete files
						String path = context.getExternalFilesDir(null) + "/PINE/Live/";
						
						File file = new File(path, ""+position_temp_grid+".jpg");
						// delete() returns false when there is no file, and that result is not
						// checked.
						file.delete();		                
		                Picasso.with(context).invalidate(file);
		                
		                //notify file deleted
		                Toast.makeText(context, R.string.image_deleted, Toast.LENGTH_LONG).show();
					}
				});
				
				dialogContainer.addView(buttonContainer);									
    			
				// Cancel discards the speed and description changes, but image changes have
				// already been made.
				builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
				{
			        public void onClick(DialogInterface dialog, int id) 
			        {	                
			        }
			    });				
				
				builder.create().show();					
            	
            	return true;
            }
        });	
		
		// The first redraw, which also saves the state built above.
		updateScreen();
	}
	
	//set keyframe MDLP commands
	static void setKeyframe(final int keyframe)
	{
		//request positions of all motors to send keyframe
		request_positions_live = true;
		// setKeyframe records the scene at index keyframe. On a background thread, each motor of
		// MOTORS_MAP gets an LPO command for that index, with 300 ms before each. This method
		// never closes the progress dialog itself; only its Cancel button does.
		wait_for_finished_live = false;
		wait_for_position_live = false;
		wait_for_start_position_live = false;
		position_ready_count_live = 0;
		
		progress = new ProgressDialog(context);
		progress.setTitle(R.string.keyframe_setting);
		progress.setMessage(context.getResources().getString(R.string.keyframe_wait));
		// Not cancelable by back or outside touch, only by the Cancel button.
		progress.setCancelable(false);
		progress.setButton(Dialog.BUTTON_NEGATIVE,
				context.getResources().getString(R.string.cancel_text),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{	            		
						// For an index above 1 whose scene is not set yet, cancelling removes the last scene in the list
						// after 200 ms. The first two scenes are never removed here.
						if(keyframe > 1 && !LiveObject.LiveSzenes_LIST.get(keyframe).is_set)
						{
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							try
							{
								// getCount()-1 is the newest scene, which is keyframe itself when
								// the call came from the add button.
								LiveObject.LiveSzenes_LIST.remove(LiveObject.getCount()-1);
								LiveObject.setCount(LiveObject.getCount()-1);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						dialog.dismiss();
					}
				});
		// Shown on the calling thread before the background loop starts.
		progress.show();
    	
		// Queued on AsyncTask's serial executor, so it runs after any earlier task still waiting
		// there.
		AsyncTask.execute(new Runnable()
		{				
            @Override
            public void run()
            {
            	// Motors are looked up by the keys "1" up to the map size, so the keys have to be
            	// consecutive from 1; a missing key gives a null motor here.
            	for(int i = 1; i <= MOTORS_MAP.size(); i++)
        		{
        			//for each motor, send the set keyframe command
        			Motor motor = MOTORS_MAP.get(Integer.toString(i));
        			
        			// The flag is raised again and the buffers cleared before every motor, not
        			// just once before the loop.
        			request_positions_live = true;
        			
        			Bluetooth.data_received = "";
        			Bluetooth.data_received_final = "";
        			Bluetooth.data_received_last = "";
        			
        			try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	
                	//send set keyframe command
                	try
					{
						// Field order is box, LPO, 2, motor number, scene index. Recording index 2
						// for motor 1 on box 1 sends <1,LPO,2,1,2>.
						Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",LPO,2,"+motor.getMotorNumber()+","+keyframe+">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
        		}
            }
        });
	}
	
	//get timestamp
	public static void getTimeStamp()
	{
		// After 500 ms on a background thread, clears the reply buffers, sets
		// live_timeStamp_request and sends LGZ to box 1. The reply is not handled here.
		AsyncTask.execute(new Runnable()
		{				
            @Override
            public void run()
            {
            	//sleep for 500ms
            	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	
            	Bluetooth.data_received = "";
    			Bluetooth.data_received_final = "";
    			wait_for_position_live = false;
    			// Set after the buffers are emptied and before the write.
    			live_timeStamp_request = true;
            	
            	try {
					// LGZ goes only to box 1.
					Bluetooth.mDataMDLP.setValue("<1,LGZ,1>\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });		
	}
	
	//returns of camera intent and gallery image selection
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {	        
        // Camera results are already in the target file, which EXTRA_OUTPUT named, so only a toast
        // and a redraw are needed. Gallery results are decoded, shrunk and re-encoded here.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) 
        {
        	Toast.makeText(context, R.string.image_saved, Toast.LENGTH_LONG).show();
        	updateScreen();
        }
        
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) 
        {
           	// The content URI of the picked image.
           	Uri selectedImagePath = data.getData();          	
            Bitmap bitmap = null;
            
			try {
				// A failed decode leaves bitmap null. The save step below runs inside its own try,
				// so that failure is only printed.
				bitmap = getThumbnail(selectedImagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            // Creates the PINE/Live folder on first use, since FileOutputStream does not create
            // parent folders.
            File dir = new File(context.getExternalFilesDir(null) + "/PINE/Live/");
        	//check if directory exists, if not create it
        	if(!dir.exists())
            {
            	(new File(context.getExternalFilesDir(null) + "/PINE/Live/")).mkdirs();
            }
        	
			// Named by position_temp_grid, the index set by the long click that opened the picker.
			File file = new File(new File(context.getExternalFilesDir(null) + "/PINE/Live/"), ""+position_temp_grid+".jpg");
			
			//delete old file if exist
			if(file.exists())
			{
				// Removes any earlier image first; the stream below would replace it anyway.
				file.delete();
			}
			
			//save bitmap				
			try
            {
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					// Always JPEG at quality 80, whatever imageCompression holds.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.flush();
				}
				finally
				{
					out.close();
				}
			}
            catch (Exception e)
            {
				e.printStackTrace();
			}   
            
            //notify file saved
            Picasso.with(context).invalidate(file);
            // The cache entry was cleared just before, so the redraw loads the new file.
            Toast.makeText(context, R.string.image_saved, Toast.LENGTH_LONG).show();
			updateScreen();
        }
    }
	
	/**
	 * Decodes the image at uri in two passes. The first reads only the size. The second decodes
	 * with a power-of-two inSampleSize worked out from the longer side divided by 500. A 4000×3000
	 * picture gives ratio 8 and sample 8, so about 500×375 pixels. It returns null when the size
	 * cannot be read.
	 */
	public static Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException
	{
		InputStream input = context.getContentResolver().openInputStream(uri);

	    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
	    onlyBoundsOptions.inJustDecodeBounds = true;
	    onlyBoundsOptions.inDither = true;//optional
	    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
	    // With inJustDecodeBounds set, no pixels are decoded and only outWidth and outHeight are
	    // filled. The stream is used up, so a second one is opened below.
	    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
	    input.close();
	    // Width or height of -1 means the content was not a readable image.
	    if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) 
	    {
	    	return null;
	    }

	    int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

	    // Integer division, so 1400/500 gives 2, not 2.8. Any side up to 500 keeps ratio 1.0.
	    double ratio = (originalSize > 500) ? (originalSize / 500) : 1.0;

	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    // The decoder shrinks each side by this factor: 2 halves the width and height.
	    bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
	    bitmapOptions.inDither = true;//optional
	    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
	    input = context.getContentResolver().openInputStream(uri);
	    Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
	    input.close();
	    return bitmap;
	}

	/**
	 * Rounds the ratio down to the nearest power of two: 6.0 gives 4 and 8.0 gives 8. Ratios below
	 * 1 floor to 0, and 0 is turned into 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio)
	{
	    int k = Integer.highestOneBit((int)Math.floor(ratio));
	    if(k==0) return 1;
	    else return k;
	}  
	
	/**
	 * Copies the file at the URI's path into <position_temp_grid>.jpg in 1 KB blocks. The path is
	 * used as a plain file path, so only file URIs can be read this way.
	 */
	void savefile(Uri sourceuri)
	{		
		String sourceFilename= sourceuri.getPath();
		String destinationFilename = context.getExternalFilesDir(null)+"/PINE/Live/"+position_temp_grid+".jpg";
		
		File sourceFile= new File(sourceFilename);
		File destinationFile= new File(destinationFilename);
		
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		
		
		try
		{	
			bufferedInputStream=new BufferedInputStream(new FileInputStream(sourceFilename));
			// false means the target is overwritten, not appended to.
			bufferedOutputStream=new BufferedOutputStream(new FileOutputStream(destinationFilename, false));
		 
			byte[] buf=new byte[1024];
			int len;
			while((len = bufferedInputStream.read(buf)) != -1)
			{
				bufferedOutputStream.write(buf, 0, len);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Both streams are closed in finally even when the copy fails. A failure closing
				// the input skips closing the output.
				if(bufferedInputStream!=null) bufferedInputStream.close();
				if(bufferedOutputStream!=null) bufferedOutputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Estimates the time to reach scene sceneNumber (1-based). It finds the slowest motor's time
	 * from Utils.getMotorMoveTime, scales it by 100 over the scene speed, truncates it, and never
	 * returns less than 3. A slowest time of 6 at speed 50 gives 12; 4 at speed 60 gives 6.66, so
	 * 6. Any failure while reading positions returns 3.0.
	 */
	public static double getSceneMovementTime(int sceneNumber) {

		int move_time = 0;				
		
		// Logs the starting scene (0 when none) and the target.
		Log.i("LIVE", "Is at scene: " + is_at_scene + ", Moving to: "+sceneNumber);

		//check if already at a scene
		if(is_at_scene == 0)
		{
			//move from current to scene

			//calc move time of motors
			for(Map.Entry<String,Motor> entry : MOTORS_MAP.entrySet())						
			{
				Motor motor = entry.getValue();		

				double range = 0;
				
				try {
					// With no scene reached, the distance is measured from each motor's current
					// position. A missing stored position unboxes null, throws, and the method
					// returns 3.0.
					range = LiveObject.LiveSzenes_LIST.get(sceneNumber - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber()) - motor.getCurrentPosition();
				} catch (Exception e) {
					e.printStackTrace();
					return 3.0;
				}
				
				Log.i("LIVE", "Range: " + range);
				
				int motorRampInsTemp = motor.getLiveEaseIn();
				int motorRampOutsTemp = motor.getLiveEaseOut();
				
				// Only the distance counts, not its direction. Each motor uses its live ease in
				// and out and the maximum speed from MotorObject, and the result is cut to an int.
				int motor_move_time = (int) Utils.getMotorMoveTime(Math.abs(range), MotorObject.getMaxMotorSpeed(motor), motorRampInsTemp, motorRampOutsTemp);
				
				// Keeps the largest time, because the move is done only when the slowest motor
				// arrives.
				if(motor_move_time > move_time)
				{
					move_time = motor_move_time;
				}
			}								
		}
		else
		{
			//move from scene to scene
			//calc move time of motors
			for(Map.Entry<String,Motor> entry : MOTORS_MAP.entrySet())						
			{
				Motor motor = entry.getValue();					
				
				double range = 0;
				
				try {
				
					// When is_at_scene is past the end of the list, range stays 0 and that motor
					// adds no time.
					if(is_at_scene <= LiveObject.LiveSzenes_LIST.size())
					{
						range = LiveObject.LiveSzenes_LIST.get(sceneNumber - 1).positions.get(motor.getBoxNumber()+"."+motor.getMotorNumber()) - 
								LiveObject.LiveSzenes_LIST.get(is_at_scene - 1).positions.get(motor.getBoxNumber()+"."+motor.getMotorNumber());
					}
							
				} catch (Exception e) {
					e.printStackTrace();
					return 3.0;
				}					

				Log.i("LIVE", "Range : " + range);
				
				int motorRampInsTemp = motor.getLiveEaseIn();
				int motorRampOutsTemp = motor.getLiveEaseOut();
				
				int motor_move_time = (int) Utils.getMotorMoveTime(Math.abs(range), MotorObject.getMaxMotorSpeed(motor), motorRampInsTemp, motorRampOutsTemp);
				
				if(motor_move_time > move_time)
				{
					move_time = motor_move_time;
				}
			}								
		}

		Log.i("LIVE", "Time: " + move_time);

		// A speed of 100 keeps the time and 50 doubles it. The (int) cast drops the fraction
		// before the floor check.
		double total_move_time = (int) ((move_time*100.0)/LiveObject.LiveSzenes_LIST.get(sceneNumber - 1).speed);

		// Floor of 3, so short or zero moves still report 3.
		if(total_move_time < 3)
		{
			total_move_time = 3;
		}
		
		// Cast to int again, so the returned double never has a fraction.
		return (int) total_move_time;
	}
	
	/**
	 * Writes all live state through the shared editor and commits at once. Per-motor keys begin
	 * with getBoxMac() and the motor number; per-scene keys use 1-based numbers, so index 2 is
	 * saved under live_speed_3. Keys of scenes past the current count are not removed;
	 * live_num_szenes limits what loadSharedPrefs reads back.
	 */
	public static void saveSharedPrefs() {
		
		//store motor positions
    	for(Map.Entry<String,Motor> entry : MOTORS_MAP.entrySet())
    	{		
			Motor mot = entry.getValue();
			
			// Ease values are saved per motor, not per scene.
			editor.putInt(mot.getBoxMac()+"_"+mot.getMotorNumber()+"_live_rampin",mot.getLiveEaseIn());
			editor.putInt(mot.getBoxMac()+"_"+mot.getMotorNumber()+"_live_rampout",mot.getLiveEaseOut());		
			
			// A scene without an entry for this motor leaves its stored key as it is.
			for(int i = 0; i < LiveObject.LiveSzenes_LIST.size(); i++)	
			{
				//save each motor position
				Double var = LiveObject.LiveSzenes_LIST.get(i).positions.get(mot.getBoxNumber()+"."+mot.getMotorNumber());					
				// A scene with no entry for this motor leaves its old stored key untouched.
				if(var != null)
				{
					editor.putString(mot.getBoxMac()+"_"+mot.getMotorNumber()+"_live_pos_"+(i+1), Double.toString(var));
				}
			}			
		}
    	
    	//store speed, description, image and set state of each scene
    	for(int i = 0; i < LiveObject.LiveSzenes_LIST.size(); i++)	
		{
    		// The index i+1 matches the key names loadSharedPrefs reads, live_speed_1 for the
    		// first scene.
    		editor.putInt("live_speed_"+(i+1), LiveObject.LiveSzenes_LIST.get(i).speed); 
    		editor.putString("live_description_"+(i+1), LiveObject.LiveSzenes_LIST.get(i).description);
    		editor.putString("live_image_"+(i+1), LiveObject.LiveSzenes_LIST.get(i).image);
    		editor.putInt("live_keyframe_set_"+(i+1), LiveObject.LiveSzenes_LIST.get(i).is_set? 1 : 0);
		}				
    	
    	//store Szene count
		editor.putInt("live_num_szenes", LiveObject.LiveSzenes_LIST.size());
		
		//store timestamp
		editor.putString("live_timestamp", LiveObject.time_stamp);
		        		
		// commit writes to disk on the calling thread before returning. updateScreen calls this
		// method, so each redraw on the main thread includes a disk write.
		editor.commit();
	}
	
	/**
	 * Rebuilds the scene list from preferences, but only while getCount() is 0, so it never
	 * doubles or replaces scenes in memory. Missing keys fall back to defaults: "Scene n", no
	 * image, speed 60, unset, ease 20 in and out, and position 0.
	 */
	public static void loadSharedPrefs() {
		
		if(LiveObject.getCount() == 0)
		{
		    // 0 when nothing has been saved yet.
		    int Szene_count = sharedPref.getInt("live_num_szenes", 0);
		    
		    //prevent from showing grid view with 0 items, set properties etc
		    if(Szene_count < 2)
		    {
		    	// At least two scenes are always created, because the UI reads indices 0 and 1
		    	// directly.
		    	Szene_count = 2;
		    }
		    
		    //create positions based on known Szene count
		    for(int i = 0; i < Szene_count; i++)
		    {
		    	// Appends to the list as it is; the getCount() check above is what prevents
		    	// duplicates.
		    	LiveObject.LiveSzenes_LIST.add(new LiveObject());
		    }            
		    
			//load description, image, speed and set state of each scene
	    	for(int i = 0; i < Szene_count; i++)	
			{
	    		// Keys are 1-based: index 0 reads live_description_1, and a missing key gives
	    		// "Scene 1".
	    		LiveObject.LiveSzenes_LIST.get(i).description = sharedPref.getString("live_description_"+(i+1), "Scene "+(i+1));
	    		LiveObject.LiveSzenes_LIST.get(i).image = sharedPref.getString("live_image_"+(i+1), "");	
	    		LiveObject.LiveSzenes_LIST.get(i).speed = sharedPref.getInt("live_speed_"+(i+1), 60); 	
	    		LiveObject.LiveSzenes_LIST.get(i).is_set = sharedPref.getInt("live_keyframe_set_"+(i+1), 0) == 1? true : false; 				
			}			
	    	
	    	for(Map.Entry<String,Motor> entry : MOTORS_MAP.entrySet())
	    	{		
				Motor motor = entry.getValue();
			
				// Ease values are keyed by getBoxMac(), so they follow the box they belong to, not
				// its number in BOX_MAP.
				motor.setLiveEaseIn(sharedPref.getInt(motor.getBoxMac()+"_"+motor.getMotorNumber()+"_live_rampin", 20));
				motor.setLiveEaseOut(sharedPref.getInt(motor.getBoxMac()+"_"+motor.getMotorNumber()+"_live_rampout", 20));	
				
				// Every known motor gets a position in every scene, 0 when none was stored, so
				// later lookups find an entry for each motor. Motors added after loading have no
				// entries.
				for(int i = 0; i < Szene_count; i++)	
				{
					//load each motor position
					LiveObject.LiveSzenes_LIST.get(i).positions.put(motor.getBoxNumber()+"."+motor.getMotorNumber(), Double.valueOf(sharedPref.getString(motor.getBoxMac()+"_"+motor.getMotorNumber()+"_live_pos_"+(i+1), "0")));	
				}			
			}
			
	    	// Timestamp string stored by saveSharedPrefs.
	    	LiveObject.time_stamp = sharedPref.getString("live_timestamp", "00000000");
		}
	}
	
	/**
	 * On a background thread, sends MGP to each motor in turn with 300 ms before each. Before each
	 * write it empties the reply buffers and sets wait_for_position_live with the other request
	 * flags lowered. It ends by dismissing Homescreen.progress, so that dialog has to exist when
	 * this runs.
	 */
	public static void getCurrentPositionsAllMotors()
	{
		AsyncTask.execute(new Runnable()
		{				
            @Override
            public void run()
            {
           		//request each motor's current position
            	for(Map.Entry<String,Motor> entry : MOTORS_MAP.entrySet())
				{
            		Motor mot = entry.getValue();
            		
            		//sleep for 300ms
    				try {
    					// One 300 ms pause per motor, so six motors take about 1.8 s.
    					Thread.sleep(300);
    				} catch (InterruptedException e1) {
    					e1.printStackTrace();
    				}
					
    				Bluetooth.data_received = "";
            		Bluetooth.data_received_final = "";
            		// Set again before every request.
            		wait_for_position_live = true;
                	request_positions_live = false;
                	wait_for_finished_live = false;
                	wait_for_start_position_live = false;
                	position_ready_count_live = 0;
                	
            		try {
    					//get motor position
    					Bluetooth.mDataMDLP.setValue("<"+String.valueOf(mot.getBoxNumber())+",MGP,1,"+mot.getMotorNumber()+">\r\n");
    					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}	
				}
            	
            	// Dismisses the dialog held by Homescreen, not this class's progress field.
            	Homescreen.progress.dismiss(); 
            }
        });       	        	     	
	}
	
	/**
	 * Deletes the image of the scene that was at index and renames the later images down by one.
	 * Image files are named by 0-based list index: deleting index 3 of 6 scenes deletes 3.jpg, then
	 * renames 4.jpg to 3.jpg and 5.jpg to 4.jpg. Call it after the scene has left the list, whose
	 * new size then equals the old last index.
	 */
	static void deleteSceneImage(int index)
	{
		String path = context.getExternalFilesDir(null) + "/PINE/Live/";
		File file = new File(path, ""+index+".jpg");
		// delete() just returns false when the scene had no image.
		file.delete();
		for(int i = index + 1; i <= LiveObject.LiveSzenes_LIST.size(); i++)
		{
			File oldFile = new File(path, ""+i+".jpg");
			if(oldFile.exists())
			{
				oldFile.renameTo(new File(path, ""+(i-1)+".jpg"));
			}
		}
	}
	
	/**
	 * Records every motor's position into the newest scene, which addSzene has just appended. The
	 * index is fixed once as getCount()-1, then each motor gets LPO for that index with 300 ms
	 * before each. Cancel stops the loop through canceled and removes the newest scene.
	 */
	public static void getMotorPositions() { 
		// Taken before the dialog opens, so a scene removed by Cancel cannot change the index the
		// loop sends.
		final int keyframeIndex = LiveObject.getCount()-1;
		// Shared by the main-thread Cancel handler and the background loop. AtomicBoolean makes
		// the main thread's write visible to the loop.
		final AtomicBoolean canceled = new AtomicBoolean(false);
		progress = new ProgressDialog(context);
		progress.setTitle("Loading...");
		progress.setMessage("Adding Scene");
		progress.setCancelable(false);
		progress.setButton(Dialog.BUTTON_NEGATIVE,
			context.getResources().getString(R.string.cancel_text),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{		
						// Set first, so the loop stops at its next check while this handler sleeps
						// for 500 ms.
						canceled.set(true);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try
						{
							// Removes the last entry, which is the one addSzene appended.
							LiveObject.LiveSzenes_LIST.remove(LiveObject.getCount()-1);
							LiveObject.setCount(LiveObject.getCount()-1);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}						
						
						dialog.dismiss();
					}
				});
		progress.show();
		AsyncTask.execute(new Runnable()
		{				
            @Override
            public void run()
            {
            	for(int i = 1; i <= MOTORS_MAP.size(); i++)
        		{
        			//for each motor, request the position for the new scene
        			Motor motor = MOTORS_MAP.get(Integer.toString(i));
        			
        			Bluetooth.data_received = "";
           			Bluetooth.data_received_final = "";
           			Bluetooth.data_received_last = "";
           			
           			request_positions_live = true;
        			
        			try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Checked after each pause, so a Cancel during the sleep stops the next
					// command from going out.
					if (canceled.get())
					{
						break;
					}
                	
                	//send get position command
                	try
					{
						// Field order is box, LPO, 3, motor number, new scene index; the 4th scene
						// sends index 3.
						Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",LPO,3,"+motor.getMotorNumber()+","+Integer.toString(keyframeIndex)+">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);					
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}					
        		}
            }
        });
	}
	
	/**
	 * Redraws the whole screen from static state and saves preferences first, so any caller that
	 * changes scenes stores them by calling this. Setup mode rebuilds the jog rows, the added
	 * scene buttons and, when advanced mode is on, the position columns; recording mode sizes and
	 * refills the grid. It reads scenes 0 and 1 directly, so the list must hold at least two.
	 */
	public static void updateScreen()
	{	
		//check calibration status
    	MotorObject.checkMotorsCalibrationStatus(context);
		
		try {
	        // Saving failures are only printed; the redraw goes on either way.
	        saveSharedPrefs();
	    } catch (Exception e) {
			e.printStackTrace();
	    }
		
		if(showKeyframesAdvanced)
		{
			// In advanced mode the check marks become delete crosses with padding, matching what
			// the buttons now do.
			startKeyframeCheck.setImageResource(R.drawable.icon_delete_cross);
			startKeyframeCheck.setColorFilter(Color.parseColor("#FFDC143C"));
			startKeyframeCheck.setPadding(20, 20, 20, 20);
			
			endKeyframeCheck.setImageResource(R.drawable.icon_delete_cross);
			endKeyframeCheck.setColorFilter(Color.parseColor("#FFDC143C"));
			endKeyframeCheck.setPadding(20, 20, 20, 20);	
		}
		else
		{
			startKeyframeCheck.setImageResource(R.drawable.icon_check);
			startKeyframeCheck.setColorFilter(Color.parseColor("#FF0DB30D"));
			startKeyframeCheck.setPadding(0, 0, 0, 0);
			
			endKeyframeCheck.setImageResource(R.drawable.icon_check);
			endKeyframeCheck.setColorFilter(Color.parseColor("#FF0DB30D"));
			endKeyframeCheck.setPadding(0, 0, 0, 0);
		}
		
		// A mark is shown only for recorded scenes. INVISIBLE keeps its space, so the layout does
		// not move.
		if(LiveObject.LiveSzenes_LIST.get(0).is_set)
		{
			startKeyframeCheck.setVisibility(View.VISIBLE);
		}
		else
		{
			startKeyframeCheck.setVisibility(View.INVISIBLE);
		}
		
		if(LiveObject.LiveSzenes_LIST.get(1).is_set)
		{
			endKeyframeCheck.setVisibility(View.VISIBLE);
		}
		else
		{
			endKeyframeCheck.setVisibility(View.INVISIBLE);
		}
		
		//show correct menu
		if(LiveObject.live_status == 0)
		{
			//setup
			imgSetupMode.setColorFilter(Color.parseColor("#FF1E90FF"));
			// The active mode's icon gets one color and the other icon a second one.
			imgRecordingMode.setColorFilter(Color.parseColor("#FF343434"));
		}
		else
		{
			//recording
			imgRecordingMode.setColorFilter(Color.parseColor("#FF1E90FF"));
			imgSetupMode.setColorFilter(Color.parseColor("#FF343434"));
		}	
		
		//show hide controls based on option
		if(hide_controls)
		{
			// GONE frees the space of the control panel.
			controls_container.setVisibility(View.GONE);
		}
		else
		{
			controls_container.setVisibility(View.VISIBLE);
		}
		
		//show buttons based on set status
		if(LiveObject.LiveSzenes_LIST.get(0).is_set)
		{
			startKeyframeCheck.setVisibility(View.VISIBLE);
		}
		else
		{
			startKeyframeCheck.setVisibility(View.INVISIBLE);
		}
		
		if(LiveObject.LiveSzenes_LIST.get(1).is_set)
		{
			endKeyframeCheck.setVisibility(View.VISIBLE);
		}
		else
		{
			endKeyframeCheck.setVisibility(View.INVISIBLE);
		}
		
		//show scene/controls depending on mode
		if(LiveObject.live_status == 0)
		{
			//setup mode (non recording)
			recording_container.setVisibility(View.GONE);
			// The grid options button is for recording mode only.
			gridMatrixSizeButton.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			info.setText(R.string.click_on_names);
			
			//show controls and scenes
			controlsContainer.setVisibility(View.VISIBLE);
			// The motor rows are removed and built again on every redraw, so listeners and slider
			// positions start fresh.
			keyframesContainer.setVisibility(View.VISIBLE);
					
			//construct/re-construct controls bar
			controlsContainer.removeAllViews();
				
			//Setup controls row of layout
			for(int i = 1; i <= MOTORS_MAP.size(); i++)
			{
				//get motor object
				Motor motor = MOTORS_MAP.get(Integer.toString(i));
				
				//check status of motor
				if(motor.getState() && !motor.getTurntableIsActive() && !motor.getAstroIsActive() && !motor.isLinkedByOther)
				{
					//setup properties layout
					final LinearLayout list_container = new LinearLayout(context);
					// A row is built only for motors whose getState() is true and that are not in
					// turntable or astro use and not linked by another motor. Other motors get no
					// jog slider.
					LinearLayout.LayoutParams container_scroll_params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
					container_scroll_params.setMargins(Utils.pxFromDp(context, 16),Utils.pxFromDp(context, 16),Utils.pxFromDp(context, 8),Utils.pxFromDp(context, 16));
					list_container.setOrientation(LinearLayout.HORIZONTAL);
					// The row's id is the motor id read as an int, so getMotorId has to hold only
					// digits.
					list_container.setId(Integer.parseInt(motor.getMotorId()));
					list_container.setLayoutParams(container_scroll_params);
					
					LinearLayout.LayoutParams set_motor_name_params = new LinearLayout.LayoutParams(
							Utils.pxFromDp(context, 80),
							LinearLayout.LayoutParams.MATCH_PARENT);
					set_motor_name_params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					
					TextView motor_name = new TextView(context);
					motor_name.setText(motor.getName());
					motor_name.setTextSize(16);
					motor_name.setLines(1);
					motor_name.setLayoutParams(set_motor_name_params);
					motor_name.setTypeface(null, Typeface.BOLD);
					motor_name.setBackgroundResource(R.drawable.button_setting);
					// Tapping the name opens this motor's live ease settings. Set stores both
					// values and sends LRP to the motor.
					motor_name.setOnClickListener(new View.OnClickListener()
					{	                
				        @Override
				        public void onClick(View v)
				        {
				        	//open motor settings panel with ease in and ease out
				    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
						    builder.setCancelable(false);
					
						    builder.setTitle(motor.getName() + " " + context.getResources().getString(R.string.motor_settings));
						    builder.setIcon(android.R.drawable.ic_menu_manage);
					
						    LinearLayout motorSettings = new LinearLayout(context);
						    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						    params.gravity = Gravity.CENTER;
					    	motorSettings.setOrientation(LinearLayout.VERTICAL);
						    motorSettings.setLayoutParams(params);
					    	
						    //set layout for TextView, seekbars and spacing		
						    final TextView value_in = new TextView(context);
						    value_in.setTextSize(20);
						    value_in.setGravity(Gravity.CENTER_VERTICAL);
						    value_in.setText(context.getResources().getString(R.string.ease_in)+": "+motor.getLiveEaseIn()+"%");
						    value_in.setPadding(0, 40, 0, 0);
						    final LinearLayout.LayoutParams rampParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								    LinearLayout.LayoutParams.WRAP_CONTENT);
						    rampParams.gravity = Gravity.CENTER_HORIZONTAL;
						    value_in.setLayoutParams(rampParams);
						    motorSettings.addView(value_in);
					    
						    final SeekBar seekbar_in = new SeekBar(context);
						    // The default 0 to 100 range makes both sliders percentages.
						    seekbar_in.setProgress(motor.getLiveEaseIn());
						    seekbar_in.setPadding(70, 30, 70, 50);		    			
						    motorSettings.addView(seekbar_in);
					    
						    final TextView value_out = new TextView(context);
						    value_out.setTextSize(20);
						    value_out.setGravity(Gravity.CENTER_VERTICAL);
						    value_out.setText(context.getResources().getString(R.string.ease_out)+": "+motor.getLiveEaseOut()+"%");
						    value_out.setPadding(0, 40, 0, 0);
						    rampParams.gravity = Gravity.CENTER_HORIZONTAL;
						    value_out.setLayoutParams(rampParams);
						    motorSettings.addView(value_out);
					    
						    final SeekBar seekbar_out = new SeekBar(context);
						    seekbar_out.setProgress(motor.getLiveEaseOut());
						    seekbar_out.setPadding(70, 30, 70, 50);					    
						    motorSettings.addView(seekbar_out);					    
					    	
						    //listener for seekbar_in, keeps ease in + ease out within 100%
						    seekbar_in.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						    {			        
							    public void onStopTrackingTouch(SeekBar seekBar)
							    {
								    //nothing to do
							    }
						    
							    public void onStartTrackingTouch(SeekBar seekBar)
							    {
								    //nothing to do
							    }
						    
							    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							    {		
						    		value_in.setText(context.getResources().getString(R.string.ease_in)+": "+Integer.toString(progress)+"%");
						    		// Keeps ease in plus ease out at 100 or below: raising ease in
						    		// to 70 while ease out is 40 pulls ease out down to 30.
						    		if(progress > 100 - seekbar_out.getProgress())
						    		{
						    			//make sure is 100% max
						    			int newProgress = 100 - progress;
						    			seekbar_out.setProgress(newProgress);
						    			value_out.setText(context.getResources().getString(R.string.ease_out)+": "+Integer.toString(newProgress)+"%");
						    		}
							    }
						    });				
						    
						    //listener for seekbar_out, keeps ease in + ease out within 100%
						    seekbar_out.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						    {			        
							    public void onStopTrackingTouch(SeekBar seekBar)
							    {
								    //nothing to do
							    }
						    
							    public void onStartTrackingTouch(SeekBar seekBar)
							    {
								    //nothing to do
							    }
						    
							    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							    {		
							    	value_out.setText(context.getResources().getString(R.string.ease_out)+": "+Integer.toString(progress)+"%");
						    		// Same rule the other way round: ease out at 80 with ease in
						    		// at 30 pulls ease in to 20.
						    		if(progress > 100 - seekbar_in.getProgress())
						    		{
						    			//make sure is 100% max
						    			int newProgress = 100 - progress;
						    			seekbar_in.setProgress(newProgress);
						    			value_in.setText(context.getResources().getString(R.string.ease_in)+": "+Integer.toString(newProgress)+"%");
						    		}
							    }
						    });				
						
						    builder.setView(motorSettings);
						
						    builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() 
						    {
							    public void onClick(DialogInterface dialog, int id) 
							    {		          
    								//set motor easing
							    	motor.setLiveEaseIn(seekbar_in.getProgress());
				            		motor.setLiveEaseOut(seekbar_out.getProgress());
				            
				            		try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									try
									{								
										// LRP to this motor's box: motor number, ease in, ease
										// out.
										Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",LRP,3,"+motor.getMotorNumber()+","+motor.getLiveEaseIn()+","+motor.getLiveEaseOut()+">\r\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
									
									updateScreen();		
								}  
						    });
	
						    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
						    {
							    public void onClick(DialogInterface dialog, int id) 
							    {
							    	
							    }
						    });

						    builder.create().show();	
				        }
					});
	
					//color text by motor ID
					switch(Integer.parseInt(motor.getMotorId()) % 5)
					{
						// Colors repeat with the motor id modulo 5, so motors 1 and 6 share a
						// color. The position columns below use the same scheme.
						case 1:
							motor_name.setTextColor(Color.parseColor("#FFFF0000"));
							break;
						case 2:
							motor_name.setTextColor(Color.parseColor("#FFF77D02"));
							break;
						case 3:
							motor_name.setTextColor(Color.parseColor("#FFFA01D5"));
							break;
						case 4:
							motor_name.setTextColor(Color.parseColor("#FF07F44A"));
							break;
						default:
							motor_name.setTextColor(Color.parseColor("#FF07F6F6"));
							break;		
					}
					
					list_container.addView(motor_name);
					
			        // Inflated from R.layout.seekbar so it gets that layout's styling, and its
			        // thumb is replaced just below.
			        SeekBar motor_movement = (SeekBar) context.getLayoutInflater().inflate(R.layout.seekbar, null);
			        
			        LinearLayout.LayoutParams paramsSeek = new LinearLayout.LayoutParams(
						    LinearLayout.LayoutParams.MATCH_PARENT, 
						    LinearLayout.LayoutParams.MATCH_PARENT);
				
			        motor_movement.setLayoutParams(paramsSeek);
				    motor_movement.setThumb(context.getResources().getDrawable(R.drawable.custom_thumb));
				   
				    // Box 1 firmware at version 45 or later gets a 0 to 1000 slider centered at
				    // 500; older firmware gets 0 to 100 centered at 50. BOX_MAP needs key "1" with
				    // a numeric version string.
				    if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45)
				    {
						//set max and current to 1000/500
						motor_movement.setMax(1000);
						motor_movement.setProgress(500);
				    
					}
					else
					{
						//set max and current to 100/50
						motor_movement.setMax(100);
						motor_movement.setProgress(50);
					}
					
					motor_movement.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			    	{			        
				    	// Releasing the slider snaps it back to the middle and sends MEC twice,
				    	// 200 ms apart, with slideBarResponse*10 in the last field.
				    	public void onStopTrackingTouch(SeekBar seekBar)
				    	{
				    		//allow parent to take over
		                	mainScroll.requestDisallowInterceptTouchEvent(false);
		            	                
		                	//send back to middle position
		                	if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45)
						    {
		                		// setProgress also fires onProgressChanged. At the midpoint the
		                		// speed works out to 0, so an MFP with speed 0 goes out before the
		                		// MEC commands.
		                		seekBar.setProgress(500);
						    }
						    else
						    {
						        seekBar.setProgress(50);
						    }
		                	Bluetooth.data_received = "";
		                	// Cleared so the next updateScreen gives this row its slider back.
		                	moving_command_given = false;
		                	
		                	try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		                	
		                	//stop movement
		                	try
							{
								// First MEC stop command for this motor.
								Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",MEC,2,"+motor.getMotorNumber()+","+(slideBarResponse * 10)+">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
		                	
		                	try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		                	
		                	try
							{
								// MEC is sent a second time after another 200 ms.
								Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",MEC,2,"+motor.getMotorNumber()+","+(slideBarResponse * 10)+">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
				    	}
				
				    	// Outside demo mode, stops the scroll view from taking the drag, marks a
				    	// jog as running, and sends MCI with slideBarResponse*10 before any MFP.
				    	public void onStartTrackingTouch(SeekBar seekBar)
				    	{
				    		if(!Bluetooth.demo_mode)
							{
					    		//note main layout shouldn't take over
		                		mainScroll.requestDisallowInterceptTouchEvent(true);
		            	
		                		Bluetooth.data_received = "";
		                		// While this is true, updateScreen builds rows without a slider.
		                		moving_command_given = true;
		            		
		                		try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		                		
		                		try
								{
									// MCI to this motor, sent once when the drag starts.
									Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",MCI,2,"+motor.getMotorNumber()+","+(slideBarResponse * 10)+">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
				    	}
				    	
				    	// Fires for every step, including the programmatic reset, so one MFP goes
				    	// out per step. It also tries to write in demo mode, where any failure is
				    	// only printed.
				    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				    	{		        	
				    		//note main layout shouldn't take over
		                	mainScroll.requestDisallowInterceptTouchEvent(true);
		            		        	     
		                	try
		                	{
				                // The firmware version of box 1 chooses the curve, just as it
				                // chose the range.
				                if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45)
							    {
							    	//firmware 45 or newer
							    	//exponential curve
							    	int temp_curve = slideBarCurve + 1;	    			
					    			// The curve is speed = |progress-500|^(slideBarCurve+1) ×
					    			// getMaxSpeedPercent() × ±100 / 500^(slideBarCurve+1). With
					    			// curve 1 and 100%, progress 750 gives 250² × 100 × 100 / 500²
					    			// = 2500, 250 gives -2500, and the two ends give ±10000.
					    			double power = Math.pow((progress-500), temp_curve);
					    			power = Math.abs(power);
							    	
							    	//direction
							    	int m = -1;
									// abs() removes the sign that even powers would lose anyway,
									// so the direction comes from m: negative below the middle and
									// positive above it.
									if(progress < 500)
									{
										m = -100;
									}
									else
									{
										m = 100;
									}
							    	power = power * motor.getMaxSpeedPercent() * m;
							    			
							    	//normalize to the seekbar half range
							    	double z = Math.pow(500, temp_curve);					    			
							    	// Dividing by 500 to the same power makes the full half-range
							    	// equal the full scale.
							    	power = power / z;
							    			
							    	//set speed
							    	int speed = (int)power;	
							    			
								    Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",MFP,2,"+motor.getMotorNumber()+","+Integer.toString(speed)+">\r\n");
							    }
							    else
							    {
								    // Older firmware is linear. Progress 75 with 100% gives
								    // (75-50)×100/50 = 50, and progress 0 gives -100.
								    progress -= 50;
								
								    //send speed value
								    int speed = progress * motor.getMaxSpeedPercent() / 50;					    	
								
								    Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",MFP,2,"+motor.getMotorNumber()+","+Integer.toString(speed)+">\r\n");
							    }
				                // The same write serves both branches.
				                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		                	}
		                	catch (Exception e)
		                	{
		                		e.printStackTrace();
		                	}
				    	}
				    });
					
					// During a jog the row is added without its slider, and the row itself is
					// still shown.
					if(!moving_command_given)
					{
				        list_container.addView(motor_movement);
					}				        
					controlsContainer.addView(list_container);
				}
			}
			
			//add live keyframes
			//0, 1 are the start/end scenes
			//2+ are custom additional keyframes
			//clear layout first, then add new
			additionalKeyframesContainer.removeAllViews();
			
			// Indices 0 and 1 have fixed buttons in the layout; only scenes from index 2 on get
			// inflated buttons here.
			for(int i = 2; i < LiveObject.LiveSzenes_LIST.size(); i++)
			{
				View keyframe = context.getLayoutInflater().inflate(R.layout.keyframe_layout, null);
				LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 90),
						LinearLayout.LayoutParams.MATCH_PARENT);
				lparams1.setMargins(0, 0, Utils.pxFromDp(context, 8), 0);
				keyframe.setLayoutParams(lparams1);
				// The view id is the scene index, and the listeners below read it back with
				// getId().
				keyframe.setId(i);
				
				TextView keyframetext1 = (TextView)keyframe.findViewById(R.id.keyframe_text);
				// Labels are 1-based, so index 2 shows "3".
				keyframetext1.setText(Integer.toString(i+1));				
				keyframetext1.setTextColor(Color.parseColor("#FFFFD600"));
				
				ImageView endCheck = (ImageView) keyframe.findViewById(R.id.timelapse_keyframe_end_check);
				
				if(showKeyframesAdvanced)
				{
					endCheck.setImageResource(R.drawable.icon_delete_cross);
					endCheck.setColorFilter(Color.parseColor("#FFDC143C"));
					endCheck.setPadding(20, 20, 20, 20);
				}
				else
				{
					endCheck.setImageResource(R.drawable.icon_check);
					endCheck.setColorFilter(Color.parseColor("#FF0DB30D"));
					endCheck.setPadding(0, 0, 0, 0);
				}		
				
				// In normal mode this records the scene, asking first when it is already set. In
				// advanced mode it deletes the scene after the user confirms. Demo mode only marks
				// it as set.
				keyframe.setOnClickListener(new View.OnClickListener()
				{				
					@Override
					public void onClick(View v)
					{
						if(Bluetooth.demo_mode)
						{							
							// Demo mode only sets the flag, with no command.
							LiveObject.LiveSzenes_LIST.get(keyframe.getId()).is_set = true;								
							updateScreen();
						}
						else
						{
							// Stored in the static field so that the overwrite dialog's callback
							// can read it.
							nextKeyframeToSet = keyframe.getId();
							if(!showKeyframesAdvanced)
							{
								//normal view
								//set keyframe
								if(LiveObject.LiveSzenes_LIST.get(nextKeyframeToSet).is_set)
								{
									//keyframe exists, ask to overwrite
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setCancelable(false);
									builder.setTitle(R.string.keyframe_overwrite);
									builder.setMessage(R.string.keyframe_new_pos);
									
									builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int id) 
										{							
											//overwrite keyframe
											setKeyframe(nextKeyframeToSet);							
										}
									});
									
									builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int id) 
										{	                
											//do absolutely nothing
										}
									});				
									
									builder.create().show();
								}
								else
								{
									//set new keyframe
									setKeyframe(nextKeyframeToSet);											
								}
							}
							else
							{
								//advanced keyframe
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setCancelable(false);
								builder.setTitle(R.string.keyframe_delete);
								builder.setMessage(context.getResources().getString(R.string.keyframe_delete_ask)+" "+(nextKeyframeToSet+1)+"?");
								
								builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id) 
									{
										// remove(int) removes by index, so the scenes after it
										// move down one place.
										LiveObject.LiveSzenes_LIST.remove(keyframe.getId());
										LiveObject.setCount(LiveObject.LiveSzenes_LIST.size());
										
										try
										{
											// LDK with the 0-based index, as the scene 1 and 2
											// buttons send it.
											Bluetooth.mDataMDLP.setValue("<0,LDK,1,"+keyframe.getId()+">\r\n");
											Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
										
										// Called after the removal, as deleteSceneImage requires,
										// so the later images move down in step with the list.
										deleteSceneImage(keyframe.getId());
										
										updateScreen();
									}
								});
												
								builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id) 
									{	                
										//do absolutely nothing
									}
								});				
								
								builder.create().show();
							}							
						}									
					}
				});
				
				// Per-scene dialog: move all to this scene, change its speed, or delete it with
				// the neutral button.
				keyframe.setOnLongClickListener(new OnLongClickListener() 
				{				
					@Override
					public boolean onLongClick(View v)
					{
						//open options to move to, set speed of or delete the keyframe
						
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						builder.setTitle("Scene #"+(keyframe.getId() + 1));
					
						LinearLayout dialogContainer = new LinearLayout(context);
						final LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						dialogParams.gravity = Gravity.CENTER;
				    	dialogParams.setMargins(0,Utils.pxFromDp(context, 4),0,0);
				    	dialogContainer.setOrientation(LinearLayout.VERTICAL);
				    	dialogContainer.setLayoutParams(dialogParams);
				    	dialogContainer.setGravity(Gravity.CENTER_VERTICAL);
				    	
				    	LinearLayout sceneDialogContainer = new LinearLayout(context);		    		
				    	sceneDialogContainer.setOrientation(LinearLayout.VERTICAL);
				    	sceneDialogContainer.setLayoutParams(dialogParams);
				    	sceneDialogContainer.setGravity(Gravity.CENTER_VERTICAL);
		    		
				    	LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				    	buttonParams.gravity = Gravity.CENTER;
				    	buttonParams.setMargins(0,Utils.pxFromDp(context, 12),0,0);
		    		
						//move all to keyframe
						TextView moveAll = new TextView(context);
						moveAll.setText(R.string.move_all_to_keyframe);
						moveAll.setTextSize(18);
						moveAll.setTextColor(Color.parseColor("#FF1E90FF"));				
						moveAll.setGravity(Gravity.CENTER);
						moveAll.setLayoutParams(buttonParams);		                
						moveAll.setOnClickListener(new View.OnClickListener()
						{	                
							public void onClick(View clickView)
							{
								Toast.makeText(context, context.getResources().getString(R.string.moving_to_keyframe) + " " + (keyframe.getId() + 1),
										Toast.LENGTH_LONG).show();
								
								//send lmm command
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		                		
		                		try
								{
									// LMM here carries index+1, so the scene at index 2 is sent as
									// 3.
									Bluetooth.mDataMDLP.setValue("<0,LMM,2,0,"+(keyframe.getId() + 1)+">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});
						
						sceneDialogContainer.addView(moveAll);
						
						final TextView value = new TextView(context);
				        value.setTextSize(20);
				        value.setGravity(Gravity.CENTER_VERTICAL);
				        value.setText(context.getResources().getString(R.string.move_speed)+": "+LiveObject.LiveSzenes_LIST.get(keyframe.getId()).speed+"%");
				        value.setPadding(0, 40, 0, 0);
				        final LinearLayout.LayoutParams rampParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				        		LinearLayout.LayoutParams.WRAP_CONTENT);
				        rampParams.gravity = Gravity.CENTER_HORIZONTAL;
				        value.setLayoutParams(rampParams);
				        sceneDialogContainer.addView(value);
				        
				        //add seekbar
						final SeekBar seekbar = new SeekBar(context);
						seekbar.setProgress(LiveObject.LiveSzenes_LIST.get(keyframe.getId()).speed);
						seekbar.setPadding(70, 20, 70, 50);
						
						seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				    	{			        
							public void onStopTrackingTouch(SeekBar seekBar)
				    		{
				    			//nothing to do
				    		}
				    			
				    		public void onStartTrackingTouch(SeekBar seekBar)
				    		{
				    			//nothing to do
				    		}
				    			
				    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				    		{		
				    			if(progress < 5)
				    			{
				    				seekBar.setProgress(5);
				    				progress = 5;
				    			}
				    			value.setText(context.getResources().getString(R.string.move_speed)+": "+Integer.toString(progress)+"%");
				    		}
				    	});				
			    		
						sceneDialogContainer.addView(seekbar);
						
						//continue creating dialog
			    		dialogContainer.addView(sceneDialogContainer);
			    		builder.setView(dialogContainer);							
						
						builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id)
							{		//set scene speed
								// Stores the speed before sending it. The scene is looked up by
								// the view id, as on the scene buttons.
								LiveObject.LiveSzenes_LIST.get(keyframe.getId()).speed = seekbar.getProgress();
			            
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								//write to Bluetooth LSS command
								try
								{
									// LSS with the 0-based index, for example <0,LSS,2,2,80> for
									// the third scene at 80%.
									Bluetooth.mDataMDLP.setValue("<0,LSS,2,"+keyframe.getId()+","+LiveObject.LiveSzenes_LIST.get(keyframe.getId()).speed+">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);					
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}						
								
								updateScreen();
							}
						});
						
						builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
						{
					        public void onClick(DialogInterface dialog, int id) 
					        {	                
					        	updateScreen();
					        }
					    });
						
						//Neutral button  deletes the keyframe
						builder.setNeutralButton(R.string.keyframe_delete_2, new DialogInterface.OnClickListener() 
						{
					        // Deletes on the controller, then locally: LNP with the count from
					        // before the removal, then LDS with the 1-based scene number, then the
					        // list entry and its image file.
					        public void onClick(DialogInterface dialog, int id) 
					        {
					        	if(!Bluetooth.demo_mode)
					        	{
									// position_current_flag is cleared here as well, so the
									// motor-position dialog requests the position and its Cancel restores nothing.
									position_current_flag = false;
									
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
		                	
									//send set number of keyframes
				                	try
									{
										// getCount() is read before the local removal, so with
										// five scenes LNP sends 5.
										Bluetooth.mDataMDLP.setValue("<0,LNP,1,"+(LiveObject.getCount())+">\r\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
					        		
									//send delete keyframe command
				                	try
									{
										// LDS carries the 1-based number, unlike LDK, which takes
										// the index.
										Bluetooth.mDataMDLP.setValue("<0,LDS,1,"+(keyframe.getId() + 1)+">\r\n");								
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}		

									//delete from local list
									LiveObject.LiveSzenes_LIST.remove(keyframe.getId());
									// The count is decremented here, while the advanced-mode
									// delete takes it from the list size.
									LiveObject.setCount(LiveObject.getCount()-1);
									
									deleteSceneImage(keyframe.getId());
									
									Toast.makeText(context, context.getResources().getString(R.string.keyframe_text)+" "+(keyframe.getId() + 1)+" "+context.getResources().getString(R.string.deleted_text), Toast.LENGTH_LONG).show();
									updateScreen();				
					        	}
					        	else
					        	{
					        		// Demo mode reopens this same dialog and then shows that
					        		// deleting is not supported.
					        		keyframe.performLongClick();
					        		Toast.makeText(context, R.string.demo_not_supported, Toast.LENGTH_LONG).show();
					        	}
					        }
					    });			
						
						builder.create().show();					
					
						return true;
					}
				});						
					
				additionalKeyframesContainer.addView(keyframe);
			}
			
			if(showKeyframesAdvanced)
			{
				// The container is emptied before each rebuild, so columns never pile up.
				keyframesAdvancedContainer.setVisibility(View.VISIBLE);			
				
				//construct view
				keyframesAdvancedContainer.removeAllViews();					
				advancedText.setText(R.string.done_text);			
			
				//construct keyframe setup layouts depending on scene count
				for(int j = 1; j <= LiveObject.LiveSzenes_LIST.size(); j++)
				{
					// One column per scene. j is the 1-based scene number and serves as the id of
					// the column and of each of its cells, and the cell dialog reads it back with
					// getId().
					LinearLayout keyframeProperties = new LinearLayout(context);
					LinearLayout.LayoutParams lparamsKeyframe = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 90),
							LinearLayout.LayoutParams.MATCH_PARENT);
					lparamsKeyframe.setMargins(0, 0, Utils.pxFromDp(context, 8), 0);
					keyframeProperties.setOrientation(LinearLayout.VERTICAL);
					keyframeProperties.setId(j);
					keyframeProperties.setLayoutParams(lparamsKeyframe);
				
					//get all motor positions
					for(int i = 1; i <= MOTORS_MAP.size(); i++)
					{
						//get motor object
						Motor motor = MOTORS_MAP.get(Integer.toString(i));
						
						//check motor active status
						if(motor.getState() && !motor.getTurntableIsActive() && !motor.getAstroIsActive())
						{							
							//add view to container
							TextView motorPosition = new TextView(context);
							// Unlike the jog rows, this filter does not leave out linked motors.
							motorPosition.setTextSize(14);
							LinearLayout.LayoutParams set_motor_name_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							set_motor_name_params.gravity = Gravity.CENTER;
							motorPosition.setLayoutParams(set_motor_name_params);				
							// The cell's id is the 1-based scene number, not a motor id.
							motorPosition.setId(j);		                
							motorPosition.setGravity(Gravity.CENTER);	
							motorPosition.setBackgroundResource(R.drawable.button_setting);
							motorPosition.setPadding(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));
							
							double position = 0;
							try
							{
								// A missing position unboxes null and throws; the catch leaves 0
								// to be shown.
								position = LiveObject.LiveSzenes_LIST.get(j-1).positions.get(motor.getBoxNumber()+"."+motor.getMotorNumber());
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
							if(motor.getUnits() == 0)
							{
								// Units 0 show whole numbers. Units 1 show the stored value
								// divided by 10 with one decimal, so 1234 shows as 123.4. Any
								// other unit leaves the cell with no text.
								motorPosition.setText(String.format("%.0f",position));
							}
							else if(motor.getUnits() == 1)
							{
								// Only this local copy is divided; the stored position stays as it
								// is.
								position=position/10;
								motorPosition.setText(String.format("%.1f",position));
							}
							
							//color text by motor ID
							switch(Integer.parseInt(motor.getMotorId()) % 5)
							{
								case 1:
									motorPosition.setTextColor(Color.parseColor("#FFFF0000"));
									break;
								case 2:
									motorPosition.setTextColor(Color.parseColor("#FFF77D02"));
									break;
								case 3:
									motorPosition.setTextColor(Color.parseColor("#FFFA01D5"));
									break;
								case 4:
									motorPosition.setTextColor(Color.parseColor("#FF07F44A"));
									break;
								default:
									motorPosition.setTextColor(Color.parseColor("#FF07F6F6"));
									break;		
							}
							
							// Only recorded scenes show their cells. Unset columns stay empty but
							// keep their width.
							if(LiveObject.LiveSzenes_LIST.get(j-1).is_set)
							{
								//add to screen
								keyframeProperties.addView(motorPosition);
							}							
							
							//short click should setup screen
							motorPosition.setOnClickListener(new View.OnClickListener()
							{	                
								// Edits one motor's position in one scene using a sign picker and
								// five digit pickers; Update sends LUP. Unless the dialog was
								// reopened by the current-position button, an MGP request for the
								// motor goes out right after the dialog is shown.
								public void onClick(View v)
								{
									//open dialog for motor position set
									//set sign and digits
									//set current position or saved position current is at
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setCancelable(false);
									builder.setTitle(motor.getName() + " - Scene #" + motorPosition.getId());
							
									LinearLayout dialogContainer = new LinearLayout(context);
									final LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									dialogParams.gravity = Gravity.CENTER;
						    		dialogParams.setMargins(0,Utils.pxFromDp(context, 4),0,0);
									dialogContainer.setOrientation(LinearLayout.VERTICAL);
						    		dialogContainer.setLayoutParams(dialogParams);
						    		dialogContainer.setGravity(Gravity.CENTER_VERTICAL);
						    		
						    		LinearLayout leftContainerContainer = new LinearLayout(context);		    		
						    		leftContainerContainer.setOrientation(LinearLayout.VERTICAL);
						    		leftContainerContainer.setLayoutParams(dialogParams);
						    		leftContainerContainer.setGravity(Gravity.CENTER_VERTICAL);
						    		final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						    		buttonParams.gravity = Gravity.CENTER;
						    		buttonParams.setMargins(0,Utils.pxFromDp(context, 12),0,0);
						    		
									//move all to keyframe
									TextView moveAll = new TextView(context);
									moveAll.setText(R.string.move_all_to_keyframe);
									moveAll.setTextSize(18);
									moveAll.setTextColor(Color.parseColor("#FF1E90FF"));				
									moveAll.setGravity(Gravity.CENTER);
									moveAll.setLayoutParams(buttonParams);		                
									moveAll.setOnClickListener(new View.OnClickListener()
									{	                
										public void onClick(View v)
										{
											Toast.makeText(context, context.getResources().getString(R.string.moving_to_keyframe) + " " + motorPosition.getId(),
													Toast.LENGTH_LONG).show();
											
											//request and wait for positions
					                		wait_for_position_live = true;
					                		request_positions_live = false;
					                		wait_for_finished_live = false;
					                		wait_for_start_position_live = false;
											
											//send move to command
											//sleep for 200ms
											Bluetooth.data_received = "";
											try {
												Thread.sleep(200);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											try
											{
												// Moves only this motor, sending the 1-based scene
												// number from the cell id.
												Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",LMM,2,"+motor.getMotorNumber()+","+(motorPosition.getId())+">\r\n");
												Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}												
										}
									});						    		
						    		leftContainerContainer.addView(moveAll);
						    		
						    		final TextView positionText = new TextView(context);
									positionText.setText(context.getResources().getString(R.string.position_text)+" ["+motor.getUnitsName()+"]");
									positionText.setTextSize(18);
									positionText.setPadding(0,Utils.pxFromDp(context, 8),0,0);				
									positionText.setGravity(Gravity.CENTER);
									positionText.setLayoutParams(buttonParams);
									leftContainerContainer.addView(positionText);
									
									LinearLayout numberContainer = new LinearLayout(context);
									numberContainer.setOrientation(LinearLayout.HORIZONTAL);
									numberContainer.setLayoutParams(dialogParams);
									numberContainer.setGravity(Gravity.CENTER_VERTICAL);
									
									//sign picker plus five digit pickers
									NumberPicker signPicker, nomPicker1, nomPicker2, nomPicker3, nomPicker4, nomPicker5;
									
									signPicker = new NumberPicker(context);
									nomPicker1 = new NumberPicker(context);
									nomPicker2 = new NumberPicker(context);
									nomPicker3 = new NumberPicker(context);
									nomPicker4 = new NumberPicker(context);
									nomPicker5 = new NumberPicker(context);
									
									final LinearLayout.LayoutParams nomPickerParams =	new LinearLayout.LayoutParams(
										Utils.pxFromDp(context, 44),
										LinearLayout.LayoutParams.WRAP_CONTENT);
									
									// Read as a double, so a scene without an entry for this motor
									// throws here.
									double length = LiveObject.LiveSzenes_LIST.get(motorPosition.getId()-1).positions.get(motor.getBoxNumber()+"."+motor.getMotorNumber());
									
									//+,-
									signPicker.setMaxValue(1);
									signPicker.setMinValue(0);
									String[] nums1 = new String[]{"+","-"};
									signPicker.setDisplayedValues(nums1);
									
									// Sign picker value 0 shows "+" and value 1 shows "-".
									if(length < 0)
									{					
										signPicker.setValue(1);
									}
									else
									{
										signPicker.setValue(0);
									}
									signPicker.setLayoutParams(nomPickerParams);
									numberContainer.addView(signPicker);				
									
									// From here on only the size of the value is split into
									// digits.
									if(length < 0)
									{
										length = length*(-1);
									}
									
									//10k+
									nomPicker1.setMaxValue(9);
									nomPicker1.setMinValue(0);
									nomPicker1.setLayoutParams(nomPickerParams);
									// Splits the value into five digits: 12345 gives 1,2,3,4,5,
									// and 123.7 gives 0,0,1,2,3 because the cast drops the
									// fraction.
									nomPicker1.setValue((int)((length/10000) % 10));
									numberContainer.addView(nomPicker1);
							
									//k+
									nomPicker2.setMaxValue(9);
									nomPicker2.setMinValue(0);
									nomPicker2.setLayoutParams(nomPickerParams);
									nomPicker2.setValue((int)((length/1000) % 10));
									numberContainer.addView(nomPicker2);
							
									//100+
									nomPicker3.setMaxValue(9);
									nomPicker3.setMinValue(0);
									
									nomPicker3.setLayoutParams(nomPickerParams);
									nomPicker3.setValue((int)((length/100) % 10));
									numberContainer.addView(nomPicker3);
							
									//10+
									nomPicker4.setMaxValue(9);
									nomPicker4.setMinValue(0);
									nomPicker4.setLayoutParams(nomPickerParams);
									nomPicker4.setValue((int)((length/10) % 10));
									numberContainer.addView(nomPicker4);
									
									//show decimal point for units 1
									if(motor.getUnits() == 1)
									{
										// For units 1, a "." is drawn before the last picker, so
										// the digits 0,1,2,3,4 read as 123.4.
										final TextView value = new TextView(context);
										value.setTextSize(20);
										value.setGravity(Gravity.CENTER_VERTICAL);
										value.setText(".");
										value.setPadding(20, 0, 20, 0);
										final LinearLayout.LayoutParams rampParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
										rampParams.gravity = Gravity.CENTER_VERTICAL;
										value.setLayoutParams(rampParams);
										numberContainer.addView(value);
									}

									//1
									nomPicker5.setMaxValue(9);
									nomPicker5.setMinValue(0);
									nomPicker5.setLayoutParams(nomPickerParams);
									nomPicker5.setValue((int)(length % 10));
									numberContainer.addView(nomPicker5);
									
									//continue creating dialog
						    		dialogContainer.addView(leftContainerContainer);
						    		dialogContainer.addView(numberContainer);
						    		builder.setView(dialogContainer);
							
									builder.setPositiveButton(R.string.update_text, new DialogInterface.OnClickListener() 
									{
										// Joins the five digits into one value: 0,0,1,2,3 gives
										// 123.0.
										public void onClick(DialogInterface dialog, int id) 
										{
											//submit changes
											double pos = (nomPicker1.getValue()*10000 +
												nomPicker2.getValue()*1000 +
												nomPicker3.getValue()*100 +
												nomPicker4.getValue()*10+
												nomPicker5.getValue());
											
											// Stores the new value for this motor in the scene
											// with 0-based index id-1.
											LiveObject.LiveSzenes_LIST.get(motorPosition.getId()-1).positions.put(motor.getBoxNumber()+"."+motor.getMotorNumber(), pos);
											// Cleared so the next opening of the dialog sends MGP
											// again.
											position_current_flag = false;
											
											try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											
											//send command to update							
											//write to Bluetooth LUP command
											try
											{
												// LUP with the 0-based scene index and the value cut
												// to an int.
												Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",LUP,3,"+motor.getMotorNumber()+","+(motorPosition.getId()-1)+","+(int)pos+">\r\n");
												Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
											
											updateScreen();
										}
									});
									
									builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() 
									{
								        // Puts back the value that the current-position button
								        // replaced, when that button was used, then clears the
								        // flag and redraws.
								        public void onClick(DialogInterface dialog, int id) 
								        {	
								        	//restore previous position
											if(position_current_flag)
											{
												LiveObject.LiveSzenes_LIST.get(motorPosition.getId()-1).positions.put(motor.getBoxNumber()+"."+motor.getMotorNumber(), position_temp);
											}	
											position_current_flag = false;
								        	updateScreen();
								        }
								    });
									
									builder.setNeutralButton(R.string.current_position_text, new DialogInterface.OnClickListener() 
									{
								        // Writes the motor's current position into the scene and
								        // keeps the old value in position_temp. performClick then
								        // reopens this dialog, so the pickers are rebuilt from the
								        // new value; because the flag is set, the reopened dialog
								        // sends no MGP.
								        public void onClick(DialogInterface dialog, int id) 
								        {	                
								        	position_current_flag = true;								        	
								        	//keep old position in temp and show current position
											position_temp = LiveObject.LiveSzenes_LIST.get(motorPosition.getId()-1).positions.get(motor.getBoxNumber()+"."+motor.getMotorNumber());
											LiveObject.LiveSzenes_LIST.get(motorPosition.getId()-1).positions.put(motor.getBoxNumber()+"."+motor.getMotorNumber(), motor.getCurrentPosition());								        	
											// Opens a fresh dialog through the cell's own click
											// listener.
											motorPosition.performClick();
								        }
								    });			
									
									builder.create().show();
									
									// Skipped when the dialog was reopened by the current-position
									// button.
									if(!position_current_flag)
									{
										//request position of this motor
										//sleep for 300ms
										try {
											Thread.sleep(300);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
										
										Bluetooth.data_received = "";
					                	
					            		// Same flags as getCurrentPositionsAllMotors, for a single
					            		// motor.
					            		wait_for_position_live = true;
					                	request_positions_live = false;
					                	wait_for_finished_live = false;
					                	wait_for_start_position_live = false;
					                	position_ready_count_live = 0;
					                	
										try
										{
											// MGP to this motor only.
											Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",MGP,1,"+motor.getMotorNumber()+">\r\n");
											Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}
							});
						}
					}
					keyframesAdvancedContainer.addView(keyframeProperties);
				}
			}
			else
			{
				// Outside advanced mode the columns are hidden and the toggle's label changes.
				keyframesAdvancedContainer.setVisibility(View.GONE);
				advancedText.setText(R.string.edit_text);
			}
		}
		else
		{
			//recording mode
			controls_keyframe_container.setVisibility(View.GONE);
			// Recording mode: the recording panel and the grid options button appear, and the
			// setup panels below are hidden.
			recording_container.setVisibility(View.VISIBLE);
			gridMatrixSizeButton.setVisibility(View.VISIBLE);
			
			//hide controls and scenes
			controlsContainer.setVisibility(View.GONE);
			keyframesContainer.setVisibility(View.GONE);
			
			// Tells the user to long-click names to edit them.
			info.setText(R.string.long_click_on_names);
			
			//maxColumns can be 1-5
			
			currentColumns = LiveObject.LiveSzenes_LIST.size() > maxColumns ? maxColumns : LiveObject.LiveSzenes_LIST.size();
			
			//check exceptions
			if(currentColumns == 2 && !LiveObject.LiveSzenes_LIST.get(1).is_set && LiveObject.LiveSzenes_LIST.get(0).is_set)
			{
				//only first scene set
				currentColumns = 1;
			}
			
			// Same rule as in the grid options dialog: 5 scenes with a maximum of 3 give 3
			// columns, and 2 scenes give 1 or 0 when scene 2 or both first scenes are unset.
			if(currentColumns == 2 && !LiveObject.LiveSzenes_LIST.get(1).is_set && !LiveObject.LiveSzenes_LIST.get(0).is_set)
			{
				//no scenes set
				currentColumns = 0;
			}
			
			// 0 columns is possible when neither of the first two scenes is set.
			gridview.setNumColumns(currentColumns);
			gridview.setVerticalScrollBarEnabled(false);
			// A new adapter on every redraw, so the grid reloads all its cells.
			gridview.setAdapter(new GridViewAdapter(context));
		}	
	}
	
	//sends out the scene speeds to the motors
	//sleep for 500ms between commands
	public static void sendSceneSpeeds()
	{
		// Sleeps 500 ms before each write, so it has to run off the main thread, as the
		// recording-mode task does. With 4 scenes it sends LNP with 4, then LSS for indices 0 to
		// 3, in about 2.5 s.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//send number of Szenes
		try
		{
			// The count comes from getCount(), and the loop below sends that many speeds.
			Bluetooth.mDataMDLP.setValue("<0,LNP,1,"+LiveObject.getCount()+">\r\n");
			Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}			
		
		//loop through all Szenes and send their speeds
		for(int i = 1; i <= LiveObject.getCount(); i++)	
		{
			//send speed for each Szene
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// i is 1-based here, so the list index and the LSS index are both i-1.
			int speed = LiveObject.LiveSzenes_LIST.get(i - 1).speed;									
						
			//write to Bluetooth LSS command
			try
			{
				// For example <0,LSS,2,0,60> for the first scene at 60%.
				Bluetooth.mDataMDLP.setValue("<0,LSS,2,"+Integer.toString(i-1)+","+speed+">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	//sets motor easing with 500ms sleep between commands
	public static void sendMotorEase()
	{
		// Sends one LRP per motor, each after a 500 ms sleep, so it must also run off the main
		// thread.
		for(Map.Entry<String,Motor> entry : MOTORS_MAP.entrySet())						
		{
			Motor motor = entry.getValue();
			
			//send ease in/ease out for each motor
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try
			{
				// Same LRP format as the ease dialog: box, motor number, ease in, ease out.
				Bluetooth.mDataMDLP.setValue("<"+String.valueOf(motor.getBoxNumber())+",LRP,3,"+motor.getMotorNumber()+","+motor.getLiveEaseIn()+","+motor.getLiveEaseOut()+">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);					
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
    protected void onResume() 
	{
		// In demo mode, calls Utils.addDemoController when MOTORS_MAP is empty, so the screen has
		// motors to show.
		super.onResume();
		activity_active = true;
		
		if(Bluetooth.demo_mode)
		{
			//add demo motors if not existant
			if(MOTORS_MAP.isEmpty())
			{
				Utils.addDemoController();
			}
		}
	}
	
	@Override
    protected void onPause() 
	{
        // State is saved here and again in onDestroy; a failed save is only printed.
        super.onPause();
        
        try {
	        saveSharedPrefs();
	    } catch (Exception e) {
			e.printStackTrace();
	    }
        
        // Cleared after the save.
        activity_active = false;
	}
	
	@Override
    protected void onDestroy() {
        // Saves one last time as the activity is destroyed.
        super.onDestroy();
        
        try {
	        saveSharedPrefs();
	    } catch (Exception e) {
			e.printStackTrace();
	    }
    }
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    getMenuInflater().inflate(R.menu.menu, menu);
	    // Uses the shared menu but hides its quick setup entry on this screen.
	    menu.findItem(R.id.quick_setup).setVisible(false);
	    return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	    	// The up arrow behaves like the back button.
	    	case android.R.id.home:
	    		//go back
	    		onBackPressed();
	    		return true;
	    	case R.id.cameras:
	    		BoxObject.showCamerasSelection(context);
	    		return true;
	    	case R.id.action_info:
		    	Intent i = new Intent(Live.this, Info.class);	
		    	i.putExtra("1", "6");
		    	startActivity(i);
		    	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
}//end of Live
