/*
 * Three-method callback: onSuccess and onFailure each receive a string, and onComplete takes no
 * arguments.
 */
package com.selsavan.point.shortcut;

public interface Callback {
    void onSuccess(String str);
    void onFailure(String strMsg);
    void onComplete();
}
