/*
 * Builds one newline-separated list of every installed package name, read fresh on each call, so
 * that a caller can search it as text.
 */
package com.selsavan.point.manager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selsavan.point.MyApplication;

import java.util.List;

/**
 * The packages installed on the device, as one text a caller can search a package name in.
 */
public class InstalledPackageManager {

    private static InstalledPackageManager instance;

    private InstalledPackageManager() {
    }

    public static InstalledPackageManager getInstance() {
        if (instance == null) {
            instance = new InstalledPackageManager();
        }
        return instance;
    }

    /**
     * Every installed package name, one per line; empty when the package manager fails.
     */
    public String getInstalledPackageNames() {
        StringBuilder names = new StringBuilder();
        try {
            PackageManager pm = MyApplication.getInstance().getPackageManager();
            // Flag 0 asks for no extra package details; only the names are used.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo info : packages) {
                // Each name is followed by a newline, including the last; for example, two
                // packages give "a\nb\n".
                names.append(info.packageName).append('\n');
            }
        } catch (Exception e) {
            // On a failure, whatever was appended before it is still returned, which is nothing if
            // the package manager itself failed.
            e.printStackTrace();
        }
        return names.toString();
    }
}
