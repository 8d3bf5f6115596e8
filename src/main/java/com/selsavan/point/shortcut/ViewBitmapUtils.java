/*
 * Renders a view off-screen into an ARGB_8888 bitmap after forcing a fixed measure and layout.
 */
package com.selsavan.point.shortcut;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewBitmapUtils {
    public static Bitmap captureView(View view, int width, int height) {
        Bitmap bitmap = null;
        if (view != null) {
            // The view is measured at exactly 75% of the display width by 70 dp. Example: a 1080
            // px wide display at density 3.0 gives 810 × 210.
            int btnWidth = (int) (ScreenUtil.getDisplaySize().x *0.75);
            int btnHeight = ScreenUtil.dp2px(70);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(btnWidth, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(btnHeight, View.MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            // A null view or a zero measured size returns null.
            if (w > 0 && h > 0) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
            }
        }
        return bitmap;
    }
}
