package com.vallenex.itvfusion.tv.yourtv;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.BrowseFrameLayout;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.MSCSPlayerCommunicator;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.recommendation.RecommendationService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DeviceSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;
import java.util.concurrent.TimeUnit;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener, SessionExpireListener, PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener, OnResyncCommandReceivedListener, SearchFragment.Callbacks, GridView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    private ManagerHolder managers;
    private ItvSession session;
    private PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();
    private AnalyticsEventListener analyticsListener;
    private PlayerAnalyticsView analyticsView;
    private ViewAnimator viewSwitcher;
    private Handler handler = new Handler();
    private String asnonymousToken;
    private int bgOpaque;
    private int bgSidebar;
    private int bgTranslucent;
    private int bgTranslucentSidebar;
    private long dataCleanupInactivityIntervalMillis;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private boolean isLoginWithMacForOtt;
    private boolean mIsPresentingFragment;
    private KeypadChannelSwitchView mKeypadChannelSwitchView;
    private boolean mManagedDevices;
    private int mRememberedChild;
    private ViewGroup mainContainer;
    private FullscreenOverlayInfoView overlayInfoView;
    private BroadcastReceiver parentalChangeReceiver;
    private ViewGroup playbackContainer;
    private PlaybackFragment playbackFragment;
    private MSCSPlayerCommunicator playerCommunicator;
    private boolean saveEachPassword;
    private ViewGroup secondaryContainer;
    private StreamSaverActivityHelper streamSaverActivityHelper;
    private boolean isKeyCodeCommingFromOutsideApp = false;
    private boolean wasStopped = true;
    private boolean skipAnonymousLogin = false;
    private boolean tryShowAccountsListOnTop = false;
    private boolean enableAssistedLogin = false;
    private boolean mNeedRestart = false;
    private Runnable mRestartAutoplayRunnable = this::restartAutoplay;
    private EasController mEASController;
    private Promise.Holder hopes = null;
    private InappPipHelper inappPipHelper;
    private View mVideoParent;
    private PlayerAnalyticsSettingsStore.Callbacks playerAnalyticsStoreCallbacks = new PlayerAnalyticsSettingsStore.Callbacks() {
        @Override
        public void onSettingsChanged() {
            updatePlayerAnalyticsViewVisibility();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ItvLog.d("SingleActivity", "onCreate");

        logIntent(getIntent());

        super.onCreate(savedInstanceState);

        preventEarlyLaunch(getIntent());

        Intent intent = getIntent();
        // A restored activity still holds the launching intent, so its details extra and data are
        // dropped first. Otherwise recreation would open the same details again. Only the playback
        // state is restored from the bundle.
        if (savedInstanceState != null && intent != null) {
            intent.removeExtra("movie_details");
            intent.setData(null);
            setPlayback(intent, savedInstanceState);
        } else if (savedInstanceState == null && intent != null) {
            // Autoplay is set up only on a fresh start, never when the activity is recreated from
            // saved state.
            setAutoplay(intent, true);
        }

        // Promises subscribed through this holder are tied to the activity's lifetime.
        hopes = new Promise.Holder(Promise.Fragile.from(this));

        session = ItvSession.getInstance();
        mManagedDevices = session.isMangedDevice();

        analyticsListener = new ATVAnalyticsEventListenerImpl(session.getAnalytics());

        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), true, getCurrentScreenDevice().getType());

        initSavedUsers();

        setContentView(R.layout.activity_main);

        viewSwitcher = (ViewAnimator) findViewById(R.id.view_switcher);

        mVideoParent = findViewById(R.id.video_parent);
        inappPipHelper = new InappPipHelper(this, mVideoParent, inappPipCallbacks);

        BrowseFrameLayout browseFrameLayout = (BrowseFrameLayout) findViewById(R.id.activity_main_view);
        FrameLayout topFragmentContainer = (FrameLayout) findViewById(R.id.top_fragment_container);
        setupRootContainerFocusHandler(browseFrameLayout, topFragmentContainer);

        initializeOverlayInfoView();
        topFragmentContainer.addView(overlayInfoView);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (!mIsPresentingFragment) {
                    if (isSecondaryViewToFront()) {
                        showNavigation();
                        if (getSupportFragmentManager().findFragmentById(R.id.secondary) == null) {
                            logScreenName();
                        }
                    }
                }
            }
        });

        saveEachPassword = getResources().getBoolean(R.bool.save_each_password);
        enableAssistedLogin = getResources().getBoolean(R.bool.enable_assisted_login);

        session.setCredentialsProvider(this);

        // Missing extras fall back to 0 and false, meaning no error message and anonymous login
        // allowed.
        final int errorMsg = getIntent().getIntExtra("args.error", 0);
        skipAnonymousLogin = getIntent().getBooleanExtra("skip_anonimous", false);
        asnonymousToken = session.getAnonymousToken();

        // These one-shot extras are removed once read. A later pass over the same intent must not
        // show the error again or skip anonymous login again.
        getIntent().removeExtra("args.error");
        getIntent().removeExtra("skip_anonimous");

        if (session.isLoadMacPromiseCalled()) {
            ItvLog.d("SingleActivity", "isLoadMacPromiseCalled(), call selectLoginFragment()");
            selectLoginFragment(errorMsg, null);
        } else {
            // Login selection waits for the vendor MAC promise. Success and failure both continue
            // the same way, so a failed MAC load never blocks the login screen.
            session.finishLoadVendorMacPromise().subscribe(new Promise.UICallback<Void>(SingleActivity.this) {

                private void processOnReady() {
                    // This flag is read only after the promise settles, because before that it may
                    // not reflect the loaded MAC.
                    isLoginWithMacForOtt = session.isTryLoginWithMacForOtt();
                    ItvLog.d("SingleActivity", "finishLoadVendorMacPromise processOnReady, isLoginWithMacForOtt=" + isLoginWithMacForOtt);

                    selectLoginFragment(errorMsg, null);
                }

                @Override
                protected void onArrival(Void promise) {
                    processOnReady();
                }

                @Override
                protected void onError(Exception error) {
                    processOnReady();
                }
            });
        }

        bgOpaque = ResourcesCompat.getColor(getResources(), R.color.common_background, null);
        bgTranslucent = ResourcesCompat.getColor(getResources(), R.color.common_background_translucent_playback, null);
        bgSidebar = ResourcesCompat.getColor(getResources(), R.color.fastlane_background, null);
        bgTranslucentSidebar = ResourcesCompat.getColor(getResources(), R.color.fastlane_background_translucent, null);

        FragmentManager fm = getSupportFragmentManager();
        playbackFragment = (PlaybackFragment) fm.findFragmentById(R.id.playback_controls_fragment);
        // The delegate is set before any other wiring, so later calls from the playback fragment
        // reach this activity. The layout must contain this fragment, since there is no null
        // check.
        playbackFragment.setPlaybackDelegate(this);
        fullScreenInfoFragment = new FullScreenPlaybackInfo();
        // commit() runs asynchronously, so the fragment is not attached yet when its listener is
        // set on the next line.
        fm.beginTransaction()
                .add(R.id.playback_below_container, fullScreenInfoFragment, "FullScreenPlaybackInfo")
                .commit();
        fullScreenInfoFragment.setPlayableListener(playbackFragment);

        playbackContainer = (ViewGroup) findViewById(R.id.activity_playback_container);
        mainContainer = (ViewGroup) findViewById(R.id.main);
        secondaryContainer = (ViewGroup) findViewById(R.id.secondary);
        playbackFragment.onRootViewCreated();

        ViewGroup vgKeypad = (ViewGroup) findViewById(R.id.keypad_container);
        // The keypad view is inflated without attaching, then added by hand. It starts hidden
        // until a channel digit is entered.
        mKeypadChannelSwitchView = (KeypadChannelSwitchView) getLayoutInflater().inflate(R.layout.keypad_channel_switch, vgKeypad, false);
        mKeypadChannelSwitchView.setCallbacks(this);
        vgKeypad.addView(mKeypadChannelSwitchView);
        mKeypadChannelSwitchView.setVisibility(View.GONE);

        analyticsView = (PlayerAnalyticsView) findViewById(R.id.player_analytics_view);
        // The current visibility is applied before registering for changes. Later setting changes
        // then update the view through the callback, which onDestroy removes.
        updatePlayerAnalyticsViewVisibility();
        playerAnalyticsSettings.addCallbacks(playerAnalyticsStoreCallbacks);

        AnalyticsEventListenerImpl.applicationStarted(session);

        PpvUiMgr.getInstance().setContext(this);


        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    // A missing extra counts as locked. The toast and the EPG and home refresh
                    // happen only when the lock was applied automatically.
                    boolean locked = intent.getBooleanExtra("PARENTAL_LOCKED", true);
                    if (locked) {
                        ParentalControlManager parentalControlManager = ItvSession.getInstance().getParental();
                        if (parentalControlManager != null && parentalControlManager.isLockedAutomatically()) {
                            Toast.makeText(SingleActivity.this, R.string.parental_auto_locked_message, Toast.LENGTH_LONG).show();
                            refreshEpgFragment();
                            refreshHome();
                        }
                    }

                    // The lineup and recommendations are refreshed on every parental change,
                    // locked or not.
                    refreshLineupOnParental();
                    RecommendationService.scheduleSyncingRecommendations(context);
                }
            }

        };

        streamSaverActivityHelper = new StreamSaverActivityHelper(this);
        streamSaverActivityHelper.onCreate();
        // Creation always ends with no pending restart.
        mNeedRestart = false;

        // The resource is in minutes. For example, 30 becomes 1,800,000 ms.
        dataCleanupInactivityIntervalMillis = TimeUnit.MINUTES.toMillis(getResources().getInteger(R.integer.data_cleanup_inactive_app_interval_minutes));
    }

    @Override
    protected void onDestroy() {
        // This cancels a queued autoplay restart so it cannot run against a destroyed activity.
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        streamSaverActivityHelper.onDestroy();
        playerAnalyticsSettings.removeCallbacks(playerAnalyticsStoreCallbacks);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ItvLog.d("SingleActivity", "onResume");

        session.getAnalytics().resume();

        ensureStbManager();
        setResyncCommandReceivedListener();
        ensureTrackingDataManager();

        // This registration is paired with the unregister in onPause. Each resume must register
        // exactly once, or unregistering would throw.
        registerReceiver(parentalChangeReceiver, new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"));

        if (inappPipHelper != null) {
            inappPipHelper.onResume();
        }

        // The block runs only after a stop. wasStopped starts true, so the first resume always
        // runs it, and it is cleared at the end.
        if (wasStopped) {
            if (null != getHomeFragment()) {
                viewSwitcher.requestFocus(View.FOCUS_FORWARD);
            }
            autoHideTrickplayBar();
            AccountListFragment accountsList = findAccountsListFragment();
            boolean accountListWithForceCustomFlag = accountsList != null && accountsList.isWithInitialLoggedUser();

            // Home is awaited only for a logged-in user, unless an account list forced for an
            // initially logged user is on screen.
            if (LoginUtils.getLoggedIn(getLoginPreferences()) && !accountListWithForceCustomFlag) {
                waitHome();
            }

            showPushNotificationIfNeeded();

            // The account chooser is offered on resume only for a non-anonymous session that was
            // not launched fullscreen, and only when the timer has run out.
            if (isLoggedIn(this) && session.getSessionData() != null && isShowSwitchUsersScreenOnResumeEnabled()
                    && isShowUserTimerOver() && !session.getSessionData().isAnonymousLogin()
                    && !session.getSessionData().hasLaunchFullscreen()) {

                // The chooser is shown on a posted task, guarded by this flag. onPause clears the
                // flag, so a post that has not yet run does nothing if the activity pauses first.
                tryShowAccountsListOnTop = true;
                handler.post(() -> {
                    if (tryShowAccountsListOnTop) {
                        tryShowAccountsListOnTop = false;
                        showAccountChooserOnTop("");
                    }
                });
            }
        }

        wasStopped = false;

        // After running visible behind, the remembered screen is restored on a later frame. 0 is
        // navigation, 1 is the secondary view and 2 is playback. Any other value leaves the layout
        // as it is.
        if (playbackFragment.isVisibleBehind()) {
            viewSwitcher.post(() -> {
                requestVisibleBehind(false);
                switch (mRememberedChild) {
                    case 0:
                        showNavigation();
                        break;
                    case 1:
                        showSecondaryView();
                        break;
                    case 2:
                        bringPlaybackToFront();
                        break;
                }
            });
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).setCallbacks(this);
        }
        else if (fragment instanceof DeviceSettingsFragment) {
            ((DeviceSettingsFragment) fragment).setCallbacks(deviceSettingsFragmentCallback);
        }
        else if (fragment instanceof ProfileSettingsFragment) {
            ((ProfileSettingsFragment) fragment).setCallbacks(() -> refreshHome());
        }
    }

    /**
     * While the top container shows any visible child, focus is pulled into it, so overlays keep
     * focus over the screens below.
     */
    private void setupRootContainerFocusHandler(BrowseFrameLayout browseFrameLayout, FrameLayout topFragmentContainer) {
        // Keeps focus inside the top fragment container while it shows any visible child
        browseFrameLayout.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                int childCount = getVisibleChildCount(topFragmentContainer);
                // With no visible child this returns false, and the normal descendant focus search
                // runs.
                return childCount > 0 && topFragmentContainer.requestFocus(direction, previouslyFocusedRect);
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {
                // Focus already inside the top container is left alone. This avoids re-requesting
                // focus on every move within it.
                if (child == topFragmentContainer)
                    return;

                if (getVisibleChildCount(topFragmentContainer) > 0) {
                    // The request is posted so it runs after the current focus change has
                    // finished.
                    topFragmentContainer.post(topFragmentContainer::requestFocus);
                }
            }

            private int getVisibleChildCount(ViewGroup parent) {
                if (parent == null) {
                    return 0;
                }

                int visibleCount = 0;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if (parent.getChildAt(i).getVisibility() == View.VISIBLE) {
                        visibleCount++;
                    }
                }
                return visibleCount;
            }
        });
    }

    /**
     * This does nothing until managers are set. The communicator is created once and reused on
     * later resumes.
     */
    protected void ensureStbManager() {
        if (this.managers != null) {
            ensureStbManager(this, managers.sessionData, managers.edge);

            if (playerCommunicator == null) {
                playerCommunicator = new MSCSPlayerCommunicator(this, managers, getCurrentScreenDevice());
            }
            try {
                StbManager.getInstance().setPlayerCommunicator(playerCommunicator);
            } catch (InstantiationException e) {
            }
        }
    }

    /**
     * StbManager is instantiated at most once per process, and only when the session data has MSCS
     * and the edge manager already holds a session result.
     */
    public static void ensureStbManager(Context context, SessionDataManager sdManager, ItvEdgeManager iemManager) {
        ItvLog.d("SingleActivity", "ensureStbManager()");
        if (sdManager != null && iemManager != null && iemManager.getSessionResult() != null) {
            if (sdManager.hasMSCS() && !StbManager.isInstantiated()) {
                try {
                    StbManager.instantiate(sdManager, iemManager);
                    StbManager.getInstance().start(context, R.raw.edgekeystore);
                } catch (InstantiationException e) {
                    ItvLog.d("SingleActivity", "Unable to instantiate StbManager!", e);
                }
            }
        }
    }

    private void setResyncCommandReceivedListener() {

        // Listeners are attached only when the MSCS path is active. They are removed again in
        // onPause.
        if (this.managers != null && managers.edge.getSessionResult() != null) {
            if (managers.sessionData.hasMSCS()) {
                try {
                    StbManager stbManager = StbManager.getInstance();
                    stbManager.setOnResyncCommandReceivedListener(this);

                    mEASController = managers.easController;
                    mEASController.setEasListener(mEasListener);
                    stbManager.setOnEASCommandReceivedListener(mEASController);
                    stbManager.setOnVoiceCommandReceivedListener(this);
                    stbManager.setRemoteEmulator(this);

                } catch (InstantiationException e) {
                }
            }
        }
    }

    private void removeResyncCommandReceivedListener() {
        if (managers != null && managers.edge.getSessionResult() != null) {
            if (managers.sessionData.hasMSCS()) {
                try {
                    StbManager.getInstance().removeOnResyncCommandReceivedListener();
                    managers.easController.setEasListener(null);
                } catch (InstantiationException e) {
                }
            }
        }
    }

    @Override
    protected void onPause() {
        ItvLog.d("SingleActivity", "onPause");
        // The data update listener is cleared on pause so updates do not reach a paused screen.
        AbsDataManager.setDataUpdateListener(null);
        removeResyncCommandReceivedListener();
        // An open controls entry is popped right away, so the back stack never keeps it across a
        // pause.
        if (getSupportFragmentManager().findFragmentByTag("CONTROLS") != null) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        stopInactiveEventRunnable();

        session.getAnalytics().pause();

        unregisterReceiver(parentalChangeReceiver);

        // This cancels a chooser post queued in onResume that has not run yet.
        tryShowAccountsListOnTop = false;

        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        logIntent(intent);

        // The extra is read before setIntent, which replaces the intent that getIntent returns.
        final CommonInfo video = (CommonInfo) intent.getParcelableExtra("movie_details");
        setIntent(intent);

        // The new intent is stored even when a restart is pending, so the restart can use it.
        if (isRestartingOrWillRestart()) {
            ItvLog.d("SingleActivity", "onNewIntent, isRestartingOrWillRestart return!");
            return;
        }

        // Only the first matching case runs, in this order: details, play, recommendation, search.
        // The work is posted so it runs after the current lifecycle call returns.
        Promise.HANDLER.post(() -> {
            final ItvFusionApp itvFusion = ItvFusionApp.getInstance();
            itvFusion.getSelectedMovie();
            if (video != null) {
                presentDetails(this, video, intent.getIntExtra("NotificationId", -1), intent.getStringExtra("SingleActivity.details_type"));
            }
            else if (intent.hasExtra("movie_play")) {
                // A play extra that is present but null is ignored.
                if (intent.getParcelableExtra("movie_play") != null) {
                    startPlayback(true, intent.getBooleanExtra("SingleActivity.auto_play", false));
                }
            }
            else if ("launcher_recommendation".equals(intent.getAction()) && intent.hasExtra("launcher_recommendation_movie_uri")) {
                tryCloseAccountsListOnTop();
                showDetailsFromRecommendation(intent);
            }
            else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                ItvObjectType type = ItvObjectType.valueOfOpt(intent.getStringExtra("query_type"));
                presentSearch(intent.getStringExtra(SearchManager.QUERY), type, null);
            }
        });
    }

    public boolean handleIntentWithKeyCode(Intent intent) {
        KeyEvent keyEvent = IntentWithKeyCodeHelper.getKeyEventFromIntent(intent, 0);
        boolean handled = false;

        ItvLog.d("SingleActivity", "handleIntentWithKeyCode() (data: %s) (keyEvent: %s)", intent, keyEvent);

        if (keyEvent != null) {
            handled = emulateKey(keyEvent.getKeyCode());
        }

        // The flag is reset whether or not the key was handled.
        isKeyCodeCommingFromOutsideApp = false;

        // Replacing the intent stops the same key from being emulated again when the intent is
        // handled a second time.
        if (handled) {
            // drop the handled key event from the current intent
            setIntent(new Intent());
        }

        return handled;
    }

}
