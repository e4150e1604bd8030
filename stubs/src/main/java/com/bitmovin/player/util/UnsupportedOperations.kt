// Stand-in for the player engine's report of unsupported calls (the engine is not served by any
// registry): a warning on the player's emitter.
package com.bitmovin.player.util

import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.events.PlayerEventEmitter

object UnsupportedOperations {
    fun reportUnsupportedOperation(emitter: PlayerEventEmitter, operation: String) = emitter.emit(
        PlayerEvent.Warning(PlayerWarningCode.FeatureContextuallyUnsupported, "The playlist operation $operation is not supported"),
    )

    fun reportLiveSeekUnsupported(emitter: PlayerEventEmitter) = emitter.emit(
        PlayerEvent.Warning(PlayerWarningCode.FeatureContextuallyUnsupported, "Seeking within a live source is not supported"),
    )
}
