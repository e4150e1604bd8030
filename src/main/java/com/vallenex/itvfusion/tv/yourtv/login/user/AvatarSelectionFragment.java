/*
 * Shows every avatar in LoginUtils.AVATARS in one horizontal row and reacts to clicks. With a
 * wizard listener, the click sets the avatar on the new user and then opens the movie ratings step
 * or finishes the wizard. Without a listener, it updates the existing account through the session
 * with a progress bar and pops the back stack when the call completes. The clicked id is kept so
 * onResume can scroll back to it.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.app.ProgressBarManager;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.ErrorActivity;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.common.CustomGuidedStepFragment;
import com.vallenex.itvfusion.tv.yourtv.settings.RatingsFragment;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AvatarSelectionFragment extends BrandedSupportFragment implements Promise.Hopeful {
    public static final String TAG = "AvatarSelectionFragment";
    private BrowseFrameLayout avatarView;
    private ListRowPresenter avatarRowPresenter;
    private Presenter.ViewHolder viewHolder;
    private ProgressBarManager progressBarManager = new ProgressBarManager();
    /**
     * Promises passed to hope are kept in this holder, which is built from this fragment.
     */
    private final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    private UserAccountObject currentUser;
    private String selectedAvatarId; //to keep selection during back
    private List<String> avatarsList = Collections.emptyList();
    private OnWizardFinishListener onWizardFinishListener;

    /**
     * The listener and user are stored in fields, not in arguments. A null listener selects the
     * account-edit mode.
     */
    public static AvatarSelectionFragment newInstance(OnWizardFinishListener onWizardFinishListener, UserAccountObject user) {
        AvatarSelectionFragment fragment = new AvatarSelectionFragment();
        fragment.onWizardFinishListener = onWizardFinishListener;
        fragment.currentUser = user;
        return fragment;
    }

    /**
     * Wraps the fragment in a CustomGuidedStepFragment under TAG so it can sit in a guided-step
     * stack.
     */
    public static GuidedStepSupportFragment newInstanceInGuidedStepFragment(OnWizardFinishListener onWizardFinishListener, UserAccountObject user) {
        CustomGuidedStepFragment result = new CustomGuidedStepFragment();
        AvatarSelectionFragment fragment = newInstance(onWizardFinishListener, user);
        result.setCustomMainFragmentInst(fragment, TAG);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.avatar_selection_layout, container, false);
        installTitleView(inflater, view, savedInstanceState);
        ((BadgeTitleView) getTitleView()).showTitle(true);
        setTitle(getString(R.string.avatar_selection_fragment_title));
        setBadgeDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null));
        // The list order is the key order of AVATARS, and getSelectionPosition relies on these
        // positions.
        avatarsList = new ArrayList<>(LoginUtils.AVATARS.keySet());
        avatarView = view.findViewById(R.id.accounts_view);
        avatarView.setLayoutParams(getLayoutParams(view, avatarsList.size()));
        avatarRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false);
        avatarRowPresenter.setShadowEnabled(false);
        avatarRowPresenter.setSelectEffectEnabled(true);
        // The row presenter is driven by hand: create the holder, bind a ListRow holding the
        // adapter, then add the holder's view to the frame.
        viewHolder = avatarRowPresenter.onCreateViewHolder(avatarView);
        ObjectAdapter adapter = new CustomObjectAdapter(new AvatarPresenter());
        ((CustomObjectAdapter) adapter).replaceAll(avatarsList);
        ListRow row = new ListRow(null, adapter);
        avatarRowPresenter.onBindViewHolder(viewHolder, row);
        ((ListRowPresenter.ViewHolder) avatarRowPresenter.getRowViewHolder(viewHolder)).setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, item, rowViewHolder1, row1) -> avatarSelected((String) item));
        avatarView.addView(viewHolder.view);
        // Every focus search that reaches this frame returns the view that already has focus.
        avatarView.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                return focused;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is restored and the row scrolls to the saved or current avatar each time the
        // fragment resumes.
        avatarView.requestFocus();
        ListRowPresenter.ViewHolder rowViewHolder = (ListRowPresenter.ViewHolder) avatarRowPresenter.getRowViewHolder(viewHolder);
        HorizontalGridView gridView = (HorizontalGridView) rowViewHolder.getGridView();
        gridView.scrollToPosition(getSelectionPosition());

    }

    private ConstraintLayout.LayoutParams getLayoutParams(ConstraintLayout view, int accountSize) {
        int horizontalSpacing = (int) getResources().getDimension(R.dimen.lb_browse_item_horizontal_spacing);
        // For example, 3 cards of 200 px, a spacing of 20 and a padding of 50 give 600 + 80 + 100
        // = 780 px. A width at or beyond the screen width becomes MATCH_PARENT.
        int width = (int) getResources().getDimension(R.dimen.avatar_choose_card_width) * accountSize + horizontalSpacing * (accountSize + 1) + (int) getResources().getDimension(R.dimen.grid_browse_padding_start) * 2;
        if (width >= LayoutUtils.getScreenWidth()) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Constraining all four sides to the parent centers the row.
        params.bottomToBottom = view.getId();
        params.topToTop = view.getId();
        params.leftToLeft = view.getId();
        params.rightToRight = view.getId();
        return params;
    }

    private void avatarSelected(String avatarId) {
        // The id is stored first so that returning to this screen scrolls to it again.
        selectedAvatarId = avatarId;
        if (onWizardFinishListener != null) {
            currentUser.setUrlUserAvatar(avatarId);
            // In the wizard the avatar is set only on the local user. The ratings step receives
            // that same user and listener.
            if (onWizardFinishListener.shouldShowRatingsScreens()) {
                RatingsFragment ratingsFragment = RatingsFragment.newInstance(ItvObjectType.MOVIE_RATING, currentUser, onWizardFinishListener);
                GuidedStepSupportFragment.add(getActivity().getSupportFragmentManager(), ratingsFragment);
            } else {
                onWizardFinishListener.onFinish(currentUser);
                // After onFinish, all guided steps are closed.
                GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getActivity().getSupportFragmentManager()).finishGuidedStepSupportFragments();
            }
        } else {
            progressBarManager.show();
            currentUser.setUrlUserAvatar(avatarId);
            ItvSession session = ItvSession.getInstance();
            // Both outcomes hide the progress bar and pop the back stack. A failure first shows
            // the account-update error.
            session.getUsers().updateAccount(session.getSessionData(), currentUser, true).subscribe(new Promise.UICallback<UserAccountFullInfo>(this) {
                @Override
                protected void onArrival(UserAccountFullInfo arrivedValue) {
                    progressBarManager.hide();
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                protected void onError(Exception error) {
                    progressBarManager.hide();
                    ErrorActivity.showError(getActivity(), R.string.error_account_info_update);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    /**
     * The last clicked avatar wins. Otherwise, in edit mode, the user's current avatar is used;
     * otherwise position 0. For example, with [a, b, c], nothing clicked and current avatar "c",
     * the result is 2.
     */
    private int getSelectionPosition() {
        if (selectedAvatarId != null) {
            int avatarPosition = avatarsList.indexOf(selectedAvatarId);
            if (avatarPosition >= 0) {
                return avatarPosition;
            }
        }
        // This runs only in edit mode, since the wizard's new user has no avatar to restore.
        if (currentUser != null && onWizardFinishListener == null) {//focus on current avatar
            for (int i = 0; i < avatarsList.size(); i++) {
                if (avatarsList.get(i).equals(currentUser.getUrlUserAvatar())) {
                    return i;
                }
            }
        }
        return 0;
    }
}
