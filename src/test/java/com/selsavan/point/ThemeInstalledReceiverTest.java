/*
 * Sends the startup broadcast of a theme app and checks the outcome through the dot's theme, read
 * with ThemeManagerTest's dot helper. A package that is not installed shows a toast and changes
 * nothing, while version 1 applies the theme. Version 2 starts the main screen, whose dialog leads
 * to the store page. ThemePackage.install runs before the app starts, so the theme package exists
 * when the broadcasts arrive.
 */
package com.selsavan.point;

import static com.selsavan.point.manager.theme.ThemeManagerTest.THEME_DOT;
import static com.selsavan.point.manager.theme.ThemeManagerTest.dot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import themepackage.ThemePackage;

/** A theme app, once started, asks the app to apply its theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeInstalledReceiverTest {
    /**
     * Installed through ThemePackage; the other theme package name used in the test is never
     * installed.
     */
    static final String OCEAN = "com.example.pointtheme.ocean";

    /** The broadcast a theme app sends when it starts; version is the app version it needs. */
    static void themeAppStarts(String pkg, int version) {
        Intent intent = new Intent("com.evrarel.touchmaster.ACTION_STARTUP_THEME");
        // Setting the app's own package limits delivery to the app's receivers.
        intent.setPackage(AppLauncher.app().getPackageName());
        intent.putExtra("com.evrarel.touchmaster.EXTRA_POINT_VERSION", version);
        intent.putExtra("com.evrarel.touchmaster.EXTRA_THEME_PKGNAME", pkg);
        intent.putExtra("com.evrarel.touchmaster.EXTRA_THEME_APPNAME", "Ocean");
        AppLauncher.app().sendBroadcast(intent);
        // Receivers run on the main looper; idling lets the toast, the theme change or the
        // activity start happen before the asserts.
        AppLauncher.idle(500);
    }

    @Test
    public void themeAppsStartBroadcastAppliesItsThemeOrOffersTheUpdate() throws Exception {
        ThemePackage.install(AppLauncher.app(), OCEAN);
        AppLauncher.start();
        // The dot before any theme, compared again after the missing-package case to show that
        // nothing changed.
        int ownDot = dot();

        themeAppStarts("com.example.pointtheme.missing", 1);
        assertEquals(AppLauncher.app().getString(R.string.tip_theme_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(ownDot, dot());

        themeAppStarts(OCEAN, 1);
        assertEquals(THEME_DOT, dot());

        // The theme needs a newer app: the main screen opens and offers the app's store page.
        themeAppStarts(OCEAN, 2);
        Intent started = shadowOf(AppLauncher.app()).getNextStartedActivity();
        // The start comes from a receiver, not an activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The host's part: Android starts an activity-alias's target activity.
        started.setComponent(new ComponentName(AppLauncher.app(),
                AppLauncher.app().getPackageManager().getActivityInfo(started.getComponent(), 0).targetActivity));
        // targetActivity names the class behind the alias, and launching with that component
        // builds the real activity.
        Activity main = AppLauncher.launch(started);
        assertTrue(main instanceof MainActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.tip_themes_need_update_main),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_positive).performClick();
        Intent store = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), store.getData());
        // The update offer leaves the theme applied by the version 1 broadcast in place.
        assertEquals(THEME_DOT, dot());
    }
}
