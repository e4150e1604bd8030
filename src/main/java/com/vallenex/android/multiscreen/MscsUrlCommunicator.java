/*
 * Creates MSCS URL communicators only through instantiate, which calls the private constructor
 * with the given context and type.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;

class MscsUrlCommunicator extends AbsUrlCommunicator implements MscsCommunicator {
    private static final String TAG = "MscsUrlCommunicator";

    public static MscsUrlCommunicator instantiate(Context context, int communicatorType) {
        return new MscsUrlCommunicator(context, communicatorType);
    }

    private MscsUrlCommunicator(Context context, int communicatorType) {
        super(context, communicatorType, null, "MSCS");
        // Assigned after super, so it replaces any timeout the superclass set.
        mTimeout = 90000;
    }
}
