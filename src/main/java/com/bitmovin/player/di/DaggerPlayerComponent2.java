/*
 * Builds a three-level object graph of javax.inject Providers: a player component, playlist
 * components made from it, and source components made from a playlist component. A caller starts
 * at factory() and passes a context, a player config and session parameters. The resulting player
 * component's getPlayer() yields the root player object, and its a() opens a playlist builder. A
 * playlist component's a() opens a source builder that takes a URL and a dispatcher binder. Each
 * lower level reads the higher level's provider fields directly, so objects memoized at the player
 * level are shared by every playlist and source beneath it, while each playlist or source
 * component memoizes its own set. DoubleCheck-wrapped objects are created on the first get() of
 * their provider, not during wiring.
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
import com.bitmovin.player.ads.d0;
import com.bitmovin.player.base.internal.util.ScopeProvider;
import com.bitmovin.player.injection.s;
import com.bitmovin.player.injection.t;
import com.bitmovin.player.cast.a1;
import com.bitmovin.player.cast.h0;
import com.bitmovin.player.cast.r0;
import com.bitmovin.player.cast.w0;
import com.bitmovin.player.e.a0;
import com.bitmovin.player.e.b0;
import com.bitmovin.player.e.c1;
import com.bitmovin.player.e.e0;
import com.bitmovin.player.e.j0;
import com.bitmovin.player.e.k0;
import com.bitmovin.player.e.l0;
import com.bitmovin.player.e.m0;
import com.bitmovin.player.e.n0;
import com.bitmovin.player.e.p0;
import com.bitmovin.player.e.q0;
import com.bitmovin.player.e.s0;
import com.bitmovin.player.e.v0;
import com.bitmovin.player.e.y;
import com.bitmovin.player.e.z;
import com.bitmovin.player.e.z0;
import com.bitmovin.player.m.g0;
import com.bitmovin.player.m.i0;
import com.bitmovin.player.m.u;
import com.bitmovin.player.r.c0;
import com.bitmovin.player.r.e1;
import com.bitmovin.player.r.f0;
import com.bitmovin.player.r.f1;
import com.bitmovin.player.r.j1;
import com.bitmovin.player.r.l1;
import com.bitmovin.player.r.v;
import com.bitmovin.player.r.w;
import com.bitmovin.player.r.x;
import com.bitmovin.player.r.y0;
import com.google.android.exoplayer2.source.dash.BaseUrlExclusionList;
import com.google.android.exoplayer2.text.webvtt.WebvttDecoder;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger-generated wiring of the player, playlist and source components.
 */
public final class DaggerPlayerComponent2 {

    /**
     * Each call returns a new builder. The builder has no fields, so one builder can create any
     * number of independent player components, and no state carries over between them.
     */
    public static q.a_2 factory() {
        return new PlayerComponentBuilder();
    }

    private static final class PlayerComponentBuilder implements q.a_2 {
        /**
         * Preconditions.checkNotNull throws on a null context, config or session parameter before
         * any wiring starts, so the failure shows up at this call rather than later, when a
         * provider is first read. Each call makes three fresh module objects and a new player
         * component, so two calls never share player-level instances.
         */
        @Override
        public q a(Context context, PlayerConfig playerConfig, y sessionParams) {
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(playerConfig);
            Preconditions.checkNotNull(sessionParams);
            return new PlayerComponentImpl(
                new com.bitmovin.player.r.d(),
                new com.bitmovin.player.r.a_2(),
                new com.bitmovin.player.r.v(),
                context,
                playerConfig,
                sessionParams
            );
        }
    }

    /**
     * Player-level container. Each field holds a provider, and every provider wrapped by
     * DoubleCheck hands out one instance for the life of this component. The playlist and source
     * components read these fields directly rather than through accessors. The rawtypes
     * suppression covers the raw Provider casts used when handing typed providers to factories
     * whose parameters are declared differently.
     */
    @SuppressWarnings("rawtypes")
    private static final class PlayerComponentImpl implements q {
        private Provider<com.bitmovin.player.s.j> metricsService;
        private Provider<com.bitmovin.player.y1.c> sessionRegistry;
        private Provider<VrRenderer> vrRenderer;
        private Provider<com.bitmovin.player.w1.l> vrManager;
        private Provider<com.bitmovin.player.w1.f> vrContainer;
        private Provider<com.bitmovin.player.r1.e> eventForwarder;
        private Provider<com.bitmovin.player.v0.b_2> errorReporter;
        private Provider<com.bitmovin.player.b.m> adConfig;
        private Provider<a1> castStateProvider;
        private Provider<h0> castController;
        private Provider<r0> castSessionFactory;
        private Provider<com.bitmovin.player.a.b_2> player;
        private Provider<com.bitmovin.player.u1.k> clock;
        private Provider<com.bitmovin.player.u1.e> eventDispatcher;
        private Provider<SharedPreferences> sharedPreferences;
        private Provider<com.bitmovin.player.u1.o> emitterFactory;
        private Provider<AssetManager> assetManager;
        private Provider<com.bitmovin.player.g0.f> trackSelector;
        /**
         * Wraps the caller's config. It is read here and also by the playlist and source
         * components, for example by playlistSource, localSourceLoader and exoPlayerBuilder.
         */
        private Provider<PlayerConfig> playerConfig;
        private Provider<Context> context;
        private Provider<Looper> looper;
        private Provider<Handler> handler;
        /**
         * One of the most shared providers: the player factory, most playlist-level factories and
         * the source-level sourceEventDispatcher all take it, so they all reach the same
         * dispatcher instance.
         */
        private Provider<com.bitmovin.player.t.f> playerEventDispatcher;
        private Provider<com.bitmovin.player.h.i> settings;
        private Provider<com.bitmovin.player.h.r> timeService;
        private Provider<com.bitmovin.player.h.d> connectionManager;
        private Provider<com.bitmovin.player.e.b_2> adaptiveStreamingManager;
        private Provider<com.bitmovin.player.o.a_2> storageProvider;
        private Provider<ScopeProvider> scopeProvider;
        private Provider<y> sessionConfig;
        private Provider<com.bitmovin.player.e.d> playbackScheduler;
        private Provider<com.bitmovin.player.g.a_2> sourceLoader;
        private Provider<s> timeline;
        private Provider<com.bitmovin.player.o0.a_2.b_2> qualityFactory;
        private Provider<com.bitmovin.player.o0.c> qualityManager;
        private Provider<com.bitmovin.player.u.b_2> segmentLoader;
        private Provider<com.bitmovin.player.v.c> adFactory;
        private Provider<com.bitmovin.player.v.a_2> adItemBufferController;
        private Provider<com.bitmovin.player.p0.a_2> subtitleManager;
        /**
         * Memoized once per player component. It is handed to the player factory and to many
         * playlist and source factories, so they all observe one tracker per player.
         */
        private Provider<com.bitmovin.player.u.e> sessionTracker;
        private Provider<com.bitmovin.player.n.e> drmSessionCache;
        private Provider<com.bitmovin.player.n.b_2> drmManager;
        private Provider<m0> playbackService;
        /**
         * Self reference handed to each playlist builder from a(). It always equals this.
         */
        private final PlayerComponentImpl playerComponent;

        private PlayerComponentImpl(
                com.bitmovin.player.r.d playerModule,
                com.bitmovin.player.r.a_2 sessionModule,
                v vrModule,
                Context contextParam,
                PlayerConfig playerConfigParam,
                y iLicenseContextParam) {
            // Assigned before initialize so the reference is in place before any wiring runs.
            this.playerComponent = this;
            // Wiring runs once, inside the constructor. Every provider field is therefore assigned
            // before a() can pass this component to a playlist builder, and the playlist code can
            // read parent fields without null checks.
            initialize(playerModule, sessionModule, vrModule, contextParam, playerConfigParam, iLicenseContextParam);
        }

        /**
         * Assigns the provider fields in dependency order. A factory receives a field's value at
         * the moment of the call, so a field that is still null at that point would be passed on
         * as null. Moving a line above the lines that assign its inputs breaks that rule. The
         * three module objects are consumed here and are not stored in fields.
         */
        private void initialize(
                com.bitmovin.player.r.d playerModule,
                com.bitmovin.player.r.a_2 sessionModule,
                v vrModule,
                Context contextParam,
                PlayerConfig playerConfigParam,
                y iLicenseContextParam) {
            // Wraps the instance so it can be passed wherever a Provider is expected. Every get()
            // returns that same config object. It must come first, because timeService and
            // adaptiveStreamingManager below take it.
            playerConfig = InstanceFactory.create(playerConfigParam);
            // Nested assignments run innermost first. context is stored, then looper is built from
            // playerModule and context, then handler from playerModule and looper, and finally the
            // dispatcher from handler. All four fields are set by the end of this one statement.
            playerEventDispatcher = DoubleCheck.provider(com.bitmovin.player.t.g.a(handler = DoubleCheck.provider(com.bitmovin.player.r.f.a(playerModule,
                    looper = DoubleCheck.provider(com.bitmovin.player.r.g.a(playerModule, context = InstanceFactory.create(contextParam)))))));
            settings = DoubleCheck.provider(com.bitmovin.player.h.k.a());
            // The raw local alias points at the same DoubleCheck provider as the field. It lets
            // that provider be passed to the connection manager factory without a cast.
            Provider timeServiceProvider = timeService = DoubleCheck.provider(y0.a(playerConfig));
            // Depends on settings and timeService, so it must stay after both. The timeline,
            // sessionTracker, playbackService and player take it, and so do the playlist-level
            // playlistStore and playlistCache.
            connectionManager = DoubleCheck.provider(com.bitmovin.player.h.e.a((Provider) settings, timeServiceProvider));
            // Built from context and playerConfig. Many factories at all three levels take this
            // single memoized instance.
            adaptiveStreamingManager = DoubleCheck.provider(com.bitmovin.player.e.c.a(context, playerConfig));
            storageProvider = DoubleCheck.provider(com.bitmovin.player.o.b_2.a(context, (Provider) playerEventDispatcher));
            scopeProvider = DoubleCheck.provider(com.bitmovin.player.r.k.a());
            // Wraps the builder's third argument. It has to be set before sourceLoader below. The
            // playlist-level persistenceManager also reads it.
            sessionConfig = InstanceFactory.create(iLicenseContextParam);
            Provider playbackSchedulerProvider = playbackScheduler = DoubleCheck.provider(com.bitmovin.player.e.f.a(scopeProvider));
            // Every argument was assigned on earlier lines. In the code shown, the player factory
            // is the only consumer of sourceLoader.
            sourceLoader = DoubleCheck.provider(com.bitmovin.player.g.c.a(scopeProvider, (Provider) playerEventDispatcher, sessionConfig,
                    (Provider) adaptiveStreamingManager, (Provider) storageProvider, playbackSchedulerProvider));
            timeline = DoubleCheck.provider(t.a((Provider) connectionManager));
            // qualityFactory is stored by the inner assignment before qualityManager is built from
            // it. The playlist-level mediaSessionController and mediaTimeline read the same field,
            // so they and qualityManager see one factory instance.
            qualityManager = DoubleCheck.provider(com.bitmovin.player.o0.d.a(qualityFactory = DoubleCheck.provider(com.bitmovin.player.o0.b_2.a())));
            segmentLoader = DoubleCheck.provider(com.bitmovin.player.u.c.a());
            // adFactory is stored by the inner assignment, and adItemBufferController is then
            // built from it. That controller feeds sessionTracker on the next lines.
            adItemBufferController = DoubleCheck.provider(com.bitmovin.player.v.b_2.a(adFactory = DoubleCheck.provider(com.bitmovin.player.v.d.a())));
            Provider subtitleManagerProvider = subtitleManager = DoubleCheck.provider(com.bitmovin.player.p0.b_2.a());
            // Gathers eight providers, and every one of them was assigned above: context,
            // connectionManager, scopeProvider, qualityManager, segmentLoader,
            // adItemBufferController, the subtitleManager alias and adaptiveStreamingManager.
            sessionTracker = DoubleCheck.provider(com.bitmovin.player.u.f.a(context, (Provider) connectionManager, scopeProvider, qualityManager,
                    segmentLoader, adItemBufferController, subtitleManagerProvider, (Provider) adaptiveStreamingManager));
            Provider drmSessionCacheProvider = drmSessionCache = DoubleCheck.provider(com.bitmovin.player.n.f.a());
            // Takes the dispatcher, the streaming manager and drmSessionCache. trackSelector at
            // the end of this method depends on drmManager, so it must stay below this line.
            drmManager = DoubleCheck.provider(com.bitmovin.player.n.c.a((Provider) playerEventDispatcher, (Provider) adaptiveStreamingManager,
                    drmSessionCacheProvider));
            // Built from scopeProvider, connectionManager, the dispatcher and sessionTracker. Its
            // only consumer here is the player factory.
            playbackService = DoubleCheck.provider(n0.a(scopeProvider, (Provider) connectionManager, (Provider) playerEventDispatcher,
                    (Provider) sessionTracker));
            metricsService = DoubleCheck.provider(com.bitmovin.player.s.l.a());
            sessionRegistry = DoubleCheck.provider(com.bitmovin.player.y1.d.a(context, (Provider) playerEventDispatcher));
            // vrRenderer is stored by the inner assignment, and vrManager is built from it. The
            // vrManager alias then feeds vrContainer. Both vrManager and vrContainer are read
            // again by the playlist-level vrSession.
            Provider vrManagerProvider = vrManager = DoubleCheck.provider(com.bitmovin.player.w1.m.a(vrRenderer = DoubleCheck.provider(l1.a())));
            vrContainer = DoubleCheck.provider(com.bitmovin.player.w1.g.a((Provider) playerEventDispatcher, (Provider) sessionRegistry,
                    vrManagerProvider));
            eventForwarder = DoubleCheck.provider(com.bitmovin.player.r1.f.a((Provider) playerEventDispatcher));
            errorReporter = DoubleCheck.provider(com.bitmovin.player.v0.c.a((Provider) playerEventDispatcher));
            // adConfig is the only provider taken from sessionModule. The playlist-level
            // adController reads it.
            adConfig = DoubleCheck.provider(com.bitmovin.player.r.b_2.a(sessionModule));
            // The three providers here and on the next lines are the only uses of vrModule in this
            // method.
            castStateProvider = DoubleCheck.provider(com.bitmovin.player.r.y.a(vrModule));
            castController = DoubleCheck.provider(x.a(vrModule));
            Provider castSessionFactoryProvider;
            castSessionFactory = castSessionFactoryProvider = DoubleCheck.provider(w.a(vrModule));
            // Root of the player graph and the value of getPlayer(). It takes nineteen providers,
            // all assigned above, so this statement must stay below every one of them.
            player = DoubleCheck.provider(com.bitmovin.player.a.d.a(playerConfig, handler, (Provider) playerEventDispatcher,
                    (Provider) connectionManager, (Provider) adaptiveStreamingManager, (Provider) storageProvider, (Provider) sourceLoader,
                    (Provider) timeline, (Provider) sessionTracker, (Provider) drmManager, playbackService, metricsService,
                    (Provider) vrContainer, eventForwarder, errorReporter, adConfig, castStateProvider, castController,
                    castSessionFactoryProvider));
            // None of the providers from here to the end of the method is passed to the player
            // factory. Playlist components read clock, eventDispatcher and sharedPreferences, and
            // source components read emitterFactory, assetManager and trackSelector.
            clock = DoubleCheck.provider(com.bitmovin.player.u1.l.a());
            eventDispatcher = DoubleCheck.provider(com.bitmovin.player.u1.g.a(context));
            sharedPreferences = DoubleCheck.provider(com.bitmovin.player.r.h.a(playerModule, context));
            emitterFactory = DoubleCheck.provider(com.bitmovin.player.u1.q.a());
            assetManager = DoubleCheck.provider(com.bitmovin.player.r.e.a(playerModule, context));
            trackSelector = DoubleCheck.provider(com.bitmovin.player.g0.g.a((Provider) drmManager));
        }

        /**
         * The first call creates the player through its factory. DoubleCheck then returns that
         * same object on every later call to this component.
         */
        @Override
        public Player getPlayer() {
            return player.get();
        }

        /**
         * Each call returns a new builder bound to this component, so several playlist components
         * can be built on one player-level graph.
         */
        @Override
        public l.a_2 a() {
            return new PlaylistComponentBuilder(playerComponent);
        }
    }

    /**
     * Holds only the parent. Its a() rejects a null config and builds a fresh playlist component
     * with a new playlist module on every call.
     */
    private static final class PlaylistComponentBuilder implements l.a_2 {
        private final PlayerComponentImpl parent;

        @Override
        public l a(PlaylistConfig config) {
            Preconditions.checkNotNull(config);
            return new PlaylistComponentImpl(parent, new com.bitmovin.player.r.z(), config);
        }

        private PlaylistComponentBuilder(PlayerComponentImpl parent) {
            this.parent = parent;
        }
    }

    /**
     * Playlist-level container. Its providers combine its own config and module with the parent's
     * provider fields, which it reads directly. Parent objects are therefore common to all
     * playlists of one player, while objects memoized here exist once per playlist component.
     */
    @SuppressWarnings("rawtypes")
    private static final class PlaylistComponentImpl implements l {
        private Provider<com.bitmovin.player.v0.d> mediaErrors;
        private Provider<com.bitmovin.player.w1.b_2> vrSession;
        private Provider<b0> trackSource;
        private Provider<com.bitmovin.player.f.a_2> persistenceManager;
        private Provider<com.bitmovin.player.r1.c> playlistEventForwarder;
        private Provider<com.bitmovin.player.e.r> sourceEmitter;
        private Provider<com.bitmovin.player.e.r0> moduleSourceHandler;
        private Provider<u> dataStore;
        private Provider<com.bitmovin.player.m.c> eventCoordinator;
        private Provider<p0> playbackCoordinator;
        private Provider<com.bitmovin.player.m.x> manifestStore;
        private Provider<w0> remoteSourceLoader;
        private Provider<com.bitmovin.player.r1.a_2> playlistEventBridge;
        private Provider<com.bitmovin.player.c.q> playbackSession;
        private Provider<com.bitmovin.player.c.g> sessionStore;
        private Provider<com.bitmovin.player.f1.d> textTrackController;
        private Provider<com.bitmovin.player.e0.a_2> sourceBufferInfoStore;
        private Provider<com.bitmovin.player.w0.w> tracker;
        private Provider<com.bitmovin.player.z0.i> audioConfig;
        private Provider<com.bitmovin.player.e.h0> qualityState;
        private Provider<v0> trackSink;
        private Provider<com.bitmovin.player.d.v> castPlaybackHandler;
        private Provider<com.bitmovin.player.z0.o> audioTrackSelection;
        private Provider<com.bitmovin.player.x0.l> videoTrackSelection;
        private Provider<com.bitmovin.player.e.i> playlistManagerFactory;
        private Provider<com.bitmovin.player.d.t> castSession;
        private Provider<com.bitmovin.player.u1.h> playlistQueue;
        private Provider<com.bitmovin.player.a1.a_2> loaderConfig;
        private Provider<PlaylistConfig> playlistConfig;
        private Provider<com.bitmovin.player.b1.a_2> loaderCache;
        private Provider<com.bitmovin.player.h.o> playlistSource;
        private Provider<com.bitmovin.player.s.f> metricsReporter;
        private Provider<com.bitmovin.player.h.b_2> playlistStore;
        private Provider<com.bitmovin.player.e.o> sourceRegistry;
        private Provider<com.bitmovin.player.e.m> playlistSettings;
        private Provider<com.bitmovin.player.o0.e> playlistCache;
        private Provider<e0> localSourceLoader;
        private Provider<com.bitmovin.player.c.a_2> playbackSessionFactory;
        private Provider<com.bitmovin.player.m.a_2> playbackState;
        private Provider<com.bitmovin.player.m.e> eventHub;
        private Provider<com.bitmovin.player.m.q> eventFilter;
        private Provider<g0> mediaTracker;
        private Provider<k0> playbackTransitionHandler;
        private Provider<com.bitmovin.player.m.s> mediaRecorder;
        private Provider<z> playbackController;
        private Provider<com.bitmovin.player.e.r0> sourceHandler;
        private Provider<com.bitmovin.player.z0.d> audioController;
        private Provider<com.bitmovin.player.e1.c> mediaSessionController;
        private Provider<com.bitmovin.player.y0.f> mediaTimeline;
        private Provider<com.bitmovin.player.b.x> scheduledAdItemManager;
        private Provider<com.bitmovin.player.b.k0> adBreakScheduler;
        private Provider<com.bitmovin.player.b.b0> adController;
        private Provider<com.bitmovin.player.b.t> adEventHandler;
        private Provider<com.bitmovin.player.e1.j> playlistMetrics;
        /**
         * Self reference passed to source builders, so each source component can read this
         * playlist's fields.
         */
        private final PlaylistComponentImpl playlistComponent;
        private final PlayerComponentImpl parent;

        private PlaylistComponentImpl(PlayerComponentImpl parent, com.bitmovin.player.r.z playlistModule, PlaylistConfig playlistConfig) {
            // Assigned before initialize, together with parent, because initialize reads parent's
            // provider fields straight away.
            this.playlistComponent = this;
            this.parent = parent;
            this.initialize(playlistModule, playlistConfig);
        }

        /**
         * Assigns the providers in dependency order, the same as the player-level wiring: each
         * field must be stored before it is passed as an argument. playlistStore and
         * playlistSettings feed most of the later factories and several source-level ones, so they
         * come early.
         */
        private void initialize(com.bitmovin.player.r.z playlistModule, PlaylistConfig playlistConfigInstance) {
            playlistConfig = InstanceFactory.create(playlistConfigInstance);
            // Built from the parent's player config and this playlist's config. It feeds
            // playlistStore on the next line.
            playlistSource = DoubleCheck.provider(com.bitmovin.player.r.w0.a(parent.playerConfig, playlistConfig));
            playlistStore = DoubleCheck.provider(com.bitmovin.player.h.c.a(parent.connectionManager, playlistSource));
            // The alias and the field refer to the same provider. This memoized registry is also
            // the value that b() returns.
            Provider sourceRegistryProvider = sourceRegistry = DoubleCheck.provider(com.bitmovin.player.e.q.a(parent.playerEventDispatcher,
                    (Provider) playlistStore, playlistConfig));
            // Built from both playlistStore and sourceRegistry, so it must follow both. Source
            // components also read this field.
            playlistSettings = DoubleCheck.provider(com.bitmovin.player.e.n.a((Provider) playlistStore, sourceRegistryProvider));
            playlistCache = DoubleCheck.provider(com.bitmovin.player.o0.f.a(parent.connectionManager, (Provider) playlistSettings));
            // Mixes four parent providers with three playlist ones: playlistSettings,
            // playlistCache and sessionTracker among them. Both playlistManagerFactory and
            // playlistEventBridge take the resulting loader.
            localSourceLoader = DoubleCheck.provider(com.bitmovin.player.e.g0.a(parent.playerEventDispatcher, parent.context,
                    parent.playerConfig, (Provider) playlistSettings, parent.qualityManager, (Provider) playlistCache,
                    parent.sessionTracker));
            playbackSessionFactory = DoubleCheck.provider(com.bitmovin.player.c.b_2.a((Provider) playlistSettings));
            // playbackState must come before eventHub, which takes it. It draws on parent clock,
            // scopeProvider, sessionTracker and playerConfig.
            playbackState = DoubleCheck.provider(com.bitmovin.player.m.b_2.a((Provider) playlistStore, parent.sessionTracker, parent.clock,
                    parent.scopeProvider, parent.playerConfig));
            // eventHub must precede playbackTransitionHandler, sourceHandler, adController,
            // trackSource and mediaErrors, because all of them take it as an argument.
            eventHub = DoubleCheck.provider(com.bitmovin.player.m.g.a(parent.scopeProvider, (Provider) playlistStore,
                    parent.playerEventDispatcher, parent.adaptiveStreamingManager, playbackSessionFactory, parent.sessionTracker,
                    parent.clock, (Provider) playbackState));
            eventFilter = DoubleCheck.provider(com.bitmovin.player.m.r.a((Provider) playlistStore, (Provider) playlistSettings,
                    parent.sessionTracker));
            mediaTracker = DoubleCheck.provider(i0.a(parent.scopeProvider, (Provider) playlistStore, parent.playerConfig,
                    parent.playerEventDispatcher));
            playbackTransitionHandler = DoubleCheck.provider(l0.a((Provider) playlistStore, (Provider) playlistSettings, (Provider) eventHub));
            mediaRecorder = DoubleCheck.provider(com.bitmovin.player.m.t.a((Provider) playlistStore));
            // playbackController is stored by the inner assignment, then sourceHandler is built
            // from it and eventHub. playbackController needs playbackTransitionHandler and
            // mediaRecorder, which were set on the two lines above.
            sourceHandler = DoubleCheck.provider(com.bitmovin.player.r.v0.a(playbackController = DoubleCheck.provider(a0.a(parent.scopeProvider,
                    (Provider) playlistStore, parent.playerEventDispatcher, parent.adaptiveStreamingManager, parent.storageProvider,
                    parent.sessionTracker, (Provider) playlistSettings, (Provider) playbackTransitionHandler, (Provider) mediaRecorder)),
                    (Provider) eventHub));
            audioController = DoubleCheck.provider(com.bitmovin.player.z0.f.a((Provider) playlistStore, parent.playerEventDispatcher,
                    parent.sessionTracker));
            mediaSessionController = DoubleCheck.provider(com.bitmovin.player.e1.d.a(parent.playerEventDispatcher, parent.eventDispatcher,
                    (Provider) playlistSettings, parent.adaptiveStreamingManager, parent.sessionTracker, parent.qualityManager,
                    parent.qualityFactory, parent.handler));
            mediaTimeline = DoubleCheck.provider(com.bitmovin.player.y0.g.a(parent.playerEventDispatcher, (Provider) playlistSettings,
                    parent.adaptiveStreamingManager, parent.sessionTracker, parent.qualityManager, parent.qualityFactory, parent.handler));
            // scheduledAdItemManager and adBreakScheduler must exist before adController.
            // adController in turn must exist before adEventHandler.
            scheduledAdItemManager = DoubleCheck.provider(com.bitmovin.player.b.y.a(parent.playerEventDispatcher));
            adBreakScheduler = DoubleCheck.provider(com.bitmovin.player.b.l0.a());
            adController = DoubleCheck.provider(d0.a(parent.scopeProvider, parent.context, (Provider) playlistStore,
                    parent.playerEventDispatcher, parent.adaptiveStreamingManager, (Provider) eventHub, sourceHandler,
                    (Provider) scheduledAdItemManager, parent.adConfig, (Provider) adBreakScheduler));
            adEventHandler = DoubleCheck.provider(com.bitmovin.player.b.u.a(parent.scopeProvider, (Provider) playlistStore,
                    (Provider) adController));
            playlistMetrics = DoubleCheck.provider(com.bitmovin.player.e1.l.a(parent.sessionTracker, parent.clock));
            mediaErrors = DoubleCheck.provider(com.bitmovin.player.v0.e.a((Provider) eventHub));
            vrSession = DoubleCheck.provider(com.bitmovin.player.w1.c.a(parent.playerEventDispatcher, (Provider) playlistSettings,
                    parent.sessionRegistry, parent.vrContainer, parent.vrManager));
            // Takes eighteen providers, mixing playlist-level handlers with parent vrContainer,
            // qualityManager and sessionTracker. Everything it needs was assigned above.
            trackSource = DoubleCheck.provider(com.bitmovin.player.e.d0.a((Provider) playlistStore, parent.playerEventDispatcher,
                    parent.adaptiveStreamingManager, (Provider) eventHub, (Provider) eventFilter, mediaTracker, sourceHandler,
                    (Provider) audioController, (Provider) mediaSessionController, (Provider) mediaTimeline, (Provider) adController,
                    adEventHandler, (Provider) playlistMetrics, (Provider) mediaErrors, (Provider) vrSession, parent.vrContainer,
                    parent.qualityManager, parent.sessionTracker));
            // The only playlist-level reader of the parent's sharedPreferences, sessionConfig and
            // playbackScheduler.
            persistenceManager = DoubleCheck.provider(com.bitmovin.player.f.c.a(parent.scopeProvider, (Provider) playlistStore,
                    parent.playerEventDispatcher, parent.sessionConfig, parent.adaptiveStreamingManager, parent.sharedPreferences,
                    parent.playbackScheduler, parent.clock));
            playlistEventForwarder = DoubleCheck.provider(com.bitmovin.player.r1.d.a((Provider) playlistStore, parent.sessionTracker,
                    parent.playerEventDispatcher, (Provider) playlistSettings));
            sourceEmitter = DoubleCheck.provider(com.bitmovin.player.e.t.a((Provider) playlistStore, parent.playerEventDispatcher,
                    parent.sessionTracker));
            // Unlike most providers here, this one is not wrapped in DoubleCheck and comes
            // straight from the playlist module. Whether repeated get() calls share an object
            // depends on the provider it returns. The same holds for dataStore,
            // remoteSourceLoader, trackSink, castPlaybackHandler, audioTrackSelection,
            // videoTrackSelection and castSession. moduleSourceHandler has the same declared type
            // as sourceHandler but is a separate provider.
            moduleSourceHandler = c0.a(playlistModule);
            dataStore = com.bitmovin.player.r.d0.a(playlistModule);
            // Needs dataStore from the previous line. playbackCoordinator and manifestStore below
            // take eventCoordinator, so the order of these three lines matters.
            eventCoordinator = DoubleCheck.provider(com.bitmovin.player.m.d.a(parent.scopeProvider, (Provider) playlistStore,
                    (Provider) eventFilter, dataStore));
            playbackCoordinator = DoubleCheck.provider(q0.a(parent.scopeProvider, (Provider) playlistStore, parent.playerEventDispatcher,
                    sourceHandler, moduleSourceHandler, (Provider) eventCoordinator));
            manifestStore = DoubleCheck.provider(com.bitmovin.player.m.z.a(parent.scopeProvider, (Provider) playlistStore,
                    parent.playerEventDispatcher, (Provider) playlistSettings, parent.sessionTracker, (Provider) eventCoordinator));
            remoteSourceLoader = com.bitmovin.player.r.h0.a(playlistModule);
            // Receives both source handlers, sourceHandler and moduleSourceHandler, and both
            // loaders, localSourceLoader and remoteSourceLoader.
            playlistEventBridge = DoubleCheck.provider(com.bitmovin.player.r1.b_2.a((Provider) playlistStore, (Provider) sourceRegistry,
                    (Provider) playlistSettings, parent.playerEventDispatcher, localSourceLoader, remoteSourceLoader, sourceHandler,
                    moduleSourceHandler));
            // Built from playlistSettings and the parent's timeline.
            playbackSession = DoubleCheck.provider(com.bitmovin.player.c.r.a((Provider) playlistSettings, parent.timeline));
            sessionStore = DoubleCheck.provider(com.bitmovin.player.c.h.a(parent.scopeProvider, (Provider) playlistStore,
                    parent.segmentLoader));
            textTrackController = DoubleCheck.provider(com.bitmovin.player.f1.e.a(parent.scopeProvider, (Provider) playlistStore,
                    parent.playerEventDispatcher, (Provider) playlistSettings, parent.sessionTracker));
            sourceBufferInfoStore = DoubleCheck.provider(com.bitmovin.player.e0.b_2.a((Provider) playlistStore, (Provider) playlistSettings,
                    parent.sessionTracker));
            tracker = DoubleCheck.provider(com.bitmovin.player.w0.x.a(parent.scopeProvider, (Provider) playlistStore,
                    (Provider) playlistSettings, parent.playerEventDispatcher, parent.sessionTracker));
            audioConfig = DoubleCheck.provider(com.bitmovin.player.z0.j.a((Provider) playlistStore, parent.scopeProvider,
                    (Provider) audioController));
            qualityState = DoubleCheck.provider(j0.a((Provider) playlistStore, (Provider) playlistSettings, parent.scopeProvider,
                    (Provider) playbackTransitionHandler, (Provider) mediaRecorder, (Provider) playbackState));
            trackSink = com.bitmovin.player.r.e0.a(playlistModule);
            castPlaybackHandler = com.bitmovin.player.r.b0.a(playlistModule);
            audioTrackSelection = com.bitmovin.player.r.g0.a(playlistModule);
            videoTrackSelection = f0.a(playlistModule);
            // The largest consumer at this level, taking twenty-seven providers, including the
            // module-provided ones assigned just above, so it must come after all of them. Its
            // memoized instance is the value of c().
            playlistManagerFactory = DoubleCheck.provider(com.bitmovin.player.e.j.a(playlistConfig, (Provider) playlistStore,
                    parent.playerEventDispatcher, (Provider) sourceRegistry, (Provider) playlistSettings, localSourceLoader, trackSource,
                    (Provider) persistenceManager, (Provider) playlistEventForwarder, sourceEmitter, playbackCoordinator, manifestStore,
                    (Provider) playlistEventBridge, (Provider) playbackSession, sessionStore, (Provider) textTrackController,
                    sourceBufferInfoStore, tracker, audioConfig, (Provider) eventCoordinator, qualityState, parent.castController,
                    remoteSourceLoader, trackSink, castPlaybackHandler, audioTrackSelection, videoTrackSelection));
            // castSession, playlistQueue, loaderConfig, loaderCache and metricsReporter are not
            // passed to the playlist manager. Source components read castSession, playlistQueue,
            // loaderCache and metricsReporter.
            castSession = com.bitmovin.player.r.a0.a(playlistModule);
            playlistQueue = DoubleCheck.provider(com.bitmovin.player.u1.j.a());
            // loaderConfig is stored by the inner assignment before loaderCache is built from it.
            loaderCache = DoubleCheck.provider(com.bitmovin.player.b1.d.a(loaderConfig = DoubleCheck.provider(com.bitmovin.player.a1.b_2.a())));
            metricsReporter = DoubleCheck.provider(com.bitmovin.player.s.g.a(parent.metricsService, parent.context,
                    parent.adaptiveStreamingManager, parent.playerEventDispatcher));
        }

        /**
         * Returns the memoized registry, the same instance that playlistSettings,
         * playlistEventBridge and playlistManagerFactory were given.
         */
        @Override
        public c1 b() {
            return sourceRegistry.get();
        }

        /**
         * Returns the playlist manager. The first call builds it together with any dependencies
         * its factory requests.
         */
        @Override
        public s0 c() {
            return playlistManagerFactory.get();
        }

        /**
         * Each call returns a new source builder carrying both this playlist and its parent player
         * component.
         */
        @Override
        public r.a_2 a() {
            return new SourceComponentBuilder(this.parent, this.playlistComponent);
        }
    }

    /**
     * Holds the player and playlist components for the source it will build. Its a() rejects a
     * null URL or binder and builds a new source component on every call.
     */
    @SuppressWarnings("rawtypes")
    private static final class SourceComponentBuilder implements r.a_2 {
        private final PlayerComponentImpl parent;
        private final PlaylistComponentImpl playlistComponent;

        @Override
        public r a(String sourceUrl, com.bitmovin.player.t.a_2 sourceDispatcherBinder) {
            Preconditions.checkNotNull(sourceUrl);
            Preconditions.checkNotNull(sourceDispatcherBinder);
            return new SourceComponentImpl(this.parent, this.playlistComponent, sourceUrl, sourceDispatcherBinder);
        }

        private SourceComponentBuilder(PlayerComponentImpl parent, PlaylistComponentImpl playlistComponent) {
            this.parent = parent;
            this.playlistComponent = playlistComponent;
        }
    }

    /**
     * Source-level container created for one URL and binder. It reads providers from both the
     * player and the playlist component, and both have finished initialize by then, because their
     * constructors run it before a builder can reach them.
     */
    @SuppressWarnings("rawtypes")
    private static final class SourceComponentImpl implements r {
        private Provider<WebvttDecoder> webvttDecoder;
        private Provider<com.bitmovin.player.d1.a_2> exoTextTranscoder;
        private Provider<com.bitmovin.player.d1.e> subtitleParser;
        private Provider<com.bitmovin.player.c1.a_2> subtitleLoader;
        private Provider<BaseUrlExclusionList> baseUrlExclusionList;
        private Provider<com.bitmovin.player.g0.h> trackSelectionHelper;
        private Provider<com.bitmovin.player.a1.e> sourceScopeConfig;
        private Provider<com.bitmovin.player.u1.y<com.bitmovin.player.f1.i>> subtitleCueQueue;
        private Provider<com.bitmovin.player.u1.y<com.bitmovin.player.f1.i>> thumbnailCueQueue;
        private Provider<com.bitmovin.player.u1.y<com.bitmovin.player.f1.i>> captionCueQueue;
        private Provider<com.bitmovin.player.u1.h0<com.bitmovin.player.f1.i>> combinedCueQueue;
        private Provider<com.bitmovin.player.i0.d> renderersFactory;
        private Provider<com.bitmovin.player.i0.g> trackSelectorFactory;
        private Provider<com.bitmovin.player.i0.j> loadControlFactory;
        private Provider<com.bitmovin.player.w0.l> playerListener;
        private Provider<com.bitmovin.player.i0.f> exoPlayerBuilder;
        private Provider<com.bitmovin.player.e1.a_2> mediaSessionListener;
        private Provider<com.bitmovin.player.f1.a_2> captionRenderer;
        private Provider<com.bitmovin.player.f1.f> subtitleRenderer;
        private Provider<com.bitmovin.player.g1.p> thumbnailCache;
        private Provider<com.bitmovin.player.g1.j> thumbnailParser;
        private Provider<com.bitmovin.player.g1.l> thumbnailRepository;
        private Provider<com.bitmovin.player.g1.n> thumbnailRenderer;
        private Provider<com.bitmovin.player.m.d0> eventTranslator;
        private Provider<com.bitmovin.player.s.c> playbackMetrics;
        private Provider<com.bitmovin.player.e0.h> bufferController;
        private Provider<com.bitmovin.player.c.u> metadataCache;
        private Provider<com.bitmovin.player.c.n> bandwidthMeter;
        private Provider<com.bitmovin.player.w0.c> errorTranslator;
        private Provider<String> sourceUrl;
        private Provider<com.bitmovin.player.w0.a0> playbackErrorHandler;
        private Provider<com.bitmovin.player.h.v> sourceSettings;
        private Provider<com.bitmovin.player.e1.m> mediaSessionUpdater;
        private Provider<com.bitmovin.player.h.f> sourceConfig;
        private Provider<com.bitmovin.player.z0.a_2> encryptionStore;
        private Provider<com.bitmovin.player.t.a_2> sourceBinder;
        private Provider<com.bitmovin.player.z0.q> audioQualityTracker;
        private Provider<com.bitmovin.player.t.r> sourceEventDispatcher;
        private Provider<com.bitmovin.player.z0.k> audioTrackTracker;
        private Provider<com.bitmovin.player.m.i> sourceEventHub;
        private Provider<com.bitmovin.player.x0.d> videoQualityTracker;
        private Provider<com.bitmovin.player.e.g> playbackRecorder;
        private Provider<com.bitmovin.player.x0.n> videoTrackStore;
        private Provider<com.bitmovin.player.w0.a_2> errorMapper;
        private Provider<com.bitmovin.player.x0.j> videoTrackTracker;
        private Provider<com.bitmovin.player.o.c> sourceStorage;
        private Provider<com.bitmovin.player.y0.d> timelineTracker;
        private Provider<com.bitmovin.player.e1.e> mediaSessionSource;
        private Provider<z0> exoPlayerController;
        private Provider<com.bitmovin.player.w0.h> preferenceStore;
        private Provider<com.bitmovin.player.z0.g> metadataController;
        private Provider<com.bitmovin.player.y0.h> timelineSource;
        private Provider<com.bitmovin.player.x0.f> playlistSegmentStore;
        private Provider<com.bitmovin.player.x0.h> mediaSourceStore;
        private Provider<com.bitmovin.player.w0.e> playbackStateSource;
        private Provider<com.bitmovin.player.e0.d> sourceBuffer;
        private Provider<com.bitmovin.player.c.j> metadataParser;
        private Provider<com.bitmovin.player.c.l> metadataLoader;
        private Provider<com.bitmovin.player.w0.j> sourceCacheStore;
        private Provider<com.bitmovin.player.e0.v> bufferTracker;
        private Provider<com.bitmovin.player.a1.h> manifestCache;
        private Provider<com.bitmovin.player.a1.c> manifestLoader;
        private final SourceComponentImpl sourceComponent;
        private final PlayerComponentImpl parent;
        private final PlaylistComponentImpl playlistComponent;

        private SourceComponentImpl(PlayerComponentImpl parent, PlaylistComponentImpl playlistComponent, String sourceUrl, com.bitmovin.player.t.a_2 sourceDispatcherBinder) {
            // Self reference, set first, like the other components.
            this.sourceComponent = this;
            this.parent = parent;
            this.playlistComponent = playlistComponent;
            this.initialize(sourceUrl, sourceDispatcherBinder);
        }

        /**
         * Dependency order applies here as well. sourceUrl and sourceConfig are built first
         * because most source-level factories take one or both of them.
         */
        private void initialize(String sourceUrlInstance, com.bitmovin.player.t.a_2 sourceDispatcherBinder) {
            // sourceUrl is stored by the inner assignment before sourceSettings is built from it.
            // Many later factories receive that same field.
            sourceSettings = DoubleCheck.provider(com.bitmovin.player.h.x.a(sourceUrl = InstanceFactory.create(sourceUrlInstance)));
            // Combines the playlist's store with this source's settings. Most factories in this
            // method take it.
            sourceConfig = DoubleCheck.provider(com.bitmovin.player.h.g.a(playlistComponent.playlistStore, sourceSettings));
            // Wraps the caller's binder and pairs it with the player-wide dispatcher. The result
            // is memoized per source component, so each source has its own dispatcher built on the
            // shared player one.
            sourceEventDispatcher = DoubleCheck.provider(f1.a(sourceBinder = InstanceFactory.create(sourceDispatcherBinder),
                    parent.playerEventDispatcher));
            sourceEventHub = DoubleCheck.provider(com.bitmovin.player.m.j.a(parent.scopeProvider, (Provider) sourceConfig,
                    sourceEventDispatcher));
            playbackRecorder = DoubleCheck.provider(com.bitmovin.player.e.h.a(sourceUrl, sourceEventDispatcher, (Provider) sourceConfig,
                    playlistComponent.playlistSettings));
            errorMapper = DoubleCheck.provider(com.bitmovin.player.w0.b_2.a(parent.adaptiveStreamingManager));
            sourceStorage = DoubleCheck.provider(com.bitmovin.player.o.d.a(parent.context, sourceEventDispatcher));
            mediaSessionSource = DoubleCheck.provider(com.bitmovin.player.e1.f.a(sourceUrl, playlistComponent.playlistSettings,
                    (Provider) errorMapper, (Provider) sourceStorage));
            preferenceStore = DoubleCheck.provider(com.bitmovin.player.w0.i.a());
            metadataController = DoubleCheck.provider(com.bitmovin.player.z0.h.a(parent.playerConfig, sourceUrl,
                    playlistComponent.playlistSettings, (Provider) preferenceStore));
            timelineSource = DoubleCheck.provider(com.bitmovin.player.y0.i.a(sourceUrl, playlistComponent.playlistSettings,
                    (Provider) errorMapper, (Provider) sourceStorage));
            playlistSegmentStore = DoubleCheck.provider(com.bitmovin.player.x0.g.a());
            // Needs timelineSource, sourceStorage and playlistSegmentStore, all set above. The
            // alias then feeds playbackStateSource.
            Provider mediaSourceStoreProvider = mediaSourceStore = DoubleCheck.provider(com.bitmovin.player.x0.i.a(sourceUrl,
                    playlistComponent.playlistSettings, (Provider) timelineSource, (Provider) sourceStorage, (Provider) playlistSegmentStore));
            playbackStateSource = DoubleCheck.provider(com.bitmovin.player.w0.f.a(sourceUrl, (Provider) sourceConfig,
                    (Provider) mediaSessionSource, (Provider) metadataController, mediaSourceStoreProvider, parent.qualityManager,
                    parent.sessionTracker));
            // The same memoized buffer reaches metadataParser through the alias, and later also
            // trackSelectorFactory and the controller.
            Provider sourceBufferProvider = sourceBuffer = DoubleCheck.provider(com.bitmovin.player.e0.f.a(parent.adaptiveStreamingManager));
            metadataParser = DoubleCheck.provider(com.bitmovin.player.c.k.a(sourceUrl, (Provider) sourceConfig, sourceBufferProvider));
            metadataLoader = DoubleCheck.provider(com.bitmovin.player.c.m.a(sourceUrl, (Provider) sourceConfig, parent.scopeProvider,
                    (Provider) metadataParser, parent.sessionTracker, sourceEventDispatcher, parent.emitterFactory));
            sourceCacheStore = DoubleCheck.provider(com.bitmovin.player.w0.k.a(sourceUrl, (Provider) sourceConfig,
                    (Provider) playlistSegmentStore));
            // Takes playbackRecorder, playbackStateSource, metadataLoader and sourceCacheStore, so
            // it must come after all four. exoPlayerBuilder and the controller take it in turn.
            bufferTracker = DoubleCheck.provider(com.bitmovin.player.e0.x.a(sourceUrl, parent.scopeProvider, (Provider) sourceConfig,
                    parent.sessionTracker, (Provider) playbackRecorder, (Provider) playbackStateSource, (Provider) metadataLoader,
                    (Provider) sourceCacheStore));
            manifestCache = DoubleCheck.provider(com.bitmovin.player.a1.i.a());
            // Uses the parent's assetManager. subtitleParser and subtitleLoader both take this
            // loader.
            manifestLoader = DoubleCheck.provider(com.bitmovin.player.a1.d.a(parent.assetManager, parent.scopeProvider));
            // webvttDecoder is stored by the inner assignment, and the transcoder is built from
            // it. The alias then goes to subtitleParser.
            Provider exoTextTranscoderProvider = exoTextTranscoder = DoubleCheck.provider(com.bitmovin.player.d1.b_2.a(webvttDecoder = DoubleCheck.provider(j1.a())));
            subtitleParser = DoubleCheck.provider(com.bitmovin.player.d1.g.a((Provider) manifestLoader, exoTextTranscoderProvider,
                    (Provider) sourceStorage));
            subtitleLoader = DoubleCheck.provider(com.bitmovin.player.c1.c.a(parent.scopeProvider, (Provider) manifestLoader,
                    (Provider) sourceStorage, playlistComponent.playlistQueue));
            // baseUrlExclusionList is stored by the inner assignment. The same memoized list later
            // reaches trackSelectorFactory, so the helper and the factory share one list.
            trackSelectionHelper = DoubleCheck.provider(com.bitmovin.player.g0.i.a(baseUrlExclusionList = DoubleCheck.provider(e1.a())));
            // Takes fifteen providers from all three levels, including the playlist's loaderCache
            // and playlistQueue.
            sourceScopeConfig = DoubleCheck.provider(com.bitmovin.player.a1.g.a(sourceUrl, parent.scopeProvider, (Provider) sourceConfig,
                    sourceEventDispatcher, playlistComponent.playlistSettings, parent.playerConfig, parent.sessionTracker,
                    parent.eventDispatcher, (Provider) sourceStorage, (Provider) manifestCache, subtitleParser, subtitleLoader,
                    playlistComponent.loaderCache, playlistComponent.playlistQueue, (Provider) trackSelectionHelper));
            // Each of the three queues is memoized, so a renderer and the combined queue share one
            // object. For example, captionRenderer receives captionCueQueue, and combinedCueQueue
            // received the same provider through the alias.
            subtitleCueQueue = DoubleCheck.provider(com.bitmovin.player.r.r0.a());
            thumbnailCueQueue = DoubleCheck.provider(com.bitmovin.player.r.p0.a());
            Provider captionCueQueueProvider = captionCueQueue = DoubleCheck.provider(com.bitmovin.player.r.q0.a());
            combinedCueQueue = DoubleCheck.provider(com.bitmovin.player.r.s0.a(subtitleCueQueue, thumbnailCueQueue, captionCueQueueProvider));
            renderersFactory = DoubleCheck.provider(com.bitmovin.player.i0.e.a(parent.context, parent.adaptiveStreamingManager,
                    parent.subtitleManager));
            trackSelectorFactory = DoubleCheck.provider(com.bitmovin.player.i0.h.a(parent.adaptiveStreamingManager, parent.trackSelector,
                    sourceBuffer, baseUrlExclusionList, sourceEventDispatcher));
            loadControlFactory = DoubleCheck.provider(com.bitmovin.player.i0.k.a((Provider) sourceStorage, parent.sessionTracker));
            playerListener = DoubleCheck.provider(com.bitmovin.player.w0.n.a(sourceUrl, (Provider) sourceConfig, sourceEventDispatcher));
            // Needs bufferTracker, renderersFactory, trackSelectorFactory, loadControlFactory and
            // playerListener, all set above. playerListener also goes directly to the controller.
            exoPlayerBuilder = DoubleCheck.provider(com.bitmovin.player.i0.i.a(sourceUrl, parent.playerConfig, parent.handler,
                    playlistComponent.playlistSettings, (Provider) bufferTracker, (Provider) renderersFactory,
                    (Provider) trackSelectorFactory, (Provider) loadControlFactory, playerListener));
            mediaSessionListener = DoubleCheck.provider(com.bitmovin.player.e1.b_2.a(parent.scopeProvider, (Provider) sourceConfig,
                    sourceEventDispatcher));
            captionRenderer = DoubleCheck.provider(com.bitmovin.player.f1.c.a(parent.scopeProvider, sourceUrl, (Provider) sourceConfig,
                    sourceEventDispatcher, parent.sessionTracker, captionCueQueue));
            subtitleRenderer = DoubleCheck.provider(com.bitmovin.player.f1.g.a(sourceUrl, parent.scopeProvider, (Provider) sourceConfig,
                    sourceEventDispatcher, parent.sessionTracker, subtitleCueQueue));
            // The cache uses the playlist's playlistQueue. The repository then combines the cache
            // with the parser, and thumbnailRenderer uses the repository.
            thumbnailCache = DoubleCheck.provider(com.bitmovin.player.g1.q.a(playlistComponent.playlistQueue));
            Provider thumbnailParserProvider = thumbnailParser = DoubleCheck.provider(com.bitmovin.player.g1.k.a());
            thumbnailRepository = DoubleCheck.provider(com.bitmovin.player.g1.m.a((Provider) thumbnailCache, thumbnailParserProvider));
            thumbnailRenderer = DoubleCheck.provider(com.bitmovin.player.g1.o.a(sourceUrl, parent.scopeProvider, (Provider) sourceConfig,
                    sourceEventDispatcher, parent.sessionTracker, thumbnailCueQueue, (Provider) thumbnailRepository,
                    (Provider) sourceStorage));
            eventTranslator = DoubleCheck.provider(com.bitmovin.player.m.f0.a(sourceUrl, (Provider) sourceConfig, parent.sessionTracker));
            playbackMetrics = DoubleCheck.provider(com.bitmovin.player.s.e.a(sourceUrl, parent.scopeProvider, (Provider) sourceConfig,
                    sourceEventDispatcher, parent.sessionTracker));
            // Draws on the playlist-level playlistStore, playlistSettings and metricsReporter, as
            // well as on the parent's player config.
            bufferController = DoubleCheck.provider(com.bitmovin.player.e0.i.a(sourceUrl, parent.playerConfig,
                    playlistComponent.playlistStore, playlistComponent.playlistSettings, playlistComponent.metricsReporter,
                    sourceEventDispatcher));
            // The alias lets the same metadata cache feed bandwidthMeter on the next line.
            Provider metadataCacheProvider = metadataCache = DoubleCheck.provider(com.bitmovin.player.c.v.a(sourceUrl, (Provider) sourceConfig,
                    parent.segmentLoader));
            bandwidthMeter = DoubleCheck.provider(com.bitmovin.player.c.o.a((Provider) sourceConfig, metadataCacheProvider));
            errorTranslator = DoubleCheck.provider(com.bitmovin.player.w0.d.a(sourceUrl, (Provider) sourceConfig));
            playbackErrorHandler = DoubleCheck.provider(com.bitmovin.player.w0.c0.a(sourceUrl, (Provider) sourceConfig,
                    (Provider) playbackStateSource, parent.sessionTracker));
            mediaSessionUpdater = DoubleCheck.provider(com.bitmovin.player.e1.o.a((Provider) sourceConfig, sourceEventDispatcher,
                    parent.qualityManager, parent.scopeProvider));
            encryptionStore = DoubleCheck.provider(com.bitmovin.player.z0.b_2.a(parent.scopeProvider, (Provider) sourceConfig,
                    sourceEventDispatcher));
            audioQualityTracker = DoubleCheck.provider(com.bitmovin.player.z0.r.a((Provider) sourceConfig, sourceEventDispatcher,
                    parent.qualityManager, parent.scopeProvider));
            audioTrackTracker = DoubleCheck.provider(com.bitmovin.player.z0.m.a(sourceUrl, (Provider) sourceConfig, parent.scopeProvider));
            videoQualityTracker = DoubleCheck.provider(com.bitmovin.player.x0.e.a(parent.scopeProvider, (Provider) sourceConfig,
                    sourceEventDispatcher));
            videoTrackStore = DoubleCheck.provider(com.bitmovin.player.x0.o.a(parent.scopeProvider, (Provider) sourceConfig,
                    sourceEventDispatcher));
            videoTrackTracker = DoubleCheck.provider(com.bitmovin.player.x0.k.a((Provider) sourceConfig, parent.qualityManager,
                    parent.scopeProvider));
            timelineTracker = DoubleCheck.provider(com.bitmovin.player.y0.e.a(sourceUrl, (Provider) sourceConfig, parent.scopeProvider));
            // The root of this graph and the last statement, so all thirty inputs are set by the
            // time it runs. castSession comes from the playlist module.
            exoPlayerController = DoubleCheck.provider(com.bitmovin.player.e.a1.a(parent.sessionTracker, (Provider) sourceConfig,
                    playlistComponent.castSession, sourceEventHub, (Provider) bufferTracker, (Provider) sourceScopeConfig,
                    combinedCueQueue, (Provider) exoPlayerBuilder, mediaSessionListener, captionRenderer, (Provider) subtitleRenderer,
                    (Provider) thumbnailRenderer, eventTranslator, (Provider) playbackMetrics, (Provider) bufferController, sourceBuffer,
                    (Provider) bandwidthMeter, playerListener, (Provider) errorTranslator, playbackErrorHandler, mediaSessionUpdater,
                    encryptionStore, audioQualityTracker, audioTrackTracker, (Provider) playlistSegmentStore, videoQualityTracker,
                    videoTrackStore, videoTrackTracker, timelineTracker, (Provider) sourceStorage));
        }

        /**
         * The first call creates the controller. DoubleCheck then returns that same controller on
         * later calls to this source component.
         */
        @Override
        public z0 a() {
            return exoPlayerController.get();
        }
    }
}
