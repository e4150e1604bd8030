/*
 * Supplies the CAS id by reading the default client CAS id from the given DeviceFollowData, with
 * the context unused, and reports empty strings for the three DRM library names.
 */
package com.vallenex.android.itvfusion.devices;

import android.content.Context;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.ICasIdProvider;

/**
 * ICasIdProvider that returns the default client CAS id and no DRM library names.
 */
public class CasIdProvider implements ICasIdProvider {

    public static final String TAG = "CasIdProvider";

    @Override
    public String getCasId(Context context, DeviceFollowData deviceFollowData) {
        // A null deviceFollowData throws NullPointerException here.
        return deviceFollowData.getDefaultClientCasId();
    }

    public static String getDRMLibrarySOName() {
        return "";
    }

    public static String getDRMLibraryName() {
        return "";
    }

    public static String getDRMLibraryAPIName() {
        return "";
    }
}
