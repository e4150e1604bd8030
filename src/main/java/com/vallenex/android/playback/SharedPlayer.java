/*
 * The base for the concrete players. setVideo records the content, mode, start position and URL,
 * and start hands them to doStart. Subclasses report stream events through notifyListener, which
 * marks the stream prepared, resets retries once rendering starts, builds seek data when the
 * stream opens and forwards events to listeners on the main thread. Failures go through
 * retryPlayback, which reopens the stream up to three times; onError then stops it. Bookmarks are
 * written on stop and when playback is pulled. Suspensions are kept in SavedPlayback. Tracks
 * follow the account's language preferences, and statistics go to an analytics listener every
 * second.
 */
package com.vallenex.android.playback;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.R;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.models.PlayerAnalyticsEntry;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * What the players have in common: the content opened and its mode, the requested and playing
 * URLs, the bookmark, the listeners (events go to them on the main thread), retries, suspension,
 * seek data, track choices and player statistics. A player implements opening, starting, seeking
 * and stopping its stream (doStart, doSeekTo, doResume, closePlayerStream) and its tracks.
 */
public abstract class SharedPlayer implements MinervaPlayer {
    private static final String TAG = "SharedPlayer";
    /**
     * Retries allowed per opened content. The counter resets in setVideo and when rendering starts
     * (event 3).
     */
    private static final int MAX_RETRIES = 3;
    private static final long STATISTICS_INTERVAL_MILLIS = 1000;
    /**
     * How long updateBookmark blocks waiting for the bookmark send.
     */
    private static final long BOOKMARK_SEND_SECONDS = 3;
    protected static final String[] EMPTY_TRACKS = new String[0];

    protected final Context mContext;
    /**
     * Posting here moves listener calls, layout changes, retries and statistics onto the main
     * thread.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list, so a listener can add or remove listeners while an event is being
     * delivered without breaking the loop.
     */
    private final List<MinervaPlayerCallback> listeners = new CopyOnWriteArrayList<>();

    /** forwards each event to every listener */
    protected final MinervaPlayerCallback mListener = new MinervaPlayerCallback() {
        @Override
        public void onInfo(int what, int extra1, int extra2) {
            for (MinervaPlayerCallback listener : listeners) {
                listener.onInfo(what, extra1, extra2);
            }
        }

        @Override
        public void onError(int what, int extra) {
            for (MinervaPlayerCallback listener : listeners) {
                listener.onError(what, extra);
            }
        }

        @Override
        public void onPlayComplete() {
            for (MinervaPlayerCallback listener : listeners) {
                listener.onPlayComplete();
            }
        }
    };

    /**
     * Held weakly so the player doesn't keep a finished activity alive; it starts empty, so
     * getActivity gives null before onAttach.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    protected Surface mSurface;
    protected SurfaceView mSurfaceView;
    protected boolean mIsSurfaceSet;
    /**
     * Width over height. setVideoAspectRatio changes it only for positive ratios.
     */
    protected float mVideoAspectRatio = 16f / 9f;

    /** the URL to open at the next start; moves to mPlayerVideoUrl when the stream opens */
    protected String mRequestedVideoUrl;
    /**
     * The URL of the stream actually opened. Together with mRequestedVideoUrl it decides whether
     * stopVideo reports "stopped", and savePlaybackData prefers it.
     */
    protected String mPlayerVideoUrl;
    protected CommonInfo mVideo;
    /** the details shown for the content (a channel's current programme) */
    protected CommonInfo videoDetails;
    protected PlayableResource mPlayableResource;
    private PlayMode mode;
    private PlayMode previousMode;
    private CommonInfo previousContent;
    /**
     * Supplies a new resource for each retry; when it is null, retries reopen the same URL.
     */
    private Promise<PlayableResource> retryUriPromise;

    protected boolean paused;
    /**
     * Starts true because no stream exists before the first start.
     */
    protected boolean isPlayerStopped = true;
    protected boolean isDelayedStartScheduled;
    protected boolean mIsMuted;
    protected boolean mIsTrackingUserSeek;
    /**
     * Set by event 8 and cleared by closePlayerStream and setVideoUrlInternal.
     */
    private boolean prepared;
    private boolean ignoreBookmark;
    /**
     * Set by restoreSavedPlaybackData, and cleared when a new content opens or a retry reopens the
     * stream.
     */
    private boolean resumedAfterSuspension;

    /** where the stream starts (or started), the bookmark (ms) */
    protected long mPosition;
    /**
     * The retries used for the current stream, from 0 to MAX_RETRIES.
     */
    protected int retryPlaybackCounter;
    /**
     * The cap on the delay between retries; with the default of 3000, the delays are 1, 2 and 3 s.
     */
    protected long mRetryDelayMaxMillis = 3000;
    /** how far behind live a restart-TV stream plays (ms) */
    protected long mRestartTvLatencyMillis = 5000;
    protected long mSeekPlayerOffsetVod;
    protected long mSeekPlayerOffsetLiveTv;

    protected SeekData mSeekData;
    protected final boolean configUseThumbs = ConfigSeekForwardRewind.useThumbnails();
    protected MinervaPlayer.ThumbnailListener mThumbnailListener;
    private AnalyticsListener analyticsListener;
    protected PlayerFeaturesBase mPlayerFeatures;
    protected ManagerHolder mManagers;

    private TrackUtils.ShowText showText;
    private int selectedSubtitleTrack;
    private boolean ac3Preferred;
    /**
     * 0 means no error. onError sets it and opening a content clears it.
     */
    private int lastErrorCode;
    private Exception lastError;
    private SavedPlayback savedPlayback;

    /** What a suspension keeps to start the stream again. */
    private static final class SavedPlayback {
        CommonInfo video;
        CommonInfo details;
        PlayableResource resource;
        PlayMode mode;
        String url;
        long position;
    }

    protected SharedPlayer(Context context) {
        mContext = context;
        // The subtitle show/hide choice starts from the value TrackUtils saved, which
        // setSelectedSubtitleTrack writes.
        showText = TrackUtils.getSavedShowText(context);
    }

    // ---- listeners and activity ----

    @Override
    public void addPlayerListener(MinervaPlayerCallback listener) {
        // null and listeners already added are ignored, so each listener gets each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removePlayerListener(MinervaPlayerCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public Activity getActivity() {
        return activity.get();
    }

    /** the video surface of the activity attached */
    protected SurfaceView getSurfaceView() {
        Activity a = getActivity();
        // Prefers the activity's video_surface. When there is no activity, or that view isn't a
        // SurfaceView, it falls back to mSurfaceView, which can be null.
        View view = a != null ? a.findViewById(R.id.video_surface) : null;
        return view instanceof SurfaceView ? (SurfaceView) view : mSurfaceView;
    }

    /** where the seek thumbnail is shown, null when the activity has none */
    protected View getThumbnailView() {
        Activity a = getActivity();
        return a != null ? a.findViewById(R.id.seek_thumbnail_view) : null;
    }

    protected void notifyListener(int what) {
        notifyListener(what, 0, 0);
    }

    /** The event goes to the listeners on the main thread; "opened" marks the stream prepared at once. */
    protected void notifyListener(final int what, final int extra1, final int extra2) {
        // Set before any hop to the main thread, so a caller on another thread can send commands
        // as soon as this returns.
        if (what == 8) {
            prepared = true;
        }
        // On the main thread, events are delivered synchronously; from any other thread they are
        // posted, and they arrive in the order they were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListenerOnMainThread(what, extra1, extra2);
        } else {
            mainHandler.post(() -> notifyListenerOnMainThread(what, extra1, extra2));
        }
    }

    protected void notifyListenerOnMainThread(int what, int extra1, int extra2) {
        switch (what) {
            case 3:
                // the stream plays: the failures before it are forgotten
                retryPlaybackCounter = 0;
                break;
            case 8:
                // Seek data needs the stream's duration, which is known only once the stream has
                // opened.
                makeSeekData();
                break;
            default:
                break;
        }
        mListener.onInfo(what, extra1, extra2);
        // Listeners get 8 first, with seek data already built, then 12.
        if (what == 8) {
            // the stream opened is prepared (12): the adapter's stream switch ends there
            mListener.onInfo(12, 0, 0);
        }
    }

    /** Playback failed for good: the listeners are told and the stream is closed. */
    protected void onError(final int what, final int extra) {
        // Recorded at once, so hasPlaybackErrorCode and getErrorDetails report the error before
        // the posted stop runs.
        lastErrorCode = what;
        lastError = new Exception("Playback error " + what + " (" + extra + ") of " + mVideo);
        mainHandler.post(() -> {
            // stopVideo runs first, so when a stream was open the listeners hear "stopped" (7)
            // before onError.
            stopVideo();
            mListener.onError(what, extra);
        });
    }

    // ---- opening and playing ----

    @Override
    public void setVideo(CommonInfo video, PlayableResource resource, PlayMode playMode, long positionMs,
                         boolean stopPrevious, boolean disableTargetLatency, Promise<PlayableResource> retryUriPromise) {
        // The old content's bookmark is saved before its stream closes. Without stopPrevious,
        // mPlayerVideoUrl still holds the old stream until start opens the new one.
        if (stopPrevious && isActive()) {
            updateBookmark();
            stopVideo();
        }
        // Recorded before mVideo and mode are overwritten below.
        previousContent = mVideo;
        previousMode = mode;
        resumedAfterSuspension = false;
        retryPlaybackCounter = 0;
        this.retryUriPromise = retryUriPromise;
        // A new ManagerHolder is created per content; setBookmark sends bookmarks through its
        // edge.
        mManagers = new ManagerHolder(ItvSession.getInstance(), null);
        long position = positionMs;
        // A negative position means "start from the bookmark". Playable stores seconds, so 95
        // becomes 95 000 ms. When bookmarks are ignored, or the content isn't a Playable, it
        // starts at 0.
        if (position < 0) {
            position = !ignoreBookmark && video instanceof Playable ? ((Playable) video).getPosition() * 1000L : 0;
        }
        setVideoUrlInternal(video, resource, playMode, position, !stopPrevious, !disableTargetLatency);
    }

    /**
     * Takes the content to open at the next start.
     * @return whether it has a URL to open
     */
    protected boolean setVideoUrlInternal(CommonInfo item, PlayableResource playableResource, PlayMode playMode,
                                          long position, boolean fresh, boolean startPlay) {
        mVideo = item;
        videoDetails = item;
        mode = playMode;
        // Negative positions are clamped to 0.
        mPosition = Math.max(0, position);
        // An explicit resource wins. Otherwise a Playable's default resource is used; other
        // contents get none, and therefore no URL.
        mPlayableResource = playableResource != null ? playableResource
                : item instanceof Playable ? ((Playable) item).getDefaultPlayableResource() : null;
        mRequestedVideoUrl = mPlayableResource != null ? mPlayableResource.getPlaybackUrl() : null;
        // Seek data and the prepared flag belong to the previous stream; they are rebuilt when the
        // new one opens (event 8).
        mSeekData = null;
        prepared = false;
        lastErrorCode = 0;
        lastError = null;
        // A hook for players to clear their own error state; it does nothing here.
        resetPlaybackErrorCode();
        reportStreamingAsset();
        ItvLog.d(TAG, "setVideoUrlInternal %s %s at %d: %s", playMode, item, mPosition, mRequestedVideoUrl);
        return !TextUtils.isEmpty(mRequestedVideoUrl);
    }

    /** Opens mRequestedVideoUrl (moving it to mPlayerVideoUrl) and plays it. */
    protected abstract void doStart();

    protected abstract void doResume();

    protected abstract void doSeekTo(long position);

    /** whether the content plays from a download */
    protected static boolean isOfflineVideo(CommonInfo content) {
        return content instanceof OfflineAssetObject && ((OfflineAssetObject) content).isDownloaded();
    }

    @Override
    public void start() {
        // With neither a new URL nor an open stream there is nothing to play: start returns and
        // the flags stay as they were.
        if (TextUtils.isEmpty(mRequestedVideoUrl) && TextUtils.isEmpty(mPlayerVideoUrl)) {
            return;
        }
        paused = false;
        isPlayerStopped = false;
        isDelayedStartScheduled = false;
        doStart();
    }

    @Override
    public void resume() {
        doResume();
    }

    @Override
    public void seekTo(long position) {
        // Without an active stream, a seek only moves the position the next start opens at.
        if (isActive()) {
            doSeekTo(position);
        } else {
            mPosition = position;
        }
    }

    @Override
    public void stopPlayback(boolean completed) {
        // A finished content restarts from 0 next time; otherwise the current position is kept.
        // Either way this happens before stopVideo clears the stream.
        if (completed) {
            setBookmark(0);
        } else {
            updateBookmark();
        }
        stopVideo();
    }

    @Override
    public void cancelPlaybackRequest() {
        // A pending retry is dropped as well, so it can't reopen the cancelled content.
        mainHandler.removeCallbacks(retryRunnable);
        mRequestedVideoUrl = null;
        isDelayedStartScheduled = false;
    }

    /** Closes the stream and forgets it; the listeners hear "stopped". */
    protected void stopVideo() {
        // Any pending retry is cancelled first, so it can't reopen the stream after this stop.
        mainHandler.removeCallbacks(retryRunnable);
        closePlayerStream();
        // Computed before the URLs are cleared. Stopping twice notifies only once, because the
        // second call finds both URLs null.
        boolean wasActive = mPlayerVideoUrl != null || mRequestedVideoUrl != null;
        mPlayerVideoUrl = null;
        mRequestedVideoUrl = null;
        isPlayerStopped = true;
        paused = false;
        if (wasActive) {
            notifyListener(7);
        }
    }

    /** Releases the stream; a player releases its own part first. */
    protected void closePlayerStream() {
        // An override that doesn't call super leaves isPrepared true.
        prepared = false;
    }

    protected void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** the stream has been opened and can take commands */
    protected boolean isPrepared() {
        return prepared;
    }

    protected void savePlaybackData() {
        SavedPlayback saved = new SavedPlayback();
        saved.video = mVideo;
        saved.details = videoDetails;
        saved.resource = mPlayableResource;
        saved.mode = mode;
        // The opened URL wins over the requested one, so a restore reopens what was actually
        // playing.
        saved.url = mPlayerVideoUrl != null ? mPlayerVideoUrl : mRequestedVideoUrl;
        saved.position = mPosition;
        savedPlayback = saved;
    }

    /** After a suspension: the next start opens the same stream where it stopped. */
    protected void restoreSavedPlaybackData() {
        SavedPlayback saved = savedPlayback;
        // Used up once: a second restore without a new save does nothing.
        savedPlayback = null;
        if (saved == null) {
            return;
        }
        mVideo = saved.video;
        videoDetails = saved.details;
        mPlayableResource = saved.resource;
        mode = saved.mode;
        mRequestedVideoUrl = saved.url;
        mPosition = saved.position;
        resumedAfterSuspension = true;
    }

    @Override
    public boolean isPlayerSessionTimeoutResume() {
        return resumedAfterSuspension;
    }

    /** a restart-TV stream started again after a suspension */
    protected boolean isResumingRestartTV() {
        return mode == PlayMode.RESTART_TV && resumedAfterSuspension;
    }

    /** Tries the stream again when retries are left (after 1, 2, then 3 s); false when none is left. */
    protected boolean retryPlayback() {
        // Failures 1, 2 and 3 wait min(1000, 3000), min(2000, 3000) and min(3000, 3000) ms. A
        // fourth failure returns false and the caller must handle the error. Rendering (event 3)
        // resets the count.
        if (retryPlaybackCounter < MAX_RETRIES) {
            retryPlaybackCounter++;
            retryPlayback(Math.min(1000L * retryPlaybackCounter, mRetryDelayMaxMillis));
            return true;
        }
        return false;
    }

    private final Runnable retryRunnable = this::retryNow;

    /** Opens the stream again after the delay, with a fresh one from the retry promise if given. */
    protected void retryPlayback(long delayMillis) {
        // Listeners hear "retry started" (14) at once, before the delay runs.
        notifyListener(14);
        // Replaces any retry already waiting, so failures in quick succession schedule a single
        // reopen.
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, delayMillis);
    }

    private void retryNow() {
        // Taken before the stream closes: an active non-live stream gives the player's position,
        // and otherwise the recorded start position is used.
        final long position = isActive() && !isLiveTv() ? getCurrentPosition() : mPosition;
        // Saving, closing and restoring puts the URL that was playing back into mRequestedVideoUrl
        // for start. The flag is then cleared because this is a retry, not a resumption after
        // suspension.
        savePlaybackData();
        closePlayerStream();
        restoreSavedPlaybackData();
        resumedAfterSuspension = false;
        mPosition = position;
        // Without a retry promise, the same URL is reopened.
        if (retryUriPromise == null) {
            start();
            return;
        }
        retryUriPromise.forgetResult(Promise.Amnesia.FULL);
        retryUriPromise.subscribe(new Promise.AbstractCallback<PlayableResource>() {
            @Override
            protected void onArrival(PlayableResource resource) {
                // The answer can arrive off the main thread, so the restart is posted. A null
                // resource keeps the previous URL.
                mainHandler.post(() -> {
                    if (resource != null) {
                        mPlayableResource = resource;
                        mRequestedVideoUrl = resource.getPlaybackUrl();
                    }
                    start();
                });
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.w(TAG, "No stream to retry with", e);
                // Failing to get a new stream still restarts with the previous URL.
                mainHandler.post(() -> start());
            }
        });
    }

    // ---- positions ----

    /** the player's position, -1 when it has no stream */
    protected abstract long getPlayerCurrentPosition();

    /** whether the stream has no end (live) */
    protected boolean isUnterminatedStream() {
        return isLiveTv();
    }

    @Override
    public long getCurrentPosition() {
        long position = getPlayerCurrentPosition();
        // -1 (no stream) falls back to mPosition, the start or bookmark position.
        return position >= 0 ? position : mPosition;
    }

    @Override
    public long getDuration() {
        // The stream's own length wins when it is positive. Otherwise a Playable's length with
        // pads is used, stored in seconds (3600 gives 3 600 000 ms); other contents give 0.
        long duration = getPlayerDuration();
        if (duration > 0) {
            return duration;
        }
        return mVideo instanceof Playable ? ((Playable) mVideo).getDurationWithPads() * 1000L : 0;
    }

    @Override
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    @Override
    public long getLiveTVPosition() {
        // Outside LIVE mode, a programme's live point is how long ago it started plus its pad-in.
        // A programme that started 10 min ago with a 60 s pad-in gives 600 000 + 60 000 = 660 000
        // ms. Live mode and other contents use the stream's duration.
        if (mode == PlayMode.LIVE || mVideo == null) {
            return getPlayerDuration();
        }
        if (mVideo instanceof TvProgram) {
            long padIn = mPlayableResource != null ? mPlayableResource.getPadin() * 1000L : 0;
            return System.currentTimeMillis() - ((TvProgram) mVideo).getStartDateTime() + padIn;
        }
        return getPlayerDuration();
    }

    @Override
    public CommonInfo getCurrentContent() {
        return mVideo;
    }

    @Override
    public CommonInfo getPreviousContent() {
        return previousContent;
    }

    @Override
    public PlayMode getMode() {
        return mode;
    }

    @Override
    public PlayMode getPreviousMode() {
        return previousMode;
    }

    @Override
    public Playable pullPlayable() {
        if (!(mVideo instanceof Playable)) {
            return null;
        }
        // The bookmark is saved, blocking up to 3 s, before another screen takes over the content.
        updateBookmark();
        return (Playable) mVideo;
    }

    @Override
    public boolean isLiveTv() {
        return mode == PlayMode.LIVE;
    }

    @Override
    public boolean isMuted() {
        return mIsMuted;
    }

    @Override
    public boolean isSeekEnabled() {
        // A null mode (nothing opened), LIVE and UNKNOWN turn seeking off; every other mode allows
        // it.
        return mode != null && mode != PlayMode.LIVE && mode != PlayMode.UNKNOWN;
    }

    @Override
    public boolean isTrickPlayActionAllowed(int keyCode) {
        if (!isSeekEnabled()) {
            return false;
        }
        // Contents that aren't Playable carry no trick-play rule and are allowed.
        return !(mVideo instanceof Playable) || ((Playable) mVideo).isTrickplayAllowed();
    }

    // ---- bookmark and details ----

    @Override
    public void setIgnoreBookmark(boolean ignore) {
        ignoreBookmark = ignore;
    }

    /** Waits for the send (3 s at most): the screen that playback hands back to (a details page) reads it from the edge. */
    @Override
    public void updateBookmark() {
        // Runs only with an active stream that has an end, so by default live positions are never
        // written.
        if (isActive() && !isUnterminatedStream()) {
            Promise<Void> send = setBookmark(getCurrentPosition());
            if (send != null) {
                try {
                    // at the poke's priority: a higher one would send it again
                    new SyncAdapter<>(send).get(BOOKMARK_SEND_SECONDS, TimeUnit.SECONDS, Pipeline.Priority.HIGH);
                } catch (Exception e) {
                    ItvLog.w(TAG, "Set bookmark", e);
                }
            }
        }
    }

    /**
     * Keeps the position as where the content starts next (on the content, in seconds, and on the edge).
     * @return the send to the edge, or null
     */
    protected Promise<Void> setBookmark(long positionMs) {
        // mPosition changes even when no bookmark is sent, so a later start opens there.
        mPosition = Math.max(0, positionMs);
        // Nothing is stored on the content or sent while bookmarks are ignored or the content
        // doesn't support them.
        if (!ignoreBookmark && mVideo instanceof Playable && ((Playable) mVideo).isBookmarkSupported()) {
            Playable video = (Playable) mVideo;
            // Stored in whole seconds: 95 499 ms becomes 95.
            video.setPosition((int) (mPosition / 1000));
            Promise<Void> send = ItvSession.getInstance().makePromise("Set bookmark", () -> {
                mManagers.edge.setBookmark(video);
                return null;
            });
            send.poke();
            // The promise is returned so updateBookmark can wait on it; stopPlayback(true) doesn't
            // wait.
            return send;
        }
        return null;
    }

    @Override
    public void setDetailsObject(CommonInfo details) {
        videoDetails = details;
        reportStreamingAsset();
    }

    protected void reportStreamingAsset() {
        // Nothing is reported until a player sets mPlayerFeatures.
        if (mPlayerFeatures != null && videoDetails != null) {
            mPlayerFeatures.setStreamingAsset(videoDetails);
        }
    }

    protected void destroyPlayerFeatures() {
        mPlayerFeatures = null;
    }

    // ---- seeking and thumbnails ----

    @Override
    public void onUserSeekStarted() {
        mIsTrackingUserSeek = true;
    }

    @Override
    public void onUserSeekPositionChanged(long position) {
    }

    @Override
    public void onUserSeekFinished(boolean needSeek) {
        mIsTrackingUserSeek = false;
    }

    @Override
    public boolean showThumbnails() {
        return false;
    }

    @Override
    public SeekData getSeekData() {
        return mSeekData;
    }

    /** The seek positions of the stream opened, every seek step (the shorter of forward and back). */
    private void makeSeekData() {
        long duration = getPlayerDuration();
        // Unknown lengths and streams with no end get no seek data, so getSeekData stays null for
        // them.
        if (duration <= 0 || isUnterminatedStream()) {
            return;
        }
        // The resources give seconds: forward 30 and back 10 give a step of 10 000 ms.
        long step = 1000L * Math.min(mContext.getResources().getInteger(R.integer.seek_interval_forward),
                mContext.getResources().getInteger(R.integer.seek_interval_backward));
        // The resource's pad-in is in seconds; SeekData takes ms.
        long padIn = mPlayableResource != null ? mPlayableResource.getPadin() * 1000L : 0;
        mSeekData = new SeekData(duration, padIn, step);
    }

    @Override
    public void setThumbnailListener(ThumbnailListener listener) {
        mThumbnailListener = listener;
    }

    // ---- picture ----

    @Override
    public void setVideoAspectRatio(float ratio) {
        // Non-positive ratios are ignored. The ratio is passed as ratio·1000 × 1000 with option 1
        // (fit), so 16:9 becomes 1778 × 1000.
        if (ratio > 0) {
            mVideoAspectRatio = ratio;
            setVideoSizingForSurfaceView(1, Math.round(ratio * 1000), 1000);
        }
    }

    /**
     * Sizes the surface view for a video of w × h: option 2 fills its parent, others fit the video
     * in it, keeping its shape.
     */
    protected void setVideoSizingForSurfaceView(int option, int w, int h) {
        // A surface view set on the player wins over the activity's.
        final SurfaceView view = mSurfaceView != null ? mSurfaceView : getSurfaceView();
        if (view == null || !(view.getParent() instanceof View)) {
            return;
        }
        View parent = (View) view.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        // Fill mode, or any unknown size (a parent not yet laid out reports 0), makes the view
        // match its parent.
        if (option == 2 || w <= 0 || h <= 0 || parentWidth <= 0 || parentHeight <= 0) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // The largest scale that fits both sides. A 1920×1200 parent with a 1778×1000 video
            // gives min(1.080, 1.200) = 1.080, so the view becomes 1920×1080.
            float scale = Math.min(parentWidth / (float) w, parentHeight / (float) h);
            params.width = Math.round(w * scale);
            params.height = Math.round(h * scale);
        }
        // setLayoutParams is posted, so it runs on the main thread even when this is called from
        // another thread.
        mainHandler.post(() -> view.setLayoutParams(params));
    }

    // ---- tracks ----

    protected abstract void onSelectedAudioTrack(int index);

    /** @param index 0 for off, n for the n-th subtitle track */
    protected abstract void onSelectedSubtitleTrack(int index);

    @Override
    public Track[] getAudioOptions() {
        String[] labels = getAudioTracks();
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            // Empty labels are skipped without renumbering, so each Track gets the label's
            // position in getAudioTracks, which is what onSelectedAudioTrack receives.
            if (!labels[i].isEmpty()) {
                tracks.add(new Track(i, languageOf(labels[i]), displayName(labels[i]), false, false));
            }
        }
        return tracks.toArray(new Track[0]);
    }

    @Override
    public Track[] getSubtitleOptions() {
        String[] labels = getSubtitleTracks();
        List<Track> tracks = new ArrayList<>();
        // Index 0 is "off", so label n of getSubtitleTracks gets n + 1, matching
        // onSelectedSubtitleTrack's numbering.
        tracks.add(new Track(0, "", mContext.getString(R.string.subtitles_off), false, true));
        for (int i = 0; i < labels.length; i++) {
            tracks.add(new Track(i + 1, languageOf(labels[i]), displayName(labels[i]), TrackUtils.isCc(labels[i]), false));
        }
        return tracks.toArray(new Track[0]);
    }

    @Override
    public int getSelectedSubtitleTrack() {
        // Reports 0 while subtitles are hidden, but keeps the chosen track for when they are shown
        // again.
        return showText == TrackUtils.ShowText.OFF ? 0 : selectedSubtitleTrack;
    }

    @Override
    public void setSelectedAudioTrack(Track track) {
        if (track != null) {
            onSelectedAudioTrack(track.getArrIndex());
        }
    }

    @Override
    public void setSelectedSubtitleTrack(Track track) {
        if (track == null) {
            return;
        }
        // The show/hide choice is saved through TrackUtils, where the constructor reads it back;
        // choosing "off" also selects 0.
        showText = TrackUtils.saveShowText(track, mContext);
        selectedSubtitleTrack = track.isOff() ? 0 : track.getArrIndex();
        onSelectedSubtitleTrack(selectedSubtitleTrack);
    }

    @Override
    public void updateLanguages() {
        checkPreferredLanguages();
    }

    /**
     * Picks the audio and subtitle tracks of the languages the account prefers (Dolby Digital
     * first when preferred); subtitles only while they are shown.
     */
    protected void checkPreferredLanguages() {
        String[] audio = getAudioTracks();
        // With AC-3 preferred, the first AC-3 label wins over the language preferences.
        int audioIndex = ac3Preferred ? indexOfAc3(audio) : -1;
        UserAccountObject account = currentAccount();
        if (audioIndex < 0 && account != null) {
            // Preferred languages are tried in order, and the first one with a matching track
            // wins.
            for (String language : account.getPreferredAudio()) {
                audioIndex = TrackUtils.getPreferredTrackIndex(languages(audio), language);
                if (audioIndex >= 0) {
                    break;
                }
            }
        }
        // The player is told only when the choice actually changes.
        if (audioIndex >= 0 && audioIndex != getSelectedAudioTrack()) {
            onSelectedAudioTrack(audioIndex);
        }
        // No subtitle is chosen while they are hidden; when no language matches, the current
        // subtitle stays.
        if (showText != TrackUtils.ShowText.OFF && account != null) {
            String[] subtitles = getSubtitleTracks();
            for (String language : account.getPreferredSubtitles()) {
                int index = TrackUtils.getPreferredTrackIndex(languages(subtitles), language);
                if (index >= 0) {
                    // Plus 1 because subtitle index 0 is "off".
                    selectedSubtitleTrack = index + 1;
                    onSelectedSubtitleTrack(selectedSubtitleTrack);
                    break;
                }
            }
        }
    }

    @Override
    public void onAC3PreferredChanged(boolean preferred) {
        ac3Preferred = preferred;
        // Turning the preference off leaves the current track as it is.
        int index = preferred ? indexOfAc3(getAudioTracks()) : -1;
        if (index >= 0) {
            onSelectedAudioTrack(index);
        }
    }

    private static int indexOfAc3(String[] labels) {
        for (int i = 0; i < labels.length; i++) {
            // Matched without regard to case, anywhere in the label.
            String label = labels[i].toLowerCase(Locale.ROOT);
            if (label.contains("ac3") || label.contains("ac-3") || label.contains("dolby")) {
                return i;
            }
        }
        return -1;
    }

    private UserAccountObject currentAccount() {
        ItvSession session = ItvSession.getInstance();
        // Any missing session part gives no account, and then no language preference is applied.
        if (session == null || session.getSessionData() == null || session.getUsers() == null) {
            return null;
        }
        return session.getUsers().getCurrentAccount(session.getSessionData().getAccountId());
    }

    private static String[] languages(String[] labels) {
        String[] result = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            result[i] = languageOf(labels[i]);
        }
        return result;
    }

    /** a track label's language ("en-Main-forced" gives "en") */
    private static String languageOf(String label) {
        return TrackUtils.safeSplitDash(label);
    }

    private static String displayName(String label) {
        String language = languageOf(label);
        // A three-letter code is mapped to two letters first. "fr-Main" gives "fr" and then a name
        // such as "French". When Locale has no name for the code and returns the code itself, the
        // raw label is shown instead.
        if (language.length() == 3 && Track.ISO3_TO_LANGUAGE_MAP.containsKey(language)) {
            language = Track.ISO3_TO_LANGUAGE_MAP.get(language);
        }
        String name = language.isEmpty() ? "" : new Locale(language).getDisplayLanguage();
        return TextUtils.isEmpty(name) || name.equals(language) ? label : name;
    }

    @Override
    public TrackUtils.ShowText getShowText() {
        return showText;
    }

    @Override
    public void setShowText(TrackUtils.ShowText showText) {
        this.showText = showText;
        // Hiding tells the player to select track 0, while the chosen track is kept for later.
        if (showText == TrackUtils.ShowText.OFF) {
            onSelectedSubtitleTrack(0);
        }
    }

    // ---- errors and versions ----

    protected void resetPlaybackErrorCode() {
    }

    @Override
    public boolean hasPlaybackErrorCode() {
        return lastErrorCode != 0;
    }

    @Override
    public String getPlayerErrorCode() {
        // Error 1004 gives "N1004"; no error gives an empty string.
        return lastErrorCode != 0 ? "N" + lastErrorCode : "";
    }

    @Override
    public String getPlayerErrorCodeMessage() {
        return getPlayerErrorCode();
    }

    @Override
    public Exception getErrorDetails() {
        return lastError;
    }

    @Override
    public String getAltaVex() {
        return "";
    }

    @Override
    public View getSubtitleView() {
        return null;
    }

    @Override
    public void updateTargetLatency() {
    }

    @Override
    public PlayerContentDownloader getPlayerContentDownloader() {
        return null;
    }

    // ---- statistics ----

    @Override
    public void setAnalyticsListener(AnalyticsListener listener) {
        analyticsListener = listener;
        // Any running loop is stopped first, so a new listener never gets two loops; null only
        // stops it.
        mainHandler.removeCallbacks(statisticsRunnable);
        if (listener != null) {
            mainHandler.post(statisticsRunnable);
        }
    }

    private final Runnable statisticsRunnable = new Runnable() {
        @Override
        public void run() {
            // Read on each tick, so a loop left posted ends once the listener is cleared.
            AnalyticsListener listener = analyticsListener;
            if (listener == null) {
                return;
            }
            listener.onAnalyticsEvent(statistics());
            // Reschedules itself every second until it is stopped.
            mainHandler.postDelayed(this, STATISTICS_INTERVAL_MILLIS);
        }
    };

    private List<PlayerAnalyticsEntry> statistics() {
        List<PlayerAnalyticsEntry> entries = new ArrayList<>();
        entries.add(new PlayerAnalyticsEntry("Player", getPlayerVersion()));
        entries.add(new PlayerAnalyticsEntry("Mode", String.valueOf(mode)));
        // Buffering is reported over paused, and paused over playing.
        entries.add(new PlayerAnalyticsEntry("State", isBuffering() ? "buffering" : isPaused() ? "paused"
                : isPlaying() ? "playing" : "stopped"));
        entries.add(new PlayerAnalyticsEntry("Position", formatMillis(getCurrentPosition())));
        entries.add(new PlayerAnalyticsEntry("Duration", formatMillis(getPlayerDuration())));
        if (mPlayableResource != null) {
            entries.add(new PlayerAnalyticsEntry("Protocol", String.valueOf(mPlayableResource.getPlayableProtocol())));
            entries.add(new PlayerAnalyticsEntry("Encryption", mPlayableResource.getEncryptionType()));
        }
        entries.add(new PlayerAnalyticsEntry("URL", mPlayerVideoUrl));
        entries.add(new PlayerAnalyticsEntry("Audio", TextUtils.join(", ", getAudioTracks())));
        entries.add(new PlayerAnalyticsEntry("Subtitles", TextUtils.join(", ", getSubtitleTracks())));
        String drm = getDrmVersion();
        if (!TextUtils.isEmpty(drm)) {
            entries.add(new PlayerAnalyticsEntry("DRM", drm));
        }
        if (hasPlaybackErrorCode()) {
            entries.add(new PlayerAnalyticsEntry("Error", getPlayerErrorCode()));
        }
        return entries;
    }

    private static String formatMillis(long millis) {
        if (millis < 0) {
            return "-";
        }
        long seconds = millis / 1000;
        // Gives h:mm:ss with unpadded hours: 3 725 000 ms gives "1:02:05", and negative values
        // such as an unknown -1 duration give "-".
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
