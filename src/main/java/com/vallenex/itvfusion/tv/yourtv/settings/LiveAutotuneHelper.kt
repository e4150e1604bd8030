/*
 * Keeps the live auto-tune switch in memory, starting from the stored preference; setEnabled only
 * changes the in-memory value.
 */
package com.vallenex.itvfusion.tv.yourtv.settings

import com.vallenex.android.PreferenceSetting
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp

class LiveAutotuneHelper {
    companion object {
        /**
         * This value is read once, when the companion object is first used, so later preference
         * changes reach it only through setEnabled.
         */
        private var liveAutoTuneEnabled = PreferenceSetting.AUTOTUNE_TO_LIVE.getValueAsBoolean(AndroidTvApp.getInstance())

        fun enabled(): Boolean = liveAutoTuneEnabled

        fun setEnabled(value: Boolean) {
            liveAutoTuneEnabled = value
        }
    }
}
