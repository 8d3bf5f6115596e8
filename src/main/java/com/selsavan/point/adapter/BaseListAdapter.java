/*
 * Base for simple list adapters. It holds the context, the backing list and an inflater built from
 * that context. Subclasses build each row through createView, and every row returned then gets the
 * per-view click callbacks from clickListeners wired onto it.
 */
package com.selsavan.point.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <E> 数据.
 */
public abstract class BaseListAdapter<E> extends BaseAdapter {
	public Context context;
	public List<E> items;
	public LayoutInflater inflater;
	/**
	 * Maps a child view id to its callback; while it is null, rows get no click listeners.
	 */
	public Map<Integer, ViewClickListener> clickListeners;
	
	public BaseListAdapter(Context context, List<E> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 创建View.
	 */
	public abstract View createView(int position, View convert, ViewGroup parent);
	
	public List<E> getItems() {
		return items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		// A null list or an out-of-range position gives null instead of throwing, so such a row is
		// bound with null data.
		return items != null && items.size() > position && position >= 0 ? 
				items.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convert, ViewGroup parent) {
		// The recycled view goes straight to createView, so subclasses handle view reuse.
		// Listeners are rebound on every call because position and item change when a view is
		// reused.
		final View root = createView(position, convert, parent);
		bindClickListeners(root, position, getItem(position));
		return root;
	}
	
	private void bindClickListeners(final View root, final Integer position, final Object item) {
		if (clickListeners != null) {
			Set<Integer> viewIds = clickListeners.keySet();
			for (Integer viewId : viewIds) {
				View innerView = root.findViewById(viewId);
				final ViewClickListener listener = clickListeners.get(viewId);
				if (innerView != null && listener != null) {
					// Each bind installs a new listener that captures this row's root, position
					// and item, replacing what a recycled view carried. Ids not found in the row
					// are skipped.
					innerView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onClick(root, v, position, item);
						}
					});
				}
			}
		}
	}
	
	public interface ViewClickListener {
		void onClick(View root, View view, Integer position, Object data);
	}
}
