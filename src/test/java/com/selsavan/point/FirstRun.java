/*
 * Drives the app under test through user and host steps in Robolectric. start registers lifecycle
 * callbacks that record every activity created into the static list. throughGuide searches that
 * list for the guide, waits for its go button, tears the guide down by hand and takes the main
 * screen it started. The other helpers launch or resume screens, answer permission requests, tap
 * views, and find DialogBuilder's message dialog among the shown dialogs. Each step ends with
 * AppLauncher.idle so posted work runs before the caller asserts, and start must run before
 * throughGuide because created is set only there.
 */
package com.selsavan.point;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evrarel.common.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A new user's steps through the settings screens, and the host's steps around them. */
public class FirstRun {
    /**
     * Set by start and read by throughGuide, so only activities recorded since the most recent
     * start are searched.
     */
    private static List<Activity> created;

    /** The activities the app creates from now on, in order. */
    public static List<Activity> recordCreated() {
        // The callback stays registered on the application after this returns, so the list keeps
        // growing for the rest of the test.
        final List<Activity> created = new ArrayList<Activity>();
        AppLauncher.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        return created;
    }

    /** AppLauncher.start(), keeping each activity the app creates. */
    public static MainActivity start() {
        created = recordCreated();
        return (MainActivity) AppLauncher.start();
    }

    /** The start, the guide watched to its end and left by "go" (the host destroys it): the main screen it opens. */
    public static MainActivity throughGuide() {
        start();
        Activity guide = null;
        // Keeps the last guide in the list, so if the guide was created more than once the newest
        // instance is used.
        for (Activity activity : created) {
            guide = activity instanceof com.selsavan.point.activity.FloatGuideActivity ? activity : guide;
        }
        View go = guide.findViewById(com.think.touchmaster.white.R.id.btn_go_main);
        // Polls at most 60 times with 500 ms idles, about 30 s of looper time, for the button to
        // show once the guide finishes; it clicks after that whether or not the button is shown.
        for (int i = 0; i < 60 && !go.isShown(); i++) {
            AppLauncher.idle(500);
        }
        go.performClick();
        AppLauncher.idle(500);
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy are called in the order the host would use, so the guide's
        // teardown code runs before the main screen is built.
        in.callActivityOnPause(guide);
        in.callActivityOnStop(guide);
        in.callActivityOnDestroy(guide);
        // The go click only queued the main screen's intent; launchStarted builds the activity
        // from that started intent.
        MainActivity main = AppLauncher.launchStarted();
        AppLauncher.idle(1000);
        return main;
    }

    /** The user opens the app again from its icon. */
    public static MainActivity openAgain() {
        MainActivity main = AppLauncher.launch(AppLauncher.app().getPackageManager()
                .getLaunchIntentForPackage(AppLauncher.app().getPackageName()));
        AppLauncher.idle(1500);
        return main;
    }

    /** The user comes back to an activity from another screen. */
    public static void comeBack(Activity activity) {
        // Pause then resume, with no stop in between, makes onResume run again so the screen
        // re-reads state such as the overlay permission.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppLauncher.idle(1000);
    }

    /** The system's permission dialog, opened by the app's PermissionActivity, answered "allow". */
    public static void allow() {
        Activity asking = AppLauncher.launchStarted();
        // Reads the permissions the activity last asked for; granting them on the application
        // makes later permission checks pass.
        String[] permissions = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        shadowOf(AppLauncher.app()).grantPermissions(permissions);
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                permissions, new int[permissions.length]);
        AppLauncher.idle(1000);
    }

    /** A finger's tap on a view that reads touches itself (the dot). */
    public static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (5,5), 50 ms apart and with the same down time, form a short tap that the
        // view's own touch handling reads.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppLauncher.idle(1000);
    }

    /** Taps the view of that id in the overlay window (the panel) that shows it. */
    public static void tapInWindows(int id) {
        for (View window : AppLauncher.windows()) {
            // Only windows that are shown count, so a hidden panel holding the same id is skipped;
            // every shown window with the id gets a click.
            if (window.isShown() && window.findViewById(id) != null) {
                window.findViewById(id).performClick();
            }
        }
        AppLauncher.idle(1000);
    }

    public static Menu menu(Activity activity) {
        // The toolbar has the appcompat action-bar id; its menu is the options menu that the tests
        // read and trigger.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static Dialog messageDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the most recently shown dialog backwards, so the newest one still showing
        // with a message view wins; returns null when there is none.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.dialog_message) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The message of DialogBuilder's dialog on screen, or null. */
    public static String dialogMessage() {
        Dialog dialog = messageDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /** Taps its positive button. */
    public static void dialogOk() {
        // A message dialog must be showing; with none, messageDialog returns null and this line
        // throws.
        messageDialog().findViewById(R.id.dialog_positive).performClick();
        AppLauncher.idle(1000);
    }
}
