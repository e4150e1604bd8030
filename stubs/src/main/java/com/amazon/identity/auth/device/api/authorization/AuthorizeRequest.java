/*
 * Stand-in for the sign-in SDK (com.amazon.identity), which no registry serves: only the members
 * that the voice-assistant client library calls. It signs in nobody by itself: it hands out
 * the access token that a test or the example gives AuthorizationManager.setAccessToken, or none.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

/** A sign-in request; its outcome goes to the listener registered on its RequestContext. */
public class AuthorizeRequest {

    private final RequestContext requestContext;

    private AuthorizeRequest(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    RequestContext getRequestContext() {
        return requestContext;
    }

    public static class Builder {

        private final RequestContext requestContext;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        /**
         * Scopes are dropped here, so a request carries only its context, unlike the SDK, where
         * they name what the token grants.
         */
        public Builder addScopes(Scope... scopes) {
            return this;
        }

        public Builder shouldReturnUserData(boolean shouldReturnUserData) {
            return this;
        }

        public Builder showProgress(boolean showProgress) {
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(requestContext);
        }
    }
}
