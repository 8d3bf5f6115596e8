package com.evrarel.frame.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.widget.Toast;

/**
 * Store, share, web and mail intents, and the toasts and theme lookups the screens use. Each
 * intent may leave an Activity, so each carries FLAG_ACTIVITY_NEW_TASK.
 */
public class AppHelper2 extends AppHelper {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static void showToastRes(Context context, int msgId) {
        Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The resource id a theme attribute points at, 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    private static boolean startView(Context context, String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The store app's page of the package, or its web page when no store app is there.
     */
    public static void openMarket(Context context, String pkg) {
        if (!startView(context, concat("market://details?id=", pkg))) {
            startView(context, concat("https://play.google.com/store/apps/details?id=", pkg));
        }
    }

    public static void openStorePage(Context context) {
        openMarket(context, context.getPackageName());
    }

    public static void openUrl(Context context, String url) {
        startView(context, url);
    }

    public static void sharePackage(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, concat("https://play.google.com/store/apps/details?id=", pkg));
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void mailTo(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(concat("mailto:", address)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
