/*
 * Builds PlayerCore objects for Dagger from seven providers: a String, a StreamConfig, a
 * ScopeProvider, a Helper, an ExoPlayerWrapper, a SourceEventEmitter and a DependencyCreator. The
 * constructor and create() store the providers without touching them. They are resolved only in
 * get(), which evaluates them left to right and passes the values to newInstance, the one call
 * site of the PlayerCore constructor. Each get() therefore returns a new PlayerCore, while any
 * sharing of its dependencies depends on what the providers supply.
 */
package com.bitmovin.player.injection;

import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.events.SourceEventEmitter;
import com.bitmovin.player.store.StreamConfig;
import com.bitmovin.player.exoplayer.ExoPlayerWrapper;
import com.bitmovin.player.util.DependencyCreator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerCoreFactory implements Factory<PlayerCore> {
  /**
   * A plain Provider<String>, the same type that StreamInfoFactory and TrackSelectorFactory take;
   * its value becomes PlayerCore's first argument.
   */
  private final Provider<String> stringProvider;

  private final Provider<StreamConfig> configProvider;

  private final Provider<ScopeProvider> scopeProvider;

  private final Provider<Helper> helperProvider;

  private final Provider<ExoPlayerWrapper> exoPlayerWrapperProvider;

  private final Provider<SourceEventEmitter> sourceEventEmitterProvider;

  private final Provider<DependencyCreator> dependencyCreatorProvider;

  public PlayerCoreFactory(Provider<String> stringProvider, Provider<StreamConfig> configProvider,
      Provider<ScopeProvider> scopeProvider, Provider<Helper> helperProvider,
      Provider<ExoPlayerWrapper> exoPlayerWrapperProvider, Provider<SourceEventEmitter> sourceEventEmitterProvider,
      Provider<DependencyCreator> dependencyCreatorProvider) {
    this.stringProvider = stringProvider;
    this.configProvider = configProvider;
    this.scopeProvider = scopeProvider;
    this.helperProvider = helperProvider;
    this.exoPlayerWrapperProvider = exoPlayerWrapperProvider;
    this.sourceEventEmitterProvider = sourceEventEmitterProvider;
    this.dependencyCreatorProvider = dependencyCreatorProvider;
  }

  @Override
  public PlayerCore get() {
    // An exception from any provider stops the later ones from being asked, and no PlayerCore is
    // made.
    return newInstance(stringProvider.get(), configProvider.get(), scopeProvider.get(), helperProvider.get(), exoPlayerWrapperProvider.get(), sourceEventEmitterProvider.get(), dependencyCreatorProvider.get());
  }

  public static PlayerCoreFactory create(Provider<String> stringProvider,
      Provider<StreamConfig> configProvider, Provider<ScopeProvider> scopeProvider,
      Provider<Helper> helperProvider, Provider<ExoPlayerWrapper> exoPlayerWrapperProvider,
      Provider<SourceEventEmitter> sourceEventEmitterProvider, Provider<DependencyCreator> dependencyCreatorProvider) {
    return new PlayerCoreFactory(stringProvider, configProvider, scopeProvider, helperProvider, exoPlayerWrapperProvider, sourceEventEmitterProvider, dependencyCreatorProvider);
  }

  /**
   * Direct construction path for callers holding all seven values.
   */
  public static PlayerCore newInstance(String string, StreamConfig config, ScopeProvider scopeProvider,
      Helper helper, ExoPlayerWrapper exoPlayerWrapper, SourceEventEmitter sourceEventEmitter,
      DependencyCreator dependencyCreator) {
    return new PlayerCore(string, config, scopeProvider, helper, exoPlayerWrapper, sourceEventEmitter, dependencyCreator);
  }
}
