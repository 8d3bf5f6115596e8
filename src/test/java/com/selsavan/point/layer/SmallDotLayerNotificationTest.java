package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.db.DataSave;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SmallDotLayerNotificationTest {

    /**
     * A new notification: the dot shows its app's icon while it blinks, then the badge marks it;
     * its removal takes the badge away.
     */
    @Test
    public void newNotificationBlinksItsAppIconThenTheBadge() {
        // The host: animations take their time, frame by frame, as on a device.
        ShadowChoreographer.setPaused(true);
        DataSave.getDefault().putBoolean2("should_show_float_guide", false);
        DataSave.getDefault().putBoolean2("setting_is_first_full_screen", false);
        ShadowSettings.setCanDrawOverlays(true);
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        shadowOf(AppLauncher.app().getPackageManager()).installPackage(chat);
        Drawable chatIcon = new ColorDrawable(0xFF00AA00);
        shadowOf(AppLauncher.app().getPackageManager()).setApplicationIcon(chat.packageName, chatIcon);
        AppLauncher.start();
        NotificationMonitor monitor = AppLauncher.grantNotificationAccess();
        AppLauncher.idle(3000);

        View root = SmallDotLayer.getInstance().getView();
        ImageView appIcon = (ImageView) root.findViewById(R.id.iv_app_icon);
        View badge = root.findViewById(R.id.icon_small_dot);
        assertEquals(View.INVISIBLE, appIcon.getVisibility());
        assertEquals(View.INVISIBLE, badge.getVisibility());

        Notification n = new Notification.Builder(AppLauncher.app(), "chat")
                .setContentTitle("Ann").setContentText("See you at six")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        StatusBarNotification sbn = new StatusBarNotification(chat.packageName, chat.packageName, 7, null,
                10123, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
        monitor.onNotificationPosted(sbn);
        AppLauncher.idle(500);
        assertEquals(View.VISIBLE, appIcon.getVisibility());
        assertSame(chatIcon, appIcon.getDrawable());
        assertEquals(View.INVISIBLE, badge.getVisibility());
        AppLauncher.idle(3000);
        assertEquals(View.INVISIBLE, appIcon.getVisibility());
        assertEquals(View.VISIBLE, badge.getVisibility());

        monitor.onNotificationRemoved(sbn);
        AppLauncher.idle(500);
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }
}
