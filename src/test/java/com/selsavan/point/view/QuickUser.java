package com.selsavan.point.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.activity.FloatGuideActivity;
import com.selsavan.point.activity.PermissionActivity;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user and the device do around the panel in these tests: install apps, tap, long-press and
 * drag on the screen (touch events sent to the window at the view's place), find cells by title.
 */
public class QuickUser {

    /**
     * The app's first start: the float guide plays to its end and the user leaves it by its
     * button. The host's step: Android destroys the finished guide. Returns the main screen.
     */
    public static Activity start() {
        AppLauncher.start();
        Activity guide = null;
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof FloatGuideActivity) {
                guide = a;
            }
        }
        View go = guide.findViewById(R.id.btn_go_main);
        for (int i = 0; i < 60 && !go.isShown(); i++) {
            AppLauncher.idle(500);
        }
        go.performClick();
        AppLauncher.idle(500);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(guide);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(guide);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(guide);
        Activity main = AppLauncher.launchStarted();
        AppLauncher.idle(1000);
        return main;
    }

    /**
     * The device: an installed app with a launcher activity named pkg + ".Main".
     */
    public static void install(String pkg, String label, boolean system) {
        PackageManager pm = AppLauncher.app().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /**
     * A tap on the dot; returns the panel's window once it has opened.
     */
    public static View openPanel() {
        tap(SmallDotLayer.getInstance().getView());
        AppLauncher.idle(1000);
        return MainDialogLayer.getInstance().getView();
    }

    /**
     * A tap on a tab label of the top bar: 0 functions, 1 apps.
     */
    public static RecyclerView page(int index) {
        View panel = MainDialogLayer.getInstance().getView();
        tap(panel.findViewById(index == 0 ? R.id.tv_hot_key : R.id.tv_hot_app));
        frames(panel, 1000);
        return (RecyclerView) find(panel, R.id.rv_quick_func).get(index);
    }

    /**
     * The host's step: the display draws the window frame by frame for ms (a page scroll moves
     * only as frames are drawn).
     */
    public static void frames(View window, long ms) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 20) {
            AppLauncher.idle(20);
            window.draw(new Canvas(bitmap));
        }
    }

    /**
     * The picker window (AppGridLayer), or null when none is on the screen.
     */
    public static RecyclerView picker() {
        for (View window : AppLauncher.windows()) {
            View rv = window.findViewById(R.id.rv_select_app);
            if (rv != null && window.getParent() != null) {
                return (RecyclerView) rv;
            }
        }
        return null;
    }

    public static List<View> find(View root, int id) {
        List<View> found = new ArrayList<View>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /**
     * The titles the cells show, in screen order; the add cell shows "+".
     */
    public static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            View add = cell.findViewById(R.id.iv_quick_app_add);
            titles.add(add != null && add.getVisibility() == View.VISIBLE ? "+"
                    : ((TextView) cell.findViewById(R.id.tv_quick_app)).getText().toString());
        }
        return titles;
    }

    /**
     * The view showing this text in an overlay window on the screen, or null.
     */
    public static View shown(String text) {
        for (View window : AppLauncher.windows()) {
            View view = window.getParent() != null ? showing(window, text) : null;
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    public static boolean onScreen(String text) {
        return shown(text) != null;
    }

    private static View showing(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown() ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = showing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static View cell(RecyclerView grid, String title) {
        int index = titles(grid).indexOf(title);
        return index < 0 ? null : grid.getChildAt(index);
    }

    private static void touch(View view, int action, float dx, float dy, long downTime) {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0);
        root.dispatchTouchEvent(ev);
        ev.recycle();
    }

    public static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 0, 0, down);
        touch(view, MotionEvent.ACTION_UP, 0, 0, down);
        AppLauncher.idle(500);
    }

    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 0, 0, down);
        AppLauncher.idle(800);
        touch(view, MotionEvent.ACTION_UP, 0, 0, down);
        AppLauncher.idle(500);
    }

    /**
     * Presses on from, moves in steps onto to and lets go there.
     */
    public static void drag(View from, View to) {
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        long down = SystemClock.uptimeMillis();
        touch(from, MotionEvent.ACTION_DOWN, 0, 0, down);
        for (int i = 1; i <= 10; i++) {
            touch(from, MotionEvent.ACTION_MOVE, (b[0] - a[0]) * i / 10f, (b[1] - a[1]) * i / 10f, down);
            AppLauncher.idle(50);
        }
        touch(from, MotionEvent.ACTION_UP, b[0] - a[0], b[1] - a[1], down);
        AppLauncher.idle(1000);
    }

    /**
     * Runs a quick function as a user does: from its cell on the functions page, first adding it
     * through the picker when the page lacks it (in place of the last cell when the page is full;
     * a tap beside the panel ends the editing). A runtime permission it asks for is granted.
     */
    public static void runFunction(String title) {
        if (!MainDialogLayer.getInstance().isShowing()) {
            openPanel();
        }
        RecyclerView grid = page(0);
        if (cell(grid, title) == null) {
            longPress(grid.getChildAt(0));
            if (!titles(grid).contains("+")) {
                tap(grid.getChildAt(8));
            }
            tap(cell(picker(), title));
            View panel = MainDialogLayer.getInstance().getView();
            long down = SystemClock.uptimeMillis();
            panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
            panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 1, 1, 0));
            AppLauncher.idle(500);
        }
        tap(cell(grid, title));
        Intent next = shadowOf(AppLauncher.app()).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(PermissionActivity.class.getName())) {
            answerPermissions(true);
        }
    }

    /**
     * The system's answer in the permission dialog that PermissionActivity opened.
     */
    public static void answerPermissions(boolean grant) {
        Activity activity = AppLauncher.launchStarted();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(AppLauncher.app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppLauncher.idle(500);
    }
}
