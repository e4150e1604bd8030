/*
 * Typed access to the app's settings in the default shared preferences, one constant per setting.
 * Each constant carries its title resource, a default value and how it is edited: a choice list, a
 * typed input type, or TYPE_NULL for a switch or screen-handled value. The getters read the stored
 * string or the default and convert it, setValue writes only real changes and sets a static flag
 * that resetChanges reads and clears.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;

/**
 * The app's own settings, kept in the default shared preferences: the player tuning and the
 * intervals of the debug settings screen, and the device settings the viewer changes. Values are
 * strings ("1"/"0" for switches). A setting the build leaves out is not enabled.
 */
public enum PreferenceSetting {
    /**
     * Debug settings given a number input type are typed as text and read with getValueAsInt; for
     * example RESYNC_INTERVAL reads 60 until changed.
     */
    RESYNC_INTERVAL(R.string.setting_resync_interval, "60", true, InputType.TYPE_CLASS_NUMBER),
    AUTO_SEEK_DELAY_MILLIS(R.string.setting_auto_seek_delay, "800", true, InputType.TYPE_CLASS_NUMBER),
    PLAYER_INITIAL_BITRATE(R.string.setting_initial_bitrate, "0", true, InputType.TYPE_CLASS_NUMBER),
    PLAYER_MINIMUM_BITRATE(R.string.setting_minimum_bitrate, "0", true, InputType.TYPE_CLASS_NUMBER),
    PLAYER_MAXIMUM_BITRATE(R.string.setting_maximum_bitrate, "0", true, InputType.TYPE_CLASS_NUMBER),
    PLAYER_INITIAL_BUFFERING_TIME(R.string.setting_initial_buffering_time, "0", true, InputType.TYPE_CLASS_NUMBER),
    PLAYER_PLAYBACK_BUFFERING_TIME(R.string.setting_playback_buffering_time, "0", true, InputType.TYPE_CLASS_NUMBER),
    PLAYER_MAX_BUFFER_TIME(R.string.setting_max_buffer_time, "0", true, InputType.TYPE_CLASS_NUMBER),
    /**
     * Uses the choice constructor: chosen from two values, not a debug setting, no text input.
     */
    PLAYER_DECODER_TYPE(R.string.setting_decoder_type, R.string.setting_decoder_type_description, "decoder_type_hardware",
            new String[]{"decoder_type_hardware", "decoder_type_software"}),
    VIDEO_SIZING_TYPE(R.string.setting_video_sizing, "", false, InputType.TYPE_NULL),
    INAPP_PIP_ACTIVATE(R.string.picture_in_picture, "1", false, InputType.TYPE_NULL),
    AUTOTUNE_TO_LIVE(R.string.setting_autotune_to_live, "0", false, InputType.TYPE_NULL),
    PREFER_AC3(R.string.setting_prefer_ac3, "0", false, InputType.TYPE_NULL),
    /**
     * Has neither choices nor an input type, so it is handled as a switch and stays off ("0")
     * until set.
     */
    ENABLE_PLAYER_ANALYTICS_BUTTON(R.string.playback_action_player_analytics, R.string.setting_player_analytics_description,
            "0", null),
    AGAMA_SERVER(R.string.setting_agama_server, "", true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI),
    SEEK_FFW_REWIND_SHOW_THUMBS(R.string.setting_seek_thumbnails, "1", true, InputType.TYPE_CLASS_NUMBER),
    SCREEN_SAVER_INACTIVITY_TIME(R.string.setting_screen_saver_time, "900", true, InputType.TYPE_CLASS_NUMBER),
    STREAM_SAVER_INACTIVITY_TIME(R.string.setting_stream_saver_time, "14400", true, InputType.TYPE_CLASS_NUMBER);

    /**
     * Stored keys are this prefix plus the constant's name, so renaming a constant leaves its
     * saved value behind.
     */
    private static final String KEY_PREFIX = "preference_setting.";
    /**
     * Set by setValue on a real change and cleared by resetChanges; shared by all constants.
     */
    private static boolean changed;

    /** string resource of the title (also the setting's id in the settings screens) */
    public final int title;
    /** string resource shown under the title when the setting has no value to show */
    public final int defaultDescription;
    /** the values to choose from, null when the value is typed in */
    public final String[] choices;
    /** how a typed value is entered; TYPE_NULL: not edited as text */
    public final int inputType;
    /** listed on the debug settings screen */
    public final boolean isDebug;
    /** whether this build offers the setting (set at start-up from the build's resources) */
    public boolean isEnabled = true;
    private final String defaultValue;

    /**
     * Typed setting: no description and no choices.
     */
    PreferenceSetting(int title, String defaultValue, boolean isDebug, int inputType) {
        this(title, 0, defaultValue, null, isDebug, inputType);
    }

    /**
     * Choice or switch setting: never on the debug screen and not edited as text.
     */
    PreferenceSetting(int title, int defaultDescription, String defaultValue, String[] choices) {
        this(title, defaultDescription, defaultValue, choices, false, InputType.TYPE_NULL);
    }

    PreferenceSetting(int title, int defaultDescription, String defaultValue, String[] choices, boolean isDebug, int inputType) {
        this.title = title;
        this.defaultDescription = defaultDescription;
        this.defaultValue = defaultValue;
        this.choices = choices;
        this.isDebug = isDebug;
        this.inputType = inputType;
    }

    public String getValue(Context context) {
        // Falls back to the constant's default when nothing is stored, so the result is the stored
        // string or that default.
        return preferences(context).getString(key(), defaultValue);
    }

    /** the value as a number, 0 when it isn't one */
    public int getValueAsInt(Context context) {
        try {
            // trim lets values with spaces parse; an empty or non-numeric value gives 0, so
            // AGAMA_SERVER reads 0.
            return Integer.parseInt(getValue(context).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "1" and "true" are on */
    public boolean getValueAsBoolean(Context context) {
        String value = getValue(context).trim();
        // Anything else is off, including an empty value; for example INAPP_PIP_ACTIVATE is on by
        // default ("1").
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public void setValue(Context context, String value) {
        // Comparing with the current value (default included) keeps an unchanged value from being
        // written or counting as a change.
        if (!value.equals(getValue(context))) {
            // apply() writes in the background; the in-memory preferences change at once, so a
            // following getValue already sees the new value.
            preferences(context).edit().putString(key(), value).apply();
            changed = true;
        }
    }

    /** the current value, or the description when there is none to show */
    public String getMenuItemDescription(Context context) {
        String value = getValue(context);
        // An empty value with no description resource (0) is returned as the empty value.
        if (value.isEmpty() && defaultDescription != 0) {
            return context.getString(defaultDescription);
        }
        return value;
    }

    /**
     * Whether any setting changed since the last call (some take effect only after a restart);
     * the next call answers for the changes after this one.
     */
    public static boolean resetChanges() {
        // Reading and clearing in one call means each change is reported once.
        boolean result = changed;
        changed = false;
        return result;
    }

    /** The decoder choice is the one the session keeps (ItvSession.setSoftwareDecoderEnabled). */
    private String key() {
        // Sharing the session's key means the setting and ItvSession read and write the same
        // stored value.
        return this == PLAYER_DECODER_TYPE ? ItvSession.KEY_DECODER_TYPE : KEY_PREFIX + name();
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
