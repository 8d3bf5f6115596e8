/*
 * Draws concentric circles behind the layout's content that grow and fade out in a repeating,
 * staggered loop. initAttributes reads colour, size, timing and count from the layout attributes,
 * adds one centred circle view per ripple and builds one AnimatorSet that scales each circle up
 * while fading it out. startRipple shows the circles and starts the set, stopRipple ends it, and
 * running keeps each of them from acting twice in a row. Only the constructors that take
 * attributes set anything up.
 */
package com.selsavan.point.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.think.touchmaster.white.R;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {

    private static final int DEFAULT_RIPPLE_COUNT = 6;
    private static final int DEFAULT_DURATION_TIME = 3000;
    private static final float DEFAULT_SCALE = 6.0f;
    private static final int DEFAULT_FILL_TYPE = 0;
    private Paint paint;
    private boolean running = false;
    private int rippleColor;
    private float strokeWidth;
    private float radius;
    private int duration;
    private int rippleCount;
    private int delay;
    private AnimatorSet animatorSet;
    private ArrayList<Animator> animators;
    private ArrayList<RippleView> rippleViews = new ArrayList<RippleView>();
    private LayoutParams layoutParams;
    private float scale;
    private int style;

    public RippleBackground(Context context) {
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // In the layout editor nothing is read or added, leaving the layout without ripples.
        if (!isInEditMode()) {
            if (attrs == null) {
                throw new IllegalArgumentException("Attributes should be provided to this view,");
            }
            // attribute indices: color, stroke width, radius, duration, ripple amount, scale, type
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);
            rippleColor = typedArray.getColor(R.styleable.RippleBackground_rb_color, ResourcesCompat.getColor(getResources(), R.color.rippleColor, null));
            strokeWidth = typedArray.getDimension(R.styleable.RippleBackground_rb_edgeWidth, getResources().getDimension(R.dimen.rippleStrokeWidth));
            radius = typedArray.getDimension(R.styleable.RippleBackground_rb_initialRadius, getResources().getDimension(R.dimen.rippleRadius));
            duration = typedArray.getInt(R.styleable.RippleBackground_rb_loopDuration, DEFAULT_DURATION_TIME);
            rippleCount = typedArray.getInt(R.styleable.RippleBackground_rb_rippleCount, DEFAULT_RIPPLE_COUNT);
            scale = typedArray.getFloat(R.styleable.RippleBackground_rb_scale, DEFAULT_SCALE);
            style = typedArray.getInt(R.styleable.RippleBackground_rb_type, DEFAULT_FILL_TYPE);
            typedArray.recycle();

            // Gap between ripple starts: the defaults of 3000 ms over 6 ripples put them 500 ms
            // apart, at 0, 500 and on through 2500 ms. A count of 0 makes this integer division
            // throw ArithmeticException.
            delay = duration / rippleCount;
            paint = new Paint();
            paint.setAntiAlias(true);

            // A filled circle needs no edge, so the width is zeroed before it feeds the view size
            // and the drawn radius.
            if (style == DEFAULT_FILL_TYPE) {
                strokeWidth = 0;
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
            }
            paint.setColor(rippleColor);

            // Each circle view is a square of twice the radius plus the edge width: radius 64 and
            // edge 2 give 132 px, centred in this layout.
            layoutParams = new LayoutParams((int) ((radius + strokeWidth) * 2), (int) ((radius + strokeWidth) * 2));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);

            animatorSet = new AnimatorSet();
            // An interpolator set on the AnimatorSet is passed on to every child animation, so
            // each ripple eases in and out.
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

            animators = new ArrayList<Animator>();

            for (int i = 0; i < rippleCount; i++) {
                RippleView rippleView = new RippleView(getContext());
                addView(rippleView, layoutParams);
                rippleViews.add(rippleView);
                // The property names resolve to setScaleX, setScaleY and setAlpha on the circle
                // view. With repeat mode RESTART, each loop jumps back to scale 1 and alpha 1.
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, scale);
                scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
                // Every ripple repeats with the same period but starts i gaps later, which keeps
                // the circles evenly spaced in time.
                scaleXAnimator.setStartDelay(i * delay);
                scaleXAnimator.setDuration(duration);
                animators.add(scaleXAnimator);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, scale);
                scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
                scaleYAnimator.setStartDelay(i * delay);
                scaleYAnimator.setDuration(duration);
                animators.add(scaleYAnimator);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f);
                alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
                alphaAnimator.setStartDelay(i * delay);
                alphaAnimator.setDuration(duration);
                animators.add(alphaAnimator);
            }
            animatorSet.playTogether(animators);
        }
    }

    public void startRipple() {
        // Calling this again while running does nothing, and so does a view built without
        // attributes, which has no ripples.
        if (!isRippling() && animatorSet != null) {
            for (RippleView rippleView : rippleViews) {
                rippleView.setVisibility(VISIBLE);
            }
            animatorSet.start();
            running = true;
        }
    }

    /**
     * Does nothing unless startRipple ran. The circles stay in the layout and are not hidden again
     * here.
     */
    public void stopRipple() {
        if (isRippling()) {
            animatorSet.end();
            running = false;
        }
    }

    public boolean isRippling() {
        return running;
    }

    private class RippleView extends View {

        public RippleView(Context context) {
            super(context);
            // Hidden until startRipple, so no circle shows before the animation runs.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle is centred on half the shorter side and pulled in by the edge width so a
            // stroke stays inside the view: a 132 px view with edge 2 gets centre 66 and radius
            // 64.
            int dimension = Math.min(getWidth(), getHeight());
            int radius = dimension / 2;
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
        }
    }
}
