/*
 * Callback for a click on an account or on the add-new-user entry.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import com.vallenex.android.backoffice.UserAccountObject;

public interface OnAccountSelectedListener {
        void onAccountClicked(UserAccountObject object, boolean isAddNewUserClick);
    }
