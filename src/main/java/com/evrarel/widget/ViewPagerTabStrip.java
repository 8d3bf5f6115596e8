/*
 * A row of tab views that draws a white bar under the selected tab on an accent background.
 * ViewPagerTabs adds the tab views and feeds scroll progress through updateIndicator.
 * updateIndicator stores the position and offset, then invalidates. onDraw then slides the bar
 * between the selected tab and its neighbour in proportion to the offset.
 */
package com.evrarel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evrarel.common.R;
import com.evrarel.frame.utils.AppHelper;

public class ViewPagerTabStrip extends LinearLayout {

    private int indicatorHeight;
    private final Paint indicatorPaint;
    private int selectedPosition;
    private float positionOffset;

    public ViewPagerTabStrip(Context context) {
        this(context, null);
    }

    public ViewPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources res = context.getResources();

        indicatorHeight = res.getDimensionPixelSize(R.dimen.PaddingSizeTwo);

        int indicatorColor = ResourcesCompat.getColor(res, android.R.color.white, null);

        int backgroundColor = ResourcesCompat.getColor(res, R.color.accent_material_light, null);

        indicatorPaint = new Paint();
        indicatorPaint.setColor(indicatorColor);

        setBackgroundColor(backgroundColor);
        // LinearLayout skips onDraw by default; without this call the indicator would never be
        // drawn.
        setWillNotDraw(false);

    }

    private boolean isRtl() {
        return (AppHelper.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Expects a position that is already mirrored for RTL and inside the child range;
     * ViewPagerTabs checks this before calling.
     */
    void updateIndicator(int position, float positionOffset, int positionOffsetPixels) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getChildCount() > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            final boolean isLayoutRtl = isRtl();

            // In RTL the next page's tab sits to the left, so a neighbour exists only above index
            // 0. In LTR a neighbour exists only below the last index.
            final boolean hasNextTab = isLayoutRtl
                    ? selectedPosition > 0
                    : selectedPosition < getChildCount() - 1;

            if (positionOffset > 0f && hasNextTab) {

                // Interpolate the indicator between the current and the next tab.
                final int nextTitleLeft, nextTitleRight;
                View nextTitle = getChildAt(selectedPosition + (isLayoutRtl ? -1 : 1));
                nextTitleLeft = nextTitle.getLeft();
                nextTitleRight = nextTitle.getRight();


                // A linear blend by the page offset. For example, a current tab spanning 0 to 100,
                // a next tab spanning 100 to 250 and an offset of 0.25 give left 25 and right
                // (int) 137.5 = 137.
                left = (int) (positionOffset * nextTitleLeft
                        + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitleRight
                        + (1.0f - positionOffset) * right);

            }

            final int height = getHeight();
            // The bar covers the bottom indicatorHeight pixels of the strip.
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

    }

}
