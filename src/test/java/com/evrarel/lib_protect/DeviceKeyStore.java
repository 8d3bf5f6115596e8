/*
 * Registers an in-memory JCA provider under the name "AndroidKeyStore" so that code under test can
 * generate AES keys by alias and look them up again on the host JVM. Generator makes a random key
 * and records it in the shared static map, under the alias taken from its KeyGenParameterSpec.
 * Store reads, lists, checks and removes entries in that same map. Because the map is static, keys
 * outlive every KeyGenerator and KeyStore instance and stay for the life of the JVM. install has
 * to run before the code asks for the provider by name.
 */
package com.evrarel.lib_protect;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's key store, which the host lacks: a plain in-memory "AndroidKeyStore" provider
 * holding the AES keys generated under an alias, as the device does.
 */
public class DeviceKeyStore extends Provider {
    /**
     * Shared by every Generator and Store instance and the only state the provider keeps, so a key
     * made through KeyGenerator is found through KeyStore.getKey with the same alias.
     */
    static final Map<String, Key> keys = new HashMap<String, Key>();

    public DeviceKeyStore() {
        super("AndroidKeyStore", 1.0, "the device key store");
        // The JCA builds these classes by name through reflection, so they have to stay public
        // static classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static void install() {
        // Providers are registered by name, so checking first keeps repeated calls from several
        // tests from building another instance.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new DeviceKeyStore());
        }
    }

    public static class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only this init form records an alias. A spec of any other type fails the cast with
            // ClassCastException, and the other init forms leave alias as it was.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Sixteen random bytes give a 128-bit AES key whatever keysize was requested.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // The key is stored before it is returned, so a later KeyStore lookup under the same
            // alias gets this exact object. Generating again under one alias replaces the earlier
            // key.
            keys.put(alias, key);
            return key;
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias yields null.
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Entries are secret keys only, so no alias ever has a certificate, a chain or a creation
         * date.
         */
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Only the key object is kept; the password and the chain are dropped.
            keys.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
    }
}
