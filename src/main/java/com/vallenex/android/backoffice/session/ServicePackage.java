/*
 * Holds the features the back office assigns to the session's device and answers, per device type,
 * which capabilities are on. The JSON constructor maps each entry's name to a shared Feature
 * constant where one matches and writes the entry's id and parameter onto that constant; otherwise
 * it builds a one-off Feature. setFeatures then copies the result into a FeatureList. Every change
 * through setFeatures, add or remove runs filterDependencies, which drops dependent features and
 * writes parameter values to the default SharedPreferences, where getFeatureParamFromSharedPrefs
 * can read them with only a Context. The has… queries choose a feature from the session's device
 * type string and test list membership.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Set of features in the service package assigned to the session's device
 */
public class ServicePackage {

    private static final String TAG = ServicePackage.class.getSimpleName();

    public static class ChangeException extends Exception {

        public ChangeException(String message) {
            super(message);
        }
    }

    public static class Feature {

        /**
         * Registry of every constant built with the two-argument constructor. It must be declared
         * before the constants, because static fields initialise in textual order and each
         * constant adds itself here.
         */
        private static final Set<Feature> mStaticFeatures = new HashSet<Feature>();

        /**
         * Each constant pairs a key, matched against the JSON "name", with a code name used to
         * build its SharedPreferences key; for many constants the two strings are equal.
         */
        public final static Feature EPG = new Feature("EPG", "EPG");
        public final static Feature VOD = new Feature("VOD Catalog", "VOD");
        public final static Feature PLAYBACK = new Feature("Video playback", "PLAYBACK");
        public final static Feature MSE = new Feature("Multiscreen Experience", "MSE");
        public final static Feature SOFT_REMOTE = new Feature("Soft Remote Control", "SOFT_REMOTE");
        public final static Feature RECOMMENDATIONS = new Feature("Recommendations", "RECOMMENDATIONS");
        public final static Feature CONCURRENT_STREAM_LIMIT = new Feature("CONCURRENT_STREAM_LIMIT", "CONCURRENT_STREAM_LIMIT");
        public final static Feature DISABLE_STOPSTREAM = new Feature("DISABLE_STOPSTREAM", "DISABLE_STOPSTREAM");
        public final static Feature LAUNCH_FULLSCREEN = new Feature("LAUNCH_FULLSCREEN", "LAUNCH_FULLSCREEN");
        public final static Feature BACK_EXITS_APP = new Feature("BACKExitsApp", "BACKExitsApp");
        public final static Feature MOBILE_REMOTE_SCHEDULER = new Feature("Remote Scheduling Mobile", "MOBILE_REMOTE_SCHEDULER");
        public final static Feature MOBILE_CATCHUP_TV = new Feature("Mobile CatchUp TV", "MOBILE_CATCHUP_TV");
        public final static Feature MOBILE_RESTART_TV = new Feature("Mobile Restart TV", "MOBILE_RESTART_TV");
        public final static Feature MOBILE_REVERSE_EPG = new Feature("Mobile Reverse EPG", "MOBILE_REVERSE_EPG");
        public final static Feature MOBILE_WATCH_TOGETHER = new Feature("Mobile Watch Together", "MOBILE_WATCH_TOGETHER");
        public final static Feature MOBILE_SMART_HIGHLIGHTS = new Feature("Mobile Smart Highlights", "MOBILE_SMART_HIGHLIGHTS");
        public final static Feature MOBILE_NETWORK_PAUSE_LIVE_TV = new Feature("Mobile Network Pause Live TV", "MOBILE_NETWORK_PAUSE_LIVE_TV");
        public final static Feature STATIONARY_REMOTE_SCHEDULER = new Feature("Stationary Remote Scheduling", "STATIONARY_REMOTE_SCHEDULER");
        public final static Feature STATIONARY_CATCHUP_TV = new Feature("Stationary CatchUp TV", "STATIONARY_CATCHUP_TV");
        public final static Feature STATIONARY_RESTART_TV = new Feature("Stationary Restart TV", "STATIONARY_RESTART_TV");
        public final static Feature STATIONARY_REVERSE_EPG = new Feature("Stationary Reverse EPG", "STATIONARY_REVERSE_EPG");
        public final static Feature STATIONARY_EPG = new Feature("Stationary EPG", "STATIONARY_EPG");
        public final static Feature STATIONARY_VOD_CATALOG = new Feature("Stationary VOD Catalog", "STATIONARY_VOD_CATALOG");
        public final static Feature STATIONARY_VIDEO_PLAYBACK = new Feature("Stationary Video playback", "STATIONARY_VIDEO_PLAYBACK");
        public final static Feature STATIONARY_RECOMMENDATIONS = new Feature("Stationary Recommendations", "STATIONARY_RECOMMENDATIONS");
        public final static Feature STATIONARY_NETWORK_PAUSE_LIVE_TV = new Feature("Stationary Network Pause Live TV", "STATIONARY_NETWORK_PAUSE_LIVE_TV");
        public final static Feature STATIONARY_SMART_HIGHLIGHTS = new Feature("Stationary Smart Highlights", "STATIONARY_SMART_HIGHLIGHTS");
        public final static Feature STATIONARY_REMOTE_ERROR_LOGGING = new Feature("Stationary Remote Error Logging", "STATIONARY_REMOTE_ERROR_LOGGING");
        public final static Feature CAST = new Feature("OTT Chromecast", "CAST");
        public final static Feature MXRECOMMENDATIONS = new Feature("MXRecommendations", "MXRECOMMENDATIONS");
        public final static Feature BRANDING = new Feature("Runtime Branding", "BRANDING");
        public final static Feature APP_LIBRARY = new Feature("App Library", "APP_LIBRARY");
        public final static Feature TOP_10 = new Feature("Top 10", "TOP_10");
        public final static Feature CATCHUP_TV = new Feature("CatchUp TV", "CATCHUP_TV");
        public final static Feature RESTART_TV = new Feature("Restart TV", "RESTART_TV");
        public final static Feature REMOTE_SCHEDULER = new Feature("Remote Scheduling", "REMOTE_SCHEDULER");
        public final static Feature NETWORK_PAUSE_LIVE_TV = new Feature("Network Pause Live TV", "NETWORK_PAUSE_LIVE_TV");
        public final static Feature PURCHASE_ALLOWED = new Feature("Purchase Allowed", "PURCHASE_ALLOWED");
        public final static Feature UX_ANALYTICS_ATV_V1 = new Feature("UX_ANALYTICS_ATV_V1", "UX_ANALYTICS_ATV_V1");
        public final static Feature UX_ANALYTICS_ATV_V2 = new Feature("UX_ANALYTICS_ATV_V2", "UX_ANALYTICS_ATV_V2");
        public final static Feature UX_ANALYTICS_ATV_V3 = new Feature("UX_ANALYTICS_ATV_V3", "UX_ANALYTICS_ATV_V3");
        public final static Feature UX_ANALYTICS_ATV_V4 = new Feature("UX_ANALYTICS_ATV_V4", "UX_ANALYTICS_ATV_V4");

        private final String mKey;
        private final String mCodeName;
        /**
         * Not final: the JSON constructor overwrites mParameter and mId on the shared constants,
         * so a constant shows whatever the most recent parse wrote.
         */
        private String mParameter;
        private int mId;

        /*package*/Feature(String key, String codeName) {
            mKey = key;
            mCodeName = codeName;
            // Only this constructor registers, so values() and getByKey see only the declared
            // constants.
            mStaticFeatures.add(this);
        }

        /*package*/Feature(String key, int id, String param) {
            // Builds a Feature for a name that matches no constant. The key doubles as the code
            // name, and it is not registered, so getByKey and values() never return it.
            mKey = key;
            mCodeName = key;
            mId = id;
            mParameter = param;
        }

        public static Collection<Feature> values() {
            // Returns the live registry rather than a copy, iterated in HashSet order, not
            // declaration order.
            return mStaticFeatures;
        }

        public String getKey() {
            return mKey;
        }

        public String getCodeName() {
            return mCodeName;
        }

        public String getParameter() {
            return mParameter;
        }

        public int getId() {
            return mId;
        }

        public static Feature getByKey(String key) {
            // Exact, case-sensitive key match first: "EPG" finds the constant, while "epg" falls
            // through and, lacking the prefix below, returns null.
            for (Feature f : Feature.values()) {
                if (f.getKey().equals(key)) {
                    return f;
                }
            }
            // keys such as CONCURRENT_STREAM_LIMIT10 map to CONCURRENT_STREAM_LIMIT
            if (key.startsWith(CONCURRENT_STREAM_LIMIT.mKey)) {
                return CONCURRENT_STREAM_LIMIT;
            }
            return null;
        }

        @Override
        public String toString() {
            // Yields Object's default form, the class name and the hex of hashCode(), which here
            // hashes the key, code name, parameter and id.
            return super.toString();
        }

        public void setParameter(String parameter) {
            mParameter = parameter;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Feature other = (Feature) obj;
            // All four fields must match, so a constant and a one-off Feature with the same key
            // differ if their id or parameter differ; has() on a constant succeeds because the
            // list holds that same object.
            return (mId == other.mId &&
                    Functions.equals(mKey, other.mKey) &&
                    Functions.equals(mCodeName, other.mCodeName) &&
                    Functions.equals(mParameter, other.mParameter));
        }

        @Override
        public int hashCode() {
            return Functions.hash(mKey, mCodeName, mParameter, mId);
        }
    }

    /**
     * ArrayList of features whose add refuses parameter-bearing features that have no parameter.
     */
    public static class FeatureList extends ArrayList<Feature> {

        private static final long serialVersionUID = 1L;

        /*package*/FeatureList() {
            super();
        }

        /*package*/FeatureList(int capacity) {
            super(capacity);
        }

        /*package*/FeatureList(FeatureList list) {
            super(list);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality rests only on the summed element hashes, so lists holding the same features
            // in any order compare equal.
            return obj instanceof FeatureList && hashCode() == obj.hashCode();
        }

        @Override
        public int hashCode() {
            // The sum ignores order, and int overflow simply wraps.
            int hash = 0;
            for (Feature feature : this) {
                hash += feature.hashCode();
            }
            return hash;
        }

        @Override
        public boolean add(Feature feature) {
            // Membership is by identity with the shared constants, so the id and parameter do not
            // affect this check.
            if (requiresParameter(feature) && TextUtils.isEmpty(feature.getParameter())) {
                ItvLog.e(TAG, "Feature " + feature + " is missing required parameter");
                return false;
            }

            return super.add(feature);
        }
    }

    /**
     * Features that need a parameter: FeatureList.add refuses them without one, and
     * filterDependencies persists their values.
     */
    private final static Set<Feature> FEATURES_WITH_PARAMETERS = new HashSet<Feature>();

    static {
        FEATURES_WITH_PARAMETERS.add(Feature.CAST);
        FEATURES_WITH_PARAMETERS.add(Feature.CONCURRENT_STREAM_LIMIT);
    }

    private static boolean requiresParameter(Feature feature) {
        // Loops instead of calling contains so the test uses ==, which the mutable id and
        // parameter on the constants cannot affect.
        for (Feature f : FEATURES_WITH_PARAMETERS) {
            if (f == feature) {
                return true;
            }
        }
        return false;
    }

    private final ItvSession session;
    /**
     * Never null once a constructor finishes, because both constructors end in setFeatures, which
     * always assigns a new list.
     */
    private FeatureList mCurrentFeatureSet;

    private void saveFeatureParamToSharedPrefs(Feature feature, String param) {
        // apply() commits the edit asynchronously, so the value is in memory at once but may reach
        // disk later.
        PreferenceManager.getDefaultSharedPreferences(session.getContext()).edit()
                .putString(getFeatureSharedPrefsKey(feature), param).apply();
    }

    public static String getFeatureParamFromSharedPrefs(Context context, Feature feature) {
        // Returns null when no value was ever saved for this feature.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(getFeatureSharedPrefsKey(feature), null);
    }

    private static String getFeatureSharedPrefsKey(Feature feature) {
        // For CAST the key is "ServicePackage_CAST".
        return ServicePackage.class.getSimpleName() + '_' + feature.getCodeName();
    }

    public ServicePackage(ServicePackage source) {
        // Shares the source's session but copies its features into a new list (same Feature
        // objects), and re-runs filterDependencies, which saves the parameters again.
        session = source.session;
        setFeatures(source.mCurrentFeatureSet);
    }

    public ServicePackage(JSONArray featuresJson) {
        // The session comes from the singleton, not from a caller.
        session = ItvSession.getInstance();
        FeatureList list = new FeatureList();
        Feature f;
        // A null array yields an empty feature list rather than an error.
        if (featuresJson != null) {
            for (int i = 0, len = featuresJson.length(); i < len; i++) {
                JSONObject feature = featuresJson.optJSONObject(i);
                // Entries that are not JSON objects are skipped without logging.
                if (feature != null) {
                    // optString gives "" when "name" is absent, so getByKey never receives null
                    // here.
                    String name = feature.optString("name");
                    f = Feature.getByKey(name);
                    // A missing "id" becomes 0.
                    final int id = feature.optInt("id");
                    // A missing "parameter" becomes "", and surrounding whitespace is removed
                    // before the FeatureList check.
                    final String param = feature.optString("parameter", "").trim();
                    if (f != null) {
                        // Writes onto the shared constant, so every ServicePackage holding this
                        // constant now sees this id and parameter.
                        f.mId = id;
                        f.setParameter(param);
                    } else {
                        f = new Feature(name, id, param);
                    }
                    // Goes through FeatureList.add, so a CAST or CONCURRENT_STREAM_LIMIT entry
                    // with an empty parameter is dropped here.
                    list.add(f);
                }
            }
        }
        setFeatures(list);
        // The list's toString prints each Feature in Object's default form.
        ItvLog.d(TAG, mCurrentFeatureSet.toString());
    }

    boolean hasRemoteScheduler() {
        // Device types are compared case-sensitively: "MOBILE" and "STB" in upper case,
        // "stationary" in lower case; any other value is handled like a mobile device.
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.MOBILE_REMOTE_SCHEDULER);
            case "STB":
                return has(Feature.REMOTE_SCHEDULER);
            case "stationary":
                return has(Feature.STATIONARY_REMOTE_SCHEDULER);
            default:
                return has(Feature.MOBILE_REMOTE_SCHEDULER);
        }
    }

    boolean hasCatchUp() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.MOBILE_CATCHUP_TV);
            case "STB":
                return has(Feature.CATCHUP_TV);
            case "stationary":
                return has(Feature.STATIONARY_CATCHUP_TV);
            default:
                return has(Feature.MOBILE_CATCHUP_TV);
        }
    }

    boolean hasRestartTV() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.MOBILE_RESTART_TV);
            case "STB":
                return has(Feature.RESTART_TV);
            case "stationary":
                return has(Feature.STATIONARY_RESTART_TV);
            default:
                return has(Feature.MOBILE_RESTART_TV);
        }
    }

    boolean hasReverseEPG() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.MOBILE_REVERSE_EPG);
            case "STB":
                // On STB, reverse EPG follows the CATCHUP_TV feature.
                return has(Feature.CATCHUP_TV);
            case "stationary":
                return has(Feature.STATIONARY_REVERSE_EPG);
            default:
                return has(Feature.MOBILE_REVERSE_EPG);
        }
    }

    boolean hasEPG() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.EPG);
            case "STB":
                // STB reports EPG whatever the package holds, as it does for VOD, playback and
                // recommendations below.
                return true;
            case "stationary":
                return has(Feature.STATIONARY_EPG);
            default:
                return has(Feature.EPG);
        }
    }

    boolean hasGoogleAnalyticFeature(Feature feature) {
        // True only when the feature is assigned and the app's enable_google_analytics_reporting
        // resource is true.
        return has(feature) &&
                session.getContext().getResources().getBoolean(R.bool.enable_google_analytics_reporting);
    }

    boolean hasVODCatalog() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.VOD);
            case "STB":
                return true;
            case "stationary":
                return has(Feature.STATIONARY_VOD_CATALOG);
            default:
                return has(Feature.VOD);
        }
    }

    boolean hasPlayback() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.PLAYBACK);
            case "STB":
                return true;
            case "stationary":
                return has(Feature.STATIONARY_VIDEO_PLAYBACK);
            default:
                return has(Feature.PLAYBACK);
        }
    }

    boolean hasRecommendations() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.RECOMMENDATIONS);
            case "STB":
                return true;
            case "stationary":
                return has(Feature.STATIONARY_RECOMMENDATIONS);
            default:
                return has(Feature.RECOMMENDATIONS);
        }
    }

    boolean hasNPLT() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.MOBILE_NETWORK_PAUSE_LIVE_TV);
            case "STB":
                return has(Feature.NETWORK_PAUSE_LIVE_TV);
            case "stationary":
                return has(Feature.STATIONARY_NETWORK_PAUSE_LIVE_TV);
            default:
                // Unlike most queries here, an unrecognised device type gets no network pause.
                return false;
        }
    }

    boolean hasSmartHighlights() {
        // The app resource flag is checked before the package, so a false flag hides the feature
        // even when it is assigned.
        if (!session.getContext().getResources().getBoolean(R.bool.enable_smart_highlights_feature)) {
            return false;
        }

        return hasSmartHighlightsService();
    }

    boolean hasSmartHighlightsService() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.MOBILE_SMART_HIGHLIGHTS);
            default:
                // Every type other than "MOBILE", including "STB" and unknown values, uses the
                // stationary feature.
                return has(Feature.STATIONARY_SMART_HIGHLIGHTS);
        }
    }

    boolean hasRemoteErrorLogging() {
        switch (session.getServiceDeviceType()) {
            case "STB":
            case "stationary":
                // STB and stationary devices share the stationary error-logging feature; all other
                // types get false.
                return has(Feature.STATIONARY_REMOTE_ERROR_LOGGING);
            default:
                return false;
        }
    }

    boolean hasOldStreamManagement() {
        if (has(Feature.CONCURRENT_STREAM_LIMIT)) {
            try {
                // Reads the shared constant, which holds the last parsed parameter. "2" gives
                // true, while "0" gives false, and so does "x", whose parse failure is caught.
                return Integer.parseInt(Feature.CONCURRENT_STREAM_LIMIT.getParameter()) > 0;
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return false;
    }

    boolean hasStreamsaverDisable() {
        return has(Feature.DISABLE_STOPSTREAM);
    }

    boolean hasPurchaseAllowed() {
        return has(Feature.PURCHASE_ALLOWED);
    }

    boolean hasTop10() {
        return has(Feature.TOP_10);
    }

    boolean hasWatchTogether() {
        switch (session.getServiceDeviceType()) {
            case "MOBILE":
                return has(Feature.MOBILE_WATCH_TOGETHER);
            default:
                return false;
        }
    }

    boolean hasLaunchFullscreen() {
        return has(Feature.LAUNCH_FULLSCREEN);
    }

    boolean hasBackExitsApp() {
        return has(Feature.BACK_EXITS_APP);
    }

    private void filterDependencies() {
        // If a feature's parent is removed - remove the feature as well
        if (!has(Feature.MSE)) {
            // remove() runs filterDependencies again; the nested call stops because SOFT_REMOTE is
            // then absent, and it finishes before the loop below starts iterating.
            remove(Feature.SOFT_REMOTE);
        }

        // Runs after every change to the list, so stored parameters track the current package.
        for (Feature feature : mCurrentFeatureSet) {
            if (requiresParameter(feature)) {
                saveFeatureParamToSharedPrefs(feature, feature.getParameter());
            }
        }
    }

    boolean has(Feature feature) {
        // contains relies on Feature.equals, so passing a constant matches the identical object
        // stored in the list.
        return mCurrentFeatureSet.contains(feature);
    }

    boolean remove(Feature feature) {
        // A successful removal re-runs the dependency filter and persistence.
        if (mCurrentFeatureSet.remove(feature)) {
            filterDependencies();
            return true;
        }
        return false;
    }

    boolean add(Feature feature) {
        if (!has(feature)) {
            // FeatureList.add can still refuse a parameter-bearing feature that lacks its
            // parameter.
            mCurrentFeatureSet.add(feature);

            filterDependencies();
            return true;
        }
        return false;
    }

    public boolean hasFeatureWithId(int featureId) {
        // Features parsed without an "id" carry 0, so hasFeatureWithId(0) matches them.
        if (mCurrentFeatureSet != null && !mCurrentFeatureSet.isEmpty()) {
            for (Feature f : mCurrentFeatureSet) {
                if (f.mId == featureId) {
                    return true;
                }
            }
        }

        return false;
    }

    private void setFeatures(List<Feature> features) {
        if (features == null) {
            features = new FeatureList();
        }
        // Presized to the input. ArrayList.addAll copies elements without calling add, so
        // FeatureList's parameter check does not run here; the JSON constructor applied it when
        // building its list.
        mCurrentFeatureSet = new FeatureList(features.size());
        mCurrentFeatureSet.addAll(features);

        filterDependencies();
    }

    private void setFeatures(Feature... features) {
        // Arrays.asList wraps the varargs array, which setFeatures then copies.
        setFeatures(Arrays.asList(features));
    }

    public FeatureList getAssignedFeatures() {
        // Returns the live list, not a copy; changes made through it skip filterDependencies and
        // parameter saving.
        return mCurrentFeatureSet;
    }

    public String getSubscribedServicesIdList() {
        // Ids are joined in list order: features with ids 3 and 7 give "3,7", and an empty list
        // gives "".
        StringBuilder idList = new StringBuilder();
        for (Feature feature : mCurrentFeatureSet) {
            if (idList.length() > 0) {
                idList.append(',');
            }
            idList.append(feature.mId);
        }
        return idList.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ServicePackage) {
            // Delegates to FeatureList.equals, so two packages are equal when their summed feature
            // hashes match, regardless of order.
            return ((ServicePackage) o).mCurrentFeatureSet.equals(mCurrentFeatureSet);
        }
        return false;
    }
}
