/*
 * Logs in before each test, then advances only the main looper's clock, so the inactivity timers
 * fire without any real waiting. idle advances the clock, and shows and find look for a saver's
 * view by class in the visible view tree. The screen saver test checks just before and just after
 * 900 s. The stream saver test starts a channel and checks around 14400 s. It then dismisses the
 * countdown and lets a full period and the countdown run out.
 */
package com.vallenex.itvfusion.tv.yourtv.inactivity;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.settings.LiveAutotuneHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen saver and the stream saver after inactivity, with the settings' defaults (the stand-in's
 * settings carry none of their keys): screen saver after 900 s, stream saver after 14400 s with a 60 s
 * countdown. Time passes on the main looper's clock, which the savers' timers count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InactivitySaversTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/shots/savers"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Home left alone for 900 s shows the screen saver; the next key only hides it. */
    @Test
    public void screenSaverOverHomeAfterInactivity() throws Exception {
        // A key first, so inactivity counts from here: 880 s is 20 s short of 900, and 30 s more
        // makes 910, past it.
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        idle(Duration.ofSeconds(880));
        assertFalse(shows(ScreenSaverView.class));
        idle(Duration.ofSeconds(30));
        assertTrue(shows(ScreenSaverView.class));
        app.snapshot("screen-saver");
        // The key only hides the saver: Home's fragment is still there afterwards.
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(shows(ScreenSaverView.class));
        assertNotNull(app.activity().getHomeFragment());
    }

    /**
     * A channel left playing for 14400 s shows the countdown; a key hides it and playback goes on;
     * left alone again, the countdown's end stops playback.
     */
    @Test
    public void streamSaverCountdownThenStop() throws Exception {
        // Supplied before any playback starts.
        AppDriver.supplyPlayerLicence();
        // From Home, right then center starts a card on Home's page; createVideoSurface gives the
        // player a surface to draw on.
        app.openHeader("Home");
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.createVideoSurface();
        SingleActivity activity = app.activity();
        assertTrue(app.waitFor(() -> activity.hasPlayback() && activity.isPlaybackToFront()));
        // animations off (as the developer setting does): Robolectric runs its clock on while an animation
        // runs, and the countdown's ring animates from one second to the next, so its whole minute passed at once
        ValueAnimator.setDurationScale(0);

        // 14370 s is 30 s short of 14400; 40 s more reaches 14410, 10 s into the 60 s countdown,
        // so the countdown must be up while playback still runs.
        idle(Duration.ofSeconds(14370));
        assertFalse(shows(CountDownView.class));
        idle(Duration.ofSeconds(40));
        assertTrue(shows(CountDownView.class));
        assertTrue(app.texts().toString(), app.shows("Are you still watching?"));
        assertTrue(activity.hasPlayback());
        app.snapshot("stream-saver-countdown");
        // Center dismisses the countdown and starts the inactivity count again while playback
        // continues.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(shows(CountDownView.class));
        assertTrue(activity.hasPlayback());

        // with live autotune on (a setting kept for the app's run), the stream saver's stop stays a stop
        boolean autotune = LiveAutotuneHelper.Companion.enabled();
        LiveAutotuneHelper.Companion.setEnabled(true);
        try {
            // 14470 s from the last key: 14400 s until the countdown, its 60 s, and 10 s to spare;
            // settle then lets the stop complete.
            idle(Duration.ofSeconds(14400 + 70));
            app.settle(1000);
            assertFalse(activity.hasPlayback());
            assertFalse(shows(CountDownView.class));
            app.snapshot("stream-saver-stopped");
        } finally {
            LiveAutotuneHelper.Companion.setEnabled(autotune);
        }
    }

    /**
     * Runs every task due within the duration on the main looper, moving its clock without real
     * time passing.
     */
    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Whether a view of this class shows on the screen. */
    private boolean shows(Class<? extends View> type) {
        return find(app.activity().getWindow().getDecorView(), type);
    }

    /**
     * An invisible view hides its whole subtree, so the search stops there; GONE and INVISIBLE
     * both count as not shown.
     */
    private static boolean find(View view, Class<? extends View> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
