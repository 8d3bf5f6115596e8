/*
 * Builds a full-screen overlay window whose root layout swallows clicks and holds child views
 * added at wrap-content size. createView inflates the layout and keeps its root, and addView and
 * setSize both use that root, so createView must have run first. getLayoutParams sizes the window
 * to the display in the current orientation.
 */
package com.selsavan.point.layer;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.think.touchmaster.white.R;

/**
 * 创建全屏的窗口
 */
public class FullScreenLayer extends BaseLayer {

	private RelativeLayout contentLayout;
	
	@Override
	protected View createView(Context context) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.dialog_full_screen, null);
		contentLayout = ViewUtils.findView(contentView, R.id.layout_common_root);
		// 拦截点击，防止穿透到下层
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return contentView;
	}
	
	/**
	 * Skips null children and views that already have a parent, since Android throws when a view
	 * attached elsewhere is added again; returns this for chaining.
	 */
	public FullScreenLayer addView(View childView) {
		if (childView != null && childView.getParent() == null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			contentLayout.addView(childView, lp);
		}
		return this;
	}
	
	/**
	 * Resizes the content root, not the window; the cast needs the root's parent to be a
	 * RelativeLayout, because layout params take the parent's type.
	 */
	public void setSize(int width, int height) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        lp.width = width;
        lp.height = height;
        contentLayout.setLayoutParams(lp);
	}
	
	@Override
	public LayoutParams getLayoutParams() {
		LayoutParams p = FloatWindowUtils.createParams();
		p.flags = LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;
		p.x = 0;
		p.y = 0;
		int shortSide, longSide;
		Point displaySize = ScreenUtil.getDisplaySize();
		// Sorts the display sides first, so the result does not depend on how the display reports
		// them; e.g. 1080x1920 in landscape gives width 1920 and height 1080.
		shortSide = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;
		longSide = displaySize.x < displaySize.y ? displaySize.y : displaySize.x;
		if (ScreenUtil.isLandscape()) {
			p.width = longSide;
			p.height = shortSide;
		} else {
			p.width = shortSide;
			p.height = longSide;
		}
		return p;
	}
}
