/*
 * Holds a customer's postal address and broadcast zone, read from JSON, as an immutable value. Two
 * addresses are equal only when all five fields match.
 */
package com.vallenex.android.backoffice;

import java.util.Objects;

import org.json.JSONObject;

/** The customer's address: {"street","city","zipCode","country","zoneId"}; zoneId names the broadcast zone. */
public class UserAddress {

    public final String street;
    public final String city;
    public final String zipCode;
    public final String country;
    public final String zoneId;

    public UserAddress(JSONObject json) {
        // A null object is read as an empty one, so every field falls back to optString's default
        // for a missing key.
        JSONObject jo = json == null ? new JSONObject() : json;
        street = jo.optString("street");
        city = jo.optString("city");
        zipCode = jo.optString("zipCode");
        country = jo.optString("country");
        zoneId = jo.optString("zoneId");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserAddress)) {
            return false;
        }
        UserAddress a = (UserAddress) o;
        // The fields are compared with equals on the values optString gave, and the hash below
        // uses the same five fields, so equal addresses always hash alike.
        return street.equals(a.street) && city.equals(a.city) && zipCode.equals(a.zipCode)
                && country.equals(a.country) && zoneId.equals(a.zoneId);
    }

    @Override
    public int hashCode() {
        // Objects.hash combines the fields in this order, matching the fields compared in equals.
        return Objects.hash(street, city, zipCode, country, zoneId);
    }
}
