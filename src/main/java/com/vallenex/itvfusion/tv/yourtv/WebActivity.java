/*
 * Shows a web page full screen in a WebView, loading the URL passed in the intent extra with
 * JavaScript enabled. Load progress is reported to the window's progress feature, and Back walks
 * the page history before leaving the activity.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;

public class WebActivity extends BaseTvActivity {

    private static final String TAG = "WebActivity";

    private static final String WEB_ACTIVITY_URL_KEY = "web_activity_url_key";

    private WebView webview;

    public static void startWebActivity(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WEB_ACTIVITY_URL_KEY, url);
        // An empty or null URL is only logged, and no activity starts.
        if (TextUtils.isEmpty(url)) {
            ItvLog.w(TAG, "Trying to start web activity with empty or null URL!!!");
        } else {
            context.startActivity(intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = this;
        // The window feature has to be requested before setContentView, which Android enforces
        // with an exception.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        webview = new WebView(this);

        setContentView(webview);

        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress runs 0–100 and the window progress bar 0–10000, so 50 becomes
                // 5000.
                activity.setProgress(progress * 1000);
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        webview.loadUrl(getIntent().getStringExtra(WEB_ACTIVITY_URL_KEY));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and closes the activity only when there
        // is no earlier page.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
