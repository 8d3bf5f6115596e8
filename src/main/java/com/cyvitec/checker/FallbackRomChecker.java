/*
 * Checker for ROMs that no other checker matches; it reports the ROM as never supported.
 */
package com.cyvitec.checker;

import android.content.Context;

import com.cyvitec.checker.base.BaseRomChecker;

public class FallbackRomChecker extends BaseRomChecker {

    @Override
    public boolean isSupportedRom(Context context) {
        return false;
    }

}
