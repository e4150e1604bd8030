// Stand-in for the player engine's creator of ad playback parts (the engine is not served by any
// registry; no ad service is rebuilt).
package com.bitmovin.player.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.bitmovin.player.ads.AdItemScheduler
import com.bitmovin.player.ads.AdLoader
import com.bitmovin.player.ads.AdPlaybackController
import com.bitmovin.player.ads.AdViewHandler
import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.core.AdPlayer
import com.bitmovin.player.core.DefaultPlayer
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.time.TimeService
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

class PlayerDependencies

class DependencyCreator {
    val playerDependencies = PlayerDependencies()

    /** An ad player, which the engine builds without the licence look-up (PlayerFactory's ad player case). */
    internal fun createAdPlayer(context: Context) = AdPlayer(DefaultPlayer(PlayerConfig(), Handler(Looper.getMainLooper())))

    internal fun createAdViewHandler(context: Context, adPlayer: AdPlayer, viewGroup: ViewGroup?) = AdViewHandler(context, adPlayer, viewGroup)

    internal fun createAdScheduler(
        store: PlayerStore, eventEmitter: PlayerEventEmitter, scopeProvider: ScopeProvider, timeService: TimeService,
        adLoader: AdLoader, adPlayer: AdPlaybackController, viewGroup: ViewGroup?,
    ) = AdItemScheduler(adLoader, adPlayer)

    fun createAdsRenderingSettings(): AdsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings()
}
