/*
 * Produces RouteState objects for Dagger from a PlayerEventEmitter and a SourceChangeListener from
 * the playlist package. get() calls both providers, emitter first, and hands the values to
 * newInstance, the only call site of the RouteState constructor, so each get() yields a separate
 * RouteState.
 */
package com.bitmovin.player.cast;

import com.bitmovin.player.events.PlayerEventEmitter;
import com.bitmovin.player.playlist.SourceChangeListener;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RouteStateFactory implements Factory<RouteState> {
  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  private final Provider<SourceChangeListener> sourceChangeListenerProvider;

  /**
   * Only keeps the providers; neither is resolved until get() runs.
   */
  public RouteStateFactory(Provider<PlayerEventEmitter> playerEventEmitterProvider,
      Provider<SourceChangeListener> sourceChangeListenerProvider) {
    this.playerEventEmitterProvider = playerEventEmitterProvider;
    this.sourceChangeListenerProvider = sourceChangeListenerProvider;
  }

  @Override
  public RouteState get() {
    return newInstance(playerEventEmitterProvider.get(), sourceChangeListenerProvider.get());
  }

  public static RouteStateFactory create(Provider<PlayerEventEmitter> playerEventEmitterProvider,
      Provider<SourceChangeListener> sourceChangeListenerProvider) {
    return new RouteStateFactory(playerEventEmitterProvider, sourceChangeListenerProvider);
  }

  /**
   * Usable directly when both dependencies are already at hand.
   */
  public static RouteState newInstance(PlayerEventEmitter playerEventEmitter, SourceChangeListener sourceChangeListener) {
    return new RouteState(playerEventEmitter, sourceChangeListener);
  }
}
