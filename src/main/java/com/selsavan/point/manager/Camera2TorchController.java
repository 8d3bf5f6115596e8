/*
 * Turns the flash on and off on each toggle. The constructor looks up the first camera with a
 * flash, and toggleTorch looks again for as long as none has been found. From API 23 one
 * setTorchMode call flips the light. Below that, openTorchSession opens the camera asynchronously,
 * its onOpened calls startSession, and onConfigured starts a repeating torch request; closeCamera
 * undoes every step and clears torchOn. No handler is passed, so the callbacks arrive on the
 * caller's looper and share torchOn with later toggles.
 */
package com.selsavan.point.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.view.Surface;

import com.selsavan.point.shortcut.ToastUtil;
import com.think.touchmaster.white.R;

import java.util.Arrays;

/**
 * The torch through camera2, used by FlashManager on Lollipop and later: setTorchMode from
 * Marshmallow on; on Lollipop a capture session that keeps the flash in torch mode while it is
 * open.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2TorchController {

    private CameraManager cameraManager;
    private String cameraId;
    private boolean torchOn;

    // Lollipop only: the open camera and its session while the torch is on.
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    Camera2TorchController(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraId = findFlashCamera();
    }

    /**
     * The first camera that has a flash, or null.
     */
    private String findFlashCamera() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // The characteristic is a Boolean that can be null, so a null is treated like
                // false.
                Boolean flash = cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash != null && flash) {
                    return id;
                }
            }
        } catch (Exception e) {
            // Any failure while listing ends the search with null, the same as a device without a
            // flash.
            e.printStackTrace();
        }
        return null;
    }

    void toggleTorch(Context context) {
        // A camera that was missing at construction is searched for again on every toggle; if
        // there is still none, the toggle does nothing.
        if (cameraId == null) {
            cameraId = findFlashCamera();
            if (cameraId == null) {
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager.setTorchMode(cameraId, !torchOn);
                // The flag flips only after setTorchMode returns, so a failed call leaves the
                // state as it was and shows the toast instead.
                torchOn = !torchOn;
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(R.string.tip_camera_other_using);
            }
        } else if (torchOn) {
            closeCamera();
        } else {
            openTorchSession();
        }
    }

    boolean isTorchOn() {
        return torchOn;
    }

    private void openTorchSession() {
        try {
            // Marked on at once so a second tap while the camera opens turns it off again.
            torchOn = true;
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // The device is stored before the check so that closeCamera can close it when
                    // a second toggle has already cleared torchOn.
                    cameraDevice = camera;
                    if (!torchOn) {
                        closeCamera();
                        return;
                    }
                    startSession();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Stored so that closeCamera closes this device and releases whatever the
                    // session holds.
                    cameraDevice = camera;
                    closeCamera();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    cameraDevice = camera;
                    closeCamera();
                    ToastUtil.showToast(R.string.tip_camera_other_using);
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            // openCamera threw, so no callback will come; the flag set above is reset here.
            torchOn = false;
            ToastUtil.showToast(R.string.tip_camera_other_using);
        }
    }

    /**
     * A capture session needs a target, so an off-screen texture takes the frames nobody shows.
     */
    private void startSession() {
        try {
            surfaceTexture = new SurfaceTexture(0);
            // The buffer size is set on the texture before the Surface is made from it.
            surfaceTexture.setDefaultBufferSize(640, 480);
            surface = new Surface(surfaceTexture);
            cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        // The request targets the session's only surface, and repeating it keeps
                        // the flash in torch mode until the session is closed.
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        session.setRepeatingRequest(builder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        // A failure at this point still leaves an open device and session, so
                        // everything is torn down and torchOn goes false.
                        closeCamera();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    closeCamera();
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            closeCamera();
        }
    }

    /**
     * Each resource is closed, from session to texture, and set to null, so calling this again or
     * from several callbacks does nothing more.
     */
    private void closeCamera() {
        torchOn = false;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
