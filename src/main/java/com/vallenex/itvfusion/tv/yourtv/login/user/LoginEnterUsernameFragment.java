/*
 * Name step of the new-user wizard: rejects names already in the accounts list or containing
 * disallowed characters, and otherwise sets the name on the new-user object. The session's
 * syncAccountsPin flag then picks the next step: avatar selection directly when it is set, or PIN
 * entry when it is not.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import android.text.InputType;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

public class LoginEnterUsernameFragment extends LoginInputFragment {

    private OnWizardFinishListener listener;
    private UserAccountObject defaultsUser;
    private List<UserAccountObject> accountsList;

    public LoginEnterUsernameFragment() {

    }

    public static LoginEnterUsernameFragment newInstance(OnWizardFinishListener listener, List<UserAccountObject> accountsList,
                                                         UserAccountObject defaultsUser) {
        LoginEnterUsernameFragment f = new LoginEnterUsernameFragment();
        f.listener = listener;
        f.accountsList = accountsList;
        f.defaultsUser = defaultsUser;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Text keyboard with the person-name variation; no length filter is set here, unlike the
        // PIN steps.
        inputType = InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        actionHint = R.string.enter_username_hint;
        errorHint = R.string.error_username_empty;
    }

    @Override
    protected long onValueEdited(String val) {
        // Uniqueness is checked first, so a duplicate name that also has symbols reports the
        // duplicate error. The match is case-sensitive, so "Bob" and "bob" can coexist.
        if (!UserValidator.isUniqueName(val, accountsList)) {
            showError(UserValidator.ERROR_USER_ALREADY_EXIST);
            return 7L;
        } else if (!UserValidator.isValidName(val)) {
            showError(UserValidator.ERROR_CONTAINS_SPECIAL_SYMBOLS);
            return 7L;
        }
        // The name is stored only after both checks pass, so a rejected entry leaves the object
        // unchanged.
        defaultsUser.setName(val);

        if (ItvSession.getInstance().syncAccountsPin()) {
            final GuidedStepSupportFragment fragment = AvatarSelectionFragment.newInstanceInGuidedStepFragment(listener, defaultsUser);
            add(getActivity().getSupportFragmentManager(), fragment);
            return 6L;
        } else {
            final CustomGuidedStepFragment fragment = LoginEnterPINFragment.newInstance(listener, defaultsUser);
            add(getActivity().getSupportFragmentManager(), fragment);
            return 6L;
        }
    }
}
