/*
 * Builds StreamInfo objects for Dagger from a String, a StreamConfig and a MetadataSink. get()
 * resolves the three providers in that order and passes the values to newInstance, which calls the
 * StreamInfo constructor, so each get() yields a new StreamInfo.
 */
package com.bitmovin.player.injection;

import com.bitmovin.player.metadata.MetadataSink;
import com.bitmovin.player.store.StreamConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StreamInfoFactory implements Factory<StreamInfo> {
  /**
   * A plain Provider<String>, the same type that PlayerCoreFactory and TrackSelectorFactory depend
   * on; its value becomes StreamInfo's first argument.
   */
  private final Provider<String> stringProvider;

  private final Provider<StreamConfig> streamConfigProvider;

  private final Provider<MetadataSink> metadataSinkProvider;

  public StreamInfoFactory(Provider<String> stringProvider, Provider<StreamConfig> streamConfigProvider,
      Provider<MetadataSink> metadataSinkProvider) {
    this.stringProvider = stringProvider;
    this.streamConfigProvider = streamConfigProvider;
    this.metadataSinkProvider = metadataSinkProvider;
  }

  @Override
  public StreamInfo get() {
    return newInstance(stringProvider.get(), streamConfigProvider.get(), metadataSinkProvider.get());
  }

  public static StreamInfoFactory create(Provider<String> stringProvider,
      Provider<StreamConfig> streamConfigProvider, Provider<MetadataSink> metadataSinkProvider) {
    return new StreamInfoFactory(stringProvider, streamConfigProvider, metadataSinkProvider);
  }

  public static StreamInfo newInstance(String string, StreamConfig streamConfig, MetadataSink metadataSink) {
    return new StreamInfo(string, streamConfig, metadataSink);
  }
}
