/*
 * Shared base for the single-field wizard steps. Subclasses fill in the hint, error, input type,
 * filters and optional title in onCreate, and this class turns them into the guidance header and
 * one editable action. On proceed it trims the entry, rejects empty text with the subclass's error
 * hint, and otherwise hands the onValueEdited result to handleAction.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

public abstract class LoginInputFragment extends CustomGuidedStepFragment {

    protected CustomGuidedAction build;
    protected int title;

    protected int actionHint;
    protected int errorHint;
    protected int inputType;
    protected InputFilter[] editTextFilters;


    @Override
    public void onResume() {
        super.onResume();
        // build marks the first resume: the action is created and added once, and later resumes
        // take the else branch.
        if (build == null) {
            build = new CustomGuidedAction.Builder(getActivity())
                    .editable(true)
                    .inputType(inputType)
                    .editInputType(inputType)
                    .title("")
                    .titleHint(actionHint).setEditTextFilters(editTextFilters).build();
            getActions().add(build);
            notifyActionsChanged();
        } else {
            // Remove master pin fragment: no need go back of this fragment
            if (this instanceof LoginCheckMasterPINFragment) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Steps that never set a title, such as master PIN and username, show their action hint as
        // the header.
        if (title == 0) {
            title = actionHint;
        }
        return new GuidanceStylist.Guidance(getString(title), null, null, null);
    }


    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        // Because of the trim, "  " counts as empty and " 1234 " reaches the subclass as "1234".
        final String val = action.getTitle().toString().trim();
        if (TextUtils.isEmpty(val)) {
            showError(errorHint);
            return 1L;
        }
        return handleAction(onValueEdited(val), action);
    }

    protected abstract long onValueEdited(String val);
}
