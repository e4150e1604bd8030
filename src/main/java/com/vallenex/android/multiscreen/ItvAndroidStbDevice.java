/*
 * Describes this device as a set-top box named by its build model, with no identifier, address or
 * communicator.
 */
package com.vallenex.android.multiscreen;

import android.os.Build;

/** This device when it is an operator-managed set-top box. */
public class ItvAndroidStbDevice extends ItvScreenDevice {

    public ItvAndroidStbDevice() {
        super(Type.STB, null, Build.MODEL, null, null);
    }
}
