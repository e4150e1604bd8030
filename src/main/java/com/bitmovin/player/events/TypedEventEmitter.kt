package com.bitmovin.player.events

import com.bitmovin.player.api.event.Event
import com.bitmovin.player.api.event.EventListener
import com.bitmovin.player.api.event.JavaEventEmitter
import com.bitmovin.player.common.EventBus
import kotlin.reflect.KClass

/**
 * An event emitter which can handle different type of [Event] types.
 */
interface TypedEventEmitter<T : Event> : EventBus<T>, JavaEventEmitter<T> {

    /**
     * Add an event subscription.
     *
     * @param eventClass the class of your event
     * @param action the block which will get invoked when calling [emit]
     */
    fun <E : T> on(eventClass: KClass<E>, action: (E) -> Unit)

    /**
     * Add an event subscription, which executes only once.
     *
     * @param eventClass the class of your event
     * @param action the function which will get invoked when calling [emit]
     */
    fun <E : T> once(eventClass: KClass<E>, action: (E) -> Unit)

    /**
     * Removes any subscription which has been registered via [on]
     *
     * @param condition the condition to test against the list of subscriptions
     */
    fun removeListeners(condition: (KClass<out Event>) -> Boolean)

    /**
     * Removes any subscription which has been registered via [once]
     *
     * @param condition the condition to test against the list of subscriptions
     */
    fun removeOnceListeners(condition: (KClass<out Event>) -> Boolean)

    // The listener methods below are inherited from both EventBus and JavaEventEmitter;
    // they resolve to the EventBus implementation.

    override fun <E : T> on(eventClass: Class<E>, eventListener: EventListener<in E>) {
        // Both supertypes declare these methods, so Kotlin requires an explicit override;
        // super<EventBus> picks which default runs.
        super<EventBus>.on(eventClass, eventListener)
    }

    /**
     * One-shot Java listeners share the EventBus bookkeeping with the Kotlin once variant.
     */
    override fun <E : T> once(eventClass: Class<E>, eventListener: EventListener<in E>) {
        super<EventBus>.once(eventClass, eventListener)
    }

    /**
     * Removal must go to the same implementation that registered the listener, or off would not
     * find it.
     */
    override fun <E : T> off(eventClass: Class<E>, eventListener: EventListener<in E>) {
        super<EventBus>.off(eventClass, eventListener)
    }

    /**
     * A catch-all listener receives every event of type T rather than one class.
     */
    override fun <E : T> onAll(eventListener: EventListener<in E>) {
        super<EventBus>.onAll(eventListener)
    }
}
