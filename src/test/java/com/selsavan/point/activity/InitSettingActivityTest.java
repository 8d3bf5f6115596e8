/*
 * Fakes a phone of one ROM by setting its build property and registering chosen ROM settings pages
 * in the package manager. It then follows the main screen's init-settings row, and
 * RomSettingManager's permission opener, to check which intent each one picks. A ROM page is
 * picked when the package manager resolves it, and the app's details screen otherwise.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.FirstRun;
import com.selsavan.point.MainActivity;
import com.selsavan.point.manager.RomSettingManager;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class InitSettingActivityTest {
    /**
     * The ROM's protected-apps page. It is registered only in romRows, where the row is expected
     * to open it.
     */
    private static final ComponentName PROTECT = new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity");

    /**
     * Clicks the view, idles for a second and returns the next activity started from the
     * application, or null if none was started.
     */
    private static Intent opened(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppLauncher.idle(1000);
        return shadowOf(AppLauncher.app()).getNextStartedActivity();
    }

    /**
     * On an EMUI phone the main screen shows the Init settings row; its protected-apps row opens
     * the ROM's page, the auto-start row, whose page this phone lacks, the app's details.
     */
    @Test
    public void romRows() {
        // The ROM's version property marks the phone as that ROM, and with it the main screen
        // shows the init-settings row.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_5.0");
        // Registered so that the package manager resolves this page.
        shadowOf(AppLauncher.app().getPackageManager()).addActivityIfNotPresent(PROTECT);
        MainActivity main = FirstRun.start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_init_setting).getVisibility());
        // Drops the earlier starts, so opened returns the row's own intent.
        shadowOf(AppLauncher.app()).clearNextStartedActivities();
        InitSettingActivity init = AppLauncher.launch(opened(main, R.id.layout_init_setting));

        assertEquals(View.VISIBLE, init.findViewById(R.id.layout_protect_app).getVisibility());
        assertEquals(PROTECT, opened(init, R.id.layout_protect_app).getComponent());
        // No auto-start page is registered, so this row falls back to the app's details screen,
        // with a package: data uri.
        Intent details = opened(init, R.id.layout_boot_app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + init.getPackageName(), details.getDataString());
    }

    /** Before M the overlay permission is the ROM's: its page when the phone has one, else the app's details. */
    @Test
    public void floatPermissionPage() {
        // An older version of the same ROM, for which RomSettingManager looks for the permission
        // page below.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_3.0");
        // Any started activity will do as the context the opener starts from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RomSettingManager.openFloatPermissionSetting(activity);
        // With no page registered yet, the opener shows the details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ComponentName page = new ComponentName("com.huawei.systemmanager",
                "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
        // Once the page resolves, the same call opens it by its component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(page);
        RomSettingManager.openFloatPermissionSetting(activity);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
