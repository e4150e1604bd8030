package com.vallenex.itvfusion.tv.yourtv.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login's no-internet and forced update screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginErrorScreensTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/screens/errors"));
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void withoutANetworkTheNoInternetScreenShows() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.launch();
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("No internet connection")));
        app.snapshot("no-internet");
    }

    @Test
    public void theServerAsksForAnUpdate() throws Exception {
        app.backend.setMinimumAppVersion("99");
        app.launch();
        app.type(app.serverAddress());
        app.type("2001");
        app.type("demo");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Update required")));
        app.snapshot("update");
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent store = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(app.serverAddress() + "/update", store.getDataString());
    }
}
