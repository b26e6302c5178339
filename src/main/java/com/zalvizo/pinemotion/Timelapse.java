package com.zalvizo.pinemotion;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timelapse activity. Holds the shared views, timelapse state flags and counters.
 */
public class Timelapse extends FragmentActivity {

    //Debugging
    private static final String TAG = Timelapse.class.getSimpleName();

    /*SharedPreferences*/
    public static SharedPreferences sharedPref;
    /**
     * Shared by all code using this class. It is null until assigned, like every static reference
     * here without an initializer.
     */
    public static SharedPreferences.Editor editor;
    /*end SharedPreferences*/


    public static Activity context;

    public static Handler mHandler;

    //Components
    public static HorizontalScrollView motorsScroll;
    public static LinearLayout motorsContainer;
    /**
     * Unlike the static fields around it, dot and canvas belong to a single activity instance, so
     * another Timelapse instance does not see them.
     */
    Dot dot;

    TimelapseCanvas canvas;
    public static LinearLayout canvasContainer;
    public static LinearLayout controlsContainer;

    public static PieChart interval_graph;
    public static ImageView piechart;
    public static boolean show_piechart;

    public static ImageView chart;
    public static boolean show_chart;
    /**
     * Private, so only this class can read or change it. It starts false.
     */
    private static boolean moving_command_given = false;
    public static LineChart motion_graph;
    public static ArrayList<ILineDataSet> dataSets;
    public static LineData data;


    public static Spinner spinner_motor;
    public static int motor_selected;
    public static LinearLayout keyframesContainer;
    public static LinearLayout tests;
    public static LinearLayout open_freerun;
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
    public static boolean position_current_flag;
    public static double time_count_variable;
    public static int frame_count_variable;
    /**
     * The only display flag here that defaults to true; show_piechart, show_chart and
     * show_stop_motion start false.
     */
    public static boolean show_frames = true;
    public static boolean show_stop_motion;

    //PopUps
    public static ProgressDialog progress;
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


    public static boolean showKeyframesAdvanced = false;

    public static LinearLayout mainLayout;
    public static LinearLayout controls_keyframe_container;

    public static ImageView startKeyframeCheck, endKeyframeCheck;
    public static LinearLayout addKeyframe;
    public static ImageView page_indicator_1, page_indicator_2, page_indicator_3;

    //Data for timelapse
    public static boolean wait_for_position_tl = false;
    public static boolean request_positions_tl = false;
    /**
     * Starts at zero and, being static, is not reset when a new activity instance is created.
     */
    public static int position_ready_count_tl = 0;
    public static double position_temp; //Speicher für Positionsanfrage
    public static boolean wait_for_start_position_tl = false;
    /**
     * Starts at zero like the counter above.
     */
    public static int wait_for_start_position_count_tl = 0;
    public static boolean wait_for_finished_tl = false;
    public static EditText tl_time;
    public static EditText ramp_in_tl, ramp_out_tl;
    public static boolean wait_for_position_tl_for_keyframe = false;
    public static boolean going_to_frame = false;
    public static boolean gotoframe_canceled = false;
    public static boolean timelapse_move_test_active = false;

    public static boolean timelapse_timeStamp_request = false;


    //Timing Timer
    public static Timer timer;
    /**
     * A single static slot, so only one task is referenced here at a time across all instances. It
     * stays null until assigned.
     */
    public static TimerTask timerTask;

    /**
     * False until assigned, as the Java default for a static boolean.
     */
    public static boolean activity_active;





}
