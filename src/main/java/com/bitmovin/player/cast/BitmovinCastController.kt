/*
 * Routes cast requests to the BitmovinCastManager singleton: dialog calls are posted to the main
 * handler, while the status queries read the manager directly on the calling thread. Starting a
 * cast emits CastStart only when showDialog reports that the dialog was shown.
 */
package com.bitmovin.player.cast

import android.os.Handler
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.casting.BitmovinCastManager
import com.bitmovin.player.events.PlayerEventEmitter
import javax.inject.Inject

class BitmovinCastController @Inject internal constructor(
    private val mainHandler: Handler,
    private val eventEmitter: PlayerEventEmitter
) : CastController {

    override fun castVideo() {
        mainHandler.post(this::showCastDialogWithEvent)
    }

    /**
     * Stopping opens the same dialog but emits no event.
     */
    override fun castStop() {
        mainHandler.post(this::showCastDialog)
    }

    override fun isCasting(): Boolean {
        return BitmovinCastManager.getInstance().isConnected
    }

    override fun isCastAvailable(): Boolean {
        return BitmovinCastManager.getInstance().isCastAvailable
    }

    override fun isConnecting(): Boolean {
        return BitmovinCastManager.getInstance().isConnecting
    }

    private fun showCastDialog() {
        BitmovinCastManager.getInstance().showDialog()
    }

    private fun showCastDialogWithEvent() {
        if (BitmovinCastManager.getInstance().showDialog()) {
            eventEmitter.emit(PlayerEvent.CastStart())
        }
    }
}
