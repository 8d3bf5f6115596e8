/*
 * Maps package names to a FilterType that says whether an app's notifications are shown or
 * filtered.
 */
package com.selsavan.point.manager.filter;

/**
 * A per-package filter type store.
 */
public interface IFilter {

    /**
     * The ordinals are stored, so the order of the constants must stay: nomal shows an app's
     * notifications, filter cancels them from the status bar and keeps them in the panel only.
     */
    enum FilterType {
        nomal,
        filter
    }

    void remove(String pkg);

    void put(String pkg, FilterType type);

    FilterType getType(String pkg);
}
