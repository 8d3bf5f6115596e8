/*
 * Shows one text toast as a top-layer window at the bottom centre, fades it in, and dismisses it
 * on its own after a delay. A single lazily created instance keeps the inflated view and the shown
 * and animating flags between calls. showLater posts show to the app handler. show adds the view
 * through TopLayerService, starts the fade-in and schedules dismissRunnable. dismiss fades the
 * toast out and removes the view only when that fade ends or is cancelled. Call setText before
 * show, because it writes straight to the shared text view.
 */
package com.selsavan.point.layer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;
import com.think.touchmaster.white.R;

/**
 * 高悬的toast
 */
public class HighToastLayer implements ITopView {

	private static HighToastLayer instance;
	private View rootView;
	private TextView toastText;
	/**
	 * True from a successful add until dismiss; it stops the view from being added twice or
	 * dismissed twice.
	 */
	private boolean shown;
	/**
	 * Set while either fade runs; show returns early for that whole time.
	 */
	private boolean animating;
	
	private boolean autoDismiss = true;
	/**
	 * Milliseconds from show to the automatic dismiss.
	 */
	private int displayDuration = 3000;
	
	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	private HighToastLayer() {
		ensureView();
	}
	
	private View createView(Context context) {
		View toastView = LayoutInflater.from(context).inflate(
				R.layout.layout_high_toast, null);
		toastText = (TextView) toastView.findViewById(R.id.tv_toast);
		return toastView;
	}

	public static HighToastLayer getInstance() {
		if (instance == null) {
			instance = new HighToastLayer();
		}
		return instance;
	}

	private void ensureView() {
		if (rootView == null) {
			rootView = createView(MyApplication.getInstance().getApplicationContext());
		}
	}
	
	/**
	 * 渐显
	 */
	private void fadeIn() {
		ObjectAnimator oa = ObjectAnimator.ofFloat(toastText,
				"alpha", 0, 1).setDuration(300);
		oa.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				animating = true;
				// Makes the text visible again, because a finished fade-out leaves it INVISIBLE.
				toastText.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				animating = false;
			}
		});
		oa.start();
	}
	
	/**
	 * 渐隐
	 */
	private void fadeOut() {
		ObjectAnimator oa = ObjectAnimator.ofFloat(toastText,
				"alpha", 1, 0).setDuration(300);
		oa.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				animating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
				toastText.setVisibility(View.INVISIBLE);
				removeFromTopLayer();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				animating = false;
				toastText.setVisibility(View.INVISIBLE);
				removeFromTopLayer();
			}
		});
		oa.start();
	}
	
	private void show() {
		//防止高频率调用
		if(animating) {
			AppLogger.logInfo("正在动画，return");
			return;
		}
		ensureView();
		if (!shown) {
			// Set only once the toast is added, so a show without the service is not remembered.
			if (TopLayerService.getInstance() != null) {
				shown = true;
				TopLayerService.getInstance().addTopView(this);
				if (autoDismiss) {
					fadeIn();
				}
				//开始自动消失
				MyApplication.getInstance().handler.removeCallbacks(dismissRunnable);
				MyApplication.getInstance().handler.postDelayed(dismissRunnable, displayDuration);
			}
		}
	}
	
	public HighToastLayer setText(String text) {
		// Null or empty text is ignored and the previous text stays.
		if (!TextUtils.isEmpty(text)) {
			toastText.setText(text);
		}
		return this;
	}
	
	@Override
	public LayoutParams getLayoutParams() {
		LayoutParams p = FloatWindowUtils.createParams();
		p.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;
		p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// With BOTTOM gravity the y offset counts up from the screen bottom, so the toast sits 50
		// dp above it.
		p.y = ScreenUtil.dp2px(50);
		p.width = LayoutParams.WRAP_CONTENT;
		p.height = LayoutParams.WRAP_CONTENT;
		return p;
	}

	@Override
	public View getView() {
		return rootView;
	}

	public void dismiss() {
		// Clears shown at once, so a second dismiss during the fade-out does nothing.
		if (shown) {
			shown = false;
			if (autoDismiss) {
				fadeOut();
			} else {
				removeFromTopLayer();
			}
		}
	}
	
	/**
	 * Runs show on a later pass of the application handler instead of on the caller's stack.
	 */
	public void showLater() {
		MyApplication.getInstance().handler.post(new Runnable() {
			@Override
			public void run() {
				show();
			}
		});
	}

	@Override
	public int getLayerIndex() {
		return ELayerIndex.guide_dialog.ordinal();
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}
	
	public void removeFromTopLayer() {
		TopLayerService.getInstance().removeTopView(this);
	}

}
