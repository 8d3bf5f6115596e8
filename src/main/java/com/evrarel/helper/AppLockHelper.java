package com.evrarel.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Talks to the companion lock app by its package name: whether it is installed, whether its
 * password is set (its state provider), and its password check, started for a result.
 */
public class AppLockHelper {

    public static final String APPLOCK_PACKAGE = "com.evrarel.applock";
    /** The companion's password check; it answers RESULT_OK once the password is confirmed. */
    public static final String ACTION_VERIFY_PASSWORD = APPLOCK_PACKAGE + ".action.VERIFY_PASSWORD";
    /** Names the protection asking for the check. */
    public static final String EXTRA_KEY = APPLOCK_PACKAGE + ".extra.KEY";
    public static final int REQUEST_VERIFY_PASSWORD = 4132;
    /** The companion's state: one row whose column "initialized" is 1 once a password is set. */
    private static final Uri STATE_URI = Uri.parse("content://" + APPLOCK_PACKAGE + ".provider/state");
    private static final String PREFS_NAME = "app_lock_helper";

    private static boolean initialized;

    public static void putBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean isAppLockInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(APPLOCK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the companion's state ahead of isAppLockInitialized.
     */
    public static void prepare(Context context) {
        initialized = isAppLockInstalled(context) && queryInitialized(context);
    }

    /**
     * Asked again while false, since the user may have set the password in the meantime.
     */
    public static boolean isAppLockInitialized(Context context) {
        if (!initialized) {
            prepare(context);
        }
        return initialized;
    }

    /**
     * Starts the companion's password check for key. The result comes back with request code 4132
     * to the fragment, or to the activity when fragment is null. False when it could not start.
     */
    public static boolean verifyPassword(Activity activity, Fragment fragment, String key) {
        Intent intent = new Intent(ACTION_VERIFY_PASSWORD);
        intent.setPackage(APPLOCK_PACKAGE);
        intent.putExtra(EXTRA_KEY, key);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_VERIFY_PASSWORD);
            } else {
                activity.startActivityForResult(intent, REQUEST_VERIFY_PASSWORD);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static boolean queryInitialized(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(STATE_URI, new String[]{"initialized"}, null, null, null);
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        } catch (Exception e) {
            // An old companion without the provider, or one that refuses us
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
