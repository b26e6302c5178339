/*
 * Robolectric tests that drive the Video screen the way a user would, through AppFlow, against the
 * fake Controller, whose written list records every command sent and whose motor positions are
 * what a keyframe stores. Most tests first set a start and an end keyframe by placing motor 1.1
 * and clicking a keyframe button, then wait with runUntil for the keyframe to be set. Then they
 * check the keyframe list, the saved preferences, VideoObject.video_status and the commands sent.
 * Each test relies on the static state that reset clears before it.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Video (J32 to J35): keyframes with times, the move, its speed check, the graph and the trigger.
 */
@RunWith(AppTestRunner.class)
public class VideoJobsTest {

    /**
     * Assigned from Controller.get() once the screen is open, by openWithKeyframes or by the test
     * itself; tests read written and the motor positions from it.
     */
    private Controller controller;

    /**
     * The fields below are static, so without clearing them, keyframes, status, looping and the
     * trigger set by one test could carry into the next.
     */
    @Before
    public void reset() {
        VideoObject.VideoKeyFrames_LIST.clear();
        VideoObject.setCount(0);
        VideoObject.video_status = 0;
        VideoObject.looping_status = false;
        VideoObject.triggerFunction = 0;
        Video.showKeyframesAdvanced = false;
        VideoGraphFragment.fullscreenView = false;
    }

    /**
     * Opens the Video screen through the applications screen; no keyframe is set yet.
     */
    private static Video open() throws Exception {
        Homescreen home = AppFlow.connected();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        return AppFlow.open(apps, R.id.box_video, Video.class);
    }

    /** Opens Video from its tile and sets the start keyframe at 0 and the end one at end, 20 s later. */
    private Video openWithKeyframes(double end) throws Exception {
        Video video = open();
        controller = Controller.get();

        // A keyframe stores the position the controller reports at the click, so the position must
        // be placed before it: 0 for the start.
        controller.motor(1, 1).position = 0;
        video.findViewById(R.id.video_keyframe_start).performClick();
        // The click alone does not set the keyframe, so the test keeps running until is_set turns
        // true before the end keyframe is taken.
        AppFlow.runUntil(() -> VideoObject.VideoKeyFrames_LIST.get(0).is_set);
        controller.motor(1, 1).position = end;
        video.findViewById(R.id.video_keyframe_end).performClick();
        // The end keyframe asks for its time first: 20 s as offered.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> VideoObject.VideoKeyFrames_LIST.get(1).is_set);
        return video;
    }

    @Test
    public void aVideoMoveRunsFromItsStartToItsEnd() throws Exception {
        Video video = openWithKeyframes(300);
        // The preference key ends in the keyframe's number counted from 1, so the end keyframe is
        // pos_2 and the added one below is pos_3.
        assertEquals(300.0, VideoObject.VideoKeyFrames_LIST.get(1).positions.get("1.1"), 0);
        assertEquals(20.0, VideoObject.VideoKeyFrames_LIST.get(1).time, 0);
        assertEquals("300.0", video.getSharedPreferences("VideoData", Context.MODE_PRIVATE)
                .getString("1068ZP001_1_video_pos_2", null));

        // A third keyframe at 30 s is saved and drawn with the others.
        controller.motor(1, 1).position = 500;
        // The picker's value becomes the new keyframe's time: 30 s, 10 s after the end keyframe.
        Video.picker_time.setValue(30);
        video.findViewById(R.id.video_add_keyframe).performClick();
        AppFlow.runUntil(() -> VideoObject.VideoKeyFrames_LIST.get(2).is_set);
        assertEquals("500.0", video.getSharedPreferences("VideoData", Context.MODE_PRIVATE)
                .getString("1068ZP001_1_video_pos_3", null));
        // Page 1 of the pager is the graph; the short idle lets it build one data set per motor in
        // MOTORS_MAP.
        Video.viewpager.setCurrentItem(1, false);
        AppFlow.idle(100);
        assertEquals(MotorObject.MOTORS_MAP.size(), VideoGraphFragment.dataSets.size());
        Video.viewpager.setCurrentItem(0, false);

        // Overwritten from its tile, then cancelled: the third keyframe stays.
        ((ViewGroup) video.findViewById(R.id.video_keyframes)).getChildAt(0).performClick();
        // The first press accepts overwriting the keyframe, the second cancels the next dialog, so
        // no progress shows and the list keeps 3 keyframes.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Video.progress.isShowing());
        assertEquals(3, VideoObject.VideoKeyFrames_LIST.size());
        // Start is pressed only after the position request has finished.
        AppFlow.runUntil(() -> !Video.request_positions_video);

        // Start uploads the move and sends the motors to the start; play runs it.
        video.findViewById(R.id.video_start_pause).performClick();
        assertTrue(VideoControlsFragment.progress.isShowing());
        AppFlow.runUntil(() -> !Video.wait_for_start_position_video);
        assertFalse(VideoControlsFragment.progress.isShowing());
        assertTrue(controller.written.contains("<0,VTI,2,2,3000>"));
        // Before play the motor is sent to the start keyframe's position 0, and status 2 marks it
        // as ready there.
        assertEquals(0.0, controller.motor(1, 1).position, 0);
        assertEquals(2, VideoObject.video_status);

        video.findViewById(R.id.video_start_pause).performClick();
        assertEquals(3, VideoObject.video_status);
        assertTrue(controller.written.contains("<0,VST,3,1,0,0>"));
        // 31 s covers the 30 s move to the third keyframe; afterwards the status is back to 0 and
        // the motor stands at 500.
        AppFlow.idle(31000);
        assertEquals(0, VideoObject.video_status);
        assertEquals(500.0, controller.motor(1, 1).position, 0);
    }

    @Test
    public void theGraphShowsTheMoveAndOpensFullScreen() throws Exception {
        Video video = openWithKeyframes(300);
        Video.viewpager.setCurrentItem(1, false);
        AppFlow.idle(100);
        assertTrue(!VideoGraphFragment.dataSets.isEmpty());

        video.findViewById(R.id.graph_video_fullscreen_button).performClick();
        // The fullscreen graph is only requested as an intent, so the test builds that activity
        // from it and checks it still has data.
        Intent next = AppFlow.nextStarted(video);
        assertEquals(VideoGraphLandscape.class.getName(), next.getComponent().getClassName());
        VideoGraphLandscape landscape = Robolectric.buildActivity(VideoGraphLandscape.class, next).setup().get();
        assertTrue(!VideoGraphFragment.dataSets.isEmpty());
        // Its button closes it again.
        landscape.findViewById(R.id.graph_video_fullscreen_button).performClick();
        assertTrue(landscape.isFinishing());
        // Closing the fullscreen graph finishes that activity and resets fullscreenView to false.
        assertFalse(VideoGraphFragment.fullscreenView);
    }

    @Test
    public void keyframeToolsNeedBothKeyframesThenReverseMoveToAndLoop() throws Exception {
        Video video = open();
        controller = Controller.get();
        video.findViewById(R.id.video_start_pause).performClick();
        assertEquals(video.getString(R.string.keyframe_set_least_2), AppFlow.toast());
        // The toast is cleared so the next assertion can only pass on a toast shown by the reverse
        // button.
        ShadowToast.reset();
        video.findViewById(R.id.video_keyframe_reverse).performClick();
        assertEquals(video.getString(R.string.keyframe_set_least_2), AppFlow.toast());
        assertEquals(0, VideoObject.video_status);

        controller.motor(1, 1).position = 0;
        video.findViewById(R.id.video_keyframe_start).performClick();
        AppFlow.runUntil(() -> VideoObject.VideoKeyFrames_LIST.get(0).is_set);
        controller.motor(1, 1).position = 300;
        video.findViewById(R.id.video_keyframe_end).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> VideoObject.VideoKeyFrames_LIST.get(1).is_set);

        // Reverse swaps the stored positions: the start keyframe now holds 300 and the end
        // keyframe 0.
        video.findViewById(R.id.video_keyframe_reverse).performClick();
        assertTrue(controller.written.contains("<0,VRK,1,2>"));
        assertEquals(300.0, VideoObject.VideoKeyFrames_LIST.get(0).positions.get("1.1"), 0);
        assertEquals(0.0, VideoObject.VideoKeyFrames_LIST.get(1).positions.get("1.1"), 0);

        // A long press moves every motor to that keyframe.
        video.findViewById(R.id.video_keyframe_end).performLongClick();
        // The long press sets wait_for_position_video until the motors have moved, so the test
        // waits before checking the VMM command.
        AppFlow.runUntil(() -> !Video.wait_for_position_video);
        assertTrue(controller.written.contains("<0,VMM,2,0,2>"));

        video.findViewById(R.id.video_loop_button).performClick();
        assertTrue(VideoObject.looping_status);
        assertTrue(controller.written.contains("<0,VLO,1,1>"));

        // Delete all leaves two unset keyframes, which are set again.
        video.findViewById(R.id.video_delete_keyframes).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, VideoObject.VideoKeyFrames_LIST.size());
        assertFalse(VideoObject.VideoKeyFrames_LIST.get(0).is_set || VideoObject.VideoKeyFrames_LIST.get(1).is_set);
        video.findViewById(R.id.video_keyframe_start).performClick();
        AppFlow.runUntil(() -> VideoObject.VideoKeyFrames_LIST.get(0).is_set);
        video.findViewById(R.id.video_keyframe_end).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> VideoObject.VideoKeyFrames_LIST.get(1).is_set);
        video.findViewById(R.id.video_start_pause).performClick();
        AppFlow.runUntil(() -> !Video.wait_for_start_position_video);
        assertEquals(2, VideoObject.video_status);
    }

    @Test
    public void aMoveTooFastForItsEaseIsRefused() throws Exception {
        Homescreen home = AppFlow.connected();
        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        // Fast enough with the default ease of 20 % in and out, too fast with 80 % ease in.
        double distance = Math.floor(MotorObject.getMaxMotorSpeed(motor) * 20 / 1.7);
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Video video = AppFlow.open(apps, R.id.box_video, Video.class);
        controller = Controller.get();
        controller.motor(1, 1).position = 0;
        video.findViewById(R.id.video_keyframe_start).performClick();
        AppFlow.runUntil(() -> VideoObject.VideoKeyFrames_LIST.get(0).is_set);
        controller.motor(1, 1).position = distance;
        video.findViewById(R.id.video_keyframe_end).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> VideoObject.VideoKeyFrames_LIST.get(1).is_set);

        // The motor's ease dialog: 80 % in leaves 20 % out.
        ViewGroup row = (ViewGroup) ((ViewGroup) video.findViewById(R.id.video_controls)).getChildAt(0);
        row.getChildAt(0).performClick();
        AlertDialog ease = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only ease in is set; ease out drops to 20 by itself, as the sent VRP command with 80 and
        // 20 shows.
        AppFlow.viewsOf(ease.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(80);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.written.contains("<1,VRP,3,1,80,20>"));

        video.findViewById(R.id.video_start_pause).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(video.getString(R.string.speed_too_high_title), shadowOf(refused).getTitle().toString());
        String message = shadowOf(refused).getMessage().toString();
        // The refusal lists only motor 1.1, the motor whose ease changed.
        assertTrue(message, message.contains("- Motor 1.1") && !message.contains("1.2"));
        // After the refusal the status stays 0 and no start command is sent.
        assertEquals(0, VideoObject.video_status);
        assertFalse(controller.written.contains("<0,VST,2,2,0>"));
    }

    @Test
    public void playPauseForwardAndStopReachTheController() throws Exception {
        Video video = openWithKeyframes(300);
        video.findViewById(R.id.video_start_pause).performClick();
        AppFlow.runUntil(() -> !Video.wait_for_start_position_video);

        // Forward sends a VST command and puts the move in the playing status 3; start/pause then
        // pauses it back to 2.
        video.findViewById(R.id.video_forward).performClick();
        assertTrue(controller.written.contains("<0,VST,2,4,0>"));
        assertEquals(3, VideoObject.video_status);
        video.findViewById(R.id.video_start_pause).performClick();
        assertTrue(controller.written.contains("<0,VST,2,3,0>"));
        assertEquals(2, VideoObject.video_status);

        video.findViewById(R.id.video_stop).performClick();
        // Stop asks for confirmation first; after it the status is 0 and the keyframe container is
        // visible again.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.written.contains("<0,VST,2,0,0>"));
        assertEquals(0, VideoObject.video_status);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_keyframes_container).getVisibility());
    }

    @Test
    public void theTriggerMenuNeedsFirmware45AndIsSentWithPlay() throws Exception {
        // Firmware 44 is too old for the trigger menu, so it only shows a toast; the screen is
        // finished before it is opened again on firmware 48.
        Controller.get().box(1).firmware = "44";
        Video video = open();
        shadowOf(video).clickMenuItem(R.id.cameras);
        assertEquals(video.getString(R.string.needs_firmware_4_5_pine2), AppFlow.toast());
        video.finish();

        Controller.get().box(1).firmware = "48";
        video = openWithKeyframes(300);
        shadowOf(video).clickMenuItem(R.id.cameras);
        ((RadioButton) Video.dialogView.findViewById(R.id.radio_impulse)).setChecked(true);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, VideoObject.triggerFunction);
        video.findViewById(R.id.video_start_pause).performClick();
        AppFlow.runUntil(() -> !Video.wait_for_start_position_video);
        video.findViewById(R.id.video_start_pause).performClick();
        assertTrue(controller.written.contains("<0,VST,3,1,0,1>"));
    }
}
