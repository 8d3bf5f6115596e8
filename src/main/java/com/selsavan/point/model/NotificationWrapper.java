/*
 * Holds one list entry and can open its target, whichever source the entry came from. The
 * constructors copy package, time, title and text a single time, so the getters keep returning
 * those copies even after setSbn attaches a live notification. sendPendingIntents tries the live
 * notification first and falls back to the stored row's pending info.
 */
package com.selsavan.point.model;

import android.app.PendingIntent;
import android.content.Context;

import com.selsavan.point.MyApplication;
import com.selsavan.point.manager.notification.PendingIntentTransform;

import java.util.List;

/**
 * One notification of the list, built either from a live notification (sbn) or from a stored row.
 * A stored one may get its live notification later through setSbn.
 */
public class NotificationWrapper implements NotificationSource {
    /**
     * Null for an entry built from a stored row until setSbn supplies one, so sendPendingIntents
     * checks it before use.
     */
    private PostedNotification sbn;
    /**
     * Null for an entry built from a live notification, so the stored fallback in
     * sendPendingIntents is then skipped.
     */
    private NotificationStoreInfo storeInfo;
    private String packageName;
    private long time;
    private String title;
    private String text;

    public NotificationWrapper(PostedNotification sbn) {
        this.sbn = sbn;
        packageName = sbn.getPackageName();
        time = sbn.getTime();
        title = sbn.getTitle();
        text = sbn.getText();
    }

    public NotificationWrapper(NotificationStoreInfo storeInfo) {
        this.storeInfo = storeInfo;
        packageName = storeInfo.getPackageName();
        time = storeInfo.getTime();
        title = storeInfo.getTitle();
        text = storeInfo.getText();
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public long getTime() {
        return time;
    }

    /**
     * Never returns null, so callers can compare or concatenate the title without a check.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getText() {
        return text == null ? "" : text;
    }

    public PostedNotification getSbn() {
        return sbn;
    }

    /**
     * Replaces only the live reference; packageName, time, title and text keep the values copied
     * at construction.
     */
    public void setSbn(PostedNotification sbn) {
        this.sbn = sbn;
    }

    /**
     * The stored row this wrapper was built from, or null for a live one.
     */
    public NotificationStoreInfo getStoreInfo() {
        return storeInfo;
    }

    /**
     * Opens the notification's target: its live content intent when there is one, otherwise the
     * stored copy of that intent, sent as an activity, a service and a broadcast, since the copy
     * does not record which of them the original was.
     */
    public void sendPendingIntents() {
        PendingIntent contentIntent = sbn != null ? sbn.getNotification().contentIntent : null;
        if (contentIntent != null) {
            try {
                contentIntent.send();
                // Returning here keeps the stored copies from also being sent, so the target opens
                // once.
                return;
            } catch (PendingIntent.CanceledException e) {
                // A cancelled live intent does not end the method; control falls through to the
                // stored copy.
                e.printStackTrace();
            }
        }

        PendingIntentTransform.PendingInfo pendingInfo = null;
        if (storeInfo != null && storeInfo.getDetailInfo() != null) {
            pendingInfo = storeInfo.getDetailInfo().getPendingInfo();
        }
        if (pendingInfo != null) {
            Context context = MyApplication.getInstance();
            List<PendingIntent> intents = PendingIntentTransform.createAllPendingIntents(context, pendingInfo, packageName);
            for (PendingIntent intent : intents) {
                try {
                    // Each send has its own try, so one copy failing does not keep the rest from
                    // being sent.
                    intent.send();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
