/*
 * Drives the Program screen, reached from the demo home screen through the applications screen,
 * and checks both the RecyclerView rows and the static step list ProgramData.items after each
 * gesture. The single test runs its steps in order, and each step depends on the one before it. It
 * edits the time step at position 2 in its NumberPicker dialog, then reopens the screen to see
 * that the edit was kept. Next it drags the row at position 1 below that time step and edits the
 * moved step. Last, it swipes the row at position 3 away.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.List;

/**
 * The step program (J58) from the Program tile: its list of loop, focus, trigger and time steps,
 * a time step edited, a step dragged and one swiped away.
 */
@RunWith(AppTestRunner.class)
public class ProgramJobsTest {

    /**
     * Runs before each test. The fields it resets are static, so without this step motors, boxes
     * or steps left by one test would still be there in the next.
     */
    @Before
    public void reset() {
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        ProgramData.items.clear();
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        // Down time and event time are both now. The coordinates are in the list's own space, and
        // the event goes to the list itself so its drag and swipe handling receives it. recycle()
        // hands the event back to the pool after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(RecyclerView list, int position, int id) {
        // Throws NullPointerException if the row at that position is not laid out, so only
        // on-screen positions can be read.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void stepsAreListedEditedDraggedAndSwiped() throws Exception {
        Homescreen home = AppFlow.demo();
        ApplicationScreen modes = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Program program = AppFlow.open(modes, R.id.box_program, Program.class);
        // Lets the main looper run so the adapter binds its rows before any view holder is looked
        // up.
        AppFlow.idle(100);
        RecyclerView list = (RecyclerView) program.findViewById(R.id.program_recyclerview);
        assertEquals(27, list.getAdapter().getItemCount());
        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof ProgramViewHolderLoopStart);
        assertEquals("Value: 500ms", text(list, 2, R.id.time_value));

        // The time step's dialog: 2.5 s.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.program_time_edit).performClick();
        List<NumberPicker> digits = AppFlow.inDialog(NumberPicker.class);
        // With picker 4 at 2 and picker 5 at 5, the step stores 2500 ms, as the assertions below
        // show.
        digits.get(4).setValue(2);
        digits.get(5).setValue(5);
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        // Checks the model entry itself, not only the rebound row text.
        assertEquals(2500, ((ProgramData.Time) ProgramData.items.get(2)).value);
        assertEquals("Value: 2500ms", text(list, 2, R.id.time_value));

        // Opened again, it shows the same 27 steps, the edited one as edited.
        program.finish();
        // The reopened screen is started from the same applications screen, and it still shows the
        // edit because ProgramData.items is static and outlives the finished activity.
        program = AppFlow.open(modes, R.id.box_program, Program.class);
        AppFlow.idle(100);
        list = (RecyclerView) program.findViewById(R.id.program_recyclerview);
        assertEquals(27, list.getAdapter().getItemCount());
        assertEquals("Value: 2500ms", text(list, 2, R.id.time_value));

        // Long press on the first focus step and drag it below the time step.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // getLeft and getTop are relative to the list, so this is the row's centre in the list's
        // coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Holding the press for 1000 ms without moving lets the long press start the drag.
        AppFlow.idle(1000);
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 0.15 row heights each add up to 1.5 heights, which carries the row past
            // the centre of the next row.
            touch(list, MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() * 0.15f);
            AppFlow.idle(20);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.5f);
        AppFlow.idle(1000);
        // After the drop, the time step and the focus step have traded places at positions 1 and
        // 2.
        assertTrue(ProgramData.items.get(1) instanceof ProgramData.Time);
        assertTrue(ProgramData.items.get(2) instanceof ProgramData.Focus);

        // The moved time step's dialog writes into the time step: 3 s.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.program_time_edit).performClick();
        digits = AppFlow.inDialog(NumberPicker.class);
        digits.get(4).setValue(3);
        digits.get(5).setValue(0);
        AppFlow.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3000, ((ProgramData.Time) ProgramData.items.get(1)).value);
        // The edit lands on the time step at its new position and leaves the focus step alone.
        assertTrue(ProgramData.items.get(2) instanceof ProgramData.Focus);

        // A swipe to the side removes the trigger step.
        row = list.findViewHolderForAdapterPosition(3).itemView;
        y = row.getTop() + row.getHeight() / 2f;
        // The swipe starts 20 px from the left edge and moves in ten steps to the list's full
        // width.
        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, 20 + i * list.getWidth() / 10f, y);
            AppFlow.idle(10);
        }
        touch(list, MotionEvent.ACTION_UP, list.getWidth(), y);
        // The 2000 ms idle lets the swipe animation end and the item be removed.
        AppFlow.idle(2000);
        // 27 steps drop to 26, and position 3 now holds the step that was at position 4, a time
        // step.
        assertEquals(26, ProgramData.items.size());
        assertTrue(ProgramData.items.get(3) instanceof ProgramData.Time);
    }
}
