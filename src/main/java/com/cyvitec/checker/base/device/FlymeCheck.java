/*
 * Matches the ROM when any one of three keys appears in build.prop; the key's value is not
 * checked.
 */
package com.cyvitec.checker.base.device;

import com.cyvitec.checker.BuildProp;

import java.io.IOException;

public class FlymeCheck {
    public static boolean isFlyme() {
        boolean result = false;
        try {
            BuildProp prop = BuildProp.getInstance();
            result = prop.hasProperty("persist.sys.use.flyme.icon") ||
                    prop.hasProperty("ro.flyme.published") ||
                    prop.hasProperty("ro.meizu.setupwizard.flyme");
        } catch (IOException e) {
            // An unreadable build.prop counts as a non-match, not as an error.
            result = false;
        }
        return result;
    }
}
