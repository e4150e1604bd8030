/*
 * Lets the user pick one of four language slots: primary or secondary audio, or primary or
 * secondary subtitles. newInstance stores the account, the slot type and the choices, and the
 * guidance and action builders then read them without null checks. Each language becomes a row
 * whose id is its numeric value, and the row matching the slot's current ISO3 code gets the first
 * focus. A click maps the row id back to an ISO3 code, writes it into the account, and sends
 * updateAccount. On success it pops the screen and refreshes both the session's account and the
 * player.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvSession;
import com.vallenex.android.LanguageModel;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;

import java.util.List;

public class LanguageSelectionFragment extends CustomGuidedStepFragment {
    /**
     * Slot types used by every switch below. Any other value gives an empty title, no preselected
     * row, and an update that changes no slot.
     */
    public static final int PRIMARY_AUDIO_LANGUAGE = 1;
    public static final int SECONDARY_AUDIO_LANGUAGE = 2;
    public static final int PRIMARY_SUBTITLE_LANGUAGE = 3;
    public static final int SECONDARY_SUBTITLE_LANGUAGE = 4;

    private UserAccountObject currentUser;
    private List<LanguageModel> languages;
    private int type;
    /**
     * Stays 0 unless onCreateActions finds a match, so the first row is focused by default.
     * onViewCreated reads it after the actions are built.
     */
    private int startingPositionToFocus;

    public LanguageSelectionFragment() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSelectedActionPosition(startingPositionToFocus);
    }

    /**
     * The no-arg constructor leaves currentUser, languages and type unset. This factory is what
     * fills them before the fragment is shown.
     */
    public static LanguageSelectionFragment newInstance(UserAccountObject currentAccount, int type, List<LanguageModel> languages) {
        LanguageSelectionFragment f = new LanguageSelectionFragment();
        f.currentUser = currentAccount;
        f.type = type;
        f.languages = languages;
        return f;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title;
        switch (type) {
            case PRIMARY_AUDIO_LANGUAGE:
                title = getString(R.string.primary_audio_language);
                break;
            case SECONDARY_AUDIO_LANGUAGE:
                title = getString(R.string.secondary_audio_language);
                break;
            case PRIMARY_SUBTITLE_LANGUAGE:
                title= getString(R.string.primary_subtitle_language);
                break;
            case SECONDARY_SUBTITLE_LANGUAGE:
                title = getString(R.string.secondary_subtitle_language);
                break;
            default:
                title = "";
        }
        return new GuidanceStylist.Guidance(title, null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);

        // Either array may be null; getPreferredLanguage returns "" in that case.
        String[] preferredAudios = currentUser.getPreferredAudio();
        String[] preferredSubtitles = currentUser.getPreferredSubtitles();
        String id;
        switch (type) {
            case PRIMARY_AUDIO_LANGUAGE:
                id = getPreferredLanguage(preferredAudios, true);
                break;
            case SECONDARY_AUDIO_LANGUAGE:
                id = getPreferredLanguage(preferredAudios, false);
                break;
            case PRIMARY_SUBTITLE_LANGUAGE:
                id = getPreferredLanguage(preferredSubtitles, true);
                break;
            case SECONDARY_SUBTITLE_LANGUAGE:
                id = getPreferredLanguage(preferredSubtitles, false);
                break;
            default:
                id = "";
        }
        // The flag is true from the start when there is nothing to match, and it becomes true
        // after the first match. So only the first case-insensitive ISO3 match sets the focus.
        // Example: id "eng" with languages [fra, ENG] gives size 2 after ENG is added, so the
        // focus position is 1.
        boolean empty = id.isEmpty();
        for (final LanguageModel language : languages) {
            actions.add(new CustomGuidedAction.Builder(getActivity())
                    .id(language.getValue())
                    .title(language.getLabel())
                    .build());
            if (!empty && id.equalsIgnoreCase(language.getIso3())){
                // The index is taken from actions, so it also counts any rows
                // super.onCreateActions added before the language rows.
                startingPositionToFocus = actions.size() - 1;
                empty = true;
            }
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The progress bar stays up until one of the update callbacks hides it.
        progressBarManager.show();
        // Returns "" when no language has this id, and that empty code is then stored in the slot.
        String iso3 = getSelectedISO(action.getId());
        switch (type) {
            case PRIMARY_AUDIO_LANGUAGE:
                // Each case writes one slot and then calls the matching update method on the same
                // account object, before the account is sent below.
                currentUser.setPrimaryAudio(iso3);
                currentUser.updatePreferredAudio();
                break;
            case SECONDARY_AUDIO_LANGUAGE:
                currentUser.setSecondaryAudio(iso3);
                currentUser.updatePreferredAudio();
                break;
            case PRIMARY_SUBTITLE_LANGUAGE:
                currentUser.setPrimarySubtitles(iso3);
                currentUser.updatePreferredSubtitles();
                break;
            case SECONDARY_SUBTITLE_LANGUAGE:
                currentUser.setSecondarySubtitles(iso3);
                currentUser.updatePreferredSubtitles();
                break;
        }

        ItvSession session = ItvSession.getInstance();
        // Sends the locally edited currentUser. The UICallback is built with the activity, and
        // both callbacks use getActivity() without a null check.
        session.getUsers().updateAccount(session.getSessionData(), currentUser, true)
                .subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
                    @Override
                    protected void onArrival(UserAccountFullInfo info) {
                        progressBarManager.hide();
                        // The screen is popped first. Then the session's account is refreshed and
                        // the player is told to re-read its language preferences.
                        getActivity().getSupportFragmentManager().popBackStack();
                        updateUserLanguagePreferences();
                        // Apply changes to the current player
                        ((SingleActivity) getActivity()).updatePlayerLanguagePreferences();
                    }

                    @Override
                    protected void onError(Exception ex) {
                        progressBarManager.hide();
                        ErrorActivity.showError(getActivity(), R.string.error_account_info_update);
                        // On failure the user sees the error and the screen still closes.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
    }

    /**
     * Retrieve latest changes on user's language settings and update them
     */
    private void updateUserLanguagePreferences() {
        // This is the session's current account, which may be a different object from currentUser.
        // A null account is skipped.
        UserAccountObject user = ItvSession.getInstance().getSessionData().getCurrentAccount();
        if (user != null) {
            user.updatePreferredAudio();
            user.updatePreferredSubtitles();
        }
    }

    /**
     * Linear scan; the first language whose value equals the action id wins, and "" is returned
     * when none match.
     */
    private String getSelectedISO(long id) {
        for (LanguageModel language : languages) {
            if (language.getValue() == id) {
                return language.getIso3();
            }
        }
        return "";
    }

    /**
     * Secondary lookups fall back to the only entry when just one exists. Example: ["spa"] with
     * first=false returns "spa", ["spa","eng"] returns "eng", and null or an empty array returns
     * "".
     */
    private String getPreferredLanguage(String[] preferredLanguages, boolean first) {
        if (preferredLanguages != null) {
            if (first) {
                return preferredLanguages.length > 0 ? preferredLanguages[0] : "";
            } else {
                if (preferredLanguages.length > 1) {
                    return preferredLanguages[1];
                } else if (preferredLanguages.length == 1) {
                    return preferredLanguages[0];
                }
            }
        }
        return "";
    }
}
