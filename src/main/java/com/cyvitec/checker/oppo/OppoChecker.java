package com.cyvitec.checker.oppo;

import android.content.Context;

import com.cyvitec.checker.base.AbstractRomChecker;
import com.cyvitec.checker.base.device.DeviceChecks;

/**
 * ColorOS (OPPO). Before Marshmallow its floating window switch is the system alert window app
 * op, which BaseRomChecker reads.
 */
public class OppoChecker extends AbstractRomChecker {

    @Override
    public boolean isSupportedRom(Context context) {
        return DeviceChecks.isOppoRom();
    }
}
