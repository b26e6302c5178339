/*
 * Static helpers shared across screens: analytics logging, notification channel setup, a demo data
 * set of one controller with four motors, dp/px conversion, keyboard hiding, several alert dialogs
 * and motion-timing math. The update dialog reads Wi-Fi credentials and sends them to the
 * connected controller as four Bluetooth writes followed by a start command. On success it opens a
 * second dialog whose button resets the Bluetooth state and restarts the app at the device scan
 * screen. The timing helpers share one move model in which acceleration and deceleration
 * percentages of the path become ramps and the rest runs at constant speed.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Utils {

    /**
     * Created lazily on the first sendAnalyticsEvent call and reused afterwards.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Logs every event under the fixed name select_content, with eventName as the parameter key
     * and eventValue as its value; any exception, including one from getInstance, is printed and
     * swallowed so it does not reach the caller.
     */
    public static void sendAnalyticsEvent(Context context, String eventName, String eventValue){
        try {
            Bundle bundle = new Bundle();
            bundle.putString(eventName, eventValue);
            if(mFirebaseAnalytics==null){
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }
            mFirebaseAnalytics.logEvent("select_content", bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26, so on older versions the method does
        // nothing; notifications must use the channel id "1" to post to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "PINE";
            String description = "Progress";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("1", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Replaces every static motor and box collection with a fresh empty one before adding entries,
     * so demo data does not mix with motors from an earlier controller. Builds one group, one box
     * with id "1" and motors "1" to "4" listed under that group.
     */
    public static void addDemoController() {
        MotorObject.MOTORS_MAP =new HashMap<>();
        MotorObject.groupList =new ArrayList<>();
        MotorObject.motorCollection= new LinkedHashMap<>();
        MotorObject.MOTORS_LIST =new ArrayList<>();
        MotorObject.MOTORS_LIST_2 =new ArrayList<>();
        MotorObject.motorList =new ArrayList<>();
        BoxObject.BOX_MAP =new HashMap<>();
        MotorObject.groupList.add("Demo Controller");
        BoxObject.addBox(new BoxObject.Box("1"));

        for (int i = 1; i <= 4; i++) {
            MotorObject.motorList.add("Motor " + i);
            // Motor ids are the strings "1" to "4", which the map lookups below depend on.
            MotorObject.addItem(new MotorObject.Motor(Integer.toString(i), 1, i, "Motor "+i));
        }
        MotorObject.motorCollection.put("Demo Controller",MotorObject.motorList);
        // These lookups assume addBox and addItem registered the entries in BOX_MAP and MOTORS_MAP
        // under these ids; a missing entry makes get return null and the call throw.
        BoxObject.BOX_MAP.get("1").setVersionNumber("99");
        MotorObject.MOTORS_MAP.get("1").setDevice(1);
        MotorObject.MOTORS_MAP.get("2").setDevice(1);
        MotorObject.MOTORS_MAP.get("3").setDevice(1);
        MotorObject.MOTORS_MAP.get("4").setDevice(1);
        // Each motor gets its own ARGB color parsed from a hex string.
        MotorObject.MOTORS_MAP.get("1").color =Color.parseColor("#FFFFD700");
        MotorObject.MOTORS_MAP.get("2").color =Color.parseColor("#FFF77D02");
        MotorObject.MOTORS_MAP.get("3").color =Color.parseColor("#FFFA01D5");
        MotorObject.MOTORS_MAP.get("4").color =Color.parseColor("#FF07F44A");
        // The device entry with key 1 must already be in DEVICES_MAP; all four motors receive its
        // values.
        MotionControlDevices.MotionControlDevice mdCurrent =MotionControlDevices.DEVICES_MAP.get(1);
        MotorObject.setDeviceValues(MotorObject.MOTORS_MAP.get("1"),mdCurrent);
        MotorObject.setDeviceValues(MotorObject.MOTORS_MAP.get("2"),mdCurrent);
        MotorObject.setDeviceValues(MotorObject.MOTORS_MAP.get("3"),mdCurrent);
        MotorObject.setDeviceValues(MotorObject.MOTORS_MAP.get("4"),mdCurrent);
    }

    /**
     * Scales by densityDpi / 160, the screen density relative to the 160 dpi baseline: 10 dp at
     * 480 dpi gives 30 px. The cast truncates, so 1 dp at 420 dpi (2.625) becomes 2 px.
     */
    public static int pxFromDp(final Context context, final int dp) {
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Inverse of pxFromDp with the same truncation: 30 px at 480 dpi gives 10 dp.
     */
    public static int dpFromPx(final Context context, final int px) {
        return (int) (px / (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When nothing has focus, a new unattached View keeps the next line from dereferencing
        // null.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Unlike showDialogBox this adds no button, so whether back or an outside tap dismisses it
     * depends only on cancel.
     */
    public static void showDialogBoxBlacklist(Context context, String title, String message, boolean cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancel);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        AlertDialog alert11 = builder.create();
        alert11.show();
        // The message TextView is looked up after show(), once the dialog's content is installed,
        // so its text size can be set to 14.
        TextView textView = alert11.findViewById(android.R.id.message);
        textView.setTextSize(14);
    }

    public static void showDialogBox(Context context, String title, String message, boolean cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancel);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // The listener is empty; a click on the button closes the dialog by itself.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
        TextView textView = alert11.findViewById(android.R.id.message);
        textView.setTextSize(14);
    }

    /**
     * Same as the four-argument overload but with a message text size chosen by the caller.
     */
    public static void showDialogBox(Context context, String title, String message, boolean cancel, int text_size) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancel);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
        TextView textView = alert11.findViewById(android.R.id.message);
        textView.setTextSize(text_size);
    }

    public static void showDialogBoxOtaStarted(Context context, String title, String message, boolean cancel, int text_size) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancel);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // The close button resets the connection flags, closes the GATT connection, then starts
        // the device scan screen and finishes every activity in the task through Homescreen's
        // static context.
        builder.setPositiveButton(context.getResources().getString(R.string.close_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bluetooth.connections_frame_detected =false;
                DeviceScanActivity.connection_tries_count =0;
                Bluetooth.mConnected =false;
                DeviceScanActivity.progress =null;
                // Closing and restarting share one try, so if close throws, for example while no
                // GATT object exists, the restart is skipped and the exception is only printed.
                try{
                    Bluetooth.mBluetoothGatt.close();
                    Intent j = new Intent(Homescreen.context, DeviceScanActivity.class);
                    Homescreen.context.startActivity(j);
                    Homescreen.context.finishAffinity();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
        TextView textView = alert11.findViewById(android.R.id.message);
        textView.setTextSize(text_size);
    }

    /**
     * Shows a dialog that cannot be cancelled, with the update message from BoxObject and two
     * fields for the network name and password.
     */
    public static void showOtaUpdateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.update_available);
        builder.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ota_update_dialog, null);
        builder.setView(view);
        TextView version_info = view.findViewById(R.id.ota_update_version);
        version_info.setText(BoxObject.update_message);
        final EditText networkName = view.findViewById(R.id.networkName);
        final EditText networkPassword = view.findViewById(R.id.networkPassword);
        builder.setPositiveButton(R.string.update_2_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id1) {
                        String network_name = networkName.getText().toString();
                        String network_password = networkPassword.getText().toString();
                        // Both fields must be non-empty and at most 18 characters. Otherwise a
                        // toast explains the problem and the dialog is built again, because the
                        // button click has already closed this one.
                        if (network_name.length() != 0 && network_password.length() != 0) {
                            if (network_name.length() <= 18 && network_password.length() <= 18) {
                                // credentials are sent in two parts of at most 9 characters each
                                String wifi_ssid1 ="";
                                String wifi_ssid2="";
                                try{
                                    // Splitting at min(9, length) keeps both substrings in range:
                                    // a 13-character name "HomeNetwork5G" gives "HomeNetwo" and
                                    // "rk5G", while a name of 9 or fewer characters leaves the
                                    // second part empty.
                                    int split = Math.min(9, network_name.length());
                                    wifi_ssid1=network_name.substring(0,split);
                                    wifi_ssid2=network_name.substring(split);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                String password_1 ="";
                                String password_2 ="";
                                boolean sent = true;
                                try{
                                    int split = Math.min(9, network_password.length());
                                    password_1 = network_password.substring(0, split);
                                    password_2= network_password.substring(split);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                try {
                                    // Five messages go out in a fixed order on the same
                                    // characteristic: name part 1 (O1), name part 2 (O2), password
                                    // part 1 (N1), password part 2 (N2) and the OTA start command.
                                    // A failing write clears sent but does not stop the later
                                    // writes.
                                    Bluetooth.mDataMDLP.setValue("<0,O1,1,"+wifi_ssid1+">\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sent = false;
                                }
                                try {
                                    // Each 300 ms pause separates consecutive writes on the same
                                    // characteristic object, whose value every setValue
                                    // overwrites.
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,O2,1,"+wifi_ssid2+">\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sent = false;
                                }
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,N1,1,"+password_1+">\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sent = false;
                                }
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Bluetooth.mDataMDLP.setValue("<0,N2,1,"+password_2+">\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sent = false;
                                }
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }try {
                                    Bluetooth.mDataMDLP.setValue("<0,OTA,0>\r\n");
                                    Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sent = false;
                                }
                                // This flag is set only when no write threw an exception.
                                if (sent) {
                                    // On success the ota_started flag is raised, and the follow-up
                                    // dialog cannot be cancelled and offers only the close-app
                                    // button.
                                    BoxObject.ota_started =true;
                                    showDialogBoxOtaStarted(context,context.getResources().getString(R.string.ota_started), context.getResources().getString(R.string.ota_started_info), false, 14);
                                } else {
                                    Toast.makeText(context, "Update could not be sent. Check the connection and try again.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.wifi_character_limit), Toast.LENGTH_LONG).show();
                                showOtaUpdateDialog(context);
                            }
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.wifi_character_none), Toast.LENGTH_LONG).show();
                            showOtaUpdateDialog(context);
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
     * Returns the time in seconds to reach a reference position.
     * @param minPose limit for minimum target of drive (steps)
     * @param maxPose limit for maximum target of drive (steps)
     * @param time total move duration (seconds)
     * @param bRampPct ramping percentage for b$ value (%)
     * @param cRampPct ramping percentage for c$ value (%)
     * @return time to reach reference pose (seconds)
     */
    public static double getTimeFromRefPos(double minPose, double maxPose, double time, int bRampPct, int cRampPct, double ref) {
        // Models the move as an acceleration ramp, a constant-speed stretch and a deceleration
        // ramp, and returns when the position ref is reached. A non-positive time, a zero speed or
        // a zero path each return 0.
        double tRefTime = 0;
        if (time > 0) {
            // Ramp lengths are percentages of the path. The ramp boundaries minRampPose and
            // maxRampPose are computed before the doubling below, so they mark in position where
            // each ramp ends.
            double pathSteps = maxPose - minPose;
            double decelRampSteps = cRampPct * pathSteps / 100;
            double accelRampSteps = bRampPct * pathSteps / 100;
            double minRampPose=minPose+accelRampSteps;
            double maxRampPose=maxPose-decelRampSteps;
            // After doubling, accel + decel + bin equals pathSteps × (1 + (b + c) / 100). Example:
            // minPose 0, maxPose 1000, time 10 s and b = c = 10 give ramps of 200, a bin of 800
            // and stepSpeed 1200 / 10 = 120 steps/s.
            accelRampSteps*=2;
            decelRampSteps*=2;
            double decelRampBinSteps = pathSteps - accelRampSteps / 2 - decelRampSteps / 2;
            double stepSpeed = (decelRampSteps + accelRampSteps + decelRampBinSteps) / time;
            if (stepSpeed != 0) {
                // Each ramp lasts its doubled length over stepSpeed (200 / 120 ≈ 1.667 s in the
                // example), and its slope is stepSpeed over that duration (72 steps/s²). A
                // zero-length ramp gets slope 1 to avoid dividing by zero, and slopes are made
                // positive so the square roots below also work for reverse moves.
                double accelDur = accelRampSteps / stepSpeed;
                double decelDur = decelRampSteps / stepSpeed;
                double accelRampSlope = (accelDur != 0) ? stepSpeed / accelDur : 1.0;
                double decelRampSlope = (decelDur != 0) ? stepSpeed / decelDur : 1.0;
                accelRampSlope = accelRampSlope > 0 ? accelRampSlope : -accelRampSlope;
                decelRampSlope = decelRampSlope > 0 ? decelRampSlope : -decelRampSlope;
                if (pathSteps != 0) {
                    if (maxPose > minPose) {
                        // Forward move: inside the first ramp t = sqrt(2 × distance / slope), so
                        // ref 50 gives ≈1.18 s. On the flat part t = accelDur + distance past the
                        // ramp / speed, so ref 500 gives 1.667 + 400 / 120 = 5.0 s. In the last
                        // ramp the time is mirrored from the end, so ref 950 gives 10 − 1.18 ≈
                        // 8.82 s.
                        if (ref<=minRampPose) {
                            tRefTime=Math.sqrt(2 * (ref-minPose) / accelRampSlope);
                        }else if(ref>minRampPose && ref<maxRampPose){
                            tRefTime=accelDur + ((ref - minPose) - (minRampPose - minPose)) / stepSpeed;
                        }else{
                            tRefTime=time - Math.sqrt(2 * (pathSteps - (ref - minPose)) / decelRampSlope);
                        }
                    } else {
                        // Reverse move (maxPose below minPose): pathSteps, the ramp lengths and
                        // stepSpeed are negative, so minRampPose lies below minPose and
                        // maxRampPose above maxPose, and the comparisons are flipped to match.
                        if (ref>=minRampPose) {
                            tRefTime=Math.sqrt(2 * (minPose - ref) / accelRampSlope);
                        }else if(ref<minRampPose && ref>maxRampPose){
                            tRefTime=accelDur + ((ref - maxPose) - (minRampPose - maxPose)) / stepSpeed;
                        }else{
                            tRefTime=time - Math.sqrt(2 * (ref - maxPose) / decelRampSlope);
                        }
                    }
                } else {
                    tRefTime=0;
                }
            } else {
                tRefTime=0;
            }
        } else {
            tRefTime=0;
        }
        return tRefTime;
    }

    /**
     * The step grows with the value: below 50 it drops by 1, from 50 to 149 by 2 and from 150 up
     * by 5, so 49 → 48, 50 → 48 and 150 → 145. No lower bound is applied, so 0 gives -1.
     */
    public static int adaptStepAutoDecrement(int current_step) {
        int dec;
        int new_step;
        if (current_step < 50) {
            dec = 1;
        } else if (current_step < 150) {
            dec = 2;
        } else {
            dec = 5;
        }
        new_step = current_step - dec;

        return new_step;
    }

    /**
     * The pattern variant steps by exactly 1 at every value.
     */
    public static int adaptStepAutoDecrementPattern(int current_step) {
        return current_step - 1;
    }

    /**
     * Mirrors adaptStepAutoDecrement with the same bands: 49 → 50, 149 → 151, 150 → 155. No upper
     * bound is applied.
     */
    public static int adaptStepAutoIncrement(int current_step) {
        int inc;
        int new_step;
        if (current_step < 50) {
            inc = 1;
        } else if (current_step < 150) {
            inc = 2;
        } else {
            inc = 5;
        }
        new_step = current_step + inc;

        return new_step;
    }

    public static int adaptStepAutoIncrementPattern(int current_step) {
        return current_step + 1;
    }

    /**
     * Uses the same step total as getTimeFromRefPos, range × (1 + (accel + decel) / 100), divided
     * by time: 1000 steps in 10 s with 10 % ramps gives 120 steps/s. Because this is double
     * division, a time of 0 yields infinity or NaN rather than an exception.
     */
    public static double getMotorMoveSpeed(double range, double time, int accel, int decel) {
        double fullSteps = range;
        double decelRampSteps = decel * fullSteps / 100;
        double accelRampSteps = accel * fullSteps / 100;
        accelRampSteps*=2;
        decelRampSteps*=2;
        double binSteps = fullSteps - accelRampSteps /2 - decelRampSteps /2;
        return (decelRampSteps + accelRampSteps + binSteps) / time;
    }

    /**
     * Inverse of getMotorMoveSpeed: the same step total divided by speed, so 1200 steps at 120
     * steps/s gives 10 s.
     */
    public static double getMotorMoveTime(double range, double speed, int accel, int decel) {
        double fullSteps = range;
        double decelRampSteps = decel * fullSteps / 100;
        double accelRampSteps = accel * fullSteps / 100;
        accelRampSteps*=2;
        decelRampSteps*=2;
        double binSteps = fullSteps - accelRampSteps /2 - decelRampSteps /2;
        return  (decelRampSteps + accelRampSteps + binSteps) / speed;
    }

}
