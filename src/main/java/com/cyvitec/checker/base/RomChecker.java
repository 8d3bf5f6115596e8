/*
 * Contract for a ROM checker: a detection test and a support test, both given a Context.
 */
package com.cyvitec.checker.base;

import android.content.Context;

public interface RomChecker {

    public abstract boolean isDetectedRom(Context context);

    public abstract boolean isSupportedRom(Context context);
}
