/*
 * Opens the theme list with one theme package installed, taps it, and checks the loading dialog,
 * the success toast and the colours the theme puts on the app's overlay windows. overlay finds a
 * view across every window the app has added, centre reads a bitmap's middle pixel, and dot
 * combines them for the floating dot; dot is also used by ThemeManagerPackageTest.
 */
package com.selsavan.point.manager.theme;

import static com.selsavan.point.activity.ThemeListActivityTest.cellAt;
import static com.selsavan.point.activity.ThemeListActivityTest.cells;
import static com.selsavan.point.activity.ThemeListActivityTest.idleUntil;
import static com.selsavan.point.activity.ThemeListActivityTest.marked;
import static com.selsavan.point.activity.ThemeListActivityTest.openThemeList;
import static com.selsavan.point.activity.ThemeListActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.selsavan.point.AppLauncher;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import themepackage.ThemePackage;
import themeserver.ThemeServer;

/** Applying a theme: a tap on an installed theme skins the dot, the radial menu and the panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeManagerTest {
    /** The colours of the theme package's art (stubs/themepackage/res). */
    public static final int THEME_DOT = 0xFF00897B;
    /**
     * Compared with the centre pixel of the panel's background and of the menu item's image.
     */
    static final int THEME_PANEL = 0xFF004D40;
    static final int THEME_MENU = 0xFF80CBC4;

    /** The overlay view with this id, in the windows the app has added. */
    static View overlay(int id) {
        // The first window whose tree holds the id wins; null means no window has it, so dot then
        // fails with a NullPointerException.
        for (View window : AppLauncher.windows()) {
            View view = window.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    static int centre(Drawable drawable) {
        // Only a BitmapDrawable works here; any other drawable type throws ClassCastException. For
        // a 48×48 bitmap the pixel read is (24, 24), returned as an ARGB int comparable to the
        // constants above.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    public static int dot() {
        return centre(((ImageView) overlay(R.id.btn_top_icon)).getDrawable());
    }

    @Test
    public void tapOnAnInstalledThemeAppliesIt() throws Exception {
        // Served straight from the stub site, since this test leaves the catalogue unedited.
        ThemeServer server = new ThemeServer(new File("stubs/themeserver/site"), 0);
        server.start();
        server.useAsHttpProxy();
        try {
            // Installed before the list opens, so the installed page shows two cells: the default
            // theme at 0 and Ocean at 1.
            ThemePackage.install(AppLauncher.app(), "com.example.pointtheme.ocean");
            Activity list = openThemeList();
            final SwipeRefreshLayout installed = page(list, 0);
            idleUntil(() -> cells(installed) == 2);
            // The default theme is the app itself: nothing is "not found" at start.
            assertFalse(ShadowToast.showedToast(list.getString(R.string.tip_theme_not_found)));
            assertTrue(dot() != THEME_DOT);

            cellAt(installed, 1).performClick();
            // The latest dialog right after the click is the loading dialog, so it is captured
            // before any idling.
            final Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Waits for the success toast, after which the loading dialog must be gone and all
            // three colours in place.
            idleUntil(() -> "Ocean theme is now in use".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(loading.isShowing());
            assertEquals(THEME_DOT, dot());
            assertEquals(THEME_MENU, centre(((ImageView) overlay(R.id.iv_circle_item)).getDrawable()));
            assertEquals(THEME_PANEL, centre(overlay(R.id.dialog_container_inner).getBackground()));
            // The mark moves from the default row to Ocean's row.
            assertFalse(marked(installed, 0));
            assertTrue(marked(installed, 1));

        } finally {
            server.stop();
        }
    }
}
