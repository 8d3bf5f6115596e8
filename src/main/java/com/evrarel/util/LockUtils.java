package com.evrarel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.evrarel.helper.AppLockHelper;

public class LockUtils {

    /**
     * True when the result is the companion lock app's password check (AppLockHelper.verifyPassword)
     * coming back confirmed.
     */
    public static boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == AppLockHelper.REQUEST_VERIFY_PASSWORD && resultCode == Activity.RESULT_OK;
    }

    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
