/*
 * Groups device-specific settings handling behind static methods. hasInitSetting reports whether
 * the device matches any of the checked ROM families. openFloatPermissionSetting collects
 * candidate intents for the float-window page of each matching ROM, in a fixed order, and passes
 * the whole list to SettingsNavigator.open.
 */
package com.selsavan.point.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyvitec.checker.base.device.DeviceChecks;

import java.util.ArrayList;
import java.util.List;

/**
 * ROM-specific settings pages: whether InitSettingActivity has rows to show here, and the ROM's
 * own float-window permission page (needed before M, where the platform has no such page).
 */
public class RomSettingManager {

    /**
     * The ROMs InitSettingActivity shows protected-app or auto-start rows for.
     */
    public static boolean hasInitSetting(Context context) {
        // Answers from the device checks alone, so the result is the same for every caller on a
        // given device.
        return DeviceChecks.isVivo()
                || DeviceChecks.isEmuiDevice()
                || DeviceChecks.isSamsung()
                || DeviceChecks.isFlymeDevice()
                || DeviceChecks.isOppoRom();
    }

    /**
     * The ROM's float-window permission page for this app, else the app's details page.
     */
    public static void openFloatPermissionSetting(Activity activity) {
        String pkg = activity.getPackageName();
        // Candidates are appended in the order the checks run, so a device matching several checks
        // gets all of their intents, and a device matching none passes an empty list.
        List<Intent> intents = new ArrayList<Intent>();
        if (DeviceChecks.isEmuiDevice()) {
            intents.add(SettingsNavigator.component("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
            intents.add(SettingsNavigator.component("com.huawei.systemmanager", "com.huawei.notificationmanager.ui.NotificationManagmentActivity"));
        }
        if (DeviceChecks.isFlymeDevice()) {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package is passed as an extra; this page's key is packageName, while the page
            // below uses packagename, and each key is kept as written.
            intent.putExtra("packageName", pkg);
            intents.add(intent);
        }
        if (DeviceChecks.isOppoRom()) {
            intents.add(SettingsNavigator.component("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"));
            intents.add(SettingsNavigator.component("com.color.safecenter", "com.color.safecenter.permission.floatwindow.FloatWindowListActivity"));
        }
        if (DeviceChecks.isVivo()) {
            Intent intent = SettingsNavigator.component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
            intent.putExtra("packagename", pkg);
            intents.add(intent);
            intents.add(SettingsNavigator.component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.FloatWindowManager"));
        }
        // The list, whatever its size, goes to SettingsNavigator, which decides which intent to
        // open.
        SettingsNavigator.open(activity, intents);
    }
}
