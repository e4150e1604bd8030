/*
 * Applies playlist edits and seeks across the registry, the local loader and the remote loader
 * when one is present. Adds and removes check the index against the current source list and skip
 * anything out of range without reporting it. Removing the active source is refused with an
 * IncorrectApiUsage warning. Seeks go to the remote playback service while the cast connection is
 * Connected and to the local one otherwise.
 */
package com.bitmovin.player.playlist

import com.bitmovin.player.api.deficiency.PlayerWarningCode
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.source.Source
import com.bitmovin.player.cast.RemoteSourceLoader
import com.bitmovin.player.connection.ConnectionState
import com.bitmovin.player.core.InternalSource
import com.bitmovin.player.core.LocalSourceLoader
import com.bitmovin.player.core.PlaybackService
import com.bitmovin.player.core.SourceProvider
import com.bitmovin.player.core.SourceRegistry
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.util.UnsupportedOperations
import javax.inject.Inject

/**
 * Class that has the implementation of all the playlist operations that
 * are a part of [com.bitmovin.player.api.playlist.PlaylistApi]
 */
internal class PlaylistManager @Inject constructor(
    private val store: PlayerStore,
    private val sourceRegistry: SourceRegistry,
    private val sourceProvider: SourceProvider,
    private val eventEmitter: PlayerEventEmitter,
    private val localSourceLoader: LocalSourceLoader,
    private val remoteSourceLoader: RemoteSourceLoader?,
    private val localPlaybackService: PlaybackService,
    private val remotePlaybackService: PlaybackService?
) : PlaylistController {

    override val sources: List<InternalSource>
        get() = sourceProvider.sources

    /**
     * Appends by passing the current size, for example index 3 when there are three sources.
     */
    override fun add(source: Source) = add(source, sourceProvider.sources.lastIndex + 1)

    override fun remove(source: Source) {
        // The position is found with indexOf, and a source not in the list is ignored.
        sourceProvider.sources.indexOf(source).takeIf { it != -1 }?.let {
            removeSourceAt(source, it)
        }
    }

    private fun removeSourceAt(source: Source, index: Int) {
        val isCurrentActiveSource = source.isActive
        if (isCurrentActiveSource) {
            eventEmitter.emit(
                PlayerEvent.Warning(
                    code = PlayerWarningCode.IncorrectApiUsage,
                    message = "The current active source must not be removed.",
                ),
            )
            return
        }
        // The registry is updated first, then the local loader with the position, then the remote
        // loader if there is one.
        sourceRegistry.remove(source as InternalSource)
        localSourceLoader.remove(source, index)
        remoteSourceLoader?.remove(source)
    }

    override fun seek(source: Source, time: Double) {
        val internalSource = source as InternalSource
        // Only a live source that is currently active is rejected, and inactive live sources are
        // seeked as usual.
        if (source.isActive && internalSource.isLive) {
            UnsupportedOperations.reportLiveSeekUnsupported(eventEmitter)
            return
        }
        // If the connection is Connected but no remote playback service exists, the seek does
        // nothing.
        if (store.castState.connectionState.value == ConnectionState.Connected) {
            remotePlaybackService?.seek(internalSource, time)
        } else {
            localPlaybackService.seek(internalSource, time)
        }
    }

    override fun add(source: Source, index: Int) {
        val internalSource = source as InternalSource
        // An empty playlist blocks every add, including the append from add(source).
        if (sourceProvider.sources.isEmpty()) return
        // The upper bound equals the size, so inserting at the end is allowed: with two sources,
        // indices 0 to 2 pass.
        if (index in 0..(sourceProvider.sources.lastIndex + 1)) {
            sourceRegistry.add(internalSource, index)
            localSourceLoader.add(internalSource, index)
            remoteSourceLoader?.add(internalSource, index)
        }
    }

    override fun remove(index: Int) {
        if (index in 0..sourceProvider.sources.lastIndex) {
            removeSourceAt(sourceProvider.sources[index], index)
        }
    }
}
