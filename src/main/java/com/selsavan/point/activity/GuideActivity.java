/*
 * Shows the app's icon, its label and a permission guide message built from that label in a
 * dialog-style layout. Tapping anywhere closes it, and closing always hides PermissionGuideLayer
 * and fires its click listener.
 */
package com.selsavan.point.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.layer.PermissionGuideLayer;
import com.think.touchmaster.white.R;

public class GuideActivity extends Activity {

    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
        } else {
            setContentView(R.layout.permission_guide_window);
            try {
                PackageManager pm = getPackageManager();
                // Any failure here, such as the package not being found, is swallowed and leaves
                // the remaining views as the layout sets them.
                ApplicationInfo info = pm.getApplicationInfo(getPackageName(), 0);
                ((TextView) findViewById(android.R.id.title)).setText(info.loadLabel(pm));
                messageView = (TextView) findViewById(android.R.id.message);
                messageView.setText(getString(R.string.permission_guide_message, info.loadLabel(pm)));
                ((ImageView) findViewById(android.R.id.icon)).setImageDrawable(info.loadIcon(pm));
                findViewById(android.R.id.icon).setVisibility(View.VISIBLE);
                findViewById(android.R.id.checkbox).setVisibility(View.GONE);
                // android.R.id.content is the window's content frame, so the whole content area
                // acts as the close button.
                findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.right_out);
        PermissionGuideLayer.getInstance().setVisible(false);
        if (PermissionGuideLayer.getInstance().getClickListener() != null){
            // The listener is called with a null view, so it must not rely on its argument.
            PermissionGuideLayer.getInstance().getClickListener().onClick(null);
        }
    }
}
