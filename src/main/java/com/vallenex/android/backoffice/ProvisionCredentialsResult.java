package com.vallenex.android.backoffice;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Holds the deviceToken, deviceId and accountId values.
 *  A non-empty deviceToken is required.
 */
public class ProvisionCredentialsResult {
    private String deviceToken;
    private String deviceId;
    private String accountId;

    public ProvisionCredentialsResult(JSONObject p) throws JSONException {
        this.deviceToken = p.optString("deviceToken");
        this.deviceId = p.optString("deviceId");
        this.accountId = p.optString("accountId");

        ensureDeviceToken();
    }

    /**
     * Used for anonymous credentials; device and account IDs are blank.
     */
    private ProvisionCredentialsResult(String deviceToken) throws JSONException {
        this.deviceToken = deviceToken;
        this.deviceId = "";
        this.accountId = "";

        ensureDeviceToken();
    }

    /**
     * A null or empty token is rejected as a JSONException so callers handle it like malformed
     * input.
     */
    private void ensureDeviceToken() throws JSONException {
        if (TextUtils.isEmpty(this.deviceToken)) {
            throw new JSONException("Empty device token");
        }
    }

    /**
     * Returns the device token property.
     * @return The device token
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Returns the device ID property
     * @return The device ID
     */
    public String getDeviceId() { return deviceId; }

    /**
     * Returns the accountId property
     * @return The account ID
     */
    public String getAccountId() { return accountId; }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * Returns the content of a ProvisionCredentialsResult object as a JSONObject
     * @return the content of a ProvisionCredentialsResult object as a JSONObject
     */
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            // putOpt skips null values; fields here are never null from the JSON constructor, but
            // the anonymous path could pass null only if the token check were removed.
            o.putOpt("deviceToken", deviceToken);
            o.putOpt("deviceId", deviceId);
            o.putOpt("accountId", accountId);
        } catch (JSONException e) {
            // guaranteed can't happen
        }

        return o;
    }

    public static ProvisionCredentialsResult generateAnonymousProvisionCredentialsResult(String deviceToken) throws JSONException {
        return new ProvisionCredentialsResult(deviceToken);
    }
}
