/*
 * Checks a typed PIN against the master PIN and, on a match, moves to the step the action code
 * picks: a ratings step for movies or TV, the allowance step, or, for code 4, only closing itself
 * so that SingleActivity can show the account chooser. The nested AllowanceFragment is that
 * allowance step. It shows the current spending limit, accepts only text Double.parseDouble can
 * read, and hands the old and new value to updateUser. Both steps set inputType and their hint
 * resources in onCreate. Both answer onValueEdited with 6 when the entry is accepted and 7 when it
 * is rejected.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.text.InputType;

import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;

/**
 * Master-PIN gate in front of a profile setting. The action code tells what opens once the PIN is
 * right: 1 the movie ratings, 2 the TV ratings, 3 the spending allowance, 4 the deletion of the
 * profile (handed to the account chooser). Callbacks hear of every check.
 */
public class CheckMasterPinFragment extends SingleInputFragment {

    /**
     * Action codes the caller passes to newInstance. nextStep maps 1 to 3 onto the following step,
     * and any code it does not know also falls through to the allowance step.
     */
    private static final int ACTION_MOVIE_RATINGS = 1;
    private static final int ACTION_TV_RATINGS = 2;
    private static final int ACTION_ALLOWANCE = 3;
    private static final int ACTION_DELETE_ACCOUNT = 4;

    private String masterPin;
    private int actionCode;
    private UserAccountFullInfo userInfo;
    /**
     * Optional; without it the check still runs and only the notification is skipped.
     */
    private Callbacks callbacks;

    public interface Callbacks {
        void onMasterPinChecked(int actionCode, boolean success);
    }

    /**
     * Fills the fields directly, and the same account object serves both as userInfo and as the
     * base class's currentUser.
     */
    public static CheckMasterPinFragment newInstance(String masterPin, int actionCode, UserAccountFullInfo userInfo) {
        CheckMasterPinFragment fragment = new CheckMasterPinFragment();
        fragment.masterPin = masterPin;
        fragment.actionCode = actionCode;
        fragment.userInfo = userInfo;
        fragment.currentUser = userInfo;
        return fragment;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputType = getInputType();
        actionHint = R.string.generic_lbl_enter_master_pin;
        errorHint = R.string.generic_msg_er_wrong_pin;
        editTextFilters = UserValidator.getPinMaxLengthFilter();
    }

    @Override
    protected long onValueEdited(String value) {
        // Exact, case-sensitive comparison; a null masterPin never matches, so every entry is then
        // rejected.
        boolean success = value.equals(masterPin);
        if (!success) {
            showError(errorHint);
        } else if (actionCode == ACTION_DELETE_ACCOUNT) {
            // Code 4 has no next step here. The PIN step is popped, and the account chooser is
            // opened further down, once callbacks have heard of the success.
            getFragmentManager().popBackStack();
        } else {
            // For codes 1 to 3, and any unknown code, the back stack is popped first and then the
            // step from nextStep is added.
            getFragmentManager().popBackStack();
            add(getFragmentManager(), nextStep());
        }
        // Called on failure too, with success false and the same action code, after navigation has
        // already happened.
        if (callbacks != null) {
            callbacks.onMasterPinChecked(actionCode, success);
        }
        if (success && actionCode == ACTION_DELETE_ACCOUNT && getActivity() instanceof SingleActivity) {
            ((SingleActivity) getActivity()).showAccountChooserOnTop(userInfo.getAccountId());
        }
        // 6 means the entry was accepted and 7 that it was rejected; the allowance step uses the
        // same two values.
        return success ? 6L : 7L;
    }

    /**
     * Example: code 2 yields a ratings step for ItvObjectType.TV_RATING on the same account, while
     * code 3 or an unknown code such as 9 yields AllowanceFragment.
     */
    private CustomGuidedStepFragment nextStep() {
        switch (actionCode) {
            case ACTION_MOVIE_RATINGS:
                return RatingsFragment.newInstance(ItvObjectType.MOVIE_RATING, userInfo);
            case ACTION_TV_RATINGS:
                return RatingsFragment.newInstance(ItvObjectType.TV_RATING, userInfo);
            case ACTION_ALLOWANCE:
            default:
                return AllowanceFragment.newInstance(userInfo);
        }
    }

    /** Edits the profile's spending allowance, an amount in the account's currency. */
    public static class AllowanceFragment extends SingleInputFragment {
        private UserAccountFullInfo userInfo;

        static AllowanceFragment newInstance(UserAccountFullInfo userInfo) {
            AllowanceFragment fragment = new AllowanceFragment();
            fragment.userInfo = userInfo;
            fragment.currentUser = userInfo;
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Number keyboard with a decimal point, so an amount like "12.50" can be typed.
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            title = R.string.allowance;
            actionHint = R.string.allowance_hint;
            errorHint = R.string.error_allowance_format;
        }

        @Override
        protected String getInputDefaultValue() {
            // Example: a limit of 20.0 shows as "20.0", and no limit shows an empty field.
            Double limit = userInfo.getCustomerSpendingLimit();
            return limit == null ? "" : String.valueOf(limit);
        }

        @Override
        protected long onValueEdited(String value) {
            // Parsed only to validate, and the typed text itself is passed on. An empty entry
            // throws here too, so it is rejected rather than clearing the limit.
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException e) {
                showError(errorHint);
                return 7L;
            }
            // The current limit, as the field showed it, goes in as the old value and the typed
            // text as the new one.
            updateUser(getInputDefaultValue(), value);
            return 6L;
        }

        @Override
        protected void setValue(String value) {
            // An empty string clears the limit to null. Any other text must parse as a Double, or
            // Double.valueOf throws NumberFormatException.
            userInfo.setCustomerSpendingLimit(value.isEmpty() ? null : Double.valueOf(value));
        }
    }
}
