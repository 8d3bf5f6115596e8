/*
 * Runs scripted demos by moving and scaling the real dot and opening the real panel and ring.
 * Every demo first calls stopAnim, then captures playId; each step is chained through an animator
 * end listener or a delayed post on the tracker's handler, and each end listener compares the
 * captured id before going on. dotStart and panelOpened record what a demo changed, so that
 * stopAnim, or the demo's own end, can undo exactly that. The finished demo is reported by a
 * broadcast through the application context.
 */
package com.selsavan.point.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.selsavan.point.MyApplication;
import com.selsavan.point.activity.FloatGuideActivity;
import com.selsavan.point.layer.ExpandMenuLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.shortcut.ScreenUtil;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the first-run demos on the floating dot for FloatGuideActivity: the tap (the dot is pressed
 * and the panel opens from it, then closes) and the slide (the dot is dragged onto the ring of the
 * radial menu and back). Each demo ends with a broadcast the guide waits for, end_click_anim or
 * end_slide_anim. stopAnim cancels a demo mid-way; a cancelled demo sends nothing.
 */
public class GuideTracker {

    private static GuideTracker instance;

    /**
     * Only this tracker's own steps are queued here, so stopAnim can drop them all.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every animator started through start since the last stopAnim, so that stopAnim can cancel
     * whichever is still running.
     */
    private List<Animator> animators = new ArrayList<Animator>();
    /**
     * Every play and every stop takes a new number; a step of an older one does nothing.
     */
    private int playId;
    /**
     * Where the dot was before the slide demo moved it, while it is away.
     */
    private Point dotStart;
    /**
     * True only from the end of the press until closePanel, so that stopAnim hides only a panel
     * the demo itself opened.
     */
    private boolean panelOpened;

    private GuideTracker() {
    }

    public static GuideTracker getInstance() {
        if (instance == null) {
            instance = new GuideTracker();
        }
        return instance;
    }

    /**
     * Starts the guide screen. NEW_TASK because the context may be the application.
     */
    public void show(Context context) {
        Intent intent = new Intent(context, FloatGuideActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The dot shrinks and comes back as under a finger, then the panel opens as on a real tap
     * (SmallDotLayer's ACTION_UP), stays 1.5 s and closes; 0.5 s after it is gone, end_click_anim.
     */
    public void playClickAnim() {
        // Stopping first drops any earlier demo and bumps playId, so the id captured next belongs
        // to this demo alone.
        stopAnim();
        final int id = playId;
        // The dot may have faded at rest; the demo plays on it at full strength.
        SmallDotLayer.getInstance().setAlpha(1.0f);

        View dot = SmallDotLayer.getInstance().getView();
        AnimatorSet press = new AnimatorSet();
        press.playTogether(
                ObjectAnimator.ofFloat(dot, "scaleX", 1.0f, 0.7f, 1.0f),
                ObjectAnimator.ofFloat(dot, "scaleY", 1.0f, 0.7f, 1.0f));
        press.setDuration(400);
        press.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling an animator also calls onAnimationEnd; a press cancelled by stopAnim
                // arrives here with an old id and stops.
                if (id != playId) {
                    return;
                }
                panelOpened = true;
                // The dot is hidden while the panel is shown.
                SmallDotLayer.getInstance().setDotVisible(false);
                MainDialogLayer.getInstance().show();
                // Timing example: with an animDuration of 300 ms, the panel starts closing 1800 ms
                // after the press ends, and end_click_anim follows 900 ms after that.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closePanel();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendEnd("end_click_anim");
                            }
                        }, MainDialogLayer.animDuration + 100 + 500);
                    }
                }, MainDialogLayer.animDuration + 1500);
            }
        });
        start(press);
    }

    /**
     * The ring opens around the dot, as when a drag starts, and the dot travels from its place to
     * the middle of the ring, toward the screen's centre, lighting the sector under it; it stays
     * 0.8 s, travels back and the ring closes. No action runs. Then end_slide_anim.
     */
    public void playSlideAnim() {
        stopAnim();
        final int id = playId;
        SmallDotLayer.getInstance().setAlpha(1.0f);

        WindowManager.LayoutParams lp = SmallDotLayer.getInstance().getLayoutParams();
        // Copied from the layout params before anything moves, because the move rewrites x and y.
        final Point start = new Point(lp.x, lp.y);
        final Point end = getRingPoint(start, lp.width, lp.height);
        // Kept so that a stop in mid-slide can still put the dot back.
        dotStart = start;

        // The ring is centred on the dot's starting place, where a real drag would open it.
        ExpandMenuLayer.getInstance().updatePosition(start.x, start.y);
        ExpandMenuLayer.getInstance().show();

        ValueAnimator out = createMove(start, end, 0.0f, 1.0f, 800);
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (id != playId) {
                    return;
                }
                // Posted runnables have no id check of their own; stopAnim removes them from the
                // handler before they can run.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The same two points with the fraction running from 1 to 0, so the dot
                        // retraces its path and the lit sector follows it back.
                        ValueAnimator back = createMove(start, end, 1.0f, 0.0f, 600);
                        back.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (id != playId) {
                                    return;
                                }
                                // Puts the dot exactly at start, even if rounding left it a pixel
                                // off, and clears dotStart.
                                restoreDot();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendEnd("end_slide_anim");
                                    }
                                }, 500);
                            }
                        });
                        start(back);
                    }
                }, 800);
            }
        });
        start(out);
    }

    /**
     * Cancels a running demo: pending steps are dropped, the dot goes back to its place, the ring
     * closes and a panel the demo opened is closed.
     */
    public void stopAnim() {
        // Bumped before the cancels below, so the end callbacks they trigger already see a newer
        // id and do nothing.
        playId++;
        handler.removeCallbacksAndMessages(null);
        for (Animator animator : new ArrayList<Animator>(animators)) {
            animator.cancel();
        }
        animators.clear();

        // Undoes a press cancelled in mid-shrink.
        SmallDotLayer.getInstance().getView().setScaleX(1.0f);
        SmallDotLayer.getInstance().getView().setScaleY(1.0f);
        restoreDot();
        closePanel();
    }

    private void start(Animator animator) {
        // Recorded before starting, so stopAnim can cancel it.
        animators.add(animator);
        animator.start();
    }

    private void closePanel() {
        if (panelOpened) {
            panelOpened = false;
            MainDialogLayer.getInstance().hide();
        }
    }

    private void restoreDot() {
        // Null when no slide demo has moved the dot, so stopping after a tap demo leaves the dot
        // where it is.
        if (dotStart != null) {
            SmallDotLayer.getInstance().setPosition(dotStart.x, dotStart.y);
            // Moves the closed ring back to the dot, as after a real drag.
            ExpandMenuLayer.getInstance().updatePosition(dotStart.x, dotStart.y);
            dotStart = null;
        }
    }

    private void sendEnd(String action) {
        MyApplication.getInstance().sendBroadcast(new Intent(action));
    }

    /**
     * The dot's top-left corner that puts its centre on the middle of the ring (inner radius plus
     * half the ring width from the dot's centre), on the line to the screen's centre.
     */
    private Point getRingPoint(Point start, int width, int height) {
        Resources res = MyApplication.getInstance().getResources();
        float distance = res.getDimension(R.dimen.circle_inner_radius)
                + res.getDimension(R.dimen.circle_ring_width) / 2;

        Point display = ScreenUtil.getDisplaySize();
        // Distance from the dot's centre to the screen's centre; for example, on a 1080x1920
        // display with a 100x100 dot at (0, 900), dx = 540 - 50 = 490 and dy = 960 - 950 = 10.
        double dx = display.x / 2.0 - (start.x + width / 2.0);
        double dy = display.y / 2.0 - (start.y + height / 2.0);
        double length = Math.hypot(dx, dy);
        // A dot centred exactly on the screen has no direction toward the centre, so the direction
        // defaults to the right.
        if (length == 0) {
            dx = 1;
            dy = 0;
            length = 1;
        }
        // The unit vector is scaled to the ring distance and truncated; with the numbers above and
        // a distance of 200 px, the result is (199, 904).
        return new Point((int) (start.x + dx / length * distance),
                (int) (start.y + dy / length * distance));
    }

    /**
     * Moves the dot between start (fraction 0) and end (fraction 1) and lights the ring's sector
     * under its centre, as a finger dragging the dot does.
     */
    private ValueAnimator createMove(final Point start, final Point end, float from, float to, long duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Runs from `from` to `to`; at 0.5 between (0, 900) and (199, 904), the dot is
                // placed at (99, 902).
                float fraction = (float) animation.getAnimatedValue();
                int x = (int) (start.x + (end.x - start.x) * fraction);
                int y = (int) (start.y + (end.y - start.y) * fraction);
                SmallDotLayer.getInstance().setPosition(x, y);

                WindowManager.LayoutParams lp = SmallDotLayer.getInstance().getLayoutParams();
                // The ring is fed the dot's centre, not its corner, so the lit sector is the one
                // under the middle of the dot.
                ExpandMenuLayer.getInstance().handleLongPress(x + lp.width / 2, y + lp.height / 2);
            }
        });
        return animator;
    }
}
