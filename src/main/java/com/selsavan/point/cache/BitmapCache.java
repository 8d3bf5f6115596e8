/*
 * Holds decoded bitmaps in a memory LRU sized to an eighth of the heap limit, backed by picture
 * files from MediaStorage. getBitmap checks memory, then disk. displayOrLoad adds a fallback: it
 * decodes through a BitmapSource on a two-thread pool, caches the result, can write it to disk,
 * and reports back on the main thread through mainHandler. Building the singleton also schedules
 * deletion of the disk picture directory.
 */
package com.selsavan.point.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.selsavan.point.MyApplication;
import com.selsavan.point.shortcut.AppLogger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapCache {
	
	public interface BitmapSource {
		public String getKey();
		public Bitmap getBitmap();
	}
	
	private static class LoadRequest {
		public LoadCallback callback;
		public Bitmap bitmap;
		public String key;
		public LoadRequest(LoadCallback callback, Bitmap bitmap, String key) {
			this.callback = callback;
			this.bitmap = bitmap;
			this.key = key;
		}
	}
	
	private static BitmapCache instance;
	private ExecutorService executor = null;
	private LruCache<String, Bitmap> memoryCache;
	
	/**
	 * Runs on the main looper, so each LoadCallback posted from a pool thread fires on the main
	 * thread, even when the bitmap is null.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Object obj = msg.obj;
			if (obj != null && obj instanceof  LoadRequest) {
				LoadRequest request = (LoadRequest) obj;
				if (request.callback != null) {
					request.callback.onLoaded(request.bitmap, request.key);
				}
			}
		}
	};
	
	private BitmapCache() {
		MyApplication.getInstance().getApplicationContext();
		MediaStorage.clearPicCache();
        // Sizes are in bytes. A 256 MB heap limit gives 32 MB, and sizeOf charges a 1080x1920
        // ARGB_8888 bitmap 4320 row bytes times 1920, which is 8,294,400 bytes, so about four fit
        // before the least recently used one is evicted.
        final int memClass = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = (memClass) / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
        	@Override
        	protected int sizeOf(String key, Bitmap value) {
        		 return value.getRowBytes() * value.getHeight();
        	}
        };
	}
	
	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}
	
	private Bitmap getCached(String key) {
		return memoryCache.get(key);
	}
	
	/**
	 * A recycled bitmap in memory counts as a miss. A disk file of length zero is skipped. A
	 * decoded file is stored back in memory and returned; the decode may return null, and putCache
	 * drops a null.
	 */
	public Bitmap getBitmap(String key) {
		Bitmap bitmap = getCached(key);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		if (MediaStorage.picExists( key)) {
			long fileSize = MediaStorage.getPicSize(key);
			if (fileSize != 0) {
				bitmap = MediaStorage.loadPicture(key);
				putCache(key, bitmap);
				return bitmap;
			}
		}
		return null;
	}
	
	public interface LoadCallback {
		public void onLoaded(Bitmap bitmap, String key);
	}
	
	public void display(BitmapSource bitmapSource, LoadCallback callback) {
		displayOrLoad(bitmapSource, callback, false);
	}
	
	/**
	 * A hit is reported synchronously on the calling thread, and a miss is reported later on the
	 * main thread. With saving true, the hit check also reads the disk. A null source gives the
	 * empty key, which putCache never stores.
	 */
	public void displayOrLoad(final BitmapSource source, final LoadCallback callback, final boolean saving) {
		final String cacheKey; 
		if (source != null) {
			cacheKey = source.getKey();
		} else {
			cacheKey = "";
		}
		Bitmap bitmap;
		if (saving) {
			bitmap = getBitmap(cacheKey);
		} else {
			bitmap = getCached(cacheKey);
		}
		if (bitmap != null) { 
			if (callback != null) {
				callback.onLoaded(bitmap, cacheKey);
			}
		} else {
		
			getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					Bitmap bitmap;
					bitmap = resolveBitmap(source);
					if (bitmap == null) {
						AppLogger.logInfo("加载图片为null");
					} else {
						putCache(cacheKey, bitmap);
						if (saving) {
							try {
								MediaStorage.savePicture(cacheKey, bitmap);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					Message message = mainHandler.obtainMessage();
					message.obj = new LoadRequest(callback, bitmap, cacheKey);
					mainHandler.sendMessage(message);
				}
				
			});
		}
	}
	
	/**
	 * Empty keys and null or recycled bitmaps are ignored, so the cache never holds them.
	 */
	public void putCache(String key, Bitmap bitmap) {
		if (!TextUtils.isEmpty(key)) {
			if (bitmap != null && !bitmap.isRecycled()) {
				memoryCache.put(key, bitmap);
			}
		}
	}
	
	/**
	 * The pool is created on first use with two threads, so at most two source decodes run at once
	 * and later tasks queue.
	 */
	public ExecutorService getExecutor() {
		if (executor == null) {
			synchronized (ExecutorService.class) {
				if (executor == null) {
					executor = Executors.newFixedThreadPool(2);
				}
			}
		}
		return executor;
	}
	
	private Bitmap resolveBitmap(BitmapSource source) {
		if (source != null) {
			return source.getBitmap();
		}
		return null;
	}
}
