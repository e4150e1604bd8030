// Stand-in for the player engine's internal cast events (the engine is not served by any registry).
package com.bitmovin.player.event

import com.bitmovin.player.events.PlayerEvent2

abstract class PrivateCastEvent : PlayerEvent2() {
    class GetAvailableAudio : PrivateCastEvent()
    class GetAvailableSubtitles : PrivateCastEvent()
    class PlayerState : PrivateCastEvent()
}
