/*
 * Base of the small records LightDataManager stores as strings, one per class.
 */
package com.selsavan.point.db.light;

/**
 * A small record that LightDataManager keeps as one string under its class name. A subclass
 * declares a public constructor taking that string ("" or null when nothing is stored yet) and
 * returns the string to store from toString().
 */
public abstract class LightData {

	@Override
	public abstract String toString();
}
