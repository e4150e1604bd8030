/*
 * Launch screen of assisted login, with log in on web and log in on TV. On Fire TV, when the
 * external links message is non-empty, the web button shows that message in the container.
 * Otherwise the web button pushes AssistedLoginWebLoginFragment into containerViewId and adds it
 * to the back stack. The TV button hands the container to
 * SingleActivity.selectAndShowLoginFragment. The device id and container id are held only in
 * fields set by newInstance.
 */
package com.vallenex.itvfusion.tv.yourtv.assistedlogin;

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

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class AssistedLoginLaunchFragment extends BrandedSupportFragment {

    public static final String TAG = "AssistedLoginLaunchFragment";

    private Button loginOnWeb;

    private String deviceIdValue;
    private int containerViewId;

    public static AssistedLoginLaunchFragment newInstance(String deviceIdValue, int containerViewId) {
        AssistedLoginLaunchFragment fragment = new AssistedLoginLaunchFragment();
        fragment.deviceIdValue = deviceIdValue;
        fragment.containerViewId = containerViewId;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.assisted_login_launch_layout, container, false);

        installTitleView(inflater, view, savedInstanceState);
        BadgeTitleView title = (BadgeTitleView) getTitleView();
        title.showTitle(false);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null);
        setBadgeDrawable(drawable);

        loginOnWeb = view.findViewById(R.id.log_in_on_web);
        loginOnWeb.setOnClickListener(v -> {

            String errorMessage = getString(R.string.external_links_inaccessable);
            // An empty message string turns off the Fire TV block, so the web login screen opens
            // instead.
            if (TvUtils.isFireTV(requireContext()) && !TextUtils.isEmpty(errorMessage)) {

                if (getActivity() != null) {
                    ((SingleActivity) getActivity()).showErrorFragmentInContainer(containerViewId, errorMessage);
                }

            } else {
                startAssistedLoginRegisterFragment();
            }
        });

        Button loginOnTv = view.findViewById(R.id.log_in_on_tv);
        loginOnTv.setOnClickListener(v -> loginOnTv());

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
        // The web button, not the TV button, gets the initial focus on each resume.
        loginOnWeb.requestFocus();
    }

    /**
     * Only the container id is passed on; the device id is not.
     */
    private void loginOnTv() {
        ((SingleActivity) getActivity()).selectAndShowLoginFragment(containerViewId);
    }

    private void startAssistedLoginRegisterFragment() {
        // The web login screen receives only the device id, not the container id.
        AssistedLoginWebLoginFragment fragment = AssistedLoginWebLoginFragment.newInstance(deviceIdValue);

        // The back stack name is this literal string, not a TAG constant, so any pop by name must
        // use exactly this string.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(containerViewId, fragment)
                .addToBackStack("AssistedLoginWebLoginFragment")
                .commit();
    }
}
