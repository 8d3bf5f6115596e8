/*
 * Static helpers for the app's media files: path builders, plus saving, loading and deleting
 * pictures, screenshots and recordings. Paths sit under an app directory on external storage, or
 * under the app cache when storage is not mounted. BitmapCache uses loadPicture, picExists,
 * getPicSize, savePicture and clearPicCache as its disk layer, each working on a file name inside
 * getPicDir. The gallery helpers use MediaStore through the application's content resolver, then
 * send a media scanner broadcast.
 */
package com.selsavan.point.cache;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selsavan.point.MyApplication;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ThreadManager;
import com.think.touchmaster.white.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaStorage {
	
	/**
	 * Both roots are read once when the class loads, so cacheRoot needs the application instance
	 * to exist by then.
	 */
	public static String externalRoot = Environment.getExternalStorageDirectory().getPath();
	public static String cacheRoot =  MyApplication.getInstance().getCacheDir().getPath();

	/**
	 * Returns the length in milliseconds from MediaPlayer, or 0 when creating or reading fails. A
	 * null player from create throws inside the try and also yields 0.
	 */
	public static int getVideoDuration(Context context,File videoFile) {
		int duration = 0; 
		MediaPlayer player = null;
		
		try {
			player = MediaPlayer.create(context, Uri.parse(videoFile.toString()));
			duration = player.getDuration();
			player.release();
		} catch (Exception e) {
			e.printStackTrace();
			duration = 0;
		}

		return duration;
	}

	public static Bitmap loadPicture(String name) {
		return BitmapFactory.decodeFile(getPicDir() + File.separator + name);
	}

	/**
	 * Writes a JPEG at quality 100 into Pictures/Screenshots on external storage, creating the
	 * directory if needed. Returns the file, or null when opening or writing fails.
	 */
	public static File saveScreenshot(Bitmap bitmap, String fileName) {
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Pictures/Screenshots";
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(file, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The choice is made on every call, so every derived path follows the current storage state.
	 */
	public static String getAppDir() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return externalRoot + "/TouchMaster";
		} else {
			return cacheRoot + "/TouchMaster";
		}
	}

	public static String formatModifiedTime(File file) {
		long modiTime = file.lastModified();// 返回文件最后修改时间
		Date d = new Date(modiTime);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(d);
	}

	/**
	 * An empty name or a null bitmap writes nothing and returns the empty string. Otherwise the
	 * directory is created if missing, the PNG is written and its absolute path is returned. Write
	 * errors propagate as IOException.
	 */
	public static String savePicture(String picName, Bitmap picBmp)
			throws IOException {
		String picPath = "";
		if (!TextUtils.isEmpty(picName) && picBmp != null) {
			// A name without the suffix gets it appended, so "a" is written as "a.png".
			if (!picName.endsWith(".png")) {
				picName += ".png";
			}
			String dir = getPicDir();
			File savePicDir = new File(dir);
			if (!savePicDir.exists()) {
				savePicDir.mkdirs();
			}
			File picFile = new File(dir + File.separator + picName);
			picFile.createNewFile();
			AppLogger.logInfo("save pic path : " + picFile.getAbsolutePath());
			FileOutputStream fout = new FileOutputStream(picFile);
			picBmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.flush();
			fout.close();

			picPath = picFile.getAbsolutePath();
		}
		return picPath;
	}

	public static String getLogDir() {
		return getAppDir() + "/log";
	}

	public static void insertToGallery(File file) {
		if (file == null)
			return;

		try {
			MediaStore.Images.Media.insertImage(MyApplication.getInstance()
					.getContentResolver(), file.getAbsolutePath(), file
					.getName(), null);
			MyApplication.getInstance()
					.sendBroadcast(
							new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.fromFile(file)));
			AppLogger.logInfo("insert success " + file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The path is getPicDir, a separator and the name exactly as passed.
	 */
	public static boolean picExists(String picName) {
		File picFile = new File(getPicDir() + File.separator + picName);
		return picFile.exists();
	}

	/**
	 * File.length gives 0 for a missing file as well as an empty one.
	 */
	public static long getPicSize(String picName) {
		File file = new File(getPicDir() + File.separator + picName);
		return file.length();
	}

	public static String getPicDir() {
		return getAppDir() + "/pics";
	}

	public static String getAudioDir() {
		return getAppDir() + "/audio";
	}

	public static void deletePic(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			file.delete();
		}
	}

	/**
	 * This path is always under the external root, even when storage is not mounted.
	 */
	public static String getPaintDir() {
		return externalRoot + "/TouchMaster/paint";
	}

	/**
	 * If MediaStore has a row whose DATA column equals the path, that row is deleted through its
	 * content URI. Otherwise the file itself is deleted. In both cases a scan broadcast for the
	 * path follows.
	 */
	public static void deleteMediaFile(String path) {
		Cursor cursor = MediaStore.Images.Media.query(
				MyApplication.getInstance().getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?", new String[] { path },
				null);
		if (cursor.moveToFirst()) {
			long id = cursor
					.getLong(cursor
							.getColumnIndex(MediaStore.Images.Media._ID));
			Uri deleteUri = ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			int count = MyApplication
					.getInstance()
					.getContentResolver()
					.delete(deleteUri, null, null);
			if (count == 1) {
			}
		} else {
			File file = new File(path);
			file.delete();
		}
		cursor.close();
		MyApplication
				.getInstance()
				.sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(new File(path))));
	}

	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns true only when this call created the directory; an existing directory gives false.
	 */
	public static boolean makeDir(String savePath) {
		boolean result = false;
		File f = new File(savePath);
		if (!f.exists()) {
			result = f.mkdirs();
		}
		return result;

	}

	/**
	 * Runs on ThreadManager, so deletion finishes after this returns. Only direct children are
	 * deleted, then the directory itself.
	 */
	public static void clearPicCache() {
		AppLogger.logInfo("清除图片缓存");
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				File f = new File(getPicDir());
				if (f.exists()) {
					if (f.isDirectory()) {
						String[] files = f.list();
						for (int i = 0; i < files.length; i++) {
							new File(f, files[i]).delete();
						}
					}
					f.delete();
				}
			}
		});
	}

	/**
	 * The name is a string resource, an underscore, the current time as yyyyMMddHHmmss and ".amr",
	 * inside getAudioDir. The file is created empty if absent; an IOException is printed and the
	 * File is still returned.
	 */
	public static File createRecordFile() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String recordFileName = MyApplication.getInstance().getString(
				R.string.func_recording)
				+ "_" + dateFormat.format(date) + ".amr";
		String dir = getAudioDir() + "/" + recordFileName;
		File file = new File(dir);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;

	}

}
