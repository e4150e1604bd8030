/*
 * Turns a customer JSON object from the backoffice into an account snapshot: identity,
 * localization and currency formatting, feature flags, and the package lists. Missing keys fall
 * back to empty strings, false, 0, empty lists or null. After construction only parentalControlOn,
 * refreshAfter and tokens change. The tokens are never read from the JSON and must be supplied
 * through setTokens. refreshAfter becomes an absolute epoch-seconds deadline that
 * checkTokensValidity compares with the clock, and resetCustomerTokens forces that deadline to
 * pass.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.models.CustomerTokens;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerResult {
    /**
     * Read with optString, so an absent "id" yields an empty string rather than null.
     */
    private final String customerId;
    private final String mainAccountId;
    private final String externalID;
    private final UserAddress userAddress;
    private final String localizationId;
    private final String localizationDescription;
    private final String currencySymbol;
    private final boolean currencyPrefixed;
    private final DecimalFormat currencyFormatter;
    /**
     * Built from the "subscribedServices" array, which is null when the key is absent.
     */
    private final ServicePackage subscribedServices;
    private final boolean enableVOD;
    private final List<IdTitle> subscribedServicePackages;
    /**
     * Stays empty when "subscribedSVODPackages" is absent or is an empty array.
     */
    private final List<IdTitle> svodPackageList = new ArrayList<>();
    /**
     * Stays empty when "subscribedChannelPackages" is absent or is an empty array.
     */
    private final List<ChannelPackage> channelPackageList = new ArrayList<>();
    /**
     * Zero when "pcUnlockTimeout" is absent, because optInt defaults to 0.
     */
    private final int pcUnlockTimeout;
    private boolean parentalControlOn;
    /**
     * Filled only from localizationInfo.customHeaders. When a header name repeats, the later value
     * replaces the earlier one.
     */
    private final HashMap<String, String> customHeaders;
    private final boolean favoritesEnabled;
    private final boolean hasCallerID;
    private final int totalAttainableBandwidth;
    private final boolean enablePPV;
    private final boolean enablePromo;
    private final boolean streamMgmtEnabled;
    /**
     * Integer.MAX_VALUE is the "no expiry" sentinel. The constructor and resetCustomerTokens both
     * test for it before changing the value.
     */
    private long refreshAfter; //Time in epoch seconds after which the customer information should be re-obtained.
    /**
     * Not set by the constructor, so it stays null until setTokens is called.
     */
    private CustomerTokens tokens;
    private final String advertisementOptIn;

    /**
     * Throws JSONException when a present package or header key does not hold an array. It also
     * throws when an entry is not an object, or lacks a required field such as a package id or a
     * header name or value.
     */
    public CustomerResult(JSONObject p) throws JSONException {
        customerId = p.optString("id");
        mainAccountId = p.optString("mainAccountId");
        externalID = p.optString("externalID");
        parentalControlOn = p.optBoolean("parentalControlOn");
        subscribedServices = new ServicePackage(p.optJSONArray("subscribedServices"));

        subscribedServicePackages = new ArrayList<IdTitle>();

        enableVOD = p.optBoolean("enableVOD");
        pcUnlockTimeout = p.optInt("pcUnlockTimeout");
        customHeaders = new HashMap<String, String>();
        // A present key whose value is not an array makes getJSONArray throw, and construction
        // aborts.
        if (p.has("subscribedServicePackages")) {
            JSONArray servicePackages = p.getJSONArray("subscribedServicePackages");

            for (int i = 0; i < servicePackages.length(); i++) {
                JSONObject m = servicePackages.getJSONObject(i);
                // The id is required because getString throws when it is missing. A missing name
                // becomes an empty string.
                subscribedServicePackages.add(new IdTitle(m.getString("id"), m.optString("name")));
            }
        }

        if (p.has("subscribedSVODPackages")) {
            JSONArray svodPackages = p.getJSONArray("subscribedSVODPackages");
            if (svodPackages.length() > 0) {
                for (int i = 0; i < svodPackages.length(); i++) {
                    JSONObject m = svodPackages.getJSONObject(i);
                    svodPackageList.add(new IdTitle(m.getString("id"), m.optString("name")));
                }
            }
        }

        // These defaults, '.' with two fraction digits, apply when localizationInfo is absent or
        // its decimalstyle fails validation.
        char decimalSeparator = '.';
        int decimalDigits = 2;
        if (p.has("localizationInfo")) {
            JSONObject loc = p.optJSONObject("localizationInfo");

            // Inside localizationInfo, a missing id still falls back to "default", the same value
            // used when the whole object is absent.
            localizationId = loc.optString("id", "default");
            localizationDescription = loc.optString("description");
            currencyPrefixed = loc.optBoolean("currencyprefixed");
            currencySymbol = loc.optString("currencysymbol");

            JSONArray customHeadersArray = loc.optJSONArray("customHeaders");
            if (customHeadersArray != null) {
                if (customHeadersArray.length() > 0) {
                    for (int i = 0; i < customHeadersArray.length(); i++) {
                        JSONObject headerJSON = customHeadersArray.getJSONObject(i);
                        // Both name and value are read with getString, so an entry lacking either
                        // one aborts construction with JSONException.
                        customHeaders.put(headerJSON.getString("name"), headerJSON.getString("value"));
                    }
                }
            }

            // Example: "999,999.99" passes validation. Stripping the nines leaves ",.", so the
            // separator is '.' at index 7, giving 10 - 7 - 1 = 2 digits. "9.999,999" leaves ".,"
            // and gives ',' with 3 digits.
            String decimalStyle = loc.optString("decimalstyle");
            if (validateDecimalStyle(decimalStyle)) {
                String decimalSeparatorCandidate = decimalStyle.replaceAll("9", "");

                // An all-nines style such as "999999" validates but leaves nothing after
                // stripping, so the defaults are kept.
                if (decimalSeparatorCandidate.length() > 0) {
                    // The last non-9 character is taken as the decimal separator. Earlier ones are
                    // grouping marks and are dropped, because grouping is turned off below.
                    decimalSeparator = decimalSeparatorCandidate.charAt(decimalSeparatorCandidate.length() - 1);
                    int idx = decimalStyle.lastIndexOf(decimalSeparator);
                    // The digits after the last occurrence of the separator set the fraction
                    // width. A trailing separator, as in "99999.", gives 0 digits.
                    decimalDigits = decimalStyle.length() - idx - 1;
                }
            }
        } else {
            localizationId = "default";
            localizationDescription = "";
            currencyPrefixed = false;
            currencySymbol = "";
        }

        // Example: 2 digits give the pattern "######.00", so every amount shows exactly two
        // fraction digits. 0 digits give "######" with no decimal point at all.
        StringBuilder sb = new StringBuilder("######");

        if (decimalDigits > 0) {
            sb.append(".");

            for (int i = 0; i < decimalDigits; i++) {
                sb.append("0");
            }
        }

        currencyFormatter = new DecimalFormat(sb.toString());
        // Symbols start from the default locale, and only the decimal separator is replaced with
        // the parsed one.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(decimalSeparator);
        currencyFormatter.setDecimalFormatSymbols(dfs);
        // Grouping is disabled, so no thousands separator appears whatever the decimalstyle
        // contained.
        currencyFormatter.setGroupingUsed(false);

        if (p.has("address")) {
            userAddress = new UserAddress(p.optJSONObject("address"));
        } else {
            userAddress = null;
        }

        favoritesEnabled = p.optBoolean("favoritesEnabled");
        hasCallerID = p.optBoolean("hasCallerID");
        totalAttainableBandwidth = p.optInt("totalAttainableBandwidth");
        enablePPV = p.optBoolean("enablePPV");
        enablePromo = p.optBoolean("enablePromo");
        streamMgmtEnabled = p.optBoolean("streamMgmtEnabled");

        // The server sends a relative offset in seconds. For example, 3600 received when the clock
        // reads 1000000 epoch seconds becomes 1003600. If the key is absent, the sentinel is kept
        // unchanged.
        refreshAfter = p.optInt("refreshAfter", Integer.MAX_VALUE);
        if (refreshAfter != Integer.MAX_VALUE) {
            refreshAfter += TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        }
        advertisementOptIn = p.optString("advertisementOptIn");

        if (p.has("subscribedChannelPackages")) {
            JSONArray cps = p.getJSONArray("subscribedChannelPackages");
            if (cps.length() > 0) {
                for (int i = 0; i < cps.length(); i++) {
                    // Each entry must be a JSON object, otherwise getJSONObject throws.
                    channelPackageList.add(new ChannelPackage(cps.getJSONObject(i)));
                }
            }
        }
    }

    /**
     * Returns true only when the style is at least 6 characters long and made up entirely of '9',
     * '.' and ','. An empty string or "99.99" returns false.
     */
    private boolean validateDecimalStyle(String decimalStyle) {
        boolean valid = false;

        if (decimalStyle.length() > 5) {
            String decimalSeparatorRemoved = decimalStyle.replaceAll("9", "");
            // The dot is escaped because replaceAll takes a regular expression, where an unescaped
            // "." would remove every character.
            String commaRemoved = decimalSeparatorRemoved.replaceAll("\\.", "");
            String dotRemoved = commaRemoved.replaceAll(",", "");

            valid = dotRemoved.length() == 0;
        }

        return valid;
    }

    /**
     * Returns the customer ID
     *
     * @return String object
     */
    public String getCustomerId() {
        return customerId;
    }

    public String getMainAccountId() {
        return mainAccountId;
    }

    /**
     * Obtain the account's external ID
     *
     * @return String object
     */
    public String getExternalID() {
        return externalID;
    }

    /**
     * Returns the parent control status
     *
     * @return Boolean object
     */
    public boolean getParentalControlOn() {
        return parentalControlOn;
    }

    /**
     * Sets parental control on or off
     *
     * @param b boolean value; 'true' switches parental control on, false switches it off.
     */
    public void setParentalControlOn(boolean b) {
        parentalControlOn = b;
    }

    /**
     * Returns the localization ID
     *
     * @return String object
     */
    public String getLocalizationId() {
        return localizationId;
    }

    /**
     * Returns the localization information
     *
     * @return String object
     */
    public String getLocalizationDescription() {
        return localizationDescription;
    }

    /**
     * Returns the boolean identifier if the currency symbol is shown before the amount
     *
     * @return Boolean object
     */
    public boolean isCurrencyPrefixed() {
        return currencyPrefixed;
    }

    /**
     * Returns the currency symbol
     *
     * @return String object
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Returns the currency formatter
     *
     * @return DecimalFormat object
     */
    public DecimalFormat getCurrencyFormatter() {
        return currencyFormatter;
    }

    /**
     * Wraps method for checking whether VOD is enabled
     * @return the 'enableVOD' property value
     */
    public boolean isEnableVOD() {
        return enableVOD;
    }

    /**
     * Returns the pcUnlockTimeout for which a successful parental control pin code entry is valid.
     * @return pcUnlockTimeout
     */
    public int getPcUnlockTimeout() {
        return pcUnlockTimeout;
    }

    /**
     * Returns additional customer information
     *
     * @return UserAddress object
     */
    public UserAddress getUserAddress() {
        return userAddress;
    }

    /**
     * Returns custom headers
     *
     * @return HashMap object
     */
    public HashMap<String, String> getCustomHeaders() {
        new HashMap<String, String>();
        // Returns the internal map itself, so changes made by the caller alter the headers held by
        // this object.
        return customHeaders;
    }

    @Override
    public String toString() {
        // Delegates to Object, giving the default class-and-hash string rather than the field
        // values.
        return super.toString();
    }

    /**
     * Wraps method for checking whether the favorites functionality is enabled or disabled.
     *
     * @return the 'favoritesEnabled' property value
     */

    public boolean isFavoritesEnabled() {
        return favoritesEnabled;
    }

    /**
     * Wraps method for checking whether caller ID feature is enabled.
     * @return the 'hasCallerID' property value
     */
    public boolean isHasCallerID() {
        return hasCallerID;
    }

    /**
     * Returns the total attainable bandwidth
     * @return The 'totalAttainableBandwidth' property value
     */

    public int getTotalAttainableBandwidth() {
        return totalAttainableBandwidth;
    }

    /**
     * Wraps method for checking whether PPV is enabled
     * @return the 'enablePPV' property value
     */

    public boolean isEnablePPV() {
        return enablePPV;
    }

    /**
     * Checks whether promotions are enabled
     * @return a boolean with the 'enablePromo' property value
     */
    public boolean isEnablePromo() {
        return enablePromo;
    }


    /**
     * Wraps method for checking whether Stream Limiting is enabled
     * @return the 'streamMgmtEnabled' property value
     */

    public boolean isStreamMgmtEnabled() {
        return streamMgmtEnabled;
    }

    /**
     * Returns a ServicePackage object wrapper.
     *
     * @return ServicePackage which may be empty (but not null) if not provided inside the JSONObject
     */
    public ServicePackage getSubscribedServices() {
        return subscribedServices;
    }

    @Override
    public boolean equals(Object o2) {
        // Anything that is not a CustomerResult, null included, compares unequal.
        if (o2 instanceof CustomerResult) {
            CustomerResult c2 = (CustomerResult) o2;
            // Compares identity, localization, currency formatting, feature flags, services and
            // the three token values. It does not compare externalID, the SVOD and channel package
            // lists, custom headers, refreshAfter or advertisementOptIn.
            return Functions.equals(c2.customerId, this.customerId) && Functions.equals(c2.mainAccountId, this.mainAccountId)
                    && c2.parentalControlOn == this.parentalControlOn && c2.currencyPrefixed == this.currencyPrefixed
                    && Functions.equals(c2.currencySymbol, this.currencySymbol) && Functions.equals(c2.currencyFormatter, this.currencyFormatter)
                    && Functions.equals(c2.subscribedServices, this.subscribedServices) && Functions.equals(c2.localizationId, this.localizationId)
                    && Functions.equals(c2.localizationDescription, this.localizationDescription) && c2.enableVOD == this.enableVOD
                    && c2.pcUnlockTimeout == this.pcUnlockTimeout && Functions.equals(c2.userAddress, this.userAddress)
                    && c2.favoritesEnabled == this.favoritesEnabled && c2.hasCallerID == this.hasCallerID
                    && c2.totalAttainableBandwidth == this.totalAttainableBandwidth && c2.enablePPV == this.enablePPV
                    && c2.enablePromo == this.enablePromo && c2.streamMgmtEnabled == this.streamMgmtEnabled
                    && Functions.equals(c2.tokens.getCustomerToken(), this.tokens.getCustomerToken())
                    && Functions.equals(c2.tokens.getPackagesToken(), this.tokens.getPackagesToken())
                    && Functions.equals(c2.tokens.getServicesToken(), this.tokens.getServicesToken());
        } else {
            return false;
        }
    }

    /**
     * Writes a debug line with the outcome of each field comparison, to show which field makes two
     * customers differ.
     */
    public void equalsLog(Object o2) {
        if (o2 instanceof CustomerResult) {
            CustomerResult c2 = (CustomerResult) o2;
            ItvLog.d("CustomerResult", "equalsLog.customerId " + (Functions.equals(c2.customerId, this.customerId)));
            ItvLog.d("CustomerResult", "equalsLog.mainAccountId " + (Functions.equals(c2.mainAccountId, this.mainAccountId)));
            ItvLog.d("CustomerResult", "equalsLog.currencyPrefixed " + (c2.currencyPrefixed == this.currencyPrefixed));
            ItvLog.d("CustomerResult", "equalsLog.parentalControlOn " + (c2.parentalControlOn == parentalControlOn));
            ItvLog.d("CustomerResult", "equalsLog.currencySybmol " + (Functions.equals(c2.currencySymbol, this.currencySymbol)));
            ItvLog.d("CustomerResult", "equalsLog.currencyFormatter " + (Functions.equals(c2.currencyFormatter, this.currencyFormatter)));
            boolean equals = Functions.equals(c2.subscribedServices, this.subscribedServices);
            ItvLog.d("CustomerResult", "equalsLog.subscribedServices " + (equals));
            if (!equals) {
                // Walks the other object's feature list by index. Where this object has fewer
                // features, its side is compared as null, and each mismatching position is logged
                // with both values.
                for (int i = 0; i < c2.subscribedServices.getAssignedFeatures().size(); i++) {
                    ServicePackage.Feature feature = c2.subscribedServices.getAssignedFeatures().get(i);
                    ServicePackage.Feature myFeature = subscribedServices.getAssignedFeatures().size() > i ? subscribedServices.getAssignedFeatures().get(i) : null;
                    if (!Functions.equals(myFeature, feature)) {
                        ItvLog.d("CustomerResult", "equalsLog.subscribedServices. " + i + ", feature is not equal, this: " + myFeature + ", other: " + feature);
                    }
                }
            }
            ItvLog.d("CustomerResult", "equalsLog.localizationId " + (Functions.equals(c2.localizationId, this.localizationId)));
            ItvLog.d("CustomerResult", "equalsLog.enableVOD " + (c2.enableVOD == this.enableVOD));
            ItvLog.d("CustomerResult", "equalsLog.pcUnlockTimeout " + (c2.pcUnlockTimeout == this.pcUnlockTimeout));
            ItvLog.d("CustomerResult", "equalsLog.userAddress " + (Functions.equals(c2.userAddress, this.userAddress)));
            ItvLog.d("CustomerResult", "equalsLog.favoritesEnabled " + (c2.favoritesEnabled == this.favoritesEnabled));
            ItvLog.d("CustomerResult", "equalsLog.hasCallerID " + (c2.hasCallerID == this.hasCallerID));
            ItvLog.d("CustomerResult", "equalsLog.totalAttainableBandwidth " + (c2.totalAttainableBandwidth == this.totalAttainableBandwidth));
            ItvLog.d("CustomerResult", "equalsLog.enablePPV " + (c2.enablePPV == this.enablePPV));
            ItvLog.d("CustomerResult", "equalsLog.enablePromo " + (c2.enablePromo == this.enablePromo));
            ItvLog.d("CustomerResult", "equalsLog.streamMgmtEnabled " + (c2.streamMgmtEnabled == this.streamMgmtEnabled));
            ItvLog.d("CustomerResult", "equalsLog.getCustomerToken " + (Functions.equals(c2.tokens.getCustomerToken(), this.tokens.getCustomerToken())));
            ItvLog.d("CustomerResult", "equalsLog.getPackagesToken " + (Functions.equals(c2.tokens.getPackagesToken(), this.tokens.getPackagesToken())));
            ItvLog.d("CustomerResult", "equalsLog.getServicesToken " + (Functions.equals(c2.tokens.getServicesToken(), this.tokens.getServicesToken())));
        } else {
            // Logs the other object as text, which is "null" when nothing was passed.
            ItvLog.d("CustomerResult", "equalsLog customer2 is " + o2);
        }
    }

    public void setTokens(CustomerTokens tokens) {
        this.tokens = tokens;
    }

    public CustomerTokens getTokens() {
        return this.tokens;
    }

    /**
     * Setting the deadline to 0 makes checkTokensValidity return false from then on. A customer
     * with the no-expiry sentinel keeps it, so its tokens still count as valid. The tokens are
     * replaced by a fresh CustomerTokens instance.
     */
    public void resetCustomerTokens() {
        if (refreshAfter != Integer.MAX_VALUE) {
            refreshAfter = 0;
        }
        tokens = new CustomerTokens();
    }

    public boolean checkTokensValidity() {
        // True while the current epoch seconds are below the deadline. After resetCustomerTokens
        // sets the deadline to 0, it returns false.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) < refreshAfter;
    }

    public long getRefreshAfter() {
        return refreshAfter;
    }

    /**
     * Takes an absolute epoch-seconds value and stores it as given, without the clock offset the
     * constructor adds. Passing Integer.MAX_VALUE restores the no-expiry behaviour.
     */
    public void setRefreshAfter(long refreshAfter) {
        this.refreshAfter = refreshAfter;
    }

    /**
     * Returns the channelPackage property
     * @return a list of ChannelPackage objects
     */
    public List<ChannelPackage> getChannelPackageList() {
        // Returns the internal list itself, so callers share it rather than receiving a copy.
        return channelPackageList;
    }

    /**
     * Returns the svodPackage list with the SVOD package details
     * @return a list of IdTitle objects
     */
    public List<IdTitle> getSVODPackageList() {
        return svodPackageList;
    }

    /**
     * Returns the subscribedServicePackages list
     * @return an IdTitle list of subscribed service packages
     */
    public List<IdTitle> getSubscribedServicePackages() {
        // Empty, not null, when the JSON had no "subscribedServicePackages" key.
        return subscribedServicePackages;
    }

    /**
     * Returns a type of advertisementOptIn if configured
     *
     * @return AdvertisementOptIn
     */
    public String getAdvertisementOptIn() {
        return advertisementOptIn;
    }
}
