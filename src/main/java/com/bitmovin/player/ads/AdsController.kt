/*
 * Drives IMA ad requests for scheduled ad sessions. loadAd marks the session loading and builds a
 * request that carries an AdEntry as its user context. It then creates a fresh AdsLoader with both
 * listeners and requests ads. IMA answers asynchronously through onAdsManagerLoaded or onAdError,
 * which recover the session from that context. On success the AdsManager is initialized, handed to
 * the session and announced with AdManifestLoaded; on error the registered callback is told.
 * currentRequestContext ties loader release to the latest request, so a late callback from an
 * older request does not drop a newer loader.
 */
package com.bitmovin.player.ads

import android.content.Context
import android.view.ViewGroup

import com.bitmovin.player.api.advertising.AdTagType
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.base.internal.logging.InternalLogger
import com.bitmovin.player.config.ConfigService
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.time.TimeService
import com.bitmovin.player.util.DependencyCreator
import com.bitmovin.player.util.convertToIntMillis
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

/**
 * Requests ads through an IMA AdsLoader and hands the loaded
 * AdsManager to the scheduled ad item.
 */
internal class AdsController(
    private val context: Context,
    private val store: PlayerStore,
    private val eventEmitter: PlayerEventEmitter,
    private val configService: ConfigService,
    private val timeService: TimeService,
    private val adPlayer: VideoAdPlayer,
    private val dependencyCreator: DependencyCreator,
    private var adViewGroup: ViewGroup?,
) : AdLoader, AdViewGroupObserver {

    /**
     * Set through setErrorCallback; while it is null, errors still release the loader but are not
     * reported.
     */
    private var adErrorCallback: AdErrorCallback? = null

    /*
     * The AdsLoader instance exposes the requestAds method.
     */
    private var adsLoader: AdsLoader? = null

    /**
     * Request context of the most recent request; only its completion releases the current loader.
     */
    private var currentRequestContext: Any? = null

    /**
     * The listeners are kept as fields so that releaseAdsLoader can remove exactly the instances
     * it added.
     */
    private val adsLoadedListener =
        AdsLoader.AdsLoadedListener { adsManagerLoadedEvent -> onAdsManagerLoaded(adsManagerLoadedEvent) }
    private val adErrorListener = AdErrorEvent.AdErrorListener { adErrorEvent -> onAdError(adErrorEvent) }
    /**
     * Attached to every request so that IMA can poll the content position.
     */
    private val contentProgressProvider =
        ContentProgressProvider { createVideoProgressUpdate() }

    /**
     * Built once per controller and reused by every loader this controller creates.
     */
    private val imaSdkSettings: ImaSdkSettings = createImaSdkSettings()

    /**
     * Update view group reference for this ad controller.
     *
     * @param oldAdViewGroup Old ad view group reference
     * @param newAdViewGroup New ad view group reference
     */
    override fun onAdViewGroupUpdate(oldAdViewGroup: ViewGroup?, newAdViewGroup: ViewGroup?) {
        // Only loaders created later see the new group, because createAdDisplayContainer and
        // loadAd read adViewGroup when a request starts.
        adViewGroup = newAdViewGroup
    }

    override fun setErrorCallback(adErrorCallback: AdErrorCallback) {
        this.adErrorCallback = adErrorCallback
    }

    /**
     * Requests ads when it receives an AdItem.
     */
    override fun loadAd(scheduledAdItem: AdSession) {
        scheduledAdItem.setAdState(AdItemStatus.LOADING)

        val request = ImaSdkFactory.getInstance().createAdsRequest().apply {
            // The tag comes from the session's current source index, which must lie within its
            // sources list.
            adTagUrl = scheduledAdItem.adItem.sources[scheduledAdItem.currentSourceIndex].tag
            // The AdEntry lets both callbacks find the session again, and its createdAt is used to
            // measure how long loading took.
            userRequestContext = AdEntry(scheduledAdItem)
            contentProgressProvider = this@AdsController.contentProgressProvider
            // IMA gives up on the VAST response after 8000 milliseconds.
            setVastLoadTimeout(8000f)
        }
        // Stored before the request goes out, so callbacks can compare by identity and recognise
        // the latest request.
        currentRequestContext = request.userRequestContext
        AdUtils.prepareScheduledAd(scheduledAdItem, eventEmitter)

        // Each request gets its own loader, whose display container matches the current view
        // group.
        createAdsLoader()
        // Ads are active only with a view group, which is when a video container rather than an
        // audio container is built.
        scheduledAdItem.setAdsActive(adViewGroup != null)

        adsLoader?.requestAds(request)
        val message = "request ad: ${request.adTagUrl}"
        InternalLogger.debug(message)
        AdUtils.getLogger().debug(message)
    }

    private fun createAdsLoader() {
        val adDisplayContainer = createAdDisplayContainer()

        adsLoader = ImaSdkFactory.getInstance().createAdsLoader(context, imaSdkSettings, adDisplayContainer)
            .apply {
                addAdErrorListener(adErrorListener)
                addAdsLoadedListener(adsLoadedListener)
            }
        InternalLogger.debug("created AdsLoader: $adsLoader")
    }

    private fun notifyAdsManagerAvailable(adsManager: AdsManager) {
        configService.playerConfig.advertisingConfig.adsManagerAvailableCallback?.let {
            it.onAdsManagerAvailable(adsManager)
        }
    }

    /**
     * Called when IMA reports an ad error. Releases the AdsLoader and
     * forwards the error to the registered callback.
     *
     * @param adErrorEvent
     */
    private fun onAdError(adErrorEvent: AdErrorEvent) {
        var adSession: AdSession? = null
        // Errors without a request context yield no session and no source ad.
        val adImpl = if (adErrorEvent.userRequestContext != null) {
            // The cast relies on loadAd always setting an AdEntry as the context.
            adSession = (adErrorEvent.userRequestContext as AdEntry).adSession
            AdImpl(adSession, AdTagType.Unknown)
        } else {
            null
        }

        // An error from an older request leaves the newer loader alone; an error without a context
        // always releases the loader.
        if (adErrorEvent.userRequestContext == null || adErrorEvent.userRequestContext === currentRequestContext) {
            releaseAdsLoader()
        }
        adErrorCallback?.onError(
            adSession = adSession,
            errorCode = adErrorEvent.error.errorCodeNumber,
            message = adErrorEvent.error.message,
            source = adImpl,
        )
    }

    override fun release() {
        releaseAdsLoader()
    }

    /**
     * Destroys the AdsLoader after we're done using it.
     */
    private fun releaseAdsLoader() {
        // Removing the listeners stops the discarded loader from calling back into this
        // controller.
        adsLoader?.apply {
            removeAdErrorListener(adErrorListener)
            removeAdsLoadedListener(adsLoadedListener)
        }

        InternalLogger.debug("release AdsLoader: $adsLoader")
        adsLoader = null
    }

    /**
     * On an asynchronous call from the AdsLoader, we receive an AdsManager.
     *
     * @param adsManagerLoadedEvent
     */
    private fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent) {
        val adEntry = adsManagerLoadedEvent.userRequestContext as AdEntry

        val adSession = adEntry.adSession
        // For example, an entry created at 1000 ms and loaded at 1450 ms gives 450 ms.
        val elapsedTimeWhileLoading = System.currentTimeMillis() - adEntry.createdAt
        // The configured callback receives the manager before init is called on it.
        val adsManager = adsManagerLoadedEvent.adsManager.also {
            notifyAdsManagerAvailable(it)
        }

        val adsRenderingSettings = dependencyCreator.createAdsRenderingSettings()
        val imaUiElements = configService.playerConfig.advertisingConfig.imaUiElements
        AdUtils.applyRenderingSettings(adsRenderingSettings, imaUiElements)
        adsManager.init(adsRenderingSettings)

        adSession.setAdsManager(adsManager)

        // A session without cue points is treated as a single VAST ad, and an unknown duration of
        // -1.0 becomes 0.0. A session with cue points is marked as VMAP.
        if (adSession.hasNoCuePoints()) {
            val duration = timeService.duration
            val vastAdConfig = VastAdConfig(
                adSession,
                if (duration == -1.0) 0.0 else duration,
                AdTagType.Vast,
            )
            adSession.adConfig = vastAdConfig
            // The VAST config also listens to the session's ad events.
            adSession.addAdEventListener(vastAdConfig)
        } else {
            adSession.setAd(AdImpl(adSession, AdTagType.Vmap))
        }

        // Emitted after the config is chosen, so the event carries either the new VAST config or
        // the session's existing one.
        eventEmitter.emit(PlayerEvent.AdManifestLoaded(adSession.adConfig, adSession.adBreak, elapsedTimeWhileLoading))

        val message = "loaded ad: ${adSession.adItem.sources[adSession.currentSourceIndex].tag}"
        InternalLogger.debug(message)
        AdUtils.getLogger().debug(message)

        // The loader is released only when this is the latest request; older loaders keep running
        // until their own result arrives.
        adSession.setAdState(AdItemStatus.LOADED)
        if (adEntry === currentRequestContext) {
            releaseAdsLoader()
        }
    }

    private fun createImaSdkSettings(): ImaSdkSettings {
        return ImaSdkFactory.getInstance().createImaSdkSettings().apply {
            // The host callback runs first, so the four settings below override anything it set
            // for them.
            configService.playerConfig.advertisingConfig.beforeInitialization?.beforeInitialization(this)
            playerType = "bitmovin-player-android"
            playerVersion = "3.35.2"
            // Ad breaks are not started automatically by IMA.
            setAutoPlayAdBreaks(false)
            isDebugMode = false
        }
    }

    /**
     * Creates an AdDisplayContainer suited for audio-only advertisements if no
     * view group for the video ads has been set. If a view group has been set,
     * an AdDisplayContainer for video ads will be created. Additionally
     * creates companion slots if requested.
     */
    private fun createAdDisplayContainer(): AdDisplayContainer {
        val companionAdSlots = configService.playerConfig.advertisingConfig.companionAdContainers
        // The container type is fixed when the loader is created, based on whether a view group
        // was present then.
        val adsDisplayContainer = if (adViewGroup == null) {
            eventEmitter.emit(PlayerEvent.Info("Prepare IMA for audio ads"))
            ImaSdkFactory.createAudioAdDisplayContainer(context, adPlayer)
        } else {
            eventEmitter.emit(PlayerEvent.Info("Prepare IMA for video ads"))
            ImaSdkFactory.createAdDisplayContainer(adViewGroup, adPlayer)
        }
        // Companion slots are added only when containers are configured.
        if (companionAdSlots != null) {
            adsDisplayContainer.setCompanionSlots(
                AdUtils.createCompanionSlots(companionAdSlots),
            )
        }

        return adsDisplayContainer
    }

    /**
     * Reports the content progress to IMA; not ready while the duration is unknown.
     */
    private fun createVideoProgressUpdate(): VideoProgressUpdate {
        // An unknown duration of -1.0 is reported as not ready; otherwise the playhead and
        // duration are passed to IMA as integer milliseconds.
        return if (timeService.duration == -1.0) {
            VideoProgressUpdate.VIDEO_TIME_NOT_READY
        } else {
            val contentPosition = convertToIntMillis(store.playbackState.playhead.value)
            val contentDuration = convertToIntMillis(timeService.duration)
            VideoProgressUpdate(contentPosition, contentDuration)
        }
    }
}
