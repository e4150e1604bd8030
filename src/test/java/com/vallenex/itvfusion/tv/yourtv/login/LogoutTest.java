/*
 * Logs in during setup and then goes from Home down to the account settings row and along it to
 * Log out, which shows a Yes/No confirmation. Both tests share openLogout to reach that
 * confirmation and differ only in the answer they give. The outcome is read from the ItvSession
 * singleton's last logged username: kept after No, null after Yes.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log out from Home's profile header → account settings → Log out (ForgetCredentialsFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/screens/logout"));
        // Logging in during setup means every test starts on Home.
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Home → the profile header (account settings) → Log out: the logout confirmation. */
    private void openLogout() throws Exception {
        // the profile header sits below the last row of Home's menu
        for (int i = 0; i < 10 && !app.shows("Log out"); i++) {
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Log out")));
        app.snapshot("account-settings");
        // into the row (My profile), then along it to Log out
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Yes") && app.shows("No")));
        app.snapshot("logout-confirmation");
        // This text marks the confirmation as the one whose Yes forgets the account.
        assertTrue(app.shows("Forget this account on this device"));
    }

    /** "No" (selected first): logged out, the login screen is back and the last login is kept. */
    @Test
    public void noLogsOutAndKeepsTheLastLogin() throws Exception {
        openLogout();
        // No holds the focus when the confirmation opens, so the centre press chooses it.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Server address")));
        app.snapshot("logged-out-kept");
        // The username kept is the one the setup logged in with.
        assertEquals("2001", ItvSession.getInstance().getLastLoggedUsername());
    }

    /** "Yes": logged out, the login screen is back and the last login is forgotten. */
    @Test
    public void yesLogsOutAndForgetsTheLastLogin() throws Exception {
        openLogout();
        // Up moves the focus from No to Yes, which sits above it.
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Server address")));
        app.snapshot("logged-out-forgotten");
        assertNull(ItvSession.getInstance().getLastLoggedUsername());
    }
}
