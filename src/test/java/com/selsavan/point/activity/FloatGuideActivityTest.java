package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.MainActivity;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.ExpandMenuLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatGuideActivityTest {

    /**
     * A first run: the dot waits for the guide, the guide plays the tap and the slide on the dot,
     * leaving it unfinished hides the dot again, and "go main" ends it for good.
     */
    @Test
    public void firstRunPlaysTheGuideOnTheDotAndEndsIt() {
        final List<Activity> created = new ArrayList<Activity>();
        AppLauncher.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        final List<String> ends = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("end_click_anim");
        filter.addAction("end_slide_anim");
        AppLauncher.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends.add(intent.getAction());
            }
        }, filter);

        // The phone lets the app draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        AppLauncher.start();
        FloatGuideActivity guide = null;
        for (Activity a : created) {
            if (a instanceof FloatGuideActivity) {
                guide = (FloatGuideActivity) a;
            }
        }
        assertNotNull("the first run starts the guide", guide);
        SmallDotLayer dot = SmallDotLayer.getInstance();
        assertTrue(AppLauncher.windows().contains(dot.getView()));
        assertTrue("the dot shows while the guide is on screen", dot.isVisible());

        WindowManager.LayoutParams lp = dot.getLayoutParams2();
        int x = lp.x, y = lp.y;
        boolean sawPanel = false, sawRing = false;
        for (int i = 0; i < 80 && ends.size() < 2; i++) {
            AppLauncher.idle(250);
            sawPanel |= MainDialogLayer.getInstance().isShowing();
            sawRing |= ExpandMenuLayer.getInstance().isShowing();
        }
        AppLauncher.idle(2000);
        assertEquals("[end_click_anim, end_slide_anim]", ends.toString());
        assertTrue("the tap demo opened the panel", sawPanel);
        assertTrue("the slide demo opened the ring", sawRing);
        assertFalse(MainDialogLayer.getInstance().isShowing());
        assertFalse(ExpandMenuLayer.getInstance().isShowing());
        assertEquals(x, lp.x);
        assertEquals(y, lp.y);
        View goMain = guide.findViewById(R.id.btn_go_main);
        assertTrue(goMain.isShown());

        // The user leaves the unfinished guide with Home, and comes back.
        Instrumentation host = new Instrumentation();
        guide.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        host.callActivityOnPause(guide);
        host.callActivityOnStop(guide);
        AppLauncher.idle(1000);
        assertFalse("a guide left unfinished hides the dot", dot.isVisible());
        host.callActivityOnRestart(guide);
        host.callActivityOnStart(guide);
        host.callActivityOnResume(guide);
        AppLauncher.idle(100);
        assertTrue(dot.isVisible());

        goMain.performClick();
        AppLauncher.idle(1000);
        assertFalse(DataSave.getDefault().getBoolean("should_show_float_guide", true));
        Intent next = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // Android takes the finished guide down.
        host.callActivityOnPause(guide);
        host.callActivityOnStop(guide);
        host.callActivityOnDestroy(guide);
        AppLauncher.idle(1000);
        assertTrue("the dot stays once the guide is done", dot.isVisible());
        assertTrue(AppLauncher.windows().contains(dot.getView()));
    }
}
