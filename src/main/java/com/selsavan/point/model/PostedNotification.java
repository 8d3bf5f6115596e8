/*
 * Adapts a posted notification to NotificationSource, with a package, time, id, title and text
 * that hold up across platform versions. The constructors fix package, time and id once. Title and
 * text are worked out on every call: first from the extras, then from the list NotificationReader
 * returns, which getTexts reads and caches. containsTime lets both fallbacks skip lines that look
 * like a clock time. hasNoProgress combines those texts with the progress extra.
 */
package com.selsavan.point.model;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.selsavan.point.shortcut.NotificationReader;
import com.selsavan.point.shortcut.VersionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps one notification, built from either a bare Notification or a StatusBarNotification. From
 * Jelly Bean MR2 on, title and text come from the extras; otherwise, or when an extra is empty,
 * they come from the texts NotificationReader reads out.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PostedNotification implements NotificationSource {

    private Notification notification;

    /**
     * Null when built from a bare Notification; isOngoing and isClearable then return their
     * defaults.
     */
    private StatusBarNotification statusBarNotification;
    private String packageName;
    private int id;
    private long time;
    /**
     * Filled by getTexts on first use and shared by the title, text and progress checks.
     */
    private List<String> cachedTexts;

    public PostedNotification(Notification notification, String packageName) {
        if (notification == null) {
            throw new IllegalArgumentException("notification is null");
        }
        this.notification = notification;
        this.packageName = packageName;
        // Below Jelly Bean MR2 the time is when this wrapper was built.
        if (VersionUtil.isBelowJellyBeanMR2()) {
            time = System.currentTimeMillis();
        } else {
            // The notification's own time; any failure reading it falls back to the current time.
            try {
                time = notification.when;
            } catch (Exception e) {
                e.printStackTrace();
                time = System.currentTimeMillis();
            }
        }
        // With no system id, the id is this object's own hash code, so it belongs to this wrapper
        // rather than to the notification.
        this.id = this.hashCode();
    }

    public PostedNotification(StatusBarNotification statusBarNotification) {
        if (statusBarNotification == null) {
            throw new IllegalArgumentException("StatusBarNotification is null");
        }
        this.statusBarNotification = statusBarNotification;
        this.notification = statusBarNotification.getNotification();
        // The posting package is set first, so it stays in place if contentIntent is null and the
        // next line throws.
        try {
            packageName = statusBarNotification.getPackageName();
            packageName = statusBarNotification.getNotification().contentIntent.getTargetPackage();
        } catch (Exception e) {
        }
        // The post time of the system record, not the notification's own when field.
        this.time = statusBarNotification.getPostTime();
        // The system id, so two wrappers of the same posted notification share it, unlike the
        // hash-code id from the other constructor.
        this.id = statusBarNotification.getId();
    }

    // True when the text contains a clock time such as "9:30" or "23:05".
    private boolean containsTime(String text) {
        // Not anchored, so "25:00" still matches through "5:00". The pattern has one group, so any
        // match gives a non-empty list. Null text throws inside the try and yields false.
        try {
            // The flags change nothing for a pattern made only of digits and a colon, with no
            // anchors.
            Pattern p = Pattern.compile("([01]?[0-9]|2[0-3]):[0-5][0-9]", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher m = p.matcher(text);
            List<String> groups;
            if (m.find() && m.groupCount() >= 1) {
                groups = new ArrayList<>();
                for (int i = 1; i <= m.groupCount(); i++) {
                    groups.add(m.group(i));
                }
            } else {
                groups = Collections.emptyList();
            }

            return groups.size() > 0;
        } catch (Exception e) {
        }
        return false;
    }

    // Takes the title from the texts read out of the notification, skipping lines that look like a time.
    private String getTitleFallback(){
        String title = "";
        List<String> texts = getTexts();
        // With three or more texts, the first of the first two lines without a time wins, and if
        // both hold a time the first is used anyway. With one or two texts the first is always the
        // title. For example, ["12:30", "Mail", "Hello"] gives "Mail".
        if (texts != null && texts.size() > 0){
            if (texts.size() > 2){
                String text0 = texts.get(0);
                String text1 = texts.get(1);
                if (!containsTime(text0)){
                    title = text0;
                } else if (!containsTime(text1)){
                    title = text1;
                } else {
                    title = texts.get(0);
                }
            }else {
                title = texts.get(0);
            }
        }
        return title;
    }

    // Takes the body text from the texts read out of the notification, skipping lines that look like a time.
    private String getTextFallback(){
        String text = "";
        List<String> texts = getTexts();
        if (texts != null){
            // Index 0 is left for the title. With three or more texts the third is preferred and
            // the second is the fallback, so ["Mail", "12:30", "Hello"] gives "Hello". If both
            // hold a time, the result stays empty.
            if (texts.size() > 2){
                String text0 = texts.get(1);
                String text1 = texts.get(2);
                if (!containsTime(text1)){
                    text = text1;
                }else if (!containsTime(text0)){
                    text = text0;
                }
            }else if (texts.size() > 1){
                String text0 = texts.get(1);
                if (!containsTime(text0)){
                    text = text0;
                }
            }
        }
        return text;
    }

    /**
     * Read once and kept; a null result is not kept, so it is read again on the next call.
     */
    private List<String> getTexts(){
        if (cachedTexts==null){
            cachedTexts = NotificationReader.readNotificationTexts(notification);
        }
        return cachedTexts;
    }

    public Notification getNotification() {
        return notification;
    }

    public int getId() {
        return id;
    }

    /**
     * Same value as getId: the system id, or this wrapper's hash code.
     */
    public int getNotificationId() {
        return id;
    }

    public String getTitle() {
        String title = "";
        // Any failure in here, including one from the fallback's reader, is logged, and the title
        // keeps whatever was last assigned.
        try {
            if (VersionUtil.isBelowJellyBeanMR2()){
                title = getTitleFallback();
            }else {
                try {
                    // A missing extra throws on toString and leaves "", so the fallback below
                    // runs.
                    title = notification.extras.get(Notification.EXTRA_TITLE).toString();
                } catch (Exception e) {
                }
                if (TextUtils.isEmpty(title)){
                    title = getTitleFallback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    public String getText() {
        String text = "";
        try {
            if (VersionUtil.isBelowJellyBeanMR2()){
                text = getTextFallback();
            }else {
                try {
                    // Same pattern as getTitle: a missing EXTRA_TEXT leaves an empty string and
                    // hands over to getTextFallback.
                    text = notification.extras.get(Notification.EXTRA_TEXT).toString();
                } catch (Exception e) {
                }
                if (TextUtils.isEmpty(text)){
                    text = getTextFallback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    public boolean isOngoing() {
        // Without a StatusBarNotification, or below Jelly Bean MR2, this is treated as not
        // ongoing.
        return (! VersionUtil.isBelowJellyBeanMR2()&& statusBarNotification!=null) ? statusBarNotification.isOngoing() : false;
    }

    public boolean isClearable() {
        // Under the same conditions as isOngoing this is treated as clearable.
        return (! VersionUtil.isBelowJellyBeanMR2()&& statusBarNotification!=null) ? statusBarNotification.isClearable() : true;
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
     * Returns false when nothing readable is found or when EXTRA_PROGRESS_MAX is above 0, and true
     * otherwise. A non-Integer max throws, gets logged, and yields true.
     */
    public boolean hasNoProgress() {
        // The texts are read up front on every platform, though only the branch below Jelly Bean
        // MR2 checks them directly.
        List<String> texts = getTexts();
        if(VersionUtil.isBelowJellyBeanMR2()) {
            if (texts == null || texts.size() <= 0){
                return false;
            }
        }else {
            // getTitle and getText may themselves fall back to the read texts, so false comes back
            // only when neither the extras nor the read lines give anything.
            if (TextUtils.isEmpty(getText()) && TextUtils.isEmpty(getTitle())){
                return false;
            }
        }
        try {
            // EXTRA_PROGRESS_MAX is looked at only from KitKat on; below that the method reaches
            // true once some text was found.
            if (VersionUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                if (notification != null && notification.extras != null) {
                    Object maxProg = notification.extras.get(Notification.EXTRA_PROGRESS_MAX);
                    // For example, a max of 100 returns false, while a max of 0 or no extra at all
                    // goes on to true.
                    if (maxProg != null && (Integer)maxProg > 0) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
