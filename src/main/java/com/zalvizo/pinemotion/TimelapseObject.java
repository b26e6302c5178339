/*
 * Holds the shared timelapse settings and run state as static fields; each instance is a keyframe
 * that pairs a time and frame number with per-axis positions, control points and static flags. The
 * two numeric constructors derive the frame from a time, or the time from a frame, using the
 * shared fps. startTimer runs a one-thread executor that hands a tick to the main looper every
 * second. Each tick starts a scheduled run once its start second is reached. It then turns elapsed
 * wall-clock seconds, minus paused time, into a frame count, maps that count onto a back-and-forth
 * pass and moves the chart highlight. When the finish condition holds, it ends the run and calls
 * stopTimer.
 */
package com.zalvizo.pinemotion;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimelapseObject {

    //Variable
    //------------------------------------------
    private static int count = 0;
    public static String time_stamp = "00000000";
    /**
     * The timer treats 3 as a running timelapse and writes 0 when the run finishes.
     */
    public static int timelapse_status = 0;
    public static int timelapse_test_mode_status = 0;
    public static boolean slave_status = false;
    public static boolean keep_active = false;
    /**
     * While true, the timer never takes its finish branch, so the run continues pass after pass.
     */
    public static boolean looping_status = false;
    public static int chart_type = 1;
    public static int frameNumberPickerStep = 1;

    //OUTPUT Values
    public static int t_focus = 0;
    public static int t_shutter = 1;
    public static int t_delay = 5;
    public static int t_static = 0;
    public static int t_buffer = 0;
    public static int t_interval = 20; //full output time interval
    public static int t_min_interval = 6; //minimum for an interval
    public static int t_motor = 0;
    public static double t_length = 20.0; // length of timelapse in seconds
    public static double t_recording = 650.0; // length of recording in seconds
    public static double fps = 25.0; // FPS to reach
    public static double fps_movetest = 25.0; // FPS for move_test;

    //TL CALC VALUES
    public static int num_frames = 500;
    /**
     * A 1-based running frame number across all passes, recomputed each tick from elapsed time; in
     * loop or keep-active mode it keeps growing past num_frames.
     */
    public static int frame_count_variable = 0;
    /**
     * The timer raises this to at least 2; the pass containing this frame count is the last one
     * whose highlight follows the live frame.
     */
    public static int frame_count_keep_active_on = 0; // is used if keep active mode is on
    /**
     * When above 0, the run finishes at the end of the pass containing this frame count instead of
     * at num_frames.
     */
    public static int frame_count_loop_mode_off = 0;
    public static int frame_count_loop_mode_on = 0;
    /**
     * Together with start_delay_minutes above 0, this makes the timer start the run once the
     * current second reaches millis_start.
     */
    public static boolean schedule_start = false;
    public static int start_delay_type = 0;
    public static int start_delay_minutes = 0;
    /**
     * Compared against whole epoch seconds (currentTimeMillis divided by 1000), so it holds
     * seconds, not milliseconds; the pause fields below are set the same way.
     */
    public static double millis_start = 0.0;
    public static double millis_end = 0.0;
    public static double millis_pause = 0.0;
    public static double millis_resume = 0.0;
    /**
     * Seconds spent paused; they are subtracted from the current second so a pause does not
     * advance the frame count.
     */
    public static double millis_delta_pause = 0.0;
    /**
     * Added to the frame count derived from elapsed time; reset to 0 when a scheduled start fires.
     */
    public static int frames_skipped = 0;

    //HELPER VALUES
    public static Date start_time;
    public static long start_time_seconds;
    public static boolean initial_open = false;

    public double time = 0.0; //current time in seconds
    public double percentage = 0.0;
    public int frame = 0;
    public boolean is_calculated = false; //false = not calculated
    public boolean is_set ;
    public boolean used_for_reference = false;

    //Map is used to bring the axis in the correct order
    public Map<String, Double> positions = new LinkedHashMap<String, Double>();
    public Map<String, Point> bezieControlPoint = new LinkedHashMap<String, Point>();
    public Map<String, Boolean> is_static = new LinkedHashMap<String, Boolean>();
    public static ArrayList<TimelapseObject> TLKeyFrames_LIST = new ArrayList<TimelapseObject>();


    //FUNCTIONS
    //--------------------------------------------------------------------------------------
    //Default Constructor
    public TimelapseObject() {
        count++;
        is_calculated = false;
        is_set = false;
    }

    //Constructor for time
    public TimelapseObject(double time) {
        count++;
        // fps is static, so the current shared rate is used; the cast truncates, e.g. 2.5 s at 25
        // fps gives frame 62.
        this.frame = (int) (this.fps * time); // unit frame
        this.time = time; // unit seconds
        is_set = false;
        is_calculated = false;
    }

    //Constructor for frame
    public TimelapseObject(int frame) {
        count++;
        this.frame = frame;
        // Inverse of the time constructor, e.g. frame 50 at 25 fps gives 2.0 s; the double cast
        // avoids integer division.
        this.time = (double) frame / this.fps;
        is_calculated = false;
        is_set = false;
    }


    public static int getCount() {
        return count;
    }

    /**
     * Overwrites the instance counter, e.g. to reset it to 0.
     */
    public static void setCount(int count) {
        TimelapseObject.count = count;
    }

    public static void sortKeyFrames() {
    }

    public static ScheduledExecutorService execService;

    public static void startTimer() {
        // Each call creates a new executor and overwrites execService, so stopTimer reaches only
        // the latest one; the first tick runs after 1 s, then every 1 s.
        execService = Executors.newScheduledThreadPool(1);
        execService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // All tick work is posted to the main looper, so the UI calls and the static
                // fields read and written below run on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Scheduled start fires on the first tick whose whole epoch second is at
                        // or past millis_start; clearing schedule_start below keeps it from firing
                        // twice.
                        if ((System.currentTimeMillis() / 1000) >= TimelapseObject.millis_start
                                && TimelapseObject.schedule_start && TimelapseObject.start_delay_minutes > 0) {
                            timelapse_status = 3;
                            // The pause and resume markers start equal at the start second and the
                            // paused total is zeroed, so counting begins from millis_start with no
                            // offset.
                            TimelapseObject.millis_resume = TimelapseObject.millis_pause = System.currentTimeMillis() / 1000;
                            TimelapseObject.millis_delta_pause = 0.0;
                            frames_skipped = 0;

                            Timelapse.wait_for_start_position_tl = false;
                            timelapse_test_mode_status = 0;
                            Timelapse.wait_for_finished_tl = true;
                            Timelapse.wait_for_position_tl = false;
                            Timelapse.timelapse_move_test_active = false;
                            schedule_start = false;

                            //Switch to next screen
                            TimelapseControlsFragment.updateScreen();
                            // Page 2 of the view pager is opened once the run starts.
                            Timelapse.viewpager.setCurrentItem(2);
                        }

                        // While a start is still pending, the screen is refreshed every second.
                        if (TimelapseObject.schedule_start) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Timelapse.updateScreen();
                                }
                            });
                        }

                        // Frames are counted only for an active timelapse when slave_status is
                        // false.
                        if (TimelapseObject.timelapse_status == 3 && !TimelapseObject.slave_status) {
                            //----- TIMELAPSE IS ACTIVE ------
                            double current_seconds = (System.currentTimeMillis() / 1000) - TimelapseObject.millis_delta_pause;
                            Log.w("TIME", "Current millis: " + current_seconds);
                            Log.w("TIME", "Start millis: " + TimelapseObject.millis_start);
                            Log.w("TIME", "End millis: " + TimelapseObject.millis_end);
                            Log.w("TIME", "Frames " + TimelapseObject.num_frames);
                            double total_duration = TimelapseObject.millis_end - TimelapseObject.millis_start;
                            double elapsed = current_seconds - TimelapseObject.millis_start;
                            try {
                                // Scales elapsed seconds to frames, e.g. 500 frames over 650 s
                                // with 130 s elapsed gives 100, then adds skipped frames and 1 for
                                // a 1-based count of 101; total_duration is a double, so the
                                // division is not integer division.
                                frame_count_variable = (int) (elapsed * (num_frames / total_duration));
                                frame_count_variable += frames_skipped;
                                frame_count_variable++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.w("TIME", "Current Frames " + TimelapseObject.frame_count_variable);

                            //Loops run back and forth: every odd pass counts the frames down again
                            int loop_index = (frame_count_variable - 1) / (num_frames - 1);
                            int frame_in_loop = loop_index % 2 != 0 && loop_index != 0
                                    ? num_frames - 1 - (frame_count_variable - 1) % (num_frames - 1)
                                    : (frame_count_variable - 1) % (num_frames - 1);
                            double highlight_frame = 1.0;
                            double current_frame = frame_in_loop + 1.0;
                            // In keep active mode the highlight follows the live frame until the
                            // pass containing frame_count_keep_active_on ends. It then stays on
                            // that pass's end frame: num_frames after an upward pass, 1.0 after a
                            // downward one. E.g. with 5 frames and a value of 3, that pass ends at
                            // count 5, so from count 6 on the highlight stays at 5.
                            if (keep_active) {
                                if (frame_count_keep_active_on < 2) {
                                    // A value of 1 would give a bound of 0 and freeze the
                                    // highlight from count 2; with 2, the first pass stays live.
                                    frame_count_keep_active_on = 2;
                                }
                                if (frame_count_variable - 1
                                        > Math.ceil((double) (frame_count_keep_active_on - 1) / (num_frames - 1)) * (num_frames - 1)) {
                                    int keep_active_loop = (int) ((double) (frame_count_keep_active_on - 1) / (num_frames - 1));
                                    if (keep_active_loop % 2 == 0 || keep_active_loop == 0) {
                                        highlight_frame = num_frames;
                                    }
                                } else {
                                    highlight_frame = current_frame;
                                }
                            } else {
                                highlight_frame = current_frame;
                            }

                            if (Timelapse.activity_active) {
                                try {
                                    if (TimelapseGraphFragment.isActive) {
                                        // The double reaches float through its string form; data
                                        // set 0 is highlighted without notifying listeners.
                                        TimelapseGraphFragment.chart.highlightValue(Float.valueOf(Double.toString(highlight_frame)).floatValue(), 0, false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Timelapse.updateScreen();
                                    }
                                });
                            }

                            //Timelapse finished
                            if (!keep_active && !looping_status
                                    && (frame_count_loop_mode_off == 0 && frame_count_variable >= num_frames
                                    || frame_count_loop_mode_off > 0
                                    && frame_count_variable - 1
                                    >= Math.ceil((double) (frame_count_loop_mode_off - 1) / (num_frames - 1)) * (num_frames - 1))) {
                                // Reached when neither keep active nor looping is on, and either
                                // loop mode was never switched off and the count reaches
                                // num_frames, or it was switched off and the count reaches the end
                                // of that pass; e.g. 5 frames with frame_count_loop_mode_off 6 end
                                // at count 9, back on frame 1.
                                timelapse_status = 0;
                                start_delay_minutes = 0;
                                frame_count_loop_mode_off = 0;
                                frame_count_keep_active_on = 0;
                                schedule_start = false;
                                // Shuts down the executor, so no further ticks are scheduled.
                                stopTimer();
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Timelapse.updateScreen();
                                    }
                                });
                                if (Timelapse.activity_active) {
                                    try {
                                        // Highlights the final frame count with data set index -1,
                                        // unlike the running ticks, which pass 0.
                                        TimelapseGraphFragment.chart.highlightValue(Float.valueOf(Double.toString(frame_count_variable)).floatValue(), -1, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Timelapse.updateScreen();
                                            // The controls page is refreshed only when it is the
                                            // visible item, index 1.
                                            if (Timelapse.viewpager.getCurrentItem() == 1) {
                                                TimelapseControlsFragment.updateScreen();
                                            }
                                        }
                                    });
                                } else if (ApplicationScreen.activity_active) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // When only the application screen is active, its
                                            // running icon is hidden instead.
                                            ApplicationScreen.timelapse_active_icon.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public static void stopTimer() {
        try {
            // If startTimer was never called, execService is null; the resulting exception is
            // caught and printed.
            execService.shutdownNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------
    // PRIVATE CLASSES USED FOR CALC
    //--------------------------------
    class Point {
        /**
         * Integer coordinates. Point is a non-static inner class, so creating one, such as a
         * bezieControlPoint value, needs an enclosing TimelapseObject.
         */
        public int x;
        public int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }


}
