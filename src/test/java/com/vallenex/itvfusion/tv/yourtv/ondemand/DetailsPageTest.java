/*
 * Drives the details page after a login: a movie is played and stopped to check that its bookmark
 * reaches the backend and becomes Resume, a guide programme's page is checked for its actions and
 * start-over playback, and the Similar titles row is followed to another title. The player licence
 * is supplied before the driver is built so playback can start. playingFrom is the shared
 * condition that playback is in front and has reached a position.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.KeyEvent;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.recordings.RecordingsPagesTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import stubs.backend.BackendData;

import static org.junit.Assert.assertTrue;

/** The details page: a movie's bookmark and Resume, a programme's own page, the Similar titles row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsPageTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        // the engine's licence, as the operator's build would carry it in its manifest
        AppDriver.supplyPlayerLicence();
        // Logging in during setup means every test starts on Home.
        app = new AppDriver(0, new File("target/shots/details"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Harbor Lights playing, at this many seconds or more. */
    private boolean playingFrom(int seconds) {
        // All three conditions are needed: the playback fragment in front, a current playback
        // object, and a position of at least the given seconds.
        return app.activity().isPlaybackToFront() && app.activity().getPlaybackFragment().getCurrentPlayback() != null
                && app.activity().getPlaybackFragment().getCurrentPosition() >= seconds;
    }

    @Test
    public void aMovieStoppedPartWayKeepsItsBookmarkAndResumesThere() throws Exception {
        app.openDetails("/api/content/item/movie/m2");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("A lighthouse keeper finds love") && app.shows("Play")));
        // the app takes a free title through the billing (a free rental); the stand-in bills only once paid
        app.backend.setPaid(true);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The video surface is created after each play press, before any wait on the position.
        app.createVideoSurface();
        assertTrue(app.texts().toString(), app.waitFor(() -> playingFrom(10)));
        app.key(KeyEvent.KEYCODE_BACK);
        // the position went to the stand-in, and the details read back from it offer Resume
        assertTrue(app.waitFor(() -> BackendData.bookmark(app.backend, "2001", "m2") != null));
        // The bookmark's first element is the stored position, in the same seconds that
        // playingFrom uses.
        int mark = BackendData.bookmark(app.backend, "2001", "m2")[0];
        // At least 10, because Back was pressed only after playback had passed 10.
        assertTrue("bookmark " + mark, mark >= 10);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Resume") && !app.shows("Play")));
        app.snapshot("resume");
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.createVideoSurface();
        // from the bookmark on: the first position the player reports is not before it
        assertTrue(app.waitFor(() -> playingFrom(1)));
        int from = app.activity().getPlaybackFragment().getCurrentPosition();
        app.snapshot("resumed");
        // For example, a bookmark of 12 accepts a resumed position from 12 to 21; anything before
        // it, or 10 or more past it, fails.
        assertTrue("resumed at " + from + ", bookmark " + mark, from >= mark && from < mark + 10);
    }

    @Test
    public void aProgrammesDetailsShowItsAiringAndActions() throws Exception {
        // The helper from RecordingsPagesTest opens World Report's details, which is a programme
        // later in the guide.
        RecordingsPagesTest.openWorldReportDetails(app);
        // the channel, the airing's times, the description; a later programme is only to record
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("101", "News from around the world."))
                && app.shows(" - ") && !app.shows("Watch channel"));
        app.snapshot("later-programme");

        // back in the guide, the record key on Morning News (on air) opens its details
        app.key(KeyEvent.KEYCODE_BACK);
        // Two Lefts move the guide's focus back from World Report to Morning News.
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        app.key(KeyEvent.KEYCODE_MEDIA_RECORD);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Morning News") && app.shows("The day's headlines.")));
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Watch channel", "Start over", "Record", "101")));
        app.snapshot("on-air-programme");
        // Start over plays the programme from its start (Watch channel plays it live, as the guide does)
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.createVideoSurface();
        assertTrue(app.texts().toString(), app.waitFor(() -> app.activity().isPlaybackToFront()
                && app.activity().getPlaybackFragment().isRestartTv() && app.shows("Morning News")));
        // the programme began 12 to 27 minutes ago (the stand-in's schedule): the position goes to near its start
        assertTrue(app.waitFor(() -> app.activity().getPlaybackFragment().getCurrentPosition() > 0
                && app.activity().getPlaybackFragment().getCurrentPosition() < 5 * 60));
        app.snapshot("on-air-started-over");
    }

    @Test
    public void theSimilarTitlesRowIsReachedAndOpensATitle() throws Exception {
        app.openDetails("/api/content/item/movie/m2");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("A lighthouse keeper finds love") && app.shows("Similar titles")));
        // down from the actions: the description, then the row below it, its first card focused with its title
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // "The Long Road" appears only once the row's first card holds the focus, so this wait
        // also proves the two Downs reached the row.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("The Long Road")));
        app.snapshot("similar-titles");
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Two brothers cross a continent") && app.shows("Watch trailer")));
        app.snapshot("similar-title-details");
    }
}
