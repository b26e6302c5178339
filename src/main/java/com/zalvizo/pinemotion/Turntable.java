/*
 * Runs the turntable screen, where the user picks motors to spin continuously and sets each one's
 * ease-in, ease-out and speed. On start it loads the saved turntable settings into the shared
 * MotorObject.MOTORS_MAP entries. It then either asks which motors to use, or, when one is already
 * spinning, goes straight to updateScreen. updateScreen builds one column per chosen motor: a name
 * button that opens a settings dialog and a play/stop icon. Both send ERP (easing) and EST (state
 * and speed) text commands over Bluetooth.mDataMDLP and then rebuild the columns. Settings are
 * written back to preferences in onResume and onPause.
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Its helpers are static and read the static fields set in onCreate, so
 * showWarnAndMotorSelectDialog, updateScreen and the preference methods only work after onCreate
 * has run at least once.
 */
public class Turntable extends Activity {
    private final static String TAG = Turntable.class.getSimpleName();
    /**
     * Set to this activity in onCreate; the static helpers and listeners use it to build views and
     * dialogs, and the Back button in the selection dialog calls finish on it.
     */
    public static Activity context;
    /**
     * Preference file "TurntableData", opened in onCreate; loadSharedPrefs reads it and
     * saveSharedPrefs writes through editor.
     */
    private static SharedPreferences sharedPref;
    private static SharedPreferences.Editor editor;

    public static LinearLayout motorsContainer;
    public static ScrollView mainScroll;
    public static HorizontalScrollView motorsScroll;
    public static ProgressDialog progress;
    /**
     * Set true in onCreate and onResume and false in onPause; within this class it is only
     * written.
     */
    public static boolean activity_active;
    public static Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the preferences must be loaded into the motor objects before
        // showWarnAndMotorSelectDialog or updateScreen reads their turntable flags, and the three
        // views must be found before updateScreen fills motorsContainer.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.turntable_screen);

        // Reports the activity creation to analytics through the Utils helper before any setup.
        Utils.sendAnalyticsEvent(this, "ActivityCreated", "Turntable");

        // Keeps the display on while this screen is visible, for as long as a turntable runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mHandler = new Handler();

        getActionBar().setTitle(R.string.home_turntable);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        context = this;

        // Private to the app; keys inside are built per controller MAC and motor number, so
        // several controllers share one file.
        sharedPref = getSharedPreferences("TurntableData", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // Runs before the dialog below, so the selection checkboxes start from the saved use
        // flags.
        loadSharedPrefs();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mainScroll = (ScrollView) findViewById(R.id.turntables_main_scroll);
        motorsScroll = (HorizontalScrollView) findViewById(R.id.turntables_motor_scrollview);
        motorsContainer = (LinearLayout) findViewById(R.id.turntables_motors_container);

        activity_active = true;
        // Always called last, because it may call updateScreen, which needs motorsContainer and
        // the loaded settings.
        showWarnAndMotorSelectDialog();
    }

    /**
     * Decides whether to ask for motors first: it scans every motor for getTurntableIsActive and
     * stops at the first one found. If any motor is already spinning, the dialog is skipped and
     * the columns are drawn at once; otherwise a non-cancelable dialog lists the motors that can
     * be chosen.
     */
    public static void showWarnAndMotorSelectDialog() {
        // first check if any motor is currently running as turntable
        boolean no_motor_selected_for_turntable = true;
        Iterator it = MotorObject.MOTORS_MAP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            MotorObject.Motor element = (MotorObject.Motor) pair.getValue();
            if (element.getTurntableIsActive()) {
                no_motor_selected_for_turntable = false;
                break;
            }
        }

        // if no turntable is running, then show warning dialog
        if (no_motor_selected_for_turntable) {
            // The dialog is built entirely in code: a warning text, a prompt, and a scrolling list
            // of checkboxes inside nested vertical layouts that share one LayoutParams instance.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.warning_text);
            // Not cancelable, so the user must leave through Back (which closes the activity) or
            // Continue.
            builder.setCancelable(false);
            builder.setIcon(android.R.drawable.ic_dialog_info);

            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 8), Utils.pxFromDp(context, 16), Utils.pxFromDp(context, 12));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(layoutParams);
            layout.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout layoutTextWrapper = new LinearLayout(context);
            layoutTextWrapper.setOrientation(LinearLayout.VERTICAL);
            layoutTextWrapper.setLayoutParams(layoutParams);
            layoutTextWrapper.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams layoutTextViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutTextViewParams.gravity = Gravity.CENTER_VERTICAL;

            TextView warn_details = new TextView(context);
            warn_details.setText(R.string.warning_text_detail);
            warn_details.setTextColor(Color.parseColor("#FFDC143C"));
            warn_details.setTextSize(16);
            warn_details.setPadding(0, 20, 0, 20);
            warn_details.setLayoutParams(layoutTextViewParams);
            layoutTextWrapper.addView(warn_details);

            TextView motor_select = new TextView(context);
            motor_select.setText(R.string.turntable_motor_select);
            motor_select.setLayoutParams(layoutTextViewParams);
            motor_select.setPadding(0, 20, 0, 20);
            layoutTextWrapper.addView(motor_select);

            // show scroll window for selection
            ScrollView scrollWindow = new ScrollView(context);

            //create the view wrapper
            LinearLayout layoutScrollingWrapper = new LinearLayout(context);
            layoutScrollingWrapper.setOrientation(LinearLayout.VERTICAL);
            layoutScrollingWrapper.setLayoutParams(layoutParams);
            layoutScrollingWrapper.setGravity(Gravity.CENTER_VERTICAL);
            //create the tickboxes
            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                final MotorObject.Motor element = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                // Only motors whose getState is true and that are not busy with astro tracking get
                // a checkbox; a motor in astro mode can't be chosen here.
                if (element.getState() && !element.getAstroIsActive()) { // we do not allow to select motor when used for astro tracking
                    // create checkbox for turntable
                    final CheckBox chkBox = new CheckBox(context);
                    chkBox.setText(element.getName());
                    chkBox.setTextSize(14);
                    // Starts from the use flag loaded from preferences, so earlier choices come
                    // back checked.
                    chkBox.setChecked(element.getUseForTurntable());
                    chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The flag is changed on the motor object the moment the box is
                            // ticked, not when Continue is pressed; Back keeps the new flags in
                            // memory and onPause then saves them.
                            if(isChecked) {
                                element.setUseForTurntable(true);
                            } else {
                                element.setUseForTurntable(false);
                            }
                        }
                    });

                    layoutScrollingWrapper.addView(chkBox);
                }
            }

            scrollWindow.addView(layoutScrollingWrapper);
            layoutTextWrapper.addView(scrollWindow);
            layout.addView(layoutTextWrapper);
            builder.setView(layout);

            // Back cancels the dialog and closes the whole activity, since the screen has nothing
            // to show without a choice.
            builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    context.finish();
                }
            });

            // only show positive when at least one motor can be selected
            if(layoutScrollingWrapper.getChildCount() > 0) {
                // Added only when the list holds at least one checkbox; with no eligible motor the
                // dialog offers just Back. Continue draws the columns for the ticked motors, and
                // with none ticked the container stays empty.
                builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // layout main screen
                        updateScreen();
                    }
                });
            }
            // Nothing waits for the dialog; its button listeners do the follow-up work.
            AlertDialog dialogPicture = builder.create();
            dialogPicture.show();
        } else {
            // layout screen
            updateScreen();
        }
    }

    /**
     * Writes four ints per motor with getState true, under keys of the form
     * MAC_motorNumber_turntable_rampin, _rampout, _speed and _use; the use flag is stored as 1 or
     * 0. Motors whose getState is false are left as they are in the file.
     */
    public static void saveSharedPrefs() {
        // save motor data separately
        try {
            Iterator it = MotorObject.MOTORS_MAP.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                MotorObject.Motor element = (MotorObject.Motor) pair.getValue();
                if (element.getState()) {
                    Turntable.editor.putInt(element.getBoxMac()+"_"+element.getMotorNumber()+"_turntable_rampin", element.getTurntableEaseIn());
                    Turntable.editor.putInt(element.getBoxMac()+"_"+element.getMotorNumber()+"_turntable_rampout", element.getTurntableEaseOut());
                    Turntable.editor.putInt(element.getBoxMac()+"_"+element.getMotorNumber()+"_turntable_speed", element.getTurntableSpeed());
                    // The boolean is stored as an int so loadSharedPrefs can read it back with
                    // getInt and compare with 1.
                    Turntable.editor.putInt(element.getBoxMac()+"_"+element.getMotorNumber()+"_turntable_use", element.getUseForTurntable() ? 1 : 0);
                }
            }

            // apply saved settings
            Turntable.editor.commit();

        } catch (Exception ex) {
            // commit is synchronous; any exception while building keys or writing is printed and
            // the save is dropped.
            ex.printStackTrace();
        }
    }

    /**
     * The mirror of saveSharedPrefs with the same key scheme; only motors with getState true are
     * updated. Missing keys fall back to 20 for ease-in, ease-out and speed, and 0 (not used) for
     * the use flag.
     */
    public static void loadSharedPrefs() {
        // update motor data separately
        Iterator it = MotorObject.MOTORS_MAP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            MotorObject.Motor element = (MotorObject.Motor) pair.getValue();
            if(element.getState()) {
                element.setTurntableEaseIn(sharedPref.getInt(element.getBoxMac()+"_"+element.getMotorNumber()+"_turntable_rampin", 20));
                element.setTurntableEaseOut(sharedPref.getInt(element.getBoxMac()+"_"+element.getMotorNumber()+"_turntable_rampout", 20));
                element.setTurntableSpeed(sharedPref.getInt(element.getBoxMac()+"_"+element.getMotorNumber()+"_turntable_speed",20));
                // Only the stored value 1 turns the flag on; absent keys and any other number give
                // false.
                element.setUseForTurntable(sharedPref.getInt(element.getBoxMac()+"_"+element.getMotorNumber()+"_turntable_use",0) == 1);
            }
        }
    }

    // display turntable motors
    public static void updateScreen() {

        // first update all motor status objects
        MotorObject.checkMotorsCalibrationStatus(context);

        // display the motors screen
        motorsContainer.removeAllViews();
        // The container was just cleared, so each call rebuilds every column from the current
        // motor objects; the dialog and play/stop handlers rely on this to refresh the screen by
        // calling updateScreen again.
        motorsContainer.setVerticalScrollBarEnabled(false);
        motorsContainer.setHorizontalScrollBarEnabled(false);

        // Same numeric key walk as in the selection dialog; a column is added only for a motor
        // whose getState is true and that is marked for turntable use.
        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {

            final MotorObject.Motor element = MotorObject.MOTORS_MAP.get(Integer.toString(i));
            if (element.getState() && element.getUseForTurntable()) {
                LinearLayout lltb = new LinearLayout(Turntable.context);
                LinearLayout.LayoutParams llltblp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llltblp.gravity = Gravity.CENTER_HORIZONTAL;
                llltblp.setMargins(Utils.pxFromDp(Turntable.context, 16), Utils.pxFromDp(Turntable.context, 16),
                        Utils.pxFromDp(Turntable.context, 16), 0);
                lltb.setOrientation(LinearLayout.VERTICAL);
                // The column's view id is the motor id parsed as an int, so getMotorId must hold a
                // decimal number or parseInt throws.
                lltb.setId(Integer.parseInt(element.getMotorId()));
                lltb.setLayoutParams(llltblp);
                lltb.setPadding(0, Utils.pxFromDp(Turntable.context, 8), 0, 0);

                // show turntable name
                final LinearLayout.LayoutParams nameLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nameLP.gravity = Gravity.CENTER;

                //turntable name/settings
                final TextView tv = new TextView(Turntable.context);
                tv.setText(element.getName());
                tv.setTextSize(16);
                tv.setLines(1);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(nameLP);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setBackgroundResource(R.drawable.button_setting);
                // Picks one of five text colours from the motor id modulo 5; for example ids 1 and
                // 6 share a colour, and ids 5 and 10 take the default branch.
                switch (Integer.parseInt(element.getMotorId()) % 5) {
                    case 1:
                        tv.setTextColor(Color.parseColor("#FF0D37F3"));
                        break;
                    case 2:
                        tv.setTextColor(Color.parseColor("#FFF77D02"));
                        break;
                    case 3:
                        tv.setTextColor(Color.parseColor("#FFFA01D5"));
                        break;
                    case 4:
                        tv.setTextColor(Color.parseColor("#FF07F44A"));
                        break;
                    default:
                        tv.setTextColor(Color.parseColor("#FF07F6F6"));
                        break;
                }
                // Tapping the name opens a settings dialog with sliders for ease-in, ease-out and
                // speed, each started from the motor's current values.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Turntable.context);
                        // Not cancelable, so the dialog closes only through Set or Cancel; Cancel
                        // leaves the motor unchanged.
                        builder.setCancelable(false);
                        builder.setTitle(element.getName()+" "+Turntable.context.getResources().getString(R.string.motor_settings));
                        builder.setIcon(android.R.drawable.ic_menu_manage);

                        LinearLayout layout = new LinearLayout(Turntable.context);
                        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        linLayoutParam.gravity = Gravity.CENTER;
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setLayoutParams(linLayoutParam);

                        final TextView value_in = new TextView(Turntable.context);
                        value_in.setTextSize(20);
                        value_in.setGravity(Gravity.CENTER_VERTICAL);
                        value_in.setText(Turntable.context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(element.getTurntableEaseIn()) + "%");
                        value_in.setPadding(0, 40, 0, 0);
                        // One LayoutParams object is shared by the three value labels; the later
                        // gravity assignments set the same value again.
                        LinearLayout.LayoutParams linLayoutParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        linLayoutParam2.gravity = Gravity.CENTER_HORIZONTAL;
                        value_in.setLayoutParams(linLayoutParam2);
                        layout.addView(value_in);

                        // The ease sliders keep SeekBar's default maximum, so their values run 0
                        // to 100 percent.
                        final SeekBar seekbar_in = new SeekBar(Turntable.context);
                        seekbar_in.setProgress(element.getTurntableEaseIn());
                        seekbar_in.setPadding(70, 30, 70, 50);
                        layout.addView(seekbar_in);

                        final TextView value_out = new TextView(Turntable.context);
                        value_out.setTextSize(20);
                        value_out.setGravity(Gravity.CENTER_VERTICAL);
                        value_out.setText(Turntable.context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(element.getTurntableEaseOut()) + "%");
                        value_out.setPadding(0, 40, 0, 0);
                        linLayoutParam2.gravity = Gravity.CENTER_HORIZONTAL;
                        value_out.setLayoutParams(linLayoutParam2);
                        layout.addView(value_out);

                        final SeekBar seekbar_out = new SeekBar(Turntable.context);
                        seekbar_out.setProgress(element.getTurntableEaseOut());
                        seekbar_out.setPadding(70, 30, 70, 50);
                        layout.addView(seekbar_out);

                        // Keeps ease-in plus ease-out at most 100. Example: out is 40 and in is
                        // dragged to 70; 70 > 100 - 40, so out is pushed to 30. That change fires
                        // out's listener, but 30 > 100 - 70 is false, so the two listeners don't
                        // loop.
                        seekbar_in.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                value_in.setText(Turntable.context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(progress) + "%");
                                int maxTotal = 100;
                                if(progress > (maxTotal - seekbar_out.getProgress())) {
                                    seekbar_out.setProgress(maxTotal - progress);
                                    value_out.setText(Turntable.context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(maxTotal - progress) + "%");
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        // The mirror of the ease-in rule: raising ease-out past 100 minus ease-in
                        // lowers ease-in to the remainder, and the label is updated too.
                        seekbar_out.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                value_out.setText(Turntable.context.getResources().getString(R.string.ease_out) + ": " + Integer.toString(progress) + "%");
                                int maxTotal = 100;
                                if(progress > (maxTotal - seekbar_in.getProgress())) {
                                    seekbar_in.setProgress(maxTotal - progress);
                                    value_in.setText(Turntable.context.getResources().getString(R.string.ease_in) + ": " + Integer.toString(maxTotal - progress) + "%");
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        final TextView speed = new TextView(Turntable.context);
                        speed.setTextSize(20);
                        speed.setGravity(Gravity.CENTER_VERTICAL);
                        speed.setText(Turntable.context.getResources().getString(R.string.move_speed) + ": " + Integer.toString(element.getTurntableSpeed()) + "%");
                        speed.setPadding(0, 40, 0, 0);
                        linLayoutParam2.gravity = Gravity.CENTER_HORIZONTAL;
                        speed.setLayoutParams(linLayoutParam2);
                        layout.addView(speed);

                        final SeekBar seekbar_speed = new SeekBar(Turntable.context);
                        // Speed is signed from -100 to 100, so the slider runs 0 to 200 with an
                        // offset of 100; a speed of -20 is shown at position 80, and position 150
                        // means +50.
                        seekbar_speed.setMax(200);
                        seekbar_speed.setProgress(element.getTurntableSpeed()+100);
                        seekbar_speed.setPadding(70, 30, 70, 50);
                        layout.addView(seekbar_speed);
                        seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Shows the signed value by removing the 100 offset, e.g. position
                                // 30 shows -70%.
                                speed.setText(Turntable.context.getResources().getString(R.string.move_speed) + ": " + Integer.toString(progress-100) + "%");
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) { }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) { }
                        });

                        builder.setView(layout);

                        builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
                            // Set stores the slider values on the motor, then sends ERP with the
                            // easing, then EST with the state and speed, and finally rebuilds the
                            // columns. Values are only saved to preferences later, by
                            // saveSharedPrefs in onPause or onResume.
                            public void onClick(DialogInterface dialog, int which) {

                                // update settings locally
                                element.setTurntableEaseIn(seekbar_in.getProgress());
                                element.setTurntableEaseOut(seekbar_out.getProgress());
                                element.setTurntableSpeed(seekbar_speed.getProgress()-100);
                                // The 200 ms pauses run on the UI thread and space out the writes
                                // to the same characteristic. The ERP message has the form
                                // <box,ERP,3,motor,in,out> plus CR LF, e.g. box 1, motor 2, ease
                                // 20 and 30 give "<1,ERP,3,2,20,30>".
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }

                                // update settings remotely
                                try {
                                    // send the easing values (ERP request)
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",ERP,3," + element.getMotorNumber() + "," +
                                            element.getTurntableEaseIn() + "," + element.getTurntableEaseOut() + ">\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // otherwise always keep turned off
                                if(element.getTurntableSpeed() == 0) {
                                    // A speed of 0 also marks the motor inactive, so the EST below
                                    // sends state 0 and the rebuilt column shows the play icon.
                                    element.setTurntableIsActive(false);
                                }

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }

                                // update button status
                                try {
                                    // send the turntable state and speed (EST request)
                                    Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) +
                                            ",EST,3," + element.getMotorNumber() + "," + (element.getTurntableIsActive() ? "1" : "0") +
                                            "," + Integer.toString(element.getTurntableSpeed()*element.getMaxSpeedPercent()/100) +
                                            ">\r\n");
                                    // The EST speed is the signed speed scaled by the motor's
                                    // maximum speed percent with integer division, which truncates
                                    // toward zero: 50 with 80 gives 40, and -25 with 50 gives
                                    // -1250 / 100 = -12.
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // update screen
                                updateScreen();
                            }
                        });

                        // Cancel discards the slider positions; the motor keeps its earlier values
                        // and nothing is sent.
                        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });

                        // Create the alert dialog using alert dialog builder
                        AlertDialog dialog = builder.create();

                        // Finally, display the alert dialog
                        dialog.show();
                    }
                });

                // set text views
                lltb.addView(tv);

                // Play/Stop button icon
                final ImageView playStop = new ImageView(context);
                // The icon is 50 dp square, centred under the name, with 24 dp above it.
                LinearLayout.LayoutParams playStopLP = new LinearLayout.LayoutParams(Utils.pxFromDp(Turntable.context, 50), Utils.pxFromDp(Turntable.context, 50));
                playStopLP.gravity = Gravity.CENTER;
                playStopLP.setMargins(0, Utils.pxFromDp(Turntable.context, 24), 0, 0);
                // The icon shows the action a tap will take: play while the motor is inactive and
                // stop while it turns.
                if (!element.getTurntableIsActive()) {
                    playStop.setImageResource(R.drawable.icon_play_big);
                    playStop.setColorFilter(Color.parseColor("#FF0DB30D"));
                } else {
                    playStop.setImageResource(R.drawable.icon_stop_big);
                    playStop.setColorFilter(Color.parseColor("#FFDC143C"));
                }
                playStop.setLayoutParams(playStopLP);
                // Flips getTurntableIsActive on the motor and swaps the icon. On start, it also
                // posts a usage record in the background, then sends ERP so the controller has the
                // easing before it moves. Both paths then send EST with the new state and scaled
                // speed and rebuild all columns.
                playStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggle turntable motorStatus
                        boolean tobeStatus = false;
                        if (element.getTurntableIsActive()) {
                            tobeStatus = false;
                            element.setTurntableIsActive(tobeStatus); // turn off
                            playStop.setImageResource(R.drawable.icon_play_big);
                            playStop.setColorFilter(Color.parseColor("#FF0DB30D"));
                        } else {
                            tobeStatus = true;
                            element.setTurntableIsActive(tobeStatus); // turn on
                            playStop.setImageResource(R.drawable.icon_stop_big);
                            playStop.setColorFilter(Color.parseColor("#FFDC143C"));

                            // track analytics for turntable start on server
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                // Runs on AsyncTask's shared thread pool so the network call stays
                                // off the UI thread; any failure is printed and ignored.
                                @Override
                                public void run() {
                                    try {
                                        Calendar cal = Calendar.getInstance();
                                        String dateStr;
                                        // Calendar.MONTH counts from 0, hence the +1; parts are
                                        // not zero-padded, so March 5 gives year_3_5.
                                        dateStr = "".concat(Integer.toString(cal.get(Calendar.YEAR))+"_"+Integer.toString(cal.get(Calendar.MONTH)+1)+"_"+Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
                                        String timeStr;
                                        // Also unpadded: 9:05:03 becomes "9:5:3".
                                        timeStr = "".concat(Integer.toString(cal.get(Calendar.HOUR_OF_DAY))+":"+Integer.toString(cal.get(Calendar.MINUTE))+":"+Integer.toString(cal.get(Calendar.SECOND)));

                                        String macList = "";
                                        // Joins every controller's MAC address from BOX_MAP keys
                                        // "1" up to its size with "/" between them, e.g. three
                                        // controllers give first/second/third with no leading or
                                        // trailing slash.
                                        for (int i = 1; i <= BoxObject.BOX_MAP.size(); i++) {
                                            // The "/" is put before the MAC address, and only
                                            // from the second controller on.
                                            if(i > 1) {
                                                macList = macList.concat("/");
                                            }
                                            // only get values for this particular Controller through the Main Object Array
                                            macList = macList.concat(BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress());
                                        }

                                        // The record is A,date,time,macs and is sent as the value
                                        // query parameter of a POST with no body.
                                        String command = "A,"+dateStr+","+timeStr+","+macList;
                                        HttpClient httpclient = new DefaultHttpClient();
                                        HttpPost httppost = new HttpPost("https://www.turntable-stats.example/data/app/PineMotionAppTurntableTracking.php?value=" + command);
                                        try {
                                            httpclient.execute(httppost);
                                        } finally {
                                            // Shutting the connection manager in finally frees the
                                            // client even when execute throws.
                                            httpclient.getConnectionManager().shutdown();
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });


                            // first update the easing values
                            try {
                                // Pause before the ERP write, as in the settings dialog, so
                                // successive characteristic writes are spaced 200 ms apart.
                                Thread.sleep(200);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }

                            // update settings remotely
                            try {
                                // send the easing values (ERP request)
                                Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) + ",ERP,3," + element.getMotorNumber() + "," +
                                        element.getTurntableEaseIn() + "," + Integer.toString(element.getTurntableEaseOut()) + ">\r\n");
                                // Only the start path sends ERP; a stop sends just the EST below
                                // with state 0.
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Both the start and stop paths go through this pause and the EST write.
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        // update button status
                        try {
                            // send the turntable state and speed (EST request)
                            Bluetooth.mDataMDLP.setValue("<" + String.valueOf(element.getBoxNumber()) +
                                    ",EST,3," + element.getMotorNumber() + "," + (element.getTurntableIsActive() ? "1" : "0") +
                                    "," + Integer.toString(element.getTurntableSpeed()*element.getMaxSpeedPercent()/100) +
                                    ">\r\n");
                            // The state field comes from the flag just toggled above, so this
                            // message both starts and stops the motor.
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Rebuilding redraws every column from the motor objects, not just the one
                        // tapped.
                        updateScreen();
                    }
                });
                lltb.addView(playStop);
                // add motor column to the container
                motorsContainer.addView(lltb);
            }
        }
    }

    @Override
    protected void onResume() {
        // Marks the activity active again before the preferences are written.
        super.onResume();
        activity_active = true;

        // check if demo mode is set and motor list is empty, then add demo motors to motors map
        if(Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()) {
            // In demo mode with no motors known, demo motors are added so the map is not empty.
            Utils.addDemoController();
        }
        // The current in-memory turntable settings and the home screen's mode status are written
        // here as well as on pause.
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves settings changed on this screen, such as checkbox choices and dialog values,
        // before the activity leaves the foreground.
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        activity_active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the shared app menu and hides the quick setup entry on this screen.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        // Hide menu items
        menu.findItem(R.id.quick_setup).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns as Back does; cameras opens the camera picker with this activity as context;
        // info starts the Info activity with the extra "1" set to "7". Other items go to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.cameras:
                BoxObject.showCamerasSelection(context);
                return true;
            case R.id.action_info:
                Intent intent = new Intent(this, Info.class);
                intent.putExtra("1", "7");
                startActivity(intent);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
