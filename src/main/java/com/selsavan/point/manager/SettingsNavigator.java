/*
 * Builds an ordered list of explicit intents to ROM settings pages, one set per detected ROM, and
 * hands it to open. open starts the first intent the package manager resolves, and falls back to
 * the system app-details page when none resolves or every start fails. The ROM checks are
 * independent, so a device matching several gets all their candidates, in the order the checks
 * appear. A device matching none gets an empty list and goes straight to the details page.
 * component builds each candidate from a package and a class name.
 */
package com.selsavan.point.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.cyvitec.checker.base.device.DeviceChecks;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the ROM's own pages that keep the app alive in the background (protected apps) and let it
 * start at boot (auto-start). Each ROM has moved these pages between versions, so the known
 * components are tried in turn; the app's details page is the fallback everywhere.
 */
public class SettingsNavigator {

    /**
     * Candidates are tried in the order they are added, so within each ROM the first entry wins
     * whenever it resolves.
     */
    public static void openProtectedAppSettings(Activity activity) {
        List<Intent> intents = new ArrayList<Intent>();
        if (DeviceChecks.isEmuiDevice()) {
            intents.add(component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            intents.add(component("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
        }
        if (DeviceChecks.isVivo()) {
            intents.add(component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
            intents.add(component("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
        }
        if (DeviceChecks.isSamsung()) {
            intents.add(component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
            intents.add(component("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
            intents.add(component("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        }
        if (DeviceChecks.isOppoRom()) {
            intents.add(component("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
            intents.add(component("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"));
        }
        open(activity, intents);
    }

    public static void openAutoStartSettings(Activity activity) {
        List<Intent> intents = new ArrayList<Intent>();
        if (DeviceChecks.isEmuiDevice()) {
            intents.add(component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            intents.add(component("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
        }
        if (DeviceChecks.isVivo()) {
            intents.add(component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            intents.add(component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
        }
        if (DeviceChecks.isSamsung()) {
            intents.add(component("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity"));
            intents.add(component("com.samsung.android.sm", "com.samsung.android.sm.ui.ram.AutoRunActivity"));
        }
        // Unlike the others, this is an implicit intent by action and default category, and it
        // carries this app's package name in the packageName extra.
        if (DeviceChecks.isFlymeDevice()) {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", activity.getPackageName());
            intents.add(intent);
        }
        if (DeviceChecks.isOppoRom()) {
            intents.add(component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
            intents.add(component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            intents.add(component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
        }
        open(activity, intents);
    }

    /**
     * Builds an explicit intent with no action or data; it starts only if that exact class exists
     * and can be started.
     */
    static Intent component(String pkg, String cls) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        return intent;
    }

    /**
     * Starts the first intent some activity on the device answers, else the app's details page.
     */
    static void open(Activity activity, List<Intent> intents) {
        // An empty list skips the loop and ends in openAppDetails.
        for (Intent intent : intents) {
            // Intent.resolveActivity answers an explicit component unchecked; the package manager checks it.
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                continue;
            }
            try {
                // Returning here stops the search, so at most one settings page is opened per
                // call.
                activity.startActivity(intent);
                return;
            } catch (Exception e) {
                // Not exported or refused: try the next page.
                e.printStackTrace();
            }
        }
        // Reached when no candidate resolved or every resolved one threw on start.
        openAppDetails(activity);
    }

    /**
     * The package: URI points the details page at this app; a failure here is only logged, so the
     * call can end with nothing shown.
     */
    static void openAppDetails(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
