/*
 * Tracks the user's Login with Amazon status and access token for the Alexa client library and
 * keeps the token fresh in the background. Activity lifecycle callbacks move the status from OFF
 * to OFFLINE and then try a silent getToken; a token from getToken, authorize or refresh is
 * stored, and reaching ACTIVE tells the event manager that auth completed. Failures go to
 * RequestContextCreationRunner, which reposts itself with growing delays and calls login once a
 * RequestContext exists. A thread started by the constructor checks token age and calls
 * refreshAccessToken, which blocks on a one-permit semaphore until the refresh listener answers.
 * The retry count and wait flag are static and shared by the listeners and the runner.
 */
package com.amazon.alexa.vsk.clientlib.internal.auth;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.AlexaClientStringUtils;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.Clock;
import com.amazon.alexa.vsk.clientlib.internal.eventmanager.AlexaClientEventManager;
import com.amazon.alexa.vsk.clientlib.internal.util.Log;
import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AlexaClientAuthManager implements AuthManager {

    private static final String TAG = "AlexaClientAuthManager";

    /**
     * Status values in order of progress: OFF until onCreate, OFFLINE after onCreate or a failed
     * or cancelled authorize, SSO while onStart's silent getToken runs, SIGNING during startLWA or
     * login, ACTIVE once a token is held.
     */
    private static final int USER_STATUS_OFF = 0;
    private static final int USER_STATUS_OFFLINE = 1;
    private static final int USER_STATUS_SSO = 2;
    private static final int USER_STATUS_SIGNING = 3;
    private static final int USER_STATUS_ACTIVE = 4;

    /**
     * The count is incremented before this limit is checked, so failures numbered 1 to 4 schedule
     * a retry and the fifth stops retrying until a success resets the count.
     */
    private static final int MAX_AUTHORIZE_RETRY_COUNT = 5;

    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); a token older than this, measured
     * from lastTokenUpdatedTime, is refreshed by the background thread.
     */
    private static final long LWA_TOKEN_VALID_TIME = 60 * 60 * 1000;
    /**
     * Polling period of the refresher thread; after it triggers a refresh it waits ten times this,
     * 50 seconds, before checking again.
     */
    private static final long LWA_TOKEN_EXPIRATION_CHECK_TIME = 5000;
    /**
     * Delay before RequestContextCreationRunner tries again when no application Context is
     * available yet.
     */
    private static final long REQUEST_CONTEXT_CREATION_WAIT_TIME = 3000;
    /**
     * onStart only repeats the silent token request when at least 10 seconds have passed since the
     * last status change.
     */
    private static final long MIN_USER_LOGIN_RETRY_WAIT_TIME = 10000;

    /**
     * A single permit, so refreshAccessToken and the refresh listener hand ownership of the token
     * lock back and forth.
     */
    private static final int AVAILABLE_ACCESS_TOKEN_ACCESS = 1;

    /**
     * Both scopes are requested together by getScopes for every getToken, authorize and refresh
     * call.
     */
    private static final String ALEXA_SCOPE_NAME = "alexa::async_event:write";

    private static final String ALEXA_PROACTIVE_SCOPE_NAME = "alexa::skill:proactive_enablement";

    /**
     * Creates the listeners and the runner and stores them in static fields, so a later instance
     * replaces them for every instance; the refresher thread starts at once and loops without end.
     */
    public AlexaClientAuthManager(AlexaClientEventManager eventManager) {
        sLwaLoginListener = new LwaLoginListener(this);
        sLwaGetTokenListener = new LwaGetTokenListener(this);
        sLwaRefreshTokenListener = new LwaRefreshTokenListener(this);
        sRequestContextCreationRunner = new RequestContextCreationRunner(this);
        lockForAccessToken = new Semaphore(AVAILABLE_ACCESS_TOKEN_ACCESS, true);
        lwaMockService = new AlexaClientAuthMockLWAService();
        alexaClientEventManager = eventManager;
        (new LwaTokenAutoRefresherTask(this)).start();
    }

    @Override
    public void startLWA() {
        Log.i(TAG, "StartLWA ....");
        // start has an effect only when the mock service is in use.
        lwaMockService.start();
        // The status is set before the request, so a callback that sets ACTIVE is not overwritten
        // afterwards.
        setUserStatus(USER_STATUS_SIGNING);
        Context context = AlexaClientManager.getSharedInstance().getApplicationContext();
        Scope[] scopes = getScopes();
        lwaMockService.getToken(context, scopes, sLwaGetTokenListener);
    }

    @Override
    public boolean isUserActive() {
        return ((curUserStatus == USER_STATUS_ACTIVE));
    }

    @Override
    public String getAccessToken() {
        // Null until the first successful getToken or authorize; a refresh replaces it only with a
        // different non-empty token.
        return accessToken;
    }

    @Override
    public void onCreate(Activity activity) {
        // Runs only while status is OFF; the result of createAndSetRequestContextIfUnset is
        // ignored, so with no application Context the status still moves to OFFLINE and the runner
        // can create the context later.
        if (curUserStatus == USER_STATUS_OFF) {
            Log.i(TAG, "onCreate");
            createAndSetRequestContextIfUnset();
            // Set directly rather than through setUserStatus, so lastUserStatusChangedTime keeps
            // its earlier value and the onStart that follows is not held back by canRetryLogin.
            curUserStatus = USER_STATUS_OFFLINE;
        }
    }

    @Override
    public void onStart(Activity activity) {
        // Lets onStart be the first callback: onCreate moves the status to OFFLINE, so the block
        // below can run in the same call.
        if (curUserStatus == USER_STATUS_OFF) {
            onCreate(activity);
        }

        // Only from OFFLINE, so a request already in flight (SSO or SIGNING) or an ACTIVE session
        // is left alone; SSO is set before the request so the callback's status is not
        // overwritten.
        if ((curUserStatus == USER_STATUS_OFFLINE) && canRetryLogin()) {
            Log.i(TAG, "onStart");
            Context context = AlexaClientManager.getSharedInstance().getApplicationContext();
            Scope[] scopes = getScopes();
            setUserStatus(USER_STATUS_SSO);
            lwaMockService.getToken(context, scopes, sLwaGetTokenListener);
        }
    }

    @Override
    public void onResume(Activity activity) {
        // Acts only when no earlier callback ran; onStart in turn calls onCreate, so a resume
        // alone runs the full startup chain.
        if (curUserStatus == USER_STATUS_OFF) {
            onStart(activity);
        }
    }

    /**
     * synchronized keeps a second caller from taking the permit between the two acquires below;
     * false means no refresh was attempted because a RequestContext recreation is pending or the
     * user is not ACTIVE.
     */
    @Override
    public synchronized boolean refreshAccessToken() {
        if (sWaitRequestContextCreation.get() || (curUserStatus != USER_STATUS_ACTIVE)) {
            return false;
        }

        try {
            // Takes the single permit, so the second acquire below cannot pass until the refresh
            // listener releases it in onSuccess or onError.
            lockForAccessToken.acquire();
        } catch (InterruptedException ignored) {

        }
        Scope[] scopes = getScopes();
        Context context = AlexaClientManager.getSharedInstance().getApplicationContext();
        Log.i(TAG, "Try to refresh the LWA access token.");
        lwaMockService.refreshToken(context, scopes, sLwaRefreshTokenListener);
        // Blocks until the refresh listener releases the permit
        try {
            lockForAccessToken.acquire();
        } catch (InterruptedException e) {
        } finally {
            // Gives the permit back so the next refresh starts with one available; true is
            // returned once the listener has answered, whether or not the refresh succeeded.
            lockForAccessToken.release();
        }
        return true;
    }

    private boolean createAndSetRequestContextIfUnset() {
        // Returns false only when there is no application Context; an existing RequestContext is
        // reused, so the login listener is registered once.
        if (AlexaClientManager.getSharedInstance().getApplicationContext() == null) {
            return false;
        }

        if (requestContext == null) {
            Log.i(TAG, "LWA requestContext created!");
            requestContext = RequestContext.create(AlexaClientManager.getSharedInstance().getApplicationContext());
            // Authorize results are delivered to listeners registered on the RequestContext, which
            // is how login reaches LwaLoginListener.
            requestContext.registerListener(sLwaLoginListener);
        }
        return true;
    }

    private Scope[] getScopes() {
        return new Scope[] {
            ScopeFactory.scopeNamed(ALEXA_SCOPE_NAME), ScopeFactory.scopeNamed(ALEXA_PROACTIVE_SCOPE_NAME)
        };
    }

    /// LWA Authentication Helpers

    private void setUserStatus(int userStatus) {
        Log.w(TAG, "SetUserStatus");
        this.curUserStatus = userStatus;
        // Every status change restarts the 10-second window checked by canRetryLogin.
        lastUserStatusChangedTime = SystemClock.elapsedRealtime();
        // Reaching ACTIVE clears the retry count and the pending-recreation flag, which makes a
        // queued runner job cancel itself, then tells the shared event manager that authorization
        // finished.
        if (this.curUserStatus == USER_STATUS_ACTIVE) {
            sAuthorizeRetryCount = 0;
            sWaitRequestContextCreation.set(false);
            AlexaClientManager.getSharedInstance().getEventManager().onAuthCompleted();
        }
    }

    private void login() {
        setUserStatus(USER_STATUS_SIGNING);
        Log.i(TAG, "doLogin");
        Scope[] scopes = getScopes();
        // Relies on requestContext being set; the runner calls this only after
        // createAndSetRequestContextIfUnset returned true.
        lwaMockService.authorize(requestContext, scopes, sLwaLoginListener);
    }

    private boolean canRetryLogin() {
        // Example: a status change at 100,000 ms of elapsed realtime allows a retry from 110,000
        // ms on; with the initial value 0 the check passes once the device has been up 10 seconds.
        return (SystemClock.elapsedRealtime() - lastUserStatusChangedTime) >= MIN_USER_LOGIN_RETRY_WAIT_TIME;
    }

    private int curUserStatus = USER_STATUS_OFF;
    private RequestContext requestContext;
    private String accessToken;
    /**
     * Elapsed-realtime stamp of the last stored or confirmed token, compared with
     * LWA_TOKEN_VALID_TIME by the refresher thread.
     */
    private long lastTokenUpdatedTime;
    private long lastUserStatusChangedTime;
    private static LwaLoginListener sLwaLoginListener;
    private static LwaGetTokenListener sLwaGetTokenListener;
    private static LwaRefreshTokenListener sLwaRefreshTokenListener;
    private static RequestContextCreationRunner sRequestContextCreationRunner;
    /**
     * True while a delayed RequestContextCreationRunner job is pending; it limits the queue to one
     * job and lets ACTIVE or a refresh success cancel that job.
     */
    private static AtomicBoolean sWaitRequestContextCreation = new AtomicBoolean();
    /**
     * Shared failure counter, incremented for each queued retry and reset by ACTIVE or a refresh
     * success callback.
     */
    private static int sAuthorizeRetryCount;
    private Semaphore lockForAccessToken;

    private final AlexaClientEventManager alexaClientEventManager;
    private AlexaClientAuthMockLWAService lwaMockService;

    private static class RequestContextCreationRunner implements Runnable {

        RequestContextCreationRunner(AlexaClientAuthManager authManager) {
            this.authManager = authManager;
        }

        /**
         * Every failure increments the count even when a job is already pending, but only one job
         * is posted at a time. The delay grows linearly: the first failure waits 10 seconds, the
         * third 30, the fourth 40; the fifth only logs.
         */
        void queueContextCreationAndLogin() {
            sAuthorizeRetryCount++;
            if (sAuthorizeRetryCount >= MAX_AUTHORIZE_RETRY_COUNT) {
                Log.e(TAG, "LWA authentication failed. Voice service will not be available!");
            } else {
                if (!sWaitRequestContextCreation.get()) {
                    sWaitRequestContextCreation.set(true);

                    long reTryTimeMS = (10000) * sAuthorizeRetryCount;
                    Log.e(TAG, "Register LWA authentication after " + reTryTimeMS / 1000 + " seconds");
                    authManager.alexaClientEventManager.postDelayedJob(sRequestContextCreationRunner, reTryTimeMS);
                }
            }
        }

        @Override
        public void run() {

            // A flag cleared since posting means the user became ACTIVE or a refresh succeeded, so
            // the job stops without reposting.
            if (!sWaitRequestContextCreation.get()) {
                Log.e(TAG, "RequestContext creation is cancelled.");

            } else if (!authManager.createAndSetRequestContextIfUnset()) {
                Log.e(
                        TAG,
                        "Can't create RequestContext for LWA since there's no Main Activity yet.\n"
                                + "Waiting until MainActivity recreated!");

                // Reposts every 3 seconds while the flag stays set; these reposts do not count
                // towards MAX_AUTHORIZE_RETRY_COUNT.
                authManager.alexaClientEventManager.postDelayedJob(
                        sRequestContextCreationRunner, REQUEST_CONTEXT_CREATION_WAIT_TIME);
            } else {
                // Cleared before login, so a failure of this login can queue a new job.
                sWaitRequestContextCreation.set(false);
                Log.i(TAG, "RequestContext re-created.");
                authManager.login();
            }
        }

        private AlexaClientAuthManager authManager;
    }

    private static class LwaLoginListener extends AuthorizeListener {
        LwaLoginListener(AlexaClientAuthManager authManager) {
            this.authManager = authManager;
        }

        @Override
        public void onSuccess(AuthorizeResult authorizeResult) {
            // In mock mode the result is null, so the token comes from the mock service instead.
            if (authManager.lwaMockService.isUseMockedService()) {
                authManager.accessToken = authManager.lwaMockService.getLwaToken();
            } else {
                authManager.accessToken = authorizeResult.getAccessToken();
            }
            Log.i(TAG, "LWA#authorize() success");
            // The timestamp is set before ACTIVE, so the refresher never sees an ACTIVE user
            // paired with an old stamp.
            authManager.lastTokenUpdatedTime = SystemClock.elapsedRealtime();

            authManager.setUserStatus(USER_STATUS_ACTIVE);
        }

        @Override
        public void onError(AuthError ae) {
            Log.i(TAG, "LWA#authorize() error" + ae.toString());
            // Back to OFFLINE, then a delayed retry of RequestContext creation and login is
            // queued.
            authManager.setUserStatus(USER_STATUS_OFFLINE);
            sRequestContextCreationRunner.queueContextCreationAndLogin();
        }

        @Override
        public void onCancel(AuthCancellation cause) {
            Log.i(TAG, "LWA#authorize() canceled");
            // No retry is queued on cancel; the next onStart can request a token again once
            // canRetryLogin allows it.
            authManager.setUserStatus(USER_STATUS_OFFLINE);
        }

        AlexaClientAuthManager authManager;
    }

    private static class LwaGetTokenListener implements Listener<AuthorizeResult, AuthError> {
        LwaGetTokenListener(AlexaClientAuthManager authManager) {

            this.authManager = authManager;
        }

        @Override
        public void onSuccess(AuthorizeResult authorizeResult) {
            // A success with no token is handled as a failure and goes to the retry queue, leaving
            // the status unchanged.
            if (authorizeResult.getAccessToken() != null) {
                authManager.lastTokenUpdatedTime = Clock.elapsedRealtime();

                if (authManager.lwaMockService.isUseMockedService()) {
                    authManager.accessToken = authManager.lwaMockService.getLwaToken();
                } else {
                    authManager.accessToken = authorizeResult.getAccessToken();
                }
                Log.i(TAG, "LWA#getToken() success");
                authManager.setUserStatus(USER_STATUS_ACTIVE);

            } else {
                Log.i(TAG, "LWA#getToken() failed");
                sRequestContextCreationRunner.queueContextCreationAndLogin();
            }
        }

        @Override
        public void onError(AuthError authError) {
            Log.i(TAG, "LWA#getToken() error" + authError.toString());
            sRequestContextCreationRunner.queueContextCreationAndLogin();
        }

        AlexaClientAuthManager authManager;
    }

    private static class LwaRefreshTokenListener implements Listener<AuthorizeResult, AuthError> {

        LwaRefreshTokenListener(AlexaClientAuthManager authManager) {

            this.authManager = authManager;
        }

        @Override
        public void onSuccess(AuthorizeResult authorizeResult) {
            String lwaToken;

            if (authManager.lwaMockService.isUseMockedService()) {
                lwaToken = authManager.lwaMockService.getLwaToken();
            } else {
                lwaToken = authorizeResult.getAccessToken();
            }

            // With an empty token the old token and timestamp are kept, so the refresher tries
            // again after its pause.
            if (AlexaClientStringUtils.isEmpty(lwaToken)) {
                Log.e(TAG, "Error while refreshing access token!");

            } else if (authManager.accessToken.equals(lwaToken)) {
                // Same token: only the timestamp moves, restarting the one-hour validity window.
                authManager.lastTokenUpdatedTime = Clock.elapsedRealtime();
                Log.i(TAG, "Access token refreshed: No changes!");
            } else {
                authManager.accessToken = lwaToken;
                authManager.lastTokenUpdatedTime = Clock.elapsedRealtime();
                Log.i(TAG, "Access Token refresh success");
            }

            // Any success callback, even with an empty token, resets the retry count and cancels
            // pending recreation; the release lets the blocked refreshAccessToken return.
            sAuthorizeRetryCount = 0;
            sWaitRequestContextCreation.set(false);
            authManager.lockForAccessToken.release();
        }

        @Override
        public void onError(AuthError arg0) {
            Log.e(TAG, "LWA access token refresh failed: " + arg0.toString());
            // Queues a retry and still releases the permit, so refreshAccessToken does not stay
            // blocked.
            sRequestContextCreationRunner.queueContextCreationAndLogin();
            authManager.lockForAccessToken.release();
        }

        AlexaClientAuthManager authManager;
    }

    private static class LwaTokenAutoRefresherTask extends Thread {

        LwaTokenAutoRefresherTask(AlexaClientAuthManager authManager) {
            this.authManager = authManager;
        }

        @Override
        public void run() {
            // Checks every 5 seconds; for example, a token stamped at 1,000,000 ms is refreshed on
            // the first check at or after 4,600,000 ms.
            while (true) {
                safeWait(LWA_TOKEN_EXPIRATION_CHECK_TIME);
                if (authManager.isUserActive()) {
                    long tmOut = Clock.elapsedRealtime() - authManager.lastTokenUpdatedTime;
                    if (tmOut >= LWA_TOKEN_VALID_TIME) {
                        Log.i(TAG, "Access Token is expired. Try to refresh it in background.");
                        // Blocks this thread until the refresh listener answers; the 50-second
                        // wait after it limits how often a token left stale by an empty refresh is
                        // retried.
                        authManager.refreshAccessToken();
                        safeWait(LWA_TOKEN_EXPIRATION_CHECK_TIME * 10);
                    }
                }
            }
        }

        /**
         * An interruption only cuts the current wait short; the caller's loop goes on.
         */
        private void safeWait(long timeMS) {
            try {
                Thread.sleep(timeMS);
            } catch (InterruptedException ignored) {

            }
        }

        private AlexaClientAuthManager authManager;
    }
}
