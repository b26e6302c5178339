package com.zalvizo.pinemotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalvizo.pinemotion.firmware.FirmwareInfoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: the host's part of starting the app. Robolectric is the host, the
 * controller stand-in of stubs/device is the controller and the firmware-info stand-in of
 * stubs/firmware, on this machine, is the firmware-info address. It starts the activity that the manifest
 * names for MAIN/LAUNCHER, allows the Bluetooth permissions that it asks for as a user would, lets
 * the scan run, prints the texts on the screen and saves a screenshot to target/screens/start.png.
 *
 *     mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- screen of " + activity.getClass().getSimpleName() + " ----");
        printTexts(screen);
        File png = screenshot(screen, "start");
        System.out.println("---- screenshot: " + png.getAbsolutePath());
    }

    /** The firmware-info stand-in, started by the first launch (again after a test has stopped it and set null). */
    static HttpServer firmwareInfo;

    /**
     * Points the firmware-info address at its stand-in, starts the launcher activity of the manifest
     * and answers its permission request with "Allow".
     */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (firmwareInfo == null) {
            firmwareInfo = FirmwareInfoServer.start(new File("stubs/firmware/firmware-info.txt"));
        }
        app.getSharedPreferences("HomescreenData", Context.MODE_PRIVATE).edit()
                .putString("firmware_info_url", "http://127.0.0.1:" + firmwareInfo.getAddress().getPort() + "/").commit();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            // The system's permission dialog, now answered.
            shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static File screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
