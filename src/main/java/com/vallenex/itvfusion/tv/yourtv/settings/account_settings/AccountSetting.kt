/*
 * Lists the account menu entries. Each entry pairs an icon drawable, a label string and an enabled
 * flag, which the account settings fragment uses to filter entries out.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.account_settings

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.vallenex.itvfusion.tv.yourtv.R

enum class AccountSetting(@param:DrawableRes val iconRes: Int, @param:StringRes val textRes: Int, val enabled: Boolean) {
    MY_PROFILE(R.drawable.ic_my_profile, R.string.my_profile, true),
    USER_SETTINGS(R.drawable.ic_switch_user, R.string.user_settings, true),
    LOG_OUT(R.drawable.ic_logout, R.string.login_btn_log_out, true);
}
