/*
 * Contract AdManager uses to turn AdItems into AdSessions, with a warning callback, and to dispose
 * of them on teardown.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.AdItem
import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.warning.WarningCallback

/**
 * Creates and manages scheduled ad items.
 */
internal interface AdScheduler : Disposable {
    fun createScheduledAdItem(adItem: AdItem, warningCallback: WarningCallback): AdSession
    fun addScheduledAdItem(scheduledAdItem: AdSession)
}
