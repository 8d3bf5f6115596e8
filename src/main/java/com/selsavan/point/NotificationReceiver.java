/*
 * Handles the buttons on the app's own notifications: share, draw on or delete an image file, and
 * stop or restore a voice recording, or close or play/pause playback. Every broadcast first
 * cancels the notification whose id comes in "noti_id" (0 when absent), then runs the branch
 * matching its action. Only the image actions use the "filePath" extra.
 */
package com.selsavan.point;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selsavan.point.layer.RecordingLayer;
import com.selsavan.point.manager.VoiceManager;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.Shortcuts;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.cache.MediaStorage;
import com.paint.PaintMainActivity;
import com.think.touchmaster.white.R;

import java.io.File;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        AppLogger.logInfo("--------------" + action);
		String filePath = intent.getStringExtra("filePath");
        int notiId = intent.getIntExtra("noti_id", 0);

        NotificationManager manager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The cancel happens for every action, including START_PAUSE, whose branch then shows the
        // playing notification again through showPlayingNotification.
        manager.cancel(notiId);
		if("com.evrarel.touchmaster.notification.SHARE".equals(action)) {
			Shortcuts.collapseStatusBar();
			// filePath must be non-null here, because new File(null) throws.
			Uri imageUri = Uri.fromFile(new File(filePath));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent = Intent.createChooser(shareIntent, "请选择");
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
			// non-activity context.
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(shareIntent);
		}
		if("com.evrarel.touchmaster.notification.PAINT".equals(action)) {
			Shortcuts.collapseStatusBar();
			Intent paintIntent = new Intent(context, PaintMainActivity.class);
			paintIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			paintIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			paintIntent.putExtra("extra_background", filePath);
			context.startActivity(paintIntent);
		}
		if("com.evrarel.touchmaster.notification.DELETE".equals(action)) {
			Shortcuts.collapseStatusBar();
			// Both the file and its media entry are removed, and the success toast is shown after
			// these calls with no check of their outcome.
			MediaStorage.deletePic(filePath);
			MediaStorage.deleteMediaFile(filePath);
			ToastUtil.showToast(R.string.tip_delete_success);
		}
		if("com.evrarel.touchmaster.recording.STOP".equals(action)) {
		    // The recording notification is cancelled and the minimised view hidden before the
		    // recording is stopped.
		    RecordingLayer recordingLayer = RecordingLayer.getInstance();
			recordingLayer.cancelRecordingNotification();
            recordingLayer.hideMinimized();
			VoiceManager.getInstance().stopRecording();
		}
		if("com.evrarel.touchmaster.recording.BACK_MAIN".equals(action)) {
            RecordingLayer.getInstance().restore();
		}
        if("com.evrarel.touchmaster.playing.CLOSE".equals(action)) {
            VoiceManager.getInstance().stopPlayback();
            RecordingLayer.getInstance().cancelPlayingNotification();
        }
        if("com.evrarel.touchmaster.playing.START_PAUSE".equals(action)) {
            VoiceManager.getInstance().togglePlayback();
            RecordingLayer.getInstance().showPlayingNotification();
        }
	}
}
