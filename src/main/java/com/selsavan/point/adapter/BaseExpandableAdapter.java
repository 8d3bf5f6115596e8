/*
 * Abstract generic base for expandable list adapters; it adds nothing to the platform base class.
 */
package com.selsavan.point.adapter;

import android.widget.BaseExpandableListAdapter;

public abstract class BaseExpandableAdapter<E> extends BaseExpandableListAdapter {
}
