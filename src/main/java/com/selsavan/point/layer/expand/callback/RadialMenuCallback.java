/*
 * Through this interface a radial menu hands itself to its callback.
 */
package com.selsavan.point.layer.expand.callback;

import com.selsavan.point.layer.expand.RadialMenu;

/**
 * Handed to a RadialMenu when it is built; the menu gives it a back-reference before any item is
 * laid out.
 */
public interface RadialMenuCallback {

    void setMenu(RadialMenu menu);
}
