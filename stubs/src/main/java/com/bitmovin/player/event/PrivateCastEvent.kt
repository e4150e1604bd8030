// Stand-in for the player engine's internal cast events (the engine is not served by any registry).
package com.bitmovin.player.event

import com.bitmovin.player.api.media.audio.AudioTrack
import com.bitmovin.player.api.media.subtitle.SubtitleTrack
import com.bitmovin.player.events.PlayerEvent2

abstract class PrivateCastEvent : PlayerEvent2() {
    class GetAvailableAudio(val tracks: Array<AudioTrack>) : PrivateCastEvent()
    class GetAvailableSubtitles(val tracks: Array<SubtitleTrack>) : PrivateCastEvent()
    class PlayerState(val playerState: com.bitmovin.player.casting.PlayerState) : PrivateCastEvent()
}
