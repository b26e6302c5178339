package com.zalvizo.pinemotion;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The connection to the controllers over Bluetooth LE, and the handling of what they send back.
 * Everything is static: the screens write a frame into mDataMDLP and hand it to
 * writeCharacteristic, and the replies arrive as notifications of the same characteristic.
 *
 * Every frame, both ways, has the form <box,CODE,n,v1,...,vn>, where n counts the values that
 * follow. Outgoing frames end in "\r\n", "\n" or nothing and are written as they are. A reply
 * uses the same framing with the code of the request it answers; each handler below names the
 * replies it reads. Replies to a motor's request start with the motor number. Nothing is read in
 * demo mode.
 */
public class Bluetooth {

    // Microchip's MLDP private service of the controller's BLE module, and its data characteristic
    public static final UUID UUID_MLDP_PRIVATE_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    public static final UUID UUID_MLDP_DATA_PRIVATE_CHAR = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    private static final UUID UUID_CHARACTERISTIC_NOTIFICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BluetoothGatt mBluetoothGatt;
    public static BluetoothGattCharacteristic mDataMDLP;
    public static boolean mConnected = false;
    public static boolean demo_mode = false;
    /**
     * Set once a controller has answered an enumeration (ID) with its motors.
     */
    public static boolean connections_frame_detected = false;

    /**
     * Text received and not yet framed. The screens clear it before a request, so that only the
     * reply to that request is read.
     */
    public static String data_received = "";
    public static String data_received_final = ""; // last complete frame
    public static String data_received_last = ""; // the frame before it
    private static String pending = ""; // received text after the last complete frame

    private static Runnable onReady;
    private static Runnable onFailed;

    /**
     * Connects to the controller at address. Returns false if the attempt could not be started.
     * Once the data characteristic is found and its notifications are on, mConnected is true and
     * ready runs on the main thread; if the connection fails or is lost, mConnected is false and
     * failed runs on the main thread. Either may be null.
     */
    public static boolean connect(Context context, String address, Runnable ready, Runnable failed) {
        onReady = ready;
        onFailed = failed;
        mConnected = false;
        mDataMDLP = null;
        pending = "";
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBluetoothGatt = null;
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothGatt = bluetoothManager.getAdapter().getRemoteDevice(address).connectGatt(context, false, mGattCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBluetoothGatt != null;
    }

    /**
     * Writes the characteristic as it is; the frames are spaced by the callers.
     */
    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (demo_mode) {
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionLost(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            BluetoothGattService service = gatt.getService(UUID_MLDP_PRIVATE_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(UUID_MLDP_DATA_PRIVATE_CHAR) == null) {
                connectionLost(gatt);
                return;
            }
            mDataMDLP = service.getCharacteristic(UUID_MLDP_DATA_PRIVATE_CHAR);
            gatt.setCharacteristicNotification(mDataMDLP, true);
            // The controller notifies only once the client configuration asks for it.
            BluetoothGattDescriptor descriptor = mDataMDLP.getDescriptor(UUID_CHARACTERISTIC_NOTIFICATION_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                connectionReady();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == mBluetoothGatt && descriptor.getUuid().equals(UUID_CHARACTERISTIC_NOTIFICATION_CONFIG)) {
                connectionReady();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(new String(value, StandardCharsets.UTF_8));
        }

        // Before Android 13 the value is only in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            received(characteristic.getStringValue(0));
        }
    };

    private static void connectionReady() {
        mConnected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onReady != null) {
                    onReady.run();
                }
            }
        });
    }

    private static void connectionLost(BluetoothGatt gatt) {
        mConnected = false;
        try {
            gatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onFailed != null) {
                    onFailed.run();
                }
            }
        });
    }

    /**
     * Notifications may arrive on any thread; the text is framed and handled on the main thread.
     */
    private static void received(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (demo_mode || text == null) {
                    return;
                }
                // The screens clear data_received from their own threads before a request, so the
                // frames are cut from a buffer of its own, which keeps a frame split over two
                // notifications whole.
                String data = pending + text;
                int start = data.indexOf('<');
                int end = data.indexOf('>', Math.max(start, 0));
                while (start >= 0 && end > start) {
                    data_received_last = data_received_final;
                    data_received_final = data.substring(start, end + 1);
                    data = data.substring(end + 1);
                    pending = data;
                    data_received = data;
                    try {
                        handleFrame(data_received_final);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    start = data.indexOf('<');
                    end = data.indexOf('>', Math.max(start, 0));
                }
                // Line ends and anything outside a frame are dropped.
                pending = start < 0 ? "" : data;
                data_received = pending;
            }
        });
    }

    static void handleFrame(String frame) {
        String[] fields = frame.substring(1, frame.length() - 1).split(",");
        int box = Integer.parseInt(fields[0].trim());
        String code = fields[1].trim();
        String[] v = new String[fields.length - 3];
        for (int i = 0; i < v.length; i++) {
            v[i] = fields[i + 3].trim();
        }
        switch (code) {
            case "MGP": case "MEC": case "MMP":
            case "TMM": case "VMM": case "SMM": case "LMM": case "GMM": case "XMM":
                positionReply(box, code, Integer.parseInt(v[0]), Double.parseDouble(v[1]));
                break;
            case "TPO": case "PPO": case "VPO": case "GPO": case "SPO": case "LPO":
                keyframePositionReply(box, code, Integer.parseInt(v[0]), Integer.parseInt(v[1]), Double.parseDouble(v[2]));
                break;
            case "XPO": case "XOV":
                proModeKeyframeReply(box, Integer.parseInt(v[0]), Double.parseDouble(v[1]));
                break;
            case "TST": case "PST": case "VST": case "GST": case "SST": case "XST":
                if (v.length == 2) {
                    startPositionReply(box, code, Integer.parseInt(v[0]));
                } else {
                    finishedReply(code);
                }
                break;
            case "TET": case "TIT":
                testFinishedReply();
                break;
            case "TGZ": case "PGZ": case "VGZ": case "GGZ": case "SGZ": case "LGZ":
                timeStampReply(code, v[0]);
                break;
            case "ID":
                enumerationReply(box, v);
                break;
            case "MAC":
                serialReply(box, v[0], Double.parseDouble(v[1]));
                break;
            case "FWV":
                firmwareReply(box, v[0], v[1]);
                break;
            case "CMG": case "CSG": case "CAG": case "CIG":
                cameraReply(code, v[0]);
                break;
            case "LGP":
                sceneReply(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
                break;
            case "CAL":
                calibrationReply(box, Integer.parseInt(v[0]), Integer.parseInt(v[1]), Double.parseDouble(v[2]));
                break;
            case "MRR":
                measurementReply(Integer.parseInt(v[1]), Double.parseDouble(v[2]));
                break;
            case "BCC":
                controllersReply(Integer.parseInt(v[0]));
                break;
            case "PS4":
                gameControllerReply(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
                break;
            default:
                break;
        }
    }

    static MotorObject.Motor getMotor(int box, int motor) {
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
            MotorObject.Motor item = entry.getValue();
            if (item.getBoxNumber() == box && item.getMotorNumber().equals(Integer.toString(motor))) {
                return item;
            }
        }
        return null;
    }

    static int getActiveMotorCount() {
        int count = 0;
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
            if (entry.getValue().getState()) {
                count++;
            }
        }
        return count;
    }

    static void dismiss(ProgressDialog progress) {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <box,MGP,2,motor,position> answers <box,MGP,1,motor>; a move answers when the motor has
     * arrived, one frame per motor moved: <box,MEC,2,motor,position> after <box,MEC,2,motor,ramp>
     * (motor 0: all), <box,MMP,2,motor,position>, and <box,xMM,2,motor,position> after a move to a
     * keyframe (TMM, VMM, SMM, LMM, GMM, XMM).
     * The position is stored in the motor, and Freerun's position field shows it when it is the
     * motor shown there (degrees in tenths, as Freerun sends them). A mode waiting for positions
     * counts the replies until every active motor has answered, and its screen shows them. With
     * the home-position request of the 3D scan, MGP replies are that scan's home positions.
     */
    static void positionReply(int box, String code, int motor_number, double position) {
        MotorObject.Motor motor = getMotor(box, motor_number);
        if (motor == null) {
            return;
        }
        motor.setCurrentPosition(position);
        motor.currentPosition = position;
        String key = box + "." + motor_number;
        int active = getActiveMotorCount();

        if (code.equals("MGP") && VirtualShotIntervalFragment.request_home_positions) {
            VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.put(key, position);
            motor.setVirtualShotHomePosition(position);
            if (++VirtualShot.position_ready_count_vs >= MotorObject.MOTORS_MAP.size()) {
                VirtualShotIntervalFragment.request_home_positions = false;
                VirtualShot.request_positions_vs = false;
                dismiss(VirtualShot.progress);
                VirtualShot.saveSharedPrefs();
            }
            return;
        }
        if (code.equals("MMP")) {
            Freerun.move_to_position_status = 0;
        }
        if (Freerun.activity_active) {
            if (motor == Freerun.motorItem) Freerun.current_position.setText(motor.getUnits() == 1 ? String.format("%.1f", position / 10.0) : Integer.toString((int) position));
            Freerun.updateScreen();
        }
        if (Timelapse.wait_for_position_tl && Timelapse.activity_active) {
            if (++Timelapse.position_ready_count_tl >= active) Timelapse.wait_for_position_tl = false;
            Timelapse.updateScreen();
        }
        if (Macro.wait_for_position_macro && Macro.activity_active) {
            if (++Macro.position_ready_count_macro >= active) Macro.wait_for_position_macro = false;
            Macro.updateScreen();
        }
        if (Video.wait_for_position_video && Video.activity_active) {
            if (++Video.position_ready_count_video >= active) Video.wait_for_position_video = false;
            Video.updateScreen();
        }
        if (Timelapse360.wait_for_position_tl && Timelapse360.activity_active) {
            if (++Timelapse360.position_ready_count_tl >= active) Timelapse360.wait_for_position_tl = false;
            Timelapse360.updateScreen();
        }
        if (Gigapixel.wait_for_position_gigapixel && Gigapixel.activity_active) {
            if (++Gigapixel.position_ready_count_gigapixel >= active) Gigapixel.wait_for_position_gigapixel = false;
            Gigapixel.updateScreen();
        }
        if (VirtualShot.wait_for_position_vs && VirtualShot.activity_active) {
            if (++VirtualShot.position_ready_count_vs >= active) VirtualShot.wait_for_position_vs = false;
            VirtualShot.updateScreen();
        }
        if (Live.wait_for_position_live && Live.activity_active) {
            if (++Live.position_ready_count_live >= active) Live.wait_for_position_live = false;
            Live.updateScreen();
        }
        if (ProMode.wait_for_position_video && ProMode.activity_active) {
            if (++ProMode.position_ready_count_video >= active) ProMode.wait_for_position_video = false;
            ProMode.updateScreen(0);
        }
    }

    /**
     * <box,xPO,3,motor,keyframe,position> answers <box,xPO,2,motor,keyframe> (and the 3-count form
     * with the newest keyframe): the controller stores the motor's position as keyframe (0-based)
     * and reports it. TPO is Timelapse's or Macro's, PPO 360's, VPO Video's, GPO Gigapixel's
     * (corner), SPO the 3D scan's and LPO Live's (scene). The position goes into the keyframe of
     * the mode that asked, and a keyframe added after the first two (Timelapse, 360, Video) has the
     * motor marked static, as the first two get it where they are created; when every motor
     * asked has answered, the keyframe is set, the mode's progress dialog closes, its prefs are
     * saved and its screen shows the keyframe.
     */
    static void keyframePositionReply(int box, String code, int motor_number, int keyframe, double position) {
        MotorObject.Motor motor = getMotor(box, motor_number);
        if (motor == null) {
            return;
        }
        motor.setCurrentPosition(position);
        motor.currentPosition = position;
        String key = box + "." + motor_number;
        int motors = MotorObject.MOTORS_MAP.size();

        if (code.equals("TPO") && Macro.request_positions_macro && (Macro.activity_active || !Timelapse.request_positions_tl)) {
            MacroObject.MacroKeyFrames_LIST.get(keyframe).positions.put(key, position);
            if (++Macro.position_ready_count_macro >= motors) {
                MacroObject.MacroKeyFrames_LIST.get(keyframe).is_set = true;
                Macro.request_positions_macro = false;
                dismiss(Macro.progress);
                Macro.saveSharedPrefs();
                if (Macro.activity_active) Macro.updateScreen();
            }
        } else if (code.equals("TPO") && Timelapse.request_positions_tl) {
            TimelapseObject.TLKeyFrames_LIST.get(keyframe).positions.put(key, position);
            if (!TimelapseObject.TLKeyFrames_LIST.get(keyframe).is_static.containsKey(key)) TimelapseObject.TLKeyFrames_LIST.get(keyframe).is_static.put(key, true);
            if (++Timelapse.position_ready_count_tl >= motors) {
                TimelapseObject.TLKeyFrames_LIST.get(keyframe).is_set = true;
                Timelapse.request_positions_tl = false;
                dismiss(Timelapse.progress);
                Timelapse.saveSharedPrefs();
                if (Timelapse.activity_active) Timelapse.updateScreen();
            }
        } else if (code.equals("PPO") && Timelapse360.request_positions_tl) {
            Timelapse360Object.TLKeyFrames_LIST.get(keyframe).positions.put(key, position);
            if (!Timelapse360Object.TLKeyFrames_LIST.get(keyframe).is_static.containsKey(key)) Timelapse360Object.TLKeyFrames_LIST.get(keyframe).is_static.put(key, true);
            if (++Timelapse360.position_ready_count_tl >= motors) {
                Timelapse360Object.TLKeyFrames_LIST.get(keyframe).is_set = true;
                Timelapse360.request_positions_tl = false;
                dismiss(Timelapse360.progress);
                Timelapse360.saveSharedPrefs();
                if (Timelapse360.activity_active) Timelapse360.updateScreen();
            }
        } else if (code.equals("VPO") && Video.request_positions_video) {
            VideoObject.VideoKeyFrames_LIST.get(keyframe).positions.put(key, position);
            if (!VideoObject.VideoKeyFrames_LIST.get(keyframe).is_static.containsKey(key)) VideoObject.VideoKeyFrames_LIST.get(keyframe).is_static.put(key, true);
            if (++Video.position_ready_count_video >= motors) {
                VideoObject.VideoKeyFrames_LIST.get(keyframe).is_set = true;
                Video.request_positions_video = false;
                dismiss(Video.progress);
                Video.saveSharedPrefs();
                if (Video.activity_active) Video.updateScreen();
            }
        } else if (code.equals("GPO") && Gigapixel.request_positions_gigapixel) {
            GigapixelObject.GigapixelPositions_LIST.get(keyframe).positions.put(key, position);
            if (++Gigapixel.position_ready_count_gigapixel >= motors) {
                if (keyframe == 0) {
                    Gigapixel.setUpperLeft = true;
                } else {
                    Gigapixel.setLowerRight = true;
                }
                Gigapixel.request_positions_gigapixel = false;
                dismiss(Gigapixel.progress);
                Gigapixel.saveSharedPrefs();
                if (Gigapixel.activity_active) Gigapixel.updateScreen();
            }
        } else if (code.equals("SPO") && VirtualShot.request_positions_vs) {
            // The focus keyframes ask the focus motors (function 2) only, the view keyframes all others.
            int asked = 0;
            for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
                if ((entry.getValue().getUseVirtualShot() == 2) == VirtualShotObject.focus_setting_keyframes) {
                    asked++;
                }
            }
            VirtualShotObject.VSKeyFrames_LIST.get(keyframe).positions.put(key, position);
            if (++VirtualShot.position_ready_count_vs >= asked) {
                VirtualShot.request_positions_vs = false;
                if (VirtualShotObject.focus_setting_keyframes) {
                    if (keyframe == 0) VirtualShotObject.focus_start_keyframe_is_set = true;
                    else VirtualShotObject.focus_end_keyframe_is_set = true;
                    dismiss(VirtualShotIntervalFragment.progress);
                } else {
                    VirtualShotObject.VSKeyFrames_LIST.get(keyframe).is_set = true;
                    if (keyframe == 0) {
                        VirtualShot.setBelowView = true;
                    } else if (keyframe == 1) {
                        VirtualShot.setAboveView = true;
                    }
                    dismiss(VirtualShot.progress);
                }
                VirtualShot.saveSharedPrefs();
                if (VirtualShot.activity_active) VirtualShot.updateScreen();
            }
        } else if (code.equals("LPO") && Live.request_positions_live) {
            LiveObject.LiveSzenes_LIST.get(keyframe).positions.put(key, position);
            if (++Live.position_ready_count_live >= motors) {
                LiveObject.LiveSzenes_LIST.get(keyframe).is_set = true;
                Live.request_positions_live = false;
                dismiss(Live.progress);
                Live.saveSharedPrefs();
                if (Live.activity_active) Live.updateScreen();
            }
        }
    }

    /**
     * <box,XPO,2,id,position> answers <box,XPO,2,id,frame>, <box,XOV,2,id,position> answers
     * <box,XOV,1,id>: Pro Mode's keyframe id packs motor*1000 + (keyframe+1)*10 + slot. The
     * position goes into that keyframe, as the demo does with the motor's current position; when
     * every motor asked has answered, the dialog closes and the keyframes are backed up.
     */
    static void proModeKeyframeReply(int box, int id, double position) {
        int motor_number = id / 1000;
        int keyframe = (id % 1000) / 10 - 1;
        int slot = id % 10;
        MotorObject.Motor motor = getMotor(box, motor_number);
        if (motor == null || !ProMode.request_positions_video) {
            return;
        }
        motor.setCurrentPosition(position);
        motor.currentPosition = position;
        motor.keyframesList[slot].get(keyframe).position = position;
        ProMode.adjustKeyframes(motor_number, keyframe, 10);
        int asked = ProModeObject.updateSingleKeyframe ? 1 : MotorObject.MOTORS_MAP.size();
        if (++ProMode.position_ready_count_video >= asked) {
            ProMode.request_positions_video = false;
            ProMode.backupRestoreKeyframes(true, true);
            dismiss(ProMode.progress);
            if (ProMode.activity_active) ProMode.updateScreen(0);
        }
    }

    /**
     * <box,xST,2,motor,2> after a start <0,xST,n,2,...> (Macro: sub-command 6): the motor has
     * reached its start position, keyframe 1. When every active motor is there, the mode no
     * longer waits, its "getting ready" dialog closes and its controls show the play button; the
     * status stays 2 until the user starts the run (360, Gigapixel and the 3D scan: 1, ready, as
     * their demo sets it, so that their play press starts the run's clock). A timelapse with a
     * scheduled start (<0,TST,4,2,s,l,1> after <0,TDT,1,minutes>) waits as status 1, its run
     * timed from the start press plus the delay, and its timer turns it into 3 at that time.
     */
    static void startPositionReply(int box, String code, int motor_number) {
        int active = getActiveMotorCount();
        if (code.equals("TST") && Macro.wait_for_start_position_macro) {
            if (++Macro.wait_for_start_position_count_macro >= active) {
                Macro.wait_for_start_position_macro = false;
                dismiss(MacroControlsFragment.progress);
                if (Macro.activity_active) {
                    Macro.updateScreen();
                    MacroControlsFragment.updateScreen();
                }
            }
        } else if (code.equals("TST") && Timelapse.wait_for_start_position_tl) {
            if (++Timelapse.wait_for_start_position_count_tl >= active) {
                Timelapse.wait_for_start_position_tl = false;
                if (TimelapseObject.schedule_start && TimelapseObject.start_delay_minutes > 0) {
                    TimelapseObject.timelapse_status = 1;
                    TimelapseObject.millis_start += TimelapseObject.start_delay_minutes * 60;
                    TimelapseObject.millis_end = TimelapseObject.millis_start + TimelapseObject.t_recording;
                    TimelapseObject.startTimer();
                }
                dismiss(TimelapseControlsFragment.progress);
                dismiss(TimelapseIntervalFragment.progress);
                if (Timelapse.activity_active) {
                    Timelapse.updateScreen();
                    TimelapseControlsFragment.updateScreen();
                }
            }
        } else if (code.equals("PST") && Timelapse360.wait_for_start_position_tl) {
            if (++Timelapse360.wait_for_start_position_count_tl >= active) {
                Timelapse360.wait_for_start_position_tl = false;
                Timelapse360Object.timelapse360_status = 1;
                dismiss(Timelapse360ControlsFragment.progress);
                if (Timelapse360.activity_active) {
                    Timelapse360.updateScreen();
                    Timelapse360ControlsFragment.updateScreen();
                }
            }
        } else if (code.equals("VST") && Video.wait_for_start_position_video) {
            if (++Video.wait_for_start_position_count_video >= active) {
                Video.wait_for_start_position_video = false;
                dismiss(VideoControlsFragment.progress);
                if (Video.activity_active) {
                    Video.updateScreen();
                    VideoControlsFragment.updateScreen();
                }
            }
        } else if (code.equals("GST") && Gigapixel.wait_for_start_position_gigapixel) {
            if (++Gigapixel.wait_for_start_position_count_gigapixel >= active) {
                Gigapixel.wait_for_start_position_gigapixel = false;
                GigapixelObject.gigapixel_status = 1;
                dismiss(GigapixelControlsFragment.progress);
                if (Gigapixel.activity_active) {
                    Gigapixel.updateScreen();
                    GigapixelControlsFragment.updateScreen();
                }
            }
        } else if (code.equals("SST") && (VirtualShot.wait_for_start_position_vs || VirtualShot.wait_for_start_position_vs_reverse)) {
            if (++VirtualShot.wait_for_start_position_count_vs >= active) {
                VirtualShot.wait_for_start_position_vs = false;
                VirtualShotObject.virtualshot_status = 1;
                VirtualShot.wait_for_start_position_vs_reverse = false;
                dismiss(VirtualShotControlsFragment.progress);
                if (VirtualShot.activity_active) {
                    VirtualShot.updateScreen();
                    VirtualShotControlsFragment.updateScreen();
                }
            }
        } else if (code.equals("XST") && ProMode.wait_for_start_position_video) {
            BoxObject.BOX_MAP.get(Integer.toString(box)).hasReachedProModeStartPosition = true;
            if (++ProMode.wait_for_start_position_count_video >= active) {
                ProMode.wait_for_start_position_video = false;
                dismiss(ProMode.progress);
                if (ProMode.activity_active) ProMode.updateScreen(0);
            }
        }
    }

    /**
     * <0,xST,1,0> when a run started with <0,xST,n,1,...> (Macro: 7; Pro Mode: 1 or 3) has done
     * all its frames or its time: the mode's status goes back to 0, its timer stops, its screens
     * show it and the mode statuses are saved.
     */
    static void finishedReply(String code) {
        if (code.equals("TST") && Macro.wait_for_finished_macro && (Macro.activity_active || !Timelapse.wait_for_finished_tl)) {
            Macro.wait_for_finished_macro = false;
            MacroObject.macro_status = 0;
            MacroObject.stopTimer();
            if (Macro.activity_active) {
                Macro.updateScreen();
                MacroControlsFragment.updateScreen();
            }
        } else if (code.equals("TST") && Timelapse.wait_for_finished_tl) {
            Timelapse.wait_for_finished_tl = false;
            TimelapseObject.timelapse_status = 0;
            TimelapseObject.stopTimer();
            if (Timelapse.activity_active) {
                Timelapse.updateScreen();
                TimelapseControlsFragment.updateScreen();
            }
        } else if (code.equals("PST") && Timelapse360.wait_for_finished_tl) {
            Timelapse360.wait_for_finished_tl = false;
            Timelapse360Object.timelapse360_status = 0;
            Timelapse360Object.stopTimer();
            if (Timelapse360.activity_active) {
                Timelapse360.updateScreen();
                Timelapse360ControlsFragment.updateScreen();
            }
        } else if (code.equals("VST") && Video.wait_for_finished_video) {
            Video.wait_for_finished_video = false;
            VideoObject.video_status = 0;
            VideoObject.stopTimer();
            if (Video.activity_active) {
                Video.updateScreen();
                VideoControlsFragment.updateScreen();
            }
        } else if (code.equals("GST") && Gigapixel.wait_for_finished_gigapixel) {
            Gigapixel.wait_for_finished_gigapixel = false;
            GigapixelObject.gigapixel_status = 0;
            GigapixelObject.stopTimer();
            if (Gigapixel.activity_active) {
                Gigapixel.updateScreen();
                GigapixelControlsFragment.updateScreen();
            }
        } else if (code.equals("SST") && VirtualShot.wait_for_finished_vs) {
            VirtualShot.wait_for_finished_vs = false;
            VirtualShotObject.virtualshot_status = 0;
            VirtualShotObject.stopTimer();
            if (VirtualShot.activity_active) {
                VirtualShot.updateScreen();
                VirtualShotControlsFragment.updateScreen();
            }
        } else if (code.equals("XST") && ProMode.wait_for_finished_video) {
            ProMode.wait_for_finished_video = false;
            ProModeObject.mode_status = 0;
            ProModeObject.stopTimer();
            if (ProMode.activity_active) ProMode.updateScreen(0);
        } else {
            return;
        }
        if (ApplicationScreen.activity_active) {
            ApplicationScreen.updateScreen();
        }
        Homescreen.saveSharedPrefsModeStatus();
    }

    /**
     * <0,TET,1,0> and <0,TIT,1,0>: the exposure test (<0,TET,0>) or the interval test
     * (<0,TIT,1,pictures>) of Timelapse is done; the test mode ends.
     */
    static void testFinishedReply() {
        if (Timelapse.wait_for_finished_tl && TimelapseObject.timelapse_test_mode_status > 0) {
            Timelapse.wait_for_finished_tl = false;
            TimelapseObject.timelapse_test_mode_status = 0;
            if (Timelapse.activity_active) TimelapseIntervalFragment.updateScreen();
        }
    }

    /**
     * <1,xGZ,1,stamp> answers <1,xGZ,1>: the time stamp (day of year and second of day, 8 digits)
     * of the program box 1 holds for the mode. It is stored for the mode to compare with its own.
     */
    static void timeStampReply(String code, String stamp) {
        if (code.equals("TGZ") && Timelapse.timelapse_timeStamp_request) {
            BoxObject.time_stamp_tl = stamp;
            Timelapse.timelapse_timeStamp_request = false;
        } else if (code.equals("PGZ") && Timelapse360.timeStamp_request) {
            BoxObject.time_stamp_tl360 = stamp;
            Timelapse360.timeStamp_request = false;
        } else if (code.equals("VGZ") && Video.video_timeStamp_request) {
            BoxObject.time_stamp_video = stamp;
            Video.video_timeStamp_request = false;
        } else if (code.equals("GGZ") && Gigapixel.gigapixel_timeStamp_request) {
            BoxObject.time_stamp_gigapixel = stamp;
            Gigapixel.gigapixel_timeStamp_request = false;
        } else if (code.equals("SGZ") && VirtualShot.virtualshot_timeStamp_request) {
            BoxObject.time_stamp_vs = stamp;
            VirtualShot.virtualshot_timeStamp_request = false;
        } else if (code.equals("LGZ") && Live.live_timeStamp_request) {
            BoxObject.time_stamp_live = stamp;
            Live.live_timeStamp_request = false;
        }
    }

    /**
     * <box,ID,n,m1,...,mn> answers <0,ID,...>, one frame per connected box: box number box has
     * motors in the slots m1 to mn. The box, its group "Controller box" and its motors (keys
     * DeviceScanActivity.motorID onward) are added as Utils.addDemoController builds them, with
     * its colours by slot, the stored settings (a saved colour too) are applied, the box is asked
     * for its serial and firmware, and the Connections list shows it.
     */
    static void enumerationReply(int box, String[] slots) {
        String id = Integer.toString(box);
        if (BoxObject.BOX_MAP.containsKey(id)) {
            return;
        }
        BoxObject.addBox(new BoxObject.Box(id));
        MotorObject.groupList.add("Controller " + box);
        List<String> motors = new ArrayList<String>();
        for (String slot : slots) {
            MotorObject.Motor motor = new MotorObject.Motor(Integer.toString(DeviceScanActivity.motorID++), box, Integer.parseInt(slot));
            motor.color = Color.parseColor(new String[] {"#FFFFD700", "#FFF77D02", "#FFFA01D5", "#FF07F44A"}[(Integer.parseInt(slot) + 3) % 4]);
            motors.add(motor.getName());
            MotorObject.addItem(motor);
        }
        MotorObject.motorList = motors;
        MotorObject.motorCollection.put("Controller " + box, motors);
        connections_frame_detected = true;
        Homescreen.connection_request = false;
        Connections.id_request = 0;
        Homescreen.loadSharedPrefs();
        Homescreen.loadSharedPrefsBoxStatus();
        Connections.requestMacAddresses(box);
        Connections.requestFirmwareVersions(box);
        if (Connections.activity_active) {
            Connections.expListAdapter = new ExpandableListAdapter(Connections.context, MotorObject.groupList, MotorObject.motorCollection);
            Connections.expListView.setAdapter(Connections.expListAdapter);
        }
    }

    /**
     * <box,MAC,2,serial,voltage> answers <box,MAC,0>: the box's serial number and supply voltage.
     * Its motors' settings are stored under the serial, so they are applied again. Asked from the
     * controller list (Connections.request_mac), the device information is shown.
     */
    static void serialReply(int box, String serial, double voltage) {
        final BoxObject.Box item = BoxObject.BOX_MAP.get(Integer.toString(box));
        if (item == null) {
            return;
        }
        item.setMacAddress(serial);
        item.setSupplyVoltage(voltage);
        // A controller on the blacklist locks the app: DeviceScanActivity shows the blacklist dialog.
        if (BoxObject.blacklist_serials.contains(serial)) {
            BoxObject.blacklisted = true;
        }
        for (Map.Entry<String, MotorObject.Motor> entry : MotorObject.MOTORS_MAP.entrySet()) {
            if (entry.getValue().getBoxNumber() == box) {
                entry.getValue().setBoxMAC(serial);
            }
        }
        BoxObject.mac_request = false;
        Homescreen.loadSharedPrefs();
        if (Connections.request_mac) {
            Connections.request_mac = false;
            dismiss(ExpandableListAdapter.progress);
            Context context = Connections.context;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.connections_device_info);
            builder.setMessage(context.getResources().getString(R.string.connections_serial_number) + " " + serial + "\n"
                    + context.getResources().getString(R.string.connections_supply_voltage) + ": " + voltage + "V\n"
                    + context.getResources().getString(R.string.connections_firmware) + " " + item.getVersionNumber() + "\n"
                    + context.getResources().getString(R.string.connections_firmware_release) + " " + item.getVersionDate());
            builder.setPositiveButton(R.string.back_text, null);
            builder.create().show();
        }
    }

    /**
     * <box,FWV,2,version,date> answers <box,FWV,0>: the firmware version (a whole number) and its
     * release date (six digits, shown as "AB/CD/EF"). A box older than the newest firmware of its
     * generation (the second when its serial holds "Z"; "4.5" is version 45) has an update, which
     * Homescreen offers with the newest version and its change log.
     */
    static void firmwareReply(int box, String version, String date) {
        BoxObject.Box item = BoxObject.BOX_MAP.get(Integer.toString(box));
        if (item == null) {
            return;
        }
        item.setVersionNumber(version);
        item.setVersionDate(date);
        BoxObject.version_request = false;
        boolean pine_2 = item.getMacAddress().contains("Z");
        String newest = pine_2 ? BoxObject.newest_firmware_pine_2 : BoxObject.newest_firmware;
        item.update_available = Integer.parseInt(version) < Math.round(Double.parseDouble(newest) * 10);
        if (item.update_available) {
            BoxObject.update_available = true;
            BoxObject.update_message = newest + "\n" + (!pine_2 ? BoxObject.chang_log
                    : java.util.Locale.getDefault().getLanguage().equals("de") ? BoxObject.chang_log_pine_2_ge : BoxObject.chang_log_pine_2);
        }
    }

    /**
     * <0,CMG,1,model>, <0,CSG,1,shutter speed>, <0,CAG,1,aperture> and <0,CIG,1,iso> answer the
     * camera queries of Pro Mode's camera dialog, which shows them.
     */
    static void cameraReply(String code, String value) {
        View dialogView = ProMode.dialogView;
        if (dialogView == null) {
            return;
        }
        if (code.equals("CMG")) {
            ((TextView) dialogView.findViewById(R.id.camera_model_text)).setText(value);
        } else if (code.equals("CSG") && BoxObject.VALUES_SHUTTERSPEED.contains(value)) {
            ((Spinner) dialogView.findViewById(R.id.spinner_shutterspeed)).setSelection(BoxObject.VALUES_SHUTTERSPEED.indexOf(value));
        } else if (code.equals("CAG") && BoxObject.VALUES_APERTURE.contains(value)) {
            ((Spinner) dialogView.findViewById(R.id.spinner_aperture)).setSelection(BoxObject.VALUES_APERTURE.indexOf(value));
        } else if (code.equals("CIG") && BoxObject.VALUES_ISO.contains(value)) {
            ((Spinner) dialogView.findViewById(R.id.spinner_iso)).setSelection(BoxObject.VALUES_ISO.indexOf(value));
        }
    }

    /**
     * <0,LGP,2,scene,1> when the move to a Live scene (<0,LGP,2,scene,speed>) has begun, and
     * <0,LGP,2,scene,0> when the motors have reached it. The scene's tile shows the progress of
     * the move, as in the demo, until the scene is reached.
     */
    static void sceneReply(int scene, int moving) {
        if (!Live.wait_for_scene_reached || scene != Live.moving_to_scene) {
            return;
        }
        if (moving == 1) {
            LiveObject.millis_start = System.currentTimeMillis() / 1000;
            LiveObject.millis_end = LiveObject.millis_start + Live.getSceneMovementTime(scene);
            LiveObject.start1sTimer();
        } else {
            Live.wait_for_scene_reached = false;
            Live.is_at_scene = Live.moving_to_scene;
            Live.moving_to_scene = 0;
            LiveObject.stop1sTimer();
            if (Live.activity_active) Live.updateScreen();
        }
    }

    /**
     * <box,CAL,3,motor,1,position> while the motor runs to its limit switch after
     * <box,CAL,3,motor,calibration position,1>, and <box,CAL,3,motor,0,position> once it is there
     * and its position is the calibration position. A motor with status 1 is still in calibration.
     */
    static void calibrationReply(int box, int motor_number, int status, double position) {
        MotorObject.Motor motor = getMotor(box, motor_number);
        if (motor == null) {
            return;
        }
        motor.calibration_status = status;
        motor.setCurrentPosition(position);
        motor.currentPosition = position;
        if (status == 0 && Settings.auto_calibration_active) {
            Settings.auto_calibration_active = false;
            if (Settings.activity_active) {
                Toast.makeText(Settings.context, R.string.settings_zero_set, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * <box,MRR,3,motor,distance,position> answers <box,MRR,2,motor,distance> of the motor setup
     * assistant: position is how far the motor turned since it was zeroed, in the assistant's
     * reference of 30 units per revolution; distance is what the user measured (tenths of a
     * degree, or mm). The motor's revolution (mm per revolution) or ratio (degrees) follows.
     */
    static void measurementReply(int distance, double position) {
        if (!MotorObject.motor_setup_assistant_wait_position || position == 0) {
            return;
        }
        MotorObject.motor_setup_assistant_wait_position = false;
        double per_revolution = 30.0 * distance / Math.abs(position);
        if (MotorObject.motorItem.getUnits() == 1) {
            MotorObject.motorItem.setRatioRevolution(3600.0 / per_revolution);
        } else {
            MotorObject.motorItem.setRatioRevolution(per_revolution);
        }
    }

    /**
     * <box,BCC,1,boxes> answers <box,BCC,0>: the scan for more controllers is done and boxes
     * controllers are now connected. If more than before, they are enumerated again.
     */
    static void controllersReply(int boxes) {
        dismiss(Connections.progress);
        if (boxes > BoxObject.BOX_MAP.size()) {
            BoxObject.multiple_controllers_connected = true;
            Homescreen.saveSharedPrefs();
            Connections.requestMotorConnections(false);
        }
    }

    /**
     * <0,PS4,2,battery,button>: the game controller paired with the box (SB1/SB2) reports its
     * battery level (0 to 10) and, when above 0, the trigger of a pressed button (1 to 19).
     * Pro Mode shows the level in its menu and runs the button's function.
     */
    static void gameControllerReply(int battery, int trigger) {
        ProModeObject.ps4ControllerBatteryStatus = battery;
        if (ProMode.activity_active) {
            ProMode.context.invalidateOptionsMenu();
            if (trigger > 0) {
                ProModeObject.processGameControllerFunction(trigger);
                ProMode.updateScreen(0);
            }
        }
    }
}
