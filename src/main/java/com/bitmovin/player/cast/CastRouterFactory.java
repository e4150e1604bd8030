/*
 * Builds CastPlayer objects for Dagger from six providers: the Cast CastContext, an Android
 * Handler, a PlayerEventEmitter, a SourceProvider, a CastPlaybackManager and a CastSourcesMapper.
 * get() resolves each provider once, in constructor order, and passes the results to newInstance,
 * the only call site of the CastPlayer constructor. Each get() therefore returns a new CastPlayer.
 */
package com.bitmovin.player.cast;

import android.os.Handler;

import com.bitmovin.player.source.SourceProvider;
import com.bitmovin.player.events.PlayerEventEmitter;

import com.google.android.gms.cast.framework.CastContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CastRouterFactory implements Factory<CastPlayer> {
  private final Provider<CastContext> castContextProvider;

  private final Provider<Handler> handlerProvider;

  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  private final Provider<SourceProvider> sourceProvider;

  /**
   * CastMonitorFactory implements Factory<CastPlaybackManager>, and Dagger's Factory extends
   * Provider, so an instance of it can fill this slot.
   */
  private final Provider<CastPlaybackManager> castPlaybackManagerProvider;

  private final Provider<CastSourcesMapper> castSourcesMapperProvider;

  public CastRouterFactory(Provider<CastContext> castContextProvider,
      Provider<Handler> handlerProvider, Provider<PlayerEventEmitter> playerEventEmitterProvider,
      Provider<SourceProvider> sourceProvider, Provider<CastPlaybackManager> castPlaybackManagerProvider,
      Provider<CastSourcesMapper> castSourcesMapperProvider) {
    this.castContextProvider = castContextProvider;
    this.handlerProvider = handlerProvider;
    this.playerEventEmitterProvider = playerEventEmitterProvider;
    this.sourceProvider = sourceProvider;
    this.castPlaybackManagerProvider = castPlaybackManagerProvider;
    this.castSourcesMapperProvider = castSourcesMapperProvider;
  }

  @Override
  public CastPlayer get() {
    // If an earlier provider throws, the later ones are not queried and no CastPlayer is built.
    return newInstance(castContextProvider.get(), handlerProvider.get(), playerEventEmitterProvider.get(), sourceProvider.get(), castPlaybackManagerProvider.get(), castSourcesMapperProvider.get());
  }

  public static CastRouterFactory create(Provider<CastContext> castContextProvider,
      Provider<Handler> handlerProvider, Provider<PlayerEventEmitter> playerEventEmitterProvider,
      Provider<SourceProvider> sourceProvider, Provider<CastPlaybackManager> castPlaybackManagerProvider,
      Provider<CastSourcesMapper> castSourcesMapperProvider) {
    return new CastRouterFactory(castContextProvider, handlerProvider, playerEventEmitterProvider, sourceProvider, castPlaybackManagerProvider, castSourcesMapperProvider);
  }

  /**
   * Direct construction path for callers that already hold all six values.
   */
  public static CastPlayer newInstance(CastContext castContext, Handler handler,
      PlayerEventEmitter playerEventEmitter, SourceProvider sourceProvider,
      CastPlaybackManager castPlaybackManager, CastSourcesMapper castSourcesMapper) {
    return new CastPlayer(castContext, handler, playerEventEmitter, sourceProvider, castPlaybackManager, castSourcesMapper);
  }
}
