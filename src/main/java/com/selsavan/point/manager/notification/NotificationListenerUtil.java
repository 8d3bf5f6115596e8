/*
 * Checks whether this app's NotificationMonitor service is among the running services. When
 * notification access is on but the service is not running, ensureListenerRunning asks the system
 * to bind it again, and isListenerRunning's answer decides whether it acts at all.
 */
package com.selsavan.point.manager.notification;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;

import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.manager.permission.AccessibilityChecker;
import com.selsavan.point.shortcut.VersionUtil;

import java.util.List;

/**
 * Whether the notification listener (NotificationMonitor) runs, and getting the system to bind it
 * again when it does not.
 */
public class NotificationListenerUtil {

    public static boolean isListenerRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so no size limit can cut the search
        // short.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // A match needs both this app's package and the exact class name of
                // NotificationMonitor.
                if (info.service != null
                        && context.getPackageName().equals(info.service.getPackageName())
                        && NotificationMonitor.class.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With notification access granted but the listener not running (e.g. after the app was
     * killed), asks the system to bind it: requestRebind from Nougat, before that by disabling and
     * enabling the component.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void ensureListenerRunning(Context context) {
        // Does nothing when VersionUtil reports a version below Jelly Bean MR2, when notification
        // access is off, or when the service already runs.
        if (VersionUtil.isBelowJellyBeanMR2()
                || !AccessibilityChecker.isListenerEnabled(context)
                || isListenerRunning(context)) {
            return;
        }
        ComponentName component = new ComponentName(context, NotificationMonitor.class);
        try {
            if (VersionUtil.getSdkVersion() >= Build.VERSION_CODES.N) {
                NotificationListenerService.requestRebind(component);
            } else {
                PackageManager pm = context.getPackageManager();
                // Disabling and then enabling the component makes the system drop and rebind the
                // listener, and DONT_KILL_APP keeps this app's process alive across both changes.
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
