/*
 * Stand-in for the device's keystore, which Robolectric does not have: a java.security.Provider
 * named "AndroidKeyStore" with the two services that SecureVaultPlugin calls. Its KeyStore loads
 * with null and answers containsAlias and getKey; its AES KeyGenerator takes a KeyGenParameterSpec
 * and keeps the key it generates under the spec's alias. Keys live as long as the provider, not in
 * hardware. The AES/GCM work itself stays with the JVM's providers.
 */
package com.renvetro.memovault.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super(NAME, "1.0", "Stand-in for the device keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(keys);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(keys);
            }
        });
    }

    /**
     * Replaces any earlier instance, so each start begins with an empty keystore.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStub());
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not in this stand-in");
    }

    private static final class Store extends KeyStoreSpi {
        private final Map<String, SecretKey> keys;

        Store(Map<String, SecretKey> keys) {
            this.keys = keys;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore loads with null only");
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        // The plugin calls none of the rest.
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw unsupported();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw unsupported();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw unsupported();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw unsupported();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw unsupported();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw unsupported();
        }

        /**
         * Deleting, listing and counting aliases throw here, unlike the device keystore, which
         * supports all three.
         */
        @Override
        public void engineDeleteEntry(String alias) {
            throw unsupported();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw unsupported();
        }

        @Override
        public int engineSize() {
            throw unsupported();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw unsupported();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw unsupported();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw unsupported();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw unsupported();
        }
    }

    private static final class Generator extends KeyGeneratorSpi {
        private final Map<String, SecretKey> keys;
        private final SecureRandom random = new SecureRandom();
        private KeyGenParameterSpec spec;

        Generator(Map<String, SecretKey> keys) {
            this.keys = keys;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw unsupported();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw unsupported();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The device keystore makes 128-bit AES keys unless the spec names a size.
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            // Here the key is a plain SecretKeySpec with readable bytes and none of the spec's
            // purposes, block modes or paddings, unlike a device keystore key, which gives no
            // encoded bytes and is held to those limits.
            SecretKey key = new SecretKeySpec(material, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
