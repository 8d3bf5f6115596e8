/*
 * Drives the floating panel's top bar end to end under Robolectric. Each tap opens the panel from
 * the small dot, switches to the tab that holds the button and clicks it, then checks which
 * activity the app started and whether the panel closed. Started activities are read from the
 * application shadow's queue, and every read consumes one, so the queue is emptied after start-up
 * and each launch is checked right after its own tap. The clean button is checked through the
 * NotificationHelper store and the overlay toast window.
 */
package com.selsavan.point.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.MainActivity;
import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.activity.SearchActivity;
import com.selsavan.point.layer.HighToastLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayerTest;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.think.touchmaster.white.R;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopBarViewTest {

    /** Opens the panel, picks the tab, taps the view; the panel closes unless stays. */
    private static void tapInPanel(int tab, int id, boolean stays) {
        SmallDotLayerTest.tapDot();
        View root = MainDialogLayer.getInstance().getView();
        root.findViewById(tab).performClick();
        AppLauncher.idle(500);
        root.findViewById(id).performClick();
        AppLauncher.idle(1000);
        // Buttons that launch a screen are expected to close the panel (stays false); only clean
        // keeps it open.
        assertEquals(stays, MainDialogLayer.getInstance().isShowing());
    }

    private static String nextStarted() {
        // Pops the oldest started intent. With none queued this returns null and getComponent
        // throws, which fails the test.
        return shadowOf(AppLauncher.app()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The top bar: search opens SearchActivity, QR the scanner, home MainActivity, and clean clears
     * the notifications with an overlay toast, gone after 3 s.
     */
    @Test
    public void topBarButtonsOpenTheirScreensAndClean() {
        SmallDotLayerTest.returningUser();
        shadowOf(AppLauncher.app()).grantPermissions(Manifest.permission.CAMERA);
        AppLauncher.start();
        NotificationMonitor monitor = AppLauncher.grantNotificationAccess();
        // Discards whatever start-up and the notification access grant launched, so nextStarted
        // below sees only the activities started by the taps.
        while (shadowOf(AppLauncher.app()).getNextStartedActivity() != null) {
        }

        tapInPanel(R.id.tv_hot_key, R.id.layout_topbar, false);
        assertEquals(SearchActivity.class.getName(), nextStarted());
        tapInPanel(R.id.tv_hot_key, R.id.btn_qr_code, false);
        assertEquals(CaptureActivity.class.getName(), nextStarted());
        tapInPanel(R.id.tv_hot_app, R.id.btn_goto_home, false);
        assertEquals(MainActivity.class.getName(), nextStarted());

        // One posted chat notification must leave exactly one stored entry before clean, so the
        // drop to zero is clean's doing.
        monitor.onNotificationPosted(SmallDotLayerTest.chatNotification());
        AppLauncher.idle(1000);
        assertEquals(1, NotificationHelper.getInstance().getStoredNotifications().size());
        tapInPanel(R.id.tv_notification, R.id.btn_msg_clean, true);
        assertEquals(0, NotificationHelper.getInstance().getStoredNotifications().size());
        View toast = HighToastLayer.getInstance().getView();
        assertTrue(AppLauncher.windows().contains(toast));
        TextView text = (TextView) toast.findViewById(R.id.tv_toast);
        assertEquals(AppLauncher.app().getString(R.string.tip_delete_success), text.getText().toString());
        assertTrue(text.isShown());
        // 3500 ms passes the toast's 3 s life with 500 ms to spare.
        AppLauncher.idle(3500);
        assertFalse(AppLauncher.windows().contains(toast));
    }
}
