/*
 * Decides whether the user may add or edit an account by checking a PIN. newInstance hands over
 * the master PIN, the chosen account, the accounts list and the new-user object. onCreate works
 * out the account's own PIN and the edit mode from them. onValueEdited compares the typed value
 * and stacks either the profile settings step or the username step.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;
import android.text.TextUtils;

import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.ProfileSettingsFragment;

import java.util.List;

public class LoginCheckMasterPINFragment extends LoginInputFragment {

    private OnWizardFinishListener listener;
    private String accountPin;
    private String masterPin;
    private List<UserAccountObject> accountsList;
    private UserAccountObject selectedAccount;
    private UserAccountObject defaultsUser;
    private boolean isEditMode;

    public LoginCheckMasterPINFragment() {
    }

    public static LoginCheckMasterPINFragment newInstance(String masterPin, UserAccountObject selectedAccount,
                                                          OnWizardFinishListener listener,
                                                          List<UserAccountObject> accountsList,
                                                          UserAccountObject defaultsUser) {

        LoginCheckMasterPINFragment f = new LoginCheckMasterPINFragment();
        f.listener = listener;
        f.accountsList = accountsList;
        f.selectedAccount = selectedAccount;
        f.masterPin = masterPin;
        f.defaultsUser = defaultsUser;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null selected account leaves accountPin null, so edit mode is off and only the master
        // PIN is accepted.
        accountPin = selectedAccount != null ? selectedAccount.getPIN() : null;
        isEditMode = !TextUtils.isEmpty(accountPin);

        inputType = getInputType();
        // The user-or-master hint appears only when the account has its own PIN and is not
        // primary; a primary account with a PIN still gets the master-only hint.
        actionHint = (isEditMode && selectedAccount != null && !selectedAccount.isPrimaryAcc()) ? R.string.enter_user_or_master_pin :
                R.string.generic_lbl_enter_master_pin;
        errorHint = R.string.generic_msg_er_wrong_pin;
        editTextFilters = UserValidator.getPinMaxLengthFilter();
        AnalyticsEventListenerImpl.screenPresented("PINMaster");
    }


    @Override
    protected long onValueEdited(String val) {
        // In edit mode either PIN passes, so a non-primary user with PIN "1234" can open their
        // settings with "1234". Outside edit mode accountPin is never compared.
        if (val.equals(masterPin) || (isEditMode && val.equals(accountPin))) {
            CustomGuidedStepFragment fragment;
            // Outside edit mode the wizard moves on to username entry, carrying the listener, list
            // and new-user object forward.
            if (isEditMode) {
                // Edit mode
                fragment = ProfileSettingsFragment.newInstance(selectedAccount, masterPin, accountsList);
            } else {
                fragment = LoginEnterUsernameFragment.newInstance(listener, accountsList, defaultsUser);
            }
            add(getActivity().getSupportFragmentManager(), fragment);
            // The base class passes this value to handleAction; a wrong PIN shows the error and
            // returns a different value.
            return 6L;
        } else {
            showError(errorHint);
            return 7L;
        }
    }
}
