package com.selsavan.point;

/**
 * Callbacks of the notification store's background work (NotificationDao's async methods).
 */
public class DaoCallbacks {

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface CountCallback {
        void onResult(int count);
    }
}
