/*
 * Builds the parental-control menu, whose rows depend on whether the current account is primary.
 * Primary accounts get an on/off toggle and, while it is on, rating, unrated-content and
 * unlock-timeout rows. Other accounts get rating and allowance rows, each opened through a master
 * PIN check. Toggles change mUserInfo first, push it with updateAccount, and undo the change if
 * the request fails. Every resume fetches the rating catalogue to label the two rating rows and
 * then rebuilds the whole list.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.vallenex.android.ItvRating;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParentalControlsFragment extends CustomGuidedStepFragment {
    private static final String TAG = "ProfileSettingsFragment";

    private UserAccountObject currentUser;
    private String masterPin;
    private ItvSession session;
    private UserAccountFullInfo mUserInfo;

    /**
     * These are the row descriptions until getRatings finds the user's selected rating. If no
     * rating matches, the text stays as it was.
     */
    private String selectedMovieRating = "Movie ratings";
    private String selectedTvRating = "TV Ratings and Flags";

    public ParentalControlsFragment() {
    }

    /**
     * All state is set here rather than in arguments, and the session singleton is captured once
     * for later requests.
     */
    public static ParentalControlsFragment newInstance(UserAccountObject currentUser, UserAccountFullInfo mUserInfo, String masterPin) {
        ParentalControlsFragment fragment = new ParentalControlsFragment();
        fragment.currentUser = currentUser;
        fragment.mUserInfo = mUserInfo;
        fragment.masterPin = masterPin;
        fragment.session = ItvSession.getInstance();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from a rating or PIN screen re-fetches ratings
        // and relabels the rows.
        buildMovieAndTvRatings();
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(R.string.parental_controls), null, null, null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        buildActions(actions);
    }

    /**
     * The same string resource is used as id, title and title hint. onGuidedActionClicked
     * dispatches on that resource id.
     */
    private void addMenuItem(List<GuidedAction> actions, int labelId, String description) {
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(labelId)
                .title(labelId)
                .description(description)
                .titleHint(labelId)
                .build());
    }

    /**
     * Callers pass getActions(), so the displayed list is cleared and refilled in place.
     * notifyActionsChanged then redraws it.
     */
    private void buildActions(List<GuidedAction> actions) {
        actions.clear();
        actions.addAll(getActionsList());
        notifyActionsChanged();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);
        CustomGuidedStepFragment fragment = null;
        // The action's checked state at click time is passed as the new value. On success it is
        // written both to mUserInfo and to the session's customer result.
        if (action.getId() == R.string.enable_parental) {
            toggleFlag(enabled -> {
                mUserInfo.setParentalControlDefault(enabled);
                session.getSessionData().getCustomerResult().setParentalControlOn(enabled);
            }, action.isChecked());
        } else if (action.getId() == R.string.movie_rating) {
            // Primary accounts open the rating editor directly. Other accounts go through
            // CheckMasterPinFragment, where the numbers 1, 2 and 3 tell it which entry was chosen.
            if (this.currentUser.isPrimaryAcc()) {
                fragment = RatingsFragment.newInstance(ItvObjectType.MOVIE_RATING, mUserInfo);
            } else {
                fragment = CheckMasterPinFragment.newInstance(masterPin, 1, mUserInfo);
            }
        } else if (action.getId() == R.string.tv_rating_and_flags) {
            if (currentUser.isPrimaryAcc()) {
                fragment = RatingsFragment.newInstance(ItvObjectType.TV_RATING, mUserInfo);
            } else {
                fragment = CheckMasterPinFragment.newInstance(masterPin, 2, mUserInfo);
            }
        } else if (action.getId() == R.string.press_to_allow_unrated) {
            // The toggle keeps the id press_to_allow_unrated whichever title it shows, so both
            // states land here.
            toggleFlag(enabled -> mUserInfo.setTvRatingFlag("blockUnrated", enabled), action.isChecked());
        } else if (action.getId() == R.string.allowance) {
            fragment = CheckMasterPinFragment.newInstance(masterPin, 3, mUserInfo);
        } else if (action.getId() == R.string.unlock_timeout) {
            fragment = ChangeUnlockTimeoutFragment.newInstance(mUserInfo);
        } else {
            // Any unhandled id is shown as a toast, which works because every id here is a string
            // resource id.
            Toast.makeText(getActivity(), (int) action.getId(), Toast.LENGTH_LONG).show();
        }
        if (fragment != null) {
            // Only branches that built a sub-screen push it; toggles update in place.
            add(getActivity().getSupportFragmentManager(), fragment);
        }
    }

    /**
     * The change is applied before the request. On error it is applied again with the opposite
     * value, which restores the old state. Example: enabling calls accept(true), and a failed
     * request then calls accept(false). Both outcomes rebuild the list so titles and checks match
     * mUserInfo.
     */
    private void toggleFlag(Functions.Consumer<Boolean> toggler, boolean newValue) {
        progressBarManager.show();
        toggler.accept(newValue);
        session.getUsers().updateAccount(session.getSessionData(), mUserInfo, true)
                .subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
                    @Override
                    protected void onArrival(UserAccountFullInfo info) {
                        progressBarManager.hide();
                        buildActions(getActions());
                    }

                    @Override
                    protected void onError(Exception ex) {
                        ItvLog.d(TAG, "toggleFlag error: ", ex);
                        progressBarManager.hide();
                        toggler.accept(!newValue);
                        buildActions(getActions());
                        ErrorActivity.showError(getActivity(), R.string.error_account_info_update);
                    }
                });
    }

    private List<GuidedAction> getActionsList() {
        List<GuidedAction> actions = new ArrayList<>();

        if (currentUser.isPrimaryAcc()) {
            boolean parentalControl = mUserInfo.getParentalControlDefault();
            // The title names the opposite action: while control is on, the row reads as disable.
            int enabledTitle = parentalControl ? R.string.disable_parental : R.string.enable_parental;
            actions.add(new CustomGuidedAction.Builder(getActivity())
                    .id(R.string.enable_parental)
                    .title(enabledTitle)
                    .titleHint(enabledTitle)
                    .setIsToggleButton(true)
                    .multilineDescription(true)
                    .checked(parentalControl).build());

            // The sub-items appear only while control is on, so after a successful disable the
            // rebuilt list holds just the toggle.
            if (parentalControl) {
                addMenuItem(actions, R.string.movie_rating, selectedMovieRating);

                addMenuItem(actions, R.string.tv_rating_and_flags, selectedTvRating);

                boolean allowBlocked = mUserInfo.getTvRatingFlag("blockUnrated");
                int allowBlockedTitle = allowBlocked ? R.string.press_to_allow_unrated : R.string.press_to_block_unrated;
                actions.add(new CustomGuidedAction.Builder(getActivity())
                        .id(R.string.press_to_allow_unrated)
                        .title(allowBlockedTitle)
                        .titleHint(allowBlockedTitle)
                        .setIsToggleButton(true)
                        .multilineDescription(true)
                        .checked(allowBlocked).build());

                actions.add(new CustomGuidedAction.Builder(getActivity())
                        .id(R.string.unlock_timeout)
                        .title(R.string.unlock_timeout)
                        .description(DetailedInfoProvider.formatDuration(getActivity(), mUserInfo.getUnlockTimeout(), 0, true))
                        .build());
            }
        } else {
            // A null limit gives an empty description. Otherwise the value is formatted for the
            // session's currency.
            Double allowanceValue = mUserInfo.getCustomerSpendingLimit();
            addMenuItem(actions, R.string.movie_rating, selectedMovieRating);
            addMenuItem(actions, R.string.tv_rating_and_flags, selectedTvRating);
            actions.add(new CustomGuidedAction.Builder(getActivity())
                    .id(R.string.allowance)
                    .title(R.string.allowance)
                    .description(allowanceValue == null ? "" : TvUtils.getDecimalFormat(session.getSessionData()
                            .getCurrency()).format(allowanceValue))
                    .build());

        }

        return actions;
    }

    private void buildMovieAndTvRatings() {
        progressBarManager.show();
        // On failure the user sees an error and the screen is popped, so the menu never shows
        // without rating data.
        hope(session.getEdgeManager().promiseRatings()).subscribe(new Promise.UICallback<List<ItvRating>>(getActivity()) {
            @Override
            protected void onArrival(List<ItvRating> ratings) {
                progressBarManager.hide();
                getRatings(ratings);
                buildActions(getActions());
            }

            @Override
            protected void onError(Exception ex) {
                progressBarManager.hide();
                ErrorActivity.showError(getActivity(), R.string.error_getting_ratings);
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * For each type, the rating whose id equals the user's selected id supplies the label; if
     * several match, the last one wins.
     */
    private void getRatings(List<ItvRating> ratings) {
        for (ItvRating rating : ratings) {

            if (rating.getType() == ItvObjectType.MOVIE_RATING){
                if (rating.getId().equals(this.mUserInfo.getRatingId(ItvObjectType.MOVIE_RATING))) {
                    selectedMovieRating = rating.getTitle();
                }
            } else if (rating.getType() == ItvObjectType.TV_RATING) {
                if (rating.getId().equals(this.mUserInfo.getRatingId(ItvObjectType.TV_RATING))) {
                    // Only the TV label gets the enabled flags appended.
                    selectedTvRating = rating.getTitle() + addEnabledFlags();
                }
            }
        }
    }

    /**
     * Starts with a space and appends each flag value followed by a space. A flag is included only
     * if the parental data has its key and it is set. Example: two set flags with values "V" and
     * "L" give " V L ", and none gives " ".
     */
    private String addEnabledFlags() {
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        Map<String, String> allFlags = UserAccountFullInfo.getAllFlagsAsMap();
        for (Map.Entry<String, String> f : allFlags.entrySet()) {
            if (mUserInfo.getParentalData().has(f.getKey())) {
                if (mUserInfo.getTvRatingFlag(f.getKey())) {
                    sb.append(f.getValue());
                    sb.append(" ");
                }
            }
        }
        return sb.toString();
    }
}
