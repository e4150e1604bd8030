package com.vallenex.itvfusion.tv.yourtv.settings;

import android.view.KeyEvent;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;


import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** J9: a profile's settings and parental controls, from the profile chooser's "Edit profile". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSettingsTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/settings"));
        app.launch();
        app.type(app.serverAddress());
        app.type("2001");
        app.type("demo");
        assertTrue(app.waitFor(() -> app.shows("Who is watching?")));
    }

    @After
    public void stop() {
        app.close();
    }

    private GuidedStepSupportFragment step() {
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(app.activity().getSupportFragmentManager());
    }

    /** Selects the action with this title, as the D-pad does, and clicks it. */
    private void click(String title) {
        GuidedStepSupportFragment step = step();
        List<GuidedAction> actions = step.getActions();
        for (int i = 0; i < actions.size(); i++) {
            if (title.contentEquals(actions.get(i).getTitle())) {
                step.setSelectedActionPosition(i);
                app.settle(300);
                app.key(KeyEvent.KEYCODE_DPAD_CENTER);
                return;
            }
        }
        throw new AssertionError("no action " + title + " in " + app.texts());
    }

    /** The profile's "Edit profile" button below its picture, then the master PIN. */
    private void openProfileSettings(String pin) {
        if (app.activity().getWindow().getDecorView().findFocus().getId() != R.id.edit_account_background) {
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        app.type(pin);
        assertTrue(app.waitFor(() -> step() instanceof ProfileSettingsFragment && app.shows("Change PIN")));
    }

    @Test
    public void nameAndPinChange() throws Exception {
        openProfileSettings("1234");
        app.snapshot("profile-settings");
        click("Name");
        app.type("Mum");
        // the change saved, the settings close back to the profile chooser
        assertTrue(app.waitFor(() -> step() == null && app.shows("Mum")));

        openProfileSettings("1234");
        click("Change PIN");
        app.type("5678");
        app.type("5679");
        assertTrue(app.shows("The PINs do not match."));
        app.type("5678");
        assertTrue(app.waitFor(() -> step() == null));
        // the new PIN opens the profile's settings
        openProfileSettings("5678");
    }

    @Test
    public void parentalControlsRatingsAndUnlockTimeout() throws Exception {
        openProfileSettings("1234");
        click("Parental controls");
        assertTrue(app.waitFor(() -> step() instanceof ParentalControlsFragment && app.shows("Unlock timeout")));
        assertTrue(app.shows("5m"));
        app.snapshot("parental-controls");
        click("Movie rating");
        assertTrue(app.waitFor(() -> step() instanceof RatingsFragment));
        app.settle(500);
        assertTrue(app.shows("PG-13"));
        app.snapshot("ratings");
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.waitFor(() -> step() instanceof ParentalControlsFragment));
        click("Unlock timeout");
        app.type("15");
        assertTrue(app.waitFor(() -> step() == null));
        openProfileSettings("1234");
        click("Parental controls");
        assertTrue(app.waitFor(() -> step() instanceof ParentalControlsFragment && app.shows("15m")));
    }
}
