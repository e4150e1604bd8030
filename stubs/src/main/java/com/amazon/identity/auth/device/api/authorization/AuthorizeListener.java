/*
 * Stand-in for the sign-in SDK (com.amazon.identity), which no registry serves: only the members
 * that the voice-assistant client library calls. It signs in nobody by itself: it hands out
 * the access token that a test or the example gives AuthorizationManager.setAccessToken, or none.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

/** Receives the outcome of a sign-in (AuthorizationManager.authorize). */
public abstract class AuthorizeListener implements Listener<AuthorizeResult, AuthError> {

    public abstract void onCancel(AuthCancellation cause);
}
