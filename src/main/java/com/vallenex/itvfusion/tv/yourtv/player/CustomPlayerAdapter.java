/*
 * Bridges a MinervaPlayer to the leanback PlayerAdapter contract. The playback glue calls play,
 * pause, seekTo and the position getters; the adapter forwards them to the player and reports back
 * through the leanback Callback and a CustomPlayerAdapterCallback listener. Positions and
 * durations pass through a PlayerAdapterFakeProgress helper, so the UI sees adjusted values, and
 * seekTo maps them back before they reach the player. Moves between live, restart, network-pause
 * and catch-up playback go through switchStream, which freezes the reported values until the
 * player reports it is prepared again. Player events arrive in onInfo, and a weakly held Handler
 * drives the one-second progress refresh and the end-credits timers.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.analytics.AnalyticsBundle;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerCallback;
import com.vallenex.android.playback.Track;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;
import com.vallenex.itvfusion.tv.yourtv.utils.PlayerAdapterFakeProgress;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class CustomPlayerAdapter extends PlayerAdapter implements SurfaceHolder.Callback, MinervaPlayerCallback {
    /**
     * Implemented by the owner of the adapter, which the adapter calls for UI work it cannot do
     * itself. Its isInSeek answer gates analytics and the pause-time restart decision.
     */
    static interface CustomPlayerAdapterCallback {
        void onSetVideoSurface(Surface surface);
        void onOpenFinished();
        void onPlaybackComplete();
        void onGenericError(CharSequence error);
        boolean isInSeek();
        void scheduleSeekStop();
        void onPlayerPlay();
        void onPlayerPause();
        void onPlaybackStart();
        void onAudioStart();
        void showBinge();
        void cancelBinge();
        void prefetchBinge();
        void setWatchedStatus(Playable playable, int positionSec, boolean watched);
        void onPlaybackRetryStart();
        void onForward();
        void onBackward();
        void onFastForwardRewindTick();
        void onFastForwardRewindStateChanged(String type, boolean stop);
        void stopAndShowInfo();
        long getLastUserPosition();
        void onPadinPadoutValuesChanged();
    }

    private static final String TAG = CustomPlayerAdapter.class.getSimpleName();

    /**
     * Delay between progress refreshes while ensureProgressUpdating keeps rescheduling itself.
     */
    private static final int UPDATE_PERIOD_MILLIS = 1000;
    /**
     * How long before the end-credits point the binge content is prefetched.
     */
    private static final long BINGE_PREFETCH_TIME_MILLIS = TimeUnit.SECONDS.toMillis(60);
    /**
     * Position captured on the last pause outside a seek. shouldBlockSeeking uses it as the rewind
     * floor, and playNextProgram resets it to zero.
     */
    private long mLastPausedPosition;
    /**
     * Handler message codes, each dispatched by PlayerAdapterHandler.
     */
    private static final int MSG_UPDATE_PLAYER_POSITION = 0;
    private static final int MSG_CHECK_END_CREDITS_REACHED = 1;
    private static final int MSG_PREFETCH_BINGE_CONTENT = 2;
    /**
     * Created in the field initializer, so the handler binds to the looper of the thread that
     * constructs the adapter.
     */
    private final Handler mHandler = new PlayerAdapterHandler(this);
    private PlayerAdapterFakeProgress fakeProgressHelper;
    private final Context mContext;
    private MinervaPlayer player;
    boolean mRestrictForwardSeeking;
    /**
     * Mode and content last passed to start. isCUTV and the next-program lookup read these rather
     * than asking the player.
     */
    private PlayMode currentPlayMode;
    private CommonInfo currentVideo;
    /**
     * Values frozen by setStreamSwitchPosition. The getters return these instead of live player
     * values while mIsSwitchingStreams is set.
     */
    private long mLastKnownBufferedPosition;
    private long mLastKnownPosition;
    /**
     * Live position captured on pause. play consumes it once to resume as restart or network-pause
     * playback.
     */
    private long mPausedLiveTvPosition;
    private long mLastKnownDuration;
    /**
     * Previous sampled position, used to detect crossing into the padout region. Zero means there
     * is no valid sample, for example right after a seek or during trick play.
     */
    private long previousPositionBeforePadout;
    /**
     * Set on rendering started and cleared on stop. Until it is set, getCurrentPosition returns
     * the cached value instead of querying the player.
     */
    private boolean isPlaybackStarted;
    /**
     * True from a stream switch until the player reports prepared or an error. While it is set,
     * seeks are refused and the getters return frozen values.
     */
    private boolean mIsSwitchingStreams;
    private boolean isProgressUpdatingEnabled;
    /**
     * Pending decisions made in pause for live content. play consumes and clears both.
     */
    private boolean mShouldPlayRestartTvFromLiveTv;
    private boolean mShouldPlayNPLTFromLiveTv;
    /**
     * Accumulated milliseconds of playback sent with the stop analytics. startTime marks the
     * beginning of the current span.
     */
    private int watchedDuration;
    private long startTime;
    private Toast toastInteractionDisabled;
    /**
     * Only tracked through the Toast callback on API 30 and later, where text toasts no longer
     * expose a view that could be queried.
     */
    private boolean isToastInteractionDisabledVisible;
    private final CustomPlayerAdapterCallback listener;
    /**
     * Any focus gain unmutes, a permanent loss gives focus up, a duck mutes, and a transient loss
     * mutes only while playing. None of these cases pauses the player.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    ItvLog.d(TAG, "AUDIOFOCUS_GAIN");
                    unmute();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    ItvLog.d(TAG, "AUDIOFOCUS_LOSS");
                    abandonAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    ItvLog.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    mute();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    ItvLog.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    if (CustomPlayerAdapter.this.isPlaying()) {
                        CustomPlayerAdapter.this.mute();
                    }
            }
        }
    };
    private SurfaceHolderGlueHost surfaceHolderGlueHost;
    private AudioManager mAudioManager;
    /**
     * Set by start when no surface exists yet. The next isPrepared call that finds a surface
     * starts the player and clears the flag.
     */
    private boolean startWhenPrepared;
    /**
     * Tracks whether the glue host currently supplies a surface. isPrepared returns true exactly
     * when this is set.
     */
    private boolean hasSurface;
    /**
     * Guards against duplicate focus requests and duplicate abandons.
     */
    private boolean mHasAudioFocus;
    private FastForwardRewindAdapterHelper ffwRewindAdapterHelper;
    /**
     * Pending lookup of the next scheduled program. stopNextProgramPromise cancels it before a new
     * lookup and on detach.
     */
    private Promise.AbstractCallback<TvAsset> nextProgramPromiseCallback;
    private Promise<TvAsset> nextProgramPromise;

    CustomPlayerAdapter(Context context, MinervaPlayer player, AudioManager audioManager, CustomPlayerAdapterCallback listener) {
        // Created before setPlayer runs, because setPlayer hands the player to this helper.
        ffwRewindAdapterHelper = new FastForwardRewindAdapterHelper(this, player, listener);
        mContext = context;
        // No glue host is attached at construction, so this only stores the player and updates the
        // helper.
        setPlayer(player);
        mAudioManager = audioManager;
        this.listener = listener;
        fakeProgressHelper = new PlayerAdapterFakeProgress();
        this.mRestrictForwardSeeking = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.restrict_fastforward);
        mLastPausedPosition = 0;
    }

    /**
     * Swaps the player. The old player stops delivering events here, and if a host is already
     * attached, onAttachedToHost registers with the new player and pushes the current state to
     * leanback.
     */
    void setPlayer(MinervaPlayer player) {
        if (this.player != null) {
            this.player.removePlayerListener(this);
        }
        this.player = player;
        if (surfaceHolderGlueHost instanceof PlaybackGlueHost) {
            onAttachedToHost((PlaybackGlueHost) surfaceHolderGlueHost);
        }
        ffwRewindAdapterHelper.setPlayer(this.player);
    }

    private void updatePlayerCurrentAndBufferPositions() {
        getCallback().onCurrentPositionChanged(this);
        getCallback().onBufferedPositionChanged(this);
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        // Only a SurfaceHolderGlueHost provides surface callbacks. Other hosts still receive
        // player events, but they never set hasSurface, so isPrepared stays false.
        if (host instanceof SurfaceHolderGlueHost) {
            surfaceHolderGlueHost = (SurfaceHolderGlueHost) host;
            surfaceHolderGlueHost.setSurfaceHolderCallback(this);
        }
        player.addPlayerListener(this);
        notifyListeners();
    }

    private void notifyListeners() {
        // Calling isPrepared can itself start a pending playback when a surface exists.
        boolean wasPrepared = isPrepared();
        Callback callback = getCallback();
        if (wasPrepared != isPrepared()) {
            callback.onPreparedStateChanged(this);
        }

        callback.onPlayStateChanged(this);
        // Reported as buffering while there is no surface as well as while the player buffers.
        // Playback completion is reported whenever the player is not active.
        callback.onBufferingStateChanged(this, !isPrepared() || player.isBuffering());
        if (!player.isActive()) {
            callback.onPlayCompleted(this);
        }
    }

    boolean isSeekEnabled() {
        return player.isSeekEnabled();
    }

    /**
     * Seeking is also refused while a stream switch is in progress. The reported position is
     * frozen then, so a seek would act on stale values.
     */
    boolean isSeekEnabled(boolean rewind) {
        // trick play action codes understood by the player
        int trickPlayAction = rewind ? KeyEvent.KEYCODE_MEDIA_REWIND : KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        return !mIsSwitchingStreams && player.isTrickPlayActionAllowed(trickPlayAction);
    }

    private boolean isRewindEnabled() {
        return AndroidTvApp.getInstance().getResources().getBoolean(R.bool.enable_rewind);
    }

    @Override
    public void onDetachedFromHost() {
        // Mirrors onAttachedToHost and reports everything as stopped and unprepared. A pending
        // next-program lookup is unsubscribed and cancelled so its callback is no longer notified
        // after detach.
        player.removePlayerListener(this);
        if (surfaceHolderGlueHost != null) {
            surfaceHolderGlueHost.setSurfaceHolderCallback(null);
            surfaceHolderGlueHost =  null;
        }
        hasSurface = false;
        Callback callback = getCallback();
        callback.onBufferingStateChanged(this, false);
        callback.onPlayStateChanged(this);
        callback.onPreparedStateChanged(this);
        stopNextProgramPromise();
    }

    private void stopNextProgramPromise() {
        // Clears only when both are set. The callback field itself is kept and is replaced on the
        // next lookup.
        if (nextProgramPromise != null && nextProgramPromiseCallback != null) {
            nextProgramPromise.unsubscribe(nextProgramPromiseCallback);
            nextProgramPromise.cancel();
            nextProgramPromise = null;
        }
    }

    private void setVideoSurface(Surface surface) {
        ItvLog.d(TAG, "setVideoSurface");
        // hasSurface follows the surface, so surfaceDestroyed makes isPrepared false again.
        // onPreparedStateChanged lets leanback re-query isPrepared, which also fires a deferred
        // start.
        hasSurface = surface != null;
        listener.onSetVideoSurface(surface);
        getCallback().onPreparedStateChanged(this);
    }

    @Override
    public void play() {
        ItvLog.d(TAG, "play (mShouldPlayRestartTvFromLiveTv: " + mShouldPlayRestartTvFromLiveTv + ")");
        // When focus is refused, requestAudioFocus calls pause, and that pause runs before the
        // branch below reads the pending flags.
        requestAudioFocus();
        // A pending restart or network-pause decision switches streams instead of resuming the
        // live stream, and restart wins when both are set. Example: paused at 1,000,000 ms with a
        // padin of 120,000 ms, restart playback starts at 1,120,000 ms.
        if (mShouldPlayRestartTvFromLiveTv) {
            playRestartTvFromLiveTv(mPausedLiveTvPosition, getLiveToRestartPositionCorrection(mPausedLiveTvPosition));
            mPausedLiveTvPosition = 0;
        } else if (mShouldPlayNPLTFromLiveTv) {
            playNetworkPauseLT(mPausedLiveTvPosition, getLiveToRestartPositionCorrection(mPausedLiveTvPosition));
            mPausedLiveTvPosition = 0;
        } else  {
            player.resume();
            listener.onPlayerPlay();
            getCallback().onPlayStateChanged(this);
        }
        // Both flags are cleared on every play so that a stale decision cannot affect a later
        // resume.
        mShouldPlayRestartTvFromLiveTv = false;
        mShouldPlayNPLTFromLiveTv = false;
    }

    @Override
    public void pause() {
        ItvLog.d(TAG, "pause");
        // While trick play runs at a fast playback speed, pause only ends trick play and leaves
        // the player and audio focus untouched.
        if (isInFastForwardRewind() && ffwRewindAdapterHelper.isDoingFFWPlaybackSpeed()) {
            ffwRewindAdapterHelper.stopFastForwardRewind();
            return;
        }
        abandonAudioFocus();
        player.pause();
        listener.onPlayerPause();
        getCallback().onPlayStateChanged(this);
        // Decided only for a pause on live content outside a seek. A pause during a seek is part
        // of that seek, so no mode switch is queued.
        mShouldPlayRestartTvFromLiveTv = !listener.isInSeek()
                && player.getMode() == PlayMode.LIVE
                && PlaybackUtils.hasRestartTv(player.getCurrentContent());
        mShouldPlayNPLTFromLiveTv = !listener.isInSeek()
                && player.getMode() == PlayMode.LIVE
                && PlaybackUtils.hasNetworkPauseLiveTv(player.getCurrentContent());
        if (mShouldPlayRestartTvFromLiveTv || mShouldPlayNPLTFromLiveTv) {
            // Stored in raw player coordinates; play adds the padin when it switches streams.
            mPausedLiveTvPosition = player.getCurrentPosition();
        }
        if (!listener.isInSeek()) {
            // This is the fake-progress position. shouldBlockSeeking uses it as the rewind limit
            // for NPLT-only content.
            mLastPausedPosition = getCurrentPosition();
            ItvLog.d(TAG, "PAUSE: lastPaused=" + mLastPausedPosition);
        }
    }

    @Override
    public void fastForward() {
        ffwRewindAdapterHelper.fastForward();
    }

    @Override
    public void rewind() {
        ffwRewindAdapterHelper.rewind();
    }

    public boolean isInFastForwardRewind() {
       return ffwRewindAdapterHelper.isInFastForwardRewind();
    }

    public void exitFastForwardRewind() {
        // Ends trick play and resumes through play, which also consumes any pending restart
        // decision.
        ffwRewindAdapterHelper.stopFastForwardRewind();
        play();
    }

    @Override
    public long getDuration() {
        return getDurationInternal(true);
    }
    private long getDurationInternal(boolean addFakeProgress) {
        // While switching, the frozen duration already has fake progress applied, so the flag is
        // ignored then.
        return mIsSwitchingStreams
                ? mLastKnownDuration : addFakeProgress ? fakeProgressHelper.getFakeProgressDuration(player.getDuration()) : player.getDuration();
    }
    /**
     * Compares the raw duration, not the adjusted one, with the raw position. Example: a duration
     * of 1,800,000 ms at position 1,200,000 ms leaves 600,000 ms. A duration of zero or less
     * yields Integer.MAX_VALUE.
     */
    public long getRemainingTime() {
        long duration = getDurationInternal(false);
        if (duration > 0) {
            return duration - player.getCurrentPosition();
        }
        return Integer.MAX_VALUE;
    }

    public boolean isRestartOrNPLT(PlayMode playMode) {
        return playMode == PlayMode.RESTART_TV || playMode == PlayMode.NPLT;
    }

    /**
     * Returns the upper seek bound in player coordinates: the live position in live mode,
     * otherwise the player's duration, and zero when there is no player.
     */
    public long getCurrentMaxSeekPosition() {
        if (player == null) {
            return 0;
        }
        if (player.getMode() == PlayMode.LIVE) {
            return player.getLiveTVPosition();
        }
        return player.getPlayerDuration();
    }

    void showInteractionDisabledToast() {
        // The toast is created once and reused so repeated refused seeks do not stack up.
        if (toastInteractionDisabled == null) {
            toastInteractionDisabled = Toast.makeText(mContext, R.string.playback_msg_interaction_disabled, Toast.LENGTH_LONG);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                toastInteractionDisabled.addCallback(new Toast.Callback() {
                    @Override
                    public void onToastShown() {
                        super.onToastShown();
                        isToastInteractionDisabledVisible=true;
                    }

                    @Override
                    public void onToastHidden() {
                        super.onToastHidden();
                        isToastInteractionDisabledVisible=false;
                    }
                });
            }
        }
        // Visibility is checked differently by API level: from API 30 through the callback flag,
        // and before that through the toast view's isShown. On older versions a null view means
        // the toast is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!isToastInteractionDisabledVisible) {
                toastInteractionDisabled.show();

            }
        } else {
            if (toastInteractionDisabled.getView() != null
                    && !toastInteractionDisabled.getView().isShown()) {
                toastInteractionDisabled.show();
            }
        }
    }

    /**
     * Checks run in order. Any stream switch blocks the seek. A direction the player disallows
     * blocks it, and the toast appears only when both directions are disallowed. A rewind to or
     * before the last paused position blocks only for content with network pause alone. Example:
     * paused at 500,000 ms, a rewind to 480,000 ms is blocked and one to 520,000 ms is allowed.
     */
    public boolean shouldBlockSeeking(boolean rewind, long position) {
        if (mIsSwitchingStreams) {
            return true;
        }

        boolean forbidden = !isSeekEnabled(rewind);
        if (forbidden) {
            if (!isSeekEnabled(!rewind)) {
                showInteractionDisabledToast();
            }
            return true;
        } else {
            if (rewind) {
                // For content with only network pause enabled, a rewind cannot go back past the
                // point where playback was paused.
                if (position <= mLastPausedPosition) {
                    if (PlaybackUtils.hasOnlyNPLTEnabled(player.getCurrentContent())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void seekTo(long position) {
        // The position arrives in fake-progress coordinates and is converted to player coordinates
        // first.
        position = fakeProgressHelper.getRealSeekPosition(position);
        // Any seek invalidates the padout sample, so landing directly in the padout does not
        // trigger next-program playback.
        previousPositionBeforePadout = 0;
        if (!mIsSwitchingStreams) {
            // Seeking is also an entry point for mode changes, and only non-live modes reach
            // player.seekTo.
            final PlayMode playMode = player.getMode();
            final long durationFromPlayer = player.getDuration();
            // The smaller of the two reported durations bounds the future. Example: 3,600,000 ms
            // and 3,500,000 ms make 3,500,000 ms the limit.
            final long duration = Math.min(player.getPlayerDuration(), durationFromPlayer);
            boolean isLiveTVNeeded;
            if ((playMode == PlayMode.RESTART_TV || playMode == PlayMode.NPLT)) {
                if (position >= duration) {
                    ItvLog.d(TAG, "Can't seek in the future.");
                    // With a duration of zero or less, the seek is dropped without calling
                    // scheduleSeekStop.
                    if (duration > 0) {
                        // A restart seek past the end goes to live for a program still running and
                        // to the next restart otherwise. Network-pause mode only ends the seek.
                        if (playMode == PlayMode.RESTART_TV) {
                            if (player.getCurrentContent() instanceof TvProgram && ((TvProgram) player.getCurrentContent()).isCurrentlyRunning()) {
                                playLiveTv(position);
                            } else {
                                playNextRestartTv();
                            }
                        }
                        listener.scheduleSeekStop();
                    }
                    return;
                }
            } else if (playMode == PlayMode.LIVE) {
                // Example: with the live position at 3,600,000 ms, a target of 3,000,000 ms
                // switches to restart at 3,000,000 ms plus the padin. A target at or beyond
                // 3,600,000 ms stays live and only ends the seek.
                isLiveTVNeeded = position < player.getLiveTVPosition();
                if (isLiveTVNeeded) {
                    playRestartTvFromLiveTv(position, getLiveToRestartPositionCorrection(position));
                }
                listener.scheduleSeekStop();
                if (isLiveTVNeeded) {
                    return;
                }
            }
            if (playMode != PlayMode.LIVE) {
                analyticsTrickPlay(position);
                player.seekTo(position);
            }
        } else {
            // Seeks during a switch are dropped. The seek stop is posted, so it runs on the looper
            // after the current call returns.
            mHandler.post(listener::scheduleSeekStop);
        }
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        isProgressUpdatingEnabled = enabled;
        ensureProgressUpdating();
    }

    public void onPlaybackInfoDisplayed() {
        ItvLog.d(TAG, "onPlaybackInfoDisplayed");
        setProgressUpdatingEnabled(true);
    }

    private void ensureProgressUpdating() {
        // Removing pending messages first keeps at most one refresh queued.
        mHandler.removeMessages(MSG_UPDATE_PLAYER_POSITION);
        // The refresh rearms itself every second while playing with updating enabled. It also runs
        // while paused on live, restart or network-pause content even when updating is disabled,
        // and it stops once the player is inactive.
        if (player.isActive()
                && (
                        (player.isPlaying() && isProgressUpdatingEnabled)
                                || (player.isPaused() && (player.isLiveTv() || isRestartOrNPLT(player.getMode())))
                    )
        ) {
            ItvLog.v(TAG, "ensureProgressUpdating() STARTED");
            updatePlayerCurrentAndBufferPositions();
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAYER_POSITION, UPDATE_PERIOD_MILLIS);
        } else {
            ItvLog.v(TAG, "ensureProgressUpdating() STOPPED");
        }
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        long positionMs = getCurrentPositionInternal(true);
        // Every position query also checks for the padout crossing, so position polling such as
        // the periodic refresh also drives the switch to the next program.
        switchToNextProgramIfInPadout(positionMs);
        return positionMs;
    }

    private long getCurrentPositionInternal(boolean addFakeProgress) {
        // During a switch this returns the frozen value. With fake progress after rendering
        // starts, it returns a fresh adjusted value that is also cached; before rendering, the
        // cached value. Without fake progress, it returns the raw player position.
        return mIsSwitchingStreams
                ? mLastKnownPosition
                : addFakeProgress
                    ? isPlaybackStarted
                        ? mLastKnownPosition = fakeProgressHelper.getFakeProgressPosition(player.getCurrentPosition())
                        : mLastKnownPosition
                    : player.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        long result = mIsSwitchingStreams
                        ? mLastKnownBufferedPosition
                        : fakeProgressHelper.getFakeProgressPosition(player.getBufferedPosition());
        ItvLog.v(TAG, "getBufferedPosition() returned: " + result);
        return result;
    }

    @Override
    public boolean isPrepared() {
        // Has a side effect: the first call that finds a surface while a start is pending starts
        // the player.
        if (hasSurface) {
            if (startWhenPrepared) {
                startWhenPrepared = false;
                player.start();
            }
            return true;
        }
        return false;
    }

    Track[] getSubtitleOptions() {
        return player.getSubtitleOptions();
    }

    Track[] getAudioOptions() {
        return player.getAudioOptions();
    }

    int getCurrentSelectedSubtitleIndex() {
        return player.getSelectedSubtitleTrack();
    }

    void setSelectedSubTrack(Track track) {
        player.setSelectedSubtitleTrack(track);
    }

    int getCurrentSelectedAudioIndex() {
        return player.getSelectedAudioTrack();
    }

    void setSelectedAudioTrack(Track track) {
        player.setSelectedAudioTrack(track);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setVideoSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Not supported
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface makes isPrepared false until a new surface arrives.
        setVideoSurface(null);
    }

    @Override
    public void onError(int what, int extra) {
        // Stop analytics are sent for the previous content and mode with a zero duration. The
        // switch flag is then cleared so the getters return live values after a failed switch.
        analyticsStopPlayback(player.getPreviousContent(), player.getPreviousMode(), false, 0);
        getCallback().onError(this, what, null);
        mIsSwitchingStreams = false;
    }

    @Override
    public void onInfo(int what, int arg1, int arg2) {
        switch (what) {
            case 0: // buffering started
                // Buffering and pause stop the end-credits timers, and rendering or buffering end
                // restart them, so the timers are rescheduled from a fresh position after each
                // stall.
                stopEndCreditsTracking();
                // The spinner is suppressed during trick play and when the resource flag hides it.
                if (!ffwRewindAdapterHelper.isInFastForwardRewind()
                    && !AndroidTvApp.getInstance().getResources().getBoolean(R.bool.hide_buffer_spinner)) {
                    getCallback().onBufferingStateChanged(this, true);
                }
                break;
            case 1: // buffering ended
                startEndCreditsTracking();
                getCallback().onBufferingStateChanged(this, false);
                break;
            case 3: // rendering started
                isPlaybackStarted = true;
                // A render during a seek, or a resume after a player session timeout, does not
                // count as a new playback start.
                if (!listener.isInSeek() && !this.player.isPlayerSessionTimeoutResume()) {
                    analyticsStartPlayback();
                }
                startEndCreditsTracking();
                getCallback().onDurationChanged(this);
                getCallback().onPlayStateChanged(this);
                listener.onPlaybackStart();
                listener.onPlayerPlay();
                break;
            case 4: // video size changed
                getCallback().onVideoSizeChanged(this, arg1, arg2);
                break;
            case 5: // paused
                if (!listener.isInSeek()) {
                    analyticsTrickPause();
                }
                stopEndCreditsTracking();
                getCallback().onPlayStateChanged(this);
                break;
            case 6:
                // Ends trick play unless it is running at a fast playback speed.
                if (!ffwRewindAdapterHelper.isDoingFFWPlaybackSpeed()) {
                    ffwRewindAdapterHelper.stopFastForwardRewind();
                }
                break;
            case 10: // seek completed
                previousPositionBeforePadout = 0;
                ffwRewindAdapterHelper.onSeekCompleted();
                // In trick play that does not use playback speed, a completed seek that leaves the
                // player playing is paused again.
                if (isInFastForwardRewind() && isPlaying() && !ffwRewindAdapterHelper.isDoingFFWPlaybackSpeed()) {
                    pause();
                }
                break;
            case 11: // audio rendering started
                listener.onAudioStart();
                break;
            case 12: // prepared
                // Ends the frozen-value period started by setStreamSwitchPosition.
                setIsSwitchingStreams(false);
                getCallback().onDurationChanged(this);
                getCallback().onPlayStateChanged(this);
                break;
            case 8: // open finished
                listener.onOpenFinished();
                getCallback().onDurationChanged(this);
                getCallback().onMetadataChanged(this);
                break;
            case 9:
                getCallback().onPlayStateChanged(this);
                break;
            case 7: // stopped
                isPlaybackStarted = false;
                // Trick play survives a stop only while a live stream is being switched.
                if (player == null || player.getMode() != PlayMode.LIVE || !mIsSwitchingStreams) {
                    ffwRewindAdapterHelper.stopFastForwardRewind();
                }
                if (player != null) {
                    // Sends stop analytics for the current content with the raw duration.
                    analyticsStopPlayback(player.getCurrentContent(), player.getMode(), false, (int) getDurationInternal(false));
                }
                break;
            case 14: // playback retry started
                listener.onPlaybackRetryStart();
                break;
        }
    }

    public void mute() {
        player.mute();
    }

    public void unmute() {
        player.unmute();
    }

    public boolean isMuted() {
        return player.isMuted();
    }

    public long getLastPausedPosition() {
        return mLastPausedPosition;
    }

    @Override
    public void onPlayComplete() {
        ItvLog.d(TAG, "onPlayComplete()");
        analyticsStopPlayback(player.getCurrentContent(), player.getMode(), true, (int)getDurationInternal(false));
        // Catch-up playback other than smart highlights, restart and network pause continue with
        // the next scheduled program. Anything else stops, clears all handler messages and reports
        // completion.
        if ((isCUTV() && !(currentVideo instanceof ItvSmartHighlightObject))
                || isRestartOrNPLT(player.getMode())) {
            playNextProgram(true);
        } else {
            mHandler.removeCallbacksAndMessages(null);
            player.stopPlayback(true);
            listener.onPlaybackComplete();
            getCallback().onPlayCompleted(this);
        }
    }

    private void requestAudioFocus() {
        if (mHasAudioFocus) {
            return;
        }
        // When focus is refused, playback is paused instead.
        if (mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mHasAudioFocus = true;
        } else {
            pause();
        }
    }

    private void abandonAudioFocus() {
        if (mHasAudioFocus) {
            mHasAudioFocus = false;
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }

    private long getLiveToRestartPositionCorrection(long livePosition) {
        // Example: a live position of 1,000,000 ms with a padin of 120,000 ms gives 1,120,000 ms.
        return livePosition + fakeProgressHelper.getPadin();
    }

    public void onUpdateDetails(CommonInfo commonInfo) {
        // Ignored during trick play. Otherwise the new details update the padding, the UI is told
        // that position and duration changed, and play resumes before the player receives the
        // details.
        if (ffwRewindAdapterHelper.isInFastForwardRewind()) {
           return;
        }
        fakeProgressHelper.setCommonInfo(commonInfo);
        if (listener != null) {
            listener.onPadinPadoutValuesChanged();
        }
        getCallback().onCurrentPositionChanged(this);
        getCallback().onDurationChanged(this);
        play();
        if (player != null) {
            player.setDetailsObject(commonInfo);
        }
    }

    public void onResetDetails() {
        // Resets padding and trick play, then stops the player.
        fakeProgressHelper.reset();
        ffwRewindAdapterHelper.stopFastForwardRewind();
        if (player != null) {
            player.stopPlayback(false);
        }
    }

    public PlayerAdapterFakeProgress getFakeProgressHelper() {
        return fakeProgressHelper;
    }

    public void start(CommonInfo video, PlayableResource resource, PlayMode mode, int positionSec, boolean stopPrevious, boolean disableTargetLatency, Promise<PlayableResource> retryUriPromise) {

        // Ongoing recordings start with frozen values, which stay until the prepared event.
        if (PlaybackUtils.isOngoingRecording(video)) {
            setIsSwitchingStreams(true);
        }

        // Only a live-to-live move between programs is checked, so the pending flags survive a
        // move within the same channel.
        if (currentPlayMode == PlayMode.LIVE && mode == PlayMode.LIVE && currentVideo instanceof TvProgram && video instanceof TvProgram) {
            if (((TvProgram)currentVideo).getChannelId() != ((TvProgram)video).getChannelId()) {
                // switching live tv to a different channel drops the pending restart from the paused position
                mShouldPlayRestartTvFromLiveTv = false;
                mShouldPlayNPLTFromLiveTv = false;
            }
        }
        currentVideo = video;
        currentPlayMode = mode;
        if (stopPrevious) {
            // The player still holds the previous content at this point, so stop analytics
            // describe what is being replaced.
            analyticsStopPlayback(player.getCurrentContent(), player.getMode(), false, (int) getDurationInternal(false));
        }
        previousPositionBeforePadout = 0;
        // The padding of the old content is read before init replaces it.
        long currentPadin = fakeProgressHelper.getPadin();
        long currentPadout = fakeProgressHelper.getPadout();

        fakeProgressHelper.init(video, resource, mode);

        // Example: zapping live to a program whose schedule has no padding keeps the previous
        // padin and padout instead of dropping them to zero.
        if (stopPrevious && mode == PlayMode.LIVE && fakeProgressHelper.getSchedulePadinMs() == 0 && fakeProgressHelper.getSchedulePadoutMs() == 0) {
            fakeProgressHelper.setScheduledPadinPadout(currentPadin, currentPadout);
        }

        listener.onPadinPadoutValuesChanged();

        requestAudioFocus();
        // positionSec is converted to milliseconds, so 90 becomes 90,000.
        player.setVideo(video, resource, mode, TimeUnit.SECONDS.toMillis(positionSec), true, disableTargetLatency, retryUriPromise);
        // Starts now if a surface exists; otherwise isPrepared starts it once a surface arrives.
        if (isPrepared()) {
            player.start();
        } else {
            startWhenPrepared = true;
        }
        listener.onPlayerPlay();
    }

    void stopPlayback() {
        // Cancels the next-program lookup, releases focus and drops every queued refresh and
        // end-credits message before reporting the pause and stopping the player.
        stopNextProgramPromise();
        abandonAudioFocus();
        mHandler.removeCallbacksAndMessages(null);
        listener.onPlayerPause();
        player.stopPlayback(false);
    }

    public void onHideControlsOverlay() {
        startEndCreditsTracking();
    }

    private void startEndCreditsTracking() {
        final CommonInfo currentContent = player.getCurrentContent();
        // For smart highlights the channel carries the end-credits data. Content that is not
        // Playable, or has no end-credits duration, is not tracked.
        final Playable playable = currentContent instanceof ItvSmartHighlightObject ? ((TvProgram)currentContent).getChannel() : currentContent instanceof Playable ? (Playable) currentContent : null;
        if (playable != null && playable.getEndCreditsDuration() > 0) {
            ItvLog.d(TAG, "startEndCreditsTracking()");
            checkIfShouldSetWatchedStatus(playable);
        }
    }

    private void checkIfShouldSetWatchedStatus(Playable playable) {
        // Clears earlier timers so only one pair stays queued.
        stopEndCreditsTracking();
        long currentPosition = getCurrentPositionInternal(false);
        final long duration = player.getPlayerDuration();
        final int currentPositionSec = (int)TimeUnit.MILLISECONDS.toSeconds(currentPosition);

        // Computes the time left until the end-credits limit from the raw position. Example: a
        // limit of 3,300,000 ms at position 3,000,000 ms schedules the prefetch in 240,000 ms and
        // the check in 300,000 ms. Once the limit is passed, the binge prompt shows and the
        // content is marked watched.
        if (duration > 0) {
            long endCreditsLimit = UIUtils.getEndCreditsLimit(playable, duration);
            long timeToEndCredits = endCreditsLimit - currentPosition;
            if (timeToEndCredits <= 0) {
                listener.showBinge();
                setIsWatched(playable, currentPositionSec);
            } else {
                listener.cancelBinge();
                // With less than 60 seconds left the delay is negative, and Handler treats a
                // negative delay as zero, so the prefetch is sent at once.
                mHandler.sendEmptyMessageDelayed(MSG_PREFETCH_BINGE_CONTENT, timeToEndCredits - BINGE_PREFETCH_TIME_MILLIS);
                Message msg = mHandler.obtainMessage(MSG_CHECK_END_CREDITS_REACHED, playable);
                mHandler.sendMessageDelayed(msg, timeToEndCredits);
            }

        }
    }

    private void setIsWatched(Playable playable, int currentPositionSec) {
        // Marks the content watched only once, so already watched content is not reported again.
        if (!playable.isWatched()) {
            playable.setIsWatched(true);
            ItvLog.d(TAG, "Setting watched to " + playable.getPlayableId());
            listener.setWatchedStatus(playable, currentPositionSec, playable.isWatched());
        } else {
            ItvLog.d(TAG,"Skip setting already watched to " + playable.getPlayableId());
        }
    }

    public void setShowText(TrackUtils.ShowText showText) {
        player.setShowText(showText);
    }

    public TrackUtils.ShowText getShowText() {
        return player.getShowText();
    }

    private void setIsSwitchingStreams(boolean isSwitchingStreams) {
        mIsSwitchingStreams = isSwitchingStreams;
    }

    private void setStreamSwitchPosition(long position, long duration, long bufferedPosition) {
        // Freezes position, duration and buffered position in fake-progress coordinates so the UI
        // stays steady while the new stream opens.
        setIsSwitchingStreams(true);
        mLastKnownPosition = fakeProgressHelper.getFakeProgressPosition(position);
        mLastKnownDuration = fakeProgressHelper.getFakeProgressDuration(duration);
        mLastKnownBufferedPosition = fakeProgressHelper.getFakeProgressPosition(bufferedPosition);
    }

    /**
     * The shorter overloads fill in defaults from the player: the current content, the same value
     * for the frozen and start positions, and the current duration and buffered position.
     */
    private void switchStream(long newPosition, PlayMode playMode, ExtraStartPlaybackParams extraParams) {
        switchStream(newPosition, playMode, player.getCurrentContent(), extraParams);
    }

    private void switchStream(long newPosition, PlayMode playMode, CommonInfo scheduledProgram, ExtraStartPlaybackParams extraParams) {
        switchStream(newPosition, newPosition, playMode, scheduledProgram, extraParams);
    }

    private void switchStream(long newPosition, long fakeProgressPosition, PlayMode playMode, CommonInfo scheduledProgram, ExtraStartPlaybackParams extraParams) {
        switchStream(newPosition, fakeProgressPosition, playMode, scheduledProgram, player.getDuration(), player.getBufferedPosition(), extraParams);
    }

    private void switchStream(long newPosition, long fakeProgressPosition, PlayMode playMode, CommonInfo scheduledProgram, long duration, long bufferedPosition, ExtraStartPlaybackParams extraParams) {
        // Values are frozen at newPosition, but the new playback starts at fakeProgressPosition in
        // whole seconds. For example, 1,120,999 ms becomes 1120 and -1 becomes 0.
        ItvLog.d(TAG, "switchStream (mode: %s) (newPosition: %d) (lastPosition: %d)", playMode, fakeProgressPosition, newPosition);
        setStreamSwitchPosition(newPosition, duration, bufferedPosition);
        SingleActivity.startPlayback(mContext, scheduledProgram, (int)(fakeProgressPosition / 1000), playMode, false, -1, false, extraParams);
    }

    /**
     * VOD, recordings and catch-up keep their mode; other content switches to restart mode. The
     * position -1 starts playback at 0 seconds, and the raw position is frozen as the buffered
     * value.
     */
    void playRestartTv() {
        ItvLog.d(TAG, "playRestartTv");
        switchStream(
                -1,
                -1,
                PlaybackUtils.isVodOrRecording(player.getCurrentContent()) || isCUTV() ? player.getMode(): PlayMode.RESTART_TV,
                player.getCurrentContent(),
                player.getDuration(),
                getCurrentPositionInternal(false),
                null
        );
    }

    /**
     * Freezes the live position and starts restart playback at the corrected position.
     */
    private void playRestartTvFromLiveTv(long livePosition, long restartPosition) {
        ItvLog.d(TAG, "playRestartTvFromLiveTv");
        switchStream(
                livePosition,
                restartPosition,
                PlayMode.RESTART_TV,
                player.getCurrentContent(),
                player.getDuration(),
                player.getBufferedPosition(),
                null
        );
    }

    void playLiveTv() {
        playLiveTv(player.getCurrentPosition());
    }

    private void playLiveTv(long position) {
        ItvLog.d(TAG, "playLiveTv");
        switchStream(position, PlayMode.LIVE, null);
    }

    /**
     * The live position is frozen as the buffered position as well.
     */
    void playNetworkPauseLT(long livePosition, long restartPosition) {
        ItvLog.d(TAG, "playNPLT");
        switchStream(
                livePosition,
                restartPosition,
                PlayMode.NPLT,
                player.getCurrentContent(),
                player.getDuration(),
                livePosition,
                null
        );
    }

    /**
     * Uses the player's previous content and replaces a program with its channel. Only a channel
     * starts restart playback, from position 0.
     */
    private void playNextRestartTv() {
        ItvLog.d(TAG, "playNextRestartTv");
        CommonInfo newContent = player.getPreviousContent();
        if (newContent instanceof TvProgram) {
            newContent = ((TvProgram)newContent).getChannel();
        }
        if (newContent instanceof TvChannel) {
            switchStream(0, PlayMode.RESTART_TV, newContent, null);
        }
    }

    /**
     * Requires both the mode and a TvProgram as passed to start.
     */
    private boolean isCUTV() {
        return currentPlayMode == PlayMode.CUTV && currentVideo instanceof TvProgram;
    }

    /**
     * Looks up the program that follows the current one on its channel, keyed by its end time.
     * Failures are reported only when the current playback has finished, so an early lookup from
     * the padout does nothing on failure.
     */
    private void playNextProgram(boolean currentPlaybackFinished) {
        ItvLog.d(TAG, "playNextProgram currentPlaybackFinished=" + currentPlaybackFinished);
        final EpgDataManager dataManager = ItvSession.getInstance()
                .getEpg();
        if (dataManager == null) {
            if (currentPlaybackFinished) {
                ItvLog.d(TAG, "playNextProgram epg IS null");
                processNextProgramError();
            }
            return;
        }
        if (!(currentVideo instanceof TvProgram)) {
            if (currentPlaybackFinished) {
                ItvLog.d(TAG, "playNextProgram content IS NOT TvProgram");
                processNextProgramError();
            }
            return;
        }
        TvProgram program = (TvProgram) currentVideo;
        // A buffering spinner covers the lookup, and the rewind floor is reset for the next
        // program.
        getCallback().onBufferingStateChanged(this, true);
        stopNextProgramPromise();
        mLastPausedPosition = 0;
        nextProgramPromise = dataManager.promiseTvAsset(program.getChannel(), program.getEndDateTime());
        nextProgramPromiseCallback = new NextProgramCallback(currentPlaybackFinished);
        nextProgramPromise.subscribe(nextProgramPromiseCallback);
    }

    /**
     * Picks the mode for the arriving program: network pause wins over restart, catch-up is the
     * fallback, and anything else counts as a failure.
     */
    private class NextProgramCallback extends Promise.AbstractCallback<TvAsset> {
        private boolean currentPlaybackFinished;

        public NextProgramCallback(boolean currentPlaybackFinished) {
            this.currentPlaybackFinished = currentPlaybackFinished;
        }

        @Override
        protected void onArrival(TvAsset nextScheduledProgram) {
            ItvLog.d(TAG, "NextProgramCallback onArrival currentPlaybackFinished=" + currentPlaybackFinished + ", nextScheduledProgram=" + nextScheduledProgram);
            getCallback().onBufferingStateChanged(CustomPlayerAdapter.this, false);
            if (nextScheduledProgram != null) {
                ItvLog.d(TAG, "NextProgramCallback nextScheduledProgram.isCatchupEnabled(System.currentTimeMillis())=" + nextScheduledProgram.isCatchupEnabled(System.currentTimeMillis()));
                ItvLog.d(TAG, "NextProgramCallback nextScheduledProgram.isRestartEnabled())=" + nextScheduledProgram.isRestartEnabled());
                ItvLog.d(TAG, "NextProgramCallback nextScheduledProgram.isTechnicallyPlayable())=" + nextScheduledProgram.isTechnicallyPlayable());
            }
            if (nextScheduledProgram != null && nextScheduledProgram.isTechnicallyPlayable()) {
                PlayMode playMode = null;
                if (PlaybackUtils.hasRestartTv(nextScheduledProgram) || PlaybackUtils.hasNetworkPauseLiveTv(nextScheduledProgram)) {
                    playMode = PlaybackUtils.hasNetworkPauseLiveTv(nextScheduledProgram) ? PlayMode.NPLT : PlayMode.RESTART_TV;
                } else if (PlaybackUtils.hasCatchupTv(nextScheduledProgram)) {
                    playMode = PlayMode.CUTV;
                }
                if (playMode != null) {
                    // After a finished program with a padout, the new stream starts past the old
                    // padout plus the new padin. Example: 300,000 ms and 120,000 ms give 420,000
                    // ms; otherwise it starts at 0.
                    long seekPosition = currentPlaybackFinished && fakeProgressHelper.getPadout() > 0 ? fakeProgressHelper.getPadout() + PadinPadoutHelper.getPadinMs(nextScheduledProgram) : 0;
                    switchStream(seekPosition, playMode, nextScheduledProgram, createNextProgramStartPlaybackParams());
                    // Clears the frozen buffered value that switchStream just set.
                    mLastKnownBufferedPosition = 0;
                    return;
                }
            }
            ItvLog.d(TAG, "NextProgramCallback onArrival was not able to start next program");
            if (currentPlaybackFinished) {
                processNextProgramError();
            }
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "NextProgramCallback onError cause=" + e);
            getCallback().onBufferingStateChanged(CustomPlayerAdapter.this, false);
            if (currentPlaybackFinished) {
                processNextProgramError();
            }
        }
    }

    private ExtraStartPlaybackParams createNextProgramStartPlaybackParams() {
        // request source id for next program playback
        return new ExtraStartPlaybackParams()
                .setPlaybackRequestSource(2);
    }

    private void processNextProgramError() {
        // With autotune disabled, a program ends with the info shown. Otherwise playback stops: a
        // program falls back to live on the same content, and other content reports a generic
        // error.
        if (currentVideo instanceof TvProgram && !LiveAutotuneHelper.Companion.enabled()) {
            listener.stopAndShowInfo();
        } else {
            stopPlayback();
            if (currentVideo instanceof TvProgram) {
                ItvLog.v(TAG, "processNextProgramError - switch to LiveTV");
                switchStream(0, PlayMode.LIVE, currentVideo, null);
            } else if (listener != null) {
                ItvLog.v(TAG, "processNextProgramError - show Error");
                listener.onGenericError("");
            }
        }
    }

    /**
     * Detects the moment playback crosses from the program into its padout: the previous sample
     * must lie before the boundary and the current one after it. Example: an adjusted duration of
     * 3,900,000 ms with a padout of 300,000 ms puts the boundary at 3,600,000 ms. Samples of
     * 3,599,000 then 3,601,000 trigger the lookup, but a seek straight to 3,700,000 does not.
     */
    private void switchToNextProgramIfInPadout(long currentPosition) {
        if (isRestartOrNPLT(player.getMode()) || isCUTV()) {
            long padout = fakeProgressHelper.getPadout();
            long playbackDuration = getDuration() - padout;
            boolean isInPadout = playbackDuration > 0 && currentPosition > playbackDuration;
            if (isInPadout && previousPositionBeforePadout > 0 && previousPositionBeforePadout < playbackDuration) {
                if (!ffwRewindAdapterHelper.isInFastForwardRewind() && (isCUTV() || isRestartOrNPLT(player.getMode()))) {
                    playNextProgram(false);
                }
            }
            // The sample is reset during trick play and inside the padout, so a later sample
            // cannot count as a crossing.
            if (ffwRewindAdapterHelper.isInFastForwardRewind() || isInPadout) {
                previousPositionBeforePadout = 0;
            } else {
                previousPositionBeforePadout = currentPosition;
            }
        }
    }

    /**
     * Non-live content seeks to the padin value in fake-progress coordinates, and live content
     * switches to restart when it offers it. Returns whether either happened.
     */
    public boolean restartStream() {
        if (player != null) {
            CommonInfo commonInfo = player.getCurrentContent();
            if (player.getMode() != PlayMode.LIVE) {
                seekTo(fakeProgressHelper.getPadin());
                return true;
            } else if (PlaybackUtils.hasRestartTv(commonInfo)) {
                playRestartTv();
                return true;
            }
        }
        return false;
    }

    private void stopEndCreditsTracking() {
        mHandler.removeMessages(MSG_CHECK_END_CREDITS_REACHED);
        mHandler.removeMessages(MSG_PREFETCH_BINGE_CONTENT);
        ItvLog.d(TAG, "stopEndCreditsTracking()");
    }

    public void prefetchBingeContent() {
        listener.prefetchBinge();
    }

    public void onForward() {
        listener.onForward();
    }

    public void onBackward() {
        listener.onBackward();
    }

    public long getLastUserPosition() {
        return listener.getLastUserPosition();
    }

    /**
     * Compares the seek target with the playable's stored position, which is kept in seconds and
     * so multiplied by 1000. Example: a stored 100 s and a target of 160,000 ms give 60 s and
     * action code 1; a target at or before the stored position gives code 2.
     */
    private void analyticsTrickPlay(long position) {
        if (player == null || player.getMode() == null) return;
        CommonInfo commonInfo = player.getCurrentContent();
        Playable playable = commonInfo instanceof ItvSmartHighlightObject
                ? ((TvProgram) commonInfo).getChannel()
                : (Playable) player.getCurrentContent();

        if (playable == null) return;

        // The target is clamped to the range from 0 to the player duration.
        position = Math.max(0, Math.min(position, player.getPlayerDuration()));
        long playablePosition = playable.getPosition() * 1000;
        long diff = Math.abs(playablePosition - position) / 1000;
        int trickPlayAction;
        if (playablePosition < position) {
            trickPlayAction = 1;
        } else {
            trickPlayAction = 2;
        }

        Playable topPlayable = getPlayable(playable, player.getMode());
        PlayableCopy playableCopy = new ItvPlayableObject(topPlayable);
        // The copy that is sent carries the target position in seconds.
        playableCopy.setPosition((int) position / 1000);
        AnalyticsBundle bundle = new AnalyticsBundle(playableCopy, playable, player.getMode().ordinal());
        // 3: trick play analytics action
        Message message = AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(3,
                trickPlayAction, (int) diff, bundle);
        AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(message);
    }

    private void analyticsTrickPause() {
        if (player == null || player.getMode() == null) return;
        Playable playable;
        if (player.getCurrentContent() instanceof ItvSmartHighlightObject) {
            playable = ((TvProgram) player.getCurrentContent()).getChannel();
        } else if (player.getCurrentContent() instanceof Playable) {
            playable = (Playable) player.getCurrentContent();
        } else return;

        // Adds the span since the last start to the watched total, then reports the pause with the
        // playable's stored position.
        watchedDuration += (int) (System.currentTimeMillis() - startTime);
        Playable topPlayable = getPlayable(playable, player.getMode());
        PlayableCopy playableCopy = new ItvPlayableObject(topPlayable);
        AnalyticsBundle bundle = new AnalyticsBundle(playableCopy, playable, player.getMode().ordinal());
        Message message = AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(3,
                4, playable.getPosition(), bundle);
        AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(message);
    }

    private void analyticsStartPlayback() {
        if (player == null || player.getMode() == null) return;
        CommonInfo info = player.getCurrentContent();
        if (info == null) return;
        // Starts a new watched-time span.
        startTime = System.currentTimeMillis();
        Playable topPlayable = getPlayable(info, player.getMode());
        PlayableCopy playableCopy = new ItvPlayableObject(topPlayable);
        AnalyticsBundle bundle = new AnalyticsBundle(playableCopy, info, player.getMode().ordinal());
        // 1: start playback analytics action
        AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(
                AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(
                        1,
                        bundle
                )
        );
    }

    private void analyticsStopPlayback(CommonInfo content, PlayMode mode, boolean finished, int durationMs) {
        if (content == null || mode == null) return;
        // Closes the watched-time span, sends the total with the current position in seconds, and
        // resets both counters for the next playback.
        watchedDuration += (int) (System.currentTimeMillis() - startTime);

        Playable topPlayable = getPlayable(content, mode);
        ItvPlayableObject playableCopy = new ItvPlayableObject(topPlayable);
        playableCopy.setWatchedDuration(watchedDuration);
        if (player != null) playableCopy.setPosition((int)(player.getCurrentPosition() / 1000));
        AnalyticsBundle bundle = new AnalyticsBundle(playableCopy, content, mode.ordinal());
        startTime = 0;
        watchedDuration = 0;
        // 2: stop playback analytics action
        Message message = AnalyticsEventListenerImpl.ANALYTICS_HANDLER.obtainMessage(2, finished ? 0 : 1, durationMs / 1000, bundle);
        AnalyticsEventListenerImpl.ANALYTICS_HANDLER.sendMessage(message);
    }

    private Playable getPlayable(CommonInfo info, PlayMode playMode) {
        Playable topPlayable;
        // Live programs and catch-up smart highlights report their channel; everything else is
        // cast to Playable directly.
        if (PlayMode.LIVE.equals(playMode) && info instanceof TvProgram) {
            topPlayable = ((TvProgram) info).getChannel();
        } else if (PlayMode.CUTV.equals(playMode) && info instanceof ItvSmartHighlightObject) {
            topPlayable = ((TvProgram) info).getChannel();
        } else {
            topPlayable = (Playable) info;
        }
        return topPlayable;
    }

    public void setIgnoreBookmark(boolean ignore){
        player.setIgnoreBookmark(ignore);
    }

    public void updateTargetLatency() {
        player.updateTargetLatency();
    }

    public boolean showThumbnails() {
        // Thumbnails require both the configuration and the player to allow them.
        if (ConfigSeekForwardRewind.useThumbnails()) {
            return player.showThumbnails();
        }

        return false;
    }

    /**
     * Holds the adapter weakly so queued delayed messages do not keep it alive. Once the adapter
     * is gone, the first message delivered clears the whole queue.
     */
    private static class PlayerAdapterHandler extends Handler {
        WeakReference<CustomPlayerAdapter> customPlayerAdapterWeakReference;
        PlayerAdapterHandler(CustomPlayerAdapter customPlayerAdapter) {
            customPlayerAdapterWeakReference = new WeakReference<>(customPlayerAdapter);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CustomPlayerAdapter customPlayerAdapter = customPlayerAdapterWeakReference.get();
            if (customPlayerAdapter != null) {
                switch (msg.what) {
                    case MSG_PREFETCH_BINGE_CONTENT:
                        customPlayerAdapter.prefetchBingeContent();
                        break;
                    case MSG_CHECK_END_CREDITS_REACHED:
                        Playable playable = (Playable) msg.obj;
                        customPlayerAdapter.checkIfShouldSetWatchedStatus(playable);
                        break;
                    case MSG_UPDATE_PLAYER_POSITION:
                        customPlayerAdapter.ensureProgressUpdating();
                        break;
                }
            } else {
                removeCallbacksAndMessages(null);
            }
        }
    }
}
