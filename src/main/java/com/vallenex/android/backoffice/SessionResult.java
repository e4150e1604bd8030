/*
 * Turns the session-login reply into an object that callers query for service endpoints and
 * session settings. The constructor indexes each endpoint entry by its EndPoint.Id and drops names
 * the enum lacks. The numeric and boolean settings fall back to 0 or false when a key is absent.
 * The Authorization value arrives separately from the JSON and is returned as a one-entry header
 * map. After construction, only reverseEpg and vuid can change, through their setters.
 */
package com.vallenex.android.backoffice;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply of the session login: the endpoints of the services the session may use and the
 * session's settings, plus the Authorization header value of the reply. Keys: "endpoints"
 * (objects EndPoint reads), "serverVersion", "purchaseAllowed", "reverseEpg" and "futureEpg"
 * (days), "quotaWarningThreshold" (percent), "limitAutoPlayEpisodesCount",
 * "limitAutoPlayTime" (minutes), "systemEnabledPPV", "vuid".
 */
public class SessionResult {

    private static final String AUTHORIZATION = "Authorization";

    /**
     * Keyed by enum id, so getEndPoint and getEndPointUrl do a single lookup; if two entries carry
     * the same name, the later one replaces the earlier.
     */
    private final Map<EndPoint.Id, EndPoint> endPoints = new HashMap<>();
    private final String authorization;
    private final String serverVersion;
    private final boolean purchaseAllowed;
    /**
     * Unlike futureEpg, this is not final, because setReverseEpg may change it after login.
     */
    private int reverseEpg;
    private final int futureEpg;
    private final int quotaWarningThreshold;
    private final int limitAutoPlayEpisodesCount;
    private final int limitAutoPlayTime;
    private final boolean systemEnabledPPV;
    private String vuid;

    public SessionResult(JSONObject json, String authorizationHeader) throws JSONException {
        JSONArray array = json.optJSONArray("endpoints");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException for an entry that is not an object, which
                // aborts the whole constructor instead of skipping that entry.
                EndPoint endPoint = new EndPoint(array.getJSONObject(i));
                try {
                    // valueOf throws IllegalArgumentException for any name that is not an Id
                    // constant, so unknown endpoints are left out of the map.
                    endPoints.put(EndPoint.Id.valueOf(endPoint.getName()), endPoint);
                } catch (IllegalArgumentException ignored) {
                    // an endpoint the app doesn't use
                }
            }
        }
        authorization = authorizationHeader;
        serverVersion = json.optString("serverVersion", "");
        purchaseAllowed = json.optBoolean("purchaseAllowed", false);
        reverseEpg = json.optInt("reverseEpg", 0);
        futureEpg = json.optInt("futureEpg", 0);
        quotaWarningThreshold = json.optInt("quotaWarningThreshold", 0);
        limitAutoPlayEpisodesCount = json.optInt("limitAutoPlayEpisodesCount", 0);
        limitAutoPlayTime = json.optInt("limitAutoPlayTime", 0);
        systemEnabledPPV = json.optBoolean("systemEnabledPPV", false);
        vuid = json.optString("vuid", "");
    }

    /** The header that authenticates the session's requests (empty when the login gave none). */
    public Map<String, String> getAuthorizationHeader() {
        // TextUtils.isEmpty covers both null and "", so a login without the header yields no
        // header at all rather than an empty value.
        if (TextUtils.isEmpty(authorization)) {
            // The empty map is immutable, so callers that add their own headers must copy it
            // first.
            return Collections.emptyMap();
        }
        // Built fresh on each call, so a caller can change it without affecting later calls.
        Map<String, String> header = new HashMap<>();
        header.put(AUTHORIZATION, authorization);
        return header;
    }

    public EndPoint getEndPoint(EndPoint.Id id) {
        return endPoints.get(id);
    }

    /** The base URL of the endpoint, or null when the session has none. */
    public String getEndPointUrl(EndPoint.Id id) {
        EndPoint endPoint = endPoints.get(id);
        return endPoint == null ? null : endPoint.getBaseUrl();
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public boolean isPurchaseAllowed() {
        return purchaseAllowed;
    }

    public int getReverseEpg() {
        return reverseEpg;
    }

    public void setReverseEpg(int reverseEpg) {
        this.reverseEpg = reverseEpg;
    }

    public int getFutureEpg() {
        return futureEpg;
    }

    public int getQuotaWarningThreshold() {
        return quotaWarningThreshold;
    }

    public int getLimitAutoPlayEpisodesCount() {
        return limitAutoPlayEpisodesCount;
    }

    public int getLimitAutoPlayTime() {
        return limitAutoPlayTime;
    }

    public boolean getSystemEnabledPPV() {
        return systemEnabledPPV;
    }

    public String getVuid() {
        return vuid;
    }

    public void setVuid(String vuid) {
        this.vuid = vuid;
    }
}
