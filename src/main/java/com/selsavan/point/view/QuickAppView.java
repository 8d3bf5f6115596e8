/*
 * Shows the user's chosen apps in a three-column grid and keeps their package names in DataSave
 * under "key_quick_app_list". A load runs on a worker thread: it first stores a default list built
 * from installed known packages if none exists, then reads the stored names back and matches them
 * against the launcher apps. The grid's list is then refilled on the main thread and the adapter
 * refreshed in the load's callback. Adds and removals go through toggleApp, which is reached from
 * the FilteredAppLayer picker or from the adapter through toggleItem. Adds are posted to the main
 * thread, and changes rewrite the stored name list.
 */
package com.selsavan.point.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.selsavan.point.MyApplication;
import com.selsavan.point.adapter.QuickAppAdapter;
import com.selsavan.point.listener.LayerListener;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.FilteredAppLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.model.AppInfo;
import com.selsavan.point.model.AppItemData;
import com.selsavan.point.model.ItemData;
import com.selsavan.point.shortcut.AppUtils;
import com.selsavan.point.shortcut.ShareUtil;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.widget.WrapGridLayoutManager;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

public class QuickAppView extends BaseView implements LayerListener {


    /**
     * Some known apps
     */
    private static final String[] KNOWN_APP_PACKAGES = new String[]{
            "com.tencent.mobileqq",
            "com.tencent.mm",
            "com.facebook.katana",
            "com.whatsapp",
            "com.twitter.android",
            "jp.naver.line.android",
            "com.android.vending",
            "com.android.settings",
            "com.google.android.apps.plus",
            "com.google.android.talk",
            "com.snapchat.android",
            "com.google.android.email",
            "com.google.android.contacts",
            "com.google.android.apps.photos",
            "com.android.email",
            "com.google.android.gm"
    };


    private RecyclerView recyclerView;
    /**
     * The same list object is handed to the adapter in initRecycler, so it is always cleared and
     * refilled in place, never replaced.
     */
    private List<AppItemData> quickApps;
    private QuickAppAdapter adapter;
    /**
     * Created on the first showPicker with the selection at that moment, then reused for every
     * later show.
     */
    private FilteredAppLayer pickerLayer;
    /**
     * Package names in grid order. It is set up by readQuickAppsFromStore on the worker thread and
     * then reused by saveQuickApps.
     */
    private List<String> quickAppPackages;

    public QuickAppView(Context context) {
        super(context);
    }

    /**
     * Posted to the main handler, so the item appears only after toggleApp has returned, and it is
     * queued behind any list swap the load has already posted.
     */
    private void addQuickApp(final AppItemData item) {
        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                int position = quickApps.size();
                quickApps.add(position, item);
                // The insert is animated only while the grid stays under eight items. For example,
                // six apps plus one gives seven and calls notifyItemInserted(6), while seven plus
                // one gives eight and rebinds the whole grid.
                if (quickApps.size() < 8) {
                    adapter.notifyItemInserted(position);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Storing right away keeps the new app across restarts.
                saveQuickApps();
            }
        });
    }

    private void initRecycler(View view) {
        quickApps = new ArrayList<AppItemData>();
        recyclerView = findView(view, R.id.rv_quick_func);
        // Three columns per row.
        recyclerView.setLayoutManager(new WrapGridLayoutManager(context, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new QuickAppAdapter(context, recyclerView, quickApps);
        // The adapter reports clicks, toggles and edit-mode changes through the LayerListener
        // methods of this view.
        adapter.setQuickAppListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadQuickApps() {
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public void run() {
                // Seeding runs before reading so that the very first read finds the default list
                // instead of nothing.
                seedDefaultQuickApps();
                readQuickAppsFromStore();
            }
        }, new ThreadManager.Callback() {
            @Override
            public void onComplete() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps the stored order. Packages that getLauncherApps does not return are dropped. If it
     * returns null, the grid stays empty. The grid's list is replaced on the main thread, before
     * the load's callback refreshes the grid.
     */
    private void readQuickAppsFromStore() {
        quickAppPackages = new ArrayList<String>();
        final List<AppItemData> loaded = new ArrayList<AppItemData>();
        List<String> list = DataSave.getDefault().getStringList("key_quick_app_list");
        if (list != null && list.size() > 0) {
            quickAppPackages.addAll(list);
        }
        List<AppInfo> allApps = AppUtils.getLauncherApps(context);
        if (allApps != null) {
            for (String pkgName : quickAppPackages) {
                for (AppInfo appInfo : allApps) {
                    if (TextUtils.equals(pkgName, appInfo.getPackageName())) {
                        AppItemData itemData = new AppItemData(appInfo);
                        loaded.add(itemData);
                        // The break keeps only the first launcher entry per stored name. A name
                        // stored twice still yields two items.
                        break;
                    }
                }
            }
        }
        // The swap is posted so that the adapter's list is not changed from the worker thread.
        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                quickApps.clear();
                quickApps.addAll(loaded);
            }
        });
    }

    private void seedDefaultQuickApps() {
        // This runs only while the key is absent. Once any list is stored, even an empty one, the
        // defaults are never applied again.
        if (!DataSave.getDefault().containsKey("key_quick_app_list")) {
            List<String> defaultApps = new ArrayList<String>();
            PackageManager packageManager = context.getPackageManager();
            for (String knownPackageName : KNOWN_APP_PACKAGES) {
                if (ShareUtil.isPackageInstalled(packageManager, knownPackageName)) {
                    defaultApps.add(knownPackageName);
                    // At most eight defaults are taken, in the order of KNOWN_APP_PACKAGES,
                    // skipping packages that are not installed.
                    if (defaultApps.size() >= 8) {
                        break;
                    }
                }
            }
            // Stored even when no known app is installed; the empty list then marks seeding as
            // done.
            DataSave.getDefault().putStringList("key_quick_app_list", defaultApps);
        }
    }

    /**
     * Rebuilds the name list from the grid's current order, so reordering and removals reported
     * through onItemsChanged are stored as shown.
     */
    private void saveQuickApps() {
        quickAppPackages.clear();
        for (AppItemData item : quickApps) {
            quickAppPackages.add(item.packageName);
        }
        DataSave.getDefault().putStringList("key_quick_app_list", quickAppPackages);
    }

    private void showPicker() {
        if (pickerLayer == null) {
            // The picker receives a new list of the AppInfo objects that are selected at this
            // moment.
            pickerLayer = new FilteredAppLayer(this, getSelectedApps());
        }
        pickerLayer.show();
    }

    private void hidePicker() {
        if (pickerLayer != null) {
            pickerLayer.hide();
        }
    }

    @Override
    public void onItemsChanged() {
        saveQuickApps();
    }

    @Override
    protected void initViews(View view) {
        initRecycler(view);
        loadQuickApps();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_quick_app;
    }

    @Override
    public void onItemClick(View v, ItemData itemData) {
        // The panel is hidden and stopped before the app is launched.
        MainDialogLayer.getInstance().hideAndStop();
        // The cast relies on the grid holding only AppItemData items.
        AppItemData item = (AppItemData) itemData;
        AppUtils.launchApp(item.appInfo);
    }

    @Override
    public void setDragEnabled(boolean isEnabled) {
        adapter.setEditMode(isEnabled);
    }

    @Override
    public void setEditing(boolean isEditing) {
        if (isEditing) {
            showPicker();
        } else {
            hidePicker();
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Leaving the page turns edit mode off and closes the picker. Becoming visible does
        // nothing here.
        if (!isVisible) {
            adapter.setEditMode(false);
            if (pickerLayer != null) {
                pickerLayer.hide();
            }
        }
    }

    /**
     * Returns true when an item was removed or queued for adding. Returns false for null or when
     * the grid is full. On removal the picker is told the package name. The insert is posted,
     * so quickApps grows only after this returns.
     */
    public boolean toggleApp(AppInfo appInfo) {
        if (appInfo != null) {
            boolean result = false;
            AppItemData delItem = null;
            int index = 0;
            // index ends at the matched item's position, which dismissItem needs.
            for (AppItemData data : quickApps) {
                if (TextUtils.equals(data.packageName, appInfo.getPackageName())) {
                    delItem = data;
                    break;
                }
                index++;
            }
            if (delItem != null) {
                adapter.dismissItem(delItem, index);
                result = true;
                if (pickerLayer != null) {
                    pickerLayer.pinApp(appInfo.getPackageName());
                }
            } else {
                // The limit for adding is nine. With eight apps a ninth is queued, and with nine a
                // toast is shown instead.
                if (quickApps.size() >= 9) {
                    ToastUtil.showMessage(context.getString(R.string.tip_max_select_app_num));
                } else {
                    AppItemData item = new AppItemData(appInfo);
                    item.checked = true;
                    addQuickApp(item);
                    result = true;
                }
            }
            return result;
        }
        return false;
    }

    @Override
    public boolean toggleItem(ItemData itemData) {
        AppItemData appItemData = (AppItemData) itemData;
        // Goes through the AppInfo, so a match is decided by package name only.
        return toggleApp(appItemData.appInfo);
    }

    @Override
    public void onThemeChanged() {
        adapter.notifyDataSetChanged();
        if (pickerLayer != null) {
            pickerLayer.setBackground();
        }
    }

    @Override
    public void onLocaleChanged() {
        // Rebuilds the whole grid from storage and the launcher apps, not just the existing rows.
        loadQuickApps();
    }

    /**
     * A new list on every call, holding the AppInfo objects of the grid items in grid order.
     */
    public List<AppInfo> getSelectedApps() {
        List<AppInfo> result = new ArrayList<AppInfo>();
        for (AppItemData item : quickApps) {
            result.add(item.appInfo);
        }
        return result;
    }

    /**
     * Assumes pickerLayer exists whenever the adapter is in edit mode. finishEditing does the same.
     */
    public boolean cancelEditing() {
        if (adapter.isEditMode()) {
            pickerLayer.hide();
            return true;
        }
        return false;
    }

    /**
     * Same check and effect as cancelEditing.
     */
    public boolean finishEditing() {
        if (adapter.isEditMode()) {
            pickerLayer.hide();
            return true;
        }
        return false;
    }
}
