/*
 * Runs the whole TV interface in one activity: login and account choice, the main, secondary and
 * playback views switched by a ViewAnimator, emergency alert (EAS) screens, remote-key routing,
 * and the lifecycle of session-wide managers. Login is promise-driven: the session asks this
 * activity for credentials and an account through two static promises, and loginCallback runs when
 * session.home() delivers a ManagerHolder, which is stored in managers and read by most later
 * methods. Fragments go into fixed containers (main, secondary, top, root), and the displayed
 * child index (0 main, 1 secondary, 2 playback) drives theme, video placement and back handling.
 * Keys pass through dispatchKeyEvent in a fixed priority chain before reaching the framework and
 * the channel-key fallbacks. Resync, connectivity, EAS and parental events refresh the home,
 * lineup or playback, or restart the activity, with pending playback carried across in intent
 * extras.
 */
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
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import androidx.fragment.app.FragmentManager;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.multiscreen.EASListener;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.itvfusion.tv.yourtv.player.CustomPlayerAdapter;
import android.app.SearchManager;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.widget.BrowseFrameLayout;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import android.text.TextUtils;
import androidx.leanback.app.GuidedStepSupportFragment;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.itvfusion.tv.yourtv.login.LoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.ServerInputFragment;
import com.vallenex.itvfusion.tv.yourtv.login.UsernameFragment;
import com.vallenex.itvfusion.tv.yourtv.login.cognito.CognitoAuthFragment;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.settings.RatingsFragment;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightHome;
import java.util.Locale;
import android.content.pm.PackageManager;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import android.app.Activity;
import android.graphics.Color;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.multiscreen.ItvAndroidStationaryDevice;
import com.vallenex.android.multiscreen.ItvAndroidStbDevice;
import com.vallenex.android.pushnotifications.PushNotificationsCache;
import com.vallenex.android.remotescheduler.SeasonRecording;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodFiltersFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodSeriesFragment;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.NotificationConfig;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.LiveSeasonsFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import java.util.ArrayList;
import android.view.ViewGroup.MarginLayoutParams;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.itvfusion.tv.yourtv.home.MainSecondaryPlaybackIndexListener;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import android.media.session.MediaController;
import android.os.Build;
import android.view.MotionEvent;
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.throwables.ChannelMissingException;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStopPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.topten.TopTenFragment;
import androidx.lifecycle.Lifecycle;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.utils.IdTitle;
import java.util.concurrent.Callable;
import android.os.Looper;
import android.view.ViewStub;
import androidx.annotation.Nullable;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.itvfusion.tv.yourtv.anonymous.AnonymousErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.anonymous.AnonymousLoginFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginLaunchFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.DataCleanupService;
import com.vallenex.itvfusion.tv.yourtv.widget.UpdateFragment;

/**
 * Acts as the session's credentials provider, the playback delegate and the listener for stream,
 * connection, resync, voice and EPG navigation events, so most of its public methods are called
 * back by those collaborators rather than by its own code.
 */
public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful,
        ActionListener, SessionExpireListener,
        PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks,
        TrackingDataManager.StreamStatusListener, ConnectionListener, OnResyncCommandReceivedListener,
        SearchFragment.Callbacks, GridView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator,
        UxByService.ResyncContext {
    private static final String TAG = "SingleActivity";

    /**
     * Intent extra keys. The values of EXTRA_DETAILS_TYPE, EXTRA_AUTO_PLAY and
     * EXTRA_START_PLAYBACK_PARAMS also appear as string literals further down, so renaming a value
     * means changing those literals too.
     */
    public static final String EXTRA_START_PLAYBACK_PARAMS = "extra_start_playback_params";
    private static final String EXTRA_DETAILS_TYPE = "SingleActivity.details_type";
    private static final String EXTRA_AUTO_PLAY = "SingleActivity.auto_play";

    /**
     * Intent extra key; the same literal "skip_anonimous" is read and removed in onCreate and
     * written by restartActivity.
     */
    public static final String SKIP_ANONIMOUS = "skip_anonimous";

    /**
     * Preference key for the smart highlight prompt flag; mResyncCallback writes the same literal
     * directly.
     */
    public static final String SMART_HIGHLIGHT_END_USER_PROMPT_SHOWN = "pref_smart_highlight_prompt_showed";
    /**
     * Default-preferences key read by isShowSwitchUsersScreenOnResumeEnabled through a literal of
     * the same value.
     */
    public static final String PREF_DO_NOT_SHOW_SWITCH_USER_SCREEN_ON_RESUME = "notShowSwitchUserScreenOnResume";

    //region Fields
    private boolean mIsPresentingFragment;

	/**
	 * Static so every instance, including one relaunched by restartActivity, hands the same
	 * promise to the session; created lazily by getLoginPromise, its result is forgotten by
	 * waitHome and resolved by login().
	 */
	private static Promise<ItvSession.LoginData> mLoginPromise;
    /**
     * Static promise the session waits on for the chosen account; resolved by logAnonymousAccount
     * and forgotten whenever a new account choice starts, so a stale account is never reused.
     */
    private static Promise<UserAccountObject> mSelectAccountPromise;
    /**
     * Cached account list passed to LoginUtils.readStoredPrefs; refreshed by saveLogin and set to
     * null by clearCredentials.
     */
    private List<UserAccountObject> users = null;
    /**
     * Displayed-child index saved when playback becomes visible behind another activity; onResume
     * switches back to it, and setDisplayedChild resets it to -1, which onResume treats as no
     * action.
     */
    private int mRememberedChild;
    /**
     * Read once in onCreate; selects the STB screen device type and sends selectLoginFragment to
     * managed login instead of the username screen.
     */
    private boolean mManagedDevices;
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;
    /**
     * Latch for the analog triggers so one press fires a single rewind or fast-forward; see
     * onPlayGenericMotionEvent.
     */
    private boolean gamepadTriggerPressed = false;

    /**
     * A non-empty value enables the anonymous-login branches in selectLoginFragment and
     * onBackPressed.
     */
    private String asnonymousToken;

    /**
     * True when the activity was started from outside with data in its intent (set in onStart);
     * channel, exit and guide keys then start a channel instead of only navigating, and most of
     * those handlers reset it.
     */
    private boolean isKeyCodeCommingFromOutsideApp = false;

    private long longPressConsumedDownTime;

    /**
     * Window within which a repeat of the same key from a different source is dropped by LAST_KEY.
     */
    private static final long MIN_KEY_REPEAT_INTERVAL_MILLIS = 1000;

    /**
     * Delay before the playback controls overlay auto-hides; read from resources when the class
     * loads, so the application instance must exist by then.
     */
    private static final long CONST_EXECUTE_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.auto_hide_controls_ms);

    /**
     * Static, so the duplicate-key filter persists across activity instances.
     */
    private static final KeyEventLog LAST_KEY = new KeyEventLog();

    /**
     * Static, so preventEarlyLaunch relaunches at most once per process even if several instances
     * are created during boot.
     */
    private static boolean earlyLaunchOnBootDetected = false;

    /**
     * When true, "see all" on an application stripe opens the device apps menu instead of a grid
     * of the stripe.
     */
    private static final boolean APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.applications_stripe_show_all_opens_device_apps);

    /**
     * Set by playLastChannelWithoutChangingPlayerZOrder or playCurrentPlaybackInBackground; the
     * next onPlaybackRequested reads it to keep the player behind the UI and then clears it.
     */
    private boolean oneTimePlaybackOnBackground = false;

    /**
     * Back-stack size recorded when the user left fullscreen playback for another screen;
     * onBackPressed returns to playback when exactly one entry sits above it.
     */
    private int fullscreenBackStackEntryCount = 0;
    /**
     * Poked in onStop; the throttler, set to 10 seconds, runs the Watch Next sync scheduling.
     */
    private Throttler mUpdateWatchNext = new Throttler("Update Watch Next", () -> UpdateWatchNextService.scheduleSyncingWatchNext(SingleActivity.this), 10, TimeUnit.SECONDS);

    private PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();
    /**
     * Set in onStart when the app is brought up with "content/home" data; dispatchKeyEvent then
     * swallows the MOVE_HOME key release until another key arrives.
     */
    private boolean skipNavigateHomeKeyWhenAppWasInBackground = false;
    //endregion

    private Handler handler = new Handler();
    /**
     * Starts true so the first onResume runs its once-per-start block; onStop sets it again.
     */
    private boolean wasStopped = true;
    /**
     * Set by restartActivity so this instance's onStop keeps TrackingDataManager and StbManager
     * alive for the new instance.
     */
    private boolean isRestarting = false;
    /**
     * Set by anonymousLogin; showError uses it to show the anonymous error screen once instead of
     * the normal login screen.
     */
    private boolean isAnonymousLogin = false;
    /**
     * Once true, selectLoginFragment shows the anonymous login screen instead of starting an
     * anonymous login automatically; passed on through the relaunch intent.
     */
    private boolean skipAnonymousLogin = false;
    /**
     * Set in onResume before posting the account chooser and cleared in onPause, so a pause before
     * the post runs cancels it.
     */
    private boolean tryShowAccountsListOnTop = false;
    private boolean enableAssistedLogin = false;
    /**
     * Last accepted key event, used to drop the second copy of a key delivered twice by different
     * input sources.
     */
    private static class KeyEventLog {
        long timeOccurred;
        int keyCode;
        int keyEventSource;

        /**
         * Accepts the event unless it has the same key code, arrives within
         * MIN_KEY_REPEAT_INTERVAL_MILLIS and comes from a different source. Example: DPAD_CENTER
         * from source A accepted at t=0; DPAD_CENTER from source B at t=300 ms is dropped; the
         * same key from source A at t=300 ms is accepted.
         */
        boolean setIfNew(KeyEvent event) {
            if (event.getKeyCode() != keyCode || System.currentTimeMillis() - timeOccurred >= MIN_KEY_REPEAT_INTERVAL_MILLIS || keyEventSource == event.getSource()) {
                set(event);
                return true;
            }
            return false;
        }

        void set(KeyEvent event) {
            timeOccurred = System.currentTimeMillis();
            keyCode = event.getKeyCode();
            keyEventSource = event.getSource();
        }
    }

    /**
     * Minutes after onStop before restartAutoplay runs; see startRestartAutoplayCounter.
     */
    private final int RESTART_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.restart_after);
    private ViewGroup playbackContainer;
    private ViewGroup mainContainer;
    private ViewGroup secondaryContainer;
    /**
     * Child 0 is the main container, 1 the secondary container and 2 the playback container; the
     * constants below name these indexes.
     */
    private ViewAnimator viewSwitcher;
    public static final int INDEX_MAIN_VIEW = 0;
    public static final int INDEX_SECONDARY_VIEW = 1;
    public static final int INDEX_PLAYBACK_VIEW = 2;
    /**
     * When true, the next onStart or RefreshAfterResync restarts the activity; set by
     * restartAutoplay and by a failed resync that had a home.
     */
    private boolean mNeedRestart = false;
    /**
     * Makes the next restartActivity start without copying the current playback into the relaunch
     * intent; cleared after each restart.
     */
    private boolean mResetPlaybackOnActivityRecreate = false;
    /**
     * Posted on Promise.HANDLER by onStop and removed in onStart and onDestroy.
     */
    private Runnable mRestartAutoplayRunnable = this::restartAutoplay;
    private Runnable mCleanupDataRunnable = () -> cleanupData();
    /**
     * Inactivity interval for data cleanup in milliseconds; zero or less disables both scheduling
     * and the cleanup check.
     */
    private long dataCleanupInactivityIntervalMillis;
    /**
     * Key of the switch-user deadline; the timer methods use the same literal.
     */
    public static final String currentTime = "appCurrentTotalTime";

    //ViewGroups
    private View mVideoParent;

    /**
     * Passed to LoginUtils when reading and saving logins.
     */
    private boolean saveEachPassword;

    /**
     * Background colors for main and secondary containers; the translucent ones are used while
     * playback is active so video shows through.
     */
    private int bgTranslucent;
    private int bgOpaque;
    private int bgTranslucentSidebar;
    private int bgSidebar;

    /**
     * Null until loginCallback receives the ManagerHolder; many methods read it without a null
     * check and must run only after login.
     */
    private ManagerHolder managers;
    private ItvSession session;
    /**
     * When set, back from one screen above the recorded fullscreen back-stack size returns to
     * playback; setDisplayedChild clears it once playback is in front.
     */
    private boolean goBackToFullscreen;

    /**
     * Number of items played back to back without user input; reset by setUserActive and compared
     * in isUserIdle.
     */
    private int consecutiveContentCount;

    /**
     * Last focused content item; getFocusedAsset hides it while the headers menu is shown.
     */
    private CommonInfo focusedAsset;

    private InappPipHelper inappPipHelper;

    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;

    private AnalyticsEventListener analyticsListener;
    private PlayerAnalyticsView analyticsView;

    private boolean isLoginWithMacForOtt = false;
    private String bingeMovieUri;

    /**
     * Pending lineup from a channel list or stripe; its result is written to channelLineup through
     * epgLineupCallback.
     */
    private Promise<TvChannel[]> channelLineupPromise;
    /**
     * Explicitly chosen lineup; null means getChannelLineup falls back to the EPG manager's
     * lineup.
     */
    private TvChannel[] channelLineup;
    private KeypadChannelSwitchView mKeypadChannelSwitchView;

    /**
     * Wall-clock time of the last key event; drives binge idleness and the data-cleanup inactivity
     * check.
     */
    private long lastUserActivityTime;

    //region Push notifications
    private Promise<PushNotificationPayload> mLatestNotificationPromise;
    /**
     * Inflated from its ViewStub on first use in showSmallNotificationView.
     */
    private SmallNotificationView smallNotificationView;
    //endregion

    //region EAS
    private EasController mEASController;
    /**
     * Reused across alerts; created on the first onEasStart and added or removed per alert.
     */
    private EASFragment mEASFragment;
    /**
     * Looping alert sound while the EAS crawler runs; released before a new one is created and
     * when the crawler goes away.
     */
    private MediaPlayer mEasSoundPlayer;
    private Stripe mChannelListStripe;
    private ChannelListObject mChannelListObject;
    /**
     * Snapshot of player text, mute state, playable, play mode and displayed child taken at the
     * first EAS signal; onEasStop restores from it and then clears it.
     */
    private UIState mPreEasState;
    //endregion

    private PlaybackFragment playbackFragment;
    /**
     * Created in onCreate and added to the playback_below_container; most channel-playing actions
     * go through it.
     */
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private FullscreenOverlayInfoView overlayInfoView;
    private BroadcastReceiver parentalChangeReceiver;
    /**
     * Current think-stuff settings promise; replaced on each login, unsubscribed before
     * replacement and in onStop.
     */
    private Promise<ThinkStuffSettings> thinkStuffConfigurationPromise;
    /**
     * True once an account is chosen; promiseSelectAccount opens the chooser only while it is
     * false.
     */
    private boolean mAccountSelected;
    private AboutPageFragment aboutPageFragment;
    private MSCSPlayerCommunicator playerCommunicator;
    private ItvScreenDevice screenDevice;

    /**
     * Update URL taken from a force-update error and passed to the update screen.
     */
    private String loginRestrictedUpdateUrl;

    private StreamSaverActivityHelper streamSaverActivityHelper;

    public UserHintPopupWindow popupWindowBackToNow;

    private UserHintPopupWindow popupWindowBackToEas;

    /**
     * Runs each time session.home() resolves or fails after waitHome subscribes it; the success
     * path stores managers and either shows the smart highlight prompt, builds the home screen the
     * first time, or refreshes an existing home.
     */
    private Promise.Callback<ManagerHolder> loginCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder managers) {
            ItvLog.d(TAG, "loginCallback.onArrival");

            // Without a network the managers are not stored; playback stops and the no-internet
            // screen for autologin is shown.
            if (!SharedUtils.isConnectedOrConnectingToInternet(SingleActivity.this)) {
                stopPlayback();
                closeSecondaryViewsAndShowMain();
                showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.AUTOLOGIN);
                return;
            }

            SingleActivity.this.managers = managers;
            // After a successful login an error falls back to the normal login screens instead of
            // retrying anonymous login.
            skipAnonymousLogin = true;
            ensureTrackingDataManager();
            ensureStbManager();
            setResyncCommandReceivedListener();
            // Uses the session's user list to find the account the server reports as logged in.
            UserAccountObject loggedAcc = SingleActivity.this.session.getUsers().getCurrentAccount(managers.sessionData.getAccountId());
            saveLogin(loggedAcc, managers.loginData);
            LoginUtils.updateLoginPreferences(getLoginPreferences(), managers.loginData, managers.sessionData.getDeviceId());
            // The last account id is kept only when the session launches straight into fullscreen;
            // otherwise it is cleared.
            LoginUtils.setLastLoggedAccountId(getLoginPreferences(),
                    session.getSessionData().hasLaunchFullscreen() ?
                            loggedAcc.getAccountId() : null);

            final boolean isEnabledSmartHighlightsFeature = getResources().getBoolean(R.bool.enable_smart_highlights_feature);

            // A session with no features ends here: with some services it is shown as a 404 login
            // error through onError; with none the app finishes with an error, is marked logged
            // out and the session shuts down.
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

                // The tag lookup keeps a second prompt from being added when home resolves again
                // while the first is still shown; the home screen is not built in this branch.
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
                    // Clears the prompt-shown flag when the feature is on but this account lacks
                    // smart highlights, so the prompt shows again if the account gains them.
                    PreferenceManager.getDefaultSharedPreferences(SingleActivity.this)
                            .edit()
                            .putBoolean(SMART_HIGHLIGHT_END_USER_PROMPT_SHOWN, false)
                            .apply();
                }

                // Records when smart highlights first became available; -1 means not yet recorded.
                if(isEnabledSmartHighlightsFeature
                        && SingleActivity.this.managers.sessionData.hasSmartHighlights()
                        && SingleActivity.this.managers.itvSession.getSmartHighlightEnabledTimestamp() == -1) {
                    SingleActivity.this.managers.itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
                }

                // No home fragment means a fresh login: build home, feed the keypad channel list,
                // mark logged in, replay the launch intent and start recommendation, push,
                // analytics and recently watched setup.
                if (getHomeFragment() == null) {
                    HomeFragment homeFragment = HomeFragment.newInstance();
                    if (SingleActivity.this.managers.epg != null && mKeypadChannelSwitchView != null) {
                        mKeypadChannelSwitchView.setChannels(Arrays.asList(SingleActivity.this.managers.epg.getAllChannels()));

                        if (SingleActivity.this.managers.sessionData.isAnonymousLogin()) {
                            Toast.makeText(SingleActivity.this, R.string.anlogin_msg_login_success, Toast.LENGTH_LONG).show();
                        }
                    }

                    LoginUtils.setLoggedIn(getLoginPreferences(), true);

                    // Replaces the main container with the home, then re-dispatches the current
                    // intent so a pending details, play or search request runs after the home
                    // exists.
                    beginTransaction(homeFragment, HomeFragment.TAG, false).commit();
                    onNewIntent(getIntent());
                    RecommendationService.scheduleSyncingRecommendations(SingleActivity.this);

                    if (SingleActivity.this.managers.sessionData.hasPlayback()) {
                        SingleActivity.this.managers.sessionData.getInfoProvider().setCompanionDevice(getCurrentScreenDevice());
                    }

                    if (!PushNotifications.isInitialized()) {
                        AndroidTvApp application = AndroidTvApp.getInstance();
                        PushNotifications.init(application, "show_on_next_launch", application.getPushNotificationsListener());
                    }

                    // The push service receives the username as email only when it matches the
                    // email pattern.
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

                    // The recently watched row needs EPG data, so it is added only when the
                    // session has an EPG manager.
                    if (SingleActivity.this.managers.epg != null) {
                        recentlyWatchedFragment = new RecentlyWatchedChannelsFragment();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(R.id.recently_watched_container, recentlyWatchedFragment);
                        ft.commit();
                    }
                } else {
                    // Home already exists, as when returning from the account chooser on top: only
                    // the loading screen is removed and home plus the parental check are
                    // refreshed.
                    hideLoadingFragment();
                    afterReturningFromAccountsListOnTop();
                }
            }

            if (SingleActivity.this.managers.sessionData != null) {
                // The old settings promise is unsubscribed first so the callback is not subscribed
                // twice across logins.
                unsubscribeOldThinkStuffConfigurationPromise();
                thinkStuffConfigurationPromise = SingleActivity.this.managers.sessionData.getThinkStuffSettingsPromise(getResources().getBoolean(R.bool.stream_saver_ignore_server_config));
                thinkStuffConfigurationPromise.subscribe(thinkStuffConfigurationPromiseCallback);
            }

            // Re-registers the resync callback that onStop removes.
            resumeResync();

            showPushNotificationIfNeeded();
        }

        @Override
        protected void onError(Exception error) {
            // Removes the loading screen before any error screen is chosen.
            hideLoadingFragment();

            // Maps the exception to a string resource id; later branches may replace it.
            int msgId = EdgeCommError.getMessageForError(error);

            // A failed MAC login removes the saved login data, so the next start can ask for a
            // server address again.
            if (isLoginWithMacForOtt) {
                ItvLog.d(TAG, "loginCallback.onError when isLoginWithMacForOtt==true - clear LoginData so next time app is started user can try entering new server address for managed login");
                // Clear login data so the next login can start again from entering the username
                session.removeLoginData();
            }

            // When the MAC-for-OTT login is marked failed, the message becomes that failure's text
            // instead of the generic error.
            if (session.checkAndSetLoginWithMacForOttFailed(error)) {
                ItvLog.d(TAG, "loginCallback.onError, loginWithMacForOttFailed, override msgId, so no error is shown and user goes directly to enter username(skips enter server address)");
                msgId = R.string.error_login_with_mac_for_ott_failed;
            }

            String additionalInfo = null;
            // Only deprovisioned or inactive device errors carry extra info, which showError turns
            // into a device-id line.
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

            // Offline errors go to the no-internet screen for profile selection; all others go
            // through showError with the chosen message.
            if (!SharedUtils.isConnectedToInternet(SingleActivity.this)) {
                showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.PROFILE_SELECTION);
            } else {
                showError(msgId, additionalInfo);
            }
        }
    };

    /**
     * Attached to DeviceSettingsFragment in onAttachFragment; each change is applied to the
     * playback fragment if it exists.
     */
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
            PlaybackFragment fragment = getPlaybackFragment();
            if (fragment != null) {
                fragment.onAC3PreferredChanged(isActivated);
                // Request code 342 is matched in onActivityResult, which restarts the activity and
                // resyncs the session whatever the result code.
                if (hasPlayback()) {
                    // Show the restart warning while playback is active
                    startActivityForResult(ErrorActivity.makeIntentForRestartWarning(SingleActivity.this), 342);
                }
            }
        }

    };

    /**
     * Receives the think-stuff settings for the stream saver and forwards them only when the
     * stream-saver part differs from the last delivery.
     */
    private final Promise.UICallback<ThinkStuffSettings> thinkStuffConfigurationPromiseCallback = new Promise.UICallback<ThinkStuffSettings>(this) {

        private ThinkStuffSettings previousThinkStuffSettings;

        private void onThinkStuffSettingsCreated(ThinkStuffSettings thinkStuffSettings) {
            // On error or a null value, defaults are built using the session's
            // stream-saver-disable flag, so the helper still gets settings.
            if (thinkStuffSettings == null) {
                thinkStuffSettings = new ThinkStuffSettings(AndroidTvApp.getInstance(), null, session.getSessionData().hasStreamsaverDisable());
            }

            final boolean streamSaverSettingsEqual = thinkStuffSettings.areStreamSaverSettingsSame(previousThinkStuffSettings);

            // Stored before the helper check, so the next comparison is against this delivery even
            // when no helper exists.
            previousThinkStuffSettings = thinkStuffSettings;

            if (streamSaverActivityHelper != null && !streamSaverSettingsEqual)
                streamSaverActivityHelper.onThinkStuffSettingsLoaded(thinkStuffSettings);
        }

        @Override
        protected void onArrival(ThinkStuffSettings value) {
            ItvLog.v("SingleActivity", "thinkStuffConfiguration value=" + value);
            onThinkStuffSettingsCreated(value);
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.v("SingleActivity", "thinkStuffConfiguration error=" + e);
            onThinkStuffSettingsCreated(null);
        }
    };

    /**
     * Within the first 60 seconds of device uptime, a launch whose intent has
     * FLAG_ACTIVITY_RESET_TASK_IF_NEEDED finishes this instance and starts the leanback launch
     * intent 2 seconds later; the static flag allows this once per process.
     */
    private void preventEarlyLaunch(Intent intent) {
        if (intent != null
                && ((intent.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) == Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                && SystemClock.uptimeMillis() < 60 * 1000
                && !earlyLaunchOnBootDetected
        ) {
            earlyLaunchOnBootDetected = true;
            handler.postDelayed(() -> {
                        startActivity(this.getPackageManager().getLeanbackLaunchIntentForPackage(this.getPackageName()));
                    }, 2000
            );
            finish();
        }
    }
    /**
     * Holds promises taken through hope(); created in onCreate from this activity and dropped as a
     * group in onStop.
     */
    private Promise.Holder hopes = null;

    /**
     * Lets the in-app picture-in-picture helper notify playback and ask whether native PiP must be
     * blocked.
     */
    private InappPipHelper.Callbacks inappPipCallbacks = new InappPipHelper.Callbacks() {
        @Override
        public void onInappPipActivationChanged(boolean isValid) {
            if (playbackFragment != null) {
                playbackFragment.onInappPipActivationChanged(isValid);
            }
        }

        // Native PiP is refused while a fragment sits in the top container or in
        // android.R.id.content, as these cover the main UI.
        @Override
        public boolean preventEnterRealPip() {
            // don't allow native PIP when main fragment is replaced by some other fragment
            if (getSupportFragmentManager().findFragmentById(R.id.top_fragment_container) != null) {
                return true;
            }
            if (getSupportFragmentManager().findFragmentById(android.R.id.content) != null) {
                return true;
            }
            return false;
        }
    };

    /**
     * Posted by notifyInappPipFullscreenVisiblityChange with a 200 ms delay; reposting first
     * removes the pending one, so switches 100 ms apart lead to a single refresh 200 ms after the
     * last.
     */
    private Runnable inappPipFullscreenVisibilityChangeRunnable = new Runnable() {
        @Override
        public void run() {
            inappPipHelper.refreshInappPipMode(true);
        }
    };

    /**
     * Hides the controls overlay after CONST_EXECUTE_AFTER; skipped if the activity is finishing
     * or the playback view is gone.
     */
    private final Runnable mInactiveEventRunnable = new Runnable() {

        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            if (playbackFragment.getView() == null) {
                return;
            }
            playbackFragment.hideControlsOverlay(true);
        }
    };

    /**
     * Callback for UI thread. Updates global lineup.
     */
    private final Promise.Callback<TvChannel[]> epgLineupCallback = new Promise.UICallback<TvChannel[]>(this) {
        @Override
        protected void onArrival(TvChannel[] value) {
            updateChannelLineup(value);
        }

        @Override
        protected void onError(Exception e) {
            // On failure the current lineup, or the EPG manager's if none is set, is reapplied so
            // the EPG still refreshes.
            ItvLog.w("SingleActivity", "Unable to get channel list", e);
            // continue with what we have
            updateChannelLineup(getChannelLineup());
        }
    };

    /**
     * Set as the session resync callback by resumeResync; success may show the smart highlight
     * prompt or update the flags and notify the UI service, failure forgets the home and may
     * restart.
     */
    private Promise.UICallback<ManagerHolder> mResyncCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder value) {
            ItvLog.e("SingleActivity", "mResyncCallback-onArrival");

            // Resolves the current account from the resynced session's account id.
            UserAccountObject userAccountObject = session.getUsers().getCurrentAccount(value.sessionData.getAccountId());

            // Same prompt rule as in loginCallback: feature enabled in resources, primary account,
            // smart highlights in session and prompt not yet shown.
            if(ItvFusionApp.getInstance().getResources().getBoolean(R.bool.enable_smart_highlights_feature) &&
               userAccountObject.isPrimaryAcc() &&
               ItvSession.getInstance().getSessionData().hasSmartHighlights() &&
               !isSmartHighlightEndUserPromptShown()) {

                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt");

                if(currentFragment == null) {
                    SmartHighlightsEndUserOptPrompt smartHighlightsEndUserOptPrompt = new SmartHighlightsEndUserOptPrompt();
                    ItvLog.d("SingleActivity", "SmartHighlight Live: Create SmartHighlightsEndUserOptPrompt instance");
                    smartHighlightsEndUserOptPrompt.SetCurrentUser(userAccountObject, null);
                    smartHighlightsEndUserOptPrompt.SetContext(SingleActivity.this, value);
                    presentFragment(smartHighlightsEndUserOptPrompt, "SmartHighlightsEndUserOptPrompt");
                }
            } else {

                // Only one of these two updates runs per resync; the timestamp update checks the
                // session's own enabled flag rather than the resource.
                if(ItvFusionApp.getInstance().getResources().getBoolean(R.bool.enable_smart_highlights_feature) &&
                   !ItvSession.getInstance().getSessionData().hasSmartHighlights() &&
                   isSmartHighlightEndUserPromptShown()) {

                    // Reset prompt flag
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SingleActivity.this);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("pref_smart_highlight_prompt_showed", false);
                    prefsEditor.apply();
                } else if(value.itvSession.isSmartHighlightEnabled() &&
                   value.sessionData.hasSmartHighlights() &&
                   value.itvSession.getSmartHighlightEnabledTimestamp() == -1) {
                    value.itvSession.setSmartHighlightEnabledTimestamp(System.currentTimeMillis());
                }

                // The UI service is notified only on the non-prompt path.
                UxByService.getInstance().onResyncAccountReceived(SingleActivity.this);
            }
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.e("SingleActivity", "Unable to resync session!", e);
            // A restart is needed only if a home had been delivered before the failure; the home
            // is then forgotten in full.
            mNeedRestart = session.home().isFullfilled();
            session.forgetHome(Promise.Amnesia.FULL);
            // A service package change passes its message as the new services fingerprint and lets
            // the UI service react; mNeedRestart stays set, so the next onStart or
            // RefreshAfterResync restarts.
            if (e instanceof ServicePackage.ChangeException) {
                UxByService.getInstance().setServicesFingerprint(e.getMessage());
                UxByService.getInstance().onResyncAccountReceived(SingleActivity.this);
            } else if(mNeedRestart) {
                restartActivity();
            }
        }
    };
    /**
     * Reacts to EAS controller events: adds and removes the alert fragment, switches to the alert
     * channel, mutes and plays the alert sound, and on stop restores the pre-alert channel, mute
     * state and view.
     */
    private EASListener mEasListener = new EASListener() {
        private String TAG = "SingleActivity.EASListener";

        // Takes the snapshot only once per alert, so later signals do not overwrite the pre-alert
        // state with alert-time values.
        private void initPreEasState() {
            if (mPreEasState == null) {
                mPreEasState = new UIState();
                CustomPlayerAdapter adapter = getPlaybackFragment().getPlayerAdapter();
                mPreEasState.showText = adapter.getShowText();
                mPreEasState.isPlayerMuted = adapter.isMuted();
                mPreEasState.lastPlayable = getPlaybackFragment().getCurrentPlayback();
                mPreEasState.lastPlayMode = getPlaybackFragment().getCurrentPlayMode();
                mPreEasState.lastDisplayedChild = viewSwitcher.getDisplayedChild();
            }
        }

        // The fragment must exist, be added and be found by its tag, so a fragment removed outside
        // this listener counts as not added.
        private boolean isEasFragmentAdded() {
            return mEASFragment != null && mEASFragment.isAdded() && checkForEasFragmentById();
        }
            private boolean checkForEasFragmentById() {
                Fragment f = getSupportFragmentManager().findFragmentByTag("EASFragment");
                return f != null;
            }

        // Resets the explicit lineup so the EPG shows the full lineup during the alert.
        @Override
        public void onEasStart() {
            ItvLog.d(TAG, "onEasStart()");
            if(!isEasFragmentAdded()) {
                if (mEASFragment == null) {
                    mEASFragment = new EASFragment();
                    mEASFragment.setEASListener(this);
                    mEASFragment.setEasController(mEASController);
                    mEASFragment.setInfoVisibilityListener(playbackFragment);
                }
                // The alert fragment is added over the root container under the tag checked by
                // checkForEasFragmentById.
                getSupportFragmentManager().beginTransaction().add(R.id.activity_main_view, mEASFragment, "EASFragment").commit();
            }
            setChannelLineup(null);
            refreshEpgFragment();
            updateEasPopup();
            // Tells the stream saver an EAS popup is shown; streamSaverActivityHelper is created
            // in onCreate, so this assumes onCreate has run.
            streamSaverActivityHelper.onShowEasPopup();
        }

        @Override
        public void onEasSwitchToChannel(StbManager.EASCommand command) {
            initPreEasState();

            // Plays the alert channel live from position 0, then unmutes so the alert is heard.
            startPlayback(SingleActivity.this, command.getEasChannel(), 0, PlayMode.LIVE);
            playbackUnmute();

            // Adjust the volume
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int audioMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Raises the music stream to at least 70 percent of its maximum and shows the volume
            // UI. Example: maximum 15 and current 8 gives 8/15 = 0.53, below 0.7, so the volume
            // becomes ceil(10.5) = 11.
            if (audioMaxVolume > 0 && 0.7f > currentVolume / (float) audioMaxVolume) {
                currentVolume = (int) Math.ceil(audioMaxVolume * 0.7f);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            }
            mEASFragment.switchToChannel();
        }

        @Override
        public void onEasSignal(StbManager.EASCommand command) {
            initPreEasState();
            CustomPlayerAdapter playerAdapter = getPlaybackFragment().getPlayerAdapter();
            // Subtitles are turned off during the alert; the snapshot keeps the previous setting
            // for onEasStop.
            playerAdapter.setShowText(TrackUtils.ShowText.OFF);

            if (playbackFragment.isActive()) {
                bringPlaybackToFront();
            }
            mEASFragment.signal(command);
        }

        // Ends the alert screen, and when the controller has no alert left restores the lineup,
        // mute state, subtitles, the pre-alert channel and the pre-alert view.
        @Override
        public void onEasStop(int stopReason) {
            boolean suppressScreen = isEasFragmentAdded();
            if (suppressScreen) {
                mEASFragment.stopEas();
            }
            // Cleanup runs only when no further alert is active; with another alert pending the
            // fragment stays.
            if (! mEASController.isEasActive()) {
                if (suppressScreen) {
                    getSupportFragmentManager().beginTransaction().remove(mEASFragment).commit();
                }
                if (channelLineup == null) {
                    setChannelLineup(null);
                }
                // An existing lineup promise is forgotten and resubscribed so the lineup loads
                // again; otherwise only the EPG is refreshed.
                if (channelLineupPromise != null) {
                    channelLineupPromise.forgetResult(Promise.Amnesia.FULL);
                    channelLineupPromise.subscribe(epgLineupCallback);
                } else {
                    refreshEpgFragment();
                }
            }
            if (mPreEasState != null) {
                restorePreEasMuteState();
                CustomPlayerAdapter playerAdapter = getPlaybackFragment().getPlayerAdapter();
                playerAdapter.setShowText(mPreEasState.showText);
            }

            // By default the view shown before the alert is restored; -1 means the displayed child
            // is left as it is.
            int actionSrc = mPreEasState != null? mPreEasState.lastDisplayedChild : -1;
            // Channel restoration runs only when the player is still on an EAS channel.
            if(TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback())) {
                TvChannel[] easChannels = managers.epg.getEasChannelLineup();
                PlayMode playMode = null;
                CommonInfo channelOrEpgToBeRestored = null;

                int easChannelIdx = -1;
                // Channel up and down move to the next or previous playable channel after the
                // first EAS-type entry in the EAS lineup. Back and stop return to what was shown
                // before the alert. Any other reason restores the saved playable and mode if a
                // snapshot exists.
                switch (stopReason) {
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        for (int i=0; i<easChannels.length; ++i) {
                            if (easChannels[i].getChannelType() == TvChannelUnit.ChannelType.EAS) {
                                easChannelIdx = i;
                                break;
                            }
                        }
                        if (easChannelIdx > -1) {
                            channelOrEpgToBeRestored = stopReason == KeyEvent.KEYCODE_CHANNEL_UP
                                    ? EpgDataManager.getNextPlayableChannel(easChannels, easChannelIdx, true)
                                    : EpgDataManager.getPrevPlayableChannel(easChannels, easChannelIdx, true);
                            playMode = PlayMode.LIVE;
                            // Channel keys go to the playback view and start the neighbor channel
                            // fresh rather than continuing the previous one.
                            actionSrc = 2;
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (mPreEasState == null) {
                            break;
                        }
                        if (mPreEasState.lastPlayMode == PlayMode.LIVE) {
                            channelOrEpgToBeRestored = mPreEasState.lastPlayable;
                            playMode = mPreEasState.lastPlayMode;
                        } else if (mPreEasState.lastPlayable != null) {
                            presentDetails(mPreEasState.lastPlayable, null);
                            actionSrc = -1; // do not start playback here
                        }
                        break;

                    default:
                        if (mPreEasState != null) {
                            channelOrEpgToBeRestored = mPreEasState.lastPlayable;
                            playMode = mPreEasState.lastPlayMode;
                        }
                        break;
                }

                // Restored playback uses the saved playable and mode; startPlaybackForLastPlayable
                // is passed as isContinuePlay and is false only for channel-key moves.
                if (channelOrEpgToBeRestored != null && playMode != null) {
                    //Restore pre EAS player state
                    boolean startPlaybackForLastPlayable = actionSrc != 2;
                    startPlayback(SingleActivity.this, channelOrEpgToBeRestored, -2, playMode, false, -1, startPlaybackForLastPlayable, null);
                } else {
                    // Nothing to restore: playback stops and the view is left unchanged.
                    getPlaybackFragment().stopPlayback();
                    actionSrc = -1;
                }
            }

            // Clearing the snapshot lets the next alert take a new one.
            mPreEasState = null;
            updateEasPopup();
            if (actionSrc != -1) {
                setDisplayedChild(actionSrc);
            }
        }

        // Called when the alert crawler appears or goes away; any previous sound player is
        // released first so two never loop at once.
        @Override
        public void onEasKeyBlock(boolean crawlerIsShown) {
            if (mEasSoundPlayer != null) {
                mEasSoundPlayer.release();
                mEasSoundPlayer = null;
            }
            // While the crawler runs the player is muted and the alert sound loops.
            if (crawlerIsShown) {
                if (mEASController.isCrawlerRunning()) {
                    playbackMute();
                    mEasSoundPlayer = MediaPlayer.create(SingleActivity.this, R.raw.eas_sound);
                    mEasSoundPlayer.setLooping(true);
                    mEasSoundPlayer.start();
                }
            } else if (mPreEasState != null) {
                restorePreEasMuteState();
                if (!mEASController.isCrawlerRunning()) {
                    CustomPlayerAdapter playerAdapter = getPlaybackFragment().getPlayerAdapter();
                    playerAdapter.setShowText(mPreEasState.showText);
                }
            }
        }

        @Override
        public void onEasMenuKey() {
            ItvLog.d(TAG, "onEasMenuKey()");
            FragmentManager fragmentManager = getSupportFragmentManager();

            // clear secondary fragments
            while (fragmentManager.findFragmentById(R.id.secondary) != null) {
                // Pops until the secondary container is empty or nothing is left to pop, then
                // shows the home with headers open.
                if (!fragmentManager.popBackStackImmediate()) {
                    break;
                }
            }
            showNavigation();
            HomeFragment homeFragment = getHomeFragment();
            homeFragment.selectHome();
            homeFragment.startHeadersTransition(true);
        }
    };

    /**
     * Created on first key emulation and reused.
     */
    private Instrumentation instrumentation = null;

    private PlayerAnalyticsSettingsStore.Callbacks playerAnalyticsStoreCallbacks = new PlayerAnalyticsSettingsStore.Callbacks() {
        @Override
        public void onSettingsChanged() {
            updatePlayerAnalyticsViewVisibility();

        }
    };

    /**
     * Builds views, fragments and helpers, reads launch extras and starts login selection, which
     * runs now or after the vendor MAC load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ItvLog.d("SingleActivity", "onCreate");

        logIntent(getIntent());

        super.onCreate(savedInstanceState);

        // May finish this instance and schedule a relaunch during early boot.
        preventEarlyLaunch(getIntent());

        Intent intent = getIntent();
        // On recreation the details extra and data are removed so details do not open again, and
        // the saved playback is copied back into the intent.
        if (savedInstanceState != null && intent != null) {
            intent.removeExtra("movie_details");
            intent.setData(null);
            setPlayback(intent, savedInstanceState);
        } else if (savedInstanceState == null && intent != null) {
            // A fresh launch marks the intent for autoplay.
            setAutoplay(intent, true);
        }

        // Must exist before any hope() call below.
        hopes = new Promise.Holder(Promise.Fragile.from(this));

        session = ItvSession.getInstance();
        mManagedDevices = session.isMangedDevice();

        analyticsListener = new ATVAnalyticsEventListenerImpl(session.getAnalytics());

        // getCurrentScreenDevice depends on mManagedDevices, so the managed flag is read first.
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), true, getCurrentScreenDevice().getType());

        // Stored accounts must be loaded before the login screen is chosen.
        initSavedUsers();

        setContentView(R.layout.activity_main);

        viewSwitcher = findViewById(R.id.view_switcher);

        mVideoParent = findViewById(R.id.video_parent);
        inappPipHelper = new InappPipHelper(this, mVideoParent, inappPipCallbacks);

        BrowseFrameLayout browseFrameLayout = findViewById(R.id.activity_main_view);
        FrameLayout topFragmentContainer = findViewById(R.id.top_fragment_container);
        setupRootContainerFocusHandler(browseFrameLayout, topFragmentContainer);

        initializeOverlayInfoView();
        // The overlay view becomes a child of the top container, whose focus rule is set just
        // above.
        topFragmentContainer.addView(overlayInfoView);

        // Back-stack changes refresh the navigation view when the secondary view is in front;
        // calls made inside mIsPresentingFragment are skipped, and the screen name is logged once
        // the secondary container is empty.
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

        // The error id and skip flag are read once and removed from the intent so they apply only
        // to this start.
        final int errorMsg = getIntent().getIntExtra("args.error", 0);
        skipAnonymousLogin = getIntent().getBooleanExtra("skip_anonimous", false);
        asnonymousToken = session.getAnonymousToken();

        getIntent().removeExtra("args.error");
        getIntent().removeExtra("skip_anonimous");

        // selectLoginFragment may run here before playbackFragment and fullScreenInfoFragment are
        // looked up below, so login-selection paths tolerate them being null.
        if (session.isLoadMacPromiseCalled()) {
            ItvLog.d("SingleActivity", "isLoadMacPromiseCalled(), call selectLoginFragment()");
            selectLoginFragment(errorMsg, null);
        } else {
            // Login selection waits for the vendor MAC load and runs on success and on error,
            // after reading the MAC-for-OTT flag.
            session.finishLoadVendorMacPromise().subscribe(new Promise.UICallback<Void>(SingleActivity.this) {

                private void processOnReady() {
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
        // The playback fragment comes from the layout and gets this activity as its delegate.
        playbackFragment = (PlaybackFragment) fm.findFragmentById(R.id.playback_controls_fragment);
        playbackFragment.setPlaybackDelegate(this);
        // The info fragment is added below the player and linked to the playback fragment.
        fullScreenInfoFragment = new FullScreenPlaybackInfo();
        fm.beginTransaction()
                .add(R.id.playback_below_container, fullScreenInfoFragment, "FullScreenPlaybackInfo")
                .commit();
        fullScreenInfoFragment.setPlayableListener(playbackFragment);

        playbackContainer = findViewById(R.id.activity_playback_container);
        mainContainer = findViewById(R.id.main);
        secondaryContainer = findViewById(R.id.secondary);
        // Called after the three containers are looked up.
        playbackFragment.onRootViewCreated();

        ViewGroup vgKeypad = findViewById(R.id.keypad_container);
        // The keypad view is inflated into its container and kept hidden until a number key
        // arrives.
        mKeypadChannelSwitchView = (KeypadChannelSwitchView) getLayoutInflater().inflate(R.layout.keypad_channel_switch, vgKeypad, false);
        mKeypadChannelSwitchView.setCallbacks(this);
        vgKeypad.addView(mKeypadChannelSwitchView);
        mKeypadChannelSwitchView.setVisibility(View.GONE);

        analyticsView = findViewById(R.id.player_analytics_view);
        updatePlayerAnalyticsViewVisibility();
        // Callbacks are removed in onDestroy.
        playerAnalyticsSettings.addCallbacks(playerAnalyticsStoreCallbacks);

        AnalyticsEventListenerImpl.applicationStarted(session);

        PpvUiMgr.getInstance().setContext(this);


        // Created here, registered in onResume and unregistered in onPause, so parental changes
        // are handled only while resumed.
        parentalChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    // A missing extra counts as locked; the auto-lock toast and refresh happen
                    // only when the lock was automatic.
                    boolean locked = intent.getBooleanExtra("PARENTAL_LOCKED", true);
                    if (locked) {
                        ParentalControlManager parentalControlManager = ItvSession.getInstance().getParental();
                        if (parentalControlManager != null && parentalControlManager.isLockedAutomatically()) {
                            Toast.makeText(SingleActivity.this, R.string.parental_auto_locked_message, Toast.LENGTH_LONG).show();
                            refreshEpgFragment();
                            refreshHome();
                        }
                    }

                    // Both locked and unlocked changes reload the explicit lineup and resync
                    // recommendations.
                    refreshLineupOnParental();
                    RecommendationService.scheduleSyncingRecommendations(context);
                }
            }

        };

        streamSaverActivityHelper = new StreamSaverActivityHelper(this);
        streamSaverActivityHelper.onCreate();
        mNeedRestart = false;

        // Interval comes from a minutes resource; zero disables data cleanup.
        dataCleanupInactivityIntervalMillis = TimeUnit.MINUTES.toMillis(getResources().getInteger(R.integer.data_cleanup_inactive_app_interval_minutes));
    }

    /**
     * Removes the runnables posted on Promise.HANDLER so they do not run after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        Promise.HANDLER.removeCallbacks(mCleanupDataRunnable);
        streamSaverActivityHelper.onDestroy();
        playerAnalyticsSettings.removeCallbacks(playerAnalyticsStoreCallbacks);
        super.onDestroy();
    }

    /**
     * Restarts analytics, reconnects the STB, resync and tracking listeners, registers the
     * parental receiver and, after a stop, resumes login state and may show the account chooser.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ItvLog.d("SingleActivity", "onResume");

        session.getAnalytics().resume();

        // These are no-ops until managers is set by login.
        ensureStbManager();
        setResyncCommandReceivedListener();
        ensureTrackingDataManager();

        registerReceiver(parentalChangeReceiver, new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE"));

        if (inappPipHelper != null) {
            inappPipHelper.onResume();
        }

        // Runs on the first resume and after each onStop.
        if (wasStopped) {
            if (null != getHomeFragment()) {
                viewSwitcher.requestFocus(View.FOCUS_FORWARD);
            }
            autoHideTrickplayBar();
            AccountListFragment accountsList = findAccountsListFragment();
            // An account list opened with the initial logged user is in charge, so waitHome is
            // skipped.
            boolean accountListWithForceCustomFlag = accountsList != null && accountsList.isWithInitialLoggedUser();

            if (LoginUtils.getLoggedIn(getLoginPreferences()) && !accountListWithForceCustomFlag) {
                waitHome();
            }

            showPushNotificationIfNeeded();

            // The chooser is shown on resume only for logged-in, non-anonymous sessions that do
            // not launch fullscreen, when the preference allows it and the switch-user deadline
            // has passed.
            if (isLoggedIn(this) && session.getSessionData() != null && isShowSwitchUsersScreenOnResumeEnabled()
                    && isShowUserTimerOver() && !session.getSessionData().isAnonymousLogin()
                    && !session.getSessionData().hasLaunchFullscreen()) {

                tryShowAccountsListOnTop = true;
                // Posted so the fragment transaction runs after resume completes; onPause clears
                // the flag to cancel it.
                handler.post(() -> {
                    if (tryShowAccountsListOnTop) {
                        tryShowAccountsListOnTop = false;
                        showAccountChooserOnTop("");
                    }
                });
            }
        }

        wasStopped = false;

        // Returning from visible-behind mode releases it and restores the remembered view; -1
        // matches no case.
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

    /**
     * Wires callbacks on every attach, including fragments restored after recreation.
     */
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

    private void setupRootContainerFocusHandler(BrowseFrameLayout browseFrameLayout, FrameLayout topFragmentContainer) {
        // Keeps focus inside the top fragment container while it shows any visible child
        browseFrameLayout.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                int childCount = getVisibleChildCount(topFragmentContainer);
                return childCount > 0 && topFragmentContainer.requestFocus(direction, previouslyFocusedRect);
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {
                // Focus moving into the top container itself needs no correction.
                if (child == topFragmentContainer)
                    return;

                // Focus landing elsewhere while the top container shows something is pulled back
                // on the next frame.
                if (getVisibleChildCount(topFragmentContainer) > 0) {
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
     * Starts the STB manager for this session, creates the player communicator once and attaches
     * it; an InstantiationException leaves the manager without it.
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
     * Instantiates and starts the STB manager only when the session has a result, MSCS is enabled
     * and no instance exists yet.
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

    /**
     * Registers this activity for resync, voice and remote key commands and the EAS controller for
     * EAS commands, when the session has MSCS.
     */
    private void setResyncCommandReceivedListener() {

        if (this.managers != null && managers.edge.getSessionResult() != null) {
            if (managers.sessionData.hasMSCS()) {
                try {
                    StbManager stbManager = StbManager.getInstance();
                    stbManager.setOnResyncCommandReceivedListener(this);

                    // The EAS controller comes from managers, so mEASController stays null until
                    // login.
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

    /**
     * Removes only the resync listener and the EAS listener; the voice, EAS command and remote
     * emulator registrations stay set.
     */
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

    /**
     * Detaches data updates and resync, pops the controls back-stack entry, stops the hide timer,
     * pauses analytics and unregisters the parental receiver.
     */
    @Override
    protected void onPause() {
        ItvLog.d("SingleActivity", "onPause");
        AbsDataManager.setDataUpdateListener(null);
        removeResyncCommandReceivedListener();
        // A "CONTROLS" entry is popped immediately so it does not remain after returning.
        if (getSupportFragmentManager().findFragmentByTag("CONTROLS") != null) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        stopInactiveEventRunnable();

        session.getAnalytics().pause();

        unregisterReceiver(parentalChangeReceiver);

        // Cancels an account chooser posted by onResume that has not run yet.
        tryShowAccountsListOnTop = false;

        super.onPause();
    }

    /**
     * Stores the new intent and, unless a restart is pending, acts on its details, play,
     * recommendation or search extras in that order of priority.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        logIntent(intent);

        // Read before setIntent replaces the current intent.
        final CommonInfo video = (CommonInfo) intent.getParcelableExtra("movie_details");
        setIntent(intent);

        // A restarting instance ignores the intent; the relaunch intent carries the playback
        // instead.
        if (isRestartingOrWillRestart()) {
            ItvLog.d("SingleActivity", "onNewIntent, isRestartingOrWillRestart return!");
            return;
        }

        // Posted so the handling runs after the caller returns, which also lets onCreate finish
        // first.
        Promise.HANDLER.post(() -> {
            final ItvFusionApp itvFusion = ItvFusionApp.getInstance();
            itvFusion.getSelectedMovie();
            if (video != null) {
                presentDetails(this, video, intent.getIntExtra("NotificationId", -1), intent.getStringExtra("SingleActivity.details_type"));
            }
            else if (intent.hasExtra("movie_play")) {
                // Playback starts only with a non-null movie_play extra, forced, and continues if
                // the intent's auto_play flag is set.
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

    /**
     * Converts a key carried in the intent into an emulated key press; on success the intent is
     * replaced with an empty one so the key is not replayed.
     */
    public boolean handleIntentWithKeyCode(Intent intent) {
        // Returns null when the intent holds no key, and the method then reports false.
        KeyEvent keyEvent = IntentWithKeyCodeHelper.getKeyEventFromIntent(intent, 0);
        boolean handled = false;

        ItvLog.d("SingleActivity", "handleIntentWithKeyCode() (data: %s) (keyEvent: %s)", intent, keyEvent);

        if (keyEvent != null) {
            handled = emulateKey(keyEvent.getKeyCode());
        }

        // Cleared whether or not a key was found.
        isKeyCodeCommingFromOutsideApp = false;

        if (handled) {
            // drop the handled key event from the current intent
            setIntent(new Intent());
        }

        return handled;
    }

    /**
     * Loads full details for the recommended URI and re-enters onNewIntent with them, so the
     * details branch presents them; an empty URI does nothing.
     */
    private void showDetailsFromRecommendation(Intent intent) {
        String movieUri = intent.getStringExtra("launcher_recommendation_movie_uri");
        if (TextUtils.isEmpty(movieUri)) return;
        CommonInfo info = new ItvCommonObject();
        info.setUri(movieUri);
        // Waits for the logged-in home, then asks the edge manager for details of an object
        // holding only the URI.
        hope(session.home().also(holder -> holder.edge.getDetailsPromise(info), null))
                .subscribe(new Promise.UICallback<CommonInfo>(this) {
                    @Override
                    protected void onArrival(CommonInfo details) {
                        // A copy of the original intent keeps its other extras while adding the
                        // details.
                        Intent detailsIntent = new Intent(intent);
                        detailsIntent.putExtra("movie_details", details);
                        SingleActivity.this.onNewIntent(detailsIntent);
                    }

                    @Override
                    protected void onError(Exception e) {
                        ItvLog.w("SingleActivity", "Failed getting detailed info");
                    }
                });
    }

    /**
     * Stores the playback extras of the current intent; onCreate copies them back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setPlayback(outState, getIntent());
    }

    /**
     * Works through back handlers in order: overlay, return to fullscreen, top fragment, home,
     * guidance, keypad, playback, then guided steps, and only falls to the framework when none
     * consumes the key.
     */
    @Override
    public void onBackPressed() {
        // A visible overlay is hidden and the key stops here.
        if (overlayInfoView != null && overlayInfoView.isShowing()) {
            overlayInfoView.hide(false);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        // With one screen above the recorded fullscreen count and playback active, back returns to
        // playback. Example: count recorded as 2 and 3 entries now, so the top entry is popped.
        if (goBackToFullscreen && backStackCount == fullscreenBackStackEntryCount + 1 && playbackFragment != null
                && playbackFragment.isActive()) {
            // The flag keeps the back-stack listener, which runs inside the immediate pop, from
            // showing the navigation view before playback is brought forward.
            mIsPresentingFragment = true;
            fm.popBackStackImmediate();
            mIsPresentingFragment = false;
            bringPlaybackToFront();
            playbackFragment.showControlsOverlay(false);
            return;
        }

        // handle back navigation in UI
        Fragment topFragment = getTopFragment();
        // The last fragment in the manager gets first refusal if it implements BackNavigation.
        if (topFragment instanceof BackNavigation && ((BackNavigation) topFragment).handleBackKey()) {
            return;
        }

        // handle back navigation from home fragment
        if (isMainViewToFront() && getHomeFragment() != null && getHomeFragment().handleBackKey()) {
            return;
        }

        // handle back navigation from virtual back button
        if (GuidanceContainerFragment.removeInstance(this)) return;
        // An open keypad is closed instead of navigating.
        if (mKeypadChannelSwitchView.isVisible()) {
            mKeypadChannelSwitchView.setVisibility(View.GONE);
            return;
        }
        // With playback in front, back is handled by onPlaybackBackPressed and not by the
        // framework.
        if (isPlaybackToFront()) {
            onPlaybackBackPressed();
            return;
        }
        GuidedStepSupportFragment top = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        int entryCount = fm.getBackStackEntryCount();
        // Leaving profile settings closes all guided steps and reloads the account list under
        // them, if that is the main fragment.
        if (top instanceof ProfileSettingsFragment) {
            finishGuidedStepFragments();
            Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
            if (mainFragment instanceof AccountListFragment) {
                ((AccountListFragment) mainFragment).reloadUserDataOnEdit();
            }
            return;
        } else if (top instanceof RatingsFragment) {
            if (hasPlayback()) {
                Promise.HANDLER.post(() -> getFullScreenInfoFragment().recheckParental(getCurrentPlayback(), false));
            }
        } else if (top != null && entryCount == 1) {
            if (!TextUtils.isEmpty(asnonymousToken)) {
                finishGuidedStepFragments();
                showAnonymousLoginFragment(R.id.main);
                return;
            } else if (enableAssistedLogin) {
                finishGuidedStepFragments();
                showAssistedLoginLaunchFragment("", R.id.main);
                return;
            }
        } else if (entryCount == 0) {
            // if the last screen is an active playback, resume it instead of leaving
            if (playbackFragment != null && playbackFragment.isActive() && !exitApplication()) {
                startPlayback(false, false);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Returns the fragment added last, or null when none is attached.
     */
    private Fragment getTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        return fragments.size() > 0 ? fragments.get(fragments.size() - 1) : null;
    }

    /**
     * Same as the container variant, targeting the main container.
     */
    public FragmentTransaction beginTransaction(Fragment fragment, String tag, boolean addToBackStack) {
        return beginTransaction(R.id.main, fragment, tag, addToBackStack);
    }

    /**
     * Builds, but does not commit, a replace transaction.
     */
    public FragmentTransaction beginTransaction(int containerId, Fragment fragment, String tag,
                                                boolean addToBackStack) {
        ItvLog.d("SingleActivity", String.format(Locale.US, "beginTransaction() (TAG: %s) (fragment: %s) (addToBackStack: %s)", tag, fragment, addToBackStack));
        FragmentManager fm = getSupportFragmentManager();
        // A non-null tag pops all back-stack entries from that tag upward, queued before this
        // transaction, so only one entry with the tag remains.
        if (tag != null) {
            //there should be only one instance (current instance)
            //to avoid multiple instances we should remove all previous
            fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerId, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        return ft;
    }

    /**
     * Detects the "content/home" launch, decides whether keys come from outside the app, starts
     * the stream saver, cancels the pending autoplay restart, schedules data cleanup and restarts
     * if one is due.
     */
    @Override
    protected void onStart() {
        ItvLog.d("SingleActivity", "onStart");
        super.onStart();
        Intent intent = getIntent();
        // Clearing the data also makes the outside-app check below false for this launch.
        if (intent != null && "content/home".equals(intent.getDataString())) {
            intent.setData(null);
            skipNavigateHomeKeyWhenAppWasInBackground = true;
        }
        // True only when this activity was the last one created and the intent still carries data.
        isKeyCodeCommingFromOutsideApp = !(!getClass().getSimpleName().equalsIgnoreCase(AndroidTvApp.getInstance().getLastCreatedActivityName())
                || intent == null || intent.getDataString() == null);

        //start StreamSaver if needed
        streamSaverActivityHelper.onStart();

        // Returning before RESTART_AFTER minutes cancels the restart posted in onStop.
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        scheduleDataCleanup(dataCleanupInactivityIntervalMillis);
        // A restart requested while stopped runs now that the activity is visible again.
        if (mNeedRestart) {
            mNeedRestart = false;
            restartActivity();
        }
    }

    /**
     * Clears the resync callback and held promises, releases shared managers unless restarting,
     * starts the switch-user and autoplay restart timers and pokes Watch Next.
     */
    @Override
    protected void onStop() {
        ItvLog.d("SingleActivity", "onStop");
        wasStopped = true;
        session.setResyncCallback(null);
        hopes.drop();
        unsubscribeOldThinkStuffConfigurationPromise();
        SourcedListRow.removeRunnables();
        isKeyCodeCommingFromOutsideApp = false;
        dismissEasPopup();

        // only reset if this is not due to an activity restart
        if (!isRestarting) {
            TrackingDataManager.release();
            StbManager.release();
        }
        // The switch-user deadline is set only when the account list is not already shown.
        if (isShowSwitchUsersScreenOnResumeEnabled() && findAccountsListFragment() == null) {
            setSwitchUserTimer();
        }

        //stop StreamSaver if needed
        streamSaverActivityHelper.onStop();
        // Pairs with the removal in onStart.
        startRestartAutoplayCounter();
        mUpdateWatchNext.poke();
        super.onStop();
    }

    /**
     * Loads stored accounts into the session before caching the list.
     */
    private void initSavedUsers() {
        session.getUsers().initStoredAccounts();
        users = session.getUsers().getAccounts();
    }

    /**
     * Forgets the session home so the relaunched instance logs in again.
     */
    public void restartActivityAndForgetHome() {
        session.forgetHome(Promise.Amnesia.FULL);
        restartActivity();
    }

    public void restartActivity() {
        restartActivity(0);
    }

    /**
     * Finishes this instance and starts a new one with the error id, the skip flag and, unless
     * reset, the current playback.
     */
    public void restartActivity(int error) {
        if (!isFinishing()) {
            // Set before finish() so this instance's onStop keeps the shared managers.
            isRestarting = true;
            finish();
            // relaunch

            //make sure we don't affect exit intent
            Intent relaunchIntent = new Intent(this, getClass());

            //don't forget bundle with details
            if (error != 0) {
                relaunchIntent.putExtra("args.error", error);
            }
            // The new instance reads and removes this extra in onCreate.
            relaunchIntent.putExtra("skip_anonimous", skipAnonymousLogin);

            // pass playback if there is any, unless it was explicitly set to not
            if (!mResetPlaybackOnActivityRecreate) {
                setPlayback(relaunchIntent, getIntent());
            }
            mResetPlaybackOnActivityRecreate = false;

            startActivity(relaunchIntent);
        }
    }

    /**
     * True while a restart is running, pending or the activity is finishing.
     */
    public boolean isRestartingOrWillRestart() {
        return isRestarting || mNeedRestart || isFinishing();
    }

    /**
     * Reads the playback keys written by setPlayback(Bundle, Intent); a missing NotificationId
     * reads as 0 here, while the Intent variant defaults to -1.
     */
    public static void setPlayback(Intent out, Bundle from) {
        setPlayback("setPlayback in Intent from Bundle", out, (CommonInfo) from.getParcelable("movie_play"),
                from.getInt("movie_position"), from.getString("playback_mode"),
                (ExtraStartPlaybackParams) from.getParcelable("extra_start_playback_params"),
                from.getBoolean("can_purchase_item"), from.getInt("NotificationId"),
                from.getBoolean("SingleActivity.auto_play"));
    }

    /**
     * Copies playback extras between intents with the same defaults the extras use elsewhere:
     * position 0, notification -1.
     */
    public static void setPlayback(Intent out, Intent from) {
        setPlayback("setPlayback in Intent from Intent", out, (CommonInfo) from.getParcelableExtra("movie_play"),
                from.getIntExtra("movie_position", 0), from.getStringExtra("playback_mode"),
                (ExtraStartPlaybackParams) from.getParcelableExtra("extra_start_playback_params"),
                from.getBooleanExtra("can_purchase_item", false), from.getIntExtra("NotificationId", -1),
                isAutoPlay(from));
    }

    /**
     * With a playable, extra params, purchase flag and notification id are kept from the target
     * intent; without one they become null, false and -1.
     */
    public static void setPlayback(String className, Intent out, CommonInfo from, int position, String mode) {
        setPlayback(className, out, from, position, mode,
                from != null ? (ExtraStartPlaybackParams) out.getParcelableExtra("extra_start_playback_params") : null,
                from != null && out.getBooleanExtra("can_purchase_item", false),
                from != null ? out.getIntExtra("NotificationId", -1) : -1,
                isAutoPlay(out));
    }

    /**
     * With a null playable the playable, mode and position extras are removed; the params,
     * purchase flag, notification id and autoplay flag are written in every case.
     */
    public static void setPlayback(String className, Intent out, CommonInfo from, int position, String mode,
                                   ExtraStartPlaybackParams params, boolean canPurchase, int notificationId, boolean autoplay) {
        if (from != null) {
            out.putExtra("movie_play", from);
            out.putExtra("movie_position", position);
            out.putExtra("playback_mode", mode);
        } else {
            out.removeExtra("movie_play");
            out.removeExtra("playback_mode");
            out.removeExtra("movie_position");
        }
        out.putExtra("extra_start_playback_params", params);
        out.putExtra("can_purchase_item", canPurchase);
        out.putExtra("NotificationId", notificationId);
        setAutoplay(out, autoplay);
        logPlayback(className, out);
    }

    /**
     * The saved position is set to -2 instead of the intent's position.
     */
    public static void setPlayback(Bundle b, Intent intent) {
        b.putParcelable("movie_play", intent.getParcelableExtra("movie_play"));
        b.putInt("movie_position", -2);
        b.putString("playback_mode", intent.getStringExtra("playback_mode"));
        b.putParcelable("extra_start_playback_params", intent.getParcelableExtra("extra_start_playback_params"));
        b.putBoolean("can_purchase_item", intent.getBooleanExtra("can_purchase_item", false));
        b.putInt("NotificationId", intent.getIntExtra("NotificationId", -1));
        b.putBoolean("SingleActivity.auto_play", isAutoPlay(intent));
        logPlayback("setPlayback in Bundle", intent);
    }

    /**
     * Schedule a restart.
     * <p/>
     * When live autotune is enabled, the activity is restarted on its next start, without the current playback.
     */
    private void restartAutoplay() {
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        if (LiveAutotuneHelper.Companion.enabled()) {
            ItvLog.d("SingleActivity", "restartAutoplay()");
            mNeedRestart = true;
            mResetPlaybackOnActivityRecreate = true;
        }
    }

    /**
     * Example: RESTART_AFTER of 30 posts the runnable 1,800,000 ms after onStop.
     */
    private void startRestartAutoplayCounter() {
        Promise.HANDLER.postDelayed(mRestartAutoplayRunnable, TimeUnit.MINUTES.toMillis(RESTART_AFTER));
    }

    /**
     * Replaces any pending cleanup; non-positive delays are ignored.
     */
    private void scheduleDataCleanup(long timeMs) {
        if (timeMs > 0L) {
            ItvLog.d("SingleActivity", "scheduleDataCleanup() after: " + timeMs);
            Promise.HANDLER.removeCallbacks(mCleanupDataRunnable);
            Promise.HANDLER.postDelayed(mCleanupDataRunnable, timeMs);
        }
    }

    /**
     * Clears application data, hides the EAS popup, marks logged out and shows the username screen
     * prefilled with the last server, username and password.
     */
    public void showLoginFragment(int errorStringId, String error) {
        ItvLog.d("SingleActivity", "showLoginFragment()");
        ItvFusionApp.cleanup();
        dismissEasPopup();
        LoginUtils.setLoggedIn(getLoginPreferences(), false);
        Bundle storedPrefs = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
        String server = storedPrefs.getString("server_url");
        String username = ItvSession.getInstance().getLastLoggedUsername();
        String password = ItvSession.getInstance().getLastLoggedPassword();
        int titleStringId;
        // With a predefined server the first screen asks for the server address.
        if (LoginUtils.hasPredefinedServer(this)) {
            titleStringId = R.string.server_address;
        } else {
            titleStringId = R.string.username;
        }
        UsernameFragment fragment = UsernameFragment.newInstance(titleStringId, null, server, username, password, errorStringId, error, false);
        finishGuidedStepFragments();
        FragmentManager manager = getSupportFragmentManager();
        // The loading screen is removed so it does not cover the login screen.
        Fragment loadingFragment = manager.findFragmentByTag("LoadingFragment");
        if (loadingFragment != null) {
            manager.beginTransaction().remove(loadingFragment).commit();
        }
        beginTransaction(R.id.main, fragment, "showLoginFragment_UsernameFragment", false).commit();
    }

    /**
     * Returns the stored server URL, which may be null or empty.
     */
    public String getPredefinedServer() {
        Bundle storedPrefs = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
        return storedPrefs.getString("server_url");
    }

    public void showCognitoFragment() {
        ItvLog.d("SingleActivity", "showCognitoFragment()");
        beginTransaction(CognitoAuthFragment.newInstance(false), "CognitoAuthFragment", false).commit();
    }

    /**
     * Shows the account list with stored prefs plus two flags for the list to read.
     */
    private void showChooserAuthFragment(boolean initiallyDoNotForceRequestAccount, boolean skipAutologinOnStart) {
        ItvLog.d("SingleActivity", "showChooserAuthFragment()");
        Bundle storedPrefs = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
        storedPrefs.putBoolean("initiallyDoNotForceRequestAccount", initiallyDoNotForceRequestAccount);
        storedPrefs.putBoolean("skipAutologinOnStart", skipAutologinOnStart);
        AccountListFragment fragment = new AccountListFragment();
        fragment.setArguments(storedPrefs);
        beginTransaction(fragment, "AccountListFragment", false).commit();
    }

    /**
     * Fetches smart highlight data for the program and presents the highlight home; an anonymous
     * session shows the login prompt over the content, and managers must be set.
     */
    public void showSmartHighlightFragment(CommonInfo program) {
        if (!getResources().getBoolean(R.bool.enable_smart_highlights_feature)) {
            return;
        }
        if (managers.sessionData.isAnonymousLogin()) {
            showAnonymousLoginFragment(android.R.id.content);
            return;
        }
        ItvLog.d("SingleActivity", "showSmartHighlightFragment()");
        // The request runs through a session promise; failure shows a toast.
        ItvSession.getInstance().makePromise(
                "promisePurchaseSinglePpv",
                () -> Promise.forValue(ItvSession.getInstance().getEdgeManager().getSmartHighlightData(getString(R.string.smart_highlight_server),
                        getString(R.string.smart_highlights_minerva_app_id),
                        getString(R.string.smart_highlights_minerva_app_key), program.getContentId()))
        ).subscribe(new Promise.UICallback<ItvSmartHighlightData>(this) {
            @Override
            protected void onArrival(ItvSmartHighlightData data) {
                SmartHighlightHome smartHighlightHome = new SmartHighlightHome();
                smartHighlightHome.setSmartHighlightData(program, data);
                SingleActivity.this.presentFragment(smartHighlightHome, "SmartHighlightHome");
            }

            @Override
            protected void onError(Exception e) {
                String text = SingleActivity.this.getResources().getString(R.string.smart_highlight_error_message);
                Toast toast = Toast.makeText(SingleActivity.this, text, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * The flag tells the server input screen whether it serves MAC-based OTT login.
     */
    private void serverInputFragment(boolean isLoginWithMacAddressForOtt) {
        ItvLog.d("SingleActivity", "serverInputFragment()");
        ServerInputFragment newInstance = new ServerInputFragment();
        Bundle args = new Bundle();
        args.putBoolean("isLoginWithMacAddressForOtt", isLoginWithMacAddressForOtt);
        newInstance.setArguments(args);
        beginTransaction(newInstance, "ServerInputFragment", false).commit();
    }

    /**
     * Both variants replace the main container with a login error fragment under one tag.
     */
    public void showErrorFragment(int itemsResId, String error, SessionDataManager.UsernameType loginType) {
        ItvLog.d("SingleActivity", "showErrorFragment()");
        LoginErrorFragment frag = LoginErrorFragment.newInstance(itemsResId, error, loginType);
        beginTransaction(frag, "LoginErrorFragment", false).commit();
    }

    public void showErrorFragment(String title, String error, SessionDataManager.UsernameType loginType) {
        ItvLog.d("SingleActivity", "showErrorFragment(): ");
        LoginErrorFragment frag = LoginErrorFragment.newInstance(title, error, loginType);
        beginTransaction(frag, "LoginErrorFragment", false).commit();
    }

	/**
	 * Closes top fragments, then shows the no-internet screen unless one is already visible; the
	 * Exception passed to the log records the caller's stack.
	 */
	public void showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase noInternetCase, String... messagList) {
		ItvLog.d("SingleActivity", "showNoInternetErrorFragment(): " + noInternetCase, new Exception());
		closeTopFragments();
		Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("NoInternetErrorFragment");
		if (fragmentByTag != null && fragmentByTag.isVisible()) {
			return;
		}
		beginTransaction(NoInternetErrorFragment.newInstance(noInternetCase, messagList), "NoInternetErrorFragment", false).commit();
	}

	/**
	 * True when the fragment is added, visible or not.
	 */
	private boolean hasNoInternetErrorFragment() {
		return getSupportFragmentManager().findFragmentByTag("NoInternetErrorFragment") != null;
	}

	/**
	 * Hides the overlay so it does not cover the no-internet screen.
	 */
	public void onAttachingNoInternetErrorFragment() {
		ItvLog.d("SingleActivity", "onAttachingNoInternetErrorFragment");
		if (overlayInfoView != null) {
			overlayInfoView.hide(false);
		}
	}

	/**
	 * Logs in with no account id, no top-container loading and no prior logout.
	 */
	public void login(ItvSession.LoginData result) {
		login(result, null, false, false);
	}

	public void login(ItvSession.LoginData result, String accountId, boolean mainContentOnTop, boolean clearAndShutdown) {
		login(result, accountId, mainContentOnTop, clearAndShutdown, null);
	}

	/**
	 * Queues a login: optionally logs out first, shows a loading screen, stores provisioned
	 * credentials, then resets the home and resolves the login promise, which leads to
	 * loginCallback.
	 */
	public void login(ItvSession.LoginData result, String accountId, boolean mainContentOnTop, boolean clearAndShutdown, ProvisionCredentialsResult provisionCredentials) {

		// The logout here skips the guided login screens.
		if (clearAndShutdown) {
			logout(true, false, false);
		}

		String lastLoggedAccountId = accountId;

		// Only a destroyed activity skips the login.
		switch (getLifecycle().getCurrentState()) {
			case INITIALIZED:
			case CREATED:
			case STARTED:
			case RESUMED:
				break;
			default:
				return;
		}

		// While the smart highlight prompt is busy with the user's choice the login is dropped.
		SmartHighlightsEndUserOptPrompt promptFragment = (SmartHighlightsEndUserOptPrompt)  getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt");
		if (promptFragment != null) {
			if (true == promptFragment.isShUserOptInProgress()) {
				ItvLog.d("SingleActivity", "Smart highlight prompt is in on display.Log in deferred...");
				return;
			}
		}

		ItvLog.d("SingleActivity", "starting login...");

		int fragmentContainerId = R.id.main;
		// Logging in to a specific account drops the current intent so its playback or details do
		// not run; playback stops unless this is an account-id login for that same account.
		if (!TextUtils.isEmpty(lastLoggedAccountId)) {
			setIntent(new Intent());
			boolean stopPlayback = true;
			// Re-login of the same account may place the loading screen in the top container so
			// the main content stays under it.
			if (result.type == SessionDataManager.UsernameType.ACCOUNT_ID && lastLoggedAccountId.equals(result.username)) {
				stopPlayback = false;
				if (mainContentOnTop) {
					fragmentContainerId = R.id.top_fragment_container;
				}
			}
			if (stopPlayback) {
				stopPlayback();
			}
		}

		// Top fragments are closed before the loading screen is added.
		closeTopFragments();
		if (getSupportFragmentManager().findFragmentByTag("LoadingFragment") == null) {
			beginTransaction(fragmentContainerId, LoadingFragment.newInstance(true), "LoadingFragment", false).commit();
		}
		// Provisioned credentials and the login data are saved before the login starts.
		if (provisionCredentials != null) {
			session.setProvisionCredentials(provisionCredentials);
			session.saveLoginData(result);
		}

		ItvSession.LoginData userInfo = result;
		// Order matters: waitHome forgets the old login promise result and subscribes
		// loginCallback before the promise is resolved with this data.
		session.forgetHome(Promise.Amnesia.FULL);
		waitHome();
		getLoginPromise().resolve(Promise.forValue(userInfo));

	}

	/**
	 * Without a stored server URL the server input screen is shown; otherwise login starts with
	 * that URL as the username argument and empty password and account id.
	 */
	public void managedLogin() {
		Bundle prevState = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
		String serverUrl = prevState.getString("server_url");
		if (TextUtils.isEmpty(serverUrl)) {
			serverInputFragment(isLoginWithMacForOtt);
		} else {
			login(generateLoginData(serverUrl, "", "", isLoginWithMacForOtt));
		}
	}

	/**
	 * Marks the login as anonymous so a failure shows the anonymous error screen.
	 */
	public void anonymousLogin() {
		Bundle prevState = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
		String serverUrl = prevState.getString("server_url");
		isAnonymousLogin = true;
		if (TextUtils.isEmpty(serverUrl)) {
			serverInputFragment(false);
		} else {
			login(generateLoginData(serverUrl , "", ""));
		}
	}

	/**
	 * Marks an account as selected, logs in against the saved server address and resolves the
	 * select-account promise with this account.
	 */
	public void logAnonymousAccount(UserAccountObject account) {
		setAccountSelected(true);
		login(generateLoginData(ItvEdgeManager.makeAddress(session.getSavedLoginData().address, session.getSavedLoginData().port, session.getSavedLoginData().https), account.getAccountId(), ""));
		getSelectAccountPromise().resolve(Promise.forValue(account));
	}

	public void logout(boolean forgetCredentials, boolean forgetLastLogin) {
		logout(forgetCredentials, forgetLastLogin, true);
	}

	/**
	 * Clears application and image caches, recently watched data and the session, optionally
	 * forgets credentials and the last login, resets login prefs and push state, drops the pending
	 * playable and starts a new login.
	 */
	public void logout(boolean forgetCredentials, boolean forgetLastLogin, boolean showGuidedStep) {
		AndroidTvApp.getInstance().clear();
		getAnalyticsListener().onLogout();

		RecommendationService.cleanUpRecommendations(this);

		final ItvSession session = ItvSession.getInstance();
		session.getImageManager().clearHardCache();
		final EpgDataManager epg = session.getEpg();
		if (epg != null) {
			epg.getRecentlyWatchedChannelManager().logout();
		}
		session.shutdown();
		// Forgetting the last login applies only when credentials are forgotten too.
		if (forgetCredentials) {
			session.clearProvisionCredentials();
			clearCredentials(true);
			if (forgetLastLogin) {
				session.clearLastLoggedCredentials();
			}
		}
		LoginUtils.setLastLoggedAccountId(getLoginPreferences(), null);
		LoginUtils.setLoggedIn(getLoginPreferences(), false);
		PushNotifications.logout();
		AndroidTvApp.cancelLockParentalCheck();

		// Removes movie_play so a later start does not replay it.
		removeIntentPlayeble();

		initiateLogin(showGuidedStep);
	}

	/**
	 * Refreshes the home and rechecks parental rules for current playback under the newly chosen
	 * account.
	 */
	private void afterReturningFromAccountsListOnTop() {
		refreshHome();
		if (hasPlayback()) {
			onParentalCheck(getCurrentPlayback());
		}
	}

	/**
	 * Closes the chooser and top fragments, optionally selects the home menu, then refreshes.
	 */
	public void backFromAccountsListOnTop(boolean goToTvMenu) {
		closeTopFragments();
		if (goToTvMenu) {
			selectHome();
		}
		afterReturningFromAccountsListOnTop();
	}

	/**
	 * Closes guided steps, the chooser on top and the overlay.
	 */
	public void closeTopFragments() {
		finishGuidedStepFragments();
		removeAccountChooserOnTop();
		overlayInfoView.hide(false);
	}

	/**
	 * Returns null when no fragment has the tag or it is of another type.
	 */
	public AccountListFragment findAccountsListFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("AccountListFragment");
		return fragment instanceof AccountListFragment ? (AccountListFragment) fragment : null;
	}
	public void onUserAccountDeleted(String accountId) {
		final AccountListFragment accountListFragment = findAccountsListFragment();
		if (accountListFragment != null) {
			accountListFragment.onUserAccountDeleted(accountId);
		}
	}

	/**
	 * An existing chooser deletes the given user or refreshes its accounts; otherwise a new one
	 * opens in the top container with the current account as initial user and autologin skipped.
	 */
	public void showAccountChooserOnTop(String userIdToBeDeleted) {
		AccountListFragment accountListFragment = (AccountListFragment) getSupportFragmentManager().findFragmentByTag("AccountListFragment");
		if (accountListFragment != null) {
			ItvLog.d("SingleActivity", "showAccountChooserOnTop - there is already AccountListFragment added");
			if (!TextUtils.isEmpty(userIdToBeDeleted)) {
				accountListFragment.deleteUser(userIdToBeDeleted);
			} else {
				accountListFragment.tryRefreshAccounts();
			}
			return;
		}
		Bundle bundle = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
		bundle.putString("initialLoggedUserAccountId", session.getSessionData().getAccountId());
		bundle.putBoolean("skipAutologinOnStart", true);
		bundle.putString("userIdToBeDeleted", userIdToBeDeleted);
		accountListFragment = new AccountListFragment();
		accountListFragment.setArguments(bundle);

		// The back-stack name "accountsListOnTop" is what removeAccountChooserOnTop pops.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.top_fragment_container, accountListFragment, "AccountListFragment");
		transaction.addToBackStack("accountsListOnTop").commit();
	}

	/**
	 * Skipped once state is saved, since an immediate pop then throws.
	 */
	public void removeAccountChooserOnTop() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager != null && !fragmentManager.isStateSaved()) {
			fragmentManager.popBackStackImmediate("accountsListOnTop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Replaces the root container and adds a back-stack entry, so back closes the page.
	 */
	public void showAboutPage() {
		aboutPageFragment = new AboutPageFragment();
		aboutPageFragment.setManagers(managers);
		FragmentTransaction ft;
		ft = getSupportFragmentManager().beginTransaction();

		ft.replace(R.id.activity_main_view, aboutPageFragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Unsubscribes push, resets the home and either shows the login screens or, without them,
	 * clears account selection, stops playback and pops anonymous screens.
	 */
	public void initiateLogin(boolean showGuidedStep) {
		PushNotifications.unsubscribe();
		waitHome();
		// Once logging in again, anonymous login is not started automatically.
		skipAnonymousLogin = true;
		if (showGuidedStep) {
			selectLoginFragment(0, null);
		} else {
			// no account is selected while on the login screen
			setAccountSelected(false);
			if (playbackFragment != null) {
				playbackFragment.stopPlayback();
			}
			// mSelectAccountPromise could be unresolved since we may logout before account selection
			// next login will get selected account from this stored promise
			getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
			popAnonymousFragments();
		}
	}

	public void openDeviceSettings() {

		addGuidedStepFragmentInContainer(new DeviceSettingsFragment());
	}

	/**
	 * Pops back stack entries until the root container is empty, or until there is nothing left
	 * to pop; a fragment there that is not on the back stack stays.
	 */
	private void removeFragmentsInRootContainer() {
		// Pops one entry at a time so each check sees the updated container.
		FragmentManager fm = getSupportFragmentManager();
		while (fm.findFragmentById(R.id.activity_main_view) != null) {
			if (!fm.popBackStackImmediate()) {
				break;
			}
		}
	}

	/**
	 * Adds a guided step over the root container.
	 */
	public void addGuidedStepFragmentInContainer(GuidedStepSupportFragment fragment) {
		GuidedStepSupportFragment.add(getSupportFragmentManager(), fragment, R.id.activity_main_view);
	}

	/**
	 * Shows an error dialog over the root container; a title id of 0 gives no title, and any
	 * previous error entry is popped first so only one remains.
	 */
	public void showErrorFragmentInContainer(int titleResourceId, int descriptionResourceId, int iconResourceId, boolean isAutoClose, ErrorFragment.Callbacks callbacks) {
		String title = (titleResourceId != 0) ? ErrorStringHelper.getString(this, titleResourceId) : null;
		String description = ErrorStringHelper.getString(this, descriptionResourceId);
		String botonText = getString(R.string.generic_btn_ok);
		ErrorFragment errorFragment = ErrorFragment.newInstance(title, description, null, false, iconResourceId, botonText, isAutoClose);
		errorFragment.setCallbacks(callbacks);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStack("ErrorFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction().add(R.id.activity_main_view, errorFragment, "ErrorFragment").addToBackStack("ErrorFragment").commit();
	}

	public void showErrorFragmentInContainer(int descriptionResourceId, boolean isAutoClose, ErrorFragment.Callbacks callbacks) {
		showErrorFragmentInContainer(0, descriptionResourceId, 0, isAutoClose, callbacks);
	}

	/**
	 * Replaces the given container with an auto-closing error message under the back-stack name
	 * "ErrorFragment".
	 */
	public void showErrorFragmentInContainer(int containerId, String message) {
		ErrorFragment errorFragment = ErrorFragment.newInstance(null, message, null, false, 0, null, true, true);
		getSupportFragmentManager().beginTransaction().replace(containerId, errorFragment).addToBackStack("ErrorFragment").commit();
	}

	/**
	 * Created lazily and kept in a static field; see mLoginPromise.
	 */
	private Promise<ItvSession.LoginData> getLoginPromise(){
		if (mLoginPromise == null) {
			mLoginPromise = Promise.forLater();
			mLoginPromise.setTag("SingleActivity.mLoginPromise");
		}
		return mLoginPromise;
	}

	/**
	 * The session calls this to wait for credentials; login() resolves the promise.
	 */
	@Override
	public Promise<ItvSession.LoginData> promiseLoginData(ItvSession session) {
		return getLoginPromise();
	}

	/**
	 * With a non-empty account list the login promise is forgotten and, if no account is chosen
	 * yet, the chooser opens; the select-account promise is returned in every case.
	 */
	@Override
	public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData result, List<UserAccountObject> userAccountObjects) {
		if (userAccountObjects != null && userAccountObjects.size() > 0) {
			getLoginPromise().forgetResult(Promise.Amnesia.FULL);
			// The account chooser is opened only when no account has been picked yet, so an
			// anonymous or preselected account is not asked for twice.
			// (the session asks on its network thread; the chooser is opened on the main thread)
			if (!mAccountSelected) runOnUiThread(() -> {
				popAnonymousFragments();
				selectLoginFragment(0, null, true, false);
			});
		}

		return getSelectAccountPromise();
	}

	/**
	 * Created lazily; forgotten before each new account choice.
	 */
	public Promise<UserAccountObject> getSelectAccountPromise() {
		if (mSelectAccountPromise == null) {
			mSelectAccountPromise = Promise.forLater();
			mSelectAccountPromise.setTag("SingleActivity.mSelectAccountPromise");
		}
		return mSelectAccountPromise;
	}

	/**
	 * Finishes every guided step fragment, if one is current.
	 */
	private void finishGuidedStepFragments() {
		GuidedStepSupportFragment guidedStepSupportFragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
		if (guidedStepSupportFragment != null) {
			guidedStepSupportFragment.finishGuidedStepSupportFragments();
		}
	}

	/**
	 * Chooses the login screen without forcing the account list; whether autologin is skipped
	 * follows the switch-user-on-resume setting.
	 */
	public void selectLoginFragment(int errDescriptionId, String errorMessage) {
		selectLoginFragment(errDescriptionId, errorMessage, false, isShowSwitchUsersScreenOnResumeEnabled());
	}

	/**
	 * Picks the first login screen that applies: existing screens are kept, a logged-in home
	 * triggers a restart, stored accounts show the chooser, and otherwise offline, managed,
	 * anonymous, assisted, COGNITO or username login in that order.
	 */
	private void selectLoginFragment(int errDescriptionId, String errorMessage, boolean showAccountsList, boolean additionalShowAccountList){
		final Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
		ItvLog.d("SingleActivity", "mainFragment is: " + mainFragment);
		// A username screen already in main is left as it is.
		if (mainFragment instanceof UsernameFragment) {
			ItvLog.d("SingleActivity", "showLoginFragment() already shown");
			return;
		}
		// An account list already in main is refreshed instead of replaced.
		if (mainFragment instanceof AccountListFragment) {
			ItvLog.d("SingleActivity", "showChooserAuthFragment() already shown");
			((AccountListFragment) mainFragment).refresh();
			return;
		}
		// With a home present, the activity restarts with the error id so the new instance chooses
		// the login screen.
		if (getHomeFragment() != null) {
			restartActivity(errDescriptionId);
			return;
		}

		if (playbackFragment != null) {
			playbackFragment.stopPlayback();
		}
		ItvLog.d("SingleActivity", "selectLoginFragment, isLoginWithMacForOtt=" + isLoginWithMacForOtt);
		boolean isDisplayMessage = (errDescriptionId != 0);
		// Any earlier account choice is forgotten before a new one can be made.
		getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
		List<UserAccountObject> accounts = session.getUsers().getAccounts();
		final SessionDataManager.UsernameType loginType = ItvSession.getInstance().getLoginType();
		// Stored accounts with a saved server address lead to the chooser, or for an anonymous
		// session straight to login with the first account.
		if (accounts != null && accounts.size() > 0 
				&& session.getSavedLoginData() != null && !TextUtils.isEmpty(session.getSavedLoginData().address)) {
			if (session.getSessionData() != null && session.getSessionData().isAnonymousLogin()) {
				logAnonymousAccount(accounts.get(0));
			} else {
				showChooserAuthFragment(showAccountsList, additionalShowAccountList);
				if (isDisplayMessage) {
					Toast.makeText(this, errDescriptionId, Toast.LENGTH_LONG).show();
				}
			}
		} else if (!SharedUtils.isConnectedToInternet(this)) {
			showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.PROFILE_SELECTION, loginType.value);
		} else if (isDisplayMessage && (mManagedDevices || loginType == SessionDataManager.UsernameType.COGNITO || isLoginWithMacForOtt && !session.isLoginWithMacForOttFailed())) {
			ItvLog.d("SingleActivity", "selectLoginFragment() showErrorFragment()");
			showErrorFragment(errDescriptionId, errorMessage, loginType);
		} else if (mManagedDevices || (isLoginWithMacForOtt && !session.isLoginWithMacForOttFailed())) {
			ItvLog.d("SingleActivity", "selectLoginFragment() managedLogin()");
			managedLogin();
		} else if (!TextUtils.isEmpty(asnonymousToken)) {
			if (skipAnonymousLogin) {
				showAnonymousLoginFragment(R.id.main);
			} else {
				anonymousLogin();
			}
		} else if(enableAssistedLogin) {
			showAssistedLoginLaunchFragment(errorMessage, R.id.main);
		} else if (loginType == SessionDataManager.UsernameType.COGNITO) {
			showCognitoFragment();
		} else {
			ItvLog.d("SingleActivity", "selectLoginFragment() showLoginFragment()");
			showLoginFragment(errDescriptionId, errorMessage);
		}
	}

	/**
	 * Resets the login promise and subscribes loginCallback to a fresh session home exactly once.
	 */
	private void waitHome() {
		getLoginPromise().forgetResult(Promise.Amnesia.FULL);
		// Unsubscribing first keeps loginCallback from being registered twice on the same home
		// promise.
		session.home().unsubscribe(loginCallback);
		// The recently watched row is removed when no home exists, since loginCallback adds it
		// again with the home.
		if (getHomeFragment() == null && recentlyWatchedFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(recentlyWatchedFragment).commit();
			recentlyWatchedFragment = null;
		}
		hope(session.home()).subscribe(loginCallback);
	}

	/**
	 * Keeps the update URL from the error; isFireTV devices get a message screen without a URL,
	 * others the URL screen.
	 */
	public void showUpdateScreen(Exception exp) {
		loginRestrictedUpdateUrl = EdgeCommError.getAdditionalInfo(exp);
		if (isFireTV()) {
			showUpdateFragment(getString(R.string.update_needed),
					getString(R.string.update_application_visit_store_msg),
				null);
		} else {
			showUpdateFragment(loginRestrictedUpdateUrl);
		}
	}

	/**
	 * Removes the update screen and returns to login selection with autologin skipped.
	 */
	public void closeUpdateScreen() {
		removeFragmentByTag("UpdateFragment");
		selectLoginFragment(0, null, false, true);
	}

	/**
	 * Does nothing when no fragment has the tag.
	 */
	private void removeFragmentByTag(String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			fragmentManager.beginTransaction().remove(fragment).commit();
		}
	}

	private void hideLoadingFragment() {
		removeFragmentByTag("LoadingFragment");
	}

	private boolean isFireTV() {
		PackageManager pm = getPackageManager();
		return pm.hasSystemFeature("amazon.hardware.fire_tv");
	}

	/**
	 * Safe to call before any promise exists.
	 */
	private void unsubscribeOldThinkStuffConfigurationPromise() {
		if (thinkStuffConfigurationPromise != null) {
			thinkStuffConfigurationPromise.unsubscribe(thinkStuffConfigurationPromiseCallback);
		}
	}

    /**
     * Loads the latest cached push notification and shows it, only when push is set up, a home
     * exists and the notification activity is not already counted as shown.
     */
    public void showPushNotificationIfNeeded() {
        if (!PushNotifications.isInitialized()) return;

        if (getHomeFragment() == null) return;

        if (AndroidTvApp.getInstance().isPushNotificationActivityConsideredAsShown()) return;

        // Only one load runs at a time; the field is cleared on success and failure so the next
        // call can load again.
        if (mLatestNotificationPromise == null && managers != null) {
            mLatestNotificationPromise = managers.itvSession.makePromise("loadLatestNotification", () -> Promise.forValue(PushNotificationsCache.getInstance().loadLatestNotification()));
            mLatestNotificationPromise.subscribe(new Promise.UICallback<PushNotificationPayload>(this) {
                @Override
                protected void onArrival(PushNotificationPayload result) {
                    mLatestNotificationPromise = null;
                    if (result != null) {
                        NotificationConfig.showNotification(SingleActivity.this, result);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    mLatestNotificationPromise = null;
                    ItvLog.w("SingleActivity", "Failed to laod latest push notification", e);
                }
            });
        }
    }

    /**
     * Saves the account and login data as the last login, and refreshes the cached accounts when
     * the manager has them.
     */
    protected void saveLogin(UserAccountObject selectedAccount, ItvSession.LoginData data) {
        UsersDataManager userManager = session.getUsers();
        LoginUtils.updateLastLoggedUser(getLoginPreferences(), userManager, selectedAccount, data, saveEachPassword);
        if (userManager.areAccountsAvailable()) {
            users = new ArrayList<>(userManager.getAccounts());
        }
    }

    /**
     * Drops cached accounts and clears login data; clearSavedLogin also removes the saved login.
     */
    protected void clearCredentials(boolean clearSavedLogin) {
        users = null;
        LoginUtils.clearLogin(session, clearSavedLogin, getLoginPreferences());
    }

    protected SharedPreferences getLoginPreferences() {
        return getLoginPreferences(this);
    }

    /**
     * Login preferences live in a private file named after this class.
     */
    public static SharedPreferences getLoginPreferences(Context context) {
        return context.getSharedPreferences(SingleActivity.class.getName(), MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return LoginUtils.getLoggedIn(getLoginPreferences(context));
    }

    public void setAccountSelected(boolean accountSelected) {
        mAccountSelected = accountSelected;
    }

    /**
     * Created on first use and cached; the type depends on mManagedDevices at that moment.
     */
    private ItvScreenDevice getCurrentScreenDevice() {
        ItvScreenDevice ret = screenDevice;
        if (ret != null) {
            return ret;
        }

        if (mManagedDevices) {
            ret = new ItvAndroidStbDevice();
        } else {
            ret = new ItvAndroidStationaryDevice();
        }

        return (screenDevice = ret);
    }

    /**
     * Promises passed here are held by hopes and dropped as a group in onStop.
     */
    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    /**
     * Clears credentials for errors that need it, builds a device-id line from the extra info,
     * then shows the anonymous error screen or the login selection with the message.
     */
    public void showError(int errorCode, String requestId) {
        if (EdgeCommError.isErrorRequiringClearCredentials(errorCode)) {
            clearCredentials(true);
        }
        // This error clears credentials but keeps the saved login.
        if (errorCode == R.string.email_login_required) {
            clearCredentials(false);
        }
        String deviceIdError = null;
        if (requestId != null) {
            deviceIdError = getString(R.string.generic_lbl_device_id) + requestId;
        }
        setAccountSelected(false);
        // The first anonymous failure shows the anonymous error screen; later ones use the normal
        // login selection.
        if (isAnonymousLogin && !skipAnonymousLogin) {
            isAnonymousLogin = false;
            showAnonymousErrorFragment(deviceIdError);
        } else {
            skipAnonymousLogin = true;
            selectLoginFragment(errorCode, deviceIdError, false, true);
        }
    }

    @Override
    public void presentDetails(CommonInfo model, View collectionView) {
        presentDetails(this, model, -1, false);
    }

    /**
     * A stripe's "see all" is handled by seeAllClickProcess.
     */
    @Override
    public void presentDetails(Stripe stripe, View seeAllView) {

        seeAllClickProcess(stripe);

    }

    public void seeAllClickProcess(Stripe stripe) {
        // Target type 3 selects the home header for the stripe's page, 5 the EPG, 6 opens the app
        // with the target id; any other value opens the apps menu or a filter grid.
        switch (stripe.button.targetType) {
            case 3:
                if (!isMainViewToFront()) {
                    closeSecondaryViewsAndShowMain();
                }
                getHomeFragment().selectHeaderByPageId(stripe);
                break;

            case 5: {
                if (!isMainViewToFront()) {
                    closeSecondaryViewsAndShowMain();
                }
                getHomeFragment().selectEPG();
                break;
            }

            case 6: {
                openApp(stripe.button.targetObjectId);
                break;
            }

            default:
                if (APPLICATION_STRIPE_SHOW_ALL_OPENS_APPS && stripe.contentType == Stripe.ContentType.APPLICATION) {
                    TvUtils.openAppsMenu(this);
                } else {
                    presentGOPFragment(stripe, getDetailsType(stripe.category, false));
                }
                break;
        }
    }

    private void closeSecondaryViewsAndShowMain() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops one entry at a time until the secondary container is empty or nothing is left to
        // pop; each pop is immediate so the check sees the updated state.
        while (fm.findFragmentById(R.id.secondary) != null) {
            if (!fm.popBackStackImmediate()) {
                break;
            }
        }
        showNavigation();
    }

    /**
     * Starts the app with a link carrying the app-stripe launch event.
     */
    public static void openApp(Context context, AppLibraryItem item) {
        TvUtils.startApplication(context,
                AppLibraryItem.constructLinkWithParams(item,
                        AppLibraryItem.findEventByAppItem(AppLibraryItem.AppEvents.Source.AppStripe, item)));
    }

    /**
     * Looks up the app by id in the session's app list; no match does nothing.
     */
    private void openApp(final String id) {

        managers.sessionData.getAppListPromise().subscribe(new Promise.UICallback<List<CommonInfo>>(this) {
            @Override
            protected void onArrival(List<CommonInfo> r) {
                //noinspection unchecked
                List<AppLibraryItem> apps = (List) r;
                for (AppLibraryItem app : apps) {
                    if (app.getId().equals(id)) {
                        openApp(SingleActivity.this, app);
                        break;
                    }
                }
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.e("SingleActivity", "Can't open app '" + id + "'", e);
            }
        });

    }

    /**
     * Only single recordings have a parent, their season; other models return null.
     */
    private static CommonInfo getParentModel(CommonInfo model) {
        if (model instanceof SingleRecording)
            return ((SingleRecording) model).getParentSeason();
        return null;
    }

    /**
     * Writes the details extras read by onNewIntent; model must not be null.
     */
    public static void setIntentExtras(Intent intent, CommonInfo model, String detailsType, int notificationId) {
        intent.putExtra("movie_details", model);
        intent.putExtra("SingleActivity.details_type", detailsType);
        intent.putExtra("NotificationId", notificationId);
        intent.putExtra("EXTRA_IS_TV_OBJECT", model.getType().isTVObject());
        intent.putExtra("movie_parent", getParentModel(model));
    }

    //region public interface:

    // to present details based on type of object provided

    public static void presentDetails(Activity context, CommonInfo model, int notificationId, boolean isStripeWithEpisodes) {
        // Chooses the details type from the model before delegating.
        presentDetails(context, model, notificationId, getDetailsType(model, isStripeWithEpisodes));
    }

    /**
     * A null model falls back to the global parental lock, which requires managers.
     */
    public boolean isParentallyLocked(CommonInfo model) {
        return model != null ?
                model.isRestricted() :
                managers.parental.isLocked();
    }

    /**
     * Resolves at once for unlocked content; otherwise shows one parental screen and returns its
     * unlock promise, reusing the screen if it is already shown.
     */
    public Promise<CommonInfo> unlockParental(CommonInfo model) {
        if (!isParentallyLocked(model))
            return Promise.forValue(model);
        if (!isFragmentWithTagShown("UnlockParentalFragment")) {
            final ParentalFragment fragment = ParentalFragment.newInstance(model);
            // Posting through the playback view presents the screen after the current call
            // returns; the view must exist.
            playbackFragment.getView().post(() -> presentFragment(fragment, "UnlockParentalFragment"));
            return fragment.getUnlockPromise();
        } else {
            return ((ParentalFragment) getSupportFragmentManager().findFragmentByTag("UnlockParentalFragment")).getUnlockPromise();
        }
    }

    /**
     * Inside this activity the model is unlocked and then shown in the secondary view; from any
     * other activity a new intent with the details extras starts this one.
     */
    public static void presentDetails(Activity context, CommonInfo model, int notificationId, String detailsType) {
        if (model == null) return;
        if (detailsType == null) detailsType = getDetailsType(model, false);
        // The details run only after the parental unlock resolves; a cancelled unlock shows
        // nothing.
        if (context instanceof SingleActivity) {
            SingleActivity singleActivity = (SingleActivity) context;
            final String finalDetailsType = detailsType;
            singleActivity.hope(singleActivity.unlockParental(model)).subscribe(new Promise.UICallback<CommonInfo>(context) {
                @Override
                protected void onArrival(CommonInfo unlocked) {
                    Fragment secondaryFragment = singleActivity.getSupportFragmentManager()
                            .findFragmentById(R.id.secondary);
                    boolean displaysSameContentAlready;
                    // Only a VideoDetailsFragment already in the secondary container can be
                    // reused, when it shows the same content.
                    if ("VideoDetailsFragment".equals(finalDetailsType) && secondaryFragment instanceof VideoDetailsFragment) {
                        VideoDetailsFragment videoDetailsFragment = (VideoDetailsFragment) secondaryFragment;
                        displaysSameContentAlready = videoDetailsFragment.isDisplayingSameContent(model);
                    } else {
                        displaysSameContentAlready = false;
                    }
                    if (displaysSameContentAlready) {
                        singleActivity.showSecondaryView();
                        // No new back-stack entry is added, so the recorded fullscreen count drops
                        // by one. Example: 3 entries and a count of 3 becomes 2, and back then
                        // returns to playback.
                        if (singleActivity.goBackToFullscreen) {
                            singleActivity.setFullscreenBackStackEntryCount(singleActivity.fullscreenBackStackEntryCount - 1);
                        }
                    } else {
                        singleActivity.presentDetailsFragment(model, finalDetailsType);
                    }
                }

                @Override
                protected void onError(Exception e) {

                }
            });
        } else {
            Intent intent = new Intent(context, SingleActivity.class);
            setIntentExtras(intent, model, detailsType, notificationId);
            context.startActivity(intent);
        }
    }
    //endregion

    //region util
    private static String getDetailsType(CommonInfo model, boolean isStripeWithEpisodes) {
        // Series items show the series screen unless the stripe lists episodes, seasons the live
        // seasons screen, parent objects the filter grid and smart highlight objects the highlight
        // home; all else gets video details.
        if (model instanceof ItvVodSeriesObject)
            return isStripeWithEpisodes ? "VideoDetailsFragment" : "VodSeriesFragment";

        if (model instanceof VodAsset) {
            VodAsset vodAsset = (VodAsset) model;
            if (!TextUtils.isEmpty(vodAsset.getSeriesUri())) {
                return isStripeWithEpisodes ? "VideoDetailsFragment" : "VodSeriesFragment";
            }
        }
        if (model instanceof ItvTvSeasonItemObject || model instanceof SeasonRecording)
            return  isStripeWithEpisodes ? "VideoDetailsFragment" : "LiveSeasonsFragment";

        if (model instanceof ItvParentObject)
            return "VodFiltersFragment";

        if (model instanceof ItvSmartHighlightObject)
            return "SmartHighlightHome";

        return "VideoDetailsFragment";
    }

    public void presentSearch(String request, String sourceForLogging) {
        presentSearch(request, null, sourceForLogging);
    }

    /**
     * The optional filter type is passed by name; the source string goes in as search_filters.
     */
    public void presentSearch(String request, ItvObjectType filterType, String sourceForLogging) {
        Bundle args = new Bundle();
        args.putString("query", request);
        if (filterType != null) args.putString("query_type", filterType.name());
        args.putString("search_filters", sourceForLogging);
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(args);
        presentFragment(searchFragment, "SearchFragment");
    }

    /**
     * Returns the first visible fragment in the manager's order, or null.
     */
    public Fragment getVisibleFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Builds the details fragment for the given type with shared arguments and presents it in the
     * secondary container.
     */
    private void presentDetailsFragment(CommonInfo model, String detailsType) {
        boolean isTv = model.getType().isTVObject();
        Fragment fragment = null;
        Bundle args = VideoDetailsFragment.makeArguments(model, getParentModel(model), isTv);
        switch (detailsType) {
            case "LiveSeasonsFragment":
                fragment = new LiveSeasonsFragment();
                break;
            case "VodSeriesFragment":
                fragment = new VodSeriesFragment();
                break;
            case "SmartHighlightHome":
                // reuse an already added smart highlight screen if there is one
                fragment = getSupportFragmentManager().findFragmentByTag("SmartHighlightHome");
                if (fragment != null) {
                    fragment.setArguments(args);
                    presentFragmentNoBackstack(fragment, detailsType);
                    return;
                }
                // Without an existing highlight screen the data is fetched and presented later, so
                // nothing is presented here.
                showSmartHighlightFragment(model);
                break;
            default:
                fragment = new VideoDetailsFragment();
                break;
        }
        if (fragment != null) {
            fragment.setArguments(args);
            presentFragment(fragment, detailsType);
        }
    }

    /**
     * The filter grid for a stripe is presented under the given details type tag.
     */
    private void presentGOPFragment(Stripe stripe, String detailsType) {
        Fragment fragment = VodFiltersFragment.newInstance(stripe);
        presentFragment(fragment, detailsType);
    }

    public void presentFragment(Fragment fragment, String tag) {
        presentFragment(fragment, tag, true);
    }

    public void presentFragmentNoBackstack(Fragment fragment, String tag) {
        presentFragment(fragment, tag, false);
    }

    /**
     * Replaces the secondary container and shows the secondary view; the flag is set while doing
     * so for the back-stack listener.
     */
    public void presentFragment(Fragment fragment, String tag, boolean backStack) {
        final FragmentManager fm = getSupportFragmentManager();
        mIsPresentingFragment = true;

        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.secondary, fragment, tag);
        if (backStack) transaction.addToBackStack(tag);
        transaction.commit();
        showSecondaryView();
        mIsPresentingFragment = false;
    }
    //endregion

    public void stopPlayback() {
        playbackFragment.stopPlayback();
    }

    /**
     * The binge URI is stored after startPlayback, which clears it, so onFinishPlayback can ignore
     * the end of the previous item.
     */
    public void startPlaybackFromBinge(CommonInfo model, int seekTimeSeconds, PlayMode playMode) {
        ExtraStartPlaybackParams extraParams = null;
        startPlayback(this, model, seekTimeSeconds, playMode, false, -1, false, extraParams);
        bingeMovieUri = model.getUri();
        ItvLog.d("SingleActivity", "startPlaybackFromBinge() uri: " + bingeMovieUri);
    }

    /**
     * Convenience variant with no forced start, no track position and no continue flag.
     */
    public static void startPlayback(Context context, CommonInfo model, int seekTimeSeconds, PlayMode playMode) {
        ExtraStartPlaybackParams extraParams = null;
        startPlayback(context, model, seekTimeSeconds, playMode, false, -1, false, extraParams);
    }

    /**
     * Builds a play intent; inside this activity it is fed to onNewIntent, otherwise a new
     * activity is started.
     */
    public static void startPlayback(Context context, CommonInfo model, int seekTimeSeconds, PlayMode playMode,
                                     boolean isForceStart, int trackStartPosition, boolean isContinuePlay, ExtraStartPlaybackParams extraParams) {
        // Anonymous sessions get the login prompt instead of playback.
        if (ItvSession.getInstance().getSessionData() != null && ItvSession.getInstance().getSessionData().isAnonymousLogin() && context instanceof SingleActivity) {
            ((SingleActivity) context).showAnonymousLoginFragment(android.R.id.content);
            return;
        }
        Intent intent = new Intent(context, SingleActivity.class);
        setPlayback("startPlayback()", intent, model, seekTimeSeconds, playMode.name(), extraParams, isForceStart, trackStartPosition, isContinuePlay);
        // Data and flags of the current intent are kept so handling of the new intent matches the
        // launch.
        if (context instanceof SingleActivity) {
            SingleActivity app = (SingleActivity) context;
            // A normal start clears the binge URI.
            app.bingeMovieUri = null;
            Intent appIntent = app.getIntent();
            if (appIntent != null) {
                intent.setData(appIntent.getData());
                intent.setFlags(appIntent.getFlags());
            }
            app.onNewIntent(intent);
        } else {
            // a non-activity context needs a new task to start the activity
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Resyncs at once and optionally restarts.
     */
    @Override
    public void release(boolean restart) {
        resyncSession(false);
        if (restart) restartActivity();
    }

    /**
     * Waits for the session home, then requests playback and updates the info fragment, only when
     * the session has the playback feature.
     */
    private void startPlayback(boolean isForceStart, boolean isContinuePlay) {
        ItvLog.d("SingleActivity", "startPlayback()");
        hope(session.home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder holder) {
                if (holder.sessionData.hasPlayback()) {
                    onPlaybackRequested(isContinuePlay);
                    fullScreenInfoFragment.updatePlayable(isForceStart);
                } else {
                    ItvLog.d("SingleActivity","Playback feature disabled! Ignoring playback request!");
                }
            }

            @Override
            protected void onError(Exception e) {

            }
        });
    }

    /**
     * Reflects the playback fragment's active state, not which view is shown.
     */
    public boolean hasPlayback() {
        return playbackFragment.isActive();
    }

    public void bringPlaybackToFront() {
        ItvLog.d("SingleActivity", "bringPlaybackToFront() isAutoPlay: " + isAutoPlay());
        if (!isPlaybackToFront()) {
            setDisplayedChild(2);
        }
    }

    /**
     * Sets backgrounds (transparent behind video details, translucent main while playing) and
     * shows the secondary view if it holds a fragment, otherwise the main view.
     */
    public void showNavigation() {
        if (isDetailsInfoShown()) {
            secondaryContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mainContainer.setBackgroundColor(hasPlayback() ? bgTranslucent : bgOpaque);
            secondaryContainer.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.common_background_secondary_translucent_playback, null));
        }
        if (getSupportFragmentManager().findFragmentById(R.id.secondary) == null) {
            ItvLog.d("SingleActivity", "showNavigation() hasPlayback(): " + hasPlayback());
            setDisplayedChild(0);
        } else {
            showSecondaryView();
        }
    }

    private void showSecondaryView() {
        ItvLog.d("SingleActivity", "showSecondaryView()");
        setDisplayedChild(1);
    }

    /**
     * Based on the top back-stack entry name, not on visible fragments.
     */
    private boolean isDetailsInfoShown() {
        return isFragmentWithTagShown("VideoDetailsFragment");
    }

    private boolean isSmartHighlightShown() {
        return isFragmentWithTagShown("SmartHighlightHome");
    }

    /**
     * Name of the top back-stack entry, or "" when the stack is empty or the entry is unnamed.
     */
    private String getTopFragmentName() {
        FragmentManager fm = getSupportFragmentManager();
        String name = fm.getBackStackEntryCount() > 0 ? fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName() : null;
        return name == null ? "" : name;
    }

    /**
     * Only the secondary view changes theme, based on the top entry name; video details supply
     * their own theme.
     */
    private void setCurrentTheme() {
        int displayedIndex = viewSwitcher.getDisplayedChild();
        int theme = R.style.AppTheme;
        if (displayedIndex == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            switch (getTopFragmentName()) {
                case "VodSeriesFragment":
                case "LiveSeasonsFragment":
                    theme = R.style.VodSeriesTheme;
                    break;
                case "VodFiltersFragment":
                    theme = R.style.GridTheme;
                    break;
                case "VideoDetailsFragment":
                    VideoDetailsFragment details = ((VideoDetailsFragment) fragmentManager.findFragmentById(R.id.secondary));
                    theme = details.getTheme();
                    break;
            }
        }
        setTheme(theme);
    }

    @Override
    public void setTheme(int themeId) {
        super.setTheme(themeId);
    }

    public void disableInappPip(boolean hide) {
        if (inappPipHelper != null) {
            inappPipHelper.setDisabled(hide);
        }
    }

    public void willShowNotificationActivity() {
        if (inappPipHelper != null) {
            inappPipHelper.onWillShowNotificationActivity();
        }
    }

    @Override
    public void activateDeactivateInappPip() {
        inappPipHelper.activateDeactivateInappPip();
    }

    /**
     * Collapses rapid view switches into one PiP refresh 200 ms after the last.
     */
    private void notifyInappPipFullscreenVisiblityChange() {
        handler.removeCallbacks(inappPipFullscreenVisibilityChangeRunnable);
        handler.postDelayed(inappPipFullscreenVisibilityChangeRunnable, 200);
    }


    /**
     * Compares with the top back-stack entry name only.
     */
    public boolean isFragmentWithTagShown(String fragmentTagName) {
        String topName = getTopFragmentName();
        return topName.equals(fragmentTagName);
    }

    private void setRememberedChild(int child) {
        mRememberedChild = child;
    }

    // Child indexes: 0 main view, 1 secondary view, 2 playback
    private void setDisplayedChild(int child) {
        // Switches the ViewAnimator and applies side effects only when the index changes; playback
        // visibility is updated on every call.
        boolean diff = viewSwitcher.getDisplayedChild() != child;
        boolean secondary = child == 1;
        int previousDisplayedIndex = viewSwitcher.getDisplayedChild();

        // Any change of view cancels the child remembered for visible-behind mode.
        setRememberedChild(-1);
        if (diff) {
            ItvLog.d("SingleActivity", "setDisplayedChild: " + child);
            viewSwitcher.setDisplayedChild(child);

            notifyInappPipFullscreenVisiblityChange();

            setCurrentTheme();

            if (fullScreenInfoFragment != null) {
                fullScreenInfoFragment.playbackZOrderChanged();
            }
        }

        // Reaching playback clears the return-to-fullscreen request.
        if (child == 2) {
            setGoBackToFullscreen(false);
        }

        updatePlaybackVisibility();

        if (diff) {
            // Going from playback to secondary refreshes the secondary screen.
            if (secondary && previousDisplayedIndex == 2) {
                refreshSecondaryView();
            }

            // Returning to main clears the background and refreshes the home.
            if (child == 0) {
                clearBackground();
                refreshHome();
            }

            // Offline in a non-playback view shows the no-network screen on the next loop.
            if (child != 2 && !SharedUtils.isConnectedToInternet(this)) {
                handler.post(this::showNoNetworkScreen);
            }

            notifyDisplayedIndexChanged(child);
        }
    }

    /**
     * Tells the current home content which view index is now shown, if it listens and has a view.
     */
    private void notifyDisplayedIndexChanged(int index) {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            Fragment currentMainFragment = homeFragment.getCurrentMainFragment();
            if (currentMainFragment instanceof MainSecondaryPlaybackIndexListener && currentMainFragment.getView() != null) {
                ((MainSecondaryPlaybackIndexListener) currentMainFragment).onIndexViewChanged(index);
            }
        }
    }

    /**
     * Video is hidden on the secondary view when nothing plays or when video details or smart
     * highlights are shown; otherwise it is shown.
     */
    public void updatePlaybackVisibility() {
        boolean onSecondary = viewSwitcher.getDisplayedChild() == 1;
        if (onSecondary && (!hasPlayback() || isDetailsInfoShown() || isSmartHighlightShown())) {
            hidePlayback();
        } else {
            unhidePlayback();
        }
    }

    public boolean isMainViewToFront() {
        return viewSwitcher.getCurrentView().getId() == R.id.main;
    }

    public boolean isPlaybackToFront() {
        return viewSwitcher.getCurrentView().getId() == R.id.activity_playback_container;
    }

    public boolean isSecondaryViewToFront() {
        return viewSwitcher.getCurrentView().getId() == R.id.secondary;
    }

    /**
     * Moves the video almost off the bottom-right edge instead of stopping it, unless playback is
     * in front or in in-app PiP; pending navigation panel updates then run.
     */
    public void hidePlayback() {
        boolean playbackIsToFront = isPlaybackToFront();
        if (!playbackIsToFront && !inappPipHelper.isInInappPip()) {
            ItvLog.d("SingleActivity", "hidePlayback()");
            MarginLayoutParams videoViewLP = getMarginParams();
            // Example: on a 1920 by 1080 screen the margins become 1916 left and 1076 top, leaving
            // a 4-pixel corner.
            int dim = 4;
            videoViewLP.setMargins(mScrenWidth - dim, mScreenHeight - dim, 0, 0);
            mVideoParent.setLayoutParams(videoViewLP);
        }
        if (!playbackIsToFront && true == UxByService.getInstance().isPendingNavPanelUpdate()) {
            UxByService.getInstance().onResyncAccountReceived(this);
        }
    }

    /**
     * Full-size margins, unless in in-app PiP whose layout the helper controls.
     */
    public void unhidePlayback() {
        if (!inappPipHelper.isInInappPip()) {
            ItvLog.d("SingleActivity", "unhidePlayback()");
            MarginLayoutParams videoViewLP = getMarginParams();
            videoViewLP.setMargins(0, 0, 0, 0);
            mVideoParent.setLayoutParams(videoViewLP);
        }
    }

    /**
     * Wraps non-margin params in new MarginLayoutParams with the same size; the result is applied
     * with setLayoutParams.
     */
    private MarginLayoutParams getMarginParams() {
        ViewGroup.LayoutParams layoutParams = mVideoParent.getLayoutParams();
        MarginLayoutParams videoViewLP = (layoutParams instanceof MarginLayoutParams) ? (MarginLayoutParams) layoutParams :
                new MarginLayoutParams(layoutParams.width, layoutParams.height);
        return videoViewLP;
    }

    /**
     * In playback, back closes the chooser, saves the bookmark, closes the binge prompt, runs
     * pending UI updates and finally hides schedule info or returns to navigation.
     */
    private void onPlaybackBackPressed() {
        if (getChooserFragment() != null) {
            getSupportFragmentManager().popBackStack();
            return;
        }

        // The bookmark is saved before the binge check, so it is saved even when back only closes
        // the binge prompt.
        if (playbackFragment != null && playbackFragment.isActive()) {
            playbackFragment.updateBookmark();
        }

        if (playbackFragment != null && playbackFragment.isBingeVisible()) {
            playbackFragment.dismissBinge();
            return;
        }

        if (isPlaybackToFront() && true == UxByService.getInstance().isPendingNavPanelUpdate()) {
            UxByService.getInstance().onResyncAccountReceived(this);
        }

        if (!hideScheduleInfo()) {
            showNavigation();
        }
    }

    public CommonInfo getCurrentPlayback() {
        if (playbackFragment != null) {
            return playbackFragment.getCurrentPlayback();
        }

        return null;
    }

    public boolean currentPlaybackIsAdult() {
        CommonInfo info = getCurrentPlayback();
        return info != null && info.isAdultOrRatingIsAdult();
    }

    /**
     * Highlights the playing program or channel in the EPG; recordings are skipped.
     */
    private void selectCurrentProgram() {
        CommonInfo currentPlayback = playbackFragment.getCurrentPlayback();
        if ((currentPlayback instanceof TvProgram && !(currentPlayback instanceof SingleRecording))
                || currentPlayback instanceof TvChannel) {
            EpgFragment epgFragment = getEpgFragment();
            if (epgFragment != null) {
                // Scrolling is off when the EPG is in front and the user has moved in it since
                // resuming.
                boolean allowScrollingToCurrentProgram = isMainViewToFront()
                        && epgFragment.isUserNavigatedInEPGAfterResume()
                        ? false : true;
                // Don't scroll while switched to a playing EAS channel
                if (managers.easController.isSwitchedToEasChannel()
                        && FullScreenPlaybackInfo.getChannel(currentPlayback) != null
                        && FullScreenPlaybackInfo.getChannel(currentPlayback).getChannelType() == TvChannelUnit.ChannelType.EAS) {
                    allowScrollingToCurrentProgram = false;
                }
                epgFragment.selectCurrentSchedule(currentPlayback, allowScrollingToCurrentProgram);
            }
        }
    }

    public HomeFragment getHomeFragment() {
        return HomeFragment.getHomeFragment(getSupportFragmentManager());
    }

    private EpgFragment getEpgFragment() {
        HomeFragment homeFragment = getHomeFragment();
        return homeFragment != null ? homeFragment.getEpgFragment() : null;
    }

    /**
     * True when the main view is in front and the home has an EPG fragment.
     */
    private boolean isEpgToFront() {
        return isMainViewToFront() && getEpgFragment() != null;
    }

    public ViewAnimator getViewSwitcher() {
        return viewSwitcher;
    }

    //section Chooser stuff

    private Fragment getChooserFragment() {
        return getSupportFragmentManager().findFragmentByTag(GuidanceContainerFragment.TAG);
    }

    /**
     * Transforms the key, drops duplicates, marks the user active and passes the event through
     * EAS, stream saver, loading, guidance, exit, fullscreen info, stop, menu, live and profile
     * handlers before the framework; channel keys and background playback buttons handle what is
     * left.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Remote and branding transforms run first, so every later check sees the mapped key code.
        event = BrandingRemoteKeyTransformer.transform(RemoteControllerKeyHandler.getKey(event));

        // Duplicates are consumed so they reach no handler.
        if (!LAST_KEY.setIfNew(event)) {
            return true;
        }
        setUserActive();

        // Swallow the move-home key release while the skip flag is set
        if (skipNavigateHomeKeyWhenAppWasInBackground
                && event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME) {
            return true;
        }

        // Any other key ends the home-key swallowing.
        skipNavigateHomeKeyWhenAppWasInBackground = false;

        boolean isEASChannel = TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback());
        // EAS keys go to the alert fragment when the info fragment is not waiting for a key-up, an
        // alert is active, and either the player is not on an EAS channel or playback is in front.
        boolean isEASActive = !fullScreenInfoFragment.isExpectingKeyUpEvent() &&
                mEASController != null && mEASController.isEasActive() &&
                (!isEASChannel || viewSwitcher.getDisplayedChild() == 2);
        if (isEASActive && mEASFragment != null) {
            if (mEASFragment.dispatchKeyEvent(event, isEASChannel)) {
                return true;
            }
        }
        if (streamSaverActivityHelper.handleKey(event)) {
            return true;
        }

        if (customLongPressHandle(event)) {
            return true;
        }

        // While loading, every key except BACK is consumed.
        if (LoadingFragment.isShowing(getSupportFragmentManager()) && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            ItvLog.d("SingleActivity", "LoadingFragment is on display. Blocking all key press except BACK key");
            return true;
        }
        if (GuidanceContainerFragment.handleKeyEventsOnSelectionVisible(this, event)) {
            return true;
        }

        // During a PPV purchase the back release is passed to the purchase flow, and the event
        // still continues.
        if (isPlaybackToFront()) {
            if (PpvUiMgr.getInstance().isPurchaseProcessInProgress() &&
                    event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                PpvUiMgr.getInstance().handleBackKey();
            }
        }

        if (handleExitKey(event)) {
            return true;
        }

        // The fullscreen info screen gets keys only when the chooser is not on top, playback is in
        // front and no channel number is being typed.
        if (!isAccountListFragmentVisible() &&
                isPlaybackToFront() && !mKeypadChannelSwitchView.isVisible()
                && !KeypadChannelSwitchView.isChannelNumberKey(event.getKeyCode())) {
            if (fullScreenInfoFragment.dispatchKeyEvent(event, playbackFragment.isControlsOverlayVisible())) {
                return true;
            }
        }

        // Stop is always consumed here.
        if (isStopPressed(event)) {
            return true;
        }

        if (handleOpenMenu(event)) {
            return true;
        }

        if (handleBackToLive(event)) {
            return true;
        }

        if (handleOpenProfile(event)) {
            return true;
        }

        // Back on the parental screen brings playback forward and cancels the screen, then the
        // event goes on to the framework.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                isFragmentWithTagShown("UnlockParentalFragment")) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("UnlockParentalFragment");
            if (fragment instanceof ParentalFragment) {
                // Bring playback to front before cancelling the parental screen
                bringPlaybackToFront();
                ((ParentalFragment) fragment).cancelParentalFragment();
            }
        }

        // Channel keys and background playback buttons are handled only if the framework leaves
        // the event unhandled.
        boolean handled = super.dispatchKeyEvent(event);
        if (!handled) {
            if (handleChannelKeys(event)) {
                return true;
            }
            if (playbackFragment.isActive() && PlaybackFragment.isAdditionalButtonActionInBackgroundPlayback(event.getKeyCode())) {
                if (playbackFragment.dispatchKeyEvent(event)) {
                    return true;
                }
            }
        }
        return handled;
    }

    /**
     * Channel up and down switch to a channel or bring playback forward when the UI is elsewhere;
     * both press and release are consumed so the release does not also change channel.
     */
    private boolean handleChannelKeys(KeyEvent event) {
        if (playbackFragment == null || fullScreenInfoFragment == null) {
            return false;
        }
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            // A chooser on top that cannot be closed leaves the key unhandled.
            if (!tryCloseTopFragments()) {
                return false;
            }
            // A key from outside plays the last or first channel in front.
            if (isKeyCodeCommingFromOutsideApp) {
                if (keyDown) {
                    fullScreenInfoFragment.setSkipHandlingForKeyEvent(true);
                    fullScreenInfoFragment.playLastChannelOrFirstAvailable();
                    bringPlaybackToFront();
                }
                return true;
            }
            // With playback running behind the UI, the press closes the parental screen if shown
            // and brings playback forward; VOD is replaced by the last channel.
            if (!isPlaybackToFront() && playbackFragment.isActive()) {
                if (keyDown) {
                    if (isFragmentWithTagShown("UnlockParentalFragment")) {
                        getSupportFragmentManager().popBackStack();
                        fullScreenInfoFragment.hideScheduleInfoIfPresented();
                    }
                    fullScreenInfoFragment.setSkipHandlingForKeyEvent(true);
                    if (fullScreenInfoFragment.isCurrentPlayableVOD()) {
                        bringPlaybackToFront();
                        fullScreenInfoFragment.playLastChannelOrFirstAvailable();
                    } else {
                        bringPlaybackToFront();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * ESCAPE closes top fragments and on release returns to playback; ignored while typing a
     * channel number.
     */
    private boolean handleExitKey(KeyEvent event) {
        if (fullScreenInfoFragment == null || playbackFragment == null ||
                mKeypadChannelSwitchView.isVisible()
                || KeypadChannelSwitchView.isChannelNumberKey(event.getKeyCode()))
            return false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            if (tryCloseTopFragments()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (isKeyCodeCommingFromOutsideApp) {
                        fullScreenInfoFragment.playLastChannelOrFirstAvailable();
                    }
                    if (playbackFragment.isActive()) {
                        bringPlaybackToFront();
                        fullScreenInfoFragment.hideScheduleInfoIfPresented();
                        playbackFragment.closePlaybackTopViews();
                    }
                }
                // Consumed only when it came from outside or playback is active, otherwise the
                // framework handles it.
                return isKeyCodeCommingFromOutsideApp || playbackFragment.isActive();
            }
        }
        return false;
    }

    /**
     * Starts a channel without bringing playback forward when the key came from outside, and
     * clears the flag either way.
     */
    public void tryPlayFirstChannelIfComingFromOutside() {
        if (isKeyCodeCommingFromOutsideApp) {
            fullScreenInfoFragment.playDefaultChannelLastPlayedOrFirstAvailable(new ExtraStartPlaybackParams().setDontBringPlaybackToFront(true));
        }
        isKeyCodeCommingFromOutsideApp = false;
    }

    /**
     * MENU on press opens the guide on isFireTV devices and the home menu elsewhere; consumed
     * whenever a home exists.
     */
    public boolean handleOpenMenu(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (!tryCloseTopFragments()) {
                return false;
            }
            if (getHomeFragment() != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (isFireTV()) {
                        handleGuideKeyPress();
                    } else {
                        selectHome();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Profile switch opens the account chooser on press; consumed whenever a home exists.
     */
    public boolean handleOpenProfile(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_PROFILE_SWITCH) {
            if (getHomeFragment() != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    showAccountChooserOnTop("");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * TV key plays the last or first channel on press, only with active playback in front.
     */
    public boolean handleBackToLive(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_TV) {
            if (!tryCloseTopFragments()) {
                return false;
            }
            if (!isPlaybackToFront() || fullScreenInfoFragment == null ||
                    playbackFragment == null || !playbackFragment.isActive()) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                fullScreenInfoFragment.playLastChannelOrFirstAvailable();
            }
            return true;
        }

        return false;
    }

    /**
     * Queues pops from the top until an entry whose name contains HomeFragment.TAG. Example:
     * entries home, search and details queue two pops; with no home entry every entry is popped.
     */
    public void popBackstackToHome() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount > 0) {
            for (int i = backStackCount - 1; i >= 0; i--) {
                FragmentManager.BackStackEntry bsEntry = getSupportFragmentManager().
                        getBackStackEntryAt(i);

                String tag = bsEntry.getName() != null ? bsEntry.getName() : "";
                if (!tag.contains(HomeFragment.TAG)) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    break;
                }
            }
        }
    }

    /**
     * False when the chooser on top cannot be closed; otherwise root container fragments are also
     * popped.
     */
    public boolean tryCloseTopFragments() {
        if (!tryCloseAccountsListOnTop()) return false;
        removeFragmentsInRootContainer();
        return true;
    }

    /**
     * True when there is no chooser or it was opened over the current user from the top of the
     * back stack and is closed.
     */
    public boolean tryCloseAccountsListOnTop() {
        AccountListFragment accountsListFragment = findAccountsListFragment();
        if (accountsListFragment != null) {
            if (accountsListFragment.isSessionWithInitialUser() &&
                    accountsListFragment.isOnTopOfBackstackWhenOpenedForExistingUser()) {
                backFromAccountsListOnTop(false);
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Number keys open the keypad switcher in channel playback without guidance or a PPV purchase,
     * or in the EPG without the headers menu.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (((isPlaybackToFront() && GuidanceContainerFragment.getInstance(getSupportFragmentManager()) == null &&
                fullScreenInfoFragment.isChannelPlayback() && !PpvUiMgr.getInstance().isPurchaseProcessInProgress())
                || (isEpgToFront() && !isShowingHeadersMenu())) && KeypadChannelSwitchView.isKeypadChannelSwitchKey(keyCode)) {
            showKeypadChannelSwitchView(keyCode);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Channels are loaded from the EPG on first use; with none the keypad stays hidden.
     */
    private void showKeypadChannelSwitchView(int keyCode) {
        boolean shouldShow = mKeypadChannelSwitchView.hasChannels();
        if (!shouldShow && managers != null && managers.epg != null) {
            TvChannel[] allChannels = managers.epg.getAllChannels();
            if (allChannels != null && allChannels.length > 0) {
                mKeypadChannelSwitchView.setChannels(Arrays.asList(allChannels));
                shouldShow = true;
            } else {
                shouldShow = false;
            }
        }
        if (shouldShow) {
            // Delete does not open the keypad but is passed to it when already open.
            if (!KeypadChannelSwitchView.isDelKey(keyCode)) {
                mKeypadChannelSwitchView.setVisibility(View.VISIBLE);
            }
            if (mKeypadChannelSwitchView.getVisibility() == View.VISIBLE) {
                mKeypadChannelSwitchView.onKeyUp(keyCode);
            }
        }
    }

    /**
     * Stops non-live playback; the key is consumed even without a playback fragment.
     */
    private boolean isStopPressed(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (playbackFragment != null) {
                playbackFragment.stopPlaybackIfNotLiveTv();
            }
            return true;
        }
        return false;
    }

    private void stopInactiveEventRunnable() {
        if (playbackFragment != null && playbackFragment.getView() != null) {
            playbackFragment.getView().removeCallbacks(mInactiveEventRunnable);
        }
    }

    /**
     * Schedules the controls overlay to hide after a delay, if allowed and visible.
     */
    private void autoHideTrickplayBar() {
        if (playbackFragment != null) {
            // Only when allowed and visible, the overlay is scheduled to hide after
            // CONST_EXECUTE_AFTER, replacing any earlier schedule.
            if (!playbackFragment.allowAutoHideControlsOverlay()) {
                return;
            }
            stopInactiveEventRunnable();
            if (playbackFragment != null && playbackFragment.getView() != null) {
                if (playbackFragment.isControlsOverlayVisible()) {
                    playbackFragment.getView().postDelayed(mInactiveEventRunnable, CONST_EXECUTE_AFTER);
                }
            }
        }
    }

    @Override
    public boolean hideScheduleInfo() {
        return fullScreenInfoFragment.hideScheduleInfoIfPresented();
    }

    /**
     * In playback, shoulder buttons control media transport.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isPlaybackToFront()) {
            return onPlayKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * R1 and L1 skip and are consumed; L2 and R2 rewind or fast-forward and then also go to the
     * framework.
     */
    private boolean onPlayKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            MediaController.TransportControls transport = getMediaController().getTransportControls();
            transport.skipToNext();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            MediaController.TransportControls transport = getMediaController().getTransportControls();
            transport.skipToPrevious();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            MediaController.TransportControls transport = getMediaController().getTransportControls();
            transport.rewind();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            MediaController.TransportControls transport = getMediaController().getTransportControls();
            transport.fastForward();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (isPlaybackToFront()) {
            return onPlayGenericMotionEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Triggers fire once above 0.5 and re-arm only when both fall below 0.45. Example: left
     * trigger at 0.6 rewinds, 0.48 does nothing, 0.3 with the right trigger at 0.2 releases the
     * latch.
     */
    private boolean onPlayGenericMotionEvent(MotionEvent event) {
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.5f && !gamepadTriggerPressed) {
            MediaController.TransportControls transport = getMediaController().getTransportControls();
            transport.rewind();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.5f && !gamepadTriggerPressed) {
            MediaController.TransportControls transport = getMediaController().getTransportControls();
            transport.fastForward();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) < 0.45f && event.getAxisValue(MotionEvent.AXIS_RTRIGGER) < 0.45f) {
            gamepadTriggerPressed = false;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Requires API level N and the system PiP feature.
     */
    public static boolean supportsPictureInPicture(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Autoplay rechecks without prompting the user; a manual start prompts.
     */
    @Override
    public void onParentalCheck(CommonInfo asset) {
        getFullScreenInfoFragment().recheckParental(asset, !isAutoPlay());
    }

    public FullScreenPlaybackInfo getFullScreenInfoFragment() {
        return fullScreenInfoFragment;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        inappPipHelper.onUserLeaveHint();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        inappPipHelper.onNormalPipModeChanged(isInPictureInPictureMode);
    }

    /**
     * Every visible-behind request result is applied to playback and the views.
     */
    @Override
    public boolean requestVisibleBehind(boolean requested) {
        boolean zono = super.requestVisibleBehind(requested);
        onVisibleBehindChanged(zono);
        return zono;
    }

    /**
     * When the system cancels visible-behind mode, playback stops.
     */
    @Override
    public void onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled();
        onVisibleBehindChanged(false);
        playbackFragment.stopPlayback();
    }

    /**
     * When granted, playback goes to front with the overlay hidden and the previous view is
     * remembered for onResume; in-app PiP is disabled while visible behind.
     */
    private void onVisibleBehindChanged(boolean zono) {
        playbackFragment.setVisibleBehind(zono);
        if (zono) {
            // Read before switching views; it is remembered only after the switches because
            // setDisplayedChild resets the remembered child to -1.
            int mainFragToReturn = viewSwitcher.getDisplayedChild();
            if (isPlaybackToFront()) {
                showNavigation();
            }
            bringPlaybackToFront();
            playbackFragment.hideControlsOverlay(false);

            setRememberedChild(mainFragToReturn);
        }
        
        disableInappPip(zono);
    }

    /**
     * Playback comes to the front unless autoplay, a one-time background request or buffering
     * applies; the one-time flag is then cleared.
     */
    @Override
    public void onPlaybackRequested(boolean isBuffering) {
        ItvLog.d("SingleActivity", "onPlaybackRequested");

        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setGoFullscreenRowEnabled(true);
        }

        if (!isAutoPlay() && !oneTimePlaybackOnBackground && !isBuffering) {
            bringPlaybackToFront();
        }

        updateEasPopup();

        inappPipHelper.refreshInappPipMode(false);
        oneTimePlaybackOnBackground = false;
    }

    /**
     * Leaving an EAS channel for another playable ends the alert and drops the snapshot; autoplay
     * is cleared so later events treat playback as user-started.
     */
    @Override
    public void onPlaybackStart() {
        if (!isPlaybackToFront()) {
            showNavigation();
        }

        if (mEASController != null && mEASController.isSwitchedToEasChannel() && !(TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback()))) {
            mPreEasState = null;
            mEASController.stopEas();
        }

        updateEasPopup();

        setAutoplay(getIntent(), false);

        selectCurrentProgram();
        if (fullScreenInfoFragment != null) {
            fullScreenInfoFragment.onPlaybackStart();
        }
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setGoFullscreenRowEnabled(true);
        }

        inappPipHelper.refreshInappPipMode(true);
    }

    @Override
    public void onPlaybackPause() {
        stopInactiveEventRunnable();
    }

    /**
     * Returns the top ten fragment only when it is the current home content with a view.
     */
    public TopTenFragment getTopTenFragment() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            Fragment currentMainFragment = homeFragment.getCurrentMainFragment();
            if (currentMainFragment instanceof TopTenFragment) {
                if (currentMainFragment.getView() != null) {
                    return (TopTenFragment) currentMainFragment;
                }
            }
        }
        return null;
    }

    private boolean isShowingTopTenFragment() {
        return getTopTenFragment() != null && isMainViewToFront();
    }

    public void hideZappingProgressBarAndTimeDuration() {
        fullScreenInfoFragment.hideZappingProgressBarAndTimeDuration();
    }

    /**
     * Top ten replays what played before it; otherwise the last or first channel plays.
     */
    private void playLastAsset() {
        TopTenFragment topTen = getTopTenFragment();
        if (topTen != null) {
            topTen.playLastRequestedBeforeTopTen();
        } else {
            fullScreenInfoFragment.playLastChannelOrFirstAvailableSafe();
        }
    }

    /**
     * Clears the player and intent, returns to navigation and, with live autotune on and allowed,
     * autoplays the last asset; the end of a binge item about to be replaced is ignored.
     */
    @Override
    public void onFinishPlayback(boolean onHomeScreen, ExtraStopPlaybackParams params) {
        ItvLog.d("SingleActivity", "onFinishPlayback");
        // Matching the binge URI means a new item starts shortly, so nothing is reset.
        if (bingeMovieUri != null && fullScreenInfoFragment != null && bingeMovieUri.equals(fullScreenInfoFragment.getLastRequestedPlayableUrl())) {
            ItvLog.d("SingleActivity", "onFinishPlayback - ignore this finish, a new playback will start in a second!");
            return;
        }

        if (playbackFragment != null) {
            setIntent(new Intent());
            playbackFragment.updatePlayable(null, null, null, 0, null, null);

            // On the home screen with playback in front the view is left as it is.
            if (!onHomeScreen || !isPlaybackToFront()) {
                if (!isFinishing()) {
                    fullScreenInfoFragment.updatePlayable(true);
                    boolean isTopTen = isShowingTopTenFragment();
                    showNavigation();
                    // Autoplay needs no stop parameters or ones that allow it, no top ten, no
                    // visible-behind mode and live autotune; visible-behind mode is instead
                    // released.
                    if (((params == null || params.playbackStopSourceAllowAutoPlay())) && !isTopTen && !playbackFragment.isVisibleBehind() && LiveAutotuneHelper.Companion.enabled()) {
                        setAutoplay(getIntent(), true);
                        playLastAsset();
                    } else if (playbackFragment.isVisibleBehind()) {
                        requestVisibleBehind(false);
                    }
                }
            }

            HomeFragment homeFragment = getHomeFragment();
            if (homeFragment != null) {
                homeFragment.setGoFullscreenRowEnabled(false);
            }
        }
        streamSaverActivityHelper.onFinishPlayback();
        inappPipHelper.onFinishPlayback();

        TopTenFragment topTen = getTopTenFragment();
        if (topTen != null) {
            topTen.onFinishPlayback();
        }

        updateEasPopup();

        PpvUiMgr.getInstance().onFinishPlayback(getCurrentPlayback());
    }

    /**
     * On an EAS channel the alert info is shown instead of the schedule.
     */
    @Override
    public void showScheduleInfo() {
        if (isPlaybackToFront()) {
            if (TvChannelUnit.ChannelType.isEasChannel(playbackFragment.getCurrentPlayback())) {
                mEASFragment.showEasInfo();
                return;
            }
            fullScreenInfoFragment.showScheduleInfoIfPresented();
        }
    }

    @Override
    public void onControlsOverlayDisplayed() {
        autoHideTrickplayBar();
    }

    @Override
    public void onControlsRowMoved(float diff) {
        if (fullScreenInfoFragment != null) {
            fullScreenInfoFragment.onDependantViewChanged(diff);
        }
    }

    @Override
    public void onControlsRowWillMove(boolean goUp) {
        if (fullScreenInfoFragment != null) {
            fullScreenInfoFragment.onDependantViewWillChange(goUp);
        }
    }

    /**
     * Sets the one-time flag read by onPlaybackRequested, so the channel plays behind the UI.
     */
    @Override
    public void playLastChannelWithoutChangingPlayerZOrder() {
        if (fullScreenInfoFragment != null) {
            oneTimePlaybackOnBackground = true;
            fullScreenInfoFragment.playLastChannelOrFirstAvailable();
        }
    }

    @Override
    public void onAnalyticsEvent(List<PlayerAnalyticsEntry> entries) {
        if (analyticsView != null) {
            analyticsView.setData(entries);
        }
    }

    @Override
    public String getCurrentChannelLineupDisplayName() {
        if (fullScreenInfoFragment != null) {
            return fullScreenInfoFragment.getCurrentChannelLineupDisplayName();
        }
        return null;
    }

    @Override
    public void playLastChannel() {
        if (fullScreenInfoFragment != null) {
            fullScreenInfoFragment.playLastChannel();
        }
    }

    /**
     * False when the row or its view does not exist.
     */
    @Override
    public boolean isRecentlyChannelsFocusedOnFistItem() {
        if (recentlyWatchedFragment == null || recentlyWatchedFragment.getView() == null) {
            return false;
        }
        return recentlyWatchedFragment.isFocusedToFirstItem();
    }

    @Override
    public void tryRecentlyChannelsFocusFirstItem() {
        if (recentlyWatchedFragment == null || recentlyWatchedFragment.getView() == null) {
            return;
        }
        recentlyWatchedFragment.tryFocusToFirstItem();
    }

    @Override
    public void willStopPlayback() {
        if (fullScreenInfoFragment != null) {
            fullScreenInfoFragment.willStopPlayback();
        }
    }

    /**
     * Ensures the channel is in a lineup, applies a changed lineup, plays the channel unless the
     * EPG is in front, and selects it in the EPG.
     */
    @Override
    public void tuneToChannel(TvChannel channel) {
        TvChannel[] oldLineup = getChannelLineup();
        managers.epg.ensureChannelLineup(channel, oldLineup).subscribe(new Promise.UICallback<TvChannel[]>(this) {
            @Override
            protected void onArrival(TvChannel[] lineup) {
                // The same array object back means the lineup was kept.
                if (oldLineup != lineup) {
                    setChannelLineup(lineup);
                }

                if (!isEpgToFront()) {
                    fullScreenInfoFragment.playChannel(channel);
                    fullScreenInfoFragment.showScheduleInfoIfPresented();
                }
                EpgFragment epg = getEpgFragment();
                if (epg != null) {
                    epg.selectCurrentSchedule(channel, true, true);
                }
            }

            @Override
            protected void onError(Exception e) {
                // Missing channels get their own message; other errors a generic one.
                int message = e instanceof ChannelMissingException ?
                        R.string.channel_not_available_error : TvUtils.getErrorMessage(SingleActivity.this);
                showError(message, null);
            }
        });
    }

    public PlaybackFragment getPlaybackFragment() {
        return playbackFragment;
    }

    /**
     * A null intent is ignored.
     */
    public static void setAutoplay(Intent intent, boolean value) {
        if (intent != null) {
            ItvLog.d("SingleActivity", "setAutoPlay: " + value);
            intent.putExtra("SingleActivity.auto_play", value);
        }
    }

    /**
     * The intent flag counts only with live autotune enabled; the static variant checks the flag
     * alone.
     */
    private boolean isAutoPlay() {
        return isAutoPlay(getIntent()) && LiveAutotuneHelper.Companion.enabled();

    }

    public static boolean isAutoPlay(Intent intent) {
        return intent != null && intent.getBooleanExtra("SingleActivity.auto_play", false);
    }

    /**
     * On entering home with autoplay, playback comes forward, navigation is posted back unless
     * fullscreen launch, and autoplay starts unless an alert is active, in which case autoplay is
     * cleared.
     */
    public void onHomeEntrance() {
        if (isAutoPlay()) {
            bringPlaybackToFront();
            if (!managers.sessionData.hasLaunchFullscreen()) {
                ItvSession.getInstance().postOnUIThread(() -> showNavigation());
            }
            if (mEASController != null && mEASController.isEasActive()) {
                setAutoplay(getIntent(), false);
            } else {
                getFullScreenInfoFragment().autoplay();
                inappPipHelper.tryEnterInappPipOnAppStart();
            }
        }
    }

    /**
     * Resets the binge counter on any key.
     */
    public void setUserActive() {
        lastUserActivityTime = System.currentTimeMillis();
        consecutiveContentCount = 0;
    }

    public void increaseConsecutiveContentCount() {
        consecutiveContentCount++;
    }

    /**
     * Idle after the configured episode count or time without input; -1 disables a limit. Example:
     * count 3 and 3600 seconds; three items in a row, or an hour since the last key, makes the
     * user idle.
     */
    public boolean isUserIdle() {
        int maxCount = managers.sessionData.getBingeAutoplayEpisodesCount();
        long maxLimit = managers.sessionData.getBingeAutoplayTimeLimitSeconds();

        return (maxCount != -1 && consecutiveContentCount >= maxCount) ||
                (maxLimit != -1 && (lastUserActivityTime + TimeUnit.SECONDS.toMillis(maxLimit) < System.currentTimeMillis()));
    }

    /**
     * Creates the tracking manager once per process after login and attaches this activity as
     * stream listener; an InstantiationException is logged.
     */
    protected void ensureTrackingDataManager() {
        ItvLog.d("SingleActivity", "ensureTrackingDataManager()");
        try {
            if (!TrackingDataManager.isInstantiated() && managers != null) {
                ItvLog.d("SingleActivity", "ensureTrackingDataManager() | instantiate");
                TrackingDataManager.instantiate(this,
                        new TrackingDataManager.TrackingInfoProvider(managers.sessionData.getDeviceId(), PlayerType.VisualOn),
                        managers.sessionData,
                        managers.edge,
                        managers.sessionData.hasOldStreamManagement());
            }
            if (TrackingDataManager.isInstantiated()) {
                ItvLog.d("SingleActivity", "ensureTrackingDataManager() | attach listener");
                TrackingDataManager.getInstance().attachListener(this);
            }
        } catch (InstantiationException e) {
            ItvLog.d("SingleActivity", "ensureTrackingDataManager() failed");
            e.printStackTrace();
        }
    }

    /**
     * The server forbade the stream: playback stops and the concurrency error lists active
     * streams.
     */
    @Override
    public void onStreamForbidden(int status, int concurrencyLimit, List<IdTitle> activeStreams) {
        if (playbackFragment != null) {
            playbackFragment.stopPlayback(false, true);
            playbackFragment.showPrmConcurrencyError(concurrencyLimit, activeStreams);
        }
    }

    public ItvSession.LoginData generateLoginData(String username, String password, String accountId) {
        return generateLoginData(username, password, accountId, false);
    }

    public ItvSession.LoginData generateLoginData(String username, String password, String accountId, boolean isRelogin) {
        SessionDataManager.UsernameType usernameType = SessionDataManager.UsernameType.getByValue(getString(R.string.default_username_type));
        boolean supportSubaccounts = getResources().getBoolean(R.bool.support_subaccounts);
        boolean autoProvisionWithAccountId = getResources().getBoolean(R.bool.auto_provision_with_account_id);
        // Auto-provision is on unless the default username type is ACCOUNT_ID and provisioning
        // with an account id is disabled.
        boolean autoProvision = usernameType != SessionDataManager.UsernameType.ACCOUNT_ID || autoProvisionWithAccountId;
        return new ItvSession.LoginData(username, password, accountId, LoginUtils.getDeviceName(this), usernameType,
                true, autoProvision, supportSubaccounts, isRelogin);
    }

    public AnalyticsEventListener getAnalyticsListener() {
        return analyticsListener;
    }

    /**
     * Replaces the lineup source with the stripe's paged items, converted to an array on the edge
     * CPU bus.
     */
    public void setChannelListStripe(Stripe stripe) {
        unsetChannelLineup();

        mChannelListStripe = stripe;
        if (stripe != null) {
            channelLineupPromise = hope(stripe.getPagingPromise()
                    .then(managers.edge.getBus().cpu, result -> result.toArray(new TvChannel[0])));
            channelLineupPromise.subscribe(epgLineupCallback);
        }
    }

    public Stripe getChannelListStripe() {
        return mChannelListStripe;
    }

    /**
     * Replaces the lineup source with the channel list's channels.
     */
    public void setChannelListObject(ChannelListObject channelListObject) {
        unsetChannelLineup();

        mChannelListObject = channelListObject;
        if (channelListObject != null) {
            channelLineupPromise = hope(channelListObject.getChannels());
            channelLineupPromise.subscribe(epgLineupCallback);
        }
    }

    public ChannelListObject getChanelListObject() {
        return mChannelListObject;
    }

    /**
     * Drops the lineup source and applies the given array; null falls back to the EPG lineup.
     */
    public void setChannelLineup(TvChannel[] channels) {
        unsetChannelLineup();
        updateChannelLineup(channels);
    }

    /**
     * The promise field keeps its value but its callback and hold are removed.
     */
    public void unsetChannelLineup() {
        if (channelLineupPromise != null) {
            channelLineupPromise.unsubscribe(epgLineupCallback);
            hopes.remove(channelLineupPromise);
        }
        mChannelListObject = null;
        mChannelListStripe = null;
    }

    /**
     * Stores the lineup, sets the lineup name (null for the all-channels list) and refreshes the
     * EPG.
     */
    public void updateChannelLineup(TvChannel[] lineup) {
        channelLineup = lineup;
        if (managers != null && managers.epg != null) {
            // the "all channels" list has no lineup name
            String lineupName = null;
            if (mChannelListObject != null) {
                if (!mChannelListObject.isAllChannels()) {
                    lineupName = mChannelListObject.getName();
                }
            } else if (mChannelListStripe != null) {
                lineupName = mChannelListStripe.getTitle();
            }
            managers.epg.setCurrentLineupName(lineupName);
            EpgFragment epgFragment = getEpgFragment();
            if (epgFragment != null) {
                epgFragment.selfRefresh(managers);
            }
        }
    }

    /**
     * Explicit lineup first, then the EPG manager's; null before login.
     */
    public TvChannel[] getChannelLineup() {
        if (managers != null && managers.epg != null) {
            return channelLineup != null ? channelLineup : managers.epg.getChannelLineup();
        }
        return null;
    }

    /**
     * Closes top fragments and shows the overlay unless the no-internet screen exists.
     */
    private void showNoNetworkOverlay() {
        ItvLog.d("SingleActivity", "showNoNetworkOverlay");
        if (!hasNoInternetErrorFragment()) {
            TvUtils.hideSoftKeyboard(this);
            closeTopFragments();
            overlayInfoView.bootstrapNoConnectionOverlay();
        }
    }

    /**
     * Before login or without a home the full no-internet screen shows; otherwise the overlay,
     * unless playback is in front.
     */
    public void showNoNetworkScreen() {
        ItvLog.d("SingleActivity", "showNoNetworkScreen");
        if (!isLoggedIn(this) || (getHomeFragment() == null)) {
            showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.AUTOLOGIN);
        } else if (!isPlaybackToFront()) {
            showNoNetworkOverlay();
        }
    }

    /**
     * Disconnects show the offline UI; reconnects retry playback that is not active and not
     * already being requested, outside top ten and without the no-internet screen.
     */
    @Override
    public void onConnectionChanged(boolean connected) {
        ItvLog.d("SingleActivity", "onConnectionChanged, isConnected" + connected);
        if (!connected) {
            showNoNetworkScreen();
        }
        Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
        if (main instanceof ConnectionListener) {
            ((ConnectionListener) main).onConnectionChanged(connected);
        }

        if (connected && (getPlaybackFragment() != null) && !getPlaybackFragment().isActive()) {
            if ((fullScreenInfoFragment != null) && !fullScreenInfoFragment.isRequestingPlay()) {
                if (!isShowingTopTenFragment() && !hasNoInternetErrorFragment()) {
                    overlayInfoView.hide(false);
                    playbackFragment.retryPlayback();
                }
            }
        }
    }

    /**
     * Account, device and general commands resync the session with a delayed restart; channel
     * commands reload the lineup, VOD favorites refresh home and PPV commands go to the PPV
     * manager.
     */
    @Override
    public void onResyncCommandReceived(StbManager.ResyncCommand resyncCommand) {
        ItvLog.d("SingleActivity",  "Resync command received: " + resyncCommand.toString());
        switch (resyncCommand.getType()) {
            case ACCOUNT:
            case DEVICE:
            case GENERAL:
                UxByService.getInstance().setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_RESYNC);
                resyncSession(true);
                break;
            case CHANNELS:
                resyncEpgChannelLineup();
                break;
            case VOD_FAVORITES:
                refreshHome();
                break;

            case PPV: {
                ItvLog.i("SingleActivity", "PPV Live: MSCS PPV Resync Command is received\n");
                String payLoad = resyncCommand.payLoad;
                ItvLog.d("SingleActivity", "PPV Live: MSCS PPV Payload : " + (payLoad.isEmpty() ? "No payload received" : payLoad));
                PpvUiMgr.getInstance().processPpvResyncCommand(resyncCommand);
                break;
            }
            default:
                break;
        }
    }

    public void refreshHome() {
        refreshHome(false);
    }

    /**
     * Without force, only refreshes when the main view is in front.
     */
    public void refreshHome(boolean isForced) {
        if (isMainViewToFront() || isForced) {
            HomeFragment hf = getHomeFragment();
            if (hf != null) {
                hf.refresh();
                hf.onUserUpdated();
            }
        }
    }

    /**
     * Refreshes the secondary fragment only when it is in front and refreshable.
     */
    private void refreshSecondaryView() {
        if (isSecondaryViewToFront()) {
            Fragment secondFrag = getSupportFragmentManager().findFragmentById(R.id.secondary);
            if (secondFrag instanceof Refreshable) {
                ((Refreshable) secondFrag).refresh();
            }
        }
    }

    private void refreshEpgFragment() {
        EpgFragment frag = getEpgFragment();
        if (frag != null) {
            frag.selfRefresh();
        }
    }

    /**
     * Setting the same source again refetches the lineup with new parental rules.
     */
    private void refreshLineupOnParental() {
        if (mChannelListObject != null) {
            setChannelListObject(mChannelListObject);
        } else if (mChannelListStripe != null) {
            setChannelListStripe(mChannelListStripe);
        }
    }

    /**
     * Reloads the channel lineup through a session promise and refreshes the EPG afterwards;
     * nothing happens before login.
     */
    private void resyncEpgChannelLineup() {
        if (managers == null) {
            return;
        }

        Promise.UICallback<Object> callback = new Promise.UICallback(SingleActivity.this) {
            @Override
            protected void onArrival(Object result) {
                ItvLog.d("SingleActivity", "resyncEpgChannelLineup");
                refreshEpgFragment();
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.e("SingleActivity", "Can't resync channel lineup", error);
            }
        };

        // The promise action reloads synchronously and returns null as its promise.
        Callable<Promise<Void>> action = () -> {
            session.reloadChannelLineup();
            return null;
        };

        hope(session.makePromise("resyncEpgChannelLineup", action)).subscribe(callback);
    }

    /**
     * Turns off config collection, starts a delayed or immediate resync and registers the
     * callback.
     */
    public void resyncSession(boolean needRestart) {
        ItvSession.getInstance().setEnableConfigCollection(false);
        if (needRestart) {
            session.resyncDelayed();
        } else {
            session.resyncImmediate();
        }
        resumeResync();
    }

    private void resumeResync() {
        session.setResyncCallback(mResyncCallback);
    }

    /**
     * Restarts if one is pending; otherwise refreshes home and secondary, updates the companion
     * device and replays the current playback.
     */
    public void RefreshAfterResync() {
        if (mNeedRestart) {
            restartActivity();
            return;
        }
        HomeFragment hf = getHomeFragment();
        if (hf != null) {
            hf.refresh();
            hf.onUserUpdated();
            refreshSecondaryView();
        }

        // Tell the session's info provider the current screen device.
        if (managers.sessionData.hasPlayback()) {
            managers.sessionData.getInfoProvider().setCompanionDevice(getCurrentScreenDevice());
        }
        // Active playback is restarted with its current playable and mode.
        if (playbackFragment.isActive()) {
            fullScreenInfoFragment.play(
                    playbackFragment.getCurrentPlayback(),
                    null,
                    playbackFragment.getCurrentPlayMode(),
                    -2,
                    -2,
                    false,
                    null
            );
        }

        AndroidTvApp.getInstance().setSessionExpireListener(this);
    }

    /**
     * Only the restart warning (request 342) restarts and resyncs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 342) {
            restartActivity();
            resyncSession(false);
        }
    }

    public void updateRecentlyWatchedFragment() {
        if ((recentlyWatchedFragment != null) && (recentlyWatchedFragment.getView() != null)) {
            recentlyWatchedFragment.update();
        }
    }

    public void switchChannel(CommonInfo channel) {
        fullScreenInfoFragment.playChannel(channel);
    }

    public void hideRecentlyWatchedFragment(boolean withAnimation) {
        if ((recentlyWatchedFragment != null) && (recentlyWatchedFragment.getView() != null)) {
            recentlyWatchedFragment.hide(withAnimation);
        }
    }

    public void showRecentlyWatchedFragment(boolean withAnimation) {
        if ((recentlyWatchedFragment != null) && (recentlyWatchedFragment.getView() != null)) {
            recentlyWatchedFragment.show(withAnimation);
        }
    }

    @Override
    public void playbackMute() {
        if (playbackFragment != null) {
            playbackFragment.mute();
        }
    }

    @Override
    public void playbackUnmute() {
        if (playbackFragment != null) {
            playbackFragment.unmute();
        }
    }

    /**
     * Stream saver is skipped on an EAS channel or while the crawler runs.
     */
    public boolean needStreamSaverSkip() {
        boolean currentChannelIsEas = TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback());

        return currentChannelIsEas || ((mEASController != null) && mEASController.isCrawlerRunning());
    }

    /**
     * The jump-to-alert hint shows while an alert is active and neither the crawler, the alert
     * channel nor an EAS playable is showing.
     */
    private void updateEasPopup() {
        boolean show = (mEASController != null)
                && mEASController.isEasActive()
                && !mEASController.isCrawlerRunning()
                && !mEASController.isSwitchedToEasChannel()
                && !TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback());

        if (show) {
                // Created once per alert, with the alert channel number in the text.
                if (popupWindowBackToEas == null) {
                    popupWindowBackToEas = new UserHintPopupWindow(this, getString(R.string.jump_to_eas_hint, mEASController.getEasCommand().getEasChannel().getChannelNumber()));
                }

                popupWindowBackToEas.showAtLocation(viewSwitcher);
                // The back-to-now hint cannot show together with the alert hint.
                setEpgNavigationHintVisible(false); // hide the back-to-now hint if any
        } else {
            dismissEasPopup();
        }

        ItvLog.d("SingleActivity", "updateEasPopup()" + " visible:" + (popupWindowBackToEas != null));
    }

    private void dismissEasPopup() {
        if (popupWindowBackToEas != null) {
            popupWindowBackToEas.dismiss();
            popupWindowBackToEas = null;
        }
    }

    /**
     * Shows or hides the back-to-now hint; it is not shown while the alert hint exists.
     */
    @Override
    public void setEpgNavigationHintVisible(boolean show) {
        if ((popupWindowBackToNow != null) && (popupWindowBackToNow.isShowing()) && !show) {
            popupWindowBackToNow.dismiss();
        } else if (((popupWindowBackToNow == null) || (!popupWindowBackToNow.isShowing())) && show && (popupWindowBackToEas == null)) {
            if (popupWindowBackToNow == null) {
                popupWindowBackToNow = new UserHintPopupWindow(this, getString(R.string.jump_to_now_hint));
            }
            popupWindowBackToNow.showAtLocation(viewSwitcher);
        }
    }

    /**
     * Does nothing without a snapshot.
     */
    private void restorePreEasMuteState() {
        if (mPreEasState != null) {
            if (mPreEasState.isPlayerMuted) {
                playbackMute();
            } else {
                playbackUnmute();
            }
        }
    }


    public void setGoBackToFullscreen(boolean value) {
        goBackToFullscreen = value;
    }

    public void setFullscreenBackStackEntryCount(int entryCount) {
        fullscreenBackStackEntryCount = entryCount;
    }

    public void hideFullScreenControls() {
        if (playbackFragment != null) {
            playbackFragment.hideControlsOverlay(true);
        }
    }

    public boolean focusOnPlayPauseButton() {
        if (playbackFragment != null) {
            return playbackFragment.focusOnPlayPauseButton();
        }
        return false;
    }

    /**
     * Child fragments get focus only while the headers menu is hidden.
     */
    public boolean allowChildFragmentReceiveFocus() {
        return !isShowingHeadersMenu();
    }

    public boolean isShowingHeadersMenu() {
        HomeFragment homeFragment = getHomeFragment();
        return (homeFragment != null) && homeFragment.isShowingHeaders();
    }

    /**
     * Pops to home, shows navigation and opens the home headers.
     */
    public void selectHome() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();
            homeFragment.startHeadersTransition(true);
            homeFragment.selectHome();
        }
    }

    public void selectEpgFragment() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();
            homeFragment.selectEPG();
            // Headers close after 300 ms, only if still resumed.
            handler.postDelayed(() -> {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    homeFragment.startHeadersTransition(false);
                }
            }, 300);
        }
    }

    /**
     * Guide toggles between EPG and playback or headers; anonymous sessions ignore it.
     */
    public void handleGuideKeyPress() {
        if (managers != null && managers.sessionData.isAnonymousLogin()) {
            return;
        }

        boolean isSelectEpgNeeded = isEpgToFront();
        boolean isExitNeeded = hasPlayback();

        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            // In the EPG without headers, guide goes to playback if it exists, otherwise opens the
            // headers.
            if (isSelectEpgNeeded && !homeFragment.isShowingHeaders()) {
                if (isExitNeeded) {
                    bringPlaybackToFront();
                } else {
                    homeFragment.startHeadersTransition(true);
                }
            } else {
                EpgFragment epgFragment = getEpgFragment();
                if (epgFragment != null) {
                    epgFragment.selectCurrentOrFirstSchedule(true);
                }
                selectEpgFragment();
            }
            tryPlayFirstChannelIfComingFromOutside();
        }
    }

    /**
     * Enabled only when both the session flag and the session's feature are set.
     */
    public Boolean isSmartHighlightEnabled() {
        boolean isEnabled = session.isSmartHighlightEnabled();
        return isEnabled ? ItvSession.getInstance().getSessionData().hasSmartHighlights() : isEnabled;
    }

    public Boolean isSmartHighlightEndUserPromptShown() {
        return session.isSmartHighlightPromptShowed();
    }

    public void selectVod() {
        @Nullable HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();
            homeFragment.selectHeader(false, true, Stripe.ContentType.VOD);
        }
    }

    public void selectRecordings() {
        @Nullable HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            popBackstackToHome();
            showNavigation();
            homeFragment.selectHeader(false, false, Stripe.ContentType.RECORDINGS);
        }
    }

    /******************************************/
    /*  Update TV section start               */
    /******************************************/

    private void showUpdateFragment(String url) {
        beginTransaction(UpdateFragment.newInstance(url), "UpdateFragment", false).commit();
    }

    private void showUpdateFragment(String labelUpdate, String labelDismiss, String updateUrl) {
        beginTransaction(UpdateFragment.newInstance(labelUpdate, labelDismiss, updateUrl), "UpdateFragment", false).commit();
    }


    /**
     * Search either shows results or searches and plays the first match; tune plays the named
     * channel and shows a toast on failure.
     */
    @Override
    public void onVoiceCommandReceived(StbManager.VoiceCommand vc) {

        String query = vc.getQuery();

        switch ( vc.getAction() ) {
            case SEARCH:
                ItvObjectType objectType = vc.getSearchType().getObjectType();
                if ( vc.isAutoplay() ) {
                    TvUtils.promiseSearchAndPlay(this, query, objectType).poke();
                } else {
                    presentSearch(query, objectType, null);
                }
                break;

            case TUNE:
                TvUtils.promisePlayChannel(this, query, null).subscribe(new Promise.UICallback<Void>(this) {
                    @Override
                    protected void onArrival(Void result) {
                        // nop
                    }

                    @Override
                    protected void onError(Exception e) {
                        Toast.makeText(SingleActivity.this, SingleActivity.this.getString(R.string.search_no_results) + ": " + query, Toast.LENGTH_SHORT).show();
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Sends a press and release with the same timestamps and device id -1, the virtual keyboard.
     */
    private void emulateKeyDownUpSync(int androidKeycode) {
        long now = SystemClock.uptimeMillis();
        instrumentation.sendKeySync(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, androidKeycode, 0, 0, -1, 0, 0, 0));
        instrumentation.sendKeySync(new KeyEvent(now, now, KeyEvent.ACTION_UP, androidKeycode, 0, 0, -1, 0, 0, 0));
    }

    /**
     * Key sends run off the main thread because sendKeySync is not allowed there; fails before
     * login.
     */
    private boolean emulateKeyWithInstrumentation(int androidKeycode) {
        if (instrumentation == null) {
            instrumentation = new Instrumentation();
        }

        if (managers != null) {
            // sendKeySync may not be called on the main thread
            if (getMainLooper() == Looper.myLooper()) {
                managers.itvSession.postOnBackgroundThread(() -> emulateKeyDownUpSync(androidKeycode));
            } else {
                emulateKeyDownUpSync(androidKeycode);
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean emulateKey(int androidKeycode) {
        return emulateKeyWithInstrumentation(androidKeycode);
    }

    /**
     * Non-positive key codes are ignored; a non-resumed activity receives the key through an
     * intent instead.
     */
    @Override
    public void emulateKey(ItvScreenRemoteKey key) {
        int androidKeycode = key.getAndroidKeycode();
        if (androidKeycode > 0) {
            if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                IntentWithKeyCodeHelper.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidKeycode), this, 1);
            } else {
                emulateKey(androidKeycode);
            }
        }
    }

    private void openContent(String contentId) {
        @Nullable HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.openContent(contentId);
        }
    }

    public void playCurrentPlaybackInBackground(Boolean oneTime) {
        oneTimePlaybackOnBackground = oneTime;
    }

    public void setMainFragmentCustomAlignment(int offsetFromTop) {
        @Nullable HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setMainFragmentCustomAlignment(offsetFromTop);
        }
    }
    public void setMainFragmentCustomTitle(CharSequence title) {
        @Nullable HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setTitle(title);
        }
    }

    private void updatePlayerAnalyticsViewVisibility() {
        analyticsView.setShow(playerAnalyticsSettings.shouldShowPlayerAnalyticsView());
    }

    public CommonInfo getFocusedAsset() {
        return isShowingHeadersMenu() ? null : focusedAsset;
    }

    /**
     * Non-content objects and app items are stored as null.
     */
    public void setFocusedAsset(Object focusedAsset) {
        this.focusedAsset = (focusedAsset instanceof CommonInfo && !(focusedAsset instanceof AppLibraryItem))
                ? (CommonInfo)focusedAsset : null;
    }

    /**
     * The stub inflates once; later calls reuse the view.
     */
    public void showSmallNotificationView(PushNotificationPayload payload) {
        if (smallNotificationView == null) {
            smallNotificationView = (SmallNotificationView)((ViewStub)findViewById(R.id.stub_small_notification_view)).inflate();
        }
        if (smallNotificationView != null) {
            smallNotificationView.setData(payload);
        }
    }

    /**
     * Failed autoplay in front with nothing playing returns to navigation.
     */
    public void onAutoplayBlocked() {
        if (isPlaybackToFront() && !hasPlayback()) {
            showNavigation();
        }
    }

    public View getVideoParent() {
        return mVideoParent;
    }

    /**
     * Reschedules until the user has been idle for a full interval, then requests cleanup unless
     * one ran recently. Example with a 60-minute interval: last key 20 minutes ago reschedules in
     * 40 minutes.
     */
    private void cleanupData() {
        if (dataCleanupInactivityIntervalMillis <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long deltaLastUserActivity = now - lastUserActivityTime;
        if (deltaLastUserActivity < dataCleanupInactivityIntervalMillis) {
            long remainingTillNextCleanup = dataCleanupInactivityIntervalMillis - deltaLastUserActivity;
            scheduleDataCleanup(remainingTillNextCleanup);
            ItvLog.d("SingleActivity", "clearApplicationUserData() rescheduled to run after %s because user was not idle.", DetailedInfoProvider.formatDuration(this, (int)((dataCleanupInactivityIntervalMillis - deltaLastUserActivity) / 1000L), 1));
        } else {
            long lastDataCleanupTimestamp = DataCleanupService.getDataCleanupTimestamp(this);
            // Example, 60-minute interval: a cleanup 150 minutes ago gives 150 - 60 = 90, which is
            // at least 60, so cleanup is requested; one 100 minutes ago gives 40, rescheduling in
            // 20 minutes.
            long deltaLastDataCleanup = now - (lastDataCleanupTimestamp + dataCleanupInactivityIntervalMillis);
            if (deltaLastDataCleanup >= dataCleanupInactivityIntervalMillis) {
                DataCleanupService.scheduleDataCleanup(this, "Reached app inactivity clear interval of " + DetailedInfoProvider.formatDuration(this, (int)(dataCleanupInactivityIntervalMillis / 1000L), 1));
                scheduleDataCleanup(dataCleanupInactivityIntervalMillis);
            } else {
                ItvLog.d("SingleActivity", "clearApplicationUserData() delayed on inactivity interval since it occurred more recently - before %s", DetailedInfoProvider.formatDuration(this, (int)(deltaLastDataCleanup / 1000L), 1));
                scheduleDataCleanup(dataCleanupInactivityIntervalMillis - deltaLastDataCleanup);
            }
        }
    }

    /**
     * In main it replaces the content through beginTransaction; in other containers it is added to
     * the back stack so back returns.
     */
    public void showAnonymousLoginFragment(int containerId) {
        AnonymousLoginFragment anonymousLoginFragment = AnonymousLoginFragment.newInstance((managers != null ? managers.sessionData : null), "", containerId);
        if(containerId == R.id.main) {
            beginTransaction(anonymousLoginFragment, "AnonymousLoginFragment", false).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(containerId,anonymousLoginFragment).addToBackStack("AnonymousLoginFragment").commit();
        }
    }

    /**
     * Removes the loading screen and shows the anonymous error in main.
     */
    private void showAnonymousErrorFragment(String errorMsg) {
        AnonymousErrorFragment anonymousErrorFragment = AnonymousErrorFragment.newInstance(errorMsg);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment getLoadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");

        if(getLoadingFragment != null) {
            fragmentManager.beginTransaction().remove(getLoadingFragment).commit();
        }

        beginTransaction(anonymousErrorFragment, "AnonymousErrorFragment", false).commit();
    }

    /**
     * Forgets the previous account choice before retrying.
     */
    public void anonymousLoginRetry() {
        getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
        anonymousLogin();
    }

    /**
     * Assisted login is preferred when enabled.
     */
    public void showLoginFragment(String errorMsg, int containerId) {
        if (enableAssistedLogin) {
            showAssistedLoginLaunchFragment(errorMsg, containerId);
        } else {
            selectAndShowLoginFragment(containerId);

        }
    }

    /**
     * COGNITO login uses its screen on the back stack; others the username step.
     */
    public void selectAndShowLoginFragment(int containerId) {
        if(SessionDataManager.UsernameType.getByValue(getResources().getString(R.string.default_username_type)) == SessionDataManager.UsernameType.COGNITO) {
            getSupportFragmentManager().beginTransaction()
                    .replace(containerId, CognitoAuthFragment.newInstance(true))
                    .addToBackStack("CognitoAuthFragment")
                    .commit();
        } else {
            showAnonymousUsernameFragment(containerId);
        }
    }

    /**
     * Shows the username step in the container with the last login prefilled.
     */
    private void showAnonymousUsernameFragment(int containerId) {
        int titleId = LoginUtils.hasPredefinedServer(this) ?
                R.string.server_address :
                R.string.username;
        String username = ItvSession.getInstance().getLastLoggedUsername();
        String password = ItvSession.getInstance().getLastLoggedPassword();

        UsernameFragment usernameFragment = UsernameFragment.newInstance(titleId, null,
                getPredefinedServer(), username, password,
                0, null, true);

        GuidedStepSupportFragment.add(getSupportFragmentManager(), usernameFragment, containerId);
    }

    /**
     * Queues pops of all anonymous and assisted login screens, then pops to home.
     */
    private void popAnonymousFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack("AssistedLoginWebLoginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack("AssistedLoginLaunchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack("AnonymousRegisterFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack("AnonymousLoginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack("AnonymousErrorFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            popBackstackToHome();
          }
    }

    public void showAssistedLoginLaunchFragment(String errorMsg, int containerId) {
        final AssistedLoginLaunchFragment assistedLoginLaunchFragment = AssistedLoginLaunchFragment.newInstance(errorMsg, containerId);
        if(containerId == R.id.main) {
            beginTransaction(assistedLoginLaunchFragment, "AssistedLoginLaunchFragment", false).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(containerId,assistedLoginLaunchFragment).addToBackStack("AssistedLoginLaunchFragment").commit();
        }

    }

    public void showAssistedLoginErrorFragment(String errorMsg, int containerId) {
        AssistedLoginErrorFragment assistedLoginErrorFragment = AssistedLoginErrorFragment.newInstance(errorMsg, containerId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment getLoadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");

        if(getLoadingFragment != null) {
            fragmentManager.beginTransaction().remove(getLoadingFragment).commit();
        }

        beginTransaction(assistedLoginErrorFragment, "AssistedLoginErrorFragment", false).commit();
    }

    /**
     * Requires the session setting and a preference not set against it; the preference defaults to
     * a resource value.
     */
    private boolean isShowSwitchUsersScreenOnResumeEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notSwitchUserOnResume = sharedPreferences.getBoolean("notShowSwitchUserScreenOnResume",getResources().getBoolean(R.bool.not_switch_user_on_resume));
        return ItvSession.getInstance().isShowSwitchUsersScreenOnResumeEnabled() && !notSwitchUserOnResume;
    }

    private boolean isAccountListFragmentVisible() {
        final Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.top_fragment_container);
        return topFragment instanceof AccountListFragment;
    }

    public void clearMacAddress() {
        DeviceFollowData.clearMacAddress(this);
    }

    public InappPipHelper getInappPipHelper() {
        return inappPipHelper;
    }

    public FullscreenOverlayInfoView getOverlayInfoView() {
        return overlayInfoView;
    }

    private void initializeOverlayInfoView() {
        overlayInfoView = new FullscreenOverlayInfoView(this);
        overlayInfoView.hide(false);
        // Back is consumed on press and release and hides the overlay on release.
        overlayInfoView.setOnDispatchKeyListener((v, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    overlayInfoView.hide(false);
                }
                return true; // consume
            } else {
                return false;
            }
        });
        overlayInfoView.setCallbacks(new FullscreenOverlayInfoView.Callbacks() {
            @Override
            public void onButtonClicked(int tag, int tagOrErrorCode) {
                ItvLog.d("SingleActivity", "FullscreenOverlayInfoView.onButtonClicked() tagOrErrorCode=" + tagOrErrorCode);
                overlayInfoView.hide(false);
                // Retry hides the overlay and shows it again while still offline.
                if (!SharedUtils.isConnectedToInternet(SingleActivity.this)) {
                    overlayInfoView.show(true);
                }
            }

            @Override
            public boolean checkIfIamOnTop() {
                return true;
            }
        });
    }

    /**
     * Saves now plus the configured minutes as the deadline. Example: 5 minutes gives now +
     * 300,000 ms.
     */
    public void setSwitchUserTimer() {
        if(getResources().getInteger(R.integer.switch_user_present_time) > 0) {
            long timeInMillis = TimeUnit.MINUTES.toMillis(getResources().getInteger(R.integer.switch_user_present_time));
            long appTotalTime = System.currentTimeMillis() + timeInMillis;
            putLongSharedPrefSwitchUser(appTotalTime);
        }
    }

    public void putLongSharedPrefSwitchUser(long value) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putLong("appCurrentTotalTime", value).apply();
    }

    /**
     * True once the deadline is passed; a configured time of 0 disables it.
     */
    public boolean isShowUserTimerOver() {
        if(getResources().getInteger(R.integer.switch_user_present_time) == 0) {
            return false;
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        long appTotalTime = sp.getLong("appCurrentTotalTime",0);
        return System.currentTimeMillis() > appTotalTime;
    }

    /******************************************/
    /*     UiAssignement section start        */
    /******************************************/

    @Override
    public void selectOkayBeforeUpdate() {
        showErrorFragmentInContainer(R.string.uiassignment_msg_uiupdated_title, R.string.uiassignment_msg_uiupdated, -1, false, new ErrorFragment.Callbacks() {
            @Override
            public void onButtonClicked() {
                doReload();
            }

            @Override
            public void onDismissByBackKey() {
                doReload();
            }

            // Closes the dialog through back, then asks the UI service to update immediately.
            private void doReload() {
                SingleActivity.this.onBackPressed();

                UxByService.getInstance().updateNow(true);
            }

        });
    }

    /**
     * Refreshes after resync and, when the UI layout changed, goes to home with a toast, then
     * clears the trigger.
     */
    @Override
    public void refreshUi(boolean isUiSwitched) {
        RefreshAfterResync();
        if (isUiSwitched) {
            handler.post(this::selectHome);
            TvUtils.showToast(this,R.string.uiassignment_msg_nt_success, Toast.LENGTH_LONG);
        }
        UxByService.getInstance().setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);

    }

    @Override
    public void showToast(int msgResource, int length) {
        TvUtils.showToast(this,msgResource,length);
    }

    /**
     * Reports playback in front, not whether playback is active.
     */
    @Override
    public boolean isPlaybackActive() {
        return isPlaybackToFront();
    }

    /**
     * Applies only after playback has started.
     */
    public void updatePlayerLanguagePreferences() {
        @Nullable PlaybackFragment playbackFragment = getPlaybackFragment();
        if (playbackFragment != null) {
            if (playbackFragment.isPlaybackStarted()) {
                playbackFragment.updateLanguages();
            }
        }
    }

    private void logScreenName() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.reportScreenName();
        }
    }

    private void removeIntentPlayeble(){
        Intent intent = getIntent();
        if(intent != null) {
            intent.removeExtra("movie_play");
        }
    }

    /**
     * False when the session or its data is missing.
     */
    private boolean exitApplication() {
        if( session != null ) {
            SessionDataManager sessionData = session.getSessionData();
            if( sessionData != null ) {
                return sessionData.hasBackExitsApp();
            }
        }

        return false;
    }

    private boolean customLongPressHandle(KeyEvent keyEvent) {
        return false;
    }

    private void logIntent(Intent intent) {
    }

    public static void logPlayback(String title, Intent intent) {
    }

    public int getPlaybackGuidanceContainerId() {
        return R.id.playback_guidance_container;
    }

    /**
     * Only the force-update message counts.
     */
    public boolean isForceAppUpdateError(int resString) {
        return R.string.app_force_update_error_message == resString;
    }
}
