/*
 * Drives the screenshot function end to end under Robolectric with native graphics. The quick
 * function hides the panel and the dot, and the capture activity asks for a media projection. The
 * test answers that request with a result carrying a projection binder, then posts one blank frame
 * into the surface the app mirrors into. The Mirroring shadow sits in front of
 * MediaProjection.createVirtualDisplay: it records the surface in a static field and forwards the
 * call to the real method. After the frame, the test waits for the activity to finish, then checks
 * the saved JPEG, the notification and the dot's return on destroy.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.view.QuickUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;

/**
 * Screenshot from its cell: panel and dot go, the user allows the capture, a frame is saved in
 * Pictures/Screenshots and notified, the dot comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenshotActivityTest.Mirroring.class)
public class ScreenshotActivityTest {

    /** The device's mirroring, noting the surface it mirrors into. */
    @Implements(MediaProjection.class)
    public static class Mirroring {
        /**
         * Static, so the test method can read it after the app's own code has called
         * createVirtualDisplay. It holds only the most recent surface passed in, so the test reads
         * it only after the projection result has been delivered and idled.
         */
        static Surface surface;
        @RealObject
        MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            Mirroring.surface = surface;
            // Forwarding through the reflector's @Direct method runs MediaProjection's own body
            // instead of this shadow again, so the app still gets a real VirtualDisplay with its
            // callback and handler.
            return reflector(Real.class, real).createVirtualDisplay(name, width, height, dpi, flags, surface,
                    callback, handler);
        }

        @ForType(MediaProjection.class)
        interface Real {
            @Direct
            VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                    Surface surface, VirtualDisplay.Callback callback, Handler handler);
        }
    }

    @Test
    public void screenshotIsSavedAndNotifiedAndTheDotComesBack() {
        QuickUser.start();
        QuickUser.runFunction("Screenshot");
        // Half a second of idling lets the panel and the dot finish hiding, and lets the capture
        // activity start, before the asserts.
        AppLauncher.idle(500);
        assertFalse(MainDialogLayer.getInstance().isShowing());
        assertFalse(SmallDotLayer.getInstance().isVisible());

        // The system's consent dialog, allowed: its result carries the projection's token.
        Activity capture = AppLauncher.launchStarted();
        // The binder serves as the projection token. attachInterface makes queryLocalInterface on
        // it return the attached IMediaProjection object for that descriptor, so it is handed back
        // in-process without any IPC.
        Binder token = new Binder();
        token.attachInterface(QuickUser.device(IMediaProjection.class, new ArrayList<String>(), token),
                IMediaProjection.class.getName());
        Intent allowed = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // The intent of the activity's pending startActivityForResult is reused. This lets
        // receiveResult deliver RESULT_OK to the same request the consent screen would answer.
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, allowed);
        AppLauncher.idle(500);

        // The device composes a frame into the mirror (the host's reader drops its pixels).
        Mirroring.surface.unlockCanvasAndPost(Mirroring.surface.lockCanvas(null));
        // Polls at most 100 rounds of 100 ms idle time, up to ten seconds of looper time, and
        // stops as soon as the capture activity finishes. The asserts below run either way.
        for (int i = 0; i < 100 && !capture.isFinishing(); i++) {
            AppLauncher.idle(100);
        }

        // listFiles returns null when the directory was never created, so a missing save fails
        // here with a NullPointerException rather than an assertion message. Only the first entry
        // is checked.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").listFiles();
        assertTrue(shots[0].getName().endsWith(".jpg") && shots[0].length() > 0);
        Notification notice = shadowOf(AppLauncher.app().getSystemService(NotificationManager.class)).getNotification(65535);
        assertEquals("Screenshot saved", notice.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent must carry the saved file's path under
        // extra_background, which ties the notice to the same file found on disk.
        assertEquals(shots[0].getPath(), shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("extra_background"));

        // The system destroys the finished screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(capture);
        // Checked only after the explicit destroy, because the test drives the lifecycle itself
        // and finishing alone does not run onDestroy here.
        assertTrue(SmallDotLayer.getInstance().isVisible());
    }
}
