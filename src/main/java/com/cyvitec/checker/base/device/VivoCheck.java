package com.cyvitec.checker.base.device;

import android.text.TextUtils;

import com.cyvitec.checker.base.SystemProperties;

public class VivoCheck {
    /**
     * A non-empty ro.vivo.os.version (set by Funtouch OS) means vivo; a failed getprop gives
     * false.
     */
    public static boolean isVivo() {
        return !TextUtils.isEmpty(SystemProperties.getSystemProperty("ro.vivo.os.version"));
    }
}
