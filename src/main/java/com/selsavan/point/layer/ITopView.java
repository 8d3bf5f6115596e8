/*
 * Contract each overlay layer fulfils for TopLayerService: view, window params, layer index,
 * animation flag.
 */
package com.selsavan.point.layer;

import android.view.View;
import android.view.WindowManager;

public interface ITopView {
	
	public static enum ELayerIndex {
		eye_protect_layer,
		main_dialog,
		common_dialog,
		expand_view,
		small_circle,
		guide_dialog
	}
	
	public View getView();
	public WindowManager.LayoutParams getLayoutParams();
	public int getLayerIndex();
	public boolean shouldAnimate();
}
