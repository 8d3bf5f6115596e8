/*
 * Receives one loaded value of type T, as LightDataManager.loadAsync delivers it.
 */
package com.selsavan.point.callback;

public interface DataCallback<T> {
    void onLoaded(T data);
}
