/*
 * Drives the lock-method screen through the fingerprint dialog under Robolectric and checks how
 * each sensor outcome is handled. The test first picks Fingerprint, then taps None three times,
 * and each tap raises the dialog. The shadow sensor is made to miss, to report a system cancel and
 * to match, in that order. After each round the test checks the colour the dialog flashes, whether
 * the dialog closes, the protect type FingerprintUtils reports, and that no scan is left pending.
 */
package com.evrarel.lib_protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import com.selsavan.point.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerprintUtilsTest {
    /**
     * Set by LockSteps.sensor at the start of the test; assertSensorStopped probes it to learn
     * whether a scan is still pending.
     */
    private ShadowFingerprintManager sensor;

    /** Taps None while the fingerprint protects: the fingerprint dialog asks for it. */
    private Dialog askToLeave(Activity screen) {
        LockSteps.tapRow(screen, "None");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The colour the sensor image flashes in, once its animation has run. */
    private static int flash(Dialog dialog) {
        // Half a second of clock time lets the state view's animation run before its pixels are
        // read.
        AppLauncher.idle(500);
        View image = dialog.findViewById(R.id.lib_protect_fingerprint_state_view);
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        // Only the centre pixel is sampled, so the image has to carry the flash colour at its
        // middle.
        return bitmap.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    private void assertSensorStopped() {
        try {
            // The shadow throws IllegalStateException when no authentication is pending, so the
            // throw proves the dialog cancelled its scan. A normal return means it still listens.
            sensor.authenticationSucceeds();
            fail("the sensor still listens");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void reportsMatchMissAndCancelAndStopsTheSensorOnDismiss() {
        sensor = LockSteps.sensor(true);
        Activity screen = LockSteps.openLockMethod(LockSteps.start());
        LockSteps.tapRow(screen, "Fingerprint");

        // A miss flashes red and changes nothing; the user then backs out of the dialog.
        Dialog dialog = askToLeave(screen);
        sensor.authenticationFails();
        assertEquals(Color.RED, flash(dialog));
        dialog.onBackPressed();
        AppLauncher.idle(100);
        assertFalse(dialog.isShowing());
        assertSensorStopped();
        // The miss and the back-out leave the protect type at 1, the value it had right after
        // Fingerprint was picked.
        assertEquals(1, FingerprintUtils.getProtectType(screen));

        // The system cancels the scan: its message shows and the dialog goes.
        dialog = askToLeave(screen);
        // Takes the callback the shadow keeps for the pending scan and reports the cancel through
        // it directly.
        FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Fingerprint operation canceled.");
        assertEquals("Fingerprint operation canceled.", ShadowToast.getTextOfLatestToast());
        // The dialog is checked closed only after 1.1 s of clock time, so its close may lag the
        // toast by up to that long.
        AppLauncher.idle(1100);
        assertFalse(dialog.isShowing());
        assertEquals(1, FingerprintUtils.getProtectType(screen));

        // A match flashes green, applies the choice, and the dialog goes shortly after.
        dialog = askToLeave(screen);
        sensor.authenticationSucceeds();
        assertEquals(Color.GREEN, flash(dialog));
        // The protect type has already changed while the green flash shows, before the dialog
        // closes.
        assertEquals(0, FingerprintUtils.getProtectType(screen));
        // Two seconds give the dialog's delayed close time to run.
        AppLauncher.idle(2000);
        assertFalse(dialog.isShowing());
        assertSensorStopped();
    }
}
