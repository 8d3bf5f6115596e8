package com.selsavan.point.manager;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.selsavan.point.shortcut.ToastUtil;
import com.think.touchmaster.white.R;

import java.io.IOException;

/**
 * Drives the flash through the legacy Camera API. One Camera instance is kept open while the torch
 * is on and released when it goes off.
 */
class FlashlightController {

    private Camera camera;
    private boolean torchOn;

    private void prepareCamera(Context context) {
        openCamera(context);
    }

    /**
     * This method will toggle the torch mode of the camera.
     */
    void toggleTorch(Context context) {
        prepareCamera(context);
        // camera is null when the device lists no flash feature or Camera.open failed, and the
        // toggle then does nothing.
        if (camera != null) {
            Camera.Parameters p = camera.getParameters();

            // Whether to switch on or off is decided from the camera's current flash mode, not
            // from torchOn.
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                camera.stopPreview();
                // Released and nulled so the next toggle reopens the camera through openCamera.
                camera.release();
                camera = null;
                torchOn = false;
            } else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                try {
                    // startPreview needs a preview target, so an off-screen texture is supplied
                    // because nothing is displayed.
                    camera.setPreviewTexture(new SurfaceTexture(0));

                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.startPreview();
                torchOn = true;
            }

        }
    }

    /**
     * This method check the status of the torch.
     *
     * @return true if the torch is turned on, false otherwise.
     */
    public boolean isTorchOn() {
        // Cached flag that only toggleTorch changes.
        return torchOn;
    }

    /**
     * This method will open the device camera ready to use the
     * camera flashlight.
     *
     * @return Camera device instance if the flash is supported, null
     * otherwise.
     */
    public Camera openCamera(Context context) {
        if (hasFlashFeature(context)) {
            if (camera == null) {
                try {
                    // This throws when the camera is in use elsewhere, and camera then stays null.
                    camera = Camera.open();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(R.string.tip_camera_other_using);
                }
            }
            return camera;
        }

        return null;
    }

    /**
     * This method will check if the flash is supported by the device.
     *
     * @return true if the flash is supported, false otherwise.
     */
    public boolean hasFlashFeature(Context context) {
        boolean hasFlashFeature = false;
        FeatureInfo[] list = context.getPackageManager().getSystemAvailableFeatures();

        // Checks if the camera flash is one of the system features
        for (FeatureInfo feature : list) {
            if (PackageManager.FEATURE_CAMERA_FLASH.equals(feature.name)) {
                hasFlashFeature = true;
                break;
            }
        }

        if (!hasFlashFeature) return false;

        return true;
    }


}
