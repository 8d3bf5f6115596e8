/*
 * Shared test steps that set the scene for the lock tests. They provide a fingerprint sensor with
 * an AndroidKeyStore provider, the app's first start through the float guide to the main screen,
 * navigation to the lock-method list, and a companion app whose provider reports whether a
 * password is set. The steps chain: start returns the main screen, openLockMethod takes it and
 * returns the lock-method screen, and row and tapRow act on that screen's list. All waiting goes
 * through AppLauncher.idle, so every timing is clock time on Robolectric's main looper.
 */
package com.evrarel.lib_protect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.activity.FloatGuideActivity;
import com.think.touchmaster.white.R;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** What the device, the user and the companion lock app do around the lock method. */
public class LockSteps {

    /** The device's fingerprint sensor (and its key store), with a finger enrolled or not. */
    public static ShadowFingerprintManager sensor(boolean enrolled) {
        // Both the package manager's feature flag and the manager's hardware flag are set, since
        // the app may check either before it scans.
        shadowOf(AppLauncher.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(AppLauncher.app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(enrolled);
        // Gives code that asks for the AndroidKeyStore provider one to find; only the first call
        // in a JVM registers it.
        DeviceKeyStore.install();
        return sensor;
    }

    /**
     * The app's first start: the float guide plays to its end and the user leaves it by its
     * button. The host's step: Android destroys the finished guide. Returns the main screen.
     */
    public static Activity start() {
        AppLauncher.start();
        Activity guide = null;
        // The guide has to be resumed at this point. Otherwise guide stays null and findViewById
        // below throws NullPointerException.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof FloatGuideActivity) {
                guide = activity;
            }
        }
        View go = guide.findViewById(R.id.btn_go_main);
        // Polls in half-second steps until the button shows and gives up after 60 steps, which is
        // 30 s of clock time. The click then runs whether or not the button appeared.
        for (int i = 0; i < 60 && !go.isShown(); i++) {
            AppLauncher.idle(500);
        }
        go.performClick();
        AppLauncher.idle(500);
        // Runs pause, stop and destroy in the order Android uses for a finished activity, so the
        // guide's teardown runs before the main screen is launched.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(guide);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(guide);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(guide);
        // Launches the activity the button's click started, which is returned as the main screen.
        Activity main = AppLauncher.launchStarted();
        AppLauncher.idle(1000);
        return main;
    }

    /** From the main screen: the "Notifications" row, then the lock-method row. */
    public static Activity openLockMethod(Activity main) {
        // Each click only records a started intent, and launchStarted turns it into a running
        // activity, so every hop needs its own launch.
        main.findViewById(R.id.layout_filter_notification).performClick();
        AppLauncher.idle(600);
        Activity settings = AppLauncher.launchStarted();
        settings.findViewById(R.id.layout_lock_method).performClick();
        return AppLauncher.launchStarted();
    }

    public static View row(Activity screen, String title) {
        // Only rows currently laid out as children are searched. A title scrolled out of view is
        // not found, null comes back, and tapRow then throws.
        RecyclerView list = (RecyclerView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The whole title has to match exactly, case included.
            if (((TextView) row.findViewById(android.R.id.title)).getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    public static void tapRow(Activity screen, String title) {
        row(screen, title).performClick();
        // A short idle lets the click's handlers run and any dialog they open appear.
        AppLauncher.idle(100);
    }

    /** The companion lock app installed: its package and its state provider. */
    public static void installCompanion(boolean passwordSet) {
        // Static, so the provider instance Robolectric builds reads the value set here.
        CompanionState.passwordSet = passwordSet;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.evrarel.applock";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(AppLauncher.app().getPackageManager()).installPackage(info);
        // Registers the provider under this authority, so queries the app makes there reach
        // CompanionState.
        Robolectric.buildContentProvider(CompanionState.class).create("com.evrarel.applock.provider");
    }

    public static class CompanionState extends ContentProvider {
        public static boolean passwordSet;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, whatever its URI or selection, returns one row with the single column
            // initialized, which is 1 when a password is set and 0 otherwise.
            MatrixCursor cursor = new MatrixCursor(new String[]{"initialized"});
            cursor.addRow(new Object[]{passwordSet ? 1 : 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
