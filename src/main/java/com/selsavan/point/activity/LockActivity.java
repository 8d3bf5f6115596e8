/*
 * Acts as a short-lived host for an identity check. onCreate starts either a fingerprint prompt or
 * the lock app's password flow, and the results end in finishAndReport, which closes this activity
 * and hands a pass or fail flag to MainDialogLayer. The log texts mean verification passed,
 * verification failed and verification error.
 */
package com.selsavan.point.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.PopupWindow;

import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.shortcut.AppLogger;
import com.evrarel.lib_protect.FingerprintAuthenticator;
import com.evrarel.lib_protect.FingerprintUtils;
import com.evrarel.helper.AppLockHelper;
import com.evrarel.util.LockUtils;
import com.think.touchmaster.white.R;

/**
 * Runs the check chosen by "key_type" and reports the outcome to MainDialogLayer: 1 the
 * fingerprint dialog, 2 the companion lock app's password check (reported from
 * onActivityResult). Other values do nothing.
 */
public class LockActivity extends BaseActivity {

    /**
     * Finishes first, then shows MainDialogLayer and passes it the result: true for passed, false
     * for failed or dismissed.
     */
    private void finishAndReport(boolean flag) {
        finish();
        MainDialogLayer.getInstance().show();
        MainDialogLayer.getInstance().updateLayerView(flag);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Anything LockUtils rejects is reported as a failure; there is no separate path for other
        // request codes.
        if (LockUtils.checkActivityResult(requestCode, resultCode, data)) {
            AppLogger.logInfo("验证通过");
            finishAndReport(true);

        } else {
            AppLogger.logInfo("验证失败");
            finishAndReport(false);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        switch (intent.getIntExtra("key_type", 0)) {
            case 1:
                // Null without a sensor or an enrolled finger: nothing to check with, so it fails.
                if (FingerprintUtils.showFingerprintDialog(this, new FingerprintAuthenticator.AuthenticationListener() {
                    @Override
                    public void onSuccess() {
                        AppLogger.logInfo("验证通过");
                        finishAndReport(true);
                    }

                    @Override
                    public void onFailed() {
                        AppLogger.logInfo("验证失败");
                    }

                    @Override
                    public void onError(int code, CharSequence error) {
                        AppLogger.logInfo("验证错误");
                    }
                }, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        finishAndReport(false);
                    }
                }) == null) {
                    finishAndReport(false);
                }
                break;

            case 2:

                // Makes sure the "str_lock_type" flag is true before asking for the password.
                if (!LockUtils.getBoolean(LockActivity.this, "str_lock_type")){
                    LockUtils.setBoolean(LockActivity.this, "str_lock_type", true);
                }
                AppLogger.logInfo("-------------" + LockUtils.getBoolean(LockActivity.this, "str_lock_type"));
                // A false return is reported as failure at once; otherwise this activity waits for
                // onActivityResult.
                if (!AppLockHelper.verifyPassword(this, null, "key_applock_protect_status")) {
                    finishAndReport(false);
                }
                break;
        }

    }
}
