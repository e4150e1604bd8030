package com.amazon.alexa.vsk.clientlib.internal.gateway.aaevs;

import com.amazon.alexa.vsk.clientlib.internal.endpoint.AlexaApiEndpoint;
import com.amazon.alexa.vsk.clientlib.internal.util.RealmUtils;

import javax.annotation.Nonnull;

/**
 * Request to initiate retrieving the AlexaApiEndpoint
 */
public class AAEVSRequest {

    private final String aaevsUrl;
    private final String lwaToken;

    /**
     * Construct a request for an AlexaApiEndpoint
     *
     * @param lwaToken LWA Token for authenticating the request
     */
    public AAEVSRequest(@Nonnull final String lwaToken) {
        // The URL is fixed when the request is built, from the realm of the locale current at that
        // moment.
        this(getAAEVSUrlForLocale(), lwaToken);
    }

    /**
     * Construct a request for an AlexaApiEndpoint
     *
     * @param aaevsUrl AAEVS URL on the related realm
     * @param lwaToken LWA Token for authenticating the request
     */
    public AAEVSRequest(@Nonnull final String aaevsUrl, @Nonnull final String lwaToken) {
        this.aaevsUrl = aaevsUrl;
        this.lwaToken = lwaToken;
    }

    /**
     * Returns the AAEVS url
     *
     * @return AAEVS url
     */
    @Nonnull
    public String getAAEVSUrl() {
        return aaevsUrl;
    }

    /**
     * Get the LWA token
     *
     * @return lwa token
     */
    @Nonnull
    String getLwaToken() {
        return lwaToken;
    }

    private static String getAAEVSUrlForLocale() {
        final RealmUtils.Realm realm = new RealmUtils().getRealmForCurrentLocale();
        return AlexaApiEndpoint.getDefaultAlexaApiUrlForRealm(realm) + "/v1/alexaApiEndpoint";
    }
}
