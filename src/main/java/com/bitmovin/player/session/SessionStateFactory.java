/*
 * Produces Session objects for Dagger from a ScopeProvider, a PlayerBridge, an ErrorHandler and a
 * SessionTracker. The constructor and create() only store the four providers. get() resolves them
 * in that order and passes the values to newInstance, the single call site of the Session
 * constructor, so each get() returns a new Session while any sharing of its dependencies is left
 * to the providers.
 */
package com.bitmovin.player.session;

import com.bitmovin.player.factory.PlayerBridge;
import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.error.ErrorHandler;
import com.bitmovin.player.util.SessionTracker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SessionStateFactory implements Factory<Session> {
  private final Provider<ScopeProvider> scopeProvider;

  private final Provider<PlayerBridge> playerBridgeProvider;

  private final Provider<ErrorHandler> errorHandlerProvider;

  private final Provider<SessionTracker> sessionTrackerProvider;

  public SessionStateFactory(Provider<ScopeProvider> scopeProvider,
      Provider<PlayerBridge> playerBridgeProvider, Provider<ErrorHandler> errorHandlerProvider,
      Provider<SessionTracker> sessionTrackerProvider) {
    this.scopeProvider = scopeProvider;
    this.playerBridgeProvider = playerBridgeProvider;
    this.errorHandlerProvider = errorHandlerProvider;
    this.sessionTrackerProvider = sessionTrackerProvider;
  }

  @Override
  public Session get() {
    // If one provider throws, the ones after it are not asked and no Session is built.
    return newInstance(scopeProvider.get(), playerBridgeProvider.get(), errorHandlerProvider.get(), sessionTrackerProvider.get());
  }

  public static SessionStateFactory create(Provider<ScopeProvider> scopeProvider,
      Provider<PlayerBridge> playerBridgeProvider, Provider<ErrorHandler> errorHandlerProvider,
      Provider<SessionTracker> sessionTrackerProvider) {
    return new SessionStateFactory(scopeProvider, playerBridgeProvider, errorHandlerProvider, sessionTrackerProvider);
  }

  /**
   * Direct path for callers already holding all four values.
   */
  public static Session newInstance(ScopeProvider scopeProvider, PlayerBridge playerBridge, ErrorHandler errorHandler,
      SessionTracker sessionTracker) {
    return new Session(scopeProvider, playerBridge, errorHandler, sessionTracker);
  }
}
