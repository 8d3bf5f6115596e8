/*
 * Picks one torch backend when the singleton is built and routes toggling and state queries to it
 * for the rest of the process. When a Camera2TorchController was created it serves every call;
 * otherwise FlashlightController, which keeps its own Camera and on/off flag, handles them.
 */
package com.selsavan.point.manager;

import android.content.Context;
import android.os.Build;

import com.cyvitec.checker.base.device.DeviceChecks;
import com.selsavan.point.MyApplication;

public class FlashManager {

    public static FlashManager instance;
    private FlashlightController flashlight;
    private Camera2TorchController controller;
    private Context context = MyApplication.getInstance();


    private FlashManager() {
        flashlight = new FlashlightController();
        flashlight.hasFlashFeature(context);
        // Camera2TorchController is used only off Flyme and Samsung and on Lollipop or later.
        // Everywhere else the Camera path is used.
        if (!DeviceChecks.isFlymeDevice() && !DeviceChecks.isSamsung() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            controller = new Camera2TorchController(context);
    }

    public static FlashManager getInstance() {
        if (instance == null) {
            synchronized (FlashManager.class) {
                instance = new FlashManager();
            }
        }
        return instance;
    }

    public void toggleFlash() {
        if (controller != null) {
            controller.toggleTorch(context);
        } else {
            flashlight.toggleTorch(context);
        }
    }

    public boolean isFlashOn() {
        // State is read from the same backend that toggleFlash drives, so it reports the torch
        // this manager actually switched.
        return controller != null ? controller.isTorchOn() : flashlight.isTorchOn();
    }
}
