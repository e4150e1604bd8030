/*
 * Dispatches cast events: emit passes each event unchanged to the base class's dispatch, which is
 * built with the injected Handler.
 */
package com.bitmovin.player.events

import android.os.Handler
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.event.PrivateCastEvent
import javax.inject.Inject

class CastEventDispatcher @Inject constructor(mainHandler: Handler) :
    BaseEventDispatcher<Event, PrivateCastEvent>(mainHandler), CastEventEmitter {

    override fun <E : Event> emit(event: E) {
        dispatch(event)
    }
}
