/*
 * Runs the 3D-scan screen. The user picks a turntable motor and an optional focus motor, stores
 * keyframe positions for each row, tunes easing and speed per motor, and watches progress while a
 * scan runs. Keyframes live in VirtualShotObject.VSKeyFrames_LIST: index 0 is the lower view,
 * index 1 the upper view, and extra rows start at index 2. Button handlers change that list, then
 * call setViewPosition or updateScreen. Each device command is a text line "<box,CODE,...>\r\n"
 * sent through Bluetooth.mDataMDLP and Bluetooth.writeCharacteristic, usually after clearing
 * Bluetooth.data_received and setting the wait_for_/request_ flags. updateScreen rebuilds the
 * views from this shared state and also persists it through saveSharedPrefs into the "VSData"
 * preference file.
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
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Almost every member is static, so dialogs, listeners and posted runnables reach the views and
 * state without holding an instance. The view fields point at whatever the latest onCreate found,
 * so each static method here expects onCreate to have run first.
 */
public class VirtualShot extends FragmentActivity {
    private static final String TAG = VirtualShot.class.getSimpleName();

    /**
     * Set to this activity in onCreate. Each static method uses it for dialogs, toasts, layout
     * inflation and resources, and showMotorSelectDialog's Back button calls finish() on it.
     */
    public static Activity context;
    /**
     * One editor is shared for the whole screen; saveSharedPrefs puts every key on it and ends
     * with a synchronous commit().
     */
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;

    /**
     * Set true in onCreate and onResume and false in onPause, so it reads true only while the
     * screen is in the foreground.
     */
    public static boolean activity_active;

    public static TextView info, info2, frames_value, rec_time_value, tl_time_value, progress_video, progress_pictures, time_rem_value, progress_pictures_rem;
    public static TextView position_description, startText, endText, advancedText, divider, sliderMotorSettings, tiltMotorSettings, turntableMotorSettings, txt_play_sound, txt_keep_active, keyframe_info;
    public static Timer timer;
    public static TimerTask timerTask;
    /**
     * Holds the progress dialog most recently opened by setViewPosition or getMotorPositions. Each
     * call replaces the reference, so only the newest dialog stays reachable here.
     */
    public static ProgressDialog progress;

    public static LinearLayout controls, controlsContainer, slaveActive, sliderContainer, tiltContainer, turntableContainer, keep_active_button, frameContainer, sound_button;
    public static LinearLayout addKeyframeButton, startKeyframeButton, endKeyframeButton, additionalKeyframesContainer, keyframesAdvanced, keyframesAdvancedContainer;
    public static LinearLayout keyframesContainerSimple, keyframesContainer, aboveViewButton, belowViewButton, progressContainer;
    public static LinearLayout deleteKeyframes, goToFrame, reverseKeyframes, addKeyframe;

    /**
     * Edit mode. While true, tapping the start, end or extra keyframe buttons deletes that
     * keyframe instead of setting it, and updateScreen shows the grid of stored positions per
     * motor. The keyframesAdvanced button toggles it. A delete that leaves neither of the first
     * two keyframes set switches it back off.
     */
    public static boolean showKeyframesAdvanced = false;

    public static ViewPager viewpager;

    public static LineData data;
    public static ArrayList<ILineDataSet> dataSets;

    public static MotorObject.Motor sliderMotorObject = null, tiltMotorObject = null, turntableMotorObject = null;
    public static SeekBar sliderSlider, tiltSlider, turntableSlider;

    public static Handler mHandler;
    public static ScrollView mainScroll;

    public static ImageView img_play_sound, img_keep_active;
    public static ImageView startKeyframeCheck, endKeyframeCheck, belowViewCheck, aboveViewCheck, page_indicator_1, page_indicator_2, page_indicator_3;
    /**
     * Mark whether the lower (index 0) and upper (index 1) keyframes hold positions. They are
     * persisted as vs_set_below and vs_set_above. Either one being true makes onCreate and the
     * motor dialog offer to restore the saved keyframes. When both are true, updateScreen
     * recomputes the sub-interval time.
     */
    public static boolean setBelowView = false, setAboveView = false;

    /**
     * position_current_flag and position_temp belong to the position editor in the advanced grid.
     * The "current position" button stores the old value in position_temp and sets the flag, so
     * Cancel can put the old value back and the reopened dialog skips its MGP request.
     */
    public static boolean position_current_flag, show_chart, show_stop_motion;
    public static double position_temp;
    /**
     * True between the start and the end of a manual seekbar drag in updateScreen; nothing else in
     * this class touches it.
     */
    private static boolean moving_command_given = false;
    /**
     * Each command path below sets one of these flags true and the others false right before
     * writing. Examples: setViewPosition sets request_positions_vs, and every "move to keyframe"
     * action sets wait_for_position_vs. This class only writes them, so the code that reads device
     * replies depends on that exact combination.
     */
    public static boolean wait_for_position_vs = false, request_positions_vs = false;
    public static int position_ready_count_vs = 0;
    public static boolean wait_for_start_position_vs = false, wait_for_start_position_vs_reverse = false;
    public static int wait_for_start_position_count_vs = 0;
    public static boolean wait_for_finished_vs = false, wait_for_position_vs_for_keyframe = false;

    // user interface
    public static DonutProgress donut_progress;
    public static TextView progress_rec_rem;

    public static boolean going_to_frame = false, gotoframe_canceled = false, move_test_active = false, show_piechart;
    public static double time_count_variable;
    public static boolean virtualshot_timeStamp_request = false;

    /**
     * Index into VSKeyFrames_LIST of the keyframe the next setViewPosition call fills. Click
     * handlers set it right before calling setViewPosition; the extra-keyframe dialogs read it
     * back later, so it must not change while one is open.
     */
    public static int frame_count_variable, nextKeyframeToSet;

    /**
     * Builds the screen. It loads saved state, binds the static view fields, wires every button,
     * counts the motors that have a scan role, and then either prepares the keyframe list directly
     * or opens the motor selection dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.virtualshot_screen);

        Utils.sendAnalyticsEvent(this, "ActivityCreated", "3D-Scan");

        // Keeps the display on while this activity is visible, because a scan and its keyframe
        // setup can run for minutes without touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created on the main thread, so runnables that background tasks post through mHandler
        // refresh views on the main thread.
        mHandler = new Handler();

        // adds back key to action bar
        getActionBar().setTitle(R.string.home_scan);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        // The private "VSData" file holds this screen's keys only. The editor is kept in a static
        // field so that saveSharedPrefs can be called from any listener.
        sharedPref = context.getSharedPreferences("VSData", Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // loadSharedPrefs fills the keyframe list only when it is empty. A failure is printed and
        // the screen goes on with whatever state it already has.
        try {
            loadSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A non-zero virtualshot_status marks a scan already under way. Both views then count as
        // set, so the later restore checks see keyframes as present.
        if (VirtualShotObject.virtualshot_status > 0) {
            setAboveView = true;
            setBelowView = true;
        }

        page_indicator_1 = findViewById(R.id.page_indicator_1);
        page_indicator_2 = findViewById(R.id.page_indicator_2);
        page_indicator_3 = findViewById(R.id.page_indicator_3);

        mainScroll = findViewById(R.id.virtualshot_main_scroll);

        progressContainer = findViewById(R.id.virtualshot_progress_container);

        keyframesContainerSimple = findViewById(R.id.virtualshot_keyframe_container_simple);
        keyframesContainer = findViewById(R.id.virtualshot_keyframes_container);
        additionalKeyframesContainer = findViewById(R.id.virtualshot_keyframes);
        controls = findViewById(R.id.virtualshot_controls);
        controlsContainer = findViewById(R.id.virtualshot_controls_container);
        slaveActive = findViewById(R.id.virtualshot_slave_active);

        divider = findViewById(R.id.virtualshot_divider);

        startKeyframeButton = findViewById(R.id.virtualshot_keyframe_start);
        endKeyframeButton = findViewById(R.id.virtualshot_keyframe_end);
        addKeyframeButton = findViewById(R.id.virtualshot_keyframe_add);
        keyframesAdvanced = findViewById(R.id.virtualshot_keyframe_advanced);
        keyframesAdvancedContainer = findViewById(R.id.virtualshot_keyframes_advanced_container);
        endText = findViewById(R.id.virtualshot_end_text);
        startText = findViewById(R.id.virtualshot_start_text);
        advancedText = findViewById(R.id.virtualshot_keyframe_advanced_text);
        startKeyframeCheck = findViewById(R.id.virtualshot_keyframe_start_check);
        endKeyframeCheck = findViewById(R.id.virtualshot_keyframe_end_check);

        belowViewButton = findViewById(R.id.virtualshot_below_view);
        aboveViewButton = findViewById(R.id.virtualshot_above_view);
        belowViewCheck = findViewById(R.id.virtualshot_lower_check);
        aboveViewCheck = findViewById(R.id.virtualshot_upper_check);

        sound_button = findViewById(R.id.vs_play_sound);
        img_play_sound = findViewById(R.id.vs_img_sound);
        txt_play_sound = findViewById(R.id.vs_txt_sound);

        info = findViewById(R.id.info_text_vs);
        info2 = findViewById(R.id.info_text_vs_2);
        donut_progress = findViewById(R.id.virtualshot_donut_progress);
        progress_rec_rem = findViewById(R.id.virtualshot_rec_remaining);

        img_keep_active = findViewById(R.id.img_keep_aktive);
        txt_keep_active = findViewById(R.id.txt_keep_active);

        viewpager = findViewById(R.id.virtualshot_viewpager);

        // gets the dimensions of screen
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // Sizes the pager to one third of the screen height. For example, a 1920 px tall display
        // gives a 640 px pager that fills the width.
        viewpager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, outMetrics.heightPixels / 3));

        SimpleFragmentPagerAdapterVirtualshot adapter = new SimpleFragmentPagerAdapterVirtualshot(getSupportFragmentManager());
        viewpager.setAdapter(adapter);
        viewpager.invalidate();

        // change the page scroll listener
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF1E90FF"));
                    page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    VirtualShotIntervalFragment.updateScreen();
                }

                if (position == 1) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    page_indicator_2.setColorFilter(Color.parseColor("#FF1E90FF"));
                    VirtualShotControlsFragment.updateScreen();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        activity_active = true;

        // Stores the lower view, keyframe index 0. It needs more than one row, and in demo mode a
        // tap does nothing. If the keyframe is already set, a dialog asks before overwriting;
        // otherwise setViewPosition(0) runs at once.
        belowViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VirtualShotObject.num_rows > 1) {
                    if (!Bluetooth.demo_mode) {
                        if (setBelowView) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.keyframe_overwrite);
                            builder.setMessage(R.string.keyframe_new_pos);
                            builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    nextKeyframeToSet = 0;

                                    // Makes sure index 0 exists before setViewPosition reads
                                    // positions into it. On an empty list one fresh keyframe is
                                    // appended.
                                    if (VirtualShotObject.VSKeyFrames_LIST.size() == 0) {
                                        VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                                    }

                                    setViewPosition(nextKeyframeToSet);

                                }
                            });
                            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            nextKeyframeToSet = 0;

                            if (VirtualShotObject.VSKeyFrames_LIST.size() == 0) {
                                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                            }

                            setViewPosition(nextKeyframeToSet);
                        }
                    }

                } else {
                    Toast.makeText(context, R.string.scan_only_with_more_rows, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Long press moves the rig to the stored lower view. It only acts if keyframe 0 is set.
        // SMM takes the keyframe number counting from 1, so index 0 is sent as 1. The extra
        // keyframes use the same rule: index 2 is sent as 3.
        belowViewButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (VirtualShotObject.VSKeyFrames_LIST.get(0).is_set) {
                    Toast.makeText(context, context.getResources().getString(R.string.scan_moving_to_below), Toast.LENGTH_LONG).show();
                    wait_for_position_vs = true;
                    request_positions_vs = false;
                    wait_for_finished_vs = false;
                    wait_for_start_position_vs = false;

                    // The reply buffer is cleared first, then the code waits 200 ms before
                    // writing, so a reply to this command is not mixed with earlier data. The
                    // pause blocks the thread handling the long press.
                    Bluetooth.data_received = "";

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        Bluetooth.mDataMDLP.setValue("<" + "0" + ",SMM,2,0,1" + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        // Same flow as the lower view but for keyframe index 1. When the list holds only one
        // entry, a second one is appended so that setViewPosition(1) has a slot to fill.
        aboveViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VirtualShotObject.num_rows > 1) {
                    if (!Bluetooth.demo_mode) {
                        if (setAboveView) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.keyframe_overwrite);
                            builder.setMessage(R.string.keyframe_new_pos);
                            builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    nextKeyframeToSet = 1;

                                    if (VirtualShotObject.VSKeyFrames_LIST.size() == 1) {
                                        VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                                    }

                                    setViewPosition(nextKeyframeToSet);

                                }
                            });
                            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            nextKeyframeToSet = 1;

                            if (VirtualShotObject.VSKeyFrames_LIST.size() == 1) {
                                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                            }

                            setViewPosition(nextKeyframeToSet);
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.scan_only_with_more_rows, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Long press moves to the stored upper view, sent to SMM as keyframe number 2 (index 1
        // plus one).
        aboveViewButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {
                    Toast.makeText(context, context.getResources().getString(R.string.scan_moving_to_above), Toast.LENGTH_LONG).show();

                    wait_for_position_vs = true;
                    request_positions_vs = false;
                    wait_for_finished_vs = false;
                    wait_for_start_position_vs = false;

                    Bluetooth.data_received = "";

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        Bluetooth.mDataMDLP.setValue("<" + "0" + ",SMM,2,0,2" + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        // Start keyframe button of the advanced-rows layout. In normal mode it stores keyframe 0
        // with frame 0. Demo mode marks it set without asking the device; otherwise it goes
        // through setViewPosition, with an overwrite prompt if it is already set. In edit mode it
        // offers to delete keyframe 0 instead.
        startKeyframeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!showKeyframesAdvanced) {
                    // Demo mode skips the device round trip and just marks the keyframe set, so
                    // the screen can be tried without hardware.
                    if (Bluetooth.demo_mode) {

                        if (VirtualShotObject.VSKeyFrames_LIST.size() == 0) {
                            VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                        }

                        VirtualShotObject.VSKeyFrames_LIST.get(0).frame = 0;
                        VirtualShotObject.VSKeyFrames_LIST.get(0).is_set = true;

                        updateScreen();
                    } else {
                        if (VirtualShotObject.VSKeyFrames_LIST.get(0).is_set) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.keyframe_overwrite);
                            builder.setMessage(R.string.keyframe_new_pos);
                            builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    nextKeyframeToSet = 0;

                                    if (VirtualShotObject.VSKeyFrames_LIST.size() == 0) {
                                        VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                                    }

                                    VirtualShotObject.VSKeyFrames_LIST.get(0).frame = 0;

                                    setViewPosition(nextKeyframeToSet);

                                }
                            });
                            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            nextKeyframeToSet = 0;

                            if (VirtualShotObject.VSKeyFrames_LIST.size() == 0) {
                                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                            }

                            VirtualShotObject.VSKeyFrames_LIST.get(0).frame = 0;

                            setViewPosition(nextKeyframeToSet);

                        }
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.keyframe_delete);
                    builder.setMessage(getResources().getString(R.string.keyframe_delete_ask) + " " + "1" + "?");
                    builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After index 0 is removed, the old upper view moves down to index 0.
                            // If fewer than two entries remain, that entry becomes the start
                            // (frame 0), and a fresh second entry is appended whose motors all
                            // hold 0.0 under their "box.motor" key. Example: [A, B] becomes [B]
                            // and then [B, new], with B at frame 0.
                            VirtualShotObject.VSKeyFrames_LIST.remove(0);
                            VirtualShotObject.setCount(VirtualShotObject.VSKeyFrames_LIST.size());

                            if (VirtualShotObject.VSKeyFrames_LIST.size() < 2) {
                                VirtualShotObject.VSKeyFrames_LIST.get(0).frame = 0;
                                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject(VirtualShotObject.VSKeyFrames_LIST.size()));

                                for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                                    MotorObject.Motor motor = entry.getValue();
                                    VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                }
                            }

                            // The lower view is now unset, so a later tap on belowViewButton
                            // stores it without the overwrite prompt.
                            setBelowView = false;


                            // The picture total follows the row count. With advanced rows it uses
                            // the list length, for example 36 turntable frames × 2 keyframes = 72.
                            // Otherwise it uses num_rows, for example 36 × 4 = 144.
                            if (VirtualShotObject.virtualshot_advanced_rows) {
                                VirtualShotObject.num_frames = VirtualShotObject.turntable_frames * VirtualShotObject.VSKeyFrames_LIST.size();
                            } else {
                                VirtualShotObject.num_frames = VirtualShotObject.turntable_frames * VirtualShotObject.num_rows;
                            }

                            try {
                                // Tells the device which keyframe index was deleted, here index 0,
                                // so its copy of the keyframes shifts the same way as the list.
                                Bluetooth.mDataMDLP.setValue("<" + "0" + ",SDK,1,0>\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Edit mode makes no sense once neither of the first two keyframes is
                            // set, so it is switched off before the screens refresh.
                            if (!VirtualShotObject.VSKeyFrames_LIST.get(0).is_set && !VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {
                                showKeyframesAdvanced = false;
                            }

                            VirtualShotIntervalFragment.updateScreen();
                            updateScreen();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Long press on the start keyframe moves to keyframe number 1, like the lower-view long
        // press.
        startKeyframeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (VirtualShotObject.VSKeyFrames_LIST.get(0).is_set) {
                    Toast.makeText(context, getResources().getString(R.string.moving_to_keyframe) + ": " + "1", Toast.LENGTH_LONG).show();

                    wait_for_position_vs = true;
                    request_positions_vs = false;
                    wait_for_finished_vs = false;
                    wait_for_start_position_vs = false;

                    Bluetooth.data_received = "";

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        Bluetooth.mDataMDLP.setValue("<" + "0" + ",SMM,2,0,1" + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        // End keyframe button, the counterpart of the start button for index 1. In demo mode its
        // frame becomes the list size after any append; for example, a list of two gives frame 2.
        // Outside demo mode the same value is stored before setViewPosition(1) reads the
        // positions.
        endKeyframeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!showKeyframesAdvanced) {
                    if (Bluetooth.demo_mode) {

                        if (VirtualShotObject.VSKeyFrames_LIST.size() == 1) {
                            VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                        }

                        VirtualShotObject.VSKeyFrames_LIST.get(1).frame = VirtualShotObject.VSKeyFrames_LIST.size();
                        VirtualShotObject.VSKeyFrames_LIST.get(1).is_set = true;

                        updateScreen();
                    } else {
                        if (VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setTitle(R.string.keyframe_overwrite);
                            builder.setMessage(R.string.keyframe_new_pos);
                            builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    nextKeyframeToSet = 1;

                                    if (VirtualShotObject.VSKeyFrames_LIST.size() == 1) {
                                        VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                                    }

                                    VirtualShotObject.VSKeyFrames_LIST.get(1).frame = VirtualShotObject.VSKeyFrames_LIST.size();

                                    setViewPosition(nextKeyframeToSet);

                                }
                            });
                            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            nextKeyframeToSet = 1;

                            if (VirtualShotObject.VSKeyFrames_LIST.size() == 1) {
                                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                            }

                            VirtualShotObject.VSKeyFrames_LIST.get(1).frame = VirtualShotObject.VSKeyFrames_LIST.size();

                            setViewPosition(nextKeyframeToSet);

                        }
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.keyframe_delete);
                    builder.setMessage(getResources().getString(R.string.keyframe_delete_ask) + " " + "2" + "?");
                    builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting index 1 leaves the start keyframe in place. If fewer than
                            // two entries remain, a fresh zeroed second entry is appended, so
                            // index 1 is always there for updateScreen and the long-press
                            // handlers.
                            VirtualShotObject.VSKeyFrames_LIST.remove(1);
                            VirtualShotObject.setCount(VirtualShotObject.VSKeyFrames_LIST.size());

                            if (VirtualShotObject.VSKeyFrames_LIST.size() < 2) {
                                VirtualShotObject.VSKeyFrames_LIST.get(0).frame = 0;
                                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject(VirtualShotObject.VSKeyFrames_LIST.size()));

                                for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                                    MotorObject.Motor motor = entry.getValue();
                                    VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                }
                            }

                            setAboveView = false;

                            if (VirtualShotObject.virtualshot_advanced_rows) {
                                VirtualShotObject.num_frames = VirtualShotObject.turntable_frames * VirtualShotObject.VSKeyFrames_LIST.size();
                            } else {
                                VirtualShotObject.num_frames = VirtualShotObject.turntable_frames * VirtualShotObject.num_rows;
                            }

                            try {
                                // Tells the device that keyframe index 1 was deleted.
                                Bluetooth.mDataMDLP.setValue("<" + "0" + ",SDK,1,1>\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (!VirtualShotObject.VSKeyFrames_LIST.get(0).is_set && !VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {
                                showKeyframesAdvanced = false;
                            }

                            VirtualShotIntervalFragment.updateScreen();
                            updateScreen();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Long press on the end keyframe moves to keyframe number 2.
        endKeyframeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {
                    Toast.makeText(context, getResources().getString(R.string.moving_to_keyframe) + ": " + "2", Toast.LENGTH_LONG).show();

                    wait_for_position_vs = true;
                    request_positions_vs = false;
                    wait_for_finished_vs = false;
                    wait_for_start_position_vs = false;

                    Bluetooth.data_received = "";

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        Bluetooth.mDataMDLP.setValue("<" + "0" + ",SMM,2,0,2" + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        // Adds an extra row keyframe. This is not offered in demo mode and needs both the start
        // and the end keyframe set first. The list is capped at 10 entries.
        addKeyframeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Bluetooth.demo_mode) {
                    Utils.showDialogBox(VirtualShot.this, getResources().getString(R.string.keyframe_adding_demo), getResources().getString(R.string.keyframe_not_in_demo), false);
                } else {
                    if (VirtualShotObject.VSKeyFrames_LIST.get(0).is_set && VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {

                        if (VirtualShotObject.VSKeyFrames_LIST.size() >= 10) {
                            Toast.makeText(context, R.string.keyframe_max, Toast.LENGTH_LONG).show();
                        } else {

                            // The row count grows together with the list. Example: with 2
                            // keyframes and 36 turntable frames, a third keyframe sets num_rows to
                            // 3, nextKeyframeToSet to 2 and num_frames to 36 × 3 = 108.
                            VirtualShotObject.num_rows++;
                            VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject(VirtualShotObject.num_rows));

                            nextKeyframeToSet = VirtualShotObject.VSKeyFrames_LIST.size() - 1;

                            VirtualShotObject.num_frames = VirtualShotObject.turntable_frames * VirtualShotObject.VSKeyFrames_LIST.size();

                            setViewPosition(nextKeyframeToSet);
                        }


                    } else {
                        Toast.makeText(context, R.string.keyframe_set_first_2, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Toggles edit mode; this needs at least one of the first two keyframes set. Entering edit
        // mode reports the number of usable keyframes through SNP: the list size minus each of the
        // first two that is unset. Example: size 3 with index 1 unset sends 2. Leaving edit mode
        // sends nothing.
        keyframesAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!VirtualShotObject.VSKeyFrames_LIST.get(0).is_set && !VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {
                    Toast.makeText(context, R.string.keyframe_set_keyframe_first, Toast.LENGTH_LONG).show();
                } else {
                    if (showKeyframesAdvanced) {
                        showKeyframesAdvanced = false;
                    } else {
                        showKeyframesAdvanced = true;

                        int numKeyFrames = VirtualShotObject.VSKeyFrames_LIST.size();

                        if (!VirtualShotObject.VSKeyFrames_LIST.get(0).is_set) {
                            numKeyFrames = numKeyFrames - 1;
                        }
                        if (!VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {
                            numKeyFrames = numKeyFrames - 1;
                        }

                        try {
                            Bluetooth.mDataMDLP.setValue("<" + "0" + ",SNP,1," + numKeyFrames + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    updateScreen();
                }
            }
        });

        // Flips the finish-sound setting. updateScreen then saves it as vs_finish_sound and,
        // during a scan, shows its state.
        sound_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (VirtualShotObject.play_finish_sound) {
                    VirtualShotObject.play_finish_sound = false;
                } else {
                    VirtualShotObject.play_finish_sound = true;
                }

                updateScreen();

            }
        });

        // counts the motors used for the 3D-scan
        int motors_used = 0;
        // Looks motors up by the keys "1" to "n", where n is MOTORS_MAP.size(), so it expects the
        // map to be keyed by consecutive numbers starting at "1". A motor counts when its scan
        // role (getUseVirtualShot) is above 0.
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
            MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
            if (motor.getUseVirtualShot() > 0) {
                motors_used = motors_used + 1;
            }
        }
        VirtualShotObject.numberMotorsUsed = motors_used;

        // checks if minimum 1 motor is used for the 3D-scan
        if (motors_used >= 1 && VirtualShotObject.dontShowMotorSelect) {

            updateScreen();

            // checks if there are saved positions: if yes it asks if they should be restored
            if (setAboveView || setBelowView) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle(R.string.keyframe_load_previous);
                builder.setMessage(R.string.keyframe_load_previous_restore);
                // The negative button loads and the positive button starts new. "Load" resends
                // every stored position with SUP from a background thread, 200 ms per write. Four
                // keyframes and three motors make 12 writes, at least 2.4 s.
                builder.setNegativeButton(R.string.load_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // false leaves each keyframe's is_set flag as loaded, unlike the
                                // motor dialog's load path, which marks every keyframe set.
                                sendStoredPositions(false);

                                // The screens are refreshed only after every stored position has
                                // been sent, and they are posted back to the main thread because
                                // this runnable runs on a background thread.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        VirtualShotIntervalFragment.updateScreen();
                                        updateScreen();
                                    }
                                });
                            }
                        });
                    }
                });
                builder.setPositiveButton(R.string.start_new_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Starting new throws away every keyframe. Two empty entries are rebuilt,
                        // and every motor gets position and home position 0.0 under "box.motor",
                        // so the reads in updateScreen and saveSharedPrefs find a value for each
                        // active motor.
                        setAboveView = false;
                        setBelowView = false;

                        VirtualShotObject.focus_start_keyframe_is_set = false;
                        VirtualShotObject.focus_end_keyframe_is_set = false;
                        VirtualShotObject.VSKeyFrames_LIST.clear();
                        VirtualShotObject.setCount(0);

                        VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                        VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());

                        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                            MotorObject.Motor motor = entry.getValue();

                            VirtualShotObject.VSKeyFrames_LIST.get(0).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                            VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                            VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                            VirtualShotObject.VSKeyFrames_LIST.get(1).positionsHome.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                        }

                        saveSharedPrefs();

                        // Both time stamps go back to "00000000" together, the value
                        // loadSharedPrefs also uses when none is saved.
                        VirtualShotObject.time_stamp = "00000000";
                        BoxObject.time_stamp_vs = "00000000";

                        VirtualShotIntervalFragment.updateScreen();
                        updateScreen();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // With no saved keyframes there is nothing to restore, so the same reset as "start
                // new" runs without asking. The saved prefs are only rewritten by the
                // saveSharedPrefs call below.
                setAboveView = false;
                setBelowView = false;

                VirtualShotObject.focus_start_keyframe_is_set = false;
                VirtualShotObject.focus_end_keyframe_is_set = false;
                VirtualShotObject.VSKeyFrames_LIST.clear();
                VirtualShotObject.setCount(0);

                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());

                for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                    MotorObject.Motor motor = entry.getValue();

                    VirtualShotObject.VSKeyFrames_LIST.get(0).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                    VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                    VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                    VirtualShotObject.VSKeyFrames_LIST.get(1).positionsHome.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                }

                VirtualShotIntervalFragment.updateScreen();
                updateScreen();
            }

            // Runs right after the restore dialog is shown, before the user answers, so it saves
            // the state as it stood then; each dialog button saves or refreshes again on its own.
            saveSharedPrefs();
        } else {
            showMotorSelectDialog();
        }
    }

    /**
     * Shows a dialog to edit one motor's ease-in, ease-out and speed percentages. The seekbars
     * keep the Android default maximum of 100. Nothing changes on the motor until Set is pressed;
     * Cancel drops every change. On Set the values are written to the motor, both screens refresh,
     * and the prefs are saved.
     */
    static void showMotorSettings(final MotorObject.Motor motor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(motor.getName() + " " + context.getResources().getString(R.string.motor_settings));
        builder.setIcon(android.R.drawable.ic_menu_manage);
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER;
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearLayoutParams);

        // EaseIn
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;

        final TextView value_in = new TextView(context);
        value_in.setTextSize(20);
        value_in.setGravity(Gravity.CENTER_VERTICAL);
        value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + (motor.getVirtualShotEaseIn()) + "%");
        value_in.setPadding(0, 40, 0, 0);
        value_in.setLayoutParams(textParams);

        linearLayout.addView(value_in);

        final SeekBar seekbar_in = new SeekBar(context);
        seekbar_in.setProgress(motor.getVirtualShotEaseIn());
        seekbar_in.setPadding(70, 30, 70, 50);
        linearLayout.addView(seekbar_in);

        // EaseOut
        final TextView value_out = new TextView(context);
        value_out.setTextSize(20);
        value_out.setGravity(Gravity.CENTER_VERTICAL);
        value_out.setText(context.getResources().getString(R.string.ease_out) + ": " + (motor.getVirtualShotEaseOut()) + "%");
        value_out.setPadding(0, 40, 0, 0);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        value_out.setLayoutParams(textParams);

        linearLayout.addView(value_out);

        final SeekBar seekbar_out = new SeekBar(context);
        seekbar_out.setProgress(motor.getVirtualShotEaseOut());
        seekbar_out.setPadding(70, 30, 70, 50);
        linearLayout.addView(seekbar_out);

        seekbar_in.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value_in.setText(context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(progress) + "%");
                // Keeps ease-in plus ease-out at 100 or less. Example: with ease-out at 40, moving
                // ease-in to 70 exceeds 100 − 40, so ease-out drops to 30 and its label follows.
                // The ease-out listener applies the same rule the other way round.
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

        // Speed
        final TextView value_speed = new TextView(context);
        value_speed.setTextSize(20);
        value_speed.setGravity(Gravity.CENTER_VERTICAL);
        value_speed.setText(context.getResources().getString(R.string.move_speed) + ": " + (motor.getVirtualShotSpeed()) + "%");
        value_speed.setPadding(0, 40, 0, 0);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        value_speed.setLayoutParams(textParams);

        linearLayout.addView(value_speed);

        final SeekBar seekbar_speed = new SeekBar(context);
        seekbar_speed.setProgress(motor.getVirtualShotSpeed());
        seekbar_speed.setPadding(70, 30, 70, 50);
        linearLayout.addView(seekbar_speed);

        seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Holds speed at 10 % or more. A drag below 10 resets the bar to 10; that fires
                // this listener once more with 10, which passes the check.
                if (progress < 10) {
                    progress = 10;
                }
                value_speed.setText(context.getResources().getString(R.string.move_speed) + ": " + Integer.toString(progress) + "%");
                seekbar_speed.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        builder.setView(linearLayout);

        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The bars are read only here, so dragging and then pressing Cancel leaves the
                // motor unchanged.
                motor.setVirtualShotEaseIn(seekbar_in.getProgress());
                motor.setVirtualShotEaseOut(seekbar_out.getProgress());
                motor.setVirtualShotSpeed(seekbar_speed.getProgress());

                VirtualShotIntervalFragment.updateScreen();
                updateScreen();

                saveSharedPrefs();
            }
        });
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the device to store the current motor positions into keyframe index frame. It resets
     * the wait flags, shows a modal progress dialog, then writes one SPO per motor from a
     * background thread. The dialog's Cancel button only dismisses it.
     */
    static void setViewPosition(final int frame) {

        request_positions_vs = true;
        wait_for_finished_vs = false;
        wait_for_position_vs = false;
        wait_for_start_position_vs = false;
        position_ready_count_vs = 0;
        VirtualShotObject.focus_setting_keyframes = false;


        progress = new ProgressDialog(context);
        progress.setTitle(R.string.keyframe_setting);
        progress.setMessage(context.getResources().getString(R.string.keyframe_wait));
        progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });
        progress.show();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // Motors are looked up by keys "1" to "n", and any motor whose role is 2 (the
                // focus motor) is left out. Each write follows three cleared receive buffers and a
                // 300 ms pause. For example, three motors with one focus motor make two writes,
                // taking at least 600 ms.
                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    final MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    if (motor.getUseVirtualShot() != 2) {

                        // Set again before every write, so the flag is true for each motor's
                        // request and not only the first one.
                        request_positions_vs = true;

                        Bluetooth.data_received = "";
                        Bluetooth.data_received_final = "";
                        Bluetooth.data_received_last = "";

                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {
                            Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",SPO,2," + motor.getMotorNumber() + "," + frame + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Lets the user choose the turntable motor and, when box "1" reports version 15 or higher, a
     * focus motor. It works only while no scan is running (status 0). Continue checks the choice.
     * A rejected choice shows a toast and opens a fresh dialog. An accepted choice assigns the
     * roles on the main thread, resets or restores keyframes, and sends the role commands from a
     * background thread.
     */
    public static void showMotorSelectDialog() {

        if (VirtualShotObject.virtualshot_status == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.motor_selection);
            builder.setCancelable(false);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            // selecting motor
            LinearLayout linearLayout = new LinearLayout(context);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.gravity = Gravity.CENTER;
            linearLayoutParams.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 12));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(linearLayoutParams);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout linearLayout1 = new LinearLayout(context);
            linearLayout1.setOrientation(LinearLayout.VERTICAL);
            linearLayout1.setLayoutParams(linearLayoutParams);
            linearLayout1.setGravity(Gravity.CENTER_VERTICAL);


            final TextView text1 = new TextView(context);
            LinearLayout.LayoutParams linearLayoutParamsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayoutParamsText.gravity = Gravity.CENTER_VERTICAL;
            text1.setText(R.string.scan_motor_selection_text);
            text1.setLayoutParams(linearLayoutParamsText);
            text1.setTextSize(16);
            text1.setPadding(0, 20, 0, 20);
            linearLayout1.addView(text1);


            // Both spinners share this list: one entry per motor name, then "-" last for "none".
            // So position p means motor key p+1, and position MOTORS_LIST.size() means "-".
            List<String> spinnerArray = new ArrayList<String>(MotorObject.MOTORS_LIST.size());
            for (String s : MotorObject.MOTORS_LIST) {
                spinnerArray.add(s);
            }
            spinnerArray.add("-");

            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(R.layout.spinner_item);

            final TextView text2 = new TextView(context);
            text2.setText(R.string.scan_turntable);
            text2.setTextSize(16);
            text2.setLayoutParams(linearLayoutParamsText);
            text2.setPadding(0, 20, 0, 20);
            linearLayout1.addView(text2);
            final Spinner spinner_turntable = new Spinner(context);
            spinner_turntable.setAdapter(adapter);
            linearLayout1.addView(spinner_turntable);

            final Spinner spinner_focus = new Spinner(context);

            // Reads the version of box "1" as an integer. Below 15, the focus label and spinner
            // are never added, so only a turntable can be chosen.
            if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 15) {
                final TextView text3 = new TextView(context);
                text3.setText(R.string.focus_colon);
                text3.setTextSize(16);
                text3.setLayoutParams(linearLayoutParamsText);
                text3.setPadding(0, 30, 0, 20);
                linearLayout1.addView(text3);

                spinner_focus.setAdapter(adapter);
                linearLayout1.addView(spinner_focus);
            }


            // Both spinners start at index MOTORS_MAP.size(). When MOTORS_LIST has one name per
            // motor, that index is the "-" entry, and the loop below then moves each spinner to
            // any motor that already holds that role.
            spinner_turntable.setSelection(MotorObject.MOTORS_MAP.size());
            spinner_focus.setSelection(MotorObject.MOTORS_MAP.size());

            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motor = entry.getValue();

                if (motor.getUseVirtualShot() == 1) {
                    // Motor id n maps to spinner position n−1. For example, a turntable on motor
                    // id 3 selects position 2.
                    spinner_turntable.setSelection(Integer.parseInt(motor.getMotorId()) - 1);
                }

                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 15) {

                    if (motor.getUseVirtualShot() == 2) {
                        spinner_focus.setSelection(Integer.parseInt(motor.getMotorId()) - 1);
                    }
                }
            }

            final CheckBox switch_dont_show = new CheckBox(context);
            switch_dont_show.setText(R.string.motor_selection_dont_show);
            switch_dont_show.setChecked(VirtualShotObject.dontShowMotorSelect);
            switch_dont_show.setPadding(0, 50, 0, 20);

            linearLayout1.addView(switch_dont_show);

            linearLayout.addView(linearLayout1);
            builder.setView(linearLayout);

            // Opened from the menu (motor_icon_tapped), the dialog has no Back button, so it
            // cannot close the activity. From onCreate, Back cancels and finishes the screen.
            if (!VirtualShotObject.motor_icon_tapped) {
                builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        context.finish();
                    }
                });
            }

            builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // The checks run in this order: a turntable must be chosen, its motor must not
                    // have units 0, and it must differ from the focus motor. Because "-" is
                    // rejected first, the third check only catches two real motors that are the
                    // same.
                    if (spinner_turntable.getSelectedItem().equals("-")) {
                        Toast.makeText(context, R.string.scan_turntable_needed, Toast.LENGTH_LONG).show();
                        showMotorSelectDialog();
                    } else if (MotorObject.MOTORS_MAP.get(Integer.toString(spinner_turntable.getSelectedItemPosition() + 1)).getUnits() == 0) {
                        Toast.makeText(context, R.string.scan_turntable_wrong_units, Toast.LENGTH_LONG).show();
                        showMotorSelectDialog();
                    } else if (spinner_turntable.getSelectedItemPosition() == spinner_focus.getSelectedItemPosition()) {
                        Toast.makeText(context, R.string.scan_same_motors, Toast.LENGTH_LONG).show();
                        showMotorSelectDialog();
                    } else {

                        VirtualShotObject.dontShowMotorSelect = switch_dont_show.isChecked();

                        // The posted block runs on the main thread, while the SPM/SFM writes below
                        // run on this background thread. The writes wait until the posted block
                        // has assigned the roles.
                        final CountDownLatch rolesAssigned = new CountDownLatch(1);
                        AsyncTask.execute(new Runnable() {
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // All roles are cleared first, so exactly one motor ends
                                        // with role 1, and at most one with role 2 when focus is
                                        // available and chosen.
                                        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                                            MotorObject.Motor motor = entry.getValue();
                                            motor.setUseVirtualShot(0);
                                        }

                                        MotorObject.MOTORS_MAP.get(Integer.toString(spinner_turntable.getSelectedItemPosition() + 1)).setUseVirtualShot(1);

                                        VirtualShotObject.has_focus = false;

                                        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 15) {

                                            if (!spinner_focus.getSelectedItem().equals("-")) {
                                                MotorObject.MOTORS_MAP.get(Integer.toString(spinner_focus.getSelectedItemPosition() + 1)).setUseVirtualShot(2);
                                                VirtualShotObject.has_focus = true;
                                            }
                                        }

                                        // Without a focus motor, focus_pictures is forced to 1.
                                        if (!VirtualShotObject.has_focus) {
                                            VirtualShotObject.focus_pictures = 1;
                                        }

                                        // Released as soon as the roles are set, so the background
                                        // SPM/SFM writes start while this block is still resetting
                                        // keyframes and refreshing views.
                                        rolesAssigned.countDown();

                                        // This save stores the new roles. The save that runs right
                                        // after the dialog's Continue press runs before this
                                        // posted block and so still holds the old roles.
                                        saveSharedPrefs();

                                        // Forces a single row when there are no spare motors. With
                                        // focus, two motors are both taken (turntable and focus).
                                        // Without focus, one motor is taken by the turntable.
                                        // Example: two motors with one of them on focus give
                                        // num_rows 1.
                                        if (VirtualShotObject.has_focus && MotorObject.MOTORS_MAP.size() <= 2) {
                                            VirtualShotObject.num_rows = 1;
                                        } else if (!VirtualShotObject.has_focus && MotorObject.MOTORS_MAP.size() <= 1) {
                                            VirtualShotObject.num_rows = 1;
                                        }

                                        // Keyframes are only reset or restored when the dialog
                                        // came from onCreate. Opened from the menu, it changes
                                        // roles and leaves the keyframes alone.
                                        if (!VirtualShotObject.motor_icon_tapped) {


                                            if (!Bluetooth.demo_mode) {
                                                if (setAboveView || setBelowView) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                    builder.setCancelable(false);
                                                    builder.setTitle(R.string.keyframe_load_previous);
                                                    builder.setMessage(R.string.keyframe_load_previous_restore);
                                                    builder.setNegativeButton(R.string.load_text, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The writes and their pauses run on a background thread; the screens are
                                                            // refreshed on the main thread afterwards.
                                                            AsyncTask.execute(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // true marks every keyframe as set while the
                                                                    // positions are resent, so they show as stored even
                                                                    // if the saved flags were off.
                                                                    sendStoredPositions(true);

                                                                    mHandler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (viewpager.getCurrentItem() == 0) {
                                                                                VirtualShotIntervalFragment.updateScreen();
                                                                            }

                                                                            updateScreen();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                    builder.setPositiveButton(R.string.start_new_text, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            setAboveView = false;
                                                            setBelowView = false;

                                                            VirtualShotObject.focus_start_keyframe_is_set = false;
                                                            VirtualShotObject.focus_end_keyframe_is_set = false;
                                                            VirtualShotObject.VSKeyFrames_LIST.clear();
                                                            VirtualShotObject.setCount(0);

                                                            VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                                                            VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());

                                                            // Starting new from this dialog also sets two rows,
                                                            // which matches the two fresh keyframes.
                                                            VirtualShotObject.num_rows = 2;

                                                            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                                                                MotorObject.Motor motor = entry.getValue();

                                                                VirtualShotObject.VSKeyFrames_LIST.get(0).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                                                VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                                                VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                                                VirtualShotObject.VSKeyFrames_LIST.get(1).positionsHome.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                                            }

                                                            saveSharedPrefs();

                                                            VirtualShotObject.time_stamp = "00000000";
                                                            BoxObject.time_stamp_vs = "00000000";

                                                            if (viewpager.getCurrentItem() == 0) {
                                                                VirtualShotIntervalFragment.updateScreen();
                                                            }
                                                            updateScreen();
                                                        }
                                                    });
                                                    AlertDialog alert = builder.create();
                                                    alert.show();
                                                } else {
                                                    setAboveView = false;
                                                    setBelowView = false;

                                                    VirtualShotObject.focus_start_keyframe_is_set = false;
                                                    VirtualShotObject.focus_end_keyframe_is_set = false;
                                                    VirtualShotObject.VSKeyFrames_LIST.clear();
                                                    VirtualShotObject.setCount(0);

                                                    VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
                                                    VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());

                                                    for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                                                        MotorObject.Motor motor = entry.getValue();

                                                        VirtualShotObject.VSKeyFrames_LIST.get(0).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                                        VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                                        VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                                        VirtualShotObject.VSKeyFrames_LIST.get(1).positionsHome.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                                    }

                                                    if (viewpager.getCurrentItem() == 0) {
                                                        VirtualShotIntervalFragment.updateScreen();
                                                    }
                                                    updateScreen();
                                                }

                                                saveSharedPrefs();
                                            } else {

                                                // Demo mode builds a fixed two-keyframe scan so the
                                                // screen has data without hardware. Both views and
                                                // both focus keyframes count as set, and hard-coded
                                                // values are written for keys "1.1" to "1.4".
                                                VirtualShotObject.VSKeyFrames_LIST.clear();
                                                VirtualShotObject.setCount(0);

                                                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject(0));
                                                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject(VirtualShotObject.num_rows));

                                                setAboveView = true;
                                                setBelowView = true;

                                                VirtualShotObject.focus_start_keyframe_is_set = true;
                                                VirtualShotObject.focus_end_keyframe_is_set = true;

                                                VirtualShotObject.VSKeyFrames_LIST.get(0).positions.put("1.1", 0.0);
                                                VirtualShotObject.VSKeyFrames_LIST.get(0).positions.put("1.2", 70.0);
                                                VirtualShotObject.VSKeyFrames_LIST.get(0).positions.put("1.3", 0.0);
                                                VirtualShotObject.VSKeyFrames_LIST.get(0).positions.put("1.4", 80.0);

                                                VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put("1.1", 0.0);
                                                VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put("1.2", 30.0);
                                                VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put("1.3", 150.0);
                                                VirtualShotObject.VSKeyFrames_LIST.get(1).positions.put("1.4", 20.0);

                                                VirtualShotObject.VSKeyFrames_LIST.get(0).is_set = true;
                                                VirtualShotObject.VSKeyFrames_LIST.get(1).is_set = true;

                                                if (viewpager.getCurrentItem() == 0) {
                                                    VirtualShotIntervalFragment.updateScreen();
                                                }
                                                updateScreen();

                                            }

                                        }

                                        // Cleared here, after the branch above has read it, so the
                                        // next dialog from onCreate again offers Back and resets
                                        // keyframes.
                                        VirtualShotObject.motor_icon_tapped = false;

                                        if (viewpager.getCurrentItem() == 0) {
                                            VirtualShotIntervalFragment.updateScreen();
                                        }
                                        updateScreen();

                                    }
                                });

                                try {
                                    // Blocks this background thread until the posted block on the
                                    // main thread has assigned the roles, so the loop below reads
                                    // the new roles. If interrupted, the loop runs anyway.
                                    rolesAssigned.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // Sent to box 0 before the per-motor loop, once per accepted
                                    // Continue.
                                    Bluetooth.mDataMDLP.setValue("<" + "0" + ",SPM,2,1,1" + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Only motors that are active (getState) and hold a role get a
                                // write: SPM for the turntable, SFM for the focus motor, each
                                // after a 250 ms pause.
                                for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                                    MotorObject.Motor motor = entry.getValue();

                                    if (motor.getUseVirtualShot() == 1) {
                                        if (motor.getState()) {
                                            try {
                                                Thread.sleep(250);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",SPM,2," + motor.getMotorNumber() + ",0>\r\n");
                                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (motor.getUseVirtualShot() == 2) {
                                        if (motor.getState()) {
                                            try {
                                                Thread.sleep(250);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",SFM,2," + motor.getMotorNumber() + ",0>\r\n");
                                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                    // Runs on every Continue press, including rejected ones, and before the posted
                    // block has assigned roles.
                    saveSharedPrefs();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Requests a time stamp from box 1 through SGZ. It clears the reply buffer and sets
     * virtualshot_timeStamp_request, with wait_for_position_vs cleared. The 200 ms sleep blocks
     * whichever thread calls it.
     */
    public static void getTimeStamp() {

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Bluetooth.data_received = "";

        wait_for_position_vs = false;
        virtualshot_timeStamp_request = true;

        try {
            Bluetooth.mDataMDLP.setValue("<" + "1" + ",SGZ,1" + ">\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current position of each active motor through MGP, but only while no scan is
     * running (status 0). Each motor costs a 300 ms pause on the calling thread, so four active
     * motors block it for at least 1.2 s.
     */
    public static void getCurrentPositionsAllMotors() {
        if (VirtualShotObject.virtualshot_status == 0) {
            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motor = entry.getValue();
                if (motor.getState()) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Bluetooth.data_received = "";

                    // The flag set and the reset counter are rebuilt before every motor's request,
                    // so each MGP goes out with wait_for_position_vs as the only flag set.
                    wait_for_position_vs = true;
                    request_positions_vs = false;
                    wait_for_finished_vs = false;
                    wait_for_start_position_vs = false;
                    position_ready_count_vs = 0;

                    try {
                        Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",MGP,1," + motor.getMotorNumber() + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Brings every view in line with the static state; it runs after almost every change. It also
     * saves the prefs and checks motor calibration on each call. The body sits in one try/catch,
     * so an exception part way through is printed and the rest of the refresh is skipped.
     */
    public static void updateScreen() {

        try {

            // The sub-interval depends on both views, so it is only recomputed when both keyframes
            // are set.
            if (setBelowView && setAboveView) {
                VirtualShotIntervalFragment.getSubIntervalTime();
            }

            try {
                saveSharedPrefs();
            } catch (Exception e) {
                e.printStackTrace();
            }

            MotorObject.checkMotorsCalibrationStatus(context);

            // Status 0 shows the setup screen (keyframes, manual controls, optional edit grid).
            // Any other status hides all that and shows the scan progress instead.
            if (VirtualShotObject.virtualshot_status == 0) {

                // sets the check
                if (VirtualShotObject.virtualshot_advanced_rows) {
                    keyframesContainerSimple.setVisibility(View.GONE);
                    keyframesContainer.setVisibility(View.VISIBLE);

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

                    if (VirtualShotObject.VSKeyFrames_LIST.get(0).is_set) {
                        startKeyframeCheck.setVisibility(View.VISIBLE);
                    } else {
                        startKeyframeCheck.setVisibility(View.INVISIBLE);
                    }

                    if (VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {
                        endKeyframeCheck.setVisibility(View.VISIBLE);
                    } else {
                        endKeyframeCheck.setVisibility(View.INVISIBLE);
                    }

                } else {
                    keyframesContainerSimple.setVisibility(View.VISIBLE);
                    keyframesContainer.setVisibility(View.GONE);

                    if (VirtualShotObject.VSKeyFrames_LIST.get(1).is_set) {
                        aboveViewCheck.setVisibility(View.VISIBLE);
                    } else {
                        aboveViewCheck.setVisibility(View.INVISIBLE);
                    }

                    if (VirtualShotObject.VSKeyFrames_LIST.get(0).is_set) {
                        belowViewCheck.setVisibility(View.VISIBLE);
                    } else {
                        belowViewCheck.setVisibility(View.INVISIBLE);
                    }
                }

                controlsContainer.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);

                info.setVisibility(View.VISIBLE);
                info2.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);

                // sets the seekbar
                controls.removeAllViews();
                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                    final MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                    if (motor.getState() && !motor.getTurntableIsActive() && !motor.getAstroIsActive() && !motor.isLinkedByOther) {
                        // main container motor screen
                        LinearLayout menu1 = new LinearLayout(context);
                        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        main_params.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
                        menu1.setOrientation(LinearLayout.HORIZONTAL);
                        menu1.setId(Integer.parseInt(motor.getMotorId()));
                        menu1.setLayoutParams(main_params);

                        // motor name label
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 80), ViewGroup.LayoutParams.MATCH_PARENT);

                        linearLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

                        final TextView textView = new TextView(context);

                        // The label shows the motor's scan role rather than its name when it has
                        // one. Tapping the label opens showMotorSettings for that motor.
                        if (motor.getUseVirtualShot() == 1) {
                            textView.setText(R.string.home_turntable);
                        } else if (motor.getUseVirtualShot() == 2) {
                            textView.setText(R.string.focus_text_2);
                        } else {
                            textView.setText(motor.getName());
                        }
                        textView.setTextSize(16);
                        textView.setLines(1);
                        textView.setLayoutParams(linearLayoutParams);
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setBackgroundResource(R.drawable.button_setting);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showMotorSettings(motor);
                            }
                        });

                        // The label color cycles every five motor ids, so ids 1 and 6 get the same
                        // color. The edit grid uses the same scheme, so a column's colors match
                        // these labels.
                        if (Integer.parseInt(motor.getMotorId()) % 5 == 1) {
                            textView.setTextColor(Color.parseColor("#FFFF0000"));
                        } else if (Integer.parseInt(motor.getMotorId()) % 5 == 2) {
                            textView.setTextColor(Color.parseColor("#FFF77D02"));
                        } else if (Integer.parseInt(motor.getMotorId()) % 5 == 3) {
                            textView.setTextColor(Color.parseColor("#FFFA01D5"));
                        } else if (Integer.parseInt(motor.getMotorId()) % 5 == 4) {
                            textView.setTextColor(Color.parseColor("#FF07F44A"));
                        } else {
                            textView.setTextColor(Color.parseColor("#FF07F6F6"));
                        }

                        menu1.addView(textView);

                        final SeekBar seekbar = (SeekBar) context.getLayoutInflater().inflate(R.layout.seekbar, null);
                        seekbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        seekbar.setThumb(context.getResources().getDrawable(R.drawable.custom_thumb));

                        // Box "1" at version 45 or higher gets a 0–1000 bar resting at 500; older
                        // boxes get 0–100 resting at 50. The middle value means no motion, and
                        // onStopTrackingTouch returns the bar there.
                        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                            seekbar.setMax(1000);
                            seekbar.setProgress(500);
                        } else {
                            seekbar.setMax(100);
                            seekbar.setProgress(50);
                        }

                        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                                // Starting a drag sends MCI with slideBarResponse × 10 (for
                                // example 5 becomes 50). It also stops the scroll view from taking
                                // the gesture. Nothing is sent in demo mode.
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
                                        Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",MCI,2," + motor.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

                                mainScroll.requestDisallowInterceptTouchEvent(true);

                                try {

                                    // New-version speed = |(p − 500)^k| × maxSpeedPercent × (±100)
                                    // / 500^k, with k = slideBarCurve + 1. The sign comes from p <
                                    // 500, not from the power, so odd k also works. Example: k =
                                    // 2, p = 750, max 100 gives 62500 × 100 × 100 / 250000 = 2500,
                                    // and full travel gives 10000.
                                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                        int curve_power = MotorObject.slideBarCurve + 1; // 1 = linear; >1 = curve

                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",MFP,2," + motor.getMotorNumber() + "," + (Integer.toString((int) (Math.abs(Math.pow(progress - 500, curve_power)) * (motor.getMaxSpeedPercent()) * (progress < 500 ? -100 : 100) / Math.pow(500, curve_power)))) + ">\r\n");
                                    } else {
                                        // Old-version speed is linear integer math: (p − 50) ×
                                        // maxSpeedPercent / 50. Example: p = 75 with max 100 sends
                                        // 50, and p = 25 sends −50. Java truncates toward zero, so
                                        // p = 51 with max 30 sends 0.
                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",MFP,2," + motor.getMotorNumber() + "," + (Integer.toString((progress - 50) * (motor.getMaxSpeedPercent()) / 50)) + ">\r\n");
                                    }
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar sb) {

                                // Resetting the bar to the middle fires onProgressChanged again,
                                // which sends one MFP with speed 0 before the two MEC writes
                                // below. Unlike the drag start, this stop sequence also runs in
                                // demo mode.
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
                                    // MEC goes out twice, each after a 200 ms pause, so releasing
                                    // the bar blocks the main thread for about 400 ms.
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",MEC,2," + motor.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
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
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",MEC,2," + motor.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                        menu1.addView(seekbar);

                        controls.addView(menu1);
                    }
                }

                // sets add keyframes
                additionalKeyframesContainer.removeAllViews();
                for (int i = 2; i < VirtualShotObject.VSKeyFrames_LIST.size(); i++) {
                    View inflatedLayout = context.getLayoutInflater().inflate(R.layout.keyframe_layout, null);
                    inflatedLayout.setLayoutParams(new LinearLayout.LayoutParams(Utils.pxFromDp(context, 90), Utils.pxFromDp(context, 90)));
                    inflatedLayout.setId(i);

                    final TextView keyframe_text = (TextView) inflatedLayout.findViewById(R.id.keyframe_text);
                    keyframe_text.setText(Integer.toString(i + 1));

                    if (showKeyframesAdvanced) {
                        keyframe_text.setVisibility(View.INVISIBLE);
                    } else {
                        keyframe_text.setVisibility(View.VISIBLE);
                    }

                    final ImageView check_image = (ImageView) inflatedLayout.findViewById(R.id.timelapse_keyframe_end_check);
                    if (showKeyframesAdvanced) {
                        check_image.setImageResource(R.drawable.icon_delete_cross);
                        check_image.setColorFilter(Color.parseColor("#FFDC143C"));
                        check_image.setPadding(20, 20, 20, 20);
                        keyframe_text.setVisibility(View.INVISIBLE);
                    } else {
                        check_image.setImageResource(R.drawable.icon_check);
                        check_image.setColorFilter(Color.parseColor("#FF0DB30D"));
                        check_image.setPadding(0, 0, 0, 0);
                        keyframe_text.setVisibility(View.VISIBLE);
                    }

                    final View keyframe = inflatedLayout;
                    keyframe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The tile id becomes the target index, so setViewPosition fills
                            // exactly the keyframe shown on this tile.
                            nextKeyframeToSet = keyframe.getId();

                            if (!showKeyframesAdvanced) {
                                if (VirtualShotObject.VSKeyFrames_LIST.get(nextKeyframeToSet).is_set) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);
                                    builder.setTitle(R.string.keyframe_overwrite);
                                    builder.setMessage(R.string.keyframe_new_pos);
                                    builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setViewPosition(nextKeyframeToSet);
                                        }
                                    });
                                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                } else {
                                    setViewPosition(nextKeyframeToSet);
                                }
                            } else {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setCancelable(false);
                                builder.setTitle(R.string.keyframe_delete);
                                builder.setMessage(context.getResources().getString(R.string.keyframe_delete_ask) + " " + (nextKeyframeToSet + 1) + "?");
                                builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deleting an extra keyframe shrinks num_rows by one and
                                        // recomputes the picture total the same way as the
                                        // start/end deletes. It then reports the deleted index
                                        // through SDK. Example: 36 turntable frames with advanced
                                        // rows and 3 entries left gives 108.
                                        VirtualShotObject.VSKeyFrames_LIST.remove(keyframe.getId());
                                        VirtualShotObject.setCount(VirtualShotObject.VSKeyFrames_LIST.size());

                                        VirtualShotObject.num_rows--;
                                        if (VirtualShotObject.virtualshot_advanced_rows) {
                                            VirtualShotObject.num_frames = VirtualShotObject.turntable_frames * VirtualShotObject.VSKeyFrames_LIST.size();
                                        } else {
                                            VirtualShotObject.num_frames = VirtualShotObject.turntable_frames * VirtualShotObject.num_rows;
                                        }

                                        try {
                                            Bluetooth.mDataMDLP.setValue("<" + "0" + ",SDK,1," + keyframe.getId() + ">\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        if (nextKeyframeToSet == 1) {
                                            setAboveView = false;
                                        }

                                        if (nextKeyframeToSet == 0) {
                                            setBelowView = false;
                                        }

                                        VirtualShotIntervalFragment.updateScreen();
                                        updateScreen();
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    });

                    keyframe.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // SMM gets the 1-based keyframe number, so the tile with id 2 sends 3.
                            Toast.makeText(context, context.getResources().getString(R.string.moving_to_keyframe) + " " + (keyframe.getId() + 1), Toast.LENGTH_LONG).show();
                            wait_for_position_vs = true;
                            request_positions_vs = false;
                            wait_for_finished_vs = false;
                            wait_for_start_position_vs = false;

                            Bluetooth.data_received = "";

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            try {
                                Bluetooth.mDataMDLP.setValue("<" + "0" + ",SMM,2,0," + (keyframe.getId() + 1) + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });

                    additionalKeyframesContainer.addView(inflatedLayout);
                }

                // Edit grid: one column per keyframe, numbered from 1, and one cell per active
                // motor that is not a turntable or astro motor. A keyframe that is not set gets an
                // empty column.
                if (showKeyframesAdvanced) {
                    keyframesAdvancedContainer.setVisibility(View.VISIBLE);

                    keyframesAdvancedContainer.removeAllViews();
                    advancedText.setText(R.string.done_text);

                    for (int i = 1; i <= VirtualShotObject.VSKeyFrames_LIST.size(); i++) {

                        LinearLayout layout = new LinearLayout(context);
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 90), ViewGroup.LayoutParams.MATCH_PARENT);
                        linearLayoutParams.setMargins(0, 0, Utils.pxFromDp(context, 8), 0);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setId(i);
                        layout.setLayoutParams(linearLayoutParams);

                        final TextView slider1 = new TextView(context);
                        slider1.setTextSize(14);
                        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lParam.gravity = Gravity.CENTER;
                        slider1.setLayoutParams(lParam);
                        slider1.setId(i);
                        slider1.setTextColor(Color.parseColor("#FFFFD700"));
                        slider1.setGravity(Gravity.CENTER);
                        slider1.setBackgroundResource(R.drawable.button_setting);
                        slider1.setPadding(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));
                        slider1.setText(Integer.toString(i));

                        for (int j = 1; j <= MotorObject.MOTORS_MAP.size(); j++) {

                            final MotorObject.Motor motor;

                            MotorObject.Motor newMotor = MotorObject.MOTORS_MAP.get(Integer.toString(j));

                            motor = newMotor;

                            if (motor.getState() && !motor.getTurntableIsActive() && !motor.getAstroIsActive()) {

                                final TextView slider2 = new TextView(context);

                                slider2.setTextSize(14);
                                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params1.gravity = Gravity.CENTER;
                                slider2.setLayoutParams(params1);
                                // The cell id stores the 1-based keyframe number. Later lookups
                                // subtract one to get the list index, while SMM gets the number as
                                // it is.
                                slider2.setId(i);
                                slider2.setGravity(Gravity.CENTER);
                                slider2.setBackgroundResource(R.drawable.button_setting);
                                slider2.setPadding(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));

                                // Reading the stored value assumes this keyframe has a position
                                // under "box.motor" for every active motor; a missing key unboxes
                                // null and ends this refresh through the outer catch.
                                double position = VirtualShotObject.VSKeyFrames_LIST.get(i - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber()).doubleValue();

                                // Units 0 show whole numbers. Units 1 store tenths and show one
                                // decimal, so a stored 125 reads "12.5". Turntable and focus
                                // motors show "-" instead, because their positions are not edited
                                // here.
                                if (motor.getUnits() == 0) {
                                    slider2.setText(String.format("%.0f", position));
                                } else if (motor.getUnits() == 1) {
                                    slider2.setText(String.format("%.1f", position / 10));
                                }

                                if (motor.getUseVirtualShot() == 1 || motor.getUseVirtualShot() == 2) {
                                    slider2.setText("-");
                                }

                                if (Integer.parseInt(motor.getMotorId()) % 5 == 1) {
                                    slider2.setTextColor(Color.parseColor("#FFFF0000"));
                                } else if (Integer.parseInt(motor.getMotorId()) % 5 == 2) {
                                    slider2.setTextColor(Color.parseColor("#FFF77D02"));
                                } else if (Integer.parseInt(motor.getMotorId()) % 5 == 3) {
                                    slider2.setTextColor(Color.parseColor("#FFFA01D5"));
                                } else if (Integer.parseInt(motor.getMotorId()) % 5 == 4) {
                                    slider2.setTextColor(Color.parseColor("#FF07F44A"));
                                } else {
                                    slider2.setTextColor(Color.parseColor("#FF07F6F6"));
                                }

                                if (VirtualShotObject.VSKeyFrames_LIST.get(i - 1).is_set) {
                                    layout.addView(slider2);
                                }

                                slider2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // Only motors with role 0 open the editor, so the
                                        // turntable and focus cells ignore taps.
                                        if (motor.getUseVirtualShot() == 0) {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setCancelable(false);
                                            builder.setTitle(motor.getName() + " - KeyFrame #" + slider2.getId());

                                            // container for main
                                            LinearLayout linearLayout = new LinearLayout(context);
                                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            linearLayoutParams.gravity = Gravity.CENTER;
                                            linearLayoutParams.setMargins(0, Utils.pxFromDp(context, 4), 0, 0);
                                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                                            linearLayout.setLayoutParams(linearLayoutParams);
                                            linearLayout.setGravity(Gravity.CENTER_VERTICAL);

                                            LinearLayout linearLayout1 = new LinearLayout(context);
                                            linearLayout1.setOrientation(LinearLayout.VERTICAL);
                                            linearLayout1.setLayoutParams(linearLayoutParams);
                                            linearLayout1.setGravity(Gravity.CENTER_VERTICAL);

                                            LinearLayout.LayoutParams linearLayoutParamsButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            linearLayoutParamsButton.gravity = Gravity.CENTER;
                                            linearLayoutParamsButton.setMargins(0, Utils.pxFromDp(context, 12), 0, 0);
                                            final TextView myButton = new TextView(context);
                                            myButton.setText(R.string.move_to_keyframe);
                                            myButton.setTextSize(18);
                                            myButton.setTextColor(Color.parseColor("#FF1E90FF"));
                                            myButton.setGravity(Gravity.CENTER);
                                            myButton.setLayoutParams(linearLayoutParamsButton);

                                            myButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Toast.makeText(context, context.getResources().getString(R.string.moving_to_keyframe) + " " + slider2.getId(), Toast.LENGTH_LONG).show();
                                                    wait_for_position_vs = true;
                                                    request_positions_vs = false;
                                                    wait_for_finished_vs = false;
                                                    wait_for_start_position_vs = false;

                                                    Bluetooth.data_received = "";

                                                    try {
                                                        Thread.sleep(200);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        // Moves only this motor, to the 1-based keyframe
                                                        // number held in the cell id.
                                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",SMM,2," + motor.getMotorNumber() + "," + (slider2.getId()) + ">\r\n");
                                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });

                                            linearLayout1.addView(myButton);

                                            final TextView textView = new TextView(context);
                                            textView.setText(context.getResources().getString(R.string.position_text) + " [" + motor.getUnitsName() + "]");
                                            textView.setTextSize(18);
                                            textView.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
                                            textView.setGravity(Gravity.CENTER);
                                            textView.setLayoutParams(linearLayoutParamsButton);

                                            linearLayout1.addView(textView);

                                            // container for sign and digit pickers
                                            LinearLayout linearLayout2 = new LinearLayout(context);
                                            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                                            linearLayout2.setLayoutParams(linearLayoutParams);
                                            linearLayout2.setGravity(Gravity.CENTER_VERTICAL);

                                            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), ViewGroup.LayoutParams.WRAP_CONTENT);
                                            final NumberPicker picker1 = new NumberPicker(context);
                                            final NumberPicker picker2 = new NumberPicker(context);
                                            final NumberPicker picker3 = new NumberPicker(context);
                                            final NumberPicker picker4 = new NumberPicker(context);
                                            final NumberPicker picker5 = new NumberPicker(context);
                                            final NumberPicker picker6 = new NumberPicker(context);

                                            int directions;

                                            // The editor splits the stored value into a sign and
                                            // five digit pickers covering 0 to 99999. Example:
                                            // −1234 gives sign "-" and digits 0,1,2,3,4. The cast
                                            // to int drops any fraction, and digits above the
                                            // fifth are not shown.
                                            double position = VirtualShotObject.VSKeyFrames_LIST.get(slider2.getId() - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber()).doubleValue();

                                            directions = position < 0 ? 1 : 0;

                                            picker1.setMaxValue(1);
                                            picker1.setMinValue(0);
                                            picker1.setDisplayedValues(new String[]{"+", "-"});
                                            picker1.setValue(directions);
                                            picker1.setLayoutParams(np);
                                            linearLayout2.addView(picker1);

                                            if (directions == 1) position *= -1;

                                            // digit pickers
                                            picker2.setMaxValue(9);
                                            picker2.setMinValue(0);
                                            picker2.setLayoutParams(np);
                                            picker2.setValue((int) ((position / 10000) % 10));
                                            linearLayout2.addView(picker2);

                                            picker3.setMaxValue(9);
                                            picker3.setMinValue(0);
                                            picker3.setLayoutParams(np);
                                            picker3.setValue((int) ((position / 1000) % 10));
                                            linearLayout2.addView(picker3);

                                            picker4.setMaxValue(9);
                                            picker4.setMinValue(0);
                                            picker4.setLayoutParams(np);
                                            picker4.setValue((int) ((position / 100) % 10));
                                            linearLayout2.addView(picker4);

                                            picker5.setMaxValue(9);
                                            picker5.setMinValue(0);
                                            picker5.setLayoutParams(np);
                                            picker5.setValue((int) ((position / 10) % 10));
                                            linearLayout2.addView(picker5);

                                            // For units 1 a decimal point goes before the last
                                            // picker, because the stored value counts tenths.
                                            // Stored 125 shows as 0 0 1 2 . 5.
                                            if (motor.getUnits() == 1) {

                                                final TextView point = new TextView(context);
                                                point.setTextSize(20);
                                                point.setGravity(Gravity.CENTER_VERTICAL);
                                                point.setText(".");
                                                point.setPadding(20, 0, 20, 0);
                                                linearLayoutParamsButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                linearLayoutParamsButton.gravity = Gravity.CENTER_VERTICAL;
                                                point.setLayoutParams(linearLayoutParamsButton);

                                                linearLayout2.addView(point);
                                            }

                                            picker6.setMaxValue(9);
                                            picker6.setMinValue(0);
                                            picker6.setLayoutParams(np);
                                            picker6.setValue((int) (position % 10));
                                            linearLayout2.addView(picker6);

                                            linearLayout.addView(linearLayout1);

                                            linearLayout.addView(linearLayout2);
                                            builder.setView(linearLayout);

                                            builder.setPositiveButton(R.string.update_text, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // position calculation
                                                    double pos = (picker2.getValue() * 10000) + (picker3.getValue() * 1000) + (picker4.getValue() * 100) + (picker5.getValue() * 10) + picker6.getValue();

                                                    if (picker1.getValue() != 0) {
                                                        pos *= -1;
                                                    }

                                                    VirtualShotObject.VSKeyFrames_LIST.get(slider2.getId() - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), pos);

                                                    try {
                                                        Thread.sleep(200);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        // SUP takes the 0-based list index and the position
                                                        // as an int. This matches what sendStoredPositions
                                                        // sends for the same keyframe.
                                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",SUP,3," + motor.getMotorNumber() + "," + (slider2.getId() - 1) + "," + ((int) pos) + ">\r\n");
                                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        VirtualShotIntervalFragment.updateScreen();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    position_current_flag = false;
                                                    updateScreen();
                                                }
                                            });

                                            builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The value is only rolled back if "current
                                                    // position" replaced it in this session of the
                                                    // editor. A plain Cancel keeps the stored value.
                                                    if (position_current_flag) {
                                                        VirtualShotObject.VSKeyFrames_LIST.get(slider2.getId() - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), position_temp);
                                                    }
                                                    position_current_flag = false;
                                                    updateScreen();
                                                }
                                            });

                                            builder.setNeutralButton(R.string.current_position_text, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Saves the old value, writes
                                                    // motor.getCurrentPosition() into the keyframe, then
                                                    // reopens the editor through performClick. With the
                                                    // flag set, the reopened editor shows that value and
                                                    // skips the MGP request below.
                                                    position_current_flag = true;
                                                    position_temp = VirtualShotObject.VSKeyFrames_LIST.get(slider2.getId() - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber()).doubleValue();
                                                    VirtualShotObject.VSKeyFrames_LIST.get(slider2.getId() - 1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), motor.getCurrentPosition());
                                                    slider2.performClick();
                                                }
                                            });

                                            AlertDialog alert = builder.create();
                                            alert.show();

                                            // getting the current position asynchronous command
                                            if (!position_current_flag) {
                                                try {
                                                    Thread.sleep(300);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                Bluetooth.data_received = "";

                                                wait_for_position_vs = true;
                                                request_positions_vs = false;
                                                wait_for_finished_vs = false;
                                                wait_for_start_position_vs = false;
                                                position_ready_count_vs = 0;

                                                try {
                                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",MGP,1," + motor.getMotorNumber() + ">\r\n");
                                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        keyframesAdvancedContainer.addView(layout);
                    }

                } else {
                    keyframesAdvancedContainer.setVisibility(View.GONE);
                    advancedText.setText(R.string.edit_text);
                }

            } else {

                // While a scan runs, only the progress area is shown. The slave panel follows
                // slave_status, and the sound toggle shows whether the finish sound is on.
                keyframesContainerSimple.setVisibility(View.GONE);
                keyframesContainer.setVisibility(View.GONE);

                controlsContainer.setVisibility(View.GONE);

                info.setVisibility(View.GONE);
                info2.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);

                progressContainer.setVisibility(View.VISIBLE);

                if (VirtualShotObject.slave_status) {
                    slaveActive.setVisibility(View.VISIBLE);
                } else {
                    slaveActive.setVisibility(View.GONE);
                }

                if (VirtualShotObject.play_finish_sound) {
                    img_play_sound.setColorFilter(Color.parseColor("#FF1E90FF"));
                    txt_play_sound.setText(R.string.finish_sound_on);
                } else {
                    img_play_sound.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    txt_play_sound.setText(R.string.finish_sound_off);
                }

                if (VirtualShotObject.slave_status) {

                    // Slave mode shows progress from picture counts, e.g. 36 × 100 / 144 = 25 %. A
                    // num_frames of 0 throws ArithmeticException, which the outer catch prints,
                    // and the rest of this branch is skipped.
                    donut_progress.setDonut_progress(Integer.toString(VirtualShotObject.frame_count_variable * 100 / VirtualShotObject.num_frames));
                    progress_rec_rem.setText(context.getResources().getString(R.string.pictures_text) + "\n~" +
                            VirtualShotObject.frame_count_variable + " / " + VirtualShotObject.num_frames);
                } else {
                    donut_progress.setDonut_progress(Integer.toString(VirtualShotObject.percentage_done));
                    // Remaining time = (100 − percent) × t_recording / 100, truncated to whole
                    // seconds. Example: 25 % of 187.2 s leaves 140 s, shown as "2m 20s of 3m 7s",
                    // since 187.2 / 60 gives 3 and 187.2 % 60 gives 7 after the cast.
                    int delta_time = (int) (((100 - VirtualShotObject.percentage_done) * VirtualShotObject.t_recording) / 100);
                    progress_rec_rem.setText(String.valueOf(delta_time / 60) + "m " + String.valueOf(delta_time % 60) + "s " + " of\n" + String.valueOf((int) (VirtualShotObject.t_recording / 60)) + "m " + (String.valueOf((int) (VirtualShotObject.t_recording % 60)) + "s") + "\n" + context.getResources().getString(R.string.remaining_text));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends every stored keyframe position with SUP, 200 ms per write, so it must run off the
     * main thread.
     */
    private static void sendStoredPositions(boolean markSet) {
        for (int i = 1; i <= VirtualShotObject.VSKeyFrames_LIST.size(); i++) {
            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motor = entry.getValue();

                // With markSet every keyframe is also marked as set. A motor without a stored
                // position in a keyframe is skipped.
                if (markSet) {
                    VirtualShotObject.VSKeyFrames_LIST.get(i - 1).is_set = true;
                }
                Double stored = VirtualShotObject.VSKeyFrames_LIST.get(i - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber());
                if (stored == null) {
                    continue;
                }
                // intValue truncates toward zero, so a stored 12.7 is sent as 12 and −12.7 as −12.
                int pos = stored.intValue();
                Log.d(TAG, "Keyframe " + i + " updated - Motor: " + motor.getBoxNumber() + "." + motor.getMotorNumber() + " Position: " + pos);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    // The keyframe index sent is i − 1, the 0-based list index, because the outer
                    // loop counts from 1.
                    Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",SUP,3," + motor.getMotorNumber() + "," + (i - 1) + "," + pos + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks every motor in the map for its position into the last keyframe. The index is getCount()
     * − 1 and SPO is sent once per motor, each after a 300 ms pause on a background thread. The
     * progress dialog's Cancel removes that last keyframe and lowers the count, catching any
     * error.
     */
    public static void getMotorPositions() {

        progress = new ProgressDialog(context);
        progress.setTitle("Loading...");
        progress.setMessage("Adding KeyFrame");
        progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    // The removal counts on the list's last entry being the one being added. It
                    // uses getCount(), not the list size, so the two must agree.
                    VirtualShotObject.VSKeyFrames_LIST.remove(VirtualShotObject.getCount() - 1);
                    VirtualShotObject.setCount(VirtualShotObject.getCount() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();

            }
        });
        progress.show();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                    MotorObject.Motor motor = entry.getValue();

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Bluetooth.data_received = "";

                    // Set before each motor's SPO, unlike setViewPosition, which also skips the
                    // focus motor; here every motor in the map is asked, active or not.
                    request_positions_vs = true;

                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",SPO,3," + motor.getMotorNumber() + "," + Integer.toString(VirtualShotObject.getCount() - 1) + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Writes the whole screen state to "VSData". Per active motor it stores ease, speed and
     * keyframe positions under "<boxMac>_<motorNumber>_vs_...". It also stores the motors holding
     * the turntable and focus roles, and the global timing, counts and flags. Everything ends in
     * one commit.
     */
    public static void saveSharedPrefs() {
        try {
            // Both role keys first get "_" and are then overwritten by the motor holding that
            // role. A role nobody holds is saved as "_", which loadSharedPrefs reads as no match.
            editor.putString("vs_turntable", "_");
            editor.putString("vs_focus_motor", "_");

            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motor = entry.getValue();

                if (motor.getState()) {
                    editor.putInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_rampin", motor.getVirtualShotEaseIn());
                    editor.putInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_rampout", motor.getVirtualShotEaseOut());
                    editor.putInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_speed", motor.getVirtualShotSpeed());

                    // Positions are saved for indexes below getCount() and read back per
                    // "box.motor" key. If an active motor has no position in a keyframe, unboxing
                    // throws, the catch prints it, and commit is skipped for this call. The home
                    // key always takes keyframe 0's home value, so rewriting it on each pass
                    // stores the same number.
                    for (int i = 0; i < VirtualShotObject.getCount(); i++) {
                        editor.putString(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_pos_" + (i + 1), Double.toString(VirtualShotObject.VSKeyFrames_LIST.get(i).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber())));
                        editor.putString(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_pos_home_0", Double.toString(VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.get(motor.getBoxNumber() + "." + motor.getMotorNumber())));
                    }

                    if (motor.getUseVirtualShot() == 1) {
                        editor.putString("vs_turntable", motor.getBoxMac() + "_" + motor.getMotorNumber());
                    }

                    if (motor.getUseVirtualShot() == 2) {
                        editor.putString("vs_focus_motor", motor.getBoxMac() + "_" + motor.getMotorNumber());
                    }
                }
            }

            editor.putInt("vs_num_keyframes", VirtualShotObject.getCount());

            // Frame numbers and set flags are stored 1-based ("vs_frame_1" is index 0), matching
            // the loop in loadSharedPrefs.
            for (int i = 0; i < VirtualShotObject.getCount(); i++) {
                editor.putInt("vs_frame_" + (i + 1), VirtualShotObject.VSKeyFrames_LIST.get(i).frame);
                editor.putInt("vs_keyframe_set_" + (i + 1), (VirtualShotObject.VSKeyFrames_LIST.get(i).is_set) ? 1 : 0);
            }

            editor.putInt("vs_focus", VirtualShotObject.t_focus);
            editor.putInt("vs_shutter", VirtualShotObject.t_shutter);
            editor.putInt("vs_delay", VirtualShotObject.t_delay);
            editor.putInt("vs_static", VirtualShotObject.t_static);
            editor.putInt("vs_interval", VirtualShotObject.t_interval);
            editor.putBoolean("vs_slave", VirtualShotObject.slave_status);
            // Doubles go in as strings through Double.toString and come back through
            // Double.valueOf, because SharedPreferences has no double type.
            editor.putString("vs_recording", Double.toString(VirtualShotObject.t_recording));
            editor.putInt("vs_pictures", VirtualShotObject.num_frames);
            editor.putInt("vs_turntable_pictures", VirtualShotObject.turntable_frames);
            editor.putInt("vs_focus_pictures", VirtualShotObject.focus_pictures);

            editor.putInt("vs_rows", VirtualShotObject.num_rows);

            editor.putBoolean("vs_return_turntable", VirtualShotObject.turntable_return);
            editor.putBoolean("vs_set_below", setBelowView);
            editor.putBoolean("vs_set_above", setAboveView);

            editor.putBoolean("vs_set_focus_start", VirtualShotObject.focus_start_keyframe_is_set);
            editor.putBoolean("vs_set_focus_end", VirtualShotObject.focus_end_keyframe_is_set);

            editor.putString("vs_timestamp", VirtualShotObject.time_stamp);

            editor.putString("vs_seconds_start", Double.toString(VirtualShotObject.millis_start));
            editor.putString("vs_seconds_end", Double.toString(VirtualShotObject.millis_end));
            editor.putString("vs_seconds_pause", Double.toString(VirtualShotObject.millis_pause));
            editor.putString("vs_seconds_pause_delta", Double.toString(VirtualShotObject.millis_delta_pause));
            editor.putBoolean("vs_finish_sound", VirtualShotObject.play_finish_sound);

            editor.putBoolean("vs_motordialog", VirtualShotObject.dontShowMotorSelect);
            editor.putBoolean("vs_advanced_rows", VirtualShotObject.virtualshot_advanced_rows);

            // commit() writes to disk synchronously on the calling thread; updateScreen calls this
            // method on every refresh.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the state from "VSData", but only when no keyframes exist yet, so returning to the
     * screen keeps the state already in memory. It first creates vs_num_keyframes blank keyframes.
     * It then fills per-motor settings and positions, resolves the turntable and focus motors, and
     * restores the global values before recomputing the sub-interval.
     */
    public static void loadSharedPrefs() {
        if (VirtualShotObject.getCount() == 0) {
            int num_pos = sharedPref.getInt("vs_num_keyframes", 0);

            for (int i = 0; i < num_pos; i++) {
                VirtualShotObject.VSKeyFrames_LIST.add(new VirtualShotObject());
            }

            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motor = entry.getValue();

                if (motor.getState()) {
                    // Ease in, ease out and speed each fall back to 30 when nothing is saved for
                    // this motor's box and number.
                    motor.setVirtualShotEaseIn(sharedPref.getInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_rampin", 30));
                    motor.setVirtualShotEaseOut(sharedPref.getInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_rampout", 30));
                    motor.setVirtualShotSpeed(sharedPref.getInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_speed", 30));

                    for (int i = 0; i < VirtualShotObject.getCount(); i++) {
                        VirtualShotObject.VSKeyFrames_LIST.get(i).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), Double.valueOf(sharedPref.getString(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_pos_" + (i + 1), "0")));
                        VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), Double.valueOf(sharedPref.getString(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_vs_pos_home_0", "0")));
                    }
                }
            }

            // Each role string is split at its first underscore into box MAC and motor number,
            // e.g. "X_2" gives "X" and "2". A motor matching both parts gets that role, and a
            // match on the focus string also sets has_focus.
            String turntable = sharedPref.getString("vs_turntable", "_");
            String turntable1 = turntable.substring(0, turntable.indexOf("_"));
            String turntable2 = turntable.substring(turntable.indexOf("_") + 1, turntable.length());

            String motor_focus = sharedPref.getString("vs_focus_motor", "_");
            String motor_focus1 = motor_focus.substring(0, motor_focus.indexOf("_"));
            String motor_focus2 = motor_focus.substring(motor_focus.indexOf("_") + 1, motor_focus.length());

            VirtualShotObject.has_focus = false;

            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motor = entry.getValue();

                if (motor.getBoxMac().equals(turntable1) && motor.getMotorNumber().equals(turntable2)) {
                    motor.setUseVirtualShot(1);
                }

                if (motor.getBoxMac().equals(motor_focus1) && motor.getMotorNumber().equals(motor_focus2)) {
                    motor.setUseVirtualShot(2);
                    VirtualShotObject.has_focus = true;
                }
            }

            VirtualShotObject.t_focus = sharedPref.getInt("vs_focus", 0);
            VirtualShotObject.t_shutter = sharedPref.getInt("vs_shutter", 3);
            VirtualShotObject.t_delay = sharedPref.getInt("vs_delay", 5);
            VirtualShotObject.t_static = sharedPref.getInt("vs_static", 5);
            VirtualShotObject.t_interval = sharedPref.getInt("vs_interval", 13);
            VirtualShotObject.slave_status = sharedPref.getBoolean("vs_slave", false);
            setBelowView = sharedPref.getBoolean("vs_set_below", false);
            setAboveView = sharedPref.getBoolean("vs_set_above", false);

            VirtualShotObject.focus_start_keyframe_is_set = sharedPref.getBoolean("vs_set_focus_start", false);
            VirtualShotObject.focus_end_keyframe_is_set = sharedPref.getBoolean("vs_set_focus_end", false);

            // The defaults fit together: 144 pictures equal 36 turntable frames × 4 rows, the same
            // product the delete handlers compute without advanced rows.
            VirtualShotObject.t_recording = Double.valueOf(sharedPref.getString("vs_recording", "187.2"));
            VirtualShotObject.num_frames = sharedPref.getInt("vs_pictures", 144);
            VirtualShotObject.turntable_frames = sharedPref.getInt("vs_turntable_pictures", 36);

            VirtualShotObject.focus_pictures = sharedPref.getInt("vs_focus_pictures", 3);
            VirtualShotObject.num_rows = sharedPref.getInt("vs_rows", 4);

            VirtualShotObject.turntable_return = sharedPref.getBoolean("vs_return_turntable", false);

            VirtualShotObject.time_stamp = sharedPref.getString("vs_timestamp", "00000000");

            VirtualShotObject.millis_start = Double.valueOf(sharedPref.getString("vs_seconds_start", "0"));
            VirtualShotObject.millis_end = Double.valueOf(sharedPref.getString("vs_seconds_end", "0"));
            VirtualShotObject.millis_pause = Double.valueOf(sharedPref.getString("vs_seconds_pause", "0"));
            VirtualShotObject.millis_delta_pause = Double.valueOf(sharedPref.getString("vs_seconds_pause_delta", "0"));
            VirtualShotObject.play_finish_sound = sharedPref.getBoolean("vs_finish_sound", false);

            VirtualShotObject.dontShowMotorSelect = sharedPref.getBoolean("vs_motordialog", false);
            VirtualShotObject.virtualshot_advanced_rows = sharedPref.getBoolean("vs_advanced_rows", false);

            // Frames and set flags are read with the same 1-based keys saveSharedPrefs uses,
            // defaulting to frame 0 and not set.
            for (int i = 0; i < num_pos; i++) {
                VirtualShotObject.VSKeyFrames_LIST.get(i).frame = sharedPref.getInt("vs_frame_" + (i + 1), 0);
                VirtualShotObject.VSKeyFrames_LIST.get(i).is_set = sharedPref.getInt("vs_keyframe_set_" + (i + 1), 0) == 1;
            }

            VirtualShotIntervalFragment.getSubIntervalTime();
        }

    }

    /**
     * Recreates the demo controller when demo mode has no motors. It restarts the scan timer only
     * when virtualshot_status is 3, then marks the screen active again.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()) {
            Utils.addDemoController();
        }

        if (VirtualShotObject.virtualshot_status == 3) {
            VirtualShotObject.startTimer();
        }
        activity_active = true;
    }

    /**
     * Saves this screen's state and the mode status, then stops the timer, so nothing ticks while
     * the screen is hidden; onResume restarts it for status 3.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        VirtualShotObject.stopTimer();

        activity_active = false;
    }

    /**
     * Stores the current time in whole seconds (milliseconds divided by 1000) as millis_pause
     * before the final save, then stops the timer once more.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        VirtualShotObject.millis_pause = System.currentTimeMillis() / 1000;
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();

        VirtualShotObject.stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Home goes back like the system back key, info opens the Info screen with extra "1" set to
     * "10", and cameras opens camera selection. Quick setup reopens the motor dialog only while no
     * scan runs; it sets motor_icon_tapped first, so that dialog keeps the current keyframes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back.
                this.onBackPressed();
                return true;
            case R.id.action_info:
                Intent intent = new Intent(this, Info.class);
                intent.putExtra("1", "10");
                startActivity(intent);
                return true;
            case R.id.cameras:
                BoxObject.showCamerasSelection(context);
                return true;
            case R.id.quick_setup:
                // The flag must be set before the dialog is built, because showMotorSelectDialog
                // reads it to leave out Back and to skip the keyframe reset.
                if (VirtualShotObject.virtualshot_status == 0) {
                    VirtualShotObject.motor_icon_tapped = true;
                    showMotorSelectDialog();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
