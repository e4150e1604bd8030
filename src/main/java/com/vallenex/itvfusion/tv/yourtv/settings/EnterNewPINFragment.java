/*
 * Asks for a new PIN on a single-input screen and, once the entry passes a digits-only check,
 * hands it to ConfirmNewPINFragment together with the current user.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.regex.Pattern;

public class EnterNewPINFragment extends SingleInputFragment {

    public static EnterNewPINFragment newInstance(UserAccountObject currentUser) {
        EnterNewPINFragment fragment = new EnterNewPINFragment();
        fragment.currentUser = currentUser;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputType = getInputType();
        title = R.string.generic_lbl_enter_new_pin;
        // Fire TV devices get their own hint text; all other devices get the generic PIN hint.
        if (TvUtils.isFireTV(getActivity())) {
            actionHint = R.string.change_pin_hint_ftv;
        } else {
            actionHint = R.string.pin_hint;
        }
        errorHint = R.string.error_pin_could_not_be_empty;
        // The filter from UserValidator caps the entry length, so onValueEdited only has to check
        // the characters.
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String value) {
        // Pattern.matches needs the whole string to be one or more digits, so "1234" passes, while
        // "12a4" or an empty string shows the format error and returns 1; an entry that passes
        // returns 6 after the confirm screen is pushed.
        if (!Pattern.matches("\\d+", value)) {
            showError(R.string.generic_msg_er_wrong_format_pin);
            return 1L;
        } else {
            ConfirmNewPINFragment fragment = ConfirmNewPINFragment.newInstance(value, currentUser, session);
            add(getFragmentManager(), fragment);
            return 6L;
        }
    }
}
