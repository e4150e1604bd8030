package com.amazon.alexa.vsk.clientlib.internal.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Helper to securely store sensitive credentials on the file system.
 * We use the following naming convention in this file:
 *      key: AES key used for encryption
 *      keyEnt: AES encrypted key, prepared for long term storage
 *      value: AES GCM encrypted value of a single entry's value
 *      row: AES GCM encrypted value prepared for long term storage
 */
public class EncryptionHelper {

    private static final String TAG = "AlexaClient" + "EncryptionHelper";

    /**
     * Alias of the RSA pair in AndroidKeyStore that wraps the AES key. Changing it orphans the
     * stored wrapped key.
     */
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "AlexaVideoVSK";
    private static final int RSA_KEY_LENGTH = 2048;
    private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
    private static final String AES = "AES";
    private static final String RSA = "RSA";
    private static final int AES_KEY_LENGTH = 256;
    private static final String AES_GCM_NOPADDING = "AES/GCM/NoPadding";
    /**
     * Every stored row begins with this many IV bytes; decryptEntry splits on the same length.
     */
    private static final int IV_LENGTH = 16;
    /**
     * Preference key holding the RSA-wrapped, Base64 AES key in plaintext.
     */
    private static final String SP_KEY_ENCRYPTION_ALIAS = "AESEncryptionKeY";
    private static final String SP_KEY_VERSION_ALIAS = "DataStorageEncryptionVersion";
    /**
     * Value written to SP_KEY_VERSION_ALIAS once the version zero migration has run.
     */
    private static final int VERSION_13 = 1;
    private static final String SEPARATOR = "|";

    /**
     * Keys whose plaintext version zero values are re-encrypted during checkForUpgrade.
     */
    public static final List<String> SECURE_KEYS_V0 = Arrays.asList(
            "LastApplicationInstanceId"
    );

    /**
     * Keys whose version zero values are overwritten with an empty string during checkForUpgrade.
     */
    public static final List<String> INSECURE_KEYS_V0 = Arrays.asList(
            "AlexaApiEndpointUrl"
    );

    private static EncryptionHelper instance;
    private KeyStore keyStore;
    private DataStorageHelper dataStorageHelper;

    /**
     * Creates the RSA pair on first use. Any keystore failure is rethrown as
     * IllegalStateException, so constructing DataStorageHelper fails too.
     */
    public EncryptionHelper(@Nonnull Context context, @Nonnull DataStorageHelper dataStorageHelper) {
        this.dataStorageHelper = dataStorageHelper;

        try {
            keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);

            if (keyStore == null) {
                throw new IllegalArgumentException("Keystore is null!");
            } else {
                if (!keyStore.containsAlias(ALIAS)) {
                    generateNewAsymmetricKeys(context);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Generate a new RSA key
     */
    private void generateNewAsymmetricKeys(@Nonnull Context context)
            throws InvalidAlgorithmParameterException, NoSuchProviderException,
            NoSuchAlgorithmException {
        // The certificate is valid from now for 30 years.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 30);
        AlgorithmParameterSpec spec;

        // The key size is set only on SDK 19 and later; older versions use the provider default.
        if (Build.VERSION.SDK_INT >= 19) {
            spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(ALIAS)
                    .setSubject(new X500Principal("CN=" + ALIAS))
                    .setSerialNumber(BigInteger.TEN)
                    .setKeySize(RSA_KEY_LENGTH)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        } else {
            spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(ALIAS)
                    .setSubject(new X500Principal("CN=" + ALIAS))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        }

        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(RSA, ANDROID_KEYSTORE);
        kpGenerator.initialize(spec);
        kpGenerator.generateKeyPair();
    }

    /**
     * Maintenance routine to upgrade the on-device datastore encryption
     * Version zero: values stored as plaintext
     * Version one: values encrypted with AES, the AES key wrapped by an AndroidKeyStore RSA key
     * This function migrates a version zero store to version one.
     */
    protected void checkForUpgrade() {
        // A missing version counts as version zero, so a fresh store runs the migration once, then
        // records VERSION_13.
        Long version = dataStorageHelper.getLong(SP_KEY_VERSION_ALIAS, 0L);
        Log.i(TAG, "Checking DataStore encryption version: " + version);

        if (version.longValue() == 0L) {
            // Upgrade required
            Log.i(TAG, "Upgrading data storage security");

            // Upgrade store
            String plaintext;
            for (String k : SECURE_KEYS_V0) {
                plaintext = dataStorageHelper.getStringUnencrypted(k, "");
                // Empty plaintext is skipped, so keys absent in version zero stay absent.
                if (plaintext != "") {
                    dataStorageHelper.putString(k, plaintext);
                }
            }

            // Cleanse store of deprecated bits
            for (String k : INSECURE_KEYS_V0) {
                dataStorageHelper.putStringUnencrypted(k, "");
            }

            // Finish upgrading
            dataStorageHelper.putLong(SP_KEY_VERSION_ALIAS, VERSION_13);
        }
    }

    /**
     * Build the AES key spec, generating the AES key if it doesn't exist
     */
    private SecretKeySpec generateKeySpec()
            throws IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException,
                KeyStoreException, BadPaddingException, UnrecoverableKeyException,
                InvalidKeyException {
        // Creates and persists the AES key on first use.
        byte[] key = getAESKey();
        if (getAESKey() == null) {
            throw new IllegalArgumentException("Encryption key is null!");
        }

        return new SecretKeySpec(key, AES);
    }

    /**
     * Generate a new AES key and encrypt it with RSA key if not found in shared preferences
     * Returns the raw AES key bytes
     */
    private byte[] getAESKey()
            throws BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException,
                NoSuchPaddingException, KeyStoreException, UnrecoverableKeyException,
                InvalidKeyException {
        // The first call with no stored key generates a 256 bit key, wraps it with the RSA public
        // key and stores it. Losing that preference makes earlier rows undecryptable.
        String keyEnt = dataStorageHelper.getStringUnencrypted(SP_KEY_ENCRYPTION_ALIAS, null);
        byte[] key;

        if (keyEnt != null) {
            return decryptAESKey(keyEnt);
        } else {
            KeyGenerator keyGen = KeyGenerator.getInstance(AES);
            keyGen.init(AES_KEY_LENGTH);
            key = keyGen.generateKey().getEncoded();
            keyEnt = encryptAESKey(key);
            dataStorageHelper.putStringUnencrypted(SP_KEY_ENCRYPTION_ALIAS, keyEnt);
        }
        return key;
    }

    /**
     * Decrypt the encrypted AES key with RSA
     * @param keyEnt base64 representation of the encrypted AES bytes
     * @return AES key bytes
     */
    private byte[] decryptAESKey(String keyEnt)
            throws BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
                NoSuchAlgorithmException, InvalidKeyException, UnrecoverableKeyException,
                KeyStoreException {
        // Only the AndroidKeyStore private key can unwrap the AES key, so rows cannot be read on
        // another device.
        PrivateKey key = (PrivateKey)keyStore.getKey(ALIAS, null);

        byte[] encrypted = null;
        byte[] plaintext;

        Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, key);

        if (keyEnt != null) {
            encrypted = Base64.decode(keyEnt, Base64.NO_WRAP);
        }
        plaintext = cipher.doFinal(encrypted);

        return plaintext;
    }

    /**
     * Encrypt the AES key with RSA
     * @param key AES key bytes
     * @return a base64 representation of the encrypted AES bytes
     */
    private String encryptAESKey(byte[] key)
            throws NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, KeyStoreException, InvalidKeyException {

        PublicKey publicKey = keyStore.getCertificate(ALIAS).getPublicKey();
        byte[] encryptedKeyBytes;

        Cipher inputCipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        encryptedKeyBytes = inputCipher.doFinal(key);
        return encryptedKeyBytes == null ? null : Base64.encodeToString(encryptedKeyBytes, Base64.NO_WRAP);
    }

    /**
     * Generates the initialization vector for the previously generated AES key
     * @return byte array representation of the initialization vector.
     */
    private static byte[] generateIV() {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per entry; GCM requires an IV never reused with the same key.
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(iv);
        return iv;
    }

    /**
     * Prepares a single AES enciphered entry, for long term storage
     * @param iv initialization vector
     * @param value ciphertext
     * @return string representation of a concatenated AES wrapped value
     */
    public String concatKeyAndIV(byte[] iv, byte[] value) {
        byte[] row = new byte[iv.length + value.length];
        System.arraycopy(iv, 0, row, 0, iv.length);
        System.arraycopy(value, 0, row, iv.length, value.length);

        return "1" + SEPARATOR + Base64.encodeToString(row, Base64.NO_WRAP);
    }

    /**
     * Encrypts a single entry by key
     * @param value plaintext entry to be encrypted
     * @return a string representation of the encrypted AES bytes
     */
    protected String encryptEntry(String value)
            throws BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            NoSuchAlgorithmException, KeyStoreException, InvalidAlgorithmParameterException,
            InvalidKeyException, UnrecoverableKeyException {
        byte[] row;
        byte[] raw = null;
        byte[] iv = generateIV();
        String rowString;

        try {
            if (value != null) {
                raw = value.getBytes("utf-8");
            }
        } catch (UnsupportedEncodingException e) {
        } // will never happen

        Cipher c = Cipher.getInstance(AES_GCM_NOPADDING);
        c.init(Cipher.ENCRYPT_MODE, generateKeySpec(), new IvParameterSpec(iv));

        if (c == null) {
            rowString = "";
        } else {
            row = c.doFinal(raw, 0, raw.length);
            rowString = concatKeyAndIV(iv, row);
        }

        return rowString;
    }

    /**
     * Decrypts a single entry by key
     * @param c a ciphertext entry
     * @return a string representation of the decrypted entry
     */
    protected String decryptEntry(String c)
            throws NoSuchAlgorithmException, BadPaddingException, NoSuchPaddingException,
            KeyStoreException, IllegalBlockSizeException, InvalidAlgorithmParameterException,
            InvalidKeyException, UnrecoverableKeyException {
        // The version digit is not checked; any two leading characters are dropped.
        String s = c.substring(2); // strip first two bytes; version, separator
        byte[] v = null;
        byte[] plainBytes;

        String plaintext = null;

        if (s != null) {
            v = Base64.decode(s, Base64.NO_WRAP);
        }

        Cipher c2 = Cipher.getInstance(AES_GCM_NOPADDING);
        if (c2 == null) {
            return "";
        }
        c2.init(Cipher.DECRYPT_MODE, generateKeySpec(),
                new IvParameterSpec(v, 0, IV_LENGTH));

        // Bytes after the IV hold the ciphertext and GCM tag.
        plainBytes = c2.doFinal(v, IV_LENGTH, v.length - IV_LENGTH);

        if (plainBytes != null) {
            try {
                plaintext = new String(plainBytes, "utf-8");
            } catch (UnsupportedEncodingException e) {
            } // will never happen
        } else {
            plaintext = "";
        }

        return plaintext;
    }
}
