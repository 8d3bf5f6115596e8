/*
 * Lists the setup steps that apply to the current phone's system, protected apps and auto-start,
 * and opens the matching system settings screen through SettingsNavigator when one is tapped.
 * Which entries appear is decided once in onCreate by updateVisibility, using DeviceChecks.
 */
package com.selsavan.point.activity;

import android.os.Bundle;
import android.view.View;

import com.cyvitec.checker.base.device.DeviceChecks;
import com.selsavan.point.MyApplication;
import com.selsavan.point.manager.SettingsNavigator;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.think.touchmaster.white.R;

public class InitSettingActivity extends BaseActivity implements View.OnClickListener {

    private View protectAppView;
    private View bootAppView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_setting);
        bindViews();
        updateVisibility();

        initTitle(R.string.init_setting);
    }


    private void bindViews() {

        protectAppView = ViewUtils.findView(this, R.id.layout_protect_app);
        protectAppView.setOnClickListener(this);
        PressFeedback.setPressEffect(protectAppView);

        bootAppView = ViewUtils.findView(this, R.id.layout_boot_app);
        bootAppView.setOnClickListener(this);
        PressFeedback.setPressEffect(bootAppView);
    }

    /**
     * Both entries start hidden, and each matching check overrides the ones before it, so the
     * order matters. A device matching the Flyme check ends with only the auto-start entry unless
     * the later Oppo check also matches. A device matching no check shows neither entry.
     */
    private void updateVisibility() {
        protectAppView.setVisibility(View.GONE);
        bootAppView.setVisibility(View.GONE);

        if (DeviceChecks.isVivo()) {
            protectAppView.setVisibility(View.VISIBLE);
            bootAppView.setVisibility(View.VISIBLE);
        }

        if (DeviceChecks.isEmuiDevice()) {
            protectAppView.setVisibility(View.VISIBLE);
            bootAppView.setVisibility(View.VISIBLE);
        }

        if (DeviceChecks.isSamsung()) {
            protectAppView.setVisibility(View.VISIBLE);
            bootAppView.setVisibility(View.VISIBLE);
        }

        if (DeviceChecks.isFlymeDevice()){
            protectAppView.setVisibility(View.GONE);
            bootAppView.setVisibility(View.VISIBLE);
        }

        if (DeviceChecks.isOppoRom()){
            protectAppView.setVisibility(View.VISIBLE);
            bootAppView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.layout_protect_app:
                // Opens 400 ms after the tap, posted on the application-wide handler, with this
                // activity as the context.
                MyApplication.getInstance().handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SettingsNavigator.openProtectedAppSettings(InitSettingActivity.this);
                    }
                }, 400);
                break;

            case R.id.layout_boot_app:
                MyApplication.getInstance().handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SettingsNavigator.openAutoStartSettings(InitSettingActivity.this);
                    }
                }, 400);
                break;

            default:
                break;
        }
    }
}
