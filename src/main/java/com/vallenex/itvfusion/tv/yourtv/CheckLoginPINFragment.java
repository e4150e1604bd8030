/*
 * Shows a guided-step screen with one editable PIN field and compares what the user types against
 * a PIN passed in through the fragment arguments. newInstance puts the expected PIN in the
 * argument bundle and keeps the confirmation listener on the instance. onCreate adds the edit
 * action, and onCreateGuidance builds the heading from the title resource. Each submitted entry is
 * trimmed and checked: a match hides the keyboard and calls the listener's onSuccess, while a
 * mismatch shows the error text and blanks the field.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.login.OnPinConfirmationListener;
import com.vallenex.itvfusion.tv.yourtv.login.user.UserValidator;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * CheckLoginPINFragment is a simple guided step fragment to input a pin and check if is the same with the account PIN
 */

public class CheckLoginPINFragment extends CustomGuidedStepFragment {
    private static final String TAG = "CheckLoginPINFragment";
    private static final String ARG_ACCOUNT_PIN = TAG + ".ARG_ACCOUNT_PIN";

    private OnPinConfirmationListener listener;
    /**
     * These are default string resources that setHelpTexts can replace. The title and hint are
     * read when the screen is built, but the error text is read on each failed try.
     */
    private int title = R.string.generic_lbl_pin_required;
    private int actionHint = R.string.generic_lbl_enter_pin;
    private int errorHint = R.string.generic_msg_er_wrong_pin;

    public static CheckLoginPINFragment newInstance(String pin, OnPinConfirmationListener listener) {
        CheckLoginPINFragment fragment = new CheckLoginPINFragment();
        // The listener is kept only on this instance, not in the argument bundle.
        fragment.listener = listener;

        //set arguments
        Bundle arguments = new Bundle();
        arguments.putString(ARG_ACCOUNT_PIN, pin);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set edit text
        int inputType = getInputType();
        CustomGuidedAction pinEdit = ((CustomGuidedAction.Builder) new CustomGuidedAction.Builder(getActivity())
                .editable(true)
                .inputType(inputType)
                .editInputType(inputType)
                .title(getInputDefaultValue()))
                .titleHint(actionHint)
                .setEditTextFilters(UserValidator.getPinMaxLengthFilter())
                .build();
        getActions().add(pinEdit);
        notifyActionsChanged();

        AnalyticsEventListenerImpl.screenPresented("PINUser");
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // A title of 0 falls back to the action hint resource.
        if (title == 0) title = actionHint;
        return new GuidanceStylist.Guidance(getString(title), null, null, null);
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        //check if actionPIN == pin
        String actionPIN = action.getTitle().toString().trim();
        // Example: an expected PIN of "1234" matches an entry of " 1234 " because the entry is
        // trimmed. An empty entry always fails, and so does any entry when the argument holds no
        // PIN.
        if (!TextUtils.isEmpty(actionPIN) && actionPIN.equals(getNewPinTry1())) {
            TvUtils.hideKeyboard(getView());
            listener.onSuccess();

        } else {
            showError(errorHint);
            // Clearing the title and notifying only this action's position redraws the field empty
            // for the next try.
            action.setTitle("");
            notifyActionChanged(findActionPositionById(action.getId()));
        }
        return 1L;
    }

    public void setHelpTexts(int title, int actionHint, int errorHint) {
        this.title = title;
        this.actionHint = actionHint;
        this.errorHint = errorHint;
    }

    private String getNewPinTry1() {
        return getArguments().getString(ARG_ACCOUNT_PIN);
    }

    @Override
    public void onDestroyView() {
        TvUtils.hideKeyboard(getView());
        super.onDestroyView();
    }

    /**
     * Subclasses can override this to prefill the field; the value becomes the action's initial
     * title.
     */
    protected String getInputDefaultValue() {
        return "";
    }

}
