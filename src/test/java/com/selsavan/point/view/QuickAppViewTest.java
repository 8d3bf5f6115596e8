/*
 * Seeds the apps page from installed apps on a first start and launches one from it. Of three
 * installed apps only two reach the grid, and the system flag does not keep one out. The list is
 * stored as package names in grid order. A preset functions list with an unknown id comes back
 * without that id, and a tap on an app starts a single activity of its package and closes the
 * panel.
 */
package com.selsavan.point.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.MainDialogLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The apps page, seeded from the known apps the device has; a tap launches one. The functions
 * page comes back in the order an earlier run stored.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAppViewTest {

    @Test
    public void knownAppsSeedTheGridATapLaunchesOneAndStoredFunctionsComeBack() {
        QuickUser.install("org.example.notes", "Notes", false);
        QuickUser.install("com.android.settings", "Settings", true);
        // With a second launcher activity: one start only.
        QuickUser.install("com.whatsapp", "WhatsApp", false, "com.whatsapp.Second");
        // As the last run left it, with an id this version does not know.
        DataSave.getDefault().putStringList("key_quick_func_list", Arrays.asList("61441", "99999", "61443"));
        QuickUser.start();
        QuickUser.openPanel();
        // Three stored ids give two cells: the unknown one is dropped and the order of the others
        // is kept.
        assertEquals(Arrays.asList("Home", "Screenshot", "+"), QuickUser.titles(QuickUser.page(0)));
        RecyclerView grid = QuickUser.page(1);

        assertEquals(Arrays.asList("WhatsApp", "Settings", "+"), QuickUser.titles(grid));
        assertEquals(Arrays.asList("com.whatsapp", "com.android.settings"),
                DataSave.getDefault().getStringList("key_quick_app_list"));

        QuickUser.tap(QuickUser.cell(grid, "WhatsApp"));
        Intent launched = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals("com.whatsapp", launched.getComponent().getPackageName());
        // Empty here, so the second launcher activity was not started as well.
        assertNull(shadowOf(AppLauncher.app()).getNextStartedActivity());
        assertFalse(MainDialogLayer.getInstance().isShowing());
    }
}
