/*
 * Drives the 360 timelapse screen from the application tile to the scripted controller: choosing
 * motors, keyframes taken from the controller's positions, starting with or without the stitching
 * XML, the sphere calculator, profiles and fps. Controller.get() supplies the controller whose
 * motor positions the app reads and whose `written` list holds every frame the app sent, so the
 * tests set a position, tap a keyframe button and match frames as exact strings. Static state in
 * Timelapse360Object, Profile360Class and the other classes is reset before and after each test.
 * The horizontal_pictures array is restored element by element from a copy taken when the class
 * loads.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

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
 * 360 timelapse (J38–J40) from ApplicationScreen's tile on the controller stand-in.
 */
@RunWith(AppTestRunner.class)
public class Timelapse360JobsTest {

    /** The sphere pattern as the app starts with it, restored after the tests that apply another. */
    private static final int[] HORIZONTAL_PICTURES = Timelapse360Object.horizontal_pictures.clone();

    /**
     * Set in open, so it is null in any test that does not call open first.
     */
    private Controller controller;

    @Before
    @After
    public void reset() {
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        BoxObject.developer_mode = false;
        Timelapse360Object.TLKeyFrames_LIST.clear();
        Profile360Class.Profile_360_MAP.clear();
        Timelapse360Object.setCount(0);
        Timelapse360Object.timelapse360_status = 0;
        Timelapse360Object.num_frames = 1;
        Timelapse360Object.dontShowMotorSelect = false;
        Timelapse360Object.motor_icon_tapped = false;
        Timelapse360Object.delay_active = false;
        Timelapse360.wait_for_finished_tl = false;
        Timelapse360Object.autoGenerateXML = false;
        Timelapse360Object.focal_lenght = 16;
        Timelapse360Object.overlap = 25;
        Timelapse360Object.vertical_pictures = 4;
        Timelapse360Object.vertical_pictures_partial = 4;
        // arraycopy writes into the existing array in place, so code that holds a reference to
        // horizontal_pictures sees the restored pattern; assigning a new array to the field would
        // not reach such holders.
        System.arraycopy(HORIZONTAL_PICTURES, 0, Timelapse360Object.horizontal_pictures, 0, HORIZONTAL_PICTURES.length);
    }

    /** Opens the 360 screen from the app's start and picks pan and tilt in its motor dialog. */
    private Timelapse360 open(int pan, int tilt) throws Exception {
        // The same Controller instance serves the whole connect-and-open path, so positions set on
        // it later are what the app reads.
        controller = Controller.get();
        Homescreen home = AppFlow.connected();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Timelapse360 screen = AppFlow.open(apps, R.id.box_360timelapse, Timelapse360.class);
        // The motor dialog's first spinner is pan and its second is tilt; the values passed in are
        // spinner positions, not motor numbers.
        List<Spinner> spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(pan);
        // For open(0, 1), the first test then finds motor "1" marked 1 and motor "2" marked 2 for
        // the 360 timelapse.
        spinners.get(1).setSelection(tilt);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        return screen;
    }

    /** Sets the number of pictures on the interval page's dialog (six digit pickers). */
    private static void setPictures(int pictures) {
        // Page 1 of the pager is the interval page, and the idle lets its fragment come up before
        // its static pictures view is used.
        Timelapse360.viewpager.setCurrentItem(1);
        AppFlow.idle(100);
        Timelapse360IntervalFragment.pictures.performClick();
        AppFlow.typeDigits(pictures);
    }

    private void setKeyframe(View button) throws InterruptedException {
        // Clearing the ready count makes the wait below start over, counting only the position
        // replies to this tap.
        Timelapse360.position_ready_count_tl = 0;
        button.performClick();
        // The keyframe is complete once the app stops requesting positions from the controller.
        AppFlow.runUntil(() -> !Timelapse360.request_positions_tl);
    }

    @Test
    public void a360RunCapturesItsKeyframesAndEndsOnTheController() throws Exception {
        Timelapse360 screen = open(0, 1);
        assertEquals(1, MotorObject.MOTORS_MAP.get("1").getUseTimelapse360());
        assertEquals(2, MotorObject.MOTORS_MAP.get("2").getUseTimelapse360());
        assertTrue(controller.written.contains("<1,PMF,2,1,1>"));
        assertTrue(controller.written.contains("<1,PMF,2,2,2>"));

        // Two pictures are set because keyframes need more than one, as the next test shows with
        // one.
        setPictures(2);
        assertEquals(2, Timelapse360Object.num_frames);
        // Positions are keyed "box.motor", so "1.3" is motor 3 on box 1; the value set here is
        // what the start keyframe records.
        controller.motor(1, 3).position = 40;
        setKeyframe(Timelapse360.startKeyframeButton);
        controller.motor(1, 3).position = 140;
        setKeyframe(Timelapse360.endKeyframeButton);
        assertTrue(Timelapse360Object.TLKeyFrames_LIST.get(0).is_set);
        assertEquals(40.0, Timelapse360Object.TLKeyFrames_LIST.get(0).positions.get("1.3"), 0.01);
        assertEquals(140.0, Timelapse360Object.TLKeyFrames_LIST.get(1).positions.get("1.3"), 0.01);
        assertEquals(View.VISIBLE, Timelapse360.endKeyframeCheck.getVisibility());

        // Start: no XML, then the controller moves to the start and reports it.
        Timelapse360.viewpager.setCurrentItem(2);
        AppFlow.idle(100);
        Timelapse360ControlsFragment.timelapse_start_pause.performClick();
        // The negative button of the XML question starts without the stitching file.
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        AppFlow.runUntil(() -> !Timelapse360.wait_for_start_position_tl);
        // The expected frame uses vertical_pictures_partial itself, so it follows whatever row
        // pattern is in force, 4 after reset.
        assertTrue(controller.written.contains("<0,PSF,3,1,2," + Timelapse360Object.vertical_pictures_partial + ">"));
        assertTrue(controller.written.contains("<0,PST,3,2,0,1>"));
        assertEquals(1, Timelapse360Object.timelapse360_status);
        // The controller has moved motor 1.3 back to the start keyframe's 40.
        assertEquals(40.0, controller.motor(1, 3).position, 0.01);

        // Play: the run goes on until the controller has done its frames.
        Timelapse360ControlsFragment.timelapse_start_pause.performClick();
        // A second press on the same button is play, and it sets status 3 and shows the progress
        // container.
        assertTrue(controller.written.contains("<0,PST,3,1,0,1>"));
        assertEquals(3, Timelapse360Object.timelapse360_status);
        assertEquals(View.VISIBLE, Timelapse360.progress_container.getVisibility());
        // Its own one-second timer moves the donut of the picture under way.
        AppFlow.waitInRealTimeUntil(() -> !"0%".equals(Timelapse360.donut_sub_progress.getContentDescription().toString()));
        assertFalse("0%".equals(Timelapse360.donut_sub_progress.getContentDescription().toString()));
        // At most 100 rounds of ten simulated seconds each; the loop stops early once the status
        // is back to 0, and the assertion below fails if it never got there.
        for (int i = 0; i < 100 && Timelapse360Object.timelapse360_status != 0; i++) {
            AppFlow.idle(10000);
        }
        assertEquals(0, Timelapse360Object.timelapse360_status);
        assertFalse(Timelapse360.wait_for_finished_tl);
        assertEquals(140.0, controller.motor(1, 3).position, 0.01);
        // -1 as the default tells a missing key apart from a saved 0.
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("HomescreenData", Context.MODE_PRIVATE)
                .getInt("timelapse360_status", -1));

        // Delete all leaves the two unset starting keyframes, and a new start keyframe can be set.
        Timelapse360.viewpager.setCurrentItem(0);
        AppFlow.idle(100);
        screen.findViewById(R.id.delete_keyframes).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, Timelapse360Object.TLKeyFrames_LIST.size());
        assertFalse(Timelapse360Object.TLKeyFrames_LIST.get(0).is_set || Timelapse360Object.TLKeyFrames_LIST.get(1).is_set);
        setKeyframe(Timelapse360.startKeyframeButton);
        assertTrue(Timelapse360Object.TLKeyFrames_LIST.get(0).is_set);
    }

    /** Pan and tilt must be two motors; keyframes need more than one picture. */
    @Test
    public void motorSelectionAndKeyframesRefuseWhatCannotMakeASphere() throws Exception {
        // Pan and tilt at the same position draw the different_pan_tilt toast, and the motor
        // dialog stays up, so its spinners are looked up again below.
        open(1, 1);
        assertEquals(AppFlow.text(R.string.motor_selection_different_pan_tilt), ShadowToast.getTextOfLatestToast());
        List<Spinner> spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(1);
        // Tilt at position 4 draws the pan_tilt_required toast and leaves motor "2" unused (0).
        spinners.get(1).setSelection(4);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.motor_selection_pan_tilt_required), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MotorObject.MOTORS_MAP.get("2").getUseTimelapse360());
        spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(2);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, MotorObject.MOTORS_MAP.get("2").getUseTimelapse360());

        // One picture: no start keyframe is taken.
        int frames = controller.written.size();
        Timelapse360.startKeyframeButton.performClick();
        assertEquals(AppFlow.text(R.string.set_more_intervals), ShadowToast.getTextOfLatestToast());
        assertFalse(Timelapse360Object.TLKeyFrames_LIST.get(0).is_set);
        // A count of 0 is refused, and num_frames keeps the 1 set by reset.
        setPictures(0);
        assertEquals(AppFlow.text(R.string.keyframe_pictures_greater_zero_2), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Timelapse360Object.num_frames);
        // A simulated second gives any late frame time to arrive before the count is compared.
        AppFlow.idle(1000);
        assertEquals(frames, controller.written.size());
    }

    /** Turns the calculator's three focal-length digits as a finger does: value set, then lifted. */
    private static void turnFocalDigit(NumberPicker picker, int hundreds, int tens, int units, NumberPicker[] digits) {
        // The old value is read before the digits change, because the listener below is given both
        // the old and the new value.
        int old = picker.getValue();
        digits[0].setValue(hundreds);
        digits[1].setValue(tens);
        digits[2].setValue(units);
        // Setting a value from code does not call a NumberPicker's change listener, so the
        // listener is called here by hand.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, picker.getValue());
        // A synthetic ACTION_UP at time 0 stands for the finger lifting, which the calculator's
        // touch listener handles after the value change.
        shadowOf(picker).getOnTouchListener().onTouch(picker, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static NumberPicker[] focalDigits(AlertDialog calculator) {
        // Digit pickers in order: hundreds, tens, units.
        return new NumberPicker[] {calculator.findViewById(R.id.numberPicker1),
                calculator.findViewById(R.id.numberPicker2), calculator.findViewById(R.id.numberPicker3)};
    }

    /**
     * The sphere calculator clamps a focal length out of range, refuses to apply a pattern beyond
     * the controller's rows, and applies (and saves) one within them.
     */
    @Test
    public void sphereCalculatorClampsItsInputsAndAppliesOnlyWhatTheControllerCanShoot() throws Exception {
        open(0, 1);
        Timelapse360.viewpager.setCurrentItem(0);
        AppFlow.idle(100);

        // 450 mm and 90 % overlap: the pickers fall back to 300 mm, the pattern needs 263 rows.
        Timelapse360SubIntervalFragment.sphere.performClick();
        AlertDialog calculator = AppFlow.dialog();
        NumberPicker[] digits = focalDigits(calculator);
        // The overlap slider is set before the focal digits, so the recalculation after the digit
        // turn uses 90.
        calculator.<SeekBar>findViewById(R.id.slide_overlap).setProgress(90);
        turnFocalDigit(digits[0], 4, 5, 0, digits);
        // The 450 entered is over the limit and is held at 300, and the pickers are rewritten to 3
        // and 0, as the next checks show.
        assertEquals(300, Timelapse360Object.focal_lenght);
        assertEquals(90, Timelapse360Object.overlap);
        assertEquals(3, digits[0].getValue());
        assertEquals(0, digits[1].getValue());
        assertEquals(263, Timelapse360Object.recom_rows);
        // The positive button refuses the 263-row pattern with a toast, and vertical_pictures
        // keeps its 4.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.dimensions_too_large_text), AppFlow.toast());
        assertEquals(4, Timelapse360Object.vertical_pictures);

        // 0 mm and 25 %: the pickers raise it to 6 mm, three rows of 1, 4 and 1 pictures.
        Timelapse360SubIntervalFragment.sphere.performClick();
        calculator = AppFlow.dialog();
        digits = focalDigits(calculator);
        calculator.<SeekBar>findViewById(R.id.slide_overlap).setProgress(25);
        // Turning the units picker with every digit at 0 makes the calculator raise the focal
        // length to 6 and write 6 back into the units picker.
        turnFocalDigit(digits[2], 0, 0, 0, digits);
        assertEquals(6, Timelapse360Object.focal_lenght);
        assertEquals(6, digits[2].getValue());
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.recording_pattern_applied_text), AppFlow.toast());
        assertEquals(3, Timelapse360Object.vertical_pictures);
        assertEquals(3, Timelapse360Object.vertical_pictures_partial);
        assertEquals(1, Timelapse360Object.horizontal_pictures[0]);
        assertEquals(4, Timelapse360Object.horizontal_pictures[1]);
        assertEquals(1, Timelapse360Object.horizontal_pictures[2]);
        // The applied pattern is also saved: the TL360Data preferences hold 3 vertical rows.
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("TL360Data", Context.MODE_PRIVATE)
                .getInt("tl360_pictures_vertical", -1));
    }

    /**
     * Start with the stitching XML: an empty name is refused, then "save & share" writes the
     * papywizard file, offers it to share and goes on to the start of the run.
     */
    @Test
    public void aStartWithXmlWritesTheStitchingFileSharesItAndGoesOnToTheRun() throws Exception {
        Timelapse360 screen = open(0, 1);
        setPictures(2);
        controller.motor(1, 3).position = 40;
        setKeyframe(Timelapse360.startKeyframeButton);
        controller.motor(1, 3).position = 140;
        setKeyframe(Timelapse360.endKeyframeButton);

        Timelapse360.viewpager.setCurrentItem(2);
        AppFlow.idle(100);
        Timelapse360ControlsFragment.timelapse_start_pause.performClick();
        // The positive button of the XML question goes to the file name dialog.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.inDialog(EditText.class).get(0).setText("");
        // An empty name is refused with the enter_filename toast, and no PST frame appears among
        // the frames written, so the run did not start.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppFlow.text(R.string.enter_filename), AppFlow.toast());
        assertFalse(controller.written.toString().contains("PST"));

        // The dialog is back: a name, two pictures a position, then save & share.
        AppFlow.inDialog(EditText.class).get(0).setText("sphere_test");
        // Spinner position 1 sets two pictures per position, which the bracketing nbPicts check
        // below relies on.
        AppFlow.inDialog(Spinner.class).get(0).setSelection(1);
        AppFlow.press(AlertDialog.BUTTON_NEUTRAL);
        File xml = new File(Environment.getExternalStorageDirectory(), "PINE/sphere_test.xml");
        assertTrue(xml.exists());
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("<title>sphere_test</title>"));
        assertTrue(text, text.contains("<focal>16</focal>"));
        // The reset overlap of 25 % is written as the fraction 0.25.
        assertTrue(text, text.contains("<overlap minimum=\"0.25\" pitch=\"0.25\" yaw=\"0.25\""));
        assertTrue(text, text.contains("<bracketing nbPicts=\"2\""));
        // Positions are summed over the first vertical_pictures_partial rows; with rows of 1, 4
        // and 1 pictures that gives 6 positions and so 12 pict elements.
        int positions = 0;
        for (int i = 0; i < Timelapse360Object.vertical_pictures_partial; i++) {
            positions += Timelapse360Object.horizontal_pictures[i];
        }
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the exact count of "<pict " occurrences.
        assertEquals(2 * positions, text.split("<pict ", -1).length - 1);

        // Sharing goes through a chooser that wraps an ACTION_SEND whose stream is a content Uri
        // from the app's file provider, pointing at the written file.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zalvizo.pinemotion.provider", stream.getAuthority());
        assertTrue(stream.getPath(), stream.getPath().endsWith("/PINE/sphere_test.xml"));

        // After the share, the start continues as it does without XML: the controller moves to the
        // start position and the status becomes 1.
        AppFlow.runUntil(() -> !Timelapse360.wait_for_start_position_tl);
        assertTrue(controller.written.contains("<0,PST,3,2,0,1>"));
        assertEquals(1, Timelapse360Object.timelapse360_status);
    }

    /** The views of a class in a dialog that carry the given id, in layout order. */
    private static <T extends View> List<T> withId(AlertDialog dialog, Class<T> type, int id) {
        // The views of the wanted class are collected in layout order, and removeIf drops every
        // one whose id differs from the given id.
        List<T> found = AppFlow.viewsOf(dialog.getWindow().getDecorView(), type);
        found.removeIf(view -> view.getId() != id);
        return found;
    }

    /** A profile is saved and loaded; a row changed afterwards leaves the stored profile as it was. */
    @Test
    public void aLoadedProfileKeepsItsPatternWhenTheRowsAreChanged() throws Exception {
        open(0, 1);
        Timelapse360.viewpager.setCurrentItem(0);
        AppFlow.idle(100);
        // The row 1 count is kept so the edited and the stored values can both be compared with
        // it.
        int row = Timelapse360Object.horizontal_pictures[1];
        Timelapse360SubIntervalFragment.profiles.performClick();
        AlertDialog profiles = AppFlow.dialog();
        // The save item has no fixed id here, so it is found by its text among the dialog's
        // TextViews.
        for (TextView text : AppFlow.viewsOf(profiles.getWindow().getDecorView(), TextView.class)) {
            if (text.getText().toString().equals(AppFlow.text(R.string.save_current_as_profile_text))) {
                text.performClick();
            }
        }
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Profile360Class.Profile_360_MAP.size());
        // The third ImageView with id 0 in the profiles dialog is pressed, and the profile_loaded
        // toast confirms a load.
        withId(profiles, ImageView.class, 0).get(2).performClick();
        assertEquals(AppFlow.text(R.string.profile_loaded_text), AppFlow.toast());

        Timelapse360SubIntervalFragment.horizontal.performClick();
        // In the horizontal dialog, the second ImageView with id 1 raises row 1 by one, from row
        // to row + 1.
        withId(AppFlow.dialog(), ImageView.class, 1).get(1).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(row + 1, Timelapse360Object.horizontal_pictures[1]);
        // The profile in memory and the one in the preferences keep the old count, so loading did
        // not make the profile share the live array.
        assertEquals(row, Profile360Class.Profile_360_MAP.get(0).horizontal_pictures[1]);
        assertEquals(row, RuntimeEnvironment.getApplication().getSharedPreferences("TL360Data", Context.MODE_PRIVATE)
                .getInt("tl360_profile_0_horizontal_1", -1));
    }

    @Test
    public void fpsWithHundredthsIsKeptWhenSetAgain() throws Exception {
        open(0, 1);
        Timelapse360.viewpager.setCurrentItem(1);
        AppFlow.idle(100);
        Timelapse360IntervalFragment.fps.performClick();
        // The four pickers give 2, 3, 9 and 8, which the screen shows as 23.98.
        List<NumberPicker> pickers = AppFlow.inDialog(NumberPicker.class);
        pickers.get(0).setValue(2);
        pickers.get(1).setValue(3);
        pickers.get(2).setValue(9);
        pickers.get(3).setValue(8);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        // Opening the dialog again and confirming it unchanged must keep the hundredths, rather
        // than round them away on the second pass.
        Timelapse360IntervalFragment.fps.performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("23.98", Timelapse360IntervalFragment.text_fps.getText().toString());
        // reset leaves fps alone, so it is put back to 25 here.
        Timelapse360Object.fps = 25;
    }
}
