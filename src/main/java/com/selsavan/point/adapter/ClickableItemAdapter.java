/*
 * Narrows ItemAdapter to NotificationWrapper data and collects the listeners a concrete adapter
 * attaches to its views: a click and a long-click listener for child views, and an item callback
 * keyed by group position. Subclasses also act as click handlers themselves and style their holder
 * in bindHolder.
 */
package com.selsavan.point.adapter;

import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;

import com.selsavan.point.model.NotificationWrapper;

/**
 * 适用于可点击的.
 */
public abstract class ClickableItemAdapter extends ItemAdapter<NotificationWrapper> 
		implements OnClickListener, OnLongClickListener {
	protected ItemClickListener itemClickListener;
	protected OnClickListener viewClickListener;
	protected OnLongClickListener viewLongClickListener;
	
	public ClickableItemAdapter(NotificationWrapper nw, LayoutInflater inflater) {
		super(nw, inflater);
	}
	
	/**
	 * 设置子View点击监听器.
	 * 
	 * @param viewClickListener 监听器
	 */
	public void setViewClickListener(OnClickListener viewClickListener) {
		// NotificationAdapter reads this only when it inflates a new row, so set it before any
		// rows are built.
		this.viewClickListener = viewClickListener;
	}
	
	/**
	 * 设置View长按监听器.
	 * 
	 * @param viewLongClickListener 监听器
	 */
	public void setViewLongClickListener(OnLongClickListener viewLongClickListener) {
		this.viewLongClickListener = viewLongClickListener;
	}
	
	/**
	 * 绑定HOLDER.
	 * 
	 * @param holder ViewHolder
	 */
	protected abstract void bindHolder(ItemHolder holder);
	
	public interface ItemClickListener {
		void onItemClick(int groupPosition);
	}
	
	public void setItemClickListener(ItemClickListener l) {
		itemClickListener = l;
	}
}
