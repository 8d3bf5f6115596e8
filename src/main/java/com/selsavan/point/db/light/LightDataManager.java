/*
 * Keeps one in-memory LightData object per class, keyed by the class's fully qualified name and
 * backed by strings in the default DataSave store. get checks the cache first and, on a miss,
 * builds the object by passing the stored string to the class's String constructor, then caches
 * it. save writes to the cache and the store on a ThreadManager worker, using toString as the
 * stored form. loadAsync runs get on a worker and hands the result to the callback through the
 * application handler, so toString output and the String constructor must round-trip.
 */
package com.selsavan.point.db.light;

import com.selsavan.point.MyApplication;
import com.selsavan.point.callback.DataCallback;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ThreadManager;

import java.util.concurrent.ConcurrentHashMap;

public class LightDataManager {
	private static LightDataManager instance;
	private ConcurrentHashMap<String, LightData> dataCache = new ConcurrentHashMap<String, LightData>();

	private LightDataManager() {
	}

	/**
	 * Creates the instance lazily on the first call.
	 */
	public static LightDataManager getInstance() {
		if (instance == null) {
			instance = new LightDataManager();
		}
		return instance;
	}

	public LightData get(Class<? extends LightData> clazz) {
		if (clazz == null) {
			throw new IllegalArgumentException();
		}
		LightData data = dataCache.get(clazz.getName());
		if (data == null) {
			try {
				String str = DataSave.getDefault().getString(clazz.getName());
				// Needs a public constructor taking one String. If the constructor is missing or
				// throws, data stays null and nothing is cached, so the next call reads the store
				// again.
				data = clazz.getConstructor(String.class).newInstance(str);
				dataCache.put(clazz.getName(), data);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Null when the stored string could not be turned into the class.
		AppLogger.logInfo(String.valueOf(data));
		return data;
	}

	public void save(final LightData data) {
		ThreadManager.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				if (data != null) {
					AppLogger.logInfo(data.toString());
					// The cache is updated on the worker, not on the caller's thread, so a get
					// right after save can still return the previous object until this task runs.
					dataCache.put(data.getClass().getName(), data);
					DataSave.getDefault().putString(data.getClass().getName(),
							data.toString());
				}
			}
		});

	}

	public void loadAsync(final Class<? extends LightData> clazz,
			final DataCallback<LightData> callback) {
		ThreadManager.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				final LightData data = get(clazz);
				MyApplication.getInstance().handler.post(new Runnable() {

					@Override
					public void run() {
						// A null callback is tolerated, but get still runs and its result is
						// dropped.
						if (callback != null) {
							callback.onLoaded(data);
						}
					}
				});
			}
		});
	}
}
