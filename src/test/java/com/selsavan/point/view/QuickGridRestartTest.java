package com.selsavan.point.view;

import static com.selsavan.point.view.QuickUser.openPanel;
import static com.selsavan.point.view.QuickUser.page;
import static com.selsavan.point.view.QuickUser.titles;
import static org.junit.Assert.assertEquals;

import com.selsavan.point.db.DataSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The next start after editing: both pages come back in the stored order, not seeded again.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickGridRestartTest {

    @Test
    public void bothPagesShowTheStoredOrder() {
        QuickUser.install("com.whatsapp", "WhatsApp", false);
        QuickUser.install("com.android.settings", "Settings", true);
        // The store as the last run left it, with an id this version does not know.
        DataSave.getDefault().putStringList("key_quick_func_list", Arrays.asList("61441", "99999", "61443"));
        DataSave.getDefault().putStringList("key_quick_app_list", Arrays.asList("com.android.settings", "com.whatsapp"));

        QuickUser.start();
        openPanel();

        assertEquals(Arrays.asList("Home", "Screenshot", "+"), titles(page(0)));
        assertEquals(Arrays.asList("Settings", "WhatsApp", "+"), titles(page(1)));
    }
}
