/*
 * Resolves drawables and colours for skinning, first from ThemeManager's resources and then from
 * the caller's own context, and applies them to views. Each setter catches exceptions. A drawable
 * missing from both places leaves a null background or image, while a missing colour falls back to
 * 0, a fully transparent colour int.
 */
package com.selsavan.point.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.manager.theme.ThemeManager;

public class ThemeUtil {

    /**
     * A failure in the skin lookup is logged with the current skin package and the id, and then
     * the same id is tried in the context's resources; null is returned when both fail.
     */
    public static Drawable getSkinDrawable(Context context, int id) {
        Drawable drawable;

        try {
            drawable = DrawableHelper.getDrawable(ThemeManager.getInstance().getResources(), id);
        } catch (Exception e1) {
            try {
                AppLogger.logInfo("未安装皮肤包或皮肤包中没有对应的Drawable资源：" + getSkinPackageName() + " : " + id);
                Resources resources = context.getResources();
                drawable = DrawableHelper.getDrawable(resources, id);
            } catch (Exception e2) {
                drawable = null;
            }
        }
        return drawable;
    }

    public static String getSkinPackageName() {
        return ThemeManager.getInstance().getCurrentPackage();
    }
    
    /**
     * View.setBackground exists from API 16, and older versions use setBackgroundDrawable; in both
     * branches a failed lookup clears the background.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setViewBackground(View view, int resourceId) {
        if (VersionUtil.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                view.setBackground(ThemeUtil.getSkinDrawable(view.getContext(), resourceId));
            } catch (Exception e) {
                view.setBackground(null);
            }
        } else {
            try {
                view.setBackgroundDrawable(ThemeUtil.getSkinDrawable(view.getContext(), resourceId));
            } catch (Exception e) {
                view.setBackgroundDrawable(null);
            }
        }
    }

    public static void setImageSkin(ImageView iv, int id) {
        try {
            iv.setImageDrawable(ThemeUtil.getSkinDrawable(iv.getContext(), id));
        } catch (Exception e) {
            iv.setImageDrawable(null);
        }
    }

    public static void setTextColorSkin(TextView tv, int id) {
        try {
            tv.setTextColor(ThemeUtil.getSkinColor(tv.getContext(), id));
        } catch (Exception e) {
        }
    }

    /**
     * True only when getPackageInfo returns info for the name; any exception leaves the result
     * false.
     */
    public static boolean isPackageInstalled(String packageName) {
        boolean ret = false;
        PackageInfo info = null;
        try {
            PackageManager pm = MyApplication.getInstance().getPackageManager();
            info = pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
        }
        if (info != null)
            ret = true;

        return ret;
    }

    /**
     * Falls back to the context's resources after logging the id in hex; 0, which is transparent
     * black, is returned when neither has the colour.
     */
    public static int getSkinColor(Context context, int id) {
        int color;

        try {
            color = ThemeManager.getInstance().getResources().getColor(id);
        } catch (Exception ex) {
            AppLogger.logInfo("未安装皮肤包或皮肤包中没有对应的Color资源：" + getSkinPackageName() + ", " + Integer.toHexString(id));
            Resources res = context.getResources();
            color = 0;
            try {
                color = res.getColor(id);
            } catch (Exception ex2) {
            }
        }

        return color;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackgroundColorSkin(View v, int colorId) {
        try {
            v.setBackgroundColor(ThemeUtil.getSkinColor(v.getContext(), colorId));
        } catch (Exception e) {
        }
    }

}
