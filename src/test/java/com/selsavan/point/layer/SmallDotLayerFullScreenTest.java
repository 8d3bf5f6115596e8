package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.db.DataSave;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmallDotLayerFullScreenTest {

    /**
     * The host's part: Robolectric's screen has no status bar, so every overlay sits at the top
     * left as in a full-screen app. This lays the 1-px strip's window out under a 24-px status bar
     * (fullScreen false) or over the whole screen (true), as the system does when an app leaves or
     * enters full screen.
     */
    static void setFullScreen(boolean fullScreen) throws Exception {
        View strip = EyeProtectLayer.getInstance().getView();
        Field info = View.class.getDeclaredField("mAttachInfo");
        info.setAccessible(true);
        Object attachInfo = info.get(strip);
        Field top = attachInfo.getClass().getDeclaredField("mWindowTop");
        top.setAccessible(true);
        top.setInt(attachInfo, fullScreen ? 0 : 24);
        strip.layout(0, 0, 1, fullScreen ? 470 : 470 - 24);
        AppLauncher.idle(100);
    }

    /**
     * Full screen with the setting off: a one-time hint 3 s later; its OK turns the setting on and
     * hides the dot, which then shows outside full screen and hides in it, with no second hint.
     */
    @Test
    public void dotHidesInFullScreenAfterTheOneTimeHint() throws Exception {
        DataSave prefs = DataSave.getDefault();
        prefs.putBoolean2("should_show_float_guide", false);
        ShadowSettings.setCanDrawOverlays(true);
        final List<String> got = new ArrayList<String>();
        AppLauncher.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, new IntentFilter("update_hide_full"));
        AppLauncher.start();
        SmallDotLayer dot = SmallDotLayer.getInstance();
        setFullScreen(false);
        int windows = AppLauncher.windows().size();

        setFullScreen(true);
        AppLauncher.idle(3500);
        List<View> now = AppLauncher.windows();
        assertEquals("the hint", windows + 1, now.size());
        View hint = now.get(now.size() - 1);
        TextView message = (TextView) hint.findViewById(com.evrarel.common.R.id.dialog_message);
        assertEquals(AppLauncher.app().getString(R.string.tip_need_hide_full_screen,
                AppLauncher.app().getString(R.string.app_name)), message.getText().toString());
        assertTrue(dot.isVisible());
        hint.findViewById(com.evrarel.common.R.id.dialog_positive).performClick();
        AppLauncher.idle(100);
        assertTrue(prefs.getBoolean("setting_hide_full_screen", false));
        assertFalse(dot.isVisible());
        assertEquals("[update_hide_full]", got.toString());
        assertEquals(windows, AppLauncher.windows().size());

        setFullScreen(false);
        assertTrue(dot.isVisible());
        setFullScreen(true);
        assertFalse(dot.isVisible());
        AppLauncher.idle(3500);
        assertEquals("the hint shows once", windows, AppLauncher.windows().size());
    }
}
