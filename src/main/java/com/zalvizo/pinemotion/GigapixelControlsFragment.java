/*
 * Drives a multi-row, multi-column camera-head recording from a fragment holding start/pause,
 * stop, previous and next buttons. The start/pause handler walks a status value kept in
 * GigapixelObject (0 idle, 1 and 2 waiting or paused, 3 running). It sends text commands over the
 * shared Bluetooth characteristic Bluetooth.mDataMDLP, so every send first sets that
 * characteristic's value and then writes it. Starting a new run can first write an XML description
 * of every shot position, computed by getYawPitch from the two stored corner positions. It then
 * runs the Task, which pushes the motor and timing setup and ends with a start command.
 * updateScreen recolours the buttons from the status and is called after each state change, here
 * and from the Gigapixel screen.
 */
package com.zalvizo.pinemotion;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

/**
 * All button views and the progress dialog are static, so the static updateScreen and
 * showDelayTimerWindow can reach them without an instance; they point at whichever views the
 * latest onStart found.
 */
public class GigapixelControlsFragment extends Fragment {

    /**
     * Handle to the running setup Task, kept so the progress dialog's cancel button can call
     * cancel(true) on it; it stays null until startRecording runs.
     */
    private AsyncTask mTask;
    /**
     * Progress dialog shown while Task sends its setup; it is static, so code outside this
     * instance can reach it.
     */
    public static ProgressDialog progress;

    /**
     * Clickable button containers; they are set in onStart and stay null until then, so
     * updateScreen and the listeners must not run before it.
     */
    public static LinearLayout gigapixel_start_pause;
    public static LinearLayout gigapixel_stop;
    public static LinearLayout gigapixel_previous;
    public static LinearLayout gigapixel_next;

    /**
     * Icons inside the buttons; updateScreen swaps the start/pause image and tints all three.
     */
    public static ImageView img_start_pause;
    public static ImageView img_next;
    public static ImageView img_previous;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.gigapixel_controls_fragment, container, false);
    }

    /**
     * Looks up the views and attaches every click listener each time the fragment starts, then
     * syncs the icons with the current status.
     */
    @Override
    public void onStart(){
        super.onStart();

        // Views are found through the activity rather than the fragment's own root, so they must
        // already be attached to the activity's hierarchy, as they are once onCreateView's layout
        // is added.
        gigapixel_start_pause = getActivity().findViewById(R.id.gigapixel_start_pause);
        gigapixel_stop = getActivity().findViewById(R.id.gigapixel_stop);
        gigapixel_previous = getActivity().findViewById(R.id.gigapixel_previous);
        gigapixel_next = getActivity().findViewById(R.id.gigapixel_next);

        img_start_pause = getActivity().findViewById(R.id.img_start_pause_gigapixel);
        img_next = getActivity().findViewById(R.id.img_next_gigapixel);
        img_previous = getActivity().findViewById(R.id.img_previous_gigapixel);

        /* START/PAUSE RECORDING BUTTON */
        gigapixel_start_pause.setOnClickListener(new View.OnClickListener() {
            // Acts as a state machine on gigapixel_status: 0 begins a new run, 1 or 2 starts or
            // resumes it, and 3 pauses it. Any exception in the whole handler is caught and only
            // printed, so a failure leaves the status as far as it got.
            public void onClick(View v){
                try{
                    // Needs at least two stored positions and both corners set, because
                    // getYawPitch reads entries 0 and 1 of GigapixelPositions_LIST as the grid's
                    // opposite corners.
                    if ( (GigapixelObject.getCount() >= 2) && Gigapixel.setLowerRight && Gigapixel.setUpperLeft ){

                        /* IF NOT RECORDING - START NEW RECORDING */
                        if ( GigapixelObject.gigapixel_status==0 ){

                            // Outside demo mode a new run posts its settings in the background and
                            // asks about the XML file; in demo mode no device commands are sent
                            // and the status just moves to 1.
                            if (!Bluetooth.demo_mode) {

                                // The HTTP request runs on the shared AsyncTask thread pool
                                // because network calls are not allowed on the UI thread; its
                                // result is ignored and any failure is only printed.
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            /* ASSEMBLE INFOS FOR SERVER */
                                            String str_num_rows = Integer.toString(GigapixelObject.num_rows);
                                            String str_num_columns = Integer.toString(GigapixelObject.num_columns);
                                            String str_t_interval = Integer.toString(GigapixelObject.t_interval);
                                            String str_traversal_type = Integer.toString(GigapixelObject.traversal_type);
                                            String str_focal_length = Integer.toString(GigapixelObject.focal_lenght);
                                            String str_overlap = Integer.toString(GigapixelObject.overlap);
                                            // Orientation goes to the server as "port" unless
                                            // GigapixelObject.orientation is true, which gives
                                            // "land"; the XML writer maps the same flag to
                                            // portrait/landscape.
                                            String str_camera_orientation = "port";

                                            if (GigapixelObject.orientation == true) {
                                                str_camera_orientation = "land";
                                            }

                                            String str_sensor_size = Integer.toString(GigapixelObject.sensor_size);

                                            /* PICK ALL CONNECTED MAC ADDRESSES */
                                            Calendar now = Calendar.getInstance();

                                            String str_date = "";
                                            // Calendar.MONTH is zero-based, hence +1; fields are
                                            // not zero-padded, so 5 March 2024 becomes "2024_3_5".
                                            str_date = str_date.concat(Integer.toString(now.get(Calendar.YEAR)) + "_" + Integer.toString(now.get(Calendar.MONTH) + 1) + "_" + Integer.toString(now.get(Calendar.DAY_OF_MONTH)));

                                            String str_time = "";
                                            str_time = str_time.concat(Integer.toString(now.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(now.get(Calendar.MINUTE)) + ":" + Integer.toString(now.get(Calendar.SECOND)));

                                            String str_mac_addr = "";

                                            // Joins the address of each box with "/" in key order.
                                            // The keys must be the strings "1" to size with no
                                            // gaps, or get returns null and the resulting
                                            // exception ends the send in the catch below.
                                            for (int i = 1; i <= BoxObject.BOX_MAP.size(); i++) {
                                                if (i > 1) {
                                                    str_mac_addr = str_mac_addr.concat("/");
                                                }
                                                str_mac_addr = str_mac_addr.concat(BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress());
                                            }

                                            // The fields are sent comma-separated in a fixed
                                            // order: "A", date, time, box addresses, rows,
                                            // columns, interval, traversal type, focal length,
                                            // overlap, orientation and sensor size. The parameters
                                            // are appended to the query string unencoded, so the
                                            // values must not contain characters that break the
                                            // URI.
                                            String myParams = "A," + str_date + "," + str_time + "," + str_mac_addr + "," + str_num_rows + "," + str_num_columns + "," + str_t_interval + "," + str_traversal_type + "," + str_focal_length + "," + str_overlap + "," + str_camera_orientation + "," + str_sensor_size;

                                            /* SEND VALUES TO SERVER */
                                            HttpClient client = new DefaultHttpClient();
                                            // A malformed URI makes HttpPost's constructor throw
                                            // IllegalArgumentException, which the outer catch
                                            // swallows.
                                            HttpPost post = new HttpPost("https://tracking.example/data/app/tracking.php?value=" + myParams);
                                            try {
                                                client.execute(post);
                                            } finally {
                                                // The connection manager is shut down in finally, so
                                                // its connections are released even when execute
                                                // throws.
                                                client.getConnectionManager().shutdown();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                /* ASK USER IF XML SHOULD BE GENERATED AUTOMATICALLY */
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Gigapixel.context);
                                // The dialog cannot be dismissed by back or outside touch, so one
                                // of the two buttons must choose the path; both end up in
                                // startRecording, either directly or after the XML dialog is
                                // saved.
                                builder.setCancelable(false);
                                builder.setTitle(R.string.generate_xml);
                                builder.setMessage(R.string.generate_xml_text);
                                builder.setPositiveButton(R.string.yes_text, new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // autoGenerateXML only records the choice; the file itself
                                        // is written by generateXML once the XML dialog is saved.
                                        GigapixelObject.autoGenerateXML = true;
                                        showXMLDialog();

                                    }
                                });
                                builder.setNegativeButton(R.string.no_text, new Dialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Skips the XML step and starts the device setup right
                                        // away.
                                        GigapixelObject.autoGenerateXML = false;
                                        startRecording();

                                    }
                                });

                                builder.create().show();

                            } else {
                                // Demo mode only advances the status to 1, so the next press takes
                                // the 1-or-2 branch below.
                                GigapixelObject.gigapixel_status = 1;

                                /* HEAD TO UI THREAD */
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // Screen refreshes are posted to the main looper so they run on
                                // the UI thread after this click handler returns.
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Gigapixel.updateScreen();
                                        updateScreen();
                                    }
                                };
                                mainHandler.post(myRunnable);

                                // When page 1 is showing, the buttons are also refreshed at once,
                                // in addition to the posted refresh.
                                if (Gigapixel.viewpager.getCurrentItem() == 1){
                                    updateScreen();
                                }
                            }
                        }

                        /* PAUSE-MODE/SCHEDULED-RECORDING */
                        else if (GigapixelObject.gigapixel_status == 2 || GigapixelObject.gigapixel_status == 1) {

                            // Switches the pager to page 2 before starting or resuming.
                            Gigapixel.viewpager.setCurrentItem(2);

                            // A delay dialog is offered only on the first start (status 1), only
                            // when no delay is already pending, and only in developer mode. A
                            // second press while a delay is pending starts recording immediately.
                            if (GigapixelObject.gigapixel_status == 1 && !GigapixelObject.delay_active && (BoxObject.developer_mode)) {
                                // SCHEDULE RECORDING - SET DELAY
                                showDelayTimerWindow();
                            } else {

                                // START/RESTART/CONTINUE RECORDING
                                GigapixelObject.delay_active = false;

                                try {
                                    // This handler runs on the UI thread, so the 200 ms wait
                                    // before reusing the shared characteristic blocks the UI for
                                    // that time.
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // Messages have the form "<box,NAME,count,values...>" ending
                                    // in CR LF. Box 0 is used for commands that are not tied to
                                    // one motor. The number after the name equals the count of
                                    // values that follow it in every message built in this file.
                                    Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GST,3,1," + GigapixelObject.traversal_type + ",0>\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A fresh run (status 1) resets the clock fields, which hold whole
                                // seconds despite their names. For example, a run starting at 1000
                                // s with t_recording 600 gets millis_end 1600, a pause delta of 0,
                                // and frame counters reset to 0.
                                if (GigapixelObject.gigapixel_status == 1) {
                                    //** START RECORDING **//

                                    GigapixelObject.millis_start = (System.currentTimeMillis() / 1000L);
                                    GigapixelObject.millis_end = GigapixelObject.millis_start + GigapixelObject.t_recording;
                                    GigapixelObject.millis_pause = (System.currentTimeMillis() / 1000L);
                                    GigapixelObject.millis_delta_pause = 0.00;
                                    GigapixelObject.millis_resume = (System.currentTimeMillis() / 1000L);

                                    GigapixelObject.frames_skipped = 0;

                                    GigapixelObject.frame_count_variable = 0;

                                } else {
                                    //***// START RESUME RECORDING //***//

                                    double current_millis = (System.currentTimeMillis() / 1000L);
                                    // Resuming from a pause (status 2) keeps the run's start and
                                    // end times and only adds the paused span to the total.
                                    GigapixelObject.millis_resume = current_millis;

                                    // For example, a pause recorded at 2000 s and a resume at 2030
                                    // s add 30 s to millis_delta_pause; the deltas of earlier
                                    // pauses stay in the sum.
                                    GigapixelObject.millis_delta_pause += (GigapixelObject.millis_resume - GigapixelObject.millis_pause);

                                }

                                // SET GIGAPIXEL STATUS REGARDLESS //
                                GigapixelObject.gigapixel_status = 3;

                                // BUT RESET GIGAPIXEL TEST MODES //
                                GigapixelObject.gigapixel_test_mode_status = 0;
                                // The wait flags switch the Gigapixel screen from position
                                // tracking to waiting for the run to finish, and clearing
                                // data_received drops any partial reply left over from a test
                                // move.
                                Gigapixel.wait_for_finished_gigapixel = true;
                                Gigapixel.wait_for_position_gigapixel = false;

                                Gigapixel.gigapixel_move_test_active = false;
                                Bluetooth.data_received = "";

                                // UPDATE DIFFERENT UI ELEMENTS IF BUTTONS ARE ENABLED OR DISABLED //
                                Gigapixel.updateScreen();
                                // Both this fragment and the Gigapixel screen are refreshed after
                                // the status becomes 3, so they show the pause icon before the
                                // timer starts.
                                updateScreen();

                                // START THE TIMER
                                GigapixelObject.startTimer();

                            }

                        } else if (GigapixelObject.gigapixel_status == 3) {

                            // PAUSE RECORDING
                            try {
                                // The 200 ms wait again blocks the UI thread before the shared
                                // characteristic is rewritten.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            try{
                                // The pause command has one value fewer than the start command,
                                // with no trailing delay field.
                                Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GST,2,3," + GigapixelObject.traversal_type + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch(Exception e){
                                e.printStackTrace();
                            }

                            double current_millis = (System.currentTimeMillis() / 1000L);
                            // The pause time is set one interval ahead: t_interval is divided by
                            // 10 and added to a seconds value, so t_interval counts tenths of a
                            // second. For example, a pause at 1000 s with t_interval 25 stores
                            // 1002.5, and the later resume adds its delta from there.
                            GigapixelObject.millis_pause = current_millis + (GigapixelObject.t_interval / 10.0);
                            GigapixelObject.gigapixel_status = 2;
                            // Pausing counts the frame in progress as done, so
                            // frame_count_variable is one higher after each pause.
                            GigapixelObject.frame_count_variable++;

                            // RESET GIGAPIXEL TEST MODES //
                            Gigapixel.wait_for_position_gigapixel = false;
                            Gigapixel.wait_for_finished_gigapixel = false;

                            // STOP THE TIMER
                            GigapixelObject.stopTimer();

                            // UPDATE DIFFERENT UI ELEMENTS IF BUTTONS ARE ENABLED OR DISABLED //
                            Gigapixel.updateScreen();
                            updateScreen();
                        }

                        /* UPDATE THE GRAPH ELEMENT */
                        try {
                            // The graph is redrawn after every branch, including presses where the
                            // status did not change; a failure there is only printed.
                            GigapixelGraphFragment.drawGraph();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Shown when the position or corner guard above fails, so nothing is sent.
                        Toast.makeText(Gigapixel.context, R.string.gigapixel_set_keyframe_first, Toast.LENGTH_LONG).show();
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });


        /* STOP RECORDING BUTTON */
        gigapixel_stop.setOnClickListener(new View.OnClickListener() {
            // Stopping asks for confirmation first. Only "yes" sends the stop command and resets
            // the state; "no" just refreshes the screens.
            public void onClick(View v){

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(R.string.cancel_recording);
                builder.setMessage(R.string.cancel_recording_text);

                builder.setPositiveButton(R.string.yes_text, new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try{
                            // Stop command; it is followed by stopping the timer and resetting the
                            // counters to idle (status 0).
                            Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GST,2,0," + GigapixelObject.traversal_type + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch(Exception e){
                            e.printStackTrace();
                        }

                        try {
                            // stopTimer is wrapped on its own, so a failure there does not skip
                            // the state reset that follows.
                            GigapixelObject.stopTimer();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Returns to idle: the frame count becomes 0, any scheduled delay is
                        // dropped, and the next start press begins a new run.
                        GigapixelObject.frame_count_variable = 0;
                        Gigapixel.wait_for_finished_gigapixel = false;
                        GigapixelObject.delay_active = false;
                        GigapixelObject.gigapixel_status = 0;

                        /* UPDATE THE GRAPH ELEMENT */
                        try {
                            GigapixelGraphFragment.drawGraph();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // UPDATE DIFFERENT UI ELEMENTS IF BUTTONS ARE ENABLED OR DISABLED //
                        Gigapixel.updateScreen();
                        updateScreen();

                    }
                });

                // Declining leaves the recording state untouched and only refreshes the buttons.
                builder.setNegativeButton(R.string.no_text, new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Gigapixel.updateScreen();
                        updateScreen();
                    }
                });

                builder.create().show();

            }
        });

        /* FAST BACKWARD BUTTON */
        gigapixel_previous.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                // Stepping back needs at least one counted frame and works only while waiting or
                // paused (status 1 or 2); at frame 0 or while running, the press does nothing.
                if ((GigapixelObject.frame_count_variable > 0) && ((GigapixelObject.gigapixel_status==2) || (GigapixelObject.gigapixel_status==1)) ){

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try{
                        // Asks the device to step back one position, then the local counters
                        // follow. frames_skipped is decremented with no lower bound, so it can go
                        // negative.
                        Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GST,2,5," + GigapixelObject.traversal_type + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                    //** DECREMENT THE FRAME COUNTER **//
                    GigapixelObject.frames_skipped -= 1;
                    GigapixelObject.frame_count_variable -= 1;

                    // UPDATE DIFFERENT UI ELEMENTS IF BUTTONS ARE ENABLED OR DISABLED //
                    Gigapixel.updateScreen();

                    /* UPDATE THE GRAPH ELEMENT */
                    try {
                        GigapixelGraphFragment.drawGraph();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    updateScreen();
                }

            }
        });

        /* FAST FORWARD BUTTON */
        gigapixel_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                // Stepping forward stops at num_frames and, like stepping back, works only in
                // status 1 or 2, matching the states in which updateScreen shows these buttons as
                // active.
                if ((GigapixelObject.frame_count_variable < GigapixelObject.num_frames) && ((GigapixelObject.gigapixel_status==2) || (GigapixelObject.gigapixel_status==1)) ){

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try{
                        Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GST,2,4," + GigapixelObject.traversal_type + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                    //** INCREMENT THE FRAME COUNTER **//
                    GigapixelObject.frames_skipped += 1;
                    // Both counters move by one so they stay in step with the device;
                    // frames_skipped goes up by one for each forward skip.
                    GigapixelObject.frame_count_variable += 1;

                    // UPDATE DIFFERENT UI ELEMENTS IF BUTTONS ARE ENABLED OR DISABLED //
                    Gigapixel.updateScreen();

                    /* UPDATE THE GRAPH ELEMENT */
                    try {
                        GigapixelGraphFragment.drawGraph();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    updateScreen();
                }


            }
        });

        // Syncs the icons with a status that may already be non-zero when the fragment restarts
        // mid-run.
        updateScreen();
    }

    /**
     * Shows a blocking progress dialog, starts the background Task that sends the setup, and sets
     * the local state to waiting. The state is set right after execute, so it is already 2 while
     * the Task is still sending.
     */
    public void startRecording(){

        // The dialog cannot be cancelled by back or outside touch, only by its own cancel button.
        progress = new ProgressDialog(getActivity());
        progress.setTitle(R.string.getting_ready);
        progress.setMessage(getResources().getString(R.string.getting_ready_text));
        progress.setCancelable(false);

        // The cancel button interrupts the Task, sends a stop-start command, and drops the status
        // back to 0.
        progress.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new Dialog.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try{
                    // cancel(true) interrupts the Task's thread. Each sleep in the send helpers
                    // catches the resulting InterruptedException and goes on, so the setup
                    // messages still go out; only the final start command, guarded by isCancelled,
                    // is skipped.
                    mTask.cancel(true);
                } catch(Exception e){
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                /* STOP GIGAPIXEL TIMELAPSE START */
                try{
                    // This command has the same form as the scheduled-start message, with 0 in
                    // place of 1.
                    Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GST,3,0," + GigapixelObject.traversal_type + ",0>\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch(Exception e){
                    e.printStackTrace();
                }

                // Resetting to 0 makes the next press of the start button begin a new run.
                GigapixelObject.gigapixel_status = 0;

                dialog.dismiss();

                Gigapixel.updateScreen();
                updateScreen();

                dialog.dismiss();
            }});

        progress.show();

        // Reports the grid size as an analytics event before the Task starts.
        Utils.sendAnalyticsEvent(Gigapixel.context, "GigapixelStarted", "Rows: " + GigapixelObject.num_rows + ", Columns: " + GigapixelObject.num_columns);

        //*****************//
        // START GIGAPIXEL //
        //*****************//
        mTask = new Task().execute();

        // SET NEW VALUES IMMEDIETLY TO RECROD AFTER PRESS START/SUBMIT //
        GigapixelObject.gigapixel_status = 2;
        // With the status already 2 (set just above), the next press on start/pause takes the
        // resume path, and previous/next become active.
        GigapixelObject.frame_count_variable = 0;

        // RESET GIGAPIXEL TEST MODES //
        GigapixelObject.gigapixel_test_mode_status = 0;
        Gigapixel.gigapixel_move_test_active = false;
        Bluetooth.data_received = "";
        Bluetooth.data_received_final = "";
        Bluetooth.data_received_last = "";
        Gigapixel.wait_for_position_gigapixel = false;

        // The start-position flags are set for the Gigapixel screen, which reads them while the
        // device moves to its first position; the counter starts again from 0 for this run.
        Gigapixel.wait_for_start_position_gigapixel = true;
        Gigapixel.wait_for_start_position_count_gigapixel = 0;
        Gigapixel.request_positions_gigapixel = false;

    }

    /**
     * Runs the setup sends off the UI thread. The order of the sends is functions, interval times,
     * speeds, eases, then matrix size, with the start command last.
     */
    private class Task extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {

            // SEND FUNCTIONS
            sendMotorFunctions();

            // SEND TIMES
            sendIntervalTimes();

            // SEND MOTOR SPEEDS
            sendMotorSpeeds();

            // SEND MOTOR EASES
            sendMotorEase();

            // SEND MATRIX
            sendMatrixSize();

            Calendar now = Calendar.getInstance();
            // Joins day of year and seconds since midnight as decimal text, parses the result, and
            // zero-pads it to eight digits. For example, day 5 at 01:00:00 gives "5" + "3600" =
            // 53600, stored as "00053600".
            String str_time_stamp = String.format("%08d", Integer.parseInt( Integer.toString(now.get(Calendar.DAY_OF_YEAR)) + Integer.toString(now.get(Calendar.HOUR_OF_DAY)*3600 + now.get(Calendar.MINUTE)*60 + now.get(Calendar.SECOND)) ));
            Log.d("STAMP", "Time Stamp: " + str_time_stamp);
            // The same stamp is stored on GigapixelObject and on BoxObject.
            GigapixelObject.time_stamp = str_time_stamp;
            BoxObject.time_stamp_gigapixel = str_time_stamp;

            // The start command is sent only if the progress dialog has not cancelled the Task;
            // otherwise the cancel button has already sent the stop-start command.
            if (!isCancelled()){
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                /* START GIGAPIXEL TIMELAPSE START */
                try {
                    Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GST,2,2," + GigapixelObject.traversal_type + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Preferences are saved whether or not the Task was cancelled.
            Gigapixel.saveSharedPrefs();
            return null;
        }
    }

    /**
     * Builds a dialog with a 0 to 30 minute picker to schedule the first start. On confirmation it
     * sets the timing fields from now plus the delay, sends the scheduled-start command, and
     * starts the timer.
     */
    public static void showDelayTimerWindow(){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Gigapixel.context);
        builder.setCancelable(false);
        builder.setTitle("Schedule Start of Recording");

        final LinearLayout layout = new LinearLayout(Gigapixel.context);
        LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linear_params.gravity = Gravity.CENTER;
        linear_params.setMargins(0, 16, 0, 0);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(linear_params);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        final LinearLayout layout_picker = new LinearLayout(Gigapixel.context);
        layout_picker.setOrientation(LinearLayout.HORIZONTAL);
        layout_picker.setLayoutParams(linear_params);
        layout_picker.setGravity(Gravity.CENTER_VERTICAL);

        TextView text_box = new TextView(Gigapixel.context);
        text_box.setText("Set a Delay in Minutes. The recording will start automatically after the delay has elapsed. You can pre-launch the recording at any time by pressing the PLAY button.");
        text_box.setTextSize(16);
        text_box.setLayoutParams(linear_params);
        text_box.setPadding(0, 0, 0, 8);
        text_box.setGravity(Gravity.CENTER);
        layout.addView(text_box);

        // The picker starts at the last chosen delay_minutes, so that value is expected to lie
        // within 0 to 30.
        final NumberPicker nomPicker1rows = new NumberPicker(Gigapixel.context);
        nomPicker1rows.setMaxValue(30);
        nomPicker1rows.setMinValue(0);
        nomPicker1rows.setValue(GigapixelObject.delay_minutes);
        nomPicker1rows.setWeightSum(1);
        nomPicker1rows.setScaleX((float)0.9);
        nomPicker1rows.setScaleY((float)0.9);
        layout_picker.addView(nomPicker1rows);

        layout.addView(layout_picker);

        builder.setView(layout);

        builder.setPositiveButton( R.string.start_text, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The chosen delay is stored, so the picker shows it again next time.
                GigapixelObject.delay_minutes = nomPicker1rows.getValue();
                GigapixelObject.delay_active = true;

                // Start, pause and resume all move to the delayed start. For example, at 1000 s
                // with 5 minutes the start is 1300 s and the end is 1300 + t_recording.
                GigapixelObject.millis_start = (System.currentTimeMillis() / 1000L) + (GigapixelObject.delay_minutes*60);
                GigapixelObject.millis_end = GigapixelObject.millis_start + GigapixelObject.t_recording;
                GigapixelObject.millis_pause = GigapixelObject.millis_start;
                GigapixelObject.millis_delta_pause = 0.00;
                GigapixelObject.millis_resume = GigapixelObject.millis_pause;
                GigapixelObject.frames_skipped = 0;
                GigapixelObject.frame_count_variable = 0;

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try{
                    // The scheduled start carries the delay in minutes as its last value, where
                    // the immediate start in the click handler sends 0.
                    Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GST,3,1," + GigapixelObject.traversal_type + "," + GigapixelObject.delay_minutes + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch(Exception e){
                    e.printStackTrace();
                }

                // A delay of 0 is handled as an immediate start: timing is reset from now and the
                // status goes straight to 3. With any other delay the status stays 1 and
                // delay_active stays set, so the next press of play starts at once.
                if (GigapixelObject.delay_minutes == 0) {
                    GigapixelObject.delay_active = false;
                    GigapixelObject.millis_start = (System.currentTimeMillis() / 1000L);
                    GigapixelObject.millis_end = GigapixelObject.millis_start + GigapixelObject.t_recording;
                    GigapixelObject.millis_pause = (System.currentTimeMillis() / 1000L);
                    GigapixelObject.millis_delta_pause = 0.00;
                    GigapixelObject.millis_resume = (System.currentTimeMillis() / 1000L);
                    GigapixelObject.frames_skipped = 0;
                    GigapixelObject.frame_count_variable = 0;
                    GigapixelObject.gigapixel_status = 3;
                }

                // START THE TIMER
                GigapixelObject.startTimer();

                // The timer is started in both cases, and both screens are refreshed afterwards.
                Gigapixel.updateScreen();
                updateScreen();
            }
        });

        builder.create().show();

    }

    /**
     * Maps the status to icons: 3 shows pause with next/previous dimmed; 1 or 2 shows play with
     * next/previous lit; any other value, including 0, shows play with them dimmed. It relies on
     * the static views set in onStart.
     */
    public static void updateScreen(){

        // BUTTON-MODE //
        if ( GigapixelObject.gigapixel_status == 3){

            // The pause icon tells the user that the next press pauses the run.
            img_start_pause.setImageResource(R.drawable.icon_pause_big_frameless);
            img_start_pause.setColorFilter(Color.parseColor("#FFFF8C00"));

            img_next.setColorFilter(Color.parseColor("#FF6A6A6A"));
            img_previous.setColorFilter(Color.parseColor("#FF6A6A6A"));

        } else if ( (GigapixelObject.gigapixel_status < 3) && (GigapixelObject.gigapixel_status > 0) ){

            // Waiting or paused states light next/previous, matching the states in which their
            // click handlers act.
            img_start_pause.setImageResource(R.drawable.icon_play_big_frameless);
            img_start_pause.setColorFilter(Color.parseColor("#FF0DB30D"));

            img_next.setColorFilter(Color.parseColor("#FFFFFFFF"));
            img_previous.setColorFilter(Color.parseColor("#FFFFFFFF"));

        } else {

            img_start_pause.setImageResource(R.drawable.icon_play_big_frameless);
            img_start_pause.setColorFilter(Color.parseColor("#FF0DB30D"));

            img_next.setColorFilter(Color.parseColor("#FF6A6A6A"));
            img_previous.setColorFilter(Color.parseColor("#FF6A6A6A"));

        }

    }

    // SEND INTERVAL VALUES //
    public static void sendIntervalTimes(){

        /*Part for timelapse interval*/
        GigapixelSettingsFragment.calculatePanSpeedAndInterval();

        // Runs right after GigapixelSettingsFragment.calculatePanSpeedAndInterval has refreshed
        // t_interval and continuous_pan_movement, so the values logged and sent are the newly
        // computed ones.
        Log.d("INTERVAL", "Interval Time: " + GigapixelObject.t_interval );
        Log.d("INTERVAL", "Motor Speed: " + GigapixelObject.continuous_pan_movement );

        try {
            // Each of the three messages is preceded by a 250 ms wait, since they all reuse the
            // one characteristic.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        /*SEND FOCUS TIME, SHUTTER TIME*/
        try{
            // Sends focus and shutter times as a pair.
            Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GFS,2," + GigapixelObject.t_focus + "," + GigapixelObject.t_shutter + ">\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch(Exception e){
            e.printStackTrace();
        }

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    /*SEND DELAY TIME, STATIC TIME*/
        try{
            // Sends delay and static times as a pair.
            Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GDS,2," + GigapixelObject.t_delay + "," + GigapixelObject.t_static + ">\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch(Exception e){
            e.printStackTrace();
        }

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    /*SEND INTERVAL, MOTORS-SPEED*/
        try{
            // Sends the interval together with the continuous pan speed.
            Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GIN,2," + GigapixelObject.t_interval + "," + GigapixelObject.continuous_pan_movement + ">\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch(Exception e){
            e.printStackTrace();
        }

    }

    // SEND THE MOTOR SPEEDS FOR GIGAPIXEL RECORDING //
    public static void sendMotorSpeeds(){

        /*USE_GIGAPIXEL=0, OFF | USE_GIGAPIXEL=1, PAN | USE_GIGAPIXEL=2, TILT*/

        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {

            // Motors are visited in the map's iteration order; each qualifying motor gets its own
            // message addressed to its box.
            MotorObject.Motor obj = entry.getValue();

            // Only motors that are assigned a role and have getState() true receive a speed.
            if (obj.getUseGigapixel() > 0 && obj.getState()) {

                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

/*SEND GIGAPIXEL MOTOR SPEED*/
                try {
                    // Uses the motor's own box number as the address, and its motor number as the
                    // first value.
                    Bluetooth.mDataMDLP.setValue("<" + obj.getBoxNumber() + "," + "GMS,2," + obj.getMotorNumber() + "," + obj.getGigapixelSpeed() + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

    // SEND THE MATRIX SIZE //
    public static void sendMatrixSize(){

        try {
            // Waits before writing, to space this message after the previous send on the shared
            // characteristic.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            // Columns come before rows here, the reverse of the order used in the server report.
            Bluetooth.mDataMDLP.setValue("<" + "0" + "," + "GCR,2," + GigapixelObject.num_columns + "," + GigapixelObject.num_rows + ">\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // SEND THE MOTOR FUNCTIONS //
    public static void sendMotorFunctions() {

        // Every motor is checked, but only enabled pan or tilt motors get a function message.
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {

            MotorObject.Motor obj = entry.getValue();

            // Role 1 and role 2 send the same message, differing only in the final value: 1 or 2,
            // matching the role.
            if (obj.getUseGigapixel() == 1 && obj.getState()) {

                // SEND PAN MOTOR FUNCTION //
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    // The final value is the literal role number for pan.
                    Bluetooth.mDataMDLP.setValue("<" + obj.getBoxNumber() + "," + "GMF,2," + obj.getMotorNumber() + "," + 1 + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }   else if (obj.getUseGigapixel() == 2 && obj.getState()) {

                // SEND TILT MOTOR FUNCTION //
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    // The final value is the literal role number for tilt.
                    Bluetooth.mDataMDLP.setValue("<" + obj.getBoxNumber() + "," + "GMF,2," + obj.getMotorNumber() + "," + 2 + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

    // SEND MOTOR ACCELERATION AND BREAKING //
    public static void sendMotorEase(){

/*SEND RAMP-UP/DOWN*/
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()){

            // Unlike speeds and functions, ease values go to every motor in the map, whatever its
            // role or state.
            MotorObject.Motor obj = entry.getValue();

            try {
                // Each motor costs a 250 ms wait, so this loop takes about a quarter second per
                // motor.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // Three values follow the name: motor number, ease-in and ease-out.
                Bluetooth.mDataMDLP.setValue("<" + String.valueOf(obj.getBoxNumber()) + "," + "GRP,3," + obj.getMotorNumber() + "," + obj.getGigapixelEaseIn() + "," + obj.getGigapixelEaseOut() + ">\r\n");
                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Asks for a file name, comment, bracket count and image ratio, then writes the XML and starts
     * recording. It checks again that both corners are set, because generateXML and getYawPitch
     * read the corner positions.
     */
    public void showXMLDialog(){

        if ( Gigapixel.setUpperLeft && Gigapixel.setLowerRight ) {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Gigapixel.context);
            builder.setCancelable(false);
            builder.setTitle(R.string.generate_xml);

            final LinearLayout layout = new LinearLayout(Gigapixel.context);
            LinearLayout.LayoutParams linear_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linear_params.gravity = Gravity.CENTER;

            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(linear_params);
            // Side padding is given in dp and converted to pixels, so it scales with screen
            // density.
            layout.setPadding(Utils.pxFromDp(Gigapixel.context, 24), 0, Utils.pxFromDp(Gigapixel.context, 16), 0);

            TextView text_filename = new TextView(Gigapixel.context);
            text_filename.setTextSize(20);
            text_filename.setText(R.string.generate_xml_w_filename);
            text_filename.setPadding(0, 30, 0, 30);
            LinearLayout.LayoutParams text_width = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            text_width.gravity = Gravity.CENTER_VERTICAL;
            text_filename.setLayoutParams(text_width);
            layout.addView(text_filename);

            final EditText filename = new EditText(Gigapixel.context);
            filename.setTextSize(18);
            filename.setHint(R.string.filename);
            // The default name embeds the local date and time, such as gigapixel_20240305_142530,
            // so repeated runs get distinct files.
            filename.setText("gigapixel_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) );
            // The same LayoutParams object is shared by all the text views, so the gravity set
            // again below applies to every view that uses it.
            filename.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            filename.setImeOptions(EditorInfo.IME_ACTION_DONE);
            filename.setLayoutParams(text_width);
            layout.addView(filename);

            TextView text_comment = new TextView(Gigapixel.context);
            text_comment.setTextSize(20);
            text_comment.setText(R.string.comments);
            text_comment.setPadding(0, 30, 0, 30);
            text_width.gravity = Gravity.CENTER_VERTICAL;
            text_comment.setLayoutParams(text_width);
            layout.addView(text_comment);

            final EditText comments = new EditText(Gigapixel.context);
            comments.setTextSize(18);
            comments.setHint(R.string.comments_hint);
            comments.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            comments.setImeOptions(EditorInfo.IME_ACTION_DONE);
            comments.setLayoutParams(text_width);
            layout.addView(comments);


            TextView text_bracketing = new TextView(Gigapixel.context);
            text_bracketing.setTextSize(20);
            text_bracketing.setText(R.string.bracketing);
            text_bracketing.setPadding(0, 30, 0, 30);
            text_width.gravity = Gravity.CENTER_VERTICAL;
            text_bracketing.setLayoutParams(text_width);
            layout.addView(text_bracketing);

            final Spinner spinnerBracketing = new Spinner(Gigapixel.context);
            // The spinner lists SensorClass.bracketingImages; generateXML receives the selected
            // position plus one, not the item text.
            ArrayAdapter<String> spinnerArrayAdapterBracketing = new ArrayAdapter<String>(Gigapixel.context, android.R.layout.simple_spinner_item, SensorClass.bracketingImages);
            spinnerArrayAdapterBracketing.setDropDownViewResource(R.layout.spinner_item);
            spinnerBracketing.setAdapter(spinnerArrayAdapterBracketing);
            spinnerBracketing.setPadding(0, 0, 0, 30);
            layout.addView(spinnerBracketing);

            // setView is called again after the ratio spinner is added; both calls pass the same
            // layout, so the dialog shows every row.
            builder.setView(layout);


            TextView text_ratio = new TextView(Gigapixel.context);
            text_ratio.setTextSize(20);
            text_ratio.setText(Gigapixel.context.getResources().getString(R.string.image_ratio) + ":");
            text_ratio.setPadding(0, 30, 0, 30);
            text_width.gravity = Gravity.CENTER_VERTICAL;
            text_ratio.setLayoutParams(text_width);
            layout.addView(text_ratio);

            final Spinner spinner = new Spinner(Gigapixel.context);
            // Ratio choices come from SensorClass.ratios, and the selected item's text goes into
            // the XML unchanged.
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(Gigapixel.context, android.R.layout.simple_spinner_item, SensorClass.ratios);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setPadding(0, 0, 0, 30);
            layout.addView(spinner);

            builder.setView(layout);


            // "Save" writes the file and starts recording. An empty name shows a toast and
            // rebuilds the dialog with fresh fields instead, so recording does not start until a
            // name is given.
            builder.setPositiveButton( R.string.save_phone_text, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try{
                        if (!filename.getText().toString().equals("")) {
                            // The first spinner entry becomes bracket count 1, the second becomes
                            // 2, and so on.
                            generateXML(filename.getText().toString(), comments.getText().toString(), Integer.toString(spinnerBracketing.getSelectedItemPosition()+1), spinner.getSelectedItem().toString());
                            startRecording();
                        } else {
                            Toast.makeText(getActivity(), R.string.enter_filename, Toast.LENGTH_LONG).show();
                            // Reopening creates new input fields, so the comment and spinner
                            // choices entered before are not kept.
                            showXMLDialog();
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                }
            });

            // "Save and share" writes the file, then offers it to other apps through a chooser,
            // then starts recording.
            builder.setNeutralButton( R.string.save_share_text, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try{
                        if (!filename.getText().toString().equals("")){
                            generateXML(filename.getText().toString(), comments.getText().toString(), Integer.toString(spinnerBracketing.getSelectedItemPosition()+1), spinner.getSelectedItem().toString());

                            // SHARE XML FILE
                            File bf_xml_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PINE/" + filename.getText().toString() + ".xml");
                            // The file is shared through a FileProvider content URI whose
                            // authority is the package name plus ".provider", so a provider with
                            // that authority must be declared for the call to succeed.
                            Uri bf_xml_file_url = FileProvider.getUriForFile(Gigapixel.context, Gigapixel.context.getApplicationContext().getPackageName() + ".provider", bf_xml_file);
                            final Intent email_intent = new Intent(Intent.ACTION_SEND);
                            email_intent.setType("text/plain");
                            email_intent.putExtra(Intent.EXTRA_STREAM, bf_xml_file_url);
                            email_intent.putExtra(Intent.EXTRA_TEXT, "Attached to this Email is the XML file output of your Gigapixel Panorama created with the PINE Controller. This file will help you stich your Gigapixel in seconds. Enjoy!");
                            email_intent.putExtra(Intent.EXTRA_SUBJECT, "Gigapixel XML Output from PINE");
                            // Grants the receiving app temporary read access to the content URI.
                            email_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(email_intent, "Share your Gigapixel XML file..."));

                            // Recording starts as soon as the chooser is launched, without waiting
                            // for the share to finish.
                            startRecording();

                        } else {
                            Toast.makeText(getActivity(), R.string.enter_filename, Toast.LENGTH_LONG).show();
                            showXMLDialog();
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                }
            });

            // Cancelling does nothing, so the status stays 0 and no recording starts.
            builder.setNegativeButton( R.string.cancel_text, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.create().show();

        } else {
            // Shown instead of the dialog when a corner is missing.
            Toast.makeText(getActivity(), R.string.gigapixel_set_keyframe_first, Toast.LENGTH_LONG).show();

        }


    }

    /**
     * Writes an XML file describing the run: a header with title, GPS, comment, orientation,
     * timing, bracketing, sensor, lens and grid, then one pict entry per exposure with its pitch
     * and yaw. The file goes to a fixed folder on external storage under the given name. On
     * success it posts the settings to the server with the XML_Created tag.
     */
    public void generateXML(String filename, String comments, String bracketing, String ratio){

        String longitude = "";
        String latitude = "";

        try {
            // Location is read only when the fine-location permission is granted; otherwise both
            // strings stay empty.
            if (!(getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)) {

            } else {

                LocationManager locationManager = (LocationManager) Gigapixel.context.getSystemService(Context.LOCATION_SERVICE);
                // getLastKnownLocation returns null when no fix is cached. The exception that
                // follows is caught, leaving both strings empty, so the gps element then holds
                // only ",".
                Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                longitude = longitude.concat(Double.toString(location.getLongitude()));
                latitude = latitude.concat(Double.toString(location.getLatitude()));

            }
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // The folder is created if it is missing; the file is later written into this same
            // folder.
            File dir = new File(Environment.getExternalStorageDirectory() + "/PINE/");
            if (!dir.exists()) dir.mkdirs();
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", false);
            serializer.startTag(null, "papywizard");
            serializer.attribute(null, "version", "c");

            serializer.startTag(null, "header");
            serializer.startTag(null, "general");
            serializer.startTag(null, "title");
            serializer.text(filename);
            serializer.endTag(null, "title");

                serializer.startTag(null, "gps");
                serializer.text(longitude + "," + latitude);
                serializer.endTag(null, "gps");

            serializer.startTag(null, "comment");
            serializer.text(comments);
            serializer.endTag(null, "comment");
            serializer.endTag(null, "general");

            serializer.startTag(null, "shooting");
            serializer.attribute(null, "mode", "mosaic");
            serializer.startTag(null, "headOrientation");
            serializer.text("up");
            serializer.endTag(null, "headOrientation");
            serializer.startTag(null, "cameraOrientation");
            String str_cam_orientaion = "portrait";
            if (GigapixelObject.orientation){
                str_cam_orientaion = "landscape";
            }
            serializer.text(str_cam_orientaion);
            serializer.endTag(null, "cameraOrientation");
            serializer.endTag(null, "shooting");

            serializer.startTag(null, "camera");
            serializer.startTag(null, "timeValue");
            // Formats t_interval tenths as seconds with one decimal; for example, 25 becomes
            // "2.5". Replacing "," with "." keeps a decimal point in locales that use a comma.
            serializer.text(String.format( "%.1f", GigapixelObject.t_interval/10.0 ).replaceAll(",", "."));
            serializer.endTag(null, "timeValue");

            int bracketing_int = 1;
            // The bracketing string is normally a digit string from the spinner position; anything
            // that does not match the number pattern falls back to 1.
            if (bracketing.matches("-?\\d+(\\.\\d+)?")) {
                bracketing_int = Integer.parseInt(bracketing);
            }
            serializer.startTag(null, "bracketing");
            serializer.attribute(null, "nbPicts", Integer.toString(bracketing_int));
            serializer.endTag(null, "bracketing");

            serializer.startTag(null, "sensor");

            // The sensor entry is looked up by GigapixelObject.sensor_size; if there is no entry,
            // the exception propagates out of this method, since none of its catches covers it.
            Double dbl_sensor_width = (Double)SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).width;
            Double dbl_sensor_height = (Double)SensorClass.SENSOR_MAP.get(GigapixelObject.sensor_size).height;
            // sqrt(1872) is the diagonal of a 36x24 sensor
            Double sensordiff = Math.sqrt(1872) / Math.sqrt(dbl_sensor_width*dbl_sensor_width + dbl_sensor_height*dbl_sensor_height);

            // The ratio of diagonals gives the crop factor. For example, an 18 x 12 sensor has a
            // diagonal of sqrt(468) = 21.63, so the coef is 43.27 / 21.63 = 2.00.
            serializer.attribute(null, "coef", String.format( "%.2f", sensordiff ).replaceAll(",", "."));
            serializer.attribute(null, "ratio", ratio);
            serializer.endTag(null, "sensor");
            serializer.endTag(null, "camera");

            serializer.startTag(null, "lens");
            serializer.attribute(null, "type", "rectilinear");
            serializer.startTag(null, "focal");
            serializer.text(Integer.toString(GigapixelObject.focal_lenght));
            serializer.endTag(null, "focal");
            serializer.endTag(null, "lens");

            serializer.startTag(null, "mosaic");
            serializer.startTag(null, "nbPicts");
            // Pitch takes the row count and yaw takes the column count.
            serializer.attribute(null, "pitch", Integer.toString(GigapixelObject.num_rows));
            serializer.attribute(null, "yaw", Integer.toString(GigapixelObject.num_columns));
            serializer.endTag(null, "nbPicts");
            serializer.startTag(null, "overlap");
            // Overlap is stored as a percentage and written as a fraction, so 25 becomes "0.25";
            // the same value is used for the minimum, pitch and yaw.
            serializer.attribute(null, "minimum", String.format( "%.2f", GigapixelObject.overlap/100.0 ).replaceAll(",", "."));
            serializer.attribute(null, "pitch", String.format( "%.2f", GigapixelObject.overlap/100.0 ).replaceAll(",", "."));
            serializer.attribute(null, "yaw", String.format( "%.2f", GigapixelObject.overlap/100.0 ).replaceAll(",", "."));
            serializer.endTag(null, "overlap");
            serializer.endTag(null, "mosaic");

            serializer.endTag(null, "header");


            // write all pictures
            serializer.startTag(null, "shoot");

            // counter numbers every exposure across the whole file, while n numbers grid
            // positions. For example, 2 positions with 3 brackets give ids 1 to 6, with bracket
            // numbers 1 to 3 at each position.
            int counter = 1; // keep count of pictures taken including bracketing
            int n = 1; // keep count of main picture locations

            // One pass is made per frame, from 1 to num_frames; getYawPitch receives the
            // zero-based index n-1.
            while(n <= GigapixelObject.num_frames){

                int traversal_type_int = GigapixelObject.traversal_type; // 0=standard, 1=spiral, 2=matrix
                int int_nb_columns = GigapixelObject.num_columns;
                int int_nb_rows = GigapixelObject.num_rows;

                // write all pictures for bracketed image
                int c = 1; // keep count of bracketing images
                while(c <= bracketing_int){

                    // Every bracket at a position gets the same yaw and pitch, since only c and
                    // counter change inside this loop.
                    double x_column = getYawPitch(int_nb_columns,int_nb_rows,n-1,traversal_type_int,true);
                    double y_row =  getYawPitch(int_nb_columns,int_nb_rows,n-1,traversal_type_int,false);

                    // start pict
                    serializer.startTag(null, "pict");
                    serializer.attribute(null, "bracket", Integer.toString(c));
                    // id is the running exposure number, not the grid position.
                    serializer.attribute(null, "id", Integer.toString(counter));

                        // start position
                        serializer.startTag(null, "position");
                        serializer.attribute(null, "pitch", String.format( "%.2f", y_row ).replaceAll(",", "."));
                        serializer.attribute(null, "roll", "0.00");
                        serializer.attribute(null, "yaw", String.format( "%.2f", x_column ).replaceAll(",", "."));
                        serializer.endTag(null, "position");
                        // end position

                    serializer.endTag(null, "pict");
                    // end pict

                    counter += 1;
                    c += 1;

                }


                // Go to next main picture
                n += 1;

            }

            serializer.endTag(null, "shoot");


            serializer.endTag(null, "papywizard");
            serializer.endDocument();
            serializer.flush();
            // The file name is appended with ".xml"; an existing file of the same name is
            // overwritten.
            FileOutputStream file = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/PINE/", filename + ".xml"));
            try {
                // getBytes uses the platform default charset, and the declared encoding is utf-8.
                file.write(writer.toString().getBytes());
            } finally {
                file.close();
            }

            // The toast is shown only after the file was written without an exception.
            Toast.makeText(getActivity(), R.string.xml_generated, Toast.LENGTH_LONG).show();

            // The same report as at start is posted in the background, with ",XML_Created"
            // appended as a final field.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {

            /* ASSEMBLE INFOS FOR SERVER */
                        String str_num_rows = Integer.toString(GigapixelObject.num_rows);
                        String str_num_columns = Integer.toString(GigapixelObject.num_columns);
                        String str_t_interval = Integer.toString(GigapixelObject.t_interval);
                        String str_traversal_type = Integer.toString(GigapixelObject.traversal_type);
                        String str_focal_length = Integer.toString(GigapixelObject.focal_lenght);
                        String str_overlap = Integer.toString(GigapixelObject.overlap);
                        String str_camera_orientation = "port";
                        if (GigapixelObject.orientation == true) {
                            str_camera_orientation = "land";
                        }
                        String str_sensor_size = Integer.toString(GigapixelObject.sensor_size);

            /* PICK ALL CONNECTED MAC ADDRESSES */
                        Calendar now = Calendar.getInstance();

                        String str_date = "";
                        str_date = str_date.concat(Integer.toString(now.get(Calendar.YEAR)) + "_" + Integer.toString(now.get(Calendar.MONTH) + 1) + "_" + Integer.toString(now.get(Calendar.DAY_OF_MONTH)));

                        String str_time = "";
                        str_time = str_time.concat(Integer.toString(now.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(now.get(Calendar.MINUTE)) + ":" + Integer.toString(now.get(Calendar.SECOND)));

                        String str_mac_addr = "";

                        for (int i = 1; i <= BoxObject.BOX_MAP.size(); i++){
                            if (i > 1){
                                str_mac_addr = str_mac_addr.concat("/");
                            }
                            // As in the start report, box keys must run from "1" to size without
                            // gaps.
                            str_mac_addr = str_mac_addr.concat(BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress());
                        }

                        String myParams = "A," + str_date + "," + str_time + "," + str_mac_addr + "," + str_num_rows + "," + str_num_columns + "," + str_t_interval + "," + str_traversal_type + "," + str_focal_length + "," + str_overlap + "," + str_camera_orientation + "," + str_sensor_size + ",XML_Created";

            /* SEND VALUES TO SERVER */
                        HttpClient client = new DefaultHttpClient();
                        HttpPost post = new HttpPost("https://tracking.example/data/app/tracking.php?value=" + myParams);
                        try {
                            client.execute(post);
                        } finally {
                            client.getConnectionManager().shutdown();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (FileNotFoundException e){
            // Failures while writing the file are printed and swallowed, so the caller still goes
            // on to startRecording with no file written.
            e.printStackTrace();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }

    }

    /**
     * Computes one shot's yaw (calc_yaw true) or pitch (false). It works out the shot's grid row
     * and column from its zero-based frame index and the traversal order, then places it between
     * the two corner positions. The result is divided by 10.
     */
    public double getYawPitch(int columns, int rows, int frame_tracker, int traversal_type, boolean calc_yaw){

        // define grid object. 0 = standard, 2 = matrix

        double x_range = 0;
        double y_range = 0;

        String tilt_obj = "";
        String pan_obj = "";


        // Finds the pan and tilt motors as "box.motor" keys; if several motors share a role, the
        // last one in iteration order wins.
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {

            MotorObject.Motor obj = entry.getValue();

            if (obj.getUseGigapixel() == 1){
                pan_obj = obj.getBoxNumber() + "." + obj.getMotorNumber();
            }

            if (obj.getUseGigapixel() == 2){
                tilt_obj = obj.getBoxNumber() + "." + obj.getMotorNumber();
            }

        }

        // A range is read only when the axis is present; otherwise it stays 0, so all shots share
        // that axis's start value.
        if (GigapixelObject.has_pan){
            x_range = Math.abs( GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(pan_obj) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(pan_obj) );
        }

        if (GigapixelObject.has_tilt){
            y_range = Math.abs( GigapixelObject.GigapixelPositions_LIST.get(1).positions.get(tilt_obj) - GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(tilt_obj)  );
        }


        int my_num_columns = GigapixelObject.num_columns;
        int my_num_rows = GigapixelObject.num_rows;

        int y_row = 0;
        int x_column = 0;

        // Types 0 and 2 use a serpentine order: even rows go left to right, odd rows go right to
        // left.
        if( (traversal_type == 0) || (traversal_type == 2)){

            // For example, with 3 columns, frame 4 is in row 4/3 = 1, which is odd, so its column
            // is 3 - 1 - 4%3 = 1.
            y_row = frame_tracker/columns;

            if (y_row % 2 == 0){
                x_column = frame_tracker%columns;
            } else {
                x_column = columns - 1 - frame_tracker%columns;
            }

        }



        // SPIRAL

        if( traversal_type == 1){

            // Walks the grid from point (1,1) until it reaches the frame's index, using one-based
            // points that are turned into zero-based row and column on the match. If frame_tracker
            // is not below columns*rows, the loop ends without a match and row and column keep
            // their starting values.
            int x_point = 1;
            int y_point = 1;

            for (int i = 0; i < (columns*rows); i++) {

                if(i == frame_tracker){
                    y_row = y_point - 1;
                    x_column = x_point - 1;

                    break;
                }

                // Moves diagonally, turning at the edges. For example, with 3 columns and 2 rows,
                // the points visited are (1,1), (2,1), (1,2), (2,2), (3,1), (3,2), given as column
                // and row.
                if( (x_point + y_point)%2 == 0){
                    if (x_point < columns){
                        x_point += 1;
                    } else {
                        y_point = y_point + 2;
                    }

                    if(y_point > 1){
                        y_point += -1;
                    }

                }else {
                    if (y_point < rows) {
                        y_point += 1;
                    } else {
                        x_point = x_point + 2;
                    }

                    if(x_point > 1){
                        x_point += -1;
                    }

                }

            }
        }

        // The column offset is added to the start corner and the row offset is subtracted. For
        // example, a pan start of 100, an end of 400 and 4 columns give a step of 100, so column 2
        // has yaw (100 + 200) / 10 = 30.0. A single column or row gives a step of 0.
        double x_pan = (pan_obj.isEmpty() ? 0 : GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(pan_obj)) + ((columns > 1 ? x_range/(columns - 1) : 0)*x_column);
        double y_tilt = (tilt_obj.isEmpty() ? 0 : GigapixelObject.GigapixelPositions_LIST.get(0).positions.get(tilt_obj)) - ((rows > 1 ? y_range/(rows - 1) : 0)*y_row);

        if (calc_yaw) {
            // Positions are divided by 10, the same factor applied to t_interval.
            return x_pan / 10.0;
        } else {
            return y_tilt / 10.0;
        }

    }

}
