/*
 * Provides the manual motion screen for motors reached over Bluetooth. Each control turns a user
 * gesture into a text command of the form <box,CODE,count,args>, which is written through
 * Bluetooth.mDataMDLP and Bluetooth.writeCharacteristic. onCreate looks up the views and wires
 * listeners for a spring-back speed slider, a hold switch, forward and backward press buttons, a
 * go-to-position button, ramp and speed editors, and a touch joystick that drives two assigned
 * motors at once. The static updateScreen rebuilds the motor cards and either fills the
 * single-motor panel from motorItem or builds one slider per active motor plus the joystick
 * mapping. State is shared through static fields, so updateScreen works only after onCreate has
 * set context and the views. Whether box "1" reports a version number of 45 or more picks the
 * slider center (500 or 50) and the speed formula.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every view reference is static so that the static updateScreen and the anonymous listeners can
 * reach it. The references are valid only after onCreate has assigned them, and they always point
 * at the views of the most recently created instance.
 */
public class Freerun extends Activity
{
    private final static String TAG = Freerun.class.getSimpleName();
    /**
     * Set to true in onResume and back to false in onPause, so it is true only while the screen is
     * in the foreground.
     */
    public static boolean activity_active;
    /**
     * Holds the most recently created instance. updateScreen uses it to build cards, rows and
     * inflated sliders, and the threshold dialogs use it as their context.
     */
    public static Activity context;
    /**
     * When true, updateScreen shows the joystick panel with one slider per active motor instead of
     * the single-motor panel, and the position requests are skipped. The Joysticks card sets it,
     * and tapping any motor card clears it.
     */
    public static boolean joysticksActive = false;
    public static LinearLayout motorsContainer;
    public static LinearLayout limit_bar;
    public static TextView limit_low, limit_high, speed_unit, position_unit, position_unit_lense;
    public static TextView xAxis, yAxis, text;
    public static Spinner spinnerX1, spinnerY1, spinnerSlide1, spinnerSlide2 ;
    public static CheckBox invertX1, invertY1, absolteSlide1, absolutetSlide2;
    public static EditText current_position, current_position_lense, speed, time, max_speed, ramp_in, ramp_out, t_ramp_in, t_ramp_out, position;
    public static RadioButton speed_radio, time_radio;
    public static ProgressBar position_progress;
    public static ImageView move_plus, move_negative, go_button, go_button_icon;
    public static SeekBar seekbarSlide1, seekbarSlide2, seekbar_ease_in, seekbar_ease_out, seekbar_speed, seekbar;
    public static Switch hold_speed;
    public static TextView text_speed, text_movetoPosition, text_current_position, go_button_text;
    public static TextView text_slide_speed;
    static RelativeLayout layout_joystick;
    public static ImageView knob;
    public static ScrollView scrollView;
    JoyStickClass js ;
    /**
     * Shared by seekbar_speed, seekbar_ease_in and seekbar_ease_out. It is true only between
     * onStartTrackingTouch and onStopTrackingTouch, so progress that is set from code, by
     * updateScreen or by the editor actions, does not write back into motorItem.
     */
    private boolean startMoveSlider = false;
    /**
     * Set when a target is confirmed with Done in current_position, and cleared when the go button
     * sends that target. The go button refuses to move while it is false, and updateScreen colors
     * the go button from it.
     */
    private static boolean position_entered_flag = false;
    /**
     * Recreated in each onCreate on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    public static Handler mHandler;
    public static LinearLayout mainLayout, joystickLayout, seekbarContainer;
    /**
     * Holds 0 while idle. It becomes 1 when a drag, a press on a move button or a go-to-position
     * move starts. updateScreen shows the stop icon for 1, and the go button uses it to decide
     * between starting and stopping.
     */
    public static int move_to_position_status = 0;
    public static Spinner spinner;
    /**
     * The motor driven by the single-motor panel. updateScreen reassigns it on every call from
     * MotorObject.getSelectedFreerunMotor(), and the listeners read it when their event fires, not
     * when they were created.
     */
    public static MotorObject.Motor motorItem;
    public static int motor_selected;
    public static boolean wait_for_position_fr = true;
    /**
     * True while a manual speed move is running. The delayed speed runnables of the move buttons
     * send their speed only if it is still true, and the go button treats it as a running move
     * that it should stop.
     */
    public static boolean moving_command_given = false;

    /**
     * Looks up every view, attaches all listeners, draws the screen with updateScreen and then
     * posts a position request for the selected motor. The listeners are attached before
     * updateScreen runs, so the progress it sets on the ramp and speed bars reaches them. Those
     * listeners ignore it because startMoveSlider is still false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.freerun_screen_2);
        Utils.sendAnalyticsEvent(this, "ActivityCreated", "Freerun");
        // Bound to the main thread's looper. Every delayed speed command and position request in
        // this screen is posted through it.
        mHandler = new Handler();
        getActionBar().setTitle(R.string.home_freerun);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;
        // Keeps the soft keyboard closed when the screen opens. It appears only once one of the
        // edit fields is tapped.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        motorsContainer = (LinearLayout) findViewById(R.id.freerun_container_motors);
        mainLayout= (LinearLayout) findViewById(R.id.main_layout);
        joystickLayout = (LinearLayout) findViewById(R.id.joystick_layout);
        seekbarContainer = (LinearLayout) findViewById(R.id.freerun_seekbar_container);
        knob = (ImageView) findViewById(R.id.knob);
        spinnerX1 = (Spinner) findViewById(R.id.spinner_x1);
        spinnerY1 = (Spinner) findViewById(R.id.spinner_y1);
        spinnerSlide1 = (Spinner) findViewById(R.id.spinner_slide1);
        spinnerSlide2 = (Spinner) findViewById(R.id.spinner_slide2);
        invertX1 = (CheckBox) findViewById(R.id.invert_x1);
        invertY1 = (CheckBox) findViewById(R.id.invert_y1);
        seekbarSlide1 = (SeekBar) findViewById(R.id.seekbar_slide1);
        seekbarSlide2 = (SeekBar) findViewById(R.id.seekbar_slide2);
        xAxis = (TextView) findViewById(R.id.xAxisText);
        yAxis = (TextView) findViewById(R.id.yAxisText);
        text = (TextView) findViewById(R.id.not_active_text);
        current_position = (EditText) findViewById(R.id.current_position);
        current_position_lense = (EditText) findViewById(R.id.current_position_lense);
        move_plus = (ImageView) findViewById(R.id.move_plus);
        move_negative = (ImageView) findViewById(R.id.move_negative);
        go_button = (ImageView) findViewById(R.id.button_go);
        speed_unit = (TextView) findViewById(R.id.speed_unit);
        position_unit = (TextView) findViewById(R.id.position_unit);
        position_unit_lense = (TextView) findViewById(R.id.position_unit_lense);
        limit_bar = (LinearLayout) findViewById(R.id.freerun_limit_bar);
        limit_low = (TextView) findViewById(R.id.limit_low);
        limit_high = (TextView) findViewById(R.id.limit_high);
        position_progress = (ProgressBar) findViewById(R.id.position_progress);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        seekbar = (SeekBar) findViewById(R.id.seekBar);
        seekbar_ease_in = (SeekBar)findViewById(R.id.seekbar_ease_in);
        seekbar_ease_out = (SeekBar)findViewById(R.id.seekbar_ease_out);
        seekbar_speed = (SeekBar)findViewById(R.id.seekBar_speed);
        max_speed = (EditText) findViewById(R.id.editSpeed);
        ramp_in = (EditText) findViewById(R.id.editEaseIN);
        ramp_out = (EditText) findViewById(R.id.editEaseOUT);
        hold_speed = (Switch) findViewById(R.id.switch_lock);
        go_button_icon = (ImageView) findViewById(R.id.go_button_icon);
        go_button_text = (TextView) findViewById(R.id.go_button_text);
        text_speed = (TextView) findViewById(R.id.text_speed);
        text_movetoPosition = (TextView) findViewById(R.id.text_movetoPosition);
        text_slide_speed = (TextView) findViewById(R.id.text_slide_speed);
        text_current_position = (TextView) findViewById(R.id.text_current_position);
        speed_radio = (RadioButton) findViewById(R.id.speed_radio_button);
        time_radio = (RadioButton) findViewById(R.id.time_radio_button);

        // remember the motors from the list
        List<String> MOTORS_LIST_2 = new ArrayList<String>(MotorObject.MOTORS_LIST.size());
        // The spinners get a copy of the motor names plus a trailing "-", which means no motor.
        // Spinner position p therefore maps to MOTORS_MAP key p+1, and "-" sits after the last
        // motor, so it never maps to a key.
        for (String item : MotorObject.MOTORS_LIST){
            MOTORS_LIST_2.add(item);
        }
        MOTORS_LIST_2.add("-");
        // "Joysticks" is appended to the shared list only after the copy, so it never shows in the
        // spinners. onPause removes it again.
        MotorObject.MOTORS_LIST.add("Joysticks");
        spinner = (Spinner) findViewById(R.id.spinner);

        // define joystick
        layout_joystick = (RelativeLayout)findViewById(R.id.layout_joystick_2);
        js = new JoyStickClass(getApplicationContext()
                , layout_joystick, R.drawable.joystick_knob);
        // The stick and pad sizes are given in dp and converted with Utils.pxFromDp. The offset
        // and minimum distance are passed to the joystick as raw values.
        js.setStickSize(Utils.pxFromDp(context, 50), Utils.pxFromDp(context, 50));
        js.setLayoutSize(Utils.pxFromDp(context, 200), Utils.pxFromDp(context, 200));
        js.setLayoutAlpha(255);
        js.setStickAlpha(255);
        js.setOffset(90);
        js.setMinimumDistance(50);

        // Every touch event first redraws the stick. Release-like events then stop both joystick
        // motors, and move events while touched send new speeds for both axes. Exceptions are
        // printed and swallowed.
        layout_joystick.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1)
            {
                try {
                    knob.setVisibility(View.INVISIBLE);
                    js.drawStick(arg1);
                    // Dead zone, in the same units as js.getX(), derived from the axis threshold
                    // percent. A threshold of 50 gives (int)(50*0.9+10) = 55, 0 gives 10 and 100
                    // gives 100. Offsets whose magnitude is at most this limit send a speed of 0.
                    int speedLimitX = (int) (js.xAxisThreshold * 0.9 + 10);
                    int speedLimitY = (int) (js.yAxisThreshold * 0.9 + 10);

                    // touched gates the move branch, so move events that arrive without an earlier
                    // down event on this pad send nothing.
                    if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                        js.touched = true;
                    }
                    // Any release, hover exit, outside or cancel action shows the knob image
                    // again, lets the scroll view intercept touches again and sends the stop for
                    // both axes.
                    if (arg1.getAction() == MotionEvent.ACTION_UP || arg1.getAction() == MotionEvent.ACTION_HOVER_EXIT || arg1.getAction() == MotionEvent.ACTION_OUTSIDE || arg1.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        knob.setVisibility(View.VISIBLE);
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        js.touched = false;
                        Log.d(TAG, "ACTION UP");
                        try {
                            // Blocks the UI thread for 200 ms before the stop command, which
                            // spaces it from the last speed command written to the same shared
                            // characteristic value.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // stop all motors
                        int rampOutX = 0;
                        int rampOutY = 0;

                        // Each assigned axis motor contributes its freerun_mtp_ramp_out times 3,
                        // so a ramp-out of 20 sends 60. An axis set to "-" keeps 0.
                        if (!spinnerX1.getSelectedItem().equals("-")) {
                            rampOutX = MotorObject.MOTORS_MAP.get(Integer.toString(spinnerX1.getSelectedItemPosition() + 1)).freerun_mtp_ramp_out * 3;
                        }
                        if (!spinnerY1.getSelectedItem().equals("-")) {
                            rampOutY = MotorObject.MOTORS_MAP.get(Integer.toString(spinnerY1.getSelectedItemPosition() + 1)).freerun_mtp_ramp_out * 3;
                        }

                        try {
                            // set x and y motor ramp_out
                            Bluetooth.mDataMDLP.setValue("<0,MJE,2," + rampOutX + "," + rampOutY + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // While the stick is held, each move recomputes both axis speeds from the
                    // stick offset and sends them together.
                    if (arg1.getAction() == MotionEvent.ACTION_MOVE && js.touched) {

                        Log.d(TAG, "ACTION MOVE");
                        // Stops the surrounding ScrollView from taking over the drag while the
                        // stick is held.
                        scrollView.requestDisallowInterceptTouchEvent(true);

                        int speedMaxX = 0;
                        int speedMaxY = 0;
                        int mtpSpeedX = 0;
                        int mtpSpeedY = 0;

                        if (!spinnerX1.getSelectedItem().equals("-")) {
                            // An axis set to "-" keeps a maximum of 0, so its computed speed is 0
                            // whatever the stick offset.
                            speedMaxX = MotorObject.MOTORS_MAP.get(Integer.toString(spinnerX1.getSelectedItemPosition() + 1)).getMaxSpeedPercent();
                        }
                        // Speed scales linearly with the stick offset over Utils.pxFromDp(context,
                        // 80) and is then clamped to plus or minus the motor maximum. With an
                        // offset of 120, a maximum of 100 and a divisor of 160 the result is
                        // 120*100/160 = 75. An offset of 200 gives 125, which is clamped to 100.
                        if (Math.abs(js.getX()) > speedLimitX) {
                            mtpSpeedX = js.getX() * speedMaxX / Utils.pxFromDp(context, 80);
                        }
                        Log.d(TAG, "Joystick X: " + js.getX() + " , pixel: " + Utils.pxFromDp(context, 80) + " , speed: " + mtpSpeedX + " , speedmax: " + speedMaxX );
                        if (mtpSpeedX > speedMaxX) mtpSpeedX = speedMaxX;
                        if (mtpSpeedX < -speedMaxX) mtpSpeedX = -speedMaxX;
                        // Inversion is applied after clamping, so it only flips the sign of an
                        // already limited speed.
                        if (invertX1.isChecked()) mtpSpeedX = -mtpSpeedX;

                        // The Y axis follows the same steps as X: maximum from the assigned motor,
                        // dead zone, linear scaling, clamping and then optional inversion.
                        if (!spinnerY1.getSelectedItem().equals("-")) speedMaxY = MotorObject.MOTORS_MAP.get(Integer.toString(spinnerY1.getSelectedItemPosition() + 1)).getMaxSpeedPercent();
                        if (Math.abs(js.getY()) > speedLimitY) mtpSpeedY = js.getY() * speedMaxY / Utils.pxFromDp(context, 80);
                        Log.d(TAG, "Joystick Y: " + js.getY() );
                        if (mtpSpeedY > speedMaxY) mtpSpeedY = speedMaxY;
                        if (mtpSpeedY < -speedMaxY) mtpSpeedY = -speedMaxY;
                        if (invertY1.isChecked()) mtpSpeedY = -mtpSpeedY;

                        try {
                            // set x and y motor speed
                            Bluetooth.mDataMDLP.setValue("<0,MJS,2," + mtpSpeedX + "," + mtpSpeedY + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The event is always consumed, even after a caught exception, so the pad receives
                // the whole gesture.
                return true;
            }});

        // spinnerX
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, MOTORS_LIST_2);

        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerX1.setAdapter(adapter);
        spinnerX1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Keeps X and Y on different motors. If the new X choice equals Y and is not "-",
                // Y moves to the next entry and wraps to 0 past the end. With motors A and B plus
                // "-", picking B for X while Y is B moves Y to "-". That setSelection fires Y's
                // listener, which then finds no clash.
                if (position == spinnerY1.getSelectedItemPosition() && !spinnerX1.getSelectedItem().equals("-")) {
                    position++;
                    if (position > MOTORS_LIST_2.size() - 1) position = 0;
                    spinnerY1.setSelection(position);
                }
                // Redraws on every change. When the joystick panel is shown, this also resends the
                // MJR axis mapping with the new assignment.
                updateScreen();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }});

        // spinnerY
        spinnerY1.setAdapter(adapter);
        spinnerY1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Mirror of the X rule. If the new Y choice equals X and is not "-", X moves to
                // the next entry, wrapping to 0 past the end.
                if (position == spinnerX1.getSelectedItemPosition() && !spinnerY1.getSelectedItem().equals("-")) {
                    position++;
                    if (position > MOTORS_LIST_2.size() - 1) position = 0;
                    spinnerX1.setSelection(position);
                }
                updateScreen();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }});

        // spinnerSlide1
        spinnerSlide1.setAdapter(adapter);
        // Selection needs no handling because the slide bar listeners read spinnerSlide1 afresh at
        // each event.
        spinnerSlide1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }});

        // set spinnerSlide2
        spinnerSlide2.setAdapter(adapter);
        // Same as spinnerSlide1: the listeners of seekbarSlide2 read this spinner at each event.
        spinnerSlide2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }});


        // Opens a non-cancelable dialog with a live percent label and a bar preset to the current
        // X threshold. Only Set stores the bar value into js.xAxisThreshold. Cancel discards it.
        xAxis.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle(R.string.freerun_x_axis_threshold);

                LinearLayout layoutY = new LinearLayout(context);
                LinearLayout.LayoutParams layoutParamsY = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsY.gravity=Gravity.CENTER;
                layoutY.setOrientation(LinearLayout.VERTICAL);
                layoutY.setLayoutParams(layoutParamsY);

                final TextView value = new TextView(context);
                value.setTextSize(20);
                value.setGravity(Gravity.CENTER_VERTICAL);
                value.setText(js.xAxisThreshold + "%");
                value.setPadding(0,40,0,0);
                LinearLayout.LayoutParams layoutParamsValue = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsValue.gravity = Gravity.CENTER_HORIZONTAL;
                value.setLayoutParams(layoutParamsValue);
                layoutY.addView(value);

                final SeekBar seekbar = new SeekBar(context);
                seekbar.setProgress(js.xAxisThreshold);
                seekbar.setPadding(70, 20, 70, 50);
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        value.setText(Integer.toString(progress) + "%");
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                layoutY.addView(seekbar);
                builder.setView(layoutY);

                // Set up the buttons
                builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored threshold changes the dead zone that the pad listener
                        // computes on every later touch event.
                        js.xAxisThreshold = seekbar.getProgress();
                        updateScreen();
                    }
                });
                builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });

        // Same dialog for the Y threshold. Only Set writes js.yAxisThreshold, and the dead zone
        // then follows it.
        yAxis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle(R.string.freerun_y_axis_threshold);

                LinearLayout layoutY = new LinearLayout(context);
                LinearLayout.LayoutParams layoutParamsY = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsY.gravity=Gravity.CENTER;
                layoutY.setOrientation(LinearLayout.VERTICAL);
                layoutY.setLayoutParams(layoutParamsY);

                final TextView value = new TextView(context);
                value.setTextSize(20);
                value.setGravity(Gravity.CENTER_VERTICAL);
                value.setText(js.yAxisThreshold + "%");
                value.setPadding(0,40,0,0);
                LinearLayout.LayoutParams layoutParamsValue = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsValue.gravity = Gravity.CENTER_HORIZONTAL;
                value.setLayoutParams(layoutParamsValue);
                layoutY.addView(value);

                final SeekBar seekbar = new SeekBar(context);
                seekbar.setProgress(js.yAxisThreshold);
                seekbar.setPadding(70, 20, 70, 50);
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        value.setText(Integer.toString(progress) + "%");
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                layoutY.addView(seekbar);
                builder.setView(layoutY);

                // Set up the buttons
                builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        js.yAxisThreshold = seekbar.getProgress();
                        updateScreen();
                    }
                });
                builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });


        // Drives the motor chosen in spinnerSlide1 while this bar is dragged. Each progress change
        // sends MFP with a signed speed, a touch start sends MCI, and release recenters the bar
        // and sends MEC. Nothing is sent while the spinner shows "-".
        seekbarSlide1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!spinnerSlide1.getSelectedItem().equals("-")) {
                    try {
                        // With a box version of 45 or more, speed = |progress-500|^s * maxPercent
                        // * (±100) / 500^s, where s = slideBarCurve+1. For s = 2, progress 750 and
                        // a maximum of 100 this gives 62500*100*100/250000 = 2500. Progress 250
                        // gives -2500, and the two ends give ±10000.
                        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                            int steepness = MotorObject.slideBarCurve + 1;
                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf(MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide1.getSelectedItemPosition() + 1)).getBoxNumber()) + ",MFP,2," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide1.getSelectedItemPosition() + 1)).getMotorNumber() + "," + Integer.toString((int) (Math.abs(Math.pow(progress - 500, steepness)) * MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide1.getSelectedItemPosition() + 1)).getMaxSpeedPercent() * (progress < 500 ? -100 : 100) / Math.pow(500, steepness))) + ">\r\n");
                        } else {
                            // Older boxes use a linear scale around 50:
                            // (progress-50)*maxPercent/50. Progress 75 with a maximum of 100 gives
                            // 50, progress 25 gives -50, and the integer division truncates toward
                            // zero.
                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf(MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide1.getSelectedItemPosition() + 1)).getBoxNumber()) + ",MFP,2," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide1.getSelectedItemPosition() + 1)).getMotorNumber() + "," + Integer.toString((progress - 50) * MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide1.getSelectedItemPosition() + 1)).getMaxSpeedPercent() / 50) + ">\r\n");
                        }
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Empties the shared receive buffer before the ramp command, so later readers see
                // only replies that arrive after this point.
                Bluetooth.data_received = "";
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!spinnerSlide1.getSelectedItem().equals("-")) {
                    try {
                        // Ramp-in is the motor's freerun_mtp_ramp_in times 30, so 20 sends 600.
                        Bluetooth.mDataMDLP.setValue ("<" + String.valueOf( MotorObject.MOTORS_MAP.get ( Integer.toString( spinnerSlide1.getSelectedItemPosition() + 1 ) ).getBoxNumber() ) + ",MCI,2," + MotorObject.MOTORS_MAP.get ( Integer.toString( spinnerSlide1.getSelectedItemPosition() + 1 ) ).getMotorNumber() + "," + MotorObject.MOTORS_MAP.get ( Integer.toString( spinnerSlide1.getSelectedItemPosition() + 1 ) ).freerun_mtp_ramp_in * 30 + ">\r\n" );
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Recentering calls onProgressChanged with the center value, which sends speed 0
                // before the MEC ramp-out below. No call is made if the bar is already centered.
                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                    seekbarSlide1.setProgress(500);
                }
                else{
                    seekbarSlide1.setProgress(50);
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!spinnerSlide1.getSelectedItem().equals("-")) {
                    try {
                        // Ramp-out is the motor's freerun_mtp_ramp_out times 30. It is sent 150 ms
                        // after the zero speed.
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( MotorObject.MOTORS_MAP.get ( Integer.toString( spinnerSlide1.getSelectedItemPosition() + 1 ) ).getBoxNumber() ) + ",MEC,2," + MotorObject.MOTORS_MAP.get ( Integer.toString ( spinnerSlide1.getSelectedItemPosition() + 1 ) ).getMotorNumber() + "," + MotorObject.MOTORS_MAP.get ( Integer.toString( spinnerSlide1.getSelectedItemPosition() + 1 ) ).freerun_mtp_ramp_out * 30 + ">\r\n" );
                        Bluetooth.writeCharacteristic( Bluetooth.mDataMDLP );
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
        }) ;

        // Same protocol as seekbarSlide1, for the motor chosen in spinnerSlide2.
        seekbarSlide2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!spinnerSlide2.getSelectedItem().equals("-")) {
                    try {
                        // Uses the same curved formula as seekbarSlide1. Progress 500 always sends
                        // 0, and s comes from MotorObject.slideBarCurve at each event.
                        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                            int steepness = MotorObject.slideBarCurve + 1;
                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf( MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getBoxNumber() ) + ",MFP,2," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getMotorNumber() + "," + Integer.toString((int) (Math.abs(Math.pow(progress - 500, steepness)) * MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getMaxSpeedPercent() * (progress < 500 ? -100 : 100) / Math.pow(500, steepness))) + ">\r\n");
                        } else {
                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf( MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getBoxNumber() ) + ",MFP,2," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getMotorNumber() + "," + Integer.toString((progress - 50) * MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getMaxSpeedPercent() / 50) + ">\r\n");
                        }
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Bluetooth.data_received = "";
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!spinnerSlide2.getSelectedItem().equals("-")) {
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getBoxNumber() ) + ",MCI,2," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getMotorNumber() + "," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).freerun_mtp_ramp_in * 30 + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snapping back to the center sends speed 0 through onProgressChanged before the
                // ramp-out command.
                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                    seekbarSlide2.setProgress(500);
                }
                else{
                    seekbarSlide2.setProgress(50);
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!spinnerSlide2.getSelectedItem().equals("-")) {
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getBoxNumber() ) + ",MEC,2," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).getMotorNumber() + "," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerSlide2.getSelectedItemPosition() + 1)).freerun_mtp_ramp_out * 30 + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
        }) ;

        //////////// MOVE SPEED
        // when "done" on edit field is pressed
        max_speed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // On Done, parses the typed speed with a comma accepted as decimal point and converts
            // it to internal units. It then clamps the value to 1..maxMotorSpeed, stores it as
            // both slide and move speed, and rewrites the field and the speed bar from the stored
            // value. Unparsable input shows a toast and leaves the motor unchanged, and the
            // keyboard is hidden either way.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        double mtp_speed_double = Double.parseDouble(v.getText().toString().replaceAll( ",", "." ));

                        double maxMotorSpeed = MotorObject.getMaxMotorSpeed(motorItem);
                        // Units 1 shows one decimal but stores tenths, so typing 2,5 becomes 2.5
                        // and then 25.
                        if (motorItem.getUnits() == 1) mtp_speed_double = mtp_speed_double * 10;

                        // save the value in motor object
                        if (mtp_speed_double > maxMotorSpeed) {
                            motorItem.freerun_slide_speed = maxMotorSpeed;
                            motorItem.freerun_mtp_speed = maxMotorSpeed;
                        } else if (mtp_speed_double < 1) {
                            motorItem.freerun_slide_speed = 1;
                            motorItem.freerun_mtp_speed = 1;
                        }
                        else{
                            motorItem.freerun_slide_speed = (int)mtp_speed_double;
                            motorItem.freerun_mtp_speed = (int)mtp_speed_double;
                        }

                        // show the value on the screen
                        if (motorItem.getUnits() == 0)
                            max_speed.setText(String.format("%.0f", motorItem.freerun_slide_speed));
                        else if (motorItem.getUnits() == 1)
                            max_speed.setText(String.format("%.1f", motorItem.freerun_slide_speed * 1.0 / 10.0));

                        // update the slider for seekbar
                        seekbar_speed.setProgress((int)(motorItem.freerun_mtp_speed / (maxMotorSpeed / 100)));

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(Freerun.this, R.string.enter_a_number, Toast.LENGTH_LONG).show();
                    }
                    hideKeyboard();
                    max_speed.setCursorVisible(false);
                    handled = true;
                }
                return handled;
            }
        });

        // when edit text is touched
        max_speed.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows the cursor only once the field is touched. Returning false lets the
                // EditText handle the touch as usual.
                max_speed.setCursorVisible(true);
                return false;
            }
        });

        // the slider for the max_speed was moved - update the edttext
        seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startMoveSlider = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startMoveSlider = true;

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the motor. Progress is a percent of maxMotorSpeed,
                // truncated, with a floor of 1. With a maximum of 200, progress 33 stores 66 and
                // progress 0 stores 1.
                if (startMoveSlider) {
                    double maxMotorSpeed = MotorObject.getMaxMotorSpeed(motorItem);
                    motorItem.freerun_mtp_speed = (int)(maxMotorSpeed * progress / 100);
                    motorItem.freerun_slide_speed = (int)(maxMotorSpeed * progress / 100);
                    if (motorItem.freerun_slide_speed < 1){
                        motorItem.freerun_slide_speed = 1;
                        motorItem.freerun_mtp_speed = 1;
                    }

                    // Units 0 shows whole numbers. Units 1 divides the stored tenths by 10, so 66
                    // shows as 6.6.
                    if (motorItem.getUnits() == 0)
                        max_speed.setText(String.format("%.0f", motorItem.freerun_slide_speed));
                    else if (motorItem.getUnits() == 1)
                        max_speed.setText(String.format("%.1f", motorItem.freerun_slide_speed * 1.0 / 10.0));
                }
            }
        });

        // On Done, stores a whole-number ramp-in clamped to 10..100 as both slide and move ramp,
        // then lowers the move ramp-out if the pair would go over 100. The comma is turned into a
        // dot first, so a decimal entry fails Integer.parseInt and only shows a toast.
        ramp_in.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // Clearing the shared drag flag keeps the setProgress calls below from
                        // being taken as user drags by the ramp bar listeners.
                        startMoveSlider = false;

                        // save
                        int ramp_value = Integer.parseInt(ramp_in.getText().toString().replaceAll("," , "."));
                        motorItem.freerun_mtp_ramp_in = ramp_value;
                        motorItem.freerun_slide_ramp_in = ramp_value;

                        if (ramp_value > 100) {
                            motorItem.freerun_slide_ramp_in = 100;
                            motorItem.freerun_mtp_ramp_in = 100;
                        }
                        else if (ramp_value < 10 ) {
                            motorItem.freerun_slide_ramp_in = 10;
                            motorItem.freerun_mtp_ramp_in = 10;
                        }

                        // ramp in and ramp out together must not exceed 100
                        if (motorItem.freerun_mtp_ramp_in > 100 - motorItem.freerun_mtp_ramp_out) {
                            motorItem.freerun_mtp_ramp_out = 100 - motorItem.freerun_mtp_ramp_in;
                            ramp_out.setText(Integer.toString(motorItem.freerun_mtp_ramp_out));
                            seekbar_ease_out.setProgress(motorItem.freerun_mtp_ramp_out);
                        }

                        // The field is rewritten from the stored, clamped value, so an entry of 5
                        // shows as 10.
                        ramp_in.setText(Integer.toString(motorItem.freerun_mtp_ramp_in));
                        seekbar_ease_in.setProgress(motorItem.freerun_mtp_ramp_in);

                    } catch (Exception e) {
                        Toast.makeText(Freerun.this, R.string.enter_a_number, Toast.LENGTH_LONG).show();
                    }
                    ramp_in.setCursorVisible(false);
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        // when edit text is touched
        ramp_in.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ramp_in.setCursorVisible(true);
                return false;
            }
        });

        // the slider for the ramp_in was moved - update the edttext
        seekbar_ease_in.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startMoveSlider = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startMoveSlider = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (startMoveSlider) {

                    // The bar can report values below 10, so they snap back to 10. The setProgress
                    // call re-enters this listener once with 10 before this call continues.
                    if (progress < 10) {
                        seekBar.setProgress(10);
                        progress = 10;
                    }

                    // save
                    motorItem.freerun_slide_ramp_in = progress;
                    motorItem.freerun_mtp_ramp_in = progress;

                    ramp_in.setText(Integer.toString(progress));

                    // ramp in and ramp out together must not exceed 100
                    if (progress > 100 - motorItem.freerun_mtp_ramp_out) {
                        motorItem.freerun_mtp_ramp_out = 100 - progress;
                        ramp_out.setText(Integer.toString(motorItem.freerun_mtp_ramp_out));
                        seekbar_ease_out.setProgress(motorItem.freerun_mtp_ramp_out);
                    }
                }
            }
        });

        // On Done, stores a whole-number ramp-out clamped to 0..90 as both slide and move ramp. If
        // the pair would go over 100, it lowers the move ramp-in. Because ramp-out is capped at
        // 90, the forced ramp-in is never below 10, which matches the ramp-in floor.
        ramp_out.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        startMoveSlider = false;

                        // save
                        int ramp_value = Integer.parseInt(ramp_out.getText().toString().replaceAll( ",", "." ));
                        motorItem.freerun_mtp_ramp_out = ramp_value;
                        motorItem.freerun_slide_ramp_out = ramp_value;

                        if (ramp_value > 90) {
                            motorItem.freerun_slide_ramp_out = 90;
                            motorItem.freerun_mtp_ramp_out = 90;
                        }
                        else if (ramp_value < 0 ) {
                            motorItem.freerun_slide_ramp_out = 0;
                            motorItem.freerun_mtp_ramp_out = 0;
                        }

                        // ramp in and ramp out together must not exceed 100
                        if (motorItem.freerun_mtp_ramp_out > 100 - motorItem.freerun_mtp_ramp_in) {
                            motorItem.freerun_mtp_ramp_in = 100 - motorItem.freerun_mtp_ramp_out;
                            ramp_in.setText(Integer.toString(motorItem.freerun_mtp_ramp_in));
                            seekbar_ease_in.setProgress(motorItem.freerun_mtp_ramp_in);
                        }

                        ramp_out.setText(Integer.toString(motorItem.freerun_mtp_ramp_out));
                        seekbar_ease_out.setProgress(motorItem.freerun_mtp_ramp_out);

                    } catch (Exception e) {
                        Toast.makeText(Freerun.this, R.string.enter_a_number, Toast.LENGTH_LONG).show();
                    }
                    ramp_out.setCursorVisible(false);
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        // when edit text is touched
        ramp_out.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ramp_out.setCursorVisible(true);
                return false;
            }
        });

        // the slider for the ramp_out was moved - update the edttext
        seekbar_ease_out.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startMoveSlider = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startMoveSlider = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (startMoveSlider) {

                    // The cap of 90 leaves at least 10 for ramp-in, matching the floor kept by the
                    // ramp-in bar.
                    if (progress > 90) {
                        seekBar.setProgress(90);
                        progress = 90;
                    }

                    // save
                    motorItem.freerun_slide_ramp_out = progress;
                    motorItem.freerun_mtp_ramp_out = progress;

                    ramp_out.setText(Integer.toString(progress));

                    // error check
                    if (progress > 100 - motorItem.freerun_mtp_ramp_in) {
                        motorItem.freerun_mtp_ramp_in = 100 - progress;
                        ramp_in.setText(Integer.toString(motorItem.freerun_mtp_ramp_in));
                        seekbar_ease_in.setProgress(motorItem.freerun_mtp_ramp_in);
                    }
                }
            }
        });


        // seekbar for controlling the movement
        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
            // Range and center are set before the listener is attached, so this initial progress
            // sends nothing. The center is the stop point: 500 of 1000 for a box version of 45 or
            // more, otherwise 50 of 100.
            seekbar.setMax(1000);
            seekbar.setProgress(500);
        }
        else{
            seekbar.setMax(100);
            seekbar.setProgress(50);
        }
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Uses the slide-bar speed formula on motorItem. Every progress change is
                    // sent, including the recentering done on release, by the hold switch or by
                    // the go button, so recentering sends speed 0.
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                        int steepness = MotorObject.slideBarCurve+1;
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MFP,2," + motorItem.getMotorNumber() + "," + Integer.toString( (int) ( Math.abs( Math.pow( progress - 500, steepness)) * motorItem.getMaxSpeedPercent() * (progress < 500 ? -100 : 100) / Math.pow( 500, steepness) ) ) + ">\r\n" );
                    }
                    else{
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MFP,2," + motorItem.getMotorNumber() + "," + Integer.toString( ( progress - 50 ) * motorItem.getMaxSpeedPercent() / 50 ) + ">\r\n" );
                    }
                    Bluetooth.writeCharacteristic( Bluetooth.mDataMDLP );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // In demo mode a drag sends no ramp and marks no move, though onProgressChanged
                // still writes speeds.
                if ( !Bluetooth.demo_mode ) {

                    int calibrationStatus = motorItem.calibration_status;

                    // Resets the position progress bar at the start of a manual move.
                    position_progress.setProgress(0);
                    Bluetooth.data_received = "";

                    moving_command_given = true;
                    calibrationStatus = motorItem.calibration_status;

                    // change the button image to STOP when the hold speed is checked
                    if (hold_speed.isChecked()) {
                        go_button.setImageResource(R.drawable.icon_stop_big);
                        go_button.setColorFilter(Color.parseColor("#FFFF0000"));
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // ramp in
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MCI,2," + motorItem.getMotorNumber() + "," + Integer.parseInt(ramp_in.getText().toString()) * 30 + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Marks a running move, so updateScreen shows the stop icon and the go button
                    // stops instead of starting.
                    move_to_position_status = 1;
                }
            }

            // With hold_speed on, releasing leaves both the bar and the motor where they are. The
            // move is ended later by the go button or by turning the switch off.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // LOCK MODE is off
                if ( !hold_speed.isChecked() ) {

                    // Snapping to the center sends speed 0 through onProgressChanged before the
                    // flags reset and the MEC ramp-out below.
                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                        seekbar.setProgress(500);
                    }
                    else{
                        seekbar.setProgress(50);
                    }
                    wait_for_position_fr = true;
                    move_to_position_status = 0;
                    moving_command_given = false;
                    Bluetooth.data_received = "";

                    // wait a bit
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Ramp-out is the ramp_out field text times 30, sent 200 ms after the zero
                        // speed.
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MEC,2," + motorItem.getMotorNumber() + "," + Integer.parseInt( ramp_out.getText().toString() ) * 30 + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }) ;

        // when the LOCK mode is pressed
        hold_speed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off ends a held move. Recentering sends speed 0, the go
                // button returns to play if a move was running, the flags reset and MEC is sent
                // with the ramp_out field times 30. Turning it on changes nothing until the next
                // move starts.
                if ( !isChecked ) {
                    // back to the centre of the slider
                    seekbar.setProgress(seekbar.getMax() / 2);

                    if ( !Bluetooth.demo_mode && moving_command_given) {
                        go_button.setImageResource(R.drawable.icon_play_big);
                        go_button.setColorFilter(Color.parseColor("#FF0DB30D"));
                    }

                    wait_for_position_fr = true;
                    move_to_position_status = 0;
                    moving_command_given = false;

                    // wait a bit
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MEC,2," + motorItem.getMotorNumber() + "," + Integer.parseInt( ramp_out.getText().toString() ) * 30 + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Bluetooth.data_received = "";

                }
            }
        });

        ///////////////////////// WHEEL FORWARD HANDLER
        move_plus.setOnTouchListener(new View.OnTouchListener() {

            // Press-and-hold forward button. Down sends MCI with the ease-in bar value times 30,
            // then sends a forward MFP speed 300 ms later. Release sends MEC unless hold_speed is
            // on. Returning true for these actions keeps the rest of the gesture coming to this
            // view.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch ( event.getAction() ) {

                    case MotionEvent.ACTION_DOWN:

                        scrollView.requestDisallowInterceptTouchEvent(true);

                        // start the movement
                        move_plus.setColorFilter(Color.parseColor("#FF0DB30D"));
                        Bluetooth.data_received = "";

                        // In demo mode the flags are not set here, so the delayed runnable sends
                        // no speed unless a move is already flagged.
                        if ( !Bluetooth.demo_mode ) {
                            moving_command_given = true;
                            move_to_position_status = 1;
                        }

                        try {
                            // ramp in
                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MCI,2," + motorItem.getMotorNumber() + "," + seekbar_ease_in.getProgress() * 30 + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // send the speed command after a short delay
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // mHandler runs on the main thread, so runOnUiThread here runs its
                                // block at once.
                                runOnUiThread(
                                        new Runnable() {
                                            public void run() {

                                                // The 300 ms delay lets the ramp command go first.
                                                // If the button was released without hold in the
                                                // meantime, moving_command_given is false and no
                                                // speed is sent.
                                                if (moving_command_given) {

                                                    // SEND SPEED COMMAND
                                                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                                        // Speed is the speed bar value times the motor
                                                        // maximum percent, on the same ±100-per-percent
                                                        // scale as the curved sliders. Progress 40 with a
                                                        // maximum of 100 sends 4000.
                                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MFP,2," + motorItem.getMotorNumber() + "," + Integer.toString( seekbar_speed.getProgress() * motorItem.getMaxSpeedPercent() ) +  ">\r\n" );
                                                        Bluetooth.writeCharacteristic( Bluetooth.mDataMDLP );
                                                    }
                                                    else{
                                                         // Older boxes take a plain percent, so 40*100/100
                                                         // sends 40.
                                                         Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MFP,2," + motorItem.getMotorNumber() + "," + Integer.toString( seekbar_speed.getProgress() * motorItem.getMaxSpeedPercent() / 100 ) +  ">\r\n" );
                                                         Bluetooth.writeCharacteristic( Bluetooth.mDataMDLP );
                                                    }

                                                    // change the button image to STOP when the hold speed is checked
                                                    if (hold_speed.isChecked()) {
                                                        go_button.setImageResource(R.drawable.icon_stop_big);
                                                        go_button.setColorFilter(Color.parseColor("#FFFF0000"));
                                                    }
                                                    position_progress.setProgress(0);
                                                }
                                            }
                                        }
                                );
                            }
                        }, 300);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_HOVER_EXIT:
                    case MotionEvent.ACTION_CANCEL:

                        scrollView.requestDisallowInterceptTouchEvent(false);

                        // stop button
                        wait_for_position_fr = true;
                        // With hold_speed on, the move stays flagged and running after release.
                        // Only the scroll interception and the button color are reset.
                        if (!hold_speed.isChecked()) moving_command_given = false;
                        Bluetooth.data_received = "";

                        move_plus.setColorFilter(Color.parseColor("#FFA9A9A9"));

                        if (!hold_speed.isChecked()) {
                            move_to_position_status = 0;
                            // wait a bit
                            try {
                                // Blocks the UI thread for 300 ms before the ramp-out, which is
                                // the ease-out bar value times 30.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                // ramp out
                                Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MEC,2," + motorItem.getMotorNumber() + "," + seekbar_ease_out.getProgress() * 30 + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // Other actions are left to the view, so they are not consumed here.
                    default:
                        // Other actions are not consumed.
                        return false;
                }
                return true;
            }
        });

        ///////////////////////// WHEEL BACKWARD HANDLER
        move_negative.setOnTouchListener(new View.OnTouchListener() {

            // Mirror of the forward button. The same ramp, delay and release rules apply, and the
            // speed is sent with a leading minus sign.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch ( event.getAction() ) {

                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);

                        move_negative.setColorFilter(Color.parseColor("#FF0DB30D"));

                        if ( !Bluetooth.demo_mode ) {
                            moving_command_given = true;
                            move_to_position_status = 1;
                        }

                        Bluetooth.data_received = "";

                        try {
                            // ramp in
                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MCI,2," + motorItem.getMotorNumber() + "," + seekbar_ease_in.getProgress() * 30 + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // execute
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Like the forward button, the speed is skipped when the
                                        // press ended without hold before the 300 ms elapsed.
                                        if (moving_command_given) {

                                            try {
                                                // SEND SPEED COMMAND
                                                if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                                    // The minus is written into the command text before
                                                    // the number, so progress 40 with a maximum of 100
                                                    // sends -4000.
                                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MFP,2," + motorItem.getMotorNumber() + ",-" + Integer.toString( seekbar_speed.getProgress() * motorItem.getMaxSpeedPercent() ) +  ">\r\n" );
                                                }
                                                else{
                                                    // Older boxes get the negated plain percent, so
                                                    // progress 40 with a maximum of 100 sends -40.
                                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MFP,2," + motorItem.getMotorNumber() + ",-" + Integer.toString( seekbar_speed.getProgress() * motorItem.getMaxSpeedPercent() / 100 ) +  ">\r\n" );
                                                }
                                                Bluetooth.writeCharacteristic( Bluetooth.mDataMDLP );
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // change the button image to STOP when the hold speed is checked
                                            if (hold_speed.isChecked()) {
                                                go_button.setImageResource(R.drawable.icon_stop_big);
                                                go_button.setColorFilter(Color.parseColor("#FFFF0000"));
                                            }

                                            position_progress.setProgress(0);

                                        }
                                    }
                                });
                            }
                        }, 300);

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_HOVER_EXIT:
                    case MotionEvent.ACTION_CANCEL:
                        scrollView.requestDisallowInterceptTouchEvent(false);

                        // stop button
                        wait_for_position_fr = true;
                        // As for forward, a held move keeps running after release and only a
                        // non-held release sends the ramp-out.
                        if (!hold_speed.isChecked()) moving_command_given = false;

                        Bluetooth.data_received = "";

                        move_negative.setColorFilter(Color.parseColor("#FFA9A9A9"));

                        if (!hold_speed.isChecked()) {
                            move_to_position_status = 0;
                            // wait a bit
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                // ramp out
                                Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MEC,2," + motorItem.getMotorNumber() + "," + seekbar_ease_out.getProgress() * 30 + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    default:
                        return false;
                }
                return true;

            }
        });

        // move to position
        go_button.setOnClickListener(new View.OnClickListener() {

            // Acts only when the motor reports calibration status 0 and demo mode is off. When
            // idle it sends a go-to-position sequence, and when a move is flagged it stops it.
            @Override
            public void onClick(View view) {

                if ( motorItem.calibration_status == 0 && !Bluetooth.demo_mode ) {

                    // start moving
                    if ( move_to_position_status == 0 ) {

                        runOnUiThread(new Runnable() {
                            // Refuses the move when the field still shows "-" or no new target was
                            // confirmed with Done. In that case it recenters the slider, restores
                            // the play button and shows a toast.
                            public void run() {

                                // check if the position was entered
                                if( "-".equals( current_position.getText().toString().replaceAll( ",", "." )) || !position_entered_flag ) {

                                    // back to the centre of the slider
                                    seekbar.setProgress(seekbar.getMax() / 2);

                                    go_button.setImageResource(R.drawable.icon_play_big);
                                    go_button.setColorFilter(Color.parseColor("#FF0DB30D"));

                                    wait_for_position_fr = true;
                                    updateScreen();

                                    Toast.makeText(Freerun.this, R.string.freerun_enter_different_position, Toast.LENGTH_LONG).show();
                                    Bluetooth.data_received = "";

                                }
                                else {

                                    // Clearing the flag means a target must be confirmed again
                                    // before the next move.
                                    move_to_position_status = 1;
                                    position_entered_flag = false;

                                    wait_for_position_fr = true;
                                    String x = getResources().getString(R.string.freerun_motor_moving_to);
                                    Toast.makeText(Freerun.this, x + " " + current_position.getText() + " " + motorItem.getUnitsName(), Toast.LENGTH_LONG).show();

                                    // Sends four commands 250 ms apart, each overwriting the
                                    // shared characteristic value. MMS carries speed as a
                                    // speed-bar percent of maxMotorSpeed (progress 50 with a
                                    // maximum of 200 gives 100). MMT carries 0, MRP carries the
                                    // raw ramp field texts, and MMP carries the target. Any
                                    // exception skips the rest of the sequence.
                                    try {

                                        // set the speed for the command
                                        Bluetooth.mDataMDLP.setValue("<" + motorItem.getBoxNumber() + ",MMS,2," + motorItem.getMotorNumber() + "," + Integer.toString( (int) ( seekbar_speed.getProgress() * MotorObject.getMaxMotorSpeed(motorItem) / 100 ) ) + ">\n" );
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);

                                        try {
                                            Thread.sleep(250);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // set the move type for the command
                                        Bluetooth.mDataMDLP.setValue ( "<" + motorItem.getBoxNumber() + ",MMT,2," + motorItem.getMotorNumber() + ",0>\r\n" );
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);

                                        try {
                                            Thread.sleep(250);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // set ramp for the command
                                        Bluetooth.mDataMDLP.setValue("<" + motorItem.getBoxNumber() + ",MRP,3," + motorItem.getMotorNumber() + "," + ramp_in.getText() + "," + ramp_out.getText() + ">\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);

                                        try {
                                            Thread.sleep(250);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // Target in internal units: units 0 truncates to whole
                                        // units, and units 1 becomes truncated tenths, so 12.34
                                        // gives 123. The value is still a double when
                                        // concatenated, so the text carries a decimal point, as in
                                        // 123.0.
                                        double newPositionNumber = Double.parseDouble(current_position.getText().toString().replaceAll(",", "."));

                                        if (motorItem.getUnits() == 0) {
                                            newPositionNumber = (int) newPositionNumber;
                                        } else if (motorItem.getUnits() == 1) {
                                            newPositionNumber = newPositionNumber * 10;
                                            newPositionNumber = (int) newPositionNumber;
                                        }

                                        // SEND COMMAND GO! TO POSITION
                                        Bluetooth.mDataMDLP.setValue("<" + motorItem.getBoxNumber() + ",MMP,2," + motorItem.getMotorNumber() + "," + newPositionNumber + ">\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // update the screen
                                    current_position.setText("-");
                                    // The field was just reset to "-", which marks that no target
                                    // is pending and makes updateScreen skip the limit-bar
                                    // position.
                                    position_progress.setProgress(0);
                                    updateScreen();

                                    Bluetooth.data_received = "";

                                }
                            }
                        });

                    } // STOP MOVING
                    else if ( move_to_position_status == 1 || moving_command_given ) {

                        // Stop path: sends MEC with a fixed 500 instead of the ramp fields.
                        // Recentering the slider also sends speed 0 for the main bar.
                        move_to_position_status = 0;
                        moving_command_given = false;
                        // back to the centre of the slider
                        seekbar.setProgress(seekbar.getMax() / 2);

                        try {
                            Bluetooth.mDataMDLP.setValue("<" + motorItem.getBoxNumber() + ",MEC,2," + motorItem.getMotorNumber() + ",500>\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // update the screen
                        updateScreen();

                        Bluetooth.data_received = "";
                    }
                }
                else{
                    // Demo mode ignores the press. Otherwise the motor is still calibrating and a
                    // toast explains that no move is possible.
                    if ( !Bluetooth.demo_mode )
                        Toast.makeText(Freerun.this, R.string.freerun_move_not_possible, Toast.LENGTH_LONG).show();
                }
            }
        });

        // On Done, normalizes the typed target without sending anything. Units 0 truncates to a
        // whole number. Units 1 truncates to one decimal, so 12.37 becomes 123.7, then 123, and
        // shows as 12.3. Success sets position_entered_flag, so the go button turns green and
        // accepts the move.
        current_position.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    try {
                        double newPositionNumber = Double.parseDouble(current_position.getText().toString().replaceAll(",", "."));

                        if (motorItem.getUnits() == 0) {
                            current_position.setText(String.format("%.0f", (double) (int) newPositionNumber));
                        } else if (motorItem.getUnits() == 1) {
                            // cut to one decimal place
                            newPositionNumber = (int) (newPositionNumber * 10.0);
                            newPositionNumber = newPositionNumber / 10;
                            current_position.setText(String.format("%.1f", newPositionNumber));
                        }

                        // update the screen
                        position_entered_flag = true;
                        // Redraws so the go button color reflects the confirmed target and the
                        // limit bar shows the new position.
                        updateScreen();

                    } catch (Exception e) {
                        // Unparsable text leaves position_entered_flag as it was and only shows a
                        // toast.
                        Toast.makeText(Freerun.this, R.string.enter_a_number, Toast.LENGTH_LONG).show();
                    }
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        // Draws the screen once every listener exists. This also sets motorItem, which the request
        // below uses.
        updateScreen();

        // Posted with no delay, so it runs after onCreate returns. It asks the selected motor for
        // its position with MGP, unless the joystick panel is active.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run () {

                Bluetooth.data_received = "";

                if ( !joysticksActive ) {
                    try {
                        // request position
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MGP,1," + motorItem.getMotorNumber() + ">\r\n" );
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0);
    }

    /**
     * Rebuilds the motor card row, then shows one of three states for the selected motor: a notice
     * when the motor is off or in turntable or astro mode, the single-motor panel, or the joystick
     * panel. It relies on context and the views that onCreate set, and does nothing when
     * MOTORS_MAP is empty.
     */
    public static void updateScreen(){

        if ( !MotorObject.MOTORS_MAP.isEmpty() ) {

            // Cards are rebuilt from scratch on each call. The first card switches to joystick
            // mode.
            motorsContainer.removeAllViews();
            LinearLayout card = new LinearLayout(context);
            LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cameraLayoutParams.gravity=Gravity.CENTER_HORIZONTAL;
            cameraLayoutParams.weight = 1.0f;
            cameraLayoutParams.setMargins( Utils.pxFromDp(context, 16) , 0 , Utils.pxFromDp(context, 16) , 0);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setLayoutParams(cameraLayoutParams);
            card.setBackgroundResource(R.drawable.button_setting);
            // Tapping the joystick card deselects every motor, turns on joystick mode and redraws.
            card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    joysticksActive = true;
                    MotorObject.deselectAllFreerun();
                    updateScreen();
                }
            });

            LinearLayout.LayoutParams axisImageLayoutParams = new LinearLayout.LayoutParams(Utils.pxFromDp(context, 30), Utils.pxFromDp(context, 30));
            axisImageLayoutParams.setMargins(0, 0, 0, Utils.pxFromDp(context, 4));
            axisImageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            ImageView axis = new ImageView(context);
            axis.setImageResource(R.drawable.icon_freerun);
            if (joysticksActive) axis.setColorFilter(Color.parseColor("#FF1E90FF"));
            else axis.setColorFilter(Color.parseColor("#FF343434"));
            axis.setLayoutParams(axisImageLayoutParams);

            LinearLayout.LayoutParams axisTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            axisTextLayoutParams.gravity = Gravity.CENTER;

            TextView motor = new TextView(context);
            motor.setText("Joysticks");
            motor.setTextSize(12);
            motor.setLines(1);
            motor.setGravity(Gravity.LEFT);
            motor.setLayoutParams(axisTextLayoutParams);
            card.addView(axis);
            card.addView(motor);
            motorsContainer.addView(card);

            // check if some motor is selected
            boolean motorSelected = false;
            // Stops at the first motor marked as selected. If none is marked and joystick mode is
            // off, motor "1" becomes the default selection.
            for ( Map.Entry<String, MotorObject.Motor> element : MotorObject.MOTORS_MAP.entrySet()) {
                if ( element.getValue().getFreerunSelected() ){
                    motorSelected = true;
                    break;
                }
            }
            if ( !motorSelected && !joysticksActive )
                 MotorObject.MOTORS_MAP.get("1").setFreerunSelected(true);

            // Reads keys "1" to "n", where n is MOTORS_MAP.size(), so each of those keys must be
            // present. Motors linked by another motor get no card.
            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                final MotorObject.Motor element = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                if ( !element.isLinkedByOther ) {
                    card = new LinearLayout(context);
                    card.setOrientation(LinearLayout.VERTICAL);
                    // The card id is the motor id parsed as an integer, so the motor id text must
                    // be numeric.
                    card.setId(Integer.parseInt(element.getMotorId()));
                    card.setLayoutParams(cameraLayoutParams);
                    card.setBackgroundResource(R.drawable.button_setting);
                    // Tapping a card selects only that motor, leaves joystick mode, redraws and
                    // then requests the position. The request uses motorItem, which the redraw has
                    // just set to this motor.
                    card.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            MotorObject.deselectAllFreerun();
                            element.setFreerunSelected(true);
                            joysticksActive = false;
                            updateScreen();

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    Bluetooth.data_received = "";

                                    if (!joysticksActive) {
                                        try {
                                            // request position
                                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf( motorItem.getBoxNumber() ) + ",MGP,1," + motorItem.getMotorNumber() + ">\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, 0);
                        }
                    });

                    axis = new ImageView(context);
                    axis.setImageResource(R.drawable.icon_settings);
                    // The selected motor's icon is tinted differently from the rest, matching the
                    // joystick card's tinting.
                    if (element.getFreerunSelected()) axis.setColorFilter(Color.parseColor("#FF1E90FF"));
                    else axis.setColorFilter(Color.parseColor("#FF343434"));
                    axis.setLayoutParams(axisImageLayoutParams);

                    motor = new TextView(context);
                    motor.setText(element.getName());
                    motor.setTextSize(12);
                    motor.setLines(1);
                    motor.setGravity(Gravity.CENTER);
                    motor.setLayoutParams(axisTextLayoutParams);
                    card.addView(axis);
                    card.addView(motor);
                    motorsContainer.addView(card);
                }
            }

             // Reassigned on every call, so the listeners always act on the motor currently shown.
             motorItem = MotorObject.getSelectedFreerunMotor();
            // A motor that is off or in turntable or astro mode cannot be driven here, so both
            // panels are hidden and only the notice text shows.
            if (!motorItem.getState() || motorItem.getTurntableIsActive() || motorItem.getAstroIsActive()) {

                joystickLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
            }
            else {

                if (!joysticksActive) {

                    mainLayout.setVisibility(View.VISIBLE);
                    joystickLayout.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);

                    // The lens position field and its unit appear only when the motor's device
                    // profile reports a lens profile.
                    if ( MotionControlDevices.DEVICES_MAP.get( motorItem.getDevice() ).getLenseProfile() ){
                        current_position_lense.setVisibility(View.VISIBLE);
                        position_unit_lense.setVisibility(View.VISIBLE);
                    }
                    else{
                        current_position_lense.setVisibility(View.GONE);
                        position_unit_lense.setVisibility(View.GONE);
                    }

                    try {
                        // A motor that is still calibrating shows a calibration text in place of
                        // its position. The go button also refuses to move it.
                        if (motorItem.calibration_status != 0) {
                            current_position.setText(R.string.freerun_calibration);
                        }

                        // check the max speed conditions
                        double maxMotorSpeed = MotorObject.getMaxMotorSpeed(motorItem);
                        // Stored speeds above the current maximum are lowered to it. This can
                        // happen when the maximum changed since they were stored.
                        if ( motorItem.freerun_mtp_speed > maxMotorSpeed || motorItem.freerun_slide_speed > maxMotorSpeed ){
                            motorItem.freerun_slide_speed = maxMotorSpeed;
                            motorItem.freerun_mtp_speed = maxMotorSpeed;
                        }

                        // Units 0 shows the floored speed. Units 1 shows the stored tenths divided
                        // by 10, so 25 shows as 2.5.
                        if (motorItem.getUnits() == 0)
                            max_speed.setText( String.format("%.0f", Math.floor(motorItem.freerun_slide_speed) ) );
                        else if (motorItem.getUnits() == 1)
                            max_speed.setText( String.format("%.1f", motorItem.freerun_slide_speed / 10.0 ) );

                        ramp_in.setText(Integer.toString(motorItem.freerun_mtp_ramp_in));
                        ramp_out.setText(Integer.toString(motorItem.freerun_mtp_ramp_out));

                        seekbar_ease_in.setProgress(motorItem.freerun_mtp_ramp_in);
                        seekbar_ease_out.setProgress( motorItem.freerun_mtp_ramp_out);
                        // The speed bar shows speed as a percent of the maximum: a speed of 50
                        // with a maximum of 200 gives (int)(50/2.0) = 25.
                        seekbar_speed.setProgress((int)(motorItem.freerun_slide_speed / (maxMotorSpeed / 100)));

                        // The go button shows stop while a move is flagged. Otherwise it shows
                        // play, green once a target is confirmed and grey before that.
                        if (move_to_position_status == 1){
                            go_button.setImageResource(R.drawable.icon_stop_big);
                            go_button.setColorFilter(Color.parseColor("#FFFF0000"));
                        }
                        else {
                            go_button.setImageResource(R.drawable.icon_play_big);

                            if (position_entered_flag)
                                go_button.setColorFilter(Color.parseColor("#FF0DB30D"));
                            else
                                go_button.setColorFilter(Color.parseColor("#FF696969"));
                        }

                        move_negative.setColorFilter(Color.parseColor("#FFA9A9A9"));
                        move_plus.setColorFilter(Color.parseColor("#FFA9A9A9"));

                        // The unit name is looked up by the unit index, and the speed unit adds
                        // "/s".
                        position_unit.setText(MotorObject.unit_list.get(motorItem.getUnits()));

                        // update at the top
                        speed_unit.setText( MotorObject.unit_list.get(motorItem.getUnits()) + "/s" );

                        // The limit bar appears only when limits are active. Its ends are
                        // formatted like positions, whole units for units 0 and tenths divided by
                        // 10 for units 1.
                        if (motorItem.getLimitsActive()) {
                            limit_bar.setVisibility(LinearLayout.VISIBLE);
                            if (motorItem.getUnits() == 0) {
                                limit_low.setText(String.format("%.0f", motorItem.getLimits(true)));
                                limit_high.setText(String.format("%.0f", motorItem.getLimits(false)));
                            } else if (motorItem.getUnits() == 1) {
                                limit_low.setText(String.format("%.1f", motorItem.getLimits(true) / 10.0));
                                limit_high.setText(String.format("%.1f", motorItem.getLimits(false) / 10.0));
                            }

                            // set current position in units
                            if (!"-".equals( current_position.getText().toString() ) ) {

                                // Converts the shown position to internal units and places it
                                // between the limits. With a low limit of 0, a high limit of 1000
                                // and 25.0 shown in units 1, the value becomes 250, one percent is
                                // 10 and progress is 25. Non-numeric text such as the calibration
                                // message throws, and the catch below ends the refresh.
                                double currentPosition = Double.parseDouble( current_position.getText().toString() );
                                if (motorItem.getUnits() == 1) currentPosition *= 10.0;
                                double onePercent = (motorItem.getLimits(false) - motorItem.getLimits(true)) / 100.0;
                                int positionInPercent = (int) ((currentPosition - motorItem.getLimits(true)) / onePercent);
                                position_progress.setProgress(positionInPercent);
                            }
                        } else {
                            limit_bar.setVisibility(LinearLayout.INVISIBLE);
                        }
                    }
                    catch ( Exception e ){
                        e.printStackTrace();
                    }

                } else {

                    // Joystick panel: the single-motor panel is hidden and the slider rows are
                    // rebuilt from scratch.
                    joystickLayout.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);
                    seekbarContainer.removeAllViews();

                    // Builds one row per motor that is on and not in turntable or astro mode, each
                    // with a colored name and a slider that springs back to the center.
                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

                        final MotorObject.Motor element = MotorObject.MOTORS_MAP.get(Integer.toString(i));

                        if ( element.getState() && !element.getTurntableIsActive() && !element.getAstroIsActive() ) {

                            LinearLayout motorContainerObject = new LinearLayout(context);
                            LinearLayout.LayoutParams motor_layout_params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT
                            );
                            motor_layout_params.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16));
                            motorContainerObject.setOrientation(LinearLayout.HORIZONTAL);
                            motorContainerObject.setId(Integer.parseInt(element.getMotorId()));
                            motorContainerObject.setLayoutParams(motor_layout_params);

                            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                                    Utils.pxFromDp( context, 80 ),
                                    LinearLayout.LayoutParams.MATCH_PARENT
                            );
                            nameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

                            TextView nameObject = new TextView(context);
                            nameObject.setText(element.getName());
                            nameObject.setTextSize(16);
                            nameObject.setLines(1);
                            nameObject.setLayoutParams(nameParams);
                            nameObject.setTypeface(null, Typeface.BOLD);
                            nameObject.setBackgroundResource(R.drawable.button_setting);

                            // Name colors cycle through five colors by motor id modulo 5, so ids 1
                            // and 6 share a color.
                            if ((Integer.parseInt(element.getMotorId()) % 5) == 1) {
                                nameObject.setTextColor(Color.parseColor("#FFFF0000"));
                            } else if ((Integer.parseInt(element.getMotorId()) % 5) == 2) {
                                nameObject.setTextColor(Color.parseColor("#FFF77D02"));
                            } else if ((Integer.parseInt(element.getMotorId()) % 5) == 3) {
                                nameObject.setTextColor(Color.parseColor("#FFFA01D5"));
                            } else if ((Integer.parseInt(element.getMotorId()) % 5) == 4) {
                                nameObject.setTextColor(Color.parseColor("#FF07F44A"));
                            } else {
                                nameObject.setTextColor(Color.parseColor("#FF07F6F6"));
                            }

                            motorContainerObject.addView(nameObject);
                            SeekBar seekbarObject = (SeekBar) context.getLayoutInflater().inflate(R.layout.seekbar, null);
                            LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT
                            );
                            seekbarObject.setLayoutParams(seekbarParams);
                            seekbarObject.setThumb(context.getResources().getDrawable(R.drawable.custom_thumb));
                            // Range and center are set before the listener is attached, so
                            // building the row sends nothing.
                            if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                seekbarObject.setMax(1000);
                                seekbarObject.setProgress(500);
                            }
                            else{
                                seekbarObject.setMax(100);
                                seekbarObject.setProgress(50);
                            }
                            seekbarObject.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                    // Each change keeps the ScrollView from intercepting the drag
                                    // on this row.
                                    scrollView.requestDisallowInterceptTouchEvent(true);
                                    try {
                                        // Same speed formula as the main slider, applied to this
                                        // row's motor, which the listener captures when the row is
                                        // built.
                                        if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                            int steepness = MotorObject.slideBarCurve+1;
                                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf( element.getBoxNumber() ) + ",MFP,2," + element.getMotorNumber() + "," + Integer.toString( (int) ( Math.abs( Math.pow( progress - 500, steepness) ) * element.getMaxSpeedPercent() * (progress < 500 ? -100 : 100) / Math.pow( 500, steepness ) ) ) + ">\r\n" );
                                        }
                                        else{
                                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf( element.getBoxNumber() ) + ",MFP,2," + element.getMotorNumber() + "," + Integer.toString( ( progress - 50 ) * element.getMaxSpeedPercent() / 50 ) + ">\r\n" );
                                        }
                                        Bluetooth.writeCharacteristic( Bluetooth.mDataMDLP );
                                    } catch ( Exception e ) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                    if ( !Bluetooth.demo_mode ) {

                                        scrollView.requestDisallowInterceptTouchEvent(true);

                                        Bluetooth.data_received = "";

                                        moving_command_given = true;

                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // ramp in
                                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf( element.getBoxNumber() ) + ",MCI,2," + element.getMotorNumber() + "," + 600 + ">\r\n");
                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    // Recentering sends speed 0 through onProgressChanged, which
                                    // does not check fromUser, before the ramp-out commands.
                                    if (Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) >= 45) {
                                        seekbarObject.setProgress(500);
                                    }
                                    else{
                                        seekbarObject.setProgress(50);
                                    }

                                    Bluetooth.data_received = "";

                                    moving_command_given = false;

                                    // wait a bit
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( element.getBoxNumber() ) + ",MEC,2," + element.getMotorNumber() + "," + 600 + ">\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // wait a bit
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf( element.getBoxNumber() ) + ",MEC,2," + element.getMotorNumber() + "," + 600 + ">\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }) ;
                            motorContainerObject.addView(seekbarObject);
                            seekbarContainer.addView(motorContainerObject);
                        }
                    }

                    // Runs on a background thread because of its 200 ms pauses. It sends MCI
                    // ramp-in (ramp-in times 30) for each assigned axis motor, then MJR, which
                    // maps the X and Y axes to box and motor numbers.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {

                            // An axis set to "-" keeps these values, so MJR is sent with box "1"
                            // and motor "5" for it.
                            String motor_x = "5";
                            String box_x = "1";
                            String motor_y = "5";
                            String box_y = "1";

                            if (!spinnerX1.getSelectedItem().equals("-")) {

                                box_x = Integer.toString(MotorObject.MOTORS_MAP.get(Integer.toString(spinnerX1.getSelectedItemPosition() + 1)).getBoxNumber());
                                motor_x = MotorObject.MOTORS_MAP.get(Integer.toString(spinnerX1.getSelectedItemPosition() + 1)).getMotorNumber();


                                // wait a bit
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // ramp in
                                    Bluetooth.mDataMDLP.setValue("<" + box_x + ",MCI,2," + motor_x + "," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerX1.getSelectedItemPosition() + 1)).freerun_mtp_ramp_in * 30 + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (!spinnerY1.getSelectedItem().equals("-")) {
                                box_y = Integer.toString(MotorObject.MOTORS_MAP.get(Integer.toString(spinnerY1.getSelectedItemPosition() + 1)).getBoxNumber());
                                motor_y = MotorObject.MOTORS_MAP.get(Integer.toString(spinnerY1.getSelectedItemPosition() + 1)).getMotorNumber();

                                // wait a bit
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // ramp in
                                    Bluetooth.mDataMDLP.setValue("<" + box_y + ",MCI,2," + motor_y + "," + MotorObject.MOTORS_MAP.get(Integer.toString(spinnerY1.getSelectedItemPosition() + 1)).freerun_mtp_ramp_in * 30 + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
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
                                // SEND JOYSTICK SPEED COMMANDS
                                Bluetooth.mDataMDLP.setValue ( "<0,MJR,4," + box_x + "," + motor_x + "," + box_y + "," + motor_y + ">\r\n" );
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch ( Exception e ) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Hides the soft keyboard through the window token of the focused view. It is called after
     * each editor Done.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Divides by the exact density and rounds: 100 px at density 2.0 -> 50.
     */
    public static int dpFromPx(final Context context, final int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales by densityDpi/160 and truncates: 50 dp at 480 dpi gives 150 px, and 10 dp at 240 dpi
     * gives 15.
     */
    public static int pxFromDp(final Context context, final int dp) {
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0f));
    }

    /**
     * Marks the screen as active. In demo mode with no motors known, it adds the demo controller.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activity_active = true;
        if ( Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty() ) Utils.addDemoController();
    }

    /**
     * Marks the screen inactive and removes the "Joysticks" entry that onCreate appended to the
     * shared motor list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        activity_active = false;
        MotorObject.MOTORS_LIST.remove( "Joysticks" );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the shared menu but hides its quick setup item on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.quick_setup).setVisible(false);
        return true;
    }

    /**
     * Info opens the Info screen with an extra, cameras opens the camera selection, and home acts
     * like back. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch ( id ) {
            case R.id.action_info:
                Intent infoIntent = new Intent(this, Info.class);
                infoIntent.putExtra("1", "2");
                startActivity( infoIntent );
                return true;
            case R.id.cameras:
                BoxObject.showCamerasSelection( context );
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected( item );
    }
}
