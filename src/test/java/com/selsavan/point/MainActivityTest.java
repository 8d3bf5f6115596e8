package com.selsavan.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppLauncher.idle(1000);
    }

    /**
     * The dots switch hides and shows the dot and is kept when the app is opened again; turning it
     * on reloads the notifications. The hide-in-full-screen switch asks for the overlay permission
     * first (PermissionManager's request), and switches once the user has given it.
     */
    @Test
    public void switches() {
        MainActivity main = FirstRun.throughGuide();
        View dot = SmallDotLayer.getInstance().getView();
        assertEquals(R.drawable.ic_main_open, icon(main, R.id.iv_toogle_dots));
        assertEquals(View.VISIBLE, dot.getVisibility());

        tap(main, R.id.layout_toogle_dots);
        assertEquals(R.drawable.ic_main_close, icon(main, R.id.iv_toogle_dots));
        assertEquals(View.GONE, dot.getVisibility());

        MainActivity again = AppLauncher.launch(AppLauncher.app().getPackageManager()
                .getLaunchIntentForPackage(AppLauncher.app().getPackageName()));
        AppLauncher.idle(1000);
        assertEquals(R.drawable.ic_main_close, icon(again, R.id.iv_toogle_dots));
        assertEquals(View.GONE, dot.getVisibility());

        shadowOf(AppLauncher.app()).clearBroadcastIntents();
        tap(again, R.id.layout_toogle_dots);
        assertEquals(R.drawable.ic_main_open, icon(again, R.id.iv_toogle_dots));
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals("update_all_notifications", shadowOf(AppLauncher.app()).getBroadcastIntents().get(0).getAction());

        assertEquals(R.drawable.ic_main_close, icon(again, R.id.iv_toogle_hide_full_screen));
        tap(again, R.id.layout_toogle_hide_full_screen);
        assertEquals(again.getString(R.string.grant_permission, again.getString(R.string.tip_float_permission)),
                FirstRun.dialogMessage());
        FirstRun.dialogButton(com.evrarel.common.R.id.dialog_positive);
        Intent settings = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + again.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        FirstRun.comeBack(again);
        assertEquals(R.drawable.ic_main_open, icon(again, R.id.iv_toogle_hide_full_screen));
        tap(again, R.id.layout_toogle_hide_full_screen);
        assertEquals(R.drawable.ic_main_close, icon(again, R.id.iv_toogle_hide_full_screen));
        assertTrue(FirstRun.dialogMessage() == null);
    }
}
