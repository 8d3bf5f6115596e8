/*
 * Draws an indeterminate spinner. A ValueAnimator sweeps rotation from 0 to 1 every 1333 ms, each
 * update redraws both the drawable and the parent view, and each repeat moves on to the next
 * colour of the scheme. draw fills an optional circle and strokes a 270 degree arc inset inside
 * it, with a stroke width tied to the size set in updateSizes.
 */
package com.selsavan.point.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A spinner: an arc that turns over a round background, changing colour each turn.
 */
public class ProgressDrawable extends Drawable implements Animatable {
    /**
     * Index 0 is the default size and index 1 the large one; updateSizes maps its argument onto
     * them.
     */
    private static final int[] SIZES_DP = {40, 56};

    /**
     * Invalidated on every frame alongside the drawable, so the spinner redraws even without being
     * the view's drawable callback.
     */
    private final View parent;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private int backgroundColor;
    /**
     * Opaque black until setColorSchemeColors replaces it. draw and the repeat listener both index
     * this array, so it needs at least one colour.
     */
    private int[] colors = {0xff000000};
    private int size;
    private float rotation;
    private int colorIndex;

    public ProgressDrawable(Context context, View parent) {
        this.parent = parent;
        density = context.getResources().getDisplayMetrics().density;
        paint.setStrokeCap(Paint.Cap.ROUND);
        updateSizes(1);
        animator.setDuration(1333);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidateSelf();
                ProgressDrawable.this.parent.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                // Wraps around; with three colours the index goes 0, 1, 2, 0.
                colorIndex = (colorIndex + 1) % colors.length;
            }
        });
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setColorSchemeColors(int... colors) {
        this.colors = colors;
        // Resetting to the first colour keeps the index from pointing past the end of a shorter
        // array.
        colorIndex = 0;
    }

    /**
     * 0 is the large size, any other value the default one.
     */
    public void updateSizes(int size) {
        // Example at density 2: updateSizes(0) gives 112 px with a 7 px stroke, and any other
        // value gives 80 px with a 5 px stroke.
        this.size = (int) (SIZES_DP[size == 0 ? 1 : 0] * density);
        paint.setStrokeWidth(this.size / 16f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        // Zero, the default, means no background circle is drawn.
        if (backgroundColor != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        }
        // Inset by two stroke widths so the round-capped stroke stays inside the circle.
        float inset = paint.getStrokeWidth() * 2;
        RectF arc = new RectF(bounds.exactCenterX() - radius + inset, bounds.exactCenterY() - radius + inset,
                bounds.exactCenterX() + radius - inset, bounds.exactCenterY() + radius - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colors[colorIndex]);
        // As rotation goes from 0 to 1, the start angle goes from -90 (twelve o'clock) through a
        // full turn, always with a 270 degree sweep; rotation 0.25 starts the arc at 0, which is
        // three o'clock.
        canvas.drawArc(arc, rotation * 360f - 90f, 270f, false, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        animator.cancel();
        // Resetting the angle makes the next start, or a draw while stopped, begin at twelve
        // o'clock; the colour index is kept.
        rotation = 0;
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
