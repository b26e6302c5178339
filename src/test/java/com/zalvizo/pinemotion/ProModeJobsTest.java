/*
 * Robolectric tests that open Pro Mode from the home screen and drive it against the Controller
 * object, whose written list records every command string the app sends and whose motor, camera
 * and game controller fields the tests set beforehand. Each test opens the screen with open(),
 * builds a move with addKeyframe(), then clicks buttons, menu items and dialog buttons, checking
 * the keyframes kept in MotorObject.MOTORS_MAP, the toasts and dialog titles, the ProData
 * preferences and the commands written. Pro Mode keeps its state in static fields of ProModeObject
 * and ProMode, so reset() puts them back before every test. To check only the commands caused by
 * one action, a test notes written.size() first and reads AppFlow.writtenSince() afterwards.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Pro Mode (J50-J57) from the home screen's item, on the controller stand-in: the keyframe timeline,
 * the run, multilapse slots, presets, stored positions, the camera dialog, the graph settings and
 * the game controller.
 */
@RunWith(AppTestRunner.class)
public class ProModeJobsTest {

    /**
     * Runs before every test so that no flag, status or marker time from an earlier test changes
     * how the screen reacts.
     */
    @Before
    public void reset() {
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        // Status 0 is the idle state the run checks expect; the run test sees 2 once the motors
        // are at the start, 3 while recording and 0 again after a confirmed stop.
        ProModeObject.mode_status = 0;
        ProModeObject.proModeFirstOpened = true;
        ProModeObject.timeMarkerTime = 0;
        ProModeObject.multilapseCopyActive = false;
        ProModeObject.editKeyframesActive = false;
        ProModeObject.editBezierActive = false;
        ProModeObject.deleteKeyframesActive = false;
        ProModeObject.multilapseSettingsActive = false;
        // The button-to-function table is rebuilt here because the game controller test overwrites
        // entries 6, 7 and 8.
        ProModeObject.ps4ButtonsFunction = new int[]{0, 4, 2, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The camera dialog's spinner counters and its stored view are static too, so the camera
        // test starts with them cleared.
        ProMode.spinnerCheckShutterSpeed = 0;
        ProMode.spinnerCheckAperture = 0;
        ProMode.spinnerCheckIso = 0;
        ProMode.dialogView = null;
    }

    /**
     * The private "ProData" preferences the screen loads at opening and saves into; tests seed
     * keys before open() and read them afterwards.
     */
    private static SharedPreferences proData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ProData", Context.MODE_PRIVATE);
    }

    /** Opens Pro Mode from the home screen, with a rig of two motors that keeps the uploads short. */
    private static ProMode open() throws Exception {
        // Every motor of box 1 except 1 and 2 is removed from the controller before connecting, so
        // the rig the app finds has only these two and uploads stay short.
        Controller.get().box(1).motors.keySet().retainAll(Arrays.asList(1, 2));
        Homescreen home = AppFlow.connected();
        return AppFlow.open(home, R.id.home_box_pro_mode, ProMode.class);
    }

    /** Moves the marker to the time and taps "add keyframe", once motor 1 of box 1 is at position. */
    private static void addKeyframe(ProMode pro, double seconds, double position) throws InterruptedException {
        // The controller position is set first, because the new keyframe takes the position the
        // app reads back from the controller.
        Controller.get().motor(1, 1).position = position;
        // The marker is set directly in the static field; the button adds the keyframe at this
        // time, so addKeyframe(pro, 4, 400) gives a keyframe at 4 s with position 400.
        ProModeObject.timeMarkerTime = seconds;
        pro.findViewById(R.id.video_advanced_add_keyframe_all_button).performClick();
        AppFlow.idle(50);
        // The keyframe is only complete once the position request is answered, which clears
        // request_positions_video.
        AppFlow.runUntil(() -> !ProMode.request_positions_video);
    }

    /**
     * MOTORS_MAP is keyed by the motor number as a string and keyframesList by multilapse slot:
     * slot 0 is the first slot, and the second slot button fills index 1.
     */
    private static List<MotorObject.BezierKeyframe> keyframes(int motor, int slot) {
        return MotorObject.MOTORS_MAP.get(Integer.toString(motor)).keyframesList[slot];
    }

    /**
     * Works only for AlertDialogs, since the title is read through the AlertDialog shadow.
     */
    private static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    /**
     * The decor view is the root searched for the dialog's own views.
     */
    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void keyframesAtTheMarkerTakeTheControllersPositionsWithUndoScaleAndDelete() throws Exception {
        ProMode pro = open();
        // Each motor's name shows in the colour of its slot.
        TextView name = AppFlow.viewsOf(pro.getWindow().getDecorView(), TextView.class).stream()
                .filter(view -> view.getText().toString().equals(MotorObject.MOTORS_MAP.get("2").getName())).findFirst().get();
        // The name view is found by its text, the name of motor 2, and its colour must equal this
        // ARGB value.
        assertEquals(0xFFF77D02, name.getCurrentTextColor());
        addKeyframe(pro, 0, 0);
        addKeyframe(pro, 4, 400);

        // One XPO command is written per added keyframe, for the keyframes at 0 s and at 4 s.
        assertTrue(Controller.get().written.containsAll(Arrays.asList("<1,XPO,2,1010,0>", "<1,XPO,2,1020,100>")));
        assertEquals(2, keyframes(1, 0).size());
        assertEquals(400, keyframes(1, 0).get(1).position, 0);
        assertEquals(4, keyframes(1, 0).get(1).time, 0);

        // Undo drops the last keyframe of slot 0, leaving 1; redo brings it back to 2.
        shadowOf(pro).clickMenuItem(R.id.backwards);
        assertEquals(1, keyframes(1, 0).size());
        shadowOf(pro).clickMenuItem(R.id.forward);
        assertEquals(2, keyframes(1, 0).size());

        // Scale time: the last keyframe goes to 8.0 s and its new frame reaches the controller.
        pro.findViewById(R.id.video_advanced_edit_keyframes_scale).performClick();
        Dialog scale = ShadowDialog.getLatestDialog();
        assertEquals(pro.getString(R.string.scale_keyframes_time), title(scale));
        List<NumberPicker> pickers = AppFlow.viewsOf(root(scale), NumberPicker.class);
        // The four pickers set to 0, 0, 8, 0 give a scaled time of 8, so the keyframe at 4 s moves
        // to 8 s, checked to within 0.001.
        int[] digits = {0, 0, 8, 0};
        for (int i = 0; i < 4; i++) {
            pickers.get(i).setValue(digits[i]);
        }
        // Marks the end of the commands written so far, so writtenSince(from) holds only those
        // sent by the scaling.
        int from = Controller.get().written.size();
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(8, keyframes(1, 0).get(1).time, 0.001);
        assertTrue(AppFlow.writtenSince(from).contains("<1,XTI,2,1020,200>"));

        // Delete mode is entered first; "delete all" then asks for confirmation, and only the
        // positive button clears the keyframes and writes XDK.
        pro.findViewById(R.id.video_advanced_delete_keyframes_button).performClick();
        pro.findViewById(R.id.video_advanced_delete_keyframes_all).performClick();
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, keyframes(1, 0).size());
        assertTrue(Controller.get().written.contains("<0,XDK,3,0,0,1>"));
        assertEquals(pro.getString(R.string.all_keyframes_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMoveRunsOnTheControllerAndStopsWithConfirm() throws Exception {
        ProMode pro = open();
        addKeyframe(pro, 0, 0);
        addKeyframe(pro, 4, 400);
        // The motor is moved away from the first keyframe so that reaching position 0 shows the
        // run drove it back to the start.
        Controller.get().motor(1, 1).position = 250;

        // Video mode starts at once: the keyframes are uploaded and the motors go to the start.
        int from = Controller.get().written.size();
        pro.findViewById(R.id.video_advanced_start_button).performClick();
        // The first press in video mode uploads the move and drives the motors to the start;
        // wait_for_start_position_video clears once they are there.
        AppFlow.runUntil(() -> !ProMode.wait_for_start_position_video);
        assertFalse(ProMode.progress.isShowing());
        assertEquals(2, ProModeObject.mode_status);
        List<String> upload = AppFlow.writtenSince(from);
        // The upload list is the failure message, so a missing command shows what was actually
        // sent.
        assertTrue(upload.toString(), upload.contains("<0,XFR,1,2500>") && upload.contains("<0,XST,4,2,0,0,0>"));
        assertEquals(0, Controller.get().motor(1, 1).position, 0);

        // A second press while status is 2 starts recording, status 3.
        pro.findViewById(R.id.video_advanced_start_button).performClick();
        assertEquals(3, ProModeObject.mode_status);
        assertTrue(Controller.get().written.contains("<0,XST,4,1,0,0,0>"));
        // Adding a keyframe is refused with a toast while recording.
        pro.findViewById(R.id.video_advanced_add_keyframe_all_button).performClick();
        assertEquals(pro.getString(R.string.not_while_recording), ShadowToast.getTextOfLatestToast());

        pro.findViewById(R.id.video_advanced_stop_button).performClick();
        assertEquals(pro.getString(R.string.cancel_recording), title(AppFlow.dialog()));
        // Only the confirmation in the cancel dialog stops the run and returns the status to 0.
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ProModeObject.mode_status);
        assertTrue(Controller.get().written.contains("<0,XST,4,0,0,0,0>"));

        // Recording (timelapse) mode asks where to start; from the marker only there.
        pro.findViewById(R.id.video_advanced_switch_mode_button).performClick();
        assertTrue(ProModeObject.recordingMode);
        pro.findViewById(R.id.video_advanced_start_button).performClick();
        assertEquals(pro.getString(R.string.pro_start_options), title(AppFlow.dialog()));
        View options = root(AppFlow.dialog());
        assertEquals(View.VISIBLE, options.findViewById(R.id.pro_mode_current_from_marker).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.pro_mode_all_moves_from_beginning).getVisibility());
        // The marker is moved only after the dialog is shown; starting from a marker at 2 s gives
        // start frame 50.
        ProModeObject.timeMarkerTime = 2;
        from = Controller.get().written.size();
        options.findViewById(R.id.pro_mode_current_from_marker).performClick();
        AppFlow.runUntil(() -> !ProMode.wait_for_start_position_video);
        assertEquals(50, ProModeObject.start_at_frame);
        assertTrue(AppFlow.writtenSince(from).contains("<0,XST,4,2,0,0,0>"));
    }

    /** Draws the velocity graph as the screen does; drawing marks the segments above the motor's speed. */
    private static void drawVelocityGraph() {
        // The plotted graph is the first child of graphVelocity; it is drawn onto an 800 by 400
        // bitmap because the speed marks that start checks are made while drawing.
        View graph = ProMode.graphVelocity.getChildAt(0);
        graph.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void startChecksTheKeyframesAndTheMotorSpeedAndAutoFixRepairsIt() throws Exception {
        ProMode pro = open();
        // With no keyframes, start shows the no-keyframes dialog and nothing runs.
        pro.findViewById(R.id.video_advanced_start_button).performClick();
        assertEquals(pro.getString(R.string.no_keyframes_set), title(AppFlow.dialog()));

        addKeyframe(pro, 0, 0);
        // One keyframe alone is reported as an incomplete move.
        pro.findViewById(R.id.video_advanced_start_button).performClick();
        assertEquals(pro.getString(R.string.keyframes_not_complete), title(AppFlow.dialog()));

        // Motor 1 of box 1 moves three times faster than it can in one second.
        double fast = 3 * MotorObject.getMaxMotorSpeed(MotorObject.MOTORS_MAP.get("1"));
        addKeyframe(pro, 1, fast);
        // The graph must be drawn before start, or the speed check would not see the too-fast
        // segment.
        drawVelocityGraph();
        pro.findViewById(R.id.video_advanced_start_button).performClick();
        assertEquals(pro.getString(R.string.motor_speed_limit_reached), title(AppFlow.dialog()));
        // The speed limit dialog keeps the status at 0, so no run began.
        assertEquals(0, ProModeObject.mode_status);

        // The fix button asks for confirmation; only the positive button moves the keyframe later
        // in time.
        pro.findViewById(R.id.video_advanced_fix_keyframes).performClick();
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(keyframes(1, 0).get(1).time > 3);
        // Drawn again after the fix so that the speed marks reflect the new timing before start
        // checks them.
        drawVelocityGraph();
        pro.findViewById(R.id.video_advanced_start_button).performClick();
        assertEquals(pro.getString(R.string.getting_ready), shadowOf(ProMode.progress).getTitle().toString());
        assertEquals(2, ProModeObject.mode_status);
        AppFlow.runUntil(() -> !ProMode.wait_for_start_position_video);
    }

    @Test
    public void multilapseSlotsNeedTheSlotBeforeAndCopyPasteSendsTheMove() throws Exception {
        // Names saved for slots 5 and 2 come back in their own slots.
        proData().edit().putString("pro_multilapse_name_5", "Sunset").commit();
        ProMode pro = open();
        pro.findViewById(R.id.video_advanced_multilapse_button).performClick();
        pro.findViewById(R.id.video_advanced_multilapse_enable).performClick();
        assertTrue(ProModeObject.multilapseActive);
        assertEquals("Sunset", ProMode.multilapseButton5Text.getText().toString());
        // A slot with no saved name shows the default "Move #3".
        assertEquals("Move #3", ProMode.multilapseButton3Text.getText().toString());

        addKeyframe(pro, 0, 0);
        addKeyframe(pro, 4, 400);

        // Slot 3 is refused while slot 2 is empty, and the active slot index stays 0, which is
        // slot 1.
        pro.findViewById(R.id.pro_mode_multilapse_3).performClick();
        assertEquals(pro.getString(R.string.pro_fill_previous_slots), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ProModeObject.multilapseSlotActive);

        // Copy takes the keyframes of the active slot 1 into the temporary store.
        pro.findViewById(R.id.video_advanced_multilapse_copy).performClick();
        assertEquals(pro.getString(R.string.keyframes_copied_to_temporary), ShadowToast.getTextOfLatestToast());
        // Slot 2 is accepted now that slot 1 holds a move; its index is 1.
        pro.findViewById(R.id.pro_mode_multilapse_2).performClick();
        assertEquals(1, ProModeObject.multilapseSlotActive);
        int from = Controller.get().written.size();
        pro.findViewById(R.id.video_advanced_multilapse_paste).performClick();
        // The paste runs behind the progress dialog, so the keyframes are only checked after it
        // closes.
        AppFlow.runUntil(() -> !ProMode.progress.isShowing());
        assertEquals(2, keyframes(1, 1).size());
        assertEquals(400, keyframes(1, 1).get(1).position, 0);
        // The commands sent for the paste must contain the field ",1021,"; the whole list is the
        // failure message.
        assertTrue(AppFlow.writtenSince(from).toString(), AppFlow.writtenSince(from).toString().contains(",1021,"));

        // Renaming the selected slot 2 is saved under its own name.
        pro.findViewById(R.id.pro_mode_multilapse_2).performLongClick();
        AppFlow.inDialog(EditText.class).get(0).setText("Dolly");
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        // Called directly so the new name is in ProData before it is read back.
        ProMode.saveSharedPrefs();
        assertEquals("Dolly", proData().getString("pro_multilapse_name_2", ""));
        // The name of slot 5 is still there, so saving one slot's name leaves the others alone.
        assertEquals("Sunset", proData().getString("pro_multilapse_name_5", ""));
    }

    /** The row of the presets dialog that lists the file; its buttons are delete, comment, load, share. */
    private static ViewGroup presetButtons(String file) {
        // Dialogs are searched newest first, and any no longer showing are skipped, so a stale
        // presets dialog cannot supply the row.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            for (TextView text : shown.get(i).isShowing() ? AppFlow.viewsOf(root(shown.get(i)), TextView.class) : new ArrayList<TextView>()) {
                if (text.getText().toString().equals(file)) {
                    // The row is the file name's parent; its second child holds the four buttons.
                    return (ViewGroup) ((ViewGroup) text.getParent()).getChildAt(1);
                }
            }
        }
        // Returns null when no showing dialog lists the file.
        return null;
    }

    private static void savePreset(ProMode pro, String name, String comment) {
        pro.findViewById(R.id.video_advanced_presets).performClick();
        // The presets dialog is opened and its "save current" item clicked, which brings up the
        // name dialog.
        for (TextView text : AppFlow.inDialog(TextView.class)) {
            if (text.getText().toString().equals(pro.getString(R.string.save_current_as_presets_text))) {
                text.performClick();
            }
        }
        // The first text field is the preset name and the second its comment.
        List<EditText> fields = AppFlow.inDialog(EditText.class);
        fields.get(0).setText(name);
        fields.get(1).setText(comment);
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void presetsAreSavedCommentedLoadedSharedDeletedAndImported() throws Exception {
        ProMode pro = open();
        addKeyframe(pro, 0, 0);
        addKeyframe(pro, 4, 400);
        // Presets are saved as files named after the preset, with ".xml" added, in this folder of
        // the app's external files directory.
        File folder = new File(pro.getExternalFilesDir(null), "PINE/ProMode");

        savePreset(pro, "pan", "first");
        assertTrue(new File(folder, "pan.xml").exists());
        assertEquals(pro.getString(R.string.presets_saved_text), ShadowToast.getTextOfLatestToast());
        assertNotNull(presetButtons("pan.xml"));

        // A name in use is refused and the name dialog comes again; an empty name is taken as it is.
        savePreset(pro, "pan", "again");
        assertEquals(pro.getString(R.string.presets_name_exists_text), ShadowToast.getTextOfLatestToast());
        assertEquals(pro.getString(R.string.set_presets_name_text), title(AppFlow.dialog()));
        savePreset(pro, "", "");
        // An empty name is not refused; the file is then just ".xml".
        assertTrue(new File(folder, ".xml").exists());

        pro.findViewById(R.id.video_advanced_presets).performClick();
        // The comment button opens a dialog whose field holds the saved comment, "first".
        presetButtons("pan.xml").getChildAt(1).performClick();
        EditText comment = AppFlow.inDialog(EditText.class).get(0);
        assertEquals("first", comment.getText().toString());
        comment.setText("second");
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(pro.getString(R.string.pro_comment_updated), ShadowToast.getTextOfLatestToast());

        // Loading the preset brings back the keyframes and sends them.
        keyframes(1, 0).clear();
        int from = Controller.get().written.size();
        pro.findViewById(R.id.video_advanced_presets).performClick();
        presetButtons("pan.xml").getChildAt(2).performClick();
        AppFlow.runUntil(() -> !ProMode.progress.isShowing());
        assertEquals(2, keyframes(1, 0).size());
        assertEquals(400, keyframes(1, 0).get(1).position, 0);
        // The load writes the same XDK command as deleting all keyframes.
        assertTrue(AppFlow.writtenSince(from).contains("<0,XDK,3,0,0,1>"));

        pro.findViewById(R.id.video_advanced_presets).performClick();
        presetButtons("pan.xml").getChildAt(3).performClick();
        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the file as
        // EXTRA_STREAM.
        Intent chooser = shadowOf(pro).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The presets dialog is still showing after share, so its row is found again for delete,
        // which needs confirming.
        presetButtons("pan.xml").getChildAt(0).performClick();
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(folder, "pan.xml").exists());
        assertEquals(pro.getString(R.string.presets_deleted_text), ShadowToast.getTextOfLatestToast());

        // A file that is no preset is imported as it is; loading it leaves the move empty.
        File bad = new File(pro.getFilesDir(), "bad.xml");
        FileWriter writer = new FileWriter(bad);
        writer.write("<bfm><motor controller_id=\"x\"");
        writer.close();
        pro.findViewById(R.id.video_advanced_presets).performClick();
        // The neutral button of the presets dialog starts a file picker for a result.
        AppFlow.press(DialogInterface.BUTTON_NEUTRAL);
        Intent pick = shadowOf(pro).getNextStartedActivityForResult().intent;
        // The URI is built with the app's FileProvider authority, as a picker would return a
        // content URI.
        Uri uri = FileProvider.getUriForFile(pro, "com.zalvizo.pinemotion.provider", bad);
        shadowOf(pro).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The picked file is copied into the presets folder under its own name without being
        // checked.
        assertTrue(new File(folder, "bad.xml").exists());
        presetButtons("bad.xml").getChildAt(2).performClick();
        AppFlow.runUntil(() -> !ProMode.progress.isShowing());
        // Loading the broken file leaves slot 0 with no keyframes.
        assertEquals(0, keyframes(1, 0).size());
    }

    @Test
    public void motorPositionsAreStoredAndResetOnTheController() throws Exception {
        ProMode pro = open();
        // In the save dialog the positive button stores the positions and writes MSP with 1, while
        // the neutral button writes MSP with 0.
        shadowOf(pro).clickMenuItem(R.id.save);
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Controller.get().written.contains("<0,MSP,1,1>"));
        assertEquals(pro.getString(R.string.pro_positions_stored), ShadowToast.getTextOfLatestToast());

        shadowOf(pro).clickMenuItem(R.id.save);
        AppFlow.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Controller.get().written.contains("<0,MSP,1,0>"));
    }

    @Test
    public void theCameraDialogShowsAndSetsTheCamerasExposure() throws Exception {
        // The camera values are set on the controller before opening, so the dialog's get commands
        // read them back.
        Controller.get().camera_model = "Model X";
        Controller.get().shutter_speed = BoxObject.VALUES_SHUTTERSPEED.get(3);
        // The live view address is taken from ProData and loaded into the dialog's WebView.
        proData().edit().putString("pro_camera_live_view_url", "http://127.0.0.1:8081").commit();
        ProMode pro = open();
        shadowOf(pro).clickMenuItem(R.id.cam);
        View view = root(AppFlow.dialog());
        // The dialog is laid out on the screen, which selects each spinner's first item.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 1200);
        AppFlow.idle(100);
        // The dialog asks the controller for model, shutter speed, aperture and ISO.
        assertTrue(Controller.get().written.containsAll(Arrays.asList("<0,CMG,0>", "<0,CSG,0>", "<0,CAG,0>", "<0,CIG,0>")));
        assertEquals("Model X", ((TextView) view.findViewById(R.id.camera_model_text)).getText().toString());
        Spinner shutter = (Spinner) view.findViewById(R.id.spinner_shutterspeed);
        // The controller's shutter speed is entry 3 of VALUES_SHUTTERSPEED, so the spinner shows
        // position 3.
        assertEquals(3, shutter.getSelectedItemPosition());
        assertEquals("http://127.0.0.1:8081", shadowOf((WebView) view.findViewById(R.id.camera_webview)).getLastLoadedUrl());

        // Picking entry 5 writes that value back to the controller.
        shutter.setSelection(5);
        AppFlow.idle(100);
        assertEquals(BoxObject.VALUES_SHUTTERSPEED.get(5), Controller.get().shutter_speed);
    }

    @Test
    public void graphSettingsAreSaved() throws Exception {
        ProMode pro = open();
        // Keyframe markers are on by default.
        assertTrue(ProModeObject.showKeyframeMarkers);
        pro.findViewById(R.id.video_advanced_graph_settings_button).performClick();
        View view = root(AppFlow.dialog());
        view.findViewById(R.id.showKeyframeMarkers).performClick();
        view.findViewById(R.id.showPositionLine).performClick();
        // The negative button saves the settings; reading with true as the default shows that each
        // key holds false.
        AppFlow.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(proData().getBoolean("pro_show_keyframe_markers", true));
        assertFalse(proData().getBoolean("pro_show_position_line", true));
        // The position values setting is also saved as false, though only two boxes were clicked.
        assertFalse(proData().getBoolean("pro_show_position_values", true));
    }

    @Test
    public void gameControllerButtonsRunTheirProModeFunctions() throws Exception {
        ProMode pro = open();
        // Entry 6 is given function 7, which button 7 uses below to add a keyframe.
        ProModeObject.ps4ButtonsFunction[6] = 7;
        // The battery level the controller reports is copied into ps4ControllerBatteryStatus.
        Controller.get().game_controller_battery = 4;
        // With the default table, button 2 moves the marker to 1 s and its label shows "1.0".
        Controller.get().pressGameControllerButton(2);
        AppFlow.idle(100);
        assertEquals(1, ProModeObject.timeMarkerTime, 0);
        assertEquals(4, ProModeObject.ps4ControllerBatteryStatus);
        assertEquals("1.0", ProMode.markerTime.getText().toString());

        // Button 7 adds a keyframe at the marker on the controller.
        Controller.get().pressGameControllerButton(7);
        AppFlow.idle(100);
        // As with the add-keyframe button, the keyframe is only complete once the position request
        // is answered.
        AppFlow.runUntil(() -> !ProMode.request_positions_video);
        assertEquals(1, keyframes(1, 0).size());
        assertTrue(Controller.get().written.contains("<1,XPO,2,1010,25>"));

        // Buttons 8 and 9 copy and paste through the buffer, which is no multilapse slot.
        ProModeObject.ps4ButtonsFunction[7] = 10;
        ProModeObject.ps4ButtonsFunction[8] = 11;
        Controller.get().pressGameControllerButton(8);
        AppFlow.idle(100);
        // The copy lands in a buffer, so slot index 3 stays empty.
        assertEquals(0, keyframes(1, 3).size());
        // Slot index 1 is made active directly, so the paste fills it with the one copied
        // keyframe.
        ProModeObject.multilapseSlotActive = 1;
        Controller.get().pressGameControllerButton(9);
        AppFlow.idle(100);
        AppFlow.runUntil(() -> !ProMode.progress.isShowing());
        assertEquals(1, keyframes(1, 1).size());
    }
}
