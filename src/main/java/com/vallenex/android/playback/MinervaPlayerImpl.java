/*
 * Adapts the Bitmovin player to the SharedPlayer playback contract. The superclass decides what to
 * play and calls back into doStart, doSeekTo, doResume, closePlayerStream and the other hooks.
 * This class builds the player lazily once a video surface and a requested URL both exist, loads
 * the source, and turns Bitmovin events into numeric listener codes. Those codes come back through
 * notifyListenerOnMainThread, where seek and first-frame events decide when the one-time start
 * report is sent and when thumbnails are fetched. The player, its view, the analytics collector
 * and the event listeners are created in initPlayer and released together in uninitPlayer, with
 * flags such as isPlayerStopped, mIsSurfaceSet and doSeekTo linking the steps.
 */
package com.vallenex.android.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bitmovin.analytics.BitmovinAnalyticsConfig;
import com.bitmovin.analytics.bitmovin.player.BitmovinPlayerCollector;
import com.bitmovin.player.PlayerView;
import com.bitmovin.player.SubtitleView;
import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.PlayerConfig;
import com.bitmovin.player.api.buffer.BufferLevel;
import com.bitmovin.player.api.buffer.BufferType;
import com.bitmovin.player.api.deficiency.exception.DrmLicenseKeyExpiredException;
import com.bitmovin.player.api.drm.WidevineConfig;
import com.bitmovin.player.api.event.EventListener;
import com.bitmovin.player.api.event.PlayerEvent;
import com.bitmovin.player.api.event.SourceEvent;
import com.bitmovin.player.api.live.LiveConfig;
import com.bitmovin.player.api.live.LiveSynchronizationMethod;
import com.bitmovin.player.api.live.LowLatencyConfig;
import com.bitmovin.player.api.live.LowLatencySynchronizationConfig;
import com.bitmovin.player.api.media.AdaptationConfig;
import com.bitmovin.player.api.media.MediaTrackRole;
import com.bitmovin.player.api.media.MediaType;
import com.bitmovin.player.api.media.Track;
import com.bitmovin.player.api.media.audio.AudioTrack;
import com.bitmovin.player.api.media.subtitle.SubtitleTrack;
import com.bitmovin.player.api.network.HttpRequest;
import com.bitmovin.player.api.network.HttpRequestType;
import com.bitmovin.player.api.network.NetworkConfig;
import com.bitmovin.player.api.network.PreprocessHttpRequestCallback;
import com.bitmovin.player.api.offline.OfflineSourceConfig;
import com.bitmovin.player.api.source.SourceConfig;
import com.bitmovin.player.api.source.SourceType;
import com.bitmovin.player.api.ui.ScalingMode;
import com.bitmovin.player.api.ui.StyleConfig;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.models.VideoSizingOption;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

public class MinervaPlayerImpl extends SharedPlayer {
    private static final String TAG = "MinervaPlayerImpl";
    private static final String ZOOM_PREF_KEY = "zoom_mode";
    /**
     * When true, the pause, play, stall and time-change listeners log the forward video buffer
     * level through printBufferState.
     */
    private static final boolean PRINT_BUFFER_STATE = false;

    /**
     * Set while a seek or time shift is in flight, so getPlayerCurrentPosition reports
     * seekToPosition instead of the player's time. It is cleared when notifyListenerOnMainThread
     * handles code 10, which the Seeked and TimeShifted events send.
     */
    private boolean doSeekTo = false;
    private long seekToPosition;

    /**
     * Receives asset details on each online load through registerAltaVex and an update when the
     * program changes within one channel. It is cleared on every stopVideo.
     */
    protected AltaVexManager manager = new AltaVexManager();

    protected PlayerView mPlayerView;
    protected Player mPlayer;
    protected SubtitleView mSubtitleView;

    /**
     * True when a seek targets a point other than the start or the live edge. The start report
     * then waits for the next rendered frame (code 2) instead of the seek-complete code 10.
     */
    private boolean waitingRenderFirstFrameAfterSeek;
    /**
     * Guards notifyStart so its burst of listener codes goes out once per stream;
     * closePlayerStream resets it.
     */
    private boolean didReportPlaybackStart;

    /**
     * Holds the last unrecoverable error code, set only after retries are exhausted.
     * hasPlaybackErrorCode and getPlayerErrorCode read it, and resetPlaybackErrorCode clears it.
     */
    protected int playbackErrorCodeValue = 0;
    protected String playbackErrorMessage = null;

    private BitmovinAnalyticsConfig mAnalyticsConfig;
    private BitmovinPlayerCollector mAnalyticsCollector;

    private BitmovinThumbnailRequester mThumbnailRequester;
    private ThumbnailDisplayController mThumbnailDisplayController;

        /*----------------------------------------------------------------------------*/
    /* Properties
    /*----------------------------------------------------------------------------*/

    protected boolean mUseNativeSubtitles = true;

    /**
     * Read once from a boolean resource. It gates both the low-latency live config built in
     * initPlayer and later target-latency updates.
     */
    private final boolean enableTargetLatency;

    /**
     * Stays null when the session does not support offline mode. In that case every offline lookup
     * is skipped and getPlayerContentDownloader returns null.
     */
    private PlayerContentDownloaderImpl playerContentDownloader;

    public MinervaPlayerImpl(Context context) {
        super(context);

        if (ItvSession.getInstance().isOfflineModeSupported()) {
            playerContentDownloader = new PlayerContentDownloaderImpl(context);
        }

        enableTargetLatency = mContext.getResources().getBoolean(R.bool.enable_target_latency);
    }

    @Override
    protected long getPlayerCurrentPosition() {
        if (mPlayer != null) {
            long currentPosition;

            // While a seek is pending, the player's time may still show the old point, so the
            // requested target is returned instead.
            if (doSeekTo) {
                currentPosition = seekToPosition;
            } else {
                double position = mPlayer.getCurrentTime();

                // For live streams the current time is shifted by the offset to relative time,
                // which puts it on the same scale as the time-shift window used by
                // getPlayerDuration.
                if (mPlayer.isLive()) {
                    position += mPlayer.getPlaybackTimeOffsetToRelativeTime();
                }

                // Converts seconds to milliseconds, for example 12.345 s gives 12345.
                currentPosition = (long) (position * 1000d);
            }

            return currentPosition;
        } else {
            // A value of -1 tells callers of both this method and getPlayerDuration that no player
            // exists.
            return -1;
        }
    }

    @Override
    public long getPlayerDuration() {
        if (mPlayer != null) {
            long duration;
            if (mPlayer.isLive()) {
                // For live streams the duration is the seekable window behind the live edge.
                // getMaxTimeShift is negative, so a value of -3600 s gives 3600000 ms.
                duration = (long) (-mPlayer.getMaxTimeShift() * 1000);
            } else {
                duration = (long) mPlayer.getDuration() * 1000;
            }
            return duration;
        } else {
            return -1;
        }
    }

    @Override
    protected boolean isUnterminatedStream() {
        if (mPlayer != null) {
            return mPlayer.isLive();
        } else {
            return false;
        }
    }

    @Override
    public boolean isPlaying() {
        // Reflects only the paused flag, so a stalled but unpaused stream still counts as playing.
        return mPlayer != null && !paused;
    }

    @Override
    public boolean isActive() {
        // Active means a player exists, it is running or a delayed start is waiting, and a URL is
        // either loaded or requested.
        return mPlayer != null && (!isPlayerStopped || isDelayedStartScheduled) &&
                (mPlayerVideoUrl != null || mRequestedVideoUrl != null);
    }

    @Override
    public boolean isBuffering() {
        return mPlayer != null && mPlayer.isStalled();
    };

    @Override
    public void pause() {
        // The throwaway Exception makes the log entry carry the call stack of whoever paused.
        ItvLog.d(TAG, "pause", new Exception());

        if (mPlayer != null) {
            mPlayer.pause();
            notifyListener(5);
            setPaused(true);
            // Saving the bookmark on pause lets a later resume restart at this point.
            setBookmark(getCurrentPosition());
        }
    }

    @Override
    protected void doResume() {
        if (mPlayer != null) {
            mPlayer.play();
            setPaused(false);
            notifyListener(6);
        }
    }

    @Override
    public void mute() {
        // Volume is given on a 0 to 1 scale, and setVolume maps it to the player's 0 to 100. With
        // no player only the flag changes; initPlayer reapplies mute on mobile devices.
        setVolume(0f);
        mIsMuted = true;
    }

    @Override
    public void unmute() {
        setVolume(1f);
        mIsMuted = false;
    }

    @Override
    public void zoomIn() {
        setZoomMode(ScalingMode.Zoom);
    }

    @Override
    public void zoomOut() {
        setZoomMode(ScalingMode.Fit);
    }

    /**
     * Applies the scaling mode and stores its enum name. initPlayer reads it back with
     * ScalingMode.valueOf, so the stored text must stay the constant's name.
     */
    private void setZoomMode(final ScalingMode zoomMode) {
        mPlayerView.setScalingMode(zoomMode);

        SharedPreferences.Editor editor = ItvSession.getInstance().getPreferences().edit();
        editor.putString(ZOOM_PREF_KEY, zoomMode.toString());
        editor.apply();
    }

    @Override
    public void setVideoSizing(int option) {

        // Option 1 fits the video inside the view and 2 fills it; any other value leaves the
        // resize mode unchanged.
        if (1 == option) {
            setResizeModeInternal(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        } else if (2 == option) {
            setResizeModeInternal(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        }
    }

    @Override
    protected void doSeekTo(long pos) {
        // The position arrives in milliseconds and the on-demand seek takes whole seconds, so
        // 90500 ms becomes 90.
        int timeSeconds = (int) pos / 1000;
        boolean isSeekToMiddleOfVideo = timeSeconds > 0;

        doSeekTo = true;
        // Live streams are positioned by time shift, an offset in seconds from the live edge that
        // is zero or negative. For example, a duration of 3600000 ms and pos 3000000 give
        // relativeDiff -600000, which is a shift of -600 s. A pos past the window is clamped to
        // the edge, giving a shift of 0 with no wait for a first frame.
        if (mPlayer.isLive()) {
            long duration = getPlayerDuration();
            if (pos > duration) {
                pos = duration;
            }
            long relativeDiff = pos - duration;
            double timeShiftSeconds = relativeDiff / 1000d;
            waitingRenderFirstFrameAfterSeek = timeShiftSeconds != 0f;

            mPlayer.timeShift(timeShiftSeconds);
        } else {
            // A seek to second 0 does not wait for a rendered frame, so code 10 alone triggers the
            // start report.
            waitingRenderFirstFrameAfterSeek = isSeekToMiddleOfVideo;

            mPlayer.seek(timeSeconds);
        }
        // Stored after clamping, so the reported position matches what was actually requested.
        seekToPosition = pos;
    }

    @Override
    public View getSubtitleView() {
        // Built once and kept across player rebuilds; initPlayer binds it to each new player and
        // uninitPlayer unbinds it. Text is white with a black outline on a transparent background,
        // and styles embedded in the stream are ignored.
        if (mSubtitleView == null) {
            mSubtitleView = new SubtitleView(getActivity());
            CaptionStyleCompat style = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT,
                    Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null);
            mSubtitleView.setApplyEmbeddedStyles(false);
            mSubtitleView.setStyle(style);
            if (mPlayer != null) {
                mSubtitleView.setPlayer(mPlayer);
            }
        }
        return mSubtitleView;
    }

    @Override
    public boolean hasSubtitleTracks() {
        return mPlayer != null
                && mPlayer.getSource() != null
                && !mPlayer.getSource().getAvailableSubtitleTracks().isEmpty();
    }

    @Override
    public String[] getSubtitleTracks() {
        if (mPlayer != null && mPlayer.getSource() != null) {
            // Labels are joined with commas and then split again, after the trailing comma is
            // removed. With no tracks the builder stays empty and EMPTY_TRACKS is returned.
            StringBuilder result = new StringBuilder();
            List<SubtitleTrack> tracks = mPlayer.getSource().getAvailableSubtitleTracks();
            for (int index = 0; index < tracks.size(); index++) {
                final SubtitleTrack track = tracks.get(index);
                result.append(getTrackLabel(track));
                result.append(",");
            }
            if (result.length() > 0) {
                result.deleteCharAt(result.length() - 1);
                return result.toString().split(",");
            }
        }
        return EMPTY_TRACKS;
    }

    @Override
    public void onSelectedSubtitleTrack(int index) {
        if (mPlayer != null && mPlayer.getSource() != null) {
            String selectedTrackId = null;
            // Index 0 means subtitles off and passes a null track id. Index n selects available
            // track n-1, so with three tracks index 2 picks the second one. An index past the end
            // of the list also leaves the id null, which turns subtitles off.
            if (index > 0) {
                --index;
                List<SubtitleTrack> tracks = mPlayer.getSource().getAvailableSubtitleTracks();
                if (tracks.size() > index) {
                    selectedTrackId = tracks.get(index).getId();
                }
            }
            ItvLog.d(TAG, String.format("onSelectedSubtitleTrack trackId=%s", selectedTrackId));
            mPlayer.getSource().setSubtitleTrack(selectedTrackId);
        }
    }

    @Override
    public boolean hasAudioTracks() {
        // Requires more than one audio track, since a single track leaves nothing to choose.
        return mPlayer != null
                && mPlayer.getSource() != null
                && mPlayer.getSource().getAvailableAudioTracks().size() > 1;
    }

    @Override
    public String[] getAudioTracks() {
        if (mPlayer != null && mPlayer.getSource() != null) {
            StringBuilder result = new StringBuilder();
            for (AudioTrack track : mPlayer.getSource().getAvailableAudioTracks()) {
                result.append(getTrackLabel(track));
                result.append(",");
            }
            if (result.length() > 0) {
                result.deleteCharAt(result.length() - 1);
            }
            return result.toString().split(",");
        }
        return EMPTY_TRACKS;
    }

    @Override
    public int getSelectedAudioTrack() {
        if (mPlayer != null && mPlayer.getSource() != null) {
            final AudioTrack selectedAudioTrack = mPlayer.getSource().getSelectedAudioTrack();
            final List<AudioTrack> availableAudioTracks = mPlayer.getSource().getAvailableAudioTracks();
            // Matches the selected track by equals against the available list. It returns 0 when
            // nothing matches or there is no player, which is also the first track's index.
            for (int i = 0; i < availableAudioTracks.size(); i++) {
                if (availableAudioTracks.get(i).equals(selectedAudioTrack)) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void onSelectedAudioTrack(int index) {
        if (mPlayer.getSource() == null) return;

        List<AudioTrack> tracks = mPlayer.getSource().getAvailableAudioTracks();
        // Unlike subtitles, audio indices are zero-based and have no off entry; out-of-range
        // indices are ignored.
        if (tracks.size() > index && index >= 0) {
            mPlayer.getSource().setAudioTrack(tracks.get(index).getId());
        }
    }

    private static String getTrackLabel(final AudioTrack track) {
        return getTrackLabel(track.getLanguage(), track.getLabel(), false, track);
    }

    private static String getTrackLabel(final SubtitleTrack track) {
        return getTrackLabel(track.getLanguage(), track.getLabel(), track.isForced(), track);
    }

    /**
     * Joins the non-empty language and label with a hyphen, then appends a forced marker and each
     * role value. For example, language "en", label "Main", forced, and one role "caption" give
     * "en-Main-forced-caption". With neither language nor label, a forced track gives "-forced".
     */
    private static String getTrackLabel(String language, String label, final boolean forced, final Track bitmovinTrack) {
        StringBuilder result = new StringBuilder();
        if (!TextUtils.isEmpty(language)) {
            result.append(language);
        }
        if (!TextUtils.isEmpty(label)) {
            if (result.length() > 0) {
                result.append('-');
            }
            result.append(label);
        }
        if (forced) {
            result.append("-forced");
        }
        if (!bitmovinTrack.getRoles().isEmpty()) {
            for (MediaTrackRole role : bitmovinTrack.getRoles()) {
                result.append('-').append(role.getValue());
            }
        }
        return result.toString();
    }

    @Override
    public void suspend(int option) {
        if (mPlayer == null) return;

        // A position of zero is not saved, so a stream that never progressed keeps its earlier
        // bookmark.
        if (isActive()) {
            long curPosition = getCurrentPosition();
            if ( curPosition != 0 ) {
                mPosition = curPosition;
                setBookmark(mPosition);
            }
        }

        // stopVideo sits between the save and the restore, so the data captured here is put back
        // after the stream stops, ready for a later resume.
        savePlaybackData();

        stopVideo();

        restoreSavedPlaybackData();
    }

    @Override
    public void uninitPlayer() {
        uninitPlayer(true, true);
    }

    /**
     * stopPlayback ends the current stream first. cleanupPlayer also tears down the player, its
     * view and analytics. With both false, only the surface and mute flags are reset.
     */
    protected void uninitPlayer(boolean stopPlayback, boolean cleanupPlayer) {
        if (mPlayer != null) {
            ItvLog.d(TAG, "uninitPlayer()");

            if(stopPlayback)
                stopVideo();

            if (cleanupPlayer) {
                // This list must mirror the registrations in initPlayer; a listener left attached
                // would keep firing into this object.
                mPlayer.off(onErrorListener);
                mPlayer.off(onWarningListener);
                mPlayer.off(onPausedListener);
                mPlayer.off(onPlayListener);
                mPlayer.off(onPlaybackFinishedListener);
                mPlayer.off(onRenderFirstFrameListener);
                mPlayer.off(onReadyListener);
                mPlayer.off(onSeekedListener);
                mPlayer.off(onTimeShiftedListener);
                mPlayer.off(onStallEndedListener);
                mPlayer.off(onStallStartedListener);
                mPlayer.off(onTimeChangedListener);
                mPlayer.off(onSourceLoadedListener);
                mPlayer.off(onSourceErrorListener);
                mPlayer.off(onSourceWarningListener);

                // The view receives the pause, stop and destroy lifecycle calls in that order
                // before it is detached from its parent.
                mPlayerView.onPause();
                mPlayerView.onStop();
                mPlayerView.onDestroy();
                if (mPlayerView.getParent() != null) {
                    ((ViewGroup) mPlayerView.getParent()).removeView(mPlayerView);
                }

                mPlayer.destroy();

                detachPlayerAnalytics();
                destroyPlayerFeatures();

                // Nulling both fields makes the next setVideoSurface or doStart build a fresh
                // player through initPlayer.
                mPlayerView = null;
                mPlayer = null;

                if(mSubtitleView != null) {
                    mSubtitleView.setPlayer(null);
                }
            }

            // Cleared so doStart will not load anything until a surface is set again.
            mIsSurfaceSet = false;

            // On non-mobile devices the mute state does not survive a player teardown.
            if(!ItvSession.getInstance().isMobileDevice())
                mIsMuted = false;
        }
    }

    /**
     * Acts on the first AspectRatioFrameLayout among the player view's direct children. With no
     * view or no such child, nothing changes.
     */
    private void setAspectRatioInternal(final float ratio) {
        if (mPlayerView != null) {
            for (int i = 0; i < mPlayerView.getChildCount(); ++i) {
                final View childView = mPlayerView.getChildAt(i);
                if (childView instanceof AspectRatioFrameLayout) {
                    AspectRatioFrameLayout arfl = ((AspectRatioFrameLayout) childView);
                    arfl.setAspectRatio(ratio);
                    return;
                }
            }
        }
    }

    private void setResizeModeInternal(final int mode) {
        if (mPlayerView != null) {
            for (int i = 0; i < mPlayerView.getChildCount(); ++i) {
                final View childView = mPlayerView.getChildAt(i);
                if (childView instanceof AspectRatioFrameLayout) {
                    AspectRatioFrameLayout arfl = ((AspectRatioFrameLayout) childView);
                    arfl.setResizeMode(mode);
                    return;
                }
            }
        }
    }

    @Override
    public void destroyPlayer() {
        uninitPlayer();
    }

    @Override
    protected boolean setVideoUrlInternal(CommonInfo videoDetails, PlayableResource playbackResource,
            PlayMode playMode, long bookmark,
            boolean useDelayedStart, boolean useCCSubtitles) {

        boolean result = super.setVideoUrlInternal(videoDetails, playbackResource, playMode, bookmark, useDelayedStart, useCCSubtitles);

        // Only a successful request from the superclass leads to an attempt to start playback.
        if( result ) {
            runBitmovinPlayer();
        }

        return result;
    }

    @Override
    public void setVideoAspectRatio(final float ratio) {
        setAspectRatioInternal(ratio);
    }

    @Override
    public void setVideoSurface(Surface surface) {
        mSurface = surface;

        // Setting up playback needs both a surface and a URL, either requested or already loaded.
        if (surface != null && (!TextUtils.isEmpty(mRequestedVideoUrl) || !TextUtils.isEmpty(mPlayerVideoUrl))) {
            mSurfaceView = getSurfaceView();
            // When a surface view sits in a layout, the player view is inserted directly above it
            // in the same parent and fills it. A player view that already exists is left where it
            // is.
            if (mPlayerView == null && mSurfaceView != null && mSurfaceView.getParent() != null) {
                initPlayer();
                ViewGroup parent = (ViewGroup) mSurfaceView.getParent();
                parent.addView(mPlayerView, parent.indexOfChild(mSurfaceView) + 1,
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT));
            } else if (mSurfaceView == null) {
                // Without a surface view, the player draws straight onto the given surface.
                initPlayer();
                mPlayer.setSurface(surface);
            }

            runBitmovinPlayer();
        } else {
            // Losing the surface clears mIsSurfaceSet so doStart waits. In direct-surface mode the
            // player is also detached from the surface.
            if (surface == null) {
                mIsSurfaceSet = false;
                if (mSurfaceView == null && mPlayer != null) {
                    mPlayer.setSurface((Surface) null);
                }
            }
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mPlayer != null) {
            // Maps the 0 to 1 scale onto the player's integer 0 to 100, for example 0.5 becomes
            // 50.
            mPlayer.setVolume((int) (volume * 100));
        }
    }

    protected void runBitmovinPlayer() {
        ItvLog.d(TAG, "runBitmovinPlayer (mRequestedVideoUrl: %s) (mPlayerVideoUrl: %s)",
                mRequestedVideoUrl, mPlayerVideoUrl);

        // Marks the surface ready whenever there is something to play. Only a pending requested
        // URL starts playback and sends code 0.
        if (!TextUtils.isEmpty(mRequestedVideoUrl) || !TextUtils.isEmpty(mPlayerVideoUrl)) {
            mIsSurfaceSet = true;

            if (!TextUtils.isEmpty(mRequestedVideoUrl)) {
                isPlayerStopped = false;
                start();
                notifyListener(0);
            }
        }
    }

    protected void initPlayer() {
        // Calling this again keeps the existing player and its listeners.
        if (mPlayer != null) {
            return;
        }

        ItvLog.d(TAG, "initPlayer()");

        StyleConfig styleConfig = new StyleConfig();
        // The Bitmovin web UI is enabled only when the native subtitle view is not in use.
        styleConfig.setUiEnabled(!mUseNativeSubtitles);
        styleConfig.setPlayerUiJs("file:///android_asset/minerva-bitmovinplayer-ui.min.js");
        styleConfig.setPlayerUiCss("file:///android_asset/minerva-bitmovinplayer-ui.min.css");

        PlayerConfig playerConfig = new PlayerConfig();
        playerConfig.setStyleConfig(styleConfig);

        long customInitialBitrate = PreferenceSetting.PLAYER_INITIAL_BITRATE.getValueAsInt(mContext);
        AdaptationConfig adaptationConfig = new AdaptationConfig();
        // The preference value seeds the adaptive bitrate logic's first bandwidth estimate.
        adaptationConfig.setInitialBandwidthEstimateOverride(customInitialBitrate);
        playerConfig.setAdaptationConfig(adaptationConfig);

        // Add custom HTTP headers to the HTTP session
        NetworkConfig networkConfig = new NetworkConfig();
        networkConfig.setPreprocessHttpRequestCallback(preprocessHttpRequest);
        playerConfig.setNetworkConfig(networkConfig);

        // Add target latencies
        addLiveConfiguration(playerConfig);

        // Preferences are in milliseconds and the buffer config takes seconds, so 2500 becomes
        // 2.5. Zero or negative values keep the player default.
        int initialBufferingTime = PreferenceSetting.PLAYER_INITIAL_BUFFERING_TIME.getValueAsInt(mContext);
        if (initialBufferingTime > 0) {
            ItvLog.i(TAG, "Set initial buffering time in milliseconds: %d", initialBufferingTime);
            playerConfig.getBufferConfig().setStartupThreshold((float)initialBufferingTime / 1000f);
        }

        int playbackBufferingTime = PreferenceSetting.PLAYER_PLAYBACK_BUFFERING_TIME.getValueAsInt(mContext);
        if (playbackBufferingTime > 0) {
            ItvLog.i(TAG, "Set playback buffering time in milliseconds: %d", playbackBufferingTime);
            playerConfig.getBufferConfig().setRestartThreshold((float)playbackBufferingTime / 1000f);
        }

        // The config must be complete before this call. Later changes go through the player
        // itself, as in initPlayerParameters and updateTargetLatency.
        mPlayer = Player.create(mContext, playerConfig);

        mPlayer.on(PlayerEvent.Error.class, onErrorListener);
        mPlayer.on(PlayerEvent.Warning.class, onWarningListener);
        mPlayer.on(PlayerEvent.Paused.class, onPausedListener);
        mPlayer.on(PlayerEvent.Play.class, onPlayListener);
        mPlayer.on(PlayerEvent.PlaybackFinished.class, onPlaybackFinishedListener);
        mPlayer.on(PlayerEvent.RenderFirstFrame.class, onRenderFirstFrameListener);
        mPlayer.on(PlayerEvent.Ready.class, onReadyListener);
        mPlayer.on(PlayerEvent.Seeked.class, onSeekedListener);
        mPlayer.on(PlayerEvent.TimeShifted.class, onTimeShiftedListener);
        mPlayer.on(PlayerEvent.StallStarted.class, onStallStartedListener);
        mPlayer.on(PlayerEvent.StallEnded.class, onStallEndedListener);
        mPlayer.on(PlayerEvent.TimeChanged.class, onTimeChangedListener);
        mPlayer.on(PlayerEvent.TimeChanged.class, onTimeChangedListener);
        mPlayer.on(SourceEvent.Loaded.class, onSourceLoadedListener);
        mPlayer.on(SourceEvent.Error.class, onSourceErrorListener);
        mPlayer.on(SourceEvent.Warning.class, onSourceWarningListener);

        mPlayerView = new PlayerView(mContext, mPlayer);

        // Restores the scaling mode saved by setZoomMode; an empty value keeps the view's default.
        String zoomMode = ItvSession.getInstance().getPreferences().getString(ZOOM_PREF_KEY,"");
        if (!TextUtils.isEmpty(zoomMode)) {
            mPlayerView.setScalingMode(ScalingMode.valueOf(zoomMode));
        }

        if(mSubtitleView != null) {
            mSubtitleView.setPlayer(mPlayer);
        }

        setVideoSizing(VideoSizingOption.getSavedVideoSizingId(mContext));

        // Analytics must come first, because initPlayerFeatures builds features only when the
        // analytics config and collector exist. initPlayerParameters needs mPlayer to be set.
        initPlayerAnalytics();
        initPlayerFeatures();
        initPlayerParameters();

        // uninitPlayer keeps the mute flag on mobile devices, and only there is mute reapplied to
        // the new player.
        if (isMuted()) {
            if (ItvSession.getInstance().isMobileDevice()) {
                mute();
            }
        }
    }

    @Override
    public void setDetailsObject(CommonInfo object) {

        // The previous details are kept to detect a program change on the same channel, where
        // AltaVex gets an asset update instead of a new registration.
        CommonInfo tempDetails = videoDetails;

        // set video details object
        super.setDetailsObject(object);

        // Only a switch from one program to another on the same channel is sent as an asset
        // update. Any other change is registered on the next load.
        if (tempDetails instanceof TvProgram && object instanceof TvProgram) {
            TvChannel tempChannel = TvChannel.getChannel(tempDetails);
            TvChannel channel = TvChannel.getChannel(object);

            if (tempChannel.equals(channel)) {
                setAltaVexAssetUpdate(mPlayer, object);
            }
        }
    }

    /**
     * Runs after each online source load in doStart; channel details and a missing player are
     * skipped.
     */
    private void registerAltaVex(CommonInfo details) {
        ItvLog.d(TAG, "setAltaVexDetails (details: %s) (mPlayer: %s)", details, mPlayer);

        // Channel objects are never registered with AltaVex; only program or asset details are.
        if (details != null && !(details instanceof TvChannel) && mPlayer != null) {
            manager.registerPlayerInformation(mPlayer, details, mRequestedVideoUrl);
        }
    }

    private void setAltaVexAssetUpdate(Player player, CommonInfo details) {
        if (details != null && !(details instanceof TvChannel) && player != null) {
            manager.updateAssetInformation(player, details);
        }
    }

    private void clearAltaVexAsset() {
        manager.clearAsset();
    }

    @Override
    protected void doStart() {
        // Nothing loads until the surface is marked ready. Without a player, setVideoSurface
        // builds one and calls runBitmovinPlayer, which starts playback again.
        if (mIsSurfaceSet) {
            if (mPlayer == null) {
                setVideoSurface(mSurface);
            } else {
                try {
                    // An empty requested URL means the last request was already loaded, so
                    // repeated calls do nothing.
                    if (!TextUtils.isEmpty(mRequestedVideoUrl)) {
                        // Check if the video is a downloaded video
                        OfflineSourceConfig offlineSourceItem = (isOfflineVideo(mVideo) && playerContentDownloader != null)
                                ? playerContentDownloader.findSourceItemWithExceptionFor(mVideo)
                                : null;

                        // A downloaded item is played from local storage and is not registered
                        // with AltaVex.
                        if (offlineSourceItem != null) {
                            ItvLog.d(TAG,"doStart() - using offlineSourceItem");
                            mPlayer.load(offlineSourceItem);
                        } else {
                            SourceConfig sourceConfig = makeSource(mPlayableResource, mRequestedVideoUrl);
                            mPlayer.load(sourceConfig);
                            registerAltaVex(videoDetails);
                        }

                        mPlayer.play();
                        // Moving the URL from requested to loaded marks the request as consumed.
                        mPlayerVideoUrl = mRequestedVideoUrl;
                        mRequestedVideoUrl = null;
                    }
                } catch (IllegalArgumentException | DrmLicenseKeyExpiredException e) {
                    e.printStackTrace();
                    // A bad source or an expired downloaded license from the offline lookup is
                    // reported as error 0, bypassing onPlayerError and its retries.
                    onError(0, 0);
                }
            }
        }
    }

    @Override
    protected void closePlayerStream() {
        if(mPlayer != null) {
            ItvLog.d(TAG, "closePlayerStream");

            // Reset so the next stream sends its own start report.
            didReportPlaybackStart = false;
            // The isPlayerStopped guard keeps unload from running twice, including when an error
            // has already set the flag.
            if(!isPlayerStopped) {
                isPlayerStopped = true;
                mPlayer.unload();
            }
        }

        // Thumbnail fetching belongs to a single stream; requestThumbnails builds a new requester
        // for the next one.
        if(mThumbnailRequester != null) {
            mThumbnailRequester.cancel();
            mThumbnailRequester = null;
        }

        if(mThumbnailDisplayController != null) {
            mThumbnailDisplayController.resignActive();
            mThumbnailDisplayController = null;
        }

        super.closePlayerStream();
    }

    @Override
    public String getPlayerVersion() {
        return "Bitmovin " + mContext.getString(R.string.player_version_name);
    }

    @Override
    public String getAltaVex() {
        return AltaVexManager.Companion.getAltaVexVersion();
    }

    @Override
    public String getDrmVersion() {
        return "";
    }

    @Override
    public boolean isPaused() {
        return (mPlayer != null && paused);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // not supported
    }

    @Override
    public boolean supportsPlaybackSpeed() {
        // not supported
        return false;
    }

    @Override
    public PlayerContentDownloader getPlayerContentDownloader() {
        return playerContentDownloader;
    }

    /**
     * Repeats the offline lookup so that an expired license shows up as an exception, which is
     * printed here.
     */
    private void checkAndNotifyForExpiredDownloadDrmKey() {
        if (isOfflineVideo(mVideo) && (playerContentDownloader != null)) {
            try {
                playerContentDownloader.findSourceItemWithExceptionFor(mVideo);
            } catch (DrmLicenseKeyExpiredException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends codes 9, 8, 11, 2, 1 and 3 in that order, then aligns the subtitle selection. Code 3
     * is the one notifyListenerOnMainThread answers with a thumbnail request.
     */
    private void notifyStart() {
        if (!didReportPlaybackStart) {
            didReportPlaybackStart = true;
            notifyListener(9);
            notifyListener(8);
            notifyListener(11);
            notifyListener(2);
            notifyListener(1);
            notifyListener(3);
            syncSelectSubtitle();
        }
    }

    private void onPlayerError(int errorCode) {
        onPlayerError(errorCode, null);
    }

    /**
     * Setting isPlayerStopped also makes closePlayerStream skip unload. If retryPlayback declines,
     * the retry counter is reset and the code and message are kept for getPlayerErrorCode.
     */
    private void onPlayerError(int errorCode, String errorMessage) {
        checkAndNotifyForExpiredDownloadDrmKey();
        isPlayerStopped = true;
        if (!retryPlayback()) {
            retryPlaybackCounter = 0;
            playbackErrorCodeValue = errorCode;
            playbackErrorMessage = errorMessage;
            onError(errorCode, 0);
        }
    }

    /**
     * DASH sources with a license URL get a Widevine DRM config that uses the resource's header
     * params and has license renewal turned off. HLS is typed explicitly, and other protocols let
     * fromUrl infer the type. With no resource, the plain URL is used. The declared
     * IllegalArgumentException is caught in doStart.
     */
    static SourceConfig makeSource(PlayableResource playableResource, String url) throws IllegalArgumentException {
        SourceConfig sourceConfig;
        if (playableResource != null) {
            if (playableResource.getPlayableProtocol() == PlayableResource.Protocol.DASH) {
                sourceConfig = new SourceConfig(playableResource.getPlaybackUrl(), SourceType.Dash);
                String licenseUrl = (String) playableResource.getProtocolData("PROTOCOL_DATA_LICENSE_URL");
                if (!TextUtils.isEmpty(licenseUrl)) {
                    HashMap<String, String> headerParams = playableResource.getHeaderParams();
                    WidevineConfig widevineConfig = new WidevineConfig(licenseUrl);
                    widevineConfig.setHttpHeaders(headerParams);
                    widevineConfig.setLicenseRenewable(false);
                    sourceConfig.setDrmConfig(widevineConfig);
                }
            } else if (playableResource.getPlayableProtocol() == PlayableResource.Protocol.HLS) {
                sourceConfig = new SourceConfig(playableResource.getPlaybackUrl(), SourceType.Hls);
            } else {
                sourceConfig = SourceConfig.fromUrl(playableResource.getPlaybackUrl());
            }
        } else {
            sourceConfig = SourceConfig.fromUrl(url);
        }
        return sourceConfig;
    }

    /* **********************************************************/
    /* Bitmovin Player Listening Events
    /* **********************************************************/

    private final EventListener<PlayerEvent.TimeChanged> onTimeChangedListener = timeChangedEvent -> {

        if (PRINT_BUFFER_STATE) {
            printBufferState();
        }
    };

    private final EventListener<PlayerEvent.PlaybackFinished> onPlaybackFinishedListener = playbackFinishedEvent -> {
        // Posted to the handler so the bookmark reset, completion callback and stop run in order.
        // Resetting the bookmark to 0 makes the next play start from the beginning.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setBookmark(0L);
                mListener.onPlayComplete();
                stopVideo();
            }
        });
    };

    private final EventListener<PlayerEvent.Paused> onPausedListener = pausedEvent -> {
        if (PRINT_BUFFER_STATE) {
            printBufferState();
        }
    };

    private final EventListener<PlayerEvent.Play> onPlayListener = playEvent -> {
        if (PRINT_BUFFER_STATE) {
            printBufferState();
        }
    };

    /**
     * Both seek completion and time shift end as code 10, which notifyListenerOnMainThread handles
     * by clearing doSeekTo and possibly sending the start report.
     */
    private final EventListener<PlayerEvent.Seeked> onSeekedListener = seekedEvent -> notifyListener(10);

    private final EventListener<PlayerEvent.TimeShifted> onTimeShiftedListener = timeShiftedEvent -> notifyListener(10);

    /**
     * Stall start and end map to codes 0 and 1, the same codes that runBitmovinPlayer and
     * notifyStart send.
     */
    private final EventListener<PlayerEvent.StallStarted> onStallStartedListener = stallStartedEvent -> {
        notifyListener(0);

        if (PRINT_BUFFER_STATE) {
            printBufferState();
        }
    };

    private final EventListener<PlayerEvent.StallEnded> onStallEndedListener = stallEndedEvent -> {

        notifyListener(1);

        if (PRINT_BUFFER_STATE) {
            printBufferState();
        }
    };

    /**
     * First-frame events become code 2; after a mid-stream seek, the start report waits for it.
     */
    private final EventListener<PlayerEvent.RenderFirstFrame> onRenderFirstFrameListener = renderFirstFrameEvent -> {
        notifyListener(2);
    };

    private final EventListener<PlayerEvent.Error> onErrorListener = errorEvent -> {

        ItvLog.e(TAG, String.format(Locale.ROOT, "Bitmovin Event onError (code: %s) (message: %s) (data: %s)",
                errorEvent.getCode(), errorEvent.getMessage(), errorEvent.getData()));

        checkAndNotifyForExpiredDownloadDrmKey();
        // Player errors share the retry path with source errors.
        onPlayerError(errorEvent.getCode().getValue(), errorEvent.getMessage());
    };

    private final EventListener<PlayerEvent.Warning> onWarningListener = warningEvent -> {

        ItvLog.w(TAG, String.format(Locale.ROOT, "Bitmovin Event onWarning (code: %s) (message: %s)",
                warningEvent.getCode(), warningEvent.getMessage()));
    };

    /**
     * Clears the wait flag left by any earlier seek. Non-live streams then seek to the saved
     * position, while live streams report start at once.
     */
    private final EventListener<PlayerEvent.Ready> onReadyListener = readyEvent -> {
        waitingRenderFirstFrameAfterSeek = false;
        if (!isLiveTv()) {
            seekTo(mPosition);
        } else {
            notifyStart();
        }
    };

    private final EventListener<SourceEvent.Loaded> onSourceLoadedListener = sourceLoadedEvent -> notifyListener(8);

    private final EventListener<SourceEvent.Error> onSourceErrorListener = errorEvent -> {
        ItvLog.e(TAG, String.format(Locale.ROOT, "Bitmovin Event onSourceError (code: %s) (message: %s) (data: %s)",
                errorEvent.getCode(), errorEvent.getMessage(), errorEvent.getData()));

        onPlayerError(errorEvent.getCode().getValue(), errorEvent.getMessage());
    };

    private final EventListener<SourceEvent.Warning> onSourceWarningListener = warningEvent -> {
        ItvLog.w(TAG, String.format(Locale.ROOT, "Bitmovin Event onSourceWarning (code: %s) (message: %s)",
                warningEvent.getCode(), warningEvent.getMessage()));
    };

    /**
     * Custom session headers are added to every request when there are any. The request's own
     * headers are merged in last, so they win on a duplicate name. With no custom headers the
     * request is left untouched.
     */
    private final PreprocessHttpRequestCallback preprocessHttpRequest = new PreprocessHttpRequestCallback() {
        @Override
        public Future<HttpRequest> preprocessHttpRequest(HttpRequestType type, HttpRequest httpRequest) {

            // Add custom headers
            Map<String, String> headers = httpRequest.getHeaders();
            HashMap<String, String> customHeaders = mManagers.sessionData.getCustomerResult().getCustomHeaders();

            if (customHeaders.size() > 0) {
                customHeaders.putAll((headers == null) ? new HashMap<>() : headers);
                httpRequest.setHeaders(customHeaders);
            }

            // If the attached listener returns null, the request is not canceled.
            return null;
        }
    };

    @Override
    protected void notifyListenerOnMainThread(int what, int extra1, int extra2) {
        // Codes are handled here before each one is passed to the superclass.
        switch (what) {
            // After a mid-stream seek the seek-complete code was skipped, so this first rendered
            // frame sends the start report; otherwise frames are ignored here.
            case 2:
                if (waitingRenderFirstFrameAfterSeek) {
                    // we swallow the first frame so, playback actually starts here
                    waitingRenderFirstFrameAfterSeek = false;
                    notifyStart();
                }
                break;

            // If no frame wait is pending, completing a seek sends the start report. Any thumbnail
            // preview is dismissed, and doSeekTo is cleared so positions come from the player
            // again.
            case 10:
                if (!waitingRenderFirstFrameAfterSeek) {
                    notifyStart();
                }
                if (mThumbnailDisplayController != null) {
                    mThumbnailDisplayController.resignActive();
                }
                doSeekTo = false;
                break;

            case 3:
                requestThumbnails();
                break;
        }

        super.notifyListenerOnMainThread(what, extra1, extra2);
    }

    /* **********************************************************/
    /* Analytics and Features
    /* **********************************************************/

    private void detachPlayerAnalytics() {
        // Detach the BitmovinPlayerCollector and destroy the object
        if (mAnalyticsCollector != null) {
            mAnalyticsCollector.detachPlayer();
            // Both fields are cleared so initPlayerAnalytics builds a fresh config and collector
            // for the next player.
            mAnalyticsConfig = null;
            mAnalyticsCollector = null;
        }
    }

    protected void initPlayerAnalytics() {
        // An empty analytics license resource disables analytics, and with it initPlayerFeatures.
        if (mAnalyticsConfig == null && mAnalyticsCollector == null) {
            String analyticsLicence = mContext.getResources().getString(R.string.bitmovin_analytics_license);
            String license = mContext.getResources().getString(R.string.bitmovin_license);

            if (TextUtils.isEmpty(analyticsLicence)) {
                return;
            }

            mAnalyticsConfig = new BitmovinAnalyticsConfig(analyticsLicence, license);
            mAnalyticsCollector = new BitmovinPlayerCollector(mAnalyticsConfig, mContext);
        }
        // The collector is attached to each new player, including one created on an earlier call.
        if (mAnalyticsCollector != null) {
            mAnalyticsCollector.attachPlayer(mPlayer);
        }
    }

    protected void initPlayerFeatures() {
        // Created only when no feature object exists and analytics is set up; creating it also
        // reports the streaming asset.
        if (mPlayerFeatures == null && mAnalyticsConfig != null && mAnalyticsCollector != null) {
            mPlayerFeatures = new PlayerFeatures(mPlayer, mAnalyticsConfig,
                    mAnalyticsCollector, mManagers);

            reportStreamingAsset();
        }
    }

    private void initPlayerParameters() {
        // The preference in milliseconds becomes the forward buffer target in seconds, so 30000
        // gives 30.
        int maxBufferTime = PreferenceSetting.PLAYER_MAX_BUFFER_TIME.getValueAsInt(mContext);
        if (maxBufferTime > 0) {
            ItvLog.i(TAG, "Set maximum buffering time in milliseconds: %d", maxBufferTime);
            mPlayer.getBuffer().setTargetLevel(BufferType.ForwardDuration, (float)maxBufferTime / 1000f);
        }
    }

    @Override
    protected void stopVideo() {
        // The asset is cleared before the superclass stops on every call, including from suspend,
        // playback end and uninitPlayer.
        clearAltaVexAsset();
        super.stopVideo();
    }

    @Override
    public void updateTargetLatency() {
        // with no player (nothing played yet, or stopped) the next one reads the value in addLiveConfiguration
        if (enableTargetLatency && mPlayer != null) {
            // The default of 3 matches addLiveConfiguration, so the target is the same whether it
            // is applied when the player is built or updated here.
            int targetLatency = ItvSession.getInstance().getPreferences()
                .getInt("pref_target_latency", 3);

            ItvLog.d(TAG, "initial target latency = " + mPlayer.getLowLatency().getTargetLatency());
            mPlayer.getLowLatency().setTargetLatency(targetLatency);
            ItvLog.d(TAG, "updated target latency = " + mPlayer.getLowLatency().getTargetLatency());
        }
    }

    private void addLiveConfiguration(PlayerConfig playerConfig) {
        // Live sync uses an NTP time source, and the low-latency target comes from the same
        // preference as updateTargetLatency. Catch-up plays at 1.2 times speed and fallback at
        // 0.95.
        if (enableTargetLatency) {
            LiveConfig liveConfig = new LiveConfig();
            liveConfig.addSynchronizationEntry("time.akamai.com", LiveSynchronizationMethod.Ntp);
            LowLatencyConfig lowLatencyConfig = new LowLatencyConfig(ItvSession.getInstance().getPreferences().getInt(
                "pref_target_latency", 3));

            lowLatencyConfig.setCatchupConfig(new LowLatencySynchronizationConfig(0.075, 5.0, 1.2f));
            lowLatencyConfig.setFallbackConfig(new LowLatencySynchronizationConfig(0.075, 5.0, 0.95f));
            liveConfig.setLowLatencyConfig(lowLatencyConfig);
            playerConfig.setLiveConfig(liveConfig);
        }
    }

    @Override
    public String getPlayerErrorCode() {
        // this function returns plain text values concatenating the main value
        // (error.code) and auxiliary details (if any)
        String playbackErrorMessageDetails = (playbackErrorMessage != null && !playbackErrorMessage.isEmpty())
            ? String.format(" (%s)", playbackErrorMessage) : "";
        // Code 2001 with message "timeout" gives "B2001 (timeout)". With no message it gives
        // "B2001", and with no error "B0".
        return String.format("B%s%s", playbackErrorCodeValue, playbackErrorMessageDetails);
    }

    @Override
    protected void resetPlaybackErrorCode() {
        playbackErrorCodeValue = 0;
        playbackErrorMessage = null;
    }

    @Override
    public boolean hasPlaybackErrorCode() {
        return playbackErrorCodeValue != 0;
    }

    /**
     * Uses the same numbering as onSelectedSubtitleTrack. It returns 0 when text is off in
     * settings or nothing matches; otherwise it returns the track's position plus one.
     */
    private int getSelectedSubtitleTrackInternal() {
        if (TrackUtils.ShowText.OFF == getShowText()) {
            return 0;
        } else {
            if (mPlayer != null && mPlayer.getSource() != null) {
                final SubtitleTrack selectedSubtitleTrack = mPlayer.getSource().getSelectedSubtitleTrack();
                if (selectedSubtitleTrack != null) {
                    final List<SubtitleTrack> availableSubtitleTracks = mPlayer.getSource().getAvailableSubtitleTracks();
                    for (int i = 0; i < availableSubtitleTracks.size(); i++) {
                        if (selectedSubtitleTrack.equals(availableSubtitleTracks.get(i))) {
                            // +1 uses shift within spinner (0 for off, 1 for first track etc)
                            return (i + 1);
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Called from notifyStart once tracks are known; it applies the settings choice only when it
     * differs from the player's.
     */
    private void syncSelectSubtitle() {
        int selectedTrackFromSettings= getSelectedSubtitleTrack();
        int selectedTrackInternal = getSelectedSubtitleTrackInternal();
        ItvLog.d(TAG, String.format(Locale.ROOT,
                "syncSelectSubtitle selectedSubtitleTrack=%s, selectedSubtitleTrackInternal=%s",
                selectedTrackFromSettings, selectedTrackInternal));

        if (selectedTrackFromSettings != selectedTrackInternal) {
            onSelectedSubtitleTrack(selectedTrackFromSettings);
        }
    }

    /**
     * Debug output only, called from the listeners when PRINT_BUFFER_STATE is set.
     */
    private void printBufferState() {
        if (mPlayer == null) {
            return;
        }

        BufferLevel bufferLevel = mPlayer.getBuffer().getLevel(BufferType.ForwardDuration, MediaType.Video);
        double playerBufferLevel = bufferLevel.getLevel();
        double maxBufferLevel = bufferLevel.getTargetLevel();

        ItvLog.d(TAG, "current buffer level: %6.1f, max buffer level: %6.1f", playerBufferLevel, maxBufferLevel);
    }

    /*----------------------------------------------------------------------------*/
    /* Bitmovin Thumbnails
    /*----------------------------------------------------------------------------*/

    private void requestThumbnails() {
        // Thumbnails need the config switch and a VOD, CUTV or RECORDING mode, the same set that
        // showThumbnails reports.
        if (!configUseThumbs) return;
        final PlayMode playMode = getMode();
        if (playMode != PlayMode.VOD && playMode != PlayMode.CUTV && playMode != PlayMode.RECORDING) return;
        ItvLog.d(TAG, "requestThumbnails");

        // Only one requester exists per stream, and seek data is required; closePlayerStream
        // cancels the requester and clears the field.
        if (mThumbnailRequester == null && getSeekData() != null) {
            ItvLog.d(TAG, "requestThumbnails() started.");
            ThumbnailHandler thumbnailHandler = new BitmovinThumbnailHandler(mContext, mSeekData, mPlayer, this);
            mThumbnailRequester = new BitmovinThumbnailRequester(mPlayer, this, mSeekData, thumbnailHandler);
            // The handler's results go to the requester, to a listener that forwards raw thumbnail
            // bytes to mThumbnailListener, and to the display controller when one is made.
            thumbnailHandler.addRequestFinishListener(mThumbnailRequester);

            thumbnailHandler.addRequestFinishListener(new ThumbnailRequestResultListener() {
                @Override
                public void onThumbnailRequestResultUpdated(int offset, byte[] thumbnail) {
                    if (mThumbnailListener != null) {
                        mThumbnailListener.thumbnailReceived(offset, thumbnail);
                    }
                }

                @Override
                public void onThumbnailRequestResultFinished(boolean success, long duration) {
                    // Ignored.
                }
            });

            View thumbnailView = getThumbnailView();
            // The preview controller is created only for an ImageView thumbnail view. If the user
            // is already dragging the seek bar, it starts tracking at once.
            if (thumbnailView instanceof ImageView) {
                mThumbnailDisplayController = new ThumbnailDisplayController(thumbnailView.getContext(),
                        mSeekData, thumbnailHandler.getThumbnailsData(), mThumbnailRequester);
                thumbnailHandler.addRequestFinishListener(mThumbnailDisplayController);
                ImageView thumbnailImageView = (ImageView) thumbnailView;
                mThumbnailDisplayController.setThumbnailView(thumbnailImageView);
                if (mIsTrackingUserSeek) {
                    mThumbnailDisplayController.onStartTrackingTouch();
                }
            }

            mThumbnailRequester.request();
        }
    }

    @Override
    public void onUserSeekStarted() {
        super.onUserSeekStarted();
        if (mThumbnailDisplayController != null) {
            mThumbnailDisplayController.onStartTrackingTouch();
        }
    }

    @Override
    public void onUserSeekPositionChanged(long currentTime) {
        if (mThumbnailDisplayController != null) {
            // When the controller returns false for this position, the requester is given the new
            // position.
            if (!mThumbnailDisplayController.onUserSeekPositionChanged(currentTime)) {
                if (mThumbnailRequester != null) {
                    mThumbnailRequester.onProgressChanged(currentTime);
                }
            }
        }
    }

    @Override
    public void onUserSeekFinished(final boolean needSeek) {
        super.onUserSeekFinished(needSeek);
        if (mThumbnailDisplayController != null) {
            mThumbnailDisplayController.onStopTrackingTouch();
        }
    }

    @Override
    public boolean showThumbnails() {
        PlayMode playMode = getMode();

        return (playMode == PlayMode.VOD || playMode == PlayMode.CUTV || playMode == PlayMode.RECORDING);
    }
}
