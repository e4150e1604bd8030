package com.vallenex.itvfusion.tv.yourtv;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.lifecycle.Lifecycle;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.anonymous.AnonymousErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.anonymous.AnonymousLoginFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginLaunchFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.UsernameFragment;
import com.vallenex.itvfusion.tv.yourtv.login.cognito.CognitoAuthFragment;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.SmallNotificationView;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.utils.DataCleanupService;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;
import com.vallenex.itvfusion.tv.yourtv.widget.UpdateFragment;
import java.util.concurrent.TimeUnit;

/**
 * Root activity of the TV app. It hosts the home, login, playback and overlay fragments, and it
 * receives voice, resync, remote-key and session callbacks.
 */
public class SingleActivity extends BaseTvActivity
        implements ItvSession.CredentialsProvider,
                   Promise.Hopeful,
                   ActionListener,
                   SessionExpireListener,
                   PlaybackHandler.ParentalChecker,
                   PlaybackFragment.PlaybackDelegate,
                   KeypadChannelSwitchView.Callbacks,
                   TrackingDataManager.StreamStatusListener,
                   ConnectionListener,
                   OnResyncCommandReceivedListener,
                   SearchFragment.Callbacks,
                   GridView.EpgNavigationListener,
                   OnVoiceCommandReceivedListener,
                   RemoteKeyEmulator,
                   UxByService.ResyncContext {

    //ViewGroups
    private View mVideoParent;
    private PlayerAnalyticsView analyticsView;


    private ManagerHolder managers;
    private ItvSession session;

    private Handler handler = new Handler();

    private boolean enableAssistedLogin = false;

    private long lastUserActivityTime;
    private long dataCleanupInactivityIntervalMillis;

    private InappPipHelper inappPipHelper;

    private FullscreenOverlayInfoView overlayInfoView;

    private SmallNotificationView smallNotificationView;

    private CommonInfo focusedAsset;

    /**
     * Remembers the last key event so that the same key arriving twice from different sources
     * within one second can be dropped.
     */
    private static class KeyEventLog {
        int keyCode;
        int keyEventSource;
        long timeOccurred;

        boolean setIfNew(KeyEvent keyEvent) {
            // Treated as new if the key code differs, if 1000 ms or more have passed, or if it
            // comes from the same source as before. So only the same key from a different source
            // inside one second counts as a repeat. A call that returns true also overwrites the
            // stored entry.
            if (keyEvent.getKeyCode() != keyCode || System.currentTimeMillis() - timeOccurred >= 1000L || keyEventSource == keyEvent.getSource()) {
                set(keyEvent);
                return true;
            }
            return false;
        }

        void set(KeyEvent keyEvent) {
            timeOccurred = System.currentTimeMillis();
            keyCode = keyEvent.getKeyCode();
            keyEventSource = keyEvent.getSource();
        }
    }

    public Boolean isSmartHighlightEndUserPromptShown() {
        return session.isSmartHighlightPromptShowed();
    }

    /**
     * Does nothing if there is no home fragment. Otherwise it returns to home and shows navigation
     * before selecting the header.
     */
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


    @Override
    public void onVoiceCommandReceived(StbManager.VoiceCommand vc) {

        String query = vc.getQuery();

        switch ( vc.getAction() ) {
            case SEARCH:
                ItvObjectType objectType = vc.getSearchType().getObjectType();
                // Autoplay searches and starts playback right away. Otherwise the search screen
                // opens with the query already filled in.
                if ( vc.isAutoplay() ) {
                    TvUtils.promiseSearchAndPlay(this, query, objectType).poke();
                } else {
                    presentSearch(query, objectType, null);
                }
                break;

            case TUNE:
                // Only failure is reported to the user, as a "no results" toast with the spoken
                // query. A successful tune needs no feedback here.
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
     * Sends down and up with the same timestamps. Meta state, device id and scan code are all
     * zero, so the key arrives with no modifiers.
     */
    private void emulateKeyDownUpSync(int androidKeycode) {
        long now = SystemClock.uptimeMillis();
        instrumentation.sendKeySync(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, androidKeycode, 0, 0, -1, 0, 0, 0));
        instrumentation.sendKeySync(new KeyEvent(now, now, KeyEvent.ACTION_UP, androidKeycode, 0, 0, -1, 0, 0, 0));
    }

    private Instrumentation instrumentation = null;

    /**
     * Returns false without sending anything while managers is null, because the background thread
     * comes from the session held there. The Instrumentation is created lazily on first use and
     * then reused.
     */
    private boolean emulateKeyWithInstrumentation(int androidKeycode) {
        if (instrumentation == null) {
            instrumentation = new Instrumentation();
        }

        if (managers != null) {
            // sendKeySync may not be called on the main thread
            if (getMainLooper() == Looper.myLooper()) {
                // On the main thread the key is posted to the session's background thread.
                // Otherwise it is sent directly on the calling thread.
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

    private boolean oneTimePlaybackOnBackground = false;

    /**
     * Only stores the flag here.
     */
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

    /**
     * Read from the session singleton when the activity is constructed, so the session must exist
     * before then.
     */
    private PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();

    private void updatePlayerAnalyticsViewVisibility() {
        analyticsView.setShow(playerAnalyticsSettings.shouldShowPlayerAnalyticsView());
    }

    public CommonInfo getFocusedAsset() {
        // While the headers menu is showing, there is never a focused asset, even if one was
        // stored.
        return isShowingHeadersMenu() ? null : focusedAsset;
    }

    public void setFocusedAsset(Object focusedAsset) {
        // Only CommonInfo objects that are not AppLibraryItem are kept. Anything else, including
        // null, clears the focus.
        this.focusedAsset = (focusedAsset instanceof CommonInfo && !(focusedAsset instanceof AppLibraryItem))
                ? (CommonInfo)focusedAsset : null;
    }

    public void showSmallNotificationView(PushNotificationPayload payload) {
        if (smallNotificationView == null) {
            // The stub is inflated on first use only. Later calls reuse the view it produced.
            smallNotificationView = (SmallNotificationView)((ViewStub)findViewById(R.id.stub_small_notification_view)).inflate();
        }
        if (smallNotificationView != null) {
            smallNotificationView.setData(payload);
        }
    }

    public void onAutoplayBlocked() {
        // Navigation is shown only when playback was meant to be in front but nothing is playing.
        if (isPlaybackToFront() && !hasPlayback()) {
            showNavigation();
        }
    }

    public View getVideoParent() {
        return mVideoParent;
    }

    /**
     * Runs only when the interval is positive. If the user was active within the interval, it
     * reschedules for the rest of that interval. Otherwise it starts a cleanup only if the last
     * one is far enough back. Every branch schedules a new check, so the check keeps recurring.
     */
    private void cleanupData() {
        if (dataCleanupInactivityIntervalMillis <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long deltaLastUserActivity = now - lastUserActivityTime;
        // The user was active recently. For example, with a 60 min interval and activity 20 min
        // ago, the next check runs 40 min from now.
        if (deltaLastUserActivity < dataCleanupInactivityIntervalMillis) {
            long remainingTillNextCleanup = dataCleanupInactivityIntervalMillis - deltaLastUserActivity;
            scheduleDataCleanup(remainingTillNextCleanup);
            ItvLog.d("SingleActivity", "clearApplicationUserData() rescheduled to run after %s because user was not idle.", DetailedInfoProvider.formatDuration(this, (int)((dataCleanupInactivityIntervalMillis - deltaLastUserActivity) / 1000L), 1));
        } else {
            long lastDataCleanupTimestamp = DataCleanupService.getDataCleanupTimestamp(this);
            // Measures the time since the last cleanup's interval ran out, not since the cleanup
            // itself. With an interval of 60 min and a cleanup 90 min ago, this is 90 - 60 = 30
            // min, so the next branch reschedules after 60 - 30 = 30 min.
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

    public void showAnonymousLoginFragment(int containerId) {
        // Passes null session data when managers is not ready yet.
        AnonymousLoginFragment anonymousLoginFragment = AnonymousLoginFragment.newInstance((managers != null ? managers.sessionData : null), "", containerId);
        // On the main container the fragment goes through beginTransaction with the given tag.
        // Other containers use a plain replace that is added to the back stack, so Back returns to
        // what was there before.
        if(containerId == R.id.main) {
            beginTransaction(anonymousLoginFragment, "AnonymousLoginFragment", false).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(containerId,anonymousLoginFragment).addToBackStack("AnonymousLoginFragment").commit();
        }
    }

    private void showAnonymousErrorFragment(String errorMsg) {
        AnonymousErrorFragment anonymousErrorFragment = AnonymousErrorFragment.newInstance(errorMsg);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A leftover loading fragment is removed before the error fragment is shown.
        Fragment getLoadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");

        if(getLoadingFragment != null) {
            fragmentManager.beginTransaction().remove(getLoadingFragment).commit();
        }

        beginTransaction(anonymousErrorFragment, "AnonymousErrorFragment", false).commit();
    }

    public void anonymousLoginRetry() {
        // The cached account selection is fully forgotten, so the retry resolves it again instead
        // of reusing the old result.
        getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
        anonymousLogin();
    }

    public void showLoginFragment(String errorMsg, int containerId) {
        if (enableAssistedLogin) {
            showAssistedLoginLaunchFragment(errorMsg, containerId);
        } else {
            selectAndShowLoginFragment(containerId);

        }
    }

    public void selectAndShowLoginFragment(int containerId) {
        // The username type comes from resources. Only COGNITO uses the Cognito screen; every
        // other value falls back to the username screen.
        if(SessionDataManager.UsernameType.getByValue(getResources().getString(R.string.default_username_type)) == SessionDataManager.UsernameType.COGNITO) {
            getSupportFragmentManager().beginTransaction()
                    .replace(containerId, CognitoAuthFragment.newInstance(true))
                    .addToBackStack("CognitoAuthFragment")
                    .commit();
        } else {
            showAnonymousUsernameFragment(containerId);
        }
    }

    private void showAnonymousUsernameFragment(int containerId) {
        // With a predefined server, the first step asks for the server address instead of the
        // username.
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
     * Pops every login-related back stack entry by name, each inclusively, and then returns to
     * home. Names that are not on the stack leave the stack unchanged.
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

    private boolean isShowSwitchUsersScreenOnResumeEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored preference overrides the resource default. The switch-user screen appears
        // only if the session allows it and the preference does not turn it off.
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
        // Back is always consumed while the overlay has focus, but it hides the overlay only on
        // key up, so the down event cannot reach anything beneath.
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
                // Dismissing the overlay brings it straight back as long as there is still no
                // internet connection.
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

    public void setSwitchUserTimer() {
        // A present time of zero or less turns the timer off. The value is in minutes and is
        // stored as an absolute wall-clock deadline in milliseconds.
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

    public boolean isShowUserTimerOver() {
        // A present time of zero means the timer never ends. If no deadline was ever stored, the
        // default of 0 makes any current time count as past the deadline.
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
        // Both the button and the Back key leave the error screen and force an immediate UI
        // update.
        showErrorFragmentInContainer(R.string.uiassignment_msg_uiupdated_title, R.string.uiassignment_msg_uiupdated, -1, false, new ErrorFragment.Callbacks() {
            @Override
            public void onButtonClicked() {
                doReload();
            }

            @Override
            public void onDismissByBackKey() {
                doReload();
            }

            private void doReload() {
                SingleActivity.this.onBackPressed();

                UxByService.getInstance().updateNow(true);
            }

        });
    }

    @Override
    public void refreshUi(boolean isUiSwitched) {
        // Runs after every resync. Switching to home is posted to the handler so it happens after
        // the current refresh has finished. The trigger is reset to NONE at the end so the same
        // refresh does not run again.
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

    @Override
    public boolean isPlaybackActive() {
        return isPlaybackToFront();
    }

    public void updatePlayerLanguagePreferences() {
        @Nullable PlaybackFragment playbackFragment = getPlaybackFragment();
        if (playbackFragment != null) {
            // Languages are updated only once playback has started.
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
            // Removes the play extra so that reusing the same intent later does not start the
            // movie again.
            intent.removeExtra("movie_play");
        }
    }

    private boolean exitApplication() {
        // Back exits the app only when the session data says so. With no session or no session
        // data, it never exits.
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

    public boolean isForceAppUpdateError(int resString) {
        return R.string.app_force_update_error_message == resString;
    }

}
