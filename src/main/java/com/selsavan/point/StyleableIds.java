package com.selsavan.point;

import com.think.touchmaster.white.R;

/**
 * Attribute id arrays of the app's own views, in the index order each view reads them.
 */
public class StyleableIds {

    public static class Styleable {
        /**
         * color, stroke width, radius, duration, ripple amount, scale, type (indices 0 to 6). The
         * attrs of this declare-styleable are named so that their ids, and so these indices, come
         * in that order.
         */
        public static final int[] RippleBackground = R.styleable.RippleBackground;
    }
}
