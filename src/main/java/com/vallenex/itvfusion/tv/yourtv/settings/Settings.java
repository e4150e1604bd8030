/*
 * Entries for a settings menu, each pairing an icon and a label resource with a flag saying
 * whether the entry is enabled.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import com.vallenex.itvfusion.tv.yourtv.R;

public enum Settings {

    SWITCH_USER(R.drawable.ic_switch_user, R.string.switch_user, true),
    DEVICE_SETTINGS(R.drawable.ic_device_settings, R.string.device_settings, true),
    ABOUT_PAGE(R.drawable.ic_about_page, R.string.about_page, true),
    LOGOUT(R.drawable.ic_logout, R.string.login_btn_log_out, true),
    DEBUG_SETTINGS(R.drawable.ic_debug, R.string.debug_settings, DebugSettingsFragment.isEnabled());

    public final int iconRes;
    public final int textRes;
    /**
     * Not final, so it can be changed at runtime; the DEBUG_SETTINGS value comes from
     * DebugSettingsFragment.isEnabled(), read once when the enum class initializes.
     */
    public boolean enabled;

    Settings(int iconRes, int textRes, boolean enabled) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.enabled = enabled;
    }
}
