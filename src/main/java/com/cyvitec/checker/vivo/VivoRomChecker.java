package com.cyvitec.checker.vivo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.cyvitec.checker.base.AbstractRomChecker;
import com.cyvitec.checker.base.device.DeviceChecks;

/**
 * Funtouch OS (vivo). Before Marshmallow its security centre keeps the floating window switch per
 * package in a provider (mode 0 = allowed); older and newer builds name it differently. Where
 * neither answers, the app op decides.
 */
public class VivoRomChecker extends AbstractRomChecker {

    @Override
    public boolean isDetectedRom(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return canDrawOverlays(context);
        }
        int mode = queryMode(context, "content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp", "currentlmode");
        if (mode < 0) {
            mode = queryMode(context, "content://com.vivo.permissionmanager.provider.permission/float_window_apps", "currentmode");
        }
        return mode < 0 ? super.isDetectedRom(context) : mode == 0;
    }

    @Override
    public boolean isSupportedRom(Context context) {
        return DeviceChecks.isVivo();
    }

    /**
     * The mode stored for this package, or -1 when the provider or the row is missing.
     */
    private static int queryMode(Context context, String uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(uri), null, "pkgname = ?",
                    new String[]{context.getPackageName()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getInt(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
}
