package com.vallenex.android.pushnotifications;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenex.android.R;

import org.json.JSONObject;

/**
 * All public methods of this class do nothing and just exit (if not initialized) or call the method of the instance of {@link PushNotificationsHandler} implementation previously
 * registered in it by calling {@link #setImpl}
 * <br/><br/>
 * Here is example of how to init Push Notification system
 * <pre><code>
 *     PushNotifications.init(context, policy, listener);
 * </code></pre>
 * Here is example of how to send user data to Push Notification system
 * <br/><br/>
 * <pre><code>
 *     try {
 *         JSONObject tags = new JSONObject();
 *         tags.put(PushNotifications.getSegmentationTags(), someTagValue);
 *         PushNotifications.sendTags(tags);
 *     } catch (JSONException e) {
 *     }
 * </code></pre>
 * Example of how to setup user email
 * <br/><br/>
 * <pre><code>
 *     PushNotifications.setEmail(email);
 * </code></pre>
 * Example of how to setup user external ID
 * <br/><br/>
 * <pre><code>
 *     PushNotifications.setExternalUserId(externalUserId);
 * </code></pre>
 * Example of how to logout from Push Notification system
 * <br/><br/>
 * <pre><code>
 *     PushNotifications.logout();
 * </code></pre>
 * Example of how to subscribe to Push Notification system (switch on)
 * <br/><br/>
 * <pre><code>
 *     PushNotifications.subscribe();
 * </code></pre>
 * Example of how to unsubscribe from Push Notification system  (switch off)
 * <br/><br/>
 * <pre><code>
 *     PushNotifications.unsubscribe();
 * </code></pre>
 */

public class PushNotifications {
    public static final String TAG = "DebugPushNotifications";

    private static final String ONESIGNAL_PUSH_NOTIFICATIONS_IMPL = "com.vallenex.lib.pushnotifications.OneSignalPushNotificationsHandler";
    /**
     * A null handler makes every forwarding method below a silent no-op, so callers never need to
     * check isInitialized() first.
     */
    private static PushNotificationsHandler impl = null;
    private static String segmentationTags;

    /**
     * Initializes the registered implementation, if any, and loads the segmentation tags
     * @param context
     * @param policy see {@link PushNotificationsOnBackgroundPolicy} for details
     * @param listener {@link PushNotificationsListener} receiver of notification specific events
     */
    public static void init(@NonNull Context context, @NonNull PushNotificationsOnBackgroundPolicy policy, @NonNull PushNotificationsListener listener) {
        // The loaded class is not used here. A missing class only clears impl; on success impl
        // stays whatever setImpl stored, and init never creates a handler itself.
        try {
            // Without the OneSignal module on the classpath there is no implementation
            Class.forName(ONESIGNAL_PUSH_NOTIFICATIONS_IMPL);
        } catch (ClassNotFoundException e) {
            // Is not attached - ok
            impl = null;
        }
        // The handler is initialized only if setImpl ran before this call. A handler set
        // afterwards never receives init or the listener.
        if (impl != null) {
            // The policy is passed to the handler before the listener is attached.
            impl.init(context, policy);
            impl.setListener(listener);
        }
        // This is loaded even when no handler exists, so getSegmentationTags() works without the
        // OneSignal module. It stays null until init runs.
        segmentationTags = context.getString(R.string.one_signal_segmentation_tags);
    }

    /**
     * Internally calls {@link #init(Context, PushNotificationsOnBackgroundPolicy, PushNotificationsListener)} with the policy obtained from config
     * @param context
     * @param config configuration string the policy is read from
     * @param listener {@link PushNotificationsListener} receiver of notification specific events
     */
    public static void init(@NonNull Context context, @Nullable String config, @NonNull PushNotificationsListener listener) {
        init(context, PushNotificationsOnBackgroundPolicy.getPolicyFromConfig(config), listener);
    }

    /**
     * Once an implementation is set, any call to any other method of this class will be passed to the method of the implementation
     * @return true if implementation present
     */
    public static boolean isInitialized() {
        // True only means a handler was set. It does not prove that init reached that handler.
        if (impl != null) {
            return true;
        }
        return false;
    }

    /**
     * Set implementation internally used by this class
     * @param pushNotificationsHandler
     */
    public static void setImpl(PushNotificationsHandler pushNotificationsHandler) {
        // Passing null turns every forwarding method back into a no-op. Setting a handler after
        // init skips its init and setListener calls.
        PushNotifications.impl = pushNotificationsHandler;
    }

    /**
     * Get implementation internally used by this class
     * @return
     */
    public static PushNotificationsHandler getImpl() {
        return PushNotifications.impl;
    }

    /**
     * Send some data to Push Notification system
     * @param jsonTags any valid JSON object
     */
    public static void sendTags(@NonNull JSONObject jsonTags) {
        if (impl != null) {
            impl.sendTags(jsonTags);
        }
    }

    /**
     * Logout from Push Notification system
     */
    public static void logout() {
        if (impl != null) {
            impl.logout();
        }
    }

    /**
     * Subscribe to Push Notification system (switch on)
     */
    public static void subscribe() {
        if (impl != null) {
            impl.subscribe();
        }
    }

    /**
     * Unsubscribe from Push Notification system (switch off)
     */
    public static void unsubscribe() {
        if (impl != null) {
            impl.unsubscribe();
        }
    }

    /**
     * Set email of current user in Push Notification system
     * @param email user email
     */
    public static void setEmail(@NonNull String email) {
        if (impl != null) {
            impl.setEmail(email);
        }
    }

    /**
     * Set external ID of current user in Push Notification system
     * @param externalUserId any data you consider as ID of user
     */
    public static void setExternalUserId(@NonNull String externalUserId) {
        if (impl != null) {
            impl.setExternalUserId(externalUserId);
        }
    }

    /**
     * Return the segmentation tags string loaded from resources during init
     * @return value of {@link R.string#one_signal_segmentation_tags}
     */
    public static String getSegmentationTags() {
        // Returns null if init was never called.
        return segmentationTags;
    }
}
