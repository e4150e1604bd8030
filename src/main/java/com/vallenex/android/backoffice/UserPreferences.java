/*
 * Reads and writes a customer's settings on this device through one SharedPreferences file per
 * customer. Getters fall back to a default when a key was never written: no last channel, best
 * quality, the app's own folder, Wi-Fi only, and the volume's id as its title. Only the last
 * played channel has a setter; the download keys are only read here.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences this device keeps for a customer: the last channel played and the download
 * settings (bitrate, storage, networks).
 */
public class UserPreferences {

    /** On which networks downloads may run. */
    public enum NetworkPreferenceType {
        /**
         * The strings in parentheses are what gets stored under the network key, so renaming a
         * constant keeps old saved values readable, but changing a string does not.
         */
        ONLY_WIFI("wifi"),
        WIFI_AND_CELLULAR("wifi_cellular");

        private final String value;

        NetworkPreferenceType(String value) {
            this.value = value;
        }

        /** the stored form */
        public String getValue() {
            return value;
        }
    }

    private static final String KEY_LAST_PLAYED_CHANNEL = "last_played_channel";
    private static final String KEY_DOWNLOAD_BITRATE = "download_preferred_bitrate";
    private static final String KEY_DOWNLOAD_LOCATION = "download_preferred_location";
    private static final String KEY_DOWNLOAD_NETWORK = "download_preferred_network";
    /**
     * This is a prefix that ends in a dot; the storage volume's id is appended to it, so each
     * volume gets its own title key.
     */
    private static final String KEY_STORAGE_TITLE = "storage_title.";
    /** bit/s; 0 lets the downloader take the best quality */
    private static final String DEFAULT_DOWNLOAD_BITRATE = "0";

    private final SharedPreferences preferences;

    public UserPreferences(Context context, String customerId) {
        // The customer id is part of the file name, so customers who share the device never see
        // each other's settings.
        preferences = context.getSharedPreferences("user_preferences_" + customerId, Context.MODE_PRIVATE);
    }

    /** the number of the last channel played, -1 when none */
    public int getLastPlayedChannel() {
        return preferences.getInt(KEY_LAST_PLAYED_CHANNEL, -1);
    }

    public void setLastPlayedChannel(int number) {
        // apply() updates the in-memory values at once and writes to disk in the background, so an
        // immediate get returns the new number.
        preferences.edit().putInt(KEY_LAST_PLAYED_CHANNEL, number).apply();
    }

    /** the bitrate downloads are made at (bit/s, as a decimal string) */
    public String getDownloadPreferredBitrate() {
        return preferences.getString(KEY_DOWNLOAD_BITRATE, DEFAULT_DOWNLOAD_BITRATE);
    }

    /** the folder downloads go to, empty for the app's own */
    public String getDownloadPreferredLocation() {
        return preferences.getString(KEY_DOWNLOAD_LOCATION, "");
    }

    /** a NetworkPreferenceType value; Wi-Fi only unless the customer allowed cellular */
    public String getDownloadPreferredNetwork() {
        // The default is the stored string of ONLY_WIFI, so cellular downloads stay off until
        // something stores the other value.
        return preferences.getString(KEY_DOWNLOAD_NETWORK, NetworkPreferenceType.ONLY_WIFI.getValue());
    }

    /** the name the customer gave the storage volume, its id when none */
    public String getPreferredStorageTitle(String uuid) {
        // Example: for volume "A1" the key is "storage_title.A1"; with no title saved, "A1" itself
        // is returned.
        return preferences.getString(KEY_STORAGE_TITLE + uuid, uuid);
    }
}
