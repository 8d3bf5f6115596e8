/*
 * Opens the recorder from the panel's quick function grid as a returning user, with audio and
 * storage permission granted. It checks that exactly one window is added, sized 320 by 470, whose
 * content root matches the popup rectangle and shows the record button. A Back press, sent to the
 * layer as key down then up, must remove that window.
 */
package com.selsavan.point.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.shortcut.ScreenUtil;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullScreenLayerTest {

    /** The recorder, from the panel's quick functions, fills the screen with its panel. */
    @Test
    public void recorderShowsFullScreenWithItsContent() {
        SmallDotLayerTest.returningUser();
        shadowOf(AppLauncher.app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppLauncher.start();
        SmallDotLayerTest.tapDot();
        int windows = AppLauncher.windows().size();
        RecyclerView grid = (RecyclerView) MainDialogLayer.getInstance().getView().findViewById(R.id.rv_quick_func);
        String label = AppLauncher.app().getString(R.string.func_recording);
        // The grid is searched by the localized label, not by position. Cells without a title view
        // are skipped, and the loop goes on through the rest after clicking a match.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.tv_quick_app);
            if (title != null && label.equals(title.getText().toString())) {
                grid.getChildAt(i).performClick();
            }
        }
        AppLauncher.idle(1000);
        List<View> now = AppLauncher.windows();
        // The new window is the one appended after those counted before the tap.
        assertEquals(windows + 1, now.size());
        View layer = now.get(windows);
        assertEquals(320, layer.getWidth());
        assertEquals(470, layer.getHeight());
        ViewGroup content = (ViewGroup) layer.findViewById(R.id.layout_common_root);
        assertEquals(ScreenUtil.getPopupRect().width(), content.getWidth());
        assertEquals(ScreenUtil.getPopupRect().height(), content.getHeight());
        assertTrue(content.getChildAt(0).findViewById(R.id.btn_recording).isShown());

        // Both halves of the key press are dispatched, as a real key produces them.
        layer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        layer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppLauncher.idle(1000);
        assertFalse(AppLauncher.windows().contains(layer));
    }
}
