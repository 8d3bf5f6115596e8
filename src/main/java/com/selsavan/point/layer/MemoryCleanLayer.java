/*
 * Plays a full-screen memory-clean animation and then reports how much available memory rose. show
 * adds the singleton view through TopLayerService and starts a chain: the outer circle spins for 3
 * s, then the rocket flies up for 1 s. After that the result text is set and the panel fades in
 * while the circle slides left, and hideTask removes the view 2 s later. The added flag keeps show
 * and hide from adding or removing the view twice. The views and memoryBefore are shared across
 * every step of the chain.
 */
package com.selsavan.point.layer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.manager.MemoryManager;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.think.touchmaster.white.R;

public class MemoryCleanLayer implements ITopView {

	private static MemoryCleanLayer instance;
	
	/**
	 * Both offsets are negative pixel values: the rocket moves up 150 dp, and the circle ends 80
	 * dp left of its start while the result panel shows.
	 */
	private static final int rocketTravel = -ScreenUtil.dp2px(150);
	private static final int circleOffset = -ScreenUtil.dp2px(80);
	
	private RelativeLayout circleLayout;
	private RelativeLayout panelLayout;
	private ImageView outerCircle;
	private ImageView rocketView;
	private TextView infoText;
	/**
	 * Available memory read just before cleaning; showResult subtracts it from the later reading.
	 */
	private long memoryBefore;
	
	private Context context;
	private View rootView;
	private boolean added;
	private LayoutParams layoutParams;
	
	public static MemoryCleanLayer getInstance() {
		if (instance == null) {
			instance = new MemoryCleanLayer();
		}
		return instance;
	}
	
	private MemoryCleanLayer() {
		this.context = MyApplication.getInstance();
		initViews();
	}
	
	private void initViews() {
		rootView = LayoutInflater.from(context).inflate(
				R.layout.layout_memory_clean, null);
		circleLayout = (RelativeLayout) 
				ViewUtils.findView(rootView, R.id.layout_clean_circle);
		panelLayout = (RelativeLayout) 
				ViewUtils.findView(rootView, R.id.layout_clean_panel);
		outerCircle = (ImageView) 
				ViewUtils.findView(rootView, R.id.iv_circle_outer);
		rocketView = (ImageView) 
				ViewUtils.findView(rootView, R.id.iv_circle_rocket);
		infoText = (TextView) 
				ViewUtils.findView(rootView, R.id.tv_clean_info);
	}
	
	/**
	 * Resets the views that a previous run left in their finished state: hides the panel, restores
	 * the rocket and first circle images, and snaps the circle back from the left offset with a
	 * zero-length animator.
	 */
	private void startAnimation() {
		captureMemoryBefore();
		panelLayout.setVisibility(View.INVISIBLE);
		rocketView.setImageResource(R.drawable.ic_clean_rocket);
		outerCircle.setImageResource(R.drawable.bg_circle_outer_1);
		ObjectAnimator oa = ObjectAnimator.ofFloat(circleLayout,
				"translationX", circleOffset, 0).setDuration(0);
		oa.start();
		spinOuterCircle();
	}
	
	private void onCleanupEnd() {
	}
	
	/**
	 * The reading must come before cleanMemory so that the later reading in showResult shows the
	 * gain.
	 */
	private void captureMemoryBefore() {
		memoryBefore = MemoryManager.getInstance().getAvailableMemory();
		MemoryManager.getInstance().cleanMemory();
	}
	
	private void spinOuterCircle() {
		final ObjectAnimator oa = ObjectAnimator.ofFloat(outerCircle, "rotation",
				0, 7200).setDuration(3000);
		oa.setInterpolator(new AccelerateDecelerateInterpolator());
		oa.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The circle image changes only after the spin ends, and then the rocket starts; a
				// cancelled spin stops the chain here.
				outerCircle.setImageResource(R.drawable.bg_circle_outer_2);
				flyRocket();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		oa.start();
	}
	
	private void flyRocket() {
		ObjectAnimator oa = ObjectAnimator.ofFloat(rocketView, "translationY",
				0, rocketTravel).setDuration(1000);
		oa.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				showResult();
				showFinishedState();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		oa.start();
	}
	
	private void showResult() {
		// A negative difference is clamped to 0, which picks the no-cleaning-needed text; e.g.
		// 1200 before and 1500 after gives 300, shown in red with an M suffix.
		long cleaned = MemoryManager.getInstance().getAvailableMemory() - memoryBefore;
		if (cleaned < 0) {
			cleaned = 0;
		}
		String text = "";
		if (cleaned > 0) {
			text = context.getString(R.string.str_clean_info)
					+ " <font color='red'>" + cleaned + "M</font>";
		} else {
			text = context.getString(R.string.str_clean_info_not_need);
		}
		infoText.setText(Html.fromHtml(text));
	}
	
	private void showFinishedState() {
		ObjectAnimator oa = ObjectAnimator.ofFloat(rocketView, "translationY",
				rocketTravel, 0).setDuration(0);
		oa.start();
		rocketView.setImageResource(R.drawable.ic_clean_finished);
		panelLayout.setVisibility(View.VISIBLE);
		// Panel alpha follows the slide's fraction, so the panel fades from 0 to 1 over the same
		// 500 ms.
		panelLayout.setAlpha(0f);
		ObjectAnimator circleSlide = ObjectAnimator.ofFloat(circleLayout,
				"translationX", 0, circleOffset).setDuration(500);
		circleSlide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				panelLayout.setAlpha(fraction);
			}
		});
		circleSlide.start();
		// Schedules the automatic hide 2000 ms after the result appears.
		MyApplication.getInstance().handler.postDelayed(hideTask, 2000);
	}

	/** Dropped by the next show, so an earlier run's hide never ends a new one. */
	private Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};
	
	@Override
	public LayoutParams getLayoutParams() {
		// Built once and then reused; every call returns the same full-screen params object.
		if(layoutParams == null) {
			layoutParams = FloatWindowUtils.createParams();
			layoutParams.flags = LayoutParams.FLAG_LAYOUT_INSET_DECOR
					| LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			layoutParams.x = 0;
			layoutParams.y = 0;
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.MATCH_PARENT;
		}
		return layoutParams;
	}

	@Override
	public View getView() {
		return rootView;
	}
	
	/**
	 * Ignored while the layer is already added, so a second call during the animation does not
	 * restart it.
	 */
	public void show() {
		if (rootView == null) {
			initViews();
		}
		if (!added) {
			MyApplication.getInstance().handler.removeCallbacks(hideTask);
			TopLayerService.getInstance().addTopView(this);
			startAnimation();
			added = true;
		}
	}
	
	public void hide() {
		// Removes the view only when show added it, so a late hideTask after a manual hide does
		// nothing.
		if (added) {
			TopLayerService.getInstance().removeTopView(this);
			onCleanupEnd();
			added = false;
		}
	}

	@Override
	public int getLayerIndex() {
		return ITopView.ELayerIndex.eye_protect_layer.ordinal();
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}

}
