/*
 * Lifecycle calls arrive from the activity callbacks in create, start, resume order. The post job
 * reads the token before each post and refreshes it after a 401 or 403.
 */
package com.amazon.alexa.vsk.clientlib.internal.auth;

import android.app.Activity;

/**
 * Signs the user in for the library and holds the access token that its requests carry.
 */
public interface AuthManager {

    void startLWA();

    boolean isUserActive();

    String getAccessToken();

    void onCreate(Activity activity);

    /**
     * Called on every activity start, not only the first one.
     */
    void onStart(Activity activity);

    void onResume(Activity activity);

    /** Asks for a fresh token and waits for the answer; false if no refresh could be started. */
    boolean refreshAccessToken();
}
