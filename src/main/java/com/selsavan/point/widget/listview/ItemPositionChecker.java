/*
 * Single-method contract returning a true-or-false test for one position.
 */
package com.selsavan.point.widget.listview;

public interface ItemPositionChecker {
	boolean check(int position);
}
