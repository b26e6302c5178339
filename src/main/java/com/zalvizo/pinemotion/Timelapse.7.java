package com.zalvizo.pinemotion;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import java.util.Date;
import java.util.Map;

/**
 * This file holds part of the Timelapse activity: the static state it shares,
 * the dialog and background request for motor positions, the routines that
 * save and restore preferences, and the activity lifecycle and menu handling.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Timelapse extends FragmentActivity {
    public static Activity context;

    public static ProgressDialog progress;
    public static boolean activity_active;
    public static boolean request_positions_tl=false;
    public static EditText fps;
    public static SharedPreferences.Editor editor;
    public static SharedPreferences sharedPref;


    // Shows a modal dialog and, off the UI thread, requests every motor's position for the newest
    // keyframe. context must be set before this is called.
    public static void getMotorPositions(){
        progress = new ProgressDialog(context);
        progress.setTitle("Loading...");
        progress.setMessage("Adding KeyFrame");
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // This sleep runs on the UI thread inside the click handler.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try{
                    // If the list is empty, remove throws before setCount runs, so the count is
                    // only lowered when a keyframe was really removed. On Cancel this drops the
                    // newest keyframe, the one this dialog was adding.
                    TimelapseObject.TLKeyFrames_LIST.remove(TimelapseObject.getCount()-1);
                    TimelapseObject.setCount(TimelapseObject.getCount()-1);
                }catch (Exception e){
                    e.printStackTrace();
                }
                dialogInterface.dismiss();
            }
        });
        progress.show();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                    MotorObject.Motor test_motor = entry.getValue();
                    try {
                        // Waits 300 ms before each request, including the first. An interrupt is
                        // only printed and the loop goes on.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Both are reset before every write, so each motor's request starts with an
                    // empty receive buffer and the flag set again.
                    Bluetooth.data_received="";
                    request_positions_tl=true;
                    try {
                        // Asks each motor for its position for the newest keyframe, index count-1.
                        // For example, box 1, motor 2 and count 3 give "<1,TPO,3,2,2>\r\n".
                        Bluetooth.mDataMDLP.setValue("<"+test_motor.getBoxNumber()+",TPO,3,"+test_motor.getMotorNumber()+ "," + Integer.toString(TimelapseObject.getCount() - 1)+">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // Writes per-motor timelapse settings, every keyframe and the global timelapse values to
    // prefs, then commits.
    public static void saveSharedPrefs(){
        try {
            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor selected_motor=entry.getValue();
                editor.putInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber()+ "_tl_rampin", selected_motor.getTimelapseEaseIn());
                editor.putInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber()+ "_tl_rampout", selected_motor.getTimelapseEaseOut());
                editor.putInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber()+ "_tl_speed", selected_motor.getTimelapseSpeed());


                    for (int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                        // Per-motor keys use the box MAC and motor number, with keyframes numbered
                        // from 1. The position maps are keyed by "boxNumber.motorNumber" instead.
                        // Any exception here skips all later puts and the commit.
                        editor.putString(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_pos_" + (i + 1), Double.toString(TimelapseObject.TLKeyFrames_LIST.get(i).positions.get(selected_motor.getBoxNumber()+"."+selected_motor.getMotorNumber())));
                        editor.putInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_static_" + (i + 1), TimelapseObject.TLKeyFrames_LIST.get(i).is_static.get(selected_motor.getBoxNumber()+"."+selected_motor.getMotorNumber()) ? 1 : 0);
                    }

            }
            // loadSharedPrefs reads this count back and raises it to at least 2.
            editor.putInt("tl_num_keyframes", TimelapseObject.TLKeyFrames_LIST.size());
            for (int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                editor.putInt("tl_time_" + (i + 1), TimelapseObject.TLKeyFrames_LIST.get(i).frame);
                editor.putString("tl_percentage_"+(i+1), Double.toString(TimelapseObject.TLKeyFrames_LIST.get(i).percentage));
                editor.putInt("tl_keyframe_set_" + (i + 1), TimelapseObject.TLKeyFrames_LIST.get(i).is_set ? 1 : 0);
            }
            editor.putInt("tl_focus", TimelapseObject.t_focus);
            editor.putInt("tl_shutter", TimelapseObject.t_shutter);
            editor.putInt("tl_delay", TimelapseObject.t_delay);
            editor.putInt("tl_static", TimelapseObject.t_static);
            editor.putInt("tl_interval", TimelapseObject.t_interval);
            editor.putBoolean("tl_slave", TimelapseObject.slave_status);
            // Doubles are stored as strings because SharedPreferences has no double type.
            // Double.valueOf reads them back exactly.
            editor.putString("tl_fps", Double.toString(TimelapseObject.fps));
            editor.putString("tl_length", Double.toString(TimelapseObject.t_length));
            editor.putString("tl_recording", Double.toString(TimelapseObject.t_recording));
            editor.putInt("tl_pictures", TimelapseObject.num_frames);
            editor.putInt("tl_keep_active", TimelapseObject.keep_active  ? 1 : 0);
            editor.putInt("tl_loop", TimelapseObject.looping_status  ? 1 : 0);
            editor.putInt("tl_shedule_start", TimelapseObject.schedule_start  ? 1 : 0);
            editor.putInt("tl_delay_minutes", TimelapseObject.start_delay_minutes);
            editor.putInt("tl_delay_type", TimelapseObject.start_delay_type);
            editor.putInt("tl_frames_keep_active_on", TimelapseObject.frame_count_keep_active_on);
            editor.putInt("tl_frames_loop_off", TimelapseObject.frame_count_loop_mode_off);
            editor.putLong("tl_start_time", TimelapseObject.start_time_seconds);
            editor.putString("tl_timestamp", TimelapseObject.time_stamp);
            editor.putInt("tl_numpickerstep", TimelapseObject.frameNumberPickerStep);
            editor.putString("tl_seconds_start", Double.toString(TimelapseObject.millis_start));
            editor.putString("tl_seconds_end", Double.toString(TimelapseObject.millis_end));
            editor.putString("tl_seconds_pause", Double.toString(TimelapseObject.millis_pause));
            editor.putString("tl_seconds_pause_delta", Double.toString(TimelapseObject.millis_delta_pause));
            editor.commit();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    // Rebuilds the keyframe list and timelapse settings from prefs; the defaults apply when keys
    // are missing.
    public static void loadSharedPrefs(){
        // Restores state only when the count is zero, so keyframes already in memory are never
        // overwritten.
        if (TimelapseObject.getCount() == 0) {
            int number_of_keyframes = sharedPref.getInt("tl_num_keyframes", 2);
            // At least two keyframes are always created, even if a smaller number was saved.
            if (number_of_keyframes < 2)
                number_of_keyframes = 2;
            for (int i=0;i<number_of_keyframes;i++)
                TimelapseObject.TLKeyFrames_LIST.add(new TimelapseObject());
            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor selected_motor=entry.getValue();
                // Only motors whose state is true are restored. Other motors get no position or
                // static entries in the keyframe maps.
                if(selected_motor.getState()){
                    selected_motor.setTimelapseEaseIn(sharedPref.getInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_rampin", 0));
                    selected_motor.setTimelapseEaseOut(sharedPref.getInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_rampout", 0));
                    selected_motor.setTimelapseSpeed(sharedPref.getInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_speed", 60));
                    try {

                        for (int i = 0; i < TimelapseObject.TLKeyFrames_LIST.size(); i++) {
                                TimelapseObject.TLKeyFrames_LIST.get(i).positions.put(selected_motor.getBoxNumber() + "." + selected_motor.getMotorNumber(), Double.valueOf((sharedPref.getString(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_pos_" + (i + 1), "0"))));
                                // A keyframe with no saved value counts as static (default 1).
                                TimelapseObject.TLKeyFrames_LIST.get(i).is_static.put(selected_motor.getBoxNumber() + "." + selected_motor.getMotorNumber(), ((sharedPref.getInt(selected_motor.getBoxMac() + "_" + selected_motor.getMotorNumber() + "_tl_static_" + (i + 1), 1)) == 1));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            TimelapseObject.t_focus = sharedPref.getInt("tl_focus", 0);
            TimelapseObject.t_shutter = sharedPref.getInt("tl_shutter", 3);
            TimelapseObject.t_delay = sharedPref.getInt("tl_delay", 5);
            TimelapseObject.t_interval = sharedPref.getInt("tl_interval", 30);
            TimelapseObject.slave_status = sharedPref.getBoolean("tl_slave", false);
            TimelapseObject.fps = Double.valueOf((sharedPref.getString("tl_fps", "25")));
            TimelapseObject.t_length = Double.valueOf((sharedPref.getString("tl_length", "20")));
            TimelapseObject.t_recording = Double.valueOf((sharedPref.getString("tl_recording", "650")));
            TimelapseObject.num_frames = sharedPref.getInt("tl_pictures", 500);
            TimelapseObject.keep_active = sharedPref.getInt("tl_keep_active", 0) != 0;
            TimelapseObject.looping_status = sharedPref.getInt("tl_loop", 0) != 0;
            // Loop mode is forced off when box "1" reports a version below 31. This needs box "1"
            // in BOX_MAP with a numeric version string.
            if(Integer.parseInt(BoxObject.BOX_MAP.get("1").getVersionNumber()) < 31){
                TimelapseObject.looping_status = false;
            }
            TimelapseObject.schedule_start = sharedPref.getInt("tl_shedule_start", 0) != 0;
            TimelapseObject.start_delay_minutes = sharedPref.getInt("tl_delay_minutes", 0);
            TimelapseObject.start_delay_type = sharedPref.getInt("tl_delay_type", 0);
            TimelapseObject.start_time_seconds = sharedPref.getLong("tl_start_time", 0);
            // Date takes milliseconds since the epoch, so the stored long is used as milliseconds
            // here.
            TimelapseObject.start_time=new Date(TimelapseObject.start_time_seconds);
            TimelapseObject.frame_count_keep_active_on = sharedPref.getInt("tl_frames_keep_active_on", 0);
            TimelapseObject.frame_count_loop_mode_off = sharedPref.getInt("tl_frames_loop_off", 0);
            TimelapseObject.time_stamp = sharedPref.getString("tl_timestamp", "00000000");
            TimelapseObject.frameNumberPickerStep = sharedPref.getInt("tl_numpickerstep", 1);
            TimelapseObject.millis_start = Double.valueOf((sharedPref.getString("tl_seconds_start", "0")));
            TimelapseObject.millis_end = Double.valueOf((sharedPref.getString("tl_seconds_end", "0")));
            TimelapseObject.millis_pause = Double.valueOf((sharedPref.getString("tl_seconds_pause", "0")));
            TimelapseObject.millis_delta_pause = Double.valueOf((sharedPref.getString("tl_seconds_pause_delta", "0")));
            for (int i = 0; i < number_of_keyframes; i++) {
                try {
                    TimelapseObject.TLKeyFrames_LIST.get(i).frame = sharedPref.getInt("tl_time_" + (i + 1), 0);
                    TimelapseObject.TLKeyFrames_LIST.get(i).percentage = Double.valueOf(sharedPref.getString("tl_percentage_" + (i + 1), "0"));
                    // Needs fps, which was loaded above; moving this before the fps line would use
                    // the old rate. For example, frame 250 at 25 fps gives a time of 10.0.
                    TimelapseObject.TLKeyFrames_LIST.get(i).time = TimelapseObject.TLKeyFrames_LIST.get(i).frame / TimelapseObject.fps;
                    TimelapseObject.TLKeyFrames_LIST.get(i).is_set = sharedPref.getInt("tl_keyframe_set_" + (i + 1), 0) == 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The first failing keyframe ends the loop, and later keyframes keep their
                    // constructor values.
                    break;
                }
            }
            // Called only after every value and keyframe has been loaded.
            TimelapseIntervalFragment.getMaxMotorTime();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activity_active=true;
        if(Bluetooth.demo_mode && MotorObject.MOTORS_MAP.isEmpty()){
            com.zalvizo.pinemotion.Utils.addDemoController();
        }
        // The timer runs again for status 3, or for status 1 with a scheduled start and a positive
        // delay.
        if(TimelapseObject.timelapse_status==3 || (TimelapseObject.timelapse_status==1 && TimelapseObject.schedule_start && TimelapseObject.start_delay_minutes >0))
            TimelapseObject.startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, since onDestroy is not guaranteed to run.
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        TimelapseObject.stopTimer();
        activity_active=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before saving so the pause moment is persisted. The value is whole seconds, because
        // the long division happens before it is widened to double.
        TimelapseObject.millis_pause= System.currentTimeMillis()/1000;
        saveSharedPrefs();
        Homescreen.saveSharedPrefsModeStatus();
        TimelapseObject.stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu, menu);
        // Quick setup is hidden on this screen.
        menu.findItem(R.id.quick_setup).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.cameras:{
                BoxObject.showCamerasSelection(context);
                return true;
            }
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
            case R.id.action_info: {
                Intent switchActivityIntent = new Intent(this, Info.class);
                switchActivityIntent.putExtra("1", "4");  // optional parameters
                startActivity(switchActivityIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
