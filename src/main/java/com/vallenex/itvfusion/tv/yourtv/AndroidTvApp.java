/*
 * Application object for the TV app that wires up startup services, tracks activity lifecycles and
 * coordinates three flows. A MinervaPlayer can be parked with holdPlayer and later claimed by an
 * activity through takePlayer. While a player is parked, blockRestricted can schedule a parental
 * recheck through PlaybackHandler, and onParentalCheck then either schedules the next recheck or
 * finishes the recorded activity once the content turns out restricted. Lifecycle callbacks keep a
 * count of started SingleActivity instances and a flag for a resumed PushNotificationActivity, and
 * processNotificationReceived reads both to decide whether a push is shown now, only cached, or
 * dropped.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.work.Configuration;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.analytics.GoogleAnalyticsManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.PlayerFeatures;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.pushnotifications.PushNotificationPayload;
import com.vallenex.android.pushnotifications.PushNotificationsCache;
import com.vallenex.android.pushnotifications.PushNotificationsHandler;
import com.vallenex.android.pushnotifications.PushNotificationsListener;
import com.vallenex.android.third_party.dynatrace.DynatraceInitializerImpl;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.player.FullScreenPlaybackInfo;
import com.vallenex.itvfusion.tv.yourtv.player.PlaybackHandler;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.NotificationConfig;
import com.vallenex.itvfusion.tv.yourtv.pushnotifications.PushNotificationActivity;
import com.vallenex.itvfusion.tv.yourtv.remote.BrandingRemoteKeyTransformer;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AndroidTvApp extends ItvFusionApp
        implements PlaybackHandler.ParentalChecker, Configuration.Provider {

    private static final String TAG = "AndroidTvApp";
    private PlaybackHandler mPlaybackHandler;
    /**
     * Player parked between activities. It is held weakly, so it can be collected if nothing else
     * references it, and takePlayer then returns null.
     */
    private WeakReference<MinervaPlayer> holdPlayer = new WeakReference<MinervaPlayer>(null);

    /**
     * Activity recorded by blockRestricted as the one to finish when a recheck finds restricted
     * content; it is reset to null when that activity starts again.
     */
    private WeakReference<Activity> mainActivity;

    /**
     * Set only between onActivityResumed and onActivityPaused of a PushNotificationActivity; while
     * it is set, new pushes are cached but no dialog is posted.
     */
    private AtomicBoolean isPushNotificationActivityActive = new AtomicBoolean();

    /**
     * Counter of {@link SingleActivity}s currently present
     */
    private int mSingleActivityInstances;
    /**
     * Simple class names of activities that are created and not yet destroyed, in creation order;
     * the same name appears once per live instance.
     */
    private List<String> activityNamesList = new ArrayList<>();

    /**
     * Cleared whenever a SingleActivity starts or a PushNotificationActivity resumes; otherwise it
     * changes only through its setter.
     */
    private boolean isPushNotificationActivityConsideredAsShown;

    private GoogleAnalyticsManager mGoogleAnalytics = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so AtvServiceLocator.getInstance is non-null from here on, which
        // clear() relies on.
        AtvServiceLocator.initialize();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(activityLifeCycleCallbacks);
        RemoteControllerKeyHandler.init();
        BrandingRemoteKeyTransformer.init(this);
        ErrorStringHelper.init(this);

        new DynatraceInitializerImpl().init();

        // Reads mSession.getAnalytics(), so it depends on the session being in place by the time
        // super.onCreate returns.
        mGoogleAnalytics = new GoogleAnalyticsManager(this, mSession.getAnalytics(), 0, getDeviceType());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ItvLog.d(TAG, "onTrimMemory level=" + level);

        // Every trim level purges the in-memory image cache; when there is no session or no image
        // manager there is nothing to purge, so the method returns early.
        ItvSession session = ItvSession.getInstance();
        if (session == null) {
            return;
        }

        // Purge in-memory image cache.
        ImageCacher imageCacher = session.getImageManager();
        if (imageCacher == null) {
            return;
        }

        ItvLog.d(TAG, "onTrimMemory - Purge in-memory image cache");
        imageCacher.purgeCache();
    }

    @Override
    public void initPlayerFeatures() {
        super.initPlayerFeatures();

        boolean isFireTV = TvUtils.isFireTV(this);
        // Can only switch the decoder-type setting off: it stays enabled only if it already was
        // enabled and TvUtils.isFireTV returned false.
        PreferenceSetting.PLAYER_DECODER_TYPE.isEnabled
                = PreferenceSetting.PLAYER_DECODER_TYPE.isEnabled && !isFireTV;
        ItvLog.IS_FIRE_TV = isFireTV;
        // Native libraries load in a later pass of mHandler, not inside this call.
        mHandler.post(PlayerFeatures::loadNativeLibs);

        IntentWithKeyCodeHelper.init(this);
    }

    public void clear() {
        AtvServiceLocator.getInstance().clear();
    }

    @Override
    protected ItvSession createSession() {
        // Every session gets MXRECOMMENDATIONS. PURCHASE_ALLOWED is added only when isFireTV is
        // false and the enable_in_app_purchases resource is true.
        Collection<ServicePackage.Feature> features = new HashSet<>();
        features.add(ServicePackage.Feature.MXRECOMMENDATIONS);
        if (!TvUtils.isFireTV(this) &&
                getResources().getBoolean(R.bool.enable_in_app_purchases)) {
            features.add(ServicePackage.Feature.PURCHASE_ALLOWED);
        }

        // Set before the session is built, so schedule entries are created as AndroidTvSchedule.
        EpgDataManager.setDefaultScheduleBrowseClass(AndroidTvSchedule.class);

        return new ItvSession(this, getDeviceType(), features, BuildConfig.DEBUG, new CasIdProvider());
    }

    public static AndroidTvApp getInstance() {
        return (AndroidTvApp) INSTANCE;
    }

    /**
     * Parks the player and suspends it with level 3, which also detaches it from its activity. A
     * null player leaves any previously parked one in place.
     */
    public void holdPlayer(MinervaPlayer player, Activity activity) {
        if (player != null) {
            holdPlayer = new WeakReference<>(player);
            doSuspend(3);
        }
    }

    private void doSuspend(int suspension) {
        // Acts only on the currently parked player, so callers assign holdPlayer first; does
        // nothing if that player was already collected.
        MinervaPlayer player = holdPlayer.get();
        if (player != null) {
            player.suspend(suspension);
            player.onAttach(null);
        }
    }

    public MinervaPlayer takePlayer(Activity activity) {
        MinervaPlayer player = holdPlayer.get();
        if (player == null) {
            return null;
        }

        // A player still attached to a different activity is first suspended with level 1 and
        // detached. This must run before holdPlayer is cleared, because doSuspend reads it.
        if (player.getActivity() != null && player.getActivity() != activity) {
            doSuspend(1);
        }
        // Clearing the reference hands the player over once: a second takePlayer returns null
        // until holdPlayer is called again.
        holdPlayer = new WeakReference<>(null);
        player.onAttach(activity);
        return player;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);

        // activityLifetimeCountVisible comes from the superclass; when no activity is left visible
        // after this stop, getSuicidal() is called.
        if (activityLifetimeCountVisible == 0) {
            getSuicidal();
        }
        ItvLog.d(TAG, "activityLifetimeCountVisible: " + activityLifetimeCountVisible);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        ItvLog.i(TAG, "Starting main activity for app '%s', version: %s, package name: %s, activity: %s",
                getString(R.string.app_name), BuildConfig.VERSION_NAME, getPackageName(), activity.getClass().getSimpleName());

        // Returning to the activity recorded by blockRestricted ends the pending recheck: the
        // record is dropped and PlaybackHandler cancels the check.
        if (mainActivity != null && activity == mainActivity.get()) {
            mainActivity = null; // reset
            getPlaybackHandler().cancelParentalCheck();
        }


        keepAlive();
    }

    /**
     * Schedules a recheck only while a player is parked and info is non-null. It passes the
     * player's mode and keeps a weak reference to the activity for onParentalCheck.
     */
    private void blockRestricted(Activity activity, CommonInfo info) {
        MinervaPlayer player = holdPlayer.get();
        if (player != null && info != null) {
            ItvLog.d(TAG, "Schedule parental recheck content: "+info);
            mainActivity = new WeakReference<>(activity);
            getPlaybackHandler().startParentalRecheck(info, player.getMode());
        }
    }

    private PlaybackHandler getPlaybackHandler() {
        // Created lazily with this app as its ParentalChecker; reusing one handler lets
        // cancelParentalCheck reach the check that startParentalRecheck began.
        if (mPlaybackHandler == null) {
            mPlaybackHandler = new PlaybackHandler(this);
        }
        return mPlaybackHandler;
    }

    @Override
    public void onParentalCheck(CommonInfo info) {
        // The activity comes from blockRestricted; if it has been collected, the check is dropped.
        Activity context = mainActivity.get();

        if (context == null) {
            return;
        }

        AtomicReference<ManagerHolder> home = new AtomicReference<>();

        // The first restriction check uses the channel resolved from the played item, or the item
        // itself when no channel is found.
        CommonInfo channelInfo = FullScreenPlaybackInfo.getChannel(info);
        CommonInfo program = channelInfo != null ? channelInfo : info;

        // The chain fetches the home ManagerHolder, checks the chosen item, loads its playback
        // details through holder.edge, then checks the loaded result again. A null or restricted
        // item at either check becomes a ParentallyRestrictedException, delivered through a
        // UICallback tied to the activity.
        ItvSession.getInstance().home()
                .also(holder -> {
                    // Saved here because the next step receives only the checked program but still
                    // needs holder.edge.
                    home.set(holder);
                    return checkParental(program);
                })
                .also(currentProgram -> home.get().edge.createPlaybackDetailsPromise(currentProgram))
                .also(AndroidTvApp::checkParental)
                .subscribe(new Promise.UICallback<CommonInfo>(context) {
                    @Override
                    protected void onArrival(CommonInfo program) {
                        ItvLog.d(TAG, "Parental is not restricted for content: "+program);
                        // The content is still allowed, so the next recheck is scheduled for the
                        // same activity.
                        blockRestricted(context, program);
                    }

                    @Override
                    protected void onError(Exception ex) {
                        //final program is restricted, and we didn't blockRestricted()
                        if (holdPlayer.get() != null && ex instanceof ParentallyRestrictedException) {
                            // A restricted result finishes the activity only while a player is
                            // still parked; any other error is ignored.
                            context.finish();
                        }
                    }
                });
    }

    private static Promise<CommonInfo> checkParental(CommonInfo program) {
        ItvLog.d(TAG, "checkParental(), program: "+program);
        // A null program counts as restricted, so missing data ends in the same error as
        // restricted content.
        if (program != null && !program.isRestricted()) {
            return Promise.forValue(program);
        }
        return Promise.forError(new ParentallyRestrictedException(null));
    }

    @Override
    protected void onSepuko() {
        holdPlayer.get();

        super.onSepuko();
    }

    private final PushNotificationsListener pushNotificationsListener = new PushNotificationsListener() {
        @Override
        public void onNotificationReceived(PushNotificationsHandler handler, PushNotificationPayload payload) {
            ItvLog.d("DebugPushNotifications", "notification received on thread: "+Thread.currentThread());
            // On the main thread, processing moves to the session bus's network pipeline at MEDIUM
            // priority; on any other thread it runs directly.
            if (Looper.myLooper() == Looper.getMainLooper()) {//if we're on UI thread
                ItvSession.getInstance().getBus().network.submit(new Pipeline.Task<>(() -> {
                    processNotificationReceived(handler, payload);
                    return null;
                }, Pipeline.Priority.MEDIUM));
            } else {
                processNotificationReceived(handler, payload);
            }
        }
    };

    private void processNotificationReceived(PushNotificationsHandler handler, PushNotificationPayload payload) {
        // The payload is shown now when a SingleActivity is started or the handler allows display
        // in the background. It is cached, and a dialog is posted to the main thread for
        // currentActivity unless a PushNotificationActivity is already resumed.
        if (isSingleActivityActive() || handler.shouldShowNotificationWhenOnBackground()) {    //If we're currently in the app or the current running platform has this on true
            ItvLog.d("DebugPushNotifications", "processNotificationRecevied() will show notification now!");
            PushNotificationsCache.getInstance().save(payload);

            if (!isPushNotificationActivityActive.get()) {
                mHandler.post(() -> NotificationConfig.showNotification(currentActivity, payload));
            }
        } else if (!isSingleActivityActive() && handler.shouldShowNotificationOnNextLaunch()) {    //If we're currently on background and the current running platform has this on true
            ItvLog.d("DebugPushNotifications", "processNotificationRecevied() will save notification!");
            PushNotificationsCache.getInstance().save(payload);
        }
    }

    /**
     * @return true if at least one {@link SingleActivity} is present (started), false otherwise
     */
    synchronized public boolean isSingleActivityActive() {
        // True while more SingleActivity starts than stops have been counted; for example, two
        // starts and one stop give 1, so the result is true.
        return mSingleActivityInstances > 0;
    }

    private Application.ActivityLifecycleCallbacks activityLifeCycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityNamesList.add(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity instanceof SingleActivity) {
                mSingleActivityInstances++;
                // Starting a SingleActivity resets the considered-as-shown flag.
                setPushNotificationActivityConsideredAsShown(false);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity instanceof PushNotificationActivity) {
                isPushNotificationActivityActive.set(true);
                isPushNotificationActivityConsideredAsShown = false;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof PushNotificationActivity) {
                isPushNotificationActivityActive.set(false);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity instanceof SingleActivity) {
                // Paired with the increment in onActivityStarted, so the count equals the
                // SingleActivity instances that are started and not yet stopped.
                mSingleActivityInstances--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            //nothing to do
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // List.remove drops the first matching name. For example, creating A, B, A gives [A,
            // B, A]; destroying either A leaves [B, A], so getLastCreatedActivityName still
            // returns A.
            activityNamesList.remove(activity.getClass().getSimpleName());
        }
    };

    public PushNotificationsListener getPushNotificationsListener() {
        return pushNotificationsListener;
    }

    public void setPushNotificationActivityConsideredAsShown (boolean pIsPushNotificationActivityConsideredAsShown) {
        isPushNotificationActivityConsideredAsShown = pIsPushNotificationActivityConsideredAsShown;
    }

    public boolean isPushNotificationActivityConsideredAsShown () {
        return isPushNotificationActivityConsideredAsShown;
    }

    private DeviceFollowData.DeviceType getDeviceType() {
        return DeviceFollowData.DeviceType.ANDROID_TV;
    }


    private static LockParentalHandler lockParentalHandler;

    private static LockParentalHandler getLockParentalHandler() {
        // Created on first use and shared by both static entry points below.
        if (lockParentalHandler == null) {
            lockParentalHandler = new LockParentalHandler();
        }

        return lockParentalHandler;
    }

    public static void cancelLockParentalCheck() {
        getLockParentalHandler().cancelLockParentalCheck();
    }

    public static void startLockParentalCheck(int duration) {
        getLockParentalHandler().startLockParentalCheck(duration);
    }

    public String getLastCreatedActivityName() {
        // Returns null when no created activity is still alive.
        if (activityNamesList.size() > 0) {
            return activityNamesList.get(activityNamesList.size() - 1);
        }

        return null;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Supplies WorkManager's on-demand configuration, which logs only WARN and above.
        return new Configuration.Builder().setMinimumLoggingLevel(Log.WARN).build();
    }
}
