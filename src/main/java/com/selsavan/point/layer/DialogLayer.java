/*
 * Generic dialog in an overlay window covering ScreenUtil's side rect. It inflates a shared frame
 * with a close button, a content slot and a dimmable root; callers fill it with addContent and
 * style it with the setters. show and hide use the same visible and animating gating as BaseLayer,
 * but fade only the inner commonRoot, with a settable duration. The window is added and removed
 * through TopLayerService.
 */
package com.selsavan.point.layer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.PressFeedback;
import com.think.touchmaster.white.R;

public class DialogLayer implements ITopView {

	private boolean visible;
	protected WindowManager.LayoutParams layoutParams;
	private View rootView;
	private DialogDismissListener dismissListener;
	private boolean animating;
	private boolean autoAnimate = true;
	private RelativeLayout commonRoot;
	private View layoutRoot;
	private ImageView closeButton;
	private RelativeLayout contentRoot;
	protected Context context;
	/**
	 * Milliseconds for both fades; setDuration affects fades started afterwards.
	 */
	private int duration = 500;

	public DialogLayer() {
		context = MyApplication.getInstance();
		ensureView();
	}

	/**
	 * Stores the child views in fields while inflating, and every setter below relies on them. The
	 * constructor runs this through ensureView.
	 */
	private View createView(Context context) {
		View root = LayoutInflater.from(context).inflate(
				R.layout.dialog_common_layout, null);
		layoutRoot = root.findViewById(R.id.layout_root);
		commonRoot = (RelativeLayout) root
				.findViewById(R.id.layout_common_root);
		contentRoot = (RelativeLayout) root
				.findViewById(R.id.layout_content_root);
	
		closeButton = (ImageView) root
				.findViewById(R.id.btn_close_root);
		PressFeedback.applyCloseSkin(closeButton);
		// The close button hides without calling dismissListener; only the back key path below
		// calls it.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
			}
		});

		// Focusable in touch mode so the back key reaches this view. Returning false leaves the
		// event unconsumed.
		commonRoot.setFocusableInTouchMode(true);
		commonRoot.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						hide();
						if (dismissListener != null) {
							dismissListener.onDismiss();
						}
					}
				}
				return false;
			}
		});
		return root;
	}
	
	private void ensureView() {
		if (rootView == null) {
			rootView = createView(context);
		}
	}

	/**
	 * Only commonRoot's alpha changes, so the dim background on layoutRoot appears at once,
	 * without a fade.
	 */
	private void fadeIn() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(commonRoot, "alpha", 0f,
				1f).setDuration(duration);
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				animating = true;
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
	 * The window is removed only after the fade ends or is cancelled. A show in between is
	 * rejected by the animating check.
	 */
	private void fadeOut() {
		ObjectAnimator oa = ObjectAnimator.ofFloat(commonRoot, "alpha", 1f,
				0f).setDuration(duration);
		oa.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				animating = false;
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
	 * A null view, or one that already has a parent, is ignored, since addView throws for a view
	 * with a parent. Returns this for chaining.
	 */
	public DialogLayer addContent(View view) {
		if (view == null || view.getParent() != null){
			return this;
		}
		contentRoot.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		return this;
	}
	
	 public void setBackground() {
		 ThemeUtil.setViewBackground(contentRoot, R.drawable.bg_dialog_root);
	 }

	public void setDuration(int ms) {
		duration = ms;
	}
	
	/**
	 * Changes commonRoot's existing params object in place.
	 */
	public void setMargins (int left,int top,int right,int bottom) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) commonRoot.getLayoutParams();
		params.setMargins(left, top, right, bottom);
	}
	
	public void setDimmed(boolean dim) {
		if (dim) {
			// Black with alpha 0x33 out of 0xFF, about 20% opacity.
			layoutRoot.setBackgroundColor(0x33000000);
		} else{
			layoutRoot.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	
	/**
	 * Built once from the side rect at first call. A rect from (10,20) to (110,220) gives x=10,
	 * y=20, width=100, height=200. NOT_TOUCH_MODAL passes touches outside the window to the
	 * windows behind it. The window takes key focus, so the back key reaches commonRoot.
	 */
	@Override
	public WindowManager.LayoutParams getLayoutParams() {
		if (layoutParams == null) {
			layoutParams = FloatWindowUtils.createParams();
			// Plain assignment replaces any flags that createParams set.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			
			Rect rect =  ScreenUtil.getSideRect();
			layoutParams.x = rect.left;
			layoutParams.y = rect.top;
			layoutParams.width = rect.width();
			layoutParams.height = rect.height();
		}
		return layoutParams;
	}

	@Override
	public View getView() {
		return rootView;
	}

	/**
	 * ensureView comes after the animating check, so a call during a fade returns before the view
	 * is checked.
	 */
	public void show() {
		if (animating) {
			AppLogger.logInfo("正在动画，return");
			return;
		}
		ensureView();
		
		if (visible) {
			return;
		} else {
			visible = true;
		}
		
		if (TopLayerService.getInstance() != null) {
			TopLayerService.getInstance().addTopViewRefreshing(this, false);
		} else {
			// Nothing was added, so a later show tries again.
			visible = false;
			return;
		}
		
		if (autoAnimate) {
			fadeIn();
		}
	}

	public void hide() {
		if (!visible) {
			return;
		}
		visible = false;
		if (autoAnimate) {
			fadeOut();
		} else {
			removeSelf();
		}
	}

	public interface DialogDismissListener {
		public void onDismiss();
	}


	@Override
	public int getLayerIndex() {
		return ELayerIndex.common_dialog.ordinal();
	}

	@Override
	public boolean shouldAnimate() {
		return false;
	}

}
