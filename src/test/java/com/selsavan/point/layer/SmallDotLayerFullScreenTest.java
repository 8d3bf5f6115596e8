/*
 * Checks that the small dot hides in full screen once the user accepts a one-time hint. It fakes
 * what the system does to the 1-px EyeProtectLayer strip's window when an app enters or leaves
 * full screen. Overlay windows are counted to see the hint come and go.
 */
package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.db.DataSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmallDotLayerFullScreenTest {

    /**
     * The host's part: Robolectric's screen has no status bar, so every overlay sits at the top
     * left as in a full-screen app. This lays the 1-px strip's window out under a 24-px status bar,
     * or over the whole screen, as the system does when an app leaves or enters full screen.
     */
    static void setFullScreen(boolean fullScreen) throws Exception {
        View strip = EyeProtectLayer.getInstance().getView();
        // Reflection sets the hidden mAttachInfo.mWindowTop of the strip. The layout then gives it
        // the full 470-px height or 446 px (470 - 24), which is the change the app reads as
        // entering or leaving full screen.
        Field info = View.class.getDeclaredField("mAttachInfo");
        info.setAccessible(true);
        Object attachInfo = info.get(strip);
        Field top = attachInfo.getClass().getDeclaredField("mWindowTop");
        top.setAccessible(true);
        top.setInt(attachInfo, fullScreen ? 0 : 24);
        strip.layout(0, 0, 1, fullScreen ? 470 : 470 - 24);
        AppLauncher.idle(100);
    }

    /**
     * Full screen with the setting off: a one-time hint 3 s later; its OK turns the setting on and
     * hides the dot, which then shows outside full screen and hides in it, with no second hint.
     */
    @Test
    public void dotHidesInFullScreenAfterTheOneTimeHint() throws Exception {
        SmallDotLayerTest.returningUser();
        DataSave prefs = DataSave.getDefault();
        // Puts the first-time flag back to true after returningUser cleared it, so the hint is
        // still due.
        prefs.putBoolean("setting_is_first_full_screen", true);
        AppLauncher.start();
        SmallDotLayer dot = SmallDotLayer.getInstance();
        setFullScreen(false);
        // The baseline count, so the hint shows up as exactly one extra window.
        int windows = AppLauncher.windows().size();

        setFullScreen(true);
        // The hint waits 3 s, hence 3500 ms; the dot stays visible until the user answers.
        AppLauncher.idle(3500);
        List<View> now = AppLauncher.windows();
        assertEquals("the hint", windows + 1, now.size());
        assertTrue(dot.isVisible());
        // The hint is the last window added; its OK saves the setting, hides the dot and removes
        // the hint's window.
        now.get(windows).findViewById(com.evrarel.common.R.id.dialog_positive).performClick();
        AppLauncher.idle(100);
        assertTrue(prefs.getBoolean("setting_hide_full_screen", false));
        assertFalse(dot.isVisible());
        assertEquals(windows, AppLauncher.windows().size());

        setFullScreen(false);
        assertTrue(dot.isVisible());
        setFullScreen(true);
        assertFalse(dot.isVisible());
        AppLauncher.idle(3500);
        // With the setting on and the first-time flag spent, another full-screen spell adds no
        // window.
        assertEquals("the hint shows once", windows, AppLauncher.windows().size());
    }
}
