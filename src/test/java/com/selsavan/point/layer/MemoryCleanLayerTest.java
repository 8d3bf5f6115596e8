package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.view.QuickUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Memory clean: ends the background apps, then shows how much memory that freed and goes away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryCleanLayerTest.Device.class)
public class MemoryCleanLayerTest {

    /**
     * The device: each app ended frees 120 MB.
     */
    @Implements(ActivityManager.class)
    public static class Device extends ShadowActivityManager {
        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            super.killBackgroundProcesses(packageName);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            getMemoryInfo(info);
            info.availMem += 120L * 1024 * 1024;
            setMemoryInfo(info);
        }
    }

    @Test
    public void cleanEndsBackgroundAppsAndShowsTheMemoryFreed() {
        ActivityManager am = (ActivityManager) AppLauncher.app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo(
                "org.example.game", 2001, new String[]{"org.example.game"});
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager.RunningAppProcessInfo foreground = new ActivityManager.RunningAppProcessInfo(
                "org.example.music", 2002, new String[]{"org.example.music"});
        foreground.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Arrays.asList(cached, foreground));
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 500L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(info);
        QuickUser.start();

        // The host plays each animation out at its first frame, so the spin and the rocket are
        // over by the end of the tap; the result then shows for 2 s.
        QuickUser.runFunction("Clean memory");
        assertEquals("org.example.game", shadowOf(am).getBackgroundPackage());
        assertTrue(QuickUser.onScreen("Memory freed: 120M"));

        AppLauncher.idle(2000);
        assertFalse(QuickUser.onScreen("Memory freed: 120M"));

        // Nothing left to end: nothing freed.
        shadowOf(am).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        QuickUser.runFunction("Clean memory");
        assertTrue(QuickUser.onScreen("Memory is already clean"));
    }
}
