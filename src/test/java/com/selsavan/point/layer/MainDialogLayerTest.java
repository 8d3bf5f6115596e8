/*
 * Follows the panel shown when the dot is tapped, with the Choreographer paused so that animations
 * advance only as the looper idles. The fields root and container are set at the start of the test
 * and used by the helpers. assertShowing idles a second and checks both the layer state and the
 * root's visibility; key sends a press; touchOutside taps the root's corner; swipeLeft drags
 * across the panel; closeSystemDialogs sends the broadcast used for Home and Recents. The test
 * covers the reveal, paging by swipe and by tabs, the picker that moves the panel and locks
 * paging, each way of closing, and the re-layout after rotation.
 */
package com.selsavan.point.layer;

import static com.selsavan.point.layer.SmallDotLayerTest.tapDot;
import static com.selsavan.point.layer.SmallDotLayerTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.shortcut.ScreenUtil;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainDialogLayerTest {

    /**
     * Set by the test before any helper runs; the helpers use them without null checks.
     */
    private View root;
    private View container;

    private void assertShowing(boolean showing) {
        AppLauncher.idle(1000);
        assertEquals(showing, MainDialogLayer.getInstance().isShowing());
        // Hidden means GONE, not INVISIBLE, so a closed panel takes no part in layout.
        assertEquals(showing ? View.VISIBLE : View.GONE, root.getVisibility());
    }

    private void key(int code) {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void touchOutside() {
        // The point (5, 5) of the root is expected to fall outside the panel container, in the
        // dimmed area.
        touch(root, MotionEvent.ACTION_DOWN, 5, 5);
        touch(root, MotionEvent.ACTION_UP, 5, 5);
        AppLauncher.idle(1000);
    }

    /** A finger across the panel, from near its right side to near its left. */
    private void swipeLeft(int y) {
        // Starts 10 px inside the container's right edge and steps left 20 px at a time, idling 10
        // ms between moves, then lifts 10 px inside its left edge. The ViewPager thus sees a
        // steady drag across nearly the whole panel.
        int right = (int) container.getX() + container.getWidth() - 10;
        touch(root, MotionEvent.ACTION_DOWN, right, y);
        for (int x = right - 20; x > container.getX(); x -= 20) {
            touch(root, MotionEvent.ACTION_MOVE, x, y);
            AppLauncher.idle(10);
        }
        touch(root, MotionEvent.ACTION_UP, (int) container.getX() + 10, y);
        AppLauncher.idle(1000);
    }

    private void closeSystemDialogs(String reason) {
        // The reason extra carries the cause; "homekey" and "recentapps" are the values the system
        // sends for the Home key and the recents button.
        AppLauncher.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
    }

    /**
     * A tap on the dot reveals the panel out of the dot: the top bar over three pages, paged by
     * swipe and by the tab labels; a picker gets room and locks paging; an outside touch, Back,
     * Menu, Home and Recents close it; it follows rotation.
     */
    @Test
    public void tapOnTheDotOpensThePanel() {
        // The host: animations take their time, frame by frame, as on a device.
        ShadowChoreographer.setPaused(true);
        SmallDotLayerTest.returningUser();
        AppLauncher.start();
        MainDialogLayer panel = MainDialogLayer.getInstance();
        root = panel.getView();
        container = root.findViewById(R.id.dialog_container);
        assertEquals(View.GONE, root.getVisibility());

        View dot = SmallDotLayer.getInstance().getView();
        // A down then an up at the same point inside the dot, with no move between them, makes a
        // tap.
        touch(dot, MotionEvent.ACTION_DOWN, 16, 251);
        touch(dot, MotionEvent.ACTION_UP, 16, 251);
        AppLauncher.idle(100);
        // After only 100 ms, the container is still scaled down and near the left edge where the
        // dot sits, so the panel grows out of it.
        assertTrue("growing out of the dot", container.getScaleX() < 0.8f && container.getX() < 40);
        Bitmap shot = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(shot));
        // Drawn mid-animation, the corner pixel is still transparent while the centre is opaque,
        // so the corners stay clear until the reveal.
        assertEquals("the corners wait for the reveal", 0, Color.alpha(shot.getPixel(2, 2)));
        assertEquals(255, Color.alpha(shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2)));
        assertShowing(true);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
        assertEquals(1f, container.getScaleX(), 0f);
        // Once settled, the scale is back to 1 and the container sits at its top margin over a
        // translucent black backdrop.
        assertEquals(lp.topMargin, container.getY(), 0f);
        assertEquals(0x33000000, ((ColorDrawable) root.getBackground()).getColor());

        // The pager is the second child of the inner container, after the top bar.
        ViewPager pager = (ViewPager) ((ViewGroup) root.findViewById(R.id.dialog_container_inner)).getChildAt(1);
        assertEquals(3, pager.getChildCount());
        assertEquals(0, pager.getCurrentItem());
        // The swipe runs along the pager's vertical middle, in root coordinates.
        int pageY = (int) container.getY() + pager.getTop() + pager.getHeight() / 2;
        swipeLeft(pageY);
        assertEquals("swiped to quick apps", 1, pager.getCurrentItem());
        assertTrue(root.findViewById(R.id.btn_goto_home).isShown());
        root.findViewById(R.id.tv_notification).performClick();
        AppLauncher.idle(1000);
        assertEquals(2, pager.getCurrentItem());
        root.findViewById(R.id.tv_hot_key).performClick();
        AppLauncher.idle(1000);
        assertEquals(0, pager.getCurrentItem());

        // The add cell of the quick functions opens their picker under the panel.
        int windows = AppLauncher.windows().size();
        RecyclerView grid = (RecyclerView) pager.getChildAt(0).findViewById(R.id.rv_quick_func);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        AppLauncher.idle(1000);
        assertEquals("the picker", windows + 1, AppLauncher.windows().size());
        Rect content = ScreenUtil.getContentRect();
        int top = ScreenUtil.getPopupRect().top;
        // With the picker open, the panel's top margin moves to the popup rectangle's top.
        assertEquals("the panel moves to the top", top, lp.topMargin);
        root.findViewById(R.id.tv_notification).performClick();
        // The swipe line is raised by content.top, the distance the panel moved up: its margin
        // goes from content.top + top to top.
        swipeLeft(pageY - content.top);
        // Neither the tab click nor the swipe moves the pager while the picker is open, so it
        // stays on page 0.
        assertEquals("paging is locked", 0, pager.getCurrentItem());
        touchOutside();
        // The first outside touch only removes the picker window. The panel stays open, and its
        // margin returns to content.top + top.
        assertTrue("an outside touch first closes the picker", panel.isShowing());
        assertEquals(windows, AppLauncher.windows().size());
        assertEquals(content.top + top, lp.topMargin);
        root.findViewById(R.id.tv_notification).performClick();
        AppLauncher.idle(1000);
        assertEquals(2, pager.getCurrentItem());

        touchOutside();
        assertShowing(false);
        // Four rounds, each after reopening with a tap: Back, Menu, then the Home and the Recents
        // broadcasts.
        for (int how = 0; how < 4; how++) {
            tapDot();
            assertShowing(true);
            if (how < 2) {
                key(how == 0 ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU);
            } else {
                closeSystemDialogs(how == 2 ? "homekey" : "recentapps");
            }
            assertShowing(false);
        }

        tapDot();
        // Adds the land qualifier and delivers the new configuration to the application. The panel
        // hides within 300 ms and shows again after a further 1.5 s of idling.
        RuntimeEnvironment.setQualifiers("+land");
        AppLauncher.app().onConfigurationChanged(AppLauncher.app().getResources().getConfiguration());
        AppLauncher.idle(300);
        assertFalse(panel.isShowing());
        AppLauncher.idle(1500);
        assertTrue("shows again, laid out for landscape", panel.isShowing());
        // In landscape, the left margin is the content rectangle's left plus the popup rectangle's
        // left.
        assertEquals(ScreenUtil.getContentRect().left + ScreenUtil.getPopupRect().left, lp.leftMargin);
        assertEquals(470, root.getWidth());
        key(KeyEvent.KEYCODE_BACK);
        assertShowing(false);
    }
}
