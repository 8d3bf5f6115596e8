/*
 * Static helpers that turn posted notifications into NotificationStoreInfo rows and then delete,
 * list or clear those rows through the NotificationDao singleton. Saves and deletes are
 * asynchronous and pass a null callback, so callers get no signal when they finish. Only getAll
 * answers synchronously, and only clear reacts once the work is done.
 */
package com.selsavan.point.manager.notification;

import android.content.pm.PackageManager;

import com.selsavan.point.MyApplication;
import com.selsavan.point.DaoCallbacks;
import com.selsavan.point.db.cache.NotificationDao;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.model.PostedNotification;
import com.selsavan.point.model.NotificationStoreInfo;
import com.selsavan.point.model.NotificationWrapper;

import java.util.List;

/**
 * The stored side of the notifications: what NotificationHelper keeps, drops and lists goes
 * through here to NotificationDao.
 */
public class NotificationStore {

    /**
     * Stores the notification with a copy of its content intent, so a tap on the stored row can
     * still open it. A repost of the same package and id replaces its row.
     */
    public static void save(PostedNotification notification) {
        NotificationStoreInfo info = new NotificationStoreInfo();
        info.setNotificationId(notification.getNotificationId());
        info.setTitle(notification.getTitle());
        info.setText(notification.getText());
        info.setTime(notification.getTime());
        info.setPackageName(notification.getPackageName());
        // PendingIntentTransform turns the content intent into a PendingInfo that is serialized
        // with the row.
        info.setDetailInfo(new NotificationStoreInfo.NotificationDetailInfo(
                PendingIntentTransform.fromPendingIntent(notification.getNotification().contentIntent)));
        NotificationDao.getInstance().saveAsync(info, null);
    }

    /**
     * Drops the stored row of a notification that was removed or opened: by package and post time
     * when the live notification is known, else the row the wrapper was read from.
     */
    public static void delete(NotificationWrapper wrapper) {
        // The live notification takes precedence; a wrapper with neither an sbn nor a stored row
        // deletes nothing.
        if (wrapper.getSbn() != null) {
            NotificationDao.getInstance().deleteByPackageAndTimeAsync(wrapper.getSbn(), null);
        } else if (wrapper.getStoreInfo() != null) {
            NotificationDao.getInstance().deleteRowAsync(wrapper.getStoreInfo(), null);
        }
    }

    /**
     * A new list on every call, so the caller may change it.
     */
    public static List<NotificationStoreInfo> getAll() {
        // Runs the query on the calling thread before returning.
        return NotificationDao.getInstance().queryAll();
    }

    /**
     * Deletes every stored notification, then refreshes the panel's content.
     */
    public static void clear() {
        NotificationDao.getInstance().deleteAllAsync(new DaoCallbacks.BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                // Refreshes whether or not the delete reported success, since result is ignored.
                MainDialogLayer.getInstance().refreshContent();
            }
        });
    }

    /**
     * An app whose icon cannot be loaded may have been uninstalled: then its stored notifications
     * go.
     */
    public static void handleMissingIcon(String pkg) {
        try {
            // Only NameNotFoundException deletes; an installed app whose icon failed to load keeps
            // its rows, and any other exception propagates to the caller.
            MyApplication.getInstance().getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            NotificationDao.getInstance().deleteByPackageAsync(pkg, null);
        }
    }
}
