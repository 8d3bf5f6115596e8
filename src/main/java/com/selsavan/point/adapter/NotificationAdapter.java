/*
 * Renders one notification as an expandable-list child and handles taps on it. On first use,
 * getView inflates the row and caches a holder, then fills in the missing posted notification by
 * matching timestamps. It tags the row with this adapter and the wrapper, and shows either the
 * title and text or a fixed placeholder when message encryption is on. A tap reads the wrapper
 * back from the tag, closes the main dialog layer, fires the notification's pending intents and
 * dismisses it through NotificationHelper.
 */
package com.selsavan.point.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.model.PostedNotification;
import com.selsavan.point.model.NotificationWrapper;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.VersionUtil;
import com.selsavan.point.shortcut.PressFeedback;
import com.selsavan.point.util.AppConfig;
import com.think.touchmaster.white.R;

import java.util.Iterator;

/**
 * 通知适配器.
 */
public class NotificationAdapter extends ClickableItemAdapter {

    public NotificationAdapter(NotificationWrapper nw, LayoutInflater inflater) {
        super(nw, inflater);
    }

    /**
     * 绑定各种key和值.
     *
     * @param v  view
     * @param nw 通知数据
     */
    private void bindTags(View v, NotificationWrapper nw) {
        // Both tags are keyed off the view's own id: the adapter under the id, and the wrapper
        // under id + 1, which onClick reads back.
        v.setTag(v.getId(), this);
        v.setTag(v.getId() + 1, nw);
    }

    /**
     * 点击通知时的处理.
     *
     * @param nw 通知数据
     */
    private void markRead(NotificationWrapper nw) {
        if (nw != null) {
            nw.sendPendingIntents();
        }
    }

    /**
     * 补全通知缺少的原始数据.
     *
     * @param nw     通知数据
     * @param h holder
     */
    private void bindNotification(NotificationWrapper nw, ItemHolder h) {
        // Only a wrapper without its posted notification is searched for. The first posted
        // notification with exactly the same time is attached; if none matches, the wrapper stays
        // without one.
        if (nw.getSbn() == null) {
            Iterator<PostedNotification> iterator = NotificationHelper.getInstance().getNotifications().iterator();
            while (iterator.hasNext()) {
                PostedNotification info = iterator.next();
                if (nw.getTime() == info.getTime()) {
                    nw.setSbn(info);
                    break;
                }
            }
        }
    }

    /**
     * 关闭悬浮窗.
     *
     * @param v View.
     */
    private void closeLayer(View v) {
        MainDialogLayer.getInstance().hideAndStop();
    }

    /**
     * 从列表里移除该通知.
     *
     * @param nw 通知数据
     */
    private void removeNotification(NotificationWrapper nw) {
        NotificationHelper.getInstance().dismissNotification(nw);
    }

    @Override
    public View getView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        View v = convertView;
        ItemHolder holder;
        // Listeners and the holder are set up only for a freshly inflated row; a recycled row
        // keeps the ones it was built with.
        if (convertView == null) {
            v = inflater.inflate(R.layout.notification_item, null);

            PressFeedback.setupListItem(v);

            holder = createHolder(v);

            holder.root.setOnClickListener(viewClickListener);

            // The long-press listener is attached only when VersionUtil reports the platform is
            // not below JellyBean MR2.
            if (!VersionUtil.isBelowJellyBeanMR2()) {
                holder.root.setOnLongClickListener(viewLongClickListener);
            }
            v.setTag(holder);
        } else {
            holder = (ItemHolder) v.getTag();
        }

        NotificationWrapper nw = data;
        if ((nw != null) && (holder != null)) {
            // Any exception during binding, such as a null title or text, is printed, and the
            // partly bound row is still returned.
            try {
                bindNotification(nw, holder);

                bindTags(holder.root, nw);

                // The row never shows its title bar or load-more footer, and always shows the
                // custom content area.
                holder.titleBar.setVisibility(View.GONE);
                holder.loadMore.setVisibility(View.GONE);
                holder.customContent.setVisibility(View.VISIBLE);
                // When messages are encrypted, a fixed placeholder replaces the title and the
                // text is hidden.
                if (AppConfig.isMessageEncrypted) {// 隐藏信息
                    holder.contentTitle.setText("您有加密新消息");
                    holder.contentText.setVisibility(View.GONE);
                    holder.noteContent.setVisibility(View.VISIBLE);
                } else {
                    holder.contentTitle.setText(nw.getTitle().trim());
                    holder.contentText.setText(nw.getText().trim());
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.noteContent.setVisibility(View.VISIBLE);
                }

                bindHolder(holder);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    protected void bindHolder(ItemHolder h) {
        ThemeUtil.setTextColorSkin(h.contentTitle, R.color.color_tv_msg_title);
        ThemeUtil.setTextColorSkin(h.contentText, R.color.color_tv_msg_content);
        ThemeUtil.setBackgroundColorSkin(h.contentDivider, R.color.color_tv_msg_app_msg_count);
    }

    @Override
    public void onClick(View v) {
        // With encryption on, a tap does nothing, so hidden content cannot be opened from the
        // list.
        if (!AppConfig.isMessageEncrypted) {
            closeLayer(v);

            // The wrapper comes from the id + 1 tag set in bindTags. A view without that tag is
            // ignored, although the layer has already been closed by then.
            Object nwObj = v.getTag(v.getId() + 1);
            if (nwObj != null && nwObj instanceof NotificationWrapper) {
                NotificationWrapper nw = (NotificationWrapper) nwObj;
                markRead(nw);
                removeNotification(nw);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
