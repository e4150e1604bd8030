package com.vallenex.itvfusion.tv.yourtv;
import android.content.BroadcastReceiver;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewAnimator;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.UIState;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.Throttler;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.MSCSPlayerCommunicator;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.SmallNotificationView;
import com.vallenex.itvfusion.tv.yourtv.recommendation.RecommendationService;
import com.vallenex.itvfusion.tv.yourtv.recommendation.UpdateWatchNextService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.DeviceSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.settings.about.AboutPageFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightsEndUserOptPrompt;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;
import com.vallenex.itvfusion.tv.yourtv.widget.UserHintPopupWindow;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful,
        ActionListener, SessionExpireListener,
        PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener, ConnectionListener, OnResyncCommandReceivedListener,
        SearchFragment.Callbacks, GridView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator,
        UxByService.ResyncContext {
    private static final String TAG = "SingleActivity";

    public static final String EXTRA_START_PLAYBACK_PARAMS = "extra_start_playback_params";
    private static final String EXTRA_DETAILS_TYPE = "SingleActivity.details_type";
    private static final String EXTRA_AUTO_PLAY = "SingleActivity.auto_play";

    public static final String SKIP_ANONIMOUS = "skip_anonimous";

    public static final String SMART_HIGHLIGHT_END_USER_PROMPT_SHOWN = "pref_smart_highlight_prompt_showed";
    public static final String PREF_DO_NOT_SHOW_SWITCH_USER_SCREEN_ON_RESUME = "notShowSwitchUserScreenOnResume";

    //region Fields
    private boolean mIsPresentingFragment;

    /**
     * Static promises outlive any single activity instance. A recreated activity sees whatever
     * login or account selection is still pending.
     */
    private static Promise<ItvSession.LoginData> mLoginPromise;
    private static Promise<UserAccountObject> mSelectAccountPromise;
    private List<UserAccountObject> users = null;
    private int mRememberedChild;
    private boolean mManagedDevices;
    /**
     * The on threshold is higher than the off threshold. A trigger value between 0.45 and 0.5
     * keeps its current pressed state, so small jitter around one value does not toggle it.
     */
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;
    private boolean gamepadTriggerPressed = false;

    private String asnonymousToken;

    private boolean isKeyCodeCommingFromOutsideApp = false;

    private long longPressConsumedDownTime;

    private static final long MIN_KEY_REPEAT_INTERVAL_MILLIS = 1000;

    /**
     * Read once from application resources when the class loads. A resource change at runtime,
     * such as a configuration change, does not update it.
     */
    private static final long CONST_EXECUTE_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.auto_hide_controls_ms);

    /**
     * Static, so the last-key record survives activity recreation and is shared by every instance
     * of this activity.
     */
    private static final KeyEventLog LAST_KEY = new KeyEventLog();

    private static boolean earlyLaunchOnBootDetected = false;

    /**
     * Read once at class load, like CONST_EXECUTE_AFTER.
     */
    private static final boolean APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.applications_stripe_show_all_opens_device_apps);

    private boolean oneTimePlaybackOnBackground = false;

    private int fullscreenBackStackEntryCount = 0;
    /**
     * Collapses bursts of watch-next updates into at most one scheduling call per 10 seconds.
     */
    private Throttler mUpdateWatchNext = new Throttler("Update Watch Next", () -> UpdateWatchNextService.scheduleSyncingWatchNext(SingleActivity.this), 10, TimeUnit.SECONDS);

    private PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();
    private boolean skipNavigateHomeKeyWhenAppWasInBackground = false;
    //endregion

    private Handler handler = new Handler();
    private boolean wasStopped = true;
    private boolean isRestarting = false;
    private boolean isAnonymousLogin = false;
    private boolean skipAnonymousLogin = false;
    private boolean tryShowAccountsListOnTop = false;
    private boolean enableAssistedLogin = false;
    /**
     * Records the last key event accepted by setIfNew so the same key arriving from a second input
     * source shortly after can be told apart from a real new press.
     */
    private static class KeyEventLog {
        long timeOccurred;
        int keyCode;
        int keyEventSource;

        boolean setIfNew(KeyEvent event) {
            // A repeat is taken when the key code differs, at least MIN_KEY_REPEAT_INTERVAL_MILLIS
            // (1000 ms) have passed, or the source matches the last one. Only the same key from a
            // different source within one second is dropped. For example, a remote press at 0 ms
            // followed by the same key from another source at 400 ms is rejected, but that second
            // press is accepted at 1000 ms.
            if (event.getKeyCode() != keyCode || System.currentTimeMillis() - timeOccurred >= MIN_KEY_REPEAT_INTERVAL_MILLIS || keyEventSource == event.getSource()) {
                set(event);
                return true;
            }
            return false;
        }

        /**
         * Uses wall-clock time, so a change to the system clock can shorten or lengthen the
         * one-second window.
         */
        void set(KeyEvent event) {
            timeOccurred = System.currentTimeMillis();
            keyCode = event.getKeyCode();
            keyEventSource = event.getSource();
        }
    }

    private final int RESTART_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.restart_after);
    private ViewGroup playbackContainer;
    private ViewGroup mainContainer;
    private ViewGroup secondaryContainer;
    private ViewAnimator viewSwitcher;
    public static final int INDEX_MAIN_VIEW = 0;
    public static final int INDEX_SECONDARY_VIEW = 1;
    public static final int INDEX_PLAYBACK_VIEW = 2;
    private boolean mNeedRestart = false;
    private boolean mResetPlaybackOnActivityRecreate = false;
    private Runnable mRestartAutoplayRunnable = this::restartAutoplay;
    private Runnable mCleanupDataRunnable = () -> cleanupData();
    private long dataCleanupInactivityIntervalMillis;
    public static final String currentTime = "appCurrentTotalTime";

    private View mVideoParent;

    private boolean saveEachPassword;

    private int bgTranslucent;
    private int bgOpaque;
    private int bgTranslucentSidebar;
    private int bgSidebar;

    private ManagerHolder managers;
    private ItvSession session;
    private boolean goBackToFullscreen;

    private int consecutiveContentCount;

    private CommonInfo focusedAsset;

    private InappPipHelper inappPipHelper;

    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;

    private AnalyticsEventListener analyticsListener;
    private PlayerAnalyticsView analyticsView;

    private boolean isLoginWithMacForOtt = false;
    private String bingeMovieUri;

    private Promise<TvChannel[]> channelLineupPromise;
    private TvChannel[] channelLineup;
    private KeypadChannelSwitchView mKeypadChannelSwitchView;

    private long lastUserActivityTime;

    //region Push notifications
    private Promise<PushNotificationPayload> mLatestNotificationPromise;
    private SmallNotificationView smallNotificationView;
    //endregion

    //region EAS
    private EasController mEASController;
    private EASFragment mEASFragment;
    private MediaPlayer mEasSoundPlayer;
    private Stripe mChannelListStripe;
    private ChannelListObject mChannelListObject;
    private UIState mPreEasState;
    //endregion

    private PlaybackFragment playbackFragment;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private FullscreenOverlayInfoView overlayInfoView;
    private BroadcastReceiver parentalChangeReceiver;
    private Promise<ThinkStuffSettings> thinkStuffConfigurationPromise;
    private boolean mAccountSelected;
    private AboutPageFragment aboutPageFragment;
    private MSCSPlayerCommunicator playerCommunicator;
    private ItvScreenDevice screenDevice;

    private String loginRestrictedUpdateUrl;

    private StreamSaverActivityHelper streamSaverActivityHelper;

    public UserHintPopupWindow popupWindowBackToNow;

    private UserHintPopupWindow popupWindowBackToEas;

    private Promise.Callback<ManagerHolder> loginCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder managers) {
            ItvLog.d(TAG, "loginCallback.onArrival");

            // Checked before any manager is stored. Without a connection the session result is
            // dropped, playback is stopped and the no-internet screen replaces everything, so none
            // of the setup below runs.
            if (!SharedUtils.isConnectedOrConnectingToInternet(SingleActivity.this)) {
                stopPlayback();
                closeSecondaryViewsAndShowMain();
                showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.AUTOLOGIN);
                return;
            }

            SingleActivity.this.managers = managers;
            // Once a real session has arrived, later flows must not fall back to anonymous login.
            skipAnonymousLogin = true;
            ensureTrackingDataManager();
            ensureStbManager();
            setResyncCommandReceivedListener();
            UserAccountObject loggedAcc = SingleActivity.this.session.getUsers().getCurrentAccount(managers.sessionData.getAccountId());
            saveLogin(loggedAcc, managers.loginData);
            LoginUtils.updateLoginPreferences(getLoginPreferences(), managers.loginData, managers.sessionData.getDeviceId());
            // The account id is stored only when the session launches fullscreen. Otherwise null
            // is stored, which clears any earlier value.
            LoginUtils.setLastLoggedAccountId(getLoginPreferences(),
                    session.getSessionData().hasLaunchFullscreen() ?
                            loggedAcc.getAccountId() : null);

            final boolean isEnabledSmartHighlightsFeature = getResources().getBoolean(R.bool.enable_smart_highlights_feature);

            // A session with services but no features is reported through onError as a 404,
            // reusing its message and preference handling. A session with neither ends the app
            // with an error and shuts the session down.
            if(!SingleActivity.this.managers.sessionData.hasAnyFeature()) {
                if (SingleActivity.this.managers.sessionData.hasAnyService()) {
                    onError(new EdgeCommException(404));
                } else {
                    ErrorActivity.finishWithError(SingleActivity.this, R.string.generic_msg_nt_no_features_enabled);
                    LoginUtils.setLoggedIn(getLoginPreferences(), false);
                    ItvSession.getInstance().shutdown();
                }
                return;
            } else if(isEnabledSmartHighlightsFeature
                    && loggedAcc.isPrimaryAcc()
                    && SingleActivity.this.managers.sessionData.hasSmartHighlights()
                    && !isSmartHighlightEndUserPromptShown()) {

                // Looked up by tag so a prompt already on screen, for example after a repeated
                // login callback, is not stacked a second time.
                Fragment instanceOfSmartHighlighsEndUserOptPropmt = getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt");
                if(instanceOfSmartHighlighsEndUserOptPropmt == null) {
                    hideLoadingFragment();

                    SmartHighlightsEndUserOptPrompt fragment = new SmartHighlightsEndUserOptPrompt();
                    ItvLog.d(TAG, "SmartHighlight Live: Create SmartHighlightsEndUserOptPrompt instance");
                    fragment.SetCurrentUser(loggedAcc, managers.loginData);
                    fragment.SetContext(SingleActivity.this, managers);
                    presentFragment(fragment, "SmartHighlightsEndUserOptPrompt");
                }
            } else {
                //Reset smart highlights prompt flag if the feature is turned off for the account
                if(isEnabledSmartHighlightsFeature
                        && !SingleActivity.this.managers.sessionData.hasSmartHighlights()
                        && isSmartHighlightEndUserPromptShown()) {
                    PreferenceManager.getDefaultSharedPreferences(SingleActivity.this)
                            .edit()
                            .putBoolean(SMART_HIGHLIGHT_END_USER_PROMPT_SHOWN, false)
                            .apply();
                }

                // -1 marks "never recorded". Only the first time smart highlights are seen enabled
                // is stored; later logins keep the original timestamp.
                if(isEnabledSmartHighlightsFeature
                        && SingleActivity.this.managers.sessionData.hasSmartHighlights()
                        && SingleActivity.this.managers.itvSession.getSmartHighlightEnabledTimestamp() == -1) {
                    SingleActivity.this.managers.itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
                }

                // Having no home fragment means this is a first login for this activity, so full
                // setup runs. Otherwise the user is coming back from the account list shown on
                // top, and only the loading screen is hidden.
                if (getHomeFragment() == null) {
                    HomeFragment homeFragment = HomeFragment.newInstance();
                    if (SingleActivity.this.managers.epg != null && mKeypadChannelSwitchView != null) {
                        mKeypadChannelSwitchView.setChannels(Arrays.asList(SingleActivity.this.managers.epg.getAllChannels()));

                        if (SingleActivity.this.managers.sessionData.isAnonymousLogin()) {
                            Toast.makeText(SingleActivity.this, R.string.anlogin_msg_login_success, Toast.LENGTH_LONG).show();
                        }
                    }

                    // The logged-in flag is set before the home transaction commits, so anything
                    // started from onNewIntent below already sees the user as logged in.
                    LoginUtils.setLoggedIn(getLoginPreferences(), true);

                    beginTransaction(homeFragment, HomeFragment.TAG, false).commit();
                    // Replays the launch intent now that managers exist. Deep links or playback
                    // extras that arrived before login are handled at this point.
                    onNewIntent(getIntent());
                    RecommendationService.scheduleSyncingRecommendations(SingleActivity.this);

                    if (SingleActivity.this.managers.sessionData.hasPlayback()) {
                        SingleActivity.this.managers.sessionData.getInfoProvider().setCompanionDevice(getCurrentScreenDevice());
                    }

                    if (!PushNotifications.isInitialized()) {
                        AndroidTvApp application = AndroidTvApp.getInstance();
                        PushNotifications.init(application, "show_on_next_launch", application.getPushNotificationsListener());
                    }

                    // The username is sent as a push-notification email only when it has an email
                    // address form. Other usernames are left out.
                    if (PatternsCompat.EMAIL_ADDRESS.matcher(managers.loginData.username).matches()) {
                        ItvLog.d(TAG, "OneSignal.setEmail [" + managers.loginData.username + "]");
                        PushNotifications.setEmail(managers.loginData.username);
                    }

                    LoginUtils.subscribeForPushNotifications();

                    getAnalyticsListener().onLogin();
                    if (session.getSessionData().hasAnalytics()) {
                        AnalyticsManager.startWorkerThread();
                    }

                    UxByService.getInstance().setServicesFingerprint(SingleActivity.this.managers.edge.getServicesFingerprint());

                    // The recently watched row depends on EPG data, so it is added only when an
                    // EPG manager exists.
                    if (SingleActivity.this.managers.epg != null) {
                        recentlyWatchedFragment = new RecentlyWatchedChannelsFragment();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(R.id.recently_watched_container, recentlyWatchedFragment);
                        ft.commit();
                    }
                } else {
                    hideLoadingFragment();
                    afterReturningFromAccountsListOnTop();
                }
            }

            // Any earlier settings subscription is dropped first, so repeated logins do not leave
            // several callbacks attached.
            if (SingleActivity.this.managers.sessionData != null) {
                unsubscribeOldThinkStuffConfigurationPromise();
                thinkStuffConfigurationPromise = SingleActivity.this.managers.sessionData.getThinkStuffSettingsPromise(getResources().getBoolean(R.bool.stream_saver_ignore_server_config));
                thinkStuffConfigurationPromise.subscribe(thinkStuffConfigurationPromiseCallback);
            }

            resumeResync();

            showPushNotificationIfNeeded();
        }

        @Override
        protected void onError(Exception error) {
            hideLoadingFragment();

            int msgId = EdgeCommError.getMessageForError(error);

            // After a failed MAC-based OTT login the saved login data is cleared, so the next
            // start begins again from entering the username.
            if (isLoginWithMacForOtt) {
                ItvLog.d(TAG, "loginCallback.onError when isLoginWithMacForOtt==true - clear LoginData so next time app is started user can try entering new server address for managed login");
                // Clear login data so the next login can start again from entering the username
                session.removeLoginData();
            }

            // When this reports that the MAC-based OTT login failed, the message is replaced so
            // the user goes straight to entering the username.
            if (session.checkAndSetLoginWithMacForOttFailed(error)) {
                ItvLog.d(TAG, "loginCallback.onError, loginWithMacForOttFailed, override msgId, so no error is shown and user goes directly to enter username(skips enter server address)");
                msgId = R.string.error_login_with_mac_for_ott_failed;
            }

            String additionalInfo = null;
            // Device-state errors carry extra detail from the error. Force-update errors leave
            // this method early through the update screen, before the logged-in flag is cleared.
            if (R.string.deprovisioned_devices_contact_provider == msgId || R.string.inactive_device_error == msgId) {
                additionalInfo = EdgeCommError.getAdditionalInfo(error);
            } else if (isForceAppUpdateError(msgId)) {
                showUpdateScreen(error);
                return;
            } else if (msgId == R.string.login_failed && error instanceof EdgeCommException) {
                EdgeCommException commException = (EdgeCommException) error;
                if (commException.getResponseCode() == 403) {
                    msgId = R.string.error_fragment_message;
                }
            }

            LoginUtils.setLoggedIn(getLoginPreferences(), false);

            // The connection is checked last, so when offline the no-internet screen is shown in
            // place of any message chosen above.
            if (!SharedUtils.isConnectedToInternet(SingleActivity.this)) {
                showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.PROFILE_SELECTION);
            } else {
                showError(msgId, additionalInfo);
            }
        }
    };

    private DeviceSettingsFragment.Callbacks deviceSettingsFragmentCallback = new DeviceSettingsFragment.Callbacks() {
        @Override
        public void onVideoSizingChanged(int position) {
            PlaybackFragment fragment = getPlaybackFragment();
            if (fragment != null) {
                fragment.setVideoSizing(position);
            }
        }
        @Override
        public void onInappPipActivated(boolean isActivated) {
            inappPipHelper.setActivatedStatusAndApply(isActivated);
        }
        @Override
        public void onAutotuneLiveChanged(boolean isActivated) {
            LiveAutotuneHelper.Companion.setEnabled(isActivated);
            PlaybackFragment fragment = getPlaybackFragment();
            if (fragment != null) {
                fragment.onAutotuneLiveOptionChanged();
            }
        }

        @Override
        public void onAC3PreferredChanged(boolean isActivated) {
            // Nothing happens without a playback fragment. The preference change is neither
            // forwarded nor warned about in that case.
            PlaybackFragment fragment = getPlaybackFragment();
            if (fragment != null) {
                fragment.onAC3PreferredChanged(isActivated);
                // The restart warning appears only while something is playing. 342 is the request
                // code its result comes back with.
                if (hasPlayback()) {
                    // Show the restart warning while playback is active
                    startActivityForResult(ErrorActivity.makeIntentForRestartWarning(SingleActivity.this), 342);
                }
            }
        }

    };
}
