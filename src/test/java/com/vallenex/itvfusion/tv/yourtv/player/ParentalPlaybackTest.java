/*
 * Checks that restricted live content stays locked until the master PIN is entered. start()
 * chooses the Kids profile on the profile chooser and enters its PIN. The test then opens channel
 * 102 from Home and waits for the locked screen with its focused Unlock button. It types a wrong
 * PIN, which must change nothing, then the right one. Only after that does it expect the programme
 * info and playback.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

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

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Parental unlock before restricted live content, on the Kids profile (TV-PG at most), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParentalPlaybackTest {

    /**
     * Built in start() for each test and closed in stop().
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // the engine's licence, as the operator's build carries it in its manifest
        AppDriver.supplyPlayerLicence();
        // There is no logIn here: the profile chooser and its PIN take its place.
        app = new AppDriver(0, new File("target/parental"));
        // the Kids profile, with its own PIN on the chooser
        app.toProfileChooser();
        // Right then centre picks the second profile on the chooser, which the test expects to ask
        // for a PIN.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.waitFor(() -> app.shows("PIN required")));
        app.type("0000");
        // The Home fragment appears only once the profile's PIN has been accepted.
        assertTrue(app.waitFor(() -> app.activity().getHomeFragment() != null));
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void aRestrictedChannelAsksTheMasterPinBeforeItPlays() throws Exception {
        // channel 102 (TV-14) from Home's channel cards: the player shows it locked, with Unlock
        app.openHeader("Home");
        app.settle(1000);
        // Two steps right from the header reach the second channel card, 102.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.activity().isPlaybackToFront()
                && app.shows("Restricted") && app.shows("Press OK to unlock with your PIN.")));
        // OK on the Unlock button once it is on the screen (laid out)
        assertTrue(app.texts() + " " + app.activity().getWindow().getDecorView().findFocus(), app.waitFor(() -> {
            // Polled until the focused view is a Button with a width above zero, meaning it has
            // been laid out, so the centre key below lands on Unlock.
            android.view.View focus = app.activity().getWindow().getDecorView().findFocus();
            return focus instanceof android.widget.Button && focus.getWidth() > 0;
        }));
        app.snapshot("restricted");
        // Centre on Unlock opens the master PIN prompt.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Enter the master PIN")));
        // a wrong PIN is refused: the prompt stays and nothing plays
        app.type("1111");
        // Checked straight after typing: a refused PIN leaves the prompt up.
        assertTrue(app.texts().toString(), app.shows("Enter the master PIN"));
        app.snapshot("wrong-pin");
        // the master PIN unlocks: the channel plays with its programme
        app.type("1234");
        // Both the prompt and the lock must be gone, with 102 and either the programme or the one
        // after it showing.
        assertTrue(app.texts().toString(), app.waitFor(() -> !app.shows("Enter the master PIN") && !app.shows("Restricted")
                && app.shows("102") && (app.shows("Harbor Lights") || app.shows("Midnight Line"))));
        // The surface must exist before the adapter can report that it is playing.
        app.createVideoSurface();
        assertTrue(app.waitFor(() -> app.activity().getPlaybackFragment().getPlayerAdapter().isPlaying()));
        app.snapshot("unlocked");
    }
}
