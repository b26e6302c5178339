/*
 * Opens the modes screen over a connection made through AppFlow and exercises its tiles, the
 * cameras dialog from the menu, and the Info page. The tiles are checked through tap, which clears
 * earlier started intents, clicks, and returns the screen started or null. Each refusal is then
 * checked by the text of the latest toast. The mode and motor state that the tiles check is
 * static: reset sets it before each test, and the tests change it in place.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * The mode menu and its checks (J4), the camera selection of each mode (J5) and the manual at each
 * screen's section (J6), reached from the launcher through the home screen.
 */
@RunWith(AppTestRunner.class)
public class ApplicationScreenJobsTest {

    @Before
    public void reset() {
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        // Every mode starts idle, so no tile refuses because of a mode that an earlier test left
        // running.
        TimelapseObject.timelapse_status = 0;
        VideoObject.video_status = 0;
        ProModeObject.mode_status = 0;
        Intervalometer.activity_active = false;
    }

    private static ApplicationScreen modes() throws Exception {
        return AppFlow.open(AppFlow.connected(), R.id.home_box_applications, ApplicationScreen.class);
    }

    /** Taps a tile and returns the screen it started, or null when it only showed a toast. */
    private static String tap(ApplicationScreen screen, int tile) {
        // Cleared first, so a screen started earlier in the test is not taken for the one this tap
        // started.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(tile).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // No intent means the tile refused, and the caller reads the toast instead.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void timelapseTileOpensTimelapse() throws Exception {
        assertEquals(Timelapse.class.getName(), tap(modes(), R.id.box_timelapse));
        assertTrue(TimelapseObject.initial_open);
    }

    @Test
    public void tilesCheckRunningModesAndMotors() throws Exception {
        // Video is marked as running before the screen opens, so the active icons are shown from
        // this state.
        VideoObject.video_status = 1;
        ApplicationScreen screen = modes();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_active_icon).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.timelapse_active_icon).getVisibility());
        // A running Video refuses the Timelapse tile with the mode-running text, and the
        // Virtualshot tile with a different, recording text.
        assertNull(tap(screen, R.id.box_timelapse));
        assertEquals(AppFlow.text(R.string.mode_running), ShadowToast.getTextOfLatestToast());
        assertNull(tap(screen, R.id.box_virtualshot));
        assertEquals(AppFlow.text(R.string.not_while_recording), ShadowToast.getTextOfLatestToast());
        // A running mode's own tile reopens it; the intervalometer has no checks.
        assertEquals(Video.class.getName(), tap(screen, R.id.box_video));
        assertEquals(Intervalometer.class.getName(), tap(screen, R.id.box_cameras));
        VideoObject.video_status = 0;

        // No motors and no controller, as right after Connections' Update.
        MotorObject.MOTORS_MAP = new HashMap<>();
        // The maps are emptied after the screen opened, which shows that the tiles read them at
        // the moment of the tap.
        BoxObject.BOX_MAP = new HashMap<>();
        assertNull(tap(screen, R.id.box_macro));
        assertEquals(AppFlow.text(R.string.connect_motors), ShadowToast.getTextOfLatestToast());
        assertNull(tap(screen, R.id.box_freerun));
        assertEquals(AppFlow.text(R.string.connect_motors), ShadowToast.getTextOfLatestToast());
        // Astro still opens with both maps empty.
        assertEquals(Astro.class.getName(), tap(screen, R.id.box_astro));
    }

    @Test
    public void tilesCheckTheRig() throws Exception {
        Controller.get().boxes.set(0, new Controller.Box("1068ZP001", 1));
        Controller.get().box(1).firmware = "19";
        ApplicationScreen screen = modes();
        assertNull(tap(screen, R.id.box_360timelapse));
        assertEquals("Connect at least 2 motors to use 360 Time-Lapse Mode.", ShadowToast.getTextOfLatestToast());
        assertNull(tap(screen, R.id.box_macro));
        assertEquals(AppFlow.text(R.string.needs_firmware_2_0), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the cameras dialog from the options menu; it is then the latest alert dialog.
     */
    private static AlertDialog cameras(ApplicationScreen screen) {
        shadowOf(screen).clickMenuItem(R.id.cameras);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Each mode's row in the dialog is a LinearLayout whose children are the camera check boxes,
     * with index 0 for the first camera.
     */
    private static CheckBox camera(AlertDialog dialog, int mode, int index) {
        return (CheckBox) ((LinearLayout) dialog.findViewById(mode)).getChildAt(index);
    }

    @Test
    public void camerasSelectionSendsAndSavesEachModesCameras() throws Exception {
        ApplicationScreen screen = modes();
        AlertDialog dialog = cameras(screen);
        camera(dialog, R.id.camera_selection_timelapse, 0).performClick();
        camera(dialog, R.id.camera_selection_scan, 1).performClick();
        // The selection is sent and saved when the dialog is closed with its negative button.
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(Controller.get().written.contains("<1,CSU,2,0111,1110>"));
        String mac = BoxObject.BOX_MAP.get("1").getMacAddress();
        // The choice is stored in HomescreenData under the controller's MAC, the camera number and
        // the mode. The default of true makes this fail if nothing was saved.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("HomescreenData", Context.MODE_PRIVATE)
                .getBoolean(mac + "_1_use_for_timelapse", true));
    }

    @Test
    public void camerasSelectionNeedsOneCameraPerModeAndLocksARunningMode() throws Exception {
        ApplicationScreen screen = modes();
        // Timelapse is marked running after the screen opened and before the menu tap, so it is
        // the dialog that reads it and locks that row.
        TimelapseObject.timelapse_status = 1;
        AlertDialog dialog = cameras(screen);
        assertFalse(camera(dialog, R.id.camera_selection_timelapse, 0).isEnabled());
        assertTrue(camera(dialog, R.id.camera_selection_gigapixel, 0).isEnabled());
        camera(dialog, R.id.camera_selection_gigapixel, 0).performClick();
        // Both gigapixel cameras were checked, since the toast below comes up; two clicks leave
        // that mode with none.
        camera(dialog, R.id.camera_selection_gigapixel, 1).performClick();
        int sent = Controller.get().written.size();
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("At least ONE camera needs to be selected for each mode.", ShadowToast.getTextOfLatestToast());
        // The refused selection writes nothing. The dialog shown again keeps the unchecked boxes
        // instead of going back to the saved state.
        assertEquals(sent, Controller.get().written.size());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertFalse(camera(again, R.id.camera_selection_gigapixel, 1).isChecked());
    }

    @Test
    public void infoOpensAtTheSectionOfTheScreen() throws Exception {
        // The home screen is kept, so that each screen whose Info is checked opens from it.
        Homescreen home = AppFlow.connected();
        ApplicationScreen screen = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        shadowOf(screen).clickMenuItem(R.id.action_info);
        Info info = AppFlow.start(AppFlow.nextStarted(screen), Info.class);
        // Runs the work that Info posts after its setup, so the visibilities below are final.
        AppFlow.idle(100);
        assertEquals(View.VISIBLE, info.findViewById(R.id.manual_content_container_home).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.manual_content_container_connections).getVisibility());

        Connections connections = AppFlow.open(home, R.id.home_box_connections, Connections.class);
        shadowOf(connections).clickMenuItem(R.id.action_info);
        info = AppFlow.start(AppFlow.nextStarted(connections), Info.class);
        // Opened from Connections, only the connections section is open and the home section is
        // folded.
        assertEquals(View.VISIBLE, info.findViewById(R.id.manual_content_container_connections).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.manual_content_container_home).getVisibility());
        // A header folds its section and opens it again.
        info.findViewById(R.id.manual_button_connections).performClick();
        assertEquals(View.GONE, info.findViewById(R.id.manual_content_container_connections).getVisibility());

        // Opened from Settings, the page shows the settings section's text, scrolled into view.
        Settings settings = AppFlow.open(home, R.id.home_box_settings, Settings.class);
        shadowOf(settings).clickMenuItem(R.id.action_info);
        info = AppFlow.start(AppFlow.nextStarted(settings), Info.class);
        AppFlow.idle(100);
        TextView text = (TextView) ((LinearLayout) info.findViewById(R.id.manual_content_container_settings)).getChildAt(0);
        assertEquals(AppFlow.text(R.string.manual_text_settings), text.getText().toString());
        ScrollView page = info.findViewById(R.id.manual_scrollview);
        int top = info.findViewById(R.id.manual_main_container_settings).getTop();
        // The page has scrolled away from the top, and the settings section's top lies within the
        // visible window from scrollY to scrollY plus the height.
        assertTrue(page.getScrollY() > 0 && top >= page.getScrollY() && top < page.getScrollY() + page.getHeight());
    }
}
