/*
 * Exercises the intervalometer screen, reached from the applications screen, whose container holds
 * one column per camera of controller 1. Tests set timing through one dialog per field, press a
 * camera's play button or the group start and stop, and check the per-camera arrays of
 * BoxObject.BOX_MAP against the messages AppFlow reports as sent. Timing is kept and sent in
 * tenths of a second, so 4 s becomes 40.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * Intervalometer (J48): two cameras per controller, their timing, start and stop, the time diagram.
 */
@RunWith(AppTestRunner.class)
public class IntervalometerJobsTest {

    /**
     * Only the diagram flag is reset because it is static and outlives the screen. While the
     * diagram shows, the setting views such as 111 are absent, and the other tests click them.
     */
    @Before
    public void reset() {
        Intervalometer.time_diagram_visable = false;
    }

    private Intervalometer open() throws Exception {
        Homescreen home = AppFlow.connected();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Intervalometer screen = AppFlow.open(apps, R.id.box_cameras, Intervalometer.class);
        return screen;
    }

    /** The column of camera 1.channel. */
    private static LinearLayout camera(int channel) {
        // Columns are children of camsContainer in camera order, so channel 1 is child 0. The
        // tests use a column's first child as its selection check box and its last child as its
        // play button.
        return (LinearLayout) Intervalometer.camsContainer.getChildAt(channel - 1);
    }

    /** Taps a setting of camera 1.1 (1 delay, 2 focus, 3 shutter, 4 interval), types seconds and sets. */
    private static void set(Intervalometer screen, int field, String seconds) {
        // Setting views of camera 1.1 have ids 111 to 114, so field 3 is view 113 and field 4 is
        // view 114. The Done editor action is sent before the dialog's positive button, as a
        // keyboard would send it.
        screen.findViewById(100 + 10 + field).performClick();
        EditText value = AppFlow.inDialog(EditText.class).get(0);
        value.setText(seconds);
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aCameraTakesPicturesAtItsIntervalUntilStopped() throws Exception {
        Intervalometer screen = open();
        // Opening the screen asks for both cameras of controller 1, one message each, and builds
        // two columns.
        AppFlow.assertSent("<1,IRC,2,1>");
        AppFlow.assertSent("<1,IRC,2,2>");
        assertEquals(2, Intervalometer.camsContainer.getChildCount());
        BoxObject.Box box = BoxObject.BOX_MAP.get("1");

        // A 4 s shutter with the 3 s interval: the interval is raised to shutter + 0.1 s.
        set(screen, 3, "4");
        // 4 s is stored as 40 tenths. The 3 s interval is raised to 41, the shutter plus one
        // tenth, and both values are sent.
        assertEquals(40, box.intervalometer_shutter[0]);
        assertEquals(41, box.intervalometer_interval[0]);
        AppFlow.assertSent("<1,ISS,2,1,40>");
        AppFlow.assertSent("<1,ISI,2,1,41>");
        set(screen, 4, "1");
        // A 1 s interval is below the 4 s shutter, so the minimum of 4.1 is shown instead.
        assertEquals("4.1", ((TextView) screen.findViewById(114)).getText().toString());
        set(screen, 3, "0.5");
        set(screen, 4, "1");
        // With a 0.5 s shutter, 1 s lies above the 0.6 s minimum and is kept as 10.
        assertEquals(10, box.intervalometer_interval[0]);
        set(screen, 1, "0.5");
        set(screen, 2, "0.3");
        // Delay 0.5 plus focus 0.3 plus shutter 0.5 plus 0.1 makes 1.4 s, so the 1 s interval is
        // raised to 14. Delay and focus go out together as 5 and 3.
        assertEquals(14, box.intervalometer_interval[0]);
        AppFlow.assertSent("<1,IDF,3,1,5,3>");

        // The play button of camera 1.1: timing, pictures and the start.
        View play = camera(1).getChildAt(camera(1).getChildCount() - 1);
        play.performClick();
        // Play first sends the 500 picture count and then the start message, which is the last one
        // written.
        AppFlow.assertSent("<1,INP,3,1,500,2>");
        assertEquals("<1,IST,2,1,1>", AppFlow.lastWritten());
        assertEquals(1, box.intervalometer_status[0]);
        // Not while it runs.
        screen.findViewById(113).performClick();
        // Opening the shutter setting while camera 1.1 runs is refused with a toast.
        assertEquals("Not possible while recording!", ShadowToast.getTextOfLatestToast());

        // The counter follows the app's one-second timer (on the real clock): 1.4 s a picture.
        AppFlow.waitInRealTimeUntil(() -> box.intervalometer_pictures_count[0] >= 2);
        assertTrue(box.intervalometer_pictures_count[0] >= 2);
        // The camera's counter view shows the same number as the box array.
        assertEquals(Integer.toString(box.intervalometer_pictures_count[0]), BoxObject.Box.intervalometer_counter_textView[0].getText().toString());

        play = camera(1).getChildAt(camera(1).getChildCount() - 1);
        play.performClick();
        // A second press sends the stop with 0 and clears the camera's status.
        assertEquals("<1,IST,2,1,0>", AppFlow.lastWritten());
        assertEquals(0, box.intervalometer_status[0]);
    }

    @Test
    public void theSelectedCamerasStartAndStopTogether() throws Exception {
        open();
        BoxObject.Box box = BoxObject.BOX_MAP.get("1");
        // With no camera checked, the group start only shows a toast and starts nothing.
        Intervalometer.startSelection.performClick();
        assertEquals("Select some Cameras", ShadowToast.getTextOfLatestToast());
        assertEquals(0, box.intervalometer_status[0]);

        // Selecting sends the camera's timing; deselecting its picture count with flag 0.
        ((CheckBox) camera(1).getChildAt(0)).setChecked(true);
        // Checking camera 1 sends its default timing (no delay or focus, a 0.5 s shutter and a 3 s
        // interval), then its picture count with flag 1.
        AppFlow.assertSent("<1,IDF,3,1,0,0>");
        AppFlow.assertSent("<1,ISS,2,1,5>");
        AppFlow.assertSent("<1,ISI,2,1,30>");
        assertEquals("<1,INP,3,1,500,1>", AppFlow.lastWritten());
        CheckBox second = (CheckBox) camera(2).getChildAt(0);
        second.setChecked(true);
        second.setChecked(false);
        // Unchecking camera 2 sends its count with flag 0 as the last message.
        assertEquals("<1,INP,3,2,500,0>", AppFlow.lastWritten());

        Intervalometer.startSelection.performClick();
        // The group messages carry 0 in the first two fields. Only camera 1 is marked running,
        // because camera 2 was unchecked.
        assertEquals("<0,IST,2,0,1>", AppFlow.lastWritten());
        assertEquals(1, box.intervalometer_status[0]);
        assertEquals(0, box.intervalometer_status[1]);
        Intervalometer.stopSelection.performClick();
        assertEquals("<0,IST,2,0,0>", AppFlow.lastWritten());
        assertEquals(0, box.intervalometer_status[0]);
    }

    @Test
    public void theTimeDiagramShowsEachCamerasCycle() throws Exception {
        open();
        // The toggle switches the button text to Values and hides the pictures view.
        Intervalometer.showTimeDiagram.performClick();
        assertEquals("Values", Intervalometer.diagramText.getText().toString());
        assertEquals(View.INVISIBLE, Intervalometer.pictures.getVisibility());
        // Each camera shows its cycle as a bar in place of its settings.
        assertEquals(1, AppFlow.viewsOf(camera(1), BarChart.class).size());
        assertEquals(1, AppFlow.viewsOf(camera(2), BarChart.class).size());
        // While the bars show, the setting view 111 of camera 1.1 is not in its column.
        assertEquals(null, camera(1).findViewById(111));

        Intervalometer.showTimeDiagram.performClick();
        // A second tap turns the flag off and shows the pictures view again.
        assertFalse(Intervalometer.time_diagram_visable);
        assertEquals(View.VISIBLE, Intervalometer.pictures.getVisibility());
    }

    @Test
    public void infinitePicturesReachTheController() throws Exception {
        Intervalometer screen = open();
        View interval = screen.findViewById(114);
        LinearLayout column = (LinearLayout) interval.getParent();
        // The view right after the interval in the same column opens the picture count dialog. Its
        // neutral button sets an unlimited count, stored and sent as 0.
        column.getChildAt(column.indexOfChild(interval) + 1).performClick();
        AppFlow.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, BoxObject.BOX_MAP.get("1").intervalometer_pictures[0]);
        assertEquals("<1,INP,3,1,0,1>", AppFlow.lastWritten());
    }
}
