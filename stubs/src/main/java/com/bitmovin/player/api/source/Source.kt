// Stand-in for the player engine's source API (the engine is not served by any registry). The
// stand-in fetches no manifest: what a manifest would tell (live or not, duration, time-shift
// window, tracks, qualities, thumbnails) is read from the SourceConfig, where a caller puts it.
package com.bitmovin.player.api.source

import com.bitmovin.player.api.drm.DrmConfig
import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.subtitle.SubtitleTrack
import com.bitmovin.player.api.media.thumbnail.Thumbnail
import com.bitmovin.player.api.media.video.quality.VideoQuality

enum class SourceType { Dash, Hls, Smooth, Progressive }

open class SourceConfig(val url: String, val type: SourceType) {
    var title: String? = null
    var drmConfig: DrmConfig? = null

    // What the stand-in reads instead of a manifest.
    var isLive: Boolean = false
    /** Seconds; 0 means unknown, and the clock then runs on without an end. */
    var duration: Double = 0.0
    /** Seconds of a live stream that can be shifted back. */
    var timeShiftWindow: Double = 0.0
    val audioTracks = mutableListOf<AudioTrack>()
    val subtitleTracks = mutableListOf<SubtitleTrack>()
    val videoQualities = mutableListOf<VideoQuality>()
    val thumbnails = mutableListOf<Thumbnail>()

    val dashSource: SourceConfig? get() = takeIf { type == SourceType.Dash }
    val hlsSource: SourceConfig? get() = takeIf { type == SourceType.Hls }
    val smoothSource: SourceConfig? get() = takeIf { type == SourceType.Smooth }

    override fun toString() = "SourceConfig($type, $url)"

    companion object {
        /** Guesses the type from the URL's path ending; throws IllegalArgumentException when it can't. */
        @JvmStatic
        fun fromUrl(url: String): SourceConfig {
            val path = url.substringBefore('?').substringBefore('#').lowercase()
            val type = when {
                path.endsWith(".mpd") -> SourceType.Dash
                path.endsWith(".m3u8") -> SourceType.Hls
                path.endsWith(".ism/manifest") || path.endsWith(".isml/manifest") -> SourceType.Smooth
                PROGRESSIVE.any { path.endsWith(it) } -> SourceType.Progressive
                else -> throw IllegalArgumentException("Cannot tell the source type of $url")
            }
            return SourceConfig(url, type)
        }

        private val PROGRESSIVE = listOf(".mp4", ".m4v", ".webm", ".mkv", ".mp3", ".m4a", ".ts", ".aac")
    }
}

interface Source {
    val config: SourceConfig
    val isActive: Boolean
    val duration: Double
    val availableAudioTracks: List<AudioTrack>
    val availableSubtitleTracks: List<SubtitleTrack>
    val selectedAudioTrack: AudioTrack?
    val selectedSubtitleTrack: SubtitleTrack?
    fun setAudioTrack(trackId: String)
    fun setSubtitleTrack(trackId: String?)
    /** The thumbnail shown at [time] seconds, or null. */
    fun getThumbnail(time: Double): Thumbnail?
}
