package com.vallenex.android.backoffice;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Defines objects representing endpoints that user can authorize using a given API. Configured via backoffice.
 */
public class EndPoint {

    private static final String TAG = "EndPoint";
    /**
     * Package-wide switch deciding which base URL getBaseUrl picks first.
     */
    static boolean PREFER_HTTP = false;
    public enum Id {
        analytics,
        cas,
        edge,
        epgCache,
        imagesvc,
        mscs,
        prm,
        prmv4,
        rs,
        widevine
    }

    private final String name;
    private final String auth;
    private final String baseHttpUrl;
    private final String baseHttpsUrl;

    private final JSONObject parameters;

    public EndPoint(JSONObject p) {
        name = p.optString("name");
        auth = p.optString("auth");
        // Null default, not empty, so absent URLs can be told apart from given ones.
        baseHttpUrl = p.optString("baseHttpUrl", null);
        baseHttpsUrl = p.optString("baseHttpsUrl", null);
        parameters = p.optJSONObject("parameters");
    }

    /**
     * Returns the name of the given end point.
     * @return the content of the "name" field, empty string by default
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the auth mechanism of the given end point.
     * @return the content of the "auth" field, empty string by default
     */
    public String getAuth() {
        return auth;
    }

    /**
     * Returns the HTTP base URL of the given end point.
     * @return the content of the "baseHttpUrl" field, null by default
     */
    public String getBaseHttpUrl() {
        return baseHttpUrl;
    }

    /**
     * Returns the HTTPS base URL of the given end point.
     * @return the content of the "baseHttpsUrl" field, null by default
     */
    public String getBaseHttpsUrl() {
        return baseHttpsUrl;
    }

    /**
     * Shows whether the "auth" field of the given end point is set to token.
     * @return true if the "auth" field is set to "token", false if not
     */
    public boolean isTokenLogin() {
        return "token".equals(auth);
    }

    /**
     * Returns the base URL of the given end point.
     * @return the base URL of the given end point
     */

    public String getBaseUrl() {
        // Falls back to the other scheme when the preferred URL is null or empty; returns null
        // when both are missing.
        if (PREFER_HTTP) {
            return TextUtils.isEmpty(getBaseHttpUrl()) ? getBaseHttpsUrl() : getBaseHttpUrl();
        } else {
            return TextUtils.isEmpty(getBaseHttpsUrl()) ? getBaseHttpUrl() : getBaseHttpsUrl();
        }
    }

    /**
     * Returns the content of the "parameters" JSONObject
     * @return the content of the "parameters" JSONObject
     */
    public JSONObject getParameters() {
        return parameters;
    }

}
