package com.selsavan.point.view;

import static com.selsavan.point.view.QuickUser.cell;
import static com.selsavan.point.view.QuickUser.openPanel;
import static com.selsavan.point.view.QuickUser.page;
import static com.selsavan.point.view.QuickUser.tap;
import static com.selsavan.point.view.QuickUser.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.MainDialogLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The quick apps page: seeded from the known apps the device has, a tap launches one.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAppViewTest {

    @Test
    public void knownInstalledAppsFillTheGridAndATapLaunchesOne() {
        QuickUser.install("org.example.notes", "Notes", false);
        QuickUser.install("com.android.settings", "Settings", true);
        QuickUser.install("com.whatsapp", "WhatsApp", false);
        // A second launcher activity of the same app: only one of them is to start.
        ComponentName second = new ComponentName("com.whatsapp", "com.whatsapp.Second");
        shadowOf(AppLauncher.app().getPackageManager()).addActivityIfNotPresent(second);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AppLauncher.app().getPackageManager()).addIntentFilterForActivity(second, filter);

        QuickUser.start();
        openPanel();
        RecyclerView grid = page(1);

        assertEquals(Arrays.asList("WhatsApp", "Settings", "+"), titles(grid));
        assertEquals(Arrays.asList("com.whatsapp", "com.android.settings"),
                DataSave.getDefault().getStringList("key_quick_app_list"));

        tap(cell(grid, "WhatsApp"));
        Intent launched = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals("com.whatsapp", launched.getComponent().getPackageName());
        assertNull(shadowOf(AppLauncher.app()).getNextStartedActivity());
        assertFalse(MainDialogLayer.getInstance().isShowing());
    }
}
