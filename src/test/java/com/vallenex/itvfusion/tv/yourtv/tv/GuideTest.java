package com.vallenex.itvfusion.tv.yourtv.tv;

import android.app.Application;
import android.os.Bundle;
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

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: the programme guide, from the remote's guide key on Home, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        // the engine's licence, as the operator's build carries it in its manifest
        Application application = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("BITMOVIN_PLAYER_LICENSE_KEY", "test-licence");
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
        app = new AppDriver(0, new File("target/guide"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void aLaterProgrammeOpensItsDetailsAndOneOnAirPlays() throws Exception {
        app.key(KeyEvent.KEYCODE_GUIDE);
        app.snapshot("guide");
        // channel 101 shows Morning News now, World Report after it
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // the first centre opens the programme's summary in the grid, the second chooses it
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("World Report")));
        app.snapshot("details");
        app.key(KeyEvent.KEYCODE_BACK);
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // channel 102 on air: the player comes to the front with the channel and Harbor Lights
        assertTrue(app.texts().toString(), app.waitFor(() -> app.activity().isPlaybackToFront()
                && app.shows("102") && app.shows("Harbor Lights")));
        // the playback rights are asked and the player starts: no error takes the screen
        app.settle(3000);
        assertFalse(app.texts().toString(), app.shows("Could not reach the server"));
        app.snapshot("player");
    }
}
