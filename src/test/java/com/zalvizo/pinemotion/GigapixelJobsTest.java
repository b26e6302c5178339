/*
 * Drives the gigapixel screen from start to finish through the app's own flow. Each test opens it
 * from the home screen through the applications screen and picks pan and tilt motors in the motor
 * dialog. It then records two corners by setting motor positions on the Controller and tapping the
 * corner buttons. Finally it checks the messages gathered in controller.written, the motor
 * positions and the saved preferences. The screen keeps its state in static fields of Gigapixel,
 * GigapixelObject and the fragments, so reset clears them around every test.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/**
 * Gigapixel (J41–J43) from ApplicationScreen's tile on the controller stand-in.
 */
@RunWith(AppTestRunner.class)
public class GigapixelJobsTest {

    /**
     * Set in open from Controller.get(), so open must run before setCorner or any assertion reads
     * motor positions or written messages through it.
     */
    private Controller controller;

    /**
     * Runs both before and after each test because the screen state is static; a leftover status
     * or corner flag would change the next test. The defaults of 20 columns by 10 rows match the
     * 200 frames.
     */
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
        GigapixelObject.focal_lenght = 200;
        GigapixelObject.overlap = 30;
        GigapixelObject.num_columns = 20;
        GigapixelObject.num_rows = 10;
        GigapixelObject.num_frames = 200;
    }

    /** Opens the gigapixel screen from the app's start and picks pan and tilt in its motor dialog. */
    private Gigapixel open(int pan, int tilt) throws Exception {
        controller = Controller.get();
        Homescreen home = AppFlow.connected();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Gigapixel screen = AppFlow.open(apps, R.id.box_gigapixel, Gigapixel.class);
        // The dialog's first spinner picks pan and the second picks tilt. The arguments are item
        // positions, so open(4, 4) gives both the same entry, which the third test expects to be
        // refused.
        List<Spinner> spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(pan);
        spinners.get(1).setSelection(tilt);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        return screen;
    }

    /**
     * Sets motor 1.1 (pan) and motor 1.2 (tilt) before the tap so the corner captures these
     * values. It then waits until the screen no longer requests positions, so the next step sees
     * the corner stored.
     */
    private void setCorner(View button, double pan, double tilt) throws InterruptedException {
        controller.motor(1, 1).position = pan;
        controller.motor(1, 2).position = tilt;
        button.performClick();
        AppFlow.runUntil(() -> !Gigapixel.request_positions_gigapixel);
    }

    @Test
    public void aGigapixelRunCapturesItsCornersAndEndsOnTheController() throws Exception {
        open(0, 1);
        // Spinner positions 0 and 1 give motor 1 the use value 1 and motor 2 the use value 2.
        assertEquals(1, MotorObject.MOTORS_MAP.get("1").getUseGigapixel());
        assertEquals(2, MotorObject.MOTORS_MAP.get("2").getUseGigapixel());

        setCorner(Gigapixel.upperLeftCornerButton, 100, 50);
        setCorner(Gigapixel.lowerRightCornerButton, 300, 150);
        assertTrue(Gigapixel.setUpperLeft && Gigapixel.setLowerRight);
        assertEquals(View.VISIBLE, Gigapixel.lowerRightCheck.getVisibility());
        // Corner entries are kept in order, upper left then lower right, keyed like the
        // controller's motor(1, 1). Entry 0 holds pan 100 from the first corner and entry 1 holds
        // tilt 150 from the second.
        assertEquals(100.0, GigapixelObject.GigapixelPositions_LIST.get(0).positions.get("1.1"), 0.01);
        assertEquals(150.0, GigapixelObject.GigapixelPositions_LIST.get(1).positions.get("1.2"), 0.01);

        // Start without XML: the program goes out and the motors go to the upper left corner.
        Gigapixel.viewpager.setCurrentItem(1);
        // Gives the page change time before the controls fragment's start button is clicked.
        AppFlow.idle(100);
        GigapixelControlsFragment.gigapixel_start_pause.performClick();
        // The negative button of the start dialog starts without XML. The positive one, used in
        // the tilt-only test, first asks for a file name.
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        AppFlow.runUntil(() -> !Gigapixel.wait_for_start_position_gigapixel);
        // The program message is built from the current num_columns and num_rows, so the check
        // matches whatever the matrix holds at start.
        assertTrue(controller.written.contains("<0,GCR,2," + GigapixelObject.num_columns + "," + GigapixelObject.num_rows + ">"));
        assertTrue(controller.written.contains("<0,GST,2,2," + GigapixelObject.traversal_type + ">"));
        assertEquals(100.0, controller.motor(1, 1).position, 0.01);

        // Play: the run goes on until the controller has taken every picture of the matrix.
        GigapixelControlsFragment.gigapixel_start_pause.performClick();
        assertTrue(controller.written.contains("<0,GST,3,1," + GigapixelObject.traversal_type + ",0>"));
        assertEquals(3, GigapixelObject.gigapixel_status);
        // Bounded at 500 idles, so a run that never ends fails the assertion below instead of
        // hanging the test.
        for (int i = 0; i < 500 && GigapixelObject.gigapixel_status != 0; i++) {
            AppFlow.idle(10000);
        }
        assertEquals(0, GigapixelObject.gigapixel_status);
        assertFalse(Gigapixel.wait_for_finished_gigapixel);
        // The run ends at the lower right corner's pan value, 300.
        assertEquals(300.0, controller.motor(1, 1).position, 0.01);
        // The finished status is also written to the HomescreenData preferences; the default of -1
        // makes a missing key fail the check.
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("HomescreenData", Context.MODE_PRIVATE)
                .getInt("gigapixel_status", -1));
    }

    /** With tilt alone, the corner editor updates the tilt motor only, and a start with its XML runs. */
    @Test
    public void aTiltOnlyMatrixUpdatesItsCornerAndStartsWithItsXml() throws Exception {
        open(4, 1);
        setCorner(Gigapixel.upperLeftCornerButton, 100, 50);
        setCorner(Gigapixel.lowerRightCornerButton, 100, 150);
        // Only messages written after this index count, so the corner recordings above cannot
        // satisfy the check.
        int from = controller.written.size();
        Gigapixel.upperLeftCornerButton.performLongClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        List<String> sent = AppFlow.writtenSince(from);
        // The update must name motor 2 with 50, the upper left tilt, and no update for motor 1 may
        // appear. The sent list is passed as the failure text.
        assertTrue(sent.toString(), sent.contains("<1,GUP,3,2,0,50>") && !sent.toString().contains(",GUP,3,1,"));

        // Start, with the XML file: the program goes out.
        Gigapixel.viewpager.setCurrentItem(1);
        AppFlow.idle(100);
        GigapixelControlsFragment.gigapixel_start_pause.performClick();
        // Positive chooses the start with XML, which asks for a file name in a second dialog
        // before the program goes out.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.inDialog(EditText.class).get(0).setText("giga_tilt");
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> !Gigapixel.wait_for_start_position_gigapixel);
        assertTrue(controller.written.contains("<0,GST,2,2," + GigapixelObject.traversal_type + ">"));
    }

    /** Pan and tilt must be two motors; a run needs both corners. */
    @Test
    public void motorSelectionAndStartRefuseWhatCannotFrameAMatrix() throws Exception {
        open(4, 4);
        // Choosing the same entry for pan and tilt is refused with a toast and the motor dialog
        // shows again, so its spinners can be set a second time.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.motor_selection_need_pan_tilt), ShadowToast.getTextOfLatestToast());
        List<Spinner> spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(0);
        spinners.get(1).setSelection(1);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);

        setCorner(Gigapixel.upperLeftCornerButton, 100, 50);
        Gigapixel.viewpager.setCurrentItem(1);
        AppFlow.idle(100);
        // Only the upper left corner is set, so start is refused: status stays 0 and no message
        // containing GST is written.
        GigapixelControlsFragment.gigapixel_start_pause.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gigapixel_set_keyframe_first), ShadowToast.getTextOfLatestToast());
        assertEquals(0, GigapixelObject.gigapixel_status);
        assertFalse(controller.written.toString().contains("GST"));
    }

    /**
     * The matrix follows the focal length and the overlap (capped at 90 %) between the corners, is
     * saved, and the XML export (refused without corners) writes and shares that matrix; deleting
     * the positions then unsets both corners.
     */
    @Test
    public void matrixSettingsSizeTheGridThatTheXmlExportWritesAndShares() throws Exception {
        Gigapixel screen = open(0, 1);
        Gigapixel.viewpager.setCurrentItem(0);
        AppFlow.idle(100);
        GigapixelSettingsFragment.generateXml.performClick();
        // Export without corners is refused with the same toast as a start without them.
        assertEquals(AppFlow.text(R.string.gigapixel_set_keyframe_first), AppFlow.toast());

        // A 20 x 10 degree frame.
        setCorner(Gigapixel.upperLeftCornerButton, 100, 50);
        // The corners span 200 in pan and 100 in tilt, the frame the comment above gives as 20 by
        // 10 degrees.
        setCorner(Gigapixel.lowerRightCornerButton, 300, 150);

        // 50 mm and 95 % asked (90 % kept): landscape full frame steps 4.12 degrees in pan and
        // 2.75 in tilt, so 6 columns and 5 rows.
        GigapixelSettingsFragment.matrix.performClick();
        AlertDialog matrix = AppFlow.dialog();
        matrix.findViewById(R.id.focal_length).performClick();
        AppFlow.typeDigits(50);
        matrix.findViewById(R.id.overlap).performClick();
        // Progress 95 is asked for, but the stored overlap is capped at 90.
        AppFlow.inDialog(SeekBar.class).get(0).setProgress(95);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(50, GigapixelObject.focal_lenght);
        assertEquals(90, GigapixelObject.overlap);
        // The matrix dialog captured before its sub-dialogs is confirmed with its own positive
        // button, and only then are columns and rows recomputed.
        matrix.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle(100);
        assertEquals(6, GigapixelObject.num_columns);
        assertEquals(5, GigapixelObject.num_rows);
        // 6 columns times 5 rows gives the 30 frames.
        assertEquals(30, GigapixelObject.num_frames);
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("GigapixelData", Context.MODE_PRIVATE);
        assertEquals(50, saved.getInt("gigapixel_focal_lenght", -1));
        assertEquals(90, saved.getInt("gigapixel_overlap", -1));

        // Export: save & share.
        GigapixelSettingsFragment.generateXml.performClick();
        AppFlow.inDialog(EditText.class).get(0).setText("giga_test");
        AppFlow.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(AppFlow.text(R.string.xml_generated), AppFlow.toast());
        File xml = new File(screen.getExternalFilesDir(null), "PINE/giga_test.xml");
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("<focal>50</focal>"));
        // The XML writes rows as pitch and columns as yaw, so pitch 5 and yaw 6.
        assertTrue(text, text.contains("<nbPicts pitch=\"5\" yaw=\"6\""));
        assertTrue(text, text.contains("<overlap minimum=\"0.90\" pitch=\"0.90\" yaw=\"0.90\""));
        // Splitting with limit -1 keeps trailing parts, so the piece count minus one is the number
        // of <pict occurrences: one per frame, 30.
        assertEquals(30, text.split("<pict ", -1).length - 1);
        // Sharing goes out as a chooser that wraps an ACTION_SEND, whose stream is a content URI
        // from the app's provider for the saved file.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalvizo.pinemotion.provider", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/PINE/giga_test.xml"));

        // Delete positions unsets both corners: a long press opens no editor, the matrix dialog opens.
        screen.findViewById(R.id.delete_positions_gigapixel).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AlertDialog shown = AppFlow.dialog();
        Gigapixel.upperLeftCornerButton.performLongClick();
        // The latest dialog is still the one shown after the delete, so the long press on the
        // corner opened no editor.
        assertSame(shown, AppFlow.dialog());
        assertFalse(Gigapixel.setUpperLeft || Gigapixel.setLowerRight);
        assertEquals(View.INVISIBLE, Gigapixel.upperLeftCheck.getVisibility());
        GigapixelSettingsFragment.matrix.performClick();
        // With no corners set, the matrix button still opens a new dialog, and it is showing.
        assertNotSame(shown, AppFlow.dialog());
        assertTrue(AppFlow.dialog().isShowing());
    }
}
