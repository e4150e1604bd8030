/*
 * Supplies TrackSelector objects to Dagger from a String, a StreamConfig and an EventDispatcher.
 * get() resolves the three providers left to right and hands the values to newInstance, the only
 * call site of the TrackSelector constructor, so every get() gives a new TrackSelector.
 */
package com.bitmovin.player.injection;

import com.bitmovin.player.store.StreamConfig;
import com.bitmovin.player.exoplayer.EventDispatcher;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Its product is the TrackSelector that EventBridgeFactory consumes, so an instance can serve as
 * that factory's trackSelectorProvider.
 */
public final class TrackSelectorFactory implements Factory<TrackSelector> {
  private final Provider<String> stringProvider;

  private final Provider<StreamConfig> streamConfigProvider;

  private final Provider<EventDispatcher> eventDispatcherProvider;

  public TrackSelectorFactory(Provider<String> stringProvider, Provider<StreamConfig> streamConfigProvider,
      Provider<EventDispatcher> eventDispatcherProvider) {
    this.stringProvider = stringProvider;
    this.streamConfigProvider = streamConfigProvider;
    this.eventDispatcherProvider = eventDispatcherProvider;
  }

  @Override
  public TrackSelector get() {
    return newInstance(stringProvider.get(), streamConfigProvider.get(), eventDispatcherProvider.get());
  }

  public static TrackSelectorFactory create(Provider<String> stringProvider,
      Provider<StreamConfig> streamConfigProvider, Provider<EventDispatcher> eventDispatcherProvider) {
    return new TrackSelectorFactory(stringProvider, streamConfigProvider, eventDispatcherProvider);
  }

  public static TrackSelector newInstance(String string, StreamConfig streamConfig, EventDispatcher eventDispatcher) {
    return new TrackSelector(string, streamConfig, eventDispatcher);
  }
}
