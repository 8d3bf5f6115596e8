package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.shortcut.ScreenUtil;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainDialogLayerTest {

    private View root;
    private View container;

    private void tapDot() {
        SmallDotLayer dot = SmallDotLayer.getInstance();
        int x = dot.getLayoutParams2().x + 16, y = dot.getLayoutParams2().y + 16;
        SmallDotLayerTest.touch(dot.getView(), MotionEvent.ACTION_DOWN, x, y);
        SmallDotLayerTest.touch(dot.getView(), MotionEvent.ACTION_UP, x, y);
        AppLauncher.idle(1000);
        assertTrue(MainDialogLayer.getInstance().isShowing());
        assertEquals(View.VISIBLE, root.getVisibility());
    }

    private void assertClosed() {
        AppLauncher.idle(1000);
        assertFalse(MainDialogLayer.getInstance().isShowing());
        assertEquals(View.GONE, root.getVisibility());
    }

    private void key(int code) {
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A finger across the panel, from near its right side to near its left. */
    private void swipeLeft(int y) {
        int right = (int) container.getX() + container.getWidth() - 10;
        SmallDotLayerTest.touch(root, MotionEvent.ACTION_DOWN, right, y);
        for (int x = right - 20; x > container.getX(); x -= 20) {
            SmallDotLayerTest.touch(root, MotionEvent.ACTION_MOVE, x, y);
            AppLauncher.idle(10);
        }
        SmallDotLayerTest.touch(root, MotionEvent.ACTION_UP, (int) container.getX() + 10, y);
        AppLauncher.idle(1000);
    }

    private void closeSystemDialogs(String reason) {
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
        DataSave.getDefault().putBoolean2("should_show_float_guide", false);
        DataSave.getDefault().putBoolean2("setting_is_first_full_screen", false);
        ShadowSettings.setCanDrawOverlays(true);
        AppLauncher.start();
        MainDialogLayer panel = MainDialogLayer.getInstance();
        root = panel.getView();
        container = root.findViewById(R.id.dialog_container);
        assertTrue(AppLauncher.windows().contains(root));
        assertEquals(View.GONE, root.getVisibility());

        SmallDotLayer dot = SmallDotLayer.getInstance();
        int x = dot.getLayoutParams2().x + 16, y = dot.getLayoutParams2().y + 16;
        SmallDotLayerTest.touch(dot.getView(), MotionEvent.ACTION_DOWN, x, y);
        SmallDotLayerTest.touch(dot.getView(), MotionEvent.ACTION_UP, x, y);
        AppLauncher.idle(100);
        assertTrue("growing out of the dot", container.getScaleX() < 0.8f);
        assertTrue(container.getX() < 40);
        AppLauncher.idle(1000);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
        assertEquals(1f, container.getScaleX(), 0f);
        assertEquals(lp.leftMargin, container.getX(), 0f);
        assertEquals(lp.topMargin, container.getY(), 0f);
        assertEquals(0x33000000, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(ScreenUtil.getPopupRect().width(), container.getWidth());

        ViewGroup inner = (ViewGroup) root.findViewById(R.id.dialog_container_inner);
        ViewPager pager = (ViewPager) inner.getChildAt(1);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, pager.getChildCount());
        assertEquals(0, pager.getCurrentItem());
        TextView notificationTab = (TextView) root.findViewById(R.id.tv_notification);
        assertEquals("Notifications", notificationTab.getText().toString());
        assertTrue(root.findViewById(R.id.btn_qr_code).isShown());

        int pageY = (int) container.getY() + pager.getTop() + pager.getHeight() / 2;
        swipeLeft(pageY);
        assertEquals("swiped to quick apps", 1, pager.getCurrentItem());
        assertTrue(root.findViewById(R.id.btn_goto_home).isShown());
        notificationTab.performClick();
        AppLauncher.idle(1000);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(root.findViewById(R.id.btn_msg_clean).isShown());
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
        assertEquals("the panel moves to the top", ScreenUtil.getPopupRect().top, lp.topMargin);
        assertNotEquals(content.top + ScreenUtil.getPopupRect().top, lp.topMargin);
        notificationTab.performClick();
        swipeLeft(pageY - content.top);
        assertEquals("paging is locked", 0, pager.getCurrentItem());
        SmallDotLayerTest.touch(root, MotionEvent.ACTION_DOWN, 5, 5);
        SmallDotLayerTest.touch(root, MotionEvent.ACTION_UP, 5, 5);
        AppLauncher.idle(1000);
        assertTrue("an outside touch first closes the picker", panel.isShowing());
        assertEquals(windows, AppLauncher.windows().size());
        assertEquals(content.top + ScreenUtil.getPopupRect().top, lp.topMargin);
        notificationTab.performClick();
        AppLauncher.idle(1000);
        assertEquals(2, pager.getCurrentItem());

        SmallDotLayerTest.touch(root, MotionEvent.ACTION_DOWN, 5, 5);
        SmallDotLayerTest.touch(root, MotionEvent.ACTION_UP, 5, 5);
        assertClosed();
        tapDot();
        key(KeyEvent.KEYCODE_BACK);
        assertClosed();
        tapDot();
        key(KeyEvent.KEYCODE_MENU);
        assertClosed();
        tapDot();
        closeSystemDialogs("homekey");
        assertClosed();
        tapDot();
        closeSystemDialogs("recentapps");
        assertClosed();

        tapDot();
        RuntimeEnvironment.setQualifiers("+land");
        AppLauncher.app().onConfigurationChanged(AppLauncher.app().getResources().getConfiguration());
        AppLauncher.idle(300);
        assertFalse(panel.isShowing());
        AppLauncher.idle(1500);
        assertTrue("shows again, laid out for landscape", panel.isShowing());
        assertEquals(ScreenUtil.getContentRect().left + ScreenUtil.getPopupRect().left, lp.leftMargin);
        assertEquals(470, root.getWidth());
        key(KeyEvent.KEYCODE_BACK);
        assertClosed();
    }
}
