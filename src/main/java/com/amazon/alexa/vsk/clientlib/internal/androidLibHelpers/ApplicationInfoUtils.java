/*
 * Reads two facts about the host app through the application Context held by AlexaClientManager's
 * shared instance: its user-visible label, and the client library version declared as manifest
 * meta-data.
 */
package com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

public class ApplicationInfoUtils {

    private static final String TAG = "ApplicationInfoUtils";

    private static final String CLIENT_VERSION_METADATA_NAME = "com.amazon.alexa.vsk.clientlib.version";

    /** Load user-visible label for Android application. */
    public String loadApplicationLabel() {
        Context appContext = AlexaClientManager.getSharedInstance().getApplicationContext();
        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        // loadLabel resolves a resource label for the current configuration and falls back to the
        // package name when no label is set, so toString has a value to work on.
        CharSequence label = applicationInfo.loadLabel(appContext.getPackageManager());
        return label.toString();
    }

    /** Get version of VSK Client Library. */
    public Object getCLVersion() {
        Object version = null;
        Context appContext = AlexaClientManager.getSharedInstance().getApplicationContext();
        try {
            // The GET_META_DATA flag is needed here; without it the returned ApplicationInfo
            // carries no metaData bundle.
            ApplicationInfo applicationInfo =
                    appContext.getPackageManager()
                            .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                version = applicationInfo.metaData.get(CLIENT_VERSION_METADATA_NAME);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Exception while getting meta-data for VSK client library");
        }
        // Null when the package lookup fails, the manifest declares no meta-data, or the version
        // key is absent; the type is Object because the Bundle holds the value as parsed from the
        // manifest, which may be a number rather than a String.
        return version;
    }
}
