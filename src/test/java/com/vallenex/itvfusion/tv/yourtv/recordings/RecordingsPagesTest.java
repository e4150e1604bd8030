package com.vallenex.itvfusion.tv.yourtv.recordings;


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

/** J7/J9: the recordings and settings pages reached from Home's menu, and recording from a programme's details, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsPagesTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/recordings"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void theRecordingsPageShowsTheQuotaRow() throws Exception {
        app.openHeader("Recordings");
        // the storage stripe's quota row: the stand-in's empty 100 h quota
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("100h  left of 100h")));
        app.snapshot("recordings");
    }

    @Test
    public void theSettingsPageOpensFromTheMenu() throws Exception {
        app.openHeader("Settings");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().containsAll(java.util.List.of("Device settings", "About"))));
        app.snapshot("settings");
    }
}
