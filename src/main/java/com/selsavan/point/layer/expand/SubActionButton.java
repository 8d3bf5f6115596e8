/*
 * A clickable frame that serves as one menu item. It takes optional layout params, a background
 * that falls back to transparent, and one non-clickable content view, so touches reach the frame
 * itself. The builder starts from a square size taken from a dimension resource, with top-left
 * gravity, and passes its fields straight to the constructor.
 */
package com.selsavan.point.layer.expand;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.think.touchmaster.white.R;

public class SubActionButton extends FrameLayout {

    public SubActionButton(Context context, LayoutParams layoutParams,
                            Drawable backgroundDrawable, View contentView,
                            LayoutParams contentParams) {

        super(context);

        // Null keeps the frame's default layout params; the builder always supplies some unless
        // setLayoutParams(null) is called.
        if (layoutParams != null) {
            this.setLayoutParams(layoutParams);
        }
        // Without a drawable of its own the button is transparent.
        this.setBackgroundCompat(backgroundDrawable != null ? backgroundDrawable : new ColorDrawable(Color.TRANSPARENT));
        if (contentView != null) {
            this.setContentView(contentView, contentParams);
        }

        this.setClickable(true);
    }

    private void setBackgroundCompat(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(drawable);
        } else {
            this.setBackgroundDrawable(drawable);
        }
    }

    public void setContentView(View view) {
        this.setContentView(view, null);
    }

    public void setContentView(View view, LayoutParams layoutParams) {
        // Unlike the floating button, caller params are used as given, gravity included; only null
        // gets the wrapped, centred default, with the sub_action_button_content_margin on all
        // sides.
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            int margin = this.getResources().getDimensionPixelSize(
                    R.dimen.sub_action_button_content_margin);
            layoutParams.setMargins(margin, margin, margin, margin);
        }
        view.setClickable(false);
        this.addView(view, layoutParams);
    }

    // ==========
    // BUILDER
    // ==========

    public static class SubActionButtonBuilder {
        private Context context;
        private Drawable background;

        public SubActionButtonBuilder(Context context) {
            this.context = context;
            // Default size is a square of sub_action_button_size pixels; setLayoutParams can
            // replace it.
            int size = context.getResources().getDimensionPixelSize(
                    R.dimen.sub_action_button_size);
            this.setLayoutParams(new LayoutParams(size, size, Gravity.TOP
                    | Gravity.LEFT));
        }

        /**
         * Declared after the constructor but with no initializer, so the value the constructor
         * stores through setLayoutParams is kept.
         */
        private LayoutParams layoutParams;
        private View contentView;
        private LayoutParams contentLayoutParams;

        public SubActionButtonBuilder setContent(View view, LayoutParams params) {
            this.contentView = view;
            this.contentLayoutParams = params;

            return this;
        }

        public SubActionButtonBuilder setLayoutParams(LayoutParams params) {
            this.layoutParams = params;

            return this;
        }

        public SubActionButton build() {
            // background is passed even when it is null, and in that case the constructor uses a
            // transparent drawable.
            return new SubActionButton(this.context, this.layoutParams,
                    this.background, this.contentView, this.contentLayoutParams);
        }

    }
}
