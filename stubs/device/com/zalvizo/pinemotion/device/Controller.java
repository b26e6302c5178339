package com.zalvizo.pinemotion.device;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * STAND-IN for the motion controller, a Bluetooth LE device that is not rebuilt here. Box 1 is the
 * one the phone connects to; it relays to the other boxes of the rig. Each frame written to its
 * data characteristic, <box,CODE,n,values>, is answered from the state below in the reply syntax
 * that com.zalvizo.pinemotion.Bluetooth documents: the same framing with the request's code.
 * Moves change the motors' positions, queries report them, keyframes are stored per mode, and a
 * started run reports its start position and, once its frames or its time are done on the
 * (Robolectric) clock, that it has finished; a scheduled timelapse start runs once its delay is
 * over. Its defaults pass every feature check of the app: a
 * second-generation serial ("Z", "P") and firmware 48; a test sets others through its fields and
 * methods. The shadows beside it put it in reach of the phone.
 */
public class Controller {

    public static final String ADDRESS = "00:1E:C0:00:00:01";
    public static final String NAME = "Motion Controller";
    /** Position units a motor covers in one second at 100 % speed. */
    static final double UNITS_PER_SECOND = 100.0;
    static final long CALIBRATION_MILLIS = 2000;

    public static class Motor {
        public double position;
        double jog_speed;
        long jog_since;
        /** Keyframe positions per mode letter (T, P, V, G, S, L; X with Pro Mode's keyframe ids). */
        final Map<Character, TreeMap<Integer, Double>> keyframes = new HashMap<>();

        double position() {
            return position + jog_speed / 10.0 * (SystemClock.uptimeMillis() - jog_since) / 1000.0;
        }

        TreeMap<Integer, Double> keyframes(char mode) {
            if (!keyframes.containsKey(mode)) {
                keyframes.put(mode, new TreeMap<Integer, Double>());
            }
            return keyframes.get(mode);
        }
    }

    public static class Box {
        public String serial;
        public String firmware = "48";
        public String firmware_date = "240315";
        public double voltage = 12.0;
        /** Motors by slot (1 to 4). */
        public final TreeMap<Integer, Motor> motors = new TreeMap<>();

        public Box(String serial, int motor_count) {
            this.serial = serial;
            for (int slot = 1; slot <= motor_count; slot++) {
                motors.put(slot, new Motor());
            }
        }
    }

    /** The boxes of the rig, box 1 first. */
    public final List<Box> boxes = new ArrayList<>();
    /** Boxes in reach that a scan for controllers (BCC) adds to the rig. */
    public final List<Box> nearby = new ArrayList<>();
    public String camera_model = "Camera";
    public String shutter_speed = "1/30";
    public String aperture = "5.6";
    public String iso = "100";
    public int game_controller_battery = 8;
    /** Every frame written to the controller, in order. */
    public final List<String> written = new ArrayList<>();

    // The programs uploaded per mode letter: frames (or the keyframe time in 1/100 s for video)
    // and interval (1/10 s); a run's state and its remaining time.
    private final Map<Character, Integer> frames = new HashMap<>();
    private final Map<Character, Integer> intervals = new HashMap<>();
    private final Map<Character, Boolean> endless = new HashMap<>();
    private final Map<Character, String> time_stamps = new HashMap<>();
    private final Map<Character, Long> run_remaining = new HashMap<>();
    private final Map<Character, Long> run_since = new HashMap<>();
    private final Map<Character, Integer> run_token = new HashMap<>();
    private int camera_fps = 2500;
    private int focus_shutter = 0;
    private int start_delay_minutes = 0;

    ShadowControllerGatt link;

    public Controller() {
        boxes.add(new Box("1068ZP001", 4));
    }

    /** The controller in reach of this test's Bluetooth adapter. */
    public static Controller get() {
        ShadowControllerAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        return adapter.controller;
    }

    public synchronized Box box(int box) {
        return box >= 1 && box <= boxes.size() ? boxes.get(box - 1) : null;
    }

    public synchronized Motor motor(int box, int slot) {
        Box item = box(box);
        return item == null ? null : item.motors.get(slot);
    }

    /** A button (trigger 1 to 19) of the game controller paired with the box is pressed. */
    public synchronized void pressGameControllerButton(int trigger) {
        send("<0,PS4,2," + game_controller_battery + "," + trigger + ">");
    }

    private void send(String frame) {
        if (link != null) {
            link.notifyFrame(frame);
        }
    }

    private void later(long millis, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, millis);
    }

    /** The motors a frame addresses: box 0 or motor 0 mean all of them. */
    private List<int[]> addressed(int box, int slot) {
        List<int[]> list = new ArrayList<>();
        for (int b = 1; b <= boxes.size(); b++) {
            for (int s : boxes.get(b - 1).motors.keySet()) {
                if ((box == 0 || box == b) && (slot == 0 || slot == s)) {
                    list.add(new int[] {b, s});
                }
            }
        }
        return list;
    }

    /** Text written to the data characteristic; every complete <...> frame in it is handled. */
    synchronized void write(String text) {
        int start = text.indexOf('<');
        int end = text.indexOf('>', Math.max(start, 0));
        while (start >= 0 && end > start) {
            String frame = text.substring(start, end + 1);
            written.add(frame);
            String[] fields = frame.substring(1, frame.length() - 1).split(",");
            String[] v = new String[Math.max(fields.length - 3, 0)];
            for (int i = 0; i < v.length; i++) {
                v[i] = fields[i + 3].trim();
            }
            try {
                handle(Integer.parseInt(fields[0].trim()), fields[1].trim(), v);
            } catch (Exception e) {
                // A frame the controller cannot read is ignored, as the device does.
            }
            start = text.indexOf('<', end);
            end = text.indexOf('>', Math.max(start, 0));
        }
    }

    private int i(String value) {
        return (int) Double.parseDouble(value);
    }

    private void handle(int box, String code, String[] v) {
        char mode = code.charAt(0);
        Motor motor = null;
        try {
            motor = motor(box, i(v[0]));
        } catch (Exception e) {
            // this frame addresses no motor
        }
        switch (code) {
            case "ID":
                for (int b = 1; b <= boxes.size(); b++) {
                    String frame = "<" + b + ",ID," + boxes.get(b - 1).motors.size();
                    for (int slot : boxes.get(b - 1).motors.keySet()) {
                        frame += "," + slot;
                    }
                    send(frame + ">");
                }
                break;
            case "MED":
                if (v[1].equals("1") && motor == null) {
                    box(box).motors.put(i(v[0]), new Motor());
                } else if (v[1].equals("0")) {
                    box(box).motors.remove(i(v[0]));
                }
                break;
            case "MAC":
                send("<" + box + ",MAC,2," + box(box).serial + "," + box(box).voltage + ">");
                break;
            case "FWV":
                send("<" + box + ",FWV,2," + box(box).firmware + "," + box(box).firmware_date + ">");
                break;
            case "MGP":
                send("<" + box + ",MGP,2," + v[0] + "," + motor.position() + ">");
                break;
            case "MPO":
                motor.position = i(v[1]);
                motor.jog_speed = 0;
                break;
            case "MFP":
                motor.position = motor.position();
                motor.jog_since = SystemClock.uptimeMillis();
                motor.jog_speed = i(v[1]);
                break;
            case "MEC":
                for (int[] m : addressed(box, i(v[0]))) {
                    Motor item = motor(m[0], m[1]);
                    if (item.jog_speed != 0) {
                        item.position = item.position();
                        item.jog_speed = 0;
                        send("<" + m[0] + ",MEC,2," + m[1] + "," + item.position + ">");
                    }
                }
                break;
            case "MMP":
                motor.position = Double.parseDouble(v[1]);
                motor.jog_speed = 0;
                send("<" + box + ",MMP,2," + v[0] + "," + motor.position + ">");
                break;
            case "MRR":
                send("<" + box + ",MRR,3," + v[0] + "," + v[1] + "," + motor.position() + ">");
                break;
            case "CAL":
                final Motor calibrated = motor;
                final int cal_box = box;
                final String cal_motor = v[0];
                final int cal_position = i(v[1]);
                send("<" + box + ",CAL,3," + v[0] + ",1," + motor.position() + ">");
                later(CALIBRATION_MILLIS, new Runnable() {
                    public void run() {
                        synchronized (Controller.this) {
                            calibrated.position = cal_position;
                            calibrated.jog_speed = 0;
                            send("<" + cal_box + ",CAL,3," + cal_motor + ",0," + cal_position + ">");
                        }
                    }
                });
                break;
            case "TPO": case "PPO": case "VPO": case "GPO": case "SPO": case "LPO":
                motor.keyframes(mode).put(i(v[1]), motor.position());
                send("<" + box + "," + code + ",3," + v[0] + "," + v[1] + "," + motor.position() + ">");
                break;
            case "XPO": case "XOV":
                motor = motor(box, i(v[0]) / 1000);
                motor.keyframes('X').put(i(v[0]) % 1000, motor.position());
                send("<" + box + "," + code + ",2," + v[0] + "," + motor.position() + ">");
                break;
            case "TUP": case "PUP": case "VUP": case "GUP": case "SUP": case "LUP":
                motor.keyframes(mode).put(i(v[1]), Double.parseDouble(v[2]));
                break;
            case "XUP": case "XPW":
                motor(box, i(v[0]) / 1000).keyframes('X').put(i(v[0]) % 1000, Double.parseDouble(v[1]));
                break;
            case "TRK":
                for (int[] m : addressed(0, 0)) {
                    TreeMap<Integer, Double> keyframes = motor(m[0], m[1]).keyframes(mode);
                    TreeMap<Integer, Double> reversed = new TreeMap<>();
                    for (Map.Entry<Integer, Double> entry : keyframes.entrySet()) {
                        reversed.put(i(v[0]) - 1 - entry.getKey(), entry.getValue());
                    }
                    keyframes.clear();
                    keyframes.putAll(reversed);
                }
                break;
            case "TDK": case "VDK": case "SDK": case "LDK":
                for (int[] m : addressed(0, 0)) {
                    TreeMap<Integer, Double> keyframes = motor(m[0], m[1]).keyframes(mode);
                    TreeMap<Integer, Double> kept = new TreeMap<>();
                    for (Map.Entry<Integer, Double> entry : keyframes.entrySet()) {
                        if (entry.getKey() != i(v[0])) {
                            kept.put(entry.getKey() > i(v[0]) ? entry.getKey() - 1 : entry.getKey(), entry.getValue());
                        }
                    }
                    keyframes.clear();
                    keyframes.putAll(kept);
                }
                break;
            case "TMM": case "VMM": case "SMM": case "LMM": case "GMM":
                for (int[] m : addressed(box, i(v[0]))) {
                    Motor item = motor(m[0], m[1]);
                    Double target = item.keyframes(mode).get(i(v[1]) - 1);
                    item.position = target != null ? target : item.position();
                    item.jog_speed = 0;
                    send("<" + m[0] + "," + code + ",2," + m[1] + "," + item.position + ">");
                }
                break;
            case "XMM":
                Double target = motor.keyframes('X').get(i(v[1]) * 10 + i(v[2]));
                motor.position = target != null ? target : motor.position();
                motor.jog_speed = 0;
                send("<" + box + ",XMM,2," + v[0] + "," + motor.position + ">");
                break;
            case "LGP":
                moveToScene(i(v[0]), i(v[1]));
                break;
            case "TSF": case "PSF":
                frames.put(mode, Math.max(i(v[1]), frames.containsKey(mode) && i(v[0]) > 0 ? frames.get(mode) : 0));
                break;
            case "VTI":
                frames.put(mode, Math.max(i(v[1]), frames.containsKey(mode) && i(v[0]) > 0 ? frames.get(mode) : 0));
                break;
            case "XTI":
                frames.put(mode, Math.max(i(v[1]), frames.containsKey(mode) ? frames.get(mode) : 0));
                break;
            case "GCR":
                frames.put(mode, i(v[0]) * i(v[1]));
                break;
            case "STR":
                frames.put(mode, i(v[0]) * i(v[1]));
                break;
            case "TIN": case "PIN": case "GIN": case "SIN": case "XIN":
                intervals.put(mode, i(v[0]));
                break;
            case "XFR":
                camera_fps = i(v[0]);
                break;
            case "TDT":
                start_delay_minutes = i(v[0]);
                break;
            case "TFS":
                focus_shutter = i(v[0]) + i(v[1]);
                break;
            case "TKA": case "PKA": case "XKA": case "TLO": case "VLO": case "XLO":
                endless.put(mode, v[0].equals("1"));
                break;
            case "TST": case "PST": case "VST": case "GST": case "SST": case "XST":
                runState(mode, code, v);
                break;
            case "TET":
                later(focus_shutter * 100L, finished("TET"));
                break;
            case "TIT":
                later(i(v[0]) * (long) (intervals.containsKey('T') ? intervals.get('T') : 10) * 100L, finished("TIT"));
                break;
            case "LNP":
                time_stamps.put('L', timeStamp());
                break;
            case "TGZ": case "PGZ": case "VGZ": case "GGZ": case "SGZ": case "LGZ":
                send("<1," + code + ",1," + (time_stamps.containsKey(mode) ? time_stamps.get(mode) : "00000000") + ">");
                break;
            case "CMG":
                send("<0,CMG,1," + camera_model + ">");
                break;
            case "CSG":
                send("<0,CSG,1," + shutter_speed + ">");
                break;
            case "CAG":
                send("<0,CAG,1," + aperture + ">");
                break;
            case "CIG":
                send("<0,CIG,1," + iso + ">");
                break;
            case "CSS":
                shutter_speed = v[0];
                break;
            case "CAS":
                aperture = v[0];
                break;
            case "CIS":
                iso = v[0];
                break;
            case "BCC":
                boxes.addAll(nearby);
                nearby.clear();
                send("<" + box + ",BCC,1," + boxes.size() + ">");
                break;
            case "SB2":
                send("<0,PS4,2," + game_controller_battery + ",0>");
                break;
            default:
                break;
        }
    }

    private Runnable finished(final String code) {
        return new Runnable() {
            public void run() {
                synchronized (Controller.this) {
                    send("<0," + code + ",1,0>");
                }
            }
        };
    }

    /** Day of year and second of day, eight digits, as the app stamps its programs. */
    private static String timeStamp() {
        Calendar now = Calendar.getInstance();
        return String.format("%08d", Integer.parseInt(Integer.toString(now.get(Calendar.DAY_OF_YEAR))
                + Integer.toString(now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND))));
    }

    /** How long a run of the mode's program takes. */
    private long runMillis(char mode) {
        int count = frames.containsKey(mode) ? frames.get(mode) : 0;
        if (mode == 'V') {
            return count * 10L;
        }
        if (mode == 'X') {
            return count * 100000L / camera_fps;
        }
        return count * (long) (intervals.containsKey(mode) ? intervals.get(mode) : 10) * 100L;
    }

    /**
     * <0,xST,n,state,...>: 2 moves every motor to its first keyframe and reports
     * <box,xST,2,motor,2> for each (Timelapse's <0,TST,4,2,s,l,1> then runs the program when the
     * delay of <0,TDT,1,minutes> is over); 1 runs the program and reports <0,xST,1,0> when it is
     * done (unless it loops or keeps running); 3 pauses (Pro Mode: plays when not running); 0 stops.
     * Macro's TST uses 6, 7 and 8 for start, play and pause.
     */
    private void runState(final char mode, final String code, String[] v) {
        int state = i(v[0]);
        boolean running = run_since.containsKey(mode);
        if (state == 2 || (mode == 'T' && state == 6)) {
            for (int[] m : addressed(0, 0)) {
                Motor item = motor(m[0], m[1]);
                TreeMap<Integer, Double> keyframes = item.keyframes(mode);
                if (!keyframes.isEmpty()) {
                    item.position = keyframes.firstEntry().getValue();
                    item.jog_speed = 0;
                }
                send("<" + m[0] + "," + code + ",2," + m[1] + ",2>");
            }
            run_remaining.put(mode, runMillis(mode));
            run_since.remove(mode);
            time_stamps.put(mode, timeStamp());
            // Timelapse's scheduled start (its fourth value) plays the run once the delay is over.
            if (mode == 'T' && v.length > 3 && v[3].equals("1") && start_delay_minutes > 0) {
                final String[] play = {"1", v[1], v[2]};
                final Integer token = run_token.get(mode);
                later(start_delay_minutes * 60000L, new Runnable() {
                    public void run() {
                        synchronized (Controller.this) {
                            if (run_remaining.containsKey(mode) && !run_since.containsKey(mode) && Objects.equals(token, run_token.get(mode))) {
                                runState(mode, code, play);
                            }
                        }
                    }
                });
            }
        } else if ((state == 1 || state == 7 || (mode == 'X' && state == 3)) && !running) {
            if (!run_remaining.containsKey(mode)) {
                run_remaining.put(mode, runMillis(mode));
            }
            // The looping flag of the play frame: Timelapse and Pro Mode's third value, Video's second.
            boolean looping = ((mode == 'T' && state == 1) || mode == 'X') && v.length > 2 && v[2].equals("1")
                    || mode == 'V' && v.length > 1 && v[1].equals("1");
            final int token = run_token.containsKey(mode) ? run_token.get(mode) + 1 : 1;
            run_token.put(mode, token);
            run_since.put(mode, SystemClock.uptimeMillis());
            if (!looping && !Boolean.TRUE.equals(endless.get(mode))) {
                later(run_remaining.get(mode), new Runnable() {
                    public void run() {
                        synchronized (Controller.this) {
                            if (run_since.containsKey(mode) && run_token.get(mode) == token) {
                                run_since.remove(mode);
                                run_remaining.remove(mode);
                                for (int[] m : addressed(0, 0)) {
                                    Motor item = motor(m[0], m[1]);
                                    if (!item.keyframes(mode).isEmpty()) {
                                        item.position = item.keyframes(mode).lastEntry().getValue();
                                    }
                                }
                                send("<0," + code + ",1,0>");
                            }
                        }
                    }
                });
            }
        } else if ((state == 3 || state == 8) && running) {
            run_remaining.put(mode, Math.max(0, run_remaining.get(mode) - (SystemClock.uptimeMillis() - run_since.get(mode))));
            run_since.remove(mode);
        } else if (state == 0) {
            run_since.remove(mode);
            run_remaining.remove(mode);
        }
    }

    /**
     * <0,LGP,2,scene,speed>: the motors move to the scene's positions (1-based) at speed %;
     * <0,LGP,2,scene,1> at once and <0,LGP,2,scene,0> when they are there.
     */
    private void moveToScene(final int scene, int speed) {
        double distance = 0;
        for (int[] m : addressed(0, 0)) {
            Motor item = motor(m[0], m[1]);
            Double target = item.keyframes('L').get(scene - 1);
            if (target != null) {
                distance = Math.max(distance, Math.abs(target - item.position()));
            }
        }
        send("<0,LGP,2," + scene + ",1>");
        later((long) (distance / (UNITS_PER_SECOND * Math.max(speed, 1) / 100.0) * 1000.0), new Runnable() {
            public void run() {
                synchronized (Controller.this) {
                    for (int[] m : addressed(0, 0)) {
                        Motor item = motor(m[0], m[1]);
                        Double target = item.keyframes('L').get(scene - 1);
                        if (target != null) {
                            item.position = target;
                            item.jog_speed = 0;
                        }
                    }
                    send("<0,LGP,2," + scene + ",0>");
                }
            }
        });
    }
}
