/*
 * Routes the three LWA operations the auth manager uses, authorize, getToken and refreshToken,
 * either to AuthorizationManager or to an in-process mock. In mock mode each call stores its
 * listener in a static field and records the pending action in actionType; an LwaMockServer thread
 * started by start() polls every 2 seconds, calls the stored listener with a null result and
 * resets the action to IDLE. isUseMockedService picks the route, and as written it returns false,
 * so the AuthorizationManager branches are taken.
 */
package com.amazon.alexa.vsk.clientlib.internal.auth;

import android.content.Context;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

class AlexaClientAuthMockLWAService {
    AlexaClientAuthMockLWAService() {
        actionType = ACTION_TYPE.IDLE;
    }

    void start() {
        if (isUseMockedService()) {
            Log.i(TAG, "LWA mock service is started!");
            new LwaMockServer(this).start();
        }
    }

    void authorize(
            RequestContext context,
            Scope[] scopes,
            AuthorizeListener authorizeListener) {
        // The listener argument is used only here; in the other branch
        // AuthorizationManager.authorize delivers its result to the listener registered on the
        // RequestContext.
        if (isUseMockedService()) {
            sAuthorizeListener = authorizeListener;
            actionType = ACTION_TYPE.AUTHORIZE;
            Log.i(TAG, "Authorize requested by client");
        } else {
            Log.i(TAG, "LWA Authentication: call Authorize...");
            AuthorizationManager.authorize(
                    new AuthorizeRequest.Builder(context)
                            .addScopes(scopes)
                            .shouldReturnUserData(false)
                            .showProgress(false)
                            .build());
        }
    }

    void getToken(
            Context context,
            Scope[] scopes,
            Listener<AuthorizeResult, AuthError> getTokenListener) {
        if (isUseMockedService()) {
            sGetTokenListener = getTokenListener;
            actionType = ACTION_TYPE.GET_TOKEN;
            Log.i(TAG, "GetToken requested by client");
        } else {
            AuthorizationManager.getToken(context, scopes, getTokenListener);
        }
    }

    void refreshToken(
            Context context,
            Scope[] scopes,
            Listener<AuthorizeResult, AuthError> refreshTokenListener) {
        if (isUseMockedService()) {
            sRefreshTokenListener = refreshTokenListener;
            actionType = ACTION_TYPE.REFRESH_TOKEN;
            Log.i(TAG, "RefreshToken requested by client");
        } else {
            // Refresh uses the same AuthorizationManager.getToken call as getToken; only the
            // listener passed decides how the result is handled.
            AuthorizationManager.getToken(context, scopes, refreshTokenListener);
        }
    }

    String getLwaToken() {
        // Mock token that the auth manager's listeners use in place of the null result the mock
        // server passes.
        return LWA_MOCKED_TEST_ACCESS_KEY;
    }

    boolean isUseMockedService() {
        return false;
    }

    private static final String TAG = "AlexaClientAuthManager";

    private static final String LWA_MOCKED_TEST_ACCESS_KEY = "Atza|MockedTestLWAToken";
    private static final long LWA_MOCK_SERVER_IDLE_TIME = 2 * 1000;

    /**
     * One slot for the pending action: a second request made before the server thread picks up the
     * first replaces it.
     */
    private AlexaClientAuthMockLWAService.ACTION_TYPE actionType;

    private static AuthorizeListener sAuthorizeListener;

    private static Listener<AuthorizeResult, AuthError> sGetTokenListener;

    private static Listener<AuthorizeResult, AuthError> sRefreshTokenListener;

    private static class LwaMockServer extends Thread {
        LwaMockServer(AlexaClientAuthMockLWAService mockServer) {
            this.mockServer = mockServer;
            // The counter belongs to this thread, so each start() call launches a server that
            // counts failures from zero.
            authRequestCount = 0;
        }

        @Override
        public void run() {
            while (true) {
                safeWait(LWA_MOCK_SERVER_IDLE_TIME);
                if (mockServer.actionType == ACTION_TYPE.IDLE) {
                    continue;
                } else if (mockServer.actionType == ACTION_TYPE.AUTHORIZE) {
                    ++authRequestCount;
                    // Example: with preference testLwaAuthFailures set to 3, the first two
                    // authorize requests get onError and the third and later succeed; with the
                    // default -1 the first succeeds, since the count starts at 1.
                    if (authRequestCount < getMaxAuthErrorCount()) {
                        sAuthorizeListener.onError(
                                new AuthError(
                                        "Authentication is not available yet", AuthError.ERROR_TYPE.ERROR_UNKNOWN));
                    } else {
                        sAuthorizeListener.onSuccess(null);
                    }

                } else if (mockServer.actionType == ACTION_TYPE.GET_TOKEN) {
                    sGetTokenListener.onSuccess(null);

                } else if (mockServer.actionType == ACTION_TYPE.REFRESH_TOKEN) {
                    sRefreshTokenListener.onSuccess(null);
                }
                // Reset after dispatch so each request is answered once.
                mockServer.actionType = ACTION_TYPE.IDLE;
            }
        }

        private void safeWait(long timeMS) {
            try {
                Thread.sleep(timeMS);
            } catch (InterruptedException ignored) {

            }
        }

        /**
         * An unparsable preference value falls back to -1, which lets every authorize request
         * succeed.
         */
        private int getMaxAuthErrorCount() {
            int maxErrorCount = -1;
            try {
                maxErrorCount =
                        Integer.parseInt(
                                AlexaClientManager.getPreferenceValue("testLwaAuthFailures", "-1"));
            } catch (NumberFormatException ignored) {
            }
            return maxErrorCount;
        }

        final AlexaClientAuthMockLWAService mockServer;
        private int authRequestCount;
    }

    private enum ACTION_TYPE {
        IDLE,
        AUTHORIZE,
        GET_TOKEN,
        REFRESH_TOKEN
    }
}
