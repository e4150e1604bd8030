/*
 * Registers a JCA provider named AndroidKeyStore with two services: an RSA key pair generator that
 * needs an Android KeyPairGeneratorSpec, and a key store that reads the same pairs back. Generated
 * pairs go into a static map keyed by the spec's alias. Every store instance, and every later test
 * in the same class loader, therefore sees keys made earlier. The store returns the private key as
 * the key entry and wraps the public key in a minimal certificate. Writing entries, saving, and
 * looking up an alias by certificate are not supported.
 */
package com.amazon.alexa.vsk.clientlib;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks and which the
 * library's EncryptionHelper asks for by name: RSA key pairs made from a KeyPairGeneratorSpec and
 * kept in memory for the whole test run (the stored AES key stays readable).
 */
public final class InMemoryAndroidKeyStore extends Provider {

    private static final String NAME = "AndroidKeyStore";
    /**
     * Static and concurrent, so it is shared by all Store instances and can be reached from the
     * library's threads. Entries live until deleted or until the class is unloaded.
     */
    private static final Map<String, KeyPair> KEY_PAIRS = new ConcurrentHashMap<>();

    private InMemoryAndroidKeyStore() {
        super(NAME, "1.0", "in-memory AndroidKeyStore for tests");
        // newInstance is overridden to construct the private class directly, so the class name
        // given here is never used to load it.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        // Only RSA is registered, so asking this provider for any other key pair algorithm fails.
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /** Replaces one installed by another test class loader, whose spec class would not match. */
    public static void install() {
        // addProvider refuses a provider whose name is already installed. Removing by name first
        // ensures that this class loader's instance is the one that answers to the name.
        Security.removeProvider(NAME);
        Security.addProvider(new InMemoryAndroidKeyStore());
    }

    private static final class Generator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            // A key size alone is refused, because the alias needed to store the pair only comes
            // with a spec.
            throw new UnsupportedOperationException("needs a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // A spec of any other type, or null, is rejected here.
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("needs a KeyPairGeneratorSpec");
            }
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Real keys come from the JDK's SunRsaSign provider. It is asked for by name so
                // that this provider is not picked again.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // A key size of 0 or less in the spec falls back to 2048 bits.
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair keyPair = generator.generateKeyPair();
                // Generating again under the same alias replaces the stored pair.
                KEY_PAIRS.put(spec.getKeystoreAlias(), keyPair);
                return keyPair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair keyPair = KEY_PAIRS.get(alias);
            return keyPair == null ? null : keyPair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair keyPair = KEY_PAIRS.get(alias);
            // Builds a new certificate object on each call around the stored public key.
            return keyPair == null ? null : new PublicKeyCertificate(keyPair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEY_PAIRS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEY_PAIRS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEY_PAIRS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEY_PAIRS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored alias is a key entry and never a certificate entry.
            return KEY_PAIRS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * KeyStore must be loaded before use. Any stream or password is accepted because the
         * contents already live in the static map.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Carries only the public key, which is all EncryptionHelper takes from the certificate. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            // The type string is only a label. getEncoded returns the public key's encoding, not
            // certificate data.
            super("none");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
