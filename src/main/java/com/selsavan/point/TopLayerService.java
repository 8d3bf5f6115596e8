/*
 * Hosts the floating layers for as long as the service runs. On creation it registers the theme
 * receiver, adds the eye-protect, menu, dot and dialog layers once, starts screenshot watching on
 * pre-Lollipop systems and records that the app is live. onDestroy undoes these steps. A static
 * reference lets other code reach the running service, and layersStarted stops startLayersIfNeeded
 * from adding the layers twice until showTopLayer resets it.
 */
package com.selsavan.point;

import android.os.Build;

import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.EyeProtectLayer;
import com.selsavan.point.layer.ExpandMenuLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.manager.ScreenshotNotifier;
import com.selsavan.point.manager.theme.ThemeManager;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.VersionUtil;

public class TopLayerService extends WindowViewService {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service is
     * running.
     */
    private static TopLayerService instance = null;
    private boolean layersStarted = false;

    /**
     * On Lollipop and later only a log line is written, so the screenshot notifier is driven only
     * on older systems.
     */
    private void applyCaptureMode(boolean isStart) {
        if (VersionUtil.getSdkVersion() >=
                Build.VERSION_CODES.LOLLIPOP) {
            AppLogger.logInfo("5.0以上可以截屏");
        } else if (isStart) {
            ScreenshotNotifier.getInstance().startWatching();
        } else {
            ScreenshotNotifier.getInstance().stopWatching();
        }
    }

    public static TopLayerService getInstance() {
        return instance;
    }

    private void startLayers() {
        EyeProtectLayer.getInstance().show();
        // Only obtained here; nothing is called on it.
        ExpandMenuLayer.getInstance();
        SmallDotLayer.getInstance().register();
        MainDialogLayer.getInstance().resetLayout();
        layersStarted = true;
    }

    private boolean shouldShowFloatGuide() {
        return DataSave.getDefault().getBoolean(
                "should_show_float_guide", true);
    }

    /**
     * Does nothing while the float guide is still pending. Going live sets app_last_is_kill to
     * whether app_is_live was still true from the last run, which means onDestroy never cleared
     * it.
     */
    public void setLiveState(boolean live) {

        if (!shouldShowFloatGuide()) {
            if (live) {
                boolean isLive = DataSave.getDefault().getBoolean(
                        "app_is_live", false);
                if (isLive) {
                    DataSave.getDefault().putBoolean(
                            "app_last_is_kill", true);
                } else {
                    DataSave.getDefault().putBoolean(
                            "app_last_is_kill", false);
                }
            }
            DataSave.getDefault().putBoolean("app_is_live",
                    live);
        }
    }

    public void startLayersIfNeeded() {
        // While the legacy permission is still needed, layersStarted stays false, so a later call
        // can try again.
        if (!layersStarted && !FloatWindowUtils.needsLegacyPermission()) {
            startLayers();
        }
    }

    /**
     * Runs startLayers again, so windows that were cleared or never added come back.
     */
    public void showTopLayer() {
        layersStarted = false;
        startLayersIfNeeded();
    }

    public void setFloatEnabled(boolean enabled) {
        showTopLayer();
        SmallDotLayer.getInstance().setFloatVisible(enabled);
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            AppLogger.logEmpty();
            instance = this;
            ThemeManager.getInstance().toggleReceiver(true);
            startLayersIfNeeded();
            applyCaptureMode(true);
            setLiveState(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Runs before instance is cleared, so a normal shutdown leaves app_is_live false for
            // the next launch to read.
            setLiveState(false);
            instance = null;
            super.onDestroy();
            AppLogger.logEmpty();
            ThemeManager.getInstance().toggleReceiver(false);
            applyCaptureMode(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
