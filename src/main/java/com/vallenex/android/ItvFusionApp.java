/*
 * Keeps process-wide state for the app: a registry of Singleton objects keyed by a declared class,
 * a screen wake lock, the per-language audio Track map, player feature flags read from resources,
 * and connectivity tracking. The app registers itself for activity lifecycle callbacks, so
 * activity starts, resumes, pauses and stops control the connectivity receiver, the online
 * watchdog and the weak listener references. Connectivity broadcasts are debounced on the
 * main-thread handler into checkConnectionChangedRunnable, which decides whether to poll for
 * internet and whether to run the watchdog. Activity creations minus destructions are counted, and
 * when the count reaches zero a delayed Sepuko task calls onSepuko unless a new client arrives
 * first.
 */
package com.vallenex.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.InAppNavigation;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.playback.PlayerFeaturesBase;
import com.vallenex.android.playback.Track;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ItvFusionApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Static map holding at most one instance per key class; registering a new instance under an
     * existing key cleans up the one it replaces.
     */
    private static final HashMap<Class<? extends Singleton>, Singleton>
            singletons = new HashMap<Class<? extends Singleton>, Singleton>();
    /**
     * Classes listed here survive cleanup(), though release can still remove them one at a time.
     */
    private static final List<Class<? extends Singleton>> protectedSingletonClasses =
            Arrays.asList(AnalyticsDataManager.class);

    private static final String TAG = "ItvFusionApp";
    private static final boolean DEBUG_STRICT_MODE = false;
    /**
     * Time between the last client being destroyed and onSepuko running, unless keepAlive cancels
     * it first.
     */
    private static final long SEPUKO_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Rebuilt from resource arrays on each onCreate; maps an audio language code to its Track.
     */
    public static Map<String, Track> languageStreamsMap;

    private PlayerType playerType;
    /**
     * Assigned in onCreate, so it is still null while attachBaseContext and createSession run.
     */
    protected static ItvFusionApp INSTANCE;
    /**
     * Every connectivity runnable is posted on this main-looper handler, so they run on the main
     * thread and removeCallbacks can cancel any pending one.
     */
    protected static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak references let activities be collected; get() returns null once the referent is gone or
     * the reference is cleared.
     */
    private static WeakReference<SessionExpireListener> mActivityReference = new WeakReference<>(null);
    private static WeakReference<DataUpdateListener> mDataUpdaterReference = new WeakReference<>(null);

    /**
     * Counts onClientCreated calls minus onClientDestroyed calls; each activity creation and
     * destruction feeds it.
     */
    private final AtomicInteger clientLifetimeCount = new AtomicInteger(0);
    private PowerManager.WakeLock wakeLock;
    private Sepuko sepuko;
    private CommonInfo mSelectedMovie;

    protected IntentFilter filter;
    protected Activity currentActivity;
    /**
     * Incremented on resume and decremented on pause, so zero means no activity is currently
     * resumed.
     */
    protected int activityLifetimeCountVisible = 0;

    /**
     * Only notifyListenersOnce writes this, so it holds the last state reported to the current
     * activity.
     */
    private boolean mNetworkIsConnected = false;
    private boolean mHasConnectivity = false;
    private boolean mLastReceivedConnectivity = false;
    private String mNetworkType = "";
    /**
     * Set on pause, refined on stop and consumed and reset by the next resume.
     */
    private boolean navigatingBackToMain = false;
    /**
     * Stays null when the configured interval is not positive; the watchdog methods below then do
     * nothing and isOnline reports true.
     */
    private OnlineWatchdog mOnlineWatchdog;

    private boolean isConnectivityReceiverRegistered;
    protected final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public boolean getIsConneected() {
            return mNetworkIsConnected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // ConnectivityManager.EXTRA_NO_CONNECTIVITY is set only when there is no connectivity
            mLastReceivedConnectivity = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // This value is only logged; the decision waits for the delayed check, which queries
            // again.
            boolean isConnected = SharedUtils.isConnectedOrConnectingToInternet(ItvFusionApp.this);
            ItvLog.d(TAG, "BroadcastReceiver.onReceive, isConnected=" + isConnected +
                    ", mLastReceivedConnectivity=" + mLastReceivedConnectivity);
            // Evaluate the change after a one second delay, dropping any pending check
            mHandler.removeCallbacks(checkConnectionChangedRunnable);
            // Three broadcasts arriving within one second give a single check one second after the
            // last of them.
            mHandler.postDelayed(checkConnectionChangedRunnable, 1000);
        }
    };

    private Runnable checkConnectionChangedRunnable = () -> {
        boolean isConnected = SharedUtils.isConnectedOrConnectingToInternet(this);
        // Taken from the last broadcast's extra, while isConnected is queried fresh, so the two
        // can disagree, for example when a network is up but not yet connected.
        boolean hasConnectivity = mLastReceivedConnectivity;
        String networkType = SharedUtils.getNwIntefaceType(this);
        ItvLog.d(TAG, "checkConnectionChangedRunnable onReceive isConnected=" + isConnected);
        ItvLog.d(TAG, "checkConnectionChangedRunnable onReceive hasConnectivity=" + hasConnectivity);
        ItvLog.d(TAG, "checkConnectionChangedRunnable onReceive networkType=" + networkType);

        // mNetworkIsConnected may also have been changed by the watchdog or the internet poll, so
        // an unchanged result here can still follow earlier notifications.
        if (isConnected == mNetworkIsConnected && hasConnectivity == mHasConnectivity && networkType.equals(mNetworkType)) {
            // Nothing has changed, get out
            return;
        }

        // mNetworkIsConnected is left for notifyListenersOnce to update so its change test still
        // sees the old value.
        mHasConnectivity = hasConnectivity;
        mNetworkType = networkType;

        notifyListenersOnce(isConnected);

        // A broadcast reporting connectivity while the fresh check says not connected starts
        // one-second polling for up to 30 seconds; any other combination cancels pending polls.
        if (!isConnected && hasConnectivity) {
            startCheckInternetRunnable();
        } else {
            stopCheckInternetRunnable();
        }

        // keep the online watchdog running only while connected
        if (isConnected) {
            // forceStart restarts the watchdog even if it is already active.
            startOnlineWatchdog(true);
        } else {
            stopOnlineWatchDog();
        }
    };

    private Runnable checkInternetRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isConnected = SharedUtils.isConnectedOrConnectingToInternet(getApplicationContext());
            ItvLog.d(TAG, "checkInternetRunnable isConnected=" + isConnected);
            // On success the pending retry and the 30 second stop timer are both removed;
            // otherwise the retry re-posts itself.
            if (isConnected) {
                notifyListenersOnce(isConnected);
                stopCheckInternetRunnable();
            } else {
                // keep retrying until there's internet connection
                mHandler.postDelayed(checkInternetRunnable, 1000);
            }
        }
    };

    /**
     * Posted by startCheckInternetRunnable to end polling after 30 seconds even when no internet
     * has appeared.
     */
    private Runnable stopInternetRunnable = new Runnable() {
        @Override
        public void run() {
            stopCheckInternetRunnable();
        }
    };

    /**
     * Watchdog results go through the same notifyListenersOnce, so the current activity gets one
     * callback per real change whatever its source.
     */
    protected final OnlineWatchdog.OnlineStatusListener onlineStatusListener = new OnlineWatchdog.OnlineStatusListener() {
        @Override
        public void onStatusChange(boolean isOnline) {
            ItvLog.d(TAG, "OnlineStatusListener.onStatusChange, isConnected: %s, online: %s",
                    mNetworkIsConnected, isOnline);
            notifyListenersOnce(isOnline);
        }
    };

    /**
     * Called from attachBaseContext before onCreate, so implementations cannot rely on INSTANCE or
     * anything onCreate sets up.
     */
    protected abstract ItvSession createSession();

    protected ItvSession mSession;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Tags sockets opened on this thread for network traffic accounting; onCreate sets the
        // same tag again.
        TrafficStats.setThreadStatsTag(1);
        mSession = createSession();
        ItvSession.setInstance(mSession);
    }

    @Override
    public void onCreate() {
        TrafficStats.setThreadStatsTag(1);
        super.onCreate();
        INSTANCE = this;
        registerActivityLifecycleCallbacks(this);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created once per process; acquireWakeLock and releaseWakeLock toggle it.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "com.vallenex.android");
        // Entries are dropped without calling cleanup on them.
        singletons.clear();
        getLanguageStreams(getResources());

        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // valueOf throws IllegalArgumentException if the configured string is not the exact name
        // of a PlayerType constant.
        playerType = PlayerType.valueOf(getString(R.string.player_type));
        LoginUtils.populateAvatarMaps(this);

        // if the integer is > 0 we want to start OnlineWatchdog
        int onlineWatchdogIntervalSeconds = getResources().getInteger(R.integer.online_watchdog_interval_seconds);
        if (onlineWatchdogIntervalSeconds > 0) {
            mOnlineWatchdog = new OnlineWatchdog(onlineStatusListener, onlineWatchdogIntervalSeconds);
        }
    }

    /**
     * Builds languageStreamsMap from two parallel resource arrays, one of codes and one of name
     * resources, matched by index.
     */
    private void getLanguageStreams(Resources resources) {
        languageStreamsMap = new HashMap<>();

        final String[] languageCodes = resources.getStringArray(R.array.audio_track_language_codes);
        final TypedArray languageResourceIds = resources.obtainTypedArray(R.array.audio_track_language_names);

        // Thrown from onCreate, so a length mismatch stops app startup.
        if (languageCodes.length != languageResourceIds.length()) {
            throw new RuntimeException(
                    "audio_track_language_codes and audio_track_language_names should be with the same length");
        }
        // With three codes, index 0 gets 3 and index 2 gets 1; a repeated code keeps its later
        // entry, and getResourceId yields -1 for an entry that is not a resource.
        for (int i = 0; i < languageCodes.length; i++) {
            languageStreamsMap.put(
                    languageCodes[i],
                    new Track(
                            this,
                            languageCodes[i],
                            languageCodes[i],
                            languageResourceIds.getResourceId(i, -1),
                            // earlier entries in the array get a higher value
                            (byte) (languageResourceIds.length() - i)));
        }

        // Returns the TypedArray to the system; it must not be read after this.
        languageResourceIds.recycle();
    }

    /**
     * Returns true only when this call acquired the lock; it is held without timeout until
     * releaseWakeLock.
     */
    public boolean acquireWakeLock() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            return true;
        }
        return false;
    }

    /**
     * Returns false when the lock is not held, so an unmatched release does nothing.
     */
    public boolean releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static void onSingletonInstantiated(Singleton singleton) {
        // The key comes from hashClass(), so a singleton can be registered under a type other than
        // its own concrete class.
        onSingletonInstantiated(singleton.hashClass(), singleton);
    }

    /**
     * After the type check the new instance is stored first and the replaced one cleaned up;
     * re-registering the same object calls cleanup on that object.
     */
    private static <T extends Singleton> void onSingletonInstantiated(Class<T> klass, Singleton singleton) {
        // make sure it actually implements what it's supposed to
        if (!klass.isInstance(singleton)) {
            throw new ClassCastException(
                    singleton.getClass().getSimpleName() + " does not extend " + klass.getName());
        }
        ItvLog.d(TAG, "instantiated " + singleton.toString());
        Singleton removed = singletons.put(klass, singleton);
        if (removed != null) {
            ItvLog.d(TAG, "clearing " + removed.toString());
            removed.cleanup();
        }
    }

    /**
     * Removes before calling cleanup and returns true only when an instance was registered.
     */
    public static <T extends Singleton> boolean release(Class<T> klass) {
        Singleton singleton = singletons.remove(klass);
        if (singleton != null) {
            singleton.cleanup();
            return true;
        }
        return false;
    }

    public static <T extends Singleton> boolean isInstantiated(Class<T> klass) {
        return singletons.containsKey(klass);
    }

    /**
     * Throws InstantiationException both when nothing is registered for klass and when the stored
     * object is not a klass instance.
     */
    public static <T extends Singleton> T getInstance(Class<T> klass) throws InstantiationException {
        try {
            T instance = klass.cast(singletons.get(klass));
            if (instance == null) {
                throw new InstantiationException(klass.getSimpleName() + " is not instantiated");
            }
            return instance;
        } catch (ClassCastException e) {
            throw new InstantiationException(e.toString() + " attempting to get " + klass.getSimpleName());
        }
    }

    public static ItvFusionApp getInstance() {
        return INSTANCE;
    }

    public static void cleanup() {
        // Iterates over a copy of the keys because release removes entries from the map.
        for (Class<? extends Singleton> klass : new HashSet<Class<? extends Singleton>>(singletons.keySet())) {
            if (!protectedSingletonClasses.contains(klass)) {
                release(klass);
            }
        }
    }

    /**
     * Reads the listener once to skip posting when there is none, then again on the main thread
     * because it may have been cleared or collected in between; clearing afterwards means a second
     * call releases nothing.
     */
    public static void emergencyRelease(final boolean restartActivity) {
        final SessionExpireListener releaseListener = mActivityReference.get();

        if (releaseListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SessionExpireListener tempActivity = mActivityReference.get();
                    if (tempActivity != null) {
                        ItvLog.d(TAG, "Calling release() of " + tempActivity);
                        tempActivity.release(restartActivity);
                        mActivityReference.clear();
                    }
                }
            });
        }
    }

    /**
     * Also makes the started activity current so connection changes are reported to it.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " started");
        currentActivity = activity;
        if (activityLifetimeCountVisible == 0) {
            // register the receiver only while no activity is resumed
            registerReceiver(connectivityReceiver, filter);
            // The flag lets onActivityStopped unregister only a registered receiver, since
            // unregistering an unregistered one throws IllegalArgumentException.
            isConnectivityReceiverRegistered = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Counted before the listener updates so the paused count matches every resume.
        activityLifetimeCountVisible++;
        ItvLog.d(TAG, activity.getLocalClassName() + " resumed");
        this.currentActivity = activity;
        if (activity instanceof DataUpdateListener) {
            final DataUpdateListener updateListener = (DataUpdateListener) activity;
            // Replaced only when the resumed activity implements the interface; otherwise the
            // previous weak reference remains.
            mDataUpdaterReference = new WeakReference<>(updateListener);
        }

        if (activity instanceof SessionExpireListener) {
            final SessionExpireListener releaseListener = (SessionExpireListener) activity;
            setSessionExpireListener(releaseListener);
        }

        if (activity instanceof MinervaActivity) {
            MinervaActivity minervaActivity = (MinervaActivity) activity;
            // MinervaActivity can ask for an indication on previously launched activities.
            minervaActivity.setResumingFromInAppActivity(navigatingBackToMain);
        }
        // Reset after use so the flag only describes the transition into this resume.
        navigatingBackToMain = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityLifetimeCountVisible--;
        ItvLog.d(TAG, activity.getLocalClassName() + " paused");

        // Treat it as in app navigation until onActivityStopped tells otherwise
        navigatingBackToMain = true;
        // clear activity reference if this activity is the current reference
        if (activity == mActivityReference.get()) {
            // Compared by identity, so a different listener set later is left alone.
            mActivityReference.clear();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " stopped");

        // Check whether this activity comes from the same app or external app
        if (activity instanceof InAppNavigation) {
            // A stop of an InAppNavigation activity keeps the flag true for the next resume; any
            // other activity clears it.
            navigatingBackToMain = true;
        } else {
            navigatingBackToMain = false;
        }

        // Tears down the receiver, the pending debounced check, the internet poll and the
        // watchdog; the last known connection fields stay so the next check compares against them.
        if (activityLifetimeCountVisible == 0) {
            // no activity is resumed, stop listening for connectivity changes
            if (isConnectivityReceiverRegistered) {
                unregisterReceiver(connectivityReceiver);
                isConnectivityReceiverRegistered = false;
            }
            mHandler.removeCallbacks(checkConnectionChangedRunnable);
            stopCheckInternetRunnable();
            stopOnlineWatchDog();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ItvLog.d(TAG, activity.getLocalClassName() + " saveInstance");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each activity counts as a client for the Sepuko countdown.
        onClientCreated(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof DataUpdateListener) {
            // Clears whatever listener is held, even if a different activity set it.
            mDataUpdaterReference.clear();
        }
        onClientDestroyed(activity);
    }

    public void onClientCreated(Context context) {
        ItvLog.d(TAG, context.getClass().getSimpleName() + " created");
        // The 0 to 1 transition cancels a pending Sepuko: a destroy at 0s followed by a create at
        // 10s means onSepuko never runs.
        if (clientLifetimeCount.incrementAndGet() == 1) {
            keepAlive();
        }
    }

    public void onClientDestroyed(Context context) {
        ItvLog.d(TAG, context.getClass().getSimpleName() + " destroyed");
        // The 1 to 0 transition schedules onSepuko 30 seconds later.
        if (clientLifetimeCount.decrementAndGet() == 0) {
            getSuicidal();
        }
        ItvLog.d(TAG, "clientsCount: " + clientLifetimeCount.get());
    }

    /**
     * Runs on the UI thread through the session only if no client was created during the delay.
     */
    protected void onSepuko() {
        // Override this method to add additional onSepuko logic
    }

    /**
     * Writes static feature flags from resources; it reads ItvSession.getInstance(), so it needs
     * the session created in attachBaseContext.
     */
    public void initPlayerFeatures() {
        Resources resources = getResources();

        // Encrypted multicast needs both the native player to be allowed and its encrypted
        // multicast support.
        PlayableImpl.SUPPORT_ENCRYPTED_MULTICAST = resources.getBoolean(R.bool.setting_player_allow_native_player)
                && resources.getBoolean(R.bool.setting_player_native_support_multicast_encrypted);

        PlayableImpl.SUPPORT_MULTICAST_PLAYER_LIBRARY = resources.getBoolean(R.bool.setting_player_support_multicast);

        // Multicast is on if either the player library or the native player provides it.
        PlayableImpl.SUPPORT_MULTICAST =
                PlayableImpl.SUPPORT_MULTICAST_PLAYER_LIBRARY ||
                        resources.getBoolean(R.bool.setting_player_allow_native_player);

        boolean isDashSupported = resources.getBoolean(R.bool.setting_player_support_dash);
        boolean isDashPreferred = resources.getBoolean(R.bool.setting_player_prefer_dash_over_hls);

        // DASH supported and preferred gives 1, supported but not preferred gives 0, and
        // unsupported gives 2 whatever the preference.
        PlayableImpl.PROTOCOL_PREFERENCE = isDashSupported ? (isDashPreferred ? 1 : 0) : 2;

        PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_LIBRARY =
                resources.getBoolean(R.bool.setting_player_support_hls_encrypted);
        PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE =
                resources.getBoolean(R.bool.setting_player_native_support_hls_encrypted);

        PlayerFeaturesBase.CONFIG_AGAMA_OPERATOR_ID = resources.getString(R.string.agama_operator_id);
        PlayerFeaturesBase.CONFIG_AGAMA_SERVER_IP = resources.getString(R.string.agama_server_url);
        PlayerFeaturesBase.CONFIG_BUILD_DATE_TIME = "2024-03-26 16:32:06";

        // The server setting is offered only when a server URL is configured.
        PreferenceSetting.AGAMA_SERVER.isEnabled = !TextUtils.isEmpty(PlayerFeaturesBase.CONFIG_AGAMA_SERVER_IP);
        PreferenceSetting.PLAYER_INITIAL_BITRATE.isEnabled = resources.getBoolean(R.bool.setting_player_initial_bitrate);
        PreferenceSetting.PLAYER_MINIMUM_BITRATE.isEnabled = resources.getBoolean(R.bool.setting_player_minimum_bitrate);
        PreferenceSetting.PLAYER_MAXIMUM_BITRATE.isEnabled = resources.getBoolean(R.bool.setting_player_maximum_bitrate);
        PreferenceSetting.PLAYER_INITIAL_BUFFERING_TIME.isEnabled = resources.getBoolean(R.bool.setting_player_initial_buffering_time);
        PreferenceSetting.PLAYER_PLAYBACK_BUFFERING_TIME.isEnabled = resources.getBoolean(R.bool.setting_player_playback_buffering_time);
        PreferenceSetting.PLAYER_MAX_BUFFER_TIME.isEnabled = resources.getBoolean(R.bool.setting_player_max_buffer_time);
        // Needs both the resource flag and the session's decoder preference.
        PreferenceSetting.PLAYER_DECODER_TYPE.isEnabled = resources.getBoolean(R.bool.setting_player_support_sw_decoder) && ItvSession.getInstance().isDecoderPreferenceEnabled();
    }

    public void setSessionExpireListener(SessionExpireListener listener) {
        // Replaces any earlier listener, which emergencyRelease can then no longer reach.
        mActivityReference = new WeakReference<>(listener);
    }

    public void removeSessionExpireListener(SessionExpireListener listener) {
        // Clears only when the same object is held, so an old listener removing itself does not
        // drop a newer one.
        if (mActivityReference.get() == listener) {
            mActivityReference.clear();
        }
    }

    public void setSelectedMovie(CommonInfo selectedMovie) {
        this.mSelectedMovie = selectedMovie;
    }

    public CommonInfo getSelectedMovie() {
        return mSelectedMovie;
    }

    /**
     * The handler callback is never removed, so a cancelled instance still runs but skips
     * onSepuko.
     */
    private class Sepuko implements Runnable {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        @Override
        public void run() {
            if (!cancelled.get()) {
                ItvLog.d(TAG, "onSepuko");
                onSepuko();
            }
        }

        public void cancel() {
            cancelled.set(true);
        }
    }

    /**
     * Synchronized with keepAlive; a non-null sepuko means one is already pending, so repeated
     * calls post nothing new.
     */
    protected synchronized void getSuicidal() {
        ItvLog.d(TAG, "getSuicidal()");
        if (sepuko == null) {
            sepuko = new Sepuko();
            mSession.postOnUIThread(sepuko, SEPUKO_DELAY_MILLIS);
        }
    }

    /**
     * Clearing the field lets the next getSuicidal post a fresh instance.
     */
    protected synchronized void keepAlive() {
        ItvLog.d(TAG, "keepAlive()");
        if (sepuko != null) {
            sepuko.cancel();
            sepuko = null;
        }
    }

    /**
     * Reports a change only when the value differs from the stored one, then stores it.
     */
    private void notifyListenersOnce(boolean isNetworkConnected) {
        // Notify listeners only once
        boolean isNetworkIsConnectedChanged = isNetworkConnected != mNetworkIsConnected;

        mNetworkIsConnected = isNetworkConnected;

        // If another activity is current or it lacks ConnectionListener, the new state is stored
        // anyway and later activities are not told about it.
        if (isNetworkIsConnectedChanged && currentActivity instanceof ConnectionListener) {
            ((ConnectionListener) currentActivity).onConnectionChanged(mNetworkIsConnected);
        }
    }

    private void stopOnlineWatchDog() {
        if (mOnlineWatchdog != null) {
            ItvLog.d(TAG, "Stopping OnlineWatchdog");
            mOnlineWatchdog.stop();
        }
    }

    public void startOnlineWatchdog(boolean forceStart) {
        // Starts only when a watchdog exists and is inactive, or when forceStart is true.
        if (mOnlineWatchdog != null && (!mOnlineWatchdog.isActive() || forceStart)) {
            ItvLog.d(TAG, "Starting OnlineWatchdog, forceStart=" + forceStart);
            mOnlineWatchdog.start();
        }
    }

    private void startCheckInternetRunnable() {
        ItvLog.d(TAG, "startCheckInternet");
        // Clearing first leaves only one poll chain and a fresh 30 second window on repeated
        // starts; the first check runs at once, and the stop timer is posted even if that check
        // succeeded.
        stopCheckInternetRunnable();
        checkInternetRunnable.run();
        mHandler.postDelayed(stopInternetRunnable, 30 * 1000);
    }

    private void stopCheckInternetRunnable() {
        ItvLog.d(TAG, "stopCheckInternetRunnable");
        mHandler.removeCallbacks(checkInternetRunnable);
        mHandler.removeCallbacks(stopInternetRunnable);
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    public void signalOnline() {
        if (mOnlineWatchdog != null) {
            mOnlineWatchdog.signalOnline();
        }
    }

    public boolean isOnline() {
        // Without a watchdog the app is always reported as online.
        return mOnlineWatchdog == null ? true : mOnlineWatchdog.isOnline();
    }
}
