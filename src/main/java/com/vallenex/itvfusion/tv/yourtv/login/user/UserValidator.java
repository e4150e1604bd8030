package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.text.InputFilter;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.AndroidTvApp;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.List;

public class UserValidator {
    public static int ERROR_CONTAINS_SPECIAL_SYMBOLS = R.string.user_name_contains_special_symbols;
    public static int ERROR_USER_ALREADY_EXIST = R.string.user_name_already_exist_error_hint;

    /**
     * Name validator
     * 1. Requires at least one character
     * 2. Contains only a-z A-Z 0-9, underscore and space
     *
     * @param name that have to be validated
     * @return <code>true</code> when name is a correct
     */
    public static boolean isValidName(String name) {
        // Only ASCII letters, digits, underscore and space are allowed. "+" rejects an empty name,
        // so "Ann_2" passes and "Anné" fails.
        return name.matches("^[a-zA-Z0-9_ ]+$");
    }

    /**
     * Search for user with the same name in the accounts list.
     *
     * @param name        new name
     * @param accountList current accounts list
     * @return <code>true</code> when the user is unique
     */
    public static boolean isUniqueName(String name, List<UserAccountObject> accountList) {
        // Throws if accountList is null or any item has a null name.
        for (UserAccountObject item : accountList) {
            if (item.getName().equals(name)) return false;
        }
        return true;
    }

    /**
     * Returns a new list without every entry whose account id equals accountItem's. A null list
     * gives an empty list, and the input is never changed.
     */
    public static List<UserAccountObject> removeFromList(List<UserAccountObject> accountList, UserAccountObject accountItem) {
        final List<UserAccountObject> filtered = new ArrayList<>();
        if (accountList != null) {
            for (final UserAccountObject item : accountList) {
                // Matching is by account id, not object identity. An item with a null id throws.
                if (!item.getAccountId().equals(accountItem.getAccountId())) {
                    filtered.add(item);
                }
            }
        }
        return filtered;
    }

    public static InputFilter[] getPinMaxLengthFilter() {
        // The max length comes from the pin_max_length resource, so changing it changes every PIN
        // field.
        return getMaxLengthFilter(AndroidTvApp.getInstance().getResources().getInteger(R.integer.pin_max_length));
    }

    public static InputFilter[] getMaxLengthFilter(int maxLength) {
        return new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
    }

}
