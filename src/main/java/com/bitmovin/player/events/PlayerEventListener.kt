package com.bitmovin.player.events

/**
 * Used to listen to [PlayerEvent2].
 */
fun interface PlayerEventListener<E : PlayerEvent2> {
    /**
     * Being a fun interface, Kotlin and Java callers can pass a lambda here.
     */
    fun onEvent(event: E)
}
