/*
 * Abstract base holding the ListView passed to its constructor, for subclasses and callers to
 * reach.
 */
package com.selsavan.point.view;

import android.widget.ListView;

public abstract class BaseListView<T> {

    protected ListView listView;

    public BaseListView(ListView listView){
        this.listView = listView;
    }

    public ListView getListView() {
        return listView;
    }


}
