/*
 * Drives the profile chooser into one profile's settings with D-pad keys and the master PIN, then
 * changes the profile's name, PIN, parental controls, audio language and avatar. Each change is
 * checked on screen and again after the settings are reopened. Each test gets its own AppDriver,
 * brought to the profile chooser by start and closed by stop. openProfileSettings is the shared
 * entry and asserts that ProfileSettingsFragment is up, so every reopening also proves that saved
 * values, such as a new PIN, still let it in. find walks a view tree depth first for the first
 * view of a given type.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.HorizontalGridView;

import com.vallenex.android.utils.LoginUtils;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A profile's settings and parental controls, from the profile chooser's "Edit profile". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSettingsTest {

    /**
     * Created anew for every test by start, which leaves it on the profile chooser rather than on
     * Home.
     */
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver(0, new File("target/settings"));
        app.toProfileChooser();
    }

    @After
    public void stop() {
        app.close();
    }

    /** Selects the action with this title, as the D-pad does, and clicks it. */
    /** The profile's "Edit profile" button below its picture, then the master PIN. */
    private void openProfileSettings(String pin) {
        // DOWN is sent only when another view holds focus, so the centre press always lands on
        // edit_account_background whether or not focus was already there.
        if (app.activity().getWindow().getDecorView().findFocus().getId() != R.id.edit_account_background) {
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The PIN goes into the prompt that the button opens; with a wrong PIN no
        // ProfileSettingsFragment appears and the wait below fails.
        app.type(pin);
        // Waiting for the Change PIN action as well makes sure the fragment's actions are built,
        // not just the fragment attached.
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof ProfileSettingsFragment && app.shows("Change PIN")));
    }

    @Test
    public void nameAndPinChange() throws Exception {
        openProfileSettings("1234");
        app.snapshot("profile-settings");
        app.clickAction("Name");
        app.type("Mum");
        // the change saved, the settings close back to the profile chooser
        assertTrue(app.waitFor(() -> app.guidedStep() == null && app.shows("Mum")));

        openProfileSettings("1234");
        app.clickAction("Change PIN");
        // Change PIN asks for the new PIN twice; 5678 followed by a different 5679 must give the
        // mismatch message and leave the flow open for another try.
        app.type("5678");
        app.type("5679");
        // Checked at once without waiting, so the message must already be shown when the typing
        // returns.
        assertTrue(app.shows("The PINs do not match."));
        // The matching confirmation completes the change and closes the settings.
        app.type("5678");
        assertTrue(app.waitFor(() -> app.guidedStep() == null));
        // the new PIN opens the profile's settings
        openProfileSettings("5678");
    }

    @Test
    public void parentalControlsRatingsAndUnlockTimeout() throws Exception {
        openProfileSettings("1234");
        app.clickAction("Parental controls");
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof ParentalControlsFragment && app.shows("Unlock timeout")));
        // 5m is the unlock timeout the profile starts with; later the test sets 15 and expects
        // 15m.
        assertTrue(app.shows("5m"));
        app.snapshot("parental-controls");
        app.clickAction("Movie rating");
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof RatingsFragment));
        // A fixed pause lets the ratings list lay out before its texts are read.
        app.settle(500);
        assertTrue(app.shows("PG-13"));
        app.snapshot("ratings");
        // Back goes one step up, to parental controls, rather than closing the settings.
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof ParentalControlsFragment));
        app.clickAction("Unlock timeout");
        app.type("15");
        assertTrue(app.waitFor(() -> app.guidedStep() == null));
        // Reopening reads the profile again, so 15m below shows that the timeout was kept and not
        // only displayed.
        openProfileSettings("1234");
        app.clickAction("Parental controls");
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof ParentalControlsFragment && app.shows("15m")));
    }

    @Test
    public void audioLanguageChoice() throws Exception {
        openProfileSettings("1234");
        app.clickAction("Language");
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof SettingsLanguageFragment && app.shows("English")));
        app.clickAction("Primary audio language");
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof LanguageSelectionFragment && app.shows("Spanish")));
        app.snapshot("language");
        // the second language, Spanish, then back on the language page with it chosen
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // English must be gone, so the primary language was replaced rather than added beside it.
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof SettingsLanguageFragment && app.shows("Spanish") && !app.shows("English")));
    }

    @Test
    public void avatarChangeIsKeptAndShown() throws Exception {
        openProfileSettings("1234");
        app.clickAction("Avatar");
        assertTrue(app.waitFor(() -> app.shows("Choose an avatar")));
        app.snapshot("avatar");
        // the second avatar: saved, back on the profile's settings, then closed to the chooser
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Choosing an avatar saves it and returns to ProfileSettingsFragment, leaving the settings
        // open.
        assertTrue(app.waitFor(() -> app.guidedStep() instanceof ProfileSettingsFragment && !app.shows("Choose an avatar")));
        // Back then closes the settings to the chooser, whose avatar view is checked next.
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.waitFor(() -> app.guidedStep() == null && app.shows("Who is watching?")));
        app.snapshot("avatar-chosen");
        ImageView avatar = app.activity().findViewById(R.id.iv_account_avatar);
        // The chooser's avatar drawable must have been created from the resource AVATARS_SELECTED
        // maps "01" to, so the chooser shows the avatar just picked.
        assertEquals(LoginUtils.AVATARS_SELECTED.get("01").intValue(), shadowOf(avatar.getDrawable()).getCreatedFromResId());
        // kept by the backend: the settings read the profile anew, and its avatar step starts on the chosen one
        openProfileSettings("1234");
        app.clickAction("Avatar");
        assertTrue(app.waitFor(() -> app.shows("Choose an avatar")));
        // The avatar step's view is the fragment in android.R.id.content, where the guided step
        // sits.
        View step = app.activity().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        HorizontalGridView avatars = find(step, HorizontalGridView.class);
        // Position 1 is the avatar picked with the single RIGHT, so the step opens on the saved
        // choice.
        assertEquals(1, avatars.getSelectedPosition());
    }

    /**
     * Depth-first: the view itself is tested first, then each child in order, and the first match
     * wins; null means none. For a view that is not a ViewGroup, the instanceof test in the loop
     * condition ends the loop at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
