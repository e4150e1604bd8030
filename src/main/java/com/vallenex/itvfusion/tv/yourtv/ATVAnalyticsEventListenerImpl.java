package com.vallenex.itvfusion.tv.yourtv;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;

/**
 * Android TV variant of the analytics listener; tab enter and exit events are dropped, everything
 * else is handled by the base class.
 */
public class ATVAnalyticsEventListenerImpl extends AnalyticsEventListenerImpl {
    public ATVAnalyticsEventListenerImpl(AnalyticsDataManager analyticsDataManager) {
        super(analyticsDataManager);
    }

    // both no-op for Android TV:
    @Override
    public void onTabEnter(int tabId) {
        // no-op for Android TV
    }
    @Override
    public void onTabExit(int tabId) {
        // no-op for Android TV
    }
}
