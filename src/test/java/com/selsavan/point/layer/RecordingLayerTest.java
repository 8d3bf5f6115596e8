package com.selsavan.point.layer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.manager.QuickAppManager;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingLayerTest {

    static View window(int id) {
        for (View w : AppLauncher.windows()) if (w.findViewById(id) != null && w.isShown()) return w;
        return null;
    }

    static void tap(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        System.out.println("DBG tap " + SystemClock.uptimeMillis());
        for (int i = 0; i < 3; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); System.out.println("DBG ti " + SystemClock.uptimeMillis()); }
    }

    @Test
    public void minimises() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        AppLauncher.start();
        shadowOf(AppLauncher.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("DBG u0 " + SystemClock.uptimeMillis());
        QuickAppManager.getInstance().toggleFunc(QuickAppManager.FUNC_RECORDER);
        System.out.println("DBG u1 " + SystemClock.uptimeMillis());
        for (int i = 0; i < 12; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); System.out.println("DBG i " + SystemClock.uptimeMillis()); }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("DBG u2 " + SystemClock.uptimeMillis());
        View panel = window(R.id.btn_recording);
        tap(panel.findViewById(R.id.btn_recording));
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " rec vis " + panel.findViewById(R.id.recording_view).getVisibility());
        for (int i = 0; i < 3; i++) { long u = SystemClock.uptimeMillis(); AppLauncher.idle(1000); System.out.println("t " + (SystemClock.uptimeMillis() - u) + " " + ((TextView) panel.findViewById(R.id.tv_record_time)).getText()); }
        System.out.println("time " + ((TextView) panel.findViewById(R.id.tv_record_time)).getText());
        tap(panel.findViewById(R.id.btn_close));
        AppLauncher.idle(1000);
        for (View w : AppLauncher.windows()) System.out.println("win " + w + " " + w.isShown());
        NotificationManager nm = (NotificationManager) AppLauncher.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(65520);
        System.out.println("notif " + n);
        FrameLayout parent = new FrameLayout(AppLauncher.app());
        View content = n.contentView.apply(AppLauncher.app(), parent);
        System.out.println(((TextView) content.findViewById(R.id.tv_notice_title)).getText());
        content.findViewById(R.id.iv_recording_stop).performClick();
        AppLauncher.idle(500);
        System.out.println("after click notif " + shadowOf(nm).getNotification(65520) + " started " + shadowOf(AppLauncher.app()).getNextStartedActivity());
        for (View w : AppLauncher.windows()) System.out.println("win " + w + " " + w.isShown());
    }
}
