/*
 * ViewHolder for one quick-app cell. It looks up the name, icon, add icon, delete flag, content
 * area and root layout once. It dims the whole cell to half opacity when the item-touch callbacks
 * select it and restores full opacity when they clear it.
 */
package com.selsavan.point.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.listener.touch.ItemTouchViewHolder;
import com.selsavan.point.shortcut.ViewUtils;
import com.think.touchmaster.white.R;

class QuickAppHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
    /**
     * Fields are package-private so QuickAppAdapter, in the same package, binds them directly.
     */
    View rootLayout;
    TextView nameText;
    ImageView icon;
    ImageView addIcon;
    ImageView deleteFlag;
    View contentLayout;

    public QuickAppHolder(View itemView) {
        super(itemView);

        nameText = ViewUtils.findView(itemView, R.id.tv_quick_app);
        icon = ViewUtils.findView(itemView, R.id.iv_quick_app);
        addIcon = ViewUtils.findView(itemView, R.id.iv_quick_app_add);
        deleteFlag = ViewUtils.findView(itemView, R.id.iv_delete_flag);
        contentLayout = ViewUtils.findView(itemView, R.id.layout_quick_app_content);
        rootLayout = ViewUtils.findView(itemView, R.id.layout_root);
    }

    @Override
    public void onItemSelected() {
        itemView.setAlpha(0.5f);
    }

    @Override
    public void onItemClear() {
        itemView.setAlpha(1f);
    }
}
