/*
 * A RadialMenuCallback with no behaviour of its own: setMenu stores the menu handed to it, and
 * nothing else is added.
 */
package com.selsavan.point.layer.expand.callback;

import com.selsavan.point.layer.expand.RadialMenu;

/**
 * The callback RadialMenuBuilder uses by default: it only keeps the menu it belongs to.
 */
public class DefaultRadialMenuCallback implements RadialMenuCallback {

    private RadialMenu menu;

    public DefaultRadialMenuCallback() {
    }

    @Override
    public void setMenu(RadialMenu menu) {
        this.menu = menu;
    }
}
