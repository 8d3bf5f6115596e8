/*
 * Reacts to boot, unlock, screen-off and system-dialog-close broadcasts by updating ScreenManager
 * state and hiding or refreshing the app's overlay layers. register subscribes this instance at
 * runtime through the application object to screen on/off and close-system-dialogs only, so boot
 * and user-present reach it only if delivered some other way; unregister must be called on the
 * same instance.
 */
package com.selsavan.point;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.RecordingLayer;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.manager.screen.ScreenManager;
import com.selsavan.point.shortcut.AppLogger;

public class CustomReceiver extends BroadcastReceiver{

	/**
	 * Home and recents both hide the main dialog, and they refresh the recording layer only while
	 * it is visible; lock and assist are only logged. A null or unknown reason matches no branch.
	 */
	private void handleReason(Intent intent) {
		String reason = intent.getStringExtra("reason");
		AppLogger.logInfo("----------reason : " + reason);
		if("homekey".equals(reason)){
			
			AppLogger.logInfo("homekey");
			MainDialogLayer.getInstance().hide();
			if(RecordingLayer.getInstance().isVisible()){
				RecordingLayer.getInstance().refreshRecordingLayer();
			}
			
		}else if("recentapps".equals(reason)){
			AppLogger.logInfo("long press home key or activity switch");
			MainDialogLayer.getInstance().hide();
			if(RecordingLayer.getInstance().isVisible()){
				RecordingLayer.getInstance().refreshRecordingLayer();
			}
		}else if ("lock".equals(reason)) {
			AppLogger.logInfo("lock");
		}else if("assist".equals(reason)){
			AppLogger.logInfo("assist");
		}
	}

	private void onBootCompleted() {
		// Posting to the application's handler runs the notification after onReceive returns, on
		// whatever thread that handler serves.
		MyApplication.getInstance().handler.post(new Runnable() {

			@Override
			public void run() {
				NotificationHelper.getInstance().showAppNotification();
			}
		});

	}

	public void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		MyApplication.getInstance().registerReceiver(this, filter);
	}

	public void unregister() {
		MyApplication.getInstance().unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each action is tested separately rather than in an else chain, though any intent matches
		// at most one; the empty branches do nothing.
		String action = intent.getAction();
		AppLogger.logInfo("收到广播:" + action);
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {// 开机后执行
			this.onBootCompleted();
		}

		if (Intent.ACTION_USER_PRESENT.equals(action)) {
			ScreenManager.getInstance().setUnlocked(true);
		}

		if ("com.evrarel.touchmaster.action.BOOT".equals(action)) {
		}

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
		}

		if (Intent.ACTION_SCREEN_ON.equals(action)) {
		}

		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			ScreenManager.getInstance().reenableKeyguard();
			MainDialogLayer.getInstance().hide();
		}
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
			handleReason(intent);

		}
	}
}
