// Stand-in for androidx.leanback.preference's LeanbackPreferenceFragment (the registry serves no
// leanback-preference): a preference list that reports screen and fragment clicks to the
// LeanbackSettingsFragment holding it.
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

/**
 * Unlike the library class, which inflates its own leanback list layout with the screen title,
 * this keeps the inherited layout and only routes clicks to the parent fragment.
 */
public abstract class LeanbackPreferenceFragment extends PreferenceFragment {
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
