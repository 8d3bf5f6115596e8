/*
 * Posts a notification for each screenshot file that finishes being written into either of two
 * screenshot folders on external storage. startWatching creates one FileObserver per folder,
 * listening only for CLOSE_WRITE. Each event joins the folder path with the reported file name and
 * passes the result to showScreenshotNotification. That method builds a notification with a scaled
 * thumbnail and share, paint and delete buttons, each a broadcast carrying the file path; tapping
 * the notification opens the paint activity on the image. The singleton keeps both observers so
 * stopWatching can end them.
 */
package com.selsavan.point.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.selsavan.point.MyApplication;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.BitmapDecoder;
import com.paint.PaintMainActivity;
import com.think.touchmaster.white.R;

public class ScreenshotNotifier {
	public static ScreenshotNotifier instance;
	private ScreenshotObserver dcimObserver;
	private ScreenshotObserver pictureObserver;

	private ScreenshotNotifier() {
	}

	public static ScreenshotNotifier getInstance() {
		if (instance == null) {
			synchronized (ScreenshotNotifier.class) {
				instance = new ScreenshotNotifier();
			}
		}
		return instance;
	}

	/**
	 * Every call posts under id 65535, so a newer screenshot replaces the previous notification
	 * instead of stacking. The same number travels as the noti_id extra in each button broadcast.
	 */
	public void showScreenshotNotification(String filePath) {

		AppLogger.logInfo("------------"+filePath);
		Context context = MyApplication.getInstance();
		Bitmap bitmap = null;
		try {
			// If decoding throws, the exception is only printed and bitmap stays null. The
			// notification still appears, just without a thumbnail in the big view.
			bitmap = BitmapDecoder.decodeScaled(filePath, 400);
		} catch (Exception e) {
			e.printStackTrace();
		}
		NotificationManager notificationManager = (NotificationManager) MyApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(context.getString(R.string.str_success_screen_shot));
		mBuilder.setContentText(context.getString(R.string.str_screen_shot_path));
		mBuilder.setTicker(context.getString(R.string.str_success_screen_shot));
		mBuilder.setSmallIcon(R.drawable.icon_luancher);
		mBuilder.setLights(Color.RED, 1000, 1000);
		mBuilder.setAutoCancel(true);
		// Only vibration is left to the defaults, so the LED above and the sound below stay.
		mBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
        mBuilder.setSound(Uri.parse("file:///system/media/audio/ui/MessageIncoming.ogg"));


		RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(),
				R.layout.notification_screenshot_layout);
		mBuilder.setCustomBigContentView(mRemoteViews);

		if (bitmap != null) {
			mRemoteViews.setImageViewBitmap(R.id.iv_screen_shot, bitmap);
		}

		Intent intent = new Intent("com.evrarel.touchmaster.notification.SHARE");
		intent.putExtra("filePath", filePath);
		intent.putExtra("noti_id", 65535);
		// The three button intents share request code 0 but differ in action, so each gets its own
		// PendingIntent. FLAG_UPDATE_CURRENT makes an existing one take the newest filePath extra
		// instead of keeping the old one.
		PendingIntent shareIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.ll_notification_share,
				shareIntent);

		intent = new Intent("com.evrarel.touchmaster.notification.PAINT");
		intent.putExtra("filePath", filePath);
		intent.putExtra("noti_id", 65535);
		PendingIntent editIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.ll_notification_paint,
				editIntent);

		intent = new Intent("com.evrarel.touchmaster.notification.DELETE");
		intent.putExtra("filePath", filePath);
		intent.putExtra("noti_id", 65535);
		PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.ll_notification_delete,
				deleteIntent);

		
		// Tapping opens the paint screen with the screenshot as its background. NEW_TASK lets the
		// activity start from a non-activity context, and EXCLUDE_FROM_RECENTS keeps it out of the
		// recent-apps list.
		Intent i = new Intent(context,PaintMainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		i.putExtra("extra_background", filePath);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(pi); //pi是个PendingIntent对象
        notificationManager.notify(65535, mBuilder.build() );
	}

	public void startWatching() {
		final String sdRoot = Environment.getExternalStorageDirectory()
				.getPath();
		// Both paths end in a slash because the observer appends the bare file name to them.
		final String pictures = sdRoot + "/Pictures/Screenshots/";
		final String dcim = sdRoot + "/DCIM/Screenshots/";

		pictureObserver = new ScreenshotObserver(pictures,
				FileObserver.CLOSE_WRITE);
		dcimObserver = new ScreenshotObserver(dcim,
				FileObserver.CLOSE_WRITE);

		pictureObserver.startWatching();
		dcimObserver.startWatching();
	}

	public void stopWatching() {
		// The null checks let this run before startWatching has ever been called.
		if (pictureObserver != null) {
			pictureObserver.stopWatching();
		}
		if (dcimObserver != null) {
			dcimObserver.stopWatching();
		}
	}

	private class ScreenshotObserver extends FileObserver {
		String dirPath;

		public ScreenshotObserver(String path, int mask) {
			super(path, mask);
			dirPath = path;
		}

		@Override
		public void onEvent(int event, String path) {
			// CLOSE_WRITE fires once the writer closes the file, so the image is complete before
			// it is decoded.
			switch (event) {
			case FileObserver.CLOSE_WRITE:
				// FileObserver reports the name relative to the watched folder. For example, a
				// folder ending in /Screenshots/ plus a.png gives .../Screenshots/a.png.
				String filePath = dirPath + path;
				showScreenshotNotification(filePath);
				AppLogger.logInfo("---------path:" + filePath);
				break;
			default:
				break;
			}
		}
	}
}
