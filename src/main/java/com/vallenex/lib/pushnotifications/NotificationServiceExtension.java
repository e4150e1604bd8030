/*
 * Receives each remote notification from OneSignal and forwards it to the shared handler. The
 * handler either hands the notification to its listener or lets OneSignal display it.
 */
package com.vallenex.lib.pushnotifications;

import android.content.Context;

import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
        // Calling getInstance loads the handler class, whose static initializer registers the
        // instance this call reads back.
        OneSignalPushNotificationsHandler oneSignalPushNotificationsHandler =
            OneSignalPushNotificationsHandler.getInstance();

        oneSignalPushNotificationsHandler.onNotificationReceived(notificationReceivedEvent);
    }

}
