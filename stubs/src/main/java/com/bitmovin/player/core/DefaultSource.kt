// Stand-in for the player engine's source (the engine is not served by any registry): it fetches
// no manifest and reads its tracks, duration and thumbnails from its SourceConfig. Its events go
// through the engine's SourceEventDispatcher, which hands them on to the player while it is active.
package com.bitmovin.player.core

import android.os.Handler
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.subtitle.SubtitleTrack
import com.bitmovin.player.api.media.thumbnail.Thumbnail
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.events.SourceEventDispatcher
import java.util.UUID

class DefaultSource(override val config: SourceConfig, handler: Handler, playerEventEmitter: PlayerEventEmitter) : InternalSource {
    override val id = UUID.randomUUID().toString()
    override var isActive = false
    override val isLive get() = config.isLive
    override val duration: Double get() = if (config.isLive) Double.POSITIVE_INFINITY else config.duration
    override val availableAudioTracks: List<AudioTrack> get() = config.audioTracks.toList()
    override val availableSubtitleTracks: List<SubtitleTrack> get() = config.subtitleTracks.toList()
    override var selectedAudioTrack: AudioTrack? = config.audioTracks.firstOrNull()
        private set
    override var selectedSubtitleTrack: SubtitleTrack? = null
        private set

    private val eventEmitter = SourceEventDispatcher(handler).also {
        it.setSource(this)
        it.setPlayerEventEmitter(playerEventEmitter)
    }

    fun emit(event: SourceEvent) = eventEmitter.emit(event)

    override fun setAudioTrack(trackId: String) {
        config.audioTracks.firstOrNull { it.id == trackId }?.let { selectedAudioTrack = it }
    }

    /** A null or unknown id turns subtitles off. */
    override fun setSubtitleTrack(trackId: String?) {
        selectedSubtitleTrack = config.subtitleTracks.firstOrNull { it.id == trackId }
    }

    override fun getThumbnail(time: Double): Thumbnail? = config.thumbnails.firstOrNull { time >= it.start && time < it.end }
}
