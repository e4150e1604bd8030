/*
 * Typed emitter contract narrowed to OfflineEvent types, adding no members.
 */
package com.bitmovin.player.events

import com.bitmovin.player.api.event.OfflineEvent

interface OfflineEventEmitter : TypedEventEmitter<OfflineEvent>
