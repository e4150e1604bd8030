/*
 * Adapts SingleInputFragment to the unlock timeout. The field shows whole minutes, a valid entry
 * goes to updateUser along with the current value, and setValue writes the minutes back multiplied
 * by 60.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.text.InputType;

import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * Sets how long a parental unlock lasts, typed in minutes and kept on the account in seconds.
 */
public class ChangeUnlockTimeoutFragment extends SingleInputFragment {

    private UserAccountFullInfo userInfo;

    public static ChangeUnlockTimeoutFragment newInstance(UserAccountFullInfo userInfo) {
        ChangeUnlockTimeoutFragment fragment = new ChangeUnlockTimeoutFragment();
        fragment.userInfo = userInfo;
        fragment.currentUser = userInfo;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputType = InputType.TYPE_CLASS_NUMBER;
        title = R.string.unlock_timeout;
        actionHint = R.string.unlock_timeout_hint;
        errorHint = R.string.error_unlock_timeout_format;
    }

    @Override
    protected String getInputDefaultValue() {
        // Integer division drops leftover seconds, so 150 seconds shows as 2.
        return String.valueOf(userInfo.getUnlockTimeout() / 60);
    }

    @Override
    protected long onValueEdited(String value) {
        // Allows one to five digits, so at most 99999 minutes, or 5999940 seconds, which fits in
        // an int. 7L is returned on the error path and 6L after updateUser.
        if (!value.matches("\\d{1,5}")) {
            showError(errorHint);
            return 7L;
        }
        updateUser(getInputDefaultValue(), value);
        return 6L;
    }

    @Override
    protected void setValue(String minutes) {
        userInfo.setUnlockTimeout(Integer.parseInt(minutes) * 60);
    }
}
