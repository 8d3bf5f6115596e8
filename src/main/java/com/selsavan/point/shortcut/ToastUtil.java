/*
 * Shows short text messages, either as system toasts or through HighToastLayer.
 */
package com.selsavan.point.shortcut;

import android.widget.Toast;

import com.selsavan.point.MyApplication;
import com.selsavan.point.layer.HighToastLayer;

public class ToastUtil {
    public static void showToast(final int resId) {
        // Both toast methods post to MyApplication's handler rather than showing directly, so the
        // toast is built on that handler's thread whatever thread calls them; the string resource
        // is also resolved at that point.
        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApplication.getInstance(), MyApplication.getInstance().getString(resId),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final String text) {
        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApplication.getInstance(), text,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showMessage(String text) {
        HighToastLayer.getInstance()
                .setText(text).showLater();
    }
}
