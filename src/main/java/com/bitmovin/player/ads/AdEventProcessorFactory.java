/*
 * Dagger factory that builds an AdEventProcessor from a PlayerEventEmitter. The emitter is
 * obtained through the stored provider when get is called, and each call constructs a new
 * processor.
 */
package com.bitmovin.player.ads;

import com.bitmovin.player.events.PlayerEventEmitter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdEventProcessorFactory implements Factory<AdEventProcessor> {
  private final Provider<PlayerEventEmitter> playerConfig;

  public AdEventProcessorFactory(Provider<PlayerEventEmitter> playerConfig) {
    this.playerConfig = playerConfig;
  }

  @Override
  public AdEventProcessor get() {
    // The provider is queried on every call, so whether the emitter is shared between processors
    // depends on how it was bound.
    return newInstance(playerConfig.get());
  }

  public static AdEventProcessorFactory create(Provider<PlayerEventEmitter> playerConfig) {
    return new AdEventProcessorFactory(playerConfig);
  }

  /**
   * Callable directly with an already-resolved emitter, skipping the provider.
   */
  public static AdEventProcessor newInstance(PlayerEventEmitter playerConfig) {
    return new AdEventProcessor(playerConfig);
  }
}
