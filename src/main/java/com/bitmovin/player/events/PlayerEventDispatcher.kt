/*
 * Dispatches player events: emit hands each event unchanged to the inherited dispatch, and the
 * class stays open for subclassing.
 */
package com.bitmovin.player.events

import android.os.Handler
import com.bitmovin.player.api.event.Event
import javax.inject.Inject

/**
 * Handles the dispatching of player subscriptions.
 */
open class PlayerEventDispatcher @Inject constructor(mainHandler: Handler) :
    BaseEventDispatcher<Event, PlayerEvent2>(mainHandler), PlayerEventEmitter {

    override fun <E : Event> emit(event: E) {
        dispatch(event)
    }
}
