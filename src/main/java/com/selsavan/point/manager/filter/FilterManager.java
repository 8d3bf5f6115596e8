/*
 * Keeps a filter type for each package in two places: an in-memory MapFilterStore that answers
 * lookups, and a JsonIntMap of package to type ordinal that is saved as a string under
 * "filter_packages_name". The single instance loads the saved map once, when it is created, and
 * copies each entry into the store. setFilterType and removePackage then change both places and
 * write the map back. Lookups read only the store, and a package with no entry reads as nomal.
 */
package com.selsavan.point.manager.filter;

import android.text.TextUtils;

import com.selsavan.point.db.DataSave;
import com.selsavan.point.model.JsonIntMap;
import com.selsavan.point.model.NotificationWrapper;
import com.selsavan.point.shortcut.AppLogger;

import java.util.Map;
import java.util.Set;

public class FilterManager {
    /**
     * Built lazily by the first getInstance call, which also loads the saved list.
     */
    private static FilterManager instance;
    /**
     * Cached saved map; once it is set, loadFilterList returns it and never reads storage again.
     */
    private JsonIntMap filterList;
    private MapFilterStore store = new MapFilterStore();

    private FilterManager() {
        init();
    }

    public static FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    private boolean saveFilters(JsonIntMap jsonIntMap) {
        String str = jsonIntMap.toString();
        DataSave.create(DataSave.save_type.save_to_app).putString("filter_packages_name", str);
        // Always reports success; removePackage passes this value on to its caller.
        return true;
    }

    private void init() {
        loadFilterList();
    }

    private JsonIntMap loadFilterList() {
        if (filterList != null) {
            return filterList;
        } else {
            String str = DataSave.create(DataSave.save_type.save_to_app).getString("filter_packages_name");
            AppLogger.logInfo("read filternames : " + str);
            JsonIntMap jsonIntMap;
            // A missing or empty saved string starts an empty map, so a first run has no filtered
            // packages.
            if (TextUtils.isEmpty(str)) {
                jsonIntMap = new JsonIntMap();
            } else {
                jsonIntMap = new JsonIntMap(str);
            }

            Map<String, Integer> map = jsonIntMap.toMap();
            Set<String> keys = map.keySet();
            for (String key : keys) {
                Integer ordinal = map.get(key);
                // Ordinals are converted here, so the store holds FilterType values while the
                // saved map holds ints.
                store.put(key, ordinalToType(ordinal));
            }

            filterList = jsonIntMap;
            return jsonIntMap;
        }
    }

    /**
     * Scans the enum for the matching ordinal; a value that no constant has, such as -1, falls
     * back to nomal.
     */
    public IFilter.FilterType ordinalToType(int i) {
        for (IFilter.FilterType type : IFilter.FilterType.values()) {
            if (type.ordinal() == i) {
                return type;
            }
        }
        return IFilter.FilterType.nomal;
    }

    public IFilter.FilterType getFilterType(String pkgName) {
        return store.getType(pkgName);
    }

    public void setFilterType(String pkgName, IFilter.FilterType type) {
        if (store == null || TextUtils.isEmpty(pkgName)) {
            return;
        }

        // nomal is never stored: choosing it deletes the package from both the store and the saved
        // map.
        if (type == IFilter.FilterType.nomal) {
            removePackage(pkgName);
        } else {
            store.put(pkgName, type);
            putFilterType(pkgName, type);
        }
    }

    public boolean isNormal(NotificationWrapper wapper) {
        return wapper != null && IFilter.FilterType.nomal == getFilterType(wapper.getPackageName());
    }

    public boolean isFiltered(NotificationWrapper wapper) {
        return wapper != null && IFilter.FilterType.filter == getFilterType(wapper.getPackageName());
    }

    public boolean containsPackage(String pkg) {
        final JsonIntMap jsonIntMap = loadFilterList();
        if (jsonIntMap == null) {
            return false;
        }

        return jsonIntMap.contains(pkg);
    }

    /**
     * Writes only the saved map. Unlike setFilterType it leaves the in-memory store unchanged, so
     * getFilterType does not reflect this call.
     */
    public boolean putFilterType(String pkg, IFilter.FilterType type) {
        final JsonIntMap jsonIntMap = loadFilterList();
        if (jsonIntMap == null) {
            return false;
        }

        jsonIntMap.put(pkg, type.ordinal());
        return saveFilters(jsonIntMap);
    }

    /**
     * A null wrapper reads as nomal here, while isNormal gives false for null.
     */
    public IFilter.FilterType getTypeOf(NotificationWrapper info) {
        if (info == null) {
            return IFilter.FilterType.nomal;
        } else {
            return getFilterType(info.getPackageName());
        }
    }

    public boolean removePackage(String pkg) {
        if (store != null && !TextUtils.isEmpty(pkg)) {
            store.remove(pkg);
            final JsonIntMap jsonIntMap = loadFilterList();
            if (jsonIntMap != null) {
                jsonIntMap.remove(pkg);
                boolean result = saveFilters(jsonIntMap);
                AppLogger.logInfo("删除过滤包名成功？" + result);
                return result;
            }
        }
        return false;
    }
}
