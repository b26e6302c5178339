/*
 * Drives the screen where a user records a timed sequence of keyframes, each holding one position
 * per motor under keys such as "1.2" for motor 2 on box 1. Every edit is also sent to the
 * controller as a text command shaped like "<box,CODE,count,args>" plus CR LF, written through
 * Bluetooth.mDataMDLP. Nearly all state is static: VideoObject.VideoKeyFrames_LIST holds the
 * keyframes, with index 0 as the start slot, index 1 as the end slot and later additions appended
 * after them, and the wait_for_ and request_ flags are set just before each request goes out.
 * onCreate must run first, because it sets the static context, preferences and views that every
 * static method here uses. User actions edit the list, write commands and call updateScreen, which
 * recomputes reference keyframe times, saves to the "VideoData" preferences and rebuilds the motor
 * sliders and keyframe columns.
 */
package com.zalvizo.pinemotion;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zalvizo.pinemotion.MotorObject.Motor;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.mikephil.charting.charts.LineChart;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity whose members are almost all static, so fragments and other screens can call
 * updateScreen, setKeyframe or getTimeStamp directly. Those methods read views, context and
 * preferences that onCreate assigns. Called before onCreate has run, they dereference fields that
 * are still null.
 */
public class Video extends FragmentActivity {
    private static final String TAG = Video.class.getSimpleName();

    /**
     * Assigned to this activity in onCreate and used by every static method for dialogs, toasts,
     * resources and layout inflation; it keeps pointing at the most recently created instance.
     */
    public static Activity context;

    /**
     * Opened in onCreate on the private "VideoData" file; loadSharedPrefs reads from it and
     * saveSharedPrefs writes through editor, so both depend on onCreate having run.
     */
    private static SharedPreferences sharedPref;
    /**
     * A single editor kept for the activity's lifetime; saveSharedPrefs stages every key on it and
     * finishes with commit.
     */
    private static SharedPreferences.Editor editor;
    private Spinner spinner_motor;
    public static int motor_selected = 0;
    public static MotorObject.Motor motorItem;
    public static LinearLayout motorsContainer;
    public static LinearLayout mainLayout;
    public static ScrollView mainScroll;
    public static HorizontalScrollView motorsScroll;
    public static TextView info;
    public static LinearLayout addKeyframe;
    public static LinearLayout frameContainer;
    public static LinearLayout controlsContainer;
    public static LinearLayout keyframesContainer;
    public static LinearLayout controls_keyframe_container;
    public static LinearLayout progress_container;
    public static LinearLayout additionalKeyframesContainer;
    public static LinearLayout startKeyframeButton;
    public static LinearLayout endKeyframeButton;
    public static LinearLayout addKeyframeButton;
    public static LinearLayout reverseKeyframes;
    public static LinearLayout deleteKeyframes;
    public static LinearLayout keyframesAdvanced;
    public static LinearLayout keyframesAdvancedContainer;
    public static TextView advancedText;
    public static ImageView startKeyframeCheck;
    public static ImageView endKeyframeCheck;
    public static TextView endText;
    public static TextView startText;
    /**
     * True while advanced edit mode is on: the start, end and added keyframe buttons then delete
     * instead of record, and updateScreen shows per-motor position columns. onPause switches it
     * off, and deleting start or end switches it off once both are unset.
     */
    public static boolean showKeyframesAdvanced = false;
    public static View dialogView;
    public static ViewPager viewpager;
    public static ImageView page_indicator_1;
    public static ImageView page_indicator_2;
    public static TextView swipeLeftText;
    public static TextView swipeRightText;
    public static LinearLayout open_freerun;
    public static LinearLayout loop_button;
    public static ImageView img_loop;
    public static TextView txt_loop;
    public static CheckBox looping;
    public static LinearLayout delete_all_keyframes;
    public static LinearLayout add_keyframe;
    /**
     * Index into VideoKeyFrames_LIST of the keyframe the next position request fills: 0 is the
     * start slot, 1 the end slot, higher values the appended keyframes. Dialog callbacks read it
     * when confirmed, so they see whichever value was assigned last.
     */
    public static int nextKeyframeToSet;
    /**
     * Set only by the add-keyframe dialog right before it calls setKeyframe; setKeyframe copies it
     * into remove_on_cancel and clears it, so only that one call may drop the appended entry on
     * Cancel.
     */
    private static boolean keyframe_added = false;
    public static DonutProgress donut_progress;
    /**
     * Shared progress dialog; setKeyframe and getMotorPositions each replace it with a new one
     * that has only a Cancel button and ignores back presses and outside taps.
     */
    public static ProgressDialog progress;
    /**
     * Time picker whose range onCreate sets to 0 through 99999; its value is passed to the
     * constructor of keyframes added through the addKeyframe layout, and updateScreen moves it to
     * 20 when the count is 1 and it still equals the first keyframe's time.
     */
    public static NumberPicker picker_time;
    public static TextView time_settings;
    public static SeekBar seekbar_video;

    // Variables
    AlertDialog alertDialog;
    LayoutInflater inflater;
    public static EditText ramp_in, ramp_out;

    // Time Variables
    public static boolean wait_for_position_video = false;
    /**
     * Like the other wait_for_ flags, position_ready_count_video and video_timeStamp_request, set
     * in a fixed combination just before a position, move or time stamp request is written; move
     * requests, for example, raise only wait_for_position_video and clear the rest.
     */
    public static boolean request_positions_video = false;
    public static boolean wait_for_finished_video = false;
    public static int position_ready_count_video = 0;
    public static boolean wait_for_start_position_video = false;
    public static int wait_for_start_position_count_video = 0;
    public static boolean video_timeStamp_request = false;

    /**
     * Intent extra key; onCreate opens page 1 of the pager when this extra's value equals "Graph".
     */
    public static final String PAGE_ACTIVE = "Graph";
    /**
     * When true, each timer tick posts a highlight of time_count_variable onto motion_graph on the
     * main thread, so motion_graph has to be assigned before this is set.
     */
    public static boolean show_chart = false;
    public static int show_chart_kind = 0;
    public static LineChart motion_graph;

    public static boolean activity_active = false;

    /**
     * Set when a joystick slider drag starts and cleared when it ends; while it is set,
     * updateScreen builds the motor rows without their sliders.
     */
    private static boolean moving_command_given=false;

    /**
     * Works with position_temp: the current-position button saves the keyframe's old value there
     * before replacing it, and sets this flag so Cancel can restore it.
     */
    public static boolean position_current_flag = false;
    public static double position_temp;

    public static TextView text;
    public static ImageView chart;

    // Timer variables
    public static double time_count_variable = 0;
    /**
     * Timer and task created by startTimer; the task adds or subtracts 0.01 from
     * time_count_variable on each 10 ms tick, so the clock follows elapsed seconds while ticks
     * stay on schedule. stopTimer cancels it.
     */
    public static Timer timer;
    public static TimerTask timerTask;
    /**
     * Created in onCreate, which runs on the main thread, so a Runnable posted to it runs on the
     * UI thread.
     */
    public static Handler mHandler;

    /**
     * Builds the screen in a fixed order. Preferences are loaded first so the keyframe list exists
     * before its start and end slots are checked; the list is then reset, restored after asking,
     * or replaced with demo data. After that the views are looked up, the listeners attached and
     * updateScreen draws the first state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_screen_3);
        // The event name and screen name go to Utils.sendAnalyticsEvent on every creation,
        // including a recreation after a configuration change.
        Utils.sendAnalyticsEvent(this, "ActivityCreated", "Video");

        // Keep screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Bound to the looper of the thread running onCreate, which is the main thread.
        mHandler = new Handler();

        // Setup UI layout;
        getActionBar().setTitle(R.string.home_video);
        // Up navigation is handled in onOptionsItemSelected, which maps it to onBackPressed.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Assigned before any dialog or static helper runs, because all of them build on context;
        // the restore dialog just below already uses it.
        context = this;

        // Retrieve stored timing data
        sharedPref = getSharedPreferences("VideoData",
                Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // loadSharedPrefs only reads when VideoObject.getCount() is 0, so returning to this screen
        // with keyframes in memory keeps them. Any exception while parsing stored values is
        // logged, and the screen continues with whatever was built up to that point.
        try {
            loadSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps the soft keyboard hidden when the window gains focus, so it does not cover the
        // keyframe controls on entry.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Status 0 is the only state in which keyframes are edited; updateScreen uses the same
        // test to choose between the editing and the running layout. Demo mode skips this block,
        // because the demo keyframes further down replace the list anyway.
        if (VideoObject.video_status == 0 && !Bluetooth.demo_mode) {

            // Clean keyframes list
            if (!(VideoObject.VideoKeyFrames_LIST.get(0).is_set)
                    && !(VideoObject.VideoKeyFrames_LIST.get(1).is_set)) {
                // Neither start nor end was recorded, so there is nothing to restore and the list
                // is rebuilt without asking.
                VideoObject.VideoKeyFrames_LIST.clear();
                VideoObject.setCount(0);

                // Create starting key frames
                VideoObject.VideoKeyFrames_LIST.add(new VideoObject(0));
                // After this reset exactly two slots exist, built from 0 and from 20, both unset,
                // so the start and end buttons show no check marks.
                VideoObject.VideoKeyFrames_LIST.add(new VideoObject(20));
                VideoObject.VideoKeyFrames_LIST.get(0).is_set = false;
                VideoObject.VideoKeyFrames_LIST.get(1).is_set = false;

                // Add Motor positions with boxnumber.motornumber and set to 0
                // and all frames to static
                for (HashMap.Entry<String, MotorObject.Motor> m : MotorObject.MOTORS_MAP
                        .entrySet()) {
                    // Every motor in MOTORS_MAP gets an entry in both slots under its box number,
                    // a dot and its motor number, e.g. "2.1" for motor 1 on box 2. Code that
                    // unboxes these values later needs every motor present in every keyframe.
                    MotorObject.Motor motor = m.getValue();
                    VideoObject.VideoKeyFrames_LIST.get(0).positions.put(
                            motor.getBoxNumber() + "." + motor.getMotorNumber(),
                            0.0);
                    VideoObject.VideoKeyFrames_LIST.get(1).positions.put(
                            motor.getBoxNumber() + "." + motor.getMotorNumber(),
                            0.0);
                    VideoObject.VideoKeyFrames_LIST.get(0).is_static.put(
                            motor.getBoxNumber() + "." + motor.getMotorNumber(),
                            true);
                    VideoObject.VideoKeyFrames_LIST.get(1).is_static.put(
                            motor.getBoxNumber() + "." + motor.getMotorNumber(),
                            true);
                }

                // Both time stamps return to "00000000"; the save inside updateScreen at the end
                // of onCreate writes it under "video_timestamp".
                VideoObject.time_stamp = "00000000";
                BoxObject.time_stamp_video = "00000000";
            } else {
                // Display previously set or unfinished keyframe data and ask user
                // if he wants to continue with where he left off
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // With cancel disabled, neither the back key nor an outside tap closes this
                // dialog, so it only closes through one of its two buttons.
                builder.setCancelable(false);
                builder.setTitle(R.string.keyframe_load_previous);
                builder.setMessage(R.string.keyframe_load_previous_restore);
                // Load is the negative button: it keeps the list read from preferences and pushes
                // every stored position to the controller with VUP commands on a background
                // thread.
                builder.setNegativeButton(R.string.load_text,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Send positions to controller to load
                                // keyframes
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                // i runs from 1 to the list size and each command carries i - 1,
                                // so the keyframe index sent is 0-based; with 3 keyframes each
                                // motor receives indexes 0, 1 and 2.
                                for (int i = 1; i <= VideoObject.VideoKeyFrames_LIST
                                        .size(); i++) {

                                    for (HashMap.Entry<String, MotorObject.Motor> m : MotorObject.MOTORS_MAP
                                            .entrySet()) {
                                        final MotorObject.Motor motor = m
                                                .getValue();

                                        // The position is looked up under the motor's box.motor
                                        // key; intValue() drops any fraction, so 123.7 is sent as
                                        // 123.
                                        final Double position = VideoObject.VideoKeyFrames_LIST
                                                .get(i - 1).positions.get(motor
                                                .getBoxNumber()
                                                + "."
                                                + motor.getMotorNumber());

                                        // A 200 ms pause comes before each write. Example: 3
                                        // keyframes × 4 motors take about 2.4 s, on a background
                                        // thread.
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // Example: box 1, motor 2, keyframe index 0 and
                                            // position 123.7 produce "<1,VUP,3,2,0,123>" followed
                                            // by CR LF. A failed write is only logged and the loop
                                            // goes on to the next motor.
                                            Bluetooth.mDataMDLP
                                                    .setValue("<"
                                                            + motor.getBoxNumber()
                                                            + ",VUP,3,"
                                                            + motor.getMotorNumber()
                                                            + ","
                                                            + (i - 1)
                                                            + ","
                                                            + position.intValue()
                                                            + ">\r\n");
                                            Bluetooth
                                                    .writeCharacteristic(Bluetooth.mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                    }
                                });
                                // Runs as soon as Load is tapped, without waiting for the
                                // background sends to finish.
                                saveSharedPrefs();
                                updateScreen();
                            }
                        });
                // Start new discards the restored list and rebuilds the same two unset slots as
                // the automatic reset above, then saves, so the stored keyframe count drops to 2
                // and older numbered entries beyond it are no longer loaded.
                builder.setPositiveButton(R.string.start_new_text,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Clean keyframes list
                                VideoObject.VideoKeyFrames_LIST.clear();
                                VideoObject.setCount(0);

                                // Create starting key frames
                                VideoObject.VideoKeyFrames_LIST
                                        .add(new VideoObject(0));
                                VideoObject.VideoKeyFrames_LIST
                                        .add(new VideoObject(20));
                                // Both new slots are unset, so the start and end check marks
                                // disappear on the updateScreen call below.
                                VideoObject.VideoKeyFrames_LIST.get(0).is_set = false;
                                VideoObject.VideoKeyFrames_LIST.get(1).is_set = false;

                                // Add Motor positions with boxnumber.motornumber
                                // and set to 0 and all frames to static
                                for (HashMap.Entry<String, MotorObject.Motor> m : MotorObject.MOTORS_MAP
                                        .entrySet()) {
                                    MotorObject.Motor motor = m.getValue();
                                    VideoObject.VideoKeyFrames_LIST
                                            .get(0).positions.put(motor
                                            .getBoxNumber()
                                            + "."
                                            + motor.getMotorNumber(), 0.0);
                                    VideoObject.VideoKeyFrames_LIST
                                            .get(1).positions.put(motor
                                            .getBoxNumber()
                                            + "."
                                            + motor.getMotorNumber(), 0.0);
                                    VideoObject.VideoKeyFrames_LIST
                                            .get(0).is_static.put(motor
                                            .getBoxNumber()
                                            + "."
                                            + motor.getMotorNumber(), true);
                                    VideoObject.VideoKeyFrames_LIST
                                            .get(1).is_static.put(motor
                                            .getBoxNumber()
                                            + "."
                                            + motor.getMotorNumber(), true);
                                }

                                VideoObject.time_stamp = "00000000";
                                BoxObject.time_stamp_video = "00000000";
                                saveSharedPrefs();
                                updateScreen();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        } else {
            // Outside status 0, or in demo mode, every keyframe is marked set, so the check marks
            // and the per-keyframe columns show all of them.
            for (int i = 0; i < VideoObject.VideoKeyFrames_LIST.size(); i++) {
                VideoObject.VideoKeyFrames_LIST.get(i).is_set = true;
            }
            // Status 3 restarts VideoObject's own timer when the screen opens on a video in that
            // state; the startTimer defined in this class is a different method.
            if (VideoObject.video_status == 3) {
                VideoObject.startTimer();
            }
        }

        // Prepare demo keyframes for demo mode.
        if (Bluetooth.demo_mode) {
            // Clean keyframes list
            VideoObject.VideoKeyFrames_LIST.clear();
            // In demo mode the list always ends up as this fixed three-keyframe sequence,
            // replacing whatever the blocks above built or loaded.
            VideoObject.setCount(0);

            // Create starting key frames
            VideoObject.VideoKeyFrames_LIST.add(new VideoObject(0));
            // Three slots built from 0, 20 and 40, all marked set, so the screen shows check marks
            // and position columns for them without a controller.
            VideoObject.VideoKeyFrames_LIST.add(new VideoObject(20));
            VideoObject.VideoKeyFrames_LIST.add(new VideoObject(40));
            VideoObject.VideoKeyFrames_LIST.get(0).is_set = true;
            VideoObject.VideoKeyFrames_LIST.get(1).is_set = true;
            VideoObject.VideoKeyFrames_LIST.get(2).is_set = true;

            // Add demo motor positions with boxnumber.motornumber and set
            // all frames to static
            VideoObject.VideoKeyFrames_LIST.get(0).positions.put("1.1", 0.0);
            // Demo positions exist only for the keys "1.1" to "1.4", so lookups for any other
            // motor key find nothing. Every demo entry is static, which leaves getKeyFrameTimes
            // with no non-static run and no time to calculate.
            VideoObject.VideoKeyFrames_LIST.get(0).is_static.put("1.1", true);
            VideoObject.VideoKeyFrames_LIST.get(0).positions.put("1.2", 50.0);
            VideoObject.VideoKeyFrames_LIST.get(0).is_static.put("1.2", true);
            VideoObject.VideoKeyFrames_LIST.get(0).positions.put("1.3", 20.0);
            VideoObject.VideoKeyFrames_LIST.get(0).is_static.put("1.3", true);
            VideoObject.VideoKeyFrames_LIST.get(0).positions.put("1.4", 100.0);
            VideoObject.VideoKeyFrames_LIST.get(0).is_static.put("1.4", true);
            VideoObject.VideoKeyFrames_LIST.get(1).positions.put("1.1",
                    100.0);
            VideoObject.VideoKeyFrames_LIST.get(1).is_static.put("1.1", true);
            VideoObject.VideoKeyFrames_LIST.get(1).positions.put("1.2",
                    100.0);
            VideoObject.VideoKeyFrames_LIST.get(1).is_static.put("1.2", true);
            VideoObject.VideoKeyFrames_LIST.get(1).positions.put("1.3",
                    60.0);
            VideoObject.VideoKeyFrames_LIST.get(1).is_static.put("1.3", true);
            VideoObject.VideoKeyFrames_LIST.get(1).positions.put("1.4",
                    10.0);
            VideoObject.VideoKeyFrames_LIST.get(1).is_static.put("1.4", true);
            VideoObject.VideoKeyFrames_LIST.get(2).positions.put("1.1",
                    70.0);
            VideoObject.VideoKeyFrames_LIST.get(2).is_static.put("1.1", true);
            VideoObject.VideoKeyFrames_LIST.get(2).positions.put("1.2",
                    20.0);
            VideoObject.VideoKeyFrames_LIST.get(2).is_static.put("1.2", true);
            VideoObject.VideoKeyFrames_LIST.get(2).positions.put("1.3",
                    100.0);
            VideoObject.VideoKeyFrames_LIST.get(2).is_static.put("1.3", true);
            VideoObject.VideoKeyFrames_LIST.get(2).positions.put("1.4",
                    30.0);
            VideoObject.VideoKeyFrames_LIST.get(2).is_static.put("1.4", true);
        }

        // Define used layout elements
        controls_keyframe_container = (LinearLayout) findViewById(R.id.video_controls_keyframes);
        // Views are stored in static fields so updateScreen and the dialogs built inside static
        // methods can reach them; they are replaced each time onCreate runs.
        progress_container = (LinearLayout) findViewById(R.id.video_progress_container);
        controlsContainer = (LinearLayout) findViewById(R.id.video_controls);
        keyframesContainer = (LinearLayout) findViewById(R.id.video_keyframes_container);
        additionalKeyframesContainer = (LinearLayout) findViewById(R.id.video_keyframes);
        reverseKeyframes = (LinearLayout) findViewById(R.id.video_keyframe_reverse);
        keyframesAdvanced = (LinearLayout) findViewById(R.id.video_keyframe_advanced);
        keyframesAdvancedContainer = (LinearLayout) findViewById(R.id.video_keyframes_advanced_container);
        startKeyframeButton = (LinearLayout) findViewById(R.id.video_keyframe_start);
        endKeyframeButton = (LinearLayout) findViewById(R.id.video_keyframe_end);
        addKeyframeButton = (LinearLayout) findViewById(R.id.video_keyframe_add);
        startText = (TextView) findViewById(R.id.video_start_text);
        endText = (TextView) findViewById(R.id.video_end_text);
        advancedText = (TextView) findViewById(R.id.video_keyframe_advanced_text);
        startKeyframeCheck = (ImageView) findViewById(R.id.video_keyframe_start_check);
        endKeyframeCheck = (ImageView) findViewById(R.id.video_keyframe_end_check);
        page_indicator_1 = (ImageView) findViewById(R.id.video_page_indicator_1);
        page_indicator_2 = (ImageView) findViewById(R.id.video_page_indicator_2);
        swipeLeftText = (TextView) findViewById(R.id.video_swipe_info_left);
        swipeRightText = (TextView) findViewById(R.id.video_swipe_info_right);
        donut_progress = (DonutProgress) findViewById(R.id.video_donut_progress);
        info = (TextView) findViewById(R.id.info_text_video);
        picker_time = (NumberPicker) findViewById(R.id.video_pickerTime);
        time_settings = (TextView) findViewById(R.id.video_picker_settings);
        addKeyframe = (LinearLayout) findViewById(R.id.video_add_keyframe);
        deleteKeyframes = (LinearLayout) findViewById(R.id.video_delete_keyframes);

        // Prepare Layout for dynamic keyframe and motor UI
        motorsContainer = (LinearLayout) findViewById(R.id.video_motors_container);
        motorsScroll = (HorizontalScrollView) findViewById(R.id.video_motor_scrollview);
        mainScroll = (ScrollView) findViewById(R.id.video_main_scroll);
        frameContainer = (LinearLayout) findViewById(R.id.video_frame_container);
        loop_button = (LinearLayout) findViewById(R.id.video_loop_button);
        img_loop = (ImageView) findViewById(R.id.img_loop_video);
        txt_loop = (TextView) findViewById(R.id.txt_loop_video);

        // View Pager Dynamic sizing
        viewpager = findViewById(R.id.video_viewpager);

        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        // The pager gets a third of the display height in pixels with integer division, e.g. 640
        // px for a 1920 px tall display and 633 px for 1900.
        int height = (screenHeight / 3);
        viewpager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        viewpager.setAdapter(new SimpleFragmentPagerAdapterVideo(
                getSupportFragmentManager()));
        viewpager.invalidate();

        // The page listener treats page 0 as the controls page, refreshing VideoControlsFragment,
        // and page 1 as the graph page, refreshing VideoGraphFragment.
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Page 0 highlights the first indicator and shows only the right-hand hint; the
                // hint texts are reassigned on every change, so both always carry the same two
                // strings.
                if (arg0 == 0) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF1E90FF"));
                    page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    swipeLeftText.setVisibility(View.INVISIBLE);
                    swipeRightText.setVisibility(View.VISIBLE);
                    swipeLeftText.setText(context.getResources().getString(R.string.swipe_right_start_stop));
                    swipeRightText.setText(context.getResources().getString(R.string.swipe_left_show_graphs));
                    VideoControlsFragment.updateScreen();
                }
                // Page 1 swaps the indicator tints and the visible hint, then redraws the graph
                // for the current keyframes.
                if (arg0 == 1) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    page_indicator_2.setColorFilter(Color.parseColor("#FF1E90FF"));
                    swipeLeftText.setVisibility(View.VISIBLE);
                    swipeRightText.setVisibility(View.INVISIBLE);
                    swipeLeftText.setText(context.getResources().getString(R.string.swipe_right_start_stop));
                    swipeRightText.setText(context.getResources().getString(R.string.swipe_left_show_graphs));
                    // Any exception from the graph refresh is logged, so it does not propagate out
                    // of the page listener.
                    try {
                        VideoGraphFragment.invalidateGraph();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The listener only fires on later page changes, so the hints for the starting page are
        // set once here, with the same texts the listener uses.
        if (viewpager.getCurrentItem() == 0) {
            swipeLeftText.setVisibility(View.INVISIBLE);
            swipeRightText.setVisibility(View.VISIBLE);
            swipeLeftText.setText(context.getResources().getString(R.string.swipe_right_start_stop));
            swipeRightText.setText(context.getResources().getString(R.string.swipe_left_show_graphs));
        }
        if (viewpager.getCurrentItem() == 1) {
            swipeLeftText.setVisibility(View.VISIBLE);
            swipeRightText.setVisibility(View.INVISIBLE);
            swipeLeftText.setText(context.getResources().getString(R.string.swipe_right_start_stop));
            swipeRightText.setText(context.getResources().getString(R.string.swipe_left_show_graphs));
        }

        // Display graph page if requested by the intent
        try {
            // getStringExtra returns null when the extra is absent; the exception from calling
            // equals on it is caught, and the pager simply stays on page 0.
            Intent intent = getIntent();
            String mPage = intent.getStringExtra(PAGE_ACTIVE);
            if ((mPage.equals("Graph"))) {
                // Page 1 is opened directly when the caller passed "Graph".
                viewpager.setCurrentItem(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set start keyframe
        startKeyframeButton
                .setOnClickListener(new View.OnClickListener() {

                    // One button with two meanings: in normal mode it records the start keyframe
                    // at time 0, in advanced mode it deletes keyframe 1 after confirmation. In
                    // demo mode the tap does nothing.
                    @Override
                    public void onClick(View arg0) {
                        if (!Bluetooth.demo_mode) {
                            if (!showKeyframesAdvanced) {
                                // A start that is already recorded asks before being overwritten;
                                // an unrecorded one is recorded at once. Both paths run the same
                                // steps.
                                if (VideoObject.VideoKeyFrames_LIST.get(0).is_set) {
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                            context);
                                    builder1.setCancelable(false);
                                    builder1.setTitle(R.string.keyframe_overwrite);
                                    builder1.setMessage(R.string.keyframe_new_pos);
                                    builder1.setPositiveButton(
                                            R.string.yes_text,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                    // The start is always list index 0.
                                                    nextKeyframeToSet = 0;
                                                    // An empty list gets one entry before index 0 is
                                                    // touched, and the start's time is pinned to 0 on
                                                    // every recording.
                                                    if (VideoObject.VideoKeyFrames_LIST.size() == 0) {
                                                        VideoObject.VideoKeyFrames_LIST.add(new VideoObject());
                                                    }
                                                    VideoObject.VideoKeyFrames_LIST.get(0).time = (double) 0;
                                                    setKeyframe(nextKeyframeToSet);
                                                }
                                            });
                                    builder1.setNegativeButton(
                                            R.string.cancel_text,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                }
                                            });
                                    AlertDialog alert = builder1.create();
                                    alert.show();
                                } else {
                                    // First recording of the start needs no confirmation; the
                                    // steps match the overwrite branch above.
                                    nextKeyframeToSet = 0;
                                    if (VideoObject.VideoKeyFrames_LIST.size() == 0) {
                                        VideoObject.VideoKeyFrames_LIST.add(new VideoObject());
                                    }
                                    VideoObject.VideoKeyFrames_LIST.get(0).time = (double) 0;
                                    setKeyframe(nextKeyframeToSet);
                                }

                            } else {
                                // Deleting removes list index 0, so the old end slot becomes the
                                // new start; the message appends " 1?" because keyframes are
                                // numbered from 1 for the user.
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                        context);
                                builder1.setCancelable(false);
                                builder1.setTitle(R.string.keyframe_delete);
                                builder1.setMessage(getResources()
                                        .getString(R.string.keyframe_delete_ask)
                                        + " 1?");
                                builder1.setPositiveButton(
                                        R.string.yes_text,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                // Removal shifts every later entry down one place,
                                                // and the count is resynced from the list size.
                                                VideoObject.VideoKeyFrames_LIST.remove(0);
                                                VideoObject.setCount(VideoObject.VideoKeyFrames_LIST.size());

                                                // At least two slots must remain. With one left, it
                                                // is pinned to time 0 and a blank slot built from 0
                                                // is appended. Example: deleting the start from
                                                // [start, end] leaves the old end as index 0 at time
                                                // 0, followed by the new blank slot.
                                                if (VideoObject.VideoKeyFrames_LIST
                                                        .size() < 2) {
                                                    VideoObject.VideoKeyFrames_LIST.get(0).time = (double) 0;
                                                    VideoObject.VideoKeyFrames_LIST
                                                            .add(new VideoObject(
                                                                    (double) 0));
                                                    // The blank slot holds every motor at position 0 and
                                                    // static, like the slots built by the resets in
                                                    // onCreate.
                                                    for (HashMap.Entry<String, MotorObject.Motor> m : MotorObject.MOTORS_MAP
                                                            .entrySet()) {
                                                        MotorObject.Motor motor = m
                                                                .getValue();
                                                        VideoObject.VideoKeyFrames_LIST
                                                                .get(1).positions
                                                                .put(motor
                                                                                .getBoxNumber()
                                                                                + "."
                                                                                + motor.getMotorNumber(),
                                                                        (double) 0);
                                                        VideoObject.VideoKeyFrames_LIST
                                                                .get(1).is_static
                                                                .put(motor
                                                                                .getBoxNumber()
                                                                                + "."
                                                                                + motor.getMotorNumber(),
                                                                        true);
                                                    }
                                                }

                                                // The controller is told to drop keyframe index 0
                                                // with "<0,VDK,1,0>", using box field 0 as the other
                                                // list-wide commands here do.
                                                try {
                                                    Bluetooth.mDataMDLP
                                                            .setValue("<0,VDK,1,0>\r\n");
                                                    Bluetooth
                                                            .writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // Advanced mode is left once neither start nor end
                                                // is set, matching the advanced button, which
                                                // refuses to open in that state.
                                                if (!VideoObject.VideoKeyFrames_LIST.get(0).is_set
                                                        && !VideoObject.VideoKeyFrames_LIST.get(1).is_set) {
                                                    showKeyframesAdvanced = false;
                                                }
                                                // updateScreen rebuilds the columns without the
                                                // deleted keyframe and saves the shorter list.
                                                updateScreen();
                                                if (viewpager.getCurrentItem() == 1) {
                                                    VideoGraphFragment.invalidateGraph();
                                                }
                                            }
                                        });
                                builder1.setNegativeButton(
                                        R.string.cancel_text,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                            }
                                        });
                                AlertDialog alert = builder1.create();
                                alert.show();
                            }
                        }
                    }

                });
        // Long press moves to keyframe 1 with "<0,VMM,2,0,1>"; move commands use 1-based keyframe
        // numbers, while the delete commands use 0-based list indexes. Nothing is sent while the
        // start is unset, and returning true keeps the normal click from also firing.
        startKeyframeButton
                .setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        if (VideoObject.VideoKeyFrames_LIST.get(0).is_set) {
                            Toast.makeText(
                                    context,
                                    getResources().getString(
                                            R.string.moving_to_keyframe)
                                            + ": 1", Toast.LENGTH_LONG).show();

                            // Move requests raise only wait_for_position_video and clear the other
                            // flags; data_received is emptied before the pause and the write.
                            wait_for_position_video = true;
                            request_positions_video = false;
                            wait_for_finished_video = false;
                            wait_for_start_position_video = false;

                            // Send move command
                            Bluetooth.data_received = "";
                            // A 200 ms pause comes before the move command is written.
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP
                                        .setValue("<0,VMM,2,0,1>\r\n");
                                Bluetooth
                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                });

        // Set end keyframe
        endKeyframeButton.setOnClickListener(new View.OnClickListener() {

            // Mirror of the start button for list index 1, except that a first recording asks for
            // the end time and deletion removes index 1.
            @Override
            public void onClick(View arg0) {
                if (!Bluetooth.demo_mode) {
                    if (!showKeyframesAdvanced) {
                        // Overwriting a recorded end keeps its current time and only records new
                        // positions; the time can be edited later in advanced mode.
                        if (VideoObject.VideoKeyFrames_LIST.get(1).is_set) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                    context);
                            builder1.setCancelable(false);
                            builder1.setTitle(R.string.keyframe_overwrite);
                            builder1.setMessage(R.string.keyframe_new_pos);
                            builder1.setPositiveButton(
                                    R.string.yes_text,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            nextKeyframeToSet = 1;
                                            // If the list holds only the start slot, a blank entry
                                            // is appended so index 1 exists before setKeyframe
                                            // fills it.
                                            if (VideoObject.VideoKeyFrames_LIST.size() == 1) {
                                                VideoObject.VideoKeyFrames_LIST.add(new VideoObject());
                                            }
                                            setKeyframe(nextKeyframeToSet);
                                        }
                                    });
                            builder1.setNegativeButton(
                                    R.string.cancel_text,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                        }
                                    });
                            AlertDialog alert = builder1.create();
                            alert.show();
                        } else {
                            // First recording of the end slot: six single-digit pickers compose
                            // the time, most significant digit first, so the largest value is
                            // 999999.
                            AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                                    context);
                            alt_bld.setCancelable(false);
                            alt_bld.setTitle(R.string.keyframe_set_time_s);

                            // Create layout
                            LinearLayout myLayout = new LinearLayout(context);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER;
                            myLayout.setOrientation(LinearLayout.VERTICAL);
                            myLayout.setLayoutParams(layoutParams);
                            myLayout.setGravity(Gravity.CENTER_VERTICAL);

                            LinearLayout l_layout = new LinearLayout(context);
                            l_layout.setOrientation(LinearLayout.HORIZONTAL);
                            l_layout.setLayoutParams(layoutParams);
                            l_layout.setGravity(Gravity.CENTER_VERTICAL);

                            final NumberPicker nomPicker1 = new NumberPicker(
                                    context);
                            final NumberPicker nomPicker2 = new NumberPicker(
                                    context);
                            final NumberPicker nomPicker3 = new NumberPicker(
                                    context);
                            final NumberPicker nomPicker4 = new NumberPicker(
                                    context);
                            final NumberPicker nomPicker5 = new NumberPicker(
                                    context);
                            final NumberPicker nomPicker6 = new NumberPicker(
                                    context);
                            // Each picker is 44 dp wide, converted to pixels with Utils.pxFromDp
                            // for the current display density.
                            LinearLayout.LayoutParams numPicerParams = new LinearLayout.LayoutParams(
                                    Utils.pxFromDp(context, 44),
                                    LinearLayout.LayoutParams.WRAP_CONTENT);

                            nomPicker1.setMaxValue(9);
                            nomPicker1.setMinValue(0);
                            // Digits come from the current end time by dividing and taking the
                            // remainder by 10. Example: time 20 gives 0, 0, 0, 0, 2, 0; time 125.7
                            // gives 0, 0, 0, 1, 2, 5, so any fraction is not shown.
                            nomPicker1.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(1).time / 100000));
                            nomPicker1.setLayoutParams(numPicerParams);
                            l_layout.addView(nomPicker1);

                            nomPicker2.setMaxValue(9);
                            nomPicker2.setMinValue(0);
                            nomPicker2.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(1).time / 10000 % 10));
                            nomPicker2.setLayoutParams(numPicerParams);
                            l_layout.addView(nomPicker2);

                            nomPicker3.setMaxValue(9);
                            nomPicker3.setMinValue(0);
                            nomPicker3.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(1).time / 1000 % 10));
                            nomPicker3.setLayoutParams(numPicerParams);
                            l_layout.addView(nomPicker3);

                            nomPicker4.setMaxValue(9);
                            nomPicker4.setMinValue(0);
                            nomPicker4.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(1).time / 100 % 10));
                            nomPicker4.setLayoutParams(numPicerParams);
                            l_layout.addView(nomPicker4);

                            nomPicker5.setMaxValue(9);
                            nomPicker5.setMinValue(0);
                            nomPicker5.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(1).time / 10 % 10));
                            nomPicker5.setLayoutParams(numPicerParams);
                            l_layout.addView(nomPicker5);

                            nomPicker6.setMaxValue(9);
                            nomPicker6.setMinValue(0);
                            // The last picker holds the units digit of the whole-number time.
                            nomPicker6.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(1).time % 10));
                            nomPicker6.setLayoutParams(numPicerParams);
                            l_layout.addView(nomPicker6);

                            myLayout.addView(l_layout);
                            alt_bld.setView(myLayout);

                            alt_bld.setPositiveButton(R.string.set_text,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            int time = 0;
                                            // The digits are recombined into a whole number, e.g.
                                            // 0, 0, 0, 0, 3, 5 gives 35; this dialog does not
                                            // compare the value with the start time.
                                            time = nomPicker1.getValue() * 100000
                                                    + nomPicker2.getValue() * 10000
                                                    + nomPicker3.getValue() * 1000
                                                    + nomPicker4.getValue() * 100
                                                    + nomPicker5.getValue() * 10
                                                    + nomPicker6.getValue() * 1;
                                            // The time is written before the positions are
                                            // requested; Cancel in the progress dialog does not
                                            // undo it, because setKeyframe only removes entries
                                            // beyond index 1.
                                            VideoObject.VideoKeyFrames_LIST.get(1).time = (double) time;

                                            nextKeyframeToSet = 1;
                                            if (VideoObject.VideoKeyFrames_LIST.size() == 1) {
                                                VideoObject.VideoKeyFrames_LIST.add(new VideoObject());
                                            }
                                            setKeyframe(nextKeyframeToSet);
                                        }
                                    });

                            alt_bld.setNegativeButton(R.string.cancel_text,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Cancel only closes the dialog, and the end stays
                                            // unset.
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = alt_bld.create();
                            alert.show();
                        }
                    } else {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                context);
                        builder1.setCancelable(false);
                        builder1.setTitle(R.string.keyframe_delete);
                        builder1.setMessage(getResources()
                                .getString(R.string.keyframe_delete_ask)
                                + " 2?");
                        builder1.setPositiveButton(
                                R.string.yes_text,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Removes list index 1; later entries move down one place,
                                        // so the first added keyframe becomes the new end.
                                        VideoObject.VideoKeyFrames_LIST.remove(1);
                                        VideoObject.setCount(VideoObject.VideoKeyFrames_LIST.size());

                                        // Same refill rule as for the start: a single remaining
                                        // entry is pinned to time 0 and a blank static slot is
                                        // appended.
                                        if (VideoObject.VideoKeyFrames_LIST.size()
                                                < 2) {
                                            VideoObject.VideoKeyFrames_LIST
                                                    .get(0).time = (double) 0;
                                            VideoObject.VideoKeyFrames_LIST
                                                    .add(new VideoObject((double) 0));
                                            for (HashMap.Entry<String, MotorObject.Motor> m : MotorObject.MOTORS_MAP
                                                    .entrySet()) {
                                                MotorObject.Motor motor = m.getValue();
                                                VideoObject.VideoKeyFrames_LIST
                                                        .get(1).positions
                                                        .put(motor
                                                                        .getBoxNumber()
                                                                        + "."
                                                                        + motor.getMotorNumber(),
                                                                (double) 0);
                                                VideoObject.VideoKeyFrames_LIST
                                                        .get(1).is_static
                                                        .put(motor
                                                                        .getBoxNumber()
                                                                        + "."
                                                                        + motor.getMotorNumber(),
                                                                true);
                                            }
                                        }

                                        try {
                                            // The controller is told to drop index 1, matching the
                                            // local removal.
                                            Bluetooth.mDataMDLP
                                                    .setValue("<0,VDK,1,1>\r\n");
                                            Bluetooth
                                                    .writeCharacteristic(Bluetooth.mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        if (!VideoObject.VideoKeyFrames_LIST.get(0).is_set
                                                && !VideoObject.VideoKeyFrames_LIST.get(1).is_set) {
                                            showKeyframesAdvanced = false;
                                        }
                                        updateScreen();
                                        if (viewpager.getCurrentItem() == 1) {
                                            VideoGraphFragment.invalidateGraph();
                                        }
                                    }
                                });
                        builder1.setNegativeButton(
                                R.string.cancel_text,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = builder1.create();
                        alert.show();
                    }
                }
            }

        });
        // Long press moves to keyframe 2, the 1-based number of list index 1, and only when that
        // slot is set.
        endKeyframeButton
                .setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        if (VideoObject.VideoKeyFrames_LIST.get(1).is_set) {
                            Toast.makeText(
                                    context,
                                    getResources().getString(
                                            R.string.moving_to_keyframe)
                                            + ": 2", Toast.LENGTH_LONG).show();

                            wait_for_position_video = true;
                            request_positions_video = false;
                            wait_for_finished_video = false;
                            wait_for_start_position_video = false;

                            // Send move command
                            Bluetooth.data_received = "";
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP
                                        .setValue("<0,VMM,2,0,2>\r\n");
                                Bluetooth
                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                });

        // Appends a keyframe after the last list entry; both start and end must be recorded first.
        addKeyframeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Demo mode shows an explanation dialog instead of the time dialog.
                if (Bluetooth.demo_mode) {
                    Utils.showDialogBox(
                            Video.this,
                            getResources().getString(
                                    R.string.keyframe_adding_demo),
                            getResources().getString(
                                    R.string.keyframe_not_in_demo), false);
                } else {
                    // The new time must exceed the last entry's time, so the picker digits start
                    // from that last time.
                    if ((VideoObject.VideoKeyFrames_LIST.get(0).is_set)
                            && (VideoObject.VideoKeyFrames_LIST.get(1).is_set)) {

                        AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                                context);
                        alt_bld.setCancelable(false);
                        alt_bld.setTitle(R.string.keyframe_set_time_s);

                        // Create layout
                        LinearLayout myLayout = new LinearLayout(context);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        myLayout.setOrientation(LinearLayout.VERTICAL);
                        myLayout.setLayoutParams(layoutParams);
                        myLayout.setGravity(Gravity.CENTER_VERTICAL);

                        LinearLayout l_layout = new LinearLayout(context);
                        l_layout.setOrientation(LinearLayout.HORIZONTAL);
                        l_layout.setLayoutParams(layoutParams);
                        l_layout.setGravity(Gravity.CENTER_VERTICAL);

                        final NumberPicker nomPicker1 = new NumberPicker(
                                context);
                        final NumberPicker nomPicker2 = new NumberPicker(
                                context);
                        final NumberPicker nomPicker3 = new NumberPicker(
                                context);
                        final NumberPicker nomPicker4 = new NumberPicker(
                                context);
                        final NumberPicker nomPicker5 = new NumberPicker(
                                context);
                        final NumberPicker nomPicker6 = new NumberPicker(
                                context);
                        LinearLayout.LayoutParams numPicerParams = new LinearLayout.LayoutParams(
                                Utils.pxFromDp(context, 44),
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        nomPicker1.setMaxValue(9);
                        nomPicker1.setMinValue(0);
                        // Seeded from the last list entry, not the end slot, because appended
                        // keyframes come after everything already in the list. Example: a last
                        // time of 40 gives 0, 0, 0, 0, 4, 0.
                        nomPicker1.setValue((int)(VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size() - 1).time / 100000));
                        nomPicker1.setLayoutParams(numPicerParams);
                        l_layout.addView(nomPicker1);

                        nomPicker2.setMaxValue(9);
                        nomPicker2.setMinValue(0);
                        nomPicker2.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size() - 1).time / 10000 % 10));
                        nomPicker2.setLayoutParams(numPicerParams);
                        l_layout.addView(nomPicker2);

                        nomPicker3.setMaxValue(9);
                        nomPicker3.setMinValue(0);
                        nomPicker3.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size() - 1).time / 1000 % 10));
                        nomPicker3.setLayoutParams(numPicerParams);
                        l_layout.addView(nomPicker3);

                        nomPicker4.setMaxValue(9);
                        nomPicker4.setMinValue(0);
                        nomPicker4.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size() - 1).time / 100 % 10));
                        nomPicker4.setLayoutParams(numPicerParams);
                        l_layout.addView(nomPicker4);

                        nomPicker5.setMaxValue(9);
                        nomPicker5.setMinValue(0);
                        nomPicker5.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size() - 1).time / 10 % 10));
                        nomPicker5.setLayoutParams(numPicerParams);
                        l_layout.addView(nomPicker5);

                        nomPicker6.setMaxValue(9);
                        nomPicker6.setMinValue(0);
                        nomPicker6.setValue((int) (VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size() - 1).time % 10));
                        nomPicker6.setLayoutParams(numPicerParams);
                        l_layout.addView(nomPicker6);

                        myLayout.addView(l_layout);
                        alt_bld.setView(myLayout);

                        // Set call click to handle positive button of dialog
                        alt_bld.setPositiveButton(R.string.set_text,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The new keyframe's index equals the current list size,
                                        // which is the position the append below creates, e.g. 3
                                        // for a list of three.
                                        nextKeyframeToSet = VideoObject.VideoKeyFrames_LIST
                                                .size();
                                        int time = 0;
                                        time = nomPicker1.getValue() * 100000
                                                + nomPicker2.getValue() * 10000
                                                + nomPicker3.getValue() * 1000
                                                + nomPicker4.getValue() * 100
                                                + nomPicker5.getValue() * 10
                                                + nomPicker6.getValue() * 1;
                                        // Times must strictly increase along the list: a value at
                                        // or below the last time shows a toast and reopens the
                                        // dialog through performClick, seeded again from the last
                                        // time rather than the rejected value. Example: with a
                                        // last time of 40, 40 is rejected and 41 accepted.
                                        if (VideoObject.VideoKeyFrames_LIST
                                                .get((nextKeyframeToSet - 1))
                                                .time >= time) {
                                            Toast.makeText(
                                                            context,
                                                            R.string.keyframe_time_larger_previous,
                                                            Toast.LENGTH_LONG)
                                                    .show();
                                            addKeyframeButton.performClick();
                                        } else {
                                            // The entry is appended first and then given its time,
                                            // so it lands at the index computed above.
                                            VideoObject.VideoKeyFrames_LIST.add(new VideoObject());
                                            VideoObject.VideoKeyFrames_LIST.get(nextKeyframeToSet).time = (double) time;
                                            // keyframe_added lets setKeyframe remove this new
                                            // entry again if its progress dialog is cancelled.
                                            keyframe_added = true;
                                            setKeyframe(nextKeyframeToSet);
                                        }
                                    }
                                });

                        alt_bld.setNegativeButton(R.string.cancel_text,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                });
                        AlertDialog alert = alt_bld.create();
                        alert.show();
                    } else {
                        // With start or end unset, a toast asks for both to be recorded first.
                        Toast.makeText(context, R.string.keyframe_set_first_2,
                                Toast.LENGTH_LONG).show();
                    }

                }
            }

        });

        // Toggles advanced mode; opening it also sends the number of recorded keyframes with VNP.
        keyframesAdvanced.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Show advanced menu
                if (VideoObject.VideoKeyFrames_LIST.get(0).is_set
                        || VideoObject.VideoKeyFrames_LIST.get(1).is_set) {
                    if (showKeyframesAdvanced) {
                        showKeyframesAdvanced = false;
                    } else {
                        showKeyframesAdvanced = true;
                        // The count sent is the list size minus each of start and end that is
                        // still unset. Example: four entries with the end unset send 3. Closing
                        // the mode sends nothing.
                        int keyframesToActivate = VideoObject.VideoKeyFrames_LIST
                                .size();
                        if (!VideoObject.VideoKeyFrames_LIST.get(0).is_set) {
                            keyframesToActivate = keyframesToActivate - 1;
                        }
                        if (!VideoObject.VideoKeyFrames_LIST.get(1).is_set) {
                            keyframesToActivate = keyframesToActivate - 1;
                        }
                        try {
                            // Example: three entries, all set, send "<0,VNP,1,3>".
                            Bluetooth.mDataMDLP.setValue("<0,VNP,1,"
                                    + keyframesToActivate + ">\r\n");
                            Bluetooth
                                    .writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    updateScreen();
                } else {
                    // Advanced mode cannot open before the start or the end has been recorded.
                    Toast.makeText(context,
                            R.string.keyframe_set_keyframe_first,
                            Toast.LENGTH_LONG).show();
                }
            }

        });

        // Mirrors the motion in time: positions and static flags are swapped end for end, then
        // interior times are mirrored about the total duration. Start and end must both be set.
        reverseKeyframes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    if ((VideoObject.VideoKeyFrames_LIST.get(0).is_set)
                            && (VideoObject.VideoKeyFrames_LIST.get(1).is_set)) {
                        // Reverse order of positions
                        for (int i = 0; i < VideoObject.VideoKeyFrames_LIST.size() / 2; i++) {
                            // Motors are looked up under the keys "1" up to the map size, so this
                            // loop expects MOTORS_MAP to be keyed by consecutive numbers starting
                            // at 1.
                            for (int j = 1; j <= MotorObject.MOTORS_MAP.size(); j++) {
                                final Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(j));
                                // Swaps one motor's position between entry i and its mirror size -
                                // 1 - i. With 5 entries, i = 0 pairs with 4 and i = 1 with 3; the
                                // middle entry 2 stays, because the loop stops below size / 2.
                                final double tempPosition = VideoObject.VideoKeyFrames_LIST.get(i)
                                        .positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber());

                                VideoObject.VideoKeyFrames_LIST.get(i).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(),
                                        VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST
                                                .size()
                                                - i
                                                - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber()));

                                VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST
                                        .size()
                                        - i
                                        - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), tempPosition);
                                // Static flags travel with the positions, so a reference position
                                // remains a reference after reversal.
                                final boolean tempStatic = VideoObject.VideoKeyFrames_LIST.get(i)
                                        .is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber());
                                VideoObject.VideoKeyFrames_LIST.get(i).is_static.put(motor.getBoxNumber() + "." + motor.getMotorNumber(),
                                        VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size()
                                                - i - 1).is_static.get(motor.getBoxNumber() + "." + motor.getMotorNumber()));
                                VideoObject.VideoKeyFrames_LIST.get(VideoObject.VideoKeyFrames_LIST.size() - i - 1)
                                        .is_static.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), tempStatic);
                            }
                        }
                        // Recalculate times
                        double[] tempTimes = new double[VideoObject.VideoKeyFrames_LIST.size()];
                        // Times are copied first because the loop below overwrites entries it
                        // reads later.
                        for (int i = 0; i < VideoObject.VideoKeyFrames_LIST.size(); i++) {
                            tempTimes[i] = VideoObject.VideoKeyFrames_LIST.get(i).time;
                        }
                        // The last entry's time is the total duration the interior times are
                        // mirrored against.
                        double total_duration = tempTimes[VideoObject.VideoKeyFrames_LIST.size() - 1];
                        // Start and last keep their times; each interior entry i takes the total
                        // minus the old time of its mirror. Example: times 0, 10, 25, 40 become 0,
                        // 15, 30, 40.
                        for (int i = 1; i < VideoObject.VideoKeyFrames_LIST.size() - 1; i++) {
                            VideoObject.VideoKeyFrames_LIST.get(i).time =
                                    total_duration - tempTimes[VideoObject.VideoKeyFrames_LIST.size() - 1 - i];
                        }

                        try {
                            // The controller receives only the entry count with VRK, e.g.
                            // "<0,VRK,1,4>" for four entries.
                            Bluetooth.mDataMDLP.setValue("<0,VRK,1,"
                                    + VideoObject.VideoKeyFrames_LIST.size() + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // updateScreen recomputes calculated times for the new order of static
                        // flags and saves the reversed list.
                        updateScreen();
                        if (viewpager.getCurrentItem() == 1) {
                            VideoGraphFragment.invalidateGraph();
                        }
                        Toast.makeText(context,
                                R.string.keyframe_reversed, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Reversal needs both start and end recorded.
                        Toast.makeText(context,
                                R.string.keyframe_set_least_2,
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Any exception inside the reversal is logged and ends it at that point.
                    e.printStackTrace();
                }
            }

        });

        // Setup UI layout;
        picker_time.setMinValue(0);
        // With wrapping disabled, the wheel stops at 0 and 99999 instead of wrapping around.
        picker_time.setMaxValue(99999);
        picker_time.setWrapSelectorWheel(false);

        // Time Stepping with NumberPicker
        picker_time
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    // Replaces the picker's single-step move with a jump of timeNumberPickerStep
                    // in the same direction. Example: with step 5 and old value 20, scrolling down
                    // sets 15 and scrolling up sets 25; with wrapping off, setValue clamps results
                    // to the 0 to 99999 range.
                    public void onValueChange(NumberPicker np, int old, int nu) {
                        if (nu < old) {
                            np.setValue(((old - VideoObject.timeNumberPickerStep)));
                        } else {
                            np.setValue(((old + VideoObject.timeNumberPickerStep)));
                        }
                    }
                });

        // Set here and again in onResume, cleared in onPause.
        activity_active = true;

        // Dialog for the picker step: three digits, hundreds first, so the step ranges from 0 to
        // 999.
        time_settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
                alt_bld.setCancelable(false);
                alt_bld.setTitle("Time Settings");

                // Create layout
                LinearLayout myLayout = new LinearLayout(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, Utils.pxFromDp(context, 16));
                layoutParams.gravity = Gravity.CENTER;
                myLayout.setOrientation(LinearLayout.VERTICAL);
                myLayout.setLayoutParams(layoutParams);
                myLayout.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout l_layout = new LinearLayout(context);
                l_layout.setOrientation(LinearLayout.HORIZONTAL);
                l_layout.setLayoutParams(layoutParams);
                l_layout.setGravity(Gravity.CENTER_VERTICAL);

                final NumberPicker nomPicker1 = new NumberPicker(context);
                final NumberPicker nomPicker2 = new NumberPicker(context);
                final NumberPicker nomPicker3 = new NumberPicker(context);

                TextView speedTextView = new TextView(context);
                speedTextView.setText("Time Selection Step: ");
                l_layout.addView(speedTextView);

                LinearLayout.LayoutParams numPicerParams = new LinearLayout.LayoutParams(
                        Utils.pxFromDp(context, 44),
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                nomPicker1.setMaxValue(9);
                nomPicker1.setMinValue(0);
                // Example: a step of 125 gives digits 1, 2, 5; the stored default of 1 gives 0, 0,
                // 1.
                int dec_1 = VideoObject.timeNumberPickerStep / 100;
                nomPicker1.setValue(dec_1);
                nomPicker1.setScaleX((float) 0.9);
                nomPicker1.setScaleY((float) 0.9);
                nomPicker1.setLayoutParams(numPicerParams);
                l_layout.addView(nomPicker1);

                nomPicker2.setMaxValue(9);
                nomPicker2.setMinValue(0);
                dec_1 = VideoObject.timeNumberPickerStep / 10 % 10;
                nomPicker2.setValue(dec_1);
                nomPicker2.setScaleX((float) 0.9);
                nomPicker2.setScaleY((float) 0.9);
                nomPicker2.setLayoutParams(numPicerParams);
                l_layout.addView(nomPicker2);

                nomPicker3.setMaxValue(9);
                nomPicker3.setMinValue(0);
                dec_1 = VideoObject.timeNumberPickerStep % 10;
                nomPicker3.setValue(dec_1);
                nomPicker3.setScaleX((float) 0.9);
                nomPicker3.setScaleY((float) 0.9);
                nomPicker3.setLayoutParams(numPicerParams);
                l_layout.addView(nomPicker3);
                myLayout.addView(l_layout);
                alt_bld.setView(myLayout);

                // Set positive button click handling
                alt_bld.setPositiveButton("Set",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Only the in-memory step changes; it reaches preferences on the
                                // next saveSharedPrefs, e.g. on pause. With a step of 0 the time
                                // picker stays on its old value.
                                VideoObject.timeNumberPickerStep = nomPicker1
                                        .getValue() * 100
                                        + nomPicker2.getValue() * 10
                                        + nomPicker3.getValue();
                            }
                        });

                // Cancel leaves the step unchanged.
                alt_bld.setNegativeButton("Cancle",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                AlertDialog alert = alt_bld.create();
                alert.show();
            }
        });

        // Second way to add a keyframe, using the time picker value instead of a dialog;
        // getMotorPositions then asks every motor for its position at index getCount() - 1.
        addKeyframe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!Bluetooth.demo_mode) {
                    // The new entry is built from the time picker's current value.
                    VideoObject.VideoKeyFrames_LIST.add(new VideoObject(
                            picker_time.getValue()));

                    // Access box positions and add as keyframe
                    request_positions_video = true;
                    wait_for_finished_video = false;
                    wait_for_position_video = false;
                    wait_for_start_position_video = false;
                    // The ready counter is reset together with the flags before getMotorPositions
                    // sends one request per motor.
                    position_ready_count_video = 0;
                    getMotorPositions();
                } else {
                    // Demo mode shows a fixed explanation instead.
                    Utils.showDialogBox(Video.this, "Adding Keyframes",
                            "Not supported in Demo Mode. When connected to a Pine Controller,"
                                    + " you will be able to set the current position of all motors as a keyframe. A keyframe is a location/direction of"
                                    + " interest e.g. start, end, or reference position. Each keyframe is associated with a time value at which the systems' "
                                    + "motors should be at this specific keyframe. Add unlimited number of keyframesList.",
                            false);
                }
            }

        });

        // Confirmed reset of all keyframes, which also returns the pager to page 0 and the time
        // picker to 0. Demo mode only shows a toast.
        deleteKeyframes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!Bluetooth.demo_mode) {
                    AlertDialog.Builder alt_bld2 = new AlertDialog.Builder(
                            context);
                    alt_bld2.setMessage("Are you sure you want to delete all keyframesList?");
                    alt_bld2.setCancelable(false);
                    alt_bld2.setTitle("Warning");
                    alt_bld2.setIcon(android.R.drawable.ic_dialog_alert);
                    alt_bld2.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Remove all keyframes
                                    for (VideoObject k : VideoObject.VideoKeyFrames_LIST) {
                                        k.positions.clear();
                                        k.is_static.clear();
                                    }
                                    // Both time stamps return to "00000000", as in the resets in
                                    // onCreate.
                                    VideoObject.time_stamp = "00000000";
                                    BoxObject.time_stamp_video = "00000000";

                                    VideoObject.VideoKeyFrames_LIST.clear();
                                    // The list is left with the two unset starting keyframes of
                                    // "start new", every motor at 0 and static; saved below.
                                    VideoObject.setCount(0);
                                    VideoObject.VideoKeyFrames_LIST.add(new VideoObject(0));
                                    VideoObject.VideoKeyFrames_LIST.add(new VideoObject(20));
                                    for (VideoObject k : VideoObject.VideoKeyFrames_LIST) {
                                        for (MotorObject.Motor motor : MotorObject.MOTORS_MAP.values()) {
                                            k.positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                            k.is_static.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), true);
                                        }
                                    }

                                    // The picker and pager are reset, then the list is saved and
                                    // the screen redrawn; updateScreen saves a second time.
                                    picker_time.setValue(0);
                                    viewpager.setCurrentItem(0);
                                    viewpager.invalidate();
                                    saveSharedPrefs();
                                    updateScreen();
                                }
                            });
                    alt_bld2.setNegativeButton("CANCEL",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert11 = alt_bld2.create();
                    alert11.show();
                } else {
                    // Demo mode keeps its fixed keyframes and only shows a toast.
                    Toast.makeText(Video.this,
                            "Not supported in DEMO Mode.", Toast.LENGTH_LONG)
                            .show();
                }
            }

        });

        // Add loop button
        loop_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Flips the loop flag and redraws, then after a 200 ms pause sends "<0,VLO,1,1>"
                // for on or "<0,VLO,1,0>" for off.
                if (VideoObject.looping_status == true) {
                    VideoObject.looping_status = false;
                } else {
                    VideoObject.looping_status = true;
                }
                // updateScreen runs, and saves, before the pause and the write.
                updateScreen();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Bluetooth.mDataMDLP
                            .setValue("<0,VLO,1,"
                                    + (VideoObject.looping_status ? "1"
                                    : "0") + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Display all values in layout
        updateScreen();
    }

    /**
     * Request current motor position for this keyframe
     */
    static void setKeyframe(final int keyframe) {
        // Copying keyframe_added and clearing it at once ties the remove-on-cancel permission to
        // this call only; a later call for an existing keyframe starts with it false.
        final boolean remove_on_cancel = keyframe_added;
        keyframe_added = false;
        // Flags are set for a batch of position replies, with the ready counter back at 0.
        request_positions_video = true;
        wait_for_finished_video = false;
        wait_for_position_video = false;
        wait_for_start_position_video = false;
        position_ready_count_video = 0;
        // Show progress dialog
        progress = new ProgressDialog(context);
        progress.setTitle(R.string.keyframe_setting);
        progress.setMessage(context.getResources().getString(
                R.string.keyframe_wait));
        progress.setCancelable(false);
        // setCancelable(false) leaves this Cancel button as the only way for the user to close the
        // dialog.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling drops the last list entry only for a keyframe just added after start
                // and end. It removes the entry at getCount() - 1, which is the keyframe just added.
                if (keyframe > 1 && remove_on_cancel) {
                    // Cancel this keyframe
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Remove this keyframe again, start (0) and end (1) stay
                    try {
                        VideoObject.VideoKeyFrames_LIST.remove(VideoObject.getCount() - 1);
                        VideoObject.setCount(VideoObject.getCount() - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();
            }
        });
        // The dialog is shown on the calling thread before the requests start; the requests run on
        // AsyncTask's background executor.
        progress.show();

        // Ask all boxes for this keyframes position
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Motors are addressed through the keys "1" up to the map size, one request every
                // 300 ms. Example: motors 1 and 2 on box 1 and keyframe 2 send "<1,VPO,2,1,2>"
                // then "<1,VPO,2,2,2>", about 600 ms in all.
                for (int j = 1; j <= MotorObject.MOTORS_MAP.size(); j++) {
                    Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(j));

                    // request_positions_video is raised again and all three receive buffers are
                    // emptied before each motor's request, then a 300 ms pause precedes the write.
                    request_positions_video = true;
                    Bluetooth.data_received = "";
                    Bluetooth.data_received_final = "";
                    Bluetooth.data_received_last = "";
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP
                                .setValue("<" + motor.getBoxNumber() + ",VPO,2,"
                                        + motor.getMotorNumber() + "," + keyframe + ">\r\n");
                        Bluetooth
                                .writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks box 1 for its time stamp with "<1,VGZ,1>" from a background thread after a 500 ms
     * pause. Before the write, every other request flag is cleared and video_timeStamp_request
     * alone is raised, and both receive buffers are emptied.
     */
    public static void getTimeStamp() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Bluetooth.data_received = "";
                Bluetooth.data_received_final = "";
                wait_for_position_video = false;
                request_positions_video = false;
                wait_for_finished_video = false;
                wait_for_start_position_video = false;
                video_timeStamp_request = true;
                try {
                    Bluetooth.mDataMDLP.setValue("<1,VGZ,1>\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Writes the keyframe state under flat keys: for each active motor its two ease values and,
     * for each keyframe n counted from 1, its position as a string and its static flag as 1 or 0;
     * then the keyframe count, each keyframe's time, set and calculated flags, the time stamp, the
     * picker step and the trigger function. Any exception, such as a missing position, is logged
     * and skips the commit of this call.
     */
    public static void saveSharedPrefs() {
        try {
            for (HashMap.Entry<String, Motor> m : MotorObject.MOTORS_MAP
                    .entrySet()) {
                Motor motor = m.getValue();
                // Inactive motors are skipped, so their stored values keep whatever was written
                // while they were last active.
                if (motor.getState()) {
                    // Per-motor keys start with the box MAC address and the motor number rather
                    // than the box number, e.g. keys ending in _2_video_rampin and
                    // _2_video_rampout for motor 2.
                    editor.putInt(motor.getBoxMac() + "_"
                            + motor.getMotorNumber() + "_video_rampin",
                            motor.getVideoEaseIn());
                    editor.putInt(motor.getBoxMac() + "_"
                            + motor.getMotorNumber() + "_video_rampout",
                            motor.getVideoEaseOut());
                    // One pair of keys per keyframe, numbered from 1, e.g. _video_pos_1 and
                    // _video_static_1 for the start.
                    for (int i = 0; i < VideoObject.VideoKeyFrames_LIST.size(); i++) {
                        // Positions are stored through Double.toString, so 123 becomes "123.0",
                        // and loadSharedPrefs parses them back with Double.valueOf.
                        editor.putString(
                                motor.getBoxMac() + "_"
                                        + motor.getMotorNumber()
                                        + "_video_pos_" + (i + 1),
                                Double.toString(VideoObject.VideoKeyFrames_LIST
                                        .get(i).positions.get(motor
                                                .getBoxNumber()
                                                + "."
                                                + motor.getMotorNumber())));
                        editor.putInt(
                                motor.getBoxMac() + "_"
                                        + motor.getMotorNumber()
                                        + "_video_static_" + (i + 1),
                                (VideoObject.VideoKeyFrames_LIST.get(i).is_static
                                        .get(motor.getBoxNumber() + "."
                                                + motor.getMotorNumber())) ? 1 : 0);
                    }
                }
            }
            // The count tells loadSharedPrefs how many numbered entries to read; keys left over
            // from an earlier, longer list stay in the file but are not read.
            editor.putInt("video_num_keyframes",
                    VideoObject.VideoKeyFrames_LIST.size());
            for (int i = 0; i < VideoObject.VideoKeyFrames_LIST.size(); i++) {
                // Times are stored as strings and set flags as 1 or 0, numbered from 1 like the
                // motor keys.
                editor.putString("video_time_" + (i + 1),
                        Double.toString(VideoObject.VideoKeyFrames_LIST.get(i).time));
                editor.putInt("video_keyframe_set_" + (i + 1),
                        (VideoObject.VideoKeyFrames_LIST.get(i).is_set) ? 1 : 0);
            }
            for (int i = 0; i < VideoObject.VideoKeyFrames_LIST.size(); i++) {
                // Calculated flags are stored as booleans, unlike the integer set and static
                // flags, and are read back with getBoolean.
                editor.putBoolean("video_kf_calculated_" + (i + 1),
                        VideoObject.VideoKeyFrames_LIST.get(i).is_calculated);
            }
            editor.putString("video_timestamp", VideoObject.time_stamp);
            editor.putInt("video_numpickerstep",
                    VideoObject.timeNumberPickerStep);
            editor.putInt("video_trigger_signal", VideoObject.triggerFunction);
            // commit writes synchronously on the calling thread.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the keyframe list from preferences only when VideoObject reports a count of 0;
     * otherwise the list in memory stays as it is. It appends at least two entries, fills each
     * one's time and calculated flag, then for each active motor its ease values, positions and
     * static flags together with the entries' set flags, and finally the time stamp, picker step
     * and trigger function.
     */
    public static void loadSharedPrefs() {
        if (VideoObject.getCount() == 0) {
            int num_keyframes = sharedPref.getInt("video_num_keyframes", 0);
            // Fewer than two stored keyframes, including a first run with no file, still produce
            // the start and end slots that the rest of the screen indexes.
            if (num_keyframes < 2) {
                num_keyframes = 2;
            }
            for (int i = 0; i < num_keyframes; i++) {
                VideoObject.VideoKeyFrames_LIST.add(new VideoObject());
            }
            for (int i = 0; i < num_keyframes; i++) {
                // A missing time key defaults to "0"; a stored string that is not a number throws,
                // and onCreate logs the exception.
                VideoObject.VideoKeyFrames_LIST.get(i).time = Double.valueOf(
                        sharedPref.getString("video_time_" + (i + 1), "0"));
            }
            for (int i = 0; i < num_keyframes; i++) {
                // A missing calculated flag defaults to false.
                VideoObject.VideoKeyFrames_LIST.get(i).is_calculated = sharedPref
                        .getBoolean("video_kf_calculated_" + (i + 1), false);
            }
            for (HashMap.Entry<String, Motor> m : MotorObject.MOTORS_MAP
                    .entrySet()) {
                Motor motor = m.getValue();
                // Ease-in and ease-out default to 20 each for a motor with nothing stored.
                if (motor.getState()) {
                    motor.setVideoEaseIn(sharedPref.getInt(motor.getBoxMac()
                            + "_" + motor.getMotorNumber()
                            + "_video_rampin", 20));
                    motor.setVideoEaseOut(sharedPref.getInt(
                            motor.getBoxMac() + "_" + motor.getMotorNumber()
                                    + "_video_rampout", 20));
                    for (int i = 0; i < VideoObject.VideoKeyFrames_LIST.size(); i++) {
                        VideoObject.VideoKeyFrames_LIST.get(i).positions.put(
                                motor.getBoxNumber() + "."
                                        + motor.getMotorNumber(), Double.valueOf(sharedPref
                                        .getString(motor.getBoxMac() + "_"
                                                        + motor.getMotorNumber() + "_video_pos_"
                                                        + (i + 1),
                                                "0")));
                        // Static defaults to 1, meaning true, and position to "0", so a motor
                        // without stored data becomes static at position 0 in every keyframe.
                        VideoObject.VideoKeyFrames_LIST.get(i).is_static
                                .put(motor.getBoxNumber() + "."
                                        + motor.getMotorNumber(), sharedPref
                                        .getInt(motor.getBoxMac() + "_"
                                                        + motor.getMotorNumber()
                                                        + "_video_static_" + (i + 1), 1) == 1 ? true
                                        : false);
                        // The set flags are per keyframe but assigned inside the motor loop, so
                        // with no active motor they are not read and each entry keeps its
                        // constructor value.
                        VideoObject.VideoKeyFrames_LIST.get(i).is_set = sharedPref
                                .getInt("video_keyframe_set_" + (i + 1), 0) == 1 ? true
                                : false;
                    }
                }
            }
            // Defaults: time stamp "00000000", picker step 1 and trigger function 0.
            VideoObject.time_stamp = sharedPref.getString("video_timestamp",
                    "00000000");
            VideoObject.timeNumberPickerStep = sharedPref.getInt(
                    "video_numpickerstep", 1);
            VideoObject.triggerFunction = sharedPref.getInt(
                    "video_trigger_signal", 0);
        }
    }

    /**
     * Requests the current positions of all active motors
     */
    public static void getCurrentPositionsAllMotors() {
        // All requests run on AsyncTask's background executor, so the 500 ms pauses between motors
        // do not hold up the screen.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Requests go out only while status is 0; in any other status the loop is skipped.
                if (VideoObject.video_status == 0) {
                    for (HashMap.Entry<String, Motor> m : MotorObject.MOTORS_MAP
                            .entrySet()) {
                        Motor motor = m.getValue();
                        // For each active motor, after 500 ms, the receive buffers are emptied,
                        // only wait_for_position_video is raised and MGP is sent, e.g.
                        // "<1,MGP,1,3>" for motor 3 on box 1.
                        if (motor.getState()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Bluetooth.data_received = "";
                            Bluetooth.data_received_final = "";
                            wait_for_position_video = true;
                            request_positions_video = false;
                            wait_for_finished_video = false;
                            wait_for_start_position_video = false;
                            position_ready_count_video = 0;
                            video_timeStamp_request = false;
                            try {
                                Bluetooth.mDataMDLP.setValue("<"
                                        + motor.getBoxNumber() + ",MGP,1,"
                                        + motor.getMotorNumber() + ">\r\n");
                                Bluetooth
                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The dialog held by Homescreen.progress is dismissed after the loop, whether or
                // not any request was sent.
                Homescreen.progress.dismiss();
            }
        });
    }

    /**
     * Adds the current positions of the motors as new keyframe
     */
    public static void getMotorPositions() {
        // The target index is read once, before the dialog and the thread start, so every request
        // of this call names the same keyframe. Example: a count of 4 makes every request carry
        // index 3.
        final int keyframeIndex = VideoObject.getCount()-1;
        // Shared by the Cancel button on the UI thread and the request loop on the background
        // thread; AtomicBoolean makes the change visible to the loop without further locking.
        final AtomicBoolean canceled = new AtomicBoolean(false);

        // Show progress dialog
        progress = new ProgressDialog(context);
        progress.setTitle("Loading..."); // Setting Title
        progress.setMessage("Adding KeyFrame"); // Setting Message
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the 500 ms pause, so the loop stops at its next
                        // check; the entry at getCount() - 1 is then removed and the count lowered
                        // by one.
                        canceled.set(true);
                        // Cancel this keyframe
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // Remove this keyframe
                        try {
                            VideoObject.VideoKeyFrames_LIST.remove(VideoObject.getCount() - 1);
                            VideoObject.setCount(VideoObject.getCount() - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
        progress.show();

        // Ask all boxes for this keyframes position
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Motors are visited in MOTORS_MAP's iteration order, one request every 500 ms.
                for (HashMap.Entry<String, Motor> m : MotorObject.MOTORS_MAP
                        .entrySet()) {
                    Motor motor = m.getValue();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cancellation is checked after each pause and before each write, so once it
                    // is seen no further request goes out.
                    if (canceled.get()) {
                        break;
                    }
                    Bluetooth.data_received = "";
                    Bluetooth.data_received_final = "";
                    request_positions_video = true;
                    try {
                        // Example: motor 2 on box 1 with index 3 gives "<1,VPO,3,2,3>" followed by
                        // CR LF.
                        Bluetooth.mDataMDLP
                                .setValue("<"
                                        + motor.getBoxNumber()
                                        + ",VPO,3,"
                                        + motor.getMotorNumber()
                                        + ","
                                        + Integer.toString(keyframeIndex)
                                        + ">\r\n");
                        Bluetooth
                                .writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Calculates the times of keyframes which are used as reference
     * (non-static) positions of a motor, from the surrounding static
     * keyframes of the motor with the longest run of reference keyframes.
     * Returns false if a reference position could not be used.
     */
    public static boolean getKeyFrameTimes() {
        // Becomes false when any calculated time is rejected; the loop still handles the remaining
        // keyframes.
        boolean all_good = true;

        // Clean prior times
        for (int i = 1; i <= VideoObject.VideoKeyFrames_LIST.size(); i++) {
            // Calculated and reference marks are rebuilt from scratch on every call; the times
            // themselves are overwritten only where a new time is calculated.
            VideoObject.VideoKeyFrames_LIST.get((i - 1)).is_calculated = false;
            VideoObject.VideoKeyFrames_LIST.get((i - 1)).used_for_reference = false;
        }

        try {
            // i is 1-based, so the entry examined is index i - 1, starting at index 1; index 0 is
            // never calculated. Example: four entries at 0, 10, 20, 30 with motor A non-static at
            // indexes 1 and 2: i = 2 finds a run of 2, marks indexes 0 and 3 as references and
            // calculates index 1; i = 3 finds a run of 1, marks 1 and 3, and calculates index 2
            // from index 1's new time.
            for (int i = 2; i <= VideoObject.VideoKeyFrames_LIST.size(); i++) {
                // Tracks, for this entry, the longest run of consecutive non-static entries
                // starting at index i - 1 over all motors, with that motor's key and id; a run
                // must be strictly longer to replace the best, so on ties the motor met first in
                // the map wins.
                int longest_static_frame = 0;
                String longest_static_motor = "";
                String longest_static_motor_id = "";
                for (HashMap.Entry<String, Motor> m : MotorObject.MOTORS_MAP
                        .entrySet()) {
                    Motor motor = m.getValue();
                    // When the last entry is examined, every motor is forced static there, so no
                    // run extends past the list on that pass.
                    if (i == VideoObject.VideoKeyFrames_LIST.size()) {
                        if (!VideoObject.VideoKeyFrames_LIST.get((i - 1)).is_static
                                .get(motor.getBoxNumber() + "."
                                        + motor.getMotorNumber())) {
                            VideoObject.VideoKeyFrames_LIST.get((i - 1)).is_static
                                    .put(motor.getBoxNumber() + "."
                                            + motor.getMotorNumber(), true);
                        }
                    }
                    motor.video_keyframe_static_count = 0;
                    // Count the following non-static keyframes of this motor
                    for (int j = i; j <= VideoObject.VideoKeyFrames_LIST.size(); j++) {
                        // Counting stops at the first static entry, which becomes the right-hand
                        // reference; video_keyframe_static_count lives on the motor itself and is
                        // reset for each motor and entry.
                        if (VideoObject.VideoKeyFrames_LIST.get(j - 1).is_static
                                .get(motor.getBoxNumber() + "."
                                        + motor.getMotorNumber())) {
                            break;
                        } else {
                            motor.video_keyframe_static_count++;

                            // The best key and id are recorded as soon as a run passes the
                            // previous best, while it is still being counted.
                            if (motor.video_keyframe_static_count > longest_static_frame) {
                                longest_static_frame = motor.video_keyframe_static_count;
                                longest_static_motor = motor.getBoxNumber()
                                        + "." + motor.getMotorNumber();
                                longest_static_motor_id = motor.getMotorId();
                            }
                        }
                    }
                }
                // An empty key means no motor is non-static at this entry, so nothing is
                // calculated and its time stays as set by the user.
                if (!longest_static_motor.equals("")) {
                    // The entry just before the run is the left reference.
                    VideoObject.VideoKeyFrames_LIST.get(i - 2).used_for_reference = true;
                    // i - 1 plus the run length is the first static entry after the run, e.g. 1 +
                    // 2 = 3 for a run covering indexes 1 and 2.
                    VideoObject.VideoKeyFrames_LIST.get((i - 1 + longest_static_frame)).used_for_reference = true;
                    // An entry already marked as a reference for an earlier span is not
                    // calculated; instead the chosen motor is made static there, an error toast
                    // appears and the result becomes false.
                    if (!VideoObject.VideoKeyFrames_LIST.get(i - 1).used_for_reference) {
                        // The new time is the left reference's time plus Utils.getTimeFromRefPos,
                        // which receives the chosen motor's left and right reference positions,
                        // the time between the two references, that motor's ease-in and ease-out
                        // looked up by its id, and the motor's position at this entry.
                        double time = VideoObject.VideoKeyFrames_LIST.get(
                                (i - 2)).time
                                + Utils.getTimeFromRefPos(
                                VideoObject.VideoKeyFrames_LIST.get(i - 2).positions
                                        .get(longest_static_motor),
                                VideoObject.VideoKeyFrames_LIST
                                        .get((i - 1 + longest_static_frame)).positions
                                        .get(longest_static_motor),
                                VideoObject.VideoKeyFrames_LIST
                                        .get(i - 1 + longest_static_frame).time
                                        - VideoObject.VideoKeyFrames_LIST.get(i - 2).time,
                                MotorObject.MOTORS_MAP.get(
                                        longest_static_motor_id).getVideoEaseIn(),
                                MotorObject.MOTORS_MAP.get(
                                        longest_static_motor_id).getVideoEaseOut(),
                                VideoObject.VideoKeyFrames_LIST.get(i - 1).positions
                                        .get(longest_static_motor));
                        // Only a positive result is accepted; zero or a negative value makes the
                        // motor static at this entry, shows the error toast and returns false.
                        if (time > 0) {
                            VideoObject.VideoKeyFrames_LIST.get((i - 1)).time = time;
                            VideoObject.VideoKeyFrames_LIST.get((i - 1)).is_calculated = true;
                        } else {
                            VideoObject.VideoKeyFrames_LIST.get((i - 1)).is_static
                                    .put(longest_static_motor, true);
                            Toast.makeText(context, R.string.keyframe_nonstatic_error, Toast.LENGTH_LONG).show();
                            all_good = false;
                        }
                    } else {
                        VideoObject.VideoKeyFrames_LIST.get((i - 1)).is_static
                                .put(longest_static_motor, true);
                        Toast.makeText(context, R.string.keyframe_nonstatic_error, Toast.LENGTH_LONG).show();
                        all_good = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all_good;
    }

    /**
     * Sends the keyframe count with VNP and then each keyframe's time with VTI, pausing 300 ms
     * before every write on the calling thread. Times are multiplied by 100 and truncated, and
     * indexes are 0-based, so a start at time 0 is sent as "<0,VTI,2,0,0>". Three keyframes take
     * about 1.2 s of pauses in total.
     */
    public static void sendKeyFrameTimes() {
        // Send Total Keyframe number
        try {
            Thread.sleep(300);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        try {
            Bluetooth.mDataMDLP.setValue("<0,VNP,1,"
                    + VideoObject.getCount() + ">\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // Send Time values
        for (int i = 1; i <= VideoObject.getCount(); i++) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            // Example: 12.345 times 100 is 1234.5, which the int cast turns into 1234.
            int time = (int) (VideoObject.VideoKeyFrames_LIST.get((i - 1)).time * 100);
            try {
                Bluetooth.mDataMDLP.setValue("<0,VTI,2,"
                        + Integer.toString(i - 1) + "," + time + ">\r\n");
                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
    }

    /**
     * Starts the loop timer
     */
    public static void startTimer() {
        // set a new Timer
        timer = new Timer();

        // initialize the TimerTask's job
        timerTask = new TimerTask() {
            // Runs on the Timer's own thread every 10 ms, so time_count_variable is written off
            // the UI thread.
            @Override
            public void run() {
                // With looping on, the clock moves forward to just past the last keyframe's time,
                // then back toward 0, and turns again; without looping it only moves forward.
                // Example: a last time of 2.0 turns at about 2.01 and then counts down by 0.01.
                if (VideoObject.looping_status == true) {
                    if (VideoObject.looping_direction == 0) {
                        // The limit is the time of the entry at getCount() - 1.
                        if (time_count_variable <= VideoObject.VideoKeyFrames_LIST
                                .get(VideoObject.getCount() - 1).time) {
                            time_count_variable = time_count_variable + 0.01;
                        } else {
                            VideoObject.looping_direction = 1;
                        }
                    } else {
                        // Counting down continues while the clock is above 0; the direction flips
                        // on the tick that finds it at or below 0.
                        if (time_count_variable > 0) {
                            time_count_variable = time_count_variable - 0.01;
                        } else {
                            VideoObject.looping_direction = 0;
                        }
                    }
                } else {
                    // Without looping the clock only counts up.
                    time_count_variable = time_count_variable + 0.01;
                }
                if (show_chart) {
                    // Views may only be changed on the UI thread, so the highlight is posted to a
                    // Handler on the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The double is converted to a float through its decimal string and
                            // highlighted on data set 0 without calling the chart's selection
                            // listener.
                            motion_graph.highlightValue(
                                    Float.valueOf(
                                            Double.toString(time_count_variable))
                                            .floatValue(), 0, false);
                        }
                    });
                }
            }
        };

        // schedule the timer, to wake up after 9 milliseconds and after that
        // every 10 milliseconds
        timer.schedule(timerTask, 9, 10);
    }

    /**
     * Stops the loop timer
     */
    public static void stopTimer() {
        // cancel stops future ticks; if startTimer never ran, timer is null and the resulting
        // exception is logged.
        try {
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Divides by the display density and truncates, e.g. 88 px at density 2.0 gives 44 dp, and 45
     * px gives 22.
     */
    public static int dpFromPx(final Context context, final int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Multiplies by the display density and truncates, e.g. 44 dp at density 2.75 gives 121 px,
     * and 45 dp gives 123 rather than 123.75.
     */
    public static int pxFromDp(final Context context, final int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Add all content of keyframes and motors on screen
     */
    public static void updateScreen() {
        // Check calibration status of all motors
        MotorObject.checkMotorsCalibrationStatus(context);

        // Update positions and active elements of keyframes according to new timings
        try {
            // Reference times are recalculated before anything is drawn or saved, so the shown,
            // stored and graphed times include the calculated ones; the boolean result is not used
            // here.
            getKeyFrameTimes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The graph is refreshed only while its page is showing, and any exception from it is
        // logged.
        try {
            if (viewpager.getCurrentItem() == 1) {
                VideoGraphFragment.invalidateGraph();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If only one keyframe is set time picker is used
        if ((VideoObject.getCount() == 1)
                && (picker_time.getValue() == (int) VideoObject.VideoKeyFrames_LIST
                .get(0).time)) {
            // Example: count 1 with the first time at 0 and the picker also on 0 moves the picker
            // to 20, so it no longer shows the first keyframe's time.
            picker_time.setValue(20);
        }

        // Store newest values to disk
        try {
            // Saving here means every path that redraws also persists the list, including each
            // dialog that ends in updateScreen.
            saveSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show start and end keyframes UI
        if (showKeyframesAdvanced) {
            // In advanced mode the start and end marks become delete cross icons with a tint and
            // 20 px padding; otherwise check icons without padding. Added keyframe tiles get the
            // same treatment below.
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
        // Show or hide checks
        if (VideoObject.VideoKeyFrames_LIST.get(0).is_set) {
            startKeyframeCheck.setVisibility(View.VISIBLE);
        } else {
            startKeyframeCheck.setVisibility(View.INVISIBLE);
        }

        // INVISIBLE rather than GONE keeps the marks' space in the layout, so the buttons keep
        // their size while a keyframe is unset.
        if (VideoObject.VideoKeyFrames_LIST.get(1).is_set) {
            endKeyframeCheck.setVisibility(View.VISIBLE);
        } else {
            endKeyframeCheck.setVisibility(View.INVISIBLE);
        }

        // A recorded end shows its time with one decimal, e.g. "20.0s"; a calculated time uses one
        // text colour and a user-set time another, the same scheme as the added keyframe tiles.
        if (VideoObject.VideoKeyFrames_LIST.get(1).is_set) {
            endText.setText(String.format("%.1f",
                    VideoObject.VideoKeyFrames_LIST.get(1).time)
                    + "s");
            if (VideoObject.VideoKeyFrames_LIST.get(1).is_calculated) {
                endText.setTextColor(Color.parseColor("#FF999999"));
            } else {
                endText.setTextColor(Color.parseColor("#FFFFD600"));
            }
        } else {
            endText.setTextColor(Color.parseColor("#FFFFD600"));
            endText.setText(R.string.end_text);
        }
        // Time labels are hidden in advanced mode, where the delete crosses take their place.
        if (showKeyframesAdvanced) {
            endText.setVisibility(View.INVISIBLE);
            startText.setVisibility(View.INVISIBLE);
        } else {
            endText.setVisibility(View.VISIBLE);
            startText.setVisibility(View.VISIBLE);
        }

        // Hide containers depending on video status and setup UI controls accordingly
        if (VideoObject.video_status == 0) {
            // Editing layout: running controls are hidden, and the motor rows and keyframe area
            // are shown.
            controls_keyframe_container.setVisibility(View.GONE);
            progress_container.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            controlsContainer.setVisibility(View.VISIBLE);
            keyframesContainer.setVisibility(View.VISIBLE);

            // MOTOR CONTROL SEEKBARS
            // If needed add motors
            controlsContainer.removeAllViews();
            // Rows are rebuilt from scratch on every call, one per motor looked up under the keys
            // "1" to the map size.
            for (int j = 1; j <= MotorObject.MOTORS_MAP.size(); j++) {
                final Motor element = MotorObject.MOTORS_MAP.get(Integer.toString(j));
                // A row is made only for an active motor that is in neither turntable nor astro
                // mode and is not linked by another motor.
                if ((element.getState()) && !element.getTurntableIsActive()
                        && !element.getAstroIsActive() && !element.isLinkedByOther) {
                    // Generate sceneLayout
                    LinearLayout sceneLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams sceneLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    sceneLayoutParams.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16),
                            Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
                    sceneLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // The row's view id is the motor id parsed as an integer, so a non-numeric
                    // motor id throws NumberFormatException here.
                    sceneLayout.setId(Integer.parseInt(element.getMotorId()));
                    sceneLayout.setLayoutParams(sceneLayoutParams);

                    LinearLayout.LayoutParams sceneTextParams = new LinearLayout.LayoutParams(
                            Utils.pxFromDp(context, 80),
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    sceneTextParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    TextView sceneText = new TextView(context);
                    sceneText.setText(element.getName());
                    sceneText.setTextSize(16);
                    sceneText.setLines(1);
                    sceneText.setLayoutParams(sceneTextParams);
                    sceneText.setTypeface(null, Typeface.BOLD);
                    sceneText
                            .setBackgroundResource(R.drawable.button_setting);
                    // Tapping the motor name opens the ease dialog for that motor.
                    sceneText.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            // With cancel disabled, the dialog only closes through Set or Cancel.
                            AlertDialog.Builder eventNameBuilder = new AlertDialog.Builder(
                                    context);
                            eventNameBuilder.setCancelable(false);

                            eventNameBuilder.setTitle(element.getName()
                                    + context.getResources().getString(
                                    R.string.motor_settings));
                            eventNameBuilder
                                    .setIcon(android.R.drawable.ic_menu_manage);

                            // Create layout
                            LinearLayout rampLayout = new LinearLayout(context);
                            LinearLayout.LayoutParams eventNameParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            eventNameParams.gravity = Gravity.CENTER;
                            rampLayout.setOrientation(LinearLayout.VERTICAL);
                            rampLayout.setLayoutParams(eventNameParams);

                            // The labels start from the motor's stored ease values and follow the
                            // sliders as they move.
                            final TextView value_in = new TextView(context);
                            value_in.setTextSize(20);
                            value_in.setGravity(Gravity.CENTER_VERTICAL);
                            value_in.setText(context.getResources().getString(
                                    R.string.ease_in)
                                    + ": "
                                    + element.getVideoEaseIn() + "%");
                            value_in.setPadding(0, 40, 0, 0);
                            LinearLayout.LayoutParams ev_in_Params = new LinearLayout.LayoutParams(
                                    ActionBar.LayoutParams.WRAP_CONTENT,
                                    ActionBar.LayoutParams.WRAP_CONTENT);
                            ev_in_Params.gravity = Gravity.CENTER_HORIZONTAL;
                            value_in.setLayoutParams(ev_in_Params);
                            rampLayout.addView(value_in);

                            // The sliders keep the default range of 0 to 100, so their progress
                            // reads directly as a percentage.
                            final SeekBar seekbar_in = new SeekBar(context);
                            seekbar_in.setProgress(element.getVideoEaseIn());
                            seekbar_in.setPadding(70, 30, 70, 50);
                            rampLayout.addView(seekbar_in);

                            final TextView value_out = new TextView(context);
                            value_out.setTextSize(20);
                            value_out.setGravity(Gravity.CENTER_VERTICAL);
                            value_out.setText(context.getResources()
                                    .getString(R.string.ease_out)
                                    + ": "
                                    + element.getVideoEaseOut() + "%");
                            value_out.setPadding(0, 40, 0, 0);
                            LinearLayout.LayoutParams ev_out_Params = ev_in_Params;
                            ev_out_Params.gravity = Gravity.CENTER_HORIZONTAL;
                            value_out.setLayoutParams(ev_out_Params);
                            rampLayout.addView(value_out);

                            final SeekBar seekbar_out = new SeekBar(context);
                            seekbar_out.setProgress(element.getVideoEaseOut());
                            seekbar_out.setPadding(70, 30, 70, 50);
                            rampLayout.addView(seekbar_out);

                            seekbar_in
                                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                        @Override
                                        public void onProgressChanged(SeekBar seekBar,
                                                                      int progress, boolean fromUser) {
                                            value_in.setText(context.getResources()
                                                    .getString(R.string.ease_in)
                                                    + ": "
                                                    + Integer
                                                    .toString(progress) + "%");
                                            // Ease-in and ease-out together may not exceed 100
                                            // percent: moving one past 100 minus the other pulls
                                            // the other down. Example: with out at 50, moving in
                                            // to 70 sets out to 30; the out listener then sees 30,
                                            // which is not above 100 - 70, so the adjustment stops
                                            // there.
                                            if (progress > 100
                                                    - seekbar_out.getProgress()) {
                                                seekbar_out.setProgress(100
                                                        - progress);
                                                value_out.setText(context
                                                        .getResources()
                                                        .getString(
                                                                R.string.ease_out)
                                                        + ": "
                                                        + Integer
                                                        .toString(100
                                                                - progress)
                                                        + "%");
                                            }
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {
                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {
                                        }
                                    });

                            seekbar_out
                                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                        @Override
                                        public void onProgressChanged(SeekBar seekBar,
                                                                      int progress, boolean fromUser) {
                                            value_out.setText(context.getResources()
                                                    .getString(R.string.ease_out)
                                                    + ": "
                                                    + Integer
                                                    .toString(progress) + "%");
                                            // Same rule from the other side: with in at 40, moving
                                            // out to 80 sets in to 20.
                                            if (progress > 100
                                                    - seekbar_in.getProgress()) {
                                                seekbar_in.setProgress(100
                                                        - progress);
                                                value_in.setText(context
                                                        .getResources()
                                                        .getString(
                                                                R.string.ease_in)
                                                        + ": "
                                                        + Integer
                                                        .toString(100
                                                                - progress)
                                                        + "%");
                                            }
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {
                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {
                                        }
                                    });

                            eventNameBuilder.setView(rampLayout);

                            // Setup button callback to update ramps
                            eventNameBuilder.setPositiveButton(
                                    R.string.set_text,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // The values are stored on the motor first, then sent
                                            // to its box as VRP, e.g. "<1,VRP,3,2,30,70>" for
                                            // motor 2 on box 1 with ease-in 30 and ease-out 70.
                                            element.setVideoEaseIn(seekbar_in
                                                    .getProgress());
                                            element.setVideoEaseOut(seekbar_out
                                                    .getProgress());

                                            // Send new ramp values of the
                                            // motor to the controller
                                            try {
                                                // A 200 ms pause precedes the write.
                                                Thread.sleep(200);
                                            } catch (InterruptedException e1) {
                                                e1.printStackTrace();
                                            }
                                            try {
                                                Bluetooth.mDataMDLP
                                                        .setValue("<"
                                                                + element.getBoxNumber()
                                                                + ",VRP,3,"
                                                                + element.getMotorNumber()
                                                                + ","
                                                                + element.getVideoEaseIn()
                                                                + ","
                                                                + element.getVideoEaseOut()
                                                                + ">\r\n");
                                                Bluetooth
                                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                // The graph is redrawn only with at least two
                                                // keyframes and while the graph fragment reports
                                                // itself active; updateScreen then saves the new
                                                // ease values.
                                                if ((VideoObject.VideoKeyFrames_LIST
                                                        .size() > 1)
                                                        && (VideoGraphFragment.isActive)) {
                                                    VideoGraphFragment
                                                            .invalidateGraph();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            updateScreen();
                                        }
                                    });

                            // Back button
                            eventNameBuilder.setNegativeButton(
                                    R.string.cancel_text,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    });
                            AlertDialog alert = eventNameBuilder.create();
                            alert.show();

                        }

                    });

                    // The name colour cycles through five values by motor id modulo 5, so ids 2
                    // and 7 share a colour; the advanced columns colour positions the same way.
                    if (Integer.parseInt(element.getMotorId()) % 5 == 1) {
                        sceneText.setTextColor(Color.parseColor("#FFFF0000"));
                    } else if (Integer.parseInt(element.getMotorId()) % 5 == 2) {
                        sceneText.setTextColor(Color.parseColor("#FFF77D02"));
                    } else if (Integer.parseInt(element.getMotorId()) % 5 == 3) {
                        sceneText.setTextColor(Color.parseColor("#FFFA01D5"));
                    } else if (Integer.parseInt(element.getMotorId()) % 5 == 4) {
                        sceneText.setTextColor(Color.parseColor("#FF07F44A"));
                    } else {
                        sceneText.setTextColor(Color.parseColor("#FF07F6F6"));
                    }

                    sceneLayout.addView(sceneText);

                    // Generate scene seekbar
                    LayoutInflater inflater = context
                            .getLayoutInflater();
                    // The slider works as a joystick: it rests at its centre, and speed relative
                    // to that centre is sent while it is dragged.
                    final SeekBar seekbar = (SeekBar) inflater.inflate(
                            R.layout.seekbar, null);
                    LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    seekbar.setLayoutParams(seekbarParams);
                    Drawable myThumb = context.getResources().getDrawable(
                            R.drawable.custom_thumb);
                    (seekbar).setThumb(myThumb);
                    seekbar.setEnabled(true);
                    // Box "1" decides the resolution for every motor: version 45 or higher gives 0
                    // to 1000 centred on 500, older versions 0 to 100 centred on 50. The version
                    // string must parse as an integer.
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                        seekbar.setMax(1000);
                        seekbar.setProgress(500);
                    } else {
                        seekbar.setMax(100);
                        seekbar.setProgress(50);
                    }
                    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // requestDisallowInterceptTouchEvent keeps the enclosing ScrollView
                            // from treating the drag as a scroll.
                            mainScroll
                                    .requestDisallowInterceptTouchEvent(true);
                            try {
                                // From version 45 the speed is |progress - 500| to the power
                                // slideBarCurve + 1, times the max speed percent, times plus or
                                // minus 100, divided by 500 to the same power. Example with curve
                                // 1 and max 80: progress 750 gives 62500 × 80 × 100 / 250000 =
                                // 2000, progress 250 gives -2000, and 500 gives 0.
                                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                    Bluetooth.mDataMDLP
                                            .setValue("<"
                                                    + element.getBoxNumber()
                                                    + ",MFP,2,"
                                                    + element.getMotorNumber()
                                                    + ","
                                                    + Integer
                                                    .toString((int) (((Math
                                                            .abs(Math.pow(
                                                                    progress - 500,
                                                                    MotorObject.slideBarCurve + 1)))
                                                            * element
                                                            .getMaxSpeedPercent() * (progress < 500 ? -100
                                                            : 100)) / Math
                                                            .pow(500,
                                                                    MotorObject.slideBarCurve + 1)))
                                            + ">\r\n");
                                } else {
                                    // Older versions scale linearly in integer arithmetic:
                                    // (progress - 50) × max speed percent / 50, e.g. progress 75
                                    // with max 80 gives 40 and progress 0 gives -80.
                                    Bluetooth.mDataMDLP
                                            .setValue("<"
                                                    + element.getBoxNumber()
                                                    + ",MFP,2,"
                                                    + element.getMotorNumber()
                                                    + ","
                                                    + Integer.toString((progress - 50) * element.getMaxSpeedPercent() / 50)
                                                    + ">\r\n");
                                }

                                Bluetooth
                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Drag start sends MCI with MotorObject.slideBarResponse × 10, e.g.
                        // "<1,MCI,2,2,50>" for motor 2 on box 1 with a response of 5, and sets
                        // moving_command_given so updateScreen leaves the sliders out during the
                        // drag.
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Demo mode skips this start command and the flag, while the progress
                            // and stop handlers still send their commands.
                            if (!Bluetooth.demo_mode) {
                                mainScroll
                                        .requestDisallowInterceptTouchEvent(true);
                                Bluetooth.data_received = "";
                                moving_command_given=true;
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP
                                            .setValue("<"
                                                    + element.getBoxNumber()
                                                    + ",MCI,2,"
                                                    + element.getMotorNumber()
                                                    + ","
                                                    + MotorObject.slideBarResponse *10 + ">" +
                                                    "\r\n");
                                    Bluetooth
                                            .writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Drag end snaps the slider back to its centre, which also triggers
                        // onProgressChanged and sends a speed of 0; MEC is then sent twice, 200 ms
                        // apart, with the same response value as at the start.
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            mainScroll
                                    .requestDisallowInterceptTouchEvent(false);
                            if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                seekbar.setProgress(500);
                            } else {
                                seekbar.setProgress(50);
                            }
                            // The flag is cleared before the stop commands, so the next
                            // updateScreen adds the sliders again.
                            Bluetooth.data_received = "";
                            moving_command_given=false;
                            // Stop movement
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP
                                        .setValue("<" + element.getBoxNumber() + ",MEC,2," + element.getMotorNumber() + ","
                                                + MotorObject.slideBarResponse * 10 + ">\r\n");
                                Bluetooth
                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP
                                        .setValue("<" + element.getBoxNumber() + ",MEC,2," + element.getMotorNumber() + ","
                                                + MotorObject.slideBarResponse * 10 + ">\r\n");
                                Bluetooth
                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Only add seekbar to layout if no movement is running
                    if (moving_command_given==false) {
                        sceneLayout.addView(seekbar);
                    }
                    // The row is added even without its slider, so the motor names stay visible
                    // during a drag.
                    controlsContainer.addView(sceneLayout);
                }
            }
            // Dynamic keyframe layout
            additionalKeyframesContainer.removeAllViews();
            // Add all keyframes after start and end keyframe
            for (int i = 2; i < VideoObject.VideoKeyFrames_LIST.size(); i++) {
                // Keyframes from index 2 on, those added after start and end, each get an inflated
                // tile whose view id is its list index; the handlers read that id back to know
                // which keyframe they act on.
                View keyframeLayout = context.getLayoutInflater().inflate(R.layout.keyframe_layout, null);
                LinearLayout.LayoutParams keyframeLayoutParams = new LinearLayout.LayoutParams(
                        Utils.pxFromDp(context, 90),
                        ViewGroup.LayoutParams.MATCH_PARENT);
                keyframeLayoutParams.setMargins(0, 0,
                        Utils.pxFromDp(context, 8), 0);
                keyframeLayout.setLayoutParams(keyframeLayoutParams);
                keyframeLayout.setId(i);
                TextView keyFrameText = (TextView) keyframeLayout
                        .findViewById(R.id.keyframe_text);
                // The tile label shows the time with one decimal, e.g. "35.0s", coloured by
                // whether the time is calculated or user-set.
                keyFrameText.setText(String.format("%.1f",
                        VideoObject.VideoKeyFrames_LIST.get(i).time)
                        + "s");
                if (VideoObject.VideoKeyFrames_LIST.get(i).is_calculated) {
                    keyFrameText
                            .setTextColor(Color.parseColor("#FF999999"));
                } else {
                    keyFrameText
                            .setTextColor(Color.parseColor("#FFFFD600"));
                }
                ImageView keyFrameIcon = (ImageView) keyframeLayout
                        .findViewById(R.id.timelapse_keyframe_end_check);
                // Advanced mode shows a tinted delete cross with 20 px padding and hides the time
                // label; normal mode shows the check icon and the time.
                if (showKeyframesAdvanced) {
                    keyFrameIcon
                            .setImageResource(R.drawable.icon_delete_cross);
                    keyFrameIcon.setColorFilter(Color
                            .parseColor("#FFDC143C"));
                    keyFrameIcon.setPadding(20, 20, 20, 20);
                    keyFrameText.setVisibility(View.INVISIBLE);
                } else {
                    keyFrameIcon.setImageResource(R.drawable.icon_check);
                    keyFrameIcon.setColorFilter(Color
                            .parseColor("#FF0DB30D"));
                    keyFrameIcon.setPadding(0, 0, 0, 0);
                    keyFrameText.setVisibility(View.VISIBLE);
                }
                keyframeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // nextKeyframeToSet takes the tile's list index; in normal mode the tap
                        // re-records that keyframe's positions, asking first if it is already set.
                        nextKeyframeToSet = keyframeLayout.getId();
                        if (!Bluetooth.demo_mode) {
                            if (!showKeyframesAdvanced) {
                                if (VideoObject.VideoKeyFrames_LIST.get(nextKeyframeToSet).is_set) {
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                                    builder2.setCancelable(false);
                                    builder2.setTitle(R.string.keyframe_overwrite);
                                    builder2.setMessage(R.string.keyframe_new_pos);
                                    builder2.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            setKeyframe(nextKeyframeToSet);
                                        }
                                    });
                                    builder2.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    AlertDialog alert = builder2.create();
                                    alert.show();
                                } else {
                                    setKeyframe(nextKeyframeToSet);
                                }
                            } else {
                                // Delete keyframe advanced
                                AlertDialog.Builder builder3 = new AlertDialog.Builder(
                                        context);
                                // The delete dialog numbers keyframes from 1, so list index 3 is
                                // asked about as keyframe 4.
                                builder3.setCancelable(false);
                                builder3.setTitle(R.string.keyframe_delete);
                                builder3.setMessage(context.getResources()
                                        .getString(
                                                R.string.keyframe_delete_ask)
                                        + " "
                                        + Integer.toString(nextKeyframeToSet + 1)
                                        + "?");
                                builder3.setPositiveButton(
                                        R.string.delete_text,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                // Before removal, if the entry just before this one
                                                // has a calculated time, every motor is made static
                                                // there and its calculated flag cleared, so that
                                                // entry keeps its current time as a fixed one.
                                                if (VideoObject.VideoKeyFrames_LIST
                                                        .get(keyframeLayout.getId() - 1).is_calculated) {
                                                    for (int j = 1; j <= MotorObject.MOTORS_MAP
                                                            .size(); j++) {
                                                        Motor motor = MotorObject.MOTORS_MAP
                                                                .get(Integer
                                                                        .toString(j));
                                                        VideoObject.VideoKeyFrames_LIST
                                                                .get(keyframeLayout
                                                                        .getId() - 1).is_static
                                                                .put(motor
                                                                                .getBoxNumber()
                                                                                + "."
                                                                                + motor.getMotorNumber(),
                                                                        true);
                                                        VideoObject.VideoKeyFrames_LIST
                                                                .get(keyframeLayout
                                                                        .getId() - 1).is_calculated = false;
                                                    }
                                                }
                                                // Delete keyframe
                                                VideoObject.VideoKeyFrames_LIST
                                                        .remove(keyframeLayout
                                                                .getId());
                                                // The count drops by one and the controller receives
                                                // VDK with the same 0-based index, e.g.
                                                // "<0,VDK,1,3>" for list index 3.
                                                VideoObject.setCount((VideoObject
                                                        .getCount() - 1));
                                                try {
                                                    Bluetooth.mDataMDLP
                                                            .setValue("<0,VDK,1,"
                                                                    + Integer
                                                                    .toString(keyframeLayout
                                                                            .getId()) + ">\r\n");
                                                    Bluetooth
                                                            .writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The redraw renumbers the tiles, so later
                                                // keyframes' ids shift down by one.
                                                updateScreen();
                                                if (viewpager.getCurrentItem() == 1) {
                                                    VideoGraphFragment
                                                            .invalidateGraph();
                                                }

                                            }
                                        });
                                builder3.setNegativeButton(
                                        R.string.cancel_text,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                            }
                                        });
                                AlertDialog alert = builder3.create();
                                alert.show();
                            }
                        }
                    }
                });

                // Move to keyframe
                keyframeLayout
                        .setOnLongClickListener(new View.OnLongClickListener() {
                            // Long press moves to this keyframe using its 1-based number, e.g.
                            // "<0,VMM,2,0,4>" for list index 3.
                            public boolean onLongClick(View v) {
                                Toast.makeText(
                                        context,
                                        context.getResources()
                                                .getString(
                                                        R.string.moving_to_keyframe)
                                                + " "
                                                + Integer.toString(1 + keyframeLayout.getId()),
                                        Toast.LENGTH_LONG).show();

                                wait_for_position_video = true;
                                request_positions_video = false;
                                wait_for_finished_video = false;
                                wait_for_start_position_video = false;

                                // Send move command
                                Bluetooth.data_received = "";
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,VMM,2,0,"
                                            + Integer.toString((keyframeLayout
                                            .getId() + 1)) + ">\r\n");
                                    Bluetooth
                                            .writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }

                        });
                additionalKeyframesContainer.addView(keyframeLayout);
            }

            // Show advanced menu when enabled
            if (showKeyframesAdvanced) {
                // Advanced columns: one vertical column per keyframe with its 1-based number as
                // view id, holding a time cell and one position cell per shown motor.
                keyframesAdvancedContainer.setVisibility(View.VISIBLE);
                keyframesAdvancedContainer.removeAllViews();
                // The advanced button shows the done label while the mode is on and the edit label
                // otherwise.
                advancedText.setText(R.string.done_text);
                // Create one layout per keyframe with the positions of all motors
                for (int i = 1; i <= VideoObject.VideoKeyFrames_LIST.size(); i++) {
                    LinearLayout keyFrameLayout = new LinearLayout(
                            context);

                    LinearLayout.LayoutParams keyframesLayoutParams = new LinearLayout.LayoutParams(
                            Utils.pxFromDp(context, 90),
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    keyframesLayoutParams.setMargins(0, 0,
                            Utils.pxFromDp(context, 8), 0);
                    keyFrameLayout.setOrientation(LinearLayout.VERTICAL);
                    keyFrameLayout.setId(i);
                    keyFrameLayout.setLayoutParams(keyframesLayoutParams);

                    // Add keyframe time to list
                    TextView deleteKeyFrame = new TextView(context);
                    deleteKeyFrame.setTextSize(14);
                    LinearLayout.LayoutParams deleteKeyFrameLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    deleteKeyFrameLayoutParams.gravity = Gravity.CENTER;
                    deleteKeyFrame.setLayoutParams(deleteKeyFrameLayoutParams);
                    // A tap on this time cell edits the keyframe's time; its id is the 1-based
                    // keyframe number, so the list index is the id minus 1.
                    deleteKeyFrame.setId(i);
                    deleteKeyFrame
                            .setTextColor(Color.parseColor("#FFFFD700"));
                    deleteKeyFrame.setGravity(Gravity.CENTER);
                    deleteKeyFrame
                            .setBackgroundResource(R.drawable.button_setting);
                    int height = Utils.pxFromDp(context, 4);
                    deleteKeyFrame.setPadding(0, height, 0, height);
                    // The time cell shows one decimal without the unit suffix, e.g. "35.0".
                    deleteKeyFrame.setText(String.format("%.1f",
                            VideoObject.VideoKeyFrames_LIST.get((i - 1)).time));
                    // Unset keyframes get an empty column: neither the time cell nor the position
                    // cells are added.
                    if (VideoObject.VideoKeyFrames_LIST.get((i - 1)).is_set) {
                        keyFrameLayout.addView(deleteKeyFrame);
                    }
                    // Edit the time of this keyframe
                    deleteKeyFrame.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Keyframe 1 cannot be edited here, and a calculated time cannot be
                            // either; a toast explains the latter.
                            if (deleteKeyFrame.getId() > 1) {
                                if (VideoObject.VideoKeyFrames_LIST
                                        .get(((deleteKeyFrame.getId() - 1))).is_calculated) {
                                    Toast.makeText(
                                            context,
                                            R.string.keyframe_pictures_nonstatic_update,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    // Create edit time alert
                                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                                            context);
                                    alt_bld.setCancelable(false);
                                    alt_bld.setTitle(R.string.keyframe_update);

                                    // Create layout
                                    LinearLayout myLayout = new LinearLayout(
                                            context);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.gravity = Gravity.CENTER;
                                    myLayout.setOrientation(LinearLayout.VERTICAL);
                                    myLayout.setLayoutParams(layoutParams);
                                    myLayout.setGravity(Gravity.CENTER_VERTICAL);

                                    LinearLayout l_layout = new LinearLayout(
                                            context);
                                    l_layout.setOrientation(LinearLayout.HORIZONTAL);
                                    l_layout.setLayoutParams(layoutParams);
                                    l_layout.setGravity(Gravity.CENTER_VERTICAL);

                                    final NumberPicker nomPicker1 = new NumberPicker(
                                            context);
                                    final NumberPicker nomPicker2 = new NumberPicker(
                                            context);
                                    final NumberPicker nomPicker3 = new NumberPicker(
                                            context);
                                    final NumberPicker nomPicker4 = new NumberPicker(
                                            context);
                                    final NumberPicker nomPicker5 = new NumberPicker(
                                            context);
                                    final NumberPicker nomPicker6 = new NumberPicker(
                                            context);
                                    LinearLayout.LayoutParams numPicerParams = new LinearLayout.LayoutParams(
                                            Utils.pxFromDp(context, 44),
                                            LinearLayout.LayoutParams.WRAP_CONTENT);

                                    nomPicker1.setMaxValue(9);
                                    nomPicker1.setMinValue(0);
                                    // Same six-digit layout as the other time dialogs, seeded from
                                    // this keyframe's time.
                                    nomPicker1.setValue((int) (VideoObject.VideoKeyFrames_LIST
                                            .get((deleteKeyFrame.getId() - 1)).time / 100000));
                                    nomPicker1.setLayoutParams(numPicerParams);
                                    l_layout.addView(nomPicker1);

                                    nomPicker2.setMaxValue(9);
                                    nomPicker2.setMinValue(0);
                                    nomPicker2.setValue((int) (VideoObject.VideoKeyFrames_LIST
                                            .get((deleteKeyFrame.getId() - 1)).time / 10000 % 10));
                                    nomPicker2.setLayoutParams(numPicerParams);
                                    l_layout.addView(nomPicker2);

                                    nomPicker3.setMaxValue(9);
                                    nomPicker3.setMinValue(0);
                                    nomPicker3.setValue((int) (VideoObject.VideoKeyFrames_LIST
                                            .get((deleteKeyFrame.getId() - 1)).time / 1000 % 10));
                                    nomPicker3.setLayoutParams(numPicerParams);
                                    l_layout.addView(nomPicker3);

                                    nomPicker4.setMaxValue(9);
                                    nomPicker4.setMinValue(0);
                                    nomPicker4.setValue((int) (VideoObject.VideoKeyFrames_LIST
                                            .get((deleteKeyFrame.getId() - 1)).time / 100 % 10));
                                    nomPicker4.setLayoutParams(numPicerParams);
                                    l_layout.addView(nomPicker4);

                                    nomPicker5.setMaxValue(9);
                                    nomPicker5.setMinValue(0);
                                    nomPicker5.setValue((int) (VideoObject.VideoKeyFrames_LIST
                                            .get((deleteKeyFrame.getId() - 1)).time / 10 % 10));
                                    nomPicker5.setLayoutParams(numPicerParams);
                                    l_layout.addView(nomPicker5);

                                    nomPicker6.setMaxValue(9);
                                    nomPicker6.setMinValue(0);
                                    nomPicker6.setValue((int) (VideoObject.VideoKeyFrames_LIST
                                            .get((deleteKeyFrame.getId() - 1)).time % 10));
                                    nomPicker6.setLayoutParams(numPicerParams);
                                    l_layout.addView(nomPicker6);

                                    myLayout.addView(l_layout);
                                    alt_bld.setView(myLayout);

                                    alt_bld.setPositiveButton(
                                            R.string.set_text,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    // The six digits form a whole number, e.g. 0, 0, 0,
                                                    // 0, 4, 5 gives 45.
                                                    int time = nomPicker1
                                                            .getValue()
                                                            * 100000
                                                            + nomPicker2
                                                            .getValue()
                                                            * 10000
                                                            + nomPicker3
                                                            .getValue()
                                                            * 1000
                                                            + nomPicker4
                                                            .getValue()
                                                            * 100
                                                            + nomPicker5
                                                            .getValue()
                                                            * 10
                                                            + nomPicker6
                                                            .getValue() * 1;

                                                    // The last keyframe must end up above the previous
                                                    // time unless that time is calculated; other
                                                    // keyframes must stay below the next time and at or
                                                    // above the previous one. Example with times 0, 20,
                                                    // 35: 20 to 40 is rejected, 20 to 10 accepted, 35 to
                                                    // 20 rejected. A rejection reopens the dialog
                                                    // through performClick.
                                                    if (VideoObject.VideoKeyFrames_LIST
                                                            .size() == (deleteKeyFrame
                                                            .getId() - 1) + 1) {
                                                        if ((time <= VideoObject.VideoKeyFrames_LIST
                                                                .get(((deleteKeyFrame
                                                                        .getId() - 1 - 1))).time)
                                                                && (!VideoObject.VideoKeyFrames_LIST
                                                                .get(deleteKeyFrame.getId()
                                                                        - 1 - 1).is_calculated)) {
                                                            Toast.makeText(
                                                                            context,
                                                                            R.string.keyframe_time_larger_previous,
                                                                            Toast.LENGTH_LONG)
                                                                    .show();
                                                            deleteKeyFrame
                                                                    .performClick();
                                                        } else {
                                                            VideoObject.VideoKeyFrames_LIST
                                                                    .get(deleteKeyFrame
                                                                            .getId() - 1).time = (double) time;
                                                        }
                                                    } else {
                                                        if (time >= VideoObject.VideoKeyFrames_LIST
                                                                .get(((deleteKeyFrame
                                                                        .getId() - 1 + 1))).time) {
                                                            Toast.makeText(
                                                                            context,
                                                                            R.string.keyframe_time_smaller_next,
                                                                            Toast.LENGTH_LONG)
                                                                    .show();
                                                            deleteKeyFrame
                                                                    .performClick();
                                                        } else if (time < VideoObject.VideoKeyFrames_LIST
                                                                .get(((deleteKeyFrame
                                                                        .getId() - 1 - 1))).time) {
                                                            Toast.makeText(
                                                                            context,
                                                                            R.string.keyframe_time_larger_previous,
                                                                            Toast.LENGTH_LONG)
                                                                    .show();
                                                            deleteKeyFrame
                                                                    .performClick();
                                                        } else {
                                                            VideoObject.VideoKeyFrames_LIST
                                                                    .get(deleteKeyFrame
                                                                            .getId() - 1).time = (double) time;
                                                        }
                                                    }
                                                    // updateScreen recalculates reference times around
                                                    // the edited keyframe and saves.
                                                    updateScreen();
                                                    if (viewpager
                                                            .getCurrentItem() == 1) {
                                                        VideoGraphFragment
                                                                .invalidateGraph();
                                                    }
                                                }
                                            });

                                    alt_bld.setNegativeButton(
                                            R.string.cancel_text,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = alt_bld.create();
                                    alert.show();
                                }
                            }
                        }

                    });

                    // Update Layout information of all keyframes with values
                    for (int j = 1; j <= MotorObject.MOTORS_MAP.size(); j++) {
                        // Motors are looked up under the keys "1" to the map size, so the cells
                        // follow that order.
                        final Motor element = MotorObject.MOTORS_MAP.get(Integer.toString(j));
                        // Unlike the slider rows, position cells include motors linked by another
                        // motor; inactive, turntable and astro motors are still left out.
                        if (element.getState() && !element.getTurntableIsActive() && !element.getAstroIsActive()) {

                            // Add text view with values
                            TextView keyframeScenePosition = new TextView(context);
                            keyframeScenePosition.setTextSize(14);
                            LinearLayout.LayoutParams keyframeScenePositionLayoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            keyframeScenePositionLayoutParams.gravity = Gravity.CENTER;
                            keyframeScenePosition
                                    .setLayoutParams(keyframeScenePositionLayoutParams);
                            // Each position cell carries the same 1-based keyframe number as its
                            // column.
                            keyframeScenePosition.setId(i);
                            keyframeScenePosition.setGravity(Gravity.CENTER);
                            keyframeScenePosition
                                    .setBackgroundResource(R.drawable.button_setting);
                            keyframeScenePosition.setPadding(0, height, 0, height);
                            // With units 0 the position shows as a whole number, e.g. "1234"; with
                            // units 1 it is divided by 10 with one decimal, e.g. "123.4". Any
                            // other units value leaves the cell text empty.
                            double target_position = VideoObject.VideoKeyFrames_LIST
                                    .get((i - 1)).positions.get(element
                                            .getBoxNumber()
                                            + "."
                                            + element.getMotorNumber());
                            if (element.getUnits() == 0) {
                                keyframeScenePosition.setText(String.format(
                                        "%.0f", target_position));
                            } else if (element.getUnits() == 1) {
                                keyframeScenePosition.setText(String.format(
                                        "%.1f", target_position / 10));
                            }

                            if (Integer.parseInt(element.getMotorId()) % 5 == 1) {
                                keyframeScenePosition
                                        .setTextColor(Color.parseColor("#FFFF0000"));
                            } else if (Integer.parseInt(element.getMotorId()) % 5 == 2) {
                                keyframeScenePosition
                                        .setTextColor(Color.parseColor("#FFF77D02"));
                            } else if (Integer.parseInt(element.getMotorId()) % 5 == 3) {
                                keyframeScenePosition
                                        .setTextColor(Color.parseColor("#FFFA01D5"));
                            } else if (Integer.parseInt(element.getMotorId()) % 5 == 4) {
                                keyframeScenePosition
                                        .setTextColor(Color.parseColor("#FF07F44A"));
                            } else {
                                keyframeScenePosition
                                        .setTextColor(Color.parseColor("#FF07F6F6"));
                            }

                            // A motor that is non-static at this keyframe shows "-" in a muted
                            // colour instead of its position.
                            if (!VideoObject.VideoKeyFrames_LIST
                                    .get((i - 1)).is_static.get(element
                                            .getBoxNumber()
                                            + "."
                                            + element.getMotorNumber())) {
                                keyframeScenePosition
                                        .setTextColor(Color.parseColor("#FFA9A9A9"));
                                keyframeScenePosition.setText("-");
                            }

                            if (VideoObject.VideoKeyFrames_LIST.get(i - 1).is_set) {
                                keyFrameLayout.addView(keyframeScenePosition);
                            }

                            // Add click listener to every keyframe position to change
                            // position and reference status
                            keyframeScenePosition
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Per-motor dialog for one keyframe: a reference
                                            // checkbox, a move button, a sign picker and digit
                                            // pickers for the position.
                                            AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                                                    context);
                                            alt_bld.setCancelable(false);
                                            // The title shows the motor name and the keyframe time
                                            // with one decimal.
                                            alt_bld.setTitle(
                                                    element.getName()
                                                            + " - KeyFrame @ "
                                                            + context.getResources().getString(R.string.time_text)
                                                            + " "
                                                            + String.format("%.1f",
                                                            VideoObject.VideoKeyFrames_LIST
                                                                    .get((keyframeScenePosition
                                                                            .getId() - 1)).time)
                                                            + " s");

                                            // Create layout
                                            LinearLayout myLayout = new LinearLayout(
                                                    context);
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                            layoutParams.gravity = Gravity.CENTER;
                                            layoutParams.setMargins(0, Utils.pxFromDp(context, 4), 0, 0);
                                            myLayout.setOrientation(LinearLayout.VERTICAL);
                                            myLayout.setLayoutParams(layoutParams);
                                            myLayout.setGravity(Gravity.CENTER_VERTICAL);

                                            // Set static
                                            LinearLayout l_layout_static = new LinearLayout(
                                                    context);
                                            l_layout_static.setOrientation(LinearLayout.VERTICAL);
                                            l_layout_static
                                                    .setLayoutParams(layoutParams);
                                            l_layout_static
                                                    .setGravity(Gravity.CENTER_VERTICAL);

                                            final CheckBox checkbox = new CheckBox(
                                                    context);
                                            // Checked means non-static, a reference position whose
                                            // keyframe time getKeyFrameTimes calculates from the
                                            // surrounding static keyframes.
                                            checkbox.setChecked(!VideoObject.VideoKeyFrames_LIST
                                                    .get((keyframeScenePosition.getId() - 1)).is_static
                                                    .get((element.getBoxNumber() + "."
                                                            + element.getMotorNumber())));
                                            checkbox.setText(R.string.keyframe_reference_pos);
                                            checkbox.setLayoutParams(layoutParams);
                                            checkbox.setGravity(Gravity.CENTER);
                                            l_layout_static.addView(checkbox);

                                            // The first and last keyframes cannot be made
                                            // references here, in line with getKeyFrameTimes
                                            // forcing the last one static.
                                            if ((keyframeScenePosition.getId() == 1)
                                                    || (keyframeScenePosition
                                                    .getId() == VideoObject.VideoKeyFrames_LIST
                                                    .size())) {
                                                checkbox.setEnabled(false);
                                            }
                                            // A calculated keyframe where this motor is static has
                                            // its time set through another motor's reference, so
                                            // this motor's checkbox is locked.
                                            if ((VideoObject.VideoKeyFrames_LIST
                                                    .get((keyframeScenePosition.getId() - 1)).is_calculated)
                                                    && VideoObject.VideoKeyFrames_LIST
                                                    .get((keyframeScenePosition
                                                            .getId() - 1)).is_static
                                                    .get((element.getBoxNumber()
                                                            + "." + element
                                                            .getMotorNumber()))) {
                                                checkbox.setEnabled(false);
                                            }

                                            // Move to keyframe layout
                                            LinearLayout.LayoutParams moveToKeyframeParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                            moveToKeyframeParams.gravity = Gravity.CENTER;
                                            moveToKeyframeParams.setMargins(0, Utils.pxFromDp(context, 12), 0, 0);

                                            TextView moveToKeyFrame = new TextView(context);
                                            moveToKeyFrame.setText(R.string.move_to_keyframe);
                                            moveToKeyFrame.setTextSize(18);
                                            moveToKeyFrame.setTextColor(Color.parseColor("#FF1E90FF"));
                                            moveToKeyFrame.setGravity(Gravity.CENTER);
                                            moveToKeyFrame.setLayoutParams(moveToKeyframeParams);
                                            moveToKeyFrame
                                                    .setOnClickListener(new View.OnClickListener() {
                                                        // Moves only this motor, addressed to its own box
                                                        // with its motor number and the 1-based keyframe
                                                        // number, e.g. "<1,VMM,2,2,3>" for motor 2 on box 1
                                                        // to keyframe 3.
                                                        @Override
                                                        public void onClick(View v) {
                                                            Toast.makeText(
                                                                    context,
                                                                    context.getResources()
                                                                            .getString(
                                                                                    R.string.moving_to_keyframe)
                                                                            + " "
                                                                            + Integer.toString(keyframeScenePosition.getId()),
                                                                    Toast.LENGTH_LONG).show();

                                                            wait_for_position_video = true;
                                                            request_positions_video = false;
                                                            wait_for_finished_video = false;
                                                            wait_for_start_position_video = false;

                                                            // Send move command
                                                            Bluetooth.data_received = "";
                                                            try {
                                                                Thread.sleep(200);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                Bluetooth.mDataMDLP
                                                                        .setValue("<"
                                                                                + String.valueOf(element.getBoxNumber())
                                                                                + ",VMM,2,"
                                                                                + String.valueOf(element.getMotorNumber())
                                                                                + ","
                                                                                + Integer.toString(keyframeScenePosition
                                                                                .getId())
                                                                                + ">\r\n");
                                                                Bluetooth
                                                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                            l_layout_static.addView(moveToKeyFrame);

                                            // The label names the motor's units as given by
                                            // getUnitsName.
                                            TextView sceneText = new TextView(context);
                                            sceneText.setText(context.getResources()
                                                    .getString(
                                                            R.string.position_text)
                                                    + " ["
                                                    + element.getUnitsName()
                                                    + "]");
                                            sceneText.setTextSize(18);
                                            int height = Utils.pxFromDp(context, 8);
                                            sceneText.setPadding(0, height, 0, 0);
                                            sceneText.setGravity(Gravity.CENTER);
                                            sceneText.setLayoutParams(moveToKeyframeParams);
                                            l_layout_static.addView(sceneText);

                                            myLayout.addView(l_layout_static);

                                            LinearLayout l_layout = new LinearLayout(
                                                    context);

                                            l_layout.setOrientation(LinearLayout.HORIZONTAL);
                                            l_layout.setLayoutParams(layoutParams);
                                            l_layout.setGravity(Gravity.CENTER_VERTICAL);

                                            LinearLayout.LayoutParams numPicerParams = new LinearLayout.LayoutParams(
                                                    Utils.pxFromDp(context, 44),
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);

                                            final NumberPicker nomPicker0 = new NumberPicker(
                                                    context);
                                            final NumberPicker nomPicker1 = new NumberPicker(
                                                    context);
                                            final NumberPicker nomPicker2 = new NumberPicker(
                                                    context);
                                            final NumberPicker nomPicker3 = new NumberPicker(
                                                    context);
                                            final NumberPicker nomPicker4 = new NumberPicker(
                                                    context);
                                            final NumberPicker nomPicker5 = new NumberPicker(
                                                    context);
                                            // A sign picker showing "+" or "-" precedes five digit
                                            // pickers from ten-thousands to units. Example: -1234
                                            // sets the sign to "-" and the digits to 0, 1, 2, 3,
                                            // 4; with units 1 a "." appears before the last digit,
                                            // so it reads 0123.4.
                                            double currentPosition = VideoObject.VideoKeyFrames_LIST
                                                    .get((keyframeScenePosition.getId() - 1)).positions
                                                    .get((element.getBoxNumber() + "." + element.getMotorNumber()));

                                            nomPicker0.setMaxValue(1);
                                            nomPicker0.setMinValue(0);
                                            // setDisplayedValues takes one label for each of the
                                            // values 0 and 1.
                                            nomPicker0.setDisplayedValues(new String[] { "+", "-" });
                                            nomPicker0
                                                    .setValue(currentPosition < 0 ? 1 : 0);
                                            nomPicker0.setLayoutParams(numPicerParams);
                                            l_layout.addView(nomPicker0);
                                            // Once the sign picker holds the sign, the digits are
                                            // taken from the magnitude.
                                            if (currentPosition < 0) {
                                                currentPosition = currentPosition * -1;
                                            }

                                            nomPicker1.setMaxValue(9);
                                            nomPicker1.setMinValue(0);
                                            nomPicker1.setLayoutParams(numPicerParams);
                                            // Digits come from the magnitude by division and
                                            // remainder, ten-thousands first; any fraction is
                                            // dropped.
                                            nomPicker1.setValue((int) ((currentPosition / 10000) % 10));
                                            l_layout.addView(nomPicker1);

                                            nomPicker2.setMaxValue(9);
                                            nomPicker2.setMinValue(0);
                                            nomPicker2.setLayoutParams(numPicerParams);
                                            nomPicker2.setValue((int) ((currentPosition / 1000) % 10));
                                            l_layout.addView(nomPicker2);

                                            nomPicker3.setMaxValue(9);
                                            nomPicker3.setMinValue(0);
                                            nomPicker3.setLayoutParams(numPicerParams);
                                            nomPicker3.setValue((int) ((currentPosition / 100) % 10));
                                            l_layout.addView(nomPicker3);

                                            nomPicker4.setMaxValue(9);
                                            nomPicker4.setMinValue(0);
                                            nomPicker4.setLayoutParams(numPicerParams);
                                            nomPicker4.setValue((int) ((currentPosition / 10) % 10));
                                            l_layout.addView(nomPicker4);

                                            if (element.getUnits() == 1) {
                                                TextView speedTextView = new TextView(context);
                                                speedTextView.setTextSize(20);
                                                speedTextView.setGravity(Gravity.CENTER_VERTICAL);
                                                speedTextView.setText(".");
                                                speedTextView.setPadding(20, 0, 20, 0);
                                                LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(
                                                        ActionBar.LayoutParams.WRAP_CONTENT,
                                                        ActionBar.LayoutParams.WRAP_CONTENT);
                                                text_params.gravity = Gravity.CENTER_VERTICAL;
                                                speedTextView.setLayoutParams(text_params);
                                                l_layout.addView(speedTextView);
                                            }

                                            nomPicker5.setMaxValue(9);
                                            nomPicker5.setMinValue(0);
                                            nomPicker5.setLayoutParams(numPicerParams);
                                            nomPicker5.setValue((int) (currentPosition % 10));
                                            l_layout.addView(nomPicker5);

                                            myLayout.addView(l_layout);
                                            alt_bld.setView(myLayout);

                                            alt_bld.setPositiveButton(
                                                    R.string.update_text,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            // Save new
                                                            // position and update
                                                            // box
                                                            double position = 0;
                                                            position_current_flag = false;
                                                            // The digits are recombined, e.g. 0, 1, 2, 3, 4
                                                            // gives 1234, and the sign applied below.
                                                            position = nomPicker1
                                                                    .getValue()
                                                                    * 10000
                                                                    + nomPicker2
                                                                    .getValue()
                                                                    * 1000
                                                                    + nomPicker3
                                                                    .getValue()
                                                                    * 100
                                                                    + nomPicker4
                                                                    .getValue()
                                                                    * 10
                                                                    + nomPicker5
                                                                    .getValue() * 1;
                                                            // Picker value 1 is the "-" label, so any non-zero
                                                            // value negates the position.
                                                            if (nomPicker0.getValue() != 0) {
                                                                position = position * (-1);
                                                            }
                                                            VideoObject.VideoKeyFrames_LIST
                                                                    .get((keyframeScenePosition
                                                                            .getId() - 1)).positions
                                                                    .put((element
                                                                                    .getBoxNumber()
                                                                                    + "."
                                                                                    + element
                                                                                    .getMotorNumber()),
                                                                            position);
                                                            // Static is the inverse of the checkbox. Both the
                                                            // position and the flag then go to the box: VUP with
                                                            // the 0-based index and whole-number position, then
                                                            // VSS with 1 for a reference or 0 for static.
                                                            // Example: motor 2 on box 1, keyframe 3, position
                                                            // -1234, checked gives "<1,VUP,3,2,2,-1234>" and
                                                            // "<1,VSS,3,2,2,1>".
                                                            VideoObject.VideoKeyFrames_LIST
                                                                    .get((keyframeScenePosition
                                                                            .getId() - 1)).is_static
                                                                    .put((element
                                                                                    .getBoxNumber()
                                                                                    + "."
                                                                                    + element
                                                                                    .getMotorNumber()),
                                                                            checkbox.isChecked() ? false
                                                                                    : true);

                                                            // Set position of
                                                            // keyframe with
                                                            // options
                                                            try {
                                                                // 200 ms pauses precede each of the two writes.
                                                                Thread.sleep(200);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                Bluetooth.mDataMDLP
                                                                        .setValue("<"
                                                                                + String.valueOf(element.getBoxNumber())
                                                                                + ",VUP,3,"
                                                                                + String.valueOf(element.getMotorNumber())
                                                                                + ","
                                                                                + Integer.toString(keyframeScenePosition
                                                                                .getId() - 1)
                                                                                + ","
                                                                                + Integer.toString((int) position)
                                                                                + ">\r\n");
                                                                Bluetooth
                                                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                                                            } catch (Exception e2) {
                                                                e2.printStackTrace();
                                                            }
                                                            try {
                                                                Thread.sleep(200);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                Bluetooth.mDataMDLP
                                                                        .setValue("<"
                                                                                + String.valueOf(element.getBoxNumber())
                                                                                + ",VSS,3,"
                                                                                + String.valueOf(element.getMotorNumber())
                                                                                + ","
                                                                                + Integer.toString(keyframeScenePosition
                                                                                .getId() - 1)
                                                                                + ","
                                                                                + (checkbox
                                                                                .isChecked() ? "1"
                                                                                : "0")
                                                                                + ">\r\n");
                                                                Bluetooth
                                                                        .writeCharacteristic(Bluetooth.mDataMDLP);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            // As in the ease dialog, the graph is redrawn only
                                                            // with at least two keyframes and an active graph
                                                            // fragment.
                                                            try {
                                                                if ((VideoObject.VideoKeyFrames_LIST
                                                                        .size() > 1)
                                                                        && (VideoGraphFragment.isActive)) {
                                                                    VideoGraphFragment
                                                                            .invalidateGraph();
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            // updateScreen recalculates times with the new flag;
                                                            // a reference that cannot be used is turned back to
                                                            // static there with a toast.
                                                            updateScreen();
                                                        }
                                                    });

                                            // Cancel keeps the stored position unless the
                                            // current-position button replaced it.
                                            alt_bld.setNegativeButton(
                                                    R.string.cancel_text,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            // Cancel and Update clear position_current_flag. While it
                                                            // is set, opening this dialog sends no position
                                                            // request.
                                                            if (position_current_flag) {
                                                                // position_temp holds the value saved by the
                                                                // current-position button, so this undoes that
                                                                // replacement.
                                                                VideoObject.VideoKeyFrames_LIST
                                                                        .get((keyframeScenePosition
                                                                                .getId() - 1)).positions
                                                                        .put((element
                                                                                        .getBoxNumber()
                                                                                        + "."
                                                                                        + element
                                                                                        .getMotorNumber()),
                                                                                position_temp);

                                                            }
                                                            position_current_flag = false;
                                                            updateScreen();
                                                        }
                                                    });

                                            // Current position button
                                            alt_bld.setNeutralButton(
                                                    R.string.current_position_text,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            // Set position to current keyframe
                                                            position_current_flag = true;
                                                            // The keyframe's old position is saved first and
                                                            // then replaced with element.getCurrentPosition();
                                                            // the dialog reopens through performClick so the
                                                            // pickers show the new value.
                                                            position_temp = VideoObject.VideoKeyFrames_LIST
                                                                    .get((keyframeScenePosition
                                                                            .getId() - 1)).positions
                                                                    .get(element.getBoxNumber()
                                                                            + "."
                                                                            + element.getMotorNumber());
                                                            VideoObject.VideoKeyFrames_LIST
                                                                    .get((keyframeScenePosition
                                                                            .getId() - 1)).positions
                                                                    .put((element.getBoxNumber()
                                                                                    + "."
                                                                                    + element.getMotorNumber()),
                                                                            element
                                                                                    .getCurrentPosition());
                                                            // The reopened dialog finds the flag set and
                                                            // therefore sends no further MGP request.
                                                            keyframeScenePosition.performClick();
                                                        }
                                                    });

                                            AlertDialog alert = alt_bld.create();
                                            alert.show();

                                            // On a normal opening, after 300 ms, only
                                            // wait_for_position_video is raised, the ready counter
                                            // reset and MGP sent for this motor, e.g.
                                            // "<1,MGP,1,2>" for motor 2 on box 1.
                                            if (!position_current_flag) {
                                                // Get latest positions
                                                try {
                                                    Thread.sleep(300);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                Bluetooth.data_received = "";
                                                wait_for_position_video = true;
                                                request_positions_video = false;
                                                wait_for_finished_video = false;
                                                wait_for_start_position_video = false;

                                                position_ready_count_video = 0;
                                                try {
                                                    Bluetooth.mDataMDLP
                                                            .setValue("<"
                                                                    + element.getBoxNumber()
                                                                    + ",MGP,1,"
                                                                    + element.getMotorNumber()
                                                                    + ">\r\n");
                                                    Bluetooth
                                                            .writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                    // The column is added even when its keyframe is unset, leaving an empty place
                    // in the row.
                    keyframesAdvancedContainer.addView(keyFrameLayout);
                }
            } else {
                // Outside advanced mode the columns are hidden and the button shows the edit
                // label.
                keyframesAdvancedContainer.setVisibility(View.GONE);
                advancedText.setText(R.string.edit_text);
            }
        } else {
            // Video is running
            controls_keyframe_container.setVisibility(View.GONE);
            // Running layout: the editing areas are hidden and the progress ring shown, with the
            // loop state on the loop button.
            progress_container.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            controlsContainer.setVisibility(View.GONE);
            keyframesContainer.setVisibility(View.GONE);
            // The loop button shows on or off through its icon tint and its label.
            if (VideoObject.looping_status == true) {
                img_loop.setColorFilter(Color.parseColor("#FF1E90FF"));
                txt_loop.setText(R.string.video_loop_on);
            } else {
                img_loop.setColorFilter(Color.parseColor("#FF6A6A6A"));
                txt_loop.setText(R.string.video_loop_off);
            }
            // Progress is the playback clock as a whole percentage of the last keyframe's time,
            // e.g. 5.0 of 20.0 gives "25"; while looping back toward 0 it falls again.
            String progress = Integer.toString((int) (time_count_variable * 100 / VideoObject.VideoKeyFrames_LIST
                    .get((VideoObject.getCount() - 1)).time));
            // The percentage is handed to the donut as a string.
            donut_progress.setDonut_progress(progress);
        }
    }

    /**
     * Hides the soft keyboard for the given window token.
     */
    private void hideKeyboard(IBinder windowToken) {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(windowToken, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In demo mode with no motors, the demo controller is added first; then this screen's and the
     * home screen's preferences are saved and the screen marked active.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()) {
            Utils.addDemoController();
        }
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        activity_active = true;
    }

    /**
     * Every pause saves and leaves advanced mode, so the screen comes back in normal mode; the
     * views are not redrawn here.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveSharedPrefs();
        showKeyframesAdvanced = false;
        activity_active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Creates options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared menu is reused, with quick setup hidden and the cameras entry shown.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        (menu.findItem(R.id.quick_setup)).setVisible(false);
        (menu.findItem(R.id.cameras)).setVisible(true);
        return true;
    }

    /**
     * Callback which handles what happens when items from
     * options menu are selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Up navigation behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            // The info screen opens with extra "1" set to "3".
            case R.id.action_info:
                Intent infoScene = new Intent(Video.this, Info.class);
                infoScene.putExtra("1", "3");
                startActivity(infoScene);
                return true;
            case R.id.cameras:
                // The camera trigger dialog needs box "1" to have a MAC address containing "Z" and
                // version 45 or above, or demo mode; otherwise a toast states the firmware
                // requirement.
                if (((BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) && Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) || Bluetooth.demo_mode) {
                    // Camera trigger mode selector
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
                    // With cancel disabled, only the positive button closes the dialog.
                    alt_bld.setCancelable(false);
                    alt_bld.setTitle(context.getResources().getString(R.string.video_camera_text));

                    dialogView = context.getLayoutInflater().inflate(R.layout.video_camera_dialog, null);
                    alt_bld.setView(dialogView);

                    final RadioButton buttonNone = dialogView.findViewById(R.id.radio_none);
                    final RadioButton buttonImpulse = dialogView.findViewById(R.id.radio_impulse);
                    final RadioButton buttonHold = dialogView.findViewById(R.id.radio_hold);
                    // Radio buttons are checked from triggerFunction: 0 none, 1 impulse, any other
                    // value hold.
                    if (VideoObject.triggerFunction == 0) {
                        buttonNone.setChecked(true);
                    } else if (VideoObject.triggerFunction == 1) {
                        buttonImpulse.setChecked(true);
                    } else {
                        buttonHold.setChecked(true);
                    }

                    alt_bld.setPositiveButton(R.string.back_text,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The choice is taken only through the positive button and
                                    // stays in memory until the next saveSharedPrefs writes it as
                                    // "video_trigger_signal"; nothing is sent to the controller
                                    // here.
                                    if (buttonNone.isChecked()) {
                                        VideoObject.triggerFunction = 0;
                                    } else if (buttonImpulse.isChecked()) {
                                        VideoObject.triggerFunction = 1;
                                    } else {
                                        VideoObject.triggerFunction = 2;
                                    }
                                }
                            });
                    AlertDialog alertDialog1 = alt_bld.create();
                    alertDialog1.show();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.needs_firmware_4_5_pine2), Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                // Other items get the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
