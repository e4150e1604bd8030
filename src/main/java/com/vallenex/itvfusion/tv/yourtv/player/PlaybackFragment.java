/*
 * Runs full-screen video playback: it turns content requests into a running player and keeps the
 * controls overlay, recording buttons, binge prompt, error overlay and media session in step with
 * what plays. Requests enter through updatePlayable, pass through ensureCorrectPlayer, which picks
 * the native or Minerva player by stream protocol and encryption, and reach
 * CustomPlayerAdapter.start. The adapter reports back through onPlaybackStart, onPlayerPlay,
 * onPlayerPause, onPlaybackComplete and onError. Remote keys and media-session commands are routed
 * into the same adapter and glue actions. mSelectedVideo, mMode and mPlayableResource are the
 * shared state most methods read, and they are assigned only in updatePlayable. Lifecycle order
 * matters: onCreate builds player, adapter and glue before any view exists, onStart and onStop
 * register the HDMI receiver, onStop suspends the player, onResume reattaches it, and
 * PlaybackDelegate receives the outward notifications.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.RecentlyWatchedChannelManager;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.playback.ConfigSeekForwardRewind;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerImpl;
import com.vallenex.android.playback.SharedPlayer;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.vendors.NativePlayerImpl;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.CustomKeyEvent;
import com.vallenex.itvfusion.tv.yourtv.ErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RemoteControllerKeyHandler;
import com.vallenex.itvfusion.tv.yourtv.SearchResultResolveActivity;
import com.vallenex.itvfusion.tv.yourtv.SeekDataProvider;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.eas.EASFragment;
import com.vallenex.itvfusion.tv.yourtv.inactivity.DisplayableMessage;
import com.vallenex.itvfusion.tv.yourtv.inactivity.DisplayableMessageQueue;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaView;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.ErrorCodeInfoData;
import com.vallenex.itvfusion.tv.yourtv.widget.FullscreenOverlayInfoView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements the adapter callback, Promise.Hopeful, the fullscreen-info listener, the EAS
 * visibility listener and the quota-view listener, so player and UI events arrive here as calls
 * rather than being polled; hope() ties each promise it is given to the hopes holder.
 */
public class PlaybackFragment extends VideoFragment implements Promise.Hopeful,
        FullScreenPlaybackInfo.PlayableListener, CustomPlayerAdapter.CustomPlayerAdapterCallback, EASFragment.InfoVisibilityListener,
        QuotaView.QuotaViewListener {

    private static final String TAG = PlaybackFragment.class.getSimpleName();


    /**
     * Period of the scheduled media-session report started in startPlaybackReportingService; with
     * an initial delay of 0, state is pushed at once on activation and then every 10 seconds until
     * the executor is shut down.
     */
    private static final long MEDIA_SESSION_REPORTING_INTERVAL = 10; // In seconds
    /**
     * Milliseconds handed to showBingeFromQueue by media-session skip commands; it replaces the
     * adapter's remaining time, so the binge countdown after a skip is 3000 rather than whatever
     * is left of the content.
     */
    private static final long SKIP_TO_NEXT_DELAY_TIME = 3000;
    /**
     * Read once per instance; when true, remapKeys turns rewind and fast-forward into DPAD left
     * and right, and the user-seek hooks are forwarded to the player so it can follow the seek
     * position.
     */
    private final boolean CONFIG_USE_THUMBS = ConfigSeekForwardRewind.useThumbnails();


    private static PlaybackStateCompat MEDIA_SESSION_STATE_PLAYING = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build();
    private static PlaybackStateCompat MEDIA_SESSION_STATE_STOPPED = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0).build();


    /**
     * Sits between the leanback glue and mPlayer; created in initializePlayer and repointed by
     * ensureCorrectPlayer whenever the player implementation is swapped.
     */
    private CustomPlayerAdapter mPlayerAdapter;
    /**
     * Last surface received in onSetVideoSurface, kept so onResume can hand it back to the player
     * after a suspension.
     */
    private Surface mSurface;
    private SeekDataProvider mSeekProvider;
    private ScheduledExecutorService mScheduledExecutorService;
    /**
     * Resource from the last updatePlayable call; it feeds player selection, stream tracking,
     * pad-in and pad-out and the playback-info update, and several of those steps do nothing while
     * it is null.
     */
    private PlayableResource mPlayableResource;
    /**
     * Created lazily by ensureMediaSession; released and nulled in onStop and in stopPlayback
     * unless the stop is restricted, so every use checks it for null.
     */
    private MediaSessionCompat mSession;
    /**
     * Set only when onPlaybackRequestStart muted an adapter that was not already muted, so
     * tryUnmuteIfIsMutedOnPlaybackChange undoes that mute and never one the user chose.
     */
    private boolean mIsMutedOnPlaybackChange;
    private boolean mIsVisibleBehind;
    private String mThirdPartyAppLink;
    /**
     * Optional second resource promise from updatePlayable, passed on unchanged to
     * CustomPlayerAdapter.start.
     */
    private Promise<PlayableResource> mSecondaryResourcePromise;

    /**
     * Current player implementation; ensureCorrectPlayer may destroy it and replace it with
     * another class, so the adapter, seek provider and analytics listener are repointed each time.
     */
    private MinervaPlayer mPlayer;
    /**
     * Holder for every promise registered through hope(); onDestroyView drops it.
     */
    private Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private VideoPlayerGlue mPlayerGlue;
    private ManagerHolder managersHolder;
    /**
     * Registered at most once per recordings manager in managerHolderCallback and unregistered in
     * onDestroyView; its onUpdate re-evaluates the recording buttons.
     */
    private RecordingsDataManager_v3.RecordingsDataListener recordingsDataListener;
    /**
     * Whether the current TV program has a record task that is not disabled; cleared in
     * updatePlayable and recomputed in addRSButtons.
     */
    private boolean isRecording;
    /**
     * Record task found for the current program by addRSButtons; startRecording passes it to
     * promiseRecord and stopRecording reads its id, so stopping depends on an earlier fetch having
     * set it.
     */
    private RecordingsDataManager_v3.RecordChunk ongoingRecTask;
    private FullscreenOverlayInfoView errorInfoView;
    private PlaybackFragmentAudioSubtitlesHelper audioSubtitlesHelper;
    private View mCurtain;
    private View mPlaybackBackground;
    private ViewGroup mRootView;
    /**
     * Static, so it outlives instances; onCreate replaces it with a handler bound to the hosting
     * activity as parental checker, and the one built with null is only used before that.
     */
    private static PlaybackHandler playbackHandler = new PlaybackHandler(null);
    /**
     * Raised by onPlaybackStart and cleared by each start request, stop and suspension;
     * isPlaybackStarted also requires the player to be active.
     */
    private boolean isPlaybackStarted;
    /**
     * Remembers whether the HDMI receiver stopped or paused playback, so plugging the cable back
     * in restores only what the unplug changed.
     */
    private HdmiPlugState hdmiPlugState;
    private BroadcastReceiver mHDMIStateReceiver;
    /**
     * Last video that began a playback request, with live programs collapsed to their channel;
     * onPlaybackRequestStart compares it by reference.
     */
    private CommonInfo lastInitialPlaybackRequestedVideo;
    /**
     * Last video and mode passed to onVideoUpdated; retryPlayback, the parental unlock button and
     * the error overlay use them to restart or describe what was asked for.
     */
    private CommonInfo lastPlaybackRequestedVideo;
    private PlayMode lastPlaybackRequestedPlayMode;
    /**
     * Content currently selected for playback; assigned only in updatePlayable and null after
     * onError clears it.
     */
    private CommonInfo mSelectedVideo;
    /**
     * Error reported by the player at the previous onError; kept so a register-expired error
     * retries once and a second one in a row shows the error.
     */
    private Exception mLastErrorDetail;
    /**
     * Holds the concurrency message built without the final flag in showPrmConcurrencyError, shown
     * later by the second button of the -2 overlay; onError's parameter of the same name shadows
     * it and does not write it.
     */
    private CharSequence errorMessage;
    /**
     * mIsInPictureInPicture is sampled in onPause and, with mIsVisibleBehind, makes
     * isPlayingOutsideApp true. mIsPlayerSuspended is set when suspendPlayer hands an active
     * player to the application and cleared in onResume; curtain changes are skipped and surfaces
     * other than null are not applied while it is set.
     */
    private boolean mIsInPictureInPicture = false,
            mIsPlayerSuspended = false;
    private boolean isBingeAlreadyShown;
    private int lastSelectedActionId = -1;
    /**
     * When false, onFinishPlayback and the smart-highlight error path do not notify the delegate.
     */
    private boolean mReportFinishPlayback = true;
    /**
     * Wall-clock time at which the current live channel began, 0 until the first live channel;
     * addPlayableToRecentlyWatched compares the time elapsed since then with the recently-watched
     * threshold.
     */
    private long lastPlaybackChangeTime = 0;

    private PlayerAnalyticsSettingsStore playerAnalyticsSettings = ItvSession.getInstance().getPlayerAnalyticsSettings();

    /**
     * Binge data for the current content; null means prefetchBinge fetches it again, and a
     * media-session skip to previous replaces it with the previous episode.
     */
    private Promise<BingeObject> mBingeDataPromise;
    private boolean mFullscreenInfoVisible;
    /**
     * While true, showControlsOverlay refuses to open the controls and closes them if they are
     * open.
     */
    private boolean mEasInfoVisible;
    private boolean isToastInteractionDisabledVisible;
    private Toast toastInteractionDisabled;
    /**
     * Set when the recording buttons could not be refreshed because the overlay was hidden;
     * showControlsOverlay and toggleRecordingState carry out the deferred refresh.
     */
    private boolean mIsPendingRSButtonsUpdate;
    /**
     * True only during showRecentlyWatched's call to showControlsOverlay, telling it to focus the
     * first recently watched channel.
     */
    private boolean tryFocusOnFistRecentlyWatchedItem;

    /**
     * Handles commands from media-session controllers; fast-forward, rewind and seek are ignored
     * unless playback is in front, while play, pause, stop, skips, search and captions are handled
     * in any state.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPause() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onPause ");
            mPlayerAdapter.pause();
        }

        @Override
        public void onPlay() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onPlay ");
            mPlayerAdapter.play();
        }

        @Override
        public void onFastForward() {
            //in case that we are in pip, many keys shouldn't be send to playback.
            if (!isPlaybackToFront()) {
                return;
            }
            ItvLog.d(TAG, "MediaSessionCompatCallback.onFastForward ");
            // Builds a synthetic key-down and sends it through the same remote-key mapping and
            // branding transform as hardware keys, so a media-session fast-forward takes exactly
            // the dispatchKeyEvent path of the remote's key.
            dispatchKeyEvent(BrandingRemoteKeyTransformer.transform(RemoteControllerKeyHandler.getKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))));
        }

        @Override
        public void onRewind() {
            //in case that we are in pip, many keys shouldn't be send to playback.
            if (!isPlaybackToFront()) {
                return;
            }
            ItvLog.d(TAG, "MediaSessionCompatCallback.onRewind ");
            // Same synthetic key path as onFastForward, for rewind.
            dispatchKeyEvent(BrandingRemoteKeyTransformer.transform(RemoteControllerKeyHandler.getKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND))));
        }

        @Override
        public void onSeekTo(long position) {
            //in case that we are in pip, many keys shouldn't be send to playback.
            if (!isPlaybackToFront()) {
                return;
            }
            ItvLog.d(TAG, "MediaSessionCompatCallback.onSeekTo " + position);
            mPlayerAdapter.seekTo(position);
        }

        @Override
        public void onSkipToNext() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onSkipToNext");
            // State is reported before the prompt appears; the overlay is hidden first because
            // shouldShowBinge refuses while it is visible.
            updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
            hideControlsOverlay(true);
            showBingeFromQueue(SKIP_TO_NEXT_DELAY_TIME);
        }

        @Override
        public void onSkipToPrevious() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onSkipToPrevious");
            // Only VOD assets have a previous episode here; other content ignores the command and
            // leaves the session state unchanged. The adjacent episode at offset -1 is resolved,
            // enriched through createPresentInfoPromise, and only then offered.
            if (mSelectedVideo instanceof ItvVodAssetObject) {
                updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
                ((ItvVodAssetObject) mSelectedVideo).getAdjacentEpisode(-1)
                        .also(object -> managersHolder.edge.createPresentInfoPromise(object))
                        .subscribe(new Promise.UICallback<CommonInfo>(PlaybackFragment.this) {
                            @Override
                            protected void onArrival(CommonInfo item) {
                                hideControlsOverlay(true);
                                // Seeding mBingeDataPromise with the previous episode makes
                                // prefetchBinge skip its own fetch, so the prompt offers this
                                // episode instead of the next one.
                                mBingeDataPromise = Promise.forValue(new BingeObject(item));
                                showBingeFromQueue(SKIP_TO_NEXT_DELAY_TIME);
                            }

                            @Override
                            protected void onError(Exception error) {
                                // A failed lookup leaves playback running and only reports
                                // STATE_ERROR to the session.
                                updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_ERROR);
                            }
                        });
            }
        }

        @Override
        public void onStop() {
            ItvLog.d(TAG, "MediaSessionCompatCallback.onStop");
            stopPlayback();
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // Voice or search requests are resolved by SearchResultResolveActivity, not played
            // directly.
            SearchResultResolveActivity.startSearch(getActivity(), query);
        }

        @Override
        public void onSetCaptioningEnabled(boolean enabled) {
            // Enabled maps to ccON and disabled to OFF; no other ShowText value is chosen here.
            mPlayerAdapter.setShowText(enabled ? TrackUtils.ShowText.ccON : TrackUtils.ShowText.OFF);
        }
    };

    /**
     * Receives outward notifications; every call to it is null-checked, so playback works without
     * a delegate.
     */
    private PlaybackDelegate playbackDelegate;
    /**
     * Last state and action set passed to setMediaSessionPlaybackState; stored even when no
     * session exists so the periodic report can republish them later.
     */
    private int mPlaybackState;
    private long mMediaSessionActions;
    private PlayMode mMode;
    /**
     * Start position from updatePlayable, passed to the adapter and stored in the activity intent.
     */
    private int mPosition;

    @Override
    public void onInsufficientQuotaContinue() {
        // After the quota dialog lets recording continue, the record task and buttons are read
        // again.
        refresh();
    }

    @Override
    public void onInsufficientQuotaCancel() {
        // nothing to do
    }

    /**
     * Outward contract for the hosting screen: playback requested, started, paused and finished,
     * controls-row movement, schedule info, recently watched channels, in-app PiP and analytics
     * events; set through setPlaybackDelegate.
     */
    public interface PlaybackDelegate {

        String getCurrentChannelLineupDisplayName();

        boolean isRecentlyChannelsFocusedOnFistItem();

        void tryRecentlyChannelsFocusFirstItem();

        void playLastChannelWithoutChangingPlayerZOrder();

        void playLastChannel();

        void onControlsRowMoved(float offset);

        void onControlsRowWillMove(boolean closing);

        boolean hideScheduleInfo();

        void willStopPlayback();

        void showScheduleInfo();

        void onPlaybackRequested(boolean bringPlaybackToFront);

        void onPlaybackStart();

        void onPlaybackPause();

        void onFinishPlayback(boolean killVideoTransition, ExtraStopPlaybackParams params);

        /**
         * Called when the controls overlay is displayed
         */
        void onControlsOverlayDisplayed();

        void activateDeactivateInappPip();

        /*Called with new player analytics entries*/
        void onAnalyticsEvent(List<PlayerAnalyticsEntry> analytics);
    }

    /**
     * Set by the host; together with mIsInPictureInPicture it decides isPlayingOutsideApp, which
     * blocks the binge prompt and keeps the media session active across onPause.
     */
    public void setVisibleBehind(boolean visible) {
        this.mIsVisibleBehind = visible;
    }

    public boolean isVisibleBehind() {
        return this.mIsVisibleBehind;
    }

    @Override
    public void onRootViewCreated() {
        // The curtain and background belong to the activity layout, so they are looked up there
        // before super.onRootViewCreated; the subtitle view is attached to the surface's parent
        // afterwards so it shares the video's container.
        FragmentActivity activity = getActivity();
        this.mCurtain = activity.findViewById(R.id.curtain);
        this.mPlaybackBackground = activity.findViewById(R.id.playback_background);


        super.onRootViewCreated();
        if (getSurfaceView() != null) {
            addSubtitlesView((ViewGroup) getSurfaceView().getParent());
        }
    }

    protected MinervaPlayer getPlayer() {
        return mPlayer;
    }

    protected ManagerHolder getManagersHolder() {
        return managersHolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cast to PlaybackHandler.ParentalChecker, so hosting activities must
        // implement it; the static handler is replaced on every creation.
        playbackHandler = new PlaybackHandler((PlaybackHandler.ParentalChecker) getActivity());

        // Creates player, adapter, seek provider and glue before any view exists; onCreateView and
        // most callbacks assume mPlayerAdapter and mPlayerGlue are set.
        initializePlayer();
        audioSubtitlesHelper = new PlaybackFragmentAudioSubtitlesHelper(this);
        hdmiPlugState = new HdmiPlugState();

        // Receiver for HDMI audio plug broadcasts; registered in onStart and unregistered in
        // onStop, so it only acts while the fragment is started.
        mHDMIStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // AudioManager reports 1 for plugged and 0 for unplugged; the -1 default matches
                // neither branch, so a broadcast without the extra changes nothing.
                int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                if (state == 1) {
                    ItvLog.i(TAG, "HDMI state changed to ON");
                    if (mPlayer != null && mPlayer.getActivity() != null) {
                        // resume playback but only if it was stopped or paused by HDMI
                        if (hdmiPlugState.isStoppedByHdmi()) {
                            ItvLog.d(TAG, "HDMI ON {1}");
                            /* In case playback was stopped - play last active channel (only for live tv playback) */
                            if (playbackDelegate != null) {
                                // A stopped live stream cannot be resumed, so the last channel is
                                // played again through the delegate without changing the player's
                                // z-order.
                                playbackDelegate.playLastChannelWithoutChangingPlayerZOrder();
                            }
                        } else if (hdmiPlugState.isPausedByHdmi()) {
                            ItvLog.d(TAG, "HDMI ON {2}");
                            // Content paused by the unplug resumes at the position it was paused
                            // at.
                            mPlayer.resume();
                        }
                    }
                    // Called on every plug event, whether or not anything was restored above.
                    hdmiPlugState.onPlugged();
                } else if (state == 0) {
                    ItvLog.i(TAG, "HDMI state changed to OFF");
                    // check player state (if playing or paused)
                    // Stop playback and continue playing when the cable is plugged in again
                    if (mPlayer != null && mPlayer.getActivity() != null) {
                        // Only a playing or paused player is acted on; an idle player is left
                        // alone and no HDMI flag is set.
                        if (mPlayer.isPlaying() || mPlayer.isPaused()) {
                            if (isLiveTv()) {
                                ItvLog.d(TAG, "HDMI OFF {1}");
                                hdmiPlugState.stoppedByHdmi();
                                // Live TV is stopped rather than paused, with stop source 3,
                                // restrict false and killSeamless true; the flag set above lets
                                // the plug event restart it.
                                ExtraStopPlaybackParams params = new ExtraStopPlaybackParams().setPlaybackStopSource(3);
                                stopPlayback(false, true, params);
                            } else {
                                ItvLog.d(TAG, "HDMI OFF {2}");
                                /* In case playback is other than live tv - pause the playback */
                                hdmiPlugState.setPausedByHdmi();
                                // Other content is paused so that plugging back in resumes it
                                // where it stopped.
                                mPlayer.pause();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Adds a large indeterminate spinner tinted with loading_spinner_color, centred in the root,
     * and hands it to the progress bar manager; onCreateView calls it last so the spinner is the
     * last child added.
     */
    private void installProgressBar(View root) {
        ViewGroup container = (ViewGroup) root;
        ProgressBar pb = new ProgressBar(root.getContext(), null, android.R.attr.progressBarStyleLarge);
        pb.setIndeterminateTintList(ColorStateList.valueOf(root.getContext().getResources().getColor(R.color.loading_spinner_color)));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.CENTER;
        container.addView(pb, lp);
        getProgressBarManager().setProgressBarView(pb);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ItvLog.d(TAG, "onCreateView(), " + getActivity());
        // The root comes from the leanback parent and is later cast to BrowseFrameLayout, so the
        // parent layout must provide one.
        mRootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        setBackgroundType(BG_NONE);


        // The error overlay starts hidden and lives in the root for the fragment's lifetime;
        // showErrorInfo fills and shows it, onVideoUpdated hides it.
        errorInfoView = new FullscreenOverlayInfoView(getContext());
        errorInfoView.setCallbacks(errorInfoViewCallbacks);
        errorInfoView.hide(false);
        mRootView.addView(errorInfoView);


        setFadeCompleteListener(new PlaybackSupportFragment.OnFadeCompleteListener() {


            @Override
            public void onFadeInComplete() {
                /* Update audio and subtitle options when controls overlay will be displayed. */
                updateAudioAndSubtitleOptions();
            }

            @Override
            public void onFadeOutComplete() {
                // After the controls fade out the selection returns to position 0, so the next
                // display starts from the first row.
                setSelectedPosition(0, false);
            }
        });

        setupAdapter();
        onRootViewCreated();

        BrowseFrameLayout browseFrameLayout = (BrowseFrameLayout) mRootView;
        browseFrameLayout.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public void onRequestChildFocus(View child, View focused) {
            }

            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                // While the error overlay is showing it takes focus whenever focus enters the
                // root; returning false otherwise leaves the default focus search in charge.
                if (errorInfoView.isShowing()) {
                    return errorInfoView.requestFocus();
                }
                return false;
            }
        });

        // Analytics button and listener follow the current setting now, and the registered
        // callbacks keep them updated until onDestroyView removes them.
        updatePlayerAnalyticsButtonVisibility();

        //register listener for changes in analytics settings
        playerAnalyticsSettings.addCallbacks(playerAnalyticsSettingsCallbacks);
        setPlayerAnalyticsListenerIfNeeded();

        installProgressBar(mRootView);
        return mRootView;
    }

    private void setupAdapter() {

    }

    @Override
    public void onControlsRowMoved(float offset) {
        super.onControlsRowMoved(offset);

        // Controls-row movement is forwarded after the parent has handled it, so the host can move
        // its own views along.
        if (playbackDelegate != null) {
            playbackDelegate.onControlsRowMoved(offset);
        }
    }

    @Override
    public void onControlsRowWillMove(boolean closing) {
        super.onControlsRowWillMove(closing);

        if (playbackDelegate != null) {
            playbackDelegate.onControlsRowWillMove(closing);
        }
    }

    /**
     * Both version getters return null while no player exists.
     */
    public String getPlayerVersion() {
        if (mPlayer != null) {
            return mPlayer.getPlayerVersion();
        }
        return null;
    }

    public String getAltaVexVersion() {
        if (mPlayer != null) {
            return mPlayer.getAltaVex();
        }
        return null;
    }

    /**
     * Hides the controls and adds the binge fragment under tag "BingeFragment", the tag
     * getBingeFragment looks up. A remainingTime of Integer.MAX_VALUE means the adapter's
     * remaining playback time is used; any other value, such as 3000 from a media-session skip, is
     * passed as it is. mSelectedVideo must be Playable and the activity a SingleActivity.
     */
    private void presentBinge(BingeObject bingeObject, long remainingTime) {
        hideControlsOverlay(true);

        // Create the binge fragment and add it to our view
        BingeFragment bingeFragment = BingeFragment.newInstance(
                bingeObject,
                (Playable) mSelectedVideo,
                remainingTime == Integer.MAX_VALUE ? mPlayerAdapter.getRemainingTime() : remainingTime,
                ((SingleActivity) getActivity()).isUserIdle()
        );

        // Add the binge fragment to the parent
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.show_binge, -1)
                .add(mRootView.getId(), bingeFragment, "BingeFragment")
                .commit();
    }

    /**
     * Removes the fragment if one is attached, clears mBingeDataPromise so the next prefetch
     * fetches fresh data, and drops the queued binge message; with nothing shown only the promise
     * and queue entry are cleared.
     */
    public void dismissBinge() {
        BingeFragment bingeFragment = getBingeFragment();
        if (bingeFragment != null) {
            getChildFragmentManager().beginTransaction().setCustomAnimations(-1, R.animator.hide_binge).remove(bingeFragment).commit();
        }
        mBingeDataPromise = null;
        DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);
    }

    public void dismissSubtitlesPanel() {
        GuidanceContainerFragment.removeInstance(getActivity());
    }

    private BingeFragment getBingeFragment() {
        return (BingeFragment) getChildFragmentManager().findFragmentByTag("BingeFragment");
    }

    /**
     * A binge fragment that is attached but not yet visible counts as not visible.
     */
    public boolean isBingeVisible() {
        Fragment bingeFragment = getBingeFragment();
        return bingeFragment != null && bingeFragment.isVisible();
    }

    public CustomPlayerAdapter getPlayerAdapter() {
        return mPlayerAdapter;
    }

    @Override
    public boolean allowAutoShowControlsOverlay() {
        // Auto show is disabled when the native player handles encrypted HLS.
        return !PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE;
    }

    public boolean allowAutoHideControlsOverlay() {
        // Controls hide on their own only while the adapter reports playing, so a paused or
        // stopped player keeps them on screen.
        return mPlayerAdapter.isPlaying();
    }

    private int getCurrentSelectedActionId() {
        return lastSelectedActionId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ensures that controls overlay is hidden first
        hideControlsOverlay(false);
    }

    /**
     * The background is visible exactly while isActive() holds: a player exists, is not suspended
     * and reports itself active.
     */
    private void updatePlaybackBackground() {
        if (mPlaybackBackground != null) {
            mPlaybackBackground.setVisibility(isActive() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void hideCurtain() {
        // Curtain changes are ignored while the player is suspended, so the curtain keeps its
        // state until onResume clears the flag.
        if (!mIsPlayerSuspended) {
            ItvLog.d(TAG, "hideCurtain()");
            mCurtain.setVisibility(View.GONE);
            updatePlaybackBackground();
        }
    }

    private void showCurtain() {
        if (!mIsPlayerSuspended) {
            ItvLog.d(TAG, "showCurtain()");
            if (mCurtain != null) {
                mCurtain.setVisibility(View.VISIBLE);
            }
            updatePlaybackBackground();
        }
    }

    /**
     * Adds the player's subtitle view only when it is not already a child of parent, so the calls
     * from onRootViewCreated and ensureCorrectPlayer never add it twice.
     */
    private void addSubtitlesView(ViewGroup parent) {
        View subtitleView = mPlayer.getSubtitleView();
        if (subtitleView != null && parent.indexOfChild(subtitleView) == -1) {
            parent.addView(subtitleView);
        }
    }

    /**
     * Detaches the current player's subtitle view from the surface's parent; ensureCorrectPlayer
     * calls it while mPlayer still refers to the player about to be destroyed.
     */
    private void removeSubtitleView() {
        View subtitleView = mPlayer.getSubtitleView();
        if (subtitleView != null && mVideoSurface != null) {
            ViewGroup parent = (ViewGroup) mVideoSurface.getParent();
            if (parent.indexOfChild(subtitleView) != -1) {
                parent.removeView(subtitleView);
            }
        }
    }


    /**
     * Decision order: smart highlights get a toast and leave through the delegate or the details
     * screen; a concurrency failure shows its own overlay and keeps the player visible; a
     * register-expired error retries once. Example: two register-expired errors in a row; the
     * first returns right after retryPlayback, the second finds previousError of the same type and
     * falls through to the error overlay.
     */
    @Override
    public void onError(int errorCode, CharSequence errorMessage) {
        Exception previousError = mLastErrorDetail;
        Exception error = mPlayer.getErrorDetails();
        mLastErrorDetail = error;


        boolean keepPlayerVisible = false;
        if (mSelectedVideo != null && mSelectedVideo instanceof ItvSmartHighlightObject) {
            Toast.makeText(getActivity(), getResources().getString(R.string.smart_highlight_video_playback_error_message), Toast.LENGTH_LONG).show();

            if (playbackDelegate != null && mReportFinishPlayback) {
                playbackDelegate.onFinishPlayback(false, null);
            } else {
                SingleActivity.presentDetails(getActivity(), mSelectedVideo, -1, "SmartHighlightHome");
            }
        } else if (error instanceof PRMManager.ConcurrencyCheckException) {
            PRMManager.ConcurrencyCheckResponse concurrencyCheckResponse = ((PRMManager.ConcurrencyCheckException) error).getConcurrencyCheckResponse();
            showPrmConcurrencyError(concurrencyCheckResponse.streamLimit, concurrencyCheckResponse.devicesCurrentlyPlaying);
            keepPlayerVisible = true;
        } else if (error instanceof PRMManager.RegisterExpiredException
                && !(previousError instanceof PRMManager.RegisterExpiredException)) {
            retryPlayback();
            return;
        }
        // An EdgeCommException with response code 482 replaces the message with
        // auth_server_unreachable, whichever branch ran above.
        if (mLastErrorDetail instanceof EdgeCommException) {
            int responseCode = ((EdgeCommException) mLastErrorDetail).getResponseCode();
            if (responseCode == 482) {
                errorMessage = ErrorStringHelper.getString(getContext(), R.string.auth_server_unreachable);
            }
        }

        playbackHandler.cancelParentalCheck();
        // Clears the selection; with mSelectedVideo null, updatePlayable at most resets the
        // adapter's details and skips every button, app-link and session update.
        updatePlayable(null, null, null, 0, null, null);
        hideControlsOverlay(false);
        if (!keepPlayerVisible) {
            // The concurrency path already showed its overlay in showPrmConcurrencyError, so only
            // other errors show one here.
            showErrorInfo(errorCode, errorMessage);
        }
        // Finish is reported with killVideoTransition true, unlike the plain completion path.
        onFinishPlayback(true, null);
    }

    /**
     * Builds the concurrency message twice from the same inputs, differing only in the final flag:
     * the false variant is kept in errorMessage for the detail dialog, the true variant goes on
     * the overlay. The overlay code is -2 when streamLimit is positive and -3 otherwise, which
     * decides in errorInfoViewCallbacks whether the second button opens that dialog. Example:
     * streamLimit 2 gives -2, streamLimit 0 gives -3.
     */
    public void showPrmConcurrencyError(int streamLimit, List<IdTitle> devicesCurrentlyPlaying) {
        // Needs the activity's playback background view to have been found in onRootViewCreated.
        Context context = mPlaybackBackground.getContext();

        errorMessage = PRMManager.buildConcurrencyProblemErrorMessage(
                streamLimit,
                devicesCurrentlyPlaying,
                ", ",
                context,
                false);

        showErrorInfo(
                (streamLimit > 0) ? -2 : -3,
                PRMManager.buildConcurrencyProblemErrorMessage(
                        streamLimit,
                        devicesCurrentlyPlaying,
                        ", ",
                        context,
                        true));
    }

    /**
     * Maps overlay buttons to actions by error code: -1 unlocks parental control and restarts the
     * last request from position 0, 49 and 50 retry, -2 with button2 shows the stored concurrency
     * message in the guidance container, and every other case goes back.
     */
    private FullscreenOverlayInfoView.Callbacks errorInfoViewCallbacks = new FullscreenOverlayInfoView.Callbacks() {
        @Override
        public void onButtonClicked(int tagD, int errorCode) {
            ItvLog.d(TAG, "FullscreenOverlayInfoView.onButtonClicked() tagOrErrorCode=" + errorCode);
            if (errorCode == -1) {
                unlockParentalInPlayback(lastPlaybackRequestedVideo).subscribe(new Promise.UICallback<CommonInfo>(PlaybackFragment.this) {
                    @Override
                    protected void onArrival(CommonInfo item) {
                        // The field is read again when the unlock resolves; if it is null by then
                        // nothing is started.
                        if (lastPlaybackRequestedVideo != null) {
                            SingleActivity.startPlayback(getActivity(), lastPlaybackRequestedVideo, 0, lastPlaybackRequestedPlayMode);
                        }
                    }

                    @Override
                    protected void onError(Exception error) {
                    }
                });
            } else if (errorCode == 49 || errorCode == 50) {

                retryPlayback();
            } else if (errorCode == -2) {
                if (tagD == R.id.button2) {
                    ErrorFragment errorFragment = ErrorFragment.newInstance(
                            errorMessage,
                            null,
                            false,
                            0,
                            getString(R.string.generic_btn_ok),
                            false
                    );

                    // The dialog's OK button goes back; dismissing it with the back key adds
                    // nothing further.
                    errorFragment.setCallbacks(new ErrorFragment.Callbacks() {
                        @Override
                        public void onButtonClicked() {
                            PlaybackFragment.this.onBackPressed();
                        }

                        @Override
                        public void onDismissByBackKey() {
                            // Not implemented
                        }
                    });

                    displayPlaybackGuidanceFragmentMainContainer(errorFragment);
                } else {
                    PlaybackFragment.this.onBackPressed();
                }
            } else {
                PlaybackFragment.this.onBackPressed();
            }
        }

        @Override
        public boolean checkIfIamOnTop() {
            // The overlay treats itself as on top only while playback is in front and no guidance
            // fragment covers it.
            return isPlaybackToFront() && !isPlaybackGuidanceFragmentShown();
        }
    };

    /**
     * Code 99991 skips the overlay and only ends buffering. Otherwise, without an internet
     * connection the code becomes 49, and with one a player-specific message replaces the given
     * one. Example: offline with code 50 shows code 49 and the original message. getPlayer() must
     * return a SharedPlayer for the cast below.
     */
    private void showErrorInfo(int errorCode, CharSequence currentErrorMessage) {
        if (errorCode != 99991) {
            // check current app connection
            int errorCodeCurrent = errorCode;
            CharSequence errorMessageCurrent = currentErrorMessage;
            if (!SharedUtils.isConnectedToInternet(getActivity())) {
                errorCodeCurrent = 49;
            } else {
                // playback errors from player
                SharedPlayer player = (SharedPlayer) getPlayer();
                if (player.hasPlaybackErrorCode()) {
                    errorMessageCurrent = player.getPlayerErrorCodeMessage();
                }
            }
            errorInfoView.setData(this.lastPlaybackRequestedVideo, getCurrentChannelLineupName(), managersHolder, errorCodeCurrent, errorMessageCurrent);
            errorInfoView.show(true);
            // The same description is passed to tryShowNonFullscreenError, which toasts it only
            // while in-app PiP is active and the text is not empty.
            tryShowNonFullscreenError(ErrorCodeInfoData.Companion.create(errorCodeCurrent, errorMessageCurrent, getResources()).getDescription());
        }

        // Buffering is switched off on every path, including 99991.
        onBufferingStateChanged(false);
    }

    private void tryShowNonFullscreenError(CharSequence errorMessage) {
        FragmentActivity activity = getActivity();
        if (activity instanceof SingleActivity) {
            SingleActivity singleActivity = (SingleActivity) activity;


            if (!TextUtils.isEmpty(errorMessage) && singleActivity.getInappPipHelper().isInPIP()) {
                Toast.makeText(singleActivity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Order matters: ensureCorrectPlayer sets mPlayer before the adapter and seek provider are
     * built around it, and initializeGlue needs both. mSelectedVideo is still null here, so
     * ensureCorrectPlayer finds no resource and creates a MinervaPlayerImpl.
     */
    private void initializePlayer() {
        ensureCorrectPlayer();

        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        this.mPlayerAdapter = new CustomPlayerAdapter(getActivity(), mPlayer, audioManager, this);

        mSeekProvider = new SeekDataProvider(getContext(), mPlayer, mPlayerAdapter);

        initializeGlue();
    }

    public void setPlaybackStarted(boolean isPlaybackStarted) {
        this.isPlaybackStarted = isPlaybackStarted;
    }

    /**
     * Starts the selected content: tells the delegate whether to keep playback behind (same
     * channel, or params ask so), sets glue titles, optionally shows curtain and schedule info,
     * re-selects the player, then starts the adapter and reports the stream. A null
     * fullScreenInfoVisible is decided here: info is shown for a channel change and not when
     * staying on the same channel.
     */
    private void startPlayback(boolean areSameChannelPrograms, boolean showCurtain, Boolean fullScreenInfoVisible, ExtraStartPlaybackParams params) {
        boolean ignoreBookmark = false;
        setPlaybackStarted(false);
        if (playbackDelegate != null) {
            boolean dontBringPlaybackToFront = params != null ? params.isDontBringPlaybackToFront() : false;
            playbackDelegate.onPlaybackRequested(areSameChannelPrograms || dontBringPlaybackToFront);
        }

        final DetailedInfoProvider infoProvider = ItvSession.getInstance().getSessionData().getInfoProvider();
        String title = infoProvider.getMainTitle(mSelectedVideo);
        String subTitle;

        mPlayerGlue.setTitle(title);
        // The season and episode title is preferred; genre text is used only when that is empty
        // and the content carries genres, otherwise no subtitle is set here.
        if (!TextUtils.isEmpty((subTitle = infoProvider.getSeasonEpisodeFullTitle(getActivity(), mSelectedVideo)))) {
            mPlayerGlue.setSubtitle(subTitle);
        } else if (mSelectedVideo instanceof Genre) {
            mPlayerGlue.setSubtitle(infoProvider.getGenres((Genre) mSelectedVideo, 2));
        }
        if (audioSubtitlesHelper != null) {
            audioSubtitlesHelper.onNewPlaybackStart();
        }
        if (showCurtain) {
            showCurtain();
        }

        if (fullScreenInfoVisible == null) {
            fullScreenInfoVisible = !areSameChannelPrograms;
        }

        if (fullScreenInfoVisible) {
            if (playbackDelegate != null) {
                playbackDelegate.showScheduleInfo();
            }
        }

        // Runs before mPlayerAdapter.start because mSelectedVideo and mMode have just changed, and
        // the adapter must start on the player that suits the new resource.
        ensureCorrectPlayer();
        boolean useExternalWorkaround = false;

        if (params != null) {
            // The force-restart flag is handed to the adapter as its useExternalWorkaround
            // argument.
            useExternalWorkaround = params.isForcePlaybackRestart();
            ignoreBookmark = params.isIgnoreBookmark();
        }
        mPlayerAdapter.start(mSelectedVideo, mPlayableResource, mMode, mPosition, areSameChannelPrograms, useExternalWorkaround, this.mSecondaryResourcePromise);
        mPlayerAdapter.setIgnoreBookmark(ignoreBookmark);// start playback without bookmark if requested

        // Reports the resource to TrackingDataManager after the adapter has been started; a
        // failure there surfaces as a RuntimeException from requestStream.
        requestStream(mPlayableResource);
    }

    /**
     * Picks the player class for the resource of mSelectedVideo in mMode. Native serves encrypted
     * multicast, any multicast when the multicast library is unsupported, and encrypted HLS when
     * SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE is set; all else, including no resource, gets
     * MinervaPlayerImpl. Example: unencrypted IGMPV3 with library support yields Minerva, the same
     * stream encrypted yields native.
     */
    private void ensureCorrectPlayer() {
        boolean shouldCreateNativePlayer = false;
        boolean shouldCreateMinervaPlayer = false;
        boolean protocolIsMulticast = false;
        boolean protocolIsEncrypted = false;
        boolean protocolIsNonEncryptedHLS = false;

        PlayableResource ensureCorrectPlayerResource = mSelectedVideo != null? PlaybackUtils.getPlaybackResource(mSelectedVideo, mMode, this.mPlayableResource) : null;
        if (ensureCorrectPlayerResource != null) {
            protocolIsEncrypted = ensureCorrectPlayerResource.isEncrypted();
            // protocolIsNonEncryptedHLS is set for every HLS resource; encryption is tested
            // through protocolIsEncrypted, and other protocols leave both protocol flags false.
            switch (ensureCorrectPlayerResource.getPlayableProtocol()) {
                case HLS:
                    protocolIsNonEncryptedHLS = true;
                    break;
                case IGMP:
                case IGMPV3:
                    protocolIsMulticast = true;
                    break;
            }
        }
        shouldCreateNativePlayer = (protocolIsEncrypted && protocolIsMulticast);
        shouldCreateNativePlayer |= protocolIsMulticast && !PlayableImpl.SUPPORT_MULTICAST_PLAYER_LIBRARY;
        shouldCreateNativePlayer |= protocolIsEncrypted && protocolIsNonEncryptedHLS && PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE;
        shouldCreateMinervaPlayer |= !shouldCreateNativePlayer;

        MinervaPlayer player = null;
        // A new player is built only when the current one is of the wrong class, so repeated calls
        // for the same kind of stream keep the existing instance.
        if (shouldCreateNativePlayer && !(mPlayer instanceof NativePlayerImpl)) {
            player = new NativePlayerImpl(getContext());
        } else if (shouldCreateMinervaPlayer && !(mPlayer instanceof MinervaPlayerImpl)) {
            player = new MinervaPlayerImpl(getActivity());
        }

        if (player != null) {
            // The old player's subtitle view is removed before destroyPlayer, while mPlayer still
            // points at the old player.
            if (mPlayer != null) {
                removeSubtitleView();
                mPlayer.destroyPlayer();
            }
            mPlayer = player;
            player.onAttach(getActivity());

            if (mVideoSurface != null) {
                mVideoSurface.setVisibility(View.INVISIBLE);
                mVideoSurface.setVisibility(View.VISIBLE);
                // The surface view is hidden and shown again, then the new player's subtitle view
                // joins the surface's parent.
                addSubtitlesView((ViewGroup) mVideoSurface.getParent());
            }
            // A non-zero aspect ratio already set on the fragment is applied to the fresh player.
            if (videoAspectRatio != 0.0F) {
                player.setVideoAspectRatio(videoAspectRatio);
            }

            // Seek provider and adapter held the old player and are repointed; the null checks
            // cover the first call from initializePlayer, when neither exists yet.
            if (mSeekProvider != null) {
                mSeekProvider.setPlayer(player);
            }
            if (mPlayerAdapter != null) {
                mPlayerAdapter.setPlayer(player);
            }
            setPlayerAnalyticsListenerIfNeeded();
        }
    }

    /**
     * Installs the analytics listener only when the settings ask for the analytics view, and
     * clears it otherwise.
     */
    private void setPlayerAnalyticsListenerIfNeeded() {
        if (mPlayer != null) {
            mPlayer.setAnalyticsListener(playerAnalyticsSettings.shouldShowPlayerAnalyticsView() ? analyticsListener : null);
        }
    }

    private void clearPlayerAnalyticsListener() {
        if (mPlayer != null) {
            mPlayer.setAnalyticsListener(null);
        }
    }

    /**
     * Called in cases when the playback should be stopped.
     * Reports the end of playback to the delegate.
     */
    private void onFinishPlayback(boolean killVideoTransition, ExtraStopPlaybackParams params) {
        // The parental check is cancelled and any seek stopped even when no delegate is set or
        // reporting is turned off.
        playbackHandler.cancelParentalCheck();
        if (playbackDelegate != null && mReportFinishPlayback) {
            playbackDelegate.onFinishPlayback(killVideoTransition, params);
        }
        scheduleSeekStop();
    }


    public boolean isRecording() {
        return isRecording;
    }

    private void addRSButtons() {
        // if now playing the program is recordable (not currently recording or future recording)
        // set the start/stop recording button..
        addRSButtons(false);
    }

    /**
     * Refreshes the record and stop buttons. For a recordable TV asset the record task is fetched
     * only when the overlay is visible or a toggle is waiting; otherwise the buttons use the
     * cached isRecording and the fetch is deferred through mIsPendingRSButtonsUpdate.
     * Non-recordable content clears both buttons and any pending refresh.
     */
    private void addRSButtons(final boolean isCalledAfterRecStateChange) {
        if (isRecordableAsset() && mSelectedVideo instanceof ItvTvAssetObject) {
            if (isCalledAfterRecStateChange || isControlsOverlayVisible()) {
                mIsPendingRSButtonsUpdate = false;
                hope(((TvProgram) mSelectedVideo).getFutureTaskPromise()).subscribe(new Promise.UICallback<RecordingsDataManager_v3.RecordChunk>(PlaybackFragment.this) {
                    @Override
                    protected void onArrival(RecordingsDataManager_v3.RecordChunk recordChunk) {

                        ItvLog.d(TAG, "addRSButtons | mSelectedVideo.getFutureTaskPromise().onArrival()");
                        ongoingRecTask = recordChunk;
                        // A task counts as recording unless it is null or its status is
                        // TASK_DISABLED.
                        isRecording = (recordChunk != null && recordChunk.status != ScheduleStatus.TASK_DISABLED);


                        mPlayerGlue.setRecordable(true,
                                isRecording,
                                true);

                        // When a record key started this refresh, the toggle runs only now,
                        // against the fresh task state.
                        if (isCalledAfterRecStateChange) {
                            mPlayerGlue.toggleRecordingState();

                        }

                    }

                    @Override
                    protected void onError(Exception error) {
                        ItvLog.d(TAG, "addRSButtons | mSelectedVideo.getFutureTaskPromise().onError()");
                        // On failure the buttons are disabled but the previously known isRecording
                        // value is passed on.
                        mPlayerGlue.setRecordable(false, isRecording, false);
                    }
                });
            } else {
                mIsPendingRSButtonsUpdate = true;
                mPlayerGlue.setRecordable(true,
                        isRecording,
                        true);
            }
        } else {
            mIsPendingRSButtonsUpdate = false;
            mPlayerGlue.setRecordable(false, false, false);
        }
    }

    /**
     * With a refresh pending, the toggle is deferred into addRSButtons(true) so it acts on fetched
     * state; otherwise the glue toggles at once.
     */
    private void toggleRecordingState() {
        if (mIsPendingRSButtonsUpdate) {
            addRSButtons(true);
        } else {
            mPlayerGlue.toggleRecordingState();
        }
    }

    /**
     * Smart highlights are excluded even though they are TV programs, and the recordings manager
     * must have arrived through managerHolderCallback.
     */
    private boolean isRecordableAsset() {
        return (mSelectedVideo instanceof TvProgram) &&
                !(mSelectedVideo instanceof ItvSmartHighlightObject) &&
                managersHolder != null &&
                managersHolder.recordings_v3 != null &&
                RecordingsDataManager_v3.isRecordable(mSelectedVideo);
    }

    /**
     * Example: with thumbnails enabled, KEYCODE_MEDIA_REWIND comes back as KEYCODE_DPAD_LEFT and
     * takes the DPAD seek branch in dispatchKeyEvent; every other key, and every key with
     * thumbnails off, is returned unchanged.
     */
    private int remapKeys(int keyCode) {
        if (CONFIG_USE_THUMBS) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    break;
                default:
                    break;
            }
        }
        return keyCode;
    }

    protected boolean isPlaybackGuidanceFragmentShown() {
        FragmentActivity activity = getActivity(); // Sometimes activity is null.
        // Looks for the guidance container by tag in the activity's fragment manager; with no
        // activity it counts as not shown.
        return activity != null && activity.getSupportFragmentManager().findFragmentByTag(GuidanceContainerFragment.TAG) != null;

    }

    /**
     * Returns true for keys consumed here and false to let normal handling continue. The error
     * overlay and any guidance fragment take no keys here at all. Down events for record, F5,
     * captions, play/pause, play, pause, stop and info are consumed at once so each acts only on
     * its key-up. During free preview the listed media and record keys are swallowed without
     * action and other keys pass on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (errorInfoView.isShowing()) {
            return false;
        }

        // nothing if the playback (guidance fragment) is shown
        if (isPlaybackGuidanceFragmentShown()) {
            return false;
        }

        // Remapping happens before every check below, so with thumbnails on, rewind and
        // fast-forward are treated as DPAD keys throughout.
        int keyCode = remapKeys(event.getKeyCode());

        // isKeyAction means key-up; most actions fire on key-up, while seeking and trick-play
        // start on key-down.
        boolean isKeyAction = event.getAction() == KeyEvent.ACTION_UP;

        // leave fast forward / rewind mode on key down of other keys
        if (!isKeyAction) {
            // Any key-down other than centre, play/pause, fast-forward and rewind leaves
            // fast-forward or rewind mode before the key is handled.
            exitFFWRewindMode(keyCode);
        }

        //if one of the buttons is already pressed - prevent double action
        if (isAdditionalButtonAction(keyCode) && !isKeyAction) {
            return true;
        }

        // handling buttons on full screen live tv with restrictions
        if (isProgramInFreePreview()) {
            return (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_RECORD ||
                    keyCode == KeyEvent.KEYCODE_F5 ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        }

        switch (keyCode) {
            // DPAD LEFT or DPAD RIGHT skip backward / forward unless the controls overlay is visible
            // and the original key was the same DPAD key

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isPlaybackToFront()) {
                    // The progressive skip is told whether the key is held: true on key-down,
                    // false on key-up.
                    mPlayerGlue.progressiveSkip.setKeyAction(!isKeyAction);
                    // Seeks backward on key-down unless the binge prompt is up or a seek is
                    // running. With controls visible this only happens for a CustomKeyEvent whose
                    // original key is not DPAD_LEFT; otherwise false lets the overlay move focus.
                    if (!isKeyAction && !isBingeVisible() && !isInSeek() && (!isControlsOverlayVisible() || ((event instanceof CustomKeyEvent) && ((CustomKeyEvent) event).getOriginalEventKey() != KeyEvent.KEYCODE_DPAD_LEFT))) {

                        focusProgressBar();
                        mPlayerGlue.getSeekViewHolder().onBackward();
                        return true;
                    }
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isPlaybackToFront()) {
                    mPlayerGlue.progressiveSkip.setKeyAction(!isKeyAction);
                    // Mirror of the left case, seeking forward.
                    if (!isKeyAction && !isBingeVisible() && !isInSeek() && (!isControlsOverlayVisible() || ((event instanceof CustomKeyEvent) && ((CustomKeyEvent) event).getOriginalEventKey() != KeyEvent.KEYCODE_DPAD_RIGHT))) {
                        focusProgressBar();
                        mPlayerGlue.getSeekViewHolder().onForward();
                        return true;
                    }
                }
                return false;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Rewind starts on key-down while in front and no binge is shown; a key-up or any
                // other state breaks out and returns false.
                if (isPlaybackToFront() && !isKeyAction && !isBingeVisible()) {
                    focusProgressBar();
                    mPlayerGlue.rewind();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (isKeyAction) {
                    // Live content without network pause support shows the interaction-disabled
                    // toast instead of toggling.
                    if (isPauseEnabled()) {
                        mPlayerGlue.togglePlayPauseFromKeyCode(getActivity());
                    } else {
                        showInteractionDisabledToast();
                    }
                }
                // Play/pause is consumed on both down and up whether or not it acted.
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isKeyAction) {
                    mPlayerGlue.playFromKeyCode(getActivity());
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isKeyAction) {
                    if (isPauseEnabled()) {
                        mPlayerGlue.pauseFromKeyCode(getActivity());
                    } else {
                        showInteractionDisabledToast();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (isKeyAction) {
                    mPlayerGlue.toggleStopFromKeyCode();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (isPlaybackToFront() && !isKeyAction && !isBingeVisible()) {
                    focusProgressBar();
                    mPlayerGlue.fastForward();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                // Record is consumed only for recordable assets; on other content it breaks out
                // and returns false.
                if (isRecordableAsset()) {
                    if (isKeyAction) {
                        toggleRecordingState();
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_CAPTIONS:
                if (isKeyAction && isPlaybackToFront() && !isBingeVisible()) {
                    toggleSubCcSelection();
                }
                return true;
            case KeyEvent.KEYCODE_F5:
                if (isKeyAction) {
                    // F5 restarts the stream on key-up.
                    mPlayerAdapter.restartStream();
                }
                return true;
            case KeyEvent.KEYCODE_INFO:
                if (isKeyAction) {
                    // In front, info opens details for the playing content unless a binge prompt
                    // or smart highlight is up; in background it opens details for the asset
                    // focused in the activity.
                    if (isPlaybackToFront()) {
                        if (!isBingeVisible() && !(mSelectedVideo instanceof ItvSmartHighlightObject)) {
                            showInfo();
                        }
                    } else {
                        showFocusedAsset();
                    }
                }
                return true;
        }
        return false;
    }

    private void exitFFWRewindMode(int keyCode) {
        // Keys that drive trick-play themselves are excluded so pressing them again does not end
        // the mode.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER &&
                keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE &&
                keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD &&
                keyCode != KeyEvent.KEYCODE_MEDIA_REWIND &&
                mPlayerAdapter.isInFastForwardRewind()) {
            mPlayerAdapter.exitFastForwardRewind();
        }
    }

    /**
     * Clears the pause-button focus flag, resets row focus and shows the controls so seeking
     * starts from the progress bar; does nothing while playback is behind other screens.
     */
    private void focusProgressBar() {
        if (isPlaybackToFront()) {
            mPlayerGlue.setFocusPauseButton(false);
            resetFocus();
            showControlsOverlay(false);
        }
    }

    /**
     * Keys whose key-down is consumed early in dispatchKeyEvent so their action runs only once, on
     * key-up.
     */
    private static boolean isAdditionalButtonAction(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD ||
                keyCode == KeyEvent.KEYCODE_F5 ||
                keyCode == KeyEvent.KEYCODE_CAPTIONS || isAdditionalButtonActionInBackgroundPlayback(keyCode));
    }

    /**
     * Opens the audio and subtitle options when the player has subtitle tracks; otherwise toasts
     * msg_no_subtitles and hides the controls.
     */
    private void toggleSubCcSelection() {
        boolean hasSubtitles = mPlayer.hasSubtitleTracks();
        if (hasSubtitles) {
            displayAudioAndSubtitleOptions();
        } else {
            toast(R.string.msg_no_subtitles, Toast.LENGTH_LONG);
            hideControlsOverlay(false);
        }
    }

    /**
     * Shows the controls with record focused, then sets the buttons to recordable, not recording,
     * with the last flag false before requesting a recording of mSelectedVideo with the cached
     * task. Insufficient quota opens the quota fragment and flags the activity to return to full
     * screen at the current back-stack depth. Both outcomes end in refresh(), which re-reads the
     * task.
     */
    public void startRecording() {
        showControlsOverlay(false);
        focusOnRecordButton();
        if (managersHolder.recordings_v3 == null) {
            return;
        }
        mPlayerGlue.setRecordable(true, false, false);
        Promise recordPromise = managersHolder.recordings_v3.promiseRecord(mSelectedVideo, ongoingRecTask);
        recordPromise.subscribe(new Promise.UICallback<String>(this) {
            @Override
            protected void onArrival(String item) {
                showConfirmation(R.string.recording);
                ItvLog.d(TAG, "startRecording()." + recordPromise.getTag() + ".onArrival()");
                refresh();
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "startRecording()." + recordPromise.getTag() + ".onError()");
                if (error instanceof InsufficientQuotaException) {
                    InsufficientQuotaFragment.showQuotaFragment((SingleActivity) getActivity(), PlaybackFragment.this, mSelectedVideo, new RecordingsDataManager_v3.RecordParameters());
                    ((SingleActivity) getActivity()).setGoBackToFullscreen(true);
                    ((SingleActivity) getActivity()).setFullscreenBackStackEntryCount(getActivity().getSupportFragmentManager().getBackStackEntryCount());
                } else {
                    showError(R.string.error_recording_start);
                }
                refresh();
            }
        });
    }

    /**
     * Like startRecording but for stopping; it reads ongoingRecTask.id, so a task must have been
     * fetched by addRSButtons first. Both outcomes end in refresh().
     */
    public void stopRecording() {
        showControlsOverlay(false);
        focusOnRecordButton();
        if (managersHolder.recordings_v3 == null) {
            return;
        }
        mPlayerGlue.setRecordable(true, true, false);
        hope(managersHolder.recordings_v3.promiseStopRecording(ongoingRecTask.id)).subscribe(new Promise.UICallback<String>(this) {
            @Override
            protected void onArrival(String item) {
                ItvLog.d(TAG, "stopRecording().promiseStopRecording().onArrival()");
                showConfirmation(R.string.stop_recording);
                refresh();
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "stopRecording().promiseStopRecording().onError()");
                showError(R.string.error_recording_stop);
                refresh();
            }
        });
    }

    public boolean isTrailer() {
        // Mode checks read the player's mode, not mMode; isTrailer is also true for any
        // ItvTrailerObject whatever the mode.
        return mPlayer != null && mPlayer.getMode() == PlayMode.TRAILER || mSelectedVideo instanceof ItvTrailerObject;
    }

    public boolean isLiveTv() {
        return mPlayer != null && mPlayer.getMode() == PlayMode.LIVE;
    }

    /**
     * RESTART_TV and CUTV additionally require an ItvTvAssetObject, so a recording played in those
     * modes reports false.
     */
    public boolean isRestartTv() {
        return mPlayer != null && mPlayer.getMode() == PlayMode.RESTART_TV && mSelectedVideo instanceof ItvTvAssetObject;
    }

    public boolean isCatchupTV() {
        return mPlayer != null && mPlayer.getMode() == PlayMode.CUTV && mSelectedVideo instanceof ItvTvAssetObject;
    }


    /**
     * Check if the played program is in free preview state.
     *
     * @return true - the program is in free preview mode
     * false - the program isn't in free preview mode
     */
    public boolean isProgramInFreePreview() {
        // Only live TV can be in free preview; the status comes from PpvUiMgr for the selected
        // content.
        if (isLiveTv() && getCurrentPlayback() != null) {
            return PpvUiMgr.getInstance().getPpvItemStatus(getCurrentPlayback()) ==
                    Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW;

        }
        return false;
    }

    public void activateDeactivateInappPip() {
        if (playbackDelegate != null) {
            playbackDelegate.activateDeactivateInappPip();
        }
    }

    public void onInappPipActivationChanged(boolean isInappPipActive) {
        if (mPlayerGlue != null) {
            mPlayerGlue.onUpdateInappPipState(isInappPipActive);
        }
    }

    @Override
    public void onVideoUpdated(CommonInfo requestedVideo, PlayMode playMode, boolean firstTimeInitialization) {
        this.lastPlaybackRequestedVideo = requestedVideo;
        this.lastPlaybackRequestedPlayMode = playMode;
        errorInfoView.hide(false);
        if (firstTimeInitialization) {
            onPlaybackRequestStart(requestedVideo, playMode);
        }
    }

    private void onPlaybackRequestStart(CommonInfo video, PlayMode playMode) {
        // A live program is replaced by its channel, so moving between programs of the same
        // channel is not treated as a new request; the comparison below is by reference.
        if ((video instanceof TvProgram) && playMode == PlayMode.LIVE) {
            video = ((TvProgram) video).getChannel();
        }

        if (lastInitialPlaybackRequestedVideo != video) { // video never requested OR differs from last requested
            lastInitialPlaybackRequestedVideo = video;
            // Mutes only an unmuted adapter and remembers that it did, so onPlaybackStart or a
            // details-only update can unmute it again.
            if (!mPlayerAdapter.isMuted()) {
                mIsMutedOnPlaybackChange = true;
                mPlayerAdapter.mute();
            }

            // the buffer spinner can be hidden by configuration
            final boolean hideBufferSpinner = AndroidTvApp.getInstance().getResources().getBoolean(R.bool.hide_buffer_spinner);
            showCurtain();
            if (!hideBufferSpinner) {
                onBufferingStateChanged(true);
            }
        }
    }

    /**
     * Central entry for new content. The recently-watched update and isNewPlayback use the
     * previous mSelectedVideo and mMode, so both run before the fields are overwritten. Cancelling
     * the parental check and dismissing the binge come first so neither applies to the new
     * content.
     */
    @Override
    public void updatePlayable(
            CommonInfo newContentToPlay,
            PlayableResource playable,
            PlayMode mode,
            int position,
            ExtraStartPlaybackParams params,
            Promise<PlayableResource> resourcePromise
    ) {
        playbackHandler.cancelParentalCheck();

        addPlayableToRecentlyWatched(mSelectedVideo, newContentToPlay);
        dismissBinge();
        isBingeAlreadyShown = false;
        mPosition = position;
        // Whether the player restarts depends on content, mode and position, with the resource's
        // default start time from PadinPadoutHelper as reference.
        boolean isNewPlayback = PlaybackUtils.isNewPlayback(newContentToPlay, mode, position, PadinPadoutHelper.getDefaultStartTime(playable), mSelectedVideo, mMode);

        // Same-channel means old and new modes are both LIVE, RESTART_TV or NPLT and both programs
        // share a channel id. The curtain is skipped only for a same-channel change, except
        // RESTART_TV to RESTART_TV. Example: LIVE to RESTART_TV on channel 12 shows no curtain;
        // RESTART_TV to RESTART_TV on channel 12 shows it.
        boolean isSameChannelProgram = false;

        // if both the previous and the new content are live-like and on the same channel then...
        if ((mMode == PlayMode.LIVE || mMode == PlayMode.RESTART_TV || mMode == PlayMode.NPLT) && (mode == PlayMode.LIVE || mode == PlayMode.RESTART_TV || mode == PlayMode.NPLT)) {
            if (newContentToPlay instanceof TvProgram && mSelectedVideo instanceof TvProgram) {
                if (((TvProgram) newContentToPlay).getChannelId() == ((TvProgram) mSelectedVideo).getChannelId()) {
                    isSameChannelProgram = true;
                }
            }
        }

        // display curtain unless staying on the same channel (restart TV always shows it)
        boolean showCurtain = (
                (!isSameChannelProgram) ||
                        (mode == PlayMode.RESTART_TV && this.mMode == PlayMode.RESTART_TV)
        );

        this.mSelectedVideo = newContentToPlay;
        this.mPlayableResource = playable;
        this.mSecondaryResourcePromise = resourcePromise;
        this.mMode = mode;
        // Recording state belongs to the previous program, so it is cleared and a button refresh
        // flagged for the next overlay display.
        this.ongoingRecTask = null;
        this.isRecording = false;
        mIsPendingRSButtonsUpdate = true;

        // The mode is stored by its enum name, or null when no mode is given, as after onError
        // clears playback.
        Intent outgoingIntent = getActivity().getIntent();
        // Store the current playback in the intent
        SingleActivity.setPlayback("updatePlayable()", outgoingIntent, mSelectedVideo, mPosition, mMode != null ? mMode.name() : null);

        Boolean fullScreenInfoVisible = null;
        boolean forcePlaybackRestart = false;

        if (params != null) {
            fullScreenInfoVisible = params.getFullScreenInfoForcedVisibility();
            forcePlaybackRestart = params.isForcePlaybackRestart();
        }

        // update player with new content only if it is needed
        if (isNewPlayback || forcePlaybackRestart) {
            // A restart happens only when PlaybackUtils judges the request new or params force it;
            // otherwise details are updated in place and the running stream continues.
            if (mSeekProvider != null) {
                mSeekProvider.onResetPlayback();
            }

            if (mSelectedVideo != null) {
                startPlayback(isSameChannelProgram, showCurtain, fullScreenInfoVisible, params);
            } else {
                // A new request with no content resets the adapter's details instead of starting
                // anything.
                mPlayerAdapter.onResetDetails();
            }
        } else {
            if (mSelectedVideo != null) {
                // Same content: undo any mute from the request, refresh details, show schedule
                // info only when params force it true, and lift curtain and spinner if playback
                // already started.
                tryUnmuteIfIsMutedOnPlaybackChange();

                mPlayerAdapter.onUpdateDetails(mSelectedVideo);

                if (playbackDelegate != null && fullScreenInfoVisible != null && fullScreenInfoVisible) {
                    playbackDelegate.showScheduleInfo();
                }

                if (isPlaybackStarted() && mCurtain.getVisibility() == View.VISIBLE) {
                    hideCurtain();
                    onBufferingStateChanged(false);
                }
            }
        }
        if (mSelectedVideo != null) {
            boolean isSmartHighlight = mSelectedVideo instanceof ItvSmartHighlightObject;
            // Restart and info actions are hidden for smart highlights; the info button is also
            // hidden in UNKNOWN mode.
            mPlayerGlue.setHasRestartLiveAction(!isSmartHighlight && isRestartEnabled());
            mPlayerGlue.setStopVideoAction(mMode);
            mPlayerGlue.setHasInfoBtn(!isSmartHighlight && mMode != PlayMode.UNKNOWN);

            // The duration is announced again through the adapter's own callback because the
            // content changed.
            mPlayerAdapter.getCallback().onDurationChanged(mPlayerAdapter);

            addRSButtons();
            setHasThirdPartyAppBtn();

            setSessionMetadata();
        }

        FragmentActivity activity = getActivity();
        // The activity background is cleared unless a SingleActivity has its secondary view in
        // front; the activity must be a BaseTvActivity for the cast.
        if (!(activity instanceof SingleActivity) || !((SingleActivity) activity).isSecondaryViewToFront()) {
            ((BaseTvActivity) activity).clearBackground();
        }
    }

    /**
     * CUTV checks catch-up availability; any other mode, including null, checks restart-TV
     * availability.
     */
    public boolean isRestartEnabled() {
        if (mMode == PlayMode.CUTV) {
            return PlaybackUtils.hasCatchupTv(mSelectedVideo);
        }
        return PlaybackUtils.hasRestartTv(mSelectedVideo);
    }

    // Pause for LiveTV depends on network pause support.
    public boolean isPauseEnabled() {
        // Only LIVE depends on network pause support; every other mode allows pausing.
        if (mMode == PlayMode.LIVE) {
            return PlaybackUtils.hasNetworkPauseLiveTv(mSelectedVideo);
        }
        return true;
    }

    /**
     * Without an EPG nothing is recorded. Channels are compared by reference, and a previous live
     * channel is added only when it played longer than the manager's threshold.
     */
    private void addPlayableToRecentlyWatched(CommonInfo prevContent, CommonInfo newContent) {
        if (ItvSession.getInstance().getEpg() == null) {
            return;
        }

        RecentlyWatchedChannelManager recentlyWatchedManager = ItvSession.getInstance().getEpg().getRecentlyWatchedChannelManager();

        TvChannel prevTvChannel = FullScreenPlaybackInfo.getChannel(prevContent);
        TvChannel curTvChannel = FullScreenPlaybackInfo.getChannel(newContent);

        if (FullScreenPlaybackInfo.isLiveTv(prevContent) && prevTvChannel != null && prevTvChannel != curTvChannel) {
            // Example: threshold 10000 ms and a channel started 15000 ms ago gives 15000, so it is
            // added; 4000 ms is skipped. A time of 0 gives Long.MAX_VALUE, but the check below
            // still requires a time above 0.
            long activeChannelRatio = lastPlaybackChangeTime <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastPlaybackChangeTime;
            long minimumActiveTimeRatio = recentlyWatchedManager.getEnterRecentChannelThresholdMillis();

            if (lastPlaybackChangeTime > 0 && (activeChannelRatio > minimumActiveTimeRatio)) {
                // The recently watched list is refreshed in the activity right after the channel
                // is added; the activity must be a SingleActivity.
                recentlyWatchedManager.addChannel(prevTvChannel);
                ((SingleActivity) getActivity()).updateRecentlyWatchedFragment();
            }
        }

        // The timer restarts whenever playback moves to a different live channel, and is left
        // alone for non-live content.
        if (prevTvChannel != curTvChannel && FullScreenPlaybackInfo.isLiveTv(newContent) && curTvChannel != null) {
            lastPlaybackChangeTime = System.currentTimeMillis();
        }
    }


    public boolean isActive() {
        // Suspension overrides the player's own state, so a held player reports inactive here
        // until onResume.
        return mPlayer != null && !mIsPlayerSuspended && mPlayer.isActive();
    }

    /**
     * Needs a non-null mSelectedVideo. Publishes title, genre, year and card image, drops a year
     * that is not numeric, then republishes the stored state with freshly computed actions and
     * restarts the parental recheck.
     */
    private void setSessionMetadata() {
        ensureMediaSession();

        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        String title = mSelectedVideo.getTitle();
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        if (mSelectedVideo instanceof Genre) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_GENRE, ((Genre) mSelectedVideo).getGenre());
        }

        String year = null;
        if (mSelectedVideo instanceof VideoDetails) {
            year = ((VideoDetails) mSelectedVideo).getYear();
        } else if (mSelectedVideo instanceof TvProgram) {
            year = ((TvProgram) mSelectedVideo).getYear();
        }
        if (!TextUtils.isEmpty(year)) {
            try {
                metadata.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, Long.parseLong(year));
            } catch (NumberFormatException ignored) {
                // Do nothing
            }
        }
        int size = getResources().getDimensionPixelSize(R.dimen.playback_overlay_height);
        // The card image is requested square, sized from playback_overlay_height, and left out
        // when no URL comes back.
        String url = UIUtils.getCardImageUrl(managersHolder.edge, mSelectedVideo, size, size);

        if (!TextUtils.isEmpty(url)) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, url);
        }
        this.mSession.setMetadata(metadata.build());

        updateMediaSessionPlaybackState(mPlaybackState, getMediaSessionActions());
        playbackHandler.startParentalRecheck(mSelectedVideo, mMode);
    }

    public void exitRealPip() {
        // Only deactivates the session; it is kept for later reactivation, and the reporting task
        // stops with it.
        setMediaSessionActive(false);
    }

    /**
     * The first call creates the session, sets callback and flags, activates it and attaches its
     * controller to the activity; later calls only reactivate it.
     */
    private void ensureMediaSession() {
        if (mSession == null) {
            mSession = new MediaSessionCompat(getActivity(), getResources().getString(R.string.app_name));
            mSession.setCallback(mMediaSessionCallback);
            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            setMediaSessionActive(true);
            MediaControllerCompat.setMediaController(getActivity(), mSession.getController());
        } else {
            setMediaSessionActive(true);
        }
    }

    /**
     * Nothing happens without a session or when the state is unchanged; activating starts and
     * deactivating stops the periodic reporting task.
     */
    private void setMediaSessionActive(boolean active) {
        if (mSession == null) {
            return;
        }
        if (mSession.isActive() == active) {
            return;
        }
        ItvLog.d(TAG, "MediaSession setActive:" + active);

        mSession.setActive(active);
        if (active) {
            startPlaybackReportingService();
        } else {
            stopPlaybackReportingService();
        }
    }

    /**
     * Base actions are always present; seek, fast-forward and rewind are added when the adapter
     * allows seeking, and skips only for VOD episodes that have neighbours. Example: a seekable
     * episode with a next but no previous episode adds SEEK_TO, FAST_FORWARD, REWIND and
     * SKIP_TO_NEXT.
     */
    private long getMediaSessionActions() {
        // Supports play pause stop, search, captions & seek
        long actions = (PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED |
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_STOP);

        if (mPlayerAdapter.isSeekEnabled(false)) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO |
                    PlaybackStateCompat.ACTION_FAST_FORWARD |
                    PlaybackStateCompat.ACTION_REWIND;
        }

        if (mSelectedVideo instanceof ItvVodAssetObject) {
            ItvVodAssetObject vodAsset = (ItvVodAssetObject) mSelectedVideo;
            if (vodAsset.hasNextEpisode()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }

            if (vodAsset.hasPrevEpisode()) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
        }

        return actions;

    }

    private void startPlaybackReportingService() {
        if (mSession == null) {
            return;
        }
        // A new single-thread executor is created on every activation;
        // stopPlaybackReportingService shuts it down, and the interrupt check skips a run that was
        // already cancelled.
        mScheduledExecutorService = Executors.newScheduledThreadPool(1);

        mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!Thread.currentThread().isInterrupted()) {
                    // Stored actions of 0 mean none have been set yet or playback completed, so
                    // actions and position are computed from the current content; otherwise the
                    // stored state is republished.
                    if (mMediaSessionActions == 0) {
                        setMediaSessionPlaybackState(mPlaybackState, getMediaSessionActions(), getCurrentPosition());
                    } else {
                        updateMediaSessionPlaybackState();
                    }
                }
            }
        }, 0, MEDIA_SESSION_REPORTING_INTERVAL, TimeUnit.SECONDS);
    }

    private void stopPlaybackReportingService() {
        if (mScheduledExecutorService == null) {
            return;
        }
        // Shutdown executor
        mScheduledExecutorService.shutdownNow();
    }

    private void updateMediaSessionPlaybackState() {
        updateMediaSessionPlaybackState(mPlaybackState, mMediaSessionActions);
    }

    private void updateMediaSessionPlaybackState(int state) {
        updateMediaSessionPlaybackState(state, mMediaSessionActions);
    }

    private void updateMediaSessionPlaybackState(int state, long actions) {
        // Reads the player's current position, so the player must exist.
        setMediaSessionPlaybackState(state, actions, mPlayer.getCurrentPosition());
    }

    /**
     * The fields are updated before the session check so stored state survives until a session
     * exists. Playback speed is always 1, and exceptions from setPlaybackState are printed and
     * swallowed.
     */
    private void setMediaSessionPlaybackState(int state, long actions, long currentPosition) {
        this.mPlaybackState = state;
        this.mMediaSessionActions = actions;

        if (mSession == null) {
            return;
        }

        PlaybackStateCompat.Builder playStateBuilder = new PlaybackStateCompat.Builder();
        playStateBuilder.setState(state, currentPosition, 1);
        playStateBuilder.setActions(actions);

        try {
            mSession.setPlaybackState(playStateBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CommonInfo getCurrentPlayback() {
        return mSelectedVideo;
    }

    public PlayMode getCurrentPlayMode() {
        // Reports the player's mode, which can differ from mMode; null while no player exists.
        return mPlayer != null ? mPlayer.getMode() : null;
    }

    /**
     * Called by the info button of the player to show information for the video
     */
    public void onInfoButtonClick() {
        // Info on a trailer stops it; otherwise details open and the activity is told to return to
        // full screen at the current back-stack depth.
        if (isTrailer()) {
            stopPlayback();
        } else {
            showInfo(mSelectedVideo, true);
            ((SingleActivity) getActivity()).setGoBackToFullscreen(true);
            ((SingleActivity) getActivity()).setFullscreenBackStackEntryCount(getActivity().getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    public void showInfoIfNotTrailer() {
        if (!isTrailer()) {
            showInfo();
        }
    }

    public void showInfo() {
        showInfo(mSelectedVideo, true);
    }

    public void showInfo(CommonInfo mSelectedVideo, boolean passThroughPlayback) {
        // The parameter shadows the field of the same name, so callers choose which content is
        // shown.
        SingleActivity.presentDetails(getActivity(), mSelectedVideo, -1, passThroughPlayback);
    }

    public void showFocusedAsset() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            // Details for the focused asset pass through playback unless it is a series.
            showInfo(activity.getFocusedAsset(), !(activity.getFocusedAsset() instanceof ItvVodSeriesObject));
        }
    }


    void launchApplication() {
        // Launches only when setHasThirdPartyAppBtn resolved a link for the current content.
        if (mThirdPartyAppLink != null) {
            TvUtils.startApplication(getActivity(), mThirdPartyAppLink);

        }
    }

    /**
     * Resolves an app link for the current content from the session's app list. Only live-link
     * channels with a matching rule get a link; any other case clears it. An auto-launch rule sets
     * the button first and then launches. The button always ends up matching whether a link
     * exists, and an error hides it.
     */
    private void setHasThirdPartyAppBtn() {
        ItvSession.getInstance()
                .getSessionData()
                .getAppListPromise()
                .subscribe(new Promise.AbstractCallback<List<CommonInfo>>() {
                    @Override
                    protected void onArrival(List<CommonInfo> appList) {
                        String channelId = null;
                        String seriesId = null;
                        String vodId = null;
                        if (mSelectedVideo instanceof TvProgram) {
                            TvProgram program = (TvProgram) mSelectedVideo;
                            // Ids are matched as strings: channel and content id for TV programs,
                            // content id for VOD, and all three stay null for other content.
                            channelId = String.valueOf(program.getChannelId());
                            seriesId = String.valueOf(program.getContentId());
                        } else if (mSelectedVideo instanceof ItvVodAssetObject) {
                            ItvVodAssetObject vodObject = (ItvVodAssetObject) mSelectedVideo;
                            vodId = String.valueOf(vodObject.getContentId());
                        }

                        Pair<AppLibraryItem, AppLibraryItem.AppEvents> appRuleObject =
                                AppLibraryItem.needLaunch(
                                        AppLibraryItem.AppEvents.Source.FullScreen,
                                        appList,
                                        channelId,
                                        seriesId,
                                        vodId);

                        TvChannel playbackObject = FullScreenPlaybackInfo.getChannel(mSelectedVideo);
                        boolean isLiveLinkChannel = playbackObject != null && playbackObject.getChannelType() == TvChannelUnit.ChannelType.LIVE_LINK;

                        String iconText = null;

                        if (isLiveLinkChannel && appRuleObject != null && appRuleObject.second != null && playbackObject != null) {
                            if (appRuleObject.first != null) {
                                mThirdPartyAppLink = AppLibraryItem.constructLinkWithParams(getCurrentPlayback(), appRuleObject.first, appRuleObject.second);
                                // The app name is read with "eng", and the trickplay image
                                // location decides the button icon.
                                iconText = ((AppLibraryItem) appRuleObject.first).getName("eng"); // Fallback language as input
                                String resLoc = appRuleObject.first.getTrickplayImage();
                                updateThirdPartyIcon(getActivity(), resLoc);
                                if (appRuleObject.second.isAutoLaunch()) {
                                    mPlayerGlue.setHasThirdPartyAppBtn(mThirdPartyAppLink != null, iconText);
                                    launchApplication();
                                }
                            }
                        } else {
                            mThirdPartyAppLink = null;
                        }
                        mPlayerGlue.setHasThirdPartyAppBtn(mThirdPartyAppLink != null, iconText);

                    }

                    @Override
                    protected void onError(Exception error) {
                        mPlayerGlue.setHasThirdPartyAppBtn(false, null);
                        ItvLog.d(TAG, "Error: setHasThirdPartyAppBtn failed");
                    }
                });
    }


    private void updateThirdPartyIcon(Context context, String resLoc) {
        if (!TextUtils.isEmpty(resLoc)) {
            if (Patterns.WEB_URL.matcher(resLoc.toLowerCase()).matches()) {
                ImagePromise.forURL(resLoc).subscribe(new Promise.UICallback<ImagePromise.Result>(PlaybackFragment.this) {
                    @Override
                    protected void onArrival(ImagePromise.Result result) {
                        if (result.bitmap != null) {
                            Bitmap bitmap = result.bitmap;
                            BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
                            mPlayerGlue.setThirdPartyAppIcon(context, icon, null);
                        }
                    }

                    @Override
                    protected void onError(Exception error) {
                        ItvLog.d(TAG, "Download trickplay bar icon failed - link: ");
                        mPlayerGlue.setThirdPartyAppIcon(context, null, null);
                    }
                });
            } else if (resLoc.startsWith("font://")) {
                try {
                    int value = Integer.parseInt(resLoc.replace("font://", ""), 16);
                    mPlayerGlue.setThirdPartyAppIcon(context, null, String.valueOf((char) value));
                } catch (NumberFormatException e) {
                    // Hex that does not parse clears the icon instead of keeping a stale one.
                    ItvLog.e(TAG, "Wrong hex value for the trickplay bar font icon ");
                    mPlayerGlue.setThirdPartyAppIcon(context, null, null);
                }
            }
        } else {
            mPlayerGlue.setThirdPartyAppIcon(context, null, null);
        }
    }

    @Override
    public void setWatchedStatus(final Playable playable, final int position, final boolean watched) {
        ItvLog.d(TAG, "Setting watched to " + playable.getPlayableId());
        // Runs edge.setWatched inside a session promise; the callable returns null because there
        // is no follow-up promise, poke() starts it and hope() holds it.
        hope(ItvSession.getInstance().makePromise("Set Watched", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                managersHolder.edge.setWatched(playable, position, watched);
                return null;
            }
        })).poke();
    }

    @Override
    public void onOpenFinished() {
        // The stop action becomes usable once the player reports the open finished.
        mPlayerGlue.setStopVideoActionState(true);
    }

    @Override
    public void onPlayerPlay() {
        // Stops any seek, refreshes play/pause, keeps the screen on, restarts the parental recheck
        // and reports PLAYING.
        scheduleSeekStop();
        mPlayerGlue.refreshPlayPauseActionState();

        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        playbackHandler.startParentalRecheck(mSelectedVideo, mMode);
        updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void onPlayerPause() {
        // The activity is cast to SingleActivity; screen-on is released and the delegate told only
        // when it is attached, while the parental check, playback info and PAUSED state are
        // updated in any case.
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (playbackDelegate != null) {
                playbackDelegate.onPlaybackPause();
            }
        }
        playbackHandler.cancelParentalCheck();

        resetPlaybackData();
        updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * Notification that the playback actually started.
     */
    @Override
    public void onPlaybackStart() {
        // Order: mark started, lift the curtain, undo the request mute, tell the delegate, then
        // refresh audio and subtitle options, pad-in and pad-out, playback info and session state.
        setPlaybackStarted(true);
        hideCurtain();
        tryUnmuteIfIsMutedOnPlaybackChange();

        if (playbackDelegate != null) {
            playbackDelegate.onPlaybackStart();
        }

        updateAudioAndSubtitleOptions();
        updatePadinPadout();

        updatePlaybackData();
        updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
    }

    private void tryUnmuteIfIsMutedOnPlaybackChange() {
        // The flag is cleared before unmuting, so repeated calls unmute at most once per muted
        // request.
        if (mIsMutedOnPlaybackChange) {
            mIsMutedOnPlaybackChange = false;
            mPlayerAdapter.unmute();
        }
    }

    private void updatePadinPadout() {
        if (mPlayerGlue != null) {
            // Pad values are reset to 0 first, so content without a resource shows none; with a
            // resource the fake progress helper's milliseconds become seconds, e.g. 90000 gives
            // 90.
            mPlayerGlue.setPadinPadout(0, 0);
        }
        if (mPlayableResource != null && mPlayerGlue != null) {
            mPlayer.getDuration();

            int padin = (int) (mPlayerAdapter.getFakeProgressHelper().getPadin() / 1000);
            int padout = (int) (mPlayerAdapter.getFakeProgressHelper().getPadout() / 1000);
            mPlayerGlue.setPadinPadout(padin, padout);
        }
    }

    @Override
    public void onPlaybackComplete() {
        // Completion reports finish, removes binge and subtitle panels, resets playback info and
        // publishes STOPPED with actions 0, so the next report computes actions again.
        onFinishPlayback(false, null);
        dismissBinge();
        dismissSubtitlesPanel();
        resetPlaybackData();
        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED, 0, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN);
    }

    @Override
    public void onPlaybackRetryStart() {
        // A retry shows the curtain except for trailers and VOD; with no player mode nothing
        // changes.
        if (getCurrentPlayMode() != null) {
            switch (getCurrentPlayMode()) {
                case TRAILER:
                case VOD:
                    break;
                default:
                    showCurtain();
            }
        }
    }

    @Override
    public void onSetVideoSurface(Surface surface) {
        // The surface is always stored; it reaches the player unless suspended, and a null surface
        // is passed on even while suspended.
        this.mSurface = surface;
        if (mPlayer != null && (!mIsPlayerSuspended || surface == null)) {

            showCurtain();
            mPlayer.setVideoSurface(surface);
        }
    }


    public boolean isPlaybackToFront() {
        FragmentActivity activity = getActivity();
        return activity instanceof SingleActivity && ((SingleActivity) activity).isPlaybackToFront();
    }

    /**
     * Binge is allowed only when playing inside the app, not yet shown for this content, not
     * suspended, in front without a guidance fragment, and with the controls hidden.
     */
    private boolean shouldShowBinge() {
        return !isPlayingOutsideApp() &&
                !isBingeAlreadyShown &&
                !mIsPlayerSuspended &&
                (isPlaybackToFront() && !isPlaybackGuidanceFragmentShown()) &&
                !isControlsOverlayVisible();
    }

    private boolean isPlayingOutsideApp() {
        return mIsInPictureInPicture || isVisibleBehind();
    }

    /**
     * Queues the binge message for display.
     */
    @Override
    public void showBinge() {
        // The queue decides when the message is displayed; display() then calls showBingeFromQueue
        // with Integer.MAX_VALUE.
        DisplayableMessageQueue.getInstance().add(bingeDisplayableMessage);
    }

    @Override
    public void cancelBinge() {
        DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);
    }

    /**
     * Prefetch guarantees a promise exists, and the conditions are checked again on arrival
     * because state can change while waiting. Returns true when the request was started and false
     * when skipped at once.
     */
    private boolean showBingeFromQueue(long remainingTime) {
        if (shouldShowBinge()) {
            prefetchBinge();
            mBingeDataPromise.subscribe(new Promise.UICallback<BingeObject>(PlaybackFragment.this) {
                @Override
                protected void onArrival(BingeObject bingeObject) {
                    if (shouldShowBinge()) {
                        isBingeAlreadyShown = true;
                        presentBinge(bingeObject, remainingTime);
                    } else {
                        DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);
                    }
                }

                @Override
                protected void onError(Exception error) {
                    dismissBinge();
                    DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);
                    ItvLog.w(TAG, "onError: Failed getting binge object!", error);
                }
            });
            return true;
        } else {
            ItvLog.i(TAG, "showBingeFromQueue: Skip binge showing!");
            return false;
        }
    }

    /**
     * Adapter that lets DisplayableMessageQueue show the binge prompt and ask whether it is on
     * screen.
     */
    private DisplayableMessage bingeDisplayableMessage = new DisplayableMessage() {
        @Override
        public boolean display() {
            // Integer.MAX_VALUE means the remaining playback time is used
            return showBingeFromQueue(Integer.MAX_VALUE);
        }

        @Override
        public boolean isDisplaying() {
            return isBingeVisible();
        }
    };

    /**
     * Recurring callback for ItvSession.home(); each delivery replaces managersHolder and
     * refreshes the buttons. The recordings listener is registered only when absent or not known
     * to this manager, and an active player clears the autoplay flag. A failure removes binge and
     * subtitle panels and reports finish.
     */
    private Promise.Callback<ManagerHolder> managerHolderCallback = new Promise.UICallback<ManagerHolder>(this) {

        @Override
        protected void onArrival(ManagerHolder holder) {
            ItvLog.d(TAG, "home().onArrival()");
            managersHolder = holder;
            if ((managersHolder.recordings_v3 != null) &&
                    (recordingsDataListener == null || !managersHolder.recordings_v3.isListenerRegistered(recordingsDataListener))) {
                recordingsDataListener = new RecordingsDataManager_v3.RecordingsDataListener() {
                    @Override
                    public void onUpdate() {
                        getActivity().runOnUiThread(() -> refresh());
                    }
                };
                recordingsDataListener.setDebugTag("PlaybackFragment");
                managersHolder.recordings_v3.registerListener(recordingsDataListener);
            }
            if (isActive()) {
                SingleActivity.setAutoplay(getActivity().getIntent(), false);
            }

            refresh();
        }

        @Override
        protected void onError(Exception error) {
            ItvLog.e(TAG, "ManagerHolder failure ", error);

            dismissBinge();
            dismissSubtitlesPanel();
            onFinishPlayback(false, null);
        }
    };

    /*
    Prefetches the binge data for the current content.
    */
    @Override
    public void prefetchBinge() {
        if (mBingeDataPromise == null) {
            // The binge request uses the player's current content, cast to Playable, and the
            // parental lock state; managersHolder must already have arrived.
            mBingeDataPromise = managersHolder.edge.createBingePromise((Playable) mPlayer.getCurrentContent(), managersHolder.parental.isLocked());
            mBingeDataPromise.poke();
        }
    }

    private void reportVisibility() {
        // Lets the adapter know that overlay or info visibility may have changed.
        if (mPlayerAdapter != null) {
            mPlayerAdapter.onPlaybackInfoDisplayed();
        }
    }

    public void setPlaybackDelegate(PlaybackDelegate playbackDelegate) {
        this.playbackDelegate = playbackDelegate;
    }

    private void initializeGlue() {
        // The glue starts with auto-hide enabled and seeking disabled, and gets the seek provider
        // for when seeking is enabled.
        mPlayerGlue = new VideoPlayerGlue(getActivity(), mPlayerAdapter, this);

        mPlayerGlue.setControlsOverlayAutoHideEnabled(true);
        mPlayerGlue.setHost(new VideoFragmentGlueHost(this));
        mPlayerGlue.setSeekEnabled(false);
        mPlayerGlue.setSeekProviderOnSeekEnabled(mSeekProvider);
    }

    @Override
    public void showControlsOverlay(boolean runAnimation) {
        // requireActivity throws while detached; the zapping progress bar and duration are hidden
        // on every call.
        final SingleActivity singleActivity = (SingleActivity) this.requireActivity();
        singleActivity.hideZappingProgressBarAndTimeDuration();
        // Controls are refused during an EAS message, with no content, during autoplay or on an
        // EAS channel; in those cases an open overlay is closed instead.
        if (!mEasInfoVisible
                && mSelectedVideo != null
                && getActivity() != null
                && !SingleActivity.isAutoPlay(getActivity().getIntent())
                && !TvChannelUnit.ChannelType.isEasChannel(mSelectedVideo)) {
            super.showControlsOverlay(runAnimation);
            if (mPlayerGlue != null) {
                mPlayerGlue.refreshPlayPauseActionState();
            }
            // Carries out a recording-button refresh deferred while the overlay was hidden.
            if (mIsPendingRSButtonsUpdate) {
                addRSButtons();
            }
            reportVisibility();
            // Recently watched channels open with the overlay for live-style content;
            // tryFocusOnFistRecentlyWatchedItem decides the first item's focus.
            if (shouldShowRecentlyWatchedChannels()) {
                ((SingleActivity) getActivity()).showRecentlyWatchedFragment(tryFocusOnFistRecentlyWatchedItem);
            }

            if (playbackDelegate != null) {
                playbackDelegate.onControlsOverlayDisplayed();
            }
        } else {                    // Close the overlay controlls if it's opened.
            if (isControlsOverlayVisible()) {
                hideControlsOverlay(false);
            }
        }
    }

    /**
     * Recently watched channels are shown for TV programs that are neither recordings nor smart highlights.
     */
    public boolean shouldShowRecentlyWatchedChannels() {
        if (mSelectedVideo instanceof ItvSmartHighlightObject) {
            return false;
        }
        return mSelectedVideo instanceof TvProgram && !(mSelectedVideo instanceof TvRecording);
    }

    @Override
    protected void onUserSeekStarted() {
        // Seek hooks reach the player only with thumbnails enabled.
        if (CONFIG_USE_THUMBS) {
            mPlayer.onUserSeekStarted();
        }
    }

    @Override
    protected void onUserSeekPositionChanged(long time) {
        if (CONFIG_USE_THUMBS) {
            mPlayer.onUserSeekPositionChanged(time);
        }
    }

    @Override
    protected void onUserSeekFinished(boolean seekSucceeded) {
        if (CONFIG_USE_THUMBS) {
            mPlayer.onUserSeekFinished(seekSucceeded);
        }
    }


    /**
     * Hides MediaControlOverlay
     */
    @Override
    public void hideControlsOverlay(boolean runAnimation) {
        // Order: recently watched closes first, the seek stops before the parent hides the
        // controls, visibility is reported, pause-button focus is restored, and the adapter is
        // told last.
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.hideRecentlyWatchedFragment(runAnimation);
        }

        scheduleSeekStop();
        super.hideControlsOverlay(runAnimation);

        reportVisibility();
        // Force the focus back on the pause button for the next time the controls overlay is shown.
        if (getVerticalGridView() != null && !mPlayerGlue.isFocusPauseButton())
            mPlayerGlue.setFocusPauseButton(true);
        if (mPlayerAdapter != null) {
            mPlayerAdapter.onHideControlsOverlay();
        }
    }


    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPicture) {
        super.onPictureInPictureModeChanged(inPictureInPicture);

        // Entering PiP hides the controls; leaving shows them animated only when playback is in
        // front.
        if (inPictureInPicture) {
            hideControlsOverlay(false);
        } else if (isPlaybackToFront()) {
            showControlsOverlay(true);
        }
    }

    private String getCurrentChannelLineupName() {
        return playbackDelegate != null ? playbackDelegate.getCurrentChannelLineupDisplayName() : null;
    }

    /*
     * Pause/Suspend the playback
     */
    @Override
    public void onPause() {
        ItvLog.d(TAG, "onPause, " + getActivity());

        // Sampled before the session check, which reads it through isPlayingOutsideApp.
        mIsInPictureInPicture = TvUtils.isInPictureInPicture(getActivity());

        //stop publishing state when player is suspended (paused, visible behind or inapp/real pip)
        //for outsideApp playback still continue publishing mediasesion info for pip notification overlay
        if (!isPlayingOutsideApp() && mSession != null && mSession.isActive()) {
            setMediaSessionActive(false);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ItvLog.d(TAG, "onResume, " + getActivity());

        // The player is reattached to the activity on every resume, before a suspended selection
        // is restored.
        if (mPlayer != null) {
            mPlayer.onAttach(getActivity());
        }

        // A suspended player with content gets its session metadata, stored surface and stream
        // report back before the suspension flags are cleared.
        if (mIsPlayerSuspended && mSelectedVideo != null) {
            setSessionMetadata();
            if (mSurface != null) {
                mPlayer.setVideoSurface(mSurface);
            }
            if (mPlayableResource != null) {
                requestStream(mPlayableResource);
            }
        }
        mIsPlayerSuspended = false;
        mIsInPictureInPicture = false;
        if (mSession != null) {
            setMediaSessionActive(true);
        }

        // Held through hope(), so the promise follows the hopes holder.
        Promise<ManagerHolder> promise = hope(ItvSession.getInstance().home());

        // The callback is recurring => first unregister it and then to register
        promise.unsubscribe(managerHolderCallback);
        promise.subscribeRecurring(managerHolderCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The HDMI receiver is active only between onStart and onStop.
        registerReceivers();
    }

    @Override
    public void onStop() {
        // Order: binge subscription dropped, parental check cancelled, session released, receiver
        // removed, parent stopped, player suspended. Since the session is already null,
        // suspendPlayer's deactivation step finds nothing to do.
        ItvLog.d(TAG, "onStop");

        if (mBingeDataPromise != null) {
            mBingeDataPromise.unsubscribe(this);
        }

        playbackHandler.cancelParentalCheck();

        if (mSession != null) {
            mSession.release();
            mSession = null;
        }

        unregisterReceivers();     // HDMI unregister

        super.onStop();

        suspendPlayer();
    }

    /**
     * An active player is handed to the application with the activity and marked suspended, so
     * onDestroy does not uninitialise it; autoplay is set when playback is not in front. An
     * inactive player is not held and the flag stays unset.
     */
    private void suspendPlayer() {
        setPlaybackStarted(false);

        if (mSession != null && mSession.isActive()) {
            setMediaSessionActive(false);
        }

        if (mPlayer != null && mPlayer.isActive()) { // suspend the player if it is initialized and active..
            mIsPlayerSuspended = true;
            Activity activity = getActivity();
            if (activity != null) {
                AndroidTvApp.getInstance().holdPlayer(mPlayer, activity);

                boolean isAutoStart = !isPlaybackToFront();
                SingleActivity.setAutoplay(activity.getIntent(), isAutoStart);
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        // Milliseconds become whole seconds: 125400 gives 125.
        return (int) (mPlayer.getCurrentPosition() / 1000);
    }

    @Override
    public void cancelPlaybackRequest() {
        if (mPlayer != null) {
            mPlayer.cancelPlaybackRequest();
        }
    }

    public void mute() {
        if (mPlayer != null) {
            mPlayer.mute();
        }
    }

    public void unmute() {
        if (mPlayer != null) {
            mPlayer.unmute();
        }
    }

    @Override
    public void onDestroyView() {
        ItvLog.d(TAG, "onDestroyView, " + getActivity());

        // Drops held promises, clears view references, unregisters the recordings listener and
        // binge message, and removes analytics callbacks and listener before the parent destroys
        // the view.
        hopes.drop();
        mCurtain = null;
        mRootView = null;

        if (managersHolder != null && managersHolder.recordings_v3 != null) {
            managersHolder.recordings_v3.unregisterListener(recordingsDataListener);
            recordingsDataListener = null;
        }
        DisplayableMessageQueue.getInstance().remove(bingeDisplayableMessage);

        playerAnalyticsSettings.removeCallbacks(playerAnalyticsSettingsCallbacks);
        clearPlayerAnalyticsListener();

        super.onDestroyView();
    }

    private void registerReceivers() {
        // Registers only while an activity is attached.
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG);
        // HDMI State
        if (getActivity() != null) {
            getActivity().registerReceiver(mHDMIStateReceiver, filter);
        }
    }

    private void unregisterReceivers() {
        if ((mHDMIStateReceiver != null) && (getActivity() != null)) {
            getActivity().unregisterReceiver(mHDMIStateReceiver);
        }
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, "onDestroy(), " + getActivity());

        // Playback stops first; the player is uninitialised only when not suspended and the
        // activity is not restarting.
        stopPlayback();

        // The restarting check requires a SingleActivity; any other activity counts as not
        // restarting.
        boolean restarting = getActivity() instanceof SingleActivity && ((SingleActivity)getActivity()).isRestartingOrWillRestart();

        // If the player is inited and is not suspended then release it (if the activity is restarting keep it for later use as well)
        if (mPlayer != null && !mIsPlayerSuspended && !restarting) {
            ItvLog.d(TAG, "onDestroy, call mPlayer.destroyPlayer()");
            mPlayer.uninitPlayer();
        }

        super.onDestroy();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }


    /**
     * Stops the playback unless live TV is playing.
     */
    public void stopPlaybackIfNotLiveTv() {
        // Live TV keeps playing; other content stops unrestricted.
        if (!isLiveTv()) {
            stopPlayback(false);
        }
    }

    /**
     * Overloads fill in defaults: restrict false, killSeamless false, params null.
     */
    public void stopPlayback() {
        stopPlayback(false);
    }

    @Override
    public void stopPlayback(boolean restrict, ExtraStopPlaybackParams params) {
        this.stopPlayback(restrict, false, params);
    }

    public void stopPlayback(boolean restrict) {
        stopPlayback(restrict, false);
    }

    public void stopPlayback(boolean restrict, boolean killSeamless) {
        stopPlayback(restrict, killSeamless, null);
    }

    /**
     * Stops the player and then resets or releases the media session.
     */
    public void stopPlayback(boolean restrict, boolean killSeamless, ExtraStopPlaybackParams params) {
        // The guidance fragment is removed only while the player is active; the delegate is told
        // before anything stops.
        if (isActive()) {
            /* Removes guidance fragment and it content on a top of fragment playback */
            GuidanceContainerFragment.removeInstance(getActivity());
        }
        if (playbackDelegate != null) {
            playbackDelegate.willStopPlayback();
        }

        setPlaybackStarted(false);
        if (mPlayerAdapter != null) {
            mPlayerAdapter.stopPlayback();
        }
        // Clears every pending message of the shared handler, including parental checks.
        playbackHandler.removeCallbacksAndMessages(null);
        // Finish is reported when a session exists or params request it. A restricted stop keeps
        // the session with a "restricted" title and STOPPED state; otherwise the session is
        // released.
        if (mSession != null) {
            onFinishPlayback(killSeamless, params);
            if (restrict && mSession != null) {
                mSession.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.restricted)).build());
                setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED, 0, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN);
            } else {
                if (mSession != null) {
                    mSession.release();
                    mSession = null;
                }
            }
        } else if (params != null && params.isFinishPlaybackStop()) {
            onFinishPlayback(killSeamless, params);
        }
        // Controls are hidden and reporting stopped on every path.
        hideControlsOverlay(false);
        stopPlaybackReportingService();
    }

    @Override
    public void stopPlaybackFullScrRemain(boolean restrict) {
        // Keeps full screen by passing killSeamless true.
        stopPlayback(restrict, true);
    }

    @Override
    public boolean isDisplayingPlaybackControls() {
        return isControlsOverlayVisible();
    }

    @Override
    public boolean isPlaybackStarted() {
        // Requires both an active player and a reported start.
        return isActive() && this.isPlaybackStarted;
    }

    public void updateBookmark() {
        if (mPlayer != null) {
            mPlayer.updateBookmark();
        }
    }


    private void refresh() {
        // Needs managersHolder set; without a recordings manager the buttons are left as they are.
        if (managersHolder.recordings_v3 != null) {
            addRSButtons();
        }
    }


    private void showConfirmation(int resId) {
        toast(resId, Toast.LENGTH_SHORT);
    }

    private void showError(int resId) {
        toast(resId, Toast.LENGTH_LONG);
    }

    private void toast(int resId, int length) {
        // The text goes through ErrorStringHelper before being shown.
        Toast.makeText(
                getActivity(),
                ErrorStringHelper.getString(getActivity(), resId),
                length).show();
    }

    private void requestStream(PlayableResource playable) {
        // InstantiationException is wrapped in RuntimeException, so it propagates out of
        // startPlayback or onResume.
        try {
            TrackingDataManager.getInstance().requestStream(playable);
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onAudioStart() {
        // Options are filled on audio start only if the glue has no value yet.
        if (mPlayerGlue.isAudioAndSubtitlesActionValueNull()) {
            updateAudioAndSubtitleOptions();
        }
    }

    /**
     * Update values which indicate that the selected assets supported audio and subtitles options.
     */
    private void updateAudioAndSubtitleOptions() {
        if (mPlayer != null) {
            // The option is enabled when either audio or subtitle tracks exist.
            mPlayerGlue.setHadAudioSubtitles(mPlayer.hasAudioTracks() || mPlayer.hasSubtitleTracks());
        }
    }

    public boolean focusOnPlayPauseButton() {
        // Focus moves only while the controls are visible; otherwise false.
        if (mPlayerGlue != null && isControlsOverlayVisible()) {
            return mPlayerGlue.focusOnPlayPauseButton();
        }
        return false;
    }

    @Override
    public void resetFocus() {
        // The presenter of the first row is told to reappear, which resets its focus state.
        ItemBridgeAdapter.ViewHolder vh = (ItemBridgeAdapter.ViewHolder) getVerticalGridView().findViewHolderForAdapterPosition(0);
        if (vh != null && vh.getPresenter() instanceof PlaybackRowPresenter) {
            ((PlaybackRowPresenter) vh.getPresenter()).onReappear((RowPresenter.ViewHolder) vh.getViewHolder());
        }
    }

    private void focusOnRecordButton() {
        // Record focus moves only while playback is in front.
        if (isPlaybackToFront()) {
            mPlayerGlue.focusOnRecordButton();
        }
    }

    /**
     * Resolves at once with an error when detached, or with the video when it is not locked;
     * reuses an open ParentalFragment's unlock promise, or posts a new one into the guidance
     * container and returns its promise right away.
     */
    private Promise<CommonInfo> unlockParentalInPlayback(CommonInfo mSelectedVideo) {
        final SingleActivity activity = (SingleActivity) getActivity();
        if (activity == null) {
            return Promise.forError(new RuntimeException("Activity is null"));
        }
        if (!activity.isParentallyLocked(mSelectedVideo)) {
            return Promise.forValue(mSelectedVideo);
        }

        GuidanceContainerFragment guidanceContainerFragment = (GuidanceContainerFragment) activity.getSupportFragmentManager().findFragmentByTag(GuidanceContainerFragment.TAG);
        Fragment fragment = guidanceContainerFragment != null ? guidanceContainerFragment.getMainContainerFragmentInst() : null;

        if (fragment instanceof ParentalFragment) {
            return ((ParentalFragment) fragment).getUnlockPromise();
        }
        ParentalFragment fragment2 = ParentalFragment.newInstance(mSelectedVideo, getCurrentChannelLineupName());
        // Posted to the root view so the fragment transaction runs after this call returns.
        mRootView.post(() -> displayPlaybackGuidanceFragmentMainContainer(fragment2));
        return fragment2.getUnlockPromise();

    }

    protected void displayAudioAndSubtitleOptions() {
        audioSubtitlesHelper.displayAudioAndSubtitleOptions();
    }

    public void closePlaybackTopViews() {
        // Closes the controls and pops the guidance entry.
        hideControlsOverlay(false);
        closPlaybackGuidanceFragment();
    }

    // Remove fragment from backstack of guidance container fragment.
    private void closPlaybackGuidanceFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Pops the guidance entry together with any entries added after it, immediately.
            activity.getSupportFragmentManager().popBackStackImmediate(GuidanceContainerFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Adds on top of existing content; displayPlaybackGuidanceFragment replaces instead. Both use
     * TAG as back-stack name, so closPlaybackGuidanceFragment removes either.
     */
    private void displayPlaybackGuidanceFragmentMainContainer(Fragment fragment) {
        GuidanceContainerFragment guidanceContainerFragment = new GuidanceContainerFragment();
        guidanceContainerFragment.setMainContainerFragmentInst(fragment);
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .add(activity.getPlaybackGuidanceContainerId(), guidanceContainerFragment, GuidanceContainerFragment.TAG)
                    .addToBackStack(GuidanceContainerFragment.TAG)
                    .commit();
        }
    }

    protected void displayPlaybackGuidanceFragment(int guidanceTitle, Fragment content) {
        GuidanceContainerFragment guidanceContainerFragment = new GuidanceContainerFragment();
        guidanceContainerFragment.setGuidanceTitleString(guidanceTitle);
        guidanceContainerFragment.setRightContainerFragmentInst(content);
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(activity.getPlaybackGuidanceContainerId(), guidanceContainerFragment, GuidanceContainerFragment.TAG)
                    .addToBackStack(GuidanceContainerFragment.TAG)
                    .commit();
        }
    }

    protected void onBackPressed() {
        FragmentActivity activity = getActivity();
        // Delegates back to the activity; with no activity nothing happens.
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public void scheduleSeekStop() {
        // Stopping a seek needs the grid view, so nothing happens before the rows exist.
        if (getVerticalGridView() != null) {
            mPlayerGlue.stopSeek();
        }
    }

    @Override
    public boolean isInSeek() {
        return mPlayerGlue.isInSeek();
    }

    @Override
    public void onFastForwardRewindStateChanged(String state, boolean active) {
        mPlayerGlue.onFastForwardRewindStateChanged(state, active);
    }

    @Override
    public void onFastForwardRewindTick() {
        // Each trick-play tick calls tickle(), which shows the controls or restarts their
        // auto-hide timer.
        tickle();
    }

    @Override
    public void onForward() {
        mPlayerGlue.onForward();
    }

    @Override
    public void onBackward() {
        mPlayerGlue.onBackward();
    }

    @Override
    public long getLastUserPosition() {
        return mPlayerGlue.getLastUserPosition();
    }

    public void onAutotuneLiveOptionChanged() {
        mPlayerGlue.updateStopAction();
    }

    public VideoPlayerGlue getVideoPlayerGlue() {
        return mPlayerGlue;
    }

    /**
     * Restarts the last request at the current position in seconds; with no request nothing
     * happens.
     */
    public void retryPlayback() {
        if (lastPlaybackRequestedVideo != null) {
            ItvLog.d(TAG, "retryPlayback mode: " + lastPlaybackRequestedPlayMode + ", video: " + lastPlaybackRequestedVideo);
            final Activity activity = getActivity();
            SingleActivity.startPlayback(activity, lastPlaybackRequestedVideo, getCurrentPosition(), lastPlaybackRequestedPlayMode, false, -1, true, null);
        }
    }


    /**
     * Changes in analytics settings update both button visibility and listener.
     */
    private PlayerAnalyticsSettingsStore.Callbacks playerAnalyticsSettingsCallbacks = new PlayerAnalyticsSettingsStore.Callbacks() {
        @Override
        public void onSettingsChanged() {
            updatePlayerAnalyticsButtonVisibility();
            setPlayerAnalyticsListenerIfNeeded();
        }
    };

    private void updatePlayerAnalyticsButtonVisibility() {
        if (mPlayerGlue != null) {
            mPlayerGlue.setShowPlayerAnalyticsButton(playerAnalyticsSettings.isShowPlayerAnalyticsButton());
        }
    }

    public void onPlayerAnalyticsButtonClick(){
        // Toggles the stored setting; the view follows through the settings store.
        playerAnalyticsSettings.setShowPlayerAnalytics(!playerAnalyticsSettings.isShowPlayerAnalytics());
    }

    private MinervaPlayer.AnalyticsListener analyticsListener = new MinervaPlayer.AnalyticsListener() {
        @Override
        public void onAnalyticsEvent(List<PlayerAnalyticsEntry> events) {
            // Events are forwarded only while the fragment is added and a delegate is set.
            if (playbackDelegate != null && isAdded()) {
                playbackDelegate.onAnalyticsEvent(events);
            }
        }
    };

    public void setVideoSizing(int sizingMode) {
        if (mPlayer != null) {
            mPlayer.setVideoSizing(sizingMode);
        }
    }

    @Override
    public void onGenericError(CharSequence message) {
        // Generic errors use -3, so the overlay's button just goes back.
        showErrorInfo(-3, message);
    }

    @Override
    public void stopAndShowInfo() {
        // Details open only when playback is in front; playback stops in either case.
        if (isPlaybackToFront()) {
            showInfoIfNotTrailer();
        }
        stopPlayback();
    }

    @Override
    public void onFullscreenInfoVisibilityChanged(boolean fullscreenInfo) {
        mFullscreenInfoVisible = fullscreenInfo;
    }

    @Override
    public void onEasInfoVisible(boolean easInfo) {
        // An EAS message also closes the controls; visibility is reported in both directions.
        mEasInfoVisible = easInfo;
        onOtherInfoVisible(easInfo);
    }

    public boolean isFullscreenInfoVisible() {
        return mFullscreenInfoVisible;
    }

    private void onOtherInfoVisible(boolean visible) {
        if (visible) {
            hideControlsOverlay(false);
        }
        reportVisibility();
    }

    /**
     * Shows the controls overlay with focus on the first recently watched item.
     */
    public void showRecentlyWatched() {
        // The flag is true only for the duration of this call.
        tryFocusOnFistRecentlyWatchedItem = true;
        showControlsOverlay(true);
        tryFocusOnFistRecentlyWatchedItem = false;
    }

    // Updates padin / padout values.
    @Override
    public void onPadinPadoutValuesChanged() {
        updatePadinPadout();
    }

    public void updateLanguages() {
        // The helper is reset before the player reloads its languages.
        audioSubtitlesHelper.onNewPlaybackStart();
        getPlayer().updateLanguages();
    }

    public void onAC3PreferredChanged(boolean isAC3Preferred) {
        if (mPlayer != null) {
            mPlayer.onAC3PreferredChanged(isAC3Preferred);
        }
    }

    /**
     * Needs a resource and managersHolder; indexes select the audio and subtitle options passed to
     * the info update.
     */
    public void updatePlaybackData(int audioIndex, int subtitleIndex) {
        if (mPlayableResource != null) {
            TvUtils.updatePlaybackInfoObject(
                    getPlayer().getAudioOptions(),
                    getPlayer().getSubtitleOptions(),
                    audioIndex,
                    subtitleIndex,
                    mSelectedVideo,
                    managersHolder.sessionData,
                    getContext(),
                    mPlayableResource.getPlaybackUrl()
            );
        }
    }

    private void updatePlaybackData() {
        // Uses the adapter's currently selected audio and subtitle indexes.
        updatePlaybackData(getPlayerAdapter().getCurrentSelectedAudioIndex(), getPlayerAdapter().getCurrentSelectedSubtitleIndex());
    }

    private void resetPlaybackData() {
        TvUtils.resetPlaybackInfoObject();
    }

    public boolean isInFastForwardRewind() {
        return mPlayerAdapter.isInFastForwardRewind();
    }


    public void showInteractionDisabledToast() {
        mPlayerAdapter.showInteractionDisabledToast();
    }

    /**
     * Public and static so other classes can test the same keys; isAdditionalButtonAction includes
     * these.
     */
    public static boolean isAdditionalButtonActionInBackgroundPlayback(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                keyCode == KeyEvent.KEYCODE_INFO);
    }
}
