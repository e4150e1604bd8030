package com.vallenex.itvfusion.tv.yourtv;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ViewAnimator;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.OnVoiceCommandReceivedListener;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.home.MainSecondaryPlaybackIndexListener;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStartPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;

/**
 * Root TV activity that switches between three children of one ViewAnimator: 0 main view, 1
 * secondary view, 2 playback. Key handling, playback visibility and theme all depend on which
 * child is displayed.
 */
public class SingleActivity extends BaseTvActivity implements
        ItvSession.CredentialsProvider,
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
        OnVoiceCommandReceivedListener, RemoteKeyEmulator, UxByService.ResyncContext {
    private ViewAnimator viewSwitcher;

    private KeypadChannelSwitchView mKeypadChannelSwitchView;

    private int mRememberedChild;

    private PlaybackFragment playbackFragment;

    private View mVideoParent;

    private InappPipHelper inappPipHelper;

    private FullScreenPlaybackInfo fullScreenInfoFragment;

    private EasController mEASController;
    private EASFragment mEASFragment;

    private ManagerHolder managers;

    private StreamSaverActivityHelper streamSaverActivityHelper;

    private boolean isKeyCodeCommingFromOutsideApp = false;
    private boolean skipNavigateHomeKeyWhenAppWasInBackground = false;

    private static final KeyEventLog LAST_KEY = new KeyEventLog();

    /**
     * The theme follows the displayed child and, on the secondary view, the name of the top
     * fragment. Any other child or fragment name falls back to AppTheme.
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
                    // This assumes the fragment in R.id.secondary is a VideoDetailsFragment
                    // whenever that name is on top. A different fragment there would make the cast
                    // fail.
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

    private Handler handler = new Handler();
    private Runnable inappPipFullscreenVisibilityChangeRunnable = new Runnable() {
        @Override
        public void run() {
            inappPipHelper.refreshInappPipMode(true);
        }
    };

    /**
     * Removing the pending runnable before posting debounces quick child switches, so only one
     * refresh runs, 200 ms after the last change.
     */
    private void notifyInappPipFullscreenVisiblityChange() {
        handler.removeCallbacks(inappPipFullscreenVisibilityChangeRunnable);
        handler.postDelayed(inappPipFullscreenVisibilityChangeRunnable, 200);
    }


    public boolean isFragmentWithTagShown(String fragmentTagName) {
        String topName = getTopFragmentName();
        return topName.equals(fragmentTagName);
    }

    private void setRememberedChild(int child) {
        mRememberedChild = child;
    }

    // Child indexes: 0 main view, 1 secondary view, 2 playback
    private void setDisplayedChild(int child) {
        // Both the diff flag and the previous index are read before the switcher changes. The
        // steps after the switch need the old index.
        boolean diff = viewSwitcher.getDisplayedChild() != child;
        boolean secondary = child == 1;
        int previousDisplayedIndex = viewSwitcher.getDisplayedChild();

        // Any explicit switch clears the remembered child, even when the index does not change.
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

        // Showing playback always clears the go-back-to-fullscreen flag, even if playback was
        // already shown.
        if (child == 2) {
            setGoBackToFullscreen(false);
        }

        // Visibility is refreshed on every call, not just on a change, because the details and
        // highlight state can change while the same child stays displayed.
        updatePlaybackVisibility();

        if (diff) {
            // The secondary view is refreshed only when returning to it from playback.
            if (secondary && previousDisplayedIndex == 2) {
                refreshSecondaryView();
            }

            if (child == 0) {
                clearBackground();
                refreshHome();
            }

            // The no-network screen is posted rather than shown at once, so it appears after the
            // switch finishes. It is never shown over playback.
            if (child != 2 && !SharedUtils.isConnectedToInternet(this)) {
                handler.post(this::showNoNetworkScreen);
            }

            notifyDisplayedIndexChanged(child);
        }
    }

    private void notifyDisplayedIndexChanged(int index) {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            Fragment currentMainFragment = homeFragment.getCurrentMainFragment();
            // The view check skips main fragments whose view has not been created or has already
            // been destroyed.
            if (currentMainFragment instanceof MainSecondaryPlaybackIndexListener && currentMainFragment.getView() != null) {
                ((MainSecondaryPlaybackIndexListener) currentMainFragment).onIndexViewChanged(index);
            }
        }
    }

    public void updatePlaybackVisibility() {
        boolean onSecondary = viewSwitcher.getDisplayedChild() == 1;
        // Playback is hidden only on the secondary view, and only when there is no playback or
        // details info or a smart highlight covers it. On every other child it is unhidden.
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

    public void hidePlayback() {
        boolean playbackIsToFront = isPlaybackToFront();
        if (!playbackIsToFront && !inappPipHelper.isInInappPip()) {
            ItvLog.d("SingleActivity", "hidePlayback()");
            MarginLayoutParams videoViewLP = getMarginParams();
            // Parking the video parent at the bottom-right corner leaves a 4 px square. For
            // example, on a 1920x1080 screen the margins are 1916, 1076, 0, 0. The video stays
            // attached but is almost invisible. This is skipped while in-app PiP owns the layout.
            int dim = 4;
            videoViewLP.setMargins(mScrenWidth - dim, mScreenHeight - dim, 0, 0);
            mVideoParent.setLayoutParams(videoViewLP);
        }
        // A nav panel update that was held back while playback was in front is applied once
        // playback is no longer in front.
        if (!playbackIsToFront && true == UxByService.getInstance().isPendingNavPanelUpdate()) {
            UxByService.getInstance().onResyncAccountReceived(this);
        }
    }

    public void unhidePlayback() {
        if (!inappPipHelper.isInInappPip()) {
            ItvLog.d("SingleActivity", "unhidePlayback()");
            MarginLayoutParams videoViewLP = getMarginParams();
            videoViewLP.setMargins(0, 0, 0, 0);
            mVideoParent.setLayoutParams(videoViewLP);
        }
    }

    private MarginLayoutParams getMarginParams() {
        ViewGroup.LayoutParams layoutParams = mVideoParent.getLayoutParams();
        // Margins need MarginLayoutParams. Other params are rebuilt from their width and height
        // only, so their other fields are not copied over.
        MarginLayoutParams videoViewLP = (layoutParams instanceof MarginLayoutParams) ? (MarginLayoutParams) layoutParams :
                new MarginLayoutParams(layoutParams.width, layoutParams.height);
        return videoViewLP;
    }

    /**
     * The order matters here. An open chooser takes Back first. The bookmark is saved before
     * anything else can end the playback. A visible binge overlay takes Back without opening
     * navigation.
     */
    private void onPlaybackBackPressed() {
        if (getChooserFragment() != null) {
            getSupportFragmentManager().popBackStack();
            return;
        }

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

        // Back first closes the schedule info if it is shown. Navigation opens only when there was
        // nothing to close.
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

    private void selectCurrentProgram() {
        CommonInfo currentPlayback = playbackFragment.getCurrentPlayback();
        // Recordings are TvPrograms but are left out, so only live programs and channels move the
        // EPG selection.
        if ((currentPlayback instanceof TvProgram && !(currentPlayback instanceof SingleRecording))
                || currentPlayback instanceof TvChannel) {
            EpgFragment epgFragment = getEpgFragment();
            if (epgFragment != null) {
                // Auto-scrolling is suppressed only when the EPG is in front and the user has
                // moved in it since resume.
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are mapped to remote and branding codes before anything else, so every check below
        // sees the transformed code.
        event = BrandingRemoteKeyTransformer.transform(RemoteControllerKeyHandler.getKey(event));

        // Events that LAST_KEY does not accept as new are consumed. This happens before the user
        // is marked active.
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

        skipNavigateHomeKeyWhenAppWasInBackground = false;

        boolean isEASChannel = TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback());
        // The EAS fragment gets keys only while an alert is active and no key-up is expected by
        // the full-screen info. When the playing channel is itself the EAS channel, it gets them
        // only with playback in front.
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

        if (isPlaybackToFront()) {
            // BACK during a PPV purchase is passed to PpvUiMgr but not consumed, so the later
            // handlers still see it.
            if (PpvUiMgr.getInstance().isPurchaseProcessInProgress() &&
                    event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                PpvUiMgr.getInstance().handleBackKey();
            }
        }

        if (handleExitKey(event)) {
            return true;
        }

        // The full-screen info does not get digit keys or keys sent while the keypad is open, so
        // channel-number entry reaches the keypad view.
        if (!isAccountListFragmentVisible() &&
                isPlaybackToFront() && !mKeypadChannelSwitchView.isVisible()
                && !KeypadChannelSwitchView.isChannelNumberKey(event.getKeyCode())) {
            if (fullScreenInfoFragment.dispatchKeyEvent(event, playbackFragment.isControlsOverlayVisible())) {
                return true;
            }
        }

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

        // Playback is brought to the front before the parental screen is cancelled. BACK is not
        // consumed and still goes to the framework afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                isFragmentWithTagShown("UnlockParentalFragment")) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("UnlockParentalFragment");
            if (fragment instanceof ParentalFragment) {
                // Bring playback to front before cancelling the parental screen
                bringPlaybackToFront();
                ((ParentalFragment) fragment).cancelParentalFragment();
            }
        }

        boolean handled = super.dispatchKeyEvent(event);
        // Channel and background-playback keys are tried only after the framework and focused
        // views have declined the event.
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

    private boolean handleChannelKeys(KeyEvent event) {
        if (playbackFragment == null || fullScreenInfoFragment == null) {
            return false;
        }
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            // The channel keys do nothing while an accounts list that cannot be closed stays on
            // top.
            if (!tryCloseTopFragments()) {
                return false;
            }
            // A key that started outside the app begins playback. Both DOWN and UP are consumed,
            // but only DOWN acts.
            if (isKeyCodeCommingFromOutsideApp) {
                if (keyDown) {
                    fullScreenInfoFragment.setSkipHandlingForKeyEvent(true);
                    fullScreenInfoFragment.playLastChannelOrFirstAvailable();
                    bringPlaybackToFront();
                }
                return true;
            }
            // With playback active but hidden, channel up or down returns to playback first. A VOD
            // session is replaced by the last channel.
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

    private boolean handleExitKey(KeyEvent event) {
        // Exit is ignored during keypad channel entry so the keypad can use it.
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
                // Exit is consumed only when it came from outside the app or playback is active.
                // Otherwise it falls through.
                return isKeyCodeCommingFromOutsideApp || playbackFragment.isActive();
            }
        }
        return false;
    }

    /**
     * This runs at most once per outside launch. The flag is cleared whether or not playback
     * started.
     */
    public void tryPlayFirstChannelIfComingFromOutside() {
        if (isKeyCodeCommingFromOutsideApp) {
            fullScreenInfoFragment.playDefaultChannelLastPlayedOrFirstAvailable(new ExtraStartPlaybackParams().setDontBringPlaybackToFront(true));
        }
        isKeyCodeCommingFromOutsideApp = false;
    }

    public boolean handleOpenMenu(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (!tryCloseTopFragments()) {
                return false;
            }
            if (getHomeFragment() != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // On Fire TV, MENU acts as the guide key. Elsewhere it selects home. Only DOWN
                    // acts, and UP is consumed too.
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

    public boolean handleOpenProfile(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_PROFILE_SWITCH) {
            if (getHomeFragment() != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // This passes an empty string to showAccountChooserOnTop.
                    showAccountChooserOnTop("");
                }
                return true;
            }
        }
        return false;
    }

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
     * Entries are popped from the top until the first one whose name contains the HomeFragment
     * tag. That entry stays. Unnamed entries count as non-home and are popped.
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
     * Returns false and leaves the root container untouched when an accounts list is on top and
     * cannot be closed.
     */
    public boolean tryCloseTopFragments() {
        if (!tryCloseAccountsListOnTop()) return false;
        removeFragmentsInRootContainer();
        return true;
    }

    public boolean tryCloseAccountsListOnTop() {
        AccountListFragment accountsListFragment = findAccountsListFragment();
        if (accountsListFragment != null) {
            // The accounts list is closed only for the initial user's session and when it sits on
            // top of the back stack. Otherwise it blocks the caller. If there is no list, nothing
            // blocks.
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
}
