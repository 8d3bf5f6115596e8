/*
 * One-method notification interface; onScrollFinished takes no arguments.
 */
package com.selsavan.point.widget.listview;

public interface ScrollCallback {
	void onScrollFinished();
}
