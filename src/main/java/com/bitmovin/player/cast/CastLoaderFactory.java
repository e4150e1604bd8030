/*
 * Supplies CastLoader objects to Dagger, each built from a DependencyCreator, a ScopeProvider and
 * a PlayerEventEmitter. get() resolves the three stored providers left to right and passes the
 * values to newInstance, the only place the CastLoader constructor is called, so every get()
 * returns a new loader.
 */
package com.bitmovin.player.cast;

import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.events.PlayerEventEmitter;
import com.bitmovin.player.util.DependencyCreator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CastLoaderFactory implements Factory<CastLoader> {
  private final Provider<DependencyCreator> dependencyCreatorProvider;

  private final Provider<ScopeProvider> scopeProvider;

  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  /**
   * Only stores the providers; none is called until get().
   */
  public CastLoaderFactory(Provider<DependencyCreator> dependencyCreatorProvider,
      Provider<ScopeProvider> scopeProvider, Provider<PlayerEventEmitter> playerEventEmitterProvider) {
    this.dependencyCreatorProvider = dependencyCreatorProvider;
    this.scopeProvider = scopeProvider;
    this.playerEventEmitterProvider = playerEventEmitterProvider;
  }

  @Override
  public CastLoader get() {
    return newInstance(dependencyCreatorProvider.get(), scopeProvider.get(), playerEventEmitterProvider.get());
  }

  public static CastLoaderFactory create(Provider<DependencyCreator> dependencyCreatorProvider,
      Provider<ScopeProvider> scopeProvider, Provider<PlayerEventEmitter> playerEventEmitterProvider) {
    return new CastLoaderFactory(dependencyCreatorProvider, scopeProvider, playerEventEmitterProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build a CastLoader without providers.
   */
  public static CastLoader newInstance(DependencyCreator dependencyCreator, ScopeProvider scopeProvider,
      PlayerEventEmitter playerEventEmitter) {
    return new CastLoader(dependencyCreator, scopeProvider, playerEventEmitter);
  }
}
