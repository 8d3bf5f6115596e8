package com.selsavan.point;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A started service: nothing binds to it.
 */
public abstract class BaseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
