// Stand-in for the player engine's state store (the engine is not served by any registry): the
// playback position, the active source, the volume, the cast connection and whether ads block the
// main content, changed through dispatched actions or set directly.
package com.bitmovin.player.store

import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.connection.ConnectionState
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.state.Volume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StoreValue<T>(initial: T) {
    private val flow = MutableStateFlow(initial)
    var value: T
        get() = flow.value
        set(value) {
            flow.value = value
        }

    fun asFlow(): StateFlow<T> = flow
}

sealed class PlayerAction {
    class SourceChangedAction(val sourceId: String) : PlayerAction()
    class ConnectionStateChanged(val state: ConnectionState) : PlayerAction()
}

class PlaybackState {
    val activeSourceId = StoreValue<String?>(null)
    val currentTime = StoreValue(0.0)
    val playhead get() = currentTime
    val stateFlow get() = currentTime
    val isMainContentBlocked = StoreValue(false)
}

class PlayerState {
    val volume = StoreValue(Volume(100, false))
    val connectionState = StoreValue(ConnectionState.Disconnected)
}

class PlayerStore {
    val playbackState = PlaybackState()
    val playerState = PlayerState()
    val state get() = playerState
    val castState get() = playerState

    fun dispatch(action: PlayerAction) = when (action) {
        is PlayerAction.SourceChangedAction -> playbackState.activeSourceId.value = action.sourceId
        is PlayerAction.ConnectionStateChanged -> playerState.connectionState.value = action.state
    }
}

/** Ads hold the main content while they play. */
object MainContentBlocker {
    fun block(store: PlayerStore, emitter: PlayerEventEmitter, pause: Boolean) {
        store.playbackState.isMainContentBlocked.value = true
        if (pause) emitter.emit(PlayerEvent.Info("Main content blocked for ads"))
    }

    fun unblock(store: PlayerStore, emitter: PlayerEventEmitter) {
        store.playbackState.isMainContentBlocked.value = false
    }
}

object ContentPlaybackHelper {
    fun restoreContent(store: PlayerStore, emitter: PlayerEventEmitter, play: Boolean = true) =
        MainContentBlocker.unblock(store, emitter)
}
