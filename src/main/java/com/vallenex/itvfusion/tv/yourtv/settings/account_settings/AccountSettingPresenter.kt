/*
 * Renders each account setting as a focusable icon-and-label item for a Leanback row.
 * onCreateViewHolder inflates the item layout. onBindViewHolder casts the item to an account
 * setting and fills in the icon and text. onUnbindViewHolder clears both, so a recycled view shows
 * nothing stale.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.account_settings

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.vallenex.android.utils.UIUtils
import com.vallenex.itvfusion.tv.yourtv.R

class AccountSettingPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.setting_item, parent, false).apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                }
        return AccountSettingViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // Both casts throw if this presenter is given any other holder or item type.
        val holder = viewHolder as AccountSettingViewHolder
        val setting = item as AccountSetting
        holder.bind(setting)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        (viewHolder as AccountSettingViewHolder).unbind()
    }

    inner class AccountSettingViewHolder(view: View) : Presenter.ViewHolder(view) {
        fun bind(item: AccountSetting) {
            // The icon resource is converted to a bitmap and wrapped in a BitmapDrawable, rather
            // than being set by resource id.
            view.findViewById<ImageView?>(R.id.icon).setImageDrawable(BitmapDrawable(view.context.resources, UIUtils.convertToBitmap(view.context, item.iconRes)))
            view.findViewById<TextView>(R.id.text).text = view.context.getText(item.textRes)
        }

        fun unbind() {
            view.findViewById<TextView>(R.id.text).text = ""
            view.findViewById<ImageView?>(R.id.icon).setImageDrawable(null)
        }
    }
}
