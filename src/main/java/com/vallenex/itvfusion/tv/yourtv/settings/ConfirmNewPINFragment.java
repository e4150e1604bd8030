/*
 * Finishes a PIN change: the entry must equal the PIN handed over from the previous step before
 * anything is saved. On a match, updateUser gets the account's current PIN and the new one, and
 * setValue is how the new PIN lands on the account object. A mismatch shows the does-not-match
 * error, returns 7 and changes nothing.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * Second PIN step: the PIN typed again must match the one from EnterNewPINFragment, then it is
 * saved on the account.
 */
public class ConfirmNewPINFragment extends SingleInputFragment {

    private String newPin;

    public static ConfirmNewPINFragment newInstance(String newPin, UserAccountObject currentUser, ItvSession session) {
        ConfirmNewPINFragment fragment = new ConfirmNewPINFragment();
        fragment.newPin = newPin;
        fragment.currentUser = currentUser;
        fragment.session = session;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputType = getInputType();
        title = R.string.confirm_user_pin;
        // Fire TV gets its own hint text; other devices get the generic PIN hint.
        actionHint = TvUtils.isFireTV(getActivity()) ? R.string.new_pin_confirm_hint_ftv : R.string.pin_hint;
        errorHint = R.string.error_pin_does_not_match;
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String value) {
        // Example: with "4821" from the previous step, typing "4812" shows the error and returns
        // 7, while "4821" saves and returns 6.
        if (!value.equals(newPin)) {
            showError(errorHint);
            return 7L;
        }
        // The old PIN is read from the account before anything writes the new one, so updateUser
        // receives the old and new values as a pair.
        updateUser(currentUser.getPIN(), newPin);
        return 6L;
    }

    @Override
    protected void setValue(String value) {
        // Stores the value without checks of its own, because matching already happened in
        // onValueEdited.
        currentUser.setPIN(value);
    }
}
