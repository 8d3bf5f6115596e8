/*
 * Follows a user past the guide but without the overlay permission. A MainActivity setting sends
 * them to the overlay Settings page, and the grant is seen by the app's polling. The float guide
 * activity is then launched by hand, and once it ends the eye-protect strip, the dot and the main
 * dialog layer are all attached and the dot opens the dialog.
 */
package com.selsavan.point.manager.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.activity.FloatGuideActivity;
import com.selsavan.point.activity.FloatGuideActivityTest;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.EyeProtectLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.layer.SmallDotLayerTest;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /**
     * A user past the guide, without the overlay permission, asks for it from MainActivity and
     * allows it in Settings: the layers go, the float guide plays, and once it ends they are live.
     */
    @Test
    public void afterTheOverlayGrantTheGuideEndsWithTheLayersLive() throws Exception {
        // Without setCanDrawOverlays, start adds no layers.
        DataSave.getDefault().putBoolean("should_show_float_guide", false);
        DataSave.getDefault().putBoolean("setting_is_first_full_screen", false);
        Activity main = AppLauncher.start();
        // This setting needs the overlay permission; the dialog's positive button sends the user
        // to the Settings page for it.
        main.findViewById(R.id.layout_toogle_hide_full_screen).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.evrarel.common.R.id.dialog_positive).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(AppLauncher.app()).getNextStartedActivity().getAction());

        // The user allows it in Settings; the app polls every 500 ms.
        ShadowSettings.setCanDrawOverlays(true);
        // Up to 40 rounds of a 50 ms real sleep and a 100 ms idle. Every started activity is
        // drained each round, so the guide intent is not missed behind another intent.
        Intent guide = null;
        for (int i = 0; i < 40 && guide == null; i++) {
            Thread.sleep(50);
            AppLauncher.idle(100);
            Intent next;
            while ((next = shadowOf(AppLauncher.app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null
                        && FloatGuideActivity.class.getName().equals(next.getComponent().getClassName())) {
                    guide = next;
                }
            }
        }
        assertNotNull("the float guide comes up", guide);
        // No overlay window is added until the guide ends.
        assertEquals("the layers wait for the guide", 0, AppLauncher.windows().size());
        FloatGuideActivity activity = AppLauncher.launch(guide);
        View goMain = activity.findViewById(R.id.btn_go_main);
        // Waits up to 80 × 250 ms = 20 s for the button to show as the guide plays.
        for (int i = 0; i < 80 && !goMain.isShown(); i++) {
            AppLauncher.idle(250);
        }
        goMain.performClick();
        AppLauncher.idle(1000);
        // Finishes the guide activity.
        FloatGuideActivityTest.takeDown(activity);

        List<View> windows = AppLauncher.windows();
        View dot = SmallDotLayer.getInstance().getView();
        // All three layers' views are attached, the dot is visible, and tapping it opens the main
        // dialog.
        assertTrue(windows.contains(EyeProtectLayer.getInstance().getView()));
        assertTrue(windows.contains(dot));
        assertTrue(windows.contains(MainDialogLayer.getInstance().getView()));
        assertEquals(View.VISIBLE, dot.getVisibility());
        SmallDotLayerTest.tapDot();
        assertTrue(MainDialogLayer.getInstance().isShowing());
    }
}
