package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Date;

/*

Handles all pro-mode stuff.

 */

@SuppressWarnings("ALL")
public class ProMode extends Activity {

    LayoutInflater inflater;
    MenuInflater menuInflater;
    public static View dialogView;

    Spinner spinnerShutterspeed;
    Spinner spinnerAperture;
    Spinner spinnerIso;
    public static int spinnerCheckShutterSpeed;
    public static int spinnerCheckAperture;
    public static int spinnerCheckIso;

    TextView cameraModel;
    public static SharedPreferences sharedPref;
    public static Activity context;
    public static boolean activity_active;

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
        ProModeObject.multilapseSlotNames[2] = sharedPref.getString("pro_multilapse_name_4", "Move #4");
        ProModeObject.multilapseSlotNames[2] = sharedPref.getString("pro_multilapse_name_5", "Move #5");
        ProModeObject.multilapseSlotNames[2] = sharedPref.getString("pro_multilapse_name_6", "Move #6");
        ProModeObject.multilapseSlotNames[2] = sharedPref.getString("pro_multilapse_name_7", "Move #7");
        ProModeObject.multilapseSlotNames[2] = sharedPref.getString("pro_multilapse_name_8", "Move #8");
        ProModeObject.multilapseSlotNames[2] = sharedPref.getString("pro_multilapse_name_9", "Move #9");
        ProModeObject.multilapseSlotNames[2] = sharedPref.getString("pro_multilapse_name_10", "Move #10");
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
            webview.loadUrl("http://192.168.42.1:8081");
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
}
