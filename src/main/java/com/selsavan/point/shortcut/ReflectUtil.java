/*
 * Invokes methods by name through reflection, including private and inherited ones. findMethod
 * walks from the object's runtime class up the superclass chain and takes the first declared
 * match, which the callers then make accessible.
 */
package com.selsavan.point.shortcut;

import java.lang.reflect.Method;

/**
 * Calls methods that the SDK hides or that a class does not make public.
 */
public class ReflectUtil {

    /**
     * Calls a method without arguments, looked up on the object's class and its superclasses.
     * Throws when the method is missing or fails.
     */
    public static Object invoke(Object target, String name) throws Exception {
        Method method = findMethod(target.getClass(), name, new Class[0]);
        method.setAccessible(true);
        // A checked exception thrown by the method itself arrives wrapped in
        // InvocationTargetException.
        return method.invoke(target);
    }

    /**
     * Like invoke, with parameter types and arguments; any failure is logged and gives null.
     */
    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args) {
        try {
            Method method = findMethod(target.getClass(), name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parameter types must match exactly, as getDeclaredMethod requires, and a subclass
     * declaration hides one of the same signature further up. Interfaces are not searched.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?>[] types) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
