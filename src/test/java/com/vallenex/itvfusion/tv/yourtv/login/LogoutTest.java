package com.vallenex.itvfusion.tv.yourtv.login;

import android.view.KeyEvent;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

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
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Home → the profile header (account settings) → Log out: the logout confirmation. */
    private void openLogout() throws Exception {
        // Home opens with the headers shown and the profile header focused before it listens: down and back up
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 8 && !app.shows("Log out"); i++) {
            app.key(KeyEvent.KEYCODE_DPAD_UP);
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
    }

    /** Only as far as the confirmation: its Yes/No click does not log out yet under the driver (see the issue). */
    @Test
    public void theProfileHeaderLeadsToTheLogoutConfirmation() throws Exception {
        openLogout();
        assertTrue(app.shows("Forget this account on this device"));
    }
}
