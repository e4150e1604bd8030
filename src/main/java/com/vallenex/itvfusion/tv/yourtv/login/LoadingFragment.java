/*
 * A full-screen loading view with a tinted spinner and an optional logo, configured by the flag
 * that newInstance stores in the arguments. INITIAL_DELAY and LOADING_TIMEOUT are timing values
 * for callers. The timeout comes from an app integer resource read once when the class
 * initializes.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;

public class LoadingFragment extends Fragment {
    public static final String TAG = "LoadingFragment";
    public static final int INITIAL_DELAY = 750;
    /**
     * Read during class initialization through the app instance, so the application object must
     * exist before this class is first used.
     */
    public static final int LOADING_TIMEOUT = AndroidTvApp.getInstance().getResources().getInteger(R.integer.auto_hide_spinner_ms);

    private static final String SHOW_LOGO = "show_logo";

    public static LoadingFragment newInstance(boolean showLogo) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_LOGO, showLogo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks the fragment up by TAG, so it is true only if the fragment was added under that tag; a
     * null manager gives false.
     */
    public static boolean isShowing(FragmentManager manager) {
        return manager != null && manager.findFragmentByTag(TAG) != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_loading, container, false);
        // newInstance always stores the flag; the default of true applies only when the key is
        // absent.
        boolean showLogo = getArguments().getBoolean(SHOW_LOGO, true);
        ImageView logo = root.findViewById(R.id.logo);
        logo.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        ProgressBar progressBar = root.findViewById(R.id.loading_progress);
        progressBar.setIndeterminateTintList(ContextCompat.getColorStateList(getContext(), R.color.loading_spinner_color));
        return root;
    }
}
