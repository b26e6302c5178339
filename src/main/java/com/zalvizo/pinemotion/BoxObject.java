/*
 * Holds app-wide static state for connected controller boxes, each with two camera slots, plus
 * lookup lists for camera settings and the timers behind an intervalometer. addBox registers a box
 * in BOX_MAP and creates two single-thread executors in TIMER_LIST, which startTimer and stopTimer
 * then use by timer index. Two repeating ticks run the intervalometer: a 100 ms tick ramps shutter
 * and interval values, and a 1 s tick recomputes picture counts from elapsed time. Every tick
 * posts its work to the main looper, so Box fields are changed on the main thread.
 * showCamerasSelection edits each box's per-mode camera flags and sends them over Bluetooth. Loops
 * here look boxes up by the ids "1" to BOX_MAP.size(), so ids must be contiguous from 1.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BoxObject {

    /**
     * Keyed by the box id as a decimal string; the loops in this class rebuild keys from 1 up to
     * size(), so a gap in the ids yields a null Box.
     */
    public static Map<String, Box> BOX_MAP = new HashMap<>();
    /**
     * Keyed by timer index, which is (box id - 1) * 2 + camera slot; each value is a one-thread
     * scheduler that runs that camera's picture timer.
     */
    public static Map<Integer, ScheduledExecutorService> TIMER_LIST = new HashMap<>();
    /**
     * The repeating 100 ms ramp tick, assigned by start10msTimer; it stays null until that method
     * runs.
     */
    public static ScheduledExecutorService execService;
    /**
     * The repeating 1 s picture-count tick, assigned by start1sTimer; it stays null until that
     * method runs.
     */
    public static ScheduledExecutorService execService1s;

    public static ArrayList<String> VALUES_SHUTTERSPEED = new ArrayList<>();
    public static ArrayList<String> VALUES_APERTURE = new ArrayList<>();
    public static ArrayList<String> VALUES_ISO = new ArrayList<>();
    /**
     * Filled in the static block so that each index maps to its two-character lowercase hex text.
     */
    public static String[] VALUES_HEX= new String[256];

    /**
     * None of the fields from here through FIRMWARE_MIN_MULTIPLE_PINE is read or written by the
     * methods of this class; they are plain static fields with no synchronization.
     */
    public static String time_stamp_video = "00000000";
    public static String time_stamp_tl = "00000000";
    public static String time_stamp_tl360 = "00000000";
    public static String time_stamp_live = "00000000";
    public static String time_stamp_gigapixel = "00000000";
    public static String time_stamp_vs = "00000000";
    public static String time_stamp_intervalometer = "00000000";
    public static boolean developer_mode = false;
    public static int developer_mode_count = 0;
    public static boolean nightModeActive = false;
    public static boolean multiple_controllers_connected = false;
    public static boolean mac_request = false;
    public static boolean blacklisted = false;
    public static int mac_request_count = 0;
    public static boolean add_controller = false;
    public static boolean version_request = false;
    public static int version_request_count = 0;
    public static boolean connection_request = false;
    public static boolean getStatus_request = false;
    public static boolean dragonframeActive = false;
    public static int dragonframeOpenCount = 2;
    public static String newest_firmware = "0.0";
    public static String newest_firmware_pine_2 = "0.0";
    public static String chang_log = "";
    public static String chang_log_pine_2 = "";
    public static String chang_log_pine_2_ge = "";
    public static Boolean update_available = false;
    public static String update_message = "";
    public static boolean ota_started = false;
    public static boolean last_ota_failed = false;
    public static int FIRMWARE_MIN_MULTIPLE_PINE = 46;
    // blacklisted serial numbers
    public static ArrayList<String> blacklist_serials = new ArrayList<>();

    static {
        blacklist_serials.add("1039R077");

        // HEX_VALUES
        for(int i=0; i<=255; i++) {
            // toHexString gives a single digit below 16, so the next two lines pad those cases;
            // for example 9 becomes "09", 11 becomes "0b" and 200 stays "c8".
            VALUES_HEX[i] = Integer.toHexString(i).toLowerCase();
            // Decimal and hex digits match for 0 to 9, so "%02d" gives the same text as padded hex
            // here.
            if (i < 10) VALUES_HEX[i] = String.format("%02d", i);
            if (i>=10 && i<16) VALUES_HEX[i] = String.format("%02x", i);
        }

        // SHUTTER SPEED VALUES
        VALUES_SHUTTERSPEED.add("-");
        // Index 0 of each of the three setting lists holds "-", so real shutter values start at
        // index 1.
        VALUES_SHUTTERSPEED.add("30");
        VALUES_SHUTTERSPEED.add("25");
        VALUES_SHUTTERSPEED.add("20");
        VALUES_SHUTTERSPEED.add("15");
        VALUES_SHUTTERSPEED.add("13");
        VALUES_SHUTTERSPEED.add("10");
        VALUES_SHUTTERSPEED.add("8");
        VALUES_SHUTTERSPEED.add("6");
        VALUES_SHUTTERSPEED.add("5");
        VALUES_SHUTTERSPEED.add("4");
        VALUES_SHUTTERSPEED.add("3.2");
        VALUES_SHUTTERSPEED.add("2.5");
        VALUES_SHUTTERSPEED.add("2");
        VALUES_SHUTTERSPEED.add("1.6");
        VALUES_SHUTTERSPEED.add("1.3");
        VALUES_SHUTTERSPEED.add("1");
        VALUES_SHUTTERSPEED.add("0.8");
        VALUES_SHUTTERSPEED.add("0.6");
        VALUES_SHUTTERSPEED.add("0.5");
        VALUES_SHUTTERSPEED.add("0.4");
        VALUES_SHUTTERSPEED.add("0.3");
        VALUES_SHUTTERSPEED.add("1/4");
        VALUES_SHUTTERSPEED.add("1/5");
        VALUES_SHUTTERSPEED.add("1/6");
        VALUES_SHUTTERSPEED.add("1/8");
        VALUES_SHUTTERSPEED.add("1/10");
        VALUES_SHUTTERSPEED.add("1/13");
        VALUES_SHUTTERSPEED.add("1/15");
        VALUES_SHUTTERSPEED.add("1/20");
        VALUES_SHUTTERSPEED.add("1/25");
        VALUES_SHUTTERSPEED.add("1/30");
        VALUES_SHUTTERSPEED.add("1/40");
        VALUES_SHUTTERSPEED.add("1/50");
        VALUES_SHUTTERSPEED.add("1/60");
        VALUES_SHUTTERSPEED.add("1/80");
        VALUES_SHUTTERSPEED.add("1/100");
        VALUES_SHUTTERSPEED.add("1/125");
        VALUES_SHUTTERSPEED.add("1/160");
        VALUES_SHUTTERSPEED.add("1/200");
        VALUES_SHUTTERSPEED.add("1/250");
        VALUES_SHUTTERSPEED.add("1/320");
        VALUES_SHUTTERSPEED.add("1/400");
        VALUES_SHUTTERSPEED.add("1/500");
        VALUES_SHUTTERSPEED.add("1/640");
        VALUES_SHUTTERSPEED.add("1/800");
        VALUES_SHUTTERSPEED.add("1/1000");
        VALUES_SHUTTERSPEED.add("1/1250");
        VALUES_SHUTTERSPEED.add("1/1600");
        VALUES_SHUTTERSPEED.add("1/1600");
        VALUES_SHUTTERSPEED.add("1/2000");
        VALUES_SHUTTERSPEED.add("1/2500");
        VALUES_SHUTTERSPEED.add("1/3200");
        VALUES_SHUTTERSPEED.add("1/4000");

        // APERTURE VALUES
        VALUES_APERTURE.add("-");
        // As with shutter speeds, "-" sits at index 0, and f-numbers start at index 1.
        VALUES_APERTURE.add("1.4");
        VALUES_APERTURE.add("2");
        VALUES_APERTURE.add("2.8");
        VALUES_APERTURE.add("4");
        VALUES_APERTURE.add("4.5");
        VALUES_APERTURE.add("5");
        VALUES_APERTURE.add("5.6");
        VALUES_APERTURE.add("6.3");
        VALUES_APERTURE.add("7.1");
        VALUES_APERTURE.add("8");
        VALUES_APERTURE.add("9");
        VALUES_APERTURE.add("10");
        VALUES_APERTURE.add("11");
        VALUES_APERTURE.add("13");
        VALUES_APERTURE.add("14");
        VALUES_APERTURE.add("16");
        VALUES_APERTURE.add("18");
        VALUES_APERTURE.add("20");
        VALUES_APERTURE.add("22");
        VALUES_APERTURE.add("25");
        VALUES_APERTURE.add("29");
        VALUES_APERTURE.add("32");

        // ISO VALUES
        VALUES_ISO.add("-");
        // "AUTO" sits at index 1 after the "-" placeholder, so numeric ISO values start at index
        // 2.
        VALUES_ISO.add("AUTO");
        VALUES_ISO.add("100");
        VALUES_ISO.add("125");
        VALUES_ISO.add("160");
        VALUES_ISO.add("200");
        VALUES_ISO.add("250");
        VALUES_ISO.add("320");
        VALUES_ISO.add("400");
        VALUES_ISO.add("500");
        VALUES_ISO.add("640");
        VALUES_ISO.add("800");
        VALUES_ISO.add("1000");
        VALUES_ISO.add("1250");
        VALUES_ISO.add("1600");
        VALUES_ISO.add("2000");
        VALUES_ISO.add("2500");
        VALUES_ISO.add("3200");
        VALUES_ISO.add("4000");
        VALUES_ISO.add("5000");
        VALUES_ISO.add("6400");
        VALUES_ISO.add("8000");
        VALUES_ISO.add("10000");
        VALUES_ISO.add("12800");
        VALUES_ISO.add("16000");
        VALUES_ISO.add("20000");
        VALUES_ISO.add("25600");
        VALUES_ISO.add("51200");
        VALUES_ISO.add("102400");

    }

    /**
     * One controller box. Each two-element array holds one entry per camera: slot 0 is the camera
     * shown as "Camera n.1" in the selection dialog, and slot 1 is "Camera n.2".
     */
    public static class Box {
        /**
         * These arrays are static, so every Box shares one pair, indexed by camera slot only.
         * start1sTimer reads intervalometer_millis_start in whole seconds.
         */
        public static double[] intervalometer_millis_start = {0,0};
        public static double[] intervalometer_millis_stop = {0,0};
        public static int[] intervalometer_pictures_start = {0,0};
        public static int[] intervalometer_pictures_stop = {0,0};
        public static TextView intervalometer_counter_textView[] = {null,null};
        public boolean isBluetoothMaster = false;
        public boolean update_available = false;
        private String id;
        private String name;
        private String mac_address;
        public boolean[] intervalometer_selection_status = {false, false};
        /**
         * start10msTimer and start1sTimer act only on a camera whose status is 1; startTimer sets
         * it to 0 once the picture limit is reached.
         */
        public int[] intervalometer_status = {0, 0};
        public int[] intervalometer_delay = {0, 0};
        public int[] intervalometer_focus = {0, 0};
        public int[] intervalometer_shutter = {5, 5};
        /**
         * Units are tenths of a second: startTimer multiplies by 100 ms, so the default 30 repeats
         * every 3 s. The ramp tick adds delay, focus and shutter to it in the same unit.
         */
        public int[] intervalometer_interval = {30, 30};
        /**
         * A value of 0 turns off the limit check in startTimer, so that timer runs until stopTimer
         * is called.
         */
        public int[] intervalometer_pictures = {500, 500};
        public int[] intervalometer_pictures_count = {0, 0};
        public boolean[] intervalometer_exposure_ramping = {false, false};
        public boolean[] intervalometer_interval_ramping = {false, false};
        /**
         * The ramp span (the *_over fields) is in minutes: the ramp tick multiplies it by 60, and
         * updateExposureIntervalTime multiplies by 10 again to get a count of 100 ms ticks.
         */
        public int[] intervalometer_exposure_ramp_from = {0, 0};
        public int[] intervalometer_exposure_ramp_to = {0, 0};
        public int[] intervalometer_exposure_ramp_over = {0, 0};
        /**
         * Advanced by one on each 100 ms tick while the camera runs; nothing in this class resets
         * it.
         */
        public int[] intervalometer_exposure_ramp_count = {0, 0};
        public int[] intervalometer_interval_ramp_from = {0, 0};
        public int[] intervalometer_interval_ramp_to = {0, 0};
        public int[] intervalometer_interval_ramp_over = {0, 0};
        public int[] intervalometer_interval_ramp_count = {0, 0};
        /**
         * Each of the four mode flags starts true for both cameras and is changed only by the
         * checkboxes in showCamerasSelection.
         */
        public boolean[] use_for_timelapse = {true, true};
        public boolean[] use_for_timelapse360 = {true, true};
        public boolean[] use_for_gigapixel = {true, true};
        public boolean[] use_for_scan = {true, true};
        public int[] camera_selection = {0,0};
        public boolean hasReachedProModeStartPosition = false;

        private double supply_voltage;
        private String version_number;
        private String version_date;

        /**
         * The name stays null until setName is called; the other text fields start as "0" and the
         * voltage starts at 0.0.
         */
        public Box(String id) {
            this.id = id;
            this.supply_voltage = 0.0;
            this.mac_address = "0";
            this.version_number = "0";
            this.version_date = "0";
        }

        public String getId() {
            return id;
        }

        public void setMacAddress(String mac_address) {
            this.mac_address = mac_address;
        }

        public String getMacAddress() {
            return mac_address;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setSupplyVoltage(double supply_voltage) {
            this.supply_voltage = supply_voltage;
        }

        public double getSupplyVoltage() {
            return supply_voltage;
        }

        public void setVersionNumber(String version_number) {
            this.version_number = version_number;
        }

        public String getVersionNumber() {
            return version_number;
        }

        public void setVersionDate(String version_date) {
            // Puts a slash after every two characters except the last pair, for example "abcdef"
            // becomes "ab/cd/ef" and "abcde" becomes "ab/cd/e". A null argument throws before the
            // field changes.
            this.version_date = version_date.replaceAll("..(?!$)", "$0/");
        }

        public String getVersionDate() {
            return version_date;
        }
    }

    /**
     * The box is put in BOX_MAP before its id is parsed, so a non-numeric id throws
     * NumberFormatException after the map entry exists but before any executor is created. Adding
     * an existing id replaces that box and both of its TIMER_LIST entries.
     */
    public static void addBox(Box box) {
        BOX_MAP.put(box.id, box);
        // For example, id "3" gets timer indexes 4 and 5, which is the inverse of the (index + 2)
        // / 2 and index % 2 mapping used by startTimer.
        int timer_id_c1 = (Integer.parseInt(box.id)-1)*2;
        int timer_id_c2 = (Integer.parseInt(box.id)-1)*2+1;
        TIMER_LIST.put(timer_id_c1, Executors.newScheduledThreadPool(1));
        TIMER_LIST.put(timer_id_c2, Executors.newScheduledThreadPool(1));
    }

    /**
     * Shows a modal dialog with one checkbox per camera for each of four modes. Ticking a box
     * updates the Box flags at once, and Done checks them and sends them to each box.
     */
    public static void showCamerasSelection(final Activity context) {
        AlertDialog.Builder settingsDialogBuilder = new AlertDialog.Builder(context);
        settingsDialogBuilder.setCancelable(false);
        settingsDialogBuilder.setTitle("Camera Selection");
        View settings_layout = context.getLayoutInflater().inflate(R.layout.cameras_selection_screen, null);
        settingsDialogBuilder.setView(settings_layout);
        LinearLayout cam_selection_timelapse = (LinearLayout) settings_layout.findViewById(R.id.camera_selection_timelapse);
        LinearLayout cam_selection_timelapse360 = (LinearLayout) settings_layout.findViewById(R.id.camera_selection_timelapse360);
        LinearLayout cam_selection_gigapixel = (LinearLayout) settings_layout.findViewById(R.id.camera_selection_gigapixel);
        LinearLayout cam_selection_scan = (LinearLayout) settings_layout.findViewById(R.id.camera_selection_scan);
        // Clears any child views the layout declares, so each mode column holds only the
        // checkboxes generated below.
        cam_selection_timelapse.removeAllViews();
        cam_selection_timelapse360.removeAllViews();
        cam_selection_gigapixel.removeAllViews();
        cam_selection_scan.removeAllViews();
        // Looks up boxes by the ids "1" to size(); if the ids have a gap, element is null and the
        // first setChecked call throws.
        for(int index = 1; index <= BoxObject.BOX_MAP.size(); index++) {
            final Box element = BOX_MAP.get(Integer.toString(index));
            for (int i = 1; i <= 2; i++) {
                final CheckBox checkTimelapse = new CheckBox(context);
                checkTimelapse.setText("Camera "+index+"."+i);
                checkTimelapse.setChecked(element.use_for_timelapse[i-1]);
                // The view id is set to 1 or 2 so the listener can turn it back into array slot
                // getId() - 1.
                checkTimelapse.setId(i);
                // Selection is frozen while the timelapse run status is above 0; the other three
                // columns follow the same rule with their own mode's status.
                if (TimelapseObject.timelapse_status > 0) {
                    checkTimelapse.setEnabled(false);
                } else {
                    checkTimelapse.setEnabled(true);
                }

                // Writes the flag the moment the box is toggled; the Done handler only checks and
                // sends what is already stored.
                checkTimelapse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        element.use_for_timelapse[checkTimelapse.getId() - 1] = isChecked;
                    }
                });

                cam_selection_timelapse.addView(checkTimelapse);

                final CheckBox checkTimelapse360 = new CheckBox(context);
                checkTimelapse360.setText("Camera "+index+"."+i);
                checkTimelapse360.setChecked(element.use_for_timelapse360[i-1]);
                checkTimelapse360.setId(i);
                if (Timelapse360Object.timelapse360_status > 0) {
                    checkTimelapse360.setEnabled(false);
                } else {
                    checkTimelapse360.setEnabled(true);
                }

                checkTimelapse360.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        element.use_for_timelapse360[checkTimelapse360.getId() - 1] = isChecked;
                    }
                });

                cam_selection_timelapse360.addView(checkTimelapse360);

                final CheckBox checkGigapixel = new CheckBox(context);
                checkGigapixel.setText("Camera "+index+"."+i);
                checkGigapixel.setChecked(element.use_for_gigapixel[i-1]);
                checkGigapixel.setId(i);
                if (GigapixelObject.gigapixel_status > 0) {
                    checkGigapixel.setEnabled(false);
                } else {
                    checkGigapixel.setEnabled(true);
                }

                checkGigapixel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        element.use_for_gigapixel[checkGigapixel.getId() - 1] = isChecked;
                    }
                });

                cam_selection_gigapixel.addView(checkGigapixel);

                final CheckBox checkScan = new CheckBox(context);
                checkScan.setText("Camera "+index+"."+i);
                checkScan.setChecked(element.use_for_scan[i-1]);
                checkScan.setId(i);
                if (VirtualShotObject.virtualshot_status > 0) {
                    checkScan.setEnabled(false);
                } else {
                    checkScan.setEnabled(true);
                }

                checkScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        element.use_for_scan[checkScan.getId() - 1] = isChecked;
                    }
                });

                cam_selection_scan.addView(checkScan);

            }
        }

        // The dialog is not cancelable, so this button is the only way to close it.
        settingsDialogBuilder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean cam_selcted_timelapse = false;
                boolean cam_selcted_timelapse360 = false;
                boolean cam_selcted_gigapixel = false;
                boolean cam_selcted_scan = false;
                // A mode counts as covered if any camera on any box has its flag set for it.
                for (Map.Entry<String, Box> entry : BoxObject.BOX_MAP.entrySet()) {
                    Box element = entry.getValue();
                    if(element.use_for_timelapse[0] || element.use_for_timelapse[1]) {
                        cam_selcted_timelapse = true;
                    }
                    if(element.use_for_timelapse360[0] || element.use_for_timelapse360[1]) {
                        cam_selcted_timelapse360 = true;
                    }
                    if(element.use_for_gigapixel[0] || element.use_for_gigapixel[1]) {
                        cam_selcted_gigapixel = true;
                    }
                    if(element.use_for_scan[0] || element.use_for_scan[1]) {
                        cam_selcted_scan = true;
                    }
                }
                // Shows the dialog again when any mode has no camera. The new dialog starts from
                // the flags already written by the listeners, so the user's choices carry over.
                if (!cam_selcted_timelapse || !cam_selcted_timelapse360 || !cam_selcted_gigapixel || !cam_selcted_scan) {
                    Toast.makeText(context, "At least ONE camera needs to be selected for each mode.", Toast.LENGTH_LONG).show();
                    showCamerasSelection(context);
                } else {

                    for (Map.Entry<String, Box> entry : BoxObject.BOX_MAP.entrySet()) {
                        Box element = entry.getValue();
                        // Four flag characters per camera, in the order timelapse, timelapse360,
                        // gigapixel, scan; a camera used only for timelapse and scan gives "1001".
                        String cam1 = (element.use_for_timelapse[0] ? "1" : "0") + (element.use_for_timelapse360[0] ? "1" : "0") + (element.use_for_gigapixel[0] ? "1" : "0") + (element.use_for_scan[0] ? "1" : "0");
                        String cam2 = (element.use_for_timelapse[1] ? "1" : "0") + (element.use_for_timelapse360[1] ? "1" : "0") + (element.use_for_gigapixel[1] ? "1" : "0") + (element.use_for_scan[1] ? "1" : "0");
                        try {
                            // Pauses the click thread, which is the main thread, for 200 ms before
                            // each box's write, so writes go out at least that far apart.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            // The message has the form "<id,CSU,2,cam1,cam2>" followed by CR LF,
                            // for example "<1,CSU,2,1001,1111>". A failure for one box is printed
                            // and the loop moves on to the next box.
                            Bluetooth.mDataMDLP.setValue("<" + element.getId() + ",CSU,2," + cam1 + "," + cam2 + ">\r\n");
                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Runs after both branches, so the flags are saved even when the check fails and
                // the dialog is shown again.
                Homescreen.saveSharedPrefs();

                if(Intervalometer.activity_active) {
                    Intervalometer.updateScreen();
                }

            }
        });

        AlertDialog cameraSelectionDialog = settingsDialogBuilder.create();
        cameraSelectionDialog.show();

    }

    /**
     * Repeats one camera's picture count on its own TIMER_LIST executor. start_delay is in
     * milliseconds. The period is the camera's interval times 100 ms, read once when scheduling,
     * so later ramp changes to the interval do not change it.
     */
    public static void startTimer(final int index, int start_delay) {
        try {
            TIMER_LIST.get(index)
                    .scheduleWithFixedDelay(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Each run is moved to the main thread, where the 100 ms and 1
                                    // s ticks also change the same Box fields.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The timer index maps back to a box and slot; for
                                            // example, index 5 gives box id (5 + 2) / 2 = 3 and
                                            // slot 1.
                                            BoxObject.BOX_MAP.get(Integer.toString((index + 2) / 2)).intervalometer_pictures_count[index % 2]++;
                                            // stop timer once the requested number of pictures is reached
                                            if (BoxObject.BOX_MAP.get(Integer.toString((index + 2) / 2)).intervalometer_pictures_count[index % 2] >= BoxObject.BOX_MAP.get(Integer.toString((index + 2) / 2)).intervalometer_pictures[index % 2] && BoxObject.BOX_MAP.get(Integer.toString((index + 2) / 2)).intervalometer_pictures[index % 2] != 0) {
                                                // The count and status are cleared before stopping,
                                                // so the other ticks skip this camera from then on.
                                                BoxObject.BOX_MAP.get(Integer.toString((index + 2) / 2)).intervalometer_pictures_count[index % 2] = 0;
                                                BoxObject.BOX_MAP.get(Integer.toString((index + 2) / 2)).intervalometer_status[index % 2] = 0;

                                                try {
                                                    // Shuts down the executor this task runs on; a run
                                                    // already posted to the main thread still executes.
                                                    stopTimer(index);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // The screen is redrawn on every tick, not only when
                                            // the limit is reached.
                                            if (Intervalometer.activity_active && !Intervalometer.time_diagram_visable) Intervalometer.updateScreen();
                                        }
                                    });

                                }
                            },
                            start_delay,
                            BOX_MAP.get(Integer.toString((index + 2) / 2)).intervalometer_interval[index % 2] * 100,
                            TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // A missing executor for the index shows up here as a NullPointerException and is only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * A shut-down executor rejects new tasks, so the entry is replaced with a fresh one-thread
     * scheduler that a later startTimer on the same index can use.
     */
    public static void stopTimer(int index) {
        try {
            TIMER_LIST.get(index).shutdown();
            TIMER_LIST.remove(index);
            TIMER_LIST.put(index, Executors.newScheduledThreadPool(1));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the repeating ramp tick, which runs every 100 ms after a 100 ms start delay. Each
     * call makes a new pool and overwrites execService.
     */
    public static void start10msTimer () {
        execService = Executors.newScheduledThreadPool(2);
        execService.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                // For each running camera, both ramp counters move forward and the
                                // two values are recomputed. The intervalometer_*_ramping flags
                                // are not read here, so the ramp is applied whenever the status is
                                // 1.
                                for (int index = 1; index <= BoxObject.BOX_MAP.size(); index++) {
                                    BoxObject.Box element = BoxObject.BOX_MAP.get(Integer.toString(index));
                                    for (int i = 0; i < 2; i++) {
                                        int selected_box = Integer.parseInt(element.getId());
                                        if (element.intervalometer_status[i] == 1) {
                                            element.intervalometer_exposure_ramp_count[i]++;
                                            element.intervalometer_interval_ramp_count[i]++;

                                            // The ramp span is passed in seconds (minutes × 60).
                                            // When the span is 0, the function returns ramp_to, so
                                            // the shutter is set to that value on every tick.
                                            element.intervalometer_shutter[i] = updateExposureIntervalTime(
                                                    element.intervalometer_exposure_ramp_from[i],
                                                    element.intervalometer_exposure_ramp_to[i],
                                                    element.intervalometer_exposure_ramp_over[i] * 60,
                                                    element.intervalometer_exposure_ramp_count[i]
                                            );

                                            element.intervalometer_interval[i] = updateExposureIntervalTime(
                                                    element.intervalometer_interval_ramp_from[i],
                                                    element.intervalometer_interval_ramp_to[i],
                                                    element.intervalometer_interval_ramp_over[i] * 60,
                                                    element.intervalometer_interval_ramp_count[i]
                                            );
                                            // Keeps the interval longer than delay + focus +
                                            // shutter; for example, delay 0, focus 0, shutter 40
                                            // and interval 30 give a new interval of 41.
                                            if ((element.intervalometer_delay[i] + element.intervalometer_focus[i] + element.intervalometer_shutter[i]) > element.intervalometer_interval[i]) {
                                                element.intervalometer_interval[i] = element.intervalometer_delay[i] + element.intervalometer_focus[i] + element.intervalometer_shutter[i] +1;
                                            }
                                        }
                                    }
                                }

                            }
                        });
                    }
                },
                100,
                100,
                TimeUnit.MILLISECONDS);
    }

    /**
     * If start10msTimer was never called, execService is null; the resulting exception is printed
     * and nothing else happens.
     */
    public static void stop10msTimer() {
        try {
            execService.shutdown();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the repeating 1 s tick that sets each running camera's picture count from wall-clock
     * time. This is the same field that startTimer increments, so the last writer's value is what
     * remains.
     */
    public static void start1sTimer () {
        execService1s = Executors.newScheduledThreadPool(2);
        execService1s.scheduleAtFixedRate(
            new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (int index = 1; index <= BoxObject.BOX_MAP.size(); index++) {
                                    BoxObject.Box element = BoxObject.BOX_MAP.get(Integer.toString(index));
                                    for (int i = 0; i < 2; i++) {
                                        int selected_box = Integer.parseInt(element.getId());
                                        if (element.intervalometer_status[i] == 1) {
                                            // The division is done on a long, so the time is whole
                                            // seconds, which is then widened to double.
                                            double millis = System.currentTimeMillis() / 1000;
                                            // Count = start pictures + elapsed seconds × 10 /
                                            // interval in tenths; for example, start 0, 90 s
                                            // elapsed and interval 30 give 30 pictures. The start
                                            // values come from the shared static Box arrays.
                                            element.intervalometer_pictures_count[i] = (int) (Box.intervalometer_pictures_start[i] + ((millis - Box.intervalometer_millis_start[i]) * 10 / element.intervalometer_interval[i]));
                                            if (Intervalometer.activity_active && !Intervalometer.time_diagram_visable) Intervalometer.updateCounter();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // An exception on one box stops the loop for this tick only, so
                                // later boxes are skipped until the next second.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            },
            1,
            1,
            TimeUnit.SECONDS
        );
    }

    /**
     * If start1sTimer was never called, execService1s is null; the resulting exception is printed
     * and nothing else happens.
     */
    public static void stop1sTimer() {
        try {
            execService1s.shutdown();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value at a given step of a linear ramp that has ramp_over * 10 steps in total,
     * or the target value once the steps are used up.
     */
    public static int updateExposureIntervalTime(int intervalometer_exposure_ramp_from, int intervalometer_exposure_ramp_to, int intervalometer_exposure_ramp_over, int intervalometer_exposure_ramp_count) {
        // linearly ramp from the start value to the target value
        int new_exposure_interval = 0;
        // A span of 0 or less goes straight to the else branch and returns the target.
        if(intervalometer_exposure_ramp_count < (intervalometer_exposure_ramp_over * 10) && intervalometer_exposure_ramp_over > 0) {
            // The 10.0 forces floating-point division; for example, from 50, to 10 and over 120
            // give a step of -40 / 1200, about -0.0333.
            double step = (intervalometer_exposure_ramp_to - intervalometer_exposure_ramp_from) / (intervalometer_exposure_ramp_over * 10.0);
            // The cast truncates toward zero; with the numbers above, count 600 gives 50 - 20 =
            // 30, and count 1199 gives 10.04, which truncates to 10.
            new_exposure_interval = (int) (intervalometer_exposure_ramp_from + (step * (intervalometer_exposure_ramp_count)));
        } else {
            // ended ramping
            new_exposure_interval = intervalometer_exposure_ramp_to;
        }
        return new_exposure_interval;
    }

}
