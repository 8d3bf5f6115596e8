/*
 * Picks one RomChecker for the process when the class is first loaded, then forwards detection and
 * support queries to it. The first matching test wins, so order matters: the ROM-specific checks
 * run before the SDK 23 test, and FallbackRomChecker takes whatever is left.
 */
package com.cyvitec.checker.base;

import android.content.Context;

import com.cyvitec.checker.FallbackRomChecker;
import com.cyvitec.checker.MarshmallowRomChecker;
import com.cyvitec.checker.base.device.DeviceChecks;
import com.cyvitec.checker.flyme.FlymeChecker;
import com.cyvitec.checker.oppo.OppoChecker;
import com.cyvitec.checker.vivo.VivoRomChecker;

public class RomDetector {
    /**
     * Assigned once in the static block; every branch sets it, so it is never null afterwards.
     */
    private static RomChecker checker;
    static {
        if (DeviceChecks.isFlymeDevice()) {
            checker = new FlymeChecker();
        }else if(DeviceChecks.isOppoRom()){
            checker = new OppoChecker();
        }else if(DeviceChecks.isVivo()){
            checker = new VivoRomChecker();
        }else if (DeviceChecks.isSdkAtLeast(23)) {
            checker = new MarshmallowRomChecker();
        } else {
            checker = new FallbackRomChecker();
        }
    }

    public static boolean isRomDetected(Context context) {
        return checker.isDetectedRom(context);
    }

    public static boolean isRomSupported(Context context) {
        return checker.isSupportedRom(context);
    }
}
