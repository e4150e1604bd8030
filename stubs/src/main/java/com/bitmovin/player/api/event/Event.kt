// Stand-in for the player engine's event API (the engine is not served by any registry): the
// event base, the listener and the two emitter faces. The fragments' dispatchers do the dispatch.
package com.bitmovin.player.api.event

import kotlin.reflect.KClass

abstract class Event {
    var timestamp: Long = System.currentTimeMillis()
}

fun interface EventListener<E> {
    fun onEvent(event: E)
}

interface EventEmitter<E : Event> {
    /** Registers [action] for [eventClass] and its subclasses; the Java-style methods go through it. */
    fun <T : E> subscribe(eventClass: KClass<T>, action: (T) -> Unit, once: Boolean)
    fun <T : E> off(eventClass: KClass<T>, action: (T) -> Unit)
    fun <T : E> off(action: (T) -> Unit)
}

interface JavaEventEmitter<E : Event> : EventEmitter<E> {
    fun <T : E> on(eventClass: Class<T>, eventListener: EventListener<in T>) =
        subscribe(eventClass.kotlin, ListenerAction(eventListener), false)

    fun <T : E> once(eventClass: Class<T>, eventListener: EventListener<in T>) =
        subscribe(eventClass.kotlin, ListenerAction(eventListener), true)

    fun <T : E> off(eventClass: Class<T>, eventListener: EventListener<in T>) =
        off(eventClass.kotlin, ListenerAction(eventListener))

    fun <T : E> off(eventListener: EventListener<in T>) = off(ListenerAction(eventListener))

    @Suppress("UNCHECKED_CAST")
    fun <T : E> onAll(eventListener: EventListener<in T>) =
        subscribe(Event::class as KClass<T>, ListenerAction(eventListener), false)
}

/** A Java listener as an action; equal for the same listener, so off() finds what on() added. */
internal data class ListenerAction<T>(val listener: EventListener<in T>) : (T) -> Unit {
    override fun invoke(event: T) = listener.onEvent(event)
}

abstract class OfflineEvent : Event()
