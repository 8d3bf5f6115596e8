/*
 * Formats millisecond durations as minutes:seconds, and epoch milliseconds as date-time text in
 * the default time zone.
 */
package com.selsavan.point.shortcut;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    public static String formatDuration(int duration) {
        // Rounded to whole seconds first, so 59600 gives "01:00", not "00:00".
        int time = Math.round(duration / 1000.0f);
        // Minutes are not capped at 59, so 3,725,000 ms gives 3725 s and "62:05".
        int min = time / 60;
        int sec = time % 60;
        String t = String.format("%02d", min) + ":";
        t += String.format("%02d", sec);
        return t;
    }

    public static String formatDateTime(long time) {
        String t = "";

        Date date = new Date(time);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        t = df.format(date);

        return t;
    }

    public static String formatCompactDateTime(long time) {
        String t = "";

        Date date = new Date(time);
        // Uses the same fields as formatDateTime without separators, giving fourteen digits for
        // four-digit years.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        t = df.format(date);

        return t;
    }

}
