/*
 * Handles the startup-theme broadcast. It reads the required version, package name and app name
 * from the intent, then applies the theme through ThemeManager. If the theme needs a newer build
 * than the one running, it instead forwards those same extras to the main activity.
 */
package com.selsavan.point;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selsavan.point.manager.theme.ThemeManager;
import com.selsavan.point.shortcut.VersionUtil;

public class ThemeInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action, or with no action, are ignored.
        final String STARTUP_THEME_ACTION = "com.evrarel.touchmaster.ACTION_STARTUP_THEME";
        if(STARTUP_THEME_ACTION.equals(intent.getAction())){
            // A missing version extra reads as 0.
            int versionCode = intent.getIntExtra("com.evrarel.touchmaster.EXTRA_POINT_VERSION", 0);
            String pkgName = intent.getStringExtra("com.evrarel.touchmaster.EXTRA_THEME_PKGNAME");
            String appName = intent.getStringExtra("com.evrarel.touchmaster.EXTRA_THEME_APPNAME");
            // A theme built for a newer version opens the main app instead of being applied;
            // MainActivity reads the broadcast's own extras and offers the store.
            if(versionCode > VersionUtil.getCurrentVersionCode()){
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The manifest's activity-alias of com.selsavan.point.MainActivity.
                i.setClassName("com.evrarel.touchmaster", "com.evrarel.touchmaster.MainActivity");
                i.putExtra("com.evrarel.touchmaster.EXTRA_POINT_VERSION", versionCode);
                i.putExtra("com.evrarel.touchmaster.EXTRA_THEME_PKGNAME", pkgName);
                i.putExtra("com.evrarel.touchmaster.EXTRA_THEME_APPNAME", appName);
                // Started from the application context, so it needs a task of its own.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getInstance().startActivity(i);
            } else {
                // The second argument to changeTheme is always null here, and a missing package
                // extra reaches changeTheme as null.
                ThemeManager.getInstance().changeTheme(pkgName, null);
            }
        }
    }
}
