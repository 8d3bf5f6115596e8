/*
 * Gives views a darkened pressed state by wrapping their current background in a
 * StateListDrawable. Every public method is a named entry point for some kind of view, and all of
 * them do exactly the same thing through addPressedLayer.
 */
package com.selsavan.point.shortcut;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Press feedback: a view's background gains a translucent layer while it is pressed. It leaves the
 * touch listener and an image's drawable alone, since adapters and skins set those.
 */
public class PressFeedback {
    /**
     * Black at about one fifth opacity (alpha 0x33 out of 0xff).
     */
    private static final int PRESSED_COLOR = 0x33000000;

    private static void addPressedLayer(View view) {
        Drawable normal = view.getBackground();
        // A view with no background gets a transparent one, so the pressed layer has something to
        // sit on and the normal state stays invisible.
        if (normal == null) {
            normal = new ColorDrawable(Color.TRANSPARENT);
        }
        StateListDrawable states = new StateListDrawable();
        // The pressed entry is added first because StateListDrawable uses the first matching
        // entry, and the empty state set below matches every state.
        states.addState(new int[]{android.R.attr.state_pressed},
                new LayerDrawable(new Drawable[]{normal, new ColorDrawable(PRESSED_COLOR)}));
        states.addState(new int[0], normal);
        // Each call wraps whatever background is there now, so calling again on the same view
        // wraps the earlier result and stacks another overlay.
        view.setBackgroundDrawable(states);
    }

    public static void applyClickFeedback(View view) {
        addPressedLayer(view);
    }

    public static void applyTouchEffect(View view) {
        addPressedLayer(view);
    }

    public static void setPressEffect(View view) {
        addPressedLayer(view);
    }

    public static void setImagePressEffect(ImageView view) {
        addPressedLayer(view);
    }

    public static void applyLayoutEffect(View view) {
        addPressedLayer(view);
    }

    public static void applyItemEffect(View view) {
        addPressedLayer(view);
    }

    public static void applyIconEffect(ImageView view) {
        addPressedLayer(view);
    }

    public static void setupListItem(View view) {
        addPressedLayer(view);
    }

    public static void prepareGroupView(View view) {
        addPressedLayer(view);
    }

    public static void prepareChildView(View view) {
        addPressedLayer(view);
    }

    public static void setupGridItem(View view) {
        addPressedLayer(view);
    }

    public static void applyDefaults(View view) {
        addPressedLayer(view);
    }

    public static void applyCloseSkin(ImageView view) {
        addPressedLayer(view);
    }

    public static void setTextTouchFeedback(TextView view) {
        addPressedLayer(view);
    }

    public static void setImageTouchFeedback(ImageView view) {
        addPressedLayer(view);
    }

    public static void applyIconStyle(ImageView view) {
        addPressedLayer(view);
    }

    public static void applyItemStyle(View view) {
        addPressedLayer(view);
    }

    public static void applyClickEffect(View view) {
        addPressedLayer(view);
    }
}
