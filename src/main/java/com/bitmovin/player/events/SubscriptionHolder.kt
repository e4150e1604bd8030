/*
 * Keeps internal and external subscriptions for one event type in two separate lists, each empty
 * by default.
 */
package com.bitmovin.player.events

import com.bitmovin.player.api.event.Event

internal data class SubscriptionHolder<E : Event>(
    val internal: List<Subscription<E>> = emptyList(),
    val external: List<Subscription<E>> = emptyList()
)
