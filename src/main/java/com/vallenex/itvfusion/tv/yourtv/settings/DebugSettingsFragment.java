/*
 * Builds a settings screen that lists the debug preference settings and lets each one be edited on
 * its own child screen. The list has one action for each PreferenceSetting that is marked debug,
 * is enabled and has an input type other than TYPE_NULL. Each action's id is the setting's
 * ordinal, so a click maps back to the enum constant. Clicking opens a PreferenceSettingFragment,
 * which writes the value back through PreferenceSetting, and onResume rewrites each description
 * from the stored values when the user returns. On destroy, if PreferenceSetting.resetChanges()
 * reports changes, the host activity opens the restart warning screen.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

public class DebugSettingsFragment extends CustomGuidedStepFragment {
    private static final String TAG = "DebugSettingsFragment";

    @Nullable
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getResources()
                .getString(R.string.debug_settings), null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        FragmentActivity activity = getActivity();
        // A setting that fails any of the three checks gets no row; for example, a debug setting
        // whose inputType is TYPE_NULL is skipped, so getSetting never sees its ordinal.
        for (PreferenceSetting setting : PreferenceSetting.values()) {
            if (!setting.isDebug || !setting.isEnabled ||
                    setting.inputType == InputType.TYPE_NULL) {
                continue;
            }
            actions.add(
                    new GuidedAction.Builder(activity)
                            .id(setting.ordinal())
                            .title(setting.title)
                            .description(setting.getMenuItemDescription(activity))
                            .multilineDescription(true)
                            .build()
            );
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        PreferenceSettingFragment fragment =
                PreferenceSettingFragment.newInstance(getSetting(action));
        add(getActivity().getSupportFragmentManager(), fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every action here was built in onCreateActions with an ordinal id, so each lookup finds
        // a real setting; this picks up values a child screen changed while it was open.
        for (GuidedAction action : getActions()) {
            action.setDescription(getSetting(action).getMenuItemDescription(getActivity()));
        }
    }

    private static PreferenceSetting getSetting(GuidedAction action) {
        return PreferenceSetting.values()[(int) action.getId()];
    }

    /**
     * Edits one setting, whose ordinal is stored in the arguments bundle under ARG_TITLE and read
     * back by getPreferenceSetting each time it is needed.
     */
    public static class PreferenceSettingFragment extends CustomGuidedStepFragment {

        private static final String ARG_TITLE = "key_title";

        public static PreferenceSettingFragment newInstance(PreferenceSetting setting) {
            PreferenceSettingFragment fragment = new PreferenceSettingFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_TITLE, setting.ordinal());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreateActions(
                @NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            super.onCreateActions(actions, savedInstanceState);
            Context context = getActivity();
            PreferenceSetting setting = getPreferenceSetting();
            // The first row is a disabled, info-only header that shows the setting's title and
            // description; it cannot be focused or clicked.
            actions.add(
                    new CustomGuidedAction.Builder(context)
                            .title(setting.title)
                            .description(setting.getMenuItemDescription(getActivity()))
                            .multilineDescription(true)
                            .editable(false).focusable(false)
                            .enabled(false).infoOnly(true)
                            .build()
            );
            // A setting without a choices list gets one editable row whose title holds the current
            // value; with choices, each choice becomes a row in one check set, checked when it
            // matches the stored value ignoring case, so a stored "on" checks a choice titled
            // "On".
            if (setting.choices == null) {
                actions.add(
                        new CustomGuidedAction.Builder(context)
                                .title(setting.getValue(context)).id(setting.ordinal())
                                .editable(true).setImeOption(EditorInfo.IME_ACTION_DONE)
                                .editInputType(setting.inputType)
                                .focusable(true).build()
                );
            } else {
                String value = setting.getValue(context);
                for (String title : setting.choices) {
                    // Choice rows use the title's hash code as their id; only their titles are
                    // read back when clicked.
                    actions.add(
                            new CustomGuidedAction.Builder(getActivity()).id(title.hashCode())
                                    .title(title).checkSetId(setting.title)
                                    .checked(title.equalsIgnoreCase(value))
                                    .editable(false).multilineDescription(false).build()
                    );
                }
            }
        }

        @Override
        public long onGuidedActionEditedAndProceed(GuidedAction action) {
            PreferenceSetting setting = getPreferenceSetting();
            // The typed text is trimmed before it is stored, so " 42 " is saved as "42".
            setting.setValue(getActivity(), action.getTitle().toString().trim());
            return GuidedAction.ACTION_ID_FINISH;
        }

        @Override
        public void onGuidedActionEditCanceled(GuidedAction action) {
            super.onGuidedActionEditCanceled(action);
            // Puts the stored value back into the row's title, dropping whatever was typed before
            // the edit was cancelled.
            action.setTitle(getPreferenceSetting().getValue(getActivity()));
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            super.onGuidedActionClicked(action);
            PreferenceSetting setting = getPreferenceSetting();
            // Only choice-based settings are saved on click; free-text settings are saved through
            // onGuidedActionEditedAndProceed instead.
            if (setting.choices != null) {
                setting.setValue(getActivity(), action.getTitle().toString().trim());
            }
        }

        // ------------- helper functions -------------

        private PreferenceSetting getPreferenceSetting() {
            return PreferenceSetting.values()[getArguments().getInt(ARG_TITLE)];
        }

    }

    @SuppressWarnings("SameReturnValue")
    public static boolean isEnabled() {
        return false;
    }

    @Override
    public void onDestroy() {
        // The intent is started from the host activity rather than the fragment, so its result
        // goes to the activity after this fragment is gone.
        if (PreferenceSetting.resetChanges()) {
            // request code for the restart warning screen
            getActivity().startActivityForResult(ErrorActivity
                            .makeIntentForRestartWarning(getActivity()),
                    342);
        }
        super.onDestroy();
    }
}
