// Stand-in for the player engine's remote player state (the engine is not served by any registry).
package com.bitmovin.player.casting

import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.subtitle.SubtitleTrack

data class PlayerState(
    val isReady: Boolean = false,
    val isPlaying: Boolean = false,
    val isStalled: Boolean = false,
    val isPaused: Boolean = false,
    val isEnded: Boolean = false,
    val isMuted: Boolean = false,
    val isSeeking: Boolean = false,
    val isLive: Boolean? = null,
    val playbackState: Int = 0,
    val currentTime: Double = 0.0,
    val duration: Double? = null,
    val maxTime: Double? = null,
    val seekableRangeStart: Double = 0.0,
    val seekableRangeEnd: Double = 0.0,
    val subtitle: SubtitleTrack? = null,
    val audio: AudioTrack? = null,
) {
    val isPlayingOrBuffering get() = isPlaying || isStalled
}
