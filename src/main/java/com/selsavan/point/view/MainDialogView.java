/*
 * Builds the panel's view tree once in the constructor, then passes the host's events on to the
 * top bar and the three page objects. currentPage, changed only in onPageSelected, decides which
 * page receives editing calls. shown decides whether pages hear about page switches at all. Layout
 * is worked out again from ScreenUtil's rects whenever the orientation, the configuration or the
 * picker state changes. setScrollable locks swiping and the tab labels together.
 */
package com.selsavan.point.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.widget.RoundShowLayout;
import com.think.touchmaster.white.R;

import java.util.Locale;

/**
 * The panel MainDialogLayer shows: the top bar over three pages (0 quick functions, 1 quick apps,
 * 2 notifications), paged by swipe and by the top bar's tab labels. A plain wrapper, not a View:
 * getRootView() is the window's root, dialog_root, which holds the revealed dialog_container.
 */
public class MainDialogView implements ViewPager.OnPageChangeListener {

    /**
     * Index of notificationView in pages, so it must stay in step with that array's order.
     */
    private static final int PAGE_NOTIFICATION = 2;

    private Context context;
    private LinearLayout rootView;
    /**
     * The revealed panel whose margins applyLayout sets, and the area isPointInside tests.
     */
    private RoundShowLayout container;
    private LinearLayout innerLayout;

    private TopBarView topBar;
    private PagerView viewPager;
    private QuickFuncView quickFuncView;
    private QuickAppView quickAppView;
    private NotificationView notificationView;
    /**
     * The array order is the page order: an index here equals the pager position and the top bar's
     * tab index.
     */
    private BaseView[] pages;

    /**
     * Starts at 0, matching the pager's first item; only onPageSelected changes it.
     */
    private int currentPage;
    /**
     * True between setShown(true) and setShown(false): only then are the
     * pages told that they turn visible or hidden.
     */
    private boolean shown;
    /**
     * True while a picker (AppGridLayer) is open next to the panel.
     */
    private boolean expanded;
    /**
     * Read only by moveToTab; swiping follows PagerView's own flag, which setScrollable keeps
     * equal to this one.
     */
    private boolean scrollable = true;
    /**
     * The locale the texts were last set for.
     */
    private Locale locale;

    public MainDialogView(Context context) {
        this.context = context;
        locale = context.getResources().getConfiguration().locale;
        // Inflated without a parent, so the layout's root parameters take effect only once the
        // host adds the view to a window.
        rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_main, null);
        container = ViewUtils.findView(rootView, R.id.dialog_container);
        innerLayout = ViewUtils.findView(rootView, R.id.dialog_container_inner);

        topBar = new TopBarView();
        topBar.setListener(this);
        innerLayout.addView(topBar.getView(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        quickFuncView = new QuickFuncView(context);
        quickAppView = new QuickAppView(context);
        notificationView = new NotificationView(context);
        pages = new BaseView[]{quickFuncView, quickAppView, notificationView};

        viewPager = new PagerView(context);
        // All three pages stay attached, so their state survives paging.
        viewPager.setOffscreenPageLimit(pages.length - 1);
        viewPager.setAdapter(new PageAdapter());
        viewPager.addOnPageChangeListener(this);
        // Height 0 with weight 1 lets the pager take whatever height the top bar leaves.
        innerLayout.addView(viewPager, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        ThemeUtil.setViewBackground(innerLayout, R.drawable.bg_dialog_root);
        // Places the panel once at construction, for the orientation at that moment.
        onLayoutChanged();
    }

    /**
     * Size and place of the panel, as leftMargin/topMargin of dialog_container in the full-screen
     * root (animateShow flies the panel to them). Normally the popup rect inside the centred
     * content rect; with a picker open the content rect moves to the screen's start, the top in
     * portrait and the left in landscape, and the picker takes the rest (see getHeightOffset).
     */
    private void applyLayout(boolean landscape) {
        Rect contentRect = ScreenUtil.getContentRect();
        Rect popupRect = ScreenUtil.getPopupRect();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
        lp.width = popupRect.width();
        lp.height = popupRect.height();
        // Example in portrait, with contentRect left 40 and top 200 and popupRect left 10 and top
        // 20: normally the margins are 50 and 220. With a picker open the top margin drops to 20,
        // while the left margin stays 50.
        lp.leftMargin = (expanded && landscape ? 0 : contentRect.left) + popupRect.left;
        lp.topMargin = (expanded && !landscape ? 0 : contentRect.top) + popupRect.top;
        container.setLayoutParams(lp);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The listeners go on the full-window root, so they also see touches and keys outside the
     * panel itself.
     */
    public void setTouchListener(View.OnTouchListener listener) {
        rootView.setOnTouchListener(listener);
    }

    public void setKeyListener(View.OnKeyListener listener) {
        rootView.setOnKeyListener(listener);
    }

    /**
     * Raw screen coordinates against the panel itself.
     */
    public boolean isPointInside(int x, int y) {
        return ViewUtils.isPointInView(container, x, y);
    }

    /**
     * An outside touch first ends the current page's editing (its picker closes); only a touch
     * with nothing to end may close the panel.
     */
    public boolean finishEditing() {
        // Assumes currentPage is a valid index into pages; the notification page always gives
        // false here.
        BaseView page = pages[currentPage];
        if (page instanceof QuickFuncView) {
            return ((QuickFuncView) page).finishEditing();
        }
        if (page instanceof QuickAppView) {
            return ((QuickAppView) page).finishEditing();
        }
        return false;
    }

    /**
     * Back first leaves the current page's editing; only a Back with nothing to leave may close
     * the panel.
     */
    public boolean cancelEditing() {
        BaseView page = pages[currentPage];
        if (page instanceof QuickFuncView) {
            return ((QuickFuncView) page).cancelEditing();
        }
        if (page instanceof QuickAppView) {
            return ((QuickAppView) page).cancelEditing();
        }
        return false;
    }

    /**
     * Called once the panel has opened (true) or closed (false). Opening makes the current page
     * visible and tells every page the panel is shown; closing hides every page, which also ends
     * their editing and closes their pickers.
     */
    public void setShown(boolean visible) {
        shown = visible;
        if (visible) {
            // Only the current page turns visible; the others are told through onShow that the
            // panel is shown.
            pages[currentPage].onVisibilityChanged(true);
            for (BaseView page : pages) {
                page.onShow();
            }
        } else {
            // Every page, not just the current one, is told it is hidden.
            for (BaseView page : pages) {
                page.onVisibilityChanged(false);
            }
        }
    }

    public void goToFirstPage() {
        // Goes through the pager, so onPageSelected then updates the tab and the pages'
        // visibility.
        viewPager.setCurrentItem(0);
    }

    /**
     * ViewPager keeps the index in range, so the last page has no next and the first no previous.
     */
    public void nextPage() {
        viewPager.setCurrentItem(currentPage + 1);
    }

    public void previousPage() {
        viewPager.setCurrentItem(currentPage - 1);
    }

    /**
     * The notification page opens (after LockActivity let the user in, so its lock gate lets it
     * show); its content reloads when the panel shows.
     */
    public void openNotificationPage() {
        notificationView.setUnlocked(true);
        viewPager.setCurrentItem(PAGE_NOTIFICATION);
    }

    /**
     * From the top bar's tab labels. Locked, like swiping, while a picker is open.
     */
    public void moveToTab(int index) {
        if (scrollable) {
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * A configuration change while the panel is hidden: lay it out for the new screen, and when
     * the language changed, the top bar and every page take the new texts.
     */
    public void onConfigurationChanged() {
        onLayoutChanged();

        Locale newLocale = context.getResources().getConfiguration().locale;
        // A null locale never replaces the stored one, and an unchanged locale skips the text
        // refresh.
        if (newLocale != null && !newLocale.equals(locale)) {
            locale = newLocale;
            topBar.applyStrings();
            for (BaseView page : pages) {
                page.onLocaleChanged();
            }
        }
    }

    /**
     * A picker opened (true) or closed (false) next to the panel: the panel moves aside for it.
     */
    public void setExpanded(int orientation, boolean pickerShown) {
        expanded = pickerShown;
        // Any orientation other than landscape is laid out as portrait.
        applyLayout(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public void setScrollable(boolean enabled) {
        scrollable = enabled;
        // Both flags are set together, so swiping and tab taps are locked and unlocked as one.
        viewPager.setPagingEnabled(enabled);
    }

    /**
     * The bottom of the panel as it stands with a picker open in portrait: AppGridLayer puts its
     * window from there down. It asks before the panel has moved, so this is the moved position.
     */
    public int getHeightOffset() {
        // Uses the popup rect alone, without the content rect's offset. That matches applyLayout
        // in portrait with a picker open, where the top margin is popupRect.top and the height is
        // popupRect.height(), so the bottom is popupRect.bottom.
        return ScreenUtil.getPopupRect().bottom;
    }

    /**
     * Called before every show: size and place for the current orientation.
     */
    public void onLayoutChanged() {
        applyLayout(ScreenUtil.isLandscape());
    }

    /**
     * Called before every show, after onLayoutChanged. Nothing is left over from the last showing:
     * closing hid every page, which closed the pickers and ended editing (setShown).
     */
    public void onDetach() {
    }

    /**
     * Notifications were reloaded (NotificationHelper) or a new one arrived: the notification page
     * reads the store again.
     */
    public void reloadNotifications() {
        // Reuses onShow, the same call setShown makes on every page when the panel opens.
        notificationView.onShow();
    }

    /**
     * The notification service was just enabled: the notification page reads the store again.
     */
    public void refresh() {
        notificationView.onShow();
    }

    /**
     * A theme was applied: the top bar, the panel's background and every page take the new skin.
     */
    public void onThemeChanged() {
        topBar.applyColors();
        ThemeUtil.setViewBackground(innerLayout, R.drawable.bg_dialog_root);
        for (BaseView page : pages) {
            page.onThemeChanged();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // setCurrentItem also triggers this callback when the item changes, so moves made in code
        // update the tab and the pages too.
        int lastPage = currentPage;
        currentPage = position;
        topBar.selectTab(position);
        // While the panel is hidden only the index and the tab follow, and setShown(true) later
        // makes the new page visible. The equality check avoids hiding and then showing the same
        // page.
        if (shown && lastPage != position) {
            pages[lastPage].onVisibilityChanged(false);
            pages[position].onVisibilityChanged(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page objects are created once and reused, so the adapter only attaches their
            // existing views; the parent check avoids adding a view that is still attached.
            View page = pages[position].getView();
            if (page.getParent() == null) {
                container.addView(page);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches without discarding: the page object keeps its view for the next
            // instantiateItem.
            container.removeView((View) object);
        }
    }

    /**
     * A ViewPager whose swiping can be switched off.
     */
    private static class PagerView extends ViewPager {

        private boolean pagingEnabled = true;

        PagerView(Context context) {
            super(context);
        }

        void setPagingEnabled(boolean enabled) {
            pagingEnabled = enabled;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning false while disabled leaves every touch to the children and keeps the
            // pager from starting a drag.
            return pagingEnabled && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Also refuses touches that reach the pager itself, so no fling or drag can move the
            // pages while disabled.
            return pagingEnabled && super.onTouchEvent(ev);
        }
    }
}
