/*
 * The user events reported to analytics: login, logout, a VOD purchase, and entering or leaving a
 * tab.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.Playable;

/** The user events the app reports to analytics. */
public interface AnalyticsEventListener {

    void onLogin();

    void onLogout();

    void onVodPurchase(Playable playable);

    /** @param tabId the key of the tab's enter event (ENTER_EPG, ENTER_WEB_VOD) */
    void onTabEnter(int tabId);

    void onTabExit(int tabId);
}
