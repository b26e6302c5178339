/*
 * Opens the Connections screen on a connected app and checks what each control does for a
 * controller and its motors. The checks go through rows built by Connections.expListAdapter and
 * through the frames recorded in Controller.get().written. The controls cover blinking, device
 * info, renaming, factory reset, night mode, adding a controller, presets, re-enumeration and the
 * game controller settings. reset restores the static state these tests change, because the app
 * keeps it across activities. Rows are fetched again from the adapter after each change, so a
 * check reads the row as the adapter builds it at that moment.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * The controller list of Connections and what it does with a controller (J7 to J12), its presets
 * (J13) and the game controller settings (J14), on the controller stand-in.
 */
@RunWith(AppTestRunner.class)
public class ConnectionsJobsTest {

    /**
     * The values ProModeObject.ps4ButtonsFunction is reset to before each test. The game
     * controller tests rewrite that static array.
     */
    private static final int[] PS4_DEFAULTS = {0, 4, 2, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Before
    public void reset() {
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        BoxObject.nightModeActive = false;
        Connections.request_mac = false;
        Connections.activity_active = false;
        // Copies into the existing array instead of assigning a new one, so any reference already
        // held to ProModeObject.ps4ButtonsFunction also sees the reset values.
        System.arraycopy(PS4_DEFAULTS, 0, ProModeObject.ps4ButtonsFunction, 0, PS4_DEFAULTS.length);
        ProModeObject.ps4LedFunction = 0;
        ProModeObject.ps4JoystickInvert[0] = false;
    }

    private static Connections connections() throws Exception {
        // Reaches Connections the way a user does, through the connections tile of a connected
        // home screen, and returns the started activity.
        return AppFlow.open(AppFlow.connected(), R.id.home_box_connections, Connections.class);
    }

    private static View group(int position) {
        // Fetches a group row as the list would, with no view passed for reuse.
        return Connections.expListAdapter.getGroupView(position, false, null, Connections.expListView);
    }

    private static View child(int group, int position) {
        return Connections.expListAdapter.getChildView(group, position, false, null, Connections.expListView);
    }

    private static boolean sent(String frame) {
        // True only if this exact frame string appears in the written list. Order and repeats are
        // not checked.
        return Controller.get().written.contains(frame);
    }

    @Test
    public void listShowsTheControllerAndItsMotorsAndBlinks() throws Exception {
        connections();
        assertEquals(1, Connections.expListAdapter.getGroupCount());
        assertEquals("Controller 1", ((TextView) group(0).findViewById(R.id.laptop)).getText().toString());
        // The connected Controller starts with a single box of four motors.
        assertEquals(4, Connections.expListAdapter.getChildrenCount(0));
        group(0).findViewById(R.id.show).performClick();
        assertTrue(sent("<1,BL,0>"));
        // The toast joins the group's label and the blinking text.
        assertEquals("Controller 1 " + AppFlow.text(R.string.connections_led_blinking), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceInfoShowsWhatTheControllerReports() throws Exception {
        connections();
        group(0).findViewById(R.id.info_box).performClick();
        // Gives the MAC query and its reply time to finish before the progress dialog and the
        // message are checked.
        AppFlow.idle(500);
        assertTrue(sent("<1,MAC,0>"));
        assertFalse(ExpandableListAdapter.progress.isShowing());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(info).getMessage().toString();
        // 12.0V and firmware 48 are what the Controller reports when a test does not set them.
        assertTrue(message, message.contains("1068ZP001") && message.contains("12.0V") && message.contains("48"));
    }

    @Test
    public void demoDeviceInfoShowsTheDemoController() throws Exception {
        AppFlow.open(AppFlow.demo(), R.id.home_box_connections, Connections.class);
        group(0).findViewById(R.id.info_box).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // In demo mode the dialog is built without writing a single frame to the Controller.
        assertTrue(Controller.get().written.isEmpty());
    }

    @Test
    public void renamingAMotorChangesItsNameInTheList() throws Exception {
        connections();
        child(0, 1).findViewById(R.id.edit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The motor rename dialog's view is the name field itself.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("Slider");
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        // Child positions start at 0 and motor keys at 1, so child 1 of group 0 is motor "2".
        assertEquals("Slider", MotorObject.MOTORS_MAP.get("2").getName());
        assertEquals("Slider", ((TextView) child(0, 1).findViewById(R.id.laptop)).getText().toString());
    }

    private static EditText controllerName(AlertDialog dialog) {
        // The controller rename dialog holds a LinearLayout, and its child at index 1 is the name
        // field.
        return (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
    }

    @Test
    public void renamingTheControllerSendsTheNameAndNeedsOne() throws Exception {
        connections();
        group(0).findViewById(R.id.rename_box).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        controllerName(dialog).setText("Crane");
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sent("<1,BCN,1,Crane>"));

        // The second attempt confirms with the name left empty. No frame may be written, and a
        // fresh dialog must be showing so the user can type again.
        int count = Controller.get().written.size();
        View rename = group(0).findViewById(R.id.rename_box);
        rename.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertEquals(count, Controller.get().written.size());
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With version "19" the click shows the firmware toast and opens no dialog, so the count
        // of shown dialogs must not change.
        BoxObject.BOX_MAP.get("1").setVersionNumber("19");
        int dialogs = ShadowDialog.getShownDialogs().size();
        rename.performClick();
        assertEquals(AppFlow.text(R.string.needs_firmware_2_0), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void factoryResetAsksAndIsHiddenOnSecondGeneration() throws Exception {
        // Set before connecting so the box reports this serial. With it the reset control is
        // visible, while the serial set further down hides it.
        Controller.get().box(1).serial = "1068P001";
        connections();
        View reset = group(0).findViewById(R.id.edit_box);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        // Cancelling must send nothing. Only the confirmed second attempt sends the reset frame.
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(sent("<1,FUE,0>"));
        reset.performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sent("<1,FUE,0>"));

        // Changing the BoxObject directly is enough, because the row is rebuilt from it without
        // reconnecting.
        BoxObject.BOX_MAP.get("1").setMacAddress("1068ZP001");
        assertEquals(View.GONE, group(0).findViewById(R.id.edit_box).getVisibility());
    }

    @Test
    public void nightModeSwitchesOnAndOff() throws Exception {
        Connections screen = connections();
        screen.findViewById(R.id.night_mode).performClick();
        assertTrue(BoxObject.nightModeActive);
        // The switch sends the new state, 1 when turning on and 0 when turning off, and flips
        // BoxObject.nightModeActive to match.
        assertTrue(sent("<0,SNM,1,1>"));
        screen.findViewById(R.id.night_mode).performClick();
        assertFalse(BoxObject.nightModeActive);
        assertTrue(sent("<0,SNM,1,0>"));
    }

    @Test
    public void addingAControllerListsItsMotors() throws Exception {
        // A box the add flow will find, with two motors.
        Controller.get().nearby.add(new Controller.Box("1068ZP002", 2));
        Connections screen = connections();
        screen.findViewById(R.id.add_controller).performClick();
        assertTrue(sent("<1,BCC,0>"));
        // Waits until the second controller appears. The totals below then expect 4 + 2 = 6
        // motors.
        AppFlow.runUntil(() -> Connections.expListAdapter.getGroupCount() >= 2);
        assertFalse(Connections.progress.isShowing());
        assertEquals(2, Connections.expListAdapter.getGroupCount());
        assertEquals(2, Connections.expListAdapter.getChildrenCount(1));
        assertEquals(6, MotorObject.MOTORS_MAP.size());
    }

    @Test
    public void addControllerNeedsAMultiControllerBox() throws Exception {
        // With this serial the add button is hidden from the start.
        Controller.get().box(1).serial = "1068Z001";
        Connections screen = connections();
        assertEquals(View.GONE, screen.findViewById(R.id.add_controller).getVisibility());
    }

    @Test
    public void gameControllerOpensOnlyForSecondGeneration() throws Exception {
        Connections screen = connections();
        screen.findViewById(R.id.connections_game_controller).performClick();
        assertEquals(GameControllerSettings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        BoxObject.BOX_MAP.get("1").setMacAddress("1068P001");
        screen.findViewById(R.id.connections_game_controller).performClick();
        assertEquals(AppFlow.text(R.string.only_for_pine_2), ShadowToast.getTextOfLatestToast());
        // A null next activity means no activity was started.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void presetsSaveAndLoadTheMotorNames() throws Exception {
        Connections screen = connections();
        MotorObject.MOTORS_MAP.get("1").setName("Pan");
        screen.findViewById(R.id.save_connections).performClick();
        // Item 1 is the preset slot saved to. last_saved_date falls back to "-", so a different
        // value proves the save wrote it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String date = RuntimeEnvironment.getApplication().getSharedPreferences("BoxConnections", Context.MODE_PRIVATE)
                .getString("last_saved_date", "-");
        assertNotEquals("-", date);
        assertEquals(date, ((TextView) screen.findViewById(R.id.last_saved)).getText().toString());
        assertEquals(AppFlow.text(R.string.presets_saved_text), ShadowToast.getTextOfLatestToast());

        MotorObject.MOTORS_MAP.get("1").setName("Tilt");
        screen.findViewById(R.id.open_connections).performClick();
        // Loading slot 1 restores "Pan" over the later rename to "Tilt", both in the map and on
        // the list row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Pan", MotorObject.MOTORS_MAP.get("1").getName());
        assertEquals("Pan", ((TextView) child(0, 0).findViewById(R.id.laptop)).getText().toString());
        // A preset never saved leaves the names.
        screen.findViewById(R.id.open_connections).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Pan", MotorObject.MOTORS_MAP.get("1").getName());
    }

    @Test
    public void updateEnumeratesTheMotorsAgain() throws Exception {
        Connections screen = connections();
        // Takes one of box 1's four motors away, so re-enumeration should end with three.
        Controller.get().box(1).motors.remove(4);
        screen.findViewById(R.id.update_connections).performClick();
        // The update button sends this query to start enumerating again.
        assertTrue(sent("<0,ID,2,1,0>"));
        // The game controller tapped before the controller has answered.
        screen.findViewById(R.id.connections_game_controller).performClick();
        assertEquals(AppFlow.text(R.string.only_for_pine_2), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        AppFlow.runUntil(() -> MotorObject.MOTORS_MAP.size() == 3);
        // The extra idle and the repeated check show that no later reply brings the removed motor
        // back.
        AppFlow.idle(100);
        assertEquals(3, MotorObject.MOTORS_MAP.size());
        assertEquals(3, Connections.expListAdapter.getChildrenCount(0));
    }

    private static GameControllerSettings gameController() throws Exception {
        // The settings screen is opened from the Connections screen's game controller button.
        return AppFlow.open(connections(), R.id.connections_game_controller, GameControllerSettings.class);
    }

    @Test
    public void gameControllerSticksAreSentAndSaved() throws Exception {
        GameControllerSettings screen = gameController();
        AppFlow.idle(100);
        ((Spinner) screen.findViewById(R.id.ps4_spinner_joystick_left_horizontal)).setSelection(4);
        AppFlow.idle(100);
        // Motor 4 moves from the left stick's vertical axis to its horizontal one.
        assertEquals(4, ProModeObject.ps4ButtonsFunction[0]);
        assertEquals(0, ProModeObject.ps4ButtonsFunction[1]);
        // written.toString() as the message prints every frame sent if the expected one is
        // missing.
        assertTrue(Controller.get().written.toString(), sent("<0,PS4,1,EACDB4444>"));
        // The choice is also saved under gc_button_0 in HomescreenData.
        assertEquals(4, RuntimeEnvironment.getApplication().getSharedPreferences("HomescreenData", Context.MODE_PRIVATE)
                .getInt("gc_button_0", 0));

        screen.findViewById(R.id.ps4_settings_joystick_left_horizontal).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Toggling the invert switch and confirming sets the invert flag for the left stick's
        // horizontal axis and sends the matching frame.
        dialog.findViewById(R.id.game_controller_settings_switch_invert).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ProModeObject.ps4JoystickInvert[0]);
        assertTrue(Controller.get().written.toString(), sent("<0,PS6,1,100000>"));
    }

    @Test
    public void gameControllerLedNeedsFirmware44() throws Exception {
        // With firmware "43" the LED row is hidden, and the LED function set to 2 beforehand is
        // reset to 0 on opening.
        Controller.get().box(1).firmware = "43";
        ProModeObject.ps4LedFunction = 2;
        GameControllerSettings screen = gameController();
        assertEquals(View.GONE, screen.findViewById(R.id.gameControllerLedRow).getVisibility());
        assertEquals(0, ProModeObject.ps4LedFunction);
    }
}
