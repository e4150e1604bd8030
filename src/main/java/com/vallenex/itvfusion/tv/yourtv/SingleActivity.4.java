package com.vallenex.itvfusion.tv.yourtv;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.GuidedStepSupportFragment;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightData;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.Throttler;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.login.ServerInputFragment;
import com.vallenex.itvfusion.tv.yourtv.login.UsernameFragment;
import com.vallenex.itvfusion.tv.yourtv.login.cognito.CognitoAuthFragment;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.recommendation.UpdateWatchNextService;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.RatingsFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.smarthighlight.SmartHighlightHome;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SingleActivity extends BaseTvActivity implements ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener, SessionExpireListener,
        PlaybackHandler.ParentalChecker, PlaybackFragment.PlaybackDelegate, KeypadChannelSwitchView.Callbacks, TrackingDataManager.StreamStatusListener, ConnectionListener,
        OnResyncCommandReceivedListener, SearchFragment.Callbacks, GridView.EpgNavigationListener, OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {

    private long dataCleanupInactivityIntervalMillis;
    private ItvSession session;
    private FullscreenOverlayInfoView overlayInfoView;
    private boolean goBackToFullscreen;
    private List<UserAccountObject> users = null;
    private boolean isKeyCodeCommingFromOutsideApp = false;
    private int fullscreenBackStackEntryCount = 0;

    /**
     * Repeated pokes within 10 seconds collapse into a single Watch Next scheduling call.
     */
    private Throttler mUpdateWatchNext = new Throttler("Update Watch Next", () -> UpdateWatchNextService.scheduleSyncingWatchNext(SingleActivity.this), 10,
            TimeUnit.SECONDS);

    private boolean skipNavigateHomeKeyWhenAppWasInBackground = false;
    private boolean wasStopped = true;
    private boolean isRestarting = false;

    private boolean saveEachPassword;
    private boolean isAnonymousLogin = false;

    private boolean skipAnonymousLogin = false;
    private boolean enableAssistedLogin = false;
    private KeypadChannelSwitchView mKeypadChannelSwitchView;
    private boolean mIsPresentingFragment;
    private ManagerHolder managers;

    private PlaybackFragment playbackFragment;
    private StreamSaverActivityHelper streamSaverActivityHelper;
    private String asnonymousToken;

    private final int RESTART_AFTER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.restart_after);
    private boolean mNeedRestart = false;
    private boolean mResetPlaybackOnActivityRecreate = false;
    private Runnable mRestartAutoplayRunnable = this::restartAutoplay;
    private Runnable mCleanupDataRunnable = this::cleanupData;
    private Promise.Holder hopes = null;

    private void showDetailsFromRecommendation(Intent intent) {
        String movieUri = intent.getStringExtra("launcher_recommendation_movie_uri");
        // A missing or empty URI leaves the intent unhandled. No details request is made.
        if (TextUtils.isEmpty(movieUri)) return;
        CommonInfo info = new ItvCommonObject();
        info.setUri(movieUri);
        hope(session.home().also(holder -> holder.edge.getDetailsPromise(info), null))
                .subscribe(new Promise.UICallback<CommonInfo>(this) {
                    @Override
                    protected void onArrival(CommonInfo details) {
                        // The original extras are copied and the details added, then the intent is
                        // fed back through onNewIntent as if it had just arrived.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setPlayback(outState, getIntent());
    }

    @Override
    public void onBackPressed() {
        // An open overlay takes the back key first and hides without animation.
        if (overlayInfoView != null && overlayInfoView.isShowing()) {
            overlayInfoView.hide(false);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        // Applies only when exactly one entry sits above the back-stack depth recorded for
        // fullscreen and playback is still active. Popping that entry returns to fullscreen
        // instead of the normal back handling.
        if (goBackToFullscreen && backStackCount == fullscreenBackStackEntryCount + 1 && playbackFragment != null
                && playbackFragment.isActive()) {
            // The flag is raised only around the immediate pop, so code that checks it treats this
            // pop as a presentation change and not a user navigation.
            mIsPresentingFragment = true;
            fm.popBackStackImmediate();
            mIsPresentingFragment = false;
            bringPlaybackToFront();
            playbackFragment.showControlsOverlay(false);
            return;
        }

        // handle back navigation in UI
        Fragment topFragment = getTopFragment();
        // The topmost fragment gets the key before the home fragment, the guidance container, the
        // keypad and playback, in that order.
        if (topFragment instanceof BackNavigation && ((BackNavigation) topFragment).handleBackKey()) {
            return;
        }

        // handle back navigation from home fragment
        if (isMainViewToFront() && getHomeFragment() != null && getHomeFragment().handleBackKey()) {
            return;
        }

        // handle back navigation from virtual back button
        if (GuidanceContainerFragment.removeInstance(this)) return;
        if (mKeypadChannelSwitchView.isVisible()) {
            mKeypadChannelSwitchView.setVisibility(View.GONE);
            return;
        }
        if (isPlaybackToFront()) {
            onPlaybackBackPressed();
            return;
        }
        GuidedStepSupportFragment top = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
        int entryCount = fm.getBackStackEntryCount();
        // Leaving profile settings closes all guided steps and refreshes the account list if it is
        // the main fragment, then consumes the key.
        if (top instanceof ProfileSettingsFragment) {
            finishGuidedStepFragments();
            Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
            if (mainFragment instanceof AccountListFragment) {
                ((AccountListFragment) mainFragment).reloadUserDataOnEdit();
            }
            return;
        } else if (top instanceof RatingsFragment) {
            // Posted rather than run inline so the parental recheck happens after the ratings step
            // has been popped.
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

    private Fragment getTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is treated as the top. An empty list gives null.
        return fragments.size() > 0 ? fragments.get(fragments.size() - 1) : null;
    }

    public FragmentTransaction beginTransaction(Fragment fragment, String tag, boolean addToBackStack) {
        return beginTransaction(R.id.main, fragment, tag, addToBackStack);
    }

    public FragmentTransaction beginTransaction(int containerId, Fragment fragment, String tag,
                                                boolean addToBackStack) {
        ItvLog.d("SingleActivity", String.format(Locale.US, "beginTransaction() (TAG: %s) (fragment: %s) (addToBackStack: %s)", tag, fragment, addToBackStack));
        FragmentManager fm = getSupportFragmentManager();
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

    @Override
    protected void onStart() {
        ItvLog.d("SingleActivity", "onStart");
        super.onStart();
        Intent intent = getIntent();
        // The home deep link is consumed here by clearing the data, so a later onStart with the
        // same intent does not trigger it again.
        if (intent != null && "content/home".equals(intent.getDataString())) {
            intent.setData(null);
            skipNavigateHomeKeyWhenAppWasInBackground = true;
        }
        // True only when the last created activity has this class's simple name (case-insensitive)
        // and the intent carries a data string. Any other case counts as a key code from inside
        // the app.
        isKeyCodeCommingFromOutsideApp = !(!getClass().getSimpleName().equalsIgnoreCase(AndroidTvApp.getInstance().getLastCreatedActivityName())
                || intent == null || intent.getDataString() == null);

        //start StreamSaver if needed
        streamSaverActivityHelper.onStart();

        // Returning to the foreground before the timer fires cancels the pending autoplay restart.
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        scheduleDataCleanup(dataCleanupInactivityIntervalMillis);
        // The restart requested while stopped runs here, once. The flag is cleared first so the
        // relaunch does not loop.
        if (mNeedRestart) {
            mNeedRestart = false;
            restartActivity();
        }
    }

    @Override
    protected void onStop() {
        ItvLog.d("SingleActivity", "onStop");
        wasStopped = true;
        session.setResyncCallback(null);
        // Drops the promises held by this activity so their callbacks do not reach a stopped UI.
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
        // The switch-user timer starts only if the account list is not already shown.
        if (isShowSwitchUsersScreenOnResumeEnabled() && findAccountsListFragment() == null) {
            setSwitchUserTimer();
        }

        //stop StreamSaver if needed
        streamSaverActivityHelper.onStop();
        startRestartAutoplayCounter();
        // Throttled to one Watch Next sync per 10 seconds, even if onStop runs repeatedly.
        mUpdateWatchNext.poke();
        super.onStop();
    }

    private void initSavedUsers() {
        session.getUsers().initStoredAccounts();
        users = session.getUsers().getAccounts();
    }

    public void restartActivityAndForgetHome() {
        session.forgetHome(Promise.Amnesia.FULL);
        restartActivity();
    }

    public void restartActivity() {
        restartActivity(0);
    }

    public void restartActivity(int error) {
        if (!isFinishing()) {
            // Set before finish() so the onStop that follows skips releasing TrackingDataManager
            // and StbManager, which the relaunched instance keeps using.
            isRestarting = true;
            finish();
            // relaunch

            //make sure we don't affect exit intent
            Intent relaunchIntent = new Intent(this, getClass());

            //don't forget bundle with details
            if (error != 0) {
                // An error of 0 means none. Only a non-zero code is added as "args.error".
                relaunchIntent.putExtra("args.error", error);
            }
            // Passed on every relaunch so the new instance keeps the same anonymous-login choice.
            relaunchIntent.putExtra("skip_anonimous", skipAnonymousLogin);

            // pass playback if there is any, unless it was explicitly set to not
            if (!mResetPlaybackOnActivityRecreate) {
                setPlayback(relaunchIntent, getIntent());
            }
            mResetPlaybackOnActivityRecreate = false;

            startActivity(relaunchIntent);
        }
    }

    public boolean isRestartingOrWillRestart() {
        return isRestarting || mNeedRestart || isFinishing();
    }

    /**
     * When keys are missing from the bundle, position and NotificationId default to 0 here, while
     * the Intent overload defaults NotificationId to -1.
     */
    public static void setPlayback(Intent out, Bundle from) {
        setPlayback("setPlayback in Intent from Bundle", out, (CommonInfo) from.getParcelable("movie_play"),
                from.getInt("movie_position"), from.getString("playback_mode"),
                (ExtraStartPlaybackParams) from.getParcelable("extra_start_playback_params"),
                from.getBoolean("can_purchase_item"), from.getInt("NotificationId"),
                from.getBoolean("SingleActivity.auto_play"));
    }

    public static void setPlayback(Intent out, Intent from) {
        setPlayback("setPlayback in Intent from Intent", out, (CommonInfo) from.getParcelableExtra("movie_play"),
                from.getIntExtra("movie_position", 0), from.getStringExtra("playback_mode"),
                (ExtraStartPlaybackParams) from.getParcelableExtra("extra_start_playback_params"),
                from.getBooleanExtra("can_purchase_item", false), from.getIntExtra("NotificationId", -1),
                isAutoPlay(from));
    }

    /**
     * The extra params, purchase flag and notification id are read back from out itself, so they
     * are kept when from is non-null. When from is null they are reset: params to null, purchase
     * to false, id to -1.
     */
    public static void setPlayback(String className, Intent out, CommonInfo from, int position, String mode) {
        setPlayback(className, out, from, position, mode,
                from != null ? (ExtraStartPlaybackParams) out.getParcelableExtra("extra_start_playback_params") : null,
                from != null && out.getBooleanExtra("can_purchase_item", false),
                from != null ? out.getIntExtra("NotificationId", -1) : -1,
                isAutoPlay(out));
    }

    public static void setPlayback(String className, Intent out, CommonInfo from, int position, String mode,
                                   ExtraStartPlaybackParams params, boolean canPurchase, int notificationId, boolean autoplay) {
        // With no item the item, position and mode extras are removed. The remaining extras are
        // always written, even when null or default.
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

    public static void setPlayback(Bundle b, Intent intent) {
        b.putParcelable("movie_play", intent.getParcelableExtra("movie_play"));
        // The saved position is always -2, never the intent's own position, so a restore from this
        // bundle does not carry the exact playback offset.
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
        // Removes any further pending copy so the flag is set at most once per scheduling.
        Promise.HANDLER.removeCallbacks(mRestartAutoplayRunnable);
        // Live autotune off means stopping never forces a restart. The restart itself is deferred
        // to the next onStart through mNeedRestart.
        if (LiveAutotuneHelper.Companion.enabled()) {
            ItvLog.d("SingleActivity", "restartAutoplay()");
            mNeedRestart = true;
            mResetPlaybackOnActivityRecreate = true;
        }
    }

    private void startRestartAutoplayCounter() {
        // RESTART_AFTER is in minutes. With a value of 30, the runnable fires 1,800,000 ms after
        // onStop unless onStart cancels it first.
        Promise.HANDLER.postDelayed(mRestartAutoplayRunnable, TimeUnit.MINUTES.toMillis(RESTART_AFTER));
    }

    private void scheduleDataCleanup(long timeMs) {
        // A non-positive interval disables cleanup. Otherwise any earlier pending cleanup is
        // replaced, so only the latest schedule runs.
        if (timeMs > 0L) {
            ItvLog.d("SingleActivity", "scheduleDataCleanup() after: " + timeMs);
            Promise.HANDLER.removeCallbacks(mCleanupDataRunnable);
            Promise.HANDLER.postDelayed(mCleanupDataRunnable, timeMs);
        }
    }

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
        // With a predefined server the first step is titled as the server address, otherwise as
        // the username.
        if (LoginUtils.hasPredefinedServer(this)) {
            titleStringId = R.string.server_address;
        } else {
            titleStringId = R.string.username;
        }
        UsernameFragment fragment = UsernameFragment.newInstance(titleStringId, null, server, username, password, errorStringId, error, false);
        finishGuidedStepFragments();
        FragmentManager manager = getSupportFragmentManager();
        // Any loading screen is removed first so it is not left over the login step.
        Fragment loadingFragment = manager.findFragmentByTag("LoadingFragment");
        if (loadingFragment != null) {
            manager.beginTransaction().remove(loadingFragment).commit();
        }
        beginTransaction(R.id.main, fragment, "showLoginFragment_UsernameFragment", false).commit();
    }

    public String getPredefinedServer() {
        Bundle storedPrefs = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
        return storedPrefs.getString("server_url");
    }

    public void showCognitoFragment() {
        ItvLog.d("SingleActivity", "showCognitoFragment()");
        beginTransaction(CognitoAuthFragment.newInstance(false), "CognitoAuthFragment", false).commit();
    }

    private void showChooserAuthFragment(boolean initiallyDoNotForceRequestAccount, boolean skipAutologinOnStart) {
        ItvLog.d("SingleActivity", "showChooserAuthFragment()");
        Bundle storedPrefs = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, users, saveEachPassword);
        storedPrefs.putBoolean("initiallyDoNotForceRequestAccount", initiallyDoNotForceRequestAccount);
        storedPrefs.putBoolean("skipAutologinOnStart", skipAutologinOnStart);
        AccountListFragment fragment = new AccountListFragment();
        fragment.setArguments(storedPrefs);
        beginTransaction(fragment, "AccountListFragment", false).commit();
    }

    public void showSmartHighlightFragment(CommonInfo program) {
        // The feature flag is checked first, so with it off no request is made and no anonymous
        // prompt is shown.
        if (!getResources().getBoolean(R.bool.enable_smart_highlights_feature)) {
            return;
        }
        // Anonymous sessions get the login prompt instead of smart highlights.
        if (managers.sessionData.isAnonymousLogin()) {
            showAnonymousLoginFragment(android.R.id.content);
            return;
        }
        ItvLog.d("SingleActivity", "showSmartHighlightFragment()");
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

    private void serverInputFragment(boolean isLoginWithMacAddressForOtt) {
        ItvLog.d("SingleActivity", "serverInputFragment()");
        ServerInputFragment newInstance = new ServerInputFragment();
        Bundle args = new Bundle();
        args.putBoolean("isLoginWithMacAddressForOtt", isLoginWithMacAddressForOtt);
        newInstance.setArguments(args);
        beginTransaction(newInstance, "ServerInputFragment", false).commit();
    }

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
}
