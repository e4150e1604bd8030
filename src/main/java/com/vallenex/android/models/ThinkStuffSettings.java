/*
 * Resolves stream saver and screen saver settings from a string key/value map and converts the
 * second values to milliseconds. When a key is missing, empty or unusable, it falls back to app
 * resources or stored preferences. A disable-service flag forces the stream saver off, and two
 * instances are compared by these resolved values rather than by their raw maps.
 */
package com.vallenex.android.models;

import android.content.Context;
import android.text.TextUtils;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ThinkStuffSettings {

    // keys
    private static final String
            KEY_SCREENSAVER_INACTIVITY_TIME = "screensaver.fullscreen", // (seconds)
            KEY_STREAMSAVER_ENABLED = "screensaver.enable",
            KEY_STREAMSAVER_INACTIVITY_TIME = "screensaver.timeout", // (seconds)
            KEY_STREAMSAVER_MESSAGE_DURATION = "screensaver.duration.countdown"; // (seconds)

    /**
     * The four map keys this class reads.
     */
    public static final List<String> SUPPORTED_KEYS = Arrays.asList(KEY_STREAMSAVER_ENABLED, KEY_STREAMSAVER_MESSAGE_DURATION, KEY_STREAMSAVER_INACTIVITY_TIME, KEY_SCREENSAVER_INACTIVITY_TIME);

    private final Context context;
    private final Map<String, String> dataMap;
    /**
     * When true, isStreamSaverEnabled returns false whatever the map or the resource says.
     */
    private boolean hasDisableService;

    public ThinkStuffSettings(Context context, Map<String, String> dataMap, boolean hasDisableService) {
        this.context = context;
        this.dataMap = dataMap;
        this.hasDisableService = hasDisableService;
    }

    public boolean isStreamSaverEnabled() {
        Boolean enabled = getBooleanOrNull(KEY_STREAMSAVER_ENABLED);
        if (enabled == null) {
            // The resource default applies only when the key is absent or empty, and any non-empty
            // value decides on its own.
            enabled = context.getResources().getBoolean(R.bool.stream_saver_enabled);
        }
        return enabled && !hasDisableService;
    }

    public long getStreamSaverInactivityTimeMs() {
        Integer streamSaverInactivityTimeSec = getIntOrNull(KEY_STREAMSAVER_INACTIVITY_TIME);
        // Values under 10 seconds count as missing, so "5" falls back to the preference value
        // while "30" yields 30000. Multiplying by 1000L keeps the product in long range.
        if (streamSaverInactivityTimeSec == null || streamSaverInactivityTimeSec < 10) {
            streamSaverInactivityTimeSec = PreferenceSetting.STREAM_SAVER_INACTIVITY_TIME.getValueAsInt(context);
        }
        return streamSaverInactivityTimeSec * 1000L;
    }

    public long getStreamSaverMessageDurationMs() {
        Integer streamSaverMessageDurationSec = getIntOrNull(KEY_STREAMSAVER_MESSAGE_DURATION);
        // Unlike the inactivity times, this value has no lower bound, so "0" gives 0 and "-2"
        // gives -2000.
        if (streamSaverMessageDurationSec == null) {
            streamSaverMessageDurationSec = context.getResources().getInteger(R.integer.stream_saver_message_duration_sec);
        }
        return streamSaverMessageDurationSec * 1000L;
    }

    public long getScreenSaverInactivityTimeMs() {
        Integer screenSaverInactivityTimeSec = getIntOrNull(KEY_SCREENSAVER_INACTIVITY_TIME);
        if (screenSaverInactivityTimeSec == null || screenSaverInactivityTimeSec < 10) {
            screenSaverInactivityTimeSec = PreferenceSetting.SCREEN_SAVER_INACTIVITY_TIME.getValueAsInt(context);
        }
        return screenSaverInactivityTimeSec * 1000L;
    }

    private Boolean getBooleanOrNull(String key) {
        if (dataMap != null) {
            String val = dataMap.get(key);
            if (!TextUtils.isEmpty(val)) {
                // Only "true", "1" or "yes", ignoring case, map to true. Any other non-empty text,
                // such as "on" or "2", maps to false rather than to the default.
                return "true".equalsIgnoreCase(val) || "1".equalsIgnoreCase(val) || "yes".equalsIgnoreCase(val);
            }
        }
        return null;
    }

    /**
     * Returns null for a null map, a missing or empty value, or text that Integer.parseInt
     * rejects, such as "1.5" or " 7". Callers treat that null like a missing key.
     */
    private Integer getIntOrNull(String key) {
        if (dataMap != null) {
            String val = dataMap.get(key);
            if (!TextUtils.isEmpty(val)) {
                try {
                    return Integer.parseInt(val);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private Long getLongOrNull(String key) {
        if (dataMap != null) {
            String val = dataMap.get(key);
            if (!TextUtils.isEmpty(val)) {
                try {
                    return Long.parseLong(val);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Compares the four resolved values, so maps holding "yes" and "true", or a 5 and a missing
     * inactivity time, count as the same. Anything that is not a ThinkStuffSettings, including
     * null, gives false.
     */
    public boolean areStreamSaverSettingsSame(Object obj) {
        if (obj instanceof ThinkStuffSettings) {
            ThinkStuffSettings other = (ThinkStuffSettings) obj;

            if (this.isStreamSaverEnabled() != other.isStreamSaverEnabled()) {
                return false;
            }

            if (this.getStreamSaverInactivityTimeMs() != other.getStreamSaverInactivityTimeMs()) {
                return false;
            }

            if (this.getStreamSaverMessageDurationMs() != other.getStreamSaverMessageDurationMs()) {
                return false;
            }

            if (this.getScreenSaverInactivityTimeMs() != other.getScreenSaverInactivityTimeMs()) {
                return false;
            }

            return true;
        }

        return false;
    }

}
