/*
 * Main settings screen that switches the floating notification dots and the hide-in-full-screen
 * option, both stored as DataSave flags, and opens the theme, notification filter, QR code and
 * initial-setting screens. onCreate wires the rows and applies any theme package passed in the
 * launching intent. It also starts the application's services, schedules the overlay-permission
 * and notification-access prompts on the shared MyApplication handler, and registers a receiver
 * for two internal actions. onResume re-reads the stored flags and permission state after short
 * delays, so the icons match changes made in system settings. One-shot DataSave flags and the
 * dialogShowing field limit how often permission dialogs appear.
 */
package com.selsavan.point;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.selsavan.point.activity.AboutUsActivity;
import com.selsavan.point.activity.BaseActivity;
import com.selsavan.point.activity.InitSettingActivity;
import com.selsavan.point.activity.NotificationSettingActivity;
import com.selsavan.point.activity.QRcodeTextActivity;
import com.selsavan.point.activity.ThemeListActivity;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.manager.InstalledPackageManager;
import com.selsavan.point.manager.RomSettingManager;
import com.selsavan.point.manager.permission.AccessibilityChecker;
import com.selsavan.point.manager.permission.PermissionManager;
import com.selsavan.point.manager.theme.ThemeManager;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ProcessUtils;
import com.selsavan.point.shortcut.ReflectUtil;
import com.selsavan.point.shortcut.ShareUtil;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.VersionUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.evrarel.frame.utils.AppHelper;
import com.evrarel.widget.DialogBuilder;
import com.cyvitec.checker.base.RomDetector;
import com.think.touchmaster.white.R;

import java.util.Arrays;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set while the overlay-permission dialog is open and cleared by either of its buttons, so a
     * second dialog cannot stack on top of it.
     */
    private boolean dialogShowing;
    private ImageView dotsToggle;
    private ImageView hideFullScreenToggle;

    /**
     * Registered in onCreate and unregistered in onDestroy. "update_hide_full" only re-syncs the
     * full-screen icon from storage without toggling it. "finish_self" closes this screen and then
     * calls ProcessUtils.killBackgroundApps.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("update_hide_full".equals(intent.getAction())) {
                updateHideFullScreen(false);
            }

            if("finish_self".equals(intent.getAction())) {
                finish();
                ProcessUtils.killBackgroundApps();
            }
        }
    };

    /**
     * Reads "setting_dots_open" (default true), flips and stores it when needUpdate is set, then
     * sets the icon and SmallDotLayer visibility to match. Only an off-to-on switch broadcasts
     * "update_all_notifications", which NotificationMonitor answers with a reload; turning the
     * dots off sends nothing. Example: stored false with needUpdate true gives open true, icon
     * ic_main_open, a visible layer and the broadcast.
     */
    private void toggleDots(ImageView ivToggle, boolean needUpdate) {
        String key = "setting_dots_open";
        boolean open = DataSave.getDefault().getBoolean(key, true);
        if(needUpdate) {
            open = !open;
            DataSave.getDefault().putBoolean(key, open);
        }

        if (open) {
            ivToggle.setImageResource(R.drawable.ic_main_open);
            SmallDotLayer.getInstance().setFloatVisible(true);
            if(needUpdate) {
                sendBroadcast(new Intent("update_all_notifications"));
            }
        } else {
            ivToggle.setImageResource(R.drawable.ic_main_close);
            SmallDotLayer.getInstance().setFloatVisible(false);
        }
    }

    private void initViews() {
        dotsToggle = ViewUtils.findView(this, R.id.iv_toogle_dots);
        // With needUpdate false this only mirrors the stored flag, so building the screen never
        // changes the setting.
        toggleDots(dotsToggle, false);

        View toggleLayout = ViewUtils.findView(this, R.id.layout_toogle_dots);
        PressFeedback.applyTouchEffect(toggleLayout);
        toggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the legacy overlay permission is still needed, a tap forces the permission
                // dialog instead of toggling, and the stored flag stays as it was.
                if(FloatWindowUtils.needsLegacyPermission()) {
                    ensureFloatPermission(true);
                } else {
                    toggleDots(dotsToggle, true);
                }
            }
        });

        hideFullScreenToggle = ViewUtils.findView(this, R.id.iv_toogle_hide_full_screen);
        toggleLayout = ViewUtils.findView(this, R.id.layout_toogle_hide_full_screen);
        PressFeedback.applyTouchEffect(toggleLayout);
        toggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateHideFullScreen(true);
            }
        });

        toggleLayout = ViewUtils.findView(this, R.id.layout_change_theme);
        PressFeedback.applyTouchEffect(toggleLayout);
        toggleLayout.setOnClickListener(this);

        // The notification filter row and its divider are hidden below Jelly Bean MR2, the same
        // cutoff that keeps MyApplication from starting the notification listener.
        boolean init_filter_notification_show = !VersionUtil.isBelowJellyBeanMR2();
        toggleLayout = ViewUtils.findView(this, R.id.layout_filter_notification);
        if(init_filter_notification_show) {
            PressFeedback.applyTouchEffect(toggleLayout);
            toggleLayout.setOnClickListener(this);
        } else {
            ViewUtils.findView(this, R.id.divider_line_filter_notification).setVisibility(View.GONE);
            toggleLayout.setVisibility(View.GONE);
        }

        toggleLayout = ViewUtils.findView(this, R.id.layout_qr_code);
        PressFeedback.applyTouchEffect(toggleLayout);
        toggleLayout.setOnClickListener(this);

        toggleLayout = ViewUtils.findView(this, R.id.layout_init_setting);
        PressFeedback.applyTouchEffect(toggleLayout);
        toggleLayout.setOnClickListener(this);
        View vDivider = ViewUtils.findView(this, R.id.divider_line_init_setting);
        // The init-setting row and its divider appear only when RomSettingManager reports setup
        // steps for this device.
        if (RomSettingManager.hasInitSetting(this)) {
            toggleLayout.setVisibility(View.VISIBLE);
            vDivider.setVisibility(View.VISIBLE);
        } else {
            toggleLayout.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initViews must come first, because the delayed checks and the receiver registered below
        // use the toggle fields it fills.
        initViews();
        initBaseViews();
        handleThemeIntent();
        disableThemeLauncher();
        startServices();
        // Both checks post to MyApplication's handler 200 ms ahead, so they run after onCreate and
        // onResume have returned.
        checkFloatPermission();
        checkAppKilled();
        // Registered last, so an "update_hide_full" broadcast cannot arrive before
        // hideFullScreenToggle is assigned.
        toggleActionReceiver(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_main2 is inflated when ShareUtil.hasGooglePlusNoFacebook() returns true, otherwise
        // menu_main.
        if (ShareUtil.hasGooglePlusNoFacebook()) {
            getMenuInflater().inflate(R.menu.menu_main2, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toggleActionReceiver(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item runs its action and then still reaches the superclass call, so the
        // returned value always comes from the superclass.
        switch (item.getItemId()) {
            case R.id.action_share:
                ShareUtil.shareApp();
                break;

            case R.id.action_like:
                ShareUtil.rateApp();
                break;

            case R.id.action_about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;

            case R.id.action_facebook:
                ShareUtil.openFacebook();
                break;

            case R.id.action_help:
                String url = "https://help.example/guide";
                AppHelper.openUrl(this, url);
                break;

            case R.id.action_google_plus:
                ShareUtil.openGooglePlus();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Calls setOptionalIconsVisible(true) through reflection so item icons show in the
        // overflow menu. The exact class comparison skips any other Menu implementation,
        // subclasses of MenuBuilder included.
        if (menu != null && menu.getClass() == MenuBuilder.class) {
            ReflectUtil.invokeMethod(menu, "setOptionalIconsVisible", new Class[]{Boolean.TYPE}, new Object[]{Boolean.valueOf(true)});
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every step re-reads state that may have changed while another screen was in front. The
        // icon refresh and the update dialog run 500 ms later, and the overlay refresh runs 100 ms
        // later.
        updateDotsIcon();
        updateHideFullScreen(false);
        refreshOverlay();
        showUpdateDialog();
    }

    private void refreshOverlay() {
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FloatWindowUtils.refreshPermissionState();
            }
        }, 100);
    }

    /**
     * Shows the dots as closed whenever the legacy overlay permission is still needed, even if the
     * stored flag is on, without changing the flag. It runs 500 ms after being posted, on the main
     * handler.
     */
    private void updateDotsIcon() {
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean dotsOpen = DataSave.getDefault().getBoolean("setting_dots_open", true);
                if(dotsOpen) {
                    if(FloatWindowUtils.needsLegacyPermission()) {
                        dotsToggle.setImageResource(R.drawable.ic_main_close);
                    } else {
                        dotsToggle.setImageResource(R.drawable.ic_main_open);
                    }
                } else {
                    dotsToggle.setImageResource(R.drawable.ic_main_close);
                }
            }
        }, 500);
    }

    /**
     * With needUpdate, a tap either flips "setting_hide_full_screen" and shows the new value, or,
     * when overlay permission is missing, stores true and forces the permission dialog without
     * touching the icon. Without needUpdate it only syncs: missing permission first resets the
     * flag to false, and then the icon follows the flag. Example: the flag is true but permission
     * was revoked, so the next onResume stores false and shows ic_main_close.
     */
    private void updateHideFullScreen(boolean needUpdate) {
        if(needUpdate) {
            if(!FloatWindowUtils.hasFloatPermission()) {
                DataSave.getDefault().putBoolean("setting_hide_full_screen", true);
                ensureFloatPermission(true);
            } else {
                if(DataSave.getDefault().getBoolean("setting_hide_full_screen", false)) {
                    hideFullScreenToggle.setImageResource(R.drawable.ic_main_close);
                    DataSave.getDefault().putBoolean("setting_hide_full_screen", false);
                } else {
                    hideFullScreenToggle.setImageResource(R.drawable.ic_main_open);
                    DataSave.getDefault().putBoolean("setting_hide_full_screen", true);
                }
            }
            return;
        }

        if(!FloatWindowUtils.hasFloatPermission()) {
            DataSave.getDefault().putBoolean("setting_hide_full_screen", false);
        }
        if(DataSave.getDefault().getBoolean("setting_hide_full_screen", false)) {
            hideFullScreenToggle.setImageResource(R.drawable.ic_main_open);
        } else {
            hideFullScreenToggle.setImageResource(R.drawable.ic_main_close);
        }
    }

    /**
     * Stores the current overlay permission under "last_has_float_permission" at once. 200 ms
     * later it shows the non-forced dialog if the legacy permission is still needed, and that
     * dialog is subject to the one-shot flag in showFloatPermissionDialog.
     */
    private void checkFloatPermission() {
        final boolean has = FloatWindowUtils.hasFloatPermission();
        DataSave.getDefault().putBoolean("last_has_float_permission", has);

        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FloatWindowUtils.needsLegacyPermission()) {
                    ensureFloatPermission(false);
                }
            }
        }, 200);
    }

    /**
     * When "app_last_is_kill" is set, the notification-access tip is offered if the stored
     * "key_version_code" is 0 or less or equals the installed version code, and a failed package
     * lookup also counts. Example: stored 0 and installed 12 gives show true, while stored 11 and
     * installed 12 gives false. This runs before showUpdateDialog stores the new code, because
     * that happens 500 ms after onResume.
     */
    private void checkAppKilled() {
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean show = false;
                boolean last_is_kill = DataSave.getDefault().getBoolean("app_last_is_kill", false);
                if (last_is_kill) {
                    try {
                        PackageInfo pkg = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
                        int curr_version_code = pkg.versionCode;
                        int last_version_code = DataSave.getDefault().getIntOrDefault("key_version_code");
                        if(last_version_code<=0 || last_version_code==curr_version_code) {
                            show = true;
                        }
                    } catch (Exception e) {
                        show = true;
                        e.printStackTrace();
                    }
                    if (show) {
                        showNotificationPermissionTip();
                    }
                }
            }
        }, 200);
    }

    /**
     * Before Android M on a ROM that RomDetector does not recognise, the dialog leads to
     * RomSettingManager's float setting. Otherwise a missing canDrawOverlays grant leads to the
     * overlay permission request. With permission present, the top layer is shown and true is
     * returned; the callers here ignore the result.
     */
    private boolean ensureFloatPermission(boolean needForce) {
        boolean result = false;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M && !RomDetector.isRomDetected(this)) {
            showFloatPermissionDialog(false, needForce);
        } else if(!PermissionManager.canDrawOverlays(MyApplication.getInstance())) {
            showFloatPermissionDialog(true, needForce);
        } else {
            TopLayerService.getInstance().showTopLayer();
            result = true;
        }
        return result;
    }

    /**
     * Non-forced calls consume the one-shot "should_open_float_permission" flag, so an automatic
     * prompt appears only once, while forced calls from taps skip the flag. The flag is cleared
     * before the dialogShowing check, so a non-forced call blocked by an open dialog still uses up
     * the one-shot.
     */
    private void showFloatPermissionDialog(final boolean isM, boolean needForce) {
        if(!needForce) {
            boolean flag = DataSave.getDefault().getBoolean("should_open_float_permission", true);
            if (!flag) {
                return;
            }
            DataSave.getDefault().putBoolean("should_open_float_permission", false);
        }
        if(dialogShowing) {
            return;
        }

        dialogShowing = true;
        DialogBuilder builder = new DialogBuilder(this);
        builder.setMessage(getString(R.string.grant_permission, getString(R.string.tip_float_permission)));
        // Not cancelable, so only the two buttons close it, and each of them clears dialogShowing.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.grant, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogShowing = false;
                if (isM) {
                    PermissionManager.getInstance().requestOverlayPermission(MainActivity.this);
                } else {
                    RomSettingManager.openFloatPermissionSetting(MainActivity.this);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogShowing = false;
            }
        });
        builder.show();
    }

    /**
     * The checks run on a ThreadManager worker, and the dialog is posted to the main-thread
     * handler 500 ms later. It is skipped below Jelly Bean MR2, when notification access is
     * already enabled, or while overlay permission is still needed. The
     * "should_open_notification_permission" flag then allows a single showing.
     */
    private void showNotificationPermissionTip() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if(VersionUtil.isBelowJellyBeanMR2()) {
                    return;
                }
                boolean is_enabled = AccessibilityChecker.isListenerEnabled(MainActivity.this);
                if(is_enabled) {
                    return;
                }

                boolean need_float_permission = FloatWindowUtils.needsLegacyPermission();
                if(need_float_permission) {
                    return;
                }

                String key = "should_open_notification_permission";
                boolean flag = DataSave.getDefault().getBoolean(key, true);
                if (flag) {
                    DataSave.getDefault().putBoolean(key, false);
                    MyApplication.getInstance().handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int resId = R.string.tip_notification_access;
                            DialogBuilder builder = new DialogBuilder(MainActivity.this);
                            builder.setMessage(getString(R.string.str_avoid_be_killed, getString(resId)));
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.grant, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AccessibilityChecker.ensureServiceEnabled(MyApplication.getInstance());
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.show();
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Registering twice or unregistering a receiver that is not registered throws, and the catch
     * only prints it, so onDestroy cannot crash here.
     */
    private void toggleActionReceiver(boolean register) {
        try {
            if(register) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("update_hide_full");
                filter.addAction("finish_self");
                // Only senders holding the app's own signature permission reach it, not other apps.
                registerReceiver(actionReceiver, filter, "com.evrarel.touchmaster.permission.PRIVATE_BROADCAST", null);
            } else {
                unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startServices() {
        MyApplication.getInstance().startServices();
    }

    /**
     * Shown when the stored "key_version_code" is below the installed version code and the legacy
     * overlay permission is not needed. The new code is stored right away, before the inner 500 ms
     * dialog post runs, so the dialog appears once per upgrade. Example: stored 11 and installed
     * 12 shows it and stores 12, and the next resume compares 12 with 12 and skips.
     */
    private void showUpdateDialog() {
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = MainActivity.this;
                    PackageInfo pkg = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    int version_code = pkg.versionCode;
                    int last_version_code = DataSave.getDefault().getIntOrDefault("key_version_code");
                    if(last_version_code<version_code && !FloatWindowUtils.needsLegacyPermission()) {
                        MyApplication.getInstance().handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DialogBuilder builder = new DialogBuilder(activity);
                                builder.setTitle(R.string.domo_update_title).setMessage(R.string.app_introduce);
                                builder.setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
                            }
                        }, 500);
                        DataSave.getDefault().putInt("key_version_code", version_code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    private void disableThemeLauncher() {
        ThemeManager.getInstance().disableThemeLauncher();
    }

    /**
     * The theme is applied only when the package extra appears in the newline-separated list from
     * InstalledPackageManager. If the version extra (default 0) is greater than the current
     * version code, a dialog offers this app's store page instead. Example: list "a\nb", package
     * "b", required 5 and current 7 switches the theme to b.
     */
    private void handleThemeIntent() {
        Intent intent = getIntent();
        if(intent!=null) {
            int point_version = intent.getIntExtra("com.evrarel.touchmaster.EXTRA_POINT_VERSION", 0);
            String pkg_name = intent.getStringExtra("com.evrarel.touchmaster.EXTRA_THEME_PKGNAME");
            intent.getStringExtra("com.evrarel.touchmaster.EXTRA_THEME_APPNAME");
            String domo_names = InstalledPackageManager.getInstance().getInstalledPackageNames();
            boolean installed = !TextUtils.isEmpty(pkg_name) && !TextUtils.isEmpty(domo_names) && Arrays.asList(domo_names.split("\n")).contains(pkg_name);
            if(installed) {
                if(point_version>VersionUtil.getCurrentVersionCode()) {
                    DialogBuilder builder = new DialogBuilder(this);
                    builder.setMessage(R.string.tip_themes_need_update_main).setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThemeManager.getInstance().openStore(MainActivity.this, getPackageName());
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    ThemeManager.getInstance().changeTheme(pkg_name, null);
                }
            }
        }
    }

    /**
     * Row navigation runs 500 ms after the tap on the main handler, which is why v is captured as
     * final for the delayed switch.
     */
    @Override
    public void onClick(final View v) {
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (v.getId()) {
                    case R.id.layout_change_theme:
                        startActivity(new Intent(MainActivity.this, ThemeListActivity.class));
                        break;

                    case R.id.layout_filter_notification:
                        startActivity(new Intent(MainActivity.this, NotificationSettingActivity.class));
                        break;

                    case R.id.layout_qr_code:
                        startActivity(new Intent(MainActivity.this, QRcodeTextActivity.class));
                        break;

                    case R.id.layout_init_setting:
                        startActivity(new Intent(MainActivity.this, InitSettingActivity.class));
                        break;

                }
            }
        }, 500);
    }
}
