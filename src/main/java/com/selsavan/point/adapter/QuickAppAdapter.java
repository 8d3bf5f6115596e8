/*
 * Drives a grid of at most nine quick-app cells in a RecyclerView. When fewer than nine items
 * exist, one extra trailing cell acts as an add button. Cells are shown through QuickAppHolder,
 * with their data and holder stored as view tags so the shared click, long-click and touch
 * handlers can find them. Edit mode, entered by a long press or by tapping the add cell, shows
 * delete flags, attaches an ItemTouchHelper for drag reordering and routes taps to the
 * LayerListener's toggleItem. Removal runs a shrink animation before the item leaves the list.
 */
package com.selsavan.point.adapter;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selsavan.point.MyApplication;
import com.selsavan.point.listener.LayerListener;
import com.selsavan.point.listener.touch.ItemDragStarter;
import com.selsavan.point.listener.touch.ItemTouchAdapter;
import com.selsavan.point.listener.touch.ItemTouchCallback;
import com.selsavan.point.manager.FlashManager;
import com.selsavan.point.manager.QuickFuncManager;
import com.selsavan.point.model.FuncItemData;
import com.selsavan.point.model.ItemData;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.PressFeedback;
import com.selsavan.point.util.AppUtils;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick App适配器.
 *
 * @param <TItemData> 数据类型
 */
public class QuickAppAdapter<TItemData extends ItemData>
        extends RecyclerView.Adapter
        implements OnClickListener, OnLongClickListener, OnTouchListener,
        ItemTouchAdapter {
    private Context context;
    /**
     * When true, cells show delete flags and accept drags. It changes only through setEditMode, so
     * the touch helper and the listener stay in step with it.
     */
    private boolean editMode;
    private RecyclerView recyclerView;
    private List<TItemData> items = new ArrayList<TItemData>();
    private ItemDragStarter dragStarter;
    private ItemTouchHelper touchHelper;
    private LayerListener quickAppListener;
    /**
     * dragStarted and dragged track the current gesture in onTouch; dragged stops the lift from
     * being treated as a tap.
     */
    private boolean dragStarted;
    private boolean dragged;
    private Point downPoint = new Point();
    private Point movePoint = new Point();
    /**
     * True while a dismiss animation runs; onClick ignores taps meanwhile.
     */
    private boolean dismissing;

    public QuickAppAdapter(Context context, RecyclerView rv, List<TItemData> datas) {
        this.context = context;
        this.recyclerView = rv;
        this.items = datas;

        // touchHelper is assigned just below, which works because startDrag only runs later, from
        // onTouch.
        dragStarter = new ItemDragStarter() {
            @Override
            public void startDrag(RecyclerView.ViewHolder holder) {
                touchHelper.startDrag(holder);
            }
        };

        // Passing this adapter gives the callback access to its onItemMove and onItemDismiss.
        ItemTouchCallback touchCallback = new ItemTouchCallback(this);
        touchHelper = new ItemTouchHelper(touchCallback);
    }

    private void resizeView(View view) {
        // Sizes a cell to a third of the grid minus gutters. With a measured width of 960 and
        // getZeroPixels() of 12, lp.width = (960 - 48) / 3 = 304. Each axis is set only once the
        // RecyclerView has been measured, so before layout the cell keeps its current size.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (lp != null) {
            if (recyclerView.getMeasuredWidth() > 0) {
                lp.width = (recyclerView.getMeasuredWidth()
                        - ScreenUtil.getZeroPixels() * 4) / 3;
            }
            if (recyclerView.getMeasuredHeight() > 0) {
                lp.height = (recyclerView.getMeasuredHeight()
                        - ScreenUtil.getZeroPixels() * 4) / 3;
            }
            view.setLayoutParams(lp);
        }
    }

    /**
     * The item with funcId FUNC_FLASHLIGHT shows an icon that follows FlashManager's on/off state, refreshed
     * on every bind.
     */
    private void refreshIcon(ItemData data) {
        if (data instanceof FuncItemData && ((FuncItemData) data).funcId == QuickFuncManager.FUNC_FLASHLIGHT) {
            if (FlashManager.getInstance().isFlashOn()) {
                ThemeUtil.setImageSkin(data.iconView, R.drawable.ic_func_flashlight_open);
            } else {
                ThemeUtil.setImageSkin(data.iconView, R.drawable.ic_func_flashlight_close);
            }
        }
    }

    public QuickAppHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent. The adapter itself is the click and long-click listener for
        // every cell and tells cells apart by their tags.
        View root = LayoutInflater.from(context).inflate(R.layout.rv_item_quick_app, null);
        root.setOnClickListener(this);
        root.setOnLongClickListener(this);
        QuickAppHolder holder = new QuickAppHolder(root);
        PressFeedback.setupGridItem(holder.rootLayout);

        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both positions must be real items. The add cell's index equals items.size(), so moves
        // onto it or from it are ignored. Moving from 0 to 2 removes the first item and reinserts
        // it at index 2, shifting the others up.
        if (fromPosition < items.size() && toPosition < items.size()) {
            TItemData data = items.remove(fromPosition);
            items.add(toPosition, data);
            notifyItemMoved(fromPosition, toPosition);
        }
        return false;
    }

    private void resetView(View view) {
        // Undoes the alpha and scale left by dismiss or show animations, since recycled views may
        // still carry them.
        view.setAlpha(1);
        view.setScaleX(1);
        view.setScaleY(1);
    }

    public void bindItem(QuickAppHolder holder, int position) {
        // 未满9个时，最后一格是添加按钮
        boolean isAddView = position == getItemCount() - 1
                && items.size() < 9;
        resetView(holder.itemView);
        // With 5 items, getItemCount() is 6, so position 5 is the add cell; with 9 items, no cell
        // qualifies.
        if (isAddView) {
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.contentLayout.setVisibility(View.GONE);
            // Clearing the data tag on both views is what makes onClick treat this cell as the add
            // button and onLongClick ignore it.
            holder.itemView.setTag(67108864, null);
            holder.rootLayout.setTag(67108864, null);
            holder.rootLayout.setTag(134217728, holder);
        } else {
            TItemData data = items.get(position);
            // Recording the bound view and icon lets dismissItem, animateShow and refreshIcon
            // reach this item's current cell.
            data.view = holder.itemView;
            data.iconView = holder.icon;
            holder.addIcon.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(data.getIcon());
            holder.nameText.setText(data.getLabel());
            ThemeUtil.setTextColorSkin(holder.nameText, R.color.color_tv_grid_item_name);
            holder.itemView.setTag(67108864, data);
            holder.rootLayout.setTag(67108864, data);
            holder.rootLayout.setTag(134217728, holder);

            // checked requests a one-time grow-in animation. It is cleared first so later rebinds
            // do not replay it.
            if (data.checked) {
                data.checked = false;
                animateShow(data);
            }

            refreshIcon(data);
        }

        // In edit mode every cell shows the delete flag, but only real items get the touch
        // listener that starts drags. Outside edit mode the flag is INVISIBLE rather than GONE, so
        // the cell keeps its space.
        if (editMode) {
            holder.deleteFlag.setVisibility(View.VISIBLE);
            if (isAddView) {
                holder.rootLayout.setOnTouchListener(null);
            } else {
                holder.rootLayout.setOnTouchListener(this);
            }
        } else {
            holder.deleteFlag.setVisibility(View.INVISIBLE);
            holder.rootLayout.setOnTouchListener(null);
        }

        // Sizing runs on every bind because the grid may have been measured since the cell was
        // created.
        resizeView(holder.rootLayout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((QuickAppHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Adds the add cell when there are fewer than nine items and caps the total at nine: 4
        // items give 5, 9 give 9 and 12 give 9, so items past the ninth are never shown.
        int count = items.size();
        if (items.size() < 9) {
            ++count;
        }
        return Math.min(count, 9);
    }

    public void setQuickAppListener(LayerListener l) {
        this.quickAppListener = l;
    }

    public void dismissItem(final ItemData data, final int position) {
        // Without a bound view there is nothing to animate, so the item is not removed either.
        if (data != null && data.view != null) {
            final View view = data.view;
            dismissing = true;

            // The animator's own value runs from 1 to 0 over 200 ms, and the update listener below
            // applies it to alpha and both scales.
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "dismiss", 1, 0).setDuration(200);
            anim.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float value = (Float) animator.getAnimatedValue();
                    view.setAlpha(value);
                    view.setScaleX(value);
                    view.setScaleY(value);
                }
            });
            anim.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The position captured at dismiss time is removed. resetView runs 100 ms
                    // later so the view, which may have been recycled for another item, is visible
                    // again.
                    removeItem(data, position);
                    MyApplication.getInstance().handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetView(view);
                        }
                    }, 100);
                    dismissing = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            });
            anim.start();
        }
    }

    private void animateShow(ItemData data) {
        if (data != null && data.view != null) {
            final View view = data.view;
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "show", 0, 1).setDuration(200);
            anim.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float value = (Float) animator.getAnimatedValue();
                    view.setAlpha(value);
                    view.setScaleX(value);
                    view.setScaleY(value);
                }
            });
            anim.start();
        }
    }

    private void removeItem(final ItemData data, final int position) {
        // Removal is posted to the application's handler rather than done inside the animator
        // callback, and the listener is told about the change afterwards.
        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                items.remove(position);
                notifyItemRemoved(position);

                if (quickAppListener != null) {
                    quickAppListener.onItemsChanged();
                }
            }
        });
    }

    public void setEditMode(boolean editMode) {
        // Setting the current mode again does nothing, so listeners and vibration fire only on a
        // real change. notifyDataSetChanged rebinds every cell to show or hide the delete flags
        // and touch listeners.
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();

            if (this.editMode) {
                AppUtils.vibrate(30);
                if (quickAppListener != null) {
                    quickAppListener.setEditing(true);
                }
                // Attaching the touch helper only in edit mode keeps drag reordering off at all
                // other times.
                touchHelper.attachToRecyclerView(recyclerView);
            } else {
                if (quickAppListener != null) {
                    quickAppListener.setEditing(false);
                    // Leaving edit mode tells the listener the items may have changed, covering
                    // any reorder or removal made while editing.
                    quickAppListener.onItemsChanged();
                }
                touchHelper.attachToRecyclerView(null);
            }
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public void onClick(View view) {
        if (dismissing) {
            return;
        }

        // A cell with item data is toggled in edit mode or opened otherwise. The add cell, whose
        // data tag is null, flips edit mode instead.
        Object dataObj = view.getTag(67108864);
        if (dataObj != null) {
            if (dataObj instanceof ItemData) {
                ItemData data = (ItemData) dataObj;
                if (editMode) {
                    if (quickAppListener != null) {
                        quickAppListener.toggleItem(data);
                    }
                } else {
                    if (quickAppListener != null) {
                        quickAppListener.onItemClick(view, data);
                    }
                }
            }
        } else {
            if (editMode) {
                setEditMode(false);
            } else {
                setEditMode(true);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean ret = false;
        // Only a long press on a real item outside edit mode is consumed; the add cell and presses
        // in edit mode return false.
        Object dataObj = view.getTag(67108864);
        if (!editMode && dataObj != null) {
            if (dataObj instanceof ItemData) {
                ret = true;
                setEditMode(true);
            }
        }
        return ret;
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        // Outside edit mode the event is left to normal click handling.
        if (!editMode) {
            return false;
        }
        Object holderObj = view.getTag(134217728);
        if (holderObj != null && holderObj instanceof RecyclerView.ViewHolder) {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) holderObj;
            // A gesture becomes a drag once the finger moves beyond the system touch slop from the
            // down point. Because this listener consumes every event, a lift with no drag is
            // passed to onClick as a tap.
            switch (MotionEventCompat.getActionMasked(ev)) {
                case MotionEvent.ACTION_DOWN: {
                    dragStarted = false;
                    dragged = false;
                    downPoint.set((int) ev.getX(), (int) ev.getY());
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    movePoint.set((int) ev.getX(), (int) ev.getY());
                    // dragStarted limits startDrag to one call per gesture.
                    if (!dragStarted && AppUtils.distance(movePoint, downPoint) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                        dragged = true;
                        dragStarted = true;
                        dragStarter.startDrag(holder);
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (!dragged) {
                        onClick(view);
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    dragStarter.startDrag(holder);
                    break;
                }
            }
        }
        return true;
    }
}
