/*
 * Callback through which a push handler hands over each delivered payload, naming itself as the
 * source.
 */
package com.vallenex.android.pushnotifications;

/** Told of each notification the push service delivers (the system then shows none). */
public interface PushNotificationsListener {
    void onNotificationReceived(PushNotificationsHandler handler, PushNotificationPayload payload);
}
