package com.vallenex.itvfusion.tv.yourtv;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.session.MediaController;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewAnimator;
import androidx.fragment.app.Fragment;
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
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.UIState;
import com.vallenex.android.throwables.ChannelMissingException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.StreamSaverActivityHelper;
import com.vallenex.itvfusion.tv.yourtv.player.ExtraStopPlaybackParams;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.InappPipHelper;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackFragment;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.topten.TopTenFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.tv.GridView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.KeypadChannelSwitchView;
import com.vallenex.itvfusion.tv.yourtv.widget.PlayerAnalyticsView;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SingleActivity extends BaseTvActivity implements
        ItvSession.CredentialsProvider, Promise.Hopeful, ActionListener,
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
        RemoteKeyEmulator, UxByService.ResyncContext {

    /**
     * Read once when the class loads, so the app instance must already exist by then.
     */
    private static final long CONST_EXECUTE_AFTER = AndroidTvApp.getInstance().getResources().
            getInteger(R.integer.auto_hide_controls_ms);

    private RecentlyWatchedChannelsFragment recentlyWatchedFragment;
    private FullScreenPlaybackInfo fullScreenInfoFragment;

    private KeypadChannelSwitchView mKeypadChannelSwitchView;

    private boolean gamepadTriggerPressed = false;

    private UIState mPreEasState;

    private EasController mEASController;
    private EASFragment mEASFragment;

    private StreamSaverActivityHelper streamSaverActivityHelper;
    private InappPipHelper inappPipHelper;
    private long lastUserActivityTime;
    private int consecutiveContentCount;

    private boolean oneTimePlaybackOnBackground = false;

    private String bingeMovieUri;
    private ManagerHolder managers;
    private PlaybackFragment playbackFragment;
    private ViewAnimator viewSwitcher;

    private PlayerAnalyticsView analyticsView;

    private final Runnable mInactiveEventRunnable = new Runnable() {

        @Override
        public void run() {
            // The delayed hide can fire after the activity is finishing or the fragment view is
            // gone, so both are checked before touching the overlay.
            if (isFinishing()) {
                return;
            }
            if (playbackFragment.getView() == null) {
                return;
            }
            playbackFragment.hideControlsOverlay(true);
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Digit and keypad keys open channel entry only during channel playback, with no guidance
        // shown and no PPV purchase in progress, or in the EPG when the headers menu is closed.
        // Other keys go to the normal handling.
        if (((isPlaybackToFront() && GuidanceContainerFragment.getInstance(getSupportFragmentManager()) == null &&
                fullScreenInfoFragment.isChannelPlayback() && !PpvUiMgr.getInstance().isPurchaseProcessInProgress())
                || (isEpgToFront() && !isShowingHeadersMenu())) && KeypadChannelSwitchView.isKeypadChannelSwitchKey(keyCode)) {
            showKeypadChannelSwitchView(keyCode);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showKeypadChannelSwitchView(int keyCode) {
        // The channel list is loaded lazily from the EPG on first use. With no channels at all,
        // the keypad stays hidden and the key is consumed anyway.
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
            // A delete key never opens the keypad view. It is passed on only when the view is
            // already visible.
            if (!KeypadChannelSwitchView.isDelKey(keyCode)) {
                mKeypadChannelSwitchView.setVisibility(View.VISIBLE);
            }
            if (mKeypadChannelSwitchView.getVisibility() == View.VISIBLE) {
                mKeypadChannelSwitchView.onKeyUp(keyCode);
            }
        }
    }

    private boolean isStopPressed(KeyEvent event) {
        // Stop is always reported as handled, but playback is stopped only when it is not live TV.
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
            if (!playbackFragment.allowAutoHideControlsOverlay()) {
                return;
            }
            // Any pending hide is cancelled first, so each overlay display restarts the full delay
            // and posts never pile up.
            stopInactiveEventRunnable();
            if (playbackFragment != null && playbackFragment.getView() != null) {
                if (playbackFragment.isControlsOverlayVisible()) {
                    // Posted on the fragment's view, so removeCallbacks on that same view can
                    // cancel it.
                    playbackFragment.getView().postDelayed(mInactiveEventRunnable, CONST_EXECUTE_AFTER);
                }
            }
        }
    }

    @Override
    public boolean hideScheduleInfo() {
        return fullScreenInfoFragment.hideScheduleInfoIfPresented();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isPlaybackToFront()) {
            return onPlayKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean onPlayKeyDown(int keyCode, KeyEvent event) {
        // R1 and L1 skip and consume the key. L2 and R2 only send rewind or fast-forward and still
        // pass the key to the default handling.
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

    private boolean onPlayGenericMotionEvent(MotionEvent event) {
        // The trigger axes run from 0 to 1. A press fires above 0.5 and is re-armed only when both
        // triggers drop below 0.45. The gap keeps an analog trigger hovering near 0.5 from firing
        // rewind or fast-forward over and over. Only one trigger action fires until both are
        // released.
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

    public static boolean supportsPictureInPicture(Context context) {
        // PiP needs API 24 (N) or later and the system PiP feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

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

    @Override
    public boolean requestVisibleBehind(boolean requested) {
        // The state is updated from the system's answer, not from the requested value, because the
        // request can be refused.
        boolean zono = super.requestVisibleBehind(requested);
        onVisibleBehindChanged(zono);
        return zono;
    }

    @Override
    public void onVisibleBehindCanceled() {
        // When the system cancels visible-behind, playback is stopped, not left running unseen.
        super.onVisibleBehindCanceled();
        onVisibleBehindChanged(false);
        playbackFragment.stopPlayback();
    }

    /**
     * While visible-behind, playback is brought to front with its controls hidden. The previously
     * displayed child is remembered so the user can return to it. In-app PiP is disabled for as
     * long as visible-behind holds.
     */
    private void onVisibleBehindChanged(boolean zono) {
        playbackFragment.setVisibleBehind(zono);
        if (zono) {
            int mainFragToReturn = viewSwitcher.getDisplayedChild();
            // Navigation is shown first only when playback was already in front, so the remembered
            // state reflects the main UI and not the player.
            if (isPlaybackToFront()) {
                showNavigation();
            }
            bringPlaybackToFront();
            playbackFragment.hideControlsOverlay(false);

            setRememberedChild(mainFragToReturn);
        }
        
        disableInappPip(zono);
    }

    @Override
    public void onPlaybackRequested(boolean isBuffering) {
        ItvLog.d("SingleActivity", "onPlaybackRequested");

        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.setGoFullscreenRowEnabled(true);
        }

        // Playback stays in the background when autoplaying, when buffering, or for the single
        // request marked by playLastChannelWithoutChangingPlayerZOrder. That flag is cleared at
        // the end, so it covers only one request.
        if (!isAutoPlay() && !oneTimePlaybackOnBackground && !isBuffering) {
            bringPlaybackToFront();
        }

        updateEasPopup();

        inappPipHelper.refreshInappPipMode(false);
        oneTimePlaybackOnBackground = false;
    }

    @Override
    public void onPlaybackStart() {
        if (!isPlaybackToFront()) {
            showNavigation();
        }

        // A playback that starts on a non-EAS channel while EAS had switched channels ends the EAS
        // session. The saved pre-EAS UI state is dropped so it is not restored later.
        if (mEASController != null && mEASController.isSwitchedToEasChannel() && !(TvChannelUnit.ChannelType.isEasChannel(getPlaybackFragment().getCurrentPlayback()))) {
            mPreEasState = null;
            mEASController.stopEas();
        }

        updateEasPopup();

        // Autoplay is single-use: once any playback starts, the flag is cleared so later home
        // entrances do not autoplay again.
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

    private void playLastAsset() {
        TopTenFragment topTen = getTopTenFragment();
        // While Top Ten is showing, its last requested item is replayed; otherwise the last
        // channel or the first available one plays.
        if (topTen != null) {
            topTen.playLastRequestedBeforeTopTen();
        } else {
            fullScreenInfoFragment.playLastChannelOrFirstAvailableSafe();
        }
    }

    @Override
    public void onFinishPlayback(boolean onHomeScreen, ExtraStopPlaybackParams params) {
        ItvLog.d("SingleActivity", "onFinishPlayback");
        // When the finished playback is the binge movie that is about to be requested next, the
        // whole finish handling is skipped. Otherwise navigation would show and autoplay would
        // retune just before the next item starts.
        if (bingeMovieUri != null && fullScreenInfoFragment != null && bingeMovieUri.equals(fullScreenInfoFragment.getLastRequestedPlayableUrl())) {
            ItvLog.d("SingleActivity", "onFinishPlayback - ignore this finish, a new playback will start in a second!");
            return;
        }

        if (playbackFragment != null) {
            // Replaces the launch intent so its extras, the auto_play flag included, no longer act
            // on later calls. setAutoplay below then writes into this fresh intent.
            setIntent(new Intent());
            playbackFragment.updatePlayable(null, null, null, 0, null, null);

            if (!onHomeScreen || !isPlaybackToFront()) {
                if (!isFinishing()) {
                    fullScreenInfoFragment.updatePlayable(true);
                    boolean isTopTen = isShowingTopTenFragment();
                    showNavigation();
                    // Autoplay fallback runs only if the stop source allows it, Top Ten isn't
                    // showing, playback isn't visible-behind, and live autotune is on. isTopTen is
                    // read before showNavigation() because showing navigation can change which
                    // view is in front.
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

    @Override
    public void playLastChannelWithoutChangingPlayerZOrder() {
        if (fullScreenInfoFragment != null) {
            // Set before the play call so that the onPlaybackRequested this triggers leaves the
            // player's z-order unchanged.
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

    @Override
    public void tuneToChannel(TvChannel channel) {
        TvChannel[] oldLineup = getChannelLineup();
        // Makes sure the lineup contains the channel before tuning. The lineup is replaced only
        // when a different array instance comes back.
        managers.epg.ensureChannelLineup(channel, oldLineup).subscribe(new Promise.UICallback<TvChannel[]>(this) {
            @Override
            protected void onArrival(TvChannel[] lineup) {
                if (oldLineup != lineup) {
                    setChannelLineup(lineup);
                }

                // Tuning from the EPG only moves the EPG selection; playback changes only outside
                // the EPG.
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
                // A missing channel gets its own message, and any other failure gets the generic
                // error text.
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
     * A null intent is ignored silently.
     */
    public static void setAutoplay(Intent intent, boolean value) {
        if (intent != null) {
            ItvLog.d("SingleActivity", "setAutoPlay: " + value);
            intent.putExtra("SingleActivity.auto_play", value);
        }
    }

    private boolean isAutoPlay() {
        // Both the intent flag and the live autotune setting must be on. Either one alone does not
        // autoplay.
        return isAutoPlay(getIntent()) && LiveAutotuneHelper.Companion.enabled();

    }

    public static boolean isAutoPlay(Intent intent) {
        return intent != null && intent.getBooleanExtra("SingleActivity.auto_play", false);
    }

    public void onHomeEntrance() {
        if (isAutoPlay()) {
            bringPlaybackToFront();
            // Navigation is posted to the UI thread so it runs after bringPlaybackToFront() has
            // taken effect, unless the session launches fullscreen.
            if (!managers.sessionData.hasLaunchFullscreen()) {
                ItvSession.getInstance().postOnUIThread(() -> showNavigation());
            }
            // An active EAS overrides autoplay: the flag is cleared and neither autoplay nor the
            // PiP start is tried.
            if (mEASController != null && mEASController.isEasActive()) {
                setAutoplay(getIntent(), false);
            } else {
                getFullScreenInfoFragment().autoplay();
                inappPipHelper.tryEnterInappPipOnAppStart();
            }
        }
    }

    /**
     * Resets both idle measures together, so any user input restarts the binge episode count and
     * the time window.
     */
    public void setUserActive() {
        lastUserActivityTime = System.currentTimeMillis();
        consecutiveContentCount = 0;
    }

    public void increaseConsecutiveContentCount() {
        consecutiveContentCount++;
    }

    /**
     * Binge idle check. Either limit counts on its own, and -1 switches that limit off. Example:
     * with an episodes count of 3, the third consecutive item (count 3) makes the user idle. With
     * a time limit of 3600 s, the user is idle once more than 3,600,000 ms have passed since the
     * last setUserActive().
     */
    public boolean isUserIdle() {
        int maxCount = managers.sessionData.getBingeAutoplayEpisodesCount();
        long maxLimit = managers.sessionData.getBingeAutoplayTimeLimitSeconds();

        // Uses >= so reaching exactly maxCount already counts as idle. With maxCount of 0 the user
        // is idle even at a count of 0.
        return (maxCount != -1 && consecutiveContentCount >= maxCount) ||
                (maxLimit != -1 && (lastUserActivityTime + TimeUnit.SECONDS.toMillis(maxLimit) < System.currentTimeMillis()));
    }
}
