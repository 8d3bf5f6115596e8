/*
 * Settings screen with three rows: one opens NotificationFilterActivity, one toggles the
 * should_lock_notification flag kept in DataSave, and one opens AdvanceProtectActivity. The flag
 * is read once in initData and written back on every tap. updateLockState keeps the toggle icon,
 * the lock method row's enabled state and its text color in step with the flag.
 */
package com.selsavan.point.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.db.DataSave;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.evrarel.lib_protect.AdvanceProtectActivity;
import com.think.touchmaster.white.R;

public class NotificationSettingActivity extends BaseActivity implements View.OnClickListener {

    private View filterLayout, shouldLockLayout, lockMethodLayout;
    private ImageView toggleIcon;
    private TextView lockMethodText;
    /**
     * Mirrors the stored should_lock_notification value, which counts as true when it was never
     * saved.
     */
    private boolean shouldLock;

    private void initViews() {
        filterLayout = ViewUtils.findView(this, R.id.layout_filter);
        shouldLockLayout = ViewUtils.findView(this, R.id.layout_should_lock);
        lockMethodLayout = ViewUtils.findView(this, R.id.layout_lock_method);
        filterLayout.setOnClickListener(this);
        shouldLockLayout.setOnClickListener(this);
        lockMethodLayout.setOnClickListener(this);

        PressFeedback.applyLayoutEffect(filterLayout);
        PressFeedback.applyLayoutEffect(shouldLockLayout);
        PressFeedback.applyLayoutEffect(lockMethodLayout);

        toggleIcon = ViewUtils.findView(this, R.id.iv_toogle_lock);
        lockMethodText = ViewUtils.findView(this, R.id.tv_lock_method);
    }

    private void initData() {
        shouldLock = DataSave.getDefault().getBoolean("should_lock_notification", true);
        updateLockState();
    }

    private void updateLockState() {
        // Turning locking off disables the lock method row, so its clicks stop reaching onClick,
        // and greys its text.
        if (shouldLock) {
            toggleIcon.setImageResource(R.drawable.ic_main_open);
            lockMethodLayout.setEnabled(true);
            lockMethodText.setTextColor(ContextCompat.getColor(this, R.color.black_dark));
        } else {
            toggleIcon.setImageResource(R.drawable.ic_main_close);
            lockMethodLayout.setEnabled(false);
            lockMethodText.setTextColor(ContextCompat.getColor(this, R.color.color_gray));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.layout_filter:
                startActivity(new Intent(this, NotificationFilterActivity.class));
                break;
            case R.id.layout_should_lock:
                // The flipped value is stored before the views update, so the screen and storage
                // agree after each tap.
                shouldLock = !shouldLock;
                DataSave.getDefault().putBoolean("should_lock_notification", shouldLock);
                updateLockState();
                break;
            case R.id.layout_lock_method:
                Intent intent = new Intent(this, AdvanceProtectActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_setting);

        initViews();
        initData();
        initTitle(R.string.notification_setting);
    }

}
