/*
 * Loads notifications for an expandable list on a worker thread and passes them to the adapter on
 * the main thread. refresh either rebuilds the list from NotificationHelper's stored entries or
 * reuses the list from the last load. It then posts updateList, which sorts the list, creates the
 * adapter on first use and may scroll to the top. When the list view is a SlideExListView, every
 * row is allowed to be deleted.
 */
package com.selsavan.point.view;

import android.text.TextUtils;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.adapter.NotificationListAdapter;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.model.NotificationStoreInfo;
import com.selsavan.point.model.NotificationWrapper;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.NotificationReader;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.widget.listview.ItemPositionChecker;
import com.selsavan.point.widget.listview.SlideExListView;

import java.util.ArrayList;
import java.util.List;

public class NotificationListController extends BaseListView<NotificationWrapper> {

    /**
     * Written by refresh on a worker thread and read again on the main thread. It is null until
     * the first load, so an early refresh(false, ...) reaches updateList with null and changes
     * nothing.
     */
    private List<NotificationWrapper> notifications;
    private NotificationListAdapter adapter;

    public NotificationListController(final ListView listView) {
        super(listView);
        bindDeleteListener(listView);
    }

    /**
     * With loadLocal false this returns the cached list as it is, which may be null. With true it
     * builds a new list, dropping null entries and entries whose title and text are both empty,
     * then sorts it by time.
     */
    private List<NotificationWrapper> loadNotifications(boolean loadLocal) {
        List<NotificationWrapper> result = null;
        if (!loadLocal) {
            result = notifications;
        } else {
            result = new ArrayList<NotificationWrapper>();
            List<NotificationStoreInfo> list = NotificationHelper.getInstance().getStoredNotifications();
            for (NotificationStoreInfo info : list) {
                if (info != null && (!TextUtils.isEmpty(info.getTitle()) || !TextUtils.isEmpty(info.getText()))) {
                    result.add(new NotificationWrapper(info));
                }
            }
            list.clear();
            NotificationReader.sortByTime(result, true);
        }
        return result;
    }

    /**
     * The checker accepts every position. A plain ListView gets no checker.
     */
    private void bindDeleteListener(ListView listetView) {
        if (listetView != null && listetView instanceof SlideExListView) {
            ((SlideExListView) listetView).setDeleteChecker(new ItemPositionChecker() {
                @Override
                public boolean check(int position) {
                    return true;
                }
            });
        }
    }

    private void updateList(List<NotificationWrapper> notifications, boolean stop) {
        // Does nothing for a null list or a view that is not an ExpandableListView.
        if (listView != null && notifications != null && listView instanceof ExpandableListView) {
            ExpandableListView elistView = (ExpandableListView) listView;
            AppLogger.logInfo("更新列表：" + notifications.size());
            // The sorted list is kept only in this parameter, so the field keeps the list as
            // loaded and a later refresh(false, ...) sorts it again.
            notifications = NotificationReader.sortNotifications(notifications);
            boolean isNew = false;
            // The adapter is created lazily on the first update. isNew is true only for that call.
            if (adapter == null) {
                adapter = new NotificationListAdapter(elistView.getContext());
                elistView.setAdapter(adapter);
                isNew = true;
            }
            adapter.setData(elistView, notifications, isNew);
            // Only refreshes that pass stop as true jump to the first row, and only when there is
            // at least one notification.
            if (stop && notifications.size() > 0)
                elistView.setSelection(0);
        }
    }


    public void refresh(final boolean loadLocal, final boolean stop) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                notifications = loadNotifications(loadLocal);
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This reads the field when the posted task runs, so if another load
                        // finished in between, the newer list is shown.
                        updateList(notifications, stop);
                    }
                });
            }
        });
    }
}
