/*
 * Checks that ViewPagerTabs and a ViewPager stay in step in both directions. A three-page adapter
 * is bound, and the tab strip is read as the bar's first child. The selected tab, and the colour
 * of the bar's bottom pixel under each tab, show where the indicator is. A tap on a tab has to
 * scroll the pager, and the pager's page change, delivered through the listener added here, has to
 * select the tab and move the indicator. Native graphics mode makes drawing real, so pixels can be
 * read.
 */
package com.evrarel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewPagerTabsTest {

    /**
     * A minimal adapter in which every page is an empty View; only the titles matter to the tabs.
     */
    private static class Pages extends PagerAdapter {
        final String[] titles = {"Installed", "Available", "Mine"};

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added, which is what isViewFromObject
            // relies on.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /** The bar's bottom pixel under the middle of a tab: the indicator's or the background's. */
    private static int underTab(ViewPagerTabs tabs, ViewGroup strip, int index) {
        Bitmap bitmap = Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888);
        tabs.draw(new Canvas(bitmap));
        View tab = strip.getChildAt(index);
        // With a bar 100 px tall and a first tab spanning 0 to 120, the pixel read is at x = 60, y
        // = 99.
        return bitmap.getPixel((tab.getLeft() + tab.getRight()) / 2, tabs.getHeight() - 1);
    }

    @Test
    public void tabsFollowThePagerBothWays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        ViewPagerTabs tabs = new ViewPagerTabs(activity);
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        // The fixed 100 px height puts the bar's bottom row at y = 99, where underTab reads.
        root.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        activity.setContentView(root);
        pager.setAdapter(new Pages());
        tabs.setViewPager(pager);
        // The pager is bound twice, so a second binding must not add tabs: the count below still
        // expects three.
        tabs.setViewPager(pager);
        // The pager-to-tab direction depends on this registration of the tabs as the pager's
        // listener.
        pager.addOnPageChangeListener(tabs);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        // The tab shows its page title in upper case.
        assertEquals("AVAILABLE", ((TextView) strip.getChildAt(1)).getText().toString());
        assertTrue(strip.getChildAt(0).isSelected());
        // At the start the indicator shows white under the first tab.
        assertEquals(Color.WHITE, underTab(tabs, strip, 0));

        // A tap on a tab turns the pager; the pager's page selects its tab and moves the indicator.
        strip.getChildAt(2).performClick();
        // The device draws its frames while the pager scrolls.
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            // Sixty frames of 16 ms, about a second, let the smooth scroll finish. Drawing each
            // frame matters because ViewPager advances its scroll from computeScroll, which runs
            // during draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(screen);
        }
        assertEquals(2, pager.getCurrentItem());
        assertFalse(strip.getChildAt(0).isSelected());
        assertTrue(strip.getChildAt(2).isSelected());
        assertEquals(Color.WHITE, underTab(tabs, strip, 2));
        // The first tab's position no longer shows the indicator colour.
        assertNotEquals(Color.WHITE, underTab(tabs, strip, 0));
    }
}
