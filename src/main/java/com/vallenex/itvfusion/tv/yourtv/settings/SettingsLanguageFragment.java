/*
 * Shows the account's four language choices (primary and secondary audio, primary and secondary
 * subtitles), each described by the label of the language now chosen. Clicking a row pushes a
 * LanguageSelectionFragment with a slot number from 1 to 4 and the loaded language list. When this
 * screen resumes, the rows are rebuilt from currentUser, so a change made to it since then shows
 * up.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.LanguageModel;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsLanguageFragment extends CustomGuidedStepFragment {

    /**
     * Must be set through newInstance before actions are built, since every row reads it.
     */
    private UserAccountObject currentUser;
    /**
     * Loaded once in onCreateActions, then used for every label lookup and handed to each
     * selection step.
     */
    private List<LanguageModel> languages;

    public static SettingsLanguageFragment newInstance(UserAccountObject currentUser) {
        SettingsLanguageFragment fragment = new SettingsLanguageFragment();
        fragment.currentUser = currentUser;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<GuidedAction> actions = getActions();
        // Skipped before the first build, when onCreateActions fills the list; after that, the
        // list is replaced in place and the adapter is notified.
        if (actions != null && !actions.isEmpty()) {
            actions.clear();
            actions.addAll(getActionsList());
            notifyActionsChanged();
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(getString(R.string.settings_language), null, null, null);
        return guidance;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        languages = LanguageModel.getLanguage(getContext());
        actions.addAll(getActionsList());
    }

    private List<GuidedAction> getActionsList() {
        List<GuidedAction> actions = new ArrayList<>();
        // The same four ids are matched in onGuidedActionClicked, so a row's id and its slot
        // number must change together.
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(2131952323L)
                .title(R.string.primary_audio_language)
                .description(getSelectedLanguage(currentUser.getPrimaryAudio()))
                .build());
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(2131952416L)
                .title(R.string.secondary_audio_language)
                .description(getSelectedLanguage(currentUser.getSecondaryAudio()))
                .build());
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(2131952324L)
                .title(R.string.primary_subtitle_language)
                .description(getSelectedLanguage(currentUser.getPrimarySubtitles()))
                .build());
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(2131952417L)
                .title(R.string.secondary_subtitle_language)
                .description(getSelectedLanguage(currentUser.getSecondarySubtitles()))
                .build());
        return actions;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        LanguageSelectionFragment languageSelectionFragment = null;
        // Ids map to slots in row order: primary audio 1, secondary audio 2, primary subtitles 3,
        // secondary subtitles 4; an unknown id opens nothing.
        if (action.getId() == 2131952323L) {
            languageSelectionFragment = LanguageSelectionFragment.newInstance(currentUser, 1, languages);
        } else if (action.getId() == 2131952416L) {
            languageSelectionFragment = LanguageSelectionFragment.newInstance(currentUser, 2, languages);
        } else if (action.getId() == 2131952324L) {
            languageSelectionFragment = LanguageSelectionFragment.newInstance(currentUser, 3, languages);
        } else if (action.getId() == 2131952417L) {
            languageSelectionFragment = LanguageSelectionFragment.newInstance(currentUser, 4, languages);
        }
        if (languageSelectionFragment != null) {
            add(getActivity().getSupportFragmentManager(), languageSelectionFragment);
        }
    }

    /**
     * Linear search by ISO code; a code that matches no language gives an empty description.
     */
    private String getSelectedLanguage(String iso3) {
        for (LanguageModel language : languages) {
            if (language.getIso3().equals(iso3)) {
                return language.getLabel();
            }
        }
        return "";
    }
}
