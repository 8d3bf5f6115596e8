/*
 * Shows, in a two-column grid, the listed themes whose packages are not installed on the device.
 * View creation or a pull clears the empty icon, shows the spinner and broadcasts
 * "request_theme_list" unless ThemeListManager already has a request running. Results arrive
 * through onThemesLoaded, which stops the spinner, filters the list on a ThreadManager worker and
 * posts the filtered list and empty-icon state back through the application handler. initViews
 * must run before loadThemes, because loadThemes uses emptyView and refreshLayout.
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
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.widget.WrapGridLayoutManager;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************
 * ClassName: ThemeAvailableFragment
 * <p>
 * Description:可用主题
 ***************************************************************************/
public class ThemeAvailableFragment extends LazyFragment implements SwipeRefreshLayout.OnRefreshListener,
        ThemeListManager.ThemeListener {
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
        // Starts loading as soon as the view exists, not when the fragment first becomes visible.
        loadThemes();
    }

    private void initViews(View view) {
        refreshLayout = ViewUtils.findView(view, R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.color_progress);
        refreshLayout.setOnRefreshListener(this);
        // The spinner's end offset is 24 dp in pixels, with scaling off. At density 3.0 this is 72
        // px.
        refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        recyclerView = ViewUtils.findView(view, R.id.rv_themes);
        recyclerView.setLayoutManager(new WrapGridLayoutManager(getContext(), 2));
        // The spacing is 8 dp converted to pixels, for example 24 px at density 3.0.
        recyclerView.addItemDecoration(new ThemeAdapter.SpacingDecoration(ScreenUtil.dp2px(8)));
        adapter = new ThemeAdapter(getActivity(), false);
        recyclerView.setAdapter(adapter);
        emptyView = ViewUtils.findView(view, R.id.ic_empty_theme);
    }

    /**
     * Keeps the non-null entries whose pkgName is not installed and preserves their order. A null
     * input gives an empty list, never null. Example: [A installed, null, B not installed] yields
     * [B]. It is called on a worker thread from onThemesLoaded.
     */
    private List<ThemeInfo> filterThemes(List<ThemeInfo> themes) {
        Context context = MyApplication.getInstance();
        List<ThemeInfo> themeInfos = new ArrayList<>();
        if (themes != null) {
            for (ThemeInfo theme : themes) {
                if (theme != null && !ThemeListManager.isPackageInstalled(context, theme.pkgName)) {
                    themeInfos.add(theme);
                }
            }
        }
        return themeInfos;
    }

    /**
     * The broadcast is sent only when ThemeListManager has no request in flight, so a pull during a
     * request only shows the spinner.
     */
    private void loadThemes() {
        // Hides the empty icon while a load is pending. onThemesLoaded shows it again if the
        // filtered result is empty.
        emptyView.setVisibility(View.INVISIBLE);
        refreshLayout.setRefreshing(true);
        if (!ThemeListManager.getInstance().isRequesting()) {
            MyApplication.getInstance().sendBroadcast(new Intent("request_theme_list"));
        }
    }

    @Override
    public void onThemesLoaded(final List<ThemeInfo> themes) {
        // Stops the spinner on the calling thread before filtering starts. The posted step below
        // does not touch it.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<ThemeInfo> availableThemes = filterThemes(themes);
                MyApplication.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // An empty filtered list shows the empty icon. Otherwise the icon stays
                        // hidden.
                        if (availableThemes != null && availableThemes.size() > 0) {
                            emptyView.setVisibility(View.INVISIBLE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        adapter.setThemes(availableThemes);
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh takes the same path as the first load, including the in-flight check.
        loadThemes();
    }
}
