// Stand-in for the player engine's emitter interfaces that the fragments' dispatchers implement
// (the engine is not served by any registry).
package com.bitmovin.player.events

import com.bitmovin.player.api.event.Event
import com.bitmovin.player.event.PrivateCastEvent

interface EmitterSourceBinder {
    fun setPlayerEventEmitter(playerEventEmitter: PlayerEventEmitter)
}

interface CastEventEmitter : TypedEventEmitter<Event>, GenericEventEmitter<PrivateCastEvent>
