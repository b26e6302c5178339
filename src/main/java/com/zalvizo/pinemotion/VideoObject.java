/*
 * VideoObject holds one keyframe (its time, per-key positions and static flags) plus static
 * playback and editing state that the other screens read and write. startTimer runs a 10 ms
 * repeating tick and posts each tick to the main thread. In the video screen a tick moves
 * time_count_variable forward or back by 0.01 and steps video_keyframe_count through
 * VideoKeyFrames_LIST. At the ends of the list it loops, stops, or pauses for stop-motion, then
 * refreshes the chart and progress. In ProMode with status 3 a tick advances the time marker, and
 * once past maxKeyframeTime it sends one command per motor and stops. stopTimer shuts the
 * scheduler down, so each start builds a new one.
 */
package com.zalvizo.pinemotion;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VideoObject {
    /**
     * Each constructor increments this counter. The timer treats getCount()-1 as the last valid
     * index of VideoKeyFrames_LIST, so the counter must match that list's size; setCount lets
     * callers resync it.
     */
    static private int count = 0;
    public static boolean showKeyframeMarkers = true;
    public static boolean editBezierActive = false;
    public static boolean linkBezierHandles = true;
    public static boolean lockBezierHandlesVertical = true;
    public static boolean editKeyframesActive = false;
    public static boolean lockKeyframesHorizontal = false;
    public static boolean lockKeyframesVertical = false;
    public static boolean deleteKeyframesActive = false;
    public static int secondsPerScreenWidthIndex = 1;
    /**
     * secondsPerScreenWidthIndex picks an entry here; its default of 1 selects 10.
     */
    public static int[] secondsPerScreenWidthArray = new int[] { 5, 10, 20, 30, 40, 50, 60 };
    public static int timeMakerLocation = 200;
    public static double timeMarkerTime = 0;
    public static double maxKeyframeTime = 0;
    public static int defaultBezierControlPointRatio = 30;
    public static boolean updateSingleKeyframe = false;
    /**
     * 0 ends playback and the video branch runs for any positive value. The timer sets 2 when
     * stop-motion pauses, and 3 drives the ProMode branch.
     */
    public static int video_status = 0;
    public static boolean looping_status = false;
    public static  int video_stop_motion_status = 0;
    public static boolean video_backwards = false;
    public static int video_keyframe_count = 0;
    public static int chart_type = 1;
    /**
     * Shared playback clock compared against keyframe times. It moves by 0.01 per 10 ms tick, so
     * it moves one unit for every 100 ticks.
     */
    public static double time_count_variable = 0;
    public static boolean video_stop_motion_moving_with_non_static = false;
    public static int triggerFunction = 0;
    public static int timeNumberPickerStep = 1;
    public static int looping_direction;
    public static String time_stamp = "00000000";


    public static ArrayList<VideoObject> VideoKeyFrames_LIST = new ArrayList<>();
    public static ScheduledExecutorService execService;

    public double time = 0;
    public double percentage = 0;
    public boolean is_calculated = false;
    public boolean used_for_reference = false;
    public boolean is_set = false;
    /**
     * LinkedHashMap keeps keys in insertion order, so iterating positions gives a stable order.
     */
    public Map<String,Double> positions = new LinkedHashMap<>();
    public Map<String,Boolean> is_static = new LinkedHashMap<>();

    public VideoObject(){
        VideoObject.count ++;
        this.is_calculated = false;
    }

    public VideoObject(double time){
        VideoObject.count ++;
        this.time = time;
        this.is_calculated = false;
    }


    public static int getCount(){
        return VideoObject.count;
    }

    public static void setCount(int count){
        VideoObject.count = count;
        return;
    }

    public static void startTimer() {
        // A shut-down executor cannot be restarted, so every start creates a fresh single-thread
        // scheduler.
        VideoObject.execService = Executors.newScheduledThreadPool(1);
        VideoObject.execService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Work is posted to the main looper because the chart, progress view and screen
                // updates it touches belong to the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (Video.activity_active) {
                            if (video_status > 0){
                                if (!video_backwards) {
                                    time_count_variable = time_count_variable + 0.01;
                                    // The guard keeps video_keyframe_count+1 a valid index; at the
                                    // last keyframe the clock keeps running without stepping.
                                    if (video_keyframe_count < getCount() - 1) {
                                        // Example: keyframes at times 0, 2 and 5 with count 3.
                                        // From index 0, the index becomes 1 once the clock reaches
                                        // 2.0 (about 200 ticks). At 5.0 it becomes 2, which equals
                                        // count-1, so the end handling below runs.
                                        if (time_count_variable >= VideoObject.VideoKeyFrames_LIST.get(video_keyframe_count+1).time) {
                                            video_keyframe_count++;
                                            // End handling applies only when stop-motion is off;
                                            // with looping on it reverses direction instead of
                                            // stopping.
                                            if (video_keyframe_count >= getCount() - 1 && video_stop_motion_status == 0) {
                                                if (VideoObject.looping_status) {
                                                    video_backwards = true;
                                                } else {
                                                    video_status = 0;
                                                    video_stop_motion_status = 0;
                                                    stopTimer();
                                                }
                                            }
                                            // In stop-motion, playback pauses on arriving at any
                                            // keyframe whose is_calculated is false. It sets
                                            // status 2, halts ticks and refreshes the controls.
                                            if (video_stop_motion_status > 0 && !VideoObject.VideoKeyFrames_LIST.get(video_keyframe_count).is_calculated) {
                                                video_status = 2;
                                                stopTimer();
                                                VideoControlsFragment.updateScreen();
                                            }
                                        }
                                    }

                                } else {
                                    // The backward branch mirrors the forward one: it steps down
                                    // when the clock falls to the previous keyframe's time.
                                    // Reaching index 0 flips back to forward if looping.
                                    time_count_variable = time_count_variable - 0.01;
                                    if (video_keyframe_count > 0) {
                                        if (time_count_variable <= VideoObject.VideoKeyFrames_LIST.get(video_keyframe_count-1).time) {
                                            video_keyframe_count--;
                                            if (video_keyframe_count == 0 && video_stop_motion_status == 0) {
                                                if (VideoObject.looping_status) {
                                                    video_backwards = false;
                                                } else {
                                                    video_status = 0;
                                                    stopTimer();
                                                }
                                            }
                                            if (video_stop_motion_status > 0 && !VideoObject.VideoKeyFrames_LIST.get(video_keyframe_count).is_calculated) {
                                                video_status = 2;
                                                stopTimer();
                                                VideoControlsFragment.updateScreen();
                                            }
                                        }
                                    }
                                }

                                //Update Graph timer
                                if (Video.activity_active) {
                                    try {
                                        // The double is converted to float through its string form
                                        // to select the current time on dataset 0 of the chart.
                                        VideoGraphFragment.chart.highlightValue(Float.valueOf(Double.toString(time_count_variable)), 0, false);
                                        // This fires only when the clock rounds to a whole unit.
                                        // Example: 3.0 gives 300 % 100 == 0, and with a last
                                        // keyframe at 12 the progress is 3.0*100/12 = 25.
                                        if (Math.round(time_count_variable*100)%100 == 0){
                                            //Update ProgressBar
                                            Video.donut_progress.setDonut_progress(Integer.toString((int)(time_count_variable*100/VideoKeyFrames_LIST.get(getCount()-1).time)));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // When a branch above ended playback on this tick, the
                                    // highlight is cleared by passing dataset -1 and both screens
                                    // redraw once.
                                    if (video_status == 0) {
                                        try {
                                            VideoGraphFragment.chart.highlightValue(Float.valueOf(Double.toString(time_count_variable)), -1, false);
                                            Video.updateScreen();
                                            VideoControlsFragment.updateScreen();
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                        if (ProMode.activity_active){
                            if (video_status == 3){
                                //ProMode Update
                                time_count_variable = time_count_variable + 0.01;
                                timeMarkerTime = time_count_variable;
                                // Past the last keyframe, motor commands go to a background task
                                // because each write is followed by a 300 ms sleep that would
                                // block the UI thread.
                                if (VideoObject.timeMarkerTime > VideoObject.maxKeyframeTime){
                                    AsyncTask.execute(new Runnable() {
                                        public void run() {
                                            // Motors are looked up by keys "1" to the map size, so
                                            // the keys are expected to be consecutive numbers from
                                            // 1.
                                            for(int i = 1; i <= MotorObject.MOTORS_MAP.size(); i++) {
                                                MotorObject.Motor motor = MotorObject.MOTORS_MAP.get(Integer.toString(i));
                                                // Received-data buffers are cleared before each
                                                // write so that any reply is read fresh for that
                                                // motor.
                                                Bluetooth.data_received = "";
                                                Bluetooth.data_received_final = "";
                                                try {
                                                    // The message has the form "<box,MGP,1,motor>"
                                                    // followed by CRLF; a parse or write failure is
                                                    // printed and the loop moves to the next motor.
                                                    Bluetooth.mDataMDLP.setValue("<" + motor.getBoxNumber() + "," + "MGP" + "," + 1 + "," + Integer.parseInt(motor.getMotorNumber()) + ">\r\n");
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
                                    // Status reset and timer stop happen at once on the main
                                    // thread without waiting for the background writes to finish.
                                    video_status = 0;
                                    stopTimer();
                                    ProMode.updateScreen(0);
                                } else{
                                    ProMode.updateScreen(2);
                                }
                            }
                        }
                    }
                });
            }
        },10, 10, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown stops future ticks, but a tick already posted to the main looper still runs. The
     * catch covers a null executor when the timer was never started.
     */
    public static void stopTimer(){
        try {
            VideoObject.execService.shutdown();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
