/*
 * Checks the ring menu's angle handling in landscape, with the dot stored at 95% across and
 * halfway down. The test drags onto Back 6 px above its centre and expects the accessibility
 * request window that Back opens while the service is off.
 */
package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.db.DataSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class ExpandMenuLandscapeTest {

    /**
     * Landscape, the dot at the right edge halfway down: the ring opens to its left, and a release
     * a little above the middle item's centre, past the ±180° seam, still runs it.
     */
    @Test
    public void middleItemTakesAReleaseJustAboveItsCentre() {
        SmallDotLayerTest.returningUser();
        // Positions are stored as fractions of the screen and written before start, so the dot is
        // placed from them.
        DataSave.getDefault().putFloat("key_float_pos_x", 0.95f);
        DataSave.getDefault().putFloat("key_float_pos_y", 0.5f);
        AppLauncher.start();
        int windows = AppLauncher.windows().size();
        ExpandMenuLayerTest.dragOnto("Back", 6);
        assertEquals("asks for accessibility", windows + 1, AppLauncher.windows().size());
    }
}
