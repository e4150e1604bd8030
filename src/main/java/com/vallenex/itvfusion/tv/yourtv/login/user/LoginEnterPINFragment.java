/*
 * First PIN step of the new-user wizard: accepts a digits-only value, stores it as the new user's
 * PIN and stacks the confirmation step that re-checks it.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.regex.Pattern;

public class LoginEnterPINFragment extends LoginInputFragment {

    private UserAccountObject defaultsUser;
    private OnWizardFinishListener listener;


    public LoginEnterPINFragment() {
    }

    public static LoginEnterPINFragment newInstance(OnWizardFinishListener listener, UserAccountObject defaultsUser) {
        LoginEnterPINFragment f = new LoginEnterPINFragment();
        f.listener = listener;
        f.defaultsUser = defaultsUser;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputType = getInputType();
        title = R.string.set_user_pin;

        actionHint = (TvUtils.isFireTV(getActivity()) ? R.string.generic_lbl_enter_pin : R.string.pin_hint);
        errorHint = R.string.error_pin_could_not_be_empty;
        // The filter caps how many characters can be typed, using a resource integer for the
        // limit.
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String val) {
        // The whole string must be one or more digits, so "1234" passes while "12a4" or "12 34"
        // fail; empty input never reaches this point because the base class rejects it first.
        if (Pattern.matches("\\d+", val)) {
            // The PIN is written before confirmation, because the confirm step compares against
            // this stored value.
            defaultsUser.setPIN(val);
            final CustomGuidedStepFragment fragment = LoginConfirmPINFragment.newInstance(listener, defaultsUser);
            add(getActivity().getSupportFragmentManager(), fragment);
            return 6L;
        } else {
            showError(R.string.generic_msg_er_wrong_format_pin);
            return 1L;
        }
    }
}
