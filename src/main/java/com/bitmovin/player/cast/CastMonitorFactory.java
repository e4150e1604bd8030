/*
 * Produces CastPlaybackManager objects for Dagger from five providers: the Cast CastContext, a
 * PlaylistStateAggregator, the cast and player event emitters, and an Android Handler. get() pulls
 * one value from each provider in constructor order and hands them to newInstance, which calls the
 * CastPlaybackManager constructor. Every get() therefore yields a new manager, while any sharing
 * of its dependencies is left to the providers.
 */
package com.bitmovin.player.cast;

import android.os.Handler;

import com.bitmovin.player.events.CastEventEmitter;
import com.bitmovin.player.events.PlayerEventEmitter;

import com.google.android.gms.cast.framework.CastContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CastMonitorFactory implements Factory<CastPlaybackManager> {
  private final Provider<CastContext> castContextProvider;

  private final Provider<PlaylistStateAggregator> playlistStateAggregatorProvider;

  private final Provider<CastEventEmitter> castEventEmitterProvider;

  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  /**
   * The Handler is resolved like any other dependency; which Looper it is bound to is decided by
   * whatever supplies it, not by this factory.
   */
  private final Provider<Handler> handlerProvider;

  public CastMonitorFactory(Provider<CastContext> castContextProvider,
      Provider<PlaylistStateAggregator> playlistStateAggregatorProvider, Provider<CastEventEmitter> castEventEmitterProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider, Provider<Handler> handlerProvider) {
    this.castContextProvider = castContextProvider;
    this.playlistStateAggregatorProvider = playlistStateAggregatorProvider;
    this.castEventEmitterProvider = castEventEmitterProvider;
    this.playerEventEmitterProvider = playerEventEmitterProvider;
    this.handlerProvider = handlerProvider;
  }

  @Override
  public CastPlaybackManager get() {
    // Evaluation is left to right, so a failure in an earlier provider leaves later ones unasked.
    return newInstance(castContextProvider.get(), playlistStateAggregatorProvider.get(), castEventEmitterProvider.get(), playerEventEmitterProvider.get(), handlerProvider.get());
  }

  public static CastMonitorFactory create(Provider<CastContext> castContextProvider,
      Provider<PlaylistStateAggregator> playlistStateAggregatorProvider, Provider<CastEventEmitter> castEventEmitterProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider, Provider<Handler> handlerProvider) {
    return new CastMonitorFactory(castContextProvider, playlistStateAggregatorProvider, castEventEmitterProvider, playerEventEmitterProvider, handlerProvider);
  }

  /**
   * Direct construction path, shared by get() and by callers holding all five values.
   */
  public static CastPlaybackManager newInstance(CastContext castContext,
      PlaylistStateAggregator playlistStateAggregator, CastEventEmitter castEventEmitter,
      PlayerEventEmitter playerEventEmitter, Handler handler) {
    return new CastPlaybackManager(castContext, playlistStateAggregator, castEventEmitter, playerEventEmitter, handler);
  }
}
