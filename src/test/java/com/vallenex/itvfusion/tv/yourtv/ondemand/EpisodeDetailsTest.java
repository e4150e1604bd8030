/*
 * Plays a series episode opened by its item path and checks the series page, the playback, and the
 * binge screen at the end credits. That screen offers the next episode after Play now, after the
 * countdown ends, and for a new season, while Back dismisses it. There is no @Before: each test
 * builds the driver through playFirstEpisode, so close must cope with a driver that was never
 * made. The checks read the playback fragment and its CustomPlayerAdapter, which bingeVisible,
 * playing and adapter wrap.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.KeyEvent;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.player.CustomPlayerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An episode opened as the launcher opens an item: its series' page on the episode's season, and the episode plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpisodeDetailsTest {

    private AppDriver app;

    @After
    public void close() {
        // app stays null when playFirstEpisode throws before creating the driver, for example in
        // supplyPlayerLicence.
        if (app != null) app.close();
    }

    @Test
    public void anEpisodeOpensItsSeriesPageAndPlays() throws Exception {
        playFirstEpisode();
    }

    /**
     * At the end credits (the item's endCreditsDuration before its end) the binge screen offers the
     * series' next episode with a countdown: Play now plays it, the countdown's end plays it, Back
     * dismisses the screen and the episode plays on.
     */
    @Test
    public void theEndCreditsOfferTheNextEpisode() throws Exception {
        playFirstEpisode();
        toEndCredits();
        assertTrue(app.texts().toString(), app.waitFor(() -> bingeVisible()
                && app.shows("Harbor Town") && app.shows("S1 E2 - The Storm")
                && app.texts().toString().contains("Next episode starts in")));
        app.snapshot("binge");
        // Play now has the focus; the key acts well before the countdown's 10 s would
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // There is no wait here, so the binge screen must already be gone as soon as the key is
        // handled.
        assertFalse(bingeVisible());
        assertTrue(app.texts().toString(), app.waitFor(() -> playing("/s1-1-2") && app.shows("S1 E2 - The Storm")));
        app.snapshot("next-episode-playing");

        toEndCredits();
        // No key is pressed this time, so the second wait passes only when the countdown ends by
        // itself and the third episode plays.
        assertTrue(app.texts().toString(), app.waitFor(() -> bingeVisible() && app.shows("S1 E3 - Low Tide")));
        assertTrue(app.texts().toString(), app.waitFor(() -> playing("/s1-1-3") && !bingeVisible()));

        // the last episode of a season: the next season's first
        toEndCredits();
        assertTrue(app.texts().toString(), app.waitFor(() -> bingeVisible() && app.shows("S2 E1 - Return")
                && app.texts().toString().contains("Next season starts in")));
        app.key(KeyEvent.KEYCODE_BACK);
        // Back must hide both the screen and the offered episode's title.
        assertFalse(app.texts().toString(), bingeVisible() || app.shows("S2 E1 - Return"));
        // The third episode, not the offered one, is still playing in front.
        assertTrue(app.activity().isPlaybackToFront() && playing("/s1-1-3"));
    }

    private boolean bingeVisible() {
        return app.activity().getPlaybackFragment().isBingeVisible();
    }

    private boolean playing(String uriEnd) {
        // The URI's ending tells which episode is loaded; isPlaying alone would also hold for the
        // previous one.
        return adapter().isPlaying() && app.activity().getPlaybackFragment().getCurrentPlayback().getUri().endsWith(uriEnd);
    }

    private CustomPlayerAdapter adapter() {
        return app.activity().getPlaybackFragment().getPlayerAdapter();
    }

    /** Seeks where the seek bar's steps end (75 s before the end), then one step on with Right, as the user finishes a seek. */
    private void toEndCredits() {
        // Waiting for a playing adapter with a position means the seek acts on the episode that is
        // now loaded and not on the one before it.
        assertTrue(app.waitFor(() -> adapter().isPlaying() && adapter().getCurrentPosition() > 0));
        // The seek works in milliseconds, so this is 75 s before the end.
        adapter().seekTo(adapter().getDuration() - 75_000);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    private void playFirstEpisode() throws Exception {
        // the engine's licence, as the operator's build would carry it in its manifest
        AppDriver.supplyPlayerLicence();
        app = new AppDriver(0, new File("target/shots/episode"));
        app.logIn();
        app.openDetails("/api/content/item/vod/s1-1-1");
        // the series' page on the episode's season (it used to hang: the episode image's fade never ended)
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("S1 E1 - Arrival") && app.shows("S1 E2 - The Storm")));
        app.snapshot("series-page");

        // the app takes a free title through the billing (a free rental); the stand-in bills only once paid
        app.backend.setPaid(true);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.createVideoSurface();
        // The result is kept so that the snapshot is taken even when playback never started, and
        // it is asserted only afterwards.
        boolean playing = app.waitFor(() -> app.activity().isPlaybackToFront()
                && app.activity().getPlaybackFragment().getCurrentPlayback() != null
                && app.shows("Harbor Town") && app.shows("S1 E1 - Arrival"));
        app.snapshot("episode-playing");
        assertTrue(app.texts().toString(), playing);
        // This server-error text must be absent, because the wait above could otherwise pass with
        // an error shown on top.
        assertFalse(app.texts().toString(), app.shows("Could not reach the server"));
    }
}
