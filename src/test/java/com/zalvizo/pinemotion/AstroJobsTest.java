/*
 * Reaches Astro from the home screen over a connection and drives its three panels through the
 * static views that Astro exposes. Tracking is checked by the AST frames that the start button
 * writes and by the speed saved in AstroData. The intervalometer is checked through its digit
 * dialogs, the frames sent on play, and the timer on the real clock that ends the run. Alignment
 * is checked with a faked rotation-vector sensor. AstroObject's timer and counters are static, so
 * reset stops the timer and zeroes them before each test.
 */
package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvizo.pinemotion.device.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Astro (J45-J47): star tracking per rotation motor, the astro intervalometer and the alignment to
 * true north.
 */
@RunWith(AppTestRunner.class)
public class AstroJobsTest {

    private Controller controller;

    @Before
    public void reset() {
        // Stops a timer that an earlier test may have left running, so it cannot change the
        // counters that are zeroed below.
        AstroObject.stopTimer();
        AstroObject.astro_intervalometer_status = 0;
        AstroObject.current_seconds = 0;
        AstroObject.frame_count_variable = 0;
    }

    /** Opens Astro from its tile, with motor 1 in degrees, and picks it for tracking. */
    private Astro open() throws Exception {
        Homescreen home = AppFlow.connected();
        controller = Controller.get();
        MotorObject.MOTORS_MAP.get("1").setUnits(1);
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        Astro astro = AppFlow.open(apps, R.id.box_astro, Astro.class);
        // On opening, Astro shows a dialog with one check box per motor offered for tracking;
        // exactly one, motor 1, is expected here.
        List<CheckBox> offered = AppFlow.inDialog(CheckBox.class);
        assertEquals(1, offered.size());
        offered.get(0).setChecked(true);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
        return astro;
    }

    @Test
    public void aRotationMotorTracksTheMoonBackwardsUntilStopped() throws Exception {
        Astro astro = open();
        MotorObject.Motor motor = MotorObject.MOTORS_MAP.get("1");
        // Child 1 of trackingView holds the speed, direction and start buttons. The test fetches
        // it afresh before each click instead of reusing it.
        LinearLayout buttons = (LinearLayout) Astro.trackingView.getChildAt(1);
        // Speed: sidereal, half sidereal, lunar; then the direction.
        buttons.getChildAt(0).performClick();
        buttons = (LinearLayout) Astro.trackingView.getChildAt(1);
        // Two clicks step the speed from sidereal through half sidereal to lunar, which is speed
        // mode 2.
        buttons.getChildAt(0).performClick();
        buttons = (LinearLayout) Astro.trackingView.getChildAt(1);
        assertEquals("Lunar", ((TextView) ((LinearLayout) buttons.getChildAt(0)).getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        assertEquals(1, motor.astro_direction);

        buttons = (LinearLayout) Astro.trackingView.getChildAt(1);
        ((LinearLayout) buttons.getChildAt(2)).getChildAt(0).performClick();
        assertTrue(motor.getAstroIsActive());
        // The start frame and the stop frame below differ in one field only: 1 while tracking and
        // 0 once stopped.
        assertEquals("<1,AST,4,1,1,2,1>", AppFlow.lastWritten());
        // The speed is saved under a key built from the box MAC, the motor number and astro_.
        String key = motor.getBoxMac() + "_" + motor.getMotorNumber() + "_astro_";
        assertEquals(2, astro.getSharedPreferences("AstroData", Context.MODE_PRIVATE).getInt(key + "speed_mode", 0));

        // While it tracks, the speed cannot change and the jog bar sends nothing.
        buttons = (LinearLayout) Astro.trackingView.getChildAt(1);
        buttons.getChildAt(0).performClick();
        assertEquals(2, motor.getAstroSpeedMode());
        int frames = controller.written.size();
        ((android.widget.SeekBar) Astro.trackingView.getChildAt(2)).setProgress(900);
        assertEquals(frames, controller.written.size());

        buttons = (LinearLayout) Astro.trackingView.getChildAt(1);
        ((LinearLayout) buttons.getChildAt(2)).getChildAt(0).performClick();
        assertFalse(motor.getAstroIsActive());
        assertEquals("<1,AST,4,1,0,2,1>", AppFlow.lastWritten());
    }

    @Test
    public void theAstroIntervalometerRunsItsPicturesAndEnds() throws Exception {
        open();
        Astro.intervalometerButton.performClick();
        assertEquals(View.VISIBLE, Astro.intervalometerView.getVisibility());
        // A trigger longer than the interval takes the interval with it; a shorter interval the trigger.
        Astro.astro_txt_trigger.performClick();
        AppFlow.typeDigits(5);
        // Trigger 5 set first pushes the interval up to 5. Interval 3 set after it pulls the
        // trigger down to 3.
        assertEquals(5, AstroObject.astro_intervalometer_interval);
        Astro.astro_txt_interval.performClick();
        AppFlow.typeDigits(3);
        assertEquals(3, AstroObject.astro_intervalometer_trigger);
        assertEquals("3 s", Astro.astro_txt_interval.getText().toString());
        // The minus button pulls the trigger down with the interval too.
        Astro.astro_interval_minus.performClick();
        Astro.astro_interval_minus.performClick();
        // Two presses take the interval from 3 s to 1 s, and the trigger follows it down to 1.
        assertEquals(1, AstroObject.astro_intervalometer_trigger);
        Astro.astro_txt_pictures.performClick();
        AppFlow.typeDigits(2);

        Astro.astro_intervalometer_play_button.performClick();
        AppFlow.assertSent("<0,ISS,2,1,10>");
        AppFlow.assertSent("<0,ISI,2,1,10>");
        AppFlow.assertSent("<0,INP,3,1,2,1>");
        // Play writes its settings first, and the IST start frame is the last one written.
        assertEquals("<0,IST,2,1,1>", AppFlow.lastWritten());
        assertEquals(1, AstroObject.astro_intervalometer_status);
        // Editing is closed while it runs.
        Astro.astro_txt_trigger.performClick();
        // The tap shows no dialog, so the latest dialog is still the digit dialog, which is
        // closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // 2 pictures at 1 s: the app's one-second timer (on the real clock) ends the run.
        AppFlow.waitInRealTimeUntil(() -> AstroObject.astro_intervalometer_status == 0);
        assertEquals(0, AstroObject.astro_intervalometer_status);
        // The progress bar is back at 0 once the run has ended.
        assertEquals(0, Astro.astro_bar_progress.getProgress());
    }

    @Test
    public void theIntervalometerNeedsFirmware21() throws Exception {
        Homescreen home = AppFlow.connected();
        // Firmware 20 is set after connecting, on the box object that the app reads, so the
        // intervalometer refuses to open.
        BoxObject.BOX_MAP.get("1").setVersionNumber("20");
        ApplicationScreen apps = AppFlow.open(home, R.id.home_box_applications, ApplicationScreen.class);
        AppFlow.open(apps, R.id.box_astro, Astro.class);
        Astro.intervalometerButton.performClick();
        assertEquals(View.GONE, Astro.intervalometerView.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.needs_firmware_2_1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCompassFollowsTheRotationVector() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor is added before Astro opens, so the alignment view finds one to listen to.
        shadowOf(sensors).addSensor(rotation);
        Astro astro = open();
        Astro.alignButton.performClick();
        assertEquals(View.VISIBLE, Astro.alignView.getVisibility());

        // The phone turned 90 degrees clockwise from north: heading east.
        float half = (float) Math.sin(Math.toRadians(-45));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0, 0, half, (float) Math.cos(Math.toRadians(-45))}).setTimestamp(1).build());
        // The half-degree tolerance covers float rounding in the quaternion.
        assertEquals(-90f, astro.findViewById(R.id.compass_circle).getRotation(), 0.5f);
        assertEquals("90°", ((TextView) astro.findViewById(R.id.textView61)).getText().toString());

        // Leaving the screen lets go of the sensor.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(astro);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
