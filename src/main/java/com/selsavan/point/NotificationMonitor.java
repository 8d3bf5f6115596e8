/*
 * Notification listener that forwards posted and removed status-bar notifications to
 * NotificationHelper while the dots setting is on. On creation it registers itself with
 * NotificationHelper, listens for "update_all_notifications" (sent when the dots are switched on)
 * and schedules a reload two seconds later. That broadcast triggers a reload without the delay.
 * listActiveNotifications returns the active notifications as a list that is never null.
 */
package com.selsavan.point;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.selsavan.point.db.DataSave;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.model.NotificationInfo;
import com.selsavan.point.model.PostedNotification;
import com.selsavan.point.shortcut.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationMonitor extends NotificationListenerService {

    /**
     * Exceptions are caught so that a faulty broadcast cannot take down the listener service.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(intent==null) {
                    return;
                }
                final String action = intent.getAction();
                if("update_all_notifications".equals(action)) {
                    scheduleNotificationSync(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void postNotification(final StatusBarNotification noti) {
        PostedNotification info = new PostedNotification(noti);
        NotificationHelper.getInstance().onNotificationPosted(info, true);
    }

    /**
     * Unregistering happens only in onDestroy, whose try/catch absorbs the error if registration
     * never succeeded.
     */
    private void setReceiverRegistered(boolean registered) {
        if(registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("update_all_notifications");
            registerReceiver(configReceiver, filter);
        } else {
            unregisterReceiver(configReceiver);
        }
    }

    /**
     * Removal is reported through NotificationHelper.postNotification, with a fresh wrapper of the
     * removed notification.
     */
    private void dismissNotification(final StatusBarNotification noti) {
        PostedNotification info = new PostedNotification(noti);
        NotificationHelper.getInstance().postNotification(info);
    }

    /**
     * The dots flag is read when the runnable runs, not when it is scheduled, so a reload is
     * dropped if the dots were turned off in between. delay true waits 2000 ms, and false posts
     * with 0 ms, which still runs after the current message.
     */
    private void scheduleNotificationSync(boolean delay) {
        int duration = 0;
        if(delay) {
            duration = 2000;
        }
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isDotsEnabled()) {
                    NotificationHelper.getInstance().reload();
                }
            }
        }, duration);
    }

    private boolean isDotsEnabled() {
        return DataSave.getDefault().getBoolean("setting_dots_open", true);
    }

    /**
     * A null array or an exception from getActiveNotifications leaves the list empty instead of
     * failing.
     */
    public List<StatusBarNotification> listActiveNotifications() {
        List<StatusBarNotification> result = new ArrayList<StatusBarNotification>();
        try {
            StatusBarNotification[] notis = getActiveNotifications();
            if (notis != null) {
                result.addAll(Arrays.asList(notis));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppLogger.logInfo("onCreate...");
            NotificationHelper.getInstance().setMonitor(this);
            setReceiverRegistered(true);
            scheduleNotificationSync(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            setReceiverRegistered(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        try {
            // Nothing is reported while the dots are off; the NotificationInfo here only feeds the
            // log line.
            if (isDotsEnabled()) {
                PostedNotification posted = new PostedNotification(sbn);
                NotificationInfo info = new NotificationInfo(posted);
                AppLogger.logInfo("onNotificationPosted:" + info.toString());
                postNotification(sbn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        try {
            // Same gate as onNotificationPosted, so removals that happen while the dots are off
            // are not reported.
            if (isDotsEnabled()) {
                PostedNotification posted = new PostedNotification(sbn);
                NotificationInfo info = new NotificationInfo(posted);
                AppLogger.logInfo("onNotificationRemoved:" + info.toString());
                dismissNotification(sbn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
