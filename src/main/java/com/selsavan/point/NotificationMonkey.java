/*
 * Accessibility service that serves as a second source of notifications and as a way to run global
 * actions. Notification-state events are forwarded to NotificationHelper below Jelly Bean MR2. On
 * later releases they are forwarded only when notification access is reported enabled but the
 * listener service is not running, so the two sources do not both report while the listener works.
 * A static instance set in onCreate lets doGlobalAction reach performGlobalAction while the
 * service is alive.
 */
package com.selsavan.point;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.manager.notification.NotificationListenerUtil;
import com.selsavan.point.manager.permission.AccessibilityChecker;
import com.selsavan.point.model.NotificationInfo;
import com.selsavan.point.model.PostedNotification;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.VersionUtil;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NotificationMonkey extends AccessibilityService {

    /**
     * Checks the event type again, so only notification-state events reach postNotificationEvent.
     */
    private void dispatchEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            postNotificationEvent(event);
        }
    }

    private static NotificationMonkey instance;
    public static NotificationMonkey getInstance() {
        return instance;
    }

    /**
     * Does nothing while the service is not running. The action is passed unchanged to
     * performGlobalAction, which takes AccessibilityService GLOBAL_ACTION values.
     */
    public static void doGlobalAction(int action) {
        if(getInstance() != null) {
            getInstance().performGlobalAction(action);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                    boolean is_below = VersionUtil.isBelowJellyBeanMR2();
                    if (is_below) {
                        dispatchEvent(event);
                        return;
                    }

                    boolean enabled = AccessibilityChecker.isListenerEnabled(MyApplication.getInstance());
                    if (enabled) {
                        // is_below is reused to hold whether the listener is running, and the
                        // event is forwarded only when it is not.
                        is_below = NotificationListenerUtil.isListenerRunning(this);
                        if (!is_below) {
                            dispatchEvent(event);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onInterrupt() {
        AppLogger.logInfo("onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AppLogger.logInfo("onServiceConnected");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.logInfo("onUnbind.....");
        return super.onUnbind(intent);
    }

    private void postNotificationEvent(AccessibilityEvent event) {
        // Only events whose parcelable data is a Notification are handled. A null package name on
        // the event throws inside the try and is only printed.
        if(event.getParcelableData() == null || !(event.getParcelableData() instanceof Notification)) {
            return;
        }
        try {
            final Notification noti = (Notification) event.getParcelableData();
            AppLogger.logInfo("---------------" + new NotificationInfo(noti));
            PostedNotification info = new PostedNotification(noti, event.getPackageName().toString());
            NotificationHelper.getInstance().onNotificationPosted(info, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
