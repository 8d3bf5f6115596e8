/*
 * Lists the quick functions from QuickFuncManager in a grid, hiding those whose title appears in
 * excludedShortcuts. items keeps every function, and pinShortcut appends a hidden one to the end
 * of the visible list without an entry animation.
 */
package com.selsavan.point.layer;

import android.text.TextUtils;
import android.widget.ImageView;

import com.selsavan.point.listener.LayerListener;
import com.selsavan.point.manager.QuickFuncManager;
import com.selsavan.point.model.FuncItemData;
import com.selsavan.point.model.ItemData;

import java.util.List;

/**
 * 快捷方式列表
 * 
 */
public class ShortcutLayer extends AppGridLayer<FuncItemData> {
	private List<FuncItemData> excludedShortcuts;

	public ShortcutLayer(LayerListener listener, List<FuncItemData> excludedShortcuts) {
		super(listener);
		this.excludedShortcuts = excludedShortcuts;
	}

	private void loadShortcuts() {
		visibleItems.clear();
		items.clear();
		List<FuncItemData> list = QuickFuncManager.getInstance().getAllFuncs();
		if (list != null) {
			for (FuncItemData func : list) {
				boolean excluded = false;
				// excludedShortcuts is iterated with no null check, so it has to be non-null when
				// loading runs.
				for (FuncItemData ex : excludedShortcuts) {
					if (TextUtils.equals(ex.title, func.title)) {
						excluded = true;
						break;
					}
				}
				if (!excluded) {
					visibleItems.add(func);
				}
			}
			items.addAll(list);
		}
	}

	@Override
	protected void loadIcon(final ImageView view, ItemData data) {
		view.setImageDrawable(data.getIcon());
	}

	public void pinShortcut(String title) {
		FuncItemData latest = null;
		for (ItemData c : items) {
			FuncItemData item = (FuncItemData) c;
			if (TextUtils.equals(c.title, title)) {
				latest = item;
				break;
			}
		}
		if (latest != null) {
			// The insert index is the current size, so the shortcut always goes to the end.
			// checked is not set, so bindHolder does not animate it in.
			int insertIndex = visibleItems.size();
			insertItem(latest, insertIndex);
		}
	}

	@Override
	protected void loadItems() {
		loadShortcuts();
	}
}
