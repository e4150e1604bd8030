/*
 * Analytics-specific communicator that passes the context, certificate resource, a null argument
 * and the "ANALYTICS" label to AbsUrlCommunicator; hashClass reports AnalyticsCommunicator as its
 * singleton key, and instantiate just wraps the constructor.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.interfaces.Singleton;

/**
 * URL based communicator for analytics requests
 */
class AnalyticsUrlCommunicator extends AbsUrlCommunicator implements AnalyticsCommunicator {


    public static AnalyticsUrlCommunicator instantiate(final Context context, int certificateRes) {
        return new AnalyticsUrlCommunicator(context, certificateRes);
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return AnalyticsCommunicator.class;
    }

    AnalyticsUrlCommunicator(Context context,int certificateRes) {
        super(context, certificateRes, null, "ANALYTICS");
    }

    @Override
    public void cleanup() {
    }

}
