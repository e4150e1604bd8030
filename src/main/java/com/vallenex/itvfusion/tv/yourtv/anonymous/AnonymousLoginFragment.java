/*
 * Offers an anonymous user three choices: log in, register and browse only. Log in hands the
 * device id and container to SingleActivity.showLoginFragment. On Fire TV, register shows a
 * non-empty error string in the container; otherwise it pushes AnonymousRegisterFragment onto the
 * back stack. Browse only pops the back stack, then either selects home or retries anonymous
 * login. The session manager, device id and container id live only in fields set by newInstance,
 * not in arguments.
 */
package com.vallenex.itvfusion.tv.yourtv.anonymous;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BrandedSupportFragment;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class AnonymousLoginFragment extends BrandedSupportFragment {

    public static final String TAG = "AnonymousLoginFragment";

    private Button login;
    /**
     * May be null, as AnonymousErrorFragment passes it; retry then always takes the
     * anonymousLoginRetry branch.
     */
    private SessionDataManager sessionDataManager;
    private String deviceIdValue;
    /**
     * View id of the container that the register and error screens go into; it is also passed on
     * to the login screen.
     */
    private int containerViewId;

    public static AnonymousLoginFragment newInstance(SessionDataManager sessionDataManager,
                                                     String deviceIdValue, int containerViewId) {

        AnonymousLoginFragment fragment = new AnonymousLoginFragment();
        fragment.sessionDataManager = sessionDataManager;
        fragment.deviceIdValue = deviceIdValue;
        fragment.containerViewId = containerViewId;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.anonymous_login_layout, container, false);

        installTitleView(inflater, view, savedInstanceState);
        BadgeTitleView title = (BadgeTitleView) getTitleView();
        title.showTitle(false);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null);
        setBadgeDrawable(drawable);

        login = view.findViewById(R.id.log_in);
        login.setOnClickListener(v -> ((SingleActivity) getActivity()).showLoginFragment(deviceIdValue, containerViewId));

        Button register = view.findViewById(R.id.register);
        register.setOnClickListener(v -> {

            String errorMessage = getString(R.string.anlogin_register_linkout_inaccessable);
            // Both conditions must hold. If the string resource is empty, the register screen
            // opens even on Fire TV.
            if (TvUtils.isFireTV(requireContext()) && !TextUtils.isEmpty(errorMessage)) {

                if (getActivity() != null) {
                    ((SingleActivity) getActivity()).showErrorFragmentInContainer(containerViewId, errorMessage);
                }

            } else {
                startAnonymousRegisterFragment();
            }
        });

        // Boolean resources decide whether the register and browse only buttons appear, so a build
        // can hide either one without code changes.
        register.setVisibility(getResources().getBoolean(R.bool.show_register_button) ? View.VISIBLE : View.GONE);

        Button browseOnly = view.findViewById(R.id.browse_only);
        browseOnly.setOnClickListener(v -> retry());
        browseOnly.setVisibility(getResources().getBoolean(R.bool.show_browse_only_button) ? View.VISIBLE : View.GONE);

        TextView deviceId = view.findViewById(R.id.device_id);
        if (!TextUtils.isEmpty(deviceIdValue)) {
            deviceId.setText(getString(R.string.generic_lbl_device_id) + " " + deviceIdValue);
            deviceId.setVisibility(View.VISIBLE);
        } else {
            deviceId.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume puts the D-pad focus on log in.
        login.requestFocus();
    }

    private void startAnonymousRegisterFragment() {
        // The register screen gets the same device id and container, so its next button can open
        // login in this same container.
        AnonymousRegisterFragment fragment = AnonymousRegisterFragment.newInstance(deviceIdValue, containerViewId);

        // Adding the transaction under AnonymousRegisterFragment.TAG lets that fragment pop back
        // to this point by name.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(containerViewId, fragment)
                .addToBackStack(AnonymousRegisterFragment.TAG)
                .commit();
    }

    private void retry() {
        getActivity().getSupportFragmentManager().popBackStack();

        // Home is chosen only when a session manager was given, it reports an anonymous login, and
        // SingleActivity reports a logged-in state. Any other case retries anonymous login.
        if (sessionDataManager != null &&
                sessionDataManager.isAnonymousLogin() &&
                SingleActivity.isLoggedIn(getContext())) {

            ((SingleActivity) getActivity()).selectHome();
        } else {
            ((SingleActivity) getActivity()).anonymousLoginRetry();
        }
    }
}
