package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

/**
 * Screenshot from its cell: the panel and the dot go, the user allows the capture, one frame of the
 * screen is saved in Pictures/Screenshots and notified, and the dot comes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenshotActivityTest.Mirroring.class)
public class ScreenshotActivityTest {

    /**
     * The device's screen mirroring: notes the surface a virtual display mirrors into.
     */
    @Implements(MediaProjection.class)
    public static class Mirroring {
        static Surface surface;
        @RealObject
        MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            Mirroring.surface = surface;
            return reflector(ProjectionReflector.class, real)
                    .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    /**
     * The system's consent dialog, allowed: its result carries the projection's token.
     */
    private static Intent allowCapture() {
        final Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        if (method.getName().equals("asBinder")) {
                            return token;
                        }
                        return type == boolean.class ? (Object) true : type == int.class ? (Object) 0 : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return data;
    }

    @Test
    public void screenshotIsSavedAndNotifiedAndTheDotComesBack() throws Exception {
        QuickUser.start();
        QuickUser.runFunction("Screenshot");
        AppLauncher.idle(500);
        assertFalse(MainDialogLayer.getInstance().isShowing());
        assertFalse(SmallDotLayer.getInstance().isVisible());

        Activity capture = AppLauncher.launchStarted();
        ShadowActivity.IntentForResult consent = shadowOf(capture).getNextStartedActivityForResult();
        shadowOf(capture).receiveResult(consent.intent, Activity.RESULT_OK, allowCapture());
        AppLauncher.idle(500);

        // The device composes a frame of the screen into the mirror. (The host's image reader
        // hands the frame on without its pixels, so only the picture's size is checked below.)
        Canvas screen = Mirroring.surface.lockCanvas(null);
        screen.drawColor(Color.BLUE);
        Mirroring.surface.unlockCanvasAndPost(screen);
        for (int i = 0; i < 100 && !capture.isFinishing(); i++) {
            AppLauncher.idle(100);
        }

        File[] shots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").listFiles();
        assertEquals(1, shots.length);
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        DisplayMetrics screenSize = AppLauncher.app().getResources().getDisplayMetrics();
        assertEquals(screenSize.widthPixels, shot.getWidth());
        assertEquals(screenSize.heightPixels, shot.getHeight());

        NotificationManager nm = (NotificationManager) AppLauncher.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getNotification(65535);
        assertEquals("Screenshot saved", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(shots[0].getPath(), shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("extra_background"));

        // The system destroys the finished screen.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(capture);
        assertTrue(SmallDotLayer.getInstance().isVisible());
    }
}
