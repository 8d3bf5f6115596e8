/*
 * Shows a grid of labelled check boxes in which at most one item is checked at a time. Callers
 * fill it through setInfo, which refills the list the inner adapter was built on and asks the grid
 * to redraw. Each bound cell shows the on or off drawable by comparing its position with
 * checkedIndex. Tapping a cell goes through selectItem, which updates checkedIndex, tells the
 * OnCheckListener and redraws, while setIndex picks an item by its code without telling the
 * listener. getCurCheckInfo reads the checked item back, or null when there is none.
 */
package com.selsavan.point.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.selsavan.point.adapter.BaseListAdapter;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxView extends GridView {

    private List<CheckItem> items;
    /**
     * Position in the item list of the checked item, not its code; -1 means none. setInfo leaves
     * it unchanged, so after a refill it may point to a different item or past the end.
     */
    private int checkedIndex;
    private OnCheckListener listener;
    private CheckBoxAdapter adapter;

    public CheckBoxView(Context context) {
        super(context);
        this.items = new ArrayList<>();
        this.checkedIndex = -1;
        initAdapter();
    }

    public CheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.items = new ArrayList<>();
        this.checkedIndex = -1;
        initAdapter();
    }

    public CheckBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.items = new ArrayList<>();
        this.checkedIndex = -1;
        initAdapter();
    }

    private void initAdapter() {
        this.adapter = new CheckBoxAdapter(getContext(), items);
        setAdapter(this.adapter);
    }

    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new CheckBoxAdapter(getContext(), items);
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public CheckItem getCurCheckInfo() {
        return adapter.getCheckedInfo();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A very large AT_MOST height lets the grid measure all its rows and take their full
        // height instead of scrolling inside a bounded box.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    /**
     * Converts a code into a position: each item whose code equals idx overwrites checkedIndex, so
     * with duplicate codes the last one wins and with no match the old check stays. The listener
     * is not called.
     */
    public void setIndex(int idx) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                if (idx == adapter.getItems().get(i).code) {
                    checkedIndex = i;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passing null throws from addAll, unlike the array overload, which treats null as an empty
     * set.
     */
    public void setInfo(List<CheckItem> items) {
        this.items.clear();
        this.items.addAll(items);
        refreshAdapter();
    }

    public void setInfo(CheckItem[] items) {
        this.items.clear();
        if (items != null) {
            for (CheckItem checkItem : items)
                this.items.add(checkItem);
        }
        refreshAdapter();
    }

    public void setOnCheckListener(OnCheckListener listener) {
        this.listener = listener;
    }

    public interface OnCheckListener {
        void onItemChecked(View view, CheckItem item);
    }

    public static class CheckItem {
        public String label;
        public int code;
    }

    private class CheckBoxAdapter extends BaseListAdapter<CheckItem> {

        public CheckBoxAdapter(Context context, List<CheckItem> items) {
            super(context, items);
        }

        @Override
        public View createView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.check_box_item, null);
            }
            // The listener is set on every bind because recycled cells arrive holding the click
            // target of an earlier position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectItem(position);
                }
            });
            View checkBox = convertView.findViewById(R.id.iv_check_item_icon);
            if (checkedIndex == position) {
                checkBox.setBackgroundResource(R.drawable.checkbox_on);
            } else {
                checkBox.setBackgroundResource(R.drawable.checkbox_off);
            }
            TextView label = (TextView) convertView.findViewById(R.id.tv_check_item_text);
            label.setText(getItems().get(position).label);
            return convertView;
        }

        /**
         * Tapping the already checked cell does nothing; otherwise the listener sees the new item
         * before the grid redraws.
         */
        public void selectItem(int idx) {
            if (idx != checkedIndex) {
                checkedIndex = idx;
                if (listener != null) {
                    listener.onItemChecked(CheckBoxView.this, getItems().get(idx));
                }
                notifyDataSetChanged();
            }
        }

        public CheckItem getCheckedInfo() {
            return checkedIndex >= 0 && checkedIndex < getCount() ? getItems().get(checkedIndex) : null;
        }
    }
}
