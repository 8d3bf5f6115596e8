/*
 * Process-wide application object holding a static instance and a main-thread Handler that the
 * activities and services use for delayed work. onCreate sets both, installs the crash handler,
 * starts the notification listener (Jelly Bean MR2 and later) and TopLayerService, registers
 * CustomReceiver and checks the current theme; onTerminate reverses this. On a configuration
 * change it rewrites the shared screen size and then notifies the registered ConfigListeners.
 */
package com.selsavan.point;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.CrashHandler;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.VersionUtil;
import com.selsavan.point.manager.notification.NotificationListenerUtil;
import com.selsavan.point.manager.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    /**
     * Assigned in onCreate and cleared in onTerminate, so getInstance returns null outside that
     * span.
     */
    public static MyApplication instance;

    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the main looper.
     */
    public Handler handler;

    private CustomReceiver customReceiver = new CustomReceiver();
    private List<ConfigListener> configListeners = new ArrayList<ConfigListener>();

    public static MyApplication getInstance() {
        return instance;
    }

    private void setCustomReceiverEnabled(boolean enabled) {
        if(enabled) {
            customReceiver.register();
        } else {
            customReceiver.unregister();
        }
    }

    private void initManagers() {
        ThemeManager.getInstance().checkCurrentTheme();
    }

    private void initNotificationService() {
        if(!VersionUtil.isBelowJellyBeanMR2()) {
            NotificationListenerUtil.ensureListenerRunning(getInstance());
        }
    }

    private void startTopLayerService() {
        Intent intent = new Intent(this, TopLayerService.class);
        startService(intent);
    }

    private void stopTopLayerService() {
        Intent intent = new Intent(this, TopLayerService.class);
        stopService(intent);
    }

    /**
     * Ignores null and duplicates. No code here removes a listener, so registered listeners stay
     * referenced.
     */
    public void addConfigListener(ConfigListener listener) {
        if(listener == null || this.configListeners.contains(listener)) {
            return;
        }

        this.configListeners.add(listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Width becomes the shorter side and height the longer, whatever the current orientation.
        // Example: a size of 1920x1080 gives width 1080 and height 1920, which portrait stores as
        // x 1080 and y 1920.
        final int screenWidth;
        if(ScreenUtil.getScreenSize().x>ScreenUtil.getScreenSize().y) {
            screenWidth = ScreenUtil.getScreenSize().y;
        } else {
            screenWidth = ScreenUtil.getScreenSize().x;
        }

        final int screenHeight;
        if(ScreenUtil.getScreenSize().x>ScreenUtil.getScreenSize().y) {
            screenHeight = ScreenUtil.getScreenSize().x;
        } else {
            screenHeight = ScreenUtil.getScreenSize().y;
        }

        // Put the longer side on x in landscape, on y otherwise
        final boolean isLandscape = ScreenUtil.isLandscape();
        if(isLandscape) {
            ScreenUtil.getScreenSize().x = screenHeight;
            ScreenUtil.getScreenSize().y = screenWidth;
        } else {
            ScreenUtil.getScreenSize().x = screenWidth;
            ScreenUtil.getScreenSize().y = screenHeight;
        }
        for(ConfigListener listener : configListeners) {
            if(listener == null) {
                continue;
            }
            listener.onConfigChanged(newConfig);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // handler and instance must be assigned before startServices runs, because
            // initNotificationService passes getInstance() on. A failure at any step is printed,
            // and the later steps are skipped.
            AppLogger.logInfo("onCreate..."); handler = new Handler();
            instance = this;
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(this);
            startServices();
            setCustomReceiverEnabled(true);
            initManagers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startServices() {
        initNotificationService();
        startTopLayerService();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppLogger.logInfo("onTerminate...");
        // The receiver unregisters through getInstance(), so the instance is cleared last.
        stopTopLayerService();
        setCustomReceiverEnabled(false);
        handler = null;
        instance = null;
    }

    public interface ConfigListener {
        void onConfigChanged(Configuration newConfig);
    }
}
