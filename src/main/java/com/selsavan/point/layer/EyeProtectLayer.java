/*
 * Keeps one invisible, untouchable overlay window and reads its layout changes to infer two
 * states. The soft keyboard counts as open when the window is much shorter than the display. The
 * layer counts as dimmed when the window sits at screen position 0,0. Each layout change runs dim
 * detection, then the keyboard height update, then keyboard detection, and listeners hear only
 * transitions. The singleton adds itself through TopLayerService on creation when the stored
 * show_eye_protect_layer flag is true.
 */
package com.selsavan.point.layer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

// 1px-wide full-height overlay; its layout changes reveal the soft keyboard and the dimmed state.
public class EyeProtectLayer implements ITopView {

	private static EyeProtectLayer instance;
	/**
	 * The add methods keep nulls and duplicates out; notification walks the lists in insertion
	 * order.
	 */
	private List<KeyboardListener> keyboardListeners = new ArrayList<KeyboardListener>();
	private List<DimListener> dimListeners = new ArrayList<DimListener>();
	private boolean dimmed;
	private FrameLayout container;
	private WindowManager.LayoutParams layoutParams ;

	private Context context;
	/**
	 * Last height change big enough to count as a keyboard; 0 until one is seen.
	 */
	private int keyboardHeight;
	private boolean lastLandscape;
	private boolean keyboardShown;

	private EyeProtectLayer() {
		context = MyApplication.getInstance();
		setupContainer();
		showIfEnabled();
	}

	/**
	 * The keyboard threshold is 60% of display height in landscape and 35% in portrait; a 1920 px
	 * portrait display gives 672.
	 */
	private int heightFor(boolean landscape) {
		return landscape ? (int)(ScreenUtil.getDisplaySize().y * 0.6) : (int)(ScreenUtil.getDisplaySize().y * 0.35);
	}
	
	public static EyeProtectLayer getInstance() {
		if (instance == null) {
			instance = new EyeProtectLayer();
		}
		return instance;
	}
	
	/**
	 * Only a change above the threshold is stored. In portrait on 1920 px, a height going from
	 * 1920 to 1100 differs by 820, which exceeds 672, so 820 is stored; a change of 300 leaves the
	 * value alone. Because the difference is absolute, closing the keyboard records the same
	 * height.
	 */
	private void updateKeyboardHeight(int newHeight, int oldHeight) {
		int heightDifference = Math.abs(newHeight - oldHeight);
		if (heightDifference > heightFor(ScreenUtil.isLandscape())) {
			keyboardHeight = heightDifference;
		}
	}

	private void showIfEnabled() {
		boolean show = DataSave.getDefault().getBool("show_eye_protect_layer");
		if (show) {
			show();
		}
	}
	

	private void setupContainer() {
		container = new FrameLayout(context);
		container.setBackgroundColor(Color.TRANSPARENT);
		container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int
					oldRight, int oldBottom) {
				AppLogger.logInfo("-----------------------" + left + ", " + top + ", " + right + ", " + bottom + ", "
						+ oldLeft + ", " + oldTop + ", " + oldRight + ", " + oldBottom );

				// Dim is checked on every layout change, before the keyboard logic.
				notifyDimChanged();

				updateKeyboardHeight(bottom - top, oldBottom - oldTop);
				notifyKeyboardChanged();
			}
		});

	}

	private void notifyDimChanged() {
		boolean dim = isAtTopLeft();
		// Listeners are called only when the state flips.
		if (dim == dimmed) {
			return;
		}
		dimmed = dim;
		for (DimListener listener : dimListeners) {
			if(listener != null) {
				listener.onDimChanged(dimmed);
			}
		}
	}

	private void notifyKeyboardChanged() {
		boolean keyboardOpened = checkKeyboardOpen();
		if (keyboardOpened == keyboardShown)
			return;

		this.keyboardShown = keyboardOpened;
		for (KeyboardListener listener : keyboardListeners) {
			if(listener != null) {
				listener.onKeyboardChanged(this.keyboardShown);
			}
		}
	}

	// 图层位于屏幕左上角时视为变暗状态
	private boolean isAtTopLeft() {
		int[] pos = new int[2];
		container.getLocationOnScreen(pos);
		return pos[0] == 0 && pos[1] == 0;
	}

	/**
	 * lastLandscape holds the previous landscape state. After a rotation,
	 * the first call reports closed and only records the new orientation.
	 */
	private boolean checkKeyboardOpen() {
		boolean keyboardOpen = false;
		boolean landscape = ScreenUtil.isLandscape();
		if (landscape == lastLandscape) {
			int containerHeight = container.getHeight();
			int threshold = heightFor(lastLandscape);
			// Example: 1920 - 1100 = 820, which exceeds 672 in portrait, so the keyboard counts as
			// open.
			keyboardOpen = ScreenUtil.getDisplaySize().y - containerHeight > threshold;
		}

		lastLandscape = landscape;

		return keyboardOpen;
	}


	public void addDimListener (DimListener listener) {
		if (listener != null && !dimListeners.contains(listener)) {
			dimListeners.add(listener);
		}
	}

	public void addKeyboardListener(KeyboardListener listener) {
		if (listener != null && !keyboardListeners.contains(listener)) {
			keyboardListeners.add(listener);
		}
	}

	@Override
	public WindowManager.LayoutParams getLayoutParams() {
		if (layoutParams == null) {
			layoutParams = FloatWindowUtils.createParams();
			FloatWindowUtils.applyAlertType(layoutParams);
			// Not focusable and not touchable, so the window never takes input from the apps
			// below. At 1 px wide and full height, it tracks vertical resizes while covering
			// almost nothing.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			layoutParams.width = 1;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		return layoutParams;
	}

	public void removeKeyboardListener(KeyboardListener listener) {
		if (listener != null) {
			keyboardListeners.remove(listener);
		}
	}
	@Override
	public View getView() {
		return getContainer();
	}

	public interface KeyboardListener {
		public void onKeyboardChanged(boolean keyboardShowing);
	}
	
	public interface DimListener {
		void onDimChanged(boolean dimmed);
	}
	public boolean isDimmed() {
		return dimmed;
	}

	public int getKeyboardHeight() {
		return keyboardHeight;
	}

	@Override
	public int getLayerIndex() {
		return ELayerIndex.eye_protect_layer.ordinal();
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}

	/**
	 * Rebuilds the container if it is missing, and asks TopLayerService to add the window on every
	 * call.
	 */
	public void show() {
		if (container == null) {
			setupContainer();
		}
		TopLayerService.getInstance().addTopView(this);
	}

	public FrameLayout getContainer() {
		return container;
	}
}
