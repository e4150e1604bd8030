/*
 * Holds the three tokens as an immutable value. Any of them may be null, and the no-argument
 * constructor sets all three to null.
 */
package com.vallenex.android.models;

/**
 * The customer's tokens, from the headers of the customer reply (mn-customer, mn-packages,
 * mn-services); the playback rights service asks for them.
 */
public class CustomerTokens {

    private final String customerToken;
    private final String packagesToken;
    private final String servicesToken;

    /** No tokens (they were reset). */
    public CustomerTokens() {
        // With all three null, callers can tell there are no tokens.
        this(null, null, null);
    }

    public CustomerTokens(String customerToken, String packagesToken, String servicesToken) {
        this.customerToken = customerToken;
        this.packagesToken = packagesToken;
        this.servicesToken = servicesToken;
    }

    public String getCustomerToken() {
        return customerToken;
    }

    public String getPackagesToken() {
        return packagesToken;
    }

    public String getServicesToken() {
        return servicesToken;
    }
}
