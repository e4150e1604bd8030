/*
 * Passes the sign-in web page's JavaScript calls to a Listener. updateCredentials parses the JSON
 * the page sends and forwards either the credentials or the error it carries. Every result reaches
 * the listener through a main-looper Handler, because WebView calls these methods on a background
 * thread.
 */
package com.vallenex.android.login;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.vallenex.android.utils.ItvLog;

/**
 * What the sign-in web page calls (as "AndroidJSInterface"): the credentials it got, or its
 * error. The listener hears them on the main thread.
 */
public class CognitoAuthJSInterface {

    public interface Listener {
        void updateCredentials(CognitoCredentials credentials);

        void onError(String error);
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    public CognitoAuthJSInterface(Listener listener) {
        this.listener = listener;
    }

    /** @param json {"mnProviderId","mnEdgeEndPoint","mnToken"} or with "mnError" */
    @JavascriptInterface
    public void updateCredentials(String json) {
        try {
            CognitoCredentials credentials = CognitoCredentials.parse(json);
            // A reply that parses but carries an error goes down the error path instead of
            // reaching the listener's updateCredentials.
            if (credentials.getMnError() != null) {
                onError(credentials.getMnError());
            } else {
                main.post(() -> listener.updateCredentials(credentials));
            }
        } catch (Exception e) {
            ItvLog.w("CognitoAuthJSInterface", "Bad credentials", e);
            // A parse failure is also reported as an error, and the exception message passed on
            // may be null.
            onError(e.getMessage());
        }
    }

    @JavascriptInterface
    public void onError(String message) {
        main.post(() -> listener.onError(message));
    }
}
