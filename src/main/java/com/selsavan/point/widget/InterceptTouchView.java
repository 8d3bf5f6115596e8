/*
 * Watches each touch gesture on its way to the layout's children and takes it over once the finger
 * drags past the system touch slop, reporting the gesture to an OnMoveListener. On the down event,
 * shouldIntercept decides for the whole gesture whether to watch it at all; a touch starting
 * inside any view of interceptViews is left entirely to the children. onInterceptTouchEvent
 * records the down point and resets the drag state, and onTouchEvent keeps forwarding moves once
 * dragging, so the two share downPoint, dragging and touchSlop. The listener hears the down, every
 * drag move, and the up or cancel.
 */
package com.selsavan.point.widget;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.selsavan.point.shortcut.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class InterceptTouchView extends RelativeLayout {

    private ViewConfiguration viewConfig;
    private OnMoveListener moveListener;
    private long tapTimeout;
    /**
     * Raw screen position of the last down; both touch methods measure drag distance from it.
     */
    private PointF downPoint;
    private PointF lastPoint;
    private boolean dragging;
    private int touchSlop;
    private List<View> interceptViews;
    private boolean intercepting;

    public InterceptTouchView(Context context) {
        super(context);
        viewConfig = ViewConfiguration.get(getContext());
        tapTimeout = ViewConfiguration.getTapTimeout();
        touchSlop = viewConfig.getScaledTouchSlop();
        downPoint = new PointF();
        lastPoint = new PointF();
        interceptViews = new ArrayList<>();
        intercepting = true;
    }

    public InterceptTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewConfig = ViewConfiguration.get(getContext());
        tapTimeout = ViewConfiguration.getTapTimeout();
        touchSlop = viewConfig.getScaledTouchSlop();
        downPoint = new PointF();
        lastPoint = new PointF();
        interceptViews = new ArrayList<>();
        intercepting = true;
    }

    public InterceptTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewConfig = ViewConfiguration.get(getContext());
        tapTimeout = ViewConfiguration.getTapTimeout();
        touchSlop = viewConfig.getScaledTouchSlop();
        downPoint = new PointF();
        lastPoint = new PointF();
        interceptViews = new ArrayList<>();
        intercepting = true;
    }

    /**
     * Only a down event recomputes the decision, comparing raw screen coordinates with each view's
     * on-screen bounds. Moves, ups and cancels reuse that result, so a gesture is judged by where
     * it began.
     */
    private boolean shouldIntercept(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            intercepting = true;
            for (View interceptView : interceptViews) {
                int[] location = new int[2];
                interceptView.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + interceptView.getWidth(), location[1] + interceptView.getHeight());
                AppLogger.logInfo("---------------" + rect + ", " + event.getRawX() + ", " + event.getRawY());
                if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    intercepting = false;
                }
            }
        }
        return intercepting;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        AppLogger.logInfo("------------------" + ev.getAction());
        if (shouldIntercept(ev)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downPoint.set(ev.getRawX(), ev.getRawY());
                    dragging = false;
                    moveListener.onMove(this, ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Straight-line distance truncated to whole pixels. With a slop of 16, a move
                    // of (12, 12) gives 16 and is not yet a drag, while (12, 13) gives 17 and
                    // steals the gesture, so later events reach onTouchEvent.
                    int move = (int) Math.hypot(ev.getRawX() - downPoint.x, ev.getRawY() - downPoint.y);
                    if (move > touchSlop) {
                        dragging = true;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    moveListener.onMove(this, ev);
                    break;
            }
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AppLogger.logInfo("------------------" + event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down keeps the rest of the gesture coming here when no child took
                // it.
                return true;
            case MotionEvent.ACTION_MOVE:
                int move = (int) Math.hypot(event.getRawX() - downPoint.x, event.getRawY() - downPoint.y);
                if (move > touchSlop) {
                    dragging = true;
                }
                // dragging stays set until the next intercepted down, so once past the slop every
                // move goes to the listener.
                if (dragging) {
                    if (moveListener != null) {
                        moveListener.onMove(this, event);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                moveListener.onMove(this, event);
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setOnMoveListener(OnMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public interface OnMoveListener {
        void onMove(View v, MotionEvent event);
    }
}
