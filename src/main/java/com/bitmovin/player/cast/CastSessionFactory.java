/*
 * Creates CastSession objects for Dagger from a CastContext, a PlayerEventEmitter and a
 * SourceProvider. get() resolves the three providers left to right and passes them to newInstance,
 * which calls the constructor, so each get() gives a new CastSession.
 */
package com.bitmovin.player.cast;

import com.bitmovin.player.source.SourceProvider;
import com.bitmovin.player.events.PlayerEventEmitter;

import com.google.android.gms.cast.framework.CastContext;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * CastSession here is the class in this package, not the Cast framework type with the same simple
 * name, because only CastContext is imported from the framework.
 */
public final class CastSessionFactory implements Factory<CastSession> {
  private final Provider<CastContext> castContextProvider;

  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  private final Provider<SourceProvider> sourceProvider;

  public CastSessionFactory(Provider<CastContext> castContextProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider, Provider<SourceProvider> sourceProvider) {
    this.castContextProvider = castContextProvider;
    this.playerEventEmitterProvider = playerEventEmitterProvider;
    this.sourceProvider = sourceProvider;
  }

  @Override
  public CastSession get() {
    return newInstance(castContextProvider.get(), playerEventEmitterProvider.get(), sourceProvider.get());
  }

  public static CastSessionFactory create(Provider<CastContext> castContextProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider, Provider<SourceProvider> sourceProvider) {
    return new CastSessionFactory(castContextProvider, playerEventEmitterProvider, sourceProvider);
  }

  public static CastSession newInstance(CastContext castContext, PlayerEventEmitter playerEventEmitter,
      SourceProvider sourceProvider) {
    return new CastSession(castContext, playerEventEmitter, sourceProvider);
  }
}
