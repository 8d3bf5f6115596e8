/*
 * Looks up views with an unchecked cast to the caller's expected type, and tests whether a screen
 * point falls inside a view.
 */
package com.selsavan.point.shortcut;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

public class ViewUtils {

    public static <E extends View> E findView(Activity activity, int resId) {
        View v = null;
        try {
            v = activity.findViewById(resId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The cast is unchecked. A wrong expected type fails with ClassCastException at the
        // caller's assignment, not here. Exceptions from the lookup are caught, and null is
        // returned.
        return (E) v;
    }


    public static <E extends View> E findView(View view, int resId) {
        View v = null;
        try {
            v = view.findViewById(resId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (E) v;
    }

    public static boolean isPointInView(View v, int x, int y) {
        Rect r = new Rect();
        v.getDrawingRect(r);
        int[] windowArr = new int[2];
        v.getLocationOnScreen(windowArr);
        // Moves left and top to the view's screen position and shifts right and bottom by the same
        // amount. Example: a 100 × 50 view at screen position (20, 30) with no scroll covers (20,
        // 30) to (120, 80). So x and y must be screen coordinates.
        r.left = windowArr[0];
        r.top = windowArr[1];
        r.right += windowArr[0];
        r.bottom += windowArr[1];
        return r.contains(x, y);
    }

}
