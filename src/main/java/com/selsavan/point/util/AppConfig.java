/*
 * Holds a table that pairs package names with display labels, and global boolean flags shared
 * across the app as mutable static state.
 */
package com.selsavan.point.util;

public class AppConfig {

    public static final String[][] appLabels = new String[][] {
            {"com.tencent.mobileqq", "QQ"},
            {"com.tencent.mm", "微信"},
            {"com.android.mms", "短信"},
    };

    public static boolean isMessageEncrypted = false;
    public static boolean isGuideInFront = false;
    public static boolean isGuideRunning = false;
}
