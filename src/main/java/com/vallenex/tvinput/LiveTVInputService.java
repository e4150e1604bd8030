/*
 * Serves live TV channels and preview links to the system TV framework through the companion
 * library's session model. A plain channel tune reaches onPlayProgram with a Program, whose
 * internal provider data is parsed into a channel, a stream URL, a protocol and flags. A URI that
 * carries a preview_info_uri query parameter is instead resolved through the session home's
 * managers into a playable item. Both paths ask the PRM manager for a PlayableResource, then start
 * a lazily built MinervaPlayer and register the stream with the tracking data manager. Parental
 * restriction keeps the blocked video URL in private SharedPreferences across the unlock activity,
 * and a missing program triggers an EPG sync plus a delayed tune retry.
 */
package com.vallenex.tvinput;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.google.android.media.tv.companionlibrary.BaseTvInputService;
import com.google.android.media.tv.companionlibrary.TvPlayer;
import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.InternalProviderData;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.model.RecordedProgram;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PRMManager;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.SessionExpireListener;
import com.vallenex.android.TrackUtils;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerCallback;
import com.vallenex.android.playback.MinervaPlayerImpl;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.MinervaTvCompanionPlayer;
import com.vallenex.itvfusion.tv.yourtv.settings.ParentalUnlockActivity;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class LiveTVInputService extends BaseTvInputService implements SessionExpireListener {
    /**
     * Also names the private SharedPreferences file opened in onCreate.
     */
    private static final String TAG = "LiveTVInputService";
    /**
     * Keys read from a program's InternalProviderData in createPlayer; each value is cast to
     * String, so a missing or non-string channel JSON fails the parse and triggers an EPG resync.
     */
    public static final String KEY_IS_ENCRYPTED = "is_encrypted";
    public static final String KEY_IS_RESTRICTED = "is_restricted";
    public static final String KEY_CHANNEL_URI = "channel_uri";
    public static final String KEY_CHANNEL_JSON = "channel_json";
    public static final String KEY_PROTOCOL = "playable_protocol";
    /**
     * Delay before the tune retry that follows an EPG sync request: 3 s, i.e. 3000 ms.
     */
    static final long EPG_SYNC_DELAYED_PERIOD_MS = TimeUnit.SECONDS.toMillis(3);
    /**
     * Written by every session constructor, so the most recently created session's input ID is the
     * one requestEpgSync uses.
     */
    private String mInputId;
    /**
     * Main-looper handler, so delayed tune retries run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all sessions: set when a preview URI is tuned and cleared in onPlayProgram; while
     * set, it overrides getCurrentChannelUri and prevents the parental re-lock in onDestroy.
     */
    private Uri mPreviewInfoUri;
    /**
     * Null until onCreate runs, so saveParentalId and getSavedParentalId must not be called before
     * it.
     */
    private SharedPreferences prefs;

    /**
     * Dropped in onDestroy before the service is torn down.
     */
    private Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    /**
     * Preference key under which the video URL waiting for a parental unlock is stored.
     */
    private static final String REQUESTED_PARENTAL_ID =
            LiveTVInputService.class.getPackage() + "REQUESTED_PARENTAL_ID";

    /**
     * One TV input session that also receives player events as a MinervaPlayerCallback and
     * concurrency verdicts as a StreamStatusListener; the preview URI, input ID and pending
     * parental URL live on the outer service, so concurrent sessions share them.
     */
    class TvInputSessionImpl extends BaseTvInputService.Session implements MinervaPlayerCallback, TrackingDataManager.StreamStatusListener {
        /**
         * Created on demand by ensurePlayer and set back to null by releasePlayer.
         */
        private MinervaPlayer mPlayer;
        private Context mContext;
        /**
         * Filled inside the promise chains from the session home and read by startPlayback for the
         * tracking manager.
         */
        ManagerHolder mManagers;

        TvInputSessionImpl(Context context, String inputId) {
            super(context, inputId);
            mContext = context;
            LiveTVInputService.this.mInputId = inputId;
            // Registered once per session and unregistered in onRelease, so a session must be
            // released exactly once; unregistering an unregistered receiver throws.
            registerReceiver();
        }

        @Override
        public View onCreateOverlayView() {
            // The player must exist before any tune so the subtitle view can be returned as the
            // overlay.
            ensurePlayer();
            return mPlayer.getSubtitleView();
        }

        /**
         * Built together with mPlayer and cleared with it, so it is null whenever mPlayer is null.
         */
        private TvPlayer tvPlayer;

        @Override
        public TvPlayer getTvPlayer() {
            return tvPlayer;
        }

        @Override
        public boolean onSetSurface(Surface surface) {
            // Ensures getTvPlayer is non-null by the time the base class handles the surface.
            ensurePlayer();
            return super.onSetSurface(surface);
        }

        @Override
        public boolean onTune(Uri channelUri) {
            // A URI such as a channel URI with ?preview_info_uri=x bypasses the EPG path; the
            // whole channel URI, not the parameter value, is remembered as the current URI.
            final String previewInfoUri = channelUri.getQueryParameter("preview_info_uri");
            if (!TextUtils.isEmpty(previewInfoUri)) {
                LiveTVInputService.this.mPreviewInfoUri = channelUri;
                startPreviewPlayback(previewInfoUri);
                return true;
            }
            // Any exception from the base tune path is reported to the framework as a failed tune
            // rather than propagated.
            try {
                return super.onTune(channelUri);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Resolves a preview URI in stages: details lookup, purchase check, live-program
         * substitution, then a playback request. infoRef keeps the final info item because the
         * last stage only yields a PlayableResource.
         */
        private void startPreviewPlayback(String uri) {
            AtomicReference<CommonInfo> infoRef = new AtomicReference<>();
            ItvSession.getInstance().home()
                    .also(managers -> {
                        ItvCommonObject commonObject = new ItvCommonObject();
                        commonObject.setUri(uri);
                        mManagers = managers;
                        return managers.edge.getDetailsPromise(commonObject);
                    }, null)
                    .also(commonInfo -> {
                        // Non-purchasable and already purchased items pass through unchanged; an
                        // unpurchased free item is purchased first and the chain continues with
                        // the first element of the returned pair; an unpurchased paid item ends in
                        // onError.
                        if (commonInfo instanceof Purchasable) {
                            Purchasable purchasable = (Purchasable) commonInfo;
                            if (!purchasable.isPurchased()) {
                                if (purchasable.isFree()) {
                                    return mManagers.vodCategories.getPurchasePromise(purchasable).then(uriInfoPair -> (CommonInfo) uriInfoPair.first);
                                }
                                return Promise.forError(new IllegalArgumentException("VOD purchase expired!"));
                            }
                        }
                        return Promise.forValue(commonInfo);
                    }, null)
                    .also(commonInfo -> {
                        if (commonInfo instanceof TvProgram) {
                            TvProgram tvProgram = (TvProgram) commonInfo;
                            // A live program that is on air right now is replaced by its channel,
                            // so the channel stream plays instead of the program's own resource.
                            if (FullScreenPlaybackInfo.isLiveTv(tvProgram) && tvProgram.isCurrentlyRunning()) {
                                commonInfo = tvProgram.getChannel();
                            }
                        }
                        infoRef.set(commonInfo);
                        return mManagers.prmManager.requestPlayback((Playable) commonInfo, AndroidTvApp.getInstance().getPlayerType());
                    }, null)
                    .subscribe(
                            new Promise.UICallback<PlayableResource>(LiveTVInputService.this) {
                                @Override
                                protected void onArrival(PlayableResource playableResource) {
                                    ItvLog.d(TAG, "got preview playback resource: " + playableResource);
                                    // Preview playback always uses TRAILER mode, even when the
                                    // item was swapped for a live channel.
                                    startPlayback(infoRef.get(), playableResource, PlayMode.TRAILER);
                                }

                                @Override
                                protected void onError(Exception error) {
                                    ItvLog.w(TAG, "Failed getting common info with URI : " + uri);
                                    // Every failure in the chain, including the expired-purchase
                                    // error, surfaces only as an unknown-reason unavailable
                                    // notice.
                                    notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                                }
                            }
                    );
        }

        @Override
        public void onPlayChannel(Channel channel) {
            super.onPlayChannel(channel);
        }

        @Override
        public boolean onPlayProgram(Program program, long startPosMs) {
            // Leaving preview mode makes getCurrentChannelUri fall back to the base class channel
            // URI.
            LiveTVInputService.this.mPreviewInfoUri = null;
            if (program == null) {
                /*
                        No program for the current channel:
                        request an EPG resync and retry tuning later.
                     */
                requestEpgSync();
                notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
                // Retries after EPG_SYNC_DELAYED_PERIOD_MS, unless the session has been tuned
                // elsewhere or released by then; a null current URI schedules nothing.
                scheduleTuneRetry(getCurrentChannelUri());
                return false;
            }
            // False here means a synchronous rejection; true only means the playback request was
            // started, and later failures arrive through the promise's onError.
            if (!createPlayer(program)) {
                notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                return false;
            }
            // notifyTimeShiftStatusChanged exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notifyTimeShiftStatusChanged(TvInputManager.TIME_SHIFT_STATUS_AVAILABLE);
            }
            return true;
        }

        @Override
        public void onSetCaptionEnabled(boolean enabled) {
            if (mPlayer != null) {
                mPlayer.setShowText(enabled ? TrackUtils.ShowText.ccON : TrackUtils.ShowText.OFF);
            }
        }

        @Override
        public void onRelease() {
            // Listener and resync callback are cleared before the player and receiver are
            // released, and the base class is released last.
            AndroidTvApp.getInstance().removeSessionExpireListener(LiveTVInputService.this);
            ItvSession.getInstance().setResyncCallback(null);
            releasePlayer();
            unregisterReceiver();
            super.onRelease();
        }

        @Override
        public void onBlockContent(TvContentRating rating) {
            ItvLog.d(TAG, "onBlockContent rating: " + rating);
            super.onBlockContent(rating);
        }

        /**
         * Idempotent: a second call keeps the existing player and tvPlayer.
         */
        private void ensurePlayer() {
            if (mPlayer == null) {
                ItvLog.d(TAG, "ensurePlayer");
                mPlayer = new MinervaPlayerImpl(LiveTVInputService.this);
                mPlayer.addPlayerListener(this);

                tvPlayer = MinervaTvCompanionPlayer.createTvPlayer(mPlayer);
            }
        }

        private boolean createPlayer(Program program) {
            ItvLog.d(TAG, "createPlayer " + program);
            // Every parse failure, such as a null channel JSON making the JSONObject constructor
            // throw, requests an EPG resync and reports a failed tune.
            InternalProviderData data = program.getInternalProviderData();
            String videoUrl = data.getVideoUrl();
            TvChannel tvChannel;
            PlayableResource.Protocol protocol;
            boolean isEncrypted, isRestricted;
            try {
                tvChannel = TvChannel.fromJSON(new JSONObject((String) data.get(KEY_CHANNEL_JSON)));
                protocol = PlayableResource.Protocol.from((String) data.get(KEY_PROTOCOL));
                isEncrypted = Boolean.valueOf((String) data.get(KEY_IS_ENCRYPTED));
                // Boolean.valueOf returns true only for "true" in any case, so a missing or other
                // value such as "yes" reads as false, i.e. unrestricted.
                isRestricted = Boolean.valueOf((String) data.get(KEY_IS_RESTRICTED));
            } catch (Exception e) {
                requestEpgSync();
                ItvLog.e(TAG, "Can't read internal provider data!", e);
                return false;
            }
            return createPlayer(tvChannel, videoUrl, protocol, isEncrypted, isRestricted);
        }

        /**
         * Checks run in order: null channel, empty URL, then parental access; the parental check
         * can launch the unlock screen, so it comes last.
         */
        private boolean createPlayer(TvChannel channel,
                                     String videoUrl,
                                     PlayableResource.Protocol protocol,
                                     boolean isEncrypted,
                                     boolean isRestricted) {
            if (channel == null) {
                return false;
            }
            if (TextUtils.isEmpty(videoUrl)) {
                return false;
            }
            if (!allowPlay(videoUrl, isRestricted)) {
                return false;
            }

            // Runs asynchronously; the method returns true before any PlayableResource arrives.
            ItvSession.getInstance().home().also(
                    managers -> {
                        mManagers = managers;
                        return managers.prmManager.requestPlayback(channel, AndroidTvApp.getInstance().getPlayerType());
                    }
            ).subscribe(
                    new Promise.UICallback<PlayableResource>(LiveTVInputService.this) {
                        @Override
                        protected void onArrival(PlayableResource playableResource) {
                            startPlayback(channel, playableResource, PlayMode.LIVE);
                        }

                        @Override
                        protected void onError(Exception error) {
                            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                        }
                    }
            );

            return true;
        }

        /**
         * Decides access and tracks one pending unlock by URL. Example for restricted URL U with
         * parental locked: nothing saved yields saving U, launching unlock and returning false; a
         * later tune of U while unlocked requests an EPG sync, clears U and allows; a later tune
         * of U still locked logs failure, clears U and refuses, so the next tune launches unlock
         * again.
         */
        private boolean allowPlay(String videoUrl, boolean isRestricted) {
            boolean isAllowed = !isRestricted;
            if (!isAllowed) {
                final ParentalControlManager parental = ItvSession.getInstance().getParental();
                // A restricted stream is refused when no parental manager exists.
                isAllowed = parental != null && !parental.isLocked();
            }
            final boolean isSameUrl = videoUrl.equals(getSavedParentalId());
            if (isAllowed) {
                if (isSameUrl) {
                    // Requesting sync of Live TV programs after successful unlock of parental.
                    requestEpgSync();
                }
                // Cleared on every allowed play so a stale pending URL cannot mark a later attempt
                // as the same.
                saveParentalId(null);
                return true;
            }
            String errorText;
            if (isSameUrl) {
                //unlock failed
                errorText = "Parental unlock failed";
                saveParentalId(null);
            } else {
                saveParentalId(videoUrl);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                startActivity(ParentalUnlockActivity.getUnlockIntent(mContext).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                errorText = "Starting ParentalUnlockActivity which will destroy current LiveTVInputService.";
            }
            ItvLog.e(TAG, errorText);
            return false;
        }

        private void releasePlayer() {
            if (mPlayer != null) {
                mPlayer.uninitPlayer();
                mPlayer = null;
                tvPlayer = null;
            }
        }

        private void scheduleTuneRetry(final Uri channelUri) {
            if (channelUri != null) {
                LiveTVInputService.this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (channelUri.equals(getCurrentChannelUri())) {
                            // A retry goes through the full tune path, so while the program stays
                            // missing each attempt requests another sync and schedules another
                            // retry 3 s later.
                            onTune(channelUri);
                        }
                    }
                }, EPG_SYNC_DELAYED_PERIOD_MS);
            }
        }

        @Override
        public void onError(int reason, int action) {
            // Player error reason and action are not distinguished; all map to an unknown-reason
            // notice.
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
        }

        @Override
        public void onInfo(int what, int extra, int extra2) {
            // Info code 0 reports buffering, codes 1 and 3 report video available, and every other
            // code is ignored.
            switch (what) {
                case 0:
                    notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING);
                    break;
                case 1:
                case 3:
                    notifyVideoAvailable();
                    break;
            }
        }

        @Override
        public void onPlayComplete() {
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
        }

        private void registerReceiver() {
            // The action string must match the one checked in onReceive.
            IntentFilter filter = new IntentFilter("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE");
            LiveTVInputService.this.registerReceiver(mReceiver, filter);
        }

        private void unregisterReceiver() {
            LiveTVInputService.this.unregisterReceiver(mReceiver);
        }

        // Handle parental control state change
        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE".equals(intent.getAction())) {
                    // A broadcast without the extra is treated as locked and causes a retune.
                    boolean isLocked = intent.getBooleanExtra("PARENTAL_LOCKED", true);
                    if (isLocked) {
                        // retune the current channel so the lock applies
                        onTune(getCurrentChannelUri());
                    }
                }
            }
        };

        @Override
        public Uri getCurrentChannelUri() {
            // Preview mode takes precedence, so retries and parental retunes target the preview
            // URI while it is set.
            if (LiveTVInputService.this.mPreviewInfoUri != null) {
                return LiveTVInputService.this.mPreviewInfoUri;
            }
            return super.getCurrentChannelUri();
        }

        private void startPlayback(CommonInfo commonInfo, PlayableResource pbr, PlayMode playMode) {
            // The tracking manager is prepared before requestStream, which needs an existing
            // instance.
            ensureTrackingDataManager(mManagers);
            ensurePlayer();
            mPlayer.setVideo(commonInfo, pbr, playMode, -2, true, false, null);
            mPlayer.start();
            requestStream(pbr);
        }

        /**
         * Instantiates the process-wide tracking manager only once and only when managers are
         * known; the listener is attached on every playback start.
         */
        private void ensureTrackingDataManager(ManagerHolder mh) {
            ItvLog.d(TAG, "ensureTrackingDataManager()");
            try {
                if (!TrackingDataManager.isInstantiated() && mh != null) {
                    ItvLog.d(TAG, "ensureTrackingDataManager() | instantiate");
                    TrackingDataManager.instantiate(LiveTVInputService.this, new TrackingDataManager.TrackingInfoProvider(mh.sessionData.getDeviceId(), PlayerType.VisualOn), mh.sessionData, mh.edge, false);
                }
                if (TrackingDataManager.isInstantiated()) {
                    ItvLog.d(TAG, "ensureTrackingDataManager() | attach listener");
                    TrackingDataManager.getInstance().attachListener(this);
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, "ensureTrackingDataManager() failed", e);
            }
        }

        private void requestStream(PlayableResource pbr) {
            try {
                TrackingDataManager.getInstance().requestStream(pbr);
            } catch (InstantiationException e) {
                // If the tracking manager was never instantiated, the stream goes unregistered and
                // playback continues.
                ItvLog.d(TAG, "requestStream() failed", e);
            }
        }

        @Override
        public void onStreamForbidden(int absoluteFreeStreamCount, int absoluteStreamCountLimit, List<IdTitle> artistsStreaming) {
            // A concurrency refusal stops playback and shows an error naming the stream limit and
            // the current streamers; with no player it is ignored.
            if (mPlayer != null) {
                mPlayer.stopPlayback(false);
                ErrorActivity.showError(LiveTVInputService.this, PRMManager.buildConcurrencyProblemErrorMessage(absoluteStreamCountLimit, artistsStreaming, ", ", LiveTVInputService.this, false));
            }
        }

        @Override
        public boolean onPlayRecordedProgram(RecordedProgram recordedProgram) {
            // Recorded programs are not supported; every request is refused.
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened before any session exists, since sessions read and write the pending parental
        // URL.
        prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        ItvLog.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, "onDestroy()");
        final ParentalControlManager parental = ItvSession.getInstance().getParental();
        ItvLog.d(TAG, String.format(Locale.ROOT, "onDestroy() (parental: %s) && (parental.isLocked(): %s) && (parental.isDisabled(): %s) && (getSavedParentalId(): %s)", parental != null, parental != null && parental.isLocked(), parental != null && parental.isDisabled(), getSavedParentalId()));
        // Relocks parental control when it is unlocked and enabled, no unlock is pending and no
        // preview was playing, so an unlock granted for live TV does not outlive the service; the
        // pending lock check is cancelled first.
        if (parental != null
                && !parental.isLocked()
                && !parental.isDisabled()
                && getSavedParentalId() == null
                && mPreviewInfoUri == null) {
            AndroidTvApp.cancelLockParentalCheck();
            parental.lock(0);
            requestEpgSync();
        }
        // Dropped before the base teardown.
        hopes.drop();
        super.onDestroy();
    }

    @Override
    public TvInputService.Session onCreateSession(String inputId) {
        ItvLog.d(TAG, "onCreateSession");
        BaseTvInputService.Session session = new TvInputSessionImpl(this, inputId);
        // Overlay must be enabled for onCreateOverlayView's subtitle view to be shown.
        session.setOverlayViewEnabled(true);
        // Registered on each session creation and removed again in onRelease.
        AndroidTvApp.getInstance().setSessionExpireListener(this);
        return sessionCreated(session);
    }

    private void saveParentalId(String id) {
        // SharedPreferences treats a null value as removal, so saveParentalId(null) makes
        // getSavedParentalId return null again.
        prefs.edit().putString(REQUESTED_PARENTAL_ID, id).apply();
    }

    private String getSavedParentalId() {
        return prefs.getString(REQUESTED_PARENTAL_ID, null);
    }

    private void requestEpgSync() {
        // Uses the input ID last written by a session constructor.
        EpgSyncJobService.requestImmediateSync(this, mInputId, new ComponentName(this, ChannelSyncService.class));
    }

    @Override
    public void release(boolean isTaskRemoved) {
        ItvSession.getInstance().resyncImmediate();
        ItvSession.getInstance().setResyncCallback(mResyncCallback);
    }

    /**
     * Only re-registers the listener on success; a failed resync is logged and the service stays
     * unregistered.
     */
    private Promise.UICallback<ManagerHolder> mResyncCallback = new Promise.UICallback<ManagerHolder>(this) {

        @Override
        protected void onArrival(ManagerHolder manager) {
            AndroidTvApp.getInstance().setSessionExpireListener(LiveTVInputService.this);
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.e(TAG, "Can't resync session!", e);
        }
    };


}
