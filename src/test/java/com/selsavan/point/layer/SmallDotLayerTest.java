/*
 * Holds shared helpers for the floating dot (a returning user, raw touches, a tap on the dot, a
 * sample chat notification) that other layer and permission tests also call. It then runs one
 * scenario: restoring the dot's saved place, dragging and edge snapping, fading, dodging the
 * keyboard, blinking on a notification, rotating, and MainActivity's toggle. Positions are checked
 * on the dot's live WindowManager params against a 320 × 470 screen.
 */
package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.db.DataSave;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SmallDotLayerTest {

    /** Has seen the guide and the full-screen hint, on a phone that lets the app draw over others. */
    public static void returningUser() {
        // Skips the first-run guide and the full-screen hint, and grants the overlay permission so
        // the layers are added at start.
        DataSave.getDefault().putBoolean("should_show_float_guide", false);
        DataSave.getDefault().putBoolean("setting_is_first_full_screen", false);
        ShadowSettings.setCanDrawOverlays(true);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and metaState is 0; x and y go to the dot's root
        // view as given.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static void tapDot() {
        WindowManager.LayoutParams lp = SmallDotLayer.getInstance().getLayoutParams();
        // Touches 16 px inside the window's origin; a down and an up with no move count as a tap,
        // and 1000 ms lets the panel open.
        touch(SmallDotLayer.getInstance().getView(), MotionEvent.ACTION_DOWN, lp.x + 16, lp.y + 16);
        touch(SmallDotLayer.getInstance().getView(), MotionEvent.ACTION_UP, lp.x + 16, lp.y + 16);
        AppLauncher.idle(1000);
    }

    public static StatusBarNotification chatNotification() {
        Notification n = new Notification.Builder(AppLauncher.app(), "chat").setContentTitle("Ann")
                .setContentText("See you at six").setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        // The package matches the one installed in the scenario, so the dot can find its icon. The
        // other arguments are the id, the tag, the uid, the pid, the user and the post time.
        return new StatusBarNotification("com.example.chat", "com.example.chat", 7, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /**
     * The dot comes back where it was left, drags and snaps to the nearer edge, fades, avoids the
     * keyboard, keeps its edge and height on rotation, blinks a new notification's app icon and
     * then shows the badge, and MainActivity's switch hides and shows it.
     */
    @Test
    public void dotKeepsItsPlaceSnapsFadesMovesAsideAndBlinks() {
        // The host: animations take their time, frame by frame, as on a device.
        ShadowChoreographer.setPaused(true);
        returningUser();
        DataSave prefs = DataSave.getDefault();
        // The place is saved as fractions of the screen: y 0.25 × 470 = 117.5, kept as 117, and x
        // comes out as 288.
        prefs.putFloat("key_float_pos_x", 0.9f);
        prefs.putFloat("key_float_pos_y", 0.25f);
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        shadowOf(AppLauncher.app().getPackageManager()).installPackage(chat);
        ColorDrawable chatIcon = new ColorDrawable(0xFF00AA00);
        // The icon is a distinct ColorDrawable, so assertSame can prove the blinking icon is this
        // package's own.
        shadowOf(AppLauncher.app().getPackageManager()).setApplicationIcon(chat.packageName, chatIcon);
        Activity main = AppLauncher.start();
        // The returned listener is fed notifications directly below.
        NotificationMonitor monitor = AppLauncher.grantNotificationAccess();

        SmallDotLayer dot = SmallDotLayer.getInstance();
        WindowManager.LayoutParams lp = dot.getLayoutParams();
        View face = dot.getView().findViewById(R.id.float_layout_root);
        assertEquals(288, lp.x);
        assertEquals(117, lp.y);
        AppLauncher.idle(3000);
        // With no touch for 3 s, the dot's face drops to alpha 0.3.
        assertEquals("faded at rest", 0.3f, face.getAlpha(), 0.01f);

        // The down lands 16 px inside the dot at 288,117. The moves come in steps with 50 ms
        // idles, like a real drag. The release at x 100 is nearer the left edge, so the dot snaps
        // to x 0, and y 404 = 420 - 16 keeps the finger's offset.
        touch(dot.getView(), MotionEvent.ACTION_DOWN, 304, 133);
        int[] path = {236, 229, 168, 325, 100, 420};
        for (int i = 0; i < path.length; i += 2) {
            touch(dot.getView(), MotionEvent.ACTION_MOVE, path[i], path[i + 1]);
            AppLauncher.idle(50);
        }
        touch(dot.getView(), MotionEvent.ACTION_UP, 100, 420);
        AppLauncher.idle(1500);
        assertEquals("snapped to the left edge", 0, lp.x);
        assertEquals(404, lp.y);
        // The new place is saved as fractions: x 0, y 404/470.
        assertEquals(0f, prefs.getFloatOrDefault("key_float_pos_x"), 0.001f);
        assertEquals(404 / 470f, prefs.getFloatOrDefault("key_float_pos_y"), 0.001f);
        AppLauncher.idle(3000);
        assertEquals("fades 3 s after the touch", 0.3f, face.getAlpha(), 0.01f);

        // The system shrinks the 1-px strip's window when a 250-px keyboard opens, and back.
        View strip = EyeProtectLayer.getInstance().getView();
        // A 220-px strip means the keyboard covers 250 px: the dot moves up to 141, and goes back
        // to 404 when the strip is full height again.
        strip.layout(0, 0, 1, 470 - 250);
        assertEquals("out of the keyboard's way", 141, lp.y);
        strip.layout(0, 0, 1, 470);
        assertEquals(404, lp.y);

        ImageView appIcon = (ImageView) dot.getView().findViewById(R.id.iv_app_icon);
        View badge = dot.getView().findViewById(R.id.icon_small_dot);
        // The badge starts hidden; a posted notification makes the app icon blink within 500 ms.
        // After 3 s the icon hides and the badge shows, and removing the notification hides the
        // badge.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        StatusBarNotification sbn = chatNotification();
        monitor.onNotificationPosted(sbn);
        AppLauncher.idle(500);
        assertEquals("blinking", View.VISIBLE, appIcon.getVisibility());
        assertSame(chatIcon, appIcon.getDrawable());
        AppLauncher.idle(3000);
        assertEquals(View.INVISIBLE, appIcon.getVisibility());
        assertEquals(View.VISIBLE, badge.getVisibility());
        monitor.onNotificationRemoved(sbn);
        AppLauncher.idle(500);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change is delivered by hand, as the app is not restarted. x stays on
        // the left edge, and y keeps its proportion of the height: 404 × 320 / 470 = 275 in
        // integer division.
        AppLauncher.app().onConfigurationChanged(AppLauncher.app().getResources().getConfiguration());
        assertEquals(0, lp.x);
        assertEquals("the same height in proportion", 404 * 320 / 470, lp.y);

        // MainActivity's switch hides the dot on one click and shows it on the next.
        main.findViewById(R.id.layout_toogle_dots).performClick();
        assertFalse(dot.isVisible());
        main.findViewById(R.id.layout_toogle_dots).performClick();
        assertTrue(dot.isVisible());
    }
}
