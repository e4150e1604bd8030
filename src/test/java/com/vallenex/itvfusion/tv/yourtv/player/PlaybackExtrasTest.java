/*
 * Plays channel 101 from its Home card in start(), then checks the in-app picture-in-picture and
 * the recently watched row. Back from the player keeps the channel playing in the small picture
 * over Home. A second card brings playback back to full screen. The last-channel key lists the
 * channel watched before. Each step depends on the state the step before left.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.view.KeyEvent;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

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

/**
 * Playback extras from the start: a channel played from its card on Home, then in-app
 * picture-in-picture over Home and the recently watched channels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackExtrasTest {

    /**
     * Built in start() for each test and closed in stop().
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // the engine's licence, as the operator's build would carry it in its manifest
        AppDriver.supplyPlayerLicence();
        // This test's snapshots go into their own folder under target.
        app = new AppDriver(0, new File("target/shots/playback-extras"));
        app.logIn();
        // Home's first channel card (101)
        app.openHeader("Home");
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.createVideoSurface();
        // start() returns only once playback exists and is in front, so the test begins from a
        // channel that is already playing.
        assertTrue(app.waitFor(() -> app.activity().hasPlayback() && app.activity().isPlaybackToFront()));
    }

    @After
    public void stop() {
        app.close();
    }

    private String playing() {
        // The current playback's title, which the test compares with a programme title.
        return app.activity().getPlaybackFragment().getCurrentPlayback().getTitle();
    }

    @Test
    public void inappPipOverHomeAndTheRecentlyWatchedChannels() throws Exception {
        // watched longer than the recently watched threshold (10 s, on the wall clock)
        app.settle(10_500);
        app.snapshot("channel-101");
        // Back to Home: the channel goes on in the small picture over Home
        app.key(KeyEvent.KEYCODE_BACK);
        // Captured once, so every lambda below polls the same activity.
        SingleActivity activity = app.activity();
        assertTrue(app.waitFor(() -> activity.getInappPipHelper().isInInappPip()));
        // Checked right after entering the small picture: playback must still exist, but not in
        // front.
        assertFalse(activity.isPlaybackToFront());
        assertTrue(activity.hasPlayback());
        app.snapshot("inapp-pip-over-home");

        // the next card (102) brings playback to the front again, out of the small picture
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.waitFor(() -> "Harbor Lights".equals(playing()) && activity.isPlaybackToFront()));
        // Bringing playback to the front must also end the small picture.
        assertFalse(activity.getInappPipHelper().isInInappPip());

        // the last-channel key opens the recently watched row with the channel watched before
        app.key(KeyEvent.KEYCODE_LAST_CHANNEL);
        // The row must show 101's channel, the one watched before 102.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("VNEWS")));
        app.snapshot("recently-watched");
    }
}
