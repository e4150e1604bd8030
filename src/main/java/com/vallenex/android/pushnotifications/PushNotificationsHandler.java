/*
 * Base class for a push service: the app sets the background policy and the listener here, and a
 * subclass does delivery, tags, user identity and subscription. Call init(Context, policy) first,
 * because the policy that the two should-show queries read stays IGNORE until then. That init
 * passes the subclass the application context, falling back to the given context when there is
 * none.
 */
package com.vallenex.android.pushnotifications;

import android.content.Context;

import org.json.JSONObject;

/** A push notification service, registered with PushNotifications.setImpl. */
public abstract class PushNotificationsHandler {

    /**
     * Protected so subclasses can pass delivered notifications to it; null until setListener is
     * called.
     */
    protected PushNotificationsListener listener;
    private PushNotificationsOnBackgroundPolicy policy = PushNotificationsOnBackgroundPolicy.IGNORE;

    public void init(Context context, PushNotificationsOnBackgroundPolicy policy) {
        this.policy = policy;
        // The application context outlives any activity, so a service that keeps it holds no
        // screen; the given context is used only when getApplicationContext returns null.
        init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** Starts the service. */
    public abstract void init(Context applicationContext);

    public void setListener(PushNotificationsListener listener) {
        this.listener = listener;
    }

    public boolean shouldShowNotificationWhenOnBackground() {
        return policy == PushNotificationsOnBackgroundPolicy.SHOW_IMMEDIATELY;
    }

    public boolean shouldShowNotificationOnNextLaunch() {
        return policy == PushNotificationsOnBackgroundPolicy.SHOW_ON_NEXT_LAUNCH;
    }

    public abstract void sendTags(JSONObject tags);

    public abstract void logout();

    /** push on */
    public abstract void subscribe();

    /** push off */
    public abstract void unsubscribe();

    public abstract void setEmail(String email);

    public abstract void setExternalUserId(String externalUserId);
}
