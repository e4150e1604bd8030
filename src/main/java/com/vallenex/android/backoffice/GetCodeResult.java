/*
 * Wraps a device activation-code response: the code to show, a pull token, and a pull interval.
 * Absent fields become "" or 0, because only opt readers are used.
 */
package com.vallenex.android.backoffice;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCodeResult {
    private final String activationCode;
    private final String pullToken;
    private final int pullInterval;

    public GetCodeResult(JSONObject p) throws JSONException {
        activationCode = p.optString("activationCode");
        pullInterval = p.optInt("pullInterval");
        pullToken = p.optString("pullToken");
    }

    public String getActivationCode() {
        return activationCode;
    }

    public int getPullInterval() { return  pullInterval; }

    public String getPullToken() { return pullToken; }
}
