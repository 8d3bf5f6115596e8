/*
 * Plays a two-stage tutorial for the floating control. Captions slide in, then GuideTracker plays
 * a click animation; when a broadcast reports that it ended, the captions fade and a slide stage
 * runs the same way, ending on a panel with replay and go-to-main buttons. Stages are chained by
 * delays on the application-wide handler and by the custom broadcasts caught in screenReceiver, so
 * the delays must stay in step with the 700 ms slide and 300 ms fade lengths. The stopped flag is
 * checked by the delayed steps, so that screen-off, home, recents or leaving the activity cut the
 * sequence short and jump straight to the finished panel. Lifecycle callbacks keep the AppConfig
 * flags and the SmallDotLayer guide state in line with whether the guide is showing.
 */
package com.selsavan.point.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.MainActivity;
import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.manager.GuideTracker;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.selsavan.point.util.AppConfig;
import com.think.touchmaster.white.R;

public class FloatGuideActivity extends Activity implements View.OnClickListener {

    /**
     * Caption pair for the click stage; startGuide fills them with the click strings.
     */
    private TextView animTitle;
    private TextView animTip;
    /**
     * Caption pair for the slide stage, filled in startSlideGuide.
     */
    private TextView slideTitle;
    private TextView slideTip;
    private View finishedLayout;
    private TextView goMainButton;
    private ImageView replayButton;
    private ImageView iconView;
    private TextView appNameView;
    private TextView appIntroView;
    private View goMainLayout;
    /**
     * Only the most recent slide-in animator is kept, so restoreAllViews can cancel just that one,
     * and an earlier slide still running finishes on its own.
     */
    private ValueAnimator slideAnimator;

    /**
     * Set by stopGuide and cleared only by the replay or go-main buttons. The delayed steps check
     * it before going on.
     */
    private boolean stopped;
    /**
     * Set once leaving for MainActivity, so that onStop skips the layer restore it would otherwise
     * schedule.
     */
    private boolean goingToMain;
    private boolean animationDone;

    private void initViews() {
        animTitle = ViewUtils.findView(this, R.id.tv_anim_title);
        animTip = ViewUtils.findView(this, R.id.tv_anim_tip);
        slideTitle = ViewUtils.findView(this, R.id.tv_anim_title2);
        slideTip = ViewUtils.findView(this, R.id.tv_anim_tip2);
        finishedLayout = ViewUtils.findView(this, R.id.layout_anim_finished);
        replayButton = ViewUtils.findView(this, R.id.btn_anim_replay);
        goMainButton = ViewUtils.findView(this, R.id.btn_go_main);
        iconView = ViewUtils.findView(this, R.id.iv_icon);
        appNameView = ViewUtils.findView(this, R.id.tv_app_name);
        appIntroView = ViewUtils.findView(this, R.id.tv_app_introduce);
        goMainLayout = ViewUtils.findView(this, R.id.rl_go_main);

        PressFeedback.setImagePressEffect(replayButton);
        PressFeedback.setPressEffect(goMainButton);
        replayButton.setOnClickListener(this);
        goMainButton.setOnClickListener(this);
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it hears the stage-end broadcasts and
     * the system events for the whole life of the activity, not only while it is in front.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Stage-end signals carry these custom action strings; whatever plays the animation
            // must send exactly these for the guide to move on.
            if ("end_click_anim".equals(action)) {
                onClickAnimEnd();
            }
            if ("end_slide_anim".equals(action)) {
                onSlideAnimEnd();
            }
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                stopGuide();
            }
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                handleSystemDialogs(intent);
            }
        }
    };

    // Stops the guide when the user presses home or opens recent apps
    private void handleSystemDialogs(Intent intent) {
        // A missing extra gives null, which matches neither check, so the guide keeps running.
        String reason = intent.getStringExtra("reason");
        AppLogger.logInfo("----------reason : " + reason);
        if ("homekey".equals(reason)) {
            stopGuide();
        } else if ("recentapps".equals(reason)) {
            stopGuide();
        }
    }

    /**
     * Fades a view from alpha 0 to 1 over 700 ms, making it VISIBLE as the animation starts while
     * alpha is already driven from 0.
     */
    private void fadeIn(final View view) {

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(700);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                view.setAlpha(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Catches any exception, such as the IllegalArgumentException that unregisterReceiver throws
     * for a receiver that is not registered.
     */
    private void toggleScreenReceiver(boolean register) {

        try {
            if (register) {
                IntentFilter screenFilter = new IntentFilter();
                screenFilter.addAction("end_click_anim");
                screenFilter.addAction("end_slide_anim");
                screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                registerReceiver(screenReceiver, screenFilter);
            } else {
                unregisterReceiver(screenReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades all the given views together over 300 ms; the follow-up steps in onClickAnimEnd and
     * onSlideAnimEnd wait 300 ms to match.
     */
    private void fadeOut(final View[] viewsToFade) {

        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (float) animation.getAnimatedValue();
                for (View view : viewsToFade) {
                    view.setAlpha(value);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Hides each view and puts alpha back to 1, so a later plain setVisibility call,
                // as in restoreAllViews, shows it fully opaque.
                for (View view : viewsToFade) {
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Resets every caption and the finished panels to INVISIBLE and starts the click stage. The
     * title slides in at 0 ms, the tip at 700 ms just as the title's 700 ms slide ends, and the
     * click animation starts at 2400 ms, leaving the tip about 1 s on screen after it lands.
     */
    private void startGuide() {

        animTitle.setVisibility(View.INVISIBLE);
        animTip.setVisibility(View.INVISIBLE);
        slideTitle.setVisibility(View.INVISIBLE);
        slideTip.setVisibility(View.INVISIBLE);
        finishedLayout.setVisibility(View.INVISIBLE);
        goMainLayout.setVisibility(View.INVISIBLE);
        animTitle.setText(R.string.str_click_title);
        animTip.setText(R.string.str_click_tip);

        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                slideIn(animTitle);
            }
        });

        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slideIn(animTip);
            }
        }, 700);

        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stopping during the 2400 ms wait skips the animation, so no end broadcast comes
                // and the stage chain halts here.
                if (!stopped) {
                    GuideTracker.getInstance().playClickAnim();
                }
            }
        }, 2400);
    }

    /**
     * Does nothing once stopped, so slide-ins queued before a stop are dropped.
     */
    private void slideIn(final View view) {

        if (!stopped) {

            slideAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            slideAnimator.setDuration(700);

            // Read before starting, so the end listener can put the view back exactly where the
            // layout placed it.
            final int startLeft = view.getLeft();

            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    view.setAlpha(fraction);
                    // Shifts the left edge by the unplayed share of 200 dp. At fraction 0 it sits
                    // 200 dp right of startLeft, at 0.5 it sits 100 dp right, and at 1 it is on
                    // startLeft; with the decelerating interpolator, most of the travel happens
                    // early.
                    view.setLeft((int) (startLeft + (1 - fraction) * ScreenUtil.dp2px(200.0f)));
                }
            });

            slideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setLeft(startLeft);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled slide, as from restoreAllViews, leaves the view hidden rather
                    // than half-faded.
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            slideAnimator.setInterpolator(new DecelerateInterpolator());
            slideAnimator.start();
        }
    }

    /**
     * Fades the click captions out over 300 ms, then starts the slide stage right as the fade
     * ends.
     */
    private void onClickAnimEnd() {

        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                fadeOut(new View[]{animTitle, animTip});
            }
        });

        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSlideGuide();
            }
        }, 300);
    }

    /**
     * Slide title at 100 ms, tip at 800 ms (100 + 700) and slide animation at 2500 ms, mirroring
     * the click stage's timing; nothing happens if stopped during the fade.
     */
    private void startSlideGuide() {

        if (!stopped) {

            slideTitle.setText(R.string.str_slide_title);
            slideTip.setText(R.string.str_slide_tip);

            MyApplication.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slideIn(slideTitle);
                }
            }, 100);

            MyApplication.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slideIn(slideTip);
                }
            }, 800);

            MyApplication.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        GuideTracker.getInstance().playSlideAnim();
                    }
                }
            }, 2500);
        }
    }

    /**
     * Fades the slide captions, then after the same 300 ms shows the finished panel, unless a stop
     * came in between.
     */
    private void onSlideAnimEnd() {

        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                fadeOut(new View[]{slideTitle, slideTip});
            }
        });

        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    showFinishedState();
                }
            }
        }, 300);
    }

    /**
     * Shows the finished panel with every child hidden, then fades them in 300 ms apart. The icon
     * starts at 0, name and intro at 300, replay at 600 and go-main at 900 ms, so the whole panel
     * is up by 1600 ms (900 + 700).
     */
    private void showFinishedState() {

        animTitle.setVisibility(View.INVISIBLE);
        animTip.setVisibility(View.INVISIBLE);
        slideTitle.setVisibility(View.INVISIBLE);
        slideTip.setVisibility(View.INVISIBLE);
        finishedLayout.setVisibility(View.VISIBLE);

        iconView.setVisibility(View.INVISIBLE);
        appNameView.setVisibility(View.INVISIBLE);
        appIntroView.setVisibility(View.INVISIBLE);
        replayButton.setVisibility(View.INVISIBLE);
        goMainLayout.setVisibility(View.INVISIBLE);

        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                fadeIn(iconView);
            }
        });

        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeIn(appNameView);
                fadeIn(appIntroView);
            }
        }, 300);

        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeIn(replayButton);
            }
        }, 600);

        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeIn(goMainLayout);
                animationDone = true;
            }
        }, 900);
    }

    /**
     * Jumps straight to the end state without animation: captions hidden, and the finished panel
     * and all its children shown.
     */
    private void restoreAllViews() {

        // Cancelling fires the slide's cancel listener, which hides that view before the captions
        // are hidden here anyway.
        if (slideAnimator != null && slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }

        animTitle.setVisibility(View.INVISIBLE);
        animTip.setVisibility(View.INVISIBLE);
        slideTitle.setVisibility(View.INVISIBLE);
        slideTip.setVisibility(View.INVISIBLE);
        finishedLayout.setVisibility(View.VISIBLE);

        iconView.setVisibility(View.VISIBLE);
        appNameView.setVisibility(View.VISIBLE);
        appIntroView.setVisibility(View.VISIBLE);
        replayButton.setVisibility(View.VISIBLE);
        goMainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the guide for good. It records that the guide should not be shown again, turns the
     * floating control on, and after 400 ms opens MainActivity and closes this activity.
     */
    private void goToMain() {

        goingToMain = true;
        DataSave.getDefault().putBoolean("should_show_float_guide", false);
        TopLayerService.getInstance().setFloatEnabled(true);

        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(FloatGuideActivity.this, MainActivity.class));
                finish();
            }
        }, 400);
    }

    /**
     * Acts at most once per play; stopped must be cleared by replay or go-main before it acts
     * again.
     */
    private void stopGuide() {

        if (!stopped) {
            stopped = true;
            GuideTracker.getInstance().stopAnim();
            restoreAllViews();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Uses no enter animation for the next screen and fades this activity out.
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Posted from onStop with a 500 ms delay and removed again in onResume, so it only runs if the
     * activity stays out of the foreground that long. It clears the guide flag on SmallDotLayer
     * and closes MainDialogLayer if it is open.
     */
    private Runnable restoreLayerTask = new Runnable() {
        @Override
        public void run() {

            SmallDotLayer.getInstance().setGuideShowing(false);

            if (MainDialogLayer.getInstance().isShowing()) {
                MainDialogLayer.getInstance().hide();
            }
        }
    };

    /**
     * Left empty so Back cannot close the guide; the activity is left through home, recents or the
     * go-main button.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View view) {
        // Ignores taps on a button that is still INVISIBLE; once its fade-in has started, it
        // counts as VISIBLE even at low alpha.
        if (view.getVisibility() == View.VISIBLE) {
            switch (view.getId()) {
                case R.id.btn_anim_replay:
                    // Clearing stopped lets the replayed steps run again.
                    stopped = false;
                    startGuide();
                    break;

                case R.id.btn_go_main:
                    stopped = false;
                    goToMain();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else and cleared in onDestroy, so it spans the whole life of this
        // activity.
        AppConfig.isGuideRunning = true;
        setContentView(R.layout.activity_float_guide);

        initViews();
        toggleScreenReceiver(true);

        // The animated guide plays only on the first launch, since the default is true. Later
        // launches skip startGuide and keep the panels as the layout defines them.
        if (DataSave.getDefault().getBoolean("show_float_guide_first", true)) {

            DataSave.getDefault().putBoolean("show_float_guide_first", false);

            // Hidden now because startGuide only runs 800 ms later.
            finishedLayout.setVisibility(View.INVISIBLE);
            goMainLayout.setVisibility(View.INVISIBLE);

            MyApplication.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGuide();
                }
            }, 800);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppConfig.isGuideRunning = false;
        toggleScreenReceiver(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isGuideInFront tracks the foreground state: true in onResume, false in onPause.
        AppConfig.isGuideInFront = false;
        // Paired with onResume, so SmallDotLayer knows whether the guide is on screen.
        SmallDotLayer.getInstance().setGuideShowing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppConfig.isGuideInFront = true;
        // Coming back within 500 ms of onStop cancels the pending layer restore.
        MyApplication.getInstance().handler.removeCallbacks(restoreLayerTask);
        SmallDotLayer.getInstance().setGuideShowing(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends any running stage, so coming back shows the finished panel.
        stopGuide();

        // When heading to MainActivity, the layers are left alone.
        if (!goingToMain) {
            MyApplication.getInstance().handler.postDelayed(restoreLayerTask, 500);
        }
    }
}
