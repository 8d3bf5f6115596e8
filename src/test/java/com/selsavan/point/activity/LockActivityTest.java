/*
 * Checks LockActivity, which stands in front of the panel's notification page. LockSteps chooses
 * the lock method on the main screen, tapping the dot opens MainDialogLayer's panel, and the
 * panel's notification tab starts the lock. Each check's outcome is read from the page the panel's
 * ViewPager shows and from whether the lock finished. Fingerprint checks are driven through
 * Robolectric's fingerprint shadow, and the companion app's check by feeding a result back to the
 * lock.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.lib_protect.LockSteps;
import com.selsavan.point.AppLauncher;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    /** The user taps the dot: the panel opens on the page it was left at. */
    private static void tapDot() {
        // Sent straight to the dot's view at (10, 10) in its own coordinates: a down, then an up
        // 50 ms later.
        View dot = SmallDotLayer.getInstance().getView();
        long t = SystemClock.uptimeMillis();
        dot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        AppLauncher.idle(500);
    }

    /**
     * Depth-first search of the tree that returns the first ViewPager it meets, or null. For a
     * view that is not a group, the loop ends at once.
     */
    private static ViewPager pager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager pager = pager(((ViewGroup) view).getChildAt(i));
            if (pager != null) {
                return pager;
            }
        }
        return null;
    }

    /** The panel is back, on the given page, and nothing else was started. */
    private static void assertPanelOn(int page, Activity lock) {
        AppLauncher.idle(1000);
        assertTrue(lock.isFinishing());
        assertTrue(MainDialogLayer.getInstance().isShowing());
        assertEquals(page, pager(MainDialogLayer.getInstance().getView()).getCurrentItem());
        // Null means the lock started nothing further, such as a settings screen or another check.
        assertNull(shadowOf(AppLauncher.app()).getNextStartedActivity());
    }

    /** The user opens the panel's notification page; the lock in front of it starts. */
    private static Activity openNotifications() {
        tapDot();
        MainDialogLayer.getInstance().getView().findViewById(R.id.tv_notification).performClick();
        AppLauncher.idle(500);
        // The click only asks for the lock; launchStarted creates it.
        return AppLauncher.launchStarted();
    }

    @Test
    public void fingerprintAndCompanionChecksReportToThePanel() {
        ShadowFingerprintManager sensor = LockSteps.sensor(true);
        Activity main = LockSteps.start();
        LockSteps.tapRow(LockSteps.openLockMethod(main), "Fingerprint");

        // A match lets the user in.
        Activity lock = openNotifications();
        // key_type carries the method: 1 with Fingerprint chosen, and 2 with AppLock chosen below.
        assertEquals(1, lock.getIntent().getIntExtra("key_type", 0));
        sensor.authenticationSucceeds();
        assertPanelOn(2, lock);

        // With no finger enrolled any more there is nothing to check with: the page stays shut.
        MainDialogLayer.getInstance().hide();
        AppLauncher.idle(1000);
        // The sensor is still there but has no finger enrolled.
        sensor.setHasEnrolledFingerprints(false);
        assertPanelOn(1, openNotifications());

        // With AppLock chosen the companion checks the password; backing out there keeps the page shut.
        MainDialogLayer.getInstance().hide();
        AppLauncher.idle(1000);
        LockSteps.installCompanion(true);
        LockSteps.tapRow(LockSteps.openLockMethod(main), "AppLock");
        lock = openNotifications();
        assertEquals(2, lock.getIntent().getIntExtra("key_type", 0));
        // The lock asks the companion app for the password through this action.
        assertEquals("com.evrarel.applock.action.VERIFY_PASSWORD", shadowOf(AppLauncher.app()).getNextStartedActivity().getAction());
        // Returns a cancel to the lock for the request it started for a result, as when the user
        // backs out of the companion app.
        shadowOf(lock).receiveResult(shadowOf(lock).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertPanelOn(1, lock);
    }
}
