package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonkey;
import com.selsavan.point.db.DataSave;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpandMenuLayerTest {

    /** Drags the dot a little, so the ring opens, then onto the ring's item labelled label. */
    private static void dragOnto(String label) {
        SmallDotLayer dot = SmallDotLayer.getInstance();
        WindowManager.LayoutParams lp = dot.getLayoutParams2();
        int x = lp.x + lp.width / 2, y = lp.y + lp.height / 2;
        SmallDotLayerTest.touch(dot.getView(), MotionEvent.ACTION_DOWN, x, y);
        SmallDotLayerTest.touch(dot.getView(), MotionEvent.ACTION_MOVE, x + 30, y);
        AppLauncher.idle(100);
        ViewGroup ring = (ViewGroup) ExpandMenuLayer.getInstance().getView();
        assertTrue(ExpandMenuLayer.getInstance().isShowing());
        WindowManager.LayoutParams ringLp = (WindowManager.LayoutParams) ring.getLayoutParams();
        assertEquals(1f, ringLp.alpha, 0f);
        String[] labels = new String[ring.getChildCount()];
        View item = null;
        for (int i = 0; i < ring.getChildCount(); i++) {
            labels[i] = ((TextView) ring.getChildAt(i).findViewById(R.id.tv_circle_item)).getText().toString();
            if (labels[i].equals(label)) {
                item = ring.getChildAt(i);
            }
        }
        assertEquals("[Home, Back, Recents]", Arrays.toString(labels));
        int ix = ringLp.x + item.getLeft() + item.getWidth() / 2;
        int iy = ringLp.y + item.getTop() + item.getHeight() / 2;
        SmallDotLayerTest.touch(dot.getView(), MotionEvent.ACTION_MOVE, ix, iy);
        AppLauncher.idle(50);
        SmallDotLayerTest.touch(dot.getView(), MotionEvent.ACTION_UP, ix, iy);
        AppLauncher.idle(1000);
        assertFalse(ExpandMenuLayer.getInstance().isShowing());
        assertEquals("the dot goes back", x, lp.x + lp.width / 2);
        assertEquals(y, lp.y + lp.height / 2);
    }

    /**
     * Dragging the dot opens Home, Back and Recents around it; letting go on one runs it, Back and
     * Recents through the accessibility service, which the dot asks for while it is off.
     */
    @Test
    public void releasingOnAnItemRunsIt() {
        DataSave.getDefault().putBoolean2("should_show_float_guide", false);
        DataSave.getDefault().putBoolean2("setting_is_first_full_screen", false);
        ShadowSettings.setCanDrawOverlays(true);
        AppLauncher.start();
        int windows = AppLauncher.windows().size();

        // Back needs the accessibility service: while it is off, the dot asks for it.
        dragOnto("Back");
        List<View> now = AppLauncher.windows();
        assertEquals(windows + 1, now.size());
        View ask = now.get(windows);
        ask.findViewById(com.evrarel.common.R.id.dialog_negative).performClick();
        AppLauncher.idle(100);
        assertEquals(windows, AppLauncher.windows().size());

        // The user turns the app's accessibility service on; the system binds it.
        Settings.Secure.putInt(AppLauncher.app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(AppLauncher.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(AppLauncher.app(), NotificationMonkey.class).flattenToString());
        NotificationMonkey monkey = Robolectric.buildService(NotificationMonkey.class).create().get();
        while (shadowOf(AppLauncher.app()).getNextStartedActivity() != null) {
        }

        dragOnto("Home");
        Intent home = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        dragOnto("Back");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(monkey).getGlobalActionsPerformed());

        dragOnto("Recents");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(monkey).getGlobalActionsPerformed());
    }
}
