/*
 * Keeps a WebView hidden behind a loading indicator until it is ready to show. Each page start
 * cancels any pending reveal, and a finished page, an SSL error or a resource error schedules one.
 * After 500 ms the reveal removes the sibling view with id loading_indicator and fades the WebView
 * to full opacity over 250 ms. The pending reveal lives in one static field shared by every
 * WebView using these helpers, so only the most recently scheduled one can be cancelled.
 */
package com.vallenex.android.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallenex.android.R;
import com.vallenex.android.utils.ItvLog;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";

    /**
     * Holds the latest scheduled reveal and is cleared when that reveal runs or is cancelled.
     */
    private static Runnable loadingStopRunnable;

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        webView.loadUrl(url);
        return false;
    }

    @Override
    public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
        // Cancelling first keeps a reveal scheduled by the previous page from uncovering a page
        // that is still loading.
        cancelLoadingStop(webView);
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        loadingStop(webView);
        super.onPageFinished(webView, url);
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // Errors schedule the same reveal as a finished page, so the WebView is uncovered even
        // when loading fails.
        loadingStop(webView);
        super.onReceivedSslError(webView, handler, error);
    }

    @TargetApi(23)
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        Log.e(TAG, "onReceivedError() WebResourceRequest: " + request + ", WebResourceError: " + error);
        loadingStop(webView);
        super.onReceivedError(webView, request, error);
    }

    @Override
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest request) {
        super.onReceivedClientCertRequest(webView, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(webView, handler, host, realm);
    }

    /**
     * Call function to start loading stop logic
     */
    public static void loadingStop(final WebView webView) {
        // The runnable is stored in the static field as it is posted, which gives
        // cancelLoadingStop a handle to it. A second call before the first one runs overwrites
        // that handle, and the earlier runnable can then no longer be removed.
        ItvLog.d(TAG, "loadingStop() schedule loading stop");

        // implement stopping loading to make it more user friendly (and better looking, too ;) )
        webView.postDelayed(loadingStopRunnable = new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) webView.getParent();
                // The indicator is looked up only in the WebView's direct parent, and a WebView
                // with no parent still gets the fade.
                View loadingIndicator = parent != null ? parent.findViewById(R.id.loading_indicator) : null;
                if (loadingIndicator != null) {
                    parent.removeView(loadingIndicator);
                }

                // fade-in webView and remove loading indicator
                webView.animate().alpha(1f).setDuration(250).setInterpolator(new DecelerateInterpolator());

                // The field is cleared only if it still points here, so a newer reveal scheduled
                // in the meantime stays cancellable.
                if (loadingStopRunnable == this) {
                    loadingStopRunnable = null;
                }
                ItvLog.d(TAG, "loadingStop() stopped loading");
            }
        }, 500); // some delay for a page to settle ..
    }

    /**
     * Call function to cancel all callbacks initiated from loadingStop function
     */
    public static void cancelLoadingStop(WebView webView) {
        if (webView != null && loadingStopRunnable != null) {
            ItvLog.d(TAG, "cancelLoadingStop()");
            webView.removeCallbacks(loadingStopRunnable);
            loadingStopRunnable = null;
        }
    }

    @SuppressLint("NewApi")
    private static void evaluateJavascript(final WebView webView, String jsFuncCallString) {
        // Below KITKAT the script runs through a javascript: URL, which returns no result. From
        // KITKAT on, evaluateJavascript is used with no result callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + jsFuncCallString);
        } else {
            webView.evaluateJavascript(jsFuncCallString, null);
        }
    }
}
