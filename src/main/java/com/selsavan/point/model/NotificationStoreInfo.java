/*
 * Holds one stored notification's fields, plus a serializable detail object that carries what is
 * needed to reopen it.
 */
package com.selsavan.point.model;

import com.selsavan.point.manager.notification.PendingIntentTransform;

import java.io.Serializable;

/**
 * One row of the "notification" table. id is the row's _id, -1 until the row is stored.
 */
public class NotificationStoreInfo {
    /**
     * -1 marks a row not yet stored; setId assigns the stored _id.
     */
    private int id = -1;
    /**
     * This is the id the posting app gave the notification, which is separate from the row id.
     */
    private int notificationId;
    private String title;
    private String text;
    private String packageName;
    /**
     * Post time, as given by PostedNotification.getTime.
     */
    private long time;
    private Serializable icon;
    private Serializable preview;
    private NotificationDetailInfo detailInfo;

    /**
     * What the list needs beyond the texts to open the notification later: a copy of its content
     * intent.
     */
    public static class NotificationDetailInfo implements Serializable {
        /**
         * Kept fixed so that rows written earlier still deserialize, as long as the fields stay
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        private PendingIntentTransform.PendingInfo pendingInfo;

        public NotificationDetailInfo(PendingIntentTransform.PendingInfo pendingInfo) {
            this.pendingInfo = pendingInfo;
        }

        public PendingIntentTransform.PendingInfo getPendingInfo() {
            return pendingInfo;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Serializable getIcon() {
        return icon;
    }

    public Serializable getPreview() {
        return preview;
    }

    public NotificationDetailInfo getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(NotificationDetailInfo detailInfo) {
        this.detailInfo = detailInfo;
    }
}
