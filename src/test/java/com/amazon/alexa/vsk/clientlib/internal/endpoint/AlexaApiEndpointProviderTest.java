/*
 * Checks how the API endpoint provider looks endpoints up, caches them, retries failed look-ups
 * and falls back. It runs against a local endpoint that records every look-up with its token and
 * answers with the status and time to live each test sets. Every test starts from an endpoint at
 * the local URL that is stored as expired (expiry 0) and never confirmed, so the provider's first
 * call always looks up. TokenHolder hands out numbered tokens and counts refreshes, which tells
 * token failures apart from server failures.
 */
package com.amazon.alexa.vsk.clientlib.internal.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.amazon.alexa.vsk.clientlib.InMemoryAndroidKeyStore;
import com.amazon.alexa.vsk.clientlib.LocalAlexaEndpoint;
import com.amazon.alexa.vsk.clientlib.internal.auth.AuthManager;
import com.amazon.alexa.vsk.clientlib.internal.gateway.aaevs.AAEVSGateway;
import com.amazon.alexa.vsk.clientlib.internal.util.DataStorageHelper;
import com.amazon.alexa.vsk.clientlib.internal.util.RealmUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The endpoint look-up against the local endpoint stand-in, with a stored endpoint pointing there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlexaApiEndpointProviderTest {
    /**
     * One hour in milliseconds, the unit of the expiration and confirmation times used below.
     */
    private static final long HOUR = 3600000;
    /**
     * Static, so it is made once and shared by the tests; the look-up counts below start from zero
     * only because the set-up clears it first.
     */
    private static LocalAlexaEndpoint endpoint;

    private final TokenHolder auth = new TokenHolder();
    private DataStorageHelper storage;
    private AlexaApiEndpointProvider provider;

    @Before
    public void pointTheLookUpAtTheLocalEndpoint() throws Exception {
        InMemoryAndroidKeyStore.install();
        if (endpoint == null) {
            endpoint = new LocalAlexaEndpoint();
        }
        endpoint.clear();
        storage = new DataStorageHelper(RuntimeEnvironment.getApplication());
        // Expiry 0 lies in the past, so the stored endpoint is stale from the start.
        storeEndpoint(0, AlexaApiEndpoint.NOT_CONFIRMED);
        provider = new AlexaApiEndpointProvider(auth, storage, new AAEVSGateway());
    }

    @Test
    public void endpointIsCachedUntilItExpires() {
        long now = System.currentTimeMillis();
        AlexaApiEndpoint vended = provider.getAlexaApiEndpoint().getAlexaApiEndpoint();
        assertEquals(endpoint.url() + "/v3/events", vended.getEventGatewayUrl());
        assertTrue(vended.isConfirmed());
        assertTrue("48 hours without a time to live", vended.getExpirationTime() >= now + 48 * HOUR);
        assertEquals(1, endpoint.lookUps.size());
        assertEquals("token-0", endpoint.lookUps.get(0).token);

        provider.getAlexaApiEndpoint();
        assertEquals("cached", 1, endpoint.lookUps.size());

        // The provider goes by the stored endpoint, so rewriting it with an expiry 1 ms ago forces
        // a second look-up even though the vended one was good for 48 hours.
        storeEndpoint(System.currentTimeMillis() - 1, System.currentTimeMillis() - HOUR);
        // A time to live of 60000 ms must give an expiry between now + 60000 and now + 120000, the
        // window asserted below.
        endpoint.lookUpTimeToLive = "60000";
        now = System.currentTimeMillis();
        vended = provider.getAlexaApiEndpoint().getAlexaApiEndpoint();
        assertEquals("expired, so looked up again", 2, endpoint.lookUps.size());
        assertTrue(vended.getExpirationTime() >= now + 60000 && vended.getExpirationTime() < now + 2 * 60000);
    }

    @Test
    public void failedLookUpsAreRetriedThenFallBack() {
        endpoint.lookUpStatus = 500;
        long confirmed = System.currentTimeMillis() - HOUR;
        // Expired and confirmed an hour ago, so every call looks up and every look-up gets the
        // 500.
        storeEndpoint(confirmed, confirmed);
        assertRetriedThreeTimes();
        // The fourth call gives up on the server and keeps the confirmed endpoint with a fresh
        // 48-hour expiry, after four look-ups in all.
        AlexaApiEndpoint kept = provider.getAlexaApiEndpoint().getAlexaApiEndpoint();
        assertEquals("a confirmed endpoint is kept", endpoint.url(), kept.getAlexaApiUrl());
        assertTrue("for another 48 hours", kept.getExpirationTime() > System.currentTimeMillis() + 47 * HOUR);
        assertEquals(4, endpoint.lookUps.size());
        assertEquals("a server error needs no new token", 0, auth.refreshes);

        // The same run with an unconfirmed endpoint: three more retries, then on the fourth call
        // the realm default replaces it, bringing the look-ups to 8.
        storeEndpoint(0, AlexaApiEndpoint.NOT_CONFIRMED);
        assertRetriedThreeTimes();
        AlexaApiEndpoint guessed = provider.getAlexaApiEndpoint().getAlexaApiEndpoint();
        assertEquals("an unconfirmed one gives way to the realm's default (not contacted here)",
                AlexaApiEndpoint.getDefaultAlexaApiUrlForRealm(RealmUtils.getRealmForCurrentLocale()),
                guessed.getAlexaApiUrl());
        assertFalse(guessed.isConfirmed());
        assertEquals(8, endpoint.lookUps.size());
    }

    @Test
    public void missingOrRefusedTokenIsRefreshed() {
        // Without a token the provider refreshes instead of looking up, and that refresh turns the
        // token into token-1.
        auth.token = null;
        assertNull(provider.getAlexaApiEndpoint().getAlexaApiEndpoint());
        assertEquals("no look-up without a token", 0, endpoint.lookUps.size());
        assertEquals(1, auth.refreshes);

        endpoint.lookUpStatus = 401;
        assertNull(provider.getAlexaApiEndpoint().getAlexaApiEndpoint());
        endpoint.lookUpStatus = 403;
        assertNull(provider.getAlexaApiEndpoint().getAlexaApiEndpoint());
        assertEquals(3, auth.refreshes);

        endpoint.lookUpStatus = 200;
        assertEquals(endpoint.url(), provider.getAlexaApiEndpoint().getAlexaApiEndpoint().getAlexaApiUrl());
        // The 401 look-up used token-1 and the 403 one used token-2; the refresh after the 403
        // made token-3, which the third look-up carries.
        assertEquals("token-3", endpoint.lookUps.get(2).token);
    }

    /**
     * Each of the three calls makes one look-up, vends nothing and asks for a retry after 5000 ms.
     */
    private void assertRetriedThreeTimes() {
        for (int i = 0; i < 3; i++) {
            AlexaApiEndpointResult result = provider.getAlexaApiEndpoint();
            assertNull(result.getAlexaApiEndpoint());
            assertEquals(5000, result.getRetryAfter());
        }
    }

    /**
     * Writes the endpoint at the local URL to shared preferences, where the provider reads it.
     */
    private void storeEndpoint(long expireTime, long confirmTime) {
        new AlexaApiEndpoint(endpoint.url(), expireTime, confirmTime).writeToSharedPreference(storage);
    }

    /** Each refresh hands out a new token. */
    private static final class TokenHolder implements AuthManager {
        String token = "token-0";
        int refreshes;

        @Override
        public boolean refreshAccessToken() {
            // Always succeeds and numbers tokens by refresh count, so the first refresh gives
            // token-1.
            refreshes++;
            token = "token-" + refreshes;
            return true;
        }

        @Override
        public String getAccessToken() {
            return token;
        }

        @Override
        public void startLWA() {
        }

        @Override
        public boolean isUserActive() {
            return token != null;
        }

        @Override
        public void onCreate(Activity activity) {
        }

        @Override
        public void onStart(Activity activity) {
        }

        @Override
        public void onResume(Activity activity) {
        }
    }
}
