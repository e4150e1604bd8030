/*
 * Starts the app as an operator build whose anonymous token resource is set, with AppDriver's
 * backend on the fixed port 7780. It checks either the guest session or the screens that follow a
 * refused token. The setup shuts the session down and clears provisioned credentials, so each test
 * begins like a new device. startWithToken then launches through OperatorBuild with only the token
 * overridden.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.view.KeyEvent;
import android.widget.ImageView;

import com.vallenex.android.ItvSession;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A build with an anonymous token: the guest session, and its sign-in, register and error screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnonymousLoginTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        // A fixed port rather than 0, because the build's predefined server address points at it.
        app = new AppDriver(7780, new File("target/screens/anonymous"));
        // a first start, as on a new device: no session or accounts left by earlier tests in this JVM
        // (SingleActivity's login choice would take them for the account to log back into)
        ItvSession.getInstance().shutdown();
        ItvSession.getInstance().clearProvisionCredentials();
    }

    @After
    public void stop() {
        app.close();
    }

    private void startWithToken(String token) throws Exception {
        // the build's predefined server (R.string.predefined_server) is the stand-in's default port
        OperatorBuild.launch(app, Map.of(R.string.anonymous_token_tv, token));
    }

    @Test
    public void theGuestSessionOpensWithTheStandInsToken() throws Exception {
        // The token the backend accepts: the session data must then exist and be marked as an
        // anonymous login.
        startWithToken("anonymous-stand-in");
        assertTrue(app.waitFor(() -> ItvSession.getInstance().getSessionData() != null
                && ItvSession.getInstance().getSessionData().isAnonymousLogin()));
    }

    @Test
    public void aRefusedTokenShowsTheErrorThenSignInAndRegister() throws Exception {
        // A token the backend refuses: down then center leads from the error to sign-in, and the
        // same again from sign-in to registration.
        startWithToken("not-the-token");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Could not start without an account.")));
        app.snapshot("anonymous-error");
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Sign in to watch live TV")));
        app.snapshot("anonymous-login");
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Scan the code with your phone")));
        // The QR image must actually have been set, not just the view laid out.
        assertNotNull(((ImageView) app.activity().findViewById(R.id.qr_code)).getDrawable());
        app.snapshot("anonymous-register");
    }
}
