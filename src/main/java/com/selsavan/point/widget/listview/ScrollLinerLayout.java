/*
 * A LinearLayout whose horizontal scroll is driven by a Scroller, and whose pressed state can be
 * locked off. startAutoScroll starts the Scroller and invalidates the view. Each redraw then calls
 * computeScroll, which applies the current x and posts another frame until the Scroller finishes.
 */
package com.selsavan.point.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ScrollLinerLayout extends LinearLayout {
	private Scroller scroller;
	private boolean pressable = true;

	public ScrollLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller(context);
	}

	private void initScroller(Context context) {
		scroller = new Scroller(context);
	}

	// 停止弹回
	public void stopScroll() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}
	public void startAutoScroll(int x){
		// dx is zero, so the Scroller holds x for 100 ms rather than moving.
		scroller.startScroll(x, 0, 0, 0, 100);
        invalidate();
	}
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public int getToX() {
		return scroller.getCurrX();
	}

	@Override
	public void setPressed(boolean pressed) {
		if (pressable) {
			super.setPressed(pressed);
		} else {
			// pressable is false here, so the view is forced unpressed.
			super.setPressed(pressable);
		}
	}

	public void setPressable(boolean pressable) {
		this.pressable = pressable;
	}
}
