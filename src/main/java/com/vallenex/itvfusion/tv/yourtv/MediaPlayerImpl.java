/*
 * Drives Android's MediaPlayer behind the SharedPlayer contract. doStart moves the requested URL
 * into the active one, creates or resets the native player, sets the data source (adding a
 * configured prefix for encrypted HLS or multicast resources) and posts prepareAsync on the main
 * handler together with a preparation timeout. onPrepared picks a start position (live edge,
 * restart-TV resume point or saved position), starts the player and schedules onPlaybackStart,
 * which loads the audio and subtitle tracks and notifies listeners. Errors pass through a retry
 * counter before reaching SharedPlayer. Several runnables are queued on mainHandler, and
 * closePlayerStream and onError remove them so none runs against a reset player.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.models.VideoSizingOption;
import com.vallenex.android.playback.SharedPlayer;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.PlaybackUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself with the native player as its prepared, error, info and seek-complete listener
 * in attachListeners; video size changes go to a separate anonymous listener.
 */
public class MediaPlayerImpl extends SharedPlayer
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnInfoListener,
                   MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "MediaPlayerImpl";

    /**
     * Even with zero delay, prepareAsync is not called inside doStart: it runs when mainHandler
     * processes the posted runnable.
     */
    private static final long DELAYED_INITIALIZATION_MILLIS = 0;

    /**
     * Time allowed between prepareAsync and onPrepared before preparationFallbackRunnable forces
     * the error path.
     */
    private static final long PREPARATION_FALLBACK_MILLIS = 33000;

    /**
     * In onPrepared, a live stream whose reported duration exceeds this many milliseconds is
     * seeked to its end when it is HLS or DASH.
     */
    private static final long LIVE_TV_MAX_BUFFER_MILLIS = 12000;

    protected MediaPlayer mPlayer;

    /**
     * Set by loadTracks only when getTrackInfo returns a non-empty array, so it keeps the last
     * non-empty array; selectTracks bounds audioTrackIndex by its length.
     */
    protected MediaPlayer.TrackInfo[] mAllTracks;

    /**
     * Set and cleared by the buffering info events; also cleared by onPlaybackStart and
     * closePlayerStream.
     */
    private boolean mIsBuffering;

    /**
     * Last surface passed to setVideoSurface, null included; initializePlayer reapplies it to a
     * new or reset player through setSurface.
     */
    private Surface mSurface;

    /**
     * True from doSeekTo until onSeekComplete; while set, getPlayerCurrentPosition reports
     * mTargetSeekPosition instead of the player's position.
     */
    private boolean mIsInSeek;

    /**
     * Starts the 3-second window in getPlayerCurrentPosition; its initial value 0 keeps that
     * window closed until a first seek completes.
     */
    private long mLastSeekCompletedTimestamp;

    private long mLastSeekCompletedPosition = -1;

    /**
     * Position requested by doSeekTo before any offset is added; -1 means no pending seek.
     */
    private long mTargetSeekPosition = -1;

    /**
     * Set to 1000 when a new MediaPlayer is created, so the first onPrepared on that player is
     * re-posted one second later; set to 0 when the player is reused.
     */
    private long startDelay;

    /**
     * When true, onPrepared reapplies audioTrackIndex through selectTracks instead of reading the
     * player's default; cleared on rendering start and when errors run out of retries.
     */
    private boolean isSwitchingTrack = false;

    /**
     * A native track index (position in the getTrackInfo array), not a position in audioLanguages;
     * -1 means none is known.
     */
    private int audioTrackIndex = -1;

    /**
     * Maps a position in audioLanguages to the native track index; rebuilt on every loadTracks
     * call.
     */
    private List<Integer> audioTrackIds = Collections.emptyList();

    private List<Integer> subtitleTrackIds = Collections.emptyList();

    private List<Integer> timedTextTrackIds = Collections.emptyList();

    /**
     * Labels shown to callers, parallel to audioTrackIds entry by entry.
     */
    private String[] audioLanguages = new String[0];

    private String[] subtitleLanguages = new String[0];

    private String[] timedTextLanguages;

    /**
     * URL actually given to setDataSource, possibly prefixed; a non-null value tells
     * closePlayerStream that the player needs a reset.
     */
    private String mNativePlayerVideoUrl;

    private final String mHlsUrlPrefix;

    private final String mMulticastUrlPrefix;

    private final boolean mEnableAudioTracks;

    private final boolean mEnableTextTracks;

    /**
     * Reads the URL prefixes and track-support switches once from resources; the MediaPlayer
     * itself is created later by initializePlayer.
     */
    public MediaPlayerImpl(Context context) {
        super(context);

        final Resources res = context.getResources();
        mHlsUrlPrefix = res.getString(R.string.setting_player_hls_url_prefix);
        mMulticastUrlPrefix = res.getString(R.string.setting_player_multicast_url_prefix);

        mEnableAudioTracks = res.getBoolean(R.bool.setting_player_native_support_audio_tracks);
        mEnableTextTracks = res.getBoolean(R.bool.setting_player_native_support_text_tracks);
    }

    /**
     * Smooths the reported position around seeks. Before preparation or during a seek it returns
     * the target (-1 if none). For 3 seconds after a seek completes, a player reading of 0 or
     * beyond the duration is replaced by the completed target: after a seek to 120000, a reading
     * of 0 returns 120000.
     */
    @Override
    protected long getPlayerCurrentPosition() {
        long position;

        if (isPrepared()) {
            if (mIsInSeek) {
                position = mTargetSeekPosition;
            } else if (System.currentTimeMillis() - mLastSeekCompletedTimestamp < 3000 ) {
                position = mPlayer.getCurrentPosition();
                if (position == 0 || position > mPlayer.getDuration()){
                    position = mLastSeekCompletedPosition;
                }
            } else {
                position = mPlayer.getCurrentPosition();
            }
        } else {
            position = mTargetSeekPosition;
        }

        ItvLog.d(TAG, "getPlayerCurrentPosition(): " + position);
        return position;
    }

    @Override
    public boolean isPaused() {
        return isPrepared() && paused;
    }

    @Override
    public long getPlayerDuration() {
        // -1 signals that no duration is available before preparation.
        return isPrepared() ? mPlayer.getDuration() : -1;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null &&
                !paused;
    }

    @Override
    public boolean isActive() {
        return mPlayer != null &&
                (mPlayerVideoUrl != null ||
                 mRequestedVideoUrl != null);
    }

    @Override
    public boolean isBuffering() {
        return mIsBuffering;
    }

    @Override
    public void pause() {
        if (isPrepared()) {
            setPaused(true);

            mPlayer.pause();
        }
    }

    @Override
    protected void doStart() {
        if (TextUtils.isEmpty(mRequestedVideoUrl)) {
            ItvLog.i(TAG, "doStart() ignored empty request video url!");
            return;
        }

        // Clearing the request before initializePlayer matters: the setVideoSurface call it
        // triggers then only attaches the surface and does not call start() again.
        mPlayerVideoUrl = mRequestedVideoUrl;
        mRequestedVideoUrl = null;

        initializePlayer();

        // Computed after initializePlayer, because a reused player goes through closePlayerStream,
        // which clears mNativePlayerVideoUrl.
        mNativePlayerVideoUrl = getPlaybackUrl();
        try {
            // Listeners are attached again here because closePlayerStream, reached from
            // initializePlayer on a reused player, detaches them.
            attachListeners();
            mPlayer.setDataSource(mNativePlayerVideoUrl);

            // prepareAsync() is posted to the main handler instead of being called directly
            mainHandler.postDelayed(delayedInitializationRunnable, DELAYED_INITIALIZATION_MILLIS);
        } catch (IOException e) {
            ItvLog.d(TAG, "Unable to start playback of " + mNativePlayerVideoUrl, e);
            // A data source failure enters the same retry path as a native error.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Returns mPlayerVideoUrl, prefixed only for encrypted resources with a non-empty prefix for
     * their protocol. For example, an encrypted HLS URL "u" with prefix "p" becomes "pu", while
     * "pu" stays "pu"; unencrypted or other-protocol URLs are unchanged.
     */
    private String getPlaybackUrl() {
        String url = mPlayerVideoUrl;

        if (!TextUtils.isEmpty(url) && mPlayableResource != null && mPlayableResource.isEncrypted()) {
            String prefix = "";
            switch (mPlayableResource.getPlayableProtocol()) {
                case IGMP:
                case IGMPV3:
                    prefix = mMulticastUrlPrefix;
                    break;
                case HLS:
                    prefix = mHlsUrlPrefix;
                    break;
            }
            if (!TextUtils.isEmpty(prefix) && !url.startsWith(prefix)) {
                url = prefix + url;
            }
        }

        return url;
    }

    /**
     * Arms the timeout before prepareAsync so it covers the whole preparation; onPrepared removes
     * it when preparation finishes.
     */
    private final Runnable delayedInitializationRunnable = () -> {
        ItvLog.d(TAG, "initializePlayer: delayed prepareAsync(), mPlayer=" + mPlayer);
        mainHandler.postDelayed(this.preparationFallbackRunnable, PREPARATION_FALLBACK_MILLIS);
        mPlayer.prepareAsync();
    };

    private final Runnable preparationFallbackRunnable = () -> {
        ItvLog.e(TAG, "Player preparation timed out");
        // prepareAsync() did not report back: use up all retries so the error is reported
        MediaPlayerImpl.this.retryPlaybackCounter = 3;
        // closePlayerStream also removes any pending delayedPreparedRunnable.
        closePlayerStream(); // so the retries won't attempt prepareAsync()
        // With the counter at 3, onError skips the retry, resets the counter to 0 and forwards the
        // error to SharedPlayer.
        MediaPlayerImpl.this.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    };

    @Override
    protected void doResume() {
        if (isPrepared()) {
            setPaused(false);

            mPlayer.start();
            notifyListener(6);
        }
    }

    @Override
    protected void stopVideo() {
        super.stopVideo();
        mainHandler.removeCallbacks(onPlaybackStartRunnable);
    }

    @Override
    protected void closePlayerStream() {
        // The pending callbacks are removed before any reset, so a queued prepareAsync(), timeout
        // or delayed onPrepared() cannot run against a reset player.
        mainHandler.removeCallbacks(delayedInitializationRunnable);
        mainHandler.removeCallbacks(preparationFallbackRunnable);
        mainHandler.removeCallbacks(delayedPreparedRunnable);

        if (mPlayer != null) {
            detachListeners();

            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }

            if (mNativePlayerVideoUrl != null) {
                mPlayer.reset();
            }
        }

        mIsBuffering = false;
        mNativePlayerVideoUrl = null;

        super.closePlayerStream();
    }

    @Override
    public void mute() {
        setVolume(0);
    }

    @Override
    public void unmute() {
        setVolume(1);
    }

    @Override
    public void zoomIn() {
    }

    @Override
    public void zoomOut() {
    }

    @Override
    public void setVideoSizing(int videoSizingOptionId) {
        int w = mPlayer != null ? mPlayer.getVideoWidth() : 0;
        int h = mPlayer != null ? mPlayer.getVideoHeight() : 0;

        setVideoSizingForSurfaceView(videoSizingOptionId, w, h);
    }

    @Override
    public void setVolume(float volume) {
        if (mPlayer != null) {
            mPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
    }

    @Override
    public boolean supportsPlaybackSpeed() {
        return false;
    }

    @Override
    protected void doSeekTo(long position) {
        if (isPrepared()) {
            mIsInSeek = true;
            mTargetSeekPosition = position;

            if (position > 0) {
                long offsetInMilliseconds;
                if (mVideo instanceof ItvVodAssetObject || mVideo instanceof ItvTrailerObject) {
                    offsetInMilliseconds = mSeekPlayerOffsetVod;
                } else {
                    offsetInMilliseconds = mSeekPlayerOffsetLiveTv;
                }

                ItvLog.d(TAG, "seekTo offset with milliseconds: " + offsetInMilliseconds);
                position += offsetInMilliseconds;
            }

            int duration = mPlayer.getDuration();
            // Targets at or past the end are clamped to duration - 1. For example, a target of
            // 60000 with a duration of 60000 seeks to 59999. When the duration is 0 or less, the
            // seek is dropped and the seek state is cleared again.
            if (position >= duration) {
                if (duration > 0) {
                    ItvLog.d(TAG, "doSeekTo update seek (position: %d) to match the player (duration: %d)", position, duration);
                    position = Math.max(0, duration - 1);
                } else {
                    ItvLog.w(TAG, "doSeekTo ignored. Player duration is 0.");
                    mIsInSeek = false;
                    mTargetSeekPosition = -1;
                    return;
                }
            }

            ItvLog.d(TAG, "doSeekTo: " + position);
            // MediaPlayer.seekTo takes an int, so the long position is narrowed here.
            mPlayer.seekTo((int) position);
        }
    }

    /**
     * Each call first replaces the lists and arrays with empty ones, so tracks of an earlier
     * stream never survive; with both switches off the result stays empty. Stored ids are
     * positions in the full getTrackInfo array, null entries included, so they can be passed to
     * selectTrack. For [video, audio, audio, subtitle], audioTrackIds is [1, 2] and
     * subtitleTrackIds is [3].
     */
    private void loadTracks() {
        audioTrackIds = new ArrayList<>();
        subtitleTrackIds = new ArrayList<>();
        timedTextTrackIds = new ArrayList<>();
        audioLanguages = new String[0];
        subtitleLanguages = new String[0];
        timedTextLanguages = new String[0];

        if (!mEnableAudioTracks && !mEnableTextTracks)
            return;

        if (mPlayer != null) {
            MediaPlayer.TrackInfo[] ti = mPlayer.getTrackInfo();
            if (ti != null && ti.length > 0) {
                mAllTracks = ti;

                ArrayList<String> audioList = new ArrayList<>();
                ArrayList<String> subtitleList = new ArrayList<>();
                ArrayList<String> ttList = new ArrayList<>();

                for (int i = 0; i < ti.length; i++) {
                    MediaPlayer.TrackInfo t = ti[i];

                    if (t == null) {
                        continue;
                    }

                    switch (t.getTrackType()) {
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                            if (mEnableAudioTracks) {
                                audioTrackIds.add(i);
                                audioList.add(getTrackLabel(t));
                            }
                            break;

                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                            if (mEnableTextTracks) {
                                subtitleTrackIds.add(i);
                                subtitleList.add(getTrackLabel(t));
                            }
                            break;
                    }
                }

                audioLanguages = audioList.toArray(new String[0]);
                subtitleLanguages = subtitleList.toArray(new String[0]);
            }
        }
    }

    @Override
    public boolean hasSubtitleTracks() {
        // A single subtitle track is enough here, while hasAudioTracks needs more than one audio
        // track.
        return subtitleLanguages.length > 0;
    }

    @Override
    public String[] getSubtitleTracks() {
        return subtitleLanguages;
    }

    /**
     * Maps a position in subtitleLanguages to its native track index, or -1 when the position is
     * out of range.
     */
    protected int getSubtitleTrackId(int langIndex) {
        return langIndex >= 0 && subtitleTrackIds.size() > langIndex ?
                subtitleTrackIds.get(langIndex) : -1;
    }

    @Override
    protected void onSelectedSubtitleTrack(int subtitleTrackId) {
    }

    @Override
    public boolean hasAudioTracks() {
        return audioTrackIds != null && audioTrackIds.size() > 1;
    }

    @Override
    public String[] getAudioTracks() {
        return audioLanguages;
    }

    @Override
    public int getSelectedAudioTrack() {
        if (audioTrackIndex >= 0 &&
                audioTrackIds.size() != 0) {
            for (int i = 0; i < audioTrackIds.size(); i++) {
                if (audioTrackIds.get(i) == audioTrackIndex) {
                    return i;
                }
            }
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    protected void onSelectedAudioTrack(int audioTrackId) {
        ItvLog.d(TAG, "onSelectedAudioTrack (index: %d) (tracks length: %d)", audioTrackId, getAudioTracks().length);
        if (isPrepared() && getAudioTracks().length > audioTrackId) {
            int previousAudioId = audioTrackIndex;
            audioTrackIndex = audioTrackIds.get(audioTrackId);

            if (previousAudioId != audioTrackIndex) {
                mPlayer.selectTrack(audioTrackIndex);
            }
        }
    }

    private String getTrackLabel(MediaPlayer.TrackInfo t) {
        // AC3 is detected by searching the TrackInfo string form; the label itself comes from
        // PlaybackUtils using the language and "AC3" or an empty type.
        String lang = t.getLanguage();
        String audioType = t.toString().contains("ac3") ?
                "AC3" : "";

        return PlaybackUtils.getAudioTrackMeta(lang, audioType);
    }

    @Override
    public String getPlayerVersion() {
        // Reports the platform release, since the native player has no version of its own.
        String version = "MediaPlayer Android " + Build.VERSION.RELEASE;
        return version;
    }

    @Override
    public String getDrmVersion() {
        String version = "";
        return version;
    }

    @Override
    protected boolean setVideoUrlInternal(CommonInfo item, PlayableResource playableResource, PlayMode playMode,
                                          long position, boolean fresh, boolean startPlay) {
        boolean playing = super.setVideoUrlInternal(item, playableResource, playMode, position, fresh, startPlay);

        setVideoSurface(mSurface);

        return playing;
    }

    /**
     * The first call creates the MediaPlayer and sets a one-second prepared delay; later calls
     * keep the same instance and only close its stream. Any exception is routed to the error path.
     */
    protected void initializePlayer() {
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                startDelay = 1000;
            } else {
                startDelay = 0;
                closePlayerStream();
            }

            setSurface();
        } catch (Exception e) {
            Log.e(TAG, "initializePlayer: failed", e);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Does nothing without a player; detachListeners mirrors these five registrations.
     */
    protected void attachListeners() {
        if (mPlayer != null) {
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        }
    }

    private void detachListeners() {
        if (mPlayer != null) {
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnErrorListener(null);
            mPlayer.setOnInfoListener(null);
            mPlayer.setOnSeekCompleteListener(null);
            mPlayer.setOnVideoSizeChangedListener(null);
        }
    }

    @Override
    public void uninitPlayer() {
        if (mPlayer != null) {
            ItvLog.d(TAG, "releasePlayer: mPlayer=" + mPlayer);
            closePlayerStream();
            ItvLog.d(TAG, "releasePlayer: release()");
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void destroyPlayer() {
        uninitPlayer();
    }

    @Override
    public void setVideoSurface(Surface surface) {
        mSurface = surface;

        if (surface != null && (!TextUtils.isEmpty(mRequestedVideoUrl) || !TextUtils.isEmpty(mPlayerVideoUrl))) {
            mSurfaceView = getSurfaceView();
            setVideoAspectRatio(mVideoAspectRatio);

            mIsSurfaceSet = true;

            if (mPlayer != null) {
                mPlayer.setSurface(surface);
            }

            if (!TextUtils.isEmpty(mRequestedVideoUrl)) {
                notifyListener(0);

                start();
            }
        } else if (surface == null) {
            mIsSurfaceSet = false;
            mSurfaceView = null;

            if (mPlayer != null) {
                mPlayer.setSurface(surface);
            }
        }
    }

    @Override
    public void suspend(int suspendStep) {
        if (mPlayer == null) {
            return;
        }

        updateBookmark();
        savePlaybackData();

        // We must keep the activity/surface/video contentUri/video ItvVodAssetObject!
        if (mPlayer != null) {
            stopVideo();
        }

        restoreSavedPlaybackData();
    }

    private void setSurface() {
        if (mSurface != null) {
            setVideoSurface(mSurface);
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        Log.d(TAG, "onPrepared");
        if (mPlayer == null) {
            return; // bad sequence, but inspite
        }
        // Cancel the fallback as prepare has finished
        mainHandler.removeCallbacks(preparationFallbackRunnable);
        if (startDelay > 0) {
            mainHandler.postDelayed(delayedPreparedRunnable, startDelay);
            startDelay = 0;
            return;
        }

        notifyListener(8);

        // If MEDIA_INFO_VIDEO_RENDERING_START arrives within that second, onPlaybackStart runs
        // from onInfo and removes this pending runnable.
        mainHandler.postDelayed(onPlaybackStartRunnable, 1000);

        // Live streams longer than 12 s are moved to their end; doSeekTo then clamps the duration
        // target to duration - 1.
        if (isLiveTv() && mPlayer.getDuration() > LIVE_TV_MAX_BUFFER_MILLIS) {
            if (mPlayableResource != null) {
                switch (mPlayableResource.getPlayableProtocol()) {
                    // seek HLS/DASH to the end of the stream
                    case HLS:
                    case DASH:
                        seekTo(mPlayer.getDuration()); // seekTo would go beyond duration, it is handled by doSeekTo method!
                        break;
                }
            }
        }
        else if (isResumingRestartTV()) {
            long resumeRestartPosition;

            if (mPosition > 0) {
                resumeRestartPosition = mPosition;
            } else {
                Playable resumePlayable = (Playable) getCurrentContent();
                // The playable stores seconds; for 90 s this gives 90000, and with a latency of
                // 10000 the seek below goes to 80000.
                resumeRestartPosition = resumePlayable.getPosition() * 1000;
            }

            if (resumeRestartPosition > mRestartTvLatencyMillis) {
                ItvLog.d(TAG, "seekTo adjust restart TV position with -" +
                        mRestartTvLatencyMillis);
                resumeRestartPosition -= mRestartTvLatencyMillis;
            }

            seekTo(resumeRestartPosition);
        } else if (mPosition >= 0) {
            seekTo(mPosition);
        }

        // Starts playback unless the native player already reports playing; onSeekComplete can
        // also start it.
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            ItvLog.d(TAG, "### mPlayer.start()");
        }

        if (isSwitchingTrack) {
            selectTracks();
        } else {
            // select default audio when preparing the stream
            audioTrackIndex = getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }
    }

    /**
     * Returns -1 when there is no player or when MediaPlayer.getSelectedTrack throws, for example
     * in a state where it is not allowed.
     */
    private int getSelectedTrackByType(int type) {
        if (mPlayer != null) {
            try {
                return mPlayer.getSelectedTrack(type);
            } catch (Exception e) {
                String msg = "Error getting the selected track for type " + type + ", msg: " + e.getMessage();
                ItvLog.d(TAG, msg);
                return -1;
            }
        }

        return -1;
    }

    /**
     * Reapplies the remembered native audio index after re-preparation, only if it lies inside the
     * last loaded track array.
     */
    private void selectTracks() {
        final int tracks = mAllTracks.length;

        if (audioTrackIndex > -1 && audioTrackIndex < tracks) {
            mPlayer.selectTrack(audioTrackIndex);
            ItvLog.d(TAG, "### audio: mPlayer.selectTrack(" + audioTrackIndex + ")");
        }
    }

    private Runnable onPlaybackStartRunnable = this::onPlaybackStart;

    /**
     * Calls onPrepared with whatever mPlayer is when it runs; closePlayerStream removes it first
     * if the stream is closed.
     */
    private final Runnable delayedPreparedRunnable = () -> onPrepared(mPlayer);

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if(player.isPlaying()){
            return true;
        }

        ItvLog.e(TAG, String.format(Locale.ROOT, "onError() (what: %s) (extra: %s) (url: %s)", getErrorString(what), getErrorString(extra), mNativePlayerVideoUrl));
        onError(what, extra);
        return true; // the error has been handled here
    }

    /**
     * Pending preparation, timeout and start runnables are removed first. Each retry waits 1000 ms
     * times the attempt number, capped by mRetryDelayMaxMillis: 1000, 2000, then 3000. The fourth
     * error in a row resets the counter, clears track switching and forwards to SharedPlayer.
     */
    @Override protected void onError(int what, int extra) {
        mainHandler.removeCallbacks(delayedInitializationRunnable);
        mainHandler.removeCallbacks(preparationFallbackRunnable);
        mainHandler.removeCallbacks(onPlaybackStartRunnable);
        boolean willRetry = false;

        if (retryPlaybackCounter < 3) {
            retryPlaybackCounter++;
            ItvLog.d(TAG, "retryPlayback - " + retryPlaybackCounter + ".");
            willRetry = true;
        }

        if (willRetry) {
            retryPlayback(Math.min(1000 * retryPlaybackCounter, mRetryDelayMaxMillis));
        } else {
            retryPlaybackCounter = 0;
            isSwitchingTrack = false;

            super.onError(what, extra);
        }
    }

    /**
     * Removes its own pending runnable because it can also be called directly from onInfo; tracks
     * are loaded before listeners are notified.
     */
    private void onPlaybackStart() {
        mainHandler.removeCallbacks(onPlaybackStartRunnable);

        mIsBuffering = false;

        loadTracks();

        notifyListener(3);
        notifyListener(2);
        notifyListener(1);
        notifyListener(9);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // This is most likely the sign that we managed to start presentation.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                onPlaybackStart();

                isSwitchingTrack = false;

                ItvLog.d(TAG, "### start audio: getSelectedTrack Index="
                        + getSelectedTrackByType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                mIsBuffering = true;
                notifyListener(0);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mIsBuffering = false;
                notifyListener(1);
                break;

            // Notifies when a new set of metadata gets available.
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                loadTracks();
                if(isPrepared()) {
                    checkPreferredLanguages();
                }

                ItvLog.d(TAG, "MEDIA_INFO_METADATA_UPDATE: A new set of metadata is available");
                break;
        }

        return true;
    }

    /**
     * Turns an info code into a label for a verbose log line; codes without a case are logged with
     * their extra value.
     */
    private void logInfo(int what, int extra) {
        String whatString;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                whatString = "BAD_INTERLEAVING";
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                whatString = "BUFFERING_END";
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                whatString = "BUFFERING_START";
                break;

            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                whatString = "METADATA_UPDATE";
                break;

            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                whatString = "NOT_SEEKABLE";
                break;

            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                whatString = "SUBTITLE_TIMED_OUT";
                break;

            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                whatString = "UNKNOWN";
                break;

            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                whatString = "UNSUPPORTED_SUBTITLE";
                break;

            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                whatString = "RENDERING_START";
                break;

            case 703:
                whatString = "BANDWIDTH " + extra + " kbps";
                break;

            default:
                whatString = "UNKNOWN " + extra;
                break;
        }

        ItvLog.v(TAG, "onInfo: " + whatString);
    }

    /**
     * Used for both the what and extra values of an error; codes without a case are shown in
     * parentheses, so 5 becomes "(5)".
     */
    private static String getErrorString(int what) {
        String whatString;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatString = "MEDIA_ERROR_SERVER_DIED";
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                whatString = "MEDIA_ERROR_UNKNOWN";
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                whatString = "MEDIA_ERROR_MALFORMED";
                break;

            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                whatString = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;

            case MediaPlayer.MEDIA_ERROR_IO:
                whatString = "MEDIA_ERROR_IO";
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                whatString = "MEDIA_ERROR_TIMED_OUT";
                break;

            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                whatString = "MEDIA_ERROR_SYSTEM";
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                whatString = "MEDIA_ERROR_UNSUPPORTED";
                break;

            default:
                whatString = "(" + what + ")";
                break;
        }

        return whatString;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

        // Seek state is cleared before listeners are notified, so they read the player's real
        // position; the completed target stands in while the player still reports 0.
        mIsInSeek = false;
        mLastSeekCompletedPosition = mTargetSeekPosition;
        mTargetSeekPosition = -1;
        mLastSeekCompletedTimestamp = System.currentTimeMillis();
        notifyListener(10);

        if (isPrepared() && !isPaused() && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    /**
     * Reapplies the saved sizing option on each size change; setVideoSizing reads the new
     * dimensions from mPlayer, not from the callback arguments.
     */
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    setVideoSizing(VideoSizingOption.getSavedVideoSizingId(mContext));
                }
            };
}
