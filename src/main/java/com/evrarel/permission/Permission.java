/*
 * Describes one special Android permission (writing system settings, notification access, drawing
 * overlays, usage access, device admin or an accessibility service) and carries its display
 * options. The int type selects the branch in every switch. isGranted asks PermissionHelper or
 * Settings for the current state, openSettings builds and starts the matching system screen, and
 * getTitleResId supplies the label the dialog uses. The constructor derives showIcon, showCheckbox
 * and showSummary from the type, while callers set showGuide, customMessage and extraText
 * directly. Instances reach PermissionGuideService as Parcelable extras, so writeToParcel and
 * CREATOR must keep the same field layout.
 */
package com.evrarel.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.evrarel.guide.R;

public class Permission implements Parcelable {

    /**
     * Type codes held in type. Any other value makes isGranted throw and makes openSettings do
     * nothing.
     */
    public static final int MODIFY_SYSTEM_SETTINGS = 1;
    public static final int NOTIFICATION_ACCESS = 2;
    public static final int DRAW_OVER_OTHER_APPS = 3;
    public static final int USAGE_ACCESS = 4;
    public static final int DEVICE_ADMIN = 5;
    public static final int ACCESSIBILITY = 6;

    /**
     * Values for showGuide, read by PermissionHelper.showGuideIfNeeded: NO never starts the guide
     * window, YES always does, and AUTO starts it only when isGuideAvailable is true.
     */
    public static final int SHOW_GUIDE_NO = -1;
    public static final int SHOW_GUIDE_AUTO = 0;
    public static final int SHOW_GUIDE_YES = 1;

    public int type;
    public boolean showIcon = false;
    public boolean showCheckbox = false;
    public boolean showSummary = false;
    public int showGuide = SHOW_GUIDE_AUTO;
    public String customMessage;
    public String extraText;
    /**
     * Required for DEVICE_ADMIN and ACCESSIBILITY, where isGranted and openSettings read it. It
     * may be null for the other types.
     */
    private ComponentName component;
    /**
     * Neither interceptor nor explanation is written to the parcel, so a copy rebuilt by CREATOR
     * has neither.
     */
    private IntentInterceptor interceptor;
    private String explanation;

    /**
     * Used only by CREATOR, which fills each parcelled field itself.
     */
    private Permission() {}

    public Permission(int type, @Nullable ComponentName component) {
        this.type = type;
        this.component = component;
        switch (type) {
            case DEVICE_ADMIN:
            case ACCESSIBILITY:
                // Fails at construction rather than later in isGranted or openSettings, both of
                // which read component for these two types.
                if (component == null) {
                    throw new IllegalArgumentException("ComponentName can not be null for this permission");
                }
                break;
        }

        // The display flags follow the type; for example, NOTIFICATION_ACCESS gives icon true,
        // checkbox true and summary false. Callers may still overwrite these public fields
        // afterwards.
        showIcon = shouldShowIcon();
        showCheckbox = shouldShowCheckbox();
        showSummary = shouldShowSummary();
    }

    /**
     * True for the types whose settings screen gets the guide window under SHOW_GUIDE_AUTO:
     * notification, usage and accessibility access.
     */
    protected boolean isGuideAvailable() {
        boolean result = false;
        switch (type) {
            case NOTIFICATION_ACCESS:
            case USAGE_ACCESS:
            case ACCESSIBILITY:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Checks the live system state on every call, with nothing cached. An unknown type code throws
     * IllegalArgumentException instead of returning false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isGranted(Context context) {
        boolean granted = false;
        switch (type) {
            case MODIFY_SYSTEM_SETTINGS:
                granted = PermissionHelper.canWriteSettings(context);
                break;
            case NOTIFICATION_ACCESS:
                granted = PermissionHelper.isNotificationListenerEnabled(context);
                break;
            case DRAW_OVER_OTHER_APPS:
                granted = Settings.canDrawOverlays(context);
                break;
            case USAGE_ACCESS:
                granted = PermissionHelper.hasUsageStatsAccess(context);
                break;
            case DEVICE_ADMIN:
                granted = PermissionHelper.isDeviceAdminActive(context, component);
                break;
            case ACCESSIBILITY:
                // Matches by class name only, through a text search of the enabled-services
                // setting.
                granted = PermissionHelper.isAccessibilityServiceEnabled(context, component.getClassName());
                break;
            default:
                throw new IllegalArgumentException("permission invalid, please check.");

        }

        return granted;
    }

    /**
     * Builds the system screen for the type and starts it. Exceptions from startActivity are
     * swallowed, so the caller gets no signal when nothing opened. Unknown types return without
     * doing anything.
     */
    public void openSettings(Context context) {

        Intent intent = null;
        switch (type) {
            case MODIFY_SYSTEM_SETTINGS:
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
                break;
            case NOTIFICATION_ACCESS:
                intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                break;
            case DRAW_OVER_OTHER_APPS:
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", context.getPackageName(), null));
                break;
            case USAGE_ACCESS:
                intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                break;
            case DEVICE_ADMIN:
                intent = PermissionHelper.createDeviceAdminIntent(context, explanation, component);
                break;
            case ACCESSIBILITY:
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                break;
            default:
                return;
        }

        try {
            // An interceptor may handle the intent itself instead of starting it.
            if (interceptor == null || !interceptor.intercept(intent)) {
                // Starting an activity from a non-Activity context, such as a service or the
                // application context, needs FLAG_ACTIVITY_NEW_TASK. setFlags replaces any flags
                // already on the intent.
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    protected boolean shouldShowIcon() {
        boolean result = false;
        switch (type) {
            case NOTIFICATION_ACCESS:
            case USAGE_ACCESS:
                result = true;
                break;
        }

        return result;
    }

    protected boolean shouldShowCheckbox() {
        boolean result = false;
        switch (type) {
            case NOTIFICATION_ACCESS:
                result = true;
                break;
        }

        return result;
    }

    /**
     * The summary, which is the On/Off line in the guide, shows for every type except notification
     * access and overlay drawing.
     */
    protected boolean shouldShowSummary() {
        boolean result = true;
        switch (type) {
            case NOTIFICATION_ACCESS:
            case DRAW_OVER_OTHER_APPS:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the string resource that names the permission. An unknown type falls back to the
     * accessibility title; for example, type 0 gives permission_accessibility.
     */
    public int getTitleResId() {
        int result = R.string.permission_accessibility;
        switch (type) {
            case MODIFY_SYSTEM_SETTINGS:
                result = R.string.permission_system_settings;
                break;
            case NOTIFICATION_ACCESS:
                result = R.string.permission_notification;
                break;
            case DRAW_OVER_OTHER_APPS:
                result = R.string.permission_draw_over_other_apps;
                break;
            case USAGE_ACCESS:
                result = R.string.permission_usage_access;
                break;
            case DEVICE_ADMIN:
                result = R.string.permission_device_admin;
                break;
            case ACCESSIBILITY:
                result = R.string.permission_accessibility;
                break;
        }

        return result;
    }

    /**
     * The field order here must match readFromParcel exactly. Booleans are written as the ints 1
     * or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(showGuide);
        dest.writeInt(showIcon ? 1 : 0);
        dest.writeInt(showCheckbox ? 1 : 0);
        dest.writeInt(showSummary ? 1 : 0);
        dest.writeString(customMessage);
        dest.writeString(extraText);
        dest.writeParcelable(component, 0);
    }

    public static final Creator<Permission> CREATOR = new Creator<Permission>() {
        public Permission createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        private Permission readFromParcel(Parcel in) {
            Permission permission = new Permission();
            permission.type = in.readInt();
            permission.showGuide = in.readInt();
            permission.showIcon = in.readInt() == 1;
            permission.showCheckbox = in.readInt() == 1;
            permission.showSummary = in.readInt() == 1;
            permission.customMessage = in.readString();
            permission.extraText = in.readString();
            // Uses ComponentName's class loader so the nested Parcelable can be recreated.
            permission.component = in.readParcelable(ComponentName.class.getClassLoader());
            return permission;
        }

        public Permission[] newArray(int size) {
            return newPermissionArray(size);
        }

        private Permission[] newPermissionArray(int size) {
            return new Permission[size];
        }
    };

    /**
     * Lets a caller take over the settings intent: if intercept returns true, openSettings does
     * not start the intent.
     */
    public interface IntentInterceptor {

        boolean intercept(Intent intent);

    }

}
