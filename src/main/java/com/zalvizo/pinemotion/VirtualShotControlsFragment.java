/*
 * Runs the start/pause, stop, previous and next buttons of the shot controls by writing
 * newline-terminated text commands to a Bluetooth characteristic and updating static state shared
 * with VirtualShotObject, VirtualShot and Bluetooth. onStart finds the buttons in the activity,
 * stores them in static fields and attaches click handlers, so the static updateScreen works only
 * after onStart has run. A start press runs Task off the UI thread, which sends the configuration
 * commands in a fixed order with sleeps between them, then sends the start command unless it was
 * cancelled from the progress dialog. Later presses move virtualshot_status between 1, 2 and 3,
 * and each change is followed by updateScreen so the icons match the new status.
 */
package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class VirtualShotControlsFragment extends Fragment {
    /**
     * Static so that the static updateScreen and other classes can reach them; they stay null
     * until onStart assigns them, and each onStart replaces them with the views of the current
     * activity.
     */
    public static LinearLayout virtualshot_start_pause,virtualshot_stop,virtualshot_previous,virtualshot_next;
    public static ImageView img_start_pause,img_previous,img_next;
    /**
     * A new dialog is created on each non-demo start press; it is public and static, and in this
     * class only its Cancel button dismisses it.
     */
    public static ProgressDialog progress;

    /**
     * Holds the Task from the latest start press so the progress dialog's Cancel button can cancel
     * it.
     */
    private AsyncTask mTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The controls reuse the timelapse controls layout; the views are looked up later through
        // the activity, not through this returned view.
        View view = inflater.inflate(R.layout.timelapse_controls_fragment, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Found through the activity rather than the fragment's view, which works because the
        // fragment's view is attached by the time onStart runs.
        virtualshot_start_pause = (LinearLayout)getActivity().findViewById(R.id.timelapse_start_pause);
        virtualshot_stop = (LinearLayout)getActivity().findViewById(R.id.timelapse_stop);
        virtualshot_previous = (LinearLayout)getActivity().findViewById(R.id.timelapse_previous);
        virtualshot_next = (LinearLayout)getActivity().findViewById(R.id.timelapse_next);

        img_start_pause = (ImageView)getActivity().findViewById(R.id.img_start_pause);
        img_next = (ImageView)getActivity().findViewById(R.id.img_next);
        img_previous = (ImageView)getActivity().findViewById(R.id.img_previous);

        // One button handles start, resume and pause, chosen from virtualshot_status, and the
        // whole handler is wrapped so any exception is only printed.
        virtualshot_start_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Multi-row shots need both the above and below views set, one row needs
                    // nothing, and a row count of zero or less fails this test and shows the
                    // keyframe toast.
                    if ((VirtualShotObject.num_rows > 1 && VirtualShot.setAboveView && VirtualShot.setBelowView) || VirtualShotObject.num_rows == 1) {
                        // With focus enabled, both focus keyframes must be set; without focus this
                        // check always passes.
                        if ((VirtualShotObject.has_focus && VirtualShotObject.focus_start_keyframe_is_set && VirtualShotObject.focus_end_keyframe_is_set) || (!VirtualShotObject.has_focus)) {
                            // Status 0: start from rest.
                            if (VirtualShotObject.virtualshot_status == 0) {
                                if (!Bluetooth.demo_mode) {
                                    // The request runs on AsyncTask's thread pool, so the
                                    // upload in Task below never waits for it. Demo mode skips
                                    // this request.
                                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                                        // Any exception in building or sending the request is
                                        // printed here and does not stop the start sequence below.
                                        @Override public void run() {
                                            try {

                                                String all_frames = Integer.toString(VirtualShotObject.num_frames);
                                                String all_rows = Integer.toString(VirtualShotObject.num_rows);
                                                String all_turntable_frames = Integer.toString(VirtualShotObject.turntable_frames);
                                                String all_keyframes = Integer.toString(VirtualShotObject.VSKeyFrames_LIST.size());
                                                String all_motors = Integer.toString(MotorObject.MOTORS_MAP.size());
                                                String simple_or_advanced_rows;
                                                if (VirtualShotObject.virtualshot_advanced_rows) {
                                                    simple_or_advanced_rows = "advanced";
                                                } else {
                                                    simple_or_advanced_rows = "simple";
                                                }
                                                String with_focus;
                                                if (VirtualShotObject.has_focus) {
                                                    with_focus = "focus";
                                                } else {
                                                    with_focus = "nofocus";
                                                }

                                                Calendar calendar = Calendar.getInstance();

                                                String scan_time = "";
                                                int calendar_year = calendar.get(Calendar.YEAR);
                                                // Calendar months are zero-based, hence the +1.
                                                int calendar_month = calendar.get(Calendar.MONTH)+1;
                                                int calendar_day = calendar.get(Calendar.DAY_OF_MONTH);
                                                scan_time = scan_time + Integer.toString(calendar_year) + "_" + Integer.toString(calendar_month) +"_"+ Integer.toString(calendar_day);

                                                String scan_daytime = "";
                                                int calendar_hours = calendar.get(Calendar.HOUR_OF_DAY);
                                                int calendar_minutes = calendar.get(Calendar.MINUTE);
                                                int calendar_seconds = calendar.get(Calendar.SECOND);
                                                // No field is zero-padded, so 9 minutes and 5
                                                // seconds print as 9:5, not 09:05.
                                                scan_daytime = scan_daytime + Integer.toString(calendar_hours) + ":" + Integer.toString(calendar_minutes) +":"+ Integer.toString(calendar_seconds);

                                                String all_connected_boxes = "";
                                                // Box keys are the strings "1" up to the map's size;
                                                // if one is absent, get returns null, getMacAddress
                                                // throws, the catch below prints it and no request
                                                // is sent. Addresses are joined with "/" so they
                                                // don't clash with the comma separators.
                                                for (int i = 1; i <= BoxObject.BOX_MAP.size(); i++) {
                                                    if (i > 1) {
                                                        all_connected_boxes = all_connected_boxes + "/";
                                                    }
                                                    all_connected_boxes = all_connected_boxes + BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress();
                                                }

                                                // Eleven comma-separated fields in a fixed order:
                                                // the literal A, date, time, box addresses, motor
                                                // count, keyframe count, frames, rows, turntable
                                                // frames and the two mode words.
                                                String params = "A," + scan_time + "," + scan_daytime + "," + all_connected_boxes + "," + all_motors + "," + all_keyframes + "," + all_frames + "," + all_rows + "," + all_turntable_frames + "," + simple_or_advanced_rows + "," + with_focus;

                                                // A new client per request; the finally block shuts
                                                // its connection manager down whether or not execute
                                                // throws, and the response is not read.
                                                HttpClient httpclient = new DefaultHttpClient();
                                                HttpPost httppost = new HttpPost("https://www.scan-tracking.example/data/app/PineMotionAppScanTracking.php?value=" + params);

                                                try {
                                                    httpclient.execute(httppost);
                                                } finally {
                                                    httpclient.getConnectionManager().shutdown();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    // Not cancelable, so back and outside touches do nothing; its
                                    // only button stops the start sequence.
                                    progress = new ProgressDialog(getActivity());
                                    progress.setTitle(R.string.getting_ready);
                                    progress.setMessage(getResources().getString(R.string.getting_ready_text));
                                    progress.setCancelable(false);
                                    progress.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                // cancel(true) interrupts Task's thread, but Task
                                                // catches the InterruptedException from its sleeps
                                                // and keeps sending; isCancelled only suppresses its
                                                // final start command. A null mTask is caught here
                                                // too.
                                                mTask.cancel(true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            try {
                                                // Waits 200 ms before writing, the same gap used
                                                // before each start, pause or stop command in this
                                                // class.
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                // Sends SST with state 0 and the slave and
                                                // turntable-return flags as 1 or 0, the same command
                                                // the stop button sends, then returns to status 0 so
                                                // both screens show idle icons.
                                                Bluetooth.mDataMDLP.setValue("<0,SST,3,0," + ((VirtualShotObject.slave_status) ? "1" : "0") + "," + ((VirtualShotObject.turntable_return) ? "1" : "0") + ">" + "\r\n");
                                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            VirtualShotObject.virtualshot_status = 0;
                                            VirtualShot.updateScreen();
                                            updateScreen();
                                            dialog.dismiss();
                                        }
                                    });
                                    progress.show();

                                    Utils.sendAnalyticsEvent(VirtualShot.context, "ScanStarted", "Turntable: " + VirtualShotObject.turntable_frames + ", Rows: " + VirtualShotObject.num_rows);

                                    // Task runs on AsyncTask's executor and reads none of the
                                    // status or wait fields set below; the Bluetooth receive
                                    // buffers are cleared by both.
                                    mTask = new VirtualShotControlsFragment.Task().execute();

                                    // Status 2 lights next and previous in updateScreen; of the
                                    // wait flags only wait_for_start_position_vs is left true,
                                    // with its counter at 0.
                                    VirtualShotObject.virtualshot_status = 2;
                                    VirtualShotObject.frame_count_variable = 0;
                                    VirtualShotObject.virtualshot_test_mode_status = 0;
                                    VirtualShotObject.percentage_done = 0;
                                    VirtualShot.move_test_active = false;
                                    //reset receive
                                    Bluetooth.data_received = "";
                                    Bluetooth.data_received_final = "";
                                    VirtualShot.wait_for_position_vs = false;
                                    VirtualShot.wait_for_finished_vs = false;
                                    VirtualShot.wait_for_start_position_vs = true;
                                    VirtualShot.wait_for_start_position_count_vs = 0;
                                    VirtualShot.request_positions_vs = false;
                                } else {
                                    // Demo mode sends nothing and skips the progress dialog and
                                    // Task, going straight to status 1.
                                    VirtualShotObject.virtualshot_status = 1;

                                    // Posts both refreshes to the main looper, and also refreshes
                                    // this fragment at once when the pager shows page 1.
                                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        public void run() {
                                            VirtualShot.updateScreen();
                                            VirtualShotControlsFragment.updateScreen();
                                        }
                                    });

                                    if (VirtualShot.viewpager.getCurrentItem() == 1) {
                                        updateScreen();
                                    }
                                }

                            } else if (VirtualShotObject.virtualshot_status == 2 || VirtualShotObject.virtualshot_status == 1) {
                                // Status 1 or 2: start or resume. Switches the pager to page 2,
                                // sends SST with state 1 and ends in status 3, which shows the
                                // pause icon.
                                VirtualShot.viewpager.setCurrentItem(2);

                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,SST,3,1," + ((VirtualShotObject.slave_status) ? "1" : "0") + "," + ((VirtualShotObject.turntable_return) ? "1" : "0") + ">" + "\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // From status 1 the timing restarts, all in seconds: with
                                // millis_start 1000 and t_recording 600, millis_end is 1600, and
                                // pause and resume both begin at 1000.
                                if (VirtualShotObject.virtualshot_status == 1) {
                                    VirtualShotObject.millis_start = System.currentTimeMillis() / 1000;
                                    VirtualShotObject.millis_end = VirtualShotObject.millis_start + VirtualShotObject.t_recording;
                                    VirtualShotObject.millis_resume = VirtualShotObject.millis_pause = System.currentTimeMillis() / 1000;
                                    VirtualShotObject.millis_delta_pause = 0;
                                    VirtualShotObject.frames_skipped = 0;
                                } else {
                                    // From status 2 the pause that just ended is added, e.g.
                                    // paused at 1000 and resumed at 1030 adds 30 to
                                    // millis_delta_pause.
                                    VirtualShotObject.millis_resume = System.currentTimeMillis() / 1000;
                                    VirtualShotObject.millis_delta_pause += (VirtualShotObject.millis_resume - VirtualShotObject.millis_pause);
                                }

                                VirtualShotObject.virtualshot_status = 3;
                                VirtualShotObject.virtualshot_test_mode_status = 0;
                                VirtualShot.wait_for_finished_vs = true;
                                VirtualShot.wait_for_position_vs = false;
                                VirtualShot.move_test_active = false;
                                VirtualShot.request_positions_vs = false;
                                //reset receive
                                Bluetooth.data_received = "";
                                Bluetooth.data_received_final = "";

                                VirtualShot.updateScreen();
                                updateScreen();

                                // The timer starts only when slave_status is false, while the
                                // pause and stop paths call stopTimer without checking
                                // slave_status.
                                if (!VirtualShotObject.slave_status) {
                                    VirtualShotObject.startTimer();
                                }

                            } else if (VirtualShotObject.virtualshot_status == 3) {

                                // Status 3: pause. Sends SST with state 3, records millis_pause
                                // for the next resume's delta, and goes back to status 2.
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,SST,3,3," + ((VirtualShotObject.slave_status) ? "1" : "0") + "," + ((VirtualShotObject.turntable_return) ? "1" : "0") + ">" + "\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                VirtualShotObject.millis_pause = System.currentTimeMillis() / 1000;
                                VirtualShotObject.virtualshot_status = 2;
                                VirtualShot.wait_for_position_vs = false;
                                VirtualShot.wait_for_finished_vs = false;
                                VirtualShotObject.stopTimer();
                                VirtualShot.updateScreen();
                                updateScreen();
                            }

                        } else {
                            // Shown when focus is on but a focus keyframe is missing.
                            Toast.makeText(VirtualShot.context, R.string.set_focus_stacking_kf, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(VirtualShot.context, R.string.keyframe_set_least_2, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Stop asks first; the dialog cannot be cancelled, so one of its two buttons must be
        // chosen.
        virtualshot_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(R.string.cancel_recording);
                builder.setMessage(R.string.cancel_recording_text);
                builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Sends SST with state 0 whatever the current status, so it also stops
                            // a shot that is only paused.
                            Bluetooth.mDataMDLP.setValue("<0,SST,3,0," + ((VirtualShotObject.slave_status) ? "1" : "0") + "," + ((VirtualShotObject.turntable_return) ? "1" : "0") + ">" + "\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Status 3 is the only status in which this class starts the timer, so
                        // only there is it stopped.
                        if (VirtualShotObject.virtualshot_status == 3) {
                            VirtualShotObject.stopTimer();
                        }

                        // Runs whether or not the write above threw; status returns to 0 from any
                        // status.
                        VirtualShotObject.frame_count_variable = 0;
                        VirtualShot.wait_for_finished_vs = false;

                        VirtualShotObject.virtualshot_status = 0;
                        VirtualShot.updateScreen();
                        updateScreen();
                    }
                });
                // Declining changes no state and only refreshes both screens.
                builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VirtualShot.updateScreen();
                        updateScreen();
                    }
                });
                AlertDialog dialogAlert = builder.create();
                dialogAlert.show();
            }
        });

        // Previous and next act only in status 1 or 2, the statuses in which updateScreen shows
        // their icons white; previous sends SST with state 5 and leaves the status unchanged.
        virtualshot_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (VirtualShotObject.virtualshot_status == 2 || VirtualShotObject.virtualshot_status == 1) {

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<0,SST,3,5," + ((VirtualShotObject.slave_status) ? "1" : "0") + "," + ((VirtualShotObject.turntable_return) ? "1" : "0") + ">" + "\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    VirtualShot.updateScreen();
                    updateScreen();
                }
            }
        });

        // Same as previous, but sends SST with state 4.
        virtualshot_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (VirtualShotObject.virtualshot_status == 2 || VirtualShotObject.virtualshot_status == 1) {

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<0,SST,3,4," + ((VirtualShotObject.slave_status) ? "1" : "0") + "," + ((VirtualShotObject.turntable_return) ? "1" : "0") + ">" + "\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    VirtualShot.updateScreen();
                    updateScreen();
                }
            }
        });

        // Sets the icons for the current status now that the views are assigned.
        updateScreen();
    }

    /**
     * Dereferences the static image views, so onStart must have run. Status 3 shows the pause icon
     * with next and previous gray; 1 and 2 show play with them white; any other value, 0 included,
     * shows play with them gray.
     */
    public static void updateScreen(){
        if(VirtualShotObject.virtualshot_status == 3){
            img_start_pause.setImageResource(R.drawable.icon_pause_big_frameless);
            img_start_pause.setColorFilter(Color.parseColor("#FFFF8C00"));
            img_next.setColorFilter(Color.parseColor("#FF6A6A6A"));
            img_previous.setColorFilter(Color.parseColor("#FF6A6A6A"));
        } else if(VirtualShotObject.virtualshot_status < 3 && VirtualShotObject.virtualshot_status > 0) {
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

    /**
     * Each write follows a 250 ms sleep on the calling thread, so the three commands take at least
     * 750 ms. All go to address 0, and, as in every command in this class, the number after the
     * command name equals the count of values after it.
     */
    public static void sendIntervalTimes(){

        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            Bluetooth.mDataMDLP.setValue("<0,SFS,2," + VirtualShotObject.t_focus + "," + VirtualShotObject.t_shutter + ">" + "\r\n");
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
            Bluetooth.mDataMDLP.setValue("<0,SDS,2," + VirtualShotObject.t_delay + "," + VirtualShotObject.t_static + ">" + "\r\n");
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
            Bluetooth.mDataMDLP.setValue("<0,SIN,1," + VirtualShotObject.t_interval + ">" + "\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends STR with turntable frames, rows and the advanced-rows flag as 1 or 0, then SFP with
     * focus_pictures, 250 ms apart.
     */
    public static void sendTurntableFramesAndRows(){
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            Bluetooth.mDataMDLP.setValue("<0,STR,3," + VirtualShotObject.turntable_frames + "," + VirtualShotObject.num_rows + "," + ((VirtualShotObject.virtualshot_advanced_rows) ? "1" : "0") + ">" + "\r\n");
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
            Bluetooth.mDataMDLP.setValue("<0,SFP,1," + VirtualShotObject.focus_pictures + ">" + "\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One SMS per motor in MOTORS_MAP, addressed to that motor's box number rather than 0, with
     * the motor number and its speed.
     */
    public static void sendMotorSpeeds(){
        for(Map.Entry<String,MotorObject.Motor> m : MotorObject.MOTORS_MAP.entrySet()){

            MotorObject.Motor mObject = m.getValue();

            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Bluetooth.mDataMDLP.setValue("<" + mObject.getBoxNumber() + ",SMS,2," + mObject.getMotorNumber() + "," + mObject.getVirtualShotSpeed() + ">" + "\r\n");
                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like sendMotorSpeeds, but sends SRP with each motor's ease-in and ease-out values.
     */
    public static void sendMotorEase(){
        for(Map.Entry<String,MotorObject.Motor> m : MotorObject.MOTORS_MAP.entrySet()){


            MotorObject.Motor mObject = m.getValue();

            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Bluetooth.mDataMDLP.setValue("<" + String.valueOf(mObject.getBoxNumber()) + ",SRP,3," + mObject.getMotorNumber() + "," + mObject.getVirtualShotEaseIn() + "," + mObject.getVirtualShotEaseOut() + ">" + "\r\n");
                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts with a fixed SPM to address 0, then for each enabled motor sends SPM when
     * getUseVirtualShot is 1 or SFM when it is 2; disabled motors or other values get no command
     * and no sleep.
     */
    public static void sendMotorFunctions(){
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            Bluetooth.mDataMDLP.setValue("<0,SPM,2,1,1>" + "\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (Map.Entry<String, MotorObject.Motor> m : MotorObject.MOTORS_MAP.entrySet()) {
            MotorObject.Motor mObject = m.getValue();

            if (mObject.getUseVirtualShot() == 1 && mObject.getState()) {

                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Bluetooth.mDataMDLP.setValue("<" + mObject.getBoxNumber() + ",SPM,2," + mObject.getMotorNumber() + ",0>" + "\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mObject.getUseVirtualShot() == 2 && mObject.getState()) {

                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Bluetooth.mDataMDLP.setValue("<" + mObject.getBoxNumber() + ",SFM,2," + mObject.getMotorNumber() + ",0>" + "\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the whole configuration, then the start command; it has no completion callback, so
     * nothing here changes the status or the dialog when it ends.
     */
    private class Task extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... v) {

            for(Map.Entry<String,MotorObject.Motor> m : MotorObject.MOTORS_MAP.entrySet()){

                MotorObject.Motor mObject = m.getValue();
                // Only for single-row shots: each motor whose getUseVirtualShot is not 2 gets SPO
                // with 0, 300 ms apart, with the receive buffers cleared before each send.
                if((VirtualShotObject.num_rows == 1 && mObject.getUseVirtualShot() != 2)){

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Bluetooth.data_received = "";
                    Bluetooth.data_received_final = "";
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(mObject.getBoxNumber()) + ",SPO,2,"+ mObject.getMotorNumber() +",0>" + "\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Fixed order: timing, turntable and rows, motor functions, speeds, ease. With one row
            // and two enabled motors set to 1, the sleeps total 600 + 750 + 500 + 750 + 500 + 500
            // + 200 = 3800 ms before the start command.
            sendIntervalTimes();
            sendTurntableFramesAndRows();
            sendMotorFunctions();
            sendMotorSpeeds();
            sendMotorEase();

            // Cancellation is checked only here, so every command above is still sent after a
            // cancel.
            if (!isCancelled()) {

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // SST with state 2 is the command that begins the shot on the device side of
                    // this exchange.
                    Bluetooth.mDataMDLP.setValue("<0,SST,3,2," + ((VirtualShotObject.slave_status) ? "1" : "0") + "," + ((VirtualShotObject.turntable_return) ? "1" : "0") + ">" + "\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs whether or not the task was cancelled.
            VirtualShot.saveSharedPrefs();



            return null;
        }
    }
}
