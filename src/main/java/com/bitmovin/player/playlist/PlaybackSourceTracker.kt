/*
 * Keeps the store's active source id in step with playback, whether the change comes from
 * ExoPlayer media item transitions or from callers of onSourceChanged. Both paths lead to
 * onSourceChange, which takes the previous id from the store before dispatching the new one. It
 * emits a playlist transition event only when the id actually changes. The ExoPlayer listener is
 * registered at construction and removed only through dispose.
 */
package com.bitmovin.player.playlist

import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.core.InternalSource
import com.bitmovin.player.core.SourceProvider
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.exoplayer.MediaItemMapper
import com.bitmovin.player.store.PlayerAction
import com.bitmovin.player.store.PlayerStore
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import javax.inject.Inject

private typealias SourceId = String

/**
 * Maintains a [Disposable] subscription to exoPlayer for source changes,
 * dispatches onSourceChange if so and updates the store for the current sourceId
 */
internal class PlaybackSourceTracker @Inject constructor(
    private val store: PlayerStore,
    private val exoPlayer: ExoPlayerWrapper,
    private val eventEmitter: PlayerEventEmitter,
    private val sourceProvider: SourceProvider,
) : SourceChangeListener {
    private val listener: Player.Listener = object : Player.Listener {
        // A null media item gives a null next id, which onSourceChange ignores.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            notifySourceChange(
                store.playbackState.activeSourceId.value,
                mediaItem?.let { MediaItemMapper.getSourceId(it) },
            )
        }
    }

    init {
        exoPlayer.addListener(listener)
    }

    /**
     * Source changes can come from exoPlayer or through [SourceChangeListener].
     */
    private fun onSourceChange(previousSourceId: SourceId?, sourceIdNext: SourceId?) {
        if (sourceIdNext == null) return
        store.dispatch(PlayerAction.SourceChangedAction(sourceIdNext))
        // A repeated notification for the same id still dispatches the action but emits no
        // transition, and the first source, which has no previous id, emits none either.
        if (previousSourceId != null && previousSourceId != sourceIdNext) {
            emitPlaylistTransition(fromSourceId = previousSourceId, toSourceId = sourceIdNext)
        }
    }

    private fun notifySourceChange(previousSourceId: SourceId?, sourceIdNext: SourceId?) {
        onSourceChange(previousSourceId, sourceIdNext)
    }

    override fun dispose() {
        exoPlayer.removeListener(listener)
    }

    /**
     * oldSource is not consulted, so the previous id always comes from the store, as on the
     * ExoPlayer path.
     */
    override fun onSourceChanged(oldSource: InternalSource?, newSource: InternalSource?) {
        onSourceChange(store.playbackState.activeSourceId.value, newSource?.id)
    }

    private fun emitPlaylistTransition(fromSourceId: SourceId, toSourceId: SourceId) {
        // If either id is unknown to the source provider, no event is emitted.
        val previousSource = sourceProvider.getSource(fromSourceId) ?: return
        val nextSource = sourceProvider.getSource(toSourceId) ?: return
        eventEmitter.emit(
            PlayerEvent.PlaylistTransition(
                from = previousSource,
                to = nextSource,
            ),
        )
    }
}
