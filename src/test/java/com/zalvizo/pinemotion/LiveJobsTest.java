/*
 * Exercises the live screen from the applications screen. Scenes are recorded by setting motor
 * 1.1's position on the Controller and tapping a scene button. Record mode then shows the set
 * scenes as grid tiles, whose taps move the motors and whose long presses rename a scene. Scenes
 * live in the static LiveObject.LiveSzenes_LIST, which holds two unset entries after opening, and
 * the screen's progress flags are statics of Live, so reset clears both before each test.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Live (J36): record scenes, name them in the scene grid and move every motor to a tapped scene.
 */
@RunWith(AppTestRunner.class)
public class LiveJobsTest {

    /**
     * Taken from Controller.get() after the screen opens; record and the tests set motor positions
     * and read written messages through it.
     */
    private Controller controller;

    @Before
    public void reset() {
        LiveObject.LiveSzenes_LIST.clear();
        LiveObject.setCount(0);
        LiveObject.live_status = 0;
        Live.moving_to_scene = 0;
        Live.is_at_scene = 0;
        Live.wait_for_scene_reached = false;
        Live.showKeyframesAdvanced = false;
    }

    private Live open() throws Exception {
        Homescreen home = AppFlow.connected();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Live live = AppFlow.open(apps, R.id.box_live, Live.class);
        controller = Controller.get();
        return live;
    }

    /** Puts motor 1.1 at position and records the scene with the button. */
    private void record(Live live, int button, int index, double position) throws InterruptedException {
        controller.motor(1, 1).position = position;
        live.findViewById(button).performClick();
        AppFlow.runUntil(() -> LiveObject.LiveSzenes_LIST.size() > index && LiveObject.LiveSzenes_LIST.get(index).is_set
                && !Live.request_positions_live);
    }

    private static View tile(GridView grid, int position) {
        // Builds a fresh tile from the adapter on each call, so checks read the adapter's current
        // data rather than a view already on screen.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void aTappedSceneMovesEveryMotorThere() throws Exception {
        Live live = open();
        record(live, R.id.live_keyframe_1, 0, 0);
        record(live, R.id.live_keyframe_2, 1, 250);
        record(live, R.id.live_keyframe_add, 2, 600);
        // The added scene holds the 600 set on motor 1.1 just before it was recorded.
        assertEquals(600.0, LiveObject.LiveSzenes_LIST.get(2).positions.get("1.1"), 0);

        live.findViewById(R.id.live_record_mode).performClick();
        // Record mode sets status 1; the LNP message appears only after some running, hence the
        // wait.
        assertEquals(1, LiveObject.live_status);
        AppFlow.runUntil(() -> controller.written.contains("<0,LNP,1,3>"));
        GridView grid = live.findViewById(R.id.live_gridview);
        ListAdapter tiles = grid.getAdapter();
        assertEquals(3, tiles.getCount());
        // Unnamed scenes are labelled "Scene" plus their 1-based number, so index 2 reads Scene 3.
        assertEquals("Scene 3", ((TextView) tile(grid, 2).findViewById(R.id.grid_item_description)).getText().toString());

        // Scene 2's tile: every motor goes to its positions at the scene's speed.
        controller.motor(1, 1).position = 900;
        // Tapping tile 1 makes scene 2 the target and sends its number with the scene's stored
        // speed.
        grid.performItemClick(tile(grid, 1), 1, 1);
        assertEquals(2, Live.moving_to_scene);
        assertTrue(controller.written.contains("<0,LGP,2,2," + LiveObject.LiveSzenes_LIST.get(1).speed + ">"));
        AppFlow.runUntil(() -> !Live.wait_for_scene_reached);
        // The extra idle gives the motor time to arrive before is_at_scene and the position are
        // checked.
        AppFlow.idle(20000);
        assertEquals(2, Live.is_at_scene);
        assertEquals(250.0, controller.motor(1, 1).position, 0);
        // The number of the scene the motors are at is drawn in the color 0xFF0DB30D.
        assertEquals(0xFF0DB30D, ((TextView) tile(grid, 1).findViewById(R.id.grid_item_number)).getCurrentTextColor());
    }

    @Test
    public void scenesNeedTheFirstTwoAndANamedDescription() throws Exception {
        Live live = open();
        live.findViewById(R.id.live_record_mode).performClick();
        // With no scene set, record mode is refused with a toast and status stays 0.
        assertEquals(live.getString(R.string.keyframe_set_keyframe_first), ShadowToast.getTextOfLatestToast());
        assertEquals(0, LiveObject.live_status);
        live.findViewById(R.id.live_keyframe_add).performClick();
        // Add is refused until scenes 1 and 2 are set, so the list keeps its two entries.
        assertEquals(live.getString(R.string.keyframe_set_first_2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, LiveObject.LiveSzenes_LIST.size());

        // Only scene 1 recorded: one tile, the unrecorded scene 2 has none.
        record(live, R.id.live_keyframe_1, 0, 100);
        live.findViewById(R.id.live_record_mode).performClick();
        GridView grid = live.findViewById(R.id.live_gridview);
        // Only set scenes become tiles, so the unset scene 2 has none.
        assertEquals(1, grid.getAdapter().getCount());

        // A long press edits the description; an empty one is refused.
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile(grid, 0), 0, 0);
        EditText text = AppFlow.inDialog(EditText.class).get(0);
        text.setText("");
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(live.getString(R.string.enter_description_text), ShadowToast.getTextOfLatestToast());
        // Refusing the empty text leaves the default name in place.
        assertEquals("Scene 1", LiveObject.LiveSzenes_LIST.get(0).description);
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile(grid, 0), 0, 0);
        text = AppFlow.inDialog(EditText.class).get(0);
        text.setText("Stage left");
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        // The grid is read again after the rename. The name is also saved in LiveData under
        // live_description_1, using the scene's 1-based number.
        grid = live.findViewById(R.id.live_gridview);
        assertEquals("Stage left", ((TextView) tile(grid, 0).findViewById(R.id.grid_item_description)).getText().toString());
        assertEquals("Stage left", live.getSharedPreferences("LiveData", 0).getString("live_description_1", null));

        // Delete all leaves two unset scenes, which are recorded again.
        live.findViewById(R.id.live_setup_mode).performClick();
        live.findViewById(R.id.live_delete_szenes).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, LiveObject.LiveSzenes_LIST.size());
        assertTrue(!LiveObject.LiveSzenes_LIST.get(0).is_set && !LiveObject.LiveSzenes_LIST.get(1).is_set);
        // Scene 1 can be recorded again into the cleared entry.
        record(live, R.id.live_keyframe_1, 0, 50);
    }

    @Test
    public void overwritingScenesKeepsTheirNamesAndADeletedSceneLeavesTheController() throws Exception {
        Live live = open();
        record(live, R.id.live_keyframe_1, 0, 0);
        record(live, R.id.live_keyframe_2, 1, 250);
        record(live, R.id.live_keyframe_add, 2, 600);
        // overwrite scene 1
        Live.position_ready_count_live = 0;
        live.findViewById(R.id.live_keyframe_1).performClick();
        // A set scene asks for confirmation before it is overwritten, and its name stays Scene 1.
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.runUntil(() -> !Live.request_positions_live);
        assertEquals("Scene 1", LiveObject.LiveSzenes_LIST.get(0).description);
        // overwrite scene 3, then cancel
        Live.additionalKeyframesContainer.getChildAt(0).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        // The negative button of the progress dialog cancels the overwrite of scene 3, which stays
        // in the list.
        Live.progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(3, LiveObject.LiveSzenes_LIST.size());
        AppFlow.runUntil(() -> !Live.request_positions_live);
        // delete scene 3 through its cross in edit view
        live.findViewById(R.id.live_keyframe_advanced).performClick();
        Live.additionalKeyframesContainer.getChildAt(0).performClick();
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        AppFlow.assertSent("<0,LDK,1,2>");
        assertEquals(2, LiveObject.LiveSzenes_LIST.size());
    }
}
