/*
 * Encrypts and decrypts string preferences with AES-GCM. key hashes the caller's secret with
 * SHA-256 into a 256-bit AES key. putString stores base64 of a random 12-byte IV followed by the
 * ciphertext and tag, and getString splits that layout apart again. Reading with a different
 * secret, or reading damaged data, fails the GCM check and yields the default.
 */
package com.vallenex.android.utils;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Preferences kept encrypted (AES-GCM with a key derived from a secret of the caller), for
 * credentials and accounts stored on the device.
 */
public final class CryptoUtils {

    private static final String TAG = "CryptoUtils";
    private static final int IV_LENGTH = 12;

    private CryptoUtils() {
    }

    private static SecretKeySpec key(String secret) throws Exception {
        // SHA-256 always gives 32 bytes, so a secret of any length yields an AES-256 key, and the
        // same secret always gives the same key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(secret).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    /** The decrypted value of the key, or the default when absent or unreadable. */
    public static String getString(String secret, SharedPreferences prefs, String key, String defaultValue) {
        String stored = prefs.getString(key, null);
        if (stored == null || stored.isEmpty()) {
            return defaultValue;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first IV_LENGTH bytes are the IV, and 128 is the tag length in bits; doFinal
            // then decrypts the rest and checks the tag, throwing on a wrong key or altered bytes.
            cipher.init(Cipher.DECRYPT_MODE, key(secret), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            ItvLog.w(TAG, "Can't read " + key, e);
            return defaultValue;
        }
    }

    /** Puts the value, encrypted, in the editor (a null value removes the key). */
    public static void putString(String secret, SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for every write, so the same value stored twice is stored as
            // different text; GCM must not reuse an IV with one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout: the IV, then the ciphertext with the 16-byte tag at its end. "abc" takes 12
            // + 3 + 16 = 31 bytes, which is 44 base64 characters.
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            // The editor is not committed here; the caller applies or commits it.
            editor.putString(key, Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (Exception e) {
            // On failure nothing is put, so the editor leaves the key as it was.
            ItvLog.w(TAG, "Can't store " + key, e);
        }
    }
}
