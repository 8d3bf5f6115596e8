/*
 * Plays the user, the device and the host for the quick panel tests, through the app's own windows
 * and the Robolectric shadows. install fakes packages with launcher activities, and start and
 * openPanel bring up the floating dot and its panel. page switches tabs and returns a grid, while
 * titles and cell read grids by the text on their cells. Touches are built as MotionEvents and
 * sent to a view's root, with AppLauncher.idle run between steps. runFunction and
 * answerPermissions chain these into a function run that may pass through the permission screen.
 */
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
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.FirstRun;
import com.selsavan.point.activity.PermissionActivity;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.think.touchmaster.white.R;

import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * What the user, the device and the host do in these tests; touches go to the view's window.
 */
public class QuickUser {

    /** The first start: the guide plays out, the user leaves it by its button, Android ends it. */
    public static void start() {
        FirstRun.throughGuide();
    }

    /** The device: an installed app with the launcher activities pkg + ".Main" and more. */
    public static void install(String pkg, String label, boolean system, String... more) {
        PackageManager pm = AppLauncher.app().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(pm).installPackage(info);
        // The varargs are copied into a new list because the fixed-size list from Arrays.asList
        // cannot take the add below. pkg.Main goes first, so install("p", "P", false, "p.Second")
        // gives p.Main then p.Second.
        List<String> names = new ArrayList<String>(java.util.Arrays.asList(more));
        names.add(0, pkg + ".Main");
        for (String name : names) {
            ComponentName activity = new ComponentName(pkg, name);
            shadowOf(pm).addActivityIfNotPresent(activity);
            // Each activity gets a MAIN and LAUNCHER filter, so a query for launcher activities
            // finds every one of them.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(activity, filter);
        }
    }

    /** A service or token of the device: notes the calls, answers true, 0 or null. */
    @SuppressWarnings("unchecked")
    public static <T> T device(Class<T> type, final List<String> calls, final IBinder binder) {
        // The calls list belongs to the caller and gets each method name in call order. An IBinder
        // return gets the given binder, boolean gets true, int gets 0 and every object type gets
        // null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.add(method.getName());
                Class<?> r = method.getReturnType();
                return r == IBinder.class ? binder : r == boolean.class ? (Object) true : r == int.class ? (Object) 0 : null;
            }
        });
    }

    public static View openPanel() {
        // Tapping the floating dot opens the panel, whose view is read after a second of idling.
        tap(SmallDotLayer.getInstance().getView());
        AppLauncher.idle(1000);
        return MainDialogLayer.getInstance().getView();
    }

    /** A tap on a tab label: 0 functions, 1 apps; the display's frames move the page. */
    public static RecyclerView page(int index) {
        View panel = MainDialogLayer.getInstance().getView();
        // Index 0 taps the functions tab label and any other index taps the apps one.
        tap(panel.findViewById(index == 0 ? R.id.tv_hot_key : R.id.tv_hot_app));
        Bitmap frame = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        // Fifty frames 20 ms apart give the pager a second of drawn frames to move the page.
        for (int t = 0; t < 50; t++) {
            AppLauncher.idle(20);
            panel.draw(new Canvas(frame));
        }
        // Both pages hold a RecyclerView with this id; in tree order the functions grid comes
        // first, and the index picks one of them.
        return (RecyclerView) find(panel, R.id.rv_quick_func, null, new ArrayList<View>()).get(index);
    }

    /** The views with this id, or the shown TextViews with this text. */
    private static List<View> find(View view, int id, String text, List<View> found) {
        // A null text matches by id alone. With text the id is ignored and only shown TextViews
        // with equal text count. Children are searched after their parent, depth first.
        if (text == null ? view.getId() == id : view instanceof TextView && view.isShown()
                && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), id, text, found);
        }
        return found;
    }

    private static View onScreen(int id, String text) {
        List<View> found = new ArrayList<View>();
        for (View window : AppLauncher.windows()) {
            // Windows already removed have no parent and are skipped, so a closed picker counts as
            // gone.
            if (window.getParent() != null) {
                find(window, id, text, found);
            }
        }
        // The first match in window order wins; null when there is none, which tests use to assert
        // that something closed.
        return found.isEmpty() ? null : found.get(0);
    }

    public static RecyclerView picker() {
        return (RecyclerView) onScreen(R.id.rv_select_app, null);
    }

    public static View shown(String text) {
        return onScreen(0, text);
    }

    /** The cells' titles in screen order; the add cell is "+". */
    public static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The add cell is the one whose add icon is visible; every other child gives its title
            // text. There is one entry per child, so list indexes equal child indexes.
            View add = grid.getChildAt(i).findViewById(R.id.iv_quick_app_add);
            titles.add(add != null && add.getVisibility() == View.VISIBLE ? "+"
                    : ((TextView) grid.getChildAt(i).findViewById(R.id.tv_quick_app)).getText().toString());
        }
        return titles;
    }

    public static View cell(RecyclerView grid, String title) {
        // Relies on titles having one entry per child; a missing title gives null, which tests
        // assert after a removal.
        int index = titles(grid).indexOf(title);
        return index < 0 ? null : grid.getChildAt(index);
    }

    private static void touch(View view, int action, float dx, float dy, long down) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The point is the view's centre in window coordinates plus the offset; the shared down
        // time ties DOWN and UP into one gesture.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0));
    }

    public static void tap(View view) {
        longPress(view, 0);
    }

    public static void longPress(View view, long ms) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 0, 0, down);
        // The looper runs for ms between DOWN and UP, so the tests' 800 holds the finger through a
        // long press; 500 ms more follow the UP.
        AppLauncher.idle(ms);
        touch(view, MotionEvent.ACTION_UP, 0, 0, down);
        AppLauncher.idle(500);
    }

    /**
     * A finger from the middle of one cell in a straight line to a little past the other's, lifted
     * there at once: held past the grid's edge, the drag scrolls on every frame, which this
     * looper runs without end.
     */
    public static void drag(View from, View to) {
        int[] at = new int[2];
        from.getLocationInWindow(at);
        // The offset is 1.1 times the distance between the cells' positions in their parent, so
        // the finger overshoots the target centre by a tenth. Cells 120 px apart give 132 px,
        // covered in ten moves of 13.2 px each, 50 ms apart.
        float x = at[0] + from.getWidth() / 2f, dx = (to.getX() - from.getX()) * 1.1f;
        float y = at[1] + from.getHeight() / 2f, dy = (to.getY() - from.getY()) * 1.1f;
        View root = from.getRootView();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            if (i < 10) {
                AppLauncher.idle(50);
            }
        }
        // UP comes right after the last move, with no wait in between.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppLauncher.idle(1000);
    }

    /**
     * Runs a function from its cell, first adding it through the picker if missing (in place of
     * the last cell of a full page; a tap beside the panel ends editing); grants what it asks.
     */
    public static void runFunction(String title) {
        if (!MainDialogLayer.getInstance().isShowing()) {
            openPanel();
        }
        RecyclerView grid = page(0);
        if (cell(grid, title) == null) {
            // A long press on the first cell enters edit mode; on a full page the ninth cell is
            // tapped off to make room.
            longPress(grid.getChildAt(0), 800);
            if (!titles(grid).contains("+")) {
                tap(grid.getChildAt(8));
            }
            tap(cell(picker(), title));
            View panel = MainDialogLayer.getInstance().getView();
            long down = SystemClock.uptimeMillis();
            // DOWN and UP at (1, 1) in the panel's own coordinates, its corner, so editing ends
            // before the function is tapped.
            panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
            panel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 1, 1, 0));
            AppLauncher.idle(500);
        }
        tap(cell(grid, title));
        // peek leaves the intent in the queue for answerPermissions to launch.
        Intent next = shadowOf(AppLauncher.app()).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && PermissionActivity.class.getName().equals(next.getComponent().getClassName())) {
            answerPermissions(true);
        }
    }

    /** PermissionActivity, launched, and the user's answer in the system's dialog. */
    public static Activity answerPermissions(boolean grant) {
        Activity activity = AppLauncher.launchStarted();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // On grant the app shadow holds the permissions before the callback runs, so checks
            // made from the callback pass.
            shadowOf(AppLauncher.app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppLauncher.idle(500);
        return activity;
    }
}
