/*
 * Opens Settings, or the quick setup dialog, on a connected controller through AppFlow and checks
 * two things: the frames the app writes to Controller.get().written and the values it stores in
 * the HomescreenData preferences. Those preference keys are built from a box MAC and a motor
 * number. Frames take the form <box,command,...>, and most checks look for one exact frame, so
 * tests clear the written list after setup to see only what their own steps send. Dialog pickers
 * and check boxes are found by their order inside the open dialog, and buttons are pressed by
 * their DialogInterface constant. The reset runs both before and after each test because Settings,
 * MotorObject, BoxObject, Homescreen and DeviceScanActivity keep their state in static fields.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;

/**
 * Settings (J16-J21), quick motor setup (J22) and the motor setup assistant (J23), reached from the
 * launcher and Homescreen and run on the controller stand-in.
 */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    @Before
    @After
    public void reset() {
        // Clears connection, selection, calibration and assistant flags so a running calibration
        // or an open assistant cannot reach into the next test. slideBarResponse goes back to 50,
        // not to 0.
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        MotorObject.MOTORS_LIST = new ArrayList<>();
        MotorObject.MOTORS_LIST_2 = new ArrayList<>();
        MotorObject.groupList = new ArrayList<>();
        MotorObject.motorCollection = new LinkedHashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        Homescreen.context = null;
        DeviceScanActivity.progress = null;
        DeviceScanActivity.connection_tries_count = 0;
        Settings.settings_global_selected = false;
        Settings.auto_calibration_active = false;
        Settings.activity_active = false;
        MotorObject.slideBarResponse = 50;
        MotorObject.motor_setup_assistant_active = false;
        MotorObject.motor_setup_assistant_wait_position = false;
    }

    /** The controller is connected and Settings opened from Homescreen, motor 1 selected. */
    private static Settings settings() throws Exception {
        return AppFlow.open(AppFlow.connected(), R.id.home_box_settings, Settings.class);
    }

    private static boolean sent(String frame) {
        // True only if this exact text was written at some point since the list was last cleared.
        // A frame that differs in a single number does not match.
        return Controller.get().written.contains(frame);
    }

    private static SharedPreferences prefs() {
        // Homescreen.context is null until connected() or settings() has run, so prefs() must only
        // be called after one of them.
        return Homescreen.context.getSharedPreferences("HomescreenData", Context.MODE_PRIVATE);
    }

    private static String motorKey(int motor) {
        // The motor must already be in MOTORS_MAP; otherwise get() returns null and the next line
        // throws.
        MotorObject.Motor item = MotorObject.MOTORS_MAP.get(Integer.toString(motor));
        // Gives "<box MAC>_<motor number>_", the prefix that the motor's preference keys such as
        // "device" or "current" are appended to.
        return item.getBoxMac() + "_" + item.getMotorNumber() + "_";
    }

    private static void touch(View view, int action) {
        // Times and coordinates are all 0, which is enough for buttons that react only to press
        // and release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static File profile(String name) {
        // The profile file lives in the app's external files directory under PINE/MotorProfiles,
        // and its name ends in .xml.
        return new File(Homescreen.context.getExternalFilesDir(null) + "/PINE/MotorProfiles/" + name + ".xml");
    }

    // J16
    @Test
    public void deviceProfileIsSentToTheControllerAndSaved() throws Exception {
        settings();
        // Clears the frames sent while connecting and opening Settings so they cannot satisfy the
        // checks below.
        Controller.get().written.clear();

        Settings.spinner_device.setSelection(3);
        AppFlow.idle(100);
        // Sending a device profile shows Settings.progress, so the checks wait until it is closed.
        AppFlow.runUntil(() -> !Settings.progress.isShowing());

        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        assertEquals(3, motor.getDevice());
        assertEquals(0, motor.getUnits());
        assertEquals(5.06, motor.getRatioRevolution(), 1e-9);
        assertTrue(sent("<1,MCU,3,1,10,0>"));
        assertTrue(sent("<1,MXP,2,1," + motor.getMaxSpeedPercent() + ">"));
        boolean ratio = false;
        for (String frame : Controller.get().written) {
            // The ratio is sent as ratio × 10000: 5.06 gives 50600. A product that comes out just
            // under it gives a value beginning 5059, so both forms count.
            ratio |= frame.startsWith("<1,MRE,2,1,5059") || frame.startsWith("<1,MRE,2,1,50600");
        }
        assertTrue(ratio);
        // The device index is saved under the motor's own key; -1 as the default tells a missing
        // key apart from device 0.
        assertEquals(3, prefs().getInt(motorKey(1) + "device", -1));
    }

    // J17
    @Test
    public void motorParametersAreSentAndShown() throws Exception {
        Settings settings = settings();
        Controller.get().written.clear();

        settings.findViewById(R.id.current).performClick();
        AlertDialog current = AppFlow.dialog();
        NumberPicker units = AppFlow.inDialog(NumberPicker.class).get(0);
        NumberPicker tenths = AppFlow.inDialog(NumberPicker.class).get(1);
        // The two pickers give amperes and tenths: 1 and 2 make 1.2 A, which is sent as 12 and
        // stored as the string "1.2".
        units.setValue(1);
        tenths.setValue(2);
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("<1,MCU,2,1,12>"));
        assertEquals("1.2A", Settings.text_current.getText().toString());

        // Direction invert starts off, so one click turns it on: it sends 1, shows the on text and
        // stores true.
        settings.findViewById(R.id.direction_invert).performClick();
        assertTrue(sent("<1,MID,2,1,1>"));
        assertEquals(settings.getString(R.string.on_text), Settings.text_direction_invert.getText().toString());
        assertTrue(prefs().getBoolean(motorKey(1) + "dir_invert", false));
        assertEquals("1.2", prefs().getString(motorKey(1) + "current", ""));
    }

    @Test
    public void editingRulesOfTheMotorParameters() throws Exception {
        Settings settings = settings();
        Controller.get().written.clear();

        // An empty name or one another motor has is refused.
        String name = MotorObject.MOTORS_MAP.get("1").getName();
        // Both an empty name and motor 2's current name are refused with the same toast, and motor
        // 1 keeps its name.
        for (String refused : new String[] {"", MotorObject.MOTORS_MAP.get("2").getName()}) {
            Settings.motor_name.setText(refused);
            // IME_ACTION_DONE runs the same save path that the keyboard's done key would.
            Settings.motor_name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(settings.getString(R.string.settings_name_empty_exists), ShadowToast.getTextOfLatestToast());
            assertEquals(name, MotorObject.MOTORS_MAP.get("1").getName());
        }
        Settings.motor_name.setText("Slider");
        Settings.motor_name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Slider", prefs().getString(motorKey(1) + "name", ""));

        // Limits entered high first are stored and sent low first.
        settings.findViewById(R.id.limits).performClick();
        List<NumberPicker> pickers = AppFlow.inDialog(NumberPicker.class);
        List<CheckBox> boxes = AppFlow.inDialog(CheckBox.class);
        // The first check box turns the limits on, which sends MLA with 1.
        boxes.get(0).setChecked(true);
        // Each limit uses six pickers. The first picker of a group is 0 for plus and 1 for minus,
        // so 0,0,0,5,0,0 becomes +500 and 1,0,0,2,0,0 becomes -200.
        int[] digits = {0, 0, 0, 5, 0, 0, 1, 0, 0, 2, 0, 0};   // limit 1: +500, limit 2: -200
        for (int i = 0; i < digits.length; i++) {
            pickers.get(i).setValue(digits[i]);
        }
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("<1,MLA,2,1,1>"));
        // Limit 1 was the higher value, yet MSL carries -200.0 and MSH carries 500.0, so the
        // values are ordered before they are sent.
        assertTrue(sent("<1,MSL,2,1,-200.0>"));
        assertTrue(sent("<1,MSH,2,1,500.0>"));

        // The max speed never drops below 5 %.
        Settings.maxSpeedSlider.setProgress(0);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly
        // through the shadow, as a finished drag would.
        shadowOf(Settings.maxSpeedSlider).getOnSeekBarChangeListener().onStopTrackingTouch(Settings.maxSpeedSlider);
        // A progress of 0 is raised to 5 before it is stored and sent.
        assertEquals(5, MotorObject.MOTORS_MAP.get("1").getMaxSpeedPercent());
        assertTrue(sent("<1,MXP,2,1,5>"));

        // A predefined profile is not edited: the ratio offers to save a new device instead.
        Settings.spinner_device.setSelection(3);
        AppFlow.idle(100);
        AppFlow.runUntil(() -> !Settings.progress.isShowing());
        // Clears the frames from the profile switch so the check below sees that the ratio click
        // itself sent nothing.
        Controller.get().written.clear();
        settings.findViewById(R.id.gear_ratio).performClick();
        assertEquals(settings.getString(R.string.settings_save_new_device), shadowOf(AppFlow.dialog()).getTitle().toString());
        assertTrue(Controller.get().written.isEmpty());
    }

    /** Types digits into the open ratio dialog and sets them, opens it again, then sets what it shows. */
    private static String setAndReopen(View ratio, int digits) {
        // Also sets the typed value; the dialog opened by the next click then shows what the app
        // now holds.
        AppFlow.typeDigits(digits);
        ratio.performClick();
        // The pickers' values are joined in their order, so 4.35 on six pickers reads "004350".
        StringBuilder shown = new StringBuilder();
        for (NumberPicker picker : AppFlow.inDialog(NumberPicker.class)) {
            shown.append(picker.getValue());
        }
        // Clearing before the second press means the frame checked afterwards comes only from
        // setting the value the dialog showed again.
        Controller.get().written.clear();
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        return shown.toString();
    }

    @Test
    public void aGearRatioIsShownAgainAsSetAndSentUnchanged() throws Exception {
        View ratio = settings().findViewById(R.id.gear_ratio);
        // 4.35 mm per revolution.
        ratio.performClick();
        // 4350 is typed as 4.35 mm per revolution and shown as 004350. The frame carries 4.35 ×
        // 10000 = 43500.
        assertEquals("004350", setAndReopen(ratio, 4350));
        AppFlow.assertSent("<1,MRE,2,1,43500>");

        // Switched to rotary: 1 : 4.35, sent as MRU from firmware 30 on.
        ratio.performClick();
        // The neutral button switches the ratio to rotary, so the same digits go out as MRU
        // instead of MRE.
        AppFlow.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("004350", setAndReopen(ratio, 4350));
        AppFlow.assertSent("<1,MRU,2,1,43500>");

        // Below firmware 30 the pickers hold four decimals and MRE carries 3600 / ratio: 1 : 36.35.
        BoxObject.BOX_MAP.get("1").setVersionNumber("25");
        ratio.performClick();
        // The digits 363500 read as 36.3500. MRE then carries 3600 / 36.35 = 99.0371..., times
        // 10000, which gives 990371.
        assertEquals("363500", setAndReopen(ratio, 363500));
        AppFlow.assertSent("<1,MRE,2,1,990371>");
    }

    @Test
    public void speedModeNeedsASecondGenerationController() throws Exception {
        // With a serial that has no Z, the mode button only shows the not-supported toast and mode
        // stays at 1.
        Controller.get().box(1).serial = "1068P001";
        Settings settings = settings();
        settings.findViewById(R.id.img_mode).performClick();
        assertEquals(settings.getString(R.string.not_supported_with_controller), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MotorObject.MOTORS_MAP.get("1").mode);

        Controller.get().box(1).serial = "1068ZP001";
        // The controller's serial and the box's MAC both get the Z form, and after that the mode
        // changes.
        BoxObject.BOX_MAP.get("1").setMacAddress("1068ZP001");
        int mode = MotorObject.MOTORS_MAP.get("1").mode;
        settings.findViewById(R.id.img_mode).performClick();
        // Each click moves the mode on by one and wraps after 2; for example, 1 becomes 2, and 2
        // becomes 0.
        assertEquals((mode + 1) % 3, MotorObject.MOTORS_MAP.get("1").mode);
        // Entering mode 2 sends 200; entering any other mode sends 30.
        assertTrue(sent("<1,MRM,2,1," + (mode + 1 == 2 ? 200 : 30) + ">"));
    }

    // J18
    @Test
    public void linkingAMotorSendsTheLinkage() throws Exception {
        // A rig of 3 + 2 motors: the frame holds motors 1 to 4 only.
        Controller.get().boxes.set(0, new Controller.Box("1068ZP001", 3));
        // A second box with 2 motors makes five motors, but the frame below still lists motors 1
        // to 4 only.
        Controller.get().boxes.add(new Controller.Box("1070ZP002", 2));
        settings();
        Controller.get().written.clear();

        // Choosing entry 2 links motor 1 to motor 2, and idling lets the spinner's selection
        // listener run.
        Settings.spinner_linkage.setSelection(2);
        AppFlow.idle(100);
        assertEquals(2, MotorObject.MOTORS_MAP.get("1").linkage);
        // The four values after the count belong to motors 1 to 4: motor 1 carries 2, motor 2, the
        // one linked to, carries -1, and motors 3 and 4 carry 0.
        assertTrue(sent("<0,MLM,4,2,-1,0,0>"));

        // Motor 2 now follows motor 1: its settings are replaced by the linked text.
        Settings.motorsContainer.findViewById(2).performClick();
        // The view with id 2 in motorsContainer selects motor 2. A motor that follows another
        // shows only the linked text.
        assertEquals(View.VISIBLE, Settings.linkedText.getVisibility());
        assertEquals(View.GONE, Settings.mainView.getVisibility());
    }

    @Test
    public void linkageRules() throws Exception {
        Settings settings = settings();
        // A motor with another device can't be linked.
        MotorObject.MOTORS_MAP.get("3").setDevice(3);
        Settings.spinner_linkage.setSelection(3);
        AppFlow.idle(100);
        assertEquals(settings.getString(R.string.settings_linkage_same_device), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MotorObject.MOTORS_MAP.get("1").linkage);
        assertEquals(0, Settings.spinner_linkage.getSelectedItemPosition());

        // Nor a motor to itself, nor to a motor that another one already links.
        Settings.spinner_linkage.setSelection(1);
        AppFlow.idle(100);
        assertEquals(0, MotorObject.MOTORS_MAP.get("1").linkage);
        // Motor 4 already links motor 2, so motor 1 cannot link motor 2 as well.
        MotorObject.MOTORS_MAP.get("4").linkage = 2;
        Settings.spinner_linkage.setSelection(2);
        AppFlow.idle(100);
        assertEquals(0, MotorObject.MOTORS_MAP.get("1").linkage);
        // The last frame shows motor 4 at 2 and motor 2 at -1, while motor 1 stays at 0.
        assertEquals("<0,MLM,4,0,-1,0,2>", AppFlow.lastWritten());
    }

    // J19
    @Test
    public void zeroPositionIsSetAfterJogging() throws Exception {
        Settings settings = settings();
        Controller.get().written.clear();
        // With the limits on, opening the calibration dialog turns them off with MLA 0, and
        // closing it turns them back on with MLA 1.
        MotorObject.MOTORS_MAP.get("1").setLimitsActive(true);

        settings.findViewById(R.id.calibrate).performClick();
        AlertDialog calibrate = AppFlow.dialog();
        assertTrue(sent("<1,MLA,2,1,0>"));
        View plus = calibrate.findViewById(R.id.settings_calibration_move_plus);
        touch(plus, MotionEvent.ACTION_DOWN);
        // Holding the plus button for 1300 ms moves the controller's motor 1 past 0.
        AppFlow.idle(1300);
        touch(plus, MotionEvent.ACTION_UP);
        assertTrue(Controller.get().motor(1, 1).position > 0);

        // Set makes the controller's current position the new zero and shows the zero-set toast.
        calibrate.findViewById(R.id.settings_calibrate_set).performClick();
        assertEquals(settings.getString(R.string.settings_zero_set), ShadowToast.getTextOfLatestToast());
        assertEquals(0.0, Controller.get().motor(1, 1).position, 1e-9);
        AppFlow.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sent("<1,MLA,2,1,1>"));
    }

    @Test
    public void autoCalibrationWithALimitSwitchAndTheWarningOfTheModeScreens() throws Exception {
        Controller.get().box(1).serial = "1068P001";
        Settings settings = settings();
        settings.findViewById(R.id.calibrate).performClick();
        AlertDialog calibrate = AppFlow.dialog();
        calibrate.findViewById(R.id.settings_limit_switch).performClick();
        calibrate.findViewById(R.id.settings_calibrate_set).performClick();
        // The limit-switch calibration sends CAL and sets the motor's calibration_status to 1
        // while it runs.
        assertTrue(sent("<1,CAL,3,1,0,1>"));
        AppFlow.idle(100);
        assertEquals(1, MotorObject.MOTORS_MAP.get("1").calibration_status);

        // A mode screen opened meanwhile warns; BACK closes that screen.
        settings.finish();
        // The applications screen is opened from Homescreen.context because Settings has been
        // finished.
        ApplicationScreen modes = AppFlow.open(Homescreen.context, R.id.home_box_applications, ApplicationScreen.class);
        Turntable turntable = AppFlow.open(modes, R.id.box_turntable, Turntable.class);
        AlertDialog warning = AppFlow.dialog();
        assertTrue(warning.isShowing());
        // The negative button closes only the turntable screen; the applications screen behind it
        // stays open.
        AppFlow.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(turntable.isFinishing());
        assertFalse(modes.isFinishing());

        // The controller reports the end of the calibration.
        AppFlow.idle(2000);
        assertEquals(0, MotorObject.MOTORS_MAP.get("1").calibration_status);
        assertFalse(Settings.auto_calibration_active);
    }

    // J20
    @Test
    public void copiedProfileIsSavedAndShared() throws Exception {
        Settings settings = settings();
        settings.findViewById(R.id.settings_copy_device).performClick();
        List<EditText> names = AppFlow.inDialog(EditText.class);
        // The space in the name becomes an underscore in the file name, so the profile is saved as
        // My_Slider.xml.
        names.get(0).setText("My Slider");
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(profile("My_Slider").exists());
        int device = MotorObject.MOTORS_MAP.get("1").getDevice();
        // The copy is added as a new device, and motor 1 switches to its index in DEVICES_NAMES.
        assertEquals("My Slider", MotionControlDevices.DEVICES_NAMES.get(device));
        assertEquals(View.VISIBLE, Settings.share.getVisibility());

        settings.findViewById(R.id.settings_share).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // Sharing starts a chooser, and the actual ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is a FileProvider content URI under the app's provider authority, not a file
        // path.
        assertEquals(FileProvider.getUriForFile(settings, "com.zalvizo.pinemotion.provider", profile("My_Slider")),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The "\A" delimiter makes next() read the whole file in one token.
        String xml = new Scanner(profile("My_Slider"), "UTF-8").useDelimiter("\\A").next();
        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        // Units are written as mm for units 0 and as degrees otherwise, and the ratio is written
        // with three decimals.
        assertTrue(xml, xml.contains("name=\"My Slider\" units=\"" + (motor.getUnits() == 0 ? "mm" : "degrees")
                + "\" ratio_revolution=\"" + String.format("%.3f", motor.getRatioRevolution()) + "\""));

        // Delete removes the file and puts the motor back on Default.
        settings.findViewById(R.id.settings_delete_device).performClick();
        // Confirming the delete removes the file and the device name, and motor 1 goes back to
        // device 0.
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(profile("My_Slider").exists());
        assertEquals(0, MotorObject.MOTORS_MAP.get("1").getDevice());
        assertFalse(MotionControlDevices.DEVICES_NAMES.contains("My Slider"));
    }

    /** Picks a file through the import button, as the system's document picker hands it back. */
    private static void importFile(Settings settings, final String fileName, String content) {
        // The bytes are captured once, and the supplier below wraps them in a new stream on each
        // open.
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + fileName);
        shadowOf(settings.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // The cursor answers every column with fileName, so the display-name lookup of the picked
        // URI returns the file name.
        shadowOf(settings.getContentResolver()).setCursor(uri, new BaseCursor() {
            public int getColumnIndex(String column) {
                return 0;
            }
            public boolean moveToFirst() {
                return true;
            }
            public String getString(int column) {
                return fileName;
            }
            public void close() {
            }
        });
        settings.findViewById(R.id.settings_import).performClick();
        // Takes the picker intent started by the import button and answers it with RESULT_OK and
        // the URI, as the document picker would.
        Intent picker = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        AppFlow.idle(100);
    }

    @Test
    public void profileImportRules() throws Exception {
        Settings settings = settings();
        int count = MotionControlDevices.DEVICES_NAMES.size();

        importFile(settings, "broken.xml", "not a profile");
        // list() returns null when a directory does not exist, so this check also needs the
        // profile directory to be there and empty.
        assertEquals(0, profile("x").getParentFile().list().length);
        assertEquals(0, MotorObject.MOTORS_MAP.get("1").getDevice());
        assertEquals(count, MotionControlDevices.DEVICES_NAMES.size());

        // The name in this profile is already among the devices, so it is refused with a toast and
        // the device count does not change.
        importFile(settings, "nt.xml", "<bfm_motor version=\"c\"><data name=\"BFM NT Head\" units=\"degrees\" ratio_revolution=\"32.000\" current=\"1.2\"/></bfm_motor>");
        assertEquals(settings.getString(R.string.profile_name_exists_text), ShadowToast.getTextOfLatestToast());
        assertEquals(count, MotionControlDevices.DEVICES_NAMES.size());

        // A profile with a new name is saved under its name with underscores, and motor 1 switches
        // to it.
        importFile(settings, "friend.xml", "<bfm_motor version=\"c\"><data name=\"Friend Rail\" units=\"mm\" ratio_revolution=\"8.000\" current=\"0.9\"/></bfm_motor>");
        assertTrue(profile("Friend_Rail").exists());
        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        assertEquals("Friend Rail", MotionControlDevices.DEVICES_NAMES.get(motor.getDevice()));
    }

    // J21
    @Test
    public void globalSlidersAreSavedAndSent() throws Exception {
        Settings settings = settings();
        Controller.get().written.clear();
        // Child 0 of motorsContainer opens the global settings view rather than a motor's view.
        Settings.motorsContainer.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, Settings.mainViewGlobal.getVisibility());

        // The response is stored as soon as the progress changes, without waiting for the drag to
        // end.
        Settings.slider_slidebar_response.setProgress(30);
        assertEquals(30, prefs().getInt("slide_bar_response", 0));

        // Below 1 rev/s the bar is set back to 1.
        Settings.slider_max_rev.setProgress(5);
        // Progress is in tenths of a revolution per second. 5, which is 0.5, is raised to 10,
        // which is sent as MRM 10 and stored as "1.0".
        shadowOf(Settings.slider_max_rev).getOnSeekBarChangeListener().onStopTrackingTouch(Settings.slider_max_rev);
        assertEquals(10, Settings.slider_max_rev.getProgress());
        assertTrue(sent("<1,MRM,1,10>"));
        assertEquals("1.0", prefs().getString("max_rev", ""));
        // 25 is at or above the minimum, so it is sent unchanged as 2.5 rev/s.
        Settings.slider_max_rev.setProgress(25);
        shadowOf(Settings.slider_max_rev).getOnSeekBarChangeListener().onStopTrackingTouch(Settings.slider_max_rev);
        assertTrue(sent("<1,MRM,1,25>"));

        // The jog buttons ramp with the response.
        Settings.motorsContainer.findViewById(1).performClick();
        settings.findViewById(R.id.calibrate).performClick();
        View plus = AppFlow.dialog().findViewById(R.id.settings_calibration_move_plus);
        // A press released at once still sends a jog frame, and with the response set to 30 that
        // frame carries 300.
        touch(plus, MotionEvent.ACTION_DOWN);
        touch(plus, MotionEvent.ACTION_UP);
        assertTrue(sent("<1,MCI,2,1,300>"));
    }

    // J22
    @Test
    public void quickSetupAppliesTheChosenDevices() throws Exception {
        Homescreen home = AppFlow.connected();
        shadowOf(home).clickMenuItem(R.id.quick_setup);
        AppFlow.idle(100);
        AlertDialog quick = AppFlow.dialog();
        ViewGroup motors = (ViewGroup) quick.findViewById(R.id.quick_motor_setup_maincontainer);
        // The first motor's spinner is nested inside the container: child 1 of row 0, and then
        // that view's child 0.
        Spinner first = (Spinner) ((ViewGroup) ((ViewGroup) motors.getChildAt(0)).getChildAt(1)).getChildAt(0);
        first.setSelection(12);
        AppFlow.idle(100);
        Controller.get().written.clear();
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        // Applying the setup shows Homescreen.progress, so the check waits until it closes.
        AppFlow.runUntil(() -> !Homescreen.progress.isShowing());

        assertEquals(12, prefs().getInt(motorKey(1) + "device", -1));
        // The written list is the failure message, so a missed frame shows everything that was
        // sent.
        assertTrue(Controller.get().written.toString(), sent("<1,MRU,2,1,500000>"));
    }

    @Test
    public void quickSetupActivatesAnUndetectedMotor() throws Exception {
        // Removing motor 4 from box 1 before connecting leaves only 3 motors detected.
        Controller.get().box(1).motors.remove(4);
        Homescreen home = AppFlow.connected();
        assertEquals(3, MotorObject.MOTORS_MAP.size());
        shadowOf(home).clickMenuItem(R.id.quick_setup);
        AppFlow.idle(100);
        List<CheckBox> boxes = AppFlow.inDialog(CheckBox.class);
        // Only the motor that was not detected gets a check box.
        assertEquals(1, boxes.size());
        boxes.get(0).setChecked(true);
        // Checking the box sends MED with 1 for motor 4, and the controller has four motors again.
        assertTrue(sent("<1,MED,2,4,1>"));
        assertEquals(4, Controller.get().box(1).motors.size());
    }

    // J23
    @Test
    public void setupAssistantMeasuresAndSavesAProfile() throws Exception {
        Settings settings = settings();
        settings.findViewById(R.id.settings_add_device).performClick();
        AppFlow.dialog().findViewById(R.id.motor_assistant_1_slider).performClick();
        AlertDialog measure = AppFlow.dialog();
        // Choosing the slider sends a current of 4, which in the same tenths as 12 for 1.2 A means
        // 0.4 A.
        assertTrue(sent("<1,MCU,2,1,4>"));

        // Begin, jog the rail 10 cm (the stand-in's motor turns 100 units), done.
        measure.findViewById(R.id.motor_assistant_2_begin).performClick();
        View forward = measure.findViewById(R.id.motor_assist_2_move_forward);
        touch(forward, MotionEvent.ACTION_DOWN);
        // A 2300 ms press moves the controller's motor by 100 units.
        AppFlow.idle(2300);
        touch(forward, MotionEvent.ACTION_UP);
        assertEquals(100.0, Controller.get().motor(1, 1).position, 1e-6);
        measure.findViewById(R.id.motor_assistant_2_done).performClick();
        // Done sends the distance moved since begin, 100, as MRR.
        assertTrue(sent("<1,MRR,2,1,100>"));
        // After idling, motor 1's ratio is 30.0, which step 3 later saves as 30.000.
        AppFlow.idle(100);
        assertEquals(30.0, MotorObject.MOTORS_MAP.get("1").getRatioRevolution(), 1e-9);
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);

        ((EditText) AppFlow.dialog().findViewById(R.id.motor_assist_3_name)).setText("Measured Rail");
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        // A free name saves the profile and selects it as motor 1's device.
        assertEquals(settings.getString(R.string.quick_setup_3_name_saved), ShadowToast.getTextOfLatestToast());
        String xml = new Scanner(profile("Measured_Rail"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(xml, xml.contains("units=\"mm\" ratio_revolution=\"30.000\""));
        assertEquals("Measured Rail", MotionControlDevices.DEVICES_NAMES.get(MotorObject.MOTORS_MAP.get("1").getDevice()));
    }

    @Test
    public void setupAssistantChecks() throws Exception {
        Settings settings = settings();
        settings.findViewById(R.id.settings_add_device).performClick();
        AppFlow.dialog().findViewById(R.id.motor_assistant_1_pantilt).performClick();
        AlertDialog first = AppFlow.dialog();

        // Next before the motor moved: the step opens again.
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        // Pressing Next before any move shows the need-move toast and opens the step again as a
        // new dialog.
        assertEquals(settings.getString(R.string.quick_setup_2_need_move), ShadowToast.getTextOfLatestToast());
        AlertDialog measure = AppFlow.dialog();
        // The != compares objects, so the check passes only if a new dialog was built, not the old
        // one kept.
        assertTrue(measure != first && measure.isShowing());

        // Moved but not measured (no begin/done): the step asks for the measurement.
        View back = measure.findViewById(R.id.motor_assist_2_move_back);
        // Moving without begin and done leaves no measurement, so Next asks for the distance
        // instead.
        touch(back, MotionEvent.ACTION_DOWN);
        AppFlow.idle(1000);
        touch(back, MotionEvent.ACTION_UP);
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.settings_move_distance), ShadowToast.getTextOfLatestToast());

        // Done without begin measures nothing.
        Controller.get().written.clear();
        AppFlow.dialog().findViewById(R.id.motor_assistant_2_done).performClick();
        // Without begin, done sends no MRR frame.
        assertTrue(Controller.get().written.isEmpty());

        // Step 3 refuses a name that is taken.
        measure = AppFlow.dialog();
        // Runs the full begin, move and done sequence so that step 3 is reached.
        measure.findViewById(R.id.motor_assistant_2_begin).performClick();
        View forward = measure.findViewById(R.id.motor_assist_2_move_forward);
        touch(forward, MotionEvent.ACTION_DOWN);
        AppFlow.idle(1000);
        touch(forward, MotionEvent.ACTION_UP);
        measure.findViewById(R.id.motor_assistant_2_done).performClick();
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) AppFlow.dialog().findViewById(R.id.motor_assist_3_name)).setText("PT Head");
        // A name that is already taken is refused with a toast, and no profile file is written for
        // it.
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.quick_setup_3_name_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(profile("PT_Head").exists());
    }
}
