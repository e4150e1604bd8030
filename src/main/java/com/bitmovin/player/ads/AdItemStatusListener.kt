/*
 * Callback that receives an AdSession together with its new AdItemStatus.
 */
package com.bitmovin.player.ads

internal fun interface AdItemStatusListener {
    fun onAdItemStatusChanged(scheduledAdItem: AdSession, adItemStatus: AdItemStatus)
}
