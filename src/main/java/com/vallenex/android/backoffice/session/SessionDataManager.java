/*
 * Keeps per-session login state: the edge manager's session and customer results, the subscribed
 * ServicePackage, the current account, and shared promises for tokens, settings and app-library
 * data. Callers log in through getSession or getGuestSession, then call getCustomer, which fills
 * customerResult and builds mServices. Many has* checks return false until mServices exists, while
 * others read the edge manager's session result and need a session first. Each promise field is
 * created once and reused, and several forget only failures so a later call retries. resync adopts
 * another instance's state by reference.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.CustomerResult;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UserAddress;
import com.vallenex.android.backoffice.configurables.VideoQualityLevel;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.models.CustomerTokens;
import com.vallenex.android.models.ThinkStuffSettings;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding one ItvEdgeManager, built in the constructor with a back-reference to this
 * manager; every server call here goes through that edge manager.
 */
@SuppressWarnings("WeakerAccess")
public class SessionDataManager implements Singleton {

    private static final String TAG = "SessionDataManager";

    /**
     * Key read from the default shared preferences by isCastEnabled; a missing key counts as
     * enabled.
     */
    public static final String CAST_ENABLED = "castEnabled";

    public static final int DEFAULT_HTTP_PORT = 7780;
    public static final int DEFAULT_HTTPS_PORT = 4446;

    /**
     * Used to determine if binge autoplay was disabled on server side.
     */
    private static final int BINGE_DISABLED = 0;
    /**
     * Used to determine if there is no limit to the binge episode count or binge session duration
     */
    public static final int BINGE_NO_LIMIT = -1;

    /**
     * Provides the network bus for the promises built here, and the context and feature managers
     * read by isPpvEnabled and hasAnyFeature.
     */
    private final ItvSession session;

    /**
     * Registry filled by onDataManagerInstantiated, holding each root at most once by equals;
     * getRootObject scans it in insertion order.
     */
    private final List<ItvRootObject> rootList = new ArrayList<>();
    /**
     * Created on first access by the getApps*Root methods; resync invalidates this instance's
     * roots before taking the other instance's roots.
     */
    private ItvParentObject mAppRoot, mAppStripeRoot, mAppVodRoot;
    /**
     * Created on first call to getApplicationLibraryItems and fully forgotten by resync before it
     * is replaced.
     */
    private Promise<List<CommonInfo>> mAppLibraryItemsPromise;
    /**
     * Stored as given by setFeatures and carried across by resync.
     */
    private ServicePackage.Feature[] hardcodedFeatures = null;
    private final ItvEdgeManager mDeviceManager;
    /**
     * -1 means no local override; onAccountCompleted pushes only values of 0 or more into the
     * session result.
     */
    private int reverseEpgDays = -1;
    private DetailedInfoProvider mInfoProvider;
    private Locale currentLocale = null;
    private final SharedPreferences appSharedPrefs;
    /**
     * Assumed true until setHasGooglePlayServices says otherwise; false turns off cast in
     * hasCastIntegration and hasBothCastAndMse and lets hasMultiScreen pass when MSE is present.
     */
    private boolean hasGooglePlayServices = true;
    /**
     * When true, hasMultiScreen, hasCastIntegration, hasBothCastAndMse, hasLaunchFullscreen and
     * hasPlayback all return false, whatever the service package holds.
     */
    private boolean mIsAnonymousLogin;

    /**
     * Null until getCustomer succeeds; getCurrency, getUserAddress, isDefaultParentalControl,
     * getCurrencyFormatter and isCurrencyPrefixed read it without a null check, so they need
     * getCustomer first.
     */
    private CustomerResult customerResult = null;

    /**
     * Lazily created, shared promises; resync copies them by reference, so two managers can end up
     * sharing the same promise.
     */
    private Promise<String> mVuidPromise;
    private Promise<ThinkStuffSettings> thinkStuffPromise;
    private Promise<List<VideoQualityLevel>> videoQualityLevelsPromise;
    private PagerPromise<List<CommonInfo>> appListPromise;
    private Promise<JSONObject> tokenDataPromise;
    private Promise<String> tokenPromise;

    /**
     * Built by getCustomer from the customer's subscribed services; requestFeature and
     * removeCastFeature change it in place until the next forced getCustomer replaces it.
     */
    private ServicePackage mServices;
    /**
     * Compared with the username in getSession to skip a repeated login for the same account.
     */
    private String accountId;
    private ProvisionCredentialsResult currentProvisionCredentialsResult;
    private UserAccountObject currentAccount;
    private String parentalUnlock;
    private String deviceId;
    /**
     * Written by the getToken chain with the multiscreen block of the token data, including the
     * added mscs address.
     */
    private JSONObject mscsData;

    private final Context context;

    /**
     * Login types keyed by lowercase strings; lookup by string ignores case.
     */
    public enum UsernameType {
        ACCOUNT_ID("accountid"),
        CUSTOMER_ID("customerid"),
        CVA("cva"),
        RS_ID("rsid"),
        UNDEFINED("undefined"),
        ETI_TVID("etitvid"),
        SSO("sso"),
        COGNITO("cognito");

        public final String value;

        UsernameType(String value) {
            this.value = value;
        }

        /**
         * Returns the first constant whose value matches ignoring case, so "COGNITO" and "cognito"
         * both give COGNITO; an unknown string or null throws IllegalArgumentException, because
         * equalsIgnoreCase(null) is false for every constant.
         */
        public static UsernameType getByValue(String value) {
            for (UsernameType type : UsernameType.values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(value + " is not a valid login type");
        }

        /**
         * Maps each string in order to the same index of the result; one invalid entry throws and
         * no array is returned, while an empty argument list gives an empty array.
         */
        public static UsernameType[] getByValues(String... values) {
            final UsernameType[] result = new UsernameType[values.length];
            for (int i = 0, length = values.length; i < length; i++) {
                result[i] = getByValue(values[i]);
            }
            return result;
        }
    }

    /**
     * Reads the default shared preferences once here; the edge manager is created last and gets
     * this instance, which is not fully set up until the constructor returns.
     */
    public SessionDataManager(Context context, String serverUrl, String hardcodedLOBvalue, boolean decryptNeeded, ItvSession session) {
        this.context = context;
        this.session = session;

        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mDeviceManager = new ItvEdgeManager(serverUrl, hardcodedLOBvalue, decryptNeeded, session, this);
    }

    /**
     * Returns the runtime class, so a subclass instance reports its own class rather than
     * SessionDataManager.
     */
    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    /**
     * Applies a locally set reverse EPG day count over the server value; for example
     * setReverseEpgDays(7) then this call makes getReverseEpg report 7, while the default -1
     * leaves the server's value alone. Needs a session result when an override is set.
     */
    public void onAccountCompleted() {
        if (reverseEpgDays >= 0) {
            mDeviceManager.getSessionResult().setReverseEpg(reverseEpgDays);
        }
    }

    public void onDataManagerInstantiated(ItvRootObject root) {
        if (!rootList.contains(root)) rootList.add(root);
    }

    /**
     * Linear scan that returns the first root of the given type, or null when none has registered.
     */
    public ItvRootObject getRootObject(ItvObjectType type) {
        for (ItvRootObject root : rootList) {
            if (root.getType() == type) return root;
        }
        return null;
    }

    /**
     * The three app roots differ only in the two boolean flags passed, (false, true) here, (true,
     * false) for the stripe root and (false, false) for the plain root, and each is built once per
     * instance.
     */
    public ItvParentObject getAppsVodRoot() {
        if (mAppVodRoot == null) {
            mAppVodRoot = new AppLibraryItem.AppLibraryRoot(context, false, true);
        }
        return mAppVodRoot;
    }

    public ItvParentObject getAppsStripeRoot() {
        if (mAppStripeRoot == null) {
            mAppStripeRoot = new AppLibraryItem.AppLibraryRoot(context, true, false);
        }
        return mAppStripeRoot;
    }

    public ItvParentObject getAppsRoot() {
        if (mAppRoot == null) {
            mAppRoot = new AppLibraryItem.AppLibraryRoot(context, false, false);
        }
        return mAppRoot;
    }

    /**
     * Asks the app root for its paging promise on every call and keeps the latest one; a failed
     * page load is forgotten so the next access reloads it, while a success stays cached.
     */
    public PagerPromise<List<CommonInfo>> getAppListPromise() {
        appListPromise = getAppsRoot().getPagingPromise();
        appListPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        return appListPromise;
    }

    /**
     * Used to retrieve an App from application library.
     *
     * @param appId application library id
     * @return AppLibraryItem with the specified id if exists in application library, null otherwise.
     */
    public AppLibraryItem getAppById(String appId) throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks the calling thread until the paging promise settles and rethrows its failure or
        // timeout; the raw cast treats each loaded child as an AppLibraryItem. appId must be
        // non-null because equals is called on it, and the first item with a matching id wins.
        final List<AppLibraryItem> apps = (List) SyncAdapter.valueForPromise(getAppsRoot().getPagingPromise());

        for (AppLibraryItem app : apps) {
            if (appId.equals(app.getId())) {
                return app;
            }
        }

        return null;
    }

    public boolean hasRS() {
        // Needs the edge manager's session result; before getCustomer only the rs end point
        // decides, afterwards the remote scheduler service must also be subscribed.
        boolean found = mDeviceManager.getSessionResult().getEndPoint(EndPoint.Id.rs) != null;
        return null != mServices ? mServices.hasRemoteScheduler() && found : found;
    }

    /**
     * This function actually means the device is allowed to report analytics back to server
     * according to the server configuration of end points
     *
     * @return whether the device is allowed to report analytics back to server
     */
    public boolean hasAnalytics() {
        // Needs a session result; getAnalyticsData reads the same end point and relies on it being
        // present.
        return mDeviceManager.getSessionResult().getEndPoint(EndPoint.Id.analytics) != null;
    }

    public boolean hasMSCS() {
        return mDeviceManager.getSessionResult().getEndPoint(EndPoint.Id.mscs) != null;
    }

    /**
     * With no service package yet this returns true unless anonymous. With one, MSE must be
     * subscribed and cast must not be in use: for example MSE plus CAST with Play Services and the
     * cast preference on gives false, and turning the preference off gives true, mirroring
     * hasCastIntegration.
     */
    public boolean hasMultiScreen() {
        if (isAnonymousLogin()) {
            return false;
        }
        boolean result = true;

        if (mServices != null) {
            result = mServices.has(ServicePackage.Feature.MSE)
                    && (!mServices.has(ServicePackage.Feature.CAST)
                    || !hasGooglePlayServices
                    || !isCastEnabled());
        }

        return result;
    }

    /**
     * The castDeviceId passed by the first call is the one the lookup captures; later calls return
     * the same promise and do not read their argument.
     */
    public Promise<String> getVuid(final String castDeviceId) {

        if (mVuidPromise == null) {

            mVuidPromise = session.getBus().network.makePromise(new Callable<Promise<String>>() {
                @Override
                public Promise<String> call() throws Exception {
                    final String castCustId = getEdgeManager().getDeviceVuId(castDeviceId);
                    return Promise.forValue(castCustId);
                }
            });
        }

        // Only a failed lookup is dropped, so the next access runs it again, while a resolved ID
        // stays cached for the life of the promise.
        mVuidPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);

        return mVuidPromise;
    }

    public Promise<JSONObject> getTokenData() {

        // Created once from the edge manager; unlike the vuid and settings promises, no
        // forgetResult is applied here.
        if (tokenDataPromise == null) {
            tokenDataPromise = getEdgeManager().generateTokenPromise();
        }

        return tokenDataPromise;
    }

    public Promise<String> getToken() {

        if (tokenPromise == null) {

            // Derives the token from the cached token data: takes the multiscreenData object, adds
            // the mscs end point URL under multiScreenAddress, stores it through setMscsData and
            // returns its token string. A JSONException is rethrown unchecked from inside the
            // chain.
            tokenPromise = getTokenData().then(new Functions.F1<String, JSONObject>() {
                @Override
                public String apply(JSONObject tokenDataJson) {

                    try {
                        final JSONObject multiscreenData = tokenDataJson.getJSONObject("multiscreenData");
                        final String address = mDeviceManager.getSessionResult().getEndPointUrl(EndPoint.Id.mscs);
                        // getJSONObject returns the nested object itself, so this put also changes
                        // the object held inside the cached token data result.
                        multiscreenData.put("multiScreenAddress", address);

                        setMscsData(multiscreenData);
                        return multiscreenData.getString("token");

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            });

        }

        return tokenPromise;
    }

    public String[] getPreferredAudio() {
        // Needs setCurrentAccount to have been given a non-null account, as do
        // getPreferredSubtitles, getParentalData, isPinRequired and isVodPurchaseShared.
        return currentAccount.getPreferredAudio();
    }

    public String[] getPreferredSubtitles() {
        return currentAccount.getPreferredSubtitles();
    }

    // old stream management applies only when the session has no prm end point
    public boolean hasOldStreamManagement() {
        // Each link in the chain is checked before it is dereferenced, so this returns false
        // instead of throwing before the customer or session is loaded.
        return mServices != null && mServices.hasOldStreamManagement()
                && getEdgeManager() != null
                && getEdgeManager().getSessionResult() != null
                && getEdgeManager().getSessionResult().getEndPoint(EndPoint.Id.prm) == null;
    }

    /**
     * This and the plain service checks below return false while mServices is null, that is,
     * before getCustomer has run.
     */
    public boolean hasStreamsaverDisable() {
        return null != mServices && mServices.hasStreamsaverDisable();
    }

    public boolean hasPurchaseAllowed() {
        return null != mServices && mServices.hasPurchaseAllowed();
    }

    public boolean hasTop10() {
        return null != mServices && mServices.hasTop10();
    }

    public boolean hasLaunchFullscreen() {
        return null != mServices
                && mServices.hasLaunchFullscreen()
                && !isAnonymousLogin(); // Anonymous Login does not support fullscreen
    }

    public boolean hasBackExitsApp() {
        return null != mServices && mServices.hasBackExitsApp();
    }

    public int getQuotaWarningPercent() {
        // Reads the session result directly, so it needs a session but not a customer.
        return mDeviceManager.getSessionResult().getQuotaWarningThreshold();
    }

    public boolean hasRecommendations() {
        return null != mServices && mServices.hasRecommendations();
    }

    @SuppressWarnings("unused")
    public boolean hasLiveTv() {
        return null != mServices && mServices.hasEPG();
    }

    @SuppressWarnings("unused")
    public boolean hasVod() {
        // customerResult is read only after mServices proved non-null, and getCustomer sets both
        // together.
        return null != mServices && mServices.hasVODCatalog() && customerResult.isEnableVOD();
    }

    /**
     * @return true if parental restrictions are on (applying), false otherwise
     */
    @SuppressWarnings("unused")
    public boolean isDefaultParentalControl() {
        // Throws if getCustomer has not yet filled customerResult.
        return customerResult.getParentalControlOn();
    }

    @SuppressWarnings("unused")
    public boolean hasPlayback() {
        return null != mServices && mServices.hasPlayback() && !isAnonymousLogin();
    }

    @SuppressWarnings("unused")
    public boolean hasAnyFeature() {
        // Each service also needs its manager on the session, for example VOD counts only when the
        // VOD storefront manager exists.
        return (hasVod() && session.getVodStorefrontManager() != null)
                || (hasLiveTv() && session.getEpg() != null)
                || (hasRS() && session.getRecordings_v3() != null);
    }

    public boolean hasAnyService() {
        // Unlike hasAnyFeature this ignores the session's managers; hasRS still needs a session
        // result.
        return hasVod() || hasLiveTv() || hasRS();
    }

    public String getIpAddress() {
        return mDeviceManager.getDeviceData().getIpAddress();
    }

    public String getMacAddress() {
        return mDeviceManager.getDeviceData().getMacAddress();
    }

    public boolean isBingeEnabled() {
        // Binge autoplay is off only when either limit equals 0; BINGE_NO_LIMIT (-1) counts as on.
        // For example a count of 0 with 3600 seconds gives false, and -1 with -1 gives true.
        return mDeviceManager.getSessionResult().getLimitAutoPlayEpisodesCount() != BINGE_DISABLED &&
                mDeviceManager.getSessionResult().getLimitAutoPlayTime() != BINGE_DISABLED;
    }

    /**
     * This function returns the count of episodes for an Autoplay binge session
     *
     * @return the count of episodes for an Autoplay binge session
     */
    public int getBingeAutoplayEpisodesCount() {
        // Passes the server value through, so it may be BINGE_NO_LIMIT.
        return mDeviceManager.getSessionResult().getLimitAutoPlayEpisodesCount();
    }

    /**
     * This function returns the time limit for an Autoplay binge session
     * expressed in seconds
     *
     * @return the time limit for an Autoplay binge session expressed in seconds
     */
    public long getBingeAutoplayTimeLimitSeconds() {
        return mDeviceManager.getSessionResult().getLimitAutoPlayTime();
    }


    public final boolean hasReverseEpg() {
        // Both a subscribed reverse EPG service and a positive day count are required; a count of
        // 0 alone disables it.
        return (null != mServices && mServices.hasReverseEPG())
                && (mDeviceManager.getSessionResult().getReverseEpg() > 0);
    }

    public boolean hasGoogleAnalyticFeature() {
        // True when any of the four UX analytics feature versions is present.
        return null != mServices && (mServices.hasGoogleAnalyticFeature(ServicePackage.Feature.UX_ANALYTICS_ATV_V1)
                || mServices.hasGoogleAnalyticFeature(ServicePackage.Feature.UX_ANALYTICS_ATV_V2)
                || mServices.hasGoogleAnalyticFeature(ServicePackage.Feature.UX_ANALYTICS_ATV_V3)
                || mServices.hasGoogleAnalyticFeature(ServicePackage.Feature.UX_ANALYTICS_ATV_V4));
    }

    public boolean hasRestartTv() {
        return null != mServices && mServices.hasRestartTV();
    }

    public boolean hasCatchupTV() {
        return null != mServices && mServices.hasCatchUp();
    }

    public boolean hasSmartHighlights() {
        return null != mServices && mServices.hasSmartHighlights();
    }

    public boolean hasSmartHighlightsService() {
        return null != mServices && mServices.hasSmartHighlightsService();
    }

    @SuppressWarnings("unused")
    public boolean hasRemoteErrorLogging() {
        return null != mServices && mServices.hasRemoteErrorLogging();
    }

    public boolean hasNetworkPauseLTV() {
        return mServices != null && mServices.hasNPLT();
    }

    public boolean hasBothCastAndMse() {
        // Needs both features, Play Services and a non-anonymous login; the cast preference is not
        // consulted here, unlike hasCastIntegration.
        return null != mServices && hasGooglePlayServices &&
                mServices.has(ServicePackage.Feature.CAST)
                && mServices.has(ServicePackage.Feature.MSE)
                && !isAnonymousLogin(); // Anonymous Login setup configures only cast OR MSE, not both.
    }

    public boolean hasCastIntegration() {
        if (isAnonymousLogin()) {
            return false;
        }
        // Cast is used when CAST is subscribed with Play Services and either MSE is absent or the
        // user left cast enabled; CAST without MSE gives true whatever the preference says.
        return null != mServices && hasGooglePlayServices &&
                mServices.has(ServicePackage.Feature.CAST)
                && (!mServices.has(ServicePackage.Feature.MSE) || isCastEnabled());
    }

    public String getSubscribedServicesIdList() {
        // Throws if getCustomer has not yet built mServices.
        return mServices.getSubscribedServicesIdList();
    }

    public void setHasGooglePlayServices(boolean hasGooglePlayServices) {
        this.hasGooglePlayServices = hasGooglePlayServices;
    }

    private boolean isCastEnabled() {
        return appSharedPrefs.getBoolean(CAST_ENABLED, true);
    }

    /**
     * Returns false when no service package exists; otherwise returns what the package's remove
     * reports.
     */
    public boolean removeCastFeature() {
        return mServices != null && mServices.remove(ServicePackage.Feature.CAST);
    }

    public long getReverseEpgMillis() {
        // Converts the effective day count, for example 7 days gives 604800000 ms, and 0 when
        // reverse EPG is off.
        return TimeUnit.DAYS.toMillis(getReverseEpgDays());
    }

    public int getReverseEpgDays() {
        // Gives 0 unless hasReverseEpg holds, so a server count is hidden when the service is not
        // subscribed.
        return hasReverseEpg() ? mDeviceManager.getSessionResult().getReverseEpg() : 0;
    }

    @SuppressWarnings("unused")
    public int getForwardEpgDays() {
        return mDeviceManager.getSessionResult().getFutureEpg();
    }

    public String getCurrency() {
        // Throws if getCustomer has not yet filled customerResult.
        return getCustomerResult().getCurrencySymbol();
    }

    @SuppressWarnings("unused")
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCustomerId() {
        // Null-safe, unlike most customerResult getters here.
        return customerResult != null ? customerResult.getCustomerId() : null;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Used to retrieve information for customer's user address.
     *
     * @return UserAddress object containing customer's address information
     */
    public UserAddress getUserAddress() {
        return customerResult.getUserAddress();
    }

    public boolean isPpvEnabled() {
        // The conditions run in order so the session result and customerResult are checked for
        // null before their PPV flags are read; the app resource flag, the server system flag and
        // the customer flag must all be true.
        return session.getContext().getResources().getBoolean(R.bool.enable_ppv) &&
                mDeviceManager.getSessionResult() != null &&
                customerResult != null && mDeviceManager.getSessionResult().getSystemEnabledPPV() &&
                customerResult.isEnablePPV();
    }

    private void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Also replaces accountId with the account's ID, and null clears it, so the next getSession
     * call for any username reaches the server.
     */
    public void setCurrentAccount(UserAccountObject currentAccount) {
        ItvLog.d(TAG, "setCurrentAccount() called with: (account: " + currentAccount + ")");
        this.currentAccount = currentAccount;
        this.setAccountId(currentAccount != null ? currentAccount.getAccountId() : null);
    }

    public UserAccountObject getCurrentAccount() {
        return currentAccount;
    }

    public void setParentalUnlockString(String parentalUnlockString) {
        this.parentalUnlock = parentalUnlockString;
    }

    public String getParentalUnlockString() {
        return parentalUnlock;
    }

    public String getRegionId() {
        // Null-safe: returns null until getCustomer has run.
        return customerResult != null ? customerResult.getLocalizationId() : null;
    }

    public void setMscsData(JSONObject mscsData) {
        this.mscsData = mscsData;
    }

    public JSONObject getMscsData() {
        return mscsData;
    }

    public JSONObject getParentalData() {
        return currentAccount.getParentalData();
    }

    public String getServerVersion() {
        return mDeviceManager.getSessionResult().getServerVersion();
    }

    public boolean isPinRequired() {
        return currentAccount.requiresPin();
    }

    public JSONObject getAnalyticsData() {
        // Throws unless the analytics end point exists; check hasAnalytics first.
        return mDeviceManager.getSessionResult().getEndPoint(EndPoint.Id.analytics).getParameters();
    }

    public DecimalFormat getCurrencyFormatter() {
        return customerResult.getCurrencyFormatter();
    }

    /**
     * Currency symbol could be displayed before OR after a spo of value.
     * <p/>
     * ie:
     * <p/>
     * $ 200 (prefixed)
     * 200 € (not prefixed)
     *
     * @return whether currency symbol should be prefixed
     */
    public boolean isCurrencyPrefixed() {
        return customerResult.isCurrencyPrefixed();
    }


    /**
     * Purchases are shared unless recordings are private for the current account.
     *
     * @return whether purchase is shared for this account or not.
     */
    public boolean isVodPurchaseShared() {
        // Purchases count as shared exactly when the account's recordings are not private.
        return !currentAccount.isRecordPrivate();
    }

    public boolean hasSoftRemote() {
        return null != mServices && mServices.has(ServicePackage.Feature.SOFT_REMOTE);
    }

    public boolean hasWatchTogether() {
        return null != mServices && mServices.hasWatchTogether();
    }

    /**
     * Adds the feature when mustHave is true, otherwise removes it, and returns the package's
     * result; returns false before getCustomer. A later forced getCustomer rebuilds mServices and
     * drops these edits.
     */
    public boolean requestFeature(ServicePackage.Feature feature, boolean mustHave) {
        if (mServices != null) {
            if (mustHave) {
                return mServices.add(feature);
            } else {
                return mServices.remove(feature);
            }
        }
        return false;
    }

    /**
     * Keeps the varargs array as passed.
     */
    public void setFeatures(ServicePackage.Feature... feature) {
        this.hardcodedFeatures = feature;
    }

    public void setReverseEpgDays(int days) {
        reverseEpgDays = days;
    }

    public DetailedInfoProvider getInfoProvider() {
        // Built once and reused until ensureLocale clears it.
        if (mInfoProvider == null) {
            mInfoProvider = new DetailedInfoProvider(context, this);
        }
        return mInfoProvider;
    }

    private void ensureLocale() {
        // Compares Locale instances by reference; whenever the default Locale object changes, the
        // cached info provider is dropped so the next getInfoProvider builds one for the new
        // locale.
        if (currentLocale != Locale.getDefault()) {
            currentLocale = Locale.getDefault();
            mInfoProvider = null; // recreate info provider with new locale
        }
    }

    public void getSession(String username, String password, boolean forceRefresh) throws JSONException, EdgeCommException, IOException {
        // Calls the server when the username differs from the stored account ID, no session exists
        // yet, or a refresh is forced; username must be non-null. accountId is stored only after
        // the edge call returns, so a thrown error leaves it unchanged and the next call retries.
        if (!username.equals(getAccountId()) || mDeviceManager.getSessionResult() == null || forceRefresh) {

            mDeviceManager.getSession(username, password);
            setAccountId(username);

        } else {
            ItvLog.d(TAG, "Skip getSession() for same account ID: " + username);
        }

    }

    /**
     * Used to perform a guest login call
     *
     * @param username    guest username
     * @param password    guest password
     * @param forceRefresh whether to invalidate cache
     * @throws JSONException
     * @throws EdgeCommException
     * @throws IOException
     */
    public void getGuestSession(String username, String password, boolean forceRefresh) throws JSONException, EdgeCommException, IOException {
        // The account ID is stored before and whatever the login outcome, and an empty username
        // keeps the previous one. Unlike getSession, the skip test ignores the username, so an
        // existing session is reused for any guest name unless forceRefresh is set.
        if (!TextUtils.isEmpty(username)) {
            setAccountId(username);
        }
        if (null == mDeviceManager.getSessionResult() || forceRefresh) {
            mDeviceManager.getGuestSession(password);
        } else {
            ItvLog.d(TAG, "Skip getSession() for same account ID: " + username);
        }
    }


    public void getCustomer(boolean forceRefresh) throws JSONException, EdgeCommException, IOException {

        // A forced refresh replaces both customerResult and mServices, discarding feature changes
        // made through requestFeature or removeCastFeature; if the edge call throws, both keep
        // their earlier values.
        if (customerResult == null || forceRefresh) {
            customerResult = mDeviceManager.getCustomerResult();

            final ServicePackage tokens = customerResult.getSubscribedServices();
            mServices = new ServicePackage(tokens);

        } else {
            ItvLog.d(TAG, "Skip getCustomer() already have: " + customerResult);
        }

    }

    /**
     * Returns null before getCustomer and the cached tokens while they are still valid. Otherwise
     * it fetches a whole new customer result but copies only its tokens and refreshAfter into the
     * existing customerResult, leaving mServices and the other customer fields as they were.
     */
    public CustomerTokens getCustomerTokens() throws JSONException, EdgeCommException, IOException {
        if (customerResult == null) {
            ItvLog.d(TAG, "Skip getCustomerTokens() because customerResult object is null");
            return null;
        }

        if (checkTokensValidity()) {
            ItvLog.d(TAG, "Skip getCustomerTokens() because current tokens are still valid");
            return customerResult.getTokens(); //tokens are still valid, skip regenerating them
        }

        final CustomerResult newCusResult = mDeviceManager.getCustomerResult();
        final CustomerTokens tokens = newCusResult.getTokens();
        final long refreshAfter = newCusResult.getRefreshAfter();
        customerResult.setTokens(tokens);
        customerResult.setRefreshAfter(refreshAfter);
        return customerResult.getTokens();
    }

    public boolean checkTokensValidity() {
        // False when no customer is loaded, so callers treat a missing customer as needing new
        // tokens.
        return customerResult != null ? customerResult.checkTokensValidity() : false;
    }

    /**
     * Used to reset the customer tokens for customer result
     */
    public void resetCustomerTokens() {
        // No-op before getCustomer.
        if (customerResult != null) {
            customerResult.resetCustomerTokens();
        }
    }

    public CustomerResult getCustomerResult() {
        return customerResult;
    }

    public ProvisionCredentialsResult getCurrentProvisionCredentialsResult() {
        return currentProvisionCredentialsResult;
    }

    public void setCurrentProvisionCredentialsResult(ProvisionCredentialsResult currentProvisionCredentialsResult) {
        this.currentProvisionCredentialsResult = currentProvisionCredentialsResult;
    }

    /**
     * Used to get a promise for a settings result from ThinkStuff service.
     *
     * @param ignoreServerConfig if true the ThinkStuff server configuration is ignored and the promise fails with a RuntimeException
     * @return Promise for getting the ThinkStuff Service remote configuration settings
     */
    public Promise<ThinkStuffSettings> getThinkStuffSettingsPromise(final boolean ignoreServerConfig) {

        // The callable, and the ignoreServerConfig value it captures, come from the first call
        // only; later calls return the same promise and do not read their argument.
        if (null == thinkStuffPromise) {

            thinkStuffPromise = session.getBus().network.makePromise(new Callable<Promise<ThinkStuffSettings>>() {

                @Override
                public Promise<ThinkStuffSettings> call() throws Exception {

                    if (ignoreServerConfig) {
                        return Promise.forError(new RuntimeException("Think stuff server config ignored!!!"));
                    }

                    final ThinkStuffSettings settings = getEdgeManager().getThinkStuffSettings();
                    return Promise.forValue(settings);
                }
            });
        }

        // A failure is dropped so the next access runs the callable again, while a fetched
        // settings result stays cached.
        thinkStuffPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);

        return thinkStuffPromise;
    }

    public Promise<List<VideoQualityLevel>> getVideoQualityLevelsPromise() {

        // Built once and reused; a failed fetch is forgotten below so it runs again on the next
        // access.
        if (null == videoQualityLevelsPromise) {
            videoQualityLevelsPromise = session.getBus().network.makePromise(new Callable<Promise<List<VideoQualityLevel>>>() {
                @Override
                public Promise<List<VideoQualityLevel>> call() throws Exception {
                    final List<VideoQualityLevel> levels = getEdgeManager().getVideoQualityLevels();
                    return Promise.forValue(levels);
                }
            });
        }

        videoQualityLevelsPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);

        return videoQualityLevelsPromise;
    }

    /**
     * Takes the other manager's state by reference, so both share the same promises, customer
     * result and service package. Context, preferences, edge manager, session, info provider, Play
     * Services flag, anonymous flag and appListPromise stay with this instance, and
     * setCurrentAccount also resets accountId from the copied account.
     */
    public void resync(SessionDataManager other) {

        // clear old list
        rootList.clear();

        // re-create new list from other session data
        rootList.addAll(other.rootList);

        hardcodedFeatures = other.hardcodedFeatures;
        reverseEpgDays = other.reverseEpgDays;
        mVuidPromise = other.mVuidPromise;
        thinkStuffPromise = other.thinkStuffPromise;
        videoQualityLevelsPromise = other.videoQualityLevelsPromise;
        currentLocale = other.currentLocale;
        tokenDataPromise = other.tokenDataPromise;
        tokenPromise = other.tokenPromise;
        customerResult = other.customerResult;
        mServices = other.mServices;
        setCurrentProvisionCredentialsResult(other.getCurrentProvisionCredentialsResult());
        setCurrentAccount(other.getCurrentAccount());
        parentalUnlock = other.parentalUnlock;
        deviceId = other.deviceId;
        mscsData = other.mscsData;

        // This instance's own roots and library promise are cleared before being replaced, so
        // anything still holding them reloads rather than showing stale children.
        if (mAppRoot != null) {
            mAppRoot.invalidateChildren();
        }
        if (mAppStripeRoot != null) {
            mAppStripeRoot.invalidateChildren();
        }
        if (mAppVodRoot != null) {
            mAppVodRoot.invalidateChildren();
        }
        if (mAppLibraryItemsPromise != null) {
            mAppLibraryItemsPromise.forgetResult(Promise.Amnesia.FULL);
        }

        mAppRoot = other.mAppRoot;
        mAppStripeRoot = other.mAppStripeRoot;
        mAppVodRoot = other.mAppVodRoot;
        mAppLibraryItemsPromise = other.mAppLibraryItemsPromise;
    }

    /**
     * Created once through the session singleton and never told to forget a result here, so its
     * first outcome stays cached until resync fully forgets it.
     */
    public Promise<List<CommonInfo>> getApplicationLibraryItems() {
        if (mAppLibraryItemsPromise == null) {
            mAppLibraryItemsPromise = ItvSession.getInstance().makePromise("getApplicationLibraryItems", () -> {
                List<CommonInfo> appLibraryItems = AppLibraryItem.getApplicationLibrary(getEdgeManager());
                return Promise.forValue(appLibraryItems);
            });
        }
        return mAppLibraryItemsPromise;
    }

    public boolean isAnonymousLogin() {
        return mIsAnonymousLogin;
    }

    public void setAnonymousLogin(boolean isAnonymousLogin) {
        this.mIsAnonymousLogin = isAnonymousLogin;
    }

    public ItvEdgeManager getEdgeManager() {
        return mDeviceManager;
    }

    @Override
    public void cleanup() { }
}
