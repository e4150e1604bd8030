package com.amazon.alexa.vsk.clientlib.internal.endpoint;

import com.amazon.alexa.vsk.clientlib.internal.util.DataStorageHelper;
import com.amazon.alexa.vsk.clientlib.internal.util.RealmUtils;

/**
 * Represents an Alexa API gateway endpoint. The endpoint determines which region of Alexa
 * (e.g. NA, EU or FE) is communicated with. The {@link AlexaApiEndpointProvider} can be used to
 * fetch and cache this endpoint.
 */
public class AlexaApiEndpoint {

    public static final int ALEXA_API_NUM_ENDPOINTS = 3;

    private static final String ENDPOINT_URL_KEY = "AlexaApiEndpointUrl";
    private static final String EXPIRE_TIME_KEY = "AlexaApiEndpointExpireTime";
    private static final String CONFIRM_TIME_KEY = "AlexaApiEndpointConfirmTime";
    static final long NOT_CONFIRMED = -1;

    private static final String NA_SUBDOMAIN = ".na.";
    private static final String EU_SUBDOMAIN = ".eu.";
    private static final String FE_SUBDOMAIN = ".fe.";

    // Regional endpoints to use if there is not one saved.
    static final String NA_ALEXA_API_URL = "https://api.amazonalexa.com";
    static final String EU_ALEXA_API_URL = "https://api.eu.amazonalexa.com";
    static final String FE_ALEXA_API_URL = "https://api.fe.amazonalexa.com";

    public static final String GET_ENDPOINT_PATH = "/v1/alexaApiEndpoint";
    static final String EVENT_GATEWAY_PATH = "/v3/events";

    private final String apiGatewayUrl;

    private RealmUtils.Realm realm = null;

    // The time when the endpoint will be expired
    private long expirationTime;

    // The time the endpoint was confirmed ("age" of endpoint.) Will be NOT_CONFIRMED (-1) if not yet confirmed.
    private final long confirmedAtTime;

    /**
     * Retrieve an endpoint from shared pref storage. Returns null if any of the items are missing.
     *
     * @return The AlexaApiEndpoint at the address in sharedPref storage
     */
    static AlexaApiEndpoint getFromSharedPreferences(DataStorageHelper storageHelper) {
        String endpointUrl = storageHelper.getString(ENDPOINT_URL_KEY, "");

        // An empty stored URL is treated the same as a missing one.
        if (endpointUrl.isEmpty()) {
            return null;
        }

        // Both time keys must exist, so the default of 0 passed to getLong below is never actually
        // used.
        if (!storageHelper.contains(EXPIRE_TIME_KEY)
                || !storageHelper.contains(CONFIRM_TIME_KEY)) {
            return null;
        }

        long expireTime = storageHelper.getLong(EXPIRE_TIME_KEY, 0);
        long confirmTime = storageHelper.getLong(CONFIRM_TIME_KEY, 0);

        return new AlexaApiEndpoint(endpointUrl, expireTime, confirmTime);
    }

    /**
     * Deletes any endpoints stored.
     */
    static void clearCachedEndpoint(DataStorageHelper storageHelper) {
        storageHelper.remove(ENDPOINT_URL_KEY);
        storageHelper.remove(EXPIRE_TIME_KEY);
        storageHelper.remove(CONFIRM_TIME_KEY);
    }

    /**
     * Get the default API Url associated with the given realm.
     *
     * @return The default API Gateway endpoint for the given realm.
     */
    public static String getDefaultAlexaApiUrlForRealm(RealmUtils.Realm realm) {
        // A null realm throws NullPointerException from the switch.
        switch (realm) {
            case NA:
            case UNKNOWN:
                return NA_ALEXA_API_URL;
            case EU:
                return EU_ALEXA_API_URL;
            case FE:
                return FE_ALEXA_API_URL;
        }

        // Reached only for an enum constant not listed above.
        return NA_ALEXA_API_URL;
    }

    /**
     * Constructs a AlexaApiEndpoint.
     *
     * @param expireTime When the endpoint expires
     * @param confirmTime When the endpoint was confirmed. Any negative value will be interpreted as unconfirmed.
     */
    AlexaApiEndpoint(String apiGatewayUrl, long expireTime, long confirmTime) {
        this.apiGatewayUrl = apiGatewayUrl;
        this.expirationTime = expireTime;
        this.confirmedAtTime = confirmTime;
    }

    /**
     * Return the Realm (NA / EU / FE / UNKNOWN) for this endpoint.
     */
    RealmUtils.Realm getRealm() {
        // The realm is parsed lazily and cached. apiGatewayUrl is final, so the cached value never
        // goes stale.
        if (realm == null) {
            realm = parseRealmFromUrl(apiGatewayUrl);
        }

        return realm;
    }

    /**
     * Retreive the url to the Alexa Api Gateway. This is what AAEVS returns. It has which realm the
     * API is for.
     *
     * @return The URL to the Alexa Api Gateway.
     */
    String getAlexaApiUrl() {
        return apiGatewayUrl;
    }

    /**
     * Constructs the URL for the event gateway from the Alexa Api Gateway URL (from AAEVS).
     *
     * @return The Event Gateway API endpoint url.
     */
    public String getEventGatewayUrl() {
        return apiGatewayUrl + EVENT_GATEWAY_PATH;
    }

    /**
     * Constructs the URL to get an endpoint from AAEVS, based on this endpoint URL.
     *
     * @return The endpoint to get refreshed endpoints from.
     */
    String getEndpointVendingUrl() {
        return apiGatewayUrl + GET_ENDPOINT_PATH;
    }

    boolean isExpired() {
        // A negative expiration time means the endpoint never expires.
        return canExpire() && System.currentTimeMillis() > expirationTime;
    }

    // Returns true if the expiration time was explicitly set.
    boolean canExpire() {
        return expirationTime >= 0;
    }

    long getExpirationTime() {
        return expirationTime;
    }

    /**
     * Set the expiration time of an endpoint.
     *
     * @param expirationTime The expiration time of the endpoint. This is stored in milliseconds since the start of the epoch.
     */
    void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * Returns the 'age' of the endpoint: the time elapsed since it was confirmed, or the raw
     * confirm time if it is not confirmed.
     */
    long getAge() {
        // If unconfirmed, this returns the negative raw value, for example -1, so callers can tell
        // it apart from a real elapsed age.
        return isConfirmed() ? (System.currentTimeMillis() - confirmedAtTime) : confirmedAtTime;
    }

    boolean isConfirmed() {
        return confirmedAtTime >= 0;
    }

    /**
     * Saves this endpoint to sharedPreferences data store.
     */
    void writeToSharedPreference(DataStorageHelper storageHelper) {
        storageHelper.putString(ENDPOINT_URL_KEY, apiGatewayUrl);
        storageHelper.putLong(EXPIRE_TIME_KEY, expirationTime);
        storageHelper.putLong(CONFIRM_TIME_KEY, confirmedAtTime);
    }

    /**
     * Determine the realm based on the AlexaApiUrlHost. This can be any url passed in, it does not
     * have to the Api Gateway URl from AAEVS
     *
     * @param url A URL to parse
     * @return The realm parsed out of this URL
     */
    private RealmUtils.Realm parseRealmFromUrl(String url) {
        // If the URL is null return unknown.
        if (url == null) {
            return RealmUtils.Realm.UNKNOWN;
        }

        // The bare NA URL has no ".na." segment, so it is matched exactly. Any other URL with no
        // regional segment falls through to UNKNOWN.
        if (url.contains(NA_SUBDOMAIN) || url.equals(NA_ALEXA_API_URL)) {
            return RealmUtils.Realm.NA;
        } else if (url.contains(EU_SUBDOMAIN)) {
            return RealmUtils.Realm.EU;
        } else if (url.contains(FE_SUBDOMAIN)) {
            return RealmUtils.Realm.FE;
        } else {
            return RealmUtils.Realm.UNKNOWN;
        }
    }
}
