package com.selsavan.point;

/**
 * Callbacks of the stored pages' background work.
 */
public class PageTab {

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface CountCallback {
        void onResult(int count);
    }
}
