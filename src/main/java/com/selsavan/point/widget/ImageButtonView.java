package com.selsavan.point.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.selsavan.point.shortcut.PressFeedback;

/**
 * Splits the button into two full-size stacked children: a background layer below and a click
 * layer on top.
 */
public class ImageButtonView extends FrameLayout {

    private View backgroundView;
    private View clickView;

    public ImageButtonView(Context context) {
        super(context);
        this.initViews();
    }

    public ImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    public ImageButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }

    private void initViews() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        backgroundView = new View(getContext());
        // Added first so it draws beneath clickView.
        this.addView(backgroundView, layoutParams);

        clickView = new View(getContext());
        this.addView(clickView, layoutParams);
        // The press effect sits on the top layer so it always shows over the background image.
        PressFeedback.applyClickEffect(clickView);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // The background goes to the child view, so the frame's own background stays empty and the
        // effect layer stays above it. One set while the base constructor runs (a layout's
        // background attribute) comes before the child exists and stays the frame's own.
        if (backgroundView == null) {
            super.setBackgroundDrawable(background);
            return;
        }
        backgroundView.setBackgroundDrawable(background);
    }

    @Override
    public void setBackgroundResource(int resid) {
        backgroundView.setBackgroundResource(resid);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The click layer covers the whole frame, so a tap anywhere reaches this listener.
        clickView.setOnClickListener(listener);
    }
}
