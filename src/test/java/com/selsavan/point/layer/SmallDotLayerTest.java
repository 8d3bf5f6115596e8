package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.db.DataSave;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmallDotLayerTest {

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger on the dot's middle drags it through the given points and lets go at the last. */
    static void drag(SmallDotLayer dot, int... points) {
        WindowManager.LayoutParams lp = dot.getLayoutParams2();
        touch(dot.getView(), MotionEvent.ACTION_DOWN, lp.x + lp.width / 2, lp.y + lp.height / 2);
        for (int i = 0; i < points.length; i += 2) {
            touch(dot.getView(), MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
            AppLauncher.idle(50);
        }
        touch(dot.getView(), MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    }

    /**
     * A returning user (guide done, the dot left at the right edge a quarter down): the dot comes
     * back there, drags and snaps to the nearer edge, fades, avoids the keyboard, keeps its edge and
     * height on rotation, and MainActivity's switch hides and shows it.
     */
    @Test
    public void dotKeepsItsPlaceSnapsFadesAndMovesAside() {
        DataSave prefs = DataSave.getDefault();
        prefs.putBoolean2("should_show_float_guide", false);
        prefs.putBoolean2("setting_is_first_full_screen", false);
        prefs.putFloat2("key_float_pos_x", 0.9f);
        prefs.putFloat2("key_float_pos_y", 0.25f);
        Activity main = AppLauncher.start();

        SmallDotLayer dot = SmallDotLayer.getInstance();
        WindowManager.LayoutParams lp = dot.getLayoutParams2();
        View face = dot.getView().findViewById(R.id.float_layout_root);
        assertTrue(AppLauncher.windows().contains(dot.getView()));
        assertTrue(dot.isVisible());
        assertEquals(288, lp.x);
        assertEquals(117, lp.y);
        AppLauncher.idle(3000);
        assertEquals("faded at rest", 0.3f, face.getAlpha(), 0.01f);

        drag(dot, 250, 200, 150, 350, 100, 420);
        AppLauncher.idle(1000);
        assertEquals("snapped to the left edge", 0, lp.x);
        assertEquals(404, lp.y);
        assertEquals(0f, prefs.getFloatOrDefault("key_float_pos_x"), 0.001f);
        assertEquals(404 / 470f, prefs.getFloatOrDefault("key_float_pos_y"), 0.001f);
        assertEquals(1f, face.getAlpha(), 0.01f);
        AppLauncher.idle(3000);
        assertEquals("fades 3 s after the touch", 0.3f, face.getAlpha(), 0.01f);

        // The system shrinks the 1-px strip's window when a 250-px keyboard opens, and back.
        View strip = EyeProtectLayer.getInstance().getView();
        strip.layout(0, 0, 1, 470 - 250);
        AppLauncher.idle(100);
        assertEquals("out of the keyboard's way", 141, lp.y);
        strip.layout(0, 0, 1, 470);
        AppLauncher.idle(100);
        assertEquals(404, lp.y);

        RuntimeEnvironment.setQualifiers("+land");
        AppLauncher.app().onConfigurationChanged(AppLauncher.app().getResources().getConfiguration());
        AppLauncher.idle(1000);
        assertEquals(0, lp.x);
        assertEquals("the same height in proportion", 404 * 320 / 470, lp.y);

        View dotsSwitch = main.findViewById(R.id.layout_toogle_dots);
        dotsSwitch.performClick();
        assertFalse(dot.isVisible());
        assertFalse(prefs.getBoolean("setting_dots_open", true));
        dotsSwitch.performClick();
        assertTrue(dot.isVisible());
    }
}
