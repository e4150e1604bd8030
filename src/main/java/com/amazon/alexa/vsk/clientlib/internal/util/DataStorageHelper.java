/*
 * Persists app data in a private SharedPreferences file, sending string and string-set values
 * through EncryptionHelper on write and on read, while longs and the "Unencrypted" methods go
 * straight to the file. Each constructor call opens the file and builds its own EncryptionHelper,
 * and the first instance built becomes the one getInstance returns. checkForDataStoreUpgrade
 * encrypts the plaintext entries left from version zero, so getString on those keys only decodes
 * them after it has run.
 */
package com.amazon.alexa.vsk.clientlib.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * SharedPreferences helper that stores string values encrypted through EncryptionHelper.
 * Writes use apply semantics.
 */
public class DataStorageHelper {

    private static final String TAG = "AlexaClient" + "DataStorageHelper";
    private static final String SHARED_PREFERENCE_NAME =
            "com.amazon.alexa.vskclient.sharedpreference";

    /**
     * Stays null until the first construction; later instances never replace it.
     */
    private static DataStorageHelper instance;
    private SharedPreferences sharedPreferences;
    private EncryptionHelper encryptionHelper;

    public DataStorageHelper(@Nonnull Context context) {
        sharedPreferences =
                context.getSharedPreferences(
                        SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        // EncryptionHelper keeps its wrapped AES key and version marker in this same file through
        // this helper; a keystore failure surfaces here as IllegalStateException.
        encryptionHelper = new EncryptionHelper(context, this);

        if (instance == null) {
            instance = this;
        }
    }

    public static DataStorageHelper getInstance() { return instance; }

    public void checkForDataStoreUpgrade() {
        encryptionHelper.checkForUpgrade();
    }

    public String getString(String key, String defValue) {
        String result = sharedPreferences.getString(key, defValue);
        String decrypted;

        // An absent or empty entry returns the default without touching the cipher.
        if (result == null || result == "") {
            return defValue;
        }

        try {
            decrypted = encryptionHelper.decryptEntry(result);

        } catch (Exception e) {
            // Only the key is logged, and the caller gets the default, so corrupt data and a
            // missing entry look the same.
            Log.e(TAG, "Decryption failed: " + key);
            decrypted = defValue;
        }
        return decrypted;
    }

    public String getStringUnencrypted(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public Set<String> getSet(String key, Set<String> defValue) {
        Set<String> result = new HashSet<>();
        Set<String> stored = sharedPreferences.getStringSet(key, defValue);

        // An empty stored set also yields the default.
        if (stored == null || stored.size() == 0) {
            return defValue;
        }

        // One failing entry discards the whole set: with three rows where the second fails,
        // defValue comes back, not a partial set.
        try {
            Iterator<String> i = stored.iterator();
            String decrypted;

            while (i.hasNext()) {
                decrypted = encryptionHelper.decryptEntry(i.next());
                result.add(decrypted);
            }

            return result;

        } catch (Exception e) {
            Log.e(TAG, "Decryption failed: " + key);
            return defValue;
        }
    }

    public boolean contains(String key) { return sharedPreferences.contains(key); }

    public long getLong(String key, long defValue) { return sharedPreferences.getLong(key, defValue); }

    /**
     * All removals go through one editor and are written asynchronously by apply.
     */
    public void remove(String... keys) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public void putString(String key, String value) {
        String encrypted;

        // Null or empty values write nothing and leave any existing entry as it was, so clearing
        // needs remove.
        if (value == null || value == "") {
            return;
        }

        try {
            // Each call uses a fresh random IV, so writing the same value twice stores different
            // strings.
            encrypted = encryptionHelper.encryptEntry(value);

        } catch (Exception e) {
            Log.e(TAG, "Encryption failed: " + key);
            return;
        }

        sharedPreferences.edit().putString(key, encrypted).apply();
        return;
    }

    public void putSet(String key, Set<String> value) {
        Set<String> encrypted = new HashSet<>();
        String row;

        try {
            // A null set throws inside this try, so it is logged and nothing is written.
            Iterator<String> i = value.iterator();
            while (i.hasNext()) {
                row = encryptionHelper.encryptEntry(i.next());
                encrypted.add(row);
            }

        } catch (Exception e) {
            Log.e(TAG, "Encryption failed: " + key);
            return;
        }

        sharedPreferences.edit().putStringSet(key, encrypted).apply();
        return;
    }

    public void putStringUnencrypted(String key, String value) {
        // Stores the value as-is, including empty strings; the upgrade uses this to blank
        // deprecated keys.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }
}
