/*
 * Combines the Kotlin and Java emitter interfaces with an emit method, and the companion factory
 * builds the bus as a PlayerEventDispatcher bound to the given handler.
 */
package com.bitmovin.player.common

import android.os.Handler
import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.EventEmitter
import com.bitmovin.player.api.event.JavaEventEmitter
import com.bitmovin.player.events.PlayerEventDispatcher

interface EventBus<T : Event> : EventEmitter<T>, JavaEventEmitter<T> {
    fun <E : T> emit(event: E)

    companion object {
        fun createEventBus(mainHandler: Handler): EventBus<Event> = PlayerEventDispatcher(mainHandler)
    }
}
