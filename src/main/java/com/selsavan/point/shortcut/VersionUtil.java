/*
 * Reports the running platform's API level, and the version codes of installed apps through the
 * application's package manager.
 */
package com.selsavan.point.shortcut;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selsavan.point.MyApplication;

public class VersionUtil {

    public static int getSdkVersion() {
        int sdkVersion = 0;
        try {
            sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        return sdkVersion;
    }

    /**
     * Returns 0 when the package is not installed, because NameNotFoundException is caught.
     */
    public static int getVersionCode(String packageName) {
        int versionCode = 0;

        try {
            PackageInfo info = MyApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * JELLY_BEAN_MR2 is API 18, so this is true on API 17 and below.
     */
    public static boolean isBelowJellyBeanMR2() {
        return getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Returns the version code of this app's own package.
     */
    public static int getCurrentVersionCode() {
        return getVersionCode(MyApplication.getInstance().getPackageName());
    }
}
