/*
 * Runs a single full-screen dialog window that grows out of the small floating dot and shrinks
 * back into it. show() and hide() flip the showing flag and post animateShow() or animateDismiss()
 * to the application handler. Those animators move, scale and fade the container between the dot's
 * window position and the container's layout margins, while a clipping progress value and a dim
 * backdrop follow the same fraction. The animating flag is raised when an animation starts and
 * cleared when each sequence finishes, and show() and hide() return early while it is set.
 * Orientation is tracked so that a later show() removes and re-adds the window with fresh
 * display-sized params.
 */
package com.selsavan.point.layer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.manager.screen.ScreenManager;
import com.selsavan.point.model.PostedNotification;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.view.MainDialogView;
import com.selsavan.point.widget.RoundShowLayout;
import com.think.touchmaster.white.R;

public class MainDialogLayer implements MyApplication.ConfigListener, ITopView {

    /**
     * Length in milliseconds of both the grow and the shrink animation. Because it is public and
     * static, changing it affects every later show() and hide().
     */
    public static int animDuration = 250;
    /**
     * The single instance, created on first use by getInstance().
     */
    private static MainDialogLayer instance;
    /**
     * True from show() until hide() is called, not until the dismiss animation ends.
     * onConfigChanged() reads it to decide whether a rotation must hide and re-show the dialog.
     */
    private boolean showing;
    /**
     * Set when the show or dismiss animation starts. It is cleared when the show animation ends or
     * is cancelled, or when the fade in hideContainer() ends, so it stays true across the whole
     * dismiss-plus-fade sequence.
     */
    private boolean animating;
    /**
     * Latest orientation from onConfigChanged() or resetLayout(). show() compares it with
     * lastOrientation, the orientation the window was last added with, and re-adds the window when
     * they differ.
     */
    private int orientation;
    private int lastOrientation;
    /**
     * Last params built by getLayoutParams() or resetLayout(). getContentHeight() and
     * updateLayout(true) dereference it, so one of those must have run first.
     */
    private WindowManager.LayoutParams layoutParams;

    private RippleLayer rippleLayer;
    private MainDialogView mainView;

    // 动画使用的视图
    private boolean pendingShow;
    /**
     * These views are looked up in ensureView(). containerLayout is what the animations move,
     * scale and clip, and rootLayout carries the dim backdrop and the overall visibility.
     */
    private RoundShowLayout containerLayout;
    private LinearLayout innerLayout;
    private LinearLayout rootLayout;

    /**
     * The first call creates the instance, registers it for configuration changes and builds the
     * view with a notification reload. Later calls return the same object.
     */
    public static MainDialogLayer getInstance() {

        if (instance == null) {
            instance = new MainDialogLayer();
            instance.registerAndSetup();
        }

        return instance;
    }

    /**
     * Builds the dialog view and its listeners once and caches it. Later calls return the cached
     * view and skip the listener setup and view lookups.
     */
    private MainDialogView ensureView(Context context) {
        if (mainView != null) {
            return mainView;
        }

        mainView = new MainDialogView(context);
        mainView.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    // A touch outside the dialog closes it only when no animation is running and
                    // the current page had no editing to finish. Returning false lets the view
                    // still receive the event.
                    if (!mainView.isPointInside(x, y) && !animating && !mainView.finishEditing()) {
                        hide();
                    }
                }
                return false;
            }
        });

        mainView.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                AppLogger.logInfo("--------------------");
                // Back closes the dialog only when the current page had no editing to cancel;
                // Menu always closes it. Returning false leaves the key unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (!mainView.cancelEditing()) {
                        hide();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                    hide();
                }
                return false;
            }
        });

        // getView() goes through mainView, so these lookups only work after mainView has been
        // assigned above.
        containerLayout = ViewUtils.findView(getView(), R.id.dialog_container);
        rootLayout = ViewUtils.findView(getView(), R.id.dialog_root);
        innerLayout = ViewUtils.findView(getView(), R.id.dialog_container_inner);
        return mainView;
    }

    /**
     * Public entry points call this so the view exists before it is used. init true also reloads
     * notifications, which show() skips by passing false.
     */
    private void setupLayer(boolean init) {
        Context context = MyApplication.getInstance().getApplicationContext();
        ensureView(context);

        if (init) {
            refreshContent();
        }
    }

    /**
     * The start values come from the dot's current window params and the end values from the
     * container's margins. Every frame interpolates between them with one shared fraction.
     */
    private void animateShow() {

        WindowManager.LayoutParams dotParams = SmallDotLayer.getInstance().getLayoutParams();
        Rect contentRect = ScreenUtil.getContentRect();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) containerLayout.getLayoutParams();

        // The container starts at 80% of the dot's share of the content width. For example, a 120
        // px dot on 1080 px of content gives 120 / 1080 * 0.8 ≈ 0.089.
        float startScale = (dotParams.width * 1.0f / contentRect.width()) * 0.8f;
        Rect r = ScreenUtil.getPopupRect();
        double rootSize = Math.hypot(contentRect.width(), contentRect.height());
        // This is the popup width as a fraction of the content diagonal, used as the clip value
        // for the circle. For example, a 1000 px popup over 1080 x 1920 content gives 1000 /
        // 2202.9 ≈ 0.454.
        final float circleWidthToProgress = (float) (r.width() / rootSize);

        // 初始中心点
        final float startX = dotParams.x + dotParams.width / 2 - dotParams.width * 1.0f / 2;
        // The integer half and the float half cancel, so the start is the dot's x and y position.
        // The result is half a pixel less when the size is odd.
        final float startY = dotParams.y + dotParams.height / 2 - dotParams.height * 1.0f / 2;

        // 最终中心点
        final float endX = lp.leftMargin;
        final float endY = lp.topMargin;

        // View pivots are in pixels, so scaling happens about a point near the top-left corner.
        // This keeps the scaled container anchored at the X and Y set each frame.
        containerLayout.setPivotX(0.5f);
        containerLayout.setPivotY(0.5f);
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.requestFocus();

        ValueAnimator va = ObjectAnimator.ofFloat(containerLayout, "show", 0.0f, 1.0f).setDuration(animDuration);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                float progressScale = 0.7f;

                // For the first 70% of the animation the clip stays at the circle ratio, and over
                // the last 30% it opens linearly to 1. With a ratio of 0.454 and progress 0.85,
                // scaleToProgress is 0.5, so the clip is 0.454 + 0.546 * 0.5 = 0.727.
                if (progress < progressScale) {
                    containerLayout.setProgress(circleWidthToProgress);
                } else {
                    float scaleToProgress = ((progress - progressScale) * 1.0f / (1.0f - progressScale));
                    float circleTransitionProgress = circleWidthToProgress + (1.0f - circleWidthToProgress) * scaleToProgress;

                    containerLayout.setProgress(circleTransitionProgress);
                }

                // This is a black backdrop whose alpha byte rises from 0 to 51. Shifting left by
                // 24 puts the value in the alpha byte, ending at 0x33000000.
                rootLayout.setBackgroundColor(((int) (51.0f * progress)) << 24);
                // Alpha runs from 0.3 to 1, position from the dot to the margins, and scale from
                // startScale to 1, all linearly in the same interpolated fraction.
                containerLayout.setAlpha(0.3f + 0.7f * progress);
                containerLayout.setX(startX + (endX - startX) * progress);
                containerLayout.setY(startY + (endY - startY) * progress);
                containerLayout.setScaleX(startScale + (1.0f - startScale) * progress);
                containerLayout.setScaleY(startScale + (1.0f - startScale) * progress);
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel and end finish the same way. The view is marked shown 100 ms after the
                // last frame.
                animating = false;
                final Handler handler = MyApplication.getInstance().handler;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainView.setShown(true);
                    }
                }, 100);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                final Handler handler = MyApplication.getInstance().handler;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainView.setShown(true);
                    }
                }, 100);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {
                // The root is made visible and the dot is hidden on the next handler turn, after
                // the guard has been raised.
                animating = true;
                final Handler handler = MyApplication.getInstance().handler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rootLayout.setVisibility(View.VISIBLE);
                        SmallDotLayer.getInstance().setDotVisible(false);
                    }
                });
            }
        });
        va.start();
    }

    /**
     * This mirrors animateShow(). The container travels from its margins back toward the dot, the
     * clip closes early, and the fade stops at 0.3 so hideContainer() can finish it.
     */
    private void animateDismiss() {

        WindowManager.LayoutParams dotParams = SmallDotLayer.getInstance().getLayoutParams();
        Rect contentRect = ScreenUtil.getContentRect();

        // These are the same startScale and circle ratio as in animateShow(), used here as the end
        // values.
        float startScale = (dotParams.width * 1.0f / contentRect.width()) * 0.8f;
        Rect r = ScreenUtil.getPopupRect();
        double rootSize = Math.hypot(contentRect.width(), contentRect.height());
        final float circleWidthToProgress = (float) (r.width() / rootSize);

        // 初始中心点
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
        final float startX = lp.leftMargin;
        final float startY = lp.topMargin;

        // 最终中心点
        final float endX = dotParams.x + dotParams.width * 0.1f;
        // The container lands a tenth of the dot's width to the right of the dot's x, at the dot's
        // y.
        final float endY = dotParams.y;

        containerLayout.setPivotX(0.5f);
        containerLayout.setPivotY(0.5f);

        ValueAnimator va = ObjectAnimator.ofFloat(containerLayout, "dismiss", 1.0f, 0.0f).setDuration(animDuration);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                float progressScale = 0.3f;

                // The clip closes from 1 to the ratio over the first 30% and then holds. With a
                // ratio of 0.454 at progress 0.15, the clip is 1 + 0.5 * (0.454 - 1) = 0.727.
                if (progress < progressScale) {
                    containerLayout.setProgress(1.0f + ((progress / progressScale) * (circleWidthToProgress - 1.0f)));
                } else {
                    containerLayout.setProgress(circleWidthToProgress);
                }

                rootLayout.setBackgroundColor(((int) (51.0f * (1.0f - progress))) << 24);
                // Alpha ends at 0.3, exactly where hideContainer() starts its fade, so the opacity
                // has no jump.
                containerLayout.setAlpha(1.0f - 0.7f * progress);
                containerLayout.setX(startX + (endX - startX) * progress);
                containerLayout.setY(startY + (endY - startY) * progress);
                // Scale shrinks linearly from 1 to startScale.
                containerLayout.setScaleX(1.0f + ((startScale - 1.0f) * progress));
                containerLayout.setScaleY(1.0f + ((startScale - 1.0f) * progress));
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // The dot comes back before the final fade. animating stays true here and is only
                // cleared when hideContainer() ends.
                SmallDotLayer.getInstance().setDotVisible(true);
                hideContainer();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                SmallDotLayer.getInstance().setDotVisible(true);
                hideContainer();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }
        });
        va.start();
    }

    /**
     * A final 100 ms fade from 0.3 to 0. Only its end hides the root, clears animating, and 100 ms
     * later marks the view not shown; a cancel leaves all three as they were.
     */
    private void hideContainer() {

        ValueAnimator va = ObjectAnimator.ofFloat(containerLayout, "alpha", 0.3f, 0.0f).setDuration(100L);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                rootLayout.setVisibility(View.GONE);

                final Handler handler = MyApplication.getInstance().handler;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainView.setShown(false);
                    }
                }, 100);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });

        va.start();
    }


    /**
     * The index is taken modulo 3: 0 goes to the first page, 1 to the next page and 2 to the
     * previous page. For example, 4 gives 1, which goes to the next page, while a negative index
     * like -1 gives -1, which matches no case and does nothing.
     */
    public void selectPage(int index) {

        switch (index % 3) {
            case 0: {
                mainView.goToFirstPage();
                break;
            }
            case 1: {
                mainView.nextPage();
                break;
            }
            case 2: {
                mainView.previousPage();
                break;
            }
        }
    }

    /**
     * While showing, the dialog is hidden and shown again after 700 ms, which is longer than the
     * default 250 ms dismiss plus the 100 ms fade. That re-show then sees a changed orientation
     * and re-adds the window with new params. When the dialog is hidden, the view only adapts in
     * place.
     */
    @Override
    public void onConfigChanged(final Configuration newConfig) {
        orientation = newConfig.orientation;
        AppLogger.logInfo("------------------" + isShowing() + ", " + orientation);
        if (isShowing()) {
            hide();
            final Handler handler = MyApplication.getInstance().handler;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            }, 700);
        } else {
            mainView.onConfigurationChanged();
        }
    }

    /**
     * A null notification is ignored. Otherwise the view is ensured and notifications are
     * reloaded.
     */
    public void onModelUpdated(PostedNotification notificationInfo) {
        if (notificationInfo != null) {
            pendingShow = true;
            setupLayer(true);
        }
    }

    /**
     * The view always steps back a page first, and then opens the notification page only when
     * isHidden is true.
     */
    public void updateLayerView(boolean isHidden) {
        mainView.previousPage();
        if (isHidden) {
            mainView.openNotificationPage();
        }
    }

    /**
     * The window covers the whole display, with the longer side along the width in landscape. For
     * example, a 1080 x 1920 display in landscape gives 1920 x 1080. The params are also stored
     * for getContentHeight() and updateLayout().
     */
    @Override
    public WindowManager.LayoutParams getLayoutParams() {

        WindowManager.LayoutParams layoutParams = FloatWindowUtils.createDialogParams();
        layoutParams.x = 0;
        layoutParams.y = 0;

        Point point = ScreenUtil.getDisplaySize();
        int displaySmaller = point.x < point.y ? point.x : point.y;
        int displayLarger = point.x < point.y ? point.y : point.x;

        if (ScreenUtil.isLandscape()) {
            layoutParams.width = displayLarger;
            layoutParams.height = displaySmaller;
        } else {
            layoutParams.width = displaySmaller;
            layoutParams.height = displayLarger;
        }

        this.layoutParams = layoutParams;
        return layoutParams;
    }

    public void refreshView(boolean isShowing) {
        mainView.setExpanded(orientation, isShowing);
    }

    @Override
    public View getView() {
        return mainView.getRootView();
    }

    public void setLayerEnabled(boolean enabled) {
        mainView.setScrollable(enabled);
    }

    /**
     * Called once from getInstance(), so the listener is registered a single time for the
     * singleton.
     */
    public void registerAndSetup() {
        MyApplication.getInstance().addConfigListener(this);
        setupLayer(true);
    }

    /**
     * With asContentSize true only the height of the stored params changes, so the params must
     * already have been set by getLayoutParams() or resetLayout().
     */
    public void updateLayout(boolean asContentSize) {
        // Only the height is rewritten in place; the other fields keep their earlier values.
        if (asContentSize) {
            layoutParams.height = getContentHeight();
        } else {
            layoutParams = getLayoutParams();
        }

        TopLayerService.getInstance().updateView(getView(), layoutParams);
    }

    /**
     * Same sizing as getLayoutParams(). It also records both orientation fields, so the next
     * show() does not re-add the window. The root stays hidden until show() animates it in.
     */
    public void resetLayout() {
        // The display size is queried four times here, but the sizing matches getLayoutParams().
        WindowManager.LayoutParams layoutParams = FloatWindowUtils.createDialogParams();
        layoutParams.x = 0;
        layoutParams.y = 0;

        int displaySmaller = ScreenUtil.getDisplaySize().x < ScreenUtil.getDisplaySize().y ? ScreenUtil.getDisplaySize().x : ScreenUtil.getDisplaySize().y;
        int displayLarger = ScreenUtil.getDisplaySize().x < ScreenUtil.getDisplaySize().y ? ScreenUtil.getDisplaySize().y : ScreenUtil.getDisplaySize().x;

        if (ScreenUtil.isLandscape()) {
            layoutParams.width = displayLarger;
            layoutParams.height = displaySmaller;
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            this.lastOrientation = orientation;
        } else {
            layoutParams.width = displaySmaller;
            layoutParams.height = displayLarger;
            orientation = Configuration.ORIENTATION_PORTRAIT;
            this.lastOrientation = orientation;
        }

        this.layoutParams = layoutParams;

        TopLayerService.getInstance().addView(getView(), layoutParams);
        rootLayout.setVisibility(View.GONE);
    }

    @Override
    public int getLayerIndex() {
        return ELayerIndex.main_dialog.ordinal();
    }

    @Override
    public boolean shouldAnimate() {
        return false;
    }

    public boolean isShowing() {
        return showing;
    }

    public MainDialogView getMainView() {
        return mainView;
    }

    public void refreshContent() {
        if (mainView != null) {
            mainView.reloadNotifications();
        }
    }

    /**
     * Starts from the view's height offset and adds the status bar height when the stored window
     * type is TYPE_TOAST, so layoutParams must already be set.
     */
    public int getContentHeight() {
        int contentHeight = mainView.getHeightOffset();

        if (layoutParams.type == WindowManager.LayoutParams.TYPE_TOAST) {
            contentHeight += ScreenUtil.getStatusBarHeight();
        }

        return contentHeight;
    }

    /**
     * Returns early while animating, and the view is ensured even when already showing. Only a
     * hidden dialog continues past the showing check.
     */
    public void show() {

        if (animating) {
            return;
        }

        setupLayer(false);
        if (showing) {
            return;
        }

        showing = true;

        mainView.onLayoutChanged();
        mainView.onDetach();

        // After a rotation the window is removed now and re-added on the next handler turn, before
        // animating, so it picks up new display-sized params. Without a rotation only the
        // animation is posted.
        if (lastOrientation != orientation) {
            TopLayerService.getInstance().removeTopView(this);

            final Handler handler = MyApplication.getInstance().handler;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TopLayerService.getInstance().addTopView(MainDialogLayer.this);
                    animateShow();
                }
            });

            lastOrientation = orientation;
        } else {
            final Handler handler = MyApplication.getInstance().handler;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    animateShow();
                }
            });
        }
    }

    /**
     * Ignored while animating, and also when already hidden. The dismiss animation is posted
     * rather than run inline.
     */
    public void hide() {
        if (animating) {
            return;
        }

        if (showing) {
            showing = false;
            final Handler handler = MyApplication.getInstance().handler;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    animateDismiss();
                }
            });

            if (rippleLayer != null) {
                rippleLayer.hide();
            }
        }
    }

    /**
     * Hides the dialog, then asks the screen manager to disable the keyguard.
     */
    public void hideAndStop() {
        hide();
        ScreenManager.getInstance().disableKeyguard();
    }

    public void notifyViewShown() {
        mainView.onThemeChanged();
    }
}
