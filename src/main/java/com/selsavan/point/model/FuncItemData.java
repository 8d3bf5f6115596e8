/*
 * Describes a built-in function cell by its id, title and icon resource.
 */
package com.selsavan.point.model;

import android.graphics.drawable.Drawable;

import com.selsavan.point.MyApplication;
import com.selsavan.point.shortcut.ThemeUtil;

/**
 * A quick function: its id in the catalogue, its shown title and its icon resource.
 */
public class FuncItemData extends ItemData {
    public int funcId;
    public int icon;

    public FuncItemData(int funcId, String title, int icon) {
        this.funcId = funcId;
        this.title = title;
        this.icon = icon;
    }

    @Override
    public Drawable getIcon() {
        // The resource id is resolved through ThemeUtil.getSkinDrawable on every call rather than
        // kept as a drawable.
        return ThemeUtil.getSkinDrawable(MyApplication.getInstance(), icon);
    }
}
