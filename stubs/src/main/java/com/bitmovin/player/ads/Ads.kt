// Stand-in for the player engine's ad internals that the ad fragments call (the engine is not
// served by any registry; no ad service is rebuilt).
package com.bitmovin.player.ads

import com.bitmovin.player.api.advertising.Ad
import com.bitmovin.player.api.advertising.AdBreak
import com.bitmovin.player.api.advertising.AdQuartile
import com.bitmovin.player.api.advertising.AdTag
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.EventEmitter
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.events.PlayerEventEmitter
import org.slf4j.LoggerFactory

/** Subscribes [action] to the events of its parameter's type. */
internal inline fun <reified E : Event> EventEmitter<Event>.on(noinline action: (E) -> Unit) = subscribe(E::class, action, false)

internal val adPlayerLogger = LoggerFactory.getLogger("AdPlayer")

internal class SourceAdBreak @JvmOverloads constructor(
    override val id: String,
    override val scheduleTime: Double,
    val position: String,
    val tag: AdTag,
    override val replaceContentDuration: Double? = null,
) : AdBreak {
    override val ads: MutableList<Ad> = mutableListOf()
}

/** A finished or dropped ad session is destroyed and lets go of its IMA manager. */
internal object AdSessionReleaser {
    fun releaseAdItem(session: AdSession) {
        session.adsManager?.destroy()
        session.setAdsManager(null)
        session.clearPlayerErrorListeners()
        session.setAdState(AdItemStatus.DESTROYED)
    }
}

internal interface AdPlaybackController {
    fun dispatchAdItem(scheduledAdItem: AdSession)
    fun isAd(): Boolean
    fun pause()
    fun play()
    fun skip()
    fun release()
}

internal interface AdEventSender2 {
    fun sendAdStarted(adSession: AdSession)
    fun sendAdFinished(adSession: AdSession)
}

internal interface AdPlaybackListener {
    fun onTimeChanged(currentTime: Double, duration: Double)
    fun onQuartileReached(quartile: AdQuartile)
}
