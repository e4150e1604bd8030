/*
 * Creates a new PlaybackSession from a single SourceProvider each time get() is called, by
 * resolving the stored provider and passing its value to newInstance, which calls the constructor.
 */
package com.bitmovin.player.injection;

import com.bitmovin.player.source.SourceProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaybackSessionFactory implements Factory<PlaybackSession> {
  private final Provider<SourceProvider> sourceProvider;

  public PlaybackSessionFactory(Provider<SourceProvider> sourceProvider) {
    this.sourceProvider = sourceProvider;
  }

  @Override
  public PlaybackSession get() {
    return newInstance(sourceProvider.get());
  }

  public static PlaybackSessionFactory create(Provider<SourceProvider> sourceProvider) {
    return new PlaybackSessionFactory(sourceProvider);
  }

  /**
   * Lets callers that already hold a SourceProvider skip the provider.
   */
  public static PlaybackSession newInstance(SourceProvider sourceProvider) {
    return new PlaybackSession(sourceProvider);
  }
}
