/*
 * One test walks the main screen's dialogs across several openings. FirstRun opens the screen and
 * reads the dialog, while the package manager's shadow changes the version code and installs a
 * theme package between openings. opened pops the next started intent, so the started-intent queue
 * is cleared before each action whose result is read, keeping earlier intents out.
 */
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

    private static Intent opened() {
        // Pops one intent from the application's started-activity queue, and returns null if
        // nothing was started.
        return shadowOf(AppLauncher.app()).getNextStartedActivity();
    }

    /**
     * The what's-new dialog shows on the first run and after an update. After the system killed
     * the app, the next opening tips the user to give notification access. A theme app's start
     * intent applies its theme, or offers the store when the theme needs a newer app.
     */
    @Test
    public void dialogsAndThemeIntent() {
        MainActivity main = FirstRun.throughGuide();
        assertEquals(main.getString(R.string.app_introduce), FirstRun.dialogMessage());
        FirstRun.dialogOk();

        // The app's service starts in a new process, the system kills it, then starts it again.
        Robolectric.buildService(TopLayerService.class).create();
        // The second create of the service is the restart that makes the next opening show the
        // notification-access tip.
        Robolectric.buildService(TopLayerService.class).create();
        shadowOf(AppLauncher.app()).clearNextStartedActivities();
        main = FirstRun.openAgain();
        assertEquals(main.getString(R.string.str_avoid_be_killed, main.getString(R.string.tip_notification_access)),
                FirstRun.dialogMessage());
        FirstRun.dialogOk();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, opened().getAction());
        FirstRun.openAgain();
        // Once the tip has been answered, opening the app again shows no dialog.
        assertNull(FirstRun.dialogMessage());

        // Raising versionCode above the value seen at first run makes the next opening count as an
        // update, so the introduction shows again.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
        FirstRun.openAgain();
        assertEquals(main.getString(R.string.app_introduce), FirstRun.dialogMessage());
        FirstRun.dialogOk();
        FirstRun.openAgain();
        assertNull(FirstRun.dialogMessage());

        PackageInfo theme = new PackageInfo();
        theme.packageName = "com.example.theme.blue";
        shadowOf(main.getPackageManager()).installPackage(theme);
        Intent themeIntent = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName())
                .putExtra("com.evrarel.touchmaster.EXTRA_THEME_PKGNAME", theme.packageName)
                .putExtra("com.evrarel.touchmaster.EXTRA_POINT_VERSION", 3);
        AppLauncher.launch(themeIntent);
        AppLauncher.idle(1500);
        assertEquals(main.getString(R.string.tip_themes_need_update_main), FirstRun.dialogMessage());
        shadowOf(AppLauncher.app()).clearNextStartedActivities();
        FirstRun.dialogOk();
        assertEquals("market://details?id=" + main.getPackageName(), opened().getDataString());
        assertEquals(main.getPackageName(), ThemeManager.getInstance().getCurrentPackage());

        // putExtra replaces the version on the same intent; with 2 the theme is applied and its
        // package becomes the current one.
        AppLauncher.launch(themeIntent.putExtra("com.evrarel.touchmaster.EXTRA_POINT_VERSION", 2));
        AppLauncher.idle(1500);
        assertEquals(theme.packageName, ThemeManager.getInstance().getCurrentPackage());
    }
}
