/*
 * Holds the three views of a theme grid cell, looked up by id once when the holder is created so
 * ThemeAdapter.bindHolder can fill them on every bind without further lookups.
 */
package com.selsavan.point.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.selsavan.point.shortcut.ViewUtils;
import com.think.touchmaster.white.R;

class ThemeViewHolder extends RecyclerView.ViewHolder {

        ImageView themeImage;
        ImageView selectImage;
        View      rootView;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            themeImage = ViewUtils.findView(itemView, R.id.iv_theme_image);
            selectImage = ViewUtils.findView(itemView, R.id.iv_theme_select);
            rootView = ViewUtils.findView(itemView, R.id.layout_root);
        }

    }
