/*
 * Supplies CastChannel objects to Dagger from four providers: a ViewHolder, a PlayerEventEmitter,
 * the Cast framework's CastContext and a CastTransport. get() resolves all four and forwards them
 * to newInstance, the one place that calls the CastChannel constructor. create() and the public
 * constructor only store the providers, so nothing is resolved until get() runs.
 */
package com.bitmovin.player.cast;

import com.bitmovin.player.events.PlayerEventEmitter;
import com.bitmovin.player.store.ViewHolder;

import com.google.android.gms.cast.framework.CastContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CastChannelFactory implements Factory<CastChannel> {
  private final Provider<ViewHolder> viewHolderProvider;

  private final Provider<PlayerEventEmitter> playerEventEmitterProvider;

  private final Provider<CastContext> castContextProvider;

  private final Provider<CastTransport> castTransportProvider;

  public CastChannelFactory(Provider<ViewHolder> viewHolderProvider, Provider<PlayerEventEmitter> playerEventEmitterProvider,
      Provider<CastContext> castContextProvider, Provider<CastTransport> castTransportProvider) {
    this.viewHolderProvider = viewHolderProvider;
    this.playerEventEmitterProvider = playerEventEmitterProvider;
    this.castContextProvider = castContextProvider;
    this.castTransportProvider = castTransportProvider;
  }

  @Override
  public CastChannel get() {
    // Each call makes a fresh CastChannel; whether its four dependencies are shared between calls
    // is decided by the providers, not here.
    return newInstance(viewHolderProvider.get(), playerEventEmitterProvider.get(), castContextProvider.get(), castTransportProvider.get());
  }

  public static CastChannelFactory create(Provider<ViewHolder> viewHolderProvider,
      Provider<PlayerEventEmitter> playerEventEmitterProvider, Provider<CastContext> castContextProvider,
      Provider<CastTransport> castTransportProvider) {
    return new CastChannelFactory(viewHolderProvider, playerEventEmitterProvider, castContextProvider, castTransportProvider);
  }

  /**
   * Static path for callers that already hold the four objects and want to skip the providers.
   */
  public static CastChannel newInstance(ViewHolder viewHolder, PlayerEventEmitter playerEventEmitter,
      CastContext castContext, CastTransport castTransport) {
    return new CastChannel(viewHolder, playerEventEmitter, castContext, castTransport);
  }
}
