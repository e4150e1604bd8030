/*
 * Mirrors the player's volume onto the advertising service. On construction it collects the
 * store's volume flow in a main scope, and each emission sets the ad volume level, then mutes or
 * unmutes. dispose cancels the scope, which stops collection.
 */
package com.bitmovin.player.ads

import com.bitmovin.player.base.internal.Disposable
import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.state.Volume
import com.bitmovin.player.store.PlayerStore

import javax.inject.Inject

import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Synchronizer unit that synchronizes player and ads volumes.
 */
internal class VolumeSynchronizer @Inject constructor(
    scopeProvider: ScopeProvider,
    private val store: PlayerStore,
    private val advertisingService: AdvertisingService,
) : Disposable {
    private val scope = scopeProvider.createMainScope()

    init {
        store.playerState.volume.asFlow().onEach(::processVolumeChange).launchIn(scope)
    }

    override fun dispose() {
        scope.cancel()
    }

    private fun processVolumeChange(volume: Volume) {
        // The level is applied in both branches before the mute state, so a muted player still
        // passes its current level to the ads.
        if (volume.isMuted) {
            advertisingService.setVolume(volume.level)
            advertisingService.mute()
        } else {
            advertisingService.setVolume(volume.level)
            advertisingService.unmute()
        }
    }
}
