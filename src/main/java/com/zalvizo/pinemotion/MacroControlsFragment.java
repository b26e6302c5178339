/*
 * Turns presses on the start/pause, stop, previous and next buttons of a macro recording screen
 * into text commands for a shared Bluetooth characteristic, and keeps the static run state in
 * MacroObject and Macro in step with them. In live mode a start press posts a usage record in the
 * background and shows a progress dialog. It then resets the timing and frame counters and runs a
 * background Task that sends keyframes, timings, motor functions, step size and speeds before the
 * start command. Later presses move MacroObject.macro_status between 1/2 and 3, and updateScreen
 * recolors the icons from that status. The static send methods each pause 250 ms before every
 * write and block whichever thread calls them.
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

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class MacroControlsFragment extends Fragment {

    /**
     * Views sit in static fields so the static updateScreen can reach them. They stay null until
     * onStart has run, so calling updateScreen before then throws.
     */
    public static LinearLayout macro_start_pause, macro_stop, macro_previous, macro_next;
    public static ImageView img_start_pause, img_previous, img_next;
    /**
     * Holds the dialog shown while the start Task sends its settings. It is public and static;
     * within this class, only its own cancel button dismisses it.
     */
    public static ProgressDialog progress;

    /**
     * Holds the Task from the latest live start so the progress dialog's cancel button can cancel
     * it.
     */
    private AsyncTask mTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.timelapse_controls_fragment, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are looked up through the activity rather than the inflated view, so they must
        // already be attached, which holds by onStart. Listeners are set again on every onStart.
        macro_start_pause = (LinearLayout) getActivity().findViewById(R.id.timelapse_start_pause);
        macro_stop = (LinearLayout) getActivity().findViewById(R.id.timelapse_stop);
        macro_previous = (LinearLayout) getActivity().findViewById(R.id.timelapse_previous);
        macro_next = (LinearLayout) getActivity().findViewById(R.id.timelapse_next);

        img_start_pause = (ImageView) getActivity().findViewById(R.id.img_start_pause);
        img_next = (ImageView) getActivity().findViewById(R.id.img_next);
        img_previous = (ImageView) getActivity().findViewById(R.id.img_previous);

        macro_start_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // isSlaveMode is true only when both of the first two keyframes are set. A
                    // keyframe list with fewer than two entries throws here, and the outer catch
                    // swallows it, so the press does nothing.
                    boolean isSlaveMode = MacroObject.MacroKeyFrames_LIST.get(0).is_set && MacroObject.MacroKeyFrames_LIST.get(1).is_set;
                    // Status 0 begins a new run. Any other status toggles between 1/2 and 3 in the
                    // else branch.
                    if(MacroObject.macro_status == 0) {
                        if (!Bluetooth.demo_mode) {
                            // The usage record is posted on a pool thread, so the network call
                            // stays off the UI thread. Any failure is only printed and does not
                            // stop the start sequence.
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                                try {
                                    String num_pictures = Integer.toString(MacroObject.num_frames);
                                    String interval = Integer.toString(MacroObject.t_interval);
                                    // The 1e-6 nudge keeps a product like 2.9999999999999996 from
                                    // truncating to 2; a step of 0.25 gives "250".
                                    String slew_speed = Integer.toString((int) (MacroObject.step * 1000d + 1e-6));
                                    String keyframe_mode = MacroObject.MacroKeyFrames_LIST.get(0).is_set && MacroObject.MacroKeyFrames_LIST.get(1).is_set ? "n_keyframes" : "keyframesList";
                                    String slave_mode = MacroObject.slave_status ? "slave" : "reg";

                                    Calendar c = Calendar.getInstance();
                                    // Calendar months are zero-based, hence the +1. None of the
                                    // date or time fields is zero-padded, so 9:05:03 becomes
                                    // "9:5:3".
                                    String day_year = "".concat(Integer.toString(c.get(Calendar.YEAR)) + "_" + Integer.toString(c.get(Calendar.MONTH) + 1) + "_" + Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
                                    String hour_sec = "".concat(Integer.toString(c.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(c.get(Calendar.MINUTE)) + ":" + Integer.toString(c.get(Calendar.SECOND)));
                                    String mac_addresses = "";
                                    // Boxes are read by the keys "1" to "n", where n is the
                                    // BOX_MAP size, and joined with "/". A missing key yields
                                    // null, and the resulting exception is caught below, so no
                                    // record is posted.
                                    for(int i=1; i <= BoxObject.BOX_MAP.size(); i++) {
                                        if(i > 1) {
                                            mac_addresses = mac_addresses.concat("/");
                                        }
                                        mac_addresses = mac_addresses.concat(BoxObject.BOX_MAP.get(Integer.toString(i)).getMacAddress());
                                    }

                                    // Comma-separated record: a leading "A", then the date, time,
                                    // box addresses, frame count, interval, step value, keyframe
                                    // mode and slave mode, appended unencoded as the value query
                                    // parameter.
                                    String tracking_value = "A,"+day_year+","+hour_sec+","+mac_addresses+","+num_pictures+","+interval+","+slew_speed+","+keyframe_mode+","+slave_mode;
                                    DefaultHttpClient mClient = new DefaultHttpClient();
                                    try {
                                        mClient.execute(new HttpPost("https://www.tracking.example/data/app/PineMotionAppMacroTracking.php?value="+tracking_value));
                                    } finally {
                                        // Shutting down in finally releases the client's
                                        // connections whether or not the post succeeded.
                                        mClient.getConnectionManager().shutdown();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            progress = new ProgressDialog(getActivity());
                            progress.setTitle(R.string.getting_ready);
                            progress.setMessage(getResources().getString(R.string.getting_ready_text));
                            progress.setCancelable(false);
                            progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // mTask is assigned later in this same click handler.
                                        // Dialog button presses arrive on the UI thread only after
                                        // the handler returns, so mTask already refers to this
                                        // run's Task. cancel(true) also interrupts that Task's
                                        // thread.
                                        mTask.cancel(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Sends the same command the stop button sends, with the
                                        // slave flag as 1 or 0.
                                        Bluetooth.mDataMDLP.setValue("<0,TST,2,0," + (MacroObject.slave_status ? "1" : "0") + ">\r\n");
                                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Returning to status 0 makes updateScreen show the idle icons
                                    // and lets the next start press begin a fresh run.
                                    MacroObject.macro_status = 0;

                                    dialog.dismiss();
                                    Macro.updateScreen();
                                    updateScreen();
                                    dialog.dismiss();
                                }
                            });
                            progress.show();
                            // Reports the start with the frame count and keyframe list size.
                            Utils.sendAnalyticsEvent(Macro.context, "MacroStarted", "Pictures: " + MacroObject.num_frames + ", Keyframes: " + MacroObject.MacroKeyFrames_LIST.size());

                            // Times are whole seconds since the epoch, and the end is start plus
                            // t_recording: a start of 1000 with t_recording 600 gives 1600.
                            MacroObject.millis_start = System.currentTimeMillis() / 1000L;
                            MacroObject.millis_end = MacroObject.millis_start + MacroObject.t_recording;
                            // Pause and resume both start at the same moment, and the accumulated
                            // pause is zeroed, so the pause arithmetic below begins from zero.
                            MacroObject.millis_resume = MacroObject.millis_pause = System.currentTimeMillis() / 1000L;
                            MacroObject.millis_delta_pause = 0;
                            MacroObject.frames_skipped = 0;
                            // Status 2 shows the play icon and enables previous/next until the
                            // next start/pause press.
                            MacroObject.macro_status = 2;
                            MacroObject.frame_count_variable = 0;
                            Bluetooth.data_received = "";
                            Bluetooth.data_received_final = "";
                            Bluetooth.data_received_last = "";


                            // Only the start-position wait is left pending, with its counter reset
                            // to zero.
                            Macro.wait_for_position_macro = false;
                            Macro.wait_for_start_position_macro = true;
                            Macro.wait_for_start_position_count_macro = 0;
                            Macro.request_positions_macro = false;

                            // The refresh is posted to the main looper so it runs on the UI thread
                            // after this handler returns.
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Macro.updateScreen();
                                    updateScreen();
                                }
                            });

                            // The Task is started last, after all state is reset, on AsyncTask's
                            // default executor.
                            mTask = new MacroControlsFragment.Task().execute();
                        } else {
                            MacroObject.millis_start = System.currentTimeMillis() / 1000L;
                            MacroObject.millis_end = MacroObject.millis_start + MacroObject.t_recording;
                            MacroObject.millis_resume = MacroObject.millis_pause = System.currentTimeMillis() / 1000L;
                            MacroObject.millis_delta_pause = 0;
                            MacroObject.frames_skipped = 0;
                            MacroObject.macro_status = 3;
                            if(!MacroObject.slave_status) {
                                MacroObject.startTimer();
                            }
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Macro.updateScreen();
                                    updateScreen();
                                }
                            });
                            // Besides the posted refresh, the icons update immediately when the
                            // pager is on page 1.
                            if(Macro.viewpager.getCurrentItem() == 1) {
                                updateScreen();
                            }
                        }
                    } else {
                        // From status 1 or 2, a press switches the pager to page 2 and blocks the
                        // UI thread for 300 ms. It then sends the 3,7 command with both the
                        // slave_status flag and the isSlaveMode flag.
                        if(MacroObject.macro_status == 2 || MacroObject.macro_status == 1) {

                            Macro.viewpager.setCurrentItem(2);

                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue("<0,TST,3,7," + (MacroObject.slave_status ? "1" : "0") + "," + (isSlaveMode ? "1" : "0") + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            MacroObject.millis_resume = System.currentTimeMillis() / 1000L;
                            // Paused time accumulates across pauses: with a previous total of 20,
                            // a pause at 100 and a resume at 130, the total becomes 50.
                            MacroObject.millis_delta_pause = MacroObject.millis_delta_pause + MacroObject.millis_resume - MacroObject.millis_pause;
                            MacroObject.macro_status = 3;
                            // After this press the code waits for a finished reply rather than a
                            // position reply.
                            Macro.wait_for_finished_macro = true;
                            Macro.wait_for_position_macro = false;
                            Bluetooth.data_received = "";
                            Macro.updateScreen();
                            updateScreen();
                            if(!MacroObject.slave_status) {
                                MacroObject.startTimer();
                            }
                        }
                        else if(MacroObject.macro_status == 3) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            try {
                                Bluetooth.mDataMDLP.setValue("<0,TST,3,8," + (MacroObject.slave_status ? "1" : "0") + "," + (isSlaveMode ? "1" : "0") + ">\r\n");
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The pause time is now plus a tenth of t_interval, computed in
                            // double: 2000 with an interval of 45 gives 2004.5.
                            MacroObject.millis_pause = System.currentTimeMillis() / 1000L + ((double) MacroObject.t_interval / 10);
                            // Counts the frame reached by this press; previous/next bound their
                            // moves by this count.
                            MacroObject.frame_count_variable++;
                            MacroObject.macro_status = 2;
                            Macro.wait_for_position_macro = false;
                            Macro.wait_for_finished_macro = false;
                            MacroObject.stopTimer();
                            Macro.updateScreen();
                            updateScreen();
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        macro_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so only Yes or No closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle(R.string.cancel_recording);
                builder.setMessage(R.string.cancel_recording_text);
                builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Sends the same command the progress dialog's cancel button sends.
                            Bluetooth.mDataMDLP.setValue("<0,TST,2,0," + (MacroObject.slave_status ? "1" : "0") + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        MacroObject.stopTimer();

                        // Clears the frame count and both waits, so a later start resumes nothing
                        // from this run.
                        MacroObject.frame_count_variable = 0;
                        Macro.wait_for_finished_macro = false;
                        Macro.wait_for_start_position_macro = false;
                        MacroObject.macro_status = 0;
                        Macro.updateScreen();
                        updateScreen();
                        // Stores the now-zero status so it persists.
                        Homescreen.saveSharedPrefsModeStatus();
                    }
                });
                builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining changes no state and only refreshes both screens.
                        Macro.updateScreen();
                        updateScreen();
                    }
                });
                builder.create().show();
            }
        });

        macro_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping back needs at least one counted frame and status 1 or 2. frames_skipped
                // may go below zero: one previous with no earlier next leaves it at -1.
                if(MacroObject.frame_count_variable > 0 && (MacroObject.macro_status == 2 || MacroObject.macro_status == 1)) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<0,TST,2,5," + (MacroObject.slave_status ? "1" : "0") + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // frames_skipped is the net of manual steps: two nexts and one previous leave
                    // +1.
                    MacroObject.frames_skipped--;
                    MacroObject.frame_count_variable--;
                    Macro.updateScreen();
                    updateScreen();
                }
            }
        });

        macro_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping forward stops at num_frames: with num_frames 100 and a count of 99, one
                // more press reaches 100, and further presses are ignored.
                if(MacroObject.frame_count_variable < MacroObject.num_frames && (MacroObject.macro_status == 2 || MacroObject.macro_status == 1)) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<0,TST,2,4," + (MacroObject.slave_status ? "1" : "0") + ">\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MacroObject.frames_skipped++;
                    MacroObject.frame_count_variable++;
                    Macro.updateScreen();
                    updateScreen();
                }
            }
        });

        // Brings the icons in line with whatever status survived while the fragment was stopped.
        updateScreen();
    }

    /**
     * Status 3 shows an orange pause icon with grey arrows; status 1 or 2 shows a green play icon
     * with white arrows; every other value shows green play with grey arrows. The image fields
     * must have been set by onStart.
     */
    public static void updateScreen() {
        if(MacroObject.macro_status == 3) {
            img_start_pause.setImageResource(R.drawable.icon_pause_big_frameless);
            img_start_pause.setColorFilter(Color.parseColor("#FFFF8C00"));
            img_next.setColorFilter(Color.parseColor("#FF6A6A6A"));
            img_previous.setColorFilter(Color.parseColor("#FF6A6A6A"));
        } else if(MacroObject.macro_status < 3 && MacroObject.macro_status > 0) {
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
     * Sends a run's full configuration off the UI thread, then the start command.
     */
    private class Task extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Each send sleeps before each write. An interrupt from cancel(true) lands in one of
            // those sleeps, is caught and printed, and the remaining sends still go out; only the
            // start command below is skipped.
            sendKeyFrameTimes();
            sendIntervalTimes();
            sendMotorFunction();
            sendMacroStep();
            sendMotorSpeeds();

            // Only an uncancelled Task sends the start command, after a further 300 ms.
            if (!isCancelled()){
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // isSlaveMode is recomputed from the current keyframe list, as in the click
                // handlers.
                boolean isSlaveMode = MacroObject.MacroKeyFrames_LIST.get(0).is_set && MacroObject.MacroKeyFrames_LIST.get(1).is_set;
                try {
                    // The 3,6 start command carries the same two flags as the resume and pause
                    // commands.
                    Bluetooth.mDataMDLP.setValue("<0,TST,3,6," + (MacroObject.slave_status ? "1" : "0") + "," + (isSlaveMode ? "1" : "0") + ">\r\n");
                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Settings are saved whether or not the Task was cancelled.
            Macro.saveSharedPrefs();
            return null;
        }
    }

    /**
     * Sends three commands, each after 250 ms: focus and shutter, delay and static time, then the
     * interval. The caller is blocked for at least 750 ms.
     */
    public static void sendIntervalTimes() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // Every command reuses the same characteristic object, so each value must be set
            // immediately before its write.
            Bluetooth.mDataMDLP.setValue("<0,TFS,2," + MacroObject.t_focus + "," + MacroObject.t_shutter + ">\r\n");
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
            Bluetooth.mDataMDLP.setValue("<0,TDS,2," + MacroObject.t_delay + "," + MacroObject.t_static + ">\r\n");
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
            Bluetooth.mDataMDLP.setValue("<0,TIN,1," + MacroObject.t_interval + ">\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendMotorSpeeds() {
        // Sends a speed for every motor in MOTORS_MAP, whatever its state or macro use, in the
        // map's iteration order. These commands are addressed to the motor's box number instead of
        // 0.
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
            MotorObject.Motor motor = entry.getValue();
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",TMS,2," + motor.getMotorNumber() + "," + motor.getMacroSpeed() + ">\r\n");
                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the keyframe count, then each keyframe's frame value with a zero-based index. Three
     * keyframes give a count of 3 followed by indices 0, 1 and 2.
     */
    public static void sendKeyFrameTimes() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            Bluetooth.mDataMDLP.setValue("<0,TNP,1," + MacroObject.MacroKeyFrames_LIST.size() + ">\r\n");
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loop runs from 1, so i-1 is the list index and also the index sent.
        for(int i=1; i<=MacroObject.MacroKeyFrames_LIST.size(); i++) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int keyframe_degree = MacroObject.MacroKeyFrames_LIST.get(i-1).frame;
            try {
                Bluetooth.mDataMDLP.setValue("<0,TSF,2," + Integer.toString(i - 1) + "," + keyframe_degree + ">\r\n");
                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends function value 1 only for motors whose macro-use value is 1 and whose state is true.
     * Other motors receive no command here.
     */
    public static void sendMotorFunction() {
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
            MotorObject.Motor motor = entry.getValue();
            if(motor.getUseMacro() == 1) {
                if(motor.getState()) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",TMF,2," + motor.getMotorNumber() + ",1>\r\n");
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void sendMacroStep() {
        // When both of the first two keyframes are set, no step is sent at all.
        boolean isSlaveMode = MacroObject.MacroKeyFrames_LIST.get(0).is_set && MacroObject.MacroKeyFrames_LIST.get(1).is_set;
        if(!isSlaveMode) {
            // Only the first active macro motor receives the step size
            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                MotorObject.Motor motor = entry.getValue();
                if (motor.getUseMacro() == 1) {
                    if (motor.getState()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Uses the same conversion as the usage record: a step of 0.003 gives 3,
                        // not 2.
                        int step = (int) (MacroObject.step * 1000d + 1e-6);
                        try {
                            Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + ",TMD,2," + motor.getMotorNumber() + "," + step + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
    }

}
