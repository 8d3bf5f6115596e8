/*
 * Base for overlay layers that fade in and out through TopLayerService. show adds the view and
 * fades alpha from 0 to 1. hide fades it back and removes the view when the fade ends or is
 * cancelled. The visible and animating flags gate both calls, so a show during a running fade is
 * ignored. Each instance registers for configuration changes and, while shown, hides and shows
 * again after a delay. Subclasses supply the view through createView.
 */
package com.selsavan.point.layer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ScreenUtil;

public abstract class BaseLayer implements MyApplication.ConfigListener,ITopView {
	
	protected Context context ;
	protected int orientation;
	protected int lastOrientation;
	private View view;
	private boolean visible;
	protected boolean animating;
	private boolean animated = true;
	
	private ClickListener clickListener;
	private BackListener backListener;
	private DismissListener dismissListener;
	
	/**
	 * createView runs from this constructor, before a subclass's own field initializers, so it
	 * must not rely on subclass fields.
	 */
	public BaseLayer() {
		context = MyApplication.getInstance();
		MyApplication.getInstance().addConfigListener(this);
		initView();
	}

	private void initView() {
		view = createView(context);
		setupListeners();
	}
	
	protected abstract View createView(Context context);
	
	/**
	 * Makes the view visible when the fade starts, undoing the INVISIBLE state that fadeOut
	 * leaves.
	 */
	private void fadeIn() {
		final View layerView = view;
		ObjectAnimator anim = ObjectAnimator.ofFloat(layerView, "alpha",
				0f, 1f).setDuration(500);
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				animating = true;
				layerView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				animating = false;
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

		});

		anim.start();
	}

	/**
	 * Removal waits for the 500 ms fade to end; a cancelled fade removes the view at once.
	 */
	private void fadeOut() {
		final View layerView = view;
		ObjectAnimator oa = ObjectAnimator.ofFloat(layerView, "alpha",
				1f, 0f).setDuration(500);
		oa.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				animating = false;
				layerView.setVisibility(View.INVISIBLE);
				removeSelf();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				animating = false;
				removeSelf();
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

		});

		oa.start();

	}
	
	private void removeSelf() {
		TopLayerService.getInstance().removeTopView(this);
	}
	
	/**
	 * Focusable in touch mode so the view receives the back key. The key listener returns false,
	 * leaving the event unconsumed. Without a BackListener, back hides the layer.
	 */
	protected void setupListeners() {
		if (view != null) {
			AppLogger.logEmpty();
			view.setFocusableInTouchMode(true);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onClick();
					}
				}
			});
			view.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (backListener != null) {
								backListener.onBack();
							} else {
								hide();
							}
						}
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * The 700 ms delay outlasts the 500 ms fade-out, so animating is false again when show runs. A
	 * shorter delay would make show return early and leave the layer hidden.
	 */
	@Override
	public void onConfigChanged(Configuration newConfig) {
		orientation = newConfig.orientation;
		if (isVisible()) {
			hide();
			MyApplication.getInstance().handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					show();
				}
			}, 700);
		}
	}

	public void setBackListener(BackListener listener) {
		backListener = listener;
	}
	
	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	@Override
	 public View getView() {
		 return view;
	}
	
	public void show() {
		
		if(animating) {
			AppLogger.logInfo("正在动画，return");
			return;
		}
		
		if (visible) {
			return;
		} else {
			// Set before the add so repeated calls return early.
			visible = true;
		}
		
		if (TopLayerService.getInstance() != null) {
			TopLayerService.getInstance().addTopViewRefreshing(this, false);
		} else {
			// Nothing was added, so a later show tries again.
			visible = false;
			return;
		}
		
		if (animated) {
			fadeIn();
		}
		
		// Records the current orientation in both fields once the view is added.
		lastOrientation = orientation = ScreenUtil.getOrientation();
	}
	
	public void hide() {
		if (!visible) {
			return;
		}
		visible = false;
		if (animated) {
			fadeOut();
		} else {
			removeSelf();
		}
		// Fires right away, before the fade-out finishes and the view is removed.
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}
	
	public interface DismissListener {
		public void onDismiss();
	}
	
	public interface ClickListener {
		public void onClick();
	}
	
	public interface BackListener {
		public void onBack();
	}
	
	@Override
	public int getLayerIndex() {
		return ELayerIndex.common_dialog.ordinal();
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}
}
