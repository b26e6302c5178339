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
 * Gigapixel (J41–J43) from ApplicationScreen's tile on the controller stand-in.
 */
@RunWith(AppTestRunner.class)
public class GigapixelJobsTest {

    private Controller controller;

    @Before
    @After
    public void reset() {
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        BoxObject.developer_mode = false;
        GigapixelObject.GigapixelPositions_LIST.clear();
        GigapixelObject.setCount(0);
        GigapixelObject.gigapixel_status = 0;
        GigapixelObject.dontShowMotorSelect = false;
        GigapixelObject.motor_icon_tapped = false;
        GigapixelObject.delay_active = false;
        Gigapixel.setUpperLeft = false;
        Gigapixel.setLowerRight = false;
        Gigapixel.wait_for_finished_gigapixel = false;
    }

    /** Opens the gigapixel screen from the app's start and picks pan and tilt in its motor dialog. */
    private Gigapixel open(int pan, int tilt) throws Exception {
        controller = Controller.get();
        Homescreen home = AppFlow.connected();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Gigapixel screen = AppFlow.open(apps, R.id.box_gigapixel, Gigapixel.class);
        List<Spinner> spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(pan);
        spinners.get(1).setSelection(tilt);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        return screen;
    }

    private void setCorner(View button, double pan, double tilt) throws InterruptedException {
        controller.motor(1, 1).position = pan;
        controller.motor(1, 2).position = tilt;
        button.performClick();
        AppFlow.runUntil(() -> !Gigapixel.request_positions_gigapixel);
    }

    @Test
    public void aGigapixelRunCapturesItsCornersAndEndsOnTheController() throws Exception {
        open(0, 1);
        assertEquals(1, MotorObject.MOTORS_MAP.get("1").getUseGigapixel());
        assertEquals(2, MotorObject.MOTORS_MAP.get("2").getUseGigapixel());

        setCorner(Gigapixel.upperLeftCornerButton, 100, 50);
        setCorner(Gigapixel.lowerRightCornerButton, 300, 150);
        assertTrue(Gigapixel.setUpperLeft && Gigapixel.setLowerRight);
        assertEquals(View.VISIBLE, Gigapixel.lowerRightCheck.getVisibility());
        assertEquals(100.0, GigapixelObject.GigapixelPositions_LIST.get(0).positions.get("1.1"), 0.01);
        assertEquals(150.0, GigapixelObject.GigapixelPositions_LIST.get(1).positions.get("1.2"), 0.01);

        // Start without XML: the program goes out and the motors go to the upper left corner.
        Gigapixel.viewpager.setCurrentItem(1);
        AppFlow.idle(100);
        GigapixelControlsFragment.gigapixel_start_pause.performClick();
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        AppFlow.runUntil(() -> !Gigapixel.wait_for_start_position_gigapixel);
        assertTrue(controller.written.contains("<0,GCR,2," + GigapixelObject.num_columns + "," + GigapixelObject.num_rows + ">"));
        assertTrue(controller.written.contains("<0,GST,2,2," + GigapixelObject.traversal_type + ">"));
        assertEquals(100.0, controller.motor(1, 1).position, 0.01);

        // Play: the run goes on until the controller has taken every picture of the matrix.
        GigapixelControlsFragment.gigapixel_start_pause.performClick();
        assertTrue(controller.written.contains("<0,GST,3,1," + GigapixelObject.traversal_type + ",0>"));
        assertEquals(3, GigapixelObject.gigapixel_status);
        for (int i = 0; i < 500 && GigapixelObject.gigapixel_status != 0; i++) {
            AppFlow.idle(10000);
        }
        assertEquals(0, GigapixelObject.gigapixel_status);
        assertFalse(Gigapixel.wait_for_finished_gigapixel);
        assertEquals(300.0, controller.motor(1, 1).position, 0.01);
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("HomescreenData", Context.MODE_PRIVATE)
                .getInt("gigapixel_status", -1));
    }

    /** Pan and tilt must be two motors; a run needs both corners. */
    @Test
    public void motorSelectionAndStartRefuseWhatCannotFrameAMatrix() throws Exception {
        open(4, 4);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.motor_selection_need_pan_tilt), ShadowToast.getTextOfLatestToast());
        List<Spinner> spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(0);
        spinners.get(1).setSelection(1);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);

        setCorner(Gigapixel.upperLeftCornerButton, 100, 50);
        Gigapixel.viewpager.setCurrentItem(1);
        AppFlow.idle(100);
        GigapixelControlsFragment.gigapixel_start_pause.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gigapixel_set_keyframe_first), ShadowToast.getTextOfLatestToast());
        assertEquals(0, GigapixelObject.gigapixel_status);
        assertFalse(controller.written.toString().contains("GST"));
    }
}
