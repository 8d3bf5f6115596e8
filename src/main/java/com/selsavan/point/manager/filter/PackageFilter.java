/*
 * Extends IFilter with a type parameter and declares nothing of its own.
 */
package com.selsavan.point.manager.filter;

public interface PackageFilter<T> extends IFilter {
}
