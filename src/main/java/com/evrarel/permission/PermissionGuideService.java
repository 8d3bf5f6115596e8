/*
 * Shows a guide window, built on GuideWindowService, that names this app and reports whether a
 * Permission is granted. start packs the Permission into an Intent extra and starts the service.
 * createGuideView inflates the layout and fills its title, message and icon from the app's label
 * and icon. buildGuideView then reads the Permission back and sets which rows show and the On/Off
 * state. buildGuideView returns the view stored by createGuideView, so it depends on that call
 * having already run on the same instance.
 */
package com.evrarel.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrarel.guide.GuideWindowService;
import com.evrarel.guide.R;

public class PermissionGuideService extends GuideWindowService {

    private View guideView;
    private Permission permission;

    /**
     * The extra key must match the one read in buildGuideView.
     */
    protected static void start(Context context, Permission permission) {
        Intent intent = new Intent(context, PermissionGuideService.class);
        intent.putExtra("com.evrarel.EXTRA_PERMISSION", permission);
        context.startService(intent);
    }

    @Override
    public int getDisplayDelay() {
        return 5000;
    }

    @Override
    public View createGuideView(LayoutInflater inflater, Intent intent) {
        guideView = inflater.inflate(R.layout.permission_guide_window, null);

        // If the package lookup or any view update fails, the rest of the header keeps the
        // layout's default title, message and icon.
        try {

            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(getPackageName(), 0);
            TextView title = (TextView) guideView.findViewById(android.R.id.title);
            title.setText(info.loadLabel(pm));
            TextView message = (TextView) guideView.findViewById(android.R.id.message);
            message.setText(getString(R.string.permission_guide_message, info.loadLabel(pm)));
            ImageView icon = (ImageView) guideView.findViewById(android.R.id.icon);
            icon.setImageDrawable(info.loadIcon(pm));
        } catch (Exception ignored) {}

        return guideView;
    }

    @Override
    public View buildGuideView(Intent intent) {
        // This is a copy rebuilt from the parcel, so it has no interceptor or explanation. Its
        // type and component are intact for isGranted.
        permission = (Permission) intent.getParcelableExtra("com.evrarel.EXTRA_PERMISSION");

        View iconView = findChildView(android.R.id.icon);
        iconView.setVisibility(permission.showIcon ? View.VISIBLE : View.GONE);

        View summary = findChildView(android.R.id.summary);
        summary.setVisibility(permission.showSummary ? View.VISIBLE : View.GONE);

        // The same granted state drives both the summary text and the switch.
        boolean isValueOn = permission.isGranted(this);
        ((TextView) findChildView(android.R.id.summary)).setText(isValueOn ? R.string.on : R.string.off);

        View checkbox = findChildView(android.R.id.checkbox);
        checkbox.setVisibility(!permission.showCheckbox ? View.GONE : View.VISIBLE);
        if (permission.showCheckbox) {
            SwitchCompat cb = (SwitchCompat) findChildView(android.R.id.checkbox);
            cb.setChecked(isValueOn);
        }

        return guideView;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
