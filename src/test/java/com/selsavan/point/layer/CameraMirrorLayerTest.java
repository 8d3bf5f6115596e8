package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.view.QuickUser;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The mirror: the front camera's picture over the screen until its close button.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraMirrorLayerTest {

    private static View mirror() {
        for (View window : AppLauncher.windows()) {
            if (window.findViewById(R.id.sv_camera_mirror) != null && window.getParent() != null) {
                return window;
            }
        }
        return null;
    }

    @Test
    public void mirrorShowsTheFrontCameraUntilClosed() {
        // The device's cameras: a back one, then a front one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        QuickUser.start();

        QuickUser.runFunction("Mirror");
        View mirror = mirror();
        assertTrue(mirror.isShown());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        QuickUser.tap(mirror.findViewById(R.id.btn_close_mirror));
        assertNull(mirror());
    }
}
