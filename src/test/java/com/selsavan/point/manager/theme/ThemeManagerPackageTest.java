/*
 * Drives the theme list against a local theme server and fakes the system's package broadcasts,
 * checking that a store theme is offered, applied once its package is added, reset once it is
 * removed, and not applied when the catalogue needs a newer app. The list helpers come from
 * ThemeListActivityTest and the dot colour check from ThemeManagerTest. The catalogue is edited on
 * disk before the server starts, so the server serves the edited copy from the first request.
 */
package com.selsavan.point.manager.theme;

import static com.selsavan.point.activity.ThemeListActivityTest.cellAt;
import static com.selsavan.point.activity.ThemeListActivityTest.cells;
import static com.selsavan.point.activity.ThemeListActivityTest.idleUntil;
import static com.selsavan.point.activity.ThemeListActivityTest.marked;
import static com.selsavan.point.activity.ThemeListActivityTest.openThemeList;
import static com.selsavan.point.activity.ThemeListActivityTest.page;
import static com.selsavan.point.activity.ThemeListActivityTest.site;
import static com.selsavan.point.activity.ThemeListActivityTest.theme;
import static com.selsavan.point.manager.theme.ThemeManagerTest.THEME_DOT;
import static com.selsavan.point.manager.theme.ThemeManagerTest.dot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;

import com.selsavan.point.AppLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import themepackage.ThemePackage;
import themeserver.ThemeServer;

/** A theme from the store: installed while the app runs it is applied, removed it is reset (the package receiver). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeManagerPackageTest {
    /**
     * Both are installed with ThemePackage and then announced with systemBroadcast; SUNSET is
     * expected as the second cell of the available page.
     */
    static final String SUNSET = "com.example.pointtheme.sunset";
    static final String OCEAN = "com.example.pointtheme.ocean";

    /**
     * Each test gets a fresh directory that is deleted afterwards, so the edited catalogue never
     * outlives the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the system broadcasts when a package is installed or removed. */
    static void systemBroadcast(String action, String pkg) {
        // Uri.fromParts("package", pkg, null) gives "package:<pkg>", the data form the system puts
        // on package-added and package-removed intents, so a receiver that filters on the
        // "package" scheme matches it.
        AppLauncher.app().sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
    }

    @Test
    public void themeFromTheStoreIsAppliedOnceInstalledAndResetOnceRemoved() throws Exception {
        // The server's catalogue lists Ocean as needing a newer app than this one.
        File site = site(tmp.newFolder("site"));
        File catalogue = new File(site, "apps/skin/touchmaster.json");
        // The whole file is read and written as UTF-8, and replaceFirst changes only the first
        // match; if the text is not found, the file is written back unchanged.
        Files.write(catalogue.toPath(), new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"main_version\": 1", "\"main_version\": 2").getBytes(StandardCharsets.UTF_8));
        ThemeServer server = new ThemeServer(site, 0);
        // The server is started before it is set as proxy and stopped in the finally block, so a
        // failed assertion does not leave it running.
        server.start();
        server.useAsHttpProxy();
        try {
            Activity list = openThemeList();
            final SwipeRefreshLayout installed = page(list, 0);
            final SwipeRefreshLayout available = page(list, 1);
            // Two cells on the available page means the catalogue has loaded.
            idleUntil(() -> cells(available) == 2);
            // The dot colour before any theme is applied, compared again after Sunset is removed
            // and after Ocean is installed.
            int ownDot = dot();
            assertEquals(SUNSET, theme(available, 1).pkgName);
            cellAt(available, 1).performClick();
            Intent store = shadowOf(AppLauncher.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse("market://details?id=" + SUNSET), store.getData());

            ThemePackage.install(AppLauncher.app(), SUNSET);
            // Installing the package alone is not enough; the broadcast is what the app reacts to.
            // Sunset then moves from the available page (2 cells to 1) to the installed page (1 to
            // 2).
            systemBroadcast(Intent.ACTION_PACKAGE_ADDED, SUNSET);
            idleUntil(() -> "Sunset theme is now in use".equals(ShadowToast.getTextOfLatestToast())
                    && cells(installed) == 2 && cells(available) == 1);
            assertEquals(THEME_DOT, dot());
            assertEquals(SUNSET, theme(installed, 1).pkgName);
            assertTrue(marked(installed, 1));

            ThemePackage.uninstall(AppLauncher.app(), SUNSET);
            // The reverse move: installed goes back to 1 cell, available to 2, and the mark
            // returns to row 0.
            systemBroadcast(Intent.ACTION_PACKAGE_REMOVED, SUNSET);
            idleUntil(() -> "Default theme is now in use".equals(ShadowToast.getTextOfLatestToast())
                    && cells(installed) == 1 && cells(available) == 2);
            assertEquals(ownDot, dot());
            assertTrue(marked(installed, 0));

            // A theme that needs a newer app is not applied: its own app is started instead.
            ThemePackage.install(AppLauncher.app(), OCEAN);
            systemBroadcast(Intent.ACTION_PACKAGE_ADDED, OCEAN);
            // peek leaves the intent queued for the get on the next line. The store intent was
            // already taken off the queue by the earlier get, so the next one is Ocean's own
            // launch.
            idleUntil(() -> shadowOf(AppLauncher.app()).peekNextStartedActivity() != null);
            assertEquals(OCEAN, shadowOf(AppLauncher.app()).getNextStartedActivity().getComponent().getPackageName());
            assertEquals(ownDot, dot());
        } finally {
            server.stop();
        }
    }
}
