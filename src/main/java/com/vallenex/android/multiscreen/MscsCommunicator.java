package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;

public interface MscsCommunicator extends Communicator {

    static class Builder {
        /**
         * Build a new MscsCommunicator instance by certain communicator type
         * @return a new and completely prepared MscsCommunicator to be used
         */
        public static MscsCommunicator newInstance(Context context, int communicatorType) {
            // Every communicator type builds an MscsUrlCommunicator; the type is passed through to
            // it.
            return com.vallenex.android.multiscreen.MscsUrlCommunicator.instantiate(context, communicatorType);
        }
    }
}
