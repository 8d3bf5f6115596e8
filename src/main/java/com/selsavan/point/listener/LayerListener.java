/*
 * Callbacks for item clicks, order changes, add-or-remove toggles, and switching drag and edit
 * modes on a quick page.
 */
package com.selsavan.point.listener;

import android.view.View;

import com.selsavan.point.model.ItemData;

/**
 * A quick page as its grid adapter and its picker layer see it.
 */
public interface LayerListener {
    /**
     * The items changed: keep their order.
     */
    void onItemsChanged();

    void onItemClick(View view, ItemData itemData);

    /**
     * Turns item dragging on or off for the page.
     */
    void setDragEnabled(boolean isEnabled);

    void setEditing(boolean isEditing);

    /**
     * Adds the item, or removes it when it is there; true when it was taken.
     */
    boolean toggleItem(ItemData itemData);
}
