/*
 * Produces CastDiscovery objects for Dagger from a ScopeProvider, a ViewHolder, a
 * PlayerEventEmitter and the Cast CastContext. The four providers stay unresolved until get(),
 * which reads one value from each in that order and passes them to newInstance. Because
 * newInstance calls the constructor, each get() returns a distinct CastDiscovery.
 */
package com.bitmovin.player.cast;

import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.events.PlayerEventEmitter;
import com.bitmovin.player.store.ViewHolder;

import com.google.android.gms.cast.framework.CastContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CastDiscoveryFactory implements Factory<CastDiscovery> {
  /**
   * Holds a Provider of ScopeProvider, so scopeProvider.get() returns the ScopeProvider that is
   * handed on to CastDiscovery.
   */
  private final Provider<ScopeProvider> scopeProvider;

  private final Provider<ViewHolder> viewHolderProvider;

  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  private final Provider<CastContext> castContextProvider;

  public CastDiscoveryFactory(Provider<ScopeProvider> scopeProvider,
      Provider<ViewHolder> viewHolderProvider, Provider<PlayerEventEmitter> playerEventEmitterProvider,
      Provider<CastContext> castContextProvider) {
    this.scopeProvider = scopeProvider;
    this.viewHolderProvider = viewHolderProvider;
    this.playerEventEmitterProvider = playerEventEmitterProvider;
    this.castContextProvider = castContextProvider;
  }

  @Override
  public CastDiscovery get() {
    // If any provider throws, the remaining ones are not asked and no object is returned.
    return newInstance(scopeProvider.get(), viewHolderProvider.get(), playerEventEmitterProvider.get(), castContextProvider.get());
  }

  public static CastDiscoveryFactory create(Provider<ScopeProvider> scopeProvider,
      Provider<ViewHolder> viewHolderProvider, Provider<PlayerEventEmitter> playerEventEmitterProvider,
      Provider<CastContext> castContextProvider) {
    return new CastDiscoveryFactory(scopeProvider, viewHolderProvider, playerEventEmitterProvider, castContextProvider);
  }

  public static CastDiscovery newInstance(ScopeProvider scopeProvider, ViewHolder viewHolder,
      PlayerEventEmitter playerEventEmitter, CastContext castContext) {
    return new CastDiscovery(scopeProvider, viewHolder, playerEventEmitter, castContext);
  }
}
