/*
 * Builds CastAdapter objects for Dagger from a PlayerStore and a RemotePlayer. get() pulls one
 * value from each provider and hands both to newInstance, which calls the constructor, so every
 * get() yields a new CastAdapter.
 */
package com.bitmovin.player.cast;

import com.bitmovin.player.store.PlayerStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CastAdapterFactory implements Factory<CastAdapter> {
  private final Provider<PlayerStore> playerStoreProvider;

  private final Provider<RemotePlayer> remotePlayerProvider;

  public CastAdapterFactory(Provider<PlayerStore> playerStoreProvider, Provider<RemotePlayer> remotePlayerProvider) {
    this.playerStoreProvider = playerStoreProvider;
    this.remotePlayerProvider = remotePlayerProvider;
  }

  @Override
  public CastAdapter get() {
    // Providers are queried left to right, so if the first throws, the second is never asked and
    // nothing is built.
    return newInstance(playerStoreProvider.get(), remotePlayerProvider.get());
  }

  public static CastAdapterFactory create(Provider<PlayerStore> playerStoreProvider,
      Provider<RemotePlayer> remotePlayerProvider) {
    return new CastAdapterFactory(playerStoreProvider, remotePlayerProvider);
  }

  public static CastAdapter newInstance(PlayerStore playerStore, RemotePlayer remotePlayer) {
    return new CastAdapter(playerStore, remotePlayer);
  }
}
