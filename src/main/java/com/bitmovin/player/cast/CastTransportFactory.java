/*
 * Supplies CastTransport objects to Dagger, built from a ViewHolder and both the player and cast
 * event emitters. get() reads one value from each stored provider in constructor order and
 * forwards them to newInstance, which calls the CastTransport constructor, so a new transport
 * comes back on every get().
 */
package com.bitmovin.player.cast;

import com.bitmovin.player.events.CastEventEmitter;
import com.bitmovin.player.events.PlayerEventEmitter;
import com.bitmovin.player.store.ViewHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * CastChannel also takes a CastTransport, so an instance of this factory can serve as the
 * transport provider given to CastChannelFactory.
 */
public final class CastTransportFactory implements Factory<CastTransport> {
  private final Provider<ViewHolder> viewHolderProvider;

  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  private final Provider<CastEventEmitter> castEventEmitterProvider;

  public CastTransportFactory(Provider<ViewHolder> viewHolderProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider, Provider<CastEventEmitter> castEventEmitterProvider) {
    this.viewHolderProvider = viewHolderProvider;
    this.playerEventEmitterProvider = playerEventEmitterProvider;
    this.castEventEmitterProvider = castEventEmitterProvider;
  }

  @Override
  public CastTransport get() {
    return newInstance(viewHolderProvider.get(), playerEventEmitterProvider.get(), castEventEmitterProvider.get());
  }

  public static CastTransportFactory create(Provider<ViewHolder> viewHolderProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider, Provider<CastEventEmitter> castEventEmitterProvider) {
    return new CastTransportFactory(viewHolderProvider, playerEventEmitterProvider, castEventEmitterProvider);
  }

  public static CastTransport newInstance(ViewHolder viewHolder, PlayerEventEmitter playerEventEmitter,
      CastEventEmitter castEventEmitter) {
    return new CastTransport(viewHolder, playerEventEmitter, castEventEmitter);
  }
}
