/*
 * Sets up a fingerprint check bound to an Android Keystore key. The constructor runs its steps in
 * order: get the keystore and an AES key generator, generate a key under a fixed alias, and build
 * an AES/CBC/PKCS7Padding cipher. It then initialises the cipher for encryption with that key, and
 * only then wraps it in a CryptoObject and creates the authenticator. If key generation or cipher
 * setup fails, authenticator stays null, and startListening and stopListening then do nothing.
 */
package com.evrarel.lib_protect;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class FingerprintAuthManager {
    private Context context;
    /**
     * Stays null unless every setup step in the constructor succeeds.
     */
    public FingerprintAuthenticator authenticator;
    private FingerprintManagerCompat fingerprintManager;
    private FingerprintManagerCompat.CryptoObject cryptoObject;

    private KeyGenerator keyGenerator;
    private KeyStore keyStore;
    private Cipher cipher;

    @TargetApi(Build.VERSION_CODES.M)
    public FingerprintAuthManager(Context context, FingerprintAuthenticator.AuthenticationListener listener) {
        this.context = context;
        fingerprintManager = FingerprintManagerCompat.from(context);
        keyGenerator = createKeyGenerator();
        keyStore = createKeyStore();
        if (createKey()) {
            cipher = createCipher(keyStore);
            if (initCipher()) {
                cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
                createAuthenticator(listener);
            }
        }
    }

    private boolean initCipher() {
        try {
            // The keystore must be loaded before getKey. The alias matches the one createKey
            // generates under, so the key made there is the one used here.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("EvraRelFingerPrintLockKey", null);
            // Any exception here, including one from a null cipher or key, gives false and stops
            // the setup.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Cipher createCipher(KeyStore keyStore) {
        try {
            // Returns null when this transformation is not available.
            return Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (Exception e) {
            return null;
        }
    }

    public void startListening() {
        if (authenticator != null) {
            authenticator.authenticate(cryptoObject);
        }
    }

    public void stopListening() {
        if (authenticator != null) {
            authenticator.cancel();
        }
    }

    public void createAuthenticator(FingerprintAuthenticator.AuthenticationListener listener) {
        authenticator = new FingerprintAuthenticator.AuthenticatorFactory(fingerprintManager).create(context, listener);
        if (!authenticator.isFingerprintAvailable()) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean createKey() {
        try {
            keyStore.load(null);
            // The key can be used only after user authentication. Its block mode and padding must
            // match the cipher transformation built in createCipher.
            keyGenerator.init(new KeyGenParameterSpec.Builder("EvraRelFingerPrintLockKey", 3).setBlockModes("CBC").setUserAuthenticationRequired(true).setEncryptionPaddings("PKCS7Padding").build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            // A failure here, for example from a null generator or keystore, stops all later setup
            // in the constructor.
            return false;
        }
        return true;
    }

    public KeyStore createKeyStore() {
        try {
            return KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            return null;
        }
    }

    public KeyGenerator createKeyGenerator() {
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch (Exception e) {
            keyGenerator = null;
        }

        return keyGenerator;
    }
}
