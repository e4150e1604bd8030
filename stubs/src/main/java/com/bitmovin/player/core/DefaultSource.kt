// Stand-in for the player engine's source (the engine is not served by any registry): it fetches
// no manifest and reads its tracks, duration and thumbnails from its SourceConfig.
package com.bitmovin.player.core

import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.subtitle.SubtitleTrack
import com.bitmovin.player.api.media.thumbnail.Thumbnail
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.api.source.SourceConfig

class DefaultSource(override val config: SourceConfig) : Source {
    override var isActive = false
    override val duration: Double get() = if (config.isLive) Double.POSITIVE_INFINITY else config.duration
    override val availableAudioTracks: List<AudioTrack> get() = config.audioTracks.toList()
    override val availableSubtitleTracks: List<SubtitleTrack> get() = config.subtitleTracks.toList()
    override var selectedAudioTrack: AudioTrack? = config.audioTracks.firstOrNull()
        private set
    override var selectedSubtitleTrack: SubtitleTrack? = null
        private set

    override fun setAudioTrack(trackId: String) {
        config.audioTracks.firstOrNull { it.id == trackId }?.let { selectedAudioTrack = it }
    }

    /** A null or unknown id turns subtitles off. */
    override fun setSubtitleTrack(trackId: String?) {
        selectedSubtitleTrack = config.subtitleTracks.firstOrNull { it.id == trackId }
    }

    override fun getThumbnail(time: Double): Thumbnail? = config.thumbnails.firstOrNull { time >= it.start && time < it.end }
}
