/*
 * Summarises a notification's package, id, time, title and text for logging, taken either from a
 * PostedNotification or from a raw Notification.
 */
package com.selsavan.point.model;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

import com.selsavan.point.shortcut.VersionUtil;

/**
 * A readable summary of one notification, for the log.
 */
public class NotificationInfo {
    private String packageName;
    private int id;
    private long time;
    private CharSequence title;
    private CharSequence text;

    public NotificationInfo(PostedNotification info) {
        packageName = info.getPackageName();
        id = info.getNotificationId();
        time = info.getTime();
        title = info.getTitle();
        text = info.getText();
    }

    /**
     * Title and text come from the extras, which exist from KitKat; before that the ticker text
     * stands for the title.
     */
    public NotificationInfo(Notification notification) {
        // A raw Notification fills only time, title and text, so packageName stays null and id
        // stays 0 in toString.
        time = notification.when;
        if (VersionUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT && notification.extras != null) {
            Bundle extras = notification.extras;
            title = extras.getCharSequence(Notification.EXTRA_TITLE);
            text = extras.getCharSequence(Notification.EXTRA_TEXT);
        } else {
            // Below KitKat, or when extras is null, text stays null and the ticker text stands in
            // as the title.
            title = notification.tickerText;
        }
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return "NotificationInfo{package=" + packageName + ", id=" + id + ", time=" + time
                + ", title=" + title + ", text=" + text + "}";
    }
}
