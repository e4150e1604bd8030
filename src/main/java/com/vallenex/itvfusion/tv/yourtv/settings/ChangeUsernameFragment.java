/*
 * Adapts SingleInputFragment to the profile name. The field starts with the current name, and the
 * other profiles are the given list minus this one. A changed valid name goes to updateUser, and
 * setValue stores a name on currentUser.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.text.InputType;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;

import java.util.List;

/**
 * Renames a profile: the new name must be valid and not taken by another profile, then the account
 * is saved.
 */
public class ChangeUsernameFragment extends SingleInputFragment {

    private List<UserAccountObject> otherAccounts;

    public static ChangeUsernameFragment newInstance(UserAccountObject currentUser, List<UserAccountObject> accountsList) {
        ChangeUsernameFragment fragment = new ChangeUsernameFragment();
        fragment.currentUser = currentUser;
        // Removing the current profile from the list lets it keep its own name without failing the
        // uniqueness check.
        fragment.otherAccounts = UserValidator.removeFromList(accountsList, currentUser);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        title = R.string.settings_user_name;
        actionHint = R.string.enter_username_hint;
        errorHint = R.string.error_username_empty;
    }

    @Override
    protected String getInputDefaultValue() {
        return currentUser.getName();
    }

    @Override
    protected long onValueEdited(String value) {
        // Uniqueness is checked first, so a name that is both taken and invalid reports that it
        // already exists. Both errors return 7L.
        if (!UserValidator.isUniqueName(value, otherAccounts)) {
            showError(UserValidator.ERROR_USER_ALREADY_EXIST);
            return 7L;
        } else if (!UserValidator.isValidName(value)) {
            showError(UserValidator.ERROR_CONTAINS_SPECIAL_SYMBOLS);
            return 7L;
        }
        // An unchanged name closes the screen without saving. Both branches return 6L.
        if (!value.equals(currentUser.getName())) {
            updateUser(currentUser.getName(), value);
        } else {
            finishFragment();
        }
        return 6L;
    }

    @Override
    protected void setValue(String value) {
        currentUser.setName(value);
    }
}
