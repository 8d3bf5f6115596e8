/*
 * Base class for quick-grid cells: subclasses supply the icon, and the label defaults to the
 * title.
 */
package com.selsavan.point.model;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * One cell of a quick grid or of its picker. title is the key the grids and pickers match on;
 * view and iconView are the views it was last bound to.
 */
public abstract class ItemData {
    public String title;
    public View view;
    public ImageView iconView;
    /**
     * Asks the next bind to play the show animation once.
     */
    public boolean checked;
    public long sortTime;

    public abstract Drawable getIcon();

    /**
     * The name shown under the icon.
     */
    public String getLabel() {
        return title;
    }
}
