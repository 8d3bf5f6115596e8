/*
 * Tests the main screen's two switches by tapping their rows and reading which drawable each icon
 * was set from. The dot's view from SmallDotLayer and the application's broadcast queue show the
 * switches' effects. The dots switch must keep its state across a reopening. The full-screen
 * switch goes through the permission dialog and the overlay settings screen before it changes.
 */
package com.selsavan.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.selsavan.point.layer.SmallDotLayer;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicks the row, idles, and returns the resource id the icon's drawable was created from,
     * e.g. ic_main_close after a switch is turned off.
     */
    private static int tap(Activity activity, int row, int icon) {
        activity.findViewById(row).performClick();
        AppLauncher.idle(1000);
        return shadowOf(((ImageView) activity.findViewById(icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The dots switch hides and shows the dot and is kept when the app is opened again; turning it
     * on reloads the notifications. The hide-in-full-screen switch first asks for the overlay
     * permission (PermissionManager's request) and switches once the user has given it.
     */
    @Test
    public void switches() {
        MainActivity main = FirstRun.throughGuide();
        // Closes the introduction dialog shown after the guide, so later dialogMessage calls see
        // only new dialogs.
        FirstRun.dialogOk();
        View dot = SmallDotLayer.getInstance().getView();
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(R.drawable.ic_main_close, tap(main, R.id.layout_toogle_dots, R.id.iv_toogle_dots));
        assertEquals(View.GONE, dot.getVisibility());

        main = FirstRun.openAgain();
        assertEquals(View.GONE, dot.getVisibility());
        // Cleared so that the first broadcast afterwards is the one sent by switching the dots on.
        shadowOf(AppLauncher.app()).clearBroadcastIntents();
        assertEquals(R.drawable.ic_main_open, tap(main, R.id.layout_toogle_dots, R.id.iv_toogle_dots));
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals("update_all_notifications", shadowOf(AppLauncher.app()).getBroadcastIntents().get(0).getAction());

        // Without overlay permission the icon stays closed and the permission dialog shows.
        assertEquals(R.drawable.ic_main_close, tap(main, R.id.layout_toogle_hide_full_screen, R.id.iv_toogle_hide_full_screen));
        assertEquals(main.getString(R.string.grant_permission, main.getString(R.string.tip_float_permission)),
                FirstRun.dialogMessage());
        FirstRun.dialogOk();
        // The settings screen is started for a result, so it is read from the activity's shadow,
        // not from the application's queue.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is given and the screen resumes, the first tap yields the closed
        // icon and the second the open one, and no dialog appears.
        FirstRun.comeBack(main);
        assertEquals(R.drawable.ic_main_close, tap(main, R.id.layout_toogle_hide_full_screen, R.id.iv_toogle_hide_full_screen));
        assertEquals(R.drawable.ic_main_open, tap(main, R.id.layout_toogle_hide_full_screen, R.id.iv_toogle_hide_full_screen));
        assertNull(FirstRun.dialogMessage());
    }
}
