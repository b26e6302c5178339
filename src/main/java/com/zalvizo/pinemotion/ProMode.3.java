package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * This activity keeps the pro mode views in static fields, so the static updateScreen can rebuild
 * them from anywhere. context is the activity every new view is created with.
 */
public class ProMode extends Activity {

    public static Activity context;

    /**
     * _xDelta is the offset between the finger's raw X and the marker's left margin at
     * ACTION_DOWN.
     */
    private static int _xDelta;
    static float width;

    public static LinearLayout motorControlsContainer;

    public static LinearLayout timeLineContainer;

    /**
     * timeMarkerLastTouched holds the time in milliseconds of the last ACTION_DOWN on the marker,
     * used for double-tap detection.
     */
    static double timeMarkerLastTouched;
    static int  lastX;

    public static boolean hideInfo = false;
    public static FrameLayout  graphMain;
    public static FrameLayout graphPosition;
    public static FrameLayout graphVelocity;
    public static FrameLayout timeScale;

    public static LinearLayout hiddenContainer;

    public static LinearLayout bringToStartButton;
    public static TextView bringToStartText;
    public static LinearLayout hiddenControlsContainer;

    public static LinearLayout stopButton;

    public static LinearLayout infoTextContainer;
    public static TextView infoText;

    public static LinearLayout info2TextContainer;
    public static TextView info2Text;

    public static LinearLayout progressTextContainer;
    public static TextView progressText1;
    public static TextView progressText2;
    public static TextView progressText3;
    public static TextView progressText4;

    public static HorizontalScrollView horizontalScrollView;

    public static TextView velocityText;

    public static TextView positionText;

    public static TextView timeScaleText;

    public static LinearLayout recordingSettingsContainer;
    public static LinearLayout recordingSettingsButton;
    public static ImageView recordingSettingsImage;
    public static TextView recordingSettingsText;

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
    public static ImageView recordingSettings4Image;
    public static TextView recordingSettings4Text;
    public static LinearLayout recordingSettings5Button;
    public static ImageView recordingSettings5Image;
    public static TextView recordingSettings5Text;

    public static LinearLayout multilapseOptionsContainer;
    public static LinearLayout multilapseBackground;
    public static ImageView multilapseImage;
    public static ImageView multilapseEnableImage;
    public static TextView multilapseText;
    public static ScrollView multilapseScroll;

    public static TextView multilapseButton1Text;
    public static TextView multilapseButton2Text;
    public static TextView multilapseButton3Text;
    public static TextView multilapseButton4Text;
    public static TextView multilapseButton5Text;
    public static TextView multilapseButton6Text;
    public static TextView multilapseButton7Text;
    public static TextView multilapseButton8Text;
    public static TextView multilapseButton9Text;
    public static TextView multilapseButton10Text;

    public static LinearLayout multilapseCopyButton;
    public static LinearLayout multilapsePasteButton;

    public static ImageView zoomInImage;
    public static ImageView zoomOutImage;
    public static ImageView moveWhileDragMarkerImage;

    public static ImageView switchModeImage;
    public static TextView switchModeText;

    public static LinearLayout editCurvesOptionsContainer;
    public static LinearLayout editCurvesBackground;
    public static ImageView editCurvesImage;
    public static TextView editCurvesText;
    public static ImageView editCurvesLinkHandlesImage;
    public static ImageView editCurvesLockVerticalImage;

    public static LinearLayout editKeyframesOptionsContainer;
    public static LinearLayout editKeyframesBackground;
    public static ImageView editKeyframesImage;
    public static TextView editKeyframesText;
    public static ImageView editKeyframesLockHorizontalImage;
    public static ImageView editKeyframesLockVerticalImage;

    public static LinearLayout deleteKeyframesOptionsContainer;
    public static LinearLayout deleteKeyframesBackground;
    public static ImageView deleteKeyframesImage;
    public static TextView deleteKeyframesText;

    public static LinearLayout autoFixKeyframesContainer;

    public static int position_ready_count_video;
    public static boolean wait_for_start_position_video;
    public static boolean wait_for_finished_video;
    public static boolean wait_for_position_video;

    public static boolean noPine2Connected = false;

    public static ProgressDialog progress;

    public static boolean motorSpeedCheckOk = true;

    public static TextView markerTime;

    /**
     * gapOneSecond * 2 is the pixel width of one second on the timeline.
     */
    static float gapOneSecond;

    public static boolean request_positions_video = false;

    /**
     * While timelineDragRight is set, ACTION_MOVE does not move the marker.
     */
    private static boolean timelineDragRight;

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
}
