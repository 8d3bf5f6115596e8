/*
 * Builds WindowManager.LayoutParams for the app's floating windows and picks their window type
 * from the SDK level and the overlay permission. On KitKat and later, a system window type is used
 * only when PermissionManager.canDrawOverlays and RomDetector.isRomDetected both hold; otherwise
 * TYPE_TOAST is used. Below KitKat, the system type is used unconditionally. The create methods
 * start from applyDefaultType and then set flags. refreshPermissionState compares the current
 * permission with the last stored value and makes TopLayerService remove and restore its views
 * when it changed.
 */
package com.selsavan.point.shortcut;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;

import com.cyvitec.checker.base.RomDetector;
import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.manager.permission.PermissionManager;

/***************************************************************************
 * ClassName: FloatWindowUtils
 * <p>
 * Description: 全局悬浮窗盘
 ***************************************************************************/
public class FloatWindowUtils {
    /**
     * Only format, gravity and type are set. Flags and size keep the LayoutParams defaults.
     */
    public static LayoutParams createParams() {
        LayoutParams params = new LayoutParams();
        applyDefaultType(params);
        return params;
    }

    /**
     *
     * @param params params
     *                 <p>
     *                 type == 2010 | 2005
     *                 <p>
     *                 gravity == Gravity.TOP | Gravity.LEFT
     *                 <p>
     *                 format == 1
     */
    public static void applyDefaultType(LayoutParams params) {
        if (params != null) {
            params.format = PixelFormat.RGBA_8888;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // Example: on API 19 or later with both checks true, the type is TYPE_SYSTEM_ERROR. If
            // either check fails, it is TYPE_TOAST.
            if (VersionUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                if (PermissionManager.canDrawOverlays(MyApplication.getInstance()) && RomDetector.isRomDetected(MyApplication.getInstance())) {
                    params.type = LayoutParams.TYPE_SYSTEM_ERROR;
                } else {
                    params.type = LayoutParams.TYPE_TOAST;
                }
            } else {
                params.type = LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
    }

    /**
     * The main dialog's window: it can take focus, and touches outside it reach the windows behind.
     * Flags replace any earlier value. A toast window in landscape gets FLAG_LAYOUT_NO_LIMITS in
     * place of FLAG_LAYOUT_INSET_DECOR, so it may extend past the screen edges.
     */
    public static LayoutParams createDialogParams() {
        LayoutParams params = createParams();
        // Takes the first branch unless the window is a toast and the screen is in landscape.
        if (params.type != LayoutParams.TYPE_TOAST || !ScreenUtil.isLandscape()) {
            params.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | LayoutParams.FLAG_LAYOUT_INSET_DECOR
                    ;
        } else {
            params.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        return params;
    }

    /**
     * Makes the same type choice as applyDefaultType but leaves format and gravity untouched.
     */
    public static void applyOverlayType(LayoutParams params) {
        if (params != null) {
            if (VersionUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                if (PermissionManager.canDrawOverlays(MyApplication.getInstance()) && RomDetector.isRomDetected(MyApplication.getInstance())) {
                    params.type = LayoutParams.TYPE_SYSTEM_ERROR;
                } else {
                    params.type = LayoutParams.TYPE_TOAST;
                }
            } else {
                params.type = LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
    }

    public static LayoutParams createPhoneParams() {
        LayoutParams params = createParams();
        // Turns the system error type into TYPE_PHONE but keeps TYPE_TOAST, so without permission
        // the window stays a toast.
        if (params.type != LayoutParams.TYPE_TOAST) {
            params.type = LayoutParams.TYPE_PHONE;
        }
        // Touches outside go to the windows behind and are also reported as outside touches. The
        // window may be positioned past the screen edges.
        params.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL |
                LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return params;
    }

    /**
     * Like applyDefaultType, but TYPE_SYSTEM_OVERLAY where that method uses the system error type.
     */
    public static void applyAlertType(LayoutParams params) {
        if (params != null) {
            params.format = PixelFormat.RGBA_8888;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            if (VersionUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                if (PermissionManager.canDrawOverlays(MyApplication.getInstance()) && RomDetector.isRomDetected(MyApplication.getInstance())) {
                    params.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
                } else {
                    params.type = LayoutParams.TYPE_TOAST;
                }
            } else {
                params.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
        }
    }

    public static boolean needsLegacyPermission() {
        // True only below KitKat without the permission. On KitKat and later it is always false.
        return (VersionUtil.getSdkVersion() < Build.VERSION_CODES.KITKAT && !FloatWindowUtils.hasFloatPermission());
    }

    public static boolean hasFloatPermission() {
        // The same two checks that pick a system window type in the apply methods.
        return (PermissionManager.canDrawOverlays(MyApplication.getInstance()) && RomDetector.isRomDetected(MyApplication.getInstance()));
    }

    public static void refreshPermissionState() {
        // The stored default is true, so on first run a missing permission counts as a change.
        boolean lastHasFloatPermission = DataSave.getDefault().getBoolean("last_has_float_permission", true);
        boolean hasFloatPermission = FloatWindowUtils.hasFloatPermission();
        // Example: stored true, now false. It stores false, removes all views, then restores them.
        // When the state is unchanged, nothing is touched.
        if (lastHasFloatPermission != hasFloatPermission) {
            DataSave.getDefault().putBoolean("last_has_float_permission", hasFloatPermission);
            TopLayerService.getInstance().removeAllViews();
            TopLayerService.getInstance().restoreViews();
        }
    }
}
