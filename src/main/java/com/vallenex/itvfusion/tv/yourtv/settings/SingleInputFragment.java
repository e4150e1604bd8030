/*
 * Base for single-field edit steps in the settings flow: it shows one editable text action,
 * rejects blank input and hands the trimmed value to a subclass. The action is built in onResume
 * from the protected fields, so a subclass sets title, inputType, actionHint, inputLabelText,
 * editTextFilters and errorHint before the fragment resumes. Subclasses that change the account
 * call updateUser. It writes the new value through the setValue hook, sends currentUser to the
 * session's user service, and finishes the guided steps whether the request succeeds or fails.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

public abstract class SingleInputFragment extends CustomGuidedStepFragment {

    protected ItvSession session;
    protected CustomGuidedAction build;
    protected int title;
    protected int inputType;
    protected int actionHint;
    protected CharSequence inputLabelText;
    protected UserAccountObject currentUser;
    protected InputFilter[] editTextFilters;
    protected int errorHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = ItvSession.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check keeps the action from being added again each time the fragment resumes,
        // for example after returning from another screen.
        if (build == null) {
            build = ((CustomGuidedAction.Builder) new CustomGuidedAction.Builder(getActivity())
                    .editable(true)
                    .inputType(inputType)
                    .editInputType(inputType)
                    .title(getInputDefaultValue()))
                    .titleHint(actionHint)
                    .setInputLabelText(inputLabelText)
                    .setEditTextFilters(editTextFilters)
                    .build();

            getActions().add(build);
            notifyActionsChanged();
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // A zero title means no heading resource was set, so the hint resource is also used as the
        // heading.
        if (title == 0) {
            title = actionHint;
        }
        return new GuidanceStylist.Guidance(getString(title), null, null, null);
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // Trimming first means input of only spaces counts as empty and is rejected below.
        String value = action.getTitle().toString().trim();
        if (TextUtils.isEmpty(value)) {
            // Show error
            showError(errorHint);
            return 1L;
        }

        return handleAction(onValueEdited(value), action);
    }

    protected abstract long onValueEdited(String value);

    /**
     * Does nothing here. Because updateAccount sends currentUser, a new value reaches the request
     * only through a subclass override.
     */
    protected void setValue(String value) {
    }

    protected void updateUser(final String originalValue, String newValue) {
        progressBarManager.show();
        setValue(newValue);
        session.getUsers().updateAccount(session.getSessionData(), currentUser, false).subscribe(new Promise.UICallback<UserAccountFullInfo>(this) {

            @Override
            protected void onArrival(UserAccountFullInfo response) {
                SingleInputFragment.this.progressBarManager.hide();
                SingleInputFragment.this.finishFragment();
            }

            @Override
            protected void onError(Exception error) {
                ErrorActivity.showError(SingleInputFragment.this.getActivity(), R.string.error_account_info_update);
                SingleInputFragment.this.progressBarManager.hide();
                // On failure the previous value is written back, so currentUser holds what it had
                // before the edit when the steps close.
                SingleInputFragment.this.setValue(originalValue);
                SingleInputFragment.this.finishFragment();
            }
        });
    }

    protected void finishFragment() {
        finishGuidedStepSupportFragments();
    }

    protected String getInputDefaultValue() {
        return "";
    }
}
