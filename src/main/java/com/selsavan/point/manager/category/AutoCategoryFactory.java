/*
 * Splits a list of NotificationWrapper entries into per-package lists kept in the inherited groups
 * map. filter hands the list and category to dispatchCategory. dispatchCategory ignores a null
 * list and otherwise picks a grouping routine, and only the application category fills the map.
 * filter returns this same instance, so callers chain it and read the result through getGroups.
 */
package com.selsavan.point.manager.category;

import com.selsavan.point.model.NotificationWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups NotificationWrapper entries by their package name.
 */
public class AutoCategoryFactory extends CategoryFactory<NotificationWrapper> {

    private void groupByPackage(List<NotificationWrapper> src) {
        // Clearing first makes each call replace the previous grouping instead of adding to it.
        groups.clear();
        
        for( NotificationWrapper sbn : src ) {
            if( sbn == null )
                continue;
            String packageName = sbn.getPackageName();
            List<NotificationWrapper> list = null;
            // Example: entries from packages a, b, a give {a=[first, third], b=[second]}, each
            // list keeping input order. A key already mapped to null gets a fresh list.
            if( groups.containsKey(packageName) ) {
                list = groups.get(packageName);
                if( list == null ) {
                    list = new ArrayList<NotificationWrapper>();
                    groups.put(packageName, list);
                }
                list.add(sbn);
                
            } else {
                list = new ArrayList<NotificationWrapper>();
                groups.put(packageName, list);
                list.add(sbn);
            }
        }
        
    }

    
    private void groupByTime(List<NotificationWrapper> src) {
    }

    
    private void dispatchCategory(List<NotificationWrapper> src, Category category) {
        if( src == null )
    		return;
    	
        switch ( category ) {
		case application :
			groupByPackage(src);
			break;
		case time :
			groupByTime(src);
			break;
		default:
			break;
		}
    }

    @Override
    public CategoryFactory<NotificationWrapper> filter(List<NotificationWrapper> src, Category category) {
        dispatchCategory(src, category);
        return this;
    }

}
