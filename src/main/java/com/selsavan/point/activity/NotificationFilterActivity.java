/*
 * Loads the launcher apps on a worker thread, moves the ones FilterManager marks as filter to the
 * front, and shows them in a ListView where tapping a row switches that app between the nomal and
 * filter types. refreshAppList fills allApps on the main thread. filterApps narrows allApps by
 * prefix into filteredApps. Both paths pass their list to the adapter through showApps. When not
 * searching, the adapter puts a blank AppHolder at position 0 that draws as the notice tip row
 * instead of an app. A screen-off receiver hides the search box's keyboard; it is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.selsavan.point.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.manager.filter.FilterManager;
import com.selsavan.point.manager.filter.IFilter.FilterType;
import com.selsavan.point.model.AppHolder;
import com.selsavan.point.model.AppInfo;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.AppUtils;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.selsavan.point.cache.BitmapCache;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists launcher apps and lets the user turn notifications on or off per app. FilterManager keys
 * each choice by the app's package name.
 */
public class NotificationFilterActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Full list from the last successful load, with filtered apps first; both the normal view and
     * every search read from it.
     */
    private List<AppHolder> allApps = new ArrayList<AppHolder>();
    /**
     * Reused buffer for search matches, cleared on each non-empty query. This is safe because
     * setData copies the entries into the adapter's own list instead of keeping this reference.
     */
    private List<AppHolder> filteredApps = new ArrayList<AppHolder>();
    private ListView appListView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView titleText;
    private EditText searchEditText;
    private ImageView ivBack;
    private ImageView ivSearch;

    /**
     * Cached child views of one row, stored as the tag of both the row view and itemRoot, so
     * getView and the click handler reach them without new lookups.
     */
    static class ViewHolder {
        public View itemRoot;
        public ImageView appIcon;
        public TextView appName;
        public TextView packageName;
        public ImageView remindIcon;
        public View smsReceive;
        public View smsReceiveInner;
        public ImageView smsRemindIcon;
        public LinearLayout noticeTip;
        public TextView noticeText;
    }

    /**
     * Keeps its own copy of the rows and handles row clicks itself, reading the holder and the
     * AppInfo back from tags that getView sets.
     */
    private class AppFilterAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater inflater;
        private List<AppHolder> items;
        /**
         * When false, items holds an extra header entry at index 0, so every app sits one position
         * later than in the list given to setData.
         */
        private boolean isSearchResult;
        private int itemBgColor = 0;

        public AppFilterAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList<AppHolder>();
            itemBgColor = DataSave.create(DataSave.save_type.save_to_app).getIntOrDefault("list_item_bg_color");
        }

        /**
         * Icons are cached under the package name. An icon that is not a BitmapDrawable gives a null
         * bitmap.
         */
        private void loadIcon(final ImageView icon, final AppInfo appInfo) {
            // BitmapCache is given a source that names the cache key and can produce the bitmap,
            // plus a callback that writes the result into the ImageView captured here.
            BitmapCache.BitmapSource source = new BitmapCache.BitmapSource() {
                @Override
                public Bitmap getBitmap() {
                    AppLogger.logInfo("\u76f4\u63a5\u52a0\u8f7d\u56fe\u7247\u3002\u3002\u3002");
                    Drawable draw = appInfo.getIcon();
                    if (draw instanceof BitmapDrawable) {
                        return ((BitmapDrawable) draw).getBitmap();
                    }
                    return null;
                }

                @Override
                public String getKey() {
                    return appInfo.getPackageName();
                }

            };
            BitmapCache.LoadCallback callback = new BitmapCache.LoadCallback() {

                @Override
                public void onLoaded(Bitmap bitmap, String key) {
                    icon.setImageBitmap(bitmap);
                }
            };
            BitmapCache.getInstance().display(source, callback);
        }

        /**
         * Replaces the rows with a copy of the given list, with one empty AppHolder in front
         * unless it is a search result. For example, three apps give a count of four when not
         * searching and three when searching.
         */
        public void setData(List<AppHolder> items, boolean isSearchResult) {
            this.items.clear();
            this.isSearchResult = isSearchResult;
            if (!isSearchResult) {
                // placeholder for the notice tip row at the top
                this.items.add(new AppHolder());
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // A position outside the list gives null instead of throwing.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated once and then reused. The lookups, listener and press effect below
            // run only for a new view; later calls get the holder back from the tag.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.app_info_item, null);
                holder = new ViewHolder();
                holder.itemRoot = ViewUtils.findView(convertView, R.id.not_root);
                holder.appIcon = ViewUtils.findView(convertView, R.id.app_icon);
                holder.appName = ViewUtils.findView(convertView, R.id.app_name);
                holder.packageName = ViewUtils.findView(convertView, R.id.app_package_name);
                holder.remindIcon = ViewUtils.findView(convertView, R.id.iv_remind);
                holder.smsReceive = ViewUtils.findView(convertView, R.id.ll_sms_receive);
                holder.smsReceiveInner = ViewUtils.findView(convertView, R.id.ll_sms_receive_innner);
                holder.smsRemindIcon = ViewUtils.findView(convertView, R.id.iv_remind_2);
                holder.noticeTip = ViewUtils.findView(convertView, R.id.ll_notice_tip);
                holder.noticeText = ViewUtils.findView(convertView, R.id.tv_notice);

                holder.itemRoot.setOnClickListener(this);
                // itemRoot carries the holder because onClick receives itemRoot as its view and
                // needs the bell icon to update it in place.
                holder.itemRoot.setTag(holder);
                PressFeedback.applyItemEffect(holder.itemRoot);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both branches set all three visibilities because a recycled view may last have shown
            // the other kind of row. Position 0 outside a search is the header entry from setData
            // and shows only the notice tip.
            if (!isSearchResult && position == 0) {
                holder.smsReceive.setVisibility(View.GONE);
                holder.itemRoot.setVisibility(View.GONE);
                holder.noticeTip.setVisibility(View.VISIBLE);
            } else {
                holder.smsReceive.setVisibility(View.GONE);
                holder.itemRoot.setVisibility(View.VISIBLE);
                holder.noticeTip.setVisibility(View.GONE);

                AppInfo appInfo = items.get(position).info;
                if (appInfo != null) {
                    try {
                        // The AppInfo goes under the not_root key so the click handler can tell
                        // which package the row belongs to, while the plain tag keeps the holder.
                        holder.itemRoot.setTag(R.id.not_root, appInfo);
                        // logo
                        loadIcon(holder.appIcon, appInfo);
                        holder.appName.setText(appInfo.label);
                        holder.packageName.setText(appInfo.getPackageName());

                        // Only the nomal type shows the remind icon; any other type shows the
                        // muted one.
                        if (FilterManager.getInstance().getFilterType(appInfo.getPackageName()) == FilterType.nomal) {
                            holder.remindIcon.setImageResource(R.drawable.ic_remind2);
                        } else {
                            holder.remindIcon.setImageResource(R.drawable.ic_not_remind2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // v is itemRoot: its plain tag is the holder and its not_root tag is the AppInfo set
            // in getView.
            ViewHolder holder = (ViewHolder) v.getTag();
            AppInfo appInfo = (AppInfo) v.getTag(R.id.not_root);
            // Switches nomal to filter, and any other type back to nomal. The icon is changed
            // directly instead of rebuilding the list, and a toast names the app.
            if (FilterManager.getInstance().getFilterType(appInfo.getPackageName()) == FilterType.nomal) {
                holder.remindIcon.setImageResource(R.drawable.ic_not_remind2);
                FilterManager.getInstance().setFilterType(appInfo.getPackageName(), FilterType.filter);
                ToastUtil.showToast(getString(R.string.tip_remind_close, appInfo.label));
            } else {
                holder.remindIcon.setImageResource(R.drawable.ic_remind2);
                FilterManager.getInstance().setFilterType(appInfo.getPackageName(), FilterType.nomal);
                ToastUtil.showToast(getString(R.string.tip_remind_open, appInfo.label));
            }

        }

    }

    private void showApps(List<AppHolder> apps, boolean isSearchResult) {
        // Does nothing until initViews has attached the adapter.
        AppFilterAdapter adapter = (AppFilterAdapter) appListView.getAdapter();
        if (adapter != null) {
            adapter.setData(apps, isSearchResult);
        }
    }

    private void initViews() {
        ivBack = ViewUtils.findView(this, R.id.iv_back);
        ivSearch = ViewUtils.findView(this, R.id.iv_notice_search);
        ivBack.setOnClickListener(this);
        ivSearch.setOnClickListener(this);

        PressFeedback.applyIconEffect(ivBack);
        PressFeedback.applyIconEffect(ivSearch);

        titleText = ViewUtils.findView(this, R.id.tv_title);
        searchEditText = ViewUtils.findView(this, R.id.search_view);
        searchEditText.setHint(" " + getString(R.string.search));
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                filterApps(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        appListView = ViewUtils.findView(this, R.id.lv_filter_app);
        // An adapter is created only when the list has none, so calling this again keeps the
        // existing one.
        AppFilterAdapter adapter = (AppFilterAdapter) appListView.getAdapter();
        if (adapter == null) {
            adapter = new AppFilterAdapter(this);
            appListView.setAdapter(adapter);
        }
        swipeRefresh = ViewUtils.findView(this, R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.color_progress);
        swipeRefresh.setOnRefreshListener(this);
        // Sets the spinner's end offset to 24dp converted to pixels for this screen; at a density
        // of 2.0 that is 48 px.
        swipeRefresh.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                this.getResources().getDisplayMetrics()));
    }

    /**
     * Hides the search box's soft keyboard when the screen turns off; the null check skips the
     * work while searchEditText is not yet set.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action) && searchEditText != null) {
                InputMethodManager imm = ((InputMethodManager) searchEditText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }

        }
    };

    /**
     * Exceptions are logged and dropped, so unregistering a receiver that was never registered
     * does not crash the screen.
     */
    private void toggleScreenReceiver(boolean isRegister) {
        try {
            if (isRegister) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(screenOffReceiver, intentFilter);
            } else {
                unregisterReceiver(screenOffReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initData() {
        refreshAppList();
    }

    /**
     * Shows the spinner and then builds the list off the main thread. The posted runnable below is
     * what stops the spinner, so it runs even when loading fails.
     */
    private void refreshAppList() {
        swipeRefresh.setRefreshing(true);
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                MyApplication.getInstance().getPackageName();
                // Stays null if any step throws; the posted runnable reads null as keeping the
                // current list.
                List<AppHolder> appHolders = null;
                try {
                    List<AppInfo> ris = AppUtils.getLauncherApps(NotificationFilterActivity.this);

                    appHolders = AppUtils.buildAppItems(ris);
                    // apps whose notifications are filtered are listed first
                    List<AppHolder> topItems = new ArrayList<AppHolder>();
                    // Removing through the iterator avoids a ConcurrentModificationException. Both
                    // groups keep their own order, so A, B(filter), C, D(filter) becomes B, D, A,
                    // C.
                    Iterator<AppHolder> iterator = appHolders.iterator();
                    while (iterator.hasNext()) {
                        AppHolder next = iterator.next();
                        FilterType ft = FilterManager.getInstance().getFilterType(next.info.getPackageName());
                        if (ft == FilterType.filter) {
                            topItems.add(next);
                            iterator.remove();
                        }
                    }
                    appHolders.addAll(0, topItems);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A final copy is needed because the anonymous runnable can only capture
                // effectively final locals.
                final List<AppHolder> loaded = appHolders;

                // The adapter, and the list the search reads, may be touched only on the main
                // thread, so the result is posted to the application's handler. A failed read
                // keeps the list shown before.
                MyApplication.getInstance().handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (loaded != null) {
                            allApps.clear();
                            allApps.addAll(loaded);
                        }
                        showApps(allApps, false);
                        swipeRefresh.setRefreshing(false);
                    }
                });

            }
        });
    }

    /**
     * An empty query restores the full list with its header row. Any other query keeps the apps
     * whose label or holder name begins with it, so "Ma" matches "Maps" but not "Gmail", and shows
     * them with no header. A holder that throws, such as one with no info, is skipped.
     */
    public void filterApps(String what) {
        if (TextUtils.isEmpty(what)) {
            showApps(allApps, false);
            return;
        }
        filteredApps.clear();
        for (AppHolder ah : allApps) {
            try {
                if (ah.info.label.startsWith(what) || ah.name.startsWith(what)) {
                    filteredApps.add(ah);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        showApps(filteredApps, true);
    }

    @Override
    public void onBackPressed() {
        // While the search box is open, back closes it and restores the title instead of leaving.
        // Clearing the text fires afterTextChanged, which brings back the full list.
        if (searchEditText.getVisibility() == View.VISIBLE) {
            searchEditText.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            ivSearch.setVisibility(View.VISIBLE);
            searchEditText.setText("");
            searchEditText.clearFocus();
            InputMethodManager imm = ((InputMethodManager) searchEditText.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_notice_search:
                // Opening search swaps the title and search icon for the edit box, focuses it and
                // asks for the keyboard; onBackPressed reverses each of these steps.
                searchEditText.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                ivSearch.setVisibility(View.GONE);
                searchEditText.requestFocus();
                InputMethodManager imm = ((InputMethodManager) searchEditText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE));
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_filter);
        initTitle(R.string.notification_setting);

        // initViews must follow setContentView, because it looks up the layout's children. It must
        // also come before initData, because refreshAppList uses swipeRefresh and showApps needs
        // the adapter.
        initViews();
        initData();

        toggleScreenReceiver(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        toggleScreenReceiver(false);
    }

    @Override
    public void onRefresh() {
        // A pull to refresh while a query is typed only stops the spinner, since a reload would
        // replace the filtered rows with the full list.
        if (TextUtils.isEmpty(searchEditText.getText())) {
            refreshAppList();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

}
