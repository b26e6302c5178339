/*
 * Exercises the macro screen from the applications screen. A motor dialog first asks for the
 * stacking motor, then start and end keyframes are recorded from motor 1.1's position on the
 * Controller. The step and picture count are kept consistent with the distance between the two
 * keyframes. Settings live in static fields of MacroObject, which reset restores to 500 pictures,
 * a 0.1 step and an interval of 20 before each test. Step input is typed as digits read in
 * thousandths, so 330 gives 0.33.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Spinner;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Macro (J37): focus stacking with the stacking motor, start and end, step, pictures and the run.
 */
@RunWith(AppTestRunner.class)
public class MacroJobsTest {

    /**
     * Taken from Controller.get() in open; the helpers set motor 1.1's position through it before
     * each keyframe tap.
     */
    private Controller controller;

    @Before
    public void reset() {
        MacroObject.MacroKeyFrames_LIST.clear();
        MacroObject.setCount(0);
        MacroObject.macro_status = 0;
        MacroObject.num_frames = 500;
        MacroObject.step = 0.1;
        MacroObject.t_interval = 20;
        MacroObject.dontShowMotorSelect = false;
        MacroObject.motor_icon_tapped = false;
        MacroObject.slave_status = false;
    }

    /** Opens Macro from its tile, with motor 1 as the stacking motor. */
    private Macro open() throws Exception {
        Homescreen home = AppFlow.connected();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Macro macro = AppFlow.open(apps, R.id.box_macro, Macro.class);
        controller = Controller.get();
        return macro;
    }

    /**
     * Records start and then end with motor 1.1 at the given positions; their difference is the
     * range that the step and picture count divide.
     */
    private void setKeyframes(Macro macro, double start, double end) throws InterruptedException {
        controller.motor(1, 1).position = start;
        tapKeyframe(macro, R.id.macro_keyframe_start, 0);
        controller.motor(1, 1).position = end;
        tapKeyframe(macro, R.id.macro_keyframe_end, 1);
    }

    /** Taps a keyframe button, confirms overwriting a set one, and waits for its positions. */
    private void tapKeyframe(Macro macro, int button, int index) throws InterruptedException {
        // Read before the tap, because only an already set keyframe shows the overwrite
        // confirmation that the positive press answers.
        boolean overwrite = MacroObject.MacroKeyFrames_LIST.get(index).is_set;
        // Zeroed before each tap rather than left over from the previous keyframe.
        Macro.position_ready_count_macro = 0;
        macro.findViewById(button).performClick();
        if (overwrite) {
            AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        }
        // Waits until the position request has finished and this keyframe is marked set.
        AppFlow.runUntil(() -> !Macro.request_positions_macro && MacroObject.MacroKeyFrames_LIST.get(index).is_set);
    }

    @Test
    public void aFocusStackRunsItsPicturesBetweenStartAndEnd() throws Exception {
        Macro macro = open();
        // The stacking motor is asked for first: motor 1 as offered.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        // Only motor 1 is the stacking motor; motor 2 stays unused.
        assertEquals(1, MotorObject.MOTORS_MAP.get("1").getUseMacro());
        assertEquals(0, MotorObject.MOTORS_MAP.get("2").getUseMacro());

        setKeyframes(macro, 100, 1100);
        // 500 pictures over 1000 give a step of 2; 100 pictures one of 10.
        assertEquals(2.0, MacroObject.step, 1e-9);
        macro.findViewById(R.id.btn_pictures).performClick();
        AppFlow.typeDigits(100);
        assertEquals(100, MacroObject.num_frames);
        assertEquals(10.0, MacroObject.step, 1e-9);

        // Switches to the controls page without the scroll animation, so its start button is used
        // at once.
        Macro.viewpager.setCurrentItem(1, false);
        macro.findViewById(R.id.timelapse_start_pause).performClick();
        // A progress dialog stays open while the motor drives to the start keyframe, and it closes
        // once the motor is there at 100.
        assertTrue(MacroControlsFragment.progress.isShowing());
        AppFlow.runUntil(() -> !Macro.wait_for_start_position_macro);
        assertFalse(MacroControlsFragment.progress.isShowing());
        assertEquals(100.0, controller.motor(1, 1).position, 0);
        assertTrue(controller.written.contains("<0,TSF,2,1,100>"));
        assertTrue(controller.written.contains("<1,TMF,2,1,1>"));

        macro.findViewById(R.id.timelapse_start_pause).performClick();
        // Play sets status 3 and pause sets 2, each with its own TST message.
        assertEquals(3, MacroObject.macro_status);
        assertTrue(controller.written.contains("<0,TST,3,7,0,1>"));
        // Pause and play again, then the 100 pictures at the interval.
        macro.findViewById(R.id.timelapse_start_pause).performClick();
        assertEquals(2, MacroObject.macro_status);
        assertTrue(controller.written.contains("<0,TST,3,8,0,1>"));
        macro.findViewById(R.id.timelapse_start_pause).performClick();
        // With t_interval 20 this idles 100 * 20 * 100 + 1000 = 201000, enough for the 100
        // pictures. The run ends at the end keyframe, 1100.
        AppFlow.idle(100L * MacroObject.t_interval * 100 + 1000);
        assertEquals(0, MacroObject.macro_status);
        assertEquals(1100.0, controller.motor(1, 1).position, 0);
    }

    @Test
    public void aStackingMotorIsNeeded() throws Exception {
        Macro macro = open();
        // Kept to show that the refusal opens a new motor dialog rather than leaving the first one
        // up.
        Dialog first = AppFlow.dialog();
        Spinner motors = AppFlow.inDialog(Spinner.class).get(0);
        // Picking the last entry leaves no stacking motor, which is refused with the stacking
        // motor toast.
        motors.setSelection(motors.getCount() - 1);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(macro.getString(R.string.stacking_motor_needed), ShadowToast.getTextOfLatestToast());
        assertNotSame(first, AppFlow.dialog());
        assertTrue(AppFlow.dialog().isShowing());
        for (MotorObject.Motor motor : MotorObject.MOTORS_MAP.values()) {
            assertEquals(0, motor.getUseMacro());
        }
        // Back leaves the screen.
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        // The negative button of the repeated dialog closes the screen.
        assertTrue(macro.isFinishing());
    }

    @Test
    public void stepAndPicturesFollowTheRangeAndRefuseZero() throws Exception {
        Macro macro = open();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        // Start equal to end: no range, so the step and pictures stay as they were.
        setKeyframes(macro, 500, 500);
        assertEquals(0.1, MacroObject.step, 1e-9);
        assertEquals(500, MacroObject.num_frames);

        setKeyframes(macro, 0, 10);
        // A range of 10 over 500 pictures gives 10 / 500 = 0.02.
        assertEquals(10.0 / 500, MacroObject.step, 1e-9);
        // A step of 3 over 10 is adjusted to 3 pictures of 3.333.
        macro.findViewById(R.id.btn_step).performClick();
        // 3000 is read as 3.000. That step does not divide 10 evenly, so the code keeps 3 pictures
        // of 3.333 and shows an info dialog.
        AppFlow.typeDigits(3000);
        assertEquals(3, MacroObject.num_frames);
        assertEquals(3.333, MacroObject.step, 1e-9);
        assertEquals(macro.getString(R.string.info), org.robolectric.Shadows.shadowOf(AppFlow.dialog()).getTitle().toString());
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);

        // A step of 0 and fewer than 2 pictures are refused and asked for again.
        macro.findViewById(R.id.btn_step).performClick();
        AppFlow.typeDigits(0);
        // The zero step is refused with a toast; the step dialog stays open and the old step is
        // kept.
        assertEquals(macro.getString(R.string.step_greater_zero), ShadowToast.getTextOfLatestToast());
        assertEquals(3.333, MacroObject.step, 1e-9);
        assertTrue(AppFlow.dialog().isShowing());
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        macro.findViewById(R.id.btn_pictures).performClick();
        // One picture is refused as well; the dialog stays open and the count stays 3.
        AppFlow.typeDigits(1);
        assertEquals(macro.getString(R.string.keyframe_pictures_greater_zero), ShadowToast.getTextOfLatestToast());
        assertEquals(3, MacroObject.num_frames);
        assertTrue(AppFlow.dialog().isShowing());
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);

        // A step over the range gives two pictures of the whole range.
        macro.findViewById(R.id.btn_step).performClick();
        // 20 is more than the range of 10, so 2 pictures of 10 / 2 = 5 are kept.
        AppFlow.typeDigits(20000);
        assertEquals(2, MacroObject.num_frames);
        assertEquals(5.0, MacroObject.step, 1e-9);
    }

    @Test
    public void aTypedOrReopenedStepKeepsItsDigits() throws Exception {
        Macro macro = open();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        macro.findViewById(R.id.btn_step).performClick();
        AppFlow.typeDigits(330);
        assertEquals(0.33, MacroObject.step, 1e-9);
        // The step is shown with three decimals and mm.
        assertEquals("0.330 mm", MacroSettingsFragment.text_step.getText().toString());
        macro.findViewById(R.id.btn_step).performClick();
        AppFlow.typeDigits(570);
        // Reopened, the dialog still holds 570, so confirming it sets 0.57.
        macro.findViewById(R.id.btn_step).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0.57, MacroObject.step, 1e-9);
    }
}
