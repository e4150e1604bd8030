/*
 * Inflates and fills the card for one Setting. onCreateViewHolder makes a focusable view, bind
 * sets its icon and label, and unbind clears both when the card is recycled.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.setting

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.vallenex.android.utils.UIUtils
import com.vallenex.itvfusion.tv.yourtv.R

class SettingPresenter : Presenter() {


    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.setting_item, parent, false)
        // Both flags let the card take focus from the D-pad and in touch mode.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return AccountSettingViewHolder(view)
    }

    /**
     * Any item that is not a Setting, or a holder from another presenter, throws
     * ClassCastException.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        (viewHolder as AccountSettingViewHolder).bind(item as Setting)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        (viewHolder as AccountSettingViewHolder).unbind()
    }

    inner class AccountSettingViewHolder(view: View): ViewHolder(view){

        fun bind(item: Setting) {
            // UIUtils turns the icon resource into a bitmap, which is then wrapped in a
            // BitmapDrawable.
            view.findViewById<ImageView>(R.id.icon).setImageDrawable(BitmapDrawable(view.context.resources, UIUtils.convertToBitmap(view.context, item.iconRes)))
            view.findViewById<TextView>(R.id.text).text = view.context.getText(item.textRes)
        }

        fun unbind() {
            view.findViewById<TextView>(R.id.text).text = ""
            view.findViewById<ImageView>(R.id.icon).setImageDrawable(null)
        }
    }

}
