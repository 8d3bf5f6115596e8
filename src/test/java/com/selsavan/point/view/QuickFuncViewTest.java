package com.selsavan.point.view;

import static com.selsavan.point.view.QuickUser.cell;
import static com.selsavan.point.view.QuickUser.openPanel;
import static com.selsavan.point.view.QuickUser.page;
import static com.selsavan.point.view.QuickUser.tap;
import static com.selsavan.point.view.QuickUser.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
 * The quick functions page as a new user finds it, and the flashlight run from it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickFuncViewTest {

    private static int iconOf(RecyclerView grid, String title) {
        ImageView icon = (ImageView) cell(grid, title).findViewById(R.id.iv_quick_app);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void defaultsFillTheGridAndTheFlashlightCellTogglesTheTorch() throws Exception {
        // The device's back camera with its flash.
        CameraManager cameras = (CameraManager) AppLauncher.app().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(back)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", back);

        QuickUser.start();
        openPanel();
        RecyclerView grid = page(0);

        assertEquals(Arrays.asList("Screenshot", "Flashlight", "Clean memory", "Recording", "QR scanner",
                "Mirror", "Paint", "Files", "+"), titles(grid));
        assertEquals(Arrays.asList("61443", "61447", "61444", "61448", "61446", "61449", "61445", "61450"),
                DataSave.getDefault().getStringList("key_quick_func_list"));
        assertEquals(R.drawable.ic_func_screenshot, iconOf(grid, "Screenshot"));
        assertEquals(R.drawable.ic_func_flashlight_close, iconOf(grid, "Flashlight"));

        // First use: the camera permission is asked for, then the torch goes on.
        tap(cell(grid, "Flashlight"));
        QuickUser.answerPermissions(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        openPanel();
        grid = page(0);
        assertEquals(R.drawable.ic_func_flashlight_open, iconOf(grid, "Flashlight"));

        tap(cell(grid, "Flashlight"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.ic_func_flashlight_close, iconOf(grid, "Flashlight"));
    }
}
