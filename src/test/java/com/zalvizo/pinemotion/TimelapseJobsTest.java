/*
 * Drives the ordinary timelapse from the application tile with the scripted controller: keyframes,
 * timing limits and their saving, the exposure, interval and movement tests, a scheduled start,
 * pause, stepping, go to frame, stop, older firmware, calibration and the graphs. Each test calls
 * open or openWithKeyframes, which connect, open the screen and take keyframes from positions set
 * on the controller; controller.written then holds every frame sent, and writtenSince(n) gives
 * those sent after a snapshot. reset stops the timelapse timer and restores the static state of
 * TimelapseObject, Timelapse and the fragments before and after each test, because tests leave
 * runs, dialogs and values behind.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

/**
 * Timelapse (J26 to J31) from ApplicationScreen's tile, on the controller stand-in: keyframes,
 * timing, the test modes, the run to its end, go to frame and the graphs.
 */
@RunWith(AppTestRunner.class)
public class TimelapseJobsTest {

    private Controller controller;

    @Before
    @After
    public void reset() {
        // The timer is stopped first, so a run left over from the previous test cannot tick while
        // the state below is cleared.
        TimelapseObject.stopTimer();
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        Timelapse.activity_active = false;
        TimelapseObject.TLKeyFrames_LIST.clear();
        TimelapseObject.setCount(0);
        TimelapseObject.timelapse_status = 0;
        TimelapseObject.timelapse_test_mode_status = 0;
        TimelapseObject.slave_status = false;
        TimelapseObject.keep_active = false;
        TimelapseObject.looping_status = false;
        // These are the starting values the tests count on: 500 pictures, an interval of 20 (shown
        // as 2.0 s, in tenths of a second), no static time and 25 fps.
        TimelapseObject.num_frames = 500;
        TimelapseObject.t_interval = 20;
        TimelapseObject.t_static = 0;
        TimelapseObject.frame_count_variable = 0;
        TimelapseObject.fps = 25.0;
        TimelapseObject.chart_type = 1;
        TimelapseObject.schedule_start = false;
        TimelapseGraphFragment.fullscreenView = false;
        Timelapse.showKeyframesAdvanced = false;
        Timelapse.wait_for_finished_tl = false;
        Timelapse.wait_for_start_position_tl = false;
        Timelapse.wait_for_position_tl = false;
        Timelapse.request_positions_tl = false;
    }

    /** Connects, and opens Timelapse from ApplicationScreen's tile, as a user does. */
    private Timelapse open() throws Exception {
        // The home screen is reached by connecting before the controller is fetched; either order
        // returns the same instance.
        Homescreen home = AppFlow.connected();
        controller = Controller.get();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        return AppFlow.open(apps, R.id.box_timelapse, Timelapse.class);
    }

    /** Sets a keyframe from the controller's positions by a tap on its tile. */
    private void setKeyframe(Timelapse screen, int tile, int keyframe) throws InterruptedException {
        screen.findViewById(tile).performClick();
        // A keyframe counts as taken once its entry is set and the position progress dialog has
        // closed.
        AppFlow.runUntil(() -> TimelapseObject.TLKeyFrames_LIST.get(keyframe).is_set && !Timelapse.progress.isShowing());
    }

    /** Sets the digit pickers of the dialog on top, first to last. */
    private static void dial(int... digits) {
        // Digits fill the pickers from the first onward, and pickers past the given digits keep
        // their values; dial(0, 0, 0, 0, 1, 0) on the six pictures pickers gives 10.
        List<NumberPicker> pickers = AppFlow.inDialog(NumberPicker.class);
        for (int i = 0; i < digits.length; i++) {
            pickers.get(i).setValue(digits[i]);
        }
    }

    @Test
    public void aTimelapseRunsFromItsKeyframesToItsEnd() throws Exception {
        Timelapse screen = open();
        controller.motor(1, 1).position = 120;
        setKeyframe(screen, R.id.timelapse_keyframe_start, 0);
        controller.motor(1, 1).position = 300;
        setKeyframe(screen, R.id.timelapse_keyframe_end, 1);
        assertEquals(120.0, TimelapseObject.TLKeyFrames_LIST.get(0).positions.get("1.1"), 0);
        assertEquals(300.0, TimelapseObject.TLKeyFrames_LIST.get(1).positions.get("1.1"), 0);

        // Ten pictures.
        screen.findViewById(R.id.btn_pictures).performClick();
        dial(0, 0, 0, 0, 1, 0);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, TimelapseObject.TLKeyFrames_LIST.get(1).frame);

        // Start without a schedule: the settings go out and the motors go to the start.
        Timelapse.viewpager.setCurrentItem(1, false);
        // The snapshot limits the frame check below to what this start sent.
        int sent = controller.written.size();
        screen.findViewById(R.id.timelapse_start_pause).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> !Timelapse.wait_for_start_position_tl);
        assertFalse(TimelapseControlsFragment.progress.isShowing());
        assertEquals(2, TimelapseObject.timelapse_status);
        assertEquals(120.0, controller.motor(1, 1).position, 0);
        List<String> frames = AppFlow.writtenSince(sent);
        // The frames carry the 10 pictures, the current interval and a start command whose last
        // field is 0 here and 1 in the scheduled start.
        assertTrue(frames.toString(), frames.contains("<0,TSF,2,1,10>")
                && frames.contains("<0,TIN,1," + TimelapseObject.t_interval + ">")
                && frames.contains("<0,TST,4,2,0,0,0>"));

        // Play: the donut follows the frames on the phone's clock, the controller ends the run.
        screen.findViewById(R.id.timelapse_start_pause).performClick();
        assertEquals(3, TimelapseObject.timelapse_status);
        assertTrue(controller.written.contains("<0,TST,4,1,0,0,0>"));
        // The run is under way once the donut leaves 0%.
        AppFlow.runUntil(() -> !Timelapse.donut_progress.getContentDescription().equals("0%"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timelapse_progress_container).getVisibility());
        // Ten frames at t_interval tenths of a second each, in milliseconds, plus one second; with
        // an interval of 20 that is 10 × 20 × 100 + 1000 = 21000 ms.
        AppFlow.idle(10L * TimelapseObject.t_interval * 100 + 1000);
        assertEquals(0, TimelapseObject.timelapse_status);
        assertEquals(300.0, controller.motor(1, 1).position, 0);
        assertEquals(View.GONE, screen.findViewById(R.id.timelapse_progress_container).getVisibility());
        assertEquals(0, screen.getSharedPreferences("HomescreenData", Context.MODE_PRIVATE).getInt("timelapse_status", -1));
    }

    @Test
    public void nothingStartsOrChangesBeforeTwoKeyframesAreSet() throws Exception {
        Timelapse screen = open();
        // The snapshot lets the final loop check that none of the refused actions sent a start,
        // reverse or interval-test frame.
        int sent = controller.written.size();

        screen.findViewById(R.id.timelapse_keyframe_reverse).performClick();
        assertEquals(AppFlow.text(R.string.keyframe_set_first_2), AppFlow.toast());
        screen.findViewById(R.id.timelapse_keyframe_add).performClick();
        assertEquals(AppFlow.text(R.string.keyframe_set_first_2), AppFlow.toast());
        screen.findViewById(R.id.timelapse_keyframe_advanced).performClick();
        assertEquals(AppFlow.text(R.string.keyframe_set_keyframe_first), AppFlow.toast());

        screen.findViewById(R.id.btn_testmodes).performClick();
        AppFlow.idle(100);
        // dialogView is the test modes dialog, kept in a static field by the fragment.
        TimelapseIntervalFragment.dialogView.findViewById(R.id.intervalTest).performClick();
        assertEquals(AppFlow.text(R.string.keyframe_set_least_2), AppFlow.toast());
        TimelapseIntervalFragment.dialogView.findViewById(R.id.movementTest).performClick();
        assertEquals(AppFlow.text(R.string.keyframe_set_least_2), AppFlow.toast());
        // Both refused tests leave the test mode status at 0.
        assertEquals(0, TimelapseObject.timelapse_test_mode_status);

        Timelapse.viewpager.setCurrentItem(1, false);
        screen.findViewById(R.id.timelapse_start_pause).performClick();
        assertEquals(AppFlow.text(R.string.keyframe_set_least_2), AppFlow.toast());
        assertEquals(0, TimelapseObject.timelapse_status);
        for (String frame : AppFlow.writtenSince(sent)) {
            assertFalse(frame, frame.startsWith("<0,TST") || frame.startsWith("<0,TRK") || frame.startsWith("<0,TIT"));
        }
    }

    @Test
    public void keyframesAreAddedReversedDeletedAndRestored() throws Exception {
        Timelapse screen = open();
        controller.motor(1, 1).position = 100;
        setKeyframe(screen, R.id.timelapse_keyframe_start, 0);
        controller.motor(1, 1).position = 200;
        setKeyframe(screen, R.id.timelapse_keyframe_end, 1);

        // A third keyframe must lie after the last picture.
        controller.motor(1, 1).position = 400;
        screen.findViewById(R.id.timelapse_keyframe_add).performClick();
        // dial(0, 0, 0, 1, 0, 0) is 100 pictures, fewer than the 500 already covered, so the toast
        // refuses it and the dialog stays open for the next dial.
        dial(0, 0, 0, 1, 0, 0);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.keyframe_pictures_larger_previous), AppFlow.toast());
        // 800 lies past the last picture and is accepted, and num_frames grows to the new
        // keyframe's frame.
        dial(0, 0, 0, 8, 0, 0);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> TimelapseObject.TLKeyFrames_LIST.size() == 3 && TimelapseObject.TLKeyFrames_LIST.get(2).is_set);
        assertEquals(800, TimelapseObject.num_frames);
        assertEquals(400.0, TimelapseObject.TLKeyFrames_LIST.get(2).positions.get("1.1"), 0);
        // Saved with its motors static, as the first two, and drawn on the graph page.
        assertEquals(3, screen.getSharedPreferences("TLData", Context.MODE_PRIVATE).getInt("tl_num_keyframes", 0));
        assertEquals(1, screen.getSharedPreferences("TLData", Context.MODE_PRIVATE).getInt("1068ZP001_2_tl_static_3", 0));
        Timelapse.viewpager.setCurrentItem(2, false);
        // mData is private to the chart, so ReflectionHelpers reads it; the last point of the
        // first line must be within 5 of 400.
        ILineDataSet line = ((LineData) ReflectionHelpers.getField(TimelapseGraphFragment.chart, "mData")).getDataSetByIndex(0);
        assertEquals(400f, line.getEntryForIndex(line.getEntryCount() - 1).getY(), 5f);
        // The keyframe tiles are on page 0.
        Timelapse.viewpager.setCurrentItem(0, false);

        // Reversed on the phone and on the controller.
        screen.findViewById(R.id.timelapse_keyframe_reverse).performClick();
        assertEquals(AppFlow.text(R.string.keyframe_reversed), AppFlow.toast());
        // After the reverse, the first keyframe holds the former last position (400) and the last
        // one holds the former first (100).
        assertEquals(400.0, TimelapseObject.TLKeyFrames_LIST.get(0).positions.get("1.1"), 0);
        assertEquals(100.0, TimelapseObject.TLKeyFrames_LIST.get(2).positions.get("1.1"), 0);
        assertTrue(controller.written.contains("<0,TRK,1,3>"));

        // A long press moves the motors to the keyframe the controller holds.
        screen.findViewById(R.id.timelapse_keyframe_start).performLongClick();
        AppFlow.runUntil(() -> !Timelapse.wait_for_position_tl);
        assertEquals(400.0, controller.motor(1, 1).position, 0);

        // Edit mode: a tap on the start tile deletes keyframe 1 after a confirmation.
        screen.findViewById(R.id.timelapse_keyframe_advanced).performClick();
        assertTrue(controller.written.contains("<0,TNP,1,3>"));
        screen.findViewById(R.id.timelapse_keyframe_start).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.written.contains("<0,TDK,1,0>"));
        assertEquals(2, TimelapseObject.TLKeyFrames_LIST.size());
        // The deleted first keyframe is gone, and the former second (200) is now first.
        assertEquals(200.0, TimelapseObject.TLKeyFrames_LIST.get(0).positions.get("1.1"), 0);
        screen.findViewById(R.id.timelapse_keyframe_advanced).performClick();

        // Opened again from the tile, the stored keyframes are offered and sent back on "Load".
        ApplicationScreen apps = AppFlow.open(Homescreen.context, R.id.home_box_applications, ApplicationScreen.class);
        screen = AppFlow.open(apps, R.id.box_timelapse, Timelapse.class);
        assertEquals(AppFlow.text(R.string.keyframe_load_previous), shadowTitle());
        int sent = controller.written.size();
        // The negative button is the dialog's load choice, and it sends the two stored keyframes
        // back as TUP frames.
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppFlow.writtenSince(sent).toString(), AppFlow.writtenSince(sent).contains("<1,TUP,3,1,0,200>")
                && AppFlow.writtenSince(sent).contains("<1,TUP,3,1,1,100>"));

        // Delete all leaves the two unset starting keyframes, and a new start keyframe can be set.
        screen.findViewById(R.id.delete_keyframes).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, TimelapseObject.TLKeyFrames_LIST.size());
        assertFalse(TimelapseObject.TLKeyFrames_LIST.get(0).is_set || TimelapseObject.TLKeyFrames_LIST.get(1).is_set);
        // A position of 50 after delete-all shows the start keyframe is taken from scratch.
        controller.motor(1, 1).position = 50;
        setKeyframe(screen, R.id.timelapse_keyframe_start, 0);
        assertEquals(50.0, TimelapseObject.TLKeyFrames_LIST.get(0).positions.get("1.1"), 0);
    }

    private static String shadowTitle() {
        // The title of the dialog on top.
        return shadowOf(AppFlow.dialog()).getTitle().toString();
    }

    /** Opens Timelapse with keyframe 1 at 100 and keyframe 2 at 200 on motor 1.1. */
    private Timelapse openWithKeyframes() throws Exception {
        Timelapse screen = open();
        controller.motor(1, 1).position = 100;
        setKeyframe(screen, R.id.timelapse_keyframe_start, 0);
        controller.motor(1, 1).position = 200;
        setKeyframe(screen, R.id.timelapse_keyframe_end, 1);
        return screen;
    }

    private static void edit(View dialog, int id, String value) {
        EditText field = (EditText) dialog.findViewById(id);
        field.setText(value);
        // setText alone does not run the field's editor action; onEditorAction with
        // IME_ACTION_DONE does, as the keyboard's Done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void timingIsKeptInItsLimitsAndSaved() throws Exception {
        Timelapse screen = openWithKeyframes();

        // An interval shorter than the exposure and the move is raised to the minimum.
        screen.findViewById(R.id.btn_interval).performClick();
        View times = TimelapseIntervalFragment.dialogView;
        // A static time of 1.5 s is kept in tenths, so 15, which is the value later read back from
        // the TLData preferences.
        edit(times, R.id.txt_static, "1.5");
        // 0.1 s is below the minimum and is raised to t_min_interval, the sum of focus, shutter,
        // delay and motor times plus 15, the same 15 as the static time entered above.
        edit(times, R.id.txt_intervaltime, "0.1");
        assertEquals(TimelapseObject.t_min_interval, TimelapseObject.t_interval);
        assertEquals(TimelapseObject.t_focus + TimelapseObject.t_shutter + TimelapseObject.t_delay
                + TimelapseObject.t_motor + 15, TimelapseObject.t_interval);
        // Text that is not a number draws a toast and leaves the interval as it was.
        edit(times, R.id.txt_intervaltime, "abc");
        assertEquals(AppFlow.text(R.string.enter_a_number), AppFlow.toast());
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        int interval = TimelapseObject.t_interval;
        // The field shows the interval in tenths divided by ten, with one decimal and an "s": 35
        // is shown as "3.5s".
        assertEquals(String.format("%.1f", interval / 10.0) + "s", ((TextView) screen.findViewById(R.id.txt_interval)).getText().toString());

        // Frames per second and pictures; fewer than two pictures are refused.
        screen.findViewById(R.id.btn_fps).performClick();
        dial(3, 0, 0, 0);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("30.00", ((TextView) screen.findViewById(R.id.txt_fps)).getText().toString());
        // The length is pictures divided by fps: 500 / 30 ≈ 16.67.
        assertEquals(500 / 30.0, TimelapseObject.t_length, 1e-9);
        screen.findViewById(R.id.btn_pictures).performClick();
        // One picture is refused, and num_frames keeps its 500.
        dial(0, 0, 0, 0, 0, 1);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.keyframe_pictures_greater_zero), AppFlow.toast());
        assertEquals(500, TimelapseObject.num_frames);

        // Slave mode: the controller's own interval, and no tests of the camera.
        screen.findViewById(R.id.btn_interval).performClick();
        // The neutral button turns on slave mode, and the positive button closes the dialog.
        AppFlow.press(AlertDialog.BUTTON_NEUTRAL);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.slave_text), ((TextView) screen.findViewById(R.id.txt_interval)).getText().toString());
        screen.findViewById(R.id.btn_testmodes).performClick();
        AppFlow.idle(100);
        // In slave mode the exposure test is refused with the not_in_slave toast.
        TimelapseIntervalFragment.dialogView.findViewById(R.id.exposureTest).performClick();
        assertEquals(AppFlow.text(R.string.not_in_slave), AppFlow.toast());

        // Saved, and read back when the app starts again.
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(15, app.getSharedPreferences("TLData", Context.MODE_PRIVATE).getInt("tl_static", -1));
        // The values are reset in memory only, so those asserted after reopening can come only
        // from the saved preferences.
        TimelapseObject.TLKeyFrames_LIST.clear();
        TimelapseObject.setCount(0);
        TimelapseObject.t_static = 0;
        TimelapseObject.t_interval = 20;
        TimelapseObject.slave_status = false;
        AppFlow.open(Homescreen.context, R.id.home_box_applications, ApplicationScreen.class)
                .findViewById(R.id.box_timelapse).performClick();
        // The intent the tile started is turned into a running Timelapse, whose start-up reads the
        // saved timing.
        AppFlow.start(AppFlow.nextStarted(ApplicationScreen.context), Timelapse.class);
        assertEquals(15, TimelapseObject.t_static);
        assertEquals(interval, TimelapseObject.t_interval);
        assertTrue(TimelapseObject.slave_status);
    }

    @Test
    public void exposureIntervalAndMovementTestsRunOnTheController() throws Exception {
        Timelapse screen = openWithKeyframes();
        // Moving motor 1.1 to 0 first makes the movement test's arrival at the start keyframe
        // (100) observable.
        controller.motor(1, 1).position = 0;
        screen.findViewById(R.id.btn_testmodes).performClick();
        View tests = TimelapseIntervalFragment.dialogView;
        // The test modes dialog shows a progress dialog first, and the buttons are pressed only
        // after it closes.
        AppFlow.runUntil(() -> !TimelapseIntervalFragment.progress.isShowing());

        tests.findViewById(R.id.exposureTest).performClick();
        // The exposure test sets the status to 1 and sends TET; the interval test sets 2 and sends
        // TIT; the movement test sets 3.
        assertEquals(1, TimelapseObject.timelapse_test_mode_status);
        assertTrue(controller.written.contains("<0,TET,0>"));
        AppFlow.runUntil(() -> TimelapseObject.timelapse_test_mode_status == 0);

        tests.findViewById(R.id.intervalTest).performClick();
        assertEquals(2, TimelapseObject.timelapse_test_mode_status);
        assertTrue(controller.written.contains("<0,TIT,1,5>"));
        AppFlow.runUntil(() -> TimelapseObject.timelapse_test_mode_status == 0);

        // The movement test brings the motors to the start and waits there.
        tests.findViewById(R.id.movementTest).performClick();
        assertEquals(3, TimelapseObject.timelapse_test_mode_status);
        assertTrue(controller.written.contains("<0,TST,2,2,0>"));
        AppFlow.runUntil(() -> !Timelapse.wait_for_start_position_tl);
        assertFalse(TimelapseIntervalFragment.progress.isShowing());
        assertEquals(100.0, controller.motor(1, 1).position, 0);
        int from = controller.written.size();
        // A second press on the movement test ends it: the status returns to 0 and the timelapse
        // stop frame is sent.
        tests.findViewById(R.id.movementTest).performClick();
        assertEquals(0, TimelapseObject.timelapse_test_mode_status);
        // The timelapse's own stop, and the settings open again.
        assertTrue(AppFlow.writtenSince(from).contains("<0,TST,2,0,0>"));
        // button2 is the dialog's negative button, found through the root view of the tests
        // layout.
        tests.getRootView().findViewById(android.R.id.button2).performClick();
        assertEquals(View.GONE, Timelapse.progress_container.getVisibility());
        screen.findViewById(R.id.btn_interval).performClick();
        assertEquals(AppFlow.text(R.string.interval_times_s), shadowOf(AppFlow.dialog()).getTitle().toString());
    }

    private static NumberPicker picker(View parent, int index) {
        // The NumberPicker at the given position, in layout order under parent.
        return AppFlow.viewsOf(parent, NumberPicker.class).get(index);
    }

    @Test
    public void aScheduledStartIsSentWithItsDelay() throws Exception {
        Timelapse screen = openWithKeyframes();
        Timelapse.viewpager.setCurrentItem(1, false);
        screen.findViewById(R.id.timelapse_start_pause).performClick();
        // dialogView holds the schedule dialog's view, and it is read again after each refusal
        // because the dialog reopens.
        View schedule = TimelapseControlsFragment.dialogView;
        ((Switch) schedule.findViewById(R.id.switch_schedule)).setChecked(true);

        // A start time in the past, or more than 15 hours ahead, is refused and the dialog reopens.
        ((RadioButton) schedule.findViewById(R.id.schedule_radio_time)).setChecked(true);
        View time = schedule.findViewById(R.id.schedule_time_picker);
        picker(time, 1).setValue(0);
        picker(time, 2).setValue(0);
        // Pickers 1 and 2 set to 0 give a time in the past, refused with the time_in_future toast.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.time_in_future), AppFlow.toast());
        // Picker 0 set to 6 gives a start more than 15 hours ahead, refused with the time_too_much
        // toast.
        picker(TimelapseControlsFragment.dialogView.findViewById(R.id.schedule_time_picker), 0).setValue(6);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.time_too_much), AppFlow.toast());
        assertEquals(0, TimelapseObject.timelapse_status);

        // In 1 h 30 min.
        schedule = TimelapseControlsFragment.dialogView;
        ((RadioButton) schedule.findViewById(R.id.schedule_radio_delay)).setChecked(true);
        ((NumberPicker) schedule.findViewById(R.id.schedule_picker_hours)).setValue(1);
        ((NumberPicker) schedule.findViewById(R.id.schedule_picker_minutes)).setValue(30);
        // A delay of 1 h 30 min goes out as 1 × 60 + 30 = 90 minutes in the TDT frame.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.written.contains("<0,TDT,1,90>"));
        AppFlow.runUntil(() -> !Timelapse.wait_for_start_position_tl);
        // The start frame's last field is 1 for a scheduled start, against 0 for an immediate one.
        assertTrue(controller.written.contains("<0,TST,4,2,0,0,1>"));
        String shown = ((TextView) screen.findViewById(R.id.timelapse_progress_text)).getText().toString();
        assertTrue(shown, shown.startsWith(AppFlow.text(R.string.schedule_start_active)));
        // It waits for its start, counting down from the start press.
        assertEquals(1, TimelapseObject.timelapse_status);
        assertTrue(shown, shown.contains(AppFlow.text(R.string.schedule_start_in) + " 89 " + AppFlow.text(R.string.minutes)));

        // At that time the run begins, on the phone (whose wall clock the app reads: its times are
        // moved on by 90 minutes) and on the controller, and it ends.
        TimelapseObject.millis_start -= 90 * 60;
        TimelapseObject.millis_end -= 90 * 60;
        AppFlow.waitInRealTimeUntil(() -> TimelapseObject.timelapse_status == 3);
        // 90 minutes plus the whole run plus a minute of margin, in ms: with 500 pictures at an
        // interval of 20 that is 5,400,000 + 1,000,000 + 60,000 = 6,460,000.
        AppFlow.idle(90 * 60 * 1000 + TimelapseObject.num_frames * TimelapseObject.t_interval * 100L + 60000);
        assertEquals(0, TimelapseObject.timelapse_status);
    }

    @Test
    public void aRunIsPausedSteppedMovedToAFrameAndStopped() throws Exception {
        Timelapse screen = openWithKeyframes();
        Timelapse.viewpager.setCurrentItem(1, false);
        screen.findViewById(R.id.timelapse_start_pause).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> !Timelapse.wait_for_start_position_tl);

        // The play press sends the play frame and turns the pager to page 2.
        screen.findViewById(R.id.timelapse_start_pause).performClick();
        assertTrue(controller.written.contains("<0,TST,4,1,0,0,0>"));
        assertEquals(2, Timelapse.viewpager.getCurrentItem());
        Timelapse.viewpager.setCurrentItem(0, false);
        // Timing cannot be changed while recording.
        screen.findViewById(R.id.btn_interval).performClick();
        assertEquals(AppFlow.text(R.string.not_while_recording), AppFlow.toast());
        Timelapse.viewpager.setCurrentItem(1, false);

        // Pause, then a frame forward and back.
        screen.findViewById(R.id.timelapse_start_pause).performClick();
        // The pause sets status 2, and the next and previous buttons then step
        // frame_count_variable by one each way.
        assertEquals(2, TimelapseObject.timelapse_status);
        assertTrue(controller.written.contains("<0,TST,4,3,0,0,0>"));
        int frame = TimelapseObject.frame_count_variable;
        screen.findViewById(R.id.timelapse_next).performClick();
        assertEquals(frame + 1, TimelapseObject.frame_count_variable);
        screen.findViewById(R.id.timelapse_previous).performClick();
        assertEquals(frame, TimelapseObject.frame_count_variable);
        assertTrue(controller.written.contains("<0,TST,2,4,0>") && controller.written.contains("<0,TST,2,5,0>"));

        // Keep-active and loop exclude each other.
        screen.findViewById(R.id.timelapse_keep_active).performClick();
        // Keep-active is switched on, then loop; turning on loop switches keep-active off, and the
        // loop frame is the last one written.
        assertTrue(TimelapseObject.keep_active);
        assertTrue(controller.written.contains("<0,TKA,1,1>"));
        screen.findViewById(R.id.timelapse_loop).performClick();
        assertTrue(TimelapseObject.looping_status);
        assertFalse(TimelapseObject.keep_active);
        assertEquals("<0,TLO,1,1>", AppFlow.lastWritten());

        // Go to a frame; one past the end is refused; the move can be stopped.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timelapse_gotoframe).getVisibility());
        screen.findViewById(R.id.timelapse_gotoframe).performClick();
        NumberPicker first = picker(AppFlow.dialog().getWindow().getDecorView(), 0);
        // The go-to-frame buttons are found by layout position: the second child of the first
        // picker's grandparent holds them, with child 1 to go and child 0 to stop.
        ViewGroup controls = (ViewGroup) ((ViewGroup) first.getParent().getParent()).getChildAt(1);
        // 600 lies past the 500 pictures, so it is refused with the frame_not_exists toast.
        dial(0, 0, 0, 6, 0, 0);
        controls.getChildAt(1).performClick();
        assertEquals(AppFlow.text(R.string.keyframe_frame_not_exists), AppFlow.toast());
        // dial(0, 0, 0, 0, 1, 2) is frame 12, which is sent as TGF and becomes the current frame.
        dial(0, 0, 0, 0, 1, 2);
        controls.getChildAt(1).performClick();
        assertTrue(controller.written.contains("<0,TGF,1,12>"));
        assertEquals(12, TimelapseObject.frame_count_variable);
        controls.getChildAt(0).performClick();
        assertTrue(controller.written.contains("<0,MEC,2,0,300>"));
        // The first negative press after the stop draws the need_to_move toast, and the second one
        // dismisses the dialog.
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(AppFlow.text(R.string.keyframe_need_to_move), AppFlow.toast());
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);

        // Stop, after a confirmation.
        screen.findViewById(R.id.timelapse_stop).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        // The stop frame is the last one written, and the status saved for the home screen is back
        // to 0.
        assertEquals("<0,TST,4,0,0,0,0>", AppFlow.lastWritten());
        assertEquals(0, TimelapseObject.timelapse_status);
        assertEquals(0, screen.getSharedPreferences("HomescreenData", Context.MODE_PRIVATE).getInt("timelapse_status", -1));
    }

    @Test
    public void olderFirmwareStartsAtOnceAndCannotLoop() throws Exception {
        // The firmware is changed before opening, so the screen reads it for the loop check and
        // for the start.
        Controller.get().box(1).firmware = "30";
        Timelapse screen = openWithKeyframes();
        screen.findViewById(R.id.timelapse_loop).performClick();
        assertEquals(AppFlow.text(R.string.needs_firmware_3_1), AppFlow.toast());
        assertFalse(TimelapseObject.looping_status);

        Timelapse.viewpager.setCurrentItem(1, false);
        screen.findViewById(R.id.timelapse_start_pause).performClick();
        // The start shows the progress dialog at once, with no schedule dialog to confirm, and the
        // start frame differs from the one a current firmware gets.
        assertTrue(TimelapseControlsFragment.progress.isShowing());
        AppFlow.runUntil(() -> !Timelapse.wait_for_start_position_tl);
        assertTrue(controller.written.contains("<0,TST,2,2,0>"));
        assertEquals(2, TimelapseObject.timelapse_status);
    }

    @Test
    public void aMotorStillCalibratingIsReportedAndConfirmed() throws Exception {
        Homescreen home = AppFlow.connected();
        controller = Controller.get();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        // The calibration flags are set after connecting but before opening the timelapse, so
        // opening finds motor "2" still calibrating and asks about it by name.
        MotorObject.MOTORS_MAP.get("2").calibration_status = 1;
        MotorObject.MOTORS_MAP.get("2").calibration_position = 250;
        AppFlow.open(apps, R.id.box_timelapse, Timelapse.class);
        String message = shadowOf(AppFlow.dialog()).getMessage().toString();
        assertTrue(message, message.contains(MotorObject.MOTORS_MAP.get("2").getName()));
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        // Confirming clears the flag and moves the controller's motor 1.2 to the stored 250.
        assertEquals(0, MotorObject.MOTORS_MAP.get("2").calibration_status);
        assertEquals(250.0, controller.motor(1, 2).position, 0);
    }

    @Test
    public void theGraphsShowTheMoveAndOpenFullScreen() throws Exception {
        Timelapse screen = openWithKeyframes();
        Timelapse.viewpager.setCurrentItem(2, false);
        assertEquals(View.VISIBLE, TimelapseGraphFragment.radioGroup.getVisibility());
        LineData data = ReflectionHelpers.getField(TimelapseGraphFragment.chart, "mData");
        ILineDataSet line = data.getDataSetByIndex(0);
        // The position curve runs from keyframe 1 (100) to keyframe 2 (200).
        assertEquals(100f, line.getEntryForIndex(0).getY(), 0.5f);
        assertEquals(200f, line.getEntryForIndex(line.getEntryCount() - 1).getY(), 0.5f);

        TimelapseGraphFragment.radioGroup.check(R.id.velocity);
        // Checking the velocity button sets chart_type 2, and the curve then starts at a velocity
        // of 0.
        assertEquals(2, TimelapseObject.chart_type);
        data = ReflectionHelpers.getField(TimelapseGraphFragment.chart, "mData");
        assertEquals(0f, data.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.5f);

        // Full screen shows the position curve, already checked, at once.
        TimelapseGraphFragment.radioGroup.check(R.id.position);
        screen.findViewById(R.id.graph_timelapse_fullscreen_button).performClick();
        TimelapseGraphLandscape full = AppFlow.start(AppFlow.nextStarted(screen), TimelapseGraphLandscape.class);
        assertTrue(full.findViewById(R.id.graph_timelapse).isShown());
        data = ReflectionHelpers.getField(full.findViewById(R.id.graph_timelapse), "mData");
        assertEquals(200f, data.getDataSetByIndex(0).getEntryForIndex(data.getDataSetByIndex(0).getEntryCount() - 1).getY(), 0.5f);
        full.onBackPressed();
        // Back from the landscape chart clears the full-screen flag.
        assertFalse(TimelapseGraphFragment.fullscreenView);
    }

    @Test
    public void anSCurveGraphHasNoJumpAndEndsAtTheEndKeyframe() throws Exception {
        Timelapse screen = openWithKeyframes();
        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        // Confirms that motor "1" is the one keyed "1.1" in the keyframe positions.
        assertEquals("1.1", motor.getBoxNumber() + "." + motor.getMotorNumber());
        // Ease type 1 with ease-in 20 and ease-out 40 gives an S-curve; invalidateGraph rebuilds
        // the chart with these values.
        motor.setEase(1);
        motor.setTimelapseEaseIn(20);
        motor.setTimelapseEaseOut(40);
        Timelapse.viewpager.setCurrentItem(2, false);
        TimelapseGraphFragment.invalidateGraph();
        ILineDataSet line = ((LineData) ReflectionHelpers.getField(TimelapseGraphFragment.chart, "mData")).getDataSetByIndex(0);
        // Each point may differ from the one before by at most 5, which rules out a jump anywhere
        // along the curve.
        for (int i = 1; i < line.getEntryCount(); i++) {
            assertEquals("at " + i, line.getEntryForIndex(i - 1).getY(), line.getEntryForIndex(i).getY(), 5f);
        }
        assertEquals(200f, line.getEntryForIndex(line.getEntryCount() - 1).getY(), 0.5f);
    }

    @Test
    public void fpsWithHundredthsIsKeptWhenSetAgain() throws Exception {
        // Same check as in the 360 test; here reset puts fps back to 25.0, so no restore is needed
        // at the end.
        Timelapse screen = open();
        screen.findViewById(R.id.btn_fps).performClick();
        // dial(2, 3, 9, 8) fills the four fps pickers, which the screen shows as 23.98.
        dial(2, 3, 9, 8);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.btn_fps).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("23.98", ((TextView) screen.findViewById(R.id.txt_fps)).getText().toString());
    }
}
