/*
 * Gives the recording service its own communicator: the nested Builder is the factory, and
 * RsUrlCommunicator reuses the app's URL-based communicator with the given certificate resource, a
 * null third argument and the "RS" tag.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.interfaces.Communicator;

/** HTTP to the recording service (RS). */
public interface RemoteSchedulerCommunicator extends Communicator {

    /**
     * The only route to an instance from outside the package, because the RsUrlCommunicator
     * constructor is package-private.
     */
    class Builder {
        /**
         * @param certificateResource the raw keystore the connections trust
         * @return a communicator for the recording service
         */
        public static RemoteSchedulerCommunicator initialize(Context context, int certificateResource) {
            return new RsUrlCommunicator(context, certificateResource);
        }
    }

    /** The recording service's communicator on the app's HTTP stack. */
    class RsUrlCommunicator extends AbsUrlCommunicator implements RemoteSchedulerCommunicator {
        RsUrlCommunicator(Context context, int certificateResource) {
            super(context, certificateResource, null, "RS");
        }
    }
}
