package com.amazon.alexa.vsk.clientlib.internal.endpoint;

import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.AlexaClientStringUtils;
import com.amazon.alexa.vsk.clientlib.internal.auth.AuthManager;
import com.amazon.alexa.vsk.clientlib.internal.gateway.aaevs.AAEVSGateway;
import com.amazon.alexa.vsk.clientlib.internal.gateway.aaevs.AAEVSRequest;
import com.amazon.alexa.vsk.clientlib.internal.gateway.aaevs.AAEVSResponse;
import com.amazon.alexa.vsk.clientlib.internal.util.DataStorageHelper;
import com.amazon.alexa.vsk.clientlib.internal.util.EventType;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;
import com.amazon.alexa.vsk.clientlib.internal.util.RealmUtils;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a gateway for using the AAEVS service. This acts as the gateway to fetching an
 * {@link AlexaApiEndpoint}.
 */
public class AlexaApiEndpointProvider {
    private static final String TAG = "AlexaApiEndpointProvider";

    private static final long RETRY_DELAY = 5000;
    private static final int MAX_RETRIES = 3;
    /**
     * 48 h * 3600 s * 1000 ms = 172800000 ms.
     */
    private static final long DEFAULT_ENPOINT_TIME_TO_LIVE = 172800000; // 48 hours

    private final AlexaApiEndpointRequestState getEndpointRequestState;

    private DataStorageHelper sharedPrefs;

    // The AAEVS gateway where endpoints will be fetched.
    private AAEVSGateway aaevs;
    private AuthManager authManager;

    private final RealmUtils realmUtils = new RealmUtils();

    public AlexaApiEndpointProvider(AuthManager authManager, DataStorageHelper sharedPrefs,
                                    AAEVSGateway aaevs) {
        this.sharedPrefs = sharedPrefs;
        this.getEndpointRequestState = new AlexaApiEndpointRequestState();
        this.aaevs = aaevs;
        this.authManager = authManager;
    }

    /**
     * Get the cached endpoint.
     *
     * @param guessIfMissing Guess value for an endpoint if one is not saved.
     * @return an endpoint if one has ever been saved, or a guessed endpoint if specified.
     */
    @Nonnull
    public AlexaApiEndpointResult getCachedEndpoint(boolean guessIfMissing) {
        AlexaApiEndpoint cachedEndpoint = AlexaApiEndpoint
                .getFromSharedPreferences(sharedPrefs);
        AlexaApiEndpointConfig endpointConfig =
                AlexaApiEndpointConfig.getFromDataStorage(sharedPrefs);
        List<EventType> blockedEvents = endpointConfig.getBlockedEvents();
        boolean realmDidChange = false;

        // The guessed endpoint is persisted here already expired, so later calls still query the
        // service; it is unconfirmed (confirm time -1).
        if (guessIfMissing && (cachedEndpoint == null)) {
            cachedEndpoint = guessEndpointForCurrentLocale();
            cachedEndpoint.setExpirationTime(0);
            cachedEndpoint.writeToSharedPreference(sharedPrefs);
            // With no previous endpoint, the comparison is against NA, so a guess in EU or FE
            // reports a realm change.
            realmDidChange = didRealmChange(cachedEndpoint, null);
        }
        return new AlexaApiEndpointResult(cachedEndpoint, 0, realmDidChange, blockedEvents);
    }

    /**
     * Get an Alexa API endpoint. This first checks if there is one that has been cached. If the
     * cached one is still valid it will be returned, otherwise this will request one from AAEVS.
     * This returns: - A null endpoint if we fail to contact AAEVS. The retryAfter value tells when
     * to call this again. - A fallback endpoint once the retries are exhausted. - The newly
     * received endpoint on success.
     *
     * @return An {@link AlexaApiEndpoint} and retryAfter value, packaged in an
     * AlexaApiEndpointResult.
     */
    @Nonnull
    public AlexaApiEndpointResult getAlexaApiEndpoint() {
        AlexaApiEndpoint cachedEndpoint = AlexaApiEndpoint
                .getFromSharedPreferences(sharedPrefs);
        AlexaApiEndpointConfig endpointConfig =
                AlexaApiEndpointConfig.getFromDataStorage(sharedPrefs);
        List<EventType> blockedEvents = endpointConfig.getBlockedEvents();

        // Reply with the cached endpoint that is still valid.
        if (cachedEndpoint != null && !cachedEndpoint.isExpired()) {
            // A valid cached endpoint clears the failure counters.
            getEndpointRequestState.reset();
            return new AlexaApiEndpointResult(cachedEndpoint, 0, false, blockedEvents);
        }

        // Check for failed auth.
        String accessToken = authManager.getAccessToken();
        if (AlexaClientStringUtils.isEmpty(accessToken)) {
            // A missing token counts as an auth failure, which triggers a token refresh.
            return getErrorResponse(cachedEndpoint, endpointConfig, null, true);
        }

        // Call AAEVS here, using the cached endpoint's vending URL if there is one.
        AAEVSRequest request;
        if (cachedEndpoint != null) {
            request = new AAEVSRequest(cachedEndpoint.getEndpointVendingUrl(), accessToken);
        } else {
            request = new AAEVSRequest(accessToken);
        }

        AAEVSResponse response = aaevs.alexaApiEndpoint(request);

        // Parse results
        if (response == null) {
            return getErrorResponse(cachedEndpoint, endpointConfig, null, false);
        }

        List<String> endpoints = response.getAlexaApiEndpoints();
        // From here on, blockedEvents comes from the response. The error path further down still
        // reports the previously stored config.
        blockedEvents = response.getBlockedEvents();

        Log.d(TAG, "Response received from AAEVS: " + response.getResponseCode() +
                "\nnum endpoints: " + endpoints.size() +
                "\nttl: " + response.getTimeToLive() +
                "\nblockedEvents: " + response.getBlockedEvents() +
                "\nerror message: " + response.getErrorMessage());

        // Only exactly one endpoint counts as success. Zero or several endpoints go to the error
        // path.
        if (endpoints.size() == 1) {
            String newEndpoint = endpoints.get(0);
            long now = System.currentTimeMillis();
            long expirationTime =
                    now + (response.isTimeToLiveSet() ? response.getTimeToLive() : DEFAULT_ENPOINT_TIME_TO_LIVE);

            Log.i(TAG, "Got refreshed endpoint from AAEVS: " + newEndpoint +
                    " expires at: " + expirationTime);

            // A freshly vended endpoint is confirmed at "now". For example, a TTL of 60000 gives
            // an expiration of now + 60000.
            AlexaApiEndpoint returnEndpoint = new AlexaApiEndpoint(newEndpoint, expirationTime, now);
            AlexaApiEndpointConfig returnConfig = new AlexaApiEndpointConfig(blockedEvents);

            returnEndpoint.writeToSharedPreference(sharedPrefs);
            returnConfig.writeToDataStorage(sharedPrefs);

            getEndpointRequestState.reset();
            return new AlexaApiEndpointResult(returnEndpoint, 0, didRealmChange(returnEndpoint,
                cachedEndpoint), blockedEvents);
        }

        return getErrorResponse(cachedEndpoint, endpointConfig, response, false);
    }

    private boolean didRealmChange(AlexaApiEndpoint newEndpoint,
                                   AlexaApiEndpoint previousEndpoint) {
        boolean didRealmChange = false;

        if (newEndpoint == null) {
            return false;
        }

        // A missing previous endpoint is compared as if it were NA.
        RealmUtils.Realm oldRealm = RealmUtils.Realm.NA;

        if (previousEndpoint != null) {
            oldRealm = previousEndpoint.getRealm();
        }

        if (oldRealm != newEndpoint.getRealm()) {
            didRealmChange = true;
        }

        return didRealmChange;
    }

    private AlexaApiEndpointResult getErrorResponse(@Nullable AlexaApiEndpoint cachedEndpoint,
                                                    AlexaApiEndpointConfig config,
                                                    @Nullable AAEVSResponse response,
                                                    boolean localFailure) {
        AlexaApiEndpoint endpoint = null;

        int responseCode = -1;
        if (response != null) {
            responseCode = response.getResponseCode();
        }

        // Check for failed auth failure
        boolean otherFailure = true;
        boolean realmChanged = false;

        // Local auth failures and 401/403 responses count toward lwaFailures; all other failures
        // count toward otherFailures. The two counters are separate, so each can reach MAX_RETRIES
        // on its own.
        if (localFailure ||
                responseCode == 403 ||
                responseCode == 401) {
            otherFailure = false;
            getEndpointRequestState.lwaFailures += 1;

            // Try to refresh auth tokens only if we haven't already done so 3 times.
            if (getEndpointRequestState.lwaFailures <= MAX_RETRIES) {
                authManager.refreshAccessToken();
            }
        } else {
            getEndpointRequestState.otherFailures += 1;
        }

        // We've tried calling AAEVS 3 times.  Return something
        if ((otherFailure && getEndpointRequestState.otherFailures > MAX_RETRIES) ||
                (!otherFailure && getEndpointRequestState.lwaFailures > MAX_RETRIES)) {
            // If the cached endpoint is confirmed, extend its lifetime by 48 hours
            if (cachedEndpoint != null && cachedEndpoint.isConfirmed()) {
                // The cached instance is mutated and rewritten, but realmChanged stays false.
                endpoint = cachedEndpoint;
                endpoint.setExpirationTime(System.currentTimeMillis() + DEFAULT_ENPOINT_TIME_TO_LIVE);
            } else {
                // Otherwise return a default guess endpoint
                endpoint = guessEndpointForCurrentLocale();
                realmChanged = didRealmChange(endpoint, cachedEndpoint);
            }

            // Cache it to shared prefs
            endpoint.writeToSharedPreference(sharedPrefs);
            getEndpointRequestState.reset();
        } else {
            // Didn't MAX_RETRY yet.  Set the retry delay and indicate caller should retry later
            getEndpointRequestState.tryAgainDelay = RETRY_DELAY;
        }

        return new AlexaApiEndpointResult(endpoint,
                getEndpointRequestState.tryAgainDelay,
                realmChanged,
                config.getBlockedEvents());
    }

    // Keep track of how often we tried to contact AAEVS to get an endpoint.
    private static class AlexaApiEndpointRequestState {
        private long tryAgainDelay;     // Computed delay. Set to 0 initially.

        private int lwaFailures;
        private int otherFailures;

        private void reset() {
            tryAgainDelay = 0;
            lwaFailures = 0;
            otherFailures = 0;
        }
    }

    /**
     * Make a guess at which endpoint we should use based on current locale.
     *
     * @return An unconfirmed default endpoint for the realm of the current locale.
     */
    private AlexaApiEndpoint guessEndpointForCurrentLocale() {
        // Guess a endpoint based on the current locale.
        RealmUtils.Realm realm = RealmUtils.getRealmForCurrentLocale();
        String endpoint = AlexaApiEndpoint.getDefaultAlexaApiUrlForRealm(realm);
        // Confirm time -1 marks the guess as unconfirmed, so an exhausted-retry fallback will not
        // reuse it as confirmed.
        return new AlexaApiEndpoint(endpoint, System.currentTimeMillis() + DEFAULT_ENPOINT_TIME_TO_LIVE, -1);
    }
}
