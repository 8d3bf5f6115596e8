package com.cyvitec.checker;

import android.content.Context;

import com.cyvitec.checker.base.AbstractRomChecker;
import com.cyvitec.checker.base.device.DeviceChecks;

/**
 * Stock Android 6.0 and later: the "draw over other apps" setting decides (BaseRomChecker).
 */
public class MarshmallowRomChecker extends AbstractRomChecker {

    @Override
    public boolean isSupportedRom(Context context) {
        return DeviceChecks.isSdkAtLeast(23);
    }
}
