/*
 * Runs a draggable floating dot as a lazily created singleton overlay window, drawn through
 * TopLayerService from the WindowManager.LayoutParams held here. Touches on the root view drive
 * it: a tap hides the dot and opens MainDialogLayer. A drag past 15 dp opens ExpandMenuLayer and
 * tracks the finger. On release the dot animates back to its start or to the nearer side edge, and
 * its position is saved as screen fractions. Orientation, dim and keyboard callbacks move or hide
 * the dot, and a pulse helper fades its alpha; dim and keyboard events arrive only after
 * register().
 */
package com.selsavan.point.layer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.manager.GuideTracker;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.model.PostedNotification;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.AppUtils;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.util.AppConfig;
import com.selsavan.point.widget.SmallDotView;
import com.evrarel.widget.DialogBuilder;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

public class SmallDotLayer implements MyApplication.ConfigListener, ITopView, EyeProtectLayer.DimListener, EyeProtectLayer.KeyboardListener {

    /**
     * Main-looper handler that runs UI work for touch handling by message code: 10002 toggles the
     * expand menu, 10001 hides the dot and toggles the main dialog, 10003 restarts the pulse,
     * 10005 shows the menu, 10006 moves the menu to the Point in obj, 10007 refreshes permission
     * state. Posting rather than calling directly runs these after the current touch event
     * returns, in the order sent.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10002:
                    togglePanel();
                    break;

                case 10001:
                    setDotVisible(false);

                    if (MainDialogLayer.getInstance().isShowing()) {
                        MainDialogLayer.getInstance().hideAndStop();
                    } else {
                        MainDialogLayer.getInstance().show();
                    }
                    break;

                case 10003:
                    if (pulse != null) {
                        pulse.start();
                    }
                    break;

                case 10005:
                    ExpandMenuLayer.getInstance().setMenuVisible(true);
                    break;

                case 10006: {
                    // A 10006 message without a Point in obj is ignored.
                    if (msg.obj instanceof Point) {
                        Point p = (Point) msg.obj;
                        ExpandMenuLayer.getInstance().updatePosition(p.x, p.y);
                    }
                    break;
                }
                case 10007:
                    FloatWindowUtils.refreshPermissionState();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Cached orientation, compared in orientationChanged so onConfigChanged repositions only when
     * portrait and landscape actually swap.
     */
    private boolean landscape = false;
    /**
     * Full-screen hint, posted with a 3 s delay from onDimChanged; it rechecks full screen, dot
     * visibility and the permission guide when it runs, since any of them may have changed during
     * the wait.
     */
    private Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            if (ScreenUtil.isFullScreen()
                    && isVisible()
                    && !PermissionGuideLayer.getInstance().isVisible()) {
                String appName = MyApplication.getInstance().getString(R.string.app_name);
                String msg = MyApplication.getInstance().getString(R.string.tip_need_hide_full_screen, appName);

                DialogBuilder dialog = new DialogBuilder(rootLayout);
                WindowManager.LayoutParams dialogParams = dialog.getWindowParams();
                FloatWindowUtils.applyDefaultType(dialogParams);
                dialog.setWindowParams(dialogParams);

                dialog.setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Saving true makes setFloatVisible(true) refuse to show the dot
                                // while full screen, and makes later dimmed events hide it
                                // directly.
                                DataSave.getDefault().putBoolean("setting_hide_full_screen", true);
                                if (ScreenUtil.isFullScreen()) {
                                    getInstance().setFloatVisible(false);
                                }

                                context.sendBroadcast(new Intent("update_hide_full"));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DataSave.getDefault().putBoolean("setting_hide_full_screen", false);
                            }
                        }).show();

                // Written right after show() whatever the answer, so onDimChanged does not post
                // this hint again while the flag stays false.
                DataSave.getDefault().putBoolean("setting_is_first_full_screen", false);
            }
        }
    };
    private ImageView appIcon;

    /**
     * Chooses the side edge by comparing the given x with half the display width, and keeps y.
     * With width 1080 and mSize 96: x 700 > 540 gives 1080 - 96 = 984, flush with the right edge;
     * x 300 gives 0.
     */
    private Point snapPoint(Point centerPoint, int mSize) {
        Point point = new Point();

        if (landscape) {
            point.x = (centerPoint.x) > (ScreenUtil.getDisplaySize().x / 2) ? ScreenUtil.getDisplaySize().x : 0;
            point.x = point.x > 0 ? point.x - mSize : 0;
            point.y = centerPoint.y;
        } else {
            point.x = (centerPoint.x) > (ScreenUtil.getDisplaySize().x / 2) ? ScreenUtil.getDisplaySize().x : 0;
            point.x = point.x > 0 ? point.x - mSize : 0;
            point.y = centerPoint.y;
        }
        return point;
    }

    private static SmallDotLayer instance;

    /**
     * The first call runs the constructor, which inflates the view, restores the saved position
     * and registers for config changes.
     */
    public static SmallDotLayer getInstance() {
        if (instance == null) {
            instance = new SmallDotLayer();
        }
        return instance;
    }


    /**
     * Y to return to when the keyboard hides; it is also set at the end of every drag animation,
     * so the restored y matches where the user left the dot.
     */
    private int savedY;
    /**
     * Edge length of the square window in pixels, also used as the inset from the right edge in
     * onConfigChanged.
     */
    private int size = ScreenUtil.dp2px(32);

    /**
     * floatLayout is the same view PulseAnimator animates, so the next fade overwrites the alpha
     * set here.
     */
    public void setAlpha(float alpha) {
        floatLayout.setAlpha(alpha);
    }

    /**
     * Message 10006 moves the expand menu to the destination before the slide begins, and the last
     * callback sets it again from the final point; intermediate points move only the window.
     */
    private void animateFloat(Point start, Point end) {

        Message msg = Message.obtain();
        msg.what = 10006;
        msg.obj = end;
        handler.sendMessage(msg);

        TravelAnimator animator = new TravelAnimator();
        animator.moveTo(start, end, new PositionCallback() {
            @Override
            public void onPositionResult(Point point, boolean last) {
                layoutParams.x = point.x;
                layoutParams.y = point.y;
                refreshTopLayer();

                if (last) {
                    ExpandMenuLayer.getInstance().updatePosition(point.x, point.y);
                    // Storing y here gives onKeyboardChanged the post-drag position to restore.
                    savedY = point.y;
                    savePosition();
                }
            }
        });
    }

    /**
     * Posting to the application handler defers the window update out of the touch callback.
     */
    private void scheduleRefresh(final MotionEvent event) {
        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                refreshTopLayer();
            }
        });
    }

    private LinearLayout rootLayout;
    private ImageView topIcon;
    private RelativeLayout floatLayout;

    private PulseAnimator pulse;
    private WindowManager.LayoutParams layoutParams;
    private Context context;

    private boolean dragging;

    /**
     * Order matters: initView needs context, and refreshLandscape must run before any snap or
     * rotation logic reads landscape.
     */
    private SmallDotLayer() {
        this.context = MyApplication.getInstance();
        initView();
        MyApplication.getInstance().addConfigListener(this);

        refreshLandscape();
        showGuideIfNeeded();
    }

    /**
     * The work is posted because the constructor is still running inside getInstance, where
     * instance is not yet assigned; calling getInstance() here directly would build a second
     * layer.
     */
    private void showGuideIfNeeded() {

        if (shouldShowGuide()) {
            MyApplication.getInstance().handler.post(new Runnable() {
                @Override
                public void run() {
                    getInstance().setFloatVisible(false);
                    GuideTracker.getInstance().show(context);
                }
            });
        }
    }

    /**
     * Window params come first, so restored coordinates exist before the touch listener reads
     * them. The pulse starts at once, so the dot fades to 0.3 alpha three seconds after creation.
     */
    private void initView() {
        initLayoutParams();

        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.top_layer, null);
        // Measuring with UNSPECIFIED specs gives the root its natural size before it is attached
        // to any window.
        rootLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        floatLayout = ViewUtils.findView(rootLayout, R.id.float_layout_root);
        topIcon = ViewUtils.findView(rootLayout, R.id.btn_top_icon);
        appIcon = ViewUtils.findView(rootLayout, R.id.iv_app_icon);

        setupTouch();

        pulse = new PulseAnimator(floatLayout);
        pulse.start();

        initIcon();
    }

    /**
     * Every change to layoutParams x or y is followed by this call so TopLayerService applies it
     * to the window.
     */
    private void refreshTopLayer() {
        TopLayerService.getInstance().updateTopView(SmallDotLayer.this);
    }

    private void setupTouch() {
        // The listener keeps per-gesture state in its own fields; ACTION_DOWN resets it, so each
        // gesture starts with moved and dragging false.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            private PointF downPoint = new PointF();
            private PointF startPoint = new PointF();

            private ViewConfiguration config = ViewConfiguration.get(context);

            private long tapTimeout = ViewConfiguration.getTapTimeout();
            private int touchSlop = config.getScaledTouchSlop();
            // A touch counts as a drag only after the finger travels more than this from the down
            // point, measured as straight-line distance in raw screen coordinates.
            private int moveThreshold = ScreenUtil.dp2px(15);
            private boolean moved;
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false while the guide runs leaves the touch unhandled, so the dot
                // neither drags nor opens the dialog.
                if (AppConfig.isGuideRunning) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downPoint.set(event.getRawX(), event.getRawY());
                        // Window position at touch-down, used to send the dot back when the expand
                        // menu claims the release.
                        startPoint.set(layoutParams.x, layoutParams.y);

                        downTime = System.currentTimeMillis();
                        dragging = false;
                        moved = false;

                        // 10003 restarts the pulse, so the dot returns to full alpha and the 3 s
                        // fade-out countdown begins again.
                        handler.sendEmptyMessage(10003);
                        handler.sendEmptyMessage(10007);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // detecting whether moved
                        int dst = (int) Math.hypot(event.getRawX() - downPoint.x, event.getRawY() - downPoint.y);
                        // moved latches: once past 15 dp it stays true for the rest of the
                        // gesture, even if the finger returns near the start.
                        if (dst > moveThreshold) {
                            moved = true;
                        }

                        if (moved) {
                            // The first qualifying move sends 10002 then 10005; togglePanel may
                            // hide a menu that is showing, but 10005 follows and makes it visible.
                            if (!dragging) {
                                dragging = true;
                                handler.sendEmptyMessage(10002);
                                handler.sendEmptyMessage(10005);
                            }

                            // valid morph area
                            int tempX = (int) event.getRawX();
                            int tempY = (int) event.getRawY();

                            // Clamps the finger so the dot's centre stays half a size from each
                            // real screen edge, keeping the whole dot on screen. With width 96 and
                            // rawX 20: max(48, 20) = 48, so x = 48 - 48 = 0.
                            int mx = Math.min(
                                    Math.max(layoutParams.width / 2, tempX),
                                    ScreenUtil.getRealSize().x - layoutParams.width / 2);
                            int my = Math.min(
                                    Math.max(layoutParams.height / 2, tempY),
                                    ScreenUtil.getRealSize().y - layoutParams.height / 2);

                            layoutParams.x = mx - layoutParams.width / 2;
                            layoutParams.y = my - layoutParams.height / 2;
                            scheduleRefresh(event);

                            // The expand menu gets the raw finger position on every move.
                            ExpandMenuLayer.getInstance().handleLongPress((int) event.getRawX(), (int) event.getRawY());
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        long spanTime = System.currentTimeMillis() - downTime;
                        // detect whether clicked
                        if (!moved) {
                            // clicked; a touch the system cancelled is no tap
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                setDotVisible(false);
                                MainDialogLayer.getInstance().show();
                            }
                        } else {
                            // dragging
                            Point startPointer = new Point(layoutParams.x, layoutParams.y);
                            Point endPointer;
                            // If the expand menu handles the release point, the dot slides back to
                            // where it was at touch-down instead of snapping to an edge.
                            if (ExpandMenuLayer.getInstance().handleTap((int) event.getRawX(), (int) event.getRawY())) {
                                endPointer = new Point((int) startPoint.x, (int) startPoint.y);
                            } else {
                                // travel
                                endPointer = snapPoint(startPointer, layoutParams.width);
                            }
                            // Both paths animate from the current window position, so the dot
                            // never jumps.
                            animateFloat(startPointer, endPointer);
                        }
                        // Up and cancel return true directly; a cancel after a drag still snaps
                        // the dot.
                        return true;
                    }

                    default:
                        // Do Nothing
                }
                return true;
            }
        });
    }

    private void togglePanel() {
        if (ExpandMenuLayer.getInstance().isShowing()) {
            ExpandMenuLayer.getInstance().hide();
        } else {
            ExpandMenuLayer.getInstance().show();
        }
    }

    /**
     * Stores the position as fractions of the oriented screen size so it can be mapped onto a
     * different screen size. With x 984 on width 1080 the stored value is about 0.911; y 1200 on
     * height 2340 stores about 0.513.
     */
    private void savePosition() {
        Point p = ScreenUtil.getOrientedSize();
        DataSave.getDefault().putFloat("key_float_pos_x", (layoutParams.x * 1.0f / p.x));
        DataSave.getDefault().putFloat("key_float_pos_y", (layoutParams.y * 1.0f / p.y));
    }

    private void initLayoutParams() {

        layoutParams = FloatWindowUtils.createParams();
        // NOT_FOCUSABLE keeps key input with the window beneath, and NOT_TOUCH_MODAL lets touches
        // outside the dot's bounds pass to other windows.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

        layoutParams.width = size;
        layoutParams.height = size;

        Point point = ScreenUtil.getOrientedSize();
        // Default before any saved position: left edge, vertically centred.
        layoutParams.x = 0;
        layoutParams.y = point.y / 2;

        restorePosition();
    }

    private void restorePosition() {
        // Only the x key is checked; savePosition writes both keys together, so the y key is
        // present whenever x is. Truncation by the int cast can land a pixel short of the saved
        // position.
        if (DataSave.getDefault().containsKey("key_float_pos_x")) {
            Point p = ScreenUtil.getOrientedSize();
            int x = (int) (p.x * DataSave.getDefault().getFloatOrDefault("key_float_pos_x"));
            int y = (int) (p.y * DataSave.getDefault().getFloatOrDefault("key_float_pos_y"));
            layoutParams.x = x;
            layoutParams.y = y;
        }
    }

    /**
     * Shows the icon of the app that posted the last notification in the helper's list; a null or
     * empty list, or a missing icon, leaves the previous image.
     */
    private void updateAppIcon() {

        List<PostedNotification> notificationInfos = NotificationHelper.getInstance().getNotifications();
        if (notificationInfos != null && notificationInfos.size() > 0) {
            Drawable dr = AppUtils.getAppIcon(notificationInfos.get(notificationInfos.size() - 1).getPackageName());
            if (dr != null) {
                appIcon.setImageDrawable(dr);
            }
        }
    }

    private boolean refreshLandscape() {
        landscape = ScreenUtil.isLandscape();
        return landscape;
    }

    /**
     * Updates landscape and reports true only when the orientation differs from the cached one, so
     * repeated config callbacks with the same orientation do nothing.
     */
    private boolean orientationChanged() {
        boolean newLandscape = ScreenUtil.isLandscape();
        boolean changed = false;
        if (this.landscape != newLandscape) {
            this.landscape = newLandscape;
            changed = true;
        }
        return changed;
    }

    /**
     * Defaults to true, so the guide counts as pending until the key is stored as false.
     */
    private boolean shouldShowGuide() {
        return DataSave.getDefault().getBoolean("should_show_float_guide", true);
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        // Rotation rescales y between the screen's short and long edges and re-pins x to the side
        // edge the dot was on; any x above zero counts as the right edge.
        if (orientationChanged()) {
            refreshLandscape();

            int origX = layoutParams.x;
            int origY = layoutParams.y;

            // Edges are taken as the min and max of the display size, so they do not depend on
            // which orientation the display reports.
            int shortEdge = ScreenUtil.getDisplaySize().y > ScreenUtil.getDisplaySize().x ? ScreenUtil.getDisplaySize().x : ScreenUtil.getDisplaySize().y;
            int longEdge = ScreenUtil.getDisplaySize().y > ScreenUtil.getDisplaySize().x ? ScreenUtil.getDisplaySize().y : ScreenUtil.getDisplaySize().x;

            if (landscape) {
                int newX = (int) ((layoutParams.x * 1.0f / shortEdge) * longEdge);
                // Portrait to landscape with short 1080 and long 2340: y 1200 becomes (1200 /
                // 2340) * 1080, truncated to 553.
                int newY = (int) ((layoutParams.y * 1.0f / longEdge) * shortEdge);
                layoutParams.y = newY;
                if (origX <= 0) {
                    layoutParams.x = 0;
                } else {
                    // Right edge in landscape, where the long edge is the width.
                    layoutParams.x = longEdge - size;
                }
            } else {
                int newX = (int) ((layoutParams.x * 1.0f / longEdge) * shortEdge);
                int newY = (int) ((layoutParams.y * 1.0f / shortEdge) * longEdge);
                layoutParams.y = newY;
                if (origX <= 0) {
                    layoutParams.x = 0;
                } else {
                    layoutParams.x = shortEdge - size;
                }
            }

            refreshTopLayer();
            // The expand menu is moved with the dot so it stays next to it after rotation.
            ExpandMenuLayer.getInstance().updatePosition(layoutParams.x, layoutParams.y);
        }
    }

    /**
     * Moves the window directly; unlike a drag, this neither saves the position nor moves the
     * expand menu.
     */
    public void setPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        refreshTopLayer();
    }

    @Override
    public void onDimChanged(boolean dimmed) {
        // No full-screen handling while dots are off, the guide is still pending, or the guide
        // screen is in front.
        if (!isDotsEnabled() || shouldShowGuide() || AppConfig.isGuideInFront) {
            return;
        }
        // A dimmed event either hides the dot at once, when the user chose to hide it in full
        // screen, or, while the first-full-screen flag is still true, schedules the hint that asks
        // about it.
        if (dimmed) {
            if (DataSave.getDefault().getBoolean("setting_hide_full_screen", false)) {
                getInstance().setFloatVisible(false);
            } else if (DataSave.getDefault().getBoolean("setting_is_first_full_screen", true)) {
                // Removing first keeps repeated dimmed calls from stacking hints; only the
                // latest 3 s delay counts.
                MyApplication.getInstance().handler.removeCallbacks(hintRunnable);
                MyApplication.getInstance().handler.postDelayed(hintRunnable, 3000);
            }
        } else {
            // setFloatVisible still refuses when the screen is full screen and the hide preference
            // is set.
            getInstance().setFloatVisible(true);
        }

    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    @Override
    public void onKeyboardChanged(boolean shown) {
        AppLogger.logInfo("------------------" + shown);
        // When the keyboard shows, a dot whose bottom would fall inside the keyboard area is
        // lifted to 30% of display height; either way the old y goes into savedY. With height 2340
        // and keyboard 900 the limit is 1440, and a lifted dot sits at y 702.
        if (shown) {
            if (layoutParams.y + layoutParams.height < ScreenUtil.getDisplaySize().y - EyeProtectLayer.getInstance().getKeyboardHeight()) {
                savedY = layoutParams.y;
            } else {
                savedY = layoutParams.y;
                layoutParams.y = (int) (ScreenUtil.getDisplaySize().y * 0.3);
            }
        } else {
            // Hiding restores savedY, which a drag that ended while the keyboard was up may have
            // replaced.
            layoutParams.y = savedY;
        }
        refreshTopLayer();
        ExpandMenuLayer.getInstance().updatePosition(layoutParams.x, layoutParams.y);
    }

    @Override
    public View getView() {
        // Rebuilds the view and window params if the root is null, which also restores the saved
        // position.
        if (rootLayout == null) {
            initView();
        }
        return rootLayout;
    }

    /**
     * INVISIBLE hides only the small dot and keeps its layout space, unlike setFloatVisible, which
     * makes the whole root GONE.
     */
    public void setDotVisible(boolean visible) {
        SmallDotView small = rootLayout.findViewById(R.id.icon_small_dot);
        small.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Alpha pulse for the dot: a quick fade in, a slow fade out to 0.3, and a 3 s blink that shows
     * the notifying app's icon. Every animator it creates is kept in animators, so startAnimator
     * can cancel whichever is running before starting another, leaving one animation on alpha at a
     * time.
     */
    private class PulseAnimator extends PulseBase {

        protected List<Animator> animators = new ArrayList<Animator>();
        private float minAlpha = 0.3f;


        private ObjectAnimator fadeInAnim;
        private ObjectAnimator fadeOutAnim;
        private AnimatorSet blinkSet;

        public PulseAnimator(View view) {
            super(view);
        }

        private void cancelRunning() {
            for (Animator anim : animators) {
                if (anim != null && anim.isRunning()) {
                    anim.cancel();
                }
            }
        }

        private void startAnimator(Animator anim) {
            cancelRunning();
            if (anim != null) {
                anim.start();
            }
        }

        @Override
        protected void fadeIn(View view) {
            if (fadeInAnim == null) {
                // Built once and reused: 100 ms from 0.3 to full alpha.
                fadeInAnim = ObjectAnimator.ofFloat(view, "alpha", minAlpha, 1).setDuration(100);
                animators.add(fadeInAnim);
            }
            startAnimator(fadeInAnim);
        }

        public void startBlink() {
            if (view == null) {
                return;
            }
            if (blinkSet == null) {
                // Five in-out pairs of 300 ms each, played in sequence, make a 3000 ms blink; the
                // clones let one AnimatorSet hold ten separate animators.
                ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(view, "alpha", minAlpha, 1).setDuration(300);
                ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(view, "alpha", 1, minAlpha).setDuration(300);

                List<Animator> anims = new ArrayList<Animator>();

                for (int i = 0; i < 5; i++) {
                    anims.add(fadeInAnim.clone());
                    anims.add(fadeOutAnim.clone());
                }

                blinkSet = new AnimatorSet();
                // For the length of the blink the dot is hidden and the app icon shown; ending
                // swaps them back. Cancelling an Animator also calls onAnimationEnd, so a fade
                // that interrupts the blink still restores the dot.
                blinkSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        setDotVisible(false);
                        appIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        setDotVisible(true);
                        appIcon.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                blinkSet.playSequentially(anims);
                animators.add(blinkSet);
            }
            startAnimator(blinkSet);
        }

        @Override
        protected void fadeOut(View view) {
            if (fadeOutAnim == null) {
                // Slow 800 ms dim to 0.3, run by PulseBase three seconds after each fade in.
                fadeOutAnim = ObjectAnimator.ofFloat(view, "alpha", 1, minAlpha).setDuration(800);
                animators.add(fadeOutAnim);
            }
            startAnimator(fadeOutAnim);
        }
    }


    /**
     * Runs a fade in now and a fade out later: start() calls fadeIn and schedules this Runnable,
     * and run() performs the fade out. Removing pending callbacks first means a new start()
     * restarts the 3000 ms countdown instead of queuing a second fade out.
     */
    private abstract static class PulseBase implements Runnable {

        protected View view;

        /**
         * Uses the looper of the thread that constructs the pulse, which must have one.
         */
        private Handler handler = new Handler();

        private int delay = 3000;

        public PulseBase(View view) {
            this.view = view;
        }

        private void scheduleStep() {
            fadeIn(view);
            handler.removeCallbacks(this);
            handler.postDelayed(this, delay);
        }

        protected abstract void fadeIn(View view);

        protected abstract void fadeOut(View view);

        public void start() {
            if (view != null) {
                scheduleStep();
            }
        }

        @Override
        public void run() {
            if (view != null) {
                fadeOut(view);
            }
        }
    }

    @Override
    public int getLayerIndex() {
        return ITopView.ELayerIndex.small_circle.ordinal();
    }

    @Override
    public boolean shouldAnimate() {
        return true;
    }

    public boolean isDotsEnabled() {
        return DataSave.getDefault().getBoolean("setting_dots_open", true);
    }

    /**
     * Showing is refused while the screen is full screen and the user chose to hide the dot there;
     * hiding always applies.
     */
    public void setFloatVisible(boolean visible) {

        if (visible) {
            boolean isFull = ScreenUtil.isFullScreen();
            boolean hideFull = DataSave.getDefault().getBoolean("setting_hide_full_screen", false);
            if (isFull && hideFull) {
                return;
            }

            rootLayout.setVisibility(View.VISIBLE);
        } else {
            rootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The dot shows while the guide is on screen; off it, only once the guide is done.
     */
    public void setGuideShowing(boolean showing) {
        setFloatVisible(showing || !shouldShowGuide());
    }

    public boolean isVisible() {
        return rootLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Attaches the window to TopLayerService and subscribes to dim and keyboard events; the
     * constructor already subscribed to config changes.
     */
    public void register() {
        TopLayerService.getInstance().addTopView(this);
        EyeProtectLayer.getInstance().addDimListener(this);
        EyeProtectLayer.getInstance().addKeyboardListener(this);
    }

    public void initIcon() {
        ThemeUtil.setImageSkin(topIcon, R.drawable.ic_float_icon);
    }

    /**
     * Loads the newest notifying app's icon first, so it is in place when the blink shows it for 3
     * s.
     */
    public void refresh() {
        updateAppIcon();
        if (pulse != null) {
            pulse.startBlink();
        }
    }

    /**
     * Slides the window between two points at a constant 300 dp per second, reporting each
     * interpolated point and then the exact target.
     */
    private class TravelAnimator {


        private final int maxDistance = ScreenUtil.dp2px(300);

        private PositionCallback callback;
        private Point target;

        private void notifyResult(Point point, boolean last) {
            if (callback != null) {
                callback.onPositionResult(point, last);
            }
        }

        void animateTo(Point start, Point end) {
            int hypotenuse = Math.abs((int) Math.hypot((start.x - end.x), (start.y - end.y)));
            // Duration scales with distance: a move of 300 dp takes 1000 ms, one of 150 dp takes
            // 500 ms, and a zero-length move gives 0 ms.
            int duration = (int) ((hypotenuse * 1.0f / maxDistance) * 1000);
            ValueAnimator anim = ValueAnimator.ofObject(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {
                    Point startPoint = (Point) startValue;
                    Point endPoint = (Point) endValue;
                    // Linear interpolation truncated to whole pixels; from (984, 500) to (0, 500)
                    // at fraction 0.25 this gives (738, 500).
                    int x = (int) (startPoint.x + fraction * (endPoint.x - startPoint.x));
                    int y = (int) (startPoint.y + fraction * (endPoint.y - startPoint.y));
                    return new Point(x, y);
                }
            }, start, end);
            anim.setDuration(duration);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Point point = (Point) animation.getAnimatedValue();
                    notifyResult(point, false);
                }
            });
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // End and cancel both report target with last true, so the final callback
                    // lands exactly on the destination and the position is saved even if the slide
                    // is interrupted.
                    notifyResult(target, true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    notifyResult(target, true);
                }
            });
            anim.start();
        }

        /**
         * The callback and target are stored before starting because the end listener reads
         * target.
         */
        void moveTo(Point start, Point end, PositionCallback callback) {
            this.callback = callback;
            this.target = end;
            animateTo(start, end);
        }
    }

    /**
     * last is false for interpolated frames and true once, with the destination, when the slide
     * stops.
     */
    interface PositionCallback {
        void onPositionResult(Point point, boolean last);
    }
}
