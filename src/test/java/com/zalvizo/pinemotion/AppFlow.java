package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The way a user reaches a screen, shared by the job tests: the launcher (StartApp.launch), a tap on
 * the controller stand-in or on the demo entry, then the items and tiles of the screens on the way.
 */
class AppFlow {

    /** Runs the main looper for ms milliseconds of the fake clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the looper, and real time for the app's background threads, until the activity has started
     * another screen; returns its intent (permission requests aside), or null after 15 s.
     */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Starts the app, taps the controller stand-in in the scan list and returns the home screen it opens. */
    static Homescreen connected() throws Exception {
        forgetHomescreen();
        Bluetooth.demo_mode = false;
        Activity scan = StartApp.launch();
        idle(1000);
        ListView list = (ListView) scan.findViewById(R.id.scan_device_list);
        shadowOf(list).performItemClick(0);
        return start(nextStarted(scan), Homescreen.class);
    }

    /** Starts the app and opens the home screen through the demo entry. */
    static Homescreen demo() throws Exception {
        forgetHomescreen();
        Activity scan = StartApp.launch();
        scan.findViewById(R.id.scan_demo).performClick();
        return start(nextStarted(scan), Homescreen.class);
    }

    /** The home screen of an earlier test is gone, with its settings, as in a new start of the app. */
    private static void forgetHomescreen() {
        Homescreen.context = null;
        Homescreen.sharedPref = null;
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
}
