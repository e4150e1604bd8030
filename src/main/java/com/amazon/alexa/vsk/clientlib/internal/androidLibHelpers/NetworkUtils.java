/*
 * A static check with no state of its own. It reaches the platform connectivity service through
 * the library's shared application context.
 */
package com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;

public final class NetworkUtils {

    /** False before the library is initialized, or when the device has no connected network. */
    public static boolean isNetworkConnected() {
        // The context is fetched on every call, so the check reflects the current state of the
        // shared instance.
        Context context = AlexaClientManager.getSharedInstance().getApplicationContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both end as false; true means the active network
        // is connected at this moment.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
