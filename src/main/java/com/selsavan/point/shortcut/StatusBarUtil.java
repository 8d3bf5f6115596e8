/*
 * Colours the activity's status bar with a darkened shade of a given colour. On API 21 and up, the
 * window paints the bar itself. On API 19 and 20, the status bar is made translucent and a
 * coloured view the height of the bar is added to the content view. The content's first child is
 * then told to fit system windows, so its layout is padded below the bar. Older versions are left
 * unchanged.
 */
package com.selsavan.point.shortcut;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class StatusBarUtil {

    // Darkens the color by alpha/255 and returns it fully opaque.
    private static int applyAlpha(int color, int alpha) {
        // With color 0xFF336699 and alpha 112, k = 1 - 112/255 ≈ 0.561, giving r 29, g 57 and b
        // 86, that is 0xFF1D3956; alpha 0 keeps the channels as they are.
        float k = alpha / 255f;
        k = 1 - k;

        int a = (int) (255 * 1.0f + 0.5f);
        int r = (int) ((color >> 16 & 0xff) * k + 0.5);
        int g = (int) ((color >> 8 & 0xff) * k + 0.5);
        int b = (int) ((color & 0xff) * k + 0.5);
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int getStatusBarHeight(Context ctx) {
        int result = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        result = ctx.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    private static void setupContentView(Activity act) {
        ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
        // Expects the content view's first child to be a ViewGroup; the status bar view is added
        // after it, so index 0 is still the activity's own layout.
        ViewGroup contentChild = (ViewGroup) content.getChildAt(0);
        contentChild.setFitsSystemWindows(true);
        contentChild.setClipToPadding(true);
    }

    public static void setStatusBarTint(Activity act, int color) {
        setStatusBarTintWithAlpha(act, color, 112);
    }

    public static void setStatusBarTintWithAlpha(Activity act, int color, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only takes effect when the window draws system bar backgrounds and
            // the translucent flag is cleared.
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            act.getWindow().setStatusBarColor(applyAlpha(color, alpha));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            View statusBarView = createStatusBarView(act, color, alpha);
            ViewGroup content = (ViewGroup) act.getWindow().getDecorView().findViewById(android.R.id.content);
            content.addView(statusBarView);

            setupContentView(act);
        }
    }

    private static View createStatusBarView(Activity act, int color, int alpha) {
        // create the status bar view
        View statusBarView = new View(act);
        // create a LayoutParams
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(act));
        statusBarView.setLayoutParams(lp);
        int statusBarColor = applyAlpha(color, alpha);
        statusBarView.setBackgroundColor(statusBarColor);
        return statusBarView;
    }

    public static void setStatusBarTintOpaque(Activity act, int color) {
        setStatusBarTintWithAlpha(act, color, 0);
    }

}
