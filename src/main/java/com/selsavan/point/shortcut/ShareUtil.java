/*
 * Static shortcuts for rating in the store, sharing, opening social and vendor pages, sending
 * support mail and checking installed packages. All of them run against the application context
 * through AppHelper's static helpers. The page openers swallow any exception from openUrl, so any
 * failure there stays silent.
 */
package com.selsavan.point.shortcut;

import android.content.Context;
import android.content.pm.PackageManager;

import com.selsavan.point.MyApplication;
import com.evrarel.frame.utils.AppHelper;

/**
 * Extends AppHelper to reach its static helpers directly.
 */
public class ShareUtil extends AppHelper {
    public static void rateApp() {
        openStorePage(MyApplication.getInstance());
    }

    /**
     * getPackageInfo throws when the package is absent, so reaching the next line means it is
     * installed; any exception yields false.
     */
    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        boolean ret = false;

        try {
            pm.getPackageInfo(packageName, 0);
            ret = true;
        }catch (Exception ex) {
        }

        return ret;
    }

    public static void shareApp() {
        sharePackage(MyApplication.getInstance(), MyApplication.getInstance().getPackageName());
    }

    private static final String FACEBOOK_URL = "https://social.example/app-page/";

    /**
     * Starts from the web page address and, only when the package checked here is installed and
     * enabled, wraps that address in the app's own link scheme; an absent package leaves the web
     * address.
     */
    public static void openFacebook() {
        Context act = MyApplication.getInstance();
        String facebookUrl = FACEBOOK_URL;
        try {
            if (act.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
                facebookUrl = AppHelper.concat("fb://facewebmodal/f?href=", FACEBOOK_URL);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        try {
            openUrl(act, facebookUrl);
        } catch (Exception ex) {
        }
    }

    public static void openGooglePlus() {
        MyApplication act = MyApplication.getInstance();
        try {
            openUrl(act, "https://community.example/app-group");
        } catch (Exception ex) {
        }
    }

    public static void openTwitter() {
        MyApplication act = MyApplication.getInstance();
        try {
            openUrl(act, "https://microblog.example/app-page");
        } catch (Exception ex) {
        }
    }

    public static void openWebsite() {
        MyApplication act = MyApplication.getInstance();
        try {
            openUrl(act, "http://www.vendor.example");
        } catch (Exception ex) {
        }
    }

    public static void sendEmail() {
        mailTo(MyApplication.getInstance(), "support@vendor.example");
    }

    /**
     * True only when the first package is not installed and the second one is.
     */
    public static boolean hasGooglePlusNoFacebook() {
        boolean ret = false;

        PackageManager pm = MyApplication.getInstance().getPackageManager();
        ret = !isPackageInstalled(pm, "com.facebook.katana") && isPackageInstalled(pm, "com.google.android.apps.plus");

        return ret;
    }
}
