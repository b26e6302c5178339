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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static com.zalvizo.pinemotion.Bluetooth.data_received;
import static com.zalvizo.pinemotion.Bluetooth.data_received_final;
import static com.zalvizo.pinemotion.Bluetooth.data_received_last;
import static com.zalvizo.pinemotion.Bluetooth.mDataMDLP;
import static com.zalvizo.pinemotion.Bluetooth.writeCharacteristic;
import static com.zalvizo.pinemotion.MacroObject.MacroKeyFrames_LIST;
import static com.zalvizo.pinemotion.MotorObject.MOTORS_LIST;
import static com.zalvizo.pinemotion.MotorObject.MOTORS_MAP;
import static com.zalvizo.pinemotion.MotorObject.checkMotorsCalibrationStatus;
import static com.zalvizo.pinemotion.Utils.addDemoController;

/**
 * Activity whose static members act as shared state. context, sharedPref, editor and every view
 * field are assigned in onCreate, so updateScreen, setKeyframe, getMotorPositions,
 * showMotorSelectDialog and saveSharedPrefs only work after onCreate has run at least once. When a
 * new instance is created, it overwrites these statics, and the static methods then build their
 * dialogs and views on the newest instance.
 */
public class Macro extends FragmentActivity {

    private static final String TAG = Macro.class.getSimpleName();
    /**
     * Set to the current instance in onCreate. Every dialog, toast and dynamically built view in
     * the static methods is created with it.
     */
    public static Activity context;
    public static MotorObject.Motor motorItem;
    /**
     * Set true in onCreate and onResume and false in onPause, so it reflects whether this screen
     * is in the foreground.
     */
    public static boolean activity_active;
    /**
     * Both point at the "MacroData" preferences file. The one editor is reused by every
     * saveSharedPrefs call, so puts from a call that failed before its commit stay pending until a
     * later commit.
     */
    public static SharedPreferences sharedPref;
    public static SharedPreferences.Editor editor;
    /**
     * Replaced by setKeyframe and getMotorPositions. Each shows the dialog, and only their Cancel
     * buttons dismiss it in this class.
     */
    public static ProgressDialog progress;
    public static int motor_selected;
    public static double time_count_variable;
    public static int frame_count_variable;
    public static TextView text;
    public static LinearLayout controlsContainer;
    public static LinearLayout motorsContainer;
    public static HorizontalScrollView motorsScroll;
    public static LinearLayout additionalKeyframesContainer;
    public static LinearLayout keyframesContainer;
    public static LinearLayout controls_keyframe_container;
    public static LinearLayout progress_container;
    public static LinearLayout addKeyframeButton;
    public static EditText fps;
    public static LinearLayout frameContainer;
    public static LinearLayout addKeyframe;
    public static LinearLayout endKeyframeButton;
    public static LinearLayout startKeyframeButton;
    public static LinearLayout keyframesAdvanced;
    public static LinearLayout keyframesAdvancedContainer;
    public static LinearLayout keep_active_button;
    public static TextView startText;
    public static TextView endText;
    public static TextView advancedText;
    public static TextView txt_keep_active;
    public static ImageView img_keep_active;
    public static ImageView startKeyframeCheck;
    public static ImageView endKeyframeCheck;
    public static ImageView chart;
    public static ImageView page_indicator_1;
    public static ImageView page_indicator_2;
    public static ImageView page_indicator_3;

    public static TextView info;
    public static Spinner spinner_motor;
    public static ViewPager viewpager;
    public static ScrollView mainScroll;

    public static Handler mHandler;
    /**
     * position_current_flag is true while the position editor shows a value that its
     * current-position button copied in. position_temp keeps the value that was replaced, so that
     * Cancel can put it back.
     */
    public static boolean position_current_flag;
    public static double position_temp;

    public static CheckBox slave;

    public static Timer timer;

    public static PieChart interval_graph;

    public static boolean show_piechart;

    /**
     * Set true when a jog drag starts outside demo mode and set false when any drag ends.
     */
    private static boolean moving_command_given = false;

    /**
     * When true, the start and end buttons delete keyframes instead of capturing them, their check
     * marks turn into delete crosses, and updateScreen draws the per-keyframe editor. onCreate
     * resets it so each new instance opens in capture mode.
     */
    public static boolean showKeyframesAdvanced = false;
    public static LinearLayout deleteKeyframes;
    public static LinearLayout reverseKeyframes;

    /**
     * Index of the keyframe being captured: 0 for the start button and 1 for the end button.
     */
    public static int nextKeyframeToSet;

    /**
     * Reply-mode flags. setKeyframe and the move and position queries set one of them and clear
     * the others: moves and MGP queries raise wait_for_position_macro, and keyframe capture raises
     * request_positions_macro. The counters are reset to 0 by setKeyframe and the MGP query.
     */
    public static boolean wait_for_position_macro = false;
    public static int wait_for_position_count_macro = 0;
    public static boolean request_positions_macro = false;
    public static int position_ready_count_macro = 0;
    public static boolean wait_for_start_position_macro = false;
    public static int wait_for_start_position_count_macro = 0;
    public static boolean wait_for_finished_macro = false;
    public static boolean wait_for_position_macro_for_keyframe = false;

    public static boolean going_to_frame = false;
    public static boolean gotoframe_canceled = false;

    public static boolean show_frames = true;

    public static DonutProgress donut_progress;
    public static TextView progress_pictures;
    public static TextView progress_pictures_rem;
    public static TextView progress_video;
    public static TextView progress_rec_rem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.macro_screen);
        Utils.sendAnalyticsEvent(this, "ActivityCreated", "Macro");
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler = new Handler();

        this.getActionBar().setTitle(R.string.macro);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;

        // Must come before loadSharedPrefs and before the first updateScreen, because both read
        // these statics and updateScreen saves through the editor on every call.
        sharedPref = context.getSharedPreferences("MacroData", Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // Any exception while loading is printed and ignored. The values read before the failure
        // stay in place, and later fields keep what MacroObject already holds.
        try {
            loadSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each new instance starts in capture mode, whatever mode the previous instance was left
        // in.
        showKeyframesAdvanced = false;

        // Keeps the soft keyboard hidden, because the screen has no text field that needs it on
        // entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        controls_keyframe_container = (LinearLayout) findViewById(R.id.macro_controls_keyframes);
        progress_container = (LinearLayout) findViewById(R.id.macro_progress_container);
        controlsContainer = (LinearLayout) findViewById(R.id.macro_controls);
        keyframesContainer = (LinearLayout) findViewById(R.id.macro_keyframes_container);
        additionalKeyframesContainer = (LinearLayout) findViewById(R.id.macro_keyframes);
        startKeyframeButton = (LinearLayout) findViewById(R.id.macro_keyframe_start);
        endKeyframeButton = (LinearLayout) findViewById(R.id.macro_keyframe_end);
        keyframesAdvanced = (LinearLayout) findViewById(R.id.macro_keyframe_advanced);
        keyframesAdvancedContainer = (LinearLayout) findViewById(R.id.macro_keyframes_advanced_container);

        endText = (TextView) findViewById(R.id.macro_end_text);
        startText = (TextView) findViewById(R.id.macro_start_text);
        advancedText = (TextView) findViewById(R.id.macro_keyframe_advanced_text);

        startKeyframeCheck = (ImageView) findViewById(R.id.macro_keyframe_start_check);
        endKeyframeCheck = (ImageView) findViewById(R.id.macro_keyframe_end_check);

        page_indicator_1 = (ImageView) findViewById(R.id.page_indicator_1);
        page_indicator_2 = (ImageView) findViewById(R.id.page_indicator_2);

        info = (TextView) findViewById(R.id.info_text_macro);

        donut_progress = (DonutProgress) findViewById(R.id.macro_donut_progress);
        progress_pictures = (TextView) findViewById(R.id.macro_pictures);
        progress_pictures_rem = (TextView) findViewById(R.id.macro_pictures_remaining);
        progress_rec_rem = (TextView) findViewById(R.id.macro_rec_remaining);

        motorsContainer = (LinearLayout) findViewById(R.id.macro_motors_container);
        motorsScroll = (HorizontalScrollView) findViewById(R.id.macro_motor_scrollview);
        mainScroll = (ScrollView) findViewById(R.id.macro_main_scroll);


        viewpager = (ViewPager) findViewById(R.id.macro_viewpager);

        // The pager takes a third of the screen height in pixels and the full width. For example,
        // a 1920 px tall display gives a 640 px pager.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        viewpager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height/3));
        // The adapter supplies the two fragments that the page listener below refreshes.
        viewpager.setAdapter(new SimpleFragmentPagerAdapterMacro(getSupportFragmentManager()));

        viewpager.invalidate();
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 colours indicator 1 as the active one and refreshes
                // MacroSettingsFragment. Any other page colours indicator 2 and refreshes
                // MacroControlsFragment, so the visible page always shows current values.
                if (position == 0) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF1E90FF"));
                    page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    MacroSettingsFragment.updateScreen();
                } else {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    page_indicator_2.setColorFilter(Color.parseColor("#FF1E90FF"));
                    MacroControlsFragment.updateScreen();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



        // In capture mode, records the start keyframe (index 0) at frame 0. In delete mode, asks
        // whether to delete keyframe 1 and, on confirmation, removes it locally and tells the
        // controller.
        startKeyframeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showKeyframesAdvanced) {
                    // Demo mode only marks the keyframe as set and redraws. Nothing is sent, and
                    // the stored positions stay as they are.
                    if (Bluetooth.demo_mode) {
                        if (MacroObject.MacroKeyFrames_LIST.size() == 0) {
                            MacroObject.MacroKeyFrames_LIST.add(new MacroObject());
                        }
                        MacroObject.MacroKeyFrames_LIST.get(0).frame = 0;
                        MacroObject.MacroKeyFrames_LIST.get(0).is_set = true;
                        updateScreen();
                    } else {
                        // An already set start keyframe is recaptured only after the user confirms
                        // the overwrite. Cancel leaves everything unchanged.
                        if (MacroObject.MacroKeyFrames_LIST.get(0).is_set) {
                            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(R.string.keyframe_overwrite);
                            alertDialog.setMessage(R.string.keyframe_new_pos);
                            alertDialog.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    nextKeyframeToSet = 0;
                                    if (MacroObject.MacroKeyFrames_LIST.size() == 0) {
                                        MacroObject.MacroKeyFrames_LIST.add(new MacroObject());
                                    }

                                    MacroObject.MacroKeyFrames_LIST.get(0).frame = 0;
                                    // setKeyframe opens the progress dialog and, on a background
                                    // thread, requests the position of every motor for index 0.
                                    setKeyframe(nextKeyframeToSet);
                                }
                            });
                            alertDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            final AlertDialog alert = alertDialog.create();
                            alert.show();
                        } else {
                            nextKeyframeToSet = 0;
                            if (MacroObject.MacroKeyFrames_LIST.size() == 0) {
                                MacroObject.MacroKeyFrames_LIST.add(new MacroObject());
                            }

                            // Same capture as the confirmed overwrite above, without asking,
                            // because nothing is stored yet.
                            MacroObject.MacroKeyFrames_LIST.get(0).frame = 0;
                            setKeyframe(nextKeyframeToSet);
                        }
                    }
                } else {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(R.string.keyframe_delete);
                    alertDialog.setMessage(getResources().getString(R.string.keyframe_delete_ask) + " 1?");
                    alertDialog.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing index 0 shifts the other keyframes down. If only one
                            // keyframe is left, it becomes the start at frame 0, and a new
                            // keyframe at num_frames with 0.0 for every motor is appended, so
                            // indexes 0 and 1, which the rest of the screen reads directly, still
                            // exist. For example, frames [0, 200] become [200] and then [0, 200],
                            // while [0, 100, 200] become [100, 200] with no new keyframe.
                            MacroObject.MacroKeyFrames_LIST.remove(0);
                            MacroObject.setCount(MacroObject.MacroKeyFrames_LIST.size());
                            if (MacroObject.MacroKeyFrames_LIST.size() < 2) {
                                MacroObject.MacroKeyFrames_LIST.get(0).frame = 0;

                                MacroObject.MacroKeyFrames_LIST.add(new MacroObject(MacroObject.num_frames));
                                for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                                    MotorObject.Motor motorItem = address.getValue();
                                    MacroObject.MacroKeyFrames_LIST.get(1).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                                }
                            }

                            // The last keyframe's frame becomes the picture total. For example,
                            // [100, 200] gives num_frames 200.
                            MacroObject.num_frames = MacroObject.MacroKeyFrames_LIST.get(MacroObject.MacroKeyFrames_LIST.size()-1).frame;

                            try {
                                // Sends TDK to box 0 with the deleted index 0. A failed write is
                                // printed, and the local deletion stands either way.
                                Bluetooth.mDataMDLP.setValue("<" + 0 + ",TDK,1,0" + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Leaves delete mode under the same condition that blocks entering it,
                            // namely that neither index 0 nor index 1 is set.
                            if (!MacroObject.MacroKeyFrames_LIST.get(0).is_set && !MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
                                showKeyframesAdvanced = false;
                            }

                            // The settings page is refreshed first, and then this screen, so both
                            // show the new picture total.
                            MacroSettingsFragment.updateScreen();

                            updateScreen();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    final AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });


        // When the start keyframe is set, asks the controller to move there by sending TMM to box
        // 0 with arguments 0 and the 1-based keyframe number 1. Returning true consumes the long
        // press, so the click handler does not also run.
        startKeyframeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (MacroObject.MacroKeyFrames_LIST.get(0).is_set) {
                    Toast.makeText(context, getResources().getString(R.string.moving_to_keyframe) + ": " + 1, Toast.LENGTH_LONG).show();
                    // wait_for_position_macro becomes the only raised mode flag, and the receive
                    // buffer is emptied before the move is requested.
                    wait_for_position_macro = true;
                    request_positions_macro = false;
                    wait_for_finished_macro = false;
                    wait_for_start_position_macro = false;
                    data_received = "";

                    try {
                        // Blocks the UI thread for 200 ms before the write, the same pause the
                        // other command senders here use.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        mDataMDLP.setValue("<" + 0 + ",TMM,2," + 0 + "," + 1 + ">\r\n");
                        writeCharacteristic(mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        // Mirrors the start button for index 1. In capture mode it records the end keyframe at
        // num_frames; in delete mode it asks whether to delete keyframe 2.
        endKeyframeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showKeyframesAdvanced) {
                    if (Bluetooth.demo_mode) {
                        // Appends index 1 only when exactly one keyframe exists. Longer lists
                        // reuse their existing index 1.
                        if (MacroObject.MacroKeyFrames_LIST.size() == 1) {
                            MacroObject.MacroKeyFrames_LIST.add(new MacroObject());
                        }
                        MacroObject.MacroKeyFrames_LIST.get(1).frame = MacroObject.num_frames;
                        MacroObject.MacroKeyFrames_LIST.get(1).is_set = true;
                        updateScreen();
                    } else {
                        // When the end keyframe is overwritten, its frame number is left as it
                        // was. A first capture, further down, sets it to num_frames.
                        if (MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
                            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(R.string.keyframe_overwrite);
                            alertDialog.setMessage(R.string.keyframe_new_pos);
                            alertDialog.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    nextKeyframeToSet = 1;
                                    if (MacroObject.MacroKeyFrames_LIST.size() == 1) {
                                        MacroObject.MacroKeyFrames_LIST.add(new MacroObject());
                                    }

                                    MacroObject.MacroKeyFrames_LIST.get(1).frame = MacroObject.MacroKeyFrames_LIST.get(1).frame;
                                    setKeyframe(nextKeyframeToSet);
                                }
                            });
                            alertDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            final AlertDialog alert = alertDialog.create();
                            alert.show();
                        } else {
                            nextKeyframeToSet = 1;
                            if (MacroObject.MacroKeyFrames_LIST.size() == 1) {
                                MacroObject.MacroKeyFrames_LIST.add(new MacroObject());
                            }
                            // A first capture places the end keyframe at the current picture total
                            // before setKeyframe asks for positions for index 1.
                            MacroObject.MacroKeyFrames_LIST.get(1).frame = MacroObject.num_frames;
                            setKeyframe(nextKeyframeToSet);
                        }
                    }
                } else {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(R.string.keyframe_delete);
                    alertDialog.setMessage(getResources().getString(R.string.keyframe_delete_ask) + " 2?");
                    alertDialog.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes index 1, with the same refill rule as the start deletion.
                            // For example, frames [0, 100, 200] become [0, 200], and num_frames
                            // becomes 200.
                            MacroObject.MacroKeyFrames_LIST.remove(1);
                            MacroObject.setCount(MacroObject.MacroKeyFrames_LIST.size());
                            if (MacroObject.MacroKeyFrames_LIST.size() < 2) {
                                MacroObject.MacroKeyFrames_LIST.get(0).frame = 0;

                                MacroObject.MacroKeyFrames_LIST.add(new MacroObject(MacroObject.num_frames));
                                for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                                    MotorObject.Motor motorItem = address.getValue();
                                    MacroObject.MacroKeyFrames_LIST.get(1).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                                }
                            }

                            MacroObject.num_frames = MacroObject.MacroKeyFrames_LIST.get(MacroObject.MacroKeyFrames_LIST.size()-1).frame;

                            try {
                                // Sends TDK to box 0 with the deleted index 1.
                                Bluetooth.mDataMDLP.setValue("<" + 0 + ",TDK,1,1" + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (!MacroObject.MacroKeyFrames_LIST.get(0).is_set && !MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
                                showKeyframesAdvanced = false;
                            }

                            MacroSettingsFragment.updateScreen();

                            updateScreen();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    final AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });

        // When index 1 is set, moves to keyframe number 2, with the same flags, buffer reset and
        // 200 ms pause as the start long press.
        endKeyframeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
                    Toast.makeText(context, getResources().getString(R.string.moving_to_keyframe) + ": " + 2, Toast.LENGTH_LONG).show();
                    wait_for_position_macro = true;
                    request_positions_macro = false;
                    wait_for_finished_macro = false;
                    wait_for_start_position_macro = false;
                    data_received = "";

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        mDataMDLP.setValue("<" + 0 + ",TMM,2," + 0 + "," + 2 + ">\r\n");
                        writeCharacteristic(mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });

        // Refuses to enter delete mode until index 0 or index 1 is set, and shows a toast instead.
        // Entering the mode also sends the keyframe count; leaving it sends nothing. Both ways end
        // in a redraw.
        keyframesAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MacroObject.MacroKeyFrames_LIST.get(0).is_set && !MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
                    Toast.makeText(context, R.string.keyframe_set_keyframe_first, Toast.LENGTH_LONG).show();
                } else {
                    if (showKeyframesAdvanced) {
                        showKeyframesAdvanced = false;
                    } else {
                        showKeyframesAdvanced = true;

                        // Counts set keyframes as the list size minus one for each unset end
                        // keyframe. For example, three keyframes with index 1 unset give 2.
                        // Keyframes beyond index 1 are counted whether or not they are set.
                        int cnt = MacroObject.MacroKeyFrames_LIST.size();
                        if (!MacroObject.MacroKeyFrames_LIST.get(0).is_set) {
                            cnt--;
                        }
                        if (!MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
                            cnt--;
                        }

                        try {
                            // Sends TNP to box 0 with that count.
                            mDataMDLP.setValue("<" + 0 + ",TNP,1," + cnt + ">\r\n");
                            writeCharacteristic(mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    updateScreen();
                }
            }
        });

        // First-open flow. It runs only while macro_status is 0 and MacroObject.initial_open is
        // true, and it clears the flag at once, so later openings skip it.
        if (MacroObject.macro_status == 0) {
            if (MacroObject.initial_open) {
                MacroObject.initial_open = false;

                int cnt = 0;
                // Looks motors up by the keys "1" to the map size and counts those marked for
                // macro use. A missing key gives null, which throws here.
                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor motorItem = MOTORS_MAP.get(Integer.toString(i));
                    if (motorItem.getUseMacro() > 0) {
                        cnt++;
                    }
                }
                // Shows the motor selection unless a stacking motor is already marked and the user
                // has ticked the don't-show box.
                if (cnt < 1 || !MacroObject.dontShowMotorSelect) {
                    showMotorSelectDialog();
                } else {
                    if (MacroObject.MacroKeyFrames_LIST.get(0).is_set || MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
                        // When a stored start or end keyframe is set, the user chooses between
                        // Load, which resends the stored positions, and Start new, which discards
                        // them.
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Macro.context);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(R.string.keyframe_load_previous);
                        alertDialog.setMessage(R.string.keyframe_load_previous_restore);
                        alertDialog.setPositiveButton(R.string.load_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reload resends every stored position of every motor for each
                                // keyframe, with the 0-based keyframe index and the position
                                // truncated to int. Motors without a stored position in a keyframe
                                // are skipped. Each message waits 200 ms on the UI thread,
                                // so k keyframes and m motors take about k × m × 0.2 s, e.g. 2 × 4
                                // gives 1.6 s.
                                for (int ii = 1; ii <= MacroObject.MacroKeyFrames_LIST.size(); ii++) {
                                    for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                                        MotorObject.Motor motorItem = address.getValue();

                                        Double stored = MacroObject.MacroKeyFrames_LIST.get(ii-1).positions.get(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber());
                                        if (stored == null) {
                                            continue;
                                        }
                                        int position = stored.intValue();

                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            Bluetooth.mDataMDLP.setValue("<" + motorItem.getBoxNumber() + ",TUP,3," + motorItem.getMotorNumber() + "," + (ii-1) + "," + position + ">\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                        alertDialog.setNegativeButton(R.string.start_new_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Start new leaves exactly two unset keyframes, at frame 0 and at
                                // num_frames, with 0.0 for every motor, and then saves and
                                // redraws.
                                MacroObject.MacroKeyFrames_LIST.clear();
                                MacroObject.setCount(0);

                                MacroObject.MacroKeyFrames_LIST.add(new MacroObject(0));
                                MacroObject.MacroKeyFrames_LIST.add(new MacroObject(MacroObject.num_frames));

                                MacroObject.MacroKeyFrames_LIST.get(0).is_set = false;
                                MacroObject.MacroKeyFrames_LIST.get(1).is_set = false;
                                for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                                    MotorObject.Motor motorItem = address.getValue();
                                    MacroObject.MacroKeyFrames_LIST.get(0).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                                    MacroObject.MacroKeyFrames_LIST.get(1).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                                }

                                saveSharedPrefs();
                                updateScreen();
                            }
                        });
                        final AlertDialog alert = alertDialog.create();
                        alert.show();
                    } else {
                        // No stored keyframe is set, so the list is reset the same way without
                        // asking.
                        MacroObject.MacroKeyFrames_LIST.clear();
                        MacroObject.setCount(0);

                        MacroObject.MacroKeyFrames_LIST.add(new MacroObject(0));
                        MacroObject.MacroKeyFrames_LIST.add(new MacroObject(MacroObject.num_frames));

                        MacroObject.MacroKeyFrames_LIST.get(0).is_set = false;
                        MacroObject.MacroKeyFrames_LIST.get(1).is_set = false;
                        for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                            MotorObject.Motor motorItem = address.getValue();
                            MacroObject.MacroKeyFrames_LIST.get(0).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                            MacroObject.MacroKeyFrames_LIST.get(1).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                        }
                    }

                    // Runs right after the Load or Start new dialog is shown, before the user
                    // answers, as well as after the silent reset.
                    saveSharedPrefs();
                }
            }
        }

        // Marks the screen active before the first redraw builds the views.
        activity_active = true;
        updateScreen();

    }

    /**
     * Captures the keyframe at index frame. It makes request_positions_macro the only raised mode
     * flag, shows a progress dialog with a Cancel button, and then sends TPO with the motor and
     * index to each motor on a background thread. The motors are taken by the keys "1" to the map
     * size, one every 300 ms, so four motors take about 1.2 s. No position is stored here; this
     * method only sends the requests.
     */
    static void setKeyframe(final int frame) {
        request_positions_macro = true;
        wait_for_finished_macro = false;
        wait_for_position_macro = false;
        wait_for_start_position_macro = false;
        position_ready_count_macro = 0;

        // Cancellation is possible only through the negative button, because setCancelable(false)
        // blocks back and outside taps.
        progress = new ProgressDialog(context);
        progress.setTitle(R.string.keyframe_setting);
        progress.setMessage(context.getResources().getString(R.string.keyframe_wait));
        progress.setCancelable(false);
        progress.setButton(BUTTON_NEGATIVE,context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel removes the last keyframe only for indexes above 1. The start and end
                // keyframes stay in the list, so a cancelled capture of index 0 or 1 keeps its
                // previous values.
                if (frame > 1) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        MacroObject.MacroKeyFrames_LIST.remove(MacroObject.getCount()-1);
                        MacroObject.setCount(MacroObject.getCount()-1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dialog.dismiss();
            }
        });
        progress.show();

        // The loop sleeps between requests, so it runs on AsyncTask's shared executor and not on
        // the UI thread.
        Runnable myRunnable = new Runnable() {
            public void run() {
                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor motorItem = MOTORS_MAP.get(Integer.toString(i));

                    // Before each request, the flag is raised again and all three receive buffers
                    // are emptied, so each motor's reply starts from empty buffers.
                    request_positions_macro = true;
                    data_received = "";
                    data_received_final = "";
                    data_received_last = "";

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        // A missing motor key gives null. The null throws inside this try, is
                        // printed, and only that motor is skipped.
                        mDataMDLP.setValue("<" + motorItem.getBoxNumber() + ",TPO,2," + motorItem.getMotorNumber() + "," + frame + ">\r\n");
                        writeCharacteristic(mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        AsyncTask.execute(myRunnable);
    }

    /**
     * Redraw called after most state changes, which also writes state: it recomputes
     * MacroObject.step, sets index 1's frame to num_frames, and saves preferences on every call.
     * It must not run before onCreate has set context, the editor and the views. Setup mode
     * rebuilds the jog rows and, in delete mode, the keyframe editor; any other macro_status shows
     * the progress panel.
     */
    public static void updateScreen() {

        checkMotorsCalibrationStatus(context);

        // step size from the stacking motor's distance between start and end keyframe
        double distance = 0.0;
        // Only the first motor in map iteration order with getUseMacro() above 0 counts. For
        // example, a start of 1000, an end of 3000 and 500 frames give a distance of 2000 and a
        // step of 4.0. If either end keyframe is unset, or the two positions are equal, the
        // previous step is kept.
        MotorObject.Motor stackingMotor = MOTORS_MAP.get("1");
        for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
            stackingMotor = address.getValue();
            if (stackingMotor.getUseMacro() > 0) {
                if (MacroObject.MacroKeyFrames_LIST.get(0).is_set && MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
                    distance = Math.abs(MacroObject.MacroKeyFrames_LIST.get(1).positions.get(stackingMotor.getBoxNumber() + "." + stackingMotor.getMotorNumber()) - MacroObject.MacroKeyFrames_LIST.get(0).positions.get(stackingMotor.getBoxNumber() + "." + stackingMotor.getMotorNumber()));
                }

                break;
            }
        }
        if (distance > 0) {
            MacroObject.step = distance / MacroObject.num_frames;
        }

        // Index 1 follows num_frames, so a change to num_frames moves that keyframe on the next
        // redraw.
        MacroObject.MacroKeyFrames_LIST.get(1).frame = MacroObject.num_frames;

        MacroSettingsFragment.getMaxMotorTime();

        // Saving on every redraw means each handler that ends in updateScreen also persists its
        // change.
        try {
            saveSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Delete mode shows padded delete crosses in the same image views that otherwise show
        // check marks.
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

        // INVISIBLE keeps the icon's space, so the buttons do not shift when a keyframe becomes
        // set.
        if (MacroObject.MacroKeyFrames_LIST.get(0).is_set) {
            startKeyframeCheck.setVisibility(View.VISIBLE);
        } else {
            startKeyframeCheck.setVisibility(View.INVISIBLE);
        }

        if (MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
            endKeyframeCheck.setVisibility(View.VISIBLE);
        } else {
            endKeyframeCheck.setVisibility(View.INVISIBLE);
        }

        // A set end keyframe shows its frame number. Otherwise the label ends up showing the end
        // text.
        if (MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
            endText.setText(Integer.toString(MacroObject.MacroKeyFrames_LIST.get(1).frame));
            endText.setTextColor(Color.parseColor("#FFFFD600"));
        } else {
            endText.setText(Integer.toString(MacroObject.num_frames));
            endText.setTextColor(Color.parseColor("#FFFFD600"));

            endText.setText(R.string.end_text);

        }

        // In delete mode the start and end labels are hidden, and only the crosses remain visible.
        if (showKeyframesAdvanced) {
            endText.setVisibility(View.INVISIBLE);
            startText.setVisibility(View.INVISIBLE);
        } else {
            endText.setVisibility(View.VISIBLE);
            startText.setVisibility(View.VISIBLE);
        }

        // Status 0 shows the setup views: jog rows, keyframe buttons and the info text. Any other
        // status hides them and fills the progress panel instead.
        if (MacroObject.macro_status == 0) {

            controls_keyframe_container.setVisibility(View.VISIBLE);
            progress_container.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            controlsContainer.setVisibility(View.VISIBLE);
            keyframesContainer.setVisibility(View.VISIBLE);

            // Jog rows are rebuilt from scratch on each redraw. There is one row per motor that is
            // on, is not in turntable or astro mode, and is not linked by another motor.
            controlsContainer.removeAllViews();
            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                final MotorObject.Motor motorItem = MOTORS_MAP.get(Integer.toString(i));
                if (motorItem.getState() && !motorItem.getTurntableIsActive() && !motorItem.getAstroIsActive() && !motorItem.isLinkedByOther) {
                        LinearLayout tableRow = new LinearLayout(context);
                        LinearLayout.LayoutParams tableRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        tableRowParams.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
                        tableRow.setOrientation(LinearLayout.HORIZONTAL);
                        // The row id is the numeric motor id, so getMotorId() must parse as an
                        // integer or the whole redraw throws.
                        tableRow.setId(Integer.parseInt(motorItem.getMotorId()));
                        tableRow.setLayoutParams(tableRowParams);

                    LinearLayout.LayoutParams motorNameParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 120), ViewGroup.LayoutParams.MATCH_PARENT);
                    motorNameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                        TextView motorName = new TextView(context);
                    // The marked stacking motor is labelled with the stacking text instead of its
                    // own name.
                    if (motorItem.getUseMacro() > 0) {
                        motorName.setText(context.getResources().getString(R.string.stacking_motor));
                    } else {
                        motorName.setText(motorItem.getName());
                    }
                        motorName.setTextSize(16);
                        motorName.setLines(1);
                    motorName.setLayoutParams(motorNameParams);

                    motorName.setTypeface(null, Typeface.BOLD);
                    motorName.setBackgroundResource(R.drawable.button_setting);
                    // Tapping the name opens a dialog that sets this motor's macro speed in
                    // percent. The value is stored only on Set, which then refreshes both screens
                    // and saves.
                    motorName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                alertDialog.setCancelable(false);
                                alertDialog.setTitle(motorItem.getName() + " " + context.getResources().getString(R.string.motor_settings));
                                alertDialog.setIcon(android.R.drawable.ic_menu_manage);

                            LinearLayout dummy0 = new LinearLayout(context);
                            LinearLayout.LayoutParams dummyParams0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            dummyParams0.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                            dummy0.setOrientation(LinearLayout.VERTICAL);
                            dummy0.setLayoutParams(dummyParams0);

                            LinearLayout.LayoutParams dummyParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            dummyParams1.gravity = Gravity.CENTER_HORIZONTAL;
                            final TextView value_speed = new TextView(context);
                            value_speed.setTextSize(20);
                            value_speed.setGravity(Gravity.CENTER_VERTICAL);
                            value_speed.setText(context.getResources().getString(R.string.move_speed) + ": " + motorItem.getMacroSpeed()+ "%");
                            value_speed.setPadding(0, 40, 0, 0);
                            value_speed.setLayoutParams(dummyParams1);
                            dummy0.addView(value_speed);

                            final SeekBar seekbar_speed = new SeekBar(context);
                            seekbar_speed.setProgress(motorItem.getMacroSpeed());
                            seekbar_speed.setPadding(70, 30, 70, 50);
                            dummy0.addView(seekbar_speed);

                            seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Clamps the bar to at least 1 by writing the value back, so a
                                    // speed of 0 cannot be chosen. That write calls this listener
                                    // once more, with 1.
                                    if (progress < 1) {
                                        progress = 1;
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

                            alertDialog.setView(dummy0);

                            alertDialog.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    motorItem.setMacroSpeed(seekbar_speed.getProgress());
                                    MacroSettingsFragment.updateScreen();
                                    updateScreen();
                                    saveSharedPrefs();
                                }
                            });
                            alertDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            final AlertDialog alert = alertDialog.create();
                            alert.show();
                        }
                    });

                    // The colour is chosen by motor id modulo 5. For example, id 7 gives 2, and
                    // ids 5 and 10 fall to the last branch. The keyframe editor's position cells
                    // use the same mapping.
                    int color_selector = Integer.parseInt(motorItem.getMotorId()) % 5;
                    if (color_selector == 1) {
                        motorName.setTextColor(Color.parseColor("#FFFF0000"));
                    } else if (color_selector == 2) {
                        motorName.setTextColor(Color.parseColor("#FFF77D02"));
                    } else if (color_selector == 3) {
                        motorName.setTextColor(Color.parseColor("#FFFA01D5"));
                    } else if (color_selector == 4) {
                        motorName.setTextColor(Color.parseColor("#FF07F44A"));
                    }  else {
                        motorName.setTextColor(Color.parseColor("#FF07F6F6"));
                    }

                    tableRow.addView(motorName);

                    LayoutInflater inflater = context.getLayoutInflater();
                    // The bar springs back to its centre. The distance from the centre during a
                    // drag sets a signed speed.
                    SeekBar sb = (SeekBar) inflater.inflate(R.layout.seekbar, null);
                    sb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    sb.setThumb(context.getResources().getDrawable(R.drawable.custom_thumb));

                    // Box "1"'s version picks the scale: version 45 or above uses 0 to 1000
                    // centred on 500, and older versions use 0 to 100 centred on 50. Box "1" must
                    // exist in BOX_MAP.
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                        sb.setMax(1000);
                        sb.setProgress(500);
                    } else {
                        sb.setMax(100);
                        sb.setProgress(50);
                    }

                    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Stops the outer vertical scroll view from taking over the drag while
                            // the bar moves.
                            mainScroll.requestDisallowInterceptTouchEvent(true);

                            // fromUser is not checked, so the recentring in onStopTrackingTouch
                            // also sends an MFP, with speed 0.
                            try {
                                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                        int mSlave = MotorObject.slideBarCurve + 1;
                                        // Speed = |(p − 500)^m| × maxSpeedPercent × ±100 / 500^m,
                                        // with m = slideBarCurve + 1 and a negative sign below
                                        // 500. For example, with m = 2, p = 750 and
                                        // maxSpeedPercent 50: 62500 × 50 × 100 / 250000 = 1250. p
                                        // = 1000 gives 5000 and p = 250 gives −1250, so a larger
                                        // curve value flattens the response near the centre.
                                        mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + ",MFP,2," + motorItem.getMotorNumber() + "," + Integer.toString((int)( Math.abs(Math.pow((progress - 500),mSlave)) * motorItem.getMaxSpeedPercent() * ((progress < 500) ? -100 : 100) / Math.pow(500, mSlave))) + ">\r\n");
                                } else {
                                        // Old scale in integer arithmetic: (p − 50) ×
                                        // maxSpeedPercent / 50. For example, p = 75 with 50 gives
                                        // 25, and p = 0 gives −50.
                                        mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + ",MFP,2," + motorItem.getMotorNumber() + "," + Integer.toString((progress - 50) * motorItem.getMaxSpeedPercent() / 50) + ">\r\n");
                                    }
                                writeCharacteristic(mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Outside demo mode, a drag opens with MCI carrying slideBarResponse ×
                            // 10; for example, 3 becomes 30. In demo mode only the MFP messages
                            // from onProgressChanged go out.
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
                                    mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + ",MCI,2," + motorItem.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                                    writeCharacteristic(mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Releasing frees the scroll view and snaps the bar back to its
                            // centre, which sends a zero MFP. It then sends MEC twice, each after
                            // a 200 ms pause, so the release blocks the UI thread for about 400
                            // ms.
                            mainScroll.requestDisallowInterceptTouchEvent(false);
                            if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                sb.setProgress(500);
                            } else {
                                sb.setProgress(50);
                            }


                            Bluetooth.data_received = "";
                            moving_command_given = false;

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + ",MEC,2," + motorItem.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                                writeCharacteristic(mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + ",MEC,2," + motorItem.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                                writeCharacteristic(mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    tableRow.addView(sb);

                    controlsContainer.addView(tableRow);
                }
            }

            // Builds one 90 dp column per keyframe, with the 1-based id ii. The frame cell and
            // position cells are created for every keyframe but added only for set ones. An
            // exception stops the remaining columns and is printed, and the columns already added
            // stay.
            if (showKeyframesAdvanced) {
                keyframesAdvancedContainer.setVisibility(View.VISIBLE);
                keyframesAdvancedContainer.removeAllViews();
                advancedText.setText(R.string.done_text);

                try {
                    for (int ii = 1; ii <= MacroKeyFrames_LIST.size(); ii++) {
                        LinearLayout keyframeLayout = new LinearLayout(context);
                        LinearLayout.LayoutParams keyframeLayoutParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 90), ViewGroup.LayoutParams.MATCH_PARENT);
                        keyframeLayoutParams.setMargins(0, 0, Utils.pxFromDp(context, 8), 0);
                        keyframeLayout.setOrientation(LinearLayout.VERTICAL);
                        keyframeLayout.setId(ii);
                        keyframeLayout.setLayoutParams(keyframeLayoutParams);


                        TextView frameText = new TextView(context);
                        frameText.setTextSize(14);

                        LinearLayout.LayoutParams frameTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        frameTextParams.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL;
                        frameText.setLayoutParams(frameTextParams);
                        frameText.setId(ii);
                        frameText.setTextColor(Color.parseColor("#FFFFD700"));
                        frameText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        frameText.setBackgroundResource(R.drawable.button_setting);
                        frameText.setPadding(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));
                        frameText.setText(Integer.toString(MacroKeyFrames_LIST.get(ii-1).frame));
                        if (MacroKeyFrames_LIST.get(ii-1).is_set) {
                            keyframeLayout.addView(frameText);
                        }
                        frameText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The first keyframe's frame cannot be edited. Ids above 1 open a
                                // picker with six digits.
                                if (frameText.getId() > 1) {
                                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Macro.context);
                                    alertDialog.setCancelable(false);
                                    alertDialog.setTitle(R.string.keyframe_update);

                                    LinearLayout dummy = new LinearLayout(Macro.context);
                                    LinearLayout.LayoutParams dummyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    dummyParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                                    dummy.setOrientation(LinearLayout.VERTICAL);
                                    dummy.setLayoutParams(dummyParams);
                                    dummy.setGravity(Gravity.CENTER_VERTICAL);

                                    LinearLayout dummy1 = new LinearLayout(Macro.context);
                                    dummy1.setOrientation(LinearLayout.HORIZONTAL);
                                    dummy1.setLayoutParams(dummyParams);
                                    dummy1.setGravity(Gravity.CENTER_VERTICAL);

                                    final NumberPicker picker0 = new NumberPicker(Macro.context);
                                    final NumberPicker picker1 = new NumberPicker(Macro.context);
                                    final NumberPicker picker2 = new NumberPicker(Macro.context);
                                    final NumberPicker picker3 = new NumberPicker(Macro.context);
                                    final NumberPicker picker4 = new NumberPicker(Macro.context);
                                    final NumberPicker picker5 = new NumberPicker(Macro.context);

                                    // one picker per decimal digit of the frame number
                                    LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(Utils.pxFromDp(Macro.context, 44), ViewGroup.LayoutParams.WRAP_CONTENT);

                                    picker0.setMaxValue(9);
                                    picker0.setMinValue(0);
                                    // The frame is split into decimal digits. For example, frame
                                    // 12345 shows as 0, 1, 2, 3, 4, 5.
                                    picker0.setValue((MacroKeyFrames_LIST.get(frameText.getId() - 1).frame / 100000));
                                    picker0.setLayoutParams(editTextParams);
                                    dummy1.addView(picker0);

                                    picker1.setMaxValue(9);
                                    picker1.setMinValue(0);
                                    picker1.setValue((MacroKeyFrames_LIST.get(frameText.getId() - 1).frame / 10000 % 10));
                                    picker1.setLayoutParams(editTextParams);
                                    dummy1.addView(picker1);

                                    picker2.setMaxValue(9);
                                    picker2.setMinValue(0);
                                    picker2.setValue((MacroKeyFrames_LIST.get(frameText.getId() - 1).frame / 1000 % 10));
                                    picker2.setLayoutParams(editTextParams);
                                    dummy1.addView(picker2);

                                    picker3.setMaxValue(9);
                                    picker3.setMinValue(0);
                                    picker3.setValue((MacroKeyFrames_LIST.get(frameText.getId() - 1).frame / 100 % 10));
                                    picker3.setLayoutParams(editTextParams);
                                    dummy1.addView(picker3);

                                    picker4.setMaxValue(9);
                                    picker4.setMinValue(0);
                                    picker4.setValue((MacroKeyFrames_LIST.get(frameText.getId() - 1).frame / 10 % 10));
                                    picker4.setLayoutParams(editTextParams);
                                    dummy1.addView(picker4);

                                    picker5.setMaxValue(9);
                                    picker5.setMinValue(0);
                                    picker5.setValue((MacroKeyFrames_LIST.get(frameText.getId() - 1).frame % 10));
                                    picker5.setLayoutParams(editTextParams);
                                    dummy1.addView(picker5);

                                    dummy.addView(dummy1);

                                    alertDialog.setView(dummy);

                                    alertDialog.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The frame is rebuilt from the six digits, giving 0
                                            // to 999999.
                                            int frame = (picker0.getValue() * 100000) + (picker1.getValue() * (10000)) + (picker2.getValue() * 1000) + (picker3.getValue() * 100) + (picker4.getValue() * 10) + (picker5.getValue() * 1);
                                            // A new frame must be greater than the previous
                                            // keyframe's frame and, if a next keyframe exists, no
                                            // greater than it. For example, with frames 0, 100 and
                                            // 200, editing the middle one accepts 150 and rejects
                                            // 0 or 250; a rejection shows a toast and reopens the
                                            // picker through performClick. Each accepted value
                                            // resets num_frames from the last keyframe and sets
                                            // t_recording to num_frames × t_interval / 10, for
                                            // example 500 × 30 / 10 = 1500.
                                            if (frame > MacroKeyFrames_LIST.get(frameText.getId() - 1 - 1).frame) {
                                                if (MacroKeyFrames_LIST.size() > (frameText.getId() - 1 + 1)) {
                                                    if (frame <= MacroKeyFrames_LIST.get(frameText.getId() - 1 + 1).frame) {
                                                        MacroKeyFrames_LIST.get(frameText.getId() - 1).frame = frame;
                                                        MacroObject.num_frames = MacroKeyFrames_LIST.get(MacroKeyFrames_LIST.size()-1).frame;
                                                        MacroObject.t_recording = (MacroObject.num_frames * (MacroObject.t_interval / 10.0));
                                                    } else {
                                                        Toast.makeText(Macro.context, R.string.keyframe_pictures_smaller_next, Toast.LENGTH_LONG).show();
                                                        frameText.performClick();
                                                    }
                                                } else {
                                                    MacroKeyFrames_LIST.get(frameText.getId() - 1).frame = frame;
                                                    MacroObject.num_frames = MacroKeyFrames_LIST.get(MacroKeyFrames_LIST.size()-1).frame;
                                                    MacroObject.t_recording = (MacroObject.num_frames * (MacroObject.t_interval / 10.0));
                                                }
                                            } else {
                                                Toast.makeText(Macro.context, R.string.keyframe_pictures_larger_previous, Toast.LENGTH_LONG).show();
                                                frameText.performClick();
                                            }

                                            // Runs after a rejection too, so the screen is redrawn
                                            // behind the reopened picker.
                                            updateScreen();
                                            MacroSettingsFragment.updateScreen();
                                        }
                                    });
                                    alertDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                                    final AlertDialog alert = alertDialog.create();
                                    alert.show();
                                }
                            }
                        });


                        // Adds one position cell per motor that is on and not in turntable or
                        // astro mode. Unlike the jog rows, motors linked by another motor are
                        // included.
                        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                            MotorObject.Motor motorItem = MOTORS_MAP.get(Integer.toString(i));

                            if (motorItem.getState() && !motorItem.getTurntableIsActive() && !motorItem.getAstroIsActive()) {

                                TextView positionText = new TextView(context);
                                positionText.setTextSize(14);

                                frameTextParams.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL;
                                positionText.setLayoutParams(frameTextParams);
                                positionText.setId(ii);
                                positionText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                positionText.setBackgroundResource(R.drawable.button_setting);
                                positionText.setPadding(0, Utils.pxFromDp(context, 4), 0, Utils.pxFromDp(context, 4));

                                // The stored position is unboxed, so a motor with no entry for
                                // this keyframe throws, and the outer catch ends the column loop.
                                double position = MacroKeyFrames_LIST.get(ii - 1).positions.get(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber());

                                // Units 0 show whole values. Units 1 show the stored value divided
                                // by 10 with one decimal, for example 1234 as 123.4. Other unit
                                // codes leave the cell empty.
                                if (motorItem.getUnits() == 0) {
                                    positionText.setText(String.format("%.0f", position));
                                } else if (motorItem.getUnits() == 1) {
                                    positionText.setText(String.format("%.1f", position / 10));
                                }

                                int color_selector = Integer.parseInt(motorItem.getMotorId()) % 5;
                                if (color_selector == 1) {
                                    positionText.setTextColor(Color.parseColor("#FFFF0000"));
                                } else if (color_selector == 2) {
                                    positionText.setTextColor(Color.parseColor("#FFF77D02"));
                                } else if (color_selector == 3) {
                                    positionText.setTextColor(Color.parseColor("#FFFA01D5"));
                                } else if (color_selector == 4) {
                                    positionText.setTextColor(Color.parseColor("#FF07F44A"));
                                } else {
                                    positionText.setTextColor(Color.parseColor("#FF07F6F6"));
                                }

                                if (MacroKeyFrames_LIST.get(ii - 1).is_set) {
                                    keyframeLayout.addView(positionText);
                                }

                                // Opens an editor for this motor's position at the keyframe whose
                                // id this cell carries. It holds a move-to link, a sign picker
                                // with five digit pickers, and Update, Cancel and current-position
                                // buttons.
                                positionText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Macro.context);
                                        alertDialog.setCancelable(false);
                                        alertDialog.setTitle(motorItem.getName() + " - KeyFrame @ " + context.getResources().getString(R.string.timelapse_frame) + " " + MacroKeyFrames_LIST.get(positionText.getId() - 1).frame);

                                        LinearLayout dummy = new LinearLayout(Macro.context);
                                        LinearLayout.LayoutParams dummyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        dummyParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                                        dummyParams.setMargins(0, Utils.pxFromDp(Macro.context, 4), 0, 0);
                                        dummy.setOrientation(LinearLayout.VERTICAL);
                                        dummy.setLayoutParams(dummyParams);
                                        dummy.setGravity(Gravity.CENTER_VERTICAL);

                                        LinearLayout move_dummy = new LinearLayout(Macro.context);
                                        move_dummy.setOrientation(LinearLayout.VERTICAL);
                                        move_dummy.setLayoutParams(dummyParams);
                                        move_dummy.setGravity(Gravity.CENTER_VERTICAL);

                                        LinearLayout.LayoutParams moveTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        moveTextParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                                        moveTextParams.setMargins(0, Utils.pxFromDp(Macro.context, 12), 0, 0);
                                        TextView move = new TextView(Macro.context);
                                        move.setText(R.string.move_to_keyframe);
                                        move.setTextSize(18);
                                        move.setTextColor(Color.parseColor("#FF1E90FF"));
                                        move.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                        move.setLayoutParams(moveTextParams);
                                        move.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Sends TMM to this motor's box with the motor
                                                // number and the 1-based keyframe number, with the
                                                // same flags, buffer reset and 200 ms pause as the
                                                // long presses.
                                                Toast.makeText(context, context.getResources().getString(R.string.moving_to_keyframe) + " " + positionText.getId(), Toast.LENGTH_LONG).show();
                                                wait_for_position_macro = true;
                                                request_positions_macro = false;
                                                wait_for_finished_macro = false;
                                                wait_for_start_position_macro = false;
                                                data_received = "";

                                                try {
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + ",TMM,2," + (motorItem.getMotorNumber()) + "," + positionText.getId() + ">\r\n");
                                                    writeCharacteristic(mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        move_dummy.addView(move);

                                        TextView info = new TextView(Macro.context);
                                        info.setText(context.getResources().getString(R.string.position_text) + " [" + motorItem.getUnitsName() + "]");
                                        info.setTextSize(18);
                                        info.setPadding(0, Utils.pxFromDp(Macro.context, 8), 0, 0);
                                        info.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                        info.setLayoutParams(moveTextParams);
                                        move_dummy.addView(info);

                                        dummy.addView(move_dummy);

                                        LinearLayout dummy1 = new LinearLayout(Macro.context);
                                        dummy1.setOrientation(LinearLayout.HORIZONTAL);
                                        dummy1.setLayoutParams(dummyParams);
                                        dummy1.setGravity(Gravity.CENTER_VERTICAL);

                                        final NumberPicker picker0 = new NumberPicker(Macro.context);
                                        final NumberPicker picker1 = new NumberPicker(Macro.context);
                                        final NumberPicker picker2 = new NumberPicker(Macro.context);
                                        final NumberPicker picker3 = new NumberPicker(Macro.context);
                                        final NumberPicker picker4 = new NumberPicker(Macro.context);
                                        final NumberPicker picker5 = new NumberPicker(Macro.context);

                                        // sign picker followed by one picker per decimal digit
                                        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(Utils.pxFromDp(Macro.context, 44), ViewGroup.LayoutParams.WRAP_CONTENT);

                                        // Sign and magnitude are shown separately. For example,
                                        // −1234.7 gives the sign "−" and the digits 0, 1, 2, 3, 4,
                                        // because the int casts drop the fraction.
                                        double currentValue = MacroKeyFrames_LIST.get(positionText.getId() - 1).positions.get(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber());

                                        picker0.setMaxValue(1);
                                        picker0.setMinValue(0);
                                        picker0.setDisplayedValues(new String[] { "+", "-" });
                                        picker0.setValue(((currentValue < 0) ? 1 : 0));
                                        picker0.setLayoutParams(editTextParams);
                                        dummy1.addView(picker0);

                                        currentValue = Math.abs(currentValue);

                                        picker1.setMaxValue(9);
                                        picker1.setMinValue(0);
                                        picker1.setLayoutParams(editTextParams);
                                        picker1.setValue((int)(currentValue / 10000 % 10));
                                        dummy1.addView(picker1);

                                        picker2.setMaxValue(9);
                                        picker2.setMinValue(0);
                                        picker2.setLayoutParams(editTextParams);
                                        picker2.setValue((int)(currentValue / 1000 % 10));
                                        dummy1.addView(picker2);

                                        picker3.setMaxValue(9);
                                        picker3.setMinValue(0);
                                        picker3.setLayoutParams(editTextParams);
                                        picker3.setValue((int)(currentValue / 100 % 10));
                                        dummy1.addView(picker3);

                                        picker4.setMaxValue(9);
                                        picker4.setMinValue(0);
                                        picker4.setLayoutParams(editTextParams);
                                        picker4.setValue((int)(currentValue / 10 % 10));
                                        dummy1.addView(picker4);

                                        // For units 1, a dot sits before the last digit to match
                                        // the tenths display. The value that is stored and sent is
                                        // still the plain integer.
                                        if (motorItem.getUnits() == 1) {
                                            TextView dot = new TextView(Macro.context);
                                            dot.setTextSize(20);
                                            dot.setGravity(Gravity.CENTER_VERTICAL);
                                            dot.setText(".");
                                            dot.setPadding(20,0,20,0);
                                            LinearLayout.LayoutParams decimalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            decimalParams.gravity = Gravity.CENTER_VERTICAL;
                                            dot.setLayoutParams(decimalParams);
                                            dummy1.addView(dot);
                                        }

                                        picker5.setMaxValue(9);
                                        picker5.setMinValue(0);
                                        picker5.setLayoutParams(editTextParams);
                                        picker5.setValue((int)(currentValue % 10));
                                        dummy1.addView(picker5);

                                        dummy.addView(dummy1);

                                        alertDialog.setView(dummy);

                                        alertDialog.setPositiveButton(R.string.update_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                // The picked value ranges from −99999 to 99999; for
                                                // example, "−" with 0, 1, 2, 3, 4 gives −1234. It is
                                                // stored, then sent as TUP with the 0-based keyframe
                                                // index and the position as an int.
                                                double position = (picker1.getValue() * 10000) + (picker2.getValue() * 1000) + (picker3.getValue() * 100) + (picker4.getValue() * 10) + (picker5.getValue() * 1);
                                                if (picker0.getValue() != 0) {
                                                    position = position * (-1);
                                                }

                                                MacroKeyFrames_LIST.get(positionText.getId() - 1).positions.put((motorItem.getBoxNumber() + "." + motorItem.getMotorNumber()), position);
                                                // Clearing the flag makes the next opening query the
                                                // motor's position again.
                                                position_current_flag = false;

                                                try {
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + ",TUP,3," + (motorItem.getMotorNumber()) + "," + (positionText.getId() - 1) + "," + (int) position + ">\r\n");
                                                    writeCharacteristic(mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                updateScreen();

                                                try {
                                                    MacroSettingsFragment.updateScreen();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        alertDialog.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Cancel restores the value that the
                                                // current-position button replaced. For example, a
                                                // keyframe value of 250 replaced by a current
                                                // position of 300 returns to 250. Without that
                                                // button, nothing was changed.
                                                if (position_current_flag) {
                                                    MacroKeyFrames_LIST.get(positionText.getId() - 1).positions.put((motorItem.getBoxNumber() + "." + motorItem.getMotorNumber()), position_temp);
                                                }
                                                position_current_flag = false;

                                                updateScreen();
                                            }
                                        });
                                        alertDialog.setNeutralButton(R.string.current_position_text, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Keeps the old value, writes the motor's current
                                                // position into the keyframe, and reopens the dialog
                                                // so the pickers show it. On that reopening the
                                                // raised flag skips the MGP query.
                                                position_current_flag = true;
                                                position_temp = MacroKeyFrames_LIST.get(positionText.getId() - 1).positions.get(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber());
                                                MacroKeyFrames_LIST.get(positionText.getId() - 1).positions.put((motorItem.getBoxNumber() + "." + motorItem.getMotorNumber()), motorItem.getCurrentPosition());
                                                positionText.performClick();
                                            }
                                        });

                                        final AlertDialog alert = alertDialog.create();
                                        alert.show();

                                        // A fresh opening waits 300 ms, makes
                                        // wait_for_position_macro the only raised mode flag, and
                                        // asks this motor for its position with MGP.
                                        if (!position_current_flag) {
                                            try {
                                                Thread.sleep(300);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }


                                            data_received = "";
                                            wait_for_position_macro = true;
                                            request_positions_macro = false;
                                            wait_for_finished_macro = false;
                                            wait_for_start_position_macro = false;
                                            position_ready_count_macro = 0;

                                            try {
                                                mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + ",MGP,1," + (motorItem.getMotorNumber()) + ">\r\n");
                                                writeCharacteristic(mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        keyframesAdvancedContainer.addView(keyframeLayout);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                keyframesAdvancedContainer.setVisibility(View.GONE);
                advancedText.setText(R.string.edit_text);
            }

        } else {

            // A running macro hides the setup views and shows the progress panel instead.
            controls_keyframe_container.setVisibility(View.GONE);
            progress_container.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            controlsContainer.setVisibility(View.GONE);
            keyframesContainer.setVisibility(View.GONE);

            // progress procedure
            if (((MacroObject.frame_count_variable * 100) / MacroObject.num_frames) < 100) {
                // Integer percentage of the frames done, capped at 100. For example, 123 of 500
                // gives 24. num_frames must not be 0, or the integer division throws.
                donut_progress.setDonut_progress(Integer.toString((MacroObject.frame_count_variable  * 100) / MacroObject.num_frames));
            } else {
                donut_progress.setDonut_progress("100");
            }

            progress_pictures.setText(context.getResources().getString(R.string.pictures_text) + "\n~" + MacroObject.frame_count_variable + " / " + MacroObject.num_frames);
            progress_pictures_rem.setText("~" + (MacroObject.num_frames - MacroObject.frame_count_variable) + " " + context.getResources().getString(R.string.pictures_text) + "\n" + context.getResources().getString(R.string.remaining_text));
            // Remaining minutes = (num_frames − done) × t_interval / 10 / 60. For example, (500 −
            // 123) × 3.0 / 60 = 18.85, shown as 18, next to t_recording / 60, for example 1500 /
            // 60 = 25.
            progress_rec_rem.setText((int) (((MacroObject.num_frames - MacroObject.frame_count_variable) * MacroObject.t_interval/10.0)/60) + " / " + (int) MacroObject.t_recording / 60 + " " + context.getResources().getString(R.string.minutes_text) + "\n" + context.getResources().getString(R.string.remaining_text));
        }
    }

    /**
     * Captures the newest keyframe, index getCount() − 1 taken when the method is called. It shows
     * a progress dialog with a Cancel button and then sends TPO with the motor and that index to
     * every motor in map order, one every 300 ms, on a background thread. No position is stored
     * here.
     */
    public static void getMotorPositions(){
        final int keyframeIndex = MacroObject.getCount()-1;
        final AtomicBoolean canceled = new AtomicBoolean(false);
        progress = new ProgressDialog(context);
        progress.setTitle("Loading...");
        progress.setMessage("Adding KeyFrame");
        progress.setCancelable(false);
        progress.setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel sets the shared flag, which the loop checks after each 300 ms sleep, so
                // no request is sent after that check. It then removes the last keyframe and
                // lowers the count.
                canceled.set(true);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    MacroObject.MacroKeyFrames_LIST.remove(MacroObject.getCount()-1);
                    MacroObject.setCount(MacroObject.getCount()-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });
        progress.show();

        Runnable myRunnable = new Runnable() {
            public void run() {
                for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                    MotorObject.Motor motorItem = address.getValue();

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (canceled.get()) {
                        break;
                    }

                    // Only data_received is emptied here, while setKeyframe empties all three
                    // buffers.
                    data_received = "";
                    request_positions_macro = true;
                    try {
                        mDataMDLP.setValue("<" + String.valueOf(motorItem.getBoxNumber()) + ",TPO,3," + motorItem.getMotorNumber() + "," + Integer.toString(keyframeIndex) + ">\r\n");
                        writeCharacteristic(mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        AsyncTask.execute(myRunnable);
    }

    /**
     * Does nothing unless macro_status is 0. The spinner lists MOTORS_LIST plus a trailing "-"
     * entry, and spinner position i is taken as motor key i + 1, so MOTORS_LIST must be in motor
     * id order.
     */
    public static void showMotorSelectDialog() {
        if (MacroObject.macro_status == 0) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(R.string.motor_selection);
            alertDialog.setCancelable(false);
            alertDialog.setIcon(android.R.drawable.ic_dialog_info);

            LinearLayout dialogLayout2 = new LinearLayout(context);
            LinearLayout.LayoutParams dialogParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogParams2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            dialogParams2.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 12));
            dialogLayout2.setOrientation(LinearLayout.VERTICAL);
            dialogLayout2.setLayoutParams(dialogParams2);
            dialogLayout2.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout dummy2 = new LinearLayout(context);
            dummy2.setOrientation(LinearLayout.VERTICAL);
            dummy2.setLayoutParams(dialogParams2);
            dummy2.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams dialogParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogParams3.gravity = Gravity.CENTER_VERTICAL;

            final TextView distance = new TextView(context);
            distance.setText(R.string.select_stacking_motor);
            distance.setLayoutParams(dialogParams3);
            distance.setTextSize(16);
            distance.setPadding(0, 20, 0, 20);
            dummy2.addView(distance);

            List<String> list_motors = new ArrayList<String>(MOTORS_LIST.size());

            for (String motor : MOTORS_LIST) {
                list_motors.add(motor);
            }
            // The trailing "-" means no motor chosen, and Continue rejects it.
            list_motors.add("-");

            final ArrayAdapter<String> dataAdapter_controller = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list_motors);
            dataAdapter_controller.setDropDownViewResource(R.layout.spinner_item);

            final TextView distance0 = new TextView(context);
            distance0.setText("Stacking Motor:");
            distance0.setTextSize(16);
            distance0.setLayoutParams(dialogParams3);
            distance0.setPadding(0, 20, 0, 20);

            dummy2.addView(distance0);

            final Spinner spinner_pan = new Spinner(context);
            spinner_pan.setAdapter(dataAdapter_controller);
            dummy2.addView(spinner_pan);

            for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motorItem = address.getValue();
                if (motorItem.getUseMacro() == 1) {
                    // Preselects the marked motor at position id − 1; for example, id 3 goes to
                    // position 2. With no motor marked, the first entry stays selected.
                    spinner_pan.setSelection(Integer.parseInt(motorItem.getMotorId()) - 1);
                }
            }

            final CheckBox switchDontShow = new CheckBox(context);
            switchDontShow.setText(R.string.motor_selection_dont_show);
            switchDontShow.setChecked(MacroObject.dontShowMotorSelect);
            switchDontShow.setPadding(0,50,0,20);
            dummy2.addView(switchDontShow);

            dialogLayout2.addView(dummy2);

            alertDialog.setView(dialogLayout2);

            // When the dialog is opened on entry rather than from the quick setup menu, a Back
            // button is offered that closes the activity.
            if (!MacroObject.motor_icon_tapped) {
                alertDialog.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        context.finish();
                    }
                });
            }

            alertDialog.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing "-" shows a toast and opens the dialog again, because a stacking
                    // motor is required.
                    if (spinner_pan.getSelectedItem().equals("-")) {
                        Toast.makeText(Macro.context, R.string.stacking_motor_needed, Toast.LENGTH_LONG).show();
                        showMotorSelectDialog();
                    } else {
                        MacroObject.dontShowMotorSelect = switchDontShow.isChecked();

                        // Exactly one motor ends up marked: all marks are cleared, then the motor
                        // at the selected position + 1 is marked.
                        for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                            MotorObject.Motor motorItem = address.getValue();
                            motorItem.setUseMacro(0);
                        }

                        MOTORS_MAP.get(Integer.toString(spinner_pan.getSelectedItemPosition() + 1)).setUseMacro(1);

                        // Only the entry path resets or reloads keyframes. The menu path keeps
                        // them and clears motor_icon_tapped after the redraw.
                        if (!MacroObject.motor_icon_tapped) {
                            if (!Bluetooth.demo_mode) {
                                if (MacroObject.MacroKeyFrames_LIST.get(0).is_set || MacroObject.MacroKeyFrames_LIST.get(1).is_set) {
                                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(Macro.context);
                                    alertDialog.setCancelable(false);
                                    alertDialog.setTitle(R.string.keyframe_load_previous);
                                    alertDialog.setMessage(R.string.keyframe_load_previous_restore);
                                    alertDialog.setPositiveButton(R.string.load_text, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same resend as the Load choice offered in onCreate.
                                            for (int ii = 1; ii <= MacroObject.MacroKeyFrames_LIST.size(); ii++) {
                                                for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                                                    MotorObject.Motor motorItem = address.getValue();

                                                    Double stored = MacroObject.MacroKeyFrames_LIST.get(ii-1).positions.get(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber());
                                                    if (stored == null) {
                                                        continue;
                                                    }
                                                    int position = stored.intValue();

                                                    try {
                                                        Thread.sleep(200);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        Bluetooth.mDataMDLP.setValue("<" + motorItem.getBoxNumber() + ",TUP,3," + motorItem.getMotorNumber() + "," + (ii-1) + "," + position + ">\r\n");
                                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                    alertDialog.setNegativeButton(R.string.start_new_text, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            MacroObject.MacroKeyFrames_LIST.clear();
                                            MacroObject.setCount(0);

                                            MacroObject.MacroKeyFrames_LIST.add(new MacroObject(0));
                                            MacroObject.MacroKeyFrames_LIST.add(new MacroObject(MacroObject.num_frames));

                                            MacroObject.MacroKeyFrames_LIST.get(0).is_set = false;
                                            MacroObject.MacroKeyFrames_LIST.get(1).is_set = false;
                                            for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                                                MotorObject.Motor motorItem = address.getValue();
                                                MacroObject.MacroKeyFrames_LIST.get(0).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                                                MacroObject.MacroKeyFrames_LIST.get(1).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                                            }

                                            saveSharedPrefs();
                                            updateScreen();
                                        }
                                    });
                                    final AlertDialog alert = alertDialog.create();
                                    alert.show();

                                } else {
                                    MacroObject.MacroKeyFrames_LIST.clear();
                                    MacroObject.setCount(0);

                                    MacroObject.MacroKeyFrames_LIST.add(new MacroObject(0));
                                    MacroObject.MacroKeyFrames_LIST.add(new MacroObject(MacroObject.num_frames));

                                    MacroObject.MacroKeyFrames_LIST.get(0).is_set = false;
                                    MacroObject.MacroKeyFrames_LIST.get(1).is_set = false;
                                    for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                                        MotorObject.Motor motorItem = address.getValue();
                                        MacroObject.MacroKeyFrames_LIST.get(0).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                                        MacroObject.MacroKeyFrames_LIST.get(1).positions.put(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber(), 0.0);
                                    }
                                }

                                saveSharedPrefs();
                            } else {
                                // Demo mode gets two set keyframes, at frames 0 and 200, with
                                // fixed positions for the keys 1.1 to 1.4 (four motors on box 1).
                                // Nothing is sent.
                                MacroObject.MacroKeyFrames_LIST.clear();
                                MacroObject.setCount(0);

                                MacroObject.MacroKeyFrames_LIST.add(new MacroObject(0));
                                MacroObject.MacroKeyFrames_LIST.add(new MacroObject(200));

                                MacroObject.MacroKeyFrames_LIST.get(0).is_set = true;
                                MacroObject.MacroKeyFrames_LIST.get(1).is_set = true;
                                MacroObject.MacroKeyFrames_LIST.get(0).positions.put("1.1", 0.0);
                                MacroObject.MacroKeyFrames_LIST.get(0).positions.put("1.2", 50.0);
                                MacroObject.MacroKeyFrames_LIST.get(0).positions.put("1.3", 20.0);
                                MacroObject.MacroKeyFrames_LIST.get(0).positions.put("1.4", 100.0);
                                MacroObject.MacroKeyFrames_LIST.get(1).positions.put("1.1", 100.0);
                                MacroObject.MacroKeyFrames_LIST.get(1).positions.put("1.2", 100.0);
                                MacroObject.MacroKeyFrames_LIST.get(1).positions.put("1.3", 60.0);
                                MacroObject.MacroKeyFrames_LIST.get(1).positions.put("1.4", 10.0);
                            }
                        }

                        updateScreen();
                        MacroSettingsFragment.updateScreen();

                        MacroObject.motor_icon_tapped = false;
                    }
                    // Saves on both paths, including after the "-" retry.
                    saveSharedPrefs();
                }
            });
            final AlertDialog alert2 = alertDialog.create();
            alert2.show();
        }
    }

    /**
     * Writes everything through the shared editor and commits. That covers each motor's speed and
     * keyframe positions keyed by box MAC and motor number, the marked motor, the keyframe count,
     * each keyframe's frame and set flag with 1-based suffixes, and the timing values. Doubles are
     * stored as strings.
     */
    public static void saveSharedPrefs() {
        try {
            for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motorItem = address.getValue();
                editor.putInt(motorItem.getBoxMac() + "_" + motorItem.getMotorNumber() + "_macro_speed", motorItem.getMacroSpeed());
                if (motorItem.getUseMacro() == 1) {
                    // "macro_use" holds "<mac>_<motor>" for the motor marked with useMacro 1.
                    editor.putString("macro_use", (motorItem.getBoxMac() + "_" + motorItem.getMotorNumber()));
                }

                // Positions are keyed "<box>.<motor>" in memory but saved by MAC. For example,
                // keyframe 2 of motor 3 goes to "<mac>_3_macro_pos_2". A missing entry writes
                // nothing, so an older saved value under that key stays.
                for (int ii = 0; ii < MacroObject.MacroKeyFrames_LIST.size(); ii++) {
                    Double pos = MacroObject.MacroKeyFrames_LIST.get(ii).positions.get(motorItem.getBoxNumber() + "." + motorItem.getMotorNumber());
                    if (pos != null) {
                        editor.putString(motorItem.getBoxMac() + "_" + motorItem.getMotorNumber() + "_" + "macro_pos_" + (ii+1), Double.toString(pos));
                    }
                }
            }

            // Keys beyond this count left over from an earlier, longer list are not removed.
            // loadSharedPrefs reads only this many.
            editor.putInt("macro_num_keyframes", MacroObject.MacroKeyFrames_LIST.size());

            for (int ii = 0; ii < MacroObject.MacroKeyFrames_LIST.size(); ii++) {
                editor.putInt("macro_frame_" + (ii+1), MacroObject.MacroKeyFrames_LIST.get(ii).frame);
                editor.putInt("macro_keyframe_set_" + (ii+1), (MacroObject.MacroKeyFrames_LIST.get(ii).is_set ? 1 : 0));
            }

            editor.putInt("macro_focus", MacroObject.t_focus);
            editor.putInt("macro_shutter", MacroObject.t_shutter);
            editor.putInt("macro_delay", MacroObject.t_delay);
            editor.putInt("macro_static", MacroObject.t_static);
            editor.putInt("macro_interval", MacroObject.t_interval);
            editor.putBoolean("macro_slave", MacroObject.slave_status);
            editor.putString("macro_recording", Double.toString(MacroObject.t_recording));
            editor.putInt("macro_pictures", MacroObject.num_frames);
            editor.putString("macro_seconds_start", Double.toString(MacroObject.millis_start));
            editor.putString("macro_seconds_end", Double.toString(MacroObject.millis_end));
            editor.putString("macro_seconds_pause", Double.toString(MacroObject.millis_pause));
            editor.putString("macro_seconds_pause_delta", Double.toString(MacroObject.millis_delta_pause));
            editor.putBoolean("macro_motordialog", MacroObject.dontShowMotorSelect);
            // commit() writes synchronously on the calling thread. An exception anywhere above
            // skips the commit. The puts made so
            // far then stay pending in the shared editor until a later commit.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the keyframe list only when MacroObject's count is 0, and always creates at least two
     * keyframes.
     */
    public static void loadSharedPrefs() {
        if (MacroObject.getCount() == 0) {
            // The count defaults to 2 and is raised to 2 if lower; for example, a stored 1 gives
            // 2. This guarantees that indexes 0 and 1 exist.
            int cnt = sharedPref.getInt("macro_num_keyframes", 2);
            if (cnt < 2) {
                cnt = 2;
            }

            for (int ii = 0; ii < cnt; ii++) {
                MacroObject.MacroKeyFrames_LIST.add(new MacroObject());
            }

            for (Map.Entry<String, MotorObject.Motor> address : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motorItem = address.getValue();

                // Speed and positions are loaded only for motors that are on. Speed defaults to 60
                // and each position to 0.
                if (motorItem.getState()) {
                    motorItem.setMacroSpeed(sharedPref.getInt(motorItem.getBoxMac() + "_" + motorItem.getMotorNumber() + "_" + "macro_speed", 60));

                    try {
                        for (int ii = 0; ii < MacroObject.MacroKeyFrames_LIST.size(); ii++) {
                            MacroObject.MacroKeyFrames_LIST.get(ii).positions.put((motorItem.getBoxNumber() + "." + motorItem.getMotorNumber()), Double.valueOf(sharedPref.getString(motorItem.getBoxMac() + "_" + motorItem.getMotorNumber() + "_" + "macro_pos_" + (ii+1), "0")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Splits "<mac>_<motor>" at its first underscore and marks the motor with that MAC
                // and motor number. Other motors keep their current marks.
                String address = sharedPref.getString("macro_use", "_");
                String MAC_ADDRESS = address.substring(0, address.indexOf("_"));
                String number = address.substring(address.indexOf("_") + 1, address.length());
                for (Map.Entry<String, MotorObject.Motor> addresses : MotorObject.MOTORS_MAP.entrySet()) {
                    MotorObject.Motor motorItem = addresses.getValue();
                    if (motorItem.getBoxMac().equals(MAC_ADDRESS) && motorItem.getMotorNumber().equals(number)) {
                        motorItem.setUseMacro(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Defaults when nothing is stored: focus 0, shutter 3, delay 5, static 5, interval 30,
            // recording 650 and pictures 500.
            MacroObject.t_focus = sharedPref.getInt("macro_focus", 0);
            MacroObject.t_shutter = sharedPref.getInt("macro_shutter", 3);
            MacroObject.t_delay = sharedPref.getInt("macro_delay", 5);
            MacroObject.t_static = sharedPref.getInt("macro_static", 5);
            MacroObject.t_interval = sharedPref.getInt("macro_interval", 30);
            MacroObject.slave_status = sharedPref.getBoolean("macro_slave", false);
            MacroObject.t_recording =Double.valueOf(sharedPref.getString("macro_recording", "650"));
            MacroObject.num_frames = sharedPref.getInt("macro_pictures", 500);
            MacroObject.millis_start =Double.valueOf(sharedPref.getString("macro_seconds_start", "0"));
            MacroObject.millis_end =Double.valueOf(sharedPref.getString("macro_seconds_end", "0"));
            MacroObject.millis_pause = Double.valueOf(sharedPref.getString("macro_seconds_pause", "0"));
            MacroObject.millis_delta_pause = Double.valueOf(sharedPref.getString("macro_seconds_pause_delta", "0"));
            MacroObject.dontShowMotorSelect = sharedPref.getBoolean("macro_motordialog", false);

            try {
                // Restores each keyframe's frame and set flag. A missing frame defaults to 0, and
                // a missing flag means unset.
                for (int ii = 0; ii < cnt; ii++) {
                    MacroObject.MacroKeyFrames_LIST.get(ii).frame = sharedPref.getInt("macro_frame_" + (ii+1), 0);
                    MacroObject.MacroKeyFrames_LIST.get(ii).is_set = (sharedPref.getInt("macro_keyframe_set_" + (ii+1), 0) == 1) ? true : false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            MacroSettingsFragment.getMaxMotorTime();
        }
    }

    /**
     * Restores the demo controller when demo mode has no motors, and restarts the macro timer when
     * macro_status is 3.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activity_active = true;

        if (Bluetooth.demo_mode && MOTORS_MAP.isEmpty()) {
            addDemoController();
        }

        if (MacroObject.macro_status == 3) {
            MacroObject.startTimer();
        }
    }

    /**
     * Every pause saves the macro state and the home screen's mode status and stops the timer, so
     * a backgrounded screen does not keep it running.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        MacroObject.stopTimer();

        activity_active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Records the current time in whole seconds, because the integer division comes before the
        // conversion to double; for example, 12,345 ms gives 12.0. It then saves as onPause does.
        MacroObject.millis_pause = System.currentTimeMillis()/1000;

        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        MacroObject.stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Opens Info with the extra key "1" set to "11".
            case R.id.action_info:
                Intent helpIntent = new Intent(this, Info.class);
                helpIntent.putExtra("1", "11");
                startActivity(helpIntent);
                return true;
            // Quick setup reopens the motor selection with motor_icon_tapped set, so the dialog
            // offers no Back button and keeps the keyframes. It is ignored unless macro_status is
            // 0.
            case R.id.quick_setup:
                if (MacroObject.macro_status == 0) {
                    MacroObject.motor_icon_tapped = true;
                    showMotorSelectDialog();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
