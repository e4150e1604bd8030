/*
 * Launches operator builds with resource overrides against AppDriver's backend on port 7780 and
 * checks two sign-in paths. Assisted login shows a six-character code and a QR image; the test
 * activates the code on the backend for account 2001 and waits for profile choice. For web
 * sign-in, the app loads the backend's signin page in a WebView, which runs no script under
 * Robolectric. The test therefore posts the form itself, pulls the JavaScript call out of the
 * reply, and calls the same method on the object the app registered as AndroidJSInterface.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The logins of operators' builds that point at their own sign-in pages (R.string.login_cognito_url,
 * assisted_login_login_url: the backend stand-in on its default port 7780): assisted login by QR code and
 * the web sign-in page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistedAndWebSignInTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(7780, new File("target/screens/signin"));
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void assistedLoginShowsItsQrCodeAndCompletesWhenTheCodeIsActivated() throws Exception {
        // the code names the account, so the build's logins are not by account id
        OperatorBuild.launch(app, Map.of(R.bool.enable_assisted_login, true, R.string.default_username_type, "customerid"));
        assertTrue(app.texts().toString(), app.shows("How do you want to sign in?"));
        app.snapshot("assisted-launch");
        // Center takes the first choice, whose screen holds the code view.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        TextView code = app.activity().findViewById(R.id.code);
        assertNotNull(app.texts().toString(), code);
        // The view exists before its code arrives; exactly 6 characters means the code has come
        // from the backend.
        assertTrue(app.waitFor(() -> code.getText().length() == 6));
        assertNotNull(((ImageView) app.activity().findViewById(R.id.qr_code)).getDrawable());
        app.snapshot("assisted-code");
        // Activating the code as account 2001 with password demo signs in the waiting screen,
        // which then moves on to profile choice.
        assertTrue(app.backend.activateCode(code.getText().toString(), "2001", "demo"));
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Who is watching?")));
    }

    @Test
    public void webSignInHandsItsTokenToTheLogin() throws Exception {
        // The cognito username type makes the build open its sign-in page in the WebView.
        OperatorBuild.launch(app, Map.of(R.string.default_username_type, "cognito"));
        WebView page = app.activity().findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:7780/signin", shadowOf(page).getLastLoadedUrl());
        app.snapshot("web-sign-in");
        // the user signs in on the page; its script hands the credentials to the app's interface
        String reply = post("http://127.0.0.1:7780/signin", "username=2001&password=demo");
        // The lazy group captures the single-quoted argument of the first updateCredentials call
        // in the reply.
        Matcher script = Pattern.compile("AndroidJSInterface\\.updateCredentials\\('(.*?)'\\)").matcher(reply);
        assertTrue(reply, script.find());
        // The object the app registered under that name, called directly as the page's script
        // would call it.
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidJSInterface");
        ReflectionHelpers.callInstanceMethod(bridge, "updateCredentials",
                ReflectionHelpers.ClassParameter.from(String.class, script.group(1)));
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Who is watching?")));
    }

    @Test
    public void aRefusedWebSignInShowsTheLoginError() throws Exception {
        OperatorBuild.launch(app, Map.of(R.string.default_username_type, "cognito"));
        // With a wrong password the reply's script calls onError instead of updateCredentials.
        String reply = post("http://127.0.0.1:7780/signin", "username=2001&password=wrong");
        Matcher script = Pattern.compile("AndroidJSInterface\\.onError\\('(.*?)'\\)").matcher(reply);
        assertTrue(reply, script.find());
        Object bridge = shadowOf((WebView) app.activity().findViewById(R.id.webview)).getJavascriptInterface("AndroidJSInterface");
        ReflectionHelpers.callInstanceMethod(bridge, "onError", ReflectionHelpers.ClassParameter.from(String.class, script.group(1)));
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Wrong username or password")));
        app.snapshot("login-error");
    }

    /**
     * A form POST that returns the whole reply body; getInputStream throws on an error status,
     * which fails the test.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
