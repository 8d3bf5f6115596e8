/*
 * Shows a full-screen guide about the float-window permission, or opens GuideActivity instead when
 * permissionMissing is false. getInstance creates one shared instance and refreshes
 * permissionMissing on every call. showDelayed waits 800 ms and then either fills in and shows the
 * guide window or starts the activity with the stored message. A tap or a back press calls
 * dismiss, which fades the content out; closeAndNotify then removes the window and calls the click
 * listener 300 ms later. The visible and animating flags block repeated shows while the window is
 * up or a fade is running.
 */
package com.selsavan.point.layer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.activity.GuideActivity;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.think.touchmaster.white.R;

/**
 * 权限引导界面
 */
public class PermissionGuideLayer implements ITopView {

	private static PermissionGuideLayer instance;
	private View rootView;
	private View guideView;
	private View contentView;
	/**
	 * Called with a null view 300 ms after the guide closes.
	 */
	private View.OnClickListener clickListener;
	/**
	 * Passed to GuideActivity as the key_extra extra.
	 */
	private String message;
	/**
	 * True while the guide is up or after GuideActivity was started; callers can also set it
	 * through setVisible.
	 */
	private boolean visible;
	private boolean animating;
	private boolean permissionMissing;
	private TextView messageView;
	private boolean useAnimation = true;
	
	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	private PermissionGuideLayer() {
		ensureView();
	}
	
	private View createView(Context context) {
		guideView = LayoutInflater.from(context).inflate(
				R.layout.permission_guide_window, null);
		// Only this inner view fades, so the outer guide view keeps its alpha during both
		// animations.
		contentView = ViewUtils.findView(guideView, android.R.id.content);
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			((TextView) guideView.findViewById(android.R.id.title))
					.setText(ai.loadLabel(pm));
			messageView = (TextView) guideView.findViewById(android.R.id.message);
			// The message template is filled with the application label.
			messageView.setText(context.getString(R.string.permission_guide_message, ai.loadLabel(pm)));
			((ImageView) guideView.findViewById(android.R.id.icon))
					.setImageDrawable(ai.loadIcon(pm));
			guideView.findViewById(android.R.id.icon).setVisibility(View.VISIBLE);
			guideView.findViewById(android.R.id.checkbox).setVisibility(View.GONE);
			guideView.setFocusableInTouchMode(true);
			guideView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Returns false for every key, so the back press is not consumed after it
					// triggers dismiss.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismiss();
					}
					return false;
				}
			});
			guideView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} catch (Exception e) { }
		return guideView;
	}

	public static PermissionGuideLayer getInstance() {
		if (instance == null) {
			instance = new PermissionGuideLayer();
		}
		// Runs on every call, so each caller sees the current permission check.
		instance.updatePermissionState();
		return instance;
	}
	
	private void ensureView() {
		if (rootView == null) {
			rootView = createView(MyApplication.getInstance().getApplicationContext());
		}
	}
	
	private void updatePermissionState() {
		permissionMissing = !FloatWindowUtils.needsLegacyPermission();
	}
	
	private void fadeIn() {
		ObjectAnimator oa = ObjectAnimator.ofFloat(contentView,
				"alpha", 0, 1).setDuration(500);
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
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				animating = false;
			}
		});
		oa.start();
	}
	
	private void fadeOut() {
		ObjectAnimator oa = ObjectAnimator.ofFloat(contentView,
				"alpha", 1, 0).setDuration(500);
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
				// Both end and cancel close the window, so an interrupted fade still removes the
				// guide and notifies the listener.
				closeAndNotify();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				animating = false;
				closeAndNotify();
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
		if (!visible) {
			// Set only once the guide is added, so a show without the service is not remembered.
			if (TopLayerService.getInstance() != null) {
				visible = true;
				TopLayerService.getInstance().addTopView(this);
				if (useAnimation) {
					fadeIn();
				}
			}
		}
	}
	
	public PermissionGuideLayer setClickListener(View.OnClickListener listener) {
		clickListener = listener;
		return this;
	}
	
	/**
	 * Stores the message even when it is empty, but only non-empty text replaces what the message
	 * view shows.
	 */
	public PermissionGuideLayer setMessage(String message) {
		this.message = message;
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		}
		return this;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	@Override
	public LayoutParams getLayoutParams() {
		LayoutParams p = FloatWindowUtils.createParams();
		p.flags = LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;
		p.x = 0;
		p.y = 0;
		// Width and height come from the screen size in the current orientation, so the window
		// covers the whole display.
		p.width = ScreenUtil.getOrientedSize().x;
		p.height = ScreenUtil.getOrientedSize().y;
		return p;
	}

	public PermissionGuideLayer setPermissionMissing(boolean permissionMissing) {
		this.permissionMissing = permissionMissing;
		return this;
	}

	@Override
	public View getView() {
		return rootView;
	}

	public boolean isVisible() {
		return visible;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	@Override
	public int getLayerIndex() {
		return ELayerIndex.guide_dialog.ordinal();
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}

	public void dismiss() {
		// visible is cleared before the fade, so repeated dismiss calls start only one fade-out.
		if (visible) {
			visible = false;
			if (useAnimation) {
				fadeOut();
			} else {
				closeAndNotify();
			}
		}
	}
	
	public void showDelayed() {
		MyApplication.getInstance().handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Reads the flag 800 ms after the call, as last set by getInstance or
				// setPermissionMissing.
				if (PermissionGuideLayer.this.permissionMissing) {
					//当无权限时，显示引导界面
					try {
						// Refreshes the title and sets the summary to the off string before the
						// guide is shown.
						PackageManager pm = MyApplication.getInstance().getPackageManager();
						ApplicationInfo ai = pm.getApplicationInfo(MyApplication.getInstance().getPackageName(), 0);
						((TextView) guideView.findViewById(android.R.id.title))
								.setText(ai.loadLabel(pm));
						((TextView) guideView.findViewById(android.R.id.summary)).setText(R.string.off);
					} catch (Exception e) {
						e.printStackTrace();
					}
					show();
				} else {
					//当有权限时，直接跳转到对应界面
					if (!visible) {
						// visible acts as a guard here, so the activity is started only once; it
						// stays true until setVisible or dismiss resets it.
						visible = true;
						Intent startFromGuide = new Intent(MyApplication.getInstance(),
								GuideActivity.class);
						startFromGuide.putExtra("key_extra", message);
						// NEW_TASK is required to start an activity from the application context;
						// EXCLUDE_FROM_RECENTS keeps it out of the recents list.
						startFromGuide.addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						MyApplication.getInstance().startActivity(startFromGuide);
					}
				}
			}
		}, 800);
	}
	
	public void closeAndNotify() {
		// Removal is skipped when the service is gone, but the listener is still notified.
		if (TopLayerService.getInstance() != null) {
			TopLayerService.getInstance().removeTopView(this);
		}
		MyApplication.getInstance().handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(clickListener != null) {
					clickListener.onClick(null);
				}
			}
		}, 300);
	}

}
