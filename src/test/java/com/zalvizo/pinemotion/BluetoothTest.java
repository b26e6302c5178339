/*
 * Checks what the app's Bluetooth layer builds from the replies of the Controller returned by
 * Controller.get(): the motor and box maps, the device info dialog, keyframe positions and the end
 * of a timelapse run. Each test first sets that Controller's boxes, firmware or positions, then
 * acts on a screen. connect clears the static state the app keeps across activities and waits for
 * Bluetooth.mConnected. enumerate requests the motors and waits for the last box's firmware, so
 * assertions after it see every reply already handled.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The connection to the controller stand-in and each kind of reply Bluetooth handles: the
 * enumeration, serial and firmware, positions, and the end of a run.
 */
@RunWith(AppTestRunner.class)
public class BluetoothTest {

    /**
     * Shared with the app through Controller.get(). Tests set box data and motor positions on it
     * before the app asks, and read positions back to see where the app sent a motor.
     */
    private Controller controller;

    @Before
    public void connect() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // These statics outlive a single test. Without resetting them, motors, boxes or keyframes
        // left by an earlier test would be counted in the next test's assertions.
        Bluetooth.demo_mode = false;
        Connections.activity_active = false;
        Timelapse.activity_active = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        TimelapseObject.TLKeyFrames_LIST.clear();
        TimelapseObject.setCount(0);
        TimelapseObject.timelapse_status = 0;
        // Opened first from its tile, as ApplicationScreen marks it.
        TimelapseObject.initial_open = true;
        controller = Controller.get();
        // The test waits on mConnected below rather than assuming the connection is ready when
        // this call returns.
        Bluetooth.connect(RuntimeEnvironment.getApplication(), Controller.ADDRESS, null, null);
        AppFlow.runUntil(() -> Bluetooth.mConnected);
    }

    /** Asks for the motors as the start does, and waits for every box's serial and firmware. */
    private void enumerate() throws InterruptedException {
        Connections.requestMotorConnections(true);
        // Boxes are keyed by their number as a string, so the last box is looked up under the
        // count, for example "2" with two boxes. Its version stays "0" until its firmware reply is
        // handled, so this wait covers the per-box queries as well as the enumeration.
        AppFlow.runUntil(() -> BoxObject.BOX_MAP.size() == controller.boxes.size()
                && !BoxObject.BOX_MAP.get(Integer.toString(controller.boxes.size())).getVersionNumber().equals("0"));
    }

    @Test
    public void enumerationBuildsEveryControllerWithItsMotors() throws InterruptedException {
        controller.boxes.add(new Controller.Box("1070ZP002", 2));
        enumerate();

        // Box 1 has four motors, so adding the two-motor box gives 4 + 2 = 6. Motor keys run on
        // across boxes, which makes key "5" motor 1 of box 2.
        assertEquals(6, MotorObject.MOTORS_MAP.size());
        MotorObject.Motor fifth = MotorObject.MOTORS_MAP.get("5");
        assertEquals(2, fifth.getBoxNumber());
        assertEquals("1", fifth.getMotorNumber());
        assertEquals(Arrays.asList("Controller 1", "Controller 2"), MotorObject.groupList);
        assertEquals(2, MotorObject.motorCollection.get("Controller 2").size());
        assertTrue(Bluetooth.connections_frame_detected);
        // Each box is asked for its serial, which keys its motors' settings.
        assertEquals("1070ZP002", BoxObject.BOX_MAP.get("2").getMacAddress());
        assertEquals("1070ZP002", fifth.getBoxMac());
    }

    @Test
    public void deviceInfoShowsWhatTheControllerReports() throws InterruptedException {
        // Set before enumerate so the values are in place when the app queries box 1.
        controller.box(1).voltage = 11.8;
        controller.box(1).firmware = "47";
        enumerate();
        Robolectric.buildActivity(Connections.class).setup();

        Connections.expListAdapter.getGroupView(0, false, null, Connections.expListView)
                .findViewById(R.id.info_box).performClick();
        // The info click first shows a ProgressDialog. The wait ends once another dialog has
        // become the latest one.
        AppFlow.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String text = shadowOf((AlertDialog) info).getMessage().toString();
        // Passing text as the message makes a failure print the whole dialog text.
        assertTrue(text, text.contains("1068ZP001") && text.contains("11.8V") && text.contains("47")
                && text.contains("24/03/15"));
        assertFalse(ExpandableListAdapter.progress.isShowing());
    }

    @Test
    public void keyframeCaptureStoresAndMovesToTheControllerPositions() throws InterruptedException {
        enumerate();
        // Set after enumerate, so only the keyframe capture reads these values.
        controller.motor(1, 1).position = 120;
        controller.motor(1, 2).position = -35.5;
        Activity timelapse = Robolectric.buildActivity(Timelapse.class).setup().get();

        timelapse.findViewById(R.id.timelapse_keyframe_start).performClick();
        AppFlow.runUntil(() -> TimelapseObject.TLKeyFrames_LIST.get(0).is_set);

        // Keyframe positions are keyed as box.motor, so "1.2" is motor 2 of box 1.
        assertEquals(120.0, TimelapseObject.TLKeyFrames_LIST.get(0).positions.get("1.1"), 0);
        assertEquals(-35.5, TimelapseObject.TLKeyFrames_LIST.get(0).positions.get("1.2"), 0);
        assertFalse(Timelapse.progress.isShowing());
        // The capture is also stored as a string in the TLData preferences, under a key that
        // includes box 1's serial. That is why 120 reads back as "120.0".
        assertEquals("120.0", timelapse.getSharedPreferences("TLData", Context.MODE_PRIVATE)
                .getString("1068ZP001_1_tl_pos_1", null));

        // Moved away, the motor goes back to the keyframe on a long press and reports it.
        controller.motor(1, 1).position = 400;
        timelapse.findViewById(R.id.timelapse_keyframe_start).performLongClick();
        // wait_for_position_tl stays true until the position reply is handled, so passing this
        // wait means the return move has been reported.
        AppFlow.runUntil(() -> !Timelapse.wait_for_position_tl);
        assertEquals(120.0, controller.motor(1, 1).position, 0);
        // The controller's position and the app's Motor must agree after the reply.
        assertEquals(120.0, MotorObject.MOTORS_MAP.get("1").getCurrentPosition(), 0);
    }

    @Test
    public void aRunEndsWhenTheControllerHasDoneItsFrames() throws InterruptedException {
        enumerate();
        Activity timelapse = Robolectric.buildActivity(Timelapse.class).setup().get();
        timelapse.findViewById(R.id.timelapse_keyframe_start).performClick();
        AppFlow.runUntil(() -> TimelapseObject.TLKeyFrames_LIST.get(0).is_set);
        // The start keyframe holds motor 1.1's untouched position, which the start step returns it
        // to (0 below). The end keyframe holds 300.
        controller.motor(1, 1).position = 300;
        timelapse.findViewById(R.id.timelapse_keyframe_end).performClick();
        AppFlow.runUntil(() -> TimelapseObject.TLKeyFrames_LIST.get(1).is_set);

        // Start: the motors go to their start positions and the controls wait there.
        Timelapse.viewpager.setCurrentItem(1, false);
        timelapse.findViewById(R.id.timelapse_start_pause).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the confirm handler so the start-position wait has begun before the flag is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Timelapse.wait_for_start_position_tl);
        AppFlow.runUntil(() -> !Timelapse.wait_for_start_position_tl);
        assertEquals(2, TimelapseObject.timelapse_status);
        assertFalse(TimelapseControlsFragment.progress.isShowing());
        assertEquals(0.0, controller.motor(1, 1).position, 0);

        // Play: the run lasts its frames times the interval on the controller's clock.
        timelapse.findViewById(R.id.timelapse_start_pause).performClick();
        assertEquals(3, TimelapseObject.timelapse_status);
        // Advances the clock by num_frames × t_interval × 100 ms, plus 1000 ms so the finishing
        // reply can arrive. For example, 10 frames at an interval of 2 give 2000 + 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                (long) TimelapseObject.num_frames * TimelapseObject.t_interval * 100 + 1000));
        assertEquals(0, TimelapseObject.timelapse_status);
        assertFalse(Timelapse.wait_for_finished_tl);
        // A finished run leaves the motor at the end keyframe.
        assertEquals(300.0, controller.motor(1, 1).position, 0);
    }
}
