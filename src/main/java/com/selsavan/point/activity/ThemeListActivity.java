/*
 * Hosts a two-page pager, installed themes first and available themes second, and brokers between
 * those pages and ThemeListManager. A broadcast receiver registered in onCreate turns each list
 * request or installation change into one requestThemes call, with this activity as the listener.
 * When the list arrives, onThemesLoaded forwards it to every page whose view exists. It finds
 * those pages through the fragments the adapter recorded in pages as it instantiated them. The
 * receiver is registered only from onCreate to onDestroy, so broadcasts sent outside that span
 * start no request.
 */
package com.selsavan.point.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.evrarel.widget.ViewPagerTabs;
import com.selsavan.point.fragment.ThemeAvailableFragment;
import com.selsavan.point.fragment.ThemeInstalledFragment;
import com.selsavan.point.manager.ThemeListManager;
import com.selsavan.point.model.ThemeInfo;
import com.selsavan.point.shortcut.ViewUtils;
import com.think.touchmaster.white.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The theme list: the installed themes and the available ones, one page each. The pages ask for
 * the catalogue with the "request_theme_list" broadcast; theme.ThemeManager announces an installed
 * or removed theme with THEME_LIST_UPDATE. Either way this screen makes the one catalogue request
 * (ThemeListManager drops requests while one runs) and hands its result to both pages.
 */
public class ThemeListActivity extends BaseActivity implements ThemeListManager.ThemeListener {

    /**
     * Must match the action the pages broadcast, or their requests never reach the receiver and no
     * list is fetched.
     */
    private static final String ACTION_REQUEST_THEME_LIST = "request_theme_list";
    private static final String ACTION_THEME_LIST_UPDATE = "com.evrarel.touchmaster.action.THEME_LIST_UPDATE";

    private ViewPager viewPager;
    private ViewPagerTabs viewPagerTabs;
    // The page fragments as the pager holds them (restored ones included), by position.
    private Fragment[] pages = new Fragment[2];

    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A page asks for the list from the server (a failed fetch falls back to the cached
            // copy); a changed installation only needs the list again, so the cache comes first.
            boolean fromNetwork = ACTION_REQUEST_THEME_LIST.equals(intent.getAction());
            // The listener is passed as a WeakReference, so a request still running when the
            // activity is destroyed does not hold the activity through this reference.
            ThemeListManager.getInstance().requestThemes(fromNetwork,
                    new WeakReference<ThemeListManager.ThemeListener>(ThemeListActivity.this));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_list);
        initTitle(R.string.main_change_theme);
        initBaseViews();

        // Registered before the pages exist, since they ask for the list when their views are made.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REQUEST_THEME_LIST);
        filter.addAction(ACTION_THEME_LIST_UPDATE);
        registerReceiver(themeReceiver, filter);

        viewPager = ViewUtils.findView(this, R.id.view_pager);
        viewPager.setAdapter(new ThemePagerAdapter());
        viewPagerTabs = ViewUtils.findView(this, R.id.view_pager_tabs);
        viewPagerTabs.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(viewPagerTabs);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate, so no request is started for a destroyed
        // activity.
        unregisterReceiver(themeReceiver);
        super.onDestroy();
    }

    @Override
    public void onThemesLoaded(List<ThemeInfo> themes) {
        // Every page is cast to ThemeListener, so any fragment getItem returns must implement it;
        // slots the pager has not instantiated yet stay null and are skipped.
        for (Fragment page : pages) {
            // A page without its views yet asks for the list itself once they are made.
            if (page != null && page.getView() != null) {
                ((ThemeListManager.ThemeListener) page).onThemesLoaded(themes);
            }
        }
    }

    private class ThemePagerAdapter extends FragmentPagerAdapter {

        ThemePagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the installed page and every other position the available page;
            // getPageTitle keeps the same order.
            return position == 0 ? new ThemeInstalledFragment() : new ThemeAvailableFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore the pager hands back the fragments it kept instead of new ones.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Overwrites the slot on every instantiation, so pages always holds the fragment the
            // pager is actually using at that position.
            pages[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count comes from the array length, so adding a page means growing pages and
            // updating getItem and getPageTitle together.
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.theme_installed : R.string.theme_available);
        }
    }
}
