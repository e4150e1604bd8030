/*
 * Shows an error screen in the anonymous login flow with two buttons, try again and maybe later.
 * Try again pops the back stack and asks the hosting SingleActivity to retry anonymous login.
 * Maybe later replaces R.id.main with an AnonymousLoginFragment and adds it to the back stack. The
 * device id is set both on the field and in the arguments, and onCreate reads it back from the
 * arguments. The activity must be a SingleActivity and the title view a BadgeTitleView, because
 * both are cast without a check.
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

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class AnonymousErrorFragment extends BrandedSupportFragment {

    public static final String TAG = "AnonymousErrorFragment";

    private Button tryAgain;
    private String deviceIdValue;

    private static final String ARG_DEVICE_ID = "device_id";

    /**
     * The device id is kept in the arguments too, so the device id row still shows after the
     * system recreates the fragment.
     */
    public static AnonymousErrorFragment newInstance(String deviceIdValue) {
        AnonymousErrorFragment fragment = new AnonymousErrorFragment();
        fragment.deviceIdValue = deviceIdValue;
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, deviceIdValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only if the fragment was built without newInstance; deviceIdValue
        // then stays null and the device id row is hidden.
        Bundle args = getArguments();
        if (args != null) {
            deviceIdValue = args.getString(ARG_DEVICE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.anonymous_error_layout, container, false);

        // installTitleView sets up the title view that getTitleView returns on the next line, so
        // this call must come first.
        installTitleView(inflater, view, savedInstanceState);
        BadgeTitleView title = (BadgeTitleView) getTitleView();
        title.showTitle(false);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null);
        setBadgeDrawable(drawable);


        // Kept in a field so onResume can give it focus.
        tryAgain = view.findViewById(R.id.try_again);
        tryAgain.setOnClickListener(v -> retry());

        Button maybeLater = view.findViewById(R.id.maybe_later);
        maybeLater.setOnClickListener(v -> startAnonymousLoginFragment());

        TextView deviceId = view.findViewById(R.id.device_id);
        // TextUtils.isEmpty is true for both null and "", so either one hides the row; "abc" shows
        // as the label, a space, then abc.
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
        // Runs on every resume, so the D-pad always starts on try again, including after returning
        // from the login screen.
        tryAgain.requestFocus();
    }

    private void retry() {
        getActivity().getSupportFragmentManager().popBackStack();
        ((SingleActivity) getActivity()).anonymousLoginRetry();
    }

    private void startAnonymousLoginFragment() {
        // The null session manager makes the login screen's browse only button take its
        // anonymousLoginRetry branch. The empty device id hides that screen's device id row.
        AnonymousLoginFragment fragment = AnonymousLoginFragment.newInstance(null, "", R.id.main);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main, fragment)
                .addToBackStack(AnonymousLoginFragment.TAG)
                .commit();
    }
}
