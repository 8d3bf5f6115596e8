/*
 * Shows a dialog layer with a four-column grid of entries that a subclass supplies through
 * loadItems and loadIcon. Construction builds the grid and queues loadItems on ThreadManager after
 * 100 ms, then redraws once loading completes. Subclasses fill items with every entry and
 * visibleItems with the shown subset; insertItem and removeItem change visibleItems and notify the
 * adapter so the grid animates. A tap asks the listener to toggle the entry, and when it agrees
 * the cell shrinks out and is removed. show and hide swap drag, screen-off and MainDialogLayer
 * state in matching pairs.
 */
package com.selsavan.point.layer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.listener.LayerListener;
import com.selsavan.point.manager.screen.ScreenManager;
import com.selsavan.point.model.ItemData;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.selsavan.point.widget.WrapGridLayoutManager;
import com.think.touchmaster.white.R;

import java.util.ArrayList;

public abstract class AppGridLayer<TItemData extends ItemData> extends DialogLayer {
	private LayerListener listener;
	private RecyclerView recyclerView;
	private View loadingView;
	protected Context appContext;
	/**
	 * The adapter reads only visibleItems, so every change to it needs a matching notify call on
	 * the adapter, as insertItem and removeItem make; items is not shown directly.
	 */
	protected ArrayList<ItemData> items;
	protected ArrayList<ItemData> visibleItems;
	private ScreenOffReceiver screenReceiver;
	private AppAdapter adapter;

	public AppGridLayer(LayerListener listener) {
		this.listener = listener;
		// This runs from the superclass constructor, before subclass fields such as the exclusion
		// lists are assigned. loadItems is only reached later through the delayed task.
		setupGrid();
	}

	/**
	 * Repeated calls with the same value do nothing: at most one receiver is registered, and it is
	 * unregistered only if one exists.
	 */
	private void setScreenReceiverEnabled(boolean enabled) {
		if (enabled) {
			if (screenReceiver == null) {
				screenReceiver = new ScreenOffReceiver();
				screenReceiver.register();
			}
		} else {
			if (screenReceiver != null) {
				screenReceiver.unregister();
				screenReceiver = null;
			}
		}
	}

	private void setupGrid() {
		// Order matters here. appContext is needed to inflate, and createGridView creates the adapter
		// and loadingView that startLoading uses. setBackground runs before the adapter exists,
		// hence its null check.
		appContext = MyApplication.getInstance();
		items = new ArrayList<ItemData>();
		visibleItems = new ArrayList<ItemData>();
		setDuration(0);
		setBackground();
		createGridView();
		startLoading();
	}

	/**
	 * The layout is inflated with no parent and handed to addContent. The adapter is created here,
	 * so the notify calls in setBackground, insertItem and removeItem only work after this runs.
	 */
	private void createGridView() {
		View view = LayoutInflater.from(appContext).inflate(R.layout.dialog_select_app, null);
		addContent(view);
		recyclerView = (RecyclerView) view.findViewById(R.id.rv_select_app);
		recyclerView.setLayoutManager(new WrapGridLayoutManager(appContext, 4));
		RecyclerView.ItemDecoration itemDecoration = new GridSpacingDecoration(ScreenUtil.dp2px(6));
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new AppAdapter();
		recyclerView.setAdapter(adapter);

		loadingView = ViewUtils.findView(view, R.id.empty_loading_progress);
	}

	private void startLoading() {
		loadingView.setVisibility(View.VISIBLE);
		// loadItems fills the lists, and onComplete refreshes the whole adapter and hides the
		// progress view.
		ThreadManager.getInstance().executeDelayed(new Runnable() {
			@Override
			public void run() {
				loadItems();
			}
		}, 100, new ThreadManager.Callback() {
			@Override
			public void onComplete() {
				adapter.notifyDataSetChanged();
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * bindHolder reapplies the themed label colour, so redrawing every bound cell makes the grid
	 * pick up a new background theme.
	 */
	@Override
	public void setBackground() {
		super.setBackground();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected abstract void loadIcon(final ImageView view, ItemData itemAt);

	protected abstract void loadItems();

	/**
	 * Math.min only caps the upper end: with 5 visible entries and index 9, the entry goes to
	 * position 5, the end. A negative index is not clamped.
	 */
	protected void insertItem(ItemData item, int index) {
		int lastIndex = Math.min(visibleItems.size(), index);
		visibleItems.add(lastIndex, item);
		adapter.notifyItemInserted(lastIndex);
	}

	@Override
	public WindowManager.LayoutParams getLayoutParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.format = android.graphics.PixelFormat.RGBA_8888;
		params.gravity = Gravity.LEFT | Gravity.TOP;

		params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		Point point = ScreenUtil.getDisplaySize();
		setDimmed(false);
		recyclerView.setPadding(0, ScreenUtil.dp2px(20), 0, 0);
		if (ScreenUtil.isLandscape()) {
			// In landscape the window copies the main dialog's type when that is TYPE_TOAST and
			// sits to the right of its content, undimmed. With a 1920x1080 display and a content
			// rect 600 wide, it gets x 600, width 1320 and height 1080.
			if (MainDialogLayer.getInstance().getLayoutParams().type == WindowManager.LayoutParams.TYPE_TOAST) {
				params.type = WindowManager.LayoutParams.TYPE_TOAST;
			} else {
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			}
			Point displaySize = ScreenUtil.getDisplaySize();
			Rect contentRect = ScreenUtil.getContentRect();
			params.width = (displaySize.x - contentRect.width());
			params.height = displaySize.y;
			params.x = contentRect.width();
			params.y = 0;

		} else {
			// In portrait under input restriction, the display size is kept, the type is
			// TYPE_SYSTEM_ERROR and no navigation-bar padding is added. Otherwise the real screen
			// size is used.
			if (ScreenManager.getInstance().isInputRestricted()) {
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			} else {
				if (MainDialogLayer.getInstance().getLayoutParams().type == WindowManager.LayoutParams.TYPE_TOAST) {
					params.type = WindowManager.LayoutParams.TYPE_TOAST;
				} else {
					params.type = WindowManager.LayoutParams.TYPE_PHONE;
				}
				point = ScreenUtil.getRealSize();
				if (ScreenUtil.hasNoMenuKey(appContext)) {
					recyclerView.setPadding(0, ScreenUtil.dp2px(20), 0, ScreenUtil.getNavigationBarHeight());
				}
			}
			setDimmed(true);
			params.x = 0;
			// The grid starts below the main dialog's content and runs to the bottom. With a real
			// height of 2340 and a content height of 500, the height is 1840, plus 10 dp when
			// input is not restricted.
			params.y = MainDialogLayer.getInstance().getContentHeight();
			params.width = point.x;
			params.height = point.y - params.y;
			if (!ScreenManager.getInstance().isInputRestricted()) {
				params.height += ScreenUtil.dp2px(10);
			}
		}
		return layoutParams = params;
	}

	protected void removeItem(int index) {
		// Indexes out of range are ignored, which is what happens in onClick when no visible title
		// matches.
		if (index >= 0 && index < visibleItems.size()) {
			visibleItems.remove(index);
			adapter.notifyItemRemoved(index);
		}
	}

	@Override
	public void show() {
		super.show();
		// The picker closes when the screen goes off; hide unregisters the receiver.
		setScreenReceiverEnabled(true);
		onShown();
		// The layout manager is rebuilt on each show. Both branches use four columns and differ
		// only in the 4 dp margin: left in landscape, top in portrait.
		if (ScreenUtil.isLandscape()) {
			recyclerView.setLayoutManager(new WrapGridLayoutManager(appContext, 4));
			setMargins(ScreenUtil.dp2px(4), 0, 0, 0);
		} else {
			recyclerView.setLayoutManager(new WrapGridLayoutManager(appContext, 4));
			setMargins(0, ScreenUtil.dp2px(4), 0, 0);
		}
		if (listener != null) {
			listener.setDragEnabled(true);
		}
		// The main dialog is refreshed and its layer disabled while the grid is open; hide undoes
		// both in the same order.
		MainDialogLayer.getInstance().refreshView(true);
		MainDialogLayer.getInstance().setLayerEnabled(false);
	}

	public void onShown() {
	}

	@Override
	public void hide() {
		super.hide();
		setScreenReceiverEnabled(false);
		if (listener != null) {
			listener.setDragEnabled(false);
		}
		MainDialogLayer.getInstance().refreshView(false);
		MainDialogLayer.getInstance().setLayerEnabled(true);
	}

	/**
	 * clickLocked drops taps while an exit animation is running, and its end listener clears it.
	 * Positions passed on from a tap come from a title match in visibleItems, not from the adapter
	 * position.
	 */
	private class AppAdapter extends RecyclerView.Adapter implements View.OnClickListener {
		private boolean clickLocked;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createHolder(viewGroup, viewType);
		}

		private void resetView(View view) {
			view.setAlpha(1);
			view.setScaleX(1);
			view.setScaleY(1);
		}

		private void animateIn(ItemData item) {
			// Only entries bound within 500 ms of their sortTime animate in. An entry pinned at
			// time t and bound at t+120 ms grows from 0 to 1 over 200 ms; one bound at t+800 ms
			// appears at once.
			if (item != null && item.view != null && System.currentTimeMillis() - item.sortTime <= 500) {
				final View view = item.view;
				// The alpha and scale changes come from the update listener below, which applies
				// each animated value to the view.
				ObjectAnimator scaleAnimation = ObjectAnimator.ofFloat(view, "show", 0f, 1f).setDuration(200);
				scaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (Float) animation.getAnimatedValue();
						view.setAlpha(value);
						view.setScaleX(value);
						view.setScaleY(value);
					}
				});
				scaleAnimation.start();
			}
		}

		private void handleClick(ItemData item, int index) {
			if (listener != null && listener.toggleItem(item)) {
				animateOut(item, index);
			}
		}

		/**
		 * The cell fades and shrinks to zero over 200 ms. Only at the end is the entry removed
		 * from visibleItems at the position found by onClick.
		 */
		private void animateOut(ItemData item, final int index) {
			clickLocked = true;
			if (item != null && item.view != null) {
				final View view = item.view;
				ObjectAnimator scaleAnimation = ObjectAnimator.ofFloat(view, "dismiss", 1f, 0f).setDuration(200);
				scaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (Float) animation.getAnimatedValue();
						view.setAlpha(value);
						view.setScaleX(value);
						view.setScaleY(value);
					}
				});

				scaleAnimation.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						removeItem(index);
						// The view is left at zero alpha and scale when removed, so it is restored
						// after 100 ms for when the holder is reused.
						MyApplication.getInstance().handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								resetView(view);
							}
						}, 100);
						clickLocked = false;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
				scaleAnimation.start();
			}
		}

		public AppViewHolder createHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(appContext).inflate(R.layout.rv_item_select_app, null);
			view.setOnClickListener(this);
			PressFeedback.applyDefaults(view);
			return new AppViewHolder(view);
		}

		/**
		 * The holder's view is stored on the entry so later animations target the cell that now
		 * shows it. Alpha and scale are reset because a reused view may still be shrunk from an
		 * exit animation.
		 */
		public void bindHolder(final AppViewHolder holder, int position) {
			ItemData item = visibleItems.get(position);
			item.view = holder.itemView;
			resetView(holder.itemView);
			holder.itemView.setTag(67108864, item);
			holder.label.setText(item.getLabel());
			ThemeUtil.setTextColorSkin(holder.label, R.color.color_tv_grid_item_name);
			// The old drawable is cleared first so a reused cell does not show the previous
			// entry's icon while loadIcon is working.
			holder.icon.setImageDrawable(null);
			loadIcon(holder.icon, item);
			// checked is a one-time flag set when an entry is pinned. It is cleared here so later
			// rebinds of the same entry do not animate again.
			if (item.checked) {
				item.checked = false;
				animateIn(item);
			}
		}

		@Override
		public int getItemCount() {
			return visibleItems.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindHolder((AppViewHolder) viewHolder, position);
		}

		@Override
		public void onClick(View view) {
			if (clickLocked) {
				return;
			}

			// The tag uses the same key that bindHolder sets. The position is that of the first
			// visible entry with an equal title; if none matches, savedPosition ends equal to the
			// list size.
			Object tag = view.getTag(67108864);
			if (tag != null && tag instanceof ItemData) {
				ItemData item = (ItemData) tag;
				int savedPosition = 0;
				for (ItemData c : visibleItems) {
					if (TextUtils.equals(c.title, item.title)) {
						break;
					}
					savedPosition++;
				}
				handleClick(item, savedPosition);
			}
		}

	}

	private class AppViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView label;
		View content;

		public AppViewHolder(View view) {
			super(view);
			label = (TextView) view.findViewById(R.id.tv_quick_app);
			icon = (ImageView) view.findViewById(R.id.iv_quick_app);
			content = view.findViewById(R.id.layout_quick_app_content);
			ThemeUtil.setTextColorSkin(label, R.color.color_tv_grid_item_name);
		}
	}

	/**
	 * Each cell gets the spacing on all four sides, so neighbouring cells sit twice the spacing
	 * apart (12 dp) and the outer cells sit 6 dp from the edges.
	 */
	private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
		private int spacing;

		public GridSpacingDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			outRect.set(spacing, spacing, spacing, spacing);
		}
	}

	/**
	 * Registered on the application context while the grid is shown. The hide it triggers is
	 * posted to the main handler, since the broadcast arrives outside the layer's own calls.
	 */
	private class ScreenOffReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			MyApplication.getInstance().registerReceiver(this, filter);
		}

		public void unregister() {
			MyApplication.getInstance().unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AppLogger.logInfo("收到广播:" + action);
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				MyApplication.getInstance().handler.post(new Runnable() {
					@Override
					public void run() {
						hide();
					}
				});

			}
		}
	}
}
