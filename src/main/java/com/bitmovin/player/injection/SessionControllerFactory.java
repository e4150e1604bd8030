/*
 * Creates SessionController objects for Dagger from a ScopeProvider, a PlayerStore and an
 * EventDispatcher from the exoplayer package. get() resolves the three providers left to right and
 * passes the values to newInstance, which calls the constructor, so each get() returns a new
 * SessionController.
 */
package com.bitmovin.player.injection;

import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.store.PlayerStore;
import com.bitmovin.player.exoplayer.EventDispatcher;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionControllerFactory implements Factory<SessionController> {
  private final Provider<ScopeProvider> scopeProvider;

  private final Provider<PlayerStore> playerStoreProvider;

  /**
   * The same EventDispatcher type is also a dependency of the TrackSelector that
   * TrackSelectorFactory builds.
   */
  private final Provider<EventDispatcher> eventDispatcherProvider;

  public SessionControllerFactory(Provider<ScopeProvider> scopeProvider, Provider<PlayerStore> playerStoreProvider,
      Provider<EventDispatcher> eventDispatcherProvider) {
    this.scopeProvider = scopeProvider;
    this.playerStoreProvider = playerStoreProvider;
    this.eventDispatcherProvider = eventDispatcherProvider;
  }

  @Override
  public SessionController get() {
    return newInstance(scopeProvider.get(), playerStoreProvider.get(), eventDispatcherProvider.get());
  }

  public static SessionControllerFactory create(Provider<ScopeProvider> scopeProvider,
      Provider<PlayerStore> playerStoreProvider, Provider<EventDispatcher> eventDispatcherProvider) {
    return new SessionControllerFactory(scopeProvider, playerStoreProvider, eventDispatcherProvider);
  }

  /**
   * Usable directly when all three dependencies are already held.
   */
  public static SessionController newInstance(ScopeProvider scopeProvider, PlayerStore playerStore,
      EventDispatcher eventDispatcher) {
    return new SessionController(scopeProvider, playerStore, eventDispatcher);
  }
}
