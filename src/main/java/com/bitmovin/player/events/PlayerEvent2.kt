package com.bitmovin.player.events

/**
 * Base class for internal events, stamped with their creation time.
 */
abstract class PlayerEvent2 {
    /**
     * Set once when the event is constructed, not when it is dispatched; it is a var, so callers
     * may overwrite it.
     */
    var timestamp: Long = System.currentTimeMillis()
}
