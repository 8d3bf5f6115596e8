/*
 * Adds a ripple effect, a panel placed next to a popup, and a close button to the full-screen
 * layer, and hides itself when the screen turns off. show and hide call the base versions, then
 * register or unregister the screen-off receiver and start or stop the ripple. initView is reached
 * through RippleLayerClickListener. It switches MainDialogLayer to page 2, positions the panel,
 * and wires the close button back to page 0.
 */
package com.selsavan.point.layer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.widget.RippleBackground;

public class RippleLayer extends FullScreenLayer {
	
	private RippleBackground rippleBackground;
	private RelativeLayout panelLayout;
	private TextView closeButton;
	private ScreenOffReceiver screenOffReceiver;
	

	final void initView() {
		MainDialogLayer.getInstance().selectPage(2);
		
		Rect contentRect = ScreenUtil.getContentRect();
		Rect popupRect = ScreenUtil.getPopupRect();
		
		final RelativeLayout.LayoutParams layoutParams 
				= (RelativeLayout.LayoutParams) panelLayout.getLayoutParams();
		// Centres the panel on the popup's top-left corner in screen terms, then shifts it 20 dp
		// right and 50 dp down; e.g. content left 0, popup left 300, width 200 and dp2px(20)=60
		// give 0+300-100+60 = 260.
		layoutParams.leftMargin = contentRect.left + popupRect.left
				- layoutParams.width / 2 + ScreenUtil.dp2px(20);
		layoutParams.topMargin = contentRect.top + popupRect.top
				- layoutParams.height / 2 + ScreenUtil.dp2px(50);
		panelLayout.setLayoutParams(layoutParams);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainDialogLayer.getInstance().selectPage(0);
				RippleLayer.this.hide();
			}
		});
	}
	
	public void setRippleActive(boolean isActive) {
		// Does nothing while rippleBackground is null.
		if (rippleBackground != null) {
			if (isActive) {
				rippleBackground.startRipple();
			} else {
				rippleBackground.stopRipple();
			}
		}
	}
	
	@Override
	public void show() {
		super.show();
		toggleScreenReceiver(true);
		setRippleActive(true);
	}
	
	@Override
	public void hide() {
		super.hide();
		toggleScreenReceiver(false);
		setRippleActive(false);
	}

	private void toggleScreenReceiver(boolean isOpen) {
		if (isOpen) {
			// Registers at most once per show; unregistering nulls the field, so the next show
			// builds a fresh receiver.
			if (screenOffReceiver == null) {
				screenOffReceiver = new ScreenOffReceiver();
				screenOffReceiver.register();
			}
		} else if (screenOffReceiver != null) {
			screenOffReceiver.unregister();
			screenOffReceiver = null;
		}
	}
	
	private class ScreenOffReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			MyApplication.getInstance().registerReceiver(this, filter);
		}
		
		public void unregister() {
			MyApplication.getInstance().unregisterReceiver(this);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppLogger.logInfo("收到广播:" + action);
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Hides through the application handler instead of inside onReceive.
				MyApplication.getInstance().handler.post(new Runnable() {
					@Override
					public void run() {
						RippleLayer.this.hide();
					}
				});
			}
		}
		
	}
	
}
