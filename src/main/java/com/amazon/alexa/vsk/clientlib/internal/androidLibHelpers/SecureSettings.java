/*
 * Reads one platform secure setting through the library's shared application context.
 */
package com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers;

import android.provider.Settings;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;

public class SecureSettings {

    /** The device's Android id, read through the initialized library's context; may be null. */
    public String getAndroidId() {
        // The context is dereferenced without a check, so this needs the library initialized
        // first, unlike NetworkUtils.
        return Settings.Secure.getString(
                AlexaClientManager.getSharedInstance().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
