/*
 * On a down, onInterceptTouchEvent looks up the touched row. It keeps the row as slidingItem only
 * when it is a ScrollLinerLayout whose position the checker accepts, and it stops any scroll that
 * row is running. startSliding, called from both touch methods, turns a mostly sideways move past
 * the slop into a slide. onTouchEvent then scrolls the row by the horizontal offset and calls
 * release on up or cancel. sliding and slidingItem are shared by these methods and reset on every
 * down.
 */
package com.selsavan.point.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose rows follow a sideways drag. A row slides when its view is a
 * ScrollLinerLayout and the delete checker allows its position; on release it goes back to rest
 * and the scroll callback is told. Taps and vertical scrolling stay the list's own.
 */
public class SlideExListView extends ExpandableListView {
	private ItemPositionChecker deleteChecker;
	private ScrollCallback scrollCallback;
	private ScrollLinerLayout slidingItem;
	private int touchSlop;
	private float downX, downY;
	private boolean sliding;

	public SlideExListView(Context context) {
		this(context, null);
	}

	public SlideExListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Decides which positions may be slid; without it no row slides.
	 */
	public void setDeleteChecker(ItemPositionChecker checker) {
		deleteChecker = checker;
	}

	public void setScrollCallback(ScrollCallback callback) {
		scrollCallback = callback;
	}

	private ScrollLinerLayout findSlidableItem(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION || deleteChecker == null || !deleteChecker.check(position)) {
			return null;
		}
		// pointToPosition gives a list position but getChildAt counts only visible children, so
		// the first visible position is subtracted.
		View item = getChildAt(position - getFirstVisiblePosition());
		return item instanceof ScrollLinerLayout ? (ScrollLinerLayout) item : null;
	}

	/**
	 * True once a drag that began on a slidable row goes more sideways than down, past the touch
	 * slop. From then on the row slides and no longer shows as pressed.
	 */
	private boolean startSliding(MotionEvent ev) {
		// Returns false once a slide has begun, so the takeover and the cancel below happen at
		// most once per gesture.
		if (slidingItem == null || sliding) {
			return false;
		}
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		// dx must beat both the slop and dy. With a slop of 16, a move 20 px sideways and 12 px
		// down starts a slide; 20 sideways and 25 down is left to the list's scrolling.
		if (dx > touchSlop && dx > dy) {
			sliding = true;
			slidingItem.setPressable(false);
			slidingItem.setPressed(false);
			return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				sliding = false;
				slidingItem = findSlidableItem((int) downX, (int) downY);
				if (slidingItem != null) {
					slidingItem.stopScroll();
					// Pressing is turned back on because a slide turns it off for the row.
					slidingItem.setPressable(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Takes the gesture from a row that handles its own clicks.
				if (startSliding(ev)) {
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE && startSliding(ev)) {
			// The list itself was tracking the touch (a row without its own click listener):
			// it stops, so no click or long press follows.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (sliding && slidingItem != null) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// Scrolls by the distance moved from the down point: a drag 60 px to the left
					// scrolls the content to 60, shifting it left, and a drag to the right gives a
					// negative scroll.
					slidingItem.scrollTo((int) (downX - ev.getX()), 0);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					release();
					break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void release() {
		// The fields are cleared before the callback runs, so the list shows no slide in progress
		// when onScrollFinished is called; startAutoScroll(0) sends the row back to rest.
		final ScrollLinerLayout item = slidingItem;
		sliding = false;
		slidingItem = null;
		item.startAutoScroll(0);
		item.setPressable(true);
		if (scrollCallback != null) {
			scrollCallback.onScrollFinished();
		}
	}
}
