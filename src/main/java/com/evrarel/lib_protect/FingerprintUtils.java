/*
 * Static helpers for the protection setting and for fingerprint checks. The chosen type is stored
 * as an int under one key in the default preferences, and reads as 0 when unset. The hardware and
 * enrollment checks return false below API 23. showFingerprintDialog builds a
 * FingerprintAuthManager only when fingerprints are enrolled, starts listening and shows the
 * scanner dialog. Its wrapped listener updates the state view before passing each result on, and
 * any dismissal of the dialog stops listening.
 */
package com.evrarel.lib_protect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.evrarel.widget.DialogBuilder;

public class FingerprintUtils {

    public static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * sdkVersion > 22 means API 23 or later, the level FingerprintManager needs.
     */
    public static final boolean isMarshmallow = sdkVersion > 22;

    /**
     * These values are what gets persisted, so changing them would change the meaning of saved
     * settings.
     */
    public static final int Fingerprint_Protect_None = 0;
    public static final int Fingerprint_Protect = 1;
    public static final int Advance_Protect = 2;

    public FingerprintUtils() {
    }

    public static int getProtectType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_advance_protected_type", 0);
    }

    public static FingerprintAuthManager createFingerprintHelper(Context context, FingerprintAuthenticator.AuthenticationListener authenticationListener) {
        // Returns null below API 23 or with no enrolled fingerprint, and callers must handle that.
        return isMarshmallow && hasEnrolledFingerprint(context) ? new FingerprintAuthManager(context, authenticationListener) : null;
    }

    public static DialogBuilder showFingerprintDialog(final Activity activity, final FingerprintAuthenticator.AuthenticationListener listener) {
        return showFingerprintDialog(activity, listener, null);
    }

    public static DialogBuilder showFingerprintDialog(final Activity activity, final FingerprintAuthenticator.AuthenticationListener listener, final PopupWindow.OnDismissListener dismissListener) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_fingerprint_scanner, null);
        final FingerPrintStateView stateView = (FingerPrintStateView) v.findViewById(R.id.lib_protect_fingerprint_state_view);

        final FingerprintAuthManager authManager = createFingerprintHelper(activity, new FingerprintAuthenticator.AuthenticationListener() {
            @Override
            public void onSuccess() {
                // State 1 flashes the icon green, and state 2 in onFailed flashes it red.
                stateView.setState(1);

                if(listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(int code, CharSequence msg) {

                // Errors leave the state view unchanged.
                if(listener != null) {
                    listener.onError(code, msg);
                }
            }

            @Override
            public void onFailed() {
                stateView.setState(2);

                if(listener != null) {
                    listener.onFailed();
                }
            }
        });

        DialogBuilder dialogBuilder;

        // With no manager, no dialog is shown and null is returned, so the caller's listener is
        // never called.
        if(authManager == null)
            return null;

        authManager.startListening();
        dialogBuilder = new DialogBuilder(activity, R.style.lib_protect_dialog_fingerprint_scanner);
        dialogBuilder.setView(v, true);
        dialogBuilder.setCanceledOnTouchOutside(true).setCancelable(true);
        dialogBuilder.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal ends the scan, so no results arrive after the dialog is gone.
                authManager.stopListening();

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        }).show();

        return dialogBuilder;
    }

    public static void setProtectType(Context context, int value) {
        // commit writes on the calling thread before returning.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("key_advance_protected_type", value).commit();
    }

    @TargetApi(23)
    public static boolean hasEnrolledFingerprint(Context context) {
        boolean result = false;

        if(isMarshmallow) {
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            // A missing manager, no sensor or no enrolled fingerprint each give false.
            result = fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }

        return result;
    }

    @TargetApi(23)
    public static boolean hasFingerprintHardware(Context context) {
        boolean result = false;

        if(!isMarshmallow) {
            return false;
        }

        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        // Unlike hasEnrolledFingerprint, this ignores enrollment, so the fingerprint row is listed
        // even before any finger is added.
        result = fingerprintManager != null && fingerprintManager.isHardwareDetected();

        return result;
    }
}
