/*
 * Holds an installed app's label, package, version and package-manager info, and loads its icon on
 * demand.
 */
package com.selsavan.point.model;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.selsavan.point.MyApplication;

/**
 * An installed app: label is the name shown, packageName the package that keys it.
 */
public class AppInfo {
    public String label;
    public String packageName;
    public String versionName;
    public int versionCode;
    public ApplicationInfo applicationInfo;
    public ActivityInfo activityInfo;

    public String getPackageName() {
        return packageName;
    }

    /**
     * The launcher activity's icon when known, else the application's.
     */
    public Drawable getIcon() {
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        // When activityInfo is null, applicationInfo must be set, or a NullPointerException
        // follows.
        return activityInfo != null ? activityInfo.loadIcon(pm) : applicationInfo.loadIcon(pm);
    }
}
