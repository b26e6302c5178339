package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/**
 * Turntable (J49): continuous rotation per motor with speed and ease.
 */
@RunWith(AppTestRunner.class)
public class TurntableJobsTest {

    /** Opens Turntable from its tile and picks motor 1 in the selection. */
    private Turntable open() throws Exception {
        Homescreen home = AppFlow.connected();
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Turntable turntable = AppFlow.open(apps, R.id.box_turntable, Turntable.class);
        AppFlow.inDialog(CheckBox.class).get(0).setChecked(true);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        return turntable;
    }

    /** The settings dialog of the motor's column: ease in, ease out and speed (-100..100 as 0..200). */
    private static void setUp(int easeIn, int easeOut, int speed) {
        LinearLayout column = (LinearLayout) Turntable.motorsContainer.getChildAt(0);
        column.getChildAt(0).performClick();
        List<SeekBar> bars = AppFlow.inDialog(SeekBar.class);
        bars.get(1).setProgress(easeOut);
        bars.get(0).setProgress(easeIn);
        bars.get(2).setProgress(speed + 100);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
    }

    private static View playStop() {
        return ((LinearLayout) Turntable.motorsContainer.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void aMotorSpinsWithItsSpeedAndEaseUntilStopped() throws Exception {
        Turntable turntable = open();
        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        assertTrue(motor.getUseForTurntable());
        assertEquals(1, Turntable.motorsContainer.getChildCount());

        // Ease in 70 pushes ease out down to 30; speed -40 % turns it backwards.
        setUp(70, 50, -40);
        AppFlow.assertSent("<1,ERP,3,1,70,30>");
        AppFlow.assertSent("<1,EST,3,1,0,-40>");
        assertFalse(motor.getTurntableIsActive());

        playStop().performClick();
        assertTrue(motor.getTurntableIsActive());
        assertEquals("<1,EST,3,1,1,-40>", AppFlow.lastWritten());
        // Leaving the screen keeps the settings; the motor runs on.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(turntable);
        String key = motor.getBoxMac() + "_" + motor.getMotorNumber() + "_turntable_";
        assertEquals(-40, turntable.getSharedPreferences("TurntableData", Context.MODE_PRIVATE).getInt(key + "speed", 0));
        assertEquals(70, turntable.getSharedPreferences("TurntableData", Context.MODE_PRIVATE).getInt(key + "rampin", 0));

        assertTrue(motor.getTurntableIsActive());
        playStop().performClick();
        assertFalse(motor.getTurntableIsActive());
        assertEquals("<1,EST,3,1,0,-40>", AppFlow.lastWritten());
    }

    @Test
    public void theSpeedStaysWithinTheMotorsMaximumAndSpeedZeroNeverRuns() throws Exception {
        open();
        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        motor.setMaxSpeedPercent(50);
        // Full speed on a motor limited to 50 % goes out as 50, from the settings and from play.
        setUp(20, 20, 100);
        AppFlow.assertSent("<1,EST,3,1,0,50>");
        playStop().performClick();
        assertEquals("<1,EST,3,1,1,50>", AppFlow.lastWritten());

        // Setting speed 0 while it runs turns it off.
        setUp(20, 20, 0);
        assertFalse(motor.getTurntableIsActive());
        assertEquals("<1,EST,3,1,0,0>", AppFlow.lastWritten());
    }
}
