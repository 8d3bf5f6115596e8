/*
 * Shows theme previews in a RecyclerView and applies the one that is tapped. setThemes replaces
 * the list, re-reads the current theme package and refreshes all rows. bindHolder sizes each cell,
 * loads its preview and marks the current theme. A tap reaches onClick through the ThemeInfo
 * stored as the root view's tag. applyTheme then either switches theme through ThemeManager behind
 * a loading indicator or opens the store for that package. Either way, it does nothing for the
 * theme already in use.
 */
package com.selsavan.point.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.selsavan.point.activity.BaseActivity;
import com.selsavan.point.manager.theme.ThemeManager;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.model.ThemeInfo;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题适配器
 */
public class ThemeAdapter extends RecyclerView.Adapter implements View.OnClickListener {


    private Context             context;
    private List<ThemeInfo>     themes = new ArrayList<>();
    private String              currentPkg;
    /**
     * When true, a tap switches the theme in place. When false, it opens the store page for the
     * theme instead.
     */
    private boolean             asyncSwitch;

    public ThemeAdapter(Context context, boolean asyncSwitch) {
        this.context = context;
        this.asyncSwitch = asyncSwitch;
    }

    private void adjustItemHeight(View view){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params != null){
            // The height is half of the screen width less 16dp, times 1.22. For example, a 1080px
            // width with 16dp as 48px gives (1032 / 2) * 1.22, about 629px. If the view has no
            // layout params yet, its height is left as it is.
            params.height = (int) ((ScreenUtil.getDisplaySize().x - ScreenUtil.dp2px(16.0F)) / 2 * 1.22);
            view.setLayoutParams(params);
        }
    }

    private void setLoading(boolean loading){
        // The loading indicator appears only when the context is a BaseActivity. Otherwise the
        // call is silently skipped.
        if(context instanceof BaseActivity){
            ((BaseActivity)context).setLoading(loading);
        }
    }

    public static class SpacingDecoration extends RecyclerView.ItemDecoration{


        private int spacing;

        public SpacingDecoration(int spacing){
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Every item gets the same gap on all four sides, so neighbouring items end up 2 *
            // spacing apart.
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public ThemeViewHolder inflateHolder(ViewGroup parent,int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.rv_item_theme, null);
        return new ThemeViewHolder(view);
    }

    public void bindHolder(ThemeViewHolder holder, int position) {
        adjustItemHeight(holder.rootView);
        ThemeInfo info = themes.get(position);
        if (info != null) {
            if (!TextUtils.isEmpty(info.pic)) {
                // The literal "default" selects the bundled preview drawable. Any other non-empty
                // value is loaded with Glide as a path or URL.
                if ("default".equals(info.pic)) {
                    holder.themeImage.setImageResource(R.drawable.theme_show_image_default);
                } else {
                    Glide.with(context).load(info.pic).into(holder.themeImage);
                }
            } else {
                // The image is cleared so a recycled holder does not keep showing the previous
                // theme's preview.
                holder.themeImage.setImageDrawable(null);
            }
            holder.rootView.setOnClickListener(this);
            holder.rootView.setTag(info);
            // TextUtils.equals also matches when both values are null.
            if(TextUtils.equals(currentPkg, info.pkgName)){
                holder.selectImage.setVisibility(View.VISIBLE);
                holder.selectImage.setImageResource(R.drawable.ic_theme_used);
            }else {
                holder.selectImage.setImageResource(R.drawable.ic_theme_unused);
                holder.selectImage.setVisibility(View.GONE);

            }
        }
    }

    public void applyTheme(ThemeInfo info){
        if(info != null){
            // pkgName must be non-null because equals is called on it.
            if(!info.pkgName.equals(ThemeManager.getInstance().getCurrentPackage())){
                if(asyncSwitch){
                    setLoading(true);
                    ThemeManager.getInstance().changeTheme(info.pkgName, new ThemeManager.ThemeCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // The indicator is cleared whatever the result. currentPkg is re-read
                            // and the list is redrawn only on success, which moves the "used"
                            // mark.
                            setLoading(false);
                            if(result){
                                currentPkg = ThemeManager.getInstance().getCurrentPackage();
                                notifyDataSetChanged();
                            }
                        }
                    });
                }else {
                    ThemeManager.getInstance().openStore(context, info.pkgName);
                }
            }
        }
    }

    public void setThemes(List<ThemeInfo> infos) {
        themes.clear();
        if(infos != null){
            themes.addAll(infos);
        }
        currentPkg = ThemeManager.getInstance().getCurrentPackage();
        notifyDataSetChanged();
    }

     @Override
     public int getItemCount() {
        return themes.size();
        }

     @Override
     public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ThemeViewHolder) holder, position);
        }

     @Override
     public void onClick(View view) {
         if(view.getTag() != null && view.getTag() instanceof ThemeInfo){
             ThemeInfo info = (ThemeInfo) view.getTag();
             applyTheme(info);
         }
     }
}
