// Stand-in for androidx.leanback.preference's LeanbackSettingsFragment (the registry serves no
// leanback-preference): a settings panel that shows one preference fragment at a time, the first
// from onPreferenceStartInitialScreen, later ones on the back stack.
package androidx.leanback.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        PreferenceFragment.OnPreferenceStartScreenCallback {
    private static final int CONTAINER_ID = android.R.id.list_container;

    public abstract void onPreferenceStartInitialScreen();

    /**
     * Unlike the library, whose root view pops this child back stack when the back key is pressed,
     * the root here is a plain FrameLayout with no key handling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the container sits inside the root: a <fragment> tag gives the root its own id
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(CONTAINER_ID);
        root.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    public void startPreferenceFragment(Fragment fragment) {
        android.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, fragment);
        if (getChildFragmentManager().findFragmentById(CONTAINER_ID) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
