/*
 * Connects the OneSignal SDK to the app's push-notification abstraction. Loading the class creates
 * a single instance and registers it with PushNotifications, and getInstance reads it back from
 * there. init configures the SDK and sends foreground notifications into onNotificationReceived,
 * which the service extension also calls. Each event is either turned into a
 * PushNotificationPayload for the inherited listener and suppressed, or completed unchanged for
 * normal display. The other overrides forward tags, email, external id, logout and push
 * enable/disable straight to the SDK.
 */
package com.vallenex.lib.pushnotifications;

import android.content.Context;

import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.pushnotifications.PushNotificationsHandler;
import com.vallenex.android.utils.ItvLog;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalPushNotificationsHandler extends PushNotificationsHandler {
    public static final String TAG = "OneSignalPushNotificationsHandler";

    static {
        ItvLog.i(TAG, "OneSignal integration");
        PushNotifications.setImpl(new OneSignalPushNotificationsHandler());
    }

    private OneSignalPushNotificationsHandler() {
        ItvLog.i(TAG, "OneSignalPushNotificationsHandler()");
    }

    static OneSignalPushNotificationsHandler getInstance() {
        // Throws ClassCastException if PushNotifications holds a different implementation.
        return (OneSignalPushNotificationsHandler) PushNotifications.getImpl();
    }

    @Override
    public void init(Context applicationContext) {
        ItvLog.i(TAG, "init enter");

        // Verbose logcat output, with no on-screen log alerts.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(applicationContext);
        OneSignal.setAppId(applicationContext.getString(R.string.one_signal_app_id));

        // Drops the push subscription while notifications are disabled for the app, and stops
        // sharing device location.
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);
        OneSignal.setLocationShared(false);

        // Foreground notifications take the same path as those from NotificationServiceExtension.
        OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
            @Override
            public void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent) {
                onNotificationReceived(notificationReceivedEvent);
            }
        });

        ItvLog.i(TAG, "init leave");
    }

    public void onNotificationReceived(OSNotificationReceivedEvent event) {
        OSNotification notification = event.getNotification();

        ItvLog.i(TAG, String.format(Locale.ROOT, "notificationReceived (title: %s) (smallIcon: %s) (largeIcon: %s) (bigPicture: %s) (body: %s) (additionalData: %s),",
                notification.getTitle(),
                notification.getSmallIcon(),
                notification.getLargeIcon(),
                notification.getBigPicture(),
                notification.getBody(),
                notification.getAdditionalData()));

        if (listener != null) {
            // Stays 0 when the payload has no "google.sent_time" key or fails to parse.
            long sentTime = 0;
            try {
                JSONObject jsonObject = new JSONObject(notification.getRawPayload());
                sentTime = jsonObject.optLong("google.sent_time", 0);
            } catch (JSONException e) {
                ItvLog.w(TAG, "Unable to parse raw payload!", e);
            }

            PushNotificationPayload payload = new PushNotificationPayload.Builder()
                    .setTitle(notification.getTitle())
                    .setBody(notification.getBody())
                    .setSmallIcon(notification.getSmallIcon())
                    .setLargeIcon(notification.getLargeIcon())
                    .setImage(notification.getBigPicture())
                    .setSentDate(sentTime)
                    .build();

            // complete(null) stops OneSignal from displaying a notification the listener has taken
            // over.
            listener.onNotificationReceived(this, payload);
            event.complete(null);
        } else {
            // Without a listener, passing the notification back lets OneSignal display it as
            // received.
            event.complete(notification);
        }
    }

    @Override
    public void sendTags(JSONObject tags) {
        ItvLog.i(TAG, "sendOneSignalTags()");

        OneSignal.sendTags(tags, new OneSignal.ChangeTagsUpdateHandler() {
            @Override
            public void onSuccess(JSONObject result) {
                // The player ID is read from device state and is null while no device state
                // exists.
                ItvLog.i(TAG, "sendOneSignalTags() successfully set: (Player ID: %s) tags = [" + result + "]",
                        OneSignal.getDeviceState() != null ? OneSignal.getDeviceState().getUserId() : null);
            }

            @Override
            public void onFailure(OneSignal.SendTagsError error) {
                ItvLog.w(TAG, "sendOneSignalTags() failed with: error = [" + error.getMessage() + "]");
            }
        });
    }

    @Override
    public void logout() {
        OneSignal.logoutEmail();
    }

    @Override
    public void subscribe() {
        // false turns push back on, and unsubscribe passes true to turn it off.
        OneSignal.disablePush(false);
    }

    @Override
    public void unsubscribe() {
        OneSignal.disablePush(true);
    }

    @Override
    public void setEmail(String email) {
        OneSignal.setEmail(email);
    }

    @Override
    public void setExternalUserId(String externalUserId) {
        OneSignal.setExternalUserId(externalUserId);
    }

}
