/*
 * Passes the support library's fingerprint callbacks on to the three-method
 * AuthenticationListener. Instances come only from AuthenticatorFactory, which holds the
 * FingerprintManagerCompat. authenticate starts a scan with a fresh CancellationSignal, but only
 * when a sensor and an enrolled fingerprint exist and the screen is on. cancel sets cancelled
 * before signalling, so the error callback that cancelling raises is not passed on.
 */
package com.evrarel.lib_protect;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

public class FingerprintAuthenticator extends FingerprintManagerCompat.AuthenticationCallback {
    private CancellationSignal cancellationSignal;
    private final FingerprintManagerCompat fingerprintManager;
    private final AuthenticationListener listener;
    private final PowerManager powerManager;
    /**
     * Set by cancel and cleared by each authenticate, so only errors from a scan that is still
     * running reach the listener.
     */
    boolean cancelled;

    public interface AuthenticationListener {
        void onSuccess();

        void onError(int i, CharSequence charSequence);

        void onFailed();
    }

    public static class AuthenticatorFactory {
        private final FingerprintManagerCompat fingerprintManager;

        public AuthenticatorFactory(FingerprintManagerCompat fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        public FingerprintAuthenticator create(Context context, AuthenticationListener listener) {
            return new FingerprintAuthenticator(context, this.fingerprintManager, listener);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private FingerprintAuthenticator(Context context, FingerprintManagerCompat fingerprintManager, AuthenticationListener listener) {
        this.powerManager = (PowerManager) context.getSystemService(PowerManager.class);
        this.fingerprintManager = fingerprintManager;
        this.listener = listener;
    }

    @TargetApi(20)
    public static boolean isScreenOn(PowerManager powerManager) {
        // Uses isInteractive on API 20 and later, and the older isScreenOn below that.
        return FingerprintUtils.sdkVersion >= 20 ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        if (this.listener != null) {
            this.listener.onSuccess();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (this.listener != null) {
            this.listener.onFailed();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!this.cancelled && this.listener != null) {
            this.listener.onError(errMsgId, errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    public void authenticate(FingerprintManagerCompat.CryptoObject crypto) {
        // If this check fails, no scan starts and none of the callbacks will fire.
        if (isFingerprintAvailable() && isScreenOn(this.powerManager)) {
            this.cancellationSignal = new CancellationSignal();
            this.cancelled = false;
            // Flags 0 and a null handler are passed, and results come back to this object's
            // callback methods.
            this.fingerprintManager.authenticate(crypto, 0, this.cancellationSignal, this, null);
        }
    }

    public boolean isFingerprintAvailable() {
        return this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints();
    }

    public void cancel() {
        // A repeat call, or one made before any authenticate, does nothing because the signal has
        // been cleared.
        if (this.cancellationSignal != null) {
            this.cancelled = true;
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }
}
