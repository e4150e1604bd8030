// Stand-in for the player engine's ad player (the engine is not served by any registry): a player
// that loads an ad's media from its URL; like the stand-in player, it plays nothing. Its listeners
// hear of its time and quartiles through the engine's AdQuartileTracker.
package com.bitmovin.player.core

import com.bitmovin.player.ads.AdPlaybackListener
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.event.EventListener
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.source.SourceConfig
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

class AdPlayer(private val player: Player) : Player by player {
    private val listeners = mutableListOf<AdPlaybackListener>()

    init {
        on(PlayerEvent.TimeChanged::class.java, AdQuartileTracker({ listeners.toList() }, { currentTime }, { duration }))
    }

    fun load(url: String) = load(SourceConfig.fromUrl(url))

    fun reset() = unload()

    private var unmutedVolume = volume

    fun mute() {
        unmutedVolume = volume
        volume = 0
    }

    fun unmute() {
        volume = unmutedVolume
    }

    /** The content has ended; the stand-in schedules no post-roll of its own. */
    fun onPlaybackFinished() {}

    internal fun addListener(listener: AdPlaybackListener) {
        listeners += listener
    }
}

/** The ad player as IMA's video ad player. */
internal class AdPlayerAdapter(private val adPlayer: AdPlayer) : VideoAdPlayer {
    private val callbacks = mutableListOf<VideoAdPlayer.VideoAdPlayerCallback>()
    private var current: AdMediaInfo? = null
    private val ended = EventListener<PlayerEvent.PlaybackFinished> { current?.let { info -> callbacks.forEach { it.onEnded(info) } } }

    init {
        adPlayer.on(PlayerEvent.PlaybackFinished::class.java, ended)
    }

    override fun addCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
        callbacks += callback
    }

    override fun removeCallback(callback: VideoAdPlayer.VideoAdPlayerCallback) {
        callbacks -= callback
    }

    override fun loadAd(info: AdMediaInfo, podInfo: AdPodInfo) {
        current = info
        adPlayer.load(info.url)
        callbacks.forEach { it.onLoaded(info) }
    }

    override fun playAd(info: AdMediaInfo) {
        adPlayer.play()
        callbacks.forEach { it.onPlay(info) }
    }

    override fun pauseAd(info: AdMediaInfo) {
        adPlayer.pause()
        callbacks.forEach { it.onPause(info) }
    }

    override fun stopAd(info: AdMediaInfo) {
        adPlayer.reset()
        current = null
    }

    override fun release() {
        adPlayer.off(ended)
        callbacks.clear()
    }

    override fun getAdProgress(): VideoProgressUpdate = if (adPlayer.duration <= 0) VideoProgressUpdate.VIDEO_TIME_NOT_READY
    else VideoProgressUpdate((adPlayer.currentTime * 1000).toLong(), (adPlayer.duration * 1000).toLong())

    override fun getVolume() = adPlayer.volume
}
