package com.selsavan.point.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.MainActivity;
import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.activity.SearchActivity;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.HighToastLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.think.touchmaster.white.R;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TopBarViewTest {

    private View root;

    /** Taps the dot, then the given view of the open panel; the panel closes unless stays. */
    private void tapInPanel(int tab, int id, boolean stays) {
        SmallDotLayer dot = SmallDotLayer.getInstance();
        int x = dot.getLayoutParams2().x + 16, y = dot.getLayoutParams2().y + 16;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        dot.getView().dispatchTouchEvent(down);
        dot.getView().dispatchTouchEvent(up);
        AppLauncher.idle(1000);
        root.findViewById(tab).performClick();
        AppLauncher.idle(500);
        root.findViewById(id).performClick();
        AppLauncher.idle(1000);
        assertEquals(stays, MainDialogLayer.getInstance().isShowing());
    }

    private static Intent nextStarted() {
        return shadowOf(AppLauncher.app()).getNextStartedActivity();
    }

    /**
     * The top bar: search opens SearchActivity, QR the scanner, home MainActivity, and clean clears
     * the notifications with an overlay toast.
     */
    @Test
    public void topBarButtonsOpenTheirScreensAndClean() {
        DataSave.getDefault().putBoolean2("should_show_float_guide", false);
        DataSave.getDefault().putBoolean2("setting_is_first_full_screen", false);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(AppLauncher.app()).grantPermissions(Manifest.permission.CAMERA);
        AppLauncher.start();
        NotificationMonitor monitor = AppLauncher.grantNotificationAccess();
        root = MainDialogLayer.getInstance().getView();
        while (nextStarted() != null) {
        }

        tapInPanel(R.id.tv_hot_key, R.id.layout_topbar, false);
        Intent search = nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue((search.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        tapInPanel(R.id.tv_hot_key, R.id.btn_qr_code, false);
        assertEquals(CaptureActivity.class.getName(), nextStarted().getComponent().getClassName());

        tapInPanel(R.id.tv_hot_app, R.id.btn_goto_home, false);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        Notification n = new Notification.Builder(AppLauncher.app(), "chat")
                .setContentTitle("Ann").setContentText("See you at six")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        monitor.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                10123, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()));
        AppLauncher.idle(1000);
        assertEquals(1, NotificationHelper.getInstance().getStoredNotifications().size());
        tapInPanel(R.id.tv_notification, R.id.btn_msg_clean, true);
        assertEquals(0, NotificationHelper.getInstance().getStoredNotifications().size());
        View toast = HighToastLayer.getInstance().getView();
        assertTrue(AppLauncher.windows().contains(toast));
        TextView text = (TextView) toast.findViewById(R.id.tv_toast);
        assertEquals(AppLauncher.app().getString(R.string.tip_delete_success), text.getText().toString());
        assertTrue(text.isShown());
        AppLauncher.idle(3500);
        assertFalse("the toast goes after 3 s", AppLauncher.windows().contains(toast));
    }
}
