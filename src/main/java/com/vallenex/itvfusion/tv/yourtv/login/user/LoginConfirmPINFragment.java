/*
 * Second PIN step of the new-user wizard: the PIN typed here must equal the one the previous step
 * stored on the new-user object. A match stacks the avatar selection step, passing the listener
 * and that object along; a mismatch shows the no-match error.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

public class LoginConfirmPINFragment extends LoginInputFragment {

    private UserAccountObject defaultsUser;
    private OnWizardFinishListener listener;


    public LoginConfirmPINFragment() {
    }

    public static LoginConfirmPINFragment newInstance(OnWizardFinishListener listener, UserAccountObject defaultsUser) {
        LoginConfirmPINFragment f = new LoginConfirmPINFragment();
        f.listener = listener;
        f.defaultsUser = defaultsUser;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputType = getInputType();
        title = R.string.confirm_user_pin;
        // Fire TV devices get their own hint string; other devices use the generic PIN hint.
        actionHint = (TvUtils.isFireTV(getActivity()) ? R.string.new_pin_confirm_hint_ftv : R.string.pin_hint);
        errorHint = R.string.error_pin_does_not_match;
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String val) {
        // The entry step set this PIN before creating this step, so after entering "4821" only
        // "4821" proceeds.
        if (val.equals(defaultsUser.getPIN())) {
            final GuidedStepSupportFragment fragment = AvatarSelectionFragment.newInstanceInGuidedStepFragment(listener, defaultsUser);
            add(getActivity().getSupportFragmentManager(), fragment);
            return 6L;
        } else {
            showError(errorHint);
            return 7L;
        }
    }
}
