/*
 * Lets the user edit a target latency number kept in default shared preferences under
 * pref_target_latency, starting from 3 when nothing is stored. Saving goes through setValue, which
 * parses and stores the number. When the host is SingleActivity, it also asks the playback
 * fragment's player adapter to pick up the new value.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

public class TargetLatencyFragment extends CustomGuidedStepFragment {

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);

        FragmentActivity activity = getActivity();
        // The field is prefilled with the stored value and uses a number input type without the
        // signed flag, so the keyboard offers digits only.
        final CustomGuidedAction build = ((CustomGuidedAction.Builder) new CustomGuidedAction.Builder(activity)
                .title(String.valueOf(getValue()))
                .editable(true)
                .setImeOption(EditorInfo.IME_ACTION_DONE)
                .editInputType(InputType.TYPE_CLASS_NUMBER)
                .focusable(true))
                .build();
        actions.add(build);
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        String newLatency = action.getTitle().toString().trim();
        setValue(newLatency);

        // Returns 6L whether or not setValue managed to store the value.
        return 6L;
    }

    private int getValue() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return preferences.getInt("pref_target_latency", 3);
    }

    private void setValue(String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Empty input or a number beyond int range is not stored; the step closes without a change.
        int latency;
        try {
            latency = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return;
        }
        preferences.edit().putInt("pref_target_latency", latency).apply();

        // The player is told to refresh only when this step is hosted by SingleActivity; under any
        // other activity only the preference changes.
        SingleActivity singleActivity = getActivity() instanceof SingleActivity
                ? (SingleActivity) getActivity() : null;
        if (singleActivity != null) {
            singleActivity.getPlaybackFragment()
                    .getPlayerAdapter()
                    .updateTargetLatency();
        }
    }
}
