/*
 * Tests the ring menu that opens while the dot is dragged. dragOnto is the shared gesture: it
 * presses inside the dot, moves 30 px to open the ring, and reads the item labels. It then moves
 * onto the chosen item's centre, optionally higher, and releases, and checks that the ring closes
 * and the dot returns to where it was. The test first runs Back with accessibility off, which adds
 * a prompt window. It then enables the service in secure settings, creates it, and checks that
 * Home starts the launcher intent while Back and Recents become global actions on the service.
 */
package com.selsavan.point.layer;

import static com.selsavan.point.layer.SmallDotLayerTest.touch;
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
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpandMenuLayerTest {

    private static void dragOnto(String label) {
        dragOnto(label, 0);
    }

    /**
     * Drags the dot a little, so the ring opens, then onto the ring's item labelled label, above
     * its centre by above px.
     */
    static void dragOnto(String label, int above) {
        View dot = SmallDotLayer.getInstance().getView();
        WindowManager.LayoutParams lp = SmallDotLayer.getInstance().getLayoutParams();
        // 16 px in from the window's top-left lands inside the dot. The same offset is used after
        // release to check the dot's position.
        int x = lp.x + 16, y = lp.y + 16;
        touch(dot, MotionEvent.ACTION_DOWN, x, y);
        // A move rather than a release is what opens the ring here, checked right after.
        touch(dot, MotionEvent.ACTION_MOVE, x + 30, y);
        AppLauncher.idle(100);
        assertTrue(ExpandMenuLayer.getInstance().isShowing());
        ViewGroup ring = (ViewGroup) ExpandMenuLayer.getInstance().getView();
        WindowManager.LayoutParams ringLp = (WindowManager.LayoutParams) ring.getLayoutParams();
        // Full alpha confirms the ring has finished appearing before item positions are read from
        // it.
        assertEquals(1f, ringLp.alpha, 0f);
        String[] labels = new String[ring.getChildCount()];
        View item = null;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((TextView) ring.getChildAt(i).findViewById(R.id.tv_circle_item)).getText().toString();
            // Keeps the last child whose label matches. If none matches, item stays null and the
            // coordinate maths below throws.
            item = labels[i].equals(label) ? ring.getChildAt(i) : item;
        }
        assertEquals("[Home, Back, Recents]", Arrays.toString(labels));
        // The item centre in screen coordinates is the ring window's origin, plus the item's
        // offset inside it, plus half its size. A positive above then moves the point up from that
        // centre.
        int ix = ringLp.x + item.getLeft() + item.getWidth() / 2;
        int iy = ringLp.y + item.getTop() + item.getHeight() / 2 - above;
        touch(dot, MotionEvent.ACTION_MOVE, ix, iy);
        AppLauncher.idle(50);
        touch(dot, MotionEvent.ACTION_UP, ix, iy);
        AppLauncher.idle(1000);
        assertFalse(ExpandMenuLayer.getInstance().isShowing());
        // lp is the dot's live layout params, so after release its x and y must be back at their
        // values from before the drag.
        assertEquals("the dot goes back", x, lp.x + 16);
        assertEquals(y, lp.y + 16);
    }

    /**
     * Dragging the dot opens Home, Back and Recents around it; letting go on one runs it, Back and
     * Recents through the accessibility service, which the dot asks for while it is off.
     */
    @Test
    public void releasingOnAnItemRunsIt() {
        SmallDotLayerTest.returningUser();
        AppLauncher.start();
        int windows = AppLauncher.windows().size();
        dragOnto("Back");
        List<View> now = AppLauncher.windows();
        assertEquals("asks for accessibility", windows + 1, now.size());
        // The prompt is the window added last. Declining it must remove that window again.
        now.get(windows).findViewById(com.evrarel.common.R.id.dialog_negative).performClick();
        AppLauncher.idle(100);
        assertEquals(windows, AppLauncher.windows().size());

        // The user turns the app's accessibility service on; the system binds it.
        Settings.Secure.putInt(AppLauncher.app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(AppLauncher.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(AppLauncher.app(), NotificationMonkey.class).flattenToString());
        // Creating the service here plays the part of the system binding it after the settings
        // change.
        NotificationMonkey monkey = Robolectric.buildService(NotificationMonkey.class).create().get();
        // Drains every queued started intent so that the next one read belongs to Home. The loop
        // body is empty because each call removes one entry.
        while (shadowOf(AppLauncher.app()).getNextStartedActivity() != null) {
        }
        dragOnto("Home");
        Intent home = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        dragOnto("Back");
        dragOnto("Recents");
        // Only Back and Recents are recorded as global actions, in that order; Home went out as an
        // intent instead.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(monkey).getGlobalActionsPerformed());
    }
}
