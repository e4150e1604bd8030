/*
 * Drives what the fullscreen player plays and the information overlay drawn over it: a request
 * from the launching intent, autoplay, a remote key or a parental recheck goes through play(),
 * which builds one promise chain that loads the session managers, ensures the channel lineup,
 * fetches playback details, checks parental rules, ensures purchase and asks the PRM manager for a
 * playable resource. The chain's result arrives on the UI thread, becomes the shared current
 * playable, mode and resource, and is handed to the PlayableListener, which starts and stops the
 * actual player. Only one play chain is kept in mPlayPromise; starting another cancels the one in
 * flight, and a stale chain finishing leaves the newer promise in place. The fragment also runs
 * the info view's auto-hide timer, keeps last-channel and app-prompt state, and replays the
 * current channel when a parental-change broadcast arrives between onStart and onStop. Results
 * reach the player only after setPlayableListener has been called.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.ChannelMissingException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.NeedsPurchaseException;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.throwables.PlaybackFeatureMissingException;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.debug.Stopwatch;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.ChannelChangeConfirmationFragment;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.ApplicationPromptView;
import com.vallenex.itvfusion.tv.yourtv.widget.ApplicationPromptVisibilityHandler;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenInfoView;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Fragment that receives callbacks from several sources: held promises (Promise.Hopeful via
 * hope()), PPV purchase transactions, the app-prompt timer and view, and the channel-change
 * confirmation dialog. All of them act on the same playback state fields declared below.
 */
public class FullScreenPlaybackInfo extends Fragment implements Promise.Hopeful, PpvUiMgr.PpvTxStatusListener, ApplicationPromptVisibilityHandler.PromptActionListener, ApplicationPromptView.PromptListener, ChannelChangeConfirmationFragment.ChangeChannelConfirmationListener {
    public static final String TAG = "FullScreenPlaybackInfo";
    /**
     * Shared by every instance because it is static. Each play() call increments it, and the value
     * is used only to build the tag "PLAY_WATCH_<n>_<mode>" that is attached to that call's
     * promise.
     */
    static int playPromiseCount = 0;
    /**
     * Read from resources once per instance. The constructor turns it into
     * mIsDefaultChannelLastUsed and mHasDefaultChannel. When it is not negative, autoplay and
     * playDefaultChannelLastPlayedOrFirstAvailable look up a channel with this number first.
     */
    private final int DEFAULT_CHANNEL_NUMBER = AndroidTvApp.getInstance().getResources().getInteger(R.integer.default_channel_number);
    private final boolean mIsDefaultChannelLastUsed;
    private final boolean mHasDefaultChannel;
    /**
     * Receives every resolved playable and every stop and error request. Most calls guard against
     * null, so before setPlayableListener the chain still runs but nothing reaches the player.
     */
    private PlayableListener listener;
    /**
     * Session managers cached from the session's home() promise. They are stored by the play
     * chain, by playDefaultChannelLastPlayedOrFirstAvailable and by setPromptData, and stay null
     * until one of these arrives. playChannel refuses to zap while the field or its epg is null.
     */
    private ManagerHolder managers;
    /**
     * The item the fragment treats as playing. It is set when a play chain arrives, earlier inside
     * the chain when zapping to a different live channel, and again when delayed details arrive.
     * It is cleared when the launching intent carries nothing to play.
     */
    private CommonInfo mCurrentPlayable;
    /**
     * The previous arrived playable. On each arrival setLastChannel compares it with the new one
     * to decide what the last-channel key returns to.
     */
    private CommonInfo mPrevPlayable;
    private PlayableResource mPlayableResource;
    /**
     * Target of the LAST_CHANNEL key. setLastChannel sets it only for LIVE or RESTART_TV switches
     * between known channels and clears it otherwise.
     */
    private CommonInfo mLastChannel;
    /**
     * Most recent live, non-SmartHighlight item that play() resolved. It can be a channel or a
     * program. getChannelToPlay prefers it over the first available channel in the lineup.
     */
    private CommonInfo mLastReceivedTvChannel;
    /**
     * Final mode of mCurrentPlayable after arrival; CUTV on a still-running item is turned into
     * LIVE. It is set to null when a play chain fails or the intent has nothing to play.
     */
    private PlayMode mMode;
    /**
     * Play chain in flight, or null. play() cancels it before starting a new one.
     * onPlayPromiseReady clears it only if it still holds the promise that finished.
     */
    private Promise<CommonInfo> mPlayPromise;
    /**
     * Second details fetch that processDelayedPlaybackDetails starts after a zap was answered with
     * an EPG program. A new play() cancels it.
     */
    private Promise<CommonInfo> mPlaybackDetailsPromise;
    private Stopwatch mPlayWatch;
    private String mPlayWatchPrefix;
    /**
     * Set at the very start of play(), before anything resolves. It lets the next play() tell
     * whether the target changed, and getLastRequestedPlayableUrl read the pending item.
     */
    private CommonInfo lastRequestedPlayable;
    /**
     * Holds the requested mode while a chain runs and the final mode after arrival. It decides
     * whether a lineup name is shown (not in CUTV) and whether the Safe variant of last-channel
     * playback skips a repeat.
     */
    private PlayMode currentPlayMode;
    /**
     * True from the start of play() until its chain arrives or fails.
     */
    private boolean isRequestingPlay;


    /**
     * App library item whose prompt is set up for the current content. setPromptData uses its id
     * to skip reconfiguring a prompt that is already set up.
     */
    private AppLibraryItem mAppItem;
    /**
     * Timer that calls back onPromptShow, onPromptHide, onPromptLock and onPromptUnlock. It exists
     * only while a prompt is configured for the current content.
     */
    private ApplicationPromptVisibilityHandler mPromptVisibilityHandler;
    /**
     * Set by hidePrompt when this fragment hid the prompt itself, so the following onPromptHide
     * does not hide the view a second time.
     */
    private boolean mIsIntermediatePromptHidden;
    /**
     * Marks that a prompt was due while the overlay or controls covered the screen.
     * onOverlayVisibilityChanged restarts the timer once the overlay goes away.
     */
    private boolean mPromptShowingInterrupted;
    private final boolean mUseSecondaryThumbnails;
    /**
     * True after a key-down was consumed here, so the matching key-up is swallowed too instead of
     * reaching the listener.
     */
    private boolean mKeyEventDownHandled;
    /**
     * Set when the second chain stage returns the current EPG program without fetching its
     * playback details. The arrival handler then starts processDelayedPlaybackDetails.
     */
    private boolean mDelayedPlaybackDetails;
    /**
     * Recorded in onPause. onResume uses it to decide whether live playback must pass the parental
     * check again. willStopPlayback clears it.
     */
    private boolean mHasPlaybackOnLastPause;

    /**
     * Arguments of the latest play() call, so play(PlayRequestData) can repeat the request.
     * updateLastPlayRequestedInfoFinal adds the resolved details to it.
     */
    private PlayRequestData lastPlayRequestData;

    private boolean isChangeChannelConfirmationFragmentShown;

    /**
     * Caps the polling in ensurePurchase. With the pre-increment check, getVideoDetails runs at
     * most three times after a purchase, with a one-second sleep between runs (two sleeps in
     * total).
     */
    private final int MAX_ENSURE_PURCHASE_RETRIES = 3;

    /**
     * Milliseconds before the info view hides itself. It is static, so it is read from the
     * application resources when the class loads.
     */
    public static final long VISIBILITY_TIMEOUT = AndroidTvApp.getInstance().getResources().getInteger(R.integer.auto_hide_controls_ms);
    private View mRootView;

    /**
     * Posted with VISIBILITY_TIMEOUT by setInfoVisible and delayedHideScheduledInfo. When it fires
     * it hides the info only if there is no listener, or if playback has started and the playback
     * controls are not shown. Otherwise the info stays up until the next show or hide.
     */
    private Runnable mHideWholeView = new Runnable() {
        @Override
        public void run() {
            if (listener == null || (!listener.isDisplayingPlaybackControls() && listener.isPlaybackStarted())) {
                setInfoVisible(false);
            }
        }
    };

    /**
     * Number of prompt displays for the current content. It is compared with the prompt's max
     * retries and reset by resetPromptData.
     */
    private int mCountPromptDisplays = 0;

    /**
     * While set, dispatchKeyEvent passes events through unhandled and also skips the listener. The
     * next key-up clears it, as does onPause.
     */
    private boolean skipNextKeyEventHandling;

    private FullscreenInfoView infoView;

    private ImageView notLiveTvIcon;

    private ImageView watermarkIcon;

    private ApplicationPromptView mPromptView;

    private boolean isInPictureInPictureMode;

    public FullScreenPlaybackInfo() {
        boolean z = true;
        // Example: a configured value of -2 sets mIsDefaultChannelLastUsed and mHasDefaultChannel;
        // -1 clears both; 0 or 5 gives a default channel that is looked up by number.
        this.mIsDefaultChannelLastUsed = DEFAULT_CHANNEL_NUMBER == -2;
        // Any negative value except -2 means there is no default channel, which blocks autoplay.
        if (DEFAULT_CHANNEL_NUMBER <= -1 && !mIsDefaultChannelLastUsed) {
            z = false;
        }
        this.mHasDefaultChannel = z;
        this.mUseSecondaryThumbnails = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.use_secondary_thumbnails);
        this.mDelayedPlaybackDetails = false;
        this.mHasPlaybackOnLastPause = false;
    }

    @Override
    public void OnPpvCancelPurchase(CommonInfo selectedMovie, Ppv.PpvPurchaseTxnStatus txnStatus) {
    }

    /**
     * Only the unknown-error and limit-exceeded statuses are handled. Playback stops while the
     * fullscreen stays, the listener gets code 99992 for the first status or 99993 for the second,
     * and the schedule info opens. Other statuses do nothing.
     */
    @Override
    public void OnPpvPurchase(CommonInfo selectedMovie, Ppv.PpvPurchaseTxnStatus txnStatus) {
        if (txnStatus == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR || txnStatus == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_ERROR_LIMIT_EXCEEDED) {
            int errCode = (txnStatus == Ppv.PpvPurchaseTxnStatus.PPV_PURCHASE_TXN_UNKNOWN_ERROR) ? 99992 : 99993;
            listener.stopPlaybackFullScrRemain(false);
            listener.onError(errCode, null);
            ((SingleActivity) getActivity()).showScheduleInfo();
        }
    }

    @Override
    public void onConfirmationToChangeChannel(int direction) {
        // The dialog sends -1 or 1. The zap starts from mCurrentPlayable as it is now, not as it
        // was when the dialog opened. Other values only clear the flag.
        if (direction == -1) {
            playChannel(mCurrentPlayable, null, -1, true, null);
        } else if (direction == 1) {
            playChannel(mCurrentPlayable, null, 1, true, null);
        }
        isChangeChannelConfirmationFragmentShown = false;
    }

    @Override
    public void onChannelChangeCanceled() {
        isChangeChannelConfirmationFragmentShown = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound here, so methods that touch infoView, mPromptView or the icons assume
        // onCreateView has already run.
        mRootView = inflater.inflate(R.layout.channel_playback_info, container, false);

        infoView = mRootView.findViewById(R.id.fullscreen_info_view);
        notLiveTvIcon = mRootView.findViewById(R.id.not_live_tv_icon);
        watermarkIcon= mRootView.findViewById(R.id.watermark_icon);
        mPromptView = mRootView.findViewById(R.id.app_prompt);
        // Hides the info only if the listener reports playback as started. On a cold start the
        // info therefore keeps its initial state.
        hideScheduleInfoIfPresented();
        float notLiveTvIconAlpha = ResourcesCompat.getFloat(requireContext().getResources(), R.dimen.not_live_icon_alpha);
        notLiveTvIcon.setAlpha(notLiveTvIconAlpha);

        // Both icons are drawn only while the info is hidden, so they are recomputed on every info
        // visibility change. The prompt logic is also told, so it can pause or resume.
        infoView.setCallbacks(new FullscreenInfoView.Callbacks() {
            @Override
            public void onVisibilityChange(boolean isShowing) {
                updateNotLiveTvIconVisibility();
                updateWatermarkVisibility();

                if (!isShowing) {
                    hideZappingProgressBarAndTimeDuration();
                }

                onOverlayVisibilityChanged(isShowing);
            }
        });

        mPromptView.setOnPromptListener(this);
        return mRootView;
    }

    private void updateNotLiveTvIconVisibility() {
        // Example: a TvProgram played in RESTART_TV with the info hidden, outside
        // picture-in-picture, shows the icon. The same program in LIVE mode, or any VOD, hides it.
        boolean shouldShow = !infoView.isShowing()
                && mCurrentPlayable != null
                && isLiveTv(mCurrentPlayable)
                && mMode != null
                && isCatchupOrRestart(mMode)
                && !isInPictureInPictureMode;

        notLiveTvIcon.setVisibility(shouldShow ? VISIBLE : GONE);
    }

    private void updateWatermarkVisibility() {
        // Unlike the not-live icon, this also shows when nothing is playing, because a null
        // mCurrentPlayable is not VOD.
        boolean shouldShow = !infoView.isShowing()
                && !isCurrentPlayableVOD()
                && !isInPictureInPictureMode;

        watermarkIcon.setVisibility(shouldShow ? VISIBLE : GONE);
    }

    /**
     * Playback side of this fragment. updatePlayable gets the resolved item, its resource, final
     * mode and start position, plus a promise for a secondary resource that may resolve to null.
     * The other methods let this fragment stop playback, report errors and query the player's
     * state.
     */
    public interface PlayableListener {
        void updatePlayable(CommonInfo playable, PlayableResource resource, PlayMode mode, int pos, ExtraStartPlaybackParams extraStartPlaybackParams, Promise<PlayableResource> secondaryResourcePromise);

        void stopPlayback(boolean keepScreen, ExtraStopPlaybackParams params);
        void stopPlaybackFullScrRemain(boolean remainOnPlayback);

        void onVideoUpdated(CommonInfo playable, PlayMode mode, boolean userRequested);

        void onError(int errorCode, CharSequence errorMessage);

        boolean isPlaybackStarted();

        boolean isDisplayingPlaybackControls();

        int getCurrentPosition();

        void onFullscreenInfoVisibilityChanged(boolean nowVisible);

        boolean dispatchKeyEvent(KeyEvent event);
        void cancelPlaybackRequest();
    }

    public void setPlayableListener(PlayableListener playableListener) {
        this.listener = playableListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop, so parental broadcasts are handled only while
        // started.
        registerReceiver();
    }

    public void onResume() {
        super.onResume();
        // Skips all work while the activity is restarting, so no playback is started from the old
        // intent.
        if (getActivity() instanceof SingleActivity && ((SingleActivity) getActivity()).isRestartingOrWillRestart()) {
            // This Activity is restarting
            ItvLog.d(TAG, "onResume, Activity is finishing, return!");
            return;
        }
        // Live playback that existed at pause is replayed with RECHECK_PARENTAL. That replay
        // reuses the current resource, and it stops playback if the content became restricted
        // meanwhile.
        if (isLiveTv(mCurrentPlayable) && mMode == PlayMode.LIVE && mHasPlaybackOnLastPause) {
            //Call recheckParental to force asking for parental if needed
            recheckParental(mCurrentPlayable, false);
        }
        // With false, this starts playback from the intent only when nothing is current and no
        // chain is running; otherwise it only refreshes the app prompt.
        updatePlayable(false);
        mHasPlaybackOnLastPause = false;
    }

    public void onPause() {
        setSkipHandlingForKeyEvent(false);
        // Captured before super.onPause so onResume knows whether live playback was running. The
        // cast assumes a SingleActivity host.
        mHasPlaybackOnLastPause = ((SingleActivity) getActivity()).hasPlayback();
        super.onPause();
    }

    @Override
    public void onStop() {
        unregisterReceiver();
        super.onStop();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // Entering picture-in-picture hides the info. Both icons depend on the flag, so they are
        // recomputed after it is stored.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        this.isInPictureInPictureMode = isInPictureInPictureMode;

        if (isInPictureInPictureMode) {
            setInfoVisible(false);
        }

        updateNotLiveTvIconVisibility();

        updateWatermarkVisibility();

        if (infoView != null) {
            infoView.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }
    }

    public boolean isExpectingKeyUpEvent() {
        return mKeyEventDownHandled;
    }

    public boolean dispatchKeyEvent(KeyEvent event, boolean playbackControlsVisible) {
        // Order of checks: an active PPV purchase blocks everything; a visible guidance fragment
        // skips this fragment's own handling; the skip flag passes events through until the next
        // key-up; and a key-up after a consumed key-down is swallowed. Only after these are the
        // keys themselves examined.
        int keyCode = event.getKeyCode();
        final boolean isPpvPurchaseInProgress = PpvUiMgr.getInstance().isPurchaseProcessInProgress();
        if (isPpvPurchaseInProgress) //no key handling while a ppv purchase is in progress
            return false;
        boolean isKeyUp = (event.getAction() == KeyEvent.ACTION_UP);
        boolean result = false;

        // A visible guidance fragment means a modal dialog is on top, so keys go straight to the
        // listener.
        boolean modalFragmentVisible = GuidanceContainerFragment.getInstance(getFragmentManager()) != null;

        if (!modalFragmentVisible) {
            if (skipNextKeyEventHandling) {
                if (isKeyUp) {
                    setSkipHandlingForKeyEvent(false);
                }
                return false;
            }

            // Example: CHANNEL_UP down zaps and sets mKeyEventDownHandled. The matching up returns
            // true here before the switch is reached, so one press zaps once.
            if (isExpectingKeyUpEvent() && isKeyUp) {
                mKeyEventDownHandled = false;
                return true;
            }

            //handle back click when change channel confirmation prompt is shown
            if (keyCode == KeyEvent.KEYCODE_BACK && isChangeChannelConfirmationFragmentShown) {
                // Popping the back stack removes the confirmation dialog without a callback, so
                // the flag is cleared here.
                getActivity().getSupportFragmentManager().popBackStack();
                isChangeChannelConfirmationFragmentShown = false;
                result = true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK && !playbackControlsVisible && mPromptView.isVisible()) {
                // Back first dismisses a visible app prompt, but only when playback controls are
                // hidden. With controls up it falls through to the listener.
                hidePrompt(true);
                result = true;
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Select is consumed only when handleSelectForPpv opened details for a PPV item
                // that still needs purchase.
                result = handleSelectForPpv();
            } else if (keyCode == KeyEvent.KEYCODE_LAST_CHANNEL) {
                // This branch returns true itself without setting mKeyEventDownHandled. The key-up
                // therefore comes back here, which is where a short press acts.
                SingleActivity activity = (SingleActivity)getActivity();
                PlaybackFragment playbackFragment = activity.getPlaybackFragment();

                // While the binge view is shown or a seek is running the key is not handled,
                // result stays false and the listener gets it.
                if (!playbackFragment.isBingeVisible() && !playbackFragment.isInSeek()) {
                    // A long press jumps to the last channel at once. A short press acts on
                    // key-up, and TvUtils.isLongPress keeps the up of a long press from acting
                    // again.
                    if (event.isLongPress()) {
                        playLastChannel();
                    } else if (isKeyUp && !TvUtils.isLongPress(event)) {
                        // With controls hidden, a short press opens the recently watched list or,
                        // if that list is not wanted, plays the last channel. With controls
                        // visible, the key first moves focus to the first recent item, and a
                        // second press closes the overlay.
                        if (!playbackFragment.isControlsOverlayVisible()) {
                            if (playbackFragment.shouldShowRecentlyWatchedChannels()) {
                                playbackFragment.showRecentlyWatched();
                            } else {
                                playLastChannel();
                            }
                        } else {
                            if (activity.isRecentlyChannelsFocusedOnFistItem()) {
                                playbackFragment.hideControlsOverlay(true);
                            } else {
                                // During fast-forward or rewind the key is consumed without moving
                                // focus.
                                if (playbackFragment.isInFastForwardRewind()) {
                                    return true;
                                }
                                activity.tryRecentlyChannelsFocusFirstItem();
                            }
                        }
                    }
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                // Channel keys go through channelDownPlayPrevChannel and channelUpPlayNextChannel,
                // which also handle SmartHighlight and non-live content. The D-pad branches below
                // zap only from plain content and only with controls hidden.
                result = channelDownPlayPrevChannel(mCurrentPlayable);
            } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                result = channelUpPlayNextChannel(mCurrentPlayable);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (!playbackControlsVisible &&
                        !(mCurrentPlayable instanceof ItvSmartHighlightObject) && playNextChannel(mCurrentPlayable)) {
                    result = true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!playbackControlsVisible &&
                        !(mCurrentPlayable instanceof ItvSmartHighlightObject) && playPrevChannel(mCurrentPlayable)) {
                    result = true;
                }
            }
        }

        // Remembers the consumed down so its key-up is swallowed by the check above.
        if (result) {
            mKeyEventDownHandled = true;
            return true;
        }

        return listener != null && listener.dispatchKeyEvent(event);

    }

    public void playLastChannel() {
        // Does nothing when no last channel is known, for example after a non-LIVE switch cleared
        // it.
        if (mLastChannel != null) {
            playChannel(mLastChannel);
        }
    }

    public void willStopPlayback() {
        // Clears the pause flag, so the next onResume does not force a parental recheck of a stop
        // that was requested on purpose.
        mHasPlaybackOnLastPause = false;
    }

    public void onDependantViewChanged(float fraction) {
        if (infoView != null) {
            infoView.onDependantViewChanged(fraction);
        }
    }

    public void onDependantViewWillChange(boolean toVisible) {
        if (infoView != null) {
            infoView.onDependantViewWillChange(toVisible);
        }
    }

    public void updatePlayable(boolean forceReplay) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        // forceReplay repeats the intent's request. Otherwise the intent is used only when nothing
        // is playing and no play chain is pending.
        if (forceReplay || (mPlayPromise == null && mCurrentPlayable == null)) {
            Intent intent = activity.getIntent();
            CommonInfo playable = intent.getParcelableExtra("movie_play");
            String modeStr = intent.getStringExtra("playback_mode");
            int pos = intent.getIntExtra("movie_position", 0);
            ExtraStartPlaybackParams extraStartPlaybackParams = intent.getParcelableExtra("extra_start_playback_params");
            // PlayMode.valueOf throws IllegalArgumentException for a string that is not a mode
            // name. A missing string falls back to the playable's default mode.
            PlayMode mode = modeStr != null ? PlayMode.valueOf(modeStr) : null;
            if (playable != null) {
                if (mode == null)
                    mode = PlayMode.getDefault((CommonInfo) playable);
                // Direction 0 (INITIAL). Restricted content may play unless the intent is marked
                // as autoplay, so an automatically started item cannot bypass parental
                // restriction.
                play(playable, null, mode, pos, 0, !SingleActivity.isAutoPlay(intent), extraStartPlaybackParams);
            } else {
                // An intent with no playable resets the current item, mode and resource, which the
                // icon visibility and key handling then see as empty.
                mCurrentPlayable = null;
                mMode = null;
                mPlayableResource = null;
            }
        } else {
            setPromptData(mCurrentPlayable);
        }
    }

    // ================================================================//
    //              PLAYBACK
    // ================================================================//

    // ================  autoplay  ===================================//

    /*
     * 1) not autoplay, if playable to start playback is not null
     * 2) not autoplay, if mHasDefaultChannel is false -> specified as -1 (not valid)
     * 3) if mIsDefaultChannelLastUsed -> find "lastPlayedChannel" in userPreferences
     * otherwise fallback to last received or first non restricted & playable channel
     * */
    public void autoplay() {
        // Runs through hope(), so the callback is held by this fragment's promise holder;
        // onDestroyView drops that holder.
        hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            protected void onArrival(ManagerHolder managers) {
                // A playable already in the intent means playback has an explicit target, so
                // autoplay steps back and reports itself blocked.
                if (getActivity().getIntent() != null) {
                    CommonInfo movie = getActivity().getIntent().getParcelableExtra("movie_play");
                    if (movie != null) {
                        ItvLog.d(TAG, "Skip autoplay since playback has already started: " + movie);
                        notifyAutoplayBlocked();
                        return;
                    }
                }

                // case -1 (not valid)
                if (!mHasDefaultChannel) {
                    ItvLog.d(TAG, "Autoplay is blocked because defaultChannel value is -1");
                    notifyAutoplayBlocked();
                    return;
                }
                TvChannel channel = null;
                // Lookup order: a channel with the configured number, then the saved last-played
                // number when the setting is -2, then getChannelToPlay. Without an epg manager the
                // channel stays null and autoplay is reported blocked.
                if (managers.epg != null) {
                    channel = managers.epg.findChannelByNumber(DEFAULT_CHANNEL_NUMBER);

                    if (channel == null) {
                        if (mIsDefaultChannelLastUsed) {
                            channel = managers.epg.findChannelByNumber(ItvSession.getInstance().getUserPreferences().getLastPlayedChannel()); // case -2 (get last)
                        }

                        // The fallback result is cast to TvChannel.
                        if (channel == null) {
                            // fallback or case 0
                            channel = (TvChannel) getChannelToPlay();
                        }
                    }
                }

                if (channel == null) {
                    ItvLog.d(TAG, "Autoplay didn't find channel to play");
                    // notify SingleActivity that autoplay is blocked
                    notifyAutoplayBlocked();
                } else {
                    ItvLog.d(TAG, "Start autoplay() of first non-restricted channel.");
                    // Direction 1 with restriction disallowed. When a channel is parentally
                    // restricted, play()'s error path moves on to the next channel and remembers
                    // the first rejected one, so autoplay walks forward until it finds an allowed
                    // channel or comes back to where it began.
                    play(channel, null, PlayMode.LIVE, 0, 1, false, null);
                }
            }


            protected void onError(Exception e) {
                // notify SingleActivity that autoplay is blocked
                notifyAutoplayBlocked();
            }

        });
    }

    private void notifyAutoplayBlocked() {
        // Only a SingleActivity host is told; other hosts get no notice.
        FragmentActivity activity = getActivity();
        if (activity instanceof SingleActivity) {
            SingleActivity.class.cast(activity).onAutoplayBlocked();
        }
    }

    //================  play  =======================================//
    private void playWatch(String pre) {
    }

    private void stopPlayWatch() {
        if (this.mPlayWatch != null) {
            this.mPlayWatch.stop();
            this.mPlayWatch = null;
        }
    }

    /**
     * Returns the most recent request, including any final info set by
     * updateLastPlayRequestedInfoFinal, or null before the first play().
     */
    public PlayRequestData getLastPlayRequestData() {
        return lastPlayRequestData;
    }

    public void play(PlayRequestData data) {
        // Replays with the stored mode, position, direction and restriction flag; initialVideo is
        // always null here.
        if (data != null) {
            play(data.getInfo(), null, data.getMode(), data.getPosition(), data.getDirection(), data.isAllowRestricted(), data.getExtraStartPlaybackParams());
        }
    }

    /**
     * Builds and subscribes the play chain and returns the promise. dir is one of the Direction
     * values, and RECHECK_PARENTAL marks a replay that is not from the user. posIn -2 asks to
     * resume from the item's stored position. initialVideo is the first channel rejected during a
     * restricted-channel walk.
     */
    public Promise<CommonInfo> play(CommonInfo detailsIn, final CommonInfo initialVideo, final PlayMode modeIn, final int posIn, final int dir, final boolean allowRestricted, final ExtraStartPlaybackParams extraStartPlaybackParams) {
        CommonInfo video = detailsIn;
        // In LIVE mode a TV asset object is swapped for its channel, so the chain resolves the
        // channel's current programme. When getChannel finds no channel, the original object is
        // kept.
        if (modeIn == PlayMode.LIVE && isLiveTv(detailsIn)) {
            if (detailsIn instanceof ItvTvAssetObject) {
                ItvLog.d(TAG, "------ play() changing info object for LIVE TV from=" + detailsIn);
                video = getChannel(detailsIn);
                if (video == null) {
                    video = detailsIn;
                }
                ItvLog.d(TAG, "------ play() - changing info object for LIVE TV to=" + video);
            }
        }

        final CommonInfo fakeOrRealChannel = video;
        // Read before lastRequestedPlayable is overwritten, so the listener's pending request is
        // cancelled only when the target really changes.
        final CommonInfo originalRequestedPlayable = lastRequestedPlayable;
        final boolean isLiveTv = isLiveTv(fakeOrRealChannel);
        // SmartHighlight objects count as live TV but are kept out of mLastReceivedTvChannel and
        // the early zap handling.
        final boolean isLiveTv_NonSH = isLiveTv && !(fakeOrRealChannel instanceof ItvSmartHighlightObject);
        lastRequestedPlayable = fakeOrRealChannel;
        currentPlayMode = modeIn;
        lastPlayRequestData = new PlayRequestData(lastRequestedPlayable, modeIn, posIn, dir, allowRestricted, extraStartPlaybackParams);

        // Set this playable as the current selected movie.
        ItvFusionApp.getInstance().setSelectedMovie(fakeOrRealChannel);

        // Every direction except RECHECK_PARENTAL counts as a user request, including autoplay's
        // direction 1.
        final boolean fromUser = (dir != RECHECK_PARENTAL);
        isRequestingPlay = true;

        final String tag = "PLAY_WATCH_" + (++playPromiseCount) + "_" + modeIn;


        // Detaches this fragment from the previous chain before cancelling it, so a stale chain
        // cannot overwrite the state of the new request.
        if (mPlayPromise != null) {
            mPlayPromise.unsubscribe(this);
            mPlayPromise.cancel();
            mPlayPromise = null;
        }

        if (mPlaybackDetailsPromise != null) {
            mPlaybackDetailsPromise.unsubscribe(this);
            mPlaybackDetailsPromise.cancel();
            mPlaybackDetailsPromise = null;
        }

        if (listener != null) {
            // A parental recheck, or a repeat request for the same item, leaves the listener's
            // pending request alone.
            if (fromUser && (originalRequestedPlayable != fakeOrRealChannel)) {
                listener.cancelPlaybackRequest();
            }

            // First notification, carrying the requested item. A second one with the fetched
            // details follows in the parental stage, with userRequested set to false.
            listener.onVideoUpdated(fakeOrRealChannel, modeIn, fromUser);
        }

        // Hidden while the request runs; updateWatermarkVisibility restores it on arrival or after
        // delayed details.
        watermarkIcon.setVisibility(GONE);

        mDelayedPlaybackDetails = false;
        // One-element arrays let the anonymous stage classes write results that the arrival
        // handler reads, because captured locals must be effectively final.
        final PlayableResource[] newPlayableResource = new PlayableResource[1];
        final PlayMode[] newPlayMode = new PlayMode[]{modeIn};
        final int[] newPosition = new int[]{posIn};
        CommonInfo secondaryInfo[] = new CommonInfo[1];

        // First stage: once the managers arrive they are cached. A user request for live content
        // then waits for ensureChannelLineup, so that later zaps step through a lineup that
        // contains the channel. A different array coming back replaces the activity's lineup.
        final Promise<CommonInfo> playPromise =
                hope(ItvSession.getInstance().home().also(new Functions.F1<Promise<CommonInfo>, ManagerHolder>() {
                    public Promise<CommonInfo> apply(ManagerHolder managers) {
                        FullScreenPlaybackInfo.this.managers = managers;
                        if (fromUser && isLiveTv(fakeOrRealChannel)) {
                            TvChannel channel = getChannel(fakeOrRealChannel);
                            if (channel != null) {
                                final SingleActivity activity = (SingleActivity) getActivity();
                                final TvChannel[] channels = activity.getChannelLineup();
                                return managers.epg.ensureChannelLineup(channel, channels).then(new Functions.F1<CommonInfo, TvChannel[]>() {
                                    public CommonInfo apply(TvChannel[] scopedList) {
                                        if (channels != scopedList) {
                                            activity.setChannelLineup(scopedList);
                                        }
                                        return fakeOrRealChannel;
                                    }
                                });
                            }
                        }
                        return Promise.forValue(fakeOrRealChannel);
                    }
                }).also(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                    // Second stage. Without the playback feature the chain fails with
                    // PlaybackFeatureMissingException, which the error handler ignores silently.
                    public Promise<CommonInfo> apply(CommonInfo _details) {
                        if (!managers.sessionData.hasPlayback()) {
                            return Promise.forError(new PlaybackFeatureMissingException());
                        }
                        // The info view is refreshed right away for a new target and left alone
                        // when the same channel is requested again.
                        if (!isSameChannel(_details)) {
                            // after the lineup's fetch this stage runs on the network thread; the info view is the UI's (also below)
                            Promise.HANDLER.post(() -> updateProgramInfo(_details, posIn));
                        }
                        if (isLiveTv_NonSH) {
                            mLastReceivedTvChannel = _details;
                        }
                        // Zapping to a different live channel. The current programme is looked up,
                        // and an EPG that is not collected simply gives null. mCurrentPlayable
                        // moves to the new item before parental and purchase checks, so the
                        // overlay follows the zap at once.
                        if (isLiveTv_NonSH && (getChannel(_details) != null && !getChannel(_details).equals(getChannel(mCurrentPlayable)))) {
                            TvProgram program = null;
                            if (_details instanceof TvChannel) {
                                try {
                                    program = managers.epg.getCurrentScheduledProgram((TvChannel) _details);
                                } catch (EpgDataManager.EpgNotCollectedException ignored) {
                                }
                            } else {
                                program = (TvProgram) _details;
                            }
                            mCurrentPlayable = _details;
                            // this stage runs on the network thread; the info view animates on the UI's
                            Promise.HANDLER.post(FullScreenPlaybackInfo.this::showScheduleInfoIfPresented);
                            // Example: a LIVE zap from channel 5 to channel 6 returns channel 6's
                            // current programme without its playback details. Parental and
                            // purchase checks then run on that programme, and
                            // processDelayedPlaybackDetails fetches the details after the arrival.
                            if (program != null && (modeIn == PlayMode.LIVE || (program instanceof Playable))) {
                                final TvProgram shown = program;
                                Promise.HANDLER.post(() -> updateProgramInfo(shown, posIn));
                                mDelayedPlaybackDetails = true;
                                return Promise.forValue(program);
                            } else {
                                Promise.HANDLER.post(() -> updateProgramInfo(_details, posIn));
                            }
                        }
                        // Every other case waits for the edge server's playback details before the
                        // parental stage.
                        return managers.edge.createPlaybackDetailsPromise(_details);
                    }
                }).also(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                    public Promise<CommonInfo> apply(CommonInfo _details) {
                        // posIn -2 takes the details' stored position, except during a parental
                        // recheck, where newPosition stays at -2.
                        if (posIn == -2 && (_details instanceof Playable)) {
                            //get correct position
                            if (dir != RECHECK_PARENTAL) {
                                //resume playback
                                newPosition[0] = ((Playable) _details).getPosition();
                            }
                        }
                        // update chosen Playable
                        if (listener != null) {
                            listener.onVideoUpdated(_details, modeIn, false);
                        }
                        // Fails with one of the ParentallyRestrictedException variants, which the
                        // error handler maps to skipping, stopping or reporting.
                        return checkParental(_details, dir, allowRestricted);
                    }
                }).also(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                    // if payable and not purchased -> purchase it
                    public Promise<CommonInfo> apply(CommonInfo _details) {
                        // Returns at once when nothing needs buying. Otherwise the purchase runs
                        // through the session, and a failure reaches onError.
                        return ensurePurchase(_details);
                    }
                }).also(new Functions.F1<Promise<CommonInfo>, CommonInfo>() {
                    // update playable resource && check restriction of selected resource
                    public Promise<CommonInfo> apply(final CommonInfo _details) {
                        // Content that cannot be restarted falls back to a fresh LIVE play() of
                        // the same item. That call cancels the request in flight and becomes
                        // mPlayPromise.
                        if (newPlayMode[0] == PlayMode.RESTART_TV && !_details.isTechnicallyPlayable()) {
                            //Not available for restart
                            newPlayMode[0] = PlayMode.LIVE;
                            return play(_details, null, PlayMode.LIVE, 0, 1, false, null);
                        }
                        final Playable playable;
                        // A SmartHighlight plays its channel in CUTV mode; a LIVE programme plays
                        // its channel. Anything else must itself be Playable, or the cast throws
                        // and the chain fails.
                        if (_details instanceof ItvSmartHighlightObject) {
                            newPlayMode[0] = PlayMode.CUTV;
                            playable = ((TvProgram)_details).getChannel();
                        } else if ((newPlayMode[0] == PlayMode.LIVE) && (_details instanceof TvProgram)) {
                            playable = ((TvProgram)_details).getChannel();

                            // With secondary thumbnails enabled, the programme is kept so
                            // getSecondaryResourcePromise can fetch a second resource for it.
                            if(mUseSecondaryThumbnails) {
                                secondaryInfo[0] = _details;

                                ItvLog.d(TAG, " * SecondaryResourcePromise-mUseSecondaryThumbnails, playable: %s, secondaryInfo: %s", playable, _details);
                            }
                        } else {
                            playable = (Playable) _details;
                        }
                        // A parental recheck keeps the resource already playing and does not ask
                        // the PRM manager again.
                        if(dir == RECHECK_PARENTAL) {
                            newPlayableResource[0] = mPlayableResource;
                            return Promise.forValue(_details);
                        }
                        return managers.prmManager.requestPlayback(playable, AndroidTvApp.getInstance().getPlayerType()).also(new Functions.F1<Promise<CommonInfo>, PlayableResource>() {
                            public Promise<CommonInfo> apply(PlayableResource resource) {
                                // The start position is corrected for padding by PadinPadoutHelper
                                // using the new resource.
                                newPosition[0] = PadinPadoutHelper.getPlaybackStartPosition(_details, resource, newPosition[0]);
                                // For a SmartHighlight the resource returned for its channel is
                                // replaced by one made from the highlight object itself.
                                if (_details instanceof ItvSmartHighlightObject) {
                                    //overwrite
                                    newPlayableResource[0] = PlayableResource.makePrivate((PlayableResource) _details);
                                } else {
                                    newPlayableResource[0] = resource;
                                }
                                playWatch("[DONE] PRM Start");
                                return Promise.forValue(_details);
                            }
                        });
                    }
                }));
        playPromise.setTag(tag);
        mPlayPromise = playPromise;
        playPromise.subscribe(new Promise.UICallback<CommonInfo>(this) {
            protected void onArrival(CommonInfo details) {
                // Runs on the UI thread. The promise is released first, so
                // getLastRequestedPlayableUrl and later play() calls see no pending request.
                isRequestingPlay = false;
                onPlayPromiseReady(playPromise);
                // Recordings inherit the analytics sub-object id of the requested item.
                if (details instanceof SingleRecording) {
                    ((SingleRecording) details).setAnalyticsSubobjectId(detailsIn.getAnalyticsSubObjectId());
                }
                // set new playable
                mCurrentPlayable = details;
                // Compares the previous arrival with this one to update the last-channel target
                // and the saved last-played number.
                setLastChannel(mPrevPlayable, mCurrentPlayable, newPlayMode[0]);
                mPrevPlayable = details;
                if (isLiveTv_NonSH) {
                    mLastReceivedTvChannel = details;
                }
                mMode = newPlayMode[0];
                mPlayableResource = newPlayableResource[0];
                // Example: a catch-up request for a programme still on air, or for any TvChannel,
                // ends up in LIVE mode, because isCurrentlyRunning accepts both.
                if (mMode == PlayMode.CUTV && isCurrentlyRunning(details)) {
                    mMode = PlayMode.LIVE;
                }
                currentPlayMode = mMode;
                // An APP-protocol resource is not played here. Playback stops with stop source 5,
                // the listener is given no video, the details screen opens and the external
                // application starts with the resource's URL. Without an activity this branch is
                // skipped and the normal path runs.
                if (mPlayableResource != null && mPlayableResource.getPlayableProtocol()==PlayableResource.Protocol.APP) {
                    String url = mPlayableResource.getPlaybackUrl();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        stopPlayback(false, new ExtraStopPlaybackParams().setPlaybackStopSource(5));
                        if (listener != null) {
                            listener.onVideoUpdated(null, modeIn, false);
                        }
                        SingleActivity.presentDetails(activity, details, -1, true);
                        TvUtils.startApplication(activity, url);
                        return;
                    }
                }
                updateProgramInfo(details, newPosition[0]);

                updateNotLiveTvIconVisibility();

                updateWatermarkVisibility();

                // Read before the listener is called, so processDelayedPlaybackDetails gets the
                // autoplay state as it was at arrival.
                boolean autoPlay = SingleActivity.isAutoPlay(getActivity().getIntent());

                if (listener != null) {
                    playWatch("Update Playable 1");

                    updateLastPlayRequestedInfoFinal(details);
                    // Hands the final item, resource, mode and corrected position to the player.
                    // The secondary promise resolves to null when there is no secondary info.
                    listener.updatePlayable(details, newPlayableResource[0], mMode, newPosition[0], extraStartPlaybackParams, getSecondaryResourcePromise(secondaryInfo[0]));
                }
                if (mDelayedPlaybackDetails) {
                    processDelayedPlaybackDetails(details, autoPlay, newPlayableResource[0], extraStartPlaybackParams);
                }
            }

            protected void onError(Exception e) {
                // Any failure clears mMode, so icon visibility and the confirmation rule treat
                // nothing as playing.
                isRequestingPlay = false;
                mMode = null;
                onPlayPromiseReady(playPromise);
                if (e instanceof PlaybackFeatureMissingException) {
                    return;
                }
                // Default message. The branches below replace it for known errors; some branches
                // handle the error themselves and return.
                int errMessage = TvUtils.getErrorMessage(getActivity());
                if (e instanceof EdgeCommException) {
                    EdgeCommException edgeException = (EdgeCommException) e;
                    if (e instanceof PRMManager.PCAException) {
                        PRMManager.PCAException pcaException = (PRMManager.PCAException) e;
                        // PCA error 502 picks the external-server message; any other PCA code
                        // picks the generic one. A plain edge error with return code 1304 picks
                        // the limit-exceeded message.
                        errMessage = pcaException.getErrorCode() == 502 ? R.string.pca_bridge_external_server_error_msg : R.string.pca_bridge_generic_error_msg;
                    } else if (edgeException.getError() != null && edgeException.getError().getReturnCode() == 1304) {
                        errMessage = R.string.limit_exceeded;
                    }
                } else if (e instanceof ChannelMissingException) {
                    errMessage = R.string.channel_not_available_error;
                } else if (e instanceof NeedsPurchaseException) {
                    ItvLog.w(TAG, e.getMessage());
                    // Unpaid live content stops, keeps the fullscreen, reports code 99991 and
                    // shows the schedule. Other unpaid content stops and opens its details screen.
                    if (fakeOrRealChannel instanceof TvChannel || fakeOrRealChannel instanceof TvProgram) {
                        listener.stopPlaybackFullScrRemain(false);
                        listener.onError(99991, null);
                        ((SingleActivity)getActivity()).showScheduleInfo();
                    } else {
                        stopPlayback(false);
                        SingleActivity.presentDetails(getActivity(), fakeOrRealChannel, -1, true);
                    }
                    return;
                } else if (e instanceof ParentallyRestrictedException.ContentExpiredException) {
                    // After an expired-content recheck, playback stops with the screen kept and
                    // the same item is requested again as a plain INITIAL play.
                    stopPlayback(true);
                    playChannel(fakeOrRealChannel);
                    return;
                } else if (e instanceof ParentallyRestrictedException) {
                    // Example: autoplay with direction 1 hits restricted channel A. initialVideo
                    // is null, so A is passed as initialVideo and the next channel is tried. When
                    // the walk comes back to A itself, the identity check fails and playback stops
                    // instead.
                    if((dir == 1 || dir == -1) && fakeOrRealChannel instanceof TvChannel && (fakeOrRealChannel != initialVideo)) {
                        // Keeps the first rejected channel across retries, so the loop can detect
                        // the wrap.
                        CommonInfo retryPlay = initialVideo == null ? fakeOrRealChannel : initialVideo;
                        playChannel(fakeOrRealChannel, retryPlay, dir, false, extraStartPlaybackParams);
                    } else {
                        stopPlayback(false);
                        if (SingleActivity.isAutoPlay(getActivity().getIntent())) {
                            autoplay();
                        }
                    }
                    return;
                } else if (e instanceof ParentallyRestrictedException.InfoException) {
                    // A lock reported by the activity is passed on as error code -1 without a
                    // message.
                    listener.onError(-1, null);
                    return;
                } else if (e instanceof PRMManager.ResourceException) {
                    // PRM codes are mapped to specific messages by getPRMErrorMessage; unknown
                    // codes keep the default.
                    PRMManager.ResourceException resourceException = (PRMManager.ResourceException) e;
                    errMessage = getPRMErrorMessage(resourceException.getErrorCode(), errMessage);
                }
                // The string resource id doubles as the error code given to the listener.
                if (listener != null) {
                    listener.onError(errMessage, ErrorStringHelper.getString(getContext(), errMessage));
                }
            }
        });
        return playPromise;
    } // END play ()

    /**
     * Chains the details fetch and a PRM request for the secondary item. Any failure is turned
     * into a null value, so a secondary problem cannot fail the main playback. A null input
     * resolves to null at once.
     */
    private Promise<PlayableResource> getSecondaryResourcePromise(CommonInfo secondaryInfo) {
        ItvLog.d(TAG, " * getSecondaryResourcePromise secondaryInfo: " + secondaryInfo);
        if(secondaryInfo != null) {
            return managers.edge
                    .createPlaybackDetailsPromise(secondaryInfo)
                    .also(new Functions.F1<Promise<PlayableResource>, CommonInfo>() {
                        @Override
                        public Promise<PlayableResource> apply(CommonInfo secondaryInfo) {
                            Playable secondaryPlayable = ((Playable) secondaryInfo);
                            ItvLog.d(TAG, " * getSecondaryResourcePromise secondaryPlayable: " + secondaryPlayable);
                            return managers.prmManager.requestPlayback(secondaryPlayable, AndroidTvApp.getInstance().getPlayerType());
                        }
                    })
                    .catch_((e) -> {
                        ItvLog.d(TAG, "getSecondaryResourcePromise EXCEPTION: " + e.getMessage());
                        return Promise.forValue(null);
                    });
        } else {
            ItvLog.d(TAG, " * getSecondaryResourcePromise secondaryInfo == NULL");
            return Promise.forValue(null);
        }
    }

    /**
     * Completes a zap that was answered with the EPG programme. Full details are fetched and
     * replace mCurrentPlayable, and the listener gets a second updatePlayable with the same
     * resource and position -2 and no secondary promise.
     */
    private void processDelayedPlaybackDetails(final CommonInfo program, final boolean isAutoPlay, final PlayableResource newPlayableResource, final ExtraStartPlaybackParams extraStartPlaybackParams) {
        mPlaybackDetailsPromise = managers.edge.createPlaybackDetailsPromise(program);
        mPlaybackDetailsPromise.subscribe(new Promise.UICallback<CommonInfo>(this) {
            // Captured so a newer details request started by a later call is not cleared when this
            // one finishes.
            private final Promise<CommonInfo> instance = mPlaybackDetailsPromise;

            protected void onArrival(CommonInfo details) {
                onPlaybackDetailsReady();
                // set new playable
                mCurrentPlayable = details;

                if (listener != null) {
                    playWatch("Update Playable 2");
                    updateLastPlayRequestedInfoFinal(details);
                    listener.updatePlayable(details, newPlayableResource, mMode, -2, extraStartPlaybackParams, null);
                }

                if (isLiveTv(details)) {
                    updateProgramInfo(details, -2);
                }

                updateNotLiveTvIconVisibility();

                updateWatermarkVisibility();
            }

            protected void onError(Exception e) {
                onPlaybackDetailsReady();
            }

            private void onPlaybackDetailsReady() {
                // If the activity was in autoplay and still has no playback, the autoplay flag is
                // put back on the intent, so a failed or blocked item lets autoplay run again.
                if (instance == mPlaybackDetailsPromise) {
                    mPlaybackDetailsPromise = null;
                    if (isAutoPlay) {
                        if (!((SingleActivity) getActivity()).hasPlayback()) {
                            SingleActivity.setAutoplay(getActivity().getIntent(), true);
                        }
                    }
                }
            }
        });
    }

    private void updateLastPlayRequestedInfoFinal(CommonInfo details) {
        // Records the final details only while the stored request still refers, by identity, to
        // the latest requested item.
        if (lastPlayRequestData != null && lastPlayRequestData.getInfo() == lastRequestedPlayable) {
            lastPlayRequestData.setInfoFinal(details);
        }
    }

    private void onPlayPromiseReady(Promise<CommonInfo> promise) {
        // Identity check, so a stale chain finishing does not clear the promise of a newer one.
        if (mPlayPromise == promise) {
            mPlayPromise = null;
        }
        playWatch("PROMISE_ARRIVED");
    }

    // ================  update  ===================================//

    private void setLastChannel(CommonInfo old, CommonInfo pNew, PlayMode mode) {
        // Example: channel 5 to channel 9 in LIVE sets mLastChannel to 5 and saves 9 as last
        // played. 9 to 9 in LIVE changes nothing. A RESTART_TV switch on 9 makes 9 the last
        // channel. A CUTV switch, or an item without a channel, clears it. The first play after
        // start has no previous channel, so it saves nothing.
        TvChannel prevChannel = getChannel(old);
        TvChannel newChannel = getChannel(pNew);

        if (prevChannel == null || newChannel == null || (mode != PlayMode.LIVE && mode != PlayMode.RESTART_TV)) {
            mLastChannel = null;
        } else if (!prevChannel.equals(newChannel) || mode == PlayMode.RESTART_TV) {
            mLastChannel = prevChannel;
            saveLastPlayedChannel(newChannel);
        }
    }

    private void saveLastPlayedChannel(TvChannel channel) {
        // Persists the channel number in user preferences, where autoplay reads it when the
        // default setting is -2.
        if (channel != null) {
            int number = channel.getChannelIntNumber();
            ItvLog.w(TAG, "saveLastPlayedChannel - " + number);
            ItvSession.getInstance().getUserPreferences().setLastPlayedChannel(number);
        }
    }

    /**
     * Returns the item itself for a channel and the owning channel for a programme; anything else,
     * including null, gives null.
     */
    public static TvChannel getChannel(CommonInfo playable) {
        if (playable instanceof TvChannel) {
            return (TvChannel) playable;
        }
        if (playable instanceof TvProgram) {
            return ((TvProgram) playable).getChannel();
        }
        return null;
    }

    /**
     * Every EpgProgram counts as live. For channels only the LIVE, LIVE_LINK and PPV types count.
     * Null and any other type give false.
     */
    public static boolean isLiveTv(CommonInfo info) {
        if (info instanceof EpgProgram) {
            return true;
        }
        if (info instanceof TvChannel) {
            switch (((TvChannel) info).getChannelType()) {
                case LIVE:
                case LIVE_LINK:
                case PPV:
                    return true;
            }
        }
        return false;
    }

    /**
     * A TvChannel counts as running whatever it is showing; a TvProgram must report itself as
     * running.
     */
    public static boolean isCurrentlyRunning(CommonInfo details) {
        return ((details instanceof TvProgram) && ((TvProgram) details).isCurrentlyRunning())
                || (details instanceof TvChannel);
    }

    /**
     * Uses the session info provider for programmes and returns an empty string for anything else.
     * It needs managers to be set.
     */
    private String getFormattedTimingValue(CommonInfo details) {
        if (details instanceof TvProgram) {
            return managers.sessionData.getInfoProvider().getFormattedTimingValue((TvProgram) details);
        }
        return "";
    }


    public boolean isCurrentPlayableVOD() {
        return mCurrentPlayable instanceof VodAsset;
    }

    public void setSkipHandlingForKeyEvent(boolean skipHandling) {
        skipNextKeyEventHandling = skipHandling;
    }

    /**
     * Scans the lineup in order and returns the first channel that is neither restricted nor
     * technically unplayable. A missing or empty lineup, or no such channel, gives null.
     */
    private CommonInfo getFistAvailableChannel() {
        SingleActivity activity = (SingleActivity) getActivity();
        TvChannel[] channels = activity.getChannelLineup();

        if(channels != null && channels.length > 0) {
            for (TvChannel channel : channels) {
                if (!channel.isRestricted() && channel.isTechnicallyPlayable()) {
                    return channel;
                }
            }
        }

        return null;
    }

    private CommonInfo getChannelToPlay() {
        // The last live item received wins over the lineup scan, so zapping resumes where live
        // viewing stopped.
        CommonInfo channel = mLastReceivedTvChannel;

        // no TvChannel received yet -> get first available channel
        if (channel == null) {
            channel = getFistAvailableChannel();
        }
        return channel;
    }

    public boolean playDefaultChannelLastPlayedOrFirstAvailable(ExtraStartPlaybackParams extraStartPlaybackParams) {
        // Returns false only when no default channel is configured. Otherwise it returns true once
        // the lookup is scheduled, whether or not anything ends up playing.
        if (!mHasDefaultChannel) {
            return false;
        }

        hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            protected void onArrival(ManagerHolder managers) {
                FullScreenPlaybackInfo.this.managers = managers;
                CommonInfo channel = null;
                if ((FullScreenPlaybackInfo.this.managers != null) && (FullScreenPlaybackInfo.this.managers.epg != null)) {
                    channel = FullScreenPlaybackInfo.this.managers.epg.findChannelByNumber(DEFAULT_CHANNEL_NUMBER);

                    // Unlike autoplay, when the setting is -2 and the saved number is not found,
                    // nothing plays: there is no further fallback to getChannelToPlay. Errors from
                    // home() are ignored.
                    if (channel == null) {
                        if (mIsDefaultChannelLastUsed) {
                            channel = FullScreenPlaybackInfo.this.managers.epg.findChannelByNumber(ItvSession.getInstance().getUserPreferences().getLastPlayedChannel());
                        } else {
                            channel = getChannelToPlay();
                        }
                    }
                }

                if (channel != null) {
                    play(channel, null, PlayMode.LIVE, 0, 1, false, extraStartPlaybackParams);
                }
            }

            protected void onError(Exception e) {
            }

        });
        return true;
    }

    public boolean playLastChannelOrFirstAvailable() {
        // Plays the last received live item, or the first available channel, in LIVE. Returns
        // false only when neither exists.
        CommonInfo channel = getChannelToPlay();

        if (channel != null) {
            ItvLog.d(TAG, "playLastChannelOrFirstAvailable, channelToPlay: %s", channel);
            play(channel, null, PlayMode.LIVE, 0, 1, false, null);
            return true;
        }
        return false;
    }

    public boolean playLastChannelOrFirstAvailableSafe() {
        CommonInfo channel = getChannelToPlay();

        // Parsed as (same item and LIVE) or no channel. A repeat LIVE request for the item already
        // requested is skipped, so a running stream is not restarted.
        if (Objects.equals(lastRequestedPlayable, channel) && (currentPlayMode == PlayMode.LIVE) ||
                 channel == null) {
            return false;
        }

        ItvLog.d(TAG, "playLastChannelOrFirstAvailableSafe, channelToPlay: %s", channel);
        play(channel, null, PlayMode.LIVE, 0, 1, false, null);
        return true;
    }

    /*
     * Channel UP
     * */
    private boolean channelUpPlayNextChannel(CommonInfo channel) {

        // if you are inside SH, you want to play the last received
        // tvchannel, passing channel would play smartHighlight
        CommonInfo channelToPlay = getChannelToPlay();
        // From live content the zap steps from the last received channel. From VOD, a recording or
        // a SmartHighlight it returns to that channel without stepping. Example: watching VOD with
        // channel 7 last received, CHANNEL_UP plays 7, not 8.
        if (!(channel instanceof ItvSmartHighlightObject) && (isLiveTv(channel) || channelToPlay == null)) {
            return playNextChannel(channelToPlay);
        }
        play(channelToPlay, null, PlayMode.LIVE, 0, 1, false, null);
        return true;
    }

    /*
     * Channel DOWN
     * */
    public boolean channelDownPlayPrevChannel(CommonInfo channel) {
        // Mirror of channelUpPlayNextChannel: step back from live content, otherwise return to the
        // last received channel with direction -1.
        CommonInfo channelToPlay = getChannelToPlay();

        if (!(channel instanceof ItvSmartHighlightObject) && (isLiveTv(channel) || channelToPlay == null)) {
            return playPrevChannel(channelToPlay);
        }
        play(channelToPlay, null, PlayMode.LIVE, 0, -1, false, null);
        return true;
    }

    public boolean playNextChannel(CommonInfo channel) {
        // Outside LIVE mode, zapping away from catch-up or restart content needs confirmation. The
        // dialog's callback then zaps from mCurrentPlayable. Returns false if the dialog is
        // already showing.
        if (isChannelChangeConditionMet(channel)) {
            return showChannelUpDownConfirmationFragment(1);
        } else {
            return playChannel(channel, null, 1, true, null);
        }
    }

    public boolean playPrevChannel(CommonInfo channel) {
        if (isChannelChangeConditionMet(channel)) {
            return showChannelUpDownConfirmationFragment(-1);
        } else {
            return playChannel(channel, null, -1, true, null);
        }
    }

    private boolean isCatchupOrRestart(PlayMode playMode) {
        // Modes in which a live item is not shown at the live point; the not-live icon uses this.
        return (playMode == PlayMode.RESTART_TV || playMode == PlayMode.NPLT || playMode == PlayMode.CUTV);
    }

    public void playChannel(CommonInfo channel) {
        // Replays the item's own channel with direction INITIAL and restriction allowed.
        playChannel(channel, null, 0, true, null);
    }

    private boolean playChannel(CommonInfo channel, CommonInfo initialVideo, int dir, boolean allowRestricted, ExtraStartPlaybackParams extraStartPlaybackParams) {
        // Zapping needs the managers with their epg and an attached activity; without them it
        // reports false so callers can fall back.
        if ((managers == null) || (managers.epg == null) || (getActivity() == null)) {
            ItvLog.d(TAG, "playChannel: Managers are null or epg manager is null!");
            return false;
        }

        CommonInfo target = channel;
        // Live items are reduced to their channel. Non-live targets such as VOD are not TvChannels
        // and end with false.
        if (isLiveTv(channel)) {
            target = getChannel(channel);
        }
        if (target instanceof TvChannel) {
            TvChannel ch;
            // INITIAL and RECHECK_PARENTAL replay the same channel; only NEXT and PREVIOUS step.
            if (dir != NEXT && dir != PREVIOUS) {
                ch = (TvChannel) target;
            } else {
                final TvChannel[] channels = ((SingleActivity) getActivity()).getChannelLineup();
                // Steps to the next or previous playable channel in the activity's lineup. A
                // channel missing from the lineup jumps to the first channel for NEXT or the last
                // for PREVIOUS, and an empty or missing lineup gives nothing to play.
                int idx = EpgDataManager.findChannel((TvChannel) target, channels);
                if (idx != -1) {
                    if (dir == NEXT) {
                        ch = EpgDataManager.getNextPlayableChannel(channels, idx, true);
                    } else {
                        ch = EpgDataManager.getPrevPlayableChannel(channels, idx, true);
                    }
                } else if (channels != null && channels.length > 0) {
                    ch = (dir == 1 ? channels[0] : channels[channels.length - 1]);
                } else {
                    ch = null;
                }
            }
            if (ch != null) {
                // a SmartHighlight keeps being played as catchup
                boolean isSmartHighlight = (channel instanceof ItvSmartHighlightObject);
                // A SmartHighlight is replayed as the highlight itself in CUTV, even when the zap
                // picked another channel.
                play(isSmartHighlight ? channel : ch, initialVideo, isSmartHighlight ? PlayMode.CUTV : PlayMode.LIVE, 0, dir, allowRestricted, extraStartPlaybackParams);
                return true;
            }
        }
        return false;
    }

    // ================  stop  ===================================//

    private void stopPlayback(boolean keepScreen) {
        // Stops without extra parameters; keepScreen is passed to the listener unchanged.
        stopPlayback(keepScreen, null);
    }

    private void stopPlayback(boolean keepScreen, ExtraStopPlaybackParams extraStopPlaybackParams) {
        // Without a listener the stop request has nowhere to go.
        if (listener != null) {
            listener.stopPlayback(keepScreen, extraStopPlaybackParams);
        }
    }


    // ================  prompt  ===================================//

    public static final int INITIAL = 0;
    /**
     * Values for play()'s dir argument. PREVIOUS and NEXT step through the lineup and allow the
     * restricted-channel walk. RECHECK_PARENTAL marks a non-user replay that reuses the current
     * resource.
     */
    public static final int PREVIOUS = -1;
    public static final int NEXT = 1;
    public static final int RECHECK_PARENTAL = -2;

    /**
     * The IntDef limits annotated parameters to these four values for lint only; at run time any
     * int is accepted.
     */
    @IntDef({
            INITIAL,
            PREVIOUS,
            NEXT,
            RECHECK_PARENTAL,
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface Direction {}


    /**
     * Drops all prompt state for the old content: flags, the visible prompt (hidden without
     * animation), the timer, the app item and the display count.
     */
    private void resetPromptData() {
        mPromptShowingInterrupted = false;
        mIsIntermediatePromptHidden = false;
        if (mPromptView.isVisible()) {
            hidePrompt(false);
        }

        if (mPromptVisibilityHandler != null) {
            mPromptVisibilityHandler.stop();
            mPromptVisibilityHandler = null;
            mAppItem = null;
        }

        mCountPromptDisplays = 0;
    }

    private void setPromptData(final CommonInfo myVideo) {
        // Resets first, so the prompt of the previous content disappears even if the app list
        // fails to arrive.
        resetPromptData();

        // Without cached managers the session's home() is awaited first, held through hope(), and
        // its managers are stored before the app list is requested.
        final Promise<List<CommonInfo>> promise = managers == null
                ? hope(ItvSession.getInstance().home().also(managers1 -> {
                    FullScreenPlaybackInfo.this.managers = managers1;
                    return FullScreenPlaybackInfo.this.managers.sessionData.getAppListPromise();
                }))
                : managers.sessionData.getAppListPromise();
        promise.subscribe(new Promise.AbstractCallback<List<CommonInfo>>() {
            @Override
            protected void onArrival(List<CommonInfo> list) {
                String channelId = null, contentId = null, vodContentId = null;
                boolean hasLiveLink = false;
                // Programmes supply channel and content ids, VOD assets supply their content id,
                // and other items leave every id null.
                if (myVideo instanceof TvProgram) {
                    TvProgram tvProgram = (TvProgram) myVideo;
                    channelId = String.valueOf(tvProgram.getChannelId());
                    contentId = String.valueOf(tvProgram.getContentId());
                    hasLiveLink = ((TvProgram) myVideo).getChannelType() == TvChannelUnit.ChannelType.LIVE_LINK;
                } else if (myVideo instanceof ItvVodAssetObject) {
                    ItvVodAssetObject vodAsset = (ItvVodAssetObject) myVideo;
                    vodContentId = String.valueOf(vodAsset.getContentId());
                }

                Pair<AppLibraryItem, AppLibraryItem.AppEvents> appPrompt =
                        AppLibraryItem.needLaunch(AppLibraryItem.AppEvents.Source.FullScreen,
                                list, channelId, contentId, vodContentId);
                if (appPrompt != null && mAppItem != null && appPrompt.first != null && mAppItem.getId().equals(appPrompt.first.getId())) {
                    // data is the same as displayed up to now
                    return;
                }

                // A prompt is configured only for programmes on LIVE_LINK channels; other matches
                // leave it unset. An auto-launch event sets up the timer without starting it.
                if (appPrompt != null && appPrompt.second != null) {
                    if (hasLiveLink) {
                        mAppItem = appPrompt.first;
                        AppLibraryItem.AppEvents appEvent = appPrompt.second;
                        mPromptView.setData(getActivity(), myVideo, appPrompt);
                        if (mAppItem != null) {
                            AppLibraryItem.PromptData promptData = mAppItem.getPrompt();
                            mPromptVisibilityHandler = new ApplicationPromptVisibilityHandler(
                                    promptData.getOfferDelay(),
                                    promptData.getRetryTimeout(),
                                    promptData.getNotificationTimeout());
                            mPromptVisibilityHandler.setPromptActionListener(FullScreenPlaybackInfo.this);
                            if (!appEvent.isAutoLaunch()) {
                                mPromptVisibilityHandler.start(true);
                            }
                        }
                    }
                } else {
                    if (mPromptView.isVisible()) {
                        hidePrompt(false);
                    }
                }
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Error: setHasThirdPartyAppBtn failed");
            }
        });
    }

    public void onOverlayVisibilityChanged(boolean overlayVisible) {
        // When the overlay appears, a visible prompt is hidden. When it goes away, the timer is
        // restarted only if a prompt had been due meanwhile.
        if (mPromptVisibilityHandler != null) {
            if (overlayVisible) {
                if (mPromptView.isVisible()) {
                    hidePrompt(true);
                }
            } else {
                //when overlay is hidden start handling prompt kicking in if we had it before overlay appearance
                if (mPromptShowingInterrupted) {
                    mPromptVisibilityHandler.start(false);
                    mPromptShowingInterrupted = false;
                }
            }
        }
    }


    /**
     * Two checks: the screen must be free (controls and info hidden, something playing, playback
     * in front) and the prompt must be eligible. Example: with offered time 300 and 200 left in
     * the same units, or with the display count at max retries, no prompt shows and the timer
     * stops for this content.
     */
    @Override
    public void onPromptShow(boolean animate) {
        SingleActivity activity = (SingleActivity) getActivity();
        boolean shouldShowPrompt = !listener.isDisplayingPlaybackControls() && !infoView.isShowing() && mCurrentPlayable != null && activity != null && activity.isPlaybackToFront();

        AppLibraryItem.PromptData promptData = mAppItem.getPrompt();
        boolean isOfferedTimeGreater = promptData.getOfferedTime() > getRemainingTimeToProgramEnd();
        boolean isTimesDisplayNotExceeded = mCountPromptDisplays < promptData.getMaxRetries();
        boolean finalShouldShowPrompt = !mPromptView.isVisible() && !isOfferedTimeGreater && isTimesDisplayNotExceeded && !mPromptVisibilityHandler.isLocked();
        if (shouldShowPrompt) {
            if (finalShouldShowPrompt) {
                mPromptView.show(true);
                mCountPromptDisplays++;
            }

            //stop
            if (isOfferedTimeGreater || !isTimesDisplayNotExceeded) {
                mPromptVisibilityHandler.stop();
            }
        } else {
            //mark shown as interrupted if necessary
            if (finalShouldShowPrompt) {
                mPromptShowingInterrupted = true;
            }
            //stop
            mPromptVisibilityHandler.stop();
        }
    }

    /**
     * Needs the view from onCreateView.
     */
    public void hideZappingProgressBarAndTimeDuration() {
        infoView.hideZappingProgressBarAndTimeDuration();
    }

    @Override
    public void onPromptHide(boolean animate) {
        // Skips the hide when hidePrompt already did it, then restarts the timer for the next
        // offer.
        if (!mIsIntermediatePromptHidden) {
            mPromptView.hide(true);
        }
        mIsIntermediatePromptHidden = false;
        if (mPromptVisibilityHandler != null) {
            mPromptVisibilityHandler.stop();
            mPromptVisibilityHandler.start(true);
        }
    }

    private void hidePrompt(boolean animate) {
        // The flag makes the following onPromptHide leave the view alone.
        mPromptView.hide(animate);
        mIsIntermediatePromptHidden = true;
    }

    @Override
    public void onPromptUnlock() {
        // After an unlock, the offer cycle starts again from the beginning.
        if (mPromptVisibilityHandler != null) {
            mPromptVisibilityHandler.start(true);
        }
    }

    @Override
    public void onPromptLock() {
        // Locks the timer for the app item's unlock timeout; onPromptShow checks isLocked and does
        // not show while locked.
        if (mPromptVisibilityHandler != null && mAppItem != null) {
            AppLibraryItem.PromptData promptData = mAppItem.getPrompt();
            mPromptVisibilityHandler.lock(promptData.getUnlockTimeout());
        }
    }

    @Override
    public void onPromptButtonClick() {
        // Once the user acts on the prompt, all prompt state for this content is dropped.
        resetPromptData();
    }

    private int getRemainingTimeToProgramEnd() {
        // Recordings use their stored position and padded duration and are checked before
        // TvProgram. Programmes use the player's position and the programme duration. Other items
        // give 0. Example: duration 3600 at position 4000 gives 0, not -400.
        int position = 0, duration = 0;
        if (mCurrentPlayable instanceof TvRecording) {
            position = ((Playable) mCurrentPlayable).getPosition();
            duration = ((Playable) mCurrentPlayable).getDurationWithPads();

        } else if (mCurrentPlayable instanceof TvProgram) {
            position = listener.getCurrentPosition();
            duration = ((TvProgram) mCurrentPlayable).getDuration();
        }

        ItvLog.d(TAG, "position = " + position + "  duration = " + duration);

        return Math.max(duration - position, 0);
    }

    // ================//

    @SuppressWarnings("ConstantConditions")
    private void updateProgramInfo(CommonInfo details, int pos) {
        // Refreshes the info view, the app prompt and, for PPV channels, the EPG schedule.
        ItvLog.d(TAG, "updateProgramInfo()");

        infoView.setData(details, getCurrentChannelLineupDisplayName(), managers, isControlsOverlayVisible());
        setPromptData(details);

        checkEpgScheduleAvailability(details);
    }

    /**
     * No lineup name in CUTV mode or before the epg manager is known.
     */
    public String getCurrentChannelLineupDisplayName() {
        boolean isCutv = (currentPlayMode == PlayMode.CUTV);
        if ((managers != null) && (managers.epg != null) && !isCutv) {
            return managers.epg.getCurrentLineupName();
        }
        return null;
    }

    /**
     * Applies a late EPG fetch only if the selected item is still live TV and on the same channel
     * id, so a result for a channel already zapped away from is dropped.
     */
    final Promise.Callback<TvProgram> epgAvailabilityCb =
            new Promise.AbstractCallback<TvProgram>() {

                @Override
                protected void onArrival(TvProgram result) {
                    CommonInfo video = ItvFusionApp.getInstance().getSelectedMovie();
                    if (result != null && video != null && isLiveTv(video)) {
                        // Get the TvProgram channel id
                        int progIdToAdd = result.getChannelId();

                        // Get the channel id from the current selectedMovie
                        int currentSelectedChannelId = getChannel(video).getChannelId();

                        if ((managers != null) && (infoView != null)
                                && (progIdToAdd == currentSelectedChannelId)) {
                            infoView.setData(result, getCurrentChannelLineupDisplayName(), managers, isControlsOverlayVisible());
                        }
                    }
                }

                @Override
                protected void onError(Exception ex) {
                    ItvLog.d(TAG, "Failed to collect EPG program information !!");
                }
            };

    /**
     * Latest on-demand programme fetch; each new fetch replaces it.
     */
    private Promise<TvProgram> epgAvailabilityPromise;

    /**
     * Checks if the EPG has the current schedule for the passed TvProgram For PPV channels.
     * If the schedule is not available, a callback is fired to fetch the schedule on demand
     */
    public void checkEpgScheduleAvailability(CommonInfo info) {
        // Only PPV channels are checked.
        if ((info == null) || !(info instanceof TvChannel) || (((TvChannel) info).getChannelType() != TvChannelUnit.ChannelType.PPV)) {
            return;
        }

        TvProgram program = null;
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        if (epg != null) {
            try {
                program = epg.getCurrentScheduledProgram((TvChannel) info);
                if (program != null) {
                    return;
                }
            } catch (EpgDataManager.EpgNotCollectedException e) {
                // do nothing
            }
        }
        // Reached when no programme is scheduled or the EPG is not collected yet; the programme is
        // then fetched on demand.
        if (program == null && epg != null) {
            // the epg program data is not available for this PPV Item. Lets start the
            // on demand download program for the PPV channel.
            epgAvailabilityPromise = epg.promiseCurrentProgram((TvChannel) info);
            epgAvailabilityPromise.subscribe(epgAvailabilityCb);
        }
    }

    public void onPlaybackStart() {
        // Tells the PPV manager about the start and arms the auto-hide. From now on
        // hideScheduleInfoIfPresented and mHideWholeView can hide the info.
        PpvUiMgr.getInstance().onPlaybackStarted(mCurrentPlayable);
        infoView.setHideWithDependantView(true);
        delayedHideScheduledInfo();
        stopPlayWatch();
    }

    private void delayedHideScheduledInfo() {
        // Removes any pending hide first, so only one is queued.
        mRootView.removeCallbacks(mHideWholeView);
        mRootView.postDelayed(mHideWholeView, VISIBILITY_TIMEOUT);
    }

    public boolean hideScheduleInfoIfPresented() {
        // Before playback starts the info is kept up. The result tells whether the visibility
        // changed.
        if (listener != null && listener.isPlaybackStarted()) {
            return setInfoVisible(false);
        }
        return false;
    }

    public boolean showScheduleInfoIfPresented() {
        return showScheduleInfoIfPresented(-1);
    }

    public boolean showScheduleInfoIfPresented(int minDepDirection) {
        // Once playback has started, the info view is told to hide together with its dependent
        // view.
        infoView.setHideWithDependantView(listener != null && listener.isPlaybackStarted());
        return setInfoVisible(true, minDepDirection);
    }

    private boolean setInfoVisible(boolean visible) {
        return setInfoVisible(visible, -1);
    }

    public boolean shouldShowInfo() {
        // Info is not shown in picture-in-picture, during autoplay, or while playback is not in
        // front.
        return !TvUtils.isInPictureInPicture(getActivity())
                && !SingleActivity.isAutoPlay(getActivity().getIntent())
                && ((SingleActivity) getActivity()).isPlaybackToFront();
    }

    private boolean setInfoVisible(boolean visible, int minDepDirection) {
        // Every call cancels the pending auto-hide, and showing arms it again. Example: calling
        // show while already visible changes nothing but restarts the timer for another
        // VISIBILITY_TIMEOUT.
        mRootView.removeCallbacks(mHideWholeView);
        boolean shouldShowInfo = shouldShowInfo();
        if (visible && (!shouldShowInfo)) {
            visible = false;
        }

        boolean visibilityChanged = false;
        boolean visibleBefore = infoView.isShowing();

        if (visible) {
            mRootView.postDelayed(mHideWholeView, VISIBILITY_TIMEOUT);
            if (!visibleBefore) {
                // With playback controls up the info opens at full fraction, otherwise at zero.
                infoView.showWithFraction(true, listener != null && listener.isDisplayingPlaybackControls() ? 1f : 0);
                visibilityChanged = true;
            }
        } else {
            if (visibleBefore) {
                infoView.hide(true);
                visibilityChanged = true;
            }
        }
        // The listener is told only about real changes, and the return value says whether one
        // happened.
        if (visibilityChanged && listener != null) {
            listener.onFullscreenInfoVisibilityChanged(visible);
        }
        return visibilityChanged;
    }

    private Promise<CommonInfo> checkParental(CommonInfo details, int dir, boolean allowRestricted) {

        ItvLog.d(TAG, "checkParental(), allowRestricted: " + allowRestricted);

        Promise<CommonInfo> returnPromise;
        // Order of checks, first match wins: null or restricted-without-allowance, then restricted
        // during a recheck, then a lock reported by the activity. Example: recheckParental(x,
        // false) on restricted content hits the first check, and play() stops playback, because
        // dir -2 is not a step.
        if ((details == null) || ((details.isRestricted()) && !allowRestricted)) {
            returnPromise = Promise.forError(new ParentallyRestrictedException(null));
        } else if (dir == RECHECK_PARENTAL && details.isRestricted()) {
            returnPromise = Promise.forError(new ParentallyRestrictedException.ContentExpiredException());
        } else if (getActivity() == null || ((SingleActivity) getActivity()).isParentallyLocked(details)) {
            returnPromise = Promise.forError(new ParentallyRestrictedException.InfoException());
        } else {
            return Promise.forValue(details);
        }
        return returnPromise;
    }

    // ================  purchase  ===================================//

    public Promise<CommonInfo> ensurePurchase(final CommonInfo details) {
        // The quick check avoids creating the session promise for content that is free or already
        // bought.
        if (!needPurchase(details)) {
            return Promise.forValue(details);
        }
        return ItvSession.getInstance().makePromise("ensurePurchase", new Callable<Promise<CommonInfo>>() {
            public Promise<CommonInfo> call() throws Exception {
                CommonInfo result = details;
                if (needPurchase(result)) {
                    Purchasable item = (Purchasable) result;
                    // Buying is attempted for free items, or when the intent allows purchase;
                    // anything else fails with NeedsPurchaseException.
                    boolean spt = getActivity().getIntent().getBooleanExtra("can_purchase_item", false);
                    if (item.isFree() || spt) {
                        if (managers.vodCategories != null) {
                            // The purchase is confirmed by polling the details. Without a VOD
                            // category manager the result is unchanged and fails the final check
                            // below.
                            result = managers.vodCategories.purchase(item);
                            boolean again = result != null && needPurchase(result);
                            int count = 0;
                            while (again) {
                                result = managers.vodCategories.getVideoDetails((CommonInfo) item);
                                again = result != null && needPurchase(result) && (++count < MAX_ENSURE_PURCHASE_RETRIES);
                                if (again) {
                                    Thread.sleep(1000);
                                }
                            }
                        }
                    } else {
                        throw new NeedsPurchaseException();
                    }
                }
                // Fails with an IOException when the result is missing or still unpaid after
                // polling.
                if (result == null || needPurchase(result)) {
                    throw new IOException("Purchase failed!");
                }
                return Promise.forValue(result);
            }
        });
    }

    private boolean needPurchase(CommonInfo details) {
        // VOD assets served by an app resource, or matched to a third-party app, are not bought
        // here.
        if (details instanceof ItvVodAssetObject) {
            if (((ItvVodAssetObject) details).hasAppProtocolResource() || ((ItvVodAssetObject) details).hasThirdPartyAppMatch()) {
                return false;
            }
        }
        if (details instanceof TvProgram || details instanceof TvChannel) {
            // Live content needs purchase unless its PPV status is purchased, not a PPV item, free
            // to watch or in free preview.
            Ppv.PpvItemStatus status = ItvSession.getInstance().getPpvController().getPpvItemStatus(details);
            return !Ppv.PpvItemStatus.PPV_ITEM_PURCHASED.equals(status)
                    && !Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM.equals(status)
                    && !Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH.equals(status)
                    && !Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW.equals(status)
                    ;
        } else if (details instanceof Purchasable && managers.vodCategories != null) {
            return !((Purchasable) details).isPurchased();
        }

        return false;
    }

    public boolean isChannelPlayback() {
        // Counts a TvChannel of any type, and any live item, as channel playback.
        return (mCurrentPlayable instanceof TvChannel) || isLiveTv(mCurrentPlayable);
    }

    public boolean isRequestingPlay() {
        return isRequestingPlay;
    }

    // ================//
    private static String getDirectionName(int dir) {
        // Labels the Direction values; any other value gets the fallback label.
        String result = "UNKONWN";
        switch (dir) {
            case PREVIOUS: result = "PREVIOUS"; break;
            case NEXT: result = "NEXT"; break;
            case INITIAL: result = "INITIAL"; break;
            case RECHECK_PARENTAL: result = "RECHECK_PARENTAL"; break;
        }
        return result;
    }

    private static int getPRMErrorMessage(int errorCode, int defaultResId) {
        int result;
        // Maps PRM error codes to specific messages and keeps the caller's default for any other
        // code.
        switch (errorCode) {
            case 462: result = R.string.prm_error_geo_blocking; break;
            case 463: result = R.string.generic_msg_nt_missing_service; break;
            case 461: result = R.string.prm_error_incompatible_device_type; break;
            case 464: result = R.string.prm_error_content_not_available_on_network_type; break;
            case 1003: result = R.string.prm_playback_blocked_alert_msg; break;
            default: result = defaultResId;
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        // Cancels the auto-hide and the prompt timer, and drops the promises held through hope(),
        // so their callbacks no longer act on the destroyed view.
        mRootView.removeCallbacks(mHideWholeView);
        if (mPromptVisibilityHandler != null) {
            mPromptVisibilityHandler.stop();
        }
        hopes.drop();
        super.onDestroyView();
    }

    /**
     * Holds the promises passed to hope(); Promise.Fragile.from ties the holder to this fragment.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles only lock events; a missing extra counts as locked. A manual lock always
            // triggers a recheck, while an automatic lock triggers one only while playback is not
            // in front. Without playback the autoplay flag is set, so a stop caused by the lock
            // leads on to autoplay.
            if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                boolean parentalLocked = intent.getBooleanExtra("PARENTAL_LOCKED", true);
                if (parentalLocked && (ItvSession.getInstance().getParental() != null)) {
                    boolean isLockedAutomatically = ItvSession.getInstance().getParental().isLockedAutomatically();
                    if ((!isLockedAutomatically) || (!((SingleActivity) getActivity()).isPlaybackToFront())) {
                        if (!((SingleActivity) getActivity()).hasPlayback()) {
                            SingleActivity.setAutoplay(getActivity().getIntent(), true);
                        }
                        recheckParental(mCurrentPlayable, false);
                    }
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE");
        // Uses the activity's context; onStop unregisters the same receiver.
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        getActivity().unregisterReceiver(mReceiver);
    }

    public void playbackZOrderChanged() {
        if (getActivity() instanceof SingleActivity) {
            final SingleActivity activity = (SingleActivity) getActivity();

            ParentalControlManager parental = ItvSession.getInstance().getParental();
            // When playback goes to the back under an automatic lock and the current item is
            // restricted, it is rechecked.
            if (!activity.isPlaybackToFront() && activity.hasPlayback() && parental.isLocked() && parental.isLockedAutomatically() && mCurrentPlayable != null && mCurrentPlayable.isRestricted()){
                recheckParental(mCurrentPlayable, false);
            }

            if(activity.isPlaybackToFront()) {

                // Fire the Analytics event here, when the playback activity is in front again
                AnalyticsEventListenerImpl.screenPresented("FullscreenInfo");
            }
        }
    }

    // ================  parental  ===================================//

    public void recheckParental(CommonInfo video, boolean allowRestricted) {
        // Tries a RECHECK_PARENTAL replay of the current channel, which keeps the current
        // resource. If that cannot run (no channel, no managers), restricted content under a lock
        // is stopped with the screen kept, and autoplay follows when the intent asks for it.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // re-play current channel
        if (!playChannel(mCurrentPlayable, null, RECHECK_PARENTAL, allowRestricted, null)) {
            // if the video is restricted while parental is locked -> stop playback
            if (video != null && managers != null && video.isRestricted() && managers.parental.isLocked()) {
                stopPlayback(true);
                if (SingleActivity.isAutoPlay(activity.getIntent())) {
                    autoplay();
                }
            }
        }
    }

    private boolean handleSelectForPpv() {
        boolean result = false;
        CommonInfo selectedMovie = ItvFusionApp.getInstance().getSelectedMovie();
        // Acts when the parental lock is off, or when the PPV programme is not restricted.
        if (!ItvSession.getInstance().getParental().isLocked() || !ItvSession.getInstance().getPpvController().checkPpvProgramRestricted(selectedMovie)) {
            Ppv.PpvItemStatus ItemStatus = PpvUiMgr.getInstance().getPpvItemStatus(selectedMovie);
            // Any status outside the four free or paid statuses opens details so the item can be
            // bought.
            if (Ppv.PpvItemStatus.PPV_ITEM_NOT_A_PPV_ITEM != ItemStatus && Ppv.PpvItemStatus.PPV_ITEM_FREE_TO_WATCH != ItemStatus
                    && Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW != ItemStatus && Ppv.PpvItemStatus.PPV_ITEM_PURCHASED != ItemStatus) {
                SingleActivity.presentDetails(getActivity(), selectedMovie, -1, true);
                result = true;
            }
        }

        return result;
    }

    private boolean isSameChannel(CommonInfo details) {
        // Only a TvChannel equal to the current channel counts; a programme never does, so the
        // info view is refreshed for every programme request.
        return details instanceof TvChannel && details.equals(getChannel(mCurrentPlayable));
    }

    private boolean showChannelUpDownConfirmationFragment(int type) {
        // Adds the dialog only once; the flag is cleared by its callbacks or by the back key.
        if (!isChangeChannelConfirmationFragmentShown) {
            ChannelChangeConfirmationFragment changeConfirmationFragment = ChannelChangeConfirmationFragment.newInstance(type, this);

            GuidedStepSupportFragment.add(getActivity().getSupportFragmentManager(),
                    changeConfirmationFragment);
            isChangeChannelConfirmationFragmentShown = true;
            return true;
        }
        return false;
    }

    private boolean isControlsOverlayVisible() {
        // Asks the playback fragment; the cast assumes a SingleActivity host.
        return ((SingleActivity) getActivity()).getPlaybackFragment().isControlsOverlayVisible();
    }

    private boolean isChannelChangeConditionMet(CommonInfo channel) {
        // Example: a TvProgram in CUTV needs confirmation before zapping; a VOD asset or a
        // recording in any mode, or anything in LIVE, does not.
        return (mMode != null && mMode != PlayMode.LIVE) && !(channel instanceof ItvVodAssetObject) && !(channel instanceof SingleRecording);
    }

    public String getLastRequestedPlayableUrl() {
        String uri = null;
        // Returns a URI only while a play request is pending.
        if (mPlayPromise != null && lastRequestedPlayable != null) {
            uri = lastRequestedPlayable.getUri();
        }
        return uri;
    }

    private boolean isCurrentContentOldLiveContent() {
        // Compares the programme's end time with System.currentTimeMillis(), skips recordings, and
        // also requires that the playback fragment reports live TV.
        return mCurrentPlayable instanceof TvProgram && !(mCurrentPlayable instanceof SingleRecording)
                && ((TvProgram) mCurrentPlayable).getEndDateTime() < System.currentTimeMillis() &&
                ((SingleActivity) getActivity()).getPlaybackFragment().isLiveTv();
    }
}
