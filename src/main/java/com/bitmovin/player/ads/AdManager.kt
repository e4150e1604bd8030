/*
 * Coordinates ad playback for a player by building the ad components lazily: an ad video player, a
 * view handler, a loader dispatcher, a playback dispatcher and a release scheduler. They are built
 * the first time ads are scheduled, either from the configured schedule during construction or
 * through scheduleAd. Each AdItem goes through the AdScheduler, which turns it into an AdSession,
 * and then to the release scheduler, which was handed both dispatchers. Loader errors and warnings
 * are re-emitted as player events. Ad break events trigger listener removal on the emitter, and
 * the destroyed flag together with the nullable adPlayback guards the control calls.
 */
package com.bitmovin.player.ads

import android.content.Context
import android.view.ViewGroup
import com.bitmovin.player.api.advertising.AdConfig
import com.bitmovin.player.api.advertising.AdItem
import com.bitmovin.player.api.advertising.AdSourceType
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.core.AdPlayer
import com.bitmovin.player.core.AdPlayerAdapter
import com.bitmovin.player.dependencies.DependencyCreatorFactory
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.services.ConfigService
import com.bitmovin.player.services.PlaybackService
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.time.TimeService
import com.bitmovin.player.warning.WarningCallback
import javax.inject.Inject

internal class AdManager @Inject constructor(
    private val scopeProvider: ScopeProvider,
    private val context: Context,
    private val store: PlayerStore,
    private val eventEmitter: PlayerEventEmitter,
    private val configService: ConfigService,
    private val timeService: TimeService,
    private val playbackService: PlaybackService,
    private val adPlaybackEventSender: AdPlaybackEventSender,
    private val adViewGroupHolder: AdViewGroupHolder,
    private val scheduledAdItemManager: AdScheduler,
) : AdvertisingService, AdViewGroupObservable {

    /**
     * Creates the ad player, the view handler and the scheduler, supplies playerDependencies, and
     * is itself handed to the IMA loader.
     */
    private val adFactory = DependencyCreatorFactory.create()

    /**
     * Null until initializeAdPlayback runs and null again after releaseAdPlayback; getters and
     * volume calls fall back to defaults or do nothing while it is null.
     */
    private var adPlayback: AdPlayer? = null

    private var destroyed = false

    /**
     * Cleared in releaseAdPlayback, so observers added during initialisation do not outlive the ad
     * components.
     */
    override var observers: List<AdViewGroupObserver> = emptyList()

    /**
     * These four are assigned only in initializeAdPlayback, so code must pass
     * isAdPlaybackAvailable or call initializeAdPlayback before reading them; otherwise the read
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var adViewHandler: AdViewHandler
    private lateinit var adLoader: AdLoader
    private lateinit var adScheduler: AdItemReleaser
    private lateinit var adPlayer: AdPlaybackController

    /**
     * Emits AdError with a null ad item when the session is null; it is installed on the loader
     * dispatcher.
     */
    private val adLoaderListener = object : AdErrorCallback {
        override fun onAdError(scheduledAdItem: AdSession?, errorCodeNumber: Int, message: String?, config: AdConfig?) {
            eventEmitter.emit(PlayerEvent.AdError(scheduledAdItem?.adItem, errorCodeNumber, message, config))
        }
    }

    private val warningCallback = WarningCallback { code, logMessage ->
        eventEmitter.emit(PlayerEvent.Warning(code, logMessage))
    }

    /**
     * Runs after the property initialisers above it, so adFactory, adLoaderListener and
     * warningCallback already exist when scheduleConfiguredAds uses them.
     */
    init {
        // Forward ad view group changes to the registered observers.
        adViewGroupHolder.viewGroupChangeListener = { oldContainer, newContainer ->
            notifyObservers(oldContainer, newContainer)
        }

        // These handlers are removed again in dispose, and each one also checks destroyed in case
        // an event still arrives.
        eventEmitter.on(::onAdBreakStarted)
        eventEmitter.on(::onAdBreakFinished)
        eventEmitter.on(::onPlaybackFinished)

        // Ad components are created here only when the config has a schedule; otherwise creation
        // waits for scheduleAd.
        scheduleConfiguredAds()
    }

    /**
     * Both controllers wrap the same ad video player and are handed to AdPlayerDispatcher keyed by
     * source type.
     */
    private fun createAdPlayers(videoAdPlayer: AdPlayer): Map<AdSourceType, AdPlaybackController> {
        return mapOf(
            AdSourceType.Progressive to AdPlaybackControllerFactory.createProgressive(
                videoAdPlayer,
                store,
                eventEmitter,
                timeService,
                playbackService,
                scheduledAdItemManager,
                adFactory.playerDependencies,
            ),
            AdSourceType.Ima to AdPlaybackControllerFactory.createIma(
                videoAdPlayer,
                store,
                eventEmitter,
                timeService,
                playbackService,
                scheduledAdItemManager,
            ).apply {
                addObserver(this)
            },
        )
    }

    /**
     * Only the IMA loader gets the context, the services, an AdPlayerAdapter around the ad video
     * player and the current ad view group.
     */
    private fun createAdLoaders(videoAdPlayer: AdPlayer): Map<AdSourceType, AdLoader> {
        return mapOf(
                AdSourceType.Progressive to AdLoaderFactory.createProgressiveAdLoader(),
                AdSourceType.Ima to AdLoaderFactory.createImaAdLoader(context, store, eventEmitter, configService, timeService,
                    AdPlayerAdapter(videoAdPlayer), adFactory, adViewGroupHolder.viewGroup).apply {
                    addObserver(this)
                },
            )
    }

    /**
     * False before the first initialisation, after a release, and once dispose has set destroyed.
     */
    private fun isAdPlaybackAvailable(): Boolean {
        return !destroyed && adPlayback != null
    }

    private fun initializeAdPlayback() {
        // Early exit if the ad components have already been initialised.
        if (isAdPlaybackAvailable()) {
            return
        }

        // Volume level and mute state are copied from the store, so the new ad player starts out
        // matching the player state.
        adPlayback = adFactory.createAdPlayer(context).also { videoAdPlayer ->
            videoAdPlayer.volume = store.state.volume.value.level
            if (store.state.volume.value.isMuted) {
                videoAdPlayer.mute()
            }

            adViewHandler = adFactory.createAdViewHandler(context, videoAdPlayer, adViewGroupHolder.viewGroup).also {
                addObserver(it)
            }

            // Errors from either loader are reported through adLoaderListener.
            adLoader = AdLoaderDispatcher(
                createAdLoaders(videoAdPlayer),
                eventEmitter,
            ).apply {
                setErrorCallback(adLoaderListener)
            }

            adPlayer = AdPlayerDispatcher(
                createAdPlayers(videoAdPlayer),
                eventEmitter,
            )

            // The scheduler receives the dispatchers created just above, so the loader and the
            // player must be built first.
            adScheduler = adFactory.createAdScheduler(
                store,
                eventEmitter,
                scopeProvider,
                timeService,
                adLoader,
                adPlayer,
                adViewGroupHolder.viewGroup,
            ).apply {
                addObserver(this)
            }

            // Attached last, after every ad component exists.
            videoAdPlayer.addListener(adPlaybackEventSender)
            eventEmitter.emit(PlayerEvent.Info("Initialize ad playback components"))
        }
    }

    /**
     * Must run before destroyed is set, because a destroyed manager makes this method return at
     * once.
     */
    private fun releaseAdPlayback() {
        if (!isAdPlaybackAvailable()) {
            // early exit when ad player is not initialized or already destroyed
            return
        }

        // The loader, scheduler and playback dispatchers are released before the underlying ad
        // player is destroyed.
        adLoader.release()
        adScheduler.release()
        adPlayer.release()

        adPlayback?.destroy()
        adPlayback = null

        adViewHandler.apply {
            // Tells the view handler that its group is going from the current one to null, then
            // releases the handler.
            onAdViewGroupUpdate(adViewGroupHolder.viewGroup, null)
            release()
        }

        observers = emptyList()
    }

    private fun scheduleConfiguredAds() {
        // Early exit if there are no ads to schedule.
        configService.config.advertisingConfig.schedule.let { schedules ->
            if (schedules.isEmpty()) {
                // This return leaves scheduleConfiguredAds, not only the let block, so an empty
                // schedule creates no ad components.
                return
            }

            initializeAdPlayback()
            // Each configured entry becomes one session released to the scheduler; three entries
            // mean three createScheduledAdItem calls and three releaseAdItem calls.
            schedules.map {
                scheduledAdItemManager.createScheduledAdItem(it, warningCallback)
            }.forEach { scheduledAdItem ->
                adScheduler.releaseAdItem(scheduledAdItem)
            }
        }
    }

    /**
     * The view group listener and the event handlers are unhooked first, so no callback reaches
     * components while they are being released.
     */
    override fun dispose() {
        adViewGroupHolder.viewGroupChangeListener = null
        eventEmitter.apply {
            off(::onAdBreakStarted)
            off(::onAdBreakFinished)
            off(::onPlaybackFinished)
        }
        releaseAdPlayback()

        scheduledAdItemManager.dispose()
        // Set last so that releaseAdPlayback above still does its work.
        destroyed = true
    }

    /**
     * Returns 0.0 for currentTime and -1.0 for duration when no ad player exists.
     */
    override val currentTime: Double
        get() = adPlayback?.currentTime ?: 0.0

    override val duration: Double
        get() = adPlayback?.duration ?: -1.0

    /**
     * The availability check comes first, so the lateinit adPlayer is never read before
     * initialisation.
     */
    override fun isAd(): Boolean {
        if (isAdPlaybackAvailable() && adPlayer.isAd()) {
            return true
        }

        return false
    }

    override fun isPaused(): Boolean {
        return adPlayback?.isPaused ?: false
    }

    override fun isPlaying(): Boolean {
        return adPlayback?.isPlaying ?: false
    }

    override fun mute() {
        adPlayback?.mute()
    }

    override fun pause() {
        if (!isAdPlaybackAvailable()) {
            return
        }

        adPlayer.pause()
    }

    override fun play() {
        if (!isAdPlaybackAvailable()) {
            return
        }

        adPlayer.play()
    }

    override fun scheduleAd(adItem: AdItem) {
        // Makes sure the lateinit scheduler exists; on later calls this returns early and the
        // existing scheduler is reused.
        initializeAdPlayback()
        adScheduler.releaseAdItem(scheduledAdItemManager.createScheduledAdItem(adItem, warningCallback))
    }

    /**
     * Like mute and unmute, this does nothing while no ad player exists.
     */
    override fun setVolume(value: Int) {
        adPlayback?.volume = value
    }

    override fun skipAd() {
        if (!isAdPlaybackAvailable()) {
            return
        }

        adPlayer.skip()
    }

    override fun unmute() {
        adPlayback?.unmute()
    }

    fun notifyObservers(oldAdViewGroup: ViewGroup?, newAdViewGroup: ViewGroup?) {
        observers.forEach {
            it.onAdViewGroupUpdate(oldAdViewGroup, newAdViewGroup)
        }
    }

    private fun onAdBreakStarted(event: PlayerEvent.AdBreakStarted) {
        if (destroyed) return

        eventEmitter.removeListeners(::filterOutPlaybackEvents)
    }

    /**
     * Unloads the ad player at the end of each ad break, then applies the same event filter to
     * once-listeners.
     */
    private fun onAdBreakFinished(event: PlayerEvent.AdBreakFinished) {
        if (destroyed) return

        adPlayback?.unload()

        eventEmitter.removeOnceListeners(::filterOutPlaybackEvents)
    }

    private fun onPlaybackFinished(event: PlayerEvent.PlaybackFinished) {
        if (destroyed) return

        // Notify the ad player that playback has finished.
        adPlayback?.onPlaybackFinished()
    }
}
