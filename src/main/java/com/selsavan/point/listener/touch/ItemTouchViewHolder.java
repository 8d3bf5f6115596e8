/*
 * Declares two callbacks with no arguments that an implementing holder receives, one when its item
 * is selected and one when that is cleared.
 */
package com.selsavan.point.listener.touch;

public interface ItemTouchViewHolder {
    void onItemSelected();

    void onItemClear();
}
