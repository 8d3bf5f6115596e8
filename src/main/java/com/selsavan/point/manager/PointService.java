/*
 * Asks the system to stop the top-layer service through the application context; the instance
 * holds no state, so stop can be called at any time.
 */
package com.selsavan.point.manager;

import android.content.Context;
import android.content.Intent;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;

/**
 * Stops the overlay service, which takes the dot, the panel and the other layers off the screen.
 */
public class PointService {
    private static PointService instance;

    private PointService() {
    }

    public static PointService getInstance() {
        if (instance == null) {
            synchronized (PointService.class) {
                if (instance == null) {
                    instance = new PointService();
                }
            }
        }
        return instance;
    }

    /**
     * Stopping a service that is not running has no effect.
     */
    public void stop() {
        Context context = MyApplication.getInstance();
        context.stopService(new Intent(context, TopLayerService.class));
    }
}
