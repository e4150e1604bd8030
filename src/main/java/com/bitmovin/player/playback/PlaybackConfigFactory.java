/*
 * Builds a new PlaybackConfig from one PlaybackSource, taken from the factory package, on each
 * get(): the stored provider is resolved there and its value passed to newInstance, which calls
 * the constructor.
 */
package com.bitmovin.player.playback;

import com.bitmovin.player.factory.PlaybackSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaybackConfigFactory implements Factory<PlaybackConfig> {
  private final Provider<PlaybackSource> playbackSourceProvider;

  public PlaybackConfigFactory(Provider<PlaybackSource> playbackSourceProvider) {
    this.playbackSourceProvider = playbackSourceProvider;
  }

  @Override
  public PlaybackConfig get() {
    return newInstance(playbackSourceProvider.get());
  }

  public static PlaybackConfigFactory create(Provider<PlaybackSource> playbackSourceProvider) {
    return new PlaybackConfigFactory(playbackSourceProvider);
  }

  /**
   * Lets callers that already hold a PlaybackSource skip the provider.
   */
  public static PlaybackConfig newInstance(PlaybackSource playbackSource) {
    return new PlaybackConfig(playbackSource);
  }
}
