/*
 * Dagger factory for VolumeSynchronizer, built from a scope provider, a player store and an
 * advertising service. get resolves the three providers at call time and passes them through
 * newInstance to the constructor. create only wraps the providers without resolving them.
 */
package com.bitmovin.player.ads;

import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.store.PlayerStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VolumeSynchronizerFactory implements Factory<VolumeSynchronizer> {
  private final Provider<ScopeProvider> scopeProvider;
  private final Provider<PlayerStore> networkConfig;
  private final Provider<AdvertisingService> sessionFactory;

  public VolumeSynchronizerFactory(Provider<ScopeProvider> scopeProvider, Provider<PlayerStore> networkConfig, Provider<AdvertisingService> sessionFactory) {
    this.scopeProvider = scopeProvider;
    this.networkConfig = networkConfig;
    this.sessionFactory = sessionFactory;
  }

  @Override
  public VolumeSynchronizer get() {
    // A new VolumeSynchronizer is constructed on every call; whether the three dependencies are
    // shared depends on their bindings.
    return newInstance(scopeProvider.get(), networkConfig.get(), sessionFactory.get());
  }

  public static VolumeSynchronizerFactory create(Provider<ScopeProvider> scopeProvider, Provider<PlayerStore> networkConfig, Provider<AdvertisingService> sessionFactory) {
    return new VolumeSynchronizerFactory(scopeProvider, networkConfig, sessionFactory);
  }

  /**
   * Callable directly with resolved values, bypassing the providers.
   */
  public static VolumeSynchronizer newInstance(ScopeProvider scopeProvider, PlayerStore networkConfig, AdvertisingService sessionFactory) {
    return new VolumeSynchronizer(scopeProvider, networkConfig, sessionFactory);
  }
}
