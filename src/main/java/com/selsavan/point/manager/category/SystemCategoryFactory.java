/*
 * Splits a list of Android StatusBarNotification objects into per-package lists stored in the
 * inherited groups map. filter goes through dispatchCategory, which does nothing for a null list
 * and runs the package grouping only for the application category. filter returns the same
 * instance so callers follow with getGroups.
 */
package com.selsavan.point.manager.category;

import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

public class SystemCategoryFactory extends CategoryFactory<StatusBarNotification> {

    private void groupByPackage(List<StatusBarNotification> src) {
        // Clearing first means the map reflects only the list passed in this call.
        groups.clear();
        
        for( StatusBarNotification sbn : src ) {
            if( sbn == null )
                continue;
            String packageName = sbn.getPackageName();
            List<StatusBarNotification> list = null;
            // Example: notifications from p, q, p give {p=[first, third], q=[second]}, order
            // preserved. A key present with a null value receives a fresh list.
            if( groups.containsKey(packageName) ) {
                list = groups.get(packageName);
                if( list == null ) {
                    list = new ArrayList<StatusBarNotification>();
                    groups.put(packageName, list);
                }
                list.add(sbn);
                
            } else {
                list = new ArrayList<StatusBarNotification>();
                groups.put(packageName, list);
                list.add(sbn);
            }
        }
        
    }

    
    private void groupByTime(List<StatusBarNotification> src) {
    }

    
    private void dispatchCategory(List<StatusBarNotification> src, Category category) {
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
    public CategoryFactory<StatusBarNotification> filter(List<StatusBarNotification> src, Category category) {
        dispatchCategory(src, category);
        return this;
    }

}
