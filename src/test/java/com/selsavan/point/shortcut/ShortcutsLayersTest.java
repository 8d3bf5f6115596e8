/*
 * Sets up a device with one cached and one foreground process and two cameras, then runs the
 * memory clean, recorder and mirror functions through QuickUser. The Device shadow makes each
 * background kill raise available memory, so the freed amount shown can be predicted. The recorder
 * is first reached from its panel cell with permissions refused, then run again as a function.
 */
package com.selsavan.point.shortcut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.hardware.Camera;
import android.view.View;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.activity.PermissionActivity;
import com.selsavan.point.layer.RecordingLayer;
import com.selsavan.point.view.QuickUser;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The functions that show a layer: memory clean ends the background apps and shows what that
 * freed; the recorder and the mirror ask for their permissions (denied: nothing opens, a tip
 * says so), then the recorder's panel opens and the mirror shows the front camera until closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutsLayersTest.Device.class)
public class ShortcutsLayersTest {

    /** The device: each app ended frees 120 MB. */
    @Implements(ActivityManager.class)
    public static class Device extends ShadowActivityManager {
        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            // Reads the current memory info, adds to it and writes it back, so each kill adds 120L
            // × 1024 × 1024 = 125,829,120 bytes to what is already there.
            super.killBackgroundProcesses(packageName);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            getMemoryInfo(info);
            info.availMem += 120L * 1024 * 1024;
            setMemoryInfo(info);
        }
    }

    @Test
    public void memoryCleanRecorderAndMirror() {
        ActivityManager am = AppLauncher.app().getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo(
                "org.example.game", 2001, new String[]{"org.example.game"});
        // Only this process is cached; the other keeps its default importance, and only
        // "org.example.game" is expected to be killed.
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager.RunningAppProcessInfo foreground = new ActivityManager.RunningAppProcessInfo(
                "org.example.music", 2002, new String[]{"org.example.music"});
        shadowOf(am).setProcesses(Arrays.asList(cached, foreground));
        // Available memory starts at 0, so one kill makes exactly the "120M" in the message.
        shadowOf(am).setMemoryInfo(new ActivityManager.MemoryInfo());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default facing (back, value 0) and camera 1 is the front one; the
        // mirror must open id 1.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        QuickUser.start();

        // The host plays an animation out at its first frame: the spin and the rocket are over
        // by the end of the tap; the result then shows for 2 s.
        QuickUser.runFunction("Clean memory");
        assertEquals("org.example.game", shadowOf(am).getBackgroundPackage());
        assertNotNull(QuickUser.shown("Memory freed: 120M"));
        AppLauncher.idle(2000);
        assertNull(QuickUser.shown("Memory freed: 120M"));
        // With no processes left, the function reports that memory is already clean.
        shadowOf(am).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        QuickUser.runFunction("Clean memory");
        assertNotNull(QuickUser.shown("Memory is already clean"));

        QuickUser.openPanel();
        QuickUser.tap(QuickUser.cell(QuickUser.page(0), "Recording"));
        // Refusing makes the PermissionActivity finish with a tip, and the recorder's view is not
        // added to any window.
        Activity asking = QuickUser.answerPermissions(false);
        assertTrue(asking instanceof PermissionActivity && asking.isFinishing());
        assertEquals("The permission was not granted", ShadowToast.getTextOfLatestToast());
        View recorder = RecordingLayer.getInstance().getView();
        assertFalse(AppLauncher.windows().contains(recorder));
        // Run again as a function, the recorder's view is added to the app's windows.
        QuickUser.runFunction("Recording");
        assertTrue(AppLauncher.windows().contains(recorder));

        QuickUser.runFunction("Mirror");
        // The root view of the "Close" button is the mirror's window.
        View mirror = QuickUser.shown("Close").getRootView();
        assertNotNull(mirror.findViewById(R.id.sv_camera_mirror));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        QuickUser.tap(mirror.findViewById(R.id.btn_close_mirror));
        // Having no parent means the close removed the window.
        assertNull(mirror.getParent());
    }
}
