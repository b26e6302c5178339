package com.zalvizo.pinemotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.List;

/**
 * The pager adapters of the two mode screens whose graph page no job test opens (Gigapixel,
 * Timelapse360): each page opens, in the order the screen uses. The other screens' pages, the
 * landscape graphs, the Program list, the joystick and the Live grid are reached by the mode job
 * tests.
 */
@RunWith(AppTestRunner.class)
public class MissingClassesTest {

    @Before
    public void reset() {
        Bluetooth.demo_mode = false;
        MotorObject.MOTORS_MAP = new HashMap<>();
        BoxObject.BOX_MAP = new HashMap<>();
        GigapixelObject.GigapixelPositions_LIST.clear();
        GigapixelObject.setCount(0);
        GigapixelObject.gigapixel_status = 0;
        GigapixelObject.dontShowMotorSelect = false;
        GigapixelObject.motor_icon_tapped = false;
        Timelapse360Object.TLKeyFrames_LIST.clear();
        Timelapse360Object.setCount(0);
        Timelapse360Object.timelapse360_status = 0;
        Timelapse360Object.dontShowMotorSelect = false;
        Timelapse360Object.motor_icon_tapped = false;
    }

    private static ApplicationScreen modes() throws Exception {
        return AppFlow.open(AppFlow.connected(), R.id.home_box_applications, ApplicationScreen.class);
    }

    /** Turns the pager to each page in turn; each must show a fragment of the class given for it. */
    private static void pages(FragmentActivity screen, ViewPager pager, Class<?>... expected) {
        assertEquals(expected.length, pager.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            pager.setCurrentItem(i, false);
            AppFlow.idle(100);
            Fragment page = screen.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
            assertNotNull(screen.getClass().getSimpleName() + " page " + i, page);
            assertSame(expected[i], page.getClass());
            assertTrue(page.isResumed());
            assertTrue(page.getView().isShown());
        }
    }

    /** Picks motor 1 for pan and motor 2 for tilt in the screen's motor dialog. */
    private static void panAndTilt() {
        List<Spinner> spinners = AppFlow.inDialog(Spinner.class);
        spinners.get(0).setSelection(0);
        spinners.get(1).setSelection(1);
        AppFlow.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void gigapixelAnd360OpenEachOfTheirPages() throws Exception {
        ApplicationScreen apps = modes();
        // Gigapixel and 360 ask for their motors first.
        Gigapixel gigapixel = AppFlow.open(apps, R.id.box_gigapixel, Gigapixel.class);
        panAndTilt();
        pages(gigapixel, Gigapixel.viewpager,
                GigapixelSettingsFragment.class, GigapixelControlsFragment.class, GigapixelGraphFragment.class);
        gigapixel.finish();

        Timelapse360 sphere = AppFlow.open(apps, R.id.box_360timelapse, Timelapse360.class);
        panAndTilt();
        pages(sphere, Timelapse360.viewpager, Timelapse360SubIntervalFragment.class,
                Timelapse360IntervalFragment.class, Timelapse360ControlsFragment.class, Timelapse360GraphFragment.class);
    }
}
