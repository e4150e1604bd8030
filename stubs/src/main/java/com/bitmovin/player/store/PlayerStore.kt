// Stand-in for the player engine's state store (the engine is not served by any registry): the
// active source and the cast connection, changed through dispatched actions.
package com.bitmovin.player.store

import com.bitmovin.player.connection.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow

sealed class PlayerAction {
    class SourceChangedAction(val sourceId: String) : PlayerAction()
    class ConnectionStateChanged(val state: ConnectionState) : PlayerAction()
}

class PlaybackState {
    val activeSourceId = MutableStateFlow<String?>(null)
}

class CastState {
    val connectionState = MutableStateFlow(ConnectionState.Disconnected)
}

class PlayerStore {
    val playbackState = PlaybackState()
    val castState = CastState()

    fun dispatch(action: PlayerAction) = when (action) {
        is PlayerAction.SourceChangedAction -> playbackState.activeSourceId.value = action.sourceId
        is PlayerAction.ConnectionStateChanged -> castState.connectionState.value = action.state
    }
}
