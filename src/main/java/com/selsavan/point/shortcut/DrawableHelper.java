/*
 * Loads a drawable resource by id through ResourcesCompat, passing a null theme.
 */
package com.selsavan.point.shortcut;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

public class DrawableHelper {


    public static Drawable getDrawable(Resources resources, int id) {
        return ResourcesCompat.getDrawable(resources, id, null);
    }

}
