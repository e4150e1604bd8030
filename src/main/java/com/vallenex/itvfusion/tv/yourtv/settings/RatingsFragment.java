/*
 * Guided-step screens let the user pick a movie or TV rating and TV content flags for an account,
 * either editing the account from settings or as steps of an add-user wizard. newInstance picks
 * the subclass from the rating type and whether a wizard listener is given. Every screen except
 * the flags step loads the ratings list asynchronously, shows a progress bar meanwhile, and builds
 * its actions when the list arrives. In settings mode a click changes mUserInfo, sends the account
 * update and rolls back on failure. In wizard mode clicks only change mUserInfo and push the next
 * step: movie rating, TV rating, then TV flags, whose Done action hands mUserInfo to the listener.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.vallenex.android.ItvRating;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.ErrorStringHelper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.ErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedAction;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedActionsStylist;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.login.user.OnWizardFinishListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract public class RatingsFragment extends CustomGuidedStepFragment {
    private static final String TAG = "RatingsFragment";

    /**
     * Filled when the ratings promise arrives; addRatings and getRating iterate it, so they must
     * not run before then.
     */
    private List<ItvRating> mRatings;
    /**
     * Account being edited; the wizard passes the same object from step to step, and each step
     * writes its choice into it.
     */
    protected UserAccountObject mUserInfo;
    protected ItvSession session;
    protected ItvObjectType mRatingType;
    private int titleRes;
    /**
     * Non-null only while the ratings request is pending; onViewCreated uses this to decide
     * whether to show the progress bar.
     */
    private Promise<List<ItvRating>> dataPromise;
    /**
     * Null when editing from settings; non-null selects the wizard subclasses and the in-flow
     * error step.
     */
    protected OnWizardFinishListener onWizardFinishListener;

    public static RatingsFragment newInstance(ItvObjectType ratingType, UserAccountObject userInfo) {
        return newInstance(ratingType, userInfo, null);
    }

    /**
     * MOVIE_RATING gives Movie or AddUserMovieRatingFragment and TV_RATING gives TV or
     * AddUserTvRatingFragment, depending on the listener; any other type returns null. The TV
     * title differs by mode because only the settings TV screen also lists flags.
     */
    public static RatingsFragment newInstance(ItvObjectType ratingType, UserAccountObject userInfo, final OnWizardFinishListener onWizardFinishListener) {
        RatingsFragment fragment = null;
        int titleRes = 0;
        if (ratingType == ItvObjectType.MOVIE_RATING) {
            fragment = onWizardFinishListener == null ? new Movie() : new AddUserMovieRatingFragment();
            titleRes = R.string.movie_rating;
        } else if (ratingType == ItvObjectType.TV_RATING) {
            fragment = onWizardFinishListener == null ? new TV() : new AddUserTvRatingFragment();
            titleRes = onWizardFinishListener == null ? R.string.tv_rating_and_flags : R.string.tv_rating;
        }
        if (null != fragment) {
            fragment.session = ItvSession.getInstance();
            fragment.mUserInfo = userInfo;
            fragment.titleRes = titleRes;
            fragment.mRatingType = ratingType;
            fragment.onWizardFinishListener = onWizardFinishListener;
        }

        return fragment;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(getString(titleRes), null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        // Actions start empty and are built only when the ratings arrive.
        dataPromise = hope(session.getEdgeManager().promiseRatings());
        dataPromise.subscribe(new Promise.UICallback<List<ItvRating>>(getActivity()) {
            @Override
            protected void onArrival(List<ItvRating> ratingList) {
                // Cleared on both outcomes, so a later onViewCreated does not show the progress
                // bar again.
                dataPromise = null;
                progressBarManager.hide();
                mRatings = ratingList;
                buildActions();
            }

            @Override
            protected void onError(final Exception e) {
                dataPromise = null;
                progressBarManager.hide();
                ItvLog.d(TAG, "Can't get current account info!", e);
                // In the wizard the error is shown as a guided step; from settings an error
                // activity is shown and this step is popped.
                if (onWizardFinishListener != null) {
                    showErrorWhenDoingAddUser(ErrorStringHelper.getString(getActivity(), R.string.error_getting_ratings));
                } else {
                    ErrorActivity.showError(getActivity(), R.string.error_getting_ratings);
                    getFragmentManager().popBackStack();
                }
            }
        });

    }

    /**
     * Does nothing if the fragment is detached or has no activity, because the error step is added
     * through the activity's fragment manager.
     */
    private void showErrorWhenDoingAddUser(String errorMessage) {
        FragmentActivity frameActivity = getActivity();
        if (isAdded() && frameActivity != null) {
            ErrorFragment errorFragment = ErrorFragment.newInstance(errorMessage, null, false, 0, getString(R.string.generic_btn_ok), false);
            // OK closes the whole guided-step stack, ending the wizard; Back pops only the top
            // entry of the back stack.
            errorFragment.setCallbacks(new ErrorFragment.Callbacks() {
                @Override
                public void onButtonClicked() {
                    if (getActivity() != null) {
                        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getActivity().getSupportFragmentManager()).finishGuidedStepSupportFragments();
                    }
                }

                @Override
                public void onDismissByBackKey() {
                    getFragmentManager().popBackStack();
                }

            });

            CustomGuidedStepFragment fragment = new CustomGuidedStepFragment();
            fragment.setCustomMainFragmentInst(errorFragment, "ErrorFragment");
            add(frameActivity.getSupportFragmentManager(), fragment);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The load may finish before the view exists; showing the bar only while the promise is
        // pending avoids a bar that nothing would hide.
        if (null != dataPromise) {
            progressBarManager.show();
        }
    }

    public static class Movie extends RatingsFragment {
        @Override
        protected void addActions(List<GuidedAction> actions) {
            addRatings(actions);
        }
    }

    public static class TV extends RatingsFragment {
        @Override
        protected void addActions(List<GuidedAction> actions) {
            // Non-focusable headers split the list: rating choices first, then flag checkboxes.
            addSection(actions, R.string.tv_ratings);
            addRatings(actions);
            addSection(actions, R.string.tv_rating_additional_flags);
            addAllTvFlags(actions);
        }
    }

    public static class AddUserTvRatingFragment extends RatingsFragment {
        @Override
        protected void addActions(List<GuidedAction> actions) {
            addRatings(actions);
            // Moves focus to the account's current rating, if any, so the step opens on the
            // existing choice.
            selectFirstCheckedAction(actions);
        }

        /**
         * Overrides the base click without calling it, so the choice is stored only in mUserInfo,
         * no account update is sent, and the flags step follows.
         */
        public void onGuidedActionClicked(GuidedAction action) {
            mUserInfo.setRating(mRatingType, getRating(action.getId()).getId());
            add(getFragmentManager(), TvFlagsFragment.newInstance(session, mUserInfo, onWizardFinishListener));
        }
    }

    public static class AddUserMovieRatingFragment extends RatingsFragment {
        @Override
        protected void addActions(List<GuidedAction> actions) {
            addRatings(actions);
            selectFirstCheckedAction(actions);
        }

        public void onGuidedActionClicked(GuidedAction action) {
            mUserInfo.setRating(mRatingType, getRating(action.getId()).getId());
            // The next step is the TV rating screen, created with the same listener so it also
            // takes the wizard subclass.
            add(getFragmentManager(), newInstance(ItvObjectType.TV_RATING, mUserInfo, onWizardFinishListener));
        }
    }

    /**
     * Rebuilds the whole list from mUserInfo and mRatings, so check marks follow the current
     * account state after each change.
     */
    private void buildActions() {
        List<GuidedAction> actions = new ArrayList<>();
        addActions(actions);
        setActions(actions);
    }

    abstract protected void addActions(List<GuidedAction> actions);

    protected void addSection(List<GuidedAction> actions, int textRes) {
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .title(textRes)
                .infoOnly(true)
                .enabled(false)
                .focusable(false)
                .build());
    }

    protected void addRatings(List<GuidedAction> actions) {
        // currentRatingId must be non-null, since addRating calls equals on it; only ratings of
        // this screen's type are listed, in list order.
        String currentRatingId = mUserInfo.getRatingId(mRatingType);
        for (ItvRating r : mRatings) {
            if (r.getType() == mRatingType) {
                addRating(actions, r, currentRatingId);
            }
        }
    }

    protected void addRating(List<GuidedAction> actions, ItvRating r, String currentRatingId) {
        // Ratings of one type share a check set keyed by the type's hash, so they form a
        // single-choice group. The action id is the rating id's hash, which getRating maps back; a
        // rating titled "PG" described "Parental guidance" shows "PG - Parental guidance".
        actions.add(new CustomGuidedAction.Builder(getActivity())
                .id(r.getId().hashCode())
                .title(String.format(Locale.getDefault(), "%s - %s", r.getTitle(), r.getDescription()))
                .checkSetId(r.getType().hashCode())
                .checked(currentRatingId.equals(r.getId()))
                .editable(false)
                .multilineDescription(true)
                .build());
    }

    /**
     * Returns the first rating whose id hashes to the action id, or null if none does; two ids
     * with equal hashes resolve to the earlier one.
     */
    protected ItvRating getRating(long id) {
        for (ItvRating r : mRatings) {
            if (r.getId().hashCode() == id) {
                return r;
            }
        }
        return null;
    }

    protected void addAllTvFlags(List<GuidedAction> actions) {
        addFlag(actions, "sexRating", R.string.tv_rating_flag_s);
        addFlag(actions, "language", R.string.tv_rating_flag_l);
        addFlag(actions, "suggestiveDialog", R.string.tv_rating_flag_d);
        addFlag(actions, "violence", R.string.tv_rating_flag_v);
        addFlag(actions, "fantasyViolence", R.string.tv_rating_flag_f);
    }

    protected void addFlag(List<GuidedAction> actions, String id, int titleRes) {
        // A flag is listed only if the account's parental data has its key. The box shows the
        // inverse of the stored value: a stored true appears unchecked.
        if (mUserInfo.getParentalData().has(id)) {
            boolean checked = !mUserInfo.getTvRatingFlag(id);
            actions.add(new CustomGuidedAction.Builder(getActivity())
                    .id(id.hashCode())
                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                    .title(titleRes)
                    .checked(checked)
                    .setCustomCheckMark(getResources().getDrawable(R.drawable.ic_tv_flags_lock_selector))
                    .multilineDescription(true)
                    .build());
        }
    }

    /**
     * Updates mUserInfo before sending the request; oldRatingId and the flag's prior value let
     * onError restore it. newState is the inverse of the action's checked state, matching
     * addFlag's inverse mapping.
     */
    public void onGuidedActionClicked(final GuidedAction action) {
        super.onGuidedActionClicked(action);
        progressBarManager.show();

        final String oldRatingId = mUserInfo.getRatingId(mRatingType);
        final String flagName = getFlagKey(action.getId());
        boolean newState = !action.isChecked();

        if (null != flagName) {
            mUserInfo.setTvRatingFlag(flagName, newState);
        } else {
            // Any action that is not a known flag is taken as a rating and looked up by its hashed
            // id.
            mUserInfo.setRating(mRatingType, getRating(action.getId()).getId());
        }
        session.getUsers().updateAccount(session.getSessionData(), mUserInfo, true).subscribe(new Promise.UICallback<UserAccountFullInfo>(this) {
            @Override
            protected void onArrival(UserAccountFullInfo userAccountFullInfo) {
                Toast.makeText(getActivity(), action.getTitle(), Toast.LENGTH_SHORT).show();
                progressBarManager.hide();
                // Rebuilding on both outcomes keeps the check marks equal to mUserInfo after
                // success or rollback.
                buildActions();
            }

            @Override
            protected void onError(Exception e) {
                ErrorActivity.showError(getActivity(), R.string.error_account_info_update);
                progressBarManager.hide();
                if (null != flagName) {
                    mUserInfo.setTvRatingFlag(flagName, !newState);
                } else {
                    mUserInfo.setRating(mRatingType, oldRatingId);
                }
                buildActions();
            }
        });
    }

    /**
     * Stops at the first checked action; if none is checked, the selection is left as it is.
     */
    protected void selectFirstCheckedAction(List<GuidedAction> actions) {
        for (int i = 0; i < actions.size(); ++i) {
            if (actions.get(i).isChecked()) {
                setSelectedActionPosition(i);
                break;
            }
        }
    }

    /**
     * Maps a clicked action id back to a flag key; any other id yields null, which callers treat
     * as a rating click.
     */
    protected String getFlagKey(long actionId) {
        String key = null;
        if (actionId == -201656925)
            key = "sexRating";
        else if (actionId == -1613589672)
            key = "language";
        else if (actionId == -460569284)
            key = "suggestiveDialog";
        else if (actionId == 1472489115)
            key = "violence";
        else if (actionId == -220314655)
            key = "fantasyViolence";
        return key;
    }

    /**
     * Last wizard step: lists the flags plus a Done action, with no ratings load, because its
     * onCreateActions does not call the base version.
     */
    public static class TvFlagsFragment extends RatingsFragment {
        /**
         * Id of the Done action; it must not equal any flag action's id, or that flag's click
         * would finish the wizard.
         */
        private static final long CONFIRM_ACTION_ID = 10;

        public static TvFlagsFragment newInstance(ItvSession session, UserAccountObject userInfo, final OnWizardFinishListener onWizardFinishListener) {
            TvFlagsFragment fragment = new TvFlagsFragment();
            fragment.session = session;
            fragment.mUserInfo = userInfo;
            fragment.onWizardFinishListener = onWizardFinishListener;
            return fragment;
        }

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {
            return new CustomGuidedActionsStylist() {
                @Override
                public View onCreateView(LayoutInflater inflater, ViewGroup container) {
                    View view = super.onCreateView(inflater, container);
                    // Top padding is 6.4 safe-zone heights and bottom padding one; a 27px safe
                    // zone gives 172px on top (172.8 truncated) and 27px below.
                    int paddingTop = (int) (getResources().getDimensionPixelSize(R.dimen.safe_zone_vertical) * 6.4f);
                    int paddingBottom = getResources().getDimensionPixelSize(R.dimen.safe_zone_vertical);
                    getActionsGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
                    getActionsGridView().setPadding(0, paddingTop, 0, paddingBottom);
                    getActionsGridView().setClipToPadding(false);
                    getActionsGridView().setVerticalSpacing(0);
                    return view;
                }

            };
        }

        /**
         * Left empty because actions come from onCreateActions here; buildActions never runs on
         * this screen, since no ratings load starts.
         */
        @Override
        protected void addActions(List<GuidedAction> actions) {

        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.tv_flags), null, null, null);
        }

        /**
         * No button actions are added, so Done sits in the main list with the flags.
         */
        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            addAllTvFlags(actions);
            actions.add(new CustomGuidedAction.Builder(getContext())
                    .id(CONFIRM_ACTION_ID)
                    .title(getString(R.string.generic_btn_done))
                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                    .setCustomCheckMark(getResources().getDrawable(R.drawable.ic_empty_32))
                    .setUnfocusedBgColor(getResources().getColor(R.color.rating_background))
                    .build());
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Focuses the last action, which is Done.
            setSelectedActionPosition(getActions().size() - 1);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (CONFIRM_ACTION_ID == action.getId()) {
                // Hands the filled account to the wizard listener, then closes every guided step.
                onWizardFinishListener.onFinish(mUserInfo);
                GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(
                        getActivity().getSupportFragmentManager()).finishGuidedStepSupportFragments();
            } else {
                String flagName = getFlagKey(action.getId());
                boolean newState = !action.isChecked();

                // Redraws the selected row so its mark shows the change; only mUserInfo is updated
                // and nothing is sent from this step.
                notifyActionChanged(getSelectedActionPosition());
                if (null != flagName) {
                    mUserInfo.setTvRatingFlag(flagName, newState);
                }
            }
        }
    }
}
