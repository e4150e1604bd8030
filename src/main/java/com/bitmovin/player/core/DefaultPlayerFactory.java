/*
 * Dagger factory for DefaultPlayer, which takes nineteen dependencies: player config, handler,
 * event emitter, view holder, config service, source loader, codec selector, buffer API, ExoPlayer
 * wrapper, network client, time provider, playback scheduler, VR API, playlist controller,
 * analytics reporter, ad view group holder, subtitle manager, cast controller and thumbnail
 * loader. Each dependency is held as a provider and resolved only when get is called, then passed
 * by position through newInstance into the DefaultPlayer constructor. create and the constructor
 * wrap providers without resolving them, so building the factory constructs no dependencies.
 */
package com.bitmovin.player.core;

import android.os.Handler;

import com.bitmovin.player.ads.AdViewGroupHolder;
import com.bitmovin.player.analytics.AnalyticsReporter;
import com.bitmovin.player.api.PlayerConfig;
import com.bitmovin.player.api.buffer.BufferApi;
import com.bitmovin.player.api.vr.VrApi;
import com.bitmovin.player.cast.CastController;
import com.bitmovin.player.cast.SubtitleManager;
import com.bitmovin.player.cast.ThumbnailLoader;
import com.bitmovin.player.codec.MediaCodecSelector;
import com.bitmovin.player.deficiency.SourceLoader;
import com.bitmovin.player.events.PlayerEventEmitter;
import com.bitmovin.player.exoplayer.ExoPlayerWrapper;
import com.bitmovin.player.network.NetworkClient;
import com.bitmovin.player.playlist.EmptyPlaylistController;
import com.bitmovin.player.scheduling.PlaybackScheduler;
import com.bitmovin.player.services.ConfigService;
import com.bitmovin.player.services.TimeProvider;
import com.bitmovin.player.store.ViewHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DefaultPlayerFactory implements Factory<DefaultPlayer> {
  private final Provider<PlayerConfig> playerConfig;
  private final Provider<Handler> handler;
  private final Provider<PlayerEventEmitter> eventEmitter;
  private final Provider<ViewHolder> viewHolder;
  private final Provider<ConfigService> configService;
  private final Provider<SourceLoader> sourceLoader;
  private final Provider<MediaCodecSelector> mediaCodecSelector;
  private final Provider<BufferApi> bufferApi;
  private final Provider<ExoPlayerWrapper> exoPlayerWrapper;
  private final Provider<NetworkClient> networkClient;
  private final Provider<TimeProvider> timeProvider;
  private final Provider<PlaybackScheduler> playbackScheduler;
  private final Provider<VrApi> vrApi;
  private final Provider<EmptyPlaylistController> playlistController;
  private final Provider<AnalyticsReporter> analyticsReporter;
  private final Provider<AdViewGroupHolder> adViewGroupHolder;
  private final Provider<SubtitleManager> subtitleManager;
  private final Provider<CastController> castController;
  private final Provider<ThumbnailLoader> thumbnailLoader;

  /**
   * Parameters are stored in declared order. sessionTracker goes to viewHolder, connectionManager
   * to configService, drmManager to exoPlayerWrapper, renderer to playlistController, adManager to
   * adViewGroupHolder and qualityManager to castController. The types, not the parameter names,
   * decide where each value goes.
   */
  public DefaultPlayerFactory(Provider<PlayerConfig> playerConfig, Provider<Handler> handler, Provider<PlayerEventEmitter> eventEmitter, Provider<ViewHolder> sessionTracker, Provider<ConfigService> connectionManager, Provider<SourceLoader> sourceLoader, Provider<MediaCodecSelector> mediaCodecSelector, Provider<BufferApi> bufferApi, Provider<ExoPlayerWrapper> drmManager, Provider<NetworkClient> networkClient, Provider<TimeProvider> timeProvider, Provider<PlaybackScheduler> playbackScheduler, Provider<VrApi> vrApi, Provider<EmptyPlaylistController> renderer, Provider<AnalyticsReporter> analyticsReporter, Provider<AdViewGroupHolder> adManager, Provider<SubtitleManager> subtitleManager, Provider<CastController> qualityManager, Provider<ThumbnailLoader> thumbnailLoader) {
    this.playerConfig = playerConfig;
    this.handler = handler;
    this.eventEmitter = eventEmitter;
    this.viewHolder = sessionTracker;
    this.configService = connectionManager;
    this.sourceLoader = sourceLoader;
    this.mediaCodecSelector = mediaCodecSelector;
    this.bufferApi = bufferApi;
    this.exoPlayerWrapper = drmManager;
    this.networkClient = networkClient;
    this.timeProvider = timeProvider;
    this.playbackScheduler = playbackScheduler;
    this.vrApi = vrApi;
    this.playlistController = renderer;
    this.analyticsReporter = analyticsReporter;
    this.adViewGroupHolder = adManager;
    this.subtitleManager = subtitleManager;
    this.castController = qualityManager;
    this.thumbnailLoader = thumbnailLoader;
  }

  @Override
  public DefaultPlayer get() {
    // Resolves each provider in declaration order on every call and returns a new DefaultPlayer.
    // Whether dependencies are shared across players depends on how each provider is scoped.
    return newInstance(playerConfig.get(), handler.get(), eventEmitter.get(), viewHolder.get(), configService.get(), sourceLoader.get(), mediaCodecSelector.get(), bufferApi.get(), exoPlayerWrapper.get(), networkClient.get(), timeProvider.get(), playbackScheduler.get(), vrApi.get(), playlistController.get(), analyticsReporter.get(), adViewGroupHolder.get(), subtitleManager.get(), castController.get(), thumbnailLoader.get());
  }

  /**
   * Uses the same parameter order as the constructor, with config, player and healthStatusService
   * occupying the positions of playerConfig, exoPlayerWrapper and playlistController.
   */
  public static DefaultPlayerFactory create(Provider<PlayerConfig> config, Provider<Handler> handler, Provider<PlayerEventEmitter> eventEmitter, Provider<ViewHolder> sessionTracker, Provider<ConfigService> connectionManager, Provider<SourceLoader> sourceLoader, Provider<MediaCodecSelector> mediaCodecSelector, Provider<BufferApi> bufferApi, Provider<ExoPlayerWrapper> player, Provider<NetworkClient> networkClient, Provider<TimeProvider> timeProvider, Provider<PlaybackScheduler> playbackScheduler, Provider<VrApi> vrApi, Provider<EmptyPlaylistController> healthStatusService, Provider<AnalyticsReporter> analyticsReporter, Provider<AdViewGroupHolder> adManager, Provider<SubtitleManager> subtitleManager, Provider<CastController> qualityManager, Provider<ThumbnailLoader> thumbnailLoader) {
    return new DefaultPlayerFactory(config, handler, eventEmitter, sessionTracker, connectionManager, sourceLoader, mediaCodecSelector, bufferApi, player, networkClient, timeProvider, playbackScheduler, vrApi, healthStatusService, analyticsReporter, adManager, subtitleManager, qualityManager, thumbnailLoader);
  }

  /**
   * Constructs DefaultPlayer from already-resolved dependencies in the exact order of its
   * constructor. get routes through here, so any change to that constructor's parameters must be
   * mirrored in get, create and the factory constructor.
   */
  public static DefaultPlayer newInstance(PlayerConfig config, Handler handler, PlayerEventEmitter eventEmitter, ViewHolder sessionTracker, ConfigService connectionManager, SourceLoader sourceLoader, MediaCodecSelector mediaCodecSelector, BufferApi bufferApi, ExoPlayerWrapper player, NetworkClient networkClient, TimeProvider timeProvider, PlaybackScheduler playbackScheduler, VrApi vrApi, EmptyPlaylistController healthStatusService, AnalyticsReporter analyticsReporter, AdViewGroupHolder adManager, SubtitleManager subtitleManager, CastController qualityManager, ThumbnailLoader thumbnailLoader) {
    return new DefaultPlayer(config, handler, eventEmitter, sessionTracker, connectionManager, sourceLoader, mediaCodecSelector, bufferApi, player, networkClient, timeProvider, playbackScheduler, vrApi, healthStatusService, analyticsReporter, adManager, subtitleManager, qualityManager, thumbnailLoader);
  }
}
