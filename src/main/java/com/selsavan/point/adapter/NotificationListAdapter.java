/*
 * Turns a flat list of NotificationWrapper entries into expandable groups and drives an
 * ExpandableListView with them. setData is the entry point: it stores the list view, buildGroups
 * rebuilds the ClassifiedResult groups, the group click listener is attached and every group is
 * opened. Each group keeps a truncated child list and a full one, and its expanded flag picks
 * which list getChild, getChildrenCount and getChildView read. Row clicks come back here and go to
 * the item stored as the view tag. A switched-off remind toggle filters its package, and opening
 * or closing a group marks its package read through LightDataManager.
 */
package com.selsavan.point.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.selsavan.point.callback.DataCallback;
import com.selsavan.point.db.light.LightData;
import com.selsavan.point.db.light.LightDataManager;
import com.selsavan.point.manager.filter.FilterManager;
import com.selsavan.point.manager.filter.IFilter;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.model.ClassifiedResult;
import com.selsavan.point.model.NewCountInfo;
import com.selsavan.point.model.NotificationWrapper;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows notifications grouped by package. Each group header is a NotificationGroupItem and each
 * child is a NotificationAdapter row. One shared listener routes view clicks to the item stored as
 * a view tag.
 */
public class NotificationListAdapter extends BaseExpandableAdapter<NotificationWrapper> implements View.OnClickListener, View.OnLongClickListener, ClickableItemAdapter.ItemClickListener {

    /**
     * Last group opened through expandGroup. As an int field it starts at 0, so with single set a
     * first call for another group also collapses group 0.
     */
    private           int                     expandedGroup;
    private           List<ClassifiedResult>  groups;
    private           LayoutInflater          inflater;
    /**
     * Null until setData receives an ExpandableListView; expandGroup and toggleGroup do nothing
     * while it is null.
     */
    private           ExpandableListView      listView;

    public NotificationListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        groups = new ArrayList<ClassifiedResult>();
    }

    /**
     * Cancels the package's current notifications first, then sets its FilterManager type to
     * filter.
     */
    private void filterPackage(String pkg) {
        NotificationHelper.getInstance().cancelByPackage(pkg);
        FilterManager.getInstance().setFilterType(pkg, IFilter.FilterType.filter);
    }


    /**
     * Rebuilds groups from scratch, and a null list leaves no groups. Only consecutive entries
     * with the same package share a group, so a package that appears in two separate runs gets two
     * groups.
     */
    private void buildGroups(List<NotificationWrapper> info) {
        groups.clear();
        if (info != null) {
            NotificationWrapper preWrapper = null;
            ClassifiedResult group = null;
            for (NotificationWrapper notification : info) {
                // TextUtils.equals treats two null package names as equal, so consecutive entries
                // without a package share one group.
                if (preWrapper == null || !TextUtils.equals(preWrapper.getPackageName(), notification.getPackageName())) {
                    group = new ClassifiedResult();
                    // The first notification of a run becomes the group header and is also added
                    // below as that group's first child.
                    NotificationGroupItem groupItem = new NotificationGroupItem(notification, inflater);
                    groupItem.setViewClickListener(this);
                    groupItem.setItemClickListener(this);
                    groupItem.setGroup(group);
                    group.main = groupItem;
                    // extraItems holds every notification of the group. items is the truncated
                    // list shown until showAllChildren switches the group over.
                    group.extraItems = new ArrayList<>();
                    group.items = new ArrayList<>();
                    group.expanded = false;

                    groups.add(group);
                }
                NotificationAdapter item = new NotificationAdapter(notification, inflater);
                item.setViewClickListener(this);
                item.setViewLongClickListener(this);
                item.setItemClickListener(this);
                group.extraItems.add(item);
                // at most five items are shown, followed by a "load more" entry
                if (group.items.size() <= 5) {
                    // Example with eight notifications: items gets the first five plus a load-more
                    // entry built from the sixth, and stays at six entries. extraItems gets all
                    // eight. With exactly five, no load-more entry is added.
                    if (group.items.size() < 5) {
                        group.items.add(item);
                    } else {
                        // Built from the sixth notification. Items is six long after this, so the
                        // outer check fails for every later notification, and those reach only
                        // extraItems.
                        NotificationChildItem loadMoreItem = new NotificationChildItem(this, notification, inflater);
                        loadMoreItem.setViewClickListener(this);
                        group.items.add(loadMoreItem);
                    }
                }
                preWrapper = notification;
            }
        }
    }


    /**
     * The package is read when this is called, not when the async load returns. The callback marks
     * that package as read, stores that, and refreshes the list.
     */
    private void markGroupRead(int groupPosition) {
        final NotificationWrapper notification = groups.get(groupPosition).main.getData();
        LightDataManager.getInstance().loadAsync(NewCountInfo.class, new DataCallback<LightData>() {
            @Override
            public void onLoaded(LightData data) {
                NewCountInfo info = (NewCountInfo) data;
                info.setHasRead(notification.getPackageName());
                LightDataManager.getInstance().save(info);
                notifyDataSetChanged();
            }
        });
    }

    public void expandAllGroups() {
        for (int i = 0; i < groups.size(); i++) {
            // Passing false keeps groups opened earlier in the loop from being collapsed.
            expandGroup(i, false);
        }
    }

    /**
     * Called by a group header when its remind toggle is switched off; pos is the group position
     * stored on the toggle. The bounds check drops positions that no longer exist after a rebuild.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos >= 0 && pos < groups.size()) {
            filterPackage(groups.get(pos).main.getData().getPackageName());
        }
    }

    /**
     * Does nothing until setData has received an ExpandableListView. With single set, the group
     * remembered from the previous call is collapsed, so only one stays open.
     */
    public void expandGroup(int groupPosition, boolean single) {
        if (listView != null) {
            listView.expandGroup(groupPosition);
            if (single) {
                // Example: with group 2 open, expandGroup(4, true) opens 4, collapses 2 and
                // remembers 4. Calling expandGroup(4, true) again collapses nothing.
                if (expandedGroup >= 0 && expandedGroup != groupPosition) {
                    listView.collapseGroup(expandedGroup);
                }
            }
            // Updated even when single is false, so after expandAllGroups it holds the index of
            // the last group.
            expandedGroup = groupPosition;
        }
    }

    public void bindGroupClick(ListView listView, List<NotificationWrapper> notifications) {
        // Only an ExpandableListView gets a group click listener; with a plain ListView or null
        // notifications nothing is attached and the list's own click handling stays in place.
        if (listView != null && listView instanceof ExpandableListView) {
            if (notifications != null) {
                ExpandableListView expandableListView = (ExpandableListView) listView;
                expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    private int lastPosition = -1;

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View clickedView,
                                                int groupPosition, long id) {
                        // Returning true consumes the click, so the list does not run its own
                        // expand or collapse on top of toggleGroup.
                        toggleGroup(groupPosition);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Order matters here. The list view is stored before expandAllGroups, which does nothing
     * without it, and the group click listener is installed after the groups are rebuilt.
     */
    public void setData(ListView listView, List<NotificationWrapper> notifications, boolean single) {
        // A null or plain ListView leaves any previously stored list view in place, and expansion
        // then acts on that one.
        if (listView != null && listView instanceof ExpandableListView) {
            this.listView = (ExpandableListView) listView;
        }
        buildGroups(notifications);
        // Notified before expandAllGroups, so the list view knows the rebuilt groups before they
        // are opened by position.
        notifyDataSetChanged();
        bindGroupClick(listView, notifications);
        expandAllGroups();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Switches the group to its full child list, extraItems. getChild and getChildrenCount both
     * choose by this same flag.
     */
    public void showAllChildren(int position) {
        if (position >= 0 && position < groups.size()) {
            // Only ever sets the flag. The next buildGroups starts every group at false again.
            groups.get(position).expanded = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Marks the package read on every click, whether the group opens or closes.
     */
    public void toggleGroup(int groupPosition) {
        if (listView != null) {
            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroup(groupPosition);
            } else {
                listView.expandGroup(groupPosition);
            }
            // Runs after the toggle, and only when a list view is stored, since the whole method
            // is skipped without one.
            markGroupRead(groupPosition);
        }
    }

    /**
     * Must pick the same list as getChildrenCount, or childPosition can fall outside the list in
     * use.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).expanded ? groups.get(groupPosition).extraItems.get
                (childPosition) : groups.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, and group ids are group positions.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View
            convertView, ViewGroup parent) {
        View view = null;
        try {
            // Items in either list render themselves and receive convertView to reuse; the
            // truncated list can also hold the load-more NotificationChildItem.
            view = groups.get(groupPosition).expanded ? groups.get(groupPosition).extraItems
                    .get(childPosition).getView(groupPosition, childPosition, convertView,
                            parent) : groups.get(groupPosition).items
                    .get(childPosition).getView(groupPosition, childPosition, convertView, parent);
        } catch (Exception e) {
            // Any exception while building the row is printed, and null is returned to the list
            // view.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public int getChildrenCount(int i) {
        // Example with eight notifications: 6 children before showAllChildren, 8 after.
        return groups.get(i).expanded ? groups.get(i).extraItems.size() : groups.get(i).items.size();
    }

    @Override
    public Object getGroup(int i) {
        // The group's header item, the NotificationGroupItem made from the first notification of
        // its run.
        return groups.get(i).main;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup
            parent) {
        View view = null;
        try {
            // The header renders itself, given its group position.
            view = groups.get(groupPosition).main.getView(groupPosition, convertView, parent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Row taps and remind-toggle taps are dispatched the same way; clicks on any other view id
        // are ignored.
        switch (v.getId()) {
            case R.id.layout_not_root: {
                // Items store themselves under the clicked view's own id, so the item that built
                // the row handles its click.
                Object tag = v.getTag(v.getId());
                if (tag != null && tag instanceof ClickableItemAdapter) {
                    ClickableItemAdapter view = (ClickableItemAdapter) tag;
                    view.onClick(v);
                }
                break;
            }
            case R.id.iv_remind: {
                Object tag = v.getTag(v.getId());
                if (tag != null && tag instanceof ClickableItemAdapter) {
                    ClickableItemAdapter view = (ClickableItemAdapter) tag;
                    view.onClick(v);
                }
                break;
            }
        }
    }

    @Override
    public void onGroupCollapsed(int i) {

    }

    @Override
    public void onGroupExpanded(int i) {

    }

    /**
     * Returns false when the view carries no item tag, so the long press is not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag(v.getId());
        if (tag != null && tag instanceof ClickableItemAdapter) {
            ClickableItemAdapter view = (ClickableItemAdapter) tag;
            return view.onLongClick(v);
        } else {
            return false;
        }
    }
}
