/*
 * Static helpers that test the running device's manufacturer, SDK level and ROM type, mostly by
 * delegating to the per-ROM check classes.
 */
package com.cyvitec.checker.base.device;

import android.os.Build;
import android.text.TextUtils;

import com.cyvitec.checker.base.SystemProperties;

public class DeviceChecks {
    public static boolean isSamsung() {
        return "samsung".equals(Build.MANUFACTURER.toLowerCase());
    }

    public static boolean isSdkAtLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static boolean isVivo() {
        return VivoCheck.isVivo();
    }

    public static boolean isEmuiDevice(){
    	return EmuiCheck.isEmui();
    }

    public static boolean isFlymeDevice(){
    	return FlymeCheck.isFlyme();
    }
    
    public static boolean isOppoRom(){
    	// The ROM counts as matched when the property is non-empty; TextUtils.isEmpty also covers
    	// the null that SystemProperties returns on a read failure.
    	return !TextUtils.isEmpty(SystemProperties.getSystemProperty("ro.build.version.opporom"));
    }
}
