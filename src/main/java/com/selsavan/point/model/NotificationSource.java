/*
 * Exposes the posting package and the post time of a notification.
 */
package com.selsavan.point.model;

/**
 * A notification as far as grouping and cache keys need it: who posted it and when.
 */
public interface NotificationSource {
    String getPackageName();

    long getTime();
}
