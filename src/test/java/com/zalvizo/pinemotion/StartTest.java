/*
 * Exercises the app's start-up path under Robolectric: the scan list, connecting to a scripted
 * controller, a blacklisted controller, demo entry, the home screen's navigation and the saving
 * and restoring of settings. The tests share app-wide static state (Bluetooth.demo_mode, the motor
 * and box maps, status fields and globals such as MAX_REV), so reset puts it back before and after
 * each test. Most tests reach the home screen through AppFlow.connected or AppFlow.demo, then
 * press views and check started intents, toasts and the static fields.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * The start: the launcher's scan, connecting, demo mode, the home screen's items and what it saves.
 */
@RunWith(AppTestRunner.class)
public class StartTest {

    /**
     * Running reset both before and after each test keeps one test's statics from reaching the
     * next, even when a test fails midway.
     */
    @Before
    @After
    public void reset() {
        Bluetooth.demo_mode = false;
        // New maps are assigned rather than the old ones cleared, so every test starts with empty
        // motor and box registries.
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        // The previous test's activity context and preferences handle are dropped, so a fresh
        // Homescreen has to set them again.
        Homescreen.context = null;
        Homescreen.sharedPref = null;
        DeviceScanActivity.progress = null;
        // The retry counter starts at zero, so a connection in this test is not treated as a later
        // attempt.
        DeviceScanActivity.connection_tries_count = 0;
        TimelapseObject.timelapse_status = 0;
        ProModeObject.mode_status = 0;
        // 3 is the value the restart test treats as the app's first value for MAX_REV.
        MotorObject.MAX_REV = 3;
        ProModeObject.ps4LedFunction = 0;
    }

    @Test
    public void scanListsTheStandInController() throws Exception {
        Activity scan = StartApp.launch();
        // One simulated second lets the scan fill the list before it is read.
        AppFlow.idle(1000);
        ListView list = (ListView) scan.findViewById(R.id.scan_device_list);
        // Exactly one entry is expected, and its text must include the controller's address.
        assertEquals(1, list.getCount());
        assertTrue(list.getItemAtPosition(0).toString().contains("00:1E:C0:00:00:01"));
    }

    @Test
    public void tappingTheControllerOpensHomescreenWithItsMotors() throws Exception {
        // AppFlow.connected goes through the scan and the tap on the listed controller and returns
        // the home screen it opens.
        AppFlow.connected();
        assertFalse(Bluetooth.demo_mode);
        assertEquals("00:1E:C0:00:00:01", Homescreen.mDeviceAddress);
        // Motor keys in MOTORS_MAP are strings, here "1".
        assertTrue(MotorObject.MOTORS_MAP.containsKey("1"));
        // Serial and firmware were asked for before the home screen opened.
        assertNotEquals("0", BoxObject.BOX_MAP.get("1").getMacAddress());
        assertNotEquals("0", BoxObject.BOX_MAP.get("1").getVersionNumber());
    }

    @Test
    public void aBlacklistedControllerGetsNoFurtherThanTheBlacklistDialog() throws Exception {
        // The serial is assigned before the launch, so it is already in place when the app reads
        // it during connecting.
        com.zalvizo.pinemotion.device.Controller.get().box(1).serial = "1039R077";
        Activity scan = StartApp.launch();
        AppFlow.idle(1000);
        shadowOf((ListView) scan.findViewById(R.id.scan_device_list)).performItemClick(0);
        try {
            // The connecting dialog is followed by the blacklist dialog, which has no button.
            AppFlow.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != DeviceScanActivity.progress);
            assertTrue(BoxObject.blacklisted);
            assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            Intent next;
            // Every started intent is drained, and each one must have no component, so no screen
            // of the app was launched by class.
            while ((next = shadowOf(scan).getNextStartedActivity()) != null) {
                assertNull(next.getComponent());
            }
        } finally {
            // reset does not touch blacklisted, so the flag is cleared here even if an assertion
            // fails.
            BoxObject.blacklisted = false;
        }
    }

    @Test
    public void demoEntryOpensHomescreenInDemoMode() throws Exception {
        AppFlow.demo();
        assertTrue(Bluetooth.demo_mode);
        // Demo mode sets up four motors without a controller.
        assertEquals(4, MotorObject.MOTORS_MAP.size());
    }

    @Test
    public void eachHomescreenItemOpensItsScreen() throws Exception {
        Homescreen home = AppFlow.demo();
        // items and screens are parallel arrays: entry i of one is the view pressed and entry i of
        // the other is the activity expected, so the two orders must match.
        int[] items = {R.id.home_box_applications, R.id.home_box_connections, R.id.home_box_settings,
                R.id.home_box_pro_mode, R.id.home_box_about, R.id.home_box_tutorials};
        Class<?>[] screens = {ApplicationScreen.class, Connections.class, Settings.class, ProMode.class,
                About.class, TutorialsActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            // nextStarted takes the newest started intent, so each press is checked on its own
            // before the next one.
            assertEquals(screens[i].getName(), AppFlow.nextStarted(home).getComponent().getClassName());
        }
    }

    @Test
    public void itemsCheckForMotorsAndRunningModes() {
        // The activity is built directly without connecting, so MOTORS_MAP is empty and the
        // settings tile must refuse with the connect_motors toast.
        Activity home = Robolectric.buildActivity(Homescreen.class).setup().get();
        home.findViewById(R.id.home_box_settings).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.connect_motors), ShadowToast.getTextOfLatestToast());

        // Once the demo controller supplies motors, the remaining check is the running mode: a
        // timelapse status of 3 makes the pro mode tile refuse with mode_running.
        Utils.addDemoController();
        TimelapseObject.timelapse_status = 3;
        home.findViewById(R.id.home_box_pro_mode).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.mode_running), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedSettingsComeBackAfterARestart() throws Exception {
        Homescreen home = AppFlow.connected();
        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        motor.setName("Pan");
        motor.setCurrent(1.5);
        motor.setMaxSpeedPercent(40);
        MotorObject.MAX_REV = 7;
        SensorClass.addItem(new SensorClass.Sensor("Custom", 10, 5));
        ProModeObject.ps4LedFunction = 2;
        // Everything set above is written to the preferences before the activity is finished.
        Homescreen.saveSharedPrefs();
        home.finish();

        // The app starts again: the globals have their first values and the controller reports
        // its motors anew.
        MotorObject.MAX_REV = 3;
        // The added sensor is removed from memory, so only the saved copy can bring it back.
        SensorClass.deleteItem(SensorClass.SENSOR_MAP.size() - 1);
        ProModeObject.ps4LedFunction = 0;
        // A second connect has the controller report its motors again, so the name, current and
        // speed checked below can only come from the saved preferences.
        AppFlow.connected();

        motor = MotorObject.MOTORS_MAP.get("1");
        try {
            assertEquals("Pan", motor.getName());
            assertEquals(1.5, motor.getCurrent(), 0);
            assertEquals(40, motor.getMaxSpeedPercent());
            assertEquals(7, MotorObject.MAX_REV, 0);
            assertEquals("Custom", SensorClass.SENSOR_NAMES.get(SensorClass.SENSOR_NAMES.size() - 1));
            assertEquals(2, ProModeObject.ps4LedFunction);
        } finally {
            // The check on contains keeps deleteItem from being called with -1 when the sensor was
            // not restored, and it leaves the sensor list as it was for later tests.
            if (SensorClass.SENSOR_NAMES.contains("Custom")) {
                SensorClass.deleteItem(SensorClass.SENSOR_NAMES.indexOf("Custom"));
            }
        }
    }

    @Test
    public void runningModesAndBoxStatusComeBackAfterARestart() throws Exception {
        Homescreen home = AppFlow.demo();
        // Status 3 and an intervalometer flag on box "1" are the values saved by
        // saveSharedPrefsModeStatus, which is a separate save from saveSharedPrefs.
        ProModeObject.mode_status = 3;
        BoxObject.BOX_MAP.get("1").intervalometer_status[1] = 1;
        Homescreen.saveSharedPrefsModeStatus();
        home.finish();

        ProModeObject.mode_status = 0;
        // Both values are cleared in memory, so the new Homescreen below can restore them only
        // from what was saved.
        BoxObject.BOX_MAP.get("1").intervalometer_status[1] = 0;
        // Building and setting up a fresh Homescreen runs its start-up reading of the saved mode
        // status.
        Robolectric.buildActivity(Homescreen.class).setup();

        assertEquals(3, ProModeObject.mode_status);
        // The restored mode status also shows the pro mode icon on the home screen.
        assertEquals(View.VISIBLE, Homescreen.pro_mode_active_icon.getVisibility());
        assertEquals(1, BoxObject.BOX_MAP.get("1").intervalometer_status[1]);
    }
}
