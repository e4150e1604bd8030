/*
 * Shows a log-out confirmation with one fixed prompt row and Yes/No buttons. Either button logs
 * out through the hosting SingleActivity, and only Yes also asks it to forget the PIN.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

public class ForgetCredentialsFragment extends CustomGuidedStepFragment {
    private static final String TAG = "ForgetCredentialsFragment";

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.login_btn_log_out), null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        addForgetOptions(actions);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // addForgetOptions adds three rows in a fixed order, so the last position is the No
        // button; focus therefore starts on the choice that keeps the PIN.
        setSelectedActionPosition(getActions().size() - 1);
    }

    private void addForgetOptions(List<GuidedAction> actions) {
        FragmentActivity activity = getActivity();
        // The prompt row is info-only, disabled and not focusable, so it shows text but focus and
        // clicks pass over it to the two buttons.
        actions.add(new CustomGuidedAction.Builder(activity)
                .title(R.string.forget_account)
                .infoOnly(true)
                .enabled(false)
                .focusable(false)
                .build());
        actions.add(new CustomGuidedAction.Builder(activity)
                .id(R.string.generic_btn_yes)
                .title(R.string.generic_btn_yes)
                .multilineDescription(false)
                .build());
        actions.add(new CustomGuidedAction.Builder(activity)
                .id(R.string.generic_btn_no)
                .title(R.string.generic_btn_no)
                .multilineDescription(false)
                .build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        // Any action whose id is not the Yes resource, which in practice is No, yields false; both
        // paths still call logout.
        final boolean forgetPin = action.getId() == R.string.generic_btn_yes;
        // getActivity() is null once the fragment is detached. The cast assumes the host is
        // SingleActivity.
        if (getActivity() != null) {
            ((SingleActivity) getActivity()).logout(true, forgetPin);
        }
    }
}
