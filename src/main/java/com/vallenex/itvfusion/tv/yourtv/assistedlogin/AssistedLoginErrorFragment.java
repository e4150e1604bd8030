/*
 * Shows an error message and an OK button that asks SingleActivity to show the assisted login
 * launch screen in R.id.main. The error text comes in as a string resource id, not as text. It is
 * stored, together with the device id, both on the fields and in the arguments. onCreate reads
 * both back from the arguments, so they come through recreation.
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
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class AssistedLoginErrorFragment extends BrandedSupportFragment {

    public static final String TAG = "AssistedLoginErrorFragment";

    private static final String ARG_DEVICE_ID = "device_id";
    private static final String ARG_ERROR_MESSAGE = "error_message";

    private Button okButton;

    private String deviceIdValue;
    /**
     * A string resource id; setText(int) below resolves it against the app's resources.
     */
    private int errorMessage;

    public static AssistedLoginErrorFragment newInstance(String deviceIdValue, int errorMessage) {
        AssistedLoginErrorFragment fragment = new AssistedLoginErrorFragment();
        fragment.deviceIdValue = deviceIdValue;
        fragment.errorMessage = errorMessage;
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, deviceIdValue);
        args.putInt(ARG_ERROR_MESSAGE, errorMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            deviceIdValue = args.getString(ARG_DEVICE_ID);
            // Overwrites the values newInstance set on the fields with the same values from the
            // arguments. After recreation, the arguments are the only source.
            errorMessage = args.getInt(ARG_ERROR_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.assisted_login_error_layout, container, false);

        installTitleView(inflater, view, savedInstanceState);
        BadgeTitleView title = (BadgeTitleView) getTitleView();
        title.showTitle(false);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null);
        setBadgeDrawable(drawable);

        TextView errorInfo = view.findViewById(R.id.error_info);
        errorInfo.setText(errorMessage);

        okButton = view.findViewById(R.id.ok_btn);
        // OK always targets R.id.main, whatever container this screen was shown in.
        okButton.setOnClickListener(v -> ((SingleActivity) getActivity()).showAssistedLoginLaunchFragment(deviceIdValue, R.id.main));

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
        // Focus goes to OK on each resume.
        okButton.requestFocus();
    }
}
