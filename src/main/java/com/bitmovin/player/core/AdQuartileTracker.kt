package com.bitmovin.player.core

import com.bitmovin.player.api.advertising.AdQuartile
import com.bitmovin.player.api.event.EventListener
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.ads.AdPlaybackListener

/**
 * Tracks whether the requirements for an ad quartile are met, and repeatedly calls all video ad
 * player callbacks for updates as well as quartile notifications via the method [onEvent].
 *
 * @param getVideoAdPlayerCallbacks the callback provider
 * @param getCurrentTime current ad time provider
 * @param getDuration ad duration provider
 */
internal class AdQuartileTracker(
    private val getVideoAdPlayerCallbacks: () -> Iterable<AdPlaybackListener>,
    private val getCurrentTime: () -> Double,
    private val getDuration: () -> Double
) : EventListener<PlayerEvent.TimeChanged> {

    /**
     * Only these three quartiles are tracked; the true or false value records whether each was
     * already reported.
     */
    private val quartileStates = mutableMapOf(
        AdQuartile.FirstQuartile to false,
        AdQuartile.MidPoint to false,
        AdQuartile.ThirdQuartile to false
    )

    /**
     * Updates all the video ad player callbacks with the latest asset's current time and duration
     * values from the players.
     *
     * @param event The [PlayerEvent.TimeChanged] that sparked this evaluation.
     */
    @Synchronized
    override fun onEvent(event: PlayerEvent.TimeChanged) {
        // Listeners get the time on every event, even when the duration is zero and quartile
        // checks are skipped.
        getVideoAdPlayerCallbacks().forEach { callbacks ->
            callbacks.onTimeChanged(getCurrentTime(), getDuration())
        }

        val totalDuration = getDuration()
        // A zero duration would divide by zero, so no quartile is judged until a duration is
        // known.
        if (totalDuration == 0.0) return

        for (quartile in quartileStates.keys) {
            // Example: time 15 of duration 60 gives 0.25, which reaches the first quartile but not
            // the midpoint.
            val trackerDistance = event.time / totalDuration
            val hasReachedQuartileDistance = trackerDistance >= quartile.percentage

            val hasAlreadyReportedQuartile = quartileStates[quartile] == true
            if (hasReachedQuartileDistance) {
                if (!hasAlreadyReportedQuartile) {
                    quartileStates[quartile] = true
                    notifyQuartile(quartile)
                }
            } else {
                // Falling below a quartile, for example after seeking back, clears it so it is
                // reported again when reached once more.
                quartileStates[quartile] = false
            }
        }
    }

    private fun notifyQuartile(quartile: AdQuartile) {
        getVideoAdPlayerCallbacks().forEach { callbacks -> callbacks.onQuartileReached(quartile) }
    }
}
