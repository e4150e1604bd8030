package com.vallenex.itvfusion.tv.yourtv;
import android.content.Intent;
import android.os.Handler;
import android.widget.ViewAnimator;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.UIState;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.NoInternetErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.UserHintPopupWindow;
import java.util.List;
import java.util.concurrent.Callable;

public class SingleActivity extends BaseTvActivity implements
        ItvSession.CredentialsProvider
        , Promise.Hopeful
        , ActionListener
        , SessionExpireListener
        , PlaybackHandler.ParentalChecker
        , PlaybackFragment.PlaybackDelegate
        , KeypadChannelSwitchView.Callbacks
        , TrackingDataManager.StreamStatusListener
        , ConnectionListener, OnResyncCommandReceivedListener
        , SearchFragment.Callbacks
        , GridView.EpgNavigationListener
        , OnVoiceCommandReceivedListener
        , RemoteKeyEmulator, UxByService.ResyncContext {

    private Handler handler = new Handler();
    private UserHintPopupWindow popupWindowBackToEas;
    public UserHintPopupWindow popupWindowBackToNow;
    private PlaybackFragment playbackFragment;
    private FullScreenPlaybackInfo fullScreenInfoFragment;
    private boolean goBackToFullscreen;

    private ItvSession session;
    private ManagerHolder managers;
    private Promise.Holder hopes = null;

    private FullscreenOverlayInfoView overlayInfoView;
    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;
    private ViewAnimator viewSwitcher;

    private AnalyticsEventListener analyticsListener;

    private TvChannel[] channelLineup;
    private Promise<TvChannel[]> channelLineupPromise;
    private ChannelListObject mChannelListObject;
    private Stripe mChannelListStripe;

    private EasController mEASController;
    private UIState mPreEasState;

    /**
     * Creates the shared TrackingDataManager only once, and only after managers exist; later calls
     * just re-attach this activity as stream-status listener. A failed instantiation is logged and
     * swallowed, so playback goes on without stream tracking.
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
            // Checked again rather than using an else branch, so the listener is attached both
            // when this call created the instance and when it already existed.
            if (TrackingDataManager.isInstantiated()) {
                ItvLog.d("SingleActivity", "ensureTrackingDataManager() | attach listener");
                TrackingDataManager.getInstance().attachListener(this);
            }
        } catch (InstantiationException e) {
            ItvLog.d("SingleActivity", "ensureTrackingDataManager() failed");
            e.printStackTrace();
        }
    }

    @Override
    public void onStreamForbidden(int status, int concurrencyLimit, List<IdTitle> activeStreams) {
        // Without a playback fragment a forbidden-stream report is dropped; otherwise playback
        // stops before the concurrency error shows the limit and the active streams.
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
        // Auto-provisioning is always on unless the username type is ACCOUNT_ID, in which case it
        // follows the auto_provision_with_account_id flag.
        boolean autoProvision = usernameType != SessionDataManager.UsernameType.ACCOUNT_ID || autoProvisionWithAccountId;
        return new ItvSession.LoginData(username, password, accountId, LoginUtils.getDeviceName(this), usernameType,
                true, autoProvision, supportSubaccounts, isRelogin);
    }

    public AnalyticsEventListener getAnalyticsListener() {
        return analyticsListener;
    }

    /**
     * Clears the previous lineup subscription before storing the stripe, so a late result from an
     * earlier source cannot overwrite the new lineup. A null stripe only clears it.
     */
    public void setChannelListStripe(Stripe stripe) {
        unsetChannelLineup();

        mChannelListStripe = stripe;
        if (stripe != null) {
            // The paged list is turned into an array on the bus cpu executor, and the promise is
            // registered through hope so unsetChannelLineup can remove it from the holder.
            channelLineupPromise = hope(stripe.getPagingPromise()
                    .then(managers.edge.getBus().cpu, result -> result.toArray(new TvChannel[0])));
            channelLineupPromise.subscribe(epgLineupCallback);
        }
    }

    public Stripe getChannelListStripe() {
        return mChannelListStripe;
    }

    /**
     * Same rule as setChannelListStripe: drop the old subscription first, then subscribe to the
     * new source, or just clear on null.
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
     * A lineup given directly replaces any list object or stripe source, so the name pushed to the
     * EPG manager in updateChannelLineup ends up null.
     */
    public void setChannelLineup(TvChannel[] channels) {
        unsetChannelLineup();
        updateChannelLineup(channels);
    }

    /**
     * Only drops the pending subscription and the source references; channelLineup keeps its last
     * array until updateChannelLineup replaces it.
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
     * The lineup is stored even when managers or the EPG manager are missing; only the lineup name
     * and the EPG refresh need them.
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
     * Returns null while managers or the EPG manager are missing, even if a lineup array is
     * already stored. Otherwise a local lineup takes priority over the manager's own lineup.
     */
    public TvChannel[] getChannelLineup() {
        if (managers != null && managers.epg != null) {
            return channelLineup != null ? channelLineup : managers.epg.getChannelLineup();
        }
        return null;
    }

    private void showNoNetworkOverlay() {
        ItvLog.d("SingleActivity", "showNoNetworkOverlay");
        if (!hasNoInternetErrorFragment()) {
            TvUtils.hideSoftKeyboard(this);
            closeTopFragments();
            overlayInfoView.bootstrapNoConnectionOverlay();
        }
    }

    public void showNoNetworkScreen() {
        ItvLog.d("SingleActivity", "showNoNetworkScreen");
        // Without login or a home fragment there is no screen to overlay, so the full no-internet
        // fragment is shown; during front playback nothing is shown here.
        if (!isLoggedIn(this) || (getHomeFragment() == null)) {
            showNoInternetErrorFragment(NoInternetErrorFragment.NoInternetCase.AUTOLOGIN);
        } else if (!isPlaybackToFront()) {
            showNoNetworkOverlay();
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        ItvLog.d("SingleActivity", "onConnectionChanged, isConnected" + connected);
        if (!connected) {
            showNoNetworkScreen();
        }
        // The main fragment gets the change in both directions, after any no-network screen has
        // been shown.
        Fragment main = getSupportFragmentManager().findFragmentById(R.id.main);
        if (main instanceof ConnectionListener) {
            ((ConnectionListener) main).onConnectionChanged(connected);
        }

        // On reconnect playback is retried only when it is not active, no play request is pending,
        // and neither the top-ten nor the no-internet screen is up, so a retry does not fight
        // another screen.
        if (connected && (getPlaybackFragment() != null) && !getPlaybackFragment().isActive()) {
            if ((fullScreenInfoFragment != null) && !fullScreenInfoFragment.isRequestingPlay()) {
                if (!isShowingTopTenFragment() && !hasNoInternetErrorFragment()) {
                    overlayInfoView.hide(false);
                    playbackFragment.retryPlayback();
                }
            }
        }
    }

    @Override
    public void onResyncCommandReceived(StbManager.ResyncCommand resyncCommand) {
        ItvLog.d("SingleActivity",  "Resync command received: " + resyncCommand.toString());
        switch (resyncCommand.getType()) {
            case ACCOUNT:
            case DEVICE:
            case GENERAL:
                // The trigger is set before the resync starts so the UX-by-service logic can tell
                // this update came from a resync command.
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
                // Assumes payLoad is not null; a null payload would throw here before PPV
                // processing.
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
     * Unless forced, the home screen is refreshed only while the main view is in front.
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
     * Setting the same source again re-subscribes and reloads the lineup, so parental changes show
     * up; with neither source set nothing happens.
     */
    private void refreshLineupOnParental() {
        if (mChannelListObject != null) {
            setChannelListObject(mChannelListObject);
        } else if (mChannelListStripe != null) {
            setChannelListStripe(mChannelListStripe);
        }
    }

    private void resyncEpgChannelLineup() {
        if (managers == null) {
            return;
        }

        // A UI callback, so the EPG refresh runs with the activity as context once the reload is
        // done.
        Promise.UICallback<?> callback = new Promise.UICallback(SingleActivity.this) {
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

        Callable<Void> action = () -> {
            session.reloadChannelLineup();
            return null;
        };

        // Registered through hope so the request is held alongside the other pending promises.
        hope(session.makePromise("resyncEpgChannelLineup", action)).subscribe(callback);
    }

    private boolean mNeedRestart = false;

    /**
     * Turns off config collection before any resync. needRestart picks a delayed resync over an
     * immediate one, but it does not set mNeedRestart.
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
     * Runs after a resync. If mNeedRestart is set the activity restarts and none of the refresh
     * steps run.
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
        // Assumes playbackFragment and fullScreenInfoFragment are set. Active playback is started
        // again with the current item and mode, passing -2 for both numeric arguments.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 342 restarts the activity and then starts an immediate resync.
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

    public boolean needStreamSaverSkip() {
        // Assumes a playback fragment exists. Stream-saver skipping applies while an EAS channel
        // plays or the EAS crawler runs.
        boolean currentChannelIsEas = TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback());

        return currentChannelIsEas || ((mEASController != null) && mEASController.isCrawlerRunning());
    }

    private void updateEasPopup() {
        // The back-to-EAS hint is shown only while an EAS is active, its crawler is not running,
        // and neither the controller nor the player is on the EAS channel.
        boolean show = (mEASController != null)
                && mEASController.isEasActive()
                && !mEASController.isCrawlerRunning()
                && !mEASController.isSwitchedToEasChannel()
                && !TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback());

        if (show) {
                // The popup is created once with the EAS channel number and reused until
                // dismissEasPopup clears it.
                if (popupWindowBackToEas == null) {
                    popupWindowBackToEas = new UserHintPopupWindow(this, getString(R.string.jump_to_eas_hint, mEASController.getEasCommand().getEasChannel().getChannelNumber()));
                }

                popupWindowBackToEas.showAtLocation(viewSwitcher);
                setEpgNavigationHintVisible(false); // hide the back-to-now hint if any
        } else {
            dismissEasPopup();
        }

        // Logs whether the EAS popup reference exists, which after dismissEasPopup is always
        // false.
        ItvLog.d("SingleActivity", "updateEasPopup()" + " visible:" + (popupWindowBackToEas != null));
    }

    private void dismissEasPopup() {
        if (popupWindowBackToEas != null) {
            popupWindowBackToEas.dismiss();
            popupWindowBackToEas = null;
        }
    }

    @Override
    public void setEpgNavigationHintVisible(boolean show) {
        // The back-to-now hint is hidden when asked, but is shown only while there is no EAS
        // popup, so the EAS hint always wins.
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
     * Without a saved pre-EAS state the mute state is left alone.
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

    private int fullscreenBackStackEntryCount = 0;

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

    public boolean allowChildFragmentReceiveFocus() {
        return !isShowingHeadersMenu();
    }

    public boolean isShowingHeadersMenu() {
        HomeFragment homeFragment = getHomeFragment();
        return (homeFragment != null) && homeFragment.isShowingHeaders();
    }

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
            // The headers transition is delayed by 300 ms and skipped if the activity is no longer
            // resumed by then, so it does not touch a paused UI.
            handler.postDelayed(() -> {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    homeFragment.startHeadersTransition(false);
                }
            }, 300);
        }
    }

    public void handleGuideKeyPress() {
        // Anonymous sessions ignore the guide key.
        if (managers != null && managers.sessionData.isAnonymousLogin()) {
            return;
        }

        boolean isSelectEpgNeeded = isEpgToFront();
        boolean isExitNeeded = hasPlayback();

        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            // If the guide is already in front with headers hidden, the key toggles away: back to
            // playback if there is one, else to the headers. Otherwise it opens the guide at the
            // current or first schedule.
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
     * Smart highlight is on only when both the session flag and the session data allow it; a false
     * session flag returns false directly.
     */
    public Boolean isSmartHighlightEnabled() {
        boolean isEnabled = session.isSmartHighlightEnabled();
        return isEnabled ? ItvSession.getInstance().getSessionData().hasSmartHighlights() : isEnabled;
    }
}
