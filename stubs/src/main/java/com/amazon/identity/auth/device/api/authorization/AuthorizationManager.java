/*
 * Stand-in for the sign-in SDK (com.amazon.identity), which no registry serves: only the members
 * that the voice-assistant client library calls. It signs in nobody by itself: it hands out
 * the access token that a test or the example gives AuthorizationManager.setAccessToken, or none.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

/** Answers at once, on the caller's thread. */
public final class AuthorizationManager {

    private static volatile String accessToken;

    /** The token of the signed-in user; null signs the user out. Set only by tests and the example. */
    public static void setAccessToken(String token) {
        accessToken = token;
    }

    /** Hands out the signed-in user's token, or a result without one when nobody is signed in. */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        // Context and scopes are ignored here: one token answers any scope, unlike the SDK, which
        // gives a token only for scopes the user granted.
        listener.onSuccess(new AuthorizeResult(accessToken));
    }

    /** There is no sign-in screen here: without a token the sign-in fails. */
    public static void authorize(AuthorizeRequest request) {
        AuthorizeListener listener = request.getRequestContext().getAuthorizeListener();
        String token = accessToken;
        if (token == null) {
            listener.onError(new AuthError("Nobody is signed in", AuthError.ERROR_TYPE.ERROR_UNKNOWN));
        } else {
            listener.onSuccess(new AuthorizeResult(token));
        }
    }
}
