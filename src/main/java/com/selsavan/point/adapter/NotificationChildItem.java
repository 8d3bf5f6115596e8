/*
 * Renders the "load more" row under a notification group and expands that group when it is tapped.
 * The two-index getView inflates or reuses the notification_item layout, hides the title bar and
 * note content, shows only the loadMore view, and tags the root with this item and the group
 * index. onClick reads that index back and asks NotificationListAdapter to show all of the group's
 * children. The one-index getView returns null, so this item works only through the expandable
 * (group, child) call.
 */
package com.selsavan.point.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsavan.point.model.NotificationWrapper;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.PressFeedback;
import com.think.touchmaster.white.R;

public class NotificationChildItem extends ClickableItemAdapter {

    /**
     * Can be null; onClick then reads the tag but does nothing.
     */
    private NotificationListAdapter adapter;

    public NotificationChildItem(NotificationListAdapter adapter, NotificationWrapper data, LayoutInflater inflater) {
        super(data, inflater);
        this.adapter = adapter;
    }

    /**
     * Stores this item under the view's id, so NotificationListAdapter routes the click here. The
     * group position goes under id + 1 and is read back in onClick.
     */
    private void setViewTags(View view, NotificationWrapper wrapper, int position) {
        view.setTag(view.getId(), this);
        view.setTag(view.getId() + 1, position);
    }


    @Override
    public View getView(int group,int child, View convertView, ViewGroup parent) {
        AppLogger.logInfo("-------------------"+group+","+child);
        ItemHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_item, null);
            PressFeedback.prepareChildView(convertView);
            holder = createHolder(convertView);
            // The listener is set only when the layout is inflated, and a reused view keeps it.
            holder.root.setOnClickListener(viewClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        NotificationWrapper notification = data;
        if (notification != null && holder != null) {
            try {
                // Tags are written on every bind because a recycled convertView may still carry
                // another group's index.
                setViewTags(holder.root, notification, group);
                holder.titleBar.setVisibility(View.GONE);
                holder.noteContent.setVisibility(View.GONE);
                holder.loadMore.setVisibility(View.VISIBLE);
                bindHolder(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }

    @Override
    protected void bindHolder(ItemHolder holder) {
        ThemeUtil.setTextColorSkin(holder.loadMore, R.color.color_tv_msg_app_name);
        ThemeUtil.setBackgroundColorSkin(holder.contentDivider, R.color.color_tv_msg_app_msg_count);
    }

    @Override
    public void onClick(View view) {
        // With a missing or non-Integer tag the click is ignored.
        Object tag = view.getTag(view.getId() + 1);
        if (tag != null && tag instanceof Integer) {
            int position = (Integer) tag;
            if (adapter != null) {
                adapter.showAllChildren(position);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }
}
