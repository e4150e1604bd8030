/*
 * Exercises renting a title with the purchase PIN. Setup supplies the player licence before the
 * driver starts and logs in. The test then marks the account as needing a PIN, opens a title's
 * details through onNewIntent, and types a wrong PIN and then the right one. Between the two it
 * sets the server to report the item as paid, so the right PIN leads to playback, which is checked
 * through the playback fragment's current item. Each stage is saved as a numbered snapshot.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.view.KeyEvent;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/** A title's details page opened the way the code opens it, and buying it with the purchase PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseJobTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        // the engine's licence, as the operator's build would carry it in its manifest
        AppDriver.supplyPlayerLicence();
        app = new AppDriver(0, new File("target/shots/purchase"));
        app.logIn();
    }

    @After
    public void stop() {
        // Destroys the activity and stops the server, so the next test starts on a fresh port and
        // state.
        app.close();
    }

    @Test
    public void rentWithPurchasePin() throws Exception {
        // the profile asks for its PIN on purchases, as its settings' switch sets it
        ItvSession.getInstance().getSessionData().getCurrentAccount().setRequiresPin(true);
        // A path into the server's catalogue, passed as the launcher card would carry it.
        app.openDetails("/api/content/item/movie/m3");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("A cargo crew drifts past the edge of the map.")));
        assertTrue(app.shows("Rent for"));
        app.snapshot("movie-details");
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Confirm your purchase")));
        app.snapshot("purchase-confirmation");
        app.type("9999");
        // type() already settles for 1.5 s, so the refusal is checked at once without waitFor.
        assertTrue(app.texts().toString(), app.shows("Wrong purchase PIN."));
        app.snapshot("purchase-pin-refused");

        // Set only after the wrong PIN, so the server sees the item as paid just for the accepted
        // purchase.
        app.backend.setPaid(true);
        app.type("1234");
        assertTrue(app.waitFor(() -> {
            CommonInfo playing = app.activity().getPlaybackFragment().getCurrentPlayback();
            return playing != null && "Cosmic Drift".equals(playing.getTitle());
        }));
        app.snapshot("purchased-playing");
    }
}
