package com.bitmovin.player.events

import kotlin.reflect.KClass

/**
 * An Event emitter which can handle [PlayerEvent2].
 */
interface GenericEventEmitter<I : PlayerEvent2> {

    /**
     * Adds an [PlayerEventListener] to the registered events.
     *
     * @param listener the listener
     */
    fun <E : I> addListener(listener: PlayerEventListener<E>) {
        // The listener is stored only as a bound onEvent reference, so removal cannot match the
        // listener object itself.
        addAction(listener::onEvent)
    }

    /**
     * Adds an listener for a specific [PlayerEvent2].
     *
     * @param eventClass the class of the [PlayerEvent2] you want to react upon
     * @param eventListener the listener to be notified once an event gets emitted
     */
    fun <E : I> addListenerForClass(eventClass: Class<E>, eventListener: PlayerEventListener<E>) {
        // Java Class is converted to KClass so Java callers reach the same Kotlin registration
        // path.
        addActionForClass(eventClass.kotlin, eventListener::onEvent)
    }

    /**
     * Adds an listener for a specific [PlayerEvent2].
     *
     * @param eventClass the class of the [PlayerEvent2] you want to react upon
     * @param action the function to be invoked
     */
    fun <E : I> addActionForClass(eventClass: KClass<E>, action: (E) -> Unit)

    /**
     * Adds an action for emitted [PlayerEvent2]s.
     *
     * @param action the action to get invoked once its matching event has been emitted
     */
    fun <E : I> addAction(action: (E) -> Unit)

    /**
     * Emits a [PlayerEvent2], which will trigger a dispatch to all matching registered listeners.
     *
     * @param event the event to be dispatched
     */
    fun <E : I> emit(event: E)
}
