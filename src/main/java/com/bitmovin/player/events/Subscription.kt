package com.bitmovin.player.events

import com.bitmovin.player.api.event.Event

/**
 * Holds an event subscription.
 */
internal data class Subscription<E : Event>(
    val action: (E) -> Unit,
    val removeAfterExecution: Boolean = false
)
