/*
 * Static helpers behind Permission: system checks for each permission type, the device-admin
 * request intent, and the flow that asks the user to grant a permission. createPermissionDialog
 * shows a dialog only when the permission is missing. Its grant button calls
 * Permission.openSettings and, 500 ms later, showGuideIfNeeded, which may start
 * PermissionGuideService. removeGuideWindow sends a broadcast within the app's own package to take
 * a guide window down. The SUPPORTS_ flags are fixed once from the running SDK level and gate the
 * checks that need newer APIs.
 */
package com.evrarel.permission;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;

import com.evrarel.guide.R;
import com.evrarel.widget.DialogBuilder;

import java.util.Set;

public class PermissionHelper {

    public final static boolean SUPPORTS_NOTIFICATION_LISTENER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Strictly above KITKAT, so usage access counts as unavailable on KITKAT itself.
     */
    public static final boolean SUPPORTS_USAGE_STATS = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    public static final boolean SUPPORTS_WRITE_SETTINGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean SUPPORTS_DRAW_OVERLAY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;


    /**
     * Throws when admin is null despite the NonNull annotation. The explanation extra is added
     * only when non-empty, so both null and an empty string omit it.
     */
    public static Intent createDeviceAdminIntent(Context context, String explanation, @NonNull ComponentName admin) {

        if (admin == null) {
            throw new IllegalArgumentException("Permission Device Admin must call setupDeviceAdmin()");
        }

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        if (!TextUtils.isEmpty(explanation)) {
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        }
        return intent;
    }

    /**
     * Returns null when the permission is already granted.
     */
    public static DialogBuilder createPermissionDialog(View view, final Permission permission) {

        DialogBuilder dlg = null;
        Context context = view.getContext();
        if(!permission.isGranted(context)) {
            dlg = new DialogBuilder(view);
            configureDialog(dlg, permission);
        }

        return dlg;
    }

    /**
     * Returns dlg; createPermissionDialog ignores that return value.
     */
    private static DialogBuilder configureDialog(DialogBuilder dlg, final Permission permission) {

        final Context context = dlg.getContext();
        CharSequence message;
        // A non-null customMessage replaces the formatted message, even when it is empty.
        if (permission.customMessage != null) {
            message = permission.customMessage;
        } else {
            message = context.getString(R.string.permission_dialog_message, context.getString(permission.getTitleResId()));
        }

        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.grant, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                permission.openSettings(context);
                // The guide check is posted to the context's main looper 500 ms after openSettings
                // rather than run at once.
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showGuideIfNeeded(context, permission);
                    }
                }, 500);
            }
        }).setCancelable(true).setCanceledOnTouchOutside(true);
        // show() is already called here, before createPermissionDialog returns the builder.
        dlg.setNegativeButton(android.R.string.cancel, null).show();

        return dlg;
    }

    public static void removeGuideWindow(Context context) {
        // setPackage limits delivery to receivers inside this app.
        Intent intent = new Intent("com.evrarel.ACTION_REMOVE_GUIDE_WINDOW");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Under SHOW_GUIDE_AUTO, a USAGE_ACCESS permission starts the guide while DEVICE_ADMIN does
     * not. SHOW_GUIDE_NO, or any other value, starts nothing.
     */
    public static void showGuideIfNeeded(Context context, Permission permission) {
        if (permission.showGuide == Permission.SHOW_GUIDE_YES) {
            PermissionGuideService.start(context, permission);
        } else if (permission.showGuide == Permission.SHOW_GUIDE_AUTO) {
            if (permission.isGuideAvailable()) {
                PermissionGuideService.start(context, permission);
            }
        }


    }

    public static boolean isDeviceAdminActive(Context context, ComponentName admin) {
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return mDPM.isAdminActive(admin);
    }

    public static boolean isAccessibilityServiceEnabled(Context context, String serviceName) {

        // Returns true when serviceName appears in the setting's text. A null setting means no
        // service is enabled and gives false.
        String enabledAccessibilityServices = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return enabledAccessibilityServices != null && enabledAccessibilityServices.contains(serviceName);
    }

    public static boolean isNotificationListenerEnabled(Context context) {

        if (!SUPPORTS_NOTIFICATION_LISTENER) {
            return false;
        }

        // Matches by package, so any enabled listener service in this app counts.
        Set<String> notificationListeners = NotificationManagerCompat.getEnabledListenerPackages(context);
        if (notificationListeners.contains(context.getPackageName())) {
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasUsageStatsAccess(Context context) {

        if (!SUPPORTS_USAGE_STATS) {
            return false;
        }

        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts, so MODE_DEFAULT and MODE_IGNORED both give false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canWriteSettings(Context context) {

        // Below M the check is skipped and the permission is reported as granted.
        if (!SUPPORTS_WRITE_SETTINGS) {
            return true;
        }

        return Settings.System.canWrite(context);
    }

}
