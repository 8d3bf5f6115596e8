/*
 * Runs GridLayoutManager's layout pass inside a catch for IndexOutOfBoundsException and prints the
 * trace instead of letting it propagate.
 */
package com.selsavan.point.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A GridLayoutManager that lets a layout pass go when the adapter changed under it (the grids
 * add and remove items from posted runnables), instead of crashing with "Inconsistency detected".
 */
public class WrapGridLayoutManager extends GridLayoutManager {

    public WrapGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
