/*
 * Walks the login from a cold start through AppDriver: the server address, username and password
 * steps, their error messages, and then the profile chooser. Each test gets a fresh driver with
 * snapshots under target/screens/login. The second test goes on from the chooser to a profile that
 * asks for a PIN, and it checks which account the shared ItvSession holds once that PIN is
 * accepted.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.view.KeyEvent;

import com.vallenex.android.ItvSession;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The login from the app's start: server address, username and password, and the profile chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginScreensTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/screens/login"));
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void serverUsernameAndPasswordWithTheirErrors() throws Exception {
        app.launch();
        assertTrue(app.texts().toString(), app.shows("Server address"));
        app.snapshot("server-address");
        app.type(app.serverAddress());
        assertTrue(app.shows("Username"));
        // An empty answer is typed to check that the step does not advance.
        app.type("");
        // an empty field keeps its step
        assertTrue(app.texts().toString(), app.shows("Username"));
        app.type("2001");
        assertTrue(app.shows("Password"));
        app.snapshot("password");
        // The backend rejects this password for 2001; "demo" is the one it accepts later.
        app.type("wrong");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Login failed. Check your username and password.")));
        app.snapshot("login-failed");
        // After a failed login the flow restarts at the server address, so all three values are
        // typed again.
        app.type(app.serverAddress());
        app.type("2001");
        app.type("demo");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Who is watching?")));
        app.snapshot("profiles");
    }

    @Test
    public void aProfileWithLoginRequiredAsksItsPin() throws Exception {
        app.launch();
        app.type(app.serverAddress());
        app.type("2001");
        app.type("demo");
        assertTrue(app.waitFor(() -> app.shows("Who is watching?")));
        // Right moves from the first profile to the second, which is the one that asks for a PIN.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("PIN required")));
        app.type("1111");
        // There is no waitFor here, so the wrong-PIN message must already be showing right after
        // the typed answer.
        assertTrue(app.texts().toString(), app.shows("Wrong PIN. Please try again."));
        app.snapshot("wrong-pin");
        app.type("0000");
        assertTrue(app.texts().toString(), app.waitFor(() -> !app.shows("Who is watching?") && !app.shows("PIN required")));
        // The session's current account is 2002 and not 2001, which proves that the PIN-protected
        // second profile was entered.
        assertEquals("2002", ItvSession.getInstance().getSessionData().getCurrentAccount().getAccountId());
    }
}
