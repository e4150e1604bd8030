/*
 * Opens the device settings, the about page and the target latency step straight from the
 * logged-in activity. It changes settings through guided actions and checks them twice: as the
 * reopened pages show them, and as stored in preferences. Each test gets its own logged-in
 * AppDriver. choose, checked and description all read app.guidedStep() when they are called, so
 * they act on whichever step is on screen. checked and description throw an AssertionError when no
 * action has the given title.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.models.VideoSizingOption;
import com.vallenex.itvfusion.tv.yourtv.AppDriver;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings pages from the start, through SingleActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPagesTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/settings"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Opens the action's choices and picks the one at this position. */
    private void choose(String title, int position) {
        app.clickAction(title);
        // The choice is made by setting the sub-actions grid's selection directly instead of
        // stepping there with keys; the centre press then picks the selected item.
        app.guidedStep().getGuidedActionsStylist().getSubActionsGridView().setSelectedPosition(position);
        // The pause lets the grid settle on the new selection before the centre press.
        app.settle(300);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private boolean checked(String title) {
        for (GuidedAction action : app.guidedStep().getActions()) {
            // contentEquals compares the title as a CharSequence, so a styled title still matches
            // its plain text.
            if (title.contentEquals(action.getTitle())) {
                return action.isChecked();
            }
        }
        throw new AssertionError("no action " + title);
    }

    private String description(String title) {
        for (GuidedAction action : app.guidedStep().getActions()) {
            if (title.contentEquals(action.getTitle())) {
                // String.valueOf turns a missing description into the text "null" instead of
                // throwing.
                return String.valueOf(action.getDescription());
            }
        }
        throw new AssertionError("no action " + title);
    }

    private void openDeviceSettings() {
        // The page is opened through the activity's own method, not through the menus; Picture
        // size being shown marks its actions as built.
        app.activity().openDeviceSettings();
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof DeviceSettingsFragment && app.shows("Picture size")));
    }

    @Test
    public void deviceSettingsAreKeptAndReadBack() throws Exception {
        Context context = app.activity();
        openDeviceSettings();
        app.snapshot("device-settings");
        // The starting value is read first, so the test works whichever way the switch starts and
        // checks only that it was flipped.
        boolean autotune = checked("Start with live TV");
        app.clickAction("Start with live TV");
        // picture size: the second choice, Fill screen
        choose("Picture size", 1);
        assertEquals("Fill screen", description("Picture size"));
        // Two BACKs leave the device settings, so the reopening below rebuilds the page from what
        // was saved.
        app.key(KeyEvent.KEYCODE_BACK);
        app.key(KeyEvent.KEYCODE_BACK);

        openDeviceSettings();
        assertEquals(!autotune, checked("Start with live TV"));
        // The setting is stored as the text "1" when on and "0" when off; for example, with
        // autotune false before the flip, the expected value is "1".
        assertEquals(autotune ? "0" : "1", PreferenceSetting.AUTOTUNE_TO_LIVE.getValue(context));
        assertEquals("Fill screen", description("Picture size"));
        // The stored sizing must be FILL, matching the Fill screen description.
        assertEquals(VideoSizingOption.FILL, VideoSizingOption.getSavedVideoSizingId(context));

        // the decoder: software, kept, and the restart warning
        choose("Video decoder", 0);
        assertEquals("decoder_type_software", PreferenceSetting.PLAYER_DECODER_TYPE.getValue(context));
        // Changing the decoder starts ErrorActivity for a result as the restart warning;
        // Robolectric records that start, and this reads it back.
        Intent warning = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertEquals(ErrorActivity.class.getName(), warning.getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheApplicationAndTheAccount() throws Exception {
        app.activity().showAboutPage();
        // The page must show both the Application entry and the account's 2001.
        assertTrue(app.waitFor(() -> app.shows("Application") && app.shows("2001")));
        app.snapshot("about");
    }

    @Test
    public void targetLatencyIsKeptWithNoPlayerPlaying() throws Exception {
        openDeviceSettings();
        app.clickAction("Target latency");
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof TargetLatencyFragment && app.shows("3")));
        // a number beyond int range is not stored, and the app goes on
        app.type("99999999999");
        // Read with a default of 3, the result is 3 whether nothing or 3 is stored, so this checks
        // that no other number was written.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app.activity()).getInt("pref_target_latency", 3));
        // Reopening the step shows that the app still runs and still shows 3.
        openDeviceSettings();
        app.clickAction("Target latency");
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof TargetLatencyFragment && app.shows("3")));
        app.type("5");
        // A valid 5 is stored at once under pref_target_latency.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app.activity()).getInt("pref_target_latency", 3));
        app.snapshot("target-latency");
    }
}
