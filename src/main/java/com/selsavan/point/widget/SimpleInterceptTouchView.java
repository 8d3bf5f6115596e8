/*
 * Lets children take taps, but takes over a gesture once the finger has moved more than the touch
 * slop from where it went down, and forwards the gesture to one OnTouchListener.
 * onInterceptTouchEvent records the down and passes down, up and cancel to the listener while the
 * children still hold the gesture. When it returns true, onTouchEvent receives the rest and
 * forwards every move plus the final up or cancel. Both methods share downPoint and dragging, and
 * both are reset on each down.
 */
package com.selsavan.point.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Same drag takeover as InterceptTouchView, but with no excluded regions, and the listener may be
 * null.
 */
public class SimpleInterceptTouchView extends RelativeLayout {

    private ViewConfiguration viewConfig;
    private View.OnTouchListener moveListener;
    private long tapTimeout;
    /**
     * Raw screen position of the latest down, the origin for every slop test in both methods.
     */
    private PointF downPoint;
    private PointF lastPoint;
    /**
     * Set when the slop is crossed and cleared only by the next down, so moves that drift back
     * inside the slop are still forwarded.
     */
    private boolean dragging;
    private int touchSlop;
    private List<View> interceptViews;
    private boolean intercepting;

    public SimpleInterceptTouchView(Context context) {
        super(context);
        viewConfig = ViewConfiguration.get(getContext());
        tapTimeout = ViewConfiguration.getTapTimeout();
        touchSlop = viewConfig.getScaledTouchSlop();
        downPoint = new PointF();
        lastPoint = new PointF();
        interceptViews = new ArrayList<>();
        intercepting = true;
    }

    public SimpleInterceptTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewConfig = ViewConfiguration.get(getContext());
        tapTimeout = ViewConfiguration.getTapTimeout();
        touchSlop = viewConfig.getScaledTouchSlop();
        downPoint = new PointF();
        lastPoint = new PointF();
        interceptViews = new ArrayList<>();
        intercepting = true;
    }

    public SimpleInterceptTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewConfig = ViewConfiguration.get(getContext());
        tapTimeout = ViewConfiguration.getTapTimeout();
        touchSlop = viewConfig.getScaledTouchSlop();
        downPoint = new PointF();
        lastPoint = new PointF();
        interceptViews = new ArrayList<>();
        intercepting = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates keep the distance stable even if this view itself moves
                // during the drag.
                downPoint.set(ev.getRawX(), ev.getRawY());
                dragging = false;
                if (moveListener != null) {
                    // The down is reported here because a child may consume it, and then
                    // onTouchEvent never sees it.
                    moveListener.onTouch(this, ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Straight-line distance, truncated to int. With a slop of 24, an 18 by 18 px move
                // gives 25 and starts a drag, while a 17 by 18 move truncates to 24 and does not.
                int move = (int) Math.hypot(ev.getRawX() - downPoint.x, ev.getRawY() - downPoint.y);
                if (move > touchSlop) {
                    dragging = true;
                    // Crossing slop hands the gesture to onTouchEvent and sends ACTION_CANCEL to
                    // the children.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // This is reached only while children still own the gesture. After interception, up
            // and cancel arrive in onTouchEvent instead, so the listener gets them once.
            case MotionEvent.ACTION_UP:
                if (moveListener != null) {
                    moveListener.onTouch(this, ev);
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consumes the down so later moves are delivered here when no child handled it.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Checked again here because, when no child took the down, later moves come
                // straight to onTouchEvent and never pass the intercept check.
                int move = (int) Math.hypot(event.getRawX() - downPoint.x, event.getRawY() - downPoint.y);
                if (move > touchSlop) {
                    dragging = true;
                }
                // Moves within slop are not forwarded. Once dragging, every move is.
                if (dragging) {
                    if (moveListener != null) {
                        moveListener.onTouch(this, event);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (moveListener != null) {
                    moveListener.onTouch(this, event);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Null turns forwarding off; every call site checks for it.
     */
    public void setOnMoveListener(View.OnTouchListener moveListener) {
        this.moveListener = moveListener;
    }
}
