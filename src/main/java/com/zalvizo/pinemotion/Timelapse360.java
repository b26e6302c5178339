/*
 * Runs the setup and progress screen for a 360-degree panorama timelapse and keeps almost all of
 * its state in public static fields of this activity, Timelapse360Object and MotorObject, so the
 * pager fragments and the static helpers here can reach it. onCreate restores saved settings,
 * binds the views, wires the buttons, and then either reapplies the pan and tilt motor roles or
 * asks for them. updateScreen rebuilds the visible controls from that shared state after most
 * changes. Motor actions become short text commands written to Bluetooth.mDataMDLP, mostly after a
 * brief sleep, and settings are written to a private preferences file on pause, on destroy and
 * after dialogs change them.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Timelapse360 extends FragmentActivity
{
	private static final String TAG = Timelapse360.class.getSimpleName();
	/**
	 * Set in onCreate and used by the static methods for dialogs, toasts, inflation and resources,
	 * so those methods depend on the activity having been created first.
	 */
	public static Activity context;
	public static LinearLayout controlsContainer;
	public static LinearLayout frameContainer;
	public static LinearLayout goToFrame;
	public static LinearLayout startKeyframeButton, endKeyframeButton;
	public static ImageView startKeyframeCheck, endKeyframeCheck;
	public static TextView endText;
	public static ImageView page_indicator_1, page_indicator_2, page_indicator_3, page_indicator_4;
	public static TextView info, info2, keyframe_info;
    public static LinearLayout keyframesContainer;
	public static ViewPager viewpager;
	public static DonutProgress donut_progress;
    public static ImageView chart;
	public static TextView progress_pictures;
	public static TextView progress_pictures_rem;
	public static TextView progress_video;
	public static TextView progress_rec_rem;
	public static LinearLayout progress_container;
	public static LinearLayout controls_keyframe_container;
	public static DonutProgress donut_sub_progress;
	public static ProgressDialog progress;
	/**
	 * Opened on the private "TL360Data" file in onCreate. The single editor is reused by every
	 * saveSharedPrefs call, and that call commits it.
	 */
	public static SharedPreferences sharedPref;
	public static SharedPreferences.Editor editor;
	public static Handler mHandler;
	/**
	 * Raised when a jog slider drag begins and lowered when the finger is released.
	 */
	private static boolean moving_command_given = false;
	public static boolean activity_active;
	/**
	 * Request flags for the Bluetooth exchanges started here. The keyframe paths clear
	 * wait_for_position_tl, wait_for_finished_tl and wait_for_start_position_tl and zero
	 * position_ready_count_tl together. getCurrentPositionsAllMotors instead raises
	 * wait_for_position_tl and lowers request_positions_tl.
	 */
	public static boolean wait_for_position_tl = false;
	public static boolean request_positions_tl = false;
	public static int position_ready_count_tl = 0;
	public static boolean wait_for_start_position_tl = false;
	public static int wait_for_start_position_count_tl = 0;
	public static boolean wait_for_finished_tl = false;
	public static boolean wait_for_position_tl_for_keyframe = false;
	/**
	 * going_to_frame is raised when a go-to-frame command is sent. If Stop is pressed while it is
	 * up, gotoframe_canceled is raised instead, and the Go to Frame dialog then reopens itself on
	 * Back until a new go-to is started.
	 */
	public static boolean going_to_frame = false;
	public static boolean gotoframe_canceled = false;
	public static boolean move_test_active = false;
	public static boolean timeStamp_request = false;
	public static boolean show_frames = true;
	public static NumberPicker picker_frame;
	/**
	 * Keyframe index handed to setKeyframe: 0 from the Start button and 1 from the End button.
	 */
	public static int nextKeyframeToSet;
	public static boolean position_current_flag = false;
	public static double position_temp = 0;
	public static HorizontalScrollView motorsScroll;
	public static LinearLayout motorsContainer;
	public static ScrollView mainScroll;
	public static TextView frameSettings;
	public static LinearLayout addKeyframe;
	public static LinearLayout deleteKeyframes;
	public static ArrayList<ILineDataSet> dataSets;
	public static LineData data;
	public static PieChart interval_graph;
	public static LinearLayout keep_active_button, sound_button;
	public static ImageView img_keep_active, img_play_sound;
	public static TextView txt_keep_active, txt_play_sound;


    /**
     * The order of steps matters here. Saved settings are loaded before the keyframe list is read,
     * demo mode may replace the list, the views are bound before any listener or updateScreen uses
     * the static view fields, and the panorama grid limits are applied last.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.timelapse360_screen);
        Utils.sendAnalyticsEvent(Timelapse360.this, "ActivityCreated", "360-Degree");
		// Keeps the display on while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler = new Handler();
		getActionBar().setTitle(R.string.home_360);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		context=Timelapse360.this;
		sharedPref = context.getSharedPreferences("TL360Data", Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		// loadSharedPrefs only fills state when no keyframes are counted yet, so reopening the
		// screen keeps the keyframes already in memory. Any exception while parsing stored values
		// is printed, and the screen continues with whatever was loaded up to that point.
		try {
			loadSharedPrefs();
		} catch(Exception e) {
			e.printStackTrace();
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // While a run is in progress (status above 0), every keyframe is marked as set, so the
        // start and end check icons show.
        if(Timelapse360Object.timelapse360_status > 0) {
            for (int i = 0; i < Timelapse360Object.TLKeyFrames_LIST.size(); i++)
                Timelapse360Object.TLKeyFrames_LIST.get(i).is_set = true;
        }
        // Demo mode replaces the keyframes with two fixed ones at frames 0 and 200. Each holds
        // positions for four motors keyed "1.1" to "1.4", all static. Keys use the same box.motor
        // form as the rest of this class, and the count is reset before the list is refilled, as
        // in the other places that rebuild it.
        if(Bluetooth.demo_mode) {
			Timelapse360Object.TLKeyFrames_LIST.clear();
			Timelapse360Object.setCount(0);
			Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object(0));
			Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object(200));
			 Timelapse360Object.TLKeyFrames_LIST.get(0).positions.put("1.1", 0.0d);
			 Timelapse360Object.TLKeyFrames_LIST.get(0).is_static.put("1.1", true);
			 Timelapse360Object.TLKeyFrames_LIST.get(0).positions.put("1.2", 50.0d);
			 Timelapse360Object.TLKeyFrames_LIST.get(0).is_static.put("1.2", true);
			 Timelapse360Object.TLKeyFrames_LIST.get(0).positions.put("1.3", 20.0d);
			 Timelapse360Object.TLKeyFrames_LIST.get(0).is_static.put("1.3", true);
			 Timelapse360Object.TLKeyFrames_LIST.get(0).positions.put("1.4", 100.0d);
			 Timelapse360Object.TLKeyFrames_LIST.get(0).is_static.put("1.4", true);
			 Timelapse360Object.TLKeyFrames_LIST.get(1).positions.put("1.1", 100.0d);
			 Timelapse360Object.TLKeyFrames_LIST.get(1).is_static.put("1.1", true);
			 Timelapse360Object.TLKeyFrames_LIST.get(1).positions.put("1.2", 100.0d);
			 Timelapse360Object.TLKeyFrames_LIST.get(1).is_static.put("1.2", true);
			 Timelapse360Object.TLKeyFrames_LIST.get(1).positions.put("1.3", 60.0d);
			 Timelapse360Object.TLKeyFrames_LIST.get(1).is_static.put("1.3", true);
			 Timelapse360Object.TLKeyFrames_LIST.get(1).positions.put("1.4", 10.0d);
			 Timelapse360Object.TLKeyFrames_LIST.get(1).is_static.put("1.4", true);
		}
		controls_keyframe_container = (LinearLayout)findViewById(R.id.timelapse360_controls_keyframes);
		progress_container = (LinearLayout)findViewById(R.id.timelapse360_progress_container);
		controlsContainer = (LinearLayout)findViewById(R.id.timelapse360_controls);
        keyframesContainer = (LinearLayout) findViewById(R.id.timelapse360_keyframes_container);
		startKeyframeButton = (LinearLayout)findViewById(R.id.timelapse360_keyframe_start);
		endKeyframeButton = (LinearLayout)findViewById(R.id.timelapse360_keyframe_end);
		endText = (TextView)findViewById(R.id.timelapse360_end_text);
		startKeyframeCheck = (ImageView)findViewById(R.id.timelapse360_keyframe_start_check);
		endKeyframeCheck = (ImageView)findViewById(R.id.timelapse360_keyframe_end_check);
		page_indicator_1 = (ImageView)findViewById(R.id.page_indicator_1);
		page_indicator_2 = (ImageView)findViewById(R.id.page_indicator_2);
		page_indicator_3 = (ImageView)findViewById(R.id.page_indicator_3);
		page_indicator_4 = (ImageView)findViewById(R.id.page_indicator_4);
		info = (TextView)findViewById(R.id.info_text_tl360);
		info2 = (TextView)findViewById(R.id.info_text_tl2);
		keyframe_info = (TextView)findViewById(R.id.tl360_keyframe_info);
		donut_progress = (DonutProgress) findViewById(R.id.timelapse360_donut_progress);
		progress_pictures = (TextView)findViewById(R.id.timelapse360_pictures);
		progress_pictures_rem = (TextView)findViewById(R.id.timelapse360_pictures_remaining);
		progress_rec_rem = (TextView)findViewById(R.id.timelapse360_rec_remaining);
		progress_video = (TextView)findViewById(R.id.timelapse360_video_length);
		donut_sub_progress = (DonutProgress) findViewById(R.id.timelapse360_donut_progress_subinterval);
        keep_active_button = (LinearLayout) findViewById(R.id.timelapse360_keep_active);
        img_keep_active = (ImageView) findViewById(R.id.img_keep_aktive);
        txt_keep_active = (TextView) findViewById(R.id.txt_keep_active);
        sound_button = (LinearLayout) findViewById(R.id.timelapse360_play_sound);
        img_play_sound = (ImageView) findViewById(R.id.img_sound);
        txt_play_sound = (TextView) findViewById(R.id.txt_sound);
        picker_frame = (NumberPicker) findViewById(R.id.pickerFrame);
		frameSettings = (TextView)findViewById(R.id.frame_settings);
		addKeyframe = (LinearLayout)findViewById(R.id.add_keyframe);
		deleteKeyframes = (LinearLayout)findViewById(R.id.delete_keyframes);
		motorsContainer = (LinearLayout)findViewById(R.id.timelapse360_motors_container);
		motorsScroll = (HorizontalScrollView)findViewById(R.id.timelapse360_motor_scrollview);
		mainScroll = (ScrollView)findViewById(R.id.main_scroll);
        frameContainer = (LinearLayout)findViewById(R.id.timelapse360_frame_container);
        goToFrame = (LinearLayout)findViewById(R.id.timelapse360_gotoframe);
        viewpager = (ViewPager)findViewById(R.id.timelapse360_viewpager);
		// The pager is one third of the screen height in pixels. For example, a 1920 px tall
		// display gives a 640 px pager.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		viewpager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height/3));
		viewpager.setAdapter(new SimpleFragmentPagerAdapterTimelapse360(getSupportFragmentManager()));
		viewpager.invalidate();
		// On each page change, the matching indicator dot is tinted blue and the others grey. The
		// page's own fragment is then refreshed, followed by this activity's controls, because
		// updateScreen chooses which motors and which info text to show from the current page.
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				if(position==0)
				{
					page_indicator_1.setColorFilter(Color.parseColor("#FF1E90FF"));
					page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_3.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_4.setColorFilter(Color.parseColor("#FF6A6A6A"));
					viewpager.invalidate();
					Timelapse360SubIntervalFragment.updateScreen();
					updateScreen();
				}
				if(position==1)
				{
					page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_2.setColorFilter(Color.parseColor("#FF1E90FF"));
					page_indicator_3.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_4.setColorFilter(Color.parseColor("#FF6A6A6A"));
					viewpager.invalidate();
					Timelapse360IntervalFragment.updateScreen();
					updateScreen();
				}
				if(position==2)
				{
					page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_3.setColorFilter(Color.parseColor("#FF1E90FF"));
					page_indicator_4.setColorFilter(Color.parseColor("#FF6A6A6A"));
					viewpager.invalidate();
					Timelapse360ControlsFragment.updateScreen();
					updateScreen();
				}
				// The graph page has no fragment updateScreen call. Its redraw is wrapped so that
				// an exception from the chart is printed and does not abort the page switch.
				if(position==3)
				{
					page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_3.setColorFilter(Color.parseColor("#FF6A6A6A"));
					page_indicator_4.setColorFilter(Color.parseColor("#FF1E90FF"));
					viewpager.invalidate();
					updateScreen();
                    try {
                        Timelapse360GraphFragment.invalidateGraph();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
		// Setting the start keyframe requires a run of more than one frame. If keyframe 0 is
		// already set, the user confirms the overwrite first. In both cases keyframe 0 is pinned
		// to frame 0 and time 0 before setKeyframe(0) asks every motor for its position.
		startKeyframeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(Timelapse360Object.num_frames > 1)
				{
					if(Timelapse360Object.TLKeyFrames_LIST.get(0).is_set)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						builder.setTitle(R.string.keyframe_overwrite);
						builder.setMessage(R.string.keyframe_new_pos);
						builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								nextKeyframeToSet = 0;
								// Creates the first entry when the list is empty, so get(0) below
								// cannot fail.
								if(Timelapse360Object.TLKeyFrames_LIST.size() == 0)
									Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object());
								Timelapse360Object.TLKeyFrames_LIST.get(0).frame = 0;
								Timelapse360Object.TLKeyFrames_LIST.get(0).time = 0;
								setKeyframe(nextKeyframeToSet);
							}
						});
						builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
					else
					{
						nextKeyframeToSet = 0;
						if(Timelapse360Object.TLKeyFrames_LIST.size() == 0)
							Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object());
						Timelapse360Object.TLKeyFrames_LIST.get(0).frame = 0;
						Timelapse360Object.TLKeyFrames_LIST.get(0).time = 0;
						setKeyframe(nextKeyframeToSet);
					}
				}
				else
					Toast.makeText(context, R.string.set_more_intervals, Toast.LENGTH_LONG).show();
			}
		});
		// The end keyframe is index 1 and is placed at the last frame: frame = num_frames and time
		// = frame / fps. For example, 500 frames at 25 fps gives 20.0 s, and the cast to double
		// keeps the fraction (501 / 25 = 20.04).
		endKeyframeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(Timelapse360Object.num_frames > 1)
				{
					// get(1) needs at least two entries; the list is only grown below, after the
					// overwrite question.
					if(Timelapse360Object.TLKeyFrames_LIST.get(1).is_set)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);
						builder.setTitle(R.string.keyframe_overwrite);
						builder.setMessage(R.string.keyframe_new_pos);
						builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								nextKeyframeToSet = 1;
								// The list is only grown when it holds exactly one entry, so the
								// new object lands at index 1.
								if(Timelapse360Object.TLKeyFrames_LIST.size() == 1)
									Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object());
								Timelapse360Object.TLKeyFrames_LIST.get(1).frame = Timelapse360Object.num_frames;
								Timelapse360Object.TLKeyFrames_LIST.get(1).time = (double)Timelapse360Object.TLKeyFrames_LIST.get(1).frame/Timelapse360Object.fps;
								setKeyframe(nextKeyframeToSet);
							}
						});
						builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
					else
					{
						nextKeyframeToSet = 1;
						if(Timelapse360Object.TLKeyFrames_LIST.size() == 1)
							Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object());
						Timelapse360Object.TLKeyFrames_LIST.get(1).frame = Timelapse360Object.num_frames;
						Timelapse360Object.TLKeyFrames_LIST.get(1).time = (double)Timelapse360Object.TLKeyFrames_LIST.get(1).frame/Timelapse360Object.fps;
						setKeyframe(nextKeyframeToSet);
					}
				}
				else
					Toast.makeText(context, R.string.set_more_intervals, Toast.LENGTH_LONG).show();
			}
		});
		// The frame picker covers 0 to 99999 and does not wrap, so stepping below 0 or above the
		// maximum stops at the limit instead of jumping to the other end.
		picker_frame.setMinValue(0);
		picker_frame.setMaxValue(99999);
		picker_frame.setWrapSelectorWheel(false);
		// Replaces the picker's one-unit step with frameNumberPickerStep. With a step of 50,
		// scrolling down from 300 lands on 250 and scrolling up lands on 350.
		// NumberPicker.setValue does not call this listener again, so each scroll moves once, and
		// values beyond the range are clamped because wrapping is off.
		picker_frame.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				if(newVal < oldVal)
					picker.setValue(oldVal-Timelapse360Object.frameNumberPickerStep);
				else
					picker.setValue(oldVal+Timelapse360Object.frameNumberPickerStep);
			}
		});
		activity_active = true;

        // Edits frameNumberPickerStep as three digit wheels for hundreds, tens and units. A step
        // of 125 opens as 1, 2, 5, and Set rebuilds it as 1*100 + 2*10 + 5. The negative button
        // only closes the dialog.
        frameSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle("Frame Settings");
                LinearLayout l2 = new LinearLayout(context);
                LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                p2.setMargins(0, 0, 0, Utils.pxFromDp(context, 16));
                p2.gravity = Gravity.CENTER;
                l2.setOrientation(LinearLayout.VERTICAL);
                l2.setLayoutParams(p2);
                l2.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout l2_1 = new LinearLayout(context);
                l2_1.setOrientation(LinearLayout.HORIZONTAL);
                l2_1.setLayoutParams(p2);
                l2_1.setGravity(Gravity.CENTER_VERTICAL);

                final NumberPicker nomPicker1 = new NumberPicker(context);
                final NumberPicker nomPicker2 = new NumberPicker(context);
                final NumberPicker nomPicker3 = new NumberPicker(context);

                TextView info = new TextView(context);
                info.setText("Frame Selection Step: ");
                l2_1.addView(info);
				LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Utils.pxFromDp(context,44), LinearLayout.LayoutParams.WRAP_CONTENT);
                nomPicker1.setMaxValue(9);
                nomPicker1.setMinValue(0);
                nomPicker1.setValue(Timelapse360Object.frameNumberPickerStep / 100);
                nomPicker1.setScaleX(0.9f);
                nomPicker1.setScaleY(0.9f);
                nomPicker1.setLayoutParams(pp);
                l2_1.addView(nomPicker1);
                nomPicker2.setMaxValue(9);
                nomPicker2.setMinValue(0);
                nomPicker2.setValue((Timelapse360Object.frameNumberPickerStep / 10) % 10);
                nomPicker2.setScaleX(0.9f);
                nomPicker2.setScaleY(0.9f);
                nomPicker2.setLayoutParams(pp);
                l2_1.addView(nomPicker2);
                nomPicker3.setMaxValue(9);
                nomPicker3.setMinValue(0);
                nomPicker3.setValue(Timelapse360Object.frameNumberPickerStep % 10);
                nomPicker3.setScaleX(0.9f);
                nomPicker3.setScaleY(0.9f);
                nomPicker3.setLayoutParams(pp);
                l2_1.addView(nomPicker3);

                l2.addView(l2_1);

                builder.setView(l2);

                builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Timelapse360Object.frameNumberPickerStep = nomPicker1.getValue() * 100 + nomPicker2.getValue() * 10 + nomPicker3.getValue();
                    }
                });

                builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alertDialog = builder.create();

                alertDialog.show();
            }
        });

		// Adding a keyframe is limited to two and needs a connected controller. The new keyframe
		// takes the frame picker's value. After the durations are recomputed, the request flags
		// are reset and getMotorPositions asks each motor for its position under the new
		// keyframe's index.
		addKeyframe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(!Bluetooth.demo_mode)
				{
					if(Timelapse360Object.getCount() < 2)
					{
						Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object(picker_frame.getValue()));
						// Once there are two keyframes, the last one's frame becomes num_frames
						// and the durations follow from it: t_recording = num_frames * t_interval
						// / 10 and t_length = num_frames / fps. Example: 500 frames at 25 fps
						// gives 20 s.
						if(Timelapse360Object.getCount() > 1)
						{
							Timelapse360Object.num_frames = Timelapse360Object.TLKeyFrames_LIST.get(Timelapse360Object.getCount()-1).frame;
							Timelapse360Object.t_recording = Timelapse360Object.num_frames * Timelapse360Object.t_interval / 10.0;
							Timelapse360Object.t_length = (double) Timelapse360Object.num_frames / Timelapse360Object.fps;
						}
						// Same flag reset as in setKeyframe: positions are requested, and no other
						// wait is pending.
						request_positions_tl = true;
						wait_for_finished_tl = false;
						wait_for_position_tl = false;
						wait_for_start_position_tl = false;
						position_ready_count_tl = 0;
						getMotorPositions();
					}
					else
					{
						Toast.makeText(context, "Max. number of keyframesList reached!", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// not supported in demo_mode
					Utils.showDialogBox(Timelapse360.this, "Adding Keyframes","Not supported in Demo Mode. When connected to a Pine Controller, you will be able to set the current position of all motors as a keyframe. A keyframe is a location/direction of interest e.g. start, end, or reference position. Each keyframe is associated with a frame number at which the systems' motors should be at this specific keyframe.", false);
				}
			}
		});
		// Deleting all keyframes asks for confirmation first; in demo mode only a toast is shown.
		deleteKeyframes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(!Bluetooth.demo_mode)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Timelapse360.this);
					builder.setMessage("Are you sure you want to delete all keyframesList?");
					builder.setCancelable(false);
					builder.setTitle("Warning");
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// All positions and static flags are emptied before the list is
							// cleared and given the two unset starting keyframes of "start new",
							// every motor at 0 and static. Then the time stamps are reset,
							// everything is saved, and the screen is redrawn with the pager back
							// on page 0.
							for(Timelapse360Object obj : Timelapse360Object.TLKeyFrames_LIST)
							{
								obj.positions.clear();
								obj.is_static.clear();
							}
							Timelapse360Object.time_stamp = "00000000";
							BoxObject.time_stamp_tl360 = "00000000";
							Timelapse360Object.TLKeyFrames_LIST.clear();
							Timelapse360Object.setCount(0);
							Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object());
							Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object());
							for(Timelapse360Object obj : Timelapse360Object.TLKeyFrames_LIST)
							{
								for(MotorObject.Motor m : MotorObject.MOTORS_MAP.values())
								{
									obj.positions.put(m.getBoxNumber()+"."+m.getMotorNumber(), 0d);
									obj.is_static.put(m.getBoxNumber()+"."+m.getMotorNumber(), true);
								}
							}
							// The frame picker and the pager are reset so the screen starts from
							// the first page and frame 0.
							picker_frame.setValue(0);
							viewpager.setCurrentItem(0);
							viewpager.invalidate();
							saveSharedPrefs();
							updateScreen();
						}
					});
					builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					Toast.makeText(Timelapse360.this, "Not supported in DEMO Mode.", Toast.LENGTH_LONG).show();
				}
			}
		});
		// The Go to Frame dialog splits frame_count_variable into six digit wheels, from
		// hundred-thousands down to units. For example, 1234 opens as 0, 0, 1, 2, 3, 4. Stop and
		// Play sit in a row under the wheels.
		goToFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle("Go to Frame");
				LinearLayout l = new LinearLayout(context);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins(0, 0, 0, Utils.pxFromDp(context, 16));
				p.gravity = Gravity.CENTER;
				l.setOrientation(LinearLayout.VERTICAL);
				l.setLayoutParams(p);
				l.setGravity(Gravity.CENTER_VERTICAL);

				LinearLayout l2 = new LinearLayout(context);
				l2.setOrientation(LinearLayout.HORIZONTAL);
				l2.setLayoutParams(p);
				l2.setGravity(Gravity.CENTER_VERTICAL);

				final NumberPicker nomPicker1 = new NumberPicker(context);
				final NumberPicker nomPicker2 = new NumberPicker(context);
				final NumberPicker nomPicker3 = new NumberPicker(context);
				final NumberPicker nomPicker4 = new NumberPicker(context);
				final NumberPicker nomPicker5 = new NumberPicker(context);
				final NumberPicker nomPicker6 = new NumberPicker(context);

				LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Utils.pxFromDp(context,44), LinearLayout.LayoutParams.WRAP_CONTENT);

				nomPicker1.setMaxValue(9);
				nomPicker1.setMinValue(0);
				nomPicker1.setValue(Timelapse360Object.frame_count_variable/100000);
				nomPicker1.setScaleX(0.9f);
				nomPicker1.setScaleY(0.9f);
				nomPicker1.setLayoutParams(pp);
				l2.addView(nomPicker1);

				nomPicker2.setMaxValue(9);
				nomPicker2.setMinValue(0);
				nomPicker2.setValue((Timelapse360Object.frame_count_variable/10000)%10);
				nomPicker2.setScaleX(0.9f);
				nomPicker2.setScaleY(0.9f);
				nomPicker2.setLayoutParams(pp);
				l2.addView(nomPicker2);

				nomPicker3.setMaxValue(9);
				nomPicker3.setMinValue(0);
				nomPicker3.setValue((Timelapse360Object.frame_count_variable/1000)%10);
				nomPicker3.setScaleX(0.9f);
				nomPicker3.setScaleY(0.9f);
				nomPicker3.setLayoutParams(pp);
				l2.addView(nomPicker3);

				nomPicker4.setMaxValue(9);
				nomPicker4.setMinValue(0);
				nomPicker4.setValue((Timelapse360Object.frame_count_variable/100)%10);
				nomPicker4.setScaleX(0.9f);
				nomPicker4.setScaleY(0.9f);
				nomPicker4.setLayoutParams(pp);
				l2.addView(nomPicker4);

				nomPicker5.setMaxValue(9);
				nomPicker5.setMinValue(0);
				nomPicker5.setValue((Timelapse360Object.frame_count_variable/10)%10);
				nomPicker5.setScaleX(0.9f);
				nomPicker5.setScaleY(0.9f);
				nomPicker5.setLayoutParams(pp);
				l2.addView(nomPicker5);

				nomPicker6.setMaxValue(9);
				nomPicker6.setMinValue(0);
				nomPicker6.setValue(Timelapse360Object.frame_count_variable%10);
				nomPicker6.setScaleX(0.9f);
				nomPicker6.setScaleY(0.9f);
				nomPicker6.setLayoutParams(pp);
				l2.addView(nomPicker6);

				LinearLayout l3 = new LinearLayout(context);
				l3.setOrientation(LinearLayout.HORIZONTAL);
				l3.setLayoutParams(p);
				l3.setGravity(Gravity.CENTER_VERTICAL);
				l3.setPadding(Utils.pxFromDp(context,43),0,Utils.pxFromDp(context,43),0);

				ImageView play = new ImageView(context);
				play.setImageResource(R.drawable.icon_play_big);
				play.setColorFilter(Color.parseColor("#FF0DB30D"));
				LinearLayout.LayoutParams pl2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.pxFromDp(context,60));
				pl2.gravity = Gravity.CENTER;
				pl2.weight = 1;
				play.setLayoutParams(pl2);

				play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Rebuilds the frame number from the six wheels. Only frames up to
						// num_frames are sent. frame_count_variable and the two go-to flags are
						// updated before the TGF command is written, and the calling UI thread is
						// blocked for 300 ms before the write.
						int frameToGo = nomPicker1.getValue()*100000+nomPicker2.getValue()*10000+nomPicker3.getValue()*1000+nomPicker4.getValue()*100+nomPicker5.getValue()*10+nomPicker6.getValue()*1;
						if(frameToGo <= Timelapse360Object.num_frames)
						{
							going_to_frame = true;
							gotoframe_canceled = false;
							Timelapse360Object.frame_count_variable = frameToGo;
							try
							{
								Thread.sleep(300);
							} catch (InterruptedException e1)
							{
								e1.printStackTrace();
							}
							try
							{
								Bluetooth.mDataMDLP.setValue("<0,TGF,1,"+frameToGo+">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e1)
							{
								e1.printStackTrace();
							}
						}
						else
						{
							Toast.makeText(context, "Frame does not exist", Toast.LENGTH_LONG).show();
						}
					}
				});

				ImageView stop = new ImageView(context);
				stop.setImageResource(R.drawable.icon_stop_big);
				stop.setColorFilter(Color.parseColor("#FFDC143C"));
				stop.setLayoutParams(pl2);
				// Stop turns a pending go-to into a canceled one, then sends an MEC command
				// addressed to box 0 with the values 0 and 300. The command is sent even when no
				// go-to was running.
				stop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(going_to_frame)
						{
							going_to_frame = false;
							gotoframe_canceled = true;
						}
						try
						{
							Thread.sleep(300);
						} catch (InterruptedException e1)
						{
							e1.printStackTrace();
						}
						try
						{
							Bluetooth.mDataMDLP.setValue("<0,MEC,2,0,300>\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				l3.addView(stop);
				l3.addView(play);

				l.addView(l2);
				l.addView(l3);

				builder.setView(l);

				// After a canceled go-to, Back reopens the dialog through performClick and shows a
				// toast, so the user cannot leave without reaching a frame. Otherwise the screen
				// is refreshed and, if the graph is showing, the current frame is highlighted
				// there. The int is converted through text, so 1234 becomes "1234.0" and then
				// 1234.0f.
				builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(gotoframe_canceled)
						{
							goToFrame.performClick();
							Toast.makeText(context, "Need to move to specific frame before you can continue", Toast.LENGTH_LONG).show();
						}
						else
						{
							updateScreen();
							if(Timelapse360GraphFragment.isActive)
								Timelapse360GraphFragment.chart.highlightValue(Float.valueOf(Double.toString(Timelapse360Object.frame_count_variable)), 0, false);
						}
					}
				});

				AlertDialog alertDialog = builder.create();

				alertDialog.show();
			}
		});

        // Flips keep_active, then sends PKA to box 0 with 1 or 0 to match the new value, after a
        // 250 ms pause on the UI thread.
        keep_active_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Timelapse360Object.keep_active)
                    Timelapse360Object.keep_active = false;
                else
                    Timelapse360Object.keep_active = true;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Bluetooth.mDataMDLP.setValue("<0,PKA,1," + (Timelapse360Object.keep_active ? "1" : "0") + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateScreen();
            }
        });

		// The finish sound flag is only changed in memory and on screen; it is persisted by
		// saveSharedPrefs under "tl360_sound".
		sound_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Timelapse360Object.play_finish_sound)
					Timelapse360Object.play_finish_sound = false;
				else
					Timelapse360Object.play_finish_sound = true;
				updateScreen();
			}
		});

		// Counts motors that already have a pan or tilt role. Motors are looked up by the keys "1"
		// up to the map size, the same numbering used by setKeyframe and updateScreen.
		int moitons_with_tl360 = 0;
		for(int i=1; i<=MotorObject.MOTORS_MAP.size(); i++)
		{
			MotorObject.Motor m = MotorObject.MOTORS_MAP.get(Integer.toString(i));
			if(m.getUseTimelapse360() > 0)
				moitons_with_tl360++;
		}

		// With exactly two motors holding a role and the selection dialog switched off, the stored
		// roles are resent with PMF, 1 for pan and 2 for tilt, each after a 300 ms pause. In every
		// other case showMotorSelectDialog runs, and it does nothing while a run is active.
		if(moitons_with_tl360 == 2 && Timelapse360Object.dontShowMotorSelect)
		{
			for(Map.Entry<String, MotorObject.Motor> entryM : MotorObject.MOTORS_MAP.entrySet()) {
				MotorObject.Motor m = entryM.getValue();
				if(m.getUseTimelapse360() == 1)
				{
					try
					{
						Thread.sleep(300);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					try
					{
						Bluetooth.mDataMDLP.setValue("<" + m.getBoxNumber() + ",PMF,2," + m.getMotorNumber() + ",1>\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if(m.getUseTimelapse360() == 2)
				{
					try
					{
						Thread.sleep(300);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					try
					{
						Bluetooth.mDataMDLP.setValue("<" + m.getBoxNumber() + ",PMF,2," + m.getMotorNumber() + ",2>\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			updateScreen();
		}
		else
		{
			showMotorSelectDialog();
		}

		// vertical_pictures is clamped to at least 3. The upper limit is 5 when box 1 reports a
		// version number of 15 or lower, and 50 otherwise. For example, a stored 60 on version 20
		// becomes 50, and a stored 7 on version 15 becomes 5.
		if(Timelapse360Object.vertical_pictures < 3)
			Timelapse360Object.vertical_pictures = 3;

		if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) <= 15)
		{
			if(Timelapse360Object.vertical_pictures > 5)
				Timelapse360Object.vertical_pictures = 5;
		}
		else
		{
			if(Timelapse360Object.vertical_pictures > 50)
				Timelapse360Object.vertical_pictures = 50;
		}

		// Per-row limits: rows other than the first and last get at least 2 pictures. On version
		// 15 or lower, every row gets at most 9, and the last row at most 2. With 4 rows holding
		// 1, 1, 12, 5, the result is 1, 2, 9, 2.
		for(int i = 0; i < Timelapse360Object.vertical_pictures; i++)
		{
			if(i > 0 && i < Timelapse360Object.vertical_pictures -1)
			{
				if(Timelapse360Object.horizontal_pictures[i] < 2)
					Timelapse360Object.horizontal_pictures[i] = 2;
			}
			if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) <= 15)
			{
				if(Timelapse360Object.horizontal_pictures[i] > 9)
					Timelapse360Object.horizontal_pictures[i] = 9;
				if(i == Timelapse360Object. vertical_pictures - 1 && Timelapse360Object.horizontal_pictures[i] > 2)
					Timelapse360Object.horizontal_pictures[i] = 2;
			}
		}
	}

	/**
	 * Flags are reset and a progress dialog is shown before the requests start. A background
	 * runnable then walks motors "1" to n. For each one it raises request_positions_tl, empties
	 * the three Bluetooth receive buffers, waits 300 ms and sends PPO with the box, the motor
	 * number and the keyframe index.
	 */
	static void setKeyframe(final int keyframe)
	{
		request_positions_tl = true;
		wait_for_finished_tl = false;
		wait_for_position_tl = false;
		wait_for_start_position_tl = false;
		position_ready_count_tl = 0;

		progress = new ProgressDialog(context);
		progress.setTitle(R.string.keyframe_setting);
		progress.setMessage(context.getResources().getString(R.string.keyframe_wait));
		progress.setCancelable(false);
		progress.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel removes the last keyframe and lowers the count only for an index above 1.
				// For the start (0) and end (1) keyframes the list stays as it is, and the dialog
				// is only dismissed.
				if(keyframe > 1)
				{
					try
					{
						Thread.sleep(200);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					try
					{
						Timelapse360Object.TLKeyFrames_LIST.remove(Timelapse360Object.getCount() - 1);
						Timelapse360Object.setCount(Timelapse360Object.getCount() - 1);
					} catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				dialog.dismiss();
			}});
		progress.show();

		// AsyncTask.execute runs the runnable on AsyncTask's shared serial executor, away from the
		// UI thread, so the 300 ms pauses between motors do not freeze the screen.
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++)
				{
					MotorObject.Motor m = MotorObject.MOTORS_MAP.get(Integer.toString(i));
					request_positions_tl = true;
					Bluetooth.data_received = "";
					Bluetooth.data_received_final = "";
					Bluetooth.data_received_last = "";
					try
					{
						Thread.sleep(300);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					try
					{
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(m.getBoxNumber()) + ",PPO,3," + m.getMotorNumber() + "," + keyframe + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}});
	}

	/**
	 * Blocks the caller for 200 ms, then empties data_received, lowers wait_for_position_tl,
	 * raises timeStamp_request and sends PGZ to box 1.
	 */
	public static void getTimeStamp()
	{
		try
		{
			Thread.sleep(200);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		Bluetooth.data_received = "";
		wait_for_position_tl = false;
		timeStamp_request = true;
		try
		{
			Bluetooth.mDataMDLP.setValue("<1,PGZ,1>\r\n");
			Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only runs while no run is active. It first sends PMF to box 0 with 0 and 0. It then offers
	 * two spinners over the motor names plus a trailing "-" entry. Each spinner first points at
	 * the index equal to the motor map size, which is the "-" entry when MOTORS_LIST holds one
	 * name per motor.
	 */
	public static void showMotorSelectDialog()
	{
		if(Timelapse360Object.timelapse360_status == 0)
		{
			try
			{
				Bluetooth.mDataMDLP.setValue("<0,PMF,2,0,0>\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.motor_selection);
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			final LinearLayout l = new LinearLayout(context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.CENTER;
			p.setMargins(Utils.pxFromDp(context,16),Utils.pxFromDp(context,8),Utils.pxFromDp(context,16),Utils.pxFromDp(context,12));
			l.setOrientation(LinearLayout.VERTICAL);
			l.setLayoutParams(p);
			l.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout l2 = new LinearLayout(context);
			l2.setOrientation(LinearLayout.VERTICAL);
			l2.setLayoutParams(p);
			l2.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p1.gravity = Gravity.CENTER_VERTICAL;

			TextView info = new TextView(context);
			info.setText(R.string.motor_selection_pan_tilt);
			info.setLayoutParams(p1);
			info.setTextSize(16);
			info.setPadding(0, 20, 0, 20);
			l2.addView(info);


			List<String> list = new ArrayList<String>(MotorObject.MOTORS_LIST.size());
			for (String s : MotorObject.MOTORS_LIST) {
				list.add(s);
			}
			list.add("-");

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(R.layout.spinner_item);

			TextView pan_legend = new TextView(context);
			pan_legend.setText("Pan:");
			pan_legend.setTextSize(16);
			pan_legend.setLayoutParams(p1);
			pan_legend.setPadding(0, 20, 0, 20);
			l2.addView(pan_legend);

			final Spinner spinner_pan = new Spinner(context);
			spinner_pan.setAdapter(adapter);
			l2.addView(spinner_pan);
			TextView tilt_legend = new TextView(context);
			tilt_legend.setText("Tilt:");
			tilt_legend.setTextSize(16);
			tilt_legend.setLayoutParams(p1);
			tilt_legend.setPadding(0, 30, 0, 20);
			l2.addView(tilt_legend);
			final Spinner spinner_tilt = new Spinner(context);
			spinner_tilt.setAdapter(adapter);
			l2.addView(spinner_tilt);
			spinner_tilt.setPadding(0, 0, 0, 50);
			spinner_pan.setSelection(MotorObject.MOTORS_MAP.size());
			spinner_tilt.setSelection(MotorObject.MOTORS_MAP.size());

			// Motors that already hold a role are preselected through their id minus one; for
			// example, motor id "3" selects spinner position 2.
			for(Map.Entry<String, MotorObject.Motor> entryMotor : MotorObject.MOTORS_MAP.entrySet()) {
				MotorObject.Motor m = entryMotor.getValue();
				if(m.getUseTimelapse360() == 1)
					spinner_pan.setSelection(Integer.parseInt(m.getMotorId())-1);
				if(m.getUseTimelapse360() == 2)
					spinner_tilt.setSelection(Integer.parseInt(m.getMotorId())-1);
			}

			final CheckBox switchDontShow = new CheckBox(context);
			switchDontShow.setText(R.string.motor_selection_dont_show);
			switchDontShow.setChecked(Timelapse360Object.dontShowMotorSelect);

			l2.addView(switchDontShow);

			l.addView(l2);
			builder.setView(l);
			// Back is offered only when the dialog was not opened from the quick setup menu item,
			// and it closes the activity. Because the dialog cannot be cancelled, the menu-opened
			// version can only be left through Continue.
			if(!Timelapse360Object.motor_icon_tapped)
			{
				builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						context.finish();
					}

				});
			}

			builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Validation runs in order. Equal positions mean either both are "-" or the
					// same motor was picked twice. Otherwise, a single "-" means one role is
					// missing. Each failure shows a toast and opens a fresh dialog. For example,
					// pan on the first motor with tilt "-" takes the second branch.
					if(spinner_pan.getSelectedItemPosition() == spinner_tilt.getSelectedItemPosition())
					{
						if(spinner_pan.getSelectedItem().equals("-") && spinner_tilt.getSelectedItem().equals("-"))
							Toast.makeText(context, R.string.motor_selection_need_pan_tilt, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(context, R.string.motor_selection_different_pan_tilt, Toast.LENGTH_LONG).show();
						showMotorSelectDialog();
					}
					else if(spinner_pan.getSelectedItem().equals("-") || spinner_tilt.getSelectedItem().equals("-"))
					{
						Toast.makeText(context, R.string.motor_selection_pan_tilt_required, Toast.LENGTH_LONG).show();
						showMotorSelectDialog();
					}
					else
					{
						// A valid choice rebuilds two fresh keyframes with every motor at 0 and
						// static, clears all roles, then gives role 1 to the pan motor and role 2
						// to the tilt motor. The spinner position plus one is used as the map key,
						// so position 0 means motor "1".
						Timelapse360Object.dontShowMotorSelect = switchDontShow.isChecked();
						Timelapse360Object.motor_icon_tapped = false;

						Timelapse360Object.TLKeyFrames_LIST.clear();
						Timelapse360Object.setCount(0);
						Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object());
						Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object());

						for(Map.Entry<String, MotorObject.Motor> entryMotor : MotorObject.MOTORS_MAP.entrySet())
						{
							MotorObject.Motor m = entryMotor.getValue();
							m.setUseTimelapse360(0);
							Timelapse360Object.TLKeyFrames_LIST.get(0).positions.put(m.getBoxNumber()+"."+m.getMotorNumber(), 0d);
							Timelapse360Object.TLKeyFrames_LIST.get(1).positions.put(m.getBoxNumber()+"."+m.getMotorNumber(), 0d);
							Timelapse360Object.TLKeyFrames_LIST.get(0).is_static.put(m.getBoxNumber()+"."+m.getMotorNumber(), true);
							Timelapse360Object.TLKeyFrames_LIST.get(1).is_static.put(m.getBoxNumber()+"."+m.getMotorNumber(), true);
						}

                        Timelapse360Object.has_pan = false;
                        Timelapse360Object.has_tilt = false;

						if(!spinner_pan.getSelectedItem().equals("-")) {
							MotorObject.MOTORS_MAP.get(Integer.toString(spinner_pan.getSelectedItemPosition()+1)).setUseTimelapse360(1);
                            Timelapse360Object.has_pan = true;
						}

						if(!spinner_tilt.getSelectedItem().equals("-")) {
							MotorObject.MOTORS_MAP.get(Integer.toString(spinner_tilt.getSelectedItemPosition()+1)).setUseTimelapse360(2);
                            Timelapse360Object.has_tilt = true;
						}
						// The new roles are sent with PMF, one command per role motor, each after
						// a 300 ms pause on the UI thread.
						for(Map.Entry<String, MotorObject.Motor> entryMotor : MotorObject.MOTORS_MAP.entrySet())
						{
							MotorObject.Motor m = entryMotor.getValue();
							if(m.getUseTimelapse360() == 1)
							{
								try
								{
									Thread.sleep(300);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								try
								{
									Bluetooth.mDataMDLP.setValue("<" + m.getBoxNumber() + ",PMF,2," + m.getMotorNumber() + ",1>\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							else if(m.getUseTimelapse360() == 2)
							{
								try
								{
									Thread.sleep(300);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								try
								{
									Bluetooth.mDataMDLP.setValue("<" + m.getBoxNumber() + ",PMF,2," + m.getMotorNumber() + ",2>\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						updateScreen();
						try
						{
							if(viewpager.getCurrentItem() == 0)
								Timelapse360SubIntervalFragment.updateScreen();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// Runs on every Continue press, including those that failed validation and
					// reopened the dialog.
					saveSharedPrefs();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Only while idle, and only for enabled motors: each gets a 300 ms pause, an emptied receive
	 * buffer, wait_for_position_tl raised with the other flags cleared, and an MGP request with
	 * its motor number. All of this runs on the calling thread.
	 */
	public static void getCurrentPositionsAllMotors()
	{
		if(Timelapse360Object.timelapse360_status == 0)
		{
			for (Map.Entry<String, MotorObject.Motor> entryM : MotorObject.MOTORS_MAP.entrySet())
			{
				MotorObject.Motor m = entryM.getValue();
				if (m.getState())
				{
					try
					{
						Thread.sleep(300);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					Bluetooth.data_received = "";
					wait_for_position_tl = true;
					request_positions_tl = false;
					wait_for_finished_tl = false;
					wait_for_start_position_tl = false;
					position_ready_count_tl = 0;
					try
					{
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(m.getBoxNumber()) + ",MGP,1," + m.getMotorNumber() + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Refreshes the whole activity area from static state and is safe to call repeatedly. In the
	 * idle state, the jog controls are thrown away and rebuilt on every call, so each call also
	 * creates new listeners. The keyframe bar shows only on page 1 while idle.
	 */
	public static void updateScreen()
	{
		if(viewpager.getCurrentItem() == 1 && Timelapse360Object.timelapse360_status == 0 ) {
			keyframesContainer.setVisibility(View.VISIBLE);
        }
        else
			keyframesContainer.setVisibility(View.GONE);

		if(viewpager.getCurrentItem() == 0 || viewpager.getCurrentItem() == 1)
		{
			keyframe_info.setVisibility(View.VISIBLE);
			if(viewpager.getCurrentItem() == 0)
				keyframe_info.setText(R.string.info_360_1);
			else
				keyframe_info.setText(R.string.info_360_2);
		}
		else
			keyframe_info.setVisibility(View.GONE);

		// With a single keyframe, if the picker still points at that keyframe's frame, it jumps to
		// num_frames. For example, a keyframe at 0, the picker at 0 and 500 frames move the picker
		// to 500.
		if(Timelapse360Object.getCount() == 1 && picker_frame.getValue() == Timelapse360Object.TLKeyFrames_LIST.get(Timelapse360Object.getCount()-1).frame)
			picker_frame.setValue(Timelapse360Object.num_frames);

		// Once two keyframes exist, the interval fragment recomputes the longest motor move time.
		if(Timelapse360Object.getCount() >= 2)
		{
			Timelapse360IntervalFragment.getMaxMotorTime();
		}

        MotorObject.checkMotorsCalibrationStatus(context);

		// Reads keyframes 0 and 1 directly, so the list must hold at least two entries here. The
		// end label shows the end keyframe's frame once it is set, and num_frames until then.
		if(Timelapse360Object.TLKeyFrames_LIST.get(0).is_set)
			startKeyframeCheck.setVisibility(View.VISIBLE);
		else
			startKeyframeCheck.setVisibility(View.INVISIBLE);
		if(Timelapse360Object.TLKeyFrames_LIST.get(1).is_set)
			endKeyframeCheck.setVisibility(View.VISIBLE);
		else
			endKeyframeCheck.setVisibility(View.INVISIBLE);
		if(Timelapse360Object.TLKeyFrames_LIST.get(1).is_set)
			endText.setText(Integer.toString(Timelapse360Object.TLKeyFrames_LIST.get(1).frame));
		else
			endText.setText(Integer.toString(Timelapse360Object.num_frames));

		// Idle state: the progress area is hidden and one jog row is built per eligible motor.
		if(Timelapse360Object.timelapse360_status == 0)
		{
			progress_container.setVisibility(View.GONE);
			controlsContainer.setVisibility(View.VISIBLE);
			controlsContainer.removeAllViews();
			info.setVisibility(View.VISIBLE);
			info2.setVisibility(View.VISIBLE);
			// Eligible motors are enabled and are neither turntable, astro nor linked by another
			// motor.
			for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++)
			{
				final MotorObject.Motor m = MotorObject.MOTORS_MAP.get(Integer.toString(i));
				if(m.getState() && !m.getTurntableIsActive() && !m.getAstroIsActive() && !m.isLinkedByOther)
				{
					// Because && binds tighter than ||, this reads as: page 0 shows the pan and
					// tilt motors, page 1 shows motors without a role, and pages 2 and later show
					// all eligible motors.
					if (viewpager.getCurrentItem() == 0 && m.getUseTimelapse360() > 0 || viewpager.getCurrentItem() == 1 && m.getUseTimelapse360() == 0 || viewpager.getCurrentItem() > 1)
					{

						LinearLayout l = new LinearLayout(context);
						LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						p.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
						l.setOrientation(LinearLayout.HORIZONTAL);
						// Each row's view id is the motor id as a number.
						l.setId(Integer.parseInt(m.getMotorId()));
						l.setLayoutParams(p);

						LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 80), LinearLayout.LayoutParams.MATCH_PARENT);
						p1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
						final TextView name = new TextView(context);
						if(m.getUseTimelapse360() == 1)
							name.setText("Pan");
						else if(m.getUseTimelapse360() == 2)
							name.setText("Tilt");
						else
							name.setText(m.getName());
						name.setTextSize(16);
						name.setLines(1);
						name.setLayoutParams(p1);
						name.setTypeface(null, Typeface.BOLD);
						name.setBackgroundResource(R.drawable.button_setting);
						// Tapping the motor label opens its settings: ease in, ease out and move
						// speed as percentages. In developer mode, the tilt motor also gets a
						// signed tilt start position. Cancel keeps all values.
						name.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setCancelable(false);
								builder.setTitle(m.getName() +" "+ context.getResources().getString(R.string.motor_settings));
								builder.setIcon(android.R.drawable.ic_menu_manage);
								final LinearLayout l = new LinearLayout(context);
								LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								p.gravity = Gravity.CENTER;
								l.setOrientation(LinearLayout.VERTICAL);
								l.setLayoutParams(p);

								final TextView value_in = new TextView(context);
								value_in.setTextSize(20);
								value_in.setGravity(Gravity.CENTER_VERTICAL);
								value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + m.getTimelapse360EaseIn() + "%");
								value_in.setPadding(0, 40, 0, 0);
								LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								p2.gravity = Gravity.CENTER_HORIZONTAL;
								value_in.setLayoutParams(p2);
								l.addView(value_in);

								final SeekBar seekbar_in = new SeekBar(context);
								seekbar_in.setProgress(m.getTimelapse360EaseIn());
								seekbar_in.setPadding(70, 30, 70, 50);
								l.addView(seekbar_in);

								final TextView value_out = new TextView(context);
								value_out.setTextSize(20);
								value_out.setGravity(Gravity.CENTER_VERTICAL);
								value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + m.getTimelapse360EaseOut() + "%");
								value_out.setPadding(0, 40, 0, 0);
								p2.gravity = Gravity.CENTER_HORIZONTAL;
								value_out.setLayoutParams(p2);
								l.addView(value_out);

								final SeekBar seekbar_out = new SeekBar(context);
								seekbar_out.setProgress(m.getTimelapse360EaseOut());
								seekbar_out.setPadding(70, 30, 70, 50);
								l.addView(seekbar_out);

								// Ease in plus ease out is kept at or below 100. Moving ease in to
								// 70 while ease out is 40 pushes ease out down to 30. The ease-out
								// listener applies the same rule the other way.
								seekbar_in.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
									@Override
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
										value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(progress) + "%");
										if (progress > 100 - seekbar_out.getProgress()) {
											seekbar_out.setProgress(100 - progress);
											value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(100 - progress) + "%");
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
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
										value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(progress) + "%");
										if (progress > 100 - seekbar_in.getProgress()) {
											seekbar_in.setProgress(100 - progress);
											value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(100 - progress) + "%");
										}
									}

									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {

									}

									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {

									}
								});


								final TextView value_speed = new TextView(context);
								value_speed.setTextSize(20);
								value_speed.setGravity(Gravity.CENTER_VERTICAL);
								value_speed.setText(context.getResources().getString(R.string.move_speed) + ": " + m.getTimelapse360Speed() + "%");
								value_speed.setPadding(0, 40, 0, 0);
								value_speed.setLayoutParams(p2);
								l.addView(value_speed);

								final SeekBar seekbar_speed = new SeekBar(context);
								seekbar_speed.setProgress(m.getTimelapse360Speed());
								seekbar_speed.setPadding(70, 30, 70, 50);
								l.addView(seekbar_speed);

								// Speed never drops below 1%. Dragging to 0 shows 1% and moves the
								// bar back to 1.
								seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
									@Override
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
										int progress_value_speed = 1;
										if (progress >= 1)
											progress_value_speed = progress;
										value_speed.setText(context.getResources().getString(R.string.move_speed) + ": " + Integer.toString(progress_value_speed) + "%");
										seekbar_speed.setProgress(progress_value_speed);
									}

									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {

									}

									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {

									}
								});

								LinearLayout l2 = new LinearLayout(context);
								l2.setOrientation(LinearLayout.HORIZONTAL);
								l2.setLayoutParams(p);
								l2.setGravity(Gravity.CENTER);

								LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Utils.pxFromDp(context,44), LinearLayout.LayoutParams.WRAP_CONTENT);
								String[] sign = {"+","-"};
								final NumberPicker nomPicker1 = new NumberPicker(context);
								final NumberPicker nomPicker2 = new NumberPicker(context);
								final NumberPicker nomPicker3 = new NumberPicker(context);
								final NumberPicker nomPicker4 = new NumberPicker(context);
								final NumberPicker nomPicker5 = new NumberPicker(context);
								final NumberPicker nomPicker0 = new NumberPicker(context);


								// The start position is shown as a sign wheel, four digit wheels
								// (ten-thousands to tens), a point label and a units wheel. For
								// example, -1234 opens as "-", 0, 1, 2, 3, then 4 after the point.
								// Any fraction is truncated, so 12.5 opens as 0, 0, 0, 1, 2.
								if(BoxObject.developer_mode)
								{
									if(m.getUseTimelapse360() == 2)
									{
										LinearLayout.LayoutParams p6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										p6.gravity = Gravity.CENTER;
										p6.setMargins(0, Utils.pxFromDp(context, 12), 0, 0);
										TextView start = new TextView(context);
										start.setText("Tilt Start Position");
										start.setTextSize(18);
										start.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
										start.setGravity(Gravity.CENTER);
										start.setLayoutParams(p6);

										double value = Timelapse360Object.tilt_start_position;

										nomPicker0.setMaxValue(1);
										nomPicker0.setMinValue(0);
										nomPicker0.setDisplayedValues(sign);
										int start_sign = value < 0 ? 1 : 0;
										nomPicker0.setValue(start_sign);
										nomPicker0.setLayoutParams(pp);
										l2.addView(nomPicker0);

										if(value < 0)
											value = value * -1;

										nomPicker1.setMaxValue(9);
										nomPicker1.setMinValue(0);
										nomPicker1.setLayoutParams(pp);
										int start_frame1 = (int) ((value / 10000) % 10);
										nomPicker1.setValue(start_frame1);
										l2.addView(nomPicker1);

										nomPicker2.setMaxValue(9);
										nomPicker2.setMinValue(0);
										nomPicker2.setLayoutParams(pp);
										int start_frame2 = (int) ((value / 1000) % 10);
										nomPicker2.setValue(start_frame2);
										l2.addView(nomPicker2);

										nomPicker3.setMaxValue(9);
										nomPicker3.setMinValue(0);
										nomPicker3.setLayoutParams(pp);
										int start_frame3 = (int) ((value / 100) % 10);
										nomPicker3.setValue(start_frame3);
										l2.addView(nomPicker3);

										nomPicker4.setMaxValue(9);
										nomPicker4.setMinValue(0);
										nomPicker4.setLayoutParams(pp);
										int start_frame4 = (int) ((value / 10) % 10);
										nomPicker4.setValue(start_frame4);
										l2.addView(nomPicker4);

										TextView point = new TextView(context);
										point.setTextSize(20);
										point.setGravity(Gravity.CENTER_VERTICAL);
										point.setText(".");
										point.setPadding(20,0,20,0);
										LinearLayout.LayoutParams p5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
										p5.gravity = Gravity.CENTER_VERTICAL;
										point.setLayoutParams(p5);
										l2.addView(point);

										nomPicker5.setMaxValue(9);
										nomPicker5.setMinValue(0);
										nomPicker5.setLayoutParams(pp);
										int start_frame5 = (int) ((value) % 10);
										nomPicker5.setValue(start_frame5);
										l2.addView(nomPicker5);

										l.addView(start);
										l.addView(l2);
									}
								}
								builder.setView(l);

								builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if(BoxObject.developer_mode)
										{
											if(m.getUseTimelapse360() == 2)
											{
												// The five digits are combined as a whole number and
												// negated when the sign wheel shows "-". For
												// example, "-" 0 1 2 3 . 4 gives -1234.
												double value = nomPicker1.getValue() * 10000 + nomPicker2.getValue() * 1000 + nomPicker3.getValue() * 100 + nomPicker4.getValue() * 10 + nomPicker5.getValue() * 1;
												if (nomPicker0.getValue() != 0)
													value = value * -1;
												Timelapse360Object.tilt_start_position = value;
											}
										}
										// The new ease and speed values are stored on the motor.
										// The graph is redrawn only when more than one keyframe
										// exists and it is showing. Both fragments and this screen
										// are then refreshed, and the settings are saved.
										m.setTimelapse360EaseIn(seekbar_in.getProgress());
										m.setTimelapse360EaseOut(seekbar_out.getProgress());
										m.setTimelapse360Speed(seekbar_speed.getProgress());

										try
										{
											if(Timelapse360Object.TLKeyFrames_LIST.size() > 1 && Timelapse360GraphFragment.isActive)
											{
                                                Timelapse360GraphFragment.invalidateGraph();
                                            }
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
                                        Timelapse360SubIntervalFragment.updateScreen();
										Timelapse360IntervalFragment.updateScreen();
										Timelapse360.updateScreen();
										saveSharedPrefs();
									}
								});
								builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								});

								AlertDialog dialog = builder.create();

								dialog.show();
							}
						});

						// The label colour is picked from five colours by motor id modulo 5. For
						// example, id 7 leaves 2 and gets the second colour, and ids that divide
						// by 5 get the last one.
						int color = Integer.parseInt(m.getMotorId()) % 5;
						if (color == 1)
							name.setTextColor(Color.parseColor("#FFFF0000"));
						else if (color == 2)
							name.setTextColor(Color.parseColor("#FFF77D02"));
						else if (color == 3)
							name.setTextColor(Color.parseColor("#FFFA01D5"));
						else if (color == 4)
							name.setTextColor(Color.parseColor("#FF07F44A"));
						else
							name.setTextColor(Color.parseColor("#FF07F6F6"));

						l.addView(name);

						// The jog slider range depends on box 1's version number. From 45 upward
						// it is 0 to 1000, centred on 500; below that it is 0 to 100, centred on
						// 50. The centre position means no movement.
						final SeekBar seekbar = (SeekBar) context.getLayoutInflater().inflate(R.layout.seekbar, null);
						seekbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						seekbar.setThumb(context.getResources().getDrawable(R.drawable.custom_thumb));

                        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                            seekbar.setMax(1000);
				            seekbar.setProgress(500);
                        } else {
                            seekbar.setMax(100);
				            seekbar.setProgress(50);
                        }

						seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							// On release, the thumb snaps back to the centre. That programmatic
							// change fires onProgressChanged with an offset of 0, which sends a
							// zero-speed MFP. MEC is then sent twice with slideBarResponse * 10,
							// with 200 ms pauses on the UI thread before each write.
							public void onStopTrackingTouch(SeekBar arg0) {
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
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(m.getBoxNumber()) + ",MEC,2," + m.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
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
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(m.getBoxNumber()) + ",MEC,2," + m.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
							}

							// At drag start, and only when not in demo mode, the outer scroll view
							// is stopped from taking the gesture. The receive buffer is emptied
							// and MCI is sent with slideBarResponse * 10.
							public void onStartTrackingTouch(SeekBar arg0) {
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
                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(m.getBoxNumber()) + ",MCI,2," + m.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
							}

							// Every progress change sends an MFP speed at once, without a pause.
							// The outer scroll view is asked again not to take the touch.
							public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
								mainScroll.requestDisallowInterceptTouchEvent(true);
								try {
                                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                        int setValue = arg1 - 500; // the middle position (0) means stop

                                        // With p = slideBarCurve + 1, speed = |offset^p| *
                                        // maxSpeedPercent * ±100 / 500^p, truncated toward zero.
                                        // With curve 1 (p = 2), offset 250 and a 100% maximum,
                                        // this gives 62500 * 100 * 100 / 250000 = 2500; full
                                        // travel gives 10000, and offset -250 gives -2500.
                                        int curvePower = MotorObject.slideBarCurve + 1;

                                        // Older versions send a linear value: (progress - 50) *
                                        // maxSpeedPercent / 50 in integer arithmetic. For example,
                                        // progress 75 with an 80% maximum sends 25 * 80 / 50 = 40.
                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(m.getBoxNumber()) + ",MFP,2," + m.getMotorNumber() + "," + Integer.toString((int) (Math.abs(Math.pow(setValue, curvePower)) * m.getMaxSpeedPercent() * (setValue < 0 ? -100 : 100) / Math.pow(500.0, curvePower))) + ">\r\n");
                                    } else
									    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(m.getBoxNumber()) + ",MFP,2," + m.getMotorNumber() + "," + Integer.toString((arg1 - 50) * m.getMaxSpeedPercent() / 50) + ">\r\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						l.addView(seekbar);

						controlsContainer.addView(l);
					}
				}
			}
		}
		else
		{
			// Running state: setup controls, info texts and the Go to Frame button are hidden and
			// the progress area is shown. Only the finish sound toggle stays usable.
			controls_keyframe_container.setVisibility(View.GONE);

			progress_container.setVisibility(View.VISIBLE);
			controlsContainer.setVisibility(View.GONE);
            keyframesContainer.setVisibility(View.GONE);
			info.setVisibility(View.GONE);
			info2.setVisibility(View.GONE);
			keyframe_info.setVisibility(View.GONE);
			goToFrame.setVisibility(View.GONE);

            keep_active_button.setVisibility(View.GONE);
            if(Timelapse360Object.play_finish_sound) {
                img_play_sound.setColorFilter(Color.parseColor("#FF1E90FF"));
                txt_play_sound.setText(R.string.finish_sound_on);
            }
            else {
                img_play_sound.setColorFilter(Color.parseColor("#FF6A6A6A"));
                txt_play_sound.setText(R.string.finish_sound_off);
            }

			if(Timelapse360Object.delay_active)
			{
				// millis_start is compared with the current time in whole seconds. The percentage
				// is 100 - remaining / delay_minutes * 100. For example, 30 remaining with
				// delay_minutes 60 gives 50, and the text reads "30 / 60 minutes remaining". The
				// donut is capped at 100.
				int percentage = (int)(100-(Timelapse360Object.millis_start-(System.currentTimeMillis()/1000))/(Timelapse360Object.delay_minutes*1)*100.0);
				donut_sub_progress.setDonut_progress("0");
				if(percentage < 100)
					donut_sub_progress.setDonut_progress(Integer.toString(percentage));
				else
					donut_sub_progress.setDonut_progress("100");

				progress_pictures.setText("");
				progress_pictures_rem.setText("");
				progress_video.setText("");
				progress_rec_rem.setText((int)((Timelapse360Object.millis_start-(System.currentTimeMillis()/1000))/(1d)) + " / "+ Timelapse360Object.delay_minutes +" minutes\nremaining");
			}
			else
			{
				// Overall progress uses integer percent, so 120 of 500 frames gives 24. The
				// remaining-pictures text then shows 380.
				if((Timelapse360Object.frame_count_variable*100/Timelapse360Object.num_frames) < 100) {
					donut_progress.setDonut_progress(Integer.toString(Timelapse360Object.frame_count_variable*100/Timelapse360Object.num_frames));
				} else {
					donut_progress.setDonut_progress("100");
				}
				progress_pictures.setText(context.getResources().getString(R.string.pictures_text)+": "+Timelapse360Object.frame_count_variable+" / "+Timelapse360Object.num_frames);
				progress_pictures_rem.setText((Timelapse360Object.num_frames - Timelapse360Object.frame_count_variable) + " " + context.getResources().getString(R.string.pictures_text) + " " + context.getResources().getString(R.string.remaining_text));
				// Remaining recording time is the remaining frames * t_interval / 10 seconds,
				// shown in whole minutes. With 380 frames and t_interval 13 this is 494 s, shown
				// as 8. The total t_recording is shown in whole minutes too.
				progress_rec_rem.setText((int)(((Timelapse360Object.num_frames-Timelapse360Object.frame_count_variable)*Timelapse360Object.t_interval/10.0/60.0)) + " / " + (int)Timelapse360Object.t_recording/60 + " " + context.getResources().getString(R.string.minutes_text)+" "+context.getResources().getString(R.string.remaining_text));
				// Video length so far is frames / fps with one decimal. For example, 120 frames at
				// 25 fps show 4.8, next to the planned t_length.
				progress_video.setText(context.getResources().getString(R.string.video_length_text)+": "+String.format("%.1f",(double)Timelapse360Object.frame_count_variable/Timelapse360Object.fps)+" / "+String.format("%.1f",Timelapse360Object.t_length)+" s");

				if(Timelapse360Object.percentage_done_sub <= 100)
					donut_sub_progress.setDonut_progress(Integer.toString(Timelapse360Object.percentage_done_sub));
				else
					donut_sub_progress.setDonut_progress("100");
			}
		}
	}

	/**
	 * The keyframe index is fixed before the work starts as the count minus one, so it refers to
	 * the keyframe just added. The canceled flag is an AtomicBoolean because the UI thread's
	 * Cancel button and the worker thread both use it.
	 */
	public static void getMotorPositions()
	{
		final int keyframeIndex = Timelapse360Object.getCount()-1;
		final AtomicBoolean canceled = new AtomicBoolean(false);
		progress = new ProgressDialog(context);
		progress.setTitle("Loading...");
		progress.setMessage("Adding KeyFrame");
		progress.setCancelable(false);
		progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel raises the flag first, so the worker stops at its next check. It then
				// waits 500 ms on the UI thread and removes the newest keyframe. Requests already
				// sent for earlier motors are not taken back.
				canceled.set(true);
				try
				{
					Thread.sleep(500);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				try
				{
					Timelapse360Object.TLKeyFrames_LIST.remove(Timelapse360Object.getCount()-1);
					Timelapse360Object.setCount(Timelapse360Object.getCount()-1);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				dialog.dismiss();
			}});
		progress.show();

		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Walks every motor in map iteration order, including disabled ones. Each motor
				// gets a 500 ms pause, a cancel check, emptied receive buffers,
				// request_positions_tl raised, and a PPO request carrying the keyframe index.
				for(Map.Entry<String, MotorObject.Motor> entryMotor : MotorObject.MOTORS_MAP.entrySet())
				{
					MotorObject.Motor m = entryMotor.getValue();
					try
					{
						Thread.sleep(500);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					if (canceled.get())
					{
						break;
					}
					Bluetooth.data_received = "";
					Bluetooth.data_received_final = "";
					request_positions_tl = true;
					try
					{
						Bluetooth.mDataMDLP.setValue("<" + String.valueOf(m.getBoxNumber()) + ",PPO,3," + m.getMotorNumber() + ","+Integer.toString(keyframeIndex)+">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}});
	}

	/**
	 * Pan and tilt are first reset to "_" and then overwritten by whichever enabled motor holds
	 * each role. Per-motor keys start with the box MAC and motor number, and keyframe and row
	 * numbers in keys start at 1. Doubles are stored as text. Everything shares one try block, so
	 * an exception skips the commit, and the pending edits stay in the shared editor until a later
	 * commit.
	 */
	public static void saveSharedPrefs()
	{
		try {
			editor.putString("tl360_pan", "_");
			editor.putString("tl360_tilt", "_");
			for (Map.Entry<String, MotorObject.Motor> entryM : MotorObject.MOTORS_MAP.entrySet()) {
				MotorObject.Motor m = entryM.getValue();
				if (m.getState()) {
					editor.putInt(m.getBoxMac() + "_" + m.getMotorNumber() + "_tl360_rampin", m.getTimelapse360EaseIn());
					editor.putInt(m.getBoxMac() + "_" + m.getMotorNumber() + "_tl360_rampout", m.getTimelapse360EaseOut());
					editor.putInt(m.getBoxMac() + "_" + m.getMotorNumber() + "_tl360_speed", m.getTimelapse360Speed());
					for (int i = 0; i < Timelapse360Object.getCount(); i++) {
						// Every enabled motor needs an entry in each keyframe's positions and
						// is_static maps, because unboxing a missing entry throws and skips the
						// commit.
						editor.putString(m.getBoxMac() + "_" + m.getMotorNumber() + "_tl360_pos_" + (i + 1), Double.toString(Timelapse360Object.TLKeyFrames_LIST.get(i).positions.get(m.getBoxNumber() + "." + m.getMotorNumber())));
                        editor.putInt(m.getBoxMac() + "_" + m.getMotorNumber() + "_tl360_static_" + (i + 1), Timelapse360Object.TLKeyFrames_LIST.get(i).is_static.get(m.getBoxNumber() + "." + m.getMotorNumber()) ? 1 : 0);
					}
					if (m.getUseTimelapse360() == 1)
						editor.putString("tl360_pan", m.getBoxMac() + "_" + m.getMotorNumber());
					if (m.getUseTimelapse360() == 2)
						editor.putString("tl360_tilt", m.getBoxMac() + "_" + m.getMotorNumber());
				}
			}
			editor.putInt("tl360_num_keyframes", Timelapse360Object.getCount());
			for(int i = 0; i < Timelapse360Object.getCount(); i++)
				editor.putInt("tl360_time_"+(i+1), Timelapse360Object.TLKeyFrames_LIST.get(i).frame);
			editor.putInt("tl360_focus", Timelapse360Object.t_focus);
			editor.putInt("tl360_shutter", Timelapse360Object.t_shutter);
			editor.putInt("tl360_delay", Timelapse360Object.t_delay);
			editor.putInt("tl360_static", Timelapse360Object.t_static);
			editor.putInt("tl360_interval", Timelapse360Object.t_interval);
			editor.putString("tl360_fps", Double.toString(Timelapse360Object.fps));
			editor.putString("tl360_length", Double.toString(Timelapse360Object.t_length));
			editor.putString("tl360_recording", Double.toString(Timelapse360Object.t_recording));
			editor.putInt("tl360_pictures", Timelapse360Object.num_frames);
			editor.putString("tl360_seconds_start", Double.toString(Timelapse360Object.millis_start));
			editor.putString("tl360_seconds_end", Double.toString(Timelapse360Object.millis_end));
			editor.putString("tl360_seconds_pause", Double.toString(Timelapse360Object.millis_pause));
			editor.putString("tl360_seconds_pause_delta", Double.toString(Timelapse360Object.millis_delta_pause));
			editor.putInt("tl360_pictures_vertical", Timelapse360Object.vertical_pictures);
			editor.putInt("tl360_pictures_vertical_partial", Timelapse360Object.vertical_pictures_partial);
			editor.putFloat("tl360_tilt_start", (float) Timelapse360Object.tilt_start_position);
			// Only the first vertical_pictures rows are written, so rows beyond the current count
			// keep whatever value was stored before.
			for(int i = 0; i < Timelapse360Object.vertical_pictures; i++)
				editor.putInt("tl360_pictures_horizontal_"+(i+1), Timelapse360Object.horizontal_pictures[i]);
			// Profiles are keyed by their 0-based index, with one horizontal count per stored row.
			editor.putInt("tl360_number_profiles_saved", Profile360Class.Profile_360_MAP.size());
			for(int i = 0; i < Profile360Class.Profile_360_MAP.size(); i++)
			{
				editor.putString("tl360_profile_"+i+"_name", Profile360Class.Profile_360_MAP.get(i).name);
				editor.putInt("tl360_profile_"+i+"_rows", Profile360Class.Profile_360_MAP.get(i).vertical_pictures);
				for(int k = 0; k < Profile360Class.Profile_360_MAP.get(i).vertical_pictures; k++)
					editor.putInt("tl360_profile_"+i+"_horizontal_"+k, Profile360Class.Profile_360_MAP.get(i).horizontal_pictures[k]);
			}

			editor.putBoolean("tl360_move_to_zenith", Timelapse360Object.move_to_zenith);
			editor.putBoolean("tl360_sound", Timelapse360Object.play_finish_sound);

            editor.putBoolean("tl360_motordialog", Timelapse360Object.dontShowMotorSelect);

			// commit writes synchronously on the calling thread, which is the UI thread when
			// called from the lifecycle methods.
			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only loads when no keyframe is counted, which leaves keyframes already in memory untouched.
	 * It adds the stored number of empty keyframes, then fills per-motor ease, speed, positions
	 * and static flags for enabled motors. Missing keys fall back to 20, 20, 60, position 0 and
	 * static.
	 */
	public static void loadSharedPrefs()
	{
		if(Timelapse360Object.getCount() == 0)
		{
			int num_keyframes = sharedPref.getInt("tl360_num_keyframes", 0);
			for(int i = 0; i < num_keyframes; i++)
			{
				Timelapse360Object.TLKeyFrames_LIST.add(new Timelapse360Object());
			}
			for(Map.Entry<String, MotorObject.Motor> entryM : MotorObject.MOTORS_MAP.entrySet())
			{
				MotorObject.Motor m = entryM.getValue();
				if(m.getState())
				{
					m.setTimelapse360EaseIn(sharedPref.getInt(m.getBoxMac()+"_"+m.getMotorNumber()+"_tl360_rampin",20));
					m.setTimelapse360EaseOut(sharedPref.getInt(m.getBoxMac()+"_"+m.getMotorNumber()+"_tl360_rampout",20));
					m.setTimelapse360Speed(sharedPref.getInt(m.getBoxMac()+"_"+m.getMotorNumber()+"_tl360_speed",60));
					for(int i = 0; i < Timelapse360Object.getCount(); i++)
					{
						Timelapse360Object.TLKeyFrames_LIST.get(i).positions.put(m.getBoxNumber()+"."+m.getMotorNumber(), Double.valueOf(sharedPref.getString(m.getBoxMac()+"_"+m.getMotorNumber()+"_tl360_pos_"+(i+1), "0")));
                        Timelapse360Object.TLKeyFrames_LIST.get(i).is_static.put(m.getBoxNumber()+"."+m.getMotorNumber(), sharedPref.getInt(m.getBoxMac() + "_" + m.getMotorNumber() + "_tl360_static_" + (i + 1), 1) == 1);
					}
				}
			}
			// Pan and tilt are stored as MAC and motor number joined by an underscore. They are
			// split at the first underscore, so the text before it is matched against the box MAC
			// and the text after it against the motor number.
			String pan = sharedPref.getString("tl360_pan", "_");
			String pan_mac = pan.substring(0,pan.indexOf("_"));
			String pan_motor = pan.substring(pan.indexOf("_")+1,pan.length());
			String tilt = sharedPref.getString("tl360_tilt", "_");
			String tilt_mac = tilt.substring(0,tilt.indexOf("_"));
			String tilt_motor = tilt.substring(tilt.indexOf("_")+1,tilt.length());
			for(Map.Entry<String, MotorObject.Motor> entryM : MotorObject.MOTORS_MAP.entrySet())
			{
				MotorObject.Motor m = entryM.getValue();
				try
				{
					if(m.getBoxMac().equals(pan_mac) && m.getMotorNumber().equals(pan_motor))
					{
						m.setUseTimelapse360(1);
					}
					if(m.getBoxMac().equals(tilt_mac) && m.getMotorNumber().equals(tilt_motor))
					{
						m.setUseTimelapse360(2);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Defaults used when keys are absent: focus 0, shutter 3, delay 5, static 5, interval
			// 13, fps 25, length 20 s and recording 650 s. The last three agree with 500 frames,
			// since 500 * 13 / 10 = 650 and 500 / 25 = 20.
			Timelapse360Object.t_focus = sharedPref.getInt("tl360_focus", 0);
			Timelapse360Object.t_shutter = sharedPref.getInt("tl360_shutter", 3);
			Timelapse360Object.t_delay = sharedPref.getInt("tl360_delay", 5);
			Timelapse360Object.t_static = sharedPref.getInt("tl360_static", 5);
			Timelapse360Object.t_interval = sharedPref.getInt("tl360_interval", 13);
			Timelapse360Object.fps = Double.valueOf(sharedPref.getString("tl360_fps", "25"));
			Timelapse360Object.t_length = Double.valueOf(sharedPref.getString("tl360_length", "20"));
			Timelapse360Object.t_recording = Double.valueOf(sharedPref.getString("tl360_recording", "650"));
			Timelapse360Object.num_frames = sharedPref.getInt("tl360_pictures", 1);
			Timelapse360Object.vertical_pictures = sharedPref.getInt("tl360_pictures_vertical", 4);
			Timelapse360Object.vertical_pictures_partial = sharedPref.getInt("tl360_pictures_vertical_partial", 4);
			Timelapse360Object.tilt_start_position = sharedPref.getFloat("tl360_tilt_start", 0);
			// Each of the vertical_pictures rows reads its horizontal count, defaulting to 1. The
			// limits from onCreate are applied later, after this load.
			for(int i = 0; i < Timelapse360Object.vertical_pictures; i++)
				Timelapse360Object.horizontal_pictures[i] = sharedPref.getInt("tl360_pictures_horizontal_"+(i+1), 1);

			// Each saved profile is added and then filled in by the index it was saved under.
			// Missing names fall back to "Profile " plus the 1-based number.
			int profiles_saved = sharedPref.getInt("tl360_number_profiles_saved", 0);
			for(int i = 0; i < profiles_saved; i++)
			{
				String name = sharedPref.getString("tl360_profile_"+i+"_name", "Profile "+(i+1));
				Profile360Class.addItem(new Profile360Class.Profile360());
				Profile360Class.Profile_360_MAP.get(i).name = name;
				Profile360Class.Profile_360_MAP.get(i).vertical_pictures = sharedPref.getInt("tl360_profile_"+i+"_rows", 0);
				for(int k = 0; k < Profile360Class.Profile_360_MAP.get(i).vertical_pictures; k++)
					Profile360Class.Profile_360_MAP.get(i).horizontal_pictures[k] = sharedPref.getInt("tl360_profile_"+i+"_horizontal_"+k, 0);
			}

			Timelapse360Object.move_to_zenith = sharedPref.getBoolean("tl360_move_to_zenith", true);
			Timelapse360Object.millis_start = Double.valueOf(sharedPref.getString("tl360_seconds_start", "0"));
			Timelapse360Object.millis_end = Double.valueOf(sharedPref.getString("tl360_seconds_end", "0"));
			Timelapse360Object.millis_pause = Double.valueOf(sharedPref.getString("tl360_seconds_pause", "0"));
			Timelapse360Object.millis_delta_pause = Double.valueOf(sharedPref.getString("tl360_seconds_pause_delta", "0"));

			Timelapse360Object.play_finish_sound = sharedPref.getBoolean("tl360_sound", false);

            Timelapse360Object.dontShowMotorSelect = sharedPref.getBoolean("tl360_motordialog", false);

			// Keyframe frames are read after fps, because each time is frame / fps. For example,
			// frame 500 at 25 fps gives 20.0 s. The motor move time is recomputed from the loaded
			// data.
			for(int i = 0; i < num_keyframes; i++)
			{
				Timelapse360Object.TLKeyFrames_LIST.get(i).frame = sharedPref.getInt("tl360_time_"+(i+1), 0);
				Timelapse360Object.TLKeyFrames_LIST.get(i).time = (double)Timelapse360Object.TLKeyFrames_LIST.get(i).frame/Timelapse360Object.fps;
			}
			Timelapse360Object.getMotorMoveTime();
		}
	}

	/**
	 * In demo mode, a demo controller is added if no motors exist. The Timelapse360Object timer is
	 * restarted for status 3, and for status 1 while a start delay is active.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		activity_active = true;
		if(Bluetooth.demo_mode)
		{
			if (MotorObject.MOTORS_MAP.isEmpty())
				Utils.addDemoController();
		}
		if(Timelapse360Object.timelapse360_status == 3 || (Timelapse360Object.timelapse360_status == 1 && Timelapse360Object.delay_active))
            Timelapse360Object.startTimer();

	}

	/**
	 * Settings and the mode status are saved and the timer is stopped whenever the screen leaves
	 * the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveSharedPrefs();
		Homescreen.saveSharedPrefsModeStatus();
		Timelapse360Object.stopTimer();
		activity_active = false;
	}

	/**
	 * The current time in seconds is stored as millis_pause before saving, so it is included in
	 * the saved settings.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Timelapse360Object.millis_pause = System.currentTimeMillis() / 1000;
		saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
		Timelapse360Object.stopTimer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Home goes back and Cameras opens the camera selection. Info starts the Info activity with
	 * the extra "1" set to "5". Quick setup, only while idle, marks the selection dialog as opened
	 * from the menu, which removes its Back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.cameras:
				BoxObject.showCamerasSelection(context);
				return true;
			case R.id.action_info:
				Intent i = new Intent(this, Info.class);
				i.putExtra("1", "5");
				startActivity(i);
				return true;
			case R.id.quick_setup:
				if(Timelapse360Object.timelapse360_status == 0)
				{
					Timelapse360Object.motor_icon_tapped = true;
					showMotorSelectDialog();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
