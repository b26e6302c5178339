package com.zalvizo.pinemotion;

import static com.zalvizo.pinemotion.MotorObject.MOTORS_MAP;
import static com.zalvizo.pinemotion.ProModeObject.fps;
import static com.zalvizo.pinemotion.ProModeObject.multilapseSlotActive;
import static com.zalvizo.pinemotion.ProModeObject.multilapseSlotNames;
import static com.zalvizo.pinemotion.ProModeObject.t_delay;
import static com.zalvizo.pinemotion.ProModeObject.t_focus;
import static com.zalvizo.pinemotion.ProModeObject.t_interval;
import static com.zalvizo.pinemotion.ProModeObject.t_motor;
import static com.zalvizo.pinemotion.ProModeObject.t_shutter;
import static com.zalvizo.pinemotion.Utils.pxFromDp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalvizo.pinemotion.MotorObject.BezierKeyframe;
import com.zalvizo.pinemotion.MotorObject.Motor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import yuku.ambilwarna.AmbilWarnaDialog;

/*

Handles all pro-mode stuff.

 */

/**
 * Full-screen keyframe editor and recording control. Nearly all state is static and shared with
 * ProModeObject, MotorObject, BoxObject and Bluetooth, so it outlives any one instance. context
 * always points at the most recently created instance. Every per-motor loop looks up MOTORS_MAP
 * and BOX_MAP with the string keys "1" to size(), so those keys must be contiguous; a gap makes
 * get() return null and the loop throw.
 * This activity keeps the pro mode views in static fields, so the static updateScreen can rebuild
 * them from anywhere. context is the activity every new view is created with.
 * Dialogs and helpers work through the static context and views, so these must be set before any
 * static method is called.
 * Activity whose showIntervalDialog edits the shared ProModeObject timing fields, which are stored
 * as whole tenths of a second.
 * Screen for pro mode timing and presets. Views, dialogs and file paths are all built with the
 * static context, which must be set before any of these methods run.
 * Pro mode screen; its static helpers share state through these static fields.
 */
@SuppressWarnings("ALL")
public class ProMode extends Activity {

    // Static Variables

    public static boolean request_positions_video;
    public static boolean wait_for_finished_video;
    public static int position_ready_count_video;
    public static boolean wait_for_position_video;
    public static int wait_for_start_position_count_video;
    public static boolean wait_for_start_position_video;
    public static boolean noPine2Connected;
    public static int spinnerCheckAperture;
    public static int spinnerCheckIso;
    public static int spinnerCheckShutterSpeed;
    /////////////////////////////////
    /// FOR Settings
    /////////////////////////////////
    public static View dialogView;
    public static boolean motorSpeedCheckOk = true;
    public static boolean keyframesCheckOk = true;
    public static boolean hideInfo;
    public static int noKeyframesSetCount;
    public static ProgressDialog progress;
    public static boolean activity_active;
    public static SharedPreferences.Editor editor;
    public static SharedPreferences sharedPref;
    public static AsyncTask mTask;
    /* DEFINE VARIABLES*/
    /**
     * Every dialog builds its views on this activity, so it must be set before any of them is
     * shown.
     * All dialogs here are built on this static context rather than on this instance.
     * Must be set before showScaleTimeDialog runs; editor must be set before saveSharedPrefs.
     */
    public static Activity context;

    // Static elements(Buttons, images and text)

    public static LinearLayout moveToMarkerButton;
    public static LinearLayout timeLineContainer;
    public static LinearLayout infoTextContainer;
    public static LinearLayout info2TextContainer;
    public static LinearLayout progressTextContainer;
    public static LinearLayout recordingSettingsContainer;
    public static LinearLayout motorControlsContainer;
    public static LinearLayout hiddenControlsContainer;
    public static LinearLayout editKeyframesButton;
    public static LinearLayout presetsButton;
    public static LinearLayout multilapseButton;
    public static LinearLayout recordingSettingsButton;
    public static LinearLayout multilapseOptionsContainer;
    public static LinearLayout multilapseCopyButton;
    public static LinearLayout multilapsePasteButton;
    public static LinearLayout multilapseEnableButton;
    public static LinearLayout multilapseButton1;
    public static LinearLayout multilapseButton2;
    public static LinearLayout multilapseButton3;
    public static LinearLayout multilapseButton4;
    public static LinearLayout multilapseButton5;
    public static LinearLayout multilapseButton6;
    public static LinearLayout multilapseButton7;
    public static LinearLayout multilapseButton8;
    public static LinearLayout multilapseButton9;
    public static LinearLayout multilapseButton10;
    public static LinearLayout deleteKeyframesButton;
    public static LinearLayout deleteKeyframesOptionsContainer;
    public static LinearLayout deleteKeyframesAllButton;
    public static LinearLayout deleteKeyframesMotorButton;
    public static LinearLayout bringToStartButton;
    public static LinearLayout addKeyframeAllButton;
    public static LinearLayout switchModeButton;
    public static LinearLayout editKeyframesOptionsContainer;
    public static LinearLayout editKeyframesScaleTimeButton;
    public static LinearLayout editKeyframesLockHorizontalButton;
    public static LinearLayout editKeyframesLockVerticalButton;
    public static LinearLayout stopButton;
    public static LinearLayout zoomInButton;
    public static LinearLayout zoomOutButton;
    public static LinearLayout autoFixKeyframesContainer;

    public static HorizontalScrollView horizontalScrollView;
    public static LinearLayout hiddenContainer;
    private static LinearLayout container_main;
    private static LinearLayout container_main_profiles;
    private static ScrollView scroll;
    private static ScrollView scroll_profiles;
    public static ScrollView multilapseScroll;

    public static LinearLayout deleteKeyframesBackground, multilapseBackground, editKeyframesBackground, editCurvesBackground;

    public static TextView infoText, info2Text, progressText1, progressText2, progressText3, progressText4;
    public static TextView markerTime, multilapseText, bringToStartText, positionText, velocityText;
    public static TextView deleteKeyframesText, multilapseButton1Text, multilapseButton2Text, multilapseButton3Text, multilapseButton4Text,
            multilapseButton5Text, multilapseButton6Text, multilapseButton7Text, multilapseButton8Text, multilapseButton9Text, multilapseButton10Text,
            switchModeText, autoFixKeyframesText, editKeyframesText;
    public static ImageView deleteKeyframesImage, multilapseImage, switchModeImage, autoFixKeyframes, multilapseEnableImage, editKeyframesImage;

    public static FrameLayout timeScale, graphMain, graphPosition, graphVelocity;

    private Handler repeatUpdateHandler;
    /**
     * One flag per direction is shared by every arrow button, so only one held button repeats at a
     * time; the touch listeners clear it on release.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Period of timeLineRunnable in milliseconds.
     */
    private static int mInterval = 20;
    private static Handler mHandler;
    /**
     * _xDelta is the offset between the finger's raw X and the marker's left margin at
     * ACTION_DOWN.
     */
    private static int _xDelta;
    static float width;
    static int lastX;
    /**
     * While timelineDragRight is set, ACTION_MOVE does not move the marker.
     */
    private static boolean timelineDragRight;
    public static TextView timeScaleText, graphSettingsText, recordingSettingsText, recordingSettings1Text, recordingSettings2Text, recordingSettings3Text, recordingSettings4Text, recordingSettings5Text;
    public static LinearLayout graphSettingsButton, recordingSettings1Button, recordingSettings2Button, recordingSettings3Button, recordingSettings4Button, recordingSettings5Button;
    public static ImageView graphSettingsImage, recordingSettings1Image, recordingSettings2Image, recordingSettings3Image, recordingSettings4Image, recordingSettings5Image, recordingSettingsImage, zoomInImage, zoomOutImage;
    public static LinearLayout editCurvesButton, editCurvesOptionsContainer, editCurvesLinkHandlesButton, editCurvesLockVerticalButton, moveWhileDragMarkerButton;
    public static ImageView moveWhileDragMarkerImage, editCurvesImage, editCurvesLinkHandlesImage, editCurvesLockVerticalImage, editKeyframesLockHorizontalImage,editKeyframesLockVerticalImage;
    public static TextView editCurvesText;

    public static ImageView hideInfoText;

    /**
     * timeMarkerLastTouched holds the time in milliseconds of the last ACTION_DOWN on the marker,
     * used for double-tap detection.
     */
    static double timeMarkerLastTouched;
    /**
     * gapOneSecond * 2 is the pixel width of one second on the timeline.
     */
    static float gapOneSecond;

    // Dialogs
    AlertDialog alertDialog;
    LayoutInflater inflater;
    MenuInflater menuInflater;
    EditText motorText, excessText, intervalText, shutterText, focusText, delayText, staticText;
    FancyShowCaseView tutorialPage1, tutorialPage2, tutorialPage3;
    FancyShowCaseQueue mQueue;
    Spinner spinnerIso;
    Spinner spinnerShutterspeed;
    Spinner spinnerAperture;
    TextView cameraModel;

    // Functions

    // Scrolls the timeline while the time marker is dragged near the left or right screen edge
    static Runnable timeLineRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                // context must be assigned before the first run, otherwise this throws; the repost
                // in finally still happens.
                context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) timeLineContainer.getLayoutParams();
                // Scrolls right only while the finger is within 150 px of the right edge and the
                // marker is short of two seconds before maxGraphTime. One second spans
                // gapOneSecond * 2 px, so with gapOneSecond 50 and maxGraphTime 60 the margin
                // stops growing once it reaches 5800 px (58 s).
                if (lastX > displaymetrics.widthPixels - 150 && lParams.leftMargin < (ProModeObject.maxGraphTime - 2) * ((gapOneSecond) * 2.0)) {
                    timelineDragRight = true;
                    // The view and the marker margin move by the same 10 px, so the marker keeps
                    // its place on screen under the finger while the content slides.
                    horizontalScrollView.scrollBy(10, 0);
                    lParams.leftMargin += 10;
                    ProModeObject.timeMakerLocation = lParams.leftMargin;
                    // Pixels to seconds: 250 px with gapOneSecond 50 gives 2.5 s.
                    ProModeObject.timeMarkerTime = ProModeObject.timeMakerLocation / (gapOneSecond * 2.0);
                    if (!ProModeObject.recordingMode) {
                        // Outside recording mode the stored time is truncated toward zero to
                        // tenths, so 2.57 s becomes 2.5 s and the marker snaps to 0.1 s steps.
                        ProModeObject.timeMarkerTime = ((int) (ProModeObject.timeMarkerTime * 10) / (double) 10);
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma.
                        markerTime.setText((String.format("%.1f", ((int) (ProModeObject.timeMarkerTime * 10) / (double) 10))));
                    } else {
                        // In recording mode the label shows a frame number, truncated: 2.5 s at 25
                        // fps shows 62.
                        markerTime.setText(Integer.toString((int) (ProModeObject.timeMarkerTime * ProModeObject.fps)));
                    }
                    // The params are set again so the changed margin is laid out.
                    timeLineContainer.setLayoutParams(lParams);
                    // The main graph is redrawn to follow the new marker position.
                    graphMain.invalidate();
                } else if (lastX < 150 && lParams.leftMargin > 150) {
                    timelineDragRight = true;
                    horizontalScrollView.scrollBy(-10, 0);
                    lParams.leftMargin -= 10;
                    ProModeObject.timeMakerLocation = lParams.leftMargin;
                    ProModeObject.timeMarkerTime = ProModeObject.timeMakerLocation / (gapOneSecond * 2.0);
                    if (!ProModeObject.recordingMode) {
                        ProModeObject.timeMarkerTime = ((int) (ProModeObject.timeMarkerTime * 10) / (double) 10);
                        markerTime.setText((String.format("%.1f", ((int) (ProModeObject.timeMarkerTime * 10) / (double) 10))));
                    } else {
                        markerTime.setText(Integer.toString((int) (ProModeObject.timeMarkerTime * ProModeObject.fps)));
                    }
                    timeLineContainer.setLayoutParams(lParams);
                    graphMain.invalidate();
                } else {
                    timelineDragRight = false;
                    // Outside both edge zones no scrolling happens, and the offset between finger
                    // and marker is recomputed from the current margin.
                    _xDelta = lastX - lParams.leftMargin;
                }
            } finally {
                // Reposting in finally keeps the loop alive even when a step throws, so it runs
                // every mInterval ms until its callbacks are removed from mHandler.
                mHandler.postDelayed(timeLineRunnable, mInterval);
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pro_mode_screen);

		getActionBar().setTitle("");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		context = ProMode.this;

		sharedPref = context.getSharedPreferences("ProData", 
				Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		// A failure while loading preferences is only logged. Fields keep whatever values they
		// held before, and the screen still opens.
		try {
			loadSharedPrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must run on the UI thread, as here, so the handler is bound to the main looper.
		repeatUpdateHandler = new Handler();
		// Set before any view or listener is bound, so other classes see the screen as active from
		// this point on.
		activity_active = true;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		ProMode.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Usable graph width is the screen width minus 32 dp and 15 dp of margins. On a 1080 px
		// screen at density 3 that is 1080 - 96 - 45 = 939 px.
		width = displayMetrics.widthPixels - Utils.pxFromDp(context, 32) - Utils.pxFromDp(context, 15);
		// Pixels per second on the timeline: width divided by twice the array entry. Example:
		// width 1000 px with an entry of 10 gives 1000 / 20 = 50 px per second. The zoom handlers
		// repeat this formula and must stay identical to it.
		gapOneSecond = width / (ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex] * 2);

		graphMain = (FrameLayout) findViewById(R.id.video_advanced_graphs_main);
		graphVelocity = (FrameLayout) findViewById(R.id.video_advanced_main_1);
		timeScale = (FrameLayout) findViewById(R.id.video_advanced_timeline);
		graphPosition = (FrameLayout) findViewById(R.id.video_advanced_main_2);
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.video_advanced_horizontal_scroll);

		motorControlsContainer = (LinearLayout) findViewById(R.id.video_advanced_main_3);
		velocityText = (TextView) findViewById(R.id.video_advanced_velocity_text);
		positionText = (TextView) findViewById(R.id.pro_mode_position_text);

		hiddenContainer = (LinearLayout) findViewById(R.id.video_advanced_hidden_container);
		hiddenControlsContainer = (LinearLayout) findViewById(R.id.video_advanced_controls_hidden_container);

		timeScaleText = (TextView) findViewById(R.id.video_advanced_time_scale_text);
		infoTextContainer = (LinearLayout) findViewById(R.id.video_advanced_info_text_container);
		infoText = (TextView) findViewById(R.id.video_advanced_info_text);
		hideInfoText = (ImageView) findViewById(R.id.video_advanced_hide_info);

		info2TextContainer = (LinearLayout) findViewById(R.id.video_advanced_info2_text_container);
		info2Text = (TextView) findViewById(R.id.video_advanced_info2_text);

		autoFixKeyframesContainer = (LinearLayout) findViewById(R.id.video_advanced_fix_keyframes_container);
		autoFixKeyframesText = (TextView) findViewById(R.id.video_advanced_fix_keyframes_text);
		autoFixKeyframes = (ImageView) findViewById(R.id.video_advanced_fix_keyframes);

		progressTextContainer = (LinearLayout) findViewById(R.id.video_advanced_progress_container);
		progressText1 = (TextView) findViewById(R.id.video_advanced_progress_text_1);
		progressText2 = (TextView) findViewById(R.id.video_advanced_progress_text_2);
		progressText3 = (TextView) findViewById(R.id.video_advanced_progress_text_3);
		progressText4 = (TextView) findViewById(R.id.video_advanced_progress_text_4);

		addKeyframeAllButton = (LinearLayout) findViewById(R.id.video_advanced_add_keyframe_all_button);

		editCurvesButton = (LinearLayout) findViewById(R.id.video_advanced_edit_curves_button);
		editCurvesImage = (ImageView) findViewById(R.id.video_advanced_edit_curves_image);
		editCurvesText = (TextView) findViewById(R.id.video_advanced_edit_curves_text);
		editCurvesOptionsContainer = (LinearLayout) findViewById(R.id.video_advanced_edit_bezier_options_container);
		editCurvesBackground = (LinearLayout) findViewById(R.id.video_advanced_edit_bezier_bg);
		editCurvesLinkHandlesButton = (LinearLayout) findViewById(R.id.video_advanced_edit_curves_link_handles);
		editCurvesLinkHandlesImage = (ImageView) findViewById(R.id.video_advanced_edit_curves_link_handles_image);
		editCurvesLockVerticalButton = (LinearLayout) findViewById(R.id.video_advanced_edit_curves_lock_vertical);
		editCurvesLockVerticalImage = (ImageView) findViewById(R.id.video_advanced_edit_curves_lock_vertical_image);

		deleteKeyframesButton = (LinearLayout) findViewById(R.id.video_advanced_delete_keyframes_button);
		deleteKeyframesImage = (ImageView) findViewById(R.id.video_advanced_delete_keyframes_image);
		deleteKeyframesText = (TextView) findViewById(R.id.video_advanced_delete_keyframes_text);
		deleteKeyframesBackground = (LinearLayout) findViewById(R.id.video_advanced_delete_keyframes_bg);
		deleteKeyframesOptionsContainer = (LinearLayout) findViewById(R.id.video_advanced_delete_keyframes_options_container);
		deleteKeyframesMotorButton = (LinearLayout) findViewById(R.id.video_advanced_delete_keyframes_motor);
		deleteKeyframesAllButton = (LinearLayout) findViewById(R.id.video_advanced_delete_keyframes_all);

		multilapseButton = (LinearLayout) findViewById(R.id.video_advanced_multilapse_button);
		multilapseImage = (ImageView) findViewById(R.id.video_advanced_multilapse_image);
		multilapseText = (TextView) findViewById(R.id.video_advanced_multilapse_text);
		multilapseBackground = (LinearLayout) findViewById(R.id.video_advanced_multilapse_bg);
		multilapseOptionsContainer = (LinearLayout) findViewById(R.id.video_advanced_multilapse_options_container);
		multilapseEnableButton = (LinearLayout) findViewById(R.id.video_advanced_multilapse_enable);
		multilapseCopyButton = (LinearLayout) findViewById(R.id.video_advanced_multilapse_copy);
		multilapsePasteButton = (LinearLayout) findViewById(R.id.video_advanced_multilapse_paste);
		multilapseEnableImage = (ImageView) findViewById(R.id.video_advanced_multilapse_enable_image);

		editKeyframesButton = (LinearLayout) findViewById(R.id.video_advanced_edit_keyframes_button);
		editKeyframesImage = (ImageView) findViewById(R.id.video_advanced_edit_keyframes_image);
		editKeyframesText = (TextView) findViewById(R.id.video_advanced_edit_keyframes_text);
		editKeyframesOptionsContainer = (LinearLayout) findViewById(R.id.video_advanced_edit_keyframes_options_container);
		editKeyframesBackground = (LinearLayout) findViewById(R.id.video_advanced_edit_keyframes_bg);
		editKeyframesLockHorizontalButton = (LinearLayout) findViewById(R.id.video_advanced_edit_keyframes_lock_horizontal);
		editKeyframesLockHorizontalImage = (ImageView) findViewById(R.id.video_advanced_edit_keyframes_lock_horizontal_image);
		editKeyframesLockVerticalButton = (LinearLayout) findViewById(R.id.video_advanced_edit_keyframes_lock_vertical);
		editKeyframesLockVerticalImage = (ImageView) findViewById(R.id.video_advanced_edit_keyframes_lock_vertical_image);
		editKeyframesScaleTimeButton = (LinearLayout) findViewById(R.id.video_advanced_edit_keyframes_scale);

		presetsButton = (LinearLayout) findViewById(R.id.video_advanced_presets);

		zoomOutButton = (LinearLayout) findViewById(R.id.video_advanced_zoom_out_button);
		zoomInButton = (LinearLayout) findViewById(R.id.video_advanced_zoom_in_button);
		zoomOutImage = (ImageView) findViewById(R.id.video_advanced_zoom_out_image);
		zoomInImage = (ImageView) findViewById(R.id.video_advanced_zoom_in_image);

		graphSettingsButton = (LinearLayout) findViewById(R.id.video_advanced_graph_settings_button);
		graphSettingsImage = (ImageView) findViewById(R.id.video_advanced_graph_settings_image);
		graphSettingsText = (TextView) findViewById(R.id.video_advanced_graph_settings_text);

		bringToStartButton = (LinearLayout) findViewById(R.id.video_advanced_start_button);
		bringToStartText = (TextView) findViewById(R.id.video_advanced_start_text);
		stopButton = (LinearLayout) findViewById(R.id.video_advanced_stop_button);
		switchModeButton = (LinearLayout) findViewById(R.id.video_advanced_switch_mode_button);
		switchModeImage = (ImageView) findViewById(R.id.video_advanced_switch_mode_image);
		switchModeText = (TextView) findViewById(R.id.video_advanced_switch_mode_text);

		recordingSettingsButton = (LinearLayout) findViewById(R.id.video_advanced_recording_settings_button);
		recordingSettingsImage = (ImageView) findViewById(R.id.video_advanced_recording_settings_image);
		recordingSettingsText = (TextView) findViewById(R.id.video_advanced_recording_settings_text);
		recordingSettingsContainer = (LinearLayout) findViewById(R.id.video_advanced_recording_settings_container);

		recordingSettings1Button = (LinearLayout) findViewById(R.id.video_advanced_recording_settings_1_button);
		recordingSettings1Image = (ImageView) findViewById(R.id.video_advanced_recording_settings_1_image);
		recordingSettings1Text = (TextView) findViewById(R.id.video_advanced_recording_settings_1_text);

		recordingSettings2Button = (LinearLayout) findViewById(R.id.video_advanced_recording_settings_2_button);
		recordingSettings2Image = (ImageView) findViewById(R.id.video_advanced_recording_settings_2_image);
		recordingSettings2Text = (TextView) findViewById(R.id.video_advanced_recording_settings_2_text);

		recordingSettings3Button = (LinearLayout) findViewById(R.id.video_advanced_recording_settings_3_button);
		recordingSettings3Image = (ImageView) findViewById(R.id.video_advanced_recording_settings_3_image);
		recordingSettings3Text = (TextView) findViewById(R.id.video_advanced_recording_settings_3_text);

		recordingSettings4Button = (LinearLayout) findViewById(R.id.video_advanced_recording_settings_4_button);
		recordingSettings4Image = (ImageView) findViewById(R.id.video_advanced_recording_settings_4_image);
		recordingSettings4Text = (TextView) findViewById(R.id.video_advanced_recording_settings_4_text);

		recordingSettings5Button = (LinearLayout) findViewById(R.id.video_advanced_recording_settings_5_button);
		recordingSettings5Image = (ImageView) findViewById(R.id.video_advanced_recording_settings_5_image);
		recordingSettings5Text = (TextView) findViewById(R.id.video_advanced_recording_settings_5_text);

		moveToMarkerButton = (LinearLayout) findViewById(R.id.video_advanced_move_to_marker);
		moveWhileDragMarkerButton = (LinearLayout) findViewById(R.id.video_advanced_marker_drag_move);
		moveWhileDragMarkerImage = (ImageView) findViewById(R.id.video_advanced_marker_drag_move_image);

		multilapseScroll = (ScrollView) findViewById(R.id.pro_mode_multilapse_scroll);

		multilapseButton1 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_1);
		multilapseButton2 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_2);
		multilapseButton3 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_3);
		multilapseButton4 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_4);
		multilapseButton5 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_5);
		multilapseButton6 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_6);
		multilapseButton7 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_7);
		multilapseButton8 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_8);
		multilapseButton9 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_9);
		multilapseButton10 = (LinearLayout) findViewById(R.id.pro_mode_multilapse_10);

		multilapseButton1Text = (TextView) findViewById(R.id.pro_mode_multilapse_1_text);
		multilapseButton2Text = (TextView) findViewById(R.id.pro_mode_multilapse_2_text);
		multilapseButton3Text = (TextView) findViewById(R.id.pro_mode_multilapse_3_text);
		multilapseButton4Text = (TextView) findViewById(R.id.pro_mode_multilapse_4_text);
		multilapseButton5Text = (TextView) findViewById(R.id.pro_mode_multilapse_5_text);
		multilapseButton6Text = (TextView) findViewById(R.id.pro_mode_multilapse_6_text);
		multilapseButton7Text = (TextView) findViewById(R.id.pro_mode_multilapse_7_text);
		multilapseButton8Text = (TextView) findViewById(R.id.pro_mode_multilapse_8_text);
		multilapseButton9Text = (TextView) findViewById(R.id.pro_mode_multilapse_9_text);
		multilapseButton10Text = (TextView) findViewById(R.id.pro_mode_multilapse_10_text);

		// Pine 2 detection here looks only at whether box "1"'s MAC address contains "Z". The
		// start and trigger handlers additionally require firmware version 45 or higher.
		if(BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) {
			noPine2Connected = false;
		}
		else {
			noPine2Connected = true;
		}

		// Without a Pine 2, or in demo mode, slave, looping, keep-active and multilapse are forced
		// off, so stale values loaded from preferences cannot reach the hardware.
		if(Bluetooth.demo_mode || noPine2Connected) {
			ProModeObject.slave_status = false;
			ProModeObject.looping_status = false;
			ProModeObject.keep_active = false;
			ProModeObject.multilapseActive = false;
		}

		// The selected multilapse slot always starts at 0 on open. It is not restored from
		// preferences.
		ProModeObject.multilapseSlotActive = 0;

		// First open while idle: every slot of every motor is emptied, including its backup list,
		// and the restore index is reset to -1. A fixed command is then sent to box 0. Its last
		// field is 0, whereas the per-slot deletes below send slot + 1, which is never 0. Stored
		// keyframes from an earlier session are therefore not carried into this one.
		if(ProModeObject.mode_status == 0 && ProModeObject.proModeFirstOpened) {
			for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
				MotorObject.Motor daMotorAgain = MotorObject.MOTORS_MAP.get(Integer.toString(i));
				// keyframesList, keyframesListBackup and backupRestoreCurrentIndex are indexed in
				// parallel by slot. This loop relies on all three being at least as long as
				// keyframesList.
				for(int k = 0; k < daMotorAgain.keyframesList.length; k++) {
					daMotorAgain.keyframesList[k].clear();
					daMotorAgain.keyframesListBackup[k].clear();
					daMotorAgain.backupRestoreCurrentIndex[k] = -1;
				}
			}
			backupRestoreKeyframes(true, true);

			try {
				Bluetooth.mDataMDLP.setValue("<0,XDK,3,0,0,0>\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Writes here share the single Bluetooth.mDataMDLP characteristic, and each write is
			// followed by a pause before the next step. This one, like the others in this file,
			// blocks the thread it runs on.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			saveSharedPrefs();
		}
		else if(ProModeObject.mode_status == 3) {
			ProModeObject.startTimer();
		}
		// Cleared on every open, whether or not the reset above ran. The reset therefore happens
		// at most once, unless other code sets the flag again.
		ProModeObject.proModeFirstOpened = false;

		if(noPine2Connected && !Bluetooth.demo_mode) {
			Utils.showDialogBox(context, getResources().getString(R.string.pro_mode_pine_2_only), getResources().getString(R.string.pro_mode_with_pine_1), false, 14);
		}

		bringToStartButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					// Start checks run in a fixed order: no keyframes on any motor, then an
					// incomplete keyframe set, then the motor speed limit. Only the first failing
					// check shows its dialog, and nothing starts.
					if(ProModeObject.mode_status == 0) {
						checkKeyframeStatus();
						// When noKeyframesSetCount equals the motor count, every motor is counted
						// as having no keyframes.
						if(noKeyframesSetCount == MotorObject.MOTORS_MAP.size()) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.setTitle(context.getResources().getString(R.string.no_keyframes_set));
							alertDialogBuilder.setMessage(context.getResources().getString(R.string.please_set_keyframes));
							alertDialogBuilder.setPositiveButton(R.string.ok_text,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {

								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
							TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
							tv.setTextSize(16);

						}
						else if(!keyframesCheckOk) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.setTitle(context.getResources().getString(R.string.keyframes_not_complete));
							// The message lists every motor flagged with
							// proModeKeyframeNumberFault, one per line after a blank line. If none
							// are flagged, only the base message shows.
							String names = "\n\n";
							for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
								MotorObject.Motor theMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
								if(theMotor.proModeKeyframeNumberFault) {
									names += " - " + theMotor.getName() + "\n";
								}
							}
							alertDialogBuilder.setMessage(context.getResources().getString(R.string.only_have_one_keyframe) + names);
							alertDialogBuilder.setPositiveButton(R.string.back_text,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {

								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
							TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
							tv.setTextSize(16);

						}
						else if(!motorSpeedCheckOk) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.setTitle(context.getResources().getString(R.string.motor_speed_limit_reached));
							String names = "\n\n";
							for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
								MotorObject.Motor theMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
								if(theMotor.proModeSpeedLimitReached) {
									names += " - " + theMotor.getName() + "\n";
								}
							}
							alertDialogBuilder.setMessage(context.getResources().getString(R.string.motor_speed_limit_reached_info) + names);
							alertDialogBuilder.setPositiveButton(R.string.back_text,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {

								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
							TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
							tv.setTextSize(16);

						}
						else {
							// Drag-to-move is turned off before any start path. Without recording
							// mode, recording begins immediately via startRecording(0). With
							// recording mode, multilapse on or off, the user first picks in the
							// start options dialog.
							if(ProModeObject.recordingMode && ProModeObject.multilapseActive) {
								ProModeObject.moveWhileDragging = false;
								showStartOptionsDialog();
							}
							else {
								ProModeObject.moveWhileDragging = false;
								if(!ProModeObject.recordingMode) {
									startRecording(0);
								}
								else {
									showStartOptionsDialog();
								}
							}
						}
					}
					else if(ProModeObject.mode_status == 2 || ProModeObject.mode_status == 1) {
						boolean pine2Connected = false;
						if(BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) {
							// getVersionNumber() must parse as an integer. A non-numeric value
							// throws here, the outer catch logs it, and nothing else in this click
							// runs.
							if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
								pine2Connected = true;
							}
						}

						if(pine2Connected && !ProModeObject.recordingMode) {
							try {
								Bluetooth.mDataMDLP.setValue("<0,XST,4," + (1) + "," + (ProModeObject.triggerFunction) + "," + (ProModeObject.looping_status ? 1 : 0) + "," + (ProModeObject.schedule_start ? 1 : 0) + ">\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						else if(pine2Connected && ProModeObject.recordingMode) {
							try {
								Bluetooth.mDataMDLP.setValue("<0,XST,4," + (ProModeObject.recordingMode ? 3 : 1) + "," + (ProModeObject.slave_status ? 1 : 0) + "," + (ProModeObject.looping_status ? 1 : 0) + "," + (ProModeObject.schedule_start ? 1 : 0) + ">\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else {
							try {
								Bluetooth.mDataMDLP.setValue("<0,XST,4," + (ProModeObject.recordingMode ? 3 : 1) + "," + (ProModeObject.slave_status ? 1 : 0) + "," + (ProModeObject.looping_status ? 1 : 0) + "," + (ProModeObject.schedule_start ? 1 : 0) + ">\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						if(ProModeObject.mode_status == 1) {
							ProModeObject.time_count_variable = 0.0;
						}
						// End time is in milliseconds, from seconds. Example: maxKeyframeTime 12.5
						// gives millis_start + 12500. In recording mode t_recording is used
						// instead of the keyframe span.
						ProModeObject.millis_start = System.currentTimeMillis();
						if(!ProModeObject.recordingMode) {
							ProModeObject.millis_end = ProModeObject.millis_start + 1000.0*ProModeObject.maxKeyframeTime;
						}
						else {
							ProModeObject.millis_end = ProModeObject.millis_start + 1000.0*ProModeObject.t_recording;
						}
						ProModeObject.millis_delta_pause = 0.0;

						// A start_at_frame of zero or less always becomes 0 skipped frames, so
						// negative values cannot skip backwards.
						if(ProModeObject.start_at_frame > 0) {
							ProModeObject.frames_skipped = ProModeObject.start_at_frame;
						}
						else {
							ProModeObject.frames_skipped = 0;
						}
						ProModeObject.video_stop_motion_status = 0;

						ProModeObject.mode_status = 3;
						ProModeObject.looping_direction = 0;
						ProModeObject.frame_count_loop_mode_off = 0;

						// Every box is marked as not yet at its start position, so the timer logic
						// waits for each one again on every start or resume.
						for(int i = 1; i <= BoxObject.BOX_MAP.size(); i++) {
							BoxObject.Box daBox = BoxObject.BOX_MAP.get(Integer.toString(i));
							daBox.hasReachedProModeStartPosition = false;
						}

						wait_for_finished_video = true;
						wait_for_position_video = false;
						ProModeObject.video_backwards = false;

						// The receive buffer is emptied before the timer starts, so text received
						// before this start is not read as a reply to it.
						Bluetooth.data_received = "";

						// The screen is redrawn in mode 3 before the timer starts, so the first
						// timer tick sees the updated controls.
						updateScreen(0);
						ProModeObject.startTimer();
					}
					else if(ProModeObject.mode_status == 3) {
						// Pause the running recording
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							// The pause command sends 3 as its first mode field regardless of
							// recordingMode, followed by the slave, looping and schedule flags.
							Bluetooth.mDataMDLP.setValue("<0,XST,4,3," + (ProModeObject.slave_status ? 1 : 0) + "," + (ProModeObject.looping_status ? 1 : 0) + "," + (ProModeObject.schedule_start ? 1 : 0) + ">\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Mode 2 with video_stop_motion_status 1 marks the paused state. Pressing
						// the button again resumes through the mode 1 or 2 branch above without
						// zeroing the elapsed count.
						ProModeObject.mode_status = 2;
						ProModeObject.video_stop_motion_status = 1;
						updateScreen(0);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		stopButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle(R.string.cancel_recording);
				alertDialogBuilder.setMessage(R.string.cancel_recording_text);
				alertDialogBuilder.setPositiveButton(R.string.yes_text,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						try {
							Bluetooth.mDataMDLP.setValue("<0,XST,4,0,0,0,0>\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The timer only runs in mode 3, so it is stopped only there. Mode is then
						// forced to 0 whatever it was: 1, 2 or 3.
						if(ProModeObject.mode_status == 3) {
							ProModeObject.stopTimer();
						}

						// Cleared before mode goes to 0, so waiting for the end of a video stops
						// along with the run.
						wait_for_finished_video = false;

						ProModeObject.mode_status = 0;
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Position queries run off the UI thread, one motor at a time with 300 ms
						// between them. Both receive buffers are cleared before each query, so
						// each request starts from empty buffers.
						AsyncTask.execute(new Runnable() {
							public void run() {

								for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
									MotorObject.Motor daMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
									Bluetooth.data_received = "";
									Bluetooth.data_received_final = "";
									try {
										Bluetooth.mDataMDLP.setValue("<" + daMotor.getBoxNumber() + ",MGP,1," + Integer.parseInt(daMotor.getMotorNumber()) + ">\r\n");
										Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

							}
						});

						updateScreen(0);
					}
				});
				// Declining still redraws, so the screen reflects any state changed while the
				// dialog was open.
				alertDialogBuilder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						updateScreen(0);
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		switchModeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Switching between recording and keyframe mode is only allowed while idle (mode
				// 0). Otherwise a toast explains and nothing changes.
				if(ProModeObject.mode_status == 0) {
					ProModeObject.recordingMode = !ProModeObject.recordingMode;
					updateScreen(0);
				}
				else {
					Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});

		recordingSettingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ProModeObject.editRecordingSettingsActive = !ProModeObject.editRecordingSettingsActive;
				updateScreen(0);
			}
		});

		recordingSettings1Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(ProModeObject.recordingMode) {
					if(ProModeObject.mode_status == 0) {
						showIntervalDialog();
					}
					else {
						if(ProModeObject.looping_status) {
							ProModeObject.looping_status = false;
							// In recording mode while running, this button toggles looping.
							// Turning it on is refused in slave mode and always forces keep-active
							// off, so looping and keep-active are never both on from here.
							if(ProModeObject.mode_status > 0 && ProModeObject.frame_count_variable >= ProModeObject.num_frames) {
								// The frame count is recorded only once the run has reached
								// num_frames, so toggles before that point leave the stored counts
								// untouched.
								ProModeObject.frame_count_loop_mode_off = ProModeObject.frame_count_variable;
							}
						}
						else {
							if(!ProModeObject.slave_status) {
								ProModeObject.looping_status = true;
								if(ProModeObject.mode_status > 0 && ProModeObject.frame_count_variable >= ProModeObject.num_frames && ProModeObject.keep_active) {
									ProModeObject.frame_count_loop_mode_on = ProModeObject.frame_count_variable;
								}
								ProModeObject.keep_active = false;
							}
							else {
								Toast.makeText(context, R.string.not_while_slave, Toast.LENGTH_LONG).show();
							}
						}
						// Both the keep-active and looping states are always sent, 250 ms apart,
						// even when only one changed, so the device gets both values after every
						// toggle.
						try {
							Bluetooth.mDataMDLP.setValue("<0,XKA,1," + (ProModeObject.keep_active ? 1 : 0) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							Bluetooth.mDataMDLP.setValue("<0,XLO,1," + (ProModeObject.looping_status ? 1 : 0) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						updateScreen(0);
					}
				}
				else {
					boolean pine2Connected = false;
					if(BoxObject.BOX_MAP.get("1").getMacAddress().contains("Z")) {
						if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
							pine2Connected = true;
						}
					}

					// In keyframe mode this opens the trigger dialog. The firmware toast only
					// appears when box "1" has a "Z" address but firmware below 45. Demo mode and
					// boxes without a Pine 2 always get the dialog.
					if(pine2Connected || Bluetooth.demo_mode || noPine2Connected) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setTitle(context.getResources().getString(R.string.video_camera_text));
						dialogView = context.getLayoutInflater().inflate(R.layout.video_camera_dialog, null);
						alertDialogBuilder.setView(dialogView);

						final RadioButton buttonNone = (RadioButton) dialogView.findViewById(R.id.radio_none);
						final RadioButton buttonImpulse = (RadioButton) dialogView.findViewById(R.id.radio_impulse);
						final RadioButton buttonToggle = (RadioButton) dialogView.findViewById(R.id.radio_hold);

						// triggerFunction maps 0 to none, 1 to impulse and any other value to
						// hold. Values other than 0 and 1 therefore open with hold checked and are
						// saved back as 2.
						if(ProModeObject.triggerFunction == 0) {
							buttonNone.setChecked(true);
						}
						else if(ProModeObject.triggerFunction == 1) {
							buttonImpulse.setChecked(true);
						}
						else {
							buttonToggle.setChecked(true);
						}

						// The dialog cannot be cancelled, so this button is the only way out, and
						// the selection is always written back when the dialog closes.
						alertDialogBuilder.setPositiveButton(R.string.back_text,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								if(buttonNone.isChecked()) {
									ProModeObject.triggerFunction = 0;
								}
								else if(buttonImpulse.isChecked()) {
									ProModeObject.triggerFunction = 1;
								}
								else {
									ProModeObject.triggerFunction = 2;
								}
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
					else {
						Toast.makeText(context, getResources().getString(R.string.needs_firmware_4_5_pine2), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		recordingSettings2Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(ProModeObject.recordingMode) {
					if(ProModeObject.mode_status == 0) {
						showFrameRateDialog();
					}
					else {
						// Keep-active mirrors looping: turning it on is refused in slave mode,
						// forces looping off and records the current frame count. Turning it off
						// records nothing.
						if(ProModeObject.keep_active) {
							ProModeObject.keep_active = false;
						}
						else {
							if(!ProModeObject.slave_status) {
								ProModeObject.keep_active = true;
								ProModeObject.looping_status = false;
								ProModeObject.frame_count_keep_active_on = ProModeObject.frame_count_variable;
							}
							else {
								Toast.makeText(context, R.string.not_while_slave, Toast.LENGTH_LONG).show();
							}
						}
						try {
							Bluetooth.mDataMDLP.setValue("<0,XKA,1," + (ProModeObject.keep_active ? 1 : 0) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							Bluetooth.mDataMDLP.setValue("<0,XLO,1," + (ProModeObject.looping_status ? 1 : 0) + ">\r\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}

						updateScreen(0);
					}
				}
				else {
					// Outside recording mode, looping toggles freely and only the looping state is
					// sent. Slave mode is not checked here.
					ProModeObject.looping_status = !ProModeObject.looping_status;
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						Bluetooth.mDataMDLP.setValue("<0,XLO,1," + (ProModeObject.looping_status ? 1 : 0) + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}

					updateScreen(0);
				}
			}
		});
		recordingSettings3Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Frames, recording and video length settings only apply in recording mode. In
				// keyframe mode these buttons do nothing.
				if(ProModeObject.recordingMode) {
					showFramesDialog();
				}
			}
		});
		recordingSettings4Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(ProModeObject.recordingMode) {
					showRecordingDialog();
				}
			}
		});
		recordingSettings5Button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(ProModeObject.recordingMode) {
					showVideoLengthDialog();
				}
			}
		});

		multilapseButton1.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// verifyMultilapseSlotSelection returns -1 to keep the current slot. Any other
				// value becomes the active slot. Buttons 1 to 10 pass slot indices 0 to 9.
				int returnValue = verifyMultilapseSlotSelection(0);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton1.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(0);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				// The long press selects the slot, redraws and then opens the rename dialog for
				// the slot passed here.
				showRenameSlotDialog(0);
				return true;
			}
		});
		multilapseButton2.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(1);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton2.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(1);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				showRenameSlotDialog(ProModeObject.multilapseSlotActive);
				return true;
			}
		});
		multilapseButton3.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(2);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton3.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(2);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				showRenameSlotDialog(ProModeObject.multilapseSlotActive);
				return true;
			}
		});
		multilapseButton4.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(3);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton4.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(3);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				showRenameSlotDialog(ProModeObject.multilapseSlotActive);
				return true;
			}
		});
		multilapseButton5.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(4);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton5.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(4);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				showRenameSlotDialog(ProModeObject.multilapseSlotActive);
				return true;
			}
		});
		multilapseButton6.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(5);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton6.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(5);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				showRenameSlotDialog(ProModeObject.multilapseSlotActive);
				return true;
			}
		});
		multilapseButton7.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(6);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton7.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(6);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				showRenameSlotDialog(ProModeObject.multilapseSlotActive);
				return true;
			}
		});
		multilapseButton8.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(7);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton8.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(7);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				showRenameSlotDialog(ProModeObject.multilapseSlotActive);
				return true;
			}
		});
		multilapseButton9.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(8);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton9.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(8);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				showRenameSlotDialog(ProModeObject.multilapseSlotActive);
				return true;
			}
		});
		multilapseButton10.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(9);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
			}
		});
		multilapseButton10.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				int returnValue = verifyMultilapseSlotSelection(9);
				if(returnValue != -1) {
					ProModeObject.multilapseSlotActive = returnValue;
				}
				updateScreen(0);
				showRenameSlotDialog(ProModeObject.multilapseSlotActive);
				return true;
			}
		});

		multilapseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The multilapse settings panel only opens or closes while idle. The enable toggle
				// below works in any mode.
				if(ProModeObject.mode_status == 0) {
					if(ProModeObject.multilapseSettingsActive) {
						ProModeObject.multilapseSettingsActive = false;
					}
					else {
						ProModeObject.multilapseSettingsActive = true;
					}
					updateScreen(0);
				}
				else {
					Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});

		// Multilapse can be enabled or disabled here in any mode. The start button only opens the
		// options dialog when it is on together with recording mode.
		multilapseEnableButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.multilapseActive) {
					ProModeObject.multilapseActive = false;
				}
				else {
					ProModeObject.multilapseActive = true;
				}
				updateScreen(0);
			}
		});

		// Copies the active slot's keyframes into the last (temporary) slot
		multilapseCopyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Motor daMotor;
				for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
					daMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
					daMotor.keyframesList[daMotor.keyframesList.length - 1].clear();
					// Each keyframe is rebuilt field by field into a new BezierKeyframe, so later
					// edits to the active slot do not change the copy held in the last slot.
					for(int k = 0; k < daMotor.keyframesList[ProModeObject.multilapseSlotActive].size(); k++) {
						double kTime = daMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time;
						double kPos = daMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).position;
						double kfwX = daMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointFwX;
						double kfwY = daMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointFwY;
						double kbwX = daMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointBwX;
						double kbwY = daMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointBwY;
						daMotor.keyframesList[daMotor.keyframesList.length - 1].add(new BezierKeyframe(kTime, kPos, kfwX, kfwY, kbwX, kbwY));
					}
				}
				// Marks that the last slot holds a copy. Paste does nothing until this is set, and
				// clears it afterwards, so each copy can be pasted once.
				ProModeObject.multilapseCopyActive = true;
				Toast.makeText(context, context.getResources().getString(R.string.keyframes_copied_to_temporary), Toast.LENGTH_SHORT).show();
				updateScreen(0);
			}
		});

		multilapsePasteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.multilapseCopyActive) {
					progress = new ProgressDialog(context);
					progress.setTitle(R.string.getting_ready);
					progress.setMessage(context.getResources().getString(R.string.sending_keyframes_to_controller));
					progress.setCancelable(false);
					progress.show();

					for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
						MotorObject.Motor daMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
						// The active slot is emptied first, so after pasting it holds exactly the
						// copied keyframes, not a merge with the previous ones.
						daMotor.keyframesList[ProModeObject.multilapseSlotActive].clear();
						for(int k = 0; k < daMotor.keyframesList[daMotor.keyframesList.length - 1].size(); k++) {
							double kTime = daMotor.keyframesList[daMotor.keyframesList.length - 1].get(k).time;
							double kPos = daMotor.keyframesList[daMotor.keyframesList.length - 1].get(k).position;
							double kfwX = daMotor.keyframesList[daMotor.keyframesList.length - 1].get(k).controlPointFwX;
							double kfwY = daMotor.keyframesList[daMotor.keyframesList.length - 1].get(k).controlPointFwY;
							double kbwX = daMotor.keyframesList[daMotor.keyframesList.length - 1].get(k).controlPointBwX;
							double kbwY = daMotor.keyframesList[daMotor.keyframesList.length - 1].get(k).controlPointBwY;
							daMotor.keyframesList[ProModeObject.multilapseSlotActive].add(new BezierKeyframe(kTime, kPos, kfwX, kfwY, kbwX, kbwY));
						}
					}
					// The send task is started after the local lists are updated, so it works on
					// the pasted keyframes. The progress dialog shown above is left for that task
					// to close.
					mTask = new TaskSendKeyframeTimeAndPosition().execute();
					ProModeObject.multilapseCopyActive = false;
					// After each keyframe change in this file (paste, per-motor and full delete,
					// auto-fix, first open) this is called with (true, true).
					backupRestoreKeyframes(true, true);
					updateScreen(0);
				}
			}
		});

		addKeyframeAllButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.mode_status == 0) {
					addKeyframeAll();
				}
				else {
					Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});

		hideInfoText.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				hideInfo = true;
				// The info box stays hidden until one of the edit modes below is switched on,
				// since each of them sets hideInfo back to false.
				infoTextContainer.setVisibility(View.GONE);
			}
		});

		autoFixKeyframes.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.mode_status == 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle(context.getResources().getString(R.string.auto_fix_keyframes));
					alertDialogBuilder.setMessage(context.getResources().getString(R.string.auto_fix_keyframes_info));
					alertDialogBuilder.setPositiveButton(R.string.set_text,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							autoFixKeyframes();
							// Auto-fix runs only after confirmation and only while idle. The
							// result is then passed to backupRestoreKeyframes before the redraw.
							backupRestoreKeyframes(true, true);
							updateScreen(0);
						}
					});
					alertDialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

					WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
					TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
					tv.setTextSize(16);
				}
				else {
					Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});

		editCurvesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				// Curve editing, keyframe editing and keyframe deletion are mutually exclusive.
				// Switching one on always clears the other two. Switching off clears only its own
				// flag.
				if(ProModeObject.mode_status == 0) {
					if(!ProModeObject.editBezierActive) {
						checkKeyframeStatus();
						if(noKeyframesSetCount == MotorObject.MOTORS_MAP.size()) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.setTitle(context.getResources().getString(R.string.no_keyframes_set));
							alertDialogBuilder.setMessage(context.getResources().getString(R.string.please_set_keyframes_for_feature));
							alertDialogBuilder.setPositiveButton(R.string.ok_text,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {

								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
							TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
							tv.setTextSize(16);
						}
						else if(!keyframesCheckOk) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.setTitle(context.getResources().getString(R.string.keyframes_not_complete));
							String names = "\n\n";
							for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
								MotorObject.Motor theMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
								if(theMotor.proModeKeyframeNumberFault) {
									names += " - " + theMotor.getName() + "\n";
								}
							}
							// Uses the bezier variant of the incomplete-keyframes message. The
							// start and scale-time checks use the plain one.
							alertDialogBuilder.setMessage(context.getResources().getString(R.string.only_have_one_keyframe_bezier) + names);
							alertDialogBuilder.setPositiveButton(R.string.back_text,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {

								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
							TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
							tv.setTextSize(16);
						}
						else {
							// Entering curve editing requires keyframesCheckOk. Motors flagged
							// with a keyframe number fault are listed instead, and the mode stays
							// off.
							ProModeObject.editBezierActive = true;
							ProModeObject.editKeyframesActive = false;
							ProModeObject.deleteKeyframesActive = false;
							hideInfo = false;
						}
					}
					else {
						ProModeObject.editBezierActive = false;
					}
					updateScreen(0);
				}
				else {
					Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});

		editCurvesLinkHandlesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Handle linking and the vertical handle lock are independent toggles with no
				// constraint on each other.
				if(ProModeObject.linkBezierHandles) {
					ProModeObject.linkBezierHandles = false;
				}
				else {
					ProModeObject.linkBezierHandles = true;
				}
				updateScreen(0);
			}
		});

		editCurvesLockVerticalButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.lockBezierHandlesVertical) {
					ProModeObject.lockBezierHandlesVertical = false;
				}
				else {
					ProModeObject.lockBezierHandlesVertical = true;
				}
				updateScreen(0);
			}
		});

		editKeyframesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.mode_status == 0) {
					checkKeyframeStatus();
					// Keyframe editing only needs some keyframes on some motor. Unlike curve
					// editing and scale time, it does not check keyframesCheckOk.
					if(noKeyframesSetCount == MotorObject.MOTORS_MAP.size()) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setTitle(context.getResources().getString(R.string.no_keyframes_set));
						alertDialogBuilder.setMessage(context.getResources().getString(R.string.please_set_keyframes_for_feature));
						alertDialogBuilder.setPositiveButton(R.string.ok_text,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {

							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();

						WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
						TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
						tv.setTextSize(16);
					}
					else {
						if(ProModeObject.editKeyframesActive) {
							ProModeObject.editKeyframesActive = false;
						}
						else {
							ProModeObject.editKeyframesActive = true;
							ProModeObject.editBezierActive = false;
							ProModeObject.deleteKeyframesActive = false;
							hideInfo = false;
						}
					}
					updateScreen(0);
				}
				else {
					Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});

		editKeyframesLockHorizontalButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Horizontal and vertical keyframe locks are mutually exclusive: turning one on
				// clears the other. Both can be off at once.
				if(ProModeObject.lockKeyframesHorizontal) {
					ProModeObject.lockKeyframesHorizontal = false;
				}
				else {
					ProModeObject.lockKeyframesHorizontal = true;
					ProModeObject.lockKeyframesVertical = false;
				}
				updateScreen(0);
			}
		});

		editKeyframesLockVerticalButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.lockKeyframesVertical) {
					ProModeObject.lockKeyframesVertical = false;
				}
				else {
					ProModeObject.lockKeyframesVertical = true;
					ProModeObject.lockKeyframesHorizontal = false;
				}
				updateScreen(0);
			}
		});

		editKeyframesScaleTimeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.mode_status == 0) {
					// Scale time is ignored while any edit or delete mode is active. Nothing is
					// shown in that case.
					if(!ProModeObject.deleteKeyframesActive && !ProModeObject.editBezierActive && !ProModeObject.editKeyframesActive) {
						checkKeyframeStatus();
						if(noKeyframesSetCount == MotorObject.MOTORS_MAP.size()) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.setTitle(context.getResources().getString(R.string.no_keyframes_set));
							alertDialogBuilder.setMessage(context.getResources().getString(R.string.please_set_keyframes_for_feature));
							alertDialogBuilder.setPositiveButton(R.string.ok_text,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {

								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
							TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
							tv.setTextSize(16);
						}
						else if(!keyframesCheckOk) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.setTitle(context.getResources().getString(R.string.keyframes_not_complete));
							String names = "\n\n";
							for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
								MotorObject.Motor theMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
								if(theMotor.proModeKeyframeNumberFault) {
									names += " - " + theMotor.getName() + "\n";
								}
							}
							alertDialogBuilder.setMessage(context.getResources().getString(R.string.only_have_one_keyframe) + names);
							alertDialogBuilder.setPositiveButton(R.string.back_text,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {

								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
							TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
							tv.setTextSize(16);
						}
						else {
							showScaleTimeDialog();
						}
					}
				}
				else {
					Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});

		presetsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.mode_status == 0) {
					showPresetsDialog();
				}
				else {
					Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});		

		moveToMarkerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Moving to the marker needs real hardware with a Pine 2. In demo mode or without
				// a Pine 2 the tap is silently ignored.
				if(!Bluetooth.demo_mode && !noPine2Connected) {
					if(ProModeObject.mode_status == 0) {
						moveAllToMarker();
					}
					else {
						Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		moveWhileDragMarkerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) { 
				// Drag-to-move is blocked while any edit or delete mode is active and without real
				// Pine 2 hardware. In those cases the tap does nothing, not even a toast.
				if(!ProModeObject.deleteKeyframesActive && !ProModeObject.editBezierActive && !ProModeObject.editKeyframesActive && !Bluetooth.demo_mode && !noPine2Connected) {
					if(ProModeObject.mode_status == 0) {
						if(ProModeObject.moveWhileDragging) {
							ProModeObject.moveWhileDragging = false;
						}
						else {
							checkKeyframeStatus();
							if(noKeyframesSetCount == MotorObject.MOTORS_MAP.size()) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
								alertDialogBuilder.setCancelable(false);
								alertDialogBuilder.setTitle(context.getResources().getString(R.string.no_keyframes_set));
								alertDialogBuilder.setMessage(context.getResources().getString(R.string.please_set_keyframes_for_feature));
								alertDialogBuilder.setPositiveButton(R.string.ok_text,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {

									}
								});
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show();

								WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
								TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
								tv.setTextSize(16);
							}
							else {
								// The flag is set before TaskStart runs, and a transparent,
								// non-cancellable progress view stays on screen while it does.
								ProModeObject.moveWhileDragging = true;

								progress = new ProgressDialog(context);
								progress.show();
								progress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
								progress.setContentView(R.layout.progressdialog);
								progress.setCancelable(false);

								mTask = new TaskStart().execute();
							}
						}

						// The redraw is posted to the main looper, so it runs after this click
						// handler returns, not during it.
						Handler handler=new Handler(Looper.getMainLooper());
						handler.post(new Runnable(){

							public void run(){
								updateScreen(0);

							}
						});

					}
					else {
						Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		deleteKeyframesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.mode_status == 0) {
					if(ProModeObject.deleteKeyframesActive) {
						ProModeObject.deleteKeyframesActive = false;
					}
					else {
						checkKeyframeStatus();
						if(noKeyframesSetCount == MotorObject.MOTORS_MAP.size()) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.setTitle(context.getResources().getString(R.string.no_keyframes_set));
							alertDialogBuilder.setMessage(context.getResources().getString(R.string.please_set_keyframes_for_feature));
							alertDialogBuilder.setPositiveButton(R.string.ok_text,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {

								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
							TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
							tv.setTextSize(16);
						}
						else {
							ProModeObject.deleteKeyframesActive = true;
							ProModeObject.editBezierActive = false;
							ProModeObject.editKeyframesActive = false;
							hideInfo = false;
						}						
					}
					updateScreen(0);
				}
				else {
					Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
				}
			}
		});

		deleteKeyframesMotorButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle(context.getResources().getString(R.string.delete_motor_keyframes));
				alertDialogBuilder.setMessage(context.getResources().getString(R.string.delete_motor_keyframes_info));

				LinearLayout selectedMotorsLayout = new LinearLayout(context);
				LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				parms.gravity = Gravity.CENTER;
				selectedMotorsLayout.setOrientation(LinearLayout.VERTICAL);
				selectedMotorsLayout.setLayoutParams(parms);
				selectedMotorsLayout.setGravity(Gravity.CENTER);

				for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {			
					final MotorObject.Motor daMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
					// Every motor's selection is reset to false each time the dialog opens, so
					// choices from an earlier dialog never carry over.
					daMotor.deleteKeyframesSelected = false;
					CheckBox checkBox = new CheckBox(context);
					LinearLayout.LayoutParams motorLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					checkBox.setText(daMotor.getName());
					checkBox.setLayoutParams(motorLayoutParams);
					checkBox.setChecked(daMotor.deleteKeyframesSelected);
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
							daMotor.deleteKeyframesSelected = isChecked;
						}
					});
					selectedMotorsLayout.addView(checkBox);
				}
				alertDialogBuilder.setView(selectedMotorsLayout);

				alertDialogBuilder.setPositiveButton(R.string.delete_text,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Motor daMotor;
						for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
							daMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
							if(daMotor.deleteKeyframesSelected) {
								// Only ticked motors are cleared in the active slot. Each gets its
								// own delete command with its box and motor number, and the slot
								// is sent 1-based (slot 0 is sent as 1), with 300 ms between
								// motors.
								daMotor.keyframesList[ProModeObject.multilapseSlotActive].clear();
								try {
									Bluetooth.mDataMDLP.setValue("<" + String.valueOf(daMotor.getBoxNumber()) + ",XDK,3," + daMotor.getMotorNumber() + ",0," + (ProModeObject.multilapseSlotActive + 1) + ">\n");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}  
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						backupRestoreKeyframes(true, true);
						Toast.makeText(context, context.getResources().getString(R.string.keyframe_deleted_text), Toast.LENGTH_SHORT).show();
						updateScreen(0);
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		deleteKeyframesAllButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle(context.getResources().getString(R.string.delete_all_keyframes));
				alertDialogBuilder.setMessage(context.getResources().getString(R.string.delete_all_keyframes_info));

				alertDialogBuilder.setPositiveButton(R.string.delete_text,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
							MotorObject.Motor daMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
							daMotor.keyframesList[ProModeObject.multilapseSlotActive].clear();
						}
						// A single command with box 0 and motor 0 covers all motors. The slot is
						// again sent 1-based.
						try {
							Bluetooth.mDataMDLP.setValue("<0,XDK,3,0,0," + (ProModeObject.multilapseSlotActive + 1) + ">\n");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						backupRestoreKeyframes(true, true);
						Toast.makeText(context, context.getResources().getString(R.string.all_keyframes_deleted), Toast.LENGTH_SHORT).show();
						updateScreen(0);
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		graphSettingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle(context.getResources().getString(R.string.pro_mode_graph_settings));
				dialogView = context.getLayoutInflater().inflate(R.layout.pro_mode_graph_settings_layout, null);
				alertDialogBuilder.setView(dialogView);

				final LinearLayout showKeyframeMarkerButton = (LinearLayout) dialogView.findViewById(R.id.showKeyframeMarkers);
				final LinearLayout showPositionLineButton = (LinearLayout) dialogView.findViewById(R.id.showPositionLine);
				final LinearLayout showPositionValuesButton = (LinearLayout) dialogView.findViewById(R.id.showPositionValues);
				final LinearLayout defaultEaseInfo = (LinearLayout) dialogView.findViewById(R.id.pro_mode_graph_settings_default_ease_info);
				final LinearLayout inBetweenKeyframesInfo = (LinearLayout) dialogView.findViewById(R.id.pro_mode_graph_settings_inbetween_keyframes_info);
				final CheckBox inBetweenKeyframesCheckbox = (CheckBox) dialogView.findViewById(R.id.pro_mode_graph_settings_inbetween_keyframes_checkbox);

				final ImageView showKeyframeMarkerImage = (ImageView) dialogView.findViewById(R.id.showKeyframeMarkersImage);
				final ImageView showPositionLineImage = (ImageView) dialogView.findViewById(R.id.showPositionLineImage);
				final ImageView showPositionValuesImage = (ImageView) dialogView.findViewById(R.id.showPositionValuesImage);

				final TextView showKeyframeMarkerText = (TextView) dialogView.findViewById(R.id.showKeyframeMarkersText);
				final TextView showPositionLineText = (TextView) dialogView.findViewById(R.id.showPositionLineText);
				final TextView showPositionValuesText = (TextView) dialogView.findViewById(R.id.showPositionValuesText);

				final TextView defaultEaseText = (TextView) dialogView.findViewById(R.id.pro_mode_graph_settings_default_ease_text);
				final SeekBar defaultEaseSeekBar = (SeekBar) dialogView.findViewById(R.id.pro_mode_graph_settings_default_ease_seekbar);

				LinearLayout graphRatioInfo = (LinearLayout) dialogView.findViewById(R.id.pro_mode_graph_settings_graph_ratio_info);
				final TextView graphRatioText = (TextView) dialogView.findViewById(R.id.pro_mode_graph_settings_graph_ratio_text);
				SeekBar graphRatioSeekBar = (SeekBar) dialogView.findViewById(R.id.pro_mode_graph_settings_graph_ratio_seekbar);

				// The default ease seekbar writes ProModeObject immediately as it moves and is
				// shown as a percentage. The in-between checkbox is only read when Back is
				// pressed.
				defaultEaseSeekBar.setProgress(ProModeObject.defaultBezierControlPointRatio);
				defaultEaseText.setText(context.getResources().getString(R.string.pro_mode_default_ease) + ": " + ProModeObject.defaultBezierControlPointRatio + " %");
				inBetweenKeyframesCheckbox.setChecked(ProModeObject.inBetweenKeyframesSooth);

				defaultEaseInfo.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						Utils.showDialogBox(context, context.getResources().getString(R.string.pro_mode_default_ease), context.getResources().getString(R.string.pro_mode_default_ease_info), false);				
					}
				});

				inBetweenKeyframesInfo.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						Utils.showDialogBox(context, context.getResources().getString(R.string.pro_mode_in_between_keyframes_smooth), context.getResources().getString(R.string.pro_mode_in_between_keyframes_smooth_info), false);				
					}
				});

				graphRatioInfo.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						Utils.showDialogBox(context, context.getResources().getString(R.string.pro_mode_graph_ratio), context.getResources().getString(R.string.pro_mode_graph_ratio_info), false);				
					}
				});

				defaultEaseSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar arg0) {

					}
					public void onStartTrackingTouch(SeekBar arg0) {

					} 
					public void onProgressChanged(SeekBar arg0, final int progress, boolean arg2) {
						ProModeObject.defaultBezierControlPointRatio = progress;
						defaultEaseText.setText(context.getResources().getString(R.string.pro_mode_default_ease) + ": " + ProModeObject.defaultBezierControlPointRatio + " %");
					}
				});

				if(ProModeObject.showKeyframeMarkers) {
					showKeyframeMarkerImage.setColorFilter(Color.parseColor("#FF2196F3"));
					showKeyframeMarkerText.setText(context.getResources().getString(R.string.pro_mode_hide_kf_markers));
				}
				else {
					showKeyframeMarkerImage.setColorFilter(Color.parseColor("#FF696969"));
					showKeyframeMarkerText.setText(context.getResources().getString(R.string.pro_mode_show_kf_markers));
				}

				if(ProModeObject.showPositionLine) {
					showPositionLineImage.setColorFilter(Color.parseColor("#FF2196F3"));
					showPositionLineText.setText(context.getResources().getString(R.string.pro_mode_hide_position_line));
				}
				else {
					showPositionLineImage.setColorFilter(Color.parseColor("#FF696969"));
					showPositionLineText.setText(context.getResources().getString(R.string.pro_mode_show_position_line));
				}

				if(ProModeObject.showPositionValues) {
					showPositionValuesImage.setColorFilter(Color.parseColor("#FF2196F3"));
					showPositionValuesText.setText(context.getResources().getString(R.string.pro_mode_hide_position_values));
				}
				else {
					showPositionValuesImage.setColorFilter(Color.parseColor("#FF696969"));
					showPositionValuesText.setText(context.getResources().getString(R.string.pro_mode_show_position_values));
				}

				showKeyframeMarkerButton.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if(ProModeObject.showKeyframeMarkers) {
							ProModeObject.showKeyframeMarkers = false;
							showKeyframeMarkerImage.setColorFilter(Color.parseColor("#FF696969"));
							showKeyframeMarkerText.setText(context.getResources().getString(R.string.pro_mode_show_kf_markers));
						}
						else {
							ProModeObject.showKeyframeMarkers = true;
							showKeyframeMarkerImage.setColorFilter(Color.parseColor("#FF2196F3"));
							showKeyframeMarkerText.setText(context.getResources().getString(R.string.pro_mode_hide_kf_markers));
						}
					}
				});

				// Position values need the position line: hiding the line also hides the values,
				// and showing the values also shows the line. Showing the line turns values on as
				// well.
				showPositionLineButton.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if(ProModeObject.showPositionLine) {
							ProModeObject.showPositionLine = false;
							showPositionLineImage.setColorFilter(Color.parseColor("#FF696969"));
							showPositionLineText.setText(context.getResources().getString(R.string.pro_mode_show_position_line));
							ProModeObject.showPositionValues = false;
							showPositionValuesImage.setColorFilter(Color.parseColor("#FF696969"));
							showPositionValuesText.setText(context.getResources().getString(R.string.pro_mode_show_position_values));
						}
						else {
							ProModeObject.showPositionLine = true;
							showPositionLineImage.setColorFilter(Color.parseColor("#FF2196F3"));
							showPositionLineText.setText(context.getResources().getString(R.string.pro_mode_hide_position_line));
							ProModeObject.showPositionValues = true;
							showPositionValuesImage.setColorFilter(Color.parseColor("#FF2196F3"));
							showPositionValuesText.setText(context.getResources().getString(R.string.pro_mode_hide_position_values));
						}

					}
				});

				showPositionValuesButton.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if(ProModeObject.showPositionValues) {
							ProModeObject.showPositionValues = false;
							showPositionValuesImage.setColorFilter(Color.parseColor("#FF696969"));
							showPositionValuesText.setText(context.getResources().getString(R.string.pro_mode_show_position_values));
						}
						else {
							ProModeObject.showPositionValues = true;
							ProModeObject.showPositionLine = true;
							showPositionValuesImage.setColorFilter(Color.parseColor("#FF2196F3"));
							showPositionValuesText.setText(context.getResources().getString(R.string.pro_mode_hide_position_values));
						}

					}
				});

				alertDialogBuilder.setNegativeButton(R.string.back_text,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Back is the only exit from this non-cancellable dialog, so it is where
						// the checkbox is read and all graph settings are saved to preferences.
						ProModeObject.inBetweenKeyframesSooth = inBetweenKeyframesCheckbox.isChecked();
						saveSharedPrefs();
						updateScreen(0);
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
		});


		zoomOutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The zoom index stays within 0 to length - 1. At either end the press still
				// recomputes the spacing and redraws, with an unchanged result.
				if(ProModeObject.secondsPerScreenWidthIndex < (ProModeObject.secondsPerScreenWidthArray.length - 1)) {
					ProModeObject.secondsPerScreenWidthIndex++;
				}
				gapOneSecond = width / (ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex] * 2);
				updateScreen(0);
			}
		});
		zoomInButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if(ProModeObject.secondsPerScreenWidthIndex > 0) {
					ProModeObject.secondsPerScreenWidthIndex--;
				}
				gapOneSecond = width / (ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex] * 2);
				updateScreen(0);
			}
		});

		updateScreen(0);

		// Created on the UI thread in onCreate, so callbacks posted to it run on the main looper.
		mHandler = new Handler();

		// Runs off the UI thread after the first redraw. It sends the frame rate as fps × 100
		// truncated to an int (29.97 gives 2997, 23.976 gives 2397), waits 300 ms, then queries
		// each motor's position one at a time.
		AsyncTask.execute(new Runnable() {
			public void run() {

				try {
					Bluetooth.mDataMDLP.setValue("<0,XFR,1," + (int)(ProModeObject.fps * 100.0)+">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
					Motor daMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
					Bluetooth.data_received = "";
					Bluetooth.data_received_final = "";
					try {
						Bluetooth.mDataMDLP.setValue("<" + daMotor.getBoxNumber() + ",MGP,1," + Integer.parseInt(daMotor.getMotorNumber()) + ">\r\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Calls timeLineRunnable.run() directly on the calling thread, so the first tick runs
	 * synchronously before this returns. Only later ticks can go through mHandler.
	 */
	static void startTimeLineTask() {
		timeLineRunnable.run();
	}

	/**
	 * Only removes callbacks queued on mHandler, so a tick already running is not interrupted.
	 * mHandler is first assigned in onCreate, so this needs onCreate to have run at least once.
	 */
	static void stopTimeLineTask() {
		mHandler.removeCallbacks(timeLineRunnable);
	}

    /*
     * Mode 1 redraws only the position graph, mode 2 rebuilds only the time marker,
     * any other value rebuilds the whole screen including the motor control rows.
     */
    public static void updateScreen(int mode) {
        ProModeCanvasVelocity velocityCanvas;

        // While mode_status is above zero, every editing panel is forced off and the graph scale
        // is left as it was.
        if (ProModeObject.mode_status > 0) {
            ProModeObject.editBezierActive = false;
            ProModeObject.editKeyframesActive = false;
            ProModeObject.deleteKeyframesActive = false;
            ProModeObject.multilapseSettingsActive = false;
        } else {
            getMaxMotorTime();
            // The graph is always at least 100 s long; beyond that it is the longest keyframe plus
            // 10 s, truncated. For example, 143.7 gives 153.
            if (ProModeObject.maxKeyframeTime > 100.0) {
                ProModeObject.maxGraphTime = (int) (ProModeObject.maxKeyframeTime + 10.0);
            } else {
                ProModeObject.maxGraphTime = 100;
            }

            if (ProModeObject.timeMarkerTime > ProModeObject.maxGraphTime) {
                ProModeObject.timeMarkerTime = ProModeObject.maxGraphTime;
            }

            // The zoom steps out until the longest keyframe time spans at most two screen widths,
            // or until the last entry of the array is reached. For example, if the current entry
            // were 30 and maxKeyframeTime 90, the ratio 3 would move the index on. The loop never
            // zooms back in.
            while (ProModeObject.maxKeyframeTime / ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex] > 2.0 && ProModeObject.secondsPerScreenWidthIndex < (ProModeObject.secondsPerScreenWidthArray.length - 1)) {
                ProModeObject.secondsPerScreenWidthIndex++;
            }

            // Without multilapse, slot 0 is the only keyframe list in use, so every later index
            // into keyframesList and every command uses 0.
            if (!ProModeObject.multilapseActive) {
                ProModeObject.multilapseSlotActive = 0;
            }
            // gapOneSecond is half the pixels per second; positions use gapOneSecond * 2 per
            // second. For example, with width 1080 and 30 s per screen width, gapOneSecond is 18
            // and one second is 36 px.
            gapOneSecond = width / (ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex] * 2);
        }

        // In this path the new velocity canvas is only handed to the position canvas;
        // graphVelocity keeps its current child.
        if (mode == 1 ) {

            velocityCanvas = new ProModeCanvasVelocity(context);

            ProModeCanvasPosition positionCanvas = new ProModeCanvasPosition(context, horizontalScrollView, velocityCanvas);

            graphPosition.removeAllViews();
            graphPosition.addView(positionCanvas);

        } else if (mode == 2) {

            // This path rebuilds the marker without a touch listener and adds it even while an
            // editing mode is on. The full rebuild below adds the listener and the editing check.
            timeLineContainer = new LinearLayout(context);

            FrameLayout.LayoutParams tlLayoutParams = new FrameLayout.LayoutParams(Utils.pxFromDp(context, 30), FrameLayout.LayoutParams.MATCH_PARENT);
            // This path uses the unrounded marker time, while the full rebuild truncates to 0.1 s
            // first.
            ProModeObject.timeMakerLocation = (int) (ProModeObject.timeMarkerTime * (gapOneSecond * 2.0F));
            tlLayoutParams.leftMargin = ProModeObject.timeMakerLocation;
            tlLayoutParams.topMargin = 0;
            tlLayoutParams.bottomMargin = 0;
            tlLayoutParams.rightMargin = 0;

            timeLineContainer.setOrientation(LinearLayout.VERTICAL);
            timeLineContainer.setLayoutParams(tlLayoutParams);

            timeLineContainer.removeAllViews();

            markerTime = new TextView(context);
            markerTime.setTextSize(12);

            LinearLayout.LayoutParams mT1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mT1.gravity = Gravity.CENTER;
            markerTime.setLayoutParams(mT1);
            markerTime.setTextColor(Color.WHITE);
            markerTime.setGravity(Gravity.CENTER);
            if (!ProModeObject.recordingMode) {
                // Outside recording mode the label truncates to one decimal; in recording mode it
                // shows the frame number. For example, 12.37 s shows as 12.3, or at 25 fps as
                // frame 309.
                markerTime.setText(String.format("%.1f", ((int)(ProModeObject.timeMarkerTime * 10) / (double) 10)));
            } else {
                markerTime.setText(Integer.toString((int)(ProModeObject.timeMarkerTime * ProModeObject.fps)));
            }
            timeLineContainer.addView(markerTime);

            ImageView timeMarker = new ImageView(context);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 25), Utils.pxFromDp(context, 35));
            imgParams.gravity = Gravity.CENTER;
            timeMarker.setLayoutParams(imgParams);
            timeMarker.setImageResource(R.drawable.time_marker);
            timeMarker.setColorFilter(Color.parseColor("#FF2196F3"));
            timeLineContainer.addView(timeMarker);

            LinearLayout timeLine1 = new LinearLayout(context);

            LinearLayout.LayoutParams lL1 = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 2), LinearLayout.LayoutParams.MATCH_PARENT);
            lL1.leftMargin = 0;
            lL1.topMargin = 0;
            lL1.bottomMargin = 0;
            lL1.rightMargin = 0;
            lL1.gravity = Gravity.CENTER;

            timeLine1.setOrientation(LinearLayout.HORIZONTAL);
            timeLine1.setLayoutParams(lL1);
            timeLine1.setBackgroundColor(Color.parseColor("#FF2196F3"));

            timeLineContainer.addView(timeLine1);

            // Index 1 is where the previous marker was added. Removing it first keeps at most one
            // marker above the first child.
            if (graphMain.getChildCount() > 1) {
                graphMain.removeViewAt(1);
            }
            graphMain.addView(timeLineContainer);
            // This scrolls so the marker sits at 80 % of the screen width. For example, location
            // 2000 with width 1080 scrolls to 1136. HorizontalScrollView clamps negative targets
            // to 0.
            horizontalScrollView.scrollTo((int)(ProModeObject.timeMakerLocation - (width * 80)/100), 0);

            if (ProModeObject.recordingMode && ProModeObject.mode_status > 0) {
                progressTextContainer.setVisibility(View.VISIBLE);
                velocityText.setVisibility(View.GONE);

                if (ProModeObject.slave_status) {
                    progressText1.setText(context.getResources().getString(R.string.pro_current_interval) + ": " + "SLAVE");
                    progressText3.setText(context.getResources().getString(R.string.pro_time_elapsed) + ": " + "-");
                    progressText4.setText(context.getResources().getString(R.string.pro_time_remaining) + ": " + "-");
                } else {
                    // t_interval is in tenths of a second, so 25 shows as 2.5 s. The minute counts
                    // are truncated; for example, 240 frames at 25 give 240 * 25 / 10 / 60 = 10
                    // min.
                    progressText1.setText(context.getResources().getString(R.string.pro_current_interval) + ": " + String.format("%.1f", ProModeObject.t_interval / 10.0) + "s");
                    progressText3.setText(context.getResources().getString(R.string.pro_time_elapsed) + ": " + (int) (ProModeObject.frame_count_variable * ProModeObject.t_interval / 10.0 / 60.0) + " / " + (int) (ProModeObject.num_frames * ProModeObject.t_interval / 10.0 / 60.0) + " min.");
                    progressText4.setText(context.getResources().getString(R.string.pro_time_remaining) + ": " + (int) ((ProModeObject.num_frames - ProModeObject.frame_count_variable) * ProModeObject.t_interval / 10.0 / 60.0) + " min.");
                }
                progressText2.setText(context.getResources().getString(R.string.pro_pictures_taken) + ": " + ProModeObject.frame_count_variable + " / " + ProModeObject.num_frames);

            } else {
                progressTextContainer.setVisibility(View.GONE);
                velocityText.setVisibility(View.VISIBLE);
            }
        } else {
            // A failed save is only logged, so the redraw still goes on.
            try {
                saveSharedPrefs();
            } catch (Exception e) {
                e.printStackTrace();
            }

            velocityCanvas = new ProModeCanvasVelocity(context);
            graphVelocity.removeAllViews();
            graphVelocity.addView(velocityCanvas);

            ProModeCanvasPosition positionCanvas = new ProModeCanvasPosition(context, horizontalScrollView, velocityCanvas);
            graphPosition.removeAllViews();
            graphPosition.addView(positionCanvas);

            ProModeCanvasTimescale timeScaleCanvas = new ProModeCanvasTimescale(context);
            timeScale.removeAllViews();
            timeScale.addView(timeScaleCanvas);
            // The time scale is as wide as the whole graph. For example, 36 px per second times
            // 153 s gives 5508 px.
            timeScale.setLayoutParams(new LinearLayout.LayoutParams((int)(gapOneSecond * 2 * ProModeObject.maxGraphTime), Utils.pxFromDp(context, 20)));

            // Only mode_status 0, 1 and 3 set these views. Any other value leaves them as the
            // previous redraw left them.
            if (ProModeObject.mode_status == 0) {
                bringToStartButton.setVisibility(View.VISIBLE);
                hiddenControlsContainer.setVisibility(View.GONE);
                bringToStartText.setText(R.string.bring_to_start);

                info2TextContainer.setVisibility(View.GONE);

                stopButton.setVisibility(View.GONE);
            } else if (ProModeObject.mode_status == 1) {
                bringToStartButton.setVisibility(View.VISIBLE);
                hiddenControlsContainer.setVisibility(View.VISIBLE);
                bringToStartText.setText(R.string.pro_start_move);

                info2TextContainer.setVisibility(View.VISIBLE);
                info2Text.setText(context.getResources().getString(R.string.pro_mode_press_play_again));

            } else if (ProModeObject.mode_status == 3) {
                hiddenControlsContainer.setVisibility(View.GONE);
                bringToStartButton.setVisibility(View.GONE);
                if (!ProModeObject.recordingMode) {
                    info2TextContainer.setVisibility(View.VISIBLE);
                    info2Text.setText(context.getResources().getString(R.string.pro_mode_move_active));
                } else {
                    info2TextContainer.setVisibility(View.GONE);
                }
            }

            // The stop button is hidden only by the mode 0 branch; any nonzero status shows it.
            if (ProModeObject.mode_status > 0) {
                stopButton.setVisibility(View.VISIBLE);
            }

            if (ProModeObject.recordingMode && ProModeObject.mode_status > 0) {
                progressTextContainer.setVisibility(View.VISIBLE);
                velocityText.setVisibility(View.GONE);

                if (ProModeObject.slave_status) {
                    progressText1.setText(context.getResources().getString(R.string.pro_current_interval) + ": " + "SLAVE");
                    progressText3.setText(context.getResources().getString(R.string.pro_time_elapsed) + ": " + "-");
                    progressText4.setText(context.getResources().getString(R.string.pro_time_remaining) + ": " + "-");
                } else {
                    progressText1.setText(context.getResources().getString(R.string.pro_current_interval) + ": " + String.format("%.1f", ProModeObject.t_interval / 10.0) + "s");
                    progressText3.setText(context.getResources().getString(R.string.pro_time_elapsed) + ": " + (int) (ProModeObject.frame_count_variable * ProModeObject.t_interval / 10.0 / 60.0) + " / " + (int) (ProModeObject.num_frames * ProModeObject.t_interval / 10.0 / 60.0) + " min.");
                    progressText4.setText(context.getResources().getString(R.string.pro_time_remaining) + ": " + (int) ((ProModeObject.num_frames - ProModeObject.frame_count_variable) * ProModeObject.t_interval / 10.0 / 60.0) + " min.");
                }
                progressText2.setText(context.getResources().getString(R.string.pro_pictures_taken) + ": " + ProModeObject.frame_count_variable + " / " + ProModeObject.num_frames);

            } else {
                progressTextContainer.setVisibility(View.GONE);
                velocityText.setVisibility(View.VISIBLE);
            }

            if (!ProModeObject.recordingMode) {
                switchModeImage.setImageResource(R.drawable.icon_timelapse);
                switchModeText.setText(R.string.transform_to_timelapse);
                timeScaleText.setText(R.string.timeline_seconds);
                multilapseText.setText(R.string.multi_move);
            } else {
                switchModeImage.setImageResource(R.drawable.icon_video);
                switchModeText.setText(R.string.transform_to_video);
                timeScaleText.setText(R.string.timeline_frames);
                multilapseText.setText(R.string.multi_lapse);
            }

            if (ProModeObject.editRecordingSettingsActive) {
                recordingSettingsImage.setImageResource(R.drawable.icon_check);
                recordingSettingsImage.setColorFilter(Color.parseColor("#FF0DB30D"));
                recordingSettingsText.setText(R.string.confirm_settings);
                recordingSettingsContainer.setVisibility(View.VISIBLE);
                recordingSettingsButton.setBackgroundColor(Color.parseColor("#181818"));
            } else {
                recordingSettingsImage.setImageResource(R.drawable.icon_settings);
                recordingSettingsImage.setColorFilter(Color.parseColor("#FF2196F3"));
                recordingSettingsText.setText(R.string.recording_settings);
                recordingSettingsContainer.setVisibility(View.GONE);
                recordingSettingsButton.setBackgroundColor(Color.parseColor("#00000000"));
            }

            if (ProModeObject.editRecordingSettingsActive && ProModeObject.recordingMode && ProModeObject.mode_status == 0) {

                recordingSettings1Button.setVisibility(View.VISIBLE);
                recordingSettings2Button.setVisibility(View.VISIBLE);
                recordingSettings3Button.setVisibility(View.VISIBLE);
                recordingSettings4Button.setVisibility(View.VISIBLE);
                recordingSettings5Button.setVisibility(View.VISIBLE);

                recordingSettings1Image.setImageResource(R.drawable.icon_interval);
                recordingSettings1Image.setColorFilter(Color.parseColor("#FF2196F3"));
                if (ProModeObject.slave_status) {
                    recordingSettings1Text.setText(context.getResources().getString(R.string.interval_text) + "\n" + "SLAVE");
                } else {
                    recordingSettings1Text.setText(context.getResources().getString(R.string.interval_text) + "\n" + String.format("%.1f", ProModeObject.t_interval / 10.0) + "s");
                }

                recordingSettings2Image.setImageResource(R.drawable.icon_fps);
                recordingSettings2Image.setColorFilter(Color.parseColor("#FF2196F3"));
                recordingSettings2Text.setText(context.getResources().getString(R.string.framerate_text) + "\n" + String.format("%.2f", Double.valueOf(ProModeObject.fps)) + " fps");

                recordingSettings3Image.setImageResource(R.drawable.icon_frames);
                recordingSettings3Image.setColorFilter(Color.parseColor("#FF2196F3"));
                recordingSettings3Text.setText(context.getResources().getString(R.string.frames) + "\n" + Integer.toString(ProModeObject.num_frames));

                recordingSettings4Image.setImageResource(R.drawable.icon_watch);
                recordingSettings4Image.setColorFilter(Color.parseColor("#FF2196F3"));
                if (ProModeObject.slave_status) {
                    recordingSettings4Text.setText(context.getResources().getString(R.string.recording_time_2) + "\n" + "SLAVE");
                } else {
                    // t_recording is in seconds, shown as hh:mm:ss. For example, 3725 shows as
                    // 01:02:05.
                    recordingSettings4Text.setText(context.getResources().getString(R.string.recording_time_2) + "\n" + (String.format("%02d", (int)(ProModeObject.t_recording / 3600.0))) + ":" + (String.format("%02d", (int)((ProModeObject.t_recording % 3600.0) / 60.0)) + ":" + (String.format("%02d", (int)(ProModeObject.t_recording % 60.0)))));
                }

                recordingSettings5Image.setImageResource(R.drawable.icon_length);
                recordingSettings5Image.setColorFilter(Color.parseColor("#FF2196F3"));
                recordingSettings5Text.setText(context.getResources().getString(R.string.tl_video_length) + "\n" + (String.format("%.2f", Double.valueOf(ProModeObject.num_frames / ProModeObject.fps))) + "s");

            }

            if (ProModeObject.editRecordingSettingsActive && ProModeObject.recordingMode && ProModeObject.mode_status > 0) {

                recordingSettings1Button.setVisibility(View.VISIBLE);
                recordingSettings2Button.setVisibility(View.VISIBLE);
                recordingSettings3Button.setVisibility(View.GONE);
                recordingSettings4Button.setVisibility(View.GONE);
                recordingSettings5Button.setVisibility(View.GONE);

                recordingSettings1Image.setImageResource(R.drawable.icon_loop);
                if (ProModeObject.looping_status) {
                    recordingSettings1Text.setText(R.string.pro_loop_on);
                    recordingSettings1Image.setColorFilter(Color.parseColor("#FF2196F3"));
                } else {
                    recordingSettings1Text.setText(R.string.pro_loop_off);
                    recordingSettings1Image.setColorFilter(Color.parseColor("#FF696969"));
                }

                recordingSettings2Image.setImageResource(R.drawable.icon_infinity);
                if (ProModeObject.keep_active) {
                    recordingSettings2Text.setText(R.string.pro_keep_active_on);
                    recordingSettings2Image.setColorFilter(Color.parseColor("#FF2196F3"));
                } else {
                    recordingSettings2Text.setText(R.string.pro_keep_active_off);
                    recordingSettings2Image.setColorFilter(Color.parseColor("#FF696969"));
                }

            }

            if (ProModeObject.editRecordingSettingsActive && !ProModeObject.recordingMode) {

                if (ProModeObject.mode_status == 0) {
                    recordingSettings1Button.setVisibility(View.VISIBLE);
                } else {
                    recordingSettings1Button.setVisibility(View.GONE);
                }
                recordingSettings2Button.setVisibility(View.VISIBLE);
                recordingSettings3Button.setVisibility(View.GONE);
                recordingSettings4Button.setVisibility(View.GONE);
                recordingSettings5Button.setVisibility(View.GONE);

                recordingSettings1Image.setImageResource(R.drawable.icon_timelapse);
                // This needs box "1" in BOX_MAP with a numeric version string, or parseInt throws.
                // Below version 45 the trigger function is forced to 0.
                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 45) {
                    ProModeObject.triggerFunction = 0;
                }

                if (ProModeObject.triggerFunction == 0) {
                    recordingSettings1Text.setText(R.string.video_camera_text_none_2);
                } else if (ProModeObject.triggerFunction == 1) {
                    recordingSettings1Text.setText(R.string.video_camera_text_impulse_2);
                } else {
                    recordingSettings1Text.setText(R.string.video_camera_text_hold_2);
                }
                recordingSettings1Image.setColorFilter(Color.parseColor("#FF2196F3"));

                recordingSettings2Image.setImageResource(R.drawable.icon_loop);
                if (ProModeObject.looping_status) {
                    recordingSettings2Text.setText(R.string.pro_loop_on);
                    recordingSettings2Image.setColorFilter(Color.parseColor("#FF2196F3"));
                } else {
                    recordingSettings2Text.setText(R.string.pro_loop_off);
                    recordingSettings2Image.setColorFilter(Color.parseColor("#FF696969"));
                }

            }

            // The flag is recomputed on every full redraw. Any active editing mode sets it, and
            // that later skips building the motor rows.
            ProModeObject.hideMotorControls = false;

            if (ProModeObject.editBezierActive) {
                editCurvesImage.setImageResource(R.drawable.icon_check);
                editCurvesImage.setColorFilter(Color.parseColor("#FF0DB30D"));
                editCurvesText.setText(R.string.pro_done_editing);
                infoTextContainer.setVisibility(View.VISIBLE);
                infoText.setText(R.string.pro_change_velocity);
                editCurvesOptionsContainer.setVisibility(View.VISIBLE);
                editCurvesBackground.setBackgroundColor(Color.parseColor("#181818"));

                ProModeObject.hideMotorControls = true;

            } else {
                editCurvesImage.setImageResource(R.drawable.icon_edit_bezier);
                editCurvesImage.setColorFilter(Color.parseColor("#FF2196F3"));
                editCurvesText.setText(R.string.pro_edit_bezier);
                editCurvesOptionsContainer.setVisibility(View.GONE);
                editCurvesBackground.setBackgroundColor(Color.parseColor("#004C0D0D"));
            }

            if (ProModeObject.lockBezierHandlesVertical) {
                editCurvesLockVerticalImage.setColorFilter(Color.parseColor("#FF2196F3"));
            } else {
                editCurvesLockVerticalImage.setColorFilter(Color.parseColor("#FF696969"));
            }
            if (ProModeObject.linkBezierHandles) {
                editCurvesLinkHandlesImage.setColorFilter(Color.parseColor("#FF2196F3"));
            } else {
                editCurvesLinkHandlesImage.setColorFilter(Color.parseColor("#FF696969"));
            }

            if (ProModeObject.editKeyframesActive) {
                editKeyframesImage.setImageResource(R.drawable.icon_check);
                editKeyframesImage.setColorFilter(Color.parseColor("#FF0DB30D"));
                editKeyframesText.setText(R.string.pro_done_editing);
                infoTextContainer.setVisibility(View.VISIBLE);
                infoText.setText(R.string.pro_edit_keyframes_info);
                editKeyframesOptionsContainer.setVisibility(View.VISIBLE);
                editKeyframesBackground.setBackgroundColor(Color.parseColor("#181818"));

                ProModeObject.hideMotorControls = true;

            } else {
                editKeyframesImage.setImageResource(R.drawable.icon_edit_keyframes);
                editKeyframesImage.setColorFilter(Color.parseColor("#FF2196F3"));
                editKeyframesText.setText(R.string.pro_edit_keyframes);
                editKeyframesOptionsContainer.setVisibility(View.GONE);
                editKeyframesBackground.setBackgroundColor(Color.parseColor("#004C0D0D"));
            }

            if (ProModeObject.lockKeyframesHorizontal) {
                editKeyframesLockHorizontalImage.setColorFilter(Color.parseColor("#FF2196F3"));
            } else {
                editKeyframesLockHorizontalImage.setColorFilter(Color.parseColor("#FF696969"));
            }
            if (ProModeObject.lockKeyframesVertical) {
                editKeyframesLockVerticalImage.setColorFilter(Color.parseColor("#FF2196F3"));
            } else {
                editKeyframesLockVerticalImage.setColorFilter(Color.parseColor("#FF696969"));
            }

            if (ProModeObject.deleteKeyframesActive) {
                deleteKeyframesImage.setImageResource(R.drawable.icon_check);
                deleteKeyframesImage.setColorFilter(Color.parseColor("#FF0DB30D"));
                deleteKeyframesText.setText(R.string.pro_done_editing);
                infoTextContainer.setVisibility(View.VISIBLE);
                infoText.setText(R.string.pro_delete_keyframes_info);
                deleteKeyframesOptionsContainer.setVisibility(View.VISIBLE);
                deleteKeyframesBackground.setBackgroundColor(Color.parseColor("#181818"));

                ProModeObject.hideMotorControls = true;

            } else {
                deleteKeyframesImage.setImageResource(R.drawable.icon_delete_cross);
                deleteKeyframesImage.setColorFilter(Color.parseColor("#FF2196F3"));
                deleteKeyframesText.setText(R.string.pro_delete_keyframes);
                deleteKeyframesOptionsContainer.setVisibility(View.GONE);
                deleteKeyframesBackground.setBackgroundColor(Color.parseColor("#004C0D0D"));
            }

            if (ProModeObject.multilapseSettingsActive) {
                multilapseImage.setImageResource(R.drawable.icon_check);
                multilapseImage.setColorFilter(Color.parseColor("#FF0DB30D"));
                multilapseText.setText(R.string.pro_done_editing);
                if (ProModeObject.multilapseActive) {
                    multilapseEnableImage.setColorFilter(Color.parseColor("#FF2196F3"));
                    multilapseCopyButton.setVisibility(View.VISIBLE);

                    if (ProModeObject.multilapseCopyActive) {
                        multilapsePasteButton.setVisibility(View.VISIBLE);
                    } else {
                        multilapsePasteButton.setVisibility(View.GONE);
                    }

                } else {
                    multilapseEnableImage.setColorFilter(Color.parseColor("#FF696969"));
                    multilapsePasteButton.setVisibility(View.GONE);
                    multilapseCopyButton.setVisibility(View.GONE);
                }
                multilapseOptionsContainer.setVisibility(View.VISIBLE);
                multilapseBackground.setBackgroundColor(Color.parseColor("#181818"));
            } else {
                if (ProModeObject.multilapseActive) {
                    multilapseImage.setImageResource(R.drawable.icon_multilapse);
                    multilapseImage.setColorFilter(Color.parseColor("#FF2196F3"));
                } else {
                    multilapseImage.setImageResource(R.drawable.icon_multilapse);
                    multilapseImage.setColorFilter(Color.parseColor("#FF696969"));
                }
                multilapseOptionsContainer.setVisibility(View.GONE);
                multilapseBackground.setBackgroundColor(Color.parseColor("#004C0D0D"));
            }

            if (ProModeObject.multilapseActive) {
                multilapseScroll.setVisibility(View.VISIBLE);

                multilapseButton1Text.setText(ProModeObject.multilapseSlotNames[0]);
                multilapseButton2Text.setText(ProModeObject.multilapseSlotNames[1]);
                multilapseButton3Text.setText(ProModeObject.multilapseSlotNames[2]);
                multilapseButton4Text.setText(ProModeObject.multilapseSlotNames[3]);
                multilapseButton5Text.setText(ProModeObject.multilapseSlotNames[4]);
                multilapseButton6Text.setText(ProModeObject.multilapseSlotNames[5]);
                multilapseButton7Text.setText(ProModeObject.multilapseSlotNames[6]);
                multilapseButton8Text.setText(ProModeObject.multilapseSlotNames[7]);
                multilapseButton9Text.setText(ProModeObject.multilapseSlotNames[8]);
                multilapseButton10Text.setText(ProModeObject.multilapseSlotNames[9]);

                multilapseButton1Text.setTextColor(Color.parseColor("#FFD3D3D3"));
                multilapseButton2Text.setTextColor(Color.parseColor("#FFD3D3D3"));
                multilapseButton3Text.setTextColor(Color.parseColor("#FFD3D3D3"));
                multilapseButton4Text.setTextColor(Color.parseColor("#FFD3D3D3"));
                multilapseButton5Text.setTextColor(Color.parseColor("#FFD3D3D3"));
                multilapseButton6Text.setTextColor(Color.parseColor("#FFD3D3D3"));
                multilapseButton7Text.setTextColor(Color.parseColor("#FFD3D3D3"));
                multilapseButton8Text.setTextColor(Color.parseColor("#FFD3D3D3"));
                multilapseButton9Text.setTextColor(Color.parseColor("#FFD3D3D3"));
                multilapseButton10Text.setTextColor(Color.parseColor("#FFD3D3D3"));

                multilapseButton1Text.setBackgroundColor(Color.parseColor("#C6272727"));
                multilapseButton2Text.setBackgroundColor(Color.parseColor("#C6272727"));
                multilapseButton3Text.setBackgroundColor(Color.parseColor("#C6272727"));
                multilapseButton4Text.setBackgroundColor(Color.parseColor("#C6272727"));
                multilapseButton5Text.setBackgroundColor(Color.parseColor("#C6272727"));
                multilapseButton6Text.setBackgroundColor(Color.parseColor("#C6272727"));
                multilapseButton7Text.setBackgroundColor(Color.parseColor("#C6272727"));
                multilapseButton8Text.setBackgroundColor(Color.parseColor("#C6272727"));
                multilapseButton9Text.setBackgroundColor(Color.parseColor("#C6272727"));
                multilapseButton10Text.setBackgroundColor(Color.parseColor("#C6272727"));

                if (ProModeObject.multilapseSlotActive == 0) {
                    multilapseButton1Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton1Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }
                if (ProModeObject.multilapseSlotActive == 1) {
                    multilapseButton2Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton2Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }
                if (ProModeObject.multilapseSlotActive == 2) {
                    multilapseButton3Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton3Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }
                if (ProModeObject.multilapseSlotActive == 3) {
                    multilapseButton4Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton4Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }
                if (ProModeObject.multilapseSlotActive == 4) {
                    multilapseButton5Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton5Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }
                if (ProModeObject.multilapseSlotActive == 5) {
                    multilapseButton6Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton6Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }
                if (ProModeObject.multilapseSlotActive == 6) {
                    multilapseButton7Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton7Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }
                if (ProModeObject.multilapseSlotActive == 7) {
                    multilapseButton8Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton8Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }
                if (ProModeObject.multilapseSlotActive == 8) {
                    multilapseButton9Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton9Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }
                if (ProModeObject.multilapseSlotActive == 9) {
                    multilapseButton10Text.setTextColor(Color.parseColor("#F1000000"));
                    multilapseButton10Text.setBackgroundColor(Color.parseColor("#FFDAA520"));
                }

                if (ProModeObject.recordingMode) {
                    positionText.setText(R.string.pro_multilapse_tabs);
                } else {
                    positionText.setText(R.string.pro_multimove_tabs);
                }

            } else {
                multilapseScroll.setVisibility(View.GONE);
                positionText.setText(R.string.position_caps);
            }

            // && binds before ||, so the info row hides when no editing mode is on, or always when
            // hideInfo is set.
            if (!ProModeObject.deleteKeyframesActive && !ProModeObject.editBezierActive && !ProModeObject.editKeyframesActive || hideInfo) {
                infoTextContainer.setVisibility(View.GONE);
            }

            if (ProModeObject.moveWhileDragging) {
                moveWhileDragMarkerImage.setColorFilter(Color.parseColor("#FF2196F3"));
            } else {
                moveWhileDragMarkerImage.setColorFilter(Color.parseColor("#FF696969"));
            }

            // The zoom buttons are greyed at either end of secondsPerScreenWidthArray.
            if (ProModeObject.secondsPerScreenWidthIndex == (ProModeObject.secondsPerScreenWidthArray.length - 1)) {
                zoomOutImage.setColorFilter(Color.parseColor("#FF696969"));
            } else {
                zoomOutImage.setColorFilter(Color.parseColor("#FF2196F3"));
            }

            if (ProModeObject.secondsPerScreenWidthIndex == 0) {
                zoomInImage.setColorFilter(Color.parseColor("#FF696969"));
            } else {
                zoomInImage.setColorFilter(Color.parseColor("#FF2196F3"));
            }

            checkKeyframeStatus();

            // The auto-fix row shows only while motorSpeedCheckOk is false.
            if (motorSpeedCheckOk) {
                autoFixKeyframesContainer.setVisibility(View.GONE);
            } else {
                autoFixKeyframesContainer.setVisibility(View.VISIBLE);
            }

            timeLineContainer = new LinearLayout(context);

            FrameLayout.LayoutParams tlLayoutParams = new FrameLayout.LayoutParams(Utils.pxFromDp(context, 30), FrameLayout.LayoutParams.MATCH_PARENT);
            // The time is truncated to 0.1 s before converting to pixels, so the marker sits on
            // the tenth its label shows. For example, 12.37 s at 36 px per second lands at 12.3 *
            // 36 = 442 px.
            ProModeObject.timeMakerLocation = (int) ((int)(ProModeObject.timeMarkerTime * 10) / (double)10 * (gapOneSecond * 2.0F));
            tlLayoutParams.leftMargin = ProModeObject.timeMakerLocation;
            tlLayoutParams.topMargin = 0;
            tlLayoutParams.bottomMargin = 0;
            tlLayoutParams.rightMargin = 0;

            timeLineContainer.setOrientation(LinearLayout.VERTICAL);
            timeLineContainer.setLayoutParams(tlLayoutParams);

            timeLineContainer.removeAllViews();

            timeLineContainer.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    final int X = (int) event.getRawX();
                    event.getRawY();

                    // lastX is updated before the mode check, so touches that are ignored during a
                    // move still change it.
                    lastX = X;

                    // While mode_status is above zero, the marker consumes touches but never moves
                    // or sends anything.
                    if (ProModeObject.mode_status > 0) {
                        return true;
                    }

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:

                            Log.d("1", "ACTION DOWN");

                            // A second ACTION_DOWN within 500 ms of the previous one opens the
                            // time dialog. The timestamp is refreshed on every down, so a quick
                            // third tap opens it again.
                            if ((System.currentTimeMillis() - timeMarkerLastTouched) < 500) {
                                showSetTimemarkerDialog();
                            }

                            timeMarkerLastTouched = System.currentTimeMillis();

                            // This stops the scroll view from taking over a horizontal drag of the
                            // marker until ACTION_UP releases it.
                            horizontalScrollView.requestDisallowInterceptTouchEvent(true);

                            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();

                            // This remembers where on the marker the finger grabbed it, so the
                            // marker does not jump under the finger. For example, a finger at raw
                            // X 500 with leftMargin 440 gives 60, and a later move to 560 puts the
                            // margin at 500.
                            _xDelta = X - lParams.leftMargin;

                            // startTimeLineTask here is paired with stopTimeLineTask in ACTION_UP.
                            startTimeLineTask();

                            break;

                        case MotionEvent.ACTION_UP:

                            horizontalScrollView.requestDisallowInterceptTouchEvent(false);

                            timelineDragRight = false;
                            lastX = 0;

                            // On release, outside recording mode the marker snaps to the truncated
                            // tenth of a second. Recording mode keeps the exact time.
                            if (!ProModeObject.recordingMode) {
                                ProModeObject.timeMakerLocation = (int) ((int)(ProModeObject.timeMarkerTime * 10) / (double)10 * (gapOneSecond * 2.0F));
                            } else {
                                ProModeObject.timeMakerLocation = (int) (ProModeObject.timeMarkerTime * gapOneSecond * 2.0);
                            }
                            FrameLayout.LayoutParams lParams2 = (FrameLayout.LayoutParams) view.getLayoutParams();
                            lParams2.leftMargin = ProModeObject.timeMakerLocation;
                            view.setLayoutParams(lParams2);

                            stopTimeLineTask();

                            // Only the position graph is redrawn; the marker keeps this listener.
                            updateScreen(1);

                            // This listener runs on the main thread, so the 400 ms pause holds the
                            // UI before the final marker frame is sent. The frame is time * fps
                            // truncated; for example, 12.3 s at 25 fps gives 307.
                            if (ProModeObject.moveWhileDragging) {
                                try {
                                    Thread.sleep(400);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,XMT,2," + (int) (ProModeObject.timeMarkerTime * ProModeObject.fps) + "," + ProModeObject.multilapseSlotActive + ">\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            break;

                        case MotionEvent.ACTION_MOVE:

                            Log.d("1", "ACTION MOVE");

                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

                            // The frame sent here comes from the marker time of the previous move
                            // event, because timeMarkerTime is updated further down in this same
                            // event. The 100 ms sleep runs on the main thread for every move
                            // event.
                            if (ProModeObject.moveWhileDragging) {

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,XMT,2," + (int) (ProModeObject.timeMarkerTime * ProModeObject.fps) + "," + ProModeObject.multilapseSlotActive + ">\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // While timelineDragRight is set, move events leave the marker where
                            // it is. ACTION_UP clears the flag.
                            if (!timelineDragRight) {

                                layoutParams.leftMargin = X - _xDelta;
                                if (layoutParams.leftMargin < 0) {
                                    layoutParams.leftMargin = 0;
                                }
                                // The marker is clamped to the range 0 to (maxGraphTime - 1)
                                // seconds. For example, with maxGraphTime 100 at 36 px per second,
                                // the margin is capped at 3564 px.
                                if (layoutParams.leftMargin / (gapOneSecond * 2.0) > (ProModeObject.maxGraphTime - 1)) {
                                    layoutParams.leftMargin = (int) ((ProModeObject.maxGraphTime - 1) * (gapOneSecond * 2.0));
                                }
                                ProModeObject.timeMakerLocation = layoutParams.leftMargin;
                                // Pixels are converted back to seconds. Outside recording mode the
                                // time is truncated to tenths, so the stored value matches the
                                // label.
                                ProModeObject.timeMarkerTime = ProModeObject.timeMakerLocation / (gapOneSecond * 2.0);
                                if (!ProModeObject.recordingMode) {
                                    ProModeObject.timeMarkerTime = (int)(ProModeObject.timeMarkerTime * 10) / (double)10;
                                    markerTime.setText( String.format("%.1f", ((int)(ProModeObject.timeMarkerTime * 10) / (double)10)));
                                } else {
                                    markerTime.setText(Integer.toString((int)(ProModeObject.timeMarkerTime * ProModeObject.fps)));
                                }
                                view.setLayoutParams(layoutParams);

                            }

                            break;

                        default:

                            break;
                    }

                    // graphMain is invalidated after every event, including ignored action types.
                    graphMain.invalidate();

                    return true;
                }
            });

            markerTime = new TextView(context);
            markerTime.setTextSize(12);

            LinearLayout.LayoutParams mT1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mT1.gravity = Gravity.CENTER;
            markerTime.setLayoutParams(mT1);
            markerTime.setTextColor(Color.WHITE);
            markerTime.setGravity(Gravity.CENTER);

            if (!ProModeObject.recordingMode) {
                markerTime.setText(String.format("%.1f", ((int)(ProModeObject.timeMarkerTime * 10) / (double) 10)));
            } else {
                markerTime.setText(Integer.toString((int)(ProModeObject.timeMarkerTime * ProModeObject.fps)));
            }
            timeLineContainer.addView(markerTime);

            ImageView timeMarker = new ImageView(context);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 25), Utils.pxFromDp(context, 35));
            imgParams.gravity = Gravity.CENTER;
            timeMarker.setLayoutParams(imgParams);
            timeMarker.setImageResource(R.drawable.time_marker);
            timeMarker.setColorFilter(Color.parseColor("#FF2196F3"));
            timeLineContainer.addView(timeMarker);

            LinearLayout timeLine = new LinearLayout(context);

            LinearLayout.LayoutParams lL1 = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 2), LinearLayout.LayoutParams.MATCH_PARENT);
            lL1.leftMargin = 0;
            lL1.topMargin = 0;
            lL1.bottomMargin = 0;
            lL1.rightMargin = 0;
            lL1.gravity = Gravity.CENTER;

            timeLine.setOrientation(LinearLayout.HORIZONTAL);
            timeLine.setLayoutParams(lL1);
            timeLine.setBackgroundColor(Color.parseColor("#FF2196F3"));

            timeLineContainer.addView(timeLine);

            horizontalScrollView.scrollTo((int)(ProModeObject.timeMakerLocation - (width * 80)/100), 0);

            if (graphMain.getChildCount() > 1) {
                graphMain.removeViewAt(1);
            }
            // The old marker is removed above in every case, but a new one is added only when no
            // editing mode is on.
            if (!ProModeObject.editBezierActive & !ProModeObject.editKeyframesActive & !ProModeObject.deleteKeyframesActive) {
                graphMain.addView(timeLineContainer);
            }

            motorControlsContainer.removeAllViews();

            // With motor controls hidden, the container is fixed at 214 dp, and both the motor
            // rows and the spacer are skipped.
            if (ProModeObject.hideMotorControls) {
                motorControlsContainer.setMinimumHeight(Utils.pxFromDp(context, 0));
                hiddenContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, 214)));
                return;
            }

            motorControlsContainer.setMinimumHeight(Utils.pxFromDp(context, 110));
            int counter = 0;

            // Motors are looked up by the keys "1" to "size" as decimal strings. A key missing
            // from that range returns null, and element.getState() then throws.
            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                final MotorObject.Motor element = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                // Only enabled motors that are not a turntable, not astro and not linked by
                // another motor get a row. counter feeds the height at the end.
                if (element.getState() && !element.getTurntableIsActive() && !element.getAstroIsActive() && !element.isLinkedByOther) {
                    counter += 1;
                    LinearLayout newMotor = new LinearLayout(context);
                    LinearLayout.LayoutParams newMotorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, 50));
                    newMotor.setOrientation(LinearLayout.HORIZONTAL);
                    // The row id is the parsed motor id, so getMotorId() must be numeric.
                    newMotor.setId(Integer.parseInt(element.getMotorId()));
                    newMotor.setLayoutParams(newMotorParams);

                    LinearLayout.LayoutParams motorFrameParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 70), LinearLayout.LayoutParams.MATCH_PARENT);
                    motorFrameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

                    TextView motorName = new TextView(context);
                    motorName.setText(element.getName());
                    motorName.setTextSize(14);
                    motorName.setLines(2);
                    motorName.setLayoutParams(motorFrameParams);
                    motorName.setTypeface(null, Typeface.BOLD);
                    motorName.setGravity(Gravity.CENTER_VERTICAL);
                    motorName.setBackgroundResource(R.drawable.button_setting);

                    motorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Choosing OK stores the new colour on the motor, saves through
                            // Homescreen and rebuilds the whole screen. Cancel changes nothing.
                            AmbilWarnaDialog dialog = new AmbilWarnaDialog(context, element.color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                    @Override
                                    public void onOk(AmbilWarnaDialog dialog, int color) {
                                        element.color = color;
                                        Homescreen.saveSharedPrefs();
                                        updateScreen(0);
                                    }

                                    @Override
                                    public void onCancel(AmbilWarnaDialog dialog) {
                                    }
                                });
                                dialog.getDialog().setTitle(R.string.pro_select_motor_color);
                                dialog.show();
                        }
                    });

                    motorName.setTextColor(element.color);

                    newMotor.addView(motorName);

                    LinearLayout keyframeFrame = new LinearLayout(context);
                    keyframeFrame.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams motorActionsFrameParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 60), LinearLayout.LayoutParams.WRAP_CONTENT);
                    motorActionsFrameParams.gravity = Gravity.CENTER_VERTICAL;
                    keyframeFrame.setGravity(Gravity.CENTER_VERTICAL);
                    keyframeFrame.setLayoutParams(motorActionsFrameParams);
                    keyframeFrame.setBackgroundResource(R.drawable.button_setting);

                    keyframeFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Keyframes can be set only while mode_status is 0 and no editing mode
                            // is active.
                            if (ProModeObject.mode_status == 0) {
                                if (ProModeObject.deleteKeyframesActive || ProModeObject.editBezierActive || ProModeObject.editKeyframesActive) {
                                    return;
                                }
                                // The video wait flags and the ready counter are reset before the
                                // keyframe request starts.
                                request_positions_video = true;

                                wait_for_finished_video = false;
                                wait_for_position_video = false;
                                wait_for_start_position_video = false;

                                ProMode.position_ready_count_video = 0;

                                ProModeObject.updateSingleKeyframe = true;

                                progress = new ProgressDialog(context);
                                progress.setTitle(R.string.keyframe_setting);
                                progress.setMessage(context.getResources().getString(R.string.keyframe_wait));
                                // Back cannot close the dialog. The cancel button only dismisses
                                // it and leaves the background work running.
                                progress.setCancelable(false);
                                progress.setButton(ProgressDialog.BUTTON_NEGATIVE,  context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                });

                                progress.show();

                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Insert before the first later keyframe, or overwrite one at the same time
                                        element.keyframeToSet = 0;
                                        int overwrite = 0;

                                        // After this loop, keyframeToSet is the index just past
                                        // the last keyframe that is earlier than the marker. A
                                        // keyframe at exactly the marker time turns this into an
                                        // overwrite of that index instead. With keyframe times 0,
                                        // 10 and 20, a marker at 15 gives index 2 as an insert,
                                        // and a marker at 10 gives index 1 as an overwrite. The
                                        // match uses exact double equality.
                                        for (int i = 0; i < element.keyframesList[ProModeObject.multilapseSlotActive].size(); i++) {

                                            if (ProModeObject.timeMarkerTime > element.keyframesList[ProModeObject.multilapseSlotActive].get(i).time) {
                                                element.keyframeToSet = i + 1;
                                            } else if (ProModeObject.timeMarkerTime == element.keyframesList[ProModeObject.multilapseSlotActive].get(i).time) {
                                                element.keyframeToSet = i;
                                                overwrite = 1;
                                            }
                                        }


                                        // This test uses the list size before any insert. The flag
                                        // is true only when the index lies strictly between 0 and
                                        // size - 1 of that list. With three keyframes, index 1
                                        // gives true and index 2 gives false.
                                        if (element.keyframeToSet > 0 && element.keyframeToSet < element.keyframesList[ProModeObject.multilapseSlotActive].size() - 1) {
                                            element.settingInBetweenKeyframe = true;
                                        } else {
                                            element.settingInBetweenKeyframe = false;
                                        }

                                        if (overwrite == 0) {
                                            // A slot holds at most 20 keyframes per motor.
                                            // Overwriting is still allowed at 20. The toast is
                                            // posted to the main looper because this runnable runs
                                            // on an AsyncTask thread.
                                            if (element.keyframesList[ProModeObject.multilapseSlotActive].size() == 20) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                                    public void run() {
                                                        Toast.makeText(context, R.string.max_20_keyframes, Toast.LENGTH_LONG).show();
                                                    }

                                                });
                                                return;
                                            }

                                            element.keyframesList[ProModeObject.multilapseSlotActive].add(element.keyframeToSet, new MotorObject.BezierKeyframe(ProModeObject.timeMarkerTime, 0.0, ProModeObject.timeMarkerTime, 0.0, ProModeObject.timeMarkerTime, 0.0));
                                            if (element.keyframeToSet > 0) {
                                                // This re-spreads the handles between the previous
                                                // keyframe and the new one by
                                                // defaultBezierControlPointRatio percent of their
                                                // gap. For example, with times 10 and 20 and ratio
                                                // 33, the previous forward handle goes to 13.3 and
                                                // the new backward handle to 16.7.
                                                element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet - 1).controlPointFwX = element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet - 1).time + ((element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).time - element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet - 1).time)) * ProModeObject.defaultBezierControlPointRatio / (double) 100;
                                                element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).controlPointBwX = element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).time - (element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).time - element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet - 1).time) * ProModeObject.defaultBezierControlPointRatio / (double) 100;
                                            }
                                            // The list has already grown by one here, so an index
                                            // below size - 1 means a keyframe follows the new one.
                                            // Its handles are re-spread the same way.
                                            if (element.keyframeToSet < element.keyframesList[ProModeObject.multilapseSlotActive].size() - 1) {
                                                element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).controlPointFwX = element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).time + ((element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet + 1).time - element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).time)) * ProModeObject.defaultBezierControlPointRatio / (double) 100;
                                                element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet + 1).controlPointBwX = element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet + 1).time - (element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet + 1).time - element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).time) * ProModeObject.defaultBezierControlPointRatio / (double) 100;
                                            }

                                            // The receive buffers are emptied before the request
                                            // is written, so whatever arrives next belongs to this
                                            // request.
                                            Bluetooth.data_received = "";
                                            Bluetooth.data_received_final = "";
                                            Bluetooth.data_received_last = "";

                                            // A connected device gets the request after a 300 ms
                                            // pause. In demo mode, or without a connected device,
                                            // the keyframe takes the motor's currentPosition
                                            // locally and is adjusted and backed up at once.
                                            if (!Bluetooth.demo_mode && !noPine2Connected) {

                                                try {
                                                    Thread.sleep(300);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // The second field packs three values into one
                                                    // integer as motor number times 1000, plus keyframe
                                                    // index plus one times 10, plus the multilapse slot.
                                                    // For example, motor 2, keyframeToSet 3 and slot 1
                                                    // give 2000 + 40 + 1 = 2041. Slots run 0 to 9, so
                                                    // the slot always fits in the ones digit.
                                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",XPO,2," + (Integer.parseInt(element.getMotorNumber()) * 1000 + (element.keyframeToSet + 1) * 10 + ProModeObject.multilapseSlotActive) + "," + (int) (ProModeObject.timeMarkerTime * ProModeObject.fps) + ">");
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } else {

                                                element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).position = element.currentPosition;
                                                adjustKeyframes(Integer.parseInt(element.getMotorNumber()), element.keyframeToSet, 10);
                                                backupRestoreKeyframes(true, true);
                                            }
                                        } else {

                                            Bluetooth.data_received = "";
                                            Bluetooth.data_received_final = "";
                                            Bluetooth.data_received_last = "";

                                            if (!Bluetooth.demo_mode && !noPine2Connected) {
                                                try {
                                                    Thread.sleep(300);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // An overwrite sends only the packed keyframe id,
                                                    // built the same way as the XPO id above, with no
                                                    // frame number.
                                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",XOV,1," + (Integer.parseInt(element.getMotorNumber()) * 1000 + (element.keyframeToSet + 1) * 10 + ProModeObject.multilapseSlotActive) + ">");
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {

                                                element.keyframesList[ProModeObject.multilapseSlotActive].get(element.keyframeToSet).position = element.currentPosition;
                                                adjustKeyframes(Integer.parseInt(element.getMotorNumber()), element.keyframeToSet, 10);
                                                backupRestoreKeyframes(true, true);
                                            }
                                        }
                                        // Setting a keyframe always turns off moving the motors
                                        // while dragging the marker, except when the 20-keyframe
                                        // cap returns early.
                                        ProModeObject.moveWhileDragging = false;
                                    }
                                });

                                // In demo mode, or without a connected device, no reply is
                                // awaited. The dialog is closed after 1 s and the whole screen is
                                // rebuilt. The sleep runs on the main thread. Otherwise the dialog
                                // stays open here.
                                if (Bluetooth.demo_mode || noPine2Connected) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                                        public void run() {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            progress.dismiss();
                                            updateScreen(0);
                                        }

                                    });
                                }
                            } else {
                                // Any nonzero mode_status only shows a toast.
                                Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    ImageView img = new ImageView(context);

                    LinearLayout.LayoutParams imgParams2 = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 40), 0, 1.0f);
                    imgParams2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    img.setLayoutParams(imgParams2);

                    img.setPadding(Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 0));
                    img.setColorFilter(Color.parseColor("#FF2196F3"));
                    img.setImageResource(R.drawable.icon_position);

                    keyframeFrame.addView(img);

                    TextView keyframeText = new TextView(context);
                    LinearLayout.LayoutParams motorNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    keyframeText.setLayoutParams(motorNameParams);

                    keyframeText.setText("Keyframe");
                    keyframeText.setTextSize(10);
                    keyframeText.setLines(1);
                    keyframeText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                    keyframeFrame.addView(keyframeText);

                    newMotor.addView(keyframeFrame);

                    LinearLayout advancedFrame = new LinearLayout(context);
                    advancedFrame.setOrientation(LinearLayout.VERTICAL);
                    advancedFrame.setGravity(Gravity.CENTER_VERTICAL);
                    advancedFrame.setLayoutParams(motorActionsFrameParams);
                    advancedFrame.setBackgroundResource(R.drawable.button_setting);

                    advancedFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggling the graph rebuilds the whole screen, so the eye icon and
                            // label follow the new state.
                            if (element.showAdvancedGraph) {
                                element.showAdvancedGraph = false;
                            } else {
                                element.showAdvancedGraph = true;
                            }
                            updateScreen(0);
                        }
                    });

                    ImageView img2 = new ImageView(context);
                    img2.setLayoutParams(imgParams2);
                    img2.setPadding(Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 0));

                    img2.setColorFilter(Color.parseColor("#FF2196F3"));
                    if (element.showAdvancedGraph) {
                        img2.setImageResource(R.drawable.icon_eye);
                        img2.setColorFilter(Color.parseColor("#FF2196F3"));
                    } else {
                        img2.setImageResource(R.drawable.icon_eye_crossed);
                        img2.setColorFilter(Color.parseColor("#FF696969"));
                    }

                    advancedFrame.addView(img2);

                    TextView motorActionsText = new TextView(context);
                    motorActionsText.setLayoutParams(motorNameParams);
                    if (element.showAdvancedGraph) {
                        motorActionsText.setText(R.string.hide_graph);
                    } else {
                        motorActionsText.setText(R.string.show_graph);
                    }
                    motorActionsText.setTextSize(10);
                    motorActionsText.setLines(1);
                    motorActionsText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                    advancedFrame.addView(motorActionsText);

                    newMotor.addView(advancedFrame);

                    final SeekBar seekbar = (SeekBar) context.getLayoutInflater().inflate(R.layout.seekbar, null);
                    LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    seekbar.setLayoutParams(seekbarParams);
                    seekbar.setThumb(context.getResources().getDrawable(R.drawable.custom_thumb));

                    // The slider is disabled while recording settings are being edited.
                    if (!ProModeObject.editRecordingSettingsActive) {
                        seekbar.setEnabled(true);
                    } else {
                        seekbar.setEnabled(false);
                    }

                    // Firmware 45 and above uses a 0 to 1000 slider; older firmware uses 0 to 100.
                    // The centre of either range means stop.
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                        seekbar.setMax(1000);
                        seekbar.setProgress(500);
                    } else {
                        seekbar.setMax(100);
                        seekbar.setProgress(50);
                    }

                    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // Slider movement is ignored unless mode_status is 0.
                            if (ProModeObject.mode_status != 0) {
                                return;
                            }

                            if (!Bluetooth.demo_mode && !noPine2Connected) {
                                try {

                                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {

                                        int slideBarCurve = MotorObject.slideBarCurve + 1;
                                        // The speed curve uses exponent slideBarCurve + 1 on the
                                        // distance from the centre, 500. Math.abs drops the sign,
                                        // and the progress < 500 test puts it back. The result
                                        // spans ±maxSpeedPercent * 100. For example, with exponent
                                        // 2, progress 750 and maxSpeedPercent 80: 250^2 * 80 * 100
                                        // / 500^2 = 2000. Progress 0 gives -8000.
                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MFP,2," + element.getMotorNumber() + "," + Integer.toString((int)((Math.abs(Math.pow((progress - 500), slideBarCurve)) * element.getMaxSpeedPercent() * (progress < 500 ? -100 : 100) / Math.pow(500.0, slideBarCurve)))) + ">\r\n");
                                    } else {
                                        // Older firmware uses a linear scale around centre 50 with
                                        // integer division. For example, progress 75 with
                                        // maxSpeedPercent 80 gives 25 * 80 / 50 = 40.
                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MFP,2," + element.getMotorNumber() + "," + Integer.toString((progress - 50) * element.getMaxSpeedPercent() / 50) + ">\r\n");
                                    }

                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The demo speed is scaled around centre 500. For example,
                                // progress 750 with maxSpeedPercent 80 gives 40.
                                element.demoCurrentSliderSpeed = (progress - 500) * element.getMaxSpeedPercent() / 500;
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                            if (ProModeObject.mode_status != 0) {
                                return;
                            }

                            // data_received is emptied and a 200 ms pause runs before MCI is sent
                            // with slideBarResponse * 10. Demo mode starts the demo timer instead.
                            if (!Bluetooth.demo_mode && !noPine2Connected) {
                                Bluetooth.data_received = "";
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MCI,2," + element.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ProModeObject.startTimerDemo();
                            }
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                            if (ProModeObject.mode_status != 0) {
                                return;
                            }

                            // Snapping back to centre calls onProgressChanged synchronously,
                            // because the listener ignores fromUser. That call sends the centre
                            // value, which is speed 0, before the MEC commands below are written.
                            if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                seekbar.setProgress(500);
                            } else {
                                seekbar.setProgress(50);
                            }

                            Bluetooth.data_received = "";
                            if (!Bluetooth.demo_mode && !noPine2Connected) {

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // MEC is written twice, each preceded by a 200 ms pause.
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MEC,2," + element.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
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
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",MEC,2," + element.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ProModeObject.stopTimerDemo();
                            }

                        }
                    });

                    newMotor.addView(seekbar);

                    motorControlsContainer.addView(newMotor);
                }
            }

            // A 10 dp spacer goes below the last motor row.
            LinearLayout.LayoutParams newMotorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, 10));
            TextView newMotor = new TextView(context);
            newMotor.setLayoutParams(newMotorParams);

            motorControlsContainer.addView(newMotor);

            // Motor rows take at least 110dp, plus 144dp for the buttons
            int buttonHeight = 144;
            // Each row is 50 dp. For example, three rows give 150 + 144 = 294 dp, and one row is
            // raised to 110 + 144 = 254 dp.
            int motorsHeight = counter * 50;
            if (motorsHeight < 110) {
                motorsHeight = 110;
            }
            hiddenContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, motorsHeight + buttonHeight)));
        }
    }

	/**
	 * Does nothing while deleting, Bezier editing or keyframe editing is active. The dialog
	 * appears only when noKeyframesSetCount, as checkKeyframeStatus() leaves it, equals the motor
	 * count.
	 */
	static void moveAllToMarker() {

		if(ProModeObject.deleteKeyframesActive==false&&ProModeObject.editBezierActive==false&&ProModeObject.editKeyframesActive==false) {

            checkKeyframeStatus();

			if(noKeyframesSetCount==MotorObject.MOTORS_MAP.size()){

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(context.getResources().getString(R.string.no_keyframes_set));
				builder.setMessage(context.getResources().getString(R.string.please_set_keyframes_for_feature));
				builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				AlertDialog alert11 = builder.create();
				alert11.show();
				alert11.getWindow().getAttributes();
				// Looked up after show(), when the dialog's message view exists.
				TextView textView = (TextView) alert11.findViewById(android.R.id.message);
				textView.setTextSize(16);
			}else {

                // Posted so the dialog is built on the main thread. TaskStart is started below
                // without waiting for this runnable.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {

                        progress = new ProgressDialog(context);
                        progress.show();
                        progress.getWindow().setBackgroundDrawable(
                                new ColorDrawable(0));
                        progress.setContentView(R.layout.progressdialog);
                        progress.setCancelable(false);
                    }
                });

                // multilapseSlotActive indexes keyframesList from zero, while
                // multilapseOnlyPlaySlot counts from one, so slot 0 becomes 1.
                ProModeObject.multilapseOnlyPlaySlot = ProModeObject.multilapseSlotActive + 1;

                mTask = new TaskStart().execute();
            }
		}
	}

	/**
	 * Recomputes Bezier handles for the active slot. A selected_motor of 0 means all motors, and
	 * range is the number of smoothing passes.
	 */
	static void adjustKeyframes(int selected_motor, int changed_keyframe, int range) {

		// The pass counter does not enter the formula. Each pass reads the next keyframe's handles
		// as the previous pass left them, so extra passes can move the result further.
		for (int curve=1;curve<=range;curve++) {
			int firstMotor = selected_motor;
			int lastMotor = selected_motor;
			int motor_count = MotorObject.MOTORS_MAP.size();
			// Motor 0 means: adjust all motors
			if (firstMotor == 0) {
				firstMotor = 1;
				lastMotor = motor_count;
			}
			for (int i = firstMotor; i <= lastMotor; i++) {
				MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
				for (int to_be_changed_keyframe = 0; to_be_changed_keyframe < motor.keyframesList[ProModeObject.multilapseSlotActive].size(); to_be_changed_keyframe++) {
					// Every keyframe first gets flat handles at its own position. Only interior
					// keyframes that pass the test below get sloped ones, so the first and last
					// keyframes always stay flat.
					motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwY = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position;
					motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointBwY = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position;
					if (ProModeObject.inBetweenKeyframesSooth && (to_be_changed_keyframe == changed_keyframe || motor.settingInBetweenKeyframe == false) && to_be_changed_keyframe > 0 && to_be_changed_keyframe < motor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1) {
						double curve_start_position_x = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position;
						double curve_start_position_y = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe + 1).position;
						double curve_start_position_x_earlier = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe - 1).position;
						double control_point_x = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time;
						double control_point_x_range_later = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe + 1).time;
						double control_point_x_range_earlier = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe - 1).time;
						// Slope between the previous keyframe's forward handle and the next
						// keyframe's backward handle. If both handles share an X, the double
						// division gives Infinity or NaN instead of throwing.
						double range_slope = (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe + 1).controlPointBwY - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe - 1).controlPointFwY) / (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe + 1).controlPointBwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe - 1).controlPointFwX);
						// The handle length is a third of the shorter time gap, mirrored on both
						// sides, so neither handle passes a neighbour. With times 0, 4 and 10 the
						// earlier gap of 4 is used, giving FwX of about 5.33 and BwX of about
						// 2.67.
						if ((control_point_x_range_later - control_point_x) < (control_point_x - control_point_x_range_earlier)) {
							motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX = control_point_x + (control_point_x_range_later - control_point_x) / 3;
							motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time - (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time);
						} else {
							motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX = control_point_x + (control_point_x - control_point_x_range_earlier) / 3;
							motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time - (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).time);
						}
						// FwY lies on the neighbour slope and BwY mirrors it through the position,
						// which keeps the tangent continuous. For example, position 100, slope 5
						// and FwX 1.33 past the keyframe give 106.67 and 93.33.
						motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwY = (curve_start_position_x + (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwX - control_point_x) * range_slope);
						motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointBwY = (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position) - (motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).controlPointFwY - motor.keyframesList[ProModeObject.multilapseSlotActive].get(to_be_changed_keyframe).position);
					}
				}
			}
		}
	}

	static void addKeyframeAll() {

        // Works only when mode_status is 0. Any other value shows the not_while_recording toast.
        if(ProModeObject.mode_status==0) {

            if (ProModeObject.deleteKeyframesActive == false && ProModeObject.editBezierActive == false && ProModeObject.editKeyframesActive == false) {

                request_positions_video = true;
                wait_for_finished_video = false;
                wait_for_position_video = false;
                wait_for_start_position_video = false;
                position_ready_count_video = 0;

                ProModeObject.updateSingleKeyframe = false;

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        progress = new ProgressDialog(context);
                        progress.setTitle(R.string.keyframe_setting);
                        progress.setMessage(context.getResources().getString(R.string.keyframe_wait));
                        progress.setCancelable(false);
                        // Cancel only dismisses the dialog, and the keyframe work already queued
                        // keeps running.
                        progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        progress.show();
                    }
                });

                // AsyncTask.execute(Runnable) uses the shared serial executor, so this work waits
                // behind any other queued AsyncTask work.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Motors are looked up by the keys "1" to size(). A gap in the keys yields
                        // null and then a NullPointerException.
                        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                            MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                            motor.keyframeToSet = 0;
                            boolean keyframeExists = false;
                            for (int k = 0; k < motor.keyframesList[ProModeObject.multilapseSlotActive].size(); k++) {
                                // The first keyframe later than the marker becomes the insertion
                                // index. A keyframe at the marker or up to 0.2 after it is reused
                                // instead. With times 0, 5 and 10, a marker of 4.9 reuses index 1
                                // while 5.1 inserts at index 2, because a keyframe before the
                                // marker never counts as existing.
                                if (ProModeObject.timeMarkerTime > motor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time) {
                                    motor.keyframeToSet = k + 1;
                                } else if (Math.abs(ProModeObject.timeMarkerTime - motor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time) < 0.2) {
                                    motor.keyframeToSet = k;
                                    keyframeExists = true;
                                }
                            }
                            // Decided on the list size before any insert, and read by
                            // adjustKeyframes to choose which keyframes it smooths.
                            if (motor.keyframeToSet > 0 && motor.keyframeToSet < motor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1) {
                                motor.settingInBetweenKeyframe = true;
                            } else {
                                motor.settingInBetweenKeyframe = false;
                            }
                            if (!keyframeExists) {

                                // A motor that already holds 20 keyframes is skipped entirely,
                                // including its command and the moveWhileDragging reset at the end
                                // of the loop.
                                if(motor.keyframesList[ProModeObject.multilapseSlotActive].size()==20){
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ProMode.context, R.string.max_20_keyframes, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    continue;
                                }

                                // Inserted with position 0 and all handles collapsed onto the
                                // marker time. Only the demo or no-Pine2 branch below fills in the
                                // position here.
                                motor.keyframesList[ProModeObject.multilapseSlotActive].add(motor.keyframeToSet, new MotorObject.BezierKeyframe(ProModeObject.timeMarkerTime, 0, ProModeObject.timeMarkerTime, 0, ProModeObject.timeMarkerTime, 0));
                                if (motor.keyframeToSet > 0) {
                                    // Each handle takes defaultBezierControlPointRatio percent of
                                    // its gap. With neighbours at 0 and 6 and a ratio of 33, the
                                    // earlier keyframe's FwX is 1.98 and the new keyframe's BwX is
                                    // 4.02.
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet - 1).controlPointFwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet - 1).time + ((motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time - motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet - 1).time) * ProModeObject.defaultBezierControlPointRatio) / 100;
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time - ((motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time - motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet - 1).time) * ProModeObject.defaultBezierControlPointRatio) / 100;
                                }
                                // Tested on the size after the insert, so this holds only when a
                                // later keyframe exists.
                                if (motor.keyframeToSet < motor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1) {
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).controlPointFwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time + ((motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet + 1).time - motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time) * ProModeObject.defaultBezierControlPointRatio) / 100;
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet + 1).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet + 1).time - ((motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet + 1).time - motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).time) * ProModeObject.defaultBezierControlPointRatio) / 100;
                                }
                                Bluetooth.data_received = "";
                                Bluetooth.data_received_final = "";
                                Bluetooth.data_received_last = "";
                                if (Bluetooth.demo_mode == false && ProMode.noPine2Connected == false) {
                                    try {
                                        // Runs on the AsyncTask executor, not the UI thread, and
                                        // spaces the per-motor writes at least 300 ms apart.
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // The keyframe id packs three values as motorNumber*1000 +
                                        // (keyframeToSet+1)*10 + slot; for example motor 2, index
                                        // 3 and slot 1 give 2041. The last field is the marker in
                                        // frames, so 2.5 s at 25 fps gives 62. The ones digit
                                        // holds the slot, so the id stays unambiguous only for
                                        // slots 0 to 9, and the 20-keyframe cap keeps (index+1)*10
                                        // at 200 or less.
                                        Bluetooth.mDataMDLP.setValue("<".concat(String.valueOf(motor.getBoxNumber())).concat(",XPO,2,").concat(String.valueOf(Integer.parseInt(motor.getMotorNumber()) * 1000 + (motor.keyframeToSet + 1) * 10 + ProModeObject.multilapseSlotActive)).concat(",").concat(String.valueOf((int) (ProModeObject.timeMarkerTime * ProModeObject.fps))).concat(">"));
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Demo mode or no Pine2 connected: take the current position directly
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).position = motor.currentPosition;
                                    // Ten smoothing passes, on this motor only.
                                    adjustKeyframes(i, motor.keyframeToSet, 10);
                                }
                            } else {
                                Bluetooth.data_received = "";
                                Bluetooth.data_received_final = "";
                                Bluetooth.data_received_last = "";
                                if (Bluetooth.demo_mode == false && ProMode.noPine2Connected == false) {
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Uses the same id layout as the insert command but sends
                                        // no frame value; this path runs when the marker hits an
                                        // existing keyframe.
                                        Bluetooth.mDataMDLP.setValue("<".concat(String.valueOf(motor.getBoxNumber())).concat(",XOV,1,").concat(String.valueOf(Integer.parseInt(motor.getMotorNumber()) * 1000 + (motor.keyframeToSet + 1) * 10 + ProModeObject.multilapseSlotActive)).concat(">"));
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Demo mode or no Pine2 connected: take the current position directly
                                    motor.keyframesList[ProModeObject.multilapseSlotActive].get(motor.keyframeToSet).position = motor.currentPosition;
                                    adjustKeyframes(i, motor.keyframeToSet, 10);
                                }
                            }
                            ProModeObject.moveWhileDragging = false;
                        }
                    }
                });

                if (Bluetooth.demo_mode || noPine2Connected) {
                    // Posted after the runnable that creates progress, so on the same main looper
                    // it runs once the dialog exists. Only in this mode does the method dismiss
                    // the dialog and store a snapshot.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            progress.dismiss();
                            updateScreen(0);

                            backupRestoreKeyframes(true, true);
                        }
                    });
                }
            }
        }
        else{
            Toast.makeText(context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
        }
	}

    /**
     * With add=true, stores a deep copy of every motor's active-slot keyframes as a new snapshot
     * and ignores forward. With add=false, steps the snapshot index forward or back and copies
     * that snapshot into the live list.
     */
    static void backupRestoreKeyframes(boolean forward, boolean add){

        if(add){

            for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                ArrayList<MotorObject.BezierKeyframe> keyframeList = new ArrayList<>();

                for(int j=0; j<motor.keyframesList[ProModeObject.multilapseSlotActive].size();j++){
                    double time = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).time;
                    double position = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).position;
                    double controlPointFwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwX;
                    double controlPointFwY = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointFwY;
                    double controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwX;
                    double controlPointBwY = motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).controlPointBwY;
                    keyframeList.add(new MotorObject.BezierKeyframe(time, position, controlPointFwX, controlPointFwY, controlPointBwX, controlPointBwY));
                }

                // A new snapshot first drops every snapshot after the current index. With 5
                // snapshots and index 2, three remain; the append then makes 4 with index 3.
                while(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]<motor.keyframesListBackup[ProModeObject.multilapseSlotActive].size()-1) {
                    motor.keyframesListBackup[ProModeObject.multilapseSlotActive].remove(motor.keyframesListBackup[ProModeObject.multilapseSlotActive].size() - 1);
                }

                motor.keyframesListBackup[ProModeObject.multilapseSlotActive].add(keyframeList);
                motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]++;
            }
        }else{

            if(forward){

                ProModeObject.backupRestoreUsed = true;

                for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]++;
                    if(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]>=motor.keyframesListBackup[ProModeObject.multilapseSlotActive].size()){
                        motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]=motor.keyframesListBackup[ProModeObject.multilapseSlotActive].size()-1;
                    }
                }
            }else{

                ProModeObject.backupRestoreUsed = true;

                for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]--;
                    if(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]<0){
                        motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]=0;
                    }
                }
            }

            // Copies into new BezierKeyframe objects, so later edits to the live list leave the
            // snapshot unchanged. At least one snapshot must exist for the slot, or get throws
            // IndexOutOfBoundsException.
            for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                motor.keyframesList[ProModeObject.multilapseSlotActive].clear();
                for(int j=0; j<motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).size();j++){
                    double time = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).time;
                    double position = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).position;
                    double controlPointFwX = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).controlPointFwX;
                    double controlPointFwY = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).controlPointFwY;
                    double controlPointBwX = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).controlPointBwX;
                    double controlPointBwY = motor.keyframesListBackup[ProModeObject.multilapseSlotActive].get(motor.backupRestoreCurrentIndex[ProModeObject.multilapseSlotActive]).get(j).controlPointBwY;
                    motor.keyframesList[ProModeObject.multilapseSlotActive].add(new MotorObject.BezierKeyframe(time, position, controlPointFwX, controlPointFwY, controlPointBwX, controlPointBwY));
                }
            }
        }
    }

    /* DIALOGS */

    static void showSetTimemarkerDialog() {
        // The dialog opens only while mode_status is 0. Otherwise the call does nothing.
        if (ProModeObject.mode_status != 0) {
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.time_marker));

        LinearLayout layout = new LinearLayout(context);
        final LinearLayout.LayoutParams lparamsFull = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparamsFull.gravity = Gravity.CENTER;

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(lparamsFull);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        final TextView textView1 = new TextView(context);
        textView1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) textView1.getLayoutParams()).topMargin = Utils.pxFromDp(ProMode.context, 20);
        textView1.setTextSize(14);
        textView1.setGravity(Gravity.CENTER);
        if (ProModeObject.recordingMode) {
            textView1.setText(context.getResources().getString(R.string.set_time_marker_to_frame) + ":");
        } else {
            textView1.setText(context.getResources().getString(R.string.set_time_marker_to_time) + " [s]:");
        }
        layout.addView(textView1);

        LinearLayout timeLayout = new LinearLayout(context);
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        timeLayout.setLayoutParams(lparamsFull);
        timeLayout.setGravity(Gravity.CENTER_VERTICAL);

        final NumberPicker n1 = new NumberPicker(context);
        final NumberPicker n2 = new NumberPicker(context);
        final NumberPicker n3 = new NumberPicker(context);
        final NumberPicker n4 = new NumberPicker(context);
        final NumberPicker n5 = new NumberPicker(context);
        final NumberPicker n6 = new NumberPicker(context);

        int pickerWidth = Utils.pxFromDp(ProMode.context, 44);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(pickerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        double time = ProModeObject.timeMarkerTime;

        // in recording mode the marker is shown as a frame number
        if (ProModeObject.recordingMode) {
            // Example: at fps 25, a stored marker of 8 shows as frame 20. The OK handler reverses
            // this with set * 10 / fps.
            time = time / 10.0 * ProModeObject.fps;
        }
        // n1
        n1.setMaxValue(9);
        n1.setMinValue(0);
        n1.setWrapSelectorWheel(false);
        // Each picker holds one decimal digit: n1 to n5 are ten-thousands down to units and n6 is
        // tenths, so 12345.6 shows as 1 2 3 4 5 6. n1 has no % 10, so it only fits values below
        // 100000.
        n1.setValue((int) (time / 10000.0));
        n1.setLayoutParams(lparams);
        timeLayout.addView(n1);
        // n2
        n2.setMaxValue(9);
        n2.setMinValue(0);
        n2.setWrapSelectorWheel(false);
        n2.setValue((int) ((time / 1000.0) % 10));
        n2.setLayoutParams(lparams);
        timeLayout.addView(n2);
        // n3
        n3.setMaxValue(9);
        n3.setMinValue(0);
        n3.setWrapSelectorWheel(false);
        n3.setValue((int) ((time / 100.0) % 10));
        n3.setLayoutParams(lparams);
        timeLayout.addView(n3);
        // n4
        n4.setMaxValue(9);
        n4.setMinValue(0);
        n4.setWrapSelectorWheel(false);
        n4.setValue((int) ((time / 10.0) % 10));
        n4.setLayoutParams(lparams);
        timeLayout.addView(n4);
        // n5
        n5.setMaxValue(9);
        n5.setMinValue(0);
        n5.setWrapSelectorWheel(false);
        n5.setValue((int) ((time / 1.0) % 10));
        n5.setLayoutParams(lparams);
        timeLayout.addView(n5);
        // .
        final TextView textView2 = new TextView(context);
        textView2.setTextSize(20);
        textView2.setGravity(Gravity.CENTER_VERTICAL);
        textView2.setText(".");
        textView2.setPadding(20, 0, 20, 0);
        final LinearLayout.LayoutParams lparamsWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparamsWrap.gravity = Gravity.CENTER_VERTICAL;
        textView2.setLayoutParams(lparamsWrap);
        // In recording mode the decimal point is left out, but n6 is still added and still read as
        // tenths.
        if (!ProModeObject.recordingMode) {
            timeLayout.addView(textView2);
        }
        // n6
        n6.setMaxValue(9);
        n6.setMinValue(0);
        n6.setWrapSelectorWheel(false);
        n6.setValue((int) ((time * 10.0) % 10));
        n6.setLayoutParams(lparams);
        timeLayout.addView(n6);


        layout.addView(timeLayout);
        alertDialogBuilder.setView(layout);

        // setting OK Button
        alertDialogBuilder.setPositiveButton(R.string.set_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        double set = n1.getValue() * 10000 + n2.getValue() * 1000 + n3.getValue() * 100 + n4.getValue() * 10 + n5.getValue() + (n6.getValue()) / 10.0;

                        if (ProModeObject.recordingMode) {
                            set = set * 10.0 / ProModeObject.fps;
                        } else {
                            set = set * 10.0 / 10.0;
                        }
                        if (set > ProModeObject.maxGraphTime) {
                            // Extends the graph to 20 past the marker, rounded up. For example,
                            // 103.2 gives 124.
                            ProModeObject.maxGraphTime = (int) Math.ceil(set) + 20;
                        }
                        ProModeObject.timeMarkerTime = set;
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        ProMode.context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // The marker's x position in pixels is time × gapOneSecond × 2.
                        ProModeObject.timeMakerLocation = (int) (ProModeObject.timeMarkerTime * gapOneSecond * 2);
                        ProMode.updateScreen(0);
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // Posted to the main looper so the scroll runs after this click handler
                        // and updateScreen have finished.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // center the time marker on screen
                                ProMode.horizontalScrollView.scrollTo((int) (ProModeObject.timeMakerLocation - (width / 2.0f)), 0);
                            }
                        });

                    }
                });
        //Setting Cancel Button
        alertDialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Making Alert Dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Get maximum keyframe time and derive frame count, minimum motor time and interval from it
     */
    public static void getMaxMotorTime() {
        ProModeObject.maxKeyframeTime = 0;
        int numMaxFrame = 0;

        // Motors are looked up by the keys "1" to size. A missing key returns null and fails here.
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
            MotorObject.Motor curMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            for (int k = 0; k < curMotor.keyframesList[ProModeObject.multilapseSlotActive].size(); k++) {

                // The frame count is the largest keyframe time times fps, truncated toward zero.
                if (curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time * ProModeObject.fps > numMaxFrame) {
                    numMaxFrame = (int) (curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time * ProModeObject.fps);
                }

                if (curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time > ProModeObject.maxKeyframeTime) {
                    ProModeObject.maxKeyframeTime = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time;
                }
            }

        }

        int resolution = 50;
        // Each segment is sampled every 1/50 of the longest keyframe time, in ms. For example, a
        // time of 10 gives a step of 200 ms.
        double step = ProModeObject.maxKeyframeTime * 1000 / (double) resolution;

        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
            MotorObject.Motor curMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));

            // A motor needs two keyframes to form a segment. With fewer, it does not affect
            // t_motor.
            if (curMotor.keyframesList[ProModeObject.multilapseSlotActive].size() > 1) {

                // If every sampled slope is zero, maxTime stays 0 and segment 0 is used.
                double maxSpeed = 0;
                double maxTime = 0;
                int maxSpeedIndex = 0;

                for (int k = 0; k < curMotor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1; k++) {

                    double start = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time;
                    double end = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).time;
                    double range = (end - start);

                    // sample the segment to find the time of the highest slope
                    for (int z = 0; z <= range * 1000; z = z + Math.max(1, (int) step)) {
                        double time = z / 1000.0 + curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time;

                        double curSpeed = ProModeCanvasVelocity.getSlopeAtTime(time,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).time,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).position,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointFwX,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k).controlPointFwY,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).controlPointBwX,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).controlPointBwY,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).time,
                                curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(k + 1).position);

                        // The absolute value is used so that moves in either direction count.
                        if (Math.abs(curSpeed) > maxSpeed) {
                            maxSpeed = Math.abs(curSpeed);
                            maxTime = time;
                            maxSpeedIndex = k;
                        }

                    }
                }
                Log.d("1", "Max Speed at: " + maxTime);

                double positionA = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex).time;
                double positionB = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex).position;
                double positionC = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex).controlPointFwX;
                double positionD = curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex).controlPointFwY;

                double positionWgACurrent = ProModeCanvasVelocity.getPositionAtTime(maxTime, positionA, positionB, positionC, positionD,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).controlPointBwX,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).controlPointBwY,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).time,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).position);

                // Position one frame before the fastest sample, so positionOffset is how far the
                // motor moves between two consecutive frames at its steepest point.
                double positionWgACurrentPrev = ProModeCanvasVelocity.getPositionAtTime(((int) (maxTime * ProModeObject.fps) - 1) / ProModeObject.fps, positionA, positionB, positionC, positionD,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).controlPointBwX,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).controlPointBwY,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).time,
                        curMotor.keyframesList[ProModeObject.multilapseSlotActive].get(maxSpeedIndex + 1).position);

                double positionOffset = Math.abs(positionWgACurrent - positionWgACurrentPrev);
                Log.d("1", "Max Step: " + step);

                double maxAllowedPositionOffset = 40;
                Log.d("1", "Max Speed: " + MotorObject.getMaxMotorSpeed(curMotor) * 0.5);
                Log.d("1", "Current Speed: " + ProModeCanvasVelocity.getMaxMotorSpeed(positionOffset, ProModeObject.t_motor / 10.0, (int) maxAllowedPositionOffset));
                // Uses half of the motor's maximum speed. The result is multiplied by 10 because
                // the t_ values are in tenths of a second, as t_motor / 10.0 above shows.
                ProModeObject.t_motor_min = (int) (ProModeCanvasVelocity.getMaxMoveTime(positionOffset, (MotorObject.getMaxMotorSpeed(curMotor) * 0.5), (int) maxAllowedPositionOffset) * 10);
                // t_motor_min is overwritten for each motor, but t_motor only ever grows, so after
                // the loop t_motor covers the slowest-limited motor.
                if (ProModeObject.t_motor_min > ProModeObject.t_motor) {
                    ProModeObject.t_motor = ProModeObject.t_motor_min;
                }
            }
        }

        if (ProModeObject.multilapseActive) {
            // Multilapse assumes 10 slots, so every keyframesList must have at least 10 entries.
            boolean slotActive[] = new boolean[10];
            int slotsActive = 0;
            for (int i = 0; i < 10; i++) {
                for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
                    MotorObject.Motor curMotor = MotorObject.MOTORS_MAP.get(Integer.toString(m));
                    // A slot counts as active when any motor has two or more keyframes in it. The
                    // break ensures each slot is counted only once.
                    if (curMotor.keyframesList[i].size() >= 2) {
                        slotActive[i] = true;
                        slotsActive++;
                        break;
                    }
                }
            }
            if (slotsActive > 1) {
                // The result is in seconds and is stored in tenths.
                double minSlotInterval = calculateMultilapseMinInterval();
                ProModeObject.t_min_interval = (int) (minSlotInterval * 10);
            } else {
                ProModeObject.t_min_interval = ProModeObject.t_focus + ProModeObject.t_shutter + ProModeObject.t_delay + ProModeObject.t_motor + ProModeObject.t_static;
            }
        } else {
            // Without multilapse, t_static is not part of the minimum interval.
            ProModeObject.t_min_interval = ProModeObject.t_focus + ProModeObject.t_shutter + ProModeObject.t_delay + ProModeObject.t_motor;
        }

        // The interval is never below the minimum, so t_buffer is never negative.
        if (ProModeObject.t_min_interval > ProModeObject.t_interval) {
            ProModeObject.t_interval = ProModeObject.t_min_interval;
        }
        ProModeObject.t_buffer = ProModeObject.t_interval - ProModeObject.t_min_interval;
        ProModeObject.num_frames = numMaxFrame;
        ProModeObject.t_length = ProModeObject.num_frames / ProModeObject.fps;
        // The result is in seconds. For example, t_interval 20 (2.0 s) over 250 frames gives 500.
        ProModeObject.t_recording = (ProModeObject.t_interval / 10.0) * ProModeObject.num_frames;

    }

	void showIntervalDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Back and outside taps cannot close the dialog, so edits, which go straight into
		// ProModeObject, are always either kept by Set or rolled back by Cancel.
		builder.setCancelable(false);
		builder.setTitle(R.string.interval_times_s);

		inflater = context.getLayoutInflater();
		dialogView = inflater.inflate(R.layout.interval_times_pro_layout, null);
		// Keeps the soft keyboard from opening over the dialog when it first shows; it still opens
		// when a field is tapped.
		context.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		builder.setView(dialogView);

		getMaxMotorTime();

		TableRow trFocus = (TableRow) dialogView.findViewById(R.id.focus);
		TableRow trMovement = (TableRow) dialogView.findViewById(R.id.movement);
		TableRow trStandstill = (TableRow) dialogView
				.findViewById(R.id.standstill);
		TextView textExposure = (TextView) dialogView
				.findViewById(R.id.text_exposure);
		ImageView imgFocusDown = (ImageView) dialogView
				.findViewById(R.id.focusDown);
		ImageView imgFocusUp = (ImageView) dialogView.findViewById(R.id.focusUp);
		ImageView imgShutterDown = (ImageView) dialogView
				.findViewById(R.id.shutterDown);
		ImageView imgShutterUp = (ImageView) dialogView
				.findViewById(R.id.shutterUp);
		ImageView imgIntervalDown = (ImageView) dialogView
				.findViewById(R.id.intervalDown);
		ImageView imgIntervalUp = (ImageView) dialogView
				.findViewById(R.id.intervalUp);
		ImageView imgDelayDown = (ImageView) dialogView
				.findViewById(R.id.delayDown);
		ImageView imgDelayUp = (ImageView) dialogView.findViewById(R.id.delayUp);
		ImageView staticDown = (ImageView) dialogView.findViewById(R.id.staticDown);
		ImageView staticUp = (ImageView) dialogView.findViewById(R.id.staticUp);

		ImageView imgMotorDown = (ImageView) dialogView.findViewById(R.id.motorDown);
		ImageView imgMotorUp = (ImageView) dialogView.findViewById(R.id.motorUp);
		
		Button btnMinInterval = (Button) dialogView.findViewById(R.id.buttonMinInterval);

		focusText = (EditText) dialogView.findViewById(R.id.txt_focus);
		shutterText = (EditText) dialogView.findViewById(R.id.txt_shutter);
		delayText = (EditText) dialogView.findViewById(R.id.txt_delay);
		staticText = (EditText) dialogView.findViewById(R.id.txt_static);
		excessText = (EditText) dialogView.findViewById(R.id.txt_excess);
		motorText = (EditText) dialogView.findViewById(R.id.txt_motor);
		intervalText = (EditText) dialogView.findViewById(R.id.txt_intervaltime);

		// The focus row is always hidden; multilapse shows the standstill row in place of the
		// movement row.
		trFocus.setVisibility(View.GONE);
		if (ProModeObject.multilapseActive) {
			trStandstill.setVisibility(View.VISIBLE);
			trMovement.setVisibility(View.GONE);
		} else {
			trStandstill.setVisibility(View.GONE);
			trMovement.setVisibility(View.VISIBLE);
		}
		textExposure.setText(R.string.camera_text);

		// Fields hold tenths of a second and show seconds with one decimal, e.g. t_shutter 25
		// shows as 2.5. The default locale may print a comma, which the editor listeners turn back
		// into a dot before parsing.
		if (!ProModeObject.slave_status) {
			focusText.setText(String.format("%.1f", (ProModeObject.t_focus / 10.0)));
			shutterText.setText(String.format("%.1f", (ProModeObject.t_shutter / 10.0)));
			staticText.setText(String.format("%.1f", (ProModeObject.t_static / 10.0)));
			delayText.setText(String.format("%.1f", (ProModeObject.t_delay / 10.0)));
			excessText.setText(String.format("%.1f", (ProModeObject.t_buffer / 10.0)));
			motorText.setText(String.format("%.1f", (ProModeObject.t_motor / 10.0)));
			
			intervalText.setText(String.format("%.1f",
					(ProModeObject.t_interval / 10.0)));

		} else {
			focusText.setText("-");
			shutterText.setText("-");
			delayText.setText(String.format("%.1f", (ProModeObject.t_delay / 10.0)));
			motorText.setText(String.format("%.1f", (ProModeObject.t_motor / 10.0)));
			staticText.setText("-");
			excessText.setText("-");

			intervalText.setText("-");

			focusText.setEnabled(false);
			shutterText.setEnabled(false);
			intervalText.setEnabled(false);
			imgFocusDown.setColorFilter(Color.parseColor("#FF343434"));
			imgFocusUp.setColorFilter(Color.parseColor("#FF343434"));
			imgShutterDown.setColorFilter(Color.parseColor("#FF343434"));
			imgShutterUp.setColorFilter(Color.parseColor("#FF343434"));
			staticDown.setColorFilter(Color.parseColor("#FF343434"));
			staticUp.setColorFilter(Color.parseColor("#FF343434"));
			imgIntervalDown.setColorFilter(Color.parseColor("#FF343434"));
			imgIntervalUp.setColorFilter(Color.parseColor("#FF343434"));
			
			imgFocusDown.setEnabled(false);
			imgFocusUp.setEnabled(false);
			imgShutterDown.setEnabled(false);
			imgShutterUp.setEnabled(false);
			staticDown.setEnabled(false);
			staticUp.setEnabled(false);
			imgIntervalDown.setEnabled(false);
			imgIntervalUp.setEnabled(false);
		}

		btnMinInterval.setOnClickListener(new View.OnClickListener() {
			// Recalculating first makes t_min_interval current before it is copied. Zeroing the
			// buffer then makes the interval exactly the minimum, and the second call refreshes
			// the fields with those values.
			public void onClick(View v) {
				calculateMinIntervalAndUpdate();
				ProModeObject.t_interval = ProModeObject.t_min_interval;
				ProModeObject.t_buffer = 0;
				calculateMinIntervalAndUpdate();
			}
		});

		// Snapshot of all values as the dialog opens; Cancel writes these back, because every
		// arrow and edit changes ProModeObject at once.
		final int tempFocus = ProModeObject.t_focus;
		final int tempShutter = ProModeObject.t_shutter;
		final int tempDelay = ProModeObject.t_delay;
		final int tempStatic = ProModeObject.t_static;
		final int tempExcess = ProModeObject.t_buffer;
		final int tempInterval = ProModeObject.t_interval;
		final int tempMotor = ProModeObject.t_motor;
		final boolean tempSlave = ProModeObject.slave_status;

		imgFocusDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_focus--;
				calculateMinIntervalAndUpdate();
			}
		});
		// Returning false means the view still fires its click on release, so a long press ends
		// with one more single step.
		imgFocusDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		// Returning false leaves the event to the view, which needs it to detect clicks and long
		// clicks at all.
		imgFocusDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		imgFocusUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_focus++;
				calculateMinIntervalAndUpdate();
			}
		});
		imgFocusUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgFocusUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		focusText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's Done action commits a typed value; leaving the field
						// without Done changes nothing.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								// Seconds are scaled to tenths and truncated, e.g. "2,57" becomes
								// 2.57 and is stored as 25. An empty or non-numeric entry throws,
								// leaves the old value and shows a toast. Negative numbers pass
								// through, and values beyond int range saturate at the int limits.
								ProModeObject.t_focus = (int) (Double.parseDouble(v.getText()
										.toString().replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});

		imgShutterDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_shutter--;
				calculateMinIntervalAndUpdate();
			}
		});
		imgShutterDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgShutterDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		imgShutterUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_shutter++;
				calculateMinIntervalAndUpdate();
			}
		});

		imgShutterUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgShutterUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		shutterText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								ProModeObject.t_shutter = (int) (Double.parseDouble(v
										.getText().toString()
										.replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});

		imgDelayDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_delay--;
				calculateMinIntervalAndUpdate();
			}
		});
		imgDelayDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgDelayDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		imgDelayUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_delay++;
				calculateMinIntervalAndUpdate();
			}
		});
		imgDelayUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgDelayUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		delayText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								ProModeObject.t_delay = (int) (Double.parseDouble(v.getText()
										.toString().replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});
		
		// MOTOR
				imgMotorDown.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProModeObject.t_motor--;
						calculateMinIntervalAndUpdate();
					}
				});
				imgMotorDown.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						mAutoDecrement = true;
						repeatUpdateHandler.post(new RptUpdater(v));
						return false;
					}
				});

				imgMotorDown.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if ((event.getAction() == MotionEvent.ACTION_UP || event
								.getAction() == MotionEvent.ACTION_CANCEL)
								&& mAutoDecrement) {
							mAutoDecrement = false;
						}
						return false;
					}
				});

				imgMotorUp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProModeObject.t_motor++;
						calculateMinIntervalAndUpdate();
					}
				});

				imgMotorUp.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						mAutoIncrement = true;
						repeatUpdateHandler.post(new RptUpdater(v));
						return false;
					}
				});

				imgMotorUp.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if ((event.getAction() == MotionEvent.ACTION_UP || event
								.getAction() == MotionEvent.ACTION_CANCEL)
								&& mAutoIncrement) {
							mAutoIncrement = false;
						}
						return false;
					}
				});

				motorText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							public boolean onEditorAction(TextView v, int actionId,
									KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									try {
										ProModeObject.t_motor = (int) (Double.parseDouble(v.getText()
												.toString().replaceAll(",", ".")) * 10.0);
										calculateMinIntervalAndUpdate();
									} catch (Exception e) {
										Toast.makeText(context, R.string.enter_a_number,
												Toast.LENGTH_LONG).show();
									}
								}
								return false;
							}
						});

		staticDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_static--;
				calculateMinIntervalAndUpdate();
			}
		});
		staticDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		staticDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		staticUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_static++;
				calculateMinIntervalAndUpdate();
			}
		});
		staticUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		staticUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		staticText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								ProModeObject.t_static = (int) (Double.parseDouble(v.getText()
										.toString().replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});

		imgIntervalDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A single tap never takes the interval below t_min_interval. Long-press repeats
				// go through decrement(v), and typed values are stored as parsed.
				if (ProModeObject.t_interval > ProModeObject.t_min_interval) {
					ProModeObject.t_interval--;
					calculateMinIntervalAndUpdate();
				}
			}
		});

		imgIntervalDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgIntervalDown.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoDecrement) {
					mAutoDecrement = false;
				}
				return false;
			}
		});

		imgIntervalUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProModeObject.t_interval++;
				calculateMinIntervalAndUpdate();
			}
		});
		imgIntervalUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RptUpdater(v));
				return false;
			}
		});

		imgIntervalUp.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_UP || event
						.getAction() == MotionEvent.ACTION_CANCEL)
						&& mAutoIncrement) {
					mAutoIncrement = false;
				}
				return false;
			}
		});

		intervalText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							try {
								ProModeObject.t_interval = (int) (Double.parseDouble(v
										.getText().toString()
										.replaceAll(",", ".")) * 10.0);
								calculateMinIntervalAndUpdate();
							} catch (Exception e) {
								Toast.makeText(context, R.string.enter_a_number,
										Toast.LENGTH_LONG).show();
							}
						}
						return false;
					}
				});

		builder.setPositiveButton(R.string.set_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int arg1) {
						// The recording time in seconds is the interval in seconds times the frame
						// count, e.g. t_interval 25 with 100 frames gives 2.5 × 100 = 250.0.
						ProModeObject.t_recording = ProModeObject.t_interval / 10.0 * ProModeObject.num_frames;
						saveSharedPrefs();

						updateScreen(0);
					}
				});

		builder.setNegativeButton(R.string.cancel_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int arg1) {
						// Restores the snapshot taken when this dialog opened, including
						// slave_status.
						ProModeObject.t_focus = tempFocus;
						ProModeObject.t_shutter = tempShutter;
						ProModeObject.t_delay = tempDelay;
						ProModeObject.t_static = tempStatic;
						ProModeObject.t_buffer = tempExcess;
						ProModeObject.t_interval = tempInterval;
						ProModeObject.t_motor = tempMotor;
						ProModeObject.slave_status = tempSlave;
						updateScreen(0);
					}
				});

		// The neutral button switches between slave and regular mode and then clicks
		// recordingSettings1Button. Its label shows the mode it switches to, not the current one.
		if (ProModeObject.slave_status) {
			builder.setNeutralButton(R.string.regular_mode,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int arg1) {
							// The flag must change before performClick, because the click handler
							// runs immediately and reads the new mode.
							ProModeObject.slave_status = false;
							recordingSettings1Button.performClick();
						}
					});
		} else {
			builder.setNeutralButton(R.string.slave_mode,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int arg1) {
							ProModeObject.slave_status = true;
							d.dismiss();
							recordingSettings1Button.performClick();
						}
					});
		}

		AlertDialog ad = builder.create();
		ad.show();

	}

    /**
     * Recomputes the shared check flags from scratch on every call, so the results always reflect
     * only the active multilapse slot. Flags are reset first because the loop only ever clears
     * them.
     */
    static void checkKeyframeStatus(){
        keyframesCheckOk = true;
        motorSpeedCheckOk = true;
        noKeyframesSetCount = 0;
        // Motors are looked up by the string keys "1" to size(), so the map must hold consecutive
        // keys starting at "1". A gap in the keys makes get() return null here.
        for(int i=1; i<= MotorObject.MOTORS_MAP.size(); i++){
            MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
            motor.proModeSpeedLimitReached = false;
            // A motor with no keyframes is only counted, not flagged as a fault, so callers can
            // tell "motor unused" apart from "motor misconfigured".
            if(motor.keyframesList[ProModeObject.multilapseSlotActive].size() == 0){
                noKeyframesSetCount++;
            }
            // Exactly one keyframe cannot describe a move, so it fails the check. Zero or two or
            // more keyframes pass.
            if(motor.keyframesList[ProModeObject.multilapseSlotActive].size() == 1){
                keyframesCheckOk = false;
                motor.proModeKeyframeNumberFault = true;
            }else{
                motor.proModeKeyframeNumberFault = false;
            }
            // In recording mode, speed-limit hits on keyframes are ignored and the motor flag is
            // forced off, so only keyframe count can fail the check there.
            if(!ProModeObject.recordingMode){
                for(int j =0;j<motor.keyframesList[ProModeObject.multilapseSlotActive].size();j++){
                    if(motor.keyframesList[ProModeObject.multilapseSlotActive].get(j).speedLimitReached) {
                        motor.proModeSpeedLimitReached = true;
                        motorSpeedCheckOk = false;
                    }
                }
            }else{
                motor.proModeSpeedLimitReached = false;
            }
        }
    }

	/**
	 * Shows a modal picker for the frame rate as four digits, tens.ones.tenths hundredths, so the
	 * range is 0.00 to 99.99. Cancelling leaves fps unchanged.
	 */
	static void showFrameRateDialog(){
		AlertDialog.Builder framesPerSecondPopUp = new AlertDialog.Builder(context);
		// Not cancelable, so back or an outside tap cannot dismiss it; the user must press Set or
		// Cancel.
		framesPerSecondPopUp.setCancelable(false);
        framesPerSecondPopUp.setTitle(R.string.frames_per_second);
		LinearLayout mainView = new LinearLayout(context);
		LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mainRowParams.gravity = Gravity.CENTER;
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(mainRowParams);
		mainView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(mainRowParams);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker1 = new NumberPicker(context);
		final NumberPicker nomPicker2 = new NumberPicker(context);
		final NumberPicker nomPicker3 = new NumberPicker(context);
		final NumberPicker nomPicker4 = new NumberPicker(context);

        //Adding Items to number pickers
			// Item is tens of frames per second
			nomPicker1.setMaxValue(9);
			nomPicker1.setMinValue(0);
			// Splits the current fps into digits, e.g. 25.5 gives 2, 5, 5 and 0. The casts
			// truncate, so any digit past hundredths is dropped.
			nomPicker1.setValue((int)(ProModeObject.fps / 10.0));
			nomPicker1.setWeightSum(1f);
			nomPicker1.setScaleX(0.9f);
			nomPicker1.setScaleY(0.9f);
			row1.addView(nomPicker1);
			//Item ones of frames per second
			nomPicker2.setMaxValue(9);
			nomPicker2.setMinValue(0);
			nomPicker2.setValue((int)(ProModeObject.fps % 10.0));
			nomPicker2.setWeightSum(1f);
			nomPicker2.setScaleX(0.9f);
			nomPicker2.setScaleY(0.9f);
			row1.addView(nomPicker2);
		//Add separator
		TextView twoPointsView = new TextView(context);
		twoPointsView.setTextSize(20);
		twoPointsView.setGravity(Gravity.CENTER_VERTICAL);
		twoPointsView.setText(".");
		twoPointsView.setPadding(20, 0,20,0);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		twoPointsView.setLayoutParams(p);
		row1.addView(twoPointsView);
			//Item tenths of frames per second
			nomPicker3.setMaxValue(9);
			nomPicker3.setMinValue(0);
			nomPicker3.setValue((int)(ProModeObject.fps*10.0 % 10.0));
			nomPicker3.setWeightSum(1f);
			nomPicker3.setScaleX(0.9f);
			nomPicker3.setScaleY(0.9f);
			row1.addView(nomPicker3);
			//Item hundredths of frames per second
			nomPicker4.setMaxValue(9);
			nomPicker4.setMinValue(0);
			nomPicker4.setValue((int)(ProModeObject.fps*100.0 % 10.0));
			nomPicker4.setWeightSum(1f);
			nomPicker4.setScaleX(0.9f);
			nomPicker4.setScaleY(0.9f);
			row1.addView(nomPicker4);

		mainView.addView(row1);

        //Adding Items to dialog box
		framesPerSecondPopUp.setView(mainView);

        //Buttons and actions for the dialog box
		framesPerSecondPopUp.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

                // Rebuilds fps from the four digits, e.g. 2, 5, 5, 0 gives 25.5.
                ProModeObject.fps = 10 * (nomPicker1.getValue()) + (nomPicker2.getValue()) + 0.1 * (nomPicker3.getValue()) + 0.01 * (nomPicker4.getValue());
				try {
					// The frame rate goes to the device as an integer in hundredths, e.g. 25.5 is
					// sent as "<0,XFR,1,2550>".
					Bluetooth.mDataMDLP.setValue("<0,XFR,1," + (int)(ProModeObject.fps * 100.0) + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				saveSharedPrefs();
                updateScreen(0);
			}
		});
		framesPerSecondPopUp.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		framesPerSecondPopUp.create().show();
	}

	/**
	 * Shows a modal picker for the total number of pictures as six digits, 0 to 999999, and keeps
	 * the recording time and keyframes consistent with it.
	 */
	void showFramesDialog(){
		AlertDialog.Builder framesTotalPopUp = new AlertDialog.Builder(context);
		framesTotalPopUp.setCancelable(false);
        framesTotalPopUp.setTitle(R.string.pictures_text);
		LinearLayout mainView = new LinearLayout(context);
		LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mainRowParams.gravity = Gravity.CENTER;
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(mainRowParams);
		mainView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(mainRowParams);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker1 = new NumberPicker(context);
		final NumberPicker nomPicker2 = new NumberPicker(context);
		final NumberPicker nomPicker3 = new NumberPicker(context);
		final NumberPicker nomPicker4 = new NumberPicker(context);
		final NumberPicker nomPicker5 = new NumberPicker(context);
		final NumberPicker nomPicker6 = new NumberPicker(context);

        //Adding Items to number pickers
        LinearLayout.LayoutParams npParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context,44), LinearLayout.LayoutParams.WRAP_CONTENT);
        //Item is Hundreds of Thousands of Frames
        nomPicker1.setMaxValue(9);
        nomPicker1.setMinValue(0);
        // Splits the frame count into decimal digits, e.g. 1500 gives 0, 0, 1, 5, 0, 0.
        nomPicker1.setValue(ProModeObject.num_frames /100000);
        nomPicker1.setScaleX(0.9f);
        nomPicker1.setScaleY(0.9f);
        nomPicker1.setLayoutParams(npParams);
        row1.addView(nomPicker1);
		//Item tens of Thousands of Frames
		nomPicker2.setMaxValue(9);
		nomPicker2.setMinValue(0);
		nomPicker2.setValue(ProModeObject.num_frames / 10000 % 10);
		nomPicker2.setScaleX(0.9f);
		nomPicker2.setScaleY(0.9f);
		nomPicker2.setLayoutParams(npParams);
		row1.addView(nomPicker2);
		//Item Thousands of Frames
		nomPicker3.setMaxValue(9);
		nomPicker3.setMinValue(0);
		nomPicker3.setValue(ProModeObject.num_frames / 1000 % 10);
		nomPicker3.setScaleX(0.9f);
		nomPicker3.setScaleY(0.9f);
		nomPicker3.setLayoutParams(npParams);
		row1.addView(nomPicker3);
		//Item hundreds of frames
		nomPicker4.setMaxValue(9);
		nomPicker4.setMinValue(0);
		nomPicker4.setValue(ProModeObject.num_frames / 100 % 10);
		nomPicker4.setScaleX(0.9f);
		nomPicker4.setScaleY(0.9f);
		nomPicker4.setLayoutParams(npParams);
		row1.addView(nomPicker4);
		//Item tens of frames
		nomPicker5.setMaxValue(9);
		nomPicker5.setMinValue(0);
		nomPicker5.setValue(ProModeObject.num_frames / 10 % 10);
		nomPicker5.setScaleX(0.9f);
		nomPicker5.setScaleY(0.9f);
		nomPicker5.setLayoutParams(npParams);
		row1.addView(nomPicker5);
		//Item is ones of frames
		nomPicker6.setMaxValue(9);
		nomPicker6.setMinValue(0);
		nomPicker6.setValue(ProModeObject.num_frames % 10);
		nomPicker6.setScaleX(0.9f);
		nomPicker6.setScaleY(0.9f);
		nomPicker6.setLayoutParams(npParams);
		row1.addView(nomPicker6);

		mainView.addView(row1);

        //Adding Items to dialog box
		framesTotalPopUp.setView(mainView);

        //Buttons and actions for the dialog box
		framesTotalPopUp.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int setFrames = (100000*(nomPicker1.getValue()))+(10000*(nomPicker2.getValue()))+(1000*(nomPicker3.getValue()))+(100*(nomPicker4.getValue()))+(10*(nomPicker5.getValue()))+(1*(nomPicker6.getValue()));
				// Fewer than two pictures is rejected: nothing is stored and the click on
				// recordingSettings3Button is fired again.
				if(setFrames < 2){
					Toast.makeText(context, R.string.keyframe_pictures_greater_zero, Toast.LENGTH_LONG).show();
					recordingSettings3Button.performClick();
				}else{
					ProModeObject.num_frames = setFrames;
					// t_interval is held in tenths of a second, e.g. 300 pictures at t_interval 50
					// (5.0 s) give a recording time of 1500 s.
					ProModeObject.t_recording = ProModeObject.num_frames * (ProModeObject.t_interval / 10.0);
					// Keyframes are rescaled to the new video length in seconds, e.g. 300 pictures
					// at 25 fps give 12.0 s.
					adjustKeyframeLinear(ProModeObject.num_frames / ProModeObject.fps);
					saveSharedPrefs();
                    updateScreen(0);
				}
			}
		});
		framesTotalPopUp.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		framesTotalPopUp.create().show();
	}

	/**
	 * Shows a modal h:m:s picker for the recording time, up to 99:59:59, and lets the user choose
	 * whether the picture count or the interval absorbs the change.
	 */
	void showRecordingDialog(){
		AlertDialog.Builder recordingTimePopUp = new AlertDialog.Builder(context);
		recordingTimePopUp.setCancelable(false);
        recordingTimePopUp.setTitle(R.string.recording_time);
		LinearLayout mainView = new LinearLayout(context);
		LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mainRowParams.gravity = Gravity.CENTER;
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(mainRowParams);
		mainView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(mainRowParams);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker1 = new NumberPicker(context);
		final NumberPicker nomPicker2 = new NumberPicker(context);
		final NumberPicker nomPicker3 = new NumberPicker(context);
		final NumberPicker nomPicker4 = new NumberPicker(context);
		final NumberPicker nomPicker5 = new NumberPicker(context);
		final NumberPicker nomPicker6 = new NumberPicker(context);

        //Adding Items to number pickers
		int rh = (int) (ProModeObject.t_recording / 3600);
		int rm = (int)((ProModeObject.t_recording % 3600) / 60);
		int rs = (int)(ProModeObject.t_recording % 60);
        LinearLayout.LayoutParams npParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context,44), LinearLayout.LayoutParams.WRAP_CONTENT);
		//Item tens of hours
		nomPicker1.setMaxValue(9);
		nomPicker1.setMinValue(0);
		nomPicker1.setValue(rh/10);
		nomPicker1.setScaleX(0.9f);
		nomPicker1.setScaleY(0.9f);
		nomPicker1.setLayoutParams(npParams);
		row1.addView(nomPicker1);
		//Item hours
		nomPicker2.setMaxValue(9);
		nomPicker2.setMinValue(0);
		nomPicker2.setValue(rh%10);
		nomPicker2.setScaleX(0.9f);
		nomPicker2.setScaleY(0.9f);
		nomPicker2.setLayoutParams(npParams);
		row1.addView(nomPicker2);
		//Add separator
		TextView twoPointsView = new TextView(context);
		twoPointsView.setTextSize(20);
		twoPointsView.setGravity(Gravity.CENTER_VERTICAL);
		twoPointsView.setText(":");
		twoPointsView.setPadding(5, 0,5,0);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		twoPointsView.setLayoutParams(p);
		row1.addView(twoPointsView);
		//Item Tens of Minutes
		nomPicker3.setMaxValue(5);
		nomPicker3.setMinValue(0);
		nomPicker3.setValue(rm/10);
		nomPicker3.setScaleX(0.9f);
		nomPicker3.setScaleY(0.9f);
		nomPicker3.setLayoutParams(npParams);
		row1.addView(nomPicker3);
		//Item ones of minutes
		nomPicker4.setMaxValue(9);
		nomPicker4.setMinValue(0);
		nomPicker4.setValue(rm%10);
		nomPicker4.setScaleX(0.9f);
		nomPicker4.setScaleY(0.9f);
		nomPicker4.setLayoutParams(npParams);
		row1.addView(nomPicker4);
		//Add separator
		TextView twoPointsView1 = new TextView(context);
		twoPointsView1.setTextSize(20);
		twoPointsView1.setGravity(Gravity.CENTER_VERTICAL);
		twoPointsView1.setText(":");
		twoPointsView1.setPadding(5, 0,5,0);
		p.gravity = Gravity.CENTER_VERTICAL;
		twoPointsView1.setLayoutParams(p);
		row1.addView(twoPointsView1);
		//Item tens of seconds
		nomPicker5.setMaxValue(5);
		nomPicker5.setMinValue(0);
		nomPicker5.setValue(rs/10);
		nomPicker5.setScaleX(0.9f);
		nomPicker5.setScaleY(0.9f);
		nomPicker5.setLayoutParams(npParams);
		row1.addView(nomPicker5);
		//Item ones of seconds
		nomPicker6.setMaxValue(9);
		nomPicker6.setMinValue(0);
		nomPicker6.setValue(rs%10);
		nomPicker6.setScaleX(0.9f);
		nomPicker6.setScaleY(0.9f);
		nomPicker6.setLayoutParams(npParams);
		row1.addView(nomPicker6);

		//Adding radio buttons
		final RadioGroup row2 = new RadioGroup(context);
		row2.setPadding(Utils.pxFromDp(context,16),Utils.pxFromDp(context,0),Utils.pxFromDp(context,16),Utils.pxFromDp(context,16));
		final RadioButton radioButton1 = new RadioButton(context);
		final RadioButton radioButton2 = new RadioButton(context);
		// The two listeners uncheck the other button, keeping the two choices mutually exclusive.
		radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					radioButton2.setChecked(false);
				}
			}
		});
		radioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					radioButton1.setChecked(false);
				}
			}
		});
		radioButton1.setText(R.string.update_pictures);
		radioButton2.setText(R.string.update_interval);
		radioButton1.setChecked(true);
		row2.addView(radioButton1);
		row2.addView(radioButton2);

		//Adding Items to dialog box
		mainView.addView(row1);
		mainView.addView(row2);
        recordingTimePopUp.setView(mainView);

        //Buttons and actions for the dialog box
		recordingTimePopUp.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rebuilds the recording time in whole seconds from the six digits.
				ProModeObject.t_recording = 10 * 3600 * nomPicker1.getValue() + 3600 * nomPicker2.getValue() + 10 * 60 * nomPicker3.getValue() + 60 * nomPicker4.getValue() + 10 * nomPicker5.getValue() + nomPicker6.getValue() * 1;
				if (radioButton1.isChecked()) {	//Update number of pictures
					// Keeps the interval and derives the picture count, then snaps the time to a
					// whole number of intervals, e.g. 100 s at t_interval 30 (3.0 s) gives 33
					// pictures and 99.0 s.
					ProModeObject.num_frames = (int) (ProModeObject.t_recording / (ProModeObject.t_interval / 10.0));
					ProModeObject.t_recording = ProModeObject.num_frames * (ProModeObject.t_interval / 10.0);
				} else if (ProModeObject.t_recording / ProModeObject.num_frames < ProModeObject.t_min_interval / 10.0) {
					Toast.makeText(context, R.string.pictures_been_updated, Toast.LENGTH_LONG).show();
					ProModeObject.t_interval = ProModeObject.t_min_interval;
					ProModeObject.num_frames = (int) (ProModeObject.t_recording / (ProModeObject.t_interval / 10.0));
					ProModeObject.t_recording = ProModeObject.num_frames * (ProModeObject.t_interval / 10.0);
				} else {	//Update interval
					// Keeps the picture count and derives the interval, truncated to tenths, e.g.
					// 1000 s over 300 pictures gives 3.33 s, stored as 33.
					ProModeObject.t_interval = (int) ((ProModeObject.t_recording / ProModeObject.num_frames) * 10.0);
					// The buffer is the slack above the minimum interval and is never negative.
					ProModeObject.t_buffer = ProModeObject.t_interval - ProModeObject.t_min_interval < 0 ? 0 : ProModeObject.t_interval - ProModeObject.t_min_interval;
				}
				// Keyframes follow the resulting video length, num_frames divided by fps.
				adjustKeyframeLinear(ProModeObject.num_frames / ProModeObject.fps);
				saveSharedPrefs();
                updateScreen(0);
			}
		});
		recordingTimePopUp.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		recordingTimePopUp.create().show();
	}

	/**
	 * Shows a modal picker for the video length as ddd.dd seconds, 0.00 to 999.99, and lets the
	 * user choose whether the picture count or the frame rate absorbs the change.
	 */
	void showVideoLengthDialog(){
		AlertDialog.Builder recordingTimePopUp = new AlertDialog.Builder(context);
		recordingTimePopUp.setCancelable(false);
        recordingTimePopUp.setTitle(R.string.timelapse_video_length);
		LinearLayout mainView = new LinearLayout(context);
		LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mainRowParams.gravity = Gravity.CENTER;
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(mainRowParams);
		mainView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout row1 = new LinearLayout(context);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.setLayoutParams(mainRowParams);
		row1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker1 = new NumberPicker(context);
		final NumberPicker nomPicker2 = new NumberPicker(context);
		final NumberPicker nomPicker3 = new NumberPicker(context);
		final NumberPicker nomPicker4 = new NumberPicker(context);
		final NumberPicker nomPicker5 = new NumberPicker(context);

        //Adding Items to number pickers
        double videoLength = ProModeObject.num_frames / ProModeObject.fps;
        //Item is Hundreds of Seconds
        nomPicker1.setMaxValue(9);
        nomPicker1.setMinValue(0);
        nomPicker1.setValue((int)(videoLength / 100));
        nomPicker1.setWeightSum(1f);
        nomPicker1.setScaleX(0.9f);
        nomPicker1.setScaleY(0.9f);
        row1.addView(nomPicker1);
		//Item tens of Seconds
		nomPicker2.setMaxValue(9);
		nomPicker2.setMinValue(0);
		nomPicker2.setValue((int) (videoLength / 10 % 10));
		nomPicker2.setWeightSum(1f);
		nomPicker2.setScaleX(0.9f);
		nomPicker2.setScaleY(0.9f);
		row1.addView(nomPicker2);
		//Item ones of Seconds
		nomPicker3.setMaxValue(9);
		nomPicker3.setMinValue(0);
		nomPicker3.setValue((int)(videoLength % 10));
		nomPicker3.setWeightSum(1f);
		nomPicker3.setScaleX(0.9f);
		nomPicker3.setScaleY(0.9f);
		row1.addView(nomPicker3);
		//Add separator
		TextView twoPointsView = new TextView(context);
		twoPointsView.setTextSize(20);
		twoPointsView.setGravity(Gravity.CENTER_VERTICAL);
		twoPointsView.setText(".");
		twoPointsView.setPadding(20, 0,20,0);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER_VERTICAL;
		twoPointsView.setLayoutParams(p);
		row1.addView(twoPointsView);
		//Item tenths of Seconds
		nomPicker4.setMaxValue(9);
		nomPicker4.setMinValue(0);
		nomPicker4.setValue((int)(videoLength *10 % 10));
		nomPicker4.setWeightSum(1f);
		nomPicker4.setScaleX(0.9f);
		nomPicker4.setScaleY(0.9f);
		row1.addView(nomPicker4);
		//Item hundredths of Seconds
		nomPicker5.setMaxValue(9);
		nomPicker5.setMinValue(0);
		nomPicker5.setValue((int)(videoLength * 100 % 10));
		nomPicker5.setWeightSum(1f);
		nomPicker5.setScaleX(0.9f);
		nomPicker5.setScaleY(0.9f);
		row1.addView(nomPicker5);

        //Adding radio buttons
        final RadioGroup row2 = new RadioGroup(context);
        row2.setPadding(Utils.pxFromDp(context,16),Utils.pxFromDp(context,0),Utils.pxFromDp(context,16),Utils.pxFromDp(context,16));
        final RadioButton radioButton1 = new RadioButton(context);
        final RadioButton radioButton2 = new RadioButton(context);
        radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioButton2.setChecked(false);
                }
            }
        });
        radioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioButton1.setChecked(false);
                }
            }
        });
        radioButton1.setText(R.string.update_pictures_recording);
        radioButton2.setText(R.string.update_frames);
        radioButton1.setChecked(true);
        row2.addView(radioButton1);
        row2.addView(radioButton2);

		mainView.addView(row1);
		mainView.addView(row2);
        recordingTimePopUp.setView(mainView);

        //Buttons and actions for the dialog box
		recordingTimePopUp.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				double videoLengthInput = 100*(nomPicker1.getValue()) + 10*(nomPicker2.getValue()) + 1*(nomPicker3.getValue()) + 0.1*(nomPicker4.getValue()) + 0.01*(nomPicker5.getValue());
				if(radioButton1.isChecked()){
					// Keeps fps and derives the picture count, truncated, e.g. 12.5 s at 25 fps
					// gives 312 pictures. The recording time then follows from the unchanged
					// interval.
					ProModeObject.num_frames = (int) (ProModeObject.fps * videoLengthInput);
					ProModeObject.t_recording = ProModeObject.num_frames * (ProModeObject.t_interval / 10.0);
				}else {
					// Keeps the picture count and changes the frame rate instead, e.g. 300
					// pictures over 10.0 s give 30 fps.
					ProModeObject.fps = ProModeObject.num_frames / videoLengthInput;
				}
				// Keyframes are scaled to the length exactly as entered, not to one recomputed
				// from the truncated picture count.
				adjustKeyframeLinear(videoLengthInput);
				saveSharedPrefs();
                updateScreen(0);
			}
		});
		recordingTimePopUp.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		recordingTimePopUp.create().show();
	}

    void adjustKeyframeLinear (double lengthInSec) {

        // find the highest keyframe time across all motors
        double highestTime = 0;

        // loop through all the motors
        for (int boxLoop=1; boxLoop <= MotorObject.MOTORS_MAP.size(); boxLoop++) {
            // Motors are looked up by the string keys "1" to size(), so the map must hold exactly
            // those keys. Both passes touch only the active multilapse slot.
            MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(boxLoop));

            for (int keyframeNumber = 0; keyframeNumber < motor.keyframesList[ProModeObject.multilapseSlotActive].size(); keyframeNumber++) {
                if (motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time > highestTime) {
                    highestTime = motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time;
                }
            }
        }

        // truncate highest value to 0.1 increment
        double highestTimeTrunc = (int)(highestTime*10);
        // This truncates rather than rounds: 8.37 becomes 83, then 8.3.
        highestTimeTrunc = highestTimeTrunc/10;

        // apply to all of the keyframes a factor according to highestTimeTrunc to lengthInSec
        for (int boxLoop=1; boxLoop <= MotorObject.MOTORS_MAP.size(); boxLoop++) {

            MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(boxLoop));

            for (int keyframeNumber = 0; keyframeNumber < motor.keyframesList[ProModeObject.multilapseSlotActive].size(); keyframeNumber++) {

                // Both control-point offsets are taken against the old time before the time is
                // rewritten. Each handle keeps its side of the keyframe and scales by the same
                // factor. For example, time 4.0 and controlPointBwX 3.5 with factor 2 give time
                // 8.0 and controlPointBwX 7.0.
                double distanceFw = (motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).controlPointBwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time);
                double distanceBw = (motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).controlPointFwX - motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time);

                // Every time is multiplied by lengthInSec / highestTimeTrunc, so the latest
                // keyframe ends near lengthInSec. Because the divisor was truncated, that keyframe
                // can land slightly past it: 8.37 scaled to 16 s with divisor 8.3 gives about
                // 16.13.
                motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time = motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time * lengthInSec / highestTimeTrunc;
                motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).controlPointBwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time + distanceFw * lengthInSec / highestTimeTrunc;
                motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).controlPointFwX = motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time + distanceBw * lengthInSec / highestTimeTrunc;

                // generate and send new keyframe's commands
                try {
                    // The command is "<box,XTI,2,id,frame>" with id = motor number * 1000 +
                    // (keyframe index + 1) * 10 + slot, so motor 2, first keyframe, slot 1 gives
                    // 2011. These fields stay apart only while the slot is below 10 and a motor
                    // has fewer than 99 keyframes. The frame is the new time times fps, truncated,
                    // so 7.0 s at 25 fps sends 175.
                    Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",XTI,2," + (Integer.parseInt(motor.getMotorNumber()) * 1000 + ((keyframeNumber + 1) * 10) + ProModeObject.multilapseSlotActive) + "," + (int) (motor.keyframesList[ProModeObject.multilapseSlotActive].get(keyframeNumber).time * ProModeObject.fps) + ">");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    // A failed send is only logged. The keyframe keeps its rescaled time locally
                    // and the loop moves on.
                    e.printStackTrace();
                }
                try {
                    // The same characteristic object is overwritten for every keyframe, so each
                    // write is followed by a 300 ms pause. This blocks the calling thread: 3
                    // motors with 4 keyframes each take about 3.6 s.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                }
        }
    }


    /**
     * All t_ values are in tenths of a second and are shown divided by 10.0. This clamps the
     * inputs, derives the minimum interval, raises the interval to it and rewrites every field, so
     * it has to run after any change to a t_ value.
     */
    public void calculateMinIntervalAndUpdate() {

        // ensure no negative values yet remains a slight negative value for t_delay
        ProModeObject.t_focus = (ProModeObject.t_focus < 0) ? 0 : ProModeObject.t_focus;
        ProModeObject.t_shutter = (ProModeObject.t_shutter < 0) ? 0 : ProModeObject.t_shutter;
        ProModeObject.t_static = (ProModeObject.t_static < 0) ? 0 : ProModeObject.t_static;
        // Motor time is at least 5, that is 0.5 s.
        ProModeObject.t_motor = (ProModeObject.t_motor >= 5) ? ProModeObject.t_motor : 5;
        ProModeObject.t_interval = (ProModeObject.t_interval < 0) ? 0 : ProModeObject.t_interval;


        ProMode.getMaxMotorTime();

        // delay may not be lower than -t_shutter (slave mode: not lower than 0)
        if (!ProModeObject.slave_status) {
            // A negative delay may overlap the shutter time but never exceed it, so focus +
            // shutter + delay never falls below focus alone. In slave mode no negative delay is
            // allowed.
            ProModeObject.t_delay = (ProModeObject.t_delay < -ProModeObject.t_shutter) ? -ProModeObject.t_shutter : ProModeObject.t_delay;
        }
        else {
            ProModeObject.t_delay = (ProModeObject.t_delay < 0) ? 0 : ProModeObject.t_delay;
        }
        // A delay strictly between -0.1 and 0 is snapped to exactly 0.
        ProModeObject.t_delay = (ProModeObject.t_delay < 0 && ProModeObject.t_delay > -0.1) ? 0 : ProModeObject.t_delay;

        // in multilapse mode the minimum interval is calculated separately
        if (ProModeObject.multilapseActive) {
            double calcMinInterval = calculateMultilapseMinInterval();
            // The multilapse result is in seconds; times 10 and truncated it becomes tenths, so
            // 2.37 s becomes 23.
            ProModeObject.t_min_interval = (int)(calcMinInterval*10); // adapt to proper scale t in sec * 10
        }
        else {
            // t_static is not part of this sum. For example, focus 2, shutter 10, delay -3 and
            // motor 5 give 14, that is 1.4 s.
            ProModeObject.t_min_interval = ProModeObject.t_focus + ProModeObject.t_shutter + ProModeObject.t_delay + ProModeObject.t_motor;
        }

        // set value of interval if min interval is larger
        if (ProModeObject.t_min_interval > ProModeObject.t_interval)
        {
            ProModeObject.t_interval = ProModeObject.t_min_interval;
        }

        // calculate the excess available for adjustment : interval
        ProModeObject.t_buffer = ProModeObject.t_interval - ProModeObject.t_min_interval < 0 ? 0 : ProModeObject.t_interval - ProModeObject.t_min_interval;

        delayText.setText (String.format("%.1f",ProModeObject.t_delay/10.0));

        // in slave mode only delay and motor time are shown
        if (!ProModeObject.slave_status) {
            focusText.setText (String.format("%.1f",ProModeObject.t_focus/10.0));
            shutterText.setText (String.format("%.1f",ProModeObject.t_shutter/10.0));
            staticText.setText (String.format("%.1f",ProModeObject.t_static/10.0));
            excessText.setText (String.format("%.1f",ProModeObject.t_buffer/10.0));
            motorText.setText (String.format("%.1f",ProModeObject.t_motor/10.0));
            delayText.setText (String.format("%.1f",ProModeObject.t_delay/10.0));
            intervalText.setText (String.format("%.1f",ProModeObject.t_interval/10.0));
        }
        else {
            focusText.setText ("-");
            shutterText.setText ("-");
            staticText.setText ("-");
            excessText.setText ("-");
            delayText.setText (String.format("%.1f",ProModeObject.t_delay/10.0));
            motorText.setText (String.format("%.1f",ProModeObject.t_motor/10.0));
            intervalText.setText ("-");
        }
    }

    /**
     * Only the value behind the pressed button changes here. The recalculation afterwards
     * reapplies every limit.
     */
    private void increment (View view) {
        if (view.getId() == R.id.focusUp) {
            ProModeObject.t_focus = Utils.adaptStepAutoIncrement(ProModeObject.t_focus);
        }
        else if (view.getId() == R.id.shutterUp) {
            ProModeObject.t_shutter = Utils.adaptStepAutoIncrement(ProModeObject.t_shutter);
        }
        else if (view.getId() == R.id.delayUp) {
            ProModeObject.t_delay = Utils.adaptStepAutoIncrement(ProModeObject.t_delay);
        }
        else if (view.getId() == R.id.motorUp) {
            ProModeObject.t_motor = Utils.adaptStepAutoIncrement(ProModeObject.t_motor);
        }
        else if (view.getId() == R.id.staticUp) {
            ProModeObject.t_static = Utils.adaptStepAutoIncrement(ProModeObject.t_static);
        }
        else if (view.getId() == R.id.intervalUp) {
            ProModeObject.t_interval = Utils.adaptStepAutoIncrement(ProModeObject.t_interval);
        }
        calculateMinIntervalAndUpdate();
    }

    /**
     * Values stepped below their limits are corrected by the recalculation. A motor time below 5
     * returns to 5, and an interval below the minimum returns to the minimum.
     */
    private void decrement (View view) {
        if (view.getId() == R.id.focusDown) {
            ProModeObject.t_focus = Utils.adaptStepAutoDecrement(ProModeObject.t_focus);
        }
        else if (view.getId() == R.id.shutterDown) {
            ProModeObject.t_shutter = Utils.adaptStepAutoDecrement(ProModeObject.t_shutter);
        }
        else if (view.getId() == R.id.delayDown) {
            ProModeObject.t_delay = Utils.adaptStepAutoDecrement(ProModeObject.t_delay);
        }
        else if (view.getId() == R.id.motorDown) {
            ProModeObject.t_motor = Utils.adaptStepAutoDecrement(ProModeObject.t_motor);
        }
        else if (view.getId() == R.id.staticDown) {
            ProModeObject.t_static = Utils.adaptStepAutoDecrement(ProModeObject.t_static);
        }
        else if (view.getId() == R.id.intervalDown) {
            ProModeObject.t_interval = Utils.adaptStepAutoDecrement(ProModeObject.t_interval);
        }
        calculateMinIntervalAndUpdate();
    }

    // ----- profiles management starts here ------------------------------------

    public void populateProfilesContainer() {

        // Rebuilds the preset list from scratch out of the files in PINE/ProMode under the app's
        // external files directory, creating that directory when it is absent.
        container_main_profiles.removeAllViews();
        LinearLayout.LayoutParams paramsPro = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsPro.setMargins(0,Utils.pxFromDp(context,20),0,Utils.pxFromDp(context,20));

        File path = new File (context.getExternalFilesDir(null) + "/PINE/ProMode");
        if (!path.exists()) {
            path.mkdirs();
        }
        File list[] = path.listFiles();
        final File[] files = list;

        // sort by modification date, oldest file first
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2)
            {
                // Oldest first puts the most recently saved preset at the bottom, which is where
                // the save dialog scrolls after writing.
                return Long.compare(f1.lastModified(),f2.lastModified());
            }
        });

        // populate layout
        for (int nbFile=0; nbFile < files.length; nbFile++) {

            // Any name containing ".xml" anywhere is listed. Other files are skipped but still
            // count in files.length.
            if (files[nbFile].getName().contains(".xml")) {

                // create container per profile
                final String filename = files[nbFile].getName();

                LinearLayout proContainer = new LinearLayout(context);
                proContainer.setOrientation(LinearLayout.HORIZONTAL);
                // The row and its four buttons all take the sorted index as id. Ids therefore
                // repeat within a row and shift when files are added.
                proContainer.setId(nbFile);


                // these params are also used by the containers added after the loop
                paramsPro = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsPro.setMargins(0, 0, 0, Utils.pxFromDp(context, 20));
                proContainer.setLayoutParams(paramsPro);

                TextView profileName = new TextView(context);
                profileName.setText(filename);
                profileName.setTextSize(14);
                profileName.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams paramsProfileName = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                profileName.setLayoutParams(paramsProfileName);
                profileName.setPadding(Utils.pxFromDp(context, 24), 0, Utils.pxFromDp(context, 8), 0);
                proContainer.addView(profileName);

                LinearLayout buttonsContainer = new LinearLayout(context);
                buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams paramsBContainer = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                paramsBContainer.gravity = android.view.Gravity.CENTER;
                buttonsContainer.setLayoutParams(paramsBContainer);

                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                        Utils.pxFromDp(context, 30),
                        Utils.pxFromDp(context, 30));
                params1.gravity = android.view.Gravity.CENTER;
                params1.rightMargin = Utils.pxFromDp(context, 15);

                // create delete button
                ImageView bDelete = new ImageView(context);
                bDelete.setImageResource(R.drawable.icon_delete_2);
                bDelete.setColorFilter(Color.parseColor("#FFDC143C"));
                bDelete.setBackgroundResource(R.drawable.button_setting);
                bDelete.setLayoutParams(params1);
                bDelete.setId(nbFile);
                bDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // filename is captured per row, so each button acts on its own file
                        // whatever its id.
                        showDeleteProfileDialog(filename);
                    }
                });
                buttonsContainer.addView(bDelete);

                // create help button
                ImageView bHelp = new ImageView(context);
                bHelp.setImageResource(R.drawable.icon_help_small);
                bHelp.setColorFilter(Color.parseColor("#FF0DB30D"));
                bHelp.setBackgroundResource(R.drawable.button_setting);
                bHelp.setLayoutParams(params1);
                bHelp.setId(nbFile);
                bHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProfileComment (filename);
                    }
                });
                buttonsContainer.addView(bHelp);

                // create set to current value button
                ImageView bCurrentSet = new ImageView(context);
                bCurrentSet.setImageResource(R.drawable.icon_save);
                bCurrentSet.setColorFilter(Color.parseColor("#FFFFFFFF"));
                bCurrentSet.setBackgroundResource(R.drawable.button_setting);
                bCurrentSet.setLayoutParams(params1);
                bCurrentSet.setId(nbFile);
                bCurrentSet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPreset(filename);
                        // alertDialog must already be assigned by the time this button is tapped.
                        alertDialog.dismiss();
                        updateScreen(0);
                    }
                });
                buttonsContainer.addView(bCurrentSet);

                // create share button
                ImageView bShare = new ImageView(context);
                bShare.setImageResource(R.drawable.icon_share);
                bShare.setColorFilter(Color.parseColor("#FF2196F3"));
                bShare.setBackgroundResource(R.drawable.button_setting);
                bShare.setLayoutParams(params1);
                bShare.setId(nbFile);
                bShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File actionFile = new File(context.getExternalFilesDir(null) + "/PINE/ProMode/" + filename);
                        // The authority must match the FileProvider declared for the app,
                        // packageName + ".provider". The read-grant flag below lets the chosen app
                        // open the content URI.
                        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", actionFile);

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/xml");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.putExtra(Intent.EXTRA_TEXT, "");
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(Intent.createChooser(share, "Share your Pro Mode Move..."));
                    }
                });
                buttonsContainer.addView(bShare);
                proContainer.addView(buttonsContainer);
                container_main_profiles.addView(proContainer);
            }
        }

        // if no files then show message
        if (files.length == 0) {

            LinearLayout proContainer = new LinearLayout(context);
            proContainer.setOrientation(LinearLayout.HORIZONTAL);
            proContainer.setLayoutParams(paramsPro);
            proContainer.setPadding(0,0,0,50);

            TextView noPresets = new TextView(context);
            noPresets.setText (R.string.no_presets_text);
            noPresets.setTextSize(18);
            noPresets.setGravity(android.view.Gravity.CENTER);
            noPresets.setPadding(24,20,20,20);
            LinearLayout.LayoutParams paramsProfileName = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            noPresets.setLayoutParams(paramsProfileName);
            proContainer.addView(noPresets);
            container_main_profiles.addView(proContainer);
        }

        LinearLayout saveCurrentProfilesContainer = new LinearLayout(context);
        saveCurrentProfilesContainer.setOrientation(LinearLayout.VERTICAL);
        saveCurrentProfilesContainer.setLayoutParams(paramsPro);
        saveCurrentProfilesContainer.setPadding(0,20,0,25);

        TextView saveCurrentProfiles = new TextView(context);
        saveCurrentProfiles.setText (R.string.save_current_as_presets_text);
        saveCurrentProfiles.setTextSize(18);
        saveCurrentProfiles.setGravity(android.view.Gravity.CENTER);
        saveCurrentProfiles .setPadding(24,20,20,20);
        saveCurrentProfiles.setTextColor(Color.parseColor("#FF2196F3"));
        saveCurrentProfiles.setBackgroundResource(R.drawable.button_setting);
        LinearLayout.LayoutParams paramsSaveCurrentProfiles = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        saveCurrentProfiles.setLayoutParams(paramsSaveCurrentProfiles);
        saveCurrentProfilesContainer.addView(saveCurrentProfiles);
        saveCurrentProfiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current file count is passed as lastProfileNumber, with overWrite false and
                // nbProfile 0.
                showSetProfileNameDialog(false, 0, files.length);
            }
        });


        TextView presetsLocation = new TextView(context);
        presetsLocation.setText (context.getResources().getString(R.string.presets_storage_location) + "\n\n" + context.getExternalFilesDir(null) + "/PINE/ProMode/");
        presetsLocation.setTextSize(12);
        presetsLocation.setGravity(android.view.Gravity.CENTER);
        presetsLocation.setBackgroundResource(R.drawable.button_setting);
        presetsLocation.setPadding(24,70,20,20);

        LinearLayout.LayoutParams paramsPresetsLocation = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        presetsLocation.setLayoutParams(paramsPresetsLocation);
        container_main_profiles.addView(saveCurrentProfilesContainer);

    }

    public void showSetProfileNameDialog (boolean overWrite, final int nbProfile, final int lastProfileNumber) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is not cancelable, so it closes only through its buttons.
        builder.setCancelable(false);
        builder.setTitle(R.string.set_presets_name_text);

        // setView
        final LinearLayout spContainer = new LinearLayout(context);

        android.widget.LinearLayout.LayoutParams paramsMainContainer = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        paramsMainContainer.gravity = android.view.Gravity.CENTER;

        spContainer.setOrientation(LinearLayout.VERTICAL);
        spContainer.setLayoutParams(paramsMainContainer);

        // create textview
        TextView spName = new TextView(context);
        spName.setTextSize(14);
        spName.setText(R.string.give_name_presets_text);
        spName.setPadding(Utils.pxFromDp(context,24), 30, Utils.pxFromDp(context,16), 30);
        LinearLayout.LayoutParams spNameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        spNameParams.gravity = android.view.Gravity.CENTER_VERTICAL;
        spName.setLayoutParams(spNameParams);
        spContainer.addView(spName);

        // generate timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The default name ends in a timestamp to the second, so two saves within the same second
        // propose the same name.
        final String currentDateandTime = sdf.format(new Date());

        // create filename EditText
        final EditText filename = new EditText(context);
        filename.setTextSize(14);
        filename.setPadding(Utils.pxFromDp(context,24), 0, Utils.pxFromDp(context,16), 30);
        filename.setHint(context.getResources().getString(R.string.give_name_presets_text));
        filename.setText("pro_move_" + currentDateandTime);
        filename.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
        filename.setSelection(filename.getText().length());
        filename.setLayoutParams(spNameParams);
        spContainer.addView(filename);

        // create comments label
        TextView sCommentsFilename = new TextView(context);
        sCommentsFilename.setTextSize(14);
        sCommentsFilename.setText(context.getResources().getString(R.string.add_some_comments));
        sCommentsFilename.setPadding(Utils.pxFromDp(context,24), 30, Utils.pxFromDp(context,16), 30);
        spNameParams.gravity = android.view.Gravity.CENTER_VERTICAL;
        sCommentsFilename.setLayoutParams(spNameParams);
        spContainer.addView(sCommentsFilename);

        // create comments EditText
        final EditText comment = new EditText(context);
        comment.setTextSize(14);
        comment.setPadding(Utils.pxFromDp(context,24), 0, Utils.pxFromDp(context,16), 30);
        comment.setHint(context.getResources().getString(R.string.comments2));
        comment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        comment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        comment.setSelection(comment.getText().length());
        comment.setLayoutParams(spNameParams);
        spContainer.addView(comment);

        builder.setView(spContainer);

        builder.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File path = new File (context.getExternalFilesDir(null) + "/PINE/ProMode");
                File list[] = path.listFiles();
                File[] files = list;

                // check if filename exists and reload menu
                boolean exists = false;
                for (int nbFile=0; nbFile < files.length; nbFile++) {
                    // This is an exact, case-sensitive match on the typed name plus ".xml".
                    if (files[nbFile].getName().equals(filename.getText().toString() + ".xml")) exists = true;
                }

                if (exists) {
                    // On a clash the dialog is rebuilt with the same arguments. The typed name and
                    // comment are lost and a fresh timestamped name is proposed.
                    showSetProfileNameDialog(overWrite, nbProfile, lastProfileNumber);
                    Toast.makeText(context, R.string.presets_name_exists_text, Toast.LENGTH_LONG).show();
                }
                else {
                    generateProModeXml(filename.getText().toString() + ".xml", comment.getText().toString());
                    populateProfilesContainer();
                    // The scroll is posted 10 ms later so the rebuilt rows are laid out before
                    // scrolling to the bottom, where the new file sits.
                    scroll_profiles.postDelayed(new Runnable() {
                        public void run() {
                            scroll_profiles.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 10L);
                    Toast.makeText(context, R.string.presets_saved_text, Toast.LENGTH_LONG).show();
                }
            }
        });

        // AlertDialog dismisses itself on any button, so this empty handler just closes the
        // dialog.
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            } });

        AlertDialog alert = builder.create();
        alert.show();
    }

	public void showProfileComment(final String profileName) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.pro_preset_comment);
		
		String comment = "";
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			InputStream commentIn = new FileInputStream(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", profileName));
			xpp.setInput(commentIn, null);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				
				name = xpp.getName();
				if(eventType == XmlPullParser.START_TAG) {
				} else if(eventType == XmlPullParser.END_TAG) {
					// The comment is read when the general tag ends. getName is null for text
					// events, but it is only dereferenced inside this tag branch. A file without a
					// general tag leaves the comment empty.
					if(name.equals("general")) comment = xpp.getAttributeValue(null, "comment");
				}
				eventType = xpp.next();
			}
			commentIn.close();
		} catch (IllegalArgumentException e1) { e1.printStackTrace();
		} catch (IllegalStateException e1) { e1.printStackTrace();
		} catch (IOException e1) { e1.printStackTrace();
		} catch (XmlPullParserException e1) { e1.printStackTrace(); }
		
		LinearLayout container1 = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		container1.setOrientation(LinearLayout.VERTICAL);
		container1.setLayoutParams(params);
		
		final EditText commentEditText = new EditText(context);
		commentEditText.setTextSize(18);
		commentEditText.setText(comment);
		commentEditText.setPadding(40, 40, 0, 30);
		commentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		commentEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		commentEditText.setSelection(commentEditText.getText().length());
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		commentEditText.setLayoutParams(params1);
		container1.addView(commentEditText);
		builder.setView(container1);
		
		builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				
				String line;
				String code = "";
				try {
					BufferedReader reader = new BufferedReader(new FileReader(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", profileName)));
					while((line = reader.readLine()) != null) {
						// Rewrite the comment attribute in place, escaping it for XML
						if(line.contains("comment=")) {
							// The & must be escaped first; otherwise the & of the entities added
							// afterwards would be escaped again. For example, a<b becomes a&lt;b.
							String escaped = commentEditText.getText().toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
							// This replaces everything from comment= up to the first "/" in the
							// line, which the code expects to be the end of the general tag. Lines
							// are joined without line breaks, which the XML parser does not need.
							line = line.replace(line.substring(line.indexOf("comment="), line.indexOf("/")), "comment=\"" + escaped + "\"");
							Log.i("1", "new line: " + line);
						}
						code += line;
					}
					reader.close();
				} catch (IOException e) { }

				try {
					FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", profileName));
			        writer.write(code);
			        writer.flush();
			        writer.close();
			        Toast.makeText(context, context.getResources().getString(R.string.pro_comment_updated), Toast.LENGTH_SHORT).show();
				} catch (IOException e) { e.printStackTrace(); }
				
			}
		});
		
		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) { }
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void showDeleteProfileDialog(final String profileName) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.delete_presets_text);
		
		LinearLayout container = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(params);
		
		TextView question = new TextView(context);
		question.setTextSize(16);
		question.setText(context.getResources().getString(R.string.delete_presets_ask_text) + " \""+profileName+"\"");
		question.setPadding(pxFromDp(context, 16), 30, 0, 30);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.CENTER_VERTICAL;
		question.setLayoutParams(params1);
		container.addView(question);
		builder.setView(container);
		
		builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
		        
		        File profileFolder = new File(context.getExternalFilesDir(null) + "/PINE/ProMode");
		        // Creating the folder first keeps listFiles from returning null on a fresh
		        // install.
		        if(!profileFolder.exists()) profileFolder.mkdirs();
		        
		        File[] listOfFiles = profileFolder.listFiles();        
		        // Only the file whose name equals profileName is deleted. The list is then rebuilt
		        // so the dialog no longer shows it.
		        for(int i = 0; i < listOfFiles.length; i++) if(listOfFiles[i].getName().equals(profileName)) {
		        	listOfFiles[i].delete();
		        }
		        
		        populateProfilesContainer();
		        Toast.makeText(context, R.string.presets_deleted_text, Toast.LENGTH_LONG).show();
			}
		});
		
		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) { }
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	void loadPreset(String mCurrentPreset) {
		
		// The dialog cannot be cancelled, so the user cannot interact while keyframes are sent.
		progress = new ProgressDialog(context);
		progress.setTitle(R.string.getting_ready);
		progress.setMessage(context.getResources().getString(R.string.sending_keyframes_to_controller));
		progress.setCancelable(false);
		progress.show();
		
		// Only the active multilapse slot is cleared, for every motor. Motors are keyed "1" to
		// size, so the map keys must stay contiguous.
		for(int i = 1; i <= MOTORS_MAP.size(); i++) MOTORS_MAP.get(Integer.toString(i)).keyframesList[multilapseSlotActive].clear();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			InputStream presetIn = new FileInputStream(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", mCurrentPreset));
			xpp.setInput(presetIn, null);
			int eventType = xpp.getEventType();
			
			int controller_id = 0;
			int motor_id = 0;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				name = xpp.getName();
				if(eventType == XmlPullParser.START_TAG) {
					
					if(name.equals("settings")) {
						// Focus time is not stored in the file, so loading always resets it to 0.
						t_focus = 0;
						// Times are stored in tenths of a second and truncated by the cast, so
						// camera_time="2.5" becomes 25. The writer divides by 10 again, so values
						// round-trip at one decimal.
						t_shutter = (int) (Double.parseDouble(xpp.getAttributeValue(null, "camera_time")) * 10);
						t_delay = (int) (Double.parseDouble(xpp.getAttributeValue(null, "delay_time")) * 10);
						t_motor = (int) (Double.parseDouble(xpp.getAttributeValue(null, "movement_time")) * 10);
						t_interval = (int) (Double.parseDouble(xpp.getAttributeValue(null, "interval_time")) * 10);
						fps = Double.parseDouble(xpp.getAttributeValue(null, "frame_rate"));
					}
					
					if(name.equals("motor")) {
						// Later keyframe elements belong to the motor named by the most recent
						// motor element.
						controller_id = Integer.parseInt(xpp.getAttributeValue(null, "controller_id"));
						motor_id = Integer.parseInt(xpp.getAttributeValue(null, "motor_id"));
					}
					
					if(name.equals("keyframe")) {
						int i = Integer.parseInt(xpp.getAttributeValue(null, "id"));
						double t = Double.parseDouble(xpp.getAttributeValue(null, "time"));
						
						// Position and the two Y control points are scaled by 10 on load, and the
						// writer divides them by 10. Time and the X control points are not scaled.
						// Both sides must change together.
						double k_t = Double.parseDouble(xpp.getAttributeValue(null, "position"));
						
						double k_x1 = Double.parseDouble(xpp.getAttributeValue(null, "controlPointFwX"));
						double k_y1 = Double.parseDouble(xpp.getAttributeValue(null, "controlPointFwY"));
						double k_x2 = Double.parseDouble(xpp.getAttributeValue(null, "controlPointBwX"));
						double k_y2 = Double.parseDouble(xpp.getAttributeValue(null, "controlPointBwY"));
						
						// A keyframe is added to every motor whose controller and motor number
						// match. If no motor matches, the keyframe is dropped.
						for(int k = 1; k <= MOTORS_MAP.size(); k++) {
							Motor mMotor = MOTORS_MAP.get(Integer.toString(k));
							if(mMotor.getBoxNumber() == controller_id && Integer.parseInt(mMotor.getMotorNumber()) == motor_id) {
								// Keyframe ids must run 1, 2, 3, … in document order, because each
								// one is inserted at index id-1 of a list cleared above. The
								// writer below emits ids this way, and a gap or a reordered id
								// makes add throw.
								mMotor.keyframesList[multilapseSlotActive].add((i - 1), new BezierKeyframe(t, k_t * 10, k_x1, k_y1 * 10, k_x2, k_y2 * 10));
							}
						}
					}
				}
				eventType = xpp.next();
			}
			presetIn.close();
		} catch (IllegalArgumentException e1) { e1.printStackTrace();
		} catch (IllegalStateException e1) { e1.printStackTrace();
		} catch (IOException e1) { e1.printStackTrace();
		} catch (XmlPullParserException e1) { e1.printStackTrace(); }
		
		// The transfer task starts even if parsing threw, and then sends whatever keyframes were
		// added before the error.
		mTask = new TaskLoadPreset().execute();
	}
	
	void generateProModeXml(String profileName, String comments) {

        File myFile = null;
        FileOutputStream fOut;
        try {
        	
	        File profileFolder = new File(context.getExternalFilesDir(null) + "/PINE/ProMode");
	        if(!profileFolder.exists()) profileFolder.mkdirs();
	        
			myFile = new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", profileName);
			fOut = new FileOutputStream(myFile);
			
			XmlSerializer s = Xml.newSerializer();
		    StringWriter writer = new StringWriter();
		    s.setOutput(writer);
		    
		    s.startDocument("utf-8", false);
		    // The loaders find elements by name only, so the attribute order within an element
		    // does not matter.
		    s.startTag(null, "bfm");
		    s.attribute(null, "version", "a");
		    
		    s.startTag(null, "general");
		    s.attribute(null, "comment", comments);
		    s.endTag(null,"general");
		    
		    s.startTag(null, "settings");
		    // String.format uses the default locale, which may print a decimal comma. Replacing it
		    // with a dot keeps the file readable by Double.parseDouble on load, so 25 is written
		    // as "2.5" in every locale.
		    s.attribute(null, "camera_time", String.format("%.1f", ((double)t_shutter) / 10).replaceAll(",", "."));
		    s.attribute(null, "delay_time", String.format("%.1f", ((double)t_delay) / 10).replaceAll(",", "."));
		    s.attribute(null, "movement_time", String.format("%.1f", ((double)t_motor) / 10).replaceAll(",", "."));
		    s.attribute(null, "interval_time", String.format("%.1f", ((double)t_interval) / 10).replaceAll(",", "."));
		    s.attribute(null, "frame_rate", String.format("%.2f", fps).replaceAll(",", "."));
		    s.endTag(null,"settings");
		    
		    for(int k = 1; k <= MOTORS_MAP.size(); k++) {
				
		    	Motor mMotor = MOTORS_MAP.get(Integer.toString(k));
		    	s.startTag(null, "motor");
		    	s.attribute(null, "controller_id", Integer.toString(mMotor.getBoxNumber()));
		    	s.attribute(null, "motor_id", mMotor.getMotorNumber());
		    	
		    	for(int i = 0; i < mMotor.keyframesList[multilapseSlotActive].size(); i++) {
					s.startTag(null, "keyframe");
					s.attribute(null, "controlPointBwY", String.format("%.1f", (mMotor.keyframesList[multilapseSlotActive].get(i).controlPointBwY) / 10).replaceAll(",", "."));
					s.attribute(null, "controlPointBwX", String.format("%.1f", mMotor.keyframesList[multilapseSlotActive].get(i).controlPointBwX).replaceAll(",", "."));
					s.attribute(null, "controlPointFwY", String.format("%.1f", (mMotor.keyframesList[multilapseSlotActive].get(i).controlPointFwY) / 10).replaceAll(",", "."));
					s.attribute(null, "controlPointFwX", String.format("%.1f", mMotor.keyframesList[multilapseSlotActive].get(i).controlPointFwX).replaceAll(",", "."));
					// "%.1f" keeps one decimal of the unscaled value, so a position of 1234.56 is
					// saved as "123.5" and reloads as 1235.
					s.attribute(null, "position", String.format("%.1f", (mMotor.keyframesList[multilapseSlotActive].get(i).position) / 10).replaceAll(",", "."));
					s.attribute(null, "time", String.format("%.1f", mMotor.keyframesList[multilapseSlotActive].get(i).time).replaceAll(",", "."));
					// Ids are written 1-based and in list order, which is exactly the order
					// loadPreset needs to rebuild each list by index.
					s.attribute(null, "id", Integer.toString(i + 1));
					s.endTag(null, "keyframe");
				}
		    	s.endTag(null, "motor");
				
			}
		    
		    s.endDocument();
		    s.flush();
		    
		    // The whole document is built in memory first. Android's default charset is UTF-8,
		    // which matches the declared encoding.
		    fOut.write(writer.toString().getBytes());
		    fOut.close();
		    
		} catch (FileNotFoundException e) { e.printStackTrace();
		} catch (IllegalArgumentException e) { e.printStackTrace();
		} catch (IllegalStateException e) { e.printStackTrace();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	void showRenameSlotDialog(final int id_slot) {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		String slot_text = context.getResources().getString(R.string.rename_slot);
		// id_slot is zero-based, while the title and hint show it one-based.
		int id = id_slot + 1;
		builder.setTitle(slot_text + " " + id);
		builder.setCancelable(false);
		
		LinearLayout container1 = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		container1.setOrientation(LinearLayout.VERTICAL);
		container1.setLayoutParams(params);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params1.setMargins(pxFromDp(context, 16), pxFromDp(context, 16), pxFromDp(context, 16), pxFromDp(context, 16));
		
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		input.setText(multilapseSlotNames[id_slot]);
		input.setHint(context.getResources().getString(R.string.rename_slot) + " " + id);
		input.setLayoutParams(params1);
		container1.addView(input);
		builder.setView(container1);
		
		builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

				// The slot name is stored as typed, empty text included.
				multilapseSlotNames[id_slot] = input.getText().toString();
				updateScreen(0);
			}
		});
		
		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.cancel();
		    }
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	void showPresetsDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.presets_text);
		
		// These views are static and replaced on every open, so populateProfilesContainer always
		// fills the container of the dialog currently shown.
		scroll_profiles = new ScrollView(context);
		scroll_profiles.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		container_main_profiles = new LinearLayout(context);
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    params5.gravity = Gravity.CENTER;
	    params5.setMargins(0, pxFromDp(context, 20), 0, pxFromDp(context, 10));
	    container_main_profiles.setOrientation(LinearLayout.VERTICAL);
	    container_main_profiles.setLayoutParams(params5);
	    container_main_profiles.setGravity(Gravity.CENTER);
	    populateProfilesContainer();
	    scroll_profiles.addView(container_main_profiles);
		
	    builder.setView(scroll_profiles);
	    
	    builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				updateScreen(0);
				saveSharedPrefs();
			}
		});
	    
	    builder.setNeutralButton(R.string.import_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent().setType("text/xml").setAction(Intent.ACTION_GET_CONTENT);
				// Request code 123 must match the check in onActivityResult.
				startActivityForResult(Intent.createChooser(intent, context.getResources().getString(R.string.select_file)), 123);
			}
		});
	    
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	private String queryName(ContentResolver resolver, Uri uri) {
		
		// The display name is taken from the first row the provider returns.
		Cursor returnCursor = resolver.query(uri, null, null, null, null);
		int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		returnCursor.moveToFirst();
		String name = returnCursor.getString(nameIndex);
		returnCursor.close();
		return name;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
        	
            Uri uri = resultData.getData();
                
            try {
            	
            	InputStream  in = getContentResolver().openInputStream(uri);
            	String name = queryName(getContentResolver(), uri);
            	try {
            		// Only the last path segment of the provider-supplied name is used
            		OutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/" + new File(String.valueOf(name)).getName()));

            		byte[] buf = new byte[10024];
            		int len;
            		try {
            			// The loop copies until read returns -1; a read of 0 bytes also stops it.
            			while ((len = in.read(buf)) > 0) {
            				out.write(buf, 0, len);
            			}
            		} finally {
            			out.close();
            		}
            	} finally {
            		in.close();
            	}
                
            } catch (Exception e) { e.printStackTrace(); }
            // The presets dialog is reopened even when the copy failed, so the list reflects
            // whatever is now in the folder.
            showPresetsDialog();
        }
    }

	/**
	 * Works out the shortest interval between multi-lapse shots. Each frame time is sampled, and
	 * for each motor the travel times between consecutive slots are summed. The largest sum over
	 * all motors and frames, plus a per-slot allowance, is the result.
	 */
	static double calculateMultilapseMinInterval() {
        boolean slotsInUse[] = new boolean [10];

		//check how many slots are in use
		int slotsUsedCounter = 0;
		for (int t = 0; t < 10; t++) {
			for (int a = 1; a <= MotorObject.MOTORS_MAP.size(); a++) {
				// A slot counts as in use only when some motor has at least two keyframes in it,
				// since a single keyframe gives no segment to move along. Motors are looked up by
				// the keys "1" to the map size.
				if (MotorObject.MOTORS_MAP.get(Integer.toString(a)).keyframesList[t].size() >= 2) {
					slotsInUse[t] = true;
					slotsUsedCounter++;
					break;
				}
			}
		}

		// With zero or one slot in use there is nothing to move between, so no minimum applies.
		if (slotsUsedCounter <= 1 )
			return 0;

		//check what is the maximum time to set as limit
		for (int a = 1; a <= MotorObject.MOTORS_MAP.size(); a++)
			for (int t = 0; t < slotsUsedCounter; t++)
				for (int b = 1; b <= MotorObject.MOTORS_MAP.get(Integer.toString(a)).keyframesList[t].size(); b++)
					if (MotorObject.MOTORS_MAP.get(Integer.toString(a)).keyframesList[t].get(b - 1).time > ProModeObject.maxKeyframeTime)
						ProModeObject.maxKeyframeTime = MotorObject.MOTORS_MAP.get(Integer.toString(a)).keyframesList[t].get(b - 1).time;

		double max_time_this_frame[] = new double[10];
		int max_time_motor_number = 0;
		int max_time_frame_number = 0;
		double max_time = 0;
		for (int frame = 0; frame < ProModeObject.maxKeyframeTime * ProModeObject.fps; frame++) {

			double this_time = ((double) frame / ProModeObject.fps);

			double max_time_this_motor = 0;
			for (int motor = 1; motor <= MotorObject.MOTORS_MAP.size(); motor++) {
				MotorObject.Motor motor_object = MotorObject.MOTORS_MAP.get(Integer.toString(motor));

				for (int t = 0; t < slotsUsedCounter; t++) {

					double position_before = 0;

					double position_after = 0;
					//get position before
					for (int b = 0; b < (motor_object.keyframesList[t].size() - 1); b++) {
						// The match is half-open, so at exactly the last keyframe time no segment
						// matches and the position stays 0.
						if (this_time >= motor_object.keyframesList[t].get(b).time && this_time < motor_object.keyframesList[t].get(b + 1).time) {

							position_before = ProModeCanvasVelocity.getPositionAtTime(this_time, motor_object.keyframesList[t].get(b).time, motor_object.keyframesList[t].get(b).position,
                                    motor_object.keyframesList[t].get(b).controlPointFwX, motor_object.keyframesList[t].get(b).controlPointFwY, motor_object.keyframesList[t].get(b + 1).controlPointBwX,
                                    motor_object.keyframesList[t].get(b + 1).controlPointBwY, motor_object.keyframesList[t].get(b + 1).time, motor_object.keyframesList[t].get(b + 1).position);
						}
					}

					//get position after
					int slot_next = t+1;
					// The last slot wraps to slot 0, so the move back from the last slot to the
					// first is also counted.
					if (t == slotsUsedCounter-1)
						slot_next = 0;

					for (int b = 0; b < (motor_object.keyframesList[slot_next].size() - 1); b++) {
						if (this_time >= motor_object.keyframesList[slot_next].get(b).time && this_time < motor_object.keyframesList[slot_next].get(b + 1).time) {

							position_after = ProModeCanvasVelocity.getPositionAtTime(this_time, motor_object.keyframesList[slot_next].get(b).time, motor_object.keyframesList[slot_next].get(b).position,
                                    motor_object.keyframesList[slot_next].get(b).controlPointFwX, motor_object.keyframesList[slot_next].get(b).controlPointFwY, motor_object.keyframesList[slot_next].get(b + 1).controlPointBwX,
                                    motor_object.keyframesList[slot_next].get(b + 1).controlPointBwY, motor_object.keyframesList[slot_next].get(b + 1).time, motor_object.keyframesList[slot_next].get(b + 1).position);
						}
					}

					//check time
					double timeTaken = Math.abs(position_before - position_after) / MotorObject.getMaxMotorSpeed(motor_object);

                    // The raw travel time is scaled up, e.g. 100 units at a speed of 50 gives 2 s,
                    // and 2.858 s after scaling.
                    timeTaken = 1.429 * timeTaken;

					//minimum 1 second
					if (timeTaken < 1)
						timeTaken = 1;

					// Each slot-to-slot move costs at least 1 s, even when the positions are
					// equal.
					max_time_this_frame[t] = timeTaken;
				}

				double max_time_this_frame_all = 0;

				for (int t = 0; t < slotsUsedCounter; t++)
					max_time_this_frame_all += max_time_this_frame[t];

				if (max_time_this_frame_all > max_time_this_motor) {
					max_time_this_motor = max_time_this_frame_all;
					max_time_motor_number = motor;
				}
			}

			if (max_time_this_motor > max_time) {
				max_time = max_time_this_motor;
				max_time_frame_number = frame;
			}
		}

		Log.i("1", "Max Time at Frame " + max_time_frame_number + " of " + max_time + "s. from motor " + max_time_motor_number);

		// Worked example: max_time 5 s, 3 slots, and t_shutter + t_delay + t_static = 20 give 5 +
		// 3 * 20 / 10 = 11.
		double minimum_interval_to_shoot = max_time + slotsUsedCounter * (ProModeObject.t_shutter + ProModeObject.t_delay + ProModeObject.t_static) / (double) 10;

		Log.i("1", "Min. Multi-Lapse Interval is " + minimum_interval_to_shoot + " seconds");

		return minimum_interval_to_shoot;
    }



    /**
     * Stretches the active slot so that every segment flagged as over the speed limit comes back
     * under the motor's maximum speed. Every motor is scaled by one common factor, which keeps
     * their timing relative to each other. Each new keyframe time is then sent to the device.
     */
    static void autoFixKeyframes() {
        double longest_time_needed = 0;

		for (int motorNum = 1; motorNum <= MotorObject.MOTORS_MAP.size(); motorNum++) {
			MotorObject.Motor motor_object = MotorObject.MOTORS_MAP.get(Integer.toString(motorNum));

			for (int a = 0; a < (motor_object.keyframesList[ProModeObject.multilapseSlotActive].size() - 1); a++) {
				if (motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReached) {
					Log.i("1", "Speed limit reached at " + motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReachedAt);

					// Tries stretch amounts in steps of 0.01 up to 60. If none of them brings the
					// speed under the limit, the segment adds nothing to the factor.
					for (double scaleLengthBy = 0; scaleLengthBy < 60; scaleLengthBy += 0.01) {
						double controlLineX = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX;
						controlLineX *= (1 + scaleLengthBy);
                        double controlPointFwX = controlLineX;
						double controlPointBwX = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwX;
						controlPointBwX *= (1 + scaleLengthBy);

						double tExact = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a+1).time;
						double tExactExpand = tExact;
						tExactExpand *= (1 + scaleLengthBy);

						double controlLineYa = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwY;
						double controlLineYb = motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).controlPointBwY;

						//check if needed time is working

						double speedAtTime = ProModeCanvasVelocity.getSlopeAtTime(motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).speedLimitReachedAt * (1 + scaleLengthBy),
                                motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time,
                                motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).position,
                                controlPointFwX,
								controlLineYa,
								controlPointBwX,
								controlLineYb,
								tExactExpand,
                                motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a + 1).position);

                        // The first stretch that passes is taken, and the largest across all
                        // segments and motors wins, so the slowest segment sets the factor.
                        if (Math.abs(speedAtTime) <= MotorObject.getMaxMotorSpeed(motor_object)) {

                            Log.i("1", "Speed ok at " + scaleLengthBy);
                            Log.i("1", "Speed: " + speedAtTime);

                            if (scaleLengthBy > longest_time_needed)
                                longest_time_needed = scaleLengthBy;

							break;
						}
					}
				}
			}
		}
		// Turns the stretch into a multiplier with a small margin, e.g. 0.5 becomes 1.52. When no
		// segment hit the limit, everything is still scaled by 1.02.
		longest_time_needed += 1.02;
		//autofix

		for (int motorNum = 1; motorNum <= MotorObject.MOTORS_MAP.size(); motorNum++) {

			MotorObject.Motor motor_object = MotorObject.MOTORS_MAP.get(Integer.toString(motorNum));

			//scale every keyframe and send its new time to the device
			for (int a = 0; a < (motor_object.keyframesList[ProModeObject.multilapseSlotActive].size()); a++) {
				String data;

				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time *= longest_time_needed;
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointBwX *= longest_time_needed;
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX *= longest_time_needed;

				// Rounds up to one decimal, e.g. 3.14 becomes 3.2, so rounding never shortens a
				// segment.
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time = ((int) (Math.ceil(motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time * (double) 10)) / (double) 10);
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointBwX = ((int) (Math.ceil(motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointBwX * (double) 10)) / (double) 10);
				motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX = ((int) (Math.ceil(motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).controlPointFwX * (double) 10)) / (double) 10);

				//build the time command for this keyframe
				try {
					// The id packs motor * 1000 + (keyframe index + 1) * 10 + slot. For example,
					// motor 2, index 3, slot 1 gives 2041. The value is the time in whole frames,
					// e.g. 3.2 s at 25 fps is 80.
					data = "<" + motor_object.getBoxNumber() + ",XTI,2," + (Integer.parseInt(motor_object.getMotorNumber()) * 1000 + ((a + 1) * 10) + ProModeObject.multilapseSlotActive) +
                            "," + (int) ((motor_object.keyframesList[ProModeObject.multilapseSlotActive].get(a).time * ProModeObject.fps)) + ">";
					//write to device
					Bluetooth.mDataMDLP.setValue(data);
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Spaces the writes 250 ms apart. With N keyframes per motor, the calling
					// thread blocks for about N * 0.25 s per motor.
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    }


	/**
	 * mode 0 starts the current move from the beginning, mode 1 from the time marker, and mode 2
	 * plays all moves from the beginning.
	 */
	void startRecording(int mode) {
		String dialogText = getResources().getString(R.string.getting_ready_text);

		if (mode != 0 && mode != 2)
			dialogText = ProMode.context.getResources().getString(R.string.pro_getting_ready_to_marker);

		progress = new ProgressDialog(context);
		progress.setTitle(R.string.getting_ready);
		progress.setMessage(dialogText);
		progress.setCancelable(false);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					mTask.cancel(true);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Gives the cancelled task 200 ms before the stop command is written.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					Bluetooth.mDataMDLP.setValue("<0,XST,4,0,0,0,0>\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				ProModeObject.mode_status = 0;
				dialog.dismiss();
				updateScreen(0);
				dialog.dismiss();
			}
		});

		progress.show();

		// Without a connected device, the start is only simulated. The post runs after the dialog
		// is shown, and the 1 s sleep then holds the main thread.
		if (Bluetooth.demo_mode || noPine2Connected) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					progress.dismiss();
					ProModeObject.mode_status = 1;
					updateScreen(0);
				}
			});
		} else {
			ProModeObject.mode_status = 2;
		}

		if (ProModeObject.recordingMode) {
			ProModeObject.looping_status = false;
			ProModeObject.keep_active = false;
		}
		if (mode != 0 && mode != 2) {
			// The start frame is truncated, e.g. a marker at 4.5 s at 25 fps starts at frame 112.
			ProModeObject.start_at_frame = (int) (ProModeObject.timeMarkerTime * ProModeObject.fps);
			ProModeObject.frame_count_variable = ProModeObject.start_at_frame;
		}
		else {
			ProModeObject.start_at_frame = 0;
			ProModeObject.timeMarkerTime = 0;
			ProModeObject.frame_count_variable = ProModeObject.start_at_frame;
			horizontalScrollView.scrollTo(0,0);
		}
		if (mode == 2) {
			//disable slots
			ProModeObject.multilapseSlotActive = 0;
			// 0 is used for "all moves". Other modes store the active slot plus one.
			ProModeObject.multilapseOnlyPlaySlot = 0;
		}
		else
			ProModeObject.multilapseOnlyPlaySlot = ProModeObject.multilapseSlotActive+1;



		if (!Bluetooth.demo_mode && !noPine2Connected) {

			// report the recording start in the background
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

				@Override
				public void run() {
					HttpClient httpclient;
					try {
						String number_of_frames = Integer.toString(ProModeObject.num_frames);
						String number_of_motors = Integer.toString(MotorObject.MOTORS_MAP.size());

						String recordingMode = "video";

						if (ProModeObject.recordingMode == true)
							recordingMode = "tl";

						String slaveMode = "reg";
						if (ProModeObject.slave_status == true)
							slaveMode = "slave";


						Calendar c = Calendar.getInstance();
						String dateData = "" + Integer.toString(c.get(Calendar.YEAR)) + "_" + Integer.toString((c.get(Calendar.MONTH) + 1)) + "_" + Integer.toString(c.get(Calendar.DATE));
						String timeData = "" + Integer.toString(c.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(c.get(Calendar.MINUTE)) + ":" + Integer.toString(c.get(Calendar.SECOND));

						String macAdd = "";
						// Boxes are looked up by the keys "1" to the map size.
						for (int a = 1; a <= BoxObject.BOX_MAP.size(); a++) {
							if (a > 1)
								macAdd += "/";
							macAdd += BoxObject.BOX_MAP.get(Integer.toString(a)).getMacAddress();
						}

						String data = "A," + dateData + "," + timeData + "," + macAdd + "," + number_of_frames + "," + number_of_motors + "," + recordingMode + "," + slaveMode;
						httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost("https://tracking.example/data/app/AppProTracking.php?value=" + data);
						// Runs off the main thread. Any failure is only logged, and recording
						// starts regardless.
						try {
							httpclient.execute(httppost);
						} finally {
							httpclient.getConnectionManager().shutdown();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});


			// Kept so the cancel button can stop it. In demo mode it is not reassigned, and the
			// cancel path catches the resulting exception.
			mTask = new TaskStart().execute();
		}
		// Clears playback counters and received data so that nothing from a previous run is read
		// as a response to this one.
		ProModeObject.time_count_variable = 0;
		ProModeObject.looping_direction = 0;
		Bluetooth.data_received = "";
		Bluetooth.data_received_final = "";
		Bluetooth.data_received_last = "";
		wait_for_position_video = false;
		wait_for_start_position_video = true;
		wait_for_start_position_count_video = 0;
		request_positions_video = false;
	}

	void showStartOptionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.pro_start_options);
		builder.setMessage(R.string.pro_start_options_info);
		dialogView = ProMode.context.getLayoutInflater().inflate(R.layout.pro_mode_starting_options, null);
		builder.setView(dialogView);


		Button pro_mode_current_from_beginning = (Button) dialogView.findViewById(R.id. pro_mode_current_from_beginning);
		Button pro_mode_current_from_marker = (Button) dialogView.findViewById(R.id. pro_mode_current_from_marker);
		Button pro_mode_all_moves_from_beginning = (Button) dialogView.findViewById(R.id. pro_mode_all_moves_from_beginning);

		// Starting from the marker is offered only when recordingMode is set, which is reported as
		// "tl" above.
		if (ProModeObject.recordingMode)
			pro_mode_current_from_marker.setVisibility(View.VISIBLE);
		else
			pro_mode_current_from_marker.setVisibility(View.GONE);


		// The all-moves option exists only when multi-lapse is active.
		if (ProModeObject.multilapseActive)
			pro_mode_all_moves_from_beginning.setVisibility(View.VISIBLE);
		else
			pro_mode_all_moves_from_beginning.setVisibility(View.GONE);


		pro_mode_current_from_beginning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Closes the options dialog before the progress dialog opens.
				alertDialog.dismiss();
				startRecording(0);
			}
		});

		pro_mode_current_from_marker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
				startRecording(1);
			}
		});

		pro_mode_all_moves_from_beginning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
				startRecording(2);
			}
		});

		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling returns to screen state 0 without starting anything.
				updateScreen(0);
			}
		});

		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Shows a dialog that rescales all keyframes of the active multilapse slot so the latest one
	 * lands on the entered duration, in seconds or in frames depending on recordingMode.
	 */
	static void showScaleTimeDialog() {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setCancelable(false);
		if (!ProModeObject.recordingMode) {
			dialog.setTitle(R.string.scale_keyframes_time);
		} else {
			dialog.setTitle(R.string.scale_keyframes_frames);
		}

		LinearLayout ll = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(lp);
		ll.setGravity(Gravity.CENTER_VERTICAL);

		double maxTimeInSeconds = 0.0;
		MotorObject.Motor tmp_motor = null;

		// Find longest available lane from all keyframe lists
		for (int iterator = 1; iterator <= MotorObject.MOTORS_MAP.size(); iterator++) {

			tmp_motor = MotorObject.MOTORS_MAP.get(Integer.toString(iterator));

			for (int i = 0; i < tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
					.size(); i++) {

				if (tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
						.get(i).time > maxTimeInSeconds) {

					maxTimeInSeconds = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
							.get(i).time;
				}
			}
		}

		// Truncates to one decimal rather than rounding, e.g. 12.37 s becomes 12.3 s; every
		// keyframe is later scaled against this value.
		final double maxTimeRounded = ((int) (maxTimeInSeconds * 10)) / 10.0;
		double currentValue = 0;

		if (!ProModeObject.recordingMode) {
			currentValue = maxTimeRounded;
		} else {
			// In recording mode the pickers hold frames divided by 10, e.g. 12.3 s at 25 fps gives
			// 30.75, shown as the digits 0 3 0 7 with no dot, which reads as 307 frames.
			currentValue = (maxTimeRounded * ProModeObject.fps) / 10.0;
		}

		// create TextView
		TextView tv1 = new TextView(context);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.topMargin = Utils.pxFromDp(context, 20);
		lp1.leftMargin = Utils.pxFromDp(context, 20);
		lp1.rightMargin = Utils.pxFromDp(context, 20);
		tv1.setLayoutParams(lp1);
		tv1.setTextSize(16);
		tv1.setGravity(Gravity.CENTER);

		if (ProModeObject.recordingMode) {
			tv1.setText(context.getResources().getString(
					R.string.scale_keyframes_frames_info_1)
					+ " "
					+ Integer.toString((int) (maxTimeRounded * ProModeObject.fps))
					+ " "
					+ context.getResources().getString(
							R.string.scale_keyframes_frames_info_2));
		} else {
			tv1.setText(context.getResources().getString(
					R.string.scale_keyframes_time_info_1)
					+ " "
					+ String.format("%.1f", maxTimeRounded)
					+ " "
					+ context.getResources().getString(
							R.string.scale_keyframes_time_info_2));
		}
		ll.addView(tv1);

		LinearLayout ll1 = new LinearLayout(context);
		ll1.setOrientation(LinearLayout.HORIZONTAL);
		ll1.setLayoutParams(lp);
		ll1.setGravity(Gravity.CENTER_VERTICAL);
		final NumberPicker nomPicker10 = new NumberPicker(context);
		final NumberPicker nomPicker20 = new NumberPicker(context);
		final NumberPicker nomPicker30 = new NumberPicker(context);
		final NumberPicker nomPicker40 = new NumberPicker(context);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				Utils.pxFromDp(context, 44),
				LinearLayout.LayoutParams.WRAP_CONTENT);

		nomPicker10.setMaxValue(9);
		nomPicker10.setMinValue(0);
		nomPicker10.setWrapSelectorWheel(false);
		// Four digit pickers (hundreds, tens, ones, tenths) cover 0 to 999.9 only.
		nomPicker10.setValue((int) (currentValue / 100));
		nomPicker10.setLayoutParams(layoutParams1);
		ll1.addView(nomPicker10);

		nomPicker20.setMaxValue(9);
		nomPicker20.setMinValue(0);
		nomPicker20.setWrapSelectorWheel(false);
		nomPicker20.setValue((int) (currentValue / 10 % 10));
		nomPicker20.setLayoutParams(layoutParams1);
		ll1.addView(nomPicker20);

		nomPicker30.setMaxValue(9);
		nomPicker30.setMinValue(0);
		nomPicker30.setWrapSelectorWheel(false);
		nomPicker30.setValue((int) (currentValue / 1 % 10));
		nomPicker30.setLayoutParams(layoutParams1);
		ll1.addView(nomPicker30);

		TextView tv2 = new TextView(context);
		tv2.setTextSize(20);
		tv2.setGravity(Gravity.CENTER_VERTICAL);
		tv2.setText(".");
		tv2.setPadding(20, 0, 20, 0);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.CENTER_VERTICAL;
		tv2.setLayoutParams(lp2);

		if (!ProModeObject.recordingMode) {
			ll1.addView(tv2);
		}

		nomPicker40.setMaxValue(9);
		nomPicker40.setMinValue(0);
		nomPicker40.setWrapSelectorWheel(false);
		nomPicker40.setValue((int) (currentValue * 10 % 10));
		nomPicker40.setLayoutParams(layoutParams1);
		ll1.addView(nomPicker40);

		ll.addView(ll1);

		dialog.setView(ll);

		dialog.setPositiveButton(R.string.set_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {

						// Rebuilds the value from the four digits, e.g. 0, 1, 2 and 5 give 12.5.
						double new_total_duration = ((nomPicker10.getValue()) * 100)
								+ ((nomPicker20.getValue()) * 10)
								+ ((nomPicker30.getValue())
										* 1)
								+ ((nomPicker40.getValue()) / 10.0);

						if (ProModeObject.recordingMode) {
							// Converts the frame count back to seconds, e.g. digits 0 3 0 7 give
							// 30.7 * 10 / 25 = 12.28 s.
							new_total_duration = new_total_duration * 10.0
									/ ProModeObject.fps;
						}

						// Minimum 1 second
						if (new_total_duration < 1.0) {
							new_total_duration = 1.0;
						}

						MotorObject.Motor tmp_motor = null;

						// Run through all available motors
						for (int iterator = 1; iterator <= MotorObject.MOTORS_MAP
								.size(); iterator++) {

							tmp_motor = MotorObject.MOTORS_MAP
									.get(Integer.toString(iterator));

							// Run through all available keyframes
							for (int iterator_keyframes = 0; iterator_keyframes < tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
									.size(); iterator_keyframes++) {

								// Offsets must be taken before time is overwritten below, because
								// control point X values are stored as absolute times and are
								// rebuilt from the new time.
								double cp_backward_offset = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).controlPointBwX
										- tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
												.get(iterator_keyframes).time;

								double cp_forward_offset = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).controlPointFwX
										- tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
												.get(iterator_keyframes).time;

								// Update TIME axis
								// Calculate scale factor between current
								// and new max duration and update all
								// keyframes including backward and forward
								// control points
								tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).time = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).time
										* (new_total_duration / maxTimeRounded);

								// Calculate Control Point X
								// position as an offset from TIME moved towards
								// new duration
								// CP position Y will be left untouched
								tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).controlPointBwX = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).time
										+ (cp_backward_offset * (new_total_duration / maxTimeRounded));

								tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).controlPointFwX = tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
										.get(iterator_keyframes).time
										+ (cp_forward_offset * (new_total_duration / maxTimeRounded));

								// Transfer updated keyframe to MDLP,
								// the keyframe time gets converted to frames
								try {
									// Keyframe id is motor * 1000 + (index + 1) * 10 + slot, e.g.
									// motor 2, third keyframe, slot 4 gives 2034; ids stay
									// distinct only while a slot has fewer than 100 keyframes. The
									// time is sent as whole frames.
									Bluetooth.mDataMDLP
											.setValue("<"
													+ String.valueOf(tmp_motor
															.getBoxNumber())
													+ ",XTI,2,"
													+ (((Integer.parseInt(tmp_motor
															.getMotorNumber())) * 1000)
															+ ((iterator_keyframes + 1) * 10) + ProModeObject.multilapseSlotActive)
													+ ","
													+ ((int) (tmp_motor.keyframesList[ProModeObject.multilapseSlotActive]
															.get(iterator_keyframes)
															.time * ProModeObject.fps))
													+ ">");
									Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									// Runs inside the click handler on the UI thread, so the
									// dialog blocks 300 ms per keyframe, e.g. 3 motors with 5
									// keyframes each block about 4.5 s.
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}

						}

						// backup keyframe buffer
						backupRestoreKeyframes(true, true);
						updateScreen(0);
					}
				}); // end of dialog.setPositiveButton

		dialog.setNegativeButton(R.string.cancel_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		final AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Asks each active motor for its position on a background thread, and only while mode_status
	 * is 0.
	 */
	public static void getCurrentPositionsAllMotors() {

		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {

				if (ProModeObject.mode_status == 0) {
					MotorObject.Motor tmp_motor = null;

					// Runs thru all active motors and asks controller for
					// current position
					for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP
							.entrySet()) {

						tmp_motor = entry.getValue();

						if (tmp_motor.getState() == true) {
							try {
								// Waits 500 ms before each request, so replies to consecutive
								// motors come in one at a time.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Clears the receive buffers and resets the video flags so the next
							// reply is read as a position answer for this motor.
							Bluetooth.data_received = "";
							Bluetooth.data_received_final = "";

							wait_for_position_video = true;
							request_positions_video = false;
							wait_for_finished_video = false;
							wait_for_start_position_video = false;
							position_ready_count_video = 0;

							try {
								Bluetooth.mDataMDLP
										.setValue("<"
												+ String.valueOf(tmp_motor
														.getBoxNumber())
												+ ",MGP,1,"
												+ tmp_motor.getMotorNumber()
												+ ">\r\n");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Runs even when mode_status is not 0, so the progress dialog is always closed.
				Homescreen.progress.dismiss();
			}
		});
	}

	/**
	 * Writes all pro mode settings and every keyframe of all 10 slots to the shared preferences;
	 * an exception before commit means nothing is written in this call.
	 */
	public static void saveSharedPrefs() {

		try {

			// Generic
			editor.putBoolean("pro_recording_mode", ProModeObject.recordingMode);
			editor.putBoolean("pro_show_keyframe_markers",
					ProModeObject.showKeyframeMarkers);
			editor.putBoolean("pro_show_position_line",
					ProModeObject.showPositionLine);
			editor.putBoolean("pro_show_position_values",
					ProModeObject.showPositionValues);
			editor.putBoolean("pro_multilapse_active",
					ProModeObject.multilapseActive);
			editor.putInt("pro_multilapse_slot_active",
					ProModeObject.multilapseSlotActive);
			editor.putString("pro_multilapse_name_1",
					ProModeObject.multilapseSlotNames[0]);
			editor.putString("pro_multilapse_name_2",
					ProModeObject.multilapseSlotNames[1]);
			editor.putString("pro_multilapse_name_3",
					ProModeObject.multilapseSlotNames[2]);
			editor.putString("pro_multilapse_name_4",
					ProModeObject.multilapseSlotNames[3]);
			editor.putString("pro_multilapse_name_5",
					ProModeObject.multilapseSlotNames[4]);
			editor.putString("pro_multilapse_name_6",
					ProModeObject.multilapseSlotNames[5]);
			editor.putString("pro_multilapse_name_7",
					ProModeObject.multilapseSlotNames[6]);
			editor.putString("pro_multilapse_name_8",
					ProModeObject.multilapseSlotNames[7]);
			editor.putString("pro_multilapse_name_9",
					ProModeObject.multilapseSlotNames[8]);
			editor.putString("pro_multilapse_name_10",
					ProModeObject.multilapseSlotNames[9]);
			editor.putInt("pro_default_ease",
					ProModeObject.defaultBezierControlPointRatio);
			editor.putBoolean("pro_inbetween_smooth",
					ProModeObject.inBetweenKeyframesSooth);
			editor.putInt("pro_focus", ProModeObject.t_focus);
			editor.putInt("pro_shutter", ProModeObject.t_shutter);
			editor.putInt("pro_delay", ProModeObject.t_delay);
			editor.putInt("pro_static", ProModeObject.t_static);
			editor.putInt("pro_motor", ProModeObject.t_motor);
			editor.putInt("pro_interval", ProModeObject.t_interval);
			editor.putBoolean("pro_slave", ProModeObject.slave_status);
			// Doubles are stored as strings because SharedPreferences has no double type; reading
			// them back needs Double.parseDouble.
			editor.putString("pro_fps", Double.toString(ProModeObject.fps));
			editor.putBoolean("pro_keep_active", ProModeObject.keep_active);
			editor.putBoolean("pro_loop", ProModeObject.looping_status);
			editor.putBoolean("pro_shedule_start", ProModeObject.schedule_start);
			editor.putInt("pro_delay_minutes", ProModeObject.start_delay_minutes);
			editor.putInt("pro_delay_type", ProModeObject.start_delay_type);
			editor.putInt("pro_frames_keep_active_on",
					ProModeObject.frame_count_keep_active_on);
			editor.putInt("pro_frames_loop_off",
					ProModeObject.frame_count_loop_mode_off);
			editor.putLong("pro_start_time", ProModeObject.start_time_seconds);

			editor.putString("pro_seconds_start",
					Double.toString(ProModeObject.millis_start));
			editor.putString("pro_seconds_end",
					Double.toString(ProModeObject.millis_end));
			editor.putString("pro_seconds_pause",
					Double.toString(ProModeObject.millis_pause));
			editor.putString("pro_seconds_pause_delta",
					Double.toString(ProModeObject.millis_delta_pause));

			editor.putString("pro_max_time",
					Double.toString(ProModeObject.maxKeyframeTime));

			// Video Trigger

			editor.putInt("pro_video_trigger_signal",
					ProModeObject.triggerFunction);

			// Motor specific

			MotorObject.Motor tmp_motor = null;

			for (int iterator = 1; iterator <= MotorObject.MOTORS_MAP.size(); iterator++) {

				tmp_motor = MotorObject.MOTORS_MAP.get(Integer.toString(iterator));

				// Always writes 10 slots, so each keyframesList must have at least 10 entries.
				for (int i = 0; i < 10; i++) {

					// The count per slot bounds later reads; keys left over from keyframes that no
					// longer exist are not removed, but lie beyond this count.
					editor.putInt(tmp_motor.getBoxMac() + "_"
							+ tmp_motor.getMotorNumber() + "_num_kf_slot_" + i,
							tmp_motor.keyframesList[i].size());

					// Transfer all keyframes
					for (int i2 = 1; i2 <= tmp_motor.keyframesList[i].size(); i2++) {
						// Keyframe numbers in keys start at 1, and values are narrowed to float,
						// so some double precision is lost.
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_time",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).time);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_pos",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).position);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_cpfx",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).controlPointFwX);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_cpfy",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).controlPointFwY);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_cpbx",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).controlPointBwX);
						editor.putFloat(tmp_motor.getBoxMac() + "_"
								+ tmp_motor.getMotorNumber() + "_" + "kf_" + i2
								+ "_slot_" + i + "_cpby",
								(float) tmp_motor.keyframesList[i].get(i2 - 1).controlPointBwY);
					}
				}
			}

			// commit writes synchronously on the calling thread.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static void loadSharedPrefs() {

        // Each preference key has a default, so a fresh install loads usable values without any
        // prior save.
        ProModeObject.recordingMode = sharedPref.getBoolean("pro_recording_mode", false);
        ProModeObject.showKeyframeMarkers = sharedPref.getBoolean("pro_show_keyframe_markers", true);
        ProModeObject.showPositionLine = sharedPref.getBoolean("pro_show_position_line", true);
        ProModeObject.showPositionValues = sharedPref.getBoolean("pro_show_position_values", true);
        ProModeObject.defaultBezierControlPointRatio = sharedPref.getInt("pro_default_ease", 30);
        ProModeObject.inBetweenKeyframesSooth = sharedPref.getBoolean("pro_inbetween_smooth", true);

        ProModeObject.multilapseActive = sharedPref.getBoolean("pro_multilapse_active", false);
        ProModeObject.multilapseSlotNames[0] = sharedPref.getString("pro_multilapse_name_1", "Move #1");
        ProModeObject.multilapseSlotNames[1] = sharedPref.getString("pro_multilapse_name_2", "Move #2");
        ProModeObject.multilapseSlotNames[2] = sharedPref.getString("pro_multilapse_name_3", "Move #3");
        ProModeObject.multilapseSlotNames[3] = sharedPref.getString("pro_multilapse_name_4", "Move #4");
        ProModeObject.multilapseSlotNames[4] = sharedPref.getString("pro_multilapse_name_5", "Move #5");
        ProModeObject.multilapseSlotNames[5] = sharedPref.getString("pro_multilapse_name_6", "Move #6");
        ProModeObject.multilapseSlotNames[6] = sharedPref.getString("pro_multilapse_name_7", "Move #7");
        ProModeObject.multilapseSlotNames[7] = sharedPref.getString("pro_multilapse_name_8", "Move #8");
        ProModeObject.multilapseSlotNames[8] = sharedPref.getString("pro_multilapse_name_9", "Move #9");
        ProModeObject.multilapseSlotNames[9] = sharedPref.getString("pro_multilapse_name_10", "Move #10");
        ProModeObject.multilapseSlotActive = sharedPref.getInt("pro_multilapse_slot_active", 0);

        ProModeObject.t_focus = sharedPref.getInt("pro_focus", 0);
        ProModeObject.t_shutter = sharedPref.getInt("pro_shutter", 3);
        ProModeObject.t_delay = sharedPref.getInt("pro_delay", 5);
        ProModeObject.t_motor = sharedPref.getInt("pro_motor", 5);
        ProModeObject.t_static = sharedPref.getInt("pro_static", 5);
        ProModeObject.t_interval = sharedPref.getInt("pro_interval", 30);
        ProModeObject.slave_status = sharedPref.getBoolean("pro_slave", false);
        // Doubles are stored as strings because SharedPreferences has no double type. A
        // non-numeric stored string makes Double.valueOf throw NumberFormatException.
        ProModeObject.fps = Double.valueOf(sharedPref.getString("pro_fps", "25"));
        ProModeObject.keep_active = sharedPref.getBoolean("pro_keep_active", false);
        ProModeObject.looping_status = sharedPref.getBoolean("pro_loop", false);
        ProModeObject.schedule_start = sharedPref.getBoolean("pro_shedule_start", false);
        ProModeObject.start_delay_minutes = sharedPref.getInt("pro_delay_minutes", 0);
        ProModeObject.start_delay_type = sharedPref.getInt("pro_delay_type", 0);
        ProModeObject.start_time_seconds = sharedPref.getLong("pro_start_time", 0);
        // Date treats the stored long as milliseconds since the epoch. The default 0 gives the
        // epoch itself.
        ProModeObject.start_time = new Date(ProModeObject.start_time_seconds);

        ProModeObject.frame_count_keep_active_on = sharedPref.getInt("pro_frames_keep_active_on", 0);
        ProModeObject.frame_count_loop_mode_off = sharedPref.getInt("pro_frames_loop_off", 0);

        ProModeObject.millis_start = Double.valueOf(sharedPref.getString("pro_seconds_start", "0"));
        ProModeObject.millis_end = Double.valueOf(sharedPref.getString("pro_seconds_end", "0"));
        ProModeObject.millis_pause = Double.valueOf(sharedPref.getString("pro_seconds_pause", "0"));
        ProModeObject.millis_delta_pause = Double.valueOf(sharedPref.getString("pro_seconds_pause_delta", "0"));

        ProModeObject.maxKeyframeTime = Double.valueOf(sharedPref.getString("pro_max_time", "0"));

        ProModeObject.triggerFunction = sharedPref.getInt("pro_video_trigger_signal", 0);

        // Motors are looked up by the string keys "1" to MOTORS_MAP.size(), so the map keys must
        // run without gaps from "1".
        for(int c = 1; c <= MotorObject.MOTORS_MAP.size(); c++) {

            final MotorObject.Motor this_motor = MotorObject.MOTORS_MAP.get(Integer.toString(c));

            // loads slots until the first one that already holds keyframes
            for(int i2 = 0; i2 < 10 && this_motor.keyframesList[i2].size() <= 0; i2++) {
                // Keys follow "<boxMac>_<motorNumber>_num_kf_slot_<slot>", with slot 0 to 9. A
                // missing count reads as 0, so that slot stays empty.
                int number_of_keyframes = sharedPref.getInt(this_motor.getBoxMac() + "_" + this_motor.getMotorNumber() + "_num_kf_slot_" + i2, 0);
                for (int i = 1; i <= number_of_keyframes; i++) {
                    // Stored keyframe numbers start at 1 and list indices at 0. Keyframe i=1 of
                    // slot 2 is read from "<boxMac>_<motorNumber>_kf_1_slot_2_time" into index 0.
                    this_motor.keyframesList[i2].add(i - 1, new MotorObject.BezierKeyframe());
                    this_motor.keyframesList[i2].get(i - 1).time = sharedPref.getFloat(this_motor.getBoxMac() + "_" + this_motor.getMotorNumber() + "_kf_" + i + "_slot_" + i2 + "_time", 0);
                    this_motor.keyframesList[i2].get(i - 1).position = sharedPref.getFloat(this_motor.getBoxMac() + "_" + this_motor.getMotorNumber() + "_kf_" + i + "_slot_" + i2 + "_pos", 0);
                    this_motor.keyframesList[i2].get(i - 1).controlPointFwX = sharedPref.getFloat(this_motor.getBoxMac() + "_" + this_motor.getMotorNumber() + "_kf_" + i + "_slot_" + i2 + "_cpfx", 0);
                    this_motor.keyframesList[i2].get(i - 1).controlPointFwY = sharedPref.getFloat(this_motor.getBoxMac() + "_" + this_motor.getMotorNumber() + "_kf_" + i + "_slot_" + i2 + "_cpfy", 0);
                    this_motor.keyframesList[i2].get(i - 1).controlPointBwX = sharedPref.getFloat(this_motor.getBoxMac() + "_" + this_motor.getMotorNumber() + "_kf_" + i + "_slot_" + i2 + "_cpbx", 0);
                    this_motor.keyframesList[i2].get(i - 1).controlPointBwY = sharedPref.getFloat(this_motor.getBoxMac() + "_" + this_motor.getMotorNumber() + "_kf_" + i + "_slot_" + i2 + "_cpby", 0);
                }
            }
        }
    }

    /**
     * Returns the selection when allowed and -1 after showing a toast when not. Slot x counts as
     * filled when at least one motor has two or more keyframes there. Selection 3 requires slot
     * index 2 to be filled. A selection above 10 or below 0 indexes past filled_slots.
     */
    int verifyMultilapseSlotSelection (final int selection) {
        //checks whether the slot before the selected multilapse slot holds motor movement data.
        //if it does not, an error is shown and -1 is returned.

        boolean filled_slots[] = {false, false, false, false, false, false, false, false, false, false};

        // Slot 0 has no predecessor, and without this return selection-1 would be -1.
        if(selection == 0) return 0;

        for (int x = 0; x < 10; x++) {
            for (int y = 1; y <= MotorObject.MOTORS_MAP.size(); y++) {
                // One keyframe is not counted; a slot needs a start and an end point.
                if(MotorObject.MOTORS_MAP.get(Integer.toString(y)).keyframesList[x].size() >= 2) {
                    filled_slots[x] = true;
                    break;
                }
            }
        }

        if(filled_slots[selection-1] == false) {
            Toast.makeText(context, context.getResources().getString(R.string.pro_fill_previous_slots), Toast.LENGTH_LONG).show();
            return -1;
        } else return selection;
    }

    @Override
    protected void onResume() {
        super.onResume();

        activity_active = true;

        // The demo controller is added only in demo mode and only when no motor is present, so
        // returning to the screen does not add it twice.
        if (Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()) {
            Utils.addDemoController();
        }
        // The timer restarts for mode 3, or for mode 1 only when a scheduled start with a positive
        // delay is set. onPause stops it again.
        if (ProModeObject.mode_status == 3 || (ProModeObject.mode_status == 1 && ProModeObject.schedule_start && ProModeObject.start_delay_minutes > 0)) {
            ProModeObject.startTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Preferences and mode status are saved before the timer stops and before activity_active
        // is cleared.
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();

        ProModeObject.stopTimer();

        activity_active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Repeats the save and timer stop from onPause.
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();

        ProModeObject.stopTimer();
    }

    /**
     * The game-controller battery value selects the menu. Above 8 gives 100, 7-8 gives 80, 5-6
     * gives 60, 3-4 gives 40, 1-2 gives 20, 0 gives 0, and any negative value gives the plain menu
     * without a level. For example, 7 inflates menu_pro_mode_80.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater = getMenuInflater();

        //the menu variant shows the battery level of the game-controller.
        if(ProModeObject.ps4ControllerBatteryStatus > 8) menuInflater.inflate(R.menu.menu_pro_mode_100, menu);
        else if(ProModeObject.ps4ControllerBatteryStatus > 6) menuInflater.inflate(R.menu.menu_pro_mode_80, menu);
        else if(ProModeObject.ps4ControllerBatteryStatus > 4) menuInflater.inflate(R.menu.menu_pro_mode_60, menu);
        else if(ProModeObject.ps4ControllerBatteryStatus > 2) menuInflater.inflate(R.menu.menu_pro_mode_40, menu);
        else if(ProModeObject.ps4ControllerBatteryStatus > 0) menuInflater.inflate(R.menu.menu_pro_mode_20, menu);
        else if(ProModeObject.ps4ControllerBatteryStatus == 0) menuInflater.inflate(R.menu.menu_pro_mode_0, menu);
        else if(ProModeObject.ps4ControllerBatteryStatus < 0) menuInflater.inflate(R.menu.menu_pro_mode, menu);

        return true;
    }

    // Returns the screen width as a percentage of 640 px
    private int getScale() {
        // The width is divided by 640, multiplied by 100 and truncated. A 1080 px wide display
        // gives 1.6875, then 168.75, then 168.
        Double val = new Double(((WindowManager)
                getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth())/new Double(640);
        val = val * 100d;
        return val.intValue();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The Home/Up item behaves exactly like the back button.
            ProMode.this.onBackPressed();
            return true;
        }

        if(id == R.id.save) {

            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.pro_store_motor_positions);
            dialog.setCancelable(false);
            dialog.setMessage(context.getResources().getString(R.string.pro_store_motor_positions_info));
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.setPositiveButton(R.string.save_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //store the current motor positions
                    try {
                        // This click handler runs on the main thread, so the 200 ms pause blocks
                        // the UI. An interrupt is only logged.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The command is framed as "<...>" with comma-separated fields; the last
                        // field is 1 to store and 0 to reset. Write errors are only logged.
                        Bluetooth.mDataMDLP.setValue("<0,MSP,1,1>");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This toast is shown even when the write above threw.
                    Toast.makeText(context, context.getResources().getString(R.string.pro_positions_stored), Toast.LENGTH_LONG).show();
                }
            });
            dialog.setNeutralButton(context.getResources().getString(R.string.pro_reset_positions), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //reset the stored motor positions
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<0,MSP,1,0>");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog alert = dialog.create();
            // show() must come before the lookup of the message view, because the dialog builds
            // its views when shown.
            alert.show();
            ((TextView)alert.findViewById(android.R.id.message)).setTextSize(14);
            return true;
        }

        if(id == R.id.backwards) {
            backupRestoreKeyframes(false, false);
            updateScreen(0);
            return true;
        }

        if(id == R.id.forward) {
            backupRestoreKeyframes(true, false);
            updateScreen(0);
            return true;
        }

        if(id == R.id.cam) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });

            inflater = context.getLayoutInflater();
            // The view is inflated without a parent and kept in a static field, so it outlives
            // this dialog.
            dialogView = inflater.inflate(R.layout.camera_parameters_screen, null);

            builder.setView(dialogView);

            cameraModel = (TextView) dialogView.findViewById(R.id.camera_model_text);

        /* start livestream */
            WebView webview = (WebView) dialogView.findViewById(R.id.camera_webview);
            webview.requestFocus();
            webview.getSettings().setLightTouchEnabled(true);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setGeolocationEnabled(true);
            webview.setSoundEffectsEnabled(true);
            webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.loadUrl(sharedPref.getString("pro_camera_live_view_url", "http://192.168.42.1:8081"));
        /* end livestream */

            spinnerShutterspeed = (Spinner) dialogView.findViewById(R.id.spinner_shutterspeed);
            spinnerAperture = (Spinner) dialogView.findViewById(R.id.spinner_aperture);
            spinnerIso = (Spinner) dialogView.findViewById(R.id.spinner_iso);

            ArrayAdapter adapterShutterspeed = new ArrayAdapter<>(ProMode.this, R.layout.spinner_camera, BoxObject.VALUES_SHUTTERSPEED);
            adapterShutterspeed.setDropDownViewResource(R.layout.spinner_item);
            spinnerShutterspeed.setAdapter(adapterShutterspeed);
            spinnerShutterspeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {

                    // The counter is static and shared across dialog openings, and this class only
                    // ever increments it. No command is sent until the third callback; earlier
                    // ones, such as the callback Android fires after setAdapter, are ignored.
                    spinnerCheckShutterSpeed++;

                    if(spinnerCheckShutterSpeed>2) {
                        try {
                            // The command carries the list entry's text rather than the spinner
                            // position, e.g. "<0,CSS,1," + entry + ">".
                            Bluetooth.mDataMDLP.setValue("<0,CSS,1," + BoxObject.VALUES_SHUTTERSPEED.get(position) + ">");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            ArrayAdapter adapterAperture = new ArrayAdapter<>(ProMode.this, R.layout.spinner_camera, BoxObject.VALUES_APERTURE);
            adapterAperture.setDropDownViewResource(R.layout.spinner_item);
            spinnerAperture.setAdapter(adapterAperture);
            spinnerAperture.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {

                    spinnerCheckAperture++;

                    if(spinnerCheckAperture>2) {
                        try {
                            Bluetooth.mDataMDLP.setValue("<0,CAS,1," + BoxObject.VALUES_APERTURE.get(position) + ">");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            ArrayAdapter adapterIso = new ArrayAdapter<>(this, R.layout.spinner_camera, BoxObject.VALUES_ISO);
            adapterIso.setDropDownViewResource(R.layout.spinner_item);
            spinnerIso.setAdapter(adapterIso);
            spinnerIso.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {

                    spinnerCheckIso++;

                    if(spinnerCheckIso>2) {
                        try {
                            Bluetooth.mDataMDLP.setValue("<0,CIS,1," + BoxObject.VALUES_ISO.get(position) + ">");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        /* get values from camera */
            try {
                // The four queries run in the order CMG, CSG, CAG, CIG. All reuse the one
                // characteristic object and are separated by 200 ms pauses on the main thread. The
                // dialog appears only after about 800 ms. A failed write is logged and the next
                // query is still sent.
                Bluetooth.mDataMDLP.setValue("<0,CMG,0>");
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
                Bluetooth.mDataMDLP.setValue("<0,CSG,0>");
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
                Bluetooth.mDataMDLP.setValue("<0,CAG,0>");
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
                Bluetooth.mDataMDLP.setValue("<0,CIG,0>");
                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            // The dialog is not cancelable, so this button is the only way to close it.
            builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }

        if(id == R.id.game) {
            Intent intent = new Intent(this, GameControllerSettings.class);
            intent.putExtra("1", "1");
            startActivity(intent);
            return true;
        }

        if(id==R.id.action_info){
            Intent intent = new Intent(this, Info.class);
            intent.putExtra("1", "15");
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Uploads the whole timeline. Every write reuses the one shared characteristic, so each write
	 * is followed by a 200 ms pause before the next setValue.
	 */
	private static class TaskStart extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Reset here so the slot loop below leaves the largest keyframe time of the played
			// slots.
			ProModeObject.maxKeyframeTime = 0;

			// send frame rate
			try {
				// The frame rate goes out as fps*100, truncated to an int. For example, 23.976 is
				// sent as 2397.
				Bluetooth.mDataMDLP.setValue("<0,XFR,1,"
						+ (int) (ProModeObject.fps * 100.0) + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			boolean[] SlotPopulated = new boolean[10];
			ProModeObject.numSlotsPopulated = 0;

			// count the slots in which at least one motor has two or more keyframes
			for (int s = 0; s < 10; s++) {
				// MOTORS_MAP must hold the keys "1" through size(). A missing key makes get()
				// return null, and this line is outside any try.
				for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
					if (MotorObject.MOTORS_MAP.get(Integer.toString(m)).keyframesList[s]
							.size() >= 2) {
						SlotPopulated[s] = true;
						ProModeObject.numSlotsPopulated++;
						// The break counts each slot at most once, no matter how many motors have
						// keyframes in it.
						break;
					}
				}

			}

			// configure slot processing
			try {
				Bluetooth.mDataMDLP.setValue("<0,XSF,3,"
						+ ProModeObject.start_at_frame + ","
						+ ProModeObject.multilapseOnlyPlaySlot + ","
						+ ProModeObject.numSlotsPopulated + ">\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// XSF above received multilapseOnlyPlaySlot before it is decremented here. After this
			// block the field holds a 0-based slot index, and it is 0 when multilapse is off.
			int min_slot = ProModeObject.multilapseOnlyPlaySlot, max_slot;
			
			if(ProModeObject.multilapseActive){
				// A value of 0 plays slot indexes 0 to numSlotsPopulated-1. Any other value is a
				// 1-based slot number, and only that slot is played.
				if(min_slot == 0) 
					max_slot = ProModeObject.numSlotsPopulated;	
				else{
					ProModeObject.multilapseOnlyPlaySlot--;
					min_slot = ProModeObject.multilapseOnlyPlaySlot;
					max_slot = min_slot + 1; // only play 1 slot
				}
			}
			else{
				// Without multilapse only slot 0 is uploaded.
				ProModeObject.multilapseOnlyPlaySlot = 0;
				min_slot = 0;
				max_slot = 1; //play only 1 slot
			}
			
			// Each keyframe costs six paused writes (1.2 s) when backup is on and four (0.8 s)
			// otherwise. For example, 3 motors with 4 keyframes each in one slot take about 14.4 s
			// with backup on.
			for (int slot = min_slot; slot < max_slot; slot++) {

				//send keyframe data to backup
				if(ProModeObject.backupRestoreUsed){
					try {
						// The XDK slot argument is 1-based, so it is slot+1.
						Bluetooth.mDataMDLP.setValue("<0,XDK,3,0,0," + (slot +1) + ">\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
					

				for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
					MotorObject.Motor mtr = MotorObject.MOTORS_MAP.get(Integer.toString(m));

					// Keyframe ids are built as motor*1000 + key*10 + slot. Motor 2, key 3, slot 1
					// gives 2031. Ids stay distinct only while key is below 100 and slot below 10.
					for (int key = 1; key <= mtr.keyframesList[slot].size(); key++) {
						if (mtr.keyframesList[slot].get(key - 1).time > ProModeObject.maxKeyframeTime)
							ProModeObject.maxKeyframeTime = mtr.keyframesList[slot]
									.get(key - 1).time;

						// send keyframe data to timeline background
						if (ProModeObject.backupRestoreUsed) {
							try {
								// Times are multiplied by fps and truncated. For example, 2.5 at
								// 25 fps gives 62.5, which is sent as 62.
								Bluetooth.mDataMDLP.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XPW,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + slot) + ","
										+ (int) (mtr.keyframesList[slot]
												.get(key - 1).time
												* ProModeObject.fps) + ">");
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
								Bluetooth.mDataMDLP.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XUP,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + slot) + ","
										+ (int) (mtr.keyframesList[slot]
												.get(key - 1).position) + ">");
								Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						try {
							Bluetooth.mDataMDLP.setValue("<"
									+ String.valueOf(mtr.getBoxNumber())
									+ ",XFX,2,"
									+ (Integer.parseInt(mtr.getMotorNumber())
											* 1000 + key * 10 + slot) + ","
									+ (int) (mtr.keyframesList[slot]
											.get(key - 1).controlPointFwX * ProModeObject.fps)
									+ ">");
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
							// Y values and positions are sent unscaled. Only X control points and
							// times are multiplied by fps.
							Bluetooth.mDataMDLP.setValue("<"
									+ String.valueOf(mtr.getBoxNumber())
									+ ",XFY,2,"
									+ (Integer.parseInt(mtr.getMotorNumber())
											* 1000 + key * 10 + slot) + ","
									+ (int) mtr.keyframesList[slot]
											.get(key - 1).controlPointFwY
									+ ">");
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
							Bluetooth.mDataMDLP.setValue("<"
									+ String.valueOf(mtr.getBoxNumber())
									+ ",XBX,2,"
									+ (Integer.parseInt(mtr.getMotorNumber())
											* 1000 + key * 10 + slot) + ","
									+ (int) (mtr.keyframesList[slot]
											.get(key - 1).controlPointBwX * ProModeObject.fps)
									+ ">");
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
							Bluetooth.mDataMDLP
									.setValue("<"
											+ String.valueOf(mtr
													.getBoxNumber())
											+ ",XBY,2,"
											+ (Integer.parseInt(mtr
													.getMotorNumber()) * 1000 + key
													* 10 + slot)
											+ ","
											+ (int) mtr.keyframesList[slot]
													.get(key - 1).controlPointBwY
											+ ">");
							Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// Cleared after the upload, so the XPW/XUP backup writes happen only on the next run
			// that sets the flag again.
			ProModeObject.backupRestoreUsed = false; 

			if (ProModeObject.recordingMode) {

				try {
					Bluetooth.mDataMDLP.setValue("<0,XKA,1,"
							+ (ProModeObject.keep_active ? "1" : "0") + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				try {
					Bluetooth.mDataMDLP.setValue("<0,XFS,2,"
							+ ProModeObject.t_motor + ","
							+ ProModeObject.t_shutter + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				try {
					// The second XDS value is t_static only in multilapse. Otherwise 0 is sent.
					if (ProModeObject.multilapseActive)
						Bluetooth.mDataMDLP
								.setValue("<0,XDS,2,"
										+ ProModeObject.t_delay
										+ ","
										+ (ProModeObject.t_static) + ">\r\n");
					else
						Bluetooth.mDataMDLP.setValue("<0,XDS,2,"
								+ ProModeObject.t_delay + ","
								+ (0) + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				try {
					Bluetooth.mDataMDLP.setValue("<0,XIN,1,"
							+ ProModeObject.t_interval + ">\r\n");
					Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} // end processing for recording mode

			if (!isCancelled()) {

				// Mode 2 sends XST with the slave, looping and schedule flags as 0/1. Mode 0 sends
				// the time marker and dismisses the dialog. Any other mode sends neither and
				// leaves the dialog open here.
				if (ProModeObject.mode_status == 2) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					try {
						Bluetooth.mDataMDLP
								.setValue("<0,XST,4,2,"
										+ (ProModeObject.slave_status ? "1"
												: "0")
										+ ","
										+ (ProModeObject.looping_status ? "1"
												: "0")
										+ ","
										+ (ProModeObject.schedule_start ? "1"
												: "0") + ">\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (ProModeObject.mode_status == 0) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// send time marker
					try {
						// The marker time is converted to frames like the keyframe times. The
						// active slot is sent unchanged.
						Bluetooth.mDataMDLP.setValue("<0,XMT,2,"
								+ (int) (ProModeObject.timeMarkerTime * ProModeObject.fps)
								+ "," + ProModeObject.multilapseSlotActive
								+ ">\n");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}

					progress.dismiss();
				}
			}
			return null;
		}
	}

	/**
	 * This class is not static because it calls the activity's backupRestoreKeyframes after the
	 * upload. It sends only the active slot, with all six values per keyframe.
	 */
	private class TaskLoadPreset extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {

			// reset keyframes send to playing mode
			try {
				// This clears the device's keyframes for the active slot, using the 1-based slot
				// number, before the new ones are sent.
				Bluetooth.mDataMDLP.setValue("<0,XDK,3,0,0,"
						+ (ProModeObject.multilapseSlotActive + 1) + ">\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// send frame rate
			try {
				Bluetooth.mDataMDLP.setValue("<0,XFR,1,"
						+ (int) (ProModeObject.fps * 100.0) + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
				MotorObject.Motor mtr = MotorObject.MOTORS_MAP.get(Integer.toString(m));

				// If the active slot has no keyframes, only the reset, frame rate and timing
				// messages are sent.
				for (int key = 1; key <= mtr.keyframesList[ProModeObject.multilapseSlotActive]
						.size(); key++) {
					{
						// This leading pause also separates the previous keyframe's XBY, which has
						// no trailing pause, and the frame-rate write from this XPW.
						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}

					try {
						Bluetooth.mDataMDLP.setValue("<"
								+ String.valueOf(mtr.getBoxNumber())
								+ ",XPW,2,"
								+ (Integer.parseInt(mtr.getMotorNumber()) * 1000
										+ key * 10 + ProModeObject.multilapseSlotActive)
								+ ","
								+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
										.get(key - 1).time * ProModeObject.fps)
								+ ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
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
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XUP,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).position) + ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					try {
						Bluetooth.mDataMDLP.setValue("<"
								+ String.valueOf(mtr.getBoxNumber())
								+ ",XFX,2,"
								+ (Integer.parseInt(mtr.getMotorNumber())
										* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
								+ ","
								+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
										.get(key - 1).controlPointFwX * ProModeObject.fps)
								+ ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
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
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XFY,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) ((mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).controlPointFwY))
										+ ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					try {
						Bluetooth.mDataMDLP.setValue("<"
								+ String.valueOf(mtr.getBoxNumber())
								+ ",XBX,2,"
								+ (Integer.parseInt(mtr.getMotorNumber())
										* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
								+ ","
								+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
										.get(key - 1).controlPointBwX * ProModeObject.fps)
								+ ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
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
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XBY,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).controlPointBwY)
										+ ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			// This pause separates the last XBY from XFS.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				Bluetooth.mDataMDLP.setValue("<0,XFS,2,"
						+ ProModeObject.t_motor + "," + ProModeObject.t_shutter
						+ ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				if (ProModeObject.multilapseActive)
					Bluetooth.mDataMDLP
							.setValue("<0,XDS,2,"
									+ ProModeObject.t_delay
									+ ","
									+ (ProModeObject.t_static) + ">\r\n");
				else
					Bluetooth.mDataMDLP.setValue("<0,XDS,2,"
							+ ProModeObject.t_delay + ","
							+ (0) + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				Bluetooth.mDataMDLP.setValue("<0,XIN,1,"
						+ ProModeObject.t_interval + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The backup runs after the dialog is dismissed, so it is not covered by the progress
			// display.
			progress.dismiss();
			
			//backup keyframes after load
			backupRestoreKeyframes(true, true);
			
			return null;
		}
	}

	// ----------------------------------------------------------------------------
	/**
	 * Repeats increment/decrement while the button is held
	 */
	class RptUpdater implements Runnable {
		/**
		 * Each run posts a fresh RptUpdater every 50 ms, about 20 steps per second. The chain
		 * stops on the first run where both flags are false.
		 */
		View view;
		public RptUpdater(View view2) {
			view = view2;
		}

		@Override
		public void run() {
			// Increment takes precedence if both flags are set.
			if (mAutoIncrement) {
				increment(view);
				repeatUpdateHandler.postDelayed(new RptUpdater(view), 50);
			} else if (mAutoDecrement) {
				decrement(view);
				repeatUpdateHandler.postDelayed(new RptUpdater(view), 50);
			}
		}
	}

	// ----------------------------------------------------------------------------

	public static class TaskSendKeyframeTimeAndPosition extends
			AsyncTask<Void, Void, Void> {
		/**
		 * This sends only time and position for each keyframe of the active slot. Control points
		 * and the timing settings are not resent.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			// reset keyframes send to playing mode
			try {
				// This uses the same 1-based slot reset as the preset load.
				Bluetooth.mDataMDLP.setValue("<0,XDK,3,0,0,"
						+ (ProModeObject.multilapseSlotActive + 1) + ">\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				Bluetooth.mDataMDLP.setValue("<0,XFR,1,"
						+ (int) (ProModeObject.fps * 100.0) + ">\r\n");
				Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int m = 1; m <= MotorObject.MOTORS_MAP.size(); m++) {
				MotorObject.Motor mtr = MotorObject.MOTORS_MAP.get(Integer.toString(m));

				for (int key = 1; key <= mtr.keyframesList[ProModeObject.multilapseSlotActive]
						.size(); key++) {
					{
						// This leading pause keeps the previous XUP or the frame-rate write apart
						// from this XPW.
						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}

					try {
						Bluetooth.mDataMDLP
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XPW,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).time * ProModeObject.fps)
										+ ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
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
								.setValue("<"
										+ String.valueOf(mtr.getBoxNumber())
										+ ",XUP,2,"
										+ (Integer.parseInt(mtr
												.getMotorNumber())
												* 1000 + key * 10 + ProModeObject.multilapseSlotActive)
										+ ","
										+ (int) (mtr.keyframesList[ProModeObject.multilapseSlotActive]
												.get(key - 1).position) + ">");
						Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			progress.dismiss();
			return null;
		}
	}
}
