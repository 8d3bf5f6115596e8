package com.selsavan.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.selsavan.point.manager.theme.ThemeManager;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDialogsTest {
    private static final int OK = com.evrarel.common.R.id.dialog_positive;

    private static MainActivity open(Intent intent) {
        shadowOf(AppLauncher.app()).clearNextStartedActivities();
        MainActivity main = AppLauncher.launch(intent);
        AppLauncher.idle(1500);
        return main;
    }

    private static Intent launcher() {
        return AppLauncher.app().getPackageManager().getLaunchIntentForPackage(AppLauncher.app().getPackageName());
    }

    /**
     * The what's-new dialog shows on the first run. After the system killed the app, the next opening tips the user to give notification
     * access; after an update the what's-new dialog shows once; a theme app's start intent
     * applies its theme, or offers the store when the theme needs a newer app.
     */
    @Test
    public void dialogsAndThemeIntent() {
        MainActivity main = FirstRun.throughGuide();
        assertEquals(main.getString(R.string.app_introduce), FirstRun.dialogMessage());
        FirstRun.dialogButton(OK);

        // The app's service starts in a new process, the system kills it, then starts it again.
        Robolectric.buildService(TopLayerService.class).create();
        Robolectric.buildService(TopLayerService.class).create();
        main = open(launcher());
        assertEquals(main.getString(R.string.str_avoid_be_killed, main.getString(R.string.tip_notification_access)),
                FirstRun.dialogMessage());
        FirstRun.dialogButton(OK);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(AppLauncher.app()).getNextStartedActivity().getAction());

        main = open(launcher());
        assertNull(FirstRun.dialogMessage());

        PackageInfo self = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName());
        self.versionCode = 2;
        main = open(launcher());
        assertEquals(main.getString(R.string.app_introduce), FirstRun.dialogMessage());
        FirstRun.dialogButton(OK);
        main = open(launcher());
        assertNull(FirstRun.dialogMessage());

        PackageInfo theme = new PackageInfo();
        theme.packageName = "com.example.theme.blue";
        shadowOf(main.getPackageManager()).installPackage(theme);
        Intent themeIntent = launcher()
                .putExtra("com.evrarel.touchmaster.EXTRA_THEME_PKGNAME", theme.packageName)
                .putExtra("com.evrarel.touchmaster.EXTRA_POINT_VERSION", 3);
        main = open(themeIntent);
        assertEquals(main.getString(R.string.tip_themes_need_update_main), FirstRun.dialogMessage());
        FirstRun.dialogButton(OK);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(AppLauncher.app()).getNextStartedActivity().getDataString());
        assertEquals("com.evrarel.touchmaster", ThemeManager.getInstance().getCurrentPackage());

        open(themeIntent.putExtra("com.evrarel.touchmaster.EXTRA_POINT_VERSION", 2));
        assertEquals(theme.packageName, ThemeManager.getInstance().getCurrentPackage());
    }
}
