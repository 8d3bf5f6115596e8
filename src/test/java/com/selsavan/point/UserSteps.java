/*
 * Helpers that drive the app in Robolectric the way a user would. finishGuide, tap and openPanel
 * all end in idle, which advances the main looper, draws every shown window and waits for
 * ThreadManager's workers to drain, so a test can assert right after a step. window and resumed
 * find the overlay window or the resumed activity to act on.
 */
package com.selsavan.point;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.selsavan.point.activity.FloatGuideActivity;
import com.selsavan.point.shortcut.ThreadManager;
import com.think.touchmaster.white.R;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * What a new user does around the notification jobs: goes through the float guide the app shows
 * at its first start, taps the dot and the panel's views.
 */
public class UserSteps {

    /**
     * Returns the first resumed activity of the class or a subclass, or null when none is resumed.
     */
    private static Activity resumed(Class<? extends Activity> cls) {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (cls.isInstance(activity)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * The user watches the guide to its end and taps "go main". Android then destroys the finished
     * guide, a step the host leaves out.
     */
    public static void finishGuide() {
        Activity guide = resumed(FloatGuideActivity.class);
        // A returning user gets no guide, so then the step does nothing.
        if (guide == null) {
            return;
        }
        View goMain = guide.findViewById(R.id.btn_go_main);
        // Waits for the demo to reach its last screen, for at most 60 rounds of 500 ms, which is
        // 30 s of app time. The tap goes ahead even if the button never shows.
        for (int i = 0; i < 60 && !goMain.isShown(); i++) {
            idle(500);
        }
        tap(goMain);
        // Pause, stop and destroy, in the order Android calls them, so the guide's teardown code
        // runs as it would on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(guide);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(guide);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(guide);
        // Then brings up the activity the tap asked to start.
        AppLauncher.launchStarted();
        idle(500);
    }

    /**
     * Searches the overlay windows in AppLauncher.windows() order and returns the first whose tree
     * holds the id, or null.
     */
    public static View window(int id) {
        for (View window : AppLauncher.windows()) {
            if (window.findViewById(id) != null) {
                return window;
            }
        }
        return null;
    }

    /**
     * Runs the app for ms while the device draws its windows every frame, which the host does not
     * (the panel's pages scroll while it is drawn), then lets the app's worker threads finish what
     * they were given and runs what they posted back.
     */
    public static void idle(long ms) {
        // The drawing goes into a 1 by 1 bitmap: only the side effects of drawing matter here, not
        // the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Advances in 50 ms steps, so ms is rounded up to a whole step. For example idle(120) runs
        // steps at 0, 50 and 100, which is 150 ms in all.
        for (long t = 0; t < ms; t += 50) {
            AppLauncher.idle(50);
            WindowManager wm = (WindowManager) AppLauncher.app().getSystemService(Context.WINDOW_SERVICE);
            // Takes the windows from the window manager's shadow, so every window added through it
            // is drawn; isShown skips the hidden ones.
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                if (window.isShown()) {
                    window.draw(canvas);
                }
            }
        }
        // Runs three rounds, because work the workers post back may queue more worker jobs.
        for (int round = 0; round < 3; round++) {
            // Both workers at this barrier at once: everything queued before has run.
            final CyclicBarrier barrier = new CyclicBarrier(3);
            for (int i = 0; i < 2; i++) {
                ThreadManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        await(barrier);
                    }
                });
            }
            await(barrier);
            // Runs on the main looper what the finished jobs posted.
            AppLauncher.idle(100);
        }
    }

    /** Gives up after 2 s: a worker may be busy for long (waiting for the user in Settings). */
    private static void await(CyclicBarrier barrier) {
        try {
            // A timeout breaks the barrier, and reset then releases any job still waiting with a
            // BrokenBarrierException, so no worker stays blocked into the next round.
            barrier.await(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            barrier.reset();
        }
    }

    /** A tap on the screen where the view is, given to its window. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates. A view at (40, 100) that is 80 wide and 60 high is
        // tapped at (80, 130).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sent to the root, so the hierarchy routes the touch by position as it would a real one.
        // The up comes 50 ms after the down, so it reads as a tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Taps the dot; the panel opens. Returns the panel's window. */
    public static View openPanel() {
        tap(window(R.id.iv_app_icon));
        idle(1000);
        // Null if no window holds the notification list, as when the panel did not open.
        return window(R.id.lv_notification);
    }
}
