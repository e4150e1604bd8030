/*
 * Drives the live player on a 960x540 landscape TV screen under Robolectric, pressing remote keys
 * through AppDriver and polling the activity's PlaybackFragment and its CustomPlayerAdapter for
 * the state each key should reach. Each step runs in one sequence and starts from the state the
 * step before left: the channel tuned, the play mode and the position. The private helpers read
 * the fragment and adapter again on every call, so each check sees whatever the activity holds at
 * that moment.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.view.KeyEvent;

import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Live playback from Home's channel card, against the backend stand-in and the player engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePlaybackTest {

    /**
     * Built fresh in start() before each test and closed in stop() after it; it holds the running
     * activity and the backend the app talks to.
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        // the engine's licence, as the operator's build carries it in its manifest
        AppDriver.supplyPlayerLicence();
        // The File names this test's own folder under target, where its snapshots are kept apart
        // from the other tests'.
        app = new AppDriver(0, new File("target/player"));
        // Must come after the licence is supplied and before any screen is driven.
        app.logIn();
    }

    @After
    public void stop() {
        // Closing after every test lets the next start() build its own AppDriver from nothing.
        app.close();
    }

    /**
     * One login for the player's jobs, each checked in turn: a channel from Home plays with its info,
     * pause and resume from behind live where it was paused, a seek back, back to live, channel up
     * and down (with the confirmation outside live), keypad channel entry, audio and subtitle choice.
     */
    @Test
    public void liveChannelJobs() throws Exception {
        // live playback: Home's first channel card (101); the player comes to the front with channel and programme
        app.openHeader("Home");
        // Gives Home time to fill its rows, so the D-pad moves focus onto the first channel card
        // and not onto an empty row.
        app.settle(1000);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Every assert passes the screen's texts as its message, so a failure shows what was
        // actually on screen.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.activity().isPlaybackToFront()
                && onAir("101", "Morning News", "World Report")));
        // Playback is awaited only once a video surface exists for the player to draw on.
        app.createVideoSurface();
        assertTrue(app.waitFor(() -> adapter().isPlaying()));
        // Straight after tuning from a card, the player must be in LIVE mode.
        assertEquals(PlayMode.LIVE, playback().getCurrentPlayMode());
        app.snapshot("live");

        // pause, then resume: playback goes on from where it was paused, behind live (restart mode)
        app.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Checked at once, without waitFor, so pause must take effect by the time the key has been
        // handled.
        assertFalse(adapter().isPlaying());
        // Kept so the resumed position can be compared with it.
        long paused = adapter().getCurrentPosition();
        app.snapshot("paused");
        // Stays paused for 2 s while live moves on; after resuming, the position must still be
        // within 2000 ms of the paused one, and the mode must have turned RESTART_TV.
        app.settle(2000);
        app.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(app.waitFor(() -> adapter().isPlaying() && playback().getCurrentPlayMode() == PlayMode.RESTART_TV));
        assertEquals(paused, adapter().getCurrentPosition(), 2000);
        app.snapshot("behind-live");

        // behind live, Left seeks back by one step (leanback's hundredth of the duration)
        long before = adapter().getCurrentPosition();
        // For example, a duration of 3,600,000 ms gives a step of 36,000 ms: the position must
        // drop by more than 18,000 ms and by no more than 37,000 ms.
        long step = adapter().getDuration() / 100;
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(app.waitFor(() -> adapter().getCurrentPosition() < before - step / 2));
        // The extra 1000 ms allows for play that happens between the key and this read.
        assertTrue(adapter().getCurrentPosition() >= before - step - 1000);
        app.snapshot("seek-back");

        // channel up outside live asks first; Yes zaps to 102 live
        app.key(KeyEvent.KEYCODE_CHANNEL_UP);
        // Checked at once: outside live the confirmation must already be showing when the key
        // returns.
        assertTrue(app.texts().toString(), app.shows("Change the channel?"));
        app.snapshot("confirm");
        // Yes tunes to 102 and brings the mode back to LIVE.
        app.clickAction("Yes");
        assertTrue(app.texts().toString(), app.waitFor(() -> onAir("102", "Harbor Lights", "Midnight Line")
                && playback().getCurrentPlayMode() == PlayMode.LIVE));
        // in live, channel down zaps at once
        app.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        // Down from 102 lands on 101 again, with no confirmation since the player is in LIVE.
        assertTrue(app.texts().toString(), app.waitFor(() -> onAir("101", "Morning News", "World Report")));
        app.snapshot("zapped");

        // back to live: paused and resumed behind live again, the stop key returns to live
        app.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The second press resumes from the pause and puts playback behind live again.
        app.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(app.waitFor(() -> playback().getCurrentPlayMode() == PlayMode.RESTART_TV));
        // Stop must bring the mode back to LIVE with playback still going.
        app.key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(app.waitFor(() -> adapter().isPlaying() && playback().getCurrentPlayMode() == PlayMode.LIVE));

        // keypad channel entry: 1, 0, 4 typed as quickly as on the remote (the keypad waits 2 s for
        // another digit); it shows the channel found, then tunes to it
        digits("10");
        app.settle(100);
        // The keypad must show the partial number as a text of its own.
        assertTrue(app.texts().toString(), app.texts().contains("10"));
        app.snapshot("keypad");
        // The last digit completes 104, and the found channel must show before the player tunes to
        // it.
        digits("4");
        assertTrue(app.texts().toString(), app.shows("104 Documentary One"));
        // Waiting for the found-channel line to go separates the keypad's display from the tuned
        // channel's info.
        assertTrue(app.texts().toString(), app.waitFor(() -> !app.shows("Documentary One")
                && onAir("104", "Planet Deep", "Old Cities") && adapter().isPlaying()));
        app.snapshot("channel-104");

        // audio and subtitles: the Captions key lists the stream's renditions; a choice is set on the player
        app.key(KeyEvent.KEYCODE_CAPTIONS);
        // The Captions key opens the choices, with Audio and Subtitles both listed.
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Audio") && app.shows("Subtitles")));
        app.snapshot("audio-subtitles");
        // Centre opens the first choice, Audio, which lists the stream's audio tracks.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("English") && app.shows("Spanish")));
        app.snapshot("audio-tracks");
        choose("Spanish");
        // Choosing Spanish must leave the player's selected audio track at index 1.
        assertTrue(app.waitFor(() -> playback().getPlayer().getSelectedAudioTrack() == 1));
        // back on the choices, Subtitles lists Off and the stream's subtitles
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Audio") && app.shows("Spanish")));
        // Down moves from Audio to Subtitles, and centre opens its list.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Off") && app.shows("English")));
        app.snapshot("subtitle-tracks");
        choose("English");
        assertTrue(app.waitFor(() -> playback().getPlayer().getSelectedSubtitleTrack() == 1));
    }

    /** Focuses the list's entry with this text and presses the centre key on it. */
    private void choose(String text) {
        // findViewsWithText matches case-insensitively on any part of the text; only the first
        // view found is focused, and the assert fails when nothing matches or the view refuses
        // focus.
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        app.activity().getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        assertTrue(app.texts().toString(), !found.isEmpty() && found.get(0).requestFocus());
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private void digits(String number) {
        for (char digit : number.toCharArray()) {
            // Maps a digit character to its key code: '4' gives KEYCODE_0 + 4, which is KEYCODE_4.
            // Only '0' to '9' map to digit keys.
            int code = KeyEvent.KEYCODE_0 + (digit - '0');
            // Each digit goes straight to the activity as a press followed by a release.
            app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /**
     * The full-screen info shows the channel and the programme on air: the stand-in's schedule starts
     * each channel's list at the hour it started, so the first one, or the next once the hour turns.
     */
    private boolean onAir(String channel, String programme, String next) {
        // The channel number must show on the front player together with either the programme or
        // the one after it.
        return app.activity().isPlaybackToFront() && app.shows(channel) && (app.shows(programme) || app.shows(next));
    }

    private PlaybackFragment playback() {
        // Looked up again on every call, so a check never holds on to an older fragment.
        return app.activity().getPlaybackFragment();
    }

    private CustomPlayerAdapter adapter() {
        return playback().getPlayerAdapter();
    }
}
