/*
 * Builds and holds the player's object graph in three nested scopes: one per player, one per
 * playlist built from that player, and one per source built from that playlist. Entry starts at
 * playerBuilder, whose builder checks its arguments and constructs PlayerComponentImpl. That
 * component's playlistBuilder creates PlaylistComponentImpl objects, and their sourceBuilder
 * creates SourceComponentImpl objects. Each scope's initialize wires providers in dependency order
 * and reads the parent scope's provider fields directly, so child objects receive the parent's
 * single cached instances. Wiring constructs none of these objects; they are created on the first
 * get() reached from getPlayer, getPlaylistController or getSourceController, and are then reused
 * within their scope.
 */
package com.bitmovin.player.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.PlayerConfig;
import com.bitmovin.player.api.playlist.PlaylistConfig;
import com.bitmovin.player.api.vr.VrRenderer;
import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.cast.CastBufferHandlerFactory;
import com.bitmovin.player.cast.CastMediaClientFactory;
import com.bitmovin.player.cast.CastMessageHandler;
import com.bitmovin.player.cast.CastMessageHandlerFactory;
import com.bitmovin.player.cast.CastPlayerBridge;
import com.bitmovin.player.cast.CastPlayerBridgeFactory;
import com.bitmovin.player.cast.CastPlaylistSync;
import com.bitmovin.player.cast.CastPlaylistSyncFactory;
import com.bitmovin.player.cast.CastSessionManager;
import com.bitmovin.player.cast.CastSessionManagerFactory;
import com.bitmovin.player.cast.CastSourceLoader;
import com.bitmovin.player.cast.CastTimeShiftHandler;
import com.bitmovin.player.cast.CastTrackMapper;
import com.bitmovin.player.cast.CastTrackSync;
import com.bitmovin.player.controller.CastSourceController;
import com.bitmovin.player.controller.PlaybackController;
import com.bitmovin.player.controller.PlaybackControllerFactory;
import com.bitmovin.player.controller.PlaybackTimeController;
import com.bitmovin.player.controller.PlaybackTimeControllerFactory;
import com.bitmovin.player.controller.PlayerDependencies;
import com.bitmovin.player.playlist.PlaylistController;
import com.bitmovin.player.controller.PlaylistErrorHandler;
import com.bitmovin.player.controller.PlaylistPreloadController;
import com.bitmovin.player.controller.PlaylistPreloadControllerFactory;
import com.bitmovin.player.controller.PlaylistQueue;
import com.bitmovin.player.controller.PlaylistQueueFactory;
import com.bitmovin.player.controller.PlaylistSourceController;
import com.bitmovin.player.controller.PlaylistSourceControllerFactory;
import com.bitmovin.player.media.PlayerMediaState;
import com.bitmovin.player.media.PlayerMediaStateFactory;
import com.bitmovin.player.media.SourceMediaState;
import com.bitmovin.player.mediasource.PlaylistMediaSourceHandler;
import com.bitmovin.player.modules.ProvideBaseUrlExclusionListFactory;
import com.bitmovin.player.modules.ProvidePlayerStateFactory;
import com.bitmovin.player.modules.ProvideSourceEventBusFactory;
import com.bitmovin.player.modules.ProvideVrRendererFactory;
import com.bitmovin.player.modules.ProvideWebvttDecoderFactory;
import com.bitmovin.player.timing.CastTimeSource;
import com.bitmovin.player.timing.PlaylistLiveTrackerFactory;
import com.google.android.exoplayer2.source.dash.BaseUrlExclusionList;
import com.google.android.exoplayer2.text.webvtt.WebvttDecoder;
import com.google.android.gms.cast.framework.CastContext;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dependency graph for the player, with nested graphs for each playlist and each source.
 */
public final class DaggerPlayerComponent {
   /**
    * Returns a new builder on each call. PlayerComponentBuilder has no fields, so each build call
    * yields an independent player graph with its own cached instances. Two players built this way
    * share no event bus, store or engine.
    */
   public static PlayerComponent.Builder playerBuilder() {
      return new DaggerPlayerComponent.PlayerComponentBuilder();
   }

   /**
    * Player-scope graph with one Provider field per player-level binding. Each field is assigned
    * once in initialize and is afterwards read here and, through direct field access from the
    * sibling nested classes, by every playlist and source scope created from this component.
    * Because those scopes copy these Provider references while they wire, all of their objects
    * depend on the same player-level instances.
    */
   private static final class PlayerComponentImpl implements PlayerComponent {
      /**
       * Wraps the exact PlayerConfig given to build. It feeds player state, environment, the
       * DefaultPlayer, and several playlist-scope and source-scope factories.
       */
      private Provider<PlayerConfig> playerConfigProvider;
      private Provider<Context> contextProvider;
      /**
       * Supplies the Looper that the handler is built on. Since the handler also backs the event
       * bus, cast timers and cast controllers, all of them end up tied to this one looper.
       */
      private Provider<Looper> looperProvider;
      /**
       * Single Handler for the player, built from the looper. The event bus, the HandlerTimer, the
       * cast message handler, and playlist-scope and source-scope cast and pipeline objects all
       * receive this same instance.
       */
      private Provider<Handler> handlerProvider;
      /**
       * The one PlayerEventBus of this player. Playlist-scope and source-scope objects receive
       * this provider, so events they post reach the same bus the DefaultPlayer was given.
       */
      private Provider<com.bitmovin.player.event.PlayerEventBus> playerEventBusProvider;
      private Provider<com.bitmovin.player.store.StoreRegistry> storeRegistryProvider;
      private Provider<com.bitmovin.player.store.PlayerState> playerStateProvider;
      /**
       * Player-wide store built from the registry and the player state. Each playlist store is
       * created from this provider, and each source store from a playlist store, which layers the
       * state stores player → playlist → source.
       */
      private Provider<com.bitmovin.player.store.PlayerStore> playerStoreProvider;
      private Provider<com.bitmovin.player.controller.PlayerEnvironment> playerEnvironmentProvider;
      private Provider<com.bitmovin.player.network.PlayerNetworkClient> playerNetworkClientProvider;
      /**
       * Passed to many factories in all three scopes. Any object that takes it receives the same
       * cached ScopeProvider instance.
       */
      private Provider<ScopeProvider> scopeProviderProvider;
      /**
       * Wraps the PlayerDependencies object passed to build, unchanged. The session and each
       * playlist's lifecycle observer read it.
       */
      private Provider<PlayerDependencies> playerDependenciesProvider;
      private Provider<com.bitmovin.player.controller.PlayerScopeHolder> playerScopeHolderProvider;
      private Provider<com.bitmovin.player.session.PlayerSession> playerSessionProvider;
      private Provider<PlayerMediaState> playerMediaStateProvider;
      private Provider<com.bitmovin.player.loadcontrol.config.BufferConfigHolder> bufferConfigHolderProvider;
      private Provider<com.bitmovin.player.loadcontrol.LoadControlSupplier> loadControlSupplierProvider;
      private Provider<com.bitmovin.player.engine.EngineConfig> engineConfigProvider;
      private Provider<com.bitmovin.player.bandwidth.BandwidthMeterConfig> bandwidthMeterConfigProvider;
      private Provider<com.bitmovin.player.bandwidth.BandwidthMeterHolder> bandwidthMeterHolderProvider;
      private Provider<com.bitmovin.player.codec.CodecSelector> codecSelectorProvider;
      /**
       * Single PlaybackEngine per player. It is handed to the DefaultPlayer and to many
       * playlist-scope and source-scope factories, so every source of every playlist in this
       * player works against the same engine.
       */
      private Provider<com.bitmovin.player.engine.PlaybackEngine> playbackEngineProvider;
      private Provider<com.bitmovin.player.device.DeviceCapabilities> deviceCapabilitiesProvider;
      private Provider<com.bitmovin.player.device.DeviceInfo> deviceInfoProvider;
      private Provider<PlaybackController> playbackControllerProvider;
      private Provider<com.bitmovin.player.resources.ResourceRegistry> resourceRegistryProvider;
      private Provider<com.bitmovin.player.display.DisplayObserver> displayObserverProvider;
      private Provider<VrRenderer> vrRendererProvider;
      private Provider<com.bitmovin.player.vr.VrRendererController> vrRendererControllerProvider;
      private Provider<com.bitmovin.player.vr.VrController> vrControllerProvider;
      private Provider<com.bitmovin.player.render.PlayerRenderState> playerRenderStateProvider;
      private Provider<com.bitmovin.player.metrics.PlayerMetrics> playerMetricsProvider;
      private Provider<com.bitmovin.player.options.PlayerOptions> playerOptionsProvider;
      private Provider<com.bitmovin.player.util.CastContextLoader> castContextLoaderProvider;
      private Provider<CastContext> castContextProvider;
      private Provider<CastSessionManager> castSessionManagerProvider;
      private Provider<CastMessageHandler> castMessageHandlerProvider;
      private Provider<com.bitmovin.player.event.HandlerTimer> handlerTimerProvider;
      private Provider<com.bitmovin.player.cast.CastStateTracker> castStateTrackerProvider;
      private Provider<CastPlayerBridge> castPlayerBridgeProvider;
      /**
       * Root of the player scope. Its factory receives the providers of the other player-level
       * bindings, so obtaining it pulls in the whole player graph they describe.
       */
      private Provider<com.bitmovin.player.core.DefaultPlayer> defaultPlayerProvider;
      /**
       * Assigned after the DefaultPlayer and not passed to it here. It is read later by the
       * playlist and source scopes, for example by time trackers and the time config.
       */
      private Provider<com.bitmovin.player.util.TimeSource> timeSourceProvider;
      private Provider<com.bitmovin.player.util.ContextResources> contextResourcesProvider;
      private Provider<SharedPreferences> sharedPreferencesProvider;
      private Provider<AssetManager> assetManagerProvider;
      private Provider<com.bitmovin.player.baseurl.DeviceBaseUrlPolicy> deviceBaseUrlPolicyProvider;
      /**
       * Self reference handed to each PlaylistComponentBuilder, so every playlist scope can reach
       * this component's provider fields.
       */
      private final PlayerComponentImpl playerComponent = this;

      /**
       * The first call constructs the DefaultPlayer and, through the providers it was wired with,
       * each dependency it needs (looper, handler, event bus, store, engine, cast pieces). Later
       * calls return that same object because the provider is wrapped by DoubleCheck. Example:
       * calling getPlayer twice yields one instance, and the PlayerEventBus inside it is the same
       * one given to every playlist built from this component.
       */
      @Override
      public Player getPlayer() {
         return this.defaultPlayerProvider.get();
      }

      /**
       * Private, so the only path in is PlayerComponentBuilder.build, which has already rejected
       * null context, config and dependencies. The two module objects are created fresh there, one
       * pair per player.
       */
      private PlayerComponentImpl(com.bitmovin.player.modules.PlayerModule playerModule,
            com.bitmovin.player.modules.PlayerOptionsModule playerOptionsModule, Context context, PlayerConfig config,
            PlayerDependencies playerDependencies) {
         this.initialize(playerModule, playerOptionsModule, context, config, playerDependencies);
      }

      /**
       * Returns a new builder bound to this component on each call. Each build on it creates a
       * separate playlist scope. Two playlists from one player therefore share every player-level
       * instance but get their own playlist store, event dispatcher and controllers.
       */
      @Override
      public PlaylistComponentApi.Builder playlistBuilder() {
         return new DaggerPlayerComponent.PlaylistComponentBuilder(this.playerComponent);
      }

      /**
       * Assigns every player-scope provider. Order matters: each factory create call reads the
       * provider fields passed to it at that moment, so a field must be assigned before it appears
       * as an argument. If a later assignment moved above one it depends on, the factory would
       * capture null, and the failure would appear only on get(). Nothing is constructed here;
       * DoubleCheck defers each object until first requested.
       */
      private void initialize(com.bitmovin.player.modules.PlayerModule playerModule,
            com.bitmovin.player.modules.PlayerOptionsModule playerOptionsModule, Context context, PlayerConfig config,
            PlayerDependencies playerDependencies) {
         // InstanceFactory simply returns the given object, so no DoubleCheck wrapping is needed
         // for a single caller-supplied instance.
         this.playerConfigProvider = InstanceFactory.create(config);
         // The caller's Context, as given. The looper, shared preferences, asset manager, network
         // client, display observer and cast context are all derived from it.
         this.contextProvider = InstanceFactory.create(context);
         // DoubleCheck guarantees the module's looper method runs at most once per player, even
         // when several objects request the looper. First creation is synchronized, so concurrent
         // first gets still see one instance.
         this.looperProvider = DoubleCheck.provider(com.bitmovin.player.modules.PlayerModuleProvideLooperFactory.create(playerModule, this.contextProvider));
         // The handler depends on the looper, so the first handler get() creates the looper first.
         // The handler provider must be assigned after looperProvider for this create call to
         // capture a non-null provider.
         this.handlerProvider = DoubleCheck.provider(com.bitmovin.player.modules.PlayerModuleProvideHandlerFactory.create(playerModule, this.looperProvider));
         // First get() of the bus triggers a chain: looper from context, then handler from looper,
         // then the bus from handler. Each step is cached after that.
         this.playerEventBusProvider = DoubleCheck.provider(com.bitmovin.player.event.PlayerEventBusFactory.create(this.handlerProvider));
         this.storeRegistryProvider = DoubleCheck.provider(com.bitmovin.player.store.StoreRegistryFactory.create());
         // Player state is built from the PlayerConfig only. The store on the next line combines
         // it with the registry.
         this.playerStateProvider = DoubleCheck.provider(ProvidePlayerStateFactory.create(this.playerConfigProvider));
         // The raw Provider casts pass these providers to factory parameters without compile-time
         // generic checks. The object each provider yields must still be the type the factory
         // expects, or the mismatch surfaces only when get() runs.
         this.playerStoreProvider = DoubleCheck.provider(com.bitmovin.player.store.PlayerStoreFactory.create((Provider) this.storeRegistryProvider, (Provider) this.playerStateProvider));
         this.playerEnvironmentProvider = DoubleCheck.provider(com.bitmovin.player.controller.PlayerEnvironmentFactory.create(this.contextProvider, this.playerConfigProvider));
         this.playerNetworkClientProvider = DoubleCheck.provider(com.bitmovin.player.network.PlayerNetworkClientFactory.create(this.contextProvider, (Provider) this.playerEventBusProvider));
         this.scopeProviderProvider = DoubleCheck.provider(com.bitmovin.player.modules.ProvideScopeProviderFactory.create());
         // Wraps the caller's PlayerDependencies. It is read by the session and by each playlist's
         // lifecycle observer.
         this.playerDependenciesProvider = InstanceFactory.create(playerDependencies);
         // The scope holder is built from the same ScopeProvider that is passed everywhere else in
         // the graph.
         this.playerScopeHolderProvider = DoubleCheck.provider(com.bitmovin.player.controller.PlayerScopeHolderFactory.create(this.scopeProviderProvider));
         // The session depends on the bus, dependencies, environment, network client and scope
         // holder. All of these must be assigned above it, which the order here keeps.
         this.playerSessionProvider = DoubleCheck.provider(com.bitmovin.player.session.PlayerSessionFactory.create(this.scopeProviderProvider, (Provider) this.playerEventBusProvider, this.playerDependenciesProvider, (Provider) this.playerEnvironmentProvider, (Provider) this.playerNetworkClientProvider, (Provider) this.playerScopeHolderProvider));
         this.playerMediaStateProvider = DoubleCheck.provider(PlayerMediaStateFactory.create((Provider) this.playerStoreProvider));
         this.bufferConfigHolderProvider = DoubleCheck.provider(com.bitmovin.player.loadcontrol.BufferConfigHolderFactory.create());
         // The load-control supplier is built from the buffer config holder. The same holder
         // instance is also handed separately to each playlist's adaptive and manifest config
         // factories.
         this.loadControlSupplierProvider = DoubleCheck.provider(com.bitmovin.player.loadcontrol.LoadControlSupplierFactory.create(this.bufferConfigHolderProvider));
         this.engineConfigProvider = DoubleCheck.provider(com.bitmovin.player.engine.EngineConfigFactory.create());
         this.bandwidthMeterConfigProvider = DoubleCheck.provider(com.bitmovin.player.bandwidth.BandwidthMeterConfigFactory.create());
         this.bandwidthMeterHolderProvider = DoubleCheck.provider(com.bitmovin.player.bandwidth.BandwidthMeterHolderFactory.create(this.bandwidthMeterConfigProvider));
         this.codecSelectorProvider = DoubleCheck.provider(com.bitmovin.player.codec.CodecSelectorFactory.create());
         // Player-wide engine built from context, store, scope provider, load control, engine
         // config, bandwidth meter, codec selector and environment. Every playlist and source
         // factory that takes playbackEngineProvider receives this one cached engine.
         this.playbackEngineProvider = DoubleCheck.provider(com.bitmovin.player.engine.PlaybackEngineFactory.create(this.contextProvider, (Provider) this.playerStoreProvider, this.scopeProviderProvider, this.loadControlSupplierProvider, this.engineConfigProvider, this.bandwidthMeterHolderProvider, (Provider) this.codecSelectorProvider, (Provider) this.playerEnvironmentProvider));
         this.deviceCapabilitiesProvider = DoubleCheck.provider(com.bitmovin.player.device.DeviceCapabilitiesFactory.create());
         // Device info combines the bus, the environment and static capabilities. The base-URL
         // policy at the end of initialize is derived from this same instance.
         this.deviceInfoProvider = DoubleCheck.provider(com.bitmovin.player.device.DeviceInfoFactory.create((Provider) this.playerEventBusProvider, (Provider) this.playerEnvironmentProvider, (Provider) this.deviceCapabilitiesProvider));
         // Playback controller over scope provider, store, bus and engine. It is handed to the
         // DefaultPlayer below.
         this.playbackControllerProvider = DoubleCheck.provider(PlaybackControllerFactory.create(this.scopeProviderProvider, (Provider) this.playerStoreProvider, (Provider) this.playerEventBusProvider, (Provider) this.playbackEngineProvider));
         this.resourceRegistryProvider = DoubleCheck.provider(com.bitmovin.player.resources.ResourceRegistryFactory.create());
         this.displayObserverProvider = DoubleCheck.provider(com.bitmovin.player.display.DisplayObserverFactory.create(this.contextProvider, (Provider) this.playerEventBusProvider));
         this.vrRendererProvider = DoubleCheck.provider(ProvideVrRendererFactory.create());
         // The VR renderer controller wraps the single renderer provided above. The VR controller
         // and each playlist's VR handler share this controller instance.
         this.vrRendererControllerProvider = DoubleCheck.provider(com.bitmovin.player.vr.VrRendererControllerFactory.create(this.vrRendererProvider));
         this.vrControllerProvider = DoubleCheck.provider(com.bitmovin.player.vr.VrControllerFactory.create((Provider) this.playerEventBusProvider, (Provider) this.displayObserverProvider, (Provider) this.vrRendererControllerProvider));
         this.playerRenderStateProvider = DoubleCheck.provider(com.bitmovin.player.render.PlayerRenderStateFactory.create((Provider) this.playerEventBusProvider));
         this.playerMetricsProvider = DoubleCheck.provider(com.bitmovin.player.metrics.PlayerMetricsFactory.create((Provider) this.playerEventBusProvider));
         this.playerOptionsProvider = DoubleCheck.provider(com.bitmovin.player.modules.PlayerOptionsModuleProvideOptionsFactory.create(playerOptionsModule));
         this.castContextLoaderProvider = DoubleCheck.provider(com.bitmovin.player.util.CastContextLoaderFactory.create());
         // The cast context is obtained through the loader with the app Context. The cast session
         // manager, bridge, and playlist-scope cast objects all receive this same cached value.
         this.castContextProvider = DoubleCheck.provider(com.bitmovin.player.modules.ProvideCastContextFactory.create(this.castContextLoaderProvider, this.contextProvider));
         this.castSessionManagerProvider = DoubleCheck.provider(CastSessionManagerFactory.create(this.scopeProviderProvider, (Provider) this.playerStoreProvider, (Provider) this.playerEventBusProvider, (Provider) this.castContextProvider));
         // The cast message handler posts through the player's handler. Each playlist's
         // DefaultPlaylistController receives this same instance.
         this.castMessageHandlerProvider = DoubleCheck.provider(CastMessageHandlerFactory.create(this.handlerProvider, (Provider) this.playerEventBusProvider));
         this.handlerTimerProvider = DoubleCheck.provider(com.bitmovin.player.event.HandlerTimerFactory.create(this.handlerProvider));
         // The cast state tracker uses the store, the bus and the HandlerTimer, which itself runs
         // on the player's handler.
         this.castStateTrackerProvider = DoubleCheck.provider(com.bitmovin.player.cast.CastStateTrackerFactory.create((Provider) this.playerStoreProvider, (Provider) this.playerEventBusProvider, (Provider) this.handlerTimerProvider));
         this.castPlayerBridgeProvider = DoubleCheck.provider(CastPlayerBridgeFactory.create((Provider) this.playerStoreProvider, (Provider) this.playerEventBusProvider, this.castContextProvider, (Provider) this.castStateTrackerProvider));
         // Assigned after every provider it takes, as required by the wiring order. Each argument
         // is the cached provider of a player-level binding, so the DefaultPlayer and the playlist
         // and source scopes see the same instances.
         this.defaultPlayerProvider = DoubleCheck.provider(com.bitmovin.player.core.DefaultPlayerFactory.create(this.playerConfigProvider, this.handlerProvider, (Provider) this.playerEventBusProvider, (Provider) this.playerStoreProvider, (Provider) this.playerEnvironmentProvider,
               (Provider) this.playerNetworkClientProvider, (Provider) this.playerSessionProvider, (Provider) this.playerMediaStateProvider, (Provider) this.playbackEngineProvider, (Provider) this.deviceInfoProvider, this.playbackControllerProvider, this.resourceRegistryProvider, (Provider) this.vrControllerProvider, this.playerRenderStateProvider, this.playerMetricsProvider, this.playerOptionsProvider,
               this.castSessionManagerProvider, (Provider) this.castMessageHandlerProvider, (Provider) this.castPlayerBridgeProvider));
         // These remaining player-scope bindings are placed after the DefaultPlayer because only
         // child scopes use them. Those scopes are wired only after this initialize has returned,
         // so every field is assigned by the time they read it.
         this.timeSourceProvider = DoubleCheck.provider(com.bitmovin.player.util.TimeSourceFactory.create());
         this.contextResourcesProvider = DoubleCheck.provider(com.bitmovin.player.util.ContextResourcesFactory.create(this.contextProvider));
         // Shared preferences come from the module using the app Context. Each playlist's
         // lifecycle observer receives this provider.
         this.sharedPreferencesProvider = DoubleCheck.provider(com.bitmovin.player.modules.PlayerModuleProvideSharedPreferencesFactory.create(playerModule, this.contextProvider));
         // The asset manager is used by each source's AssetReader, so all sources of this player
         // read assets through one cached AssetManager.
         this.assetManagerProvider = DoubleCheck.provider(com.bitmovin.player.modules.PlayerModuleProvideAssetManagerFactory.create(playerModule, this.contextProvider));
         // The base-URL policy is derived from the device info instance. Each source's
         // DataSourceSelector receives it.
         this.deviceBaseUrlPolicyProvider = DoubleCheck.provider(com.bitmovin.player.baseurl.DeviceBaseUrlPolicyFactory.create((Provider) this.deviceInfoProvider));
      }
   }

   /**
    * Playlist-scope graph, created once per PlaylistComponentBuilder.build call. It holds its own
    * cached objects and reads the parent player's providers directly from the PlayerComponentImpl
    * fields. Source scopes built from it in turn read this class's provider fields, so all sources
    * of one playlist share its store, dispatcher, caches and parsers.
    */
   private static final class PlaylistComponentImpl implements PlaylistComponentApi {
      /**
       * Wraps the PlaylistConfig given to build. It feeds the playlist state and the
       * DefaultPlaylistController.
       */
      private Provider<PlaylistConfig> playlistConfigProvider;
      private Provider<com.bitmovin.player.store.PlaylistState> playlistStateProvider;
      /**
       * This playlist's own store, attached to the player store. Each source store of this
       * playlist is created from it.
       */
      private Provider<com.bitmovin.player.store.PlaylistStore> playlistStoreProvider;
      private Provider<com.bitmovin.player.controller.PlaylistEventEmitter> playlistEventEmitterProvider;
      /**
       * Single dispatcher per playlist. Most playlist-scope factories and each source's event
       * dispatcher, loaders and pipeline receive this same instance, so two sources of one
       * playlist dispatch through one shared dispatcher.
       */
      private Provider<com.bitmovin.player.controller.PlaylistEventDispatcher> playlistEventDispatcherProvider;
      private Provider<com.bitmovin.player.loadcontrol.PlaylistLoadControl> playlistLoadControlProvider;
      private Provider<PlaylistErrorHandler> playlistErrorHandlerProvider;
      private Provider<com.bitmovin.player.media.PlaylistMediaState> playlistMediaStateProvider;
      private Provider<com.bitmovin.player.timing.PlaylistTimeConfig> playlistTimeConfigProvider;
      private Provider<com.bitmovin.player.timing.LocalPlaybackTimeTracker> localPlaybackTimeTrackerProvider;
      private Provider<com.bitmovin.player.timing.PlaybackPositionTracker> playbackPositionTrackerProvider;
      private Provider<com.bitmovin.player.timing.PlaylistLiveTracker> playlistLiveTrackerProvider;
      private Provider<PlaylistQueue> playlistQueueProvider;
      private Provider<com.bitmovin.player.timing.PlaylistTimeShiftTracker> playlistTimeShiftTrackerProvider;
      private Provider<com.bitmovin.player.controller.LocalPlaybackController> localPlaybackControllerProvider;
      /**
       * Field for the PlaybackService built from the local controller and local time tracker.
       * castPlaybackServiceProvider has the same type but is built from the cast controller and
       * cast time tracker; the two are kept as separate fields and passed side by side to the time
       * controller and the render controller.
       */
      private Provider<com.bitmovin.player.controller.PlaybackService> localPlaybackServiceProvider;
      private Provider<com.bitmovin.player.progressive.ProgressiveConfig> progressiveConfigProvider;
      private Provider<com.bitmovin.player.adaptive.AdaptiveConfig> adaptiveConfigProvider;
      private Provider<com.bitmovin.player.manifest.ManifestConfig> manifestConfigProvider;
      private Provider<com.bitmovin.player.options.PlaylistOptions> playlistOptionsProvider;
      /**
       * Unlike the other bindings here, this provider is not wrapped in DoubleCheck. Each get()
       * therefore asks the module factory again rather than returning a cached value.
       */
      private Provider<com.bitmovin.player.options.PlaylistExtraOptions> playlistExtraOptionsProvider;
      private Provider<com.bitmovin.player.adaptive.AdaptiveTimeConfig> adaptiveTimeConfigProvider;
      private Provider<com.bitmovin.player.metrics.PlaylistMetrics> playlistMetricsProvider;
      private Provider<com.bitmovin.player.vr.PlaylistVrHandler> playlistVrHandlerProvider;
      private Provider<PlaylistSourceController> playlistSourceControllerProvider;
      private Provider<com.bitmovin.player.lifecycle.PlaylistLifecycleObserver> playlistLifecycleObserverProvider;
      private Provider<com.bitmovin.player.render.TrackTranslator> trackTranslatorProvider;
      private Provider<com.bitmovin.player.controller.PlaylistTransitionController> playlistTransitionControllerProvider;
      private Provider<com.bitmovin.player.cast.CastDeviceWatcher> castDeviceWatcherProvider;
      private Provider<com.bitmovin.player.cast.CastMediaClient> castMediaClientProvider;
      private Provider<CastPlaylistSync> castPlaylistSyncProvider;
      private Provider<CastTrackMapper> castTrackMapperProvider;
      private Provider<CastTrackSync> castTrackSyncProvider;
      private Provider<com.bitmovin.player.cast.CastRemoteControl> castRemoteControlProvider;
      private Provider<com.bitmovin.player.cast.CastPlaybackController> castPlaybackControllerProvider;
      private Provider<com.bitmovin.player.controller.CastPlaylistController> castPlaylistControllerProvider;
      private Provider<com.bitmovin.player.timing.CastPlaybackTimeTracker> castPlaybackTimeTrackerProvider;
      private Provider<com.bitmovin.player.controller.PlaybackService> castPlaybackServiceProvider;
      private Provider<CastTimeSource> castTimeSourceProvider;
      private Provider<com.bitmovin.player.timing.PlaybackTimeline> playbackTimelineProvider;
      private Provider<PlaybackTimeController> playbackTimeControllerProvider;
      private Provider<com.bitmovin.player.timing.PlaybackTimelineObserver> playbackTimelineObserverProvider;
      private Provider<com.bitmovin.player.render.RenderController> renderControllerProvider;
      private Provider<com.bitmovin.player.media.PlaylistMediaController> playlistMediaControllerProvider;
      private Provider<com.bitmovin.player.media.PlaylistMediaHandler> playlistMediaHandlerProvider;
      private Provider<com.bitmovin.player.tracks.PlaylistTrackHandler> playlistTrackHandlerProvider;
      private Provider<com.bitmovin.player.sourceloading.PlaylistSourceLoader> playlistSourceLoaderProvider;
      private Provider<PlaylistMediaSourceHandler> playlistMediaSourceHandlerProvider;
      private Provider<com.bitmovin.player.progressive.ProgressiveLoadHandler> progressiveLoadHandlerProvider;
      private Provider<PlaylistPreloadController> playlistPreloadControllerProvider;
      private Provider<com.bitmovin.player.adaptive.AdaptiveUpdateHandler> adaptiveUpdateHandlerProvider;
      private Provider<com.bitmovin.player.manifest.ManifestUpdateHandler> manifestUpdateHandlerProvider;
      private Provider<com.bitmovin.player.cast.CastBufferHandler> castBufferHandlerProvider;
      private Provider<CastTimeShiftHandler> castTimeShiftHandlerProvider;
      private Provider<com.bitmovin.player.vr.VrViewport> vrViewportProvider;
      private Provider<CastSourceController> castSourceControllerProvider;
      private Provider<CastSourceLoader> castSourceLoaderProvider;
      private Provider<com.bitmovin.player.progressive.ProgressiveEventHandler> progressiveEventHandlerProvider;
      private Provider<com.bitmovin.player.segment.SegmentEventHandler> segmentEventHandlerProvider;
      /**
       * Root of the playlist scope. It is returned through the PlaylistController interface from
       * getPlaylistController.
       */
      private Provider<com.bitmovin.player.controller.DefaultPlaylistController> playlistControllerProvider;
      /**
       * Created in the playlist scope but consumed by source scopes (metadata loader, asset
       * loader, subtitle parser), so all sources of one playlist share one DocumentParser.
       */
      private Provider<com.bitmovin.player.util.DocumentParser> documentParserProvider;
      private Provider<com.bitmovin.player.assets.AssetCache> assetCacheProvider;
      private Provider<com.bitmovin.player.preload.PreloadCache> preloadCacheProvider;
      private Provider<com.bitmovin.player.resources.PlaylistResourceLoader> playlistResourceLoaderProvider;
      /**
       * Self reference passed to each SourceComponentBuilder, so a source scope can reach both
       * this playlist and its player.
       */
      private final PlaylistComponentImpl playlistComponent = this;
      /**
       * Parent player scope. It is final and set in the constructor before initialize runs.
       */
      private final PlayerComponentImpl playerComponent;

      /**
       * The parent must be stored before initialize, because initialize reads the player's
       * provider fields through this.playerComponent. Reversing these two steps would dereference
       * null.
       */
      private PlaylistComponentImpl(PlayerComponentImpl playerComponent, com.bitmovin.player.modules.PlaylistModule playlistModule, PlaylistConfig config) {
         this.playerComponent = playerComponent;
         this.initialize(playlistModule, config);
      }

      /**
       * Wires the playlist scope. The same ordering rule as the player scope applies: each
       * provider field must be assigned before any create call that takes it. Parent fields are
       * always assigned already, because the player's initialize finished in its constructor.
       */
      private void initialize(com.bitmovin.player.modules.PlaylistModule playlistModule, PlaylistConfig config) {
         // Local alias to the parent so the many parent-provider reads stay short. It refers to
         // the same object as this.playerComponent.
         PlayerComponentImpl player = this.playerComponent;
         this.playlistConfigProvider = InstanceFactory.create(config);
         // Playlist state is derived from both the player-wide config and this playlist's config.
         this.playlistStateProvider = DoubleCheck.provider(com.bitmovin.player.modules.ProvidePlaylistStateFactory.create(player.playerConfigProvider, this.playlistConfigProvider));
         // Builds this playlist's store from the shared player store and this playlist's state.
         // Example: two playlists from one player each get a distinct PlaylistStore, and both are
         // built from the same PlayerStore instance.
         this.playlistStoreProvider = DoubleCheck.provider(com.bitmovin.player.store.PlaylistStoreFactory.create(player.playerStoreProvider, this.playlistStateProvider));
         // The emitter posts through the player's shared bus and reads this playlist's store and
         // config. getEventEmitter returns this same cached instance.
         this.playlistEventEmitterProvider = DoubleCheck.provider(com.bitmovin.player.controller.PlaylistEventEmitterFactory.create(player.playerEventBusProvider, (Provider) this.playlistStoreProvider, this.playlistConfigProvider));
         // The dispatcher is layered on the store and the emitter, both assigned just above.
         this.playlistEventDispatcherProvider = DoubleCheck.provider(com.bitmovin.player.controller.PlaylistEventDispatcherFactory.create((Provider) this.playlistStoreProvider, (Provider) this.playlistEventEmitterProvider));
         this.playlistLoadControlProvider = DoubleCheck.provider(com.bitmovin.player.loadcontrol.PlaylistLoadControlFactory.create(player.playerStoreProvider, (Provider) this.playlistEventDispatcherProvider));
         // The error handler mixes player-level objects (bus, context, config, load-control
         // supplier, engine) with this playlist's dispatcher and load control.
         this.playlistErrorHandlerProvider = DoubleCheck.provider(com.bitmovin.player.controller.PlaylistErrorHandlerFactory.create(player.playerEventBusProvider, player.contextProvider, player.playerConfigProvider, (Provider) this.playlistEventDispatcherProvider, player.loadControlSupplierProvider,
               (Provider) this.playlistLoadControlProvider, player.playbackEngineProvider));
         this.playlistMediaStateProvider = DoubleCheck.provider(com.bitmovin.player.media.PlaylistMediaStateFactory.create((Provider) this.playlistEventDispatcherProvider));
         // The time config reads the playlist store along with the player's engine, time source,
         // scope provider and config. The local time tracker and the preload controller below both
         // receive this one instance.
         this.playlistTimeConfigProvider = DoubleCheck.provider(com.bitmovin.player.timing.PlaylistTimeConfigFactory.create((Provider) this.playlistStoreProvider, player.playbackEngineProvider, player.timeSourceProvider, player.scopeProviderProvider, player.playerConfigProvider));
         // The local time tracker takes the time config, so it must come after it. The queue, the
         // local playback service, metrics and the source controller all receive this tracker.
         this.localPlaybackTimeTrackerProvider = DoubleCheck.provider(com.bitmovin.player.timing.LocalPlaybackTimeTrackerFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, player.playerEventBusProvider, player.playerEnvironmentProvider, this.playlistMediaStateProvider, player.playbackEngineProvider, player.timeSourceProvider,
               (Provider) this.playlistTimeConfigProvider));
         this.playbackPositionTrackerProvider = DoubleCheck.provider(com.bitmovin.player.timing.PlaybackPositionTrackerFactory.create((Provider) this.playlistStoreProvider, (Provider) this.playlistEventDispatcherProvider, player.playbackEngineProvider));
         this.playlistLiveTrackerProvider = DoubleCheck.provider(PlaylistLiveTrackerFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, player.playerConfigProvider, player.playerEventBusProvider));
         // The queue depends on the local time tracker. The local playback controller and the
         // preload controller both receive this same queue.
         this.playlistQueueProvider = DoubleCheck.provider(PlaylistQueueFactory.create((Provider) this.playlistStoreProvider, (Provider) this.playlistEventDispatcherProvider, (Provider) this.localPlaybackTimeTrackerProvider));
         this.playlistTimeShiftTrackerProvider = DoubleCheck.provider(com.bitmovin.player.timing.PlaylistTimeShiftTrackerFactory.create((Provider) this.playlistStoreProvider));
         this.localPlaybackControllerProvider = DoubleCheck.provider(com.bitmovin.player.controller.LocalPlaybackControllerFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, player.playerEventBusProvider, player.playerEnvironmentProvider, player.playerNetworkClientProvider, player.playbackEngineProvider,
               (Provider) this.playlistEventDispatcherProvider, (Provider) this.playlistQueueProvider, (Provider) this.playlistTimeShiftTrackerProvider));
         // Pairs the local playback controller with the local time tracker into one
         // PlaybackService. That service is handed to the source controller, the time controller,
         // the render controller and the cast source loader.
         this.localPlaybackServiceProvider = DoubleCheck.provider(com.bitmovin.player.modules.ProvideLocalPlaybackServiceFactory.create(this.localPlaybackControllerProvider, (Provider) this.localPlaybackTimeTrackerProvider));
         this.progressiveConfigProvider = DoubleCheck.provider(com.bitmovin.player.progressive.ProgressiveConfigFactory.create((Provider) this.playlistStoreProvider, player.playerEventBusProvider, player.playbackEngineProvider));
         this.adaptiveConfigProvider = DoubleCheck.provider(com.bitmovin.player.adaptive.AdaptiveConfigFactory.create(player.playerEventBusProvider, player.contextResourcesProvider, (Provider) this.playlistEventDispatcherProvider, player.playerEnvironmentProvider, player.playbackEngineProvider, player.loadControlSupplierProvider, player.bufferConfigHolderProvider,
               player.handlerProvider));
         this.manifestConfigProvider = DoubleCheck.provider(com.bitmovin.player.manifest.ManifestConfigFactory.create(player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider, player.playerEnvironmentProvider, player.playbackEngineProvider, player.loadControlSupplierProvider, player.bufferConfigHolderProvider, player.handlerProvider));
         this.playlistOptionsProvider = DoubleCheck.provider(com.bitmovin.player.modules.PlaylistModuleProvideOptionsFactory.create(playlistModule));
         // Not cached here, in contrast to playlistOptionsProvider on the line above.
         this.playlistExtraOptionsProvider = com.bitmovin.player.modules.PlaylistModuleProvideExtraOptionsFactory.create(playlistModule);
         this.adaptiveTimeConfigProvider = DoubleCheck.provider(com.bitmovin.player.adaptive.AdaptiveTimeConfigFactory.create(player.playbackEngineProvider, player.timeSourceProvider));
         this.playlistMetricsProvider = DoubleCheck.provider(com.bitmovin.player.metrics.PlaylistMetricsFactory.create((Provider) this.localPlaybackTimeTrackerProvider));
         this.playlistVrHandlerProvider = DoubleCheck.provider(com.bitmovin.player.vr.PlaylistVrHandlerFactory.create(player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider, player.displayObserverProvider, player.vrControllerProvider, player.vrRendererControllerProvider));
         // Receives the local service, live and position trackers, the progressive, adaptive and
         // manifest configs, options, metrics, VR handler, and the player's VR controller, load
         // control and engine. All of these providers are assigned above.
         this.playlistSourceControllerProvider = DoubleCheck.provider(PlaylistSourceControllerFactory.create((Provider) this.playlistStoreProvider, player.playerEventBusProvider, player.playerEnvironmentProvider, (Provider) this.localPlaybackTimeTrackerProvider, (Provider) this.playbackPositionTrackerProvider, this.playlistLiveTrackerProvider,
               this.localPlaybackServiceProvider, (Provider) this.progressiveConfigProvider, (Provider) this.adaptiveConfigProvider, (Provider) this.manifestConfigProvider, this.playlistOptionsProvider, this.playlistExtraOptionsProvider, (Provider) this.adaptiveTimeConfigProvider, (Provider) this.playlistMetricsProvider,
               (Provider) this.playlistVrHandlerProvider, player.vrControllerProvider, player.loadControlSupplierProvider, player.playbackEngineProvider));
         // The lifecycle observer uses the player's shared preferences, scope holder, dependencies
         // and time source together with this playlist's store.
         this.playlistLifecycleObserverProvider = DoubleCheck.provider(com.bitmovin.player.lifecycle.PlaylistLifecycleObserverFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, player.playerEventBusProvider, player.playerDependenciesProvider, player.playerEnvironmentProvider, player.sharedPreferencesProvider,
               player.playerScopeHolderProvider, player.timeSourceProvider));
         this.trackTranslatorProvider = DoubleCheck.provider(com.bitmovin.player.render.TrackTranslatorFactory.create((Provider) this.playlistStoreProvider, player.playbackEngineProvider, player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider));
         this.playlistTransitionControllerProvider = DoubleCheck.provider(com.bitmovin.player.controller.PlaylistTransitionControllerFactory.create((Provider) this.playlistStoreProvider, player.playerEventBusProvider, player.playbackEngineProvider));
         // The cast device watcher gets the player's cast context loader rather than the cast
         // context itself.
         this.castDeviceWatcherProvider = DoubleCheck.provider(com.bitmovin.player.cast.CastDeviceWatcherFactory.create(player.castContextLoaderProvider, player.scopeProviderProvider, player.playerEventBusProvider));
         // One cast media client per playlist, built on the player's cast context. The playlist
         // sync, track sync, playback controller and cast source controller all receive this same
         // client.
         this.castMediaClientProvider = DoubleCheck.provider(CastMediaClientFactory.create(player.castContextProvider, player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider));
         this.castPlaylistSyncProvider = DoubleCheck.provider(CastPlaylistSyncFactory.create(player.playerConfigProvider, player.castContextLoaderProvider, (Provider) this.playlistEventDispatcherProvider, player.castContextProvider, this.castDeviceWatcherProvider, (Provider) this.castMediaClientProvider));
         this.castTrackMapperProvider = DoubleCheck.provider(com.bitmovin.player.cast.CastTrackMapperFactory.create(player.playerEventBusProvider, (Provider) this.trackTranslatorProvider));
         this.castTrackSyncProvider = DoubleCheck.provider(com.bitmovin.player.cast.CastTrackSyncFactory.create((Provider) this.castMediaClientProvider, (Provider) this.castTrackMapperProvider));
         // Remote control combines track sync with the player's HandlerTimer and handler. The cast
         // playback controller and the cast source controller share this instance.
         this.castRemoteControlProvider = DoubleCheck.provider(com.bitmovin.player.cast.CastRemoteControlFactory.create(player.castContextProvider, (Provider) this.castTrackSyncProvider, player.handlerTimerProvider, player.playerEventBusProvider, player.handlerProvider));
         // The cast playback controller must precede everything below that takes it: playlist
         // controller, time tracker, time source, update handlers, buffer and time-shift handlers,
         // and the progressive and segment event handlers.
         this.castPlaybackControllerProvider = DoubleCheck.provider(com.bitmovin.player.cast.CastPlaybackControllerFactory.create(player.castContextProvider, player.handlerProvider, player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider, this.castRemoteControlProvider, (Provider) this.castMediaClientProvider));
         this.castPlaylistControllerProvider = DoubleCheck.provider(com.bitmovin.player.controller.CastPlaylistControllerFactory.create((Provider) this.playlistStoreProvider, (Provider) this.playlistEventDispatcherProvider, this.castPlaylistSyncProvider, player.castContextProvider, (Provider) this.castPlaybackControllerProvider, player.handlerProvider,
               player.playerEventBusProvider, player.playerEnvironmentProvider));
         this.castPlaybackTimeTrackerProvider = DoubleCheck.provider(com.bitmovin.player.timing.CastPlaybackTimeTrackerFactory.create((Provider) this.castPlaybackControllerProvider, player.playerEventBusProvider, player.playerEnvironmentProvider));
         // Cast counterpart of the local playback service, built from the cast playlist controller
         // and the cast time tracker.
         this.castPlaybackServiceProvider = DoubleCheck.provider(com.bitmovin.player.modules.ProvideCastPlaybackServiceFactory.create(this.castPlaylistControllerProvider, (Provider) this.castPlaybackTimeTrackerProvider));
         this.castTimeSourceProvider = DoubleCheck.provider(com.bitmovin.player.timing.CastTimeSourceFactory.create((Provider) this.castPlaybackControllerProvider));
         // The timeline combines the local position tracker with the cast time source. Both feed
         // the same PlaybackTimeline instance used by the time controller, the observer and the
         // playlist controller.
         this.playbackTimelineProvider = DoubleCheck.provider(com.bitmovin.player.timing.PlaybackTimelineFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, (Provider) this.playbackPositionTrackerProvider, (Provider) this.castTimeSourceProvider));
         // Receives both the local and the cast playback services along with the timeline.
         this.playbackTimeControllerProvider = DoubleCheck.provider(PlaybackTimeControllerFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, player.playerEventBusProvider, this.localPlaybackServiceProvider, this.castPlaybackServiceProvider, (Provider) this.playbackTimelineProvider));
         this.playbackTimelineObserverProvider = DoubleCheck.provider(com.bitmovin.player.timing.PlaybackTimelineObserverFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider, player.playbackEngineProvider,
               (Provider) this.playbackTimelineProvider));
         // The render controller also takes both services, plus the error handler and the cast
         // playlist sync. The cast source loader and the playlist controller share this instance.
         this.renderControllerProvider = DoubleCheck.provider(com.bitmovin.player.render.RenderControllerFactory.create((Provider) this.playlistStoreProvider, (Provider) this.playlistEventEmitterProvider, (Provider) this.playlistEventDispatcherProvider, player.playerEventBusProvider, this.playlistErrorHandlerProvider, this.castPlaylistSyncProvider,
               this.localPlaybackServiceProvider, this.castPlaybackServiceProvider));
         // Links this playlist's dispatcher to the player-wide media state, so media state changes
         // from every playlist land in one PlayerMediaState.
         this.playlistMediaControllerProvider = DoubleCheck.provider(com.bitmovin.player.media.PlaylistMediaControllerFactory.create((Provider) this.playlistEventDispatcherProvider, player.playerMediaStateProvider));
         this.playlistMediaHandlerProvider = DoubleCheck.provider(com.bitmovin.player.media.PlaylistMediaHandlerFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, player.engineConfigProvider));
         this.playlistTrackHandlerProvider = DoubleCheck.provider(com.bitmovin.player.tracks.PlaylistTrackHandlerFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider, player.playbackEngineProvider));
         this.playlistSourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.sourceloading.PlaylistSourceLoaderFactory.create((Provider) this.playlistStoreProvider, (Provider) this.playlistEventDispatcherProvider, player.playbackEngineProvider));
         this.playlistMediaSourceHandlerProvider = DoubleCheck.provider(com.bitmovin.player.mediasource.PlaylistMediaSourceHandlerFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, (Provider) this.playlistEventDispatcherProvider, player.playerEventBusProvider, player.playbackEngineProvider));
         this.progressiveLoadHandlerProvider = DoubleCheck.provider(com.bitmovin.player.progressive.ProgressiveLoadHandlerFactory.create((Provider) this.playlistStoreProvider, player.scopeProviderProvider, (Provider) this.progressiveConfigProvider));
         // The preload controller reuses the queue, time-shift tracker and time config created
         // above, so it works on the same instances as local playback.
         this.playlistPreloadControllerProvider = DoubleCheck.provider(PlaylistPreloadControllerFactory.create((Provider) this.playlistStoreProvider, (Provider) this.playlistEventDispatcherProvider, player.scopeProviderProvider, (Provider) this.playlistQueueProvider, (Provider) this.playlistTimeShiftTrackerProvider,
               (Provider) this.playlistTimeConfigProvider));
         // Both update handlers are driven by the cast playback controller, not by the local
         // engine.
         this.adaptiveUpdateHandlerProvider = DoubleCheck.provider(com.bitmovin.player.adaptive.AdaptiveUpdateHandlerFactory.create((Provider) this.castPlaybackControllerProvider, player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider));
         this.manifestUpdateHandlerProvider = DoubleCheck.provider(com.bitmovin.player.manifest.ManifestUpdateHandlerFactory.create((Provider) this.castPlaybackControllerProvider, player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider));
         this.castBufferHandlerProvider = DoubleCheck.provider(CastBufferHandlerFactory.create((Provider) this.playlistStoreProvider, (Provider) this.castPlaybackControllerProvider));
         this.castTimeShiftHandlerProvider = DoubleCheck.provider(com.bitmovin.player.cast.CastTimeShiftHandlerFactory.create((Provider) this.playlistStoreProvider, (Provider) this.castPlaybackControllerProvider));
         this.vrViewportProvider = DoubleCheck.provider(com.bitmovin.player.vr.VrViewportFactory.create());
         // Collects the cast pieces created above into the cast source controller. Each of its
         // providers must already be assigned, which is why it sits after the cast handlers and
         // the VR viewport.
         this.castSourceControllerProvider = DoubleCheck.provider(com.bitmovin.player.controller.CastSourceControllerFactory.create((Provider) this.playlistStoreProvider, player.castContextProvider, (Provider) this.castPlaybackControllerProvider, player.playerEventBusProvider, player.playerEnvironmentProvider,
               (Provider) this.castPlaybackTimeTrackerProvider, (Provider) this.castTimeSourceProvider, this.castPlaybackServiceProvider, (Provider) this.adaptiveUpdateHandlerProvider, (Provider) this.manifestUpdateHandlerProvider, this.castBufferHandlerProvider, this.castTimeShiftHandlerProvider,
               (Provider) this.playlistMetricsProvider, (Provider) this.vrViewportProvider, (Provider) this.castTrackMapperProvider, (Provider) this.castMediaClientProvider, this.castRemoteControlProvider));
         // The cast source loader receives both the local service and playlist source controller
         // and the cast sync and cast source controller. It also takes the render controller and
         // the player's HandlerTimer.
         this.castSourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.cast.CastSourceLoaderFactory.create((Provider) this.playlistStoreProvider, player.playerEventBusProvider, (Provider) this.playlistEventDispatcherProvider, (Provider) this.renderControllerProvider, this.localPlaybackServiceProvider,
               this.playlistSourceControllerProvider, this.castPlaylistSyncProvider, this.castSourceControllerProvider, player.handlerTimerProvider));
         this.progressiveEventHandlerProvider = DoubleCheck.provider(com.bitmovin.player.progressive.ProgressiveEventHandlerFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, (Provider) this.castPlaybackControllerProvider));
         this.segmentEventHandlerProvider = DoubleCheck.provider(com.bitmovin.player.segment.SegmentEventHandlerFactory.create(player.scopeProviderProvider, (Provider) this.playlistStoreProvider, (Provider) this.castPlaybackControllerProvider));
         // Root of the playlist scope, assigned after every provider it takes. It also receives
         // the player's cast message handler, so every playlist of one player shares that handler.
         this.playlistControllerProvider = DoubleCheck.provider(com.bitmovin.player.controller.DefaultPlaylistControllerFactory.create(this.playlistConfigProvider, (Provider) this.playlistStoreProvider, player.playerEventBusProvider, (Provider) this.playlistEventEmitterProvider, (Provider) this.playlistEventDispatcherProvider,
               this.playlistErrorHandlerProvider, this.playlistSourceControllerProvider, (Provider) this.playlistLifecycleObserverProvider, (Provider) this.trackTranslatorProvider, this.playlistTransitionControllerProvider, this.playbackTimeControllerProvider, this.playbackTimelineObserverProvider,
               (Provider) this.renderControllerProvider, (Provider) this.playlistMediaControllerProvider, this.playlistMediaHandlerProvider, (Provider) this.playlistTrackHandlerProvider, this.playlistSourceLoaderProvider, this.playlistMediaSourceHandlerProvider, this.progressiveLoadHandlerProvider,
               (Provider) this.playbackTimelineProvider, this.playlistPreloadControllerProvider, player.castMessageHandlerProvider, this.castPlaylistSyncProvider, this.castSourceControllerProvider, this.castSourceLoaderProvider, this.progressiveEventHandlerProvider, this.segmentEventHandlerProvider));
         // These four are not used by the playlist controller. They are read by each source scope
         // built later, and by the resource loader on the last line.
         this.documentParserProvider = DoubleCheck.provider(com.bitmovin.player.util.DocumentParserFactory.create());
         this.assetCacheProvider = DoubleCheck.provider(com.bitmovin.player.assets.AssetCacheFactory.create());
         // The preload cache is built on the asset cache from the line above. Each source's asset
         // loader receives this same preload cache.
         this.preloadCacheProvider = DoubleCheck.provider(com.bitmovin.player.preload.PreloadCacheFactory.create(this.assetCacheProvider));
         // The resource loader uses the player's resource registry, so resources tracked by
         // different playlists go to one registry. Each source's reloader receives this provider.
         this.playlistResourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.resources.PlaylistResourceLoaderFactory.create(player.resourceRegistryProvider, player.contextProvider, player.playerEnvironmentProvider, player.playerEventBusProvider));
      }

      /**
       * Returns the cached emitter, creating it, its store and state on the first call.
       */
      @Override
      public com.bitmovin.player.controller.EventEmitter getEventEmitter() {
         return this.playlistEventEmitterProvider.get();
      }

      /**
       * The first call constructs the whole DefaultPlaylistController graph of this playlist,
       * pulling in player-level objects as needed. Later calls return the same controller.
       */
      @Override
      public PlaylistController getPlaylistController() {
         return this.playlistControllerProvider.get();
      }

      /**
       * Returns a new builder on each call, bound to this playlist and its player. Each build on
       * it creates a separate source scope.
       */
      @Override
      public SourceComponent.Builder sourceBuilder() {
         return new DaggerPlayerComponent.SourceComponentBuilder(this.playerComponent, this.playlistComponent);
      }
   }

   /**
    * Source-scope graph, created once per SourceComponentBuilder.build call. It reads both the
    * playlist's and the player's provider fields directly. Two sources of one playlist therefore
    * get distinct source stores, event buses and loaders, but share the playlist's dispatcher and
    * caches and the player's engine and bus.
    */
   private static final class SourceComponentImpl implements SourceComponent {
      /**
       * Wraps the source id string given to build. Many source-scope factories take it, so they
       * all see the same id.
       */
      private Provider<String> sourceIdProvider;
      private Provider<com.bitmovin.player.store.SourceState> sourceStateProvider;
      private Provider<com.bitmovin.player.store.SourceStore> sourceStoreProvider;
      private Provider<com.bitmovin.player.event.SourceEventSink> sourceEventSinkProvider;
      private Provider<com.bitmovin.player.event.SourceEventBus> sourceEventBusProvider;
      private Provider<com.bitmovin.player.timing.SourceTimingHandler> sourceTimingHandlerProvider;
      private Provider<com.bitmovin.player.controller.SourceEventDispatcher> sourceEventDispatcherProvider;
      private Provider<com.bitmovin.player.mediasource.MediaSourceDataProvider> mediaSourceDataProviderProvider;
      private Provider<com.bitmovin.player.network.SourceNetworkClient> sourceNetworkClientProvider;
      private Provider<com.bitmovin.player.adaptive.AdaptiveSourceLoader> adaptiveSourceLoaderProvider;
      private Provider<com.bitmovin.player.mediasource.MediaSourceConfig> mediaSourceConfigProvider;
      private Provider<com.bitmovin.player.progressive.ProgressiveSourceLoader> progressiveSourceLoaderProvider;
      private Provider<com.bitmovin.player.manifest.ManifestLoader> manifestLoaderProvider;
      private Provider<com.bitmovin.player.segment.SegmentParserConfig> segmentParserConfigProvider;
      private Provider<com.bitmovin.player.segment.SegmentSourceLoader> segmentSourceLoaderProvider;
      private Provider<com.bitmovin.player.mediasource.MediaSourceBuilder> mediaSourceBuilderProvider;
      private Provider<com.bitmovin.player.sourceloading.SourceLoadConfig> sourceLoadConfigProvider;
      private Provider<com.bitmovin.player.media.SourceMediaLoader> sourceMediaLoaderProvider;
      private Provider<com.bitmovin.player.media.SourceMediaHandler> sourceMediaHandlerProvider;
      private Provider<com.bitmovin.player.mediasource.MediaSourceTransformer> mediaSourceTransformerProvider;
      private Provider<com.bitmovin.player.sourceloading.SourceLoader> sourceLoaderProvider;
      private Provider<com.bitmovin.player.assets.AssetDecoder> assetDecoderProvider;
      private Provider<com.bitmovin.player.assets.AssetReader> assetReaderProvider;
      private Provider<WebvttDecoder> webvttDecoderProvider;
      private Provider<com.bitmovin.player.thumbnails.ThumbnailParser> thumbnailParserProvider;
      private Provider<com.bitmovin.player.thumbnails.ThumbnailLoader> thumbnailLoaderProvider;
      private Provider<com.bitmovin.player.metadata.MetadataLoader> metadataLoaderProvider;
      private Provider<BaseUrlExclusionList> baseUrlExclusionListProvider;
      private Provider<com.bitmovin.player.baseurl.BaseUrlSelector> baseUrlSelectorProvider;
      private Provider<com.bitmovin.player.assets.AssetLoader> assetLoaderProvider;
      private Provider<com.bitmovin.player.util.SingleTrackProvider<com.bitmovin.player.tracks.Track>> audioTrackProvider;
      private Provider<com.bitmovin.player.util.SingleTrackProvider<com.bitmovin.player.tracks.Track>> subtitleTrackProvider;
      private Provider<com.bitmovin.player.util.SingleTrackProvider<com.bitmovin.player.tracks.Track>> videoTrackProvider;
      private Provider<com.bitmovin.player.util.TrackProvider<com.bitmovin.player.tracks.Track>> trackProvider;
      private Provider<com.bitmovin.player.loading.RendererSelector> rendererSelectorProvider;
      private Provider<com.bitmovin.player.loading.DataSourceSelector> dataSourceSelectorProvider;
      private Provider<com.bitmovin.player.loading.LoadErrorPolicy> loadErrorPolicyProvider;
      private Provider<com.bitmovin.player.mediasource.SourceMediaSourceObserver> sourceMediaSourceObserverProvider;
      private Provider<com.bitmovin.player.loading.SourcePipeline> sourcePipelineProvider;
      private Provider<com.bitmovin.player.adaptive.AdaptiveLoadObserver> adaptiveLoadObserverProvider;
      private Provider<com.bitmovin.player.tracks.VideoTrackController> videoTrackControllerProvider;
      private Provider<com.bitmovin.player.tracks.AudioTrackController> audioTrackControllerProvider;
      private Provider<com.bitmovin.player.subtitles.SubtitleParser> subtitleParserProvider;
      private Provider<com.bitmovin.player.subtitles.SubtitleFormatRegistry> subtitleFormatRegistryProvider;
      private Provider<com.bitmovin.player.subtitles.SubtitleDecoderSelector> subtitleDecoderSelectorProvider;
      private Provider<com.bitmovin.player.subtitles.SubtitleTrackController> subtitleTrackControllerProvider;
      private Provider<com.bitmovin.player.timing.SourceTimeTracker> sourceTimeTrackerProvider;
      private Provider<com.bitmovin.player.resources.SourceResourceLoader> sourceResourceLoaderProvider;
      private Provider<com.bitmovin.player.sourceloading.SourceReloader> sourceReloaderProvider;
      private Provider<SourceMediaState> sourceMediaStateProvider;
      private Provider<com.bitmovin.player.media.SourceMediaController> sourceMediaControllerProvider;
      private Provider<com.bitmovin.player.mediasource.MediaSourceEventRelay> mediaSourceEventRelayProvider;
      private Provider<com.bitmovin.player.mediasource.MediaSourceErrorHandler> mediaSourceErrorHandlerProvider;
      private Provider<com.bitmovin.player.adaptive.AdaptiveErrorHandler> adaptiveErrorHandlerProvider;
      private Provider<com.bitmovin.player.progressive.ProgressiveLoadObserver> progressiveLoadObserverProvider;
      private Provider<com.bitmovin.player.progressive.ProgressiveErrorHandler> progressiveErrorHandlerProvider;
      private Provider<com.bitmovin.player.progressive.ProgressiveTimeline> progressiveTimelineProvider;
      private Provider<com.bitmovin.player.segment.SegmentLoadObserver> segmentLoadObserverProvider;
      private Provider<com.bitmovin.player.segment.SegmentTimeline> segmentTimelineProvider;
      private Provider<com.bitmovin.player.segment.SegmentErrorHandler> segmentErrorHandlerProvider;
      private Provider<com.bitmovin.player.manifest.ManifestObserver> manifestObserverProvider;
      private Provider<com.bitmovin.player.controller.SourceController> sourceControllerProvider;
      private final SourceComponentImpl sourceComponent = this;
      private final PlayerComponentImpl playerComponent;
      private final PlaylistComponentImpl playlistComponent;

      /**
       * Wires the source scope. The constructor sets both parent fields first, because the aliases
       * below read them. As in the other scopes, every provider must be assigned before it is
       * passed to a later create call.
       */
      private void initialize(String sourceId, com.bitmovin.player.event.SourceEventSink sourceEventSink) {
         PlayerComponentImpl player = this.playerComponent;
         PlaylistComponentImpl playlist = this.playlistComponent;
         this.sourceIdProvider = InstanceFactory.create(sourceId);
         this.sourceStateProvider = DoubleCheck.provider(com.bitmovin.player.store.SourceStateFactory.create(this.sourceIdProvider));
         // Each source gets its own store built from the playlist's store. Example: two sources
         // built from one playlist hold distinct SourceStore objects that share one PlaylistStore.
         this.sourceStoreProvider = DoubleCheck.provider(com.bitmovin.player.store.SourceStoreFactory.create(playlist.playlistStoreProvider, this.sourceStateProvider));
         this.sourceEventSinkProvider = InstanceFactory.create(sourceEventSink);
         // The source event bus combines the caller's SourceEventSink with the player's shared
         // bus.
         this.sourceEventBusProvider = DoubleCheck.provider(ProvideSourceEventBusFactory.create(this.sourceEventSinkProvider, player.playerEventBusProvider));
         this.sourceTimingHandlerProvider = DoubleCheck.provider(com.bitmovin.player.timing.SourceTimingHandlerFactory.create(player.scopeProviderProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider));
         // The source dispatcher forwards into the playlist's single dispatcher, so events from
         // every source of a playlist pass through the same playlist dispatcher.
         this.sourceEventDispatcherProvider = DoubleCheck.provider(com.bitmovin.player.controller.SourceEventDispatcherFactory.create(this.sourceIdProvider, this.sourceEventBusProvider, (Provider) this.sourceStoreProvider, playlist.playlistEventDispatcherProvider));
         this.mediaSourceDataProviderProvider = DoubleCheck.provider(com.bitmovin.player.mediasource.MediaSourceDataProviderFactory.create(player.playerEnvironmentProvider));
         // One network client per source, reporting through this source's event bus. The loaders,
         // thumbnails, metadata, subtitles, error policy and source controller all receive it.
         this.sourceNetworkClientProvider = DoubleCheck.provider(com.bitmovin.player.network.SourceNetworkClientFactory.create(player.contextProvider, this.sourceEventBusProvider));
         this.adaptiveSourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.adaptive.AdaptiveSourceLoaderFactory.create(this.sourceIdProvider, playlist.playlistEventDispatcherProvider, (Provider) this.mediaSourceDataProviderProvider, (Provider) this.sourceNetworkClientProvider));
         this.mediaSourceConfigProvider = DoubleCheck.provider(com.bitmovin.player.mediasource.MediaSourceConfigFactory.create());
         this.progressiveSourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.progressive.ProgressiveSourceLoaderFactory.create(player.playerConfigProvider, this.sourceIdProvider, playlist.playlistEventDispatcherProvider, (Provider) this.mediaSourceConfigProvider));
         this.manifestLoaderProvider = DoubleCheck.provider(com.bitmovin.player.manifest.ManifestLoaderFactory.create(this.sourceIdProvider, playlist.playlistEventDispatcherProvider, (Provider) this.mediaSourceDataProviderProvider, (Provider) this.sourceNetworkClientProvider));
         this.segmentParserConfigProvider = DoubleCheck.provider(com.bitmovin.player.segment.SegmentParserConfigFactory.create());
         this.segmentSourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.segment.SegmentSourceLoaderFactory.create(this.sourceIdProvider, playlist.playlistEventDispatcherProvider, (Provider) this.manifestLoaderProvider, (Provider) this.sourceNetworkClientProvider, (Provider) this.segmentParserConfigProvider));
         // The media source builder receives the adaptive, progressive and segment loaders
         // together with the player's load control and engine. The error handler further down
         // receives this same builder.
         this.mediaSourceBuilderProvider = DoubleCheck.provider(com.bitmovin.player.mediasource.MediaSourceBuilderFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, (Provider) this.adaptiveSourceLoaderProvider, (Provider) this.progressiveSourceLoaderProvider, (Provider) this.segmentSourceLoaderProvider,
               player.loadControlSupplierProvider, player.playbackEngineProvider));
         this.sourceLoadConfigProvider = DoubleCheck.provider(com.bitmovin.player.sourceloading.SourceLoadConfigFactory.create(player.playerEnvironmentProvider));
         this.sourceMediaLoaderProvider = DoubleCheck.provider(com.bitmovin.player.media.SourceMediaLoaderFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, (Provider) this.sourceLoadConfigProvider));
         // The media handler is given the player's cast context loader and engine alongside this
         // source's store and media loader.
         this.sourceMediaHandlerProvider = DoubleCheck.provider(com.bitmovin.player.media.SourceMediaHandlerFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, player.scopeProviderProvider, (Provider) this.sourceMediaLoaderProvider, player.playbackEngineProvider, this.sourceEventBusProvider,
               player.castContextLoaderProvider));
         this.mediaSourceTransformerProvider = DoubleCheck.provider(com.bitmovin.player.mediasource.MediaSourceTransformerFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, (Provider) this.segmentParserConfigProvider));
         // The source loader depends on the media source builder, the media handler and the
         // transformer, so all three must be assigned above it.
         this.sourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.sourceloading.SourceLoaderFactory.create(this.sourceIdProvider, player.scopeProviderProvider, (Provider) this.sourceStoreProvider, player.playbackEngineProvider, (Provider) this.sourceEventDispatcherProvider,
               (Provider) this.mediaSourceBuilderProvider, (Provider) this.sourceMediaHandlerProvider, (Provider) this.mediaSourceTransformerProvider));
         this.assetDecoderProvider = DoubleCheck.provider(com.bitmovin.player.assets.AssetDecoderFactory.create());
         this.assetReaderProvider = DoubleCheck.provider(com.bitmovin.player.assets.AssetReaderFactory.create(player.assetManagerProvider, player.scopeProviderProvider));
         // The WebvttDecoder is provided once per source and used to build the thumbnail parser.
         this.webvttDecoderProvider = DoubleCheck.provider(ProvideWebvttDecoderFactory.create());
         this.thumbnailParserProvider = DoubleCheck.provider(com.bitmovin.player.thumbnails.ThumbnailParserFactory.create(this.webvttDecoderProvider));
         this.thumbnailLoaderProvider = DoubleCheck.provider(com.bitmovin.player.thumbnails.ThumbnailLoaderFactory.create((Provider) this.assetReaderProvider, (Provider) this.thumbnailParserProvider, (Provider) this.sourceNetworkClientProvider));
         this.metadataLoaderProvider = DoubleCheck.provider(com.bitmovin.player.metadata.MetadataLoaderFactory.create(player.scopeProviderProvider, (Provider) this.assetReaderProvider, (Provider) this.sourceNetworkClientProvider, playlist.documentParserProvider));
         // One exclusion list per source. The base URL selector and the DataSourceSelector take
         // the same provider, so both work on the same cached list.
         this.baseUrlExclusionListProvider = DoubleCheck.provider(ProvideBaseUrlExclusionListFactory.create());
         this.baseUrlSelectorProvider = DoubleCheck.provider(com.bitmovin.player.baseurl.BaseUrlSelectorFactory.create(this.baseUrlExclusionListProvider));
         // The asset loader collects this source's network, decoder, thumbnail and metadata
         // loaders, the playlist's preload cache and document parser, and the base URL selector.
         // It is given the player's config, engine and context resources as well.
         this.assetLoaderProvider = DoubleCheck.provider(com.bitmovin.player.factory.AssetLoaderFactory.create(this.sourceIdProvider, player.scopeProviderProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider, playlist.playlistEventDispatcherProvider, player.playerConfigProvider,
               player.playbackEngineProvider, player.contextResourcesProvider, (Provider) this.sourceNetworkClientProvider, (Provider) this.assetDecoderProvider, this.thumbnailLoaderProvider, this.metadataLoaderProvider, playlist.preloadCacheProvider, playlist.documentParserProvider,
               (Provider) this.baseUrlSelectorProvider));
         // Each of the three single-track providers is cached per source. The combined
         // trackProvider below and the matching track controller receive the same instance; for
         // example, the audio controller and trackProvider share one audio provider.
         this.audioTrackProvider = DoubleCheck.provider(com.bitmovin.player.modules.ProvideAudioTrackProviderFactory.create());
         this.subtitleTrackProvider = DoubleCheck.provider(com.bitmovin.player.modules.ProvideSubtitleTrackProviderFactory.create());
         this.videoTrackProvider = DoubleCheck.provider(com.bitmovin.player.modules.ProvideVideoTrackProviderFactory.create());
         this.trackProvider = DoubleCheck.provider(com.bitmovin.player.modules.ProvideTrackProviderFactory.create(this.audioTrackProvider, this.subtitleTrackProvider, (Provider) this.videoTrackProvider));
         // The renderer selector takes the player's codec selector, so every source of the player
         // shares one CodecSelector instance.
         this.rendererSelectorProvider = DoubleCheck.provider(com.bitmovin.player.loading.RendererSelectorFactory.create(player.contextProvider, player.playerEnvironmentProvider, player.codecSelectorProvider));
         // The data source selector combines the player's device base-URL policy with this
         // source's load config, exclusion list and event bus.
         this.dataSourceSelectorProvider = DoubleCheck.provider(com.bitmovin.player.loading.DataSourceSelectorFactory.create(player.playerEnvironmentProvider, player.deviceBaseUrlPolicyProvider, this.sourceLoadConfigProvider, this.baseUrlExclusionListProvider, this.sourceEventBusProvider));
         this.loadErrorPolicyProvider = DoubleCheck.provider(com.bitmovin.player.loading.LoadErrorPolicyFactory.create((Provider) this.sourceNetworkClientProvider, player.playbackEngineProvider));
         this.sourceMediaSourceObserverProvider = DoubleCheck.provider(com.bitmovin.player.mediasource.SourceMediaSourceObserverFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider));
         // The pipeline takes the player's handler and the playlist's dispatcher together with
         // this source's loader, renderer and data-source selectors, error policy and media-source
         // observer.
         this.sourcePipelineProvider = DoubleCheck.provider(com.bitmovin.player.loading.SourcePipelineFactory.create(this.sourceIdProvider, player.playerConfigProvider, player.handlerProvider, playlist.playlistEventDispatcherProvider, (Provider) this.sourceLoaderProvider, (Provider) this.rendererSelectorProvider,
               (Provider) this.dataSourceSelectorProvider, (Provider) this.loadErrorPolicyProvider, this.sourceMediaSourceObserverProvider));
         this.adaptiveLoadObserverProvider = DoubleCheck.provider(com.bitmovin.player.adaptive.AdaptiveLoadObserverFactory.create(player.scopeProviderProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider));
         this.videoTrackControllerProvider = DoubleCheck.provider(com.bitmovin.player.tracks.VideoTrackControllerFactory.create(player.scopeProviderProvider, this.sourceIdProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider, player.playbackEngineProvider, this.videoTrackProvider));
         this.audioTrackControllerProvider = DoubleCheck.provider(com.bitmovin.player.tracks.AudioTrackControllerFactory.create(this.sourceIdProvider, player.scopeProviderProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider, player.playbackEngineProvider, this.audioTrackProvider));
         this.subtitleParserProvider = DoubleCheck.provider(com.bitmovin.player.subtitles.SubtitleParserFactory.create(playlist.documentParserProvider));
         this.subtitleFormatRegistryProvider = DoubleCheck.provider(com.bitmovin.player.subtitles.SubtitleFormatRegistryFactory.create());
         this.subtitleDecoderSelectorProvider = DoubleCheck.provider(com.bitmovin.player.subtitles.SubtitleDecoderSelectorFactory.create((Provider) this.subtitleParserProvider, (Provider) this.subtitleFormatRegistryProvider));
         // The subtitle controller receives the decoder selector, which depends on the parser
         // (built from the playlist's document parser) and the format registry.
         this.subtitleTrackControllerProvider = DoubleCheck.provider(com.bitmovin.player.subtitles.SubtitleTrackControllerFactory.create(this.sourceIdProvider, player.scopeProviderProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider, player.playbackEngineProvider, this.subtitleTrackProvider,
               (Provider) this.subtitleDecoderSelectorProvider, (Provider) this.sourceNetworkClientProvider));
         this.sourceTimeTrackerProvider = DoubleCheck.provider(com.bitmovin.player.timing.SourceTimeTrackerFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, player.playbackEngineProvider));
         this.sourceResourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.resources.SourceResourceLoaderFactory.create(this.sourceIdProvider, player.scopeProviderProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider, player.playbackEngineProvider));
         // The reloader works at playlist level: it takes the playlist's store, dispatcher and
         // resource loader along with this source's id and event bus.
         this.sourceReloaderProvider = DoubleCheck.provider(com.bitmovin.player.sourceloading.SourceReloaderFactory.create(this.sourceIdProvider, player.playerConfigProvider, playlist.playlistStoreProvider, playlist.playlistEventDispatcherProvider, playlist.playlistResourceLoaderProvider, this.sourceEventBusProvider));
         // The source media state reads the player's engine config. The media controller on the
         // next line is built on this instance.
         this.sourceMediaStateProvider = DoubleCheck.provider(com.bitmovin.player.media.SourceMediaStateFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, player.engineConfigProvider));
         this.sourceMediaControllerProvider = DoubleCheck.provider(com.bitmovin.player.media.SourceMediaControllerFactory.create((Provider) this.sourceStoreProvider, (Provider) this.sourceMediaStateProvider));
         this.mediaSourceEventRelayProvider = DoubleCheck.provider(com.bitmovin.player.mediasource.MediaSourceEventRelayFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider));
         // The media source error handler is given the same MediaSourceBuilder instance the source
         // loader uses.
         this.mediaSourceErrorHandlerProvider = DoubleCheck.provider(com.bitmovin.player.mediasource.MediaSourceErrorHandlerFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, (Provider) this.mediaSourceBuilderProvider, player.playbackEngineProvider));
         this.adaptiveErrorHandlerProvider = DoubleCheck.provider(com.bitmovin.player.adaptive.AdaptiveErrorHandlerFactory.create((Provider) this.sourceStoreProvider, this.sourceEventBusProvider, player.loadControlSupplierProvider, player.scopeProviderProvider));
         this.progressiveLoadObserverProvider = DoubleCheck.provider(com.bitmovin.player.progressive.ProgressiveLoadObserverFactory.create(player.scopeProviderProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider));
         this.progressiveErrorHandlerProvider = DoubleCheck.provider(com.bitmovin.player.progressive.ProgressiveErrorHandlerFactory.create((Provider) this.sourceStoreProvider, this.sourceEventBusProvider, player.loadControlSupplierProvider, player.scopeProviderProvider));
         this.progressiveTimelineProvider = DoubleCheck.provider(com.bitmovin.player.progressive.ProgressiveTimelineFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, player.scopeProviderProvider));
         this.segmentLoadObserverProvider = DoubleCheck.provider(com.bitmovin.player.segment.SegmentLoadObserverFactory.create(player.scopeProviderProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider));
         this.segmentTimelineProvider = DoubleCheck.provider(com.bitmovin.player.segment.SegmentTimelineFactory.create(player.scopeProviderProvider, (Provider) this.sourceStoreProvider, this.sourceEventBusProvider));
         this.segmentErrorHandlerProvider = DoubleCheck.provider(com.bitmovin.player.segment.SegmentErrorHandlerFactory.create((Provider) this.sourceStoreProvider, player.loadControlSupplierProvider, player.scopeProviderProvider));
         this.manifestObserverProvider = DoubleCheck.provider(com.bitmovin.player.manifest.ManifestObserverFactory.create(this.sourceIdProvider, (Provider) this.sourceStoreProvider, player.scopeProviderProvider));
         // Root of the source scope, assigned last because it takes nearly every provider above.
         // It also receives the playlist's cast track mapper, so source controllers of one
         // playlist share that mapper.
         this.sourceControllerProvider = DoubleCheck.provider(com.bitmovin.player.controller.SourceControllerFactory.create(player.playbackEngineProvider, (Provider) this.sourceStoreProvider, playlist.castTrackMapperProvider, this.sourceTimingHandlerProvider, (Provider) this.sourceLoaderProvider,
               (Provider) this.assetLoaderProvider, this.trackProvider, (Provider) this.sourcePipelineProvider, this.adaptiveLoadObserverProvider, this.videoTrackControllerProvider, (Provider) this.audioTrackControllerProvider, (Provider) this.subtitleTrackControllerProvider,
               this.sourceTimeTrackerProvider, (Provider) this.sourceResourceLoaderProvider, (Provider) this.sourceReloaderProvider, this.sourceLoadConfigProvider, (Provider) this.sourceMediaControllerProvider, this.sourceMediaSourceObserverProvider, (Provider) this.mediaSourceEventRelayProvider,
               this.mediaSourceErrorHandlerProvider, this.adaptiveErrorHandlerProvider, this.progressiveLoadObserverProvider, this.progressiveErrorHandlerProvider, this.progressiveTimelineProvider, (Provider) this.segmentParserConfigProvider, this.segmentLoadObserverProvider,
               this.segmentTimelineProvider, this.segmentErrorHandlerProvider, this.manifestObserverProvider, (Provider) this.sourceNetworkClientProvider));
      }

      /**
       * Stores both parents before initialize, which reads them through local aliases. Arguments
       * arrive already null-checked by SourceComponentBuilder.build.
       */
      private SourceComponentImpl(PlayerComponentImpl playerComponent, PlaylistComponentImpl playlistComponent, String sourceId, com.bitmovin.player.event.SourceEventSink sourceEventSink) {
         this.playerComponent = playerComponent;
         this.playlistComponent = playlistComponent;
         this.initialize(sourceId, sourceEventSink);
      }

      /**
       * The first call builds this source's controller and its dependencies. Later calls return
       * the same instance.
       */
      @Override
      public com.bitmovin.player.controller.SourceController getSourceController() {
         return this.sourceControllerProvider.get();
      }
   }

   /**
    * Builder tied to one playlist scope and its player. It keeps only these two references, so it
    * can be used for several builds, each creating an independent source scope.
    */
   private static final class SourceComponentBuilder implements SourceComponent.Builder {
      private final PlayerComponentImpl playerComponent;
      private final PlaylistComponentImpl playlistComponent;

      /**
       * Preconditions.checkNotNull throws NullPointerException before any wiring. Example: a null
       * sourceEventSink fails here and no SourceComponentImpl is created.
       */
      @Override
      public SourceComponent build(String sourceId, com.bitmovin.player.event.SourceEventSink sourceEventSink) {
         Preconditions.checkNotNull(sourceId);
         Preconditions.checkNotNull(sourceEventSink);
         return new DaggerPlayerComponent.SourceComponentImpl(this.playerComponent, this.playlistComponent, sourceId, sourceEventSink);
      }

      /**
       * Private; only PlaylistComponentImpl.sourceBuilder creates it, passing its player and
       * itself.
       */
      private SourceComponentBuilder(PlayerComponentImpl playerComponent, PlaylistComponentImpl playlistComponent) {
         this.playerComponent = playerComponent;
         this.playlistComponent = playlistComponent;
      }
   }

   /**
    * Builder tied to one player scope. Each build creates a new playlist scope under that player.
    */
   private static final class PlaylistComponentBuilder implements PlaylistComponentApi.Builder {
      private final PlayerComponentImpl playerComponent;

      /**
       * Rejects a null config with NullPointerException, then creates a fresh PlaylistModule for
       * each playlist. Module-provided options are therefore per playlist and not shared across
       * playlists.
       */
      @Override
      public PlaylistComponentApi build(PlaylistConfig config) {
         Preconditions.checkNotNull(config);
         return new DaggerPlayerComponent.PlaylistComponentImpl(this.playerComponent, new com.bitmovin.player.modules.PlaylistModule(), config);
      }

      /**
       * Private; only PlayerComponentImpl.playlistBuilder creates it, passing the player's self
       * reference.
       */
      private PlaylistComponentBuilder(PlayerComponentImpl playerComponent) {
         this.playerComponent = playerComponent;
      }
   }

   /**
    * Stateless builder for the root scope. Each build constructs a new, independent player graph.
    */
   private static final class PlayerComponentBuilder implements PlayerComponent.Builder {
      /**
       * Checks all three arguments for null in order before constructing anything. A null context
       * throws NullPointerException at the first check. On success, it creates one new
       * PlayerModule and one new PlayerOptionsModule for this player.
       */
      @Override
      public PlayerComponent build(Context context, PlayerConfig config, PlayerDependencies playerDependencies) {
         Preconditions.checkNotNull(context);
         Preconditions.checkNotNull(config);
         Preconditions.checkNotNull(playerDependencies);
         return new DaggerPlayerComponent.PlayerComponentImpl(new com.bitmovin.player.modules.PlayerModule(), new com.bitmovin.player.modules.PlayerOptionsModule(), context, config, playerDependencies);
      }
   }
}
