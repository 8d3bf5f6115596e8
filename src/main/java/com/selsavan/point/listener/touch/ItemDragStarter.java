/*
 * Starts a drag on a given view holder by hand.
 */
package com.selsavan.point.listener.touch;

import android.support.v7.widget.RecyclerView;

public interface ItemDragStarter {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
