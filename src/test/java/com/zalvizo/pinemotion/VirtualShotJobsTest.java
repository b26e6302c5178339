/*
 * Drives the scan screen through the app under Robolectric, from the home screen and the
 * applications screen, and checks the messages written to the Controller and the values stored in
 * shared preferences. Each test first calls open(), which picks the turntable and focus motor in
 * the screen's motor dialog. The test then clicks buttons and waits through AppFlow until the
 * screen's static flags clear. reset() runs before and after every test because the screens keep
 * their state in static fields, which would otherwise carry over from one test to the next. Motor
 * positions are set directly on the controller to place the motors, and sent messages are checked
 * as exact strings.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/**
 * The 3D scan (J44) from ApplicationScreen's tile on the controller stand-in.
 */
@RunWith(AppTestRunner.class)
public class VirtualShotJobsTest {

    /**
     * Set only by open(), so setView and the tests that read motor positions must call open()
     * first.
     */
    private Controller controller;

    /**
     * Running on both sides means a test that fails midway still leaves clean statics for whatever
     * test runs next.
     */
    @Before
    @After
    public void reset() {
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        BoxObject.developer_mode = false;
        VirtualShotObject.VSKeyFrames_LIST.clear();
        VirtualShotObject.setCount(0);
        VirtualShotObject.virtualshot_status = 0;
        VirtualShotObject.dontShowMotorSelect = false;
        VirtualShotObject.motor_icon_tapped = false;
        VirtualShotObject.has_focus = false;
        VirtualShot.setAboveView = false;
        VirtualShot.setBelowView = false;
        VirtualShot.wait_for_finished_vs = false;
        VirtualShot.showKeyframesAdvanced = false;
    }

    /**
     * Opens the scan screen from the app's start, motor 1 carrying a rotary device, and picks the
     * turntable and the focus motor (the list's last entry "-" for none) in its motor dialog.
     */
    private VirtualShot open(int turntable, int focus) throws Exception {
        controller = Controller.get();
        Homescreen home = AppFlow.connected();
        // Motor 1 sits at index 0 of the turntable list and gets units 1 so the dialog accepts it.
        // The refusal test picks index 1 instead and gets the wrong-units toast.
        MotorObject.MOTORS_MAP.get("1").setUnits(1);
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        VirtualShot screen = AppFlow.open(apps, R.id.box_virtualshot, VirtualShot.class);
        // The dialog's first spinner is the turntable and its second is the focus motor. Both take
        // list positions, not motor numbers.
        List<Spinner> spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(turntable);
        spinners.get(1).setSelection(focus);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        // The roles are set by a task on the app's background executor.
        AppFlow.settle();
        return screen;
    }

    /**
     * Places motor 1.2, clicks a keyframe button and waits until request_positions_vs clears. The
     * keyframe then holds that position under "1.2": setView(start, 20) gives
     * VSKeyFrames_LIST.get(0).positions "1.2" = 20.
     */
    private void setView(View button, double position) throws InterruptedException {
        controller.motor(1, 2).position = position;
        button.performClick();
        AppFlow.runUntil(() -> !VirtualShot.request_positions_vs);
    }

    @Test
    public void aScanCapturesItsRowViewsAndEndsOnTheController() throws Exception {
        // Index 4 is the "-" entry, so no focus motor is chosen. open(4, 4) in the refusal test
        // shows that index 4 is the empty choice.
        open(0, 4);
        // A value of 1 marks motor 1 as taken for the scan. A refused selection leaves 0, as the
        // refusal test checks.
        assertEquals(1, MotorObject.MOTORS_MAP.get("1").getUseVirtualShot());

        setView(VirtualShot.startKeyframeButton, 20);
        setView(VirtualShot.endKeyframeButton, 80);
        assertTrue(VirtualShot.setBelowView && VirtualShot.setAboveView);
        assertEquals(20.0, VirtualShotObject.VSKeyFrames_LIST.get(0).positions.get("1.2"), 0.01);
        assertEquals(80.0, VirtualShotObject.VSKeyFrames_LIST.get(1).positions.get("1.2"), 0.01);

        // Start: the program goes out and the motors go to the first row.
        VirtualShot.viewpager.setCurrentItem(1);
        // Gives the pager time to show the controls page before its start button is clicked.
        AppFlow.idle(100);
        VirtualShotControlsFragment.virtualshot_start_pause.performClick();
        AppFlow.runUntil(() -> !VirtualShot.wait_for_start_position_vs);
        // The expected text is built from turntable_frames and num_rows at run time, so it follows
        // whatever values the screen holds.
        assertTrue(controller.written.contains("<0,STR,3," + VirtualShotObject.turntable_frames + "," + VirtualShotObject.num_rows + ",0>"));
        assertTrue(controller.written.contains("<0,SST,3,2,0," + (VirtualShotObject.turntable_return ? 1 : 0) + ">"));
        assertEquals(1, VirtualShotObject.virtualshot_status);
        assertEquals(20.0, controller.motor(1, 2).position, 0.01);

        // Play: the scan goes on until the controller has taken every picture.
        VirtualShotControlsFragment.virtualshot_start_pause.performClick();
        assertTrue(controller.written.contains("<0,SST,3,1,0," + (VirtualShotObject.turntable_return ? 1 : 0) + ">"));
        // Status is 1 after start and 3 once playing; the two SST messages differ only in their
        // fourth field.
        assertEquals(3, VirtualShotObject.virtualshot_status);
        // Bounded at 500 rounds of idle(10000) and ending early once status is 0. If the scan
        // never ends, the assert below fails instead of the test hanging.
        for (int i = 0; i < 500 && VirtualShotObject.virtualshot_status != 0; i++) {
            AppFlow.idle(10000);
        }
        assertEquals(0, VirtualShotObject.virtualshot_status);
        assertFalse(VirtualShot.wait_for_finished_vs);
        assertEquals(80.0, controller.motor(1, 2).position, 0.01);
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("HomescreenData", Context.MODE_PRIVATE)
                .getInt("virtualshot_status", -1));
    }

    /** Custom rows: an added row view deleted in the edit mode is deleted on the controller too. */
    @Test
    public void aDeletedRowViewIsDeletedOnTheController() throws Exception {
        open(0, 4);
        VirtualShot.viewpager.setCurrentItem(0);
        AppFlow.idle(100);
        // Switches the rows to custom before any views are set, so that addKeyframeButton adds a
        // third row.
        VirtualShotIntervalFragment.rows.performClick();
        AppFlow.dialog().findViewById(R.id.virtualshot_row_setup_custom).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        setView(VirtualShot.startKeyframeButton, 20);
        setView(VirtualShot.endKeyframeButton, 80);
        setView(VirtualShot.addKeyframeButton, 50);
        // Three rows: start, end and the added view.
        assertEquals(3, VirtualShotObject.num_rows);

        VirtualShot.keyframesAdvanced.performClick();
        // Child 0 is the added row view; the positive button confirms its deletion.
        VirtualShot.additionalKeyframesContainer.getChildAt(0).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.assertSent("<0,SDK,1,2>");
        assertEquals(2, VirtualShotObject.VSKeyFrames_LIST.size());
        assertEquals(2, VirtualShotObject.num_rows);
    }

    /** A scan needs a rotary turntable that is not also the focus motor. */
    @Test
    public void motorSelectionRefusesAMissingWrongOrSharedTurntable() throws Exception {
        // Index 4 is no turntable, so the dialog refuses with turntable_needed. The dialog's
        // spinners are fetched again after each refusal.
        open(4, 4);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.scan_turntable_needed), ShadowToast.getTextOfLatestToast());
        List<Spinner> spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(1);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.scan_turntable_wrong_units), ShadowToast.getTextOfLatestToast());
        spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(0);
        // The same index for both spinners makes the turntable also the focus motor.
        spinners.get(1).setSelection(0);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.scan_same_motors), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MotorObject.MOTORS_MAP.get("1").getUseVirtualShot());
    }

    /**
     * Home position: "save" stores every motor's position from the controller (and in the
     * settings), "load" sends them back after the motors have moved.
     */
    @Test
    public void homePositionStoresTheMotorsAndSendsThemBack() throws Exception {
        open(0, 4);
        VirtualShot.viewpager.setCurrentItem(0);
        AppFlow.idle(100);
        // Motor (1, 1) is stored under key "1.1" and motor (1, 2) under "1.2".
        controller.motor(1, 1).position = 1200;
        controller.motor(1, 2).position = 350;

        VirtualShotIntervalFragment.home_position.performClick();
        // The positive button saves; the neutral one, below, loads.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> !VirtualShotIntervalFragment.request_home_positions);
        assertEquals(1200.0, VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.get("1.1"), 0.01);
        assertEquals(350.0, VirtualShotObject.VSKeyFrames_LIST.get(0).positionsHome.get("1.2"), 0.01);
        // Map key "2" is the motor whose home is stored as 350.0, the one at 1.2. Its preference
        // key ends in its number and row index 0.
        MotorObject.Motor tilt = MotorObject.MOTORS_MAP.get("2");
        assertEquals("350.0", RuntimeEnvironment.getApplication().getSharedPreferences("VSData", Context.MODE_PRIVATE)
                .getString(tilt.getBoxMac() + "_2_vs_pos_home_0", null));

        // After a power cycle the motors stand elsewhere; "load" puts them back.
        controller.motor(1, 1).position = 0;
        controller.motor(1, 2).position = 0;
        VirtualShotIntervalFragment.home_position.performClick();
        AppFlow.press(AlertDialog.BUTTON_NEUTRAL);
        AppFlow.settle();
        // The stored 1200.0 and 350.0 go out as whole numbers.
        AppFlow.assertSent("<1,MPO,2,1,1200>");
        AppFlow.assertSent("<1,MPO,2,2,350>");
        assertEquals("Stored positions transmitted to controller.", AppFlow.toast());
        assertEquals(1200.0, controller.motor(1, 1).position, 0.01);
        assertEquals(350.0, controller.motor(1, 2).position, 0.01);
    }
}
