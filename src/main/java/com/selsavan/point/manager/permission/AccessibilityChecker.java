/*
 * Tells whether the app's notification service is on and, if not, sends the user to the matching
 * system settings and waits for it. Below the version VersionUtil calls JellyBeanMR2, the test is
 * whether the NotificationMonkey accessibility service appears in secure settings. From that
 * version on, the test is whether the package holds notification listener access.
 * ensureServiceEnabled checks, opens settings with a PermissionHelper guide, then starts a
 * background poll that refreshes notifications and shows the main dialog once the service is on.
 */
package com.selsavan.point.manager.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.selsavan.point.MyApplication;
import com.selsavan.point.NotificationMonkey;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.VersionUtil;
import com.evrarel.permission.Permission;
import com.evrarel.permission.PermissionHelper;

import java.util.Set;

public class AccessibilityChecker {

    public static boolean isAccessibilityEnabled() {
        Context context = MyApplication.getInstance();

        // The expected entry looks like "<package>/com.selsavan.point.NotificationMonkey" and is
        // matched case-insensitively.
        String accessibilityService = context.getPackageName() + "/" + NotificationMonkey.class.getCanonicalName();
        // Stays 0 when the setting is missing, so a missing setting is treated like accessibility
        // being off and the method returns false.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            AppLogger.logVerbose("accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            AppLogger.logSmallPoint("Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        // ENABLED_ACCESSIBILITY_SERVICES holds component names joined by ':'; for "a/b.C:" +
        // accessibilityService the splitter yields two entries and the second one matches.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            AppLogger.logVerbose("***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // The list can be null when no service is enabled; then no entry is checked and the
            // result is false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String enabledService = mStringColonSplitter.next();

                    AppLogger.logVerbose("-------------- > accessibilityService :: " + enabledService + " " + accessibilityService);
                    if (enabledService.equalsIgnoreCase(accessibilityService)) {
                        AppLogger.logVerbose("We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            AppLogger.logVerbose("***ACCESSIBILITY IS DISABLED***");
        }

        return false;
    }

    public static boolean isServiceEnabled(Context context) {
        // Uses the same version split as ensureServiceEnabled, so the poll in
        // waitForListenerAndNotify tests the same thing that was requested.
        return VersionUtil.isBelowJellyBeanMR2() ? isAccessibilityEnabled() : isListenerEnabled(context);
    }

    public static void requestNotificationAccess() {
        if (!VersionUtil.isBelowJellyBeanMR2()) {
            MyApplication context = MyApplication.getInstance();
            // No component is passed here, unlike the accessibility request, which names
            // NotificationMonkey.
            Permission permission = new Permission(Permission.NOTIFICATION_ACCESS, null);
            permission.openSettings(context);
            PermissionHelper.showGuideIfNeeded(context, permission);
        }
    }

    public static void ensureServiceEnabled(Context context) {
        if (VersionUtil.isBelowJellyBeanMR2()) {
            if (!isAccessibilityEnabled()) {
                requestAccessibilityPermission();
                // Polling starts right after the settings screen opens and runs on a pool thread,
                // so this method returns at once without knowing the outcome.
                waitForListenerAndNotify(context);
            }
        } else {
            if (!isListenerEnabled(context)) {
                requestNotificationAccess();
                waitForListenerAndNotify(context);
            }
        }
    }

    public static void requestAccessibilityPermission() {
        MyApplication context = MyApplication.getInstance();
        ComponentName componentName = new ComponentName(MyApplication.getInstance(), NotificationMonkey.class);
        Permission permission = new Permission(Permission.ACCESSIBILITY, componentName);
        permission.openSettings(context);
        PermissionHelper.showGuideIfNeeded(context, permission);
    }

    public static boolean isListenerEnabled(Context context) {
        // Listener access counts as enabled only if this app's package name is in the set the
        // system reports.
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
        if (packageNames.contains(context.getPackageName())) {
            return true;
        }
        return false;
    }

    // Polls for up to two minutes until the service is enabled, then refreshes the notifications
    private static void waitForListenerAndNotify(final Context context) {
        final long startTime = System.currentTimeMillis();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 2 * 60 * 1000 = 120000 ms; with a 500 ms sleep that is about 240 checks, and if
                // the service is never enabled the loop just ends with nothing posted.
                while (System.currentTimeMillis() - startTime < 2 * 60 * 1000) {
                    if (!isServiceEnabled(context)) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The refresh is posted to the application's handler instead of running on
                        // the pool thread, in this order: broadcast, app notification, then
                        // refresh and show the main dialog.
                        MyApplication.getInstance().handler.post(new Runnable() {
                            @Override
                            public void run() {
                                context.sendBroadcast(new Intent("update_all_notifications"));
                                NotificationHelper.getInstance().showAppNotification();
                                MainDialogLayer.getInstance().getMainView().refresh();
                                MainDialogLayer.getInstance().show();
                            }
                        });
                        // Stops polling after one successful post, so the refresh happens only
                        // once.
                        break;
                    }
                }
            }
        });
    }
}
