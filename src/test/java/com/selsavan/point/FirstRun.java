package com.selsavan.point;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.think.touchmaster.white.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A new user's first run for the settings screens' tests: the app's start, the float guide played
 * and left by its button, and the host's steps around it (the system destroys a finished activity,
 * brings one back to the front).
 */
public class FirstRun {
    private static final List<Activity> created = new ArrayList<Activity>();

    /** Starts the app, keeping each activity it creates. */
    public static MainActivity start() {
        AppLauncher.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        return (MainActivity) AppLauncher.start();
    }

    /** The app's start, then the guide watched to its end and left by "go": returns the main screen it opens. */
    public static MainActivity throughGuide() {
        start();
        Activity guide = last(com.selsavan.point.activity.FloatGuideActivity.class);
        View go = guide.findViewById(R.id.btn_go_main);
        for (int i = 0; i < 60 && go.getVisibility() != View.VISIBLE; i++) {
            AppLauncher.idle(500);
        }
        go.performClick();
        AppLauncher.idle(500);
        destroy(guide);
        MainActivity main = AppLauncher.launchStarted();
        AppLauncher.idle(1000);
        return main;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T last(Class<T> cls) {
        for (int i = created.size() - 1; i >= 0; i--) {
            if (cls.isInstance(created.get(i))) {
                return (T) created.get(i);
            }
        }
        return null;
    }

    /** The host's step: the system destroys an activity that finished. */
    public static void destroy(Activity activity) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnStop(activity);
        in.callActivityOnDestroy(activity);
    }

    /** The host's step: the user comes back to an activity from another screen. */
    public static void comeBack(Activity activity) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnResume(activity);
        AppLauncher.idle(1000);
    }

    /** A finger's tap on a view with a touch listener of its own. */
    public static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppLauncher.idle(1000);
    }

    /** The message dialog (DialogBuilder's) on screen, or null. */
    private static Dialog messageDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(com.evrarel.common.R.id.dialog_message) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The message of the message dialog on screen, or null. */
    public static String dialogMessage() {
        Dialog dialog = messageDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(com.evrarel.common.R.id.dialog_message)).getText().toString();
    }

    /** Taps a button (dialog_positive or dialog_negative) of the message dialog on screen. */
    public static void dialogButton(int id) {
        messageDialog().findViewById(id).performClick();
        AppLauncher.idle(1000);
    }
}
