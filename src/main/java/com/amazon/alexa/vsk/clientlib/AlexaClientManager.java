/*
 * Keeps one shared client object that checks the skill setup, builds the library's shared helpers
 * once, and gives them to the rest of the library. initializeClient must run first. It creates the
 * event, auth, endpoint and lifecycle managers, stores a hash of the capability list, registers
 * activity lifecycle callbacks and calls startLWA. A later call with a different capability set
 * only swaps the list and resets the event manager. The setters pass state changes to the event
 * manager, the getters return the stored skill data and managers, and addCapabilities writes the
 * capability list into an outgoing JSON body.
 */
package com.amazon.alexa.vsk.clientlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.amazon.alexa.vsk.clientlib.capability.AlexaVideoCapability;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.AlexaClientStringUtils;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.ApplicationInfoUtils;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.SecureSettings;
import com.amazon.alexa.vsk.clientlib.internal.auth.AlexaClientAuthManager;
import com.amazon.alexa.vsk.clientlib.internal.auth.AuthManager;
import com.amazon.alexa.vsk.clientlib.internal.capability.AlexaVideoCapabilityFactory;
import com.amazon.alexa.vsk.clientlib.internal.endpoint.AlexaApiEndpointProvider;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientEventManager;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientLifecycleManager;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.EventManager;
import com.amazon.alexa.vsk.clientlib.internal.gateway.aaevs.AAEVSGateway;
import com.amazon.alexa.vsk.clientlib.internal.util.CryptoUtils;
import com.amazon.alexa.vsk.clientlib.internal.util.DataStorageHelper;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for VSK client library and its underline shared resource.
 */
public final class AlexaClientManager {
    private static final String TAG = "AlexaClientManager";

    // Current VSK version
    public static final String VSK_VERSION = "1.5.0";

    /**
     * Storage key for reading the cached application instance id during first initialization; an
     * empty string is the default when nothing is stored.
     */
    private static final String LAST_APPLICATION_INSTANCE_ID = "LastApplicationInstanceId";

    // Event type for SetFocusedUIElementRequest
    public static final String UICONTROLLER_EVENT_TYPE_FOCUSEDUIELEMENT = "focusedUIElement";

    // Event type for DIR
    public static final String UICONTROLLER_EVENT_TYPE_UIELEMENTS = "uiElements";

    public static final String CAPABILITY_REMOTE_VIDEO_PLAYER = "Alexa.RemoteVideoPlayer";
    public static final String CAPABILITY_PLAY_BACK_CONTROLLER = "Alexa.PlaybackController";
    public static final String CAPABILITY_KEYPAD_CONTROLLER = "Alexa.KeypadController";
    public static final String CAPABILITY_SEEK_CONTROLLER = "Alexa.SeekController";
    public static final String CAPABILITY_CHANNEL_CONTROLLER = "Alexa.ChannelController";
    public static final String CAPABILITY_ALEXA_MEDIA_DETAILS_NAVIGATOR = "Alexa.MediaDetailsNavigator";
    private static final String CAPABILITY_DEFAULT_VERSION = "1.0";
    /**
     * Holds only the capabilities whose version differs from CAPABILITY_DEFAULT_VERSION;
     * getCapabilityVersion falls back to the default for every other name.
     */
    private static final Map<String, String> CAPABILITY_VERSIONS = new HashMap<>();

    public static final String SKILL_STAGE_DEVELOPMENT = "development";
    public static final String SKILL_STAGE_CERTIFICATION = "certification";
    public static final String SKILL_STAGE_LIVE = "live";

    public static final String PREFERENCE_USE_LOCAL_TEST_SERVER = "useLocalTestServer";
    public static final String PREFERENCE_POST_EVENT_ALWAYS_FOR_TESTING = "postEventAlwaysForTesting";
    public static final String PREFERENCE_SKIP_DISCOVERY_EVENT_FOR_TESTING = "skipDiscoveryEventForTesting";
    public static final String PREFERENCE_SKIP_STATUSCHANGED_EVENT_FOR_TESTING = "skipStatusChangedEventTesting";
    public static final String PREFERENCE_USE_MILTIPART_BODY_PAYLOAD = "useMiltiPartBodyPayload";

    /**
     * Name of user preference for collecting app usage data. Currently not used.
     */
    private static final String COLLECT_APP_USAGE_DATA_SETTING = "USAGE_METRICS_UPLOAD_ENABLED";
    private static final String INVALID_API_CALL_MESSAGE = "API is called before initialize().\n" +
                                                    "Please call initialize() from your Application.onCreate() before using this function.";
    /**
     * Disabled. Internal flag indicating if we support customers to opt out of usage data collection.
     */
    private static final boolean SUPPOERT_APP_USAGE_CONTROL = false;

    static {
        // Capabilities whose version differs from the default
        CAPABILITY_VERSIONS.put(CAPABILITY_KEYPAD_CONTROLLER, "3");
    }

    /**
     * Static and read by the static preference queries below, so its entries are visible without
     * the singleton.
     */
    private static final Map<String, String> preferences = new HashMap<>();

    private Context applicationContext;
    private String applicationInstanceId;
    private String skillId;
    private String skillStage;
    private AlexaClientEventManager eventManager;
    private AuthManager authManager;
    private DataStorageHelper sharedPrefs;
    private AlexaApiEndpointProvider endpointProvider;
    private AlexaClientLifecycleManager lifecycleManager;
    private SecureSettings secureSettings;
    protected AlexaVideoCapabilityFactory alexaVideoCapabilityFactory;
    /**
     * Static flag that separates the first initializeClient call, which builds every manager, from
     * later calls, which only compare capability hashes.
     */
    private static AtomicBoolean isLibraryInitialized = new AtomicBoolean(false);
    private List<AlexaVideoCapability> videoCapabilities;
    private ApplicationInfoUtils applicationInfoUtils;
    /**
     * Static so getCapabilitiesHashValue can read it without the instance; it stays null until the
     * first initializeClient call stores the hash.
     */
    private static String capabilitiesHashValue;

    /**
     * Singleton pattern
     */
    private static class AlexaClientManagerHolder {
        /**
         * The holder class is loaded only when getSharedInstance first touches it, so the JVM's
         * class initialization creates the instance lazily and once.
         */
        static final AlexaClientManager INSTANCE = new AlexaClientManager();
    }

    public static AlexaClientManager getSharedInstance() {
        return AlexaClientManagerHolder.INSTANCE;
    }

    /**
     * Prevents external instantiation of the AlexaClientManager object.
     */
    private AlexaClientManager() {
    }

    /**
     * Initializes the VSK library.
     * 1. All parameters should not be null
     * 2. Should be called from Application.onCreate(); calling it again only updates the capabilities if they changed
     * @param applicationContext context of the application (Required)
     * @param skillId the skill id of the VSK skill (Required)
     * @param skillStage the skill stage of VSK skill (Required)
     * @param capabilities capabilities of the VSK (Required)
     * @return instance of AlexaClientManager
     */
    public AlexaClientManager initializeClient(@Nonnull final Context applicationContext, @Nonnull final String skillId,
                                         @Nonnull final String skillStage, @Nonnull final List<AlexaVideoCapability> capabilities) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Valid application context must be provided!");
        }

        if (AlexaClientStringUtils.isEmpty(skillId)) {
            throw new IllegalArgumentException("Valid skill id must be provided!");
        }

        if (AlexaClientStringUtils.isEmpty(skillStage)) {
            throw new IllegalArgumentException("Valid skill stage must be provided!");
        }

        if (capabilities == null  || capabilities.isEmpty()) {
            throw new IllegalArgumentException("At least one capability must be provided!");
        }
        // An Activity context is swapped for its application context so the stored context does
        // not depend on one screen's lifetime.
        if (applicationContext instanceof Activity) {
            Log.i(TAG, "You are calling VSK initialize() from Activity. " +
                    "Calling it anywhere aside from Application.onCreate() can lead to unexpected behavior!");
            this.applicationContext = applicationContext.getApplicationContext();
        } else {
            this.applicationContext = applicationContext;
        }
        // Checked against the stored context, so an Activity passed in is judged by its
        // application's package name.
        if (AlexaClientStringUtils.isEmpty(this.applicationContext.getPackageName())) {
            throw new IllegalArgumentException("Valid Package Name must be provided in ApplicationContext!");
        }
        // Computed before the initialized check because both branches need it: the first call
        // stores it, and later calls compare it to decide whether to reset.
        final String capabilitiesHash = md5(capabilities);
        // The helpers are built only while the flag is still false, so a repeated call keeps the
        // same managers and stored data.
        if (!isLibraryInitialized.get()) {
            applicationInfoUtils = new ApplicationInfoUtils();
            secureSettings = new SecureSettings();
            sharedPrefs = new DataStorageHelper(applicationContext);

            // Runs right after the storage helper is built and before any manager that is given
            // sharedPrefs is created.
            sharedPrefs.checkForDataStoreUpgrade();

            eventManager = new AlexaClientEventManager(applicationInfoUtils);
            authManager = new AlexaClientAuthManager(eventManager);
            endpointProvider = new AlexaApiEndpointProvider((AlexaClientAuthManager) authManager, sharedPrefs, new AAEVSGateway());
            lifecycleManager = new AlexaClientLifecycleManager(eventManager);
        }

        // getAndSet both reads the old value and marks the library initialized, so only the first
        // call falls through to the full setup below.
        if (isLibraryInitialized.getAndSet(true)) {
            // Hashes match when the same capabilities are passed in any order. For example, a list
            // of [Seek, Keypad] and a list of [Keypad, Seek] both hash the same sorted string, so
            // nothing is reset.
            if (capabilitiesHashValue.equals(capabilitiesHash)) {
                Log.i(TAG,"Library has already been initialized, with no changes to capabilities!");
            } else {
                final StringBuilder builder = new StringBuilder();
                builder.append("Capabilities are changed. Restart the event manager!" + "\n");
                builder.append("Capabilities:" + "\n");
                for (final AlexaVideoCapability capability : capabilities) {
                    builder.append("with " + capability + "\n");
                }
                Log.i(TAG, builder.toString());
                // Only the hash and the capability list are replaced on this path; skillId,
                // skillStage and the context-dependent helpers keep their first values.
                capabilitiesHashValue = capabilitiesHash;
                videoCapabilities = new ArrayList<>(capabilities);
                // Resetting after the new list is stored means whatever the event manager does
                // next sees the changed capabilities.
                eventManager.reset();
            }
            return this;
        }

        capabilitiesHashValue = capabilitiesHash;
        // Restores the instance id from the last run so setDownChannelReady can skip the reset
        // when the same id arrives again.
        applicationInstanceId = sharedPrefs.getString(LAST_APPLICATION_INSTANCE_ID, "");
        eventManager.setPackageName(applicationContext.getPackageName());
        this.skillId = skillId;
        this.skillStage = skillStage;
        videoCapabilities = new ArrayList<>(capabilities);

        Log.i(TAG, "Alexa Client Manager Initialization Started!");

        showClientVersion();

        final StringBuilder builder = new StringBuilder();
        builder.append("SkillId:" + skillId + "\n");
        builder.append("SkillStage:" + skillStage + "\n");
        // Logs only whether a cached id exists, not the id itself.
        builder.append("has cached ApplicationInstanceId: " + !(AlexaClientStringUtils.isEmpty(applicationInstanceId)) + "\n");
        // The endpoint id is logged without the package name, followed by a fixed redaction
        // marker.
        builder.append("endpointId:" + eventManager.getEndpointIdWithoutPackageName() + "##<<Redacted>>" + "\n");
        builder.append("Capabilities:" + "\n");
        for (final AlexaVideoCapability capability : capabilities) {
            builder.append(" with " + capability + "\n");
        }
        Log.i(TAG, builder.toString());

        // The context must be an Application, or an Activity already replaced by its application
        // context above; any other Context type fails this cast with a ClassCastException.
        Application application = (Application) this.applicationContext;
        // Registration happens before startBackgroundChecking so the lifecycle manager gets
        // activity callbacks from the moment its checks begin.
        application.registerActivityLifecycleCallbacks(lifecycleManager);
        lifecycleManager.startBackgroundChecking();

        // Called last, after the skill fields, capabilities and lifecycle wiring are all in place.
        authManager.startLWA();

        return this;
    }

    /**
     * Initializes the library from capability interface names.
     * Use initializeClient() instead.
     */
    public AlexaClientManager initialize(@Nonnull final Context applicationContext, @Nonnull final String skillId,
                                         @Nonnull final String skillStage, @Nonnull final List<String> capabilities) {
        // A null or empty list becomes null so initializeClient throws its "At least one
        // capability" error instead of the converter running on nothing.
        final List<AlexaVideoCapability> videoCapabilities = capabilities != null  && !capabilities.isEmpty() ?
                convertToVideoCapabilities(capabilities) :
                null;

        return initializeClient(applicationContext, skillId, skillStage, videoCapabilities);
    }

    public AlexaClientManager setAlexaEnabled(final boolean isAlexaEnabled) {
        Log.i(TAG, "setAlexaEnabled as " + isAlexaEnabled);
        // eventManager is assigned only inside initializeClient, so this and the other setters
        // need a prior initialize call.
        eventManager.onAlexaEnabledChanged(isAlexaEnabled);

        return this;
    }

    /**
     * @param applicationInstanceId If isDownChannelReady is true, applicationInstanceId must be provided.
     */
    public AlexaClientManager setDownChannelReady(final boolean isDownChannelReady, final @Nullable String applicationInstanceId) {
        Log.i(TAG, "setDownChannelReady as " + isDownChannelReady);
        // When the flag is false, the id argument is ignored and only the flag change is
        // forwarded.
        if (isDownChannelReady) {
            if (AlexaClientStringUtils.isEmpty(applicationInstanceId)) {
                throw new IllegalArgumentException("Valid application instance id must be provided when setDownChannelReady as True!");
            }
            // The comparison ignores case. For example, a stored "abc" and an incoming "ABC" count
            // as the same id, so no reset happens.
            if (!applicationInstanceId.equalsIgnoreCase(this.applicationInstanceId)) {
                // The reset runs before the new id is stored and announced, so the event manager
                // starts clean for the new instance.
                eventManager.reset();
                Log.i(TAG, "ApplicationInstanceId set.");
                this.applicationInstanceId = applicationInstanceId;
                eventManager.onApplicationInstanceIdSet();
            }
        }
        // Forwarded on every call, whether or not the id changed.
        eventManager.onDownChannelReadyChanged(isDownChannelReady);

        return this;
    }

    public AlexaClientManager setUIState(final Map<String, String> uiState) {
        Log.i(TAG, "setUIState");
        eventManager.onUIStateSet(uiState);

        return this;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getApplicationInstanceId() {
        return applicationInstanceId;
    }

    public String getSkillId() {
        return skillId;
    }

    public String getSkillStage() {
        return skillStage;
    }

    public static String getDsn() {
        return Build.SERIAL;
    }

    /**
     * Falls back to the serial from getDsn when the secure settings give an empty or null id.
     */
    public String getAndroidId() {
        final String androidId = secureSettings.getAndroidId();
        return AlexaClientStringUtils.isEmpty(androidId) ? getDsn() : androidId;
    }

    public static String getCapabilitiesHashValue() {
        return capabilitiesHashValue;
    }

    /**
     * Uses the list stored by initializeClient in its original order, so it needs a prior
     * initialize call. JSONObject.put replaces any existing "capabilities" key in the body.
     */
    public void addCapabilities(final JSONObject body) throws JSONException {
        final JSONArray array = new JSONArray();
        for (final AlexaVideoCapability videoCapability : videoCapabilities) {
            array.put(videoCapability.getJSONRepresentation());
        }
        body.put("capabilities", array);
    }

    /**
     * For example, "Alexa.KeypadController" returns "3" and "Alexa.SeekController" returns "1.0".
     */
    String getCapabilityVersion(final String capabilityInterface) {
        if (CAPABILITY_VERSIONS.containsKey(capabilityInterface)) {
            return CAPABILITY_VERSIONS.get(capabilityInterface);
        }

        return  CAPABILITY_DEFAULT_VERSION;
    }

    public  EventManager getEventManager() {
        return eventManager;
    }

    public  AuthManager getAuthManager() {
        return authManager;
    }

    public  AlexaApiEndpointProvider getAlexaApiEndpointProvider() {
        return endpointProvider;
    }

    public AlexaClientManager setPreference(@Nonnull final String key, @Nonnull final String value) {
        return this;
    }

    /**
     * True only when the key exists and its value equals "true" ignoring case. For example, "TRUE"
     * gives true, while "yes" or a missing key gives false.
     */
    public static boolean isPreferenceSet(final String key) {
        if (preferences.containsKey(key)) {
            return String.valueOf(true).equalsIgnoreCase(preferences.get(key));
        }

        return false;
    }

    /**
     * Unlike isPreferenceSet, this is true for any stored value, including "false".
     */
    public static boolean isPreferenceExist(final String key) {
        return preferences.containsKey(key);
    }

    /**
     * A stored value wins even when it is null, because the check is on the key and not on the
     * value.
     */
    public static String getPreferenceValue(final String key, final String defaultValue) {
        if (preferences.containsKey(key)) {
            return preferences.get(key);
        }

        return defaultValue;
    }

    private void showClientVersion() {
        final Object clientVersionObject = applicationInfoUtils.getCLVersion();
        // Prefers the version reported by the application info helper and falls back to the
        // VSK_VERSION constant when it returns null.
        if (clientVersionObject != null) {
            Log.i(TAG, "VSK Client Library: " + clientVersionObject);
        } else {
            Log.i(TAG, "VSK Client Library: " + VSK_VERSION);
        }
    }

    /**
     * Builds a new factory on each call and keeps it in the protected field. It returns one
     * capability per input string, in input order.
     */
    public List<AlexaVideoCapability> convertToVideoCapabilities(final List<String> capabilities) {
        final List<AlexaVideoCapability> videoCapabilities = new ArrayList<>();
        alexaVideoCapabilityFactory = new AlexaVideoCapabilityFactory();
        for (final String capability : capabilities) {
            final AlexaVideoCapability alexaVideoCapability = alexaVideoCapabilityFactory.getVideoCapability(capability);
            videoCapabilities.add(alexaVideoCapability);
        }
        return videoCapabilities;
    }

    /**
     * Produces an order-independent fingerprint of the capability set: a TreeSet sorts
     * capabilities by their JSON text, each capability's toString plus "-" is joined in that
     * order, and the joined string is hashed.
     */
    private static String md5 (final List<AlexaVideoCapability> videoCapabilities) {
        final Comparator<AlexaVideoCapability> comparator = new Comparator<AlexaVideoCapability>() {
            @Override
            public int compare(AlexaVideoCapability capability1, AlexaVideoCapability capability2) {
                try {
                    return capability1.getJSONRepresentation().toString().compareTo(capability2.getJSONRepresentation().toString());
                } catch (JSONException e) {
                    Log.e("JSON Exception", "Failed to get JSON representation when comparing capabilities", e);
                }
                 return -1;
            }
        };
        // A TreeSet treats capabilities whose JSON text compares equal as one element, so
        // duplicates add nothing to the hash.
        final Set<AlexaVideoCapability> sortedSet = new TreeSet<>(comparator);
        for (final AlexaVideoCapability capability : videoCapabilities) {
            sortedSet.add(capability);
        }
        final StringBuilder builder = new StringBuilder();
        // The sort key is the JSON text, but the hashed text is each capability's toString. For
        // example, sorted elements A and B give the string "A-B-".
        for (final AlexaVideoCapability capability : sortedSet) {
            builder.append(capability);
            builder.append("-");
        }
        return CryptoUtils.md5(builder.toString());
    }

    /**
     * Checks if app usage data collection is enabled. Always returns true.
     */
    public boolean isCollectAppUsageDataEnabled() {
        return true;
    }
}
