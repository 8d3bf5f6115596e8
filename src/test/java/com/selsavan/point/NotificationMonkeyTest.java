/*
 * Covers the accessibility path: NotificationMonkey receives notification-state events carrying a
 * Notification and collects them into NotificationHelper and NotificationDao. It does so only
 * while the listener is not running. The secure setting says notification access is given, and the
 * ActivityManager shadow's list of running services decides whether the listener counts as
 * running.
 */
package com.selsavan.point;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.selsavan.point.db.cache.NotificationDao;
import com.selsavan.point.manager.notification.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationMonkeyTest {
    private static final String CHAT = "com.example.chat";

    /** The system tells the accessibility service that an app posted a notification. */
    private static void post(NotificationMonkey monkey, String title) {
        // The event carries only the package and the Notification as parcelable data; this path
        // has no StatusBarNotification, id or key.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(CHAT);
        event.setParcelableData(new Notification.Builder(AppLauncher.app(), "messages")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText("See you at 8")
                .build());
        monkey.onAccessibilityEvent(event);
        // Idles so that work posted by the service finishes before the asserts.
        UserSteps.idle(500);
    }

    @Test
    public void accessibilityEventsAreCollectedWhileTheListenerIsNotRunning() {
        AppLauncher.start();
        OtherApps.install(CHAT, "Chat");
        // The user has given notification access, but the system has not bound the listener (as
        // after the app was killed); the user has turned the accessibility service on.
        Settings.Secure.putString(AppLauncher.app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(AppLauncher.app(), NotificationMonitor.class).flattenToString());
        // The service is created directly, and at this point NotificationMonitor is not in the
        // running-services list.
        NotificationMonkey monkey = Robolectric.buildService(NotificationMonkey.class).create().get();

        post(monkey, "Anna");
        assertEquals(CHAT, NotificationHelper.getInstance().getNotifications().get(0).getPackageName());
        assertEquals("Anna", NotificationDao.getInstance().queryAll().get(0).getTitle());

        // Once the listener runs, it collects them, and the accessibility service leaves them.
        ActivityManager.RunningServiceInfo listener = new ActivityManager.RunningServiceInfo();
        // Once NotificationMonitor appears among the running services, Bob's event is not stored,
        // so the store keeps the single row from Anna.
        listener.service = new ComponentName(AppLauncher.app(), NotificationMonitor.class);
        shadowOf((ActivityManager) AppLauncher.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(listener));
        post(monkey, "Bob");
        assertEquals(1, NotificationDao.getInstance().queryAll().size());
    }
}
