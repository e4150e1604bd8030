/*
 * Stand-in for the sign-in SDK (com.amazon.identity), which no registry serves: only the members
 * that the voice-assistant client library calls. It signs in nobody by itself: it hands out
 * the access token that a test or the example gives AuthorizationManager.setAccessToken, or none.
 */
package com.amazon.identity.auth.device;

/** Why a sign-in or token request failed. */
public class AuthError extends Exception {

    public enum ERROR_TYPE {
        ERROR_UNKNOWN
    }

    private final ERROR_TYPE type;

    public AuthError(String message, ERROR_TYPE type) {
        super(message);
        this.type = type;
    }

    @Override
    public String toString() {
        return "AuthError{" + type + ": " + getMessage() + "}";
    }
}
