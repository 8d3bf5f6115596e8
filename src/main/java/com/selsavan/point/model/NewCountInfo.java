/*
 * Counts unread notifications per package in a JsonIntMap and persists them as its JSON text, as
 * LightData.
 */
package com.selsavan.point.model;

import android.text.TextUtils;

import com.selsavan.point.db.light.LightData;

/**
 * How many notifications each app has posted since its group was last opened, stored as
 * {package: count}.
 */
public class NewCountInfo extends LightData {
    private JsonIntMap counts;

    public NewCountInfo(String stored) {
        // Empty or null stored text starts an empty map.
        counts = TextUtils.isEmpty(stored) ? new JsonIntMap() : new JsonIntMap(stored);
    }

    public void add(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        Integer count = counts.toMap().get(pkg);
        // A new package starts at 1, and an existing count of 3 becomes 4.
        counts.put(pkg, count == null ? 1 : count + 1);
    }

    public void setHasRead(String pkg) {
        counts.remove(pkg);
    }

    @Override
    public String toString() {
        return counts.toString();
    }
}
