package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

/**
 * About (J59) and the video tutorials (J60) from the home screen, and the firmware update over
 * Wi-Fi (J61) that the home screen offers when an update is available.
 */
@RunWith(AppTestRunner.class)
public class AboutJobsTest {

    /**
     * Runs on both sides of each test so that an update flag or a started OTA does not carry over
     * into the next test.
     */
    @Before
    @After
    public void reset() {
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        BoxObject.update_available = false;
        BoxObject.ota_started = false;
    }

    @Test
    public void aboutAndTutorialsOpenFromTheHomeScreen() throws Exception {
        Homescreen home = AppFlow.demo();
        About about = AppFlow.open(home, R.id.home_box_about, About.class);
        assertEquals("About", about.getActionBar().getTitle().toString());

        TutorialsActivity tutorials = AppFlow.open(home, R.id.home_box_tutorials, TutorialsActivity.class);
        WebView video = (WebView) tutorials.findViewById(R.id.video_tutorial_1);
        // Only the end of the URL is checked, so the host in front of it does not matter.
        assertTrue(shadowOf(video).getLastLoadedUrl().endsWith("/en/learn/video-tutorials/"));
    }

    /**
     * Fills the Wi-Fi form of the dialog shown last and presses OK. It returns that dialog so the
     * caller can tell whether a new dialog replaced it.
     */
    private static AlertDialog fill(String name, String password) {
        AlertDialog dialog = AppFlow.dialog();
        ((EditText) dialog.findViewById(R.id.networkName)).setText(name);
        ((EditText) dialog.findViewById(R.id.networkPassword)).setText(password);
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    @Test
    public void anOlderFirmwareIsOfferedTheUpdateThatSendsTheWifiCredentialsInHalves() throws Exception {
        Controller.get().box(1).firmware = "45";
        Homescreen home = AppFlow.connected();
        assertEquals(home.getString(R.string.update_available), shadowOf(AppFlow.dialog()).getTitle().toString());
        assertEquals("4.8\nTrigger menu for video, faster keyframe upload.",
                ((TextView) AppFlow.dialog().findViewById(R.id.ota_update_version)).getText().toString());

        // Empty or longer than 18 characters: a toast, and the dialog comes again.
        AlertDialog first = fill("", "secret");
        assertEquals(home.getString(R.string.wifi_character_none), ShadowToast.getTextOfLatestToast());
        // After the toast, the latest dialog is a new one, not the one that was filled.
        assertFalse(ShadowDialog.getLatestDialog() == first);
        fill("NetworkNameLongerThan18", "secret");
        assertEquals(home.getString(R.string.wifi_character_limit), ShadowToast.getTextOfLatestToast());
        // Neither rejected form started the update.
        assertFalse(BoxObject.ota_started);

        fill("HomeNetwork5G", "pass1234567");
        // The 13-character name goes out as its first 9 characters (HomeNetwo) and the remaining 4
        // (rk5G). The 11-character password goes out as 9 (pass12345) and 2 (67). The OTA frame
        // follows. containsAll does not check the order of the frames.
        assertTrue(Controller.get().written.containsAll(Arrays.asList("<0,O1,1,HomeNetwo>", "<0,O2,1,rk5G>",
                "<0,N1,1,pass12345>", "<0,N2,1,67>", "<0,OTA,0>")));
        assertTrue(BoxObject.ota_started);
        assertEquals(home.getString(R.string.ota_started), shadowOf(AppFlow.dialog()).getTitle().toString());
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the OTA dialog takes the app back to the device scan screen.
        assertEquals(DeviceScanActivity.class.getName(), AppFlow.nextStarted(home).getComponent().getClassName());
    }

    /** The newest firmware, or no answer from the firmware-info address: Homescreen opens without the offer. */
    @Test
    public void noUpdateIsOfferedAtTheNewestFirmwareOrWithoutFirmwareInfo() throws Exception {
        AppFlow.connected();
        assertFalse(AppFlow.dialog().isShowing());

        Controller.get().box(1).firmware = "45";
        // With firmware 45 the offer would come if the firmware info arrived, so its fetch is
        // stopped here.
        StartApp.firmwareInfo.stop(0);
        try {
            // The default check waits for the newest firmware to be known, which would not happen
            // here, so the tap is made at once.
            AppFlow.connected(() -> true);
            assertFalse(AppFlow.dialog().isShowing());
        } finally {
            // Cleared in finally, so the stopped instance does not reach another test even when an
            // assertion fails.
            StartApp.firmwareInfo = null;
        }
    }
}
