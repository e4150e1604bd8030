// Stand-in for player engine cast internals that the engine's DI factories build (the engine is
// not served by any registry; no cast device is rebuilt): they take what they are built with and
// do nothing more, as no graph that uses them runs.
package com.bitmovin.player.cast

import android.os.Handler
import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.events.CastEventEmitter
import com.bitmovin.player.events.PlayerEventEmitter
import com.bitmovin.player.playlist.PlaylistController
import com.bitmovin.player.playlist.SourceChangeListener
import com.bitmovin.player.source.PlaybackService
import com.bitmovin.player.source.SourceProvider
import com.bitmovin.player.source.TrackSink
import com.bitmovin.player.source.TrackSource
import com.bitmovin.player.store.PlayerStore
import com.bitmovin.player.store.ViewHolder
import com.bitmovin.player.util.DependencyCreator
import com.google.android.gms.cast.framework.CastContext

internal class CastAdapter(store: PlayerStore, remotePlayer: RemotePlayer)
internal class CastTransport(viewHolder: ViewHolder, eventEmitter: PlayerEventEmitter, castEventEmitter: CastEventEmitter)
internal class CastChannel(viewHolder: ViewHolder, eventEmitter: PlayerEventEmitter, castContext: CastContext, transport: CastTransport)
internal class CastDiscovery(scopeProvider: ScopeProvider, viewHolder: ViewHolder, eventEmitter: PlayerEventEmitter, castContext: CastContext)
internal class CastLoader(dependencyCreator: DependencyCreator, scopeProvider: ScopeProvider, eventEmitter: PlayerEventEmitter)
internal class CastSession(castContext: CastContext, eventEmitter: PlayerEventEmitter, sourceProvider: SourceProvider)
internal class CastHandlerController(handler: Handler, eventEmitter: PlayerEventEmitter)
internal class RouteState(eventEmitter: PlayerEventEmitter, sourceChangeListener: SourceChangeListener)
internal class CastControl(
    store: PlayerStore, eventEmitter: PlayerEventEmitter, sourceProvider: SourceProvider,
    playlistController: PlaylistController, playbackService: PlaybackService, trackSource: TrackSource,
    remoteSourceLoader: RemoteSourceLoader, trackSink: TrackSink, castEventEmitter: CastEventEmitter,
)
