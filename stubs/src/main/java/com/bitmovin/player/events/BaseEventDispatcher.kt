// Stand-in for the player engine's base event dispatcher (the engine is not served by any
// registry), under the fragments PlayerEventDispatcher, SourceEventDispatcher and
// CastEventDispatcher. Subscriptions are kept per event class, the engine's own ("internal",
// through on/once with a KClass) apart from the public ones ("external", Java listeners); an
// event reaches the subscriptions of its class and of its superclasses, internal ones first, on
// the main handler's thread.
package com.bitmovin.player.events

import android.os.Handler
import android.os.Looper
import com.bitmovin.player.api.event.Event
import kotlin.reflect.KClass

abstract class BaseEventDispatcher<T : Event, I : PlayerEvent2>(private val mainHandler: Handler) :
    TypedEventEmitter<T>, GenericEventEmitter<I> {

    private val subscriptions = LinkedHashMap<KClass<*>, SubscriptionHolder<T>>()
    private val privateSubscriptions = LinkedHashMap<KClass<*>, List<PrivateSubscription<I>>>()

    @Suppress("UNCHECKED_CAST")
    private fun <E : T> add(eventClass: KClass<E>, action: (E) -> Unit, once: Boolean, internal: Boolean) {
        val subscription = Subscription(action as (T) -> Unit, once)
        val holder = subscriptions[eventClass] ?: SubscriptionHolder()
        subscriptions[eventClass] = if (internal) holder.copy(internal = holder.internal + subscription)
        else holder.copy(external = holder.external + subscription)
    }

    override fun <E : T> on(eventClass: KClass<E>, action: (E) -> Unit) = add(eventClass, action, false, true)

    override fun <E : T> once(eventClass: KClass<E>, action: (E) -> Unit) = add(eventClass, action, true, true)

    override fun <E : T> subscribe(eventClass: KClass<E>, action: (E) -> Unit, once: Boolean) =
        add(eventClass, action, once, false)

    private fun removeWhere(test: (KClass<*>, Subscription<T>) -> Boolean) {
        for ((eventClass, holder) in subscriptions.entries.toList()) {
            subscriptions[eventClass] = SubscriptionHolder(
                holder.internal.filterNot { test(eventClass, it) },
                holder.external.filterNot { test(eventClass, it) },
            )
        }
    }

    override fun <E : T> off(eventClass: KClass<E>, action: (E) -> Unit) =
        removeWhere { c, s -> c == eventClass && s.action == action }

    override fun <E : T> off(action: (E) -> Unit) = removeWhere { _, s -> s.action == action }

    @Suppress("UNCHECKED_CAST")
    override fun removeListeners(condition: (KClass<out Event>) -> Boolean) =
        removeWhere { c, s -> !s.removeAfterExecution && condition(c as KClass<out Event>) }

    @Suppress("UNCHECKED_CAST")
    override fun removeOnceListeners(condition: (KClass<out Event>) -> Boolean) =
        removeWhere { c, s -> s.removeAfterExecution && condition(c as KClass<out Event>) }

    /** Hands [event] to every subscription of its class or a superclass; once-subscriptions go. */
    protected fun dispatch(event: T) = onMainThread {
        val matching = subscriptions.entries.filter { it.key.isInstance(event) }.map { it.value }
        val due = matching.flatMap { it.internal } + matching.flatMap { it.external }
        removeWhere { c, s -> s.removeAfterExecution && c.isInstance(event) }
        due.forEach { it.action(event) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <E : I> addActionForClass(eventClass: KClass<E>, action: (E) -> Unit) {
        privateSubscriptions[eventClass] =
            privateSubscriptions[eventClass].orEmpty() + PrivateSubscription(action as (I) -> Unit)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <E : I> addAction(action: (E) -> Unit) = addActionForClass(PlayerEvent2::class as KClass<E>, action)

    override fun <E : I> emit(event: E) = onMainThread {
        privateSubscriptions.filterKeys { it.isInstance(event) }.values.flatten().forEach { it.action(event) }
    }

    private fun onMainThread(block: () -> Unit) {
        if (Looper.myLooper() == mainHandler.looper) block() else mainHandler.post(block)
    }
}
