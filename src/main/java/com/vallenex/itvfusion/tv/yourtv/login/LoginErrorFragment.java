/*
 * A branded error screen for failed logins that shows a message, the device id when given, a retry
 * button and, if a resource flag allows it, a close button. The two factories differ only in
 * whether the message is a string resource id or a literal string, and both store the device id
 * and username type through setArgs. onCreateView resolves the message and builds the view. Retry
 * sends COGNITO users to the login fragment and all others through managed login, clearing the MAC
 * address first when configured.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.BrandedSupportFragment;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import java.util.Locale;

public class LoginErrorFragment extends BrandedSupportFragment {
    public static final String ARG_ERROR_MESSAGE_ID = "args.error_message_id";
    public static final String ARG_ERROR_MESSAGE_STRING = "args.error_message_string";
    public static final String ARG_DEVICE_ID = "args.device_id";
    public static final String ARG_USERNAME_TYPE = "args.username_type";

    public static LoginErrorFragment newInstance(int errorMessageId, String deviceId, SessionDataManager.UsernameType usernameType) {
        LoginErrorFragment fragment = new LoginErrorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_MESSAGE_ID, errorMessageId);
        return setArgs(fragment, args, deviceId, usernameType);
    }

    public static LoginErrorFragment newInstance(String errorMessageString, String deviceId, SessionDataManager.UsernameType usernameType) {
        LoginErrorFragment fragment = new LoginErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ERROR_MESSAGE_STRING, errorMessageString);
        return setArgs(fragment, args, deviceId, usernameType);
    }

    /**
     * usernameType must be non-null because its value string is stored; onCreateView turns it back
     * into the enum with getByValue.
     */
    private static LoginErrorFragment setArgs(LoginErrorFragment fragment, Bundle args, String deviceId, SessionDataManager.UsernameType usernameType) {
        args.putString(ARG_DEVICE_ID, deviceId);
        args.putString(ARG_USERNAME_TYPE, usernameType.value);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Resources res = getResources();
        Bundle args = getArguments();

        int errorMessageId = args.getInt(ARG_ERROR_MESSAGE_ID);
        String errorMessage;
        // getInt returns 0 when no id was stored, so 0 selects the string argument, and 0 cannot
        // serve as a real message id.
        if (errorMessageId != 0) {
            errorMessage = ErrorStringHelper.getString(getContext(), errorMessageId);
        } else {
            errorMessage = args.getString(ARG_ERROR_MESSAGE_STRING);
        }

        String deviceId = args.getString(ARG_DEVICE_ID);

        SessionDataManager.UsernameType usernameType = SessionDataManager.UsernameType.getByValue(args.getString(ARG_USERNAME_TYPE));

        String message = errorMessage;
        // The device id goes after a blank line. For example, "Login failed" with id "X1" becomes
        // "Login failed\n\nX1". A null or empty id leaves the message unchanged.
        if (!TextUtils.isEmpty(deviceId)) {
            message = String.format(Locale.getDefault(),"%s\n\n%s", errorMessage, deviceId);
        }

        View layout = inflater.inflate(R.layout.lb_login_error_fragment, container, false);
        // The title view is installed into error_frame before setTitle, so the title has a view to
        // show in.
        installTitleView(inflater, (ViewGroup) layout.findViewById(R.id.error_frame),
                savedInstanceState);
        setTitle(res.getString(R.string.app_name));

        ImageView imageView = layout.findViewById(R.id.image);
        imageView.setImageDrawable(res.getDrawable(R.drawable.lb_ic_sad_cloud));

        TextView messageView = layout.findViewById(R.id.message);
        messageView.setText(message);

        Button button = layout.findViewById(R.id.button);
        button.setText(getResources().getString(R.string.generic_btn_retry));
        button.setOnClickListener(v -> {
            // Only the COGNITO type returns to the login fragment; any other type retries through
            // managedLogin.
            if (usernameType == SessionDataManager.UsernameType.COGNITO) {
                ((SingleActivity) getActivity()).selectLoginFragment(0, null);
            } else {
                // A boolean resource decides whether the stored MAC address is cleared before the
                // managed login retry.
                if (getContext().getResources().getBoolean(R.bool.clear_mac_address_on_error)) {
                    ((SingleActivity) getActivity()).clearMacAddress();
                }
                ((SingleActivity) getActivity()).managedLogin();
            }
        });
        // Retry takes initial focus, so a remote's select key triggers it at once.
        button.requestFocus();

        // The close button stays hidden unless this resource is true; finishAffinity closes this
        // activity and those below it in the task with the same affinity.
        if (res.getBoolean(R.bool.show_close_button_on_login_error_screen)) {
            Button closeButton = layout.findViewById(R.id.close_button);
            closeButton.setText(getResources().getString(R.string.generic_btn_close));
            closeButton.setOnClickListener(v -> {
                getActivity().finishAffinity();
            });
            closeButton.setVisibility(View.VISIBLE);
        }

        return layout;
    }
}
