/*
 * The contract screens use to drive playback. A screen attaches an activity, opens a content with
 * setVideo, then calls start, and afterwards pauses, resumes, seeks, stops or suspends it. Queries
 * report position, mode, errors and tracks, and events come back through MinervaPlayerCallback
 * listeners. Tracks are chosen as Track objects from getAudioOptions and getSubtitleOptions; the
 * string arrays hold the raw track labels.
 */
package com.vallenex.android.playback;

import android.app.Activity;
import android.view.Surface;
import android.view.View;

import com.vallenex.android.TrackUtils;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

/**
 * A player of the app's contents (live channels, programmes, VOD, recordings, trailers): one
 * stream at a time, shown on the video surface of the activity it is attached to. Positions and
 * durations are in ms.
 */
public interface MinervaPlayer {

    /** Told of the player statistics (shown over playback when switched on). */
    interface AnalyticsListener {
        /**
         * SharedPlayer calls this about once a second, each time with the full list of entries,
         * not only the ones that changed.
         */
        void onAnalyticsEvent(List<PlayerAnalyticsEntry> entries);
    }

    /** Told of each seek thumbnail as it arrives. */
    interface ThumbnailListener {
        /**
         * imageIndex is an index into getSeekData().positions.
         */
        void thumbnailReceived(int imageIndex, byte[] thumbnail);
    }

    /**
     * In SharedPlayer, null and listeners already added are ignored, so each listener gets each
     * event once.
     */
    void addPlayerListener(MinervaPlayerCallback listener);

    void removePlayerListener(MinervaPlayerCallback listener);

    /** @param activity the activity whose video surface shows the player, null to detach */
    void onAttach(Activity activity);

    /**
     * The activity last passed to onAttach. SharedPlayer holds it weakly, so this can return null
     * once that activity is gone.
     */
    Activity getActivity();

    /**
     * Opens a content.
     * @param positionMs where to start, negative for its bookmark
     * @param stopPrevious whether the stream playing is stopped first
     * @param disableTargetLatency plays live without the low-latency target
     * @param retryUriPromise gives a fresh stream when this one fails (PRM sources expire), may be null
     */
    void setVideo(CommonInfo video, PlayableResource resource, PlayMode mode, long positionMs, boolean stopPrevious,
                  boolean disableTargetLatency, Promise<PlayableResource> retryUriPromise);

    /** Starts (or restarts) the content opened. */
    void start();

    void pause();

    void resume();

    /**
     * In SharedPlayer, a seek made while no stream is active only moves the position the next
     * start uses.
     */
    void seekTo(long position);

    /** @param completed the content ended (its bookmark goes back to the start) */
    void stopPlayback(boolean completed);

    /** Drops a content opened but not started yet. */
    void cancelPlaybackRequest();

    /** Stops the stream and keeps what it played, to start it again later. */
    void suspend(int reason);

    void uninitPlayer();

    void destroyPlayer();

    /**
     * SharedPlayer falls back to the start or bookmark position when the player has no stream.
     */
    long getCurrentPosition();

    /** the length of the content (the stream's when known) */
    long getDuration();

    /** the length of the stream (for live, the depth of its time-shift window), -1 when unknown */
    long getPlayerDuration();

    long getBufferedPosition();

    /** where live is in the stream */
    long getLiveTVPosition();

    CommonInfo getCurrentContent();

    /**
     * The content opened before the current one; getPreviousMode gives its mode.
     */
    CommonInfo getPreviousContent();

    PlayMode getMode();

    PlayMode getPreviousMode();

    /** the playable playing, for another screen to take over (MSCS pull) */
    Playable pullPlayable();

    boolean isPlaying();

    boolean isPaused();

    /** a stream is open or requested */
    boolean isActive();

    boolean isBuffering();

    boolean isMuted();

    /**
     * True only in LIVE mode; restart TV and programmes don't count as live here.
     */
    boolean isLiveTv();

    /**
     * False when nothing is open, and in LIVE and UNKNOWN modes.
     */
    boolean isSeekEnabled();

    /** @param keyCode the media key (fast forward 89, rewind 90) */
    boolean isTrickPlayActionAllowed(int keyCode);

    /** the stream started again after a suspension, not by the viewer */
    boolean isPlayerSessionTimeoutResume();

    /**
     * Whether the last stream failed for good; opening a new content clears it.
     */
    boolean hasPlaybackErrorCode();

    String getPlayerErrorCodeMessage();

    /** the last playback error, null when none */
    Exception getErrorDetails();

    void mute();

    void unmute();

    void setVolume(float volume);

    void setPlaybackSpeed(float speed);

    boolean supportsPlaybackSpeed();

    void zoomIn();

    void zoomOut();

    /** @param option a VideoSizingOption id (1 fit, 2 fill) */
    void setVideoSizing(int option);

    void setVideoAspectRatio(float ratio);

    void setVideoSurface(Surface surface);

    View getSubtitleView();

    boolean showThumbnails();

    SeekData getSeekData();

    void setThumbnailListener(ThumbnailListener listener);

    /** null stops the statistics */
    void setAnalyticsListener(AnalyticsListener listener);

    boolean hasAudioTracks();

    boolean hasSubtitleTracks();

    String[] getAudioTracks();

    String[] getSubtitleTracks();

    Track[] getAudioOptions();

    /** "off" first, then the subtitle tracks */
    Track[] getSubtitleOptions();

    /**
     * An index into getAudioTracks().
     */
    int getSelectedAudioTrack();

    /** 0 for off */
    int getSelectedSubtitleTrack();

    /**
     * Takes a Track from getAudioOptions; null is ignored.
     */
    void setSelectedAudioTrack(Track track);

    /**
     * Takes a Track from getSubtitleOptions, whose "off" entry hides subtitles; null is ignored.
     */
    void setSelectedSubtitleTrack(Track track);

    /** Picks the tracks of the languages the account prefers. */
    void updateLanguages();

    /**
     * With true, an AC-3 audio track is selected at once when the stream has one; with false, the
     * current track stays.
     */
    void onAC3PreferredChanged(boolean preferred);

    TrackUtils.ShowText getShowText();

    void setShowText(TrackUtils.ShowText showText);

    /** The details shown for the content playing (a channel plays its current programme). */
    void setDetailsObject(CommonInfo details);

    /**
     * While set, the content's saved position is neither used when opening it nor written back.
     */
    void setIgnoreBookmark(boolean ignore);

    /** Keeps the position as the content's bookmark. */
    void updateBookmark();

    /**
     * Together with onUserSeekFinished, this brackets a drag on the seek bar; SharedPlayer only
     * tracks whether a drag is under way.
     */
    void onUserSeekStarted();

    void onUserSeekPositionChanged(long position);

    void onUserSeekFinished(boolean needSeek);

    String getPlayerVersion();

    String getDrmVersion();

    String getAltaVex();

    String getPlayerErrorCode();

    void updateTargetLatency();

    /** null when the player doesn't download */
    PlayerContentDownloader getPlayerContentDownloader();
}
