/*
 * Opens the choice of a new PIN for a profile once the user types either that profile's own PIN or
 * the master PIN. A match adds EnterNewPINFragment for the same profile and returns 6. Any other
 * entry shows the wrong-PIN error, stays on this step and returns 7.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;

/**
 * First step of a PIN change on a profile other than the primary one: the profile's current PIN,
 * or the master PIN, opens the new-PIN step.
 */
public class CheckOldPINFragment extends SingleInputFragment {

    private String masterPin;

    public static CheckOldPINFragment newInstance(UserAccountObject currentUser, String masterPin) {
        CheckOldPINFragment fragment = new CheckOldPINFragment();
        fragment.currentUser = currentUser;
        fragment.masterPin = masterPin;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputType = getInputType();
        actionHint = R.string.enter_user_or_master_pin;
        errorHint = R.string.generic_msg_er_wrong_pin;
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String value) {
        // A null master PIN or a null profile PIN simply never matches. This step is not popped
        // before the next one is added.
        if (value.equals(currentUser.getPIN()) || value.equals(masterPin)) {
            add(getFragmentManager(), EnterNewPINFragment.newInstance(currentUser));
            return 6L;
        }
        showError(errorHint);
        return 7L;
    }
}
