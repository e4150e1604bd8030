/*
 * Drives recording actions through the screens, then checks the results by querying the backend's
 * REST paths directly through call(). The guide helpers move to fixed programmes by D-pad, and
 * recordFromDetails opens a programme's details and their recording options. choose() focuses a
 * row by its exact text, preferring the one laid out last, since the options list covers the
 * details' buttons. Each test builds on state it creates itself, such as a schedule posted
 * straight to the backend.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import stubs.backend.BackendData;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A recording's actions through the screens (the guide, a programme's details and recording options, the player, the Recordings page; an episode's season page), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingActionsTest {

    /**
     * Built in start() for each test and closed in stop().
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // This test's output goes into its own folder under target.
        app = new AppDriver(0, new File("target/recording-actions"));
        app.logIn();
    }

    private void toGuide() {
        // The guide key is pressed from Home.
        app.openHeader("Home");
        app.key(KeyEvent.KEYCODE_GUIDE);
    }

    /** In the guide, channel 103: Robot Friends (a series) on air, Draw With Dot, then Robot Friends again. */
    private void toLaterRobotFriends() {
        // Two steps down reach channel 103, and two steps right reach its third programme, the
        // later Robot Friends.
        toGuide();
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    @After
    public void stop() {
        app.close();
    }

    /** Moves the focus to the row showing this text (as the D-pad would) and chooses it. */
    private void choose(String text) {
        // The exact-text match comes first; the climb then goes up to the first focusable
        // ancestor.
        View row = find(app.activity().getWindow().getDecorView(), text);
        while (row != null && !row.isFocusable()) {
            row = (View) row.getParent();
        }
        // Fails when no view shows the text or when the row refuses focus.
        assertTrue(text + " in " + app.texts(), row != null && row.requestFocus());
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The last view in layout order showing this text (the options list lies over the details' buttons). */
    private static View find(View view, String text) {
        // isShown needs the view and all its ancestors visible, and contentEquals needs the whole
        // text to match, so "Record" never matches "Record series".
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched from last to first, so the match laid out last wins.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The details of the later programme selected in the guide (centre: its summary, centre: details), and Record there. */
    private void recordFromDetails(String title) {
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows(title) && app.shows("Record")));
        // The third centre presses Record, which opens the recording options.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Recording options")));
    }

    @Test
    public void aSeriesIsRecordedFromAnEpisode() throws Exception {
        toLaterRobotFriends();
        recordFromDetails("Robot Friends");
        app.snapshot("series-options");
        choose("Record series");
        // Polls the backend's schedules until a series schedule appears.
        assertTrue(app.texts().toString(), app.waitFor(() -> RecordingsPagesTest.schedules(app).contains("SERIES_SCHEDULE")));
        // Gives any error message time to show before the check below.
        app.settle(2000);
        app.snapshot("series-recorded");
        assertFalse(app.texts().toString(), app.shows("No internet connection"));
        String schedules = RecordingsPagesTest.schedules(app);
        // The schedule must name the episode's series.
        assertTrue(schedules, schedules.contains("\"seriesId\":\"ser-robots\""));
    }

    @Test
    public void anEpisodeOpensItsSeasonWithItsEpisodes() throws Exception {
        // its details' Episodes open the season page
        toLaterRobotFriends();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Robot Friends") && app.shows("Episodes")));
        // Episodes opens the season page.
        choose("Episodes");
        // the season's title, its number in the seasons column and its episodes, each with its airing
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Robot Friends") && app.shows("Season 1")
                && app.texts().stream().filter(t -> t.matches("S1 E\\d - Episode \\d")).count() >= 2 && app.shows("Robots learn to share.")));
        // At least two rows must match "S1 E" and one digit, then " - Episode " and one digit.
        app.snapshot("season");
        // the focused episode is the one on air: centre plays it
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The focused episode is the one on air, so centre plays it on 103.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.activity().isPlaybackToFront() && app.shows("103") && app.shows("Robot Friends")));
    }

    @Test
    public void aScheduledRecordingIsCancelled() throws Exception {
        toGuide();
        // World Report, after Morning News on channel 101 (two RIGHTs, as GuideTest tells)
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        recordFromDetails("World Report");
        // Exact text picks the single Record option.
        choose("Record");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Manage recording")));
        assertTrue(RecordingsPagesTest.schedules(app).contains("World Report"));
        // Centre presses Manage recording, which has replaced Record.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Cancel recording")));
        choose("Cancel recording");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Cancel the recording of")));
        choose("Yes");
        // Polls until the backend's schedules no longer name the programme.
        assertTrue(app.waitFor(() -> !RecordingsPagesTest.schedules(app).contains("World Report")));
        app.snapshot("cancelled");
    }

    @Test
    public void aRecordingInProgressIsStopped() throws Exception {
        toGuide();
        // Morning News, on air on channel 101 (the guide's first selection: centre, its summary; centre, it plays); the record key records it
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.activity().isPlaybackToFront() && app.shows("Morning News")));
        app.key(KeyEvent.KEYCODE_MEDIA_RECORD);
        // The record key must create a recording task that the backend reports as ONGOING.
        assertTrue(app.waitFor(() -> call(app, "GET", "/rs/v3/rec_tasks/ndvr", null).contains("ONGOING")));
        app.snapshot("player-recording");
        // the record key again stops it: the stand-in's task is gone
        app.key(KeyEvent.KEYCODE_MEDIA_RECORD);
        // The backend's task list must come back as exactly an empty array.
        assertTrue(app.waitFor(() -> call(app, "GET", "/rs/v3/rec_tasks/ndvr", null).equals("[]")));
        app.snapshot("player-stopped");
        assertTrue(ShadowToast.getTextOfLatestToast(), app.waitFor(() -> "Stop recording".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aFinishedRecordingIsProtectedThenDeleted() throws Exception {
        // data set-up: a single schedule for the last airing that has ended on channel 104 becomes a finished recording
        JSONObject past = null;
        // The loop keeps the last programme in list order on 104 that has already ended.
        for (JSONObject p : BackendData.programs(app.backend)) {
            if (p.getInt("channelId") == 104 && p.getLong("endDateTime") < System.currentTimeMillis()) {
                past = p;
            }
        }
        String title = past.getString("title");
        String programme = past.getString("contentId");
        // A single schedule for that airing, posted straight to the backend, must turn up among
        // the finished recordings.
        post(app, "/rs/v3/rec_schedules/ndvr", new JSONObject().put("type", "SINGLE_SCHEDULE").put("recordingTasks",
                new JSONArray().put(new JSONObject().put("channelId", 104).put("startDateTime", past.getLong("startDateTime")))));
        assertTrue(recordings(app).contains(programme));
        app.openHeader("Recordings");
        // The Recordings page must list the programme's title.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows(title)));
        app.snapshot("recordings-page");
        choose(title);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Protect recording")));
        app.snapshot("recording-details");
        choose("Protect recording");
        // Protecting sets lockAsset true in the backend's recording.
        assertTrue(recordings(app), app.waitFor(() -> recordings(app).contains("\"lockAsset\":true")));
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Remove protection")));
        app.snapshot("protected");
        // Manage recording opens the options, which include Delete recording.
        choose("Manage recording");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Delete recording")));
        choose("Delete recording");
        // a protected recording: the app first offers to remove the protection, then asks to delete
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Remove the protection to delete it.")));
        // Removing the protection leads straight on to the delete question.
        choose("Remove protection");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Delete the recording of " + title + "?")));
        app.snapshot("delete-confirm");
        // the details refresh as unprotected behind the question
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Protect recording")));
        // lockAsset is checked once, after the details show the recording as unprotected.
        assertTrue(recordings(app).contains("\"lockAsset\":false"));
        choose("Yes");
        // The toast's text is added to the failure message.
        assertTrue(app.texts() + " " + ShadowToast.getTextOfLatestToast(), app.waitFor(() -> !recordings(app).contains(programme)));
        app.key(KeyEvent.KEYCODE_BACK);
        // gone from the Recordings page too
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("left of") && !app.shows(title)));
        app.snapshot("deleted");
    }

    /** The stand-in's finished recordings, as the app's account reads them. */
    private static String recordings(AppDriver app) {
        // Reads the finished recordings as JSON text, so callers search it for ids and flags.
        return call(app, "GET", "/rs/v3/recordings/ndvr", null);
    }

    private static void post(AppDriver app, String path, JSONObject body) {
        call(app, "POST", path, body.toString());
    }

    /**
     * Sends one request to the app's server with fixed Basic credentials and the customer id from
     * the backend's data, and returns the response body. Any exception, including the IOException
     * that getInputStream throws for an error status, becomes an AssertionError that fails the
     * test.
     */
    private static String call(AppDriver app, String method, String path, String body) {
        try {
            java.net.HttpURLConnection rs = (java.net.HttpURLConnection) new java.net.URL(app.serverAddress() + path).openConnection();
            rs.setRequestMethod(method);
            rs.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("2001:1234".getBytes()));
            rs.setRequestProperty("X-Customer-ID", BackendData.of(app.backend).getJSONObject("customer").getString("id"));
            // A body is written, as JSON, only when one is given; GETs pass null.
            if (body != null) {
                rs.setDoOutput(true);
                rs.setRequestProperty("Content-Type", "application/json");
                rs.getOutputStream().write(body.getBytes());
            }
            return new String(rs.getInputStream().readAllBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
