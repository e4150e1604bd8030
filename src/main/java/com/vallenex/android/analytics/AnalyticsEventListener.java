package com.vallenex.android.analytics;

public interface AnalyticsEventListener {
}
