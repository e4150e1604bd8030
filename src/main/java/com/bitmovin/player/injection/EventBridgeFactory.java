/*
 * Creates EventBridge objects for Dagger from a StreamConfig and a TrackSelector, resolving both
 * providers in get() and passing them to newInstance, which calls the constructor.
 */
package com.bitmovin.player.injection;

import com.bitmovin.player.store.StreamConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventBridgeFactory implements Factory<EventBridge> {
  private final Provider<StreamConfig> streamConfigProvider;

  /**
   * TrackSelectorFactory in this package implements Factory<TrackSelector>, so it can fill this
   * slot.
   */
  private final Provider<TrackSelector> trackSelectorProvider;

  public EventBridgeFactory(Provider<StreamConfig> streamConfigProvider, Provider<TrackSelector> trackSelectorProvider) {
    this.streamConfigProvider = streamConfigProvider;
    this.trackSelectorProvider = trackSelectorProvider;
  }

  @Override
  public EventBridge get() {
    // StreamConfig is resolved before TrackSelector, and a new EventBridge results on every call.
    return newInstance(streamConfigProvider.get(), trackSelectorProvider.get());
  }

  public static EventBridgeFactory create(Provider<StreamConfig> streamConfigProvider,
      Provider<TrackSelector> trackSelectorProvider) {
    return new EventBridgeFactory(streamConfigProvider, trackSelectorProvider);
  }

  public static EventBridge newInstance(StreamConfig streamConfig, TrackSelector trackSelector) {
    return new EventBridge(streamConfig, trackSelector);
  }
}
