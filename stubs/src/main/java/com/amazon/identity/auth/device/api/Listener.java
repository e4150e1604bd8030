/*
 * Stand-in for the sign-in SDK (com.amazon.identity), which no registry serves: only the members
 * that the voice-assistant client library calls. It signs in nobody by itself: it hands out
 * the access token that a test or the example gives AuthorizationManager.setAccessToken, or none.
 */
package com.amazon.identity.auth.device.api;

/** Receives the outcome of an asynchronous request. */
public interface Listener<T, U> {

    void onSuccess(T result);

    void onError(U error);
}
