/*
 * Hosts a runtime permission request for PermissionManager. The intent's key_extra gives a request
 * code, which is passed on at creation and again for each new intent. The screen finishes as soon
 * as the system returns the result and forwards that result to PermissionManager.
 */
package com.selsavan.point.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.selsavan.point.manager.permission.PermissionManager;
import com.think.touchmaster.white.R;

public class PermissionActivity extends Activity {

    private void handleIntent(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }

        // A missing key_extra gives 0, which is passed on unchanged.
        int requestCode = intent.getIntExtra("key_extra", 0);
        PermissionManager.getInstance().requestPermissionByCode(this, requestCode);
    }

    @Override
    public void finish() {
        super.finish();

        // Placing the exit animation here applies it to every way the screen closes, including the
        // null intent case.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // finish runs before the result is forwarded, so the screen is already closing when
        // PermissionManager handles it.
        finish();

        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
