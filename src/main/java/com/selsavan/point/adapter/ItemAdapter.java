/*
 * Binds one data object to a notification-style row layout. createHolder looks up each known child
 * view once and fills an ItemHolder, which subclasses cache as the view's tag. The two abstract
 * getView forms then bind data, either for expandable-list children or for plain list positions.
 * The data and the inflater are fixed at construction.
 */
package com.selsavan.point.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsavan.point.shortcut.ViewUtils;
import com.think.touchmaster.white.R;

/**
 * 统一HOLDER的item适配器.
 * 
 * <E> 数据
 */
public abstract class ItemAdapter<E> {
	protected E data;
	protected LayoutInflater inflater;
	
	public ItemAdapter(E data, LayoutInflater inflater) {
		this.data = data;
		this.inflater = inflater;
	}
	
	/**
	 * The type parameter here shadows the class's data type E and is inferred from the variable
	 * the result is assigned to.
	 */
	protected <E extends View> E findView(View v, int id) {
		return ViewUtils.findView(v, id);
	}
	
	/**
	 * 创建holder，不涉及数据
	 * 
	 * @param v 布局
	 * @return holder
	 */
	protected ItemHolder createHolder(View v) {
		// A null layout yields a null holder; NotificationAdapter checks for that before binding.
		ItemHolder holder = null;
		if (v != null) {
			holder = new ItemHolder();
			holder.root = findView(v, R.id.layout_not_root);
			holder.titleBar = findView(v, R.id.layout_not_title_bar);
			holder.titleIcon = findView(v, R.id.iv_title_bar_not_icon);
			holder.titleText = findView(v, R.id.tv_title_bar_not_title);
			holder.titleNum = findView(v, R.id.tv_title_bar_not_num);
			holder.remindIcon = findView(v, R.id.iv_remind);
			holder.titleDivider = findView(v, R.id.line_title_divider);
			holder.customContent = findView(v, R.id.layout_not_custom_content);
			holder.noteContent = findView(v, R.id.layout_note_content_self);
			holder.contentTitle = findView(v, R.id.tv_content_not_title);
			holder.contentText = findView(v, R.id.tv_content_not_text);
			holder.systemContent = findView(v, R.id.layout_not_system_content);
			holder.loadMore = findView(v, R.id.tv_load_more);
			holder.contentDivider = findView(v, R.id.line_content_divider);
		}
		return holder;
	}
	
	/**
	 * 获取view，绑定数据
	 * 
	 * @return view
	 */
	public abstract View getView(int groupPosition, int childPosition, 
			View convertView, ViewGroup parent);
    
	/**
	 * 获取view，绑定数据
	 * 
	 * @return view
	 */
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
	public E getData() {
		return data;
	}
	
	/**
	 * ViewHolder.
	 */
	protected static class ItemHolder {
		/**
		 * Each field holds the child found under the matching id in createHolder. The class is
		 * static, so a holder keeps no reference to the adapter that made it.
		 */
		public View root;
		public LinearLayout titleBar;
		public ImageView titleIcon;
		public TextView titleText;
		public TextView titleNum;
		public ImageView remindIcon;
		public View titleDivider;
		public FrameLayout customContent;
		public RelativeLayout noteContent;
		public TextView contentTitle;
		public TextView contentText;
		public LinearLayout systemContent;
		public TextView loadMore;
		public View contentDivider;
	}
}
