/*
 * Starts the app as a returning user after a run that was killed, then checks the overlay windows
 * the service adds and the live flags kept in DataSave. The windows are checked in the order
 * AppLauncher.windows() lists them. It then calls the service's onDestroy and checks that every
 * window is removed and that the live flag is cleared.
 */
package com.selsavan.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.ExpandMenuLayer;
import com.selsavan.point.layer.EyeProtectLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.layer.SmallDotLayerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TopLayerServiceTest {

    /**
     * The app's start: the service it starts adds the strip, the closed ring, the dot and the
     * hidden panel, and records that the last run was killed; a stop takes them away and records a clean end.
     */
    @Test
    public void startShowsTheLayersAndKeepsTheLiveFlags() {
        // Set up before the start, so the start sees a returning user.
        SmallDotLayerTest.returningUser();
        DataSave prefs = DataSave.getDefault();
        // The last run was killed: its service never stopped.
        prefs.putBoolean("app_is_live", true);
        AppLauncher.start();

        View strip = EyeProtectLayer.getInstance().getView();
        View ring = ExpandMenuLayer.getInstance().getView();
        View dot = SmallDotLayer.getInstance().getView();
        View panel = MainDialogLayer.getInstance().getView();
        // List equality checks the order as well as the members: strip first, ring second, dot
        // third, panel last.
        assertEquals(Arrays.asList(strip, ring, dot, panel), AppLauncher.windows());
        assertEquals(1, strip.getWidth());
        assertEquals(470, strip.getHeight());
        // An alpha of 0 in the ring's window parameters is what this test takes as the closed
        // ring.
        assertEquals(0f, ((WindowManager.LayoutParams) ring.getLayoutParams()).alpha, 0f);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(320, panel.getWidth());
        assertTrue(prefs.getBoolean("app_last_is_kill", false));
        assertTrue(prefs.getBoolean("app_is_live", false));

        // The system stops the service.
        TopLayerService.getInstance().onDestroy();
        // The default is true, so only a stored false passes.
        assertFalse(prefs.getBoolean("app_is_live", true));
        assertEquals(0, AppLauncher.windows().size());
    }
}
