/*
 * Lists the launchable apps sorted by label, for picking apps in the grid. Every app goes into
 * items, and only those whose package is absent from excludedApps go into visibleItems. Icons load
 * through BitmapCache keyed by package name. pinApp puts a hidden app back among the visible ones
 * at a place chosen by its pinyin initial, and marks it for the entry animation.
 */
package com.selsavan.point.layer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.selsavan.point.listener.LayerListener;
import com.selsavan.point.model.AppInfo;
import com.selsavan.point.model.AppItemData;
import com.selsavan.point.model.ItemData;
import com.selsavan.point.shortcut.AppUtils;
import com.selsavan.point.shortcut.PinyinUtils;
import com.selsavan.point.cache.BitmapCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 全部应用
 * 
 */
public class FilteredAppLayer extends AppGridLayer<AppItemData> {
	private List<AppInfo> excludedApps;

	public FilteredAppLayer(LayerListener listener, List<AppInfo> excludedApps) {
		super(listener);
		this.excludedApps = excludedApps;
	}

	/**
	 * Both lists are cleared before refilling, and each app gets a single AppItemData shared by
	 * both lists, so pinApp finds the same object the grid shows. A null excludedApps means
	 * nothing is hidden.
	 */
	private void loadApps() {
		visibleItems.clear();
		items.clear();
		List<AppInfo> apps = AppUtils.getLauncherApps(appContext);
		if (apps != null) {
			AppUtils.sortByLabel(apps);
			for (AppInfo app : apps) {
				AppItemData item = new AppItemData(app);
				boolean excluded = false;
				if (excludedApps != null) {
					for (AppInfo ex : excludedApps) {
						if (TextUtils.equals(ex.getPackageName(), app.getPackageName())) {
							excluded = true;
							break;
						}
					}
				}
				if (!excluded) {
					visibleItems.add(item);
				}
				items.add(item);
			}
		}
	}

	@Override
	protected void loadIcon(final ImageView view, ItemData data) {
		final AppItemData appItem = (AppItemData) data;
		// Keyed by package. An icon that is not a BitmapDrawable gives null.
		BitmapCache.BitmapSource bitmapSource = new BitmapCache.BitmapSource() {
			@Override
			public Bitmap getBitmap() {
				Drawable drawable = appItem.getIcon();
				if (drawable instanceof BitmapDrawable) {
					return ((BitmapDrawable) drawable).getBitmap();
				}
				return null;
			}

			@Override
			public String getKey() {
				return appItem.appInfo.getPackageName();
			}
		};

		BitmapCache.LoadCallback callback = new BitmapCache.LoadCallback() {
			@Override
			public void onLoaded(Bitmap bitmap, String extra) {
				view.setImageBitmap(bitmap);
			}
		};
		BitmapCache.getInstance().display(bitmapSource, callback);
	}

	/**
	 * The search runs over items, which also holds hidden apps, and takes the first entry with an
	 * equal title.
	 */
	public void pinApp(String title) {
		AppItemData latest = null;
		for (ItemData c : items) {
			AppItemData item = (AppItemData) c;
			if (TextUtils.equals(c.title, title)) {
				latest = item;
				break;
			}
		}
		if (latest != null) {
			// insert before the first visible app whose pinyin initial sorts after this one
			int insertIndex = 0;
			for (AppItemData sorted : (ArrayList<AppItemData>) (ArrayList) visibleItems) {
				String sortedPinyin = PinyinUtils.toPinyin(sorted.appInfo.label);
				String latestPinyin = PinyinUtils.toPinyin(latest.appInfo.label);
				// Only first letters are compared, case-insensitively. With visible initials A, C,
				// D and a pinned app starting with B, C compares greater at index 1, so the app
				// goes in at 1. An equal initial compares 0, so the app goes after apps with the
				// same letter.
				int compare = sortedPinyin.substring(0, 1).compareToIgnoreCase(latestPinyin.substring(0, 1));
				if (compare > 0) {
					latest.checked = true;
					latest.sortTime = System.currentTimeMillis();
					insertItem(latest, insertIndex);
					break;
				}
				insertIndex++;
			}
			// This is true only when the loop found no later initial: an insert inside the loop
			// makes the list longer than insertIndex. In that case the app is appended.
			if (insertIndex == visibleItems.size()) {
				latest.checked = true;
				latest.sortTime = System.currentTimeMillis();
				insertItem(latest, insertIndex);
			}
		}
	}

	@Override
	protected void loadItems() {
		loadApps();
	}

	@Override
	public void onShown() {
		loadApps();
	}
}
