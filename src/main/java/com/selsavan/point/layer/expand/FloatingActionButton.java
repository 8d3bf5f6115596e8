/*
 * A frame that holds one centred, non-clickable content view, so taps land on the frame, and that
 * places itself as a window through WindowManager layout params. setPosition moves the window once
 * it is attached, and before that keeps the params as the frame's own layout params.
 */
package com.selsavan.point.layer.expand;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.think.touchmaster.white.R;

public class FloatingActionButton extends FrameLayout {
    private View contentView;

    protected FloatingActionButton(Context context) {
        super(context);
    }

    /**
     * setBackground exists only from API 16 (JELLY_BEAN); older systems get the older
     * setBackgroundDrawable call instead.
     */
    private void setBackgroundCompat(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(drawable);
        } else {
            this.setBackgroundDrawable(drawable);
        }
    }

    public WindowManager getWindowManager() {
        return (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Gravity is forced to center even on
     * caller-supplied params. The content is made unclickable so taps land on this frame.
     */
    public void setContentView(View view, LayoutParams layoutParams) {
        this.contentView = view;
        // Without caller params the content wraps its own size, with an equal margin on all four
        // sides taken from the action_button_content_margin dimension.
        if (layoutParams == null) {
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            int margin = this.getResources().getDimensionPixelSize(R.dimen.action_button_content_margin);
            layoutParams.setMargins(margin, margin, margin, margin);
        }

        layoutParams.gravity = Gravity.CENTER;
        view.setClickable(false);
        this.addView(view, layoutParams);
    }

    public void setPosition(WindowManager.LayoutParams layoutParams) {
        try {
            // A parent means the frame has already been added as a window, so WindowManager has to
            // move it; before that, the params are stored for the later add.
            if (this.getParent() != null) {
                this.getWindowManager().updateViewLayout(this, layoutParams);
            } else {
                this.setLayoutParams(layoutParams);
            }

        } catch (ClassCastException e) {
            throw new ClassCastException("layoutParams must be an instance of WindowManager.LayoutParams, since this FAB is a systemOverlay");
        }
    }
}
