/*
 * Clips the children's drawing to a circle centred on the view. setProgress stores the value and
 * invalidates, and dispatchDraw rebuilds the circle from the current content rect on every frame,
 * so an animator calling setProgress repeatedly grows or shrinks the visible area.
 */
package com.selsavan.point.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.selsavan.point.shortcut.ScreenUtil;

/**
 * Draws its children only inside a circle around its centre: the panel's reveal. The progress is
 * in the units MainDialogLayer works in, the diagonal of ScreenUtil.getContentRect(): the circle is
 * progress times that diagonal wide. So popupWidth / diagonal gives a circle as wide as the panel,
 * and 1 a circle past every corner of it, which shows everything.
 */
public class RoundShowLayout extends FrameLayout {

    private final Path clipPath = new Path();
    /**
     * Starts at 1 so everything shows until a reveal sets a smaller value.
     */
    private float progress = 1.0f;

    public RoundShowLayout(Context context) {
        super(context);
    }

    public RoundShowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundShowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Rect contentRect = ScreenUtil.getContentRect();
        // Half of the diagonal times progress: a 1080 by 1920 content rect has a diagonal near
        // 2203, so progress 0.5 gives a radius near 551.
        float radius = (float) (Math.hypot(contentRect.width(), contentRect.height()) * progress / 2);

        clipPath.reset();
        clipPath.addCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, Path.Direction.CW);

        // Restoring to the saved count keeps the clip from reaching whatever the parent draws
        // after this view.
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
