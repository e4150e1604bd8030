/*
 * Dispatches a source's events to its own subscribers and, while that source is active, also
 * re-emits each one through the player emitter.
 */
package com.bitmovin.player.events

import android.os.Handler
import com.bitmovin.player.api.event.SourceEvent
import com.bitmovin.player.source.InternalSource

class SourceEventDispatcher(mainHandler: Handler) :
    BaseEventDispatcher<SourceEvent, PlayerEvent2>(mainHandler), EmitterSourceBinder {

    private lateinit var source: InternalSource
    private lateinit var playerEventEmitter: PlayerEventEmitter

    override fun setPlayerEventEmitter(playerEventEmitter: PlayerEventEmitter) {
        this.playerEventEmitter = playerEventEmitter
    }

    fun setSource(source: InternalSource) {
        this.source = source
    }

    /**
     * setSource and setPlayerEventEmitter must both run before emit, since reading an unset
     * lateinit property throws.
     */
    override fun <E : SourceEvent> emit(event: E) {
        dispatch(event)

        // Only the active source forwards its events to the player emitter
        if (source.isActive) {
            playerEventEmitter.emit(event)
        }
    }
}
