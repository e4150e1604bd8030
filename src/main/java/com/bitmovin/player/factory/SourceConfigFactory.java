/*
 * Dagger factory for SourceSession, which takes fifteen dependencies: a String localId, scope
 * provider, stream config, source event emitter, source provider, player config, ExoPlayer
 * wrapper, clock, error handler, source listener, metadata, DRM config, track selector, session
 * tracker and dispatcher. Every dependency is held as a provider and resolved only inside get, and
 * the results flow by position through newInstance into the SourceSession constructor. create and
 * the constructor resolve nothing, so building the factory constructs no dependencies.
 */
package com.bitmovin.player.factory;

import com.bitmovin.player.api.PlayerConfig;
import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.deficiency.ErrorHandler;
import com.bitmovin.player.dispatch.Dispatcher;
import com.bitmovin.player.drm.DrmConfig;
import com.bitmovin.player.events.SourceEventEmitter;
import com.bitmovin.player.exoplayer.ExoPlayerWrapper;
import com.bitmovin.player.metadata.Metadata;
import com.bitmovin.player.playback.TrackSelector;
import com.bitmovin.player.services.SourceProvider;
import com.bitmovin.player.store.StreamConfig;
import com.bitmovin.player.util.Clock;
import com.bitmovin.player.util.SessionTracker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SourceConfigFactory implements Factory<SourceSession> {
  /**
   * Injected as a provider of a plain String, so the value is read from its binding each time get
   * runs rather than being fixed when the factory is built.
   */
  private final Provider<String> localId;
  private final Provider<ScopeProvider> scopeProvider;
  private final Provider<StreamConfig> settings;
  private final Provider<SourceEventEmitter> httpClient;
  private final Provider<SourceProvider> cacheStore;
  private final Provider<PlayerConfig> playerConfig;
  private final Provider<ExoPlayerWrapper> eventSink;
  private final Provider<Clock> clock;
  private final Provider<ErrorHandler> logger;
  private final Provider<SourceListener> listener;
  private final Provider<Metadata> metadata;
  private final Provider<DrmConfig> drmConfig;
  private final Provider<TrackSelector> trackSelector;
  private final Provider<SessionTracker> bandwidthMeter;
  private final Provider<Dispatcher> dispatcher;

  /**
   * Each parameter is stored in the field of the same name; the declared type decides what is
   * injected into each field.
   */
  public SourceConfigFactory(Provider<String> localId, Provider<ScopeProvider> scopeProvider, Provider<StreamConfig> settings, Provider<SourceEventEmitter> httpClient, Provider<SourceProvider> cacheStore, Provider<PlayerConfig> playerConfig, Provider<ExoPlayerWrapper> eventSink, Provider<Clock> clock, Provider<ErrorHandler> logger, Provider<SourceListener> listener, Provider<Metadata> metadata, Provider<DrmConfig> drmConfig, Provider<TrackSelector> trackSelector, Provider<SessionTracker> bandwidthMeter, Provider<Dispatcher> dispatcher) {
    this.localId = localId;
    this.scopeProvider = scopeProvider;
    this.settings = settings;
    this.httpClient = httpClient;
    this.cacheStore = cacheStore;
    this.playerConfig = playerConfig;
    this.eventSink = eventSink;
    this.clock = clock;
    this.logger = logger;
    this.listener = listener;
    this.metadata = metadata;
    this.drmConfig = drmConfig;
    this.trackSelector = trackSelector;
    this.bandwidthMeter = bandwidthMeter;
    this.dispatcher = dispatcher;
  }

  @Override
  public SourceSession get() {
    // Providers are resolved in parameter order on each call, and a new SourceSession is built
    // every time.
    return newInstance(localId.get(), scopeProvider.get(), settings.get(), httpClient.get(), cacheStore.get(), playerConfig.get(), eventSink.get(), clock.get(), logger.get(), listener.get(), metadata.get(), drmConfig.get(), trackSelector.get(), bandwidthMeter.get(), dispatcher.get());
  }

  public static SourceConfigFactory create(Provider<String> localId, Provider<ScopeProvider> scopeProvider, Provider<StreamConfig> settings, Provider<SourceEventEmitter> httpClient, Provider<SourceProvider> cacheStore, Provider<PlayerConfig> playerConfig, Provider<ExoPlayerWrapper> eventSink, Provider<Clock> clock, Provider<ErrorHandler> logger, Provider<SourceListener> listener, Provider<Metadata> metadata, Provider<DrmConfig> drmConfig, Provider<TrackSelector> trackSelector, Provider<SessionTracker> bandwidthMeter, Provider<Dispatcher> dispatcher) {
    return new SourceConfigFactory(localId, scopeProvider, settings, httpClient, cacheStore, playerConfig, eventSink, clock, logger, listener, metadata, drmConfig, trackSelector, bandwidthMeter, dispatcher);
  }

  /**
   * Argument order mirrors the SourceSession constructor, so any change to that constructor
   * requires matching changes here, in get, in create and in the factory constructor.
   */
  public static SourceSession newInstance(String localId, ScopeProvider scopeProvider, StreamConfig settings, SourceEventEmitter httpClient, SourceProvider cacheStore, PlayerConfig playerConfig, ExoPlayerWrapper eventSink, Clock clock, ErrorHandler logger, SourceListener listener, Metadata metadata, DrmConfig drmConfig, TrackSelector trackSelector, SessionTracker bandwidthMeter, Dispatcher dispatcher) {
    return new SourceSession(localId, scopeProvider, settings, httpClient, cacheStore, playerConfig, eventSink, clock, logger, listener, metadata, drmConfig, trackSelector, bandwidthMeter, dispatcher);
  }
}
