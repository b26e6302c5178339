/*
 * Drives a screen that lets the user set up and run up to two camera trigger channels on each
 * connected box. The settings live in the shared Box objects of BOX_MAP, and each change is sent
 * to the hardware as a text command written through the Bluetooth characteristic mDataMDLP.
 * onCreate restores saved settings, resets idle counters, binds the static view fields and calls
 * updateScreen, which tears down and rebuilds one column per box and channel on every call. The
 * listeners edit Box fields first, then write commands spaced by Thread.sleep, then (in most
 * cases) call saveSharedPrefs and updateScreen so stored values and views agree. Long presses on
 * plus or minus hand repeated stepping to RptUpdater, which calls increment or decrement every
 * REP_DELAY ms until a touch-up clears the shared flag.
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
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvizo.pinemotion.BoxObject.Box;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import static com.zalvizo.pinemotion.Bluetooth.mDataMDLP;
import static com.zalvizo.pinemotion.Bluetooth.writeCharacteristic;
import static com.zalvizo.pinemotion.BoxObject.BOX_MAP;
import static com.zalvizo.pinemotion.BoxObject.start1sTimer;
import static com.zalvizo.pinemotion.MotorObject.MOTORS_MAP;

/**
 * All screen state and the builder methods are static, so updateScreen and updateCounter can be
 * called without an instance. They depend on the static view fields assigned in onCreate, and
 * those fields point at the views of the most recently created instance. Settings are kept as
 * integer tenths of a second, and view ids pack the box, channel and setting into decimal digits
 * so that callbacks can find which value they belong to.
 */
public class Intervalometer extends Activity {

    final static private String TAG = Intervalometer.class.getSimpleName();

    /**
     * These layout and text views are looked up once in onCreate and then read by the static
     * updateScreen and updateCounter. Calling either method before onCreate has run leaves them
     * null.
     */
    public static HorizontalScrollView camsScroll;
    public static LinearLayout camsContainer;
    public static LinearLayout startSelection;
    public static LinearLayout stopSelection;
    public static LinearLayout showTimeDiagram;
    public static LinearLayout pictures;
    public static LinearLayout counter;
    public static LinearLayout ramping;
    public static LinearLayout status;
    public static ScrollView mainScroll;

    // Handler for delayed execution of a postDelayed
    public static Handler mHandler;

    // Progress dialog
    public static ProgressDialog progress;

    // Preferences
    private static SharedPreferences sharedPref;
    /**
     * A single editor created in onCreate and reused by every saveSharedPrefs call. Each save puts
     * all keys for all boxes and then commits them together.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Milliseconds between auto-repeat steps while plus or minus is held down. 50 ms gives twenty
     * increment or decrement calls per second.
     */
    private static final int REP_DELAY = 50;
    /**
     * Created on the UI thread in onCreate, so every RptUpdater it runs executes on that thread
     * and can safely set the text of the value field.
     */
    private static Handler repeatUpdateHandler;
    /**
     * Set by a long press on plus or minus and cleared on touch-up or cancel. RptUpdater keeps
     * rescheduling itself only while one of these two flags is true, and it checks increment
     * before decrement.
     */
    private static boolean mAutoIncrement = false;
    private static boolean mAutoDecrement = false;

    /**
     * Number field of the settings dialog that was opened most recently. The dialog listeners,
     * increment and decrement all write their formatted result here, so a dialog must have
     * assigned it before any RptUpdater runs.
     */
    private static EditText value;

    /**
     * Header button icon and label. updateScreen switches them between the chart and values
     * states, so they always name the view the next tap will show.
     */
    public static ImageView diagramIcon;
    public static TextView diagramText;

    /**
     * Header labels for the four timing rows. In diagram mode they are recoloured to match the bar
     * segment colours set at the chart data set, which makes them act as the chart legend.
     */
    public static TextView text_delay;
    public static TextView text_focus;
    public static TextView text_shutter;
    public static TextView text_interval;

    /**
     * True from onCreate or onResume until onPause, so other code can tell whether this screen is
     * in the foreground.
     */
    public static boolean activity_active;

    /**
     * Last created instance, kept static so the static view builders can inflate views, build
     * dialogs and resolve colours.
     */
    public static Activity context;

    /**
     * Toggled by the header button. updateScreen uses it to pick between the editable value rows
     * and one stacked bar chart per channel.
     */
    public static boolean time_diagram_visable = false;
    public static boolean exposure_ramping_selected = false;

    /**
     * Restores settings before anything is drawn, because loadSharedPrefs fills the Box fields
     * that updateScreen renders. The static views must also be bound before the listeners and the
     * first updateScreen run. The order is: prefs, counter resets, view lookup, listeners, then
     * activity_active and the first build.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intervalometer_screen);

        Utils.sendAnalyticsEvent(this, "ActivityCreated", "Intervalometer");

        // Keep the screen on
        Intervalometer.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Init Handler
        mHandler = new Handler();
        repeatUpdateHandler = new Handler();

        // Set title
        getActionBar().setTitle("Intervalometer");

        // Show back button in app bar
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Save the context of the activity
        context = this;

        // Init shared preferences
        sharedPref = getSharedPreferences("IntervalometerData", Context.MODE_PRIVATE);
        // The editor is made once here. saveSharedPrefs fails if it is called before this line has
        // run in some instance.
        editor = sharedPref.edit();

        // Load values
        loadSharedPrefs();

        // Starts BoxObject's one-second cycle on every creation, whether or not any channel is
        // currently running.
        BoxObject.start1sTimer();
        // Only channels whose status is 0 get their counter reset, locally and on the box. A
        // running channel keeps its count. Each reset first waits 300 ms on the UI thread, so two
        // boxes with all four channels idle hold up creation for about 1.2 s.
        for (Entry<String, Box> boxEntry : BOX_MAP.entrySet()) {
            Box tmpBox = boxEntry.getValue();

            for (int i = 0; i < 2; i++) {
                if (tmpBox.intervalometer_status[i] == 0) {
                    tmpBox.intervalometer_pictures_count[i] = 0;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Command carries the box id and the 1-based channel (i + 1). The local
                        // counter is already zeroed, so the screen shows 0 even when the write
                        // throws and is only logged.
                        mDataMDLP.setValue("<" + tmpBox.getId() + ",IRC,2," + (i + 1) + ">\r\n");
                        writeCharacteristic(mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Keeps the soft keyboard closed on entry. The settings dialogs open it only when their
        // EditText gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mainScroll = (ScrollView)findViewById(R.id.main_scroll);
        camsScroll = (HorizontalScrollView)findViewById(R.id.intervalometer_horizontal_scroll);
        camsContainer = (LinearLayout)findViewById(R.id.intervalometer_cam_container);
        startSelection = (LinearLayout)findViewById(R.id.intervalometer_start_all);
        stopSelection = (LinearLayout)findViewById(R.id.intervalometer_stop_all);
        showTimeDiagram = (LinearLayout)findViewById(R.id.intervalometer_diagram);
        diagramIcon = (ImageView) findViewById(R.id.intervalometer_diagram_icon);
        diagramText = (TextView)findViewById(R.id.intervalometer_diagram_text);
        pictures = (LinearLayout)findViewById(R.id.intervalometer_pictures);
        counter = (LinearLayout)findViewById(R.id.intervalometer_counter);
        ramping = (LinearLayout)findViewById(R.id.intervalometer_ramping);
        status = (LinearLayout)findViewById(R.id.intervalometer_status);
        text_delay = (TextView)findViewById(R.id.intervalometer_text_delay);
        text_focus = (TextView)findViewById(R.id.intervalometer_text_focus);
        text_shutter = (TextView)findViewById(R.id.intervalometer_text_shutter);
        text_interval = (TextView)findViewById(R.id.intervalometer_text_interval);

        // Starts every checked channel on every box. It first updates local state for all of them,
        // then sends one shared command, so the screen and the start times agree even though only
        // one write goes out.
        startSelection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check if at least one camera is selected
                boolean success = false;

                for (Entry<String, Box> boxEntry : BOX_MAP.entrySet()) {
                    Box tmpBox = boxEntry.getValue();

                    for (int i = 0; i < 2; i++) {
                        if (tmpBox.intervalometer_selection_status[i]) {
                            // Marks the channel running and restarts both ramps from the current
                            // shutter and interval values. This matches what the per-channel play
                            // button does when ramping is on.
                            tmpBox.intervalometer_status[i] = 1;
                            tmpBox.intervalometer_exposure_ramp_count[i] = 0;
                            tmpBox.intervalometer_exposure_ramp_from[i] = tmpBox.intervalometer_shutter[i];
                            tmpBox.intervalometer_interval_ramp_count[i] = 0;
                            tmpBox.intervalometer_interval_ramp_from[i] = tmpBox.intervalometer_interval[i];
                            // Start time is in whole seconds, because the long division by 1000
                            // happens before the value is widened into the double array.
                            // Box.intervalometer_millis_start is indexed only by channel, so every
                            // box with the same channel index writes the same slot.
                            Box.intervalometer_millis_start[i] = System.currentTimeMillis() / 1000;
                            Box.intervalometer_pictures_start[i] = tmpBox.intervalometer_pictures_count[i];

                            // Mark success
                            success = true;
                        }
                    }
                }

                // Nothing is sent unless at least one channel is checked. With no selection the
                // user only gets a toast.
                if (success) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Start all
                    try {
                        // One command addressed with id 0 goes out, however many channels were
                        // marked above. The per-channel selection reached the boxes earlier
                        // through the INP commands sent by the checkboxes.
                        mDataMDLP.setValue("<0,IST,2,0,1>\r\n");
                        writeCharacteristic(mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Rebuilds every column so the play icons turn into stop icons for the
                    // channels just started.
                    updateScreen();
                } else {
                    Toast.makeText(Intervalometer.this, "Select some Cameras", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Stops every checked channel. Unlike the per-channel stop button, it only clears status:
        // it does not bump the picture counter or record a stop time.
        stopSelection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check if at least one camera is selected
                boolean success = false;

                for (Entry<String, Box> boxEntry : BOX_MAP.entrySet()) {
                    Box tmpBox = boxEntry.getValue();

                    for (int i = 0; i < 2; i++) {
                        if (tmpBox.intervalometer_selection_status[i]) {
                            tmpBox.intervalometer_status[i] = 0;

                            // Mark success
                            success = true;
                        }
                    }
                }

                if (success) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Stop all
                    try {
                        // Same single id-0 form as the start command, with a trailing 0 instead of
                        // 1.
                        mDataMDLP.setValue("<0,IST,2,0,0>\r\n");
                        writeCharacteristic(mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateScreen();
                } else {
                    Toast.makeText(Intervalometer.this, "Select some Cameras", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Flips between value rows and bar charts. The rebuild in updateScreen does all the visual
        // work, because every column is recreated from the flag.
        showTimeDiagram.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(time_diagram_visable) {
                    time_diagram_visable = false;
                } else {
                    time_diagram_visable = true;
                }
                updateScreen();
            }
        });

        // Set before the first build so code that checks activity_active while updateScreen runs
        // already sees the screen as active.
        activity_active = true;
        updateScreen();
    }

    /**
     * Writes every box's two channels under keys of the form boxId_channel_name, for example
     * 2_1_intervalometer_shutter for box 2, channel 1. It relies on editor from onCreate. The
     * start time and start count come from the channel-indexed static Box arrays, so every box
     * stores the same values under its own keys.
     */
    public static void saveSharedPrefs() {
        for (Entry<String, Box> boxEntry : BOX_MAP.entrySet()) {
            Box tmpBox = boxEntry.getValue();

            for (int i = 0; i < 2; i++) {
                editor.putInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_delay", tmpBox.intervalometer_delay[i]);
                editor.putInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_focus", tmpBox.intervalometer_focus[i]);
                editor.putInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_shutter", tmpBox.intervalometer_shutter[i]);
                editor.putInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_interval", tmpBox.intervalometer_interval[i]);
                editor.putInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_pictures", tmpBox.intervalometer_pictures[i]);
                editor.putInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_counter",tmpBox.intervalometer_pictures_count[i]);
                // SharedPreferences has no double putter, so the start second is stored as a
                // string and parsed back with Double.parseDouble in loadSharedPrefs.
                editor.putString(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_second_start", Double.toString(Box.intervalometer_millis_start[i]));
                editor.putInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_pictures_start", Box.intervalometer_pictures_start[i]);
            }
        }
        // commit writes synchronously and returns only when the values are stored, so a save from
        // onPause is complete before the screen goes away.
        editor.commit();
    }

    /**
     * Fills each box's channel settings from the keys written by saveSharedPrefs, using defaults
     * for missing keys. It needs sharedPref from onCreate. The static start second and start count
     * are channel-indexed, so when several boxes are loaded the last box visited leaves its values
     * in those slots.
     */
    public static void loadSharedPrefs() {
        for (Entry<String, Box> boxEntry : BOX_MAP.entrySet()) {
            Box tmpBox = boxEntry.getValue();

            for (int i = 0; i < 2; i++) {
                tmpBox.intervalometer_delay[i] = sharedPref.getInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_delay", 0);
                tmpBox.intervalometer_focus[i] = sharedPref.getInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_focus", 0);
                // Defaults are in tenths of a second: shutter 5 shows as 0.5 s and interval 30 as
                // 3.0 s. Pictures default to 500, and a stored 0 elsewhere means infinite.
                tmpBox.intervalometer_shutter[i] = sharedPref.getInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_shutter", 5);
                tmpBox.intervalometer_interval[i] = sharedPref.getInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_interval", 30);
                tmpBox.intervalometer_pictures[i] = sharedPref.getInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_pictures", 500);
                tmpBox.intervalometer_pictures_count[i] = sharedPref.getInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_counter", 0);
                // The default string "0" parses to 0.0, so a channel that was never started reads
                // as starting at the epoch.
                Box.intervalometer_millis_start[i] = Double.parseDouble(sharedPref.getString(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_second_start", "0"));
                Box.intervalometer_pictures_start[i] = sharedPref.getInt(tmpBox.getId() + "_" + Integer.toString(i + 1) + "_intervalometer_pictures_start", 0);

                // Reset ramping start and target to the current values
                tmpBox.intervalometer_interval_ramp_from[i] = tmpBox.intervalometer_interval_ramp_to[i] = tmpBox.intervalometer_interval[i];
                tmpBox.intervalometer_exposure_ramp_from[i] = tmpBox.intervalometer_exposure_ramp_to[i] = tmpBox.intervalometer_shutter[i];
            }
        }
    }

    /**
     * Refreshes only the counter numbers without rebuilding the screen, by finding each counter
     * view through its encoded id. It expects BOX_MAP keys to be "1" to size. Any failure for a
     * box or channel is logged and the loop carries on.
     */
    public static void updateCounter() {
        for (int i = 1; i <= BOX_MAP.size(); i++) {
            Box box = BOX_MAP.get(Integer.toString(i));
            for (int k = 0; k < 2; k++) {
                try {
                    // Counter ids are boxId*100 + channel*10 + 5, so box 3, channel 2 looks for
                    // 325. The digit 5 keeps these ids apart from the settings views, which end in
                    // 1 to 4.
                    TextView counterView = (TextView) camsContainer.findViewById(Integer.parseInt(box.getId())*100+(k+1)*10+5);
                    // The lookup returns null when the column was built in diagram mode or the
                    // channel is in use by another mode, since no counter view was added then.
                    if (counterView != null) {
                        counterView.setText(Integer.toString(box.intervalometer_pictures_count[k]));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds the whole camera row from Box state each time it is called. Every listener that
     * changes a status, setting or selection calls it afterwards, because views are never patched
     * in place. It expects BOX_MAP keys "1" to size and, for each, builds one vertical column per
     * channel.
     */
    public static void updateScreen() {

        // In diagram mode the button offers a way back to values. The picture, counter, ramping
        // and status labels become INVISIBLE, not GONE, so the header keeps its height while the
        // chart fills the columns.
        if(time_diagram_visable) {
            diagramIcon.setImageResource(R.drawable.icon_adjust);
            diagramText.setText("Values");

            // These four colours match the first four segment colours of each bar chart, so the
            // header labels act as the chart legend.
            text_delay.setTextColor(context.getResources().getColor(R.color.Azure));
            text_focus.setTextColor(context.getResources().getColor(R.color.Gold));
            text_shutter.setTextColor(context.getResources().getColor(R.color.Tomato));
            text_interval.setTextColor(context.getResources().getColor(R.color.MediumAquamarine));

            pictures.setVisibility(View.INVISIBLE);
            counter.setVisibility(View.INVISIBLE);
            ramping.setVisibility(View.INVISIBLE);
            status.setVisibility(View.INVISIBLE);

        } else {
            diagramIcon.setImageResource(R.drawable.icon_chart);
            diagramText.setText("Diagrams");

            pictures.setVisibility(View.VISIBLE);
            counter.setVisibility(View.VISIBLE);
            ramping.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);

            // In value mode every label goes back to the same blue used for the value rows below
            // them.
            text_delay.setTextColor(Color.parseColor("#FF1E90FF"));
            text_focus.setTextColor(Color.parseColor("#FF1E90FF"));
            text_shutter.setTextColor(Color.parseColor("#FF1E90FF"));
            text_interval.setTextColor(Color.parseColor("#FF1E90FF"));
        }

        // Drops every column built before. Open dialogs are not views of this container and stay
        // usable, but their listeners end by calling updateScreen, which rebuilds the columns from
        // the edited state.
        camsContainer.removeAllViews();

        // Keys are looked up as the strings "1" to size in order, so columns appear in box-number
        // order whatever order the map iterates in.
        for (int i = 1; i <= BOX_MAP.size(); i++) {
            final Box element = BOX_MAP.get(Integer.toString(i));

            for (int k = 0; k < 2; k++) {

                LinearLayout.LayoutParams container_param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                container_param.setMargins(0, 0, Utils.pxFromDp(context, 4), 0);

                final LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);
                // Container ids are boxId*10 + channel, so box 2, channel 1 gets 21. Every
                // callback recovers the 0-based channel with getId()%10 - 1 and the box number
                // with getId()/10.
                int id = Integer.parseInt(element.getId())*10+k+1;
                container.setId(id);
                container.setLayoutParams(container_param);

                //-------------------------------------------------------------------------------------
                // SELECT CAMERA
                int height = Utils.pxFromDp(context, 30);
                LinearLayout.LayoutParams demo_switch_layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
                demo_switch_layout_params.gravity = Gravity.CENTER;

                CheckBox select_cam = new CheckBox(context);
                select_cam.setGravity(Gravity.CENTER);
                select_cam.setLayoutParams(demo_switch_layout_params);

                // The checked state is set before the listener is attached, so restoring it here
                // does not send any commands.
                if (element.intervalometer_selection_status[k]) {
                    select_cam.setChecked(true);
                } else {
                    select_cam.setChecked(false);
                }

                // Checking a channel pushes its full configuration to the box in a fixed order:
                // delay and focus, then shutter and interval, then picture count with flag 1.
                // Unchecking sends only the picture count with flag 0. Each write waits 200 ms on
                // the UI thread first.
                select_cam.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // The index comes from the container id, not from k, because k has
                            // moved on by the time the callback fires. This holds for every
                            // listener built in this loop.
                            element.intervalometer_selection_status[container.getId()%10 - 1] = true;

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Initialize this channel
                            try {
                                // Delay and focus go out as raw tenth-of-second integers, so 1.5 s
                                // is sent as 15.
                                mDataMDLP.setValue("<" + element.getId() + ",IDF,3," + (container.getId()%10) + "," + element.intervalometer_delay[(container.getId()%10) - 1] + "," + element.intervalometer_focus[(container.getId()%10) - 1] + ">\r\n");
                                writeCharacteristic(mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The format is chosen from the version number of box "1" for every
                            // box. At or above 34 shutter and interval go in two commands. Below
                            // it a single ISI command carries both values.
                            if(Integer.parseInt((BOX_MAP.get("1")).getVersionNumber()) >= 34) {

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Initialize this channel
                                try {
                                    mDataMDLP.setValue("<" + element.getId() + ",ISS,2," + (container.getId()%10) + "," + element.intervalometer_shutter[(container.getId()%10) - 1] + ">\n");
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
                                    mDataMDLP.setValue("<" + element.getId() + ",ISI,2," + (container.getId()%10) + "," + element.intervalometer_interval[(container.getId()%10) - 1] + ">\n");
                                    writeCharacteristic(mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    mDataMDLP.setValue("<" + element.getId() + ",ISI,3," + (container.getId()%10) + "," + element.intervalometer_shutter[(container.getId()%10) - 1] + "," + element.intervalometer_interval[(container.getId()%10) - 1] + ">\n");
                                    writeCharacteristic(mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Initialize this channel
                            try {
                                // Flag 1 here, 0 on uncheck and 2 from the play button are the
                                // only values this class sends in that last field.
                                mDataMDLP.setValue("<" + element.getId() + ",INP,3," + (container.getId()%10) + "," + element.intervalometer_pictures[(container.getId()%10) - 1] + ",1>\r\n");
                                writeCharacteristic(mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            element.intervalometer_selection_status[container.getId()%10 - 1] = false;

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            try {
                                mDataMDLP.setValue("<" + element.getId() + ",INP,3," + (container.getId()%10) + "," + element.intervalometer_pictures[(container.getId()%10) - 1] + ",0>\r\n");
                                writeCharacteristic(mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                container.addView(select_cam);

                //-------------------------------------------------------------------------------------
                // CAMERA TITLE

                int width = Utils.pxFromDp(context, 100);
                height = Utils.pxFromDp(context, 20);
                LinearLayout.LayoutParams label_layout_params = new LinearLayout.LayoutParams(width, height);

                TextView camera_title = new TextView(context);
                // Title reads "Cam 2.1" for box 2, channel 1, and the dialog titles use the same
                // numbering.
                camera_title.setText("Cam " + element.getId() + "." + (k + 1));
                camera_title.setTextSize(14);
                camera_title.setLines(1);
                camera_title.setBackgroundColor(Color.parseColor("#FF1E90FF"));
                camera_title.setTextColor(Color.parseColor("#FF000000"));
                camera_title.setGravity(Gravity.CENTER);
                camera_title.setLayoutParams(label_layout_params);
                camera_title.setTypeface(null, Typeface.BOLD);
                container.addView(camera_title);

                // A channel that is in use by a running timelapse, 360 timelapse, gigapixel or
                // scan gets only its checkbox and title. This leaves no setting, counter or play
                // control that could conflict with that mode.
                if(!(element.use_for_timelapse[k] && TimelapseObject.timelapse_status > 0) &&
                        !(element.use_for_timelapse360[k] && Timelapse360Object.timelapse360_status > 0) &&
                        !(element.use_for_gigapixel[k] && GigapixelObject.gigapixel_status > 0) &&
                        !(element.use_for_scan[k] && VirtualShotObject.virtualshot_status > 0)) {
                    if(!time_diagram_visable) {
                        //-------------------------------------------------------------------------------------
                        // CAMERA SETTINGS [DELAY, FOCUS, SHUTTER, INTERVAL]

                        height = Utils.pxFromDp(context, 50);
                        // One params object is shared by every value row in the column, so they
                        // all get the full column width and a height of 50 dp.
                        LinearLayout.LayoutParams cam_settings_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

                        /*
                         * On click listener for the setting views of a camera
                         */
                        OnClickListener v = new OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                // Editing is refused while the channel runs, so a value cannot
                                // change under an active sequence.
                                if (element.intervalometer_status[container.getId() % 10 - 1] == 0) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);

                                    // Change Dialog title according to camera and setting
                                    if (v.getId() % 10 == 1) {
                                        builder.setTitle("Cam " + container.getId() / 10 + "." + container.getId() % 10 + " - Delay [s]");
                                    } else if (v.getId() % 10 == 2) {
                                        builder.setTitle("Cam " + container.getId() / 10 + "." + container.getId() % 10 + " - Focus [s]");
                                    } else if (v.getId() % 10 == 3) {
                                        builder.setTitle("Cam " + container.getId() / 10 + "." + container.getId() % 10 + " - Shutter [s]");
                                    } else {
                                        builder.setTitle("Cam " + container.getId() / 10 + "." + container.getId() % 10 + " - Interval [s]");
                                    }

                                    LinearLayout.LayoutParams layout1_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layout1_params.gravity = Gravity.CENTER;
                                    layout1_params.setMargins(0, Utils.pxFromDp(context, 30), 0, Utils.pxFromDp(context, 30));

                                    final LinearLayout layout1 = new LinearLayout(context);
                                    layout1.setOrientation(LinearLayout.VERTICAL);
                                    layout1.setLayoutParams(layout1_params);
                                    layout1.setGravity(Gravity.CENTER_VERTICAL);

                                    final LinearLayout layout2 = new LinearLayout(context);
                                    layout2.setOrientation(LinearLayout.HORIZONTAL);
                                    layout2.setLayoutParams(layout1_params);
                                    layout2.setGravity(Gravity.CENTER_VERTICAL);

                                    int width = Utils.pxFromDp(context, 30);
                                    int height = Utils.pxFromDp(context, 30);
                                    LinearLayout.LayoutParams layout3_params = new LinearLayout.LayoutParams(width, height);
                                    layout3_params.gravity = Gravity.CENTER;

                                    // Minus
                                    ImageView minus = new ImageView(context);
                                    minus.setLayoutParams(layout3_params);
                                    minus.setImageResource(R.drawable.icon_minus);
                                    minus.setBackgroundResource(R.drawable.button_setting);
                                    minus.setColorFilter(Color.parseColor("#FFFFFFFF"));
                                    layout2.addView(minus);

                                    LinearLayout.LayoutParams layout4_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layout4_params.gravity = Gravity.CENTER;
                                    layout4_params.setMargins(Utils.pxFromDp(context, 30), 0, Utils.pxFromDp(context, 30), 0);

                                    // Number text
                                    value = new EditText(context);
                                    value.setBackgroundColor(Color.TRANSPARENT);
                                    value.setLayoutParams(layout4_params);
                                    value.setTextSize(18);
                                    value.setCursorVisible(true);
                                    value.setTypeface(Typeface.DEFAULT_BOLD);
                                    value.setTextColor(Color.parseColor("#FF1E90FF"));
                                    // Allows a sign and decimals. The typed number is read as
                                    // seconds and stored in tenths.
                                    value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                    value.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                    value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                        @Override
                                        public boolean onEditorAction(TextView textView, int actionId,
                                                                      KeyEvent event) {
                                            // On Done, the text is parsed, multiplied by 10 and
                                            // cast, which truncates. For example "2.37" becomes 23
                                            // and is shown back as "2.3". The value is written
                                            // straight into the Box, so Cancel has to restore it.
                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                try {
                                                    // Store the entered value for the selected setting
                                                    if (v.getId() % 10 == 1) {
                                                        element.intervalometer_delay[container.getId()%10 - 1] = (int)(Double.parseDouble(textView.getText().toString()) * 10);
                                                        value.setText(String.format("%.1f", ((double) element.intervalometer_delay[container.getId()%10 - 1]) / 10));
                                                    } else if (v.getId() % 10 == 2) {
                                                        element.intervalometer_focus[container.getId()%10 - 1] = (int)(Double.parseDouble(textView.getText().toString()) * 10);
                                                        value.setText(String.format("%.1f", ((double) element.intervalometer_focus[container.getId()%10 - 1]) / 10));
                                                    } else if (v.getId() % 10 == 3) {
                                                        element.intervalometer_shutter[container.getId()%10 - 1] = (int)(Double.parseDouble(textView.getText().toString()) * 10);
                                                        value.setText(String.format("%.1f", ((double) element.intervalometer_shutter[container.getId()%10 - 1]) / 10));
                                                    } else {
                                                        element.intervalometer_interval[container.getId()%10 - 1] = (int)(Double.parseDouble(textView.getText().toString()) * 10);
                                                        value.setText(String.format("%.1f", ((double) element.intervalometer_interval[container.getId()%10 - 1]) / 10));
                                                    }
                                                } catch (Exception e) {
                                                    Toast.makeText(context, "Enter a number", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            // Returning false leaves the editor's default Done
                                            // handling in place.
                                            return false;
                                        }
                                    });

                                    // Initialize value
                                    int temp = 0;
                                    if (v.getId() % 10 == 1) {
                                        temp = element.intervalometer_delay[container.getId()%10 - 1];
                                        value.setText(String.format("%.1f", ((double) element.intervalometer_delay[container.getId()%10 - 1]) / 10));
                                    } else if (v.getId() % 10 == 2) {
                                        temp = element.intervalometer_focus[container.getId()%10 - 1];
                                        value.setText(String.format("%.1f", ((double) element.intervalometer_focus[container.getId()%10 - 1]) / 10));
                                    } else if (v.getId() % 10 == 3) {
                                        temp = element.intervalometer_shutter[container.getId()%10 - 1];
                                        value.setText(String.format("%.1f", ((double) element.intervalometer_shutter[container.getId()%10 - 1]) / 10));
                                    } else {
                                        temp = element.intervalometer_interval[container.getId()%10 - 1];
                                        value.setText(String.format("%.1f", ((double) element.intervalometer_interval[container.getId()%10 - 1]) / 10));
                                    }
                                    final int old_value = temp;

                                    layout2.addView(value);

                                    // Plus
                                    ImageView plus = new ImageView(context);
                                    plus.setLayoutParams(layout3_params);
                                    plus.setImageResource(R.drawable.icon_plus);
                                    plus.setBackgroundResource(R.drawable.button_setting);
                                    plus.setColorFilter(Color.parseColor("#FFFFFFFF"));
                                    layout2.addView(plus);

                                    layout1.addView(layout2);

                                    builder.setView(layout1);

                                    // Set first lifts the interval to its floor, then sends the
                                    // channel's full timing to the box and resets both ramps to
                                    // the new values. It then saves and rebuilds.
                                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Floor is delay + focus + shutter + one tenth. With
                                            // delay 10, focus 5 and shutter 20 it is 36, so an
                                            // interval of 30 becomes 3.6 s.
                                            int min_interval = element.intervalometer_delay[container.getId()%10 - 1] + element.intervalometer_focus[container.getId()%10 - 1] + element.intervalometer_shutter[container.getId()%10 - 1] + 1;
                                            if(element.intervalometer_interval[container.getId()%10 - 1] < min_interval) {
                                                element.intervalometer_interval[container.getId()%10 - 1] = min_interval;
                                            }
                                            // Initialize this channel
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                mDataMDLP.setValue("<" + element.getId() + ",IDF,3," + (container.getId()%10) + "," + element.intervalometer_delay[(container.getId()%10) - 1] + "," + element.intervalometer_focus[(container.getId()%10) - 1] + ">\r\n");
                                                writeCharacteristic(mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Same version split as the checkbox listener: two
                                            // commands at 34 and above, one combined command
                                            // below.
                                            if(Integer.parseInt((BOX_MAP.get("1")).getVersionNumber()) >= 34) {

                                                try {
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                // Initialize this channel
                                                try {
                                                    mDataMDLP.setValue("<" + element.getId() + ",ISS,2," + (container.getId()%10) + "," + element.intervalometer_shutter[(container.getId()%10) - 1] + ">\n");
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
                                                    mDataMDLP.setValue("<" + element.getId() + ",ISI,2," + (container.getId()%10) + "," + element.intervalometer_interval[(container.getId()%10) - 1] + ">\n");
                                                    writeCharacteristic(mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {

                                                try {
                                                    Thread.sleep(200);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    mDataMDLP.setValue("<" + element.getId() + ",ISI,3," + (container.getId()%10) + "," + element.intervalometer_shutter[(container.getId()%10) - 1] + "," + element.intervalometer_interval[(container.getId()%10) - 1] + ">\n");
                                                    writeCharacteristic(mDataMDLP);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Reset ramping start and target to the current values
                                            element.intervalometer_interval_ramp_from[container.getId()%10 - 1] = element.intervalometer_interval_ramp_to[container.getId()%10 - 1] = element.intervalometer_interval[container.getId()%10 - 1];
                                            element.intervalometer_exposure_ramp_from[container.getId()%10 - 1] = element.intervalometer_exposure_ramp_to[container.getId()%10 - 1] = element.intervalometer_shutter[container.getId()%10 - 1];

                                            // Saving before the rebuild keeps the stored prefs and
                                            // the redrawn values the same.
                                            saveSharedPrefs();
                                            updateScreen();
                                        }
                                    });

                                    // Only the setting this dialog edits is restored. Since Set
                                    // never ran, neither the interval floor nor any command was
                                    // applied.
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Restore the previous value of the setting
                                            if (v.getId() % 10 == 1) {
                                                element.intervalometer_delay[container.getId()%10 - 1] = old_value;
                                            } else if (v.getId() % 10 == 2) {
                                                element.intervalometer_focus[container.getId()%10 - 1] = old_value;
                                            } else if (v.getId() % 10 == 3) {
                                                element.intervalometer_shutter[container.getId()%10 - 1] = old_value;
                                            } else {
                                                element.intervalometer_interval[container.getId()%10 - 1] = old_value;
                                            }
                                        }
                                    });

                                    // Single-step decrease by one tenth. Delay, focus and shutter
                                    // stop at 0. Interval stops at its floor, so with delay 0,
                                    // focus 0 and shutter 5 it cannot go below 6 (0.6 s).
                                    minus.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View minusView) {
                                            if (v.getId() % 10 == 1) {
                                                if (element.intervalometer_delay[container.getId()%10 - 1] > 0) {
                                                    element.intervalometer_delay[container.getId()%10 - 1]--;
                                                }
                                                value.setText(String.format("%.1f", ((double) element.intervalometer_delay[container.getId()%10 - 1]) / 10));
                                            } else if (v.getId() % 10 == 2) {
                                                if (element.intervalometer_focus[container.getId()%10 - 1] > 0) {
                                                    element.intervalometer_focus[container.getId()%10 - 1]--;
                                                }
                                                value.setText(String.format("%.1f", ((double) element.intervalometer_focus[container.getId()%10 - 1]) / 10));
                                            } else if (v.getId() % 10 == 3) {
                                                if (element.intervalometer_shutter[container.getId()%10 - 1] > 0) {
                                                    element.intervalometer_shutter[container.getId()%10 - 1]--;
                                                }
                                                value.setText(String.format("%.1f", ((double) element.intervalometer_shutter[container.getId()%10 - 1]) / 10));
                                            } else {
                                                int min_interval = element.intervalometer_delay[container.getId()%10 - 1] + element.intervalometer_focus[container.getId()%10 - 1] + element.intervalometer_shutter[container.getId()%10 - 1] + 1;
                                                if (element.intervalometer_interval[container.getId()%10 - 1] > min_interval) {
                                                    element.intervalometer_interval[container.getId()%10 - 1]--;
                                                }
                                                value.setText(String.format("%.1f", ((double) element.intervalometer_interval[container.getId()%10 - 1]) / 10));
                                            }
                                        }
                                    });

                                    // Single-step increase by one tenth with no upper limit. A
                                    // larger shutter can leave the interval under its floor until
                                    // Set raises it.
                                    plus.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View plusView) {
                                            if (v.getId() % 10 == 1) {
                                                element.intervalometer_delay[container.getId()%10 - 1]++;
                                                value.setText(String.format("%.1f", ((double) element.intervalometer_delay[container.getId()%10 - 1]) / 10));
                                            } else if (v.getId() % 10 == 2) {
                                                element.intervalometer_focus[container.getId()%10 - 1]++;
                                                value.setText(String.format("%.1f", ((double) element.intervalometer_focus[container.getId()%10 - 1]) / 10));
                                            } else if (v.getId() % 10 == 3) {
                                                element.intervalometer_shutter[container.getId()%10 - 1]++;
                                                value.setText(String.format("%.1f", ((double) element.intervalometer_shutter[container.getId()%10 - 1]) / 10));
                                            } else {
                                                element.intervalometer_interval[container.getId()%10 - 1]++;
                                                value.setText(String.format("%.1f", ((double) element.intervalometer_interval[container.getId()%10 - 1]) / 10));
                                            }
                                        }
                                    });

                                    // A long press starts the repeat chain. RptUpdater gets the
                                    // container, whose id holds box and channel, plus the setting
                                    // digit from the tapped row as its mode.
                                    plus.setOnLongClickListener(new OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View plusView) {
                                            mAutoIncrement = true;
                                            repeatUpdateHandler.post(new RptUpdater(container, v.getId()%10));
                                            // Returning false means the long press is not
                                            // consumed, so the framework still performs a click on
                                            // release and adds one more single step.
                                            return false;
                                        }
                                    }
                                    );

                                    // Releasing or cancelling the touch clears the flag, and the
                                    // next RptUpdater run then stops rescheduling.
                                    plus.setOnTouchListener(new OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View plusView, MotionEvent event) {
                                            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                                if (mAutoIncrement) {
                                                    mAutoIncrement = false;
                                                }
                                            }
                                            // The touch is not consumed, so the button's own click
                                            // and long-click detection still see it.
                                            return false;
                                        }
                                    });

                                    // Mirrors the plus long press with the decrement flag. Because
                                    // RptUpdater checks increment first, holding both buttons only
                                    // increments.
                                    minus.setOnLongClickListener(new OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View minusView) {
                                            mAutoDecrement = true;
                                            repeatUpdateHandler.post(new RptUpdater(container, v.getId()%10));
                                            return false;
                                        }
                                    });

                                    minus.setOnTouchListener(new OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View minusView, MotionEvent event) {
                                            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                                if (mAutoDecrement) {
                                                    mAutoDecrement = false;
                                                }
                                            }
                                            return false;
                                        }
                                    });

                                    final AlertDialog dialog = builder.create();

                                    dialog.show();
                                } else {
                                    Toast.makeText(context, "Not possible while recording!", Toast.LENGTH_LONG).show();
                                }
                            }
                        };

                        // Setting view ids are boxId*100 + channel*10 + setting, so box 1, channel
                        // 2, delay is 121. The shared listener reads only the last digit.
                        final TextView delay = new TextView(context);
                        delay.setText(String.format("%.1f", ((double) element.intervalometer_delay[k]) / 10));
                        delay.setTextSize(16);
                        delay.setLines(1);
                        delay.setBackgroundResource(R.drawable.button_setting);
                        delay.setId(Integer.parseInt(element.getId())*100+(k+1)*10+1);
                        delay.setTextColor(Color.parseColor("#FF1E90FF"));
                        delay.setGravity(Gravity.CENTER);
                        delay.setLayoutParams(cam_settings_params);
                        container.addView(delay);

                        delay.setOnClickListener(v);

                        final TextView focus = new TextView(context);
                        focus.setText(String.format("%.1f", ((double) element.intervalometer_focus[k]) / 10));
                        focus.setTextSize(16);
                        focus.setLines(1);
                        focus.setBackgroundResource(R.drawable.button_setting);
                        focus.setId(Integer.parseInt(element.getId())*100+(k+1)*10+2);
                        focus.setTextColor(Color.parseColor("#FF1E90FF"));
                        focus.setGravity(Gravity.CENTER);

                        focus.setLayoutParams(cam_settings_params);
                        container.addView(focus);

                        focus.setOnClickListener(v);

                        final TextView shutter = new TextView(context);
                        shutter.setText(String.format("%.1f", ((double) element.intervalometer_shutter[k]) / 10));
                        shutter.setTextSize(16);
                        shutter.setLines(1);
                        shutter.setBackgroundResource(R.drawable.button_setting);
                        shutter.setId(Integer.parseInt(element.getId())*100+(k+1)*10+3);
                        shutter.setTextColor(Color.parseColor("#FF1E90FF"));
                        shutter.setGravity(Gravity.CENTER);
                        shutter.setLayoutParams(cam_settings_params);
                        container.addView(shutter);

                        shutter.setOnClickListener(v);

                        final TextView interval = new TextView(context);
                        interval.setText(String.format("%.1f", ((double) element.intervalometer_interval[k]) / 10));
                        interval.setTextSize(16);
                        interval.setLines(1);
                        interval.setBackgroundResource(R.drawable.button_setting);
                        interval.setId(Integer.parseInt(element.getId())*100+(k+1)*10+4);
                        interval.setTextColor(Color.parseColor("#FF1E90FF"));
                        interval.setGravity(Gravity.CENTER);
                        interval.setLayoutParams(cam_settings_params);
                        container.addView(interval);

                        interval.setOnClickListener(v);

                        //-------------------------------------------------------------------------------------
                        // PICTURES

                        final TextView pictures = new TextView(context);
                        // A stored 0 means no picture limit and is shown as the locale's infinity
                        // symbol.
                        if (element.intervalometer_pictures[k] == 0) {
                            pictures.setText(DecimalFormatSymbols.getInstance().getInfinity());
                        } else {
                            pictures.setText(Integer.toString(element.intervalometer_pictures[k]));
                        }
                        pictures.setTextSize(16);
                        pictures.setLines(1);
                        pictures.setBackgroundResource(R.drawable.button_setting);
                        pictures.setTextColor(Color.parseColor("#FF1E90FF"));
                        pictures.setGravity(Gravity.CENTER);
                        pictures.setLayoutParams(cam_settings_params);
                        container.addView(pictures);

                        // Picture-count dialog, allowed only while the channel is idle. It edits
                        // the count through five single-digit pickers.
                        pictures.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (element.intervalometer_status[container.getId()%10 - 1] == 0) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);

                                    builder.setTitle("Cam " + container.getId() / 10 + "." + container.getId() % 10 + " - Pictures");

                                    LinearLayout.LayoutParams layout1_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layout1_params.gravity = Gravity.CENTER;

                                    final LinearLayout layout1 = new LinearLayout(context);
                                    layout1.setOrientation(LinearLayout.VERTICAL);
                                    layout1.setLayoutParams(layout1_params);
                                    layout1.setGravity(Gravity.CENTER_VERTICAL);

                                    final LinearLayout layout2 = new LinearLayout(context);
                                    layout2.setOrientation(LinearLayout.HORIZONTAL);
                                    layout2.setLayoutParams(layout1_params);
                                    layout2.setGravity(Gravity.CENTER_VERTICAL);

                                    // Each picker holds one decimal digit, ten-thousands first.
                                    // 1234 sets them to 0, 1, 2, 3, 4, so the dialog covers 0 to
                                    // 99999.
                                    final NumberPicker value_picker_1 = new NumberPicker(context);
                                    final NumberPicker value_picker_2 = new NumberPicker(context);
                                    final NumberPicker value_picker_3 = new NumberPicker(context);
                                    final NumberPicker value_picker_4 = new NumberPicker(context);
                                    final NumberPicker value_picker_5 = new NumberPicker(context);

                                    new NumberPicker(context);

                                    LinearLayout.LayoutParams layout3_params = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 44), ViewGroup.LayoutParams.WRAP_CONTENT);

                                    value_picker_1.setMaxValue(9);
                                    value_picker_1.setMinValue(0);
                                    value_picker_1.setValue(element.intervalometer_pictures[container.getId()%10 - 1]/10000);
                                    value_picker_1.setScaleX(0.9f);
                                    value_picker_1.setScaleY(0.9f);

                                    value_picker_1.setLayoutParams(layout3_params);
                                    layout2.addView(value_picker_1);

                                    value_picker_2.setMaxValue(9);
                                    value_picker_2.setMinValue(0);
                                    value_picker_2.setValue((element.intervalometer_pictures[container.getId()%10 - 1] / 1000)%10);
                                    value_picker_2.setScaleX(0.9f);
                                    value_picker_2.setScaleY(0.9f);

                                    value_picker_2.setLayoutParams(layout3_params);
                                    layout2.addView(value_picker_2);

                                    value_picker_3.setMaxValue(9);
                                    value_picker_3.setMinValue(0);
                                    value_picker_3.setValue((element.intervalometer_pictures[container.getId()%10 - 1] / 100)%10);
                                    value_picker_3.setScaleX(0.9f);
                                    value_picker_3.setScaleY(0.9f);

                                    value_picker_3.setLayoutParams(layout3_params);
                                    layout2.addView(value_picker_3);

                                    value_picker_4.setMaxValue(9);
                                    value_picker_4.setMinValue(0);
                                    value_picker_4.setValue((element.intervalometer_pictures[container.getId()%10 - 1] / 10)%10);
                                    value_picker_4.setScaleX(0.9f);
                                    value_picker_4.setScaleY(0.9f);

                                    value_picker_4.setLayoutParams(layout3_params);
                                    layout2.addView(value_picker_4);

                                    value_picker_5.setMaxValue(9);
                                    value_picker_5.setMinValue(0);
                                    value_picker_5.setValue((element.intervalometer_pictures[container.getId()%10 - 1])%10);
                                    value_picker_5.setScaleX(0.9f);
                                    value_picker_5.setScaleY(0.9f);

                                    value_picker_5.setLayoutParams(layout3_params);
                                    layout2.addView(value_picker_5);

                                    layout1.addView(layout2);
                                    builder.setView(layout1);

                                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Rebuilds the count from the five digits. Picking 0,
                                            // 0, 5, 0, 0 gives 500, and all zeros gives 0, which
                                            // is the same as Infinite.
                                            int pictures = value_picker_1.getValue()*10000+value_picker_2.getValue()*1000+value_picker_3.getValue()*100+value_picker_4.getValue()*10+value_picker_5.getValue()*1;

                                            element.intervalometer_pictures[container.getId()%10 - 1] = pictures;

                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                // The new count goes to the box with flag 1, the
                                                // same flag the checkbox listener sends for a
                                                // selected channel.
                                                mDataMDLP.setValue("<" + element.getId() + ",INP,3," + (container.getId()%10) + "," + element.intervalometer_pictures[container.getId()%10 - 1] + ",1>\r\n");
                                                writeCharacteristic(mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            saveSharedPrefs();
                                            updateScreen();
                                        }
                                    });

                                    // Nothing to undo: the pickers do not touch the Box until Set
                                    // is pressed.
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                                    // Infinite stores 0 and sends it with flag 1, which is the
                                    // same as setting all digits to zero.
                                    builder.setNeutralButton("Infinite", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // 0 pictures means infinite
                                            element.intervalometer_pictures[container.getId()%10 - 1] = 0;

                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                mDataMDLP.setValue("<" + element.getId() + ",INP,3," + (container.getId()%10) + "," + element.intervalometer_pictures[container.getId()%10 - 1] + ",1>\r\n");
                                                writeCharacteristic(mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            saveSharedPrefs();
                                            updateScreen();
                                        }
                                    });

                                    final AlertDialog dialog = builder.create();
                                    dialog.show();
                                } else {
                                    Toast.makeText(context, "Not possible while recording!", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        //-------------------------------------------------------------------------------------
                        // COUNTER

                        Box.intervalometer_counter_textView[container.getId()%10 - 1] = new TextView(context);
                        Box.intervalometer_counter_textView[container.getId()%10 - 1].setId(Integer.parseInt(element.getId())*100+(k+1)*10+5);
                        // Counter views live in a static array indexed only by channel. After
                        // updateScreen the array holds the views of the last box built, so
                        // updateCounter finds each view by its id instead.
                        Box.intervalometer_counter_textView[container.getId()%10 - 1].setText(Integer.toString(element.intervalometer_pictures_count[k]));
                        Box.intervalometer_counter_textView[container.getId()%10 - 1].setTextSize(16);
                        Box.intervalometer_counter_textView[container.getId()%10 - 1].setLines(1);
                        Box.intervalometer_counter_textView[container.getId()%10 - 1].setBackgroundResource(R.drawable.button_setting);
                        Box.intervalometer_counter_textView[container.getId()%10 - 1].setTextColor(Color.parseColor("#FF1E90FF"));
                        Box.intervalometer_counter_textView[container.getId()%10 - 1].setGravity(Gravity.CENTER);
                        Box.intervalometer_counter_textView[container.getId()%10 - 1].setLayoutParams(cam_settings_params);
                        container.addView(Box.intervalometer_counter_textView[container.getId()%10 - 1]);

                        // Tapping the counter offers a reset, only while the channel is idle.
                        // Reset zeroes the local count, sends the reset command, saves and
                        // rebuilds.
                        Box.intervalometer_counter_textView[container.getId()%10 - 1].setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (element.intervalometer_status[container.getId()%10 - 1] == 0) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                    builder.setCancelable(false);
                                    builder.setTitle("Cam " + container.getId() / 10 + "." + container.getId() % 10 + " - Counter");
                                    builder.setMessage("Reset picture counter?");

                                    builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            element.intervalometer_pictures_count[container.getId()%10 - 1] = 0;

                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                // Same reset command that onCreate sends for idle
                                                // channels, built from this column's box and 1-based
                                                // channel.
                                                mDataMDLP.setValue("<" + element.getId() + ",IRC,2," + (container.getId()%10) + ">\r\n");
                                                writeCharacteristic(mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            saveSharedPrefs();
                                            updateScreen();
                                        }
                                    });

                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                                    final AlertDialog dialog = builder.create();
                                    dialog.show();
                                } else {
                                    Toast.makeText(context, "Not possible while recording!", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        //-------------------------------------------------------------------------------------
                        // EXPOSURE and INTERVAL RAMPING

                        LinearLayout ramping_layout = new LinearLayout(context);
                        // The ramping cell shows an exposure icon, an interval icon, both side by
                        // side at equal weight, or a dash when neither ramp is on.
                        ramping_layout.setOrientation(LinearLayout.HORIZONTAL);
                        ramping_layout.setLayoutParams(cam_settings_params);
                        ramping_layout.setBackgroundResource(R.drawable.button_setting);

                        int ramping_icon_height = Utils.pxFromDp(context, 20);
                        LinearLayout.LayoutParams ramping_layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ramping_icon_height);
                        ramping_layout_params.gravity = Gravity.CENTER;
                        ramping_layout_params.weight = 1;

                        // The dash is added only when both ramp flags are false, so the cell is
                        // never empty.
                        if (!element.intervalometer_exposure_ramping[container.getId()%10 - 1] && !element.intervalometer_interval_ramping[container.getId()%10 - 1]) {

                            LinearLayout.LayoutParams ramping_text_layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            ramping_text_layout_params.gravity = Gravity.CENTER;
                            ramping_text_layout_params.weight = 1;

                            TextView ramping_text_view = new TextView(context);
                            ramping_text_view.setText("-");
                            ramping_text_view.setTextSize(16);
                            ramping_text_view.setLines(1);
                            ramping_text_view.setLayoutParams(ramping_text_layout_params);
                            ramping_text_view.setTextColor(Color.parseColor("#FF1E90FF"));
                            ramping_text_view.setGravity(Gravity.CENTER);
                            ramping_layout.addView(ramping_text_view);
                        }

                        if (element.intervalometer_exposure_ramping[container.getId()%10 - 1]) {
                            ImageView exposure_icon = new ImageView(context);
                            exposure_icon.setLayoutParams(ramping_layout_params);
                            exposure_icon.setImageResource(R.drawable.icon_exposure);
                            exposure_icon.setColorFilter(Color.parseColor("#FF1E90FF"));
                            ramping_layout.addView(exposure_icon);
                        }
                        if (element.intervalometer_interval_ramping[container.getId()%10 - 1]) {
                            ImageView interval_icon = new ImageView(context);
                            interval_icon.setLayoutParams(ramping_layout_params);
                            interval_icon.setImageResource(R.drawable.icon_interval);
                            interval_icon.setColorFilter(Color.parseColor("#FF1E90FF"));
                            ramping_layout.addView(interval_icon);
                        }
                        container.addView(ramping_layout);

                        //-------------------------------------------------------------------------------------
                        // PLAY || STOP

                        width = Utils.pxFromDp(context, 40);
                        LinearLayout.LayoutParams start_stop_params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                        start_stop_params.gravity = Gravity.CENTER;

                        // Green play icon when the channel is idle, red stop icon when it runs.
                        // The click handler chooses its branch from the same status, so icon and
                        // action always agree.
                        final ImageView play = new ImageView(context);
                        play.setLayoutParams(start_stop_params);

                        if(element.intervalometer_status[k] == 0) {
                            play.setImageResource(R.drawable.icon_play_big);
                            play.setColorFilter(Color.parseColor("#FF0DB30D"));
                        } else {
                            play.setImageResource(R.drawable.icon_stop_big);
                            play.setColorFilter(Color.parseColor("#FFDC143C"));
                        }
                        // Start sends the channel's full configuration, then any enabled ramp
                        // targets, then the start command, with a 200 ms pause before each write.
                        // Stop sends one command. Both branches end with a rebuild.
                        play.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Status is set to running before any write, so a failed write
                                // still leaves the channel shown as running.
                                if (element.intervalometer_status[container.getId() % 10 - 1] == 0) {
                                    element.intervalometer_status[container.getId() % 10 - 1] = 1;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        mDataMDLP.setValue("<" + element.getId() + ",IDF,3," + (container.getId() % 10) + "," + element.intervalometer_delay[(container.getId() % 10) - 1] + "," + element.intervalometer_focus[(container.getId() % 10) - 1] + ">\r\n");
                                        writeCharacteristic(mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (Integer.parseInt((BOX_MAP.get("1")).getVersionNumber()) >= 34) {

                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Initialize this channel
                                        try {
                                            mDataMDLP.setValue("<" + element.getId() + ",ISS,2," + (container.getId() % 10) + "," + element.intervalometer_shutter[(container.getId() % 10) - 1] + ">\n");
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
                                            mDataMDLP.setValue("<" + element.getId() + ",ISI,2," + (container.getId() % 10) + "," + element.intervalometer_interval[(container.getId() % 10) - 1] + ">\n");
                                            writeCharacteristic(mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {

                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            mDataMDLP.setValue("<" + element.getId() + ",ISI,3," + (container.getId() % 10) + "," + element.intervalometer_shutter[(container.getId() % 10) - 1] + "," + element.intervalometer_interval[(container.getId() % 10) - 1] + ">\n");
                                            writeCharacteristic(mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Picture count is sent with flag 2 on start, where the
                                        // checkbox sends 1 or 0.
                                        mDataMDLP.setValue("<" + element.getId() + ",INP,3," + (container.getId() % 10) + "," + element.intervalometer_pictures[(container.getId() % 10) - 1] + ",2>\r\n");
                                        writeCharacteristic(mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Check if exposure ramping is enabled and send command
                                    if (element.intervalometer_exposure_ramping[container.getId()%10 - 1]) {
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Initialize this channel
                                        try {
                                            // Ramp target and ramp length are sent as stored in
                                            // the Box. This class only resets them, in
                                            // loadSharedPrefs and the Set button.
                                            mDataMDLP.setValue("<" + element.getId() + ",IER,3," + (container.getId()%10) + "," + element.intervalometer_exposure_ramp_to[(container.getId()%10) - 1] + "," + element.intervalometer_exposure_ramp_over[(container.getId()%10) - 1] + ">\r\n");
                                            writeCharacteristic(mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The ramp restarts from the current shutter with a zero
                                        // step count, so each start begins its ramp fresh.
                                        element.intervalometer_exposure_ramp_count[container.getId()%10 - 1] = 0;
                                        element.intervalometer_exposure_ramp_from[container.getId()%10 - 1] = element.intervalometer_shutter[container.getId()%10 - 1];
                                    }

                                    // Check if interval ramping is enabled and send command
                                    if (element.intervalometer_interval_ramping[container.getId()%10 - 1]) {
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Initialize this channel
                                        try {
                                            mDataMDLP.setValue("<" + element.getId() + ",IIR,3," + (container.getId()%10) + "," + element.intervalometer_interval_ramp_to[(container.getId()%10) - 1] + "," + element.intervalometer_interval_ramp_over[(container.getId()%10) - 1] + ">\r\n");
                                            writeCharacteristic(mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Same restart for the interval ramp, taken from the
                                        // current interval.
                                        element.intervalometer_interval_ramp_count[container.getId()%10 - 1] = 0;
                                        element.intervalometer_interval_ramp_from[container.getId()%10 - 1] = element.intervalometer_interval[container.getId()%10 - 1];
                                    }

                                    try {
                                        Thread.sleep(200);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Per-channel start, addressed to this box and channel.
                                        // Start-all sends id 0 and channel 0 instead.
                                        mDataMDLP.setValue("<" + element.getId() + ",IST,2," + (container.getId() % 10) + ",1>\r\n");
                                        writeCharacteristic(mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Store the start second since epoch
                                    Box.intervalometer_millis_start[container.getId() % 10 - 1] = System.currentTimeMillis() / 1000;
                                    // Store number of pictures
                                    Box.intervalometer_pictures_start[container.getId() % 10 - 1] = element.intervalometer_pictures_count[container.getId() % 10 - 1];

                                    // Start 1s handler cycle
                                    start1sTimer();
                                } else {
                                    // Stopping by hand adds one to the picture counter before the
                                    // stop command is written. The stop-all button does not do
                                    // this.
                                    element.intervalometer_status[container.getId() % 10 - 1] = 0;
                                    element.intervalometer_pictures_count[container.getId() % 10 - 1]++;

                                    try {
                                        Thread.sleep(200);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        mDataMDLP.setValue("<" + element.getId() + ",IST,2," + (container.getId() % 10) + ",0>\r\n");
                                        writeCharacteristic(mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Store the stop second since epoch
                                    Box.intervalometer_millis_stop[container.getId() % 10 - 1] = System.currentTimeMillis() / 1000;
                                    // Store number of pictures
                                    Box.intervalometer_pictures_stop[container.getId() % 10 - 1] = element.intervalometer_pictures_count[container.getId() % 10 - 1];
                                }
                                updateScreen();
                            }
                        });
                        container.addView(play);
                    } else {
                        // Show time diagram
                        height = Utils.pxFromDp(context, 900);
                        // Each chart is 900 dp tall and holds a single stacked bar for this
                        // channel. The charts sit in separate columns, so they line up side by
                        // side.
                        LinearLayout.LayoutParams time_diagram_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        time_diagram_params.gravity = Gravity.CENTER;
                        time_diagram_params.weight = 1;

                        BarChart time_diagram = new BarChart(context);
                        time_diagram.setTouchEnabled(false);
                        time_diagram.setLayoutParams(time_diagram_params);
                        time_diagram.getDescription().setEnabled(false);
                        time_diagram.setDrawGridBackground(false);
                        time_diagram.setDrawBarShadow(false);
                        time_diagram.setDrawValueAboveBar(false);
                        time_diagram.setHighlightFullBarEnabled(false);
                        time_diagram.getAxisRight().setEnabled(false);
                        time_diagram.getAxisLeft().setAxisMinimum(0);
                        time_diagram.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
                        time_diagram.getLegend().setEnabled(false);
                        // The left axis starts at 0 and is inverted, with the X axis at the top,
                        // so each bar grows downward from the top edge.
                        time_diagram.getAxisLeft().setInverted(true);

                        time_diagram.getXAxis().setDrawAxisLine(false);
                        time_diagram.getXAxis().setDrawGridLines(false);
                        time_diagram.getAxisLeft().setDrawAxisLine(false);
                        time_diagram.getAxisLeft().setDrawGridLines(false);
                        time_diagram.getAxisRight().setDrawAxisLine(false);
                        time_diagram.getAxisRight().setDrawGridLines(false);

                        List<BarEntry> bar_diagram_entries = new ArrayList<BarEntry>();
                        float max_interval = 0;
                        // Longest interval over all boxes and channels, in seconds. Every bar is
                        // padded to this length so all columns share one time scale.
                        for (Entry<String, Box> boxEntry : BOX_MAP.entrySet()) {
                            Box tmpBox = boxEntry.getValue();
                            for (int j = 0; j < 2; j++) {
                                if ((float) tmpBox.intervalometer_interval[j]/ 10 > max_interval) {
                                    max_interval = (float) tmpBox.intervalometer_interval[j]/ 10;
                                }
                            }
                        }

                        float delay = (float) element.intervalometer_delay[container.getId()%10 - 1]/ 10;
                        float focus = (float) element.intervalometer_focus[container.getId()%10 - 1]/ 10;
                        float shutter = (float) element.intervalometer_shutter[container.getId()%10 - 1]/ 10;
                        // The interval segment is only what is left after delay, focus and
                        // shutter. Interval 5.0 with delay 1.0, focus 0.5 and shutter 2.0 gives
                        // 1.5.
                        float interval = (float) element.intervalometer_interval[container.getId()%10 - 1]/ 10 - delay - focus - shutter;
                        // Padding up to the longest interval. With a maximum of 10.0 and the
                        // example above, rest is 10 - 1 - 0.5 - 2 - 1.5 = 5.0, so the bar totals
                        // 10.0.
                        float rest = max_interval - delay - focus - shutter - interval;
                        // X position is (box - 1) * 2 + channel index, so box 2, channel 2 sits at
                        // 3.
                        bar_diagram_entries.add(new BarEntry(((Integer.parseInt(element.getId()) - 1)*2)+((container.getId()%10) - 1), new float[]{delay, focus, shutter, interval, rest}));

                        BarDataSet depositBarDataSet = new BarDataSet(bar_diagram_entries, "");
                        depositBarDataSet.setDrawValues(false);
                        // Colour resource ids are resolved through the context, in segment order:
                        // delay, focus, shutter, interval, then a transparent colour for the rest
                        // padding.
                        depositBarDataSet.setColors(new int[]{ R.color.Azure, R.color.Gold, R.color.Tomato, R.color.MediumAquamarine, R.color.Transparent }, context);
                        IBarDataSet[] dataSetArray = {depositBarDataSet};
                        BarData depositBarData = new BarData(dataSetArray);
                        time_diagram.setData(depositBarData);
                        container.addView(time_diagram);

                        // Grows the bars over 500 ms. The rebuild creates new charts each time, so
                        // this replays on every updateScreen in diagram mode.
                        time_diagram.animateY(500);
                    }
                }
                // Added after any chart or value rows, so column order follows the key order of
                // the loop.
                camsContainer.addView(container);
            }
        }
    }

    /**
     * One step of the press-and-hold repeat. v is the column container, whose id encodes box and
     * channel, and time holds the setting digit 1 to 4 used as mode.
     */
    static class RptUpdater implements Runnable {
        View v;
        int time;

        public RptUpdater(View view, int mode) {
            v = view;
            time = mode;
        }

        /**
         * Does one step and schedules a fresh copy REP_DELAY ms later while a flag is still set.
         * When both flags are false it returns without rescheduling, which ends the chain.
         */
        public void run() {
            if( mAutoIncrement ){
                increment(v, time);
                repeatUpdateHandler.postDelayed( new RptUpdater(v, time), REP_DELAY );
            } else if( mAutoDecrement ){
                decrement(v, time);
                repeatUpdateHandler.postDelayed( new RptUpdater(v, time), REP_DELAY );
            }
        }
    }


    /**
     * The mode picks the setting and v's last digit the channel (1 or 2), and v.getId()/10 gives
     * the box key. Container 21 with mode 3 changes box "2" channel 1 shutter.
     * Utils.adaptStepAutoIncrement supplies the new value, and it is shown in the dialog field.
     */
    private static void increment(View v, int mode) {
        if(mode == 1) {
            if (v.getId() % 10 == 1) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[0] = (Utils.adaptStepAutoIncrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[0]));
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[0]) / 10));
            } else if (v.getId() % 10 == 2) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[1] = (Utils.adaptStepAutoIncrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[1]));
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[1]) / 10));
            }
        }
        if(mode == 2) {
            if (v.getId() % 10 == 1) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[0] = (Utils.adaptStepAutoIncrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[0]));
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[0]) / 10));
            } else if (v.getId() % 10 == 2) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[1] = (Utils.adaptStepAutoIncrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[1]));
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[1]) / 10));
            }
        }
        if(mode == 3) {
            if (v.getId() % 10 == 1) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[0] = (Utils.adaptStepAutoIncrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[0]));
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[0]) / 10));
            } else if (v.getId() % 10 == 2) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[1] = (Utils.adaptStepAutoIncrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[1]));
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[1]) / 10));
            }
        }
        if(mode == 4) {
            if (v.getId() % 10 == 1) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[0] = (Utils.adaptStepAutoIncrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[0]));
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[0]) / 10));
            } else if (v.getId() % 10 == 2) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[1] = (Utils.adaptStepAutoIncrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[1]));
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[1]) / 10));
            }
        }
    }

    /**
     * Mirror of increment using Utils.adaptStepAutoDecrement. Delay, focus and shutter are clamped
     * at 0 afterwards, and the interval is raised back to delay + focus + shutter + 1 if it drops
     * below that.
     */
    private static void decrement(View v, int mode) {
        if(mode == 1) {
            if (v.getId() % 10 == 1) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[0] = (Utils.adaptStepAutoDecrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[0]));
                if (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[0] < 0) {
                    BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[0] = 0;
                }
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[0]) / 10));
            } else if (v.getId() % 10 == 2) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[1] = (Utils.adaptStepAutoDecrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[1]));
                if (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[1] < 0) {
                    BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[1] = 0;
                }
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[1]) / 10));
            }
        }
        if(mode == 2) {
            if (v.getId() % 10 == 1) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[0] = (Utils.adaptStepAutoDecrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[0]));
                if (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[0] < 0) {
                    BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[0] = 0;
                }
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[0]) / 10));
            } else if (v.getId() % 10 == 2) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[1] = (Utils.adaptStepAutoDecrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[1]));
                if (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[1] < 0) {
                    BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[1] = 0;
                }
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[1]) / 10));
            }
        }
        if(mode == 3) {
            if (v.getId() % 10 == 1) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[0] = (Utils.adaptStepAutoDecrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[0]));
                if (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[0] < 0) {
                    BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[0] = 0;
                }
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[0]) / 10));
            } else if (v.getId() % 10 == 2) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[1] = (Utils.adaptStepAutoDecrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[1]));
                if (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[1] < 0) {
                    BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[1] = 0;
                }
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[1]) / 10));
            }
        }
        if(mode == 4) {
            if (v.getId() % 10 == 1) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[0] = (Utils.adaptStepAutoDecrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[0]));
                // Same interval floor as the single-step minus button, computed from this
                // channel's current values after the step.
                int min_interval = (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[0] + BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[0] + BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[0]) + 1;
                if (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[0] < min_interval) {
                    BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[0] = min_interval;
                }
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[0]) / 10));
            } else if (v.getId() % 10 == 2) {
                BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[1] = (Utils.adaptStepAutoDecrement(BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[1]));
                int min_interval = (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_delay[1] + BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_focus[1] + BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_shutter[1]) + 1;
                if (BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[1] < min_interval) {
                    BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[1] = min_interval;
                }
                value.setText(String.format("%.1f", ((double) BOX_MAP.get(Integer.toString(v.getId() / 10)).intervalometer_interval[1]) / 10));
            }
        }
    }

    /**
     * Marks the screen active again on return. In demo mode with no motors known, it adds a demo
     * controller first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        activity_active = true;

        if(Bluetooth.demo_mode && MOTORS_MAP.isEmpty()) {
            Utils.addDemoController();
        }
    }

    /**
     * Saves channel settings and the Homescreen mode status whenever the screen leaves the
     * foreground, then clears activity_active.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        activity_active = false;
    }

    /**
     * Saves once more on teardown, so values changed after the last pause are stored too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // The shared menu is reused, with the quick setup entry hidden on this screen.
        menu.findItem(R.id.quick_setup).setVisible(false);
        return true;
    }

    /**
     * Home goes back, the cameras entry opens BoxObject's camera selection with this activity as
     * context, and info opens the Info screen. Any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.cameras:
                BoxObject.showCamerasSelection(context);
                return true;
            case R.id.action_info:
                Intent myIntent4 = new Intent(Intervalometer.this, Info.class);
                // Info receives the extra "12" under key "1". Its meaning is defined by the Info
                // screen.
                myIntent4.putExtra("1", "12");
                startActivity(myIntent4);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
