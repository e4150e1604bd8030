/*
 * Holds a provider id, an edge endpoint, a token and an optional error as mutable strings. They
 * are built either directly or by parsing a JSON object whose keys match the field names.
 */
package com.vallenex.android.login;

import org.json.JSONException;
import org.json.JSONObject;

public class CognitoCredentials {
    private String mnProviderId;
    private String mnEdgeEndPoint;
    private String mnToken;
    /**
     * Stays null unless set, because the constructor never assigns it.
     */
    private String mnError;

    public CognitoCredentials(String mnProviderId, String mnEdgeEndPoint, String mnToken) {
        this.mnProviderId = mnProviderId;
        this.mnEdgeEndPoint = mnEdgeEndPoint;
        this.mnToken = mnToken;
    }

    /**
     * optString yields an empty string for a missing key, so the three parsed fields are never
     * null, and malformed JSON throws JSONException. For {"mnToken":"t"}, the provider id and
     * endpoint become "" and the error stays null.
     */
    public static CognitoCredentials parse(String serializedJson) throws JSONException {
        JSONObject json = new JSONObject(serializedJson);
        CognitoCredentials credentials = new CognitoCredentials(
                json.optString("mnProviderId"),
                json.optString("mnEdgeEndPoint"),
                json.optString("mnToken")
        );
        if (json.has("mnError")) {
            credentials.setMnError(json.getString("mnError"));
        }
        return credentials;
    }

    public String getMnProviderId() {
        return mnProviderId;
    }

    public String getMnEdgeEndPoint() {
        return mnEdgeEndPoint;
    }

    public String getMnToken() {
        return mnToken;
    }

    public void setMnProviderId(String mnProviderId) {
        this.mnProviderId = mnProviderId;
    }

    public void setMnEdgeEndPoint(String mnEdgeEndPoint) {
        this.mnEdgeEndPoint = mnEdgeEndPoint;
    }

    public void setMnToken(String mnToken) {
        this.mnToken = mnToken;
    }

    public String getMnError() {
        return mnError;
    }

    public void setMnError(String mnError) {
        this.mnError = mnError;
    }
}
