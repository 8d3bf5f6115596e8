/*
 * Splits a list of stored NotificationStoreInfo records into per-package lists held in the
 * inherited groups map. filter forwards to dispatchCategory, which returns early on a null list
 * and runs the package grouping only for the application category. filter returns this instance,
 * so the grouped result is read back through getGroups.
 */
package com.selsavan.point.manager.category;

import com.selsavan.point.model.NotificationStoreInfo;

import java.util.ArrayList;
import java.util.List;

public class LocalCategoryFactory extends CategoryFactory<NotificationStoreInfo>{

    private void groupByPackage(List<NotificationStoreInfo> src) {
        // Each grouping starts from an empty map, so results from an earlier call never mix in.
        groups.clear();
        
        for( NotificationStoreInfo sbn : src ) {
            if( sbn == null )
                continue;
            String packageName = sbn.getPackageName();
            List<NotificationStoreInfo> list = null;
            // Example: records from x, y, x give {x=[first, third], y=[second]} in input order. A
            // key present but mapped to null is given a new list.
            if( groups.containsKey(packageName) ) {
                list = groups.get(packageName);
                if( list == null ) {
                    list = new ArrayList<NotificationStoreInfo>();
                    groups.put(packageName, list);
                }
                list.add(sbn);
                
            } else {
                list = new ArrayList<NotificationStoreInfo>();
                groups.put(packageName, list);
                list.add(sbn);
            }
        }
        
    }

    
    private void groupByTime(List<NotificationStoreInfo> src) {
    }

    
    private void dispatchCategory(List<NotificationStoreInfo> src, Category category) {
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
    public CategoryFactory<NotificationStoreInfo> filter(List<NotificationStoreInfo> src, Category category) {
        dispatchCategory(src, category);
        return this;
    }

}
