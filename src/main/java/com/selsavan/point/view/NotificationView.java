package com.selsavan.point.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrarel.lib_protect.FingerprintUtils;
import com.selsavan.point.activity.LockActivity;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.manager.permission.AccessibilityChecker;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.VersionUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.util.AppConfig;
import com.selsavan.point.util.AppUtils;
import com.think.touchmaster.white.R;

/**
 * Dialog page that lists stored notifications. While the accessibility service is off, a
 * permission tip replaces the list.
 */
public class NotificationView extends BaseView {

    private NotificationListController notificationList;
    private ListView listView;
    private LinearLayout tipLayout;
    private TextView tipText;
    private TextView confirmButton;
    private ImageView encryptSwitch;
    private boolean visible;
    /**
     * Set by the panel once LockActivity let the user in; cleared when the page is left.
     */
    private boolean unlocked;
    /**
     * Reloads the list when "update_all_notifications" is sent (the dots switched on, notification
     * access granted). Made in initViews, which runs before field initializers.
     */
    private BroadcastReceiver updateReceiver;


    public NotificationView(Context context) {
        super(context);
    }

    /**
     * Exactly one of the list and the tip is shown at any time. This is re-checked whenever the
     * page becomes visible, because the service can be switched on or off while the page is
     * hidden.
     */
    private void updateVisibility() {
        if (AccessibilityChecker.isServiceEnabled(context)) {
            listView.setVisibility(View.VISIBLE);
            tipLayout.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            tipLayout.setVisibility(View.VISIBLE);
        }
    }

    private void refreshNotifications() {
        notificationList.refresh(true, true);
    }

    /**
     * With notifications locked ("should_lock_notification") and a lock method chosen, the page
     * may show only once the user passed LockActivity: the panel hides and LockActivity runs the
     * chosen method, then reports through MainDialogLayer.updateLayerView. Returns whether the
     * page may show now.
     */
    private boolean checkLock() {
        if (unlocked || !DataSave.getDefault().getBoolean("should_lock_notification", true)) {
            return true;
        }
        int type = FingerprintUtils.getProtectType(context);
        if (type == FingerprintUtils.Fingerprint_Protect_None) {
            return true;
        }
        // Nothing of the page shows until the user is let in.
        listView.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);
        MainDialogLayer.getInstance().hide();
        Intent intent = new Intent(context, LockActivity.class);
        intent.putExtra("key_type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return false;
    }

    /**
     * The panel calls this with true when LockActivity reported success, before it shows this
     * page again.
     */
    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    /**
     * Reads the stored flag first, so the flip is based on the saved value rather than on
     * AppConfig's current value. It then saves the result, vibrates for 200 ms, redraws the
     * cached list without reloading it and shows the new state on the page's switch.
     */
    public void toggleMessageEncryption() {
        AppConfig.isMessageEncrypted = DataSave.create(DataSave.save_type.save_to_app).getBool(
                "msg_encrypt");
        AppConfig.isMessageEncrypted = !AppConfig.isMessageEncrypted;
        DataSave.create(DataSave.save_type.save_to_app).putBoolean("msg_encrypt",
                AppConfig.isMessageEncrypted);
        AppUtils.vibrate(200L);
        notificationList.refresh(false, false);
        showEncryption();
    }

    private void showEncryption() {
        encryptSwitch.setImageResource(AppConfig.isMessageEncrypted ? R.drawable.ic_main_open : R.drawable.ic_main_close);
    }

    @Override
    protected void initViews(View view) {
        // The encryption mode is kept across restarts.
        AppConfig.isMessageEncrypted = DataSave.create(DataSave.save_type.save_to_app).getBool("msg_encrypt");
        listView = ViewUtils.findView(view, R.id.lv_notification);
        notificationList = new NotificationListController(listView);
        tipLayout = ViewUtils.findView(view, R.id.ll_tip_open_permission);
        tipText = ViewUtils.findView(view, R.id.tv_tip_open_permission);
        confirmButton = ViewUtils.findView(view, R.id.btn_confirm);
        encryptSwitch = ViewUtils.findView(view, R.id.iv_msg_encrypt);
        showEncryption();
        ViewUtils.findView(view, R.id.layout_msg_encrypt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMessageEncryption();
            }
        });


        // Below JB MR2 the tip names the accessibility permission, otherwise the notification
        // permission. onLocaleChanged sets the same text again.
        if (VersionUtil.isBelowJellyBeanMR2()) {
            tipText.setText(context.getString(
                    R.string.grant_permission,
                    context.getString(R.string.permission_accessibility)));
        } else {
            tipText.setText(context.getString(
                    R.string.grant_permission,
                    context.getString(R.string.permission_notification)));
        }


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the dialog layer first, then asks for the accessibility service.
                MainDialogLayer.getInstance().hide();
                AccessibilityChecker.ensureServiceEnabled(context);
            }
        });

        updateVisibility();

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshNotifications();
            }
        };
        context.getApplicationContext().registerReceiver(updateReceiver,
                new IntentFilter("update_all_notifications"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_message;
    }


    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        // Only a real change of state is acted on, and the list/tip check runs only when the page
        // turns visible.
        if (isVisible != this.visible) {
            this.visible = isVisible;
            if (isVisible) {
                if (checkLock()) {
                    updateVisibility();
                }
            } else {
                unlocked = false;
            }
        }
    }

    @Override
    public void onShow() {
        // Reloads from the store and scrolls back to the first item.
        refreshNotifications();
    }

    @Override
    public void onThemeChanged() {
        ThemeUtil.setTextColorSkin(tipText, R.color.color_tv_msg_title);
        // refresh(false, false) redraws the last loaded list without reading the store.
        notificationList.refresh(false, false);

        if (notificationList.getListView() instanceof ExpandableListView) {
            ((ExpandableListView) notificationList.getListView()).setChildDivider(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    @Override
    public void onLocaleChanged() {
        notificationList.refresh(false, false);
        if (VersionUtil.isBelowJellyBeanMR2()) {
            tipText.setText(context.getString(R.string.grant_permission,
                    context.getString(R.string.permission_accessibility)));
        } else {
            tipText.setText(context.getString(R.string.grant_permission,
                    context.getString(R.string.permission_notification)));
        }
        confirmButton.setText(R.string.permission);
    }
}
