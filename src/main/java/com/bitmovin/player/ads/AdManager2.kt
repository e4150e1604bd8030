/*
 * Queues ad sessions, plays them one at a time against the content timeline, and turns IMA ad
 * events into player events. A session passed to dispatchAdItem joins a queue. playNextAd makes
 * the queue head current only when no session is current, and the session's load state decides
 * whether it starts, waits on a status listener or is dropped. Sessions with cue points are
 * checked against the playback position before they start. Content pause and resume requests from
 * the ads manager bracket an ad break. finishAdBreak clears the current session, moves on to the
 * next queued one and restores content once no ad remains. release hands every unfinished session
 * back to the scheduler.
 */
package com.bitmovin.player.ads

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.bitmovin.player.api.advertising.AdConfig
import com.bitmovin.player.api.advertising.AdItem
import com.bitmovin.player.api.advertising.AdQuartile
import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.base.internal.logging.InternalLogger
import com.bitmovin.player.common.MainThreadExecutor
import com.bitmovin.player.connection.isConnecting
import com.bitmovin.player.core.AdPlayer
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.playback.PlaybackService
import com.bitmovin.player.store.ContentPlaybackHelper
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.time.TimeService
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import java.util.concurrent.LinkedBlockingQueue

// Responsible for managing multiple scheduled ad items in a queue, starting and finishing them
// and forwarding events.
internal class AdManager2(
    private val adPlayer: AdPlayer,
    private val store: PlayerStore,
    private val eventEmitter: PlayerEventEmitter,
    private val timeService: TimeService,
    private val playbackService: PlaybackService,
    private val eventSender: AdEventSender,
    private val scheduledAdItemManager: AdScheduler,
) : AdPlaybackController, AdViewGroupObserver {

    /**
     * The session whose ads manager is being driven; only one at a time. Only playNextAd sets it,
     * from the queue head. It is cleared when a break finishes, when the session errors or is
     * destroyed, or when cue point processing gives it up.
     */
    private var currentAdItem: AdSession? = null
    private var callback: AdItemListener? = null
    /**
     * Set on STARTED and RESUMED, cleared on PAUSED and flipped by toggleAdPlayback, so a tap
     * knows whether to pause or resume.
     */
    private var isAdPlaying = false
    /**
     * Set on PlaybackFinished and cleared on Play; while set, restoreContentPlayback does nothing,
     * so finished content is not restarted after a trailing ad.
     */
    private var isContentFinished = false
    /**
     * Once set, the error and event listeners already attached to sessions drop every callback.
     */
    private var isReleased = false

    // Set when the content was paused for an ad break; the break is reported as finished when it ends.
    private var contentPauseRequested = false
    /**
     * Set when a cue point at or before the playback position is reached and the session's
     * ads-finished flag is clear. It keeps isAd true while no session is current, until
     * AD_BREAK_READY or AD_BREAK_FETCH_ERROR arrives.
     */
    private var isAdPending = false

    /**
     * Main-looper handler that startAdItem passes to MainThreadExecutor, so ads managers are
     * started on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Sessions waiting in arrival order; a session given up by cue point processing is added again
     * on AD_BREAK_READY.
     */
    private val adItemQueue: LinkedBlockingQueue<AdSession> = LinkedBlockingQueue()

    /**
     * Cleared only by onCastWaitingForDevice. The next finishAdBreak then skips playNextAd and
     * content restore, and sets the flag back to true.
     */
    private var resumeAllowed = true

    /**
     * Attached only to a session that was LOADING when it became current. On LOADED it swaps
     * itself for the ad listeners and starts the ad. On a terminal status it drops the session and
     * advances the queue. In both cases content is restored if no ad is left.
     */
    private val adItemListener = object : AdItemStatusListener {
        override fun onAdItemStatusChanged(scheduledAdItem: AdSession, adItemStatus: AdItemStatus) {
            when {
                adItemStatus == AdItemStatus.LOADED -> {
                    // Removed first so a later status change on the same session cannot run this
                    // handler again.
                    scheduledAdItem.removeListener(this)
                    registerAdListeners(scheduledAdItem)
                    playCurrentAd()
                    if (!isAd()) {
                        restoreContentPlayback()
                    }
                }
                adItemStatus.isTerminal() -> {
                    scheduledAdItem.removeListener(this)
                    currentAdItem = null
                    playNextAd()
                    if (!isAd()) {
                        restoreContentPlayback()
                    }
                }
            }
        }
    }

    /**
     * Play and PlaybackFinished can each start a queued ad; CastWaitingForDevice discards the
     * running break.
     */
    private fun registerEventListeners() {
        eventEmitter.on(PlayerEvent.Play::class, ::onPlay)
        eventEmitter.on(PlayerEvent.PlaybackFinished::class, ::onPlaybackFinished)
        eventEmitter.on(PlayerEvent.CastWaitingForDevice::class, ::onCastWaitingForDevice)
    }

    init {
        registerEventListeners()
    }

    /**
     * Uses the same function references that registerEventListeners passed to on.
     */
    private fun removeEventListeners() {
        eventEmitter.off(::onPlay)
        eventEmitter.off(::onPlaybackFinished)
        eventEmitter.off(::onCastWaitingForDevice)
    }

    /**
     * Ends the current break from outside the IMA event flow, with the same steps as
     * CONTENT_RESUME_REQUESTED.
     */
    fun completeAdBreak() {
        finishAdBreak()
    }

    fun onContentPauseRequested() {
        contentPauseRequested = true
    }

    private fun restoreContentPlayback() {
        if (isContentFinished) return

        ContentPlaybackHelper.restoreContent(store, eventEmitter)
    }

    /**
     * Unlike restoreContentPlayback, it passes false and ignores isContentFinished; it is used
     * while an ad is still loading or not yet started.
     */
    private fun resumeContentPlayback() {
        ContentPlaybackHelper.restoreContent(store, eventEmitter, false)
    }

    private fun notifyAdBreakStarted() {
        eventSender.sendAdBreakStarted(currentAdItem?.adBreak)
    }

    /**
     * For example, with an empty queue and no current session, a pending break still makes this
     * true.
     */
    override fun isAd(): Boolean {
        return isAdPending || currentAdItem != null || !adItemQueue.isEmpty()
    }

    override fun pause() {
        currentAdItem?.adsManager?.pause()
    }

    override fun play() {
        currentAdItem?.adsManager?.resume()
    }

    /**
     * Removes the event listeners and hands the current and all queued ad items back to the scheduler.
     */
    override fun release() {
        // Set before the hand-back, so listener callbacks that arrive meanwhile are ignored.
        isReleased = true
        removeEventListeners()
        currentAdItem?.let {
            scheduledAdItemManager.addScheduledAdItem(it)
        }
        // Drains the queue in order; the elvis on poll covers a null result after peek.
        while (adItemQueue.peek() != null) {
            val scheduledAdItem = adItemQueue.poll() ?: continue
            scheduledAdItemManager.addScheduledAdItem(scheduledAdItem)
        }
    }

    override fun skip() {
        val ad = currentAdItem ?: return
        val adsManager = ad.adsManager ?: return
        adsManager.skip()
        // Only linear ad metadata is cleared; a non-linear ad stays on the session.
        if (ad.ad?.isLinear == true) {
            ad.ad = null
        }
    }

    /**
     * Terminal sessions are logged and dropped. A LOADED session gets its ad listeners now; one
     * still loading gets them from adItemListener once loaded. Queuing then calls playNextAd,
     * which starts the session only if none is current.
     */
    override fun dispatchAdItem(scheduledAdItem: AdSession) {
        val status = scheduledAdItem.adState
        if (status.isTerminal()) {
            InternalLogger.debug("ad is not played because it has an error or is already destroyed: $scheduledAdItem")
            return
        }

        if (scheduledAdItem.adState == AdItemStatus.LOADED) {
            registerAdListeners(scheduledAdItem)
        }
        addToQueue(scheduledAdItem)
        playNextAd()
    }

    override fun onAdViewGroupUpdate(oldAdViewGroup: ViewGroup?, newAdViewGroup: ViewGroup?) {
        val adItem = currentAdItem ?: return

        // A session that cannot play in the new view group has its break discarded, and a warning
        // is emitted.
        if (!adItem.canPlayAd(newAdViewGroup)) {
            discardAdBreak()
            eventEmitter.emit(PlayerEvent.Warning(
                PlayerWarningCode.AdDiscarded,
                "Discarding current ad because the ad view group changed since the ad was loaded.",
            ))
        }
    }

    fun setCallback(callback: AdItemListener) {
        this.callback = callback
    }

    private fun addToQueue(adItem: AdSession): Boolean {
        return adItemQueue.add(adItem)
    }

    /**
     * The listeners stay attached for the session's lifetime; after release they do nothing.
     */
    private fun registerAdListeners(adItem: AdSession) {
        adItem.addAdErrorListener { if (!isReleased) onAdError(adItem, it) }
        adItem.addAdEventListener { if (!isReleased) onAdEvent(adItem, it) }
    }

    /**
     * LOADED restores content without starting it, only for sessions with no cue points or an
     * already started manager, then plays the ad. NOT_LOADED leaves the session current with no
     * listener attached. LOADING attaches adItemListener and restores content. ERROR and DESTROYED
     * clear the session and recurse to the next queued one.
     */
    private fun playNextAd() {
        if (currentAdItem == null && adItemQueue.peek() != null) {
            currentAdItem = adItemQueue.poll() ?: return
            val currentAdItem = currentAdItem ?: return

            when (val state = currentAdItem.adState) {
                AdItemStatus.LOADED -> {
                    // Restore the content without starting it before the ad is started.
                    if (currentAdItem.hasNoCuePoints() || currentAdItem.isAdsManagerStarted) {
                        resumeContentPlayback()
                    }

                    playCurrentAd()
                }
                AdItemStatus.NOT_LOADED -> {}
                AdItemStatus.LOADING -> {
                    currentAdItem.addListener(adItemListener)
                    resumeContentPlayback()
                }
                AdItemStatus.ERROR,
                AdItemStatus.DESTROYED,
                -> {
                    this.currentAdItem = null
                    playNextAd()
                }
                else -> {
                    val errorMessage = "playNextAd: The ad's current status is not explicitly handled: $state"
                    InternalLogger.debug(errorMessage)
                    LoggerProvider.getLogger().error(errorMessage)
                }
            }
        }
    }

    private fun onPlay(event: PlayerEvent.Play) {
        // Play and PlaybackFinished are ignored while a connection is being set up.
        if (store.playerState.connectionState.value.isConnecting) return
        isContentFinished = false
        playNextAd()
    }

    private fun onPlaybackFinished(event: PlayerEvent.PlaybackFinished) {
        if (store.playerState.connectionState.value.isConnecting) return
        isContentFinished = true
        playNextAd()
    }

    private fun onCastWaitingForDevice(event: PlayerEvent.CastWaitingForDevice) {
        if (currentAdItem?.adsManager == null) {
            return
        }
        // Content must not be resumed when the discarded ad break finishes.
        resumeAllowed = false
        discardAdBreak()
        eventEmitter.emit(PlayerEvent.Warning(
            PlayerWarningCode.AdDiscarded,
            "Discarding current ad because a cast session is started. " +
                "Ad playback is not supported during casting.",
        ))
    }

    /**
     * An already started manager has its flag reset and is started again. Otherwise each cue point
     * is compared with the playback position, and the first one reached gives up the session and
     * waits for AD_BREAK_READY. For example, cue points [30, -1] at position 12 reach nothing, so
     * the session is dropped and the next queued one is played. At position 45, 30 matches and the
     * method returns.
     */
    private fun processAdCuePoints(adItem: AdSession) {
        if (adItem.isAdsManagerStarted) {
            adItem.resetAdsManagerStarted()
            startAdItem(adItem)
        } else {
            val playerTime = store.playbackState.stateFlow.value.toDouble()
            val videoDuration = timeService.duration.takeIf { it != 1.0 } ?: 0.0

            adItem.adsManager?.adCuePoints?.forEach {
                val adCuePoint = if (it < 0) {
                    // Negative cue points are placed at the content duration
                    videoDuration.toFloat()
                } else {
                    it
                }

                if (adCuePoint <= playerTime) {
                    isAdPending = !adItem.isAdsFinishedFlag
                    adItem.resetAdsFinished()
                    this.currentAdItem = null
                    return
                }
            }
            this.currentAdItem = null
            playNextAd()
        }
    }

    /**
     * Stops the current ad item or ad break and logs the event.
     */
    private fun discardAdBreak() {
        // Does nothing without an ads manager. A session without cue points has its manager
        // destroyed; otherwise only the current break is discarded.
        val adManager = currentAdItem?.adsManager ?: return
        if (currentAdItem?.hasNoCuePoints() == true) {
            adManager.destroy()
        } else {
            adManager.discardAdBreak()
        }
        if (currentAdItem?.ad?.isLinear == true) {
            currentAdItem?.ad = null
        }
        // Built after the linear ad is cleared; it uses the session's ad item, which is
        // unaffected.
        val message = "The IMA ad break ${currentAdItem?.adItem} was discarded."
        LoggerProvider.getLogger().info(message)
        eventEmitter.emit(PlayerEvent.Info(message))
    }

    /**
     * The callback hears of the session before its manager is started on the main thread; a
     * session without a manager is skipped entirely.
     */
    private fun startAdItem(adItem: AdSession) {
        if (adItem.adsManager == null) return
        callback?.onAdItem(adItem)
        val adsManager = adItem.adsManager
        MainThreadExecutor.runOnMainThread(handler) {
            adsManager.start()
        }
    }

    private fun startAdItemWhenReady(adItem: AdSession) {
        startAdItem(adItem)
    }

    /**
     * Sessions without cue points start at once; others first go through the cue point check.
     */
    private fun playCurrentAd() {
        val currentAdItem = currentAdItem ?: return
        if (currentAdItem.hasNoCuePoints()) {
            startAdItemWhenReady(currentAdItem)
        } else {
            processAdCuePoints(currentAdItem)
        }
    }

    /**
     * The error carries the session's ad item and break along with the IMA error code and message.
     */
    private fun onAdError(adItem: AdSession, adErrorEvent: AdErrorEvent) {
        eventSender.sendAdError(createAdError(adItem.adItem, adErrorEvent.error, adItem.adBreak))
    }

    private fun createAdError(adItem: AdItem, error: AdError, adConfig: AdConfig?): PlayerEvent.AdError {
        return PlayerEvent.AdError(adItem, error.errorCodeNumber, error.message, adConfig)
    }

    /**
     * Maps each IMA event type to player events or state changes; unlisted types are ignored.
     */
    private fun onAdEvent(adItem: AdSession, event: AdEvent) {
        val message = "AdEvent: " + adItem + "; " + event.type
        InternalLogger.debug(message)

        val ad = event.ad
        when (event.type) {
            // Setting contentPauseRequested here lets finishAdBreak send AdBreakFinished only for
            // a break that actually paused content.
            AdEventType.CONTENT_PAUSE_REQUESTED -> {
                notifyAdBreakStarted()
                contentPauseRequested = true
            }
            AdEventType.CONTENT_RESUME_REQUESTED -> {
                finishAdBreak()
            }
            // Clears the pending state and queues the session again; playNextAd starts it only if
            // none is current.
            AdEventType.AD_BREAK_READY -> {
                isAdPending = false
                addToQueue(adItem)
                playNextAd()
            }
            // A failed fetch ends the break the same way a content resume request does.
            AdEventType.AD_BREAK_FETCH_ERROR -> {
                isAdPending = false
                finishAdBreak()
            }
            AdEventType.STARTED -> {
                isAdPlaying = true
                setAdMetadata(event)
                eventSender.sendAdStarted(ad.duration, ad.skipTimeOffset, currentAdItem)
            }
            AdEventType.COMPLETED -> {
                eventSender.sendAdCompleted(currentAdItem)
                // Clearing the ad means a later skip or discard finds no linear ad to clear.
                currentAdItem?.ad = null
            }
            AdEventType.SKIPPED -> {
                eventSender.sendAdSkipped(currentAdItem)
                currentAdItem?.ad = null
            }
            AdEventType.CLICKED -> {
                eventSender.sendAdClicked(currentAdItem?.ad?.clickThroughUrl)
            }
            AdEventType.TAPPED -> {
                toggleAdPlayback(adItem)
            }
            AdEventType.RESUMED -> {
                isAdPlaying = true
            }
            AdEventType.PAUSED -> {
                isAdPlaying = false
            }
            AdEventType.ALL_ADS_COMPLETED -> {
                // Hands the session back to the scheduler once all its ads are done.
                scheduledAdItemManager.addScheduledAdItem(adItem)
            }
            AdEventType.MIDPOINT -> {
                eventSender.sendAdQuartile(AdQuartile.MidPoint)
            }
            AdEventType.FIRST_QUARTILE -> {
                eventSender.sendAdQuartile(AdQuartile.FirstQuartile)
            }
            AdEventType.THIRD_QUARTILE -> {
                eventSender.sendAdQuartile(AdQuartile.ThirdQuartile)
            }
            else -> {}
        }
    }

    /**
     * Mapping warnings are emitted as AdvertisingGeneral warnings; an event without an ad clears
     * the session's metadata.
     */
    private fun setAdMetadata(adEvent: AdEvent) {
        val sourceConfig = currentAdItem?.sourceConfig
        val ad = if (adEvent.ad != null) {
            AdMetadataMapper.map(adEvent.ad, sourceConfig) {
                eventEmitter.emit(PlayerEvent.Warning(PlayerWarningCode.AdvertisingGeneral, it))
            }
        } else null

        currentAdItem?.ad = ad
    }

    /**
     * Applies any content replacement first, then clears the break and the current session.
     * AdBreakFinished is sent only if content was paused, and the ad player is reset. Unless a
     * cast discard blocked it, the next ad is played, or content is restored when none remains.
     */
    private fun finishAdBreak() {
        currentAdItem?.let { ad ->
            applyReplaceContent(
                ad,
                store,
                timeService,
                playbackService,
            ) {
                eventEmitter.emit(PlayerEvent.Info("Applied ad content duration replacement."))
            }
        }

        val adBreak = currentAdItem?.adBreak
        currentAdItem?.adBreak = null
        currentAdItem = null
        if (contentPauseRequested) {
            contentPauseRequested = false
            eventSender.sendAdBreakFinished(adBreak)
        }
        adPlayer.reset()

        if (resumeAllowed) {
            playNextAd()
            if (!isAd()) {
                restoreContentPlayback()
            }
        } else {
            val message = "Resume after ad was prevented."
            LoggerProvider.getLogger().info(message)
            InternalLogger.debug(message)
            resumeAllowed = true
        }
    }

    private fun toggleAdPlayback(adItem: AdSession) {
        if (isAdPlaying) {
            adItem.adsManager?.pause()
        } else {
            adItem.adsManager?.resume()
        }
        // Flipped here as well as by the PAUSED and RESUMED events, so a second tap toggles back
        // even before an event arrives.
        isAdPlaying = !isAdPlaying
    }
}
