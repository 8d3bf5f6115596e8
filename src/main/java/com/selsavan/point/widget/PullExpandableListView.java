/*
 * Makes an expandable list stretch when pulled at either end and spring back after release.
 * onScroll keeps the first and last visible positions so onTouchEvent can tell when the list sits
 * at its top or bottom. A downward pull there grows an empty header view, and an upward pull
 * shifts the whole list up. On release, a single-thread scheduler posts repeated messages to the
 * handler, which undoes the pull on the thread that built the view; touch events are always passed
 * on to the list as well.
 */
package com.selsavan.point.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PullExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * Y of the touch where the pull began, in view coordinates; pull distance is measured from it.
     */
    private int startY;
    private View headerView;
    private int headerOffset;
    private boolean pulling;
    /**
     * Direction of the latest move, read on release to choose how to spring back.
     */
    private boolean pullUp;
    private int firstVisible;
    private int lastVisible;
    private int totalItems;

    private View translatedView;

    private ScheduledExecutorService scheduler;

    /**
     * Created with no looper argument, so it runs on the thread that constructs the view. The
     * scheduler thread only posts messages here, and all view changes happen on this thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 shrinks the header by 1 px per tick, never below 0, and stops the scheduler
            // once the height reaches 0.
            if (msg.what == 0) {
                LayoutParams params = (LayoutParams) headerView.getLayoutParams();
                params.height = Math.max(0, params.height - 1);
                headerView.setLayoutParams(params);
                headerView.invalidate();
                if (params.height <= 0) {
                    scheduler.shutdownNow();
                }
            } else if (msg.what == 1) {
                translatedView.setTranslationY(0);
                invalidate();
                scheduler.shutdownNow();
            }
        }
    };

    public PullExpandableListView(Context context) {
        super(context);
        initHeader();
    }

    public PullExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }

    public PullExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHeader();
    }

    private void initHeader() {
        setOnScrollListener(this);
        headerView = new View(getContext());
        headerView.setBackgroundColor(Color.TRANSPARENT);
        // Starts at zero height, so the header takes no space until a downward pull sets its
        // height.
        headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerView);
        translatedView = this;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisible = firstVisibleItem;
        // Both values are positions, so equality means the last item shows: first 5 with 6 visible
        // out of 11 gives 10 and 10.
        lastVisible = firstVisibleItem + visibleItemCount - 1;
        totalItems = totalItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (firstVisible == 0 || lastVisible == totalItems) {
                    pulling = true;
                    startY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (pulling) {
                    // Each release makes a new single-thread scheduler, and the handler shuts it
                    // down when the return finishes; one still running from an earlier release
                    // stops first.
                    if (scheduler != null) {
                        scheduler.shutdownNow();
                    }
                    scheduler = Executors.newScheduledThreadPool(1);
                    // The task fires every 700 microseconds, posting what 1 after an upward pull
                    // and what 0 otherwise.
                    scheduler.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            if (pullUp) {
                                Message message = handler.obtainMessage();
                                message.what = 1;
                                handler.sendMessage(message);
                            } else {
                                Message message = handler.obtainMessage();
                                message.what = 0;
                                handler.sendMessage(message);
                            }
                        }
                    }, 0, 700, TimeUnit.MICROSECONDS);
                    pulling = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that started mid-list begins a pull the moment it reaches either end,
                // with startY reset to that point so the pull starts from zero.
                if (!pulling && (firstVisible == 0 || lastVisible == totalItems)) {
                    pulling = true;
                    startY = (int) event.getY();
                }
                if (pulling) {
                    int moveY = (int) event.getY();
                    int offset;
                    if (moveY - startY < 0) {
                        offset = -(moveY - startY);
                        pullUp = true;
                    } else {
                        offset = moveY - startY;
                        pullUp = false;
                    }
                    if (offset < 0) {
                        pulling = false;
                        break;
                    }
                    // Half the finger travel is applied: 80 px down makes the header 40 px tall,
                    // which then takes 40 handler ticks to shrink back.
                    headerOffset = (int) (offset * 0.5f);
                    if (moveY - startY < 0) {
                        translatedView.setTranslationY(-headerOffset);
                        invalidate();
                    } else {
                        headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, headerOffset));
                        headerView.invalidate();
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

}
