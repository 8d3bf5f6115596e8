/*
 * Wraps an AppInfo as a grid cell and takes its icon and label from the app.
 */
package com.selsavan.point.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app in a quick grid. title is its package, the key QuickAppView and
 * FilteredAppLayer match on; the label is what is shown.
 */
public class AppItemData extends ItemData {
    public AppInfo appInfo;
    public String packageName;

    public AppItemData(AppInfo appInfo) {
        this.appInfo = appInfo;
        this.packageName = appInfo.getPackageName();
        // The package doubles as the title, so two cells for the same app match on the same key.
        this.title = packageName;
    }

    @Override
    public Drawable getIcon() {
        return appInfo.getIcon();
    }

    @Override
    public String getLabel() {
        return appInfo.label;
    }
}
