/*
 * Builds CastHandlerController objects for Dagger from an Android Handler and a
 * PlayerEventEmitter. get() resolves both providers, Handler first, and passes them to
 * newInstance, which calls the constructor, so every get() returns a new controller.
 */
package com.bitmovin.player.cast;

import android.os.Handler;

import com.bitmovin.player.events.PlayerEventEmitter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HandlerStateFactory implements Factory<CastHandlerController> {
  private final Provider<Handler> handlerProvider;

  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  public HandlerStateFactory(Provider<Handler> handlerProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider) {
    this.handlerProvider = handlerProvider;
    this.playerEventEmitterProvider = playerEventEmitterProvider;
  }

  @Override
  public CastHandlerController get() {
    return newInstance(handlerProvider.get(), playerEventEmitterProvider.get());
  }

  public static HandlerStateFactory create(Provider<Handler> handlerProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider) {
    return new HandlerStateFactory(handlerProvider, playerEventEmitterProvider);
  }

  /**
   * Static route for callers that already hold a Handler and an emitter and need no providers.
   */
  public static CastHandlerController newInstance(Handler handler, PlayerEventEmitter playerEventEmitter) {
    return new CastHandlerController(handler, playerEventEmitter);
  }
}
