/*
 * Maps the configuration strings of the background policy to its three behaviours; the lookup
 * ignores case and falls back to IGNORE.
 */
package com.vallenex.android.pushnotifications;

/** What happens to a notification that arrives while the app is in the background. */
public enum PushNotificationsOnBackgroundPolicy {
    /** shown at once, over whatever is on the screen */
    SHOW_IMMEDIATELY("show_immediately"),
    /** kept and shown when the app is next opened */
    SHOW_ON_NEXT_LAUNCH("show_on_next_launch"),
    /** dropped */
    IGNORE("ignore");

    private final String config;

    PushNotificationsOnBackgroundPolicy(String config) {
        this.config = config;
    }

    /** the policy the configuration names ("show_on_next_launch"…), IGNORE when it names none */
    public static PushNotificationsOnBackgroundPolicy getPolicyFromConfig(String config) {
        for (PushNotificationsOnBackgroundPolicy policy : values()) {
            // equalsIgnoreCase is false for null, so a null or unknown config falls through to
            // IGNORE; "Show_Immediately" matches SHOW_IMMEDIATELY.
            if (policy.config.equalsIgnoreCase(config)) {
                return policy;
            }
        }
        return IGNORE;
    }
}
