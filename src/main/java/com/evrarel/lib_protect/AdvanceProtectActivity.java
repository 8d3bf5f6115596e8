/*
 * Screen that hosts the protection-type picker. On creation it sets "key_applock_protect_status"
 * to true through AppLockHelper, shows AdvanceProtectFragment, and uses the activity's manifest
 * label as the toolbar title.
 */
package com.evrarel.lib_protect;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.evrarel.frame.BaseActivity;
import com.evrarel.helper.AppLockHelper;

public class AdvanceProtectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLockHelper.putBoolean(this, "key_applock_protect_status", true);

        replaceFragment(new AdvanceProtectFragment());

        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
            int labelId = activityInfo.labelRes;
            // labelRes is 0 when the manifest gives the activity no label, so
            // R.string.lib_protect_type is used as the title instead.
            labelId = (labelId == 0 ? R.string.lib_protect_type : labelId);
            setToolbarTitle(labelId);
        }
        catch (Exception ignored) {
        }
    }
}
