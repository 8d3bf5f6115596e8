/*
 * Robolectric test that sets the device manufacturer and grants the overlay permission, then
 * starts the app. It checks the floating dot's window type and that the init-settings row opens a
 * screen showing both the protect-app and boot-app rows.
 */
package com.cyvitec.checker.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.layer.SmallDotLayer;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RomDetectorTest {

    /** A Samsung phone on which the user has let the app draw over other apps. */
    @Test
    public void samsungWithOverlayGetsSystemDotAndInitSettingRows() {
        ShadowBuild.setManufacturer("samsung");
        ShadowSettings.setCanDrawOverlays(true);
        // The manufacturer and permission are set before start so the app reads them as it
        // launches.
        Activity main = AppLauncher.start();

        // FloatWindowUtils: the overlay permission counts once the ROM check sees it.
        WindowManager.LayoutParams dot = (WindowManager.LayoutParams) SmallDotLayer.getInstance().getView().getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, dot.type);

        View row = main.findViewById(R.id.layout_init_setting);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        // Runs the click's delayed work before the started activity is fetched.
        AppLauncher.idle(600);
        Activity init = AppLauncher.launchStarted();
        assertEquals(View.VISIBLE, init.findViewById(R.id.layout_protect_app).getVisibility());
        assertEquals(View.VISIBLE, init.findViewById(R.id.layout_boot_app).getVisibility());
    }
}
