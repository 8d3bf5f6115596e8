/*
 * Derives pixel sizes and layout rectangles from the default display, the app's resources and the
 * current orientation setting. Most methods first sort the display's width and height into a short
 * side and a long side. They then place that pair according to isLandscape, so results follow the
 * configuration rather than the order in which the display reported its sides. getPopupRect builds
 * on getContentRect, and getScreenSize keeps one shared Point. Every method reaches the system
 * through MyApplication.getInstance(), so that instance must exist before any call.
 */
package com.selsavan.point.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.selsavan.point.MyApplication;
import com.selsavan.point.layer.EyeProtectLayer;

public class ScreenUtil {

    /**
     * Adding 0.5 before truncating rounds positive input to the nearest pixel; at density 3.0, 72
     * dp gives 216 px and 10.3 dp gives 31.4, which becomes 31.
     */
    public static int dp2px(float dpValue) {
        final float scale = MyApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns a rectangle centred on the screen. On a 1080x1920 display at density 3.0, landscape
     * gives a box 777 wide (72% of 1080) and 993 tall (777 + 216), at x=(1920-777)/2=571 and
     * y=(1080-993)/2=43. Portrait gives the full 1080 width and 1188+216=1404 height, at x=0 and
     * y=(1920-1404)/2=258.
     */
    public static Rect getContentRect() {
        WindowManager wm = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        int vWidth, vHeight;
        if (width > height) {
            vWidth = height;
            vHeight = width;
        } else {
            vWidth = width;
            vHeight = height;
        }
        Rect rect;
        if (isLandscape()) {
            int contentWidth = (int) (vWidth * 0.72);
            int contentHeight = contentWidth + dp2px(72);
            int x = (vHeight - contentWidth) / 2;
            int y = (vWidth - contentHeight)/ 2;
            rect = new Rect(x, y, x + contentWidth, y + contentHeight);
        } else {
            int contentWidth = (int) (vWidth * 1.0);
            int contentHeight = (int) (vWidth * 1.1) + dp2px(72);
            int x = (vWidth - contentWidth) / 2;
            int y = (vHeight - contentHeight)/ 2;
            rect = new Rect(x, y, x + contentWidth, y + contentHeight);
        }
        return rect;
    }

    /**
     * True only when the device reports neither a permanent menu key nor a back key; both flags
     * are logged first.
     */
    public static boolean hasNoMenuKey(Context ctx) {
        boolean hasPermanentMenuKey = ViewConfiguration.get(ctx).hasPermanentMenuKey();
        boolean deviceHasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        AppLogger.logInfo("-----------------" + hasPermanentMenuKey + "," + deviceHasBackKey);

        return !hasPermanentMenuKey && !deviceHasBackKey;
    }

    /**
     * The popup takes the landscape content size, but its offsets are measured inside
     * getContentRect's width and height, not the screen, so the result is relative to the content
     * area; in the portrait example above, (1080-777)/2=151 and (1404-993)/2=205.
     */
    public static Rect getPopupRect() {
        WindowManager wm = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        int vWidth = width > height ? height : width;

        int contentWidth = (int) (vWidth * 0.72);
        int contentHeight = contentWidth + dp2px(72);
        Rect contentRect = getContentRect();
        int x = (contentRect.width() - contentWidth) / 2;
        int y = (contentRect.height() - contentHeight)/ 2;

        return new Rect(x, y, x + contentWidth, y + contentHeight);
    }

    /**
     * A square whose side is 72% of the short screen side; it is centred in landscape, but in
     * portrait it is centred only horizontally and placed 30 dp from the top.
     */
    public static Rect getSideRect() {
        WindowManager wm = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        int vWidth, vHeight;
        if (width > height) {
            vWidth = height;
            vHeight = width;
        } else {
            vWidth = width;
            vHeight = height;
        }

        Rect rect;
        int contentSize = (int) (vWidth * 0.72);
        if (isLandscape()) {
            int x = (vHeight - contentSize) / 2;
            int y = (vWidth - contentSize)/ 2;
            rect = new Rect(x, y, x + contentSize, y + contentSize);
        } else {
            int x = (vWidth - contentSize) / 2;
            int y = dp2px(30);
            rect = new Rect(x, y, x + contentSize, y + contentSize);
        }

        return rect;
    }

    /**
     * dp2px(0) truncates 0.5 to 0, so this always returns 0.
     */
    public static int getZeroPixels() {
        return dp2px(0);
    }

    /**
     * Width and height exactly as the display reports them, with no reordering.
     */
    public static Point getDisplaySize() {
        WindowManager wm = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        return new Point(width, height);
    }

    private static Point screenSize;

    /**
     * The same Point on every call, first taken from getOrientedSize; MyApplication re-orders it
     * when the configuration changes.
     */
    public static Point getScreenSize() {
        if (screenSize == null) {
            screenSize = getOrientedSize();
        }
        return screenSize;
    }

    /**
     * A 1080x1920 display yields (1920,1080) when the configuration is landscape and (1080,1920)
     * otherwise, whichever way round the display reported it.
     */
    public static Point getOrientedSize() {
        WindowManager wm = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        int vWidth, vHeight;
        if (width > height) {
            vWidth = height;
            vHeight = width;
        } else {
            vWidth = width;
            vHeight = height;
        }

        Point point = new Point();
        if (isLandscape()) {
            point.x = vHeight;
            point.y = vWidth;
        } else {
            point.x = vWidth;
            point.y = vHeight;
        }

        return point;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Point getRealSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        return new Point(width, height);
    }

    public static boolean isLandscape() {
        return MyApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getOrientation() {
        return MyApplication.getInstance().getResources().getConfiguration().orientation;
    }

    /**
     * Looks up the framework's status_bar_height dimension and returns 0 when the identifier is
     * not found.
     */
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = MyApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = MyApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    public static int getNavigationBarHeight() {
        Resources resources = MyApplication.getInstance().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        return resources.getDimensionPixelSize(resourceId);
    }

    public static boolean isFullScreen() {
        // True while the eye-protect layer is dimmed, that is while it sits at the screen's top-left
        // corner with no status bar above it.
        return EyeProtectLayer.getInstance().isDimmed();
    }

}
