/*
 * Holds the shared state of the keyframe timeline screen in static fields and drives its playback
 * marker. processGameControllerFunction maps a 1-based controller button to an action code from
 * ps4ButtonsFunction, then changes that shared state, the multilapse keyframe slots or the ProMode
 * view. startTimer runs a one-thread scheduler whose ticks are posted to the main looper. Each
 * tick moves timeMarkerTime from wall-clock seconds in preview or from a frame count in recording,
 * until the run ends and stopTimer shuts the scheduler down. startTimerDemo separately advances
 * motor positions from their demo speeds. Instances carry only a time, a percentage and two flags,
 * while both constructors bump one shared counter.
 */
package com.zalvizo.pinemotion;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProModeObject {

    /**
     * Counts instances built by either constructor; nothing here decrements it, so setCount is the
     * only way to reset or adjust it.
     */
    private static int count = 0;

    public double time = 0;
    public double percentage = 0;

    public boolean is_calculated = false;
    public boolean is_set = false;

    public ProModeObject() {
        ProModeObject.count += 1;
        is_calculated = false;
    }

    /**
     * Same as the no-argument constructor but stores the given time; percentage stays 0.
     */
    public ProModeObject(double time) {
        ProModeObject.count += 1;
        this.time = time;
        is_calculated = false;
    }

    public static int getCount() {
        return count;
    }

    public static void setCount(int count) {
        ProModeObject.count = count;
    }

    public static boolean showPositionValues = true;
    public static boolean showKeyframeMarkers = true;
    public static boolean showPositionLine = true;

    public static boolean deleteKeyframesActive;
    public static boolean editBezierActive;
    public static boolean editKeyframesActive;
    public static boolean hideMotorControls;
    public static boolean linkBezierHandles = true;
    public static boolean lockBezierHandlesVertical = true;
    public static boolean lockKeyframesHorizontal;
    public static boolean lockKeyframesVertical;

    /**
     * When true in recording mode the run does not stop at the end; the marker is held at the end
     * of the pass in which keep-active was switched on (see frame_count_keep_active_on).
     */
    public static boolean keep_active = false;

    public static int looping_direction = 0;

    /**
     * Ten display labels, one per multilapse slot, while the controller's Switch Active Slot
     * action only cycles slots 0 to 2.
     */
    public static String[] multilapseSlotNames = new String[]{"Move #1", "Move #2", "Move #3", "Move #4", "Move #5", "Move #6", "Move #7", "Move #8", "Move #9", "Move #10"};
    public static boolean multilapseActive = false;
    public static boolean multilapseSettingsActive = false;
    /**
     * Set by Copy Active Slot and cleared by Paste Slot, so each controller copy can be pasted
     * once.
     */
    public static boolean multilapseCopyActive = false;
    /**
     * Index into each motor's keyframesList used by playback, copy and paste; the last
     * keyframesList entry is kept as the copy buffer instead.
     */
    public static int multilapseSlotActive = 0;
    public static int multilapseOnlyPlaySlot = 0;
    public static int numSlotsPopulated = 0;

    public static int backupRestoreCurrentIndex = 0;
    public static boolean backupRestoreUsed = false;

    public static boolean editRecordingSettingsActive = false;

    public static boolean recordingMode = false;
    public static boolean moveWhileDragging = false;

    /**
     * Index into secondsPerScreenWidthArray; the default 1 selects 10. The two zoom actions keep
     * it within 0 to 8.
     */
    public static int secondsPerScreenWidthIndex = 1;
    public static int[] secondsPerScreenWidthArray = new int[]{5, 10, 20, 30, 40, 50, 60, 80, 100};

    public static int timeMakerLocation = 200;
    /**
     * Marker position in seconds; the timers rewrite it on every tick, and the controller nudges
     * it by 1 s, clamped only at 0.
     */
    public static double timeMarkerTime = 0;

    public static int maxGraphTime = 101;
    /**
     * Length in seconds of one preview pass; startTimer bounces the marker between 0 and this
     * value and divides by it, so it has to be positive while mode_status is 3.
     */
    public static double maxKeyframeTime = 0;

    public static int defaultBezierControlPointRatio = 30; // default X-size of control points vs distance to the neighbor keyframe, unit is 0.1

    public static boolean inBetweenKeyframesSooth = true;

    public static boolean updateSingleKeyframe = false;

    public static boolean proModeFirstOpened = true;

    public static int triggerFunction = 0;

    public static ArrayList<String> PS4_FUNCTIONS_JOYSTICKS = new ArrayList<>();
    public static ArrayList<String> PS4_FUNCTIONS_GENERAL = new ArrayList<>();
    public static ArrayList<String> PS4_FUNCTIONS_LED = new ArrayList<>();

    public static int ps4ControllerBatteryStatus = -1;

    public static int[] ps4JoystickThresholds = new int[]{4, 4, 4, 4};
    public static int[] ps4JoystickEase = new int[]{3, 3, 3, 3, 3};
    public static int[] ps4JoystickSpeed = new int[]{10, 10, 10, 10, 10};
    public static boolean[] ps4JoystickInvert = new boolean[]{false, false, false, false, false};
    public static int ps4LedFunction = 0;
    /**
     * One action code per controller button, read at index trigger - 1, so triggers run from 1 to
     * 19. Codes 0 to 13 are handled by processGameControllerFunction, and 0 does nothing. By
     * default buttons 2 to 5 map to move forward, add seconds, move back and reduce seconds.
     */
    public static int[] ps4ButtonsFunction = new int[]{0, 4, 2, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // 0 not active, 1 slave mode waiting, 2 loop mode wainting, 3 active

    public static int mode_status = 0;

    /**
     * While true neither timer branch ends the run, so the marker keeps bouncing between the ends.
     */
    public static boolean looping_status = false;

    public static int video_stop_motion_status = 0;
    public static boolean video_backwards = false;
    public static int video_keyframe_count = 0;
    public static double time_count_variable = 0;
    public static boolean video_stop_motion_moving_with_non_static = false;

    /**
     * When true the recording branch of startTimer skips its whole update.
     */
    public static boolean slave_status = false;

    public static int start_at_frame = 0;

    public static int t_focus = 0;
    public static int t_shutter = 1;
    public static int t_delay = 5;
    public static int t_static = 0;
    public static int t_buffer = 0;
    public static int t_interval = 20;
    public static int t_min_interval = 6;
    public static int t_motor = 5;
    public static int t_motor_min = 5;
    public static double t_length = 20;
    public static double t_recording = 650;

    public static double fps = 25;
    public static double fps_movetest = 25;

    /**
     * Frames in one recording pass; startTimer divides by num_frames - 1 in int arithmetic, so it
     * must be at least 2.
     */
    public static int num_frames = 500;

    /**
     * Absolute 1-based frame number computed on each recording tick; it keeps growing across
     * passes, while the displayed frame bounces between 1 and num_frames.
     */
    public static int frame_count_variable = 0;
    /**
     * Frame at which keep-active was switched on; startTimer raises a value below 2 to 2 and
     * rounds it up to the end of its pass.
     */
    public static int frame_count_keep_active_on = 0;
    /**
     * Frame at which loop mode was switched off; 0 means never, and the run then ends at frame
     * num_frames.
     */
    public static int frame_count_loop_mode_off = 0;
    public static int frame_count_loop_mode_on = 0;

    public static boolean schedule_start = false;

    public static int start_delay_type = 0;
    public static int start_delay_minutes = 0;

    /**
     * Preview measures elapsed time from millis_start; recording maps the span millis_end -
     * millis_start onto num_frames.
     */
    public static double millis_start = 0;
    public static double millis_end = 0;

    public static double millis_pause = 0;
    public static double millis_resume = 0;
    /**
     * Total paused time in ms; recording subtracts it from the current time so paused time does
     * not advance the frame count.
     */
    public static double millis_delta_pause = 0;

    /**
     * Added to the computed frame number on every recording tick.
     */
    public static int frames_skipped = 0;

    public static boolean initial_open = false;

    public static Date start_time;

    /**
     * Replaced by each startTimer call, so stopTimer shuts down only the latest scheduler.
     */
    public static ScheduledExecutorService execService;

    public static ScheduledExecutorService execServiceDemo;

    public static long start_time_seconds;

    /**
     * Runs the action mapped to the given 1-based button. Codes outside 0 to 13 match no branch
     * and do nothing; a trigger outside 1 to 19 throws ArrayIndexOutOfBoundsException.
     */
    public static void processGameControllerFunction(int trigger) {
        if (ps4ButtonsFunction[trigger - 1] == 0) {

        } else if (ps4ButtonsFunction[trigger - 1] == 1) {
            // " - Reduce seconds on screen"
            if (ProModeObject.secondsPerScreenWidthIndex > 0) {
                ProModeObject.secondsPerScreenWidthIndex -= 1;
            }
            // Pixels per second on the timeline: screen width over twice the selected seconds,
            // e.g. width 1080 with 10 gives 54. It is recomputed even when the index is already at
            // its limit.
            ProMode.gapOneSecond = ProMode.width / (ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex] * 2);
        } else if (ps4ButtonsFunction[trigger - 1] == 2) {
            // " - Add seconds on screen"
            if (ProModeObject.secondsPerScreenWidthIndex < ProModeObject.secondsPerScreenWidthArray.length - 1) {
                ProModeObject.secondsPerScreenWidthIndex += 1;
            }
            ProMode.gapOneSecond = ProMode.width / (ProModeObject.secondsPerScreenWidthArray[ProModeObject.secondsPerScreenWidthIndex] * 2);
        } else if (ps4ButtonsFunction[trigger - 1] == 3) {
            // " - Move timer 1 sec BACK"
            timeMarkerTime -= 1;
            // Only the lower bound is enforced; the forward action has no upper limit.
            if (timeMarkerTime < 0) {
                timeMarkerTime = 0;
            }
        } else if (ps4ButtonsFunction[trigger - 1] == 4) {
            // " - Move timer 1 sec FORWARD"
            timeMarkerTime += 1;
        } else if (ps4ButtonsFunction[trigger - 1] == 5) {
            // " - Scroll BACK 1 screen"
            ProMode.horizontalScrollView.scrollBy((int) (ProMode.gapOneSecond * ((float) 2.00) * (float) -1), 0);
        } else if (ps4ButtonsFunction[trigger - 1] == 6) {
            // " - Scroll FORWARD 1 screen"
            ProMode.horizontalScrollView.scrollBy((int) (ProMode.gapOneSecond * ((float) 2.00)), 0);
        } else if (ps4ButtonsFunction[trigger - 1] == 7) {
            // " - Add Keyframe @ Timer"
            if (ProModeObject.mode_status == 0) {
                // Keyframes can be added only while mode_status is 0; any waiting or running mode
                // shows a toast instead.
                ProMode.addKeyframeAll();
            } else {
                Toast.makeText(ProMode.context, R.string.not_while_recording, Toast.LENGTH_LONG).show();
            }
        } else if (ps4ButtonsFunction[trigger - 1] == 8) {
            // " - ON/OFF Multilapse Mode"
            ProModeObject.multilapseActive = !ProModeObject.multilapseActive;
        } else if (ps4ButtonsFunction[trigger - 1] == 9) {
            // " - Switch Active Slot"
            if (ProModeObject.multilapseActive) {
                // Cycles 0, 1, 2 and back to 0.
                ProModeObject.multilapseSlotActive += 1;
                if (ProModeObject.multilapseSlotActive > 2) {
                    ProModeObject.multilapseSlotActive = 0;
                }
            }
        } else if (ps4ButtonsFunction[trigger - 1] == 10) {
            // " - Copy Active Slot"
            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                // Motors are looked up by the string keys "1" to MOTORS_MAP.size(), so the keys
                // must form that unbroken run or get returns null.
                MotorObject.Motor currentMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                // The last keyframesList entry serves as the copy buffer; it is emptied first so a
                // repeated copy replaces the buffer rather than appending to it.
                currentMotor.keyframesList[currentMotor.keyframesList.length - 1].clear();
                for (int z = 0; z < currentMotor.keyframesList[ProModeObject.multilapseSlotActive].size(); z++) {
                    double time = currentMotor.keyframesList[ProModeObject.multilapseSlotActive].get(z).time;
                    double position = currentMotor.keyframesList[ProModeObject.multilapseSlotActive].get(z).position;
                    double controlPointFwX = currentMotor.keyframesList[ProModeObject.multilapseSlotActive].get(z).controlPointFwX;
                    double controlPointFwY = currentMotor.keyframesList[ProModeObject.multilapseSlotActive].get(z).controlPointFwY;
                    double controlPointBwX = currentMotor.keyframesList[ProModeObject.multilapseSlotActive].get(z).controlPointBwX;
                    double controlPointBwY = currentMotor.keyframesList[ProModeObject.multilapseSlotActive].get(z).controlPointBwY;
                    // Each keyframe is rebuilt with new BezierKeyframe, so later edits to the slot
                    // do not reach the copied values.
                    currentMotor.keyframesList[currentMotor.keyframesList.length - 1].add(new MotorObject.BezierKeyframe(time, position, controlPointFwX, controlPointFwY, controlPointBwX, controlPointBwY));
                }
            }
            ProModeObject.multilapseCopyActive = true;
            Toast.makeText(ProMode.context, ProMode.context.getResources().getString(R.string.keyframes_copied_to_temporary), Toast.LENGTH_LONG).show();
        } else if (ps4ButtonsFunction[trigger - 1] == 11) {
            // " - Paste Slot"
            if (ProModeObject.multilapseCopyActive) {
                // A non-cancelable progress dialog is shown before the slot is rewritten; this
                // method does not dismiss it.
                ProMode.progress = new ProgressDialog(ProMode.context);
                ProMode.progress.setTitle(R.string.getting_ready);
                ProMode.progress.setMessage(ProMode.context.getResources().getString(R.string.sending_keyframes_to_controller));
                ProMode.progress.setCancelable(false);
                ProMode.progress.show();
                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                    MotorObject.Motor currentMotor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                    // The active slot is cleared and refilled with copies from the buffer, and the
                    // buffer itself is kept.
                    currentMotor.keyframesList[ProModeObject.multilapseSlotActive].clear();
                    for (int z = 0; z < currentMotor.keyframesList[currentMotor.keyframesList.length - 1].size(); z++) {
                        double time = currentMotor.keyframesList[currentMotor.keyframesList.length - 1].get(z).time;
                        double position = currentMotor.keyframesList[currentMotor.keyframesList.length - 1].get(z).position;
                        double controlPointFwX = currentMotor.keyframesList[currentMotor.keyframesList.length - 1].get(z).controlPointFwX;
                        double controlPointFwY = currentMotor.keyframesList[currentMotor.keyframesList.length - 1].get(z).controlPointFwY;
                        double controlPointBwX = currentMotor.keyframesList[currentMotor.keyframesList.length - 1].get(z).controlPointBwX;
                        double controlPointBwY = currentMotor.keyframesList[currentMotor.keyframesList.length - 1].get(z).controlPointBwY;
                        currentMotor.keyframesList[ProModeObject.multilapseSlotActive].add(new MotorObject.BezierKeyframe(time, position, controlPointFwX, controlPointFwY, controlPointBwX, controlPointBwY));
                    }
                }
                // Sends the new keyframes through ProMode's AsyncTask; the copy flag is then
                // cleared, so another paste needs a fresh copy.
                ProMode.mTask = new ProMode.TaskSendKeyframeTimeAndPosition().execute();
                ProModeObject.multilapseCopyActive = false;
            }
        } else if (ps4ButtonsFunction[trigger - 1] == 12) {
            // " - ON/OFF Recording Mode"
            ProModeObject.recordingMode = !ProModeObject.recordingMode;
        } else if (ps4ButtonsFunction[trigger - 1] == 13) {
            // " - Move all @ slider"
            ProModeObject.deleteKeyframesActive = false;
            // Edit modes are switched off before all motors are moved to the marker.
            ProModeObject.editBezierActive = false;
            ProModeObject.editKeyframesActive = false;
            ProMode.moveAllToMarker();
        }
    }

    /**
     * Schedules the marker update on one background thread and posts each tick to the main looper,
     * so all shared state is read and written on the UI thread. The period is fixed at the call:
     * 1000 ms if recordingMode is true then, otherwise 10 ms. Toggling recordingMode later
     * switches the branch but not the period.
     */
    public static void startTimer() {
        execService = Executors.newScheduledThreadPool(1);
        execService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // A main-looper Handler is created on every tick; the scheduler thread only posts.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ProModeObject.recordingMode) {
                            if (ProModeObject.mode_status == 3) {
                                double millis_delta = (System.currentTimeMillis()) - millis_start;
                                double current_seconds = millis_delta / 1000;
                                double percentage = current_seconds / (ProModeObject.maxKeyframeTime);
                                // Elapsed seconds over maxKeyframeTime give the pass number, and
                                // odd passes run backwards. E.g. max 10 s at 13 s elapsed:
                                // direction 1, marker 10 - 3 = 7; at 25 s direction 2, marker 5.
                                int direction = (int) percentage;
                                if ((direction % 2) != 0 && direction != 0) {
                                    ProModeObject.timeMarkerTime = ProModeObject.maxKeyframeTime - (current_seconds % ProModeObject.maxKeyframeTime);
                                } else {
                                    ProModeObject.timeMarkerTime = current_seconds % ProModeObject.maxKeyframeTime;
                                }
                                // Ends when the marker comes within 0.1 s of either end, but not
                                // in pass 0, where the start sits near 0. E.g. at 10.05 s with max
                                // 10 the marker 9.95 snaps to 10 and the run stops.
                                if (((ProModeObject.timeMarkerTime >= ProModeObject.maxKeyframeTime - 0.1) || (ProModeObject.timeMarkerTime <= 0.1)) && !ProModeObject.looping_status && direction != 0) {
                                    if (ProModeObject.timeMarkerTime >= ProModeObject.maxKeyframeTime - 0.1) {
                                        ProModeObject.timeMarkerTime = ProModeObject.maxKeyframeTime;
                                    } else {
                                        ProModeObject.timeMarkerTime = 0;
                                    }
                                    // Resetting mode_status also makes ticks already queued on the
                                    // main thread skip their preview work.
                                    ProModeObject.mode_status = 0;
                                    if (ProMode.activity_active) {
                                        // Without hardware each motor jumps to the last keyframe
                                        // position of the active slot; that slot must hold at
                                        // least one keyframe or get(size - 1) throws.
                                        if (Bluetooth.demo_mode || ProMode.noPine2Connected) {
                                            for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                                MotorObject.Motor current_motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                                current_motor.currentPosition = current_motor.keyframesList[ProModeObject.multilapseSlotActive].get(current_motor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1).position;
                                            }
                                        } else {
                                            // With hardware the per-motor requests run off the
                                            // main thread because each waits 300 ms. The receive
                                            // buffers are cleared before each write.
                                            AsyncTask.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                                        MotorObject.Motor current_motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                                        Bluetooth.data_received = "";
                                                        Bluetooth.data_received_final = "";
                                                        try {
                                                            Thread.sleep(300);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            // The command text is built from the motor's box
                                                            // number and its numeric motor number; a non-numeric
                                                            // motor number throws, and the exception is only
                                                            // logged.
                                                            Bluetooth.mDataMDLP.setValue("<" + current_motor.getBoxNumber() + "," + "MGP,1," + Integer.parseInt(current_motor.getMotorNumber()) + ">\r\n");
                                                            Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        ProMode.updateScreen(0);
                                    }
                                    // stopTimer stops future ticks, but ticks already posted to
                                    // the main thread still run.
                                    stopTimer();
                                } else {
                                    ProMode.updateScreen(2);
                                }
                            }
                        } else {
                            // Recording branch: it updates only while a run is active and
                            // slave_status is false.
                            if (ProModeObject.mode_status == 3 && !ProModeObject.slave_status) {
                                double millis_delta = (System.currentTimeMillis()) - ProModeObject.millis_delta_pause;
                                double millis_delta_all = millis_end - millis_start;
                                // Subtracting millis_delta_pause and then millis_start from the
                                // current time gives elapsed time minus paused time.
                                double millis_actual = millis_delta - millis_start;
                                try {
                                    // Frame number is the elapsed share of the
                                    // millis_start..millis_end window times num_frames, plus
                                    // frames_skipped, plus 1 for 1-based counting. E.g. 500 frames
                                    // over 1,000,000 ms at 2000 ms elapsed gives 1 + 0 + 1 = 2.
                                    frame_count_variable = (int) (millis_actual * (ProModeObject.num_frames / millis_delta_all));
                                    frame_count_variable = frame_count_variable + frames_skipped;
                                    frame_count_variable = frame_count_variable + 1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.w("TIME", "Current Frames " + frame_count_variable);
                                // Frames ping-pong over passes of num_frames - 1 steps. With 500
                                // frames, frame 499 is pass 0 and shows 499; frame 500 is pass 1
                                // and shows 500; frame 600 is pass 1 and shows 500 - 100 = 400.
                                int direction = (frame_count_variable - 1) / (ProModeObject.num_frames - 1);
                                double frame_count_current = ((frame_count_variable - 1) % (ProModeObject.num_frames - 1)) + 1;
                                if ((direction % 2) != 0 && direction != 0) {
                                    frame_count_current = (ProModeObject.num_frames) - ((frame_count_variable - 1) % (ProModeObject.num_frames - 1));
                                }
                                if (ProModeObject.keep_active) {
                                    // A value of 0 or 1 is raised to 2, so keep-active that is
                                    // unset or set at the very start holds at the end of pass 0.
                                    if (ProModeObject.frame_count_keep_active_on < 2) {
                                        ProModeObject.frame_count_keep_active_on = 2;
                                    }
                                    // past the pass in which keep-active was switched on, hold the marker at that pass's end
                                    if (frame_count_variable - 1 > (Math.ceil((double) (ProModeObject.frame_count_keep_active_on - 1) / (double) (ProModeObject.num_frames - 1)) * (ProModeObject.num_frames - 1))) {
                                        // With 500 frames, switching on at frame 600 (pass 1,
                                        // backwards) gives the limit ceil(599/499)*499 = 998, so
                                        // from frame 1000 the marker stays at 1; switching on at
                                        // frame 100 gives limit 499 and the marker stays at 500.
                                        double frame_count_keep_active_on_direction = (int) ((double) (ProModeObject.frame_count_keep_active_on - 1) / (double) (ProModeObject.num_frames - 1));
                                        if (!(frame_count_keep_active_on_direction % 2 != 0 && frame_count_keep_active_on_direction != 0)) {
                                            frame_count_current = ProModeObject.num_frames;
                                        } else {
                                            frame_count_current = 1;
                                        }
                                    }
                                }
                                if (ProMode.activity_active) {
                                    // Marker seconds are the displayed frame over fps, e.g. frame
                                    // 400 at 25 fps is 16 s. This is skipped while ProMode is not
                                    // active, but the frame count and the end check still run.
                                    ProModeObject.timeMarkerTime = frame_count_current / ProModeObject.fps;
                                    ProMode.updateScreen(2);
                                }
                                if (!ProModeObject.keep_active && !ProModeObject.looping_status) {
                                    // && binds tighter than ||, so the run ends at frame
                                    // num_frames when loop mode was never switched off, or else at
                                    // the end of the pass in which it was. With 500 frames and
                                    // frame_count_loop_mode_off 600 the limit is 998, so the run
                                    // ends at frame 999, whose displayed frame is 1.
                                    if (ProModeObject.frame_count_loop_mode_off == 0 && (frame_count_variable >= ProModeObject.num_frames) || ((ProModeObject.frame_count_loop_mode_off > 0) && (frame_count_variable - 1 >= (Math.ceil((double) (ProModeObject.frame_count_loop_mode_off - 1) / (double) (ProModeObject.num_frames - 1)) * (ProModeObject.num_frames - 1))))) {
                                        // Clears the run state, including the scheduled-start flag
                                        // and the start delay, before the timer is stopped.
                                        ProModeObject.mode_status = 0;
                                        ProModeObject.start_delay_minutes = 0;
                                        ProModeObject.frame_count_loop_mode_off = 0;
                                        ProModeObject.frame_count_keep_active_on = 0;
                                        ProModeObject.schedule_start = false;
                                        stopTimer();
                                        if (ProMode.activity_active) {
                                            if (Bluetooth.demo_mode || ProMode.noPine2Connected) {
                                                for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                                    MotorObject.Motor current_motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                                    current_motor.currentPosition = current_motor.keyframesList[ProModeObject.multilapseSlotActive].get(current_motor.keyframesList[ProModeObject.multilapseSlotActive].size() - 1).position;
                                                }
                                            } else {
                                                // Same per-motor command as in the preview branch,
                                                // but each write comes before its 300 ms pause.
                                                AsyncTask.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        for (int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                                            MotorObject.Motor current_motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                                            Bluetooth.data_received = "";
                                                            Bluetooth.data_received_final = "";
                                                            try {
                                                                Bluetooth.mDataMDLP.setValue("<" + current_motor.getBoxNumber() + "," + "MGP,1," + Integer.parseInt(current_motor.getMotorNumber()) + ">\r\n");
                                                                Bluetooth.writeCharacteristic(Bluetooth.mDataMDLP);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                Thread.sleep(300);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                            ProMode.updateScreen(0);
                                        } else {
                                            // When ProMode is not active only the home screen's
                                            // running indicator is hidden; motor positions and the
                                            // timeline are left unchanged.
                                            if (Homescreen.activity_active) {
                                                // Posted again although this code already runs on
                                                // the main looper, so the change happens after the
                                                // current tick finishes.
                                                Handler homescreen_handler = new Handler(Looper.getMainLooper());
                                                homescreen_handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Homescreen.pro_mode_active_icon.setVisibility(View.INVISIBLE);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }, ProModeObject.recordingMode ? (long) (1000) : (long) (10), ProModeObject.recordingMode ? (long) (1000) : (long) (10), TimeUnit.MILLISECONDS);
    }

    /**
     * Every 200 ms, on the main thread, adds demoCurrentSliderSpeed / 20 to each motor's position
     * and redraws with mode 1. E.g. speed 40 moves 2 per tick, 10 per second. It runs apart from
     * execService and ends only through stopTimerDemo.
     */
    public static void startTimerDemo() {
        execServiceDemo = Executors.newScheduledThreadPool(1);
        execServiceDemo.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = 1; j <= MotorObject.MOTORS_MAP.size(); j++) {
                            MotorObject.Motor current_motor = MotorObject.MOTORS_MAP.get(Integer.toString(j));
                            current_motor.currentPosition += (current_motor.demoCurrentSliderSpeed / (double) 20);
                        }
                        ProMode.updateScreen(1);
                    }
                });
            }
        }, 0L, 200L, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown stops further periodic runs; the catch also covers execService still being null
     * when no timer has been started.
     */
    public static void stopTimer() {
        try {
            execService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as stopTimer for the demo scheduler.
     */
    public static void stopTimerDemo() {
        try {
            execServiceDemo.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
