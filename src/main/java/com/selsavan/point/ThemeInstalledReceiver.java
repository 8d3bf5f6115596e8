package com.selsavan.point;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selsavan.point.manager.theme.ThemeManager;
import com.selsavan.point.shortcut.VersionUtil;

public class ThemeInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String STARTUP_THEME_ACTION = "com.evrarel.touchmaster.ACTION_STARTUP_THEME";
        if(STARTUP_THEME_ACTION.equals(intent.getAction())){
            int versionCode = intent.getIntExtra("com.evrarel.touchmaster.EXTRA_POINT_VERSION", 0);
            String pkgName = intent.getStringExtra("com.evrarel.touchmaster.EXTRA_THEME_PKGNAME");
            intent.getStringExtra("com.evrarel.touchmaster.EXTRA_THEME_APPNAME");
            // A theme built for a newer version opens the main app instead of being applied
            if(versionCode > VersionUtil.getCurrentVersionCode()){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClassName("com.evrarel.touchmaster", "com.evrarel.touchmaster.MainActivity");
                i.putExtra("fromPkgName", pkgName);
                MyApplication.getInstance().startActivity(i);
            } else {
                ThemeManager.getInstance().changeTheme(pkgName, null);
            }
        }
    }
}
