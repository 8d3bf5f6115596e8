/*
 * Image view that flashes a tinted copy of its bitmap to show a fingerprint result. setState picks
 * the tint and restarts a 400 ms animator whose fraction drives onDraw. There, two tinted slices
 * grow from opposite corners over the normal image. run is posted 3000 ms after each start and
 * sets the fraction back to 0, which hides the overlay until the next setState.
 */
package com.evrarel.lib_protect;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.animation.AnimatorCompatHelper;
import android.support.v4.animation.AnimatorUpdateListenerCompat;
import android.support.v4.animation.ValueAnimatorCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FingerPrintStateView extends ImageView implements AnimatorUpdateListenerCompat, Runnable {
    private ValueAnimatorCompat animator;
    /**
     * Animation progress from 0 to 1. At 0, onDraw adds nothing to the plain image.
     */
    private float fraction;
    /**
     * 0 draws only the plain image, 1 tints the overlay green and 2 tints it red.
     */
    private int state;
    private Paint paint;

    public FingerPrintStateView(Context context) {
        super(context);
        fraction = 0f;
        state = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    public FingerPrintStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fraction = 0f;
        state = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    public FingerPrintStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fraction = 0f;
        state = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    @TargetApi(21)
    public FingerPrintStateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        fraction = 0f;
        state = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    private void startAnimation() {
        try {
            // Removing the pending reset and the old animator makes quick repeated setState calls
            // restart from 0, with only the latest reset timer left.
            removeCallbacks(this);
            if(animator != null) {
                animator.cancel();
            }
        }
        catch (Exception ignored) {
        }

        // The empty animator only supplies a fraction, which reaches the view through
        // onAnimationUpdate.
        animator = AnimatorCompatHelper.emptyValueAnimator();
        animator.setDuration(400);
        animator.setTarget(this);
        animator.addUpdateListener(this);
        animator.start();

        // Reset the state overlay after a while
        postDelayed(this, 3000);
    }

    public void setState(int state) {
        this.state = state;
        startAnimation();
        invalidate();
    }

    @Override
    public void onAnimationUpdate(ValueAnimatorCompat animation) {
        fraction = animation.getAnimatedFraction();

        // postInvalidate queues a redraw and can also be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(fraction == 0)
            return;

        if(state == 0)
            return;

        // From here on, the drawable must be a BitmapDrawable, since its bitmap is cast and read
        // below.
        if(getDrawable() == null)
            return;

        if(state == 1) {
            paint.setColorFilter(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP));
        }
        else if(state == 2) {
            paint.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP));
        }

        // Example: at fraction 0.5, with a 200x200 view and a 100x100 bitmap, the bitmap's
        // top-left 50x50 fills view rect (0,0,100,100). Its bottom-right 50x50 fills
        // (100,100,200,200). At fraction 1, both copies cover the whole view.
        float sX = this.fraction;
        float sY = this.fraction;
        float wR = 1 - this.fraction;
        float hR = 1 - this.fraction;

        final int width = getWidth();
        final int height = getHeight();
        Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int subW = (int) (w * sX);
        int subH = (int) (h * sY);

        // Tinted copy grows in from the top-left and the bottom-right corners
        canvas.drawBitmap(bitmap, new Rect(0, 0, subW, subH), new Rect(0, 0, (int) (width * sX), (int) (height * sY)), paint);
        canvas.drawBitmap(((BitmapDrawable) getDrawable()).getBitmap(), new Rect(w - subW, h - subH, w, h), new Rect((int) (width * wR), (int) (height * hR), width, height), paint);
    }

    @Override
    public void run() {
        // Clears only the overlay. state is kept, so the next animation reuses the same tint.
        this.fraction = 0f;
        postInvalidate();
    }
}
