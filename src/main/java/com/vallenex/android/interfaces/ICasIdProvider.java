/*
 * Supplies the device's CAS id, worked out from the context and the device data passed in.
 */
package com.vallenex.android.interfaces;

import android.content.Context;

import com.vallenex.android.backoffice.session.DeviceFollowData;

/** Gives the device's conditional-access (CAS) id, sent with the device info. */
public interface ICasIdProvider {
    String getCasId(Context context, DeviceFollowData deviceData);
}
