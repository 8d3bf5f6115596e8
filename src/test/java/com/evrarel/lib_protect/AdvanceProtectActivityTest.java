/*
 * Robolectric walk through the lock-method screen with a fingerprint sensor present. The stored
 * protect type goes 0, 1, 2 and back to 0 as rows are tapped, and leaving an active method takes
 * effect only after it is confirmed. LockSteps supplies the sensor, the companion app's state and
 * row lookup, and getProtectType reads the stored choice after each step.
 */
package com.evrarel.lib_protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.selsavan.point.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvanceProtectActivityTest {

    /**
     * Rows are found by their visible title, and their state is read from the radio button inside.
     */
    private static boolean checked(Activity screen, String title) {
        return ((RadioButton) LockSteps.row(screen, title).findViewById(android.R.id.checkbox)).isChecked();
    }

    @Test
    public void choosesStoresAndLeavesOnlyOnceConfirmed() {
        ShadowFingerprintManager sensor = LockSteps.sensor(true);
        Activity screen = LockSteps.openLockMethod(LockSteps.start());
        assertEquals(AdvanceProtectActivity.class, screen.getClass());
        assertTrue(checked(screen, "None"));

        // The companion app is absent: the screen says so and offers its store page.
        LockSteps.tapRow(screen, "AppLock");
        assertEquals("Install AppLock first", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.evrarel.applock", shadowOf(AppLauncher.app()).getNextStartedActivity().getDataString());
        // Tapping the companion row while that app is missing leaves the stored type at 0.
        assertEquals(0, FingerprintUtils.getProtectType(screen));

        LockSteps.tapRow(screen, "Fingerprint");
        assertEquals(1, FingerprintUtils.getProtectType(screen));
        assertEquals("Lock method: Fingerprint", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen, "Fingerprint"));

        // AppLock needs its password set first; leaving the fingerprint then asks for the finger.
        LockSteps.installCompanion(false);
        LockSteps.tapRow(screen, "AppLock");
        assertEquals("Open AppLock and set a password first", ShadowToast.getTextOfLatestToast());
        LockSteps.CompanionState.passwordSet = true;
        LockSteps.tapRow(screen, "AppLock");
        // Still 1 right after the tap: the switch waits for a successful fingerprint.
        assertEquals(1, FingerprintUtils.getProtectType(screen));
        sensor.authenticationSucceeds();
        AppLauncher.idle(100);
        assertEquals(2, FingerprintUtils.getProtectType(screen));
        assertEquals("Lock method: AppLock", ShadowToast.getTextOfLatestToast());

        // Leaving AppLock asks the companion's password check; the user confirms it there.
        LockSteps.tapRow(screen, "None");
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.evrarel.applock.action.VERIFY_PASSWORD", check.intent.getAction());
        assertEquals("com.evrarel.applock", check.intent.getPackage());
        // The type holds at 2 until the companion's check returns RESULT_OK.
        assertEquals(2, FingerprintUtils.getProtectType(screen));
        shadowOf(screen).receiveResult(check.intent, Activity.RESULT_OK, new Intent());
        AppLauncher.idle(100);
        assertEquals(0, FingerprintUtils.getProtectType(screen));
        assertTrue(checked(screen, "None"));
    }
}
