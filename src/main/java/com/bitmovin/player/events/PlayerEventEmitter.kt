package com.bitmovin.player.events

import com.bitmovin.player.api.event.Event

/**
 * Event emitter for player [Event]s.
 */
interface PlayerEventEmitter : TypedEventEmitter<Event>
