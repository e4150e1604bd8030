/*
 * Answers questions about the device's active network through ConnectivityManager. It also offers
 * small standalone helpers: a store link, a pay-per-view check and a deep copy of a Parcelable.
 * Every network query goes through one lookup that yields null when the service or the active
 * network is missing. Each caller then maps null to its own offline value.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;


/** Network state and small helpers shared by the app and the library. */
public final class SharedUtils {

    private SharedUtils() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnectedToInternet(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedOrConnectingToInternet(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /** The ConnectivityManager type of the active network (TYPE_WIFI, TYPE_MOBILE…), -1 when none. */
    public static int getActiveInternetConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is only connecting counts as none and gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /** The name of the active network's type ("WIFI", "MOBILE", "ETHERNET"), "NONE" when offline. */
    public static String getNwIntefaceType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }

    /** The store page of the app. */
    public static String getAppStoreLink(String packageName) {
        return "market://details?id=" + packageName;
    }

    /** True for a pay-per-view channel. */
    public static boolean isPPV(TvChannel channel) {
        return channel != null && channel.getChannelType() == TvChannelUnit.ChannelType.PPV;
    }

    /** A deep copy made by writing the object to a parcel and reading it back. */
    public static <T extends Parcelable> T deepClone(T object) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(object, 0);
            // The parcel must be rewound before reading, or the read would start after the written
            // data.
            parcel.setDataPosition(0);
            // The object's own class loader is passed so that its class can be found when the
            // object is read back.
            return parcel.readParcelable(object.getClass().getClassLoader());
        } finally {
            // Recycled in finally, so the pooled parcel is returned even when writing or reading
            // throws.
            parcel.recycle();
        }
    }
}
