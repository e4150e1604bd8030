/*
 * Hosts a Leanback settings screen built from one preference XML resource and keeps its
 * parental-control switch in step with the session's parental manager. The initial page is built
 * at once but pushed only after the session's home promise arrives. If that promise fails, a toast
 * is shown, the quick settings content is opened and the activity finishes. Nested preference
 * screens open as new PrefFragment instances rooted at the screen's key, while key lookups for
 * dialog preferences go to the first page built.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;

public class QuickSettingsFragment extends LeanbackSettingsFragment implements DialogPreference.TargetFragment {
    private static final String TAG = "QuickSettingsFragment";
    private static final String PREFERENCE_ROOT = "root";
    private static final String PREFERENCE_RESOURCE_ID = "preferenceResource";
    /**
     * Set by onPreferenceStartInitialScreen; findPreference returns null before that, and its
     * lookups never reach pages opened later for nested screens.
     */
    private PreferenceFragment mPreferenceFragment;

    @Override
    public void onPreferenceStartInitialScreen() {
        mPreferenceFragment = buildPreferenceFragment(R.xml.settings, null);
        // The page built above is shown only once the home promise arrives, so settings never open
        // without it.
        ItvSession.getInstance().home().subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder managerHolder) {
                startPreferenceFragment(mPreferenceFragment);
            }

            @Override
            protected void onError(Exception e) {
                onHomeError(e);
            }
        });
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment preferenceFragment, Preference preference) {
        // Returning false leaves fragment-type preferences to the default handling; only nested
        // screens are handled here.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment preferenceFragment, PreferenceScreen preferenceScreen) {
        // Reuses the same XML resource with the screen's key as root, so PrefFragment calls
        // setPreferencesFromResource and shows only that subtree.
        PreferenceFragment fragment = buildPreferenceFragment(R.xml.settings, preferenceScreen.getKey());
        startPreferenceFragment(fragment);
        return true;
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return mPreferenceFragment == null ? null : mPreferenceFragment.findPreference(key);
    }

    /**
     * Passes resource and root through the arguments bundle; a null root makes PrefFragment add
     * the whole resource instead of a subtree.
     */
    private PreferenceFragment buildPreferenceFragment(int preferenceResId, String root) {
        PreferenceFragment fragment = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt(PREFERENCE_RESOURCE_ID, preferenceResId);
        args.putString(PREFERENCE_ROOT, root);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs from the home promise's error callback; the message is both logged and shown to the
     * user before leaving the screen.
     */
    private void onHomeError(Exception e) {
        String message = getString(R.string.unable_to_open_settings);
        ItvLog.w(TAG, message, e);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        // Navigate to the "quick settings" category.
        HomeFragment.openContent(getActivity(), "content://settings/quick");
        // Kill the settings activity.
        getActivity().finish();
    }

    /**
     * Page whose content comes entirely from the arguments set by buildPreferenceFragment; created
     * any other way, getArguments() would be null.
     */
    public static class PrefFragment extends LeanbackPreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            String root = getArguments().getString(PREFERENCE_ROOT, null);
            int prefResId = getArguments().getInt(PREFERENCE_RESOURCE_ID);
            if (root == null) {
                addPreferencesFromResource(prefResId);
            } else {
                setPreferencesFromResource(prefResId, root);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Resyncs each time the page becomes visible, so a lock change made while it was
            // hidden shows on the switch.
            syncParentalSwitch();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Only the parental switch gets special handling, and only when a manager exists;
            // every click still falls through to the default handler below.
            if (preference.getKey().equals(getString(R.string.pref_key_parental))) {
                ParentalControlManager parentalControlManager = ItvSession.getInstance().getParental();
                if (parentalControlManager != null) {
                    final boolean isPreferenceChecked = ((SwitchPreference)preference).isChecked();
                    // Switch now off while the manager is locked: the PIN screen is started
                    // instead of unlocking here. Switch on: lock at once. Switch off while already
                    // unlocked: nothing happens.
                    if (!isPreferenceChecked && parentalControlManager.isLocked()) {
                        // Unlocking the system - ask for PIN first
                        getActivity().startActivityForResult(ParentalUnlockActivity.getUnlockIntent(getActivity()), 98760);
                    } else if (isPreferenceChecked) {
                        // Lock right away
                        AndroidTvApp.cancelLockParentalCheck();
                        // Any pending parental check is cancelled before locking.
                        parentalControlManager.lock(1);
                    }
                }
            }
            return super.onPreferenceTreeClick(preference);
        }

        private void syncParentalSwitch() {
            // The cast assumes the key names a SwitchPreference; on a page without it the result
            // is null and the sync is skipped.
            SwitchPreference preference = (SwitchPreference) findPreference(getString(R.string.pref_key_parental));
            ParentalControlManager parentalControlManager = ItvSession.getInstance().getParental();
            if (preference != null) {
                // With no manager, or parental control disabled, the switch is greyed out under a
                // disabled title; otherwise it mirrors the current lock state.
                if (parentalControlManager == null || parentalControlManager.isDisabled()) {
                    preference.setEnabled(false);
                    preference.setTitle(R.string.parental_control_disabled);
                } else {
                    preference.setTitle(R.string.parental_control_switch_title);
                    preference.setChecked(parentalControlManager.isLocked());
                }
            }
        }
    }
}
