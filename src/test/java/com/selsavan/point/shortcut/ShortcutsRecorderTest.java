package com.selsavan.point.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.activity.PermissionActivity;
import com.selsavan.point.layer.RecordingLayer;
import com.selsavan.point.view.QuickUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The recorder function asks for the microphone and storage through PermissionActivity; denied,
 * it tells so and opens nothing; granted, the recorder's panel opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsRecorderTest {

    @Test
    public void recorderOpensOnceItsPermissionsAreGranted() {
        QuickUser.start();

        QuickUser.openPanel();
        QuickUser.tap(QuickUser.cell(QuickUser.page(0), "Recording"));
        Activity asking = AppLauncher.launchStarted();
        assertTrue(asking instanceof PermissionActivity);
        int code = shadowOf(asking).getLastRequestedPermission().requestCode;
        asking.onRequestPermissionsResult(code, shadowOf(asking).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppLauncher.idle(500);
        assertTrue(asking.isFinishing());
        assertEquals("The permission was not granted", ShadowToast.getTextOfLatestToast());
        assertFalse(AppLauncher.windows().contains(RecordingLayer.initView().getView()));

        QuickUser.runFunction("Recording");
        assertTrue(AppLauncher.windows().contains(RecordingLayer.initView().getView()));
    }
}
