/*
 * Shows, in a two-column grid, a built-in "default" theme first, followed by the listed themes
 * whose packages are installed on the device. View creation or a pull clears the empty icon, shows
 * the spinner and broadcasts "request_theme_list" only when ThemeListManager has no request
 * running. onThemesLoaded stops the spinner, builds the list on a ThreadManager worker, then posts
 * back to the application handler. That posted step sets the empty icon, stops the spinner again
 * and passes the list to the adapter. initViews must run before loadThemes, because loadThemes
 * uses emptyView and refreshLayout.
 */
package com.selsavan.point.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.adapter.ThemeAdapter;
import com.selsavan.point.manager.ThemeListManager;
import com.selsavan.point.model.ThemeInfo;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.VersionUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.widget.WrapGridLayoutManager;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************
 * ClassName: ThemeInstalledFragment
 * <p>
 * Description:安装于手机的主题
 ***************************************************************************/
public class ThemeInstalledFragment extends LazyFragment implements SwipeRefreshLayout.OnRefreshListener, ThemeListManager.ThemeListener {

    private RecyclerView recyclerView;
    private ThemeAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ImageView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so layout_* attributes on the layout's root are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.fragment_change_theme, null);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads as soon as the view exists, not on first visibility.
        loadThemes();
    }

    private void initViews(View view) {
        refreshLayout = ViewUtils.findView(view, R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.color_progress);
        refreshLayout.setOnRefreshListener(this);
        // The spinner's end offset is 24 dp in pixels, for example 72 px at density 3.0.
        refreshLayout.setProgressViewOffset(false,0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,24,getResources().getDisplayMetrics()));
        recyclerView = ViewUtils.findView(view, R.id.rv_themes);
        recyclerView.setLayoutManager(new WrapGridLayoutManager(getContext(), 2));//设置布局管理器
        recyclerView.addItemDecoration(new ThemeAdapter.SpacingDecoration(ScreenUtil.dp2px(8)));//添加卡片间的距离
        // Passes true here, where the available-themes screen passes false to the same adapter.
        adapter = new ThemeAdapter(getActivity(),true);
        recyclerView.setAdapter(adapter);
        emptyView = ViewUtils.findView(view, R.id.ic_empty_theme);
    }

    /**
     * Always starts with a synthesized entry built from this app's own package name and current
     * version code. The installed, non-null listed themes follow in their original order. Example:
     * [A installed, B not installed, null] yields [default, A]. A null input yields just
     * [default].
     */
    private List<ThemeInfo> filterThemes(List<ThemeInfo> themes) {
        Context context = MyApplication.getInstance();
        List<ThemeInfo> themeInfos = new ArrayList<>();
        // The default entry is rebuilt on every call, so it reflects the current version code each
        // time.
        ThemeInfo defaultTheme = new ThemeInfo();
        defaultTheme.name = "default";
        defaultTheme.pkgName = MyApplication.getInstance().getPackageName();
        defaultTheme.version = VersionUtil.getCurrentVersionCode();
        defaultTheme.pic = "default";
        themeInfos.add(defaultTheme);
        if (themes != null) {
            for (ThemeInfo theme : themes) {
                if (theme != null && ThemeListManager.isPackageInstalled(context, theme.pkgName)) {
                    themeInfos.add(theme);
                }
            }
        }
        return themeInfos;
    }

    /**
     * Shows the spinner at once, but broadcasts only when ThemeListManager has no request in flight,
     * so repeated pulls during a request send nothing new.
     */
    private void loadThemes() {
        // Hides the empty icon while a request is pending.
        emptyView.setVisibility(View.INVISIBLE);
        refreshLayout.setRefreshing(true);
        if (!ThemeListManager.getInstance().isRequesting()) {
            MyApplication.getInstance().sendBroadcast(new Intent("request_theme_list"));
        }
    }

    @Override
    public void onThemesLoaded(final List<ThemeInfo> themes) {
        // Stops the spinner before the worker step. The posted step stops it again.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs the package-installed checks on a worker thread.
                final List<ThemeInfo> installedThemes = filterThemes(themes);
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // filterThemes always adds the default entry, so the list has at least one
                        // item and this branch hides the icon.
                        if (installedThemes != null && installedThemes.size() > 0) {
                            emptyView.setVisibility(View.INVISIBLE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // Stopping here as well also ends a spinner that a pull started while
                        // filtering was running.
                        refreshLayout.setRefreshing(false);
                        adapter.setThemes(installedThemes);
                    }
                });
            }
        });

    }

    @Override
    public void onRefresh() {
        loadThemes();
    }
}
