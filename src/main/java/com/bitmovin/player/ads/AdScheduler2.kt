/*
 * Plays queued ad items one at a time on a separate ad player and blocks the main content while an
 * ad runs. Items passed to dispatchAdItem wait in a FIFO queue, and only one of them is current at
 * a time. Status callbacks are posted to the main handler and act only on the current item. A
 * loaded item blocks the content and loads its tag. On source load the ad and ad break are built,
 * playback starts and ad started is sent. Finishing sends ad finished, returns the item to
 * scheduledAdItemManager and resets the player, then either starts the next item or unblocks
 * content, except during casting.
 */
package com.bitmovin.player.ads

import android.os.Handler
import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.base.internal.logging.InternalLogger
import com.bitmovin.player.core.AdPlayer
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.store.MainContentBlocker
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.time.TimeService
import com.bitmovin.player.playback.PlaybackService
import java.util.Queue
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

internal class AdScheduler2(
    private val adPlayer: AdPlayer,
    private val mainHandler: Handler,
    private val store: PlayerStore,
    private val timeService: TimeService,
    private val playbackService: PlaybackService,
    private val eventSender: AdEventSender2,
    private val eventEmitter: PlayerEventEmitter,
    private val scheduledAdItemManager: AdScheduler,
) : AdPlaybackController {

    /**
     * Items waiting to play, in arrival order; only dispatchAdItem adds to it and only
     * startNextAdItem takes from it.
     */
    private val pendingItems: Queue<AdSession> = LinkedBlockingQueue()
    /**
     * The one active item; while it is non-null startNextAdItem polls nothing, and only
     * releaseCurrentAd sets it back to null.
     */
    private var currentItem: AdSession? = null

    init {
        eventEmitter.on<PlayerEvent.CastWaitingForDevice>(::onCastWaitingForDevice)
    }

    /**
     * Posting to the main handler and then comparing by identity means a callback for an item that
     * has since been released, or was never made current, is dropped.
     */
    private val resultListener: AdItemStatusListener = AdItemStatusListener { scheduledAdItem, _ ->
        mainHandler.post {
            if (scheduledAdItem === currentItem) {
                onItemStatusChanged(scheduledAdItem)
            }
        }
    }

    private fun enqueue(scheduledAdItem: AdSession) {
        pendingItems.add(scheduledAdItem)
    }

    private fun blockMainContent() {
        MainContentBlocker.block(store, eventEmitter, false)
    }

    private fun unblockMainContent() {
        MainContentBlocker.unblock(store, eventEmitter)
    }

    /**
     * For ERROR or DESTROYED it recurses to the next queued item, so a queue of [ERROR, LOADED]
     * ends with the LOADED item current and its ad started; NOT_LOADED or LOADING items become
     * current and wait for resultListener to report LOADED.
     */
    private fun startNextAdItem() {
        if (currentItem != null) {
            // an ad item is already active; queued items wait until it is released
            return
        }

        val adItem: AdSession = pendingItems.poll() ?: return

        when (adItem.adState) {
            AdItemStatus.NOT_LOADED,
            AdItemStatus.LOADING -> {
                adItem.addListener(resultListener)
            }

            AdItemStatus.LOADED -> {
                adItem.addListener(resultListener)
                blockMainContent()
                startAd(adPlayer, adItem)
            }

            AdItemStatus.ERROR,
            AdItemStatus.DESTROYED -> {
                adItem.removeListener(resultListener)
                startNextAdItem()
                return
            }

            else -> {}
        }

        // Reached for every status except ERROR and DESTROYED, which return above.
        currentItem = adItem
    }

    private fun clearCurrentAd() {
        currentItem?.apply {
            ad = null
            adBreak = null
        }
    }

    /**
     * The ad is set only in emitAdBreakEvents after the source loads, so a current item that is
     * still loading does not count; pause, play, skip and the event handlers do nothing then.
     */
    override fun isAd(): Boolean {
        return currentItem?.ad != null
    }

    override fun pause() {
        if (!isAd()) {
            return
        }

        pauseAd(adPlayer, mainHandler)
    }

    override fun play() {
        if (!isAd()) {
            return
        }

        playAd(adPlayer, mainHandler)
    }

    override fun release() {
        eventEmitter.off(::onCastWaitingForDevice)
    }

    override fun skip() {
        if (!isAd()) {
            return
        }

        pauseAd(adPlayer, mainHandler)
        finishCurrentAd(true)
    }

    /**
     * The ad and its break share one random id. Duration comes from the loaded ad player, and the
     * break position comes from the item against the main content duration.
     */
    private fun emitAdBreakEvents() {
        val adItem = currentItem ?: return

        val adId = UUID.randomUUID().toString()
        val adDuration = adPlayer.duration
        val adMediaFileUrl = getAdTag(adItem)

        adItem.ad = DefaultLinearAd(
            id = adId,
            duration = adDuration,
            mediaFileUrl = adMediaFileUrl,
        )
        adItem.adBreak = DefaultAdBreak(
            id = adId,
            scheduleTime = adItem.getAdPositionAt(timeService.duration),
            ads = listOf(adItem.ad),
            replaceContentDuration = adItem.adConfig.replaceContentDuration
        )
    }

    private fun onPlaybackFinished(event: PlayerEvent.PlaybackFinished) {
        if (!isAd()) {
            return
        }
        finishCurrentAd(true)
    }

    private fun onCastWaitingForDevice(event: PlayerEvent.CastWaitingForDevice) {
        if (!isAd()) {
            return
        }

        pauseAd(adPlayer, mainHandler)
        eventEmitter.emit(
            PlayerEvent.Warning(
                PlayerWarningCode.AdDiscarded,
                "Discarding current ad because a cast session is started. Ad playback is not supported during casting."
            )
        )

        // do not resume the main content or further scheduled ads
        finishCurrentAd(false)
    }

    /**
     * Terminal items are logged and never queued.
     */
    override fun dispatchAdItem(scheduledAdItem: AdSession) {
        val adState = scheduledAdItem.adState
        if (adState.isTerminal()) {
            InternalLogger.debug("ad is not played because it has an error or is already destroyed: $scheduledAdItem")
            return
        }

        enqueue(scheduledAdItem)
        startNextAdItem()
    }

    /**
     * With false, as for casting, the main content stays blocked and no queued item is started.
     */
    private fun finishCurrentAd(resumeMainContentOrAd: Boolean) {
        val currentAdItem = currentItem ?: return

        val errorListener = currentAdItem.playerErrorListener
        adPlayer.off(errorListener)
        adPlayer.off(::onPlaybackFinished)

        applyReplaceContent(currentAdItem, store, timeService, playbackService) {
            eventEmitter.emit(PlayerEvent.Info("Applied ad content duration replacement."))
        }

        eventSender.sendAdFinished(currentAdItem)

        // This sets currentItem to null, which lets startNextAdItem below pick up the next queued
        // item.
        releaseCurrentAd()

        // The player is reset only after the finished event and release, so those still act on the
        // played ad.
        adPlayer.reset()

        if (resumeMainContentOrAd) {
            startNextAdItem()

            if (!isAd()) {
                // no ad playback is scheduled, so we can unblock the main content
                unblockMainContent()
            }
        }
    }

    /**
     * All player listeners come off and the ad and break are cleared before the item goes back to
     * scheduledAdItemManager, so a reused item starts without stale state.
     */
    private fun releaseCurrentAd() {
        val currentAdItem = currentItem ?: return
        currentAdItem.removeListener(resultListener)

        val errorListener = currentAdItem.playerErrorListener
        adPlayer.off(errorListener)
        adPlayer.off(::onSourceLoad)
        adPlayer.off(::onPlaybackFinished)
        currentAdItem.clearPlayerErrorListeners()

        clearCurrentAd()
        scheduledAdItemManager.addScheduledAdItem(currentAdItem)

        currentItem = null
    }

    /**
     * The Load listener is removed here so a later Load on the same player does not rebuild the
     * ad; the ad is built before sendAdStarted so the event carries it.
     */
    private fun onSourceLoaded() {
        emitAdBreakEvents()
        adPlayer.off(::onSourceLoad)

        playAd(adPlayer, mainHandler)

        currentItem?.also {
            eventSender.sendAdStarted(it)
        }
    }

    private fun onSourceLoad(event: SourceEvent.Load) {
        onSourceLoaded()
    }

    /**
     * LOADED starts the ad, a terminal status releases the item and moves on to the next one, and
     * any other status is ignored.
     */
    private fun onItemStatusChanged(scheduledAdItem: AdSession) {
        when (val status = scheduledAdItem.adState) {
            AdItemStatus.LOADED -> {
                blockMainContent()
                startAd(adPlayer, scheduledAdItem)
            }

            else -> {
                if (status.isTerminal()) {
                    releaseCurrentAd()
                    startNextAdItem()

                    if (!isAd()) {
                        unblockMainContent()
                    }
                }
            }
        }
    }

    /**
     * Listener registration and load run on the main handler's thread.
     */
    private fun startAd(adPlayer: AdPlayer, adItem: AdSession) {
        mainHandler.post {
            startAdPlayback(adPlayer, adItem)
        }
    }

    /**
     * The listeners are registered before load is called, so a Load event raised by that call can
     * reach onSourceLoad.
     */
    private fun startAdPlayback(adPlayer: AdPlayer, adItem: AdSession) {
        adPlayer.on<SourceEvent.Load>(::onSourceLoad)
        adPlayer.on<PlayerEvent.PlaybackFinished>(::onPlaybackFinished)
        adPlayer.on(PlayerEvent.Error::class.java, adItem.playerErrorListener)
        adPlayer.load(getAdTag(adItem))
    }
}
