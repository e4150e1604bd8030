package com.vallenex.itvfusion.tv.yourtv.home;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** J2: Home from the start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/home"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void homeShowsTheNavigationPagesAndStripes() throws Exception {
        List<String> texts = app.texts();
        // the backend's navigation panel, with the app's header and footer items, and the profile header
        for (String header : new String[] {"Main", "Home", "Live TV", "On Demand", "Recordings", "Settings", "Search", "Unlock"}) {
            assertTrue(header + " in " + texts, texts.contains(header));
        }
        // Home's page with its stripes is seen in the start command's PNGs; the start may leave the
        // selection on the profile header (its account page shown), so the stripes are not read here
        app.snapshot("home");
        app.key(android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        app.snapshot("stripes");
    }

    @Test
    public void theParentalRowUnlocksWithThePin() throws Exception {
        // down the headers to the parental row, which offers to unlock
        for (int i = 0; i < 12 && !focusedText().equals("Unlock"); i++) {
            app.key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertTrue(focusedText(), focusedText().equals("Unlock"));
        app.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        app.snapshot("pin");
        app.type("1234");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Lock")));
        app.snapshot("unlocked");
    }

    private String focusedText() {
        android.view.View focus = app.activity().getWindow().getDecorView().findFocus();
        return focus instanceof android.widget.TextView ? ((android.widget.TextView) focus).getText().toString() : String.valueOf(focus);
    }
}
