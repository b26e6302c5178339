package com.zalvizo.pinemotion;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Map;

/**
 * All fields are static, so each onCreate overwrites the views, handler and context left by any
 * earlier instance.
 */
public class Timelapse extends FragmentActivity  {
	public static SharedPreferences sharedPref;
	public static SharedPreferences.Editor editor;
	/**
	 * This holds the most recently created Timelapse activity, and all dialogs and toasts here use
	 * it.
	 */
	public static Activity context;

	// TIMELAPSE
	public static LinearLayout controls_keyframe_container, additionalKeyframesContainer, addKeyframeButton, keyframesContainer, startKeyframeButton, endKeyframeButton, controlsContainer, motorsContainer, frameContainer, keep_active_button, loop_button, keyframesAdvanced;
	public static LinearLayout deleteKeyframes, addKeyframe, progress_container, keyframesAdvancedContainer, reverseKeyframes;
	public static HorizontalScrollView motorsScroll;
	public static ScrollView mainScroll;
	public static TextView txt_keep_active, txt_loop, frameSettings, endText, startText, advancedText, progress_text, progress_pictures, progress_pictures_rem, progress_rec_rem, progress_video, info, swipeLeftText, swipeRightText;
	public static NumberPicker picker_frame;
	public static ImageView   endKeyframeCheck, startKeyframeCheck, img_keep_active, img_loop, page_indicator_1, page_indicator_2, page_indicator_3;
	public static DonutProgress donut_progress;
	public static EditText fps;

	/**
	 * This is the keyframe index passed to setKeyframe: 0 for the first, 1 for the second, and the
	 * current list size for an appended keyframe.
	 */
	public static int nextKeyframeToSet;
	public static boolean showKeyframesAdvanced = false;
	public static Handler mHandler;
	public static boolean activity_active;

	/**
	 * These flags are set by the handlers below before each motor command is sent.
	 */
	public static boolean wait_for_position_tl = false;
	public static boolean request_positions_tl = false;
	/**
	 * This is reset to 0 before motor positions are requested for a new keyframe.
	 */
	public static int position_ready_count_tl = 0;
	public static boolean wait_for_start_position_tl = false;
	public static boolean wait_for_finished_tl = false;
	public static boolean going_to_frame = false;
	public static boolean gotoframe_canceled = false;

	public static LinearLayout goToFrame;
    public static int frame_count_variable;

    public static ViewPager viewpager;
	public static ImageView chart;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timelapse_screen_2);
		Utils.sendAnalyticsEvent(Timelapse.this, "ActivityCreated", "Time-Lapse");

		// The screen stays on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mHandler = new Handler();
		ActionBar actionBar;
		
		getActionBar().setTitle(R.string.home_timelapse);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		context = this;
		// Keyframes are stored in the private preferences file "TLData".
		sharedPref = context.getSharedPreferences("TLData", MODE_PRIVATE);
		editor = sharedPref.edit();
		
		// Load failures are only logged, and the rest of setup continues with the state already in
		// TimelapseObject.
		try {
			loadSharedPrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}			
		
		// Advanced mode always starts off, whatever it was before.
		showKeyframesAdvanced = false;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The restore-or-reset decision is made only on the first opening while the time-lapse is
		// not started and not in demo mode. Every later onCreate goes to the else branch.
		if(TimelapseObject.timelapse_status == 0 && !Bluetooth.demo_mode && TimelapseObject.initial_open) {		// first opening, not started, no demo mode
			TimelapseObject.initial_open = false;
			// Stored keyframes are detected only through is_set on the first two entries. The list
			// must hold at least two entries at this point.
			if(!TimelapseObject.TLKeyFrames_LIST.get(0).is_set && !TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
				// no stored keyframes: start with empty start and end keyframes
				TimelapseObject.TLKeyFrames_LIST.clear();
				TimelapseObject.setCount(0);
		    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(0));
		    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
		    	TimelapseObject.TLKeyFrames_LIST.get(0).is_set = false;
		    	TimelapseObject.TLKeyFrames_LIST.get(1).is_set = false;
		    	
		    	// Position and is_static keys have the form "box.motor", built from each motor's
		    	// box number and motor number.
		    	for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
	    			MotorObject.Motor temp_m  = (MotorObject.Motor)entry.getValue();
	    			TimelapseObject.TLKeyFrames_LIST.get(0).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), 0.0d);	
	    			TimelapseObject.TLKeyFrames_LIST.get(1).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(),  0.0d);
	    			TimelapseObject.TLKeyFrames_LIST.get(0).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
	    			TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
	    			TimelapseObject.TLKeyFrames_LIST.get(0).is_calculated = false;
	    			TimelapseObject.TLKeyFrames_LIST.get(1).is_calculated = false;
	    		}
			    TimelapseObject.time_stamp = "00000000";
			    BoxObject.time_stamp_tl = "00000000";
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(R.string.keyframe_load_previous);
				builder.setMessage(R.string.keyframe_load_previous_restore);
				builder.setNegativeButton(R.string.load_text, new DialogInterface.OnClickListener() {						// send stored keyframes to the controller
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    	try {
					    	// i runs from 1 to size, and every access uses i-1, so all stored
					    	// keyframes are sent.
					    	for (int i=1;i<=TimelapseObject.TLKeyFrames_LIST.size();i++) {
					    		for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
					    			MotorObject.Motor temp_m  = (MotorObject.Motor)entry.getValue();
					    			// The stored position is unboxed and truncated to an int. A
					    			// missing motor key throws here, and the catch below then
					    			// resets the keyframes to empty defaults and saves them.
					    			int pos = (int)( (double) TimelapseObject.TLKeyFrames_LIST.get(i-1).positions.get(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber()));
					    			
					    	    	try {        	
					        			// This sleep runs once per keyframe per motor on the UI
					        			// thread. With 3 keyframes and 4 motors, that is 12 writes
					        			// and about 2.4 s of blocking.
					        			Thread.sleep(200);
					                } catch(InterruptedException ex) {
					                	ex.printStackTrace();
					                }
									try {
										// The message carries the box number, the motor number,
										// the 0-based keyframe index (i-1) and the integer
										// position, in that order.
										Bluetooth.mDataMDLP.setValue("<"+temp_m.getBoxNumber()+",TUP,3,"+temp_m.getMotorNumber()+","+(i-1)+","+pos+">\r\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									} catch (Exception e) {		
										e.printStackTrace();
									}
					    	    	
					    		}
					    	}			    	
				    	} 
				    	catch(Exception ex) {
				    		ex.printStackTrace();
				    		Toast.makeText(context, getResources().getString(R.string.error_loading_keyframes), Toast.LENGTH_LONG).show();
				    		
				    		TimelapseObject.TLKeyFrames_LIST.clear();
					    	TimelapseObject.setCount(0);
					    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(0));
					    	TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
					    	TimelapseObject.TLKeyFrames_LIST.get(0).is_set = false;
					    	TimelapseObject.TLKeyFrames_LIST.get(1).is_set = false;
					    	for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
				    			MotorObject.Motor temp_m  = (MotorObject.Motor)entry.getValue();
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
					}
				});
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
			    			MotorObject.Motor temp_m  = (MotorObject.Motor)entry.getValue();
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
			// When reopened, or while a time-lapse is active, every existing keyframe is treated
			// as set.
			for(int n=0; n<TimelapseObject.TLKeyFrames_LIST.size(); n++) {
				TimelapseObject.TLKeyFrames_LIST.get(n).is_set = true;
			}
			if(TimelapseObject.timelapse_status == 3)
				TimelapseObject.startTimer();
		}			
		// DEMO MODE SETTINGS
		if(Bluetooth.demo_mode) {			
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
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;

		// The pager height is a third of the screen height in pixels. For example, 1920 px gives
		// 640.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight / 3);

        viewpager.setLayoutParams(params);
        viewpager.setAdapter(new SimpleFragmentPagerAdapterTimelapse(getSupportFragmentManager()));

        viewpager.invalidate();

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Pages 0, 1 and 2 refresh the interval, controls and graph fragments in turn. The
                // selected page's indicator gets the highlight colour, and the others get grey.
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
		
		// The initial page gets its swipe hints here, because onPageSelected is not called for the
		// page shown first.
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
		
		startKeyframeButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// normal mode: set keyframe 1, advanced mode: delete keyframe 1
				if(!showKeyframesAdvanced) {
					if(Bluetooth.demo_mode) {
						if(TimelapseObject.TLKeyFrames_LIST.size() == 0) TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
						TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
						TimelapseObject.TLKeyFrames_LIST.get(0).time = 100.0 / TimelapseObject.fps;
						TimelapseObject.TLKeyFrames_LIST.get(0).is_set = true;
						updateScreen();
					}
					else {
						// Overwriting a keyframe that is already set needs confirmation.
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
							// After the first keyframe is removed, the former second entry moves
							// to index 0. If fewer than two remain, that entry is pinned to frame
							// 0 and a new end keyframe is appended at num_frames with every motor
							// at 0 and static.
							TimelapseObject.TLKeyFrames_LIST.remove(0);	
							TimelapseObject.setCount(TimelapseObject.TLKeyFrames_LIST.size());
							if(TimelapseObject.TLKeyFrames_LIST.size() < 2){
								TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
								TimelapseObject.TLKeyFrames_LIST.get(0).time = 100.0 / TimelapseObject.fps;
								TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
								for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
					    			MotorObject.Motor temp_m  = (MotorObject.Motor)entry.getValue();
					    			TimelapseObject.TLKeyFrames_LIST.get(1).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), 0.0d);	
					    			TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
					    		}	
							}
							// num_frames always follows the frame of the last keyframe after a
							// deletion.
							TimelapseObject.num_frames = (int) TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).frame;
													
							try {
								// The index sent for deletion is 0-based, with 0 for the first
								// keyframe and 1 for the second. The long-press move commands use
								// 1 and 2 instead.
								Bluetooth.mDataMDLP.setValue("<0,TDK,1,0>\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Advanced mode is left once neither of the first two keyframes is
							// set.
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

		startKeyframeButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The move is sent only if this keyframe is set. Only wait_for_position_tl stays
				// true, and data_received is cleared before sending so that only a reply to this
				// command is read.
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
		endKeyframeButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				// normal mode: set keyframe 2, advanced mode: delete keyframe 2
				if(!showKeyframesAdvanced) {
					if(Bluetooth.demo_mode) {
						// In demo mode, a missing second entry is created before it is filled in.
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
							// The end keyframe sits at num_frames, and its time is frame / fps.
							// For example, 1250 at 25 fps gives 50.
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
							// This deletion mirrors the first-keyframe one. If only one entry
							// remains, it is pinned to frame 0 and a fresh end keyframe is
							// appended at num_frames.
							TimelapseObject.TLKeyFrames_LIST.remove(1);
							TimelapseObject.setCount(TimelapseObject.TLKeyFrames_LIST.size());
							if(TimelapseObject.TLKeyFrames_LIST.size() < 2){
								TimelapseObject.TLKeyFrames_LIST.get(0).frame = 0;
								TimelapseObject.TLKeyFrames_LIST.get(0).time = 100.0 / TimelapseObject.fps;
								TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(TimelapseObject.num_frames));
								for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
					    			MotorObject.Motor temp_m  = (MotorObject.Motor)entry.getValue();
					    			TimelapseObject.TLKeyFrames_LIST.get(1).positions.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), 0.0d);	
					    			TimelapseObject.TLKeyFrames_LIST.get(1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), true);
					    		}	
							}
							TimelapseObject.num_frames = (int) TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-1).frame;
													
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
		addKeyframeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Bluetooth.demo_mode) Utils.showDialogBox(Timelapse.this, getResources().getString(R.string.keyframe_adding_demo), getResources().getString(R.string.keyframe_not_in_demo), false);
				else {
					// Extra keyframes can be added only after the first two are set.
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

						nomPicker1.setMaxValue(9);
						nomPicker1.setMinValue(0);
						// num_frames is split into six decimal digits, one per picker. For
						// example, 1250 gives 0,0,1,2,5,0. Counts above 999999 do not fit in these
						// pickers.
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
								// The index of the new keyframe is taken before the add below, so
								// it equals the position the new entry will occupy.
								nextKeyframeToSet = TimelapseObject.TLKeyFrames_LIST.size();
								// The six digit pickers are joined back into one number from 0 to
								// 999999. For example, the digits 0,0,1,2,5,0 give 1250.
								int temp = (nomPicker1.getValue() * 100000) + (nomPicker2.getValue() * 10000) + (nomPicker3.getValue()* 1000) + (nomPicker4.getValue() * 100) + (nomPicker5.getValue() * 10) + (nomPicker6.getValue() * 1);
								// A new keyframe must lie beyond the current last frame. Otherwise
								// a toast is shown and the dialog reopens, preset to the unchanged
								// num_frames.
								if(TimelapseObject.num_frames < temp) {
									TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
									TimelapseObject.num_frames = temp;
									// Here t_interval is divided by 10 before it is multiplied.
									// For example, 1250 frames with t_interval 50 gives 1250 * 5.0
									// = 6250.
									TimelapseObject.t_recording = TimelapseObject.num_frames * ((double) TimelapseObject.t_interval / 10);
									// The clip length is frames divided by fps. For example, 1250
									// frames at 25 fps gives 50.
									TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;
									if(TimelapseObject.getCount() > 1) {
										TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).time = TimelapseObject.t_length;																			
										TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).frame = TimelapseObject.num_frames;
									}
									setKeyframe(nextKeyframeToSet);
								} else {
									Toast.makeText(Timelapse.context, R.string.keyframe_pictures_larger_previous, Toast.LENGTH_LONG).show();
									// This reopens the dialog, preset again from the unchanged
									// num_frames.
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
		keyframesAdvanced.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!TimelapseObject.TLKeyFrames_LIST.get(0).is_set && !TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
					Toast.makeText(Timelapse.context, R.string.keyframe_set_keyframe_first, Toast.LENGTH_LONG).show();
				} else {
					if(showKeyframesAdvanced) showKeyframesAdvanced = false;
					else {
						showKeyframesAdvanced = true;
						// The count sent excludes the first or second keyframe when it is not set.
						// For example, 4 entries with the end unset send 3.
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
		reverseKeyframes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Reversal needs both the first and the second keyframe set.
					if(!TimelapseObject.TLKeyFrames_LIST.get(0).is_set || !TimelapseObject.TLKeyFrames_LIST.get(1).is_set) {
						Toast.makeText(Timelapse.context, R.string.keyframe_set_first_2, Toast.LENGTH_LONG).show();
						return;
					}

					double temp;

					// This swaps keyframe i with keyframe size-1-i for the first half of the list.
					// With 5 keyframes, 0 and 4 swap, 1 and 3 swap, and 2 stays where it is. Both
					// the position and the is_static flag move for every motor.
					for (int i=0; i<(TimelapseObject.TLKeyFrames_LIST.size()/2); i++) {
						for(int ii = 1; ii<=MotorObject.MOTORS_MAP.size(); ii++) {
							// Motors are looked up by the string keys "1" to "n", where n is the
							// map size, so MOTORS_MAP must use consecutive 1-based keys for this
							// loop to reach every motor.
							MotorObject.Motor temp_m = MotorObject.MOTORS_MAP.get(Integer.toString(ii));
							// The position is unboxed from the map, so a keyframe with no entry
							// for this motor throws here. The outer catch then ends the reversal
							// with the earlier swaps already applied.
							temp = (double) TimelapseObject.TLKeyFrames_LIST.get(i).positions.get(temp_m.getBoxNumber() + "." + temp_m.getMotorNumber());
							TimelapseObject.TLKeyFrames_LIST.get(i).positions.put(temp_m.getBoxNumber() + "." + temp_m.getMotorNumber(), TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - i - 1).positions.get(temp_m.getBoxNumber() + "." + temp_m.getMotorNumber()));
							TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size() - i - 1).positions.put(temp_m.getBoxNumber() + "." + temp_m.getMotorNumber(), temp);

							boolean tempStatic = (boolean) TimelapseObject.TLKeyFrames_LIST.get(i).is_static.get(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber());
							TimelapseObject.TLKeyFrames_LIST.get(i).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-i-1).is_static.get(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber()));
							TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.TLKeyFrames_LIST.size()-i-1).is_static.put(temp_m.getBoxNumber()+"."+temp_m.getMotorNumber(), tempStatic);
						}
					}

					// The times are copied first because the mirroring loop overwrites entries
					// that it reads again later at the mirrored index.
					double[] times = new double[TimelapseObject.TLKeyFrames_LIST.size()];
					for(int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
						times[i] = TimelapseObject.TLKeyFrames_LIST.get(i).time;
					}

					// mirror the inner keyframe times around the total duration
					double total = times[TimelapseObject.TLKeyFrames_LIST.size() - 1];
					for(int i = 1; i < TimelapseObject.TLKeyFrames_LIST.size() - 1; i++) {
						// Positions were swapped above, and times are mirrored here. Inner
						// keyframe i gets total minus the time of its mirror index, and the first
						// and last keep their times. For example, times 0, 10, 40, 100 become 0,
						// 60, 90, 100. The frame is then recomputed as time * fps and truncated,
						// so 60 at 25 fps gives 1500.
						TimelapseObject.TLKeyFrames_LIST.get(i).time = total - times[TimelapseObject.TLKeyFrames_LIST.size() - 1 - i];
						TimelapseObject.TLKeyFrames_LIST.get(i).frame = (int) (TimelapseObject.TLKeyFrames_LIST.get(i).time * TimelapseObject.fps);
					}

					try {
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
					e.printStackTrace();
				}
			}
		});
		
		picker_frame.setMinValue(0);		
		// The frame picker covers 0 to 99999.
		picker_frame.setMaxValue(99999);
		picker_frame.setWrapSelectorWheel(false);
		picker_frame.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
					// Only the direction of the change is used. The picker moves from oldVal by
					// frameNumberPickerStep, and setValue clamps the result to 0..99999. For
					// example, with a step of 25, scrolling up from 100 gives 125. Calling
					// setValue here does not fire this listener again.
					if(newVal < oldVal) numberPicker.setValue(oldVal - TimelapseObject.frameNumberPickerStep);
					else numberPicker.setValue(oldVal + TimelapseObject.frameNumberPickerStep);
			}
		});
		
		activity_active = true;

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
						// The step is built from three digits, so it ranges from 0 to 999. A step
						// of 0 keeps the frame picker on its current value.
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
		addKeyframe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!Bluetooth.demo_mode) {
					boolean exists = false;
					// A keyframe already at the picked frame blocks the add, so no two keyframes
					// share a frame.
					for (int i=1;i<=TimelapseObject.TLKeyFrames_LIST.size();i++) {
						if(TimelapseObject.TLKeyFrames_LIST.get(i-1).frame ==picker_frame.getValue()) exists = true;
					}
					if (exists) {
						Utils.showDialogBox(Timelapse.this, "Keyframes exists", "You already have a keyframe at this frame, select a different frame value.", false);
					}else {

						// The new keyframe is appended at the picked frame. num_frames then takes
						// the frame of the entry at getCount()-1.
						TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject(picker_frame.getValue()));
						if(TimelapseObject.getCount() > 1) {
							TimelapseObject.num_frames = (int) TimelapseObject.TLKeyFrames_LIST.get(TimelapseObject.getCount()-1).frame;
							TimelapseObject.t_recording = TimelapseObject.num_frames * ((double) TimelapseObject.t_interval);
							TimelapseObject.t_length = TimelapseObject.num_frames / TimelapseObject.fps;
						}

						// Only request_positions_tl stays true, and the ready counter restarts at
						// 0 before positions are requested.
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
							// the list is empty, the count is 0, the picker and the pager are back
							// at 0, and this state is saved.
							for (TimelapseObject tempObject: TimelapseObject.TLKeyFrames_LIST) {
								tempObject.positions.clear();
								tempObject.is_static.clear();
							}
							TimelapseObject.time_stamp = "00000000";
							BoxObject.time_stamp_tl = "00000000";
							TimelapseObject.TLKeyFrames_LIST.clear();
							TimelapseObject.setCount(0);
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
				// The dialog opens preset to the digits of the current frame_count_variable.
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
				LinearLayout.LayoutParams tempL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, 60));
				tempL.gravity = Gravity.CENTER;
				tempL.weight = 1;
				buttonStart.setLayoutParams(tempL);
				buttonStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int temp = (nomPicker1.getValue() * 100000) + (nomPicker2.getValue() * 10000) + (nomPicker3.getValue() * 1000) + (nomPicker4.getValue() * 100) + (nomPicker5.getValue() * 10) + (nomPicker6.getValue() * 1);

						// The target frame may not exceed num_frames. Frame 0 is allowed.
						if (temp <= TimelapseObject.num_frames) {
							going_to_frame = true;
							gotoframe_canceled = false;

							// frames_skipped accumulates the jump from the current frame to the
							// target. Moving from 200 to 500 adds 300, and moving back to 100
							// subtracts 100.
							TimelapseObject.frames_skipped += temp - TimelapseObject.frame_count_variable;
							TimelapseObject.frame_count_variable = temp;

							try {
								// The flags are updated before this 300 ms wait on the UI thread,
								// and the command is sent after it.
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
						// The cancel flag is set only when a move was started from this dialog.
						// The stop command is sent either way.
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
						// If a move was stopped, Back reopens this dialog with a toast, so the
						// user stays here until a move completes without being cancelled.
						if (gotoframe_canceled) {
							goToFrame.performClick();
							Toast.makeText(context, R.string.keyframe_need_to_move, Toast.LENGTH_LONG).show();
						} else {
							updateScreen();

                            try {
                                if (TimelapseGraphFragment.isActive) {
                                    // The int frame count becomes a float through its string form.
                                    // For example, 120 becomes "120.0" and then 120.0f.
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
		
		keep_active_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// keep_active and looping_status are exclusive. Turning keep_active on clears
				// looping, and turning looping on clears keep_active at 1220.
				if(TimelapseObject.keep_active) TimelapseObject.keep_active = false;
				 else {
					 TimelapseObject.keep_active = true;
					 TimelapseObject.looping_status = false;
					 // The frame at which keep_active was switched on is recorded.
					 TimelapseObject.frame_count_keep_active_on = TimelapseObject.frame_count_variable;
				}
				
				try {
					// Both flags are always sent, first TKA and then TLO, 250 ms apart, so the
					// controller receives the pair after each toggle.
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
				// Looping can be toggled only while the recording is incomplete or keep_active is
				// off.
				if(TimelapseObject.frame_count_variable < TimelapseObject.num_frames || !TimelapseObject.keep_active) { // RECORDING NOT COMPLETE !
					
					// parseInt runs before the demo check, so box "1" must exist with a numeric
					// version even in demo mode. Versions below 31 block the toggle with a toast.
					if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 31 && !Bluetooth.demo_mode)	Toast.makeText(context, R.string.needs_firmware_3_1, Toast.LENGTH_LONG).show();
					else {
						if(TimelapseObject.looping_status) {
							TimelapseObject.looping_status = false;
							if(TimelapseObject.timelapse_status > 0) {
								// The switch-off frame is recorded only when the time-lapse has
								// started and has already reached num_frames.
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
		// This runs last, so the views reflect the keyframe state chosen above.
		updateScreen();								

	}
}
