/*
 * Maps a numeric error code to the title, description, icon and button labels of an error screen.
 * create starts from generic defaults and overrides only the fields each known code changes, so
 * any code not listed keeps the generic result.
 */
package com.vallenex.itvfusion.tv.yourtv.widget

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.vallenex.itvfusion.tv.yourtv.R

data class ErrorCodeInfoData(
    val title: CharSequence?,
    val description: CharSequence?,
    val icon: Drawable?,
    val button1Text: String?,
    val button2Text: String?
) {
    companion object {

        /**
         * The defaults are the generic error title, the caller's description, the warning icon,
         * the generic dismiss label on button 1 and no second button. For example, code 7 returns
         * exactly these.
         */
        fun create(errorCode: Int, errorDescription: CharSequence?, resources: Resources): ErrorCodeInfoData {
            var title: String? = resources.getString(R.string.fullscreen_error_title)
            var description: CharSequence? = errorDescription
            var icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_error_warninig, null)

            var button1Text: String? = resources.getString(R.string.generic_btn_dismiss)
            var button2Text: String? = null

            when (errorCode) {
                -1 -> {
                    // Code -1 is the only case that swaps the icon, and it also discards the
                    // caller's description.
                    icon = resources.getDrawable(R.drawable.ic_error_restricted)
                    title = resources.getString(R.string.restricted)
                    description = resources.getString(R.string.parental_press_ok_unlock)
                    button1Text = resources.getString(R.string.unlock)
                }
                // Codes 35, 48, 47, 99992 and 99993 change the title but keep the caller's
                // description.
                35 -> title = resources.getString(R.string.device_not_in_white_list)
                -2 -> {
                    // Button 1 keeps its default label here; code -2 only adds the details button.
                    button1Text = resources.getString(R.string.generic_btn_dismiss)
                    button2Text = resources.getString(R.string.details)
                }
                49 -> {
                    // Codes 49 and 50 replace both the title and the description and relabel
                    // button 1 to try again.
                    title = resources.getString(R.string.generic_msg_er_no_internet_title)
                    description = resources.getString(R.string.generic_msg_er_no_internet_msgtext)
                    button1Text = resources.getString(R.string.generic_btn_try_again)
                }
                50 -> {
                    title = resources.getString(R.string.generic_msg_er_no_service_title)
                    description = resources.getString(R.string.generic_msg_er_no_service)
                    button1Text = resources.getString(R.string.generic_btn_try_again)
                }
                48, 47 -> title = resources.getString(R.string.rooted_device_error_message)
                99992 -> {
                    title = resources.getString(R.string.purchase_ppv_failed)
                    button1Text = resources.getString(R.string.purchase_ppv_purchase)
                }
                99993 -> {
                    title = resources.getString(R.string.purchase_ppv_limit_exceeded)
                    button1Text = resources.getString(R.string.purchase_ppv_purchase)
                }
            }

            return ErrorCodeInfoData(title, description, icon, button1Text, button2Text)
        }
    }

}
