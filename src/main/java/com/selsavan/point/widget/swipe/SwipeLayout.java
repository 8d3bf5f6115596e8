package com.selsavan.point.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Row whose menu sits pinned at the right edge and whose content scrolls left by up to menuWidth
 * to reveal it.
 */
public class SwipeLayout extends RelativeLayout {
    public  View contentView;
    public  View menuView;
    public int menuWidth;
    public int contentWidth;
    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The order in XML matters: the first child is the menu and the second is the content.
        menuView = getChildAt(0);
        contentView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(menuView!=null){
            menuWidth = menuView.getMeasuredWidth();
            int menuHeight = menuView.getHeight();
            // The menu is pinned to the right edge at its measured width, in this layout's own
            // coordinates. The swipe code uses menuWidth as the scroll offset of a fully open row.
            menuView.layout(r-l-menuWidth,0,r-l,menuHeight);
        }
        if(contentView!=null){
            contentWidth = contentView.getMeasuredWidth();
            int contentHeight = contentView.getMeasuredHeight();
            // The content spans the full width so it covers the menu until it is scrolled.
            contentView.layout(0,0,r-l,contentHeight);
        }
    }
}
