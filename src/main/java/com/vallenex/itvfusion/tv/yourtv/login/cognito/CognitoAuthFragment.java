/*
 * Shows a web sign-in page in a WebView and receives the result through a JavaScript bridge that
 * reports to this fragment. updateCredentials stores the credentials and logs in. login passes the
 * edge endpoint, token and provider id to the host SingleActivity to build login data, saves them
 * to ItvSession, and starts the login with the logout flag. onError hands the message to the
 * activity's error screen with the COGNITO username type.
 */
package com.vallenex.itvfusion.tv.yourtv.login.cognito;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.login.CognitoAuthJSInterface;
import com.vallenex.android.login.CognitoCredentials;
import com.vallenex.android.login.CustomWebViewClient;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

public class CognitoAuthFragment extends Fragment implements CognitoAuthJSInterface.Listener {
    public static final String TAG = "CognitoAuthFragment";

    private static final String ARG_LOGOUT = "args.logout";

    /**
     * Set by updateCredentials just before login reads it.
     */
    public CognitoCredentials credentials;

    public static CognitoAuthFragment newInstance(boolean logout){
        CognitoAuthFragment instance = new CognitoAuthFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_LOGOUT, logout);

        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cognito_auth, container, false);
        WebView webView = root.findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        // The page's scripts reach this fragment's listener methods through the object name
        // "AndroidJSInterface".
        webView.addJavascriptInterface(new CognitoAuthJSInterface(this), "AndroidJSInterface");

        webView.setWebViewClient(new CustomWebViewClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The WebView starts fully transparent, over a transparent background.
        webView.setAlpha(0);
        webView.setInitialScale(getResources().getInteger(R.integer.login_webview_initial_scale_percent));
        webView.loadUrl(getString(R.string.login_cognito_url));
        webView.requestFocus();

        return root;
    }

    @Override
    public void updateCredentials(CognitoCredentials credentials) {
        this.credentials = credentials;
        login();
    }

    @Override
    public void onError(String error) {
        ((SingleActivity)getActivity()).showErrorFragment(error, null, SessionDataManager.UsernameType.COGNITO);
    }

    private void login(){

        ItvSession session = ItvSession.getInstance();

        ItvSession.LoginData loginData = ((SingleActivity)getActivity()).generateLoginData(
                credentials.getMnEdgeEndPoint(), credentials.getMnToken(), credentials.getMnProviderId());

        session.saveLastLoggedCredentials(credentials.getMnToken(), credentials.getMnProviderId());
        session.saveLoginData(loginData);

        Bundle args = getArguments();

        ((SingleActivity) getActivity()).login(loginData, null, false, args.getBoolean(ARG_LOGOUT));
    }
}
