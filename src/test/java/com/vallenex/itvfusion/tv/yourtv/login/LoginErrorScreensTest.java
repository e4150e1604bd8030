/*
 * Drives the app through AppDriver into the login's waiting and failure states and checks what
 * each screen shows: no active network, a server-side minimum version, the loading screen between
 * choosing a profile and Home, and a profile change that cannot be saved. Each test builds its own
 * driver in start and closes it in stop, so no driver state carries from one test to the next.
 * Screens appear after asynchronous work, so most checks go through waitFor with a condition, and
 * a failing assertion prints app.texts() to show what was on screen instead.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login's loading, no-internet, forced update and error screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginErrorScreensTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        // A new driver for every test; its snapshots are written under this folder.
        app = new AppDriver(0, new File("target/screens/errors"));
    }

    @After
    public void stop() {
        // JUnit runs this after every test, failed ones included, so a broken test does not leave
        // its activity behind for the next.
        app.close();
    }

    @Test
    public void withoutANetworkTheNoInternetScreenShows() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This must come before launch so that the app's first connectivity check already finds no
        // network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.launch();
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("No internet connection")));
        app.snapshot("no-internet");
    }

    @Test
    public void theServerAsksForAnUpdate() throws Exception {
        // Set before the login so the server's answer carries it; the update screen is expected
        // only because the app's own version compares below it.
        app.backend.setMinimumAppVersion("99");
        app.launch();
        // The three typed values answer the server address, username and password steps in the
        // order the screens ask for them.
        app.type(app.serverAddress());
        app.type("2001");
        app.type("demo");
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("Update required")));
        app.snapshot("update");
        // Confirming on the update screen starts another activity, and its data must be the server
        // address with /update appended.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent store = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(app.serverAddress() + "/update", store.getDataString());
    }

    @Test
    public void theLoadingScreenShowsWhileTheProfileLogsIn() throws Exception {
        app.toProfileChooser();
        // the first profile chosen (the key as the remote sends it, the screen taken before the login answers)
        app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        app.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // idle runs only the main-looper work that is already due, so the loading fragment is
        // attached but the login answer has not yet arrived; waitFor here could let the login
        // finish and the loading screen go away.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = app.activity().getSupportFragmentManager();
        assertTrue(LoadingFragment.isShowing(fragments));
        View loading = fragments.findFragmentByTag(LoadingFragment.TAG).getView();
        assertEquals(View.VISIBLE, loading.findViewById(R.id.logo).getVisibility());
        assertEquals(View.VISIBLE, loading.findViewById(R.id.loading_progress).getVisibility());
        app.snapshot("loading");
        // gone once the login is done (Home, or the smart highlights onboarding before it)
        assertTrue(app.waitFor(() -> !LoadingFragment.isShowing(fragments)));
        // Either fragment counts as proof that the login finished, so the test passes whichever
        // screen follows it.
        assertTrue(app.activity().getHomeFragment() != null || fragments.findFragmentByTag("SmartHighlightsEndUserOptPrompt") != null);
    }

    @Test
    public void aChangeTheServerDoesNotTakeShowsTheErrorScreen() throws Exception {
        app.toProfileChooser();
        // the profile's settings (Edit profile under its picture, then the master PIN)
        if (app.activity().getWindow().getDecorView().findFocus().getId() != R.id.edit_account_background) {
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.type("1234");
        assertTrue(app.waitFor(() -> app.shows("Change PIN")));
        // a new name sent with the server gone: the error screen with the code's message
        app.backend.stop();
        app.clickAction("Name");
        app.type("Mum");
        // The failure starts ErrorActivity rather than showing a view here, so its intent is built
        // into an activity of its own to read and snapshot its texts.
        Intent shown = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), shown.getComponent().getClassName());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, shown).setup().get();
        assertTrue(AppDriver.texts(error).toString(), app.waitFor(() -> AppDriver.texts(error).contains("Could not save the changes.")));
        app.snapshot(error, "error");
    }
}
