package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Freerun (J24, J25): jog a motor with the slider, hold and nudge, move it to a typed position, the
 * joystick and the slide bars.
 */
@RunWith(AppTestRunner.class)
public class FreerunJobsTest {

    private Controller controller;

    @Before
    public void reset() {
        Freerun.joysticksActive = false;
        Freerun.move_to_position_status = 0;
        Freerun.moving_command_given = false;
    }

    private Freerun open() throws Exception {
        Homescreen home = AppFlow.connected();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Freerun freerun = AppFlow.open(apps, R.id.box_freerun, Freerun.class);
        controller = Controller.get();
        AppFlow.idle(100);
        return freerun;
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Drags a slider to progress and lets go, as a finger does. */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        AppFlow.idle(1000);
        listener.onStopTrackingTouch(bar);
    }

    private static void type(Freerun freerun, android.widget.EditText field, String text) {
        shadowOf(freerun).setCurrentFocus(field);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void aMotorIsMovedToATypedPositionAndJogged() throws Exception {
        Freerun freerun = open();
        AppFlow.assertSent("<1,MGP,1,1>");
        assertEquals(View.VISIBLE, Freerun.mainLayout.getVisibility());
        // A tap on motor 2 shows the position that the controller reports for it.
        controller.motor(1, 2).position = 123;
        Freerun.motorsContainer.getChildAt(2).performClick();
        AppFlow.idle(100);
        AppFlow.assertSent("<1,MGP,1,2>");
        assertEquals("123", Freerun.current_position.getText().toString());
        Freerun.motorsContainer.getChildAt(1).performClick();
        AppFlow.idle(100);

        // The typed target, confirmed with "done", then go: speed, move type, ramps and target.
        type(freerun, Freerun.current_position, "250");
        Freerun.go_button.performClick();
        AppFlow.idle(100);
        AppFlow.assertSent("<1,MMT,2,1,0>");
        AppFlow.assertSent("<1,MRP,3,1,20,20>");
        AppFlow.assertSent("<1,MMP,2,1,250.0>");
        assertEquals(250.0, controller.motor(1, 1).position, 0);
        // The stand-in's arrival reply ends the move and shows the position.
        assertEquals(0, Freerun.move_to_position_status);
        assertEquals(250.0, MotorObject.MOTORS_MAP.get("1").currentPosition, 0);
        assertEquals("250", Freerun.current_position.getText().toString());

        // The speed slider at full travel drives motor 1 at its maximum for a second; the release
        // re-centres it and stops the motor with the ramp.
        drag(Freerun.seekbar, 1000);
        AppFlow.assertSent("<1,MCI,2,1,600>");
        AppFlow.assertSent("<1,MFP,2,1,10000>");
        AppFlow.assertSent("<1,MFP,2,1,0>");
        AppFlow.assertSent("<1,MEC,2,1,600>");
        assertEquals(500, Freerun.seekbar.getProgress());
        assertEquals(1250.0, controller.motor(1, 1).position, 1);

        // Nudge backward with hold speed on: the motor keeps running after the release until go
        // (now stop) is tapped, and the stop reply brings its position to the screen.
        Freerun.hold_speed.setChecked(true);
        int speed = Freerun.seekbar_speed.getProgress() * 100;
        touch(Freerun.move_negative, MotionEvent.ACTION_DOWN, 5, 5);
        AppFlow.idle(300);
        touch(Freerun.move_negative, MotionEvent.ACTION_UP, 5, 5);
        AppFlow.assertSent("<1,MFP,2,1,-" + speed + ">");
        AppFlow.idle(2000);
        Freerun.go_button.performClick();
        AppFlow.idle(100);
        AppFlow.assertSent("<1,MEC,2,1,500>");
        double stopped = controller.motor(1, 1).position;
        assertEquals(1250.0 - speed / 10.0 * 2, stopped, 50);
        assertEquals(stopped, MotorObject.MOTORS_MAP.get("1").currentPosition, 0);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theJoystickAndTheSlideBarsDriveTheirMotors() throws Exception {
        Freerun freerun = open();
        Freerun.spinnerX1.setSelection(0);
        Freerun.spinnerY1.setSelection(1);
        Freerun.motorsContainer.getChildAt(0).performClick();
        assertTrue(Freerun.joysticksActive);
        assertEquals(View.VISIBLE, Freerun.joystickLayout.getVisibility());
        // The axes' ramps and their motors: X on motor 1.1, Y on 1.2.
        AppFlow.waitInRealTimeUntil(() -> controller.written.contains("<0,MJR,4,1,1,1,2>"));
        AppFlow.assertSent("<1,MCI,2,1,600>");
        AppFlow.assertSent("<1,MCI,2,2,600>");

        // The knob pushed fully right (200 dp pad, 90 px margin): 210 of the 80 dp (240 px) that
        // give full speed, on X only; the release stops both axes with their ramps.
        int centre = Utils.pxFromDp(freerun, 100);
        touch(Freerun.layout_joystick, MotionEvent.ACTION_DOWN, centre, centre);
        touch(Freerun.layout_joystick, MotionEvent.ACTION_MOVE, centre + Utils.pxFromDp(freerun, 80), centre);
        AppFlow.assertSent("<0,MJS,2,87,0>");
        Freerun.invertX1.setChecked(true);
        touch(Freerun.layout_joystick, MotionEvent.ACTION_MOVE, centre + Utils.pxFromDp(freerun, 80), centre);
        AppFlow.assertSent("<0,MJS,2,-87,0>");
        touch(Freerun.layout_joystick, MotionEvent.ACTION_UP, centre, centre);
        assertEquals("<0,MJE,2,60,60>", AppFlow.lastWritten());

        // A slide bar on motor 1.3 at three quarters: the linear curve gives half of full speed.
        Freerun.spinnerSlide1.setSelection(2);
        drag(Freerun.seekbarSlide1, 750);
        AppFlow.assertSent("<1,MCI,2,3,600>");
        AppFlow.assertSent("<1,MFP,2,3,5000>");
        AppFlow.assertSent("<1,MEC,2,3,600>");
        assertEquals(500, Freerun.seekbarSlide1.getProgress());
        // Each motor's own bar under the joystick.
        drag((SeekBar) ((android.view.ViewGroup) Freerun.seekbarContainer.getChildAt(3)).getChildAt(1), 0);
        AppFlow.assertSent("<1,MFP,2,4,-10000>");
        AppFlow.assertSent("<1,MEC,2,4,600>");
    }

    @Test
    public void goNeedsANewlyTypedNumberAndTheSettingsStayInTheirLimits() throws Exception {
        Freerun freerun = open();
        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        Freerun.go_button.performClick();
        assertEquals(freerun.getString(R.string.freerun_enter_different_position), ShadowToast.getTextOfLatestToast());
        type(freerun, Freerun.current_position, "-");
        assertEquals(freerun.getString(R.string.enter_a_number), ShadowToast.getTextOfLatestToast());
        Freerun.go_button.performClick();
        assertEquals(freerun.getString(R.string.freerun_enter_different_position), ShadowToast.getTextOfLatestToast());
        assertFalse(controller.written.toString().contains("MMP"));

        // A speed over the motor's maximum is cut to it, one under 1 raised to 1.
        double max = MotorObject.getMaxMotorSpeed(motor);
        type(freerun, Freerun.max_speed, Double.toString(max * 10));
        assertEquals(max, motor.freerun_mtp_speed, 0);
        assertEquals(100, Freerun.seekbar_speed.getProgress());
        type(freerun, Freerun.max_speed, "0");
        assertEquals(1, motor.freerun_mtp_speed, 0);

        // Ease in and out share 100 %; ease in is at least 10.
        type(freerun, Freerun.ramp_out, "40");
        type(freerun, Freerun.ramp_in, "70");
        assertEquals(30, motor.freerun_mtp_ramp_out);
        assertEquals("30", Freerun.ramp_out.getText().toString());
        type(freerun, Freerun.ramp_in, "5");
        assertEquals(10, motor.freerun_mtp_ramp_in);

        // A motor that is calibrating cannot be moved to a position.
        motor.calibration_status = 1;
        type(freerun, Freerun.current_position, "100");
        Freerun.go_button.performClick();
        assertEquals(freerun.getString(R.string.freerun_move_not_possible), ShadowToast.getTextOfLatestToast());
        assertFalse(controller.written.toString().contains("MMP"));
        motor.calibration_status = 0;
    }

    @Test
    public void goMovesAfterTheSliderAndANudgeAreReleased() throws Exception {
        Freerun freerun = open();
        Freerun.motorsContainer.getChildAt(1).performClick();
        AppFlow.idle(100);
        drag(Freerun.seekbar, 1000);
        type(freerun, Freerun.current_position, "250");
        Freerun.go_button.performClick();
        AppFlow.idle(100);
        AppFlow.assertSent("<1,MMP,2,1,250.0>");

        touch(Freerun.move_negative, MotionEvent.ACTION_DOWN, 5, 5);
        AppFlow.idle(400);
        touch(Freerun.move_negative, MotionEvent.ACTION_UP, 5, 5);
        AppFlow.idle(100);
        type(freerun, Freerun.current_position, "300");
        Freerun.go_button.performClick();
        AppFlow.idle(100);
        AppFlow.assertSent("<1,MMP,2,1,300.0>");
    }

    @Test
    public void aCancelledPressStopsTheMotor() throws Exception {
        Freerun freerun = open();
        Freerun.motorsContainer.getChildAt(1).performClick();
        AppFlow.idle(100);
        int from = Controller.get().written.size();
        touch(Freerun.move_plus, MotionEvent.ACTION_DOWN, 5, 5);
        touch(Freerun.move_plus, MotionEvent.ACTION_CANCEL, 5, 5);
        AppFlow.idle(500);
        assertFalse(Freerun.moving_command_given);
        assertTrue(AppFlow.writtenSince(from).contains("<1,MEC,2,1," + Freerun.seekbar_ease_out.getProgress() * 30 + ">"));
        assertFalse(AppFlow.writtenSince(from).toString().contains("MFP"));
    }
}
