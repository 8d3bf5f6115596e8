/*
 * Registers packages with the package manager's shadow, and turns posts and removals into the
 * calls the system makes on NotificationMonitor. The monitor shadow's active list stays matched to
 * those calls. install supplies the label, icon and launcher activity that the app looks up for a
 * package that posts.
 */
package com.selsavan.point;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;

/**
 * The other apps on the device, as the notification tests need them: installed with a label, an
 * icon and a launcher activity, and posting notifications that the system hands to the bound
 * listener. Each app's content intent opens its activity "<pkg>.Main".
 */
public class OtherApps {

    public static void install(String pkg, String label) {
        // Sets a label and icon on ApplicationInfo, the icon drawable directly, and a launcher
        // activity "<pkg>.Main", so label, icon and launch-intent lookups all find something.
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.icon = android.R.drawable.ic_dialog_email;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = ai;
        shadowOf(AppLauncher.app().getPackageManager()).installPackage(info);
        shadowOf(AppLauncher.app().getPackageManager()).setApplicationIcon(pkg,
                AppLauncher.app().getResources().getDrawable(android.R.drawable.ic_dialog_email, null));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(AppLauncher.app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // addIntentFilterForActivity declares a checked exception; it is rethrown unchecked so
        // that callers need no throws clause.
        try {
            shadowOf(AppLauncher.app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The app posts a notification; the system lists it as active (in place of the one with the
     * same id) and tells the listener.
     */
    public static StatusBarNotification post(NotificationMonitor monitor, String pkg, int id, String title, String text, long time) {
        return post(monitor, pkg, id, title, text, time, false);
    }

    public static StatusBarNotification post(NotificationMonitor monitor, String pkg, int id, String title, String text, long time, boolean ongoing) {
        // The request code is the notification id, so notifications with different ids get
        // separate PendingIntents.
        PendingIntent content = PendingIntent.getActivity(AppLauncher.app(), id,
                new Intent().setClassName(pkg, pkg + ".Main"), PendingIntent.FLAG_IMMUTABLE);
        // Sets the PendingIntent's creator package to pkg, so it reads as belonging to the posting
        // app.
        shadowOf(content).setCreatorPackage(pkg);
        Notification notification = new Notification.Builder(AppLauncher.app(), "messages")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(content)
                .setOngoing(ongoing)
                .build();
        // The key is built from user, package, id, tag and uid, all fixed by pkg and id here (uid
        // 10000 + id, tag null), so reposting the same id reuses the key.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 10000 + id, 0,
                notification, Process.myUserHandle(), null, time);
        // Cancelling the key first drops any active entry with the same key, so the list holds one
        // entry per key, as a system replacement does.
        monitor.cancelNotification(sbn.getKey());
        shadowOf(monitor).addActiveNotification(sbn);
        // Called after the active list is updated, so the monitor finds the notification active
        // while it handles it.
        monitor.onNotificationPosted(sbn);
        return sbn;
    }

    /** The user swipes the notification away in the status bar: the system drops it and tells the listener. */
    public static void remove(NotificationMonitor monitor, StatusBarNotification sbn) {
        // Cancel comes before the callback, so the notification is already gone from the active
        // list when the monitor is told.
        monitor.cancelNotification(sbn.getKey());
        monitor.onNotificationRemoved(sbn);
    }
}
