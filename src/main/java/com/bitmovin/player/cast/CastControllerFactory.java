/*
 * Creates CastControl instances for Dagger from nine providers: the player store, the player and
 * cast event emitters, source and playlist access, playback, a track source and sink, and a
 * RemoteSourceLoader. The providers are stored at construction and resolved only inside get().
 * get() passes the nine values, in constructor order, to newInstance, the single call site of the
 * CastControl constructor. Adding a dependency therefore means changing the fields, the
 * constructor, create(), get() and newInstance together.
 */
package com.bitmovin.player.cast;

import com.bitmovin.player.source.SourceProvider;
import com.bitmovin.player.source.PlaybackService;
import com.bitmovin.player.source.TrackSink;
import com.bitmovin.player.source.TrackSource;
import com.bitmovin.player.events.CastEventEmitter;
import com.bitmovin.player.events.PlayerEventEmitter;
import com.bitmovin.player.store.PlayerStore;
import com.bitmovin.player.playlist.PlaylistController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CastControllerFactory implements Factory<CastControl> {
  private final Provider<PlayerStore> playerStoreProvider;

  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  /**
   * Holds a Provider of SourceProvider, so sourceProvider.get() yields the SourceProvider instance
   * itself, which becomes CastControl's third argument.
   */
  private final Provider<SourceProvider> sourceProvider;

  private final Provider<PlaylistController> playlistControllerProvider;

  private final Provider<PlaybackService> playbackServiceProvider;

  private final Provider<TrackSource> trackSourceProvider;

  private final Provider<RemoteSourceLoader> remoteSourceLoaderProvider;

  private final Provider<TrackSink> trackSinkProvider;

  private final Provider<CastEventEmitter> castEventEmitterProvider;

  /**
   * Only assigns fields, so building the factory calls no provider and cannot fail because a
   * dependency is unavailable.
   */
  public CastControllerFactory(Provider<PlayerStore> playerStoreProvider, Provider<PlayerEventEmitter> playerEventEmitterProvider,
      Provider<SourceProvider> sourceProvider, Provider<PlaylistController> playlistControllerProvider,
      Provider<PlaybackService> playbackServiceProvider, Provider<TrackSource> trackSourceProvider,
      Provider<RemoteSourceLoader> remoteSourceLoaderProvider, Provider<TrackSink> trackSinkProvider,
      Provider<CastEventEmitter> castEventEmitterProvider) {
    this.playerStoreProvider = playerStoreProvider;
    this.playerEventEmitterProvider = playerEventEmitterProvider;
    this.sourceProvider = sourceProvider;
    this.playlistControllerProvider = playlistControllerProvider;
    this.playbackServiceProvider = playbackServiceProvider;
    this.trackSourceProvider = trackSourceProvider;
    this.remoteSourceLoaderProvider = remoteSourceLoaderProvider;
    this.trackSinkProvider = trackSinkProvider;
    this.castEventEmitterProvider = castEventEmitterProvider;
  }

  @Override
  public CastControl get() {
    // Providers are resolved left to right in constructor order; an exception from any one stops
    // the rest, and no CastControl is created.
    return newInstance(playerStoreProvider.get(), playerEventEmitterProvider.get(), sourceProvider.get(), playlistControllerProvider.get(), playbackServiceProvider.get(), trackSourceProvider.get(), remoteSourceLoaderProvider.get(), trackSinkProvider.get(), castEventEmitterProvider.get());
  }

  /**
   * Static equivalent of the constructor, taking the providers in the same order.
   */
  public static CastControllerFactory create(Provider<PlayerStore> playerStoreProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider, Provider<SourceProvider> sourceProvider,
      Provider<PlaylistController> playlistControllerProvider, Provider<PlaybackService> playbackServiceProvider,
      Provider<TrackSource> trackSourceProvider, Provider<RemoteSourceLoader> remoteSourceLoaderProvider,
      Provider<TrackSink> trackSinkProvider, Provider<CastEventEmitter> castEventEmitterProvider) {
    return new CastControllerFactory(playerStoreProvider, playerEventEmitterProvider, sourceProvider, playlistControllerProvider, playbackServiceProvider, trackSourceProvider, remoteSourceLoaderProvider, trackSinkProvider, castEventEmitterProvider);
  }

  /**
   * Direct construction path, used by get() and open to callers that already hold all nine
   * dependencies.
   */
  public static CastControl newInstance(PlayerStore playerStore, PlayerEventEmitter playerEventEmitter,
      SourceProvider sourceProvider, PlaylistController playlistController, PlaybackService playbackService,
      TrackSource trackSource, RemoteSourceLoader remoteSourceLoader, TrackSink trackSink,
      CastEventEmitter castEventEmitter) {
    return new CastControl(playerStore, playerEventEmitter, sourceProvider, playlistController, playbackService, trackSource, remoteSourceLoader, trackSink, castEventEmitter);
  }
}
