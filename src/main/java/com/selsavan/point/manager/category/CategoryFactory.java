/*
 * Base class for sorting lists of entries into named buckets. create picks the concrete subclass
 * for a Type, and any value other than system or local, null included, yields the automatic one.
 * filter fills the shared groups map, and getGroups returns that same map rather than a copy.
 */
package com.selsavan.point.manager.category;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CategoryFactory<E> {
    
    public enum Type {
        system, 
        local, 
        auto, 
    }
    public enum Category {
        application, 
        time, 
        none, 
    }
    
    
    protected Map<String, List<E>>                   groups      = new HashMap<String, List<E>>();
    
    
    public static CategoryFactory create(Type type) {
        CategoryFactory factory = null;
        if( type == Type.system )
            factory = new SystemCategoryFactory();
        else if( type == Type.local )
            factory = new LocalCategoryFactory();
        else
            factory = new AutoCategoryFactory();
        
        return factory;
    }


    public abstract CategoryFactory<E> filter(List<E> src, Category category);


    /**
     * @return the groups
     */
    public Map<String, List<E>> getGroups() {
        return groups;
    }
}
