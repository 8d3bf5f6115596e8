/*
 * Draws the largest circle that fits the view twice: once white, then in color_small_dot inset by
 * a rim, which leaves a white ring. The paint is built once in init and recoloured on each draw.
 */
package com.selsavan.point.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.think.touchmaster.white.R;

/**
 * The floating dot's badge in top_layer: a small round mark with a white rim. SmallDotLayer only
 * shows and hides it.
 */
public class SmallDotView extends View {

    private Paint paint;

    public SmallDotView(Context context) {
        super(context);
        init();
    }

    public SmallDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmallDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // Uses the smaller half-side so a non-square view still gets a whole circle: a 40 by 30 px
        // view gives radius 15 and a rim of 2.5.
        float radius = Math.min(cx, cy);
        // The rim is a sixth of the radius, at least one pixel.
        float rim = Math.max(1.0f, radius / 6.0f);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        // Drawn second and smaller, so only the outer band of the white circle stays visible.
        paint.setColor(getResources().getColor(R.color.color_small_dot));
        canvas.drawCircle(cx, cy, radius - rim, paint);
    }
}
