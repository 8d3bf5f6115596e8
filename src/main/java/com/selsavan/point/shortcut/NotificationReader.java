/*
 * Reads notification text and orders notification lists by time. readNotificationTexts inflates a
 * notification's remote view and hands it to collectTexts, which gathers visible strings
 * depth-first. sortByTime orders a list in place. sortNotifications groups notifications by
 * application through CategoryFactory and returns a new list, with whole groups ordered by their
 * first entry's time.
 */
package com.selsavan.point.shortcut;

import android.app.Notification;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.manager.category.CategoryFactory;
import com.selsavan.point.model.NotificationWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NotificationReader {

    public static List<String> readNotificationTexts(Notification notification) {
        List<String> textContent = new ArrayList<>();
        if (notification == null) {
            return textContent;
        }

        View notificationContent = null;
        // contentView is preferred. bigContentView is tried only when contentView is null and on
        // API 16 or later, where that field exists. Either one is inflated against the application
        // context with no parent.
        if (notification.contentView != null) {
            notificationContent = notification.contentView.apply(MyApplication.getInstance(), null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
                notificationContent = notification.bigContentView.apply(MyApplication.getInstance(), null);
            }
        }

        if (notificationContent == null) {
            return textContent;
        }
        collectTexts(notificationContent, textContent);

        for (String text : textContent) {
            AppLogger.logInfo("readNotificationTexts, content: " + text);
        }

        return textContent;
    }

    /**
     * Only children of a ViewGroup are examined, depth-first in child order, so a TextView passed
     * as the root adds nothing. Text is trimmed and empty strings are dropped; views that are
     * neither ViewGroups nor TextViews are ignored.
     */
    public static void collectTexts(View view, List<String> output) {

        if (view == null) {
            return;
        }

        if (view instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                View sub = viewGroup.getChildAt(i);
                if (sub instanceof ViewGroup) {
                    collectTexts(sub, output);

                } else if (sub instanceof TextView) {

                    TextView textView = (TextView) sub;
                    CharSequence text = textView.getText();
                    String txt = text.toString().trim();
                    if (txt.length() > 0) {
                        output.add(txt);
                    }

                }
            }
        }
    }

    /**
     * Sorts the list in place by getTime, and desc true puts the newest first. A null list is left
     * alone.
     */
    public static void sortByTime(List<NotificationWrapper> notifications, final boolean desc) {
        if (notifications != null) {
            Collections.sort(notifications, new Comparator<NotificationWrapper>() {

                public int compare(NotificationWrapper left, NotificationWrapper right) {
                    int output = 0;
                    if (desc) {
                        output = Long.compare(right.getTime(), left.getTime());
                    } else {
                        output = Long.compare(left.getTime(), right.getTime());
                    }
                    return output;
                }

            });
        }
    }

    /**
     * 根据通知产生时间进行排序，最新的 > 次新的 > ... > 最旧的
     */
    public static List<NotificationWrapper> sortNotifications(List<NotificationWrapper> notifications) {
        List<NotificationWrapper> output = new ArrayList<>();
        if(notifications == null) {
            return output;
        }

        // Each map value is one application's group. Null groups are dropped, and the map's key
        // order does not matter because the groups are sorted next.
        Map<String, List<NotificationWrapper>> categories = CategoryFactory.create(CategoryFactory.Type.auto)
                .filter(notifications, CategoryFactory.Category.application)
                .getGroups();
        List<List<NotificationWrapper>> allGroup = new ArrayList<>();
        Set<String> keys = categories.keySet();
        for (String key : keys) {
            List<NotificationWrapper> group = categories.get(key);
            if (group != null) {
                allGroup.add(group);
            }
        }

        // A group's rank comes from its first element only, so the order inside each group is as
        // CategoryFactory returned it. Empty groups and null first entries compare as equal.
        Collections.sort(allGroup, new Comparator<List<NotificationWrapper>>() {
            @Override
            public int compare(List<NotificationWrapper> leftGroup, List<NotificationWrapper> rightGroup) {
                if (leftGroup == null || rightGroup == null
                        || leftGroup.size() <= 0 || rightGroup.size() <= 0) {
                    return 0;
                }

                NotificationWrapper left = leftGroup.get(0);
                NotificationWrapper right = rightGroup.get(0);

                if (left == null || right == null) {
                    return 0;
                }

                // 时间越大，排名越前
                return Long.compare(right.getTime(), left.getTime());
            }
        });

        // Groups are flattened in sorted order; for groups led at times 300 and 500, the entries
        // of the 500 group come first.
        for (List<NotificationWrapper> group : allGroup) {
            output.addAll(group);
        }

        return output;
    }

}
