package com.zalvizo.pinemotion;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;
import com.github.mikephil.charting.data.Entry;
import java.util.Map;

/**
 * purpose: manage all timelapse related interactions primarily via Bluetooth
 */
public class Timelapse extends FragmentActivity {

    public static Activity context; // activity context
    public static ProgressDialog progress; // progress dialog around TL

    public static boolean wait_for_position_tl = false; // indicates that TL waits for position
    public static boolean request_positions_tl = false; // indicates that TL requests positions
    public static int position_ready_count_tl = 0; // position ready counter of TL

    public static boolean wait_for_start_position_tl = false; // indicates that TL waits for start position
    public static boolean wait_for_finished_tl = false; // indicates the TL end

    public static boolean timelapse_timeStamp_request = false; // indicates that a timelapse timestamp request is pending

    /**
     * requests the timelapse timestamp per bluetooth
     */
    public static void getTimeStamp() {
        try {
            // This sleep blocks the calling thread for 200 ms before the request is sent.
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        Bluetooth.data_received = ""; // reset data received string
        wait_for_position_tl = false; // indicate that we do not wait for the position of a motor
        // Set after the buffer is cleared so the next reply is taken as the timestamp.
        timelapse_timeStamp_request = true; // indicate that a timestamp is requested
        try {
            Bluetooth.mDataMDLP.setValue("<" + 1 + "," + "TGZ" + "," + 1 + ">\r\n"); // build the command string
            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);  // send the command per bluetooth
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * set the next keyframe per bluetooth
     * @param keyframe keyframe number to be set
     */
    static void setKeyframe(final int keyframe) {
        request_positions_tl = true;
        wait_for_finished_tl = false; // TL no longer waiting for the end
        wait_for_position_tl = false; // no longer waiting for positions
        wait_for_start_position_tl = false; // no longer waiting for start positions
        // Counts position completions from zero for this keyframe.
        position_ready_count_tl = 0; // counter for position completions of all motors
        // Initialize progress dialog
        progress = new ProgressDialog(context);
        progress.setTitle(R.string.keyframe_setting);
        progress.setMessage(context.getResources().getString(R.string.keyframe_wait));

        // The dialog closes only through the cancel button.
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keyframe 1 is never removed on cancel. Only later keyframes are rolled back.
                if (keyframe > 1) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Rolls back the last keyframe by removing index getCount() - 1, so the
                        // count must match the list size. For example, a count of 3 removes index
                        // 2 and leaves the count at 2.
                        TimelapseObject.TLKeyFrames_LIST.remove(TimelapseObject.getCount() - 1); // remove element from keyframe list
                        TimelapseObject.setCount(TimelapseObject.getCount() - 1); // update keyframe counter
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                dialog.dismiss();
            }
        });
        progress.show();
        // thread to write the motor positions
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // iterate over all motors

                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    request_positions_tl = true;
                    // Receive buffers are cleared before each motor so that the previous motor's
                    // reply is not read as this one's.
                    Bluetooth.data_received = "";
                    Bluetooth.data_received_final = "";
                    Bluetooth.data_received_last = "";
                    // send the keyframe position command for this motor
                    try {
                        // Writes are spaced 300 ms apart. This sleep runs on the background
                        // thread, so the dialog stays responsive.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Format: <box,TPO,2,motor,keyframe> followed by CR LF.
                        Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + "," + "TPO" + "," + 2 + "," + motor.getMotorNumber()
                                + "," + String.valueOf(keyframe) + ">\r\n"); // build command string
                        Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * request the current position of all active motors
     */
    public static void getCurrentPositionsAllMotors() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // When a timelapse is running, nothing is requested, but the dialog below is still
                // dismissed.
                if (TimelapseObject.timelapse_status == 0) { // Timelapse not running
                    for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                        MotorObject.Motor motor = entry.getValue();
                        if (motor.getState()) { // only active motors
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            Bluetooth.data_received = ""; // reset the data received variable
                            // Flags are reset for every motor. This is the opposite flag state to
                            // the one set in setKeyframe.
                            wait_for_position_tl = true; // wait for a position callback
                            request_positions_tl = false; // reset flag
                            wait_for_finished_tl = false; // reset flag
                            wait_for_start_position_tl = false; // reset flag
                            position_ready_count_tl = 0; // reset counter
                            // request current position per bluetooth LE
                            try {
                                Bluetooth.mDataMDLP.setValue("<" + String.valueOf(motor.getBoxNumber()) + "," + "MGP" + "," + 1 + "," + motor.getMotorNumber() + ">\r\n"); // build command
                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Runs in both branches, so the home screen dialog always closes.
                Homescreen.progress.dismiss();
            }
        });
    }
}
