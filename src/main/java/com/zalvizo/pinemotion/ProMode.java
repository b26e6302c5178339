package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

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
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * Period of timeLineRunnable in milliseconds.
     */
    private static int mInterval = 20;
    private static Handler mHandler;
    private static int _xDelta;
    static float width;
    static int lastX;
    private static boolean timelineDragRight;
    public static TextView timeScaleText, graphSettingsText, recordingSettingsText, recordingSettings1Text, recordingSettings2Text, recordingSettings3Text, recordingSettings4Text, recordingSettings5Text;
    public static LinearLayout graphSettingsButton, recordingSettings1Button, recordingSettings2Button, recordingSettings3Button, recordingSettings4Button, recordingSettings5Button;
    public static ImageView graphSettingsImage, recordingSettings1Image, recordingSettings2Image, recordingSettings3Image, recordingSettings4Image, recordingSettings5Image, recordingSettingsImage, zoomInImage, zoomOutImage;
    public static LinearLayout editCurvesButton, editCurvesOptionsContainer, editCurvesLinkHandlesButton, editCurvesLockVerticalButton, moveWhileDragMarkerButton;
    public static ImageView moveWhileDragMarkerImage, editCurvesImage, editCurvesLinkHandlesImage, editCurvesLockVerticalImage, editKeyframesLockHorizontalImage,editKeyframesLockVerticalImage;
    public static TextView editCurvesText;

    public static ImageView hideInfoText;

    static double timeMarkerLastTouched;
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

}
