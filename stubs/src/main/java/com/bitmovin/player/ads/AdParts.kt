// Stand-in for the player engine's ad loading and playback parts that AdManager puts together (the
// engine is not served by any registry; no ad service is rebuilt: IMA ads go through the served IMA
// SDK as the fragments do, progressive ads are their media URL and load without a fetch).
package com.bitmovin.player.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.bitmovin.player.api.advertising.Ad
import com.bitmovin.player.api.advertising.AdBreak
import com.bitmovin.player.api.advertising.AdConfig
import com.bitmovin.player.api.advertising.AdData
import com.bitmovin.player.api.advertising.AdQuartile
import com.bitmovin.player.api.advertising.AdTag
import com.bitmovin.player.api.advertising.AdTagType
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.config.ConfigService
import com.bitmovin.player.core.AdPlayer
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.playback.PlaybackService
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.time.TimeService
import com.bitmovin.player.util.DependencyCreator
import com.bitmovin.player.util.PlayerDependencies
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer

internal interface AdErrorCallback {
    fun onAdError(scheduledAdItem: AdSession?, errorCodeNumber: Int, message: String?, config: AdConfig?)

    /** The same report under the name that the IMA loader uses. */
    fun onError(adSession: AdSession?, errorCode: Int, message: String?, source: AdConfig?) =
        onAdError(adSession, errorCode, message, source)
}

internal interface AdLoader {
    fun loadAd(scheduledAdItem: AdSession)
    fun setErrorCallback(adErrorCallback: AdErrorCallback)
    fun release()
}

/** A progressive ad is its media file: it is loaded once its break is known. */
internal class ProgressiveAdLoader : AdLoader {
    private var errorCallback: AdErrorCallback? = null

    override fun loadAd(scheduledAdItem: AdSession) {
        val tag = getAdTag(scheduledAdItem)
        scheduledAdItem.setAdConfig(SourceAdBreak(tag, 0.0, scheduledAdItem.adItem.position, AdTag(tag, AdTagType.Unknown)))
        scheduledAdItem.setAdState(AdItemStatus.LOADED)
    }

    override fun setErrorCallback(adErrorCallback: AdErrorCallback) {
        errorCallback = adErrorCallback
    }

    override fun release() {
        errorCallback = null
    }
}

/** An ad of a session as far as its tag tells. */
internal class AdImpl(private val session: AdSession?, private val tagType: AdTagType?) : Ad, AdConfig {
    override val isLinear = true
    override val width = 0
    override val height = 0
    override val id: String? = null
    override val mediaFileUrl: String? get() = session?.let { getAdTag(it) }
    override val clickThroughUrl: String? = null
    override val data: AdData? = null
    override val replaceContentDuration: Double? get() = session?.adItem?.replaceContentDuration
}

/** The config of a VAST ad without cue points; it gives the session its ad once IMA has loaded it. */
internal class VastAdConfig(private val session: AdSession, val contentDuration: Double, val tagType: AdTagType) :
    AdConfig, AdEvent.AdEventListener {
    override val replaceContentDuration: Double? get() = session.adItem.replaceContentDuration

    override fun onAdEvent(event: AdEvent) {
        if (event.type == AdEvent.AdEventType.LOADED) session.setAd(AdImpl(session, tagType))
    }
}

internal object AdMetadataMapper {
    fun map(ad: com.google.ads.interactivemedia.v3.api.Ad, sourceConfig: SourceConfig?, warn: (String) -> Unit): Ad =
        if (ad.isLinear) {
            DefaultLinearAd(ad.width, ad.height, ad.duration, true, ad.adId, ad.skipTimeOffset.takeIf { it >= 0 }, sourceConfig?.url)
        } else {
            if (sourceConfig == null) warn("No media for the overlay ad ${ad.adId}")
            DefaultOverlayAd(ad.width, ad.height, false, ad.adId, sourceConfig?.url)
        }
}

internal interface AdEventSender {
    fun sendAdBreakStarted(adBreak: AdBreak?)
    fun sendAdBreakFinished(adBreak: AdBreak?)
    fun sendAdStarted(duration: Double, skipTimeOffset: Double, adSession: AdSession?)
    fun sendAdCompleted(adSession: AdSession?)
    fun sendAdSkipped(adSession: AdSession?)
    fun sendAdClicked(clickThroughUrl: String?)
    fun sendAdQuartile(quartile: AdQuartile)
    fun sendAdError(error: PlayerEvent.AdError)
}

/** Tells the player's listeners what the ads do. */
class AdEventProcessor internal constructor(private val eventEmitter: PlayerEventEmitter) : AdEventSender, AdEventSender2 {
    override fun sendAdBreakStarted(adBreak: AdBreak?) = eventEmitter.emit(PlayerEvent.AdBreakStarted(adBreak))
    override fun sendAdBreakFinished(adBreak: AdBreak?) = eventEmitter.emit(PlayerEvent.AdBreakFinished(adBreak))
    override fun sendAdStarted(duration: Double, skipTimeOffset: Double, adSession: AdSession?) = eventEmitter.emit(PlayerEvent.AdStarted(adSession?.ad))
    override fun sendAdStarted(adSession: AdSession) = eventEmitter.emit(PlayerEvent.AdStarted(adSession.ad))
    override fun sendAdFinished(adSession: AdSession) = eventEmitter.emit(PlayerEvent.AdFinished(adSession.ad))
    override fun sendAdCompleted(adSession: AdSession?) = eventEmitter.emit(PlayerEvent.AdFinished(adSession?.ad))
    override fun sendAdSkipped(adSession: AdSession?) = eventEmitter.emit(PlayerEvent.AdSkipped(adSession?.ad))
    override fun sendAdClicked(clickThroughUrl: String?) = eventEmitter.emit(PlayerEvent.AdClicked(clickThroughUrl))
    override fun sendAdQuartile(quartile: AdQuartile) = eventEmitter.emit(PlayerEvent.AdQuartile(quartile))
    override fun sendAdError(error: PlayerEvent.AdError) = eventEmitter.emit(error)
}

internal interface AdPlaybackEventSender : AdPlaybackListener

/** Hands the ad player's quartiles on to the player's listeners. */
internal class AdBreakProvider(private val eventEmitter: PlayerEventEmitter) : AdPlaybackEventSender {
    override fun onTimeChanged(currentTime: Double, duration: Double) {}

    override fun onQuartileReached(quartile: AdQuartile) = eventEmitter.emit(PlayerEvent.AdQuartile(quartile))
}

/** Shows the ad player's view in the ad view group, when there is one. */
internal class AdViewHandler(private val context: Context, private val adPlayer: AdPlayer, private var viewGroup: ViewGroup?) :
    AdViewGroupObserver {
    override fun onAdViewGroupUpdate(oldAdViewGroup: ViewGroup?, newAdViewGroup: ViewGroup?) {
        viewGroup = newAdViewGroup
    }

    fun release() {
        viewGroup = null
    }
}

/** Takes scheduled ad sessions: each is loaded, then handed to the ad players. */
internal class AdItemScheduler(private val adLoader: AdLoader, private val adPlayer: AdPlaybackController) :
    AdItemReleaser, AdViewGroupObserver {
    override fun releaseAdItem(scheduledAdItem: AdSession) {
        adLoader.loadAd(scheduledAdItem)
        adPlayer.dispatchAdItem(scheduledAdItem)
    }

    override fun release() {}

    override fun onAdViewGroupUpdate(oldAdViewGroup: ViewGroup?, newAdViewGroup: ViewGroup?) {}
}

internal object AdPlaybackControllerFactory {
    fun createProgressive(
        adPlayer: AdPlayer, store: PlayerStore, eventEmitter: PlayerEventEmitter, timeService: TimeService,
        playbackService: PlaybackService, scheduler: AdScheduler, dependencies: PlayerDependencies,
    ): AdPlaybackController = AdScheduler2(
        adPlayer, Handler(Looper.getMainLooper()), store, timeService, playbackService,
        AdEventProcessor(eventEmitter), eventEmitter, scheduler,
    )

    fun createIma(
        adPlayer: AdPlayer, store: PlayerStore, eventEmitter: PlayerEventEmitter, timeService: TimeService,
        playbackService: PlaybackService, scheduler: AdScheduler,
    ) = AdManager2(adPlayer, store, eventEmitter, timeService, playbackService, AdEventProcessor(eventEmitter), scheduler)
}

internal object AdLoaderFactory {
    fun createProgressiveAdLoader(): AdLoader = ProgressiveAdLoader()

    fun createImaAdLoader(
        context: Context, store: PlayerStore, eventEmitter: PlayerEventEmitter, configService: ConfigService,
        timeService: TimeService, adPlayer: VideoAdPlayer, dependencyCreator: DependencyCreator, viewGroup: ViewGroup?,
    ) = AdsController(context, store, eventEmitter, configService, timeService, adPlayer, dependencyCreator, viewGroup)
}
