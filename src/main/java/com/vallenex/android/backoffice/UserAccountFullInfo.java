/*
 * Extends the profile with the household parental-control default, the unlock timeout and an
 * optional spending limit. The constructor reads them on top of the profile fields.
 * toServerJsonObject writes them into the nested "customerAccount" object that the superclass
 * builds. A static, read-only map names the TV rating flags that the profile's parental data may
 * carry.
 */
package com.vallenex.android.backoffice;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An account as the account service gives it ("customerAccount"): the profile data plus
 * "parentalControlDefault" (parental control on for the household), "unlockTimeout" (seconds)
 * and "spendingLimit" (the allowance of a secondary account; absent when unlimited).
 */
public class UserAccountFullInfo extends UserAccountObject {

    /** The TV rating flags, with their letters. */
    private static final Map<String, String> FLAGS;

    static {
        // LinkedHashMap keeps insertion order, so callers iterating the flags see them in the
        // order they are put here; the wrapper below makes the shared map read-only.
        Map<String, String> flags = new LinkedHashMap<>();
        flags.put("sexRating", "S");
        flags.put("language", "L");
        flags.put("suggestiveDialog", "D");
        flags.put("violence", "V");
        flags.put("fantasyViolence", "FV");
        FLAGS = Collections.unmodifiableMap(flags);
    }

    private boolean parentalControlDefault;
    private int unlockTimeout;
    private Double customerSpendingLimit;

    public UserAccountFullInfo(JSONObject json) {
        super(json);
        parentalControlDefault = json.optBoolean("parentalControlDefault", false);
        unlockTimeout = json.optInt("unlockTimeout", 0);
        // isNull is true both for a missing key and for JSON null, so either case means no limit.
        // Any other value goes through optDouble, which gives NaN when the value is not numeric.
        customerSpendingLimit = json.isNull("spendingLimit") ? null : json.optDouble("spendingLimit");
    }

    public static Map<String, String> getAllFlagsAsMap() {
        return FLAGS;
    }

    public boolean getParentalControlDefault() {
        return parentalControlDefault;
    }

    public void setParentalControlDefault(boolean parentalControlDefault) {
        this.parentalControlDefault = parentalControlDefault;
    }

    /** Seconds an unlock of parental control lasts. */
    public int getUnlockTimeout() {
        return unlockTimeout;
    }

    public void setUnlockTimeout(int unlockTimeout) {
        this.unlockTimeout = unlockTimeout;
    }

    /** The account's allowance, null when it has none. */
    public Double getCustomerSpendingLimit() {
        return customerSpendingLimit;
    }

    public void setCustomerSpendingLimit(Double customerSpendingLimit) {
        this.customerSpendingLimit = customerSpendingLimit;
    }

    @Override
    public JSONObject toServerJsonObject(String masterPin) throws org.json.JSONException {
        JSONObject body = super.toServerJsonObject(masterPin);
        // The superclass always puts "customerAccount", so getJSONObject finds it. The three
        // fields are added inside that account object, not at the top level.
        body.getJSONObject("customerAccount").put("parentalControlDefault", parentalControlDefault)
                .put("unlockTimeout", unlockTimeout)
                .put("spendingLimit", customerSpendingLimit == null ? JSONObject.NULL : customerSpendingLimit);
        return body;
    }
}
