/*
 * Collects small static helpers: the pixel distance between two points, a country check on the
 * default locale, cache-key builders for notification sources, and vibration through the system
 * service.
 */
package com.selsavan.point.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Vibrator;

import com.selsavan.point.MyApplication;
import com.selsavan.point.model.NotificationSource;
import com.selsavan.point.shortcut.AppLogger;

import java.util.Locale;

public class AppUtils {

    public static int distance(Point start, Point end) {
        // Example: from (0,0) to (3,4) hypot gives 5.0, which is cast to 5; fractional distances
        // are truncated toward zero.
        return (int) Math.hypot(start.x - end.x, start.y - end.y);
    }

    public static boolean isChina() {
        return isChinaLocale();
    }

    private static boolean isChinaLocale() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        AppLogger.logInfo("------------------" + country);
        // The country code is compared ignoring case, so both CN and cn match.
        return "cn".equalsIgnoreCase(country);
    }

    public static String buildIconKey(NotificationSource source) {
        if (source == null) {
            return "";
        }
        // Package name and time are joined with no separator; a null source gives an empty key.
        return "_icon_" + source.getPackageName() + source.getTime();
    }

    public static String buildPreviewKey(NotificationSource source) {
        if (source == null) {
            return "";
        }
        return "_preview_" + source.getPackageName() + source.getTime();
    }

    public static void vibrateShort() {
        vibrate(50);
    }

    public static void vibrate(long millis) {
        ((Vibrator) MyApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
    }
}
