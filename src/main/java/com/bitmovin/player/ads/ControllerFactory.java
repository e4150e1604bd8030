/*
 * Dagger factory for AdManager, holding one provider per constructor dependency: scope provider,
 * context, player store, event emitter, config service, time service, playback service, ad break
 * provider, ad view group holder and ad scheduler. get resolves every provider at call time and
 * forwards the values in constructor order to newInstance, which calls the AdManager constructor
 * directly. create only wraps the providers into a factory and does not resolve any of them.
 */
package com.bitmovin.player.ads;

import android.content.Context;

import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.events.PlayerEventEmitter;
import com.bitmovin.player.services.ConfigService;
import com.bitmovin.player.services.PlaybackService;
import com.bitmovin.player.store.PlayerStore;
import com.bitmovin.player.time.TimeService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ControllerFactory implements Factory<AdManager> {
  private final Provider<ScopeProvider> scopeProvider;
  private final Provider<Context> context;
  private final Provider<PlayerStore> networkConfig;
  private final Provider<PlayerEventEmitter> lengthSource;
  private final Provider<ConfigService> analytics;
  private final Provider<TimeService> mediaSource;
  private final Provider<PlaybackService> eventDispatcher;
  private final Provider<AdBreakProvider> adBreakProvider;
  private final Provider<AdViewGroupHolder> adTracker;
  private final Provider<AdScheduler> clock;

  /**
   * Each field is assigned from the constructor parameter of the same name. The argument order
   * must match the order used by create and by the static newInstance.
   */
  public ControllerFactory(Provider<ScopeProvider> scopeProvider, Provider<Context> context, Provider<PlayerStore> networkConfig, Provider<PlayerEventEmitter> lengthSource, Provider<ConfigService> analytics, Provider<TimeService> mediaSource, Provider<PlaybackService> eventDispatcher, Provider<AdBreakProvider> adBreakProvider, Provider<AdViewGroupHolder> adTracker, Provider<AdScheduler> clock) {
    this.scopeProvider = scopeProvider;
    this.context = context;
    this.networkConfig = networkConfig;
    this.lengthSource = lengthSource;
    this.analytics = analytics;
    this.mediaSource = mediaSource;
    this.eventDispatcher = eventDispatcher;
    this.adBreakProvider = adBreakProvider;
    this.adTracker = adTracker;
    this.clock = clock;
  }

  @Override
  public AdManager get() {
    // Providers are resolved in parameter order on each call, so a provider bound without a scope
    // yields fresh dependencies, and every call builds a new AdManager.
    return newInstance(scopeProvider.get(), context.get(), networkConfig.get(), lengthSource.get(), analytics.get(), mediaSource.get(), eventDispatcher.get(), adBreakProvider.get(), adTracker.get(), clock.get());
  }

  public static ControllerFactory create(Provider<ScopeProvider> scopeProvider, Provider<Context> context, Provider<PlayerStore> networkConfig, Provider<PlayerEventEmitter> lengthSource, Provider<ConfigService> analytics, Provider<TimeService> mediaSource, Provider<PlaybackService> eventDispatcher, Provider<AdBreakProvider> adBreakProvider, Provider<AdViewGroupHolder> adTracker, Provider<AdScheduler> clock) {
    return new ControllerFactory(scopeProvider, context, networkConfig, lengthSource, analytics, mediaSource, eventDispatcher, adBreakProvider, adTracker, clock);
  }

  /**
   * Used by get, and callable directly with already-built dependencies, skipping the providers.
   */
  public static AdManager newInstance(ScopeProvider scopeProvider, Context context, PlayerStore networkConfig, PlayerEventEmitter lengthSource, ConfigService analytics, TimeService mediaSource, PlaybackService eventDispatcher, AdBreakProvider adBreakProvider, AdViewGroupHolder adTracker, AdScheduler clock) {
    return new AdManager(scopeProvider, context, networkConfig, lengthSource, analytics, mediaSource, eventDispatcher, adBreakProvider, adTracker, clock);
  }
}
