// Stand-in for player engine internals that the engine's DI factories build (the engine is not served by any
// registry): they take what they are built with and do nothing more, as no graph that uses them runs.
package com.bitmovin.player.injection

import com.bitmovin.player.api.buffer.BufferApi
import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.events.SourceEventEmitter
import com.bitmovin.player.exoplayer.EventDispatcher
import com.bitmovin.player.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.metadata.MetadataSink
import com.bitmovin.player.source.SourceProvider
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.store.StreamConfig
import com.bitmovin.player.store.ViewHolder
import com.bitmovin.player.util.DependencyCreator

class Helper
class BufferController(sourceProvider: SourceProvider, bufferApi: BufferApi)
class TrackSelector(id: String, streamConfig: StreamConfig, eventDispatcher: EventDispatcher)
class EventBridge(streamConfig: StreamConfig, trackSelector: TrackSelector)
class PlaybackSession(sourceProvider: SourceProvider)
class SessionController(scopeProvider: ScopeProvider, store: PlayerStore, eventDispatcher: EventDispatcher)
class StreamInfo(id: String, streamConfig: StreamConfig, metadataSink: MetadataSink)
class Timeline(viewHolder: ViewHolder)
class PlayerCore(
    id: String, config: StreamConfig, scopeProvider: ScopeProvider, helper: Helper, exoPlayer: ExoPlayerWrapper,
    sourceEventEmitter: SourceEventEmitter, dependencyCreator: DependencyCreator,
)
