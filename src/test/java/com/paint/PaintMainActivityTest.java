package com.paint;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.cache.MediaStorage;
import com.selsavan.point.view.QuickUser;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Paint, opened from its cell: a stroke drawn on the page is saved as a picture in the paint
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintMainActivityTest {

    @Test
    public void aDrawnStrokeIsSavedInThePaintFolder() throws Exception {
        QuickUser.start();
        QuickUser.runFunction("Paint");
        Activity paint = AppLauncher.launchStarted();
        View page = paint.findViewById(R.id.paint_view);

        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 40, 0));
        for (int x = 30; x <= 120; x += 10) {
            page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, 40, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 120, 40, 0));
        paint.findViewById(R.id.btn_paint_save).performClick();
        QuickUser.answerPermissions(true);
        // The file is written on a worker thread; the screen closes once it is saved.
        for (int i = 0; i < 100 && !paint.isFinishing(); i++) {
            AppLauncher.idle(100);
        }

        File[] saved = new File(MediaStorage.getPaintDir()).listFiles();
        assertEquals(1, saved.length);
        byte[] png = Files.readAllBytes(saved[0].toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(page.getWidth(), picture.getWidth());
        assertEquals(Color.RED, picture.getPixel(70, 40));
        assertEquals(Color.WHITE, picture.getPixel(70, 80));
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());
    }
}
