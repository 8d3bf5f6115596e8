/*
 * Checks the default functions page and the flashlight cell. A back camera with a flash is
 * registered before start, and the grid then shows eight functions and the add cell, whose ids are
 * stored at once. Running the flashlight the first time goes through the permission step and turns
 * the torch on. A later tap on the cell turns it off and swaps the icon in place.
 */
package com.selsavan.point.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.db.DataSave;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;

/**
 * The functions page as a new user finds it, and the flashlight run from it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickFuncViewTest {

    /**
     * The resource id the cell's icon drawable was created from, read through its shadow, so tests
     * can compare drawables by id.
     */
    private static int icon(RecyclerView grid, String title) {
        ImageView icon = (ImageView) QuickUser.cell(grid, title).findViewById(R.id.iv_quick_app);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void defaultsFillTheGridAndTheFlashlightCellTogglesTheTorch() {
        // The device's back camera, with a flash.
        CameraManager cameras = AppLauncher.app().getSystemService(CameraManager.class);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(back)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", back);
        QuickUser.start();
        QuickUser.openPanel();
        RecyclerView grid = QuickUser.page(0);

        assertEquals(Arrays.asList("Screenshot", "Flashlight", "Clean memory", "Recording", "QR scanner",
                "Mirror", "Paint", "Files", "+"), QuickUser.titles(grid));
        assertEquals(Arrays.asList("61443", "61447", "61444", "61448", "61446", "61449", "61445", "61450"),
                DataSave.getDefault().getStringList("key_quick_func_list"));
        assertEquals(R.drawable.ic_func_screenshot, icon(grid, "Screenshot"));
        assertEquals(R.drawable.ic_func_flashlight_close, icon(grid, "Flashlight"));

        // First use asks for the camera; the panel closes and opens again.
        QuickUser.runFunction("Flashlight");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The grid is fetched again after reopening rather than reused from before the permission
        // step.
        QuickUser.openPanel();
        grid = QuickUser.page(0);
        assertEquals(R.drawable.ic_func_flashlight_open, icon(grid, "Flashlight"));

        // The permission is now held, so this tap toggles the torch straight away and the icon
        // changes on the same grid.
        QuickUser.tap(QuickUser.cell(grid, "Flashlight"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.ic_func_flashlight_close, icon(grid, "Flashlight"));
    }
}
