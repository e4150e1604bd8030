/*
 * Checks the static URL helpers of ItvEdgeManager and how EndPoint and SessionResult read session
 * JSON. Query strings are built from parameter maps, and addresses from host, port and scheme. An
 * endpoint's base URL is taken from its HTTPS or HTTP field according to the static
 * EndPoint.PREFER_HTTP flag. Because that flag is shared static state, the endpoint test saves it
 * and restores it in a finally block, so later tests see the value they started with.
 */
package com.vallenex.android.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request URLs and the endpoints a session hands out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlBuildingTest {

    @Test
    public void queryParametersAreSortedEncodedAndSkippedWhenEmpty() {
        // A LinkedHashMap keeps insertion order, zeta before alpha, so the alpha-first result
        // shows that the helper sorts the keys itself.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("zeta", 2);
        params.put("alpha", "a b&c");
        params.put("empty", "");
        params.put("none", null);
        // The space becomes %20 rather than + and the ampersand becomes %26, so a value cannot
        // split into two parameters; the empty and null values are dropped.
        assertEquals("http://h/api?alpha=a%20b%26c&zeta=2", ItvEdgeManager.joinUrlString("http://h/api", params));
        // When the base already has a query, the sorted parameters are appended with & after the
        // existing x=1, which keeps its place in front.
        assertEquals("http://h/api?x=1&alpha=a%20b%26c&zeta=2", ItvEdgeManager.joinUrlString("http://h/api?x=1", params));
        // A null map, and a map whose only value is empty, both return the base unchanged, with no
        // trailing question mark.
        assertEquals("http://h/api", ItvEdgeManager.joinUrlString("http://h/api", null));
        assertEquals("http://h/api", ItvEdgeManager.joinUrlString("http://h/api", Collections.singletonMap("k", "")));
    }

    @Test
    public void addressesAndPaths() {
        // The boolean picks https or http, and the port is always written, even the scheme's
        // default as in the :80 case below.
        assertEquals("https://edge.example:8443", ItvEdgeManager.makeAddress("edge.example", "8443", true));
        assertEquals("http://edge.example:80", ItvEdgeManager.makeAddress("edge.example", "80", false));
        // An empty host gives an empty address rather than a scheme with nothing after it.
        assertEquals("", ItvEdgeManager.makeAddress("", "80", false));
        // Exactly one slash joins the parts: a trailing and a leading slash collapse into one, and
        // a slash is added when neither side has one.
        assertEquals("a/b", ItvEdgeManager.appendPath("a/", "/b"));
        assertEquals("a/b", ItvEdgeManager.appendPath("a", "b"));
        assertEquals("http://h/x/y", ItvEdgeManager.appendPath("http://h/x", "/y"));
    }

    @Test
    public void endpointsPreferHttpsAndFallBack() throws Exception {
        EndPoint both = new EndPoint(new JSONObject(
                "{name:'edge',auth:'token',baseHttpUrl:'http://e',baseHttpsUrl:'https://e',parameters:{k:1}}"));
        boolean preferHttp = EndPoint.PREFER_HTTP; // the edge manager sets it from its login address
        try {
            // Flipping the flag on the same EndPoint changes the answer, so getBaseUrl reads the
            // static flag on every call instead of fixing the URL at construction.
            EndPoint.PREFER_HTTP = false;
            assertEquals("https://e", both.getBaseUrl());
            EndPoint.PREFER_HTTP = true;
            assertEquals("http://e", both.getBaseUrl());
        } finally {
            EndPoint.PREFER_HTTP = preferHttp;
        }
        assertTrue(both.isTokenLogin());
        assertEquals(1, both.getParameters().getInt("k"));
        // With only an HTTP URL, that URL is returned whatever the flag says, and an auth value
        // other than token makes isTokenLogin false.
        EndPoint httpOnly = new EndPoint(new JSONObject("{name:'rs',auth:'none',baseHttpUrl:'http://rs'}"));
        assertEquals("http://rs", httpOnly.getBaseUrl());
        assertFalse(httpOnly.isTokenLogin());
        // With neither URL present, getBaseUrl gives null.
        assertNull(new EndPoint(new JSONObject("{name:'cas'}")).getBaseUrl());
    }

    @Test
    public void sessionResultKeepsItsEndpointsAndSettings() throws Exception {
        // The third endpoint has an unknown name and no auth, yet the result is still built. The
        // second argument is the value placed in the authorization header map.
        SessionResult result = new SessionResult(new JSONObject("{endpoints:["
                + "{name:'edge',auth:'token',baseHttpsUrl:'https://edge'},"
                + "{name:'epgCache',auth:'none',baseHttpUrl:'http://epg'},"
                + "{name:'somethingNew',baseHttpUrl:'http://new'}],"
                + "serverVersion:'5.2',purchaseAllowed:true,reverseEpg:7,futureEpg:14,quotaWarningThreshold:90,"
                + "limitAutoPlayEpisodesCount:3,limitAutoPlayTime:120,systemEnabledPPV:true,vuid:'v-1'}"), "Bearer t");
        assertEquals("https://edge", result.getEndPointUrl(EndPoint.Id.edge));
        assertEquals("http://epg", result.getEndPointUrl(EndPoint.Id.epgCache));
        // No rs endpoint was listed, so its lookup gives null rather than throwing.
        assertNull(result.getEndPointUrl(EndPoint.Id.rs));
        // The given value appears unchanged under the Authorization key.
        assertEquals(Collections.singletonMap("Authorization", "Bearer t"), result.getAuthorizationHeader());
        assertEquals("5.2", result.getServerVersion());
        assertTrue(result.isPurchaseAllowed());
        assertEquals(7, result.getReverseEpg());
        assertEquals(14, result.getFutureEpg());
        assertEquals(90, result.getQuotaWarningThreshold());
        assertEquals(3, result.getLimitAutoPlayEpisodesCount());
        assertEquals(120, result.getLimitAutoPlayTime());
        assertTrue(result.getSystemEnabledPPV());
        assertEquals("v-1", result.getVuid());
        // A null authorization value gives an empty header map rather than an Authorization entry
        // holding null.
        assertTrue(new SessionResult(new JSONObject("{}"), null).getAuthorizationHeader().isEmpty());
    }
}
