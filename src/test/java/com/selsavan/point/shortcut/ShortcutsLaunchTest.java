package com.selsavan.point.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.view.QuickUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The quick functions that open a screen: each, run from its cell, closes the panel and starts its
 * own target.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ShortcutsLaunchTest {

    @Test
    public void eachLaunchingFunctionStartsItsTarget() {
        QuickUser.install("com.android.dialer", "Phone", true);
        QuickUser.install("com.android.messaging", "Messages", true);
        QuickUser.install("com.android.calculator2", "Calculator", false);
        QuickUser.install("com.android.camera2", "Camera", true);
        QuickUser.install("org.example.filemanager", "My Files", false);
        QuickUser.start();

        String[][] table = {
                {"Paint", "com.paint.PaintMainActivity"},
                {"QR scanner", "com.zxing.activity.CaptureActivity"},
                {"Files", "org.example.filemanager.Main"},
                {"Themes", "com.selsavan.point.activity.ThemeListActivity"},
                {"Settings", "com.selsavan.point.MainActivity"},
                {"Phone", "com.android.dialer.Main"},
                {"Messages", "com.android.messaging.Main"},
                {"Calculator", "com.android.calculator2.Main"},
                {"Camera", "com.android.camera2.Main"},
        };
        for (String[] row : table) {
            QuickUser.runFunction(row[0]);
            Intent started = shadowOf(AppLauncher.app()).getNextStartedActivity();
            assertEquals(row[0], row[1], started.getComponent().getClassName());
            assertTrue(row[0], (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertFalse(row[0], MainDialogLayer.getInstance().isShowing());
        }

        QuickUser.runFunction("Home");
        Intent home = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
