package com.bitmovin.player.events

/**
 * Private equivalent to [Subscription].
 * Holds an [action] and also keeps track on whether this subscription needs to be removed
 * once its matching event has been fired.
 */
internal data class PrivateSubscription<E : PlayerEvent2>(
    val action: (E) -> Unit,
    val removeAfterExecution: Boolean = false
)
