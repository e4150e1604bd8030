/*
 * Stand-in for the Login with Amazon sign-in SDK, which no registry serves: only the members the
 * voice-assistant client library calls. It signs in nobody by itself: it hands out the access
 * token that a test or the example gives AuthorizationManager.setAccessToken, or none.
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
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        authorizeListener = listener;
    }

    public AuthorizeListener getAuthorizeListener() {
        return authorizeListener;
    }
}
