/*
 * Runs the giga-pixel screen. A pan motor and a tilt motor are given two corner positions, and the
 * rows and columns of a grid of pictures between them are numbered as frames. onCreate binds the
 * layout to static view fields and wires every button and slider to text commands, which are set
 * on Bluetooth.mDataMDLP and then written. From gigapixel_status and the restored corner flags, it
 * then decides whether to ask for motors, restore old corners or start fresh. State lives in
 * static fields here and in GigapixelObject, so helpers such as updateScreen, saveSharedPrefs and
 * showMotorSelectDialog can be reached without an instance. They work only after onCreate has set
 * context, the views and the preferences editor.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Gigapixel extends FragmentActivity {

    private final static String TAG = Gigapixel.class.getSimpleName();

    /**
     * Set to this activity in onCreate. The static methods below build their dialogs, toasts and
     * views on it, so none of them may run before onCreate.
     */
    public static Activity context;
    public static Handler mHandler;
    /**
     * Set true in onCreate and onResume and false in onPause. This class only writes it and never
     * reads it.
     */
    public static boolean activity_active;

    public static LinearLayout controls_keyframe_container;
    public static LinearLayout progress_container;
    public static LinearLayout controlsContainer;
    public static LinearLayout panContainer;
    public static LinearLayout tiltContainer;
    public static LinearLayout frameContainer;

    public static LinearLayout upperLeftCornerButton;
    public static LinearLayout lowerRightCornerButton;
    public static LinearLayout moveToIndexButton;
    public static LinearLayout keep_active_button;
    public static ImageView moveToIndexImage;
    public static ImageView upperLeftCheck;
    public static ImageView lowerRightCheck;

    public static SeekBar panSlider;
    public static SeekBar tiltSlider;

    public static ImageView page_indicator_1;
    public static ImageView page_indicator_2;
    public static ImageView page_indicator_3;
    public static ImageView img_keep_active;

    public static DonutProgress donut_progress;
    public static TextView info;
    public static TextView info2;
    public static TextView position_description;

    public static TextView progress_pictures;
    public static TextView progress_pictures_rem;
    public static TextView progress_rec_rem;
    public static TextView txt_keep_active;
    public static TextView scheduled_start_text;
    public static TextView panMotorSettings;
    public static TextView tiltMotorSettings;
    public static TextView progress_video;
    public static TextView progress_title;
    public static TextView keyframe_info;

    public static ScrollView mainScroll;
    public static HorizontalScrollView motorsScroll;

    public static LinearLayout motorsContainer;
    public static LinearLayout addKeyframe;
    public static LinearLayout deleteKeyframes;

    public static LinearLayout goToFrame;

    /**
     * Set by showMotorSelectDialog or loadSharedPrefs together with GigapixelObject.has_pan and
     * has_tilt. The corner editors read these motors only when the matching flag is true.
     */
    public static MotorObject.Motor panMotorObject;
    public static MotorObject.Motor tiltMotorObject;

    /**
     * Opened in onCreate on the private "GigapixelData" file. saveSharedPrefs and loadSharedPrefs
     * are static and use these two fields directly, so they depend on onCreate having run.
     */
    private static SharedPreferences sharedPref;
    private static SharedPreferences.Editor editor;

    public static ViewPager viewpager;
    /**
     * Holds the most recent progress dialog. setCornerPosition, getMotorPositions and the
     * move-to-index dialog each replace it, and the move-to-index worker dismisses whatever dialog
     * the field holds when that worker ends.
     */
    public static ProgressDialog progress;
    public static NumberPicker picker_frame;

    public static boolean position_current_flag;
    public static double position_temp;
    /**
     * Whether slot 0 (upper left) and slot 1 (lower right) of GigapixelPositions_LIST count as
     * set. They gate the overwrite prompt, the manual long-press editor and the move-to-index
     * dialog, drive the check marks in updateScreen, and are saved as gigapixel_set_upper and
     * gigapixel_set_lower.
     */
    public static boolean setUpperLeft = false;
    public static boolean setLowerRight = false;

    private static boolean moving_command_given = false;

    /**
     * Request flags for controller replies. Each command path below sets its own pattern of them
     * before writing: getCurrentPositionsAllMotors raises wait_for_position_gigapixel and lowers
     * the rest, and the corner and keyframe capture paths raise request_positions_gigapixel. This
     * class does not read them back.
     */
    public static boolean wait_for_position_gigapixel = false;
    public static boolean request_positions_gigapixel = false;
    public static int position_ready_count_gigapixel = 0;

    public static boolean wait_for_start_position_gigapixel = false;
    public static int wait_for_start_position_count_gigapixel = 0;
    public static boolean wait_for_finished_gigapixel = false;
    public static boolean wait_for_position_tl_for_keyframe = false;
    /**
     * Corner slot chosen by the last corner tap: 0 for upper left, 1 for lower right.
     */
    public static int nextKeyframeToSet;
    /**
     * Go-to-frame state. Play sets going_to_frame and clears gotoframe_canceled. Stop turns a
     * pending jump into a cancel. While gotoframe_canceled is true, the dialog's Back button
     * reopens the dialog.
     */
    public static boolean going_to_frame = false;
    public static boolean gotoframe_canceled = false;
    public static boolean gigapixel_move_test_active = false;
    /**
     * Raised only by getTimeStamp, which lowers the two position-request flags at the same time.
     */
    public static boolean gigapixel_timeStamp_request = false;



    /******************************************************************************************************************/
    /****************************************************************************************************************
     * Callbacks
     ***************************************************************************************************************/
    /******************************************************************************************************************/

    @Override
    public void onCreate(Bundle instance) {
        // Order matters here. context, sharedPref and editor must exist before loadSharedPrefs,
        // which fills GigapixelObject and the pan/tilt roles that the listeners and updateScreen
        // read later. A failure while loading is only printed, and every field it had not reached
        // keeps its earlier value.
        super.onCreate(instance);
        setContentView(R.layout.gigapixel_screen);
        Utils.sendAnalyticsEvent(Gigapixel.this, "ActivityCreated", "Giga-Pixel");
        // Keeps the display on while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler = new Handler();
        getActionBar().setTitle(R.string.home_gigapixel);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        sharedPref = getSharedPreferences("GigapixelData", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        try {
            loadSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Keeps the soft keyboard hidden, since the dialogs here use pickers and sliders, not text
        // entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Any status other than 0 makes both corners count as set. With status 0, the flags keep
        // whatever loadSharedPrefs restored.
        if (GigapixelObject.gigapixel_status > 0) {
            setLowerRight = true;
            setUpperLeft = true;
        }

        controls_keyframe_container = (LinearLayout) findViewById(R.id.gigapixel_controls_keyframes);
        progress_container = (LinearLayout) findViewById(R.id.gigapixel_progress_container);
        controlsContainer = (LinearLayout) findViewById(R.id.gigapixel_controls);
        panContainer = (LinearLayout) findViewById(R.id.gigapixel_pan_container);
        tiltContainer = (LinearLayout) findViewById(R.id.gigapixel_tilt_container);
        upperLeftCornerButton = (LinearLayout) findViewById(R.id.gigapixel_upper_left);
        lowerRightCornerButton = (LinearLayout) findViewById(R.id.gigapixel_lower_right);
        moveToIndexButton = (LinearLayout) findViewById(R.id.gigapixel_zoom);
        moveToIndexImage = (ImageView) findViewById(R.id.matrix_zoom_image);
        panMotorSettings = (TextView) findViewById(R.id.gigapixel_pan);
        tiltMotorSettings = (TextView) findViewById(R.id.gigapixel_tilt);

        scheduled_start_text = (TextView) findViewById(R.id.gigapixel_scheduled_start);

        upperLeftCheck = (ImageView) findViewById(R.id.gigapixel_upper_left_check);
        lowerRightCheck = (ImageView) findViewById(R.id.gigapixel_lower_right_check);

        panSlider = (SeekBar) findViewById(R.id.gigapixel_seekbar_pan);
        tiltSlider = (SeekBar) findViewById(R.id.gigapixel_seekbar_tilt);

        page_indicator_1 = (ImageView) findViewById(R.id.page_indicator_1_gigapixel);
        page_indicator_2 = (ImageView) findViewById(R.id.page_indicator_2_gigapixel);
        page_indicator_3 = (ImageView) findViewById(R.id.page_indicator_3_gigapixel);

        info = (TextView) findViewById(R.id.info_text_gigapixel);
        info2 = (TextView) findViewById(R.id.info_text_gigapixel2);
        position_description = (TextView) findViewById(R.id.gigapixel_position_description);

        donut_progress = (DonutProgress) findViewById(R.id.gigapixel_donut_progress);
        progress_pictures = (TextView) findViewById(R.id.gigapixel_pictures);
        progress_pictures_rem = (TextView) findViewById(R.id.gigapixel_pictures_remaining);
        progress_rec_rem = (TextView) findViewById(R.id.gigapixel_rec_remaining);

        addKeyframe = (LinearLayout) findViewById(R.id.add_position_gigapixel);
        deleteKeyframes = (LinearLayout) findViewById(R.id.delete_positions_gigapixel);

        motorsContainer = (LinearLayout) findViewById(R.id.gigapixel_motors_container);
        motorsScroll = (HorizontalScrollView) findViewById(R.id.gigapixel_motor_scrollview);
        mainScroll = (ScrollView) findViewById(R.id.gigapixel_main_scroll);
        frameContainer = (LinearLayout) findViewById(R.id.gigapixel_frame_container);
        goToFrame = (LinearLayout) findViewById(R.id.gigapixel_gotoframe);

        viewpager = (ViewPager) findViewById(R.id.gigapixel_viewpager);
        // Get the screen's display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Set the height
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // The pager is sized to a third of the screen height in pixels; for example, 1920 px tall
        // gives 640 px.
        viewpager.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height / 3));

        // The listener below ties page 0 to GigapixelSettingsFragment, page 1 to
        // GigapixelControlsFragment and page 2 to GigapixelGraphFragment.
        viewpager.setAdapter(new SimpleFragmentPagerAdapterGigapixel(getSupportFragmentManager()));
        viewpager.invalidate();
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each branch gives the selected page's indicator one tint and the other two a
                // second tint, then refreshes only that page's content.
                if (position == 0) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF1E90FF"));
                    page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    page_indicator_3.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    GigapixelSettingsFragment.updateScreen();
                }
                if (position == 1) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    page_indicator_2.setColorFilter(Color.parseColor("#FF1E90FF"));
                    page_indicator_3.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    GigapixelControlsFragment.updateScreen();
                }
                if (position == 2) {
                    page_indicator_1.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    page_indicator_2.setColorFilter(Color.parseColor("#FF6A6A6A"));
                    page_indicator_3.setColorFilter(Color.parseColor("#FF1E90FF"));
                    // On selection, the graph is drawn only when GigapixelGraphFragment.isActive
                    // is false. The go-to-frame Back path does the reverse and redraws only when
                    // it is true.
                    if (!GigapixelGraphFragment.isActive) {
                        GigapixelGraphFragment.drawGraph();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        activity_active = true;

        // Tapping the upper-left corner captures the rig's present motor positions into slot 0
        // through setCornerPosition(0). In demo mode the tap does nothing. When the corner is
        // already set, a non-cancelable prompt must be confirmed first, and Cancel leaves the slot
        // untouched.
        upperLeftCornerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Bluetooth.demo_mode) {
                    if (setUpperLeft) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.keyframe_overwrite);
                        builder.setMessage(R.string.keyframe_new_pos);

                        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                nextKeyframeToSet = 0;
                                // An empty list gets one entry so that slot 0 exists. A list that
                                // already holds entries is left as it is, and slot 0 is
                                // overwritten in place.
                                if (GigapixelObject.GigapixelPositions_LIST.size() == 0) {
                                    GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
                                }
                                setCornerPosition(nextKeyframeToSet);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        nextKeyframeToSet = 0;
                        if (GigapixelObject.GigapixelPositions_LIST.size() == 0) {
                            GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
                        }
                        setCornerPosition(nextKeyframeToSet);
                    }
                }

            }
        });


        // Long-pressing a set upper-left corner opens a manual editor. It has digit pickers for
        // pan and tilt preloaded from slot 0, a button that sends the rig to the corner, and a
        // stop button. Update stores and sends the typed values. Nothing opens when setUpperLeft
        // is false.
        upperLeftCornerButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (setUpperLeft) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.gigapixel_set_upper_left);

                    // One MATCH_PARENT params object, with a 4 dp top margin, is shared by the
                    // scroll view and the nested layouts, so they all get the same margin.
                    ScrollView scrollView = new ScrollView(context);
                    LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    scrollParams.gravity = Gravity.CENTER;
                    scrollParams.setMargins(0, Utils.pxFromDp(context, 4), 0, 0);
                    scrollView.setLayoutParams(scrollParams);

                    LinearLayout layout_final = new LinearLayout(context);
                    layout_final.setOrientation(LinearLayout.VERTICAL);
                    layout_final.setLayoutParams(scrollParams);
                    layout_final.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(scrollParams);
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    params.setMargins(0, Utils.pxFromDp(context, 12), 0, 0);

                    TextView txt = new TextView(context);
                    txt.setText(R.string.keyframe_update_manually);
                    txt.setTextSize(16);
                    txt.setGravity(Gravity.CENTER);
                    txt.setLayoutParams(params);
                    layout.addView(txt);

                    TextView button_move_to_keyframe = new TextView(context);
                    button_move_to_keyframe.setText(R.string.move_all_to_keyframe);
                    button_move_to_keyframe.setTextSize(18);
                    button_move_to_keyframe.setBackgroundResource(R.drawable.button_setting);
                    button_move_to_keyframe.setTextColor(Color.parseColor("#FF1E90FF"));
                    button_move_to_keyframe.setGravity(Gravity.CENTER);
                    button_move_to_keyframe.setLayoutParams(params);
                    // Clears Bluetooth.data_received, pauses the calling thread 200 ms, then
                    // writes a GMM command to box 0 whose last field is 1. The lower-right editor
                    // sends the same command ending in 2.
                    button_move_to_keyframe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String title = getResources().getString(R.string.move_to_keyframe);
                            Toast.makeText(context, R.string.gigapixel_move_to_upper, Toast.LENGTH_LONG).show();
                            Bluetooth.data_received = "";
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue("<" + "0" + ",GMM,2,0,1>\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    layout.addView(button_move_to_keyframe);


                    TextView button_stop = new TextView(context);
                    button_stop.setText(R.string.stop_all_motors);
                    button_stop.setTextSize(18);
                    button_stop.setBackgroundResource(R.drawable.button_setting);
                    button_stop.setTextColor(Color.RED);
                    button_stop.setGravity(Gravity.CENTER);
                    button_stop.setLayoutParams(params);
                    // Writes MEC to box 0 with fields 2,0,300 after a 200 ms pause. The
                    // move-to-index and go-to-frame stop buttons send this same string.
                    button_stop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue("<" + "0" + ",MEC,2,0,300>\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    layout.addView(button_stop);

                    TextView title_pan = new TextView(context);
                    String title_pan_text = "PAN [" + getResources().getString(R.string.units_degrees) + "]";
                    title_pan.setText(title_pan_text);
                    title_pan.setTextSize(18);
                    title_pan.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
                    title_pan.setGravity(Gravity.CENTER);
                    title_pan.setLayoutParams(params);

                    LinearLayout layout_pan = new LinearLayout(context);
                    layout_pan.setOrientation(LinearLayout.HORIZONTAL);
                    layout_pan.setLayoutParams(scrollParams);
                    layout_pan.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams layoutParamsNumberpicker = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);

                    final NumberPicker picker_pan_sign = new NumberPicker(context);
                    final NumberPicker picker_pan_1000s = new NumberPicker(context);
                    final NumberPicker picker_pan_100s = new NumberPicker(context);
                    final NumberPicker picker_pan_10s = new NumberPicker(context);
                    final NumberPicker picker_pan_1s = new NumberPicker(context);
                    final NumberPicker picker_pan_0p1s = new NumberPicker(context);
                    // Sign picker: index 0 shows "+" and index 1 shows "-", so a negative stored
                    // position selects index 1.
                    String[] displayedValues_pan = new String[]{"+", "-"};
                    if (GigapixelObject.has_pan) {
                        // Reads slot 0's pan value under the key "<box>.<motor>". The key must be
                        // present, because the map holds boxed Doubles and a missing entry cannot
                        // be unboxed into the double.
                        double position_pan = GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(panMotorObject.getBoxNumber() + "." + panMotorObject.getMotorNumber());
                        picker_pan_sign.setMaxValue(1);
                        picker_pan_sign.setMinValue(0);
                        picker_pan_sign.setDisplayedValues(displayedValues_pan);
                        picker_pan_sign.setValue(position_pan < 0 ? 1 : 0);
                        picker_pan_sign.setLayoutParams(layoutParamsNumberpicker);
                        layout_pan.addView(picker_pan_sign);

                        // From here on only the magnitude is split into digits; the sign lives in
                        // the sign picker alone.
                        if (position_pan < 0) {
                            position_pan = position_pan * -1;
                        }
                        picker_pan_1000s.setMaxValue(9);
                        picker_pan_1000s.setMinValue(0);
                        picker_pan_1000s.setLayoutParams(layoutParamsNumberpicker);
                        // Digits come from dividing and taking the remainder. For 1234.0 the five
                        // pickers show 0, 1, 2, 3 and 4: 1234/10000 % 10 = 0.1234 gives 0,
                        // 1234/1000 % 10 = 1.234 gives 1, and so on. Each picker runs 0 to 9, so
                        // only the lowest five digits of the magnitude can appear.
                        picker_pan_1000s.setValue((int) ((position_pan / 10000) % 10));
                        layout_pan.addView(picker_pan_1000s);

                        picker_pan_100s.setMaxValue(9);
                        picker_pan_100s.setMinValue(0);
                        picker_pan_100s.setLayoutParams(layoutParamsNumberpicker);
                        picker_pan_100s.setValue((int) ((position_pan / 1000) % 10));
                        layout_pan.addView(picker_pan_100s);

                        picker_pan_10s.setMaxValue(9);
                        picker_pan_10s.setMinValue(0);
                        picker_pan_10s.setLayoutParams(layoutParamsNumberpicker);
                        picker_pan_10s.setValue((int) ((position_pan / 100) % 10));
                        layout_pan.addView(picker_pan_10s);

                        picker_pan_1s.setMaxValue(9);
                        picker_pan_1s.setMinValue(0);
                        picker_pan_1s.setLayoutParams(layoutParamsNumberpicker);
                        picker_pan_1s.setValue((int) ((position_pan / 10) % 10));
                        layout_pan.addView(picker_pan_1s);

                        // When the motor's getUnits() is 1, a "." is placed before the last
                        // picker, so 1234 reads as 0123.4. The number stored and sent stays the
                        // whole value 1234.
                        if (panMotorObject.getUnits() == 1) {

                            TextView s = new TextView(context);
                            s.setTextSize(20);
                            s.setGravity(Gravity.CENTER_VERTICAL);
                            s.setText(".");
                            s.setPadding(20, 0, 20, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams2.gravity = Gravity.CENTER_VERTICAL;
                            s.setLayoutParams(layoutParams2);
                            layout_pan.addView(s);
                        }

                        picker_pan_0p1s.setMaxValue(9);
                        picker_pan_0p1s.setMinValue(0);
                        picker_pan_0p1s.setLayoutParams(layoutParamsNumberpicker);
                        // The last digit is the remainder itself, cut to an int. A stored 1234.7
                        // gives 4.7, shown as 4.
                        picker_pan_0p1s.setValue((int) (position_pan % 10));
                        layout_pan.addView(picker_pan_0p1s);
                        // Title and digit row are added only for an assigned pan motor, so the
                        // dialog shows just the axes in use.
                        layout.addView(title_pan);
                        layout.addView(layout_pan);

                    }

                    LinearLayout layout_tilt = new LinearLayout(context);
                    layout_tilt.setOrientation(LinearLayout.HORIZONTAL);
                    layout_tilt.setLayoutParams(scrollParams);
                    layout_tilt.setGravity(Gravity.CENTER);

                    TextView title_tilt = new TextView(context);
                    String title_tilt_text = "TILT [" + getResources().getString(R.string.units_degrees) + "]";
                    title_tilt.setText(title_tilt_text);
                    title_tilt.setTextSize(18);
                    title_tilt.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
                    title_tilt.setGravity(Gravity.CENTER);
                    title_tilt.setLayoutParams(params);

                    final NumberPicker picker_tilt_sign = new NumberPicker(context);
                    final NumberPicker picker_tilt_1000s = new NumberPicker(context);
                    final NumberPicker picker_tilt_100s = new NumberPicker(context);
                    final NumberPicker picker_tilt_10s = new NumberPicker(context);
                    final NumberPicker picker_tilt_1s = new NumberPicker(context);
                    final NumberPicker picker_tilt_0p1s = new NumberPicker(context);
                    String[] displayedValues_tilt = new String[]{"+", "-"};
                    // Same digit layout as pan, read from the tilt motor's key in slot 0.
                    if (GigapixelObject.has_tilt) {
                        double position_tilt = GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(tiltMotorObject.getBoxNumber() + "." + tiltMotorObject.getMotorNumber());
                        picker_tilt_sign.setMaxValue(1);
                        picker_tilt_sign.setMinValue(0);
                        picker_tilt_sign.setDisplayedValues(displayedValues_tilt);
                        // Negative tilt selects "-" (index 1); the magnitude is made positive just
                        // below before the digits are taken.
                        picker_tilt_sign.setValue(position_tilt < 0 ? 1 : 0);
                        picker_tilt_sign.setLayoutParams(layoutParamsNumberpicker);
                        layout_tilt.addView(picker_tilt_sign);

                        if (position_tilt < 0) {
                            position_tilt = position_tilt * -1;
                        }
                        picker_tilt_1000s.setMaxValue(9);
                        picker_tilt_1000s.setMinValue(0);
                        picker_tilt_1000s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_1000s.setValue((int) ((position_tilt / 10000) % 10));
                        layout_tilt.addView(picker_tilt_1000s);

                        picker_tilt_100s.setMaxValue(9);
                        picker_tilt_100s.setMinValue(0);
                        picker_tilt_100s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_100s.setValue((int) ((position_tilt / 1000) % 10));
                        layout_tilt.addView(picker_tilt_100s);

                        picker_tilt_10s.setMaxValue(9);
                        picker_tilt_10s.setMinValue(0);
                        picker_tilt_10s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_10s.setValue((int) ((position_tilt / 100) % 10));
                        layout_tilt.addView(picker_tilt_10s);

                        picker_tilt_1s.setMaxValue(9);
                        picker_tilt_1s.setMinValue(0);
                        picker_tilt_1s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_1s.setValue((int) ((position_tilt / 10) % 10));
                        layout_tilt.addView(picker_tilt_1s);

                        // The tilt row gets the same "." before its last picker when the tilt
                        // motor's getUnits() is 1.
                        if (tiltMotorObject.getUnits() == 1) {

                            TextView s = new TextView(context);
                            s.setTextSize(20);
                            s.setGravity(Gravity.CENTER_VERTICAL);
                            s.setText(".");
                            s.setPadding(20, 0, 20, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams2.gravity = Gravity.CENTER_VERTICAL;
                            s.setLayoutParams(layoutParams2);
                            layout_tilt.addView(s);
                        }

                        picker_tilt_0p1s.setMaxValue(9);
                        picker_tilt_0p1s.setMinValue(0);
                        picker_tilt_0p1s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_0p1s.setValue((int) (position_tilt % 10));
                        layout_tilt.addView(picker_tilt_0p1s);

                        layout.addView(title_tilt);
                        layout.addView(layout_tilt);
                    }
                    // The rows go into an inner layout, then an outer one, then the scroll view,
                    // so a long editor can scroll inside the dialog.
                    layout_final.addView(layout);

                    scrollView.addView(layout_final);
                    builder.setView(scrollView);

                    // Update rebuilds each value as the first digit × 10000 down to the last × 1.
                    // For example, pickers 0,1,2,3,4 with sign "-" give -1234. The pickers of an
                    // unassigned axis were never filled, so that value is computed but neither
                    // stored nor sent.
                    builder.setPositiveButton(R.string.update_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            double pan = picker_pan_1000s.getValue() * 10000 + picker_pan_100s.getValue() * 1000 + picker_pan_10s.getValue() * 100 + picker_pan_1s.getValue() * 10 + picker_pan_0p1s.getValue() * 1;
                            double tilt = picker_tilt_1000s.getValue() * 10000 + picker_tilt_100s.getValue() * 1000 + picker_tilt_10s.getValue() * 100 + picker_tilt_1s.getValue() * 10 + picker_tilt_0p1s.getValue() * 1;

                            if (picker_pan_sign.getValue() != 0) {
                                pan = pan * -1;
                            }

                            if (picker_tilt_sign.getValue() != 0) {
                                tilt = tilt * -1;
                            }

                            // Each assigned axis is stored locally before the GUP writes, so the local
                            // copy changes even if a write fails.
                            if (GigapixelObject.has_pan) GigapixelObject.GigapixelPositions_LIST.get(0).positions.put(panMotorObject.getBoxNumber() + "." + panMotorObject.getMotorNumber(), pan);
                            if (GigapixelObject.has_tilt) GigapixelObject.GigapixelPositions_LIST.get(0).positions.put(tiltMotorObject.getBoxNumber() + "." + tiltMotorObject.getMotorNumber(), tilt);

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Writes GUP to the pan motor's box with fields 3, motor number, slot
                            // 0 and the value as an int. The value was built from whole digits, so
                            // the cast keeps it unchanged. Each write follows a 200 ms pause.
                            if (GigapixelObject.has_pan) try {
                                Bluetooth.mDataMDLP.setValue("<" + panMotorObject.getBoxNumber() + ",GUP,"
                                        + 3 + ","
                                        + panMotorObject.getMotorNumber() + ","
                                        + 0 + ","
                                        + (int) pan + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Same GUP for tilt, again with slot 0, written only when a tilt motor
                            // is assigned.
                            if (GigapixelObject.has_tilt) try {
                                Bluetooth.mDataMDLP.setValue("<" + tiltMotorObject.getBoxNumber() + ",GUP,"
                                        + 3 + ","
                                        + tiltMotorObject.getMotorNumber() + ","
                                        + 0 + ","
                                        + (int) tilt + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // updateScreen also calls saveSharedPrefs, so the edited corner is
                            // persisted here.
                            updateScreen();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel redraws too, which through updateScreen also saves the
                            // current state.
                            updateScreen();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                // Returns false, so the long press stays unconsumed and the touch can still go on
                // to the click listener when the finger lifts.
                return false;
            }
        });

        // Mirror of the upper-left tap for slot 1, captured through setCornerPosition(1), with the
        // same overwrite prompt and demo-mode guard.
        lowerRightCornerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Bluetooth.demo_mode) {
                    if (setLowerRight) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.keyframe_overwrite);
                        builder.setMessage(R.string.keyframe_new_pos);

                        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                nextKeyframeToSet = 1;
                                // A slot is appended only when the list holds exactly one entry,
                                // which makes index 1 the new slot. With two or more entries, slot
                                // 1 is overwritten in place.
                                if (GigapixelObject.GigapixelPositions_LIST.size() == 1) {
                                    GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
                                }
                                setCornerPosition(nextKeyframeToSet);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {
                        nextKeyframeToSet = 1;
                        if (GigapixelObject.GigapixelPositions_LIST.size() == 1) {
                            GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
                        }
                        setCornerPosition(nextKeyframeToSet);
                    }
                }
            }
        });

        // Same manual editor as the upper-left one, but it reads and writes slot 1, and its toast
        // and GMM command end in 2. Its GUP commands carry slot 1.
        lowerRightCornerButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (setLowerRight) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.gigapixel_set_lower_right);

                    ScrollView scrollView = new ScrollView(context);
                    LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    scrollParams.gravity = Gravity.CENTER;
                    scrollParams.setMargins(0, Utils.pxFromDp(context, 4), 0, 0);
                    scrollView.setLayoutParams(scrollParams);

                    LinearLayout layout_final = new LinearLayout(context);
                    layout_final.setOrientation(LinearLayout.VERTICAL);
                    layout_final.setLayoutParams(scrollParams);
                    layout_final.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(scrollParams);
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    params.setMargins(0, Utils.pxFromDp(context, 12), 0, 0);

                    TextView txt = new TextView(context);
                    txt.setText(R.string.keyframe_update_manually);
                    txt.setTextSize(16);
                    txt.setGravity(Gravity.CENTER);
                    txt.setLayoutParams(params);
                    layout.addView(txt);

                    TextView button_move_to_keyframe = new TextView(context);
                    button_move_to_keyframe.setText(R.string.move_all_to_keyframe);
                    button_move_to_keyframe.setTextSize(18);
                    button_move_to_keyframe.setBackgroundResource(R.drawable.button_setting);
                    button_move_to_keyframe.setTextColor(Color.parseColor("#FF1E90FF"));
                    button_move_to_keyframe.setGravity(Gravity.CENTER);
                    button_move_to_keyframe.setLayoutParams(params);
                    button_move_to_keyframe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String title = getResources().getString(R.string.move_to_keyframe);
                            Toast.makeText(context, R.string.gigapixel_move_to_lower, Toast.LENGTH_LONG).show();
                            Bluetooth.data_received = "";
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue("<" + "0" + ",GMM,2,0,2>\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    layout.addView(button_move_to_keyframe);


                    TextView button_stop = new TextView(context);
                    button_stop.setText(R.string.stop_all_motors);
                    button_stop.setTextSize(18);
                    button_stop.setBackgroundResource(R.drawable.button_setting);
                    button_stop.setTextColor(Color.RED);
                    button_stop.setGravity(Gravity.CENTER);
                    button_stop.setLayoutParams(params);
                    button_stop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue("<" + "0" + ",MEC,2,0,300>\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    layout.addView(button_stop);

                    TextView title_pan = new TextView(context);
                    String title_pan_text = "PAN [" + getResources().getString(R.string.units_degrees) + "]";
                    title_pan.setText(title_pan_text);
                    title_pan.setTextSize(18);
                    title_pan.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
                    title_pan.setGravity(Gravity.CENTER);
                    title_pan.setLayoutParams(params);

                    LinearLayout layout_pan = new LinearLayout(context);
                    layout_pan.setOrientation(LinearLayout.HORIZONTAL);
                    layout_pan.setLayoutParams(scrollParams);
                    layout_pan.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams layoutParamsNumberpicker = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);

                    final NumberPicker picker_pan_sign = new NumberPicker(context);
                    final NumberPicker picker_pan_1000s = new NumberPicker(context);
                    final NumberPicker picker_pan_100s = new NumberPicker(context);
                    final NumberPicker picker_pan_10s = new NumberPicker(context);
                    final NumberPicker picker_pan_1s = new NumberPicker(context);
                    final NumberPicker picker_pan_0p1s = new NumberPicker(context);
                    String[] displayedValues_pan = new String[]{"+", "-"};
                    if (GigapixelObject.has_pan) {
                        // The lower-right editor preloads from slot 1.
                        double position_pan = GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(panMotorObject.getBoxNumber() + "." + panMotorObject.getMotorNumber());
                        picker_pan_sign.setMaxValue(1);
                        picker_pan_sign.setMinValue(0);
                        picker_pan_sign.setDisplayedValues(displayedValues_pan);
                        picker_pan_sign.setValue(position_pan < 0 ? 1 : 0);
                        picker_pan_sign.setLayoutParams(layoutParamsNumberpicker);
                        layout_pan.addView(picker_pan_sign);

                        if (position_pan < 0) {
                            position_pan = position_pan * -1;
                        }
                        picker_pan_1000s.setMaxValue(9);
                        picker_pan_1000s.setMinValue(0);
                        picker_pan_1000s.setLayoutParams(layoutParamsNumberpicker);
                        picker_pan_1000s.setValue((int) ((position_pan / 10000) % 10));
                        layout_pan.addView(picker_pan_1000s);

                        picker_pan_100s.setMaxValue(9);
                        picker_pan_100s.setMinValue(0);
                        picker_pan_100s.setLayoutParams(layoutParamsNumberpicker);
                        picker_pan_100s.setValue((int) ((position_pan / 1000) % 10));
                        layout_pan.addView(picker_pan_100s);

                        picker_pan_10s.setMaxValue(9);
                        picker_pan_10s.setMinValue(0);
                        picker_pan_10s.setLayoutParams(layoutParamsNumberpicker);
                        picker_pan_10s.setValue((int) ((position_pan / 100) % 10));
                        layout_pan.addView(picker_pan_10s);

                        picker_pan_1s.setMaxValue(9);
                        picker_pan_1s.setMinValue(0);
                        picker_pan_1s.setLayoutParams(layoutParamsNumberpicker);
                        picker_pan_1s.setValue((int) ((position_pan / 10) % 10));
                        layout_pan.addView(picker_pan_1s);

                        if (panMotorObject.getUnits() == 1) {

                            TextView s = new TextView(context);
                            s.setTextSize(20);
                            s.setGravity(Gravity.CENTER_VERTICAL);
                            s.setText(".");
                            s.setPadding(20, 0, 20, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams2.gravity = Gravity.CENTER_VERTICAL;
                            s.setLayoutParams(layoutParams2);
                            layout_pan.addView(s);
                        }

                        picker_pan_0p1s.setMaxValue(9);
                        picker_pan_0p1s.setMinValue(0);
                        picker_pan_0p1s.setLayoutParams(layoutParamsNumberpicker);
                        picker_pan_0p1s.setValue((int) (position_pan % 10));
                        layout_pan.addView(picker_pan_0p1s);
                        layout.addView(title_pan);
                        layout.addView(layout_pan);

                    }

                    LinearLayout layout_tilt = new LinearLayout(context);
                    layout_tilt.setOrientation(LinearLayout.HORIZONTAL);
                    layout_tilt.setLayoutParams(scrollParams);
                    layout_tilt.setGravity(Gravity.CENTER);

                    TextView title_tilt = new TextView(context);
                    String title_tilt_text = "TILT [" + getResources().getString(R.string.units_degrees) + "]";
                    title_tilt.setText(title_tilt_text);
                    title_tilt.setTextSize(18);
                    title_tilt.setPadding(0, Utils.pxFromDp(context, 8), 0, 0);
                    title_tilt.setGravity(Gravity.CENTER);
                    title_tilt.setLayoutParams(params);

                    final NumberPicker picker_tilt_sign = new NumberPicker(context);
                    final NumberPicker picker_tilt_1000s = new NumberPicker(context);
                    final NumberPicker picker_tilt_100s = new NumberPicker(context);
                    final NumberPicker picker_tilt_10s = new NumberPicker(context);
                    final NumberPicker picker_tilt_1s = new NumberPicker(context);
                    final NumberPicker picker_tilt_0p1s = new NumberPicker(context);
                    String[] displayedValues_tilt = new String[]{"+", "-"};
                    if (GigapixelObject.has_tilt) {
                        // Tilt for the lower-right editor also comes from slot 1.
                        double position_tilt = GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(tiltMotorObject.getBoxNumber() + "." + tiltMotorObject.getMotorNumber());
                        picker_tilt_sign.setMaxValue(1);
                        picker_tilt_sign.setMinValue(0);
                        picker_tilt_sign.setDisplayedValues(displayedValues_tilt);
                        picker_tilt_sign.setValue(position_tilt < 0 ? 1 : 0);
                        picker_tilt_sign.setLayoutParams(layoutParamsNumberpicker);
                        layout_tilt.addView(picker_tilt_sign);

                        if (position_tilt < 0) {
                            position_tilt = position_tilt * -1;
                        }
                        picker_tilt_1000s.setMaxValue(9);
                        picker_tilt_1000s.setMinValue(0);
                        picker_tilt_1000s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_1000s.setValue((int) ((position_tilt / 10000) % 10));
                        layout_tilt.addView(picker_tilt_1000s);

                        picker_tilt_100s.setMaxValue(9);
                        picker_tilt_100s.setMinValue(0);
                        picker_tilt_100s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_100s.setValue((int) ((position_tilt / 1000) % 10));
                        layout_tilt.addView(picker_tilt_100s);

                        picker_tilt_10s.setMaxValue(9);
                        picker_tilt_10s.setMinValue(0);
                        picker_tilt_10s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_10s.setValue((int) ((position_tilt / 100) % 10));
                        layout_tilt.addView(picker_tilt_10s);

                        picker_tilt_1s.setMaxValue(9);
                        picker_tilt_1s.setMinValue(0);
                        picker_tilt_1s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_1s.setValue((int) ((position_tilt / 10) % 10));
                        layout_tilt.addView(picker_tilt_1s);

                        if (tiltMotorObject.getUnits() == 1) {

                            TextView s = new TextView(context);
                            s.setTextSize(20);
                            s.setGravity(Gravity.CENTER_VERTICAL);
                            s.setText(".");
                            s.setPadding(20, 0, 20, 0);
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams2.gravity = Gravity.CENTER_VERTICAL;
                            s.setLayoutParams(layoutParams2);
                            layout_tilt.addView(s);
                        }

                        picker_tilt_0p1s.setMaxValue(9);
                        picker_tilt_0p1s.setMinValue(0);
                        picker_tilt_0p1s.setLayoutParams(layoutParamsNumberpicker);
                        picker_tilt_0p1s.setValue((int) (position_tilt % 10));
                        layout_tilt.addView(picker_tilt_0p1s);

                        layout.addView(title_tilt);
                        layout.addView(layout_tilt);
                    }
                    layout_final.addView(layout);

                    scrollView.addView(layout_final);
                    builder.setView(scrollView);

                    builder.setPositiveButton(R.string.update_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            double pan = picker_pan_1000s.getValue() * 10000 + picker_pan_100s.getValue() * 1000 + picker_pan_10s.getValue() * 100 + picker_pan_1s.getValue() * 10 + picker_pan_0p1s.getValue() * 1;
                            double tilt = picker_tilt_1000s.getValue() * 10000 + picker_tilt_100s.getValue() * 1000 + picker_tilt_10s.getValue() * 100 + picker_tilt_1s.getValue() * 10 + picker_tilt_0p1s.getValue() * 1;

                            if (picker_pan_sign.getValue() != 0) {
                                pan = pan * -1;
                            }

                            if (picker_tilt_sign.getValue() != 0) {
                                tilt = tilt * -1;
                            }

                            // Slot 1 is updated locally before the GUP writes, so the stored value
                            // changes even if a write fails.
                            if (GigapixelObject.has_pan) GigapixelObject.GigapixelPositions_LIST.get(1).positions.put(panMotorObject.getBoxNumber() + "." + panMotorObject.getMotorNumber(), pan);
                            if (GigapixelObject.has_tilt) GigapixelObject.GigapixelPositions_LIST.get(1).positions.put(tiltMotorObject.getBoxNumber() + "." + tiltMotorObject.getMotorNumber(), tilt);

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The slot field is 1 here, where the upper-left editor sends 0.
                            if (GigapixelObject.has_pan) try {
                                Bluetooth.mDataMDLP.setValue("<" + panMotorObject.getBoxNumber() + ",GUP,"
                                        + 3 + ","
                                        + panMotorObject.getMotorNumber() + ","
                                        + 1 + ","
                                        + (int) pan + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (GigapixelObject.has_tilt) try {
                                Bluetooth.mDataMDLP.setValue("<" + tiltMotorObject.getBoxNumber() + ",GUP,"
                                        + 3 + ","
                                        + tiltMotorObject.getMotorNumber() + ","
                                        + 1 + ","
                                        + (int) tilt + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // An extra 200 ms pause follows the tilt write before the redraw; the
                            // upper-left editor has none.
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            updateScreen();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            updateScreen();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return false;
            }
        });

        // Opens only when both corners are set. Besides the row/column chooser, it at once shows a
        // spinner dialog and starts a worker. The worker sends GST, then GCR with columns and
        // rows, then one GMF per switched-on motor that has a role, with 250 ms between writes,
        // and then dismisses the spinner.
        moveToIndexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setLowerRight && setUpperLeft) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.gigapixel_move_index);

                    View inflater = context.getLayoutInflater().inflate(R.layout.gigapixel_matrix_index_layout, null);
                    builder.setView(inflater);

                    final LinearLayout zoom_fwd = (LinearLayout) inflater.findViewById(R.id.matrix_zoom_play);
                    final LinearLayout zoom_stop = (LinearLayout) inflater.findViewById(R.id.matrix_zoom_stop);
                    TextView description = (TextView) inflater.findViewById(R.id.matrix_zoom_description);
                    final TextView text_row = (TextView) inflater.findViewById(R.id.matrix_zoom_text_row);
                    final TextView text_column = (TextView) inflater.findViewById(R.id.matrix_zoom_text_column);
                    final SeekBar slider_row = (SeekBar) inflater.findViewById(R.id.matrix_zoom_slider_row);
                    final SeekBar slider_column = (SeekBar) inflater.findViewById(R.id.matrix_zoom_slider_column);

                    // The row slider runs from 1 to num_rows. Its max is num_rows, and the
                    // listener pushes 0 back to 1, so both the label and intervalFromRowColumn get
                    // a 1-based row.
                    slider_row.setMax(GigapixelObject.num_rows);
                    slider_row.setProgress(1);
                    slider_row.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // setProgress(1) re-enters this listener with 1. The local progress is
                            // also set, so this call's label already shows 1.
                            if (progress < 1) {
                                seekBar.setProgress(1);
                                progress = 1;
                            }
                            String st = getResources().getString(R.string.gigapixel_row);
                            text_row.setText(st + " " + String.valueOf(progress));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    // The column slider follows the same rule: 1 to num_columns, with 0 pushed
                    // back to 1.
                    slider_column.setMax(GigapixelObject.num_columns);
                    slider_column.setProgress(1);
                    slider_column.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (progress < 1) {
                                seekBar.setProgress(1);
                                progress = 1;
                            }
                            String st = getResources().getString(R.string.gigapixel_column);
                            text_column.setText(st + " " + String.valueOf(progress));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    Resources res = getResources();

                    String row = res.getString(R.string.gigapixel_row);
                    String column = res.getString(R.string.gigapixel_column);
                    // The setProgress(1) calls above ran before the listeners were attached, so
                    // the labels are written here once by hand.
                    text_row.setText(row + " " + String.valueOf(slider_row.getProgress()));
                    text_column.setText(column + " " + String.valueOf(slider_column.getProgress()));

                    zoom_fwd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Turns the 1-based row and column into a frame index through
                            // intervalFromRowColumn, in serpentine order. GGF is sent only when
                            // that index is at most num_frames. For example, 20 columns, row 2 and
                            // column 1 give 39.
                            int interval = intervalFromRowColumn(slider_row.getProgress(), slider_column.getProgress());
                            Log.d(TAG, "Interval: " + interval);
                            if (interval <= GigapixelObject.num_frames) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,GGF,1," + interval + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(context, R.string.gigapixel_moving_index, Toast.LENGTH_LONG).show();
                            }
                            else Toast.makeText(context, R.string.gigapixel_index_out_of_range, Toast.LENGTH_LONG).show();
                        }
                    });


                    // Stop sends the all-motor MEC command after a 300 ms pause and leaves the
                    // dialog open.
                    zoom_stop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue("<" + "0" + ",MEC,2,0,300>\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Back only closes the index dialog; nothing is sent.
                    builder.setPositiveButton(R.string.back_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // This spinner opens on top of the index dialog just shown. It is cancelable,
                    // and the worker dismisses it after the last write.
                    progress = new ProgressDialog(context);
                    progress.show();
                    progress.getWindow().setBackgroundDrawable(new ColorDrawable(
                            Color.TRANSPARENT));
                    progress.setContentView(R.layout.progressdialog);
                    progress.setCancelable(true);

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Each write on this worker follows a 250 ms pause, which spaces
                                // it from the previous command.
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue("<0,GST,3,0,0,0>\r\n");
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
                                // GCR carries columns first, then rows.
                                Bluetooth.mDataMDLP.setValue("<0,GCR,2," + GigapixelObject.num_columns + "," + GigapixelObject.num_rows + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Only motors that are switched on (getState) and hold a role get GMF.
                            // The last field carries the role: 1 for pan, 2 for tilt. Other motors
                            // are skipped without a pause.
                            Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, MotorObject.Motor> pair = it.next();
                                MotorObject.Motor motor = pair.getValue();
                                if (motor.getUseGigapixel() == 1 && motor.getState()) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",GMF,2," + motor.getMotorNumber() + "," + "1>\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                else if (motor.getUseGigapixel() == 2 && motor.getState()) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",GMF,2," + motor.getMotorNumber() + "," + "2>\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Dismisses whatever dialog the static progress field holds at this
                            // moment, from the worker thread.
                            progress.dismiss();
                        }
                    });
                }
                else Toast.makeText(context, R.string.gigapixel_set_keyframe_first, Toast.LENGTH_LONG).show();
            }
        });

        panSlider.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // While the finger moves on the slider, the outer ScrollView is told not to take
                // the gesture. On release, cancel, hover exit or an outside touch, it may
                // intercept again. Returning false lets the SeekBar still handle the touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mainScroll.requestDisallowInterceptTouchEvent(false);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mainScroll.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        // The version number of box "1" chooses the slider scale. 45 or later uses 0..1000 centred
        // at 500 with a curved response; older versions use 0..100 centred at 50 with a linear
        // one. The version string must parse as an integer.
        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
            panSlider.setMax(1000);
            panSlider.setProgress(500);
        } else {
            panSlider.setMax(100);
            panSlider.setProgress(50);
        }

        panSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Fires for every change, including the recentre in onStopTrackingTouch, so a release
            // also sends a zero speed (500 or 50 both give 0) before the MEC commands.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mainScroll.requestDisallowInterceptTouchEvent(true);
                try {
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                        // speed = +-100 * max_speed * |progress-500|^curve / 500^curve
                        int curve = 1 + MotorObject.slideBarCurve;
                        double a = 500;
                        double b = Math.pow(progress - a, curve);
                        double c = Math.pow(a, curve);
                        int max_speed = panMotorObject.getMaxSpeedPercent();
                        // With slideBarCurve 1 (curve 2) and a max speed of 50, progress 750 gives
                        // 250²·50·100/500² = 1250, and progress 250 gives -1250. Progress 0 and
                        // 1000 give -5000 and 5000. Math.abs drops the sign that an odd power
                        // would keep, so the direction comes only from the progress < 500 test.
                        double val = Math.abs(b) * max_speed * (progress < a ? -100 : 100) / c;
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(panMotorObject.getBoxNumber()) + ",MFP," + "2," + panMotorObject.getMotorNumber() + "," + Integer.toString((int) val) + ">\r\n");
                    } else {
                        // Linear integer formula: (progress − 50) × max speed / 50. Progress 75
                        // with a max speed of 50 sends 25, and progress 0 sends −50.
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(panMotorObject.getBoxNumber()) + ",MFP,"
                                + "2,"
                                + panMotorObject.getMotorNumber() + ","
                                + Integer.toString((progress - 50) * panMotorObject.getMaxSpeedPercent() / 50) + ">\r\n");
                    }
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Outside demo mode, a drag starts by writing MCI with slideBarResponse × 10 after a
            // 300 ms pause. In demo mode no MCI is sent, but onProgressChanged still writes
            // speeds.
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (!Bluetooth.demo_mode) {
                    Bluetooth.data_received = "";
                    mainScroll.requestDisallowInterceptTouchEvent(true);
                    moving_command_given = true;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(panMotorObject.getBoxNumber()) + ",MCI," + 2 + "," + panMotorObject.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Recentring triggers onProgressChanged, which sends the zero speed. The scroll
                // view is then released, and MEC for this motor is written twice, 200 ms apart,
                // each with slideBarResponse × 10 as its last field.
                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                    panSlider.setProgress(500);
                } else {
                    panSlider.setProgress(50);
                }
                mainScroll.requestDisallowInterceptTouchEvent(false);
                Bluetooth.data_received = "";
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(panMotorObject.getBoxNumber()) + ",MEC," + 2 + "," + panMotorObject.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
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
                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(panMotorObject.getBoxNumber()) + ",MEC," + 2 + "," + panMotorObject.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tiltSlider.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mainScroll.requestDisallowInterceptTouchEvent(false);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mainScroll.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        // The tilt slider uses the same version test and scale as pan.
        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
            tiltSlider.setMax(1000);
            tiltSlider.setProgress(500);
        } else {
            tiltSlider.setMax(100);
            tiltSlider.setProgress(50);
        }

        tiltSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mainScroll.requestDisallowInterceptTouchEvent(true);
                try {
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                        // speed = +-100 * max_speed * |progress-500|^curve / 500^curve
                        int curve = 1 + MotorObject.slideBarCurve;
                        double a = 500;
                        double b = Math.pow(progress - a, curve);
                        double c = Math.pow(a, curve);
                        int max_speed = tiltMotorObject.getMaxSpeedPercent();
                        double val = Math.abs(b) * max_speed * (progress < a ? -100 : 100) / c;
                        // Same curve as the pan slider, scaled by the tilt motor's own max speed.
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(tiltMotorObject.getBoxNumber()) + ",MFP," + "2," + tiltMotorObject.getMotorNumber() + "," + Integer.toString((int) val) + ">\r\n");
                    } else {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(tiltMotorObject.getBoxNumber()) + ",MFP,"
                                + "2,"
                                + tiltMotorObject.getMotorNumber() + ","
                                + Integer.toString((progress - 50) * tiltMotorObject.getMaxSpeedPercent() / 50) + ">\r\n");
                    }
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // As for pan: in demo mode no MCI is written, but speeds are still sent.
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (!Bluetooth.demo_mode) {
                    Bluetooth.data_received = "";
                    mainScroll.requestDisallowInterceptTouchEvent(true);
                    moving_command_given = true;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(tiltMotorObject.getBoxNumber()) + ",MCI," + 2 + "," + tiltMotorObject.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Same as the pan release, but with a single MEC after a 300 ms pause.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                    tiltSlider.setProgress(500);
                } else {
                    tiltSlider.setProgress(50);
                }
                mainScroll.requestDisallowInterceptTouchEvent(false);
                Bluetooth.data_received = "";
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(tiltMotorObject.getBoxNumber()) + ",MEC," + 2 + "," + tiltMotorObject.getMotorNumber() + "," + MotorObject.slideBarResponse * 10 + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each label opens showMotorSettings for the motor assigned to its axis.
        panMotorSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMotorSettings(panMotorObject);
            }
        });

        tiltMotorSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMotorSettings(tiltMotorObject);
            }
        });

        // Outside demo mode, appends a slot while fewer than two are counted, resets the request
        // flags and lets getMotorPositions fill the new slot from the rig. At two, only a toast is
        // shown. Demo mode shows an explanation dialog instead.
        addKeyframe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Bluetooth.demo_mode) {
                    if (GigapixelObject.getCount() < 2) {
                        GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
                        request_positions_gigapixel = true;
                        wait_for_finished_gigapixel = false;
                        wait_for_position_gigapixel = false;
                        wait_for_start_position_gigapixel = false;
                        position_ready_count_gigapixel = 0;
                        getMotorPositions();
                    } else {
                        Toast.makeText(context, "Max. number of keyframesList reached!", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Utils.showDialogBox(Gigapixel.this, "Adding Positions", "Not supported in Demo Mode. When connected to a Pine Controller, you will be able to set the current position of all motors as the start-point and end-point of your giga-pixel.", false);
                }
            }

        });

        // After confirmation, this empties each slot's map, then the list, and zeroes the count.
        // It resets both time stamps to the default loadSharedPrefs falls back to, unsets both
        // corners, returns the pager to page 0, saves and redraws. Demo mode only shows a toast.
        deleteKeyframes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Bluetooth.demo_mode) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Are you sure you want to delete all positions?");
                    builder.setCancelable(false);
                    builder.setTitle("Warning");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            for (GigapixelObject object : GigapixelObject.GigapixelPositions_LIST) {
                                object.positions.clear();
                            }
                            GigapixelObject.time_stamp = "00000000";
                            BoxObject.time_stamp_gigapixel = "00000000";
                            GigapixelObject.GigapixelPositions_LIST.clear();
                            GigapixelObject.setCount(0);
                            setUpperLeft = false;
                            setLowerRight = false;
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
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Toast.makeText(Gigapixel.this, "Not supported in DEMO Mode.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Unavailable while gigapixel_status is 3, and updateScreen hides the button then. The six
        // digit pickers start at frame_count_variable; for example, 12345 shows 0,1,2,3,4,5. Play
        // sends GGF when the chosen frame is at most num_frames, and stop sends the all-motor MEC.
        goToFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GigapixelObject.gigapixel_status != 3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle("Go to Frame");

                    LinearLayout base_layout = new LinearLayout(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, Utils.pxFromDp(context, 16));
                    layoutParams.gravity = Gravity.CENTER;
                    base_layout.setOrientation(LinearLayout.VERTICAL);
                    base_layout.setLayoutParams(layoutParams);
                    base_layout.setGravity(Gravity.CENTER_VERTICAL);

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setLayoutParams(layoutParams);
                    layout.setGravity(Gravity.CENTER_VERTICAL);

                    final NumberPicker picker_frame_100K = new NumberPicker(context);
                    final NumberPicker picker_frame_10K = new NumberPicker(context);
                    final NumberPicker picker_frame_1K = new NumberPicker(context);
                    final NumberPicker picker_frame_100 = new NumberPicker(context);
                    final NumberPicker picker_frame_10 = new NumberPicker(context);
                    final NumberPicker picker_frame_1 = new NumberPicker(context);
                    LinearLayout.LayoutParams layoutParamsNumberpicker = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), LinearLayout.LayoutParams.WRAP_CONTENT);
                    picker_frame_100K.setMaxValue(9);
                    picker_frame_100K.setMinValue(0);
                    // The top picker takes frame_count_variable / 100000 with no remainder. Every
                    // lower one takes (count / place) % 10.
                    picker_frame_100K.setValue(GigapixelObject.frame_count_variable / 100000);
                    picker_frame_100K.setScaleX(0.9f);
                    picker_frame_100K.setScaleY(0.9f);
                    picker_frame_100K.setLayoutParams(layoutParamsNumberpicker);
                    layout.addView(picker_frame_100K);

                    picker_frame_10K.setMaxValue(9);
                    picker_frame_10K.setMinValue(0);
                    picker_frame_10K.setValue((GigapixelObject.frame_count_variable / 10000) % 10);
                    picker_frame_10K.setScaleX(0.9f);
                    picker_frame_10K.setScaleY(0.9f);
                    picker_frame_10K.setLayoutParams(layoutParamsNumberpicker);
                    layout.addView(picker_frame_10K);

                    picker_frame_1K.setMaxValue(9);
                    picker_frame_1K.setMinValue(0);
                    picker_frame_1K.setValue((GigapixelObject.frame_count_variable / 1000) % 10);
                    picker_frame_1K.setScaleX(0.9f);
                    picker_frame_1K.setScaleY(0.9f);
                    picker_frame_1K.setLayoutParams(layoutParamsNumberpicker);
                    layout.addView(picker_frame_1K);

                    picker_frame_100.setMaxValue(9);
                    picker_frame_100.setMinValue(0);
                    picker_frame_100.setValue((GigapixelObject.frame_count_variable / 100) % 10);
                    picker_frame_100.setScaleX(0.9f);
                    picker_frame_100.setScaleY(0.9f);
                    picker_frame_100.setLayoutParams(layoutParamsNumberpicker);
                    layout.addView(picker_frame_100);

                    picker_frame_10.setMaxValue(9);
                    picker_frame_10.setMinValue(0);
                    picker_frame_10.setValue((GigapixelObject.frame_count_variable / 10) % 10);
                    picker_frame_10.setScaleX(0.9f);
                    picker_frame_10.setScaleY(0.9f);
                    picker_frame_10.setLayoutParams(layoutParamsNumberpicker);
                    layout.addView(picker_frame_10);

                    picker_frame_1.setMaxValue(9);
                    picker_frame_1.setMinValue(0);
                    picker_frame_1.setValue(GigapixelObject.frame_count_variable % 10);
                    picker_frame_1.setScaleX(0.9f);
                    picker_frame_1.setScaleY(0.9f);
                    picker_frame_1.setLayoutParams(layoutParamsNumberpicker);
                    layout.addView(picker_frame_1);

                    LinearLayout layout2 = new LinearLayout(context);
                    layout2.setOrientation(LinearLayout.HORIZONTAL);
                    layout2.setLayoutParams(layoutParams);
                    layout2.setGravity(Gravity.CENTER_VERTICAL);

                    // The 43 dp side padding narrows the row holding the stop and play icons, and
                    // their weight of 1 gives each icon half of what is left.
                    layout2.setPadding(Utils.pxFromDp(context, 43), 0, Utils.pxFromDp(context, 43), 0);

                    ImageView zoom_bwd = new ImageView(context);
                    zoom_bwd.setImageResource(R.drawable.icon_stop_big);
                    zoom_bwd.setColorFilter(Color.parseColor("#FFDC143C"));
                    LinearLayout.LayoutParams layoutParamsArrows = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, Utils.pxFromDp(context, 60));
                    layoutParamsArrows.gravity = Gravity.CENTER;
                    layoutParamsArrows.weight = 1;
                    zoom_bwd.setLayoutParams(layoutParamsArrows);

                    ImageView zoom_fwd = new ImageView(context);
                    zoom_fwd.setImageResource(R.drawable.icon_play_big);
                    zoom_fwd.setColorFilter(Color.parseColor("#FF0DB30D"));
                    zoom_fwd.setLayoutParams(layoutParamsArrows);

                    zoom_fwd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Frame number rebuilt from the six digits, for example 0,0,1,2,4,0
                            // giving 1240.
                            int frame = (picker_frame_100K.getValue() * 100000) + (picker_frame_10K.getValue() * 10000) + (picker_frame_1K.getValue() * 1000) + (picker_frame_100.getValue() * 100) + (picker_frame_10.getValue() * 10) + (picker_frame_1.getValue() * 1);
                            if (frame <= GigapixelObject.num_frames) {
                                going_to_frame = true;
                                gotoframe_canceled = false;
                                // frames_skipped accumulates the jump and goes down when jumping
                                // back: from frame 40 to 100 it grows by 60, and from 100 to 40 it
                                // shrinks by 60. frame_count_variable is updated before the
                                // command is written, whether or not the write succeeds.
                                GigapixelObject.frames_skipped += frame - GigapixelObject.frame_count_variable;
                                GigapixelObject.frame_count_variable = frame;
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,GGF,1," + frame + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else
                                Toast.makeText(context, "Frame does not exist", Toast.LENGTH_LONG).show();
                        }
                    });

                    zoom_bwd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A stop during a pending jump marks the jump canceled. A stop with no
                            // jump pending only sends MEC.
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
                                Bluetooth.mDataMDLP.setValue("<" + "0" + ",MEC,2,0,300>\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    layout2.addView(zoom_bwd);
                    layout2.addView(zoom_fwd);

                    base_layout.addView(layout);
                    base_layout.addView(layout2);
                    builder.setView(base_layout);
                    builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // While a jump is marked canceled, Back reopens this dialog through
                            // performClick and asks for a frame. Only pressing play clears the
                            // mark.
                            if (gotoframe_canceled) {
                                goToFrame.performClick();
                                Toast.makeText(context, "Need to move to specific frame before you can continue", Toast.LENGTH_LONG).show();
                            } else {
                                updateScreen();
                                // Here the graph is redrawn only when
                                // GigapixelGraphFragment.isActive is true.
                                if (GigapixelGraphFragment.isActive) {
                                    GigapixelGraphFragment.drawGraph();
                                }
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // With status 0, the screen either asks for motors or prepares the corner slots. Any other
        // status only redraws.
        if (GigapixelObject.gigapixel_status == 0) {
            int count = 0;
            // Looks up keys "1" through MOTORS_MAP.size(), the same numbering
            // showMotorSelectDialog uses when it maps a spinner index i to key i + 1.
            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                MotorObject.Motor value = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                int isActive = value.getUseGigapixel();
                if (isActive > 0) {
                    count += 1;
                }
            }
            // The dialog appears when no motor holds a role or when skipping it has not been
            // chosen. updateScreen runs first, so the screen behind shows the loaded state.
            if (count < 1 || !GigapixelObject.dontShowMotorSelect) {
                updateScreen();
                showMotorSelectDialog();
            } else {

                updateScreen();

                // With neither corner set, this rebuilds exactly two slots and gives every motor a
                // 0.0 entry in both. The corner editors and saveSharedPrefs then find a value
                // under each "<box>.<motor>" key.
                if (!setUpperLeft && !setLowerRight) {

                    setUpperLeft = false;
                    setLowerRight = false;
                    GigapixelObject.GigapixelPositions_LIST.clear();
                    GigapixelObject.setCount(0);
                    GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
                    GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());

                    Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, MotorObject.Motor> pair = it.next();
                        MotorObject.Motor motor = pair.getValue();
                        GigapixelObject.GigapixelPositions_LIST.get(0).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                        GigapixelObject.GigapixelPositions_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                    }

                } else {
                    // With a corner set, the user is asked whether to reuse it. Load (the negative
                    // button) pushes every stored slot to the controller. Start new (the positive
                    // button) rebuilds two zeroed slots as above and also resets the time stamps.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.keyframe_load_previous);
                    builder.setMessage(R.string.keyframe_load_previous_restore);

                    builder.setNegativeButton(R.string.load_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // For each slot i − 1 and each motor, this sends GUP with fields 3,
                            // motor, slot and position as an int, each after a 200 ms pause. Every
                            // motor must have an entry in every slot.
                            for (int i = 1; i <= GigapixelObject.GigapixelPositions_LIST.size(); i++) {
                                Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, MotorObject.Motor> pair = it.next();
                                    MotorObject.Motor motor = pair.getValue();
                                    int position = GigapixelObject.GigapixelPositions_LIST.get(i - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber()).intValue();
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",GUP,"
                                                + "3" + ","
                                                + motor.getMotorNumber() + ","
                                                + (i - 1) + ","
                                                + position + ">\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });

                    builder.setPositiveButton(R.string.start_new_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            setUpperLeft = false;
                            setLowerRight = false;
                            GigapixelObject.GigapixelPositions_LIST.clear();
                            GigapixelObject.setCount(0);
                            GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
                            GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());

                            Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, MotorObject.Motor> pair = it.next();
                                MotorObject.Motor motor = pair.getValue();
                                GigapixelObject.GigapixelPositions_LIST.get(0).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                                GigapixelObject.GigapixelPositions_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                            }
                            // Saved before the time stamps are reset; updateScreen, two lines
                            // later, saves again with the reset values.
                            saveSharedPrefs();
                            GigapixelObject.time_stamp = "00000000";
                            BoxObject.time_stamp_gigapixel = "00000000";
                            updateScreen();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                // Runs right after the prompt is shown, before the user chooses, so it stores the
                // state as it stood before that choice.
                saveSharedPrefs();
            }
        } else {
            updateScreen();
        }
    }

    /**
     * Asks box 1 for its time stamp with GGZ. After a 200 ms pause, data_received is cleared,
     * gigapixel_timeStamp_request is raised and both position-request flags are lowered before the
     * write.
     */
    public static void getTimeStamp() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Bluetooth.data_received = "";
        wait_for_position_gigapixel = false;
        gigapixel_timeStamp_request = true;
        request_positions_gigapixel = false;
        try {
            Bluetooth.mDataMDLP.setValue("<" + 1 + ",GGZ," + 1 + ">\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /******************************************************************************************************************/
    /****************************************************************************************************************
     * Menu / Options Menu
     ***************************************************************************************************************/
    /******************************************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent;
        // Home acts as Back. Quick setup reopens motor selection only while status is 0, and marks
        // it as opened from the menu; that hides its Back button and skips corner preparation on
        // Continue. Info starts the Info activity with a fixed extra.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.cameras:
                BoxObject.showCamerasSelection(context);
                return true;
            case R.id.quick_setup:
                if (GigapixelObject.gigapixel_status == 0) {
                    GigapixelObject.motor_icon_tapped = true;
                    showMotorSelectDialog();
                }
                return true;
            case R.id.action_info:
                myIntent = new Intent(Gigapixel.this, Info.class);
                myIntent.putExtra("1", "9");
                Gigapixel.this.startActivity(myIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Edits one motor's ease-in, ease-out and speed percentages. Set copies all three into the
     * motor, sends only the speed to its box as GMS, refreshes the settings page and this screen,
     * and saves. Cancel leaves the motor untouched.
     */
    void showMotorSettings(final MotorObject.Motor motor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(motor.getName() + " " + getResources().getString(R.string.motor_settings));
        builder.setIcon(android.R.drawable.ic_menu_manage);
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        final TextView value_in = new TextView(context);
        value_in.setTextSize(20);
        value_in.setGravity(Gravity.CENTER_VERTICAL);
        String text = getResources().getString(R.string.ease_in) + ": " + motor.getGigapixelEaseIn() + "%";
        value_in.setText(text);
        value_in.setPadding(0,40,0,0);
        value_in.setLayoutParams(layoutParams2);
        layout.addView(value_in);

        // A new SeekBar runs 0..100, matching the percentages shown.
        final SeekBar seekbar_in = new SeekBar(context);
        seekbar_in.setProgress(motor.getGigapixelEaseIn());
        seekbar_in.setPadding(70, 30, 70, 50);
        layout.addView(seekbar_in);

        final TextView value_out = new TextView(context);
        value_out.setTextSize(20);
        value_out.setGravity(Gravity.CENTER_VERTICAL);
        String text_out = getResources().getString(R.string.ease_out) + ": " + motor.getGigapixelEaseOut() + "%";
        value_out.setText(text_out);
        value_out.setPadding(0,40,0,0);
        // The same params object is reused for each label. The gravity was already
        // CENTER_HORIZONTAL, so this line changes nothing.
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        value_out.setLayoutParams(layoutParams2);
        layout.addView(value_out);

        final SeekBar seekbar_out = new SeekBar(context);
        seekbar_out.setProgress(motor.getGigapixelEaseOut());
        seekbar_out.setPadding(70, 30, 70, 50);
        layout.addView(seekbar_out);

        seekbar_in.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value_in.setText(getResources().getString(R.string.ease_in) + ": " + Integer.toString(progress) + "%");
                // Keeps ease-in plus ease-out at or below 100. Raising ease-in to 70 while
                // ease-out is 40 pulls ease-out down to 30. That setProgress fires the other
                // listener, whose check (30 > 100 − 70) then fails, so the two do not bounce.
                if (progress > (100 - seekbar_out.getProgress())) {
                    int progress_out = 100 - progress;
                    seekbar_out.setProgress(progress_out);
                    value_out.setText(getResources().getString(R.string.ease_out) + ": " + Integer.toString(progress_out) + "%");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekbar_out.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value_out.setText(getResources().getString(R.string.ease_out) + ": " + Integer.toString(progress) + "%");
                // Same coupling from the ease-out side: ease-out at 80 with ease-in at 30 pulls
                // ease-in down to 20.
                if (progress > (100 - seekbar_in.getProgress())) {
                    int progress_in = 100 - progress;
                    seekbar_in.setProgress(progress_in);
                    value_in.setText(getResources().getString(R.string.ease_in) + ": " + Integer.toString(progress_in) + "%");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //speed
        final TextView value_speed = new TextView(context);
        value_speed.setTextSize(20);
        value_speed.setGravity(Gravity.CENTER_VERTICAL);
        String text_speed = getResources().getString(R.string.move_speed) + ": " + motor.getGigapixelSpeed() + "%";
        value_speed.setText(text_speed);
        value_speed.setPadding(0,40,0,0);
        value_speed.setLayoutParams(layoutParams2);
        layout.addView(value_speed);

        final SeekBar seekbar_speed = new SeekBar(context);
        seekbar_speed.setProgress(motor.getGigapixelSpeed());
        seekbar_speed.setPadding(70, 30, 70, 50);
        layout.addView(seekbar_speed);

        seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Speed has a floor of 10. Lower positions are pushed back to 10, and that
                // setProgress re-enters this listener once with 10.
                if (progress < 10) progress = 10;
                value_speed.setText(getResources().getString(R.string.move_speed) + ": " + Integer.toString(progress) + "%");
                seekbar_speed.setProgress(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        builder.setView(layout);

        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                motor.setGigapixelEaseIn(seekbar_in.getProgress());
                motor.setGigapixelEaseOut(seekbar_out.getProgress());
                motor.setGigapixelSpeed(seekbar_speed.getProgress());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // Only the speed goes to the controller here. The ease values are kept on the
                    // motor and saved to preferences.
                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",GMS,2," + motor.getMotorNumber() + "," + motor.getGigapixelSpeed() + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GigapixelSettingsFragment.updateScreen();
                updateScreen();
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

    /**
     * Captures a corner from the rig. It shows a non-cancelable progress dialog and, on a worker,
     * writes GPO (fields 2, motor number, corner) to each motor looked up by key "1" to size, 300
     * ms apart. Within this method, only the dialog's Cancel button closes it, and that does not
     * stop the worker.
     */
    void setCornerPosition(final int corner) {
        request_positions_gigapixel = true;
        wait_for_finished_gigapixel = false;
        wait_for_position_gigapixel = false;
        wait_for_start_position_gigapixel = false;
        position_ready_count_gigapixel = 0;

        progress = new ProgressDialog(context);
        progress.setTitle(R.string.keyframe_setting);
        progress.setMessage(getResources().getString(R.string.keyframe_wait));
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        progress.show();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor value = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    // Before each write, the request flag is raised again and the three
                    // received-data fields are cleared.
                    request_positions_gigapixel = true;
                    Bluetooth.data_received = "";
                    Bluetooth.data_received_final = "";
                    Bluetooth.data_received_last = "";
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Position Get " + value.getBoxNumber() + "." + value.getMotorNumber());
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(value.getBoxNumber()) + ",GPO,"
                                + "2,"
                                + value.getMotorNumber() + ","
                                + corner + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Lets the user pick a pan motor and a tilt motor, or "-" for none, from spinners listing
     * MOTORS_LIST with "-" at the end. Continue rejects equal choices and motors on different
     * boxes with a toast and reopens. Otherwise it clears every role, assigns the chosen ones and,
     * unless opened from the menu, prepares the corner slots. It runs only while status is 0.
     */
    public static void showMotorSelectDialog() {
        if (GigapixelObject.gigapixel_status == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.motor_selection);
            builder.setCancelable(false);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 12));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(layoutParams);
            layout.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout layout2 = new LinearLayout(context);
            layout2.setOrientation(LinearLayout.VERTICAL);
            layout2.setLayoutParams(layoutParams);
            layout2.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.CENTER_VERTICAL;

            TextView title3 = new TextView(context);
            title3.setText(R.string.motor_selection_pan_tilt);
            title3.setLayoutParams(layoutParams2);
            title3.setTextSize(16);
            title3.setPadding(0, 20, 0, 20);
            layout2.addView(title3);

            List<String> spinnerArray = new ArrayList<String>(MotorObject.MOTORS_LIST.size());
            for (String str : MotorObject.MOTORS_LIST) {
                spinnerArray.add(str);
            }
            // "-" sits at index MOTORS_LIST.size(). The preselection below uses MOTORS_MAP.size()
            // for it, and Continue maps any other index i to MOTORS_MAP key i + 1, so the list
            // order must follow the map's numbering.
            spinnerArray.add("-");

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

            TextView title2 = new TextView(context);
            title2.setText("Pan:");
            title2.setTextSize(16);
            title2.setLayoutParams(layoutParams2);
            title2.setPadding(0, 20, 0, 20);
            layout2.addView(title2);

            final Spinner spinner_pan = new Spinner(context);
            spinner_pan.setAdapter(spinnerArrayAdapter);
            layout2.addView(spinner_pan);

            TextView title4 = new TextView(context);
            title4.setText("Tilt:");
            title4.setTextSize(16);
            title4.setLayoutParams(layoutParams2);
            title4.setPadding(0, 30, 0, 20);
            layout2.addView(title4);

            final Spinner spinner_tilt = new Spinner(context);
            spinner_tilt.setAdapter(spinnerArrayAdapter);
            layout2.addView(spinner_tilt);



            Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, MotorObject.Motor> pair = it.next();
                MotorObject.Motor motor = pair.getValue();
                // Each spinner is preselected from the motor holding that role, using getMotorId()
                // − 1 as the index.
                if (motor.getUseGigapixel() == 1) spinner_pan.setSelection(Integer.parseInt(motor.getMotorId()) - 1);
                if (motor.getUseGigapixel() == 2) spinner_tilt.setSelection(Integer.parseInt(motor.getMotorId()) - 1);
            }
            // An axis without a motor is set to "-", overriding any preselection above.
            if (!GigapixelObject.has_pan) {
                spinner_pan.setSelection(MotorObject.MOTORS_MAP.size());
            }
            if (!GigapixelObject.has_tilt) {
                spinner_tilt.setSelection(MotorObject.MOTORS_MAP.size());
            }


            final CheckBox switchDontShow = new CheckBox(context);
            switchDontShow.setText(R.string.motor_selection_dont_show);
            switchDontShow.setChecked(GigapixelObject.dontShowMotorSelect);
            switchDontShow.setPadding(0, 50, 0, 20);
            layout2.addView(switchDontShow);

            layout.addView(layout2);

            builder.setView(layout);
            // Back is offered only on the start-up path, where it closes the dialog and finishes
            // the activity. From the menu the dialog has Continue only.
            if (!GigapixelObject.motor_icon_tapped) {
                builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        context.finish();
                    }
                });
            }
            builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Equal positions mean the same motor for both axes, or "-" for both. Each
                    // case gets its own toast, and the dialog reopens.
                    if (spinner_pan.getSelectedItemPosition() == spinner_tilt.getSelectedItemPosition()) {

                        if (spinner_pan.getSelectedItem().equals("-") && spinner_tilt.getSelectedItem().equals("-")) {
                            Toast.makeText(context, R.string.motor_selection_need_pan_tilt, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.motor_selection_different_pan_tilt, Toast.LENGTH_LONG).show();
                        }
                        showMotorSelectDialog();

                    } else
                    if (!spinner_pan.getSelectedItem().equals("-") && !spinner_tilt.getSelectedItem().equals("-") &&
                            MotorObject.MOTORS_MAP.get(Integer.toString(spinner_pan.getSelectedItemPosition() + 1)).getBoxNumber() !=
                            MotorObject.MOTORS_MAP.get(Integer.toString(spinner_tilt.getSelectedItemPosition() + 1)).getBoxNumber()) {
                        // Pan and tilt motors must share a box number. Different boxes reopen the
                        // dialog.
                        Toast.makeText(context, R.string.motor_selection_pan_tilt_controller, Toast.LENGTH_LONG).show();
                        showMotorSelectDialog();

                    } else {

                        // Accepted: the skip flag is stored, every motor's role is reset to 0, and
                        // the chosen motors get 1 (pan) or 2 (tilt) along with has_pan, has_tilt
                        // and the static motor fields.
                        GigapixelObject.dontShowMotorSelect = switchDontShow.isChecked();

                        Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, MotorObject.Motor> pair = it.next();
                            MotorObject.Motor motor = pair.getValue();
                            motor.setUseGigapixel(0);
                        }

                        GigapixelObject.has_pan = false;
                        GigapixelObject.has_tilt = false;
                        if (!spinner_pan.getSelectedItem().equals("-")) {
                            MotorObject.MOTORS_MAP.get(Integer.toString(spinner_pan.getSelectedItemPosition() + 1)).setUseGigapixel(1);
                            GigapixelObject.has_pan = true;
                            panMotorObject = MotorObject.MOTORS_MAP.get(Integer.toString(spinner_pan.getSelectedItemPosition() + 1));
                        }
                        if (!spinner_tilt.getSelectedItem().equals("-")) {
                            MotorObject.MOTORS_MAP.get(Integer.toString(spinner_tilt.getSelectedItemPosition() + 1)).setUseGigapixel(2);
                            GigapixelObject.has_tilt = true;
                            tiltMotorObject = MotorObject.MOTORS_MAP.get(Integer.toString(spinner_tilt.getSelectedItemPosition() + 1));
                        }

                        if (!GigapixelObject.motor_icon_tapped) {
 // Outside demo mode, corner preparation mirrors the end of onCreate: two zeroed slots when
 // neither corner is set, otherwise the load or start-new prompt.
 if (!Bluetooth.demo_mode) {
     if (!setUpperLeft && !setLowerRight) {

         setUpperLeft = false;
         setLowerRight = false;
         GigapixelObject.GigapixelPositions_LIST.clear();
         GigapixelObject.setCount(0);
         GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
         GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());

         Iterator<Map.Entry<String, MotorObject.Motor>> it3 = MotorObject.MOTORS_MAP.entrySet().iterator();
         while (it3.hasNext()) {
             Map.Entry<String, MotorObject.Motor> pair = it3.next();
             MotorObject.Motor motor = pair.getValue();
             GigapixelObject.GigapixelPositions_LIST.get(0).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
             GigapixelObject.GigapixelPositions_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
         }

     } else {
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setCancelable(false);
         builder.setTitle(R.string.keyframe_load_previous);
         builder.setMessage(R.string.keyframe_load_previous_restore);

         builder.setNegativeButton(R.string.load_text, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int id) {
                 // Load pushes each stored slot, with the same GUP fields and 200 ms pauses as the
                 // matching onCreate prompt.
                 for (int i = 1; i <= GigapixelObject.GigapixelPositions_LIST.size(); i++) {
                     Iterator<Map.Entry<String, MotorObject.Motor>> it2 = MotorObject.MOTORS_MAP.entrySet().iterator();
                     while (it2.hasNext()) {
                         Map.Entry<String, MotorObject.Motor> pair = it2.next();
                         MotorObject.Motor motor = pair.getValue();
                         int position = GigapixelObject.GigapixelPositions_LIST.get(i - 1).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber()).intValue();
                         try {
                             Thread.sleep(200);
                         } catch (InterruptedException e) {
                             e.printStackTrace();
                         }
                         try {
                             Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",GUP,"
                                     + "3" + ","
                                     + motor.getMotorNumber() + ","
                                     + (i - 1) + ","
                                     + position + ">\r\n");
                             Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }
                 }
             }
         });

         builder.setPositiveButton(R.string.start_new_text, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int id) {
                 setUpperLeft = false;
                 setLowerRight = false;
                 GigapixelObject.GigapixelPositions_LIST.clear();
                 GigapixelObject.setCount(0);
                 GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
                 GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());

                 Iterator<Map.Entry<String, MotorObject.Motor>> it4 = MotorObject.MOTORS_MAP.entrySet().iterator();
                 while (it4.hasNext()) {
                     Map.Entry<String, MotorObject.Motor> pair = it4.next();
                     MotorObject.Motor motor = pair.getValue();
                     GigapixelObject.GigapixelPositions_LIST.get(0).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                     GigapixelObject.GigapixelPositions_LIST.get(1).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), 0.0);
                 }
                 // Saved before the time stamps are reset; the updateScreen call three lines later
                 // saves again with them reset.
                 saveSharedPrefs();
                 GigapixelObject.time_stamp = "00000000";
                 BoxObject.time_stamp_gigapixel = "00000000";
                 updateScreen();
             }
         });

         AlertDialog dialog2 = builder.create();
         dialog2.show();
     }
     // Runs right after the prompt opens, before the user has chosen.
     saveSharedPrefs();
 } else {
     {
         // Demo mode skips the controller. Two slots get fixed sample positions for keys "1.1" to
         // "1.4", and both corners count as set, so the grid can be computed without hardware.
         GigapixelObject.GigapixelPositions_LIST.clear();
         GigapixelObject.setCount(0);
         GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
         GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
         setUpperLeft = true;
         setLowerRight = true;
         GigapixelObject.GigapixelPositions_LIST.get(0).positions.put("1.1", 0.0);
         GigapixelObject.GigapixelPositions_LIST.get(0).positions.put("1.2", 700.0);
         GigapixelObject.GigapixelPositions_LIST.get(0).positions.put("1.3", 0.0);
         GigapixelObject.GigapixelPositions_LIST.get(0).positions.put("1.4", 800.0);
         GigapixelObject.GigapixelPositions_LIST.get(1).positions.put("1.1", 1800.0);
         GigapixelObject.GigapixelPositions_LIST.get(1).positions.put("1.2", 300.0);
         GigapixelObject.GigapixelPositions_LIST.get(1).positions.put("1.3", 1500.0);
         GigapixelObject.GigapixelPositions_LIST.get(1).positions.put("1.4", 200.0);
     }
 }
                        }

                        updateScreen();

                        // The menu flag is cleared only on an accepted Continue. A rejected choice
                        // reopens the dialog with the flag unchanged.
                        GigapixelObject.motor_icon_tapped = false;

                        // Without a pan axis the grid becomes a single column; without tilt, a
                        // single row.
                        if (!GigapixelObject.has_pan) GigapixelObject.num_columns = 1;
                        if (!GigapixelObject.has_tilt) GigapixelObject.num_rows = 1;
                    }
                    // Runs after every Continue, including rejected ones that reopen the dialog.
                    saveSharedPrefs();
                }

            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * While status is 0, writes MGP (field 1, motor number) to each switched-on motor with a role,
     * 300 ms apart. Before each write it clears data_received, raises wait_for_position_gigapixel,
     * lowers the other flags and zeroes position_ready_count_gigapixel.
     */
    public static void getCurrentPositionsAllMotors() {
        if (GigapixelObject.gigapixel_status == 0) {
            Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, MotorObject.Motor> pair = it.next();
                MotorObject.Motor motor = pair.getValue();
                if (motor.getState() && motor.getUseGigapixel() > 0) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Bluetooth.data_received = "";
                    wait_for_position_gigapixel = true;
                    request_positions_gigapixel = false;
                    wait_for_finished_gigapixel = false;
                    wait_for_start_position_gigapixel = false;
                    position_ready_count_gigapixel = 0;
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",MGP,"
                                + "1,"
                                + motor.getMotorNumber() + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Saves first, so every redraw also persists state. The recalculations run before the views
     * are set.
     */
    public static void updateScreen() {
        try {
            saveSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Matrix size is derived from the corners only when both are set and the size was not
        // entered by hand. Max motor time is recomputed only once two slots are counted.
        if (!GigapixelObject.set_manually && setUpperLeft && setLowerRight) {
            GigapixelSettingsFragment.calculateMatrixSize();
        }
        if (GigapixelObject.getCount() == 2) {
            GigapixelSettingsFragment.getMaxMotorTime();
        }
        try {
            // The settings page is refreshed only while it is the page showing. An exception there
            // is printed, and the redraw continues.
            if (viewpager.getCurrentItem() == 0) {
                GigapixelSettingsFragment.updateScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GigapixelSettingsFragment.calculatePanSpeedAndInterval();
        GigapixelSettingsFragment.calculateRecordingTime();
        // Pan and tilt controls appear only for axes that have a motor.
        if (!GigapixelObject.has_pan) panContainer.setVisibility(View.GONE);
        else panContainer.setVisibility(View.VISIBLE);
        if (!GigapixelObject.has_tilt) tiltContainer.setVisibility(View.GONE);
        else tiltContainer.setVisibility(View.VISIBLE);
        if (setUpperLeft) upperLeftCheck.setVisibility(View.VISIBLE);
        else upperLeftCheck.setVisibility(View.INVISIBLE);
        if (setLowerRight) lowerRightCheck.setVisibility(View.VISIBLE);
        else lowerRightCheck.setVisibility(View.INVISIBLE);
        if (setUpperLeft && setLowerRight) moveToIndexImage.setColorFilter(Color.parseColor("#FF1E90FF"));
        else moveToIndexImage.setColorFilter(Color.parseColor("#FF6A6A6A"));
        MotorObject.checkMotorsCalibrationStatus(context);

        // "Start" with no slot counted, "End" with one, "-" otherwise; addKeyframe allows two
        // slots at most.
        if(GigapixelObject.getCount() == 0) {
            position_description.setText("Start");
        }
        else if (GigapixelObject.getCount() == 1) {
            position_description.setText("End");
        }
        else position_description.setText("-");


        // Status 0 shows the setup controls. Any other status swaps them for the progress panel,
        // and status 3 also hides go-to-frame.
        if (GigapixelObject.gigapixel_status == 0) {
            controlsContainer.setVisibility(View.VISIBLE);
            progress_container.setVisibility(View.GONE);
            info.setVisibility(View.VISIBLE);
            info2.setVisibility(View.VISIBLE);
        } else {
            controlsContainer.setVisibility(View.GONE);
            progress_container.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            info2.setVisibility(View.GONE);
            if (GigapixelObject.gigapixel_status == 3) goToFrame.setVisibility(View.GONE);
            else goToFrame.setVisibility(View.VISIBLE);


            if (GigapixelObject.delay_active) {
                scheduled_start_text.setVisibility(View.VISIBLE);
                // For a scheduled start, millis_start and the clock are compared in seconds. With
                // a 10-minute delay and 300 s left, progress = 100 − 300/600·100 = 50. The donut
                // is capped at 100 once the start time has passed.
                int progress = (int) (100.0 - (GigapixelObject.millis_start - (System.currentTimeMillis() / 1000)) / (GigapixelObject.delay_minutes * 60) * 100.0);
                if (progress < 100) {
                    donut_progress.setDonut_progress(Integer.toString(progress));
                } else {
                    donut_progress.setDonut_progress("100");
                }
                progress_pictures.setText("");
                progress_pictures_rem.setText("");
                // Minutes left are truncated, so 299 s shows 4.
                progress_rec_rem.setText((int) ((GigapixelObject.millis_start - (System.currentTimeMillis() / 1000)) / 60.0) + " / " + GigapixelObject.delay_minutes + " minutes\nremaining");
            } else {
                scheduled_start_text.setVisibility(View.GONE);
                // Integer percent of pictures taken: 50 of 200 gives 25. At or beyond num_frames
                // the donut shows 100.
                if ((GigapixelObject.frame_count_variable * 100) / GigapixelObject.num_frames < 100) {
                    int progress = (GigapixelObject.frame_count_variable * 100) / GigapixelObject.num_frames;
                    donut_progress.setDonut_progress(Integer.toString(progress));
                } else {
                    donut_progress.setDonut_progress("100");
                }

                progress_pictures.setText("Pictures\n" + GigapixelObject.frame_count_variable + " / " + GigapixelObject.num_frames);
                progress_pictures_rem.setText((GigapixelObject.num_frames - GigapixelObject.frame_count_variable) + " Pictures\nremaining");
                // Remaining minutes are pictures left × t_interval / 10 / 60, so 150 left at 13
                // gives 3.25, shown as 3. The (int) cast applies to t_recording before the
                // division by 60, so 390 shows 6.
                progress_rec_rem.setText((int) ((GigapixelObject.num_frames - GigapixelObject.frame_count_variable) * GigapixelObject.t_interval / 10.0 / 60.0) + " / " + (int) GigapixelObject.t_recording / 60 + " minutes\nremaining");
            }
        }
    }

    /**
     * Fills the newest slot from the rig. A progress dialog with a Cancel button is shown, and a
     * worker writes GPO (fields 3, motor number, slot) to every motor in MOTORS_MAP, 300 ms apart.
     * Cancel removes the newest slot, lowers the count and stops the worker before its next write.
     * For example, canceling during the third motor's pause leaves two commands sent.
     */
    public static void getMotorPositions() {
        final int keyframeIndex = GigapixelObject.getCount()-1;
        // Atomic because the Cancel button runs on the UI thread while the worker reads the flag.
        final AtomicBoolean canceled = new AtomicBoolean(false);

        progress = new ProgressDialog(context);
        progress.setTitle("Loading...");
        progress.setMessage("Adding Position");
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                canceled.set(true);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // Removes the entry at getCount() − 1 as it stands at the press. A failure is
                    // printed, and the dialog still closes.
                    GigapixelObject.GigapixelPositions_LIST.remove(GigapixelObject.getCount() - 1);
                    GigapixelObject.setCount(GigapixelObject.getCount() - 1);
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
                Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, MotorObject.Motor> pair = it.next();
                    MotorObject.Motor motor = pair.getValue();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Checked after each pause, so a cancel takes effect before the next write
                    // rather than mid-write.
                    if (canceled.get()) {
                        break;
                    }
                    Bluetooth.data_received = "";
                    request_positions_gigapixel = true;
                    try {
                        // The slot index sent is getCount() - 1 as the dialog opened, so the new
                        // entry must already be counted then.
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + ",GPO,"
                                + "3,"
                                + motor.getMotorNumber() + ","
                                + Integer.toString(keyframeIndex) + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /******************************************************************************************************************/
    /****************************************************************************************************************
     * SHARED PREFERENCES
     ***************************************************************************************************************/
    /******************************************************************************************************************/
    public static void saveSharedPrefs() {
        // Persists everything loadSharedPrefs reads. Pan and tilt are first written as "_", so a
        // role held by no switched-on motor is cleared. Per-motor keys start with "<box
        // MAC>_<motor>_", and only switched-on motors are written.
        try {
            editor.putString("gigapixel_pan", "_");
            editor.putString("gigapixel_tilt", "_");
            Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, MotorObject.Motor> pair = it.next();
                MotorObject.Motor motor = pair.getValue();
                if (motor.getState()) {
                    editor.putInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_gigapixel_rampin", motor.getGigapixelEaseIn());
                    editor.putInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_gigapixel_rampout", motor.getGigapixelEaseOut());
                    editor.putInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_gigapixel_speed", motor.getGigapixelSpeed());
                    for (int i = 0; i < GigapixelObject.getCount(); i++) {
                        try {
                            // Positions are stored as strings under …_gigapixel_pos_1, _pos_2 and
                            // so on (slot + 1). A slot lacking the motor's key fails to unbox, and
                            // that error is caught and printed, leaving the stored key as it was.
                            editor.putString(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_gigapixel_pos_" + (i + 1), Double.toString(GigapixelObject.GigapixelPositions_LIST.get(i).positions.get(motor.getBoxNumber() + "." + motor.getMotorNumber())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (motor.getUseGigapixel() == 1) editor.putString("gigapixel_pan", motor.getBoxMac() + "_" + motor.getMotorNumber());
                    if (motor.getUseGigapixel() == 2) editor.putString("gigapixel_tilt", motor.getBoxMac() + "_" + motor.getMotorNumber());
                }
            }
            // The number of slots saved; loadSharedPrefs recreates that many empty slots.
            editor.putInt("gigapixel_num_positions", GigapixelObject.getCount());
            editor.putInt("gigapixel_focus", GigapixelObject.t_focus);
            editor.putInt("gigapixel_shutter", GigapixelObject.t_shutter);
            editor.putInt("gigapixel_delay", GigapixelObject.t_delay);
            editor.putInt("gigapixel_static", GigapixelObject.t_static);
            editor.putInt("gigapixel_interval", GigapixelObject.t_interval);
            editor.putString("gigapixel_recording", Double.toString(GigapixelObject.t_recording));
            editor.putInt("gigapixel_pictures", GigapixelObject.num_frames);
            editor.putInt("gigapixel_columns", GigapixelObject.num_columns);
            editor.putInt("gigapixel_rows", GigapixelObject.num_rows);
            editor.putInt("gigapixel_traversal", GigapixelObject.traversal_type);
            editor.putInt("gigapixel_focal_lenght", GigapixelObject.focal_lenght);
            editor.putInt("gigapixel_sensor_size", GigapixelObject.sensor_size);
            editor.putInt("gigapixel_overlap", GigapixelObject.overlap);
            editor.putBoolean("gigapixel_orientation", GigapixelObject.orientation);
            editor.putInt("gigapixel_shutter_speed", GigapixelObject.shutter_speed);
            editor.putInt("gigapixel_max_speed", GigapixelObject.max_speed);
            editor.putBoolean("gigapixel_manually", GigapixelObject.set_manually);
            editor.putBoolean("gigapixel_set_upper", setUpperLeft);
            editor.putBoolean("gigapixel_set_lower", setLowerRight);
            editor.putString("gigapixel_timestamp", GigapixelObject.time_stamp);
            editor.putInt("gigapixel_record_delay", GigapixelObject.delay_minutes);
            editor.putBoolean("gigapixel_delay_active", GigapixelObject.delay_active);
            editor.putString("gigapixel_seconds_start", Double.toString(GigapixelObject.millis_start));
            editor.putString("gigapixel_seconds_end", Double.toString(GigapixelObject.millis_end));
            editor.putString("gigapixel_seconds_pause", Double.toString(GigapixelObject.millis_pause));
            editor.putString("gigapixel_seconds_pause_delta", Double.toString(GigapixelObject.millis_delta_pause));
            editor.putBoolean("gigapixel_motordialog", GigapixelObject.dontShowMotorSelect);
            editor.putBoolean("gigapixel_secret_mode", GigapixelObject.gigapixel_secret_mode_status);

            // commit writes synchronously on the calling thread, so every caller, the UI thread
            // included, waits for the file write.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slots and per-motor settings are restored only when no slot is counted yet, so slots already
     * in memory are kept. The defaults are ease-in and ease-out 30, speed 25 and position 0. Roles
     * and the global settings below are reloaded on every call.
     */
    public static void loadSharedPrefs() {
        if (GigapixelObject.getCount() == 0) {
            int size = sharedPref.getInt("gigapixel_num_positions", 0);
            for (int i = 0; i < size; i++) {
                GigapixelObject.GigapixelPositions_LIST.add(new GigapixelObject());
            }
            Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, MotorObject.Motor> pair = it.next();
                MotorObject.Motor motor = pair.getValue();
                if (motor.getState()) {
                    motor.setGigapixelEaseIn(sharedPref.getInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_gigapixel_rampin", 30));
                    motor.setGigapixelEaseOut(sharedPref.getInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_gigapixel_rampout", 30));
                    motor.setGigapixelSpeed(sharedPref.getInt(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_gigapixel_speed", 25));
                    for (int i = 0; i < GigapixelObject.getCount(); i++) {
                        try {
                            // Each position is parsed back from its string. A value that does not
                            // parse is printed, and that motor has no entry in that slot.
                            GigapixelObject.GigapixelPositions_LIST.get(i).positions.put(motor.getBoxNumber() + "." + motor.getMotorNumber(), Double.valueOf(sharedPref.getString(motor.getBoxMac() + "_" + motor.getMotorNumber() + "_gigapixel_pos_" + (i + 1), "0")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Roles are stored as "<box MAC>_<motor>" and split at the first underscore. The motor
        // whose MAC and number both match gets role 1 or 2. This method sets has_pan and has_tilt
        // only to true and clears no other motor's role.
        String pan = sharedPref.getString("gigapixel_pan", "_");
        String pan_b = pan.substring(0, pan.indexOf("_"));
        String pan_m = pan.substring(pan.indexOf("_") + 1, pan.length());
        String tilt = sharedPref.getString("gigapixel_tilt", "_");
        String tilt_b = tilt.substring(0, tilt.indexOf("_"));
        String tilt_m = tilt.substring(tilt.indexOf("_") + 1, tilt.length());
        Iterator<Map.Entry<String, MotorObject.Motor>> it = MotorObject.MOTORS_MAP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MotorObject.Motor> pair = it.next();
            MotorObject.Motor motor = pair.getValue();
            if (motor.getBoxMac().equals(pan_b) && motor.getMotorNumber().equals(pan_m)) {
                motor.setUseGigapixel(1);
                panMotorObject = motor;
                GigapixelObject.has_pan = true;
            }
            if (motor.getBoxMac().equals(tilt_b) && motor.getMotorNumber().equals(tilt_m)) {
                motor.setUseGigapixel(2);
                tiltMotorObject = motor;
                GigapixelObject.has_tilt = true;
            }
        }
        // Timing and grid settings with their defaults, for example 200 pictures over 20 columns
        // and 10 rows.
        GigapixelObject.t_focus = sharedPref.getInt("gigapixel_focus", 0);
        GigapixelObject.t_shutter = sharedPref.getInt("gigapixel_shutter", 3);
        GigapixelObject.t_delay = sharedPref.getInt("gigapixel_delay", 5);
        GigapixelObject.t_static = sharedPref.getInt("gigapixel_static", 5);
        GigapixelObject.t_interval = sharedPref.getInt("gigapixel_interval", 13);
        GigapixelObject.t_recording = Double.valueOf(sharedPref.getString("gigapixel_recording", "390"));
        GigapixelObject.num_frames = sharedPref.getInt("gigapixel_pictures", 200);
        GigapixelObject.num_columns = sharedPref.getInt("gigapixel_columns", 20);
        GigapixelObject.num_rows = sharedPref.getInt("gigapixel_rows", 10);
        GigapixelObject.traversal_type = sharedPref.getInt("gigapixel_traversal", 0);
        GigapixelObject.set_manually = sharedPref.getBoolean("gigapixel_manually", false);
        setUpperLeft = sharedPref.getBoolean("gigapixel_set_upper", false);
        setLowerRight = sharedPref.getBoolean("gigapixel_set_lower", false);
        GigapixelObject.focal_lenght = sharedPref.getInt("gigapixel_focal_lenght", 200);
        GigapixelObject.shutter_speed = sharedPref.getInt("gigapixel_shutter_speed", 10);
        GigapixelObject.max_speed = sharedPref.getInt("gigapixel_max_speed", 20);
        GigapixelObject.sensor_size = sharedPref.getInt("gigapixel_sensor_size", 0);
        // A saved sensor index past the end of SensorClass.SENSOR_MAP falls back to 0.
        if (GigapixelObject.sensor_size >= SensorClass.SENSOR_MAP.size()) GigapixelObject.sensor_size = 0;
        GigapixelObject.overlap = sharedPref.getInt("gigapixel_overlap", 30);
        GigapixelObject.orientation = sharedPref.getBoolean("gigapixel_orientation", true);
        GigapixelObject.time_stamp = sharedPref.getString("gigapixel_timestamp", "00000000");
        GigapixelObject.delay_minutes = sharedPref.getInt("gigapixel_record_delay", 0);
        GigapixelObject.delay_active = sharedPref.getBoolean("gigapixel_delay_active", false);
        GigapixelObject.millis_start = Double.valueOf(sharedPref.getString("gigapixel_seconds_start", "0"));
        GigapixelObject.millis_end = Double.valueOf(sharedPref.getString("gigapixel_seconds_end", "0"));
        GigapixelObject.millis_pause = Double.valueOf(sharedPref.getString("gigapixel_seconds_pause", "0"));
        GigapixelObject.millis_delta_pause = Double.valueOf(sharedPref.getString("gigapixel_seconds_pause_delta", "0"));
        GigapixelObject.dontShowMotorSelect = sharedPref.getBoolean("gigapixel_motordialog", false);
        // Max motor time is recomputed from the values just loaded.
        GigapixelSettingsFragment.getMaxMotorTime();
    }

    /**
     * Maps a 1-based row and column to a 0-based frame index. The grid is walked row by row, left
     * to right on odd rows and right to left on even rows. With 20 columns: row 1 column 1 gives
     * 0, row 1 column 20 gives 19, row 2 column 20 gives 20, row 2 column 1 gives 39, and row 3
     * column 1 gives 40.
     */
    public static int intervalFromRowColumn(final int row, final int column) {
        if(row % 2 == 0) {
            return ((row - 1) * GigapixelObject.num_columns) + (GigapixelObject.num_columns - column);
        }
        else {
            return ((row - 1) * GigapixelObject.num_columns) + column - 1;
        }
    }





    /*
     *
     *
     * ACTIVITY LIFECYCLE
     *
     *
     */
    @Override
    protected void onResume() {
        super.onResume();
        activity_active = true;
        // In demo mode, an empty motor map is refilled with the demo controller before anything
        // reads it.
        if (Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()) Utils.addDemoController();
        // The timer restarts when status is 3, or when status is 1 with a scheduled start pending.
        // onPause stops it again.
        if (GigapixelObject.gigapixel_status == 3 || (GigapixelObject.gigapixel_status == 1 && GigapixelObject.delay_active)) {
            GigapixelObject.startTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves this screen's state and the home screen's mode status, then stops the timer and
        // marks the screen inactive.
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        GigapixelObject.stopTimer();
        activity_active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Records the pause moment in seconds since the epoch, the unit updateScreen uses for
        // millis_start, before the final save, so it is persisted as gigapixel_seconds_pause.
        GigapixelObject.millis_pause = System.currentTimeMillis() / 1000;
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        GigapixelObject.stopTimer();
    }

}
