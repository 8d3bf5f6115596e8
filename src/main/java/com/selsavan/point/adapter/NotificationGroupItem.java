/*
 * Renders the header row for one app's notification group: app icon, app name, unread count and a
 * do-not-disturb toggle. getView inflates or reuses notification_item, shows the title bar, hides
 * the custom content and load-more parts, then fills each part inside one try block. The unread
 * count comes from the ClassifiedResult passed to setGroup, so setGroup must run before getView.
 * Otherwise that step throws, and the theme colors in bindHolder are skipped. Tapping the toggle
 * switches the app's FilterManager type between nomal and filter, swaps the icon and shows a
 * toast.
 */
package com.selsavan.point.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.manager.filter.FilterManager;
import com.selsavan.point.manager.notification.NotificationStore;
import com.selsavan.point.model.AppInfo;
import com.selsavan.point.model.ClassifiedResult;
import com.selsavan.point.model.NotificationWrapper;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.AppUtils;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.shortcut.VersionUtil;
import com.selsavan.point.shortcut.PressFeedback;
import com.selsavan.point.cache.BitmapCache;
import com.selsavan.point.manager.filter.IFilter;
import com.think.touchmaster.white.R;

public class NotificationGroupItem extends ClickableItemAdapter {

    /**
     * Its extraItems size is what the header shows as the unread count.
     */
    private ClassifiedResult groupInfo;

    public NotificationGroupItem(NotificationWrapper data, LayoutInflater inflater) {
        super(data, inflater);
    }


    /**
     * 更新免打扰按钮
     */
    private void updateRemindIcon(ImageView iv, int position) {
        // isNormal means reminders are on, so it gets the "remind" icon and a tap will mute the
        // app.
        if (FilterManager.getInstance().isNormal(data)) {
            ThemeUtil.setImageSkin(iv, R.drawable.ic_msg_remind);
        } else {
            ThemeUtil.setImageSkin(iv, R.drawable.ic_msg_not_remind);
        }
        // These tags let NotificationListAdapter route a click to this item and give onClick the
        // group position.
        iv.setTag(iv.getId(), this);
        iv.setTag(iv.getId() + 1, position);
    }

    /**
     * 加载应用图标
     */
    private void loadAppIcon(final ImageView iconView, final NotificationWrapper wrapper) {
        if (iconView != null && wrapper != null) {
            // The source yields a bitmap only when the installed app's icon is a BitmapDrawable. A
            // missing app or any other drawable type gives null.
            BitmapCache.BitmapSource source = new BitmapCache.BitmapSource() {
                @Override
                public Bitmap getBitmap() {
                    AppLogger.logInfo("直接加载应用图片。。。");
                    AppInfo info = AppUtils.getAppInfo(MyApplication.getInstance().getApplicationContext(), wrapper.getPackageName());
                    if (info != null) {
                        Drawable drawable = info.getIcon();
                        if (drawable instanceof BitmapDrawable) {
                            return ((BitmapDrawable) drawable).getBitmap();
                        }
                    }
                    return null;
                }

                @Override
                public String getKey() {
                    // Keyed by package name, so every header for the same app shares one cached
                    // icon.
                    return wrapper.getPackageName();
                }
            };

            BitmapCache.LoadCallback callback = new BitmapCache.LoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap, String resKey) {
                    if (bitmap == null) {
                        // resKey is the package name from getKey, passed on when no icon could be
                        // produced. The view keeps whatever image it had.
                        NotificationStore.handleMissingIcon(resKey);
                    } else {
                        iconView.setImageBitmap(bitmap);
                    }
                }
            };
            BitmapCache.getInstance().display(source, callback);
        }
    }

    /**
     * 设置应用名称
     */
    private void setAppName(TextView tv, NotificationWrapper wrapper) {
        if (tv != null) {
            AppInfo info = AppUtils.getAppInfo(MyApplication.getInstance().getApplicationContext(), wrapper.getPackageName());
            if (info != null) {
                // If the app is not found, the TextView keeps its previous text, which on a
                // recycled view is another app's name.
                tv.setText(info.label);
            }
        }
    }

    /**
     * 设置未读消息数量
     */
    private void setUnreadCount(ItemHolder holder, NotificationWrapper wrapper) {
        // For example, three extra items give the unread_msg_num format string filled with 3.
        int size = groupInfo.extraItems.size();
        holder.titleNum.setText(String.format(MyApplication.getInstance().getString(R.string.unread_msg_num), size));
    }

    @Override
    public View getView(int group,int child, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_item, null);
            PressFeedback.prepareGroupView(convertView);
            holder = createHolder(convertView);
            // Below Jelly Bean MR2 the toggle is hidden and never gets a listener, so onClick
            // cannot run on those versions.
            if (VersionUtil.isBelowJellyBeanMR2()) {
                holder.remindIcon.setVisibility(View.GONE);
            } else {
                holder.remindIcon.setOnClickListener(viewClickListener);
            }
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        NotificationWrapper wrapper = data;
        if (wrapper != null && holder != null) {
            holder.titleBar.setVisibility(View.VISIBLE);
            holder.customContent.setVisibility(View.GONE);
            holder.loadMore.setVisibility(View.GONE);
            // The first header hides its divider with INVISIBLE rather than GONE, so the row keeps
            // the same height as the others.
            if (position == 0) {
                holder.titleDivider.setVisibility(View.INVISIBLE);
            } else {
                holder.titleDivider.setVisibility(View.VISIBLE);
            }
            try {
                updateRemindIcon(holder.remindIcon, position);
                loadAppIcon(holder.titleIcon, wrapper);
                setAppName(holder.titleText, wrapper);
                setUnreadCount(holder, wrapper);
                bindHolder(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    @Override
    protected void bindHolder(ItemHolder holder) {
        ThemeUtil.setTextColorSkin(holder.titleText, R.color.color_tv_msg_app_name);
        ThemeUtil.setTextColorSkin(holder.titleNum, R.color.color_tv_msg_app_msg_count);
        ThemeUtil.setBackgroundColorSkin(holder.titleDivider, R.color.color_tv_msg_app_msg_count);
    }

    public void setGroup(ClassifiedResult data) {
        groupInfo = data;
    }

    @Override
    public void onClick(View view) {
        // The cast holds because the remind icon is the only view given viewClickListener in this
        // class.
        ImageView iv = (ImageView) view;
        String appName = null;
        AppInfo info = AppUtils.getAppInfo(MyApplication.getInstance().getApplicationContext(), data.getPackageName());
        if (info != null) {
            appName = info.label;
        }
        Object tag = view.getTag(view.getId() + 1);
        if (tag != null && tag instanceof Integer) {
            int position = (Integer) tag;
            // The current state is read before it is changed, so this branch mutes an app whose
            // reminders were on.
            if (FilterManager.getInstance().isNormal(data)) {
                ThemeUtil.setImageSkin(iv, R.drawable.ic_msg_not_remind);
                FilterManager.getInstance().setFilterType(data.getPackageName(), IFilter.FilterType.filter);
                // Only muting notifies the item listener, passing the group position taken from
                // the tag.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
                // The toast is skipped when the app label could not be found.
                if (!TextUtils.isEmpty(appName)) {
                    ToastUtil.showMessage(MyApplication.getInstance().getString(R.string.tip_remind_close, appName));
                }
            } else {
                ThemeUtil.setImageSkin(iv, R.drawable.ic_msg_remind);
                FilterManager.getInstance().setFilterType(data.getPackageName(), IFilter.FilterType.nomal);
                if (!TextUtils.isEmpty(appName)) {
                    ToastUtil.showMessage(MyApplication.getInstance().getString(R.string.tip_remind_open, appName));
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }
}
