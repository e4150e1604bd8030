// Stand-in for player engine internals that the engine's DI factories build (the engine is not served by any
// registry): they take what they are built with and do nothing more, as no graph that uses them runs.
package com.bitmovin.player.factory

import android.content.res.AssetManager
import com.bitmovin.player.api.PlayerConfig
import com.bitmovin.player.base.internal.util.ScopeProvider
import com.bitmovin.player.deficiency.ErrorHandler
import com.bitmovin.player.dispatch.Dispatcher
import com.bitmovin.player.drm.DrmConfig
import com.bitmovin.player.events.SourceEventEmitter
import com.bitmovin.player.exoplayer.ExoPlayerWrapper
import com.bitmovin.player.metadata.Metadata
import com.bitmovin.player.playback.TrackSelector
import com.bitmovin.player.services.SourceProvider
import com.bitmovin.player.store.StreamConfig
import com.bitmovin.player.util.Clock
import com.bitmovin.player.util.SessionTracker

class AssetLoader(assetManager: AssetManager, scopeProvider: ScopeProvider)
class Helper
class PlayerComponent
interface SourceListener
interface PlaybackSource
interface PlayerBridge

class SourceSession(
    localId: String, scopeProvider: ScopeProvider, settings: StreamConfig, eventEmitter: SourceEventEmitter,
    sourceProvider: SourceProvider, playerConfig: PlayerConfig, exoPlayer: ExoPlayerWrapper, clock: Clock,
    errorHandler: ErrorHandler, listener: SourceListener, metadata: Metadata, drmConfig: DrmConfig,
    trackSelector: TrackSelector, sessionTracker: SessionTracker, dispatcher: Dispatcher,
)
