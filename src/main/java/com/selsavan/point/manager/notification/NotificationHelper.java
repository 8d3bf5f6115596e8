/*
 * Keeps the in-memory list of posted notifications, persists them through NotificationStore,
 * cancels them in the status bar through the NotificationMonitor and feeds the dot and dialog
 * layers. On the listener path, onNotificationPosted first applies canShow; isDuplicate then folds
 * a quick repost of the same package and id into one handling 2 seconds later. handleNotification
 * cancels filtered packages from the status bar, adds and saves the entry and can show it.
 * setMonitor must run before any cancel or reload call, since each of them goes through the
 * monitor. reload rebuilds the list on a worker thread from the monitor's active notifications,
 * with popups off.
 */
package com.selsavan.point.manager.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.selsavan.point.MainActivity;
import com.selsavan.point.MyApplication;
import com.selsavan.point.NotificationMonitor;
import com.selsavan.point.callback.DataCallback;
import com.selsavan.point.db.cache.NotificationDao;
import com.selsavan.point.db.light.LightData;
import com.selsavan.point.db.light.LightDataManager;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.manager.filter.FilterManager;
import com.selsavan.point.manager.filter.IFilter;
import com.selsavan.point.model.NewCountInfo;
import com.selsavan.point.model.NotificationInfo;
import com.selsavan.point.model.PostedNotification;
import com.selsavan.point.model.NotificationStoreInfo;
import com.selsavan.point.model.NotificationWrapper;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.VersionUtil;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("NewApi")
public class NotificationHelper {
    private static NotificationHelper instance = null;
    /** Copy-on-write: the listener, the reload worker and the UI read and change it at once. */
    private List<PostedNotification> notifications = new CopyOnWriteArrayList<>();
    /**
     * Null until setMonitor is called; the cancel methods catch the exception a null monitor
     * throws, so they then do nothing.
     */
    private NotificationMonitor monitor;
    /**
     * A Handler built with no Looper argument binds to the thread that creates it. The first
     * getInstance call must therefore come from a thread with a Looper, and the deferred task runs
     * on that thread.
     */
    private DelayHandler handler = new DelayHandler();
    /**
     * One shared Runnable: each deferral overwrites its notification and flag and reschedules it,
     * so only the latest one is handled.
     */
    private NotificationTask task = new NotificationTask();

    public static NotificationHelper getInstance() {
        synchronized (NotificationHelper.class) {
            if (instance == null) {
                instance = new NotificationHelper();
            }
        }
        return instance;
    }

    private NotificationHelper() {
    }

    public void setMonitor(NotificationMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * 根据时间取消通知
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void cancelByTime(NotificationWrapper wrapper) {
        // Active notifications are read only from API 18 on; older systems skip cancelling.
        if (VersionUtil.isBelowJellyBeanMR2()) {
            return;
        }

        try {
            StatusBarNotification[] snArray = monitor.getActiveNotifications();
            if (snArray != null) {
                for (StatusBarNotification sn : snArray) {
                    // Matches on the exact post time in milliseconds, so every active notification
                    // posted at that same instant is cancelled.
                    if (sn.getPostTime() == wrapper.getTime()) {
                        cancelNotification(sn);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An earlier in-memory entry with the same package and id is dropped unless the package is
     * filtered. For packages that are not filtered, the small dot is disabled on the main thread
     * and the wrapper's stored row is deleted.
     */
    public void postNotification(final PostedNotification notification) {
        if (notification != null) {
            if (IFilter.FilterType.filter != FilterManager.getInstance().getTypeOf(new NotificationWrapper(notification))) {
                removeNotification(notification);
            }
            final NotificationWrapper wrapper = new NotificationWrapper(notification);
            final FilterManager filterManager = FilterManager.getInstance();
            if (!filterManager.isFiltered(wrapper)) {
                // The dot change is posted to the application handler to run later, while the
                // stored row is deleted at once without waiting for it.
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SmallDotLayer.getInstance().setDotVisible(false);
                    }
                });
                NotificationStore.delete(wrapper);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void cancelByPackage(String pkg) {
        if (VersionUtil.isBelowJellyBeanMR2()) {
            return;
        }

        try {
            StatusBarNotification[] snArray = monitor.getActiveNotifications();
            if (snArray != null) {
                for (StatusBarNotification sn : snArray) {
                    if (TextUtils.equals(sn.getPackageName(), pkg)) {
                        cancelNotification(sn);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy, so callers may change or keep it without affecting the tracked list.
     */
    public List<PostedNotification> getNotifications() {
        List<PostedNotification> list = new ArrayList<>();
        list.addAll(notifications);
        return list;
    }

    public void dismissNotification(NotificationWrapper wrapper) {
        notifications.remove(wrapper.getSbn());
        getInstance().cancelByTime(wrapper);
        NotificationStore.delete(wrapper);
    }

    public List<NotificationStoreInfo> getStoredNotifications() {
        return NotificationStore.getAll();
    }

    /**
     * canShow runs before isDuplicate because isDuplicate changes the list; a refused notification
     * leaves the list untouched.
     */
    public void onNotificationPosted(PostedNotification notification, boolean enablePopup) {
        if (notification != null
                && canShow(notification)
                && !isDuplicate(notification, enablePopup)) {
            handleNotification(notification, enablePopup);
        }
    }

    public void showAppNotification() {
        NotificationManager manager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getInstance());
        builder.setContentTitle(MyApplication.getInstance().getString(R.string.app_name));
        builder.setContentText(MyApplication.getInstance().getString(R.string.app_introduce));
        builder.setSmallIcon(R.drawable.icon_luancher);

        Intent intent = new Intent(MyApplication.getInstance(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(MyApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        // Posting under a fixed id replaces the earlier app notification instead of adding
        // another.
        manager.notify(65523, builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void cancelAll() {
        if (VersionUtil.isBelowJellyBeanMR2()) {
            return;
        }

        try {
            StatusBarNotification[] snArray = monitor.getActiveNotifications();
            if (snArray != null) {
                for (StatusBarNotification sn : snArray) {
                    cancelNotification(sn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void cancelNotification(StatusBarNotification sn) {
        try {
            // Exceptions from either cancel call are caught here, so one failing notification does
            // not end the loops in the cancel methods.
            if (sn == null || VersionUtil.isBelowJellyBeanMR2()) {
                return;
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                monitor.cancelNotification(sn.getKey());
                monitor.cancelNotification(sn.getPackageName(), sn.getTag(), sn.getId());
            } else {
                monitor.cancelNotification(sn.getPackageName(), sn.getTag(), sn.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a notification only if it is not ongoing or is clearable, is not an ongoing one from
     * this app, is not from the package "android", and shows no progress. For example, an ongoing
     * notification that cannot be cleared fails the first test. A clearable ongoing notification
     * from this app passes the first test but fails the second.
     */
    private boolean canShow(PostedNotification notification) {
        return notification != null
                && (!notification.isOngoing() || notification.isClearable())
                && ((!notification.getPackageName().equals(MyApplication.getInstance().getPackageName()) || !notification.isOngoing()))
                && !notification.getPackageName().equals("android")
                && notification.hasNoProgress();
    }

    /**
     * Finds the first entry with the same package and id and removes it. If the new post time
     * minus the old one is under 500 ms, the new entry is added now, its handling is deferred 2
     * seconds and true is returned. Otherwise false lets the caller handle it at once. Example:
     * old at 1000 and new at 1300 give 300, so it is deferred; new at 1600 gives 600, so it is
     * handled now.
     */
    private boolean isDuplicate(PostedNotification notification, boolean enabled) {
        Iterator<PostedNotification> itr = notifications.iterator();
        while (itr != null && itr.hasNext()) {
            PostedNotification existing = itr.next();
            if (TextUtils.equals(existing.getPackageName(), notification.getPackageName()) && existing.getNotificationId() == notification.getNotificationId()) {
                // Removing during iteration is allowed because the copy-on-write iterator walks a
                // snapshot of the list.
                notifications.remove(existing);
                if (notification.getTime() - existing.getTime() < 500) {
                    notifications.add(notification);
                    // The pending run is cancelled first, so a burst of reposts is handled once, 2
                    // seconds after the last one.
                    handler.removeCallbacks(task);
                    task.set(notification, enabled);
                    handler.postDelayed(task, 2000);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Removes only the first match.
     */
    private void removeNotification(PostedNotification notification) {
        Iterator<PostedNotification> itr = notifications.iterator();
        while (itr != null && itr.hasNext()) {
            PostedNotification existing = itr.next();
            if (TextUtils.equals(existing.getPackageName(), notification.getPackageName())
                    && existing.getNotificationId() == notification.getNotificationId()) {
                notifications.remove(existing);
                break;
            }
        }
    }

    private void handleNotification(PostedNotification notification, boolean enabled) {
        // Notifications from filtered packages are still kept and shown here, but every active
        // notification of that package is cancelled from the status bar.
        if (IFilter.FilterType.filter == FilterManager.getInstance().getTypeOf(new NotificationWrapper(notification))) {
            cancelByPackage(notification.getPackageName());
        }
        addNotification(notification);
        showPopup(notification, enabled);
    }

    private void addNotification(PostedNotification notification) {
        notifications.add(notification);
        saveNotification(notification);
    }

    private void showPopup(final PostedNotification notification, boolean enabled) {
        // reload passes false, so notifications restored from the status bar do not pop up.
        if (enabled) {
            MyApplication.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    // The dot is refreshed only while the main dialog is hidden; the dialog model
                    // is updated either way.
                    if (!MainDialogLayer.getInstance().isShowing()) {
                        SmallDotLayer.getInstance().refresh();
                    }
                    MainDialogLayer.getInstance().onModelUpdated(notification);
                }
            });

            AppLogger.logInfo("show notification : " + new NotificationInfo(notification).toString());
        }
    }

    private void saveNotification(final PostedNotification notification) {
        AppLogger.logInfo("save notification to local: " + new NotificationInfo(notification).toString());
        NotificationStore.save(notification);
        // The per-package new count is raised asynchronously after the store write. The loaded
        // LightData is cast to NewCountInfo, the class that was requested.
        LightDataManager.getInstance().loadAsync(
                NewCountInfo.class,
                new DataCallback<LightData>() {
                    @Override
                    public void onLoaded(LightData data) {
                        NewCountInfo newCountInfo = (NewCountInfo) data;
                        newCountInfo.add(notification.getPackageName());
                        LightDataManager.getInstance().save(newCountInfo);
                    }
                }
        );
    }

    private static class NotificationTask implements Runnable {
        PostedNotification notification;
        boolean enabled;

        public void set(PostedNotification notification, boolean enabled) {
            this.notification = notification;
            this.enabled = enabled;
        }

        @Override
        public void run() {
            // Re-enters through the singleton with the values set last, going past canShow and
            // isDuplicate.
            NotificationHelper.getInstance().handleNotification(notification, enabled);
        }
    }

    /**
     * Adds nothing to Handler; it is used only to post and remove the deferred task.
     */
    private static class DelayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Deletes the stored rows of every package that is not in FilterManager's saved list, so
     * stored history survives only for packages in that list.
     */
    private void purgeStaleRecords() {
        List<String> pns = NotificationDao.getInstance().queryPackageNames();
        if (pns != null) {
            for (String pkg : pns) {
                if (!FilterManager.getInstance().containsPackage(pkg)) {
                    NotificationDao.getInstance().deleteByPackage(pkg);
                }
            }
        }
    }

    public void reload() {
        if (VersionUtil.isBelowJellyBeanMR2()) {
            return;
        }

        // Runs on a ThreadManager worker. The list is cleared, stale rows are purged, and each
        // active notification is replayed through onNotificationPosted with popups off. The dialog
        // is refreshed on the main thread only when the monitor returned a list.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                notifications.clear();
                purgeStaleRecords();

                List<StatusBarNotification> list = monitor.listActiveNotifications();
                if (list != null) {
                    for (StatusBarNotification sbn : list) {
                        // Replayed entries pass the same checks as new posts, and those from
                        // filtered packages are cancelled from the status bar during reload.
                        onNotificationPosted(new PostedNotification(sbn), false);
                    }
                    MyApplication.getInstance().handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MainDialogLayer.getInstance().refreshContent();
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears memory and storage even below API 18, where cancelAll returns without touching the
     * status bar.
     */
    public void clearAll() {
        notifications.clear();
        NotificationStore.clear();
        cancelAll();
    }
}
