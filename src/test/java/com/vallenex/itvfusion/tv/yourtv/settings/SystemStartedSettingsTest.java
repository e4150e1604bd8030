/*
 * Builds QuickSettingsActivity and ParentalUnlockActivity directly with Robolectric, as the system
 * would start them, after SystemStart.logIn logs in against the BackendLogin rule. It then checks
 * the parental lock from both activities. The quick settings test makes sure the lock is off,
 * switches it on and runs one second of main-looper time until it locks, then switches it off and
 * expects the unlock activity to be started for a result. The unlock test submits a wrong PIN and
 * then the right one, and checks the lock state and the activity's result. Both tests read and
 * change the same ParentalControlManager from ItvSession.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.preference.SwitchPreference;

import com.vallenex.android.BackendLogin;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SystemStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static com.vallenex.android.BackendLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quick settings and the parental unlock, started by the system after a login. */
@RunWith(RobolectricTestRunner.class)
public class SystemStartedSettingsTest {

    /**
     * The rule supplies the backend that SystemStart.logIn uses in each test; no AppDriver is
     * involved here.
     */
    @Rule
    public final BackendLogin backend = new BackendLogin();

    @Test
    public void quickSettingsLocksAndAsksThePinToUnlock() throws Exception {
        SystemStart.logIn(backend);
        ParentalControlManager parental = ItvSession.getInstance().getParental();
        ActivityController<QuickSettingsActivity> controller = Robolectric.buildActivity(QuickSettingsActivity.class).setup();
        // The fragment comes from the platform fragment manager, getFragmentManager, not the
        // support one.
        QuickSettingsFragment settings = (QuickSettingsFragment) controller.get().getFragmentManager().findFragmentById(R.id.quick_settings_fragment);
        String key = RuntimeEnvironment.getApplication().getString(R.string.pref_key_parental);
        // The preference screen is a child fragment added after setup, so the test waits until it
        // exists and the parental preference can be found.
        waitFor(() -> settings.getChildFragmentManager().getFragments().size() > 0 && settings.findPreference(key) != null);
        SwitchPreference lock = (SwitchPreference) settings.findPreference(key);
        assertNotNull(lock);
        // The switch must start in step with the manager's lock state.
        assertEquals(parental.isLocked(), lock.isChecked());
        // The child fragment in list_container handles preference clicks, so clicks are sent to it
        // directly.
        QuickSettingsFragment.PrefFragment screen = (QuickSettingsFragment.PrefFragment) settings.getChildFragmentManager().findFragmentById(android.R.id.list_container);

        // The test needs the lock off at first: a locked manager is unlocked with 1234, and pause
        // then resume lets the switch show the new state.
        if (parental.isLocked()) {
            assertTrue(parental.unlock("1234"));
            controller.pause().resume();
        }
        assertFalse(lock.isChecked());
        // Setting the switch and then calling onPreferenceTreeClick reproduces a tap on it.
        lock.setChecked(true);
        screen.onPreferenceTreeClick(lock);
        // the switch locks after a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(parental.isLocked());

        lock.setChecked(false);
        screen.onPreferenceTreeClick(lock);
        // Switching off starts ParentalUnlockActivity for a result under PARENTAL_UNLOCK_REQUEST,
        // so the PIN is asked first.
        ShadowActivity.IntentForResult unlock = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(ParentalUnlockActivity.class.getName(), unlock.intent.getComponent().getClassName());
        assertEquals(QuickSettingsActivity.PARENTAL_UNLOCK_REQUEST, unlock.requestCode);
    }

    @Test
    public void parentalUnlockRefusesAWrongPinAndUnlocksWithTheRightOne() throws Exception {
        SystemStart.logIn(backend);
        ParentalControlManager parental = ItvSession.getInstance().getParental();
        // Locks the manager first so the activity has something to unlock.
        parental.lock(0);
        // Built from getUnlockIntent, the intent the activity class provides for starting it.
        ActivityController<ParentalUnlockActivity> controller = Robolectric.buildActivity(ParentalUnlockActivity.class,
                ParentalUnlockActivity.getUnlockIntent(RuntimeEnvironment.getApplication())).setup();
        ParentalUnlockActivity activity = controller.get();
        // The input can appear after setup, so the test waits for it.
        waitFor(() -> activity.findViewById(R.id.input) != null);
        EditText pin = activity.findViewById(R.id.input);

        pin.setText("9999");
        // IME_ACTION_DONE submits the typed PIN, as the keyboard's Done key would.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A wrong PIN keeps the lock on and the activity open for another try.
        assertTrue(parental.isLocked());
        assertFalse(activity.isFinishing());

        pin.setText("1234");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The right PIN finishes the activity; waiting for isFinishing lets the unlock complete
        // before the checks.
        waitFor(activity::isFinishing);
        assertFalse(parental.isLocked());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
