/*
 * Shows the enabled Setting entries as one horizontal row and sends each click to the matching
 * screen. onCreate installs an empty outer adapter, onResume fills it only while it is still
 * empty, and clicks are routed by enum constant.
 */
package com.vallenex.itvfusion.tv.yourtv.settings.setting

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.vallenex.android.analytics.AnalyticsEventListenerImpl
import com.vallenex.android.utils.Functions
import com.vallenex.itvfusion.tv.yourtv.R
import com.vallenex.itvfusion.tv.yourtv.SingleActivity
import com.vallenex.itvfusion.tv.yourtv.settings.DebugSettingsFragment
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter

class SettingFragment : RowsSupportFragment(), OnItemViewClickedListener{

    /**
     * Outer adapter that holds the single ListRow; it is also set as the fragment's adapter.
     */
    private var settings: ArrayObjectAdapter? = null
    private var rowScalingEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupComponents()
    }

    private fun setupComponents() {
        rowScalingEnabled = resources.getBoolean(R.bool.row_scaling_enabled)
        val rowsPresenter = CustomListRowPresenter(activity, 3, false)
        settings = ArrayObjectAdapter(rowsPresenter)
        adapter = settings
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        // The size check stops later resumes from adding a second row.
        if (isAdded && settings?.size() == 0) {
            fillAdapter()
            mainFragmentAdapter.fragmentHost.notifyDataReady(mainFragmentAdapter)
        }
    }

    private fun fillAdapter() {
        val listRowAdapter = ArrayObjectAdapter(SettingPresenter())
        // Filters Setting.values() by each entry's enabled flag, so a disabled DEBUG_SETTINGS
        // never gets a card.
        listRowAdapter.addAll(0, Functions.filter(Functions.F1<Boolean, Setting> { setting -> setting.enabled }, Setting.values().toList()))
        settings?.add(ListRow(null, listRowAdapter))
        onItemViewClickedListener = this
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // The cast assumes every item in the row is a Setting, which holds because fillAdapter
        // adds nothing else.
        when (item as Setting) {
            Setting.DEVICE_SETTINGS -> (activity as SingleActivity).openDeviceSettings()

            Setting.DEBUG_SETTINGS -> (activity as SingleActivity).addGuidedStepFragmentInContainer(DebugSettingsFragment())

            Setting.NETWORK_SETTINGS -> openNetworkSettings()

            Setting.ABOUT -> (activity as? SingleActivity)?.showAboutPage()
        }
    }

    override fun setExpand(expand: Boolean) {
        // Expanding always reaches the base class. Collapsing only does so when row scaling is
        // enabled, so with the flag false a call to setExpand(false) is ignored.
        if (rowScalingEnabled || expand) {
            super.setExpand(expand)
        }
    }

    fun openNetworkSettings() {
        try {
            // This returns null when that package has no launch activity.
            val intent = activity?.packageManager?.getLaunchIntentForPackage("com.android.tv.settings")
            (activity as? SingleActivity)?.inappPipHelper?.setResizeOnUserLeaveHint(false)
            startActivity(intent)
        } catch (e: RuntimeException) {
            // Any RuntimeException while launching falls back to the system Wi-Fi settings screen.
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }

        // This runs after either launch succeeds. If the fallback also throws, no event is sent.
        AnalyticsEventListenerImpl.screenPresented("NetworkSettings")
    }

}
