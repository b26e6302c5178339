package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvizo.pinemotion.MotorObject.BezierKeyframe;
import com.zalvizo.pinemotion.MotorObject.Motor;

/**
 * Full-screen keyframe editor and recording control. Nearly all state is static and shared with
 * ProModeObject, MotorObject, BoxObject and Bluetooth, so it outlives any one instance. context
 * always points at the most recently created instance. Every per-motor loop looks up MOTORS_MAP
 * and BOX_MAP with the string keys "1" to size(), so those keys must be contiguous; a gap makes
 * get() return null and the loop throw.
 */
public class ProMode extends Activity{

	public static boolean activity_active;
	public static LinearLayout addKeyframeAllButton;
	public static ImageView autoFixKeyframes;
	public static LinearLayout autoFixKeyframesContainer;
	public static TextView autoFixKeyframesText;
	public static LinearLayout bringToStartButton;
	public static TextView bringToStartText;
	public static Activity context;
	public static LinearLayout deleteKeyframesAllButton;
	public static LinearLayout deleteKeyframesBackground;
	public static LinearLayout deleteKeyframesButton;
	public static ImageView deleteKeyframesImage;
	public static LinearLayout deleteKeyframesMotorButton;
	public static LinearLayout deleteKeyframesOptionsContainer;
	public static TextView deleteKeyframesText;
	public static View dialogView;
	public static LinearLayout editCurvesBackground;
	public static LinearLayout editCurvesButton;
	public static ImageView editCurvesImage;
	public static LinearLayout editCurvesLinkHandlesButton;
	public static ImageView editCurvesLinkHandlesImage;
	public static LinearLayout editCurvesLockVerticalButton;
	public static ImageView editCurvesLockVerticalImage;
	public static LinearLayout editCurvesOptionsContainer;
	public static TextView editCurvesText;
	public static LinearLayout editKeyframesBackground;
	public static LinearLayout editKeyframesButton;
	public static ImageView editKeyframesImage;
	public static LinearLayout editKeyframesLockHorizontalButton;
	public static ImageView editKeyframesLockHorizontalImage;
	public static LinearLayout editKeyframesLockVerticalButton;
	public static ImageView editKeyframesLockVerticalImage;
	public static LinearLayout editKeyframesOptionsContainer;
	public static LinearLayout editKeyframesScaleTimeButton;
	public static TextView editKeyframesText;
	public static SharedPreferences.Editor editor;
	static float gapOneSecond;
	public static FrameLayout graphMain;
	public static FrameLayout graphPosition;
	public static LinearLayout graphSettingsButton;
	public static ImageView graphSettingsImage;
	public static TextView graphSettingsText;
	public static FrameLayout graphVelocity;
	public static LinearLayout hiddenContainer;
	public static LinearLayout hiddenControlsContainer;
	public static boolean hideInfo;
	public static ImageView hideInfoText;
	public static HorizontalScrollView horizontalScrollView;
	public static TextView info2Text;
	public static LinearLayout info2TextContainer;
	public static TextView infoText;
	public static LinearLayout infoTextContainer;
	public static boolean keyframesCheckOk = true;
	private static Handler mHandler;
	public static AsyncTask mTask;
	public static LinearLayout motorControlsContainer;
	public static boolean motorSpeedCheckOk = true;
	public static LinearLayout moveToMarkerButton;
	public static LinearLayout moveWhileDragMarkerButton;
	public static ImageView moveWhileDragMarkerImage;
	public static LinearLayout multilapseBackground;
	public static LinearLayout multilapseButton;
	public static LinearLayout multilapseButton1;
	public static LinearLayout multilapseButton10;
	public static TextView multilapseButton10Text;
	public static TextView multilapseButton1Text;
	public static LinearLayout multilapseButton2;
	public static TextView multilapseButton2Text;
	public static LinearLayout multilapseButton3;
	public static TextView multilapseButton3Text;
	public static LinearLayout multilapseButton4;
	public static TextView multilapseButton4Text;
	public static LinearLayout multilapseButton5;
	public static TextView multilapseButton5Text;
	public static LinearLayout multilapseButton6;
	public static TextView multilapseButton6Text;
	public static LinearLayout multilapseButton7;
	public static TextView multilapseButton7Text;
	public static LinearLayout multilapseButton8;
	public static TextView multilapseButton8Text;
	public static LinearLayout multilapseButton9;
	public static TextView multilapseButton9Text;
	public static LinearLayout multilapseCopyButton;
	public static LinearLayout multilapseEnableButton;
	public static ImageView multilapseEnableImage;
	public static ImageView multilapseImage;
	public static LinearLayout multilapseOptionsContainer;
	public static LinearLayout multilapsePasteButton;
	public static ScrollView multilapseScroll;
	public static TextView multilapseText;
	public static int noKeyframesSetCount;
	public static boolean noPine2Connected;
	public static TextView positionText;
	public static LinearLayout presetsButton;
	public static ProgressDialog progress;
	public static TextView progressText1;
	public static TextView progressText2;
	public static TextView progressText3;
	public static TextView progressText4;
	public static LinearLayout progressTextContainer;
	public static LinearLayout recordingSettings1Button;
	public static ImageView recordingSettings1Image;
	public static TextView recordingSettings1Text;
	public static LinearLayout recordingSettings2Button;
	public static ImageView recordingSettings2Image;
	public static TextView recordingSettings2Text;
	public static LinearLayout recordingSettings3Button;
	public static ImageView recordingSettings3Image;
	public static TextView recordingSettings3Text;
	public static LinearLayout recordingSettings4Button;
	public static TextView switchModeText;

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
						dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.video_camera_dialog, null);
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
				dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.pro_mode_graph_settings_layout, null);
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

}
