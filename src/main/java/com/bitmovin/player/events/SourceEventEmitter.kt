/*
 * Typed emitter contract narrowed to SourceEvent types, adding no members.
 */
package com.bitmovin.player.events

import com.bitmovin.player.api.event.SourceEvent

interface SourceEventEmitter : TypedEventEmitter<SourceEvent>
