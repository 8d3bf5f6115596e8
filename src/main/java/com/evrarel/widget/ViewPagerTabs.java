/*
 * A scrollable tab bar for a ViewPager. setViewPager stores the pager and builds one TextView per
 * adapter page inside a ViewPagerTabStrip. The OnPageChangeListener methods map each page index to
 * a tab index, mirrored in right-to-left layouts. While the pager scrolls they move the strip's
 * indicator; on selection they switch the selected tab and scroll it to the centre. Tapping a tab
 * selects a page, and long-pressing one shows a page title in a toast.
 */
package com.evrarel.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrarel.common.R;
import com.evrarel.frame.utils.AppHelper;

public class ViewPagerTabs extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Order matters: the indexes 0 to 3 in the reads below refer to these attributes in this
     * order.
     */
    private static final int[] TAB_ATTRS = new int[]{
            android.R.attr.textSize,
            android.R.attr.textStyle,
            android.R.attr.textColor,
            android.R.attr.textAllCaps
    };

    /**
     * Display index of the highlighted tab, or -1 before any tab exists.
     */
    int selectedIndex = -1;
    ViewPager viewPager;
    int tabPadding;
    final int tabTextSize;
    final int tabTextStyle;
    final ColorStateList tabTextColor;
    final boolean tabAllCaps;

    private ViewPagerTabStrip tabStrip;

    public ViewPagerTabs(Context context) {
        this(context, null);
    }


    public ViewPagerTabs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ViewPagerTabs(Context context, AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // fillViewport stretches the strip to the full width when the tabs are narrower than the
        // bar, and the weight of 1 in addTab shares that space among the tabs.
        setFillViewport(true);
        float density = getResources().getDisplayMetrics().density;

        // 10 dp in pixels; for example, 20 px at density 2.
        tabPadding = (int) (10f * density);

        TypedArray array = context.obtainStyledAttributes(attrs, TAB_ATTRS);
        tabTextSize = array.getDimensionPixelSize(0, 0);
        tabTextStyle = array.getInt(1, 0);
        tabTextColor = array.getColorStateList(2);
        tabAllCaps = array.getBoolean(3, false);

        tabStrip = new ViewPagerTabStrip(context);
        if (AppHelper.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tabStrip.setBackground(getBackground());
        } else {
            tabStrip.setBackgroundDrawable(getBackground());
        }
        addView(tabStrip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        array.recycle();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A rectangular outline over the full bounds, so any elevation shadow follows the
            // view's edges.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRect(0, 0, view.getWidth(), view.getHeight());
                }
            });
        }

    }

    // Mirrors the index for right-to-left layouts.
    private int toDisplayIndex(int position) {
        // For example, with 4 tabs in RTL, index 0 maps to 3 and index 3 maps to 0. The count
        // comes from the strip, so it is 0 until tabs exist.
        return AppHelper.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? tabStrip.getChildCount() - 1 - position
                : position;
    }

    private void populateTabs(PagerAdapter adapter) {
        // Clears old tabs so that repeated setViewPager calls do not stack them.
        tabStrip.removeAllViews();

        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(adapter.getPageTitle(i), i);
        }

    }

    private void addTab(CharSequence title, final int position) {

        TextView tab = new TextView(getContext());
        // getPageTitle must not return null for any page, since toString is called on it.
        // Uppercasing happens here regardless of the textAllCaps attribute.
        tab.setText(title.toString().toUpperCase());
        tab.setBackgroundResource(R.drawable.view_pager_tab_background);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks also go through toDisplayIndex, so in RTL the page chosen is the mirror
                // of the tab's adapter position.
                viewPager.setCurrentItem(toDisplayIndex(position));
            }
        });
        tab.setOnLongClickListener(new TabLongClickListener(position));

        // Each style attribute is applied only when set: a style or size of 0, or a missing color,
        // leaves the TextView default.
        if (tabTextStyle > 0) {
            Typeface typeface = tab.getTypeface();
            tab.setTypeface(typeface, tabTextStyle);
        }
        if (tabTextSize > 0) {
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
        }
        if (tabTextColor != null) {
            tab.setTextColor(tabTextColor);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tab.setAllCaps(tabAllCaps);
        }

        tab.setPadding(tabPadding, 0, tabPadding, 0);

        tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // The first tab starts selected, and selectedIndex is set so that the next onPageSelected
        // clears it.
        if (position == 0) {
            selectedIndex = 0;
            tab.setSelected(true);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        final int displayPosition = toDisplayIndex(position);
        final int tabCount = tabStrip.getChildCount();
        // Ignores positions with no tab, for example callbacks that arrive before setViewPager has
        // added any tabs.
        if (tabCount == 0
                || displayPosition < 0
                || displayPosition >= tabCount) {
            return;
        }

        tabStrip.updateIndicator(displayPosition, positionOffset, positionOffsetPixels);

    }

    @Override
    public void onPageSelected(final int position) {

        final int displayPosition = toDisplayIndex(position);
        // As in onPageScrolled, a page with no matching tab changes nothing.
        if (displayPosition < 0 || displayPosition >= tabStrip.getChildCount()) {
            return;
        }
        if (selectedIndex >= 0) {
            View oldView = tabStrip.getChildAt(selectedIndex);
            oldView.setSelected(false);
        }

        View newView = tabStrip.getChildAt(displayPosition);
        newView.setSelected(true);
        // Centres the tab: a tab at left 300 and 100 wide, in a 400 px bar, gives scrollX 300 -
        // 150 = 150. HorizontalScrollView clamps the value to its scroll range.
        final int scrollX = newView.getLeft() - (getWidth() - newView.getWidth()) / 2;
        smoothScrollTo(scrollX, 0);
        selectedIndex = displayPosition;
    }

    public void setViewPager(ViewPager pager) {

        this.viewPager = pager;

        populateTabs(pager.getAdapter());
    }

    // Shows the page title in a toast just below the tab bar.
    private class TabLongClickListener implements OnLongClickListener {

        final int position;

        public TabLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {

            final int[] screenPos = new int[2];
            // These calls resolve to the enclosing ViewPagerTabs, so the toast is placed from the
            // whole bar's position, not from the pressed tab.
            getLocationOnScreen(screenPos);

            final Context context = getContext();
            final int mWidth = getWidth();
            final int mHeight = getHeight();
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            Toast cheatSheet = Toast.makeText(context, viewPager.getAdapter().getPageTitle(position), Toast.LENGTH_SHORT);
            // The x offset moves the toast from the screen centre to the bar's centre; for
            // example, a bar at x 0 and 1080 wide on a 1080 px screen gives 0. The y value is the
            // bar's bottom edge.
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    screenPos[0] + mWidth / 2 - screenWidth / 2, screenPos[1] + mHeight);
            cheatSheet.show();
            return true;
        }
    }
}
