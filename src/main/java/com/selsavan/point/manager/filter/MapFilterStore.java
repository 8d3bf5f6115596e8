/*
 * Holds each package's filter type in a HashMap; put ignores an empty package name, and getType
 * answers nomal for an empty or unknown name.
 */
package com.selsavan.point.manager.filter;

import android.text.TextUtils;

import com.selsavan.point.model.NotificationWrapper;

import java.util.HashMap;
import java.util.Map;

public class MapFilterStore implements PackageFilter<NotificationWrapper> {

    private Map<String, FilterType> filters = new HashMap<>();

    @Override
    public void remove(String pkg) {
        filters.remove(pkg);
    }

    @Override
    public void put(String pkg, FilterType type) {
        if (!TextUtils.isEmpty(pkg)) {
            filters.put(pkg, type);
        }
    }

    @Override
    public FilterType getType(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            // containsKey is checked first, so a stored null comes back as null rather than nomal.
            if (filters.containsKey(pkg)) {
                return filters.get(pkg);
            }
        }
        return FilterType.nomal;
    }
}
