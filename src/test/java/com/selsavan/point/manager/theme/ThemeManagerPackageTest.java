package com.selsavan.point.manager.theme;

import static com.selsavan.point.activity.ThemeListActivityTest.cellAt;
import static com.selsavan.point.activity.ThemeListActivityTest.cells;
import static com.selsavan.point.activity.ThemeListActivityTest.marked;
import static com.selsavan.point.activity.ThemeListActivityTest.openThemeList;
import static com.selsavan.point.activity.ThemeListActivityTest.page;
import static com.selsavan.point.activity.ThemeListActivityTest.theme;
import static com.selsavan.point.manager.theme.ThemeManagerTest.THEME_DOT;
import static com.selsavan.point.manager.theme.ThemeManagerTest.dot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selsavan.point.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import themepackage.ThemePackage;
import themeserver.ThemeServer;

/** A theme from the store: installed while the app runs it is applied, removed it is reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeManagerPackageTest {
    static final String SUNSET = "com.example.pointtheme.sunset";

    /** What the system broadcasts when a package is installed or removed. */
    static void systemBroadcast(String action, String pkg) {
        AppLauncher.app().sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        AppLauncher.idle(1000);
    }

    @Test
    public void availableThemeOpensTheStoreAndIsAppliedOnceInstalled() throws Exception {
        ThemeServer server = new ThemeServer(new File("stubs/themeserver/site"), 0);
        server.start();
        server.useAsHttpProxy();
        try {
            Activity list = openThemeList();
            int ownDot = dot();
            assertEquals(SUNSET, theme(page(list, 1), 1).pkgName);
            cellAt(page(list, 1), 1).performClick();
            Intent store = shadowOf(AppLauncher.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse("market://details?id=" + SUNSET), store.getData());

            ThemePackage.install(AppLauncher.app(), SUNSET);
            systemBroadcast(Intent.ACTION_PACKAGE_ADDED, SUNSET);
            assertEquals("Sunset theme is now in use", ShadowToast.getTextOfLatestToast());
            assertEquals(THEME_DOT, dot());
            assertEquals(2, cells(page(list, 0)));
            assertEquals(SUNSET, theme(page(list, 0), 1).pkgName);
            assertTrue(marked(page(list, 0), 1));
            assertEquals(1, cells(page(list, 1)));

            ThemePackage.uninstall(AppLauncher.app(), SUNSET);
            systemBroadcast(Intent.ACTION_PACKAGE_REMOVED, SUNSET);
            assertEquals("Default theme is now in use", ShadowToast.getTextOfLatestToast());
            assertEquals(ownDot, dot());
            assertEquals(1, cells(page(list, 0)));
            assertTrue(marked(page(list, 0), 0));
            assertEquals(2, cells(page(list, 1)));
        } finally {
            server.stop();
        }
    }
}
