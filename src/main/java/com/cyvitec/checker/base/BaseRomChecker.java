package com.cyvitec.checker.base;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * A ROM "is detected" when this app may draw over other apps there: from Marshmallow the system
 * setting, before it the ROM's app op for system alert windows.
 */
public abstract class BaseRomChecker implements RomChecker {

    /** AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden in the SDK. */
    protected static final int OP_SYSTEM_ALERT_WINDOW = 24;

    @Override
    public boolean isDetectedRom(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return canDrawOverlays(context);
        }
        return checkOp(context, OP_SYSTEM_ALERT_WINDOW);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * True when the op is allowed for this app. App ops came with KitKat, so below it the
     * manifest permission is all there is; a failed lookup counts as denied.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected static boolean checkOp(Context context, int op) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        try {
            Object manager = context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp(int, int, String) is not public SDK API, hence the reflection.
            Method checkOp = manager.getClass().getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(manager, op, android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
