package com.cyvitec.checker.flyme;

import android.content.Context;

import com.cyvitec.checker.base.AbstractRomChecker;
import com.cyvitec.checker.base.device.DeviceChecks;

/**
 * Flyme (Meizu). Before Marshmallow Flyme keeps its floating window
 * switch in the system alert window app op, which BaseRomChecker reads.
 */
public class FlymeChecker extends AbstractRomChecker {

    @Override
    public boolean isSupportedRom(Context context) {
        return DeviceChecks.isFlymeDevice();
    }
}
