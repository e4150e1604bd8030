/*
 * Describes this device as a customer-owned stationary screen named by its build model, with no
 * identifier, address or communicator.
 */
package com.vallenex.android.multiscreen;

import android.os.Build;

/** This device when it is a TV the customer owns (not operator-managed). */
public class ItvAndroidStationaryDevice extends ItvScreenDevice {

    public ItvAndroidStationaryDevice() {
        super(Type.STATIONARY, null, Build.MODEL, null, null);
    }
}
