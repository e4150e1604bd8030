/*
 * Drives the logged-in app with D-pad keys through Home's menu headers and the guide, checking
 * what the recordings and settings pages show and that recording a programme from its details
 * reaches the backend's recording service. Each test gets a fresh AppDriver, logged in by start
 * and closed by stop. The recording tests share recordALaterProgramme, which depends on
 * openWorldReportDetails for its starting screen. They read the backend's schedules back over HTTP
 * through schedules.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;


import android.view.KeyEvent;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.backend.BackendData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/** The recordings and settings pages reached from Home's menu, and recording from a programme's details, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsPagesTest {

    /**
     * Created anew for every test by start and closed by stop.
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/recordings"));
        // Every test starts logged in, because the headers these tests open are reached from the
        // logged-in Home menu.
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

    /**
     * Opens World Report's details from the guide (channel 101, after Morning News: two RIGHTs, as GuideTest
     * tells): centre, its summary; centre, its details.
     */
    public static void openWorldReportDetails(AppDriver app) {
        // Starting from Home gives the guide key a known screen to open from, whatever page the
        // caller was on.
        app.openHeader("Home");
        app.key(KeyEvent.KEYCODE_GUIDE);
        // Each RIGHT moves one programme later along channel 101's row.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first centre opens the summary and the second opens the details; the keys are the
        // path itself, so an extra or missing key ends on another screen.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Waiting for both the title and the Record action tells the details page apart from the
        // summary.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("World Report") && app.shows("Record")));
    }

    /** Opens World Report's details and chooses Record there. */
    private void recordALaterProgramme() throws Exception {
        openWorldReportDetails(app);
        // Centre on the details presses its focused Record action, which opens the recording
        // options.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // the recording options: a single programme offers only Record (no series)
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Recording options")));
        app.snapshot("record-options");
        // Chooses Record, which sends the schedule request; callers then wait for whichever screen
        // follows.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The stand-in's recording service's schedules, as the app's account reads them. */
    static String schedules(AppDriver app) {
        try {
            // Queries the network recording schedules on the same server the app talks to, through
            // a plain HttpURLConnection outside the app's code.
            java.net.HttpURLConnection rs = (java.net.HttpURLConnection) new java.net.URL(app.serverAddress() + "/rs/v3/rec_schedules/ndvr").openConnection();
            // Basic credentials built from a fixed string with the standard Base64 encoder, as the
            // app's account sends them.
            rs.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("2001:1234".getBytes()));
            // The customer id is read from the backend's own data, so the request names the
            // customer the app is logged in as.
            rs.setRequestProperty("X-Customer-ID", BackendData.of(app.backend).getJSONObject("customer").getString("id"));
            // Reading the input stream sends the request; the whole body comes back as text in the
            // platform default charset.
            return new String(rs.getInputStream().readAllBytes());
        } catch (Exception e) {
            // Any network or JSON failure becomes an AssertionError, so the calling test fails
            // here.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aLaterProgrammeRecordedFromItsDetailsShowsInTheRecordingsPage() throws Exception {
        recordALaterProgramme();
        // the details page reloads with the programme's recording to manage
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Manage recording")));
        // Back leaves the details page before the Recordings header is opened.
        app.key(KeyEvent.KEYCODE_BACK);
        app.openHeader("Recordings");
        // Both the Scheduled heading and the title must be among the texts; containsAll ignores
        // their order.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().containsAll(java.util.List.of("Scheduled", "World Report"))));
        app.snapshot("recorded");
        // the stand-in's recording service holds the programme's schedule
        String schedules = schedules(app);
        // The check is on the raw JSON, with no spaces around the colon, so it depends on how the
        // service writes its reply.
        assertTrue(schedules, schedules.contains("\"title\":\"World Report\""));
    }

    @Test
    public void aFullQuotaShowsTheInsufficientQuotaScreen() throws Exception {
        // The quota is changed before recordALaterProgramme, so the app reads the emptied quota
        // when it checks space for the new recording.
        BackendData.of(app.backend).getJSONObject("quota").put("total", 0); // no storage: the quota counts as full
        recordALaterProgramme();
        // The screen must offer both ways on: recording regardless, or cancelling.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Not enough recording space")
                && app.shows("Record anyway") && app.shows("Cancel")));
        app.snapshot("insufficient-quota");
    }

    @Test
    public void theSettingsPageOpensFromTheMenu() throws Exception {
        app.openHeader("Settings");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().containsAll(java.util.List.of("Device settings", "About"))));
        app.snapshot("settings");
    }
}
