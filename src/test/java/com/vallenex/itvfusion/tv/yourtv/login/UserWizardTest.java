/*
 * Runs the profile chooser's add-user and edit-user flows with the remote's keys and typed
 * answers, starting each test at the chooser after a fresh login. The see helper is the single
 * check-and-snapshot step: it waits for a text and then saves a screenshot. This lets each wizard
 * step, and each wrong answer, be asserted and captured in order.
 */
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

/** The profile chooser's add-user and edit-user wizards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserWizardTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/screens/wizard"));
        // Setup ends at the chooser, so both tests start on its first profile.
        app.toProfileChooser();
    }

    @After
    public void stop() {
        app.close();
    }

    private void see(String text, String shot) throws Exception {
        // The failure message lists every text on screen, which shows where the wizard stopped.
        assertTrue(text + " not in " + app.texts(), app.waitFor(() -> app.shows(text)));
        app.snapshot(shot);
    }

    @Test
    public void addUserWithMasterPinNamePinAvatarAndRatings() throws Exception {
        // Two Rights pass the two profiles to reach the add-user card.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        see("Enter the master PIN", "master-pin");
        // 9999 is rejected as the master PIN and 1234 is accepted, so the wizard has to stay on
        // the PIN step after the first try.
        app.type("9999");
        see("Wrong PIN. Please try again.", "master-pin-wrong");
        app.type("1234");
        see("Enter a name for the new user", "username");
        app.type("Guest");
        see("Set a PIN for this user", "pin");
        app.type("5678");
        see("Confirm the PIN", "confirm");
        // A confirmation that differs from the PIN must keep the step open, and typing the
        // matching PIN then moves on.
        app.type("5679");
        see("The PINs do not match.", "confirm-wrong");
        app.type("5678");
        see("Choose an avatar", "avatar");
        // Each centre press accepts the focused choice, so the avatar and the three rating steps
        // keep their defaults.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        see("Movie rating", "movie-rating");
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        see("TV rating", "tv-rating");
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        see("TV content flags", "tv-flags");
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Seeing "Guest" together with "Who is watching?" shows that the wizard returned to the
        // chooser with the new profile in it.
        see("Guest", "added");
        assertTrue(app.texts().toString(), app.shows("Who is watching?"));
    }

    @Test
    public void editUserAfterItsPin() throws Exception {
        // Right reaches the second profile and Down moves to the edit item below its picture.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        see("Enter the user PIN or the master PIN", "edit-pin");
        app.type("0000");
        // Nothing on the settings page is waited for by text, so a fixed settle lets it load
        // before the snapshot and the "Kids" check.
        app.settle(1000);
        app.snapshot("profile-settings");
        assertTrue(app.texts().toString(), app.shows("Kids"));
    }
}
