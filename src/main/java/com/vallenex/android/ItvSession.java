/*
 * Holds one login session's managers and drives its startup: a credentials provider supplies login
 * data, a first login fetches the account list, the provider picks an account, and a second login
 * feeds a network-pipeline graph that builds the parental, VOD, EPG, recording, configuration,
 * recommendation and search managers into the ManagerHolder delivered by home(). A static instance
 * serves as the app-wide session, and a resync builds a fresh session, waits for both home()
 * promises and hands one holder the other's state, with repeated requests coalesced through a
 * shared request timestamp. Login data, provision credentials and last-logged credentials are kept
 * encrypted with the users' secret in default shared preferences, while the decoder choice,
 * smart-highlight flags and the app version marker are stored there unencrypted. Session-scoped
 * manager fields stay null until their loading step runs and are nulled again by release(), so
 * their getters can return null.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UserPreferences;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.ConfigurationManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ICasIdProvider;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.models.PlayerAnalyticsSettingsStore;
import com.vallenex.android.multiscreen.EasController;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.offline.DownloadManager;
import com.vallenex.android.offline.OfflineResponseCache;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.third_party.loggly.LogglyClient;
import com.vallenex.android.third_party.loggly.LogglyClientImpl;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.MissingCredentialsProvider;
import com.vallenex.android.utils.CommonFunc;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.HopelessFuture;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.debug.Stopwatch;
import com.vallenex.android.utils.urlcache.UrlCacheDbHelper;
import com.vallenex.android.vendors.VendorInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ItvSession {
    private static final String TAG = "ItvSession";

    /**
     * Keys read and written through CryptoUtils with the users' secret; saveLastLoggedCredentials
     * writes the password only when the keep_password resource is true.
     */
    public static final String LAST_LOGGED_USERNAME = "pref_last_logged_username";
    public static final String LAST_LOGGED_PASSWORD = "pref_last_logged_password";

    public static final String LAST_LOGGED_SERVER = "pref_last_logged_server";

    /**
     * Holds the encrypted JSON text of the last ProvisionCredentialsResult; provisionCredentials
     * reads it first and provisions anew only when it is absent or cannot be parsed.
     */
    public static final String PROVISION_CREDENTIALS = "pref_provision_credentials";

    public static final String KEY_TOKTV_ENABLED = "pref_toktv_enabled";
    public static final String KEY_SMART_HIGHLIGHT_ENABLED = "pref_smart_highlight";
    public static final String KEY_SMART_HIGHLIGHT_ENABLED_TIME_STAMP = "pref_smart_highlight_enabled_time_stamp";
    public static final String KEY_SMART_HIGHLIGHT_PROMPT_SHOWED = "pref_smart_highlight_prompt_showed";

    /**
     * Default wait before a debounced resync starts: 10 seconds, that is 10,000 ms, measured from
     * the latest resync request.
     */
    public static final long RESYNC_DELAY = TimeUnit.SECONDS.toMillis(10);
    /**
     * Wait used when a compared resync finds customer data and accounts unchanged: 60,000 ms
     * before the next attempt.
     */
    private static final long RESYNC_DELAY2 = TimeUnit.SECONDS.toMillis(60);

    /**
     * Preference key of the encrypted LoginData JSON; the saved data keeps address, device and
     * flags even after clearLoginData blanks the password or username.
     */
    private static final String PREF_LOGIN_DATA_KEY = "com.vallenex.android.ItvSession.LoginData";

    /**
     * Persisted decoder choice, holding DECODER_TYPE_SOFTWARE or DECODER_TYPE_HARDWARE;
     * initPlayerFeatures reads it as the user's override of the computed default.
     */
    public static final String KEY_DECODER_TYPE = "pref_player_decoder_type";
    public static final String DECODER_TYPE_SOFTWARE = "decoder_type_software";
    public static final String DECODER_TYPE_HARDWARE = "decoder_type_hardware";

    /**
     * Stored in shared preferences. Used to determine if there was an app upgrade.
     */
    public static final String KEY_APP_VERSION = "pref_app_version";

    /**
     * App-wide session returned by getInstance(); realResync creates further ItvSession objects
     * without calling setInstance, so several instances can exist at once.
     */
    private static ItvSession sInstance;

    /**
     * Bound to the main looper, so postOnUIThread runs work on the UI thread from whatever thread
     * calls it.
     */
    private final Handler mHandler;

    private final Context mContext;
    /**
     * Raw resource id of the keystore handed to the Bus, the analytics managers and the recordings
     * manager; set to R.raw.edgekeystore in the constructor.
     */
    private final int mCertificateResource;

    private final UsersDataManager mUsers;
    private final Bus mBus;
    private final AnalyticsDataManager mAnalytics;
    private final ImageCacher mImageManager;
    private final UserPreferences mUserPrefs;
    private final int mDefaultReverseEpgDays;
    private final String anonymousToken;
    private final DeviceFollowData.DeviceType mDeviceType;
    private DownloadManager downloadManager;
    private EasController mEasController;
    private UrlCacheDbHelper mDbHelper;
    private AnalyticsManager mMinervaAnalytics = null;
    @Nullable
    private LogglyClient logglyClient;
    private final ICasIdProvider mCasIdProvider;
    /**
     * Set by forgetHome when the home promise is idle; the next requestAccounts then rebuilds the
     * session, edge, any-manager and PRM objects and clears the flag.
     */
    private boolean mSessionReleased;
    private SharedPreferences prefs;

    /**
     * The simple, unobtrusive object used when no CredentialsProvider is set.
     */
    private static final CredentialsProvider NULL_CREDENTIALS = new CredentialsProvider() {
        @Override
        public Promise<LoginData> promiseLoginData(ItvSession inst) {
            // Falls back to login data saved by an earlier remembered login; with none saved, the
            // home() chain fails with MissingCredentialsProvider.
            LoginData loginData = inst.getSavedLoginData();
            if (loginData != null) {
                return Promise.forValue(loginData);
            }

            return Promise.forError(new MissingCredentialsProvider("No credentials provider is set!"));
        }

        @Override
        public Promise<UserAccountObject> promiseSelectAccount(LoginData loginData, List<UserAccountObject> accounts) {
            UserAccountObject account = null;
            // Only ACCOUNT_ID logins can be matched, and the saved username must equal an account
            // id exactly; any other type, or no match, yields the error below.
            if (loginData.type == SessionDataManager.UsernameType.ACCOUNT_ID) {
                for (UserAccountObject obj : accounts) {
                    if (loginData.username.equals(obj.getAccountId())) {
                        account = obj;
                        break;
                    }
                }
            }
            if (account != null) {
                return Promise.forValue(account);
            } else {
                return Promise.forError(new RuntimeException("Can't select user!"));
            }
        }
    };

    /**
     * Never null: setCredentialsProvider substitutes NULL_CREDENTIALS for null, and the
     * constructor calls it with null.
     */
    private CredentialsProvider credentialsProvider;
    private SessionDataManager mSessionManager;
    private ItvEdgeManager mEdge;
    private AbsDataManager mAnyManager;
    private ParentalControlManager mParental;
    private SearchDataManager mSearchManager;
    private VodCategoriesManager mVodCategoriesManager;
    private VodStorefrontManager mVodStorefrontManager;
    private EpgDataManager mEpg;
    private RecordingsDataManager_v3 mRecordings_v3;
    private MXRecommendationManager mMXRecommendationManager;
    private PRMManager mPRMManager;
    private final boolean mCasEnabled;
    private final boolean mAllowAdultChannels;

    private ConfigurationManager mConfigurationManager;

    /**
     * Inner promise doing the startup work; created once on the first home() call and reused
     * afterwards, since forgetHome clears its result rather than replacing it.
     */
    private Promise<ManagerHolder> home;
    private Promise<Boolean> mCheckCustomerPromise;
    private long mLastCheckCustomerTime;
    private PlayerAnalyticsSettingsStore playerAnalyticsSettings;
    /**
     * Wrapper around home that home() returns to callers; forgetHome clears the results of both.
     */
    private Promise<ManagerHolder> homeWrapper;
    /**
     * Pending resync, or null; resyncDelayed reuses a pending one so repeated requests coalesce
     * into a single resync.
     */
    private Promise<ManagerHolder> mResyncPromise;
    /**
     * Resync interval from the RESYNC_INTERVAL preference, converted from minutes in
     * onResyncComplete.
     */
    private long mMaxResyncIntervalMillis;
    /**
     * When the last login or resync finished; home() compares the current time against this plus
     * the interval to decide whether a resync is overdue.
     */
    private long mResyncCompletedTime;
    /**
     * Time of the latest resync request; the sleep loop in resyncWithDelay measures its wait from
     * this, so a new request extends a pending wait.
     */
    private long mResyncRequestTime;
    private Promise.Callback<ManagerHolder> mResyncCallback;

    /**
     * Read through the static instance by loadConfiguration: when true, or when that instance has
     * no configuration manager, configuration is rebuilt; otherwise the existing manager is
     * reused.
     */
    private boolean enableConfigCollection = true;
    /**
     * Runs after loadConfiguration because the recommendation manager is built with
     * mConfigurationManager.
     */
    private Callable<Promise<Void>> initRecommendatations = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            mMXRecommendationManager = null;
            // The manager exists only when the requested features include MXRECOMMENDATIONS and
            // the edge API level is at least 4; otherwise the field stays null and get() returns
            // null for it.
            if (mRequestFeatures.contains(ServicePackage.Feature.MXRECOMMENDATIONS) && ItvEdgeManager.getApiLevel() >= 4) {
                mMXRecommendationManager = new MXRecommendationManager(ItvSession.this, mConfigurationManager, mEdge);
            }
            return null;
        }
    };

    /**
     * List of enabled features
     */
    private final Collection<ServicePackage.Feature> mRequestFeatures;

    /**
     * Should request features overrides server features
     */
    private final boolean mRequestFeaturesOverridesServerFeatures;

    /**
     * Decides the decoder in three layers: a device.xml rule that forces software, then the
     * setting_player_forced_decoder_type string when no rule forced anything, then the stored user
     * preference when nothing is forced at all. It runs beside initBase in the startup group and
     * ends by letting the application set up player features.
     */
    private final Callable<Promise<Void>> initPlayerFeatures = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            // override player sdk settings
            InputStream inputStream = mContext.getAssets().open("device.xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new InputStreamReader(inputStream));
            // Pull parsing: the texts of one item's child tags accumulate in the tmp variables and
            // are judged at the item's end tag, so the order of child tags inside an item does not
            // matter.
            int eventType = xmlPullParser.getEventType();
            // Device values each rule is compared against; the platform comes from the
            // ro.board.platform system property, which getSystemProperty returns as null if the
            // lookup fails.
            String model = Build.MODEL;
            String os = Build.VERSION.RELEASE;
            String platform = getSystemProperty("ro.board.platform");
            String tmpModel = null;
            String tmpOs = null;
            String tmpPlatform = null;
            String tmpCodecSolution = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        switch (xmlPullParser.getName()) {
                            case "CodecSolution":
                                tmpCodecSolution = xmlPullParser.nextText();
                                break;

                            case "Model":
                                tmpModel = xmlPullParser.nextText();
                                break;

                            case "Release":
                                tmpOs = xmlPullParser.nextText();
                                break;
                            case "Platform":
                                tmpPlatform = xmlPullParser.nextText();
                                break;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        final String item = "item";
                        if (xmlPullParser.getName().equalsIgnoreCase(item)) {
                            // Each rule field matches when it is missing or empty, or when it
                            // starts with the device's value. Example: a rule Model of ABC-100X
                            // matches a device whose model is ABC-100, a rule Model of ABC does
                            // not, and an empty Release matches every OS release.
                            boolean matchModel = isEmptyOrStartsWith(tmpModel, model);
                            boolean matchRelease = isEmptyOrStartsWith(tmpOs, os);
                            boolean matchPlatform = isEmptyOrStartsWith(tmpPlatform, platform);
                            // CodecSolution must be empty or begin with None; an item naming any
                            // other codec solution never forces software.
                            boolean noSupport = isEmptyOrStartsWith(tmpCodecSolution, "None");
                            // Any matching item forces software; later items cannot undo it,
                            // because this loop only ever assigns the software value.
                            if (matchModel && matchRelease && matchPlatform && noSupport) {
                                forcedDecoderType = DECODER_TYPE_SOFTWARE;
                            }
                            // Reset so tag texts from one item never leak into the next item's
                            // match.
                            tmpModel = null;
                            tmpOs = null;
                            tmpPlatform = null;
                            tmpCodecSolution = null;
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }

            //override by res/values/strings
            if (canChangePlayerDecoder()) {
                // The resource override applies only when device.xml forced nothing; both the
                // constant values and the short forms software and hardware are accepted, and any
                // other text is ignored.
                String forcedDecoder = mContext.getResources().getString(R.string.setting_player_forced_decoder_type);
                if (!TextUtils.isEmpty(forcedDecoder)) {
                    switch (forcedDecoder) {
                        case DECODER_TYPE_SOFTWARE:
                        case "software":
                            forcedDecoderType = DECODER_TYPE_SOFTWARE;
                            break;
                        case DECODER_TYPE_HARDWARE:
                        case "hardware":
                            forcedDecoderType = DECODER_TYPE_HARDWARE;
                            break;
                    }
                }
            }

            //if user never defined
            String mediaDecoderDefaultValue = getDecoderTypeValue(isSoftwareDecoderForced());
            // A stored user choice wins over the computed default, which is software only when
            // software is forced and hardware otherwise, including when hardware was forced.
            mediaDecoderDefaultValue = getPreferences().getString(KEY_DECODER_TYPE, mediaDecoderDefaultValue);
            // Passing forced true persists the choice, but setSoftwareDecoderEnabled does nothing
            // while a decoder type is forced, so a forced type leaves the stored preference
            // untouched.
            setSoftwareDecoderEnabled(DECODER_TYPE_SOFTWARE.equals(mediaDecoderDefaultValue), true);
            // Runs on every startup, but deletes the vstore.dat file only once after the stored
            // app version differs from the value in that method.
            deleteVerimatrixCacheOnUpdate(getPreferences());
            ItvFusionApp.getInstance().initPlayerFeatures();
            return null;
        }
    };
    /**
     * Builds a fresh ConfigurationManager and loads its navigation, or reuses the global
     * instance's manager when collection is off and one exists. If initNavigation fails, the field
     * is nulled before rethrowing, so a failed load never leaves a half-built manager visible
     * through getConfigurationsManager.
     */
    private final Callable<Promise<Void>> loadConfiguration = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            // Both checks read the static instance rather than this session, so during a resync
            // the fresh session can take over the installed session's manager.
            if (ItvSession.getInstance().isEnableConfigCollection() || ItvSession.getInstance().getConfigurationsManager() == null) {
                mConfigurationManager = null;
                mConfigurationManager = new ConfigurationManager(ItvSession.this);
                try {
                    mConfigurationManager.initNavigation();
                } catch (Exception ex) {
                    mConfigurationManager = null;
                    throw ex;
                }
            } else {
                mConfigurationManager = getInstance().getConfigurationsManager();
            }
            return null;
        }
    };
    /**
     * Creates VOD managers only when the edge reports a VOD root. With API level 4 or higher and
     * the support_vod_filters flag, both the categories and storefront managers exist; otherwise
     * only the categories manager does. Both fields start null so a session without a VOD root
     * exposes neither.
     */
    private final Callable<Promise<Void>> loadVod = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            ItvLog.i(TAG, "Initializing VOD");

            mVodCategoriesManager = null;
            mVodStorefrontManager = null;

            if (mEdge.getRoot(ItvObjectType.VOD) != null) {
                boolean isVodStorefront = ItvEdgeManager.getApiLevel() >= 4 && mContext.getResources().getBoolean(R.bool.support_vod_filters);
                if (isVodStorefront) {
                    mVodCategoriesManager = new VodCategoriesManager(ItvSession.this, mSessionManager, mEdge);
                    mVodStorefrontManager = new VodStorefrontManager(ItvSession.this, mEdge);
                } else {
                    mVodStorefrontManager = null;
                    mVodCategoriesManager = new VodCategoriesManager(ItvSession.this, mSessionManager, mEdge);
                }
            }
            return null;
        }
    };

    /**
     * Builds the EPG manager when a live TV root exists, starts its channel list load at low
     * priority in the background, and replaces the PPV controller with one bound to the current
     * session manager.
     */
    private final Callable<Promise<Void>> loadEpg = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            ItvLog.i(TAG, "Initializing Live Tv");

            mEpg = null;

            if (mEdge.getRoot(ItvObjectType.LIVE_TV) != null) {
                mEpg = new EpgDataManager(mContext, ItvSession.this, mSessionManager, mEdge, mParental, getPreferences());
                mEpg.promiseChannelLists().poke(Pipeline.Priority.LOW);
                mPpvController = new Ppv(mSessionManager);
            }

            return null;
        }
    };

    /**
     * Starts the analytics session with the analytics endpoint URL and the session's analytics
     * data, device, customer and account ids; it depends on the session result that only exists
     * after login completed.
     */
    private final Callable<Promise<Void>> loadAnalytics = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            final SessionDataManager sessionData = mSessionManager;
            mAnalytics.startSession(//
                    mEdge.getSessionResult().getEndPointUrl(EndPoint.Id.analytics),//
                    sessionData.getAnalyticsData(),//
                    sessionData.getDeviceId(),//
                    sessionData.getCustomerId(),//
                    sessionData.getAccountId());
            return null;
        }
    };
    private final boolean mSyncAccountsPin;
    /**
     * Single lazily created vendor-MAC lookup shared by every caller of finishLoadVendorMacPromise
     * that gets past its early return.
     */
    private Promise<Void> finishLoadMacPromise;
    /**
     * Set on any call to finishLoadVendorMacPromise and copied into resync sessions together with
     * hasVendorMac.
     */
    private boolean loadMacPromiseCalled;
    /**
     * True once the vendor lookup returned a valid MAC; with useProvisionDeviceForOttLogin it
     * enables MAC-based OTT login on unmanaged devices.
     */
    private boolean hasVendorMac;
    private boolean useProvisionDeviceForOttLogin = false;
    private boolean isSoftwareDecoderEnabled;
    /**
     * Sticky: once checkAndSetLoginWithMacForOttFailed sets it, nothing in this class clears it
     * for the life of this session.
     */
    private boolean loginWithMacForOttFailed;
    /**
     * Startup time minus the time spent obtaining login data and selecting an account; reset to 0
     * when the home promise starts its request.
     */
    private long mStartupDurationMillis;
    /**
     * Login data last produced by the credentials provider, before account selection rewrites it;
     * used to tell whether a failed login was MAC-based and to recover its server address.
     */
    private LoginData lastCredentialsProviderLoginData;
    private Ppv mPpvController;
    /**
     * Null or empty means the user may choose; DECODER_TYPE_SOFTWARE or DECODER_TYPE_HARDWARE
     * locks the decoder and disables the setters.
     */
    private String forcedDecoderType;
    private final boolean mIsHeroStripeSupported;
    private boolean enableDownloads;
    private boolean offlineModeSupported;
    private OfflineResponseCache offlineResponseCache;

    public static void setInstance(ItvSession instance) {
        sInstance = instance;
    }

    public static ItvSession getInstance() {
        return sInstance;
    }

    /**
     * Builds the long-lived parts of a session; managers that need a logged-in session are created
     * later by requestAccounts and the startup graph.
     */
    public ItvSession(Context context,
                      DeviceFollowData.DeviceType uuidType,
                      Collection<ServicePackage.Feature> requestFeatures,
                      boolean requestFeaturesOverridesServerFeatures,
                      ICasIdProvider cidProvider) {
        // Keeps the application context when there is one, so this long-lived object does not hold
        // on to the caller's context.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        final Resources resources = context.getResources();
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mDeviceType = uuidType;
        // A null feature collection becomes an empty set, so the feature loops and toArray calls
        // need no null checks.
        mRequestFeatures = requestFeatures != null ? requestFeatures : new HashSet<ServicePackage.Feature>();
        mRequestFeaturesOverridesServerFeatures = requestFeaturesOverridesServerFeatures;
        mDefaultReverseEpgDays = resources.getInteger(R.integer.reverse_epg_days);
        mCertificateResource = R.raw.edgekeystore;
        mCasEnabled = resources.getBoolean(R.bool.cas_enabled);
        mAllowAdultChannels = resources.getBoolean(R.bool.allow_adult_channels);
        // Writes a static field shared by every playable; each new session, including every resync
        // session, sets it again from resources.
        PlayableImpl.STREAM_PRIORITY_PREDEFINED_PATTERN = resources.getString(R.string.stream_priority_predefined_pattern);
        mIsHeroStripeSupported = resources.getBoolean(R.bool.is_hero_stripe_supported);
        mSyncAccountsPin = resources.getBoolean(R.bool.sync_accounts_pin);

        mCasIdProvider = cidProvider;
        final TypedArray disabledFeaturesResource = resources.obtainTypedArray(R.array.itv_disabled_features);
        mDisabledFeatures = new HashSet<>();
        setCredentialsProvider(null);

        offlineModeSupported = resources.getBoolean(R.bool.offline_mode_supported);
        enableDownloads = resources.getBoolean(R.bool.enable_downloads);

        // Each disabled-feature key is translated with Feature.getByKey and added; the TypedArray
        // is recycled right after the loop.
        for (int i = 0; i < disabledFeaturesResource.length(); i++) {
            mDisabledFeatures.add(ServicePackage.Feature.getByKey(disabledFeaturesResource.getString(i)));
        }
        disabledFeaturesResource.recycle();

        // The offline cache must exist before the Bus is built because the Bus receives it; it
        // stays null when offline mode is off.
        if (isOfflineModeSupported()) {
            offlineResponseCache = new OfflineResponseCache(context);
        }

        mBus = new Bus(context, mCertificateResource, offlineResponseCache);
        mUsers = new UsersDataManager(mContext);
        mAnalytics = new AnalyticsDataManager(mContext, mCertificateResource, mDeviceType);
        mMinervaAnalytics = new AnalyticsManager(mContext, mAnalytics, mCertificateResource, mDeviceType);

        logglyClient = new LogglyClientImpl(resources.getString(R.string.loggly_url), resources.getString(R.string.predef_loggly_tag), mBus);

        // Uses the customer id that UsersDataManager holds at construction time, so mUsers must be
        // created first.
        mUserPrefs = new UserPreferences(mContext, mUsers.getCustomerId());
        mImageManager = new ImageCacher(mContext);
        // Depends on mDeviceType and mContext assigned above; device types other than tablet,
        // phone and Android TV get an empty token, which rules out anonymous provisioning for
        // them.
        anonymousToken = setAnonymousToken();
        useProvisionDeviceForOttLogin = context.getResources().getBoolean(R.bool.use_provision_device_for_ott_login);
    }

    /**
     * True when the rule value is null or empty, or when it begins with the device value; the
     * device value is the prefix being looked for, not the other way round.
     */
    private boolean isEmptyOrStartsWith(String templateString, String origString) {
        return TextUtils.isEmpty(templateString) || templateString.startsWith(origString);
    }

    public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider == null ? NULL_CREDENTIALS : credentialsProvider;
    }

    public Bus getBus() {
        return mBus;
    }

    public UsersDataManager getUsers() {
        return mUsers;
    }

    public ConfigurationManager getConfigurationsManager() {
        return mConfigurationManager;
    }

    public AnalyticsDataManager getAnalytics() {
        return mAnalytics;
    }

    public SessionDataManager getSessionData() {
        return mSessionManager;
    }

    public ItvEdgeManager getEdgeManager() {
        return mEdge;
    }

    public ParentalControlManager getParental() {
        return mParental;
    }

    public AbsDataManager getAnyManager() {
        return mAnyManager;
    }

    public SearchDataManager getSearchManager() {
        return mSearchManager;
    }

    public VodCategoriesManager getVodCategoriesManager() {
        return mVodCategoriesManager;
    }

    public VodStorefrontManager getVodStorefrontManager() {
        return mVodStorefrontManager;
    }

    public EpgDataManager getEpg() {
        return mEpg;
    }

    public RecordingsDataManager_v3 getRecordings_v3() {
        return mRecordings_v3;
    }

    public MXRecommendationManager getMxRecommendations() {
        return mMXRecommendationManager;
    }

    /**
     * Created on first use over the Bus serial pipeline; realResync hands this same helper to the
     * fresh session so both share one cache database.
     */
    public UrlCacheDbHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new UrlCacheDbHelper(mContext, getBus().serial);
        }

        return mDbHelper;
    }

    /**
     * Checks run in order and match when the requested class is the manager's own class or a
     * supertype of it, so a request for a shared supertype returns the first match, the EPG
     * manager. Any other class, or a manager that is not loaded, yields null.
     */
    public <T extends AbsDataManager> T get(Class<T> manager) {
        T result = null;

        if (manager.isAssignableFrom(EpgDataManager.class)) {
            result = (T) getEpg();
        } else if (manager.isAssignableFrom(VodCategoriesManager.class)) {
            result = (T) getVodCategoriesManager();
        } else if (manager.isAssignableFrom(VodStorefrontManager.class)) {
            result = (T) getVodStorefrontManager();
        } else if (manager.isAssignableFrom(MXRecommendationManager.class)) {
            result = (T) getMxRecommendations();
        }

        return result;
    }

    public PlayerAnalyticsSettingsStore getPlayerAnalyticsSettings() {
        if (playerAnalyticsSettings == null) {
            playerAnalyticsSettings = new PlayerAnalyticsSettingsStore(mContext);
        }
        return playerAnalyticsSettings;
    }

    public EasController getEasController() {
        if (mEasController == null) {
            mEasController = new EasController(mContext);
        }
        return mEasController;
    }

    /**
     * Lazily bound to the current session manager; loadEpg replaces it with a new controller each
     * time the EPG loads.
     */
    public Ppv getPpvController() {
        if (mPpvController == null) {
            mPpvController = new Ppv(getSessionData());
        }
        return mPpvController;
    }

    /**
     * Both watch-list checks combine a resource switch with a non-anonymous login, so anonymous
     * sessions never get a watch list or its empty stripe.
     */
    public boolean isWatchListEnabled() {
        return getContext().getResources().getBoolean(R.bool.enable_watch_list) && !mSessionManager.isAnonymousLogin();
    }

    public boolean showEmptyWatchListStripe() {
        return getContext().getResources().getBoolean(R.bool.show_empty_watch_list_stripe) && !mSessionManager.isAnonymousLogin();
    }

    public boolean isSmartHighlightEnabled() {
        // These smart-highlight helpers read default shared preferences directly, the same store
        // getPreferences caches; flags default to false until toggled.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getBoolean(KEY_SMART_HIGHLIGHT_ENABLED, false);
    }

    public boolean isSmartHighlightPromptShowed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getBoolean(KEY_SMART_HIGHLIGHT_PROMPT_SHOWED, false);
    }

    public void toggleSmartHighlight(boolean show) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putBoolean(KEY_SMART_HIGHLIGHT_ENABLED, show).apply();
    }

    public void toggleSmartHighlightPrompt(boolean show) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putBoolean(KEY_SMART_HIGHLIGHT_PROMPT_SHOWED, show).apply();
    }

    /**
     * -1 means no timestamp was stored.
     */
    public long getSmartHighlightEnabledTimestamp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getLong(KEY_SMART_HIGHLIGHT_ENABLED_TIME_STAMP, -1);
    }

    public void setSmartHighlightEnabledTimestamp(long timestamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.edit().putLong(KEY_SMART_HIGHLIGHT_ENABLED_TIME_STAMP, timestamp).apply();
    }

    /**
     * Resets all three smart-highlight values to their defaults: off, prompt not shown, timestamp
     * -1.
     */
    public void cleanSmartHighlightsPreferences() {
        toggleSmartHighlight(false);
        toggleSmartHighlightPrompt(false);
        setSmartHighlightEnabledTimestamp(-1);
    }

    /**
     * Maps the device type to the string the service expects. Example: a stationary device gets
     * stationary at API level 6 or higher but MOBILE at level 5, and any type other than STB or
     * stationary gets MOBILE.
     */
    public String getServiceDeviceType() {
        if (ItvEdgeManager.getApiLevel() >= 6 && mDeviceType.getFollowArgType().equals("stationary")) {
            return "stationary";
        }

        return mDeviceType.getFollowArgType().equals("STB")
                ? "STB" : "MOBILE";
    }

    public DeviceFollowData.DeviceType getDeviceType() {
        return mDeviceType;
    }

    public boolean isCasEnabled() {
        return mCasEnabled;
    }

    /**
     * Returns the single startup promise for this session and, for the installed session, queues a
     * resync once the resync interval has run out.
     */
    public Promise<ManagerHolder> home() {
        // The startup chain is built once; later calls reuse it, and forgetHome clears its results
        // without nulling the field.
        if (home == null) {
            homeWrapper = Promise.forPromise(
                    home = new Promise<ManagerHolder>(null) {
                        @Override
                        protected void doRequest(Pipeline.Priority priority) {
                            // Accumulates the time spent waiting on the credentials provider and
                            // on account selection, which is subtracted from the startup total.
                            final AtomicLong elapsedAccounts = new AtomicLong(0L);
                            final Stopwatch timerFull = Stopwatch.start("ItvSession.home()");

                            final Stopwatch timer = Stopwatch.start("promiseLoginData");
                            // Flow: provider login data, then requestAccounts to log in and fetch
                            // accounts, then provider account selection, then makeHome with the
                            // selected account's login data.
                            Promise<ManagerHolder> promise = credentialsProvider.promiseLoginData(ItvSession.this).then(loginData -> {
                                lastCredentialsProviderLoginData = loginData;
                                timer.stop();
                                elapsedAccounts.set(timer.getElapsedTime());
                                return loginData;
                            })
                                    .also(loginData -> requestAccounts(loginData, false))
                                    .also(result -> {
                                                // The first login has already run, so mUsers holds
                                                // the account list the provider chooses from.
                                                LoginData loginData = result.first;
                                                final Stopwatch accountTimer = Stopwatch.start("promiseSelectAccount");
                                                return credentialsProvider.promiseSelectAccount(loginData, mUsers.getAccounts()).then(value -> {
                                                    accountTimer.stop();
                                                    elapsedAccounts.addAndGet(accountTimer.getElapsedTime());
                                                    // Rebuilds login data for the chosen account: its id
                                                    // and password replace the provider's username and
                                                    // password and the type becomes ACCOUNT_ID, so
                                                    // makeHome logs in as that account on the same
                                                    // server.
                                                    return new LoginData(ItvEdgeManager.makeAddress(loginData.address, loginData.port,
                                                            loginData.https),
                                                            value.getAccountId(),
                                                            value.getPassword(),
                                                            loginData.device,
                                                            SessionDataManager.UsernameType.ACCOUNT_ID,
                                                            loginData.remember,
                                                            loginData.autoProvision,
                                                            loginData.subAccountsEnabled,
                                                            loginData.isLoginWithMacForOtt
                                                    );
                                                });
                                            }
                                    )
                                    .also(loginData -> makeHome(loginData));

                            mStartupDurationMillis = 0L;
                            promise.subscribe(future -> {
                                timerFull.stop();
                                // Example: 9,000 ms total with 2,500 ms in login data and 1,500 ms
                                // in account selection gives a startup duration of 5,000 ms.
                                mStartupDurationMillis = timerFull.getElapsedTime() - elapsedAccounts.get();
                                ItvLog.d(TAG, "Startup duration: " + mStartupDurationMillis);

                                try {
                                    // get() rethrows the failure of any step in the chain, and any
                                    // failure shuts the session down, clearing caches and
                                    // releasing managers.
                                    future.get();
                                } catch (Exception e) {
                                    ItvSession.this.shutdown();
                                }
                            });

                            promise.subscribe(internalCallback);
                        }
                    });
            home.setTag("home");
            homeWrapper.setTag("homeWrapper");

            // Starts the resync clock when home is first requested; prepareLoginResult restarts it
            // when login finishes.
            onResyncComplete();
        }

        // Only the installed session checks for an overdue resync; the delay is the time left
        // until the interval runs out. Example: finished at 1,000,000 ms with a 1,800,000 ms
        // interval, a call at 2,900,000 ms gives a delay of -100,000 and queues a resync without
        // account comparison.
        if (getInstance() == this) {
            long delay = mResyncCompletedTime + mMaxResyncIntervalMillis - System.currentTimeMillis();

            if (delay <= 0) {
                resyncDelayed(false);
            }
        }

        return homeWrapper;
    }

    /**
     * Clears the cached results of both promises; only when the inner promise is idle does it mark
     * the session released and cancel a pending resync, so a running startup keeps its session
     * objects.
     */
    public void forgetHome(Promise.Amnesia amnesia) {
        if (home != null) {
            home.forgetResult(amnesia);
            if (!home.isRunning()) {
                ItvLog.d(TAG, "forgetHome()");
                mSessionReleased = true;
                cancelResync();
            }
        }
        if (homeWrapper != null) {
            homeWrapper.forgetResult(amnesia);
        }
    }

    /**
     * Waits until the first batch of recommendations has been loaded.
     *
     * @return new {@link Promise} that emits it's results only after the first batch of recommendations has been loaded
     */
    public Promise<ManagerHolder> promiseWaitRecommendations() {
        // Waits for home and, when recommendations exist, for their first batch; both outcomes of
        // that batch continue with home(), so a failed batch does not fail the result.
        return home().also(new Functions.F1<Promise<ManagerHolder>, ManagerHolder>() {
            @Override
            public Promise<ManagerHolder> apply(ManagerHolder x) {
                if (x.recommendations != null) {
                    return x.recommendations.promiseRecommendations(true).also(home(), home());
                } else {
                    return home();
                }
            }
        });
    }

    /**
     * Reuses the session and edge managers of an active session; a first call, or one after
     * release, builds new ones for the login data's address, port and scheme. Returns a
     * network-pipeline promise of the login data paired with the fetched accounts.
     */
    public Promise<Pair<LoginData, List<UserAccountObject>>> requestAccounts(LoginData loginData, boolean setup) {
        if (mSessionManager == null || mSessionReleased) {
            mSessionReleased = false;

            // Blanks the saved password but keeps the username, before any new manager exists.
            clearSavedLoginData(false);

            final SessionDataManager sessionManager = mSessionManager = new SessionDataManager(mContext, loginData.address,
                    loginData.port, loginData.https, this);
            mEdge = sessionManager.getEdgeManager();
            mAnyManager = new AbsDataManager(this, mEdge);
            mPRMManager = new PRMManager(this, sessionManager);
        }

        final String name = "ItvSession.login()";

        return makePromise(name, loginAndFollow(loginData, setup));
    }

    private Promise<ManagerHolder> makeHome(final LoginData loginData) {
        ItvLog.d(TAG, "makeHome()");

        // Second login, now with the selected account, followed by the manager graph;
        // requestAccounts reuses the session manager built by the first login because it is not
        // marked released.
        return requestAccounts(loginData, false).also(results -> onInitUsersComplete(loginData));
    }

    /**
     * Decrypts with the users' secret; a missing value gives null, and a value that cannot be
     * parsed is logged and also gives null.
     */
    public LoginData getSavedLoginData() {
        String value = CryptoUtils.getString(mUsers.getSecret(), getPreferences(), PREF_LOGIN_DATA_KEY, null);
        if (value != null) {
            try {
                return LoginData.fromJSON(new JSONObject(value));
            } catch (JSONException e) {
                ItvLog.w(TAG, "Unable to parse saved credentials string", e);
            }
        }

        return null;
    }

    public void clearSavedLoginData(boolean completely) {
        clearLoginData(getSavedLoginData(), completely);
    }

    /**
     * Does not delete anything: it saves a copy with an empty password and, when completely is
     * true, an empty username, keeping address, device, type and flags for the next login.
     */
    private void clearLoginData(LoginData loginData, boolean completely) {
        if (loginData != null) {
            final LoginData rememberedData =
                    new LoginData(ItvEdgeManager.makeAddress(loginData.address, loginData.port, loginData.https),
                            completely ? "" : loginData.username, "", loginData.device, loginData.type, loginData.remember,
                            loginData.autoProvision, loginData.subAccountsEnabled, loginData.isLoginWithMacForOtt);
            saveLoginData(rememberedData);
        }
    }

    /**
     * Stores whatever password loginData holds; provisionCredentials saves full data for
     * remembered logins, and prepareLoginResult later overwrites it with a copy whose password is
     * null.
     */
    public void saveLoginData(LoginData loginData) {
        try {
            SharedPreferences.Editor editor = getPreferences().edit();
            CryptoUtils.putString(this.mUsers.getSecret(), editor, PREF_LOGIN_DATA_KEY, loginData.toJSON().toString());
            editor.apply();
        } catch (JSONException e) {
            ItvLog.w(TAG, "Unable to save credentials", e);
        }
    }

    /**
     * Unlike clearLoginData this removes the key entirely, so getSavedLoginData returns null
     * afterwards.
     */
    public void removeLoginData() {
        ItvLog.w(TAG, "removeLoginData()!!!");
        getPreferences().edit().remove(PREF_LOGIN_DATA_KEY).apply();
    }

    public long getStartupDurationMillis() {
        return mStartupDurationMillis;
    }

    public void postOnUIThread(Runnable r) {
        postOnUIThread(r, 0);
    }

    /**
     * A delay of 0 still posts the runnable, so it runs after the current main-thread message
     * rather than inline.
     */
    public void postOnUIThread(Runnable r, long delay) {
        mHandler.postDelayed(r, delay);
    }

    /**
     * Runs r on the Bus cpu pipeline at CRITICAL priority; exceptions are logged and swallowed so
     * the pipeline task itself completes with null.
     */
    public void postOnBackgroundThread(final Runnable r) {
        getBus().cpu.submit(new Pipeline.Task<Void>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    r.run();
                } catch (Exception e) {
                    ItvLog.w(TAG, "postOnBackgroundThread() failed!", e);
                }
                return null;
            }
        }, Pipeline.Priority.CRITICAL));
    }

    public void removeUICallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    public ImageCacher getImageManager() {
        return mImageManager;
    }

    /**
     * True only when the package has live TV, the edge root list still contains the live TV root,
     * the EPG is loaded and its channel lineup is non-empty; false before login.
     */
    public boolean hasLiveTvData() {
        if (mSessionManager != null && mEdge != null) {
            final ItvRootObject liveTvRoot = mEdge.getRoot(ItvObjectType.LIVE_TV);

            return mSessionManager.hasLiveTv() && mEdge.getRootList().contains(liveTvRoot)
                    && mEpg != null && mEpg.getChannelLineup().length != 0;
        } else {
            return false;
        }
    }

    /**
     * Clears the URL cache asynchronously and invalidates the cache of each loaded manager,
     * skipping managers not yet built. loginAndFollow calls it before provisioning so a new login
     * starts without cached responses.
     */
    public void purgeCachedResponses() {
        ItvLog.d(TAG, "purgeCachedResponses()");

        getDbHelper().postClearCache();
        if (mSearchManager != null)
            mSearchManager.invalidateCache();
        if (mVodCategoriesManager != null)
            mVodCategoriesManager.invalidateCache();
        if (mVodStorefrontManager != null)
            mVodStorefrontManager.invalidateCache();
        if (mEpg != null)
            mEpg.invalidateCache();
        if (mMXRecommendationManager != null)
            mMXRecommendationManager.invalidateCache();
        if (mConfigurationManager != null)
            mConfigurationManager.invalidateCache();
    }

    /**
     * Full teardown: the image cache, the offline response cache (asynchronously on the serial
     * pipeline), response caches and pending executor tasks are cleared before release drops the
     * managers.
     */
    public void shutdown() {
        mImageManager.purgeCache();
        if (offlineResponseCache != null) {
            offlineResponseCache.clearCacheAsync(mBus.serial);
        }
        purgeCachedResponses();
        MultithreadedExecutor.cancelPendingTasks();
        release();
    }

    /**
     * Cleans up each manager and stops analytics, then drops the references; realResync calls it
     * alone on the fresh session, without purging caches.
     */
    private void release() {
        ItvLog.d(TAG, "shutdown()");

        if (mSessionManager != null)
            mSessionManager.cleanup();
        if (mEdge != null)
            mEdge.cleanup();
        if (mParental != null)
            mParental.cleanup();
        if (mSearchManager != null)
            mSearchManager.cleanup();
        if (mAnalytics != null)
            mAnalytics.stopSession();
        if (mVodCategoriesManager != null)
            mVodCategoriesManager.cleanup();
        if (mVodStorefrontManager != null)
            mVodStorefrontManager.cleanup();
        if (mEpg != null)
            mEpg.cleanup();
        if (mMXRecommendationManager != null)
            mMXRecommendationManager.cleanup();

        // FULL amnesia marks the session released when no startup is running, so the next
        // requestAccounts builds a new session manager.
        forgetHome(Promise.Amnesia.FULL);

        mSessionManager = null;
        mEdge = null;
        mParental = null;
        mSearchManager = null;
        mVodCategoriesManager = null;
        mVodStorefrontManager = null;
        mEpg = null;
        mMXRecommendationManager = null;
        mAnyManager = null;
    }

    /**
     * Credentials come from the first available source: saved credentials, the session manager's
     * current result, or a new provisioning call chosen by login type and device.
     */
    private ProvisionCredentialsResult provisionCredentials(LoginData loginData)
            throws IOException, EdgeCommException, JSONException {
        ProvisionCredentialsResult credentials = getSavedProvisionCredentials();
        DeviceFollowData deviceFollowData = getFollowData(loginData);
        // A managed device must report a valid MAC address; otherwise login stops with an
        // EdgeCommException carrying code 1307.
        if (!DeviceFollowData.isValidMacAddress(deviceFollowData.getMacAddress()) && isMangedDevice()) {
            throw new EdgeCommException(1307);
        }
        final ItvEdgeManager edgeManager = getEdgeManager();
        // Device data is set on the edge manager before any branch, so it is in place even when
        // saved credentials are reused.
        edgeManager.setDeviceData(deviceFollowData);
        if (credentials == null) {
            credentials = mSessionManager.getCurrentProvisionCredentialsResult();
            if (credentials != null) {
                ItvLog.d(TAG, "Reuse currentProvisionCredentialsResult");
            }
        }
        if (credentials == null) {
            if (loginData == null) {
                throw new EdgeCommException(HttpURLConnection.HTTP_UNAUTHORIZED, "No LoginData provided");
            }
            // Cookies are dropped only before new provisioning, so the provisioning request does
            // not carry cookies from an earlier login.
            if (CookieHandler.getDefault() instanceof AbsUrlCommunicator.CompositeCookieManager) {
                ((AbsUrlCommunicator.CompositeCookieManager) CookieHandler.getDefault()).removeAllCookies();
            }
            // Branch order matters: token-auth login with username and password first, then device
            // provisioning for managed devices or MAC-based OTT login, then username and password,
            // and finally the anonymous token. Example: a phone login with no username and a
            // non-empty phone token gets anonymous credentials; with an empty token it fails with
            // HTTP 401.
            if (loginData.type == SessionDataManager.UsernameType.COGNITO &&
                    !TextUtils.isEmpty(loginData.username) && !TextUtils.isEmpty(loginData.password)) {
                credentials = edgeManager.provisionTokenAuthCredentials(loginData.username, loginData.password);
            } else if (isMangedDevice() || loginData.isLoginWithMacForOtt) {
                credentials = edgeManager.provisionDevice();
            } else if (!TextUtils.isEmpty(loginData.username) && !TextUtils.isEmpty(loginData.password)) {
                credentials = edgeManager.provisionCredentials(loginData.username, loginData.password, loginData.type);
            } else {
                if (!TextUtils.isEmpty(anonymousToken)) {
                    credentials = ProvisionCredentialsResult.generateAnonymousProvisionCredentialsResult(anonymousToken);
                } else {
                    throw new EdgeCommException(HttpURLConnection.HTTP_UNAUTHORIZED, "No LoginData or anonymous token provided");
                }
            }
            // Kept on the session manager so later logins in this session reuse it; written to
            // preferences only for remembered logins, together with the login data and its
            // password.
            mSessionManager.setCurrentProvisionCredentialsResult(credentials);
            if (loginData.remember) {
                saveLoginData(loginData);
                setProvisionCredentials(credentials);
            }
        }

        return credentials;
    }

    /**
     * Returns the login as a callable for the network pipeline; nothing runs until the pipeline
     * calls it.
     */
    private Callable<Promise<Pair<LoginData, List<UserAccountObject>>>> loginAndFollow(LoginData loginData, boolean setup) {
        return () -> {
            // Blanks the saved password before trying; a successful remembered login saves the
            // data again in prepareLoginResult.
            clearSavedLoginData(false);
            final boolean isAccountLogin = (loginData.type == SessionDataManager.UsernameType.ACCOUNT_ID);
            final String accountIdToLogin;
            // With the override on, the requested features replace the server's; otherwise
            // updateServiceFeatures adds them after the customer data is fetched.
            if (mRequestFeaturesOverridesServerFeatures) {
                mSessionManager.setFeatures(mRequestFeatures.toArray(new ServicePackage.Feature[mRequestFeatures.size()]));
            }

            mSessionManager.setReverseEpgDays(mDefaultReverseEpgDays);

            purgeCachedResponses();

            ProvisionCredentialsResult credentials = provisionCredentials(loginData);

            mSessionManager.setDeviceId(credentials.getDeviceId());

            boolean isGuestLogin = false;
            try {

                // Credentials with an account id open a full session, using the typed username for
                // ACCOUNT_ID logins and the provisioned account id otherwise; without one, a guest
                // session uses the anonymous token and the login counts as guest when accounts are
                // retrieved.
                if (!TextUtils.isEmpty(credentials.getAccountId())) {
                    accountIdToLogin = isAccountLogin ? loginData.username : credentials.getAccountId();
                    mSessionManager.getSession(accountIdToLogin, credentials.getDeviceToken(), setup);
                } else {
                    accountIdToLogin = isAccountLogin ? loginData.username : "";
                    mSessionManager.getGuestSession(accountIdToLogin, anonymousToken, setup);
                    isGuestLogin = true;
                }

                // The set-top-box manager is initialized only when a layout device type has been
                // set.
                if (LayoutUtils.deviceType != null) {
                    StbManager.initialize(mContext, mSessionManager, LayoutUtils.deviceType, loginData.device);
                }
            } catch (EdgeCommException e) {
                // Maps the error to a message id; isErrorRequiringClearCredentials decides from
                // that id whether stored credentials must be wiped.
                int errorType = EdgeCommError.getMessageForError(e);
                boolean shouldUnauth = EdgeCommError.isErrorRequiringClearCredentials(errorType);

                // Fallback to the primary account needs all four conditions: the
                // support_fallback_to_main_acc flag, an ACCOUNT_ID login, known accounts, and a
                // credentials-clearing error.
                if (mContext.getResources().getBoolean(R.bool.support_fallback_to_main_acc)
                        && loginData.type == SessionDataManager.UsernameType.ACCOUNT_ID
                        && mUsers.areAccountsAvailable()
                        && shouldUnauth) {

                    ItvLog.w(TAG, "SubAccount Failed to login " + mContext.getString(errorType) + " Failed user : " + loginData.username);
                    UserAccountObject secondaryAccToLogin = mUsers.getCurrentAccount(loginData.username);
                    // Only a non-primary account falls back; when the primary itself failed, or no
                    // primary is known, the clearing path below runs.
                    if (secondaryAccToLogin != null && !secondaryAccToLogin.isPrimaryAcc()) {
                        // We faced certain types of errors during login and we'd like to  fallback to the primary account
                        // Get the primary account and the current address then simulate a login event
                        UserAccountObject primaryAccount = mUsers.getPrimaryAccount();
                        if (primaryAccount != null) {
                            String lastAddress = ItvEdgeManager.makeAddress(loginData.address, loginData.port, loginData.https);
                            ItvLog.d(TAG, "Login failed will fallback to user with AccountID " + primaryAccount.getAccountId());
                            // Runs the whole login again synchronously with the primary's id and
                            // password and returns its result, skipping the clearing below; setup
                            // is passed as false.
                            return loginAndFollow(new LoginData(lastAddress,
                                            primaryAccount.getAccountId(),
                                            primaryAccount.getPassword(),
                                            loginData.device,
                                            loginData.type,
                                            loginData.remember,
                                            loginData.autoProvision,
                                            loginData.subAccountsEnabled,
                                            loginData.isLoginWithMacForOtt),
                                    false)
                                    .call();
                        }
                    }
                }

                // Errors that invalidate the credentials wipe the saved credentials and accounts.
                // The saved username is cleared as well, except for UNDEFINED logins. Then the app
                // is released, unless the guest session was refused: the activity shows the
                // anonymous error screen, where a restart would start the same guest login again.
                if (shouldUnauth) {
                    clearProvisionCredentials();
                    if (loginData.type != SessionDataManager.UsernameType.UNDEFINED) {
                        clearSavedLoginData(true);
                    }
                    if (!TextUtils.isEmpty(credentials.getAccountId())) {
                        ItvFusionApp.emergencyRelease(true);
                    }
                }
                throw e;
            }

            // Customer data and accounts are fetched only after a session exists;
            // updateServiceFeatures then applies requested and disabled features to this session
            // manager.
            mSessionManager.getCustomer(false);
            mUsers.retrieveAndStoreAccounts(mSessionManager, setup, isGuestLogin);
            updateServiceFeatures(mSessionManager);

            mEdge.getServicesFingerprint();

            // The accounts returned here are what promiseSelectAccount chooses from in home().
            return Promise.forValue(Pair.create(loginData, mUsers.getAccounts()));
        };
    }

    /**
     * Builds the startup graph and returns a promise that settles once every grouped step has
     * settled and the login result is ready.
     */
    private Promise<ManagerHolder> onInitUsersComplete(final LoginData loginData) {
        final List<Promise<?>> groupPromises = new ArrayList<>();
        final List<Promise<?>> mainThreadPromises = new ArrayList<>();

        // initBase builds parental control and loads the edge root list; VOD and EPG loading are
        // chained behind it because they read roots from the edge and the EPG takes mParental.
        final Promise<?> initBase = makePromise("initBase", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {

                mParental = new ParentalControlManager(mContext, ItvSession.this, mSessionManager, mAllowAdultChannels);
                // loads the root object list on the network thread
                mEdge.getRoot();


                return null;
            }
        });

        groupPromises.add(initBase);
        // Decoder setup depends on nothing else, so it joins the group without being chained.
        groupPromises.add(makePromise("Decoder type", initPlayerFeatures));

        final Promise<?> loadVodPromise;
        if (mSessionManager.hasVod()) {
            // Chained behind initBase and also collected for the configuration step, which waits
            // for it.
            loadVodPromise = initBase.also(makePromise("loadVod", loadVod), null);
            mainThreadPromises.add(loadVodPromise);
            groupPromises.add(loadVodPromise);
        } else {
            // Without VOD in the package the VOD fields are nulled here, because loadVod never
            // runs.
            loadVodPromise = null;
            mVodCategoriesManager = null;
            mVodStorefrontManager = null;
        }

        final Promise<?> loadEpgPromise;
        if (mSessionManager.hasLiveTv()) {
            loadEpgPromise = initBase.also(makePromise("loadEpg", loadEpg), null);
            mainThreadPromises.add(loadEpgPromise);
            groupPromises.add(loadEpgPromise);
            // Started with poke at CRITICAL priority so the EPG load does not wait for a
            // subscriber.
            loadEpgPromise.poke(Pipeline.Priority.CRITICAL);
        } else {
            loadEpgPromise = null;
            mEpg = null;
        }

        if (mSessionManager.hasAnalytics()) {
            // Analytics is started with poke and kept out of the group, so startup neither waits
            // for it nor fails with it.
            makePromise("loadAnalytics", loadAnalytics).poke();
        }

        if (mSessionManager.hasRS()) {
            Promise<?> promise = makePromise("initRemoteScheduler",
                    initRemoteSchedulerCall(loginData));
            // The recordings manager is built with mEpg, so with live TV it is chained behind the
            // EPG load; without live TV it gets a null EPG.
            if (loadEpgPromise != null) {
                promise = loadEpgPromise.also(promise, promise);
            }
            mainThreadPromises.add(promise);
            groupPromises.add(promise);
        } else {
            mRecordings_v3 = null;
        }

        // Configuration loads only after the VOD, EPG and recording promises collected in
        // mainThreadPromises have settled.
        final Promise<?> loadConfigPromise = new PromiseGroup(
                new Functions.FN<Future<Promise<Void>>, Future<?>>() {
                    @Override
                    public Future<Promise<Void>> apply(Future<?>... future) {
                        return new Present<>(makePromise("loadConfiguration", loadConfiguration));
                    }
                }, mainThreadPromises);

        groupPromises.add(loadConfigPromise);
        // Recommendations need the configuration manager, so they are chained behind the
        // configuration load.
        groupPromises.add(loadConfigPromise.also(
                makePromise("initRecommendations", this.initRecommendatations), null));

        return initBase.also(
                new PromiseGroup(
                        new Functions.FN<Future<ManagerHolder>, Future<?>>() {
                            @Override
                            public Future<ManagerHolder> apply(Future<?>... unused) {
                                // Built here, after every grouped step, because it takes the EPG
                                // and recordings managers, either of which stays null when its
                                // feature is missing.
                                mSearchManager = new SearchDataManager(ItvSession.this, mEdge, mEpg, mRecordings_v3);
                                try {
                                    return new Present<>(prepareLoginResult(loginData));
                                } catch (Throwable th) {
                                    return new HopelessFuture<>(new Exception(th)); // can't throw checked exceptions here
                                }
                            }
                        }, groupPromises),
                null);
    }

    /**
     * Saves or clears the login data, applies the playback switch and restarts the resync clock
     * before wrapping this session in a ManagerHolder.
     */
    private ManagerHolder prepareLoginResult(LoginData loginData) {
        ManagerHolder result;

        UserAccountObject account = mUsers.getCurrentAccount(mSessionManager.getAccountId());
        String username = loginData.username;
        // With sub-accounts on and a known current account, the saved username becomes that
        // account's id.
        if (loginData.subAccountsEnabled && account != null) {
            username = account.getAccountId();
        }
        // The password is null; org.json removes a key whose value is null, so the saved JSON has
        // no password and fromJSON reads it back as an empty string.
        LoginData loginDataToSave = new LoginData(
                ItvEdgeManager.makeAddress(loginData.address, loginData.port, loginData.https),
                username,
                null, // password
                loginData.device,
                loginData.type,
                loginData.remember,
                loginData.autoProvision,
                loginData.subAccountsEnabled,
                loginData.isLoginWithMacForOtt
        );
        // Not remembered: username and password are blanked but address and flags stay for the
        // next login form.
        if (loginData.remember) {

            saveLoginData(loginDataToSave);
        } else {
            clearLoginData(loginDataToSave, true);
        }

        // Global switch shared by all common objects, set from whether the package includes
        // playback.
        ItvCommonObject.setPlaybackDisabled(!mSessionManager.hasPlayback());

        onResyncComplete();

        result = new ManagerHolder(this, loginDataToSave);

        return result;
    }

    /**
     * Every startup step runs through here as a promise on the Bus network pipeline.
     */
    public <T> Promise<T> makePromise(String name, Callable<Promise<T>> call) {
        return mBus.network.makePromise(call);
    }

    private void onResyncComplete() {
        mResyncCompletedTime = System.currentTimeMillis();
        // Example: a preference of 30 minutes gives 1,800,000 ms.
        int minutes = PreferenceSetting.RESYNC_INTERVAL.getValueAsInt(mContext);
        mMaxResyncIntervalMillis = TimeUnit.MINUTES.toMillis(minutes);
    }


    /**
     * Reads android.os.SystemProperties by reflection because the class is not part of the public
     * SDK; any failure is logged and returns null.
     */
    public static String getSystemProperty(String name) {
        String value = null;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", String.class);
            value = (String) method.invoke(null, name);
        } catch (Exception e) {
            ItvLog.e(TAG, String.format(Locale.ROOT, "SystemProperties.get(%s) failed.", name), e);
        }

        return value;
    }

    /**
     * Writes through the same reflection; a failure, such as missing permission, is logged and
     * otherwise ignored.
     */
    public static void setSystemProperty(String name, String value) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("set", String.class, String.class);
            method.invoke(null, name, value);
        } catch (Exception e) {
            ItvLog.e(TAG, String.format(Locale.ROOT, "SystemProperties.set(%s, %s) failed.", name, value), e);
        }
    }

    private void deleteVerimatrixCacheOnUpdate(SharedPreferences prefs) {
        int versionCode = 1711470726;
        int previousVersionCode = prefs.getInt(KEY_APP_VERSION, 0);
        // On first run the stored default 0 also differs, so the version is written and the file
        // deleted once, then skipped until the constant changes.
        if (previousVersionCode != versionCode) {
            prefs.edit().putInt(KEY_APP_VERSION, versionCode).apply();

            File verimatrixCache = new File(CommonFunc.getUserPath(mContext) + "/vstore.dat");
            if (verimatrixCache.exists()) {
                boolean result = verimatrixCache.delete();
                ItvLog.d(TAG, "vstore.dat file '" + verimatrixCache.getAbsolutePath() + "' "
                        + (result ? "deleted successfully!" : "delete failed"));
            }
        }
    }

    /**
     * Wraps initRemoteScheduler as a pipeline step that yields no value.
     */
    private Callable<Promise<Void>> initRemoteSchedulerCall(LoginData loginData) {
        return new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                initRemoteScheduler();
                return null;
            }
        };
    }

    /**
     * A missing UUID stops login with an IOException; otherwise the CAS id, the login's device
     * name and the current IP address are filled in.
     */
    private DeviceFollowData getFollowData(LoginData loginData) throws IOException {
        DeviceFollowData deviceFollowData = new DeviceFollowData(this.mContext, this.mDeviceType);
        if (deviceFollowData.getUuid() == null) {
            throw new IOException("no uuid can be set, wifi possibly off?");
        } else {
            deviceFollowData.setCasId(getCasId(deviceFollowData));
            deviceFollowData.setDeviceName(loginData.device);
            deviceFollowData.setIpAddress(StbManager.getIpAddress(this.mContext));
            return deviceFollowData;
        }
    }

    /**
     * Same as getFollowData but names the device with the build model instead of login data.
     */
    public DeviceFollowData getAssistedLoginData() throws IOException {
        DeviceFollowData deviceFollowData = new DeviceFollowData(mContext, mDeviceType);
        if (deviceFollowData.getUuid() == null) {
            throw new IOException("no uuid can be set, wifi possibly off?");
        } else {
            deviceFollowData.setCasId(getCasId(deviceFollowData));
            deviceFollowData.setDeviceName(Build.MODEL);
            deviceFollowData.setIpAddress(StbManager.getIpAddress(mContext));
            return deviceFollowData;
        }
    }

    /**
     * Uses the CAS id reported by the hardware vendor if there is one,
     * otherwise falls back to the client CAS id algorithm.
     */
    private String getCasId(DeviceFollowData deviceFollowData) {
        String hardwareVendorId = null;
        // The vendor CAS id is consulted unless the player_sdk string has the prefix tested here.
        if (!mContext.getString(R.string.player_sdk).startsWith("visualon")) {
            hardwareVendorId = VendorInfo.getCasId(mContext);
        }

        // An empty or missing vendor id falls back to the injected CAS id provider.
        if (TextUtils.isEmpty(hardwareVendorId)) {
            ItvLog.d(TAG, "Use default client cas ID algorithm based on ANDROID ID");
            hardwareVendorId = mCasIdProvider.getCasId(mContext, deviceFollowData);
        } else {
            ItvLog.d(TAG, "Use hardware vendor CAS ID");
        }

        return hardwareVendorId;
    }

    /**
     * Needs the session result's rs endpoint; mEpg may be null when the package has no live TV.
     */
    public void initRemoteScheduler() {
        mRecordings_v3 = null;

        final String endPointUrl = mEdge.getSessionResult().getEndPoint(EndPoint.Id.rs).getBaseUrl();
        mRecordings_v3 = new RecordingsDataManager_v3(mContext, this, mSessionManager, mUsers, mEdge, mEpg, mCertificateResource, endPointUrl);

        ItvLog.d(TAG, "auto-login in RS succeeded");
    }

    public PRMManager getPRM() {
        return mPRMManager;
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Updates currently enabled purchased VOD items
     *
     * @param item currently purchased VOD item
     */
    public void onItemPurchased(CommonInfo item) {
        DownloadManager downloadManager = getDownloadManager();
        if (downloadManager != null) {
            downloadManager.onItemPurchased(item);
        }
    }

    /**
     * Parental control is changed by the user
     */
    public void onParentalControlOnChanged() {
        // Builds a fresh manager and passes it to resync of the current one; before parental
        // control is loaded nothing happens.
        final ParentalControlManager parentalControl = getParental();
        if (parentalControl != null) {
            parentalControl.resync(new ParentalControlManager(mContext, this, getSessionData(),
                    mAllowAdultChannels));
        }
    }

    public boolean isHeroStripeSupported() {
        return mIsHeroStripeSupported;
    }

    public boolean syncAccountsPin() {
        return mSyncAccountsPin;
    }

    public Context getContext() {
        return mContext;
    }

    public SharedPreferences getPreferences() {
        if (null == prefs) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return prefs;
    }

    public UserPreferences getUserPreferences() {
        return mUserPrefs;
    }

    /**
     * True when the user chose software or software is forced, so a forced software decoder wins
     * over the user's flag.
     */
    public boolean isSoftwareDecoderEnabled() {
        return isSoftwareDecoderEnabled
                || isSoftwareDecoderForced();
    }

    /**
     * Ignored entirely while a decoder type is forced; forced only controls persistence, true
     * writing the choice to KEY_DECODER_TYPE.
     */
    public void setSoftwareDecoderEnabled(boolean softwareDecoderEnabled, boolean forced) {
        if (canChangePlayerDecoder()) {
            this.isSoftwareDecoderEnabled = softwareDecoderEnabled;
            String mediaDecoderDefaultValue = getDecoderTypeValue(softwareDecoderEnabled);
            ItvLog.d(TAG, "Switch app to: " + mediaDecoderDefaultValue);
            if (forced) {
                getPreferences().edit().putString(KEY_DECODER_TYPE, mediaDecoderDefaultValue).apply();
            }
        }
    }

    public boolean isSoftwareDecoderForced() {
        return DECODER_TYPE_SOFTWARE.equals(forcedDecoderType);
    }

    public boolean canChangePlayerDecoder() {
        return TextUtils.isEmpty(forcedDecoderType);
    }

    /**
     * The decoder setting is offered only when nothing is forced and the resource enables it.
     */
    public boolean isDecoderPreferenceEnabled() {
        return canChangePlayerDecoder()
                && mContext.getResources().getBoolean(R.bool.enable_decoder_preference_setting);
    }

    public boolean isIgnorePPVImpulse() {
        return mContext.getResources().getBoolean(R.bool.ignore_ppv_impulse);
    }
    public boolean isDisableCancelPurchase() {
        return mContext.getResources().getBoolean(R.bool.disable_cancel_purchase);
    }

    private String getDecoderTypeValue(boolean isSoftwareDecoderEnabled) {
        return isSoftwareDecoderEnabled ? DECODER_TYPE_SOFTWARE : DECODER_TYPE_HARDWARE;
    }

    /**
     * When nothing is forced this stores hardware as the choice; when a type is forced the call
     * does nothing.
     */
    public void restoreDefaultMediaDecoder() {
        setSoftwareDecoderEnabled(isSoftwareDecoderForced(), true);
    }

    /**
     * Content counts as restricted until parental control is loaded.
     */
    public boolean isRestricted(ParentallyRestrictedUnit parentallyRestrictedUnit) {
        boolean restricted = true;
        if (mParental != null) {
            restricted = !mParental.getPermissions(parentallyRestrictedUnit).isAllowed();
        }
        return restricted;
    }

    public int getCertificateResource() {
        return mCertificateResource;
    }

    public boolean isAdultChannelsAllowed() {
        return mAllowAdultChannels;
    }

    /**
     * Parse errors are ignored and give null, which makes provisionCredentials provision again.
     */
    public ProvisionCredentialsResult getSavedProvisionCredentials() {
        String credentials = CryptoUtils.getString(mUsers.getSecret(), getPreferences(), PROVISION_CREDENTIALS, null);
        if (credentials != null) {
            try {
                return new ProvisionCredentialsResult(new JSONObject(credentials));
            } catch (JSONException ignore) {
            }
        }

        return null;
    }

    /**
     * Stores credentials.toString(), which the ProvisionCredentialsResult constructor must be able
     * to read back as JSON.
     */
    public void setProvisionCredentials(ProvisionCredentialsResult credentials) {
        SharedPreferences.Editor editor = getPreferences().edit();
        CryptoUtils.putString(this.mUsers.getSecret(), editor, PROVISION_CREDENTIALS, credentials.toString());
        editor.apply();
    }

    /**
     * Also wipes the accounts of the installed session when this is a different session, such as a
     * resync session, so neither keeps stale accounts.
     */
    public void clearProvisionCredentials() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(PROVISION_CREDENTIALS);
        editor.apply();
        this.mUsers.wipeAccounts();

        final ItvSession instance = ItvSession.getInstance();
        if (instance != this) {
            instance.mUsers.wipeAccounts();
        }
    }

    /**
     * Removes only the last-logged keys; saved LoginData and provision credentials remain.
     */
    public void clearLastLoggedCredentials() {
        getPreferences().edit()
                .remove(LAST_LOGGED_USERNAME)
                .remove(LAST_LOGGED_PASSWORD)
                .apply();
    }

    /**
     * The username is always stored; the password only when keep_password is set.
     */
    public void saveLastLoggedCredentials(String username, String password) {
        SharedPreferences.Editor editor = getPreferences().edit();
        CryptoUtils.putString(mUsers.getSecret(), editor, LAST_LOGGED_USERNAME, username);
        if (mContext.getResources().getBoolean(R.bool.keep_password)) {
            CryptoUtils.putString(mUsers.getSecret(), editor, LAST_LOGGED_PASSWORD, password);
        }
        editor.apply();
    }

    public String getLastLoggedUsername() {
        return CryptoUtils.getString(mUsers.getSecret(), getPreferences(), LAST_LOGGED_USERNAME, null);
    }

    public String getLastLoggedPassword() {
        return CryptoUtils.getString(mUsers.getSecret(), getPreferences(), LAST_LOGGED_PASSWORD, null);
    }

    @Nullable
    public LogglyClient getLogglyClient() {
        return logglyClient;
    }

    public boolean isOfflineModeSupported() {
        return offlineModeSupported;
    }

    /**
     * Needs the resource flag and a non-anonymous session; false before login.
     */
    public boolean isDownloadsEnabled() {
        return enableDownloads && getSessionData() != null && !getSessionData().isAnonymousLogin();
    }

    public boolean isDownloadsFeatureConfigured() {
        return isDownloadsEnabled() &&
                mConfigurationManager != null && isOfflineModeSupported() &&
                (mConfigurationManager.getDownloadsItem() != null ||
                        isDownloadsEnabled());
    }

    /**
     * Force reload channel lineup.
     */
    public void reloadChannelLineup() throws EdgeCommException, IOException, JSONException {
        // Refetches customer data with forced reload, reapplies feature adjustments, then reloads
        // the lineup; it needs a loaded EPG.
        mSessionManager.getCustomer(true);
        updateServiceFeatures(mSessionManager);

        mEpg.reloadChannelLineup();
    }

    @Deprecated
    public String getLastLoggedServer() {
        return CryptoUtils.getString(mUsers.getSecret(), getPreferences(), LAST_LOGGED_SERVER, null);
    }

    /**
     * Immutable login parameters; the constructor takes a combined address and splits it, so
     * callers rebuild that address with makeAddress from address, port and https.
     */
    public static class LoginData {

        public final boolean https;
        public final String address;
        public final String port;
        public final String username;
        public final String password;
        public final String device;
        public final SessionDataManager.UsernameType type;
        public final boolean remember;
        public final boolean autoProvision;
        public final boolean subAccountsEnabled;
        public final boolean isLoginWithMacForOtt;

        public LoginData(String address,
                         String username,
                         String password,
                         String device,
                         SessionDataManager.UsernameType type,
                         boolean remember,
                         boolean autoProvision,
                         boolean subAccountsEnabled,
                         boolean isLoginWithMacForOtt) {
            Triple<Boolean, String, String> split = ItvEdgeManager.splitAddress(address);
            this.https = split.first;
            this.address = split.second;
            this.port = split.third;
            this.username = username;
            this.password = password;
            this.device = device;
            this.type = type;
            this.remember = remember;
            this.autoProvision = autoProvision;
            this.subAccountsEnabled = subAccountsEnabled;
            this.isLoginWithMacForOtt = isLoginWithMacForOtt;
        }

        /**
         * type goes in as the enum; fromJSON reads it back with valueOf, so the stored text must
         * match a constant name.
         */
        JSONObject toJSON() throws JSONException {
            return new JSONObject()
                    .put("https", https)
                    .put("address", address)
                    .put("port", port)
                    .put("username", username)
                    .put("password", password)
                    .put("device", device)
                    .put("remember", remember)
                    .put("autoProvision", autoProvision)
                    .put("subAccountsEnabled", subAccountsEnabled)
                    .put("type", type)
                    .put("isLoginWithMacForOtt", isLoginWithMacForOtt);
        }

        /**
         * A missing password becomes empty and a missing isLoginWithMacForOtt becomes false; every
         * other key is required, and a missing one throws JSONException, which getSavedLoginData
         * turns into null.
         */
        static LoginData fromJSON(JSONObject object) throws JSONException {
            final String address = ItvEdgeManager.makeAddress(
                    object.getString("address"),
                    object.getString("port"),
                    object.getBoolean("https")
            );
            return new LoginData(address,
                    object.getString("username"),
                    object.optString("password", ""),
                    object.getString("device"),
                    SessionDataManager.UsernameType.valueOf(object.getString("type")),
                    object.getBoolean("remember"),
                    object.getBoolean("autoProvision"),
                    object.getBoolean("subAccountsEnabled"),
                    object.optBoolean("isLoginWithMacForOtt"));
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public void resyncDelayed() {
        resyncDelayed(true);
    }

    /**
     * Debounce: each call moves the request time forward, but only the first creates the promise.
     * Example: a call at 0 with the 10,000 ms delay and another at 4,000 ms make the sleep loop
     * wake at 10,000, find 4,000 ms left and start the resync at 14,000.
     */
    private Promise<ManagerHolder> resyncDelayed(boolean compareAccounts) {
        mResyncRequestTime = System.currentTimeMillis();
        if (mResyncPromise == null) {
            mResyncPromise = resyncWithDelay(compareAccounts, RESYNC_DELAY);
        }
        return mResyncPromise;
    }

    /**
     * Drops any pending resync and starts one with no delay, so the sleep loop is skipped;
     * accounts are not compared.
     */
    public void resyncImmediate() {
        mResyncRequestTime = System.currentTimeMillis();
        cancelResync();
        mResyncPromise = resyncWithDelay(false, 0);
    }

    /**
     * Moves the subscription from the old callback to the new one on a pending resync; a future
     * resync subscribes the new callback itself in resyncWithDelay.
     */
    public void setResyncCallback(Promise.Callback<ManagerHolder> callback) {
        final Promise.Callback<ManagerHolder> oldCallback = mResyncCallback;
        mResyncCallback = callback;
        if (mResyncPromise != null && callback != oldCallback) {
            if (oldCallback != null) {
                mResyncPromise.unsubscribe(oldCallback);
            }
            if (callback != null) {
                mResyncPromise.subscribe(callback);
            }
        }
    }


    private Promise<ManagerHolder> resyncWithDelay(final boolean checkChanges, final long requestedDelay) {
        final Promise<Void> t = makePromise("RESYNC DELAY " + (requestedDelay / 1000) + " sec.", () -> {
            long delay = requestedDelay;
            // Re-reads the request time after each sleep, so a later request pushes the end of the
            // wait out.
            while (delay > 0) {
                ItvLog.d(TAG, "RESYNC Sleep for " + (delay / 1000) + " sec.");
                Thread.sleep(delay);
                delay = mResyncRequestTime + requestedDelay - System.currentTimeMillis();
            }
            return null;
        });

        // The resync starts only after the delay promise completes.
        final Promise<ManagerHolder> promise = t.also((n) -> realResync(checkChanges));
        if (mResyncCallback != null) {
            promise.subscribe(mResyncCallback);
        }
        return promise;
    }

    /**
     * Builds a fresh session with the same configuration, waits for its home() and this session's
     * home(), then hands state from one holder to the other.
     */
    private Promise<ManagerHolder> realResync(final boolean compareAccounts) {
        final ItvSession newSession = new ItvSession(
                mContext, mDeviceType, mRequestFeatures, mRequestFeaturesOverridesServerFeatures, mCasIdProvider);

        // The fresh session shares the URL cache helper and the vendor-MAC results, so it neither
        // opens a second cache helper nor looks up the MAC again.
        newSession.mDbHelper = mDbHelper;
        newSession.hasVendorMac = hasVendorMac;
        newSession.loadMacPromiseCalled = loadMacPromiseCalled;

        return new PromiseGroup<>(new Functions.FN<Future<ManagerHolder>, Future<ManagerHolder>>() {
            @Override
            public Future<ManagerHolder> apply(Future<ManagerHolder>... unused) {
                try {
                    final ManagerHolder oldItvSession = unused[0].get();
                    final ManagerHolder newItvSession = unused[1].get();

                    boolean result = false;
                    // With comparison on, result is true only when both customer data and account
                    // lists are equal.
                    if (compareAccounts) {
                        result = (newItvSession.sessionData.getCustomerResult().equals(oldItvSession.sessionData.getCustomerResult())) &&
                                newItvSession.users.getAccounts().equals(oldItvSession.users.getAccounts());
                    }

                    // Pending executor tasks are cancelled before the holders are swapped.
                    MultithreadedExecutor.cancelPendingTasks();

                    newItvSession.resync(oldItvSession);

                    // The fresh session's own manager references are dropped once its holder has
                    // been used for resync.
                    newSession.release();

                    // Unchanged data: another resync is scheduled after RESYNC_DELAY2 and its
                    // promise is handed on as the value.
                    if (result) {
                        return new Present(resyncWithDelay(false, RESYNC_DELAY2));
                    }

                    // Clearing the pending promise lets the next resyncDelayed start a new one;
                    // the resync clock restarts from now.
                    mResyncPromise = null;
                    onResyncComplete();

                    return new Present<>(newItvSession);
                } catch (Exception e) {
                    // On failure the pending promise is cleared as well, so a later request can
                    // try again.
                    mResyncPromise = null;
                    return new HopelessFuture<>(e);
                }
            }
        }, new Promise[]{newSession.home(), home()});
    }

    /**
     * Detaches the callback before cancelling, so it does not stay subscribed to a cancelled
     * promise.
     */
    private void cancelResync() {
        if (mResyncPromise != null) {
            if (mResyncCallback != null) {
                mResyncPromise.unsubscribe(mResyncCallback);
            }
            mResyncPromise.cancel();
        }
        mResyncPromise = null;
    }

    /**
     * List of explicitly disabled features
     */
    private final Collection<ServicePackage.Feature> mDisabledFeatures;

    /**
     * Disabled features are applied after requested ones, so a feature that is both requested and
     * disabled ends up disabled.
     */
    public void updateServiceFeatures(SessionDataManager session) {
        if (!mRequestFeaturesOverridesServerFeatures) {
            // request features when server features override is not enabled explicitly
            for (ServicePackage.Feature feature : mRequestFeatures) {
                session.requestFeature(feature, true);
            }
        }
        // always disable features, which are explicitly disabled
        for (ServicePackage.Feature feature : mDisabledFeatures) {
            session.requestFeature(feature, false);
        }
    }

    /**
     * Only reads and returns the token for the device type; types other than tablet, phone and
     * Android TV get an empty string.
     */
    public String setAnonymousToken() {
        String token = "";
        DeviceFollowData.DeviceType deviceType = getDeviceType();
        switch (deviceType) {
            case TABLET:
                token = mContext.getString(R.string.anonymous_token_tablet);
                break;
            case PHONE:
                token = mContext.getString(R.string.anonymous_token_phone);
                break;
            case ANDROID_TV:
                token = mContext.getString(R.string.anonymous_token_tv);
                break;
        }
        return token;
    }

    public String getAnonymousToken() {
        return anonymousToken;
    }

    /**
     * Checks device type
     */
    public boolean isMobileDevice() {
        // Only tablets and phones count as mobile; Android TV and set-top types do not.
        return getDeviceType().equals(DeviceFollowData.DeviceType.TABLET)
                || getDeviceType().equals(DeviceFollowData.DeviceType.PHONE);
    }

    /**
     * Only ANDROID_TV_STB counts as managed; managed devices provision by device and must report a
     * valid MAC.
     */
    public boolean isMangedDevice() {
        return getDeviceType().equals(DeviceFollowData.DeviceType.ANDROID_TV_STB);
    }

    public SessionDataManager.UsernameType getLoginType() {
        return SessionDataManager.UsernameType.getByValue(mContext.getResources().getString(R.string.default_username_type));
    }

    public boolean isShowSwitchUsersScreenOnResumeEnabled() {
        return getContext().getResources().getBoolean(R.bool.show_switch_users_screen_on_resume);
    }

    public boolean isEnableConfigCollection() {
        return enableConfigCollection;
    }

    public void setEnableConfigCollection(boolean enableConfigCollection) {
        this.enableConfigCollection = enableConfigCollection;
    }

    /**
     * MAC-based OTT login is tried only on unmanaged devices, with the provisioning flag on and a
     * valid vendor MAC found.
     */
    public boolean isTryLoginWithMacForOtt() {
        return !isMangedDevice() && useProvisionDeviceForOttLogin && hasVendorMac;
    }

    public boolean isLoginWithMacForOttFailed() {
        return loginWithMacForOttFailed;
    }

    public boolean isLoadMacPromiseCalled() {
        return loadMacPromiseCalled;
    }

    /**
     * Resolves at once when the feature is off or a MAC is already known; otherwise returns one
     * shared lookup promise that records whether the vendor MAC is valid.
     */
    public Promise<Void> finishLoadVendorMacPromise() {
        loadMacPromiseCalled = true;
        if (!useProvisionDeviceForOttLogin || hasVendorMac) {
            return Promise.forValue(null);
        }

        if (finishLoadMacPromise == null) {
            finishLoadMacPromise = makePromise("getVendorMac", new Callable<Promise<Void>>() {
                @Override
                public Promise<Void> call() throws Exception {
                    String mac = VendorInfo.getMac(getContext());
                    hasVendorMac = DeviceFollowData.isValidMacAddress(mac);
                    return null;
                }
            });
        }
        return finishLoadMacPromise;
    }

    /**
     * Returns true and sets the sticky flag only when the last provider login used MAC-based OTT
     * and the error maps to device_not_found.
     */
    public boolean checkAndSetLoginWithMacForOttFailed(Exception error) {
        boolean loginWithMacForOttFailed = false;
        int messageId = EdgeCommError.getMessageForError(error);
        if (lastCredentialsProviderLoginData != null &&
                lastCredentialsProviderLoginData.isLoginWithMacForOtt &&
                R.string.device_not_found == messageId) {
            ItvLog.d(TAG, "checkAndSetLoginWithMacForOttFailed(), setLoginWithMacForOttFailed() - LoginError error=" + error);
            this.loginWithMacForOttFailed = loginWithMacForOttFailed = true;
        }
        return loginWithMacForOttFailed;
    }

    /**
     * Gives the server of the last provider login, rebuilt with makeAddress, only after a
     * MAC-based OTT login has failed; otherwise null.
     */
    public String getLastServerUrlForLoginWithMacForOtt() {
        if (lastCredentialsProviderLoginData != null) {
            if (loginWithMacForOttFailed) {
                return ItvEdgeManager.makeAddress(lastCredentialsProviderLoginData.address,
                        lastCredentialsProviderLoginData.port,
                        lastCredentialsProviderLoginData.https);
            }
        }
        return null;
    }

    /**
     * Interface for obtaining credentials.
     */
    public interface CredentialsProvider {
        /**
         * Called from home(): promiseLoginData first, then promiseSelectAccount with the accounts
         * fetched by logging in with that data.
         */
        Promise<LoginData> promiseLoginData(ItvSession session);

        Promise<UserAccountObject> promiseSelectAccount(LoginData data, List<UserAccountObject> accounts);
    }
}
