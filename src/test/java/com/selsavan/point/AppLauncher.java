/*
 * Helpers that play Android's part around the app under Robolectric, plus one test that starts the
 * app and saves pictures of its screens. Robolectric only records the activities and services the
 * app starts, so launchStarted and createStartedServices turn those records into running
 * components. idle advances the paused main looper in 50 ms steps. start resets the shared
 * records, adds the camera features, creates started services, binds the notification listener if
 * access is already given, then launches the launcher activity and follows further starts. windows
 * filters the window manager's views down to system-type overlays, and the other tests search
 * those.
 */
package com.selsavan.point;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import themeserver.ThemeServer;

/**
 * The app's start with Robolectric as its host, doing the host's part and no more: Robolectric
 * creates MyApplication from the manifest; this creates the services the app starts, and the
 * notification listener once the app has access, launches the manifest's LAUNCHER activity and the
 * activities the app starts, and runs the main looper. Its own test is the start command: it runs
 * the app beside the theme server stand-in, writes the activity's window and each overlay window
 * as PNG pictures under target/screens/ and prints the texts the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Every launch adds its activity here; startApp writes one picture per entry, and start clears
     * the list.
     */
    private static final List<Activity> launched = new ArrayList<Activity>();
    /**
     * One controller per service class, so a later start reaches the same instance instead of
     * creating another; start clears the map.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Never reset, so every onStartCommand gets a start id one higher than the one before, across
     * all services.
     */
    private static int startId;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper through ms of clock time, giving the app's worker threads time too. */
    public static void idle(long ms) {
        // Steps of 50 ms: idle(100) runs two steps and idle(1100) runs 22. A value that is not a
        // multiple of 50 rounds up, so idle(120) runs three steps and covers 150 ms.
        for (long t = 0; t < ms; t += 50) {
            try {
                // A short real sleep in each step lets the app's background threads make progress
                // between looper steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The last idle runs whatever is due at the time reached, without moving the clock
        // further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands each start the app asked for to its service, as Android would: a service is created
     * on its first start, and every start reaches its onStartCommand.
     */
    @SuppressWarnings("unchecked")
    public static void createStartedServices() {
        Intent intent;
        // The loop runs until the queue is empty, so starts that services queue from their own
        // onStartCommand are handled too.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                // The intent has to name its component; with none, getComponent() returns null and
                // this line throws NullPointerException.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls, intent).create();
                    services.put(cls, service);
                }
                // Every start, first or later, reaches onStartCommand with that start's own
                // intent.
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The system binds the notification listener once the user has given the app access. */
    public static NotificationMonitor bindNotificationListener() {
        String listeners = Settings.Secure.getString(app().getContentResolver(), "enabled_notification_listeners");
        // The setting is one string of flattened component names, and contains checks that the
        // monitor's name appears in it.
        if (listeners == null || !listeners.contains(new ComponentName(app(), NotificationMonitor.class).flattenToString())) {
            return null;
        }
        // Builds the service, then calls onListenerConnected, the order in which a connected
        // listener hears from the system.
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        monitor.onListenerConnected();
        return monitor;
    }

    /** What a user does in Settings to give the app notification access; the system then binds it. */
    public static NotificationMonitor grantNotificationAccess() {
        // Replaces the whole setting with this one component.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), NotificationMonitor.class).flattenToString());
        return bindNotificationListener();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, so the activity returned
            // is resumed and attached to its window.
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            launched.add(activity);
            idle(100);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the activity the app started last, if any, as Android would. */
    public static <T extends Activity> T launchStarted() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        if (intent.getComponent() == null) {
            // An implicit intent is resolved through the package manager. If nothing matches, the
            // component stays null and launch throws.
            intent.setComponent(intent.resolveActivity(app().getPackageManager()));
        }
        return launch(intent);
    }

    /**
     * The app as a user starts it from its icon: the process with its services, the LAUNCHER
     * activity, then whatever the app starts in turn. Returns the LAUNCHER activity.
     */
    public static Activity start() {
        launched.clear();
        services.clear();
        // The device: a phone with a camera and its flash.
        for (String name : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(app().getPackageManager()).addSystemAvailableFeature(feature);
            shadowOf(app().getPackageManager()).setSystemFeature(name, true);
        }
        // Services started while the application was created are running before the first activity
        // is launched.
        createStartedServices();
        bindNotificationListener();
        idle(100);
        Activity activity = launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        // Each round hands over new service starts, idles a second, then launches the next started
        // activity. The loop stops at the first round with no started activity, so a chain of
        // starts is followed to its end.
        do {
            createStartedServices();
            idle(1000);
        } while (launchStarted() != null);
        return activity;
    }

    /** The overlay windows the app has added, in the order they were added. */
    public static List<View> windows() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            // Only system window types are kept, which leaves out application windows such as
            // activity decor views and dialogs.
            if (lp.type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                views.add(view);
            }
        }
        return views;
    }

    private static void writePng(View view, File file) throws Exception {
        // The bitmap is at least 1x1, so a view that has not been laid out still yields a picture,
        // drawn empty.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + file.getPath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed, and the visibility check above skips the whole subtree
        // of a hidden view.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void startApp() throws Exception {
        ThemeServer server = new ThemeServer(new File("stubs/themeserver/site"), 0);
        server.start();
        server.useAsHttpProxy();
        try {
            start();
            File dir = new File("target/screens");
            dir.mkdirs();
            for (Activity activity : launched) {
                View content = activity.getWindow().getDecorView();
                writePng(content, new File(dir, "activity-" + activity.getClass().getSimpleName() + ".png"));
                printTexts(content);
            }
            int i = 0;
            for (View window : windows()) {
                // Only visible windows wider than 1 px are written, and the counter numbers only
                // the windows that get written.
                if (window.getVisibility() == View.VISIBLE && window.getWidth() > 1) {
                    writePng(window, new File(dir, "window-" + (i++) + "-" + window.getClass().getSimpleName() + ".png"));
                }
            }
        } finally {
            // The server stops even when start or the writing of a picture fails.
            server.stop();
        }
    }
}
