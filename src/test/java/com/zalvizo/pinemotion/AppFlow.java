package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.zalvizo.pinemotion.device.Controller;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The way a user reaches a screen, shared by the job tests: the launcher (StartApp.launch), a tap on
 * the controller stand-in or on the demo entry, then the items and tiles of the screens on the way;
 * and what the tests do on a screen: wait for the app, find the views of a dialog, press its buttons.
 */
class AppFlow {

    /** How long a wait on real time may last: generous, for a slow machine under load. */
    static final long REAL_TIME_BOUND_MILLIS = 60_000;

    /** Runs the main looper for ms milliseconds of the fake clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the main looper on the fake clock, and real time for the app's background threads,
     * until done holds; fails when it still does not after a minute of real time.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        runUntil("the awaited condition", done);
    }

    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + REAL_TIME_BOUND_MILLIS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                timedOut(what);
            }
            idle(100);
            Thread.sleep(20);
        }
    }

    /**
     * Lets real time pass for the app's own timers on the real clock, running on the main looper
     * only what is due, until done holds; fails when it still does not after a minute.
     */
    static void waitInRealTimeUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + REAL_TIME_BOUND_MILLIS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                timedOut("the awaited condition");
            }
            Thread.sleep(100);
            idle(10);
        }
    }

    private static void timedOut(String what) {
        List<String> written = Controller.get().written;
        fail(what + " did not come within " + REAL_TIME_BOUND_MILLIS / 1000 + " s of real time; last frames written: "
                + written.subList(Math.max(0, written.size() - 20), written.size()));
    }

    /**
     * Lets the background tasks that the app has queued on AsyncTask's serial executor so far run
     * to their end, runs the main looper for what they posted and empties FileProvider's cache of
     * folders (each test has folders of its own). AppTestRunner does it at the end
     * of each test; connected() once the home screen is open, so that the start's requests (the
     * enumeration's and the scan screen's own) are answered before its test goes on.
     */
    static void settle() throws Exception {
        AtomicBoolean reached = new AtomicBoolean();
        AsyncTask.execute(() -> reached.set(true));
        runUntil("the end of the app's background tasks", reached::get);
        idle(100);
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Runs the looper, and real time for the app's background threads, until the activity has started
     * another screen; returns its intent (permission requests aside), and fails after a minute.
     */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + REAL_TIME_BOUND_MILLIS;
        while (System.currentTimeMillis() < end) {
            idle(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        fail(activity.getClass().getSimpleName() + " started no screen within " + REAL_TIME_BOUND_MILLIS / 1000 + " s of real time");
        return null;
    }

    /** Starts the app, lets its firmware-info fetch end, taps the controller stand-in in the scan list and returns the home screen it opens. */
    static Homescreen connected() throws Exception {
        return connected(() -> !BoxObject.newest_firmware_pine_2.equals("0.0"));
    }

    /** As connected(), with the tap once ready holds (a user takes a while: the start's fetches end). */
    static Homescreen connected(BooleanSupplier ready) throws Exception {
        forgetHomescreen();
        Bluetooth.demo_mode = false;
        Activity scan = StartApp.launch();
        idle(1000);
        runUntil(ready);
        ListView list = (ListView) scan.findViewById(R.id.scan_device_list);
        shadowOf(list).performItemClick(0);
        Homescreen home = start(nextStarted(scan), Homescreen.class);
        settle();
        return home;
    }

    /** Starts the app and opens the home screen through the demo entry. */
    static Homescreen demo() throws Exception {
        forgetHomescreen();
        Activity scan = StartApp.launch();
        scan.findViewById(R.id.scan_demo).performClick();
        return start(nextStarted(scan), Homescreen.class);
    }

    /** The home screen of an earlier test is gone, with its settings and firmware info, as in a new start of the app. */
    private static void forgetHomescreen() {
        Homescreen.context = null;
        Homescreen.sharedPref = null;
        BoxObject.newest_firmware = "0.0";
        BoxObject.newest_firmware_pine_2 = "0.0";
        BoxObject.update_available = false;
    }

    /** Taps the view of from with the id viewId and returns the screen that it opens, which must be a screen. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) throws Exception {
        from.findViewById(viewId).performClick();
        return start(nextStarted(from), screen);
    }

    /** Creates, starts and resumes the activity of an intent that the app started. */
    static <T extends Activity> T start(Intent intent, Class<T> screen) {
        assertNotNull("no screen was opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The dialog shown last. */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle(100);
    }

    /** The views of a class in the tree of root, in layout order. */
    static <T extends View> List<T> viewsOf(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The views of a class in the dialog shown last, in layout order. */
    static <T extends View> List<T> inDialog(Class<T> type) {
        return viewsOf(dialog().getWindow().getDecorView(), type);
    }

    /** Types a number into the digit pickers of the dialog shown last, first digit first, and sets it. */
    static void typeDigits(int value) {
        List<NumberPicker> digits = inDialog(NumberPicker.class);
        for (int i = 0; i < digits.size(); i++) {
            digits.get(i).setValue(value / (int) Math.pow(10, digits.size() - 1 - i) % 10);
        }
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Asserts that the frame has been written to the controller stand-in. */
    static void assertSent(String frame) {
        List<String> written = Controller.get().written;
        assertTrue(frame + " not in " + written, written.contains(frame));
    }

    /** The frame written to the controller stand-in last. */
    static String lastWritten() {
        List<String> written = Controller.get().written;
        return written.get(written.size() - 1);
    }

    /** The frames written to the controller stand-in from the index from on. */
    static List<String> writtenSince(int from) {
        List<String> written = Controller.get().written;
        return new ArrayList<>(written.subList(from, written.size()));
    }

    /** A string of the app's resources. */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The text of the toast shown last. */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
