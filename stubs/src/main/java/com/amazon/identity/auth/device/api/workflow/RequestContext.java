/*
 * Stand-in for the sign-in SDK (com.amazon.identity), which no registry serves: only the members
 * that the voice-assistant client library calls. It signs in nobody by itself: it hands out
 * the access token that a test or the example gives AuthorizationManager.setAccessToken, or none.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

/** Carries the listener that receives sign-in outcomes. */
public class RequestContext {

    private AuthorizeListener authorizeListener;

    private RequestContext() {
    }

    public static RequestContext create(Context context) {
        // The context is ignored here; the SDK uses it to run sign-in.
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        authorizeListener = listener;
    }

    public AuthorizeListener getAuthorizeListener() {
        return authorizeListener;
    }
}
