/*
 * Runs the app's runtime-permission flow keyed by integer request codes. Each check method reports
 * true at once through its callback when the permission is held. Otherwise it stores the callback
 * under a code and starts PermissionActivity with that code. requestPermissionByCode turns a code
 * into the matching runtime request and uses that code as the request code, so
 * onRequestPermissionsResult can find and fire the stored callback. Overlay access (code 101) goes
 * through the system settings screen with a guide and a background poll instead. On Samsung at API
 * 23 and up, TopLayerService views are removed before a request and restored after a grant.
 */
package com.selsavan.point.manager.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.cyvitec.checker.base.device.DeviceChecks;
import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.activity.PermissionActivity;
import com.selsavan.point.manager.GuideTracker;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.shortcut.VersionUtil;
import com.evrarel.permission.Permission;
import com.evrarel.permission.PermissionHelper;
import com.think.touchmaster.white.R;

import java.util.HashMap;

public class PermissionManager {

    /**
     * Holds one pending callback per request code. A second check for the same code before the
     * result arrives replaces the first callback, and an entry is cleared only when a result for
     * its code is handled.
     */
    private HashMap<Integer, PermissionCallback> pendingCallbacks = new HashMap<Integer, PermissionCallback>();
    
    private static PermissionManager instance;

    private PermissionManager() {
    }

    /**
     * Created lazily on first use with no locking; every caller shares the same pending-callback
     * map.
     */
    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    private void launchPermissionActivity(Context context, int permissionCode) {
        Intent intent = new Intent(context, PermissionActivity.class);
        // The code travels under "key_extra"; requestPermissionByCode accepts the same codes, and
        // they are also the keys of pendingCallbacks.
        intent.putExtra("key_extra", permissionCode);
        // NEW_TASK is needed because the context passed in may be a non-Activity one, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public static boolean canDrawOverlays(Context context) {
        // Settings.canDrawOverlays exists only from API 23, so earlier versions are reported as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.canDrawOverlays(context);
    }

    /**
     * 仅在三星6+系统
     */
    private void hideTopLayer() {
        // Elsewhere the top layer stays in place while the system permission dialog is shown.
        if (DeviceChecks.isSamsung() && VersionUtil.getSdkVersion() >= Build.VERSION_CODES.M) {
            TopLayerService.getInstance().removeAllViews();
        }
    }

    /**
     * 录音+存储权限
     */
    private void requestAudioAndStorage(Activity activity) {
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both permissions go in one request under 1112, so the callback sees true only when both
        // are granted.
        ActivityCompat.requestPermissions(activity, permissions, 1112);
    }

    /**
     * 仅在三星6+系统
     */
    private void showTopLayer() {
        if (DeviceChecks.isSamsung() && VersionUtil.getSdkVersion() >= Build.VERSION_CODES.M) {
            TopLayerService.getInstance().restoreViews();
        }
    }

    /**
     * 摄像机权限
     */
    private void requestCameraAccess(Activity activity) {
        String[] permissions = {Manifest.permission.CAMERA};
        // 1113, 1114 and 1117 all ask for CAMERA; separate codes keep each caller's callback in
        // its own map slot.
        ActivityCompat.requestPermissions(activity, permissions, 1114);
    }

    /**
     * 等待悬浮窗授权完成
     */
    private static void waitForTopLayerReady() {
        final Context context = MyApplication.getInstance();
        final long startTime = System.currentTimeMillis();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms for up to 120000 ms (2 * 60 * 1000); if overlay access never
                // arrives, the loop ends with no further action.
                while (System.currentTimeMillis() - startTime < 2 * 60 * 1000) {
                    if (!canDrawOverlays(context)) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        MyApplication.getInstance().handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Once overlays are allowed, the top layer's views are cleared,
                                // and 500 ms later GuideTracker is shown with the application
                                // context.
                                TopLayerService.getInstance().clearViews();
                                MyApplication.getInstance().handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        GuideTracker.getInstance().show(context);
                                    }
                                }, 500);
                            }
                        });
                        // Stops polling after one post, so the guide is shown once.
                        break;
                    }
                }
            }
        });
    }

    /**
     * 存储权限
     */
    private void requestStorageAccess(Activity activity) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // 1111, 1118 and 1119 all ask for WRITE_EXTERNAL_STORAGE, each under its own code for the
        // same reason as the camera codes.
        ActivityCompat.requestPermissions(activity, permissions, 1118);
    }

    /**
     * 存储权限
     */
    private void requestStorageForExport(Activity activity) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(activity, permissions, 1119);
    }

    /**
     * 摄像机权限
     *
     * @param activity
     */
    private void requestCameraForCapture(Activity activity) {
        String[] permissions = {Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(activity, permissions, 1117);
    }

    /**
     * 摄像机权限
     */
    private void requestCameraForPreview(Activity activity) {
        String[] permissions = {Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(activity, permissions, 1113);
    }

    /**
     * 存储权限
     */
    private void requestStorageForSave(Activity activity) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(activity, permissions, 1111);
    }


    /**
     * 授权界面回调处理
     *
     * @param requestCode  申请码
     * @param permissions  权限列表
     * @param grantResults 授权结果
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = false;
        // Granted only when at least one result exists and every result is PERMISSION_GRANTED; an
        // empty array counts as denied, and {GRANTED, DENIED} gives false.
        boolean granted = grantResults.length > 0 ? true : false;
        for (int ret : grantResults) {
            if (ret != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // A null lookup (no callback registered, or a null one was stored) skips delivery, but the
        // toast or top-layer restore below still runs.
        PermissionCallback pendingCallback = pendingCallbacks.get(requestCode);
        if (pendingCallback != null) {
            pendingCallback.onResult(granted);
            // Removed after firing so a later result with the same code does not call a stale
            // callback.
            pendingCallbacks.remove(requestCode);
        }
        // On denial only a toast is shown; the top layer is restored only on a grant.
        if (!granted) {
            ToastUtil.showToast(R.string.tip_permission_not_open);
        } else {
            showTopLayer();
            result = true;
        }

        // Returns the same value that was passed to the callback.
        return result;
    }

    public void requestOverlayPermission(final Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // Request code 101 matches the overlay code in requestPermissionByCode; the user grants
        // access on the system screen, not through onRequestPermissionsResult.
        activity.startActivityForResult(intent, 101);
        // The guide, with its checkbox, is shown 500 ms after the settings screen is started.
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Permission permission = new Permission(Permission.DRAW_OVER_OTHER_APPS, null);
                permission.showGuide = Permission.SHOW_GUIDE_YES;
                permission.showCheckbox = true;
                PermissionHelper.showGuideIfNeeded(activity, permission);
            }
        }, 500);

        // The poll starts together with the settings screen and does not wait for an activity
        // result.
        waitForTopLayerReady();
    }

    public void requestPermissionByCode(Activity activity, int permissionCode) {
        // Overlay requests skip hideTopLayer; every other code hides the top layer first.
        if (permissionCode == 101) {
            requestOverlayPermission(activity);
        } else {
            hideTopLayer();
            // A code not listed here hides the top layer and requests nothing.
            switch (permissionCode) {
                case 1111://存储权限
                    requestStorageForSave(activity);
                    break;
                case 1112://录音+存储权限
                    requestAudioAndStorage(activity);
                    break;
                case 1113://摄像机权限
                    requestCameraForPreview(activity);
                    break;
                case 1114://摄像机权限
                    requestCameraAccess(activity);
                    break;
                case 1117://摄像机权限
                    requestCameraForCapture(activity);
                    break;
                case 1118://存储权限
                    requestStorageAccess(activity);
                    break;
                case 1119://存储权限
                    requestStorageForExport(activity);
                    break;
            }
        }
    }

    /**
     * 录音+存储权限
     */
    public boolean checkAudioAndStorage(Context context, PermissionCallback callback) {
        // Both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE must already be held for the immediate true
        // result.
        boolean result = true;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                // When access is already granted, the callback runs synchronously, before this
                // method returns true.
                callback.onResult(true);
            }
        } else {
            result = false;
            // The callback is stored before the activity starts, so it is already in the map when
            // the result comes back.
            pendingCallbacks.put(1112, callback);
            launchPermissionActivity(context, 1112);
        }
        // false means the answer arrives later through the callback, not that access was refused.
        return result;
    }

    /**
     * 摄像机权限
     */
    public boolean checkCameraAccess(Context context, PermissionCallback callback) {
        boolean result = true;
        // Uses code 1114 and follows the same pattern as the other checks: call back at once if
        // held, otherwise store the callback and launch the activity.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            result = false;
            pendingCallbacks.put(1114, callback);
            launchPermissionActivity(context, 1114);
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }

        return result;
    }

    /**
     * 存储权限
     */
    public boolean checkStorageAccess(Context context, PermissionCallback callback) {
        boolean result = true;
        // Same flow under 1118; a null callback is still put in the map, and
        // onRequestPermissionsResult then skips delivery.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            result = false;
            pendingCallbacks.put(1118, callback);
            launchPermissionActivity(context, 1118);
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }

        return result;
    }

    /**
     * 存储权限
     */
    public boolean checkStorageExport(Context context, PermissionCallback callback) {
        boolean result = true;
        // Under 1119; because 1118 and 1119 use separate map slots, an export check does not
        // replace a pending storage-access callback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            result = false;
            pendingCallbacks.put(1119, callback);
            launchPermissionActivity(context, 1119);
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }

        return result;
    }

    /**
     * 摄像机权限
     */
    public boolean checkCameraCapture(Context context, PermissionCallback callback) {
        boolean result = true;
        // Under 1117, alongside the other camera codes 1113 and 1114.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            result = false;
            pendingCallbacks.put(1117, callback);
            launchPermissionActivity(context, 1117);
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }

        return result;
    }

    /**
     * 摄像机权限
     */
    public boolean checkCameraPreview(Context context, PermissionCallback callback) {
        boolean result = true;
        // Under 1113, which requestPermissionByCode maps to requestCameraForPreview.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            result = false;
            pendingCallbacks.put(1113, callback);
            launchPermissionActivity(context, 1113);
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }

        return result;
    }

    /**
     * 存储权限
     */
    public boolean checkStorageSave(Context context, PermissionCallback callback) {
        boolean result = true;
        // Under 1111, which requestPermissionByCode maps to requestStorageForSave.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            result = false;
            pendingCallbacks.put(1111, callback);
            launchPermissionActivity(context, 1111);
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }

        return result;
    }
    
    /**
     * Called with true at once when the permission is already held, or later with the combined
     * grant result from onRequestPermissionsResult.
     */
    public interface PermissionCallback {
        public void onResult(boolean isGranted);
    }

}
