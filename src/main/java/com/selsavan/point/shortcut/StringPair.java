/*
 * Mutable pair of two strings, both empty after construction. The package-private constructor
 * means only this package can create one.
 */
package com.selsavan.point.shortcut;

public class StringPair {
	public String first;
	public String second;
	
	StringPair(){
		first = "";
		second = "";
	}
}
